/*
 * Handles the file explorer screen's user actions for a generic item type T. It builds a file
 * manager and a tree adapter from the launching intent, then turns toolbar clicks, list clicks and
 * long clicks into file operations. Search, copy or move, rename, zip, unzip, delete, share and
 * open run through the inner BackgroundWork task, which shows the shared progress dialog, calls
 * the file manager off the UI thread and then refreshes the list, path label, storage label and
 * paste holder. Selection lives in selectedFiles and multiselectIsOn, which list clicks, long
 * clicks and the hidden multiselect buttons read and clear. Subclasses supply how T is resolved,
 * named, opened, renamed and shown after a search or share, and setUpdateLabels must run before
 * any directory refresh or paste-holder use.
 */
package com.mp3.music.player.invenio.fileexplorer;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.core.view.ViewCompat;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.interfaces.CustomDialogShowListener;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.StorageHelper;
import com.mp3.music.player.invenio.utils.Utils;
import com.mp3.music.player.invenio.web.SecureConstants;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The class is its own View.OnClickListener for the explorer toolbar and the hidden multiselect
 * buttons, all dispatched by view id in onClick.
 */
public abstract class AbstractEventHandler<T> implements View.OnClickListener {
    protected final String LOG_TAG = getClass().getSimpleName().toString();
    /**
     * Option indexes that treatElementLongClickOperation switches on; FO_MENU_MOVE sits just above
     * FO_MENU_COPY so the move case can fall through into the copy case.
     */
    protected final int FO_MENU_OPEN_AS = 0,
            FO_MENU_DELETE = 1,
            FO_MENU_RENAME = 2,
            FO_MENU_COPY = 3,
            FO_MENU_MOVE = 4,
            FO_ZIP = 5,
            FO_SHARE = 6,
            FO_CONVERT_FORMAT = 7;
    /**
     * Task kinds for BackgroundWork. COPY_TYPE and UNZIP_TYPE are also handed to the paste holder
     * as the pending operation for a later paste.
     */
    protected static final int COPY_TYPE = 1,
            UNZIP_TYPE = 2;
    /**
     * The remaining task kinds; with COPY_TYPE and UNZIP_TYPE all values are distinct, so one
     * switch per task phase covers every kind.
     */
    protected final int SEARCH_TYPE = 0,
            ZIP_TYPE = 4,
            DELETE_TYPE = 5,
            RENAME_TYPE = 6,
            SHARE_MULTIPLE_TYPE = 7,
            OPEN_FILE_TYPE = 8;
    /**
     * Read once from the intent's PURPOSE extra; it is -1 when the extra is absent.
     */
    protected final int purpose;
    protected final AbstractFileManager<T> mFileMang;
    /**
     * Turns a copy into a move: set by the move actions, read for each file in the copy task, and
     * reset to false when a copy task finishes.
     */
    private boolean delete_after_copy = false;
    protected AbstractFileTreeAdapter<T> adapter;
    protected final FileManagerActivity mContext;
    protected TextView mPathLabel;
    protected RingtoneApplication inst;
    /**
     * Holds either the items ticked in multiselect mode or the single long-clicked item; index 0
     * is the item that the long-click operations act on.
     */
    private ArrayList<T> selectedFiles;
    private AbstractCopyPasteHolder<T> copyPasteHolder;
    protected RelativeLayout searchHolder;
    protected AbstractExplorerSearchView<T> searchView;
    protected ApplicationPrefrences appPrefs;
    /**
     * Adapter position that the activity reads through getPositionForScrolling; it is left at 0
     * unless the purpose is file details.
     */
    protected int positionForScrolling = 0;
    protected boolean multiselectIsOn = false;
    /**
     * One progress dialog shared by BackgroundWork and the share thread. A newly started task
     * overwrites the reference, and a null value tells callbacks the dialog is already gone.
     */
    private ProgressDialog pr_dialog;

    /**
     * Setup order is: configure the file manager with hidden files shown and the saved sort type,
     * let the subclass pick a start item from the intent, list that item or the internal-memory
     * home, then hand the listing to the adapter.
     */
    public AbstractEventHandler(Bundle savedInstanceState, FileManagerActivity context) {

        mContext = context;
        inst = RingtoneApplication.getApplicationInstance();
        appPrefs = ApplicationPrefrences.getInstance();
        mFileMang = (AbstractFileManager<T>) FileManagerFactory.initializeFileManager();
        mFileMang.setShowHiddenFiles(true);
        mFileMang.setSortType(appPrefs.getSortType());
        Intent intent = context.getIntent();

        // The purpose is read before processIntent runs, so subclasses can check it while parsing
        // the intent.
        purpose = intent.getIntExtra(FileManagerActivity.PURPOSE, -1);
        T home = processIntent(savedInstanceState, intent);


        selectedFiles = new ArrayList<T>(1);

        ArrayList<T> current;
        // A null start item from processIntent means the explorer opens at the home directory
        // labelled by the internal-memory string.
        if (home == null) {
            current = mFileMang.moveToHomeDir(inst.getCustomString(R.string.internal_memory_home));
        } else {
            current = mFileMang.getNextDir(home, true, this);
        }


        // The listing is copied into a new list, so the adapter and the file manager never hold
        // the same list instance.
        current = new ArrayList<T>(current);
        adapter = FileManagerFactory.initializeFileTreeAdapter(context);
        adapter.init(current, mFileMang, this);

        // Only for file details is the scroll target set, to the file itself. Otherwise it stays 0.
        if (purpose == FileManagerActivity.PURPOSE_FILE_DETAILS) {
            // The location extra is read as a string and cast to T, resolved to a list item by the
            // subclass, then turned into its adapter position.
            positionForScrolling = adapter.getItemPosition(getItemFromLocation((T) intent.getStringExtra(FileManagerActivity.EXTRA_LOCATION)));
        }
    }

