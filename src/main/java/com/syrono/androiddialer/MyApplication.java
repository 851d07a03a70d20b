package com.syrono.androiddialer;

import com.welrarel.config.DialerApplication;

/**
 * Adds to DialerApplication's startup: the stored settings reach AppSettings.
 */
public class MyApplication extends DialerApplication{
	@Override  
    public void onCreate() {  
        super.onCreate();  
        AccountPreference.applyToDialer(this);
    } 
	
}
