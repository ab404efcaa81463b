/*
 * Cordova plugin that routes JavaScript messages to speech, face login, picture saving and a
 * generic message helper. execute accepts four action names and hands each of them to msgCallBack,
 * which picks a handler by args[0]; most handlers then read a sub-command or payload from args[1].
 * Speech recognition and playback requests run on Cordova's thread pool through the BaiduAsr and
 * BaiduTTS helpers, while face requests are posted as EventBus events. The callbackContext field
 * is shared: savePicture, initTTS and citicASRStart overwrite it, and the download callbacks and
 * onActivityResult reply through whatever context it holds when they fire.
 */
package com.quaretix.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.iflytek.aipsdk.common.InitListener;
import com.iflytek.aipsdk.common.SpeechUtility;
import com.iflytek.aipsdk.tts.SpeechSynthesizer;
import com.iflytek.aipsdk.tts.SynthesizerListener;
import com.iflytek.aipsdk.util.SpeechError;
import com.iflytek.util.Logs;
import com.quaretix.common.plugins.AsrCallback;
import com.quaretix.common.plugins.BaiduAsr;
import com.quaretix.common.plugins.BaiduTTS;
import com.quaretix.mobile.faceid.event.LoginByFaceId;
import com.quaretix.mobile.faceid.event.RegisterByFaceid;

