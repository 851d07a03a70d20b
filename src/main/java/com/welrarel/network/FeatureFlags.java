package com.welrarel.network;

public class FeatureFlags {
    private static boolean enabled = false;

    /**
     * When true, SipService reports no network and does not sign in. Nothing sets it.
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
