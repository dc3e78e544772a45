/*
 * Gives album and artist grids a GridLayoutManager subtype, built from a context and a column
 * count.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The grids' layout manager (albums, artists).
 */
public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
