/*
 * Carries one recognition request: a template name, a template of engine settings, a PCM audio
 * source and an optional header map. Callers get instances only through the nested Builder, whose
 * build() calls the four-argument private constructor. The request has getters but no setters. Its
 * super() call stamps the timestamp, nonce and request id when the request is built.
 */
package com.tencent.asr.model;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.asr.model.type.AudioRecognizeTemplate;

import java.util.HashMap;

public class AudioRecognizeRequest extends AAIRequest {

  /**
   * 本次请求对应的模板名称
   */
  private String templateName;
  /**
   * 本次请求对应的本地模板内容
   */
  private AudioRecognizeTemplate customTemplate;

  /**
   * PCM音频数据来源
   */
  private PcmAudioDataSource pcmAudioDataSource;
  /**
   * Null unless the builder's setHeadersParams was called; the map reference is stored as given.
   */
  HashMap<String, String> headersParams;
  /**
   * The three-argument form leaves headersParams null.
   */
  private AudioRecognizeRequest(String templateName, AudioRecognizeTemplate customTemplate,
                                PcmAudioDataSource pcmAudioDataSource) {
    super();
    this.templateName = templateName;
    this.customTemplate = customTemplate;
    this.pcmAudioDataSource = pcmAudioDataSource;
  }

    private AudioRecognizeRequest(String templateName, AudioRecognizeTemplate customTemplate,
                                  PcmAudioDataSource pcmAudioDataSource,HashMap<String, String> headersParams) {
        super();
        this.templateName = templateName;
        this.customTemplate = customTemplate;
        this.pcmAudioDataSource = pcmAudioDataSource;
        this.headersParams = headersParams;

    }

  public String getTemplateName() {
    return templateName;
  }

  public AudioRecognizeTemplate getCustomTemplate() {
    return customTemplate;
  }

  public PcmAudioDataSource getPcmAudioDataSource() {
    return pcmAudioDataSource;
  }

  public HashMap<String, String> getHeadersParams() {
      return headersParams;
  }

  public static class Builder {
    String templateName;
    /**
     * The default template is AudioRecognizeTemplate(1, 0, 1), meaning engineModelType 1,
     * resultTextFormat 0 and resType 1. template() replaces it, and passing null there leaves the
     * request without one.
     */
    AudioRecognizeTemplate customTemplate = new AudioRecognizeTemplate(1, 0, 1);
    PcmAudioDataSource pcmAudioDataSource;
    HashMap<String, String> headersParams;

    public Builder templateName(String templateName) {
      this.templateName = templateName;
      return this;
    }

    public Builder template(AudioRecognizeTemplate customTemplate) {
      this.customTemplate = customTemplate;
      return this;
    }

    public Builder pcmAudioDataSource(PcmAudioDataSource pcmAudioDataSource) {
      this.pcmAudioDataSource = pcmAudioDataSource;
      return this;
    }


      public Builder setHeadersParams(HashMap<String, String> headersParams) {
          this.headersParams = headersParams;
          return this;
      }


      /**
       * Each call creates a new request, so two builds from one builder get separate timestamps,
       * nonces and request ids.
       */
      public AudioRecognizeRequest build() {
      return new AudioRecognizeRequest(templateName, customTemplate, pcmAudioDataSource,headersParams);
    }
  }
}
