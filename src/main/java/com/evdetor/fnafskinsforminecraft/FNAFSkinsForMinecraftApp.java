/*
 * Runs at application start: it sets up the ad configuration, then activates Yandex Metrica
 * analytics with activity auto-tracking. A first-launch flag in PrefsHelper is cleared on the
 * first run, so later launches tell the analytics to treat activation as an update. It also
 * exposes the stored GDPR answer to other classes.
 */
package com.evdetor.fnafskinsforminecraft;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.evdetor.fnafskinsforminecraft.ads.AdConfig;
import com.evdetor.fnafskinsforminecraft.utils.PrefsHelper;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class FNAFSkinsForMinecraftApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AdConfig.getInstance(getApplicationContext()).init();

        YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder("00000000-0000-0000-0000-000000000000");
        // Any launch after the first one is reported as an update
        if (!PrefsHelper.getBoolean(this, "fnafsfmc_first_time_launch", true)) {
            builder.handleFirstActivationAsUpdate(true);
        } else {
            PrefsHelper.putBoolean(this, "fnafsfmc_first_time_launch", false);
        }
        YandexMetrica.activate(this, builder.build());
        YandexMetrica.enableActivityAutoTracking(this);
    }

    /**
     * Reads "gdpr_result" from the "gdpr_consent_1.0.7" preferences and returns false when nothing
     * is stored, so consent counts as refused until it is saved as true.
     */
    public static boolean isGdprAccepted(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gdpr_consent_1.0.7", Context.MODE_PRIVATE);
        return preferences.getBoolean("gdpr_result", false);
    }
}
