/*
 * Lets the user view and edit one audio track's tags (artist, album, album artist, title,
 * composer, genre, lyrics and cover image), finding the track by a content id when Utils.isQApi()
 * is true and by a file path otherwise. On first creation onCreate reads the tags on a worker
 * thread through the AbstractTagEditor from TagEditorFactory, and fillData then puts them into the
 * fields; after recreation the strings come from the saved Bundle and the cover from
 * RetainedFragment. MyTextWatcher copies each edit into the matching String field, and those
 * fields are what startSaveData writes back. After a successful save,
 * recountMusicInDataloaderArrays moves the track between the data loader's album and artist lists.
 * Covers come either from the device picker, through ImageLoader and handleMessage, or from an
 * online search whose results ImageAdapter lists for picking.
 */
package com.mp3.music.player.invenio.tageditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.imageloader.BitmapCache;
import com.mp3.music.player.invenio.imageloader.ImageLoader;
import com.mp3.music.player.invenio.lyrics.Lyrics;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.musicplayer.view.customedittext.CustomEditText;
import com.mp3.music.player.invenio.preferences.ColorScheme;
import com.mp3.music.player.invenio.tageditor.factory.TagEditorFactory;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.ITS;
import com.mp3.music.player.invenio.utils.ImagePicker;
import com.mp3.music.player.invenio.utils.StorageHelper;
import com.mp3.music.player.invenio.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Activity for Editing Tag of Songs
 */
