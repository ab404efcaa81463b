/*
 * Runs one speech-recognition session. start() registers recorder callbacks and starts the
 * recorder. The buffer callbacks turn each PCM slice of a voice flow into a queued message, and
 * run() drains that queue, sending each slice as a multipart HTTP request on a fixed thread pool.
 * Slice responses update the shared per-flow maps (in-flight tasks, cookies, retry handlers, final
 * results) and fire listener callbacks. run() must be the entry point, since it calls start() and
 * returns at once if that fails. It exits once the task is stopped with no slice queued or in
 * flight and the state is SUCCEED or FINISH, or as soon as the state is CANCEL.
 */
package com.tencent.asr.task.model;

import android.text.TextUtils;
import android.util.Log;

import com.qq.wx.voice.vad.TRSpeexEncoder;
import com.tencent.aai.audio.AudioRecognizer;
import com.tencent.aai.audio.AudioRecognizerListener;
import com.tencent.aai.audio.buffer.AudioPcmData;
import com.tencent.aai.audio.buffer.AudioRecognizeDataBuffer;
import com.tencent.aai.audio.exception.AudioRecognizerException;
import com.tencent.aai.audio.listener.AudioRecognizeBufferListener;
import com.tencent.asr.exception.ClientException;
import com.tencent.asr.exception.ServerException;
import com.tencent.asr.exception.ServerExceptionType;
import com.tencent.asr.listener.AudioRecognizeResultListener;
import com.tencent.asr.listener.AudioRecognizeStateListener;
import com.tencent.asr.listener.AudioRecognizeTimeoutListener;
import com.tencent.asr.listener.RequestBodyEncodeListener;
import com.tencent.asr.model.AudioRecognizeRequest;
import com.tencent.asr.model.AudioRecognizeResult;
import com.tencent.asr.model.type.AudioRecognizeTemplate;
import com.tencent.asr.net.RequestMessage;
import com.tencent.asr.net.constant.ServerConst;
import com.tencent.asr.net.exception.NetworkException;
import com.tencent.asr.net.exception.NetworkExceptionType;
import com.tencent.asr.net.parser.RequestParser;
import com.tencent.asr.net.parser.ResponseParser;
import com.tencent.asr.task.TaskStateListener;
import com.tencent.asr.task.config.UserConfig;
import com.tencent.asr.task.exception.TaskException;
import com.tencent.asr.task.handler.AudioFlowRetryHandler;
import com.tencent.asr.task.listener.AudioRecognizeTaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A runnable task that owns the recorder, the slice thread pool built in the constructor, and the
 * per-voice-id maps; run() is where queued slices are turned into network tasks.
 */
public class AudioRecognizeTask<T1, T2> extends AbsRunnableTask{

    /**
     * Codes 0 to 6 with lowercase labels; the current value lives in audioRecognizeTaskState and
     * the run loop reads it to decide when to stop looping.
     */
    public enum AudioRecognizeTaskState {
        WAITING(0, "waiting"),
        RECORDING(1, "recording"),
        RECOGNIZING(2, "recognizing"),
        FINISH(3, "finish"),
        FAILED(4, "failed"),
        SUCCEED(5, "succeed"),
        CANCEL(6, "cancel");

        private final int code ;
        private final String message ;

