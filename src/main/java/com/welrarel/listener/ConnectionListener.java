package com.welrarel.listener;

/**
 * What the sign-in (AuthSession) reports: sign-in done, or the text of a sign-in error.
 */
public interface ConnectionListener {

	void onReady();

	void onSignInError(String text);
}
