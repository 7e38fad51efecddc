/*
 * Plays whichever podcast is selected in the application at the time of each start command,
 * titling the notification with that episode.
 */
package com.quarotor.branded.service;

import android.content.BroadcastReceiver;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the audio of the app's selected podcast.
 */
public class PodcastService extends PlayerService {

    @Override
    protected BrandedApplication.PlayerType getPlayerType() {
        return BrandedApplication.PlayerType.PODCASTS;
    }

    @Override
    protected String getAudioUrl() {
        // With no podcast selected the URL is null, so a PLAY command goes straight to stop.
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        return podcast == null ? null : podcast.getAudioUrl();
    }

    @Override
    protected String getNotificationTitle() {
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // Falls back to the app name when nothing is selected, since the notification is built
        // even for a stop.
        return podcast == null ? getString(R.string.app_name) : podcast.getTitle();
    }

    @Override
    protected Class<? extends BroadcastReceiver> getReceiverClass() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
