/*
 * Value holder for engine model type, result text format and result type, given to the constructor
 * in that order. It also carries a subServiceType that is always 1 and cannot be changed.
 */
package com.tencent.asr.model.type;

public class AudioRecognizeTemplate {
    private int engineModelType;
    // Fixed 1
    private int subServiceType = 1;
    private int resultTextFormat;
    private int resType;

    public AudioRecognizeTemplate(int engineModelType, int resultTextFormat,
                                  int resType) {
        super();
        this.engineModelType = engineModelType;
        this.resultTextFormat = resultTextFormat;
        this.resType = resType;
    }

    public int getSubServiceType() {
        return subServiceType;
    }

    public int getResultTextFormat() {
        return resultTextFormat;
    }

    public int getResType() {
        return resType;
    }

    public int getEngineModelType() {
        return engineModelType;
    }
}
