package com.pingan.iobs.sdk.common;

/**
 * A call that failed on its way to or from the server; its message is the cause's.
 */
public class IOBSException extends Exception {

    public IOBSException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
