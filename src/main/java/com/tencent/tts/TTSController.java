/*
 * Fetches synthesized speech from a configurable HTTP or HTTPS endpoint on a background thread and
 * plays it. startTts stops any earlier worker, then starts a WorkingThread that turns fixed
 * request parameters into a JSON body, POSTs it and reads the response. In stream mode the
 * response is a run of framed packets; each is Opus-decoded to PCM and queued to a player.
 * Otherwise a JSON body with a Base64 audio field is turned into PCM. The URL parts and timing
 * fields are static, so every controller shares them, and setServerUrl must run before startTts.
 * Failures and the end of playback go to the caller's TTSExceptionHandler, or are logged when it
 * is null.
 */
package com.tencent.tts;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.tencent.asr.net.constant.ServerConst;
import com.tencent.tts.opus.QCloudTTSOpusDecoder;
import com.tencent.tts.opus.QCloudTTSOpusPlayer;
import com.tencent.tts.opus.QCloudTTSOpusPlayer.PcmData;
import com.tencent.tts.opus.QCloudTTSOpusPlayerListener;
import com.tencent.utils.TTSUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * TTS客户端
 */
public class TTSController {

    private static final String TAG = "TTSController";
    private static String requestDomain;
    private static String requestPath;


    /**
     * sTimeStart is set when a worker's run begins. sTimeEnd is set when the first stream packet's
     * headers have been read, or, in the non-stream branch, before the body is read. Being static,
     * they hold values from whichever worker wrote last.
     */
    public static long sTimeStart;
    public static long sTimeEnd;
    /**
     * Gives the latency from starting the request to the first packet. For example, start 1000 and
     * end 1350 give 350 ms; it is meaningful only after a worker has set both fields.
     */
    public static long getsTimeCost() {
        return sTimeEnd - sTimeStart;
    }
    public static long sTimeCost;


    private static boolean serverProtocolHttps; // 服务器协议类型，true为https，false为http

    /**
     * Joins protocol constant, domain and path with no separator added, so the domain and path
     * must carry any slashes themselves. If setServerUrl was never called, the null fields are
     * concatenated as the text "null".
     */
    private static String getRequestUrl() {


        String protocol = serverProtocolHttps ? ServerConst.HTTPS_PROTOCOL : ServerConst.HTTP_PROTOCOL;
        return protocol + requestDomain + requestPath;
    }
    private static String getRequestDomain() {
        return requestDomain+requestPath;
    }

    /**
     * Holds the single worker this controller is running. startTts replaces it and stop clears it.
     */
    private Thread mWorkingThread;



    /**
     * onRequestException and onDeserializationException are called on the worker thread.
     * onPlayException is called through the player's uncaught-exception handler with the player
     * thread as its argument.
     */
    public interface TTSExceptionHandler {

        // 当播放过程抛出异常时候 (某些机型可能抛出异常造成无法播放,请检查播放环境)
        void onPlayException(Thread thread, Throwable ex);

        // 当请求服务器失败时
        void onRequestException(Thread t, RequestException ex);

        // 当解析PB结果的时候产生异常
        void onDeserializationException(Thread thread, DeserializationException e);

        // 当音频播放完毕，此方法将被触发
        void onPlayFinish(Thread thread);


    }
    /**
     * Writes static fields, so the change affects every controller and any worker that has not yet
     * opened its connection.
     */
    public void setServerUrl(boolean httpsOrHttp,String domain, String path) {
        serverProtocolHttps = httpsOrHttp;
        requestDomain = domain;
        requestPath= path;
    }



    /**
     * Returns at once, because request and playback run on the new thread. stop comes first so an
     * earlier utterance is cut off before the new one starts. ttsContent must not be null, because
     * the worker's constructor trims it.
     */
    public void startTts(String ttsContent, TTSExceptionHandler ttsExceptionHandler) {
        stop();
        mWorkingThread = new WorkingThread(ttsContent, ttsExceptionHandler);
        mWorkingThread.start();
        return;
    }

    /**
     * Interrupting force-stops the worker's player and ends its read loop. There is no join, so
     * the old thread may finish its current step after this returns.
     */
    public void stop() {
        if (mWorkingThread != null) {
            mWorkingThread.interrupt();
            mWorkingThread = null;
        }
    }

    /**
     * Wraps the IOException raised while opening the connection, sending the body or getting the
     * response stream.
     */
    public static class RequestException extends Exception {

        RequestException(String message, Throwable cause) {
            super(message, cause);
        }

