package com.pingan.iobs.sdk.storage;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.auth.GetPolicy;
import com.pingan.iobs.sdk.auth.Mac;
import com.pingan.iobs.sdk.common.Config;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.http.Client;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.util.StringUtils;

/**
 * Builds download URLs and fetches objects through them; a 200 body is left for
 * Response.downloadFileStream to read.
 */
public final class DownloadManager {

    /**
     * The object's unsigned URL: server URL, bucket, URL-encoded key, and attname when given.
     */
    public String downloadPublicUrl(String bucket, String key, String attname) {
        String url = Config.SERVER_URL + "/download/" + bucket + "/" + StringUtils.urlEncode(key);
        if (!StringUtils.isNullOrEmpty(attname)) {
            url = url + "?attname=" + StringUtils.urlEncode(attname);
        }
        return url;
    }

    /**
     * The object's URL signed by GetPolicy with its default expiry.
     */
    public String generateSignedUrl(String bucket, String key, String attname) throws AuthException {
        Mac mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
        return new GetPolicy().makeRequest(downloadPublicUrl(bucket, key, attname), mac);
    }

    public Response downloadPublic(String bucket, String key) throws IOBSException {
        return download(downloadPublicUrl(bucket, key, null));
    }

    public Response downloadPrivate(String bucket, String key) throws AuthException, IOBSException {
        return download(generateSignedUrl(bucket, key, null));
    }

    public Response download(String url) throws IOBSException {
        return Client.getInstance().get(url);
    }
}
