/*
 * Edits the advanced audio and behavior settings, backed by the default SharedPreferences, with
 * Save, Reset and Back paths. onCreate snapshots every stored value. Save pushes the stored values
 * into the AppSettings singleton and flags a change only when the bandwidth settings differ from
 * the snapshot. Reset writes defaults, pushes them and refreshes the widgets while the screen
 * stays open, and Back writes the snapshot back into storage, and into AppSettings after a Reset.
 * Each list setting shows a readable summary mapped from its stored code, and onPreferenceChange
 * refreshes it after each edit.
 */
package com.syrono.androiddialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import com.syrono.widgets.SeekBarPreference;
import com.welrarel.session.AppSettings;
import com.welrarel.network.SipUtils;

public class AccountPreferenceAdvance extends PreferenceActivity implements Preference.OnPreferenceChangeListener, View.OnClickListener
{
	/**
	 * The key is the text of resource strId; defaultValue covers a missing key.
	 */
	public static int getIntPreference(Context context, int strId, int defaultValue){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(context.getString(strId), defaultValue);
	}
	
	public static String getStringPreference(Context context, int strId){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(context.getString(strId), "");
	}

	// Restores the values that were loaded when the screen was opened. After a Reset, which pushed
	// the defaults into AppSettings, they go back there too.
	private void restoreSettings()
	{
		if (changed)
		{
			AppSettings app = AppSettings.getInstance();
			app.setSilentMode(silentMode);
			app.setWaitingTone(waitingTone);
			app.setMicGain(micGain);
			app.setAppMode(audioMode);
			app.setAutoGain(autoGain);
			app.setNoiseSuppression(noiseSup);
			app.setEchoCancel(echoCancel);
			app.setBandwidthEnabled(enableBandwidth);
			app.setBandwidth(bandwidthOption);
		}
		// Cleared so the finish that Back triggers reports no change.
		changed = false;
		
		// Every setting goes back to storage with the type it was read with: booleans, the mic
		// gain as an int, and the list codes as strings.
		putBooleanValue(silentModePref.getKey(), silentMode);
		putIntValue(micGainPref.getKey(), micGain);
		putStringValue(audioModePref.getKey(), audioMode);
		
		putBooleanValue(autoGainPref.getKey(), autoGain);
		putBooleanValue(noiseSupPref.getKey(), noiseSup);
		putStringValue(echoCancelPref.getKey(), echoCancel);
		
		putBooleanValue(enableBandwidthPref.getKey(), enableBandwidth);
		putStringValue(bandwidthOptionPref.getKey(), bandwidthOption);
		putBooleanValue(waitingTonePref.getKey(), waitingTone);
		putStringValue(exitBehaviorPref.getKey(), exitBehavior);
	}

	public static void applyDefaults(Context context)
	{
		// Audio mode becomes "2" when SipUtils reports MODE_IN_COMMUNICATION, otherwise "1".
		setStringPreference(context, R.string.audio_mode_key, SipUtils.getAudioMode() == AudioManager.MODE_IN_COMMUNICATION? "2" : "1");
		setBooleanPreference(context, R.string.silent_mode_key, true);
		setBooleanPreference(context, R.string.waiting_tone_key, false);
		setIntPreference(context, R.string.mic_gain_key, 1);
		setBooleanPreference(context, R.string.auto_gain_key, false);
		setBooleanPreference(context, R.string.noise_sup_key, false);
		// Echo cancellation here is a list code string under echo_cancel_key, "0" by default,
		// unlike the boolean flag on the account screen.
		setStringPreference(context, R.string.echo_cancel_key, "0");
		setBooleanPreference(context, R.string.enable_bandwidth_key, false);
		// This neither touches the bandwidth option nor pushes anything to AppSettings; the Reset
		// handler does the push.
		setStringPreference(context, R.string.exit_bhv_key, "0");
	}

	/**
	 * Writes under a literal key rather than a resource id.
	 */
	public static void setStringValue(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(key, value).commit();
	}
	
	private static void setStringPreference(Context context, int strId, String value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(strId);
		prefs.edit().putString(key, value).commit();
	}
	
	private void initCheckBoxPreference(CheckBoxPreference pref)
	{
		// Routes taps on the box to onPreferenceChange.
		pref.setOnPreferenceChangeListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
		boolean checked = prefs.getBoolean(pref.getKey(), false);

		acceptChange(pref, Boolean.valueOf(checked));
	}
	
