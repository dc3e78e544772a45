/*
 * Binds the explorer search bar to plain path strings, the path type of the java.io file manager;
 * the base class does all the work.
 */
package com.mp3.music.player.invenio.fileexplorer.api16;

import android.widget.RelativeLayout;

import com.mp3.music.player.invenio.fileexplorer.AbstractExplorerSearchView;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;

public class ExplorerSearchView extends AbstractExplorerSearchView<String> {

    public ExplorerSearchView(FileManagerActivity context, RelativeLayout holder) {
        super(context, holder);
    }
}
