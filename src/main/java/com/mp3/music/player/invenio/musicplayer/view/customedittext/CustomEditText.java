/*
 * An AppCompat edit text for the tag editor, adding only the constructor that layout inflation
 * calls with attributes.
 */
package com.mp3.music.player.invenio.musicplayer.view.customedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field of the tag editor.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
