package com.syrono.androiddialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.syrono.services.Host;
import com.welrarel.model.PeerInfo;
import com.welrarel.net.PacketTunnel;
import com.welrarel.net.SipSession;
import com.welrarel.sip.CallSession;
import com.welrarel.sip.SipService;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * A call test's surroundings: the Host signed in and registered as "alice", a microphone that
 * speaks a 500 Hz tone in real time, what reaches the speaker, the states the service posts, the
 * RTP the tunnel session sends, and the call screen opened as the dialer or the service opens it.
 */
public class CallRig {
    public final Host host;
    /** "STATE_X:code" for each state the service posts. */
    public final List<String> states = new CopyOnWriteArrayList<>();
    /** Each status text the last opened call screen showed. */
    public final List<String> shown = new CopyOnWriteArrayList<>();
    /** PCM written to the AudioTrack. */
    public final List<byte[]> speaker = new CopyOnWriteArrayList<>();
    /** RTP packets the tunnel session sent, whole. */
    public final List<byte[]> rtpOut = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> speaker.add(data);
    private PacketTunnel transport;
    private ActivityController<CallDialog3> screenController;
    private int phase;

    public CallRig() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, phase++) {
                    short s = (short) Math.round(8000 * Math.sin(Math.PI * phase / 8));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                sleep(20);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(track);
        FakeContacts.install();
        host = new Host("alice", "secret");
        EventBus.getDefault().register(this);
        host.launch();
        if (!host.awaitStatus("Registered")) {
            throw new AssertionError(host.status() + " " + states);
        }
        spyOnTunnel();
    }

    @Subscribe
    public void onEvent(PeerInfo info) {
        states.add(info.state + ":" + info.code);
    }

    public void stop() throws Exception {
        EventBus.getDefault().unregister(this);
        ShadowAudioTrack.removeAudioDataListener(track);
        host.stop();
        ShadowAudioRecord.clearSource();
    }

    /** Types the number on the dialer, presses call and opens the screen that starts. */
    public CallDialog3 dial(String number) {
        ((TextView) host.dialer.findViewById(R.id.dialer_number_field)).setText(number);
        host.dialer.findViewById(R.id.dialer_call_button).performClick();
        return open(shadowOf(host.dialer).getNextStartedActivity());
    }

    public CallDialog3 connect(String number) throws Exception {
        CallDialog3 screen = dial(number);
        if (!host.await(() -> status(screen).equals("Connected"), 10000)) {
            throw new AssertionError(status(screen) + " " + states);
        }
        return screen;
    }

    /**
     * Starts the call screen, watching its status text from onCreate on. Robolectric (SDK 35)
     * reports the window as not shown, which keeps a Chronometer still, so the timer is told.
     */
    public CallDialog3 open(Intent intent) {
        ActivityController<CallDialog3> controller = Robolectric.buildActivity(CallDialog3.class, intent).create();
        screenController = controller;
        CallDialog3 screen = controller.get();
        screen.elapsedTimer.dispatchWindowVisibilityChanged(View.VISIBLE);
        shown.clear();
        ((TextView) screen.findViewById(R.id.call_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
        return screen;
    }

    public static String status(CallDialog3 screen) {
        return ((TextView) screen.findViewById(R.id.call_status)).getText().toString();
    }

    /**
     * The screen showed "Call End", closed and sent the user back to the dialer; then it is
     * destroyed, as Android does with a finished activity, and the dialer takes the intent.
     */
    public boolean awaitClosed(CallDialog3 screen) throws Exception {
        boolean closed = host.await(() -> screen.isFinishing() && status(screen).equals("Call End"), 10000);
        Intent back = shadowOf(host.app).getNextStartedActivity();
        closed = closed && OneDialerActivity.class.getName().equals(back.getComponent().getClassName());
        screenController.pause().stop().destroy();
        if (closed) {
            host.returnToDialer(back);
        }
        return closed;
    }

    public boolean awaitRequest(String method) throws InterruptedException {
        return host.await(() -> host.operator.getSwitch().getRequests().stream()
                .anyMatch(r -> r.startsWith(method + " ")), 10000);
    }

    /** The PCM peak of the last chunk the speaker got; -1 before any. */
    public int speakerPeak() {
        if (speaker.isEmpty()) {
            return -1;
        }
        byte[] pcm = speaker.get(speaker.size() - 1);
        int max = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return max;
    }

    /** The payload of the last RTP packet sent with this payload type, or null. */
    public byte[] lastRtp(int payloadType) {
        for (int i = rtpOut.size() - 1; i >= 0; i--) {
            if ((rtpOut.get(i)[1] & 0x7f) == payloadType) {
                return payload(rtpOut.get(i));
            }
        }
        return null;
    }

    public static byte[] payload(byte[] rtp) {
        return Arrays.copyOfRange(rtp, 12, rtp.length);
    }

    public int count(int payloadType) {
        return (int) rtpOut.stream().filter(rtp -> (rtp[1] & 0x7f) == payloadType).count();
    }

    /** G.711 u-law silence: every byte 0xFF. */
    public static boolean silent(byte[] ulaw) {
        for (byte b : ulaw) {
            if (b != (byte) 0xff) {
                return false;
            }
        }
        return ulaw.length > 0;
    }

    /** Takes the tunnel session's transport away (as when none could be built), or gives it back. */
    public void setTransport(boolean present) throws Exception {
        transportField().set(tunnel(), present ? transport : null);
    }

    // Puts a recorder in front of the transport the sign-in built.
    private void spyOnTunnel() throws Exception {
        final PacketTunnel real = (PacketTunnel) transportField().get(tunnel());
        transport = new PacketTunnel(null, 0, 0, 0, 1) {
            @Override
            public void transmit(DatagramPacket packet, int level) {
                if (level == 145) {
                    rtpOut.add(Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                            packet.getOffset() + packet.getLength()));
                }
                real.transmit(packet, level);
            }

            @Override
            protected void openSocket(int idx, String host) {
            }

            @Override
            public void shutdown() {
                real.shutdown();
            }
        };
        setTransport(true);
    }

    private Object tunnel() throws Exception {
        Field session = SipService.class.getDeclaredField("session");
        session.setAccessible(true);
        return ((CallSession) session.get(host.service.get())).getController().getTunnel();
    }

    private static Field transportField() throws Exception {
        Field f = SipSession.class.getDeclaredField("transport");
        f.setAccessible(true);
        return f;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
