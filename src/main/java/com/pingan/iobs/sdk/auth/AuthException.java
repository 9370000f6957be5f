package com.pingan.iobs.sdk.auth;

/**
 * A signing that failed: no keys set, or the MAC could not be made.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }

    public AuthException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
