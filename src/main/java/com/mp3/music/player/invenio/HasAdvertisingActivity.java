/*
 * Base activity that tracks whether it is paused, applies the stored app language to its context,
 * and offers empty hooks for pro status, dialogs and full-screen banners that subclasses can
 * override.
 */
package com.mp3.music.player.invenio;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.preferences.ContextWrapper;
import com.mp3.music.player.invenio.utils.InvenioDialog;

import java.util.Locale;

public class HasAdvertisingActivity extends CustomStringActivity {
    /**
     * Null unless a subclass sets it; returned by getActivitiesAddExtra.
     */
    protected String ADVERTISING_TAG = null;
    protected ApplicationPrefrences appPrefsInstance;
    protected String LOG_TAG;
    private boolean ___inPause = false;
    private int backPressCounter = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPrefsInstance = ApplicationPrefrences.getInstance();
        LOG_TAG = getClass().getSimpleName();
        ___inPause = false;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    public String getActivitiesAddExtra() {
        return ADVERTISING_TAG;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Set after super.onPause and cleared in onResume, so isInPauseNow is true between those
        // callbacks; a custom_toast view, if the layout has one, is hidden while paused.
        ___inPause = true;
        View toastView = findViewById(R.id.custom_toast);
        if (toastView != null) {
            toastView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ___inPause = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called on the UI thread by AbstractApplication.setUserIsPro; this base version does nothing.
     */
    protected void setProVersionInfo(boolean isProUser, int negativeID) {
    }

    public boolean isInPauseNow() {
        return ___inPause;
    }

    /**
     * Runs before onCreate, so appPrefsInstance is still null here and is fetched directly. The
     * stored language becomes the process-wide default Locale and wraps the base context, so
     * resources resolve in that language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        if (appPrefsInstance == null)
            appPrefsInstance = ApplicationPrefrences.getInstance();
        String language = appPrefsInstance.getAppLanguage();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        super.attachBaseContext(ContextWrapper.wrap(base, locale));
    }

    protected boolean cancelInvenioDialog() {
        return false;
    }

    public void setDialogStateShowing(InvenioDialog invenioDialog, boolean show) {
    }

    public void askToBuyProVersion() {

    }

    public void showFullScreenBannerIfAvailable() {}
}
