/*
 * Posts a daily reminder notification while a user is signed in. start schedules a repeating
 * wake-up alarm that broadcasts to this receiver. On each broadcast, onReceive picks text by the
 * current user's sex and builds a notification that opens HomeActivity over its parent stack.
 */
package com.teltevia.friend.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.teltevia.friend.R;
import com.teltevia.friend.model.User;
import com.teltevia.friend.ui.HomeActivity;

import java.util.Random;

import net.evrivio.util.DateTime;

public class ViscosityReceiver extends BroadcastReceiver {
    private final String TAG = ViscosityReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no signed-in user the broadcast does nothing, but the alarm stays set and fires
        // again the next day.
        if (User.getCurrentUser() != null) {
            String msg;
            // Any value other than Male, including an unset one, gets the female text.
            if (User.getCurrentUser().getSex() == User.Sex.Male) {
                msg = context.getString(R.string.viscosity_receiver_male);
            } else {
                msg = context.getString(R.string.viscosity_receiver_female);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.nav_logo)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(msg)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent targetIntent = new Intent(context, HomeActivity.class);
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Copies the extras of the received intent; the alarm intent built in start carries
            // none.
            targetIntent.putExtras(intent);
            stackBuilder.addParentStack(HomeActivity.class);
            stackBuilder.addNextIntent(targetIntent);
            // The fixed request code 0 makes every reminder share one PendingIntent, which
            // FLAG_UPDATE_CURRENT refreshes. The random notify id still gives each reminder its
            // own entry.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
        }
    }

    /**
     * Sets a repeating wake-up alarm at hour 20 of today, or of tomorrow once today's has passed,
     * every 24 hours (86,400,000 ms). Request code 0 and flags 0 give the same
     * PendingIntent on each call, so calling this again replaces the alarm rather than adding one.
     */
    public static void start(Context context) {
        // fires daily at 20:00
        DateTime date = DateTime.today();
        date.setHour(20);
        // Called at 21:30, today's 20:00 is already past, so the first alarm is tomorrow at 20:00.
        // Called at 19:00, it fires today.
        if (date.getTime() < System.currentTimeMillis()) {
            date.addDay(1);
        }
        long fireDate = date.getTime();
        long interval = 1000L * 60 * 60 * 24;
        Intent intent = new Intent(context, ViscosityReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device to deliver the broadcast.
        am.setRepeating(AlarmManager.RTC_WAKEUP, fireDate, interval, pi);
    }
}