        RequestException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Signals a short read or an out-of-range packet size in the stream framing. It is thrown
     * inside the packet loop's try, so the catch there wraps it in a new DeserializationException,
     * and handlers receive it as the cause.
     */
    static class ReadBufferException extends DeserializationException {

        ReadBufferException(String message) {
            super(message);
        }

        ReadBufferException(String message, Throwable cause) {
            super(message, cause);
        }

        ReadBufferException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Sends the UTF-8 JSON body as a POST. A status other than 200 is only logged here. For error
     * statuses HttpURLConnection.getInputStream throws an IOException, which run reports through
     * onRequestException.
     */
    private static InputStream obtainResponseStreamWithJava(String request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getRequestUrl()).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");

        connection.connect();
        OutputStream os = connection.getOutputStream();
        byte[] postData = request.getBytes("UTF-8");
        os.write(postData);
        os.flush();
        os.close();

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.w(TAG, "HTTP Code: " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }
    /**
     * Keeps reading until the buffer is full, because one read may return fewer bytes than asked.
     * For a 4-byte buffer, reads of 3 then 1 return true, and 3 then end of stream return false
     * with the buffer partly filled. A read of 0 just loops again.
     */
    private static boolean fill(InputStream inputStream, byte[] buffer) throws IOException {
        int length = buffer.length;
        int offset = 0;
        int result;
        do {
            result = inputStream.read(buffer, offset, length - offset);
            if (result >= 0) {
                offset += result;
                if (offset == length) {
                    return true;
                }
            }
        } while (result != -1);
        return false;
    }
    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 << 2];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
    /**
     * Decodes four bytes little-endian, with bytes[0] lowest. The top byte is not masked, so its
     * sign carries through. {0x10,0,0,0} gives 16, and four 0xFF bytes give -1, the value the
     * stream loop treats as the last sequence number.
     */
    private static int bytesToInt(byte[] bytes) {
        return
                (bytes[3] << Byte.SIZE * 3) |
                        ((bytes[2] & 0xFF) << Byte.SIZE * 2) |
                        ((bytes[1] & 0xFF) << Byte.SIZE) |
                        ((bytes[0] & 0xFF));
    }


    /**
     * Covers failures while reading or decoding a response after the connection has succeeded. The
     * packet loop wraps every non-interrupt exception in this type.
     */
    public static class DeserializationException extends Exception {
        DeserializationException(String message) {
            super(message);
        }
        DeserializationException(String message, Throwable cause) {
            super(message, cause);
        }
        DeserializationException(Throwable cause) {
            super(cause);
        }
    }

    private interface OnSaveFinishListener {
        void onSaveFinish(InputStream inputStream);
    }
    /**
     * Runs one synthesis request from start to finish. It is also the player's listener, so the
     * end of playback reaches the handler as onPlayFinish.
     */
    private static final class WorkingThread extends Thread implements QCloudTTSOpusPlayerListener {

        private String mRequestBody;
        /**
         * Kept after the body is built, because the packet loop reads ACTION back from it to
         * choose how to parse the response.
         */
        private TreeMap<String, Object> mRequestMap = new TreeMap<String, Object>();
        /**
         * Number of leading packets held back before any audio is queued: 3 when the trimmed text
         * is at most 6 UTF-16 units long, otherwise 0.
         */
        private int mCacheCount;
        private TTSExceptionHandler mTtsExceptionHandler;
        /**
         * Volatile because interrupt runs on another thread and reads this field to force-stop
         * playback.
         */
        private volatile QCloudTTSOpusPlayer mYoutuOpusPlayer = null;


        /**
         * The text is trimmed before its length sets mCacheCount, so "  你好  " counts as 2 and gets
         * 3. Every other parameter is fixed: stream action, volume 0, normal speed, the default
         * voice, Chinese, 16 kHz, and a random 10-character session id. The body is serialized
         * once, here.
         */
        WorkingThread(String ttsText, TTSExceptionHandler ttsExceptionHandler) {

            this.mTtsExceptionHandler = ttsExceptionHandler;
            ttsText = ttsText.trim();
            if(ttsText.length()<=6){
                mCacheCount = 3;
            }else{
                mCacheCount=0;
            }
            mRequestMap.put(TTSHttpParameterKey.ACTION, TTSAction.STREAM);
            mRequestMap.put(TTSHttpParameterKey.TEXT, ttsText);
            mRequestMap.put(TTSHttpParameterKey.SESSION_ID, TTSUtils.getRandomString(10));
            mRequestMap.put(TTSHttpParameterKey.VOLUME,TTSVolume.zero);
            mRequestMap.put(TTSHttpParameterKey.SPEED,TTSSpeedType.Normal.getSpeed());
            mRequestMap.put(TTSHttpParameterKey.VOICE_TYPE,TTSVoiceType.AffinityFemale.getVoiceType());
            mRequestMap.put(TTSHttpParameterKey.PRIMARY_LANGUAGE,TTSPrimaryLanguage.Chinese.getLanguage());
            mRequestMap.put(TTSHttpParameterKey.SAMPLE_RATE,TTSSampleRate.SAMPLE_RATE_16K);

            mRequestBody = new JSONObject(mRequestMap).toString();
        }

