/*
 * Fetches a URL into memory over HttpURLConnection and returns the raw bytes or decoded text, or
 * passes the text to an IFetchrParse to build a typed list. Query strings are built from a
 * parameter map plus a fixed APPT parameter. getUrlBytes and load pass IOException on, while
 * loadList logs it and returns an empty list.
 */
package com.quaretix.common.http;

import android.net.Uri;
import android.util.Log;


import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FetchService<T> {

    private static final String TAG = "FetchrService";
    private static final String APPT = "REDFIRE_MY_APP_201901";

    /**
     * APPT is added first, then each map entry in iteration order, skipping null or empty values:
     * {"id":"7","q":""} adds only id=7 after APPT.
     */
    private Uri buildUri(String baseUrl, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendQueryParameter("APPT", APPT);  // 固定参数

        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                String value = params.get(key);
                if (value != null && !"".equals(value)) {
                    builder.appendQueryParameter(key, value);
                }
            }
        }

        return builder.build();
    }

    public byte[] getUrlBytes(String urlSpec) throws IOException {
        URL url = new URL(urlSpec);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // HttpURLConnection throws here for 4xx and 5xx responses; the check below also
            // rejects other statuses that are not 200, such as 204.
            InputStream in = connection.getInputStream();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage() + ": with " + urlSpec);
            }

            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // Reading stops when read returns -1 at the end of the stream.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            close(out);
            // ByteArrayOutputStream keeps its contents after close, so toByteArray still returns
            // every byte read.
            return out.toByteArray();
        } finally {
            // Disconnects on every path, including when an exception is thrown.
            connection.disconnect();
        }
    }

    public byte[] getUrlBytes(String baseUrl, Map<String, String> params) throws IOException {
        String url = buildUri(baseUrl, params).toString();
        return getUrlBytes(url);
    }

    public String load(String baseUrl, Map<String, String> params) throws IOException {
        byte[] bytes = getUrlBytes(baseUrl, params);
        // Decodes with the platform default charset.
        return new String(bytes);
    }

    public List<T> loadList(String baseUrl, Map<String, String> params, IFetchrParse<T> parse) {
        // Immutable empty list, returned when the fetch fails; exceptions thrown by parseBean are
        // not caught and reach the caller.
        List<T> items = Collections.emptyList();
        String jsonString = null;

        try {
            jsonString = load(baseUrl, params);
            Log.i(TAG, "Received JSON: " + jsonString);
            return parse.parseBean(jsonString);
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch items", ioe);
        }

        return items;
    }


    public interface IFetchrParse<T> {
        List<T> parseBean(String json);
    }


    /**
     * Each close is tried separately; failures are printed and the loop continues.
     */
    public void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
