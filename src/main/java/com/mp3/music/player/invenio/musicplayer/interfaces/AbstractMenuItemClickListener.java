/*
 * Handles taps in one entity's popup menu, routing each menu id to the tag, rename, edit,
 * conversion, image, lyrics, assign or file-details action. Paid actions check the billing state
 * first and show the buy-pro prompt when it fails. The edit actions show a toast instead when
 * fullFunctionality is false. Tag-editor features are reached by reflection: TagItemWrapper is
 * loaded by name, instantiated, and a named method is invoked, so a missing class or method ends
 * in a caught exception. Rename first passes through dealWithEntity, which may request an SD card
 * write uri and stop the action.
 */
package com.mp3.music.player.invenio.musicplayer.interfaces;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.Utils;

import java.lang.reflect.Method;

public abstract class AbstractMenuItemClickListener
		implements PopupMenu.OnMenuItemClickListener {
	
	protected RingtoneApplication appInstance;
	
	/**
	 * if this flag is false, editing features only show a "need full application" message.
	 */
	protected boolean fullFunctionality = true;
	
	protected HasMenuItemActivity context;
	
	protected Entity entity;
	
	public AbstractMenuItemClickListener(final HasMenuItemActivity context, final Entity entity) {
		// Defaults to full functionality.
		this(context, entity, true);
	}
	
	public AbstractMenuItemClickListener(final HasMenuItemActivity context, final Entity entity, boolean fullFunctionality) {
		this.context = context;
		this.entity = entity;
		this.fullFunctionality = fullFunctionality;
		// Fetched once and used for billing checks, the music service and the temporary entity.
		appInstance = RingtoneApplication.getApplicationInstance();
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		int id = menuItem.getItemId();
		switch (id) {
			case R.id.menu_tag_edit:
				if(fullFunctionality) {
					// On a failed billing check, the user gets the purchase prompt and the inner
					// break leaves the switch, so the method still returns true.
					if(!appInstance.showContentByBillingInfo()) {
						context.askToBuyProVersion();
						break;
					}
					callTagEditActivity();
				} else {
					CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.menu_rename:
				if(dealWithEntity(id)) {
					renameEntity();
				}
				break;

			case R.id.menu_edit:
				if(fullFunctionality) {
					if(!appInstance.showContentByBillingInfo()) {
						context.askToBuyProVersion();
						break;
					}
					callAudioEditActivity();
				} else {
					CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.menu_format_conversion:
				if(fullFunctionality) {
					if(!appInstance.showContentByBillingInfo()) {
						context.askToBuyProVersion();
						break;
					}
					// Wraps the single entity in a list because the converter takes a group, the
					// same type multi-select passes.
					ListHolder<Entity> entities = new ListHolder<>();
					entities.add(entity);
					context.callAudioConverterActivity(entities);
				} else {
					CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
				}
				// Unlike the other handled cases, this returns false, reporting the click as not
				// consumed even after the converter is started.
				return false;

			case R.id.menu_change_image:
				changeEntityImage();
				break;

			case R.id.menu_lyrics:
				if(!appInstance.showContentByBillingInfo()) {
					context.askToBuyProVersion();
					break;
				}
				
				try {
					// Unlike the other TagItemWrapper calls, failures here are swallowed without
					// logging. The Track cast runs inside the try, so a ClassCastException for a
					// non-track entity is caught the same way.
					Class<?> cls = Class.forName("com.mp3.music.player.invenio.tageditor.TagItemWrapper");
					Object instance = cls.newInstance();
					Method getLyricsMethod = cls.getDeclaredMethod("getLyrics", NeedPermissionActivity.class, Track.class);
					getLyricsMethod.invoke(instance, context, (Track) entity);
				} catch (Exception e) {
				}
				
				break;

			case R.id.menu_assign_to:
				if(!appInstance.showContentByBillingInfo()) {
					context.askToBuyProVersion();
					break;
				}
				assignTo();
				break;

			case R.id.file_details:
				// The explorer opens at the track's folder with the track in view
				Intent intent = new Intent(context, FileManagerActivity.class);
				intent.putExtra(FileManagerActivity.PURPOSE, FileManagerActivity.PURPOSE_FILE_DETAILS);
				intent.putExtra(FileManagerActivity.EXTRA_LOCATION, entity.getPath());
				// Started for a result with request code 1111, which the activity's result
				// handling can use to tell this launch apart.
				context.startActivityForResult(intent, 1111);
				break;

			default:
				// Unhandled ids return false so the menu treats the click as not consumed.
				return false;
		}
		
		return true;
	}
	
	private void changeEntityImage() {
		try {
			Class<?> cls = Class.forName("com.mp3.music.player.invenio.tageditor.TagItemWrapper");
			// Class.newInstance needs an accessible no-argument constructor. getDeclaredMethod
			// finds only methods declared on TagItemWrapper itself, not inherited ones.
			Object instance = cls.newInstance();
			Method changeEntityImageMethod = cls.getDeclaredMethod("changeEntityImage", HasMenuItemActivity.class, Entity.class);
			changeEntityImageMethod.invoke(instance, context, entity);
		} catch (Exception e) {
			Utils.printStackTraceOnlyForDebug(e);
		}
	}
	
	private void assignTo() {
	}
	
	private void callAudioEditActivity() {
	}
	
	/**
	 * if this returns true the upper code should go on.
	 * otherwise a writable sdcard uri has been requested and
	 * upper code shouldn't go on.
	 */
	protected boolean dealWithEntity(final int menuAction) {
		final Entity entity = this.entity;
		// An entity with a writable path needs no further permission.
		if(EntityUtils.getInstance().hasWritablePath(entity)) {
			return true;
		}
		
		if(Utils.needDocumentPermission()) {
			// Stores the entity on the application with code 5 before requesting the SD card uri.
			// The false result tells the caller not to continue.
			appInstance.setTempEntity(entity, 5);
			context.getSdcardWrittableUri();
			
			return false;
		} else {
			// When document permission is not required, the action proceeds even though the path
			// was not found writable.
			return true;
		}
	}
	
	private void callTagEditActivity() {
		// If this entity is the song the music service currently holds, playback is paused before
		// the tag editor opens.
		if(entity.equals(appInstance.getMusicServiceHelper().getSong())) {
			appInstance.getMusicServiceHelper().pausePlayer();
		}
		
		try {
			Class<?> cls = Class.forName("com.mp3.music.player.invenio.tageditor.TagItemWrapper");
			Object instance = cls.getConstructor().newInstance();
			Method callTagEditorActivityMethod = cls.getDeclaredMethod("callTagEditorActivity", NeedPermissionActivity.class, Entity.class);
			callTagEditorActivityMethod.invoke(instance, context, entity);
		} catch (Exception e) {
			Utils.printStackTraceOnlyForDebug(e);
		}
	}
	
	private void renameEntity() {
		try {
			Class<?> cls = Class.forName("com.mp3.music.player.invenio.tageditor.TagItemWrapper");
			Object instance = cls.getConstructor().newInstance();
			// getMethod, unlike the getDeclaredMethod calls above, finds only public methods but
			// includes inherited ones.
			Method renameEntityMethod = cls.getMethod("renameEntity", HasMenuItemActivity.class, Entity.class);
			renameEntityMethod.invoke(instance, context, entity);
		} catch (Exception e) {
			Utils.printStackTraceOnlyForDebug(e);
		}
	}
}
