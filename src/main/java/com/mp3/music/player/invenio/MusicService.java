/*
 * Plays the tracks the application's service helper hands it, one MediaPlayerWrapper at a time,
 * and reports each step to the listeners through sendPlaybackEvent. A play request resets or
 * re-creates the player, sets the data source and prepares it asynchronously. onPrepared starts
 * the player only when its answer belongs to the latest request, which the preparing thread name
 * tracks. songList decides what previous and next mean, and the end of a track moves on to the
 * next one. Each state change rebuilds the foreground notification, whose buttons come back as
 * intents to onStartCommand.
 */
package com.mp3.music.player.invenio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.player.AudioTrackPlayer;
import com.mp3.music.player.invenio.musicplayer.player.MediaPlayerWrapper;
import com.mp3.music.player.invenio.musicplayer.player.MyNativeMediaPlayer;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.Utils;

import java.util.Locale;

/**
 * Plays the tracks of the list the screens hand it (the entity source, or the filtered list
 * while a search is active) and keeps a foreground notification with previous, play-pause, next
 * and close. Events to the listeners: 6 new track shown, 1 new track playing, 2 resumed, 4
 * paused, 3 stopped, 5 mode, 7 closed.
 */
public class MusicService extends AbstractMusicService {

    /**
     * Handed to every client in onBind; clients reach this service through getService.
     */
    private final IBinder musicBind = new MusicBinder();
    /**
     * Created once in onCreate and reused; playSong initializes it again only when it isn't
     * initialized or is of the wrong kind.
     */
    private MediaPlayerWrapper player;
    private ListHolder<? extends Track> songList;
    private Entity entitySource;
    private boolean filteredSource = false;
    /**
     * The current track. It stays set after a failure or at the end of the list; of the shown
     * methods, only closePlayback clears it.
     */
    private Track song;
    /**
     * True from the start of playSong until the prepare answer arrives, the playback fails or the
     * player is released.
     */
    private boolean preparing = false;
    /**
     * Name of the latest prepare request; onPrepared drops answers that carry any other name.
     */
    private String preparingThreadName = "";
    /**
     * Grows with each playSong, so each prepare gets a new name: prepare_1, prepare_2 and so on.
     */
    private int prepareCount = 0;
    /**
     * Kept between notifications: it is handed back to Utils.resolveNotificationChannel and its
     * result is stored again.
     */
    private Object notificationChannel;

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayerWrapper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * Receives the notification's actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action that matches none below does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (AbstractApplication.AbstractMusicServiceHelper.PLAY_PAUSE.equals(action)) {
            if (song != null) {
                // as the bar's play button: the same track pauses, resumes or starts again
                RingtoneApplication.getApplicationInstance().getMusicServiceHelper().playSong(song);
            }
        } else if (AbstractApplication.AbstractMusicServiceHelper.PLAY_NEXT.equals(action)) {
            playNext();
        } else if (AbstractApplication.AbstractMusicServiceHelper.PLAY_PREV.equals(action)) {
            playPrevious();
        } else if (AbstractApplication.AbstractMusicServiceHelper.CLOSE_NOTIF.equals(action)) {
            closePlayback();
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until it
        // is started or bound again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before the notification is removed; reason 0 shows only in the
        // debug log.
        releaseObjects(0);
        stopForeground();
        super.onDestroy();
    }

    /**
     * A null list means the entity's own tracks (null entity: all tracks); a list is the adapter's
     * filtered list and is kept as it is.
     */
    public void setEntitySourceForSongList_OR_filteredList(Entity entityObject, Track track, ListHolder listHolder, boolean fromMetadatasBaseActivity) {
        entitySource = entityObject;
        filteredSource = listHolder != null;
        songList = filteredSource ? listHolder : loadSongList(entityObject);
    }

    public void refreshSongListByEntitySource() {
        if (!filteredSource) {
            songList = loadSongList(entitySource);
        }
    }

    private ListHolder<? extends Track> loadSongList(Entity entity) {
        return RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getCurrentSongListLocal(entity);
    }

    public ListHolder<? extends Track> getCurrentTrackList() {
        return songList;
    }

    public int getCurrentTrackPosition(Track track) {
        return songList == null ? -1 : songList.indexOf(track);
    }

    public boolean isCurrentSongFromCurrentList() {
        return song != null && songList != null && songList.contains(song);
    }

    /**
     * reason tells which branch of the helper asked: 1 no current song, 2 switch while playing,
     * 3 same track restarted, 4 other track while stopped.
     */
    public void playSong(int reason, Track track) {
        Utils.logForDebug(LOG_TAG, "PLAY " + reason + " " + track.getPath());
        // Switching to another track tells the listeners that the old one stopped. A track with
        // the same id is restarted without that event.
        if (song != null && song.getLongId() != track.getLongId()) {
            sendPlaybackEvent(song, 3);
        }
        song = track;
        int playerId = resolvePlayerId(track);
        // reset keeps the player when it is already of the kind this track needs; otherwise
        // initialize builds the other kind, e.g. for a .wma after an mp3 on the native player.
        if (player.isInitialized() && (playerId == AudioTrackPlayer.ID ? player.isUseExoPlayer() : player.isUseNativePlayer())) {
            player.reset();
        } else {
            player.initialize(playerId);
        }
        preparing = true;
        // Example: the user picks a second track before the first is prepared. The first answer
        // carries prepare_1 while preparingThreadName is now prepare_2, so onPrepared ignores it.
        final String threadName = "prepare_" + (++prepareCount);
        preparingThreadName = threadName;
        // Event 6 goes out before preparing so the bar can show the new track while it loads.
        sendPlaybackEvent(track, 6);
        try {
            player.setDataSource(this, Uri.parse(track.getDirectUri()));
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
            // A bad Uri or an unreadable file ends here: preparing is cleared, event 3 is sent and
            // no prepare runs.
            playbackFailed(track, e.getMessage());
            return;
        }
        // The callback gets a Message whose obj is an Object array: the thread name, then the
        // error text. arg1 is 0 on success.
        player.prepare(threadName, msg -> {
            onPrepared(msg);
            return true;
        });
    }

    /**
     * A .wma file goes through ExoPlayer (asked for as the AudioTrack player) when the start's probe
     * found the system player can't read it.
     */
    private int resolvePlayerId(Track track) {
        if (track.getPath().toLowerCase(Locale.ENGLISH).endsWith(".wma") && ApplicationPrefrences.getInstance().getSupportsWMA() == -1) {
            return AudioTrackPlayer.ID;
        }
        return MyNativeMediaPlayer.ID;
    }

    private void onPrepared(Message msg) {
        Object[] data = (Object[]) msg.obj;
        // an answer for a track that was replaced meanwhile
        if (!preparingThreadName.equals(data[0])) {
            return;
        }
        preparing = false;
        // A nonzero arg1 marks a failed prepare, and data[1] holds its error text.
        if (msg.arg1 != 0) {
            playbackFailed(song, String.valueOf(data[1]));
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
            playbackFailed(song, e.getMessage());
            return;
        }
        // Only a player that really started sends event 1 and puts the service in the foreground.
        sendPlaybackEvent(song, 1);
        showNotification();
    }

    private void playbackFailed(Track track, String error) {
        Utils.logForDebug(LOG_TAG, "PLAYBACK FAILED " + track.getPath() + " " + error);
        preparing = false;
        sendPlaybackEvent(track, 3);
        CustomToast.makeText(this, getString(R.string.error_open_file), Toast.LENGTH_SHORT).show();
    }

    public boolean playNext() {
        return playNeighbour(true);
    }

    public boolean playPrevious() {
        return playNeighbour(false);
    }

    /**
     * Plays the track after or before the current one in the list; false at its ends. A track no
     * longer in the list is followed by the list's first.
     */
    private boolean playNeighbour(boolean forward) {
        // Example: indexOf gives -1 for a track no longer in the list. Forward then gives index 0,
        // while backward gives -2 and returns false.
        int next = songList.indexOf(song) + (forward ? 1 : -1);
        if (next < 0 || next >= songList.size()) {
            return false;
        }
        // The reason 2 or 4 only reaches the debug log, telling whether a track was playing when
        // the switch began.
        playSong(isPlaying() ? 2 : 4, songList.get(next));
        return true;
    }

    @Override
    public void onCompletion() {
        Utils.logForDebug(LOG_TAG, "COMPLETED " + song.getPath());
        // At the last track the player stays stopped. The listeners get event 3, and the
        // notification is redrawn in its not-playing, no longer ongoing state.
        if (!playNext()) {
            sendPlaybackEvent(song, 3);
            showNotification();
        }
    }

    @Override
    public void onError() {
        // The notification is redrawn so its buttons match the failed player.
        playbackFailed(song, "player error");
        showNotification();
    }

    @Override
    public void releaseObjects(int reason) {
        Utils.logForDebug(LOG_TAG, "RELEASE " + reason);
        // Cleared so isPreparingNow and getPreparingTrackId stop reporting a load once the player
        // is gone.
        preparing = false;
        player.release();
    }

    /**
     * The notification's close: playback ends, the notification goes and the listeners drop the
     * player bar.
     */
    private void closePlayback() {
        // The foreground notification goes first, then the player is released with reason 7.
        stopForeground();
        releaseObjects(7);
        Track closed = song;
        // With song null, a later play-pause intent from an old notification does nothing.
        song = null;
        if (closed != null) {
            sendPlaybackEvent(closed, 7);
        }
    }

    public Track getSong() {
        return song;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void playerPause() {
        try {
            player.pause();
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
        }
        // Event 4 and the notification update run even when pause throws.
        sendPlaybackEvent(song, 4);
        showNotification();
    }

    public void playerStart() {
        try {
            player.start();
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
            // A player that can't resume, for example after a release, is prepared again from the
            // start with reason 3.
            playSong(3, song);
            return;
        }
        sendPlaybackEvent(song, 2);
        showNotification();
    }

    public int getPlaybackPosition() {
        // 0 while no player is initialized, e.g. after closePlayback.
        return player.isInitialized() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player.getDuration();
    }

    public long getPreparingTrackId() {
        // -1 when nothing is loading.
        return preparing && song != null ? song.getLongId() : -1;
    }

    public boolean isPreparingNow() {
        return preparing;
    }

    public boolean isPlayerInitialized() {
        return player.isInitialized();
    }

    public boolean isUseExoPlayer() {
        return player.isUseExoPlayer();
    }

    public boolean isUseNativePlayer() {
        return player.isUseNativePlayer();
    }

    /**
     * The bar reads the mode from the helper, whose mode in this build stays 3 (the list is played
     * once); the listeners are only told that it changed.
     */
    public void setMode(int mode) {
        if (song != null) {
            sendPlaybackEvent(song, 5);
        }
    }

    public void stopForeground() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Resolved before the builder uses the channel id, since from API 26 on a notification
        // posts only to an existing channel.
        notificationChannel = Utils.resolveNotificationChannel(notificationChannel, BuildConfig.NOTIFICATION_CHANNEL_ID, manager);
        boolean playing = isPlaying();
        // Rebuilt on each call, and startForeground with the same id replaces the shown
        // notification. setOngoing(playing) lets the user swipe away a notification that isn't
        // playing.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BuildConfig.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? R.drawable.ic_play_arrow_black : R.drawable.ic_pause_black)
                .setContentTitle(song.getName())
                .setContentText(song.artist)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.notification_previous), actionIntent(AbstractApplication.AbstractMusicServiceHelper.PLAY_PREV, 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, getString(R.string.notification_play_pause), actionIntent(AbstractApplication.AbstractMusicServiceHelper.PLAY_PAUSE, 2))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.notification_next), actionIntent(AbstractApplication.AbstractMusicServiceHelper.PLAY_NEXT, 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notification_close), actionIntent(AbstractApplication.AbstractMusicServiceHelper.CLOSE_NOTIF, 4));
        startForeground(BuildConfig.NOTIFICATION_ID, builder.build());
    }

    private PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, MusicService.class).setAction(action);
        // FLAG_IMMUTABLE exists from API 23 on and is required from API 31 on. FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent for the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Each action has its own request code, 1 to 4, and its intent comes back to this
        // service's onStartCommand.
        return PendingIntent.getService(this, requestCode, intent, flags);
    }
}
