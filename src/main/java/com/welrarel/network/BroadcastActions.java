package com.welrarel.network;

public class BroadcastActions {
    /** Sent when the account settings change, so the service signs in again. */
    public static final String credentialChangedAction = "com.syrono.androiddialer.CREDENTIAL_CHANGED";
    /** The re-registration alarm. */
    public static final String sipRegisterAction = "com.syrono.androiddialer.SIP_REGISTER";
}
