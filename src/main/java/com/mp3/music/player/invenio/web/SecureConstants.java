/*
 * Keeps the fixed strings the web code uses in one lazily built instance: HTTP method words,
 * header names and values, a MIME type, a charset name, the download folder label, a debug
 * endpoint and short keys for debug event categories. Every field is final and set once in the
 * private constructor, so callers read them through getInstance() and never change them.
 */
package com.mp3.music.player.invenio.web;

/**
 * Constants of the web requests: protocol words, header names and the debug event categories.
 */
public class SecureConstants {
    /**
     * Built on the first getInstance() call and then returned to every later caller.
     */
    private static SecureConstants instance;
    public final String HTTP;
    public final String GET;
    public final String POST;
    public final String CONTENT_TYPE;
    public final String CONTENT_LENGTH;
    public final String URL_ENCODED;
    public final String ACCEPT_ENCODING;
    public final String USER_AGENT;
    public final String GZIP;
    public final String MIME_HTML;
    public final String UTF8;
    public final String DOWNLOAD_FOLDER;
    public final String _DEBUG_SERVER;
    /**
     * The TRACK_ values are short category keys; as plain strings they are compared with equals,
     * so the exact spelling here is what matters.
     */
    public final String TRACK_DND_EVENTS_DB;
    public final String TRACK_YT_EVENTS_V;
    public final String TRACK_YT_EVENTS_DB;
    public final String TRACK_BILLING_EVENTS;
    public final String TRACK_BACKUP_EVENTS;
    public final String TRACK_WEB_SEARCH_DB;
    public final String TRACK_WEB_SEARCH_STATISTIC;
    public final String TRACK_PLAYER_PLAYBACK;
    public final String TRACK_ADVERTISER_STATISTIC;
    public final String TRACK_CHINA;

    /**
     * Private, so getInstance() is the only way to get the values.
     */
    private SecureConstants() {
        this.HTTP = "http";
        this.GET = "GET";
        this.POST = "POST";
        this.CONTENT_TYPE = "Content-Type";
        this.CONTENT_LENGTH = "Content-Length";
        this.URL_ENCODED = "application/x-www-form-urlencoded";
        this.ACCEPT_ENCODING = "Accept-Encoding";
        this.USER_AGENT = "User-Agent";
        this.GZIP = "gzip";
        this.MIME_HTML = "text/html";
        this.UTF8 = "UTF-8";
        // label and folder name of the public Download folder
        this.DOWNLOAD_FOLDER = "Download";
        // the maker's debug server is not part of this build: with debug logs off nothing is sent
        this._DEBUG_SERVER = "http://localhost/debug";
        this.TRACK_DND_EVENTS_DB = "dnd_db";
        this.TRACK_YT_EVENTS_V = "yt_v";
        this.TRACK_YT_EVENTS_DB = "yt_db";
        this.TRACK_BILLING_EVENTS = "billing";
        this.TRACK_BACKUP_EVENTS = "backup";
        this.TRACK_WEB_SEARCH_DB = "ws_db";
        this.TRACK_WEB_SEARCH_STATISTIC = "ws_stat";
        this.TRACK_PLAYER_PLAYBACK = "playback";
        this.TRACK_ADVERTISER_STATISTIC = "adv_stat";
        this.TRACK_CHINA = "china";
    }

    /**
     * The first call creates the instance and later calls return that same object, so every caller
     * reads the same field values.
     */
    public static SecureConstants getInstance() {
        if (SecureConstants.instance == null) {
            SecureConstants.instance = new SecureConstants();
        }
        return SecureConstants.instance;
    }
}
