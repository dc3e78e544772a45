/*
 * Binds the data loader's album list into rows of the generic list adapter. Each row shows the
 * album name, its artist and a cover loaded with the album load type. Removing an album deletes it
 * from the loader's list, and a refresh re-reads that list from the data loader.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.imageloader.ImageLoader;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;

public class AlbumViewAdapter extends MyAdapter<ListHolder<Album>> {

	public AlbumViewAdapter(AbstractAudioListActivity activityContext, SparseIntArray sel) {
		super(R.layout.container_list_item,
				R.layout.content_layout_light,
				activityContext,
				RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getAlbumList(),
				Album.ID,
				sel);
		LOG_TAG = this.getClass().getSimpleName();
		KIND = Album.ID;
	}

	@Override
	protected void initImageLoader() {
		imageLoaderLoadType = ImageLoader.LOAD_TYPE_AUDIOLIST_ALBUM;
		// Drawable shown when no album cover can be loaded.
		defaultRecourceId = R.drawable.album_preview;
	}

	@Override
	public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new AlbumViewHolder(initHolder(parent));
	}

	protected ListHolder<? extends Entity> getRefreshedList() {
		// Asks the data loader again, so the refresh reflects the loader's current album list.
		return inst.getDataLoaderInstance().getAlbumList();
	}

	@Override
	protected void deleteFromMainListHolder(Entity entity) {
		ListHolder<Album> lst = inst.getDataLoaderInstance().getAlbumList();
		// Deletes the album from the list held by the data loader, not only from this adapter's
		// rows.
		lst.remove(entity);
	}

	private class AlbumViewHolder extends MyAdapter<ListHolder<Album>>.MyViewHolder<Album> {

		AlbumViewHolder(final View itemView) {
			super(itemView);
		}

		@Override
		protected void bind(Album album) {
			upperText_name.setText(album.getName());
			lowerText.setText(album.artist);
			initTitleImage(album);
		}

		@Override
		protected boolean bindPayloads(Object payload, Album album) {
			return false;
		}
	}


}