        AudioRecognizeTaskState(int code , String message) {
            this.code = code ;
            this.message = message ;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * One slice of one voice flow. end is 0 for a middle slice and 1 for the flow's closing slice,
     * as the buffer listener in start() sets it; seq is the slice's sequence within the flow.
     */
    public static class AudioMessage{
        String voiceId;
        int seq;
        int end;
        AudioPcmData audioPcmData;
        TRSpeexEncoder trSpeexEncoder ;

        public AudioMessage(String voiceId, int seq, int end, AudioPcmData audioPcmData) {
            this.voiceId = voiceId;
            this.seq = seq;
            this.end = end;
            this.audioPcmData = audioPcmData;
            // Each message gets its own encoder, so encoder state is not shared between slices or
            // between the pool threads that encode them.
            this.trSpeexEncoder = new TRSpeexEncoder();
        }

        public AudioPcmData getAudioPcmData() {
            return audioPcmData;
        }

        /**
         * Packs the 16-bit samples into little-endian bytes, two per sample, and passes them to
         * the encoder; with no PCM buffer it returns an empty array and nothing is encoded.
         */
        public byte [] getSpeexData(){
            if (audioPcmData == null || audioPcmData.getBuffer() == null) {return new byte[0];}
            short [] pcmData = audioPcmData.getBuffer();
            byte [] speexInBuffer = new byte[pcmData.length*2];
            int index = 0;
            // Low byte first, then high byte. For 0x1234 (4660) the bytes are 0x34 then 0x12; for
            // -2 (0xFFFE) they are 0xFE then 0xFF, because masking with 0xFF drops the sign bits
            // the arithmetic shift carries in.
            for (int i = 0; i < pcmData.length; ++i) {
                speexInBuffer[index++] = (byte) (pcmData[i] & 0xFF);
                speexInBuffer[index++] = (byte) (pcmData[i] >> 8 & 0xFF);
            }
            // The encoded bytes become the "data" form part; getRequestMessage turns a null here
            // into an empty array.
            byte [] speexData = trSpeexEncoder.processPCMToSpeex(speexInBuffer);
            return speexData;
        }
    }

    /**
     * Builds the URL and query parameters for one slice request; getRequestMessage calls it and
     * then attaches the multipart body.
     */
    class AudioRecognizeRequestParser implements RequestParser<AudioRecognizeRequest> {

        @Override
        public RequestMessage parse(AudioRecognizeRequest request, Map extraParams, Map headers) throws NetworkException {
            String url =  ServerConst.AUDIO_RECOGNIZE_SERVER_DOMAIN + ServerConst.AUDIO_RECOGNIZE_SERVER_FLAG;
            // The scheme comes from the user config, and the domain and path come from
            // ServerConst.
            if (AudioRecognizeTask.this.userConfig.isHttpsProtocol()) {
                url = ServerConst.HTTPS_PROTOCOL + url;
            }else {
                url = ServerConst.HTTP_PROTOCOL + url;
            }
            //添加请求参数
            Map<String, String > params = new HashMap<String, String > ();
            String templateName = request.getTemplateName();
            AudioRecognizeTemplate customParams = request.getCustomTemplate();
            // The request needs a template name or a custom template. With neither,
            // REQUEST_PARA_ERROR is thrown, which getRequestMessage catches to cancel the slice
            // and report a client failure.
            if (TextUtils.isEmpty(templateName) && customParams == null) {
                throw new NetworkException(NetworkExceptionType.REQUEST_PARA_ERROR);
            }

            // A non-empty template name wins; the four custom-template fields are sent only when
            // the name is empty.
            if (!TextUtils.isEmpty(templateName)) {
                params.put("template_name", templateName);
            }else {
                params.put("sub_service_type", String.valueOf(customParams.getSubServiceType()));
                params.put("engine_model_type", String.valueOf(customParams.getEngineModelType()));
                params.put("result_text_format", String.valueOf(customParams.getResultTextFormat()));
                params.put("res_type", String.valueOf(customParams.getResType()));
            }
            // expired is the outer task's expireTime in epoch seconds, one hour after construction
            // or after the latest flow start.
            params.put("timeout", String.valueOf(AudioRecognizeTask.this.userConfig.getSliceReadTimeout()));
            params.put("source", String.valueOf(request.getSource()));
            params.put("timestamp", String.valueOf(request.getTimestamp()));
            params.put("expired", String.valueOf(AudioRecognizeTask.this.expireTime));
            params.put("nonce", String.valueOf(request.getNonce()));
            //额外请求参数
            if (extraParams != null && !extraParams.isEmpty()) {
                params.putAll(extraParams);
            }

            RequestMessage requestMessage = new RequestMessage(url, params, headers);
            return requestMessage;
        }
    }

    /**
     * Turns an HTTP response into a result holding voice id, seq, text, code, the status message
     * and the Set-Cookie header.
     */
    class AudioRecognizeResponseParser implements ResponseParser<AudioRecognizeResult> {

        @Override
        public AudioRecognizeResult parse(Response response) throws NetworkException {
            int statusCode = response.code();
            String message = response.message();
            // A missing Set-Cookie gives "", and the response handler stores only non-empty
            // cookies.
            String cookie = response.header("Set-Cookie", "");
            AudioRecognizeResult result = null;
            try {
                String body = response.body().string();
                if (TextUtils.isEmpty(body)) {
                    throw new NetworkException(NetworkExceptionType.HTTP_BODY_READ_ERROR);
                }else {
                    JSONObject respObj = new JSONObject(body);
                    // A 200 takes the body's code, 0 when it has none, so replay (110) and resend
                    // (107) reach their branches. Any other status is -1.
                    int code = statusCode == 200 ? respObj.optInt("code", 0) : -1;
                    // voice_id and seq must be present; a missing one raises JSONException,
                    // reported as HTTP_BODY_PARA_NOT_EXIST. text is optional and stays "" without
                    // it.
                    String voice_id =  respObj.getString("voice_id");
                    int seq = respObj.getInt("seq");
                    String text = "";
                    if (respObj.has("text")) {
                        text = respObj.getString("text");
                    }
                    result = new AudioRecognizeResult(voice_id, seq, text, code, message, cookie);
                }
            } catch (IOException e) {
                // A failed body read and malformed or incomplete JSON map to two distinct network
                // error types, and both reach handleOnNetworkFail.
                throw new NetworkException(NetworkExceptionType.HTTP_BODY_READ_ERROR);
            } catch (JSONException e) {
                throw new NetworkException(NetworkExceptionType.HTTP_BODY_PARA_NOT_EXIST);
            }
            return result;
        }
    }

    /**
     * The HTTP request for one slice. It keeps the message it sends and the cookie its flow had
     * when it was created. Its callbacks are synchronized on the slice task, not on the outer
     * task.
     */
    class AudioSliceRecognizeTask extends AbsNetworkTask<AudioRecognizeRequest, AudioRecognizeResult>{
        boolean isRetry = true;
        AudioMessage audioMessage;
        String cookie;

        public AudioSliceRecognizeTask(AudioRecognizeRequest audioRecognizeRequest, OkHttpClient okHttpClient, ExecutorService executorService, AudioMessage audioMessage, String cookie) {
            super(audioRecognizeRequest, new AudioRecognizeResponseParser(), okHttpClient, executorService, null);
            this.audioMessage = audioMessage;
            this.cookie = cookie;
        }

        @Override
        protected synchronized void handleOnNetworkSend(RequestMessage requestMessage) {

        }

        @Override
        protected synchronized void handleOnNetworkResponse(RequestMessage requestMessage, AudioRecognizeResult result) {
            if (result == null) {return;}
            // The end flag comes back from the request parameters as "0" or "1". It marks this
            // slice's response, so a later flow's slices start as not final.
            boolean isVoiceEnd = false;
            String end = (String) requestMessage.getParameters().get("end");
            if (!TextUtils.isEmpty(end)) {
                if (end.equals("1")) {
                    isVoiceEnd = true;
                }
            }

            int code = result.getCode();
            // On success, any retry handler for the flow is dropped. A closing slice also clears
            // the flow's buffered audio and reports that the flow's recognition finished.
            if (code == 0) {
                audioFlowRetryHandlers.remove(audioMessage.voiceId);
                if (isVoiceEnd) {
                    audioRecognizer.getAudioRecognizeDataBuffer().clear(result.getVoiceId());
                    handleVoiceFlowFinishRecognize(result.getVoiceId());
                }
                if (isVoiceEnd) {
                    // Only closing slices set currentVoiceId, so comparing it with lastVoiceId
                    // below tells whether the flow that just ended is the newest one.
                    currentVoiceId = result.getVoiceId();
                    if (cookies.containsKey(audioMessage.voiceId)) {
                        cookies.remove(audioMessage.voiceId);
                    }
                }else {
                    // Keeps the first non-empty cookie per flow, and later ones are ignored.
                    // sendAAINetworkTask reads this map when it builds the flow's next slice task.
                    String cookie = result.getCookie();
                    if (!TextUtils.isEmpty(cookie)) {
                        if (!cookies.containsKey(result.getVoiceId())) {
                            cookies.put(result.getVoiceId(), cookie);
                        }
                    }
                }
                // The slice leaves the in-flight list here, and run() needs every list empty
                // before it may exit.
                removeRecognizingTask(audioMessage.voiceId, this);
                handleOnSuccess(result, isVoiceEnd);
                Log.i("AsrEngine", "---currentVoiceId===" + currentVoiceId + "---isVoiceEnd====" + isVoiceEnd +"----audioRecognizeTaskState====" + audioRecognizeTaskState);
                if (!TextUtils.isEmpty(currentVoiceId)) {
                    // The session succeeds only when this closing slice belongs to the newest flow
                    // and the state is FINISH. For flows a then b, lastVoiceId is b: a's closing
                    // slice does not end the session, while b's does once the state is FINISH.
                    if (currentVoiceId.equals(lastVoiceId) && isVoiceEnd && audioRecognizeTaskState == AudioRecognizeTaskState.FINISH) {
                        handleStopRecognize();
                    }
                }
                // Any success resets the count of 110 responses.
                retryVoiceFlowTimes = 0;
            }else if (code == 110) {
                // The count grows by one per 110 and resets on success. With a maximum of 10, the
                // check first fires on the twelfth 110 in a row, when the count is 11.
                if (retryVoiceFlowTimes > maxRetryVoiceFlowTimes) {
                    handleOnError(null, new ServerException(ServerExceptionType.RETRY_VOICE_FLOW_TOO_MUCH));
                }
                retryVoiceFlowTimes++;
                AudioFlowRetryHandler audioFlowRetryHandler = audioFlowRetryHandlers.get(audioMessage.voiceId);
                if (audioFlowRetryHandler != null) {
                    int sendSeq = audioFlowRetryHandler.getSendSeq();
                    int receiveSeq = audioFlowRetryHandler.getReceiveSeq();
                    // When a replay is already running for this flow and the reported seq is
                    // within its send-to-receive range, nothing new is started. For example, with
                    // sendSeq 3 and receiveSeq 7, seq 5 returns here while seq 8 restarts the
                    // replay.
                    if (result.getSeq() >= sendSeq && result.getSeq() <= receiveSeq) {
                        return;
                    }
                }
                if (audioFlowRetryHandler != null) {
                    audioFlowRetryHandler.cancel();
                }
                // Restarts the flow: in-flight slices are cancelled, then all buffered samples
                // from 0 up to currentSeq * sliceSize + lastSliceSize go to a new handler that
                // feeds the shared queue. For example, currentSeq 4, sliceSize 3200 and
                // lastSliceSize 1000 give 13800.
                cancelTaskByVoiceId(audioMessage.voiceId);
                AudioRecognizeDataBuffer.AudioFlowState audioFlowState = audioRecognizer.getAudioRecognizeDataBuffer().getAudioFlowState(audioMessage.voiceId);
                short[] pcmDatum = audioRecognizer.getAudioRecognizeDataBuffer().getAudioFlowData(audioMessage.voiceId, 0, audioFlowState.getCurrentSeq() * audioFlowState.getSliceSize() + audioFlowState.getLastSliceSize());
                AudioFlowRetryHandler audioFlowRetryHandlerNew = new AudioFlowRetryHandler(audioMessage.voiceId, result.getSeq(), pcmDatum, audioFlowState, blockingQueue);
                audioFlowRetryHandlers.put(audioMessage.voiceId, audioFlowRetryHandlerNew);
                audioFlowRetryHandlerNew.start();
            }else if (code == 107) {
                // Only a slice sent with a cookie is resent. If the stored cookie is the one it
                // carried, that cookie is dropped, so the resent slice goes out without it unless
                // a newer response stored another.
                if (!TextUtils.isEmpty(cookie)) {
                    String oldCookie = cookies.get(audioMessage.voiceId);
                    if (!TextUtils.isEmpty(oldCookie) && oldCookie.equals(cookie)) {
                        cookies.remove(audioMessage.voiceId);
                    }
                    // The slice leaves the in-flight list before it is queued again; run() builds
                    // a fresh slice task for it.
                    removeRecognizingTask(audioMessage.voiceId, this);
                    try {
                        blockingQueue.put(audioMessage);
                    } catch (InterruptedException e) {
                    }
                }else {
                    handleOnError(null, new ServerException(result.getCode(), result.getMessage()));
                }
            }else {
                // Non-200 statuses arrive here as code -1, so they fail the whole task like any
                // unhandled server code.
                handleOnError(null, new ServerException(result.getCode(), result.getMessage()));
            }
        }

        @Override
        public synchronized void handleOnNetworkRetry(RequestMessage requestMessage, int i) {
        }

        @Override
        public synchronized void handleOnHttpFail(RequestMessage requestMessage, int code, String msg) {
            // HTTP and network failures of any single slice fail the whole task through
            // handleOnError.
            handleOnError(null, new ServerException(ServerExceptionType.HTTP_RESPONSE_FAILED));
        }

        @Override
        public synchronized void handleOnNetworkFail(RequestMessage requestMessage, NetworkException exception) {
            handleOnError(null, new ServerException(exception.getCode(), exception.getMessage()));
        }

        @Override
        public synchronized void handleOnNetworkCancel(RequestMessage requestMessage, boolean force) {
        }

        @Override
        public boolean stop() {
            return false;
        }

        @Override
        protected RequestMessage getRequestMessage() throws TaskException {
            Map<String, String> para = new HashMap<>();
            Map header = new HashMap();
            int seq = audioMessage.seq;
            // seq_type is 0 for the first slice and end + 1 otherwise, so a middle slice gets 1
            // and a closing one gets 2. For example, seq 3 with end 1 gives 2, while seq 0 gives 0
            // even when end is 1.
            int seqType = 0;
            if (seq == 0) {
                seqType = 0;
            }else {
                seqType = audioMessage.end + 1;
            }
            byte[] speexData= audioMessage.getSpeexData();
            if (speexData == null) {
                speexData = new byte[]{};
            }
            para.put("voice_id", audioMessage.voiceId);
            para.put("seq", String.valueOf(seq));
            para.put("end", String.valueOf(audioMessage.end));
            if (!TextUtils.isEmpty(cookie)) {
                header.put("Cookie", cookie);
            }
            // Only voice_id, seq and seq_type vary between slices; the other JSON fields are
            // fixed.
            String paraBody = "{\"cmd\":0," +
                    "\"case_id\":\"id_0\"," +
                    "\"voice_id\":\"" + audioMessage.voiceId +"\"," +
                    "\"model_type\":0," +
                    "\"client_info\":\"55555\"," +
                    "\"seq\":" + seq +"," +
                    "\"seq_type\":"+ seqType +"," +
                    "\"voice_file_type\":1," +
                    "\"voice_encode_type\":4}";
            // The same boundary string appears in the Content-type header, the part delimiters and
            // the media type of the request body.
            String boundaryUUID = "----WebKitFormBoundarybS1Fvrpes3yfBSvu";
            String contentType = "multipart/form-data;boundary=" + boundaryUUID + "\r\n";
            header.put("Content-type", contentType);

            // The request's own header parameters, with the flow's voiceid added, are merged last,
            // so a same-named entry there replaces Content-type or Cookie.
            HashMap<String, String> heads =  AudioRecognizeTask.this.audioRecognizeRequest.getHeadersParams();
            if (heads != null) {
                heads.put("voiceid", audioMessage.voiceId);
                header.putAll(heads);
            }

            // The body layout is: boundary, para headers and JSON, boundary, data headers, then
            // the speex bytes, then the closing boundary.
            byte[] paraByteData = ("--" + boundaryUUID + "\r\n" + "Content-Disposition: form-data; name=\"para\"" + "\r\n" +
                    "Content-Type: application/octet-stream" + "\r\n\r\n" + paraBody + "\r\n" +
                    "--" + boundaryUUID + "\r\n" + "Content-Disposition: form-data; name=\"data\"" + "\r\n" +
                    "Content-Type: application/octet-stream" + "\r\n\r\n").getBytes();
            byte[] end = ("\r\n--" + boundaryUUID + "--\r\n\r\n").getBytes();

            // The three pieces are copied back to back into one array, so its length is the sum of
            // their lengths.
            byte[] endAll = new byte[paraByteData.length + speexData.length + end.length];
            System.arraycopy(paraByteData, 0, endAll, 0, paraByteData.length);
            System.arraycopy(speexData, 0, endAll, paraByteData.length, speexData.length);
            System.arraycopy(end, 0, endAll, paraByteData.length + speexData.length, end.length);

            RequestMessage requestMessage = null;
            try {
                requestMessage = new AudioRecognizeRequestParser().parse(AudioRecognizeTask.this.audioRecognizeRequest, para, header);
                // The optional encoder hook may replace the whole body; a null return keeps the
                // plain multipart bytes.
                if (AudioRecognizeTask.this.requestBodyEncodeListener != null) {
                    byte[] encodedRequestBody = AudioRecognizeTask.this.requestBodyEncodeListener.audioRecognizeRequestBodyEncode(endAll);
                    if (encodedRequestBody != null) {
                        endAll = encodedRequestBody;
                    }
                }
                requestMessage.setRequestBody(RequestBody.create(MediaType.parse("multipart/form-data; boundary=" + boundaryUUID + "\r\n"), endAll));
            } catch (NetworkException exception) {
                this.cancel();
                AudioRecognizeTask.this.audioRecognizeResultListener.onFailure(AudioRecognizeTask.this.audioRecognizeRequest, new ClientException(exception.getCode(), exception.getMessage()), null);
            }
            return requestMessage;
        }
    }

    private AudioRecognizeRequest audioRecognizeRequest;
    private AudioRecognizer audioRecognizer;
    private OkHttpClient okHttpClient;
    private AudioRecognizeResultListener audioRecognizeResultListener;
    private AudioRecognizeTimeoutListener audioRecognizeTimeoutListener;
    private AudioRecognizeStateListener audioRecognizeStateListener;
    private AudioRecognizeTaskListener audioRecognizeTaskListener;
    /**
     * Written from recorder callbacks, slice callbacks and cancel(); run() reads it on each pass.
     */
    private AudioRecognizeTaskState audioRecognizeTaskState;
    private RequestBodyEncodeListener requestBodyEncodeListener;

    private String lastVoiceId ;
    private String currentVoiceId ;
    private final UserConfig userConfig;
    private final ExecutorService executorService;
    /**
     * taskSyncObject guards recognizingTasks. syncObject guards isEnd, start(), and each pass of
     * the run loop.
     */
    private final Object taskSyncObject = new Object();
    private final Object syncObject = new Object();
    /**
     * Filled by the buffer listener, by the 107 resend branch and by retry handlers; run() polls
     * it.
     */
    private BlockingQueue<AudioMessage> blockingQueue;
    /**
     * In-flight slice tasks per voice id. Lists can stay in the map after they are emptied.
     */
    private Map<String, List<AudioSliceRecognizeTask>> recognizingTasks;
    /**
     * Final result per voice id, filled only by closing slices and read by
     * allAudioRecognizeResult.
     */
    private Map<String, AudioRecognizeResult> recognizeResult;
    private Map<String, String > cookies;
    /**
     * Voice id to arrival index, stored as a decimal string starting at "0".
     */
    private Map<String, String > orderVoiceIdMap;
    private Map<String, AudioFlowRetryHandler> audioFlowRetryHandlers;
    /**
     * Set by stop() and cancel(); run() exits on SUCCEED or FINISH only after this is true.
     */
    private boolean isEnd = false;
    private volatile boolean isExit = false;

    /**
     * The limit of 110 responses in a row before a failure is reported.
     */
    private int maxRetryVoiceFlowTimes = 10;
    private int retryVoiceFlowTimes = 0;

    /**
     * Epoch seconds; sent as the "expired" request parameter.
     */
    private long expireTime;

    public AudioRecognizeTask(AudioRecognizeRequest request, AudioRecognizer audioRecognizer, AudioRecognizeTaskListener audioRecognizeTaskListener, OkHttpClient okHttpClient, TaskStateListener taskStateListener, UserConfig userConfig, RequestBodyEncodeListener requestBodyEncodeListener){
        super(taskStateListener);
        this.audioRecognizeRequest = request;
        this.audioRecognizer = audioRecognizer;
        this.audioRecognizeTaskListener = audioRecognizeTaskListener;
        this.okHttpClient = okHttpClient;
        this.userConfig = userConfig;
        // The pool's thread count is the configured maximum slice concurrency, and every slice
        // task is handed this pool.
        this.executorService = Executors.newFixedThreadPool(userConfig.getMaxSliceConcurrentNumber());
        this.blockingQueue = new LinkedBlockingDeque<>();
        this.cookies = new HashMap<>();
        this.recognizingTasks = new HashMap<>();
        this.recognizeResult = new HashMap<>();
        this.orderVoiceIdMap = new HashMap<>();
        this.audioFlowRetryHandlers = new HashMap<>();
        this.taskId = request.getRequestId();
        // Current time in seconds plus 3600, that is one hour ahead.
        this.expireTime = System.currentTimeMillis() / 1000 + 3600;
        this.requestBodyEncodeListener = requestBodyEncodeListener;
    }

    public void setAudioRecognizeResultListener(AudioRecognizeResultListener audioRecognizeResultListener) {
        this.audioRecognizeResultListener = audioRecognizeResultListener;
    }

    public void setAudioRecognizeTimeoutListener(AudioRecognizeTimeoutListener audioRecognizeTimeoutListener) {
        this.audioRecognizeTimeoutListener = audioRecognizeTimeoutListener;
    }

    public void setAudioRecognizeStateListener(AudioRecognizeStateListener audioRecognizeStateListener) {
        this.audioRecognizeStateListener = audioRecognizeStateListener;
    }

    /**
     * Empty means no voice id has a slice task in its list.
     */
    private boolean isRecognizingTaskEmpty(){
        synchronized (this.taskSyncObject) {
            boolean isEmpty = true;
            Iterator<String> iterator = this.recognizingTasks.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!this.recognizingTasks.get(key).isEmpty()) {
                    isEmpty = false;
                    break;
                }
            }
            return isEmpty;
        }
    }

