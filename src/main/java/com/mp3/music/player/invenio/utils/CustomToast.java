/*
 * One place where the application makes its toasts; it passes the arguments straight to
 * Toast.makeText.
 */
package com.mp3.music.player.invenio.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * The application's toasts.
 */
public class CustomToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
