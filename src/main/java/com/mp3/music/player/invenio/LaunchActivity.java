/*
 * Shows the launch screen, then opens AudioListActivity once media data is loaded or is already
 * available. onCreate either shows a root-access frame, whose callbacks later resume the launch,
 * or calls loadDataOnLaunch. Loading runs dataloaderRunnable on a background thread. That thread
 * first needs write-storage access: a missing grant triggers request code 22, and the result comes
 * back through grantPermission, deniedPermission and onActivityResult. The loaded DataLoader is
 * stored in the application so later launches can skip loading. A one-time WMA playback probe is
 * saved in preferences along the way.
 */
package com.mp3.music.player.invenio;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.mp3.music.player.invenio.musicplayer.AudioListActivity;
import com.mp3.music.player.invenio.musicplayer.DataLoaderProgress;
import com.mp3.music.player.invenio.musicplayer.interfaces.CanRequestRoot;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoaderFactory;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;
import com.mp3.music.player.invenio.utils.IpInfoUtils;
import com.mp3.music.player.invenio.utils.RootAccessLayoutHolder;
import com.mp3.music.player.invenio.utils.StorageHelper;

public class LaunchActivity extends NeedPermissionActivity  implements CanCreateDataLoaderInstance, CanRequestRoot {

    /**
     * Read when the activity object is built, so the application's static instance must already be
     * set by then.
     */
    private RingtoneApplication inst = RingtoneApplication.getApplicationInstance();

    RootAccessLayoutHolder rootAccessLayoutHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(inst.getThemeNoActionBar_());

        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs on its own thread so the lookup does not block onCreate.
        getIpInfo();

        // An install date is set up only while the stored install time is negative.
        if (appPrefsInstance.getInstallTime() < 0) {
            inst.setupInstallDate(this);
        }

        // The saved direction is applied only when the RTL flag is enabled; otherwise the system
        // default stays.
        if (appPrefsInstance.isUseRTLFlag()) {
            getWindow().getDecorView().setLayoutDirection(appPrefsInstance.isRTL() ?
                    View.LAYOUT_DIRECTION_RTL
                    : View.LAYOUT_DIRECTION_LTR);
        }

        // If the full layout runs out of memory, a garbage collection is requested and the lighter
        // layout is inflated instead.
        try {
            setContentView(R.layout.launch_layout);
        } catch (OutOfMemoryError tooLargeErr) {
            tooLargeErr.printStackTrace();
            System.gc();
            setContentView(R.layout.launch_layout_light);
        }

