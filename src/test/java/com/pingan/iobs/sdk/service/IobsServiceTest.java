/*
 * Runs each public IobsService call end to end against the IobsServer in stubs. The server is
 * started once on a free loopback port, with the same keys the Config statics are set to and
 * "private" as its only private bucket. All tests share that server, so objects uploaded in one
 * test stay stored for the others. Tests that change Config restore it in finally so later tests
 * still sign and connect. Downloaded bodies are read through read, which first asserts a 200.
 */
package com.pingan.iobs.sdk.service;

import com.pingan.iobs.sdk.auth.GetPolicy;
import com.pingan.iobs.sdk.auth.Mac;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.Auth;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.IobsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each public call of IobsService, against the stand-in server in stubs/.
 */
class IobsServiceTest {

    private static final String AK = "test-access-key";
    private static final String SK = "test-secret-key";
    private static HttpServer server;

    private final IobsService iobs = new IobsService();

    /**
     * JUnit fills this with a fresh temporary directory for each test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build SERVER_URL.
        server = IobsServer.start(0, AK, SK, "private");
        Config.ACCESS_KEY = AK;
        Config.SECRET_KEY = SK;
        Config.SERVER_URL = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private File file(String text) throws IOException {
        // Every call writes the same upload.txt, so each File must be used before file is called
        // again.
        return Files.write(dir.resolve("upload.txt"), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Response r) throws IOException {
        assertEquals(200, r.code(), r.error());
        // r.error() is passed as the assertion message, so a failed read shows the server's
        // reason.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = r.downloadFileStream()) {
            byte[] buf = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void uploadsFileWithSdkTokenOrCallersToken() throws Exception {
        // The first call relies on the SDK to make the upload token. The second passes a token
        // made by Auth.newUpToken for the same bucket and key.
        assertTrue(iobs.upload("public", "sdk-token", file("made token")).isOK());
        assertTrue(iobs.upload("public", "own-token", file("own token"), Auth.newUpToken("public", "own-token")).isOK());
        assertEquals("made token", read(iobs.downloadPublicRs("public", "sdk-token")));
        assertEquals("own token", read(iobs.downloadPublicRs("public", "own-token")));
    }

    @Test
    void uploadsFileWithPersistentOps() throws Exception {
        Response r = iobs.upload("public", "file-ops", file("ops"), "imageView/1", "http://localhost/notify");
        assertTrue(r.isOK(), r.error());
        // The server echoes the form fields as JSON, so this exact fragment proves both optional
        // fields arrived in order.
        assertTrue(r.message().contains("\"persistentOps\":\"imageView/1\",\"persistentNotifyUrl\":\"http://localhost/notify\""), r.message());
        r = iobs.upload("public", "file-ops", file("ops"), Auth.newUpToken("public", "file-ops"), "avthumb", null);
        // A null notify URL is left out of the form, so the echo shows null.
        assertTrue(r.message().contains("\"persistentOps\":\"avthumb\",\"persistentNotifyUrl\":null"), r.message());
    }

    @Test
    void uploadsStream() throws Exception {
        // The lengths are the UTF-8 byte counts of the texts: 8 for "streamed" and 10 for
        // "streamed b". The second upload passes a null file name.
        assertTrue(iobs.uploadStream("public", "stream-a", stream("streamed"), "a.bin", 8).isOK());
        assertTrue(iobs.uploadStream("public", "stream-b", stream("streamed b"), null, Auth.newUpToken("public", "stream-b"), 10).isOK());
        assertEquals("streamed", read(iobs.downloadPublicRs("public", "stream-a")));
        assertEquals("streamed b", read(iobs.downloadPublicRs("public", "stream-b")));
        // A null stream is expected back as a 400 Response rather than an exception.
        assertEquals(400, iobs.uploadStream("public", "stream-null", null, "a.bin", 8).code());
    }

    @Test
    void uploadsStreamWithPersistentOps() throws Exception {
        Response r = iobs.uploadStream("public", "stream-ops", stream("abc"), "a.bin", 3, "ops-a", "http://localhost/a");
        assertTrue(r.message().contains("\"size\":3,\"persistentOps\":\"ops-a\",\"persistentNotifyUrl\":\"http://localhost/a\""), r.message());
        r = iobs.uploadStream("public", "stream-ops", stream("abcd"), "a.bin", Auth.newUpToken("public", "stream-ops"), 4, "ops-b", null);
        assertTrue(r.message().contains("\"size\":4,\"persistentOps\":\"ops-b\""), r.message());
        assertEquals(400, iobs.uploadStream("public", "stream-ops", null, "a.bin", 4, "ops-c", null).code());
    }

    @Test
    void downloadsFromPublicBucketAnyKey() throws Exception {
        // The key mixes non-ASCII text, a space, '+' and '?', so it only round-trips if the path
        // segment is URL-encoded and the server decodes it.
        String key = "目录/a b+c?文件.txt";
        assertTrue(iobs.upload("public", key, file("public bytes")).isOK());
        assertEquals("public bytes", read(iobs.downloadPublicRs("public", key)));
    }

    @Test
    void downloadsFromPrivateBucketOnlySigned() throws Exception {
        assertTrue(iobs.upload("private", "private-file", file("private bytes")).isOK());
        // An unsigned download from a private bucket is refused, while the signed one below
        // succeeds.
        assertEquals(401, iobs.downloadPublicRs("private", "private-file").code());
        assertEquals("private bytes", read(iobs.downloadPrivateRs("private", "private-file")));
    }

    @Test
    void makesDownloadLinks() throws Exception {
        // URLEncoder writes a space as '+', so "a b.txt" becomes a+b.txt.
        String base = Config.SERVER_URL + "/download/public/a+b.txt";
        assertEquals(base, iobs.downloadBaseUrl("public", "a b.txt"));
        assertEquals(base + "?attname=x.txt", iobs.downloadBaseUrl("public", "a b.txt", "x.txt"));
        long now = System.currentTimeMillis() / 1000;
        // Splitting on "&e=" or "&token=" gives three parts: the base URL with attname, the
        // deadline, and the token.
        String[] authed = iobs.downloadAuthedUrl("public", "a b.txt", "x.txt").split("&e=|&token=");
        assertEquals(base + "?attname=x.txt", authed[0]);
        // The default expiry is expected to be 900 seconds from now, with 2 seconds allowed for
        // clock drift during the test.
        assertTrue(Math.abs(Long.parseLong(authed[1]) - now - 900) <= 2, authed[1]);
        assertTrue(authed[2].startsWith(AK + ":"), authed[2]);
        // Without attname there is no query yet, so the signed URL is expected to begin its query
        // with "?e=".
        assertTrue(iobs.downloadAuthedUrl("public", "a b.txt").startsWith(base + "?e="));
    }

    @Test
    void downloadsThroughLink() throws Exception {
        assertTrue(iobs.upload("private", "linked", file("linked")).isOK());
        Response r = iobs.download(iobs.downloadAuthedUrl("private", "linked", "saved.txt"));
        // attname comes back as the Content-Disposition file name.
        assertEquals("attachment; filename=\"saved.txt\"", r.httpResponse().getFirstHeader("Content-Disposition").getValue());
        assertEquals("linked", read(r));
    }

    @Test
    void deletesObject() throws Exception {
        assertTrue(iobs.upload("private", "deleted", file("doomed")).isOK());
        assertTrue(iobs.delete("private", "deleted").isOK());
        Response gone = iobs.downloadPrivateRs("private", "deleted");
        assertEquals(404, gone.code());
        // error() carries the server's reply body.
        assertEquals("no such object: private:deleted", gone.error());
    }

    @Test
    void deletesThroughLink() throws Exception {
        assertTrue(iobs.upload("public", "deleted-by-link", file("doomed")).isOK());
        String url = iobs.deleteAuthedUrl("public", "deleted-by-link");
        assertTrue(iobs.delete(url).isOK());
        // The same unexpired URL is accepted again, and the second delete then finds nothing and
        // gives 404.
        Response again = iobs.delete(url);
        assertEquals(404, again.code());
        assertEquals("no such object: public:deleted-by-link", again.error());
    }

    @Test
    void emptyArgumentsGive400() throws Exception {
        File f = file("x");
        // Each empty or null argument gives its own error text.
        assertEquals("no bucket", iobs.upload("", "k", f).error());
        assertEquals("no key", iobs.downloadPrivateRs("b", null).error());
        assertEquals("no token", iobs.uploadStream("b", "k", stream("x"), "n", "", 1).error());
        Response r = iobs.upload("b", "k", null, "token");
        assertEquals(400, r.code());
        assertEquals("no input data", r.error());
    }

    @Test
    void sdkWithoutKeysGives401() throws Exception {
        // Without a secret key, signing throws AuthException, which IobsService is expected to
        // return as a 401 Response carrying the exception message. The key is put back in finally
        // so later tests can sign.
        Config.SECRET_KEY = null;
        try {
            assertEquals(401, iobs.upload("public", "k", file("x")).code());
            assertEquals(401, iobs.uploadStream("public", "k", stream("x"), "n", 1, "ops", null).code());
            assertEquals(401, iobs.downloadPrivateRs("private", "k").code());
            Response r = iobs.delete("public", "k");
            assertEquals(401, r.code());
            assertEquals("no access key or secret key set", r.error());
        } finally {
            Config.SECRET_KEY = SK;
        }
    }

    @Test
    void serverRefusesBadTokensWithItsBody() throws Exception {
        assertTrue(iobs.upload("public", "signed", file("kept")).isOK());
        String base = Config.SERVER_URL + "/delete/public/signed";
        GetPolicy expired = new GetPolicy();
        // A negative expiry puts the deadline in the past, so the server refuses the URL.
        expired.expires = -60;
        Response r = iobs.delete(expired.makeRequest(base, new Mac(AK, SK)));
        assertEquals(401, r.code());
        assertEquals("bad or expired token", r.error());
        // A wrong secret key yields a signature that does not match the server's.
        assertEquals(401, iobs.delete(new GetPolicy().makeRequest(base, new Mac(AK, "forged"))).code());
        // A URL with no token at all is refused for a delete.
        assertEquals(401, iobs.delete(base).code());
        // Appending "x" changes the signature, so it no longer matches.
        assertEquals(401, iobs.download(iobs.downloadAuthedUrl("public", "signed") + "x").code());
        // The token is valid but was made for the key "signed", so it does not cover "other".
        assertEquals(401, iobs.upload("public", "other", file("x"), Auth.newUpToken("public", "signed")).code());
        // None of the refused calls deleted or replaced the stored object.
        assertEquals("kept", read(iobs.downloadPublicRs("public", "signed")));
    }

    @Test
    void unreachableServerGives400WithCause() throws Exception {
        // Starting and at once stopping a server leaves a port that no server is listening on, so
        // connections to it are refused.
        HttpServer closed = IobsServer.start(0, AK, SK);
        closed.stop(0);
        String url = Config.SERVER_URL;
        Config.SERVER_URL = "http://localhost:" + closed.getAddress().getPort();
        try {
            Response r = iobs.upload("public", "k", file("x"));
            assertEquals(400, r.code());
            // The 400 error ends with the message of the connection failure.
            assertTrue(r.error().endsWith("Connection refused"), r.error());
            assertEquals(400, iobs.downloadPublicRs("public", "k").code());
        } finally {
            // SERVER_URL is restored so later tests reach the shared server.
            Config.SERVER_URL = url;
        }
    }
}
