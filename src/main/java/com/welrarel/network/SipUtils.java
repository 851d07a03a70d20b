/*
 * Static helpers for the SIP stack: choosing and applying an Android audio mode from device, SDK
 * level and a stored setting, reading the app version, scaling 16-bit PCM volume in place, copying
 * byte ranges, testing for blank strings and decoding text stored as three-digit codes.
 * setAudioMode is the only method that touches AppSettings; it reads the app mode and stores a
 * default when none is set.
 */
package com.welrarel.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import com.welrarel.session.AppSettings;

@SuppressLint("InlinedApi")
public class SipUtils
{
    private static byte[] ALPHABET =
        new byte[] { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
                (byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
                (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M',
                (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T', (byte) 'U',
                (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c',
                (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k',
                (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's',
                (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z' };

    public static int getAudioMode()
    {
        int mode = AudioManager.MODE_IN_CALL;

        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();

        // Nexus 4 and Nexus 5 made by LGE keep MODE_IN_CALL even on newer SDKs; other devices use
        // MODE_IN_COMMUNICATION from Ice Cream Sandwich on.
        if (manufacturer.contains("LGE") && (model.contains("NEXUS 5") || model.contains("NEXUS 4")))
            mode = AudioManager.MODE_IN_CALL;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) mode = AudioManager.MODE_IN_COMMUNICATION;
        else mode = AudioManager.MODE_IN_CALL;

        return mode;
    }

    public static String getAppVersion(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        // Fallback returned when the package manager cannot find this package.
        return "1.1.0";
    }

    // Decodes text stored as three-digit character codes
    public static String unscramble(byte[] sipMessage)
    {
        // The input must be digit triples of a length divisible by three that decode to at least
        // three characters, or charAt throws.
        String inputMessage = parseDigitTriples(new String(sipMessage));

        // The first two decoded characters give the starting shift and the third a fixed offset.
        // Each later character becomes code minus shift plus offset, and its last decimal digit is
        // the next shift. For example, codes 55, 50, 48 give shift 5 and offset 48, so a code of
        // 60 becomes 103 and the next shift is 3.
        int l = inputMessage.charAt(0) - inputMessage.charAt(1);
        char d = inputMessage.charAt(2);
        int[] decodedMessage = new int[inputMessage.length()];
        String result = "";
        for (int i = 3, len = inputMessage.length(); i < len; i++)
        {
            decodedMessage[i] = (inputMessage.charAt(i) - l + d);
            l = decodedMessage[i] % 10;
            result += (char) decodedMessage[i];
        }
        return result;
    }

    @SuppressLint("InlinedApi")
    public static void setAudioMode(Context context, AudioManager audio)
    {
        AppSettings settingsStore = AppSettings.getInstance();
        if (settingsStore == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            else
            {
                audio.setMode(AudioManager.MODE_IN_CALL);
            }
            return;
        }

        String selectedMode = settingsStore.getAppMode();
        // An empty setting is seeded from getAudioMode as "2" for MODE_IN_COMMUNICATION, else "1",
        // and read back so later calls see the stored value.
        if (selectedMode == null || selectedMode.isEmpty())
        {
            settingsStore.setAppMode(SipUtils.getAudioMode() == AudioManager.MODE_IN_COMMUNICATION ? "2" : "1");
            selectedMode = settingsStore.getAppMode();
        }

        if(selectedMode.equals("1")){
            audio.setMode(AudioManager.MODE_IN_CALL);
        }else if(selectedMode.equals("2")){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }else{
                audio.setMode(AudioManager.MODE_IN_CALL);
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }else{
            audio.setMode(AudioManager.MODE_IN_CALL);
        }

    }

    public static boolean isBlank(String s)
    {
        // Whitespace-only strings are not blank here.
        return (s == null || s.length() == 0);
    }

    private static String parseDigitTriples(String s)
    {
        byte[] b = new byte[s.length() / 3];
        int i = 0;
        for (int l = s.length(); i < l; i += 3)
        {
            int n = 0;
            for (int k = 0; k < 3; k++)
            {
                // Builds the value digit by digit, so "065066" becomes bytes 65 and 66. Values
                // above 127 wrap when cast to byte.
                n = s.charAt(i + k) - 48 + 10 * n;
            }

            b[(i / 3)] = (byte) n;
        }

        return new String(b);
    }

    public static byte[] scaleVolume(byte[] pcm, int len, double vol_dbl)
    {
        if (vol_dbl == 1.0) { return pcm; }

        int i = 0;
        // Samples above this bound would overflow a 16-bit short once scaled; with vol 2.0 the
        // bound is 16384.
        float max_dbl = (float) (32768.0 / vol_dbl);
        while (i < len - 1)
        {
            // Reads a little-endian signed sample: the low byte is masked to unsigned, and the
            // high byte keeps its sign.
            int sample = pcm[i] & 0xFF | pcm[(i + 1)] << 8;
            if (sample > max_dbl)
            {
                // Clamps to 0x7FFF; the negative branch writes 0x8001, which is -32767. With vol
                // 2.0, a sample of 20000 becomes 32767 and 1000 becomes 2000.
                pcm[i] = -1;
                pcm[(i + 1)] = 127;
            }
            else if (sample < -max_dbl)
            {
                pcm[i] = 1;
                pcm[(i + 1)] = -128;
            }
            else
            {
                int scaled = (short) (int) (sample * vol_dbl);
                pcm[i] = (byte) (scaled & 0xFF);
                pcm[(i + 1)] = (byte) (scaled >> 8);
            }
            // Only the first len bytes change, a trailing odd byte is left alone, and the same
            // array is returned.
            i += 2;
        }
        return pcm;
    }

    public static byte[] copyRange(byte[] original, int from, int to)
    {
        if (original == null) throw new NullPointerException();

        if (from < 0 || from >= original.length) throw new ArrayIndexOutOfBoundsException();

        // The end index is exclusive and must not exceed original.length, or the copy loop throws
        // partway through; from equal to to gives an empty array.
        if (from > to) throw new IllegalArgumentException();

        int length = to - from;
        byte[] copy = new byte[length];
        int i = 0;
        while (i < length)
            copy[i++] = original[from++];
        return copy;
    }
}
