package com.quarotor.branded.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.ListenLiveWidgetFragment;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.parsepush.ParseReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the section that an app:// link names, with the listen-live bar at the bottom.
 */
public class MainActivity extends FragmentActivity {

    private TextView sectionTextView;
    private String section;
    private boolean resumed;

    // Chat pushes that arrive while the chat section is in front come here instead of as notifications.
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // With no deepLinkShowName extra the show name stays null and only the section's own
            // title is shown.
            Utility.deepLink("app://chat", "", MainActivity.this, intent.getStringExtra("deepLinkShowName"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        sectionTextView = findViewById(R.id.sectionTextView);

        // On recreation the fragment manager restores the bar itself, so adding it again would put
        // in a second one.
        if (savedInstanceState == null) {

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.listenLiveBar, new ListenLiveWidgetFragment())
                    .commit();
        }

        followPush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so getIntent returns this push rather than the one that first
        // created the activity.
        setIntent(intent);
        followPush(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(ParseReceiver.ACTION_RESP_MESSAGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only between onResume and onPause, so chat broadcasts reach the activity only
        // while it is in front.
        registerReceiver(messageReceiver, filter);

        resumed = true;
        BrandedApplication.getContext().setOnChatScreen("chat".equals(section));
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(messageReceiver);

        resumed = false;
        BrandedApplication.getContext().setOnChatScreen(false);
    }

    /**
     * Opened from a push, follows the "url" of its Parse payload.
     */
    private void followPush(Intent intent) {

        String data = intent.getStringExtra("com.parse.Data");
        if (data == null)
            return;

        try {
            Utility.deepLink(new JSONObject(data).optString("url"), "", this, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows listenlive, podcasts or chat; other sections are left alone.
     */
    public void showSection(String section, String title, String showName) {

        int name;
        switch (section) {
            case "listenlive": name = R.string.section_listenlive; break;
            case "podcasts": name = R.string.section_podcasts; break;
            case "chat": name = R.string.section_chat; break;
            default: return;
        }

        // For example, section "chat", an empty title and show name "Morning Show" give "Chat:
        // Morning Show".
        String text = title == null || title.isEmpty() ? getString(name) : title;
        sectionTextView.setText(showName == null ? text : text + ": " + showName);

        this.section = section;
        BrandedApplication.getContext().setOnChatScreen(resumed && "chat".equals(section));
    }
}
