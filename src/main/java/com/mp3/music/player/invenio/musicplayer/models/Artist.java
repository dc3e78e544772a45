/*
 * Models an artist entity of kind Artist.ID. Its string id gets the class name as a prefix, and it
 * counts as the same artist as any entity whose name is equal, whatever the ids.
 */
package com.mp3.music.player.invenio.musicplayer.models;

public class Artist extends Entity
{
    public final static int ID = 2;

    public Artist(long id, String name)
    {
        super(id, name, null);
        this.itemCount = 1;
        this.KIND = Artist.ID;
    }

    @Override
    public void setId(long id, String strID)
    {
        super.setId(id, strID);
        // The prefix "Artist" is put before whatever super.setId stored in stringId.
        stringId = this.getClass().getSimpleName() + stringId;
    }

    @Override
    public boolean sameAs(Entity other)
    {
        return this.name.equals(other.name);
    }

    @Override
    public Artist clone()
    {
        Artist clone = new Artist(this.getLongId(), name);
        cloneIntoObject(clone);
        return clone;
    }
}
