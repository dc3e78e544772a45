/*
 * Shows the tracks of one entity (folder, album, artist or playlist) that the app instance picks
 * for this screen, with a collapsing header image and title above a RecyclerView backed by a
 * ContentViewAdapter. onCreate builds the toolbar, header and list, and it stops early if the base
 * class sets terminateActivity or storage permission is missing. While the activity is resumed, it
 * listens to the music service and marks the playing, paused or stopped song in the adapter.
 * Results from editors and from the now playing screen come back through onActivityResult and the
 * entity callbacks. These refresh the adapter and set a result code for the activity that opened
 * this one. Playlists also get drag reordering, and the menu offers a three-way sort dialog.
 */
package com.mp3.music.player.invenio.musicplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.imageloader.ImageLoader;
import com.mp3.music.player.invenio.musicplayer.adapters.ContentViewAdapter;
import com.mp3.music.player.invenio.musicplayer.adapters.CustomLinearLayoutManager;
import com.mp3.music.player.invenio.musicplayer.adapters.MyAdapter;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Artist;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.models.LocalTrack;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.services.MusicServiceCallback;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.preferences.ColorScheme;
import com.mp3.music.player.invenio.preferences.GlobalPreferences;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.Utils;

import java.lang.reflect.Method;

/**
 * Handler.Callback lets the background image loader hand its Bitmap back through handleMessage on
 * the thread that created the Handler in initView.
 */
public class ContentListActivity extends HasPlayerViewActivity implements MusicServiceCallback, View.OnClickListener,Handler.Callback{

    /**
     * Stored in the inherited activityId during onCreate.
     */
    public static final int CONTENT_ACTIVITY_ID=6661;
    public final String LOG_TAG=getClass().getSimpleName();
    private ContentViewAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView imageView;
    private Entity entity;
    private ItemTouchHelper touchHelper;

    public static final String ACTIVITY_ADVERTISING_TAG="C";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These inherited fields and the theme are all set before super.onCreate runs, and the
        // no-title window feature must be requested before any content is added.
        ADVERTISING_TAG=ACTIVITY_ADVERTISING_TAG;
        contentView=R.layout.content_layout;
        contentViewLight=R.layout.content_layout_light;
        activityId=CONTENT_ACTIVITY_ID;
        setTheme(appInstance.getThemeNoActionBar_());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Returning here skips initView, so adapter and entity stay null for the rest of the
        // lifecycle.
        if(terminateActivity)
            return;
        // Without write storage permission the player views are removed and the activity is
        // stopped before any entity is loaded.
        if(!checkWriteStoragePermission(false)){
            playerHolder.removeAllViews();
            forcedStop();
            return;
        }

        // Every later step depends on this entity: the title, the header image, the adapter
        // contents and the drag support.
        entity=appInstance.getEntityForContentListActivity(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            Drawable upArrow=ContextCompat.getDrawable(this,R.drawable.ic_menu_back);
            // Only the custom color scheme tints the arrow, multiplying it by the app bar text
            // color.
            if(appInstance.getColorScheme().getId()==ColorScheme.CUSTOM)
                upArrow.setColorFilter(appInstance.getColorScheme().getAppBarTextColor(), PorterDuff.Mode.MULTIPLY);
            if(appPrefsInstance.isUseRTLFlag()&&appPrefsInstance.isRTL()) {
                // The bounds are captured once, when the arrow is wrapped, and the rotation pivots
                // on their centre.
                final Rect bounds=upArrow.getBounds();
                // mirror the back arrow for right-to-left layouts
                upArrow = new LayerDrawable(new Drawable[]{upArrow}) {

                    @Override
                    public void draw(Canvas canvas) {
                        // The save and restore pair keeps the 180 degree rotation from affecting
                        // anything else drawn later on the same canvas.
                        canvas.save();
                        canvas.rotate(180,bounds.width()/2,bounds.height()/2);
                        super.draw(canvas);
                        canvas.restore();
                    }
                };
            }
            actionBar.setHomeAsUpIndicator(upArrow);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.upload_image_button_content);
        CollapsingToolbarLayout layout=(CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);

        final View scrim=findViewById(R.id.title_scrim);

        int colorPrimary=appInstance.getColorScheme().getPrimaryColor();

