package com.syrono.androiddialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syrono.services.AppService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's example: Robolectric as the host. Run the operator stand-in first; this saves its
 * account, launches the app from the launcher, grants what it asks, runs the looper and prints what
 * the dialer shows. Not part of the test run (mvn test -Dtest=StartExample).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.user_name_key), System.getProperty("user", "alice"))
                .putString(app.getString(R.string.password_key), System.getProperty("password", "secret")).commit();
        AccountPreference.applyToDialer(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ServiceController<AppService> service = Robolectric.buildService(AppService.class,
                shadowOf(splash).getNextStartedService()).create();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        OneDialerActivity dialer = Robolectric.buildActivity(OneDialerActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent pushed;
            while ((pushed = shadowOf(app).getNextStartedService()) != null) {
                service.withIntent(pushed).startCommand(0, i + 2);
            }
        }
        for (int id : new int[]{R.id.dialer_status, R.id.dialer_message, R.id.dialer_balance}) {
            System.out.println(app.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) dialer.findViewById(id)).getText());
        }
        service.destroy();
    }
}