        @Override
        public void onPlayerStop() {
            if (mTtsExceptionHandler != null) {
                mTtsExceptionHandler.onPlayFinish(WorkingThread.this);
            }
        }

        /**
         * If the request fails, the failure is reported and the method returns without creating a
         * player. Once a stream is obtained, the finally block closes it however processing ends.
         */
        @Override
        public void run() {

            sTimeStart = System.currentTimeMillis();

            InputStream inputStream = null;
            try {
                inputStream = obtainResponseStreamWithJava(mRequestBody);
            } catch (IOException e) {
                RequestException rEx = new RequestException(e);
                if (mTtsExceptionHandler != null) {
                    mTtsExceptionHandler.onRequestException(WorkingThread.this, rEx);
                } else {
                    Log.w(TAG, rEx);
                }
                return;
            }
            try {
                processProtocolBufferStream(inputStream);
            } catch (DeserializationException dEx) {
                if (mTtsExceptionHandler != null) {
                    mTtsExceptionHandler.onDeserializationException(WorkingThread.this, dEx);
                } else {
                    Log.w(TAG, dEx);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                }
            }

        }

        /**
         * Force-stops the player before setting the interrupt flag, so audio stops at once even
         * while the worker is blocked reading the network.
         */
        @Override
        public void interrupt() {
            if (mYoutuOpusPlayer != null) {
                mYoutuOpusPlayer.forceStop();
            }
            super.interrupt();
        }

