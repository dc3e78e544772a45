package com.mp3.music.player.invenio.fileexplorer.api29;

import android.os.Bundle;

import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.fileexplorer.api16.EventHandler;

/**
 * API 30+ event handler: the paths, the media store and the scanner work there as they do for
 * EventHandler.
 */
public class EventHandler29 extends EventHandler {

    public EventHandler29(Bundle savedInstanceState, FileManagerActivity context) {
        super(savedInstanceState, context);
    }
}