	private void updateEchoCancelSummary(String value) {
		// Codes outside "0" to "2", such as "" from an unset key, fall back to the no-canceller
		// label.
		if (value.equals("0"))
		{
			echoCancelPref.setSummary("No Echo Canceller");
		} else if (value.equals("1"))
		{
			echoCancelPref.setSummary("Default");
		} else if (value.equals("2"))
		{
			echoCancelPref.setSummary("Acoustic Echo Canceler");
		} else {
			echoCancelPref.setSummary("No Echo Canceller");
		}
	}
	
	private void putIntValue(String key, int value)
	{
		SharedPreferences prefs;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt(key, value).commit();
	}
	
	private void putStringValue(String key, String value)
	{
		SharedPreferences prefs;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString(key, value).commit();
	}

	private void putBooleanValue(String key, boolean value)
	{
		SharedPreferences prefs;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Unlike getBooleanPreference, which always falls back to false, the caller chooses the value
	 * returned for an absent key.
	 */
	public static boolean getBooleanPreferenceOrDefault(Context context, int strId, boolean defaultValue){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(strId), defaultValue);
	}

	private static void setIntPreference(Context context, int strId, int value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt(context.getString(strId), value).commit();
	}

	private static void setBooleanPreference(Context context, int strId, boolean value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(strId);
		prefs.edit().putBoolean(key, value).commit();
	}

	private void updateExitBehaviorSummary(String value) {
		// Codes other than "1" and "2", including "" when unset, show Ask me, which matches the
		// "0" default from applyDefaults.
		if (value.equals("0"))
		{
			exitBehaviorPref.setSummary("Ask me");
		} else if (value.equals("1"))
		{
			exitBehaviorPref.setSummary("Minimize");
		} else if (value.equals("2"))
		{
			exitBehaviorPref.setSummary("Close");
		} else {
			exitBehaviorPref.setSummary("Ask me");
		}
	}
	
	/**
	 * Only user name and password are checked, and only once in onCreate, because no listener
	 * re-runs it on this screen.
	 */
	private boolean isAccountValid() {
		String userName = getStringPreference(this, R.string.user_name_key);
		String password = getStringPreference(this, R.string.password_key);

		boolean valid = userName != null
			&& password != null
			&& !userName.isEmpty()
			&& !password.isEmpty();

		return valid;
	}