    /**
     * The voice id's list is created with its first task.
     */
    private void addRecognizingTask(String voiceId, AudioSliceRecognizeTask task) {
        synchronized (this.taskSyncObject) {
            List<AudioSliceRecognizeTask> recognPool = recognizingTasks.get(voiceId);
            if (recognPool == null) {
                recognPool = new ArrayList<>();
                recognizingTasks.put(voiceId, recognPool);
            }
            recognPool.add(task);
        }
    }

    /**
     * Only the task is removed, and an emptied list stays in the map; isRecognizingTaskEmpty
     * counts such a list as empty.
     */
    private void removeRecognizingTask(String voiceId, AudioSliceRecognizeTask task) {
        synchronized (this.taskSyncObject) {
            List<AudioSliceRecognizeTask> recognPool = recognizingTasks.get(voiceId);
            if (recognPool != null) {
                recognPool.remove(task);
            }
        }
    }

    /**
     * Each task is cancelled and taken out through the iterator, so removal during the walk is
     * allowed.
     */
    private void cancelTaskByVoiceId(String voiceId) {
        synchronized (this.taskSyncObject) {
            List<AudioSliceRecognizeTask> recognPool = recognizingTasks.get(voiceId);
            if (recognPool != null) {
                Iterator<AudioSliceRecognizeTask> it = recognPool.iterator();
                while (it.hasNext()) {
                    AudioSliceRecognizeTask task = it.next();
                    task.cancel();
                    it.remove();
                }
            }
        }
    }

