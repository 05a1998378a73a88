package com.pelverix.util.http;

/**
 * Http协议编码异常.
 */
public class HttpCharsetException extends Exception {
    /**
     * 构造函数.
     */
    public HttpCharsetException() {
    }

    /**
     * 构造函数.
     * @param message 异常错误的消息.
     */
    public HttpCharsetException(String message) {
        // The message is passed to Exception unchanged; the no-argument constructor leaves it
        // null.
        super(message);
    }
}
