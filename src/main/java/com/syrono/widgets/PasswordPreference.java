package com.syrono.widgets;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The password field of the account screen. Masking comes from android:inputType="textPassword"
 * in the XML, which EditTextPreference passes on to its EditText.
 */
public class PasswordPreference extends EditTextPreference {
	private boolean empty = true;

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Set by the account screen as the stored password becomes empty or not.
	public void setEmpty(boolean empty) {
		this.empty = empty;
	}
}