import com.tencent.asr.AsrEngine;
import com.tencent.asr.listener.RequestBodyEncodeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgPlugin extends CordovaPlugin {

    //  Xunfei
    private AsrCallback mAsrResultCallback;
    /**
     * Created on the first ASR start and reused afterwards; mAsrResultCallback is built together
     * with it and keeps the callback context of that first start.
     */
    AsrEngine mAsrEngine = null;
    /**
     * Null until initTTS runs; citicTTS calls initTTS before it uses the synthesizer for a new
     * utterance.
     */
    SpeechSynthesizer mTts = null;

    //  TTS
    int ttsPercent = 0;
    /**
     * Last text handed to startSpeaking; pause and stop leave it unchanged, so a pause that falls
     * through to the start step speaks the previous text again.
     */
    String ttsContent = null;

    /**
     * Replaced by savePicture, by initTTS on its first call and by citicASRStart; asynchronous
     * replies read it when they fire, so a newer call redirects an older pending reply.
     */
    CallbackContext callbackContext;
    /**
     * Set once by initTTS and never reset, so the synthesizer is created at most once per plugin
     * instance.
     */
    private boolean ttsInited = false;

    /**
     * Both helpers are created with the plugin and reused for every request; their methods are
     * called from Cordova pool threads.
     */
    BaiduAsr baiduAsr = new BaiduAsr();
    BaiduTTS baiduTts = new BaiduTTS();

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
    }

    //TTS播放
    private void citicTTS(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args[1] is either a control word (pause or stop) or the text to speak; the control words
        // are matched ignoring case.
        final String action = args.getString(1);
        final boolean pauseOrStop = "pause".equalsIgnoreCase(action) || "stop".equalsIgnoreCase(action);
        if (!pauseOrStop) {
            ttsContent = action;
        }

        // Pause acts only while ttsPercent is between 1 and 99; otherwise it falls through to the
        // resume and start steps below, with ttsContent still holding the previous text.
        if ("pause".equalsIgnoreCase(action)) {
            Log.d("joyrice", "TTS pause clicked---ttsPercent:" + ttsPercent);
            if (mTts != null && (ttsPercent > 0 && ttsPercent < 100)) {
                Log.d("joyrice", "TTS paused");
                mTts.pauseSpeaking();
                return;
            }
        } else if ("stop".equalsIgnoreCase(action)) {
            Log.d("joyrice", "TTS stop clicked");
            if (mTts != null) {
                Log.d("joyrice", "TTS stopped");
                mTts.stopSpeaking();
                ttsPercent = 0;
            }
            // Stop always returns here, even when no synthesizer exists, and resets ttsPercent to
            // 0 only when one does.
            return;
        }

        // Any call other than stop during playback resumes the current utterance instead of
        // starting a new one; new text stored above is not spoken now. Example: with ttsPercent at
        // 40, a call with new text only resumes the old speech.
        if (ttsPercent > 0 && ttsPercent < 100) {
            if (mTts != null) {
                Log.d("joyrice", "TTS resume");
                mTts.resumeSpeaking();
            }
            return;
        }

        // initTTS is evaluated inside the log call and must run before mTts is touched; after the
        // first call it returns false and leaves the existing synthesizer in place.
        Log.d("joyrice", "initTTS " + initTTS(callbackContext));
        ttsPercent = 0;

        final String para1 = "engine_type=cloud,";
        final String para2 = "svc=tts,";
        final String para3 = "uid=65040,";
        final String para4 = "aue=raw,";
        final String para5 = "url=http://speech.example/swp/ai/fr/SpeechRecognition/tts.do,";
        final String para6 = "appid=YOUR_APP_ID,";
        final String para7 = "auf=4,";
        final String para8 = "vid=65040";
        // The settings form one comma-separated key=value string; each part except the last
        // carries its own trailing comma, so the concatenation needs no separator.
        final String all = para1 + para2 + para3 + para4 + para5 + para6 + para7 + para8;
        mTts.setNewParams(all);
        // Speaking speed is set separately through setParamEx after the main parameter string.
        mTts.setParamEx("spd=50");
        Log.d("joyrice", "---SynthesizerListener---2---");
        int ret = mTts.startSpeaking(ttsContent, new SynthesizerListener() {

            @Override
            public void onSpeakBegin() {
                Log.d("joyrice", "onSpeakBegin");
            }

            @Override
            public void onSpeakPaused() {
                Log.d("joyrice", "onSpeakPaused");
            }

            @Override
            public void onSpeakResumed() {
            }

            @Override
            public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
                Log.d("joyrice", "onBufferProgress");
            }

            @Override
            public void onSpeakProgress(int percent, int beginPos, int endPos) {
                // The percent drives the pause and resume checks above.
                ttsPercent = percent;
                Log.d("joyrice", "onSpeakProgress" + percent + "," + beginPos + "," + endPos);
            }


            @Override
            public void onCompleted(SpeechError error) {
                // Set whether or not there is an error, so the next text call always starts
                // fresh.
                ttsPercent = 100;
                Log.d("joyrice", "onCompleted");
            }

            @Override
            public void onBufferCompleted(String info, int code) {
                Log.d("joyrice", "onBufferCompleted");

            }

            @Override
            public void onPreError(int code) {
                Log.d("joyrice", "onPreError");

            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            }
        });
        // A non-zero return code means synthesis did not start; it is only logged and no reply is
        // sent to JavaScript.
        if (ret != 0) {
            Log.d("joyrice", "合成出错" + ret);
        } else {
            Log.d("joyrice", "合成结果" + ret);
        }
        Log.d("joyrice", "合成结束后，销毁实例对象---");
    }

    /**
     * 初始化speech实例
     *
     * @return true 本次完成初始化, false 已初始化过
     */
    private boolean initTTS(CallbackContext callbackContext) {
        // Repeat calls return false without touching callbackContext or mTts.
        if (ttsInited) return false;

        this.callbackContext = callbackContext;
        final Activity activity = this.cordova.getActivity();
        // The SDK utility is set up before the synthesizer object is constructed below.
        SpeechUtility.createUtility(activity.getBaseContext(), null);
        // 关闭SDK日志保存
        Logs.setSaveFlag(false, "/iflytek/test/");
        // 开启日志打印
        Logs.setPrintFlag(true);
        // 关闭性能监控打印
        Logs.setPerfFlag(false);
        // 1.创建SpeechSynthesizer对象
        mTts = new SpeechSynthesizer(activity.getBaseContext(), new InitListener() {
            @Override
            public void onInit(int i) {

            }
        });

        Log.d("joyrice", "initTTS SpeechSynthesizer complete");
        // Marked as soon as the synthesizer object exists; the InitListener result is not checked,
        // so construction alone counts as initialized.
        ttsInited = true;
        return true;
    }

    //ASR识别结束
    private void citicASRStop(JSONArray args, CallbackContext callbackContext) {
        // Stop hands the current callback context to the result callback so its final reply goes
        // there; cancel calls cancel without any context.
        if (mAsrResultCallback != null) {
            mAsrResultCallback.stop(callbackContext);
        }
        mAsrEngine.stop();
    }

    //ASR识别取消
    private void citicASRCancel(JSONArray args, CallbackContext callbackContext) {
        if (mAsrResultCallback != null) {
            mAsrResultCallback.cancel();
        }
        mAsrEngine.stop();
    }

    //ASR识别开始
    private void citicASRStart(JSONArray args, final CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        Activity activity = this.cordova.getActivity();
        // Engine and result callback are built only once; later starts reuse them, so the callback
        // keeps the context from the first start.
        if (mAsrEngine == null) {
            mAsrResultCallback = new AsrCallback(callbackContext);
            mAsrEngine = new AsrEngine(activity.getBaseContext(), mAsrResultCallback);

            // 如果需要使用语音识别请求包体加密功能，请设置RequestBodyEncodeListener
            EncodeUtilsDemo encodeListener = new EncodeUtilsDemo("YOUR_PASSWORD");
            mAsrEngine.setRequestBodyEncodeListener(encodeListener);

            // 开发者自定义的http header参数
            HashMap<String, String> httpHeaderParams = new HashMap<>();
            mAsrEngine.setHttpHeaderParams(httpHeaderParams);
            // The scheme is detected on a lower-cased copy of the address.
            String strSeverUrl = "http://speech.example/".toLowerCase();
            // 设置服务器是否启用https，true表示启用，false表示不启用
            boolean isServerProtocolHttps = strSeverUrl.startsWith("https");
            mAsrEngine.setServerProtocolHttps(isServerProtocolHttps);

            // Strips the scheme by its length and keeps the text up to the first slash as the
            // domain. Example: for an http address with host h, isServerProtocolHttps is false, 7
            // characters are skipped, leaving h followed by a slash, and the domain becomes h.
            String serverUrl = "http://speech.example/".substring(isServerProtocolHttps ? "https://".length() : "http://".length());
            String serverDomain = serverUrl.substring(0, serverUrl.indexOf("/"));
            Log.d("joyrice", "asr url" + serverDomain);
            String serverPath = "/lms/swp/ai/fr/SpeechRecognition/asr.do";

            // The domain and the fixed path are passed to the engine separately.
            mAsrEngine.setServerUrl(serverDomain, serverPath);
        }
        // start runs on every call, whether or not the engine was just created.
        mAsrEngine.start();
    }

    //ASR语音识别
    private void citicASR(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The sub-command in args[1] is matched ignoring case; unknown values do nothing and send
        // no reply.
        final String action = args.getString(1);
        Log.i("joyrice", "citicASR called " + action);
        if ("zx_asr_start".equalsIgnoreCase(action)) {
            citicASRStart(args, callbackContext);
        } else if ("zx_asr_end".equalsIgnoreCase(action)) {
            citicASRStop(args, callbackContext);
        } else if ("zx_asr_cancel".equalsIgnoreCase(action)) {
            citicASRCancel(args, callbackContext);
        }
    }

    //拍照后保存文件
    private void savePicture(JSONArray args, CallbackContext callbackContext) {
        Log.d("joyrice", "savePicture called " + args);
        // args[1] must hold the image URL; fewer than two entries gets an error reply before any
        // request is made.
        if (args.length() < 2) {
            callbackContext.error("参数不足");
            return;
        }

        String url = null;
        try {
            url = args.getString(1);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("参数格式错误");
            return;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        Request request = new Request.Builder().url(url).build();
        // A new OkHttp client is built for each call; enqueue returns at once and the callbacks
        // run later on an OkHttp worker thread.
        Call call = builder.build().newCall(request);
        // Stored so the asynchronous callbacks reply through that.callbackContext.
        this.callbackContext = callbackContext;
        final MsgPlugin that = this;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("joyrice", "onFailure: ");
                e.printStackTrace();
                that.callbackContext.error("图片下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String dateTime = sdf.format(new Date());
                // Files go into a per-day folder under external storage named with the current
                // yyyyMMdd date; the folder is created on first use and a failed mkdirs ends with
                // an error reply.
                File peakFile = new File(Environment.getExternalStorageDirectory() + "/peak/" + dateTime);
                if (!peakFile.exists()) {
                    if (!peakFile.mkdirs()) {
                        that.callbackContext.error("图片本地保存文件夹创建失败");
                        return;
                    }
                }
                // A random UUID name keeps repeated saves on the same day from overwriting each
                // other.
                String picPath = peakFile.getPath() + "/" + UUID.randomUUID().toString() + ".jpg";
                FileOutputStream fos = new FileOutputStream(picPath);
                try {
                    // The whole body is read into memory and written in one call; the finally
                    // block closes both the file stream and the response even if the write throws.
                    fos.write(response.body().bytes());
                    fos.flush();
                } finally {
                    fos.close();
                    response.close();
                }
                Activity activity = that.cordova.getActivity();
                ContentValues values = new ContentValues();
                // The file is registered in MediaStore by its name (the platform refuses a raw
                // path), then a scan broadcast refreshes the gallery.
                values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(picPath).getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                activity.getBaseContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // 最后通知图库更新
                activity.getBaseContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(picPath))));

                Log.d("joyrice", "图片保存成功");
                // The success reply is sent only after the gallery has been notified.
                that.callbackContext.success("图片保存成功");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is accepted but does nothing; only 200 sends a reply.
        if (requestCode == 100) {
        } else if (requestCode == 200) {
            if (data!=null && data.hasExtra("photo")) {
                byte[] picData = data.getByteArrayExtra("photo");
                // The file name is chosen from the first byte of the returned image data.
                String imageName = getImageType(picData[0]);
                Log.i("joyrice", "hello, onActivityResult: #1##" + imageName);
                // The reply is the name, three hash characters, then Base64 of the bytes; without
                // a photo extra it is just the separator, so JavaScript can split on it in both
                // cases.
                callbackContext.success(imageName + "###" + Base64.encodeToString(picData, Base64.DEFAULT));
            } else {
                callbackContext.success("###");
            }
        }
    }

    @Override
    public boolean execute(String actionStr, JSONArray args, CallbackContext callbackContext) throws JSONException {
        //客户端之间交互 帮助类
        System.out.println("===js.call.action:" + actionStr);
        // Each argument is printed with its 1-based position and the total count.
        for (int i = 0; args != null && i < args.length(); i++) {
            System.out.println("===js.call.args[" + (i + 1) + "/" + args.length() + "]:" + args.getString(i));
        }
        // All four accepted actions take the same path, and real dispatch happens later on
        // args[0]; any other action gets an error reply and returns false.
        if ("pageMsg".equals(actionStr)) {//页面消息传递
            msgCallBack(args, callbackContext);
            return true;
        } else if ("loginView".equals(actionStr)) {
            msgCallBack(args, callbackContext);
            return true;
        } else if ("loginAuth".equals(actionStr)) { //统一登录
            msgCallBack(args, callbackContext);
            return true;
        } else if ("fLogin".equals(actionStr)) { //强制登录
            msgCallBack(args, callbackContext);
            return true;
        }
        callbackContext.error(" err msg action");
        return false;
    }

    private void msgCallBack(JSONArray args, CallbackContext callbackContext) {
        try {
            // args[0] selects the handler; a missing entry throws and is caught below.
            String msgType = args.getString(0);
            Log.d("joyrice", "msgType:" + msgType);
            for (int i = 0; args != null && i < args.length(); i++) {
                Log.d("joyrice", "args[" + i + "]:" + args.getString(i));
            }
            if ("faceInterface".equals(msgType)) {
                piccFace(args, callbackContext);
            } else if ("citicFaceInterface".equals(msgType)) {  //人脸识别
                citicFace(args, callbackContext);
            } else if ("citicASRPlayInterface".equals(msgType)) {  //语音识别
                baiduAsr(args, callbackContext);
            } else if ("citicTTSPlayInterface".equals(msgType)) {  //语音播放
                baiduTts(args, callbackContext);
            } else if ("savePicture".equals(msgType)) {  //拍照必备保存图片
                savePicture(args, callbackContext);
            } else {
                // Any other type goes to MsgHelp.setMsg with args[1] as the body, or null when
                // only the type is given, and its result becomes the success reply.
                String msgBody = null;
                if (args.length() > 1) {
                    msgBody = args.getString(1);
                }
                Log.i("joyrice", "MsgHelp.setMsg===" + msgType + ":" + msgBody);
                callbackContext.success(MsgHelp.setMsg(msgType, msgBody, cordova));
            }
        } catch (Exception e) {
            // Catches failures raised while dispatching on this thread; work already handed to the
            // thread pool reports its own errors.
            e.printStackTrace();
            callbackContext.error("消息传递错误");
        }
    }

    //百度语音识别
    public void baiduAsr(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Same sub-commands as citicASR; unknown values are ignored without a reply.
        final String action = args.getString(1);
        Log.i("joyrice", "citicASR called " + action);
        if ("zx_asr_start".equalsIgnoreCase(action)) {
            baiduASRStart(args, callbackContext);
        } else if ("zx_asr_end".equalsIgnoreCase(action)) {
            baiduASRStop(args, callbackContext);
        } else if ("zx_asr_cancel".equalsIgnoreCase(action)) {
            baiduASRCancel(args, callbackContext);
        }
    }

    private void baiduASRStart(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final MsgPlugin that = this;
            // init runs before every start, and both run on a pool thread, so this method returns
            // before recognition begins.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Activity activity = that.cordova.getActivity();
                    baiduAsr.init(activity);
                    baiduAsr.start(activity, callbackContext, that);
                }
            });
    }

    private void baiduASRStop(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final MsgPlugin that = this;
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Activity activity = that.cordova.getActivity();
                    baiduAsr.stop(activity, callbackContext, that);
                }
            });
    }

    private void baiduASRCancel(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final MsgPlugin that = this;
            // Cancel makes the same stop call as baiduASRStop.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Activity activity = that.cordova.getActivity();
                    baiduAsr.stop(activity, callbackContext, that);
                }
            });
    }

    // 百度语音播放
    public void baiduTts(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // A missing args[1] throws here and is answered by msgCallBack's error reply.
        String msgBody = args.getString(1);
        Log.d("joyrice", "tts:" + msgBody);
        // args[1] must be JSON with "voicetype" (int) and "text". Malformed JSON throws here and
        // reaches msgCallBack's error reply; a missing key inside run gets an error reply.
        final JSONObject json = new JSONObject(msgBody);
        final MsgPlugin that = this;
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Activity activity = that.cordova.getActivity();
                    try {
                        baiduTts.start(activity, callbackContext, json.getInt("voicetype"), json.getString("text"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error("参数格式错误");
                    }
                }
            });
    }

    //人脸识别: args[1] "login", or "register" with the token in args[2]
    private void citicFace(JSONArray args, CallbackContext callbackContext) throws JSONException {
        final String action = args.getString(1);
        if ("login".equalsIgnoreCase(action)) {
            // Only posts an event; the callback context is not answered here, and any other action
            // does nothing.
            EventBus.getDefault().post(new LoginByFaceId());
        } else if ("register".equalsIgnoreCase(action)) {
            RegisterByFaceid event = new RegisterByFaceid();
            // A missing args[2] throws JSONException, which reaches msgCallBack's error reply.
            event.token = args.getString(2);
            EventBus.getDefault().post(event);
        }
    }

    //根据文件头字节判断图片类型
    private String getImageType(byte fileCode) {
        // Only the first byte is compared, so any data starting with one of these values gets that
        // extension; unmatched values return the name with no extension.
        if (fileCode == -1) {
            return "image-android.jpg";
        }
        if (fileCode == -119) {
            return "image-android.png";
        }
        if (fileCode == 71) {
            return "image-android.gif";
        }
        if (fileCode == 73) {
            return "image-android.tif";
        }
        if (fileCode == 66) {
            return "image-android.bmp";
        }
        return "image-android";
    }

    private void piccFace(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Behaves exactly like citicFace for both login and register.
        citicFace(args, callbackContext);
    }

    // 请求包体编码，目前原样返回
    private class EncodeUtilsDemo implements RequestBodyEncodeListener {
        private final static String CipherMode = "AES/ECB/PKCS5Padding";
        private String password;

        public EncodeUtilsDemo(String password) {
            this.password = password;
        }

        public byte[] encrypt(byte[] input, String password) {
            return input;
        }

        @Override
        public byte[] audioRecognizeRequestBodyEncode(byte[] requestBody) {
            Log.d("joyrice", "requestBody" + requestBody.length);
            return this.encrypt(requestBody, password);
        }
    }
}
