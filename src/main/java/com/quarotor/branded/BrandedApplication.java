/*
 * Keeps in-process state that MainActivity, the player services and the push handling read and
 * write, and sets up what they need at start: the notification channel and the image loader. The
 * services record which player is current and whether it plays, PodcastService reads the selected
 * podcast, and MainActivity marks whether its chat section is in front. All of it lives in memory
 * only.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.GenericPodcast;

/**
 * Holds the app-wide player state that the listen-live bar, the services and the receivers share.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTEN_LIVE, PODCASTS }

    /**
     * Assigned in onCreate, so getContext returns null before the application has been created.
     */
    private static BrandedApplication context;

    /**
     * Null until a player service first plays.
     */
    private PlayerType currentPlayer;
    private boolean playing;
    private GenericPodcast selectedPodcast;
    private boolean onChatScreen;

    public static BrandedApplication getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        // Channels exist from Android O on; PlayerService builds its notifications with this same
        // channel id, so the two must match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // ParseReceiver loads the pictures of pushes with "media-url" through it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public GenericPodcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(GenericPodcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }
}
