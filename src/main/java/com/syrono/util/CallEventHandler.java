/*
 * Receives PeerInfo events from the default EventBus on the main thread and forwards each one to
 * the wrapped activity. The target method depends on the activity's concrete type and on the
 * event's contents. register and unregister check isRegistered first, so repeated calls do no
 * harm, and events arrive only between the two calls. Activities other than OneDialerActivity and
 * CallDialog3 receive nothing.
 */
package com.syrono.util;

import android.app.Activity;
import android.text.TextUtils;

import com.syrono.androiddialer.CallDialog3;
import com.syrono.androiddialer.OneDialerActivity;
import com.welrarel.model.PeerInfo;
import com.welrarel.sip.CallSession.CallState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallEventHandler {
	
	/**
	 * Held for the handler's whole lifetime; only OneDialerActivity and CallDialog3 instances are
	 * ever called through it.
	 */
	private Activity activity;
	
	public CallEventHandler(Activity activity) {
		this.activity = activity;
	}
	
	public void register(){
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
	}
	
	public void unregister(){
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(PeerInfo info) {
		// A non-empty balance wins over any state. Only OneDialerActivity reacts to it, as a
		// balance.
		if(!TextUtils.isEmpty(info.balance)){
			try{
				if(activity instanceof OneDialerActivity){
					((OneDialerActivity)activity).showBalance(info.balance);
				}
			}catch(Exception e){
				// An exception from showBalance is printed and swallowed, so a failing balance
				// update does not reach EventBus.
				e.printStackTrace();
			}
		}else if(info.state==CallState.STATE_SIP_ERROR){
			String msg = info.message;
			if(activity instanceof OneDialerActivity){
				((OneDialerActivity)activity).onStatusCode(msg);
			}else if(activity instanceof CallDialog3){
				((CallDialog3)activity).onServerMessage(msg);
			}
		}else if(info.state==CallState.STATE_AUTH_ERROR){
			String msg = info.message;
			if(activity instanceof OneDialerActivity){
				((OneDialerActivity)activity).showAccountStatus(msg);
			}
		}else{
			// Incoming-call states stop here, so neither activity hears of them through this
			// handler.
			if(info.state==CallState.STATE_INCOMING){
				return;
			}
			CallState state = info.state;
			// For plain state events, the code field carries the call time.
			int calltime = info.code;
			
			if(activity instanceof OneDialerActivity){
				((OneDialerActivity)activity).onRegistrationStateChanged(state,calltime);
			}else if(activity instanceof CallDialog3){
				((CallDialog3)activity).onCallStateChange(state,calltime);
			}
		}
	}
}
