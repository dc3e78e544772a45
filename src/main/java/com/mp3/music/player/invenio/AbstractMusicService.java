package com.mp3.music.player.invenio;

import android.app.Service;

import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.services.MusicServiceCallback;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base of the music service: the players report to it, and it tells the listeners registered with
 * the application's service helper about playback events.
 */
public abstract class AbstractMusicService extends Service {
    protected final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * The playing track reached its end.
     */
    public abstract void onCompletion();

    /**
     * The player failed after it was prepared.
     */
    public abstract void onError();

    /**
     * Drops the player; the next track gets a new one.
     */
    public abstract void releaseObjects(int reason);

    /**
     * Sends the event to every listener. A listener may unregister itself while it is told, so a
     * copy of the set is walked.
     */
    protected void sendPlaybackEvent(Track track, int event) {
        HashSet<MusicServiceCallback> callbacks = RingtoneApplication.getApplicationInstance().getMusicServiceHelper().getCallbacksSet(this);
        if (callbacks == null) {
            return;
        }
        for (MusicServiceCallback callback : new ArrayList<>(callbacks)) {
            callback.onPlaybackEvent(track, event);
        }
    }
}
