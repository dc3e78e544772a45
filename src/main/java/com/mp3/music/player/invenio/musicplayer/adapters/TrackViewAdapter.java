/*
 * Shows the data loader's full local song list through the shared song adapter, keeping the given
 * selections.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.util.SparseIntArray;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;

public class TrackViewAdapter extends AbstractSongAdapter<LocalTrack> {
	public TrackViewAdapter(AbstractAudioListActivity activityContext, SparseIntArray sel) {
		super(R.layout.list_track_item,
				R.layout.list_track_item,
				activityContext,
				RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getFullSongList(),
				LocalTrack.ID,
				sel);
		LOG_TAG = this.getClass().getSimpleName();
		KIND = LocalTrack.ID;
	}

	protected ListHolder<? extends Entity> getRefreshedList() {
		// Points abstractSongList at the loader's current full list, so the adapter works on the
		// refreshed list and not on the one passed to the constructor.
		abstractSongList = inst.getDataLoaderInstance().getFullSongList();
		return abstractSongList;
	}
}
