/*
 * Drives a file browser over plain string paths. It picks the starting folder from saved state or
 * the launch intent, checks whether the current folder can be written, and handles folder and file
 * clicks, renames, opening, sharing, search results and copies. processOpenFile builds a four-item
 * list that postProcessOpenFileType reads to choose between playing, unzipping, launching another
 * app or asking how to open. After a rename, delete or copy, the app-wide song list held by the
 * data loader is updated, the system media scanner or resolver is told, and the activity result is
 * set to OK. The purpose, preferences, file manager and context come from the parent handler.
 */
package com.mp3.music.player.invenio.fileexplorer.api16;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.fileexplorer.AbstractEventHandler;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.StorageHelper;
import com.mp3.music.player.invenio.utils.Utils;
import com.mp3.music.player.invenio.web.SecureConstants;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Item type is String, so adapter items are bare names joined to the current folder by getPath,
 * and objectToString hands them back unchanged.
 */
public class EventHandler extends AbstractEventHandler<String> {


    public EventHandler(Bundle savedInstanceState, FileManagerActivity context) {
        super(savedInstanceState, context) ;
    }

    @Override
    protected String getItemFromLocation(String selectionLocation) {
        return DataLoader.getFileNameFromPath(selectionLocation, null) ;
    }

    @Override
    protected String processIntent(Bundle savedInstanceState, Intent intent) {
        String location ;

        // Saved state wins over the intent, so a recreated activity reopens the folder it last
        // showed instead of the launch folder.
        if (savedInstanceState != null) {
            location = savedInstanceState.getString(FileManagerActivity.EXTRA_LOCATION);
        } else {
            if (purpose == FileManagerActivity.PURPOSE_FILE_DETAILS) {
                location = intent
                        .getStringExtra(FileManagerActivity.EXTRA_LOCATION) ;
                if (location != null) {
                    // The extra holds a file path, so cutting at the last slash opens its folder,
                    // e.g. "/sdcard/Music/a.mp3" gives "/sdcard/Music". A value with no slash
                    // makes substring(0, -1) throw.
                    location = location.substring(0, location.lastIndexOf("/")) ;
                }
            } else if (purpose == FileManagerActivity.PURPOSE_CHANGE_DEFAULT_FOLDER) {
                // "CH_T" holds the view id of the settings row that started the picker; when it is
                // absent, -1 falls to the default branch, giving a null label and a null start
                // location.
                int controlVariable = intent.getIntExtra("CH_T", -1) ;
                String hDirLabel = mContext.getCustomString(R.string.setting_item_title_set_music_directory) ;
                String downloadFolderLabel = SecureConstants.getInstance().DOWNLOAD_FOLDER ;
                switch (controlVariable) {
                    case R.id.musicHolder:
                        hDirLabel = mContext.getCustomString(R.string.setting_item_title_set_music_directory) ;
                        location = appPrefs.getHomeFolder("music_path") ;
                        break ;
                    case R.id.alarmHolder:
                        hDirLabel = mContext.getCustomString(R.string.setting_item_title_set_alarm_directory) ;
                        location = appPrefs.getHomeFolder("alarm_path") ;
                        break ;
                    case R.id.notifHolder:
                        hDirLabel = mContext.getCustomString(R.string.setting_item_title_set_notif_directory) ;
                        location = appPrefs.getHomeFolder("notif_path") ;
                        break ;
                    case R.id.ringtoneHolder:
                        hDirLabel = mContext.getCustomString(R.string.setting_item_title_set_ringtone_directory) ;
                        location = appPrefs.getHomeFolder("ringtone_path") ;
                        break ;
                    case R.id.dnHolder:
                        hDirLabel = downloadFolderLabel;
                        location = appPrefs.getHomeFolder("d_path") ;
                        break ;
                    // Both storage rows start at a storage root and use fixed English labels.
                    // processSelectFolderClick has no case for their ids, so picking a folder from
                    // them stores no preference and only returns the folder in the result intent.
                    case R.id.internal_storage_holder:
                        hDirLabel = "Set shared internal storage directory" ;
                        location = StorageHelper.getInstance().getInternalStorageDirectory() ;
                        break ;
                    case R.id.external_storage_holder:
                        hDirLabel = "Set shared external storage directory" ;
                        location = StorageHelper.getInstance().getExternalStorageDirectory() ;
                        break ;
                    default:
                        hDirLabel = null ;
                        location = null ;
                        break ;
                }
                mContext.initSelectFolderTextView(hDirLabel, controlVariable);
            } else if (purpose == FileManagerActivity.PURPOSE_CHANGE_CONVERSION_OUTPUT_FOLDER) {
                location = intent.getStringExtra(FileManagerActivity.EXTRA_LOCATION) ;
                if (location != null) {
                    location = location.substring(0, location.lastIndexOf("/")) ;
                }
                // Tag 0 matches no row id; this purpose reads no tag anyway.
                mContext.initSelectFolderTextView(mContext.getCustomString(R.string.directory_picker_btn_select), 0);
            } else {
                // Every other purpose starts at the shared internal storage folder.
                location = StorageHelper.getInstance().getSharedInternalStorageDirectory(false) ;
            }
        }
        return location ;
    }


