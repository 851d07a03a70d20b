/*
 * Runs the screen for one VoIP call, incoming or outgoing, chosen by the intent extras
 * "incomming-call" and "dial-number". onCreate starts and binds AppService. An outgoing call plays
 * a looping waiting tone, and the service connection starts the call as soon as the binder
 * arrives. An incoming call rings and vibrates and starts only when the slide pad reports handle
 * 0. The public callbacks onCallStateChange and onServerMessage drive the status text, the timer
 * and hangUp, which writes the call log entry before scheduleFinish closes the screen and brings
 * OneDialerActivity back to the front.
 */
package com.syrono.androiddialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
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
import com.welrarel.network.SipUtils;
import com.welrarel.session.CallLogEntry;
import com.welrarel.sip.CallSession;
import com.welrarel.sip.SipService;

import java.io.IOException;

public class CallDialog3 extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Dialpad.DialKeyListener, com.syrono.widgets.WelrarelPadView.PadTriggerListener {
    PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private ToggleButton speakerButton;
    private Thread vibrateThread;
    private ToggleButton muteButton;
    private ToggleButton bluetoothButton;
    public ImageButton hangupButton;
    private WelrarelPadView incomingPadView;
    private Vibrator vibrator;
    private boolean incomingCall;
    private ContactPhoto callerInfo;
    private String dialNumber;
    private MediaPlayer ringtonePlayer;
    private MediaPlayer waitingTonePlayer;
    private ProximityScreen proximityScreen;
    private AudioManager audioManager;
    /**
     * The audio mode captured when the speaker toggle is switched on; it is restored when the
     * speaker is switched off again.
     */
    private int savedAudioMode;
    private int savedRingerMode;
    private TextView statusText;
    public Chronometer elapsedTimer;
    private boolean timerRunning;
    private CallLogDatabase callLogDb;
    private AppService appService = null;
    private long callStartTime;
    /**
     * Set only when the user rejects an incoming call from the pad, so saveCallLog logs it as
     * incoming with duration "0" rather than as missed.
     */
    private boolean hungUp;
    private final String callLimitMessage = "CALL LIMIT EXCEED";
    private ToggleButton dtmfButton;
    private Dialpad dtmfPad;
    private boolean speakerWasOn;
    private Handler handler;
    private CallEventHandler callEventHelper;
    private Thread finishThread;
    private int pendingCode = -1;
    /**
     * Lets the teardown part of hangUp run once; after it turns false, later hangUp calls only
     * disable controls, update the status and return 0.
     */
    private boolean canHangUp = true;
    public Chronometer parentElapsedTimer;
    private Thread refreshThread;
    /**
     * Assigned this in onCreate, so every activity.audioManager call reaches this instance's own
     * audioManager field.
     */
    private CallDialog3 activity;
    private final CallStateListener callStateListener = new CallStateListener(this);

