/*
 * Tests the tag editor and album covers end to end under Robolectric with native graphics, so
 * bitmaps can be drawn and their pixels read. Each test writes tagged MP3s into a temporary
 * folder, registers them, and starts the main screen through LibraryScreens. openEditorController
 * keeps the main activity and the editor's launch intent in fields, and backToMain uses both to
 * hand the saved result back; a test must open the editor through it before calling backToMain.
 * Results are checked by reading tags from disk with jaudiotagger and by inspecting list rows and
 * the centre pixel of images. Network answers come from InternetStub or from a TestMusic.internet
 * override, and refused writes come from NotOwnedMediaStore.
 */
package com.mp3.music.player.invenio.tageditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.musicplayer.AudioListActivity;
import com.mp3.music.player.invenio.musicplayer.LibraryScreens;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubs.InternetStub;
import stubs.MediaStoreStub;

import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.rows;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.tab;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.tracksOf;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tag editor and covers, reached the way the app reaches them: the app is started from the
 * launcher on a folder of tagged MP3s, and a row's menu on the main screen opens the editor
 * (request 11) or changes an album's image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagEditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A fresh folder for each test, created in setUp.
     */
    private File music;
    /**
     * Set by openEditorController or LibraryScreens.start; backToMain and albumImage read it, so
     * one of those must run first.
     */
    private AudioListActivity main;
    /**
     * The intent main used to start the editor; backToMain passes it back with the result so the
     * result matches that request.
     */
    private Intent editorIntent;

    @Before
    public void setUp() throws Exception {
        music = folder.newFolder("music");
    }

    /**
     * A fully tagged file: every field the editor shows is checked, six of them are changed, and
     * the save is checked in the file and in the main lists.
     */
    @Test
    public void readsEditsAndSavesAllFieldsIntoTheFile() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Song", "Band", "Record");
        tag(song, "Composer", "Album Band", "Rock", "la la la", image(Color.RED));
        TestMusic.mediaStore(music);
        TagEditorActivity editor = openEditor("Song");

        // The title is already checked by openEditorController.
        assertEquals("Band", text(editor, R.id.tag_artist));
        assertEquals("Record", text(editor, R.id.tag_album));
        assertEquals("Composer", text(editor, R.id.tag_composer));
        assertEquals("Rock", text(editor, R.id.tag_genre));
        assertEquals("Album Band", text(editor, R.id.tag_album_artist));
        assertEquals("la la la", text(editor, R.id.lyrics_text));
        // the file's own cover is shown, so the placeholder's hint is hidden
        assertEquals(View.GONE, editor.findViewById(R.id.info_text).getVisibility());

        type(editor, R.id.tag_title, "New Song");
        type(editor, R.id.tag_artist, "New Band");
        type(editor, R.id.tag_album, "New Record");
        type(editor, R.id.tag_album_artist, "New Album Band");
        type(editor, R.id.tag_composer, "New Composer");
        type(editor, R.id.tag_genre, "Jazz");
        editor.findViewById(R.id.save).performClick();
        // Waits for RESULT_OK before the file is read, so the save has finished writing.
        backToMain(editor);

        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("New Song", tag.getFirst(FieldKey.TITLE));
        assertEquals("New Band", tag.getFirst(FieldKey.ARTIST));
        assertEquals("New Record", tag.getFirst(FieldKey.ALBUM));
        assertEquals("New Album Band", tag.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("New Composer", tag.getFirst(FieldKey.COMPOSER));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        assertNotNull(tag.getFirstArtwork());
        // the copies the editor read and saved through are gone from the cache
        assertEquals(0, new File(editor.getCacheDir(), "tempfile").list().length);
        // the track's only album and artist are renamed, and keep the track
        assertEquals(Arrays.asList("New Song"), rows(tab(main, 0)));
        assertEquals(Arrays.asList("New Record"), rows(tab(main, 1)));
        assertEquals(Arrays.asList("New Band"), rows(tab(main, 2)));
        // tracksOf counts tracks under a row; tab 1 holds albums and tab 2 holds artists.
        assertEquals(1, tracksOf(1, "New Record"));
        assertEquals(1, tracksOf(2, "New Band"));
    }

    /**
     * Track A leaves Record, which it shares with B, and joins Other Record, which C already
     * holds; its artist becomes a name no track had.
     */
    @Test
    public void saveMovesTheTrackIntoAnExistingAlbumAndANewArtist() throws Exception {
        TestMusic.track(music, "a.mp3", "A", "Band", "Record");
        TestMusic.track(music, "b.mp3", "B", "Band", "Record");
        TestMusic.track(music, "c.mp3", "C", "Other Band", "Other Record");
        TestMusic.mediaStore(music);
        TagEditorActivity editor = openEditor("A");

        type(editor, R.id.tag_album, "Other Record");
        type(editor, R.id.tag_artist, "New Band");
        editor.findViewById(R.id.save).performClick();
        backToMain(editor);

        // each album and artist listed once
        assertEquals(2, rows(tab(main, 1)).size());
        assertEquals(3, rows(tab(main, 2)).size());
        assertEquals(1, tracksOf(1, "Record"));
        assertEquals(2, tracksOf(1, "Other Record"));
        assertEquals(1, tracksOf(2, "Band"));
        assertEquals(1, tracksOf(2, "New Band"));
    }

    @Test
    public void upLeavesWithoutSaving() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Song", "Band", "Record");
        TestMusic.mediaStore(music);
        TagEditorActivity editor = openEditor("Song");

        type(editor, R.id.tag_title, "Not Saved");
        // android.R.id.home is the toolbar's up item.
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(editor.isFinishing());
        // time enough for a save, which would run on a worker thread
        Thread.sleep(500);
        // Runs pending main-looper work, so a result set by a save would already be there.
        idle();
        // RESULT_CANCELED is also what an activity reports when it never sets a result, so this
        // passes only if no save reported OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals("Song", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void coverFromALocalImageIsKeptAcrossAConfigurationChangeAndSaved() throws Exception {
        // an album no other test shows: the app's image cache lives as long as the process
        File song = TestMusic.track(music, "a.mp3", "Song", "Band", "Cover Record");
        tag(song, "Composer", "Album Band", "Rock", "la la la", image(Color.RED));
        TestMusic.mediaStore(music);
        // The controller is kept so the editor can be recreated later.
        ActivityController<TagEditorActivity> controller = openEditorController("Song");
        // the album list has shown the old cover
        waitFor(() -> isColor(Color.RED, albumImage("Cover Record")));
        TagEditorActivity editor = controller.get();

        // In the editor this dialog's positive button means local and its negative button means
        // internet; the album menu's dialog has them the other way round.
        editor.findViewById(R.id.upload_image_button_tageditor).performClick();
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE); // local
        pickImage(editor, image(Color.BLUE));
        // controller.get() is called on every poll, so the check reads the current editor
        // instance.
        waitFor(() -> isColor(Color.BLUE, cover(controller.get())));
        type(editor, R.id.tag_album, "New Cover Record");
        // Simulates a configuration change: the new instance must keep both the typed album and
        // the picked cover.
        controller.recreate();
        // The old instance is gone, so the views must be read from the new one.
        editor = controller.get();
        assertEquals("New Cover Record", text(editor, R.id.tag_album));
        assertTrue(isColor(Color.BLUE, cover(editor)));
        // saved with the toolbar's item
        editor.onOptionsItemSelected(((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.done_item));
        // editorIntent is still the intent from the first launch, which is the request main is
        // waiting on.
        backToMain(editor);

        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("New Cover Record", tag.getFirst(FieldKey.ALBUM));
        // Compared with a tolerance rather than exactly, as explained at isColor.
        assertTrue(isColor(Color.BLUE, bitmap(tag.getFirstArtwork())));
        assertEquals(Arrays.asList("New Cover Record"), rows(tab(main, 1)));
        // The album's row picks up the new cover under its new name.
        waitFor(() -> isColor(Color.BLUE, albumImage("New Cover Record")));
    }

    @Test
    public void internetSearchListsCoversAndAppliesTheCheckedSuggestions() throws Exception {
        // The file's album is Demo; the Salt and Silver and Folk values checked below come from
        // InternetStub's answer.
        File song = TestMusic.track(music, "a.mp3", "Morning Tide", "The Harbour Lights", "Demo");
        TestMusic.mediaStore(music);
        InternetStub.start();
        final TagEditorActivity editor = openEditor("Morning Tide");

        editor.findViewById(R.id.upload_image_button_tageditor).performClick();
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE); // internet
        final RecyclerView covers = editor.findViewById(R.id.recommended_images);
        // The cover list fills asynchronously, so the test waits until it is visible and has a
        // first holder.
        waitFor(() -> covers.getVisibility() == View.VISIBLE && covers.findViewHolderForAdapterPosition(0) != null);
        // Clicking a cover opens the suggestion dialog read next.
        covers.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        AlertDialog suggestion = (AlertDialog) ShadowDialog.getLatestDialog();
        // title and artist are the file's already: only album and genre are offered
        assertEquals(View.GONE, suggestion.findViewById(R.id.track_holder).getVisibility());
        assertEquals(View.GONE, suggestion.findViewById(R.id.artist_holder).getVisibility());
        // The album field is filled with the suggestion, but only the genre box gets checked.
        assertEquals("Salt and Silver", ((EditText) suggestion.findViewById(R.id.etAlbum)).getText().toString());
        ((CheckBox) suggestion.findViewById(R.id.chbGenre)).setChecked(true);
        suggestion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Album stays Demo because its box was left unchecked; only the checked genre is applied.
        assertEquals("Demo", text(editor, R.id.tag_album));
        assertEquals("Folk", text(editor, R.id.tag_genre));

        // a second search whose only cover can't be fetched: no match, and the earlier covers go
        try (Closeable internet = TestMusic.internet(Collections.singletonMap("/itunes.apple.com/search",
                "{\"results\":[{\"artworkUrl100\":\"https://is1-ssl.mzstatic.com/image/thumb/Music/stub/1/100x100bb.png\"}]}"))) {
            // Inside the try, the search answers with a single cover that cannot be fetched; the
            // override is closed when the block exits.
            editor.findViewById(R.id.upload_image_button_tageditor).performClick();
            clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE); // internet
            // Waits until the latest dialog is showing with a title and that title is the no-match
            // string.
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle) != null
                    && editor.getString(R.string.dialog_title_no_matches_found).equals(((TextView) ShadowDialog
                    .getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        }
        // The covers from the first search are hidden once the second search finds nothing.
        assertEquals(View.GONE, covers.getVisibility());

        editor.findViewById(R.id.save).performClick();
        backToMain(editor);
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Folk", tag.getFirst(FieldKey.GENRE));
        assertEquals("Demo", tag.getFirst(FieldKey.ALBUM));
        // The file still has artwork after saving, even though the second search found none.
        assertNotNull(tag.getFirstArtwork());
    }

    @Test
    public void internetSearchWithNoMatchShowsTheNoMatchDialog() throws Exception {
        TestMusic.track(music, "a.mp3", "Quiet Harbour", "Nobody Known", "Demo");
        TestMusic.mediaStore(music);
        InternetStub.start();
        TagEditorActivity editor = openEditor("Quiet Harbour");

        editor.findViewById(R.id.upload_image_button_tageditor).performClick();
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE); // internet
        // The instanceof check comes first, so the title is only read from an AlertDialog once one
        // is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle) != null
                && editor.getString(R.string.dialog_title_no_matches_found).equals(((TextView) ShadowDialog
                .getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        assertEquals(View.GONE, editor.findViewById(R.id.recommended_images).getVisibility());
    }

    @Test
    public void albumImageFromTheInternetIsWrittenIntoEveryTrack() throws Exception {
        File one = TestMusic.track(music, "one.mp3", "Morning Tide", "The Harbour Lights", "Salt and Silver");
        File two = TestMusic.track(music, "two.mp3", "Paper Lanterns", "The Harbour Lights", "Salt and Silver");
        TestMusic.mediaStore(music);
        InternetStub.start();
        main = LibraryScreens.start();

        // a cover the search lists but that can't be fetched is not offered: no match
        try (Closeable internet = TestMusic.internet(Collections.singletonMap("/itunes.apple.com/search",
                "{\"results\":[{\"artworkUrl100\":\"https://is1-ssl.mzstatic.com/image/thumb/Music/stub/1/100x100bb.png\"}]}"))) {
            LibraryScreens.pick(tab(main, 1), "Salt and Silver", R.id.menu_change_image);
            // In the album menu's dialog, the positive button means internet.
            clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE); // internet
            // Here the no-match text is read from the dialog's message view, whereas the editor's
            // version puts it in the title.
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && main.getString(R.string.dialog_title_no_matches_found)
                    .equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        }

        // The override is closed, so this second search gets InternetStub's own answer.
        LibraryScreens.pick(tab(main, 1), "Salt and Silver", R.id.menu_change_image);
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE); // internet
        final AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        // The select button is hidden until the dialog is ready, so the test waits for it before
        // clicking.
        waitFor(() -> select.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both files of the album get artwork, written asynchronously; artwork returns null until
        // then.
        waitFor(() -> artwork(one) != null && artwork(two) != null);
    }

    @Test
    public void albumImageIsWrittenIntoEveryTrackOfTheAlbum() throws Exception {
        File one = TestMusic.track(music, "one.mp3", "One", "Band", "Record");
        File two = TestMusic.track(music, "two.mp3", "Two", "Band", "Record");
        File other = TestMusic.track(music, "other.mp3", "Other", "Band", "Another");
        TestMusic.mediaStore(music);
        main = LibraryScreens.start();

        LibraryScreens.pick(tab(main, 1), "Record", R.id.menu_change_image);
        // In the album menu's dialog, the negative button means local.
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE); // local
        pickImage(main, image(Color.GREEN));
        waitFor(() -> artwork(one) != null && artwork(two) != null);

        assertTrue(isColor(Color.GREEN, bitmap(artwork(one))));
        assertTrue(isColor(Color.GREEN, bitmap(artwork(two))));
        // The track in the other album is left without a cover.
        assertNull(artwork(other));
        // the album list shows the new image
        waitFor(() -> isColor(Color.GREEN, albumImage("Record")));
    }

    @Test
    public void saveWaitingForWriteAccessIsRetriedOnceGranted() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Song", "Band", "Record");
        MediaStoreStub.index(music);
        // The flag is static, so it is set before the provider is registered and read on every
        // openFile call.
        NotOwnedMediaStore.writable = false;
        Robolectric.setupContentProvider(NotOwnedMediaStore.class, "media");
        TagEditorActivity editor = openEditor("Song");

        type(editor, R.id.tag_title, "Granted");
        editor.findViewById(R.id.save).performClick();
        // the store refuses writing: the editor asks for a document tree
        ShadowActivity.IntentForResult ask = waitForStarted(editor, 3);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.getAction());
        // While the editor waits for the grant, the file keeps its old title.
        assertEquals("Song", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));

        // The flag is flipped before the grant is delivered, so the retried save can open the file
        // for writing.
        NotOwnedMediaStore.writable = true;
        shadowOf(editor).receiveResult(ask.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        backToMain(editor);
        assertEquals("Granted", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
    }

    /** The device's media store for files the app does not own: writing is refused until granted. */
    public static class NotOwnedMediaStore extends MediaStoreStub {
        /**
         * volatile so that a save running off the test thread sees the test's change to the flag.
         */
        static volatile boolean writable;

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Only write modes are refused, so the editor can still open the file to read its
            // tags.
            if (mode.contains("w") && !writable) {
                throw new SecurityException("no write access to " + uri);
            }
            return super.openFile(uri, mode);
        }
    }

    // --- the app's start and the device's part

    /** Starts the app and picks "edit tags" in the track's row menu. */
    private ActivityController<TagEditorActivity> openEditorController(String title) throws Exception {
        // Stores the main activity in the field that backToMain and albumImage use.
        main = LibraryScreens.start();
        LibraryScreens.pick(tab(main, 0), title, R.id.menu_tag_edit);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The editor must be started for result, and backToMain relies on this request.
        assertEquals(11, started.requestCode);
        editorIntent = started.intent;
        ActivityController<TagEditorActivity> controller =
                Robolectric.buildActivity(TagEditorActivity.class, started.intent).setup();
        final TagEditorActivity editor = controller.get();
        // Tags load asynchronously, so the test waits for a non-empty title before comparing it.
        waitFor(() -> text(editor, R.id.tag_title).length() > 0);
        assertEquals(title, text(editor, R.id.tag_title));
        return controller;
    }

    private TagEditorActivity openEditor(String title) throws Exception {
        return openEditorController(title).get();
    }

    /** Waits for the save's RESULT_OK and hands the result to the main screen, which refreshes. */
    private void backToMain(final TagEditorActivity editor) throws Exception {
        waitFor(() -> shadowOf(editor).getResultCode() == Activity.RESULT_OK);
        // Delivers the editor's result intent to main as the answer to editorIntent, then idles so
        // main can refresh its lists.
        shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
    }

    /** The user picks the image file in the chooser ImagePicker opened (request 147). */
    private void pickImage(Activity activity, File png) throws Exception {
        // waitForStarted skips activities started earlier with other codes, such as the editor's
        // own requests.
        ShadowActivity.IntentForResult chooser = waitForStarted(activity, 147);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chosen image comes back as a file URI to the PNG.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    private static void clickLatestDialogButton(int which) {
        // Idling first lets the dialog be shown before it is looked up.
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling after the click runs the work that the click posted.
        idle();
    }

    // --- helpers

    /** Tags the song with these values and the image as its cover. */
    public static void tag(File song, String composer, String albumArtist, String genre, String lyrics, File cover)
            throws Exception {
        org.jaudiotagger.audio.AudioFile audio = AudioFileIO.read(song);
        // A file without a tag gets a default one, so the fields below can always be set.
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.COMPOSER, composer);
        tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
        tag.setField(FieldKey.GENRE, genre);
        tag.setField(FieldKey.LYRICS, lyrics);
        org.jaudiotagger.tag.images.AndroidArtwork artwork = new org.jaudiotagger.tag.images.AndroidArtwork();
        artwork.setBinaryData(java.nio.file.Files.readAllBytes(cover.toPath()));
        artwork.setMimeType("image/png");
        artwork.setPictureType(3);
        artwork.setDescription("");
        tag.setField(artwork);
        // commit writes the changed tag back into the file; without it nothing reaches disk.
        audio.commit();
    }

    /**
     * Each image's file name includes the colour in hex, so two colours in one test do not
     * collide; TemporaryFolder.newFile fails if the name exists. For example, Color.RED gives
     * coverffff0000.png.
     */
    private File image(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile("cover" + Integer.toHexString(color) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Returns null instead of throwing, so it can be polled in waitFor while a write may still be
     * in progress.
     */
    private static Artwork artwork(File song) {
        try {
            return AudioFileIO.read(song).getTag().getFirstArtwork();
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap bitmap(Artwork artwork) {
        byte[] data = artwork.getBinaryData();
        // decodeByteArray returns null for data it cannot decode, and isColor treats null as no
        // match.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static Bitmap cover(Activity editor) {
        // Assumes the toolbar image holds a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.im_toolbar_title)).getDrawable()).getBitmap();
    }

    /** The image the album's row on the main screen shows. */
    private Bitmap albumImage(String album) {
        android.graphics.drawable.Drawable image =
                ((ImageView) LibraryScreens.row(tab(main, 1), album).findViewById(R.id.imTitle)).getDrawable();
        // Any other kind of drawable gives null, so waitFor keeps polling until a bitmap appears.
        return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
    }

    /** The centre of the image is near the colour (covers are saved as JPEG). */
    private static boolean isColor(int expected, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        // Only the centre pixel is sampled, and each channel must be within 15 of the expected
        // value. For example, an expected red of 255 passes with 243 (difference 12) and fails
        // with 239 (difference 16).
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(expected)) < 16
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 16
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 16;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The next activity started for the request code (others started before are passed over). */
    private static ShadowActivity.IntentForResult waitForStarted(final Activity activity, final int requestCode)
            throws Exception {
        // A one-slot array lets the lambda store what it found. Each poll consumes one started
        // activity, so any with a different code are dropped.
        final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && next[0].requestCode == requestCode);
        return next[0];
    }

    static void idle() {
        // Advances the main looper's clock by 10 ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
