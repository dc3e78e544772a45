/*
 * Builds ExoPlayer renderers whose audio output is a DefaultAudioSink fed through the processors
 * that buildAudioProcessors returns, so a subclass overrides that method to put its own processors
 * into the chain.
 */
package com.mp3.music.player.invenio.musicplayer.player;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

/**
 * Renderers whose audio sink runs the processors buildAudioProcessors returns.
 */
public class CustomDefaultRenderersFactory extends DefaultRenderersFactory {

    public CustomDefaultRenderersFactory(Context context) {
        super(context);
    }

    /**
     * No processors by default, so audio reaches the sink unchanged.
     */
    protected AudioProcessor[] buildAudioProcessors() {
        return new AudioProcessor[0];
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        // Only the float output flag is passed on; the playback-params and offload flags are not
        // used here.
        return new DefaultAudioSink(AudioCapabilities.getCapabilities(context), buildAudioProcessors(), enableFloatOutput);
    }
}
