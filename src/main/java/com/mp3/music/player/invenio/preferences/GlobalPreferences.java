/*
 * Eagerly created singleton preferences holding fixed answers. It builds a new ColorScheme on
 * every call, uses no background image (id 0, disabled) and gives "2" as the scanner parameters.
 */
package com.mp3.music.player.invenio.preferences;

public class GlobalPreferences extends AbstractGlobalPreferences {
    private static final GlobalPreferences ourInstance = new GlobalPreferences();

    public static GlobalPreferences getInstance() {
        return ourInstance;
    }

    private GlobalPreferences() {
    }

    @Override
    public ColorScheme getColorScheme() {
        return new ColorScheme();
    }

    @Override
    public boolean isFirstLaunch() {
        // firstLaunch is inherited, and any value below 1 (for example 0) counts as a first
        // launch.
        return firstLaunch < 1;
    }

    @Override
    public int getBackgroundImageId() {
        return 0;
    }

    @Override
    public String getScannerParams() {
        return "2";
    }

    @Override
    public boolean isUseBackgroundImage() {
        return false;
    }

}