	public static boolean getBooleanPreference(Context context, int strId){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(strId), false);
	}
	
	private void updateAudioModeSummary(String value) {
		// Same codes as on the account screen but labelled Mode 1 and Mode 2; unknown codes show
		// Mode 1.
		if (value.equals("1"))
		{
			audioModePref.setSummary("Mode 1");
		} else if (value.equals("2"))
		{
			audioModePref.setSummary("Mode 2");
		} else {
			audioModePref.setSummary("Mode 1");
		}
	}
	
	private void updateBandwidthSummary(String value) {
		// An unset option reads as "" and shows Medium, as does any code outside "0" to "2".
		if (value.equals("0"))
		{
			bandwidthOptionPref.setSummary("High");
		} else if (value.equals("1"))
		{
			bandwidthOptionPref.setSummary("Medium");
		} else if (value.equals("2"))
		{
			bandwidthOptionPref.setSummary("Low");
		} else {
			bandwidthOptionPref.setSummary("Medium");
		}
	}
	
	public boolean acceptChange(CheckBoxPreference pref, Object newValue)
	{
		return true;
	}
	
	@Override
	public void finish()
	{
		// RESULT_OK is sent on Save, on Back and on any other finish.
		Intent intent = new Intent();
		intent.putExtra(CHANGED_EXTRA, changed);
		setResult(RESULT_OK, intent);
		super.finish();
		AccountPreferenceAdvance.this.overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}
	
	@Override
	public void onBackPressed()
	{
		restoreSettings();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == saveButton)
		{
			// Only the bandwidth switch and option decide the flag; for example, with the snapshot
			// false and the box now checked it becomes true, while a change to silent mode alone
			// leaves it false.
			changed = (enableBandwidth != getBooleanPreference(AccountPreferenceAdvance.this, R.string.enable_bandwidth_key)
					   || !bandwidthOption.equals(getStringPreference(AccountPreferenceAdvance.this, R.string.bandwidth_option_key)));
			AppSettings app = AppSettings.getInstance();
			// Pushes the stored values, which each widget persisted when it was edited, into
			// AppSettings.
			app.setSilentMode(getBooleanPreference(this, R.string.silent_mode_key));
			app.setWaitingTone(getBooleanPreference(this, R.string.waiting_tone_key));
			app.setMicGain(getIntPreference(this, R.string.mic_gain_key, 1));
			
			app.setAppMode(getStringPreference(this, R.string.audio_mode_key));
			app.setAutoGain(getBooleanPreference(this, R.string.auto_gain_key));
			app.setNoiseSuppression(getBooleanPreference(this, R.string.noise_sup_key));
			app.setEchoCancel(getStringPreference(this, R.string.echo_cancel_key));	
			app.setBandwidthEnabled(getBooleanPreference(this, R.string.enable_bandwidth_key));
			app.setBandwidth(getStringPreference(this, R.string.bandwidth_option_key));
			AccountPreferenceAdvance.this.finish();
		} else if (v == this.resetButton)
		{
			// Writes defaults to storage; the pushes below read them back so AppSettings matches
			// what was written.
			applyDefaults(this);
			// Marks the change so Back after Reset also restores AppSettings; a later Save
			// recomputes the flag from the bandwidth comparison.
			changed = true;
			AppSettings app = AppSettings.getInstance();
			app.setSilentMode(getBooleanPreference(this, R.string.silent_mode_key));
			app.setWaitingTone(getBooleanPreference(this, R.string.waiting_tone_key));
			app.setMicGain(getIntPreference(this, R.string.mic_gain_key, 1));
			
			app.setAppMode(getStringPreference(this, R.string.audio_mode_key));
			app.setAutoGain(getBooleanPreference(this, R.string.auto_gain_key));
			app.setNoiseSuppression(getBooleanPreference(this, R.string.noise_sup_key));
			app.setEchoCancel(getStringPreference(this, R.string.echo_cancel_key));	
			app.setBandwidthEnabled(getBooleanPreference(this, R.string.enable_bandwidth_key));
			app.setBandwidth(getStringPreference(this, R.string.bandwidth_option_key));
			setStringPreference(this, R.string.exit_bhv_key, "0");
			
			// The widgets already on screen are updated from here on to show the values just
			// written to storage.
			updateEchoCancelSummary(app.getEchoCancel());
			echoCancelPref.setValue(getStringPreference(this, R.string.echo_cancel_key));
			
			updateAudioModeSummary(app.getAppMode());
			audioModePref.setValue(getStringPreference(this, R.string.audio_mode_key));
			
			updateExitBehaviorSummary(getStringPreference(this, R.string.exit_bhv_key));
			exitBehaviorPref.setValue(getStringPreference(this, R.string.exit_bhv_key));
			
			// Each key was just written by applyDefaults, so these fallbacks do not apply; waiting
			// tone, for instance, reads back false despite its true fallback.
			silentModePref.setChecked(getBooleanPreferenceOrDefault(this, R.string.silent_mode_key, true));
			waitingTonePref.setChecked(getBooleanPreferenceOrDefault(this, R.string.waiting_tone_key, true));
			enableBandwidthPref.setChecked(getBooleanPreferenceOrDefault(this, R.string.enable_bandwidth_key, false));
			// The option list is disabled to match the bandwidth switch, which the defaults turn
			// off; the option's stored code is left as it was.
			bandwidthOptionPref.setEnabled(false);
			micGainPref.setProgress(0);
			noiseSupPref.setChecked(getBooleanPreference(this, R.string.noise_sup_key));
			autoGainPref.setChecked(getBooleanPreference(this, R.string.auto_gain_key));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The XML must be loaded before the findPreference lookups, and the layout must provide
		// buttons with ids save and reset.
		addPreferencesFromResource(R.xml.account_preference_advance);
		setContentView(R.layout.preference_screen_title);
	    overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		
		saveButton = findViewById(R.id.save);
		resetButton = findViewById(R.id.reset);
		resetButton.setVisibility(View.VISIBLE);
		resetButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));
		PreferenceScreen screen = getPreferenceScreen();
		// Each cast needs the matching widget type in the XML, or it throws ClassCastException.
		echoCancelPref = (ListPreference)screen.findPreference(getString(R.string.echo_cancel_key));
		echoCancelPref.setOnPreferenceChangeListener(this);
		
		silentModePref = (CheckBoxPreference)screen.findPreference(getString(R.string.silent_mode_key));
		waitingTonePref = (CheckBoxPreference)screen.findPreference(getString(R.string.waiting_tone_key));
		micGainPref = (SeekBarPreference)screen.findPreference(getString(R.string.mic_gain_key));
		
		audioModePref = (ListPreference)screen.findPreference(getString(R.string.audio_mode_key));
		audioModePref.setOnPreferenceChangeListener(this);
		// Auto gain, noise suppression and mic gain get no change listener, so their edits persist
		// without passing through onPreferenceChange.
		autoGainPref = (CheckBoxPreference)screen.findPreference(getString(R.string.auto_gain_key));
		
		noiseSupPref = (CheckBoxPreference)screen.findPreference(getString(R.string.noise_sup_key));
		enableBandwidthPref = (CheckBoxPreference)screen.findPreference(getString(R.string.enable_bandwidth_key));
		bandwidthOptionPref = (ListPreference)screen.findPreference(getString(R.string.bandwidth_option_key));
		bandwidthOptionPref.setOnPreferenceChangeListener(this);
		exitBehaviorPref = (ListPreference)screen.findPreference(getString(R.string.exit_bhv_key));
		exitBehaviorPref.setOnPreferenceChangeListener(this);
		
		// These three check boxes route their changes to onPreferenceChange.
		initCheckBoxPreference(silentModePref);
		initCheckBoxPreference(enableBandwidthPref);
		
		initCheckBoxPreference(waitingTonePref);
		
		// The values read below are the snapshot that restoreSettings writes back on Back and that
		// onClick compares on Save.
		silentMode = getBooleanPreference(this, R.string.silent_mode_key);
		
		waitingTone = getBooleanPreference(this, R.string.waiting_tone_key);
		micGain = getIntPreference(this, R.string.mic_gain_key, 1);
		audioMode = getStringPreference(this, R.string.audio_mode_key);
		
		bandwidthOption = getStringPreference(this, R.string.bandwidth_option_key);
		
		autoGain = getBooleanPreference(this, R.string.auto_gain_key);
		noiseSup = getBooleanPreference(this, R.string.noise_sup_key);
		echoCancel = getStringPreference(this, R.string.echo_cancel_key);
		
		enableBandwidth =  getBooleanPreference(this, R.string.enable_bandwidth_key);
		exitBehavior =  getStringPreference(this, R.string.exit_bhv_key);

		// Save's enabled state is decided here once for the life of the screen.
		saveButton.setEnabled(isAccountValid());
		
		// Summaries start from the snapshot codes and later follow each edit through
		// onPreferenceChange.
		updateEchoCancelSummary(this.echoCancel);
		updateAudioModeSummary(this.audioMode);
		updateBandwidthSummary(this.bandwidthOption);
		updateExitBehaviorSummary(this.exitBehavior);
		
		// The option list can be edited only while the bandwidth switch is stored as on.
		bandwidthOptionPref.setEnabled(getBooleanPreference(this, R.string.enable_bandwidth_key));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the widget store the new value, and silent mode and waiting tone are
		// accepted with no other work; for the bandwidth switch, with false stored, checking the
		// box gives !false and enables the option list.
		if (preference == this.echoCancelPref) {
			updateEchoCancelSummary((String) newValue);
		} else if (preference == this.exitBehaviorPref) {
			updateExitBehaviorSummary((String) newValue);
		} else if (preference == this.audioModePref) {
			updateAudioModeSummary((String) newValue);
		} else if (preference == this.bandwidthOptionPref) {
			updateBandwidthSummary((String) newValue);
		} else if (preference == this.silentModePref) {
		} else if (preference == this.waitingTonePref) {
		} else if (preference == this.enableBandwidthPref) {
			// the stored value is still the one before this change
			this.bandwidthOptionPref.setEnabled(!getBooleanPreference(this, R.string.enable_bandwidth_key));
		} else {
			// Any other preference is rejected and its value is not stored.
			return false;
		}
		
		return true;
	}

	/**
	 * Reported to the caller through CHANGED_EXTRA; set by Save and Reset, cleared by Back.
	 */
	private boolean changed = false;
	private Button saveButton;
	private Button resetButton;
	private ListPreference echoCancelPref;
	private boolean silentMode;
	private SeekBarPreference micGainPref;
	private CheckBoxPreference silentModePref;
	private String echoCancel;
	private CheckBoxPreference enableBandwidthPref;
	private boolean enableBandwidth;
	private ListPreference exitBehaviorPref;
	private String exitBehavior;
	private ListPreference audioModePref;
	private boolean autoGain;
	private CheckBoxPreference autoGainPref;
	private CheckBoxPreference noiseSupPref;
	private boolean noiseSup;
	private String audioMode;
	/**
	 * Starts at 1, the same fallback getIntPreference is given for mic gain.
	 */
	private int micGain = 1;
	private boolean waitingTone;
	private CheckBoxPreference waitingTonePref;
	private ListPreference bandwidthOptionPref;
	private String bandwidthOption;

	/**
	 * Same extra key text as on the account screen, so a caller reads either screen's result the
	 * same way.
	 */
	public static String CHANGED_EXTRA = "pref_changed";
}
