/*
 * Drives the track menu's lyrics action under Robolectric and checks what the dialogs show and
 * what ends up in the audio file's tag. Each test writes tracks into a temporary folder with
 * TestMusic and starts the main screen on them through boot. It then moves through openLyrics,
 * search and waitForDialog, which find each new dialog by comparing ShadowDialog's latest dialog
 * with the one seen before the click. Some tests call MusixMatch and Genius directly, and one
 * supplies its own answers to Genius through TestMusic.internet. InternetStub.start runs before
 * every test, and one test turns routing off part way through.
 */
package com.mp3.music.player.invenio.lyrics;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.musicplayer.AudioListActivity;
import com.mp3.music.player.invenio.musicplayer.LibraryScreens;
import com.mp3.music.player.invenio.musicplayer.interfaces.MenuItemClickListener;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.tageditor.TagEditorActivity;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.InternetStub;

import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lyrics from the track menu, against the internet stand-in: stored lyrics, the online
 * search (MusixMatch, then Genius) and the save into the file.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    /**
     * Expected lyrics for "Neon Rain", both from Genius directly and in the tag editor; the blank
     * line between the two verses must come through as "\n\n".
     */
    private static final String NEON_RAIN = "Neon rain on the boulevard\nSignals blinking, beating hard\n"
            + "Count the drops and count the cars\nNothing here is ours\n\nStatic in the city air\nRunning wires everywhere";

    /**
     * Each test gets a fresh folder that is deleted afterwards, so tracks and tags written by one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by boot and read by openLyrics and the string lookups, so every test must call boot
     * before opening the lyrics.
     */
    private AudioListActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before each test and before boot, so the services are in place before any search
        // starts.
        InternetStub.start();
    }

    @Test
    public void storedLyricsAreShownWithRefresh() throws Exception {
        File file = TestMusic.track(tmp.getRoot(), "tide.mp3", "Morning Tide", "The Harbour Lights", "Salt and Silver");
        // The lyrics go into the tag before boot, so the menu finds stored lyrics and opens the
        // viewing dialog instead of the search form.
        AudioFile audio = AudioFileIO.read(file);
        audio.getTag().setField(FieldKey.LYRICS, "Our own words\nin the tag");
        audio.commit();
        Track track = boot("Morning Tide");

        Dialog shown = openLyrics(track);
        assertEquals("Our own words\nin the tag", text(shown, R.id.lyrics));
        // With stored lyrics, the process button reads as refresh; after a search it reads as save
        // instead.
        Button refresh = shown.findViewById(R.id.button_process);
        assertEquals(main.getString(R.string.drawer_refresh_all_music_data), refresh.getText().toString());
        // refresh opens the search form
        refresh.performClick();
        // Passing the lyrics dialog as the earlier dialog means only a newer one, the search form,
        // can match.
        Dialog form = waitForDialog(shown);
        assertEquals("Morning Tide", text(form, R.id.title_holder));
        assertEquals("The Harbour Lights", text(form, R.id.artist_holder));
    }

    @Test
    public void searchFindsLyricsAndSaveWritesThemIntoTheFile() throws Exception {
        File file = TestMusic.track(tmp.getRoot(), "tide.mp3", "Morning Tide", "The Harbour Lights", "Salt and Silver");
        Track track = boot("Morning Tide");

        // With no lyrics in the tag, the menu goes straight to the search form, prefilled with the
        // track's title.
        Dialog form = openLyrics(track);
        assertEquals("Morning Tide", text(form, R.id.title_holder));
        final Dialog result = search(form);
        String lyrics = text(result, R.id.lyrics);
        assertTrue(lyrics, lyrics.startsWith("Grey gulls over the harbour wall\n"));
        assertTrue(lyrics, lyrics.endsWith("We come back slow to the waiting land"));

        final Button save = result.findViewById(R.id.button_process);
        assertEquals(main.getString(R.string.button_save), save.getText().toString());
        save.performClick();
        // The save button is hidden once the save has finished, so polling for GONE keeps the file
        // from being read back before it is written.
        waitFor(() -> save.getVisibility() == View.GONE);
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals(lyrics, tag.getFirst(FieldKey.LYRICS));
        // The unchanged title shows that writing the lyrics kept the other tags.
        assertEquals("Morning Tide", tag.getFirst(FieldKey.TITLE));
    }

    @Test
    public void lyricsTheTagCannotTakeAreKeptInThePrivateFile() throws Exception {
        // not an MP3 inside: its tag can be neither read nor written
        File file = new File(tmp.getRoot(), "cafe.mp3");
        // 4096 zero bytes under an .mp3 name; the scan still lists it, under the name "cafe".
        Files.write(file.toPath(), new byte[4096]);
        Track track = boot("cafe");

        Dialog form = openLyrics(track);
        // the search terms go into the URL as typed, accents too
        ((EditText) form.findViewById(R.id.title_holder)).setText("Café Lumière");
        ((EditText) form.findViewById(R.id.artist_holder)).setText("Ada Marlowe");
        final Dialog result = search(form);
        String lyrics = text(result, R.id.lyrics);
        assertEquals("Lamps come on along the quay\nCoffee black and bitter tea", lyrics);
        final Button save = result.findViewById(R.id.button_process);
        save.performClick();
        waitFor(() -> save.getVisibility() == View.GONE);
        // Dismissed so that the dialog opened next is the only one showing.
        result.dismiss();

        // shown again from the private file, with refresh
        Dialog shown = openLyrics(track);
        // The copy read back from the private file carries one trailing "\n" more than what was
        // found.
        assertEquals(lyrics + "\n", text(shown, R.id.lyrics));
        assertEquals(main.getString(R.string.drawer_refresh_all_music_data),
                ((Button) shown.findViewById(R.id.button_process)).getText().toString());
    }

    @Test
    public void musixMatchMissGoesOnToGenius() throws Exception {
        TestMusic.track(tmp.getRoot(), "lanterns.mp3", "Paper Lanterns", "The Harbour Lights", "Salt and Silver");
        Track track = boot("Paper Lanterns");
        // MusixMatch returns an empty string for this song, so the lyrics below can only have come
        // from Genius.
        assertEquals("", new MusixMatch().performSearch("Paper Lanterns", "The Harbour Lights"));

        Dialog result = search(openLyrics(track));
        assertEquals("Paper lanterns on the pier\nEvery light a year\nHang them high and let them burn\nUntil the boats return",
                text(result, R.id.lyrics));
        // Found lyrics leave the save button visible; misses hide it, as the next test shows.
        assertEquals(View.VISIBLE, result.findViewById(R.id.button_process).getVisibility());
    }

    @Test
    public void emptyTitleIsRefusedAndMissesAreToldApart() throws Exception {
        TestMusic.track(tmp.getRoot(), "river.mp3", "Slow River", "Ada Marlowe", "Lowlands");
        Track track = boot("Slow River");

        Dialog form = openLyrics(track);
        EditText title = form.findViewById(R.id.title_holder);
        // A title of only spaces counts as empty: the positive button leaves the form open and
        // sets the required-field error on the field.
        title.setText("  ");
        ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());
        assertEquals(main.getString(R.string.error_edit_field_is_required), String.valueOf(title.getError()));

        // a song no service knows
        title.setText("Slow River");
        Dialog result = search(form);
        // A song that neither service returns lyrics for shows lyrics_not_available and hides the
        // save button.
        assertEquals(main.getString(R.string.lyrics_not_available), text(result, R.id.lyrics));
        assertEquals(View.GONE, result.findViewById(R.id.button_process).getVisibility());
        result.dismiss();

        // no route to the services: their hosts are unknown
        InternetStub.setRouted(false);
        result = search(openLyrics(track));
        assertEquals(main.getString(R.string.no_connection), text(result, R.id.lyrics));
        assertEquals(View.GONE, result.findViewById(R.id.button_process).getVisibility());
    }

    @Test
    public void lyricsFoundInTheTagEditorAreSavedWithTheTags() throws Exception {
        File file = TestMusic.track(tmp.getRoot(), "neon.mp3", "Neon Rain", "Kite Engine", "City Static");
        Track track = boot("Neon Rain");
        new MenuItemClickListener(main, track).onMenuItemClick(new RoboMenuItem(R.id.menu_tag_edit));
        // The menu only starts the editor's intent, so the activity is built from the next started
        // intent.
        final TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Captured before the click, so waitForDialog returns only the search form that lyrics_add
        // opens.
        Dialog before = ShadowDialog.getLatestDialog();
        editor.findViewById(R.id.lyrics_add).performClick();
        // the found lyrics go into the editor, not into a dialog
        ((AlertDialog) waitForDialog(before)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final EditText lyrics = editor.findViewById(R.id.lyrics_text);
        // The lyrics arrive asynchronously, so this polls until the editor's field holds the whole
        // text.
        waitFor(() -> NEON_RAIN.equals(lyrics.getText().toString()));
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        // This button only hides the field; the save below still writes its text into the tag.
        editor.findViewById(R.id.lyrics_open_clos_btn).performClick();
        assertEquals(View.GONE, lyrics.getVisibility());

        editor.findViewById(R.id.save).performClick();
        // RESULT_OK marks the end of the save, after which the file is read back.
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        assertEquals(NEON_RAIN, AudioFileIO.read(file).getTag().getFirst(FieldKey.LYRICS));
    }

    @Test
    public void geniusReadsTheLyricsFromTheSongPage() throws Exception {
        // the search hit's full title is "Neon Rain by Kite Engine"; its page holds links and comments
        assertEquals(NEON_RAIN, new Genius().performSearch("neon rain", ""));
        // a hit whose full title doesn't hold the title is passed over
        assertEquals("", new Genius().performSearch("Rain Neon", ""));

        // the page ends inside a tag of the lyrics, as when the connection drops: the lines read are kept
        Map<String, String> answers = new HashMap<>();
        // Keys pair the host and path of a request with the body it is answered with; the single
        // hit's url leads to the page key below.
        answers.put("/api.genius.com/search", "{\"response\":{\"hits\":[{\"result\":{\"full_title\":\"Neon Rain by Kite Engine\","
                + "\"lyrics_state\":\"complete\",\"url\":\"https://genius.com/Kite-Engine-Neon-Rain-lyrics\"}}]}}");
        // The body stops inside the a tag that follows the first line.
        answers.put("/genius.com/Kite-Engine-Neon-Rain-lyrics", "<div class=\"lyrics\"><p>Neon rain on the boulevard<br><a href=\"/1");
        // Closing the resource at the end of the block ends these answers.
        try (Closeable internet = TestMusic.internet(answers)) {
            // on a thread of its own, so a search that never ends fails the test
            FutureTask<String> search = new FutureTask<>(() -> new Genius().performSearch("neon rain", ""));
            Thread thread = new Thread(search);
            // A daemon thread, so a search that hangs past the timeout cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            // get with a timeout throws TimeoutException instead of waiting forever; the line read
            // before the cut keeps its "\n".
            assertEquals("Neon rain on the boulevard\n", search.get(30, TimeUnit.SECONDS));
        }
    }

    @Test
    public void searchTermsReachTheServicesWhole() {
        // two songs of this title: only the artist, after the '#', tells them apart
        String ada = "Hush now, the river is asleep\nLanterns low and the water deep";
        // Unescaped in a URL, '#' starts the fragment, which is never sent, so the artist after it
        // would be lost and the two songs could not be told apart.
        assertEquals(ada, new MusixMatch().performSearch("Nocturne #2", "Ada Marlowe"));
        assertEquals(ada, new Genius().performSearch("Nocturne #2", "Ada Marlowe"));
    }

    /** Starts the app from the launcher on the folder's tracks; returns the track of that title. */
    private Track boot(String title) throws Exception {
        // Registers the folder's files before start, so the scan lists them.
        TestMusic.mediaStore(tmp.getRoot());
        main = LibraryScreens.start();
        // Exact-name match over the loader's full song list; a missing title fails the test with
        // AssertionError.
        for (Track track : RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getFullSongList()) {
            if (track.getName().equals(title)) {
                return track;
            }
        }
        throw new AssertionError("not listed: " + title);
    }

    /** The track menu's "lyrics"; returns the dialog it ends in (stored lyrics, or the search form). */
    private Dialog openLyrics(Track track) throws Exception {
        // Captured before the menu click, so an older dialog that is still showing is not mistaken
        // for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        new MenuItemClickListener(main, track).onMenuItemClick(new RoboMenuItem(R.id.menu_lyrics));
        return waitForDialog(before);
    }

    /** OK on the search form; returns the result dialog. */
    private Dialog search(Dialog form) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return waitForDialog(before);
    }

    private Dialog waitForDialog(Dialog before) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the found dialog out of waitFor.
        final Dialog[] dialog = {null};
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // A candidate must be newer than before, showing, and hold either the lyrics view or
            // the title field, which matches both the result dialog and the search form; any other
            // dialog is skipped.
            if (latest != before && latest != null && latest.isShowing()
                    && (latest.findViewById(R.id.lyrics) != null || latest.findViewById(R.id.title_holder) != null)) {
                dialog[0] = latest;
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    private static String text(Dialog dialog, int id) {
        // The cast to TextView also covers EditText fields such as title_holder, since EditText
        // extends TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
