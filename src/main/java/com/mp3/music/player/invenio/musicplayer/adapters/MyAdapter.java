/*
 * Backs entity lists and grids with one RecyclerView adapter that shows either the full list or a
 * search-filtered copy, picked on each call by getProperList, so the positions used in binding,
 * clicks and menus index whichever list is shown. Taps reach onClick through the row view, while
 * long presses and the menu button reach listeners set in the holder; taps and long presses feed a
 * multi-select list whose changes are reported to the hosting activity. refreshAdapter is the
 * entry for data changes and keeps the full, filtered and multi-select lists in step before
 * notifying the view. Subclasses supply the image settings, the refreshed list, removal from the
 * main list and the row binding.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.imageloader.ImageLoader;
import com.mp3.music.player.invenio.musicplayer.HasPlayerViewActivity;
import com.mp3.music.player.invenio.musicplayer.interfaces.HasMulticheckAndListensToDownloadedTracks;
import com.mp3.music.player.invenio.musicplayer.interfaces.MenuItemClickListener;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.utils.AnimationDrawableContainer;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.musicplayer.view.CustomPopupMenu;

import java.util.Collections;
import java.util.List;

/**
 * Base adapter of the entity lists. It shows either its whole list or, while a search is typed,
 * the filtered one; a tap opens the entity (or toggles it in multi-select mode), a long press
 * starts multi-select, the row's menu button opens the entity's popup menu.
 *
 * @param <L> the list backing this adapter
 */
