package com.mp3.music.player.invenio.lyrics;

import com.mp3.music.player.invenio.web.CustomHttpClient;

/**
 * A lyrics web service. performSearch returns "" when nothing is found, "unhe" when the host is
 * unknown (no connection), else the lyrics.
 */
abstract class LyricsServer {
    CustomHttpClient client;

    abstract String performSearch(String title, String artist);

    /**
     * Stops the request running, called from the UI thread when the search is cancelled.
     */
    void abortRequest() {
        CustomHttpClient client = this.client;
        if (client != null) {
            client.abortRequest();
        }
    }
}
