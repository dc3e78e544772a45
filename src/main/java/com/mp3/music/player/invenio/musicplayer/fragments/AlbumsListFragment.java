/*
 * Shows albums as a page. It passes Album.ID as its page id and the shared fragment layout to the
 * base class, which inflates the view and builds the grid through getAdapter.
 */
package com.mp3.music.player.invenio.musicplayer.fragments;

import android.util.SparseIntArray;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.adapters.AlbumViewAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.MyAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.ViewPagerAdapter;
import com.mp3.music.player.invenio.musicplayer.models.Album;

public class AlbumsListFragment extends MyFragment {
	
	public AlbumsListFragment(final AbstractAudioListActivity activity, final ViewPagerAdapter adapter, final SparseIntArray positionsArray) {
		super(activity, adapter, Album.ID, R.layout.fragment, positionsArray);
	}
	
	@Override
	public MyAdapter getAdapter() {
		// The base constructor calls this before this class's constructor body runs. It can use
		// context and positionsArray because the base assigns both before createView.
		return new AlbumViewAdapter(context, positionsArray);
	}
}
