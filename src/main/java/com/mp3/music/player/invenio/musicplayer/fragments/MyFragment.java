/*
 * Provides the base for pages held by a view pager adapter. It does not extend an Android
 * Fragment; it owns its own inflated view, RecyclerView and adapter. The constructor inflates the
 * layout, asks the subclass for an adapter through getAdapter, and initRecyclerView attaches a
 * grid layout manager, restores this page's saved scroll position from positionsArray and connects
 * the adapter. A refresh either goes to the current adapter, when the entity's kind matches this
 * page, or rebuilds the adapter and manager from scratch. destroyThisFragment drops the view,
 * activity and adapter references.
 */
package com.mp3.music.player.invenio.musicplayer.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.AbstractAudioListActivity;
import com.mp3.music.player.invenio.musicplayer.adapters.AbstractViewPagerAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.CustomGridLayoutManager;
import com.mp3.music.player.invenio.musicplayer.adapters.MyAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.ViewPagerAdapter;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.view.SortDialog;

public abstract class MyFragment {	
	/**
	 * Page id, -1 until the constructor sets it. It is used as the key into positionsArray and
	 * into the data loader's sort types, and it is matched against Entity.KIND in refreshAdapter.
	 */
	public int FRAGMENT_ID = -1;
	protected MyAdapter adapter;
	protected AbstractAudioListActivity context;
	protected View view;
	protected String LOG_TAG;
	protected boolean showActivityMenuButton = true; 
	protected RecyclerView recyclerView;
	protected long creationStartTime = 0;
	protected SparseIntArray positionsArray;
	
	protected MyFragment(final AbstractAudioListActivity activity, ViewPagerAdapter viewPagerAdapter, final int fragmentId, final int resId, 
			final SparseIntArray positionsArray) {
		creationStartTime = System.currentTimeMillis();
		
		// deliberately throws an exception if the viewPagerAdapter is null
		if(viewPagerAdapter == null) {
			int temp = 2/0;
		}
		
		// positionsArray and context must be assigned before createView, because createView calls
		// getAdapter and initRecyclerView, and both read them.
		this.positionsArray = positionsArray;
		
		this.context = activity;
		this.LOG_TAG = getClass().getSimpleName();
		
		this.FRAGMENT_ID = fragmentId;
		
		createView(resId);
	}
	
	protected AbstractAudioListActivity getActivity() {
		return context;
	}
	
	/**
	 * the inflated layout must contain a {@link RecyclerView} with the id listView
	 */
	protected View createView(int resId) {
		// initializing recycler view
		view = LayoutInflater.from(context).inflate(resId, null, false);
		recyclerView = view.findViewById(R.id.listView);
		// The field is assigned before the RecyclerView is set up, so updateList and the sort
		// dialog work on the same adapter the list shows.
		initRecyclerView(adapter = getAdapter());
		
		return view;
	}
	
	/**
	 * the fragment can generate view only once. this method where we recreate adapters as needed 
	 */
	public abstract MyAdapter getAdapter();
	
	protected LinearLayoutManager getLayoutManager() {
		int orientation = this.context.getResources().getConfiguration().orientation; 
		boolean isPortraitOrientation = orientation == Configuration.ORIENTATION_PORTRAIT;
		
		// Two columns in portrait and three in any other orientation. The count is fixed when the
		// manager is built, and a new manager is built only when initRecyclerView runs again.
		CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(this.context, isPortraitOrientation ? 2 : 3);
		layoutManager.setOrientation(CustomGridLayoutManager.VERTICAL);
		return layoutManager;
	}
	
	protected void showMenuOptions() {
		// Builds a SortDialog from the current adapter and the sort type the data loader keeps for
		// this page's FRAGMENT_ID. The instance is not stored here.
		new SortDialog(this.context, this.adapter, 
				RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getSortType(this.FRAGMENT_ID));
	}
	
	/**
	 * this returning instance should be used with cautious, as
	 * it is null after {@link #destroyThisFragment()}
	 */
	public MyAdapter getAdapterCopy() {
		return adapter;
	}
	
	public void updateList(String searchKey) {
		adapter.updateList(searchKey);
	}
	
	public void initMediumRectangleIfAdapterInitializeAndHasResults() {
	}
	
