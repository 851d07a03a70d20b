/*
 * Captures microphone audio on a worker thread, optionally cleans it, encodes it with AudioCodec
 * and hands packets of several frames to an AudioPacketListener. In the other direction, received
 * packets are decoded into a JitterBuffer, and an inner playback thread drains it into an
 * AudioTrack. Buffer sizes are taken once, in the constructor, from the codec active at that
 * moment. start launches capture, startPlayback starts the track, setPaused swaps live audio for
 * pre-encoded silence, and stop shuts down both sides and releases the device objects.
 */
package com.welrarel.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Process;

import com.welrarel.config.DialerApplication;
import com.welrarel.listener.AudioPacketListener;
import com.welrarel.network.JitterBuffer;
import com.welrarel.network.Logger;
import com.welrarel.network.SipUtils;
import com.welrarel.network.TunnelUtils;
import com.welrarel.session.AppSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * This class manages the recording and playback of audio.
 * 
 */

@SuppressLint("InlinedApi")
public class AudioEngine {

	/**
	 * The loop sleeps for pollIntervalMs and then writes whatever the jitter buffer drains. An
	 * interrupt ends the sleep early, so interruptThread triggers an immediate drain, and
	 * requestStop ends the loop.
	 */
	public class PlaybackThread implements Runnable {
		Thread thread;

		public PlaybackThread() {
			thread = new Thread(this);
			thread.start();
		}

		public void interruptThread(){
			if(thread != null){
				thread.interrupt();
			}
		}
		
		/**
		 * The data is kept in pendingPlayback, which the software echo canceller in the recording
		 * loop reads as its reference. Null or empty data is not written to the player.
		 */
		public void writePlayback(byte[] data) {
			if (player != null) {
				pendingPlayback = data;
				if (pendingPlayback != null && pendingPlayback.length > 0
						&& player != null)
					player.write(pendingPlayback, 0, pendingPlayback.length);
			}
		}

		boolean stopRequested = false;
		boolean flushed = false;
		private final int threadPriority = 15;
		long pollIntervalMs = 60000L;
		private long lastTick = 0;

		public void requestStop() {
			stopRequested = true;
			if (thread != null) {
				thread.interrupt();
			}
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
			Thread.currentThread().setName("Audio Player");
		
			while (!stopRequested) {
				try {
					Thread.sleep(this.pollIntervalMs);
				} catch (InterruptedException e) {
					/**
					 * Just respond to stop requests
					 */
					if (stopRequested)
						return;
				}
				if(jitterBuffer!=null)
					writePlayback(jitterBuffer.drain());
			}

		}

	}

	protected final int packetTimeMs = TunnelUtils.getPacketTimeMs();
	private final int fixedRate=8000;
	protected AudioRecord recorder;
	
	private AudioTrack player;
	
	protected int bytesPerFrame;
	private int bufferSize = 0;
	private short[] recordSamples;
	private short[] echoReference;
	protected byte[] recordBuffer;
	private byte[] sendBuffer;

	private boolean agcEnabled;

	private boolean nsEnabled;
	protected Context context;

	protected Thread workerThread = null;
	protected volatile boolean stopped;
	private byte[] pendingPlayback;

	private boolean recording = false, referenceLoaded = false;
	private String echoMode;

	private final int frameBytes;

	protected AudioPacketListener sink;

	protected boolean vadEnabled =  false;

	/**
	 * An odd value means paused. The recording loop sends silence while the value is odd and
	 * resets it to 0 on the first frame after it turns even.
	 */
	private int pauseToggles=0;

	private int micGain = 1;
	private float volume = 1.0f;
	private boolean controlAudio = true;

	protected AudioCodec codec;
	protected PlaybackThread playbackThread=null;

	protected JitterBuffer jitterBuffer=null;

	protected final boolean ready = true;
	
