/*
 * Serves as an ExoPlayer audio processor that multiplies each 16-bit sample by its channel's gain
 * and clamps the result to the 16-bit range. setChannelVolume may be called while audio is
 * processed, and each buffer uses the array read at its start.
 */
package com.mp3.music.player.invenio.musicplayer.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Scales 16-bit PCM by a volume per channel: channel i gets volume[i % volume.length]. Other
 * encodings pass by untouched.
 */
public class CustomAudioProcessor extends BaseAudioProcessor {
    private volatile float[] channelVolume;

    public void setChannelVolume(float[] volume) {
        channelVolume = volume;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            // Returning NOT_SET makes BaseAudioProcessor treat the processor as inactive for that
            // format, so ExoPlayer bypasses it.
            return AudioFormat.NOT_SET;
        }
        return inputAudioFormat;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int remaining = inputBuffer.remaining();
        if (remaining == 0) {
            return;
        }
        // Output is the same byte size as the input, since each sample is rewritten one for one.
        ByteBuffer buffer = replaceOutputBuffer(remaining);
        // Read once, so a volume change cannot switch arrays in the middle of a buffer.
        float[] volume = channelVolume;
        int channels = inputAudioFormat.channelCount;
        inputBuffer.order(ByteOrder.nativeOrder());
        // The sample index restarts with each buffer, so the channel mapping assumes every buffer
        // begins with channel 0.
        int sample = 0;
        while (inputBuffer.remaining() >= 2) {
            short value = inputBuffer.getShort();
            if (volume != null) {
                // In stereo with {1.0, 0.5}, sample 0 (left) is scaled by 1.0 and sample 1 (right)
                // by 0.5; a one-element array applies to every channel.
                float scaled = value * volume[(sample % channels) % volume.length];
                // Clamping stops wrap-around: 20000 at gain 2.0 gives 40000, which becomes 32767.
                value = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            }
            buffer.putShort(value);
            sample++;
        }
        // Flipping makes the written samples readable by the next stage.
        buffer.flip();
    }
}
