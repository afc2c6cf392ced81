/*
 * Reads and saves this device's player with Volley JSON requests to player/info on the API host,
 * sent on the application's shared queue. getInfo sends a GET by device id, fills a Player from
 * the reply, stores it in MyApplication and then calls the listener; saveInfo POSTs the id, name
 * and portrait flag and reports only success or failure. ApiRequest builds the URL and adds the
 * key, secret and token headers from MyApplication, and failures reach the listeners as a
 * ServerResponse.
 */
package co.branotec.playerinfo.model;

import android.content.Context;
import android.net.Uri;

import co.branotec.playerinfo.MainActivity;
import co.branotec.playerinfo.application.MyApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This device's player as the API server knows it, and the two calls that read and save it.
 */
public class Player {

    private String name;
    private String last_active;
    private int regular_portrait;
    private int app_version;
    private int current_app_service_version;

    /**
     * Exactly one argument is non-null: the player on success, the error otherwise.
     */
    public interface OnPlayerInfoResponseListener {
        void onEvent(Player player, ServerResponse error);
    }

    public interface OnSaveInfoResponseListener {
        void onEvent(ServerResponse error);
    }

    public String getName() {
        return name;
    }

    public String getLast_active() {
        return last_active;
    }

    public int getRegular_portrait() {
        return regular_portrait;
    }

    public int getApp_version() {
        return app_version;
    }

    public int getCurrent_app_service_version() {
        return current_app_service_version;
    }

    /** Fetches the device's player; with isShowProgress, the screen's progress dialog shows meanwhile. */
    public static void getInfo(final Context context, String deviceId, final boolean isShowProgress, final OnPlayerInfoResponseListener listener) {
        // The progress dialog goes up before queuing and both callbacks take it down, so it shows
        // only while the request is in flight.
        showProgress(context, isShowProgress);
        MyApplication.getInstance().addToRequestQueue(new ApiRequest(Request.Method.GET,
                "?device_id=" + Uri.encode(deviceId), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                showProgress(context, false);
                Player player = new Player();
                // optString and optInt give an empty string or 0 for a missing field instead of
                // throwing, so a partial reply still makes a Player.
                player.name = json.optString("name");
                player.last_active = json.optString("last_active");
                player.regular_portrait = json.optInt("regular_portrait");
                player.app_version = json.optInt("app_version");
                player.current_app_service_version = json.optInt("current_app_service_version");
                // Stored before the listener runs, so the listener can already read it from
                // MyApplication.
                MyApplication.getInstance().setPlayer(player);
                listener.onEvent(player, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(context, false);
                listener.onEvent(null, new ServerResponse(error));
            }
        }));
    }

    public static void saveInfo(Context context, String deviceId, String name, boolean isRegularPortrait, final OnSaveInfoResponseListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId);
            body.put("name", name);
            // Sent as 1 or 0, the same int form that regular_portrait has in the GET reply.
            body.put("regular_portrait", isRegularPortrait ? 1 : 0);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        MyApplication.getInstance().addToRequestQueue(new ApiRequest(Request.Method.POST, "", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // The reply body is not read, so a caller that wants the stored values must call
                // getInfo again.
                listener.onEvent(null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onEvent(new ServerResponse(error));
            }
        }));
    }

    private static void showProgress(Context context, boolean isShow) {
        if (context instanceof MainActivity)
            ((MainActivity) context).showProgress(isShow);
    }

    /** A request to the player endpoint carrying the business's key and secret and the access token. */
    private static class ApiRequest extends JsonObjectRequest {

        ApiRequest(int method, String query, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, MyApplication.getInstance().getAPIHostname() + "player/info" + query, body, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Volley asks for the headers when it sends, so the key, secret and token are those in
            // MyApplication at that moment, not at queuing.
            MyApplication app = MyApplication.getInstance();
            Map<String, String> headers = new HashMap<>();
            headers.put("Api-Key", app.getAPIKey());
            headers.put("Api-Secret", app.getAPISecret());
            headers.put("Access-Token", app.getAccessToken() == null ? "" : app.getAccessToken());
            return headers;
        }
    }
}
