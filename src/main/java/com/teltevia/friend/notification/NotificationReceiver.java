/*
 * Handles the app's push broadcasts. It reads the channel and the JSON data from the extras and
 * requires "type" and "alert" in that data. If the app's task is on top, it opens a dialog
 * activity carrying the push extras. Otherwise it posts a system notification whose tap opens an
 * activity chosen by type, with a parent back stack built under it. Missing extras, a null action
 * or malformed JSON end in a log line and nothing is shown.
 */
package com.teltevia.friend.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.teltevia.friend.R;
import com.teltevia.friend.ui.HomeActivity;
import com.teltevia.friend.ui.MatchAskActivity;
import com.teltevia.friend.ui.MessageCenterActivity;
import com.teltevia.friend.ui.MessageDialogActivity;
import com.teltevia.friend.ui.TopicPostDetailActivity;
import com.teltevia.friend.utils.UI;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getSimpleName();

    /**
     * Checks only the single most recent task: true when its top activity belongs to this app's
     * package, false when the list is empty or another app is on top.
     */
    public boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A null action throws here, and the NullPointerException catch below swallows it.
            if (action.equals("com.teltevia.friend.PUSH")) {
                String channel = intent.getExtras().getString("com.avos.avoscloud.Channel");
                JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                Log.d(TAG, "got action " + action + " on channel " + channel + " with:");
                Iterator itr = json.keys();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    Log.d(TAG, "..." + key + " => " + json.getString(key));
                }
                // getString throws JSONException when a key is absent, so a push without "type" or
                // "alert" shows nothing.
                String type = json.getString("type");
                String alert = json.getString("alert");

                if (isForeground(context)) {
                    Intent targetIntent = new Intent(context, MessageDialogActivity.class);
                    // NEW_TASK is needed because the activity is started from a receiver's Context
                    // rather than from an Activity.
                    targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    targetIntent.putExtras(intent.getExtras());
                    context.startActivity(targetIntent);
                } else {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.nav_logo)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(alert)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                    Intent targetIntent = null;
                    // These three types share MessageCenterActivity and differ only by EXTRA_OBJ1:
                    // add_friend gives 0, say_hi gives 1, match gives 2. Every target intent also
                    // carries all of the push extras.
                    if ( "add_friend".equals(type) || "say_hi".equals(type) || "match".equals(type) ) {
                        targetIntent = new Intent(context, MessageCenterActivity.class);
                        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        targetIntent.putExtras(intent.getExtras());
                        if (type.equals("add_friend"))
                            targetIntent.putExtra(UI.EXTRA_OBJ1, 0);
                        if (type.equals("say_hi"))
                            targetIntent.putExtra(UI.EXTRA_OBJ1, 1);
                        if (type.equals("match"))
                            targetIntent.putExtra(UI.EXTRA_OBJ1, 2);
                        // addParentStack adds the parent activities declared for the target, so
                        // pressing Back from the opened screen returns to them instead of leaving
                        // the app.
                        stackBuilder.addParentStack(MessageCenterActivity.class);
                    } else if ( "comment".equals(type)
                            || "like_me".equals(type)) {
                        targetIntent = new Intent(context, HomeActivity.class);
                        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        targetIntent.putExtras(intent.getExtras());
                        stackBuilder.addParentStack(HomeActivity.class);
                    }else if( type.equals("match_ask") ) {
                        targetIntent = new Intent(context, MatchAskActivity.class);
                        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        targetIntent.putExtras(intent.getExtras());
                        stackBuilder.addParentStack(MatchAskActivity.class);
                    }else if( type.equals("post_comment") ) {
                    	targetIntent = new Intent(context, TopicPostDetailActivity.class);
                    	targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        targetIntent.putExtras(intent.getExtras());
                        stackBuilder.addParentStack(TopicPostDetailActivity.class);
                    }else {
                        // any other type opens HomeActivity
                        targetIntent = new Intent(context, HomeActivity.class);
                        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        targetIntent.putExtras(intent.getExtras());
                        stackBuilder.addParentStack(HomeActivity.class);

                    }
                    // The target intent goes on top of the parents, and the PendingIntent launches
                    // the whole stack.
                    stackBuilder.addNextIntent(targetIntent);
                    // A random id keeps each push as its own notification instead of replacing the
                    // last one; as the request code it also gives each its own PendingIntent and extras.
                    int id = new Random().nextInt();
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(id, mBuilder.build());
                }
            }
        } catch (NullPointerException e) {
            // Both catches only log, so the broadcast ends quietly on bad input.
            Log.d(TAG, "NullPointerException：" + e.getMessage());
        } catch (JSONException e) {
            Log.d(TAG, "JSONException: " + e.getMessage());
        }
    }
}
