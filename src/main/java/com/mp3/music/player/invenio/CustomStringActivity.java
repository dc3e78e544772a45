package com.mp3.music.player.invenio;

import androidx.appcompat.app.AppCompatActivity;

import com.mp3.music.player.invenio.utils.Utils;

/**
 * Base of every activity: reads the application's strings through Utils.decryptString.
 */
public class CustomStringActivity extends AppCompatActivity {

    public String getCustomString(int resID) {
        return Utils.decryptString(getString(resID));
    }
}