	/**
	 * Uses VOICE_COMMUNICATION from Honeycomb on, except on the listed Samsung models, and the
	 * plain MIC on older versions. Every branch records 8000 Hz mono 16-bit audio with the minimum
	 * buffer size.
	 */
	private void initRecorder()
	{
		bufferSize = AudioRecord.getMinBufferSize(fixedRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		String model = Build.MODEL.toUpperCase();
		Logger.log("Model: " + model);
		Logger.log("Brand: " + Build.BRAND);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.BRAND.equalsIgnoreCase("Samsung")) {
			// these Samsung models record from the plain microphone source
			if(model.contains("N9005") || model.contains("SGH-I337") || model.contains("SM-G900") || model.contains("SM-J110F")){
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, fixedRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			}else{
				recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, fixedRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			}
		} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, fixedRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		} else {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, fixedRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		}
	}
	
	private void initPlayer() {
		bufferSize = AudioTrack.getMinBufferSize(fixedRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Playback buffering is at least 8192 bytes, even if the device reports a smaller minimum.
		if(bufferSize < 8192)
			bufferSize = 8192;
		player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, fixedRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
	}

	public AudioEngine(Context context, AudioPacketListener sink) {
		
		this.sink = sink;
		this.context = context;
		
		codec = new AudioCodec();
		// Both sizes follow the codec id active at construction, so setActiveCodec must be called
		// before the engine is created.
		frameBytes = codec.getFrameBytes();
		this.bytesPerFrame = AudioCodec.getPacketBytes();

		this.recordSamples = new short[frameBytes / 2];
		this.echoReference = new short[frameBytes / 2];

		codec.configure(fixedRate, frameBytes / 2, 800);

		this.recordBuffer = new byte[frameBytes];
		// For id 97 the silence buffer holds one 50-byte frame; otherwise it holds one frame per
		// 20 ms of packet time, so a 40 ms packet with id 0 gives 2 * 160 = 320 bytes.
		this.sendBuffer = new byte[(AudioCodec.getActiveCodec() == 97) ? 
				AudioCodec.getPacketBytes() : (this.packetTimeMs / 20) * AudioCodec.getPacketBytes()];

		// pre-encoded silence, sent while the audio is paused
		for (int i = 0; i < this.sendBuffer.length; i += this.bytesPerFrame) {
			// recordBuffer is still all zeros here, so each step encodes a silent frame and copies
			// its first bytesPerFrame bytes.
			byte[] tmp = codec.encode(recordBuffer, 0);
			System.arraycopy(tmp, 0, this.sendBuffer, i, this.bytesPerFrame);
		}

		AppSettings settings = AppSettings.getInstance();
		this.micGain = settings.getMicGain();
		this.volume = settings.getAmplifyVoice();
		this.echoMode = settings.getEchoCancel();
		this.agcEnabled = settings.isAutoGain();
		this.nsEnabled = settings.isNoiseSuppression();
		initPlayer();
	}

	/**
	 * Stop the playback thread and release the player and the recorder.
	 */
	public void stop() {
		// This is set first so the recording loop exits at its next check. Each shutdown step
		// below has its own try, so a failure in one still lets the others run.
		this.stopped = true;

		try {
			
			if(playbackThread != null)
				playbackThread.requestStop();
		} catch (Exception e) {
		}

		try {
			if(player != null){
				synchronized(player){
					player.stop();
					player.release();
				}
			}
		} catch (Exception e) {
		}

		try {
			if(recorder != null){
				synchronized(recorder){
					recorder.stop();
					recorder.release();
				}
			}
		} catch (Exception e) {
		}
		this.recording = false;

	}

	public void start(boolean autoStart) {
		this.vadEnabled = AppSettings.getInstance().isVadEnabled();
		// VAD is forced off for codec ids 314 to 316 and for protocol values 4, 5, 6, 7 and 10,
		// whatever the setting says.
		if( DialerApplication.codecId==314 || 
				DialerApplication.codecId==315 ||
				DialerApplication.codecId==316||
				AppSettings.getInstance().getProtocolForNetwork()==4||
				AppSettings.getInstance().getProtocolForNetwork()==6||
				AppSettings.getInstance().getProtocolForNetwork()==5||
				AppSettings.getInstance().getProtocolForNetwork()==7||
				AppSettings.getInstance().getProtocolForNetwork()==10)
			this.vadEnabled = false;
		
		Logger.log("sdp " + vadEnabled);
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("AudioRecorderThread");

				try{
					initRecorder();
					recorder.startRecording();
					recording = true;

					try {
						if (agcEnabled
								&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
								&& android.media.audiofx.AutomaticGainControl
										.isAvailable()) {
							android.media.audiofx.AutomaticGainControl agc = android.media.audiofx.AutomaticGainControl
									.create(recorder.getAudioSessionId());
							Logger.log("Media", "Automatic Gain Control");
							if (agc != null) {
								
								agc.setEnabled(true);
							}
						}
					} catch (Exception e) {
					}

					try {
						if (nsEnabled
								&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
								&& android.media.audiofx.NoiseSuppressor
										.isAvailable()) {
							android.media.audiofx.NoiseSuppressor ns = android.media.audiofx.NoiseSuppressor
									.create(recorder.getAudioSessionId());
							if (ns != null) {
								ns.setEnabled(true);
							}
							Logger.log("Media", "Noice Suppressor");
						}
					} catch (Exception e) {
					}

					try {
						// Echo mode "2" uses the platform canceller on the recorder's session;
						// mode "1" is handled in software inside the loop below.
						if (echoMode.equals("2")
								&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
								&& AcousticEchoCanceler.isAvailable()) {
							AcousticEchoCanceler.create(recorder.getAudioSessionId()).setEnabled(true);
							Logger.log("Media", "AcousticEchoCanceler");
						}
					} catch (Exception e) {
					}
				}catch(IllegalStateException ise){
					// If the recorder cannot start, the thread releases it and ends without
					// recording.
					recording = false;
					if(recorder != null)
						recorder.release();
					return;
				}

				// One packet holds packetTimeMs / 20 encoded frames; for example, 60 ms with
				// 20-byte frames gives 3 * 20 = 60 bytes.
				int soundBuffLen = (packetTimeMs / 20) * bytesPerFrame;
				byte sndBuff[] = new byte[soundBuffLen];
				int writeOffset = 0;
				int elementsReceived = 0;
				int tmpCounter = 0;
				while (!stopped) {
					recorder.read(recordBuffer, 0, recordBuffer.length);
							
					// While paused, every second read sends the pre-encoded silence and sleeps 15
					// ms; the audio captured during the pause is dropped.
					if ((pauseToggles % 2) != 0) {
						tmpCounter++;
						if (tmpCounter >= 2) {
							sink.onAudioData(sendBuffer);
							try {
								Thread.sleep(15);
							} catch (InterruptedException e1) {
							}
							tmpCounter = 0;
						}
						continue;
					}
					// On the first frame after resuming, the counter returns to 0 and any partly
					// built packet is discarded.
					if(pauseToggles!=0){
						pauseToggles=0;
						writeOffset = 0;
						elementsReceived = 0;
					}

					// echo mode "1": software echo cancellation against the last played frame
					if(echoMode.equals("1")){
						ShortBuffer bb = ByteBuffer.wrap(recordBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
						bb.get(recordSamples);
						try{
							// A reference is taken only when playback holds at least one full
							// frame; otherwise echoReference keeps its earlier samples. Clearing
							// referenceLoaded after each cancellation makes the next frame reload
							// from the latest playback.
							if (pendingPlayback != null && pendingPlayback.length >= frameBytes && !referenceLoaded) {
								byte[] chunk = SipUtils.copyRange(pendingPlayback, 0, frameBytes);

								ShortBuffer ebb = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
								ebb.get(echoReference);
								referenceLoaded = true;
							}
						}catch(Exception e){
						}
						
						try{
							short[] out=codec.cancelEcho(recordSamples, echoReference, echoReference.length);
							referenceLoaded = false;
							ByteBuffer.wrap(recordBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(out);
						}catch(Exception e){
						}
					}
					try{
						byte[] tmp = codec.encode(recordBuffer, vadEnabled? 1: 0);
						// Encoder outputs of 12 bytes or fewer are skipped without being counted,
						// and the bytes already gathered for the packet are kept.
						if (tmp.length <= 12)
							continue;
						System.arraycopy(tmp, 0, sndBuff, elementsReceived, tmp.length);
						elementsReceived += tmp.length;
						writeOffset += bytesPerFrame;
						
						// This continue skips the reset at the bottom of the loop, so the bytes
						// accumulate. elementsReceived drops back to 0 only after a packet is sent
						// or the encode step fails.
						if (elementsReceived < soundBuffLen)
							continue;
						
						sink.onAudioData(SipUtils.copyRange(sndBuff,0, elementsReceived));
						writeOffset = 0;
					}catch(Exception e){
						
						// On failure the packet size is re-read from the codec and the packet
						// buffer is rebuilt, so a codec change made after construction takes
						// effect here.
						bytesPerFrame = AudioCodec.getPacketBytes();
						soundBuffLen = (packetTimeMs / 20) * bytesPerFrame;
						sndBuff = new byte[soundBuffLen];
						
						e.printStackTrace();
						tmpCounter = 0;
						writeOffset = 0;
					}
					elementsReceived = 0;
				}
				// A stop() that came before this thread made its recorder could not release it.
				synchronized(recorder){
					recorder.release();
				}
			}

		}

		);
		this.workerThread.start();
	}

	public void sendAudio(byte[] data, int rawLength,int timestamp, int type) {
		if( data==null || data.length<=0)
			return;
			/**
			 * Filter packets
			 */
			if (AudioCodec.getActiveCodec() == 18) {
				// For id 18 only raw lengths ending in 0 or 2 pass: 20 and 22 are kept, and 25 is
				// dropped.
				int t = rawLength % 10;
				if (t != 2 && t != 0)
					return;
			}

			try{
				// The first packet finds jitterBuffer null. The NullPointerException path creates
				// the playback thread if needed and a JitterBuffer bound to it, then adds the
				// packet again; other exceptions drop the packet.
				jitterBuffer.addPacket(codec.decode(data, data.length, type), timestamp);
			}catch(NullPointerException npe){
				if(playbackThread==null){
					playbackThread= new PlaybackThread();
				}
				jitterBuffer = new JitterBuffer(playbackThread);
				jitterBuffer.addPacket(codec.decode(data, data.length, type), timestamp);
			}catch(Exception e){
			}
	}

	public void startPlayback(){
		// This takes the same lock on player that stop takes, so play does not overlap with stop
		// and release.
		synchronized(player){
			player.play();
			if( playbackThread==null )
				playbackThread=new PlaybackThread();
		}
	}
	
	/**
	 * Interface function to pause the audio.
	 * 
	 * @param state
	 */
	public void setPaused(boolean state) {
		// Only a change of state counts: from 0, setPaused(true) gives 1, a second setPaused(true)
		// leaves 1, and setPaused(false) gives 2, which the recording loop treats as a resume.
		if ((state && (this.pauseToggles % 2) == 0)
				|| (!state && (this.pauseToggles % 2) != 0))
			this.pauseToggles++;
	}

}
