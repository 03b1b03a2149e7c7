/*
 * Checks for a mobile or Wi-Fi connection, sets up the StartApp SDK, passes on the GDPR answer
 * read through FNAFSkinsForMinecraftApp, and requests an ad whose result decides when the activity
 * ends. The ad object is created in onCreate and is then used by the listener and by the save and
 * restore callbacks. The last answer sent to the SDK is kept in the "gdpr_consent_1.0.7"
 * preferences under "gdpr_last_result", next to the "gdpr_result" value the app class reads. The
 * SDK is told only when no answer is stored yet or the answer has changed.
 */
package com.evdetor.fnafskinsforminecraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

/**
 * Loads and shows a StartApp ad, then closes itself. Closes at once when there is no network.
 */
public class CustomAlarmActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreate, and only when a network is found.
     */
    private StartAppAd startAppAd;

    /**
     * Every path here ends in finish() except a displayed ad, so the activity stays open only
     * while the ad is on screen.
     */
    private AdEventListener adEventListener = new AdEventListener() {

        @Override
        public void onReceiveAd(Ad ad) {
            // A received ad can still be not ready to show, and then the activity closes instead
            // of waiting.
            if (startAppAd.isReady()) {
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        finish();
                    }

                    @Override
                    public void adDisplayed(Ad ad) {

                    }

                    @Override
                    public void adClicked(Ad ad) {
                        finish();
                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                        finish();
                    }
                });
            } else {
                finish();
            }
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
            finish();
        }

    };

    /**
     * Tries mobile first, then Wi-Fi, and returns true if either reports CONNECTED. Other network
     * types count as offline, and any exception thrown by the lookup leaves the result false.
     */
    private boolean isNetworkConnected() {
        boolean isNetAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                isNetAvailable = true;
            } else {
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    isNetAvailable = true;
                }
            }
        } catch (Exception e) {

        }
        return isNetAvailable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isNetworkConnected()) {
            boolean testAdsFlag = false;
            StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", testAdsFlag);
            // Turns off the SDK's splash ad, so the only ad shown is the one loaded below.
            StartAppAd.disableSplash();
            startAppAd = new StartAppAd(this);
            boolean gdprConsent = FNAFSkinsForMinecraftApp.isGdprAccepted(getApplicationContext());
            SharedPreferences preferences = getApplicationContext().getSharedPreferences("gdpr_consent_1.0.7", Context.MODE_PRIVATE);
            // Pass the consent to StartApp only when it is new or has changed
            if (!preferences.contains("gdpr_last_result")) {
                StartAppSDK.setUserConsent(this,
                        "pas",
                        System.currentTimeMillis(),
                        gdprConsent);
                preferences.edit().putBoolean("gdpr_last_result", gdprConsent).apply();
            } else {
                // The false default never applies, because this branch runs only when the key
                // exists.
                boolean lastOption = preferences.getBoolean("gdpr_last_result", false);
                if (lastOption != gdprConsent) {
                    StartAppSDK.setUserConsent(this,
                            "pas",
                            System.currentTimeMillis(),
                            gdprConsent);
                    preferences.edit().putBoolean("gdpr_last_result", gdprConsent).apply();
                }
            }
            // The request goes out with the consent passed above. The result is handled in
            // adEventListener, which closes the activity on every outcome except a shown ad.
            startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, adEventListener);
        } else {
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        startAppAd.onRestoreInstanceState(state);
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        startAppAd.onSaveInstanceState(state);
    }

}
