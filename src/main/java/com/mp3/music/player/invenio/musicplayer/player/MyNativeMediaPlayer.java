/*
 * Drives android.media.MediaPlayer for the CustomPlayer contract. initialize creates the
 * MediaPlayer and wires its prepared, error and completion listeners; prepare stores the caller's
 * callback, which those listeners answer through answer. The prepared flag, set only in
 * onPrepared, guards the queries that need a prepared player. After release the object needs
 * initialize again before any other call.
 */
package com.mp3.music.player.invenio.musicplayer.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mp3.music.player.invenio.AbstractMusicService;
import com.mp3.music.player.invenio.musicplayer.player.audioeffects.DefaultAudioEffects;

import java.io.FileDescriptor;

/**
 * CustomPlayer over android.media.MediaPlayer. The prepare callback is answered once, by
 * onPrepared or by an error; an error while preparing carries the MediaPlayer error code in arg1.
 */
public class MyNativeMediaPlayer extends CustomPlayer {
    public static final int ID = 1;
    private MediaPlayer mediaPlayer;
    /**
     * Non-null only while a prepare waits for its answer; the error listener uses it to tell a
     * prepare failure from a playback failure.
     */
    private Handler.Callback callback = null;
    private String threadName = "";
    /**
     * Cleared by stop, reset, release and errors; position, duration, seek, isPlaying and buffer
     * queries read it before touching the MediaPlayer.
     */
    private boolean prepared = false;

    MyNativeMediaPlayer() {
        super(ID);
        audioEffects = new DefaultAudioEffects(this);
    }

    @Override
    public void initialize(AbstractMusicService service) {
        super.initialize(service);
        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            // The effects are bound to the session on every successful prepare.
            audioEffects.init(mp.getAudioSessionId());
            answer(0, "empty");
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            // Before prepared the error answers prepare; later it goes to the service.
            if (callback != null) {
                // arg1 must not be 0, which means success, so a what of 0 becomes
                // MEDIA_ERROR_UNKNOWN; for example what 0 and extra 7 give arg1
                // MEDIA_ERROR_UNKNOWN and the text "0-_-7".
                answer(what == 0 ? MediaPlayer.MEDIA_ERROR_UNKNOWN : what, what + "-_-" + extra);
            } else if (serviceCallback != null) {
                serviceCallback.onError();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (serviceCallback != null) {
                serviceCallback.onCompletion();
            }
        });
    }

    private void answer(int error, String text) {
        if (callback != null) {
            Handler.Callback c = callback;
            // Cleared before handleMessage runs, so a prepare started from inside the handler
            // keeps its own callback and no prepare is answered twice.
            callback = null;
            Message message = new Message();
            message.obj = new Object[]{threadName, text};
            message.arg1 = error;
            c.handleMessage(message);
        }
    }

    @Override
    protected void release() {
        prepared = false;
        // Dropping the callback first means a pending prepare is never answered once the player is
        // released.
        callback = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        audioEffects.release();
        // isInitialized reports false from here until initialize builds a new MediaPlayer.
        mediaPlayer = null;
        serviceCallback = null;
    }

    @Override
    protected void stop() throws Exception {
        prepared = false;
        mediaPlayer.stop();
    }

    @Override
    protected int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    protected boolean isPlaying() throws Exception {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    protected void start() throws Exception {
        mediaPlayer.start();
    }

    @Override
    protected void pause() throws Exception {
        mediaPlayer.pause();
    }

    @Override
    protected void seekTo(int pos) {
        if (prepared) {
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    protected int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    protected void reset() {
        prepared = false;
        // A prepare still pending is abandoned without an answer; a later error then goes to the
        // service.
        callback = null;
        mediaPlayer.reset();
    }

    @Override
    protected void prepare(String threadName, Handler.Callback callback) {
        // The callback is stored before prepareAsync because onPrepared or onError answer it.
        this.callback = callback;
        this.threadName = threadName;
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A synchronous failure, such as preparing with no data source, is answered at once; a
            // null exception message shows as "null", e.g. "null-_-IllegalStateException".
            answer(MediaPlayer.MEDIA_ERROR_UNKNOWN, e.getMessage() + "-_-" + e.getClass().getSimpleName());
        }
    }

    @Override
    protected void setDataSource(String path) throws Exception {
        mediaPlayer.setDataSource(path);
    }

    @Override
    protected void setDataSource(Context context, Uri uri) throws Exception {
        mediaPlayer.setDataSource(context, uri);
    }

    @Override
    protected void setDataSource(FileDescriptor descriptor) throws Exception {
        mediaPlayer.setDataSource(descriptor);
    }

    @Override
    protected void additionalInit() {
    }

    @Override
    protected int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    protected int getBufferPercent() {
        // Local files are read whole, so anything prepared counts as fully buffered.
        return prepared ? 100 : 0;
    }

    @Override
    protected boolean isInitialized() {
        return mediaPlayer != null;
    }

    @Override
    public void applyaux(int id) {
        // Attaches the auxiliary effect with this id to the MediaPlayer's output.
        mediaPlayer.attachAuxEffect(id);
    }
}
