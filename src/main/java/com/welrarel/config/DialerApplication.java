/*
 * Holds process-wide static state: the Application instance as a context, the package version
 * name, a mode value, and the codecId that setMode derives from the mode and the package name.
 * onCreate must run before setMode, because setMode reads the package name through the stored
 * context.
 */
package com.welrarel.config;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class DialerApplication extends Application {
	public static boolean enabled=true;
	public static int codecId = 318;
	public static boolean active=false;
	private  static Context appContext;
	public static String versionName="";
	private static int mode = 501;
	
	/**
	 * The mode is always stored. Modes 502 and 503 give the same ids, and a mode or package
	 * outside the listed groups leaves codecId unchanged.
	 */
	public static void setMode(int value){
		mode = value;
		if(mode == 501){
			if(getAppContext().getPackageName().equals("com.welrarel.androiddialer")){
				codecId = 318;
			}else if(getAppContext().getPackageName().equals("com.syrono.androiddialer") || getAppContext().getPackageName().equals("com.syrono.masterdialer")){
				codecId = 319;
			}else if(getAppContext().getPackageName().equals("com.ringer.dialer") || getAppContext().getPackageName().equals("com.ranger.droid")){
				codecId = 320;
			}
		}else if(mode == 502 || mode == 503){
			if(getAppContext().getPackageName().equals("com.welrarel.androiddialer")){
				codecId = 314;
			}else if(getAppContext().getPackageName().equals("com.syrono.androiddialer") || getAppContext().getPackageName().equals("com.syrono.masterdialer")){
				codecId = 315;
			}else if(getAppContext().getPackageName().equals("com.ringer.dialer") || getAppContext().getPackageName().equals("com.ranger.droid")){
				codecId = 316;
			}
		}
	}
	
	public static Context getAppContext(){
		return appContext;
	}
	
	public static boolean isMode502(){
		return mode == 502;
	}

	private boolean created;
	
	public boolean isCreated(){
		return created;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// The static reference is cleared only if it still points to this instance.
		if (appContext == this) appContext = null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		created=true;
		appContext = this;
		
		PackageManager pm = getPackageManager();
		if(pm != null){
			// A failed lookup leaves an empty name; if getPackageManager returns null, the
			// previous value stays.
			try {
				versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "";
			}
		}		
	}
	
}
