package com.welrarel.audio;

import android.content.Context;

import com.welrarel.listener.AudioPacketListener;
import com.welrarel.network.JitterBuffer;
import com.welrarel.network.SipUtils;

/**
 * Forwards each received packet to the sink as well as queuing it for playback, and captures no
 * audio itself.
 */
public class RelayAudioEngine extends AudioEngine {

	public RelayAudioEngine(Context context, AudioPacketListener sink) {
		super(context, sink);
	}

	@Override
	public void start(boolean autoStart) {
		// this engine does not record; the worker thread is never started
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Pass packets on to the sink and queue them for playback.
	 * 
	 * @param data
	 *            the packet to send.
	 */
	@Override
	public void sendAudio(byte[] data, int length, int timestamp,int type) {

		if (data != null) {

			if (data.length <= 0)
				return;
			/**
			 * Filter packets
			 */
			if (AudioCodec.getActiveCodec() == 18) {
				int t = length % 10;
				if (t != 2 && t != 0)
					return;
			}

			try {
				// The sink gets only the first length bytes, while decoding uses the whole array.
				sink.onAudioData(SipUtils.copyRange(data,0,length));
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

	}
}
