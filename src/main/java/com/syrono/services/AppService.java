package com.syrono.services;

import android.content.Intent;

import com.syrono.androiddialer.CallDialog3;
import com.welrarel.sip.SipService;
import com.welrarel.stub.PushChannel;

/**
 * The app's SipService: pushed sign-in requests go out through the push channel, and an incoming
 * call opens the call screen.
 */
public class AppService extends SipService {

    @Override
    protected void notifyUser(String title, String description) {
        PushChannel.send(this, title, description);
    }

    @Override
    public void onIncomingCall(String number) {
        super.onIncomingCall(number);
        startActivity(new Intent(this, CallDialog3.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("incomming-call", true).putExtra("dial-number", number));
    }
}
