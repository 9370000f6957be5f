/*
 * Holds the outcome of one HTTP call or of a locally built failure: a status code, an error text
 * and a message, plus the raw HttpResponse when there is one. The two factories treat the body
 * differently: createUploadResponse reads a 200 body into message, while createBaseResponse leaves
 * a 200 body unread for downloadFileStream. The predicates classify the code for callers deciding
 * whether to retry.
 */
package com.pingan.iobs.sdk.model;

import com.pingan.iobs.sdk.repkg.org.apache.http.HttpResponse;
import com.pingan.iobs.sdk.repkg.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;

public class Response {

    private HttpResponse httpResponse;
    private String error;

    class ResponseJson {
        public int code;
        public String message;
        public ResponseJson(int code,String message){
        	this.code = code;
        	this.message = message;
        }
    }

    public final static int NetworkError = -1;

    private ResponseJson responseJson;
    
    public int code() {
    	return responseJson.code;
    }

    public String error() {
        return error;
    }

    public String message() {
        return responseJson.message;
    }

    /**
     * Only responses built from an HttpResponse have a body here; the two code-only constructors
     * leave httpResponse null.
     */
    public InputStream downloadFileStream() throws IllegalStateException, IOException {
        return httpResponse.getEntity().getContent();
    }
    
    public HttpResponse httpResponse() {
        return httpResponse;
    }
    
    public boolean isOK() {
        return (responseJson.code == 200 && this.error == null);
    }

    public boolean isServerError() {
        // Example: 503 counts as a server error, 579 does not, and 996 counts even though it lies
        // outside 5xx.
        return (responseJson.code >= 500 && responseJson.code < 600 && responseJson.code != 579) || responseJson.code == 996;
    }

    public boolean needRetry() {
        // A 200 with an error set means the body could not be read, so that case is also treated
        // as retryable.
        return isNetworkBroken() || isServerError() || responseJson.code == 406 || (responseJson.code == 200 && this.error != null);
    }

    public boolean isNetworkBroken() {
        return responseJson.code == NetworkError;
    }

    public Response(int code, String error) {
        this(null, code, error, null);
    }

    public Response(int code, String error, String message) {
        this(null, code, error, message);
    }

    public Response(HttpResponse res, int code, String error, String message) {
        this.error = error;
        responseJson = new ResponseJson(code, message);
        this.httpResponse = res;
    }

    public static Response createUploadResponse(HttpResponse res) {
        String message = null;
        String error = null;

        int code = res.getStatusLine().getStatusCode();

        if (code != 200) {
            error = getErrorMessage(res, code);
        } else {
            try {
                message = EntityUtils.toString(res.getEntity(), "UTF-8");
            } catch (IOException e) {
                // The code stays 200 but error is set, so isOK returns false and needRetry returns
                // true.
                error = e.getMessage();
            }
        }

        return new Response(res, code, error, message);
    }

    private static String getErrorMessage(HttpResponse res, int code) {
        String error = null;
        try {
        	// Codes 201 to 399, such as 302, read no body and leave error null; isOK is still
        	// false because the code is not 200.
        	if(code >= 400) {
        		error = EntityUtils.toString(res.getEntity(), "UTF-8");
        	}
        } catch (Exception e) {
            if (code >= 400) {
                error = e.getMessage();
            }
        }
        return error;
    }

    public static Response createBaseResponse(HttpResponse res) {
        String error = null;
        int code = res.getStatusLine().getStatusCode();
        if (code != 200) {
        	error = getErrorMessage(res, code);
        }
        return new Response(res, code, error, null);
    }

}
