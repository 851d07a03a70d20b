/*
 * Edits the account credentials and a few audio settings on a preference screen backed by the
 * default SharedPreferences, and offers static helpers that read, write and reset those settings
 * by string-resource key. applyToDialer pushes the stored values into the AppSettings singleton,
 * and Save calls it after the user's edits. Back instead writes the values captured in onCreate
 * back into storage. A shared listener re-checks the credentials on every preference write and
 * enables Save only when user name and password are non-empty. The activity always returns
 * RESULT_OK with a boolean extra telling the caller whether the credentials changed.
 */
package com.syrono.androiddialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import com.syrono.widgets.PasswordPreference;
import com.welrarel.session.AppSettings;
import com.welrarel.sip.AccountInfo;
import com.welrarel.network.SipUtils;

/**
 * Acts as its own change listener for the preference widgets and as the click listener for the
 * Save button.
 */
public class AccountPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener, View.OnClickListener
{
		
	/**
	 * The key is the text of resource strId; defaultValue is returned when that key is absent.
	 */
	public static int getIntPreference(Context context, int strId, int defaultValue){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(context.getString(strId), defaultValue);
	}
	
	/**
	 * Builds the account from the four stored strings; missing keys come back as empty strings,
	 * and the fifth AccountInfo argument is always empty.
	 */
	public static AccountInfo getOperatorAccount(Context context){		
		String code = getStringPreference(context, R.string.operator_code_key);
		String account = getStringPreference(context, R.string.user_name_key);
		String password = getStringPreference(context, R.string.password_key);
		String number = getStringPreference(context, R.string.phone_num_key);
		return new AccountInfo(code, account, password, number, "");
	}
	
	/**
	 * Returns "" for a missing key, so callers can test isEmpty instead of checking for null on
	 * absent entries.
	 */
	public static String getStringPreference(Context context, int strId){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(context.getString(strId), "");
	}

	// Restores the values that were loaded when the screen was opened.
	private void restoreSettings()
	{
		// super.onBackPressed finishes through the overridden finish, so clearing the flag here
		// makes Back report no change to the caller.
		changed = false;

		// Puts back the credentials from the snapshot taken in onCreate, because an
		// EditTextPreference persists its text as soon as its dialog is confirmed.
		putStringValue(userNamePref.getKey(), account.getUserName());
		putStringValue(passwordPref.getKey(), account.getPassword());
		
		putBooleanValue(echoCancelPref.getKey(), echoCancel);
		putStringValue(audioModePref.getKey(), audioMode);
	}

	private static void setStringPreference(Context context, int strId, String value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(strId);
		// commit writes synchronously; its boolean result is ignored.
		prefs.edit().putString(key, value).commit();
	}
	
	private static void setBooleanPreference(Context context, int strId, boolean value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(strId);
		prefs.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * AppSettings is updated before the key is written. Any exception is swallowed, so if
	 * setOperatorCode throws, the code is not persisted either.
	 */
	public static void saveOperatorCode(Context context, String code){
		try
		{
			AppSettings.getInstance().setOperatorCode(code);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String key = context.getString(R.string.operator_code_key);
			prefs.edit().putString(key, code).commit();
		}
		catch (Exception e)
		{

		}
	}
	
	private void initCheckBoxPreference(CheckBoxPreference pref)
	{
		// Later taps on the box reach onPreferenceChange through this registration.
		pref.setOnPreferenceChangeListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
		boolean checked = prefs.getBoolean(pref.getKey(), false);

		acceptChange(pref, Boolean.valueOf(checked));
	}

	private void initPreference(Preference pref)
	{
		pref.setOnPreferenceChangeListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pref.getContext());
		String value = prefs.getString(pref.getKey(), "");

		// Calling onPreferenceChange directly with the stored value sets the starting summary
		// through the same code used for edits; an unset key arrives as "" and shows the default
		// hint text.
		onPreferenceChange(pref, value);
	}

	private void updateAudioModeSummary(String value) {
		// Only "2" selects the communication label; "1", "" from an unset key, or any other code
		// shows the call label.
		if (value.equals("1"))
		{
			audioModePref.setSummary("Mode Call");
		} else if (value.equals("2"))
		{
			audioModePref.setSummary("Mode Com");	
		} else {
			audioModePref.setSummary("Mode Call");
		}
	}
	
