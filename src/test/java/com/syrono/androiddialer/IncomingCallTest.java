package com.syrono.androiddialer;

import static com.syrono.androiddialer.CallRig.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrono.calllog.CallLogDatabase;
import com.welrarel.session.CallLogEntry;
import com.welrarel.stub.SipSwitch;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The stand-in calls the app; its notices during a call; the proximity screen. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private static final String CALLER = "5550199";
    private CallRig rig;
    private SipSwitch sw;
    private Vibrator vibrator;
    private final List<MediaPlayer> ringtones = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        rig = new CallRig();
        sw = rig.host.operator.getSwitch();
        vibrator = (Vibrator) rig.host.app.getSystemService(Context.VIBRATOR_SERVICE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rig.host.app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtones.add(player));
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    /** The stand-in calls alice; the service starts the call screen. */
    private CallDialog3 ring() throws Exception {
        assertTrue(sw.callClient("alice", CALLER));
        assertTrue(rig.host.await(() -> shadowOf(rig.host.app).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(rig.host.app).getNextStartedActivity();
        assertEquals(CallDialog3.class.getName(), intent.getComponent().getClassName());
        return rig.open(intent);
    }

    /** Drags the pad's handle from its centre to this fraction of its width and lets go. */
    private static void drag(CallDialog3 screen, float toFraction) {
        View pad = screen.findViewById(R.id.incomming_pad_view);
        float x = pad.getWidth() * toFraction, y = pad.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private CallDialog3 answer() throws Exception {
        CallDialog3 screen = ring();
        drag(screen, 0.95f);
        assertTrue(rig.host.await(() -> status(screen).equals("Connected"), 10000));
        return screen;
    }

    private String notification() {
        NotificationManager manager = (NotificationManager) rig.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        View view = shadowOf(manager).getNotification(215).contentView.apply(rig.host.app, new FrameLayout(rig.host.app));
        return ((TextView) view.findViewById(R.id.status_text)).getText().toString().trim();
    }

    private List<CallLogEntry> log() {
        return new CallLogDatabase(rig.host.app).getAllCalls();
    }

    @Test
    public void theScreenOpensWithTheCallerRingsNotifiesAndTheVolumeKeyOnlySilences() throws Exception {
        CallDialog3 screen = ring();
        assertEquals(CALLER, ((TextView) screen.findViewById(R.id.caller_number)).getText().toString());
        assertEquals("Incoming call", notification());
        assertEquals(1, ringtones.size());
        assertTrue(ringtones.get(0).isPlaying());
        assertTrue(rig.host.await(() -> shadowOf(vibrator).isVibrating(), 5000));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(ringtones.get(0).isPlaying());
        assertFalse(screen.isFinishing());
        assertTrue(sw.getResponses().stream().noneMatch(r -> r.startsWith("SIP/2.0 200")));
    }

    @Test
    public void noRingtoneOrVibrateModeOnlyVibratesAndSilentModeStaysStill() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(rig.host.app, Settings.System.DEFAULT_RINGTONE_URI),
                new IOException("no ringtone"));
        AudioManager audio = (AudioManager) rig.host.app.getSystemService(Context.AUDIO_SERVICE);
        for (int mode : new int[]{AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE}) {
            audio.setRingerMode(mode);
            CallDialog3 screen = ring();
            assertTrue(rig.host.await(() -> shadowOf(vibrator).isVibrating(), 5000));
            assertTrue(sw.cancelCall());
            assertTrue(rig.awaitClosed(screen));
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the buzz is over
        }
        ringtones.clear(); // the player that found no ringtone
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ring();
        CallRig.sleep(3000); // the first buzz would come after 2 s
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(ringtones.isEmpty());
    }

    @Test
    public void draggingToAnswerSendsOkWithSdpAndTheVoiceFlows() throws Exception {
        CallDialog3 screen = answer();
        assertTrue(rig.host.await(() -> sw.getResponses().stream()
                .anyMatch(r -> r.startsWith("SIP/2.0 200") && r.contains("m=audio")), 5000));
        assertTrue(rig.host.await(() -> rig.speakerPeak() > 7000 && sw.getRtpPackets() > 10, 10000));
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        assertEquals("00:02", screen.elapsedTimer.getText().toString());
    }

    @Test
    public void draggingToRejectSends603ClosesAndLogsAnIncomingCallOfNoDuration() throws Exception {
        CallDialog3 screen = ring();
        drag(screen, 0.05f);
        assertTrue(rig.host.await(() -> sw.getResponses().stream().anyMatch(r -> r.startsWith("SIP/2.0 603")), 5000));
        assertTrue(screen.isFinishing());
        List<CallLogEntry> log = log();
        assertEquals(1, log.size());
        assertEquals(CALLER, log.get(0).getNumber());
        assertEquals(CallLogEntry.TYPE_INCOMING, log.get(0).getType());
        assertEquals("0", log.get(0).getDuration());
    }

    @Test
    public void theCallerCancellingFirstIsLoggedAsMissedAndNotified() throws Exception {
        CallDialog3 screen = ring();
        assertTrue(sw.cancelCall());
        assertTrue(rig.awaitClosed(screen));
        List<CallLogEntry> log = log();
        assertEquals(1, log.size());
        assertEquals(CallLogEntry.TYPE_MISSED, log.get(0).getType());
        assertEquals("Missed Call", notification());
    }

    // The caller's other way out: BYE after the answer ends the call on the screen too, and the
    // log keeps the call's duration.
    @Test
    public void theCallersByeEndsAnAnsweredCall() throws Exception {
        CallDialog3 screen = answer();
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        // The screen shows "Connected" at the answer, before its 200 OK has reached the switch.
        assertTrue(rig.host.await(sw::endCall, 5000));
        assertTrue(rig.awaitClosed(screen));
        assertEquals(CallLogEntry.TYPE_INCOMING, log().get(0).getType());
        long duration = Long.parseLong(log().get(0).getDuration());
        assertTrue(log().get(0).getDuration(), duration >= 30000 && duration < 31000);
    }

    @Test
    public void operatorNoticesHangUpWithTheirCodes() throws Exception {
        CallDialog3 screen = answer();
        assertTrue(sw.sendNotice("CALL LIMIT EXCEED"));
        assertTrue(rig.host.await(() -> rig.shown.contains("1012:Hanging up"), 5000));
        assertEquals("Call limit exceed", ShadowToast.getTextOfLatestToast());
        assertTrue(rig.awaitRequest("BYE"));
        assertTrue(rig.awaitClosed(screen));
        assertEquals("Registered", notification()); // ended here: not a missed call

        CallDialog3 second = answer();
        assertTrue(sw.sendNotice("NVC"));
        assertTrue(rig.host.await(() -> rig.shown.contains("1022:Hanging up"), 5000));
        assertTrue(rig.awaitClosed(second));

        // A cellular call goes off-hook: Android tells the apps holding READ_PHONE_STATE, and a
        // listener the screen then registers gets the current call state.
        CallDialog3 third = answer();
        long byes = sw.getRequests().stream().filter(r -> r.startsWith("BYE ")).count();
        shadowOf(rig.host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) rig.host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        rig.host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(rig.host.await(() -> rig.shown.contains("1032:Hanging up"), 5000));
        assertTrue(rig.host.await(() -> sw.getRequests().stream().filter(r -> r.startsWith("BYE ")).count() > byes,
                10000));
        assertTrue(rig.awaitClosed(third));
        assertEquals("the closed screen stops listening", 0, shadowOf(telephony).getEventFlags());
    }

    @Test
    public void theProximitySensorBlanksTheScreenDuringACallOnly() throws Exception {
        SensorManager sensors = (SensorManager) rig.host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensors).addSensor(proximity);
        CallDialog3 screen = answer();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        Dialog blank = ShadowDialog.getLatestDialog();
        assertTrue(blank != null && blank.isShowing());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        assertFalse(blank.isShowing());
        screen.hangupButton.performClick();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertFalse(blank.isShowing());
    }
}
