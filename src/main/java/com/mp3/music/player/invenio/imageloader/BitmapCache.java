package com.mp3.music.player.invenio.imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.mp3.music.player.invenio.musicplayer.models.Entity;

/**
 * In-memory cache of the images of entities, keyed by {@link Entity#getIdForCache()}. Its size is
 * an eighth of the heap.
 */
public class BitmapCache {
    public static final Bitmap.Config PREFERED_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private static BitmapCache instance;
    private final LruCache<String, Bitmap> memoryCache;

    private BitmapCache() {
        int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public void removeFromBitmapCache(Entity entity) {
        if (entity != null) {
            memoryCache.remove(entity.getIdForCache());
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    /**
     * @param overwrite - false keeps an image already cached for the entity
     */
    public void addBitmapToCache(Entity entity, Bitmap bitmap, boolean overwrite) {
        if (entity == null || bitmap == null) {
            return;
        }
        if (overwrite || memoryCache.get(entity.getIdForCache()) == null) {
            memoryCache.put(entity.getIdForCache(), bitmap);
        }
    }

    public void addBitmapToMemoryCache(Entity entity, Bitmap bitmap) {
        addBitmapToCache(entity, bitmap, true);
    }

    /**
     * @param remove - true takes the image out of the cache
     */
    public Bitmap getBitmapFromMemoryCache(Entity entity, boolean remove) {
        if (entity == null) {
            return null;
        }
        return remove ? memoryCache.remove(entity.getIdForCache()) : memoryCache.get(entity.getIdForCache());
    }
}
