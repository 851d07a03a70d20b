package com.syrono.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.welrarel.session.AppSettings;
import com.welrarel.sip.AccountInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The account and advanced settings screens, and how their values reach AppSettings. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<? extends PreferenceActivity> controller;
    private PreferenceActivity screen;

    @Before
    public void setUp() {
        AppSettings settings = AppSettings.getInstance();
        settings.setUserName("");
        settings.setEchoCancel("0");
        settings.setAppMode("");
        settings.setMicGain(1);
        settings.setNoiseSuppression(false);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private String key(int id) {
        return app.getString(id);
    }

    private void open(Class<? extends PreferenceActivity> type) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
    }

    private Preference pref(int keyId) {
        return screen.findPreference(key(keyId));
    }

    /** A tap on the preference's row, as the list delivers it. */
    private void tap(Preference pref) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int keyId, String text) {
        EditTextPreference pref = (EditTextPreference) pref(keyId);
        tap(pref);
        pref.getEditText().setText(text);
        ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int keyId, int index) {
        ListPreference pref = (ListPreference) pref(keyId);
        tap(pref);
        ((AlertDialog) pref.getDialog()).getListView().performItemClick(null, index, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String summary(int keyId) {
        return String.valueOf(pref(keyId).getSummary());
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean reportedChange() {
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultIntent().getBooleanExtra(AccountPreference.CHANGED_EXTRA, false);
    }

    /** On a device Back ends in the screen's own finish(); Robolectric's shadow skips it, so it is called here. */
    private void back() {
        screen.onBackPressed();
        screen.finish();
    }

    private String stored(int keyId) {
        return prefs.getString(key(keyId), null);
    }

    private void saveAccount(String user, String password) {
        prefs.edit().putString(key(R.string.user_name_key), user).putString(key(R.string.password_key), password).commit();
    }

    @Test
    public void accountSummariesFollowTheValuesAndSaveWaitsForBothCredentials() {
        open(AccountPreference.class);
        assertFalse(screen.findViewById(R.id.save).isEnabled());
        assertEquals("Enter your user name", summary(R.string.user_name_key));
        type(R.string.user_name_key, "alice");
        assertEquals("alice", summary(R.string.user_name_key));
        assertFalse(screen.findViewById(R.id.save).isEnabled());
        type(R.string.password_key, "secret");
        assertEquals("********", summary(R.string.password_key));
        assertTrue(screen.findViewById(R.id.save).isEnabled());
        type(R.string.password_key, "");
        assertEquals("Enter your password", summary(R.string.password_key));
        assertFalse(screen.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void accountSavePushesTheCredentialsAndReportsWhetherTheyChanged() {
        saveAccount("alice", "secret");
        open(AccountPreference.class);
        type(R.string.user_name_key, "bob");
        type(R.string.password_key, "pw");
        click(R.id.save);
        assertTrue(reportedChange());
        AccountInfo account = AppSettings.getInstance().buildSettingsSnapshot();
        assertEquals("bob", account.getUserName());
        assertEquals("pw", account.getPassword());

        open(AccountPreference.class);
        click(R.id.save);
        assertFalse(reportedChange());
    }

    @Test
    public void accountBackRestoresTheOpeningValues() {
        saveAccount("alice", "secret");
        open(AccountPreference.class);
        type(R.string.user_name_key, "bob");
        type(R.string.password_key, "pw");
        tap(pref(R.string.echo_cancel_flag_key));
        back();
        assertFalse(reportedChange());
        assertEquals("alice", stored(R.string.user_name_key));
        assertEquals("secret", stored(R.string.password_key));
        assertFalse(prefs.getBoolean(key(R.string.echo_cancel_flag_key), true));
        assertEquals("", AppSettings.getInstance().buildSettingsSnapshot().getUserName());
    }

    @Test
    public void advancedSummariesFollowTheValues() {
        open(AccountPreferenceAdvance.class);
        assertEquals("No Echo Canceller", summary(R.string.echo_cancel_key));
        assertEquals("Mode 1", summary(R.string.audio_mode_key));
        assertEquals("Ask me", summary(R.string.exit_bhv_key));
        choose(R.string.echo_cancel_key, 2);
        choose(R.string.audio_mode_key, 1);
        choose(R.string.exit_bhv_key, 2);
        assertEquals("Acoustic Echo Canceler", summary(R.string.echo_cancel_key));
        assertEquals("Mode 2", summary(R.string.audio_mode_key));
        assertEquals("Close", summary(R.string.exit_bhv_key));
    }

    @Test
    public void bandwidthLevelIsEnabledOnlyWhileBandwidthIsOn() {
        open(AccountPreferenceAdvance.class);
        Preference level = pref(R.string.bandwidth_option_key);
        assertFalse(level.isEnabled());
        tap(level);
        assertNull(((DialogPreference) level).getDialog());
        tap(pref(R.string.enable_bandwidth_key));
        assertTrue(level.isEnabled());
        choose(R.string.bandwidth_option_key, 2);
        assertEquals("Low", summary(R.string.bandwidth_option_key));
        tap(pref(R.string.enable_bandwidth_key));
        assertFalse(level.isEnabled());

        open(AccountPreferenceAdvance.class);
        assertFalse(pref(R.string.bandwidth_option_key).isEnabled());
        assertEquals("Low", summary(R.string.bandwidth_option_key));
    }

    @Test
    public void advancedSavePushesEveryValueAndReportsABandwidthChange() {
        saveAccount("alice", "secret");
        open(AccountPreferenceAdvance.class);
        choose(R.string.echo_cancel_key, 1);
        choose(R.string.audio_mode_key, 1);
        tap(pref(R.string.silent_mode_key));
        tap(pref(R.string.auto_gain_key));
        tap(pref(R.string.noise_sup_key));
        tap(pref(R.string.enable_bandwidth_key));
        click(R.id.save);
        assertTrue(reportedChange());
        AppSettings settings = AppSettings.getInstance();
        assertEquals("1", settings.getEchoCancel());
        assertEquals("2", settings.getAppMode());
        assertTrue(settings.isVadEnabled());
        assertTrue(settings.isAutoGain());
        assertTrue(settings.isNoiseSuppression());

        open(AccountPreferenceAdvance.class);
        choose(R.string.echo_cancel_key, 2);
        click(R.id.save);
        assertFalse(reportedChange());
        assertEquals("2", settings.getEchoCancel());
    }

    @Test
    public void advancedResetWritesAndShowsTheDefaultsAndBackUndoesIt() {
        saveAccount("alice", "secret");
        prefs.edit().putString(key(R.string.echo_cancel_key), "2").putString(key(R.string.exit_bhv_key), "2")
                .putBoolean(key(R.string.silent_mode_key), false).putBoolean(key(R.string.noise_sup_key), true)
                .putBoolean(key(R.string.enable_bandwidth_key), true).putInt(key(R.string.mic_gain_key), 7).commit();
        open(AccountPreferenceAdvance.class);
        click(R.id.reset);
        assertFalse(screen.isFinishing());
        assertEquals("No Echo Canceller", summary(R.string.echo_cancel_key));
        assertEquals("Ask me", summary(R.string.exit_bhv_key));
        assertTrue(prefs.getBoolean(key(R.string.silent_mode_key), false));
        assertFalse(prefs.getBoolean(key(R.string.enable_bandwidth_key), true));
        assertEquals(1, prefs.getInt(key(R.string.mic_gain_key), 0));
        assertFalse(pref(R.string.bandwidth_option_key).isEnabled());
        assertEquals("0", AppSettings.getInstance().getEchoCancel());
        assertEquals(1, AppSettings.getInstance().getMicGain());
        assertFalse(AppSettings.getInstance().isNoiseSuppression());
        back(); // discards the reset
        assertFalse(reportedChange());
        assertEquals("2", AppSettings.getInstance().getEchoCancel());
        assertEquals(7, AppSettings.getInstance().getMicGain());
        assertTrue(AppSettings.getInstance().isNoiseSuppression());
    }

    @Test
    public void advancedBackRestoresTheOpeningValues() {
        prefs.edit().putBoolean(key(R.string.enable_bandwidth_key), true)
                .putString(key(R.string.bandwidth_option_key), "0").commit();
        open(AccountPreferenceAdvance.class);
        choose(R.string.echo_cancel_key, 2);
        choose(R.string.bandwidth_option_key, 2);
        tap(pref(R.string.waiting_tone_key));
        tap(pref(R.string.enable_bandwidth_key));
        back();
        assertFalse(reportedChange());
        assertEquals("", stored(R.string.echo_cancel_key));
        assertFalse(prefs.getBoolean(key(R.string.waiting_tone_key), true));
        assertTrue(prefs.getBoolean(key(R.string.enable_bandwidth_key), false));
        assertEquals("0", stored(R.string.bandwidth_option_key));
    }

    @Test
    public void bothScreensOpenInEitherOrderAfterEitherHasSaved() {
        saveAccount("alice", "secret");
        open(AccountPreference.class);
        tap(pref(R.string.echo_cancel_flag_key));
        click(R.id.save);
        open(AccountPreferenceAdvance.class);
        choose(R.string.echo_cancel_key, 2);
        click(R.id.save);
        open(AccountPreference.class);
        assertTrue(((CheckBoxPreference) pref(R.string.echo_cancel_flag_key)).isChecked());
        back();
        open(AccountPreferenceAdvance.class);
        assertEquals("Acoustic Echo Canceler", summary(R.string.echo_cancel_key));
    }

    @Test
    public void savedSettingsReachAppSettingsWhenTheAppStarts() {
        saveAccount("alice", "secret");
        prefs.edit().putString(key(R.string.audio_mode_key), "2").putInt(key(R.string.mic_gain_key), 4)
                .putBoolean(key(R.string.noise_sup_key), true).commit();
        // the process starts again with these settings stored
        app.onCreate();
        AccountInfo account = AppSettings.getInstance().buildSettingsSnapshot();
        assertEquals("alice", account.getUserName());
        assertEquals("secret", account.getPassword());
        assertEquals("2", AppSettings.getInstance().getAppMode());
        assertEquals(4, AppSettings.getInstance().getMicGain());
        assertTrue(AppSettings.getInstance().isNoiseSuppression());
    }
}
