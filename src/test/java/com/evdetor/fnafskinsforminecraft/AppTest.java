/*
 * Checks what Robolectric's start of the application leaves behind: the app is
 * FNAFSkinsForMinecraftApp, the first-launch flag has been stored, and AdConfig has been
 * initialised.
 */
package com.evdetor.fnafskinsforminecraft;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evdetor.fnafskinsforminecraft.ads.AdConfig;
import com.evdetor.fnafskinsforminecraft.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startingTheAppStoresTheFirstLaunchAndTurnsAdsOn() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FNAFSkinsForMinecraftApp);
        // The default of true makes the check fail if the flag was never written, so only a stored
        // false passes.
        assertFalse(PrefsHelper.getBoolean(app, "fnafsfmc_first_time_launch", true));
        // isEnabled stays false until init runs, so true here shows both that init ran and that
        // ads_enabled is set.
        assertTrue(AdConfig.getInstance(app).isEnabled());
    }

}
