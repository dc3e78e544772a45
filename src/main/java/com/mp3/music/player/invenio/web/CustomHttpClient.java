package com.mp3.music.player.invenio.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request at a time over HttpURLConnection. A new client is taken per search, and
 * abortRequest releases the connection, also from another thread.
 */
public class CustomHttpClient {
    private final int connectTimeout, readTimeout;
    private volatile HttpURLConnection connection;

    private CustomHttpClient(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public static CustomHttpClient getInstance(int connectTimeout, int readTimeout) {
        return new CustomHttpClient(connectTimeout, readTimeout);
    }

    /**
     * The url is taken as it is: callers encode their search terms.
     */
    public void createRequest(RequestData requestData) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestData.url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(requestData.method == 1 ? "GET" : "POST");
        this.connection = connection;
    }

    /**
     * An unknown host is thrown as UnknownHostException.
     */
    public void execute() throws IOException {
        connection.getResponseCode();
    }

    /**
     * The body of a successful response, or null.
     */
    public String getResponseAsString() throws IOException {
        InputStream inputStream = getInputStream();
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        inputStream.close();
        return out.toString("UTF-8");
    }

    /**
     * The body stream of a successful response, or null.
     */
    public InputStream getInputStream() throws IOException {
        HttpURLConnection connection = this.connection;
        if (connection == null || connection.getResponseCode() / 100 != 2) {
            return null;
        }
        return connection.getInputStream();
    }

    public void abortRequest() {
        HttpURLConnection connection = this.connection;
        this.connection = null;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public static class RequestData {
        final int method;
        final String url;

        public RequestData(int method, String url) {
            this.method = method;
            this.url = url;
        }
    }
}
