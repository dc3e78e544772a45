/*
 * Coordinates showing, searching and saving song lyrics through one shared instance. For an
 * ordinary activity, getLyrics reads lyrics on a worker thread, first from the file's tags and
 * then from a private per-song file, and on the UI thread either shows them or opens a dialog
 * asking for title and artist. That dialog's OK starts a search that asks each lyrics server in
 * turn until one returns text. Results appear in a dialog whose action button saves found lyrics
 * to the tags or the private file, or reopens the search. The abortRequest flag and the
 * lyricsServer field are shared between worker threads and this object's onClick, which cancels a
 * search.
 */
package com.mp3.music.player.invenio.lyrics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.interfaces.CustomDialogShowListener;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.tageditor.AbstractTagEditor;
import com.mp3.music.player.invenio.tageditor.TagEditorActivity;
import com.mp3.music.player.invenio.tageditor.factory.TagEditorFactory;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Implements DialogInterface.OnClickListener so the singleton itself can be handed to the search
 * progress dialog as its listener.
 */
public class Lyrics implements DialogInterface.OnClickListener {
    private static final Lyrics ourInstance = new Lyrics();
    /**
     * The mode decides the result dialog's action button: save newly found lyrics, reopen the
     * search for stored ones, or hide the button.
     */
    private final int MODE_SAVE = 1, MODE_REFRESH = 2, MODE_DO_NOTHING = 3;
    /**
     * Servers are queried in array order, and the first non-empty reply stops the loop.
     */
    private final LyricsServer[] servers = {
            new MusixMatch(),
            new Genius()
    };
    /**
     * volatile because the search thread writes it while onClick reads it on the UI thread.
     */
    private volatile LyricsServer lyricsServer;
    /**
     * Reset at the start of each getLyrics call and set by onClick. performSearch checks it
     * between servers and before showing results.
     */
    private volatile boolean abortRequest = false;

    private Lyrics() {
    }

    public static Lyrics getInstance() {
        return ourInstance;
    }

    /**
     * Tags are consulted first; the private file is read only when the tag editor gives empty text
     * or throws.
     */
    public void getLyrics(NeedPermissionActivity activity, Track track) {
        if (track == null) {
            return;
        }
        abortRequest = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String lyricsText = "";
                try {
                    AbstractTagEditor fileTagHandler = TagEditorFactory.getTagEditorInstance();
                    fileTagHandler.setSongPath(track.getPath());
                    lyricsText = fileTagHandler.getLyrics();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (lyricsText.isEmpty()) {
                    // The file name is derived from the song path, so stored lyrics follow a
                    // renamed song only through renameSongLyricsFileIfNeeded.
                    File lyricsFile = getLyricsFile(track.getPath());
                    if (lyricsFile.exists() && lyricsFile.canRead()) {
                        BufferedReader br = null;
                        try {
                            StringBuilder sb = new StringBuilder();
                            String line;
                            br = new BufferedReader(new InputStreamReader(new FileInputStream(lyricsFile)));
                            while ((line = br.readLine()) != null) {
                                // readLine strips line terminators, so each line is rejoined with
                                // '\n'; three lines therefore give text ending in a newline.
                                sb.append(line);
                                sb.append("\n");
                            }
                            lyricsText = sb.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (br != null) {
                                try {
                                    br.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // No UI update happens for an activity that is finishing.
                if (!activity.isFinishing()) {
                    String finalLyricsText = lyricsText;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Empty text means nothing is stored, so the user is asked for search
                            // terms; otherwise the stored lyrics are shown with a refresh action.
                            activity.dismissProgressDialog();
                            // if lyrics exist show it
                            if (finalLyricsText.isEmpty()) {
                                prepareToSearchLyrics(activity, track);
                            } else {
                                showLyrics(activity, track, track.getName(), finalLyricsText, MODE_REFRESH);
                            }
                        }
                    });
                }
            }
        }).start();
        // This runs on the UI thread before the worker's posted runnable can execute, so the
        // dismiss in that runnable always comes after this show.
        activity.showProgressDialog(activity.getCustomString(R.string.progress_dialog_wait));
    }

