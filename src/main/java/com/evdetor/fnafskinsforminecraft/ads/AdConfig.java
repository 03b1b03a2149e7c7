/*
 * Process-wide holder for the ads flag. getInstance creates it once, init reads the resource, and
 * isEnabled reports the last value read.
 */
package com.evdetor.fnafskinsforminecraft.ads;

import android.content.Context;

import com.evdetor.fnafskinsforminecraft.R;

/**
 * Whether the app shows its ads; the answer comes from the ads_enabled bool resource.
 */
public class AdConfig {

    private static AdConfig instance;

    private Context context;
    /**
     * False until init has run, so anything that asks before init sees ads as off.
     */
    private boolean enabled;

    private AdConfig(Context context) {
        this.context = context;
    }

    public static synchronized AdConfig getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton never
            // holds an activity; the contexts of later callers are ignored.
            instance = new AdConfig(context.getApplicationContext());
        }
        return instance;
    }

    public void init() {
        enabled = context.getResources().getBoolean(R.bool.ads_enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

}