    /**
     * Dismisses the progress dialog if it is showing and drops the reference, so a task finishing
     * later sees null and skips its own dismiss.
     */
    public void destroyEventHandler() {
        if (pr_dialog != null) {
            if (pr_dialog.isShowing()) {
                pr_dialog.dismiss();
            }
            pr_dialog = null;
        }
    }

    protected abstract String getCurrentDirToString();

    protected abstract T processIntent(Bundle savedInstanceState, Intent intent);

    public abstract Intent processSelectFolderClick(View v);

    public abstract boolean canWriteHere();

    public abstract boolean isRootDirectory();

    protected abstract void clickOnItemMultiselectOff(T cur);

    /**
     * Checked before copy, zip and unzip; a false result stops the operation with no task started
     * and nothing shown from this class.
     */
    protected abstract boolean volumeHasAnoughSpace(T targetPath, ArrayList<T> sourcePaths);

    public abstract T getPath(int i);

    public AbstractFileManager<T> getFileManager() {
        return mFileMang;
    }

    public AbstractFileTreeAdapter<T> getListAdapter() {
        return adapter;
    }

    public void setDeleteAfterCopy(boolean flag) {
        delete_after_copy = flag;
    }

    /**
     * Must be called before any updateDirectory or paste operation, because the path label and
     * paste holder start out null; the label shows the current directory at once.
     */
    public void setUpdateLabels(TextView pathLabel, AbstractCopyPasteHolder<T> paste, RelativeLayout search) {
        mPathLabel = pathLabel;
        mPathLabel.setText(getCurrentDirToString());
        copyPasteHolder = paste;
        searchHolder = search;
    }

    /**
     * Runs the search in the current directory on a background thread; the term is stored in
     * file_name and the matches go to postProcessSearchFile.
     */
    public void searchForFile(String str) {
        BackgroundWork work = new BackgroundWork(SEARCH_TYPE);
        work.execute(str);
    }

    /**
     * The rename runs only where canWriteHere allows; the task passes its params array, file first
     * and new name second, straight to processRename.
     */
    public void renameFile(T file, String newName) {
        boolean canWriteHere = canWriteHere();
        if (canWriteHere) {
            BackgroundWork rename = new BackgroundWork(RENAME_TYPE);
            rename.execute(file, newName);
        }
    }

    protected abstract ArrayList<T> processRename(Object[] params);

    /**
     * An unwritable directory or an empty list does nothing at all, not even a progress dialog.
     */
    public void deleteFiles(ArrayList<T> paths) {
        boolean canWriteHere = canWriteHere();

        if (canWriteHere && paths.size() > 0) {
            BackgroundWork delete = new BackgroundWork(DELETE_TYPE);
            delete.execute(paths);
        }
    }

    /**
     * Copies always target the current directory, so the caller must navigate to the destination
     * before pasting.
     */
    public void copyFiles(ArrayList<T> paths) {
        boolean canWriteHere = canWriteHere();
        if (canWriteHere && volumeHasAnoughSpace(getCurrentDir(), paths)) {
            BackgroundWork copy = new BackgroundWork(COPY_TYPE);
            copy.execute(paths);
        }
    }

    protected void copyFileInLocalAndSystemMediaStore(ArrayList<T> paths) {
    }

    protected abstract void deleteFileFromLocalAndSystemMediastore(T path);

    /**
     * An empty list is ignored; otherwise the items are turned into shareable items in the
     * background and handed to postProcessShareMultiple.
     */
    public void shareFiles(ArrayList<T> paths) {
        if (paths.size() > 0) {
            BackgroundWork share = new BackgroundWork(SHARE_MULTIPLE_TYPE);
            share.execute(paths);
        }
    }

    public void openFile(T path) {
        BackgroundWork open = new BackgroundWork(OPEN_FILE_TYPE);
        open.execute(path);
    }

    protected abstract ArrayList<T> processOpenFile(Object[] params);

    protected abstract void postProcessOpenFileType(ArrayList<T> results);

    /**
     * The one-item list exists only for the space check; the task itself receives the single item
     * as params[0].
     */
    public void zipFile(T path) {
        ArrayList<T> paths = new ArrayList<T>();
        paths.add(path);
        boolean canWriteHere = canWriteHere();
        if (canWriteHere && volumeHasAnoughSpace(getCurrentDir(), paths)) {
            BackgroundWork zip = new BackgroundWork(ZIP_TYPE);
            zip.execute(path);
        }
    }

    /**
     * Only the archive is in the list given to the space check.
     */
    public void unZipFile(T src, T dest) {
        // The archive and the destination reach the task as params[0] and params[1], in that
        // order, which extractZipFiles expects.
        ArrayList<T> paths = new ArrayList<T>();
        paths.add(src);
        boolean canWriteHere = canWriteHere();
        if (canWriteHere && volumeHasAnoughSpace(dest, paths)) {
            BackgroundWork unzip = new BackgroundWork(UNZIP_TYPE);
            unzip.execute(src, dest);
        }
    }

    public T getCurrentDir() {
        return mFileMang.getCurrentDir();
    }

    /**
     * The forward flag is passed on to the file manager's getNextDir; the resulting listing then
     * refreshes both the adapter and the path label.
     */
    public void updateDirectory(T nextDir, boolean forward) {
        updateDirectory(mFileMang.getNextDir(nextDir, forward, this));
    }

    public void updateDirectory(ArrayList<T> newDir) {
        adapter.notifyDataSetChanged(newDir);
        mPathLabel.setText(getCurrentDirToString());
    }

