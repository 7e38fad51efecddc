package com.quarotor.branded.helper;

import android.content.Context;

import com.quarotor.branded.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Utility {

    public static int pixelsFromDP(Context context, int dp) {

        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Text that fits is returned unchanged; longer text is cut to max characters followed by "...".
     */
    public static String truncate(String text, int max) {

        if (text.length() <= max)
            return text;

        return text.substring(0, max) + "...";
    }

    /**
     * Opens the section that an app:// link names (app://listenlive, app://podcasts, app://chat/Show%20Name)
     * in the given activity. A non-empty title replaces the section's own; the show name, when null, is
     * taken from the link's second part.
     */
    public static void deepLink(String url, String title, MainActivity activity, String showName) {

        if (url == null || !url.startsWith("app://"))
            return;

        String[] params = url.substring("app://".length()).split("/");

        if (showName == null && params.length > 1 && !params[1].isEmpty()) {

            try {
                showName = URLDecoder.decode(params[1], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        activity.showSection(params[0], title, showName);
    }
}
