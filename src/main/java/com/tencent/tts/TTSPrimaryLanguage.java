/*
 * Maps each primary language to the integer code sent in the request. The label is stored but has
 * no getter.
 */
package com.tencent.tts;

enum TTSPrimaryLanguage {
    Chinese(1, "中⽂文(默认)"),
    English(2, "英⽂文"),
    ;
    private int language;
    private String comment;

    /**
     * @return the language
     */
    public int getLanguage() {
        return language;
    }

    TTSPrimaryLanguage(int language, String comment) {
        this.language = language;
        this.comment = comment;
    }


}
