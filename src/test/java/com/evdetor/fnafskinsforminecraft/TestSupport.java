/*
 * serve resets SkinUrls's static fields by reflection and starts fresh OutsideServers, which stop
 * shuts down. runUntil pumps the main looper between real sleeps so that callbacks from worker
 * threads arrive, and alarmSlots turns the scheduled alarms into strings that compare with
 * DAILY_ALARMS.
 */
package com.evdetor.fnafskinsforminecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.evdetor.fnafskinsforminecraft.utils.SkinUrls;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import stubs.OutsideServers;

/**
 * What the tests share: the stand-in servers, SkinUrls as a new process finds it, and a main
 * looper that runs while OkHttp and AsyncTask threads work.
 */
final class TestSupport {

    private static OutsideServers servers;

    static OutsideServers serve(String country, String... downHosts) throws Exception {
        // Shuts down servers that are still running, when a test calls serve twice or skipped
        // stop, before new ones take over the proxy properties.
        stop();
        // SkinUrls keeps its mirrors and caches for the process; each test starts afresh.
        for (String name : new String[]{"previewUrls", "skinUrls", "previewCache", "skinCache"}) {
            skinUrlsField(name).set(null, null);
        }
        skinUrlsField("fetching").set(null, false);
        skinUrlsField("mirrorIndex").set(null, 0);
        servers = new OutsideServers(country, downHosts);
        servers.start();
        return servers;
    }

    static void stop() throws Exception {
        if (servers != null) {
            servers.stop();
            servers = null;
        }
    }

    static boolean fetchingMirrors() throws Exception {
        return (Boolean) skinUrlsField("fetching").get(null);
    }

    /** Runs the main looper until done answers true, for at most 5 s. */
    static void runUntil(Callable<Boolean> done) throws Exception {
        // 100 rounds of 50 ms looper time plus a 50 ms real sleep make the 5 s cap; the loop ends
        // silently on timeout, so the caller still has to assert.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The alarms that AlarmManager holds, as "requestCode HH:mm", sorted. */
    static List<String> alarmSlots() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<String> slots = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // A new Calendar uses the default time zone, so HH:mm is the local wall-clock time of
            // the trigger.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(alarm.getTriggerAtMs());
            // The interval in ms divided by 3,600,000 gives hours, so 86,400,000 prints as 24h;
            // integer division drops any remainder.
            slots.add(String.format(Locale.US, "%d %02d:%02d every %dh", shadowOf(alarm.operation).getRequestCode(),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), alarm.getIntervalMs() / 3600000));
        }
        // Sorting makes the result equal DAILY_ALARMS, which is already in order, whatever order
        // the shadow returns the alarms in.
        Collections.sort(slots);
        return slots;
    }

    static final List<String> DAILY_ALARMS = Arrays.asList("11011 09:00 every 24h", "11022 13:30 every 24h",
            "11033 16:30 every 24h", "11044 20:00 every 24h", "11055 22:30 every 24h");

    private static Field skinUrlsField(String name) throws Exception {
        // getDeclaredField sees private fields declared in SkinUrls itself and throws
        // NoSuchFieldException if one is renamed.
        Field field = SkinUrls.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

}
