/*
 * Adds nothing to ExplorerSearchView: its constructor only passes the activity and the holder
 * layout on to it.
 */
package com.mp3.music.player.invenio.fileexplorer.api29;

import android.widget.RelativeLayout;

import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.fileexplorer.api16.ExplorerSearchView;

public class ExplorerSearchView29 extends ExplorerSearchView {

    public ExplorerSearchView29(FileManagerActivity context, RelativeLayout holder) {
        super(context, holder);
    }
}
