/*
 * Measures as a RelativeLayout but with the height constraint used for both axes, so an exact
 * height yields a square view sized by its height.
 */
package com.mp3.music.player.invenio.musicplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayoutByHeight extends RelativeLayout {
    public SquareRelativeLayoutByHeight(Context context) {
        super(context);
    }

    public SquareRelativeLayoutByHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayoutByHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec offered by the parent is ignored entirely.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
