package com.mp3.music.player.invenio.musicplayer.player.audioeffects;

/**
 * Effects bound to the audio session of one player. init moves them to a new session, release
 * frees them.
 */
public abstract class AudioEffects {
    protected int sessionId = -1;

    public void init(int session) {
        sessionId = session;
    }

    public void release() {
        sessionId = -1;
    }

    public String getSettingsStringForDebug() {
        return getClass().getSimpleName() + ":" + sessionId;
    }
}
