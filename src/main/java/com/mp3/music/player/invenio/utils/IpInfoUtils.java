package com.mp3.music.player.invenio.utils;

import com.mp3.music.player.invenio.RingtoneApplication;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the country of the device's IP address and hands it to the application. Runs off the
 * UI thread; any failure leaves the country unset.
 */
public class IpInfoUtils {
    private final String IP_INFO_URL = "http://ip-api.com/json";

    public void getIpInfo() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(IP_INFO_URL).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Constants.getInstance().UTF8));
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            String country = new JSONObject(response.toString()).optString("countryCode", null);
            if (country != null) {
                RingtoneApplication.getApplicationInstance().setIpCountry(country);
            }
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
        }
    }
}
