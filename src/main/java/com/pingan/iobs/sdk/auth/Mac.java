package com.pingan.iobs.sdk.auth;

/**
 * The account's key pair: the access key names it, the secret key signs for it.
 */
public final class Mac {

    public final String accessKey;
    public final String secretKey;

    public Mac(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }
}