    private ServiceConnection serviceConnection = new ServiceConnection() {
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
	    appService = null;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	    // Only an outgoing call starts here, because startCall needs the service; an incoming call
	    // waits for the user to answer on the pad.
	    appService = (AppService) ((SipService.LocalBinder) service).getService();
	    if (appService != null &&  !incomingCall) {
		onCallConnected();
	    }
	}
    };
    
    private void setPadVisible(boolean show) {
	if (show) {
	    incomingPadView.setVisibility(View.VISIBLE);
	} else {
	    incomingPadView.setVisibility(View.GONE);
	}
    }
    
    /**
     * Builds the entry from the number lookup and classifies it: outgoing keeps the passed
     * duration; incoming is rejected (duration "0"), answered, or missed (duration "0" plus a
     * notification). Nothing is written when the number equals the provider value, and any
     * exception is swallowed so hangUp continues.
     */
    private void saveCallLog(String duration) {
	CallLogEntry entry = DialerUtils.lookupCallerInfo(this, dialNumber);
	entry.setDuration(duration);
	
	if (incomingCall) {
	    if (hungUp) {
				entry.setType(CallLogEntry.TYPE_INCOMING);
		entry.setDuration("0");
	    } else if (callConnected){
				entry.setType(CallLogEntry.TYPE_INCOMING);
	    } else {
				entry.setType(CallLogEntry.TYPE_MISSED);
		DialerUtils.showStatusNotification(appService, "Missed Call", dialNumber);
		entry.setDuration("0");
	    }
	} else {
			entry.setType(CallLogEntry.TYPE_OUTGOING);
	}
	
	
	entry.setDateTime(Long.toString(callStartTime));
	
	try {
	    String extNumber = AuthInfo.getInstance().getProvider();
	    if (extNumber != null) {
		if (!dialNumber.equals(extNumber)) {
		    callLogDb.insertCallByType(entry, 2);
		}
	    } else {
		callLogDb.insertCallByType(entry, 2);
	    }
	} catch (Exception e) {
	    
	}
    }
    
    /**
     * Returns without sound when the waiting-tone preference is off or the asset cannot be opened;
     * otherwise it loops the tone until stopWaitingTone releases the player.
     */
    private void playWaitingTone() {
		if (!AccountPreference.getBooleanPreference(this, R.string.waiting_tone_key)) {
		return;
	    }
	AssetFileDescriptor assetFd = null;
	try {
	    assetFd = getAssets().openFd("waitingtone.mp3");
	} catch (IOException e1) {
	}
	if (assetFd == null) {
	    return;
	}
	SipUtils.setAudioMode(this, audioManager);
	waitingTonePlayer = new MediaPlayer();
	try {
	    waitingTonePlayer.setDataSource(assetFd.getFileDescriptor(),assetFd.getStartOffset(), assetFd.getLength());
	    waitingTonePlayer.setLooping(true);
	    waitingTonePlayer.prepare();
	    waitingTonePlayer.start();
	} catch (IllegalArgumentException e) {
	    e.printStackTrace();
	} catch (IllegalStateException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
    
    private void stopWaitingTone() {
	if (waitingTonePlayer != null) {
	    // stop can throw when the player never started, so the catch still resets and releases it.
	    try {
		waitingTonePlayer.stop();
		waitingTonePlayer.reset();
		waitingTonePlayer.release();
	    } catch (Exception e) {
		try {
		    waitingTonePlayer.reset();
		    waitingTonePlayer.release();
		} catch (Exception e2) {
		    
		}
	    }
	}
    }
    
    /**
     * Does nothing when no contact info was loaded, for example when "dial-number" was missing.
     * For an incoming call it notifies, restarts the pad-ping thread, starts ringing and wakes the
     * screen.
     */
    private void showCallerInfo() {
	if (callerInfo != null) {
	    TextView callerNumberText = findViewById(R.id.caller_number);
	    callerNumberText.setText(callerInfo.getNumber());
	    TextView callerNameText = findViewById(R.id.caller_name);
	    callerNameText.setText(callerInfo.getLabel());
	    ImageView photoImage = findViewById(R.id.contact_img);
	    photoImage.setImageBitmap(callerInfo.getPhoto());
	    TextView dialerNameText = findViewById(R.id.dialer_name);
	    dialerNameText.setText(DialerUtils.getAppLabel(this));
	    
	    if (incomingCall) {
		if (dialNumber != null) {
		    DialerUtils.showStatusNotification(this, "Incoming call", dialNumber);
		}
		
		if (refreshThread != null) {
		    refreshThread.interrupt();
		    refreshThread = null;
		}
		
		// Posts a pad ping to the UI thread every 2 s; the loop ends only when interrupted, which
		// onTrigger and onDestroy do.
		refreshThread = new Thread() {
		    @Override
		    public void run() {
			while (true) {
			    runOnUiThread(new UiRefreshTask());
			    try {
				Thread.sleep(2000);
			    } catch (InterruptedException e) {
				break;
			    }
			}
		    }
		};
		
		if (refreshThread != null) {
		    refreshThread.start();
		}
		
		startRinging();
		
		if (proximityScreen != null) {
		    try {
			proximityScreen.wakeScreen();
		    } catch (Exception e) {
			
		    }
		}
	    }
	}
    }
    
    private void startVibrating() {
	// Interrupts any earlier vibration thread so only one is running at a time.
	if (vibrateThread != null) {
	    vibrateThread.interrupt();
	}
	
	// Each cycle sleeps 2 s and then vibrates 450 ms. An interrupt during the sleep ends the loop,
	// which is how stopRinging stops it.
	vibrateThread = new Thread() {
	    @Override
	    public void run() {
		while (true) {
		    try {
			Thread.sleep(2000);
		    } catch (InterruptedException e) {
			break;
		    }
		    vibrator.vibrate(450);
		}
	    }
	};
	vibrateThread.start();
    }
    
    private void startRinging(){
	// Normal mode is forced before choosing the ring behaviour. Normal ringer mode plays the
	// default ringtone in a loop and vibrates. Vibrate mode only vibrates. Silent or any other
	// mode returns with neither.
	audioManager.setMode(AudioManager.MODE_NORMAL);
	if (ringtonePlayer != null) {
	    ringtonePlayer.stop();
	}
	
	switch (audioManager.getRingerMode()) {
	    case AudioManager.RINGER_MODE_NORMAL: 	    
		ringtonePlayer = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
		if (ringtonePlayer == null) {
		    // no usable default ringtone: the call only vibrates
		    break;
		}
			ringtonePlayer.setLooping(true);
		try {
		    // MediaPlayer.create returns a prepared player, so this prepare may throw
		    // IllegalStateException; it is ignored and start still runs.
		    ringtonePlayer.prepare();
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
		ringtonePlayer.start();
		break;
	    case AudioManager.RINGER_MODE_VIBRATE:
		break;
	    case AudioManager.RINGER_MODE_SILENT:
	    default:
		return;
	}
	startVibrating();
    }
    
    /**
     * Called from onKeyDown, onTrigger and onDestroy, so it can run more than once; a repeated
     * call on an already released player ends in the catch blocks.
     */
    private void stopRinging(){
	if (vibrateThread != null) {
	    vibrateThread.interrupt();
	}
	
	try {
	    if (ringtonePlayer != null) {
		if (ringtonePlayer.isPlaying()) {
		    ringtonePlayer.stop();
		}
		ringtonePlayer.reset();
		ringtonePlayer.release();
	    }
	} catch (Exception ex) {
	    try {
		ringtonePlayer.reset();
		ringtonePlayer.release();
	    } catch (Exception e) {
			
	    }
	}
    }
    
    private boolean callConnected;
    /**
     * Marks the call connected and records its start time. It syncs the toggles with the current
     * audio routing and then asks the service to start the call, or schedules a close when no
     * service is bound.
     */
    private void onCallConnected() {
		
	proximityScreen.setActive(true);
	callStartTime = System.currentTimeMillis();
	callConnected = true;
	
	// Shows zero but leaves the timer stopped; startTimer begins counting when the service reports
	// STATE_CONNECTED.
	elapsedTimer.setBase(SystemClock.elapsedRealtime());
	elapsedTimer.stop();
	timerRunning = false;
	
	statusText.setText(incomingCall ? "Connected" : "Call in progress..");
	muteButton.setChecked(false);
	speakerButton.setChecked(activity.audioManager.isSpeakerphoneOn());
		
	// If A2DP audio is on, call audio is moved to Bluetooth SCO and the Bluetooth toggle is
	// checked to match.
	if (isBluetoothAudioOn()) {
	    bluetoothButton.setChecked(true);
	    activity.audioManager.setBluetoothScoOn(true);
	    activity.audioManager.startBluetoothSco();
	}
		
	if (appService != null) {
	    appService.startCall(incomingCall, dialNumber);
	} else {
	    scheduleFinish();
	}
    }
    
    private boolean finishScheduled = false;
    
    /**
     * Only the first call has effect. The thread waits 1.5 s, shows "Call End", waits 0.2 s more
     * and closes, about 1.7 s in total. An interrupt during either wait returns without closing,
     * and finish interrupts this thread itself.
     */
    private void scheduleFinish() {
	if (finishScheduled) {
			return;
	}
	    
	// Created on the calling thread's looper, so the status update runs on the thread that
	// scheduled the close.
	final Handler mainHandler = new Handler();
	finishScheduled  = true;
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
		
		mainHandler.post(new Runnable() {
			    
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
    
    private boolean isBluetoothAudioOn() {
	return activity.audioManager.isBluetoothA2dpOn();
    }

    /**
     * Every call first disables the controls and sets the status; a nonzero code is shown as
     * code*10+2, so 101 gives "1012:Hanging up". The one-time teardown then saves the log and
     * returns the duration in ms, which is 0 when the timer was not running.
     */
    public long hangUp(boolean remote, int code) {
	bluetoothButton.setEnabled(false);
	muteButton.setEnabled(false);
	speakerButton.setEnabled(false);
	dtmfButton.setEnabled(false);
	hangupButton.setEnabled(false);
	
	if (code != 0) {
	    statusText.setText(Integer.toString(code * 10 + 2) + ":Hanging up");
	} else {
	    statusText.setText("Hanging up");
	}
	
	hangupButton.setBackgroundColor(Color.parseColor("#aa424242"));
	if (!canHangUp) {
	    return 0;
	}
	canHangUp = false;
	
	proximityScreen.setActive(false);

	activity.audioManager.setSpeakerphoneOn(false);
	muteButton.setChecked(false);
	
	// A remote end, or no bound service, skips the service's hangUp and only closes the screen.
	if (appService != null && !remote) {
	    appService.hangUp();
	} else {
	    scheduleFinish();
	}
	
	try {
	    if (vibrator != null) {
			vibrator.vibrate(50);
	    }
	} catch (Exception ex) {
		
	}
	// Must run before saveCallLog, because the logged duration is this value and the call stops
	// the timer.
	long duration = getElapsedTime();
	saveCallLog(Long.toString(duration));
	
	callConnected = false;
	bluetoothButton.setChecked(false);
	
	return duration;
    }
    
    /**
     * Needs activity and incomingPadView already set by onCreate. It registers phoneStateReceiver,
     * which onDestroy unregisters.
     */
    public void initViews() {
	incomingPadView.setOnTriggerListener(this);
	incomingPadView.setPointsMultiplier(8);
	hangupButton = findViewById(R.id.clearCallButton);
	
	statusText = findViewById(R.id.call_status);
	elapsedTimer = findViewById(R.id.ellapsedTime);
	parentElapsedTimer = this.activity.findViewById(R.id.ellapsedTime);
	speakerButton = findViewById(R.id.spk_btn);
	speakerButton.setOnClickListener(this);
	muteButton = findViewById(R.id.mute_btn);
	bluetoothButton = findViewById(R.id.bt_btn);
	bluetoothButton.setOnClickListener(this);
	muteButton.setOnClickListener(this);
	
	vibrator = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
	registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Lets the call screen show over the lock screen and dismiss the keyguard.
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	
	setContentView(R.layout.call_dialog_layout3);
	
	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	callLogDb = new CallLogDatabase(this);
	proximityScreen = new ProximityScreen(this);
	callEventHelper = new CallEventHandler(this);
	callEventHelper.register();
	handler = new Handler();
	
	Intent serviceIntent = new Intent(this, AppService.class);
	startService(serviceIntent);
	// With flags 0 the binding does not create the service; startService above does that.
	bindService(serviceIntent, serviceConnection, 0);
	
	// Must be set before initViews, which reads activity.findViewById and
	// activity.getSystemService.
	activity = this;
	incomingPadView = findViewById(R.id.incomming_pad_view);
	incomingPadView.setOnTriggerListener(this);
	incomingPadView.setPointsMultiplier(8);
	
	dtmfButton = findViewById(R.id.dtmf_btn);
	dtmfButton.setOnCheckedChangeListener(this);
	dtmfPad = findViewById(R.id.dtmf_pad);
	dtmfPad.setOnDialKeyListener(this);
	
	hangupButton = findViewById(R.id.clearCallButton);
	hangupButton.setOnClickListener(this);
	
	incomingCall = getIntent().getBooleanExtra("incomming-call", false);
	setPadVisible(incomingCall);
	
	if (incomingCall) {
	    // An incoming call is stamped when it starts ringing, so a missed call keeps that time;
	    // answering stamps it again in onCallConnected.
	    callStartTime = System.currentTimeMillis();
	} else {
	    playWaitingTone();
	}
	dialNumber = getIntent().getStringExtra("dial-number");
	if (dialNumber != null) {
	    callerInfo = DialerUtils.loadContactInfo(dialNumber, this, true);
	} else {
	    // Without a number no caller info is loaded, and the screen closes after the
	    // scheduleFinish delay.
	    scheduleFinish();
	}
	
	powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	// A partial wake lock keeps the CPU running for the whole call; onDestroy releases it if it is
	// still held.
	wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calldialog3");
	wakeLock.acquire();
	
	initViews();
	showCallerInfo();
    }
    
    @Override
    protected void onPause() {
	proximityScreen.dismissDialog();
	super.onPause();
    }
    
    @Override
    protected void onResume() {
	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	proximityScreen.stop();
	if (refreshThread != null) {
	    refreshThread.interrupt();
	}
	
	try {
	    unbindService(serviceConnection);
	} catch (Exception e) {
	    
	}
	// Pairs with the registerReceiver call in initViews.
	unregisterReceiver(phoneStateReceiver);
	((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
	stopWaitingTone();
	stopRinging();
	callEventHelper.unregister();
	if (wakeLock != null && wakeLock.isHeld()) {
	    wakeLock.release();
	}
    }
    
    /**
     * While an incoming call is still ringing, the volume and power keys only silence it. Once
     * connected, the volume keys adjust the SCO stream when the Bluetooth toggle is checked and
     * the voice-call stream otherwise. All other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (incomingCall && !callConnected) {
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
			|| keyCode == KeyEvent.KEYCODE_POWER) {
			    stopRinging();
			    return true;
	    }
	} else if (callConnected) {
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && callConnected) {
		if (bluetoothButton.isChecked()) {
		    // stream 6 is the Bluetooth SCO stream
		    audioManager.adjustStreamVolume(6, AudioManager.ADJUST_RAISE,
			    AudioManager.FLAG_SHOW_UI);
		    return true;
		} else {
		    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
			    AudioManager.FLAG_SHOW_UI);
		    return true;
		}
	    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && callConnected) {
		if (bluetoothButton.isChecked()) {
		    // stream 6 is the Bluetooth SCO stream
		    audioManager.adjustStreamVolume(6, AudioManager.ADJUST_LOWER,
			    AudioManager.FLAG_SHOW_UI);
		    return true;
		} else {
		    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
			    AudioManager.FLAG_SHOW_UI);
		    return true;
		}
	    }
	}
	
	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onTrigger(View v, int handle) {
	if (refreshThread != null) {
	    refreshThread.interrupt();
	}
	stopRinging();
	if (handle == 0) {
	    setPadVisible(false);
	    onCallConnected();
	} else if (handle == 2) {
	    // Set before hangUp so saveCallLog records a rejected call rather than a missed one.
	    hungUp = true;
	    hangUp(false, 0);
	    finish();
	}

	incomingPadView.reset(true);
    }
    
    /**
     * Call end notifies, hangs up as remote, stops the tone, restores normal audio mode and closes
     * the screen. Connected updates the status and starts the timer. STATE_RTP only stops the
     * waiting tone.
     */
    public void onCallStateChange(CallSession.CallState state, int code) {
	if (state == CallSession.CallState.STATE_CALL_END) {
	    // Only a call that was never answered and not ended here (canHangUp still true) is missed.
	    if (callConnected || !canHangUp) {
		DialerUtils.showStatusNotification(appService, "Registered", "");
	    } else if (dialNumber != null) {
		DialerUtils.showStatusNotification(appService, "Missed call", dialNumber);
	    }
	    // remote = true, so hangUp does not call the service's hangUp back.
	    hangUp(true, code);
	    stopWaitingTone();
	    audioManager.setMode(AudioManager.MODE_NORMAL);
	    scheduleFinish();
	} else if (state == CallSession.CallState.STATE_CONNECTED) {
	    stopWaitingTone();
	    setStatusText("Connected");
	    callConnected = true;
	    
	    if (dialNumber != null) {
		DialerUtils.showStatusNotification(appService, "Connected", dialNumber);
	    }
	    
	    startTimer();
	} else if (state == CallSession.CallState.STATE_RTP) {
	    stopWaitingTone();
	}
    }
    
    public void setStatusText(String status) {
	statusText.setText(status);
    }
    
    public void startTimer() {
	// Rebasing to now makes the duration read by getElapsedTime count from the connected state.
	elapsedTimer.setBase(SystemClock.elapsedRealtime());
	elapsedTimer.start();
	timerRunning = true;
    }
    
    @Override
    public void onAnimationFinished() {
    }
    
    @Override
    public void onReleased(View v, int handle) {
	incomingPadView.ping();
    }
    
    // Pings the incoming-call pad to draw attention to it
    private class UiRefreshTask implements Runnable {
	public UiRefreshTask() {
	    new Thread().start();
	}

	@Override
	public void run() {
	    if (incomingPadView != null) {
		incomingPadView.ping();
	    }
	}
    }
    
    @Override
    public void onGrabbed(View v, int handle) {
    }
    
    /**
     * Ignored unless the call is connected. The hangUp is posted through handler to the thread
     * that created it in onCreate; codes 101 and 102 show as "1012:" and "1022:".
     */
    public void onServerMessage(String message) {
	if (message.contains(callLimitMessage)) {
	    if (!callConnected) {
		return;
	    }
	    handler.post(new Runnable() {
		@Override
				public void run() {
		    Toast.makeText(CallDialog3.this,"Call limit exceed", Toast.LENGTH_SHORT).show();
		    hangUp(false, 101);
		}
	    });
	} else if (message.equals("NVC")) {
	    if (!callConnected) {
		return;
	    }
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    hangUp(false, 102);
		}
	    });
	}
    }
    
    /**
     * Only the first call after startTimer returns a nonzero value, because it stops the timer and
     * clears timerRunning. parentElapsedTimer is looked up by the same id on this same activity.
     */
    public long getElapsedTime() {
	long duration = 0;
	if (timerRunning) {
	    elapsedTimer.stop();
	    timerRunning = false;
	    duration = SystemClock.elapsedRealtime() - elapsedTimer.getBase();
	}
	parentElapsedTimer.setVisibility(View.VISIBLE);
	return duration;
    }
    
    @Override
    public void finish() {
	if (finishThread != null) {
	    finishThread.interrupt();
	}
	
	Intent intent = new Intent(this, OneDialerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	startActivity(intent);
	if (bluetoothButton.isChecked()) {
	    activity.audioManager.setBluetoothScoOn(false);
	    activity.audioManager.stopBluetoothSco();
	}
	
	if (appService != null) {
	    appService.setState(CallSession.CallState.STATE_REGISTERED);
	}
	
	super.finish();
    }
    
    @Override
    public void onBackPressed() {
	if (dtmfButton.isChecked()) {
	    dtmfButton.setChecked(false);
	    findViewById(R.id.dtmf_pad).setVisibility(View.GONE);
	    findViewById(R.id.bt1_layout).setVisibility(View.VISIBLE);
	    findViewById(R.id.bt2_layout).setVisibility(View.VISIBLE);
	}
    }
    
    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {
	// Only checking the toggle shows the pad; unchecking it is handled in onBackPressed.
	if (v.getId() == R.id.dtmf_btn && isChecked) {
	    findViewById(R.id.dtmf_pad).setVisibility(View.VISIBLE);
	}
    }
    
    @Override
    public void onDialKey(int key, int event) {
	if (callConnected) {
	    try {
		if (appService != null) {
					appService.sendDtmf((byte) event);
		}
	    } catch (Exception e) {
		
	    }
	}
    }
    
    @Override
    public void onGrabbedStateChange(View v, int handle) {
    }
    
    @Override
    public void onClick(View v) {
	if (v == speakerButton) {
	    synchronized (speakerButton) {
		speakerWasOn = activity.audioManager.isSpeakerphoneOn();
		if (speakerWasOn && !speakerButton.isChecked()) {
		    activity.audioManager.setSpeakerphoneOn(false);
		    activity.audioManager.setMode(savedAudioMode);
		    if (bluetoothButton.isChecked()) {
			activity.audioManager.setBluetoothScoOn(true);
			activity.audioManager.startBluetoothSco();
		    }
		} else if (!speakerWasOn && speakerButton.isChecked()) {
		    savedAudioMode = activity.audioManager.getMode();
		    savedRingerMode = activity.audioManager.getRingerMode();
		    activity.audioManager.setSpeakerphoneOn(true);
		}
	    }
	} else if (v == muteButton) {
	    synchronized (muteButton) {
		if (appService == null)
		    return;
		if (muteButton.isChecked()) {
		    if (appService != null) {
			appService.setMute(true);
		    } else {
			muteButton.setChecked(false);
		    }
		} else {
		    if (appService != null) {
			appService.setMute(false);
		    } else {
			muteButton.setChecked(true);
		    }
		}
	    }
	} else if (v == hangupButton) {
	    hangUp(false, 0);
	    scheduleFinish();
	} else if (v == bluetoothButton) {
	    synchronized (bluetoothButton) {
		if (appService == null)
		    return;
		if (bluetoothButton.isChecked()) {
		    activity.audioManager.setBluetoothScoOn(true);
		    activity.audioManager.startBluetoothSco();
		} else {
		    activity.audioManager.setBluetoothScoOn(false);
		    activity.audioManager.stopBluetoothSco();
		}
	    }
	}
    }
    
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    @SuppressWarnings("deprecation")
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    // Each phone-state broadcast registers the same listener again; onDestroy removes it.
	    telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
    };
    
    /**
     * Listens to the phone's own call state; a cellular call going off-hook while this call is
     * connected triggers hangUp with code 103.
     */
    public class CallStateListener extends PhoneStateListener {
	Context context;

	public CallStateListener(Context context) {
	    this.context = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
	    super.onCallStateChanged(state, incomingNumber);
	    switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
		    break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
		    if (callConnected) {
			hangUp(false, 103);
		    }
		    break;
		case TelephonyManager.CALL_STATE_RINGING:
		    break;
		default:
		    break;
	    }
	}
    }
}
