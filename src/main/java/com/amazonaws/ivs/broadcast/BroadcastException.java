package com.amazonaws.ivs.broadcast;

/**
 * An error raised by the broadcast SDK, with its source, type, code and whether it is fatal.
 */
public class BroadcastException extends RuntimeException {
    private final String source;
    private final ErrorType error;
    private final int code;
    private final String detail;
    private final boolean isFatal;

    public BroadcastException(String source, ErrorType error, int code, String detail, boolean isFatal) {
        super(source + ": " + detail);
        this.source = source;
        this.error = error;
        this.code = code;
        this.detail = detail;
        this.isFatal = isFatal;
    }

    /**
     * @return the human-readable description of the error.
     */
    public String getDetail() {
        return detail;
    }

    /**
     * @return the kind of error.
     */
    public ErrorType getError() {
        return error;
    }
}
