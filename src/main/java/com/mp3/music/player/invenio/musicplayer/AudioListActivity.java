/*
 * Concrete audio list activity that, after a rename, finds the renamed album or artist in the data
 * loader's list and refreshes the adapter with it, and localizes the record-audio drawer item.
 */
package com.mp3.music.player.invenio.musicplayer;

import com.google.android.material.navigation.NavigationView;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;

public class AudioListActivity extends AbstractAudioListActivity {

	@Override
	public void renameEntityCallback(Entity[] entities) {
		super.renameEntityCallback(entities);
		Entity curEnt = entities[0];
		Entity newEnt = entities[1];
		if(newEnt != null) {
			ListHolder data = null;
			switch (curEnt.KIND) {
			case Album.ID:
				data = appInstance.getDataLoaderInstance().getAlbumList();
				break;
			case Artist.ID:
				data = appInstance.getDataLoaderInstance().getArtistList();
			default:break;
			}
		
			if(data != null) {
				// the old entity (curEnt) is not used for the lookup because its ID differs from the new entity's.
				int position = data.indexOf(entities[1]);
				if(position >= 0) {
					newEnt = (Entity) data.get(position);
					adapter.refreshAdapter(newEnt, -2, "0.44419");				
				}
			}
			
		}
		
		adapter.refreshAdapter(curEnt, -4, "0.44420");
	}
	
	@Override
	protected void setNavDrawerItemTitles(NavigationView navigationView) {
		// The title is set only when the drawer menu contains the record item.
		if (navigationView.getMenu().findItem(R.id.nav_record) != null)
			navigationView.getMenu().findItem(R.id.nav_record).setTitle(getCustomString(R.string.drawer_record_audio));
	}
}