    /**
     * Re-entering the same monitor inside cancelTaskByVoiceId is fine because Java locks are
     * reentrant. Only the list contents change, so walking the key set stays valid.
     */
    private void cancelAllTask(){
        synchronized (this.taskSyncObject) {
            Iterator<String> iterator = recognizingTasks.keySet().iterator();
            while (iterator.hasNext()) {
                cancelTaskByVoiceId(iterator.next());
            }
        }
    }

    /**
     * Joins the final text of each flow in arrival order; with no stored results it returns "".
     */
    private String allAudioRecognizeResult() {
        StringBuffer stringBuffer = new StringBuffer();
        String[] resultVoiceId = new String[orderVoiceIdMap.size()];
        for(Map.Entry<String, String> entry : orderVoiceIdMap.entrySet()) {
            // The index values are "0", "1" and so on in arrival order, so parsing them gives
            // array slots and the texts are joined in flow order. For example, {a:"0", b:"1"}
            // yields a's text followed by b's. A flow with no stored final result adds nothing.
            resultVoiceId[Integer.parseInt(entry.getValue())] = entry.getKey();
        }
        for (int i = 0; i < resultVoiceId.length; ++i) {
            AudioRecognizeResult audioRecognizeResult = recognizeResult.get(resultVoiceId[i]);
            if (audioRecognizeResult != null) {
                stringBuffer.append(audioRecognizeResult.getText());
            }
        }
        return stringBuffer.toString();
    }

