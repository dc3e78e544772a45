/*
 * Supplies default answers about entities: every kind test returns false, writability is judged
 * from the entity's own path, and the readable name is the track placeholder. EntityUtils extends
 * it and overrides the album and artist cases.
 */
package com.mp3.music.player.invenio.musicplayer.models;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.utils.Utils;

public abstract class AbstractEntityUtils
{
    public long getLocalTrackUniqueId(long _id, String path)
    {
        // Joins the decimal digits rather than adding them: a path hash of 12345 and an _id of 7
        // give "123457". The _id keeps at most its last eight digits.
        return Long.parseLong("" + Math.abs(path.hashCode()) + (_id % 100000000));
    }

    public boolean hasWritablePath(Entity entity)
    {
        return Utils.pathIsWritable(entity.path);
    }

    public boolean isUriTrack(Entity entity)
    {
        return false;
    }

    public boolean isRemoteTrack(int _kind)
    {
        return false;
    }

    public boolean isRemoteTrack(Track track)
    {
        return false;
    }

    public boolean isPlaylist(Entity entity)
    {
        return false;
    }

    public boolean isAdvertisingItem(Entity entity)
    {
        return false;
    }

    public boolean isFolder(Entity entity)
    {
        return false;
    }

    public String getReadableClassName(NeedPermissionActivity hostActivity, Entity entity)
    {
        return hostActivity.getCustomString(R.string.placeholder_track);
    }
}
