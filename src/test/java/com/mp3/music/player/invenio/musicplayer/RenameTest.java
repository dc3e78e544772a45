/*
 * Exercises the rename item in the library's row menus and checks the tags written into the MP3
 * files on disk. The single test tags two tracks and starts the app through LibraryScreens. It
 * then renames in order: a track on tab 0, an album on tab 1 and an artist on tab 2. Each step
 * waits for the list to change before it reads the file, because the later steps depend on what
 * the earlier ones left behind.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;
import com.mp3.music.player.invenio.tageditor.TagEditorActivityTest;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.rows;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.tab;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RenameTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so the files rewritten here stay
     * out of other tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the tag from the file every time, so the assertions see what was committed to disk.
     */
    private static Tag tag(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    /**
     * Opens the row's menu for that name and picks rename, then returns the menu so the caller can
     * check which items were visible.
     */
    private static Menu rename(RecyclerView list, String name) {
        return LibraryScreens.pick(list, name, R.id.menu_rename);
    }

    /** Renaming a track, an album and an artist from the row menus rewrites the files' tags; albums and artists merge. */
    @Test
    public void renameTrackAlbumAndArtistRewritesTagsAndMerges() throws Exception {
        File dir = tmp.newFolder("Music");
        File a = TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First");
        File b = TestMusic.track(dir, "b.mp3", "Beta", "Bob", "Second");
        File png = tmp.newFile("cover.png");
        // Writes a 4x4 PNG to use as track a's cover; its exact bytes are compared after the
        // rename.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Gives track a composer, album artist, genre, lyrics and a cover besides the title,
        // artist and album, so the rename can be shown to keep them.
        TagEditorActivityTest.tag(a, "Composer", "Album Band", "Rock", "la la la", png);
        TestMusic.mediaStore(dir);
        // The sort mode is set before the app starts, so the first list is built with it.
        GlobalPreferences.getInstance().setTracksSortMode(1);
        AudioListActivity main = LibraryScreens.start();

        // a track: its menu offers this build's items only
        Menu menu = rename(tab(main, 0), "Alpha");
        for (int id : new int[]{R.id.menu_tag_edit, R.id.menu_rename, R.id.menu_lyrics, R.id.menu_change_image, R.id.file_details})
            assertTrue(menu.findItem(id).isVisible());
        for (int id : new int[]{R.id.menu_edit, R.id.menu_format_conversion, R.id.menu_assign_to, R.id.menu_add_to_playlist,
                R.id.menu_remove_from_playlist, R.id.menu_delete, R.id.menu_share})
            assertFalse(menu.findItem(id).isVisible());
        // an empty name changes nothing
        LibraryScreens.answerRename("  ");
        assertEquals("Alpha", tag(a).getFirst(FieldKey.TITLE));
        // The menu is opened again for the real rename.
        rename(tab(main, 0), "Alpha");
        LibraryScreens.answerRename("Omega");
        // The file is read only after the track list shows the new title, because the update is
        // not immediate.
        waitFor(() -> rows(tab(main, 0)).contains("Omega"));
        assertEquals("Omega", tag(a).getFirst(FieldKey.TITLE));
        // the rename leaves the file's other values
        assertEquals("Composer", tag(a).getFirst(FieldKey.COMPOSER));
        assertEquals("Album Band", tag(a).getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("Rock", tag(a).getFirst(FieldKey.GENRE));
        assertEquals("la la la", tag(a).getFirst(FieldKey.LYRICS));
        // The cover must survive byte for byte, compared with the PNG written at the start.
        assertArrayEquals(Files.readAllBytes(png.toPath()), tag(a).getFirstArtwork().getBinaryData());

        // an album renamed to an existing one: one album, every file retagged
        rename(tab(main, 1), "Second");
        LibraryScreens.answerRename("First");
        // Renaming Second to First must leave exactly one album row, not two rows with the same
        // name.
        waitFor(() -> rows(tab(main, 1)).equals(Arrays.asList("First")));
        assertEquals("First", tag(b).getFirst(FieldKey.ALBUM));
        // tracksOf takes the same tab index as tab, so 1 is the album list; both a and b must now
        // be under First.
        assertEquals(2, LibraryScreens.tracksOf(1, "First"));

        // an artist renamed to an existing one
        rename(tab(main, 2), "Bob");
        LibraryScreens.answerRename("Ann");
        waitFor(() -> rows(tab(main, 2)).equals(Arrays.asList("Ann")));
        assertEquals("Ann", tag(b).getFirst(FieldKey.ARTIST));
        assertEquals(2, LibraryScreens.tracksOf(2, "Ann"));
        // After the album and artist merges, the track list still holds both tracks, with a
        // keeping its new title.
        assertEquals(new HashSet<>(Arrays.asList("Omega", "Beta")), new HashSet<>(rows(tab(main, 0))));
    }
}
