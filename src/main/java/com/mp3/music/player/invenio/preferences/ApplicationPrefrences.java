/*
 * Reads and writes the application's settings in one private SharedPreferences file through a
 * single lazily created instance. Each getter supplies its own default when a key is absent, and
 * each setter writes with commit, so the value is stored before the call returns. Home folder keys
 * are not fixed: callers pass them, and five known ones fall back to public storage folders.
 */
package com.mp3.music.player.invenio.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.mp3.music.player.invenio.BuildConfig;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.utils.Constants;

import java.util.HashMap;
import java.util.Locale;

/**
 * Application settings kept in the "a_p_p" preferences: language and layout direction, storage
 * access, tabs, home folders and the file explorer's sort type.
 */
public class ApplicationPrefrences {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ApplicationPrefrences instance;
    /**
     * The file name and the short keys below are part of the stored data; renaming one loses the
     * values saved under it.
     */
    private final String PREFS_NAME = "a_p_p";
    private final String NEED_CLEAR_PREFS = "n_c_p";
    private final String APP_LANGUAGE = "a_l";
    private final String INSTALL_TIME = "i_t";
    private final String USE_RTL = "u_rtl";
    private final String RTL = "rtl";
    private final String HIDE_ROOT_ACCESS_FRAME = "h_r_a_f";
    private final String SUPPORTS_WMA = "s_wma";
    private final String TREE_URI = "t_u";
    private final String SHARED_INTERNAL_DIRECTORY = "s_i_d";
    private final String SHARED_EXTERNAL_DIRECTORY = "s_e_d";
    private final String USER_MESSAGE_ID = "u_m_";
    private final String TAB_CONFIG = "t_c";
    private final String SORT_TYPE = "s_t";

    private SharedPreferences prefs;

    /**
     * Public folders that the home places open until another one is chosen.
     */
    private static final HashMap<String, String> DEFAULT_HOME_FOLDERS = new HashMap<>();

    static {
        DEFAULT_HOME_FOLDERS.put("music_path", Environment.DIRECTORY_MUSIC);
        DEFAULT_HOME_FOLDERS.put("alarm_path", Environment.DIRECTORY_ALARMS);
        DEFAULT_HOME_FOLDERS.put("notif_path", Environment.DIRECTORY_NOTIFICATIONS);
        DEFAULT_HOME_FOLDERS.put("ringtone_path", Environment.DIRECTORY_RINGTONES);
        DEFAULT_HOME_FOLDERS.put("d_path", Environment.DIRECTORY_DOWNLOADS);
    }

    private ApplicationPrefrences() {
        // Needs the application instance to exist, so getInstance must not run before the
        // application is created.
        prefs = RingtoneApplication.getApplicationInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ApplicationPrefrences getInstance() {
        if (instance == null) {
            instance = new ApplicationPrefrences();
        }
        return instance;
    }

    /**
     * True until setNeedClearPrefs(2) records that the old preferences were cleared.
     */
    public boolean needCleatPrefs() {
        // For example no value, a stored 0 or a stored 1 gives true; 2 or more gives false.
        return prefs.getInt(NEED_CLEAR_PREFS, 0) < 2;
    }

    public void setNeedClearPrefs(int value) {
        prefs.edit().putInt(NEED_CLEAR_PREFS, value).commit();
    }

    public String getAppLanguage() {
        // Without a stored choice the device's current language code is returned.
        return prefs.getString(APP_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * -1 while no install time was recorded.
     */
    public long getInstallTime() {
        return prefs.getLong(INSTALL_TIME, -1);
    }

    public boolean isUseRTLFlag() {
        return prefs.getBoolean(USE_RTL, false);
    }

    public boolean isRTL() {
        return prefs.getBoolean(RTL, false);
    }

    public boolean showRootAccessFrame() {
        // Stored as a hide flag, so a missing value means the frame is shown.
        return !prefs.getBoolean(HIDE_ROOT_ACCESS_FRAME, false);
    }

    public void hideRootAccessFrame(boolean hide) {
        prefs.edit().putBoolean(HIDE_ROOT_ACCESS_FRAME, hide).commit();
    }

    /**
     * 0 not checked yet, 1 WMA plays, -1 it does not.
     */
    public int getSupportsWMA() {
        return prefs.getInt(SUPPORTS_WMA, 0);
    }

    public void setSupportsWMA(int supportsWMA) {
        prefs.edit().putInt(SUPPORTS_WMA, supportsWMA).commit();
    }

    public String getTreeUri() {
        return prefs.getString(TREE_URI, null);
    }

    public void setTreeUri(String treeUri) {
        prefs.edit().putString(TREE_URI, treeUri).commit();
    }

    /**
     * The ACCESS_DENIED value records a refusal, not a grant.
     */
    public boolean isTreeUriGranted() {
        String treeUri = getTreeUri();
        // Example: null gives false, the ACCESS_DENIED value gives false, any other string gives
        // true.
        return treeUri != null && !treeUri.equals(Constants.getInstance().ACCESS_DENIED);
    }

    public String getSharedInternalStorageDirectory(String defaultDirectory) {
        return prefs.getString(SHARED_INTERNAL_DIRECTORY, defaultDirectory);
    }

    public void setSharedInternalStorageDirectory(String directory) {
        prefs.edit().putString(SHARED_INTERNAL_DIRECTORY, directory).commit();
    }

    public String getSharedExternalStorageDirectory(String defaultDirectory) {
        return prefs.getString(SHARED_EXTERNAL_DIRECTORY, defaultDirectory);
    }

    public void setSharedExternalStorageDirectory(String directory) {
        prefs.edit().putString(SHARED_EXTERNAL_DIRECTORY, directory).commit();
    }

    public void putUserMessageId(int messageId) {
        // Each message gets its own boolean key, the prefix plus the id, so id 5 is stored under
        // u_m_5.
        prefs.edit().putBoolean(USER_MESSAGE_ID + messageId, true).commit();
    }

    public String getTabConfig() {
        // Without a stored value the build's TAB_CONFIG default is returned.
        return prefs.getString(TAB_CONFIG, BuildConfig.TAB_CONFIG);
    }

    public String getHomeFolder(String key) {
        // A known key such as music_path defaults to the absolute path of the public Music folder;
        // any other key defaults to null.
        String defaultFolder = DEFAULT_HOME_FOLDERS.containsKey(key)
                ? Environment.getExternalStoragePublicDirectory(DEFAULT_HOME_FOLDERS.get(key)).getAbsolutePath()
                : null;
        // A stored value wins over the default, even for the known keys.
        return prefs.getString(key, defaultFolder);
    }

    public void putHomeFolder(String key, String directory) {
        prefs.edit().putString(key, directory).commit();
    }

    /**
     * File explorer sort: 0 alphabet, 1 date, 2 size, 3 type.
     */
    public int getSortType() {
        // Without a stored value the list is sorted alphabetically.
        return prefs.getInt(SORT_TYPE, 0);
    }

    public void setSortType(int sortType) {
        prefs.edit().putInt(SORT_TYPE, sortType).commit();
    }
}
