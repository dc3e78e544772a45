/*
 * Represents an audio file on the device, built either from an id, name and path or from one line
 * of serialized fields. Line parsing fills path and name first and validates the name. When the
 * title looks garbled, title, artist and album are re-read from the file's own tags, with the file
 * name as a fallback. Size, last-modified time and a derived quality figure are loaded together on
 * first request, from MediaStore when Utils.isQApi is true, or from the file otherwise.
 */
package com.mp3.music.player.invenio.musicplayer.models;

import android.content.ContentUris;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Pair;

import com.mp3.music.player.invenio.utils.Constants;
import com.mp3.music.player.invenio.utils.MediaStoreUtils;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.File;

public class LocalTrack extends Track
{
    public int audioTypeIntValue = 0;
    public String audioType;
    public String extension = null;

    public int backupStatus;
    public int backupChangesStatus;
    public String oldPath;

    public static final int ID = 0;
    public static String TAG = "local_track";


    public LocalTrack(long _id, String name, String path)
    {
        super(_id,name,path);
        backupStatus = 1;
        backupChangesStatus = 2;
        oldPath = null;
        this.KIND = LocalTrack.ID;
    }

    public LocalTrack(String line) throws Exception
    {
        // path is still null here, so the name check in Entity's constructor returns false without
        // changes. It runs again once path and name are read.
        super(Entity.UNKNOWN,null,null);
        backupStatus = 1;
        backupChangesStatus = 2;
        oldPath = null;

        // Fields are separated by "__,__" in the order path, name, artist, album, duration, e.g.
        // "/m/a.mp3__,__Song__,__Art__,__Alb__,__215000".
        String[] temp = line.split("__,__");
        path = temp[0];
        name = temp[1];
        boolean initFromLine=true;

        boolean valid = checkIsValidName();

        if(valid)
        {
            Utils.logForDebug("TRACK","name "+name + Utils.isBadCyrillic(name));
            // A title whose byte length exceeds one and a half times its character count, e.g. 10
            // characters in 16 bytes, and that Utils.isBadCyrillic flags is treated as unreadable.
            if (name.getBytes().length > name.length() + (name.length() / 2) && Utils.isBadCyrillic(name))
            {
                MediaMetadataRetriever mediaMMR = new MediaMetadataRetriever();
                mediaMMR.setDataSource(path);
                name = mediaMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                artist = mediaMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                album = mediaMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                mediaMMR.release();

                // If the tag title is missing or still flagged, the last path segment without its
                // extension becomes the name; a segment with no dot lands in the catch and gives
                // NO_NAME.
                if (name == null || Utils.isBadCyrillic(name))
                {
                    try
                    {
                        String[] pathParts = path.split(Constants.getInstance().PATH_DELIMITER);
                        name = pathParts[pathParts.length - 1];
                        name = name.substring(0, name.lastIndexOf("."));
                    }
                    catch (Exception e)
                    {
                        name = Entity.NO_NAME;
                    }
                }

                Utils.logForDebug("TRACK","name2 "+name);

                if (artist == null) artist = Entity.NO_NAME;

                if (album == null) album = Entity.NO_NAME;

                // Tag values replace the line's artist and album fields, so those fields are
                // skipped below.
                initFromLine = false;
            }
        }

        if(initFromLine)
        {
            artist = (temp[2].isEmpty()) ? Entity.NO_NAME : temp[2];
            album = (temp[3].isEmpty()) ? Entity.NO_NAME : temp[3];
        }

        // Ids are derived from the strings, so tracks with equal artist or album text share an id.
        artistID = Utils.getLongIdFromString(artist);
        albumID = Utils.getLongIdFromString(album);

        try
        {
            // A missing or non-numeric fifth field is reported as "Invalid duration". A line with
            // fewer than four fields fails earlier, with an index exception, when the artist and
            // album are read from it.
            duration = Long.parseLong(temp[4]);
        }
        catch (Exception ex)
        {
            throw new Exception("Invalid duration");
        }

        displayName = name;
        this.KIND = LocalTrack.ID;
    }

    @Override
    public String getDirectUri()
    {
        if(Utils.isQApi())
        {
            return String.valueOf(Utils.getUri(getLongId()));
        }
        else
        {
            return Utils.getUri(this).toString();
        }
    }

    @Override
    public Uri getImageUri(boolean retrieveFromFile)
    {
        if(Utils.isQApi())
        {
            return Utils.getUri(this.getLongId());
        }
        else
        {
            // Album art is looked up by getIdToFetchAlbumArt in the album-art content provider; a
            // non-positive id yields no URI.
            return  getIdToFetchAlbumArt() > 0
                    ? ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), getIdToFetchAlbumArt())
                    : null;
        }
    }

    @Override
    public long getSize()
    {
        if(this.size==UNKNOWN)
        {
            initSizeAndLastModified();
        }

        return this.size;
    }

    public long getLastModified()
    {
        if(this.lastModified==UNKNOWN)
        {
            initSizeAndLastModified();
        }

        return lastModified;
    }

    private void initSizeAndLastModified()
    {
        if(Utils.isQApi())
        {
            Pair<Long,Long> resultPair = MediaStoreUtils.getTrackSizeAndModifdiedDate(this.getLongId());
            this.size = resultPair.first;
            this.lastModified = resultPair.second;
        }
        else
        {
            File file = new File(this.path);
            // A missing file leaves size and lastModified UNKNOWN, so the next getter call tries
            // again.
            if(file.exists())
            {
                this.size = file.length();
                this.lastModified = file.lastModified();
            }
        }

        if (duration > 0)
        {
            // Integer division: 5,120,000 bytes over a duration of 200 gives 25.
            this.quality = this.size / this.duration / 1024;
        }
    }

    @Override
    public LocalTrack clone()
    {
        LocalTrack clone = new LocalTrack(this.getLongId(),this.name,this.path);
        cloneIntoObject(clone);
        clone.extension = this.extension;
        return clone;
    }

    @Override
    public boolean checkIsValidName()
    {
        boolean valid = true;

        if(path==null)
        {
            return false;
        }

        try
        {
            Utils.logForDebug("AAAAAAAAAa"," name  "+name + "   "+path);
            // The name is replaced by the file name without its extension when it is empty,
            // NO_NAME, or a dotted name equal to the path minus its extension. For example, path
            // "/music/v1.2/song.mp3" with name "/music/v1.2/song" becomes "song", and the check
            // reports false.
            if (name.isEmpty()||name.equals(NO_NAME)||name.contains(".")&&name.equals(path.substring(0,path.lastIndexOf("."))))
            {
                valid = false;

                try
                {
                    String[] pathParts = path.split(File.separator);
                    name = pathParts[pathParts.length - 1];
                    name = name.substring(0, name.lastIndexOf("."));
                }
                catch (Exception e)
                {
                    // A last segment without a dot makes substring throw, leaving the whole path
                    // as the name.
                    name = path;
                }
            }
        }
        catch (Exception e)
        {
            // A null name, or a dotted name checked against a path with no dot, ends here: the
            // name becomes the path and the check still reports valid.
            e.printStackTrace();
            name = path;
            valid = true;
        }
        return valid;
    }
}
