/*
 * Robolectric tests of the listen-live bar inside MainActivity. Each test first sets the
 * application's player state or a Realm on-air record, starts the activity, then clicks the bar's
 * button or the bar itself and checks the texts shown, the pause or play icon, the service intent
 * sent and the FirebaseAnalytics events logged. Robolectric builds a new application for each
 * test, so state set in one does not carry over.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListenLiveWidgetFragmentTest {

    /**
     * setup runs the activity through create, start and resume; idling the main looper then runs
     * the work those steps posted.
     */
    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> events() {
        List<String> events = new ArrayList<>();
        // Reads the lines logged under the FirebaseAnalytics tag in order, which the podcast test
        // matches against whole event lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        return events;
    }

    // The pause icon is a square, so its top right is filled; the play triangle's is empty.
    private static boolean showsPause(Activity activity) {
        // Index 2 of the compound drawables is the one right of the text; the pixel two in from
        // the right edge on row 1 is read, and an alpha above 128 counts as filled.
        Bitmap icon = ((BitmapDrawable) ((TextView) activity.findViewById(R.id.listenNowButton)).getCompoundDrawables()[2]).getBitmap();
        return Color.alpha(icon.getPixel(icon.getWidth() - 2, 1)) > 128;
    }

    private static Intent nextStartedService() {
        // Each call takes the next started service off the queue, returning null when none was
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void startShowsDefaultBarThatOpensLiveScreen() {
        OnAir onAir = new OnAir();
        onAir.setName("Morning Show");
        Realm.getDefaultInstance().copyToRealm(onAir);

        MainActivity activity = start(null);
        // With no current player the button reads "listen now", and the on-air name comes from
        // Realm in upper case.
        assertEquals("listen now", text(activity, R.id.listenNowButton));
        assertEquals("MORNING SHOW", text(activity, R.id.onAirTextView));
        assertFalse(showsPause(activity));

        click(activity, R.id.listenNowButton);
        assertEquals("Listen Live", text(activity, R.id.sectionTextView));

        MainActivity other = start(null);
        click(other, R.id.listenLiveWidgetView);
        assertEquals("Listen Live", text(other, R.id.sectionTextView));
    }

    @Test
    public void liveStreamBarTogglesStreamService() {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTEN_LIVE);
        BrandedApplication.getContext().setPlaying(true);

        MainActivity activity = start(null);
        assertEquals("now playing", text(activity, R.id.listenNowButton));
        assertTrue(showsPause(activity));

        click(activity, R.id.listenNowButton);
        Intent intent = nextStartedService();
        assertEquals("com.quarotor.branded.service.StreamService", intent.getComponent().getClassName());
        assertEquals("com.quarotor.uscountry1033.ACTION_PLAYER_STOP", intent.getAction());
        assertFalse(showsPause(activity));

        // Robolectric only records started services without running them, so the playing flag that
        // StreamService's stop would clear is cleared by hand before the next click.
        BrandedApplication.getContext().setPlaying(false);
        click(activity, R.id.listenNowButton);
        assertEquals("com.quarotor.uscountry1033.ACTION_PLAYER_PLAY", nextStartedService().getAction());
        assertTrue(showsPause(activity));

        click(activity, R.id.listenLiveWidgetView);
        assertEquals("Listen Live", text(activity, R.id.sectionTextView));
    }

    @Test
    public void podcastBarTogglesPodcastServiceAndLogsEvents() {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setSelectedPodcast(new GenericPodcast("Weekend Show", "Episode 1", "http://localhost/1.mp3"));

        MainActivity activity = start(null);
        // The playing flag is left false here, and the button still reads "now playing".
        assertEquals("now playing", text(activity, R.id.listenNowButton));
        assertEquals("WEEKEND SHOW: EPISODE 1", text(activity, R.id.onAirTextView));

        click(activity, R.id.listenNowButton);
        Intent intent = nextStartedService();
        assertEquals("com.quarotor.branded.service.PodcastService", intent.getComponent().getClassName());
        assertEquals("com.quarotor.uscountry1033.ACTION_PLAYER_PLAY", intent.getAction());
        assertTrue(showsPause(activity));
        // Two events in order: "podcast" with action play and no origin field, then
        // "podcast_player", whose AUDIO_PLAYBACK Analytics logs as audio_playback, with origin
        // "listen now bar".
        assertEquals(List.of("podcast action=play show=Weekend Show title=Episode 1",
                "podcast_player action=audio_playback origin=listen now bar show=Weekend Show title=Episode 1"), events());

        click(activity, R.id.listenLiveWidgetView);
        assertEquals("Podcasts", text(activity, R.id.sectionTextView));
    }

    @Test
    public void podcastBarWithEmptyShowOrNoPodcast() {
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        BrandedApplication.getContext().setSelectedPodcast(new GenericPodcast("", "Episode 2", "http://localhost/2.mp3"));

        MainActivity activity = start(null);
        // With an empty show the text is the title alone, with no ": " separator.
        assertEquals("EPISODE 2", text(activity, R.id.onAirTextView));

        BrandedApplication.getContext().setSelectedPodcast(null);
        // With no podcast selected the click starts no service, keeps the play icon and logs no
        // events.
        click(activity, R.id.listenNowButton);
        assertNull(nextStartedService());
        assertFalse(showsPause(activity));
        assertTrue(events().isEmpty());
    }
}
