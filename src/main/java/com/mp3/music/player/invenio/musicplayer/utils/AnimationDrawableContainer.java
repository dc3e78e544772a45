package com.mp3.music.player.invenio.musicplayer.utils;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Equalizer animation of the playing row. One instance is shared by the rows of a list: the row
 * that shows the current song attaches its view, and start/stop act on that view.
 */
public class AnimationDrawableContainer {
    private static final int FRAME_DURATION = 200;
    private AnimationDrawable animationDrawable;
    private View view;

    public AnimationDrawableContainer(Drawable[] frames) {
        animationDrawable = new AnimationDrawable();
        for (Drawable frame : frames) {
            animationDrawable.addFrame(frame, FRAME_DURATION);
        }
        animationDrawable.setOneShot(false);
    }

    /**
     * The still drawable is shown until start; null leaves the animation's current frame.
     */
    public void attach(View view, Drawable still) {
        if (this.view != null && this.view != view && this.view.getBackground() == animationDrawable) {
            this.view.setBackground(null);
        }
        this.view = view;
        if (view != null) {
            view.setBackground(still != null ? still : animationDrawable);
        }
    }

    /**
     * @param who - the caller's tag, for debugging only
     */
    public void start(int who) {
        if (animationDrawable == null) return;
        if (view != null && view.getBackground() != animationDrawable) {
            view.setBackground(animationDrawable);
        }
        animationDrawable.start();
    }

    /**
     * @param toFirstFrame - true when the song stopped: the animation goes back to its first frame
     */
    public void stop(boolean toFirstFrame) {
        if (animationDrawable == null) return;
        animationDrawable.stop();
        if (toFirstFrame) {
            animationDrawable.selectDrawable(0);
        }
    }

    public void release() {
        if (animationDrawable == null) return;
        animationDrawable.stop();
        if (view != null && view.getBackground() == animationDrawable) {
            view.setBackground(null);
        }
        view = null;
        animationDrawable = null;
    }
}
