/*
 * Decodes Base64-wrapped Opus frames, one per call, into 16-bit PCM samples through an Opus codec
 * object. config must run first: it creates the decoder and stores its handle in mCodecReference,
 * which each later decode passes back to the codec. decodeTTSData hands each chunk to
 * decodeOneByOne, which Base64-decodes the bytes, decodes the frame into a scratch buffer and
 * returns only the samples the codec reports as written.
 */
package com.tencent.tts.opus;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.gauss.opus.encode.Opus;

public class QCloudTTSOpusDecoder {
    private static final String TAG = QCloudTTSOpusDecoder.class.getSimpleName();
    /**
     * Decoder handle from createDecoder; it stays 0 until config runs, and decode receives
     * whatever value it holds.
     */
    private long mCodecReference = 0L;
    private Opus mOpusCodec = new Opus();

    public QCloudTTSOpusDecoder() {
    }

    public void config() {
        int pcm_sample_rate = 16000;
        int channels = 1;
        /*
         * pcm_sample_rate：解码后的PCM采样率
         * mCodecReference：解码器指针
         * channels：Opus数据的编码声道数
         */
        this.mCodecReference = this.mOpusCodec.createDecoder(pcm_sample_rate, channels, pcm_sample_rate);
        Log.d(TAG, "pcmSampleRate: " + pcm_sample_rate + ",opusChannels: " + channels + ", opusBitRate" + pcm_sample_rate);
    }

    /**
     * Returns null for null input; otherwise pairs the constant 1 with the decoded samples, which
     * are null when the input is empty or the codec yields no samples.
     */
    public Pair<Integer, short[]> decodeTTSData(int ttsDataSeq, byte[] ttsData) {
        if (ttsData == null) {
            return null;
        } else {
            short[] data = this.decodeOneByOne(this.mCodecReference, ttsData);
            return new Pair<>(1, data);
        }
    }

    /**
     * Concatenates into a new array with existing first, e.g. lengths 3 and 2 give 5; a null side
     * yields a clone of the other, and both null yield null.
     */
    private short[] appendShorts(short[] existing, short[] update) {
        if (update == null) {
            return existing != null ? existing.clone() : null;
        } else if (existing == null) {
            return update.clone();
        } else {
            short[] combined = new short[existing.length + update.length];
            System.arraycopy(existing, 0, combined, 0, existing.length);
            System.arraycopy(update, 0, combined, existing.length, update.length);
            return combined.clone();
        }
    }

    private short[] decodeOneByOne(long mCodecReference,byte[] datas) {
        short[] output = null;
        if (null != datas && 0 != datas.length) {
            // 输入为Base64编码的单帧Opus数据
            byte[] packets = Base64.decode(datas, Base64.DEFAULT);
            Log.i("DEBUG-1", "data:" + new String(datas));

            int sizeReceived = packets.length;
            // Scratch space for one decoded frame; at the configured 16000 Hz mono, 2880 samples
            // cover 180 ms.
            short[] tmpBuffer = new short[2880];
            int decode = this.mOpusCodec.decode(mCodecReference, packets, sizeReceived, tmpBuffer);
            Log.i("DEBUG-1", "decode one frame end---1, decode.size: " + decode);
            // Only a positive return is taken as a sample count and copied out; any other return
            // leaves output null.
            if (decode > 0) {
                short[] result = new short[decode];
                System.arraycopy(tmpBuffer, 0, result, 0, result.length);
                // output is still null at this point, so this just clones result.
                output = this.appendShorts(output, result);
            }
        }

        return output;
    }
}
