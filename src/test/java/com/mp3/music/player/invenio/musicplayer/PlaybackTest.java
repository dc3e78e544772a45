package com.mp3.music.player.invenio.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.mp3.music.player.invenio.LaunchActivity;
import com.mp3.music.player.invenio.MusicService;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.fileexplorer.FileManagerActivity;
import com.mp3.music.player.invenio.musicplayer.adapters.AlbumViewAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.ContentViewAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.TrackViewAdapter;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 6: a tap in a list plays the track through the bound MusicService; the player bar, the
 * playing row and the notification follow it. The host's part: Robolectric creates no bound
 * service by itself, so the test hands the binder of a created MusicService to the app's bind,
 * and ShadowMediaPlayer stands in for the audio device with each file's duration.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RingtoneApplication app;
    private MusicService service;
    private AudioListActivity activity;

    @Before
    public void startApp() throws Exception {
        File dir = tmp.newFolder("Music");
        // the tracks tab lists the newest first: Alpha, Bravo, Charlie, Delta
        long now = System.currentTimeMillis() / 1000 * 1000;
        TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First").setLastModified(now);
        TestMusic.track(dir, "b.mp3", "Bravo", "Ann", "First").setLastModified(now - 10000);
        TestMusic.track(dir, "c.mp3", "Charlie", "Bob", "Second").setLastModified(now - 20000);
        TestMusic.track(dir, "d.mp3", "Delta", "Bob", "Second").setLastModified(now - 30000);
        TestMusic.mediaStore(dir);
        app = (RingtoneApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 1000 && next == null; i++) {
            Thread.sleep(10);
            idle();
            next = shadowOf(launch).getNextStartedActivity();
        }
        assertNotNull("the start reached the main screen", next);
        for (LocalTrack track : app.getDataLoaderInstance().getFullSongList()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(track.getDirectUri())),
                    new ShadowMediaPlayer.MediaInfo((int) track.duration, 0));
        }
        activity = Robolectric.buildActivity(AudioListActivity.class, next).setup().get();
        idle();
    }

    @After
    public void stopPlayer() {
        service.releaseObjects(0);
    }

    @Test
    public void tapPlaysTrackAndBarAndRowFollowIt() {
        tap(tracks(), "Bravo");
        assertTrue(service.isPlaying());
        assertEquals("Bravo", service.getSong().getName());
        assertBar(activity, "Bravo", "Ann");
        assertMarkedRow(tracks(), "Bravo");

        idleFor(1000);
        assertEquals("Bravo", service.getSong().getName());
        assertTrue(service.getPlaybackPosition() > 0);
        assertTrue(((ProgressBar) bar(activity).findViewById(R.id.songProgress)).getProgress() > 0);
    }

    @Test
    public void barButtonsPauseResumeAndMove() {
        tap(tracks(), "Bravo");
        idleFor(300);
        bar(activity).findViewById(R.id.btn_play).performClick();
        idle();
        assertFalse(service.isPlaying());
        int position = service.getPlaybackPosition();
        assertTrue(position > 0);

        bar(activity).findViewById(R.id.btn_play).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Bravo", service.getSong().getName());
        assertTrue(service.getPlaybackPosition() >= position);

        bar(activity).findViewById(R.id.btn_next).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertBar(activity, "Charlie", "Bob");
        assertMarkedRow(tracks(), "Charlie");

        bar(activity).findViewById(R.id.btn_prev).performClick();
        idle();
        assertBar(activity, "Bravo", "Ann");
        // tapping the playing track pauses it
        tap(tracks(), "Bravo");
        assertFalse(service.isPlaying());
    }

    @Test
    public void barSettingsOpensTheTrackMenuOfThePlayingTrack() {
        tap(tracks(), "Charlie");
        bar(activity).findViewById(R.id.trackSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        for (int id : new int[]{R.id.menu_tag_edit, R.id.menu_rename, R.id.menu_lyrics, R.id.file_details}) {
            assertTrue(popup.getMenu().findItem(id).isVisible());
        }
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.file_details));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(service.getSong().getPath(), intent.getStringExtra(FileManagerActivity.EXTRA_LOCATION));
    }

    @Test
    public void notificationActionsDriveThePlayerAndCloseRemovesTheBar() {
        tap(tracks(), "Bravo");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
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
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.player_holder)).getChildCount());
    }

    @Test
    public void endOfTrackStartsTheNextOneAndTheLastStops() {
        tap(tracks(), "Charlie");
        idleFor((int) service.getSong().duration + 100);
        assertEquals("Delta", service.getSong().getName());
        assertTrue(service.isPlaying());
        assertBar(activity, "Delta", "Bob");
        assertMarkedRow(tracks(), "Delta");

        idleFor((int) service.getSong().duration + 100);
        assertEquals("Delta", service.getSong().getName());
        assertFalse(service.isPlaying());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() {
        tap(tracks(), "Alpha");
        assertFalse(app.getMusicServiceHelper().playPrevSong());
        assertEquals("Alpha", service.getSong().getName());

        tap(tracks(), "Delta");
        assertFalse(app.getMusicServiceHelper().playNextSong());
        assertEquals("Delta", service.getSong().getName());
        assertTrue(service.isPlaying());
    }

    @Test
    public void whileSearchingTheFilteredListIsTheQueue() {
        activity.queryTextListener.onQueryTextChange("l");
        idle();
        tap(tracks(), "Alpha");
        assertEquals(3, service.getCurrentTrackList().size());
        // Bravo has no "l": next skips it
        assertTrue(app.getMusicServiceHelper().playNextSong());
        idle();
        assertEquals("Charlie", service.getSong().getName());
        assertMarkedRow(tracks(), "Charlie");

        // the search cleared while playing: the whole list is the queue again
        activity.queryTextListener.onQueryTextChange("");
        idle();
        assertEquals(4, service.getCurrentTrackList().size());
        assertTrue(app.getMusicServiceHelper().playPrevSong());
        idle();
        assertEquals("Bravo", service.getSong().getName());
    }

    @Test
    public void pauseAndResumeWhileSearchingRefreshOnlyThePlayingRow() {
        activity.queryTextListener.onQueryTextChange("l");
        idle();
        RecyclerView list = tracks();
        tap(list, "Charlie");
        final int shown = list.getChildAdapterPosition(row(list, "Charlie"));
        final List<Integer> changed = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                changed.add(positionStart);
            }
        });
        bar(activity).findViewById(R.id.btn_play).performClick();
        idle();
        bar(activity).findViewById(R.id.btn_play).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertFalse(changed.isEmpty());
        for (int position : changed) {
            assertEquals(shown, position);
        }
        assertMarkedRow(list, "Charlie");
    }

    @Test
    public void albumScreenPlaysTheAlbumsTracks() {
        activity.viewPager.setCurrentItem(1);
        idle();
        tap(list(activity, AlbumViewAdapter.class), "Second");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentListActivity.class.getName(), intent.getComponent().getClassName());
        ContentListActivity album = Robolectric.buildActivity(ContentListActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && list(album, ContentViewAdapter.class).getChildCount() < 2; i++) {
            idleFor(10);
        }
        RecyclerView rows = list(album, ContentViewAdapter.class);
        tap(rows, "Charlie");
        assertTrue(service.isPlaying());
        assertBar(album, "Charlie", "Bob");
        assertMarkedRow(rows, "Charlie");
        assertEquals(2, service.getCurrentTrackList().size());
        assertTrue(app.getMusicServiceHelper().playNextSong());
        idle();
        assertEquals("Delta", service.getSong().getName());
        assertMarkedRow(rows, "Delta");
        // the album ends here
        assertFalse(app.getMusicServiceHelper().playNextSong());
    }

    @Test
    public void unreadableTrackIsReportedAndAnotherTapStillPlays() throws Exception {
        LocalTrack bravo = app.getDataLoaderInstance().getFullSongList().get(1);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(bravo.getDirectUri())), new IOException("unreadable"));
        tap(tracks(), "Bravo");
        assertFalse(service.isPlaying());
        assertFalse(service.isPreparingNow());
        assertEquals(app.getString(R.string.error_open_file), ShadowToast.getTextOfLatestToast());
        assertMarkedRow(tracks(), "none");

        tap(tracks(), "Charlie");
        assertTrue(service.isPlaying());
        assertBar(activity, "Charlie", "Bob");
    }

    @Test
    public void wmaGoesThroughExoPlayerOnlyWhenTheSystemPlayerCannot() throws Exception {
        // a .wma entry over the first track's media: its name picks the player, its content plays
        LocalTrack alpha = app.getDataLoaderInstance().getFullSongList().get(0);
        LocalTrack wma = new LocalTrack(alpha.getLongId(), "Windows", new File(tmp.getRoot(), "w.wma").getPath());
        ApplicationPrefrences.getInstance().setSupportsWMA(1);
        service.playSong(4, wma);
        assertTrue(service.isUseNativePlayer());

        ApplicationPrefrences.getInstance().setSupportsWMA(-1);
        service.playSong(4, wma);
        assertTrue(service.isUseExoPlayer());
        for (int i = 0; i < 300 && service.isPreparingNow(); i++) {
            Thread.sleep(10);
            idleFor(50);
        }
        assertTrue(service.isPlaying());
        assertTrue(service.getDuration() > 900);
    }

    // helpers

    private RecyclerView tracks() {
        return list(activity, TrackViewAdapter.class);
    }

    private static void tap(RecyclerView list, String title) {
        row(list, title).performClick();
        idle();
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static RecyclerView list(Activity activity, Class<?> adapterClass) {
        RecyclerView found = find(activity.getWindow().getDecorView(), adapterClass);
        assertNotNull(found);
        return found;
    }

    private static RecyclerView find(View view, Class<?> adapterClass) {
        if (view instanceof RecyclerView && adapterClass.isInstance(((RecyclerView) view).getAdapter()) && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapterClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View bar(Activity activity) {
        ViewGroup holder = activity.findViewById(R.id.player_holder);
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
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            boolean playing = hasText(child, title);
            assertEquals(title + " row " + i, playing ? View.GONE : View.VISIBLE, child.findViewById(R.id.imTitle).getVisibility());
        }
    }

    private void fire(Notification notification, int action) {
        Intent intent = shadowOf(notification.actions[action].actionIntent).getSavedIntent();
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
