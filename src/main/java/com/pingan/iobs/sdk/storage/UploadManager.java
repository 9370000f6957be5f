/*
 * Uploads a file, or a stream with its name and length, as one multipart POST to SERVER_URL +
 * "/upload" through the shared Client. Every overload builds the same form fields with params. The
 * short overloads pass null for persistentOps and persistentNotifyUrl, and params then leaves
 * those fields out. Config.SERVER_URL is read on every call, so it must be set before the first
 * upload, and a later change applies to the next call.
 */
package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.StringMap;

import java.io.File;
import java.io.InputStream;

/**
 * Uploads a file or a stream as one multipart POST to the server's upload URL.
 */
public final class UploadManager {

    private final Client client = Client.getInstance();

    public Response put(File file, String bucket, String key, String token) throws IOBSException {
        return put(file, bucket, key, token, null, null);
    }

    public Response put(File file, String bucket, String key, String token, String persistentOps,
            String persistentNotifyUrl) throws IOBSException {
        return client.post(uploadUrl(), file, params(bucket, key, token, persistentOps, persistentNotifyUrl));
    }

    public Response putStream(String bucket, String key, InputStream ins, String fileName, String token,
            long length) throws IOBSException {
        return putStream(bucket, key, ins, fileName, token, length, null, null);
    }

    public Response putStream(String bucket, String key, InputStream ins, String fileName, String token,
            long length, String persistentOps, String persistentNotifyUrl) throws IOBSException {
        // The length is passed along with the stream, and it should match the number of bytes the
        // stream yields.
        return client.post(uploadUrl(), ins, fileName, length,
                params(bucket, key, token, persistentOps, persistentNotifyUrl));
    }

    private static String uploadUrl() {
        return Config.SERVER_URL + "/upload";
    }

    /**
     * The form fields; persistentOps and persistentNotifyUrl only when given.
     */
    private static StringMap params(String bucket, String key, String token, String persistentOps,
            String persistentNotifyUrl) {
        // StringMap keeps insertion order, so the fields go to the client as token, bucket, key,
        // then the optional two. A null or empty token, bucket or key is still put, unlike the
        // optional fields.
        return new StringMap().put("token", token).put("bucket", bucket).put("key", key)
                .putNotEmpty("persistentOps", persistentOps)
                .putNotEmpty("persistentNotifyUrl", persistentNotifyUrl);
    }
}
