/*
 * Turns the daily alarm broadcast into a start of UpdateService while holding a wake lock, which
 * the service releases when it finishes.
 */
package com.lanvovik.ike.components.update;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class UpdateReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, UpdateService.class));
    }
}
