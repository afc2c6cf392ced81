/*
 * Turns a failed Volley request into the server's error code and detail. With no HTTP response, as
 * when the connection is refused, only the fixed unreachable detail is set and the code stays
 * null.
 */
package co.branotec.playerinfo.model;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * An error from the API server: its code (see MyApplication.ServiceErrorCode) and detail.
 */
public class ServerResponse {

    private String code;
    private String detail;

    public ServerResponse(VolleyError error) {
        if (error.networkResponse == null) {
            detail = "Cannot reach the server.";
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
            // A body without code leaves the code null; one with code but no detail keeps the code
            // and gets the status message.
            code = json.getString("code");
            detail = json.getString("detail");
        } catch (JSONException e) {
            detail = "The server answered " + error.networkResponse.statusCode + " with no detail.";
        }
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
