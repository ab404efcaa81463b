/*
 * Replays audio already held in a shared buffer by cutting it into fixed-size PCM slices and
 * putting them on a blocking send queue under one voiceId. start() reads the slice count, slice
 * size, last slice size and finish flag from AudioFlowState. It queues every full slice in order
 * and, if the flow has finished, a closing slice. cancel() stops the replay between slices;
 * sendSeq and receiveSeq are only stored here and exposed to callers.
 */
package com.tencent.asr.task.handler;

import com.tencent.aai.audio.buffer.AudioPcmData;
import com.tencent.aai.audio.buffer.AudioRecognizeDataBuffer;
import com.tencent.asr.task.model.AudioRecognizeTask;

import java.util.concurrent.BlockingQueue;

public class AudioFlowRetryHandler {
    private final String voiceId;
    private final short[] buffer;
    private final AudioRecognizeDataBuffer.AudioFlowState audioFlowState;
    private final BlockingQueue<AudioRecognizeTask.AudioMessage> blockingQueue;
    private boolean isCanceled;
    private int sendSeq;
    private int receiveSeq;

    public AudioFlowRetryHandler(String voiceId, int sendSeq, short[] buffer,
                                 AudioRecognizeDataBuffer.AudioFlowState audioFlowState,
                                 BlockingQueue<AudioRecognizeTask.AudioMessage> blockingQueue) {
        this.voiceId = voiceId;
        this.buffer = buffer;
        this.audioFlowState = audioFlowState;
        this.blockingQueue = blockingQueue;
        this.isCanceled = false;
        this.sendSeq = sendSeq;
        // receiveSeq starts at the number of slices the flow state reports when the handler is
        // built.
        this.receiveSeq = audioFlowState.getCurrentSeq();
    }

    public int getSendSeq() {
        return sendSeq;
    }

    public void setSendSeq(int sendSeq) {
        this.sendSeq = sendSeq;
    }

    public void setReceiveSeq(int receiveSeq) {
        this.receiveSeq = receiveSeq;
    }

    public int getReceiveSeq() {
        return receiveSeq;
    }

    // 将已缓存的音频按切片重新放入发送队列，结束时补发最后一片
    public void start() {
        int currentSeq = audioFlowState.getCurrentSeq();
        int sliceSize = audioFlowState.getSliceSize();
        int lastSliceSize = audioFlowState.getLastSliceSize();
        boolean finish = audioFlowState.isFinish();

        int index = 0;
        for (index = 0; index < currentSeq && !isCanceled; ++index) {
            short[] slice = new short[sliceSize];
            // Slice i copies sliceSize samples from offset i * sliceSize, so the buffer must hold
            // at least currentSeq * sliceSize samples.
            System.arraycopy(buffer, index * sliceSize, slice, 0, slice.length);
            AudioPcmData pcmData = new AudioPcmData(slice);
            try {
                // put blocks while the queue is full. An interrupt ends the replay as cancel() does
                // and keeps the thread's interrupt status.
                blockingQueue.put(new AudioRecognizeTask.AudioMessage(voiceId, index, 0, pcmData));
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                isCanceled = true;
            }
        }
        if (finish && !isCanceled) {
            short[] slice = new short[lastSliceSize];
            // index equals currentSeq here, so the closing slice starts right after the full ones.
            // For currentSeq 3 and sliceSize 640 it is sequence 3 taken from offset 1920, and it
            // is queued with 1 where full slices use 0.
            System.arraycopy(buffer, sliceSize * index, slice, 0, slice.length);
            AudioPcmData pcmData = new AudioPcmData(slice);
            try {
                blockingQueue.put(new AudioRecognizeTask.AudioMessage(voiceId, index, 1, pcmData));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void cancel() {
        isCanceled = true;
    }
}
