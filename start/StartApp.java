import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mp3.music.player.invenio.LaunchActivity;
import com.mp3.music.player.invenio.MusicService;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.AudioListActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import stubs.InternetStub;
import stubs.MediaStoreStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: boots the app from LaunchActivity in Robolectric (the host) on the folder of
 * audio files named by -Dmusic=..., plays the device's part (allows the storage permission), lets
 * the scan finish, prints what the main screen lists and writes a PNG of each screen it reached
 * into -Dscreens=... (default target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both defaults are paths relative to the working directory the test runs in.
        File music = new File(System.getProperty("music", "music"));
        File screens = new File(System.getProperty("screens", "target/screens"));
        screens.mkdirs();
        // The folder is indexed before the provider is registered, so the first query from the app
        // already sees every file.
        MediaStoreStub.index(music);
        // Robolectric registers the stub under the authority "media", so the app's content queries
        // for that authority are answered by MediaStoreStub.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // the internet: the cover and lyrics searches reach the stand-in server
        InternetStub.start();

        // the system's part: binding the app's music service hands out the service's own binder
        Application app = RuntimeEnvironment.getApplication();
        // A separately built MusicService supplies the binder, and any later bindService for that
        // component gets it. It is set up before any activity exists, so the app's first bind
        // already finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.buildService(MusicService.class).create().get().onBind(null));

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // the device's part: the user allows the storage permission
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(permissions);
        // Robolectric shows no permission dialog, so the callback is invoked directly; the grant
        // above makes permission checks agree with the result passed here.
        launch.onRequestPermissionsResult(22, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = null;
        // There are at most 10000 rounds, each moving the main looper 10 ms and sleeping 10 ms of
        // real time, so about 100 s of each. The real sleep lets the scan's background threads
        // progress. If no start of AudioListActivity is seen, next stays null.
        for (int i = 0; i < 10000 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            // Each call takes one started intent off the queue, so intents for other activities
            // are passed over and dropped.
            Intent started = shadowOf(launch).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(AudioListActivity.class.getName()))
                next = started;
        }
        // Drawn after the wait, so it shows the launch screen as it was when the main screen
        // started or when the rounds ran out.
        shot(launch.getWindow().getDecorView(), new File(screens, "launch.png"));

        // the audio device's part: Robolectric's media player learns each track's duration
        DataLoader loader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();
        for (LocalTrack track : loader.getFullSongList()) {
            // Registered before AudioListActivity is built, so any track the app prepares already
            // has a known duration. The second argument, 0, is the preparation delay in
            // milliseconds, and the duration is cast from a long to an int.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(track.getDirectUri())),
                    new ShadowMediaPlayer.MediaInfo((int) track.duration, 0));
        }

        // Building from the captured intent gives the main screen the same extras LaunchActivity
        // sent it.
        AudioListActivity main = Robolectric.buildActivity(AudioListActivity.class, next).setup().get();
        // Runs the work posted while the activity was created, such as fragment setup, before any
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Tracks (" + loader.getFullSongList().size() + "):");
        for (LocalTrack track : loader.getFullSongList())
            System.out.println("  " + track.getName() + " - " + track.artist + " - " + track.album + "  [" + track.getPath() + "]");
        print("Albums", loader.getAlbumList(), loader);
        print("Artists", loader.getArtistList(), loader);
        ViewPager pager = main.findViewById(R.id.view_pager);
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            // Passing false switches page without the scroll animation, and the idle that follows
            // lets the new page lay out before it is drawn.
            pager.setCurrentItem(tab, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Each file is named after its tab title.
            shot(main.getWindow().getDecorView(), new File(screens, "main-" + pager.getAdapter().getPageTitle(tab) + ".png"));
        }
    }

    private static void print(String tab, List<? extends Entity> list, DataLoader loader) {
        System.out.println(tab + " (" + list.size() + "):");
        // The count comes from the loader's song list for that album or artist.
        for (Entity e : list)
            System.out.println("  " + e.getName() + "  (" + loader.getCurrentSongListLocal(e).size() + " tracks)");
    }

    private static void shot(View view, File file) throws Exception {
        // The bitmap takes the view's laid-out size; under the NATIVE graphics mode, draw renders
        // real pixels into it. A view of width or height 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value 100 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
