package com.mp3.music.player.invenio.web.debug;

import android.util.SparseArray;

import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

/**
 * Collects state that DebugInfoSender appends to its messages: the scanner settings and the
 * tracks the player controller saw at each step.
 */
public class DebugInfoCollector {
    private static DebugInfoCollector instance;
    private final SparseArray<String> smassPlayerInfo = new SparseArray<>();

    public static DebugInfoCollector getInstance() {
        if (instance == null) {
            instance = new DebugInfoCollector();
        }
        return instance;
    }

    public String getScannerInfo() {
        return "scanner " + GlobalPreferences.getInstance().getScannerParams() + " player " + smassPlayerInfo;
    }

    public void setTrackInSmassPlayerInfo(int step, Track track) {
        smassPlayerInfo.put(step, track == null ? null : track.getLongId() + ":" + track.getPath());
    }
}
