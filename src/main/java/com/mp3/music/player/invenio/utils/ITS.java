/*
 * Queries the iTunes Search API for a free-text term and turns the JSON results into ITSItem
 * records of cover URL, track, artist, album and genre; each item's bitmap is left for callers to
 * fill.
 */
package com.mp3.music.player.invenio.utils;

import android.graphics.Bitmap;

import com.mp3.music.player.invenio.web.CustomHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches the iTunes Search API for songs matching a query and lists their covers with the
 * track data found. The callers download the covers into bitmap.
 */
public class ITS {
    /**
     * The request asks for songs only and at most 10 results; the encoded query is appended to the
     * end.
     */
    private final String SEARCH_URL = "https://itunes.apple.com/search?media=music&entity=song&limit=10&term=";
    private final String JSON_RESULTS = "results", JSON_COVER = "artworkUrl100", JSON_TRACK = "trackName";
    private final String JSON_ARTIST = "artistName", JSON_ALBUM = "collectionName", JSON_GENRE = "primaryGenreName";

    /**
     * Never null: a failed search gives an empty list.
     */
    public ArrayList<ITSItem> getMatchImageUrlList(String query) {
        ArrayList<ITSItem> list = new ArrayList<>();
        CustomHttpClient client = CustomHttpClient.getInstance(20000, 30000);
        try {
            // The query is trimmed and URL-encoded, so "a b " becomes "a+b"; a null query throws
            // and yields an empty list.
            client.createRequest(new CustomHttpClient.RequestData(1, SEARCH_URL + URLEncoder.encode(query.trim(), "UTF-8")));
            client.execute();
            String data = client.getResponseAsString();
            if (data != null) {
                JSONArray results = new JSONObject(data).getJSONArray(JSON_RESULTS);
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    ITSItem item = new ITSItem();
                    item.coverUrl = result.optString(JSON_COVER);
                    // optString returns "" for a missing key, so results without a cover are
                    // skipped and the other fields may be empty.
                    if (item.coverUrl.isEmpty()) {
                        continue;
                    }
                    item.track = result.optString(JSON_TRACK);
                    item.artist = result.optString(JSON_ARTIST);
                    item.album = result.optString(JSON_ALBUM);
                    item.genre = result.optString(JSON_GENRE);
                    list.add(item);
                }
            }
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
        } finally {
            // The request is aborted whether the search succeeded or failed.
            client.abortRequest();
        }
        return list;
    }

    public static class ITSItem {
        public String coverUrl, track, artist, album, genre;
        public Bitmap bitmap;
    }
}
