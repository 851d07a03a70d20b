/*
 * Compares the device's API level once, when the class is initialised, giving flags for API 5, 8,
 * 14, 16 and 17 that callers can test without repeating the comparison.
 */
package com.syrono.util;

import android.os.Build;

public class SdkLevel {
	
	 public static final boolean hasApi5 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR);
     public static final boolean hasApi8 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
     public static final boolean hasApi14 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
     public static final boolean hasApi16 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
     public static final boolean hasApi17 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);

}
