package com.syrono.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Host host;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void pushedAnswerSignsInAndRegisters() throws Exception {
        host = new Host("alice", "secret").launch();
        assertTrue(host.status(), host.awaitStatus("Registered"));
        assertTrue(host.await(() -> host.balance().equals("12.50"), 5000));
    }
}
