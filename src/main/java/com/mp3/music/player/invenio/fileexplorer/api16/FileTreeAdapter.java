/*
 * Supplies the path-based hooks of AbstractFileTreeAdapter, where each item is a String path.
 * Every hook builds a new File from the path and reads the name, the folder flag or the details
 * from the file system at call time.
 */
package com.mp3.music.player.invenio.fileexplorer.api16;

import android.text.format.DateFormat;
import android.text.format.Formatter;

import com.mp3.music.player.invenio.fileexplorer.AbstractFileTreeAdapter;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;

import java.io.File;

public class FileTreeAdapter extends AbstractFileTreeAdapter<String> {

    public FileTreeAdapter(FileManagerActivity context) {
        super(context);
    }

    public FileTreeAdapter(FileManagerActivity context, int itemResource) {
        super(context, itemResource);
    }

    @Override
    protected String getName(String item) {
        return new File(item).getName();
    }

    @Override
    protected boolean isDirectory(String item) {
        return new File(item).isDirectory();
    }

    /**
     * Size and date for a file, the date alone for a folder.
     */
    @Override
    protected String getDetails(String item) {
        File file = new File(item);
        String date = DateFormat.getDateFormat(mContext).format(file.lastModified());
        // A file reads as size, two spaces, then date. A path that does not exist is not a folder
        // and shows size 0 with the date for time 0, since File returns 0 for both.
        return file.isDirectory() ? date : Formatter.formatShortFileSize(mContext, file.length()) + "  " + date;
    }
}