	private static void setIntPreference(Context context, int strId, int value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt(context.getString(strId), value).commit();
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
	
	private boolean applySummary(Preference pref, int defStr, String value)
	{
		// Returning false here also makes onPreferenceChange reject the edit, so the new value is
		// not stored.
		if (value == null || pref == null)
		{
			return false;
		}

		// An empty value shows the hint text from defStr instead of a blank summary; for example,
		// a cleared user name shows R.string.user_name_sum.
		if (value.length() == 0)
		{
			try
			{
				pref.setTitle(pref.getTitle());
			}
			catch (Exception e)
			{
				pref.setTitle(pref.getTitle());
			}

			pref.setSummary(getString(defStr));
		}
		else
		{
			try
			{
				pref.setTitle(pref.getTitle());
			}
			catch (Exception e)
			{
				pref.setTitle(pref.getTitle());
			}

			pref.setSummary(value);
		}
		
		return true;
	}
	
	public boolean acceptChange(CheckBoxPreference pref, Object newValue)
	{
		return true;
	}
	
	public static void applyDefaults(Context context)
	{
		// Audio mode defaults to "2" when SipUtils currently reports MODE_IN_COMMUNICATION and to
		// "1" otherwise, the same codes updateAudioModeSummary maps.
		setStringPreference(context, R.string.audio_mode_key, SipUtils.getAudioMode() == AudioManager.MODE_IN_COMMUNICATION? "2" : "1");
		setBooleanPreference(context, R.string.silent_mode_key, true);
		setBooleanPreference(context, R.string.waiting_tone_key, false);
		setIntPreference(context, R.string.mic_gain_key, 1);
		setBooleanPreference(context, R.string.auto_gain_key, false);
		setBooleanPreference(context, R.string.noise_sup_key, false);
		// Echo cancellation is stored here as a boolean under echo_cancel_flag_key; applyToDialer
		// turns it into "1" or "0".
		setBooleanPreference(context, R.string.echo_cancel_flag_key, false);
		setBooleanPreference(context, R.string.enable_bandwidth_key, false);
		setStringPreference(context, R.string.exit_bhv_key, "0");
		// The defaults take effect in AppSettings at once; credentials and the bandwidth option
		// are not reset, so their stored values are pushed as they are.
		applyToDialer(context);
	}
	
	private void registerPreferenceListener(Preference pref)
	{
		// The listener is kept in a field because SharedPreferences does not hold a strong
		// reference to registered listeners.
		SharedPreferences p = pref.getSharedPreferences();
		p.registerOnSharedPreferenceChangeListener(prefListener);
	}
	
	public static void applyToDialer(Context context)
	{
		// Copies every stored setting into the AppSettings singleton, using the same fallbacks as
		// the getters: empty strings, false, and 1 for mic gain.
		AppSettings app = AppSettings.getInstance();

		app.setOperatorCode(getStringPreference(context, R.string.operator_code_key));
		app.setUserName(getStringPreference(context, R.string.user_name_key));
		app.setPassword(getStringPreference(context, R.string.password_key));
		app.setPhoneNumber(getStringPreference(context, R.string.phone_num_key));
		app.setSilentMode(getBooleanPreference(context, R.string.silent_mode_key));
		app.setMicGain(getIntPreference(context, R.string.mic_gain_key, 1));
		
		app.setAppMode(getStringPreference(context, R.string.audio_mode_key));
		app.setAutoGain(getBooleanPreference(context, R.string.auto_gain_key));
		app.setNoiseSuppression(getBooleanPreference(context, R.string.noise_sup_key));
		app.setEchoCancel(getBooleanPreference(context, R.string.echo_cancel_flag_key)? "1" :"0");	
		app.setBandwidthEnabled(getBooleanPreference(context, R.string.enable_bandwidth_key));
		app.setBandwidth(getStringPreference(context, R.string.bandwidth_option_key));
	}

	public static boolean getBooleanPreference(Context context, int strId){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(context.getString(strId), false);
	}
	
	/**
	 * Fires for any key written to this preferences file, not only the registered widgets, and
	 * keeps the Save button in step with isAccountValid.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			saveButton.setEnabled(isAccountValid());
		}
	};
	
	private boolean isAccountValid() {
		String userName = getStringPreference(this, R.string.user_name_key);
		String password = getStringPreference(this, R.string.password_key);

		// Empty strings fail as well as nulls, and getStringPreference yields "" for unset keys.
		boolean valid = userName != null
			&& password != null
			&& !userName.isEmpty()
			&& !password.isEmpty();
		
		// With dual-path mode on and the dual-path box checked, an empty access number also
		// disables Save.
		if (dualPathMode) {
			boolean dualPath = getBooleanPreference(this, R.string.dual_path_key);
			String accessNum = getStringPreference(this, R.string.access_num_key);
			
			if (dualPath && (accessNum == null || accessNum.isEmpty())){
				valid = false;
			}
		}

		return valid;
	}
	
	@Override
	public void finish()
	{
		// RESULT_OK is sent on every exit, Back included; the caller learns whether anything
		// changed only from CHANGED_EXTRA.
		Intent intent = new Intent();
		intent.putExtra(CHANGED_EXTRA, changed);
		setResult(RESULT_OK, intent);
		super.finish();
		// The exit animation is set right after super.finish, which is when the platform expects
		// overridePendingTransition.
		AccountPreference.this.overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with registerPreferenceListener in onCreate.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Storage is rolled back before finish runs.
		restoreSettings();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == saveButton)
		{
			// Compares the credentials now in storage with the snapshot from onCreate; for
			// example, a user name edited from "user1" to "user2" sets changed to true, while
			// re-entering the same password leaves it false.
			AccountInfo prevInfo = AccountPreference.getOperatorAccount(AccountPreference.this);
			
			changed = !prevInfo.getUserName().equals(account.getUserName()) ||
						!prevInfo.getPassword().equals(account.getPassword());
			AppSettings app = AppSettings.getInstance();
			// User name and password are set here and again inside applyToDialer, which also
			// pushes every other stored setting.
			app.setUserName(getStringPreference(AccountPreference.this, R.string.user_name_key));
			app.setPassword(getStringPreference(AccountPreference.this, R.string.password_key));
			applyToDialer(AccountPreference.this);
			AccountPreference.this.finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The preference XML must be loaded before the findPreference lookups below, and the
		// layout must supply the button with id save.
		addPreferencesFromResource(R.xml.account_preference);
		setContentView(R.layout.preference_screen_title);
	    overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
	    
		saveButton = findViewById(R.id.save);
		saveButton.setOnClickListener(this);

		getListView().setBackgroundColor(Color.parseColor("#F5F5F5"));
		PreferenceScreen screen = getPreferenceScreen();

		// Each cast needs the matching widget type in the XML; the password entry must also be a
		// PasswordPreference for the casts in onPreferenceChange.
		userNamePref = (EditTextPreference) screen.findPreference(getString(R.string.user_name_key));
		passwordPref = (EditTextPreference) screen.findPreference(getString(R.string.password_key));
		echoCancelPref = (CheckBoxPreference)screen.findPreference(getString(R.string.echo_cancel_flag_key));
		audioModePref = (ListPreference) screen.findPreference(getString(R.string.audio_mode_key));
		// The audio mode list only gets the listener here; its starting summary comes from
		// updateAudioModeSummary near the end.
		audioModePref.setOnPreferenceChangeListener(this);
		
		// Registering before initPreference causes no early callback, because initPreference reads
		// storage but does not write it.
		registerPreferenceListener(userNamePref);
		registerPreferenceListener(passwordPref);

		initPreference(userNamePref);
		initPreference(passwordPref);
		initCheckBoxPreference(echoCancelPref);

		// Snapshot of the stored credentials, used by restoreSettings on Back and by onClick to
		// decide whether they changed.
		account = AccountPreference.getOperatorAccount(this);
		
		if (dualPathMode)
		{
			dualPathPref = (CheckBoxPreference)screen.findPreference(getString(R.string.dual_path_key));
			accessNumPref = (EditTextPreference)screen.findPreference(getString(R.string.access_num_key));
			pinPref = (EditTextPreference)screen.findPreference(getString(R.string.pin_key));
			rulesPref = screen.findPreference(getString(R.string.rules_key));
			rulesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {	
					startActivity(new Intent(AccountPreference.this, RulesActivity.class));
					return false;
				}
			});

			initPreference(accessNumPref);
			initCheckBoxPreference(dualPathPref);
			initPreference(pinPref);

			dualPath = getBooleanPreference(this, R.string.dual_path_key);
			pin = getStringPreference(this, R.string.pin_key);
			accessNum = getStringPreference(this,
					R.string.access_num_key);

			registerPreferenceListener(dualPathPref);
			registerPreferenceListener(accessNumPref);
		}

		// Dual-path extras start disabled while the box is unchecked; onPreferenceChange toggles
		// them afterwards.
		if (dualPathMode && !dualPath)
		{
			accessNumPref.setEnabled(false);
			pinPref.setEnabled(false);
			rulesPref.setEnabled(false);
		}
		
		// Snapshots that restoreSettings writes back on Back.
		echoCancel =  getBooleanPreference(this, R.string.echo_cancel_flag_key);
		audioMode = getStringPreference(this, R.string.audio_mode_key);

		updateAudioModeSummary(this.audioMode);

		// Sets the initial Save state; later writes update it through prefListener.
		saveButton.setEnabled(isAccountValid());
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning true accepts and stores the new value; false rejects it.
		if (preference == this.userNamePref)
		{
			return applySummary(this.userNamePref, R.string.user_name_sum, newValue.toString());
		}
		else if (preference == this.passwordPref)
		{
			boolean result;
			if (newValue.toString().length() == 0)
			{
				result = applySummary(this.passwordPref, R.string.password_sum, "");
				((PasswordPreference)this.passwordPref).setEmpty(true);
			}
			else
			{
				// The summary shows eight asterisks whatever the password's length, so the length
				// is not shown either.
				result = applySummary(this.passwordPref, R.string.password_sum, "********");
				((PasswordPreference)this.passwordPref).setEmpty(false);
			}

			return result;
		}
		else if (preference == this.echoCancelPref)
		{
			// For a check box newValue is a Boolean, turned into an Enable or Disable summary.
			return applySummary(this.echoCancelPref, R.string.echo_cancel_sum, ((Boolean)newValue)?"Enable":"Disable");
		}
		else if (preference == this.audioModePref)
		{
			updateAudioModeSummary((String) newValue);
			return true;
		}
		else if (dualPathMode && preference == dualPathPref)
		{
			// isChecked() still holds the state before this change
			if (!dualPathPref.isChecked())
			{
				accessNumPref.setEnabled(true);
				pinPref.setEnabled(true);
				rulesPref.setEnabled(true);
			}
			else
			{
				accessNumPref.setEnabled(false);
				pinPref.setEnabled(false);
				rulesPref.setEnabled(false);
			}
			return true;
		}
		else if (dualPathMode && preference == accessNumPref)
		{
			// The entered text becomes the summary as is, with no hint text for an empty value.
			accessNumPref.setSummary((CharSequence) newValue);
			return true;
		}
		else if (dualPathMode && preference == pinPref)
		{
			pinPref.setSummary((CharSequence) newValue);
			return true;
		}

		// Any other preference is rejected and its value is not stored.
		return false;
	}

	private ListPreference audioModePref;
	/**
	 * Reported to the caller by finish; set by Save and cleared on Back.
	 */
	private boolean changed = false;
	private CheckBoxPreference dualPathPref;
	private EditTextPreference accessNumPref;
	private EditTextPreference pinPref;

	private Preference rulesPref;
	private boolean dualPath;
	private String accessNum = "";
	private String pin;
	/**
	 * Gates every dual-path lookup and check; while it is false the dual-path widget fields stay
	 * null.
	 */
	private boolean dualPathMode = false;
	private String audioMode;
	private Button saveButton;
	private AccountInfo account;
	private EditTextPreference userNamePref;
	private EditTextPreference passwordPref;
	private CheckBoxPreference echoCancelPref;
	private boolean echoCancel;

	/**
	 * Intent extra key holding the changed flag.
	 */
	public static String CHANGED_EXTRA = "pref_changed";

}
