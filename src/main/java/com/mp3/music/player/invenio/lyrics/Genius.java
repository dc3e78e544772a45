/*
 * Fetches lyrics from the Genius web API in two requests: a search on title plus artist, whose
 * JSON hits are scanned for the first usable result, then a download of that result's page. The
 * page's HTML is read byte by byte until the lyrics block is found, and its text is copied out.
 * The client field inherited from LyricsServer is aborted before reuse, between the two requests
 * and again in the finally block. The method returns empty text for a miss or failure, and "unhe"
 * for an unknown host.
 */
package com.mp3.music.player.invenio.lyrics;

import com.mp3.music.player.invenio.web.CustomHttpClient;

import java.io.InputStream;
import java.net.UnknownHostException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constants are URL pieces and JSON keys of the search response. TOKEN_URL starts with '&'
 * because it is appended after the q parameter, which is already in the URL.
 */
class Genius extends LyricsServer {

    private final String API_BASE_URL = "https://api.genius.com";
    private final String TOKEN_URL = "&access_token=YOUR_GENIUS_ACCESS_TOKEN";
    private final String QUERY_URL = "/search?q=";
    private final String JSON_RESPONSE = "response", JSON_HITS = "hits", JSON_RESULT = "result";
    private final String JSON_FULL_TITLE = "full_title", JSON_LYRICS_STATE = "lyrics_state";
    private final String STATE_COMPLETE = "complete", JSON_URL = "url";

    Genius() {
    }

    /**
     * On unknown host return `unhe` string
     * On success return lyrics string
     *
     * @param title  title
     * @param artist artist name
     * @return lyrics
     */
    @Override
    String performSearch(String title, String artist) {
        // Empty text means nothing was found, and Lyrics.performSearch then moves on to the next
        // server.
        String lyrics = "";
        // Cancels whatever request the inherited client still has running before the client is
        // replaced.
        if (client != null) {
            client.abortRequest();
        }
        try {
            client = CustomHttpClient.getInstance(40000, 50000);

            // get json that contains lyrics url
            client.createRequest(new CustomHttpClient.RequestData(1, API_BASE_URL + QUERY_URL + URLEncoder.encode(title + " " + artist, "UTF-8") + TOKEN_URL));
            // The request built above joins title and artist with a space and URL-encodes them as
            // UTF-8, so "Yesterday" and "Beatles" become q=Yesterday+Beatles.
            client.execute();
            String data = client.getResponseAsString();
            JSONArray tracks;
            String url = null;
            if (data != null) {
                // The code expects response.hits. A missing key throws a JSONException, which the
                // generic catch below handles, leaving the lyrics empty.
                tracks = new JSONObject(data).getJSONObject(JSON_RESPONSE).getJSONArray(JSON_HITS);
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    JSONObject result = track.getJSONObject(JSON_RESULT);
                    // A hit qualifies only if its full_title contains the requested title
                    // (ignoring case) and its lyrics_state is complete. The first hit that
                    // qualifies wins.
                    if (result.getString(JSON_FULL_TITLE).toLowerCase().contains(title.toLowerCase()) &&
                            result.getString(JSON_LYRICS_STATE).equals(STATE_COMPLETE)) {
                        url = result.getString(JSON_URL);
                        break;
                    }
                }
            }

            // if lyrics url exist make new a request to that link
            if (url != null) {
                // Releases the search connection before the same client is reused for the page
                // request.
                client.abortRequest();
                client.createRequest(new CustomHttpClient.RequestData(1, url));
                client.execute();
                InputStream inputStream = client.getInputStream();
                if (inputStream != null) {
                    // Output is capped at 50000 bytes; characters past the cap are still read but
                    // dropped.
                    byte[] temp = new byte[50000];
                    int i = 0, c;
                    while ((c = inputStream.read()) != -1) {
                        // Compares the stream against the exact text <div class="lyrics"> one byte
                        // at a time. Because && stops at the first mismatch, the bytes read so far
                        // are consumed and scanning resumes at the next byte.
                        if (c == '<' && inputStream.read() == 'd' && inputStream.read() == 'i' && inputStream.read() == 'v' && inputStream.read() == ' ' && inputStream.read() == 'c' && inputStream.read() == 'l' &&
                                inputStream.read() == 'a' && inputStream.read() == 's' && inputStream.read() == 's' && inputStream.read() == '=' && inputStream.read() == '\"' && inputStream.read() == 'l' &&
                                inputStream.read() == 'y' && inputStream.read() == 'r' && inputStream.read() == 'i' && inputStream.read() == 'c' && inputStream.read() == 's' && inputStream.read() == '\"' &&
                                inputStream.read() == '>') {
                            while ((c = inputStream.read()) != -1) {
                                // Inside the block, "<b" is treated as a line-break tag: two more
                                // bytes are skipped and a newline is stored. A closing tag that
                                // starts with p or d ends the block, and any other tag is skipped
                                // through its '>'.
                                if (c == '<') {
                                    c = inputStream.read();
                                    if (c == 'b') {
                                        inputStream.read();
                                        inputStream.read();
                                        if (i < temp.length) temp[i++] = '\n';
                                    } else if (c == '/') {
                                        c = inputStream.read();
                                        if (c == 'p' || c == 'd') {
                                            // This only leaves the inner loop. The outer loop
                                            // keeps scanning to the end of the stream, so a later
                                            // matching div would append to the same buffer.
                                            break;
                                        } else while (c != '>' && c != -1) c = inputStream.read();
                                    } else {
                                        while (c != '>' && c != -1) c = inputStream.read();
                                    }
                                } else if (i < temp.length) temp[i++] = (byte) c;
                            }
                        }
                    }
                    // At least two collected bytes are needed; a single byte leaves the lyrics
                    // empty.
                    if (i - 1 > 0) {
                        byte[] dest = new byte[i];
                        System.arraycopy(temp, 0, dest, 0, i);
                        lyrics = new String(dest, "UTF-8");
                    }
                }
            }
        } catch (UnknownHostException e) {
            // Sentinel that Lyrics.performSearch maps to the no-connection message.
            lyrics = "unhe";
        } catch (Exception e) {
            // Any other failure leaves the lyrics empty, so the caller tries the next server.
            e.printStackTrace();
        } finally {
            // Runs on success as well, releasing the connection of whichever request ran last.
            if (client != null) {
                client.abortRequest();
            }
        }
        return lyrics;
    }
}
