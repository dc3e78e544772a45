/*
 * Models an album keyed by a long id; ordering uses that id, while sameAs matches albums by name
 * only.
 */
package com.mp3.music.player.invenio.musicplayer.models;

public class Album extends Entity implements Comparable<Album>
{
    public String artist;
    public final static int ID = 1;
    public static String TAG = "album";

    public Album(long id, String name, String artist)
    {
        super(id, name,null);
        this.artist = artist;
        this.itemCount = 1;
        this.KIND = Album.ID;
    }

    @Override
    public int compareTo(Album album)
    {
        return Long.compare(this.getLongId(), album.getLongId());
    }

    @Override
    public void setId(long id, String strID)
    {
        // The Entity constructor already dispatches here, so a new album with id 5 gets the string
        // id "Album5", which getIdForCache also returns.
        super.setId(id, strID);
        stringId = this.getClass().getSimpleName()+ stringId;
    }

    @Override
    public boolean sameAs(Entity other)
    {
        return this.name.equals(other.name);
    }

    @Override
    public Album clone()
    {
        Album clone = new Album(this.getLongId(), name, artist);
        cloneIntoObject(clone);
        return clone;
    }
}
