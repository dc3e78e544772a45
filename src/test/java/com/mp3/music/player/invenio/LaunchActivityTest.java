/*
 * Drives LaunchActivity under Robolectric through its start-up jobs. Before each test, library()
 * writes one tagged MP3 into a temporary Music folder, registers the media store over it and binds
 * MusicService, so a finished load shows exactly one song. The helper started() polls the
 * activity's started intents until one targets the wanted class. The tests then follow the storage
 * permission through refusal and a grant in the settings, a progress dialog fed from another
 * thread, and the root-access prompt for an unreadable SD card, whose shared state is restored
 * afterwards.
 */
package com.mp3.music.player.invenio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp3.music.player.invenio.musicplayer.AudioListActivity;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.LibraryScreens;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.utils.StorageHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start's own jobs: the storage permission asked, refused and granted from the settings; the
 * root-access prompt for an SD card that can't be read.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * The same array is passed to onRequestPermissionsResult and to grantPermissions, so only
     * write access to external storage is refused or granted.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RingtoneApplication app;

    @Before
    public void library() throws Exception {
        File dir = tmp.newFolder("Music");
        // A single track, so the final song count of a completed load is 1.
        TestMusic.track(dir, "a.mp3", "Alpha", "Ann", "First");
        TestMusic.mediaStore(dir);
        app = (RingtoneApplication) RuntimeEnvironment.getApplication();
        // Robolectric binds nothing by default; registering this binder lets the app's bindService
        // reach a real MusicService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.buildService(MusicService.class).create().get().onBind(null));
    }

    /** Waits until the activity starts the given one, and returns the intent it started it with. */
    private static IntentForResult started(final Activity from, final Class<?> to) throws Exception {
        // A one-element array, because the lambda can't assign to a local variable but can fill
        // this slot.
        final IntentForResult[] found = new IntentForResult[1];
        LibraryScreens.waitFor(() -> {
            // Each poll takes one started intent off the queue; intents for other classes are
            // dropped, so the first matching one ends the wait.
            IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(to.getName()))
                found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void deniedPermissionShowsTheDeniedScreenAndGrantingItInTheSettingsGoesOn() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        LibraryScreens.waitFor(() -> shadowOf(launch).getLastRequestedPermission() != null);
        // 22 is the code the storage request was made with, and the result below is delivered
        // under that same code.
        assertEquals(22, shadowOf(launch).getLastRequestedPermission().requestCode);
        launch.onRequestPermissionsResult(22, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});

        IntentForResult denied = started(launch, PermissionDeniedActivity.class);
        PermissionDeniedActivity deniedScreen = Robolectric.buildActivity(PermissionDeniedActivity.class, denied.intent).setup().get();
        Button openSettings = deniedScreen.findViewById(R.id.openAppSettings);
        assertEquals("Open application settings", openSettings.getText().toString());
        openSettings.performClick();
        IntentForResult settings = shadowOf(deniedScreen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // the user allows the access in the settings and comes back
        shadowOf(app).grantPermissions(STORAGE);
        // The settings screen returns RESULT_CANCELED, so the denied screen has to finish because
        // the permission is now held, not because of the result code.
        shadowOf(deniedScreen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(deniedScreen.isFinishing());
        // The denied screen's own result code goes back to LaunchActivity, as the system would do
        // when it finishes.
        shadowOf(launch).receiveResult(denied.intent, shadowOf(deniedScreen).getResultCode(), null);
        started(launch, AudioListActivity.class);
        // The one song written in library() shows that the scan ran after the late grant.
        assertEquals(1, app.getDataLoaderInstance().getFullSongList().size());
    }

    @Test
    public void scanProgressShowsWhenTheMaximumIsSetTwiceBeforeTheDialogIsUp() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        DataLoaderProgress progress = new DataLoaderProgress(launch, true);
        // a loader thread sets the maximum twice before the UI thread has built the dialog
        Thread loader = new Thread(() -> {
            progress.setMaxProgress(5);
            progress.setMaxProgress(10);
        });
        loader.start();
        // Joining first ensures both calls are done and queued before the looper is idled.
        loader.join();
        // Running the main looper carries out what the two calls posted, which builds and shows
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ProgressBar bar = LibraryScreens.find(dialog.getWindow().getDecorView(), ProgressBar.class);
        // The later maximum, 10, must be the one kept; 5 would mean the first call overwrote the
        // second.
        assertEquals(10, bar.getMax());
    }

    @Test
    public void unreadableSdCardPromptsForRootAccessAndLoadingGoesOnWhateverTheAnswer() throws Exception {
        // the host presents an SD card that can't be read
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", new File("/storage/0000-SDCD"), "SD card", Process.myUserHandle(), "mounted")
                        .setIsRemovable(true).setFsUuid("0000-SDCD").build());
        // The helper keeps the volumes it found when it was created; rebuilding it makes it see
        // the volume just added.
        StorageHelper.getInstance().reinitInstance();
        // With the permission already held, the start goes straight on to the SD card check.
        shadowOf(app).grantPermissions(STORAGE);
        // The finally block puts back the "do not show" setting, the volume list and the helper,
        // so later tests start without the card.
        try {
            // decline: the library loads
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            assertEquals(View.VISIBLE, launch.findViewById(R.id.root_access_layout_holder_id).getVisibility());
            launch.findViewById(R.id.root_access_decline_id).performClick();
            started(launch, AudioListActivity.class);

            // declined again once the library is loaded: the list opens without a new scan
            launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            launch.findViewById(R.id.root_access_decline_id).performClick();
            started(launch, AudioListActivity.class);

            // "do not show" and grant: the su attempt's result is told, then the library loads
            launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // The checkbox is ticked before the grant, so the choice is saved with it.
            launch.findViewById(R.id.root_access_do_not_show_checkbox_id).performClick();
            launch.findViewById(R.id.root_access_grant_id).performClick();
            View goOn = launch.findViewById(R.id.root_access_goon_after_root);
            assertEquals(View.VISIBLE, goOn.getVisibility());
            // The first tap on go-on shows the result of the attempt in the prompt's text, and
            // only the second tap moves on.
            goOn.performClick();
            assertEquals("Root access was not granted",
                    ((TextView) launch.findViewById(R.id.root_access_required_text)).getText().toString());
            goOn.performClick();
            started(launch, AudioListActivity.class);

            // the next start remembers "do not show"
            launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // The saved "do not show" choice keeps the prompt hidden even though the card is still
            // unreadable.
            assertEquals(View.GONE, launch.findViewById(R.id.root_access_layout_holder_id).getVisibility());
        } finally {
            ApplicationPrefrences.getInstance().hideRootAccessFrame(false);
            shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
            StorageHelper.getInstance().reinitInstance();
        }
    }
}
