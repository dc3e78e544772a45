package com.mp3.music.player.invenio.fileexplorer.api29;

import android.net.Uri;

import com.mp3.music.player.invenio.fileexplorer.api16.FileManager;
import com.mp3.music.player.invenio.utils.Utils;

import java.util.ArrayList;

/**
 * API 30+: an audio file that the media store lists is handed out by its media store Uri.
 */
public class FileManager29 extends FileManager {

    /**
     * The media store's Uri for an audio file it lists, else FileManager's FileProvider Uri.
     */
    @Override
    public ArrayList<String> getUrisForExternalUsage(ArrayList<String> paths) {
        ArrayList<String> uris = super.getUrisForExternalUsage(paths);
        for (int i = 0; i < paths.size(); i++) {
            Uri uri = Utils.getUri(paths.get(i));
            if (uri != null) {
                uris.set(i, uri.toString());
            }
        }
        return uris;
    }
}
