/*
 * Schedules up to five daily repeating alarms, at 9:00, 13:30, 16:30, 20:00 and 22:30 local time.
 * Each alarm broadcasts to CustomAlarmReceiver, which opens CustomAlarmActivity. Nothing is
 * scheduled unless AdConfig reports enabled and the preference named by
 * R.string.notifications_interstitials is true, which is its value when unset. Each alarm is its
 * own PendingIntent, told apart only by its request code. An alarm that already exists is left
 * alone, so running onReceive again neither adds duplicates nor moves existing times.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdetor.fnafskinsforminecraft.R;
import com.evdetor.fnafskinsforminecraft.ads.AdConfig;

import java.util.Calendar;

public class CustomBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (AdConfig.getInstance(context.getApplicationContext()).isEnabled())
            scheduleAlarms(context);
    }

    private void scheduleAlarms(Context context) {
        if (PrefsHelper.getBoolean(context.getApplicationContext(), context.getResources().getString(R.string.notifications_interstitials), true)) {
            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
            // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null when none
            // matches. The five intents are otherwise identical, so request codes 11011 to 11055
            // are what keep the five alarms apart.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11011, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11011, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // Only the hour and minute change; the date, seconds and milliseconds stay at the
                // current time, so the first trigger is today at 9:00 plus the current seconds. If
                // that moment has passed, for example when this runs at 15:00, AlarmManager fires
                // the alarm at once and then every 24 hours.
                calendar.set(Calendar.HOUR_OF_DAY, 9); // first alarm
                calendar.set(Calendar.MINUTE, 0);
                // RTC uses wall-clock time and does not wake a sleeping device; an alarm that
                // falls due while the device sleeps is delivered when it next wakes.
                alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }

            intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
            // Same lookup-or-create step with its own request code. Changing a code creates a new
            // alarm, and the alarm under the old code keeps firing until it is cancelled.
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11022, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11022, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 13); // second alarm
                calendar.set(Calendar.MINUTE, 30);
                alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }

            intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11033, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11033, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 16); // third alarm
                calendar.set(Calendar.MINUTE, 30);
                alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }

            intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11044, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11044, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 20); // fourth alarm
                calendar.set(Calendar.MINUTE, 0);
                alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }

            intent = new Intent(context.getApplicationContext(), CustomAlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11055, intent, PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent == null) {
                pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 11055, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, 22); // fifth alarm
                calendar.set(Calendar.MINUTE, 30);
                alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }
        }
    }

}
