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
import androidx.recyclerview.widget.RecyclerView;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.musicplayer.AudioListActivity;
import com.mp3.music.player.invenio.musicplayer.LibraryScreens;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.InternetStub;
import stubs.MediaStoreStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tag editor and covers, reached the way the app reaches them: the app is started from the
 * launcher on a folder of tagged MP3s, and the main screen opens the editor (request 11) or
 * changes an album's image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagEditorActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File music;
    private AudioListActivity main;

    @Before
    public void setUp() throws Exception {
        music = folder.newFolder("music");
    }

    @Test
    public void readsEditsAndSavesAllFieldsIntoTheFile() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Song", "Band", "Record");
        tag(song, "Composer", "Album Band", "Rock", "la la la", image(Color.RED));
        TestMusic.mediaStore(music);
        TagEditorActivity editor = openEditor(song);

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
        waitForResult(editor);

        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("New Song", tag.getFirst(FieldKey.TITLE));
        assertEquals("New Band", tag.getFirst(FieldKey.ARTIST));
        assertEquals("New Record", tag.getFirst(FieldKey.ALBUM));
        assertEquals("New Album Band", tag.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("New Composer", tag.getFirst(FieldKey.COMPOSER));
        assertEquals("Jazz", tag.getFirst(FieldKey.GENRE));
        assertNotNull(tag.getFirstArtwork());
        DataLoader loader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();
        // the track's only album and artist are renamed, and keep the track
        assertNull(find(loader.getAlbumList(), "Record"));
        assertNull(find(loader.getArtistList(), "Band"));
        assertEquals(1, loader.getCurrentSongListLocal(find(loader.getAlbumList(), "New Record")).size());
        assertEquals(1, loader.getCurrentSongListLocal(find(loader.getArtistList(), "New Band")).size());
    }

    @Test
    public void saveAfterConfigurationChangeKeepsTheEditsAndUpdatesTheLists() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Song", "Band", "Record");
        TestMusic.mediaStore(music);
        ActivityController<TagEditorActivity> controller = openEditorController(song);
        type(controller.get(), R.id.tag_album, "Other Record");
        controller.recreate();
        TagEditorActivity editor = controller.get();
        assertEquals("Other Record", text(editor, R.id.tag_album));

        editor.findViewById(R.id.save).performClick();
        waitForResult(editor);

        assertEquals("Other Record", AudioFileIO.read(song).getTag().getFirst(FieldKey.ALBUM));
        DataLoader loader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();
        assertNotNull(find(loader.getAlbumList(), "Other Record"));
    }

    @Test
    public void coverFromALocalImageIsSavedIntoTheFile() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Song", "Band", "Record");
        TestMusic.mediaStore(music);
        TagEditorActivity editor = openEditor(song);

        editor.findViewById(R.id.upload_image_button_tageditor).performClick();
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE); // local
        pickImage(editor, image(Color.BLUE));
        final ImageView cover = editor.findViewById(R.id.im_toolbar_title);
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(8, 8) == Color.BLUE);
        editor.findViewById(R.id.save).performClick();
        waitForResult(editor);

        Artwork artwork = AudioFileIO.read(song).getTag().getFirstArtwork();
        assertNotNull(artwork);
        assertColor(Color.BLUE, artwork);
    }

    @Test
    public void internetSearchListsCoversAndAppliesTheCheckedSuggestions() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Morning Tide", "The Harbour Lights", "Demo");
        TestMusic.mediaStore(music);
        InternetStub.start();
        final TagEditorActivity editor = openEditorController(song).get();

        editor.findViewById(R.id.upload_image_button_tageditor).performClick();
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE); // internet
        final RecyclerView covers = editor.findViewById(R.id.recommended_images);
        waitFor(() -> covers.getVisibility() == View.VISIBLE && covers.findViewHolderForAdapterPosition(0) != null);
        covers.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        AlertDialog suggestion = (AlertDialog) ShadowDialog.getLatestDialog();
        // title and artist are the file's already: only album and genre are offered
        assertEquals(View.GONE, suggestion.findViewById(R.id.track_holder).getVisibility());
        assertEquals(View.GONE, suggestion.findViewById(R.id.artist_holder).getVisibility());
        assertEquals("Salt and Silver", ((EditText) suggestion.findViewById(R.id.etAlbum)).getText().toString());
        ((CheckBox) suggestion.findViewById(R.id.chbGenre)).setChecked(true);
        suggestion.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Demo", text(editor, R.id.tag_album));
        assertEquals("Folk", text(editor, R.id.tag_genre));

        editor.findViewById(R.id.save).performClick();
        waitForResult(editor);
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("Folk", tag.getFirst(FieldKey.GENRE));
        assertEquals("Demo", tag.getFirst(FieldKey.ALBUM));
        assertNotNull(tag.getFirstArtwork());
    }

    @Test
    public void internetSearchWithNoMatchShowsTheNoMatchDialog() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Quiet Harbour", "Nobody Known", "Demo");
        TestMusic.mediaStore(music);
        InternetStub.start();
        TagEditorActivity editor = openEditor(song, "Quiet Harbour");

        editor.findViewById(R.id.upload_image_button_tageditor).performClick();
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE); // internet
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
        startApp();
        DataLoader loader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();

        new TagItemWrapper().changeEntityImage(main, find(loader.getAlbumList(), "Salt and Silver"));
        clickLatestDialogButton(AlertDialog.BUTTON_POSITIVE); // internet
        final AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> select.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> artwork(one) != null && artwork(two) != null);
    }

    @Test
    public void albumImageIsWrittenIntoEveryTrackOfTheAlbum() throws Exception {
        File one = TestMusic.track(music, "one.mp3", "One", "Band", "Record");
        File two = TestMusic.track(music, "two.mp3", "Two", "Band", "Record");
        File other = TestMusic.track(music, "other.mp3", "Other", "Band", "Another");
        TestMusic.mediaStore(music);
        startApp();
        DataLoader loader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();

        new TagItemWrapper().changeEntityImage(main, find(loader.getAlbumList(), "Record"));
        clickLatestDialogButton(AlertDialog.BUTTON_NEGATIVE); // local
        pickImage(main, image(Color.GREEN));
        waitFor(() -> artwork(one) != null && artwork(two) != null);

        assertColor(Color.GREEN, artwork(one));
        assertColor(Color.GREEN, artwork(two));
        assertNull(artwork(other));
    }

    @Test
    public void saveWaitingForWriteAccessIsRetriedOnceGranted() throws Exception {
        File song = TestMusic.track(music, "a.mp3", "Song", "Band", "Record");
        MediaStoreStub.index(music);
        NotOwnedMediaStore.writable = false;
        Robolectric.setupContentProvider(NotOwnedMediaStore.class, "media");
        TagEditorActivity editor = openEditor(song);

        type(editor, R.id.tag_title, "Granted");
        editor.findViewById(R.id.save).performClick();
        // the store refuses writing: the editor asks for a document tree
        ShadowActivity.IntentForResult ask = waitForStarted(editor, 3);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.getAction());
        assertEquals("Song", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));

        NotOwnedMediaStore.writable = true;
        shadowOf(editor).receiveResult(ask.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        waitForResult(editor);
        assertEquals("Granted", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
    }

    /** The device's media store for files the app does not own: writing is refused until granted. */
    public static class NotOwnedMediaStore extends MediaStoreStub {
        static volatile boolean writable;

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            if (mode.contains("w") && !writable) {
                throw new SecurityException("no write access to " + uri);
            }
            return super.openFile(uri, mode);
        }
    }

    // --- the app's start and the device's part

    private void startApp() throws Exception {
        main = LibraryScreens.start();
    }

    private ActivityController<TagEditorActivity> openEditorController(File song) throws Exception {
        startApp();
        Track track = find(RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getFullSongList(),
                song.getAbsolutePath());
        new TagItemWrapper().callTagEditorActivity(main, track);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        ActivityController<TagEditorActivity> controller =
                Robolectric.buildActivity(TagEditorActivity.class, started.intent).setup();
        final TagEditorActivity editor = controller.get();
        waitFor(() -> text(editor, R.id.tag_title).length() > 0);
        return controller;
    }

    private TagEditorActivity openEditor(File song) throws Exception {
        return openEditor(song, "Song");
    }

    private TagEditorActivity openEditor(File song, String title) throws Exception {
        TagEditorActivity editor = openEditorController(song).get();
        assertEquals(title, text(editor, R.id.tag_title));
        return editor;
    }

    /** The user picks the image file in the chooser ImagePicker opened (request 147). */
    private void pickImage(Activity activity, File png) throws Exception {
        ShadowActivity.IntentForResult chooser = waitForStarted(activity, 147);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
    }

    private static void clickLatestDialogButton(int which) {
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    // --- helpers

    private static void tag(File song, String composer, String albumArtist, String genre, String lyrics, File cover)
            throws Exception {
        org.jaudiotagger.audio.AudioFile audio = AudioFileIO.read(song);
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
        audio.commit();
    }

    private File image(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile("cover" + Integer.toHexString(color) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Artwork artwork(File song) {
        try {
            return AudioFileIO.read(song).getTag().getFirstArtwork();
        } catch (Exception e) {
            return null;
        }
    }

    private static void assertColor(int expected, Artwork artwork) {
        byte[] data = artwork.getBinaryData();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Math.abs(Color.red(pixel) - Color.red(expected)) < 16
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 16
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 16);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static <T extends Entity> T find(Iterable<T> list, String nameOrPath) {
        for (T e : list) {
            if (nameOrPath.equals(e.getName()) || nameOrPath.equals(e.getPath())) {
                return e;
            }
        }
        return null;
    }

    private static void waitForResult(final Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
    }

    /** The next activity started for the request code (others started before are passed over). */
    private static ShadowActivity.IntentForResult waitForStarted(Activity activity, int requestCode) throws Exception {
        ShadowActivity.IntentForResult next = null;
        for (int i = 0; i < 1000 && (next == null || next.requestCode != requestCode); i++) {
            idle();
            Thread.sleep(10);
            next = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
