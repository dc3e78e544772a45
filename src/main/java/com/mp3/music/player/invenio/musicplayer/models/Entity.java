/*
 * Base for library items: holds a numeric id paired with a string form, a name, a path, a kind
 * code and cached counts. Equality compares the numeric id only. Size is computed lazily by asking
 * the data loader for the entity's tracks and caching their sum. Subclasses set KIND, may override
 * setId and checkIsValidName, and copy state through cloneIntoObject.
 */
package com.mp3.music.player.invenio.musicplayer.models;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;

import java.io.Serializable;

public abstract class Entity implements Serializable
{
    public static String NO_NAME = "<unknown>";
    /**
     * Sentinel meaning "not known" for both id and size; setId treats an id of this value as a
     * request to derive one from the string id.
     */
    public static final int UNKNOWN = -3;
    public int KIND = -1;
    private long id;
    protected String stringId;           //_ID of Entity
    protected String name = NO_NAME;     //Entity name
    public int itemCount = 0;           //num of items
    protected String path;  // ZA tracks FULL path

    protected String delim = ":";       //delimiter

    public int ____position = -1;

    public long size = UNKNOWN;

    private static final String IMAGE_SUFF = "_img";
    public static final String IMAGE_FOLDER = "/images/";

    public Entity(String id, String name, String path)
    {
        // Unlike the long-id constructor, this one does not run checkIsValidName.
        this.setId(UNKNOWN,id);
        this.name = name;
        this.path = path;
    }

    public Entity(long id, String name, String path)
    {
        this.setId(id,null);
        this.name = (name == null) ? NO_NAME : name;
        this.path = path;

        checkIsValidName();
    }

    public String getPath()
    {
        return path;
    }

    public void ___setPath(String path)
    {
        this.path = path;
    }

    public void setName(String name)
    {
        this.name = name;
        checkIsValidName();
    }

    public String getName()
    {
        return name;
    }

    public void setId(long id,String strId)
    {
        // With id UNKNOWN and a string such as "abc", the long id becomes "abc".hashCode() and the
        // string is kept; with no string, both hold -3.
        if(id==Entity.UNKNOWN)
        {
            if(strId!=null)
            {
                this.stringId = strId;
                this.id = strId.hashCode();
            }
            else
            {
                this.id = UNKNOWN;
                this.stringId = String.valueOf(UNKNOWN);
            }
        }
        else
        {
            this.id  = id;
            this.stringId = String.valueOf(id);
        }
    }

    public String getStringId()
    {
        return this.stringId;
    }

    public long getLongId()
    {
        return this.id;
    }

    public long getIdToFetchAlbumArt()
    {
        return this.id;
    }

    public String getIdForCache()
    {
        return this.stringId;
    }

    public long getSize()
    {
        // Computed only while still UNKNOWN, and itemCount aside, cached only when every track is
        // local.
        if (this.size == UNKNOWN)
        {
            DataLoader dataLoader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();
            if (dataLoader != null)
            {
                ListHolder<Track> list = dataLoader.getCurrentSongListLocal(this);
                this.itemCount = list.size();
                long size = 0;
                for (Track track : list)
                {
                    if (track.KIND == LocalTrack.ID)
                    {
                        size += track.getSize();
                    }
                    else
                    {
                        // A non-local track makes the total unknowable, so -1 is returned and size
                        // stays UNKNOWN for a later retry.
                        return -1;
                    }
                }
                this.size = size;
            }
        }

        return this.size;
    }

    public String generateImagePathFolder()
    {
        return "" + RingtoneApplication.getApplicationInstance().getFilesDir() + IMAGE_FOLDER + this.getClass().getSimpleName();
    }

    public String getImageName()
    {
        // A name "My Song" with id 42 gives "My_Song_42__img", since the suffix already starts
        // with an underscore.
        return (this.name + "_" + this.getLongId() + "_" + IMAGE_SUFF).replaceAll(" ",  "_");
    }

    @Override
    public String toString()
    {
        return "  >>" + getClass().getSimpleName() + ">>" + id + delim + name + delim + " items " + itemCount;
    }

    @Override
    public Entity clone()
    {
        // Returns the same instance; subclasses that need a real copy override this and use
        // cloneIntoObject.
        return this;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;

        if (other == null) return false;

        if (!(other instanceof Entity)) return false;

        Entity o = (Entity) other;

        return this.id == o.id;
    }

    public boolean sameAs(Entity other)
    {
        return other == null ? false : this.id == other.id;
    }

    /**
     * Copies every base field, including the already-derived stringId, so a subclass's id prefix
     * carries over unchanged.
     */
    public void cloneIntoObject(Entity clone)
    {
        clone.id = id;
        clone.stringId = stringId;
        clone.name = name;
        clone.itemCount = itemCount;
        clone.path = path;
        clone.KIND = KIND;

        clone.____position = ____position;
        clone.size = size;
    }

    public boolean checkIsValidName()
    {
        return true;
    }
}