        /**
         * Loops until the thread is interrupted, a last packet arrives or an exception is
         * rethrown. pkgCnt starts at -1 so the first packet is number 0. The decoder is created on
         * the first packet and reused, so its state carries from packet to packet.
         */
        private void processProtocolBufferStream(InputStream inputStream) throws DeserializationException {
            long watchBegin = System.currentTimeMillis();
            List<PcmData> datas = new ArrayList<PcmData>();
            int pkgCnt = -1;
            QCloudTTSOpusDecoder decoder = null;
            while (!Thread.currentThread().isInterrupted()) {
                pkgCnt++;
                try {
                    PcmData pcmData ;
                    boolean finish = true;
                    // Non-stream branch: reads the whole body as text, takes Response.Audio,
                    // Base64-decodes it and drops its first 44 bytes. Decoded audio shorter than
                    // 44 bytes makes copyOfRange throw, and that surfaces as a
                    // DeserializationException.
                    if (!mRequestMap.get(TTSHttpParameterKey.ACTION).equals(TTSAction.STREAM)){
                        sTimeEnd = System.currentTimeMillis();
                        StringBuilder sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                        String read;
                        while((read=br.readLine()) != null) {
                            sb.append(read);
                        }
                        byte[] returnAudio = null;
                        if (sb.length() > 0) {
                            Gson gson = new Gson();
                            Map map = gson.fromJson(sb.toString(), Map.class);
                            if (map != null) {
                                Map responseMap = (Map) map.get("Response");
                                if (responseMap != null) {
                                    String audio = (String) responseMap.get("Audio");
                                    returnAudio = Base64.decode(audio, Base64.DEFAULT);
                                    if (returnAudio != null) {
                                        returnAudio = Arrays.copyOfRange(returnAudio,44,returnAudio.length);
                                    }
                                }
                            }
                        }
                        if (returnAudio == null) {
                            returnAudio = new byte[0];
                        }
                        // Pushes the count past mCacheCount so this single chunk, already marked
                        // final, is queued at once.
                        pkgCnt = mCacheCount + 1;

                        short[] pcmArr = TTSUtils.bytesToShort(returnAudio);
                        pcmData = new PcmData(pcmArr, finish);

                    }else
                   { // 读PB包头(未使用)
                    // Each stream packet is framed as three 4-byte little-endian fields (an
                    // ignored header, the sequence number and the body size), followed by the
                    // body. A short read at any point ends the stream with ReadBufferException.
                    byte[] tmpLen = new byte[4];
                    if (!fill(inputStream, tmpLen)) {
                        throw new ReadBufferException(String.format("read PB pkg#%s size header fail, break;", pkgCnt));
                    }
                       // 读PB包体seq
                       byte[] seqLen = new byte[4];
                       if (!fill(inputStream, seqLen)) {
                           throw new ReadBufferException(String.format("read PB pkg#%s size header fail, break;", pkgCnt));
                       }
                       int seq = bytesToInt(seqLen);
                    // 读PB包体长度
                     tmpLen = new byte[4];
                    if (!fill(inputStream, tmpLen)) {
                        throw new ReadBufferException(String.format("read PB pkg#%s size header fail, break;", pkgCnt));
                    }
                    int size = bytesToInt(tmpLen);

                    Log.i(TAG, String.format("PB pkg#%s size = %s", pkgCnt, size));
                    // Timing uses only packet 0, so sTimeEnd marks when the first packet's headers
                    // arrived.
                    if(pkgCnt == 0){
                        sTimeEnd = System.currentTimeMillis();
                    }
                    // Body sizes must be between 1 and 5000 bytes. Anything else ends the stream
                    // before a buffer is allocated.
                    if (size <= 0) {
                        throw new ReadBufferException(String.format("PB pkg#%s size %s <= 0, break;", pkgCnt, size));
                    }
                    if (size > 5000) {
                        throw new ReadBufferException(String.format("PB pkg#%s size %s > 5000 bytes, too large, break;", pkgCnt, size));
                    }
                    // 读PB包体
                    byte[] pbContent = new byte[size];
                    if (!fill(inputStream, pbContent)) {
                        throw new ReadBufferException(String.format("read PB pkg#%s fail, break;", pkgCnt));
                    }
                    // 提取pcm数据
                    if(decoder == null){
                        decoder = new QCloudTTSOpusDecoder();
                        decoder.config();
                    }
                    Log.i("DEBUG-1","seq:"+seq);
                    // The second element of the decoder's pair is read as PCM samples. A null
                    // result is replaced by an empty array, so a failed decode still moves the
                    // count forward and can still carry the final flag.
                    short[] pcmArr = (short[]) decoder.decodeTTSData(seq, pbContent).second;
                    Log.d(TAG, (pcmArr == null ? "fail decode #" : "decode #") + pkgCnt);
                    if(pcmArr == null) pcmArr = new short[0];
                     finish = (seq== -1 ); //如果seq为-1，说明是最后一个包
                     pcmData = new PcmData(pcmArr, finish);
                       }

                    // Checked after decoding so a stop that lands during the read or decode queues
                    // no more audio.
                    if (Thread.currentThread().isInterrupted()) {
                        Log.w(TAG, "pcm data ready, but thread is interrupted, break;");
                        break;
                    }

                    // The player is created on the first packet, which makes it visible to
                    // interrupt from then on.
                    if (mYoutuOpusPlayer == null) {
                        mYoutuOpusPlayer = new QCloudTTSOpusPlayer(this);

                        // This must match the SampleRate sent in the request.
                        mYoutuOpusPlayer.setPcmSampleRate(TTSSampleRate.SAMPLE_RATE_16K);
                        // Playback exceptions are passed on with the player thread. When there is
                        // no handler they are dropped.
                        mYoutuOpusPlayer.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread t, Throwable e) {
                                if (mTtsExceptionHandler != null)
                                    mTtsExceptionHandler.onPlayException(t, e);
                            }
                        });
                    }
                    // Packets numbered below mCacheCount are held back. With mCacheCount 3,
                    // packets 0–2 are held, and at packet 3, or at an earlier last packet, the
                    // held ones and that packet are queued in order.
                    if(pkgCnt >= mCacheCount || finish){
                        for(PcmData data : datas){
                            mYoutuOpusPlayer.enqueue(data);
                        }
                        datas.clear();
                        mYoutuOpusPlayer.enqueue(pcmData);
                    }else{
                        datas.add(pcmData);
                    }


                    // The final packet has already been queued above, so breaking here loses no
                    // audio.
                    if (finish) {

                        Log.d(TAG, "finish last pb pkg#" + pkgCnt + ", total cast time "
                                + (System.currentTimeMillis() - watchBegin) + " ms");

                        break;
                    }
                } catch (Exception e) {
                    // Any exception stops playback first. An InterruptedIOException is only
                    // logged, and the loop condition then decides: if the interrupt flag is not
                    // set, the next iteration tries to read another packet.
                    if (mYoutuOpusPlayer != null)
                        mYoutuOpusPlayer.forceStop();
                    if (e instanceof InterruptedIOException) {
                        Log.i(TAG, "Interrupted while reading server response InputStream", e);
                    } else {
                        throw new DeserializationException(e);
                    }
                }
            }

        }
    }

}
