package com.syrono.androiddialer;

import static com.syrono.androiddialer.CallRig.silent;
import static com.syrono.androiddialer.CallRig.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.welrarel.stub.SipSwitch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Outgoing calls placed from the dialer against the operator stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    private CallRig rig;
    private SipSwitch sw;

    @Before
    public void setUp() throws Exception {
        rig = new CallRig();
        sw = rig.host.operator.getSwitch();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    // With "Waiting tone" ticked, the tone plays from its asset while the call rings.
    @Test
    public void dialingShowsProgressRingsThenConnectsWithTheTimerRunning() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(rig.host.app).edit()
                .putBoolean(rig.host.app.getString(R.string.waiting_tone_key), true).commit();
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        sw.setSilent(true);
        CallDialog3 screen = rig.dial("5551234");
        assertTrue(rig.host.await(() -> status(screen).equals("Call in progress.."), 5000));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        sw.setSilent(false);
        assertTrue(rig.host.await(() -> status(screen).equals("Connected"), 10000));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(rig.states.toString(),
                rig.states.toString().contains("STATE_INVITING:0, STATE_RINGING:0, STATE_CONNECTED:0"));
        shadowOf(Looper.getMainLooper()).idleFor(3500, TimeUnit.MILLISECONDS);
        assertEquals("00:03", screen.elapsedTimer.getText().toString());
    }

    @Test
    public void theMicrophoneGoesOutAsG711AndItsEchoReachesTheSpeaker() throws Exception {
        rig.connect("5551234");
        assertTrue(rig.host.await(() -> rig.lastRtp(0) != null && !silent(rig.lastRtp(0)), 10000));
        assertEquals(160, rig.lastRtp(0).length);
        assertTrue(rig.host.await(() -> sw.getRtpPackets() > 10, 10000));
        // the 8000-peak tone, through u-law and back
        assertTrue(rig.host.await(() -> rig.speakerPeak() > 7000 && rig.speakerPeak() < 9000, 10000));
    }

    @Test
    public void theKeypadSendsDigitsAsTelephoneEventsOnlyOnceConnected() throws Exception {
        sw.setSilent(true);
        CallDialog3 screen = rig.dial("5551234");
        assertTrue(rig.awaitRequest("INVITE"));
        screen.findViewById(R.id.dtmf_btn).performClick();
        ViewGroup pad = screen.findViewById(R.id.dtmf_pad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        key(pad, 0);
        CallRig.sleep(500);
        assertTrue(rig.rtpOut.isEmpty());
        sw.setSilent(false);
        assertTrue(rig.host.await(() -> status(screen).equals("Connected"), 10000));
        int[] keys = {0, 9, 11}; // 1 * #
        for (int i = 0; i < keys.length; i++) {
            key(pad, keys[i]);
            int sent = 8 * (i + 1);
            assertTrue(rig.host.await(() -> rig.count(101) == sent, 5000));
        }
        assertTrue(rig.host.await(() -> sw.getDtmfEvents().size() == 3, 5000));
        assertEquals("[1, 10, 11]", sw.getDtmfEvents().toString());
    }

    private static void key(ViewGroup pad, int index) {
        ((ViewGroup) pad.getChildAt(index / 3)).getChildAt(index % 3).performClick();
    }

    @Test
    public void muteSendsSilenceInsteadOfTheMicrophoneAndUnmuteRestoresIt() throws Exception {
        CallDialog3 screen = rig.connect("5551234");
        assertTrue(rig.host.await(() -> rig.lastRtp(0) != null && !silent(rig.lastRtp(0)), 10000));
        View mute = screen.findViewById(R.id.mute_btn);
        mute.performClick();
        assertTrue(rig.host.await(() -> silent(rig.lastRtp(0)), 5000));
        int from = rig.rtpOut.size();
        assertTrue(rig.host.await(() -> rig.rtpOut.size() > from + 10, 5000));
        for (byte[] rtp : rig.rtpOut.subList(from, rig.rtpOut.size())) {
            assertTrue(silent(CallRig.payload(rtp)));
        }
        mute.performClick();
        assertTrue(rig.host.await(() -> !silent(rig.lastRtp(0)), 5000));
    }

    @Test
    public void hangUpSendsByeShowsCallEndAndReturnsToTheDialer() throws Exception {
        CallDialog3 screen = rig.connect("5551234");
        screen.hangupButton.performClick();
        assertTrue(rig.awaitRequest("BYE"));
        assertTrue(rig.awaitClosed(screen));
        assertEquals("Registered", rig.host.status());
        assertEquals("12.50", rig.host.balance());
    }

    @Test
    public void theStandInsByeClosesTheScreenTheSameWay() throws Exception {
        CallDialog3 screen = rig.connect("5551234");
        assertTrue(sw.endCall());
        assertTrue(rig.awaitClosed(screen));
        assertTrue(sw.getResponses().stream().anyMatch(r -> r.startsWith("SIP/2.0 200") && r.contains(" BYE\r\n")));
    }

    @Test
    public void aNumberTheStandInRefusesEndsTheCallWithItsCode() throws Exception {
        CallDialog3 screen = rig.dial("4045550000");
        assertTrue(rig.host.await(() -> rig.shown.contains("4042:Hanging up"), 10000));
        assertTrue(rig.states.contains("STATE_CALL_END:404"));
        assertTrue(rig.awaitClosed(screen));
    }

    @Test
    public void aMediaFailureEndsTheCallWith400AndALaterCallWorks() throws Exception {
        rig.setTransport(false);
        CallDialog3 screen = rig.dial("5551234");
        assertTrue(rig.host.await(() -> rig.states.contains("STATE_CALL_END:400"), 10000));
        assertTrue(rig.shown.contains("4002:Hanging up"));
        assertTrue(rig.awaitClosed(screen));
        assertTrue(sw.getRequests().stream().noneMatch(r -> r.startsWith("INVITE ")));
        rig.setTransport(true);
        rig.connect("5551234");
    }

    // The hang-up's other branch: before the answer it cancels the INVITE and stops resending it.
    @Test
    public void hangingUpBeforeTheAnswerCancelsAndALaterCallWorks() throws Exception {
        sw.setSilent(true);
        CallDialog3 screen = rig.dial("5551234");
        assertTrue(rig.awaitRequest("INVITE"));
        screen.hangupButton.performClick();
        assertTrue(rig.awaitRequest("CANCEL"));
        assertTrue(rig.awaitClosed(screen));
        int seen = sw.getRequests().size();
        CallRig.sleep(2500); // an INVITE still being resent would come every 2 s
        assertEquals(seen, sw.getRequests().size());
        sw.setSilent(false);
        rig.connect("5551234");
    }

    // A hang-up's BYE sets a resend timer; one its quick answer missed would end the next call, -12.
    @Test
    public void aCallPlacedRightAfterAHangUpStaysUp() throws Exception {
        for (int round = 0; round < 4; round++) {
            CallDialog3 screen = rig.connect("5551234");
            assertFalse(rig.states.toString(), rig.host.await(() -> !status(screen).equals("Connected"), 1500));
            screen.hangupButton.performClick();
            assertTrue(rig.awaitClosed(screen));
        }
    }
}