	public boolean showActivityMenuButton() {
		if(!this.showActivityMenuButton)
			return false;
		
		return true;
	}
	
	public void resolveActivityMenuButton() {
		showMenuOptions();
	}
	
	public void setMediumRectangleView(View view) {
	}
	
	public void removeMediumRectangleView() {
	}
	
	public void refreshAdapter(final Entity entity, final int action, final String message) {
		// Uses 2000 as the default custom flag.
		refreshAdapter(entity, action, 2000, message);
	}
	
	public void refreshAdapter(final Entity entity, final int action, final int customFlag, final String message) {
		// Falls back to a full rebuild when there is no adapter, no entity, or an entity of
		// another page's kind. For example, with FRAGMENT_ID 3 and entity.KIND 5, getAdapter
		// creates a new adapter and a new layout manager instead of updating in place.
		boolean useDefaultFlags = true;
		
		if(adapter != null && entity != null) {
			if(entity.KIND == FRAGMENT_ID) {
				useDefaultFlags = false;
				adapter.refreshAdapter(entity, action, customFlag, message);
			}
		}
		
		if(useDefaultFlags) {
			initRecyclerView(adapter = getAdapter());
		}
	}
	
	public void completelyRefreshAdapter() {
		// Passes a null entity and -1 for both action and flag. Unlike the fallback in
		// refreshAdapter, it keeps the existing adapter instead of building a new one.
		adapter.refreshAdapter(null, -1, -1, "0.44433");
	}
	
	/**
	 * Always builds a fresh adapter and layout manager, so the column count for the current
	 * orientation and the saved scroll position are applied again.
	 */
	public void recreateAdapter() {
		initRecyclerView(adapter = getAdapter());
	}
	
	int _getId() {
		return FRAGMENT_ID;
	}
	
	/**
	 * The pager adapter argument is ignored. The view inflated in the constructor is returned, and
	 * it is null after destroyThisFragment.
	 */
	public View getView(final AbstractViewPagerAdapter adapter) {
		return view;
	}
	
	public void onPause() {
	}	
	
	public void onResume() {
	}
	
	public void onOrientationChanged() {
	}
	
	public void mediumRectangleWasClicked() {
	}
	
	public void destroyThisFragment() {
		view = null;
		context = null;
		// The adapter's own cleanup runs before the reference is dropped. Because of the null
		// check, a second call skips the adapter.
		if(adapter != null) {
			adapter.destroyThisAdapter();
			adapter = null;
		}
		recyclerView = null;
	}
	
	private void	initRecyclerView(final MyAdapter adapter) {
		LinearLayoutManager layoutManager = getLayoutManager();
		
		// this is needed to load the screen in the place where the user left it
		if(positionsArray != null) {
			// SparseIntArray.get returns 0 for a missing key. So a page with no saved position, or
			// one saved at the first item, is not scrolled.
			int towScroll = positionsArray.get(FRAGMENT_ID);
			if(towScroll > 0) {
				// Scrolling is requested before the manager is attached to the RecyclerView, and
				// the manager applies the pending position at its next layout.
				layoutManager.scrollToPosition(towScroll);
			}
		}
		
		recyclerView.setLayoutManager(layoutManager);
		adapter.setLayoutManager(layoutManager);
		
		recyclerView.setAdapter(adapter);
	}
	
	/**
	 * Remembers the last list item tapped in the sort dialog. It applies that choice only when the
	 * positive button is pressed and the choice differs from the starting one.
	 */
	private final class SortDialogClickListener implements DialogInterface.OnClickListener {
		
		private int BASE_POSITION;
		
		private int clickedItemPosition;
		
		SortDialogClickListener(int baseMenuValue) {
			clickedItemPosition = baseMenuValue;
			BASE_POSITION = baseMenuValue;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				default:
					// List items report their index, zero or more, as which. The button constants
					// are negative, so buttons never reach this branch.
					clickedItemPosition = which;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					if(clickedItemPosition != BASE_POSITION) {
						// Sends action -10 with a one-based sort choice; for example, item index 2
						// becomes flag 3.
						adapter.refreshAdapter(null, -10, clickedItemPosition + 1, "0.44434");
					}
					
				// The positive case has no break, so after refreshing it falls through and
				// dismisses the dialog as well.
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		}
	}
	
}
