package com.mp3.music.player.invenio.fileexplorer.api29;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.fileexplorer.api16.FileManager;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * API 30+: other applications can't be given file Uris, so they get content Uris.
 */
public class FileManager29 extends FileManager {

    /**
     * The media store's Uri for an audio file it lists, else the application's FileProvider Uri.
     */
    @Override
    public ArrayList<String> getUrisForExternalUsage(ArrayList<String> paths) {
        RingtoneApplication inst = RingtoneApplication.getApplicationInstance();
        ArrayList<String> uris = new ArrayList<String>(paths.size());
        for (String path : paths) {
            Uri uri = Utils.getUri(path);
            if (uri == null) {
                uri = FileProvider.getUriForFile(inst, inst.getPackageName() + ".fileprovider", new File(path));
            }
            uris.add(uri.toString());
        }
        return uris;
    }
}
