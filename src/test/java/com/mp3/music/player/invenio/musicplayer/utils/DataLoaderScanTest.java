package com.mp3.music.player.invenio.musicplayer.utils;

import android.os.Environment;

import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.utils.MediaStoreUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

    /** A copy into the media store that fails, partway or for want of a stream, gives no uri and leaves no file. */
    @Test
    public void failedCopyIntoTheMediaStoreGivesNoUriAndLeavesNoFile() throws Exception {
        File root = tmp.newFolder("root");
        File music = new File(root, Environment.DIRECTORY_MUSIC);
        TestMusic.track(music, "a.mp3", "Alpha", "Ann", "First");
        TestMusic.mediaStore(root);

        InputStream failsPartway = new InputStream() {
            private int read = 0;

            @Override
            public int read() throws IOException {
                if (++read > 4096)
                    throw new IOException("read error");
                return 0;
            }
        };
        assertNull(MediaStoreUtils.insertAudioToMediastore(null, "b.mp3", 0, failsPartway));
        assertFalse(new File(music, "b.mp3").exists());
        // a "folder" that is a file: the store makes no row, so there is no stream to write to
        assertNull(MediaStoreUtils.insertAudioToMediastore("/storage/emulated/0/Music/a.mp3", "c.mp3", 0,
                new ByteArrayInputStream(new byte[16])));
    }

    /** A track added while the media store gives no cursor (not ready) is listed with what it came with. */
    @Test
    public void trackAddedWhileTheStoreIsNotReadyIsListed() throws Exception {
        File dir = tmp.newFolder("Music");
        TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First");
        TestMusic.mediaStore(dir);
        DataLoader loader = DataLoaderFactory.getLoader(null);
        loader.loadMediaData(null, -1, null, false);

        File b = TestMusic.track(dir, "b.mp3", "Beta", "Bob", "Second");
        ShadowContentResolver.registerProviderInternal("media", null);
        LocalTrack beta = new LocalTrack(99, "Beta", b.getPath());
        assertEquals(202, loader.addNewTrackToMediaStore(beta));
        assertTrue(loader.getFullSongList().contains(beta));
    }
}
