package com.mp3.music.player.invenio.fileexplorer;

import android.content.Context;

import java.util.ArrayList;

/**
 * Keeps the explorer's current directory and does the file work for the event handler: listing,
 * sorting, copy, delete, zip, unzip, search and new folders, on paths of type T.
 */
public abstract class AbstractFileManager<T> {
    /**
     * Sort types, in the order of the sort dialog: 0 alphabet, 1 date, 2 size, 3 type.
     */
    public static final int SORT_ALPHA = 0,
            SORT_DATE = 1,
            SORT_SIZE = 2,
            SORT_TYPE = 3;
    protected boolean showHiddenFiles = false;
    protected int sortType = SORT_ALPHA;
    protected T currentDir;

    public void setShowHiddenFiles(boolean show) {
        showHiddenFiles = show;
    }

    public void setSortType(int type) {
        sortType = type;
    }

    public T getCurrentDir() {
        return currentDir;
    }

    /**
     * Makes the home place with this label the current directory and returns its contents.
     */
    public ArrayList<T> moveToHomeDir(String label) {
        return getNextDir(getHomeDir(label), true, null);
    }

    public abstract T getHomeDir(String label);

    /**
     * path is a full path when isFullPath is set, else a name inside the current directory.
     */
    public abstract ArrayList<T> getNextDir(T path, boolean isFullPath, AbstractEventHandler<T> handler);

    public abstract ArrayList<T> getPreviousDir(AbstractEventHandler<T> handler);

    /**
     * The current directory's contents again, in the current sort order.
     */
    public abstract ArrayList<T> sortDirContent();

    /**
     * Null when the type is not known.
     */
    public abstract String getMimeType(T path);

    /**
     * The Uris other applications get for these paths, as strings.
     */
    public abstract ArrayList<T> getUrisForExternalUsage(ArrayList<T> paths);

    /**
     * Every file and folder below dir whose name contains name, ignoring case.
     */
    public abstract ArrayList<T> searchInDirectory(T dir, String name);

    /**
     * Copies a file or folder into destDir; an existing name gets a number. The source and its
     * copy are put at the head of copied. 0 on success, -1 on failure.
     */
    public abstract int copyToDirectory(T src, T destDir, ArrayList<T> copied);

    /**
     * Deletes a file or a folder with all it holds. 0 on success, -1 on failure.
     */
    public abstract int deleteTarget(T target, Context context);

    /**
     * Extracts the zip into destDir and returns destDir, or null on failure.
     */
    public abstract T extractZipFiles(T zip, T destDir);

    /**
     * Zips a file or folder into a .zip beside it and returns that, or null on failure.
     */
    public abstract T createZipFile(Context context, T path);

    /**
     * 1 when created, -2 when the name exists, -1 on failure.
     */
    public abstract int createDir(Context context, T parent, String name);
}