    /**
     * With isStop, the state becomes FINISH and recording stops, so run() can exit once slices
     * drain. Both timeout listeners are told either way.
     */
    private void handleOnFirstAudioFlowTimeout(boolean isStop){
        if (isStop) {
            audioRecognizeTaskState = AudioRecognizeTaskState.FINISH;
            this.stop();
        }
        if (this.audioRecognizeTimeoutListener != null) {
            this.audioRecognizeTimeoutListener.onFirstVoiceFlowTimeout(audioRecognizeRequest);
        }
        if (this.audioRecognizeTaskListener != null) {
            this.audioRecognizeTaskListener.onStartAudioTimeout(audioRecognizeRequest, isStop);
        }
    }

    private void handleOnNextAudioFlowTimeout(boolean isStop){
        if (isStop) {
            audioRecognizeTaskState = AudioRecognizeTaskState.FINISH;
            this.stop();
        }
        if (this.audioRecognizeTimeoutListener != null) {
            this.audioRecognizeTimeoutListener.onNextVoiceFlowTimeout(audioRecognizeRequest);
        }
        if (this.audioRecognizeTaskListener != null) {
            this.audioRecognizeTaskListener.onEndAudioTimeout(audioRecognizeRequest, isStop);
        }
    }

    private void handleVoiceComplete(String voiceId) {
    }

