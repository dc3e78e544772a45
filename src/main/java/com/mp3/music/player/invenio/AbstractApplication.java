/*
 * Holds application-wide state shared by activities and a bound music service: the color scheme,
 * the foreground activity, the data loader, the entity picked for list screens, a temporary
 * entity, the pro flag and the set of service callbacks. On creation it runs the subclass's
 * initInstance hook, may wipe stored preferences, then loads the color scheme and applies the
 * theme. Setting the data loader makes the subclass create its service helper and binds the music
 * service when write-storage permission is held, or always below API 23. The inner helper guards
 * every service call, starting a bind whenever the service is not connected and returning a
 * neutral default meanwhile; a track requested in that window plays once the connection arrives.
 */
package com.mp3.music.player.invenio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;

import androidx.multidex.MultiDexApplication;

import com.mp3.music.player.invenio.musicplayer.AbstractHasPlayerViewActivity;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.PlayerControllerView;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.services.MusicServiceCallback;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.preferences.ColorScheme;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;
import java.util.HashSet;

/**
 * Базовый класс приложения, который содержит основные данные
 * для всей системы:
 * - Entity
 * - Сервис
 * - Список ServiceCallbacks
 */
public abstract class AbstractApplication extends MultiDexApplication {

    /**
     * Cached from GlobalPreferences in onCreate and in reinitColorScheme; getColorScheme returns
     * this copy, so a scheme changed in preferences shows only after reinitColorScheme runs.
     */
    private ColorScheme colorScheme;
    protected final String LOG_TAG = this.getClass().getSimpleName();
    private DataLoader dataLoaderInstance;
    /**
     * Foreground activity set through setCurrentActivity; removeCurrentActivity clears it only
     * when given this same instance, so a late destroy of an older activity does not drop a newer
     * one.
     */
    private NeedPermissionActivity activity;
    protected PlayerControllerView pcView;
    /**
     * Created by the first addServiceCallbackListener and null until then; as a HashSet, adding
     * the same listener twice keeps one entry.
     */
    private HashSet<MusicServiceCallback> musicServiceCallbackSet = null;
    /**
     * isLoadingMediaData reports loading exactly while this is non-null.
     */
    private DataLoaderProgress dataLoaderProgress;
    private boolean isPause;
    private boolean thisIsPro = false;
    private boolean useBilling = false;
    private int withoutAdsStatus = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The subclass hook runs before any preference singleton is used below.
        initInstance();
        // Clears every preferences file through getSharedPreferences(name).edit().clear() instead
        // of deleting it. Any already-loaded instance then stays in step. commit() is synchronous,
        // so the color scheme read below comes from the cleared data.
        if (ApplicationPrefrences.getInstance().needCleatPrefs()) {
            // очищаем все файлы настроек из каталога shared_prefs
            File[] tmpFiles = new File(getFilesDir().getParentFile(), "shared_prefs").listFiles();
            if (tmpFiles != null) {
                for (File f : tmpFiles)
                    getSharedPreferences(f.getName().replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
            }
            ApplicationPrefrences.getInstance().setNeedClearPrefs(2);
        }
        colorScheme = GlobalPreferences.getInstance().getColorScheme();
        // Applies the theme from getCustomTheme, which subclasses may override.
        setTheme(getCustomTheme());
        // Wall-clock start time in milliseconds, returned by getCreatedTime.
        createdTime = System.currentTimeMillis();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    private long createdTime;

    public abstract AbstractMusicServiceHelper getMusicServiceHelper();

    protected abstract void createMusicServiceHelper();

    protected abstract void initInstance();

    protected abstract AbstractApplication getInstance();

    public boolean isDebugMode() {
        return false;
    }

    public boolean showContentByBillingInfo() {
        return true;
    }

    /**
     * Re-publishes the current pro flag with 100 as the caller tag, so the foreground activity
     * refreshes its pro-related state after the billing setting changes.
     */
    public void setUseBilling(boolean useBilling) {
        this.useBilling = useBilling;
        setUserIsPro(thisIsPro, 100);
    }

    public boolean getUseBilling() {
        return this.useBilling;
    }

    /**
     * Stores the flag and, if an activity is registered, posts setProVersionInfo to its UI thread;
     * the runnable reads thisIsPro when it runs, so a second call made before it executes shows
     * the newer value.
     */
    public void setUserIsPro(final boolean isPro, final int who) {
        this.thisIsPro = isPro;
        final HasAdvertisingActivity a = getCurrentActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    a.setProVersionInfo(thisIsPro, who);
                }
            });
        }
    }

    public boolean isUserPRO() {
        return thisIsPro;
    }

    public void clearForceProStatus() {
        withoutAdsStatus = 2;
    }

    private Entity currentEntity;
    private Entity tempEntity;

    public boolean isLoadingMediaData() {
        return dataLoaderProgress != null;
    }


    public DataLoaderProgress getDataLoaderProgress() {
        return dataLoaderProgress;
    }

    public void setDataLoaderProgress(DataLoaderProgress dataLoaderProgress) {
        this.dataLoaderProgress = dataLoaderProgress;
    }

    /**
     * Сохраняет DataLoader и запускает сервис, если есть разрешение на запись
     */
    public void setDataLoaderInstance(CanCreateDataLoaderInstance target, DataLoader dataLoaderInstance) {
        this.dataLoaderInstance = dataLoaderInstance;
        // START THE SERVICE HERE!!!!!!!!!!!!!
        createMusicServiceHelper();
        // The helper must already exist here, because startMusicService calls
        // getMusicServiceHelper().bindService(). On API 23 and above binding waits for
        // WRITE_EXTERNAL_STORAGE; without it the service stays unbound until a helper call reaches
        // serviceIsInitialized, which binds with no permission check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startMusicService();
            }
        } else {
            startMusicService();
        }
    }

    /**
     * Delegates to the registered activity when there is one; otherwise reads the resource string
     * and passes it through Utils.decryptString.
     */
    public String getCustomString(int resID) {
        if (activity != null) {
            return activity.getCustomString(resID);
        } else {
            return Utils.decryptString(getString(resID));
        }
    }


    public DataLoader getDataLoaderInstance() {
        return dataLoaderInstance;
    }

    public PlayerControllerView getPlayerControllerView() {
        return pcView;
    }

    /**
     * Keeps a single PlayerControllerView per application and registers it as a service callback;
     * later calls reuse it until clearPlayerControllerView drops it.
     */
    public void initPlayerControllerView(AbstractHasPlayerViewActivity activity) {
        if (pcView == null) {
            pcView = new PlayerControllerView(this);
            getMusicServiceHelper().addServiceCallbackListener(pcView);
        }
    }

    public void clearPlayerControllerView() {
        if (pcView != null) {
            // the dropped controller no longer hears the service; the next one registers itself
            getMusicServiceHelper().removeServiceCallbackListener(pcView);
            pcView = null;
        }
    }

    public void setCurrentActivity(NeedPermissionActivity currentActivity) {
        this.activity = currentActivity;
    }

    public NeedPermissionActivity getCurrentActivity() {
        return activity;
    }

    public void removeCurrentActivity(NeedPermissionActivity destroyedActivity) {
        if (activity == destroyedActivity) {
            activity = null;
        }
    }

    /**
     * Returns the stored entity whatever activity is passed in.
     */
    public Entity getEntityForContentListActivity(HasMenuItemActivity hasMenuItemActivity) {
        return currentEntity;
    }

    public void setEntityForContentListActivity(Entity entityObject) {
        this.currentEntity = entityObject;
    }


    public void setTempEntity(Entity tempEntity, int affectedItemCount) {

        this.tempEntity = tempEntity;
    }

    public Entity getTempEntity() {
        return tempEntity;
    }

    public Drawable customGetDrawable(int id) {
        Drawable drawable = null;
        // Above API 21 uses Context.getDrawable; at 21 and below it falls back to
        // Resources.getDrawable, which takes no theme.
        if (Build.VERSION.SDK_INT > 21) {
            drawable = super.getDrawable(id);
        } else {
            drawable = getResources().getDrawable(id);
        }
        return drawable;
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public void reinitColorScheme() {
        this.colorScheme = GlobalPreferences.getInstance().getColorScheme();
    }

    public int getThemeNoActionBar_() {
        return R.style.AppTheme_NoActionBar;
    }

    public int getCustomTheme() {
        return R.style.AppTheme;
    }


    /**
     * Inner, non-static class so it reaches the application's callback set, LOG_TAG and
     * startMusicService; subclasses supply the concrete helper through getMusicServiceHelper.
     */
    public abstract class AbstractMusicServiceHelper {

        public static final int NO_SONG_SELECTED = -1;
        public static final String PLAY_PAUSE = "_-ps";
        public static final String PLAY_NEXT = "_-cl";
        public static final String PLAY_PREV = "_-pr";
        public static final String CLOSE_NOTIF = "_-cn";
        /**
         * Non-null only between onServiceConnected and onServiceDisconnected; every guarded method
         * below checks it through serviceIsInitialized.
         */
        protected MusicService musicService;
        // трек, который запустим, когда сервис станет доступен
        protected Track trackToPlayWhenServiceAvailable = null;
        // режим, который установим, когда сервис станет доступен (3 - не задан)
        protected int modeMusicWhenServiceAvailable = 3;


        /**
         * Casts the binder to MusicService.MusicBinder, so the bound service must return that
         * type. A pending track is replayed through playSong, which now finds the service and
         * applies its play and pause rules, then cleared; a pending mode other than 3 is applied.
         */
        private ServiceConnection musicConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
                //get service
                musicService = binder.getService();

                if (trackToPlayWhenServiceAvailable != null) {
                    playSong(trackToPlayWhenServiceAvailable);
                    trackToPlayWhenServiceAvailable = null;
                }
                if (modeMusicWhenServiceAvailable != 3) {
                    musicService.setMode(modeMusicWhenServiceAvailable);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

                // After a disconnect the next guarded helper call sees null and binds again.
                musicService = null;
            }
        };

        public AbstractMusicService getMusicService() {
            return musicService;
        }

        /**
         * BIND_AUTO_CREATE creates the service if needed; the connection arrives asynchronously,
         * so callers keep seeing null until onServiceConnected.
         */
        private void bindService() {
            Utils.logForDebug(LOG_TAG, "BIND SERVICE 2");
            getInstance().bindService(new Intent(getInstance(), MusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
        }

        /**
         * When not connected it starts a bind and reports false, so the calling method returns its
         * default for that call; for example, a first playNextSong before connection binds and
         * returns false.
         */
        public boolean serviceIsInitialized() {
            boolean disconnected = musicService == null;
            if (disconnected) {
                AbstractApplication.this.startMusicService();
            }
            return !disconnected;
        }


        public int getCurrentTrackPosition(Track track) {
            if (serviceIsInitialized()) {
                return musicService.getCurrentTrackPosition(track);
            }
            return -1;
        }

        public ListHolder<? extends Track> getCurrentTrackList() {
            if (serviceIsInitialized()) {
                return musicService.getCurrentTrackList();
            }
            return null;
        }


        public boolean playNextSong() {
            if (serviceIsInitialized()) {
                return musicService.playNext();
            }
            return false;
        }

        public boolean playPrevSong() {
            if (serviceIsInitialized()) {
                return musicService.playPrevious();
            }
            return false;
        }

        /**
         * Chooses the service call: code 1 when reading the current song's id throws, 2 when
         * another track replaces a playing one, 3 when the same paused track has an unusable
         * position, 4 when a different track is picked while not playing. The same track while
         * playing is paused; the same track paused at a valid position resumes.
         */
        public void playSong(Track track) {
            Utils.logForDebug(LOG_TAG, "PLAY NEW SONG");
            if (serviceIsInitialized()) {
                long currenttSongId;
                try {
                    currenttSongId = musicService.getSong().getLongId();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    musicService.playSong(1, track);
                    return;
                }
                if (musicService.isPlaying()) {
                    // тот же трек - пауза, другой трек - переключаем
                    if (track.getLongId() == currenttSongId) {
                        musicService.playerPause();
                    } else {
                        musicService.playSong(2, track);
                    }
                } else {
                    if (track.getLongId() == currenttSongId) {
                        // продолжаем с текущей позиции, если она корректна
                        if (musicService.getPlaybackPosition() > 0 && musicService.getPlaybackPosition() <= musicService.getDuration()) {
                            musicService.playerStart();
                        } else {
                            musicService.playSong(3, track);
                        }
                    } else {
                        musicService.playSong(4, track);
                    }
                }
            } else {
                // Only the latest request is kept; an earlier pending track is overwritten.
                trackToPlayWhenServiceAvailable = track;
            }
        }

        /**
         * Re-submits the service's current song, so by the rules above it toggles: pauses when
         * playing, resumes when paused at a valid position.
         */
        public void playSong() {
            if (serviceIsInitialized()) {
                playSong(musicService.getSong());
            }
        }

        public void pausePlayer() {
            if (serviceIsInitialized()) {
                if (isPlaying()) {
                    musicService.playerPause();
                }
            }
        }

        /**
         * Always 3, the same value the pending-mode field uses for not set.
         */
        public int getMode() {
            return 3;
        }


        public void setEntitySourceForSongList_OR_filteredList(Entity entityObject, Track track, ListHolder listHolder, boolean fromMetadatasBaseActivity) {
            if (serviceIsInitialized()) {
                musicService.setEntitySourceForSongList_OR_filteredList(entityObject, track, listHolder, fromMetadatasBaseActivity);
            }
        }

        public void refreshSongListByEntitySource() {
            if (serviceIsInitialized()) {
                musicService.refreshSongListByEntitySource();
            }
        }

        public Track getSong() {
            if (serviceIsInitialized()) {
                return musicService.getSong();
            }
            return null;
        }

        public long getPreparingTrackId() {
            if (serviceIsInitialized()) {
                return musicService.getPreparingTrackId();
            }
            return -1;
        }

        public boolean isCurrentSongFromCurrentList() {
            if (serviceIsInitialized()) {
                return musicService.isCurrentSongFromCurrentList();
            }
            return false;
        }

        public boolean isPlaying() {
            if (serviceIsInitialized()) {
                return musicService.isPlaying();
            }
            return false;
        }

        public boolean isPreparingNow() {
            if (serviceIsInitialized()) {
                return musicService.isPreparingNow();
            }
            return false;
        }

        public int getPlayerPlaybackPosition() {
            if (serviceIsInitialized()) {
                return musicService.getPlaybackPosition();
            }
            return 0;
        }

        public void addServiceCallbackListener(MusicServiceCallback listener) {
            if (musicServiceCallbackSet == null) {
                musicServiceCallbackSet = new HashSet<>();
            }
            musicServiceCallbackSet.add(listener);

        }

        public void removeServiceCallbackListener(MusicServiceCallback listener) {
            if (musicServiceCallbackSet != null) {
                musicServiceCallbackSet.remove(listener);
            }
        }

        /**
         * Returns the set itself, and null before the first listener is added.
         */
        HashSet<MusicServiceCallback> getCallbacksSet(AbstractMusicService abstractMusicService) {
            return musicServiceCallbackSet;
        }

        /**
         * No-op in this base helper.
         */
        public void setPresetForAudioOutputType(int audioType, String presetName) {}

        /**
         * Pauses first if playing, then leaves the foreground state; while unconnected it only
         * starts a bind.
         */
        public void stopNotification() {
            if (serviceIsInitialized()) {
                if (musicService.isPlaying()) {
                    musicService.playerPause();
                }
                musicService.stopForeground();
            }
        }

        public boolean isMediaPlayerInitialized() {
            if (serviceIsInitialized()) return musicService.isPlayerInitialized();
            return false;
        }

        public long getPlayerDuration() {
            if (serviceIsInitialized()) return musicService.getDuration();
            return 0;
        }

        public boolean useExoPlayer() {
            if (serviceIsInitialized())
                return musicService.isUseExoPlayer();
            return false;
        }

        public boolean useNativePlayer(){
            if (serviceIsInitialized())
                return musicService.isUseNativePlayer();
            return false;
        }

    }

    /**
     * Called from setDataLoaderInstance after createMusicServiceHelper and from
     * serviceIsInitialized inside an existing helper, so getMusicServiceHelper returns a helper on
     * both paths.
     */
    private void startMusicService() {
        Utils.logForDebug(LOG_TAG, "START MUSIC 1");
        getMusicServiceHelper().bindService();
    }


}
