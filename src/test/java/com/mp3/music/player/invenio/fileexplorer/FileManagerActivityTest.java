/*
 * Tests the file explorer end to end under Robolectric. setUp builds a small library on a
 * temporary storage folder and makes AsyncTask work run in place; open() then starts
 * FileManagerActivity with the same intent the track menu's "file details" sends, and the helpers
 * tap rows, long press, click buttons and pick dialog rows, running the main looper after each
 * step so posted results arrive. Outcomes are checked on disk, in the DataLoader's song list and
 * in the intents the activity starts. The Scanner shadow answers media scans, so the copy and move
 * steps that wait for a scan callback can finish.
 */
package com.mp3.music.player.invenio.fileexplorer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.TestMusic;
import com.mp3.music.player.invenio.fileexplorer.api16.FileManager;
import com.mp3.music.player.invenio.musicplayer.AudioListActivity;
import com.mp3.music.player.invenio.musicplayer.LibraryScreens;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoaderFactory;
import com.mp3.music.player.invenio.preferences.ApplicationPrefrences;
import com.mp3.music.player.invenio.tageditor.TagEditorActivity;
import com.mp3.music.player.invenio.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.answerRename;
import static com.mp3.music.player.invenio.musicplayer.LibraryScreens.find;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file explorer as a user reaches it: "file details" on a track, then the explorer's buttons,
 * taps, long presses and dialogs, checked on disk, in the library and in the intents sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileManagerActivityTest.Scanner.class)
public class FileManagerActivityTest {
    // rows of the long press dialog
    private static final int OPEN_AS = 0, DELETE = 1, RENAME = 2, COPY = 3, CUT = 4, ZIP = 5, SHARE = 6;

    /**
     * Gives every test a new temporary folder, so the files one test changes are gone before the
     * next test runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Fixture files: Music holds a.mp3, b.mp3, notes.txt and the empty folder sub, all rebuilt by
     * setUp for every test.
     */
    private File music, sub, a, b, notes;
    /**
     * The activity under test; each call to open() puts a new one here.
     */
    private FileManagerActivity activity;

