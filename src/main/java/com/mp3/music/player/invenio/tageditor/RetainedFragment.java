package com.mp3.music.player.invenio.tageditor;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Headless fragment kept across a configuration change; it carries the editor's cover bitmap.
 */
public class RetainedFragment extends Fragment {
    private Bitmap data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void setData(Bitmap data) {
        this.data = data;
    }

    public Bitmap getData() {
        return data;
    }
}
