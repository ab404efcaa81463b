/*
 * Downloads a URL with a caller-supplied OkHttpClient into destDir/destFileName and reports
 * failure, percentage progress and success to a DownProgress listener. download queues the
 * request, and the listener is then called on OkHttp's callback thread. synDownload runs the
 * request on the calling thread and passes the response to the same callback code. It returns the
 * written file, or null. Each DownFileCallBack holds the state of one download, and its distFile
 * is set only after the body has been fully written.
 */
package com.quaretix.common.http;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownFile {

    /**
     * Created eagerly; the outer class has no instance fields, so sharing one instance keeps no
     * state between downloads.
     */
    private static DownFile _SELF = new DownFile();

    public static DownFile getInstance() {
        return _SELF;
    }

    /**
     * Used as the progress denominator when the server does not report a body length.
     */
    private static long DEFAULT_FILE_TOTAL_ = 10516480L;


    /**
     * 文件下载
     *
     * @param okHttpClient 系统唯一
     * @param fileUrl      下载文件链接
     * @param destDir      保存路径
     * @param destFileName 保存名称
     * @param downProgress 下载状况回调
     */
    public void download(OkHttpClient okHttpClient, String fileUrl, String destDir, String destFileName, DownProgress downProgress) {

        Request request = new Request.Builder().url(fileUrl).build();
        okHttpClient.newCall(request).enqueue(new DownFileCallBack(downProgress, destDir, destFileName));
    }

    /**
     * 同步文件下载
     *
     * @param okHttpClient 系统唯一
     * @param fileUrl      下载文件链接
     * @param destDir      保存路径
     * @param destFileName 保存名称
     * @param downProgress 下载状况回调
     */
    public File synDownload(OkHttpClient okHttpClient, String fileUrl, String destDir, String destFileName, DownProgress downProgress) {

        Request request = new Request.Builder().url(fileUrl).build();
        final Call call = okHttpClient.newCall(request);

        try {
            // Blocks the calling thread until the response headers arrive; a network IOException
            // goes to failed and null is returned.
            Response response = okHttpClient.newCall(request).execute();
            DownFileCallBack downFileCallBack = new DownFileCallBack(downProgress, destDir, destFileName);
            downFileCallBack.onResponse(call, response);

            // onResponse catches its own read and write errors, so after any failure distFile is
            // still null and null is returned.
            return downFileCallBack.distFile;
        } catch (IOException e) {
            e.printStackTrace();
            downProgress.failed(e);
        }

        return null;
    }


    /**
     * 文件下载进度 Listener
     */
    public interface DownProgress {
        void failed(Exception e);

        /**
         * total is the byte count used for the percentage, finished is the bytes written so far,
         * and progress is a whole percentage.
         */
        void loading(long total, long finished, int progress);

        void success(File file);
    }

    // ***************************************************************  C a l l b a c k
    private class DownFileCallBack implements Callback {

        private String destDir;
        private File distFile;
        private String destFileName;
        private DownProgress downProgress;

        private DownFileCallBack(DownProgress downProgress, String destDir, String destFileName) {
            this.downProgress = downProgress;
            this.destDir = destDir;
            this.destFileName = destFileName;
        }


        @Override
        public void onFailure(Call call, IOException e) {
            downProgress.failed(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {


            //下载文件保存点
            File dir = new File(destDir);
            if (!dir.exists()) {
                // Creates missing parent directories so the FileOutputStream below can open the
                // file.
                dir.mkdirs();
            }
            File file = new File(dir, destFileName);

            InputStream inputStream = null;
            BufferedOutputStream bos = null;


            try {
                ResponseBody body=null;
                long total = 0;
                long sum = 0;
                try {
                    // A non-2xx status throws before the file is opened, so an existing file with
                    // that name is not truncated; the inner catch passes the exception to failed.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code() + ": " + response.request().url());
                    }
                    body = response.body();
                    inputStream = new BufferedInputStream(body.byteStream());
                    //写出文件的字节流
                    bos = new BufferedOutputStream(new FileOutputStream(file, false), 4096);

                     // OkHttp returns -1 when the length is unknown, which the check below
                     // replaces.
                     total = body.contentLength();

                    Log.d("DownFile", "total: " + total);
                    if (total < 1) {
                        total = DEFAULT_FILE_TOTAL_;
                    }
                    byte[] cache = new byte[1024];
                    int count = 0;
                    int len;
                    int target = 0;
                    while ((len = inputStream.read(cache)) != -1) {
                        bos.write(cache, 0, len);
                        sum += len;
                        // For example, with a total of 2048, the first 1024-byte read gives 50 and
                        // loading(2048, 1024, 50) is called; the next read gives 100. target makes
                        // loading fire only when the whole percentage rises.
                        count = (int) (sum * 100 / total);

                        if (count > target) {
                            target = count;
                            downProgress.loading(total, sum, target);

                        }
                    }
                    // A final report of 100 is always sent, with total set to the bytes actually
                    // received.
                    downProgress.loading(sum, sum, 100);

                    bos.flush();
                    // distFile is set before success so that synDownload can return it.
                    distFile = file;
                    downProgress.success(file);
                } catch (Exception e) {
                    // Any error while writing goes to the listener and is not rethrown, so
                    // onResponse returns normally.
                    downProgress.failed(e);
                } finally {
                    close(bos, inputStream);
                }
            } finally {
                close(bos,inputStream);
            }

        }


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
}
