/*
 * Base activity that keeps the application's music-service helper in a field, applies an optional
 * layout-direction preference, and hands ringtone permission results and audio conversion to
 * classes looked up by name at runtime through reflection. Subclasses must supply the handlers for
 * tag-editor, track-editor, conversion and entity-removal results, while the other callbacks
 * default to doing nothing. changeAlbumImage handles an image-picker result for the entity the
 * application is holding as its temporary entity.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.imageloader.ImageLoader;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class AbstractHasMenuItemActivity extends NeedPermissionActivity {
	
	/**
	 * Intent extra keys and a result code made available to subclasses through protected access;
	 * nothing in this class reads them.
	 */
	protected final String REDIRECT_TO_ARTIST_OR_ALBUM_KIND = "redirect_id";
	protected final String REDIRECT_TO_ARTIST_OR_ALBUM_ENTITY_ID = "redirect_ent_id";
	protected final int ACTIVITY_RESULT_REDIRECT_TO_ARTIST_OR_ALBUM = 5820784;
	
	/**
	 * Passed, together with the request code, to performGrantPermission; they stay null and -1
	 * unless a subclass assigns them before permission is granted.
	 */
	protected Uri uri = null;
	
	protected int type = -1;
	
	protected RingtoneApplication.MusicServiceHelper _musicServiceHelper;

	protected abstract void onTrackEditorResult(Intent data);
	
	protected abstract void onTrackConvertResult(Intent data);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the superclass has flagged the activity for termination, setup stops here and
		// _musicServiceHelper stays null.
		if(terminateActivity) {
			return;
		}
		_musicServiceHelper = appInstance.getMusicServiceHelper();
		// The layout direction is forced only when the preference flag is on; otherwise the system
		// default direction is left as it is.
		if(appPrefsInstance.isUseRTLFlag()) {
			getWindow().getDecorView().setLayoutDirection(appPrefsInstance.isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume so the field matches whatever helper the application holds at
		// that moment.
		_musicServiceHelper = appInstance.getMusicServiceHelper();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void grantPermission(int requestCode) {
		// Only request codes 234 and 244 are handled, and any other code is ignored. The wrapper
		// class is found by name, built with this activity, and its performGrantPermission(int,
		// int, Uri) is called with the request code, type and uri. If the class or method is
		// missing or the call throws, the exception is only logged in debug builds.
		if(requestCode == 234 || requestCode == 244) {
			try {
				Class<?> c = Class.forName("com.mp3.music.player.invenio.ringtonemaker.RingtoneItemWrapper");
				Constructor<?> ctor = c.getConstructor(NeedPermissionActivity.class);
				Object ringtoneItemWrapper = ctor.newInstance(this);
				Method method = c.getDeclaredMethod("performGrantPermission", int.class, int.class, Uri.class);
				method.invoke(ringtoneItemWrapper, new Object[] { requestCode, type, uri });
				return;
			} catch (Exception e) {
				Utils.printStackTraceOnlyForDebug(e);
			}			
		}
	}
	
	@Override
	protected void deniedPermission(int requestCode) {
		// Same reflective route as grantPermission for request codes 234 and 244, but
		// performDeniedPermission receives only the request code.
		if(requestCode == 234 || requestCode == 244) {
			try {
				Class<?> c = Class.forName("com.mp3.music.player.invenio.ringtonemaker.RingtoneItemWrapper");
				Constructor<?> ctor = c.getConstructor(NeedPermissionActivity.class);
				Object ringtoneItemWrapper = ctor.newInstance(this);
				Method method = c.getDeclaredMethod("performDeniedPermission", int.class);
				method.invoke(ringtoneItemWrapper, new Object[] { requestCode });
			} catch (Exception e) {
				Utils.printStackTraceOnlyForDebug(e);
			}
		}
	}
	
	/**
	 * 
	 * @param data - it's result data from track info or tag editor
	 */
	protected abstract void onTagEditorResult(Intent data);
	
	abstract public void removeEntityCallback(ListHolder<Entity> entityHolder, ListHolder<Entity> deletedEntityHolder);

	/**
	 * Default no-op callbacks that subclasses override as needed.
	 */
	public void updateAdapter(int action, int parent) {}
	
	public void removeFromPlaylistCallback(Entity entity, Track track){}

	public void renameEntityCallback(Entity[] entities) {}
	
	public void showAddSongToPlaylistDialog(ArrayList<? extends Entity> list){}

	protected void removeMulticheckedGroup() {}

	
	/**
	 * Loads the converter wrapper by name, creates it with its no-argument constructor and calls
	 * its callAudioConverterActivity with this activity and the selected entities. Any lookup or
	 * invocation failure is swallowed.
	 */
	public void callAudioConverterActivity(ListHolder<Entity> entityHolder) {
		try {
			Class<?> c = Class.forName("com.mp3.music.player.invenio.audioconverter.ConverterItemWrapper");
			Object converterItemWrapper = c.newInstance();
			Method method = c.getDeclaredMethod("callAudioConverterActivity", NeedPermissionActivity.class, ListHolder.class);
			method.invoke(converterItemWrapper, new Object[] { this, entityHolder });
		} catch (Exception e) {
			Utils.printStackTraceOnlyForDebug(e);
		}
	}
	
	public void changeAlbumImage(int resultCode, Intent intent){
		// The picked image is applied to the application's temporary entity, so the caller must
		// store that entity before launching the picker. A progress dialog stays up while the load
		// runs. A RESULT_OK with a null intent, or any code other than OK or CANCELED, does
		// nothing.
		if (resultCode == RESULT_OK && intent != null) {
			Entity entityForAlbumArtSelecting = appInstance.getTempEntity();
			Uri selectPicUri = intent.getData();
			
			ImageLoader loader = ImageLoader.getInstance();
			loader.loadImage(loader.new ImageLoadData(selectPicUri, this, entityForAlbumArtSelecting, ImageLoader.NO_DEF_IMAGE, 1));
			
			showProgressDialog();
		} else if (resultCode == RESULT_CANCELED) {
			// report if it was no result found;
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this)
				.setMessage(getCustomString(R.string.dialog_title_no_matches_found))
				.setNegativeButton(getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int which) {} });
			// The dialog is shown only while the activity is not finishing, so it is never
			// attached to a closing window.
			if(!isFinishing()) {
				alt_bld.show();
			}
		}
	}
	
	/**
	 * Refresh adapter when ImagePicker return an image for entity
	 * @param entity
	 */
	public void refreshAdapterAfterImagePicker(Entity entity){}
}
