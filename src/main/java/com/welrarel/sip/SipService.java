/*
 * Keeps an account signed in across network changes. onCreate starts authentication and listens
 * for connectivity and credential-change broadcasts. Authentication ends in onReady, either after
 * a worker-thread authenticate or after handleAuthResponse decrypts a response delivered in an
 * intent extra to onStartCommand; onReady then builds the CallSession and registers it. The main
 * thread, both receivers and the worker threads started here all read and replace client, session
 * and state. Bound components reach the service through LocalBinder to call, hang up, mute, send
 * DTMF or read the balance.
 */
package com.welrarel.sip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import com.welrarel.auth.AuthErrors;
import com.welrarel.auth.AuthInfo;
import com.welrarel.auth.AuthSession;
import com.welrarel.config.DialerApplication;
import com.welrarel.error.DetailedStatusException;
import com.welrarel.error.StatusCodeException;
import com.welrarel.listener.ConnectionListener;
import com.welrarel.listener.SessionListener;
import com.welrarel.model.PeerInfo;
import com.welrarel.network.BroadcastActions;
import com.welrarel.network.FeatureFlags;
import com.welrarel.network.Logger;
import com.welrarel.network.NetworkUtils;
import com.welrarel.network.TunnelUtils;
import com.welrarel.session.AppSettings;
import com.welrarel.session.ConfigPair;
import com.welrarel.session.ConnParams;
import com.welrarel.sip.CallSession.CallState;
import org.greenrobot.eventbus.EventBus;

/**
 * Service that runs authentication, then session creation and registration, and republishes each
 * state change as a PeerInfo event on the default EventBus. Subclasses supply notifyUser and may
 * override onIncomingCall, as AppService does to open the call screen for an incoming call.
 */
