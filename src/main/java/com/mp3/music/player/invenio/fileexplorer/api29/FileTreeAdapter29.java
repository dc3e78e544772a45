/*
 * Works exactly as FileTreeAdapter. Both constructors only pass the activity and, where given, the
 * item layout resource on to it.
 */
package com.mp3.music.player.invenio.fileexplorer.api29;

import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.fileexplorer.api16.FileTreeAdapter;

public class FileTreeAdapter29 extends FileTreeAdapter {

    public FileTreeAdapter29(FileManagerActivity context) {
        super(context);
    }

    public FileTreeAdapter29(FileManagerActivity context, int itemResource) {
        super(context, itemResource);
    }
}
