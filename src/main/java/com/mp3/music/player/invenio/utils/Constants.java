/*
 * Holds the app's fixed string values (MIME types, a file URI prefix, intent extra keys, file
 * extensions, folder fragments and delimiters) plus the 1024-byte kilobyte unit, as public final
 * fields of one lazily created object. Callers read them through getInstance(), and the private
 * constructor assigns every field once, so the values cannot change after creation.
 */
package com.mp3.music.player.invenio.utils;

/**
 * Container for constant values
 */
public class Constants {
    /**
     * Created by the first getInstance() call and returned by every later call.
     */
    private static Constants instance;
    public final String FILE;
    public final String INTENT_TEXT_TYPE;
    public final String SONG_URI;
    public final String PATH;
    public final String AUDIO_TYPE;
    public final String AUDIO_MP3_TYPE;
    public final String ACCESS_DENIED;
    public final String IMAGE_TYPE;
    public final String MP3_EXTENSION;
    public final String WMA_EXTENSION;
    public final String WEBM_EXCTENSION;
    public final String WEB_SEARCH_SUFFIX;
    public final String UTF8;
    public final String PATH_DELIMITER;
    public final String CACHED_MEDIA_FOLDER;
    public final String INTERNAL_STORAGE_FOLDER;
    public final String WEBM_EXTENSION;
    public final String M4A_EXTENSION;
    public final String MP4_EXTENSION;
    public final String FLV_EXTENSION;
    public final String ARRAY_DELIMITER;
    //byte unit constants
    public final int KB;

    /**
     * Private, so getInstance() is the only way to reach these values; every field gets its value
     * here and nowhere else.
     */
    private Constants() {
        this.FILE = "file://";
        this.INTENT_TEXT_TYPE = "text/plain";
        this.SONG_URI = "song_uri";
        this.PATH = "path";
        this.AUDIO_TYPE = "audio/*";
        this.AUDIO_MP3_TYPE = "audio/mp3";
        this.ACCESS_DENIED = "denied";
        this.IMAGE_TYPE = "image/*";
        this.MP3_EXTENSION = ".mp3";
        this.WMA_EXTENSION = ".wma";
        this.WEBM_EXCTENSION = ".webm";
        this.WEB_SEARCH_SUFFIX = "A";
        this.UTF8 = "UTF-8";
        this.PATH_DELIMITER = "/";
        this.CACHED_MEDIA_FOLDER = "/cachedmedia/";
        this.INTERNAL_STORAGE_FOLDER = "emulated/0";
        this.WEBM_EXTENSION = ".webm";
        this.M4A_EXTENSION =".m4a";
        this.MP4_EXTENSION = "mp4";
        this.FLV_EXTENSION = "flv";
        this.ARRAY_DELIMITER = "|";
        this.KB = 1024;
    }

    /**
     * The first call builds the object, and later calls return that same object without rebuilding
     * it.
     */
    public static Constants getInstance() {
        if (Constants.instance == null) {
            Constants.instance = new Constants();
        }
        return Constants.instance;
    }


}
