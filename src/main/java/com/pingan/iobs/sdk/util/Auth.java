package com.pingan.iobs.sdk.util;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.auth.DigestAuth;
import com.pingan.iobs.sdk.auth.Mac;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.constants.CommonConstants;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Auth {

    /**
     * Seconds an upload token made here stays valid.
     */
    private static final int UP_TOKEN_EXPIRES = 3600;

    private Auth() {
    }

    /**
     * Upload token for bucket:key made with the settings' keys, as accessKey:signature:policy.
     * The policy is deadline:bucket:key in URL-safe Base64, and the signature is made over it.
     */
    public static String newUpToken(String bucket, String key) throws AuthException {
        long deadline = System.currentTimeMillis() / 1000 + UP_TOKEN_EXPIRES;
        String policy = deadline + CommonConstants.SEPERATOR_SYMBOL + bucket + CommonConstants.SEPERATOR_SYMBOL + key;
        String encoded = Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        Mac mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
        return DigestAuth.signBySdk(mac, encoded.getBytes(StandardCharsets.UTF_8)) + CommonConstants.SEPERATOR_SYMBOL + encoded;
    }
}
