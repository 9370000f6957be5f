/*
 * Builds an expiring URL: appends an epoch-seconds deadline as e, passes the resulting URL bytes
 * with the Mac to DigestAuth.signBySdk, and appends its return value as token.
 */
package com.pingan.iobs.sdk.auth;

public class GetPolicy {
    /**
     * 有效时长，单位秒。默认为900s
     */
    public int expires;

    public GetPolicy() {
    }

    public String makeRequest(String baseUrl, Mac mac) throws AuthException {
        // The default is written back into the field, so later calls on the same object also use
        // 900 seconds.
        if (expires == 0) {
            expires = 15 * 60; // 15 minutes
        }

        int deadline = (int) (System.currentTimeMillis() / 1000) + expires;

        // Example: a URL with no query, expires 900 and a clock at 1000 s ends in ?e=1900 before
        // &token= is added.
        if (baseUrl.contains("?")) {
            baseUrl = baseUrl + "&e=";
        } else {
            baseUrl = baseUrl + "?e=";
        }
        baseUrl = baseUrl + deadline;

        String token = DigestAuth.signBySdk(mac, baseUrl.getBytes());
        baseUrl = baseUrl + "&token=" + token;

        return baseUrl;
    }
}
