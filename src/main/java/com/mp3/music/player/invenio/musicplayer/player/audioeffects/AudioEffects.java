package com.mp3.music.player.invenio.musicplayer.player.audioeffects;

import com.mp3.music.player.invenio.musicplayer.player.CustomPlayer;

/**
 * Effects bound to the audio session of one player. init moves them to a new session, release
 * frees them.
 */
public abstract class AudioEffects {
    protected final CustomPlayer player;
    protected int sessionId = -1;

    public AudioEffects(CustomPlayer player) {
        this.player = player;
    }

    public void init(int session) {
        sessionId = session;
    }

    public void release() {
        sessionId = -1;
    }

    public String getSettingsStringForDebug() {
        return getClass().getSimpleName() + ":" + player.getId() + ":" + sessionId;
    }
}
