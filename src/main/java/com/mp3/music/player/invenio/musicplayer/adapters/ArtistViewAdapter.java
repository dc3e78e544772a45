/*
 * Binds the data loader's artist list into rows of the generic list adapter. Each row shows the
 * artist name and a picture loaded with the artist load type, with no second line. Removing an
 * artist deletes it from the loader's list, and a refresh re-reads that list from the data loader.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.imageloader.ImageLoader;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;

public class ArtistViewAdapter extends MyAdapter<ListHolder<Artist>> {

    public ArtistViewAdapter(AbstractAudioListActivity activityContext, SparseIntArray sel) {
        super(R.layout.container_list_item,
                R.layout.content_layout_light,
                activityContext,
                RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getArtistList(),
                Artist.ID,
                sel);
        LOG_TAG = this.getClass().getSimpleName();
        KIND = Artist.ID;
    }

    @Override
    protected void initImageLoader() {
        imageLoaderLoadType = ImageLoader.LOAD_TYPE_AUDIOLIST_ARTIST;
        // Drawable shown when no artist picture can be loaded.
        defaultRecourceId = R.drawable.artist_preview;
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ArtistViewHolder(initHolder(parent));
    }

    protected ListHolder<? extends Entity> getRefreshedList() {
        // Asks the data loader again, so the refresh reflects the loader's current artist list.
        return inst.getDataLoaderInstance().getArtistList();
    }

    @Override
    protected void deleteFromMainListHolder(Entity entity) {
        ListHolder<Artist> lst = inst.getDataLoaderInstance().getArtistList();
        // Deletes the artist from the list held by the data loader, not only from this adapter's
        // rows.
        lst.remove(entity);
    }

    private class ArtistViewHolder extends MyAdapter<ListHolder<Artist>>.MyViewHolder<Artist> {

        ArtistViewHolder(final View itemView) {
            super(itemView);

        }

        @Override
        protected void bind(Artist artist) {
            upperText_name.setText(artist.getName());
            // Artist rows have no second line of text, so the lower text view is hidden rather
            // than left empty.
            lowerText.setVisibility(View.GONE);

            initTitleImage(artist);
        }

        @Override
        protected boolean bindPayloads(Object payload, Artist entity) {
            // Answers false for every payload; artist rows add no payload-specific binding.
            return false;
        }
    }


}
