/*
 * Entry points for tag-related actions on songs and other entities: opening the tag editor,
 * fetching lyrics, renaming and choosing new artwork. The editor is started for result with
 * request code 11. It receives either a media id or a file path depending on the API level.
 * Renaming validates the typed name, runs EntityUtils.rename on a worker thread behind the
 * activity's progress dialog and reports back on the UI thread. Artwork selection first stores the
 * entity as the application's temp entity, which SelectAlbumArtDialog reads back, then hands off
 * to that dialog or to the device image picker.
 */
package com.mp3.music.player.invenio.tageditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.lyrics.Lyrics;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.interfaces.CustomDialogShowListener;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.utils.ImagePicker;
import com.mp3.music.player.invenio.utils.Utils;

public class TagItemWrapper {

    public void callTagEditorActivity(NeedPermissionActivity context, Entity entity) {
        Intent intent = new Intent(context, TagEditorActivity.class);
        // Only one extra is set: the media id under "_ID_" when isQApi holds, otherwise the file
        // path under "path".
        if (Utils.isQApi()) {
            intent.putExtra("_ID_", entity.getLongId());
        } else {
            intent.putExtra("path", entity.getPath());
        }
        // Request code 11, the same value passed to setTempEntity in changeEntityImage.
        context.startActivityForResult(intent, 11);
    }

    /**
     * The file explorer's form: the song is given by its file path.
     */
    public void callTagEditorActivity(NeedPermissionActivity context, String path) {
        // Resolves the path to a song entity through the data loader, then uses the entity form
        // above.
        callTagEditorActivity(context, RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getSongFromDataByPath(path));
    }

    public void getLyrics(NeedPermissionActivity context, Track track) {
        // Delegates entirely to the Lyrics singleton.
        Lyrics.getInstance().getLyrics(context, track);
    }

    public void renameEntity(final HasMenuItemActivity context, final Entity entity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is the rename label followed by the entity's readable class name in lower
        // case.
        builder.setTitle(context.getCustomString(
                R.string.drdown_menu_item_rename) + " " +
                EntityUtils.getInstance()
                        .getReadableClassName(context, entity).toLowerCase());
        final EditText editText = new EditText(context);
        // Prefilled with the current name, so an untouched field counts as unchanged below.
        editText.setText(entity.getName());
        editText.setFocusable(true);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        builder.setView(editText);

        builder.setPositiveButton(context.getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String newName = editText.getText().toString();
                // An empty name, a whitespace-only name such as "  ", or the current name starts
                // no rename.
                if (!newName.equals("") && newName.trim().length() > 0 && !entity.getName().equals(newName)) {
                    context.showProgressDialog();
                    // The rename runs off the UI thread, and its result is handed back through
                    // runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Entity[] result = EntityUtils.getInstance().rename(entity, newName);
                            context.dismissProgressDialog();
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Success needs a non-null array with a non-null first
                                    // element. Any other result shows an error dialog unless the
                                    // activity is paused, in which case it is dropped silently.
                                    if (result != null && result[0] != null) {
                                        context.renameEntityCallback(result);
                                    } else if (!context.isInPauseNow()) {
                                        // A failure while showing the error dialog is only logged.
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
                    // The input dialog closes as soon as the worker starts, while the progress
                    // dialog stays up.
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

    public void changeEntityImage(final HasMenuItemActivity context, final Entity entity) {
        // Without an entity no dialog is shown at all.
        if (entity == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getCustomString(R.string.dialog_title_get_album_art_from));
        // Non-folders get two choices, internet (positive) and local device (negative). Folders
        // get only the local choice.
        if (!EntityUtils.getInstance().isFolder(entity)) {
            builder.setPositiveButton(context.getCustomString(R.string.dialog_btn_select_image_location_internet), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Must come before the constructor, which reads the temp entity and cancels at
                    // once if it is null.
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
            // For folders the positive button opens the local image picker, the same action the
            // negative button has for other entities.
            builder.setPositiveButton(context.getCustomString(R.string.dialog_btn_select_image_location_local), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RingtoneApplication.getApplicationInstance().setTempEntity(entity, 11);
                    ImagePicker.getImageFromDevice(context);
                }
            });
        }
        builder.show();
    }
}
