package com.welrarel.audio;

import android.content.Context;

import com.welrarel.listener.AudioPacketListener;
import com.welrarel.network.Logger;
import com.welrarel.network.SipUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Audio engine that reads the audio to send from a WAV file instead of
 * the microphone.
 */
public class FileAudioEngine extends AudioEngine {

	FileInputStream wavFile = null;

	/**
	 * Create a new audio process object.
	 * 
	 * @param context
	 *            the context.
	 * @param sink
	 *            final audio packets are sent to this object.
	 */
	public FileAudioEngine(Context context, AudioPacketListener sink) {
		super(context, sink);
	}

	@Override
	public void start(boolean autoStart) {
		// Replaces microphone capture by replaying the file from the start on every pass until
		// stop().
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {

				int soundBuffLen = (packetTimeMs / 20) * bytesPerFrame;
				byte sndBuff[] = new byte[soundBuffLen];
				int elementsReceived = 0;
				int writeOffset = 0;

				while (!stopped) {
					try {
						wavFile = new FileInputStream("/sdcard/aup.wav");
						// skip the WAV header
						int skip = 44;
						byte[] buf = new byte[skip];
						// A single read is assumed to consume the whole 44-byte header.
						wavFile.read(buf, 0, buf.length);

						int read;
						while ((read = wavFile.read(recordBuffer, 0,
								recordBuffer.length)) != -1) {
							// A short read leaves silence, not the previous frame, in the rest.
							Arrays.fill(recordBuffer, read, recordBuffer.length, (byte) 0);

							Logger.log("recBuffer",
									recordBuffer.length + "");
							byte[] tmp = codec.encode(recordBuffer, (vadEnabled ? 1
									: 0));
							if (tmp.length > 0) {
								System.arraycopy(tmp, 0, sndBuff, elementsReceived, tmp.length);
								elementsReceived += tmp.length;

								Logger.log("tmp : ",
										tmp.length + "");
							}
							// Packets are cut by frame count, not bytes received, so frames where
							// encode returned nothing still count; the bytes themselves are packed.
							writeOffset += bytesPerFrame;

							if (writeOffset >= soundBuffLen) {
								if (null != sink) {
									sink.onAudioData(SipUtils.copyRange(sndBuff,
											0, elementsReceived));
								}
								elementsReceived = 0;
								writeOffset = 0;
							}
							try {
								// Paces the file at about one frame per 20 ms, which matches a
								// 320-byte frame of 8 kHz 16-bit audio.
								Thread.sleep(20);
							} catch (Exception e) {
							}
						}

						try {
							wavFile.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException fnfe) {
						// If the file is missing, the outer loop tries to open it again straight
						// away.
						fnfe.printStackTrace();

					} catch (IOException ioe) {
						ioe.printStackTrace();

						// Same recovery as the microphone engine: packet state is rebuilt from the
						// current codec's packet size.
						bytesPerFrame = AudioCodec.getPacketBytes();
						soundBuffLen = (packetTimeMs / 20) * bytesPerFrame;
						sndBuff = new byte[soundBuffLen];
						elementsReceived = 0;
						writeOffset = 0;
					} finally {
						try {
							wavFile.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		this.workerThread.start();
	}
}
