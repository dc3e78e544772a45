package com.mp3.music.player.invenio.tageditor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.interfaces.CustomDialogShowListener;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.utils.ImagePicker;
import com.mp3.music.player.invenio.utils.Utils;

/**
 * Rename and image-change dialogs only, without the tag editor and lyrics entry points.
 */
public class TagItemWrapper2{

    /**
     * Opens a rename dialog prefilled with the current name. The title names the entity kind in
     * lower case.
     */
    public void renameEntity(final HasMenuItemActivity context, final Entity entity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getCustomString(
                R.string.drdown_menu_item_rename) + " " +
                EntityUtils.getInstance()
                        .getReadableClassName(context, entity).toLowerCase());
        final EditText editText = new EditText(context);
        editText.setText(entity.getName());
        editText.setFocusable(true);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        builder.setView(editText);

        builder.setPositiveButton(context.getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String newName = editText.getText().toString();
                // Blank, empty or unchanged names start no rename, and the dialog then stays open
                // from this handler.
                if (!newName.equals("") && newName.trim().length() > 0 && !entity.getName().equals(newName)) {
                    context.showProgressDialog();
                    // The rename runs on a worker thread while the progress dialog is shown. The
                    // outcome is posted back to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Entity[] result = EntityUtils.getInstance().rename(entity, newName);
                            context.dismissProgressDialog();
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null array or a null first element counts as failure. No
                                    // error dialog appears while the activity is paused, and
                                    // exceptions from showing it are only logged.
                                    if (result != null && result[0] != null) {
                                        context.renameEntityCallback(result);
                                    } else if (!context.isInPauseNow()) {
                                        try {
                                            Utils.showErrorDialog(context,
                                                    entity,
                                                    context.getCustomString(R.string.dialog_text_error_rename));
                                        } catch (Exception e) {
                                            Utils.printStackTraceOnlyForDebug(e);
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(context.getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new CustomDialogShowListener(dialog));
        dialog.show();
    }

    /**
     * Null entity: no dialog. A folder gets only the local choice. Anything else gets internet
     * search as well.
     */
    public void changeEntityImage(final HasMenuItemActivity context, final Entity entity) {
        if (entity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getCustomString(R.string.dialog_title_get_album_art_from));
        if (!EntityUtils.getInstance().isFolder(entity)) {
            builder.setPositiveButton(context.getCustomString(R.string.dialog_btn_select_image_location_internet), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // setTempEntity has to run before the dialog is constructed, since the
                    // constructor reads the temp entity and reports failure when it is missing.
                    RingtoneApplication.getApplicationInstance().setTempEntity(entity, 11);
                    new SelectAlbumArtDialog(context).show();
                }
            })
                    .setNegativeButton(context.getCustomString(R.string.dialog_btn_select_image_location_local), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RingtoneApplication.getApplicationInstance().setTempEntity(entity, 11);
                            ImagePicker.getImageFromDevice(context);
                        }
                    });

        } else {
            builder.setPositiveButton(context.getCustomString(R.string.dialog_btn_select_image_location_local), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Records the target before picking so the picked image is applied to this
                    // folder.
                    RingtoneApplication.getApplicationInstance().setTempEntity(entity, 11);
                    ImagePicker.getImageFromDevice(context);
                }
            });
        }
        builder.show();
    }
}
