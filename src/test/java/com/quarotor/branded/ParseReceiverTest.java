/*
 * Robolectric tests of push handling: each sends the broadcast Parse's push service would send
 * with a JSON payload and checks the notifications posted, the sound chosen, the attached picture,
 * delivery to an open chat screen and the analytics logged when a push is opened. RECEIVE pushes
 * post notifications; OPEN pushes log a tap and start MainActivity with the payload. The shared
 * helpers come from ListenLiveWidgetFragmentTest.
 */
package com.quarotor.branded;

import static com.quarotor.branded.ListenLiveWidgetFragmentTest.events;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.start;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Broadcasts what Parse's push service does and returns the notifications then on screen. */
    private List<Notification> push(String action, String data) {
        // Clears earlier notifications so the returned list holds only this push's.
        notifications.cancelAll();
        Intent intent = new Intent("com.parse.push.intent." + action).setPackage(app.getPackageName());
        app.sendBroadcast(data == null ? intent : intent.putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void pushPostsGroupedNotification() {
        // The channel comes from BrandedApplication.onCreate, which Robolectric has already run.
        assertNotNull(notifications.getNotificationChannel("branded_notification_channel"));

        List<Notification> posted = push("RECEIVE", "{\"title\":\"News\",\"alert\":\"Hello\"}");
        // Each push posts two notifications, one of them the group summary, both with the
        // payload's title and alert.
        assertEquals(2, posted.size());
        assertEquals(1, posted.stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0).count());
        for (Notification n : posted) {
            assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        }

        // Without a title the app's fallback title is used; without an alert, or with no payload
        // at all, nothing is posted.
        assertEquals("Branded Radio", push("RECEIVE", "{\"alert\":\"Hi\"}").get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(push("RECEIVE", "{\"title\":\"News\"}").isEmpty());
        assertTrue(push("RECEIVE", null).isEmpty());
    }

    /** On Android O and later androidx leaves sound to the channel, so the builder's calls are recorded. */
    @Implements(NotificationCompat.Builder.class)
    public static class ShadowBuilder {
        /**
         * Arguments of setSound and setDefaults in call order, across every builder; static, so
         * sound clears it before each push.
         */
        static final List<Object> sounds = new ArrayList<>();
        @RealObject NotificationCompat.Builder builder;

        @Implementation
        protected NotificationCompat.Builder setSound(Uri sound) {
            sounds.add(sound);
            // Returns the real builder so the chained calls of the code under test go on.
            return builder;
        }

        @Implementation
        protected NotificationCompat.Builder setDefaults(int defaults) {
            sounds.add(defaults);
            return builder;
        }
    }

    private Object sound(String data) {
        ShadowBuilder.sounds.clear();
        push("RECEIVE", data);
        // Takes the second call recorded during the push; it throws if fewer than two were made.
        return ShadowBuilder.sounds.get(1);
    }

    @Test
    @Config(shadows = ShadowBuilder.class)
    public void pushSoundFollowsPayloadAndPreference() {
        Uri raw = Uri.parse("android.resource://com.quarotor.branded/" + R.raw.push_sound);
        // A payload sound of push-sound.wav maps to the raw resource, any other name to
        // DEFAULT_ALL, and no sound to DEFAULT_VIBRATE alone.
        assertEquals(raw, sound("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}"));
        assertEquals(NotificationCompat.DEFAULT_ALL, sound("{\"alert\":\"a\",\"sound\":\"bell\"}"));
        assertEquals(NotificationCompat.DEFAULT_VIBRATE, sound("{\"alert\":\"a\"}"));

        // commit writes synchronously, so the next push already sees PushSounds off and falls back
        // to vibration even for push-sound.wav.
        app.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit().putBoolean("PushSounds", false).commit();
        assertEquals(NotificationCompat.DEFAULT_VIBRATE, sound("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}"));
    }

    @Test
    public void pushWithMediaUrlCarriesThePicture() throws Exception {
        File png = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<Notification> posted = pushWithMedia("file://" + png.getPath());
        assertEquals(2, posted.size());
        assertNotNull(posted.get(0).extras.getParcelable(Notification.EXTRA_PICTURE));

        // A picture that fails to load still leaves the alert as a text notification.
        posted = pushWithMedia("file://" + png.getPath() + ".missing");
        assertEquals(2, posted.size());
        assertEquals("Look", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted.get(0).extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    private List<Notification> pushWithMedia(String mediaUrl) throws InterruptedException {
        List<Notification> posted = push("RECEIVE", "{\"alert\":\"Look\",\"media-url\":\"" + mediaUrl + "\"}");
        // The picture loads off the main thread, so this polls up to 100 times at 50 ms, about
        // five seconds, idling the main looper each round until something is posted.
        for (int i = 0; i < 100 && posted.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            posted = shadowOf(notifications).getAllNotifications();
        }
        return posted;
    }

    @Test
    public void chatPushGoesToTheOpenChatScreen() {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("com.parse.Data", "{\"url\":\"app://chat\"}"));
        assertTrue(BrandedApplication.getContext().isOnChatScreen());

        // With the chat screen in front the push posts nothing and reaches the activity instead,
        // whose title takes the show name from the push.
        assertTrue(push("RECEIVE", "{\"alert\":\"New message\",\"url\":\"app://chat/Morning%20Show\"}").isEmpty());
        assertEquals("Chat: Morning Show", text(activity, R.id.sectionTextView));
    }

    @Test
    public void openedPushLogsTapAndOpensItsUrl() {
        String alert = "x".repeat(120);
        // A 120-character alert is logged as its first 97 characters plus "...".
        push("OPEN", "{\"alert\":\"" + alert + "\",\"url\":\"app://podcasts\",\"pushStatusId\":\"p1\"}");
        // Taken before the second push, since each call takes the next started activity off the
        // queue.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        push("OPEN", "{\"alert\":\"Chat\",\"url\":\"app://chat/Show\"}");
        assertEquals(List.of("push_notification_tap alert_id=p1 message=" + alert.substring(0, 97) + "... source=push_notification url=app://podcasts",
                "push_notification_tap message=Chat source=push_notification url=app://chat/Show",
                "live_chat action=entry origin=message push"), events());

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Starting the recorded launch intent routes its payload through followPush to the
        // Podcasts section.
        assertEquals("Podcasts", text(start(launch), R.id.sectionTextView));
    }
}
