/*
 * Shows the artist list as a pager fragment keyed by Artist.ID. The fragment builds its rows
 * through an ArtistViewAdapter that receives the shared positions array.
 */
package com.mp3.music.player.invenio.musicplayer.fragments;

import android.util.SparseIntArray;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.adapters.ArtistViewAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.MyAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.ViewPagerAdapter;
import com.mp3.music.player.invenio.musicplayer.models.Artist;

public class ArtistListFragment extends MyFragment {

	public ArtistListFragment(final AbstractAudioListActivity activity, final ViewPagerAdapter adapter, final SparseIntArray positionsArray) {
		// Fragment id 2 is the artist Entity.KIND.
		super(activity, adapter, Artist.ID, R.layout.fragment, positionsArray);
	}

	@Override
	public MyAdapter getAdapter() {
		return new ArtistViewAdapter(context, positionsArray);
	}
}
