/*
 * Selects one of four audio codecs through a static activeCodec id, which every instance shares,
 * and routes encoding, decoding and echo cancellation to the native AudioInterface. getPacketBytes
 * and getFrameBytes give the encoded size and the raw 16-bit PCM size of one frame for that id.
 * Callers size their buffers from these, so setActiveCodec must run before they do.
 */
package com.welrarel.audio;

import com.welrarel.dialer.AudioInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wrapper round the different codecs.
 */
public class AudioCodec {

	public String codecNames[] = new String[] { "G729ab", "GSM", "G711", "ilbc" };
	/**
	 * The ids that the methods below test activeCodec against are these values, in the same order
	 * as codecNames.
	 */
	public int payloadTypes[] = new int[] { 18, 3, 0, 97};
	private static int activeCodec = 97;
	private AudioInterface nativeAudio = new AudioInterface();
	
	

	public static void setActiveCodec(int id) {
		activeCodec = id;
		
	}

	/**
	 * An id other than the four listed gives 0.
	 */
	public static int getPacketBytes(){
		int ret=0;
		if( activeCodec==18 )
			ret=20;
		if( activeCodec==3 )
			ret=33;
		if( activeCodec==0 )
			ret=160;
		if (activeCodec == 97)
			ret = 50;
		return ret;
	}
	
	public static int getActiveCodec(){
		return activeCodec;
	}

	/**
	 * Three of the codecs take 320 bytes (160 samples) per frame; id 97 takes 480 bytes (240
	 * samples).
	 */
	public int getFrameBytes(){
		int ret=0;
		if( activeCodec==18 )
			ret=320;
		if( activeCodec==3 )
			ret=320;
		if( activeCodec==0 )
			ret=320;
		if (activeCodec == 97)
			ret=480;
		return ret;
	}
	
	public void configure(int rate, int frameSamples, int tail) {
		if( nativeAudio != null ){
			nativeAudio.openCodec(rate, frameSamples, tail);
		}
	}

	public byte[] encode(byte[] data, int vad) {
		if (activeCodec == 18)
			return nativeAudio.encodeAudio(data, vad);

		if( activeCodec==3 )
			return nativeAudio.encodeGsm(data);
		if( activeCodec==0 ){
			
			// The bytes are read as little-endian 16-bit samples, and the native result is written
			// back the same way; an odd trailing byte is dropped.
			short[] sBuffer = new short[data.length/2];
          
			ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sBuffer);
			short[] out=nativeAudio.encodeG711(sBuffer, vad);
			ByteBuffer bb = ByteBuffer.allocate(out.length*2);

			bb.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(out);
			
			return bb.array();
		}
		if (activeCodec == 97) {
			// Only whole 480-byte frames are encoded, each to 50 bytes: 1000 input bytes give two
			// frames, so 960 bytes become 100 and the last 40 are ignored.
			byte[] enc = new byte[(data.length/480)*50];
			nativeAudio.encodeilbc(data, 0, ((data.length/480)*480), enc, 0);
			return enc;
		}
		return (new byte[0]);
	}

	public byte[] decode(byte[] data, int size, int type) {
		if (activeCodec == 18)
			return nativeAudio.decodeAudio(data, size, type);

		if( activeCodec==3 )
			return nativeAudio.decodeGsm(data, size);
		if( activeCodec==0 ){
			// Only type 0 is decoded here; other types fall past the id 97 test and return an
			// empty array.
			if(type == 0) {
				short[] sBuffer = new short[Math.max(data.length/2, 1)];
				int offset = data.length == 1 ? 2 : 1;
				// A one-byte packet is padded to a whole short.
				ByteBuffer.wrap(data.length == 1 ? new byte[] {data[0], 0} : data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sBuffer);
				short[] out=nativeAudio.decodeG711(sBuffer, (size/2), offset);
				byte[] bb = new byte[out.length*2];
				if(bb.length > 0)
					ByteBuffer.wrap(bb).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(out);
				return bb;
			}
		}
		if (activeCodec == 97) {
			// This mirrors encode: each whole 50-byte block decodes to 480 bytes, so 100 bytes
			// give 960.
			byte[] tmp = new byte[(data.length/50)*480];
			nativeAudio.decodeilbc(data, 0, (data.length/50)*50, tmp, 0);
			return tmp;
		}
		return (new byte[0]);
	}
	
	public short[] cancelEcho(short[] input, short[] output, int framesize) {
		return nativeAudio.processAudio(input, output, framesize);
	}
	
}
