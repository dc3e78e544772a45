/*
 * Holds the loaded media library as three lists (tracks, albums and artists) and keeps each
 * ordered by a sort mode stored in sortModes, indexed by list type. A new item is placed with
 * BinarySorter at the position its list's current mode implies. sortData re-sorts a whole list and
 * saves a changed mode to GlobalPreferences. getCurrentSongListLocal filters the full track list
 * by artist or album and can keep the last result in a one-entry cache. Static helpers turn
 * content, document and file Uris into filesystem paths through the MediaStore _data column, and
 * split paths into folder and file names.
 */
package com.mp3.music.player.invenio.musicplayer.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.mp3.music.player.invenio.CanCreateDataLoaderInstance;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.adapters.ContentViewAdapter;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;
import com.mp3.music.player.invenio.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public abstract class AbstractDataLoader
{
	public static final int TRACK_ADDED_SUCCESSFULLY = 200;
	protected ListHolder<LocalTrack> fullSongList;
	protected ListHolder<Album> albumList;
	protected ListHolder<Artist> artistList;
	/**
	 * Computed per instance from the runtime class, so a subclass logs under its own simple name.
	 */
	public final String LOG_TAG = getClass().getSimpleName();
	//CONSTANTS:
	public static final int MUSIC_TYPE = 0;
	public static final int RINGTONE_TYPE = 1;
	public static final int ALARM_TYPE = 2;
	public static final int NOTIFICATION_TYPE = 3;
	//SORTMODES
	public static final int SORT_MODE_ALPHABET_AES = 1;
	/**
	 * Modes 1 and 4 are name orders, 2 and 5 are date orders, and 3 and 6 are size orders; only
	 * the name and size modes are placed by binary search on insertion.
	 */
	public static final int SORT_MODE_DATE_DESC = 2;
	public static final int SORT_MODE_SIZE_DESC = 3;
	public static final int SORT_MODE_ALPHABET_DESC = 4;
	public static final int SORT_MODE_DATE_AES = 5;
	public static final int SORT_MODE_SIZE_AES = 6;
	//CONSTANTS:(END)
	//DATA:
	protected int[] sortModes;
	
	/**
	 * Created lazily by the getCurrentSongListLocal overloads; it holds only one entity and its
	 * list at a time.
	 */
	protected CurrentSongListToEntityMapCache currentListCache = null;
	

	protected AbstractDataLoader(CanCreateDataLoaderInstance implementer){
		RingtoneApplication.getApplicationInstance().setDataLoaderProgress(null);

	}
	//METHODS:
	public abstract AbstractDataLoader loadMediaData(DataLoaderProgress dloadProgress,int type,ArrayList<String> ignoreFolders,boolean showRenameInfoDialog);
	public abstract ListHolder<? extends Entity> getSongWebList();
	
	/**
	 * One trailing delimiter is trimmed first, then everything after the last delimiter is
	 * dropped. With "/" as delimiter, "/a/b/song.mp3" gives "/a/b/" and "/a/b/" gives "/a/".
	 * "/storage/emulated/0/" becomes "/storage/emulated/" at the next step, then "/storage/" on
	 * the trailing-delimiter branch.
	 */
	public static String getFolderPathFromFullPath(String fullPath){
		if(fullPath.endsWith(Constants.getInstance().PATH_DELIMITER)){
			fullPath = fullPath.substring(0, fullPath.length()-1);
		}
		if(fullPath.endsWith("emulated/0"))
			fullPath = fullPath.substring(0, fullPath.lastIndexOf(Constants.getInstance().PATH_DELIMITER)+1);
		String folderPath = fullPath.endsWith(Constants.getInstance().PATH_DELIMITER) 
		                      ? fullPath.substring(0, fullPath.substring(0, fullPath.length()-1).lastIndexOf(Constants.getInstance().PATH_DELIMITER)+1) 
	                          : fullPath.substring(0, fullPath.lastIndexOf(Constants.getInstance().PATH_DELIMITER)+1);
		return folderPath;
	}
	
	
	/**
	 * The end index is the last occurrence of extension anywhere in the path, or the path's end
	 * when it is null or absent. With "/" as delimiter, ("/a/b/song.mp3", ".mp3") gives "song" and
	 * ("/a/b/song.mp3", null) gives "song.mp3".
	 */
	public static String getFileNameFromPath(String fullPath,String extension){
		if(fullPath.endsWith(Constants.getInstance().PATH_DELIMITER)){
			fullPath = fullPath.substring(0, fullPath.length()-1);
		}
		if(fullPath.endsWith("emulated/0"))
			return "emulated/0";
		String fileName = fullPath.substring(fullPath.lastIndexOf(Constants.getInstance().PATH_DELIMITER)+1,
				extension==null?fullPath.length():(fullPath.lastIndexOf(extension)>-1?fullPath.lastIndexOf(extension):fullPath.length()));
		return fileName;
	}
	
	
	
	/**
	 * @return if a {@link Uri} is from External Storage.
	 */
	
	public static boolean isExternalStorageDocument( Uri uri ) {
	    // equals is called on the literal, so a Uri with no authority gives false instead of
	    // throwing.
	    return "com.android.externalstorage.documents".equals( uri.getAuthority());
	}

	/**
	 * @return if a {@link Uri} is from Downloads
	 */
	public static boolean isDownloadsDocument( Uri uri ) {
	    return "com.android.providers.downloads.documents".equals( uri.getAuthority());
	}

	/**
	 * @return if a {@link Uri} is from a media provider
	 */
	public static boolean isMediaDocument( Uri uri ) {
	    return "com.android.providers.media.documents".equals( uri.getAuthority());
	}

	public static String getPath( Uri uri ){
	    Context context = RingtoneApplication.getApplicationInstance();
		// Document Uris exist only from API 19, so on older versions the scheme checks below
		// decide the result.
		boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	    if ( uri == null ){
	        return null;
	    }

	    // DocumentProvider
	    if ( isKitKat && DocumentsContract.isDocumentUri( context, uri ) ){
	        if ( isExternalStorageDocument( uri ) ){
	            final String docId = DocumentsContract.getDocumentId( uri );
	            // An id such as "primary:Music/a.mp3" splits into the volume "primary" and the
	            // relative path "Music/a.mp3", which is appended to the external storage
	            // directory.
	            final String[] split = docId.split(":");
	            final String type = split[0];

	            if ( "primary".equalsIgnoreCase( type ) ){
	                return Environment.getExternalStorageDirectory() + Constants.getInstance().PATH_DELIMITER + ( split.length > 1 ? split[1] : "" );
	            }
	        }
	        // DownloadsProvider
	        else if ( isDownloadsDocument( uri ) ){
	            // A non-numeric id makes Long.valueOf throw. The fallback then takes the text
	            // after "raw:" in the uri path, or gives null when there is no such marker.
	            final String id = DocumentsContract.getDocumentId( uri );
	            try{
	            // A numeric download id is appended to the public downloads Uri, and that row's
	            // _data column is read.
	            final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
	            return getDataColumn( contentUri, null, null );
	            }catch(Exception e){
	            	e.printStackTrace();
	            	try{
	            		String path= uri.getPath();
	            		return path.contains("raw:") ? path.substring(path.indexOf("raw:")+"raw:".length()) : null;
	            	}catch(Exception e2){
	            		e2.printStackTrace();
	            		return null;
	            	}
	            }
	        }
	        // MediaProvider
	        else if ( isMediaDocument( uri ) ){
	            final String docId = DocumentsContract.getDocumentId( uri );
	            // An id such as "audio:42" selects the row with _id 42 from the external audio
	            // table; only the audio type is given a content Uri here.
	            final String[] split = docId.split(":");
	            final String type = split[0];

	            Uri contentUri = null;
	            if ( "audio".equals( type ) ){
	                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	            }

	            final String selection = "_id=?";
	            final String[] selectionArgs = new String[] {
	                split[1]
	            };

	            return getDataColumn( contentUri, selection, selectionArgs );
	        }
	    }
	    // MediaStore (and general)
	    else if ( "content".equalsIgnoreCase( uri.getScheme() ) ){
	        // A plain content Uri is queried directly for its _data column.
	        return getDataColumn( uri, null, null );
	    }
	    // File
	    else if ( "file".equalsIgnoreCase( uri.getScheme() ) ){
	        return uri.getPath();
	    }

	    return uri.getPath();
	}

	/**
	 * Reads the _data column of the first matching row. Any exception is logged and gives null,
	 * and the finally block closes the cursor even when the value is returned from inside try.
	 */
	private static String getDataColumn( Uri uri, String selection, String[] selectionArgs ){
	    Cursor cursor = null;
	    final String column = "_data";
	    final String[] projection = {
	        column
	    };

	    try{
	        cursor = RingtoneApplication.getApplicationInstance().getContentResolver().query(uri, projection, selection, selectionArgs,
                null);
	        if ( cursor != null && cursor.moveToFirst() ) {
	            final int column_index = cursor.getColumnIndexOrThrow( column );
	            return cursor.getString( column_index );
	        }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    finally{
	        if ( cursor != null )
	            cursor.close();
	    }
	    return null;
	}
	//INNER CLASSES:

    protected final class BinarySorter{


		protected int resolveItemPositionAccordingToTheSortMode(Entity track, ListHolder<? extends Entity> associatedList,
				int listType) {
			// listType is an index into sortModes, so Artist.ID and Album.ID are used here as
			// array indexes as well.
			int sortMode = sortModes[listType];
			// Name and size modes are searched. SORT_MODE_DATE_AES appends at the end. Every other
			// mode, and any exception from the search, puts the item at index 0.
			if(sortMode==SORT_MODE_ALPHABET_AES
					||sortMode == SORT_MODE_SIZE_DESC
					||sortMode == SORT_MODE_ALPHABET_DESC
					||sortMode == SORT_MODE_SIZE_AES){//binary sorting
				try{
					return binarySort(track, associatedList, sortMode);
				}catch(Exception e){
					e.printStackTrace();
				}
				return 0;
			}else if(sortMode == SORT_MODE_DATE_AES)
			 return associatedList.size();
			
			return 0;
		}
		
		// binary search for the insertion position of the item in the already sorted list
		private int binarySort(Entity trackToSort,
				ListHolder<? extends Entity> associatedList, int sortMode) {
			// Each pass halves allocator and carries the odd remainder in offness into the next
			// probe. With 8 items the first probe is index 4, then 6 or 2, and so on. Index 0 is
			// probed first: an item that does not sort after it, or an empty list, gives 0.
			int allocator = associatedList.size();
			int offness = allocator % 2;
			int successful = allocator > 0 ? compareEntities(trackToSort, associatedList, 0, sortMode) : 0;
			if(successful <= 0)
				return 0;
			int pos = 0;
			int reqpos =0;
			while(true){
				allocator /= 2;
				if(allocator <= 0)
					break;
				reqpos = offness + pos + allocator;
				offness = allocator % 2;
				
				// A zero result leaves reqpos on an equal item, and that index is returned, so the
				// new item goes in front of it.
				successful = compareEntities(trackToSort,associatedList,reqpos,sortMode);
				if(successful > 0)
					pos = reqpos;
			}
			if(successful != 0){
				if(offness <= 0)
					return 0;
				//checks the neighbouring item left over by an odd split
				if(successful>0)
					++reqpos;
				else --reqpos;
				// If the neighbour index falls off either end of the list, get throws and reqpos
				// is stepped back to where it was, with successful unchanged.
				try{
				 successful = compareEntities(trackToSort, associatedList,reqpos,sortMode);
				}catch(Exception e){
					if(successful >0)
						reqpos--;
					else ++reqpos;
				}
				
				if(successful > 0)
					++reqpos;
			}
			return reqpos;
		}
		/**
		 * A positive result means the new item belongs after the probed one. Names are compared
		 * ignoring case, as in sort. For sizes only the sign is returned, so no long difference
		 * is narrowed here.
		 */
		private int compareEntities(Entity trackToSort,
				ListHolder<? extends Entity> associatedList, int reqpos,int sortMode) throws ArrayIndexOutOfBoundsException{
			// Modes not handled in the switch, such as the date modes, return 0.
			int result = 0;
			long difference = 0;
			switch (sortMode) {
			case SORT_MODE_ALPHABET_AES:
				result =  trackToSort.getName().compareToIgnoreCase(associatedList.get(reqpos).getName());
				
				return result;
			case SORT_MODE_ALPHABET_DESC:
				 result =  associatedList.get(reqpos).getName().compareToIgnoreCase(trackToSort.getName());
				return result;
			case SORT_MODE_SIZE_AES:
				difference = trackToSort.getSize() - associatedList.get(reqpos).getSize();
				result = 1;
				if(difference < 0L)
					result = -1;
				if(difference == 0)
					return 0;
				return result;
			case SORT_MODE_SIZE_DESC:
				difference = trackToSort.getSize() - associatedList.get(reqpos).getSize();
				result = 1;
				if(difference >= 0L)
					result = -1;
				if(difference == 0L)
					return 0;
				return result;
			
			default:
				break;
			}
			return result;
		
		}
		
		
	
	}


	
	/**
	 * A one-entry cache keyed by entity. get matches with sameAs, so a list saved under a null
	 * entity is never returned.
	 */
	protected class CurrentSongListToEntityMapCache {
		private Entity entity;
		private ListHolder<Track> listHolder;
		private ListHolder<Track> get(Entity entity){
			if(this.entity!=null && this.entity.sameAs(entity))
			return listHolder;
			else 
			return null;
		}
		
		protected void saveList(Entity entity,ListHolder<Track> list){
			this.entity = entity;
			this.listHolder = list;
		}
		
		/**
		 * Empties the list object itself, so any caller still holding that list sees it empty.
		 * When the cached list is fullSongList, only the reference is dropped.
		 */
		private void clearList(){
		 if(this.listHolder!=null && this.listHolder!=(ListHolder) fullSongList)
			 this.listHolder.clear();
			this.listHolder = null;
			
		}
		
		
		
		
	}

	//INNER CLASSES:(END)
	
	//GETTERS:
	public ListHolder<LocalTrack> getFullSongList() {
		return fullSongList;
	}

	public ListHolder<Album> getAlbumList() {
		return albumList;
	}

	public ListHolder<Artist> getArtistList() {
		return artistList;
	}
	
	/**
	 * A null literal can only bind to the ContentViewAdapter overload, so this call neither reads
	 * nor writes the cache.
	 */
	public ListHolder<Track> getCurrentSongListLocal(Entity entity){
		return getCurrentSongListLocal(entity,null);
		
	}
	
	/**
	 * With cacheResults set, a list stored for an entity that sameAs matches is returned as is.
	 * Otherwise the list is built without an adapter and replaces the single cached entry.
	 */
	public ListHolder<Track> getCurrentSongListLocal(Entity entity,boolean cacheResults){
		ListHolder<Track> list = null;
		if(cacheResults){
		if(currentListCache != null){
			 list = currentListCache.get(entity);
		}else{
			list = null;
			currentListCache = new CurrentSongListToEntityMapCache();
		}
		if(list == null){
			list = getCurrentSongListLocal(entity, null);
			currentListCache.saveList(entity, list);
		}
		
		}else
			list = getCurrentSongListLocal(entity, null);
		return list;
		
	}
	
	public void clearCurrentSongListCache(){
		if(currentListCache != null)
		currentListCache.clearList();
	}
	/**
	 * A null entity, a LocalTrack kind or an unknown kind returns fullSongList itself, so changes
	 * made through the result change the master list. Artists match on the artistID field and
	 * albums on getIdToFetchAlbumArt. When an adapter is passed, each match is also added to it,
	 * and the finally block caches the result even after an exception, which leaves a partly
	 * filled list.
	 */
	public ListHolder<Track> getCurrentSongListLocal(Entity entity,ContentViewAdapter adapter){
		ListHolder<Track> list = new ListHolder<Track>();
		try {
			if(entity == null){
				list = (ListHolder) fullSongList;
				return list;
			}
			ListHolder<LocalTrack> fullList = getFullSongList();
			switch(entity.KIND){
			case Artist.ID:
				for(int i = 0;i<fullList.size();i++)
					if(entity.getLongId() == fullList.get(i).artistID){
						Track track = fullList.get(i);
						list.add(track);
						if(adapter != null)
						adapter.addItem(track);
					}
				break;
			case Album.ID:
				for(int i = 0;i<fullList.size();i++){
					Track track = fullList.get(i);
					if(entity.getLongId() == track.getIdToFetchAlbumArt()){
						list.add(track);
						if(adapter != null)
						adapter.addItem(track);
					}
				}
				break;
			case LocalTrack.ID:
				list=(ListHolder) fullSongList;
				break;
			
			default:
				
				list= (ListHolder) fullSongList;
				break;
			
			}
		
		
		}catch (Exception e) {
			e.printStackTrace();
	}
		finally{
		if(adapter != null){
		 if(currentListCache == null)
	       currentListCache = new CurrentSongListToEntityMapCache();
	 currentListCache.saveList(entity, list);
		}
	  }
		return list;
	}
	
	/**
	 * Linear scan of fullSongList that returns the first track whose path is equal, or null; it
	 * needs the library to be loaded.
	 */
	public Track getSongFromDataByPath(String path){
		Track currentSong = null;
		ListHolder<LocalTrack> songList = fullSongList;
		Iterator<LocalTrack> iterator = songList.iterator();
		while(iterator.hasNext()){
			Track song = iterator.next();
			if(song.getPath().equals(path)){
				currentSong = song;
				break;
			}
		}
		return currentSong;
	}
	
	
	/**
	 * Same linear scan as the path lookup, matching on getLongId.
	 */
	public Track getSongFromDataById(final long id){
		Track currentSong = null;
		ListHolder<LocalTrack> songList = fullSongList;
		Iterator<LocalTrack> iterator = songList.iterator();
		while(iterator.hasNext()){
			Track song = iterator.next();
			if(song.getLongId() == id){
				currentSong = song;
				break;
			}
		}
		return currentSong;
	}
	
	/**
	 * Only the track list is checked; the album and artist lists are not.
	 */
	public boolean isLoaded(){
		return fullSongList != null;
	}
	
	

	//GETTERS:(END)
	
	public int addTrackToRelevantPosition(LocalTrack track){
		int newPosition = 0;
		BinarySorter sorter = new BinarySorter();
		// MUSIC_TYPE is index 0 of sortModes, the track list's mode. The returned index is where
		// the track was inserted.
		newPosition = sorter.resolveItemPositionAccordingToTheSortMode(track, fullSongList, MUSIC_TYPE);
		this.getFullSongList().add(newPosition, track);
		return newPosition;
	}
	
	public int addArtistToRelevantPosition(Artist artist){
		int newPosition = 0;
		BinarySorter sorter = new BinarySorter();
		newPosition = sorter.resolveItemPositionAccordingToTheSortMode(artist, artistList, Artist.ID);
		artistList.add(newPosition, artist);
		return newPosition;
	}
	
	public int addAlbumToRelevantPosition(Album album){
		int newPosition = 0;
		BinarySorter sorter = new BinarySorter();
		newPosition = sorter.resolveItemPositionAccordingToTheSortMode(album, albumList, Album.ID);
		albumList.add(newPosition, album);
		return newPosition;
	}
	
	/**
	 * The mode is written to preferences only when it differs from the stored one, but the list is
	 * re-sorted on every call. As switch labels, Artist.ID and Album.ID must be constants distinct
	 * from 0 and 3.
	 */
	public void sortData(ListHolder<? extends Entity> list,int listType,int sortMode){
		if(sortModes[listType] != sortMode){
			sortModes[listType] = sortMode;
			GlobalPreferences gp = GlobalPreferences.getInstance();
			switch(listType){
			case MUSIC_TYPE:
				gp.setTracksSortMode(sortMode);
				break;
			case Artist.ID:
				gp.setArtistsSortMode(sortMode);
				break;
			case Album.ID:
				gp.setAlbumsSortMode(sortMode);
				break;
			case 3://folders
				gp.setFoldersSortMode(sortMode);
				break;
			
			}
		}
		sort(list, sortMode);
	}
	/**
	 * Each list is re-sorted with its current mode; since the modes are unchanged, no preference
	 * is written.
	 */
	protected void sortAllData(){
		sortData(fullSongList, MUSIC_TYPE, sortModes[MUSIC_TYPE]);
	     sortData(albumList, Album.ID, sortModes[Album.ID]);
	     sortData(artistList, Artist.ID, sortModes[Artist.ID]);
	}
	

	/**
	 * Date modes compare file modification times when item2 is a LocalTrack; other kinds, or an
	 * exception such as a null path, fall back to the id difference. A long difference that fits
	 * in an int is used directly, negated for ascending modes. Otherwise only its sign is used:
	 * sizes 5,000,000,000 and 0 give a difference outside int range, so descending order gets -1
	 * or 1 from the sign alone. An unknown mode compares every pair as 1.
	 */
	protected void sort(final ListHolder<? extends Entity> list,final int sortMode){
		try{
			Collections.sort(list, new Comparator<Entity>() {
				@Override
				public int compare(Entity item1, Entity item2) {
					long result = 0;
					switch(sortMode){
					case SORT_MODE_ALPHABET_AES:
						return item1.getName().compareToIgnoreCase(item2.getName());
					case SORT_MODE_ALPHABET_DESC:
						return item2.getName().compareToIgnoreCase(item1.getName());
					case SORT_MODE_DATE_AES:
					case SORT_MODE_DATE_DESC:
						// Only item2's kind is checked before both items' paths are read as files.
						if(item2.KIND == LocalTrack.ID)
						try{
							File track1 = new File(item2.getPath());
							File track2 = new File(item1.getPath());
							result =  track1.lastModified() - track2.lastModified();
						}catch(Exception e){
							e.printStackTrace();
							result = item2.getLongId()-item1.getLongId();
						}
						else result = item2.getLongId()-item1.getLongId();
						
						int intResult = 0;
						if((result < Integer.MAX_VALUE)&&(result>Integer.MIN_VALUE)){
							if(sortMode == SORT_MODE_DATE_DESC)
							intResult = (int)result;
							else intResult = -1*(int)result;
							return intResult;
						}else if(sortMode == SORT_MODE_DATE_DESC){
							 if(result > 0l) 
								intResult = 1;
							 if(result < 0l) intResult = -1;
						}
						else {
							if(result > 0l) 
								intResult = -1;
							 if(result < 0l) intResult = 1;
						}
						return intResult;
					case SORT_MODE_SIZE_DESC:
					case SORT_MODE_SIZE_AES:
						result = item2.getSize() - item1.getSize();
						int intResult2 = 0;
						
						if((result < Integer.MAX_VALUE)&&(result>Integer.MIN_VALUE)){
							if(sortMode == SORT_MODE_SIZE_DESC)
							intResult2 = (int)result;
							else intResult2 = -1*(int)result;
							return intResult2;
						}
						else {
							if(sortMode == SORT_MODE_SIZE_DESC){
							 if(result > 0l) 
								intResult2 = 1;
							 if(result < 0l) intResult2 = -1;
							}
							else {
								if(result > 0l) intResult2 = -1;
								if(result < 0l) intResult2 = 1;
							}
						}
						return intResult2;
				  default: return 1;
					}
				}
			});
		}catch(Exception e){
			// An exception from Collections.sort is logged and not rethrown.
			e.printStackTrace();
			String itemShorn = "";
			for(int i =0;i<list.size();i++){
				itemShorn+=list.get(i).getLongId()+",";
				
			}
			
		}
		
	}
	
	public int getSortType(int listType){
		return sortModes[listType];
	}
	

	/**
	 * The path is matched with LIKE, so "%" and "_" in it act as wildcards. The first matching
	 * row's _ID is returned, and -1 means no match or a failed query; the cursor is closed on
	 * every path out.
	 */
	public static long getIdFromPath(String path) {
		long id = -1;

		Uri ringUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cr = RingtoneApplication.getApplicationInstance().getContentResolver();
		Cursor c = null;
		try {
		    c = cr.query(ringUri, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + " LIKE?", new String[]{path}, null, null);
		    if (c != null && c.moveToFirst()) {
		        id = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
		        return id;
		    }
		} catch (Exception e) {
		   
		    e.printStackTrace();
		} finally {
		    if (c != null)
		        c.close();
		}
		return -1;
	}

	
	public abstract int addNewTrackToMediaStore(LocalTrack newTrack);
	
	/**
	 * Does nothing here; a subclass may override it.
	 */
	public void addFolderIfNeeded(LocalTrack newTrack){
		
	}
	//METHODS:(END)
}
