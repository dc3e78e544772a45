/*
 * Implements storage access for pre-Q devices. It detects the internal storage root and the SD
 * card once, at construction, from the app's external files directories and, from API 24 up, the
 * first removable StorageVolume. "Shared directory" paths for both volumes are kept in memory and
 * mirrored into ApplicationPrefrences. A directory is marked disabled by prefixing "000" rather
 * than by clearing it, so the getters strip that prefix and the enabled checks test for it. SD
 * card readability is checked on demand and can fall back to a /storage/<uuid> path.
 * runCheckSdkRootIntent and askPermissionToEditFile lead the user to grant folder access through
 * system screens that reply with request code 3.
 */
package com.mp3.music.player.invenio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.CustomStringActivity;
import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;

import java.io.File;

@SuppressWarnings("deprecation")
class StorageHelper16 extends StorageHelper {
	/**
	 * A stored shared path that starts with this marker is disabled, e.g. "000/storage/emulated/0"
	 * means "/storage/emulated/0" is disabled.
	 */
	private final String DISABLE_SHARED_DIRECTORY_PREFFIX = "000";

	private String LOG_TAG = this.getClass().getSimpleName();

	/**
	 * Holds a plain filesystem path parsed as a Uri, and getInternalStorageDirectory returns it as
	 * a string.
	 */
	private Uri internalStorageUri = null;
	private Uri sdCardPathReadableUri = null;
	/**
	 * Set only when the second files directory is not under /storage and is an external-storage
	 * document Uri.
	 */
	private Uri sdcardContentProviderUri = null;
	private String sharedInternalStorageDirectory = null;
	private String sharedExternalStorageDirectory = null;
	/**
	 * Typed as Object and cast to StorageVolume at each use; only initStorageVolumes assigns it.
	 */
	protected Object storageVolumeForSdCard = null;
	private RingtoneApplication inst = RingtoneApplication.getApplicationInstance();
	private ApplicationPrefrences appPrefsInstance = ApplicationPrefrences.getInstance();

