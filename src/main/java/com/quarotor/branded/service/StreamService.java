/*
 * Plays the live stream from the stream_url resource under the app's name, with
 * NotificationPlayerBroadcastReceiver taking the notification button.
 */
package com.quarotor.branded.service;

import android.content.BroadcastReceiver;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the live stream, whose URL is the stream_url setting.
 */
public class StreamService extends PlayerService {

    @Override
    protected BrandedApplication.PlayerType getPlayerType() {
        return BrandedApplication.PlayerType.LISTEN_LIVE;
    }

    @Override
    protected String getAudioUrl() {
        // A resource string is never null, so unlike podcasts a PLAY command always reaches play.
        return getString(R.string.stream_url);
    }

    @Override
    protected String getNotificationTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected Class<? extends BroadcastReceiver> getReceiverClass() {
        return NotificationPlayerBroadcastReceiver.class;
    }
}
