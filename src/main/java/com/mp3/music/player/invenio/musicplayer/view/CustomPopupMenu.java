package com.mp3.music.player.invenio.musicplayer.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Popup menu that is shown only while its activity is alive.
 */
public class CustomPopupMenu extends PopupMenu {

    public CustomPopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public void show(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            show();
        }
    }
}
