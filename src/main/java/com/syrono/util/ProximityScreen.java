/*
 * Blanks the screen while something is near the proximity sensor. A near reading shows a
 * fullscreen black dialog; a far reading dismisses it and wakes the screen with a brief full wake
 * lock. setActive drives the cycle: true registers the sensor listener, and false unregisters it,
 * dismisses the dialog and wakes the screen. onSensorChanged and showDialog both check active, so
 * readings that arrive after deactivation change nothing.
 */
package com.syrono.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.syrono.androiddialer.R;

public class ProximityScreen implements SensorEventListener {
	
	final private double farLimit = 50000.0f;
   final private double nearLimit = -50000;
   
   private Dialog dimDialog;
	private float maxRange; 
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private boolean active = false;
	private double maxReading = -farLimit;
    private double minReading = farLimit;
	
	public ProximityScreen(Activity context){
		dimDialog = new Dialog(context,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dimDialog.setContentView(R.layout.proximity_layout);
		dimDialog.setTitle(null);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// Used when the device has no proximity sensor; onSensorChanged compares each reading
		// against this value.
		maxRange = 10000;
		if(proximitySensor != null)
		{
			 maxRange = proximitySensor.getMaximumRange();
		}
		
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		try{
			// With ACQUIRE_CAUSES_WAKEUP, acquiring this full wake lock turns the screen on, and
			// ON_AFTER_RELEASE keeps it on for a while after release. If creation throws, wakeLock
			// stays null, and wakeScreen's catch absorbs the exception that follows.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,"brightcall");
		}catch(Exception e){}
	}
	
	private void showDialog(){
		 try{
	    		if(active){
	    			dimDialog.show();
	    		}
	    	}catch(Exception e){
	    		
	    	}

	}
	public void stop(){
		try{
			sensorManager.unregisterListener(this);
		}catch(Exception e){
			
		}
		
		if(dimDialog!=null){
			dimDialog.dismiss();
		}
	}
	public void setActive(boolean value){
		// Set before start or stop is called, so the listener's active checks already see the new
		// value.
		active = value;
		try{
		    if(!active){  
		        stop();
		        wakeScreen();
		    }else{
		        start();
		    }
		    
		}catch(Exception e){}
	}
	public void start(){
		try{
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
		}catch(Exception e){}
	}
	
	public void dismissDialog(){
		if(dimDialog!=null){
			dimDialog.dismiss();
		}
	}
	public void wakeScreen(){
		try {
			// briefly acquiring the wake lock turns the screen back on
			if(!wakeLock.isHeld()){
				wakeLock.acquire();
			}
			
			try{
				dimDialog.dismiss();
			}catch(Exception e){
				
			}
			if(wakeLock.isHeld()){
				wakeLock.release();
			}
		} catch (Exception ex) {
			
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		 if(!active){
			 return;
		 }
		 // a reading at the sensor's maximum range means nothing is near
		 if(event.values[0]  >= maxRange){
			    wakeScreen();
		 }else{
			 showDialog();
		 }

	}

}
