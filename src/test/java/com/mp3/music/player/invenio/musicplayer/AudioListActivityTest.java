/*
 * Checks the main library screen on three tagged tracks: its tabs and covers, the search, the sort
 * dialog, the multi-select bar, the file explorer round trip and the drawer refresh. Before each
 * test, library writes Alpha, Beta and gamma (artists Ann and Bob, albums First and Second) into a
 * temporary Music folder, registers them through TestMusic.mediaStore and fixes the sort mode.
 * Each test starts the screen with LibraryScreens.start and reads rows through LibraryScreens.rows
 * and tab. Asynchronous work is either polled with waitFor or, in the explorer test, made to run
 * inline.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.rows;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.tab;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The scanned Music folder; the drawer test adds a fourth track to it after the screen has
     * started.
     */
    private File dir;

    @Before
    public void library() throws Exception {
        dir = tmp.newFolder("Music");
        TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First");
        TestMusic.track(dir, "b.mp3", "Beta", "Bob", "Second");
        TestMusic.track(dir, "c.mp3", "gamma", "Ann", "First");
        TestMusic.mediaStore(dir);
        // Fixed before every start, so the track order asserted in the first tests does not depend
        // on an earlier setting.
        GlobalPreferences.getInstance().setTracksSortMode(1);
    }

    private static HashSet<String> set(String... names) {
        // Album and artist rows are compared as sets, since these tests fix no order for those
        // tabs.
        return new HashSet<>(Arrays.asList(names));
    }

    /** The height of the picture a row shows. */
    private static int imageHeight(RecyclerView list, String name) {
        Drawable image = ((ImageView) LibraryScreens.row(list, name).findViewById(R.id.imTitle)).getDrawable();
        // Returns -1 while no bitmap is shown, so waitFor keeps polling instead of failing on a
        // cast.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getHeight() : -1;
    }

    /** The main screen's tabs list what the scan found, grouped by album and by artist, with the embedded covers. */
    @Test
    public void tabsListTheScannedTracksAlbumsAndArtists() throws Exception {
        // a 5x5 cover in Alpha, the album's first track
        File png = tmp.newFile("cover.png");
        // A 5-pixel height tells the embedded cover apart from the 96-pixel picture that rows
        // without a cover show.
        ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        AudioFile audio = AudioFileIO.read(new File(dir, "a.mp3"));
        audio.getTag().setField(ArtworkFactory.createArtworkFromFile(png));
        audio.commit();
        AudioListActivity main = LibraryScreens.start();

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Tracks", tabs.getTabAt(0).getText().toString());
        assertEquals("Albums", tabs.getTabAt(1).getText().toString());
        assertEquals("Artists", tabs.getTabAt(2).getText().toString());
        // Only the tracks tab is checked in order; it follows the sort mode set in library.
        assertEquals(Arrays.asList("Alpha", "Beta", "gamma"), rows(tab(main, 0)));
        assertEquals(set("First", "Second"), new HashSet<>(rows(tab(main, 1))));
        assertEquals(set("Ann", "Bob"), new HashSet<>(rows(tab(main, 2))));
        // Covers load asynchronously; the album First shows Alpha's cover even though gamma, also
        // on First, has none.
        waitFor(() -> imageHeight(tab(main, 0), "Alpha") == 5 && imageHeight(tab(main, 1), "First") == 5);
        assertEquals(96, imageHeight(tab(main, 0), "Beta"));
        assertEquals(96, imageHeight(tab(main, 1), "Second"));
    }

    /** The search filters the lists by name, whatever the case typed; clearing it lists all again. */
    @Test
    public void searchFiltersTheListsAndClearingShowsAll() throws Exception {
        AudioListActivity main = LibraryScreens.start();

        // "MM" matches only "gamma", whatever the case; "sec" matches the album Second and no
        // artist, so the artists tab is empty.
        LibraryScreens.search(main, "MM");
        assertEquals(Arrays.asList("gamma"), rows(tab(main, 0)));
        LibraryScreens.search(main, "sec");
        assertEquals(Arrays.asList("Second"), rows(tab(main, 1)));
        assertEquals(0, rows(tab(main, 2)).size());
        // An empty query lists everything again: 3 tracks and 2 artists.
        LibraryScreens.search(main, "");
        assertEquals(3, rows(tab(main, 0)).size());
        assertEquals(2, rows(tab(main, 2)).size());
    }

    /** The sort dialog re-sorts the current tab, and the choice outlives the screen and the scan. */
    @Test
    public void sortDialogReordersAndTheChoiceIsRemembered() throws Exception {
        AudioListActivity main = LibraryScreens.start();
        LibraryScreens.sortBy(main, R.id.alp_desc);

        // Descending by name: gamma, Beta, Alpha.
        assertEquals(Arrays.asList("gamma", "Beta", "Alpha"), rows(tab(main, 0)));
        // The choice is stored under the key "ltr_s_m", where a later scan can read it back.
        assertEquals(4, GlobalPreferences.getInstance().getPreferences().getInt("ltr_s_m", 0));
        main.finish();
        // a later start scans again with the remembered order
        com.mp3.music.player.invenio.RingtoneApplication.getApplicationInstance().getDataLoaderInstance().loadMediaData(null, -1, null, false);
        AudioListActivity again = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        waitFor(() -> again.adapter.checkItemById(0) != null);
        assertEquals(Arrays.asList("gamma", "Beta", "Alpha"), rows(tab(again, 0)));
    }

    /** A long press starts multi-select, taps toggle rows, the bar counts them, select all and close work. */
    @Test
    public void multiSelectCountsRowsSelectsAllAndCloses() throws Exception {
        AudioListActivity main = LibraryScreens.start();
        RecyclerView tracks = tab(main, 0);
        View bar = main.findViewById(R.id.floating_multiselect_control_view);
        TextView count = main.findViewById(R.id.multiselect_items_selected);

        // The long press opens the bar with Alpha already selected; each later tap toggles a row,
        // and the label counts them as "Tracks (n)".
        LibraryScreens.row(tracks, "Alpha").performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Tracks (1)", count.getText().toString());
        LibraryScreens.row(tracks, "Beta").performClick();
        assertEquals("Tracks (2)", count.getText().toString());
        LibraryScreens.row(tracks, "Beta").performClick();
        assertEquals("Tracks (1)", count.getText().toString());
        // Select all counts all 3 tracks, including the one already selected.
        main.findViewById(R.id.select_all).performClick();
        assertEquals("Tracks (3)", count.getText().toString());
        // the absent modules' group buttons stay out of sight
        assertFalse(main.findViewById(R.id.delete_multichecked_group).isShown());
        assertFalse(main.findViewById(R.id.add_to_playlist_multichecked_group).isShown());

        main.findViewById(R.id.close_multiselect).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.adapter.inMulticheckedMode());
        // swiping to another tab ends it too
        LibraryScreens.row(tracks, "Alpha").performLongClick();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(main.adapter.inMulticheckedMode());
    }

    /** What the file explorer deletes shows in the tabs once it returns. */
    @Test
    public void fileExplorerResultsReachTheTabs() throws Exception {
        AudioListActivity main = LibraryScreens.start();
        // "file details", then the explorer's long press "delete" on the file
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // file_details starts FileManagerActivity for a result; its intent is used both to build
        // the explorer and later to return the result.
        LibraryScreens.pick(tab(main, 0), "Beta", R.id.file_details);
        ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
        FileManagerActivity explorer = Robolectric.buildActivity(FileManagerActivity.class, details.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = explorer.findViewById(R.id.fex_list);
        int position = 0;
        // Walks the explorer's rows until it finds the one whose path ends in b.mp3.
        while (!((String) files.getAdapter().getItem(position)).endsWith("b.mp3"))
            position++;
        files.getOnItemLongClickListener().onItemLongClick(files, null, position, position);
        // The long-press menu's second item is the delete; the following click confirms it in the
        // dialog that opens next.
        LibraryScreens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hands the explorer's result code back to the main screen as if it had returned, after
        // which the tracks tab no longer lists Beta.
        shadowOf(main).receiveResult(details.intent, shadowOf(explorer).getResultCode(), null);
        assertEquals(Arrays.asList("Alpha", "gamma"), rows(tab(main, 0)));
    }

    /** The drawer's "refresh all music data" scans again and every tab shows the new music. */
    @Test
    public void drawerRefreshRescansIntoEveryTab() throws Exception {
        AudioListActivity main = LibraryScreens.start();
        // Delta is written after the start, so only a rescan can list it.
        TestMusic.track(dir, "d.mp3", "Delta", "Dora", "Third");

        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertEquals("Refresh all music data", drawer.getMenu().findItem(R.id.nav_refresh).getTitle().toString());
        // Selecting the menu item directly runs the refresh without opening the drawer.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_refresh));

        // The rescan is asynchronous, so this polls until Delta appears before checking all three
        // tabs.
        waitFor(() -> rows(tab(main, 0)).contains("Delta"));
        assertEquals(4, rows(tab(main, 0)).size());
        assertEquals(set("First", "Second", "Third"), new HashSet<>(rows(tab(main, 1))));
        assertEquals(set("Ann", "Bob", "Dora"), new HashSet<>(rows(tab(main, 2))));
    }
}
