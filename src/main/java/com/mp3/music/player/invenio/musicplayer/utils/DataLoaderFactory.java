/*
 * Gives callers one place to get a loader, creating a new DataLoader on every call.
 */
package com.mp3.music.player.invenio.musicplayer.utils;

import com.mp3.music.player.invenio.CanCreateDataLoaderInstance;

public class DataLoaderFactory {

    public static DataLoader getLoader(CanCreateDataLoaderInstance owner) {
        return new DataLoader(owner);
    }
}
