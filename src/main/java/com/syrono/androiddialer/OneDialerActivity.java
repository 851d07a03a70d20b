package com.syrono.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.syrono.util.CallEventHandler;
import com.welrarel.network.BroadcastActions;
import com.welrarel.sip.CallSession.CallState;

/**
 * The dialer: the dial pad, a call button that opens the call screen, an options menu to the other
 * screens, and the registration state, errors and balance that CallEventHandler relays while the
 * screen is shown.
 */
public class OneDialerActivity extends Activity {
	private static final int REQUEST_CALL_LOG = 1;
	private static final int REQUEST_ACCOUNT = 2;
	private static final int REQUEST_ADVANCED = 3;
	private static final int MENU_ABOUT = 4;

	private DialPadController dialPad;
	private CallEventHandler callEventHandler;
	private TextView statusText;
	private TextView messageText;
	private TextView balanceText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_layout);
		dialPad = new DialPadController(this, null);
		statusText = findViewById(R.id.dialer_status);
		messageText = findViewById(R.id.dialer_message);
		balanceText = findViewById(R.id.dialer_balance);
		callEventHandler = new CallEventHandler(this);

		findViewById(R.id.dialer_call_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = dialPad.getNumber();
				if (number.length() > 0) {
					startActivity(new Intent(OneDialerActivity.this, CallDialog3.class).putExtra("dial-number", number));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		callEventHandler.register();
	}

	@Override
	protected void onPause() {
		callEventHandler.unregister();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		dialPad.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, REQUEST_CALL_LOG, 0, "Call log");
		menu.add(0, REQUEST_ACCOUNT, 0, "Account");
		menu.add(0, REQUEST_ADVANCED, 0, "Advanced");
		menu.add(0, MENU_ABOUT, 0, "About");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case REQUEST_CALL_LOG:
			startActivityForResult(new Intent(this, CallLogActivity2.class), REQUEST_CALL_LOG);
			return true;
		case REQUEST_ACCOUNT:
			startActivityForResult(new Intent(this, AccountPreference.class), REQUEST_ACCOUNT);
			return true;
		case REQUEST_ADVANCED:
			startActivityForResult(new Intent(this, AccountPreferenceAdvance.class), REQUEST_ADVANCED);
			return true;
		case MENU_ABOUT:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A cancelled pick or screen returns no data and changes nothing. A changed account makes the
	 * service sign in again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == dialPad.REQUEST_PICK_CONTACT) {
			dialPad.onContactPicked(data);
		} else if (requestCode == REQUEST_CALL_LOG && data.getStringExtra("log-data") != null) {
			dialPad.setNumber(data.getStringExtra("log-data"));
		} else if ((requestCode == REQUEST_ACCOUNT || requestCode == REQUEST_ADVANCED)
				&& data.getBooleanExtra(AccountPreference.CHANGED_EXTRA, false)) {
			sendBroadcast(new Intent(BroadcastActions.credentialChangedAction));
		}
	}

	public void showBalance(String balance) {
		balanceText.setText(balance);
	}

	public void onStatusCode(String text) {
		messageText.setText(text);
	}

	// The text is empty when the service turns to the direct sign-in: the last refusal is cleared.
	public void showAccountStatus(String text) {
		messageText.setText(text);
	}

	// STATE_NO_NETWORK shows as "No network"; a non-zero code follows in brackets.
	public void onRegistrationStateChanged(CallState state, int code) {
		String name = state.name().replace("STATE_", "").replace('_', ' ').toLowerCase();
		statusText.setText(Character.toUpperCase(name.charAt(0)) + name.substring(1) + (code != 0 ? " (" + code + ")" : ""));
	}
}
