/*
 * Shows a compact listen-now bar whose label, icon and click targets depend on which player the
 * application reports as current. Each time the fragment resumes, setupButtonState picks one of
 * three setups: default, live stream or podcasts. Each setup writes the scrolling label, sets a
 * play or pause icon, and wires the button and the surrounding widget to different actions. Button
 * taps toggle playback by sending play or stop action intents to StreamService or PodcastService
 * and swap the icon at once, while taps on the widget body deep-link into the live or podcasts
 * screen of MainActivity. Views are looked up once in onCreateView and reused by every later setup
 * call.
 */
package com.quarotor.branded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.model.OnAir;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

public class ListenLiveWidgetFragment extends Fragment {

    private View parentView;

    /**
     * Label showing either the first OnAir record's name or the selected podcast's show and title,
     * always upper-cased.
     */
    private TextView onAirTextView;
    /**
     * Single control whose label, icon and click listener are replaced on every resume.
     */
    private Button listenNowButton;

    /**
     * Whole widget container; in all three setups its click navigates to a screen and never
     * toggles playback.
     */
    private RelativeLayout listenLiveWidgetView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // attachToRoot is false because the fragment's host adds the returned view itself.
        parentView = layoutInflater.inflate(R.layout.fragment_listen_live_widget, viewGroup, false);

        listenNowButton = parentView.findViewById(R.id.listenNowButton);
        onAirTextView = parentView.findViewById(R.id.onAirTextView);
        // A TextView must be selected for marquee ellipsizing to scroll its text.
        onAirTextView.setSelected(true);

