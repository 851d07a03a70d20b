package com.syrono.androiddialer;

import com.welrarel.config.DialerApplication;

/**
 * Adds nothing to DialerApplication's startup.
 */
public class MyApplication extends DialerApplication{
	@Override  
    public void onCreate() {  
        super.onCreate();  
    } 
	
}
