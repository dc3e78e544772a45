package com.mp3.music.player.invenio.musicplayer.services;

import com.mp3.music.player.invenio.musicplayer.models.Track;

/**
 * Listener of the music service. Events: 1 new song, 2 resumed, 3 stopped, 4 paused, 5 mode
 * changed, 6 and 8 rebuild, 7 closing, 10 refresh. A null song means the listener is unregistered.
 */
public interface MusicServiceCallback {
    void onPlaybackEvent(Track song, int event);
}
