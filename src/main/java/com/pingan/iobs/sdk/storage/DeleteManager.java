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
 * Deletes objects through signed delete URLs.
 */
public final class DeleteManager {

    /**
     * The server's delete URL for bucket and key, signed by GetPolicy with its default expiry.
     */
    public String generateSignedUrl(String bucket, String key) throws AuthException {
        Mac mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
        return new GetPolicy().makeRequest(Config.SERVER_URL + "/delete/" + bucket + "/" + StringUtils.urlEncode(key), mac);
    }

    public Response delete(String bucket, String key) throws AuthException, IOBSException {
        return delete(generateSignedUrl(bucket, key));
    }

    public Response delete(String url) throws IOBSException {
        return Client.getInstance().delete(url);
    }
}
