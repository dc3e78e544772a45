/*
 * Lets the user pick an image: it builds a chooser over apps that answer a generic content request
 * for images and adds the gallery pick action as an extra entry. It then starts the chooser from
 * the given activity, so the picked image arrives in that activity's result callback under the
 * request code below.
 */
package com.mp3.music.player.invenio.utils;

import android.content.Intent;
import android.provider.MediaStore;

import com.mp3.music.player.invenio.CustomStringActivity;
import com.mp3.music.player.invenio.R;

/**
 * Default image picking dialogs
 */
public class ImagePicker {

    /**
     * Opens dialog to retrieve image from device
     */
    public static void getImageFromDevice(CustomStringActivity activity) {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType(Constants.getInstance().IMAGE_TYPE);

        Intent imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        imageIntent.setType(Constants.getInstance().IMAGE_TYPE);

        // The chooser lists the ACTION_GET_CONTENT handlers; EXTRA_INITIAL_INTENTS adds the
        // ACTION_PICK gallery intent to that list. The title string comes from the activity's
        // getCustomString.
        Intent chooser = Intent.createChooser(getContentIntent, activity.getCustomString(R.string.dialog_title_select_image));
        Intent[] intentArray = {imageIntent};
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // Request code for the image pick result
        activity.startActivityForResult(chooser, 147);
    }
}
