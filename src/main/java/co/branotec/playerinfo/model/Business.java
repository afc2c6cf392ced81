package co.branotec.playerinfo.model;

import org.json.JSONObject;

/**
 * The business the device is registered to, as the companion app stores it.
 */
public class Business {

    private String apiKey;
    private String apiSecret;

    public static Business convertToObject(JSONObject json) {
        Business business = new Business();
        // Missing keys give empty strings rather than throwing, so a partial registration still
        // converts.
        business.apiKey = json.optString("api_key");
        business.apiSecret = json.optString("api_secret");
        return business;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }
}
