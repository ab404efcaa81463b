/*
 * Holds silence-detection, volume-callback and timeout settings for recording recognition.
 * Instances come only from the nested Builder. The private constructor takes every value, so the
 * field initializers here are always overwritten. An unconfigured build therefore yields the
 * builder's defaults: 1500 ms, 5000 ms and 5000 ms silence limits, 80 ms volume interval,
 * sensitivity 3, silence detection on and both timeouts off. Getters expose the values, and there
 * are no setters.
 */
package com.tencent.asr.model.type;

public class AudioRecognizeConfiguration {
    /**
     * 语音流之间最小的静音时长，单位毫秒
     */
    private int minAudioFlowSilenceTime = 1500;
    /**
     * 说话过程当中允许的最大静音时长，单位毫秒
     */
    private int maxAudioFlowSilenceTime = 5000;
    /**
     * 开始说话前允许的最大静音时长，单位毫秒
     */
    private int maxAudioStartSilenceTime = 5000;
    /**
     * 音频振幅回调间隔时间，单位毫秒
     */
    private int minVolumeCallbackTime = 80;

    /**
     * 灵敏度，取值范围 1~5
     */
    private float sensitive = 3;

    /**
     * 是否开启静音检测，默认开启
     */
    private boolean enableSilentDetect = true;

    /**
     * 是否开启前几秒静音过长，自动断开录音识别链接功能
     */
    private boolean enableFirstAudioFlow = false;
    /**
     * 是否开启后几秒静音过长，自动断开录音识别链接功能
     */
    private boolean enableNextAudioFlow = false;

    /**
     * Argument order matters: the two trailing booleans are the start and end timeout flags. They
     * are stored as enableFirstAudioFlow and enableNextAudioFlow, so swapping them at the call
     * site would swap the two timeouts silently.
     */
    private AudioRecognizeConfiguration(int minAudioFlowSilenceTime,
                                        int maxAudioFlowSilenceTime,
                                        int maxAudioStartSilenceTime,
                                        int minVolumeCallbackTime,
                                        float sensitive,
                                        boolean enableSilentDetect,
                                        boolean enableFirstAudioFlow,
                                        boolean enableNextAudioFlow) {
        super();
        this.minAudioFlowSilenceTime = minAudioFlowSilenceTime;
        this.maxAudioFlowSilenceTime = maxAudioFlowSilenceTime;
        this.maxAudioStartSilenceTime = maxAudioStartSilenceTime;
        this.minVolumeCallbackTime = minVolumeCallbackTime;
        this.sensitive = sensitive;
        this.enableSilentDetect = enableSilentDetect;
        this.enableFirstAudioFlow = enableFirstAudioFlow;
        this.enableNextAudioFlow = enableNextAudioFlow;
    }

    public boolean isEnableFirstAudioFlow() {
        return enableFirstAudioFlow;
    }

    public boolean isEnableNextAudioFlow() {
        return enableNextAudioFlow;
    }

    public int getMaxAudioFlowSilenceTime() {
        return maxAudioFlowSilenceTime;
    }

    public int getMaxAudioStartSilenceTime() {
        return maxAudioStartSilenceTime;
    }

    public int getMinAudioFlowSilenceTime() {
        return minAudioFlowSilenceTime;
    }

    public int getMinVolumeCallbackTime() {
        return minVolumeCallbackTime;
    }

    public boolean isEnableSilentDetect() {
        return enableSilentDetect;
    }

    public float getSensitive() {
        return sensitive;
    }

    /**
     * Each setter returns the builder for chaining. Apart from sensitive, no value is
     * range-checked, so zero or negative times pass straight into the configuration.
     */
    public static class Builder {
        int minAudioFlowSilenceTime = 1500;
        int maxAudioFlowSilenceTime = 5000;
        int maxAudioStartSilenceTime = 5000;
        int minVolumeCallbackTime = 80;
        float sensitive = 3;
        boolean enableSilentDetect = true;
        /**
         * In build(), enableAudioStartTimeout feeds enableFirstAudioFlow and enableAudioEndTimeout
         * feeds enableNextAudioFlow; the names differ between builder and configuration.
         */
        boolean enableAudioStartTimeout = false;
        boolean enableAudioEndTimeout = false;

        public Builder() {
        }

        public Builder minAudioFlowSilenceTime(int minAudioFlowSilenceTime) {
            this.minAudioFlowSilenceTime = minAudioFlowSilenceTime;
            return this;
        }

        public Builder maxAudioFlowSilenceTime(int maxAudioFlowSilenceTime) {
            this.maxAudioFlowSilenceTime = maxAudioFlowSilenceTime;
            return this;
        }

        public Builder maxAudioStartSilenceTime(int maxAudioStartSilenceTime) {
            this.maxAudioStartSilenceTime = maxAudioStartSilenceTime;
            return this;
        }

        public Builder minVolumeCallbackTime(int minVolumeCallbackTime) {
            this.minVolumeCallbackTime = minVolumeCallbackTime;
            return this;
        }

        public Builder enableSilentDetect(boolean enableSilentDetect) {
            this.enableSilentDetect = enableSilentDetect;
            return this;
        }

        public Builder enableAudioStartTimeout(boolean enableAudioStartTimeout) {
            this.enableAudioStartTimeout = enableAudioStartTimeout;
            return this;
        }

        public Builder enableAudioEndTimeout(boolean enableAudioEndTimeout) {
            this.enableAudioEndTimeout = enableAudioEndTimeout;
            return this;
        }

        public Builder sensitive(float sensitive) {
            // Values outside 1 to 5 are ignored without error and the previous value stays. For
            // example, sensitive(6) on a fresh builder leaves 3, while sensitive(4.5f) is kept.
            // NaN fails both comparisons and is ignored as well.
            if (sensitive <= 5 && sensitive >= 1) {
                this.sensitive = sensitive;
            }
            return this;
        }

        /**
         * Each build returns a new instance from the builder's current values, so one builder can
         * produce several configurations.
         */
        public AudioRecognizeConfiguration build() {
            return new AudioRecognizeConfiguration(minAudioFlowSilenceTime,
                    maxAudioFlowSilenceTime,
                    maxAudioStartSilenceTime,
                    minVolumeCallbackTime,
                    sensitive,
                    enableSilentDetect,
                    enableAudioStartTimeout,
                    enableAudioEndTimeout);
        }
    }
}