        // Applies above API 25 when an SD card is present but unreadable and the preference allows
        // the frame. The frame then replaces loading, and declineRoot or afterRootGrantOrFailed
        // resume the launch later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
                && StorageHelper.getInstance().isSDCardPresent()
                && (!StorageHelper.getInstance().isSdCardReadable())
                && appPrefsInstance.showRootAccessFrame()) {

            FrameLayout rootAccessHolder = (FrameLayout) findViewById(R.id.root_access_layout_holder_id);
            rootAccessHolder.setVisibility(View.VISIBLE);

            rootAccessLayoutHolder = new RootAccessLayoutHolder(this, false);
            rootAccessHolder.addView(rootAccessLayoutHolder.getRootAccessLayout());

        } else if (!loadDataOnLaunch()) {
            launchAudioListActivity();
        }

    }

    private void getIpInfo() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                new IpInfoUtils().getIpInfo();
            }
        }).start();
    }

    /**
     * Runs off the main thread and may run more than once: a first run that lacks storage access
     * returns early, and grantPermission(22) starts a new thread.
     */
    private final Runnable dataloaderRunnable = new Runnable() {
        public void run() {
            // When access is missing, this call requests it with request code 22 and returns
            // false, so nothing below runs on this pass.
            if (checkWriteStoragePermission(true)) {
                checkWMACompatibility();
                DataLoader dataLoader = null;
                // A loader already held by the application is reused rather than building a new
                // one from the factory.
                if (appInstance.getDataLoaderInstance() == null) {
                    dataLoader = DataLoaderFactory.getLoader(LaunchActivity.this);

                } else {
                    dataLoader = appInstance.getDataLoaderInstance();
                }
                // An existing progress object is reattached to this activity, so a load already
                // under way keeps one progress UI.
                DataLoaderProgress dataLoaderProgress = inst.getDataLoaderProgress();
                if (dataLoaderProgress == null) {

                    dataLoaderProgress = new DataLoaderProgress(LaunchActivity.this, true);
                } else {
                    dataLoaderProgress.attachToActivity(LaunchActivity.this, true, true);
                }

                //load data
                dataLoader.loadMediaData(dataLoaderProgress, -1, null, false);
                // The first-launch flag is cleared and the loader is stored only after
                // loadMediaData returns. After that, loadDataOnLaunch can skip loading if the
                // loader reports itself loaded.
                GlobalPreferences.getInstance().completeFirstLaunch();
                appInstance.setDataLoaderInstance(LaunchActivity.this, dataLoader);

                // launch activity
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchAudioListActivity();

                    }
                });
            }
        }
    };

    @Override
    protected void grantPermission(int permission) {
        switch (permission) {
            // Request code 22 comes from checkWriteStoragePermission; each grant starts a fresh
            // loading thread.
            case 22:
                new Thread(dataloaderRunnable).start();
                break;
        }
    }

    @Override
    protected void deniedPermission(int permission) {
        switch (permission) {
            case 22:
                // deny: the denied screen answers whether access was granted from the settings
                startActivityForResult(new Intent(this, PermissionDeniedActivity.class), 22);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 22) {
            // PERMISSION_SUCCESS retries the grant path. A back press returns PERMISSION_DENIED,
            // which, like any other code, closes the launch screen.
            if (resultCode == PermissionDeniedActivity.PERMISSION_SUCCESS) {
                grantPermission(22);
            } else {
                this.finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public CustomStringActivity getActivity() {
        return this;
    }

    /**
     * Returns false only when a loader exists, reports itself loaded and this is not the first
     * launch. Otherwise it starts the loading thread and returns true. For example, on a first
     * launch with a loaded loader it still reloads.
     */
    private boolean loadDataOnLaunch() {
        DataLoader dataLoader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();
        GlobalPreferences settings = GlobalPreferences.getInstance();
        if (dataLoader!= null && dataLoader.isLoaded() && !settings.isFirstLaunch()) {
            return false;
        } else {
            new Thread(dataloaderRunnable).start();
            return true;
        }
    }

    private void launchAudioListActivity() {

        Intent intent = new Intent(this, AudioListActivity.class);
        startActivity(intent);

        // Finishing keeps the launch screen out of the back stack.
        this.finish();
    }

    @Override
    public void tryToGrantRoot() {

    }

    @Override
    public void declineRoot() {
        // Declining root continues the same way as a normal launch.
        if (!loadDataOnLaunch()) {
            launchAudioListActivity();
        }
    }

    @Override
    public void afterRootGrantOrFailed() {
        if (!loadDataOnLaunch()) {
            launchAudioListActivity();
        }
    }

    // Checks once whether the device can play WMA files and stores the result
    private void checkWMACompatibility() {

        // A stored 0 means untested, 1 supported and -1 unsupported, so the probe runs only until
        // a result is saved.
        if (appPrefsInstance.getSupportsWMA() == 0) {
            MediaPlayer mediaPlayer = null;
            AssetFileDescriptor afd = null;
            try {
                afd = RingtoneApplication.getApplicationInstance().getAssets().openFd("sample.wma");
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        appPrefsInstance.setSupportsWMA(1);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        appPrefsInstance.setSupportsWMA(-1);
                        return false;
                    }
                });
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // prepare() blocks, so reaching the next line means the sample decoded; failures
                // end in the catch or the error listener, both storing -1.
                mediaPlayer.prepare();
                appPrefsInstance.setSupportsWMA(1);

            } catch (Exception e) {
                e.printStackTrace();
                appPrefsInstance.setSupportsWMA(-1);
            } finally {

                // Errors from release and close are ignored, including a null player when openFd
                // threw before one was created.
                try {
                    mediaPlayer.release();
                    afd.close();
                } catch (Exception e) { }
            }
        }
    }
}
