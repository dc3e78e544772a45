/*
 * Builds the in-memory media library from the device's external audio media store and keeps it
 * current as single tracks arrive. loadMediaData replaces the track, album and artist holders
 * inherited from AbstractDataLoader and records the user's sort modes. It fills the holders from
 * one full query and then calls sortAllData. addNewTrackToMediaStore later inserts one track into
 * the same fullSongList at its sorted position. Both methods read the same media-store columns and
 * map null columns to Entity.NO_NAME or -1 the same way, so a track built by either path carries
 * the same kind of fields.
 */
package com.mp3.music.player.invenio.musicplayer.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.mp3.music.player.invenio.CanCreateDataLoaderInstance;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.HasPlayerViewActivity;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class DataLoader extends AbstractDataLoader {

    public DataLoader(CanCreateDataLoaderInstance owner) {
        super(owner);
    }

    /**
     * Loads all tracks from the media store and builds the track, album and artist lists.
     */
    @Override
    public AbstractDataLoader loadMediaData(DataLoaderProgress progressBar, int loadingTypes, ArrayList<String> playlistPaths, boolean isManual) {

        // The three holders are replaced, not cleared, so every call rebuilds from scratch, and
        // code still holding the old holders keeps seeing the previous data.
        fullSongList = new ListHolder<LocalTrack>();
        artistList = new ListHolder<Artist>();
        albumList = new ListHolder<Album>();

        //order our list according to the user's prefs
        GlobalPreferences pref = GlobalPreferences.getInstance();
        // The array order is tracks, albums, artists; it is set before the query so it is in place
        // when sortAllData runs at the end.
        sortModes = new int[]{
                pref.getTracksSortMode(),
                pref.getAlbumsSortMode(),
                pref.getArtistsSortMode()
        };

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // The four IS_* flags feed the audio-type choice further down; the other columns become
        // track fields.
        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_NOTIFICATION,

        };
        ContentResolver contentResolver = RingtoneApplication.getApplicationInstance().getContentResolver();
        Cursor c = null;
        try {
            //retry until the media store returns a cursor
            while (c == null) {
                // A null cursor means the query got no answer; wait(1000) inside the monitor
                // pauses up to one second, or less if another thread notifies this object, before
                // the next attempt, with no limit on attempts.
                c = contentResolver.query(uri, projection, null, null, null, null);
                if (c == null) {
                    try {
                        synchronized (this) {
                            wait(1000);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    } //wait for 1s and try again.
                }
            }
            // An empty result skips the whole block, so the lists stay empty, but the finally
            // block still closes the cursor and finishes the progress bar.
            if (c.moveToFirst()) {
                int titleIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.TITLE);
                int idIndex = c
                        .getColumnIndex(MediaStore.Audio.Media._ID);
                int artistIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int artistIdIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                int albumIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int albumIdIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int durationIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.DURATION);
                int displayNameIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                int isMusicIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
                int isNotificationIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
                int isAlarmIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
                int isRingtonelIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);

                long[] songIds = new long[c.getCount()];
                boolean existsInAlbums, existsInArtists;
                String songName;
                LocalTrack newSong;
                long albumID, artistID;
                Artist newArtist;
                String artist;
                String album;
                long duration;
                String audioType, displayName;
                int numberOfLoadedSongs = 0;
                // The progress maximum is the raw row count, while progress reports only loaded
                // tracks, so rows skipped for duration or a missing file leave the reported count
                // below the maximum until finish is called.
                final int numberOfSongs = c.getCount();
                if (progressBar != null)
                    progressBar.setMaxProgress(numberOfSongs);
                // Category labels are resolved once here rather than per row; they are the text
                // stored in each track's audioType.
                final String musicName = RingtoneApplication.getApplicationInstance().getCustomString(R.string.settings_content_category_music),
                        notificationsName = RingtoneApplication.getApplicationInstance().getCustomString(R.string.settings_content_category_notifications),
                        alarmsName = RingtoneApplication.getApplicationInstance().getCustomString(R.string.settings_content_category_alarms),
                        ringtonesName = RingtoneApplication.getApplicationInstance().getCustomString(R.string.settings_content_category_ringtones);
                boolean containsNoNameAlbum, containsNoNameArtist;
                File existingFile;
                // These flags let at most one nameless album and one nameless artist enter the
                // lists across the whole scan.
                containsNoNameAlbum = containsNoNameArtist = false;
                do {
                    long id = c.getLong(idIndex);
                    songName = !c.isNull(titleIndex) ? c
                            .getString(titleIndex) : Entity.NO_NAME;
                    artist = !c.isNull(artistIndex) ? c
                            .getString(artistIndex) : Entity.NO_NAME;
                    album = !c.isNull(albumIndex) ? c
                            .getString(albumIndex) : Entity.NO_NAME;
                    // The path comes from getPath on the content URI built from the row's ID, not
                    // from the DATA column, and it is the path tested for existence below.
                    String data = getPath(Utils.getUri(id));
                    displayName = !c.isNull(displayNameIndex) ? c.getString(displayNameIndex) : Entity.NO_NAME;
                    albumID = !c.isNull(albumIdIndex) ? c.getLong(albumIdIndex) : -1;
                    artistID = !c.isNull(artistIdIndex) ? c.getLong(artistIdIndex) : -1;
                    // A null duration defaults to 1, so the row passes the next check; only a
                    // stored duration of 0 or less skips the row, and such a row is not counted as
                    // loaded.
                    duration = !c.isNull(durationIndex) ? c.getLong(durationIndex) : 1;
                    if (duration <= 0)
                        continue;
                    existingFile = new File(data);
                    if (!existingFile.exists()) {
                        // the file is gone, drop its stale media store entry
                        try {
                            // Any failure of the delete is printed and ignored; the row is skipped
                            // either way.
                            contentResolver.delete(Utils.getUri(id), null, null);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        continue;
                    }
                    // The counter only advances past both skips, so it equals the number of tracks
                    // added to fullSongList so far.
                    numberOfLoadedSongs++;
                    newSong = new LocalTrack(id, songName, data);
                    newSong.artist = artist != null ? artist : Entity.NO_NAME;
                    newSong.artistID = artistID;
                    newSong.album = album != null ? album : Entity.NO_NAME;
                    newSong.albumID = albumID;
                    newSong.duration = duration;
                    newSong.displayName = displayName != null ? displayName : Entity.NO_NAME;
                    audioType = null;
                    // The flags are tested in a fixed order and the first one equal to 1 wins, so
                    // a row flagged both as music and as ringtone is labelled music; a null flag
                    // reads as -1, never as a match.
                    if ((!c.isNull(isMusicIndex) ? c
                            .getInt(isMusicIndex) : -1) == 1) {
                        audioType = musicName;
                    } else if ((!c.isNull(isNotificationIndex) ? c
                            .getInt(isNotificationIndex) : -1) == 1) {
                        audioType = notificationsName;
                    } else if ((!c.isNull(isAlarmIndex) ? c
                            .getInt(isAlarmIndex) : -1) == 1) {
                        audioType = alarmsName;
                    } else if ((!c.isNull(isRingtonelIndex) ? c
                            .getInt(isRingtonelIndex) : -1) == 1) {
                        audioType = ringtonesName;
                    }
                    // With no flag set, audioType keeps whatever value the LocalTrack constructor
                    // gave it.
                    if (audioType != null)
                        newSong.audioType = audioType;

                    fullSongList.add(newSong);
                    if (progressBar != null) {
                        progressBar.updateProgress(numberOfLoadedSongs, null);
                    }

                    int artistPos = 0, albumPos = 0;
                    existsInArtists = false;
                    existsInAlbums = false;
                    // Albums are matched on the track's album-art ID with a linear scan, so the
                    // work grows with tracks times albums; on a match albumPos is the index of
                    // that album.
                    for (Album knownAlbum : albumList) {
                        if (knownAlbum.getLongId() == newSong.getIdToFetchAlbumArt()) {
                            existsInAlbums = true;
                            break;
                        }
                        albumPos++;
                    }
                    if (existsInAlbums)
                        albumList.get(albumPos).itemCount++;
                    else {
                        Album newAlbum = new Album(newSong.getIdToFetchAlbumArt(), newSong.album, newSong.artist);
                        // Only the first nameless album is added; a later nameless track whose
                        // album-art ID differs finds no match in the scan and is then not added,
                        // so it counts toward no album.
                        if (newSong.album.equals(Entity.NO_NAME)) {
                            if (!containsNoNameAlbum) {
                                albumList.add(newAlbum);
                                containsNoNameAlbum = true;
                            }
                        } else {
                            albumList.add(newAlbum);
                        }
                    }

                    // Artists are matched on artistID alone; two artists with the same name but
                    // different IDs get separate entries, except that at most one is Entity.NO_NAME.
                    for (Artist knownArtist : artistList) {
                        // When the loop breaks, artistPos is the index of the matching artist;
                        // with no match it ends equal to the list size and is not read.
                        if (knownArtist.getLongId() == newSong.artistID) {
                            existsInArtists = true;
                            break;
                        }
                        artistPos++;
                    }
                    if (existsInArtists) {
                        artistList.get(artistPos).itemCount++;
                    } else {
                        newArtist = new Artist(newSong.artistID, newSong.artist);
                        // A new named artist starts its count at 1, while the single nameless
                        // artist keeps the count the Artist constructor gave it; further nameless
                        // artists with new IDs are not added.
                        if (newArtist.getName().equals(Entity.NO_NAME) && !containsNoNameArtist) {
                            artistList.add(newArtist);
                            containsNoNameArtist = true;
                        } else if (!newArtist.getName().equals(Entity.NO_NAME)) {
                            newArtist.itemCount=1;
                            artistList.add(newArtist);
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e2) {
            // Any exception in the loop stops the scan; tracks already read stay in the lists and
            // are still sorted below.
            e2.printStackTrace();
        } finally {
            if (c != null)
                c.close();
            if (progressBar != null)
                progressBar.finish();
        }
        // Sorting runs once after all rows rather than per insert, over the lists and sortModes
        // set above; returning this lets callers chain on the loader.
        sortAllData();
        return this;
    }

    /**
     * Checks whether the track is already in the in-memory track list. If it is not,
     * its details are read from the media store and it is inserted into the list.
     *
     * @param newTrack the track to add
     * @return 0 if the track was already known; otherwise 222 if the media store had an
     * entry for it, or 202 if it did not
     */
    @Override
    public int addNewTrackToMediaStore(LocalTrack newTrack) {
        int result = 0;

        // The scan compares IDs only; on a match nothing is queried or inserted and the method
        // returns 0.
        boolean newSong = true;

        for (Track lt : fullSongList) {
            if (lt.getLongId() == newTrack.getLongId()) {
                newTrack = (LocalTrack) lt;
                newSong = false;
                break;
            }
        }

        if (newSong) {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            String[] projection = {
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DISPLAY_NAME,

            };

            ContentResolver contentResolver = RingtoneApplication.getApplicationInstance().getContentResolver();
            // The ID is a long, so it is concatenated straight into the selection, and since _ID
            // is the row key at most one row comes back.
            String selection = MediaStore.Audio.Media._ID + "=" + newTrack.getLongId();
            Cursor c = contentResolver.query(uri, projection, selection, null, null, null);
            if (c != null && c.moveToFirst()) {
                int titleIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.TITLE);
                int artistIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int artistIdIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                int albumIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int albumIdIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int durationIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.DURATION);
                int displayNameIndex = c
                        .getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);

                String songName;
                LocalTrack tempSong;
                String artist, album, displayName;
                long duration;
                long albumIdToLoad, artistIdToLoad;
                songName = !c.isNull(titleIndex) ? c
                        .getString(titleIndex) : Entity.NO_NAME;
                artist = !c.isNull(artistIndex) ? c
                        .getString(artistIndex) : Entity.NO_NAME;
                album = !c.isNull(albumIndex) ? c
                        .getString(albumIndex) : Entity.NO_NAME;
                displayName = !c.isNull(displayNameIndex) ? c.getString(displayNameIndex)
                        : Entity.NO_NAME;
                albumIdToLoad = !c.isNull(albumIdIndex) ? c.getLong(albumIdIndex) : -1;
                artistIdToLoad = !c.isNull(artistIdIndex) ? c.getLong(artistIdIndex) : -1;
                // As in loadMediaData, a null duration becomes 1; unlike there, no duration or
                // file check is made, so any track reaching this point is inserted.
                duration = !c.isNull(durationIndex) ? c.getLong(durationIndex) : 1;

                // tempSong is the same object as newTrack, so the caller's track is updated in
                // place with the media-store values.
                tempSong = newTrack;
                // songName is null only if getString returned null, and in that case the track
                // keeps the name it arrived with.
                tempSong.setName(songName == null ? tempSong.getName() : songName);
                tempSong.artist = artist == null ? Entity.NO_NAME : artist;
                tempSong.artistID = artistIdToLoad;
                tempSong.album = album == null ? Entity.NO_NAME : album;
                tempSong.albumID = albumIdToLoad;
                tempSong.duration = duration;
                tempSong.displayName = displayName == null ? Entity.NO_NAME : displayName;
                // Example: a row is found, so result is 22 here and becomes 22 plus
                // TRACK_ADDED_SUCCESSFULLY after the insert below.
                result = 22;
            } else {
                // With no media-store row, or no cursor while the store is not ready, the track is
                // still inserted below using only the fields it arrived with.
                result = 2;
            }
            if (c != null)
                c.close();

            //find the sort mode, then put it in the correct position
            int position = new BinarySorter()
                    .resolveItemPositionAccordingToTheSortMode(newTrack, fullSongList, MUSIC_TYPE);
            // Inserting at the position found above keeps fullSongList in its current sort order
            // without a full re-sort; albumList and artistList are not updated here.
            fullSongList.add(position, newTrack);//add this new song to the in memory list too
            result += TRACK_ADDED_SUCCESSFULLY;
            HasPlayerViewActivity hma = null;
            // Only a current activity that implements HasPlayerViewActivity is told about the
            // track; otherwise the insert happens with no notification.
            if (RingtoneApplication.getApplicationInstance().getCurrentActivity() instanceof HasPlayerViewActivity) {
                hma = (HasPlayerViewActivity) RingtoneApplication.getApplicationInstance().getCurrentActivity();
            }
            if (hma != null) {
                hma.notifyTrackWasDownloaded(0, -3, newTrack);
            }
        }
        return result;
    }

    @Override
    public ListHolder<? extends Entity> getSongWebList(){
        // Always returns null, so callers must cope with no web list from this loader.
        return null;
    }

}
