/*
 * Maps lock-screen player broadcasts to StreamService commands: stop sends ACTION_PLAYER_STOP and
 * logs "pause", play sends ACTION_PLAYER_PLAY and logs "play", both with origin "lock screen". Any
 * other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        if(context == null)
            return;

        if (intent == null)
            return;

        if (intent.getAction().equals("com.quarotor.uscountry1033.BROADCAST_PLAYER_STOP")){
            //Stop player
            Intent stopIntent = new Intent( context, StreamService.class );
            stopIntent.setAction( "com.quarotor.uscountry1033.ACTION_PLAYER_STOP" );
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that, so a command from a receiver can start the service while the app is in
            // the background.
            ContextCompat.startForegroundService(context, stopIntent );

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);

        }else if (intent.getAction().equals("com.quarotor.uscountry1033.BROADCAST_PLAYER_PLAY")){
            //Start player
            Intent startIntent = new Intent( context, StreamService.class );
            startIntent.setAction( "com.quarotor.uscountry1033.ACTION_PLAYER_PLAY" );

            ContextCompat.startForegroundService (context, startIntent );

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);

        }

    }
}
