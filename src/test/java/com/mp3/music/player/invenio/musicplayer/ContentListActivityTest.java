/*
 * Drives the main screen's album and artist tabs into the content screen and back. A row tap
 * starts that screen for a result, and the test builds the screen from the started intent. It then
 * checks the screen's rows, title, header image, search and sort dialog. Finally it hands a result
 * code to the main screen and checks that the tabs change.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.row;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.rows;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.tab;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric only records the start, so the screen is built and set up here from the recorded
     * intent. Request code 2 is asserted first so the result sent back later matches that request.
     */
    private ContentListActivity open(AudioListActivity main, RecyclerView list, String name) {
        row(list, name).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, forResult.requestCode);
        return Robolectric.buildActivity(ContentListActivity.class, forResult.intent).setup().get();
    }

    /** Tapping an album or an artist opens its screen with its tracks, searchable; its result reaches the lists. */
    @Test
    public void albumAndArtistScreensListTheirTracksAndReportBack() throws Exception {
        File dir = tmp.newFolder("Music");
        // Backdating a.mp3 by 100 s makes Gamma (c.mp3, just written) newer than Alpha, so the two
        // album tracks swap places once the date-newest-first sort is chosen.
        TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First").setLastModified(System.currentTimeMillis() - 100000);
        TestMusic.track(dir, "b.mp3", "Beta", "Bob", "Second");
        TestMusic.track(dir, "c.mp3", "Gamma", "Ann", "First");
        TestMusic.mediaStore(dir);
        // The rows below expect this mode to give name order, A to Z.
        GlobalPreferences.getInstance().setTracksSortMode(1);
        AudioListActivity main = LibraryScreens.start();

        // Tab 1 lists albums. First holds a.mp3 and c.mp3, so its screen should reach two rows.
        ContentListActivity album = open(main, tab(main, 1), "First");
        RecyclerView tracks = album.findViewById(R.id.listView);
        // The rows come from a load off the main thread, so the count is polled before the names
        // are compared.
        waitFor(() -> rows(tracks).size() == 2);
        assertEquals(Arrays.asList("Alpha", "Gamma"), rows(tracks));
        assertEquals("First", ((CollapsingToolbarLayout) album.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        // The header image can arrive after the rows, so it gets its own wait.
        waitFor(() -> ((ImageView) album.findViewById(R.id.imTitle)).getDrawable() != null);
        // The query matches regardless of case: GAM keeps only Gamma. The empty query that follows
        // brings both rows back before sorting.
        LibraryScreens.search(album, "GAM");
        assertEquals(Arrays.asList("Gamma"), rows(tracks));
        LibraryScreens.search(album, "");
        // its sort dialog: by date, newest first
        album.onOptionsItemSelected(((Toolbar) album.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_servmenu));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // The choice is picked by position 1, so reordering the dialog's choices breaks this step.
        sort.getListView().performItemClick(null, 1, 1);
        sort.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Gamma", "Alpha"), rows(tracks));
        album.finish();

        // Tab 2 lists artists. Bob owns only b.mp3, so one row is expected.
        ContentListActivity artist = open(main, tab(main, 2), "Bob");
        RecyclerView artistTracks = artist.findViewById(R.id.listView);
        waitFor(() -> rows(artistTracks).size() == 1);
        assertEquals(Arrays.asList("Beta"), rows(artistTracks));
        assertEquals("Bob", ((CollapsingToolbarLayout) artist.findViewById(R.id.collapsing_toolbar)).getTitle().toString());

        // the screen reports its entity emptied (-2): the list drops it
        artist.setResult(-2);
        artist.finish();
        // A result is not routed back on finish here, so -2 is handed to the main screen directly.
        // The artist screen's intent matches it to the request started in open.
        shadowOf(main).receiveResult(artist.getIntent(), -2, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Bob leaves the artists tab and Ann remains, while the tracks tab still shows all three
        // files, so dropping the entity leaves its tracks in the library.
        assertEquals(Arrays.asList("Ann"), rows(tab(main, 2)));
        assertEquals(3, rows(tab(main, 0)).size());
    }
}
