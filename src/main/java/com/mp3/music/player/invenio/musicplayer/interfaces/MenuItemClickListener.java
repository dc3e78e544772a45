/*
 * Provides a concrete popup menu listener that adds nothing to the base handler. Its constructors
 * forward the activity, the entity and an optional fullFunctionality flag, which defaults to true.
 */
package com.mp3.music.player.invenio.musicplayer.interfaces;

import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;

public class MenuItemClickListener
		extends AbstractMenuItemClickListener {
	
	public MenuItemClickListener(final HasMenuItemActivity context, final Entity entity) {
		super(context, entity);
	}
	
	public MenuItemClickListener(final HasMenuItemActivity context, final Entity entity, boolean fullFunctionality) {
		super(context, entity, fullFunctionality);
	}
	
}
