/*
 * One delayed post on the main thread drives this screen; nothing else runs after the layout is
 * set.
 */
package com.evdetor.fnafskinsforminecraft;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the splash layout for a moment, then opens MainActivity and finishes.
 */
public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_DELAY_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Posting to the main looper runs the start and the finish on the UI thread after
        // SPLASH_DELAY_MS (1500 ms). The tests advance the looper by two seconds to pass it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // Finishing takes the splash off the back stack, so pressing back in MainActivity
                // does not return here.
                finish();
            }
        }, SPLASH_DELAY_MS);
    }

}
