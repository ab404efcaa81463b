/*
 * Wraps one AudioTrack in streaming mode and writes 16-bit PCM to it in pieces no larger than the
 * track's minimum buffer. prepare sizes the buffer with AudioTrack.getMinBufferSize, builds the
 * track and sets mIsPlayStarted; both play overloads and release do nothing unless that flag is
 * true. play starts the track after each accepted write, and release pauses, flushes and frees it,
 * after which prepare may build a new track.
 */
package com.tencent.tts.pcm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class QCloudTTSPcmPlayer {
    private static final String TAG = "QCloudTTSPcmPlayer";

    // 音频流类型
    private static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    // 音频采样率
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    // 音频通道（影响音频的左右声道）
    private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    // 音频格式。
    private static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    // STATIC：音频数据一次性写入，要求内存空间必须容纳所有要写入的数据。
    // STREAM：流模式，可以在播放时动态写入音频数据。
    private static final int DEFAULT_PLAY_MODE = AudioTrack.MODE_STREAM;

    /**
     * Largest piece passed to one write call: the track's minimum buffer in bytes, and the same
     * size counted in 16-bit samples.
     */
    private int mBufferSizeInBytes;
    private int mBufferSizeInShorts;
    private AudioTrack mAudioTrack;
    /**
     * The play loops recheck this flag on every pass, so clearing it in release ends a write loop
     * before the next piece.
     */
    private volatile boolean mIsPlayStarted = false;

    public QCloudTTSPcmPlayer() {

    }

    // PCM 播放器初始化，主要负责初始化AudioTrack播放参数。
    public void prepare() throws AudioTrackException {
        // The defaults are stereo, whereas the opus player calls the four-argument form with mono.
        prepare(DEFAULT_STREAM_TYPE, DEFAULT_SAMPLE_RATE, DEFAULT_CHANNEL_CONFIG, DEFAULT_AUDIO_FORMAT);
    }

    public void prepare(int streamType, int sampleRate, int channelConfig, int audioFormat)
            throws AudioTrackException {
        // A second prepare on a prepared player is ignored and keeps the existing track.
        if (mIsPlayStarted) {
            Log.w(TAG, "Player already started !");
            return;
        }

        // AudioTrack获取最小缓冲区的方法，为了达到最佳延迟，一般建议使用此方法计算出的最小缓冲区大小。
        mBufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // getMinBufferSize reports unsupported parameters as these negative codes; both are turned
        // into exceptions before either could be used as a size.
        if (mBufferSizeInBytes == AudioTrack.ERROR_BAD_VALUE) {
            throw new AudioTrackException("AudioTrack.getMinBufferSize fail, AudioTrack.ERROR_BAD_VALUE");
        } else if (mBufferSizeInBytes == AudioTrack.ERROR) {
            throw new AudioTrackException("AudioTrack.getMinBufferSize fail, AudioTrack.ERROR");
        }

        /**
         * 因为pcm16是两个字节所以/2
         */
        mBufferSizeInShorts = mBufferSizeInBytes / 2;
        Log.i(TAG, "getMinBufferSize = " + mBufferSizeInBytes + " bytes !");
        Log.i(TAG, "getMinBufferSize = " + mBufferSizeInShorts + " shorts !");

        try {
            // 构建 AudioTrack 实例。
            mAudioTrack = new AudioTrack(// 音频流类型
                    streamType,
                    // 音频采样率
                    sampleRate,
                    // 音频通道
                    channelConfig,
                    // 音频格式
                    audioFormat,
                    // 内部缓冲区的大小，以byte为单位
                    mBufferSizeInBytes,
                    // 操作模式：流模式，由应用通过write一次一次地把数据写入AudioTrack
                    DEFAULT_PLAY_MODE);

        } catch (IllegalArgumentException e) {
            throw new AudioTrackException("new AudioTrack() fail", e);
        }

        // The constructor can return an unusable track without throwing; it is released here while
        // the flag stays false, so a later release() skips it.
        if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            mAudioTrack.release();
            throw new AudioTrackException(
                    "AudioTrack initialize fail !, mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED");
        }

        mIsPlayStarted = true;

        Log.i(TAG, "prepare audio player success !");
    }

    /**
     * Release the native resources associated with this AudioTrack instance.
     */
    public void release() {
        // Returns at once if prepare never succeeded or release already ran, so a second call does
        // nothing.
        if (!mIsPlayStarted) {
            return;
        }

        mIsPlayStarted = false;
        // flush only discards pending data on a paused or stopped track, hence the pause first;
        // the queued audio is dropped rather than played out.
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                mAudioTrack.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mAudioTrack.flush();
        }

        mAudioTrack.release();

        Log.i(TAG, "Stop audio player success !");
    }

    /**
     * Writes the whole array, at most mBufferSizeInBytes per call, advancing by the count each
     * write reports; for example, 10000 bytes with a 3840-byte buffer go out as 3840, 3840 and
     * 2320 when every write accepts all it is given.
     */
    public void play(byte[] pcmData) throws AudioTrackException {
        if (!mIsPlayStarted) {
            Log.e(TAG, "Player not started !");
            return;
        }

        int pcmDataLength = pcmData.length;
        int index = 0;
        // 每次最多写入一个缓冲区大小的数据
        while (mIsPlayStarted) {
            int remainLen = pcmDataLength - index;

            int writeLen;

            if (remainLen > mBufferSizeInBytes) {
                writeLen = mBufferSizeInBytes;
            } else {// 最后一次写入数据
                writeLen = remainLen;
            }

            int writeStatus = mAudioTrack.write(pcmData, index, writeLen);

            switch (writeStatus) {
                case AudioTrack.ERROR:
                    throw new AudioTrackException("AudioTrack.ERROR");
                case AudioTrack.ERROR_BAD_VALUE:
                    throw new AudioTrackException("AudioTrack.ERROR_BAD_VALUE");
                case AudioTrack.ERROR_INVALID_OPERATION:
                    throw new AudioTrackException("AudioTrack.ERROR_INVALID_OPERATION");
                default:
                    // Any other negative value is also treated as failure; zero or a positive
                    // count carries on.
                    if (writeStatus < 0) {
                        throw new AudioTrackException("Unknown AudioTrack write Error Code: " + writeStatus);
                    }
                    break; // 其他情况，表明写入数据成功
            }

            // Playback is started only once data has been accepted, so the track never starts
            // empty; later calls repeat it on an already playing track.
            if (writeStatus > 0) {
                //通过play()开始播放一段音频数据
                mAudioTrack.play();
            }
            index += writeStatus;

            // The loop ends once every byte is written; an empty array writes 0 on the first pass
            // and ends there.
            if (index == pcmDataLength) {
                break;
            }
        }
    }

    /**
     * Same loop as the byte overload but counted in 16-bit samples and capped at
     * mBufferSizeInShorts per write; the opus player uses this form.
     */
    public void play(short[] pcmData) throws AudioTrackException {
        if (!mIsPlayStarted) {
            Log.e(TAG, "Player not started !");
            return;
        }

        int pcmDataLength = pcmData.length;
        int index = 0;
        // 每次最多写入一个缓冲区大小的数据
        while (mIsPlayStarted) {
            int remainLen = pcmDataLength - index;

            int writeLen;

            if (remainLen > mBufferSizeInShorts) {
                writeLen = mBufferSizeInShorts;
            } else {// 最后一次写入数据
                writeLen = remainLen;
            }

            int writeStatus = mAudioTrack.write(pcmData, index, writeLen);

            switch (writeStatus) {
                case AudioTrack.ERROR:
                    throw new AudioTrackException("AudioTrack.ERROR");
                case AudioTrack.ERROR_BAD_VALUE:
                    throw new AudioTrackException("AudioTrack.ERROR_BAD_VALUE");
                case AudioTrack.ERROR_INVALID_OPERATION:
                    throw new AudioTrackException("AudioTrack.ERROR_INVALID_OPERATION");
                default:
                    if (writeStatus < 0) {
                        throw new AudioTrackException("Unknown AudioTrack write Error Code: " + writeStatus);
                    }
                    break; // 其他情况，表明写入数据成功
            }

            if (writeStatus > 0) {
                mAudioTrack.play();
            }
            index += writeStatus;

            if (index == pcmDataLength) {
                break;
            }
        }
    }


    /**
     * Checked failure for buffer sizing, track creation or writes; the opus player responds to it
     * by releasing the player and building a new one.
     */
    public static class AudioTrackException extends Exception {

        AudioTrackException(String message) {
            super(message);
        }

        AudioTrackException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
