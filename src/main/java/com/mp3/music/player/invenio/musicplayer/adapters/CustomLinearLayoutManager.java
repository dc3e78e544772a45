/*
 * Gives vertical entity lists a LinearLayoutManager subtype, built from a context alone.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical lists' layout manager.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
