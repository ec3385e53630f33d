/*
 * Receives the notification chain's broadcasts and forwards each as a start command to
 * NotificationAlarmService, copying only the extras that service reads.
 */
package com.telbelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {

    final String TAG = "NotificationPublisher";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent alarmIntent = new Intent(context, NotificationAlarmService.class);
        boolean isInit = intent.getBooleanExtra("init",false);
        // An init request passes just the JSON array; any other carries one entry's index, its
        // text and the array, with the same "title text" and "body text" fallbacks the service
        // uses.
        if (isInit) {
            alarmIntent.putExtra("init",true);
            String info = intent.getStringExtra("info");
            alarmIntent.putExtra("info",info);

        } else {
            alarmIntent.putExtra("index", intent.getIntExtra("index", 0));
            String header = "title text";
            if (intent.getStringExtra("header") != null)
                header = intent.getStringExtra("header");
            alarmIntent.putExtra("header", header);
            String type = "body text";
            if (intent.getStringExtra("type") != null)
                type = intent.getStringExtra("type");
            alarmIntent.putExtra("type", type);
            String info = intent.getStringExtra("info");
            alarmIntent.putExtra("info", info);
        }

        context.startService(alarmIntent);
    }

}
