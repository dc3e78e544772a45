/*
 * Holds the metadata that tracks share: artist and album names and ids, display name, duration,
 * quality and modification time. It copies all of these when cloning, while subclasses supply the
 * direct audio URI and the artwork URI.
 */
package com.mp3.music.player.invenio.musicplayer.models;

import android.net.Uri;

public abstract class Track extends Entity
{
    public String artist = NO_NAME;
    public String album = NO_NAME;
    public String displayName;
    public long artistID;
    public long albumID;
    public long duration;
    public long quality;
    public long lastModified = UNKNOWN;

    public Track(long id, String name, String path)
    {
        super(id, name, path);
        // displayName starts equal to name but is a separate field, so it can change without
        // touching name.
        this.displayName = this.name;
    }

    public abstract String getDirectUri();

    public abstract Uri getImageUri(boolean retrieveFromFile);

    @Override
    public long getIdToFetchAlbumArt()
    {
        // Artwork is fetched by album id, so tracks with the same albumID request the same art.
        return albumID;
    }

    @Override
    public void cloneIntoObject(Entity clone)
    {
        super.cloneIntoObject(clone);
        // The clone must be a Track, or this cast throws a ClassCastException.
        Track track = (Track) clone;
        track.artist = artist;
        track.album = album;
        track.displayName = displayName;
        track.artistID = artistID;
        track.albumID = albumID;
        track.duration = duration;
        track.quality = quality;
        track.lastModified = lastModified;
    }
}
