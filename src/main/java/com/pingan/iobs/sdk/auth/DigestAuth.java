/*
 * Signs bytes for the server with the account's keys. signBySdk refuses to run unless both keys
 * are set, then computes HMAC-SHA1 over the data with the UTF-8 bytes of the secret key. It
 * encodes the digest as URL-safe Base64 and joins it to the access key with the separator.
 * Failures from the crypto provider are wrapped in AuthException, so callers handle a single
 * checked exception.
 */
package com.pingan.iobs.sdk.auth;

import com.pingan.iobs.sdk.constants.CommonConstants;
import com.pingan.iobs.sdk.util.StringUtils;

import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

public final class DigestAuth {

    private DigestAuth() {
    }

    /**
     * HMAC-SHA1 of the data with the secret key in URL-safe Base64, returned as
     * accessKey:signature.
     */
    public static String signBySdk(Mac mac, byte[] data) throws AuthException {
        // Both keys are checked first, so a missing setting becomes an AuthException with this
        // message. A null secret key would otherwise fail with an unchecked exception at getBytes.
        if (StringUtils.isNullOrEmpty(mac.accessKey) || StringUtils.isNullOrEmpty(mac.secretKey)) {
            throw new AuthException("no access key or secret key set");
        }
        try {
            javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(mac.secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The URL encoder uses '-' and '_' in place of '+' and '/', and it keeps '=' padding.
            String signature = Base64.getUrlEncoder().encodeToString(hmac.doFinal(data));
            return mac.accessKey + CommonConstants.SEPERATOR_SYMBOL + signature;
        } catch (GeneralSecurityException e) {
            throw new AuthException(e);
        }
    }
}