    /**
     * Sets FAILED and then calls cancel(), whose handleCancel sets CANCEL, so run() exits on its
     * next check. The listeners get whichever exception is non-null.
     */
    private void handleOnError(ClientException clientException, ServerException serverException) {
        audioRecognizeTaskState = AudioRecognizeTaskState.FAILED;
        this.cancel();
        if (audioRecognizeResultListener != null) {
            audioRecognizeResultListener.onFailure(audioRecognizeRequest, clientException, serverException);
        }
        if (audioRecognizeTaskListener != null) {
            audioRecognizeTaskListener.onFailed(audioRecognizeRequest);
        }
    }

    /**
     * Called when the recorder reports its start.
     */
    private void handleStartRecord() {
        audioRecognizeTaskState = AudioRecognizeTaskState.RECORDING;
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onStartRecord(audioRecognizeRequest);
        }
    }

    /**
     * Sets FINISH, one of the two states that let run() exit once stop() has set isEnd and no
     * slices remain.
     */
    private void handleStopRecord() {
        audioRecognizeTaskState = AudioRecognizeTaskState.FINISH;
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onStopRecord(audioRecognizeRequest);
        }
        if (audioRecognizeTaskState == AudioRecognizeTaskState.CANCEL) {
            if (audioRecognizeTaskListener != null) {
                audioRecognizeTaskListener.onSuccess(audioRecognizeRequest);
            }
        }
    }

    /**
     * Called from onAudioFlowCache; the index comes from orderVoiceIdMap and is -1 for an id not
     * yet recorded.
     */
    private void handleVoiceFlowStartRecognize(String voiceId) {
        audioRecognizeTaskState = AudioRecognizeTaskState.RECOGNIZING;
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceFlowStartRecognize(audioRecognizeRequest, getIndexOfVoiceId(voiceId));
        }
    }

    private void handleVoiceFlowFinishRecognize(String voiceId) {
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceFlowFinishRecognize(audioRecognizeRequest, getIndexOfVoiceId(voiceId));
        }
    }

    /**
     * Refreshing the expiry means later slice requests carry an "expired" value one hour after the
     * latest flow start.
     */
    private void handleAudioFlowStart(String voiceId) {
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceFlowStart(audioRecognizeRequest, getIndexOfVoiceId(voiceId));
        }
        this.expireTime = System.currentTimeMillis() / 1000 + 3600;
    }

    private void handleAudioFlowFinish(String voiceId) {
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceFlowFinish(audioRecognizeRequest, getIndexOfVoiceId(voiceId));
        }
    }

    /**
     * The new index is the map size before insertion, so the first id gets "0" and the next gets
     * "1".
     */
    private void handleNewVoice(String voiceId) {
        if (!this.orderVoiceIdMap.containsKey(voiceId)) {
            orderVoiceIdMap.put(voiceId, String.valueOf(orderVoiceIdMap.size()));
        }
    }

    /**
     * Returns -1 for an id that has no recorded index.
     */
    private int getIndexOfVoiceId(String voiceId) {
        String index =  orderVoiceIdMap.get(voiceId);
        if (!TextUtils.isEmpty(index)) {
            return Integer.parseInt(index);
        }
        return -1;
    }

    /**
     * Sets SUCCEED, which run() accepts for exit, and passes the joined text of all flows to the
     * result listener.
     */
    private void handleStopRecognize() {
        audioRecognizeTaskState = AudioRecognizeTaskState.SUCCEED;
        if (audioRecognizeTaskListener != null) {
            audioRecognizeTaskListener.onSuccess(audioRecognizeRequest);
        }
        if (audioRecognizeResultListener != null) {
            audioRecognizeResultListener.onSuccess(audioRecognizeRequest, allAudioRecognizeResult());
        }
    }

    private void handleVoiceVolume(int volume) {
        if (audioRecognizeStateListener != null) {
            audioRecognizeStateListener.onVoiceVolume(audioRecognizeRequest, volume);
        }
    }

    /**
     * Records the flow's index and marks it as the newest flow, which the response handler
     * compares against to detect the session's end.
     */
    private void handleOnNextVoiceFlow(String voiceId) {
        if (!this.orderVoiceIdMap.containsKey(voiceId)) {
            orderVoiceIdMap.put(voiceId, String.valueOf(orderVoiceIdMap.size()));
        }
        lastVoiceId = voiceId;
    }

    /**
     * A closing slice stores its result and reports a segment; FINISH is set here only when a
     * result listener exists. A middle slice is reported only when its text is non-null.
     */
    private void handleOnSuccess(AudioRecognizeResult result, boolean isVoiceEnd ) {
        if (result == null) {return;}
        if (isVoiceEnd) {
            this.recognizeResult.put(result.getVoiceId(), result);
            if (audioRecognizeResultListener != null) {
                audioRecognizeResultListener.onSegmentSuccess(audioRecognizeRequest, result, getIndexOfVoiceId(result.getVoiceId()));
                audioRecognizeTaskState = AudioRecognizeTaskState.FINISH;
            }
            if (this.cookies.containsKey(result.getVoiceId())) {
                this.cookies.remove(result.getVoiceId());
            }
        }else {
            if (audioRecognizeResultListener != null) {
                if (result.getText() != null) {
                    audioRecognizeResultListener.onSliceSuccess(audioRecognizeRequest, result, getIndexOfVoiceId(result.getVoiceId()));
                }
            }
        }
    }

    private void handleCancel() {
        audioRecognizeTaskState = AudioRecognizeTaskState.CANCEL;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    /**
     * Stops recording and marks the end. Slices already queued or in flight still run, and the
     * loop exits after they drain and the state is SUCCEED or FINISH.
     */
    @Override
    public boolean stop() {
        Log.i("debug", "AudioRecoginizeTask stop task");
        audioRecognizer.stop();
        synchronized (syncObject) {
            isEnd = true;
            return true;
        }
    }

    /**
     * Holds syncObject while it wires the recorder and buffer listeners and then starts the
     * recorder. It returns 0 on success, or -1 after reporting a client error, and run() stops on
     * any non-zero result.
     */
    @Override
    public Object start() {
        synchronized (syncObject) {
            try {
                audioRecognizer.setAudioRecognizerListener(new AudioRecognizerListener() {
                    @Override
                    public void onStart() {
                        handleStartRecord();
                    }

                    @Override
                    public void onAudioFlowStart(String voiceId) {
                        handleAudioFlowStart(voiceId);
                    }

                    @Override
                    public void onAudioFlowFinish(String voiceId) {
                        handleAudioFlowFinish(voiceId);
                    }

                    @Override
                    public void onAudioFlowCache(String voiceId) {
                        handleVoiceFlowStartRecognize(voiceId);
                    }

                    // A non-normal finish still reports success, with empty text.
                    @Override
                    public void onFinish(boolean isNormal) {
                        handleStopRecord();
                        if (!isNormal) {
                            if (audioRecognizeResultListener != null) {
                                audioRecognizeResultListener.onSuccess(audioRecognizeRequest, "");
                            }
                        }
                    }

                    @Override
                    public void onVolume(int volume) {
                        handleVoiceVolume(volume);
                    }

                    @Override
                    public void onError(AudioRecognizerException e) {
                        handleOnError(new ClientException(e.getCode(), e.getMessage()), null);
                    }

                    @Override
                    public void onFirstAudioFlowTimeout(boolean stop) {
                        handleOnFirstAudioFlowTimeout(stop);
                    }

                    @Override
                    public void onNextAudioFlowTimeout(boolean stop) {
                        handleOnNextAudioFlowTimeout(stop);
                    }

                    @Override
                    public void onNextAudioFlow(String voiceId) {
                        handleOnNextVoiceFlow(voiceId);
                    }
                });

                audioRecognizer.setAudioRecognizeBufferListener(new AudioRecognizeBufferListener() {
                    @Override
                    public void onSliceComplete(String voiceId, int sequence, AudioPcmData audioPcmData) {
                        // A middle slice has end 0. Once the state is CANCEL, slices are not
                        // queued.
                        AudioMessage audioMessage = new AudioMessage(voiceId, sequence, 0, audioPcmData);
                        try {
                            if (audioRecognizeTaskState != AudioRecognizeTaskState.CANCEL) {
                                blockingQueue.put(audioMessage);
                            }
                        } catch (InterruptedException e) {
                        }
                    }

                    @Override
                    public void onVoiceComplete(String voiceId, int sequence, AudioPcmData audioPcmData) {
                        handleVoiceComplete(voiceId);
                        // The closing slice of a flow has end 1, which selects seq_type 2 and the
                        // final-result path.
                        AudioMessage audioMessage = new AudioMessage(voiceId, sequence, 1, audioPcmData);
                        try {
                            if (audioRecognizeTaskState != AudioRecognizeTaskState.CANCEL) {
                                blockingQueue.put(audioMessage);
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                });
                audioRecognizer.start();

            } catch (AudioRecognizerException e) {
                handleOnError(new ClientException(e.getCode(), e.getMessage()), null);
                return -1;
            }
            return 0;
        }
    }

    /**
     * The state is set to CANCEL first, so the buffer listeners stop queueing and the loop exits.
     * Then recording stops, isEnd is set, in-flight slices are cancelled, the task map is cleared
     * and the pool is shut down.
     */
    @Override
    public boolean cancel() {
        handleCancel();
        audioRecognizer.stop();
        synchronized (syncObject) {
            isEnd = true;
        }
        cancelAllTask();
        recognizingTasks.clear();
        executorService.shutdown();
        return true;
    }

    private void sendAAINetworkTask(AudioMessage audioMessage) {
        // The cookie is read at creation time. The task is registered before it starts so that a
        // fast response can find and remove it.
        AudioSliceRecognizeTask audioSliceRecognizeTask = new AudioSliceRecognizeTask(audioRecognizeRequest, okHttpClient, executorService, audioMessage, cookies.get(audioMessage.voiceId));
        addRecognizingTask(audioMessage.voiceId, audioSliceRecognizeTask);
        try {
            audioSliceRecognizeTask.start();
        } catch (TaskException e) {
            handleOnError(null, new ServerException(e.getCode(), e.getMessage()));
        }
    }

    void printCookie(Map<String, String> cookies) {
        Iterator<Map.Entry<String, String>> iterator = cookies.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
        }
    }

    @Override
    public void run() {
        if ((int)start() != 0) {return;}
        while(!isExit) {
            AudioMessage audioMessage = null;
            try {
                audioMessage = blockingQueue.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            synchronized (syncObject) {
                if (audioMessage != null) {
                    if (audioRecognizeTaskState != AudioRecognizeTaskState.CANCEL) {
                        sendAAINetworkTask(audioMessage);
                    }
                }
                // Exit requires isEnd, no slice in flight, an empty queue and SUCCEED or FINISH;
                // CANCEL alone is also enough.
                if ((isEnd && isRecognizingTaskEmpty() && blockingQueue.isEmpty())
                        && (audioRecognizeTaskState == AudioRecognizeTaskState.SUCCEED
                        || audioRecognizeTaskState == AudioRecognizeTaskState.FINISH)
                        || (audioRecognizeTaskState == AudioRecognizeTaskState.CANCEL) /*取消识别状态 */) {
                    isExit = true;
                }
            }
        }
        // shutdown() accepts no new work but lets already submitted slice requests finish.
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
