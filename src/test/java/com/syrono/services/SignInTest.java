package com.syrono.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.welrarel.auth.AuthErrors;
import com.welrarel.network.BroadcastActions;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.stub.PushChannel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
        // The registrar's challenge is answered with the digest.
        List<String> seen = host.operator.getSwitch().getRequests();
        assertTrue(seen.get(0).startsWith("REGISTER ") && !seen.get(0).contains("Authorization:"));
        assertTrue(seen.get(1).startsWith("REGISTER ")
                && seen.get(1).contains("Authorization: DIGEST username=\"alice\""));
        assertTrue(host.await(() -> host.balance().equals("12.50"), 5000));
    }

    // Registering the network receiver hands it the sticky broadcast: no second sign-in.
    @Test
    public void aStartThatGetsTheStickyNetworkBroadcastSignsInOnce() throws Exception {
        host = new Host("alice", "secret");
        host.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.launch();
        assertTrue(host.status(), host.awaitStatus("Registered"));
        Thread.sleep(500);
        assertEquals(1, host.operator.getSignIns());
    }

    // Four pushed tries 10 s apart go unanswered; the fifth turn signs in directly.
    @Test
    public void unansweredPushesFallBackToDirectSignIn() throws Exception {
        host = new Host("alice", "secret");
        PushChannel.setAnswering(false);
        host.launch();
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            host.pump();
        }
        assertEquals("Authenticating", host.status());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(host.status(), host.awaitStatus("Registered"));
    }

    // A credential change while pushed tries go unanswered starts the four tries afresh: sent at
    // 15.5 s, it moves the direct sign-in from 40 s to 55.5 s, past the check at 45.5 s.
    @Test
    public void credentialChangeRestartsTheFourPushedTries() throws Exception {
        host = new Host("alice", "secret");
        PushChannel.setAnswering(false);
        host.launch();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        host.app.sendBroadcast(new Intent(BroadcastActions.credentialChangedAction));
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            host.pump();
        }
        assertEquals(CallState.STATE_AUTHENTICATING, host.service.get().getState());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(host.status(), host.awaitStatus("Registered"));
    }

    // A service destroyed while a pushed try waits leaves no timeout behind to sign in again.
    @Test
    public void aDestroyedServiceStopsItsPushedTries() throws Exception {
        host = new Host("alice", "secret");
        PushChannel.setAnswering(false);
        host.launch();
        host.service.destroy();
        host.service = null;
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        Thread.sleep(1000);
        assertEquals(0, host.operator.getSignIns());
    }

    @Test
    public void unknownAccountShowsTheRefusal() throws Exception {
        host = new Host("bob", "secret").launch();
        assertTrue(host.message(), host.await(
                () -> host.message().equals(AuthErrors.messageOf(AuthErrors.UNKNOWN_ACCOUNT)), 10000));
    }

    @Test
    public void changedAccountSignsInAgainAsTheNewUser() throws Exception {
        host = new Host("alice", "secret").launch();
        assertTrue(host.awaitStatus("Registered"));
        host.operator.addAccount("carol", "pw", "1001", "3.00");
        host.saveAccount("carol", "pw");
        host.app.sendBroadcast(new Intent(BroadcastActions.credentialChangedAction));
        assertTrue(host.await(() -> host.operator.getSwitch().getRegistrations()
                .equals(Collections.singleton("carol")), 10000));
        assertTrue(host.await(() -> host.balance().equals("3.00"), 5000));
        assertEquals("Registered", host.status());
    }

    @Test
    public void lostNetworkIsShownAndItsReturnReconnects() throws Exception {
        host = new Host("alice", "secret").launch();
        assertTrue(host.awaitStatus("Registered"));
        host.setNetwork(false);
        assertTrue(host.status(), host.awaitStatus("No network"));
        host.setNetwork(true);
        assertTrue(host.status(), host.awaitStatus("Registered"));
        // The return registers through its new tunnel, so the stand-in reaches the client there.
        host.operator.getSwitch().sendNotice("hello");
        assertTrue(host.message(), host.await(() -> host.message().equals("hello"), 5000));
    }
}
