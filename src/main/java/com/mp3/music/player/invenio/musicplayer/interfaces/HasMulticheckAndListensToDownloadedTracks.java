/*
 * Lets callers select all, cancel or query multi-select, and push download results or data changes
 * into an adapter without knowing its concrete type.
 */
package com.mp3.music.player.invenio.musicplayer.interfaces;

import com.mp3.music.player.invenio.musicplayer.models.Entity;

public interface HasMulticheckAndListensToDownloadedTracks {
    void selectAll();

    void cancelMultycheck();

    boolean inMulticheckedMode();

    void notifyTrackWasDownloaded(int resultCode, int downloadedPlaylistPosition, Entity downloadedTrackWithoutSource);

    void refreshAdapter(Entity entity, int action, String message);
}
