/*
 * Robolectric tests for the daily alarm chain. A boot broadcast schedules the alarms, the first
 * alarm's own PendingIntent is replayed as a broadcast, and the CustomAlarmActivity it starts is
 * run to see whether it ends and what it stores. Consent goes in through gdpr_result in the
 * consent preferences. The activity is expected to copy it into gdpr_last_result and hand it to
 * StartAppAd.requestConsent.
 */
package com.evdetor.fnafskinsforminecraft;

import static com.evdetor.fnafskinsforminecraft.TestSupport.DAILY_ALARMS;
import static com.evdetor.fnafskinsforminecraft.TestSupport.alarmSlots;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.startapp.sdk.adsbase.StartAppAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences consent = app.getSharedPreferences("gdpr_consent_1.0.7", Context.MODE_PRIVATE);

    /** Boots the device, fires the first daily alarm and runs the ad screen that it starts. */
    private CustomAlarmActivity bootAndFireAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the queued boot receivers; without it no alarm would be scheduled yet.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Takes the Intent saved inside the first scheduled alarm's PendingIntent and broadcasts
        // it, as the alarm would when it goes off.
        app.sendBroadcast(shadowOf(shadowOf(alarmManager).getScheduledAlarms().get(0).operation).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomAlarmActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver, not
        // from another activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup takes the activity through create, start and resume with the recorded intent.
        return Robolectric.buildActivity(CustomAlarmActivity.class, started).setup().get();
    }

    @Test
    public void bootSetsTheFiveDailyAlarms() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DAILY_ALARMS, alarmSlots());
    }

    @Test
    public void alarmShowsAnAdAndPassesNewOrChangedConsent() {
        // commit writes synchronously, so the value is stored before the alarm's activity reads
        // it.
        consent.edit().putBoolean("gdpr_result", true).commit();
        assertTrue(bootAndFireAlarm().isFinishing());
        assertTrue(consent.getBoolean("gdpr_last_result", false));
        assertEquals(Boolean.TRUE, StartAppAd.requestConsent);

        // A second round in the same test shows that a changed gdpr_result replaces the value
        // copied in the first round.
        consent.edit().putBoolean("gdpr_result", false).commit();
        assertTrue(bootAndFireAlarm().isFinishing());
        assertFalse(consent.getBoolean("gdpr_last_result", true));
        // The ad request carries the changed consent, not the one before it.
        assertEquals(Boolean.FALSE, StartAppAd.requestConsent);
    }

    @Test
    public void alarmOfflineClosesAtOnce() {
        // Removing the active network makes the device offline; the activity must then close and
        // leave gdpr_last_result unwritten.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(bootAndFireAlarm().isFinishing());
        assertFalse(consent.contains("gdpr_last_result"));
    }

}
