/*
 * Drives a RecyclerView of tracks that keeps a full list and, while a search is active, a filtered
 * list; getProperList picks the filtered one when it is set, and clicks, row lookups and
 * notifications use that choice. Player events (play, pause, stop, prepare failure, click) refresh
 * single rows by passing integer payload codes to notifyItemChanged. The view holder's
 * bindPayloads turns each code into a light update of the equalizer animation and title image, and
 * falls back to a full bind for codes it does not handle. One AnimationDrawableContainer is shared
 * by the adapter, built lazily for the playing row and dropped by clearAnimation. pauseSong
 * records a row index that the next playNewSong refreshes.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.HasPlayerViewActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.AnimationDrawableContainer;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.musicplayer.view.CustomPopupMenu;
import com.mp3.music.player.invenio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter used for the tracks present in the app.
 * @param <K> the track type of the list backing this adapter.
 */
public abstract class AbstractSongAdapter<K extends Track> extends MyAdapter<ListHolder<K>> {
    /**
     * Row index in getProperList recorded by pauseSong; -1 means none is pending. playNewSong
     * clears it once it refreshes that row, and notifyDataSetChanged clears it because old indices
     * no longer match.
     */
    private int pausedPosition;
    /**
     * Shared by every view holder: whichever row binds the currently playing song installs this
     * same instance as its title background.
     */
    protected AnimationDrawableContainer backgroundDrawable;

    /**
     * Full backing list, replaced by each notifyDataSetChanged call.
     */
    protected ListHolder<K> abstractSongList;

    /**
     * Null while no search filter is active; when set, it is the list the rows show and the one
     * handed to the music service as the playback source.
     */
    protected ListHolder<K> filteredSongListOverloaded;

    public AbstractSongAdapter(int layout, int contextMenuLayout, HasPlayerViewActivity context,
                               ListHolder modelsArray, int KIND, SparseIntArray positions) {
        super(layout, contextMenuLayout, context, modelsArray, KIND, positions);
        X_MIN = 0.8f;
        X_MAX = 1f;
        Y_MIN = 0.8f;
        Y_MAX = 1f;
        PIVOT_X = 0.1f;
        PIVOT_Y = 0.50f;
        abstractSongList = modelsArray;
        RingtoneApplication.MusicServiceHelper musicServiceHelper = inst.getMusicServiceHelper();
        if (musicServiceHelper.serviceIsInitialized()) {
            musicServiceHelper.getSong();
        }
        // No paused row is recorded yet.
        pausedPosition = -1;
    }

    /**
     * Runs on a plain click before playback starts; subclasses can override it to change what is
     * shown first.
     */
    protected void overalOnClickCode() {
        context.initPlayerView();
    }

    @Override
    protected void initImageLoader() {
        imageLoaderLoadType = 10;
        defaultRecourceId = R.drawable.track_preview_small;
    }

    @Override
    protected ListHolder<Entity> resolveFilteredList(String text) {
        // Stays null for empty text or a missing list, which also clears
        // filteredSongListOverloaded so getProperList falls back to the full list.
        ListHolder<Entity> filteredArray = null;
        if (text.length() > 0 && abstractSongList != null) {
            filteredArray = new ListHolder<>();
            for (int i = 0; i < abstractSongList.size(); i++) {
                // Only the track name is lowercased, so the match ignores case only when text is
                // already lowercase: "rock" matches "Rock Song".
                if (abstractSongList.get(i).getName().toLowerCase().contains(text))
                    filteredArray.add(abstractSongList.get(i));
            }
            // Raw-type double cast: every element came from abstractSongList, so the entries
            // really are K.
            filteredSongListOverloaded = (ListHolder<K>) (ListHolder) filteredArray;
        } else {
            filteredSongListOverloaded = null;
        }

        return filteredArray;
    }

