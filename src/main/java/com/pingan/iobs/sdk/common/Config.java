package com.pingan.iobs.sdk.common;

/**
 * The SDK's settings, set once by the calling program before it calls IobsService.
 */
public final class Config {

    /**
     * Names the account in every token and signed URL.
     */
    public static String ACCESS_KEY;

    /**
     * Signs every token and URL; never sent to the server.
     */
    public static String SECRET_KEY;

    /**
     * Base URL of the IOBS server, such as http://localhost:9000, with no trailing slash.
     */
    public static String SERVER_URL;

    private Config() {
    }
}
