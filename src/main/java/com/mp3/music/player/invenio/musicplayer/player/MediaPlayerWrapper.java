/*
 * Owns one CustomPlayer chosen by ID and forwards each call to it. The service passed to the
 * constructor is handed to the player and also receives stop failures. initialize must run before
 * the forwarding methods, because most of them use player without a null check. A request for the
 * AudioTrackPlayer ID is served by an ExoPlayer, and the stored ID is changed to match.
 */
package com.mp3.music.player.invenio.musicplayer.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.mp3.music.player.invenio.AbstractMusicService;
import com.mp3.music.player.invenio.musicplayer.player.audioeffects.AudioEffects;
import com.mp3.music.player.invenio.utils.LoadLibrary;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.FileDescriptor;

public class MediaPlayerWrapper {
    /**
     * Values put in Message.arg1 by the players' prepare callbacks to flag a failure.
     */
    public static final int AUDIO_TRACK_ERROR = 65477;
    public static final int EXO_PLAYER_ERROR = 65464;

    /**
     * Reports the native player until initialize sets another ID.
     */
    private int currentPlayerID = MyNativeMediaPlayer.ID;
    private CustomPlayer player;
    private AbstractMusicService serviceCallback;

    public MediaPlayerWrapper(AbstractMusicService callback) {
        serviceCallback = callback;
    }

    public boolean isUseExoPlayer() {
        return currentPlayerID == MyExoPlayer.ID || currentPlayerID == MyExoPlayer.ID;
    }

    public boolean isUseAudioTrackPlayer() {
        return currentPlayerID == AudioTrackPlayer.ID;
    }

    public boolean isUseNativePlayer() {
        return currentPlayerID == MyNativeMediaPlayer.ID;
    }

    public void release() {
        if (player != null) {
            player.release();
        }
        player = null;
    }

    /**
     * Returns true when stopping failed, after asking the service to release its objects with code
     * 12; false means the stop succeeded.
     */
    public boolean stop() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
            serviceCallback.releaseObjects(12);
            return true;
        }
        return false;
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public boolean isPlaying() {
        // Guarded, so it is safe to call before initialize or after release.
        if (!isInitialized()) {
            return false;
        }
        try {
            return player.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void start() throws Exception {
        player.start();
    }

    public void pause() throws Exception {
        player.pause();
    }

    public boolean isInitialized() {
        return player != null && player.isInitialized();
    }

    /**
     * Releases any previous player before creating the new one, so only one engine holds audio
     * resources. Unknown IDs fall back to the native player. The service is attached only after
     * the switch, whatever player was picked.
     */
    public void initialize(int playerID) {
        currentPlayerID = playerID;
        if (player != null) {
            player.release();
            player = null;
        }

        switch (playerID) {
            case MyExoPlayer.ID: {
                player = new MyExoPlayer();
                break;
            }
            case MyNativeMediaPlayer.ID: {
                player = new MyNativeMediaPlayer();
                break;
            }
            case AudioTrackPlayer.ID: {
                // the audio track player is replaced by ExoPlayer
                LoadLibrary.getInstance().isLibAvailable("playyy");
                player = new MyExoPlayer();
                // Rewritten so isUseExoPlayer is true and isUseAudioTrackPlayer is false after
                // this branch.
                currentPlayerID = MyExoPlayer.ID;
                break;
            }
            default:
                player = new MyNativeMediaPlayer();
        }
        player.initialize(serviceCallback);
        Utils.logForDebug(getClass().getSimpleName(), "player " + player);
    }

    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    public int getDuration() {
        // Returns 0 rather than calling an absent or unready player.
        if (!isInitialized()) {
            return 0;
        }
        return player.getDuration();
    }

    public void reset() {
        player.reset();
    }

    public void setDataSource(String path) throws Exception {
        player.setDataSource(path);
    }

    public void setDataSource(Context context, Uri uri) throws Exception {
        player.setDataSource(context, uri);
    }

    public void setDataSource(FileDescriptor descriptor) throws Exception {
        player.setDataSource(descriptor);
    }

    public void prepare(String threadName, Handler.Callback callback) {
        player.prepare(threadName, callback);
    }

    public void additionalInit() {
        player.additionalInit();
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public int getBufferPercent() {
        if (!isInitialized()) {
            return 0;
        }
        return player.getBufferPercent();
    }

    /**
     * Returns -1 without a player; otherwise returns the player's own ID, which a MyExoPlayer
     * built with the int constructor sets to that int.
     */
    public int getId() {
        if (player == null) {
            return -1;
        }
        return player.getId();
    }

    public AudioEffects getAudioEffects() {
        // Returns null until a player exists and reports itself initialized.
        if (isInitialized()) {
            return player.getAudioEffects();
        }
        return null;
    }
}
