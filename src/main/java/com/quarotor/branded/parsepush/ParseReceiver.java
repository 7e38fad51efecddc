/*
 * Turns Parse push payloads into either an in-app chat broadcast or a grouped system notification,
 * and handles taps on those notifications. The Parse receiver calls onPushReceive with the payload
 * JSON in the "com.parse.Data" extra. That method either broadcasts ACTION_RESP_MESSAGE or calls
 * generateNotification, which may run later from an image-loading callback. Each notification's
 * tap intent is the Parse open action carrying the original extras, so a tap comes back to
 * onPushOpen. onPushOpen logs Firebase events and starts MainActivity with those same extras.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {
    /**
     * Action of the broadcast sent in place of a notification when a chat push arrives while the
     * chat screen is open; the broadcast also carries the default category.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";
    /**
     * Group shared by every notification this receiver posts, so each child and its summary bundle
     * together.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.uscountry1033.NOTIFICATION_GROUP";
    /**
     * Fixed ID for the group summary, so each new summary replaces the previous one instead of
     * stacking; child notifications use random IDs instead.
     */
    public static final int NOTIFICATION_ID = 888888;

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        // Without the Parse payload there is nothing to log or forward, so the tap is ignored and
        // no activity starts.
        if (intent == null || intent.getExtras() == null || intent.getStringExtra("com.parse.Data") == null)
            return;

        try {
            JSONObject pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));

            // optString gives an empty string, not null, for a missing key, so the block below
            // runs for every payload that parses.
            String url = pushData.optString("url");
            String alert = pushData.optString("alert");
            String pushStatusId = pushData.optString("pushStatusId");

            if (url != null && alert != null){

                Bundle params = new Bundle();

                //each push notification event gets a "message", a "url" and a "source" attribute
                params.putString("message", Utility.truncate(alert, 97));
                params.putString("url", Utility.truncate(url, 97));
                params.putString("source", "push_notification");

                //an optional "pushStatusId" is passed on as "alert_id"
                if (pushStatusId != null && !pushStatusId.isEmpty()){
                    params.putString("alert_id", pushStatusId);
                }

                /**
                 * record LIVE_CHAT "Chat Entry" event if url starts with app://chat
                 * params needed - {"action", "entry"},{"origin", "message push"}
                 */

                FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", params);

                if (url.startsWith("app://chat")){

                    Bundle chatEntryParams = new Bundle();

                    chatEntryParams.putString("action", "entry");
                    chatEntryParams.putString("origin", "message push");

                    FirebaseAnalytics.getInstance(context).logEvent("live_chat", chatEntryParams);

                }

            }

            System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");

            // The original extras, including the "com.parse.Data" JSON, are copied so MainActivity
            // receives the same payload the notification carried.
            Intent launchIntent = new Intent(context, MainActivity.class);

            if (intent.getExtras() != null)
                launchIntent.putExtras(intent.getExtras());

            // NEW_TASK is needed to start an activity from a receiver's non-activity context;
            // CLEAR_TOP finishes any activities above an existing MainActivity in its task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(launchIntent);

        }catch (JSONException e){
            // A payload that is not valid JSON stops here, so neither the analytics events nor the
            // activity launch happen.
            e.printStackTrace();
        }

    }

    @Override
    protected void onPushReceive(final Context context, final Intent intent) {

        // Pushes without the Parse payload produce neither a broadcast nor a notification.
        if (intent == null || intent.getExtras() == null || intent.getStringExtra("com.parse.Data") == null)
            return;

        try {
            JSONObject pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));

            System.out.println("PUSH RECEIVED");

            // Chat pushes are delivered in-app only while the chat screen is showing; otherwise
            // they fall through to a normal notification like any other push.
            boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();
            String url = pushData.optString("url");

            if (url != null && url.startsWith("app://chat") && isOnChatScreen){

                Intent pushMessageIntent = new Intent();

                pushMessageIntent.setAction(ACTION_RESP_MESSAGE);
                pushMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                String[] params = url.split("app://")[1].split("/");

                if (params.length > 1 && !params[1].isEmpty()){

                    try {
                        //if show name was passed as a parameter -> add it to the intent
                        pushMessageIntent.putExtra("deepLinkShowName", URLDecoder.decode(params[1], "UTF-8"));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                // On this path only the broadcast is sent; no system notification is posted.
                context.sendBroadcast(pushMessageIntent);

            }else{

                String title = null, alert = null;
                boolean usePushSound = false;
                // These defaults cover a payload with no "sound" key: custom off and default on,
                // which generateNotification turns into vibration only.
                boolean useDefaultSound = true;

                if (pushData.has("title")){
                    title = pushData.getString("title");
                }

                if (pushData.has("alert")){
                    alert = pushData.getString("alert");
                }

                // "push-sound.wav" selects the bundled sound alone; any other value sets both
                // flags, which generateNotification maps to DEFAULT_ALL.
                if (pushData.has("sound")){

                    if (pushData.getString("sound").equals("push-sound.wav")){
                        //turn off default push sound
                        useDefaultSound = false;
                        //play a custom push sound
                        usePushSound = true;
                    }else{
                        //any other sound value plays the default sound
                        usePushSound = true;
                        useDefaultSound = true;
                    }
                }

                if (pushData.has("media-url")){

                    // The listener runs after this method has returned, so the values it needs are
                    // copied into final locals it can capture.
                    final String text = alert;
                    final String titleText = title;
                    final boolean playCustomSound = usePushSound;
                    final boolean playDefaultSound = useDefaultSound;

                    // Images are decoded as ARGB_8888 and cached on disk, so a repeated media-url
                    // can be served from the cache.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .bitmapConfig(Bitmap.Config.ARGB_8888)
                            .cacheOnDisk(true)
                            .build();

                    String imageUrl = pushData.getString("media-url");

                    // The load is asynchronous, and the notification is posted from the callback.
                    // A failed or cancelled load posts the alert without the picture.
                    ImageLoader.getInstance().loadImage(imageUrl, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            // A completed load with no bitmap still posts the alert without a
                            // picture; in every branch a null alert posts nothing.
                            if (loadedImage != null) {
                                if (text != null)
                                    generateNotification(context, intent, titleText, text, loadedImage, playCustomSound, playDefaultSound);

                            }else{
                                if (text != null)
                                    generateNotification(context, intent, titleText, text, null, playCustomSound, playDefaultSound);
                            }

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if (text != null)
                                generateNotification(context, intent, titleText, text, null, playCustomSound, playDefaultSound);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            if (text != null)
                                generateNotification(context, intent, titleText, text, null, playCustomSound, playDefaultSound);
                        }
                    });

                }else {

                    // Without a media-url the notification is posted at once, and only if the
                    // payload had an alert.
                    if (alert != null)
                        generateNotification(context, intent, title, alert, null, usePushSound, useDefaultSound);

                }
            }

        }catch (JSONException e){
            // Malformed JSON ends processing here with no broadcast and no notification.
            e.printStackTrace();
        }
    }

    /**
     * Posts one child notification and, on Android N and later, a group summary with the same
     * title, text, style, sound and tap action; a null image selects the big-text style and a null
     * title falls back to the app name.
     */
    private void generateNotification(Context context, Intent intent, String title, String alert, Bitmap image, boolean playCustomSound, boolean playDefaultSound) {

        Random random = new Random();

        // The tap fires Parse's open action inside this app's package with the push's extras, and
        // ParsePushBroadcastReceiver routes that action to onPushOpen.
        Intent launchIntent = new Intent("com.parse.push.intent.OPEN");
        launchIntent.putExtras(intent.getExtras());
        launchIntent.setPackage(context.getPackageName());

        // The request code ranges over 999 to 9997; with FLAG_UPDATE_CURRENT, a matching code
        // would overwrite an earlier pending intent's extras, so a different code keeps each
        // notification's payload separate.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context,
                random.nextInt(8999) + 999,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (title == null) title = context.getResources().getString(R.string.app_name);

        NotificationCompat.Builder notificationSummaryBuilder =
                new NotificationCompat.Builder(context, "branded_notification_channel")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(context.getResources().getColor(R.color.link_color))
                        .setContentTitle(title)
                        .setContentText(alert)
                        .setGroupSummary(true)
                        .setGroup(NOTIFICATION_GROUP_KEY)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "branded_notification_channel")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(context.getResources().getColor(R.color.link_color))
                        .setContentTitle(title)
                        .setContentText(alert)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setGroup(NOTIFICATION_GROUP_KEY);

        // With an image, both builders show it as the large icon and the big picture, and
        // bigLargeIcon(null) hides the large icon once the notification is expanded.
        if (image != null){

            notificationSummaryBuilder.setLargeIcon(image);
            notificationSummaryBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));

            notificationBuilder.setLargeIcon(image);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null));

        }else{
            notificationSummaryBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
        }

        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        //get a push sound settings (if OFF TURN PUSH SOUNDS OFF, IF ON TURN PUSH SOUNDS ON)
        boolean pushSound = prefs.contains("PushSounds") ? prefs.getBoolean("PushSounds", false) : true;

        if (pushSound){

            // Custom only plays R.raw.push_sound through an android.resource URI; both flags use
            // every default (sound, vibration, lights); no custom flag leaves vibration only.
            if (playCustomSound && !playDefaultSound){
                notificationSummaryBuilder.setSound(Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + R.raw.push_sound));

                notificationBuilder.setSound(Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + R.raw.push_sound));

            }else if (playCustomSound && playDefaultSound){
                notificationSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            }else{
                notificationSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }

        }else{
            notificationSummaryBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // Child IDs range over 1000 to 9998, so successive pushes usually appear as separate
        // notifications rather than replacing one another.
        int notificationId = random.nextInt(8999) + 1000;

        // Group summaries are posted only from Android N; earlier versions get just the child
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(NOTIFICATION_ID, notificationSummaryBuilder.build());
        }

        notificationManager.notify(notificationId, notificationBuilder.build());

    }
}
