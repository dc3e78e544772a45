package com.mp3.music.player.invenio.musicplayer.player.audioeffects;

import com.mp3.music.player.invenio.musicplayer.player.CustomPlayer;

/**
 * Effects of the AudioTrack player, on the session of its output track.
 */
public class FFmpegAudioEffects extends AudioEffects {
    public FFmpegAudioEffects(CustomPlayer player) {
    }
}