public abstract class SipService extends Service
        implements SessionListener, ConnectionListener {

    public class LocalBinder extends Binder {
        public SipService getService() {
            return SipService.this;
        }
    }

    /**
     * Current AuthSession. startAuth discards it and builds a new one, and the receivers and
     * worker threads read it.
     */
    private AuthSession client;
    /**
     * Built by createSession once authentication completes, and replaced each time it runs.
     */
    private CallSession session;
    /**
     * Connection fetched from client; it is read only when forceAuth is true.
     */
    private ConfigPair authResult;
    /**
     * Starts as STATE_AUTHENTICATING. While in that state, onStateChanged drops
     * STATE_UNREGISTERED reports, and handleAuthResponse accepts responses only in this state.
     */
    private CallState state = CallState.STATE_AUTHENTICATING;
    private IBinder binder;

    /**
     * Called by startAuth's request path with a hash of the encrypted auth request and the
     * operator code.
     */
    protected abstract void notifyUser(String title, String description);

    private SharedPreferences prefs;
    private int reconnectCount = 0;
    /**
     * Set from DialerApplication.isCreated() in onCreate. When true, createSession fetches the
     * connection and its parameters and uses the six-argument CallSession constructor.
     */
    private boolean forceAuth = true;
    /**
     * Assumed true at onCreate and then tracked by connectivity broadcasts. While it is false,
     * startAuth and getState both report NO_NETWORK.
     */
    private boolean networkAvailable;
    /**
     * Set by CONNECTED and cleared by CALL_END. It selects which path networkReceiver takes when
     * the network returns.
     */
    private boolean connected;

    /**
     * Wall-clock ms of the last REGISTERED report, or -1 before the first one.
     */
    private long lastRegisteredTime = -1;

    private String authMessage = "";
    private String balance = "";
    private Handler handler;
    /**
     * Counts requests sent by startAuth's request path; once it reaches 4, the next startAuth
     * takes the direct path instead.
     */
    private int authRetryCount;
    private int authDelay = 1;
    /**
     * Posted 10 s after each auth request, and removed when a response or an auth error arrives
     * first.
     */
    private Runnable authTimeout = new Runnable() {
        public void run() {
            startAuth(true);
        }
    };

    private ConnParams connParams;
    private AppSettings accountManager;
    /**
     * Set once a STATE_REGISTERED report is handled, so queryBalance() runs only for the first of
     * several REGISTERED reports in a row. CONNECTED, CALL_END, startAuth, and CONNECTING or
     * UNREGISTERED outside authentication all clear it.
     */
    private boolean registrationPending = false;

    /**
     * A restored network either starts a fresh authentication, reconnects and re-registers the
     * existing session, or reconnects and refreshes keep-alive, depending on connected and on
     * whether client and session exist. A lost network shuts the client down and reports
     * NO_NETWORK.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        private String action = "";

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // Registering hands over the last, sticky, broadcast at once: only later changes count.
            if (isInitialStickyBroadcast()) {
                return;
            }
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (NetworkUtils.isNetworkConnected(
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    networkAvailable = true;
                    Logger.log("has internet");

                    if (!connected) {
                        if (client == null || session == null) {
                            authRetryCount = 0;
                            startAuth(false);
                        } else {
                            // The new tunnel is built, and the REGISTER that moves the registrar's
                            // binding to it sent, off the main thread, which forbids network I/O.
                            // Taken now because the startAuth worker thread can set them to null.
                            final AuthSession currentClient = client;
                            final CallSession currentSession = session;
                            new Thread(new Runnable() {
                                public void run() {
                                    currentClient.connect(currentSession);
                                    try {
                                        currentSession.register(false);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }).start();
                            checkConnectivity();
                            // networkAvailable was just set, so this re-posts the stored state to
                            // subscribers.
                            onStateChanged(getState(), 0);
                        }
                    } else {
                        if (client != null) {
                            // connect and refreshKeepAlive run on their own thread, off the thread
                            // that delivers the broadcast.
                            new Thread(new Runnable() {
                                public void run() {
                                    client.connect(session);
                                    client.refreshKeepAlive();
                                }
                            }).start();
                        } else {
                            // Without a client, authentication starts over with a fresh retry
                            // count.
                            authRetryCount = 0;
                            startAuth(false);
                        }
                        if (session == null) {
                            return;
                        }
                        session.setState(CallState.STATE_CONNECTED, 0);
                    }
                } else {
                    networkAvailable = false;
                    Logger.log("No internet");
                    // Only the client is shut down here; the session is kept for reuse when the
                    // network comes back.
                    if (client != null) {
                        client.shutdown();
                    }
                    onStateChanged(CallState.STATE_NO_NETWORK, 0);
                }
            }
            return;
        }
    };

    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastActions.credentialChangedAction)) {
                Logger.log("start auth credential");
                // The true argument is passed to authenticate when the direct path is taken; the
                // retry count is reset to 0.
                restartAuth(true);
            }
        }
    };

    private void checkConnectivity() {
        if (!networkAvailable) {
            return;
        }
    }

    private void initAccountManager() {
        accountManager = AppSettings.getInstance();
    }

    /**
     * With no network, with FeatureFlags enabled, or with incomplete account settings, nothing is
     * sent. When codecId is 318, 319 or 320, the request path runs: four requests 10 s apart at
     * counts 0 to 3, after which the timeout's fifth call (count 4) falls through to the direct
     * path.
     */
    private void startAuth(final boolean host) {
        registrationPending = false;
        Logger.log("start auth");
        if (!networkAvailable || FeatureFlags.isEnabled()) {
            onStateChanged(CallState.STATE_NO_NETWORK, 0);
            return;
        }
        final AccountInfo info = accountManager.buildSettingsSnapshot();

        if (!info.isComplete()) {
            return;
        }
        onStateChanged(CallState.STATE_AUTHENTICATING, 0);

        if ((DialerApplication.codecId == 318 ||
                DialerApplication.codecId == 320 ||
                DialerApplication.codecId == 319) && authRetryCount < 4) {
            // Removes any pending timeout so that only one is armed per request.
            handler.removeCallbacks(authTimeout);
            if (client != null) {
                client.shutdown();
                client.detachListener();
                client = null;
            }
            client = new AuthSession(this, this);
            notifyUser(TunnelUtils.randomHash(client.encryptRequest()),
                    AppSettings.getInstance().getOperatorCode());
            Logger.log("gcm auth request", TunnelUtils.randomHash(client.encryptRequest()));
            authRetryCount++;
            // If no response cancels it first, authTimeout calls startAuth(true) again and so
            // sends the next request.
            handler.postDelayed(authTimeout, 10 * 1000);
            return;
        }
        handler.removeCallbacks(authTimeout);
        // Reporting AUTH_ERROR moves state off AUTHENTICATING, so handleAuthResponse ignores any
        // late pushed response from this point on.
        onStateChanged(CallState.STATE_AUTH_ERROR, -1);
        new Thread() {
            public void run() {
                if (client != null) {
                    client.shutdown();
                    client.detachListener();
                    client = null;
                }
                if (info == null || !info.isPortValid()) {
                    return;
                }
                if (session != null) {
                    try {
                        // The old session is released before a new client authenticates, so two
                        // sessions never share the new client.
                        session.finalize();
                    } catch (Throwable ex) {
                    }
                    session = null;
                }
                if (client == null) {
                    client = new AuthSession(
                            SipService.this,
                            SipService.this);
                }
                client.authenticate(host);
            }

        }.start();
    }

    /**
     * Runs after authentication, from onReady. It stops the client's keep-alive and reports
     * CONNECTING, which clears registrationPending unless state is still AUTHENTICATING. It then
     * replaces the session and registers it.
     */
    private void createSession() {
        final AccountInfo info = accountManager.buildSettingsSnapshot();
        if (info.isComplete()) {
            client.stopKeepAlive();
        } else {
            return;
        }

        onStateChanged(CallState.STATE_CONNECTING, 0);
        if (forceAuth) {
            authResult = client.getConnection();
            // A missing connection or missing parameters ends the attempt with NETWORK_ERROR,
            // leaving any old session in place.
            if (authResult == null) {
                onStateChanged(CallState.STATE_NETWORK_ERROR, 0);
                return;
            }
            connParams = authResult.getConnParams();
            if (connParams == null) {
                onStateChanged(CallState.STATE_NETWORK_ERROR, 0);
                return;
            }

        }
        if (session != null) {
            try {
                session.finalize();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            session = null;
        }
        try {
            if (forceAuth) {
                session = new CallSession(
                        getApplicationContext(),
                        info,
                        this,
                        client,
                        authResult,
                        authResult.getPortParams().getProtocol());
                // Only the forceAuth path attaches the client to the new session.
                client.connect(session);
            } else {
                session = new CallSession(
                        getApplicationContext(),
                        info,
                        this,
                        client);
            }
            // Failures while building or registering are printed and reported as a network error.
            session.register(false);
        } catch (Exception ex) {
            ex.printStackTrace();
            onStateChanged(CallState.STATE_NETWORK_ERROR, 0);
        }
    }

    @Override
    public void onReady() {
        authMessage = "";
        Logger.log("auth completed");
        createSession();
    }

    public void setMute(boolean mute) {
        if (session != null && session.getController().getTunnel() != null) {
            try {
                // Exceptions from the tunnel are swallowed; sendDtmf below lets them reach its
                // caller.
                session.getController().getTunnel().setMuted(mute);
            } catch (Exception ex) {
            }
        }
    }

    public void sendDtmf(byte dtmf) {
        if (session != null && session.getController().getTunnel() != null) {
            session.getController().getTunnel().sendDtmf(dtmf);
        }
    }

    public void setState(CallState state) {
        if (session != null) {
            // Writes the session's state field directly, without going through onStateChanged or
            // posting an event.
            session.state = state;
        }
    }

    @Override
    public void onStateChanged(CallState state, int type) {
        // For example, while AUTHENTICATING an UNREGISTERED report changes nothing and posts no
        // event. Two REGISTERED reports in a row query the balance once, and a CONNECTED in
        // between makes the next REGISTERED query it again.
        if (this.state == CallState.STATE_AUTHENTICATING) {
            if (state == CallState.STATE_UNREGISTERED) {
                return;
            }
        } else if (state == CallState.STATE_CONNECTING ||
                state == CallState.STATE_UNREGISTERED) {
            registrationPending = false;
        }
        this.state = state;
        if (state == CallState.STATE_REGISTERED) {
            lastRegisteredTime = System.currentTimeMillis();
            reconnectCount = 0;
            if (!registrationPending) {
                queryBalance();
            }
            registrationPending = true;
        } else if (state == CallState.STATE_CONNECTED) {
            connected = true;
            Logger.log("", state.toString());
            registrationPending = false;
        } else if (state == CallState.STATE_CALL_END) {
            connected = false;
            registrationPending = false;
            Logger.log("", state.toString());
            // onCallEnd fires here only in mode 502. startCall fires onCallStart only outside that
            // mode.
            if (session != null && session.getDialer() != null) {
                if (DialerApplication.isMode502()) {
                    session.getDialer().onCallEnd();
                }
            }
        }
        // The event is built only when PeerInfo has a subscriber. type travels in code and message
        // is left empty.
        if (EventBus.getDefault().hasSubscriberForEvent(PeerInfo.class)) {
            PeerInfo info = new PeerInfo();
            info.state = state;
            info.code = type;
            info.message = "";
            EventBus.getDefault().post(info);
        }
    }

    /**
     * Posts AUTH_ERROR with the message text but leaves this.state unchanged.
     */
    @Override
    public void onSignInError(String data) {
        if (EventBus.getDefault().hasSubscriberForEvent(PeerInfo.class)) {
            PeerInfo info = new PeerInfo();
            info.state = CallState.STATE_AUTH_ERROR;
            info.message = data;
            EventBus.getDefault().post(info);
        }
        // Recorded so that the account settings resolve the auth domain.
        accountManager.setAuthDomainResolve(true);
    }

    /**
     * Returns false when there is no session. Otherwise answers the incoming call, or calls number.
     */
    public synchronized boolean startCall(boolean incoming, String number) {
        boolean ret = false;
        if (session != null) {
            if (incoming) {
                session.answer();
            } else {
                session.call(number);
            }
            if (session.getDialer() != null) {
                if (!DialerApplication.isMode502()) {
                    session.getDialer().onCallStart();
                }
            }
            ret = true;
        }
        return ret;
    }

    public void queryBalance() {
        if (session != null) {
            session.sendBalanceQuery();
        }
    }

    /**
     * Posts SIP_ERROR with the text; this.state is unchanged.
     */
    @Override
    public void onError(String data) {
        if (EventBus.getDefault().hasSubscriberForEvent(PeerInfo.class)) {
            PeerInfo info = new PeerInfo();
            info.state = CallState.STATE_SIP_ERROR;
            info.message = data;
            EventBus.getDefault().post(info);
        }
    }

    public void restartAuth(boolean primary) {
        Logger.log("start auth from reconnect");
        // Resetting the count gives the request path four fresh attempts.
        authRetryCount = 0;
        startAuth(primary);
    }

    public void hangUp() {
        if (session != null) {
            // Locks the monitor of the session's current CallState value while hanging up.
            synchronized (session.state) {
                session.hangUp();
            }
        }
    }

    @Override
    public void onIncomingCall(String number) {
        // Only posts the number with STATE_INCOMING; this.state is unchanged.
        if (EventBus.getDefault().hasSubscriberForEvent(PeerInfo.class)) {
            PeerInfo info = new PeerInfo();
            info.state = CallState.STATE_INCOMING;
            info.number = number;
            EventBus.getDefault().post(info);
        }
    }

    public void checkNetworkState() {
        if (!networkAvailable) {
            onStateChanged(CallState.STATE_NO_NETWORK, 0);
        } else {
            checkConnectivity();
        }
    }

    @Override
    public void onStatus(String text) {
        if (EventBus.getDefault().hasSubscriberForEvent(PeerInfo.class)) {
            PeerInfo info = new PeerInfo();
            info.balance = text;
            EventBus.getDefault().post(info);
        }
        // Cached even when nobody is subscribed, so getBalance can return it later.
        balance = text;
    }

    public CallState getState() {
        if (!networkAvailable) {
            return CallState.STATE_NO_NETWORK;
        } else {
            return state;
        }
    }

    public void handleAuthResponse(String response) {
        // TextUtils.isEmpty also covers null.
        if (TextUtils.isEmpty(response)) {
            return;
        }
        Logger.log("gcm auth response received, state " + state);
        if (state != CallState.STATE_AUTHENTICATING) {
            return;
        }
        try {
            // The hex string is turned into bytes and decrypted by the current client. Without a
            // client, the response is decoded and then dropped.
            byte[] data = TunnelUtils.hexToBytes(response);
            if (client != null) {
                String output = client.decryptToString(data);
                AuthInfo.getInstance().setResponse(output);
                Logger.log("auth response");
                handler.removeCallbacks(authTimeout);
                // onReady runs createSession on its own thread rather than on the caller's thread.
                new Thread() {
                    public void run() {
                        onReady();
                    }
                }.start();
            }
        } catch (DetailedStatusException ex) {
            // Known auth failures cancel the timeout and are reported through onSignInError. Any other
            // exception reaches onStartCommand's catch.
            handler.removeCallbacks(authTimeout);
            onSignInError(AuthErrors.messageOf(ex.getCode()));
            ex.printStackTrace();
        } catch (StatusCodeException ex) {
            handler.removeCallbacks(authTimeout);
            onSignInError(AuthErrors.messageOf(ex.getCode()));
            ex.printStackTrace();
        }
    }

    public void shutdown() {
        if (client != null) {
            client.shutdown();
            client.detachListener();
        }
        if (session != null) {
            try {
                session.finalize();
            } catch (Throwable ex) {
            }
        }
        // Stops the client and the session first, then asks the system to stop the service.
        stopSelf();
    }

    public String getBalance() {
        return balance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Created on the first bind and returned for every later bind.
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        forceAuth = ((DialerApplication) getApplication()).isCreated();
        prefs = getSharedPreferences("PREF_AUTH", Context.MODE_PRIVATE);
        // The Handler is bound to the thread running onCreate, so authTimeout runs on that thread.
        handler = new Handler();
        authRetryCount = 0;
        initAccountManager();
        // Set to true so the first startAuth can proceed before any connectivity broadcast
        // arrives.
        networkAvailable = true;
        startAuth(false);
        registerReceiver(authReceiver,
                new IntentFilter(BroadcastActions.credentialChangedAction));
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(authTimeout);
        if (client != null) {
            client.shutdown();
        }
        if (session != null) {
            // The session is finalized on a worker thread rather than inside onDestroy.
            new Thread() {
                public void run() {
                    try {
                        session.finalize();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
        unregisterReceiver(authReceiver);
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                // An auth response travels in this extra; exceptions that handleAuthResponse does
                // not catch are printed here.
                if (intent.hasExtra("fbase_auth_response")) {
                    Logger.log("from gcm");
                    handleAuthResponse(intent.getStringExtra("fbase_auth_response"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which is why intent is null-checked above.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
