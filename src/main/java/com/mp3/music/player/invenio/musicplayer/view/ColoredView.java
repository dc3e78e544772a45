/*
 * Lets a layout view show a drawable resource recoloured to one colour at runtime.
 */
package com.mp3.music.player.invenio.musicplayer.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * A view whose background drawable is tinted with the given colour.
 */
public class ColoredView extends View {

    public ColoredView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundResource(int res, int color) {
        // mutate gives this view its own drawable state, so the filter does not recolour other
        // users of the same resource; SRC_IN keeps the drawable's shape and fills it with the
        // colour.
        Drawable drawable = ContextCompat.getDrawable(getContext(), res).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        setBackground(drawable);
    }
}
