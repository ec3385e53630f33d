/*
 * Shows a chain of scheduled local notifications, one alarm at a time, from a JSON array whose
 * entries carry "type", "header" and "time". An intent with "init" true schedules entry 0. When
 * that alarm fires, NotificationPublisher restarts this service with the entry's text, its index
 * and the whole array, and sendNotification shows it and schedules the next index. The full array
 * travels in every intent as the "info" string, so the service keeps no state between steps.
 */
package com.telbelor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elephantgames.sitfshiddenobjects.googf2p.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAlarmService  extends Service {
    public static String CHANNEL_ID = "NotificationsEG";
    NotificationManager notificationManager;

    NotificationAlarmService alarmService;

    final String TAG = "NotificationAlarmServ";
    String GROUP_KEY_ENERGY = "com.elephantgames.sitfshiddenobjects.googf2p.group_energy";

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        alarmService = this;
        // The manager must exist before createNotificationChannel runs, since that method uses it.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();

        Log.d(TAG,"NotificationAlarmService onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG,"NotificationAlarmService onDestroy");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isInit = false;
        // A start with a null intent shows nothing and schedules nothing.
        if (intent != null)
            isInit = intent.getBooleanExtra("init",false);
        
        if (isInit) {
            Log.d(TAG,"NotificationAlarmService onStartCommand init:true");
            String info = intent.getStringExtra("info");
            // Index -1 makes callNextNotifications begin with entry 0.
            callNextNotifications(info,-1);

        } else {
            Log.d(TAG,"NotificationAlarmService onStartCommand init:false");
            if (intent != null)
                sendNotification(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private void sendNotification(Intent intent) {
        // Set the launch point to this main Activity.
        Intent launchIntent = new Intent(getApplicationContext(), NeActivity.class);
        
        // Tapping opens NeActivity; request code 0 with FLAG_UPDATE_CURRENT means every
        // notification shares and refreshes one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, /* Request code */
             0,
             launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      
        // Set local notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);


        String header = "title text";
        if (intent.getStringExtra("header")!= null)
            header = intent.getStringExtra("header");
        builder.setContentTitle(header);
        String type = "body text";
        if (intent.getStringExtra("type")!= null)
            type = intent.getStringExtra("type");
        builder.setContentText(type);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        
        builder.setSmallIcon(R.drawable.icon_notify);

        builder.setLargeIcon(getBitmap(R.drawable.icon));

        NotificationCompat.Builder builderSummary = new NotificationCompat.Builder(this, CHANNEL_ID);


        // Grouping needs API 24 or newer; there a summary notification showing the app name
        // gathers every entry under the same group key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            
            builder.setGroup(GROUP_KEY_ENERGY);
            
            int stringId = this.getResources().getIdentifier("app_name", "string",
                    this.getBaseContext().getPackageName());
            String appName = this.getResources().getString(stringId);

            builderSummary.setContentInfo(appName);
            
            builderSummary.setSmallIcon(R.drawable.icon_notify);
            
            builderSummary.setGroup(GROUP_KEY_ENERGY);
            builderSummary.setGroupSummary(true);
        }

        Log.d(TAG,"NeNotification info:" + (intent.getStringExtra("header")!= null ? intent.getStringExtra("header") : "title text") + " NeActivityActive:" + (isNeActivityRunning() ? "true": "false"));
        // Show notification.
        if (!isNeActivityRunning()) {
            // Nothing is shown while NeActivity is in the foreground. Ids are index plus 100, so
            // entry 0 gets 100 and entry 3 gets 103 and each stays separate, while the summary
            // always reuses id -100 and is replaced.
            notificationManager.notify(intent.getIntExtra("index",0) + 100, builder.build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationManager.notify(-100, builderSummary.build());
            }
        }

        // The next entry is scheduled whether or not this one was shown, so the chain goes on
        // while the activity is open.
        String info =intent.getStringExtra("info");
        int index =intent.getIntExtra("index",0);
        
        callNextNotifications(info, index);
    }

    private boolean isNeActivityRunning() {
        // Counts as running only while an instance exists and its static paused flag is false.
        return  (NeActivity.getInstance() != null && !NeActivity.isPaused);
    }
    
    private void callNextNotifications(String info, int index) {
        try {


            // Example: with a three-entry array, index -1 schedules entry 0, and index 2 computes
            // 3, which is not below 3, so the chain ends.
            int currentIndexForSend = index + 1;
            JSONArray ja = new JSONArray(info);
            if (currentIndexForSend < ja.length()) {

                Log.d(TAG,"callNextNotifications currentIndexForSend:" + currentIndexForSend);

                Intent notificationIntent = new Intent(getApplicationContext(), NotificationPublisher.class);
                JSONObject jo = ja.getJSONObject(currentIndexForSend);
                // A missing "type", "header" or "time" key throws JSONException, which is caught
                // below, so the chain stops at that entry.
                notificationIntent.putExtra("type", jo.getString("type"));
                notificationIntent.putExtra("header", jo.getString("header"));

                notificationIntent.putExtra("index",currentIndexForSend);
                notificationIntent.putExtra("info",info);
                
                // The formatted date is used only in the log line.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());

                long alarmTime = jo.getLong("time"); //milliseconds
                String timeDate = sdf.format(alarmTime);

                Log.d(TAG,"NeNotification currentIndexForSend:" + currentIndexForSend + " type:" + jo.getString("type") + 
                " time:" +  timeDate);
				
				int flags = (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one broadcast
                // PendingIntent, so scheduling the next entry replaces any pending alarm instead
                // of adding one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, flags );
                AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(ALARM_SERVICE);


                // The alarm fires at the entry's "time", in milliseconds since the epoch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    // From API 31 exact alarms need permission; without it, or if the exact call
                    // throws SecurityException, an inexact allow-while-idle alarm is set, which
                    // may fire somewhat after "time".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (alarmManager.canScheduleExactAlarms()) {
                            try {
								alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
							} catch (SecurityException e) {
								alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,alarmTime, pendingIntent);
							} 
                        } else {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,alarmTime, pendingIntent);
                        }
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
                    }
                } else {
                    // Below API 25 a plain RTC_WAKEUP alarm is set, which the system may defer
                    // while the device is idle.
                    alarmManager.set(AlarmManager.RTC_WAKEUP,alarmTime, pendingIntent);
                }

            }
        } catch (JSONException e) {
            Log.d(TAG,"callNextNotifications ERROR:" + e.toString());
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id, and the builder's priority and sound apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name,importance);
            channel.setDescription(description);
            // VISIBILITY_PRIVATE hides the notification text on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * setLargeIcon takes a Bitmap, so the drawable is drawn at its intrinsic size onto an
     * ARGB_8888 bitmap of that same size.
     */
    private Bitmap getBitmap(int drawableRes) {

        Drawable drawable = getResources().getDrawable(drawableRes);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }
}
