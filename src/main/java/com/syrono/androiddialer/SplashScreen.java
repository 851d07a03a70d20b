/*
 * Shows an animated logo, then asks for the contacts, microphone and coarse location permissions
 * one request at a time before checking connectivity. Each grant runs checkPermissions again, so
 * the next missing permission is requested. Once none is missing, the connectivity checker runs,
 * and its onComplete callback starts the app service and then opens the dialer. A denied or
 * cancelled request shows a toast and closes the screen.
 */
package com.syrono.androiddialer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.syrono.services.AppService;
import com.welrarel.network.ConnectivityChecker;

public class SplashScreen extends Activity implements ConnectivityChecker.ConnectivityListener {
	
	private ImageView logoView;
	private Handler handler;
	private ConnectivityChecker connectivityChecker;
	
	private void startAppAndOpenDialer(){
		
		startService(new Intent(SplashScreen.this, AppService.class));
		// The dialer opens 500 ms after the service start is requested, and finishing removes the
		// splash from the back stack.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startActivity(new Intent(SplashScreen.this, OneDialerActivity.class));
				finish();
				overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
			}
			
		}, 500);	
	}
	
	
	/**
	 * Returns true only when all three permissions are held. Otherwise it requests the first
	 * missing one, in the order contacts, audio, location, and returns false, so the flow resumes
	 * in onRequestPermissionsResult.
	 */
	private boolean checkPermissions(){
		
		ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			 

			 ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},12);
			 return false;

			}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

				 ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},13);
				 return false;

				}else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

					 ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},14);
					 return false;

				}

			return true;
	}
	
	@Override
	public void onComplete() {
		startAppAndOpenDialer();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A launch that only brings an existing task to the front finishes at once rather than
		// replaying the splash.
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
		
		setContentView(R.layout.splash_screen_layout);
		
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		
		logoView = findViewById(R.id.splash_logo);
		
		Animation logoDropAnim = AnimationUtils.loadAnimation(this, R.anim.anim_logo_drop);
		
		logoView.setAnimation(logoDropAnim);
		
		handler = new Handler();
		
		connectivityChecker = new ConnectivityChecker(this,this);
		
		if(checkPermissions()){
			
			connectivityChecker.checkConnectivity();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		
		// Only the first grant result is read, since each request asks for a single permission.
		if(requestCode == 12 || requestCode == 13 || requestCode == 11 || requestCode == 14){

	      // An empty result means the request was cancelled
	      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

	         if(checkPermissions()){
	        	 
	        	 connectivityChecker.checkConnectivity();
	         }
	         
	         return;
	      }
	      
	    }
		
		Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();

		finish();
	   }
}