        // The primary color keeps its RGB but gets alpha 180 of 255; for example, 0xFF3F51B5
        // becomes 0xB43F51B5.
        final int startColor= Color.argb(180,Color.red(colorPrimary),Color.green(colorPrimary),Color.blue(colorPrimary));
        final int endColor=Color.argb(120,0,0,0);

        int topColor= Color.argb(0,0,0,0);

        final float density=getResources().getDisplayMetrics().density;

        // A BOTTOM_TOP gradient lists its colors from the bottom up. The scrim is therefore
        // strongest, tinted with the primary color, at the bottom where the expanded title sits.
        // It passes through translucent black and is fully transparent at the top.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{startColor,endColor,topColor}));

        layout.setTitle(entity.getName());
        // The RTL layout is applied only when the app's own RTL flag is enabled and set. The title
        // is then pinned to the end side both collapsed and expanded.
        if(appPrefsInstance.isUseRTLFlag()&&appPrefsInstance.isRTL()) {
            layout.setCollapsedTitleGravity(Gravity.END);
            layout.setExpandedTitleGravity(Gravity.BOTTOM|Gravity.END);
        }

        // A tap on the floating button goes to onClick, which starts the entity image change.
        fab.setOnClickListener(this);
        initView();

    }
    @Override
    protected void onResume(){
        // Playback events are not received while paused, so on resume the adapter is re-synced
        // with whatever song is playing now.
        super.onResume();
        RingtoneApplication.getApplicationInstance().getMusicServiceHelper().addServiceCallbackListener(this);
        if(RingtoneApplication.getApplicationInstance().getMusicServiceHelper().isPlaying())
            adapter.playNewSong(RingtoneApplication.getApplicationInstance().getMusicServiceHelper().getSong(),false);
    }

    @Override
    protected void onPause(){
        super.onPause();

        // The callback is unregistered together with clearing the playing mark, so the list never
        // shows a state that is no longer updated.
        RingtoneApplication.getApplicationInstance().getMusicServiceHelper().removeServiceCallbackListener(this);
        if(RingtoneApplication.getApplicationInstance().getMusicServiceHelper().isPlaying())
                adapter.stopSong(RingtoneApplication.getApplicationInstance().getMusicServiceHelper().getSong());
    }
    @Override
    public boolean handleMessage(Message msg) {
        // Only the background image message is handled. A null Bitmap hides the background view
        // instead of leaving it empty.
        switch (msg.what) {
            // background image loaded
            case ImageLoader.LOAD_TYPE_BACKGROUND_IMAGE:
                ImageView background=(ImageView)findViewById(R.id.background_image);
                Bitmap result=(Bitmap)msg.obj;
                if(result!=null) {
                    background.setImageBitmap(result);
                }
                else{
                    background.setVisibility(View.GONE);
                }
                break;

        }
        return false;
    }

    @Override
    public void onDestroy(){
        // The music service helper is null-checked here, unlike in onPause, because onDestroy can
        // run after a failed or early-terminated onCreate.
        if(appInstance.getMusicServiceHelper()!=null)
            appInstance.getMusicServiceHelper().removeServiceCallbackListener(this);
        if(adapter!=null) {
            adapter.clearAnimation();
        }

        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void initOnQueryTextListener() {
        // Submitting requires an active network; without one, only a toast is shown and the list
        // is not filtered. Typing filters the list on every change, with no network check.
        queryTextListener=new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if(activeNetwork!=null){
                    searchView.clearFocus();

                    // A blank or whitespace-only submitted query is ignored, but the focus has
                    // already been cleared.
                    if (query!=null&&TextUtils.getTrimmedLength(query) > 0) {
                        query=query.toLowerCase();
                        sendQuery(query);
                    }
                }
                else{
                    CustomToast.makeText(ContentListActivity.this, ContentListActivity.this.getCustomString(R.string.no_connection), Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The text is lower-cased here just as on submit, so both paths hand the adapter
                // the same form of the query.
                newText=newText.toLowerCase();
                sendQuery(newText);
                return true;
            }

        };
    }


    @Override
    public void refreshAdapterAfterImagePicker(Entity entity) {
        // The header is reloaded for every kind of entity. Only albums get a new adapter, and it
        // replaces both references so they keep pointing to the same object.
        loadHeaderImage();
        // album
        if(entity.KIND==Album.ID) {
            adapter = new ContentViewAdapter(ContentListActivity.this, entity);
            hasMulticheck__AndListenDownloads=adapter;
            recyclerView.setAdapter(adapter);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each request code has its own try block. An exception from one result handler is only
        // printed and does not stop the activity.
        switch(requestCode){
            case 1:
                try{
                onTrackEditorResult(intent);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case 11:
                try{
                onTagEditorResult(intent);
                // RESULT_OK is set only if onTagEditorResult returned without throwing.
                setResult(RESULT_OK);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case 66:
                try{
                onTrackConvertResult(intent);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case 147:
                try{
                    changeAlbumImage(resultCode,intent);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case 1111:
                try{
                // redirect requested by the now playing screen
                if(resultCode==ACTIVITY_RESULT_REDIRECT_TO_ARTIST_OR_ALBUM){
                    long id=intent.getLongExtra("redirect_ent_id",-1L);
                    int what=intent.getIntExtra("redirect_id",-1);
                    setActivityResultRedirect(id,what);
                    return;
                }
                if (resultCode == RESULT_OK) {
                    // The service's song list is rebuilt from the entity source before the adapter
                    // refreshes, and then the same result code is passed up to the caller.
                    appInstance.getMusicServiceHelper().refreshSongListByEntitySource();
                    adapter.refreshAdapter(null, -1,"0.44448888");
                    setResult(resultCode);
                }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void changeAlbumImage(int resultCode, Intent data){
        super.changeAlbumImage(resultCode,data);
        // Every album image change also reports result code -4 to the calling activity.
        setResult(-4);
    }
    /**
     * Every menu item returns true, including unknown ones, so none is handled by the superclass's
     * onOptionsItemSelected. Home applies the empty-list result before finishing, just like the
     * back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_servmenu) {
            showMenuOptions();
            return true;
        }
        else if(id==android.R.id.home){
            setResultRemoveSinglePositionIfCurrentListIsEmpty();
            finish();
            return true;
        }
        return true;
    }


    @Override
    public void onPlaybackEvent(Track song, int eventType) {
        // Every branch checks adapter for null, because callbacks may arrive while adapter is
        // null. Event 7 clears the player view and then falls through into event 3's stopSong.
        switch(eventType){
            case 1:
                if(adapter!=null)
                    adapter.playNewSong(song,true);
                break;
            case 7:
                clearPlayerView();
            case 3:
                if(adapter!=null)
                adapter.stopSong(song);
                break;
            case 2:
                if(adapter!=null)
                adapter.playNewSong(song,false);
                break;
            case 4:
                if(adapter!=null)
                adapter.pauseSong(song);
                break;
            default:
                break;
        }

    }
    @Override
    public void onClick(View view){
        try {
            // The tag editor class is reached by name through reflection. It needs a no-argument
            // constructor and a changeEntityImage(HasMenuItemActivity, Entity) method. If any step
            // fails, the exception is only logged in debug builds and nothing changes.
            Class<?> clazz = Class.forName("com.mp3.music.player.invenio.tageditor.TagItemWrapper");
            Object wrapperObject=clazz.newInstance();
            Method changeEntityImage=clazz.getDeclaredMethod("changeEntityImage", HasMenuItemActivity.class, Entity.class);
            changeEntityImage.invoke(wrapperObject,this,entity);
        }
        catch(Exception ex) {
            Utils.printStackTraceOnlyForDebug(ex);
        }
    }

    @Override
    protected void onTrackEditorResult(Intent intent){
        // RESULT_OK is set whenever an edited track comes back. The list is refreshed only when
        // this entity is a folder whose path equals the folder path DataLoader derives from the
        // track's path.
        LocalTrack ret=(LocalTrack)intent.getSerializableExtra("RET");
        if(ret!=null){
            if(EntityUtils.getInstance().isFolder(entity)&& entity.getPath().equals(DataLoader.getFolderPathFromFullPath(ret.getPath()))){
                hasMulticheck__AndListenDownloads.refreshAdapter(null,-1,"0.4445");
            }
            setResult(RESULT_OK);
        }
    }

    @Override
    protected void onTrackConvertResult(Intent ret){
        // The list is refreshed after every conversion, whatever the intent carries.
        hasMulticheck__AndListenDownloads.refreshAdapter(null,-1,"0.4446");
        setResult(RESULT_OK);
    }

    /**
     * The adapter is kept in two fields; hasMulticheck__AndListenDownloads is the reference the
     * result handlers refresh through.
     */
    public void initView(){
        recyclerView = (RecyclerView)findViewById(R.id.listView);
        adapter=new ContentViewAdapter(ContentListActivity.this,entity);
        hasMulticheck__AndListenDownloads=adapter;
        LinearLayoutManager layoutManager=getLayoutManager();
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        setHeaderItem();
        ImageView background=(ImageView)findViewById(R.id.background_image);
        if(background!=null){
            if(GlobalPreferences.getInstance().isUseBackgroundImage()){
                GlobalPreferences.getInstance().getBackgroundImageId();
                background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader imageLoader=ImageLoader.getInstance();
                // The Handler is created on the main thread here, so the loaded Bitmap reaches
                // handleMessage on the UI thread.
                imageLoader.loadImage(imageLoader.new ImageLoadData(new Handler(ContentListActivity.this),ImageLoader.LOAD_TYPE_BACKGROUND_IMAGE,GlobalPreferences.getInstance().getBackgroundImageId()));
            }
            else{
                background.setVisibility(View.GONE);
            }


        }

    }
    private void setHeaderItem() {
        imageView=(ImageView)findViewById(R.id.imTitle);
        loadHeaderImage();

    }
    private void loadHeaderImage(){
        // The subtitle stays hidden unless the entity is a folder, which shows its path. The
        // checks run in order, so an entity that matches none of them gets no header image
        // request.
        TextView text=(TextView)findViewById(R.id.tv_curr_title);
        text.setVisibility(View.GONE);
        ImageLoader imageLoader=ImageLoader.getInstance();
        if(EntityUtils.getInstance().isFolder(entity)){
            imageLoader.loadImage(imageLoader.new ImageLoadData(imageView, ContentListActivity.this, entity, R.drawable.folder_big, ImageLoader.LOAD_TYPE_CONTENTACTIVITY_FOLDER));
            text.setText(entity.getPath());
            text.setVisibility(View.VISIBLE);
        }
        // album
        else if(entity.KIND==Album.ID)
            imageLoader.loadImage(imageLoader.new ImageLoadData(imageView,ContentListActivity.this,entity,R.drawable.album_big, ImageLoader.LOAD_TYPE_CONTENTACTIVITY_ALBUM));
        // artist
        else if(entity.KIND==Artist.ID)
            imageLoader.loadImage(imageLoader.new ImageLoadData(imageView, ContentListActivity.this, entity, R.drawable.artist_big, ImageLoader.LOAD_TYPE_CONTENTACTIVITY_ARTIST));
        else if(EntityUtils.getInstance().isPlaylist(entity)){
            imageLoader.loadImage(imageLoader.new ImageLoadData(imageView,ContentListActivity.this,entity,R.drawable.playlist_big, ImageLoader.LOAD_TYPE_CONTENTACTIVITY_PLAYLIST));

            // playlist items can be reordered by dragging; one helper, however often the header
            // loads
            if(touchHelper==null) {
                // The callback keeps the adapter that exists when the first playlist header loads.
                SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
                touchHelper = new ItemTouchHelper(callback);
                touchHelper.attachToRecyclerView(recyclerView);
            }
        }
    }

    /**
     * Long press starts a vertical drag. Each step of the drag passes the source and target
     * adapter positions to onItemMove, and returning true tells ItemTouchHelper that the move is
     * accepted.
     */
    private class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        MyAdapter adapter;
        public SimpleItemTouchHelperCallback(MyAdapter adapter) {
            this.adapter = adapter;
        }
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only drag flags are set and the swipe flags are zero, so onSwiped is never
            // triggered.
            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN | ItemTouchHelper.UP);
        }
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}
    }

    private void refreshListView(String query) {

        query=query.toLowerCase();


        sendQuery(query);
    }

    /**
     * Every search path ends here, with the adapter filtering its own list.
     */
    private void sendQuery(String query){


        adapter.updateList(query);

    }

    private LinearLayoutManager getLayoutManager() {
        // A vertical CustomLinearLayoutManager is used for the list.
        CustomLinearLayoutManager retval=new CustomLinearLayoutManager(this);
        retval.setOrientation(LinearLayoutManager.VERTICAL);

        return retval;


    }
    @Override
    public void removeFromPlaylistCallback(Entity entity,Track song){
        // The adapter drops the song with mode -2 before the base class handles the removal, and
        // the caller receives result -4.
        adapter.refreshAdapter(song,-2,"0.44431");
        setResult(-4);
        super.removeFromPlaylistCallback(entity,song);
    }
    @Override
    public void removeEntityCallback(ListHolder<Entity> items,ListHolder<Entity> deletedItems) {
        // An entity shown in the current list is removed through the adapter. Any other entity is
        // taken straight out of the loader's full song list, so both stay in step.
        for (Entity entity : items) {
            if (adapter.getCurrentAdapterList().contains(entity)) {
                adapter.refreshAdapter(entity, -2,"0.4446");
            }
            else {
                appInstance.getDataLoaderInstance().getFullSongList().remove(entity);
            }

        }
        super.removeEntityCallback(items,deletedItems);
        setResult(RESULT_OK);
    }
    @Override
    public void renameEntityCallback(Entity[] entities){
        super.renameEntityCallback(entities);
        // Only the first renamed entity is refreshed, and only if it is not null.
        if(entities[0]!=null){
            adapter.refreshAdapter(entities[0],-4,"0.4447");
        }
    }

    @Override
    public void updateAdapter(int mode,int position_){
        // The entity to refresh comes from the app instance's temp entity, not from the arguments;
        // the mode is passed through unchanged.
        Entity entity=appInstance.getTempEntity();
        adapter.refreshAdapter(entity,mode,"0.4448");
        setResult(RESULT_OK);
    }
    @Override
    protected void _customBackPressedCode(){
        setResultRemoveSinglePositionIfCurrentListIsEmpty();
    }
    private void setResultRemoveSinglePositionIfCurrentListIsEmpty(){
        // Result -2 is set only for non-playlist entities whose song list is empty. A playlist can
        // be left empty without it.
        if (!EntityUtils.getInstance().isPlaylist(entity)&&adapter!=null&&(adapter.getSongList().size()==0)) {
            setResult(-2);
        }
    }
    protected void showMenuOptions() {
        String[] options = new String[3];

        options[0]=getCustomString(R.string.alphabet_sort);
        options[1]=getCustomString(R.string.date_sort);
        options[2]=getCustomString(R.string.sort_size);



        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        // The stored sort type is one-based and the dialog index is zero-based; a stored 2
        // preselects index 1, the date sort.
        int sortType=RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getSortType(0)-1;
        SortDialogClickListener sortDialogClickListener=new SortDialogClickListener(sortType);
        helpBuilder.setTitle(getCustomString(R.string.title_choose_server))
                .setSingleChoiceItems(options,sortType,sortDialogClickListener)
                .setNegativeButton(getCustomString(R.string.button_cancel),sortDialogClickListener)
                .setPositiveButton(getCustomString(R.string.button_ok), sortDialogClickListener);

        // Remember, create doesn't show the dialog
        AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();
    }
    /**
     * Tapping a list item only records the choice, because single-choice taps don't close the
     * dialog. OK applies the choice only if it differs from the one the dialog opened with,
     * converting it back to one-based. For example, opening on index 1 and picking 0 calls
     * refreshAdapter with sort 1.
     */
    private final class SortDialogClickListener implements DialogInterface.OnClickListener{
        private int clickedItemPosition;
        private int BASE_POSITION;
        SortDialogClickListener(int currentSorting){

            this.clickedItemPosition=currentSorting;
            this.BASE_POSITION=currentSorting;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if(clickedItemPosition!=BASE_POSITION)
                        adapter.refreshAdapter(null,-10,clickedItemPosition + 1,"0.44432");
                    // falls through to dismiss the dialog
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();break;
                // List taps arrive as zero or positive indexes, while the button constants are
                // negative, so only item taps reach this default branch.
                default: clickedItemPosition=which;
            }
        }
    }
}
