/*
 * Lists local tracks as a page. It passes LocalTrack.ID and the shared fragment layout up through
 * AbstractSongFragment and supplies a TrackViewAdapter, which the base builds during construction.
 */
package com.mp3.music.player.invenio.musicplayer.fragments;

import android.util.SparseIntArray;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.adapters.MyAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.TrackViewAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.ViewPagerAdapter;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.services.MusicServiceCallback;

public class TracksListFragment extends AbstractSongFragment implements MusicServiceCallback {
	
	public TracksListFragment(final AbstractAudioListActivity activity, final ViewPagerAdapter viewPagerAdapter, final SparseIntArray positionsArray) {
		super(activity, viewPagerAdapter, LocalTrack.ID, R.layout.fragment, positionsArray);
	}

	@Override
	public MyAdapter getAdapter() {
		// Runs from the base constructor and again on each rebuild. Each call returns a fresh
		// adapter given the shared positionsArray.
		return new TrackViewAdapter(context, positionsArray);
	}
}
