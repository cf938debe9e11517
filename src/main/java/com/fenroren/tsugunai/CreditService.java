package com.fenroren.tsugunai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credits: the config's own sections, then the sponsors that the credits server lists, one
 * section per tier. The server is asked off the main thread; the list changes on the main looper.
 */
public class CreditService {
    private static final String TAG = "CreditService";
    private static final int TIMEOUT_MS = 10000;

    private final ConfigModel configModel;
    private final UserModel userModel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** {"name", "tier"} objects, as the server gives them. */
    private JSONArray sponsors = new JSONArray();

    public CreditService(ConfigModel configModel, UserModel userModel) {
        this.configModel = configModel;
        this.userModel = userModel;
        fetch();
    }

    /**
     * Fetches the sponsor list off the main thread.
     */
    private void fetch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchNow();
            }
        }).start();
    }

    /**
     * Blocks for the sponsor list. When it differs from the one kept, it replaces it on the main
     * looper and the user's credits listener fires.
     */
    private void fetchNow() {
        try {
            final JSONArray list = new JSONArray(request("GET", configModel.getCreditsGetUrl(), null));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!list.toString().equals(sponsors.toString())) {
                        sponsors = list;
                        userModel.creditsUpdated();
                    }
                }
            });
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Failed to fetch the credits: " + e);
        }
    }

    /**
     * Posts a sponsor's name under a tier, then fetches the list again. The promise settles on the
     * main looper: resolved on success, rejected with the error otherwise.
     */
    public void post(final String name, final String tier, final Promise promise) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request("POST", configModel.getCreditsPostUrl(), new JSONObject().put("name", name).put("tier", tier).toString());
                } catch (final IOException | JSONException e) {
                    Log.w(TAG, "Failed to post the credit: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            promise.reject("E_CREDIT_POST", e.getMessage(), e);
                        }
                    });
                    return;
                }
                fetchNow();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        promise.resolve(null);
                    }
                });
            }
        }).start();
    }

    /**
     * The config's credits sections, then {"title": tier, "names": [...]} for each tier of
     * Const.Tiers that has sponsors.
     */
    public JSONArray generateFullCredits() {
        JSONArray sections = new JSONArray();
        JSONArray credits = configModel.getCredits();
        for (int i = 0; credits != null && i < credits.length(); i++) {
            sections.put(credits.opt(i));
        }
        try {
            for (String tier : Const.Tiers) {
                JSONArray names = new JSONArray();
                for (int i = 0; i < sponsors.length(); i++) {
                    JSONObject sponsor = sponsors.optJSONObject(i);
                    if (sponsor != null && tier.equals(sponsor.optString("tier"))) {
                        names.put(sponsor.optString("name"));
                    }
                }
                if (names.length() > 0) {
                    sections.put(new JSONObject().put("title", tier).put("names", names));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build the credits: " + e);
        }
        return sections;
    }

    /**
     * One HTTP request with an optional JSON body. Returns the response body; a status other than
     * 2xx throws.
     */
    private static String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    response.write(buffer, 0, n);
                }
            }
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
