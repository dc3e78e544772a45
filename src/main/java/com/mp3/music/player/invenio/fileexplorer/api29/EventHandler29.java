package com.mp3.music.player.invenio.fileexplorer.api29;

import android.app.Activity;
import android.os.Bundle;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.fileexplorer.api16.EventHandler;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;

import java.util.ArrayList;

/**
 * API 30+ event handler. The media store there follows what is written, renamed or deleted on
 * the shared storage by itself, so no scan is waited for.
 */
public class EventHandler29 extends EventHandler {

    public EventHandler29(Bundle savedInstanceState, FileManagerActivity context) {
        super(savedInstanceState, context);
    }

    /**
     * The copy of a listed track is already in the media store: its id is looked up by its path
     * and the track is added to the library with it.
     */
    @Override
    protected void copyFileInLocalAndSystemMediaStore(ArrayList<String> resolvedPath) {
        RingtoneApplication inst = RingtoneApplication.getApplicationInstance();
        for (LocalTrack entry : inst.getDataLoaderInstance().getFullSongList()) {
            if (entry.getPath().equals(resolvedPath.get(0))) {
                long id = DataLoader.getIdFromPath(resolvedPath.get(1));
                if (id >= 0) {
                    LocalTrack t = entry.clone();
                    t.___setPath(resolvedPath.get(1));
                    t.setId(id, null);
                    inst.getDataLoaderInstance().addNewTrackToMediaStore(t);
                    mContext.setResult(Activity.RESULT_OK);
                }
                break;
            }
        }
    }
}
