/*
 * Checked exception for client-side request errors. It holds an integer code and a message, given
 * directly or copied from a ClientExceptionType, and toString prints them as "code=...,
 * message=...".
 */
package com.tencent.asr.exception;

public class ClientException extends Exception {
    private int code;
    private String message;

    public ClientException() {
    }

    public ClientException(int code, String message) {
        super();
        this.code = code;
        this.message = message;
    }

    public ClientException(ClientExceptionType exceptionType) {
        this(exceptionType.code, exceptionType.message);
    }

    @Override
    public String toString() {
        return "code=" + code + ", message=" + message;
    }
}
