package com.mp3.music.player.invenio.musicplayer.utils;

import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderScanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The start's scan lists the device's audio with its tags, and builds the albums and artists from them. */
    @Test
    public void scanListsTracksAlbumsAndArtistsFromTheMediaStore() throws Exception {
        File dir = tmp.newFolder("Music");
        File a = TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First");
        File b = TestMusic.track(new File(dir, "sub"), "b.mp3", "Beta", "Bob", "First");
        File c = TestMusic.track(dir, "c.mp3", null, null, null);
        TestMusic.mediaStore(dir);

        DataLoader loader = DataLoaderFactory.getLoader(null);
        loader.loadMediaData(null, -1, null, false);

        Map<String, LocalTrack> tracks = new HashMap<>();
        for (LocalTrack track : loader.getFullSongList())
            tracks.put(track.getPath(), track);
        assertEquals(3, tracks.size());
        LocalTrack alpha = tracks.get(a.getPath());
        assertEquals("Alpha", alpha.getName());
        assertEquals("Ann", alpha.artist);
        assertEquals("First", alpha.album);
        assertTrue(alpha.duration > 0);
        assertEquals(a.length(), alpha.getSize());
        assertEquals("Beta", tracks.get(b.getPath()).getName());
        // untagged: the media store's unknown artist is the app's "no name"
        assertEquals(Entity.NO_NAME, tracks.get(c.getPath()).artist);
        // a path finds its track's id again (file explorer, lyrics)
        assertEquals(tracks.get(b.getPath()).getLongId(), DataLoader.getIdFromPath(b.getPath()));

        Map<String, Integer> albums = new HashMap<>();
        for (Album album : loader.getAlbumList())
            albums.put(album.getName(), album.itemCount);
        assertEquals(2, albums.size());
        assertEquals(Integer.valueOf(2), albums.get("First"));
        assertTrue(albums.containsKey(Entity.NO_NAME));
        Map<String, Long> artists = new HashMap<>();
        for (Artist artist : loader.getArtistList())
            artists.put(artist.getName(), artist.getLongId());
        assertEquals(3, artists.size());
        assertEquals(Long.valueOf(alpha.artistID), artists.get("Ann"));
    }
}
