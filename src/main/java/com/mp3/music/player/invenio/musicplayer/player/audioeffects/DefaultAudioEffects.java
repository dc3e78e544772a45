package com.mp3.music.player.invenio.musicplayer.player.audioeffects;

import com.mp3.music.player.invenio.musicplayer.player.CustomPlayer;

/**
 * Effects of the system and ExoPlayer based players, on the session the player reports.
 */
public class DefaultAudioEffects extends AudioEffects {
    public DefaultAudioEffects(CustomPlayer player) {
    }
}
