/*
 * Stand-in for the StartApp ad SDK, which no package registry serves. It lets the app run here:
 * it shows no ads and reaches no ad server.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Bundle;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd {

    public enum AdMode {
        AUTOMATIC
    }

    /** The consent that the last ad request carried: null when none was given before it. */
    public static Boolean requestConsent;

    private Ad ad;

    public StartAppAd(Context context) {
    }

    /**
     * Does nothing here; the SDK's own disableSplash turns off its splash ad.
     */
    public static void disableSplash() {
    }

    /** Answers at once: an ad once StartAppSDK.init was called, a failure before. */
    public void loadAd(AdMode mode, AdEventListener listener) {
        requestConsent = StartAppSDK.userConsent;
        if (StartAppSDK.initialized) {
            ad = new Ad();
            listener.onReceiveAd(ad);
        } else {
            listener.onFailedToReceiveAd(null);
        }
    }

    public boolean isReady() {
        return ad != null;
    }

    /** Has nothing to show, so the ad is displayed and hidden straight away. */
    public boolean showAd(AdDisplayListener listener) {
        listener.adDisplayed(ad);
        listener.adHidden(ad);
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
    }

    public void onRestoreInstanceState(Bundle state) {
    }
}
