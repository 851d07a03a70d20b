package com.welrarel.listener;

/**
 * Takes each encoded audio payload the AudioEngine produces.
 */
public interface AudioPacketListener {

	void onAudioData(byte[] payload);
}
