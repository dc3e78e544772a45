package com.mp3.music.player.invenio.musicplayer.player.audioeffects;

import com.mp3.music.player.invenio.musicplayer.player.CustomPlayer;

/**
 * Effects of the ExoPlayer based player, on the session ExoPlayer reports.
 */
public class DefaultAudioEffects extends AudioEffects {
    public DefaultAudioEffects(CustomPlayer player) {
        super(player);
    }
}
