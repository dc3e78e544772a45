/*
 * Declares the storage API used by the app, with a static factory that returns either the
 * StorageHelper29 or the StorageHelper16 singleton depending on Utils.isQApi(). Subclasses supply
 * paths, volume sizes and SD card checks. The concrete methods here are defaults (zero, null,
 * empty string, true or no-op) that a subclass overrides where it supports the feature.
 */
package com.mp3.music.player.invenio.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.mp3.music.player.invenio.NeedPermissionActivity;

public abstract class StorageHelper<T> {
	public static final String EXTERNAL_SDCARD_STORAGE_PATTERN = "externalstorage";
	/**
	 * Singleton slot shared by the subclasses; StorageHelper16 fills it lazily and reinitInstance
	 * replaces it.
	 */
	protected static StorageHelper instance = null;
	/**
	 * Selectors for getVolumeStorageInfo; StorageHelper16 treats any value other than
	 * INTERNAL_VOLUME as the SD card.
	 */
	public static final int INTERNAL_VOLUME = 1;
	public static final int EXTERNAL_VOLUME = 2;

	/**
	 * The API check runs on every call, and each branch returns that subclass's own singleton.
	 */
	public static StorageHelper getInstance() {
		return (Utils.isQApi()) ? StorageHelper29.getInstance() : StorageHelper16.getInstance();
	}

	public abstract String getFullPathFromDocumentTreeUri(Uri documentTreeUri);

	public abstract String getDefaultMusicDirectory();

	public abstract VolumeStorageData getVolumeStorageInfo(int volumeStorage);

	public abstract String getInternalStorageDirectory();

	public abstract String getExternalStorageDirectory();

	public abstract boolean isSDCardPresent();

	public long getAvailableSize(Uri documentUri) {
		return 0;
	}

	public abstract boolean isSdCardReadable(boolean runChecking);

	public abstract boolean isSdCardReadable();

	public Uri getInternalStorageUri() {
		return null;
	}

	public Uri getExternalStorageUri() {
		return null;
	}

	public void openDocumentTree(Activity activity) {
		// Asks the system picker for a directory tree with read, write, persistable and prefix
		// grants; the result returns to the activity under request code 3.
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		i.putExtra("android.content.extra.SHOW_ADVANCED", true);
		i.putExtra("android.content.extra.FANCY", true);
		i.putExtra("android.content.extra.SHOW_FILESIZE", true);
		activity.startActivityForResult(i, 3);
	}

	public void changeSharedInternalStorageDiractoryStatus(boolean isEnable) {
	}

	public void changeSharedExternalStorageDiractoryStatus(boolean isEnable) {
	}

	public DocumentFile getDefaultMusicDirectory(boolean forcedToCreate) {
		return null;
	}

	public void reinitUriPermission() {
	}

	public boolean isSharedInternEnabled() {
		return true;
	}

	public boolean isSharedExternalEnabled() {
		return true;
	}

	public String getSharedInternalStorageDirectory(boolean onlyIfEnabled) {
		return "";
	}

	public String getSharedSdCardDirectory(boolean onlyIfEnabled) {
		return "";
	}

	public void setSharedInternalStorageDirectory(String dir) {
	}

	public void setSharedExternalStorageDirectory(String dir) {
	}

	public void runCheckSdkRootIntent(NeedPermissionActivity activity) {
	}

	/**
	 * Byte counts for one volume, as filled by getVolumeStorageInfo.
	 */
	public static final class VolumeStorageData {
		public long available;
		public long total;

		VolumeStorageData(long available, long total) {
			this.available = available;
			this.total = total;

		}
	}

	/**
	 * Replaces the singleton with a fresh instance, so storage locations are detected again.
	 */
	public abstract void reinitInstance();
}
