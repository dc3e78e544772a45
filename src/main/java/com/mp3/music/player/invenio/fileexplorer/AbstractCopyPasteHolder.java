package com.mp3.music.player.invenio.fileexplorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp3.music.player.invenio.R;

import java.util.ArrayList;

/**
 * The bar that holds files waiting to be pasted (copied or moved) or a zip waiting to be
 * extracted; the paste button runs it in the folder shown at that time. Hidden while nothing waits.
 */
public class AbstractCopyPasteHolder<T> extends LinearLayout implements View.OnClickListener {
    private ArrayList<T> files;
    private int type = -1;
    private AbstractEventHandler<T> handler;

    public AbstractCopyPasteHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.fex_paste_button).setOnClickListener(this);
        findViewById(R.id.fex_paste_cancel).setOnClickListener(this);
    }

    /**
     * A null list clears what waits and hides the bar.
     */
    public void setFiles(ArrayList<T> files, int type, AbstractEventHandler<T> handler) {
        if (files == null) {
            this.files = null;
            this.type = -1;
            this.handler = null;
            setVisibility(View.GONE);
            return;
        }
        this.files = files;
        this.type = type;
        this.handler = handler;
        StringBuilder names = new StringBuilder();
        for (T file : files) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(handler.getFileName(file));
        }
        ((TextView) findViewById(R.id.fex_paste_label)).setText(names);
        ((TextView) findViewById(R.id.fex_paste_button)).setText(handler.mContext.getCustomString(
                type == AbstractEventHandler.UNZIP_TYPE ? R.string.drdown_menu_item_unzip : R.string.paste_here));
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fex_paste_button) {
            if (type == AbstractEventHandler.COPY_TYPE) {
                handler.copyFiles(files);
            } else if (type == AbstractEventHandler.UNZIP_TYPE) {
                handler.unZipFile(files.get(0), handler.getCurrentDir());
            }
        } else {
            handler.setDeleteAfterCopy(false);
            setFiles(null, -1, null);
        }
    }
}