    /**
     * Reloads the current directory, for example after a copy, delete or new folder changes its
     * contents.
     */
    public void updateDirectory() {
        updateDirectory(mFileMang.getNextDir(mFileMang.getCurrentDir(), true, this));
    }

    protected abstract void processOpenAss(T path, String openAs);

    /**
     * The item is mapped to its adapter position and the activity does the scrolling.
     */
    public void smoothScrollToPosition(T file) {
        mContext.scrollListView(adapter.getItemPosition(file));
    }

    protected abstract T getItemFromLocation(T path);

    /**
     * searchHolder comes from setUpdateLabels, so that call must have happened first.
     */
    public boolean isSearchViewVisible() {
        return (searchHolder.getVisibility() == View.VISIBLE);
    }

    /**
     * One task instance per operation; type picks the branch in each phase, and the result list is
     * null or empty when zip, unzip or rename fail.
     */
    private class BackgroundWork extends AsyncTask<Object, Void, ArrayList<T>> {

        private int type;
        /**
         * Stays 0 only when every file of the batch was copied; a failed file leaves its result
         * here for the toast in onPostExecute.
         */
        private int copy_rtn;
        /**
         * Keeps the search term from params[0] for the duration of the search.
         */
        private String file_name;

        private BackgroundWork(int type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            String title;
            switch (type) {
                case SEARCH_TYPE:
                    title = mContext.getCustomString(R.string.title_search);
                    break;
                case COPY_TYPE:
                    title = mContext.getCustomString(R.string.drdown_menu_item_copy);
                    break;
                case RENAME_TYPE:
                    title = mContext.getCustomString(R.string.drdown_menu_item_rename);
                    break;
                case UNZIP_TYPE:
                    title = mContext.getCustomString(R.string.drdown_menu_item_unzip);
                    break;

                case DELETE_TYPE:
                    title = mContext.getCustomString(R.string.drdown_menu_item_delete);
                    break;
                case ZIP_TYPE:
                    title = mContext.getCustomString(R.string.drdown_menu_item_zip);
                    break;
                default:
                    title = mContext.getCustomString(R.string.drdown_menu_item_copy);
            }
            String progress_msg = inst.getCustomString(R.string.progress_dialog_wait);

            pr_dialog = ProgressDialog.show(mContext, title, progress_msg, true, false);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ArrayList<T> doInBackground(Object... params) {
            switch (type) {
                case SEARCH_TYPE:
                    file_name = (String) params[0];
                    return mFileMang.searchInDirectory(mFileMang.getCurrentDir(), file_name);
                case COPY_TYPE:
                    // Each source is copied into the current directory in turn. alerady_copied is
                    // shared across the whole batch and passed to the media-store hook after every
                    // success. With per-file results 0, 3, 0, copy_rtn ends at 3 and the failure
                    // toast is shown.
                    ArrayList<T> paths = (ArrayList<T>) params[0];
                    final ArrayList<T> alerady_copied = new ArrayList<T>();
                    for (int i = 0; i < paths.size(); i++) {
                        int copied = mFileMang.copyToDirectory(paths.get(i), getFileManager().getCurrentDir(), alerady_copied);
                        if (copied == 0) {
                            copyFileInLocalAndSystemMediaStore(alerady_copied);
                        } else {
                            copy_rtn = copied;
                        }
                        // When moving, each source is deleted right after its own copy succeeded.
                        if (delete_after_copy && copied == 0) {
                            int rtn = mFileMang.deleteTarget(paths.get(i), mContext);
                            if (rtn == 0) {
                                deleteFileFromLocalAndSystemMediastore(paths.get(i));
                            }
                        }
                    }
                    // Returns the input list, not the copies; onPostExecute does not use the
                    // result for this type.
                    return paths;

                case RENAME_TYPE:
                    return processRename(params);
                case UNZIP_TYPE:
                    // A non-null extracted item is wrapped in a one-item list, so size above zero
                    // signals success in onPostExecute, while null signals failure.
                    T result = mFileMang.extractZipFiles((T) params[0],
                            (T) params[1]);
                    ArrayList<T> list = null;
                    if (result != null) {
                        list = new ArrayList<T>(1);
                        list.add(result);
                        return list;
                    }
                    return list;
                case DELETE_TYPE:
                    // Every path is deleted independently; a failed delete only skips the
                    // media-store removal for that path and the loop goes on.
                    paths = (ArrayList<T>) params[0];
                    for (int i = 0; i < paths.size(); i++) {
                        int rtn = mFileMang.deleteTarget(paths.get(i), mContext);
                        if (rtn == 0) {
                            deleteFileFromLocalAndSystemMediastore(paths.get(i));
                        }
                    }
                    return paths;
                case ZIP_TYPE:
                    // Same pattern as unzip: a one-item list on success, null on failure.
                    result = mFileMang.createZipFile(mContext,
                            (T) params[0]);
                    list = null;
                    if (result != null) {
                        list = new ArrayList<T>(1);
                        list.add(result);
                    }
                    return list;
                case SHARE_MULTIPLE_TYPE:
                    paths = (ArrayList<T>) params[0];
                    return mFileMang.getUrisForExternalUsage(paths);
                case OPEN_FILE_TYPE:

                    return processOpenFile(params);

            }
            // Any type without a branch here returns null.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<T> result) {
            int size = 0;

            if (result != null) {
                size = result.size();
            }

            // The dialog is dismissed before any follow-up, so the toasts and refreshes appear
            // without it.
            if (pr_dialog != null) {
                if (pr_dialog.isShowing()) {
                    pr_dialog.dismiss();
                }
                pr_dialog = null;
            }


            switch (type) {
                case SEARCH_TYPE:
                    postProcessSearchFile(result);
                    break;
                case COPY_TYPE:
                    // The move flag is cleared, so the next paste is a plain copy unless a move
                    // action sets it again.
                    if (delete_after_copy) {
                        delete_after_copy = false;
                    }
                    mContext.turnOffMultiselect();

                    if (copy_rtn == 0) {
                        CustomToast.makeText(mContext, inst.getCustomString(R.string.copy_paste_ok), Toast.LENGTH_SHORT).show();
                    } else {
                        CustomToast.makeText(mContext, inst.getCustomString(R.string.copy_paste_failed), Toast.LENGTH_SHORT).show();
                    }
                    // -1 with null files and handler empties the paste holder's pending operation
                    // after the paste.
                    copyPasteHolder.setFiles(null, -1, null);
                    updateDirectory();
                    mContext.updateStorageLabel();

                    break;

                case RENAME_TYPE:
                    // processRename returning null is the failure signal; any non-null list
                    // triggers a refresh.
                    if (result != null) {
                        updateDirectory();
                    } else {
                        CustomToast.makeText(mContext, mContext.getCustomString(R.string.error), Toast.LENGTH_LONG).show();
                    }

                    break;

                case UNZIP_TYPE:
                    if (size > 0) {
                        updateDirectory();
                    } else {
                        CustomToast.makeText(mContext, mContext.getCustomString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                    mContext.updateStorageLabel();
                    // The paste holder is cleared after unzip, as an extract-elsewhere request may
                    // have been pending in it.
                    copyPasteHolder.setFiles(null, -1, null);
                    break;
                case OPEN_FILE_TYPE:
                    postProcessOpenFileType(result);
                    break;
                case DELETE_TYPE:
                    // Delete shows no success or failure toast; the refreshed listing and storage
                    // label reflect what was removed.
                    mContext.turnOffMultiselect();
                    copyPasteHolder.setFiles(null, -1, null);
                    updateDirectory();
                    mContext.updateStorageLabel();
                    break;
                case ZIP_TYPE:
                    if (size > 0) {
                        updateDirectory();
                    } else {
                        CustomToast.makeText(mContext, mContext.getCustomString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                    mContext.updateStorageLabel();
                    break;

                case SHARE_MULTIPLE_TYPE:
                    postProcessShareMultiple(result);
                    break;
            }
        }
    }

    protected abstract void postProcessSearchFile(ArrayList<T> result);

    protected abstract void postProcessShareMultiple(ArrayList<T> result);

    /**
     * The positive button extracts straight into the current directory. The negative button stores
     * the archive in the paste holder as UNZIP_TYPE, so it can be extracted after the user browses
     * elsewhere. The dialog is cancelled after either choice.
     */
    protected void createUnzipDialog(final T selectedFile) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final T destination = mFileMang.getCurrentDir();
                        unZipFile(selectedFile, destination);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        ArrayList<T> sourceFiles = new ArrayList<T>(1);
                        sourceFiles.add(selectedFile);
                        copyPasteHolder.setFiles(sourceFiles, UNZIP_TYPE, AbstractEventHandler.this);

                }
                d.cancel();
            }
        };

        dialog.setPositiveButton(mContext.getCustomString(R.string.current), listener);
        dialog.setNegativeButton(mContext.getCustomString(R.string.extract_to_another), listener);
        dialog.setTitle(mContext.getCustomString(R.string.extract_to));
        dialog.setIcon(R.drawable.zip);
        dialog.create().show();
    }

