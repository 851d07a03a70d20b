/*
 * Runs the screen for one SIP call, incoming or outgoing, and hands call control to the bound
 * AppService. onCreate reads the number and direction from the launching intent, starts and binds
 * the service, and for an incoming call shows the slide pad, posts a notification and rings until
 * the pad is triggered. onConnected starts the call timer and asks the service to start the call;
 * endCall disables the controls, hangs up or schedules a delayed finish, and writes the call log
 * entry. The flags connected, incoming, timerRunning, canTerminate and finishScheduled are shared
 * by UI callbacks, helper threads and the telephony listener, and keep each step from running
 * twice.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrono.calllog.CallLogDatabase;
import com.syrono.calllog.ContactPhoto;
import com.syrono.util.CallEventHandler;
import com.syrono.util.DialerUtils;
import com.syrono.util.ProximityScreen;
import com.syrono.services.AppService;
import com.syrono.widgets.Dialpad;
import com.syrono.widgets.WelrarelPadView;
import com.welrarel.auth.AuthInfo;
import com.welrarel.session.CallLogEntry;
import com.welrarel.sip.SipService;
import com.welrarel.sip.CallSession;

import java.io.IOException;

public class CallDialog2 extends Activity implements View.OnClickListener,
		Dialpad.DialKeyListener, WelrarelPadView.PadTriggerListener {

	private WelrarelPadView incomingPad;
	private Dialpad dtmfPad;
	public ImageButton clearButton;
	private ToggleButton muteButton, speakerButton, dtmfButton, bluetoothButton;
	private TextView statusText;
	public Chronometer elapsedTimer;
	public Chronometer remoteTimer;
	private Thread vibrateThread, updateThread;
	private MediaPlayer ringtonePlayer, ringbackPlayer;
	private Handler handler;
	private Vibrator vibrator;
	/**
	 * speakerOn caches the real speakerphone state read in onClick; hungUpByUser marks an incoming
	 * call rejected from the pad, which logCall records with zero duration.
	 */
	private boolean speakerOn, hungUpByUser;
	private boolean incoming;
	private String dialNumber;
	private ContactPhoto contactPhoto;
	/**
	 * Audio mode captured when the speaker is turned on and restored when it is turned off.
	 */
	private int savedAudioMode, savedRingerMode;
	private ProximityScreen proximityScreen;
	private AudioManager audioManager;
	private CallLogDatabase callLogDb;
	private CallEventHandler callEventHandler;
	private long callStartTime;
	/**
	 * Alias of this activity, assigned in onCreate after bindService; the connection callback runs
	 * later on the main thread, so it is already set when onConnected uses it.
	 */
	private CallDialog2 self;
	private AppService appService = null;
	private final String callLimitMessage = "CALL LIMIT EXCEED";
	private Thread finishThread;
	/**
	 * Stays -1 unless the silent-mode preference is on when the call connects, in which case it
	 * holds the ringer mode read at that moment.
	 */
	private int previousRingerMode = -1;
	private final CallStateListener callStateListener = new CallStateListener(this);

	/**
	 * Lets the hang-up and logging part of endCall run once; later calls only disable the controls
	 * and return 0.
	 */
	private boolean canTerminate = true;

	/**
	 * An outgoing call connects as soon as the service is bound; an incoming call waits for the
	 * user to answer on the pad.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			appService = (AppService) ((SipService.LocalBinder) service).getService();
			if (null != appService) {
				if (!incoming) {
					onConnected();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			appService = null;
		}
	};
	/**
	 * True from onConnected until endCall; gates DTMF sending, volume key handling and the
	 * missed/answered choice in logCall.
	 */
	private boolean connected = false;
	/**
	 * Makes scheduleFinish idempotent, so only one finish thread is ever started.
	 */
	private boolean finishScheduled = false;

	/**
	 * Listens to the device's cellular call state: if a regular phone call goes off-hook while
	 * this call is connected, the call is ended with cause 103. Ringing and idle states change
	 * nothing.
	 */
	public class CallStateListener extends PhoneStateListener {
		Context context;

		public CallStateListener(Context con) {
			this.context = con;
		}

		public void onCallStateChanged(int state, String num) {
			super.onCallStateChanged(state, num);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING: {
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				if (connected)
					endCall(false, 103);
				break;
			}
			case TelephonyManager.CALL_STATE_IDLE: {

				break;
			}
			default:
				return;
			}
		}
	}

	/**
	 * Builds the log entry from the contact lookup and classifies it. Example: an incoming call
	 * rejected on the pad is logged incoming with duration "0"; one that was never answered nor
	 * rejected is logged missed, also "0", and raises a "Missed Call" notification; an answered
	 * one keeps the measured duration. Nothing is stored when the number equals the account's
	 * provider, and failures there are swallowed.
	 */
	private void logCall(String callDuration) {
		CallLogEntry callLogEntry = DialerUtils.lookupCallerInfo(this,
				dialNumber);

		callLogEntry.setDuration(callDuration);

		if (incoming) {
			if (hungUpByUser) {
				callLogEntry.setType(CallLogEntry.TYPE_INCOMING);
				callLogEntry.setDuration("0");
			} else if (connected) {
				callLogEntry.setType(CallLogEntry.TYPE_INCOMING);
			} else {
				callLogEntry.setType(CallLogEntry.TYPE_MISSED);
				DialerUtils.showStatusNotification(this, "Missed Call",
						dialNumber);

				callLogEntry.setDuration("0");
			}
		} else {
			callLogEntry.setType(CallLogEntry.TYPE_OUTGOING);
		}

		callLogEntry.setDateTime(Long.toString(callStartTime));
		try {
			String provider = AuthInfo.getInstance().getProvider();
			if (provider == null || !dialNumber.equals(provider)) {
				callLogDb.insertCallByType(callLogEntry, 2);
			}
		} catch (Exception e) {

		}

	}

	private void setPadVisible(boolean visible) {
		incomingPad.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * If stop throws, for instance on a player that is not playing, the fallback still resets and
	 * releases it.
	 */
	private void releaseRingback() {
		if (ringbackPlayer != null)
			try {
				ringbackPlayer.stop();
				ringbackPlayer.reset();
				ringbackPlayer.release();
			} catch (Exception e) {
				try {
					ringbackPlayer.reset();
					ringbackPlayer.release();
				} catch (Exception ey) {
				}
			}
	}

	/**
	 * Without contact info this returns before anything is shown, so no notification, pad updates
	 * or ringing happen either.
	 */
	private void showIncomingInfo() {
		if (contactPhoto == null)
			return;

		((TextView) findViewById(R.id.caller_number)).setText(contactPhoto
				.getNumber());

		((TextView) findViewById(R.id.caller_name)).setText(contactPhoto
				.getLabel());

		((ImageView) findViewById(R.id.contact_img)).setImageBitmap(contactPhoto
				.getPhoto());

		((TextView) findViewById(R.id.dialer_name)).setText(DialerUtils.getAppLabel(this));

		if (incoming) {

			if (dialNumber != null)
				DialerUtils.showStatusNotification(this, "Incoming call",
						dialNumber);

			if (updateThread != null) {
				updateThread.interrupt();
				updateThread = null;

			}

			// Pings the pad on the UI thread every 2 seconds until interrupted, by onTrigger,
			// onDestroy or a repeated call of this method.
			updateThread = new Thread() {
				public void run() {
					while (true) {

						runOnUiThread(new PadUpdater());

						try {
							sleep(2000);
						} catch (InterruptedException e) {
							break;
						}

					}
				}
			};
			if (updateThread != null) {
				updateThread.start();
			}
			startRingtone();
		}
	}

	/**
	 * Any earlier vibration thread is interrupted first so only one loop runs. Each cycle waits 2
	 * seconds and then starts a 450 ms pulse; an interrupt during the wait ends the loop, and one
	 * arriving outside it leaves the flag set so the next sleep throws at once.
	 */
	private void startVibration() {
		if (vibrateThread != null) {
			vibrateThread.interrupt();
		}
		vibrateThread = new Thread() {
			public void run() {
				while (true) {
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						break;
					}
					vibrator.vibrate(450);
				}
			}
		};
		vibrateThread.start();
	}

	/**
	 * Chooses the alert from the ringer mode: silent gives nothing, vibrate gives vibration only,
	 * normal gives the looping default ringtone plus vibration, or vibration alone if no ringtone
	 * player could be created. Exceptions from prepare are ignored and playback is started anyway.
	 */
	private void startRingtone() {
		audioManager.setMode(AudioManager.MODE_NORMAL);

		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
		}
		boolean vibrate = false;
		switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				vibrate = true;
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				ringtonePlayer = MediaPlayer.create(this,
						Settings.System.DEFAULT_RINGTONE_URI);
				if (ringtonePlayer == null) {
					// no usable default ringtone: the call only vibrates
					vibrate = true;
					break;
				}
				ringtonePlayer.setLooping(true);
				try {
					ringtonePlayer.prepare();
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}
				ringtonePlayer.start();
				vibrate = true;
				break;
			default:
				break;
		}

		if (vibrate)
			startVibration();

	}

	/**
	 * Stops vibration by interrupting its thread and releases the ringtone player; if any step
	 * throws, reset and release are retried and further errors ignored.
	 */
	private void stopRingtone() {
		if (vibrateThread != null) {
			vibrateThread.interrupt();
		}
		try {
			if (ringtonePlayer != null) {
				if (ringtonePlayer.isPlaying())
					ringtonePlayer.stop();
				ringtonePlayer.reset();
				ringtonePlayer.release();
			}
		} catch (Exception e) {
			try {
				ringtonePlayer.reset();
				ringtonePlayer.release();
			} catch (Exception ey) {
			}
		}

	}

	/**
	 * Entered from the service connection for outgoing calls and from the pad's answer handle for
	 * incoming ones. It resets callStartTime, so an answered incoming call is logged from the
	 * moment it was answered. Without a bound service the call cannot start and the screen closes
	 * after the finish delay.
	 */
	private void onConnected() {

		proximityScreen.setActive(true);

		callStartTime = System.currentTimeMillis();
		connected = true;
		if (AccountPreference.getBooleanPreference(this, R.string.silent_mode_key)) {
			// remember the ringer mode in use before the call
			previousRingerMode = audioManager.getRingerMode();
		}
		// The timer starts from here; getElapsedTime measures only while timerRunning is true.
		elapsedTimer.setBase(SystemClock.elapsedRealtime());
		elapsedTimer.start();
		timerRunning = true;

		statusText.setText(incoming ? "Connected" : "Calling..");
		muteButton.setChecked(false);

		speakerButton.setChecked(self.audioManager.isSpeakerphoneOn());

		if (isBluetoothConnected()) {
			bluetoothButton.setChecked(true);
			self.audioManager.setBluetoothScoOn(true);
			self.audioManager.startBluetoothSco();
		}
		if (appService != null) {
			appService.startCall(incoming, dialNumber);
		} else {
			scheduleFinish();
		}
		return;
	}

	/**
	 * Must run on a thread with a Looper, since the Handler binds to the calling thread. The
	 * helper thread waits 1.5 s, shows "Call End" on the UI thread, waits 0.2 s more and finishes
	 * the activity; an interrupt during either wait exits without finishing.
	 */
	private void scheduleFinish() {
		if (finishScheduled)
			return;
		final Handler uiHandler = new Handler();
		finishScheduled = true;
		if (finishThread != null) {
			finishThread.interrupt();
		}
		finishThread = new Thread() {
			public void run() {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					return;
				}
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						statusText.setText("Call End");
					}
				});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				finish();
				finishThread = null;
			}
		};
		finishThread.start();
	}

	/**
	 * Uses the A2DP routing state as the sign that a Bluetooth headset is present.
	 */
	private boolean isBluetoothConnected() {
		return self.audioManager.isBluetoothA2dpOn();
	}

	/**
	 * Returns the measured call time in milliseconds. A local hang-up with a bound service goes
	 * through appService.hangUp; a server-side end, or a missing service, schedules the delayed
	 * finish instead.
	 */
	public long endCall(boolean fromServer, int cause) {
		bluetoothButton.setEnabled(false);
		muteButton.setEnabled(false);
		speakerButton.setEnabled(false);
		dtmfButton.setEnabled(false);
		clearButton.setEnabled(false);
		statusText.setText("Terminating..");
		clearButton.setBackgroundColor(Color.parseColor("#aa424242"));
		if (!canTerminate) {
			return 0;
		}
		canTerminate = false;
		proximityScreen.setActive(false);
		self.audioManager.setSpeakerphoneOn(false);
		muteButton.setChecked(false);

		if (null != appService && !fromServer) {
			appService.hangUp();
		} else {
			scheduleFinish();
		}

		try {
			if (vibrator != null) {
				vibrator.vibrate(50);
			}
		} catch (Exception e) {
		}

		// Order matters: the timer is read before logging, and logCall runs before connected is
		// cleared so an answered incoming call is not logged as missed.
		long millis = getElapsedTime();
		logCall(Long.toString(millis));
		connected = false;
		bluetoothButton.setChecked(false);

		return millis;
	}

	/**
	 * Both chronometer fields come from the same view id, so they refer to one widget. Must run
	 * after incomingPad is found, because it uses it immediately.
	 */
	public void initViews() {

		incomingPad.setOnTriggerListener(this);
		incomingPad.setPointsMultiplier(8);

		clearButton = findViewById(R.id.clearCallButton);
		statusText = findViewById(R.id.call_status);
		elapsedTimer = findViewById(R.id.ellapsedTime);
		remoteTimer = self.findViewById(R.id.ellapsedTime);

		speakerButton = findViewById(R.id.spk_btn);
		speakerButton.setOnClickListener(this);
		dtmfButton = findViewById(R.id.dtmf_btn);
		dtmfButton.setOnClickListener(this);
		muteButton = findViewById(R.id.mute_btn);
		bluetoothButton = findViewById(R.id.bt_btn);
		bluetoothButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		vibrator = (Vibrator) self
				.getSystemService(Context.VIBRATOR_SERVICE);

		// Registered here and unregistered in onDestroy. Each PHONE_STATE broadcast registers the
		// same CallStateListener again; onDestroy removes it.
		registerReceiver(phoneStateReceiver, new IntentFilter(
				"android.intent.action.PHONE_STATE"));

	}

	/**
	 * Only the event value is sent, narrowed to a byte, and only while connected; the key value is
	 * not used and send failures are ignored.
	 */
	@Override
	public void onDialKey(int key, int event) {
		if (connected)
			try {
				if (appService != null) {
					appService.sendDtmf((byte) event);
				}
			} catch (Exception e) {
			}
	}

	/**
	 * Any trigger stops the ringing and the pad update loop. Handle 0 answers the call; handle 2
	 * rejects it, setting hungUpByUser before endCall so logCall records it as incoming with zero
	 * duration, then closes at once. Other handles only reset the pad.
	 */
	@Override
	public void onTrigger(View v, int handle) {
		if (updateThread != null) {
			updateThread.interrupt();
		}
		stopRingtone();
		if (handle == 0) {
			setPadVisible(false);
			onConnected();
		} else if (handle == 2) {
			hungUpByUser = true;
			endCall(false, 0);
			finish();
		}
		incomingPad.reset(true);
	}

	private boolean timerRunning;

	/**
	 * Returns a non-zero time only on the first call after onConnected. Example: base set at
	 * elapsedRealtime 10,000 and read at 75,500 gives 65,500 ms; later calls return 0.
	 */
	public long getElapsedTime() {
		long millis = 0;
		if (timerRunning) {
			elapsedTimer.stop();
			timerRunning = false;
			millis = (SystemClock.elapsedRealtime() - elapsedTimer.getBase());
		}
		remoteTimer.setVisibility(View.VISIBLE);
		return millis;
	}

	/**
	 * Runnable posted by the update thread to ping the incoming pad.
	 */
	private class PadUpdater implements Runnable {

		public PadUpdater() {
			new Thread().start();
		}

		@Override
		public void run() {
			if (incomingPad != null)
				incomingPad.ping();
		}

	}

	@Override
	public void onGrabbed(View v, int handle) {
	}

	@Override
	public void onAnimationFinished() {
	}

	@Override
	public void onReleased(View v, int handle) {
		incomingPad.ping();
	}

	@Override
	public void onGrabbedStateChange(View v, int handle) {
	}

	/**
	 * Interrupts any pending finish thread, returns to OneDialerActivity with CLEAR_TOP, ends
	 * Bluetooth SCO when that toggle is on and puts the service back in the registered state
	 * before the activity closes.
	 */
	@Override
	public void finish() {
		if (finishThread != null)
			finishThread.interrupt();
		Intent intent = new Intent(this, OneDialerActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		if(bluetoothButton.isChecked()){
			self.audioManager.setBluetoothScoOn(false);
			self.audioManager.stopBluetoothSco();
		}				
		if (appService != null) {
			appService.setState(CallSession.CallState.STATE_REGISTERED);
		}
		super.finish();

	}

	/**
	 * Back does nothing, so the screen is left only by ending the call.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Speaker toggling compares the real speakerphone state with the toggle: turning it off
	 * restores the saved audio mode and re-enables SCO when the Bluetooth toggle is on, turning it
	 * on saves the audio and ringer modes first. The DTMF toggle swaps the contact image for the
	 * dial pad. Mute and Bluetooth do nothing until the service is bound.
	 */
	@Override
	public void onClick(View v) {
		if (v == speakerButton) {
			synchronized (speakerButton) {
				speakerOn = self.audioManager.isSpeakerphoneOn();
				if (speakerOn && !speakerButton.isChecked()) {
					self.audioManager.setSpeakerphoneOn(false);
					self.audioManager.setMode(savedAudioMode);
					if (bluetoothButton.isChecked()) {
						self.audioManager.setBluetoothScoOn(true);
						self.audioManager.startBluetoothSco();
					}

				} else if (!speakerOn && speakerButton.isChecked()) {
					savedAudioMode = self.audioManager.getMode();
					savedRingerMode = self.audioManager.getRingerMode();
					self.audioManager.setSpeakerphoneOn(true);

				}
			}
			return;
		}
		if (v == dtmfButton) {
			if (dtmfButton.isChecked()) {
				findViewById(R.id.contact_img)
						.setVisibility(View.GONE);
				findViewById(R.id.dtmf_pad)
						.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.contact_img)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.dtmf_pad)
						.setVisibility(View.GONE);
			}
			return;
		} else if (v == muteButton) {
			synchronized (muteButton) {
				if (appService == null) {
					return;
				}
				if (muteButton.isChecked()) {
					// mute
					if (appService != null) {
						appService.setMute(true);
					} else {
						muteButton.setChecked(false);
					}
				} else {
					// unmute
					if (appService != null) {
						appService.setMute(false);
					} else {
						muteButton.setChecked(true);
					}
				}

				return;
			}
		} else if (v == clearButton) {
			// endCall may already have scheduled the finish; the finishScheduled guard keeps this
			// second request from starting another thread.
			endCall(false, 0);
			scheduleFinish();
			return;
		} else if (v == bluetoothButton) {
			synchronized (bluetoothButton) {
				if (appService == null) {
					return;
				}
				if (bluetoothButton.isChecked()) {
					self.audioManager.setBluetoothScoOn(true);
					self.audioManager.startBluetoothSco();
				} else {
					self.audioManager.setBluetoothScoOn(false);
					self.audioManager.stopBluetoothSco();
				}

				return;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the call screen appear over the lock screen and wake the display for a ringing
		// call.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.call_dialog_layout3);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		callLogDb = new CallLogDatabase(this);
		proximityScreen = new ProximityScreen(this);
		callEventHandler = new CallEventHandler(this);
		callEventHandler.register();
		handler = new Handler();

		// Start and bind AppService
		Intent intent = new Intent(this, AppService.class);
		// Starting the service first keeps it alive; bindService with flags 0 does not create it
		// on its own.
		startService(intent);
		bindService(intent, serviceConnection, 0);
		self = this;

		incomingPad = findViewById(R.id.incomming_pad_view);
		incomingPad.setOnTriggerListener(this);
		incomingPad.setPointsMultiplier(8);

		dtmfPad = findViewById(R.id.dtmf_pad);
		dtmfPad.setOnDialKeyListener(this);

		clearButton = findViewById(R.id.clearCallButton);
		clearButton.setOnClickListener(this);

		incoming = getIntent().getBooleanExtra("incomming-call", false);
		setPadVisible(incoming);

		// Gives a missed incoming call its arrival time; onConnected replaces it if the call is
		// answered.
		if (incoming) {
			callStartTime = System.currentTimeMillis();
		}

		dialNumber = getIntent().getStringExtra("dial-number");

		if (dialNumber != null) {
			contactPhoto = DialerUtils.loadContactInfo(dialNumber, this, true);
		} else {
			// A launch without a number cannot place or show a call, so the screen closes after
			// the finish delay.
			scheduleFinish();
		}

		initViews();
		showIncomingInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases what onCreate and initViews set up: proximity handling, the pad updater, the
		// service binding, the broadcast receiver, the call state listener, the media players and
		// the call event handler.
		proximityScreen.stop();
		if (updateThread != null) {
			updateThread.interrupt();
		}
		try {
			// Unbinding may throw when the binding is already gone; such errors are ignored.
			unbindService(serviceConnection);
		} catch (Exception e) {

		}
		unregisterReceiver(phoneStateReceiver);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
				PhoneStateListener.LISTEN_NONE);
		releaseRingback();
		stopRingtone();
		callEventHandler.unregister();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While an incoming call rings, volume and power keys silence the ringer and vibration
		// without answering, and the key is consumed.
		if (incoming && !connected) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_POWER) {
				stopRingtone();
				return true;
			}
		} else if (connected) {
			// When the call is connected, volume keys adjust the SCO stream if Bluetooth is on,
			// otherwise the voice call stream, showing the system volume UI.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && connected

			) {
				if (bluetoothButton.isChecked()) {
					// 6 is the Bluetooth SCO stream
					audioManager.adjustStreamVolume(
							6,
							AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					return true;
				} else {
					audioManager.adjustStreamVolume(
							AudioManager.STREAM_VOICE_CALL,
							AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && connected) {
				if (bluetoothButton.isChecked()) {
					audioManager.adjustStreamVolume(
							6,
							AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
					return true;
				} else {
					audioManager.adjustStreamVolume(
							AudioManager.STREAM_VOICE_CALL,
							AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each PHONE_STATE broadcast hands callStateListener to TelephonyManager again for call state
	 * changes.
	 */
	private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			telManager.listen(callStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
	};

	@Override
	protected void onPause() {
		// Closes any proximity dialog before the activity goes to the background.
		proximityScreen.dismissDialog();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
