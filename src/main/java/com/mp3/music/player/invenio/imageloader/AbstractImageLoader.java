package com.mp3.music.player.invenio.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.ImageView;

import com.mp3.music.player.invenio.NeedPermissionActivity;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.models.Entity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Loader thread: takes {@link ImageLoadData} requests (newest first), lets the subclass produce the
 * bitmap for the request's load type and hands it to the request's ImageView (on the UI thread) or
 * Handler (message what = load type). A request that yields no bitmap gets its default resource.
 */
public abstract class AbstractImageLoader extends Thread {
    protected Resources res;
    protected BitmapCache bcache;
    /**
     * Cached for an entity known to have no image of its own, so its files are not read again.
     */
    protected Bitmap defaultBitmapCached;
    private final LinkedBlockingDeque<ImageLoadData> queue = new LinkedBlockingDeque<>();
    private final SparseArray<Bitmap> defaultBitmaps = new SparseArray<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    protected AbstractImageLoader() {
        super("ImageLoader");
        setDaemon(true);
        bcache = BitmapCache.getInstance();
        defaultBitmapCached = Bitmap.createBitmap(1, 1, BitmapCache.PREFERED_BITMAP_CONFIG);
        res = RingtoneApplication.getApplicationInstance().getResources();
    }

    /**
     * @param cantBlurAndCanScale - out: [0] the subclass delivered the result itself, [1] the
     *                            result is not to be blurred in the cache
     */
    protected abstract Bitmap getImageForType(ImageLoadData data, boolean[] cantBlurAndCanScale) throws Exception;

    protected abstract Bitmap generateBackground(Bitmap bmp);

    protected abstract Bitmap getTrackImage(ImageLoadData data, Uri uri);

    protected abstract void saveBitmapToInternalStorage(Bitmap bmp, ImageLoadData data) throws IOException;

    public void loadImage(ImageLoadData data) {
        queue.addFirst(data);
    }

    @Override
    public void run() {
        while (true) {
            ImageLoadData data;
            try {
                data = queue.takeFirst();
            } catch (InterruptedException e) {
                return;
            }
            res = RingtoneApplication.getApplicationInstance().getResources();
            boolean[] cantBlurAndCanScale = new boolean[2];
            Bitmap bmp = null;
            try {
                // tracks (10) are read the same way for every screen
                if (data.loadType == 10) {
                    bmp = getTrackImage(data, data.uri);
                } else {
                    bmp = getImageForType(data, cantBlurAndCanScale);
                }
                // 1: an image picked for an entity, written into its files
                if (data.loadType == 1 && bmp != null) {
                    saveBitmapToInternalStorage(bmp, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (!cantBlurAndCanScale[0]) {
                deliver(data, bmp);
            }
        }
    }

    private void deliver(final ImageLoadData data, Bitmap bmp) {
        // not remembered: an image added to the entity's files later must show
        if (bmp == null || bmp == defaultBitmapCached) {
            bmp = getDefaultBitmap(data.defaultResourceId, data.entity, false);
        }
        final Bitmap result = bmp;
        if (data.imageView != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // a recycled row may show another entity by now
                    Object tag = data.imageView.getTag();
                    if (result != null && (tag == null || tag == data.entity)) {
                        data.imageView.setImageBitmap(result);
                    }
                }
            });
        } else if (data.handler != null) {
            data.handler.obtainMessage(data.loadType, result).sendToTarget();
        } else if (data.loadType == 1 && result == null && data.activity != null) {
            // the picked image could not be read: nothing will be written
            data.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    data.activity.dismissProgressDialog();
                }
            });
        }
    }

    /**
     * The bitmap of a drawable resource (null for none, e.g. -2), decoded once.
     *
     * @param remember - marks the entity in the cache as one with no image of its own
     */
    protected Bitmap getDefaultBitmap(int resId, Entity entity, boolean remember) {
        if (resId <= 0) {
            return null;
        }
        Bitmap bmp;
        synchronized (defaultBitmaps) {
            bmp = defaultBitmaps.get(resId);
            if (bmp == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = BitmapCache.PREFERED_BITMAP_CONFIG;
                bmp = BitmapFactory.decodeResource(res, resId, options);
                if (bmp != null) {
                    defaultBitmaps.put(resId, bmp);
                }
            }
        }
        if (remember && entity != null && bcache.getBitmapFromMemoryCache(entity, false) == null) {
            bcache.addBitmapToMemoryCache(entity, defaultBitmapCached);
        }
        return bmp;
    }

    /**
     * Reads the request's image (content or file Uri) and crops its centre square.
     */
    protected Bitmap generateCenterCropBitmap(ImageLoadData data) throws IOException {
        if (data.uri == null) {
            return null;
        }
        InputStream in;
        if ("content".equals(data.uri.getScheme())) {
            in = RingtoneApplication.getApplicationInstance().getContentResolver().openInputStream(data.uri);
        } else {
            in = new FileInputStream(data.uri.getPath());
        }
        Bitmap src;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = BitmapCache.PREFERED_BITMAP_CONFIG;
            src = BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        if (src == null) {
            return null;
        }
        int side = Math.min(src.getWidth(), src.getHeight());
        if (side == src.getWidth() && side == src.getHeight()) {
            return src;
        }
        return Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
    }

    public class ImageLoadData {
        public final ImageView imageView;
        public final Uri uri;
        public final Handler handler;
        public final NeedPermissionActivity activity;
        public final Entity entity;
        public final int defaultResourceId;
        public final int loadType;

        private ImageLoadData(ImageView imageView, Uri uri, Handler handler, NeedPermissionActivity activity, Entity entity,
                              int defaultResourceId, int loadType) {
            this.imageView = imageView;
            this.uri = uri;
            this.handler = handler;
            this.activity = activity;
            this.entity = entity;
            this.defaultResourceId = defaultResourceId;
            this.loadType = loadType;
        }

        public ImageLoadData(Uri uri, Handler handler, Entity entity, int defaultResourceId, int loadType) {
            this(null, uri, handler, null, entity, defaultResourceId, loadType);
        }

        public ImageLoadData(Uri uri, NeedPermissionActivity activity, Entity entity, int defaultResourceId, int loadType) {
            this(null, uri, null, activity, entity, defaultResourceId, loadType);
        }

        public ImageLoadData(ImageView imageView, NeedPermissionActivity activity, Entity entity, int defaultResourceId, int loadType) {
            this(imageView, null, null, activity, entity, defaultResourceId, loadType);
        }

        public ImageLoadData(ImageView imageView, Uri uri, NeedPermissionActivity activity, Entity entity, int defaultResourceId, int loadType) {
            this(imageView, uri, null, activity, entity, defaultResourceId, loadType);
        }

        /**
         * A request with no entity: the image of the resource, sent to the handler.
         */
        public ImageLoadData(Handler handler, int loadType, int resourceId) {
            this(null, null, handler, null, null, resourceId, loadType);
        }
    }
}
