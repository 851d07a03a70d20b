package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.syrono.calllog.CallLogDatabase;
import com.syrono.services.AppService;
import com.welrarel.auth.AuthInfo;
import com.welrarel.model.PeerInfo;
import com.welrarel.session.CallLogEntry;
import com.welrarel.sip.CallSession.CallState;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A call ending on the call screen writes one call log entry. The screen binds an AppService that
 * has not signed in (no session), and the service's call states arrive as PeerInfo events.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogWritingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CallDialog3> controller;
    private CallDialog3 screen;

    @Before
    public void setUp() throws Exception {
        FakeContacts.install();
        AuthInfo.getInstance().setResponse("status=0");
        AppService service = Robolectric.buildService(AppService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                service.onBind(null));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.finish();
            controller.pause().stop().destroy();
        }
    }

    private void open(String number, boolean incoming) {
        Intent intent = new Intent(app, CallDialog3.class).putExtra("dial-number", number);
        if (incoming) {
            intent.putExtra("incomming-call", true);
        }
        controller = Robolectric.buildActivity(CallDialog3.class, intent).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void post(CallState state) {
        PeerInfo info = new PeerInfo();
        info.state = state;
        EventBus.getDefault().post(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<CallLogEntry> log() {
        return new CallLogDatabase(app).getAllCalls();
    }

    private static void assertDuration(long expected, CallLogEntry entry) {
        long duration = Long.parseLong(entry.getDuration());
        assertTrue(entry.getDuration(), duration >= expected && duration < expected + 1000);
    }

    @Test
    public void outgoingCallHungUpIsLoggedOnceWithItsDuration() {
        long start = System.currentTimeMillis();
        open("5551234", false);
        post(CallState.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(65, TimeUnit.SECONDS);
        screen.hangupButton.performClick();
        post(CallState.STATE_CALL_END);

        List<CallLogEntry> calls = log();
        assertEquals(1, calls.size());
        assertEquals("5551234", calls.get(0).getNumber());
        assertEquals("Unknown", calls.get(0).getName());
        assertEquals(CallLogEntry.TYPE_OUTGOING, calls.get(0).getType());
        assertDuration(65000, calls.get(0));
        assertTrue(Long.parseLong(calls.get(0).getDateTime()) >= start);
        assertEquals(1, new CallLogDatabase(app).getCallsByType(2).size());
    }

    @Test
    public void theOlderCallScreenLogsItsDurationAndStopsListeningToThePhone() {
        ActivityController<CallDialog2> older = Robolectric.buildActivity(CallDialog2.class,
                new Intent(app, CallDialog2.class).putExtra("dial-number", "5551234")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(65, TimeUnit.SECONDS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        older.get().clearButton.performClick();
        assertDuration(65000, log().get(0));
        older.get().finish();
        older.pause().stop().destroy();
        assertEquals(0, shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
    }

    @Test
    public void callsToTheProvidersOwnNumberAreNotLogged() throws Exception {
        AuthInfo.getInstance().setResponse("status=0\nprovider=1000");
        open("1000", false);
        post(CallState.STATE_CONNECTED);
        screen.hangupButton.performClick();
        assertEquals(0, log().size());
    }
}
