package com.syrono.services;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syrono.androiddialer.AccountPreference;
import com.syrono.androiddialer.OneDialerActivity;
import com.syrono.androiddialer.R;
import com.syrono.androiddialer.SplashScreen;
import com.welrarel.session.AppSettings;
import com.welrarel.stub.OperatorServer;
import com.welrarel.stub.PushChannel;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Robolectric's part as the host: starts the operator stand-in, saves an account as the settings
 * screen does, launches the app from the launcher, runs the service it starts, hands it the intents
 * Android would deliver, and reads what the dialer shows.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final OperatorServer operator = new OperatorServer("");
    public ServiceController<AppService> service;
    public OneDialerActivity dialer;
    private ActivityController<OneDialerActivity> dialerController;
    private int startId = 1;

    public Host(String user, String password) throws Exception {
        // A fresh default bus for each test: between tests Robolectric drops the main looper's
        // pending messages, and one dropped there leaves the shared bus's main-thread poster
        // waiting for it, so no later post from a worker thread would reach the screens.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        operator.addAccount("alice", "secret", "1000", "12.50");
        operator.start();
        PushChannel.setAnswering(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppSettings.AUTH_SERVER_KEY, "127.0.0.1:" + operator.getAuthPort()).commit();
        saveAccount(user, password);
    }

    /** What AccountPreference's Save stores and pushes. */
    public void saveAccount(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.user_name_key), user)
                .putString(app.getString(R.string.password_key), password).commit();
        AccountPreference.applyToDialer(app);
    }

    /** The launcher start: splash, permissions granted, the service, then the dialer. */
    public Host launch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent start = shadowOf(splash).getNextStartedService();
        service = Robolectric.buildService(AppService.class, start).create().startCommand(0, startId++);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                service.get().onBind(start));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        dialerController = Robolectric.buildActivity(OneDialerActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup();
        dialer = dialerController.get();
        return this;
    }

    /**
     * A closing call screen's CLEAR_TOP intent, as Android handles it: a singleTop dialer takes it,
     * a dialer of the standard launch mode is finished and made anew.
     */
    public void returnToDialer(Intent intent) throws Exception {
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                == ActivityInfo.LAUNCH_SINGLE_TOP) {
            dialerController.newIntent(intent);
        } else {
            dialerController.pause().stop().destroy();
            dialerController = Robolectric.buildActivity(OneDialerActivity.class, intent).setup();
            dialer = dialerController.get();
        }
    }

    /** Runs the main looper and delivers the intents sent to the service (the push answers). */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && intent.getComponent().getClassName().equals(AppService.class.getName())) {
            shadowOf(app).getNextStartedService();
            service.withIntent(intent).startCommand(0, startId++);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The network goes down or comes back, and Android announces it. */
    public void setNetwork(boolean connected) {
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, connected,
                        connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Fires the re-registration alarm as AlarmManager would, and returns it. */
    public ShadowAlarmManager.ScheduledAlarm fireRegisterAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        return alarm;
    }

    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public boolean awaitStatus(String text) throws InterruptedException {
        return await(() -> status().equals(text), 10000);
    }

    public String status() {
        return text(R.id.dialer_status);
    }

    public String message() {
        return text(R.id.dialer_message);
    }

    public String balance() {
        return text(R.id.dialer_balance);
    }

    private String text(int id) {
        return ((TextView) dialer.findViewById(id)).getText().toString();
    }

    public void stop() throws InterruptedException {
        if (service != null) {
            service.destroy();
        }
        Thread.sleep(400);
        operator.stop();
    }
}
