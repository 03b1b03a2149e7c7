/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    static boolean initialized;

    public static void init(Context context, String appId, boolean returnAds) {
        initialized = true;
    }

    /** The stand-in keeps no consent: it shows no personalised ads. */
    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
