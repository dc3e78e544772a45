package com.mp3.music.player.invenio.utils;

import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.web.CustomHttpClient;

import org.json.JSONObject;

/**
 * Looks up the country of the device's IP address and hands it to the application. Runs off the
 * UI thread; any failure leaves the country unset.
 */
public class IpInfoUtils {
    private final String IP_INFO_URL = "http://ip-api.com/json";

    public void getIpInfo() {
        CustomHttpClient client = CustomHttpClient.getInstance(10000, 10000);
        try {
            client.createRequest(new CustomHttpClient.RequestData(1, IP_INFO_URL));
            client.execute();
            String country = new JSONObject(client.getResponseAsString()).optString("countryCode", null);
            if (country != null) {
                RingtoneApplication.getApplicationInstance().setIpCountry(country);
            }
        } catch (Exception e) {
            Utils.printStackTraceOnlyForDebug(e);
        } finally {
            client.abortRequest();
        }
    }
}
