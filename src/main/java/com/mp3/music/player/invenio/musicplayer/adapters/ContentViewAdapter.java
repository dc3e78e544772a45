/*
 * Lists the tracks of one entity, such as an album, artist, folder or playlist. The list starts
 * empty while a background thread loads it through the data loader, and addItem appends rows on
 * the UI thread. Refreshes drop track events that do not belong to the shown entity, then clear
 * the loader's current song list cache and register the entity again as the player's song source.
 * For playlists, each row's add button becomes a remove button that asks for confirmation, skips
 * to the next song if the removed track is playing, and hands the removal to the activity.
 */
package com.mp3.music.player.invenio.musicplayer.adapters;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.HasPlayerViewActivity;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.musicplayer.view.CustomPopupMenu;

public class ContentViewAdapter extends AbstractSongAdapter<Track> {
	/**
	 * The album, artist, folder or playlist whose tracks are shown; it is also passed to the
	 * player as the song source.
	 */
	private Entity entity;

	public ContentViewAdapter(HasPlayerViewActivity activityContext, Entity entity) {
		super(R.layout.list_track_item,
				R.layout.list_track_item,
				activityContext,
				new ListHolder<Track>(),
				LocalTrack.ID, null);
		this.entity = entity;
		if (EntityUtils.getInstance().isPlaylist(entity)) {
			IS_PLAYLIST = 1;
		}

		LOG_TAG = this.getClass().getSimpleName();
		final DataLoader dataLoader = inst.getDataLoaderInstance();

		LOG_TAG = this.getClass().getSimpleName();
		// Loading runs off the UI thread, so the list starts empty and the loader receives this
		// adapter as its target.
		Thread t = new Thread(new Runnable() {
			public void run() {
				dataLoader.getCurrentSongListLocal(entity, ContentViewAdapter.this);
			}
		});
		t.setName("LOAD DATA");
		t.start();
		KIND = LocalTrack.ID;
	}

	@Override
	protected ListHolder getRefreshedList() {
		// Points the adapter's own list at the loader's current list for this entity before
		// returning it.
		abstractSongList = inst.getDataLoaderInstance().getCurrentSongListLocal(entity);
		return abstractSongList;
	}

	@Override
	public void refreshAdapter(Entity entity, int action, int selectedPos, String message) {
		// Action -3 with an entity is filtered: non-local entities, and tracks outside the shown
		// album, artist or folder, return without any refresh.
		if (action == -3 && entity != null) {
			if (entity.KIND != LocalTrack.ID) {
				return;
			}
			LocalTrack track = (LocalTrack) entity;
			// A folder matches when its path equals the directory part of the track's full path.
			if ((this.entity.KIND == Album.ID && this.entity.getLongId() == track.albumID) ||
					(this.entity.KIND == Artist.ID && this.entity.getLongId() == track.artistID) ||
					(EntityUtils.getInstance().isFolder(this.entity) &&
					this.entity.getPath().equals(DataLoader.getFolderPathFromFullPath(track.getPath())))
					) {
				// track belongs to the shown album, artist or folder
			} else {
				return;
			}
		}
		super.refreshAdapter(entity, action, selectedPos, message);

		// After the refresh, the cached song list is cleared and the player's source is reset with
		// no specific track.
		RingtoneApplication.getApplicationInstance().getDataLoaderInstance().clearCurrentSongListCache();
		setEntitySourceForSongList_OR_filteredList(null);
	}

	@Override
	protected void setEntitySourceForSongList_OR_filteredList(Track track) {
		RingtoneApplication
				.getApplicationInstance()
				.getMusicServiceHelper()
				.setEntitySourceForSongList_OR_filteredList(entity, track, filteredSongListOverloaded, true);
	}

	public void addItem(final Track track) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				abstractSongList.add(track);
				if (recyclerView != null) {
					// Notifying an insert while RecyclerView is computing layout throws
					// IllegalStateException, so a full refresh is used in that case.
					if (recyclerView.isComputingLayout()) {
						notifyDataSetChangedCustom(1111122);
					} else {
						// The new track was appended, so it sits at index size-1.
						notifyItemInserted(abstractSongList.size() - 1);
					}
				} else {
					notifyItemInserted(abstractSongList.size() - 1);
				}
			}
		});
	}

	public ListHolder getSongList() {
		return abstractSongList;
	}

	@Override
	public MyContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MyContentViewHolder(initHolder(parent));
	}

	public ListHolder<Track> getCurrentAdapterList() {
		return abstractSongList;
	}

	private class MyContentViewHolder extends MySongsViewHolder {

		MyContentViewHolder(final View itemView) {
			super(itemView);
		}

		@Override
		protected void initPlayListFunctionalityFor_addremove_Button() {
			if (entity == null || !EntityUtils.getInstance().isPlaylist(entity)) {
				super.initPlayListFunctionalityFor_addremove_Button();
			} else {
				imAddToPlaylist.setBackgroundResource(R.drawable.ic_remove_black);
				imAddToPlaylist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Walks up three parents from the button to the row view to get the row's
						// adapter position.
						int position = recyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());

						final ListHolder<Track> properList = getProperList();
						// A stale position, such as -1 for a detached row, shows no dialog and
						// refreshes the list instead.
						if (position >= 0 && position < properList.size()) {
							final Track track = getProperList().get(position);
							new AlertDialog.Builder(context)
									.setTitle(context.getCustomString(R.string.drdown_menu_item_remove_from_playlist) + "?")
									.setPositiveButton(context.getCustomString(R.string.button_yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int button) {
											RingtoneApplication.MusicServiceHelper msHelper = inst.getMusicServiceHelper();
											// Stays -1 if no song is playing or reading the song
											// fails, and then no skip happens.
											long currentSongId = -1;
											try {
												Track song = msHelper.getSong();
												if (song != null) {
													currentSongId = song.getLongId();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											// The playing track is skipped before removal so
											// playback does not stay on the removed entry.
											if (track.getLongId() == currentSongId) {
												msHelper.playNextSong();
											}

											context.removeFromPlaylistCallback(entity, track);

										}
									})
									.setNegativeButton(context.getCustomString(R.string.button_no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int button) {

										}
									})
									.show();
						} else {

							notifyDataSetChanged(2, getProperList());
						}
					}
				});
			}
		}

		@Override
		protected CustomPopupMenu initPopupMenu(View v) {
			return super.initPopupMenu(v);
		}

	}

}
