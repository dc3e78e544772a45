/*
 * Shows a one-column dialog of file operations under a title and an accent-coloured divider. When
 * a row is tapped, the dialog closes and the row's position goes to the event handler's
 * treatElementLongClickOperation. The labels are built once in the constructor and shared with the
 * inner adapter through the array field. The dialog's width depends on screen orientation. Its
 * height comes from the entry count and is capped near the screen height.
 */
package com.mp3.music.player.invenio.fileexplorer;

import android.app.Dialog;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;

import java.util.Arrays;

public final class FileOperationsDialog extends Dialog {

    private final int LIST_ITEM_HEIGHT = 50;
    private final int LIST_DIVIDER_HEIGHT = 2;
    private final int TITLE_HEIGHT = 50;
    private AbstractEventHandler eventHandler;
    private String [] array;
    private FileManagerActivity mContext;
    private DisplayMetrics dm;
    private int PADDING;

    public FileOperationsDialog(FileManagerActivity context, AbstractEventHandler handler, String title)
    {
        super(context);
        eventHandler = handler;
        mContext = context;
        // Eight labels are read, then the last is cut, leaving seven: positions 0 to 6 are open
        // as, delete, rename, copy, cut, zip and share. The handler receives only the position, so
        // reordering this array changes which operation each row triggers.
        array = new String[]{mContext.getCustomString(R.string.drdown_menu_open_as),
                mContext.getCustomString(R.string.drdown_menu_item_delete),
                mContext.getCustomString(R.string.drdown_menu_item_rename),
                mContext.getCustomString(R.string.drdown_menu_item_copy),
                mContext.getCustomString(R.string.drdown_menu_item_cut),
                mContext.getCustomString(R.string.drdown_menu_item_zip),
                mContext.getCustomString(R.string.drdown_menu_item_share),
                mContext.getCustomString(R.string.drdown_menu_convert_format)};
        // Drop the last entry (convert format) from the offered operations
        array = Arrays.copyOf(array, array.length - 1);

        dm = mContext.getResources().getDisplayMetrics();
        PADDING = (int) (10 * dm.density);
        // Landscape screens use 60% of the width and portrait screens 80%; for example, a
        // 1080-pixel-wide portrait screen gives an 864-pixel list.
        float widthRatio = dm.widthPixels > dm.heightPixels ? 0.6f : 0.8f;
        int dialogWidth = (int) (dm.widthPixels * widthRatio);
        // With seven entries this is (6 × 50 + 7 × 2 + 50) dp = 364 dp, so at density 2 the list
        // is 728 px tall. Only six item heights are counted, plus the title height.
        int dialogHeight = (int) (((array.length - 1) * LIST_ITEM_HEIGHT + array.length * LIST_DIVIDER_HEIGHT +
                TITLE_HEIGHT) * dm.density);
        // When the computed height would not fit on the screen, it drops to 90% of the screen
        // height and the list scrolls.
        if (dialogHeight > dm.heightPixels) {
            dialogHeight = (int) (0.9 * dm.heightPixels);
        }

        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        // Dark schemes get an explicit dark background; otherwise the dialog keeps its theme
        // default.
        if (RingtoneApplication.getApplicationInstance().getColorScheme().isDarkBackground()) {
            dialogLayout.setBackgroundColor(getContext().getResources().getColor(android.R.color.background_dark));
        }

        LinearLayout.LayoutParams titleTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (TITLE_HEIGHT * dm.density));
        int titleMargin = (int) (5 * dm.density);
        titleTextLayoutParams.setMargins(titleMargin, titleMargin, titleMargin, titleMargin);
        TextView titleView = new TextView(context);
        titleView.setLayoutParams(titleTextLayoutParams);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        titleView.setMaxLines(1);
        if (RingtoneApplication.getApplicationInstance().getColorScheme().isDarkBackground()) {
            titleView.setTextColor(getContext().getResources().getColor(android.R.color.secondary_text_dark));
        }
        dialogLayout.addView(titleView);

        View horizontalLine = new View(context);
        LinearLayout.LayoutParams horizontalLineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (LIST_DIVIDER_HEIGHT * dm.density));
        horizontalLineLayoutParams.setMargins(titleMargin, 0, titleMargin, titleMargin);
        horizontalLine.setLayoutParams(horizontalLineLayoutParams);
        horizontalLine.setBackgroundColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
        dialogLayout.addView(horizontalLine);

        ListView list = new ListView(mContext);
        list.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, dialogHeight));
        list.setAdapter(new CustomAdapter());
        list.setOnItemClickListener(itemClickListener);
        list.setDividerHeight((int) (LIST_DIVIDER_HEIGHT * dm.density));
        dialogLayout.addView(list);

        setContentView(dialogLayout);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismiss();
            eventHandler.treatElementLongClickOperation(position);
        }
    };

    private final class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return array.length;
        }

        @Override
        public long getItemId(int i) {
            // Uses the label's hash as the row id, so two equal labels would share an id.
            return array[i].hashCode();
        }

        @Override
        public String getItem(int i) {
            return array[i];
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView itemTextView = new TextView(mContext);
            itemTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (LIST_ITEM_HEIGHT * dm.density)));
            itemTextView.setPadding(PADDING, PADDING, PADDING, PADDING);
            itemTextView.setGravity(Gravity.CENTER_VERTICAL);
            itemTextView.setText(array[i]);
            itemTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            if (RingtoneApplication.getApplicationInstance().getColorScheme().isDarkBackground()) {
                itemTextView.setTextColor(getContext().getResources().getColor(android.R.color.secondary_text_dark));
            }
            return itemTextView;
        }
    }
}
