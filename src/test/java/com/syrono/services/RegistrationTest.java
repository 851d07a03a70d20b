package com.syrono.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        host.stop();
    }

    @Test
    public void wrongPasswordIsForbiddenAndLeavesNoBinding() throws Exception {
        launch("wrong");
        assertTrue(host.status(), host.awaitStatus("Forbidden"));
        assertTrue(lastRegisterHasDigest());
        assertTrue(sip.getRegistrations().isEmpty());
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
        launch("secret");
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
