/*
 * Implements the album, artist and track cases of the entity helpers, chiefly renaming. A track is
 * renamed through the tag editor alone. An album or artist is renamed by rewriting the tags of
 * each of its tracks, rolling saved tracks back when one save fails, and only then changing the
 * entity's name and id. When the new name matches an existing album or artist, that item's id is
 * reused and it is returned so callers can merge the two. One shared instance is created lazily on
 * first use.
 */
package com.mp3.music.player.invenio.musicplayer.models;

import android.graphics.Bitmap;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.imageloader.BitmapCache;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.tageditor.AbstractTagEditor;
import com.mp3.music.player.invenio.tageditor.factory.TagEditorFactory;
import com.mp3.music.player.invenio.utils.Utils;

public class EntityUtils extends AbstractEntityUtils
{
    private static EntityUtils instance;

    public static EntityUtils getInstance()
    {
        if (instance == null)
        {
            instance = new EntityUtils();
        }
        return instance;
    }

    /**
     * Returns {renamed entity or null on failure, existing entity already using the new name or
     * null}, or null for unhandled kinds. Cached art is dropped before any id change; an album's
     * is moved to its new id by renameAlbum.
     */
    public Entity[] rename(Entity entity, String name)
    {
        if (entity.KIND != Album.ID)
            BitmapCache.getInstance().removeFromBitmapCache(entity);

        switch (entity.KIND)
        {
            case LocalTrack.ID:
                return renameTrack(entity,name);
            case Album.ID:
                return renameAlbum(entity,name);
            case Artist.ID:
                return renameArtist(entity,name);
            default:
                return null;
        }
    }

    /**
     * Any exception from the tag editor counts as a failed edit. The entity's name changes only
     * after the tag save succeeds, and the second slot is null because tracks are never merged.
     */
    private Entity[] renameTrack(Entity entity,String name)
    {
        AbstractTagEditor tagEditor = TagEditorFactory.getTagEditorInstance();
        int resultCode;
        try
        {
            resultCode = tagEditor.saveTrackName((Track) entity, name);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            resultCode = AbstractTagEditor.ERROR_TAG_EDIT;
        }

        if (resultCode == AbstractTagEditor.EDIT_SUCCESS)
        {
            entity.setName(name);
            return new Entity[]{entity, null};
        }

        return null;
    }

