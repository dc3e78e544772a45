/*
 * Looks up lyrics in two HTTP calls on one client held in the shared field. A track search by
 * title and artist picks the first listed track whose name contains the title. A second request
 * then reads the lyrics body by that track's id. Any failure yields "" and an unknown host yields
 * "unhe". The client is aborted before, between and after the calls, so abortRequest from another
 * thread can stop it.
 */
package com.mp3.music.player.invenio.lyrics;

import com.mp3.music.player.invenio.web.CustomHttpClient;

import java.net.UnknownHostException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the track through the MusixMatch track search, then reads its lyrics by the track id.
 */
class MusixMatch extends LyricsServer {

    private final String API_BASE_URL = "https://api.musixmatch.com/ws/1.1/";
    private final String API_KEY_URL = "&apikey=YOUR_MUSIXMATCH_API_KEY";
    private final String SEARCH_URL = "track.search?f_has_lyrics=1&s_track_rating=desc&q_track=", ARTIST_URL = "&q_artist=";
    private final String LYRICS_URL = "track.lyrics.get?track_id=";
    private final String JSON_MESSAGE = "message", JSON_HEADER = "header", JSON_STATUS_CODE = "status_code", JSON_BODY = "body";
    private final String JSON_TRACK_LIST = "track_list", JSON_TRACK = "track", JSON_TRACK_ID = "track_id";
    private final String JSON_TRACK_NAME = "track_name";
    private final String JSON_LYRICS = "lyrics", JSON_LYRICS_BODY = "lyrics_body";
    private final int STATUS_OK = 200;

    MusixMatch() {
    }

    @Override
    String performSearch(String title, String artist) {
        String lyrics = "";
        // A request still open from an earlier search is stopped before the field is replaced.
        if (client != null) {
            client.abortRequest();
        }
        try {
            // The client goes into the field at once, so abortRequest from the UI thread can reach
            // it mid-call.
            client = CustomHttpClient.getInstance(40000, 50000);

            // find the track id
            client.createRequest(new CustomHttpClient.RequestData(1, API_BASE_URL + SEARCH_URL + URLEncoder.encode(title, "UTF-8") + ARTIST_URL + URLEncoder.encode(artist, "UTF-8") + API_KEY_URL));
            client.execute();
            JSONObject body = getBody(client.getResponseAsString());
            // -1 means no match, and then no lyrics request is sent. It stays -1 when the search
            // answer is null, its status is not 200, or no listed name contains the title.
            long trackId = -1;
            if (body != null) {
                JSONArray tracks = body.getJSONArray(JSON_TRACK_LIST);
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i).getJSONObject(JSON_TRACK);
                    // Only tracks with lyrics are listed. As in Genius, the title is matched as a
                    // substring, ignoring case.
                    if (track.getString(JSON_TRACK_NAME).toLowerCase().contains(title.toLowerCase())) {
                        // E.g. title "Hello" matches "Hello (Live)" but not "Hell", and the first
                        // match in list order wins.
                        trackId = track.getLong(JSON_TRACK_ID);
                        break;
                    }
                }
            }

            // read the lyrics of that track
            if (trackId != -1) {
                client.abortRequest();
                client.createRequest(new CustomHttpClient.RequestData(1, API_BASE_URL + LYRICS_URL + trackId + API_KEY_URL));
                client.execute();
                body = getBody(client.getResponseAsString());
                if (body != null) {
                    lyrics = body.getJSONObject(JSON_LYRICS).getString(JSON_LYRICS_BODY);
                }
            }
        } catch (UnknownHostException e) {
            // Only a failed host lookup maps to "unhe". JSON and other errors are printed and
            // leave lyrics as "".
            lyrics = "unhe";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.abortRequest();
            }
        }
        return lyrics;
    }

    /**
     * The message body, or null when the answer's status is not 200 (e.g. 404 for no lyrics).
     */
    private JSONObject getBody(String data) throws Exception {
        if (data == null) {
            return null;
        }
        JSONObject message = new JSONObject(data).getJSONObject(JSON_MESSAGE);
        // A non-200 status makes the caller treat that step as finding nothing. A missing key
        // throws instead, which ends the search with "".
        if (message.getJSONObject(JSON_HEADER).getInt(JSON_STATUS_CODE) != STATUS_OK) {
            return null;
        }
        return message.getJSONObject(JSON_BODY);
    }
}
