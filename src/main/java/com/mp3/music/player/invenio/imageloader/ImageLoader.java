/*
 * Loads and prepares artwork bitmaps for tracks, albums and artists on one background loader
 * thread, and writes a picked image into every track of an album. getInstance lazily creates,
 * configures and starts that single thread. The overridden hooks receive an ImageLoadData carrying
 * the entity, load type, handler, activity and default resource id, and pick a source from the
 * memory cache, embedded tag artwork, a content uri or a default bitmap. Album art for content
 * screens is widened by generateBackground into a screen-wide banner. A tag editor held through a
 * weak reference is shared between artwork reads and album writes.
 */
package com.mp3.music.player.invenio.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.AbstractHasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.models.Album;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.Track;
import com.mp3.music.player.invenio.musicplayer.utils.DataLoader;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.tageditor.AbstractTagEditor;
import com.mp3.music.player.invenio.tageditor.factory.TagEditorFactory;
import com.mp3.music.player.invenio.utils.CustomToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImageLoader extends AbstractImageLoader {
    /**
     * Set in the constructor to the runtime simple class name, so a subclass would log under its
     * own name.
     */
    public final String LOG_TAG;
    /**
     * Target height of the content-screen background in dp; generateBackground multiplies it by
     * the display density to get pixels.
     */
    private final int CONTENT_IMAGE_HEIGHT_DP = 300;
    private static ImageLoader instance;
    /**
     * Shared tag editor used by getTrackImage and changeAlbumImage; the collector may clear it
     * between uses, so each user recreates it when get() returns null.
     */
    private WeakReference<AbstractTagEditor> editorWeakReference;

    public static final int SMALL_IMAGE = 1;
    public static final int SMALLEST_IMAGE = 2;
    public static final int NORMAL_IMAGE = 3;
    public static final int FULL_IMAGE = 4;
    public static final int NO_DEF_IMAGE = -2;
    /**
     * Load types choose the branch in getImageForType; getTrackImage treats values of 10 and above
     * as list or screen loads that may be served from the memory cache, while 3, 4 and 5 are
     * always read again.
     */
    public static final int LOAD_TYPE_HANDLER_AND_FAST_BLUR = 3;
    public static final int LOAD_TYPE_HANDLER_BIG_PLAYER = 4;
    public static final int LOAD_TYPE_MP3_TAGGER = 5;
    public static final int LOAD_TYPE_AUDIOLIST_PLAYLIST = 11;
    public static final int LOAD_TYPE_AUDIOLIST_ALBUM = 12;
    public static final int LOAD_TYPE_AUDIOLIST_ARTIST = 13;
    public static final int LOAD_TYPE_AUDIOLIST_FOLDER = 14;
    public static final int LOAD_TYPE_CONTENTACTIVITY_FOLDER = 20;
    public static final int LOAD_TYPE_CONTENTACTIVITY_ARTIST = 21;
    public static final int LOAD_TYPE_CONTENTACTIVITY_ALBUM = 22;
    public static final int LOAD_TYPE_CONTENTACTIVITY_PLAYLIST = 23;
    public static final int LOAD_TYPE_BACKGROUND_IMAGE = 24;

    private ImageLoader() {
        super();
        LOG_TAG = getClass().getSimpleName();
    }

    /**
     * On the first call, creates the loader, drops it to minimum thread priority and installs a
     * handler that only prints uncaught exceptions; every call returns that same running instance.
     */
    public static ImageLoader getInstance() {
        if (instance == null){
            instance = new ImageLoader();
            instance.setPriority(Thread.MIN_PRIORITY);
            instance.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    ex.printStackTrace();
                }
            });
            // Started only once, after priority and handler are set, because a Thread cannot be
            // started twice.
            instance.start();
        }
        return instance;
    }

    @Override
    protected Bitmap getImageForType(final ImageLoadData data, boolean[] cantBlurAndCanScale) throws Exception {
        Bitmap bmp;
        int loadType = data.loadType;
        boolean handlingUsedAndDontBlurAnywhere = false;
        boolean dontBlurInCache = false;
        switch (loadType) {
            case 1: {
                bmp=generateCenterCropBitmap(data);
                dontBlurInCache = true;
                break;
            }
            case LOAD_TYPE_MP3_TAGGER: {
                handlingUsedAndDontBlurAnywhere = true;
                bmp=generateCenterCropBitmap(data);
                // The tagger receives the bitmap directly as message what 5, and the entity's
                // cache entry is dropped so the next load reads fresh artwork instead of the old
                // cached image.
                data.handler.obtainMessage(LOAD_TYPE_MP3_TAGGER, bmp).sendToTarget();
                BitmapCache.getInstance().removeFromBitmapCache(data.entity);
                break;
            }
            case LOAD_TYPE_AUDIOLIST_ALBUM: {
                bmp = getAlbumImage(data);
                break;
            }
            case LOAD_TYPE_CONTENTACTIVITY_ALBUM: {
                bmp = generateBackground(getAlbumImage(data));
                break;
            }
            case LOAD_TYPE_AUDIOLIST_ARTIST:
            case LOAD_TYPE_CONTENTACTIVITY_ARTIST: {
                // Artist loads have no artwork source here and always use the default bitmap.
                bmp = getDefaultBitmap(data.defaultResourceId, data.entity, false);
                break;
            }
            default:
                bmp = null;
        }

        cantBlurAndCanScale[0] = handlingUsedAndDontBlurAnywhere;
        cantBlurAndCanScale[1] = dontBlurInCache;
        return bmp;
    }



    @Override
    protected Bitmap generateBackground(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        DisplayMetrics dm = res.getDisplayMetrics();
        long t = System.currentTimeMillis();
        float widthHeight = ((float)bmp.getWidth()) / bmp.getHeight();
        int scaledHeight = (int) (CONTENT_IMAGE_HEIGHT_DP*dm.density);
        int scaledWidth = (int) (scaledHeight * widthHeight);
        bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
        // RGB_565 has no alpha channel, which is acceptable because every row is painted before
        // the image is drawn.
        Bitmap resultBitmap = Bitmap.createBitmap(dm.widthPixels,  bmp.getHeight(), Bitmap.Config.RGB_565);

        // fill each row with a gradient between the image's left and right edge colours
        Canvas can = new Canvas(resultBitmap);
        Paint paint = new Paint();
        LinearGradient gradient;
        int color1, color2;
        int lastXC = bmp.getWidth()-1;
        for (int c=0; c<bmp.getHeight(); c++) {
            // Samples columns 1 and width-2, one pixel in from each edge, so the gradient
            // continues the image's border colours out to the screen edges.
            color1 = bmp.getPixel(1, c);
            color2 = bmp.getPixel(lastXC-1, c);
            gradient = new LinearGradient(0, c, dm.widthPixels, c,
                    color1,
                    color2,
                    Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            can.drawLine(0, c, dm.widthPixels, c, paint);
        }
        int left = (dm.widthPixels-scaledWidth)/2;
        Rect dest = new Rect(left, 0, left+scaledWidth, scaledHeight);
        can.drawBitmap(bmp, null, dest, null);
        return resultBitmap;
    }

    /**
     * Checks the memory cache first. The shared defaultBitmapCached marker is swapped for the
     * entity's default bitmap. On a miss, the embedded artwork of the album's first track is read
     * and stored through addBitmapToCache. An empty album, a missing data loader or a failed
     * artwork read returns null.
     */
    private Bitmap getAlbumImage(ImageLoadData data) {
        Bitmap bmp = bcache.getBitmapFromMemoryCache(data.entity, false);
        if (bmp == defaultBitmapCached) {
            bmp = getDefaultBitmap(data.defaultResourceId, data.entity, false);
        }
        if (bmp == null) {// not cached, read the artwork of the first track
            DataLoader loader = RingtoneApplication.getApplicationInstance().getDataLoaderInstance();
            if (loader != null && loader.getCurrentSongListLocal(data.entity).size() > 0) {
                Track track = (Track) loader.getCurrentSongListLocal(data.entity).get(0);
                AbstractTagEditor tagEditor = TagEditorFactory.getTagEditorInstance();
                tagEditor.setSongPath(track.getPath());
                try {
                    bmp = tagEditor.getArtwork(track.getName());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bmp != null) {
                    BitmapCache.getInstance().addBitmapToCache(data.entity, bmp, true);
                }
            }
        }
        return bmp;
    }

    @Override
    protected Bitmap getTrackImage(ImageLoadData data, Uri uri) {
        Bitmap bmp = null;
        // Load types below 10 (player, blur and tagger loads) skip the cache and always read the
        // file again.
        if (data.loadType >= 10) {
            bmp = bcache.getBitmapFromMemoryCache(data.entity, false);
        }
        if (bmp==null) {//we have to manually get the preview image
            // With a path, embedded artwork is tried first and the default bitmap is the fallback,
            // so the uri branch below only runs when there is no path or when getDefaultBitmap
            // itself returns null.
            if (data.entity.getPath()!=null){//first check for embedded track Image
                if (editorWeakReference==null) {
                    editorWeakReference= new WeakReference<>(TagEditorFactory.getTagEditorInstance());
                }
                AbstractTagEditor editor=editorWeakReference.get();
                if (editor==null) {
                    editorWeakReference= new WeakReference<>(TagEditorFactory.getTagEditorInstance());
                    editor=editorWeakReference.get();
                }
                // Handlers whose string form names the uri-track handler come from tracks opened
                // through a uri, whose path may lack a usable extension.
                if (data.handler != null && data.handler.toString().contains("MyHandlerUriTrack")) {
                    // track opened via uri
                    editor.setSongPathIgnoreExtension(data.entity.getPath());
                } else {
                    editor.setSongPath(data.entity.getPath());
                }

                try {
                    bmp = editor.getArtwork(data.entity.getName());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (bmp == null) {
                    bmp = getDefaultBitmap(data.defaultResourceId, data.entity, true);
                }
            }
            if (bmp == null) {
                if (uri != null) {
                    InputStream in = null;
                    // Only content-scheme uris are opened through the content resolver; any other
                    // uri leaves the stream null and falls back to the default bitmap.
                    if (uri.toString().startsWith("content")) {
                        try {
                            in = RingtoneApplication.getApplicationInstance().getContentResolver().openInputStream(uri);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        if (in != null) {
                            BitmapFactory.Options defOptions = new BitmapFactory.Options();
                            defOptions.inPreferredConfig = BitmapCache.PREFERED_BITMAP_CONFIG;
                            bmp = BitmapFactory.decodeStream(in, null, defOptions);
                        } else {
                            bmp = getDefaultBitmap(data.defaultResourceId, data.entity, true);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        if (in !=null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    bmp = getDefaultBitmap(data.defaultResourceId, data.entity, true);
                }
            }
            // Whatever source produced the bitmap, the result is stored in the memory cache so
            // later list loads for this entity skip the file read.
            bcache.addBitmapToMemoryCache(data.entity, bmp);
        }
        return bmp;
    }

    @Override
    protected void saveBitmapToInternalStorage(Bitmap bmp, ImageLoadData data) throws IOException {
        if (data.entity.KIND == Album.ID) {
            BitmapCache.getInstance().addBitmapToCache(data.entity, bmp, true);
            final int result = changeAlbumImage(data.entity, bmp, data.activity);
            // A non-negative result is the number of tracks that could not be updated and is
            // formatted into the error message; -1 means every track succeeded.
            if (result >= 0) {
                data.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        data.activity.dismissProgressDialog();
                        String txt = String.format(data.activity.getCustomString(R.string.error_msg_changing_albumart), result);
                        CustomToast.makeText(data.activity, txt, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                data.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        data.activity.dismissProgressDialog();
                        ((AbstractHasMenuItemActivity) data.activity).refreshAdapterAfterImagePicker(data.entity);
                    }
                });
            }
        }
    }

    /**
     * Saves the bitmap into the tags of each track in the album, counting successes. An exception
     * from saveBitmap counts as ERROR_TAG_EDIT. Returns -1 when all succeed, including an empty
     * album, and otherwise the failure count. Example: 10 tracks with 7 successes returns 3.
     */
    private int changeAlbumImage(Entity album, Bitmap bmp, final NeedPermissionActivity activity) {
        final ListHolder list = RingtoneApplication.getApplicationInstance().getDataLoaderInstance()
                .getCurrentSongListLocal(album);
        int completed = 0;
        for (final Track track: (ListHolder<Track>) list) {
            if (editorWeakReference==null) {
                editorWeakReference= new WeakReference<>(TagEditorFactory.getTagEditorInstance());
            }
            AbstractTagEditor editor=editorWeakReference.get();
            if (editor==null) {
                editorWeakReference= new WeakReference<>(TagEditorFactory.getTagEditorInstance());
                editor=editorWeakReference.get();
            }
            int result = AbstractTagEditor.ERROR_TAG_EDIT;
            try {
                result = editor.saveBitmap(track, bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result==AbstractTagEditor.EDIT_SUCCESS) {
                completed++;
                // The anonymous Runnable can only capture a final variable, so the current count
                // is copied before posting the title, for example "3 (10)".
                final int completed2 = completed;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setProgressDialogTitle(completed2 + " (" + list.size() + ")");
                    }
                });
                // Each updated track gets the new image in the memory cache, and the media scanner
                // rescans its file so the system media store sees the changed tags.
                BitmapCache.getInstance().addBitmapToMemoryCache(track, bmp);
                MediaScannerConnection.scanFile(RingtoneApplication.getApplicationInstance(), new String[]{track.getPath()}, null, null);
            }
        }
        RingtoneApplication.getApplicationInstance().getDataLoaderInstance().getCurrentSongListLocal(album);
        if (completed == list.size()) {// all tracks updated
            return -1;
        }
        return list.size() - completed;
    }
}
