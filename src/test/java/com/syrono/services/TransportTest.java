package com.syrono.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syrono.androiddialer.CallDialog3;
import com.syrono.androiddialer.FakeContacts;
import com.syrono.androiddialer.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The tunnel transports the sign-in answer picks, each launched from the launcher against the
 * operator stand-in: registration, the balance, and a short call with voice through the tunnel.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private final AtomicInteger played = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        if (data.length > 0) {
            played.incrementAndGet();
        }
    };
    private Host host;
    private String what;

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(FakeContacts.class).create("com.android.contacts");
        ShadowAudioTrack.addAudioDataListener(speaker);
        // The microphone: a tone, read in real time (20 ms a frame).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i + 1] = (byte) ((i / 2 % 16 < 8) ? 16 : -16);
                }
                sleep(20);
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void tcpRegistersShowsBalanceAndCarriesACall() throws Exception {
        signIn(1, 0);
        call();
        signOut();
    }

    @Test
    public void tlsRegistersShowsBalanceAndCarriesACall() throws Exception {
        signIn(2, 0);
        call();
        signOut();
    }

    /**
     * Each variant the transports branch on registers, shows the balance and un-registers at
     * teardown; those that send RTP their own way also carry a call.
     */
    @Test
    public void everyVariantRegisters() throws Exception {
        int[][] variants = {{0, 2, 1}, {0, 4, 0}, {0, 14, 1}, {0, 15, 1}, {1, 10, 0}, {1, 13, 0},
                {2, 5, 1}, {2, 6, 0}, {2, 12, 0}};
        for (int[] v : variants) {
            signIn(v[0], v[1]);
            if (v[2] == 1) {
                call();
            }
            signOut();
            host.stop();
            host = null;
        }
    }

    private void signIn(int protocol, int variant) throws Exception {
        what = "transport " + protocol + " variant " + variant;
        host = new Host("alice", "secret");
        host.operator.setTransport(protocol, variant);
        host.launch();
        assertTrue(what + ": " + host.status(), host.awaitStatus("Registered"));
        assertTrue(what + ": balance " + host.balance(), host.await(() -> host.balance().equals("12.50"), 5000));
    }

    /** Dials from the dialer, waits for Connected and the echo of the voice, and hangs up. */
    private void call() throws Exception {
        ((EditText) host.dialer.findViewById(R.id.dialer_number_field)).setText("5551234");
        host.dialer.findViewById(R.id.dialer_call_button).performClick();
        Intent intent = shadowOf(host.dialer).getNextStartedActivity();
        ActivityController<CallDialog3> controller = Robolectric.buildActivity(CallDialog3.class, intent).setup();
        CallDialog3 screen = controller.get();
        TextView status = screen.findViewById(R.id.call_status);
        assertTrue(what + ": " + status.getText(), host.await(() -> status.getText().toString().equals("Connected"), 10000));
        int sent = host.operator.getSwitch().getRtpPackets();
        int heard = played.get();
        assertTrue(what + ": RTP to the stand-in", host.await(() -> host.operator.getSwitch().getRtpPackets() > sent + 5, 5000));
        assertTrue(what + ": RTP echoed back", host.await(() -> played.get() > heard, 5000));
        screen.hangupButton.performClick();
        assertTrue(what + ": BYE", host.await(() -> host.operator.getSwitch().getRequests().stream()
                .anyMatch(r -> r.startsWith("BYE ")), 5000));
        assertTrue(what + ": " + status.getText(), host.await(() -> status.getText().toString().equals("Call End"), 5000));
        assertTrue(what + ": screen closes", host.await(screen::isFinishing, 2000));
        controller.pause().stop().destroy();
    }

    /** The service's teardown: its un-REGISTER removes the binding from the stand-in. */
    private void signOut() throws InterruptedException {
        host.service.destroy();
        host.service = null;
        long end = System.currentTimeMillis() + 5000;
        while (!host.operator.getSwitch().getRegistrations().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(what + ": un-REGISTER", host.operator.getSwitch().getRegistrations().isEmpty());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
