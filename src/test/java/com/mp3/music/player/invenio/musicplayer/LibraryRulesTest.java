/*
 * Tests the library's data rules below the screens: sort modes, placing newly added items, the
 * whole-library list cache, the search filter and renaming an artist. Most tests scan a temporary
 * folder directly through a DataLoader and install that loader on the application. Two tests start
 * the full main screen through LibraryScreens instead. Sizes and modification times are set so
 * that each sort mode yields a distinct order.
 */
package com.mp3.music.player.invenio.musicplayer;


import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.musicplayer.adapters.ContentViewAdapter;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoaderFactory;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;
import com.mp3.music.player.invenio.utils.Utils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.rows;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An MP3 made bigger by extra bytes, modified at the given time. */
    private File track(File dir, String name, int extraBytes, long modified) throws Exception {
        File file = TestMusic.track(dir, name + ".mp3", name, "Ann", "First");
        // Append mode puts the zero bytes after the existing content, so the files differ in size
        // by the extra amounts.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[extraBytes]);
        }
        // The time is set after the write because writing to the file resets its modification time
        // to now.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Iterates the holder, so the names come out in its current order, which is what the sort
     * assertions compare.
     */
    private static List<String> names(ListHolder<? extends Entity> list) {
        List<String> names = new ArrayList<>();
        for (Entity entity : list)
            names.add(entity.getName());
        return names;
    }

    /**
     * The lists are read as soon as loadMediaData returns. Installing the loader on the
     * application lets code that asks the app for its loader, such as EntityUtils.rename, see this
     * same one.
     */
    private DataLoader scan(File dir) {
        TestMusic.mediaStore(dir);
        DataLoader loader = DataLoaderFactory.getLoader(null);
        loader.loadMediaData(null, -1, null, false);
        RingtoneApplication.getApplicationInstance().setDataLoaderInstance(null, loader);
        return loader;
    }

    /** The six sort modes: name (case ignored), date and size, each way; each tab keeps its own mode. */
    @Test
    public void sortModesOrderByNameDateAndSizeEachWay() throws Exception {
        File dir = tmp.newFolder("Music");
        long now = System.currentTimeMillis();
        // Sizes: beta is largest (3000 extra bytes), then gamma (2000), then Alpha (1000). Times:
        // Alpha is newest (100 s ago), then gamma (200 s), then beta (300 s). bytes is the three
        // file lengths added up.
        long bytes = track(dir, "beta", 3000, now - 300000).length() + track(dir, "Alpha", 1000, now - 100000).length()
                + track(dir, "gamma", 2000, now - 200000).length();
        DataLoader loader = scan(dir);
        ListHolder<? extends Entity> tracks = loader.getFullSongList();
        // an album's size is its tracks' sizes added up
        assertEquals(bytes, loader.getAlbumList().get(0).getSize());

        // modes and orders are parallel: orders[i] is the name order expected after sorting by
        // modes[i].
        int[] modes = {DataLoader.SORT_MODE_ALPHABET_AES, DataLoader.SORT_MODE_ALPHABET_DESC, DataLoader.SORT_MODE_DATE_DESC,
                DataLoader.SORT_MODE_DATE_AES, DataLoader.SORT_MODE_SIZE_DESC, DataLoader.SORT_MODE_SIZE_AES};
        // Name order ignores case, so Alpha precedes beta despite its capital. Date descending
        // gives Alpha, gamma, beta, and size descending gives beta (3000), gamma (2000), Alpha
        // (1000).
        String[][] orders = {{"Alpha", "beta", "gamma"}, {"gamma", "beta", "Alpha"}, {"Alpha", "gamma", "beta"},
                {"beta", "gamma", "Alpha"}, {"beta", "gamma", "Alpha"}, {"Alpha", "gamma", "beta"}};
        for (int i = 0; i < modes.length; i++) {
            // The same holder is sorted each time, so each mode starts from the previous mode's
            // order.
            loader.sortData(tracks, DataLoader.MUSIC_TYPE, modes[i]);
            assertEquals("mode " + modes[i], Arrays.asList(orders[i]), names(tracks));
        }
        loader.sortData(loader.getAlbumList(), 1, DataLoader.SORT_MODE_ALPHABET_DESC);
        // SIZE_AES was the last mode applied to tracks. Sorting albums (type 1) afterwards did not
        // overwrite it, which shows the modes are stored per type.
        assertEquals(DataLoader.SORT_MODE_SIZE_AES, GlobalPreferences.getInstance().getTracksSortMode());
        assertEquals(DataLoader.SORT_MODE_ALPHABET_DESC, GlobalPreferences.getInstance().getAlbumsSortMode());
        assertEquals(DataLoader.SORT_MODE_ALPHABET_DESC, loader.getSortType(1));
    }

    /** A track, album or artist added later goes to its place in its list's sort mode. */
    @Test
    public void addedItemsGoToTheirPlaceInTheSort() throws Exception {
        File dir = tmp.newFolder("Music");
        long now = System.currentTimeMillis();
        // All three files share one modification time, so size decides the order in this test.
        track(dir, "beta", 3000, now);
        track(dir, "Alpha", 1000, now);
        track(dir, "gamma", 2000, now);
        DataLoader loader = scan(dir);
        ListHolder<LocalTrack> tracks = loader.getFullSongList();
        loader.sortData(tracks, DataLoader.MUSIC_TYPE, DataLoader.SORT_MODE_SIZE_DESC);
        File delta = track(dir, "delta", 2500, now);
        // delta, with 2500 extra bytes, falls between beta (3000) and gamma (2000) under size
        // descending.
        loader.addTrackToRelevantPosition(new LocalTrack(DataLoader.getIdFromPath(delta.getPath()), "delta", delta.getPath()));
        assertEquals(Arrays.asList("beta", "delta", "gamma", "Alpha"), names(tracks));
        loader.sortData(tracks, DataLoader.MUSIC_TYPE, DataLoader.SORT_MODE_SIZE_AES);
        File epsilon = track(dir, "epsilon", 1500, now);
        // Under size ascending, epsilon (1500) slots between Alpha (1000) and gamma (2000), and
        // delta (2500) between gamma and beta.
        loader.addTrackToRelevantPosition(new LocalTrack(DataLoader.getIdFromPath(epsilon.getPath()), "epsilon", epsilon.getPath()));
        assertEquals(Arrays.asList("Alpha", "epsilon", "gamma", "delta", "beta"), names(tracks));

        // albums by name: after the only one, then before all of three
        loader.sortData(loader.getAlbumList(), 1, DataLoader.SORT_MODE_ALPHABET_AES);
        // The inserts go in as Second, Apple, Aardvark. Second lands after First, then Apple and
        // later Aardvark each lands ahead of every album already present.
        for (String name : new String[]{"Second", "Apple", "Aardvark"})
            loader.addAlbumToRelevantPosition(new Album(Utils.getLongIdFromString(name), name, "Ann"));
        assertEquals(Arrays.asList("Aardvark", "Apple", "First", "Second"), names(loader.getAlbumList()));
        // artists by name, last first, whatever their case
        loader.sortData(loader.getArtistList(), 2, DataLoader.SORT_MODE_ALPHABET_DESC);
        // In plain character order, lower-case b (98) sorts above C (67), which would put bob
        // first when descending. The expected Carl, bob, Ann shows the comparison ignores case.
        for (String name : new String[]{"Carl", "bob"})
            loader.addArtistToRelevantPosition(new Artist(Utils.getLongIdFromString(name), name));
        assertEquals(Arrays.asList("Carl", "bob", "Ann"), names(loader.getArtistList()));
    }

    /** The content screen's list cache of the whole library (no entity): looked up again, then cleared, the library keeps its tracks. */
    @Test
    public void clearingTheWholeLibraryListCacheKeepsTheLibrary() throws Exception {
        File dir = tmp.newFolder("Music");
        TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First");
        TestMusic.mediaStore(dir);
        AudioListActivity main = LibraryScreens.start();
        DataLoader loader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();

        // With no entity, both overloads hand back the library's full song list itself, the same
        // object, rather than a copy.
        assertSame(loader.getFullSongList(), loader.getCurrentSongListLocal(null, new ContentViewAdapter(main, null)));
        assertSame(loader.getFullSongList(), loader.getCurrentSongListLocal(null, true));
        // The cache referred to the library's own list, so clearing it must not empty that list;
        // the single track stays.
        loader.clearCurrentSongListCache();
        assertEquals(1, loader.getFullSongList().size());
    }

    /** The filter keeps only names holding the query, whatever their case; a sort applies to it and to the whole list. */
    @Test
    public void filterKeepsMatchingNamesAndSortAppliesToBoth() throws Exception {
        File dir = tmp.newFolder("Music");
        TestMusic.track(dir, "a.mp3", "Hello World", "Ann", "First");
        TestMusic.track(dir, "b.mp3", "Words", "Ann", "First");
        TestMusic.track(dir, "c.mp3", "Song", "Ann", "First");
        TestMusic.mediaStore(dir);
        // Tracks start in name order, A to Z, as the first filtered rows show.
        GlobalPreferences.getInstance().setTracksSortMode(1);
        AudioListActivity main = LibraryScreens.start();

        // WOR matches Hello World and Words regardless of case, and not Song.
        LibraryScreens.search(main, "WOR");
        assertEquals(Arrays.asList("Hello World", "Words"), rows(tab(main, 0)));
        // The descending sort chosen while filtering reorders the filtered rows.
        LibraryScreens.sortBy(main, R.id.alp_desc);
        assertEquals(Arrays.asList("Words", "Hello World"), rows(tab(main, 0)));
        // With the query cleared, the whole list shows in the order chosen during the filter:
        // Words, Song, Hello World.
        LibraryScreens.search(main, "");
        assertEquals(Arrays.asList("Words", "Song", "Hello World"), rows(tab(main, 0)));
    }

    /** Renaming an artist to a new name gives it the name's id and keeps its tracks. */
    @Test
    public void renameToANewNameGivesTheNamesId() throws Exception {
        File dir = tmp.newFolder("Music");
        // One file per artist, so the rename should touch only b.mp3 and leave a.mp3's tag alone.
        File a = TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First");
        File b = TestMusic.track(dir, "b.mp3", "Beta", "Bob", "Second");
        DataLoader loader = scan(dir);
        Artist bob = null;
        for (Artist artist : loader.getArtistList())
            if (artist.getName().equals("Bob")) bob = artist;

        // Carl is not used by any artist in this library, and for such a name, element 1 of the
        // returned array is expected to be null.
        Entity[] result = EntityUtils.getInstance().rename(bob, "Carl");
        assertNull(result[1]);
        // The same Artist object now carries the id derived from Carl, not the one it had as Bob.
        assertEquals(Utils.getLongIdFromString("Carl"), bob.getLongId());
        // Its track is still found through the renamed artist, so the link between artist and
        // tracks survived the id change.
        assertEquals(Arrays.asList("Beta"), names(loader.getCurrentSongListLocal(bob)));
        // The new name is written into b.mp3's ARTIST tag on disk, while a.mp3 still reads Ann.
        assertEquals("Carl", AudioFileIO.read(b).getTag().getFirst(FieldKey.ARTIST));
        assertEquals("Ann", AudioFileIO.read(a).getTag().getFirst(FieldKey.ARTIST));
    }
}