        listenLiveWidgetView = parentView.findViewById(R.id.listenLiveWidgetView);

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding the state here, not in onCreateView, lets the bar reflect playback started or
        // stopped while the fragment was not resumed.
        setupButtonState();
    }

    /**
     * A null player type selects the default setup, PODCASTS selects the podcast setup, and any
     * other non-null type is treated as the live stream.
     */
    private void setupButtonState() {

        if (BrandedApplication.getContext().getCurrentPlayer() != null) {

            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {

                setupPodcastsButton();
            } else {

                setupListenLiveButton();
            }

        } else {

            setupDefaultButton();
        }

    }

    private void setupDefaultButton() {

        // The default setup always shows the play icon, and both the button and the widget open
        // the live screen rather than starting playback.
        listenNowButton.setText(getString(R.string.listen_now));

        setPlayImage();

        // The first OnAir record supplies the label; if there is none or it is no longer valid,
        // the text view keeps whatever it showed before.
        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();
        if (onAir != null) {
            if (onAir.isValid()) {

                onAirTextView.setText(onAir.getName().toUpperCase());
            }
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                goListenLive();
            }

        });
        // Closing pairs with getDefaultInstance above; only the name string, already copied into
        // the view, is used after this.
        realm.close();

        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                goListenLive();
            }

        });


    }

    private void setupListenLiveButton() {

        // The icon follows the application's isPlaying flag, the button toggles the stream in
        // place, and the widget body opens the live screen.
        listenNowButton.setText(getString(R.string.now_playing));

        if (BrandedApplication.getContext().isPlaying()) {

            setPauseImage();
        } else {

            setPlayImage();
        }

        Realm realm = Realm.getDefaultInstance();
        OnAir onAir = realm.where(OnAir.class).findFirst();
        if (onAir != null) {
            if (onAir.isValid()) {

                onAirTextView.setText(onAir.getName().toUpperCase());
            }
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                playPauseListenLive();
            }

        });
        realm.close();

        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                goListenLive();
            }

        });


    }

    private void setupPodcastsButton() {

        listenNowButton.setText(getString(R.string.now_playing));

        if (BrandedApplication.getContext().isPlaying()) {

            setPauseImage();
        } else {

            setPlayImage();
        }

        // The podcast label comes from the application's selected podcast rather than Realm; with
        // no selection the label is left unchanged.
        GenericPodcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        if (podcast != null) {

            String onAirText = "";
            // getShow must not return null here. Example: show "Daily" and title "Ep 5" give
            // "DAILY: EP 5", while an empty show gives just "EP 5".
            if (!podcast.getShow().isEmpty()) {

                onAirText = podcast.getShow() + ": " + podcast.getTitle();
            } else {

                onAirText = podcast.getTitle();
            }
            onAirTextView.setText(onAirText.toUpperCase());
        }

        listenNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                playPausePodcasts();
            }

        });

        listenLiveWidgetView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                goPodcasts();
            }

        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    /**
     * Loads the play drawable, which must be a BitmapDrawable or the cast fails, scales it to 10
     * by 12 dp, tints it with link_color and puts it at the button's right side with 6 dp padding.
     */
    private void setPlayImage() {

        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.listen_live_player_play)).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));

        // From Lollipop a SRC_IN colour filter tints the drawable directly; older versions go
        // through DrawableCompat, whose wrap result must replace d before tinting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            d.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);

            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        } else {

            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d, getResources().getColor(R.color.link_color));

            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }

        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    /**
     * Mirrors setPlayImage with the pause drawable; sizes, tint and padding must stay in step so
     * the icon does not shift when toggling.
     */
    private void setPauseImage() {

        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.listen_live_player_pause)).getBitmap();
        Drawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, Utility.pixelsFromDP(getActivity(), 10), Utility.pixelsFromDP(getActivity(), 12), true));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            d.setColorFilter(getResources().getColor(R.color.link_color), PorterDuff.Mode.SRC_IN);

            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        } else {

            d = DrawableCompat.wrap(d);
            DrawableCompat.setTint(d, getResources().getColor(R.color.link_color));

            listenNowButton.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        }

        listenNowButton.setCompoundDrawablePadding(Utility.pixelsFromDP(getActivity(), 6));
    }

    /**
     * Both navigation helpers cast the host to MainActivity, so the fragment must be attached to
     * that activity.
     */
    private void goListenLive() {

        Utility.deepLink("app://listenlive", "", (MainActivity) getActivity(), null);
    }

    private void goPodcasts() {

        Utility.deepLink("app://podcasts", "", (MainActivity) getActivity(), null);
    }

    /**
     * The icon is switched at once from the current flag instead of waiting for the service to
     * report its new state.
     */
    private void playPauseListenLive() {

        if (BrandedApplication.getContext().isPlaying()) {

            stopStreamService();

            setPlayImage();

        } else {

            startStreamService();

            setPauseImage();
        }

    }

    /**
     * With no selected podcast nothing happens, so the service, icon and analytics are only
     * touched when there is something to play or pause. Each toggle logs two events: a generic
     * podcast event and a player event tagged "listen now bar" as its source.
     */
    private void playPausePodcasts() {

        if (BrandedApplication.getContext().isPlaying()) {

            if(BrandedApplication.getContext().getSelectedPodcast() != null) {

                stopPodcastService();

                setPlayImage();

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }

        } else {

            if(BrandedApplication.getContext().getSelectedPodcast() != null) {

                startPodcastService();

                setPauseImage();

                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                Analytics.getInstance(getActivity()).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "listen now bar", BrandedApplication.getContext().getSelectedPodcast(), getActivity());
            }
        }

    }

    /**
     * Play and stop are both sent as foreground start requests and differ only by their action
     * string.
     */
    private void startStreamService() {

        Intent startIntent = new Intent(getActivity(), StreamService.class);
        startIntent.setAction("com.quarotor.uscountry1033.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), startIntent);
    }

    private void stopStreamService() {

        Intent stopIntent = new Intent(getActivity(), StreamService.class);
        stopIntent.setAction("com.quarotor.uscountry1033.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), stopIntent);
    }

    /**
     * The podcast helpers send the same two action strings as the stream helpers, but to
     * PodcastService instead of StreamService.
     */
    private void startPodcastService() {

        Intent startIntent = new Intent(getActivity(), PodcastService.class);
        startIntent.setAction("com.quarotor.uscountry1033.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(), startIntent);
    }

    private void stopPodcastService() {

        Intent stopIntent = new Intent(getActivity(), PodcastService.class);
        stopIntent.setAction("com.quarotor.uscountry1033.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), stopIntent);
    }

}