    private Entity[] renameArtist(Entity entity,String artist)
    {
        // The entity itself is edited in place and returned; no copy is made.
        Entity renamedArtist = entity;
        Entity oldArtist = null;

        ListHolder<Track> songs = RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getCurrentSongListLocal(entity);
        boolean success = true;

        try
        {
            // An existing artist with exactly the requested name becomes the merge target, and its
            // id is reused so the tracks join it.
            for(Artist itemArtist : RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getArtistList())
            {
                if(itemArtist.getName().equals(artist))
                {
                    oldArtist = itemArtist;
                    break;
                }
            }

            AbstractTagEditor tagEditor = TagEditorFactory.getTagEditorInstance();
            String oldArtistName = entity.getName();
            long oldID = entity.getLongId();
            // Without a match, the id is derived from the new name the same way LocalTrack derives
            // artistID from its artist string, so the two stay consistent.
            long newID = (oldArtist!=null) ? oldArtist.getLongId(): Utils.getLongIdFromString(artist);
            int j = 0;
            int res = -1;
            for (Track song : songs)
            {
                song.artist = artist;
                song.artistID = newID;
                res = tagEditor.saveTrackChanges(song);
                // A failed save restores this track in memory and stops; j then holds how many
                // earlier tracks were written with the new artist.
                if (res != AbstractTagEditor.EDIT_SUCCESS)
                {
                    song.artist = oldArtistName;
                    song.artistID = oldID;
                    success = false;
                    break;
                }
                else
                {
                    j++;
                }
            }

            if (res != AbstractTagEditor.EDIT_SUCCESS)
            {
                // roll back the tracks that were already saved
                for (Track song : songs)
                {
                    if (j != 0)
                    {
                        song.artist = oldArtistName;
                        song.artistID = oldID;
                        tagEditor.saveTrackChanges(song);
                        j--;
                    }
                }
            }
            else
            {
                // Name is set before id; setId with a real id rebuilds stringId from the number,
                // so the cache key changes here.
                renamedArtist.setName(artist);
                renamedArtist.setId(newID, null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
        }
        finally
        {
            // Returning from finally means the pair is produced even after a caught exception,
            // with null in the first slot whenever success was cleared.
            return new Entity[]{success?renamedArtist:null, oldArtist};
        }
    }

    private Entity[] renameAlbum(Entity entity,String album)
    {
        Entity renamedAlbum = entity;
        Entity oldAlbum = null;

        ListHolder<Track> songs = RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getCurrentSongListLocal(entity);
        boolean success = true;

        try
        {
            for(Album itemAlbum : RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getAlbumList())
            {
                if(itemAlbum.getName().equals(album))
                {
                    oldAlbum = itemAlbum;
                    break;
                }
            }

            AbstractTagEditor tagEditor = TagEditorFactory.getTagEditorInstance();
            String oldAlbumName = entity.getName();
            long newID = (oldAlbum!=null) ? oldAlbum.getLongId(): Utils.getLongIdFromString(album);
            long oldID = entity.getLongId();
            int j = 0;
            int res = -1;
            for (Track song : songs)
            {
                song.album = album;
                song.albumID = newID;

                res = tagEditor.saveTrackChanges(song);
                // Unlike the artist rename, the failing track keeps the new album in memory here;
                // the rollback below rewrites it as well.
                if (res != AbstractTagEditor.EDIT_SUCCESS)
                {
                    break;
                }
                else
                {
                    j++;
                }
            }

            if (res != AbstractTagEditor.EDIT_SUCCESS)
            {
                // restore the old album on every track
                for (Track song : songs)
                {
                    // j counts down once per track and reaches zero at the track whose save
                    // failed, so success is cleared there. Every track, saved or not, is written
                    // back.
                    if (j == 0)
                    {
                        success = false;
                    }
                    // oldAlbumName is the entity's name read before the rename.
                    song.album = oldAlbumName;
                    song.albumID = oldID;
                    tagEditor.saveTrackChanges(song);
                    j--;
                }
            }
            else
            {
                // Art is cached under the string id, which setId is about to change, so it is read
                // under the old key, removed, and re-added under the new one after the rename.
                Bitmap albumArt = BitmapCache.getInstance().getBitmapFromCache(entity.getIdForCache());
                if (albumArt != null)
                {
                    BitmapCache.getInstance().removeFromBitmapCache(entity);
                }

                renamedAlbum.setName(album);
                renamedAlbum.setId(newID, null);

                if (albumArt != null)
                {
                    BitmapCache.getInstance().addBitmapToCache(entity, albumArt, false);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
        }
        finally
        {
            return new Entity[]{success?renamedAlbum:null, oldAlbum};
        }
    }

    public String getReadableClassName(HasMenuItemActivity hostActivity, Entity entity)
    {
        // Overload for HasMenuItemActivity hosts; tracks and unknown kinds fall back to the base
        // track placeholder.
        switch (entity.KIND)
        {
            case LocalTrack.ID:
                return super.getReadableClassName(hostActivity, entity);
            case Artist.ID:
                return hostActivity.getCustomString(R.string.placeholder_artist);
            case Album.ID:
                return hostActivity.getCustomString(R.string.placeholder_album);
            default:
                return super.getReadableClassName(hostActivity, entity);
        }
    }

    @Override
    public boolean hasWritablePath(Entity entity)
    {
        switch (entity.KIND)
        {
            case LocalTrack.ID:
                return super.hasWritablePath(entity);
            case Artist.ID:
            case Album.ID:
                // An album or artist counts as writable only if every one of its tracks is; an
                // empty track list yields true.
                boolean allAreWritable = true;
                ListHolder<Track> tracks = RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getCurrentSongListLocal(entity);
                for(Track track: tracks)
                {
                    if(Utils.pathIsWritable(track.path)==false)
                    {
                        allAreWritable = false;
                        break;
                    }
                }
                return allAreWritable;
        }

        // Kinds other than track, album and artist are reported as not writable.
        return false;
    }
}
