/*
 * Lists songs in a vertical list and keeps the playing row in step with the music service. It
 * subscribes to service callbacks from its constructor and from onResume, and unsubscribes in
 * onPause and on destroy. Each playback event is routed to the song adapter's play, pause or stop
 * handling.
 */
package com.mp3.music.player.invenio.musicplayer.fragments;

import android.util.SparseIntArray;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.adapters.AbstractSongAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.CustomLinearLayoutManager;
import com.mp3.music.player.invenio.musicplayer.adapters.ViewPagerAdapter;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.services.MusicServiceCallback;

/**
 * A fragment listing songs: a vertical list whose playing row follows the music service's events
 * while the fragment is resumed.
 */
public abstract class AbstractSongFragment extends MyFragment implements MusicServiceCallback {

	protected AbstractSongFragment(final AbstractAudioListActivity activity, ViewPagerAdapter viewPagerAdapter, final int fragmentId, final int resId,
			final SparseIntArray positionsArray) {
		super(activity, viewPagerAdapter, fragmentId, resId, positionsArray);
		// the pager builds its pages after the activity resumed, so the fragment listens from now on
		onResume();
	}

	@Override
	protected LinearLayoutManager getLayoutManager() {
		return new CustomLinearLayoutManager(this.context);
	}

	@Override
	public void onResume() {
		RingtoneApplication.MusicServiceHelper helper = RingtoneApplication.getApplicationInstance().getMusicServiceHelper();
		// Without the service helper the fragment neither subscribes nor syncs the adapter.
		if (helper == null) return;
		helper.addServiceCallbackListener(this);
		// a song may have started or stopped while the fragment was paused
		if (adapter != null && helper.isPlaying()) {
			((AbstractSongAdapter) adapter).playNewSong(helper.getSong(), false);
		}
	}

	@Override
	public void onPause() {
		RingtoneApplication.MusicServiceHelper helper = RingtoneApplication.getApplicationInstance().getMusicServiceHelper();
		if (helper != null) {
			helper.removeServiceCallbackListener(this);
		}
	}

	@Override
	public void destroyThisFragment() {
		// Unsubscribing first means no playback event reaches the adapter while its animation is
		// cleared and the base class tears down.
		onPause();
		if (adapter != null) {
			((AbstractSongAdapter) adapter).clearAnimation();
		}
		super.destroyThisFragment();
	}

	@Override
	public void onPlaybackEvent(Track song, int eventType) {
		AbstractSongAdapter songAdapter = (AbstractSongAdapter) adapter;
		// Events that arrive before an adapter exists, or that carry no song, are ignored.
		if (songAdapter == null || song == null) {
			return;
		}
		// Event 1 plays with the flag true and event 2 with it false, events 3 and 7 stop, event 4
		// pauses, and any other code is ignored.
		switch (eventType) {
			case 1:
				songAdapter.playNewSong(song, true);
				break;
			case 7:
			case 3:
				songAdapter.stopSong(song);
				break;
			case 2:
				songAdapter.playNewSong(song, false);
				break;
			case 4:
				songAdapter.pauseSong(song);
				break;
			default:
				break;
		}
	}
}