public abstract class MyAdapter<L extends ListHolder<? extends Entity>> extends RecyclerView.Adapter<MyAdapter.MyViewHolder>
        implements View.OnClickListener, HasMulticheckAndListensToDownloadedTracks {
    // scale of a checked row in multi-select mode, about its pivot (fractions of its size)
    protected float X_MIN = 0.9f;
    protected float X_MAX = 1f;
    protected float Y_MIN = 0.9f;
    protected float Y_MAX = 1f;
    protected float PIVOT_X = 0.5f;
    protected float PIVOT_Y = 0.5f;

    /**
     * Application singleton, read for the DataLoader in refreshAdapter and the accent colour in
     * setChecked.
     */
    protected final RingtoneApplication inst = RingtoneApplication.getApplicationInstance();
    /**
     * Receives loadContent, the multi-select callbacks and popup display, and is also the
     * inflater's context for rows.
     */
    protected HasPlayerViewActivity context;
    /**
     * Both of these are set by the subclass in initImageLoader and read by every initTitleImage
     * call.
     */
    protected int imageLoaderLoadType;
    protected int defaultRecourceId;
    protected String LOG_TAG = getClass().getSimpleName();
    protected RecyclerView recyclerView;
    /**
     * Null unless in multi-select mode.
     */
    protected ListHolder<Entity> multicheckedList;
    /**
     * Entity kind of this list; it keys the saved scroll position, picks the sort in DataLoader
     * and, when equal to Album.ID, shows the change-image menu item.
     */
    public int KIND;
    protected int IS_PLAYLIST = 0;

    protected L list;
    /**
     * Null whenever no search filter is active.
     */
    protected ListHolder<Entity> filteredList;
    /**
     * Set from outside through setLayoutManager and read only by destroyThisAdapter to save the
     * scroll position.
     */
    protected LinearLayoutManager layoutManager;
    // first visible row of each list, kept across adapters
    protected SparseIntArray positions;
    private final int layout;

    /**
     * initImageLoader runs last here, from the base constructor, so a subclass's own field
     * initializers have not run yet when it sets the image fields.
     */
    public MyAdapter(int layout, int contextMenuLayout, HasPlayerViewActivity context, L list, int KIND, SparseIntArray positions) {
        this.layout = layout;
        this.context = context;
        this.list = list;
        this.KIND = KIND;
        this.positions = positions;
        initImageLoader();
    }

    /**
     * Sets imageLoaderLoadType and defaultRecourceId.
     */
    protected abstract void initImageLoader();

    /**
     * Reloaded data that refreshAdapter action -1 installs as the new full list.
     */
    protected abstract ListHolder<? extends Entity> getRefreshedList();

    /**
     * Called by refreshAdapter action -2 before the adapter's own lists are pruned.
     */
    protected abstract void deleteFromMainListHolder(Entity entity);

    protected ListHolder<? extends Entity> getProperList() {
        return filteredList != null ? filteredList : list;
    }

    /**
     * The row forwards its clicks to this adapter, which recovers the position through the
     * attached RecyclerView.
     */
    protected View initHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // onClick needs this reference to map a clicked view to its position; it is null before
        // attachment and after destroyThisAdapter.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        ListHolder<? extends Entity> proper = getProperList();
        // A null list counts as zero rows.
        return proper == null ? 0 : proper.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Sends an empty payload list, so this path and the payload path both do a full bind.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
        Entity entity = getProperList().get(position);
        holder.bind(entity);
        // Recycled holders keep their last checked flag, so this call animates only rows whose
        // state really differs from what they last showed.
        holder.setChecked(multicheckedList != null && multicheckedList.contains(entity));
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving before attachment or after destroyThisAdapter are dropped.
        if (recyclerView == null) return;
        int position = recyclerView.getChildAdapterPosition(v);
        // getChildAdapterPosition returns -1 for a view without a position, and the shown list may
        // have shrunk since layout; both cases are ignored.
        if (position < 0 || position >= getProperList().size()) return;
        Entity entity = getProperList().get(position);
        // In multi-select mode a tap toggles the row's check and does not open the entity.
        if (multicheckedList != null) {
            multicheckShortClick(v, entity);
        } else {
            context.loadContent(entity);
        }
    }

    /**
     * Case-sensitive as given: the callers pass the query in lower case.
     */
    protected ListHolder<Entity> resolveFilteredList(String text) {
        // An empty query yields null, which getProperList reads as no filter, so clearing the
        // search box shows the whole list again.
        if (text.length() == 0) {
            return null;
        }
        ListHolder<Entity> filtered = new ListHolder<>();
        // Filtering always starts from the full list and never from the previous result, so
        // deleting characters widens the matches; "ab" keeps "Abba" because the name is lowercased
        // to "abba" first.
        for (Entity entity : list) {
            if (entity.getName().toLowerCase().contains(text)) {
                filtered.add(entity);
            }
        }
        return filtered;
    }

    public void updateList(String filter) {
        // A query that matches nothing gives an empty but non-null list, so zero rows show and not
        // the full list.
        filteredList = resolveFilteredList(filter);
        notifyDataSetChanged();
    }

    public ListHolder<Entity> clearFilteredList() {
        filteredList = null;
        notifyDataSetChanged();
        // Returns the unfiltered list through an unchecked double cast.
        return (ListHolder<Entity>) (ListHolder) list;
    }

    /**
     * Replaces the list; any filter is dropped.
     *
     * @param updateAdapterType - the caller's tag, for debugging only
     */
    public void notifyDataSetChanged(int updateAdapterType, ListHolder arrayList) {
        // Unchecked cast: the argument must really be of the adapter's list type L, or a later use
        // of list fails.
        list = (L) arrayList;
        filteredList = null;
        notifyDataSetChanged();
    }

    /**
     * Redraws everything but keeps the current filter and list.
     */
    public void notifyDataSetChangedCustom(int updateAdapterType) {
        notifyDataSetChanged();
    }

    @Override
    public void refreshAdapter(Entity entity, int action, String message) {
        // Flag -1 only matters to action -10, so these callers cannot sort.
        refreshAdapter(entity, action, -1, message);
    }

    /**
     * @param action - -1 reload the list, -2 remove the entity, -3 insert it at its sorted place,
     *               -4 the entity changed, -10 sort by mode flag (DataLoader's SORT_MODE_*)
     * @param message - the caller's tag, for debugging only
     */
    public void refreshAdapter(Entity entity, int action, int flag, String message) {
        // Fetched before the switch because actions -3 and -10 both sort through it.
        DataLoader dataLoader = inst.getDataLoaderInstance();
        int position;
        switch (action) {
            case -1:
                notifyDataSetChanged(1, getRefreshedList());
                break;
            case -2:
                // Index taken in the shown list before anything is removed, so notifyItemRemoved
                // names the row the user saw.
                position = getProperList().indexOf(entity);
                int size = list.size();
                deleteFromMainListHolder(entity);
                // the list may be the main list itself; entities equal by id, so one removal only
                if (list.size() == size) {
                    list.remove(entity);
                }
                if (filteredList != null) {
                    filteredList.remove(entity);
                }
                if (multicheckedList != null) {
                    multicheckedList.remove(entity);
                }
                // An entity not in the shown list, such as one hidden by the filter, gives -1, so
                // the view falls back to a full redraw.
                if (position >= 0) {
                    notifyItemRemoved(position);
                } else {
                    notifyDataSetChanged();
                }
                break;
            case -3:
                // A null entity or one already present is not added again; the new entity is
                // appended, then the whole list is re-sorted by the kind's stored sort type to
                // reach its place.
                if (entity != null && !list.contains(entity)) {
                    ((ListHolder<Entity>) (ListHolder) list).add(entity);
                    dataLoader.sortData(list, KIND, dataLoader.getSortType(KIND));
                }
                // The new index is not tracked, so the whole view is redrawn.
                notifyDataSetChanged();
                break;
            case -4:
                // A null entity or one not shown gives -1 and a full redraw in place of a
                // single-row update.
                position = entity == null ? -1 : getProperList().indexOf(entity);
                if (position >= 0) {
                    notifyItemChanged(position);
                } else {
                    notifyDataSetChanged();
                }
                break;
            case -10:
                // The filtered copy is sorted with the same flag so the search results follow the
                // new order.
                dataLoader.sortData(list, KIND, flag);
                if (filteredList != null) {
                    dataLoader.sortData(filteredList, KIND, flag);
                }
                notifyDataSetChanged();
                break;
            // Any other action code just redraws the view.
            default:
                notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void notifyTrackWasDownloaded(int resultCode, int mode, Entity entity) {
        // The mode argument goes straight through as the refreshAdapter action code, and the
        // result code is not read.
        refreshAdapter(entity, mode, "0.4449");
    }

    /**
     * Creates the multi-select list holding the first entity, redraws so each visible holder
     * re-evaluates its check state, and then notifies the activity.
     */
    private void startMulticheck(Entity entity) {
        multicheckedList = new ListHolder<>();
        multicheckedList.add(entity);
        notifyDataSetChanged();
        context.onEntityAddedToMultiselectList(entity, multicheckedList, true);
    }

    /**
     * Toggles the entity in the multi-select list; the mode ends when the list gets empty.
     */
    public void multicheckShortClick(View v, Entity entity) {
        // Looked up before the toggle; -1 when the entity is not shown, in which case no row is
        // redrawn.
        int position = getProperList().indexOf(entity);
        if (multicheckedList.contains(entity)) {
            // A local reference keeps the list alive after the field is nulled, so unchecking the
            // last entity ends the mode yet still hands the activity the now empty list.
            ListHolder<Entity> checked = multicheckedList;
            checked.remove(entity);
            if (checked.isEmpty()) {
                multicheckedList = null;
            }
            context.onEntityRemovedFromMultiselectList(entity, checked, false);
        } else {
            multicheckedList.add(entity);
            context.onEntityAddedToMultiselectList(entity, multicheckedList, true);
        }
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Only an adapter in multi-select mode checks all of its rows.
     */
    @Override
    public void selectAll() {
        // Does nothing outside multi-select mode or on an empty view; with a filter it checks only
        // the filtered rows.
        if (multicheckedList == null || getProperList().isEmpty()) return;
        multicheckedList.clear();
        multicheckedList.addAll(getProperList());
        notifyDataSetChanged();
        // A null entity tells the activity that the whole list changed at once.
        context.onEntityAddedToMultiselectList(null, multicheckedList, false);
    }

    @Override
    public void cancelMultycheck() {
        // Already outside the mode, so nothing to redraw or hide.
        if (multicheckedList == null) return;
        multicheckedList = null;
        notifyDataSetChanged();
        context.hideMultiselectActionBar();
    }

    @Override
    public boolean inMulticheckedMode() {
        return multicheckedList != null;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0) return;
        // Swaps the two entries in the shown list, filtered if a search is active; a move from 0
        // to 2 turns [A, B, C] into [C, B, A].
        Collections.swap(getProperList(), fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void destroyThisAdapter() {
        if (positions != null && layoutManager != null) {
            // Saves the first visible row under KIND before the references are cleared; it must
            // come before layoutManager is nulled.
            positions.put(KIND, layoutManager.findFirstVisibleItemPosition());
        }
        multicheckedList = null;
        filteredList = null;
        layoutManager = null;
        recyclerView = null;
    }

    /**
     * Non-static inner class, so each holder reads the adapter's shown list, multi-select list,
     * context and image settings directly.
     */
    public abstract class MyViewHolder<T extends Entity> extends RecyclerView.ViewHolder {
        protected TextView upperText_name;
        protected TextView lowerText;
        protected ImageView imTitle;
        // behind imTitle: shows the playing row's animation
        protected View titleBackground;
        protected View menuButton;
        /**
         * Last state this holder showed; setChecked compares against it so it animates only on a
         * change.
         */
        private boolean checked;

        public MyViewHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        protected void initView(View mView) {
            upperText_name = mView.findViewById(R.id.upper_text);
            lowerText = mView.findViewById(R.id.lower_text);
            imTitle = mView.findViewById(R.id.imTitle);
            titleBackground = mView.findViewById(R.id.track_animation_container);
            menuButton = mView.findViewById(R.id.item_menu);
            // A long press starts multi-select with this row, or toggles the row when the mode is
            // already on, and consumes the event.
            mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (position < 0 || position >= getProperList().size()) return false;
                    Entity entity = getProperList().get(position);
                    if (multicheckedList == null) {
                        startMulticheck(entity);
                    } else {
                        multicheckShortClick(v, entity);
                    }
                    return true;
                }
            });
            // Rows whose layout has no item_menu view get no popup.
            if (menuButton != null) {
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position < 0 || position >= getProperList().size()) return;
                        CustomPopupMenu popup = initPopupMenu(v);
                        // The listener is bound to the entity under the row at click time, not the
                        // one the row was first bound to.
                        popup.setOnMenuItemClickListener(new MenuItemClickListener(context, getProperList().get(position)));
                        popup.show(context);
                    }
                });
            }
        }

        /**
         * Albums and artists: rename, and for albums the image.
         */
        protected CustomPopupMenu initPopupMenu(View itemView) {
            CustomPopupMenu popup = new CustomPopupMenu(itemView.getContext(), itemView);
            popup.inflate(R.menu.context_menu);
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Rename stays visible in every list; change-image is visible only when KIND
                // equals Album.ID; every other item in context_menu is hidden.
                item.setVisible(item.getItemId() == R.id.menu_rename || (KIND == Album.ID && item.getItemId() == R.id.menu_change_image));
            }
            // context_menu must contain menu_rename, because findItem is used here without a null
            // check.
            menu.findItem(R.id.menu_rename).setTitle(context.getCustomString(R.string.drdown_menu_item_rename));
            return popup;
        }

        protected abstract void bind(T entity);

        /**
         * @return false when the payload needs a full bind
         */
        protected abstract boolean bindPayloads(Object payload, T entity);

        void setChecked(boolean checked) {
            if (this.checked == checked) return;
            this.checked = checked;
            // Checking shrinks the row from full size to 0.9 of it about its centre, and
            // unchecking grows it back; fillAfter keeps the final scale after the animation ends.
            ScaleAnimation animation = checked
                    ? new ScaleAnimation(X_MAX, X_MIN, Y_MAX, Y_MIN, Animation.RELATIVE_TO_SELF, PIVOT_X, Animation.RELATIVE_TO_SELF, PIVOT_Y)
                    : new ScaleAnimation(X_MIN, X_MAX, Y_MIN, Y_MAX, Animation.RELATIVE_TO_SELF, PIVOT_X, Animation.RELATIVE_TO_SELF, PIVOT_Y);
            animation.setDuration(150);
            animation.setFillAfter(true);
            itemView.startAnimation(animation);
            int accent = inst.getColorScheme().getAccentColor();
            // Alpha 80 of 255 gives the checked row roughly a 31% accent tint.
            itemView.setBackgroundColor(checked ? Color.argb(80, Color.red(accent), Color.green(accent), Color.blue(accent)) : Color.TRANSPARENT);
        }

        protected void setTitleBackground(AnimationDrawableContainer container, Drawable still, int position) {
            if (container != null && titleBackground != null) {
                container.attach(titleBackground, still);
            }
        }

        protected void setImTitleVisibility(int visibility) {
            if (imTitle != null) {
                imTitle.setVisibility(visibility);
            }
        }

        protected Drawable getImageTitleDrawable() {
            return imTitle == null ? null : imTitle.getDrawable();
        }

        protected void initTitleImage(Entity entity) {
            initTitleImage(entity, null);
        }

        /**
         * Shows the default image at once and asks the loader for the entity's own.
         */
        protected void initTitleImage(Entity entity, Uri uri) {
            // Rows without an imTitle view skip image loading entirely.
            if (imTitle == null) return;
            if (titleBackground != null) {
                titleBackground.setBackground(null);
            }
            imTitle.setVisibility(View.VISIBLE);
            imTitle.setTag(entity);
            // The default image shows right away, so a recycled row does not keep the previous
            // entity's picture while the loader works.
            imTitle.setImageResource(defaultRecourceId);
            ImageLoader loader = ImageLoader.getInstance();
            loader.loadImage(loader.new ImageLoadData(imTitle, uri, context, entity, defaultRecourceId, imageLoaderLoadType));
        }
    }
}