    /**
     * Fields are prefilled from the track. An artist equal to Entity.NO_NAME is shown empty so it
     * is not sent as a search term.
     */
    private void prepareToSearchLyrics(final NeedPermissionActivity activity, final Track track) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.lyrics_prepare_layout, null);
        final EditText etArtist = view.findViewById(R.id.artist_holder);
        etArtist.setHint(activity.getCustomString(R.string.placeholder_artist));
        final EditText etTitle = view.findViewById(R.id.title_holder);
        etTitle.setHint(activity.getCustomString(R.string.placeholder_title));
        if (track.artist.equals(Entity.NO_NAME)) {
            etArtist.setText("");
        } else {
            etArtist.setText(track.artist);
        }
        etTitle.setText(track.getName());
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(activity.getCustomString(R.string.menu_lyrics))
                .setView(view)
                .setNegativeButton(activity.getCustomString(R.string.button_cancel), null)
                .setPositiveButton(activity.getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // replaced by the click listener set in the show listener
                    }
                })
                .create();
        // The positive button's listener is swapped once the dialog is shown. That way a click
        // with an empty title shows an error and keeps the dialog open instead of the dialog's
        // default dismiss on click.
        dialog.setOnShowListener(new CustomDialogShowListener(dialog) {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Calling super keeps the base listener's own handling of the show event.
                super.onShow(dialogInterface);
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the title is required; an empty artist is passed through as is.
                        if (etTitle.getText().toString().trim().isEmpty()) {
                            etTitle.setError(activity.getCustomString(R.string.error_edit_field_is_required));
                        } else {
                            performSearch(activity, track, etArtist.getText().toString(), etTitle.getText().toString());
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        // Skips showing a dialog on an activity that is finishing.
        if (!activity.isFinishing())
            dialog.show();
    }

    /**
     * Servers are tried one after another on a single worker thread. Cancelling through onClick
     * stops the loop before the next server and aborts the request of the server currently
     * running.
     */
    private void performSearch(final NeedPermissionActivity activity, final Track track, final String artist, final String title) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String temp;
                try {
                    // Single-element arrays let the UI runnable read values assigned inside the
                    // loop. The defaults give a "not available" message with no action button.
                    final String[] lyricsText = {activity.getCustomString(R.string.lyrics_not_available)};
                    final int[] state = {MODE_DO_NOTHING};
                    for (LyricsServer server : servers) {
                        if (abortRequest) {
                            break;
                        }
                        // Published before the call so that onClick can abort this server's
                        // request.
                        lyricsServer = server;
                        temp = lyricsServer.performSearch(title, artist);
                        // "unhe" stops the loop without trying the remaining servers and shows the
                        // no-connection message, while any other text is shown with a save action.
                        // If the first server returns empty, the second is tried.
                        if (temp != null && !temp.isEmpty()) {
                            if (temp.equals("unhe")) {
                                lyricsText[0] = activity.getCustomString(R.string.no_connection);
                            } else {
                                lyricsText[0] = temp;
                                state[0] = MODE_SAVE;
                            }
                            break;
                        }
                    }
                    // A cancelled search shows no result dialog.
                    if (!abortRequest && !activity.isFinishing())
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLyrics(activity, track, title, lyricsText[0], state[0]);
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Dismisses the progress dialog whichever way the loop ended, including on an
                    // exception, unless the activity is finishing.
                    if (!activity.isFinishing()) {
                        activity.dismissProgressDialog();
                    }
                }
            }
        }).start();
        // Passes this object as the progress dialog's listener, which is how a user's cancel
        // reaches onClick.
        activity.showProgressDialog(activity.getCustomString(R.string.progress_dialog_wait), ProgressDialog.STYLE_SPINNER, this);
    }

    /**
     * A TagEditorActivity receives the text directly and ignores the mode; any other activity gets
     * a dialog whose action button follows the mode.
     */
    private void showLyrics(final NeedPermissionActivity activity, final Track track, String title, final String lyrics, final int mode) {
        if (activity instanceof TagEditorActivity) {
            ((TagEditorActivity) activity).displayLyrics(lyrics, true);
        } else {
            AlertDialog.Builder adb;
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.lyrics_main_layout, null);
            ((TextView) view.findViewById(R.id.lyrics)).setText(lyrics);
            final Button process = view.findViewById(R.id.button_process);
            // An unrecognised mode leaves the button visible with its layout text, and clicking it
            // then does nothing.
            switch (mode) {
                case MODE_SAVE: {
                    process.setText(activity.getCustomString(R.string.button_save));
                    break;
                }
                case MODE_REFRESH: {
                    process.setText(activity.getCustomString(R.string.drawer_refresh_all_music_data));
                    break;
                }
                case MODE_DO_NOTHING: {
                    process.setVisibility(View.GONE);
                    break;
                }
                default: {
                    break;
                }
            }
            Button cancel = view.findViewById(R.id.button_cancel);
            cancel.setText(activity.getCustomString(R.string.button_cancel));
            cancel.setTextColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
            process.setTextColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
            adb = new AlertDialog.Builder(activity);
            adb.setTitle(title).setView(view);
            adb.setCancelable(true);
            final AlertDialog dialog = adb.create();
            // One listener serves both buttons and tells them apart by view id.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.button_cancel: {
                            dialog.dismiss();
                            break;
                        }
                        case R.id.button_process: {
                            switch (mode) {
                                case MODE_SAVE: {
                                    // Saving runs off the UI thread, while the progress dialog
                                    // shown below carries a null listener.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                AbstractTagEditor fileTagHandler = TagEditorFactory.getTagEditorInstance();
                                                fileTagHandler.setSongPath(track.getPath());
                                                int resultCode = fileTagHandler.saveLyrics(track, lyrics);
                                                // store lyrics in a private file unless the tag editor reports code 3
                                                if (resultCode != AbstractTagEditor.EDIT_SUCCESS) {
                                                    FileOutputStream fos = null;
                                                    File file;
                                                    try {
                                                        file = getLyricsFile(track.getPath());
                                                        fos = new FileOutputStream(file);
                                                        // getBytes uses the platform default charset, as
                                                        // does the InputStreamReader that reads the file
                                                        // back in getLyrics, so the round trip matches.
                                                        fos.write(lyrics.getBytes());
                                                        fos.flush();
                                                        // The stream is closed again in finally, and a
                                                        // second close of a FileOutputStream has no effect.
                                                        fos.close();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        if (fos != null) {
                                                            try {
                                                                fos.close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The UI is updated only while the lyrics dialog is
                                            // still open; hiding the button stops the same lyrics
                                            // being saved twice.
                                            if (activity != null && !activity.isFinishing() && dialog.isShowing()) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.dismissProgressDialog();
                                                        process.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                    activity.showProgressDialog(activity.getCustomString(R.string.progress_dialog_wait), ProgressDialog.STYLE_SPINNER, null);
                                    break;
                                }
                                // Refresh closes this dialog and reopens the search prompt,
                                // prefilled from the track.
                                case MODE_REFRESH: {
                                    dialog.dismiss();
                                    prepareToSearchLyrics(activity, track);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            };
            cancel.setOnClickListener(listener);
            process.setOnClickListener(listener);
            dialog.show();
        }
    }

    /**
     * The name is a name-based UUID of the path bytes, so equal paths always map to the same file
     * and different paths to different names. From Lollipop on, the no-backup directory is used;
     * before that, the plain files directory.
     */
    private File getLyricsFile(String path) {
        File filesDir;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filesDir = RingtoneApplication.getApplicationInstance().getNoBackupFilesDir();
        } else {
            filesDir = RingtoneApplication.getApplicationInstance().getFilesDir();
        }
        return new File(filesDir.getAbsolutePath() + "/" + UUID.nameUUIDFromBytes(path.getBytes()));
    }

    /**
     * Sets the flag that performSearch's loop and its result step check, then aborts the request
     * of whichever server is currently searching.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        abortRequest = true;
        if (lyricsServer != null) {
            lyricsServer.abortRequest();
        }
    }

    /**
     * Needed because the lyrics file name depends on the song path: without the move, lyrics
     * stored under the old path would no longer be found.
     */
    public void renameSongLyricsFileIfNeeded(String oldPath, String newPath) {
        File oldLyricsFile = getLyricsFile(oldPath);
        if (oldLyricsFile.exists() && oldLyricsFile.canRead()) {
            File newLyrics = getLyricsFile(newPath);
            oldLyricsFile.renameTo(newLyrics);
        }
    }

    /**
     * Runs on the calling thread with no progress dialog and reads only the tags, never the
     * private file. When Utils.isQApi() is true, the tag editor opens the song by URI instead of
     * by path. With alwaysPrompt the read text is discarded and the search prompt opens; its
     * results later reach displayLyrics through showLyrics.
     */
    public void getLyrics(TagEditorActivity activity, final Track track, AbstractTagEditor abstractTagEditor, boolean alwaysPrompt) {
        // Unlike the other getLyrics, the flag is reset before the null check.
        abortRequest = false;
        if (track == null) {
            return;
        }
        String lyricsText = "";
        try {
            AbstractTagEditor fileTagHandler = TagEditorFactory.getTagEditorInstance();
            if (Utils.isQApi()) {
                fileTagHandler.setSongUri(Utils.getUri(track.getPath()));
            } else {
                fileTagHandler.setSongPath(track.getPath());
            }
            lyricsText = fileTagHandler.getLyrics();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (alwaysPrompt) {
            prepareToSearchLyrics(activity, track);
        } else {
            activity.displayLyrics(lyricsText, false);
        }
    }
}
