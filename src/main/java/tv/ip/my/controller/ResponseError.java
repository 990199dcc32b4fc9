package tv.ip.my.controller;

import java.io.IOException;

/**
 * A failed REST request: either no reply (the transport's exception), or a reply of 400 and above
 * or one that could not be read, with its code and raw body.
 */
public class ResponseError {
    private final int code;
    private final String message;
    private final Object response;

    /**
     * No reply: the message is the exception's toString(), such as
     * "java.net.UnknownHostException: Unable to resolve host ...".
     */
    public ResponseError(IOException e) {
        this(0, e.toString(), null);
    }

    public ResponseError(int code, String message, String response) {
        this.code = code;
        this.message = message;
        this.response = response;
    }

    /**
     * The HTTP status code, or 0 when no reply came.
     */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The raw body String, or null when no reply came.
     */
    public Object getResponse() {
        return response;
    }
}
