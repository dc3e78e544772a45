/*
 * Creates the file explorer's event handler, file manager, tree adapter and search view, returning
 * the api29 implementation of each when Utils.isQApi() is true and the api16 one otherwise. Every
 * method checks Utils.isQApi() again on each call and caches nothing, so the caller gets a
 * matching set only as long as that check keeps giving the same answer. Callers work through the
 * abstract types and never depend on which branch was taken.
 */
package com.mp3.music.player.invenio.fileexplorer;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.mp3.music.player.invenio.fileexplorer.api16.EventHandler;
import com.mp3.music.player.invenio.fileexplorer.api16.ExplorerSearchView;
import com.mp3.music.player.invenio.fileexplorer.api16.FileManager;
import com.mp3.music.player.invenio.fileexplorer.api16.FileTreeAdapter;
import com.mp3.music.player.invenio.fileexplorer.api29.EventHandler29;
import com.mp3.music.player.invenio.fileexplorer.api29.ExplorerSearchView29;
import com.mp3.music.player.invenio.fileexplorer.api29.FileManager29;
import com.mp3.music.player.invenio.fileexplorer.api29.FileTreeAdapter29;
import com.mp3.music.player.invenio.utils.Utils;

public class FileManagerFactory
{
    public static AbstractEventHandler initializeEventHandler(Bundle savedInstanceState, FileManagerActivity fileManagerActivity)
    {
        return Utils.isQApi() ? new EventHandler29(savedInstanceState, fileManagerActivity) : new EventHandler(savedInstanceState, fileManagerActivity);
    }

    public static AbstractFileManager initializeFileManager()
    {
        return Utils.isQApi() ? new FileManager29() : new FileManager();
    }

    public static AbstractFileTreeAdapter initializeFileTreeAdapter(FileManagerActivity fileManagerActivity)
    {
        return Utils.isQApi() ? new FileTreeAdapter29(fileManagerActivity) : new FileTreeAdapter(fileManagerActivity);
    }

    /**
     * Same choice as the one-argument overload, but passes itemResource on to whichever adapter is
     * built, so the caller can pick the row layout.
     */
    public static AbstractFileTreeAdapter initializeFileTreeAdapter(FileManagerActivity fileManagerActivity, int itemResource)
    {
        return Utils.isQApi() ? new FileTreeAdapter29(fileManagerActivity, itemResource) : new FileTreeAdapter(fileManagerActivity, itemResource);
    }

    public static AbstractExplorerSearchView initializeExplorerSearchView(FileManagerActivity fileManagerActivity, RelativeLayout searchHolder)
    {
        return Utils.isQApi() ? new ExplorerSearchView29(fileManagerActivity, searchHolder) : new ExplorerSearchView(fileManagerActivity, searchHolder);
    }
}
