package com.mp3.music.player.invenio.utils;

import android.os.storage.StorageVolume;

import com.mp3.music.player.invenio.NeedPermissionActivity;

/**
 * The API 30+ implementation. Volumes are found as before Q; access to the SD card is asked for
 * through the volume's document tree intent, since createAccessIntent gives nothing from Q on.
 */
class StorageHelper29 extends StorageHelper16 {

	public static StorageHelper getInstance() {
		if (instance == null)
			instance = new StorageHelper29();
		return instance;
	}

	@Override
	public void reinitInstance() {
		instance = new StorageHelper29();
	}

	@Override
	public void runCheckSdkRootIntent(NeedPermissionActivity activity) {
		if (storageVolumeForSdCard != null) {
			activity.startActivityForResult(((StorageVolume) storageVolumeForSdCard).createOpenDocumentTreeIntent(), 3);
		} else {
			askPermissionToEditFile(activity);
		}
	}
}
