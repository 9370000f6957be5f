/*
 * Fixes how Response sorts status codes. isOK needs 200 and no error text. isServerError is true
 * for 503 and 996 but false for 579 and 404.
 */
package com.pingan.iobs.sdk.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResponseTest {

    @Test
    void classifiesCodes() {
        assertTrue(new Response(200, null).isOK());
        assertFalse(new Response(200, "body read failed").isOK());
        assertTrue(new Response(503, "x").isServerError());
        assertFalse(new Response(579, "x").isServerError());
        assertTrue(new Response(996, "x").isServerError());
        assertFalse(new Response(404, "x").isServerError());
    }

    @Test
    void retriesOnlyWhatMaySucceedLater() {
        // needRetry is true for a network error, 406, 502 and a 200 with an error, but false for
        // 579 and a clean 200.
        assertTrue(new Response(Response.NetworkError, "x").needRetry());
        assertTrue(new Response(406, "x").needRetry());
        assertTrue(new Response(200, "body read failed").needRetry());
        assertTrue(new Response(502, "x").needRetry());
        assertFalse(new Response(579, "x").needRetry());
        assertFalse(new Response(200, null).needRetry());
    }
}
