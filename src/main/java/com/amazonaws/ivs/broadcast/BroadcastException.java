package com.amazonaws.ivs.broadcast;

/**
 * An error raised by the broadcast SDK: its type and description; the message names its source.
 */
public class BroadcastException extends RuntimeException {
    private final ErrorType error;
    private final String detail;

    public BroadcastException(String source, ErrorType error, int code, String detail, boolean isFatal) {
        // E.g. source "BroadcastConfiguration" with detail "x" gives "BroadcastConfiguration: x";
        // code and isFatal are not kept.
        super(source + ": " + detail);
        this.error = error;
        this.detail = detail;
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
