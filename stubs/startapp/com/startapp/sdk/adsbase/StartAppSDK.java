/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    static boolean initialized;
    static Boolean userConsent;

    /**
     * Ignores appId and returnAds; the real SDK initialises with that app ID.
     */
    public static void init(Context context, String appId, boolean returnAds) {
        initialized = true;
    }

    /** Keeps the consent for the ad requests that follow; the stand-in shows no personalised ads. */
    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        userConsent = enabled;
    }
}
