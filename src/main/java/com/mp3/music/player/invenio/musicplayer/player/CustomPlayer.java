/*
 * Common base for the application's playback engines. Each subclass has a fixed id, holds an
 * AudioEffects object bound to its audio session, and reports playback events to the service given
 * to initialize. Callers call initialize, then set a data source, then prepare, and wait for the
 * prepare callback before start, seek or duration queries.
 */
package com.mp3.music.player.invenio.musicplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mp3.music.player.invenio.AbstractMusicService;
import com.mp3.music.player.invenio.musicplayer.player.audioeffects.AudioEffects;

import java.io.FileDescriptor;

/**
 * Base of the players MediaPlayerWrapper holds. prepare answers its callback once with a Message
 * whose obj is {threadName, "empty" or the error text}; arg1 stays 0 on success.
 */
public abstract class CustomPlayer {
    /**
     * Constant per engine type, passed up by each subclass; it tells which kind of player an
     * instance is.
     */
    private final int id;
    protected AudioEffects audioEffects;
    protected AbstractMusicService serviceCallback;

    public CustomPlayer(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public AudioEffects getAudioEffects() {
        return audioEffects;
    }

    public void initialize(AbstractMusicService service) {
        // Kept for subclasses, which send completion and error events to it; it stays null until
        // this is called.
        serviceCallback = service;
    }

    protected abstract void release();

    protected abstract void stop() throws Exception;

    protected abstract int getCurrentPosition();

    protected abstract boolean isPlaying() throws Exception;

    protected abstract void start() throws Exception;

    protected abstract void pause() throws Exception;

    protected abstract void seekTo(int pos);

    protected abstract int getDuration();

    protected abstract void reset();

    /**
     * Answers through callback rather than by returning, so a caller must not start playback
     * before the message arrives.
     */
    protected abstract void prepare(String threadName, Handler.Callback callback);

    protected abstract void setDataSource(String path) throws Exception;

    protected abstract void setDataSource(Context context, Uri uri) throws Exception;

    protected abstract void setDataSource(FileDescriptor descriptor) throws Exception;

    protected abstract void additionalInit();

    protected abstract int getAudioSessionId();

    protected abstract int getBufferPercent();

    protected abstract boolean isInitialized();

    public abstract void applyaux(int id);
}