    @Override
    public boolean canWriteHere() {
        // A writable folder passes at once. A non-writable folder under the SD card root passes
        // only when a tree grant is stored and the card is readable. Without the grant the user is
        // told, a grant request starts, and false is returned, so the action must be retried after
        // granting. Any other path gets a toast naming it. A current path that is not a directory
        // returns false with no message.
        File f = new File(getFileManager().getCurrentDir()) ;
        if (f.isDirectory()) {
            if (f.canWrite()) {
                return true ;
            } else {
                final String sdCardLocation = StorageHelper.getInstance().getExternalStorageDirectory() ;
                if (StorageHelper.getInstance().isSDCardPresent()
                        && sdCardLocation != null
                        && f.getAbsolutePath().contains(sdCardLocation)) {
                    boolean treeUriGranted = appPrefs
                            .isTreeUriGranted() ;
                    if (treeUriGranted) {
                        if (StorageHelper.getInstance().isSdCardReadable()) {
                            return true ;
                        }
                    } else {
                        CustomToast.makeText(mContext, 
                                mContext.getCustomString(R.string.dialog_msg_required_permission_to_write),
                                Toast.LENGTH_LONG).show();
                        mContext.getSdcardWrittableUri();
                    }
                } else {
                    CustomToast.makeText(mContext,
                            mContext.getCustomString(R.string.location_is_not_writable)
                                    + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
                }
            }
        }
        return false ;
    }

    @Override
    protected void processDialogItemClick(String newDirectory) {
        // The chosen home folder becomes current first; the label is then read from the file
        // manager, so it shows the folder actually opened.
        updateDirectory(mFileMang.moveToHomeDir(newDirectory)) ;
        mPathLabel.setText(getCurrentDirToString()) ;
    }

    @Override
    protected boolean volumeHasAnoughSpace(String destinationFolder, ArrayList<String> filesName) {
        long totalSize = 0 ;
        long freeSpace = -1 ;
        for (String fileName : filesName) {
            File f = new File(fileName) ;
            if (f.exists()) {
                totalSize = totalSize + f.length() ;
                // Free space is read once, from the destination's volume, when the first file that
                // exists is met. If none of the files exist it stays -1, and the check fails even
                // when the total size is 0.
                if (freeSpace < 0) {
                    freeSpace = new File(destinationFolder).getUsableSpace() ;
                }
            }
        }
        // The comparison is strict. Files of 3 MB and 5 MB need more than 8 MB free: 10 MB passes,
        // exactly 8 MB fails. Files that do not exist add nothing to the total.
        boolean ok = freeSpace > totalSize ;
        if (!ok) {
            CustomToast.makeText(
                    mContext,
                    mContext.getCustomString(R.string.error_not_enough_storage),
                    Toast.LENGTH_LONG).show();
        }
        return ok ;
    }

    @Override
    protected String getCurrentDirToString() {
        return mFileMang.getCurrentDir() ;
    }

    @Override
    protected String getFileName(String path) {
        return DataLoader.getFileNameFromPath(path, null) ;
    }

    @Override
    public String getPath(int position) {
        String currentItem =  adapter.getItem(position);

        // A null adapter item gives null. Otherwise the name is joined with a slash, e.g. current
        // folder "/sdcard" and item "a.mp3" give "/sdcard/a.mp3".
        return currentItem == null ? null :
                mFileMang.getCurrentDir() + "/" + currentItem ;
    }

    @Override
    public Intent processSelectFolderClick(View v) {
        if (purpose == FileManagerActivity.PURPOSE_CHANGE_DEFAULT_FOLDER) {
            if (canWriteHere()) {
                // The view's tag must be an Integer holding a row id, or the cast throws. Ids
                // without a case store nothing, but the result intent is still built.
                switch ((Integer) v.getTag()) {
                    case R.id.musicHolder:
                        appPrefs.putHomeFolder("music_path", getCurrentDir());
                        break ;
                    case R.id.alarmHolder:
                        appPrefs.putHomeFolder("alarm_path", getCurrentDir());
                        break ;
                    case R.id.notifHolder:
                        appPrefs.putHomeFolder("notif_path", getCurrentDir());
                        break ;
                    case R.id.ringtoneHolder:
                        appPrefs.putHomeFolder("ringtone_path", getCurrentDir());
                        break ;
                    case R.id.dnHolder:
                        appPrefs.putHomeFolder("d_path", getCurrentDir());
                        break ;
                }

                // The chosen folder goes back under the "cd" extra. Null is returned when the
                // folder cannot be written or the purpose matches neither branch.
                Intent result = new Intent() ;
                try {
                    result.putExtra("cd", getCurrentDir()) ; //$NON-NLS-1$
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (purpose == FileManagerActivity.PURPOSE_CHANGE_CONVERSION_OUTPUT_FOLDER) {
            if (canWriteHere()) {
                Intent result = new Intent() ;
                try {
                    // The converter class is loaded by name and filled in through reflection. If
                    // the class, constructor or method cannot be found or called, the error is
                    // only logged and an intent with no extras is still returned.
                    Class<?> converterWrapperClass = Class.forName("com.mp3.music.player.invenio.audioconverter.ConverterItemWrapper") ;
                    Object converterWrapperObject = converterWrapperClass.getConstructor().newInstance() ;

                    Method m = converterWrapperClass.getDeclaredMethod("initResultIntent", Intent.class, String.class) ;
                    m.invoke(converterWrapperObject, result, getCurrentDir()) ;          
                } catch (Exception e) {
                    Utils.printStackTraceOnlyForDebug(e) ;
                } 
                return result ;
            }
        }
        return null ;
    }

    @Override
    protected boolean clickOnFolderMultiselectOn(String selectedFolderPath) {
        // Any directory counts as handled and returns true, even when it is unreadable and only a
        // toast is shown. A non-directory returns false.
        File selectedFile = new File(selectedFolderPath);
        if (selectedFile.isDirectory()) {
            if (selectedFile.canRead()) {
                updateDirectory(DataLoader.getFileNameFromPath(selectedFolderPath, null), false);
            }
            else
                CustomToast.makeText(mContext,
                        mContext.getCustomString(R.string.cant_read_permissions),
                        Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    protected void clickOnItemMultiselectOff(String selectedItemPath) {
        File file = new File(selectedItemPath);
        if (file.isDirectory()) {
            // Open the primary user's emulated storage instead of its parent
            if (selectedItemPath.endsWith("emulated")) {
                selectedItemPath += "/0";
                file = new File(selectedItemPath);
            }
            if (file.canRead()) {
                updateDirectory(DataLoader.getFileNameFromPath(selectedItemPath, null), false);
            } else {
                CustomToast.makeText(mContext,
                        inst.getCustomString(R.string.cant_read_permissions),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // Anything that is not a directory, including a path that does not exist, goes to
            // openFile as an absolute path.
            openFile(file.getAbsolutePath());
        }
    }

    @Override
    protected ArrayList<String> processRename(Object[] params) {
        boolean status = false ;
        // params[0] is the current full path and params[1] the bare new name; the name is appended
        // straight to the folder that getFolderPathFromFullPath returns.
        String newName = (String) params[1] ;
        String filePathName = (String) params[0] ;
        File file = new File(filePathName);
        String newPath = DataLoader.getFolderPathFromFullPath(filePathName) + newName ;
        if (file.canWrite()) {
            File dest = new File(newPath);
            // Another file of the new name is not overwritten.
            status = (!dest.exists() || dest.getPath().equalsIgnoreCase(file.getPath())) && file.renameTo(dest);
            // A new name that differs only in case leaves the old path naming the renamed file on
            // case-insensitive storage, so nothing is deleted then.
            if (status && !dest.getPath().equalsIgnoreCase(file.getPath())) {
                file.delete();
            }
        } else {
            // When the file cannot be written directly, the rename goes through the document tree.
            // A null document leaves status false.
            DocumentFile df = Utils.getDocumentFileFromTree(filePathName) ;
            if (df != null) {
                status = df.renameTo(newName) ;
            }
        }
        // Success returns a one-element list with the new path and moves the song-list and
        // media-store records. Failure returns null and touches nothing.
        if(status) {
            ArrayList<String> renamed = new ArrayList<String>(1) ;
            renamed.add(newPath) ;
            
            renameFileInLocalAndSystemMediaStore(filePathName, newPath);
            return renamed ; 
        }

        return null ;
    }

    @Override
    protected void processOpenAss(String filePathName, String key) {
        ArrayList<String> paths = new ArrayList<String>() ;
        paths.add(filePathName) ;
        // The first external URI is used; with none, nothing is launched. Both branches launch
        // with the same URI and key.
        ArrayList<String> uris = mFileMang.getUrisForExternalUsage(paths) ;
        Uri uri ;

        if (uris != null && uris.size() > 0) {
            uri = Uri.parse(uris.get(0)) ;
            if (key.startsWith("audio")) {
                launchRelevantActivity(uri, key) ;
            } else {
                launchRelevantActivity(uri, key) ;
            }
        }
    }

    @Override
    protected String getUrisFromList(ArrayList<String> urisInstances) {
        // Empty and null lists give null; otherwise only the first URI is returned.
        return urisInstances == null || urisInstances.size() == 0 ? null : urisInstances.get(0)  ;
    }

    @Override
    public boolean isRootDirectory() {
        // Only the exact string "/" counts as root.
        return getFileManager().getCurrentDir().equals("/") ;
    }

    @Override
    protected ArrayList<String> processOpenFile(Object[] params) {
        // Every param must be a String, or the cast throws; params[0] is the file path.
        String[] paramArray = new String[params.length] ;
        for (int i=0;i<params.length;i++) {
            paramArray[i] = (String) params[i] ;
        }

        String filePathName = paramArray[0] ;
        String mime ;
        try {
            mime = mFileMang.getMimeType(filePathName) ;
        } catch (Exception e) {
            e.printStackTrace();
            mime = null ;
        }
        String ext ;
        try {
            // The extension keeps its dot and case: "song.MP3" gives ".MP3". With no dot,
            // lastIndexOf returns -1, substring throws, and the extension is "".
            ext = filePathName.substring(filePathName.lastIndexOf("."), filePathName.length()) ;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            ext = "" ;
        }

        // Result layout: uri, mime type, extension, path
        ArrayList<String> data ;
        // Audio gets a null URI placeholder because postProcessOpenFileType plays it from the
        // path. Other files take the file manager's URI list, and the fixed indexes only line up
        // when that list holds exactly one entry.
        if (mime != null && mime.startsWith("audio")) {
            data = new ArrayList<String>() ;
            data.add(null) ;
        } else {
            data = mFileMang.getUrisForExternalUsage(new ArrayList<String>(Arrays.asList(paramArray))) ;
        }
        data.add(mime) ;
        data.add(ext) ;
        data.add(filePathName) ;
        return data ;
    }

    @Override
    protected void postProcessOpenFileType(ArrayList<String> data) {
        final String uri = data.get(0) ;

        final String mime = data.get(1) ;
        final String ext  = data.get(2) ;
        final String path = data.get(3) ;

        // A null mime type means the type is unknown, so the user picks how to open it. Audio
        // plays, ".zip" in any case offers to unzip, and the rest go to another app by mime type.
        if (mime != null) {
            if (mime.startsWith("audio")) {
                playSong(Uri.parse(path)) ;
            } else {
                if (ext.equalsIgnoreCase(".zip")) { //$NON-NLS-1$
                    createUnzipDialog(path) ;
                } else {
                    String stringUri ;
                    if (uri.startsWith("/")) {
                        stringUri = "file://" + uri ;
                    } else {
                        stringUri = uri ;
                    }
                    launchRelevantActivity(Uri.parse(stringUri), mime) ;
                }
            }
        } else {
            showOpenAsDialog(new AlertDialog.Builder(mContext), path) ;
        }      
    }

    @Override
    protected void deleteFileFromLocalAndSystemMediastore(String fullPath) {
        // Scans the full song list for the first track whose path equals fullPath exactly. The
        // resolver delete runs before the list removal, and a failed delete is only logged, so the
        // track still leaves the list.
        ListHolder<LocalTrack> tracks = RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getFullSongList() ;

        int index = -1 ;
        for (int i=0;i<tracks.size();i++) {
            if (tracks.get(i).getPath().equals(fullPath)) {
                index = i ;
                Uri uri = Utils.getUri(tracks.get(i)) ;
                try {
                    RingtoneApplication.getApplicationInstance().getContentResolver().delete(uri, null, null) ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break ;
            }
        }
        if (index >= 0) {
            tracks.remove(index) ;
            // The result is set to OK only when a track was found, so callers can tell the song
            // list changed.
            mContext.setResult(Activity.RESULT_OK) ;
        }    
    }

    @Override
    protected void postProcessShareMultiple(ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<Uri>(paths.size()) ;

        Intent emailIntent = new Intent() ;
        emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE) ;
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                uris);
        emailIntent.setType("audio/*") ;
        Intent openInChooser = Intent.createChooser(
                emailIntent,
                mContext
                        .getCustomString(R.string.drdown_menu_item_share));

        for (String path : paths) {
            uris.add(Uri.parse(path)) ;
        }

        openInChooser = Intent
                .createChooser(openInChooser, "Email using..."); //$NON-NLS-1$

        mContext.startActivity(openInChooser) ;
    }

    @Override
    protected void postProcessSearchFile(final ArrayList<String> found) {
        int itemCounts = found == null ? 0 : found.size() ;
        if (itemCounts != 0) {
            CharSequence[] items = new CharSequence[itemCounts] ;
            for (int i=0;i<itemCounts;i++) {
                String fPath = found.get(i) ;
                // Only the part after the last slash is shown, so equal names in different folders
                // look alike in the list.
                String fName = fPath.substring(fPath.lastIndexOf("/") + 1, fPath.length()) ;
                items[i] = fName ;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext) ;
            builder.setItems(
                    items,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            final String path = found.get(which) ;
                            // Tapping a result opens the folder holding it rather than the file.
                            updateDirectory(mFileMang.getNextDir(path.substring(0, path.lastIndexOf("/")), true, EventHandler.this)) ;
                        }
                    }) ;
            AlertDialog dialog = builder.create() ;
            dialog.show() ;
        }  
    }

    @Override
    protected void copyFileInLocalAndSystemMediaStore(ArrayList<String> resolvedPath) {
        // resolvedPath[0] is the source and resolvedPath[1] the copy. Only the first track whose
        // path equals the source is cloned. If no track matches, the song list and the result stay
        // unchanged.
        ListHolder<LocalTrack> tracks = RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getFullSongList() ;

        for (LocalTrack entry : tracks) {
            if (entry.getPath().equals(resolvedPath.get(0))) {
                final LocalTrack t = entry.clone() ;
                t.___setPath(resolvedPath.get(1)) ;
                // A one-element array lets the anonymous listener set a flag that the waiting code
                // below reads.
                final boolean[] scanned = new boolean[1] ;
                MediaScannerConnection.scanFile(mContext,
                        new String[] { resolvedPath.get(1) },
                        new String[] { "audio/*" },
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                // The copy's media id is looked up from the path the scanner
                                // reports and stored on the clone.
                                long id = DataLoader.getIdFromPath(path) ;
                                t.setId(id, null) ;

                                // Wake up the thread waiting for the scan below
                                synchronized (EventHandler.this) {
                                    scanned[0] = true ;
                                    EventHandler.this.notify() ;
                                }
                            }
                        }) ;
                // Blocks the calling thread until the scan callback above has run on this same
                // monitor, also when it ran before the wait, so the clone has its new id before it
                // is added to the media store.
                synchronized (this) {
                    try {
                        while (!scanned[0]) {
                            wait() ;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                RingtoneApplication.getApplicationInstance().getDataLoaderInstance().addNewTrackToMediaStore(t) ;
                mContext.setResult(Activity.RESULT_OK) ;
                break ;
            }
        }   
    }

    /**
     * For a file, the first song-list track at the old path takes the new path. For a folder, each
     * child's old path is rebuilt by swapping the new folder path for the old one: renaming "/m/A"
     * to "/m/B" maps "/m/B/x.mp3" back to "/m/A/x.mp3". The method then recurses on that child.
     */
    private void renameFileInLocalAndSystemMediaStore(String currPathName, String destPathName) {
        File dest = new File(destPathName) ;
        if (dest.isFile()) {
            for (LocalTrack track : RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getFullSongList()) {
                if (track.getPath().equals(currPathName)) {
                    track.___setPath(destPathName) ;
                    break ;
                }
            }
        } else if (dest.isDirectory()) {
            File[] entries = dest.listFiles() ;
            if (entries != null) {
                for (File entry : entries) {
                    String childPath = entry.getPath() ;
                    // String.replace swaps every occurrence of the new folder path, not only the
                    // leading one.
                    renameFileInLocalAndSystemMediaStore(childPath.replace(destPathName, currPathName), entry.getPath()) ;
                }
            }
        }

        // The scanner is asked to rescan both the old and the new path as audio, for every file
        // and folder the recursion visits. The completion callback does nothing.
        MediaScannerConnection.scanFile(mContext, new String[] {currPathName, destPathName}, new String[] {"audio/*", "audio/*"}, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        }) ;

        // Set on every call, including each recursive one, so the caller learns the song list may
        // have changed.
        mContext.setResult(Activity.RESULT_OK) ;  
    }

    @Override
    protected String objectToString(String object) {
        return object ;
    }
    
}
