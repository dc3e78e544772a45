/*
 * The file explorer screen. It inflates its layout, gets an event handler from FileManagerFactory
 * and wires the list, the buttons and the path, paste and search holders to it. Clicks, long
 * clicks and every toolbar button go straight to the handler. This class keeps the back order, the
 * visibility of the multi-select bar and the folder picking row. The current folder goes into the
 * saved state under EXTRA_LOCATION, and the handler is destroyed together with the activity.
 */
package com.mp3.music.player.invenio.fileexplorer;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;

import java.io.File;

/**
 * The file explorer screen. Its event handler does the work; this activity holds the views, the
 * multi-select bar and the folder picking row.
 */
public class FileManagerActivity extends NeedPermissionActivity {
    public static final String PURPOSE = "purpose";
    public static final String EXTRA_LOCATION = "location";
    public static final int PURPOSE_FILE_DETAILS = 1,
            PURPOSE_CHANGE_DEFAULT_FOLDER = 2,
            PURPOSE_CHANGE_CONVERSION_OUTPUT_FOLDER = 3;
    /**
     * Every id here gets the handler as its click listener in onCreate, so a new toolbar or
     * hidden-bar button must be added to this list.
     */
    private static final int[] BUTTONS = {R.id.fex_back_button, R.id.fex_home_button, R.id.fex_sort_button,
            R.id.fex_createfolder_button, R.id.fex_multiselect_button, R.id.fex_searh_button, R.id.fex_close_button,
            R.id.fex_hidden_delete, R.id.fex_hidden_move, R.id.fex_hidden_copy, R.id.fex_hidden_share,
            R.id.fex_hidden_convert_format, R.id.fex_hidden_close};
    private AbstractEventHandler handler;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by the permission base class. The rest of setup is skipped and handler stays null,
        // which onSaveInstanceState, onDestroy and onBackPressed check for.
        if (terminateActivity) {
            return;
        }
        // The layout comes first: the handler's constructor may fill the folder picking row
        setContentView(R.layout.file_manager_layout);
        handler = FileManagerFactory.initializeEventHandler(savedInstanceState, this);
        handler.setUpdateLabels((TextView) findViewById(R.id.fex_path_label),
                (AbstractCopyPasteHolder) findViewById(R.id.fex_copy_paste_holder),
                (RelativeLayout) findViewById(R.id.fex_search_holder));

        listView = (ListView) findViewById(R.id.fex_list);
        listView.setAdapter(handler.getListAdapter());
        listView.setOnItemClickListener(handler.getListViewItemClickListener());
        listView.setOnItemLongClickListener(handler.getLongClickListener());
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(handler);
        }
        // Needs the handler's current folder, so it runs after the handler exists.
        updateStorageLabel();
        // A negative position from the handler leaves the list at its top.
        scrollListView(handler.getPositionForScrolling());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (handler != null) {
            // Saved as a path string; the factory receives this bundle when the activity is
            // recreated.
            outState.putString(EXTRA_LOCATION, handler.getCurrentDirToString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // tags saved in the tag editor changed the library, as the explorer's own file operations do
        if (requestCode == 11 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.destroyEventHandler();
        }
    }

    /**
     * Closes the search bar, then multi-select; else goes up a folder, and closes at the top.
     */
    @Override
    public void onBackPressed() {
        if (handler == null) {
            super.onBackPressed();
        } else if (handler.isSearchViewVisible()) {
            handler.hideSearchView();
        } else if (handler.isMultiselectIsOn()) {
            turnOffMultiselect();
        } else if (handler.isRootDirectory()) {
            super.onBackPressed();
        } else {
            // getPreviousDir moves the file manager up one folder and returns the new listing for
            // the handler to show.
            handler.updateDirectory(handler.getFileManager().getPreviousDir(handler));
        }
    }

    public void scrollListView(int position) {
        if (position >= 0) {
            listView.setSelection(position);
        }
    }

    public void turnOnMultiselect() {
        // The hidden bar and the handler's state change together. The bar holds delete, move,
        // copy, share, convert format and close.
        findViewById(R.id.fex_hidden_bar).setVisibility(View.VISIBLE);
        handler.turnOnMultiselect();
    }

    public void turnOffMultiselect() {
        findViewById(R.id.fex_hidden_bar).setVisibility(View.GONE);
        handler.turnOffMultiselect();
    }

    /**
     * Free and total space of the volume of the current folder.
     */
    public void updateStorageLabel() {
        // For a path that doesn't exist, File returns 0 for both sizes; otherwise the label reads,
        // e.g., 1.2 GB / 32 GB.
        File dir = new File(handler.getCurrentDirToString());
        ((TextView) findViewById(R.id.fex_storage_label)).setText(Formatter.formatShortFileSize(this, dir.getUsableSpace())
                + " / " + Formatter.formatShortFileSize(this, dir.getTotalSpace()));
    }

    /**
     * Shows the row that picks the current folder for the setting controlId; a null text hides
     * it.
     */
    public void initSelectFolderTextView(String text, int controlId) {
        TextView tv = (TextView) findViewById(R.id.select_folder_text);
        if (text == null) {
            tv.setVisibility(View.GONE);
            return;
        }
        tv.setText(text);
        // The setting id rides on the view's tag, so the handler can read it on click.
        tv.setTag(controlId);
        tv.setVisibility(View.VISIBLE);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = handler.processSelectFolderClick(v);
                // A null result keeps the screen open; any other result becomes this activity's
                // result and the screen closes.
                if (result != null) {
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
    }
}
