/*
 * Robolectric tests that start playback from the listen-live widget, from notification buttons or
 * from lock-screen broadcasts. The test then plays the host's part by running the queued service
 * start. Each test checks the last created media player's shadow, the application's playing flag,
 * the notification's action button and the analytics events logged. setUp's create listener keeps
 * player pointing at the newest MediaPlayer, so assertions after a restart see the new instance.
 */
package com.quarotor.branded;

import static com.quarotor.branded.ListenLiveWidgetFragmentTest.click;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.events;
import static com.quarotor.branded.ListenLiveWidgetFragmentTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Controllers are keyed by service class name, so a later start of the same service reuses its
     * controller and onCreate runs only once, as on a device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // Runs on every MediaPlayer creation, so player moves to the newest shadow when the
        // service builds another player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    /** The host's part: hands the next startForegroundService intent to its service, created once. */
    @SuppressWarnings("unchecked")
    private Service runStartedService() throws Exception {
        // Callers must have triggered a service start first; otherwise intent is null and
        // getComponent fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> service = services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, intent).create());
        service.withIntent(intent).startCommand(0, 1);
        // Idling runs the posted main-looper work, such as preparation callbacks, so the player
        // has reached its final state before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    private static Notification.Action button(int id) {
        Context app = RuntimeEnvironment.getApplication();
        // Tests read notification id 1 for the stream and id 2 for the podcast, and take the first
        // action as the play/stop button.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id).actions[0];
    }

    private static void press(Notification.Action button) throws Exception {
        // Sending the PendingIntent only queues the broadcast or start; idling delivers it, and
        // the caller still runs runStartedService for any service start it queues.
        button.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamPlaysFromTheBarAndStopsAndPlaysFromItsNotification() throws Exception {
        // The shadow player accepts only registered data sources; this one lasts 60000 ms and has
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/live"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        BrandedApplication app = BrandedApplication.getContext();
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTEN_LIVE);

        click(start(null), R.id.listenNowButton);
        Service service = runStartedService();
        assertEquals(DataSource.toDataSource("http://localhost:8000/live"), player.getDataSource());
        assertSame(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(app.isPlaying());
        assertEquals("branded_notification_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals("Stop", button(1).title.toString());

        press(button(1));
        // Stopping also arrives as a service start, which the service handles by releasing the
        // player and stopping itself.
        runStartedService();
        assertSame(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(app.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The notification stays posted after stopSelf, with its button flipped to Play.
        assertEquals("Play", button(1).title.toString());

        press(button(1));
        runStartedService();
        assertSame(ShadowMediaPlayer.State.STARTED, player.getState());
        // The two expected events both come from notification presses tagged as lock screen.
        assertEquals(List.of("streaming_player action=pause origin=lock screen",
                "streaming_player action=play origin=lock screen"), events());
    }

    @Test
    public void podcastPlaysFromLockScreenAndStopsWhenTheAudioFails() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        BrandedApplication app = BrandedApplication.getContext();
        app.setSelectedPodcast(new GenericPodcast("Weekend Show", "Episode 1", "http://localhost/1.mp3"));
        Context context = RuntimeEnvironment.getApplication();

        // The broadcast goes straight to the receiver, as a lock-screen button would send it; the
        // receiver then requests the service start that runStartedService handles.
        context.sendBroadcast(new Intent(context, NotificationPodcastPlayerBroadcastReceiver.class)
                .setAction("com.quarotor.uscountry1033.BROADCAST_PLAYER_PLAY"));
        shadowOf(Looper.getMainLooper()).idle();
        Service service = runStartedService();
        assertEquals(DataSource.toDataSource("http://localhost/1.mp3"), player.getDataSource());
        assertSame(ShadowMediaPlayer.State.STARTED, player.getState());
        assertSame(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());
        assertTrue(app.isPlaying());
        // Parameters appear in key order because the analytics stub sorts them before logging.
        assertEquals(List.of("podcast action=play show=Weekend Show title=Episode 1",
                "podcast_player action=audio_playback origin=lock screen show=Weekend Show title=Episode 1"), events());

        // Firing the error listener alone must end the player and stop the service, with no
        // further looper idling.
        player.invokeErrorListener(1, 0);
        assertSame(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(app.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Play", button(2).title.toString());
    }

    @Test
    public void podcastLockScreenControlsNeedASelectedPodcast() {
        Context context = RuntimeEnvironment.getApplication();
        // No podcast is selected here, so both controls must be ignored: no service start is
        // queued and no event is logged.
        for (String action : new String[] {"PLAY", "STOP"}) {
            context.sendBroadcast(new Intent(context, NotificationPodcastPlayerBroadcastReceiver.class)
                    .setAction("com.quarotor.uscountry1033.BROADCAST_PLAYER_" + action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertTrue(events().isEmpty());
    }
}
