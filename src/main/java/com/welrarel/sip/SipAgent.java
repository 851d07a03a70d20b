/*
 * Runs one account's SIP registration and a single outgoing call, routing responses into
 * SipSession dialogs and turning their callbacks into CallSession state changes. register builds
 * the REGISTER dialog and arms a repeating RTC_WAKEUP alarm whose period is the registration's
 * expiry. alarmReceiver catches each alarm broadcast and, under a CPU wake lock, refreshes the
 * registration when a network is connected. startCall builds the INVITE dialog; endCall, hangUp
 * and the CallListener callbacks wind it down. handleResponse offers each response to the
 * registration, then the call, then pendingDialog, and stops at the first that accepts it.
 */
package com.welrarel.sip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import com.welrarel.network.BroadcastActions;
import com.welrarel.network.CpuWakeLock;
import com.welrarel.network.Logger;
import com.welrarel.network.NetworkUtils;
import com.welrarel.network.SipMessage;

public class SipAgent implements CallListener {

	private CallSession session;
	/**
	 * REGISTER dialog: null until register(), and set back to null by onRegisterError so that
	 * register() can build a new one.
	 */
	private SipSession registration;
	/**
	 * INVITE dialog. Non-null means a call is in progress, and startCall refuses to start a
	 * second.
	 */
	private SipSession call;
	/**
	 * Last dialog that handleResponse offers a response to.
	 */
	private SipSession pendingDialog;
	private short failureCount = 0;
	/**
	 * Incremented once each time register() builds a registration.
	 */
	private short registrationCount = 0;
	private String lastCallee = "";
	/**
	 * CSeq handed to each new REGISTER dialog. The constructor sets it to 0.
	 */
	private int initialCseq;
	/**
	 * Held while an alarm tick is handled, so the CPU stays awake until the refresh has been
	 * started.
	 */
	private CpuWakeLock keepAlive;

	public SipAgent(CallSession session) {
		super();
		this.session = session;
		this.initialCseq = 0;
		if (this.session != null) {
			// Registered here so the repeating alarm's broadcasts reach this agent; finalize
			// unregisters the receiver.
			this.session.getContext().registerReceiver(alarmReceiver,
					new IntentFilter(BroadcastActions.sipRegisterAction));
		}
		this.keepAlive = new CpuWakeLock(this.session.getContext());
	}

	private void scheduleAlarm(long interval) {
		if (session != null) {
			AlarmManager manager = (AlarmManager) session.getContext()
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(BroadcastActions.sipRegisterAction);
			PendingIntent pi = PendingIntent.getBroadcast(
					session.getContext(), 0, intent, 0);
			// The first tick fires interval ms from now, then one fires every interval ms; for
			// example, an expiry of 3600 s gives 3,600,000 ms.
			manager.setRepeating(AlarmManager.RTC_WAKEUP, System
							.currentTimeMillis() + interval, interval,
					pi);
			Logger.log("set Alarm",
					interval + "");
		}
	}

	private void cancelAlarm() {
		if (session != null) {
			Intent intent = new Intent(BroadcastActions.sipRegisterAction);
			// AlarmManager.cancel matches by PendingIntent equality, so this rebuilds the same
			// action with request code 0 as scheduleAlarm uses.
			PendingIntent sender = PendingIntent.getBroadcast(
					session.getContext(), 0, intent, 0);
			((AlarmManager) session.getContext()
					.getSystemService(Context.ALARM_SERVICE)).cancel(sender);
		}
	}

