/*
 * Answers each alarm broadcast by opening CustomAlarmActivity.
 */
package com.evdetor.fnafskinsforminecraft.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdetor.fnafskinsforminecraft.CustomAlarmActivity;

public class CustomAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent = new Intent(context.getApplicationContext(), CustomAlarmActivity.class);
        // A receiver's context needs NEW_TASK to start an activity; CLEAR_TASK then empties the
        // app's existing task, so the alarm screen becomes its only activity.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(activityIntent);
    }

}
