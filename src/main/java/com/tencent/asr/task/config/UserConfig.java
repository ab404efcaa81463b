/*
 * Immutable holder for the limits and settings of recognition tasks: slice and task concurrency,
 * protocol choice, sample rate, slice read timeout and cookieValidSeq. All are set once in the
 * constructor and only read afterward through getters.
 */
package com.tencent.asr.task.config;

public class UserConfig {

    // 切片最大并发上传数
    private final int maxSliceConcurrentNumber;

    // 支持的最大语音识别并发任务数
    private final int maxTaskConcurrentNumber;
    private final boolean isHttpsProtocol;
    // sdk 采样率
    private final int sampleRate;
    // 任务读取数据的超时时间
    private final int sliceReadTimeout;
    private final int cookieValidSeq;

    // 获取切片最大并发上传数
    public int getMaxSliceConcurrentNumber() {
        return maxSliceConcurrentNumber;
    }

    public int getMaxTaskConcurrentNumber() {
        return maxTaskConcurrentNumber;
    }

    public boolean isHttpsProtocol() {
        return isHttpsProtocol;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    // 获取数据读取超时时间
    public int getSliceReadTimeout() {
        return sliceReadTimeout;
    }

    public int getCookieValidSeq() {
        return cookieValidSeq;
    }

    /**
     * Argument order differs from field order: task concurrency comes first, then slice
     * concurrency, read timeout, sample rate and cookieValidSeq. These are all ints, so swapping
     * two still compiles and goes unnoticed.
     */
    public UserConfig(int maxTaskConcurrentNumber, int maxSliceConcurrentNumber, int sliceReadTimeout,
                      int sampleRate,
                      int cookieValidSeq, boolean isHttpsProtocol) {
        this.maxSliceConcurrentNumber = maxSliceConcurrentNumber;
        this.maxTaskConcurrentNumber = maxTaskConcurrentNumber;
        this.sliceReadTimeout = sliceReadTimeout;
        this.isHttpsProtocol = isHttpsProtocol;
        this.sampleRate = sampleRate;
        this.cookieValidSeq = cookieValidSeq;
    }
}