	private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BroadcastActions.sipRegisterAction)) {
				keepAlive.acquireLock();
				try {
					// A tick is dropped when there is no registration, no session or no connected
					// network.
					if (registration == null || session == null) {
						// timer drop;
					} else {
						if (!NetworkUtils.isNetworkConnected((ConnectivityManager) session
								.getContext().getSystemService(
										Context.CONNECTIVITY_SERVICE))) {
							// timer drop;
						} else {
							registration.scheduleRegistration(0);
						}
					}

				} catch (Exception ex) {

				}
				// Reached even when the refresh throws, because the catch above swallows every
				// Exception.
				keepAlive.releaseLock();
			}
		}
	};

	public void refreshRegistration() throws Exception {
		if (registration == null) {
			register();
		}
		if (registration != null) {
			registration.scheduleRegistration(0);
		}
	}

	/**
	 * Maps 403 to FORBIDDEN with code 0; any other code is reported as UNREGISTERED carrying that
	 * code, e.g. 404 gives UNREGISTERED/404.
	 */
	public void onRegisterError(int statusCode) {
		if (registration != null) {
			registration.clearTransaction();
		}

		registration = null;
		if (statusCode == 403) {
			onStateChanged(CallSession.CallState.STATE_FORBIDDEN, 0);
		} else {
			onStateChanged(CallSession.CallState.STATE_UNREGISTERED, statusCode);
		}
		// Stops the ticks, since a later tick would find registration null and be dropped anyway.
		cancelAlarm();
	}

	@Override
	public void onStateChanged(CallSession.CallState state, int code) {
		session.setState(state, code);
	}

	/**
	 * A dialog rejects a response by throwing, and the next dialog is then tried; if none accepts
	 * it, this method throws.
	 */
	public void handleResponse(SipMessage response) throws Exception {
		boolean processed = false;
		if (registration != null) {
			try {
				registration.handleInDialog(response);
				processed = true;
			} catch (Exception e) {
				processed = false;
			}
		}
		if (!processed && call != null) {
			try {
				call.handleInDialog(response);
				processed = true;
			} catch (Exception e) {
			}
		}
		if (!processed && pendingDialog != null) {
			try {
				pendingDialog.handleInDialog(response);
				processed = true;
			} catch (Exception e) {
			}
		}
		if (!processed) {
			throw new Exception("Not processed by UAC");
		}
	}

	public void startCall(String number) throws Exception {
		if (call != null) {
			throw new Exception("A SIP Dialog already exists");
		}
		onStateChanged(CallSession.CallState.STATE_INVITING, 0);
		// Picks a random starting CSeq in [30000, 60000); for example, Math.random() = 0.5 gives
		// 45000.
		int cseq = (int) (30000 + (30000 * Math.random()));
		call = new SipSession(session, "INVITE", this, number, cseq);
		lastCallee = number;
		call.startMediaThenInvite();
	}

	@Override
	public void onCallResult(String method, int code) {
		// The code is ignored. REGISTER becomes UNREGISTERED/0 through onRegisterError(0), INVITE
		// ends the call with code 0, and other methods do nothing.
		if (method.equals("REGISTER")) {
			onRegisterError(0);
		} else if (method.equals("INVITE")) {
			endCall(0);
		}
	}

	@Override
	public void onErrorCode(String method, int errorCode,
			int closedCode) {
		if (method.equals("REGISTER")) {
			onRegisterError(closedCode);
		} else if (method.equals("INVITE")) {
			endCall(closedCode);
		}
	}

	@Override
	public void onStatus(String message, int statusCode, int callId) {
	}

	@Override
	public void onMessage(String message, int callId) {
	}

	public void register() throws Exception {
		if (registration != null) {
			throw new Exception("A SIP Dialog already exists");
		}
		String userName = session.getController().getAccountInfo()
				.getUserName();
		registration = new SipSession(session, "REGISTER", this, userName, initialCseq);
		if (registration == null) {
			return;
		}
		// Clears any earlier alarm before arming a new one at the new expiry period.
		cancelAlarm();
		scheduleAlarm(registration.getExpires() * 1000);
		registrationCount++;
	}

	/**
	 * Reports CALL_END, then REGISTERED or UNREGISTERED depending on whether a registration
	 * exists, then stops the media.
	 */
	public void endCall(int closedCode) {
		// Makes repeated calls harmless: CALL_END is reported only once per call.
		if (call == null) {
			return;
		}
		if (call != null) {
			try {
				// A failure here is swallowed so that call is still cleared.
				call.clearTransaction();
			} catch (Exception e) {
			}
			call = null;
		}
		onStateChanged(CallSession.CallState.STATE_CALL_END, closedCode);
		if (registration != null) {
			onStateChanged(CallSession.CallState.STATE_REGISTERED, 0);
		} else {
			onStateChanged(CallSession.CallState.STATE_UNREGISTERED, 0);
		}
		session.getController().stopMedia();
	}

	public void unregister() throws Exception {
		if (registration != null) {
			// The timer is stopped first, so no refresh runs while the registration is being
			// removed.
			registration.stopTimer();
		}
		if (registration != null) {
			// The unregister request is sent only from REGISTERED; in any other state only the
			// timer is stopped.
			if (session.getState() != CallSession.CallState.STATE_REGISTERED) {
				return;
			}
			registration.unregister();
		}
	}

	public boolean isInCall() {
		return call != null;
	}

	/**
	 * CONNECTED sends bye, and INVITING or RINGING sends cancel. Any other state does nothing.
	 */
	public void hangUp() throws Exception {
		if (call == null) {
			throw new Exception("No call in progress");
		}

		if (session.getState() == CallSession.CallState.STATE_CONNECTED) {
			call.bye();
		} else if (session.getState() == CallSession.CallState.STATE_INVITING
				|| session.getState() == CallSession.CallState.STATE_RINGING) {
			call.cancel();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		cancelAlarm();
		if (session != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; that exception is ignored.
				session.getContext().unregisterReceiver(alarmReceiver);
			} catch (Exception e) {
			}
		}
	}
}
