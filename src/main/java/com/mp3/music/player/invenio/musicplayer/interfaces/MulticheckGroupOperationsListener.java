/*
 * Handles the multi-select bar buttons. Close cancels the selection, select-all selects every
 * item, and convert sends the held entity list to the audio converter and then cancels the
 * selection. setNewEntityList replaces that list, so convert uses whichever list was set last.
 */
package com.mp3.music.player.invenio.musicplayer.interfaces;

import android.view.View;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.musicplayer.AbstractHasPlayerViewActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;

public final class MulticheckGroupOperationsListener implements View.OnClickListener {
	private final String LOG_TAG = getClass().getSimpleName();
	
	private AbstractHasPlayerViewActivity context;
	
	private ListHolder<Entity> entities;
	
	public MulticheckGroupOperationsListener(ListHolder<Entity> entityList, AbstractHasPlayerViewActivity context) {
		this.entities = entityList;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// Ids other than the three handled here are ignored.
		switch (v.getId()) {
			case R.id.close_multiselect:
				context.getMulticheckAndDownloadListener().cancelMultycheck(); 
				break;
				
			case R.id.select_all: 
				context.getMulticheckAndDownloadListener().selectAll();
				break;
				
			case R.id.convert_multichecked_group:
				// The converter receives the list before the selection is cancelled.
				context.callAudioConverterActivity(entities);
				
				context.getMulticheckAndDownloadListener().cancelMultycheck(); 
				break;
		}
	}
	
	public void setNewEntityList(ListHolder<Entity> entities) {
		this.entities = entities;
	}

}
