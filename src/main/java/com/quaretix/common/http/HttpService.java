/*
 * Wraps one OkHttpClient that the whole app shares. getInstance builds it lazily under the class
 * lock and lets HttpConfig adjust the builder's certificate handling first. get runs a blocking
 * GET, and Android refuses network calls on the main thread. synDownloadFile hands the same client
 * to DownFile and turns DownFile's progress callbacks into the simpler SwpCallBack ones.
 */
package com.quaretix.common.http;

import com.quaretix.mobile.config.HttpConfig;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one HTTP client, set up through HttpConfig.
 */
public class HttpService {

    private static HttpService instance;

    private final OkHttpClient okHttpClient;

    private HttpService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpConfig.okhttp_trustHttpsCertificates(builder);
        okHttpClient = builder.build();
    }

    public static synchronized HttpService getInstance() {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    /**
     * The body of a GET; a failed request or a status other than 2xx throws.
     */
    public String get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // Try-with-resources closes the response and frees its connection, even when the status
        // check throws.
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            // string() reads the whole body into memory and decodes it with the response's
            // charset.
            return response.body().string();
        }
    }

    /**
     * Downloads url into dir/fileName before it returns.
     */
    public void synDownloadFile(String url, String dir, String fileName, final SwpCallBack callBack) {
        DownFile.getInstance().synDownload(okHttpClient, url, dir, fileName, new DownFile.DownProgress() {
            @Override
            public void failed(Exception e) {
                // The message passed on comes from getMessage and can be null.
                callBack.failed(e.getMessage(), e);
            }

            @Override
            public void loading(long total, long finished, int progress) {
                // The total and finished byte counts are dropped; only the percentage reaches the
                // caller.
                callBack.loading(progress);
            }

            @Override
            public void success(File file) {
                // The caller gets the file as an absolute path.
                callBack.success(file.getAbsolutePath());
            }
        });
    }

    public interface SwpCallBack {
        void success(String result);

        void failed(String message, Exception e);

        void loading(int progress);
    }
}
