/*
 * Runs one MediaPlayer per service for a stream or a podcast, steered by start commands: PLAY
 * builds a fresh player, prepares it asynchronously and starts it when ready, while STOP, a
 * missing URL, completion or an error all go through stop. Subclasses supply the URL, player type,
 * title and notification receiver. While playing the service is in the foreground with a Stop
 * button; once stopped, its notification stays behind with a Play button and the app's playing
 * flag is cleared.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import java.io.IOException;

/**
 * Plays one audio URL on ACTION_PLAYER_PLAY and stops on ACTION_PLAYER_STOP, keeping the app's player
 * state and a notification whose button broadcasts the opposite command to the lock-screen receiver.
 */
public abstract class PlayerService extends Service {

    public static final String ACTION_PLAYER_PLAY = "com.quarotor.uscountry1033.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.uscountry1033.ACTION_PLAYER_STOP";

    private MediaPlayer mediaPlayer;

    protected abstract BrandedApplication.PlayerType getPlayerType();

    /** The audio to play, or null when there is none. */
    protected abstract String getAudioUrl();

    protected abstract String getNotificationTitle();

    /** The receiver that takes the notification button's broadcast. */
    protected abstract Class<? extends BroadcastReceiver> getReceiverClass();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as on a restart by the system, counts as a stop.
        boolean play = intent != null && ACTION_PLAYER_PLAY.equals(intent.getAction());

        // Started through startForegroundService, so startForeground comes first, stop included.
        startForeground(getNotificationId(), buildNotification(play));

        String url = getAudioUrl();
        if (play && url != null) {

            play(url);
        } else {

            stop();
        }

        // The system won't recreate the service after killing it; playback resumes only on a new
        // command.
        return START_NOT_STICKY;
    }

    private void play(String url) {

        // A second PLAY replaces the running player instead of leaving the old one playing.
        releasePlayer();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {

                player.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer player) {

                stop();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {

                stop();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and stop runs once.
                return true;
            }
        });

        BrandedApplication.getContext().setCurrentPlayer(getPlayerType());
        // Set before preparing, so the app counts as playing while the audio buffers; a failed
        // setDataSource reverts it through stop.
        BrandedApplication.getContext().setPlaying(true);

        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Releases the player and stops the service, leaving its notification with a Play button.
     */
    private void stop() {

        releasePlayer();

        BrandedApplication.getContext().setPlaying(false);

        // DETACH keeps the notification on screen after leaving the foreground, so the notify
        // below can replace it under the same id with the Play version.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification(false));
        stopSelf();
    }

    private void releasePlayer() {

        if (mediaPlayer != null) {

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private int getNotificationId() {

        // Gives 1 for LISTEN_LIVE and 2 for PODCASTS, so each player has its own notification and
        // the id is never 0, which startForeground rejects.
        return getPlayerType().ordinal() + 1;
    }

    private Notification buildNotification(boolean playing) {

        Intent buttonIntent = new Intent(this, getReceiverClass());
        // The button sends the opposite of the current state: a playing notification offers Stop,
        // a stopped one Play.
        buttonIntent.setAction(playing ? "com.quarotor.uscountry1033.BROADCAST_PLAYER_STOP" : "com.quarotor.uscountry1033.BROADCAST_PLAYER_PLAY");

        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.link_color))
                .setContentTitle(getNotificationTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, getString(playing ? R.string.stop : R.string.play),
                        PendingIntent.getBroadcast(this, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    @Override
    public void onDestroy() {

        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
