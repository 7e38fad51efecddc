/*
 * Turns player and podcast events into FirebaseAnalytics events: each public method names the
 * event and passes its action to log, which adds the origin and the podcast's show and title when
 * they are given.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

/**
 * Logs the player events through FirebaseAnalytics, each value cut to fit analytics' 100 characters.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static final Analytics instance = new Analytics();

    public static Analytics getInstance(Context context) {
        return instance;
    }

    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String origin, Context context) {

        log(context, "podcast", action, origin, podcast);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String origin, GenericPodcast podcast, Context context) {

        // The enum name lowercased, so AUDIO_PLAYBACK is logged as audio_playback.
        log(context, "podcast_player", event.name().toLowerCase(), origin, podcast);
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String origin, Context context) {

        log(context, "streaming_player", action, origin, null);
    }

    private void log(Context context, String event, String action, String origin, GenericPodcast podcast) {

        Bundle params = new Bundle();
        params.putString("action", action);

        // Truncating to 97 keeps a value within 100 characters once "..." is added: a
        // 120-character origin becomes its first 97 characters plus "...".
        if (origin != null)
            params.putString("origin", Utility.truncate(origin, 97));

        if (podcast != null) {
            params.putString("show", Utility.truncate(podcast.getShow(), 97));
            params.putString("title", Utility.truncate(podcast.getTitle(), 97));
        }

        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }
}
