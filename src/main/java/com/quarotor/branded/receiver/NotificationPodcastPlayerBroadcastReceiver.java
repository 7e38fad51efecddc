/*
 * Maps lock-screen stop and play broadcasts to ACTION_PLAYER_STOP and ACTION_PLAYER_PLAY commands
 * for PodcastService, each followed by two analytics events. Both branches act only when the
 * application has a selected podcast; without one the broadcast is dropped and nothing is logged.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        if(context == null)
            return;

        if (intent == null)
            return;

        if (intent.getAction().equals("com.quarotor.uscountry1033.BROADCAST_PLAYER_STOP")){
            //Stop player

            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent stopIntent = new Intent( context, PodcastService.class );
                stopIntent.setAction("com.quarotor.uscountry1033.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, stopIntent );

                // Each tap logs two events: a podcast event with no third argument, then a player
                // event tagged AUDIO_PAUSE with origin "lock screen".
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause",
                                                                            BrandedApplication.getContext().getSelectedPodcast(),
                                                                            null,
                                                                            context);

                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
                                                                                "lock screen", BrandedApplication.getContext().getSelectedPodcast(),
                                                                                context);
            }

        }else if (intent.getAction().equals("com.quarotor.uscountry1033.BROADCAST_PLAYER_PLAY")){

            // Play follows the same steps as stop, with "play" and AUDIO_PLAYBACK in place of
            // "pause" and AUDIO_PAUSE.
            if (BrandedApplication.getContext().getSelectedPodcast() != null){
                //Start player
                Intent startIntent = new Intent( context, PodcastService.class );
                startIntent.setAction("com.quarotor.uscountry1033.ACTION_PLAYER_PLAY");
                // ContextCompat picks startForegroundService on Android O and later, so the
                // service can be started from this receiver while the app is in the background.
                ContextCompat.startForegroundService (context, startIntent );

                Analytics.getInstance(context).trackFirebasePodcastEvent("play",
                                                                            BrandedApplication.getContext().getSelectedPodcast(),
                                                                            null,
                                                                            context);

                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK,
                                                                                "lock screen", BrandedApplication.getContext().getSelectedPodcast(),
                                                                                context);
            }

        }

    }
}