	protected StorageHelper16() {
		// getExternalFilesDirs returns one directory per volume: index 0 is primary storage, and
		// index 1, when present, is taken as the SD card.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			File files[] = inst.getExternalFilesDirs(null);
			if (files != null && files.length > 0) {
				if (files[0] != null) {
					String f = files[0].getAbsolutePath();
					// Cuts the app-specific suffix, e.g.
					// "/storage/emulated/0/Android/data/<pkg>/files" becomes
					// "/storage/emulated/0".
					if (f.contains(inst.getPackageName()))
						internalStorageUri = Uri.parse(f.substring(0, f.indexOf("/Android")));
					else
						internalStorageUri = Uri.parse(f);
				}
				if (files.length > 1) {
					if (files[1] != null) {
						String f1 = files[1].getAbsolutePath();
						Uri u1 = Uri.parse(f1);
						// Only a /storage path becomes the readable SD card path; anything else is
						// kept only if it is an external-storage document Uri.
						if (f1.startsWith("/storage")) {
							if (f1.contains(inst.getPackageName())) {
								sdCardPathReadableUri = Uri.parse(f1.substring(0, f1.indexOf("/Android")));
							} else {
								sdCardPathReadableUri = u1;
							}
						} else {
							if (DataLoader.isExternalStorageDocument(u1))
								sdcardContentProviderUri = u1;

						}

					}
				}
			}
		}
		if (internalStorageUri == null)
			internalStorageUri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath());
		// getStorageVolumes and StorageVolume need API 24, hence the check for versions above M.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			initStorageVolumes();
		}
		// Loads the saved shared internal directory, defaulting to the internal root. If that
		// path, with "000" stripped, no longer exists, the root is stored instead, which also
		// drops any disabled marker.
		sharedInternalStorageDirectory = appPrefsInstance.getSharedInternalStorageDirectory(internalStorageUri.toString());
		if (!new File(getSharedInternalStorageDirectory(false)).exists()) {
			sharedInternalStorageDirectory = internalStorageUri.toString();
			appPrefsInstance.setSharedInternalStorageDirectory(sharedInternalStorageDirectory);
		}
		// Reconciles the saved SD directory with the detected card in three cases. With no saved
		// value and a card found, it saves the card root. With a saved value and no card found, it
		// clears the saved value. With a saved path that no longer exists, it resets the path to
		// the card root.
		sharedExternalStorageDirectory = appPrefsInstance.getSharedExternalStorageDirectory(sdCardPathReadableUri != null ? sdCardPathReadableUri.toString() : null);
		if (sharedExternalStorageDirectory == null && sdCardPathReadableUri != null) {
			sharedExternalStorageDirectory = sdCardPathReadableUri.toString();
			appPrefsInstance.setSharedExternalStorageDirectory(sharedExternalStorageDirectory);
		} else if (sharedExternalStorageDirectory != null && sdCardPathReadableUri == null) {
			sharedExternalStorageDirectory = null;
			appPrefsInstance.setSharedExternalStorageDirectory(sharedExternalStorageDirectory);
		} else if (getSharedSdCardDirectory(false) != null && !new File(getSharedSdCardDirectory(false)).exists()) {
			sharedExternalStorageDirectory = sdCardPathReadableUri.toString();
			appPrefsInstance.setSharedExternalStorageDirectory(sharedExternalStorageDirectory);
		}
	}

	/**
	 * Creates the singleton on the first call; later calls return the same object until
	 * reinitInstance replaces it.
	 */
	public static StorageHelper getInstance() {
		if (instance == null)
			instance = new StorageHelper16();
		return instance;
	}

	@Override
	public void reinitInstance() {
		instance = new StorageHelper16();
	}

	/**
	 * Keeps the first removable volume and stops; if none is removable, the field keeps its
	 * previous value.
	 */
	private void initStorageVolumes() {
		StorageManager sm = (StorageManager) inst.getSystemService(Context.STORAGE_SERVICE);
		for (StorageVolume v : sm.getStorageVolumes()) {
			if (v.isRemovable()) {
				storageVolumeForSdCard = v;
				break;
			}
		}
	}

	@SuppressWarnings("resource")
	@Override
	public VolumeStorageData getVolumeStorageInfo(int volumeType) {
		long available = 0, total = 0;
		StatFs fs = null;
		if (volumeType == INTERNAL_VOLUME) {
			fs = new StatFs(getInternalStorageDirectory());
		} else {
			if (isSdCardReadable())
				fs = new StatFs(getExternalStorageDirectory());
		}
		if (fs != null) {
			// Returns null when the SD card is asked for but not readable. Below API 18, sizes
			// come from block counts multiplied as long so they don't overflow int, e.g. 2,000,000
			// blocks of 4096 bytes give 8,192,000,000 bytes.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				total = (long) fs.getBlockCount() * fs.getBlockSize();
				available = (long) fs.getAvailableBlocks() * fs.getBlockSize();
			} else {
				total = fs.getTotalBytes();
				available = fs.getAvailableBytes();
			}
			return new VolumeStorageData(available, total);
		}
		return null;
	}

	@Override
	public boolean isSDCardPresent() {
		// Any one of the three detections counts as present, even when the card cannot be read.
		if (sdCardPathReadableUri != null || sdcardContentProviderUri != null || storageVolumeForSdCard != null)
			return true;
		return false;
	}

	@Override
	public boolean isSdCardReadable(boolean safetyRun) {
		// Readable means a path Uri exists and File.canRead passes. Otherwise, if a removable
		// volume is known, the method tries /storage/<uuid>. On success it caches that path as the
		// SD root, which changes what getExternalStorageDirectory and
		// getFullPathFromDocumentTreeUri use afterwards.
		boolean canRead = isSDCardPresent() && (sdCardPathReadableUri != null && new File(sdCardPathReadableUri.toString()).canRead());
		if (!canRead && storageVolumeForSdCard != null) {
			// safetyRun refreshes the removable volume lookup before the /storage/<uuid> path is
			// built from it.
			if (safetyRun)
				initStorageVolumes();
			String str = "/storage/" + ((StorageVolume) storageVolumeForSdCard).getUuid();
			if (new File(str).exists()) {
				canRead = true;
				sdCardPathReadableUri = Uri.parse(str);
			}
		}
		return canRead;
	}

	@Override
	public boolean isSdCardReadable() {
		return isSdCardReadable(false);
	}

	@Override
	public void runCheckSdkRootIntent(final NeedPermissionActivity activity) {
		// Does nothing at API 20 and below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			Intent accessIntent = null;
			// From API 24 with a known removable volume, starts that volume's access screen. If
			// starting it throws, the explanatory dialog is shown instead.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && storageVolumeForSdCard != null) {
				accessIntent = ((StorageVolume) storageVolumeForSdCard).createAccessIntent(null);
				try {
					activity.startActivityForResult(accessIntent, 3);
				} catch (Exception e) {
					e.printStackTrace();
					askPermissionToEditFile(activity);
					return;
				}
				// A low-priority thread waits 1.1 s, then shows the dialog on the UI thread only
				// if the activity is not paused and no tree grant has been recorded.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Holding the Runnable's own monitor is required to call wait; nothing
						// notifies it, so the wait acts as a 1.1 s sleep.
						synchronized (this) {
							// Waits for 1.1 sec.
							try {
								wait(1100);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (!activity.isInPauseNow() && !appPrefsInstance.isTreeUriGranted()) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									askPermissionToEditFile(activity);

								}
							});
						}

					}
				};
				Thread th = new Thread(runnable);
				th.setName("if_activity_started");
				th.setPriority(Thread.MIN_PRIORITY);
				th.start();
			} else {
				askPermissionToEditFile(activity);
			}
		}
	}

	/**
	 * The positive button opens the document-tree picker and the negative button only dismisses.
	 * On API 19–20 the dialog has no positive button, only the copy-to-internal message and
	 * Cancel.
	 */
	public void askPermissionToEditFile(final CustomStringActivity activity) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					openDocumentTree(activity);
				}
				dialog.dismiss();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			b.setTitle(activity.getCustomString(R.string.dialog_title_permission_denied_kitkat)).setMessage(
					activity.getCustomString(R.string.dialog_msg_copy_file_to_internal_storage));
		} else {
			b.setTitle(activity.getCustomString(R.string.dialog_title_permission_require))
					.setMessage(activity.getCustomString(R.string.dialog_msg_required_permission_to_write))
					.setPositiveButton(activity.getCustomString(R.string.button_ok), listener);
		}
		b.setNegativeButton(activity.getCustomString(R.string.button_cancel), listener).setCancelable(true);
		b.create().show();
	}

	@Override
	public void openDocumentTree(Activity activity) {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		i.putExtra("android.content.extra.SHOW_ADVANCED", true);
		i.putExtra("android.content.extra.FANCY", true);
		i.putExtra("android.content.extra.SHOW_FILESIZE", true);
		activity.startActivityForResult(i, 3);
	}

	@Override
	public String getInternalStorageDirectory() {
		return internalStorageUri.toString();
	}

	@Override
	public String getExternalStorageDirectory() {
		return sdCardPathReadableUri == null ? null : sdCardPathReadableUri.toString();
	}

	@Override
	public String getDefaultMusicDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}
	/**
	 * Returns null for a null tree. For an SD card root tree, the path is rebuilt from the tree
	 * document id, e.g. "1234-5678:Music" gives the SD root plus "/Music", and an id without a
	 * part after ":" gives the root plus "/". Other trees are resolved with DataLoader.getPath on
	 * the document Uri.
	 */
	@Override
	public String getFullPathFromDocumentTreeUri(Uri treeUri) {
		if (treeUri == null) {
			return null;
		}
		String fullPath = null;

		Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
		if (Utils.checkIsSDCardRoot(treeUri)) {
			String leafStr = File.separator;
			String str = DocumentsContract.getTreeDocumentId(treeUri);
			String pathVar[] = str.split(":");
			if (pathVar.length >= 2 && pathVar[1] != null) {
				leafStr = leafStr + pathVar[1];
			}
			fullPath = sdCardPathReadableUri + leafStr;
		} else {
			fullPath = DataLoader.getPath(docUri);
		}

		return fullPath;
	}

	/**
	 * Adds or removes the "000" prefix; enabling an enabled path or disabling a disabled one
	 * leaves it as it is, but it is saved either way. With no stored path there is nothing to
	 * toggle.
	 */
	@Override
	public void changeSharedInternalStorageDiractoryStatus(boolean isEnable) {
		if (sharedInternalStorageDirectory == null)
			return;
		if (isEnable && sharedInternalStorageDirectory.startsWith(DISABLE_SHARED_DIRECTORY_PREFFIX))
			sharedInternalStorageDirectory = sharedInternalStorageDirectory.replaceFirst(DISABLE_SHARED_DIRECTORY_PREFFIX, "");
		else if (!isEnable && !sharedInternalStorageDirectory.startsWith(DISABLE_SHARED_DIRECTORY_PREFFIX))
			sharedInternalStorageDirectory = DISABLE_SHARED_DIRECTORY_PREFFIX + sharedInternalStorageDirectory;
		appPrefsInstance.setSharedInternalStorageDirectory(sharedInternalStorageDirectory);
	}

	/**
	 * Same toggle as the internal variant, applied to the SD card's shared directory.
	 */
	@Override
	public void changeSharedExternalStorageDiractoryStatus(boolean isEnable) {
		if (sharedExternalStorageDirectory == null)
			return;
		if (isEnable && sharedExternalStorageDirectory.startsWith(DISABLE_SHARED_DIRECTORY_PREFFIX))
			sharedExternalStorageDirectory = sharedExternalStorageDirectory.replaceFirst(DISABLE_SHARED_DIRECTORY_PREFFIX, "");
		else if (!isEnable && !sharedExternalStorageDirectory.startsWith(DISABLE_SHARED_DIRECTORY_PREFFIX))
			sharedExternalStorageDirectory = DISABLE_SHARED_DIRECTORY_PREFFIX + sharedExternalStorageDirectory;
		appPrefsInstance.setSharedExternalStorageDirectory(sharedExternalStorageDirectory);
	}

	/**
	 * Stores the value as given, with no prefix handling, so the path counts as enabled unless it
	 * already starts with "000".
	 */
	@Override
	public void setSharedInternalStorageDirectory(String str) {
		sharedInternalStorageDirectory = str;
		appPrefsInstance.setSharedInternalStorageDirectory(sharedInternalStorageDirectory);
	}

	@Override
	public void setSharedExternalStorageDirectory(String str) {
		sharedExternalStorageDirectory = str;
		appPrefsInstance.setSharedExternalStorageDirectory(sharedExternalStorageDirectory);
	}

	/**
	 * With onlyEnable set, returns null when the directory is disabled or unset. Otherwise returns
	 * the stored path with a leading "000" removed, or the internal root when nothing is stored.
	 */
	@Override
	public String getSharedInternalStorageDirectory(boolean onlyEnable) {
		if (onlyEnable && !isSharedInternEnabled())
			return null;
		if (sharedInternalStorageDirectory == null)
			return internalStorageUri == null ? null : internalStorageUri.toString();
		else
			return sharedInternalStorageDirectory.replaceFirst("^" + DISABLE_SHARED_DIRECTORY_PREFFIX, "");
	}

	@Override
	public String getSharedSdCardDirectory(boolean onlyEnable) {
		// Mirrors the internal getter, falling back to the SD root, which is null when no readable
		// card was found.
		if (onlyEnable && !isSharedExternalEnabled())
			return null;
		if (sharedExternalStorageDirectory == null)
			return sdCardPathReadableUri == null ? null : sdCardPathReadableUri.toString();
		else
			return sharedExternalStorageDirectory.replaceFirst("^" + DISABLE_SHARED_DIRECTORY_PREFFIX, "");
	}

	/**
	 * Enabled means a path is stored and it lacks the "000" prefix.
	 */
	@Override
	public boolean isSharedInternEnabled() {
		return sharedInternalStorageDirectory != null && !sharedInternalStorageDirectory.startsWith(DISABLE_SHARED_DIRECTORY_PREFFIX);
	}

	@Override
	public boolean isSharedExternalEnabled() {
		return sharedExternalStorageDirectory != null && !sharedExternalStorageDirectory.startsWith(DISABLE_SHARED_DIRECTORY_PREFFIX);
	}
}
