/*
 * Turns a list of type T paths into explorer rows. Subclasses give each row's name, folder flag
 * and details, the file manager gives MIME types, and the event handler gives the multi-select
 * state. init must run before any row is drawn, since getView uses the manager and handler it
 * sets.
 */
package com.mp3.music.player.invenio.fileexplorer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp3.music.player.invenio.R;

import java.util.ArrayList;

/**
 * Rows of the explorer list: icon, name, details and the multi-select check icon. It keeps its
 * own copy of the list it is given.
 */
public abstract class AbstractFileTreeAdapter<T> extends BaseAdapter {
    protected final FileManagerActivity mContext;
    protected final int itemResource;
    protected ArrayList<T> items = new ArrayList<T>();
    protected AbstractFileManager<T> fileManager;
    protected AbstractEventHandler<T> handler;

    public AbstractFileTreeAdapter(FileManagerActivity context) {
        this(context, R.layout.fex_list_item);
    }

    public AbstractFileTreeAdapter(FileManagerActivity context, int itemResource) {
        mContext = context;
        this.itemResource = itemResource;
    }

    public void init(ArrayList<T> list, AbstractFileManager<T> fileManager, AbstractEventHandler<T> handler) {
        this.fileManager = fileManager;
        this.handler = handler;
        // Stored as given, unlike notifyDataSetChanged, which copies the list.
        items = list;
    }

    public void notifyDataSetChanged(ArrayList<T> list) {
        // The copy keeps the rows steady when the file manager refills its one reused content
        // list, as the java.io manager does on each folder change.
        items = new ArrayList<T>(list);
        notifyDataSetChanged();
    }

    /**
     * Position of the row with the same name as item (a name or a path), or -1.
     */
    public int getItemPosition(T item) {
        String name = getName(item);
        for (int i = 0; i < items.size(); i++) {
            // Names are compared exactly, and the first row with an equal name wins.
            if (getName(items.get(i)).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    protected abstract String getName(T item);

    protected abstract boolean isDirectory(T item);

    protected abstract String getDetails(T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every field below is set again and nothing from
        // its last item stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(itemResource, parent, false);
        }
        T item = getItem(position);
        String name = getName(item);
        ImageView icon = (ImageView) convertView.findViewById(R.id.fex_item_icon);
        if (isDirectory(item)) {
            icon.setImageResource(R.drawable.folder_big);
        } else if (name.toLowerCase().endsWith(".zip")) {
            icon.setImageResource(R.drawable.zip);
        } else {
            String mime = fileManager.getMimeType(item);
            icon.setImageResource(mime != null && mime.startsWith("audio") ? R.drawable.track_preview_small : 0);
        }
        ((TextView) convertView.findViewById(R.id.fex_item_name)).setText(name);
        ((TextView) convertView.findViewById(R.id.fex_item_details)).setText(getDetails(item));
        // The check icon shows only while multi-select is on and the item is in the selection.
        boolean selected = handler.isMultiselectIsOn() && handler.getSelectedItems().contains(item);
        convertView.findViewById(R.id.multiselected_icon).setVisibility(selected ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
