/*
 * Each call opens a new HttpURLConnection with 10 s connect and read timeouts and disconnects it
 * in a finally block. readResponse turns any answer outside 200–299 into an IOException.
 * fetchConfig returns the body as UTF-8 text; post serialises the map with Gson and ignores the
 * body.
 */
package com.soltefen.mobile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Talks to the report server: fetches the configuration from {@code <reportUrl>/config?appId=…}
 * and posts each event as JSON to {@code <reportUrl>/events}.
 */
class ReportClient {

    static final int TIMEOUT_MS = 10000;
    /**
     * Without this option Gson throws on NaN or infinite doubles; with it they are written as-is.
     */
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private final String reportUrl;
    private final String appId;

    ReportClient(String reportUrl, String appId) {
        this.reportUrl = reportUrl.endsWith("/") ? reportUrl.substring(0, reportUrl.length() - 1) : reportUrl;
        this.appId = appId;
    }

    String getReportUrl() {
        return reportUrl;
    }

    /**
     * The configuration text the server answers; IOException when it cannot be reached or does not
     * answer 2xx.
     */
    String fetchConfig() throws IOException {
        // The app id is URL-encoded so that characters such as & or spaces stay inside the query
        // value.
        HttpURLConnection connection = open(reportUrl + "/config?appId=" + URLEncoder.encode(appId, "UTF-8"));
        try {
            connection.setRequestMethod("GET");
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts one event; IOException when the server cannot be reached or refuses it.
     */
    void post(Map<String, Object> event) throws IOException {
        byte[] body = GSON.toJson(event).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = open(reportUrl + "/events");
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sends a Content-Length equal to the byte count and streams the body instead of
            // buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Reading the response is what checks the status; the returned body is ignored.
            readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IOException("report server answered " + status + " for " + connection.getURL());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
