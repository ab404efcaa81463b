/*
 * Checked exception for server-side errors. It holds a final code and message, set directly or
 * copied from a ServerExceptionType, and toString renders them as "code=..., message=...".
 */
package com.tencent.asr.exception;

public class ServerException extends Exception {
    private final int code;
    private final String message;

    public ServerException(int code, String message) {
        super();
        this.code = code;
        this.message = message;
    }

    public ServerException(ServerExceptionType exceptionType) {
        this(exceptionType.code, exceptionType.message);
    }

    @Override
    public String toString() {
        return "code=" + code + ", message=" + message;
    }
}