    public int getPurpose() {
        return purpose;
    }

    public int getPositionForScrolling() {
        return positionForScrolling;
    }

    protected abstract String objectToString(T path);

    @Override
    public void onClick(View v) {
        final AlertDialog.Builder alert_dialog = new AlertDialog.Builder(mContext);
        AlertDialog alertDialog;
        switch (v.getId()) {
            case R.id.fex_sort_button:

                // The saved sort type marks the checked entry. Choosing an entry saves it, applies
                // it to the file manager and re-sorts the loaded listing without reading the
                // directory again.
                final ApplicationPrefrences pref = appPrefs;
                String[] types = new String[]{
                        mContext.getCustomString(R.string.alphabet_sort),
                        mContext.getCustomString(R.string.date_sort),
                        mContext.getCustomString(R.string.sort_size),
                        mContext.getCustomString(R.string.sort_type)
                };
                ArrayAdapter<String> a = new ArrayAdapter<String>(mContext,
                        R.layout.item_single_choice, types);

                alert_dialog.setTitle(mContext.getCustomString(R.string.sort_by))
                        .setSingleChoiceItems(a, pref.getSortType(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int sorttype) {
                                        pref.setSortType(sorttype);
                                        mFileMang.setSortType(sorttype);
                                        adapter.notifyDataSetChanged(mFileMang.sortDirContent());
                                        dialog.cancel();
                                    }
                                }
                        )
                        .setNegativeButton(mContext.getCustomString(R.string.button_cancel), null).setCancelable(true);

                alertDialog = alert_dialog.create();
                alertDialog.setOnShowListener(new CustomDialogShowListener(alertDialog));
                alertDialog.show();

                break;
            case R.id.fex_back_button:
                // Outside the root, the back button leaves multiselect and shows the previous
                // directory; at the root it closes the activity.
                final T file = mFileMang.getCurrentDir();
                if (!file.equals("/")) {

                    if (isMultiselectIsOn()) {
                        mContext.turnOffMultiselect();
                    }
                    updateDirectory(mFileMang.getPreviousDir(this));
                } else {
                    mContext.finish();
                }
                break;

            case R.id.fex_close_button:
                mContext.finish();
                break;

            case R.id.fex_home_button:
                // The home chooser lists the internal memory, music and download entries, plus
                // external memory when the SD card is readable, giving four entries or three.
                final ListView list_view = new ListView(mContext);
                final String[] home_folders;
                if (StorageHelper.getInstance().isSdCardReadable()) {
                    home_folders = new String[]{
                            mContext.getCustomString(R.string.internal_memory_home),
                            mContext.getCustomString(R.string.external_memory_home),
                            mContext.getCustomString(R.string.music_home_folder),
                            SecureConstants.getInstance().DOWNLOAD_FOLDER
                    };
                } else {
                    home_folders = new String[]{
                            mContext.getCustomString(R.string.internal_memory_home),
                            mContext.getCustomString(R.string.music_home_folder),
                            SecureConstants.getInstance().DOWNLOAD_FOLDER
                    };
                }


                // fix list view height
                final float scale = mContext.getResources().getDisplayMetrics().density;

				FrameLayout lay = new FrameLayout(mContext);
				// The height allows 50 dp per row plus one divider per row: with density 2.0, four
				// entries and a 2 px divider it is 50 * 2 * 4 + 2 * 4 = 408 px.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						(int) (50 * scale * home_folders.length) + (list_view.getDividerHeight() * home_folders.length));
				lay.addView(list_view, lp);


				alert_dialog.setView(lay);

				// The dialog is shown before the list gets its adapter; the shown dialog is kept
				// in a final local so rows and the item listener can dismiss it.
				alertDialog = alert_dialog.show();


				final AlertDialog dialog = alertDialog;

				// Primary and secondary text colours follow the app colour scheme's dark or light
				// background setting.
				int primary = RingtoneApplication.getApplicationInstance().getColorScheme().isDarkBackground() ? mContext.getResources().getColor(android.R.color.primary_text_dark) :
						mContext.getResources().getColor(android.R.color.primary_text_light);
				final int secondary = RingtoneApplication.getApplicationInstance().getColorScheme().isDarkBackground() ? mContext.getResources().getColor(android.R.color.secondary_text_dark) :
						mContext.getResources().getColor(android.R.color.secondary_text_light);

				list_view.setAdapter(new BaseAdapter() {

					@Override
					public int getCount() {
						return home_folders.length;
					}

					@Override
					public String getItem(int position) {
						return home_folders[position];
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						final String label = getItem(position);
						final T homeDir = mFileMang.getHomeDir(label);
						RelativeLayout rl = new RelativeLayout(mContext);
						int img_size = (int) (30 * scale);
						int margin = (int) (5 * scale);

						// The settings icon is only added when Utils.isQApi returns false.
						if (!Utils.isQApi()) {
							View img = new View(mContext);

							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(img_size, img_size);
							p.addRule(RelativeLayout.ALIGN_PARENT_END);
							p.addRule(RelativeLayout.CENTER_VERTICAL);
							p.setMargins(margin * 2, margin * 2, margin * 2, margin * 2);
							// The icon's pixel size doubles as its view id, so the text views'
							// LEFT_OF rules can point at it.
							img.setId(img_size);
							img.setPadding(margin, margin, margin, margin);
							rl.addView(img, p);


							// adding set as folder button for default download
                            if (label.equals(SecureConstants.getInstance().DOWNLOAD_FOLDER)) {
                                img.setBackground(mContext.getResources().getDrawable(R.drawable.ic_settings_black));
                                if (RingtoneApplication.getApplicationInstance().getColorScheme().isDarkBackground()) {
                                    ViewCompat.setBackgroundTintList(img, ColorStateList.valueOf(primary));
                                }

                                img.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Tapping the settings icon opens the download folder and
                                        // shows the select_folder_text view with its label.
                                        // Tapping that view stores the current directory string
                                        // under "d_path" and hides it again; its listener is only
                                        // attached while it is GONE.
                                        updateDirectory(mFileMang.getNextDir(homeDir, true, AbstractEventHandler.this));
                                        mPathLabel.setText(getCurrentDirToString());
                                        final TextView tv = (TextView) mContext.findViewById(R.id.select_folder_text);
                                        tv.setText(label);
                                        if (tv.getVisibility() == View.GONE) {
                                            tv.setVisibility(View.VISIBLE);
                                            tv.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    appPrefs.putHomeFolder(
                                                            "d_path",
                                                            getCurrentDirToString());

                                                    v.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }


                                    }
                                });
                            }
                        }

						TextView header = new TextView(mContext);
						header.setText(label);
						header.setTextColor(primary);
						header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						header.setMaxLines(1);

						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						p.addRule(RelativeLayout.LEFT_OF, img_size);
						p.addRule(RelativeLayout.ALIGN_PARENT_START);
						p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						p.leftMargin = margin;
						p.topMargin = margin;
						p.bottomMargin = margin * 2;
						rl.addView(header, p);

						TextView folder = new TextView(mContext);
						folder.setText(objectToString(homeDir));
						folder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
						folder.setMaxLines(1);
						folder.setTextColor(secondary);

						p = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						p.addRule(RelativeLayout.LEFT_OF, img_size);
						p.addRule(RelativeLayout.ALIGN_PARENT_START);
						p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						p.setMargins(margin, margin, margin, margin);
						rl.addView(folder, p);

						rl.setTag(homeDir);

						return rl;
					}
				});

				list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The chosen label goes to the subclass, which decides how to navigate;
						// the chooser closes afterwards.
						processDialogItemClick(home_folders[position]);

						if (dialog != null) {
							dialog.dismiss();
						}
					}

				});

				break;

			case R.id.fex_createfolder_button:

				// Folder creation is offered only where the current directory is writable.
				boolean canWriteHere = canWriteHere();
				if (canWriteHere) {

					alert_dialog.setTitle(inst.getCustomString(R.string.dialog_title_create_new_folder));
					final EditText edittext = new EditText(mContext);
					edittext.setHint(mContext.getCustomString(R.string.dialog_enter_the_name_of_new_folder));
					edittext.setFocusable(true);
					alert_dialog.setView(edittext);
					alert_dialog.setPositiveButton(mContext.getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {

							// get value from edit text
							String name = edittext.getText().toString();
							if (name.length() > 0) {
								// A positive result refreshes the listing; -2 shows the
								// name-exists warning, and other non-positive results show
								// nothing. An empty name never reaches createDir.
								int result = getFileManager().createDir(mContext, getFileManager().getCurrentDir(), name);
								if (result > 0) {
									updateDirectory();
								} else {
									switch (result) {
										case -2:
											CustomToast.makeText(mContext, mContext.getCustomString(R.string.dialog_name_already_exists_warning), Toast.LENGTH_LONG).show();
											break;
									}
								}
							} else {
								CustomToast.makeText(mContext, mContext.getCustomString(R.string.dialog_empty_name_warning), Toast.LENGTH_LONG).show();
							}
						}
					}
					);

					alert_dialog.setNegativeButton(mContext.getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							d.dismiss();
						}
					}
					);

					alertDialog = alert_dialog.create();
					alertDialog.setOnShowListener(new CustomDialogShowListener(alertDialog));
					alertDialog.show();

				}

				break;


			case R.id.fex_multiselect_button:
				// Multiselect is toggled through the activity rather than by flipping the flag
				// here.
				if (isMultiselectIsOn()) {
					mContext.turnOffMultiselect();
				} else {
					mContext.turnOnMultiselect();
				}
				break;

			case R.id.fex_searh_button:
				// Every tap builds a new search view inside searchHolder; hideSearchView removes
				// and destroys it.
				searchView = FileManagerFactory.initializeExplorerSearchView(mContext, searchHolder);
				searchView.init(this, mFileMang);

				searchHolder.setVisibility(View.VISIBLE);
				break;

			//=====================MULTISELECT_BUTTON========================//
			case R.id.fex_hidden_delete:
				if (!selectedFiles.isEmpty()) {
					// The confirmation text receives the selection count. The task gets a copy of
					// selectedFiles, so clearing the selection when multiselect ends leaves the
					// list being deleted unchanged.
					alert_dialog.setMessage(String.format(inst.getCustomString(R.string.history_delete_confirm), selectedFiles.size()));
					alert_dialog.setCancelable(false);
					alert_dialog.setPositiveButton(inst.getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							deleteFiles(new ArrayList<T>(selectedFiles));
							mContext.turnOffMultiselect();
						}
					}
					);
					alert_dialog.setNegativeButton(inst.getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							mContext.turnOffMultiselect();
							d.cancel();
						}
					}
					);
					alertDialog = alert_dialog.create();
					alertDialog.setOnShowListener(new CustomDialogShowListener(alertDialog));
					alertDialog.show();
				} else {
					CustomToast.makeText(mContext, mContext.getCustomString(R.string.no_files_selected), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.fex_hidden_move:
				// Move sets the delete-after-copy flag and then falls through into the copy case,
				// since only the empty-selection branch breaks.
				if (selectedFiles.isEmpty()) {
					CustomToast.makeText(mContext, mContext.getCustomString(R.string.no_files_selected), Toast.LENGTH_SHORT).show();
					break;
				} else {
					setDeleteAfterCopy(true);
				}
			case R.id.fex_hidden_copy:
				if (selectedFiles.isEmpty()) {
					CustomToast.makeText(mContext, mContext.getCustomString(R.string.no_files_selected), Toast.LENGTH_SHORT).show();
				} else {
					// The paste holder receives a copy of the selection with COPY_TYPE; the copy
					// runs later, when the user pastes into a directory.
					copyPasteHolder.setFiles(new ArrayList<T>(selectedFiles), COPY_TYPE, this);
				}
				break;
			case R.id.fex_hidden_close:
				mContext.turnOffMultiselect();
				break;

			case R.id.fex_hidden_share:
				if (selectedFiles.isEmpty()) {
					CustomToast.makeText(mContext, mContext.getCustomString(R.string.no_files_selected), Toast.LENGTH_SHORT).show();
				} else {
					shareFiles(new ArrayList<T>(selectedFiles));
					mContext.turnOffMultiselect();
				}
				break;
			case R.id.fex_hidden_convert_format:
				// The base hook does nothing; subclasses that support format conversion override
				// runAudioConverterActivity.
				runAudioConverterActivity(selectedFiles);
				break;


		}

	}

	protected void runAudioConverterActivity(ArrayList<T> list) { }

	/**
	 * Expects a search view created by the search button; the holder is emptied and hidden before
	 * the view is destroyed and dropped.
	 */
	public void hideSearchView(){
		searchHolder.removeAllViews();
		searchHolder.setVisibility(View.GONE);
		searchView.destroy();
		searchView = null;
	}
	protected abstract void processDialogItemClick(String item);

	/**
	 * Acts on selectedFiles.get(0), which the long-click listener set to the pressed item; an
	 * empty selection would throw here. The option value matches one of the FO_ constants.
	 */
	public void treatElementLongClickOperation(int option) {

		T path = selectedFiles.get(0);
		String file_name = getFileName(path);
		final AlertDialog.Builder alert_dialog = new AlertDialog.Builder(mContext);
		switch (option) {
			case FO_MENU_OPEN_AS:
				showOpenAsDialog(alert_dialog, path);
				break;

			case FO_MENU_DELETE:
				// The delete confirmation passes selectedFiles itself, which holds the single
				// long-clicked item at that point.
				ImageView icon = new ImageView(mContext);
				icon.setImageResource(R.drawable.ic_delete_forever);

				alert_dialog.setView(icon);
				alert_dialog.setTitle(mContext.getCustomString(R.string.drdown_menu_item_delete) + " " + file_name);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								deleteFiles(selectedFiles);
								break;
						}

					}
				};
				alert_dialog.setPositiveButton(mContext.getCustomString(R.string.button_ok), listener);
				alert_dialog.setNegativeButton(mContext.getCustomString(R.string.button_cancel), listener);
				alert_dialog.setCancelable(true);
				AlertDialog alertDialog = alert_dialog.create();
				alertDialog.setOnShowListener(new CustomDialogShowListener(alertDialog));
				alertDialog.show();
				break;

			case FO_MENU_RENAME:
				// The edit box starts with the current name; the dialog's OK runs renameFile,
				// which still checks canWriteHere.
				alert_dialog.setTitle(mContext.getCustomString(R.string.drdown_menu_item_rename) + " " + file_name);
				final EditText editText = new EditText(mContext);
				editText.setText(file_name);
				editText.setFocusable(true);
				alert_dialog.setView(editText);
				alert_dialog.setPositiveButton(mContext.getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int which) {

								String new_file_name = editText.getText().toString();
								renameFile(path, new_file_name);
							}
						}
				);
				alert_dialog.setNegativeButton(mContext.getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						d.dismiss();

					}
				});
				alert_dialog.setCancelable(true);

				alertDialog = alert_dialog.create();
				alertDialog.setOnShowListener(new CustomDialogShowListener(alertDialog));
				alertDialog.show();
				break;
			case FO_MENU_MOVE:
				// Move sets the flag and falls through into copy, so both put the single item into
				// the paste holder as COPY_TYPE.
				setDeleteAfterCopy(true);
			case FO_MENU_COPY:
				final ArrayList<T> toCopy = new ArrayList<T>(1);
				toCopy.add(path);
				copyPasteHolder.setFiles(toCopy, COPY_TYPE, this);
				break;
			case FO_ZIP:
				zipFile(path);
				break;
			case FO_SHARE:
				pr_dialog = ProgressDialog.show(mContext,
						mContext.getCustomString(R.string.drdown_menu_item_copy), inst.getCustomString(R.string.progress_dialog_wait), true, false);
				final ArrayList<T> toShare = new ArrayList<T>();
				toShare.add(path);
				String mime = mFileMang.getMimeType(path);
				final String finalMimeType;
				if (mime == null) {
					finalMimeType = "text/*";
				} else {
					finalMimeType = mime;
				}
				Runnable r = new Runnable() {
					public void run() {
						ArrayList<T> list = new ArrayList<T>();
						// A failure leaves the list empty; getUrisFromList then decides the item,
						// and a null item shows the open-file error toast.
						try {
							list = mFileMang.getUrisForExternalUsage(toShare);
						} catch (Exception e) {
							e.printStackTrace();
						}


						final String uri = getUrisFromList(list);

						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// If the dialog was already dismissed and cleared, for example by
								// destroyEventHandler, the chooser is not started at all.
								if (pr_dialog != null) {
									pr_dialog.dismiss();
									pr_dialog = null;
									if (uri != null) {
										final Intent intent = new Intent(Intent.ACTION_SEND);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setType(finalMimeType);
										intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));

										Intent chooser = Intent.createChooser(intent, mContext.getCustomString(R.string.drdown_menu_item_share));
										chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										mContext.startActivity(chooser);
									} else {
										CustomToast.makeText(mContext, mContext.getCustomString(R.string.error_open_file),
												Toast.LENGTH_LONG).show();
									}
								}

							}
						});


					}


				};
				new Thread(r).start();
				break;
			case FO_CONVERT_FORMAT:
				final ArrayList<T> toConvert = new ArrayList<T>(1);
				toConvert.add(path);
				runAudioConverterActivity(toConvert);
				break;

		}
	}

	protected abstract String getFileName(T path);

	protected abstract String getUrisFromList(ArrayList<T> list);

	protected void launchRelevantActivity(Uri path, String mime) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(path, mime);
		final List<ResolveInfo> resInfoList =
				inst.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			inst.getApplicationContext().grantUriPermission(packageName, path, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		inst.getApplicationContext().grantUriPermission(inst.getPackageName(), path, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// The fallback intent carries both the read and the write grant flag.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		Intent viewIntent = ShareCompat.IntentBuilder.from(mContext)
				.setStream(path)
				.setType(mime)
				.getIntent()
				.setAction(Intent.ACTION_VIEW)
				.setDataAndType(path, mime)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		try {
			mContext.startActivity(viewIntent);
		} catch (ActivityNotFoundException e) {
			intent.setDataAndType(path, "text/*");
			try {
				mContext.startActivity(intent);
			} catch (Exception e1) {
				e1.printStackTrace();
				CustomToast.makeText(mContext, mContext.getCustomString(R.string.cant_find_activity),
						Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
			RingtoneApplication inst = RingtoneApplication.getApplicationInstance();
			String filePath = path == null ? null : path.toString();
			if (filePath != null && (filePath.startsWith("file://") || filePath.startsWith("/sto"))) {
				try {

					File file = new File(filePath);
					filePath = filePath + "  SIZE : " + file.length();
				} catch (Exception ig) {

				}
			}
			String details = " mContext " + mContext + "  | " + e.getMessage() + " |   current activity : "
					+ inst.getCurrentActivity() + "    " + e.getClass().getName() + "    context in pause "
					+ (mContext == null ? "null" : mContext.isInPauseNow()) + "   " + filePath;
			CustomToast.makeText(mContext, inst.getCustomString(R.string.error_open_file),
					Toast.LENGTH_LONG).show();
		}
	}

	protected void playSong(Uri path) {
	    // Loads the tag editor wrapper class by name, creates it with its no-argument constructor
	    // and calls callTagEditorActivity with the activity and the item's path. Any reflection
	    // failure is only printed in debug builds and nothing is shown to the user.
	    try {
			@SuppressLint("PrivateApi") Class<?> tagItemWrapper = Class.forName("com.mp3.music.player.invenio.tageditor.TagItemWrapper");
			Constructor<?> constructor = tagItemWrapper.getConstructor();
			Object tagItemWrapperObject = constructor.newInstance();

			Method method = tagItemWrapper.getDeclaredMethod("callTagEditorActivity", NeedPermissionActivity.class, String.class);
			method.invoke(tagItemWrapperObject, mContext,path.getPath());
		}catch (Exception e){
			try{
				Utils.printStackTraceOnlyForDebug(e);
			}catch (Exception exception){
				Utils.printStackTraceOnlyForDebug(exception);
			}
		}
	}

	protected void showOpenAsDialog(AlertDialog.Builder alert_dialog,final T path){
		String[] open_as_items = {"Music", "Video", "Text", "Image"};
		alert_dialog.setTitle(mContext.getCustomString(R.string.drdown_menu_open_as))
				.setMultiChoiceItems(open_as_items, null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						String ass = null;
						switch (which) {

							case 0:
								ass = "audio/*";
								break;
							case 1:
								ass = "video/*";
								break;
							case 2:
								ass = "text/*";
								break;
							case 3:
								ass = "image/*";
								break;
						}
						processOpenAss(path, ass);
						try {
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).setCancelable(true);

		alert_dialog.show();
	}

	/**
	 * Starting multiselect drops any item left from a previous long click.
	 */
	public void turnOnMultiselect() {
		selectedFiles.clear();
		this.multiselectIsOn = true;
	}

	/**
	 * Clearing the selection and redrawing the adapter removes every tick mark shown in the list.
	 */
	public void turnOffMultiselect() {
		selectedFiles.clear();
		adapter.notifyDataSetChanged();
		this.multiselectIsOn = false;
	}

	boolean isMultiselectIsOn() {
		return multiselectIsOn;
	}

	/**
	 * Returns the same item so the caller can add and keep it in one step.
	 */
	private T addFileToSelectedList(T path) {
		selectedFiles.add(path);
		return path;
	}

	/**
	 * Returns the live list, not a copy, so callers see and affect later changes.
	 */
	ArrayList<T> getSelectedItems() {
		return selectedFiles;
	}

	private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {

		// In multiselect with the paste holder showing, a folder handled by
		// clickOnFolderMultiselectOn ends the click. Any other item flashes the paste holder from
		// the primary-light colour to the accent and back, 300 ms each way. Without the paste
		// holder, the click toggles the item's tick and its place in selectedFiles. Outside
		// multiselect the subclass handles the click.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			final T cur = adapter.getItem(position);
			if (multiselectIsOn) {
				if (copyPasteHolder.getVisibility() == View.VISIBLE) {
					if (clickOnFolderMultiselectOn(cur)) return;
					int colorFrom = RingtoneApplication.getApplicationInstance().getColorScheme().getPrimaryLightColor();
					final int colorTo = RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor();
					final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
					colorAnimation.setDuration(300);
					colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							// Once play time reaches 299 ms, a reverse animation from the accent
							// back to the primary-light colour takes over the background.
							if (animator.getCurrentPlayTime() < 299) {
								copyPasteHolder.setBackgroundColor((int) animator.getAnimatedValue());
							} else {

								ValueAnimator colorAnimation1 = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
								colorAnimation1.setDuration(300);
								colorAnimation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

									@Override
									public void onAnimationUpdate(ValueAnimator animator) {
										copyPasteHolder.setBackgroundColor((int) animator.getAnimatedValue());
									}

								});
								colorAnimation1.start();
							}
						}

					});
					colorAnimation.start();
					AnimationDrawable anim = new AnimationDrawable();
					anim.addFrame(new ColorDrawable(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor()), 500);
					copyPasteHolder.getBackground();
				} else {
					View img = v.findViewById(R.id.multiselected_icon);
					if (img.getVisibility() == View.VISIBLE) {
						img.setVisibility(View.GONE);
						// Removal uses equals on T. Untagging the last item leaves multiselect
						// through the activity.
						selectedFiles.remove(cur);
						if (selectedFiles.size() == 0) {
							mContext.turnOffMultiselect();
						}
					} else {
						img.setVisibility(View.VISIBLE);
						addFileToSelectedList(cur);
					}
				}
			} else {
				clickOnItemMultiselectOff(cur);
			}
		}

	};

	protected abstract boolean clickOnFolderMultiselectOn(T cur);

	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
			if (!isMultiselectIsOn()) {
				if (!selectedFiles.isEmpty()) {
					selectedFiles.clear();
				}
				final T selected = addFileToSelectedList(adapter.getItem(position));
				FileOperationsDialog fileOperationsDialog = new FileOperationsDialog(mContext, AbstractEventHandler.this, getFileName(selected));
				fileOperationsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						final boolean enabled = (appPrefs.isUseRTLFlag() && appPrefs.isRTL()) || (mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
						if (fileOperationsDialog.getWindow() != null) {
							fileOperationsDialog.getWindow().getDecorView().setLayoutDirection(enabled ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
						}
					}
				});
				if (!mContext.isFinishing())
					fileOperationsDialog.show();
			}
			return true;
		}

	};

	public AdapterView.OnItemClickListener getListViewItemClickListener() {
		return listViewItemClickListener;
	}

	public AdapterView.OnItemLongClickListener getLongClickListener() {
		return longClickListener;
	}


}
