/*
 * Builds the explorer's search bar inside the given holder and passes a typed name to the event
 * handler, which closes the bar and runs the search. init must run before search can work, because
 * it sets the handler and the input. destroy drops both and hides the keyboard.
 */
package com.mp3.music.player.invenio.fileexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.mp3.music.player.invenio.R;

/**
 * The search bar shown in the explorer's search holder: a name to look for below the current
 * folder, a search button and a close button.
 */
public abstract class AbstractExplorerSearchView<T> {
    protected final FileManagerActivity mContext;
    protected final RelativeLayout holder;
    protected AbstractEventHandler<T> handler;
    protected EditText input;

    public AbstractExplorerSearchView(FileManagerActivity context, RelativeLayout holder) {
        mContext = context;
        this.holder = holder;
    }

    public void init(AbstractEventHandler<T> handler, AbstractFileManager<T> fileManager) {
        this.handler = handler;
        // The holder is cleared first, so calling init again still leaves a single bar.
        holder.removeAllViews();
        LayoutInflater.from(mContext).inflate(R.layout.fex_search_layout, holder, true);
        input = (EditText) holder.findViewById(R.id.fex_search_input);
        holder.findViewById(R.id.fex_search_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        holder.findViewById(R.id.fex_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbstractExplorerSearchView.this.handler.hideSearchView();
            }
        });
        // Focus goes to the name field so typing can start at once.
        input.requestFocus();
    }

    /**
     * An empty name is ignored; otherwise the bar closes and the search runs.
     */
    protected void search() {
        String name = input.getText().toString().trim();
        if (name.length() > 0) {
            // Kept in a local because destroy nulls the field. The search still reaches the same
            // handler even if closing the bar leads to destroy.
            AbstractEventHandler<T> h = handler;
            h.hideSearchView();
            h.searchForFile(name);
        }
    }

    public void destroy() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && input != null) {
            // The keyboard is hidden through the input's window token, so this is tried only while
            // the input exists.
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        handler = null;
        input = null;
    }
}