    @Before
    public void setUp() throws Exception {
        // The storage root sits one level above Music, so going up from Music leads into it and
        // the media store covers both.
        File root = tmp.newFolder("storage");
        music = new File(root, "Music");
        a = TestMusic.track(music, "a.mp3", "Alpha", "Ann", "First");
        b = TestMusic.track(music, "b.mp3", "Beta", "Bob", "Second");
        sub = new File(music, "sub");
        sub.mkdir();
        notes = write(new File(music, "notes.txt"), "hello");
        // Indexed after the fixture files are written, so a.mp3 and b.mp3 are in the library that
        // open() loads.
        TestMusic.mediaStore(root);
        // A static flag survives between tests, so it is reset here; only the copy-timing test
        // turns it on.
        Scanner.atOnce = false;
        // the background work of the explorer runs in place; its results still come through the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void fileDetailsOnATrackOpensItsFolderWithTheFileInView() throws Exception {
        // Forty extra files make the list longer than one screen, so the last check can only pass
        // if the explorer scrolled to the file.
        for (int i = 0; i < 40; i++)
            write(new File(music, String.format("f%02d.txt", i)), "");
        File z = TestMusic.track(music, "z.mp3", "Zed", "Zoe", "Last");
        AudioListActivity main = LibraryScreens.start();

        // Picks "file details" from the menu of the track titled Zed in the first library tab.
        LibraryScreens.pick(LibraryScreens.tab(main, 0), "Zed", R.id.file_details);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The explorer was started for a result; its intent is replayed here to build the real
        // activity.
        activity = Robolectric.buildActivity(FileManagerActivity.class, started.intent).setup().get();
        idle();

        assertEquals(music.getPath(), label());
        ListView list = activity.findViewById(R.id.fex_list);
        int position = names().indexOf("z.mp3");
        assertTrue(position > 0);
        assertTrue(list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // A first visible row above 0 shows that the list actually scrolled, not just that the row
        // happened to be on the first screen.
        assertTrue(list.getFirstVisiblePosition() > 0);
    }

    @Test
    public void foldersOpenOnTapAndBackGoesUpThenClosesAtTheTop() throws Exception {
        open(a);
        tap("sub");
        assertEquals(sub.getPath(), label());
        activity.onBackPressed();
        assertEquals(music.getPath(), label());
        click(R.id.fex_back_button);
        // The toolbar back button also goes to the parent folder, here from Music up into the
        // storage root.
        assertEquals(music.getParent(), label());
        // Back from each folder goes up one level; at "/" there is no parent, so the next Back
        // finishes, and the cap of 50 keeps the loop finite.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++)
            activity.onBackPressed();
        assertEquals("/", label());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAFileOpensItByItsType() throws Exception {
        File data = write(new File(music, "data.qqq"), "?");
        open(a);
        tap("notes.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // Files other than audio go out as Uris of the app's file provider, in the form built by
        // providerUri.
        assertEquals(providerUri(notes), view.getData());

        // an audio file goes to the tag editor
        tap("a.mp3");
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TagEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The tag editor gets the track's library id under the "_ID_" extra, not its path.
        assertEquals(track(a).getLongId(), editor.intent.getLongExtra("_ID_", -1));
        // saved tags tell the screen that opened the explorer to refresh its lists
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, new Intent());
        // A RESULT_OK from the editor becomes the explorer's own result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // an unknown type asks how to open it
        tap("data.qqq");
        chooseInLatestDialog(2); // Text
        view = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/*", view.getType());
        assertEquals(providerUri(data), view.getData());
    }

    @Test
    public void withNoViewerForTheTypeTheFileOpensAsTextWithItsUri() throws Exception {
        // No viewer is registered for PDF; only a text viewer is added below, and checkActivities
        // makes startActivity fail for intents that no activity resolves, so the file can only
        // open as text.
        File pdf = write(new File(music, "doc.pdf"), "%PDF");
        ComponentName textViewer = new ComponentName("org.example.text", "org.example.text.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(textViewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(textViewer, filter);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open(pdf);

        tap("doc.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/*", view.getType());
        assertEquals(providerUri(pdf), view.getData());
    }

    @Test
    public void sortIsChosenInItsDialogAndRemembered() throws Exception {
        // 100000 NUL characters make zz.txt by far the largest file, so it comes first among the
        // files when sorting by size.
        write(new File(music, "zz.txt"), new String(new char[100000]));
        open(a);
        click(R.id.fex_sort_button);
        chooseInLatestDialog(2); // size, biggest first
        List<String> bySize = names();
        // Folders come before files in every sort, so sub is listed ahead of the largest file.
        assertEquals(Arrays.asList("sub", "zz.txt"), bySize.subList(0, 2));
        // The chosen row index is stored as the sort type.
        assertEquals(2, ApplicationPrefrences.getInstance().getSortType());
        // Reopening builds a new activity, which reads the stored sort and must list the same
        // order.
        open(a);
        assertEquals(bySize, names());
    }

    @Test
    public void sortOrders() throws Exception {
        File dir = tmp.newFolder("sorted");
        new File(dir, "z").mkdir();
        // Sizes and times are set so that no two sort types agree: a.zip is 1 byte and the newest
        // (3000000 ms), b.mp3 is 3 bytes and the oldest (1000000 ms), c.txt is 4 bytes and in
        // between (2000000 ms).
        write(new File(dir, "a.zip"), "1").setLastModified(3000000L);
        write(new File(dir, "b.mp3"), "123").setLastModified(1000000L);
        write(new File(dir, "c.txt"), "1234").setLastModified(2000000L);
        // The manager is used here without an activity; getNextDir returns full paths, which are
        // reduced to file names.
        AbstractFileManager<String> manager = FileManagerFactory.initializeFileManager();
        // From these values, type 0 lists by name, type 1 by time with the newest first, type 2 by
        // size with the largest first, and type 3 gives b.mp3, c.txt, a.zip.
        String[][] expected = {{"a.zip", "b.mp3", "c.txt"}, {"a.zip", "c.txt", "b.mp3"},
                {"c.txt", "b.mp3", "a.zip"}, {"b.mp3", "c.txt", "a.zip"}};
        for (int type = 0; type < 4; type++) {
            manager.setSortType(type);
            List<String> names = new ArrayList<>();
            for (String path : manager.getNextDir(dir.getPath(), true, null))
                names.add(new File(path).getName());
            // Folder z comes first under every sort type, even though its name sorts last.
            assertEquals("sort type " + type, "z", names.get(0)); // folders first
            assertEquals("sort type " + type, Arrays.asList(expected[type]), names.subList(1, 4));
        }
    }

    @Test
    public void homePlacesOpenTheChosenPlace() throws Exception {
        open(a);
        click(R.id.fex_home_button);
        ListView places = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(3, places.getAdapter().getCount()); // no SD card here
        // Row 1 is the place whose folder is stored under the "music_path" home-folder key.
        places.performItemClick(null, 1, 1);
        idle();
        assertEquals(ApplicationPrefrences.getInstance().getHomeFolder("music_path"), label());
    }

    @Test
    public void createFolderAddsItAndRefusesATakenOrEmptyName() throws Exception {
        open(a);
        // createFolder types the name into the dialog that opens, through answerRename.
        createFolder("New");
        assertTrue(new File(music, "New").isDirectory());
        assertTrue(names().contains("New"));

        createFolder("sub");
        assertEquals("That name already exists", ShadowToast.getTextOfLatestToast());
        createFolder("");
        assertEquals("The name can't be empty", ShadowToast.getTextOfLatestToast());
        // Neither refused name changed anything, and sub is still empty.
        assertEquals(0, sub.list().length);
    }

    @Test
    public void searchFindsBelowTheCurrentFolderAndOpensTheResultsFolder() throws Exception {
        // The file is two folders below the current one, so the search has to go into subfolders.
        File deep = new File(sub, "deep");
        deep.mkdirs();
        write(new File(deep, "Target.txt"), "x");
        open(a);
        click(R.id.fex_searh_button);
        ((EditText) activity.findViewById(R.id.fex_search_input)).setText("target");
        activity.findViewById(R.id.fex_search_go).performClick();
        idle();
        AlertDialog results = latestAlert();
        assertEquals(1, results.getListView().getAdapter().getCount());
        assertEquals("Target.txt", results.getListView().getAdapter().getItem(0).toString());
        // Choosing the result opens the folder that holds it, deep, not the folder the search
        // started from.
        chooseInLatestDialog(0);
        assertEquals(deep.getPath(), label());
    }

    @Test
    public void multiSelectDeleteAsksWithTheCountAndTheLibraryFollows() throws Exception {
        open(a);
        click(R.id.fex_multiselect_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fex_hidden_bar).getVisibility());
        tap("a.mp3");
        tap("a.mp3"); // unmarking the last marked file ends multi-select and hides the bar
        assertEquals(View.GONE, activity.findViewById(R.id.fex_hidden_bar).getVisibility());
        click(R.id.fex_multiselect_button);
        tap("a.mp3");
        tap("notes.txt");
        click(R.id.fex_hidden_delete);
        AlertDialog confirm = latestAlert();
        // The question names how many items are marked, here two.
        assertEquals("Delete 2 items?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(a.exists());
        assertFalse(notes.exists());
        assertTrue(b.exists());
        // The deleted track is also gone from the library's song list.
        assertNull(track(a));
        // Only sub and b.mp3 remain, with the folder first.
        assertEquals(Arrays.asList("sub", "b.mp3"), names());
        assertEquals(View.GONE, activity.findViewById(R.id.fex_hidden_bar).getVisibility());
    }

    @Test
    public void multiSelectCopyPastesInAnotherFolderAndTheLibraryFollows() throws Exception {
        // A track and a text file in sub, so both kinds of file are copied.
        File s = TestMusic.track(sub, "s.mp3", "Sub", "Sam", "Third");
        File text = write(new File(sub, "t.txt"), "t");
        open(s);
        click(R.id.fex_multiselect_button);
        tap("s.mp3");
        tap("t.txt");
        click(R.id.fex_hidden_copy);
        click(R.id.fex_back_button); // up to Music, which ends the selection
        // Pastes into Music, the folder the back button led to.
        paste();
        File copy = new File(music, "s.mp3");
        // The copy is byte for byte the same as the source, and the sources are kept.
        assertArrayEquals(Files.readAllBytes(s.toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(new File(music, "t.txt").exists());
        assertTrue(s.exists() && text.exists());
        // The copy joins the library under the id derived from its new path and keeps the tags of
        // its source.
        assertEquals(DataLoader.getIdFromPath(copy.getPath()), track(copy).getLongId());
        assertEquals("Sub", track(copy).getName());
        // The paste bar is hidden once the paste is done.
        assertEquals(View.GONE, activity.findViewById(R.id.fex_copy_paste_holder).getVisibility());
    }

    @Test
    public void multiSelectMoveMovesTheFilesAndTheLibraryFollows() throws Exception {
        File keep = write(new File(sub, "keep.txt"), "k");
        open(a);
        click(R.id.fex_multiselect_button);
        tap("a.mp3");
        tap("sub"); // a folder can't go into itself: it stays where it was
        // Both marked items are moved into sub: a.mp3 moves, while moving sub into itself fails
        // and raises the error toast checked at the end.
        click(R.id.fex_hidden_move);
        tap("sub");
        paste();
        File moved = new File(sub, "a.mp3");
        assertTrue(moved.exists());
        assertFalse(a.exists());
        assertNull(track(a));
        assertNotNull(track(moved));
        // The failed move of sub left its contents as they were.
        assertTrue(keep.exists());
        assertEquals("The operation failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiSelectShareSendsEveryFile() throws Exception {
        open(a);
        click(R.id.fex_multiselect_button);
        tap("a.mp3");
        tap("notes.txt");
        // the work runs after the tap has been handled, as on a worker thread
        List<Runnable> background = new ArrayList<>();
        // Tasks are collected instead of run, then run after the click has returned, and idling
        // delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        click(R.id.fex_hidden_share);
        background.forEach(Runnable::run);
        idle();
        // Two choosers wrap the send intent; chosen() checks that each one is ACTION_CHOOSER and
        // unwraps it.
        Intent send = chosen(chosen(shadowOf(activity).getNextStartedActivity()));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // In the order they were marked, the audio file is shared by its media store Uri and the
        // text file by its file provider Uri.
        assertEquals(Arrays.asList(Uri.parse("content://media/external/audio/media/" + track(a).getLongId()),
                providerUri(notes)), streams);
        // the explorer of API 16-29 hands out the same content Uris from API 24 on
        assertEquals(Arrays.asList(providerUri(notes).toString()),
                new FileManager().getUrisForExternalUsage(new ArrayList<>(Arrays.asList(notes.getPath()))));
    }

    @Test
    public void longPressRenameRenamesTheFileAndTheLibraryFollows() throws Exception {
        open(a);
        longPress("a.mp3", RENAME);
        answerRename("c.mp3");
        File c = new File(music, "c.mp3");
        assertTrue(c.exists());
        assertFalse(a.exists());
        // The renamed file keeps its tags, and its library entry follows it to the new path.
        assertEquals("Alpha", track(c).getName());
        assertTrue(names().contains("c.mp3"));

        // its own name leaves the file as it is
        longPress("c.mp3", RENAME);
        answerRename("c.mp3");
        assertTrue(c.exists());

        // the name of another file leaves both as they are
        byte[] second = Files.readAllBytes(b.toPath());
        longPress("c.mp3", RENAME);
        answerRename("b.mp3");
        assertTrue(c.exists());
        assertArrayEquals(second, Files.readAllBytes(b.toPath()));
        // A name already taken by another file gives the "Error" toast, and both files, with their
        // library entries, stay as they were.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals("Beta", track(b).getName());
        assertEquals("Alpha", track(c).getName());
    }

    @Test
    public void longPressDeleteAndOpenAs() throws Exception {
        open(a);
        longPress("b.mp3", DELETE);
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(b.exists());
        // Deleting removes the track from the library as well as from disk.
        assertNull(track(b));

        longPress("a.mp3", OPEN_AS);
        chooseInLatestDialog(0); // Music
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        // Opening as music uses the media store Uri made from the track's library id.
        assertEquals(Uri.parse("content://media/external/audio/media/" + track(a).getLongId()), view.getData());
    }

    @Test
    public void longPressCutPastesInAnotherFolder() throws Exception {
        open(a);
        longPress("notes.txt", CUT);
        tap("sub");
        paste();
        assertFalse(notes.exists());
        // The moved file keeps its content, and the original is gone.
        assertEquals("hello", new String(Files.readAllBytes(new File(sub, "notes.txt").toPath())));
    }

    @Test
    public void longPressCopyGoesOnWhenTheScanIsOverBeforeThePasteWaits() throws Exception {
        open(a);
        longPress("a.mp3", COPY);
        tap("sub");
        // The scanner now answers inside scanFile itself, before the paste gets to wait.
        Scanner.atOnce = true;
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        paste();
        // The task runs on its own thread, so a wait that never ends shows as a live thread after
        // 10 s instead of hanging the test; as a daemon it doesn't keep the JVM alive.
        Thread worker = new Thread(background.get(0));
        worker.setDaemon(true);
        worker.start();
        worker.join(10000);
        assertFalse("the paste still waits for the scan", worker.isAlive());
        idle();
        File copy = new File(sub, "a.mp3");
        assertEquals(DataLoader.getIdFromPath(copy.getPath()), track(copy).getLongId());
        // "Done" shows that the paste went on to the end after the early scan answer.
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShareSendsTheFile() throws Exception {
        open(a);
        longPress("a.mp3", SHARE);
        Intent[] started = new Intent[1];
        // The share intent is started later than the tap, so the test polls for it.
        LibraryScreens.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent send = chosen(started[0]);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A single MP3 is sent with the MIME type audio/mpeg and its media store Uri.
        assertEquals("audio/mpeg", send.getType());
        assertEquals(Uri.parse("content://media/external/audio/media/" + track(a).getLongId()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void zipThenExtractHereAndInAnotherFolder() throws Exception {
        new File(sub, "inner").mkdir();
        write(new File(sub, "inner/x.txt"), "deep");
        // sub now holds a nested folder and a copy of a.mp3, so the archive has depth and binary
        // content.
        Files.copy(a.toPath(), new File(sub, "song.mp3").toPath());
        File out = new File(music, "out");
        out.mkdir();
        open(a);
        longPress("sub", ZIP);
        assertTrue(names().contains("sub.zip"));
        // The archive is moved into out, so extracting "here" creates out/sub rather than writing
        // into the existing Music/sub.
        Files.move(new File(music, "sub.zip").toPath(), new File(out, "sub.zip").toPath());
        tap("out");

        tap("sub.zip");
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick(); // here
        idle();
        assertEquals("deep", new String(Files.readAllBytes(new File(out, "sub/inner/x.txt").toPath())));
        // The extracted files match the originals, the nested text and the MP3 bytes alike.
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(out, "sub/song.mp3").toPath()));

        tap("sub.zip");
        latestAlert().getButton(Dialog.BUTTON_NEGATIVE).performClick(); // to another folder, chosen next
        idle();
        // Enters out/sub, made by the first extraction, as the target; pasting extracts there,
        // giving out/sub/sub.
        tap("sub");
        paste();
        assertEquals("deep", new String(Files.readAllBytes(new File(out, "sub/sub/inner/x.txt").toPath())));
    }

    // --- the explorer as the user works it

    private void open(File file) {
        // Loads the library if none is loaded yet, so track() and the explorer's library updates
        // have a song list to work on.
        if (RingtoneApplication.getApplicationInstance().getDataLoaderInstance() == null) {
            DataLoader loader = DataLoaderFactory.getLoader(null);
            loader.loadMediaData(null, -1, null, false);
            RingtoneApplication.getApplicationInstance().setDataLoaderInstance(null, loader);
        }
        // the intent of the track menu's "file details"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileManagerActivity.class)
                .putExtra(FileManagerActivity.PURPOSE, FileManagerActivity.PURPOSE_FILE_DETAILS)
                .putExtra(FileManagerActivity.EXTRA_LOCATION, file.getPath());
        // Each call builds a new activity that replaces the one held in the field.
        activity = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
        // Idling lets the listing that the activity posts reach the list.
        idle();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.fex_path_label)).getText().toString();
    }

    /**
     * The adapter's items are full paths; only their last names are kept.
     */
    private List<String> names() {
        ListView list = activity.findViewById(R.id.fex_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(new File((String) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /**
     * Makes a new row view from the adapter for the click to pass on, after checking that the name
     * is listed.
     */
    private View row(String name) {
        ListView list = activity.findViewById(R.id.fex_list);
        int position = names().indexOf(name);
        assertTrue("no row " + name, position >= 0);
        return list.getAdapter().getView(position, null, list);
    }

    private void tap(String name) {
        ListView list = activity.findViewById(R.id.fex_list);
        int position = names().indexOf(name);
        // The position is passed as the row id too.
        list.performItemClick(row(name), position, position);
        idle();
    }

    private void longPress(String name, int operation) {
        ListView list = activity.findViewById(R.id.fex_list);
        int position = names().indexOf(name);
        // The long-click listener is called directly; it opens the operations dialog, whose list
        // is then found and its row picked.
        list.getOnItemLongClickListener().onItemLongClick(list, row(name), position, position);
        idle();
        ListView operations = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        operations.performItemClick(null, operation, operation);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void paste() {
        activity.findViewById(R.id.fex_paste_button).performClick();
        idle();
    }

    private void createFolder(String name) {
        click(R.id.fex_createfolder_button);
        answerRename(name);
    }

    private void chooseInLatestDialog(int position) {
        // Picks a row of the latest alert's list and runs the looper so the choice is handled.
        latestAlert().getListView().performItemClick(null, position, position);
        idle();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fails unless the intent is a chooser, then returns the intent it wraps.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Uri providerUri(File file) {
        return Uri.parse("content://com.mp3.music.player.invenio.fileprovider/root" + file.getAbsolutePath());
    }

    /**
     * A linear search of the song list by path; it gives null when the file is not in the library.
     */
    private static LocalTrack track(File file) {
        for (LocalTrack track : RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getFullSongList())
            if (track.getPath().equals(file.getPath()))
                return track;
        return null;
    }

    private static File write(File file, String text) throws Exception {
        // Writes the text in the platform's default charset, replacing any earlier content.
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, where the explorer's results are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's media scanner: it calls back from its own thread, once the caller waits, or at
     * once when atOnce is set (Robolectric's never calls back).
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * Static because the shadow's methods are static; setUp resets it for each test.
         */
        static boolean atOnce;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // In this mode every path is reported on the calling thread before scanFile returns.
            if (atOnce) {
                for (String path : paths)
                    callback.onScanCompleted(path, Utils.getUri(path));
                return;
            }
            // Polls every 10 ms, up to 100 times (about one second), until the calling thread is
            // WAITING, then reports each path; if the caller never waits, the paths are reported
            // once the limit is reached.
            Thread caller = Thread.currentThread();
            new Thread(() -> {
                for (int i = 0; i < 100 && caller.getState() != Thread.State.WAITING; i++)
                    LockSupport.parkNanos(10000000L);
                for (String path : paths)
                    if (callback != null)
                        callback.onScanCompleted(path, Utils.getUri(path));
            }).start();
        }
    }
}
