/*
 * Stand-in for the Player Info API server, which is outside this project: a small HTTP server on
 * this machine doing the work of the app's two calls, GET and POST on player/info.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Serves the players of its data: "businesses" (api_key, api_secret, access_token), "devices"
 * (device_id, name, regular_portrait, last_active, app_version) and current_app_service_version.
 * Requests carry the Api-Key, Api-Secret and Access-Token headers; an error answers {code, detail}.
 */
public class ApiServer {

    private final HttpServer server;
    private final JSONObject data;

    /** Serves data at baseUrl, such as http://127.0.0.1:8765/, until stop. */
    public ApiServer(JSONObject data, String baseUrl) throws IOException {
        this.data = data;
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath() + "player/info", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            synchronized (data) {
                reply = answer(exchange).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } catch (ApiError e) {
            status = e.status;
            reply = e.getMessage();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException, ApiError {
        if (!knownBusiness(exchange))
            throw new ApiError(401, "1001", "Invalid access token.");
        boolean save = exchange.getRequestMethod().equals("POST");
        JSONObject body = save ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        String query = exchange.getRequestURI().getRawQuery();
        String deviceId = save ? body.getString("device_id")
                : query != null && query.startsWith("device_id=") ? URLDecoder.decode(query.substring(10), StandardCharsets.UTF_8) : "";
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (!device.getString("device_id").equals(deviceId))
                continue;
            if (save) {
                device.put("name", body.getString("name"));
                device.put("regular_portrait", body.getInt("regular_portrait"));
            }
            return new JSONObject(device.toString())
                    .put("current_app_service_version", data.getInt("current_app_service_version"));
        }
        throw new ApiError(404, "2000", "Device has not yet registered.");
    }

    private boolean knownBusiness(HttpExchange exchange) throws JSONException {
        String given = exchange.getRequestHeaders().getFirst("Api-Key") + "\n" + exchange.getRequestHeaders().getFirst("Api-Secret")
                + "\n" + exchange.getRequestHeaders().getFirst("Access-Token");
        JSONArray businesses = data.getJSONArray("businesses");
        for (int i = 0; i < businesses.length(); i++) {
            JSONObject business = businesses.getJSONObject(i);
            if (given.equals(business.getString("api_key") + "\n" + business.getString("api_secret") + "\n" + business.getString("access_token")))
                return true;
        }
        return false;
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String code, String detail) {
            super("{\"code\":\"" + code + "\",\"detail\":\"" + detail + "\"}");
            this.status = status;
        }
    }
}
