/*
 * Reads web settings from the private preferences file through one lazily built instance. Each
 * getter looks up its stored value on every call and returns a fixed default when the key is
 * absent.
 */
package com.mp3.music.player.invenio.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.mp3.music.player.invenio.RingtoneApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Web settings in the "w_p" preferences. Debug logs are off until turned on.
 */
public class WebPreferences {
    private static WebPreferences instance;
    /**
     * The file and key names are short codes; changing any of them would leave values already
     * stored under the old name unread.
     */
    private final String PREFS_NAME = "w_p";
    private final String SEND_DEBUG_LOGS = "s_d_l";
    private final String DEBUG_EVENTS_TO_TRACE = "d_e_t";
    private final String CHINA_COUNTRY = "c_c";

    private SharedPreferences prefs;

    private WebPreferences() {
        // The application instance must already exist when getInstance() is first called.
        prefs = RingtoneApplication.getApplicationInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static WebPreferences getInstance() {
        if (instance == null) {
            instance = new WebPreferences();
        }
        return instance;
    }

    public boolean getSendDebugLogs() {
        return prefs.getBoolean(SEND_DEBUG_LOGS, false);
    }

    public Set<String> getDebugEventsToTrace() {
        // A missing key gives a new empty set, never null.
        return prefs.getStringSet(DEBUG_EVENTS_TO_TRACE, new HashSet<String>());
    }

    public String getChinaCountry() {
        return prefs.getString(CHINA_COUNTRY, null);
    }
}
