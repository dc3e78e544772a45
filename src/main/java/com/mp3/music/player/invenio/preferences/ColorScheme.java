/*
 * Supplies a fixed light palette. Each colour getter looks up a colour resource through the
 * application instance's Resources on every call. App bar text, background and player background
 * all resolve to white. The remaining getters resolve the theme's accent, primary, dark, light and
 * text colours. getId reports -1 and isDarkBackground reports false, so callers always see a light
 * scheme that is not the CUSTOM one.
 */
package com.mp3.music.player.invenio.preferences;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;

public class ColorScheme extends AbstractColorScheme {
    public static final int CUSTOM = 5;

    @Override
    public int getAppBarTextColor() {
        // Nothing is cached, so a change to the colour resource takes effect on the next call.
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.colorWhite);
    }

    @Override
    public int getBackgroundColor() {
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.colorWhite);
    }

    @Override
    public int getPlayerBackgroundColor() {
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.colorWhite);
    }

    @Override
    public int getAccentColor() {
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.colorAccent);
    }

    @Override
    public int getPrimaryColor() {
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.colorPrimary);
    }

    @Override
    public int getPrimaryDarkColor() {
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.colorPrimaryDark);
    }

    @Override
    public int getPrimaryTextColor() {
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.primary_text);
    }

    @Override
    public int getSecondaryTextColor() {
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.secondary_text);
    }

    @Override
    public int getPrimaryLightColor() {
        return RingtoneApplication.getApplicationInstance().getResources().getColor(R.color.colorPrimaryLight);
    }

    @Override
    public int adjustAlpha(int color, float factor) {
        return 0;
    }

    @Override
    public int getId() {
        // -1 differs from CUSTOM (5), so any comparison of this id against CUSTOM is false.
        return -1;
    }

    @Override
    public boolean isDarkBackground() {
        // Reported as light, which is consistent with the white background and player background
        // returned above.
        return false;
    }
}
