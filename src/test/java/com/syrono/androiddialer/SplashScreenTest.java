package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.syrono.services.AppService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void asksEachPermissionInTurnThenStartsServiceAndOpensDialer() {
        Application app = RuntimeEnvironment.getApplication();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        String[] order = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        for (int i = 0; i < order.length; i++) {
            // Android's prompt is an activity started for result; its result carries the answer.
            ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
            assertEquals(12 + i, prompt.requestCode);
            assertEquals(order[i], prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
            assertNull("nothing starts before every grant", shadow.getNextStartedService());
            shadowOf(app).grantPermissions(order[i]);
            shadow.receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{order[i]})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[]{PackageManager.PERMISSION_GRANTED}));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(AppService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        shadow.clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(OneDialerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedOrCancelledPromptClosesTheSplash() {
        SplashScreen denied = Robolectric.buildActivity(SplashScreen.class).setup().get();
        denied.onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        SplashScreen cancelled = Robolectric.buildActivity(SplashScreen.class).setup().get();
        cancelled.onRequestPermissionsResult(12, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedService());
    }

    @Test
    public void broughtToFrontClosesAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getLastRequestedPermission());
    }
}
