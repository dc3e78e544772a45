/*
 * Contract that each colour scheme fills in: app bar text, background, player, accent, primary and
 * text colours, an alpha adjustment, the scheme's id and whether its background is dark.
 */
package com.mp3.music.player.invenio.preferences;

/**
 * Colours of the application's screens.
 */
public abstract class AbstractColorScheme {

    public abstract int getAppBarTextColor();

    public abstract int getBackgroundColor();

    public abstract int getPlayerBackgroundColor();

    public abstract int getAccentColor();

    public abstract int getPrimaryColor();

    public abstract int getPrimaryDarkColor();

    public abstract int getPrimaryTextColor();

    public abstract int getSecondaryTextColor();

    public abstract int getPrimaryLightColor();

    public abstract int adjustAlpha(int color, float factor);

    public abstract int getId();

    public abstract boolean isDarkBackground();
}
