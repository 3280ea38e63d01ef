/*
 * On the broadcasts it is registered for, runs the daily update at once if the last run is over a
 * day old, and otherwise only schedules the next run.
 */
package com.lanvovik.ike.components.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvovik.ike.billing.PreferenceStore;

public class UpdateBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateAlarmScheduler.startUpdateIfOverdue(context, new PreferenceStore(context));
    }
}
