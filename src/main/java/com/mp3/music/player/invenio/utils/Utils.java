/*
 * Static helpers shared across the app for MediaStore and content URIs, storage-access trees, time
 * formatting, notification channels, reflection and string handling. Most of them read the
 * application singleton or the application preferences instead of taking a context. Several choose
 * their behaviour by API level, through isQApi or by comparing Build.VERSION.SDK_INT directly.
 */
package com.mp3.music.player.invenio.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utils {
	
	private static final Object lock = new Object();

	/**
	 * Linear scan of every installed application, matching on the exact package name.
	 */
	public static boolean doesPackagePresentOnDevice(String packagename) {
	    List<ApplicationInfo> packages;
	    PackageManager pm;
	    RingtoneApplication mainApp = RingtoneApplication.getApplicationInstance();
	    pm = mainApp.getPackageManager();
	    packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(packagename)) return true;
	    }
	    return false;
	}
	
	/**
	 * Below the KITKAT_WATCH threshold the whole URI string stands in for the tree id; a URI
	 * counts as SD card when it comes from the external-storage provider and its id does not
	 * contain "primary".
	 */
	public static boolean checkIsSDCardRoot(Uri uri){
		String treeDocumentId = uri.toString();
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
			treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
		}
		return "com.android.externalstorage.documents".equals(uri.getAuthority()) && !treeDocumentId.contains("primary");
	}
	
	public static Uri getUri(Entity entity) {
		Uri nUri = null;
		if(isQApi()){
			nUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, entity.getLongId());
		} else {
			nUri = getUri(entity.getPath());
			if (nUri == null) {
				File nFile = new File(entity.getPath());
				nUri = Uri.fromFile(nFile);
			}
		}
		return nUri;
	}
	
	public static Uri getUri(long id) {
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
	}
	
	@SuppressLint("DefaultLocale")
	public static String convertMiliseconds(long duration) {
		String time = "";
		if (duration >= DateUtils.HOUR_IN_MILLIS) {
			time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration), 
					TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS
					.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)), 
					TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES
					.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
		} else {
			time = String.format(Locale.ENGLISH, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), 
	    		    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES
	    		    .toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
		}
		
		return time;
	}
	
	
	public static Uri getUri(String toSearch) {
		ContentResolver musicResolver = RingtoneApplication.getApplicationInstance().getContentResolver();
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		
		Cursor musicCursor = null;
		try{
			// The path is passed as the LIKE argument with no wildcards added, so it matches
			// exactly unless it contains % or _. Only the first row is used.
			musicCursor = musicResolver.query(uri, new String[] { BaseColumns._ID }, android.provider.MediaStore.MediaColumns.DATA + " LIKE?", new String[]{toSearch}, null, null);
	
			if (musicCursor.moveToFirst()) {
				return getUri(musicCursor.getLong(musicCursor.getColumnIndexOrThrow(BaseColumns._ID)));
			} else {
				return null;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		} finally{
			if(musicCursor != null){
				musicCursor.close();
			}
		}
		// Reached only after an exception.
		return null;
	}
	
	public static boolean needDocumentPermission(){
		return !ApplicationPrefrences.getInstance().isTreeUriGranted();
	}
	
	@SuppressLint("NewApi") 
	public static boolean pathIsWritable(String path) {
		// Writability is not probed on the isQApi branch.
		if(isQApi()){
			return true;
		}
		File file = null;
		// For a file or a nonexistent path, the probe goes in the containing folder.
		if(!new File(path).isDirectory()){
			file = new File(DataLoader.getFolderPathFromFullPath(path), "temp.mp3");
		} else {
			file = new File(path+"/temp.mp3");
		}
		// Creates and deletes a temp.mp3 probe; the booleans returned by these calls are ignored,
		// so only an IOException yields false.
		try{
			file.mkdirs();
			file.createNewFile();
			file.delete();
		} catch (IOException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static void showErrorDialog(HasMenuItemActivity activity, Entity e, String entityState) {
		// Appends the entity name in parentheses to the title; a null entity adds nothing.
		String s = e == null ? "" : " (" + e.getName() + ")";
		new AlertDialog.Builder(activity)
			    .setTitle(activity.getCustomString(R.string.error) + " " + s)
			    .setMessage(entityState)
			    .setCancelable(true)
			    .setNegativeButton(activity.getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						
					}
				})
			    .create()
			    .show();
	}

	/**
	 * Walks the granted tree one path segment at a time. Segments not found in the current
	 * directory are skipped, the first plain file match is returned at once, and otherwise the
	 * deepest directory reached is returned; without a stored tree URI the result is null.
	 */
	public static DocumentFile getDocumentFileFromTree(String path){
	    String treeUriStr = ApplicationPrefrences.getInstance().getTreeUri();
	    if(treeUriStr != null){
	        Uri treeUri = Uri.parse(treeUriStr);
	        // use the treeuri to get documentfile
	        DocumentFile document = DocumentFile.fromTreeUri(RingtoneApplication.getApplicationInstance(), treeUri);
	        // walk down the tree only if a path is given
			if(path != null) {
				// strip the file:// scheme
				if (path.startsWith(Constants.getInstance().FILE)) {
					path = path.substring(7);
				}

				String[] pathArr = path.split(Constants.getInstance().PATH_DELIMITER);
				for (String fileName : pathArr) {
					if (fileName.equals("")) continue; // ignore empty names

					DocumentFile currentFile = document.findFile(fileName);
					if (currentFile == null) {
						continue;
					}
					if (currentFile.isDirectory()) {
						document = currentFile; // iterate
					} else if (currentFile.isFile()) {
						return currentFile;
					}
				}
			}
	        return document;
	    }
	    return null;
	}

	public static Object resolveNotificationChannel(Object channel, String id, NotificationManager manager) {
		// Creates a channel only above N_MR1 and only when none is passed in; otherwise the given
		// object comes back unchanged. The return type is Object, so callers can hold it without
		// naming NotificationChannel.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && channel == null) {
			//Define Channel ID
			String CHANNEL_ID = id;
			//Get NotificationManager from context
			NotificationManager notificationManager = manager
					!= null ? manager : (NotificationManager) RingtoneApplication
					.getApplicationInstance()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			//Define channel name String
			String name = "dnc_name";
			//Define channel description String
			String description = "dnc_description";
			//Define channel importance
			int importance = android.app.NotificationManager.IMPORTANCE_LOW;
			//Create NotificationChannel object with channel ID, name, description, and importance
			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			//Give the channel a description
			notificationChannel.setDescription(description);
			//Enable channel lights
			notificationChannel.enableLights(true);
			//Use createNotificationChannel() to publish the channel on system
			notificationManager.createNotificationChannel(notificationChannel);

			return notificationChannel;
		}
		return channel;
	}

	public static long getLongIdFromString(String path) {
		// The id is the path's 32-bit String hash widened to long, so different paths can share an
		// id.
		int hash = path.hashCode();

		return hash;
	}
	
	@SuppressWarnings("rawtypes")
	public static Object getStaticDeclaredField(String classPath, String fieldName, Class destExpected){
		Object value = null;
		try {
			Class classField = Class.forName(classPath);
			Field field  = classField.getDeclaredField(fieldName);
			// Passing null reads a static field; a private field throws here and lands in the
			// fallback.
			value = field.get(null);
		} catch (Exception e) {
			Utils.printStackTraceOnlyForDebug(e);
			// Fallback values by expected type: "" for String, boxed -1 for int, null for anything
			// else.
			if(destExpected == String.class){
				value = "";
			} else if(destExpected == int.class){
				value = -1;
			} else {
				value = null;
			}
		}
		return value;
		
	}
	
	public static void printStackTraceOnlyForDebug(Throwable t){
	}
	
	public static void writeToFile(String s){
	}
	
	public static void logForDebug(String tag, String s){
		// Log in chunks of 1000 characters
		for(int i = 0; i <= s.length()/1000; i++){
			// Example: 2,500 characters are logged as chunks 0–1000, 1000–2000 and 2000–2500.
			Log.e(tag, s.substring(i*1000, (i+1)*1000 > s.length() ? s.length() : (i+1)*1000));
		}
	}
	
	public static boolean isQApi() {
		// True only when SDK_INT is strictly greater than Q.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
	}

	// Splits on a literal separator; a trailing empty element is dropped
	public static String[] splitNonRegex(String string, String regex){
		String stringCopy = string;

		List<String> StringList = new ArrayList<String>();

		// Get start position of keyword
		int q = stringCopy.indexOf(regex) ;

		// Loop the "String" string
		while( q != -1 ){

			// Retrieve the first instance before the keyword
			String firstInstance = stringCopy.substring( 0 , q) ;

			// Add value to array list
			StringList.add(firstInstance) ;

			// Update string to be just that after the keyword
			stringCopy = stringCopy.substring(q+regex.length(), stringCopy.length());

			// Get the position of the keyword
			q = stringCopy.indexOf(regex) ;
		}

		// Example: "a,,b," split on "," gives ["a", "", "b"]; leading and inner empty pieces are
		// kept.
		if(!stringCopy.substring(0).isEmpty()){
			StringList.add(stringCopy.substring(0));
		}

		// Create a String Array to be returned
		// (The Array List must be converted)

		// Create the String array with a size equal to the Array List size
		String[] stringArray = new String[StringList.size()];
		// Now add in the array list values
		for(int i = 0 ; i < StringList.size() ; i ++){
			stringArray[i] = StringList.get(i);
		}

		// Return the split string
		return stringArray;
	}

	public static String decryptString(String value) {
		// Returns its input unchanged.
		return value;
	}

	/**
	 * Counts characters from the accented Latin-1 letter set and returns true as soon as the count
	 * exceeds half the trimmed length. Example: for 4 characters the threshold is 2, so the third
	 * match returns true.
	 */
	public static boolean isBadCyrillic(String str) {
		String nonAlphaString = str.trim();
		int threshHold = nonAlphaString.length()/2;
		for (char c : nonAlphaString.toCharArray()) {
			if ("ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóôõöøùúûüýþÿ".contains(""+c)) threshHold--;
			if (threshHold < 0) return true;
		}
		return false;
	}
}
