/*
 * Plays tracks through the bound MusicService and reads the effects back. It checks the service
 * state, the single bar inside player_holder, the row that shows the equalizer, and the foreground
 * notification. writeMusic writes four tracks and sets a date-descending track sort. start, which
 * each test calls first, fills the fields and gives ShadowMediaPlayer each track's duration.
 * stopPlayer releases the service after every test. Time moves only when idle advances the main
 * looper, which is how playback progress, track ends and posted UI updates are reached.
 */
package com.mp3.music.player.invenio.musicplayer;

import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.row;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.rows;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.tab;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.BuildConfig;
import com.mp3.music.player.invenio.MusicService;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A tap in a list plays the track through the bound MusicService; the player bar, the
 * playing row and the notification follow it. ShadowMediaPlayer stands in for the audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    /**
     * Filled by start; a test must call start before touching app, service or activity.
     */
    private RingtoneApplication app;
    private MusicService service;
    private AudioListActivity activity;

    @Before
    public void writeMusic() throws Exception {
        dir = tmp.newFolder("Music");
        // the tracks tab lists the newest first: Alpha, Bravo, Charlie, Delta
        long now = System.currentTimeMillis() / 1000 * 1000;
        TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First").setLastModified(now);
        TestMusic.track(dir, "b.mp3", "Bravo", "Ann", "First").setLastModified(now - 10000);
        TestMusic.track(dir, "c.mp3", "Charlie", "Bob", "Second").setLastModified(now - 20000);
        TestMusic.track(dir, "d.mp3", "Delta", "Bob", "Second").setLastModified(now - 30000);
        TestMusic.mediaStore(dir);
        // Alpha and Bravo share album First and artist Ann; Charlie and Delta share Second and
        // Bob. The bar's artist text and the album screen test rely on these pairs.
        GlobalPreferences.getInstance().setTracksSortMode(DataLoader.SORT_MODE_DATE_DESC);
    }

    /** The app's start; the host's part: each file's duration for the media player stand-in. */
    private void start() throws Exception {
        activity = LibraryScreens.start();
        app = RingtoneApplication.getApplicationInstance();
        // ShadowMediaPlayer needs a MediaInfo for each data source it is asked to open. The
        // duration comes from the scan, so the simulated track ends exactly when the scanned
        // length says.
        for (LocalTrack track : app.getDataLoaderInstance().getFullSongList()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(track.getDirectUri())),
                    new ShadowMediaPlayer.MediaInfo((int) track.duration, 0));
        }
        service = (MusicService) app.getMusicServiceHelper().getMusicService();
    }

    @After
    public void stopPlayer() {
        // Tests that fail before start leave service null, so nothing is released.
        if (service != null) {
            service.releaseObjects(0);
        }
    }

    @Test
    public void tapPlaysTrackAndBarAndRowFollowIt() throws Exception {
        start();
        // Bravo is second in the list, so it has a neighbour on each side for next and previous.
        tap(tracks(), "Bravo");
        assertTrue(service.isPlaying());
        assertEquals("Bravo", service.getSong().getName());
        assertBar(activity, "Bravo", "Ann");
        assertMarkedRow(tracks(), "Bravo");

        // One second of looper time lets the media player advance and the bar's progress bar
        // update.
        idle(1000);
        assertTrue(service.getPlaybackPosition() > 0);
        assertTrue(((ProgressBar) bar(activity).findViewById(R.id.songProgress)).getProgress() > 0);
    }

    @Test
    public void barButtonsPauseResumeAndMove() throws Exception {
        start();
        tap(tracks(), "Bravo");
        idle(300);
        bar(activity).findViewById(R.id.btn_play).performClick();
        idle(0);
        assertFalse(service.isPlaying());
        // The paused position is kept so that resuming can be shown to continue from it rather
        // than restart at zero.
        int position = service.getPlaybackPosition();
        assertTrue(position > 0);

        bar(activity).findViewById(R.id.btn_play).performClick();
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals("Bravo", service.getSong().getName());
        assertTrue(service.getPlaybackPosition() >= position);

        // Next follows list order, Bravo to Charlie, and the bar and row mark move with it.
        bar(activity).findViewById(R.id.btn_next).performClick();
        idle(0);
        assertTrue(service.isPlaying());
        assertBar(activity, "Charlie", "Bob");
        assertMarkedRow(tracks(), "Charlie");

        bar(activity).findViewById(R.id.btn_prev).performClick();
        idle(0);
        assertBar(activity, "Bravo", "Ann");
        // tapping the playing track pauses it
        tap(tracks(), "Bravo");
        assertFalse(service.isPlaying());
    }

    @Test
    public void barSettingsOpensTheTrackMenuOfThePlayingTrack() throws Exception {
        start();
        tap(tracks(), "Charlie");
        // The settings button on the bar opens the popup for the playing track, Charlie, not for
        // any tapped row.
        bar(activity).findViewById(R.id.trackSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        for (int id : new int[]{R.id.menu_tag_edit, R.id.menu_rename, R.id.menu_lyrics, R.id.file_details}) {
            assertTrue(popup.getMenu().findItem(id).isVisible());
        }
        // File details opens the file manager at c.mp3, the playing track's own file.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.file_details));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(dir, "c.mp3").getPath(), intent.getStringExtra(FileManagerActivity.EXTRA_LOCATION));
    }

    @Test
    public void notificationActionsDriveThePlayerAndCloseRemovesTheBar() throws Exception {
        start();
        tap(tracks(), "Bravo");
        // The action indices used below are 0 previous, 1 play-pause, 2 next, 3 close. The
        // notification is read again before each later fire because the service may have replaced
        // it.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(BuildConfig.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("Bravo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, notification.actions.length);

        fire(notification, 1); // play-pause
        assertFalse(service.isPlaying());
        fire(shadowOf(service).getLastForegroundNotification(), 1);
        assertTrue(service.isPlaying());
        fire(shadowOf(service).getLastForegroundNotification(), 2); // next
        assertEquals("Charlie", service.getSong().getName());
        assertBar(activity, "Charlie", "Bob");
        fire(shadowOf(service).getLastForegroundNotification(), 0); // previous
        assertEquals("Bravo", service.getSong().getName());

        fire(shadowOf(service).getLastForegroundNotification(), 3); // close
        assertFalse(service.isPlaying());
        assertNull(service.getSong());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The bar is gone entirely, so bar(), which asserts exactly one child, cannot be used
        // here.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.player_holder)).getChildCount());

        // a new tap brings the bar back
        tap(tracks(), "Delta");
        assertTrue(service.isPlaying());
        assertBar(activity, "Delta", "Bob");
    }

    @Test
    public void endOfTrackStartsTheNextOneAndTheLastStops() throws Exception {
        start();
        tap(tracks(), "Charlie");
        // Idling for the track's duration plus 100 ms runs Charlie to its end, and the service
        // moves on to Delta. The second wait ends Delta, the last row; it stays current but stops
        // playing.
        idle((int) service.getSong().duration + 100);
        assertEquals("Delta", service.getSong().getName());
        assertTrue(service.isPlaying());
        assertBar(activity, "Delta", "Bob");
        assertMarkedRow(tracks(), "Delta");

        idle((int) service.getSong().duration + 100);
        assertEquals("Delta", service.getSong().getName());
        assertFalse(service.isPlaying());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() throws Exception {
        start();
        tap(tracks(), "Alpha");
        // At Alpha, the first row, playPrevSong returns false and keeps Alpha. At Delta, the last
        // row, playNextSong returns false and keeps playing.
        assertFalse(app.getMusicServiceHelper().playPrevSong());
        assertEquals("Alpha", service.getSong().getName());

        tap(tracks(), "Delta");
        assertFalse(app.getMusicServiceHelper().playNextSong());
        assertEquals("Delta", service.getSong().getName());
        assertTrue(service.isPlaying());
    }

    @Test
    public void whileSearchingTheFilteredListIsTheQueue() throws Exception {
        start();
        // The query l matches Alpha, Charlie and Delta but not Bravo, so the queue handed to the
        // service has three tracks.
        LibraryScreens.search(activity, "l");
        tap(tracks(), "Alpha");
        assertEquals(3, service.getCurrentTrackList().size());
        // Bravo has no "l": next skips it
        assertTrue(app.getMusicServiceHelper().playNextSong());
        idle(0);
        assertEquals("Charlie", service.getSong().getName());
        assertMarkedRow(tracks(), "Charlie");

        // the search cleared while playing: the whole list is the queue again
        LibraryScreens.search(activity, "");
        // Clearing the query while playing widens the queue to four. Previous from Charlie
        // therefore reaches Bravo, which the filtered queue lacked.
        assertEquals(4, service.getCurrentTrackList().size());
        assertTrue(app.getMusicServiceHelper().playPrevSong());
        idle(0);
        assertEquals("Bravo", service.getSong().getName());
    }

    @Test
    public void pauseAndResumeWhileSearchingRefreshOnlyThePlayingRow() throws Exception {
        start();
        LibraryScreens.search(activity, "l");
        RecyclerView list = tracks();
        tap(list, "Charlie");
        // The filtered rows are Alpha, Charlie, Delta, so shown is 1, while Charlie sits at 2 in
        // the full list.
        final int shown = rows(list).indexOf("Charlie");
        final List<Integer> changed = new ArrayList<>();
        // Overriding the three-argument form catches every item-range change, with or without a
        // payload, since RecyclerView routes both through it.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                changed.add(positionStart);
            }
        });
        bar(activity).findViewById(R.id.btn_play).performClick();
        idle(0);
        bar(activity).findViewById(R.id.btn_play).performClick();
        idle(0);
        assertTrue(service.isPlaying());
        assertFalse(changed.isEmpty());
        for (int position : changed) {
            // Each refresh must target the filtered position 1, not 2 from the full list.
            assertEquals(shown, position);
        }
        assertMarkedRow(list, "Charlie");
    }

    @Test
    public void albumScreenPlaysTheAlbumsTracks() throws Exception {
        start();
        // Album Second holds Charlie and Delta, so its screen shows two rows and the queue has two
        // tracks.
        row(tab(activity, 1), "Second").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ContentListActivity album = Robolectric.buildActivity(ContentListActivity.class, intent).setup().get();
        RecyclerView rows = album.findViewById(R.id.listView);
        waitFor(() -> rows(rows).size() == 2);
        tap(rows, "Charlie");
        assertTrue(service.isPlaying());
        assertBar(album, "Charlie", "Bob");
        assertMarkedRow(rows, "Charlie");
        assertEquals(2, service.getCurrentTrackList().size());
        // Next stays inside the album's queue and reaches Delta on the album screen.
        assertTrue(app.getMusicServiceHelper().playNextSong());
        idle(0);
        assertEquals("Delta", service.getSong().getName());
        assertMarkedRow(rows, "Delta");
    }

    @Test
    public void unreadableTrackIsReportedAndAnotherTapStillPlays() throws Exception {
        start();
        // Index 1 of the full list is Bravo under date descending.
        LocalTrack bravo = app.getDataLoaderInstance().getFullSongList().get(1);
        // Registering an IOException for Bravo's source makes the player fail when it opens that
        // file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(bravo.getDirectUri())), new IOException("unreadable"));
        tap(tracks(), "Bravo");
        assertFalse(service.isPlaying());
        assertFalse(service.isPreparingNow());
        assertEquals(app.getString(R.string.error_open_file), ShadowToast.getTextOfLatestToast());
        // "none" matches no row, so every row must show its image, meaning no row is marked as
        // playing.
        assertMarkedRow(tracks(), "none");

        tap(tracks(), "Charlie");
        assertTrue(service.isPlaying());
        assertBar(activity, "Charlie", "Bob");
    }

    @Test
    public void wmaGoesThroughExoPlayerOnlyWhenTheSystemPlayerCannot() throws Exception {
        // a .wma file, the oldest (its content is MP3, which ExoPlayer reads as well)
        File wma = new File(dir, "w.wma");
        // The MP3 resource is copied under a .wma name, so only the extension differs from the
        // other tracks.
        try (InputStream in = TestMusic.class.getResourceAsStream("/silence.mp3")) {
            Files.copy(in, wma.toPath());
        }
        // This fixed, much older time puts w last in date-descending order.
        wma.setLastModified(1000000000000L);
        start();
        // the start's probe found that the system player here can't read its WMA sample
        assertEquals(-1, ApplicationPrefrences.getInstance().getSupportsWMA());
        // With WMA support at -1, the tap routes w to ExoPlayer. Playing is awaited rather than
        // read after one idle.
        tap(tracks(), "w");
        assertTrue(service.isUseExoPlayer());
        waitFor(service::isPlaying);
        assertEquals("w", service.getSong().getName());
        assertTrue(service.getDuration() > 900);

        // Support set to 1 sends w to the native player. Alpha is tapped first because tapping the
        // track already playing would pause it instead.
        ApplicationPrefrences.getInstance().setSupportsWMA(1);
        tap(tracks(), "Alpha");
        tap(tracks(), "w");
        assertEquals("w", service.getSong().getName());
        assertTrue(service.isUseNativePlayer());
    }

    // helpers

    private RecyclerView tracks() {
        // Tab 0 is the tracks tab, in date-descending order.
        return tab(activity, 0);
    }

    private static void tap(RecyclerView list, String title) {
        row(list, title).performClick();
        // idle(0) runs the work the tap posted to the main looper without moving the clock.
        idle(0);
    }

    private static View bar(Activity activity) {
        ViewGroup holder = activity.findViewById(R.id.player_holder);
        // Exactly one child is expected in the holder while a track is loaded; the close test
        // checks for zero separately.
        assertEquals(1, holder.getChildCount());
        return holder.getChildAt(0);
    }

    private static void assertBar(Activity activity, String title, String artist) {
        assertEquals(title, ((TextView) bar(activity).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(artist, ((TextView) bar(activity).findViewById(R.id.tvArtist)).getText().toString());
    }

    /**
     * The playing row shows the equalizer in place of its image; the other rows show their image.
     */
    private static void assertMarkedRow(RecyclerView list, String title) {
        // Pending row updates run before the rows are measured and read.
        idle(0);
        List<String> names = rows(list);
        for (int i = 0; i < names.size(); i++) {
            // The row with the title hides its image (GONE) for the equalizer, and every other row
            // keeps it VISIBLE.
            assertEquals(names.get(i), names.get(i).equals(title) ? View.GONE : View.VISIBLE,
                    list.getChildAt(i).findViewById(R.id.imTitle).getVisibility());
        }
    }

    /** The host's part: the notification's action reaches the service. */
    private void fire(Notification notification, int action) {
        // The pending intent is not sent; the intent saved in it is delivered to onStartCommand
        // directly, as the system would.
        Intent intent = shadowOf(notification.actions[action].actionIntent).getSavedIntent();
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /** Lets the clock (and the media player stand-in) run for the time given. */
    private static void idle(int millis) {
        // The main looper is paused, so this advances its clock and runs everything due within
        // that time, including ShadowMediaPlayer's progress and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
