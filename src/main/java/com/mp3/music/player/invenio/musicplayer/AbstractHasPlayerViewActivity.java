/*
 * Base for activities that host the application's single PlayerControllerView together with a
 * floating multiselect action bar. The shared player view moves from one activity to another.
 * onCreate and onResume attach it to playerHolder and register this activity with
 * setHasPlayerViewActivity, while onPause and onDestroy unregister the activity and detach the
 * view, because a view can have only one parent. Subclasses provide the layout ids, activityId and
 * hasMulticheck__AndListenDownloads. Editor, conversion and download results are forwarded to that
 * listener to refresh the lists. The multiselect add and remove callbacks show, hide and relabel
 * the action bar and keep its MulticheckGroupOperationsListener in step with the current
 * selection.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.interfaces.HasMulticheckAndListensToDownloadedTracks;
import com.mp3.music.player.invenio.musicplayer.interfaces.MulticheckGroupOperationsListener;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.Utils;

import java.util.ArrayList;

public abstract class AbstractHasPlayerViewActivity extends HasMenuItemActivity {
	/**
	 * Created on the first selection and set back to null when the selection becomes empty, so the
	 * next selection wires up a new listener.
	 */
	protected MulticheckGroupOperationsListener multicheckedGroupOperationsListener;
	
	protected int activityId;
	/**
	 * contentView must hold a layout id by the time onCreate runs. contentViewLight is a fallback
	 * used only when inflating contentView runs out of memory, and 0 means there is no fallback.
	 */
	protected int contentView;
	protected int contentViewLight;
		
	protected LinearLayout playerHolder;
	protected RelativeLayout multiselectActionBar;
	protected View selectAll;
	protected SearchView.OnQueryTextListener queryTextListener;
	protected SearchView searchView;
	/**
	 * Read directly by the result handlers and by notifyTrackWasDownloaded, so it must be set
	 * before any of them runs.
	 */
	protected HasMulticheckAndListensToDownloadedTracks hasMulticheck__AndListenDownloads;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(terminateActivity) {
			return;
		}
		try {
			setContentView(contentView);
		} catch (OutOfMemoryError e) {
			// After an OutOfMemoryError, a garbage collection is requested and the lighter layout
			// is tried. If contentViewLight is 0, the error is swallowed and no layout is set.
			System.gc();
			if(contentViewLight != 0) {
				setContentView(contentViewLight);
			}
		}
		playerHolder = findViewById(R.id.player_holder);
		
		PlayerControllerView playerView = appInstance.getPlayerControllerView();
		
		// attach the shared player view if one exists, otherwise leave the holder empty
		if(playerView != null) {
			playerHolder.addView(playerView);
			playerView.setHasPlayerViewActivity(this, 1);
		} else {
			playerHolder.removeAllViews();
		}
		
		// Runs during onCreate, before the options menu is built, so a queryTextListener set here
		// is attached to the search view in onCreateOptionsMenu.
		initOnQueryTextListener();
		multiselectActionBar = findViewById(R.id.floating_multiselect_control_view);
		multiselectActionBar.setBackgroundColor(RingtoneApplication.getApplicationInstance().getColorScheme().getPrimaryLightColor());
		selectAll = multiselectActionBar.findViewById(R.id.select_all);
	}

	@Override
	protected void onResume() {
		super.onResume();

		PlayerControllerView playerView = appInstance.getPlayerControllerView();
		// If no shared view exists, one is created only when the music service has a current song,
		// and it is filled with that song; otherwise the holder is emptied. If a view already
		// exists, this activity registers as its host, and the view is added again only when the
		// holder is empty, because onPause removed it.
		if(playerView == null) {
			if((appInstance.getMusicServiceHelper() != null) && (appInstance.getMusicServiceHelper().getSong() != null)) {
				initPlayerView();
				appInstance.getPlayerControllerView().initPlayerView(appInstance.getMusicServiceHelper().getSong());
			} else {
				if(playerHolder != null)
					playerHolder.removeAllViews();
			}
		} else {
			playerView.setHasPlayerViewActivity(this, 2);
			if(playerHolder != null && playerHolder.getChildCount() == 0)
				playerHolder.addView(appInstance.getPlayerControllerView());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		PlayerControllerView playerView = appInstance.getPlayerControllerView();
		// The shared view is unregistered and detached so the next activity can attach it; adding
		// a view that still has a parent would fail.
		if(playerView != null) {
			playerView.clearHasPlayerViewActivity(this);
		}
		
		if(playerHolder != null) {
			playerHolder.removeAllViews();
		}
		
		// Any visible custom toast is hidden so it does not remain on screen after the activity
		// leaves the foreground.
		View customToast = findViewById(R.id.custom_toast);
		if (customToast != null) {
			customToast.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Performs the same unregister-and-detach as onPause, before super.onDestroy.
		PlayerControllerView playerView = appInstance.getPlayerControllerView();
		if(playerView != null) {
			playerView.clearHasPlayerViewActivity(this);
		}
		
		if(playerHolder != null) {
			playerHolder.removeAllViews();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu and attaches the search listener if one exists. It tints the search
		// icon with MULTIPLY and the server icon with SRC_IN in the app-bar text colour, then sets
		// localized titles. Any exception is logged and reported in a toast, and the method
		// returns false so no menu is shown.
		try {
			getMenuInflater().inflate(R.menu.main, menu);
			searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
			if(queryTextListener != null) {
				searchView.setOnQueryTextListener(queryTextListener);
			}
			menu.findItem(R.id.action_search).getIcon().setColorFilter(appInstance.getColorScheme().getAppBarTextColor(), PorterDuff.Mode.MULTIPLY);
			menu.findItem(R.id.action_search).setTitle(getCustomString(R.string.title_search));

			menu.findItem(R.id.action_servmenu).getIcon().setColorFilter(appInstance.getColorScheme().getAppBarTextColor(), PorterDuff.Mode.SRC_IN);
			menu.findItem(R.id.action_servmenu).setTitle(getCustomString(R.string.title_choose_server));

			// tint the search field text
			EditText searchText = searchView.findViewById(R.id.search_src_text);
			if (searchText != null) {
				searchText.setTextColor(this.appInstance.getColorScheme().getAppBarTextColor());
				searchText.setHintTextColor(this.appInstance.getColorScheme().getAppBarTextColor());
			}

		} catch (Exception e) {
			Utils.printStackTraceOnlyForDebug(e);
			CustomToast.makeText(this, "FAILED TO CREATE CONTEXT MENU. It is recommended to restart application", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Hook for subclasses, run on back press after dialog handling and before the default back
	 * behaviour.
	 */
	protected void _customBackPressedCode() {
		;
	}

	@Override
	public void onBackPressed() {
		// When cancelInvenioDialog returns true, the back press stops here and the activity is not
		// closed.
		if(cancelInvenioDialog()) {
			return;
		}
		_customBackPressedCode();
		super.onBackPressed();
	}
	
	@Override
	public void renameEntityCallback(Entity[] entities) {
		// The player view is rebuilt only when the renamed entity is the track the service is
		// playing (LocalTrack kind with the same long id) or that track's artist (Artist kind
		// whose id equals the track's artistID). A null entity or no current song ends the method
		// early.
		Entity ent1 = entities[0];
		
		
		if(ent1 == null) {
			return;
		}
		Track trackFromMS = appInstance.getMusicServiceHelper().getSong();
		if(trackFromMS == null) {
			return;
		}
	
		boolean flag = false;
		// we check if ent1 is a track and is the track from MusicService
		if ((ent1.KIND == LocalTrack.ID && (ent1.getLongId() == trackFromMS.getLongId()))
		// check if ent1 is an artist and if it is the same artist to which the track
		// from MusicService belongs.
				|| (ent1.KIND == Artist.ID && (ent1.getLongId() == trackFromMS.artistID))) {
			flag = true;
		}
		if (flag) {
			PlayerControllerView playerView = appInstance.getPlayerControllerView();
			if(playerView != null) {
				playerView.initPlayerView(trackFromMS);
			}
		}
	}
	
	@Override
	public void removeEntityCallback(ListHolder<Entity> entityHolder, ListHolder<Entity> deletedEntityHolder) {
		// Passes the deleted entities to the shared player view, if one exists, so it can respond
		// to them.
		PlayerControllerView playerView = appInstance.getPlayerControllerView();
		if(playerView != null) {
			playerView.onEntityDeletedCallback(deletedEntityHolder);
		}
	}
	
	@Override
	protected void onTagEditorResult(Intent data) {
		// A tag-editor result triggers a refresh with no entity and mode -1.
		hasMulticheck__AndListenDownloads.refreshAdapter(null, -1, "0.4442");
	}
	
	@Override
	protected void onTrackEditorResult(Intent data) {
		// The edited LocalTrack comes back in the "RET" extra and is placed in the data loader's
		// track list and folder list before the adapter is refreshed with it in mode -3. If the
		// intent or the extra is missing, nothing happens.
		if (data != null) {
			LocalTrack localTrack = (LocalTrack) data.getSerializableExtra("RET");
			if (localTrack != null) {
				DataLoader dataLoader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();
				dataLoader.addTrackToRelevantPosition(localTrack);
				dataLoader.addFolderIfNeeded(localTrack);
				
				hasMulticheck__AndListenDownloads.refreshAdapter(localTrack, -3, "0.3333");
			}
		}
	}

	@Override
	protected void onTrackConvertResult(Intent data) {
		hasMulticheck__AndListenDownloads.refreshAdapter(null, -1, "0.3322");
	}


	public void notifyTrackWasDownloaded(final int interestedAdapter, final int mode, final Entity e) {
		// Posts the notification to the UI thread so the listener can update views whatever thread
		// the caller is on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hasMulticheck__AndListenDownloads.notifyTrackWasDownloaded(interestedAdapter, mode, e);
			}
		});
	}
	
	public void loadContent(Entity entity) {		
		try {	
			// The entity is handed over through an application-level slot rather than the Intent,
			// and ContentListActivity is started for a result with request code 2.
			final Intent intent = new Intent(this, ContentListActivity.class);
			appInstance.setEntityForContentListActivity(entity);
			startActivityForResult(intent, 2);
			
		} catch (Exception e) {
			Utils.printStackTraceOnlyForDebug(e);
		}		
	}
	
	public int getActivityId() {
		return activityId;
	}
	
	public void initPlayerView() {
		// The application creates the shared view for this activity, which then registers as its
		// host. If the view is already the holder's first child, nothing more is done. Otherwise
		// the holder is cleared and the view added. If adding throws, all children of the view's
		// current parent are removed and the view is added again in the finally block.
		appInstance.initPlayerControllerView(this);
		PlayerControllerView playerView = appInstance.getPlayerControllerView();
		if(playerView != null) {
			playerView.setHasPlayerViewActivity(this, 4);
		}
		
		if(playerHolder != null && playerHolder.getChildCount() > 0 && playerHolder.getChildAt(0) == playerView) {
			// no need to add playerView to PlayerHolder if it already exists
			return;
		}
		playerHolder.removeAllViews();
		try {
			playerHolder.addView(playerView);
		} catch (Exception e) {
			ViewParent playerParent = playerView.getParent();
			try {
				((ViewGroup) playerParent).removeAllViews();
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				playerHolder.addView(playerView);
			}
		}
	}
	
	public void clearPlayerView() {
		// Removes only the shared view when one exists, or everything otherwise, then unregisters
		// the host by passing null before the application discards its view.
		if(playerHolder != null) {
			if(appInstance.getPlayerControllerView() != null) {
				playerHolder.removeView(appInstance.getPlayerControllerView());				
			} else {
				playerHolder.removeAllViews();
			}
			
		}
		if(appInstance.getPlayerControllerView() !=null) {
			appInstance.getPlayerControllerView().setHasPlayerViewActivity(null, 5);
		}
		
		appInstance.clearPlayerControllerView();
	}
	
	public void hideMultiselectActionBar() {
		multiselectActionBar.setVisibility(View.GONE);
	}
	
	public HasMulticheckAndListensToDownloadedTracks getMulticheckAndDownloadListener() {
		return hasMulticheck__AndListenDownloads;
	}
	
	public void onEntityRemovedFromMultiselectList(Entity ent, ListHolder<Entity> list, boolean contains) {
		// An empty selection hides the bar, makes it non-clickable and drops the listener. A
		// non-empty one shows select-all and gives the listener the current list. When contains is
		// false, the add-to-playlist button is shown only for LocalTrack entities. The count label
		// is updated in both cases.
		if(list.size() < 1) {
			/**
			 * we close ActionBar if there is no selected item
			 */
			multiselectActionBar.setVisibility(View.GONE);
			multiselectActionBar.setClickable(false);
			multicheckedGroupOperationsListener = null;
			System.gc();
		} else {
			selectAll.setVisibility(View.VISIBLE);
			multicheckedGroupOperationsListener.setNewEntityList(list);
		}
		
		if(!contains) {
			View addToPlaylistMultiselectButton = multiselectActionBar.findViewById(R.id.add_to_playlist_multichecked_group);
			addToPlaylistMultiselectButton.setVisibility(ent.KIND == LocalTrack.ID ? View.VISIBLE : View.GONE);
		}
		initTextView(ent, list);
	}
		
	public void onEntityAddedToMultiselectList(Entity ent, ListHolder<Entity> list, boolean view) {
		// A null entity makes the first list element the reference entity and hides select-all, so
		// the list must not be empty in that case.
		if(ent == null) {
			ent = list.get(0);
			selectAll.setVisibility(View.GONE);
		} else {
			selectAll.setVisibility(View.VISIBLE);
		}
		
		if(list.size() > 0) {
			multiselectActionBar.setVisibility(View.VISIBLE);
			multiselectActionBar.setClickable(true);
		}
		// The listener is created once per selection and wired to the delete, close, convert and
		// select-all buttons; every later call only passes it the updated list.
		if(this.multicheckedGroupOperationsListener == null) {
			this.multicheckedGroupOperationsListener = new MulticheckGroupOperationsListener(list, this);
			multiselectActionBar.findViewById(R.id.delete_multichecked_group).setOnClickListener(multicheckedGroupOperationsListener);
			multiselectActionBar.findViewById(R.id.close_multiselect).setOnClickListener(multicheckedGroupOperationsListener);
			multiselectActionBar.findViewById(R.id.convert_multichecked_group).setOnClickListener(multicheckedGroupOperationsListener);
			selectAll.setOnClickListener(multicheckedGroupOperationsListener);
		}

		this.multicheckedGroupOperationsListener.setNewEntityList(list);
		initTextView(ent, list);
	}
	
	protected abstract void initOnQueryTextListener();
	
	protected TextView initTextView(Entity entity, ArrayList<Entity> list) {
		// The label is the localized tracks title plus the selection size; for example, three
		// selected items give "<title> (3)".
		TextView tView = (TextView) multiselectActionBar.findViewById(R.id.multiselect_items_selected);
		tView.setText(getCustomString(R.string.tab_title_tracks) + " (" + list.size() + ")");
		return tView;
	}
}
