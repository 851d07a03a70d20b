package com.syrono.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarel.network.SipMessage;
import com.welrarel.stub.SipSwitch;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Host host;
    private SipSwitch sip;

    private void launch(String password) throws Exception {
        host = new Host("alice", password).launch();
        sip = host.operator.getSwitch();
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void wrongPasswordIsForbiddenAndLeavesNoBinding() throws Exception {
        launch("wrong");
        assertTrue(host.status(), host.awaitStatus("Forbidden"));
        assertTrue(lastRegisterHasDigest());
        assertTrue(sip.getRegistrations().isEmpty());
    }

    // A registrar that challenges a wrong digest again: the third challenge is a refusal.
    @Test
    public void repeatedChallengesEndForbidden() throws Exception {
        host = new Host("alice", "wrong");
        sip = host.operator.getSwitch();
        sip.setRechallenge(true);
        host.launch();
        assertTrue(host.status(), host.awaitStatus("Forbidden"));
        Thread.sleep(500);
        assertEquals(3, sip.getRequests().size());
    }

    // What a registrar may write: no space after a colon, a padded base64 nonce and opaque, the
    // expiry as a Contact parameter after the bracketed URI.
    @Test
    public void registrarAnswersAreReadAsWritten() {
        String text = "SIP/2.0 401 Unauthorized\r\nCall-ID:abc@host\r\nCSeq: 1 REGISTER\r\n"
                + "WWW-Authenticate: Digest realm=\"operator\", nonce=\"bm9uY2U=\", opaque=\"b3A=\", qop=\"auth\"\r\n"
                + "Contact: <sip:alice@10.0.0.1:5060>;expires=120\r\n\r\n";
        SipMessage reply = new SipMessage(text.getBytes(), text.length());
        assertEquals("abc@host", reply.getHeader("Call-ID"));
        assertEquals("bm9uY2U=", reply.getHeader("nonce"));
        assertEquals("b3A=", reply.getHeader("opaque"));
        assertEquals("120", reply.getHeader("Contact-expire"));
    }

    // Sends at 0, 2, 4 and 6 s on the retry timer (real time); the fifth turn gives up.
    @Test
    public void silentRegistrarIsGivenUpAfterFourTries() throws Exception {
        host = new Host("alice", "secret");
        sip = host.operator.getSwitch();
        sip.setSilent(true);
        host.launch();
        assertTrue(host.status(), host.await(() -> host.status().equals("Unregistered (-12)"), 30000));
        assertEquals(4, sip.getRequests().size());
    }

    @Test
    public void reRegistrationAlarmSendsANewRegister() throws Exception {
        // A password beyond ASCII: the digest hashes all of its bytes.
        host = new Host("alice", "s\u00e9cret");
        sip = host.operator.getSwitch();
        host.operator.addAccount("alice", "s\u00e9cret", "1000", "12.50");
        host.launch();
        assertTrue(host.awaitStatus("Registered"));
        int before = sip.getRequests().size();
        assertEquals(3600 * 1000, host.fireRegisterAlarm().getIntervalMs());
        assertTrue(host.await(() -> sip.getRequests().size() > before && lastRegisterHasDigest(), 10000));
        assertTrue(sip.getRegistrations().contains("alice"));
        assertEquals("Registered", host.status());
    }

    @Test
    public void teardownUnregisters() throws Exception {
        launch("secret");
        assertTrue(host.awaitStatus("Registered"));
        host.service.destroy();
        host.service = null;
        assertTrue(host.await(() -> sip.getRegistrations().isEmpty(), 5000));
        assertEquals(0, sip.getLastExpires());
    }

    private boolean lastRegisterHasDigest() {
        List<String> seen = sip.getRequests();
        String last = seen.get(seen.size() - 1);
        return last.startsWith("REGISTER ") && last.contains("Authorization: DIGEST username=\"alice\"");
    }
}