    @Override
    public MySongsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MySongsViewHolder(initHolder(parent));
    }

    @Override
    public void onBindViewHolder(final MyAdapter.MyViewHolder tholder, final int position, final List<Object> payloads) {
        // Only the first payload is examined; if bindPayloads reports it unhandled, the base class
        // does a full bind instead.
        if (payloads != null && payloads.size() > 0) {
            if (!tholder.bindPayloads(payloads.get(0), getProperList().get(position)))
                super.onBindViewHolder(tholder, position, payloads);
        } else {
            super.onBindViewHolder(tholder, position, payloads);
        }
    }

    @Override
    public void onClick(View v) {
        Utils.logForDebug(LOG_TAG, "CLICK FOR NEW SONG");
        K song;
        // The position can be -1 or stale after the data changed; get then throws, and the catch
        // reloads the adapter from getRefreshedList instead of playing anything.
        int position = recyclerView.getChildAdapterPosition(v);
        try {
            song = getProperList().get(position);
        } catch (Exception e) {
            this.notifyDataSetChanged(1, getRefreshedList());
            e.printStackTrace();
            return;
        }
        Utils.logForDebug(LOG_TAG, "CLICK FOR NEW SONG 1");
        // A null multicheckedList means no multi-select mode is active; otherwise the click
        // toggles selection through multicheckShortClick.
        if (multicheckedList == null) {
            this.overalOnClickCode();
            Utils.logForDebug(LOG_TAG, "CLICK FOR NEW SONG 2");
            RingtoneApplication.MusicServiceHelper musicServiceHelper = inst.getMusicServiceHelper();
            if (musicServiceHelper.serviceIsInitialized()) {
                Utils.logForDebug(LOG_TAG, "CLICK FOR NEW SONG 3");
                // Must come before playSong so the service plays from the list the user sees,
                // filtered or full.
                setEntitySourceForSongList_OR_filteredList(song);
                musicServiceHelper.playSong(song);
            }
        } else {
            Utils.logForDebug(LOG_TAG, "CLICK FOR NEW SONG 5");
            multicheckShortClick(v, song);
        }
    }

    /**
     * Interface method used to update the adapter data based on the search query. {@inheritDoc}
     */
    @Override
    public void updateList(String filter) {
        // The base class applies the filter first; for an empty filter with a song playing, the
        // service source is then re-pointed at whatever filtered list remains, so next/previous
        // follow the rows now shown.
        super.updateList(filter);

        //cand e reset filter, resetez un filtered EntitySource cu cel filtered din adapter
        if (filter != null && filter.equals("")) {
            //a fost un filtru, acum s-au sters
            RingtoneApplication.MusicServiceHelper musicServiceHelper = inst.getMusicServiceHelper();
            if (musicServiceHelper.isPlaying()) {
                setEntitySourceForSongList_OR_filteredList(musicServiceHelper.getSong());
            }
        }
    }

    /**
     * When the list will actually be filtered live from user input, by default the EntitySource
     * used in the MusicService is the Main list. When a song is clicked in the filtered list, this
     * will ensure the MusicService will use the filtered list too as EntitySource.
     *
     * @param song - the song to be searched.
     */
    protected void setEntitySourceForSongList_OR_filteredList(Track song) {
        // Passes the filtered list, or null when no filter is set.
        inst.getMusicServiceHelper().setEntitySourceForSongList_OR_filteredList(null, song, filteredSongListOverloaded, false);
    }

    /**
     * Releases the shared animation; the next bind of the playing row builds a fresh one through
     * getBackgroundDrawable.
     */
    public void clearAnimation() {
        if (backgroundDrawable != null) {
            backgroundDrawable.release();
            backgroundDrawable = null;
        }
    }

    public void songPrepareFailed(Track song) {
        final int position = getProperList().indexOf(song);
        if (position >= 0 && recyclerView != null) {
            // RecyclerView throws if an item change is notified during a layout pass, so the
            // notification is posted to run after it.
            if (recyclerView.isComputingLayout()) {
                recyclerView.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyItemChanged(position, PAYLOADS_SONG_PREPARE_FAILED);
                    }
                });
            } else notifyItemChanged(position, PAYLOADS_SONG_PREPARE_FAILED);
        }
    }

    public void clickNewSong(Track song) {
        if (song == null) return;
        // indexOf relies on Track equality; -1 means the song is not in the shown list and nothing
        // is refreshed.
        int position = getProperList().indexOf(song);
        if (position >= 0)
            notifyItemChanged(position, PAYLOADS_CLICK_NEW_SONG);
    }

    /**
     * Refreshes the row of the new song and the row of the previously paused song.
     *
     * @param song - song to be played
     */
    public void playNewSong(Track song, boolean fromTemporaryList) {
        if (song == null) return;
        // The new song's row receives the play payload, which starts the animation in
        // bindPayloads.
        final int position = getProperList().indexOf(song);
        if (position >= 0) {
            notifyItemChanged(position, PAYLOADS_PLAY_NEW_SONG);//va face start
        }

        if (pausedPosition >= 0) {
            // Out of range, the index is kept rather than reset: paused at row 7, with a search
            // shrinking the list to 3 rows, row 7 waits for a later call.
            if (pausedPosition < getProperList().size()) {//poate s-a dat un search intre timp care a facut lista sa fie mai mica
                notifyItemChanged(pausedPosition, PAYLOADS_REFRESH_PREVIOUSLY_PAUSED_SONG);
                pausedPosition = -1;
            }
        }

    }


    @Override
    public void notifyDataSetChanged(int updateAdapterType, ListHolder arrayList) {
        // A new data set drops the filter and the paused row, because their indices refer to the
        // old list.
        abstractSongList = arrayList;
        filteredSongListOverloaded = null;//de-seteaza filteredSongList mereu cand se reseteaza arraylistul.
        pausedPosition = -1;
        super.notifyDataSetChanged(updateAdapterType, arrayList);
    }

    @Override
    public ListHolder<Entity> clearFilteredList() {
        // Clears the local filtered list so getProperList returns the full list before the base
        // class clears its own state.
        filteredSongListOverloaded = null;
        return super.clearFilteredList();
    }


    /**
     * Removes the entity from the full song list.
     */
    @Override
    protected void deleteFromMainListHolder(Entity model) {
        // Removes the entity from the data loader's full song list, not only from this adapter's
        // list.
        inst.getDataLoaderInstance().getFullSongList().remove(model);
    }

    /**
     * Reloads the media data on a background thread and then updates the adapter on the UI thread.
     */
    public void setSongCorrupted(K song) {
        // Media loading runs on a new background thread; the adapter refresh is then posted back
        // to the UI thread because it touches views.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                inst.getDataLoaderInstance().loadMediaData(new DataLoaderProgress(context, true), -1, null, true);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.updateAdapter(-1, 2);
                    }
                });
            }
        };
        Thread runInbacground = new Thread(runnable);
        runInbacground.start();
    }

    /**
     * This action is noticed only in the active list, so also needs to discover the right position
     * by searching the active list.
     */
    public void stopSong(Track song) {
        if (song == null) return;
        // Returns without refreshing when the current song did not come from this list and the
        // adapter kind is a remote kind other than LocalTrack.ID.
        if (!inst.getMusicServiceHelper().isCurrentSongFromCurrentList() && KIND != LocalTrack.ID && EntityUtils.getInstance().isRemoteTrack(KIND))
            return;//cand se afiseaza din Remote songs, playlist temporar si fromIntent si se apasa next/pause/prev atunci e oprita melodia curenta si trebuie sa stie ce pot sa updateze adapterul
        // Same list choice as getProperList, written out directly.
        int position = filteredSongListOverloaded != null ? filteredSongListOverloaded.indexOf(song) :
                abstractSongList.indexOf(song);
        if (position >= 0)
            notifyItemChanged(position, PAYLOADS_STOP_SONG);
    }

    public void pauseSong(Track song) {
        // Records the row for playNewSong to refresh later, in the list the rows show; -1 when
        // the song is not in it.
        pausedPosition = getProperList().indexOf(song);
        if (backgroundDrawable != null) {
            backgroundDrawable.stop(false);
        }
    }

    public void resumeSong(Track song) {
        if (backgroundDrawable != null) {
            backgroundDrawable.start(1);
        }
    }

    /**
     * Built once from three equalizer frames; on a dark color scheme each frame is tinted white
     * with SRC_IN, which keeps the frame's shape and replaces its color.
     */
    private AnimationDrawableContainer getBackgroundDrawable() {
        if (backgroundDrawable == null) {
            Drawable[] myRingtoneDrawables = new Drawable[3];
            myRingtoneDrawables[0] = inst.customGetDrawable(R.drawable.ic_equalizer_black_1);
            myRingtoneDrawables[1] = inst.customGetDrawable(R.drawable.ic_equalizer_black_2);
            myRingtoneDrawables[2] = inst.customGetDrawable(R.drawable.ic_equalizer_black_3);

            if (RingtoneApplication.getApplicationInstance().getColorScheme().isDarkBackground()) {//recolorare
                for (int i = 0; i < 3; i++) {
                    Drawable drawable = myRingtoneDrawables[i];
                    drawable.setColorFilter(context.getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
                    myRingtoneDrawables[i] = drawable;
                }
            }
            backgroundDrawable = new AnimationDrawableContainer(myRingtoneDrawables);
        }
        return backgroundDrawable;
    }

    /**
     * Row holder that adds duration, format and add-to-playlist views and the playing-song
     * animation to the base holder.
     */
    class MySongsViewHolder extends MyViewHolder<K> {
        protected TextView tvDuration;
        protected View imAddToPlaylist, trackAnimationContainer;
        private TextView trackFormat;

        MySongsViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initView(View mView) {
            super.initView(mView);
            tvDuration = mView.findViewById(R.id.tvDuration);
            imAddToPlaylist = mView.findViewById(R.id.add_to_playlist);
            if (imAddToPlaylist != null) {
                imAddToPlaylist.setContentDescription(context.getCustomString(R.string.drdown_menu_item_add_to_playlist));
            }
            trackAnimationContainer = mView.findViewById(R.id.track_animation_container);
            trackFormat = mView.findViewById(R.id.track_format);
        }

        @Override
        protected CustomPopupMenu initPopupMenu(View itemView) {
            // Menu titles come from context.getCustomString instead of the menu resource's own
            // strings.
            CustomPopupMenu popup = new CustomPopupMenu(itemView.getContext(), itemView);
            popup.inflate(R.menu.context_menu);
            popup.getMenu().findItem(R.id.menu_share).setTitle(context.getCustomString(R.string.drdown_menu_item_share));
            popup.getMenu().findItem(R.id.file_details).setTitle(context.getCustomString(R.string.drdown_menu_item_file_details));
            popup.getMenu().findItem(R.id.menu_edit).setTitle(context.getCustomString(R.string.drdown_menu_item_cut_ringtone_or_edit));
            popup.getMenu().findItem(R.id.menu_tag_edit).setTitle(context.getCustomString(R.string.drdown_menu_item_edit_tags));
            popup.getMenu().findItem(R.id.menu_format_conversion).setTitle(context.getCustomString(R.string.drdown_menu_convert_format));
            popup.getMenu().findItem(R.id.menu_lyrics).setTitle(context.getCustomString(R.string.menu_lyrics));
            popup.getMenu().findItem(R.id.menu_assign_to).setTitle(context.getCustomString(R.string.drdown_menu_item_set_as_default));
            if (popup.getMenu().findItem(R.id.menu_add_to_playlist) != null) {
                popup.getMenu().findItem(R.id.menu_add_to_playlist).setTitle(context.getCustomString(R.string.drdown_menu_item_add_to_playlist));
            }
            if (popup.getMenu().findItem(R.id.menu_remove_from_playlist) != null) {
                popup.getMenu().findItem(R.id.menu_remove_from_playlist).setTitle(context.getCustomString(R.string.drdown_menu_item_remove_from_playlist));
            }
            // The remove-from-playlist item is always hidden in this menu; it only gets its title
            // set above.
            if (popup.getMenu().findItem(R.id.menu_remove_from_playlist) != null) {
                popup.getMenu().findItem(R.id.menu_remove_from_playlist).setVisible(false);
            }

            return popup;
        }

        @Override
        protected void bind(K song) {
            try {
                this.initPlayListFunctionalityFor_addremove_Button();

                upperText_name.setText(song.getName());
                lowerText.setText(song.artist);
                tvDuration.setText(Utils.convertMiliseconds(song.duration));

                // The playing song is matched by getLongId rather than by equals.
                Track serivceSong = inst.getMusicServiceHelper().getSong();

                int currentPosition;
                // Position is taken from the same list getProperList would return, so the title
                // background is tied to the shown row index.
                if (filteredSongListOverloaded == null) {
                    currentPosition = abstractSongList.indexOf(song);
                } else {
                    currentPosition = filteredSongListOverloaded.indexOf(song);
                }
                // The playing row shows the shared animation instead of its title image; if
                // starting it throws, the row falls back to the play-arrow icon.
                if (serivceSong != null && song.getLongId() == serivceSong.getLongId()) {
                    backgroundDrawable = getBackgroundDrawable();
                    super.setTitleBackground(backgroundDrawable, inst.customGetDrawable(R.drawable.ic_equalizer_black_1), currentPosition);
                    this.setImTitleVisibility(View.GONE);
                    try {
                        if (inst.getMusicServiceHelper().isPlaying()) {//pornesc animatia
                            backgroundDrawable.start(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        super.setTitleBackground(backgroundDrawable, inst.customGetDrawable(R.drawable.ic_play_arrow_black), currentPosition);
                    }
                } else {

                    // Every other row shows its own image.
                    initTitleImage(song, song.getImageUri(false));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean bindPayloads(Object payload, K song) {
            int type;
            // Non-Integer payloads map to OBJECT_CORRUPTED, which has no case below, so the method
            // returns false and a full bind follows.
            if (payload instanceof Integer) type = (int) payload;
            else type = PAYLOADS_OBJECT_CORRUPTED;
            int currentPosition = getProperList().indexOf(song);
            switch (type) {
                // Makes this row the playing row by attaching the shared animation and starting it
                // only if the service reports playback.
                case PAYLOADS_PLAY_NEW_SONG:
                    updateLoadTrackProgress(song);
                    backgroundDrawable = getBackgroundDrawable();
                    setTitleBackground(backgroundDrawable, null, currentPosition);
                    this.setImTitleVisibility(View.GONE);
                    try {
                        if (inst.getMusicServiceHelper().isPlaying()) {//pornesc animatia
                            backgroundDrawable.start(3);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        setTitleBackground(backgroundDrawable, inst.customGetDrawable(R.drawable.ic_play_arrow_black), currentPosition);
                    }
                    return true;
                // Turns the previously paused row back into a normal row, stopping the animation
                // only when nothing is playing.
                case PAYLOADS_REFRESH_PREVIOUSLY_PAUSED_SONG:
                    if (backgroundDrawable != null && !inst.getMusicServiceHelper().isPlaying())
                        backgroundDrawable.stop(false);
                    updateLoadTrackProgress(song);
                    this.setImTitleVisibility(View.VISIBLE);
                    if (getImageTitleDrawable() == null) {
                        initTitleImage(song, song.getImageUri(false));
                    }
                    return true;
                // Returns false, so onBindViewHolder also runs a full bind after this partial
                // update.
                case PAYLOADS_SONG_PREPARE_FAILED:
                    updateLoadTrackProgress(song);
                    initTitleImage(song);
                    return false;
                case PAYLOADS_CLICK_NEW_SONG:
                    updateLoadTrackProgress(song);
                    return true;

                case PAYLOADS_STOP_SONG:
                    stopBackgroundDrawableAndShowImageTitle(song);
                    return true;
            }
            return false;
        }

        /**
         * Stops the shared animation and shows the title image again, loading it only if none is
         * set yet.
         */
        private void stopBackgroundDrawableAndShowImageTitle(K song) {
            if (backgroundDrawable != null) backgroundDrawable.stop(true);
            if (this.getImageTitleDrawable() == null) {
                initTitleImage(song, song.getImageUri(false));
            }
            this.setImTitleVisibility(View.VISIBLE);
        }

        /**
         * Empty hook for subclasses; every payload case except STOP_SONG calls it.
         */
        protected void updateLoadTrackProgress(K song) {
        }

        protected void initPlayListFunctionalityFor_addremove_Button() {
            // Set onClickListener on the image view
            imAddToPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multicheckedList == null) {
                        // getChildAdapterPosition needs the RecyclerView's direct child, which
                        // sits three parents above the button in this row layout; changing the
                        // layout nesting breaks the lookup.
                        int position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());//v this time is "add_to_playlist" view so it has 3 parent to recycler view child
                        K song = getProperList().get(position);
                        // The dialog takes a list, here holding just the clicked song.
                        ArrayList tracks = new ArrayList<>(1);
                        tracks.add(song);
                        context.showAddSongToPlaylistDialog(tracks);
                    }
                }
            });
        }
    }

    @Override
    protected ListHolder<K> getProperList() {
        // Every position lookup in this adapter goes through this choice, so rows and the filtered
        // list stay aligned.
        return (filteredSongListOverloaded == null ? abstractSongList : filteredSongListOverloaded);
    }

    /**
     * Payload codes are distinct negative integers, read by bindPayloads; OBJECT_CORRUPTED has no
     * case there and so forces a full bind.
     */
    protected final int PAYLOADS_PLAY_NEW_SONG = -1;
    protected final int PAYLOADS_REFRESH_PREVIOUSLY_PAUSED_SONG = -2;
    protected final int PAYLOADS_STOP_SONG = -3;
    protected final int PAYLOADS_CLICK_NEW_SONG = -4;
    protected final int PAYLOADS_OBJECT_CORRUPTED = -5;
    protected final int PAYLOADS_SONG_PREPARE_FAILED = -8;
}