public class TagEditorActivity extends NeedPermissionActivity
        implements View.OnClickListener, Handler.Callback{

    /**
     * Copied into the inherited ADVERTISING_TAG at the very start of onCreate.
     */
    public static final String ACTIVITY_ADVERTISING_TAG = "TE";
    /**
     * The data loader's entry for the edited song, looked up by id or path in onCreate. The save
     * writes its tags, and recountMusicInDataloaderArrays updates its album and artist names and
     * ids.
     */
    private Track track;
    /**
     * Reader and writer of the file's tags, taken from TagEditorFactory. It must be pointed at the
     * song with setSongUri or setSongPath before any getter is called.
     */
    private AbstractTagEditor editor;
    private CustomEditText tagArtist,tagAlbum,tagAlbumArtist,tagTitle,tagComposer,tagGenre;
    /**
     * Current tag values, filled from the file or the saved Bundle and then kept in step with the
     * edit fields by MyTextWatcher. originalAlbum and originalArtist keep the values as first
     * read, so a save can tell whether album or artist changed. path is only set when
     * Utils.isQApi() is false.
     */
    private String artist, album, song_title, composer, genre, album_artist, path,
            originalAlbum, originalArtist;
    /**
     * Content id of the song, set only when Utils.isQApi() is true; it is -1 if the intent lacks
     * the "_ID_" extra.
     */
    private long id;
    // the track's album and artist ids before the save gives it the ids of the new names
    private long previousAlbumId, previousArtistId;
    /**
     * Cover to show and to save. It comes from the file's artwork, the image picker or a chosen
     * online cover, and it survives recreation through dataFragment rather than the Bundle.
     */
    private Bitmap coverBitmap;
    private ImageView im_title,lyricsAdd,lyricsOpenClose;
    private EditText lyricsText;
    /**
     * Fragment found or added under the tag "data"; onSaveInstanceState stores the cover in it and
     * onCreate reads it back after recreation.
     */
    private RetainedFragment dataFragment;

    /**
     * Bundle keys for the tag strings saved in onSaveInstanceState and read back in onCreate.
     */
    private final String STATE_ARTIST = "artist";
    private final String STATE_ALBUM = "album";
    private final String STATE_TITLE = "song_title";
    private final String STATE_COMPOSER = "composer";
    private final String STATE_GENRE = "genre";
    private final String STATE_ALBUM_ARTIST = "album_artist";
    private final String STATE_ORIGINAL_ALBUM = "original_album";
    private final String STATE_ORIGINAL_ARTIST = "original_artist";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme, window feature and layout direction are set before super.onCreate and
        // setContentView, since requestWindowFeature only works before content is set.
        ADVERTISING_TAG = ACTIVITY_ADVERTISING_TAG;
        setTheme(RingtoneApplication.getApplicationInstance().getThemeNoActionBar_());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (appPrefsInstance.isUseRTLFlag())
            getWindow().getDecorView().setLayoutDirection(appPrefsInstance.isRTL() ?
                    View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        super.onCreate(savedInstanceState);
        // When the superclass sets terminateActivity, the method returns before any layout is
        // inflated.
        if(terminateActivity) {
            return;
        }
        setContentView(R.layout.tag_editor);
        // Without write permission forcedStop is called and none of the views, listeners or
        // loading below are set up.
        if(!checkWriteStoragePermission(false))
            forcedStop();
        else {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                float scale = getResources().getDisplayMetrics().density;
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_menu_back);
                // Only the custom color scheme tints the back arrow, using the app bar text color.
                if (appInstance.getColorScheme().getId() == ColorScheme.CUSTOM) {
                    drawable.setColorFilter(appInstance.getColorScheme().getAppBarTextColor(), PorterDuff.Mode.MULTIPLY);
                }
                // In right-to-left mode the arrow is wrapped in a layer that rotates the canvas
                // 180 degrees about the centre of the bounds captured here, so it points the other
                // way.
                if (appPrefsInstance.isUseRTLFlag() && appPrefsInstance.isRTL()) {
                    final Rect bounds = drawable.getBounds();
                    drawable = new LayerDrawable(new Drawable[]{drawable}) {
                        @Override
                        public void draw(Canvas canvas) {
                            canvas.save();
                            canvas.rotate(180, bounds.width() / 2, bounds.height() / 2);
                            super.draw(canvas);
                            canvas.restore();
                        }
                    };
                }
                getSupportActionBar().setHomeAsUpIndicator(drawable);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            final View view = findViewById(R.id.title_scrim);
            int primaryColor = appInstance.getColorScheme().getPrimaryColor();
            // BOTTOM_TOP puts the first color at the bottom, so the scrim goes from the primary
            // color at alpha 180 of 255 (about 71%) at the bottom, through black at alpha 120, to
            // fully transparent at the top.
            int TOP = Color.argb(180, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
            int MIDDLE = Color.argb(120, 0, 0, 0);
            int BOTTOM = Color.argb(0, 0, 0, 0);
            float scale = getResources().getDisplayMetrics().density;
            view.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] {TOP, MIDDLE, BOTTOM}));

            Intent intent = getIntent();
            // Which extra is read decides how getTrackFromDataLoader and loadDataFromMetadata find
            // the song.
            if(Utils.isQApi()) id = intent.getLongExtra("_ID_", -1);
            else path = intent.getStringExtra("path");
            track = getTrackFromDataLoader();
            editor = TagEditorFactory.getTagEditorInstance();
            // init must run before fillData, which writes into the views it looks up.
            init();
            FragmentManager fm = getSupportFragmentManager();
            // A recreated activity reuses the fragment already added under this tag, which still
            // holds the cover from before.
            dataFragment = (RetainedFragment) fm.findFragmentByTag("data");
            if (dataFragment == null) {
                dataFragment = new RetainedFragment();
                fm.beginTransaction().add(dataFragment, "data").commit();
            }
            // On first creation the file is read off the UI thread, and fillData runs on the UI
            // thread only after all fields are set. A failed read still reaches fillData, with the
            // fields left null.
            if (savedInstanceState == null) {
                showProgressDialog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadDataFromMetadata();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fillData();
                                dismissProgressDialog();
                            }
                        });
                    }
                }).start();
            }
            else {
                // After recreation the cover comes from the retained fragment, and only when that
                // is empty is the artwork read again from the file, here on the UI thread. Missing
                // Bundle keys give "".
                coverBitmap = dataFragment.getData();
                if(coverBitmap == null) loadBitmapFromMetadata();
                artist = savedInstanceState.getString(STATE_ARTIST, "");
                album = savedInstanceState.getString(STATE_ALBUM, "");
                song_title = savedInstanceState.getString(STATE_TITLE, "");
                composer = savedInstanceState.getString(STATE_COMPOSER, "");
                genre = savedInstanceState.getString(STATE_GENRE, "");
                album_artist = savedInstanceState.getString(STATE_ALBUM_ARTIST, "");
                originalAlbum = savedInstanceState.getString(STATE_ORIGINAL_ALBUM, "");
                originalArtist = savedInstanceState.getString(STATE_ORIGINAL_ARTIST, "");
                fillData();
            }
            FloatingActionButton fab = findViewById(R.id.upload_image_button_tageditor);
            // The layout may have no upload button, so the listener is set only when one is found.
            if(fab != null)fab.setOnClickListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The bitmap goes to the retained fragment and the strings to the Bundle.
        dataFragment.setData(coverBitmap);
        savedInstanceState.putString(STATE_ARTIST, artist);
        savedInstanceState.putString(STATE_ALBUM, album);
        savedInstanceState.putString(STATE_TITLE, song_title);
        savedInstanceState.putString(STATE_COMPOSER, composer);
        savedInstanceState.putString(STATE_GENRE, genre);
        savedInstanceState.putString(STATE_ALBUM_ARTIST, album_artist);
        savedInstanceState.putString(STATE_ORIGINAL_ALBUM, originalAlbum);
        savedInstanceState.putString(STATE_ORIGINAL_ARTIST, originalArtist);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and the done item saves; both still pass the item on to super.
        if (item.getItemId() == android.R.id.home)
            finish();
        else if(item.getItemId() == (R.id.done_item))
            startSaveData();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog and writes the edited tags on a worker thread. If the player's
     * current song is this track (same id, or same path before Q), its notification is stopped
     * first. On EDIT_SUCCESS the data loader lists are updated on the UI thread; any other code
     * goes to showErrorDialog.
     */
    private void startSaveData(){
        showProgressDialog(getCustomString(R.string.progress_dialog_saving));
        final RingtoneApplication.MusicServiceHelper mHelper = RingtoneApplication
                .getApplicationInstance().getMusicServiceHelper();
        final Entity entity = mHelper.getSong();
        boolean changesRequired = false;
        if (entity != null) {
            if (Utils.isQApi()) {
                if (entity.getLongId() == id) {
                    changesRequired = true;
                }
            } else {
                if (entity.getPath().equals(path)) {
                    changesRequired = true;
                }
            }
        }
        if(changesRequired){
            mHelper.stopNotification();
        }
        // Read on the UI thread before the worker starts, so the ids are those from before the
        // save.
        previousAlbumId = track.albumID;
        previousArtistId = track.artistID;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 2 leads to the fatal error dialog if saving throws
                int errorCode = AbstractTagEditor.ERROR_TAG_EDIT;
                try {
                    // The lyrics are read from lyricsText inside the worker, so the text saved is
                    // whatever it held when the thread ran.
                    errorCode = editor.saveNewTagsToMetaData(track, album, artist, composer,
                            song_title, album_artist, genre, lyricsText.getText().toString(),coverBitmap);
                }
                catch (Exception e){
                    Utils.printStackTraceOnlyForDebug(e);
                }
                dismissProgressDialog();
                if (errorCode == AbstractTagEditor.EDIT_SUCCESS) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recountMusicInDataloaderArrays();
                        }
                    });
                }
                else showErrorDialog(errorCode);
            }
        }).start();
    }

    private void recountMusicInDataloaderArrays(){
        // Only a changed album or artist touches the lists. For example, originalAlbum "A" and
        // album "B" set track.album to "B" and call addAlbumIfRequired, while an unchanged artist
        // skips addArtistIfRequired.
        if(!originalAlbum.equals(album)) {
            track.album = album;
            addAlbumIfRequired(track);
        }
        if(!originalArtist.equals(artist)) {
            track.artist = artist;
            addArtistIfRequired(track);
        }
        // The album's cached image is dropped, so the album list reads its cover again, and the
        // track's entry is replaced by the new cover.
        if(coverBitmap != null) {
            // The Album built here uses track.albumID, which addAlbumIfRequired may just have
            // reassigned.
            if(originalAlbum != null) BitmapCache.getInstance().removeFromBitmapCache(new Album(track.albumID, track.album, track.artist));
            BitmapCache.getInstance().addBitmapToCache(track, coverBitmap, true);
        }
        // Marks the edit as saved for the calling screen; the activity stays open.
        setResult(RESULT_OK, new Intent());
    }

    /**
     * Find whether we need to change the track in adapter or we need to add in right position a new album.
     * @return new album position, if need to add it.
     */
    private int addAlbumIfRequired(Track tm){
        // One pass over the album list finds both the first album whose name equals the new name
        // and the album whose id is previousAlbumId. Three outcomes follow: move the track to the
        // existing album, rename its old album, or insert a new one.
        ListHolder<Album> albumList =  RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getAlbumList();
        long ids[] = new long[albumList.size()];
        int i=0;
        boolean haveThisAlbum = false;
        Album needToChangeAlbum = null;
        for(Album album : albumList){
            ids[i] = album.getLongId();
            // Names are compared with equals, so matching is case-sensitive, and only the first
            // album with the name is taken.
            if (!haveThisAlbum && album.getName().equals(tm.album)){
                // Do not need to change this track list
                tm.albumID = album.getLongId();
                haveThisAlbum = true;
                // Increment count only when song will add to another album
                album.itemCount++;
            }
            // The previous album is found by the track's id as it was before the save, kept in
            // previousAlbumId, since the save and the loop above reassign tm.albumID.
            if(needToChangeAlbum == null && ids[i] == previousAlbumId) needToChangeAlbum = album;
            i++;
        }
        // Move case. For example, the old album with 3 tracks drops to 2, and the matched album,
        // already incremented in the loop, goes from 2 to 3. An old album with 1 track is removed
        // instead.
        if(haveThisAlbum){
            // Delete from previous ArrayList
            if (needToChangeAlbum != null) {
                if(needToChangeAlbum.itemCount == 1)
                    albumList.remove(needToChangeAlbum);
                else
                    needToChangeAlbum.itemCount--;
            }
        }
        else {
            // Album not present
            if(needToChangeAlbum == null || needToChangeAlbum.itemCount != 1) {
                // Not need to optimisation
                Album newAlbum = new Album(tm.albumID, tm.album, tm.artist);
                // New entry with count 1, keeping the albumID the save left on the track. Its
                // position from addAlbumToRelevantPosition is the method's result.
                newAlbum.itemCount = 1;
                return RingtoneApplication.getApplicationInstance().getDataLoaderInstance().addAlbumToRelevantPosition
                        (newAlbum);
            }
            else {
                // Rename: the track stays in the renamed album
                needToChangeAlbum.setName(tm.album);
                // Rename case: the old album held only this track, so it takes the new name in
                // place, and the track keeps the old album's id. For example, "X" with 1 track
                // becomes "Y" and no entry is added.
                tm.albumID = needToChangeAlbum.getLongId();
            }
        }
        // -1 means no album was inserted: either the track moved to an existing album or its old
        // one was renamed.
        return -1;
    }

    /**
     * Find whether we need to change the artist in adapter or we need to add in right position a new artist.
     */
    private void addArtistIfRequired(Track tm){
        // Same scan as addAlbumIfRequired, for artists. It finds the first artist with the new
        // name and the one with previousArtistId, then moves, renames or inserts, with no position
        // returned.
        ListHolder<Artist> artistList =  RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getArtistList();
        long ids[] = new long[artistList.size()];
        int i=0;
        boolean haveThisArtist = false;
        Artist needToChangeArtist = null;
        for(Artist artist : artistList){
            ids[i] = artist.getLongId();
            // Case-sensitive name match; the first matching artist gets this track's count
            // increment.
            if (!haveThisArtist && artist.getName().equals(tm.artist)){
                // Do not need to change this track list
                tm.artistID  = artist.getLongId();
                haveThisArtist = true;
                artist.itemCount++;
            }
            if(needToChangeArtist == null && ids[i] == previousArtistId) needToChangeArtist = artist;
            i++;
        }
        if(haveThisArtist){
            // Delete from previous ArrayList
            if (needToChangeArtist != null) {
                // An old artist whose only track was this one is removed; otherwise its count
                // drops by one.
                if(needToChangeArtist.itemCount == 1)
                    artistList.remove(needToChangeArtist);
                else
                    needToChangeArtist.itemCount--;
            }
        }
        else {
            // Artist not present
            if(needToChangeArtist != null && needToChangeArtist.itemCount == 1) {
                // Rename: the track stays with the renamed artist
                needToChangeArtist.setName(tm.artist);
                // Rename case: the old artist had just this track and no artist has the new name,
                // so the entry is renamed and the track keeps its id.
                tm.artistID = needToChangeArtist.getLongId();
            }
            else {
                // Not need to optimisation
                Artist newArtist = new Artist(tm.artistID, tm.artist);
                // New artist entry with count 1, keyed by the artistID the save left on the track.
                newArtist.itemCount = 1;
                RingtoneApplication.getApplicationInstance().getDataLoaderInstance().addArtistToRelevantPosition(newArtist);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only request code 147 is handled. The returned Uri is loaded by ImageLoader, and the
        // decoded bitmap comes back to handleMessage through a Handler using this activity as its
        // callback.
        switch(requestCode) {
            case 147:
                if(resultCode ==  RESULT_OK){
                    Uri imageUri = imageReturnedIntent.getData();
                    ImageLoader.getInstance().loadImage
                            (ImageLoader.getInstance().new ImageLoadData(imageUri, new Handler(this),
                                    track, R.drawable.track_big, ImageLoader.LOAD_TYPE_MP3_TAGGER));
                }
                break;
        }
    }

    @Override
    protected void grantPermission(int requestCode) {
        // Request code 3 runs the save again; other codes are ignored.
        if (requestCode == 3) {
            startSaveData();
        }
    }

    @Override
    protected void grantPermission(int requestCode, Uri treeUri) {
        // The tree Uri is not used here; handling is the same as the single-argument form.
        grantPermission(requestCode);
    }

    /**
     * Runs on the worker thread started in onCreate. Each tag is read in its own try, so a field
     * that throws gets "Can't read field" while the others are still read. If the editor can't be
     * pointed at the song, the fields stay as they were and showErrorDialog handles the code.
     */
    private void loadDataFromMetadata(){
        int errorCode;
        if (Utils.isQApi()){
            errorCode = editor.setSongUri(Utils.getUri(id));
        }
        else{
            errorCode = editor.setSongPath(path);
        }
        if(errorCode == AbstractTagEditor.EDIT_SUCCESS){
            try {
                artist = editor.getArtist();
            }
            catch (Exception e) {
                e.printStackTrace();
                artist = "Can't read field";
            }
            try {
                album = editor.getAlbum();
            }
            catch (Exception e) {
                e.printStackTrace();
                album = "Can't read field";
            }
            try {
                song_title = editor.getTitle();
            }
            catch (Exception e) {
                e.printStackTrace();
                song_title = "Can't read field";
            }
            try {
                composer = editor.getComposer();
            }
            catch (Exception e) {
                e.printStackTrace();
                composer = "Can't read field";
            }
            try {
                genre = editor.getGenre();
            }
            catch (Exception e) {
                e.printStackTrace();
                genre = "Can't read field";
            }
            try {
                album_artist = editor.getAlbumArtist();
            }
            catch (Exception e) {
                e.printStackTrace();
                album_artist = "Can't read field";
            }
            try {
                // Artwork is looked up with the name of the track fetched again from the data
                // loader.
                Entity song = getTrackFromDataLoader();
                coverBitmap = editor.getArtwork(song.getName());
            }
            catch (Exception e) {
                coverBitmap = null;
                e.printStackTrace();
            }
            finally {
                // In finally, so the originals are set even when the artwork read throws. A field
                // holding the placeholder also becomes its own original and counts as unchanged if
                // left alone.
                originalAlbum = album;
                originalArtist = artist;
            }
        }
        else {
            showErrorDialog(errorCode);
        }
    }

    /**
     * Reads only the cover, after recreation when the retained fragment held none, and reports a
     * failed setup through showErrorDialog.
     */
    private void loadBitmapFromMetadata(){
        int errorCode;
        if (Utils.isQApi()){
            errorCode = editor.setSongUri(Utils.getUri(id));
        }
        else{
            errorCode = editor.setSongPath(path);
        }
        if(errorCode == AbstractTagEditor.EDIT_SUCCESS){
            try {
                String songName = track.getName();
                coverBitmap = editor.getArtwork(songName);
            }
            catch (Exception e) {
                e.printStackTrace();
                coverBitmap = null;
            }
        }
        else {
            showErrorDialog(errorCode);
        }
    }

    private void showFatalErrorDialog(){
        // No dialog for a finishing activity. Cancel closes both the dialog and the screen, while
        // back only dismisses the dialog, since it is cancelable.
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getCustomString(R.string.error))
                    .setMessage(getCustomString(R.string.dialog_error_edit_tags))
                    .setCancelable(true)
                    .setNegativeButton(getCustomString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
        }
    }

    /**
     * Puts the loaded values on screen. An empty or null artist or title falls back to the track's
     * own, so artist "" with track.artist "Foo" and title "Bar" gives the heading "Foo - Bar".
     */
    private void fillData() {
        if (getSupportActionBar() != null && track != null) {
            if (artist == null || artist.equals("")) {
                artist = track.artist;
            }
            if (song_title == null || song_title.equals("")) {
                song_title = track.getName();
            }
            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
            collapsingToolbarLayout.setTitle(artist + " - " + song_title);
            if (appPrefsInstance.isUseRTLFlag() && appPrefsInstance.isRTL()) {
                collapsingToolbarLayout.setCollapsedTitleGravity(Gravity.END);
                collapsingToolbarLayout.setExpandedTitleGravity(Gravity.END | Gravity.BOTTOM);
            }
        }
        if(coverBitmap != null) {
            im_title.setImageBitmap(coverBitmap);
            im_title.setScaleType(ImageView.ScaleType.FIT_XY);
            // The hint that asks for an upload is hidden only when a cover exists.
            findViewById(R.id.info_text).setVisibility(View.GONE);
        } else {
            try {
                im_title.setImageResource(R.drawable.album_big);
                im_title.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            catch (OutOfMemoryError e) {
                System.gc();
                im_title.setImageResource(R.drawable.album_preview);
                im_title.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
        // setText fires each field's MyTextWatcher, which writes the same value back into its
        // String field.
        if(tagArtist != null) tagArtist.setText(artist);
        if(tagAlbum != null) tagAlbum.setText(album);
        if(tagAlbumArtist != null) tagAlbumArtist.setText(album_artist);
        if(tagTitle != null) tagTitle.setText(song_title);
        if(tagComposer != null) tagComposer.setText(composer);
        if(tagGenre != null) tagGenre.setText(genre);
        // false here; the lyrics button passes true for the same call.
        Lyrics.getInstance().getLyrics(this, track, editor, false);
    }

    /**
     * Looks up the views, hooks a MyTextWatcher to each tag field, and wires the save button,
     * lyrics controls and the horizontal list for suggested covers.
     */
    private void init(){
        im_title = findViewById(R.id.im_toolbar_title);
        im_title.setContentDescription(getCustomString(R.string.placeholder_title));
        tagArtist = findViewById(R.id.tag_artist);
        tagArtist.addTextChangedListener(new MyTextWatcher(tagArtist));
        tagAlbum = findViewById(R.id.tag_album);
        tagAlbum.addTextChangedListener(new MyTextWatcher(tagAlbum));
        tagAlbumArtist = findViewById(R.id.tag_album_artist);
        tagAlbumArtist.addTextChangedListener(new MyTextWatcher(tagAlbumArtist));
        tagTitle = findViewById(R.id.tag_title);
        tagTitle.addTextChangedListener(new MyTextWatcher(tagTitle));
        tagComposer = findViewById(R.id.tag_composer);
        tagComposer.addTextChangedListener(new MyTextWatcher(tagComposer));
        tagGenre = findViewById(R.id.tag_genre);
        tagGenre.addTextChangedListener(new MyTextWatcher(tagGenre));
        Button btn = findViewById(R.id.save);
        btn.setText(getCustomString(R.string.tags_save_btn));
        btn.setOnClickListener(this);
        recyclerView = findViewById(R.id.recommended_images);
        recyclerView.setLayoutManager(new LinearLayoutManager(TagEditorActivity.this, RecyclerView.HORIZONTAL, false));
        lyricsOpenClose = findViewById(R.id.lyrics_open_clos_btn);
        lyricsOpenClose.setOnClickListener(this);
        lyricsAdd = findViewById(R.id.lyrics_add);
        lyricsAdd.setOnClickListener(this);
        lyricsText = findViewById(R.id.lyrics_text);
        TextView infoText = findViewById(R.id.info_text);
        infoText.setText(getCustomString(R.string.press_button_for_upload_albumart));
        tagArtist.setHint(getCustomString(R.string.placeholder_artist));
        tagAlbumArtist.setHint(getCustomString(R.string.placeholder_album_artist));
        tagAlbum.setHint(getCustomString(R.string.placeholder_album));
        tagTitle.setHint(getCustomString(R.string.placeholder_title));
        tagComposer.setHint(getCustomString(R.string.placeholder_composer));
        tagGenre.setHint(getCustomString(R.string.placeholder_genre));
        TextView lyricsTitle = findViewById(R.id.lyrics_title_text);
        lyricsTitle.setText(getCustomString(R.string.menu_lyrics));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_menu, menu);
        // The done icon is tinted with the app bar text color using SRC_IN, so it takes that color
        // over its own.
        menu.findItem(R.id.done_item).getIcon()
                .setColorFilter(appInstance.getColorScheme().getAppBarTextColor(),
                        PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.done_item).setTitle(getCustomString(R.string.button_save));
        return true;
    }

    @Override
    public void onClick(View v) {
        // The save button and the done menu item both end in startSaveData.
        switch (v.getId()){
            case R.id.save:
                startSaveData();
                break;
            case R.id.lyrics_open_clos_btn:
                // Toggles the lyrics text and flips the arrow to match.
                if(lyricsText.getVisibility() == View.VISIBLE){
                    lyricsText.setVisibility(View.GONE);
                    lyricsOpenClose.setImageResource(R.drawable.ic_keyboard_arrow_down_black);
                }
                else {
                    lyricsText.setVisibility(View.VISIBLE);
                    lyricsOpenClose.setImageResource(R.drawable.ic_keyboard_arrow_up_black);
                }
                break;
            case R.id.lyrics_add:
                // true marks that the user asked, which in displayLyrics shows the text opened or
                // a toast when none is found.
                Lyrics.getInstance().getLyrics(this, track, editor,true);
                break;
            case R.id.upload_image_button_tageditor:
                showChooserDialogForGetImage();
                break;
        }
    }

    private Track getTrackFromDataLoader(){
        // Looks the song up by id when Utils.isQApi() is true, else by path, matching how onCreate
        // read the intent.
        return Utils.isQApi() ? appInstance.getDataLoaderInstance().getSongFromDataById(id) :
                appInstance.getDataLoaderInstance().getSongFromDataByPath(path);
    }

    private void showChooserDialogForGetImage() {
        // The positive button opens the device image picker; the negative button starts the online
        // search.
        new AlertDialog.Builder(this)
                .setTitle(getCustomString(R.string.dialog_title_get_album_art_from))
                .setPositiveButton(getCustomString(R.string.dialog_btn_select_image_location_local),  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ImagePicker.getImageFromDevice(TagEditorActivity.this);
                    }
                })
                .setNegativeButton(getCustomString(R.string.dialog_btn_select_image_location_internet), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loadImageFromServer();
                    }
                }).create().show();
    }

    private void loadImageFromServer() {
        // The query is the title, then a space and the artist, each skipped when blank, containing
        // "unknown" or equal to the read-failure placeholder. For example, "Song" and "Band" give
        // "Song Band"; a failed title with "Band" gives " Band".
        String query = "";
        if(!song_title.trim().isEmpty() && !song_title.contains("unknown") &&
                !song_title.equals("Can't read field")) {
            query += song_title;
        }
        if(!artist.trim().isEmpty() && !artist.contains("unknown") &&
                !artist.equals("Can't read field")) {
            query += " " + artist;
        }
        // With nothing to search, finishLoadImageFromServer still shows covers left by an earlier
        // search, or the no-matches dialog.
        if(query.isEmpty()) {
            finishLoadImageFromServer();
        }
        else {
            showProgressDialog(getCustomString(R.string.progress_dialog_loading));
            loadImageFromInternet(query);
        }
    }

    private void loadImageFromInternet(final String query) {
        // Searches and downloads on a worker thread; only the UI thread touches recommendedCovers
        // and the views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ITS getItunesImageArt = new ITS();
                final ArrayList<ITS.ITSItem> recomendations = getItunesImageArt.getMatchImageUrlList(query);
                // filled here and handed to the shown list on the UI thread, once complete
                final ArrayList<ITS.ITSItem> covers = new ArrayList<>();
                if (recomendations != null && recomendations.size() > 0){
                    // Each cover is downloaded and decoded in turn. One that throws or decodes to
                    // null is left out, so one bad link doesn't stop the rest.
                    for (ITS.ITSItem match : recomendations){
                        try {
                            URL url = new URL(match.coverUrl);
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            InputStream stream = url.openStream();
                            Bitmap bmp = BitmapFactory.decodeStream(stream, null, opt);
                            stream.close();
                            if(bmp != null) {
                                match.bitmap = bmp;
                                covers.add(match);
                            }
                        }
                        catch (Exception e){
                            Utils.printStackTraceOnlyForDebug(e);
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaced only when the search returned items. If every download failed,
                        // the empty list replaces the old one and the no-matches dialog follows.
                        if (recomendations != null && recomendations.size() > 0) recommendedCovers = covers;
                        finishLoadImageFromServer();
                    }
                });
            }
        }).start();
    }

    public void showErrorDialog(final int mode){
        // Can be called from any thread: the dialog work is posted to the UI thread. Codes other
        // than those listed show nothing.
        dismissProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (mode){
                    case AbstractTagEditor.EDIT_SUCCESS:
                        break;
                    case AbstractTagEditor.ERROR_ASK_URI_TREE_PERMISSION:
                        // No write access: ask for it
                        if (Utils.isQApi()) {
                            // Asks for write access in the way that fits the API level.
                            StorageHelper.getInstance().openDocumentTree(TagEditorActivity.this);
                        }
                        else {
                            getSdcardWrittableUri();
                        }
                        break;
                    case AbstractTagEditor.ERROR_TAG_EDIT:
                        showFatalErrorDialog();
                        break;
                }
            }
        });
    }

    private void finishLoadImageFromServer() {
        // Builds a new adapter over recommendedCovers each time it shows results.
        if (recommendedCovers != null && recommendedCovers.size() > 0) {
            ImageAdapter imageAdapter = new ImageAdapter();
            recyclerView.setAdapter(imageAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            dismissProgressDialog();
        }
        else {
            dismissProgressDialog();
            // covers of an earlier search must not stay on screen over an emptied list
            recyclerView.setVisibility(View.GONE);
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setTitle(getCustomString(R.string.dialog_title_no_matches_found))
                        .setMessage(getCustomString(R.string.dialog_msg_check_input_data))
                        .setCancelable(true)
                        .setNegativeButton(getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages of the tagger load type are handled. A null bitmap still overwrites
        // coverBitmap, clearing an earlier cover, and returns false.
        if(msg.what == ImageLoader.LOAD_TYPE_MP3_TAGGER){
            coverBitmap = (Bitmap)msg.obj;
            if(coverBitmap != null){
                im_title.setImageBitmap(coverBitmap);
                return true;
            }
        }
        return false;
    }

    public void displayLyrics(String lyrics, boolean addIsClicked){
        // Shown lyrics must be non-empty and differ from the not-available text. The add button
        // becomes a refresh icon, and the text starts opened only when the user asked.
        if(!lyrics.isEmpty() && !lyrics.equals(getCustomString(R.string.lyrics_not_available))){
            lyricsAdd.setImageResource(R.drawable.ic_refresh_black);
            lyricsOpenClose.setVisibility(View.VISIBLE);
            lyricsOpenClose.setImageResource(addIsClicked ? R.drawable.ic_keyboard_arrow_up_black :
                    R.drawable.ic_keyboard_arrow_down_black);
            lyricsText.setText(lyrics);
            lyricsText.setVisibility(addIsClicked ? View.VISIBLE : View.GONE);
        }
        else{
            // With no lyrics the add button stays, the toggle and text are hidden, and the toast
            // appears only for a request from the button.
            lyricsAdd.setVisibility(View.VISIBLE);
            lyricsOpenClose.setVisibility(View.GONE);
            lyricsText.setVisibility(View.GONE);
            if(addIsClicked) {
                CustomToast.makeText(this, getCustomString(R.string.lyrics_not_available),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Keeps the activity's String fields in step with the tag fields. The watched view's id picks
     * which field gets the new text, and it also fires on setText from code.
     */
    private class MyTextWatcher implements TextWatcher{

        private View view;

        MyTextWatcher(View view){
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void afterTextChanged(Editable s) {
            final String string = s.toString();
            switch (view.getId()) {
                case R.id.tag_artist:
                    artist = string;
                    break;
                case R.id.tag_album:
                    album = string;
                    break;
                case R.id.tag_title:
                    song_title = string;
                    break;
                case R.id.tag_composer:
                    composer = string;
                    break;
                case R.id.tag_genre:
                    genre = string;
                    break;
                case R.id.tag_album_artist:
                    album_artist = string;
                    break;
            }
        }
    }

    /**
     * Covers from the last search that returned items, each with its bitmap already decoded; null
     * until then.
     */
    private ArrayList<ITS.ITSItem> recommendedCovers;
    private RecyclerView recyclerView;

    /**
     * Shows recommendedCovers in a row. Tapping a cover opens a dialog that offers the cover and
     * any of its tags that differ from the current ones.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> implements View.OnClickListener {

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cover_image_item, parent, false);
            view.setOnClickListener(this);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            holder.bind(recommendedCovers.get(position));
        }

        @Override
        public int getItemCount() {
            return recommendedCovers.size();
        }

        @Override
        public void onClick(View v) {
            // Finds the tapped item from the clicked view's adapter position.
            int itemPosition = recyclerView.getChildAdapterPosition(v);
            final ITS.ITSItem item = recommendedCovers.get(itemPosition);
            View view = LayoutInflater.from(TagEditorActivity.this).inflate(R.layout.tag_recommend_item, null);
            ImageView im = view.findViewById(R.id.im_title);
            im.setImageBitmap(item.bitmap);
            LinearLayout track_h = view.findViewById(R.id.track_holder);
            LinearLayout artist_h = view.findViewById(R.id.artist_holder);
            LinearLayout album_h = view.findViewById(R.id.album_holder);
            LinearLayout genre_h = view.findViewById(R.id.genre_holder);

            final CheckBox chbTrack = view.findViewById(R.id.chbTrack);
            final CheckBox chbArtist = view.findViewById(R.id.chbArtist);
            final CheckBox chbAlbum = view.findViewById(R.id.chbAlbum);
            final CheckBox chbGenre = view.findViewById(R.id.chbGenre);
            EditText trackArt = view.findViewById(R.id.etTrack);
            trackArt.setHint(getCustomString(R.string.placeholder_title));
            EditText artistArt = view.findViewById(R.id.etArtist);
            artistArt.setHint(getCustomString(R.string.placeholder_artist));
            EditText albumArt = view.findViewById(R.id.etAlbum);
            albumArt.setHint(getCustomString(R.string.placeholder_album));
            EditText genreArt = view.findViewById(R.id.etGenre);
            genreArt.setHint(getCustomString(R.string.placeholder_genre));

            // A suggestion row is hidden when it is empty or equals the current value; otherwise
            // its text is filled in.
            if (item.track.isEmpty() || item.track.equals(song_title)) {
                track_h.setVisibility(View.GONE);
            }
            else {
                trackArt.setText(item.track);
            }

            if (item.artist.isEmpty() || item.artist.equals(artist)) {
                artist_h.setVisibility(View.GONE);
            }
            else {
                artistArt.setText(item.artist);
            }

            if (item.album.isEmpty() || item.album.equals(album)) {
                album_h.setVisibility(View.GONE);
            }
            else {
                albumArt.setText(item.album);
            }

            if (item.genre.isEmpty() || item.genre.equals(genre)) {
                genre_h.setVisibility(View.GONE);
            }
            else {
                genreArt.setText(item.genre);
            }

            new AlertDialog.Builder(TagEditorActivity.this)
                    .setView(view)
                    .setPositiveButton(getCustomString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK always applies the cover. Each checked box copies the item's
                            // value, not the dialog's edit text, into its tag field, and the
                            // watcher then updates the String field.
                            coverBitmap = item.bitmap;
                            im_title.setImageBitmap(coverBitmap);

                            if (chbTrack.isChecked()) {
                                tagTitle.setText(item.track);
                            }
                            if (chbArtist.isChecked()) {
                                tagArtist.setText(item.artist);
                            }
                            if (chbAlbum.isChecked()) {
                                tagAlbum.setText(item.album);
                            }
                            if (chbGenre.isChecked()) {
                                tagGenre.setText(item.genre);
                            }
                        }
                    })
                    .setNegativeButton(getCustomString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
        }

        /**
         * Holds the single image view of a cover item; bind shows the item's decoded bitmap.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {

            private ImageView imageView;

            ImageViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.image);
            }

            public void bind(ITS.ITSItem itsItem) {
                imageView.setImageBitmap(itsItem.bitmap);
            }
        }
    }
}
