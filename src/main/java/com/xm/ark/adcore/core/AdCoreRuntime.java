/*
 * Holds the SDK's start-up parameters in one shared field and sends HTTP requests to the ad
 * platform with them. Each method reads the field once into a local variable, so one call always
 * works with a single parameter set even if init replaces it meanwhile. request needs
 * AdSceneConfig.init to have run first and throws until then, while shouldEnableMTrack just
 * answers false.
 */
package com.xm.ark.adcore.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 运行时参数与广告平台的网络请求
 */
public class AdCoreRuntime {

    /**
     * Written only by AdSceneConfig.init; volatile so that a value set on one thread is seen by
     * reads on other threads.
     */
    static volatile SceneAdParams params;

    public static SceneAdParams getParams() {
        return params;
    }

    public static boolean shouldEnableMTrack() {
        SceneAdParams p = params;
        return p != null && p.isEnableMTrack();
    }

    /**
     * 请求广告平台的接口：body 为空时 GET，否则 POST，返回应答的 JSON
     */
    public static JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        SceneAdParams p = params;
        if (p == null) {
            throw new IOException("SDK not initialized");
        }
        // path is appended to the base address as given, so it must carry any separator it needs,
        // as "/statistics" does.
        HttpURLConnection connection = (HttpURLConnection) new URL(p.getNetUrl() + path).openConnection();
        // Both timeouts are 5000 ms, so a stalled connect or read fails with an IOException after
        // five seconds instead of blocking the calling thread.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            // With no body, no request method is set, so the connection's default GET is used.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200, other 2xx codes included, becomes an IOException carrying
            // that status.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the response in 4096-byte chunks until read returns -1, then decodes it
                // all as UTF-8; text that is not a JSON object makes the constructor throw
                // JSONException.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            // Runs on every exit, including the status and parse failures.
            connection.disconnect();
        }
    }
}
