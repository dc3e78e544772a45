/*
 * Caches app settings from two private SharedPreferences files. The main file holds pager
 * position, player mode, per-list sort modes and the stored version code, while a separate launch
 * file holds the first-launch flag. The constructor reads every value once into fields, and each
 * setter writes through setInt before updating its field, so getters never touch storage.
 * Subclasses supply the colour scheme, background image, scanner parameters and the first-launch
 * check.
 */
package com.mp3.music.player.invenio.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.mp3.music.player.invenio.BuildConfig;
import com.mp3.music.player.invenio.RingtoneApplication;

import java.util.Map;

public abstract class AbstractGlobalPreferences {
    public static final String PREFS_NAME = "s_p_p";
    /**
     * Because this file is separate, convertToMap and getPreferences do not include the
     * first-launch flag.
     */
    private final String LAUNCH_PREF_NAME = "l_p_n";
    protected final String PAGER_POSITION = "PP";
    protected final String PLAYER_MODE = "PM";
    protected final String ALBUMS_SORT_MODE = "alb_s_m";
    protected final String ARTISTS_SORT_MODE = "art_s_m";
    protected final String TRACKS_SORT_MODE = "ltr_s_m";
    protected final String FOLDERS_SORT_MODE = "fol_s_m";
    protected final String FIRST_LAUNCH = "FL";
    protected final String VERSION_CODE = "vrsn_cd";

    protected SharedPreferences prefs, launchPrefs;

    protected int folderSortMode;
    protected int viewPagerPosition;
    protected int playerMode;
    protected int albumSortMode;
    protected int artistSortMode;
    protected int trackSortMode;
    protected int firstLaunch;
    private int versionCode;

    protected AbstractGlobalPreferences() {
        super();
        prefs = RingtoneApplication.getApplicationInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        launchPrefs = RingtoneApplication.getApplicationInstance().getSharedPreferences(LAUNCH_PREF_NAME, Context.MODE_PRIVATE);
        viewPagerPosition = prefs.getInt(PAGER_POSITION, 0);
        // Defaults used when nothing is stored yet: player mode 3, tracks sorted by mode 2, and
        // albums, artists and folders by mode 1.
        playerMode = prefs.getInt(PLAYER_MODE, 3);
        albumSortMode = prefs.getInt(ALBUMS_SORT_MODE, 1);
        artistSortMode = prefs.getInt(ARTISTS_SORT_MODE, 1);
        trackSortMode = prefs.getInt(TRACKS_SORT_MODE, 2);
        folderSortMode = prefs.getInt(FOLDERS_SORT_MODE, 1);
        firstLaunch = prefs.getInt(FIRST_LAUNCH, 0);
        // A 0 from the main file means the flag is absent there, so the value from the launch file
        // is used. Otherwise the flag is copied into the launch file and removed from the main
        // file, and the field keeps the copied value.
        if (firstLaunch == 0) {
            firstLaunch = launchPrefs.getInt(FIRST_LAUNCH, 0);
        } else {
            // move the flag from the main preferences into the launch preferences
            SharedPreferences.Editor editor = launchPrefs.edit();
            editor.putInt(FIRST_LAUNCH, firstLaunch);
            editor.apply();
            editor = prefs.edit();
            editor.remove(FIRST_LAUNCH);
            editor.apply();
        }
        // A version code that was never stored reads as -1, so isNewVersion reports true until
        // updateVersionCode has run once.
        versionCode = prefs.getInt(VERSION_CODE, -1);
    }

    public abstract boolean isUseBackgroundImage();

    public abstract ColorScheme getColorScheme();

    public abstract int getBackgroundImageId();

    public abstract String getScannerParams();

    public int getFolderssSortMode() {
        return folderSortMode;
    }

    public void setFoldersSortMode(int folderSortMode) {
        this.folderSortMode = setInt(FOLDERS_SORT_MODE, folderSortMode);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    public int getViewPagerPosition() {
        // A negative stored position is clamped to the first page.
        return viewPagerPosition < 0 ? 0 : viewPagerPosition;
    }

    public int getPlayerMode() {
        return playerMode;
    }

    public void setPlayerMode(int playerMode) {
        this.playerMode = setInt(PLAYER_MODE, playerMode);
    }

    public int getAlbumsSortMode() {
        return albumSortMode;
    }

    public void setAlbumsSortMode(int albumsSortMode) {
        this.albumSortMode = setInt(ALBUMS_SORT_MODE, albumsSortMode);
    }

    public int getArtistsSortMode() {
        return artistSortMode;
    }

    public void setArtistsSortMode(int artistsSortMode) {
        this.artistSortMode = setInt(ARTISTS_SORT_MODE, artistsSortMode);
    }

    public int getTracksSortMode() {
        return trackSortMode;
    }

    public void setTracksSortMode(int tracksSortMode) {
        this.trackSortMode = setInt(TRACKS_SORT_MODE, tracksSortMode);
    }

    public abstract boolean isFirstLaunch();

    /**
     * Writes to the launch file with apply(), which returns at once and saves in the background,
     * unlike setInt.
     */
    public void completeFirstLaunch() {
        firstLaunch = 5;
        SharedPreferences.Editor editor = launchPrefs.edit();
        editor.putInt(FIRST_LAUNCH, firstLaunch);
        editor.apply();
    }

    /**
     * Uses commit(), which writes to disk before returning, and returns the value so each setter
     * can store it and update its field in one statement.
     */
    protected int setInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        return value;
    }

    public void dropFirstLaunch() {
        firstLaunch = 1;
        SharedPreferences.Editor editor = launchPrefs.edit();
        editor.putInt(FIRST_LAUNCH, firstLaunch);
        editor.apply();
    }

    public boolean isNewVersion() {
        return versionCode != BuildConfig.VERSION_CODE;
    }

    public void updateVersionCode() {
        versionCode = BuildConfig.VERSION_CODE;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(VERSION_CODE, versionCode);
        editor.apply();
    }

    public Map<String, ?> convertToMap() {
        return prefs.getAll();
    }
}
