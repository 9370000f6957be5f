/*
 * Sends HTTP requests through one HttpClient shared by a single Client instance, both created once
 * when the class loads. GET-style calls build a Response from the status line and leave a 200 body
 * to the caller. Multipart POSTs put the text parameters and then a file or stream part named
 * file, and return a Response that has already read its body. Header values from a StringMap are
 * copied onto each request as text.
 */
package com.pingan.iobs.sdk.http;

import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.repkg.org.apache.http.HttpResponse;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.HttpClient;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.config.RequestConfig;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.methods.HttpGet;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.methods.HttpPost;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.ContentType;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.mime.HttpMultipartMode;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.mime.content.AbstractContentBody;
import com.pingan.iobs.sdk.repkg.org.apache.http.entity.mime.content.InputStreamBody;
import com.pingan.iobs.sdk.repkg.org.apache.http.impl.client.HttpClients;
import com.pingan.iobs.sdk.util.StringMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class Client {

    public final static String ContentTypeHeader = "Content-Type";
    public final static String DefaultMime = "application/octet-stream";
    public final static String JsonMime = "application/json";
    public final static String FormMime = "application/x-www-form-urlencoded";
    //HttpClient 线程安全
    private static HttpClient httpClient;
    private static Client client;

    static {
    	// Waits at most 30,000 ms (30 s) for a pooled connection and allows 1,800,000 ms (30 min)
    	// of socket inactivity, so long uploads and downloads are not cut off early.
    	RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(30 * 1000).setSocketTimeout(30*60*1000).build();
        httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
        client = new Client();
    }

    private Client() {
    }

    public static Client getInstance() {
        return client;
    }

    /**
     * Joins the SDK string, then OS name, architecture and version in parentheses, then Java/
     * followed by the runtime version.
     */
    private static String userAgent() {
        String javaVersion = "Java/" + System.getProperty("java.version");
        String sys = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version");
        String sdk = "QiniuJava/6.1.9";
        return sdk + " (" + sys + ")" + " " + javaVersion;
    }

    public Response get(String url) throws IOBSException {
        return get(url, new StringMap());
    }

    public Response delete(String url) throws IOBSException {
        return delete(url, new StringMap());
    }

    /**
     * Sends a GET to the URL; each header value becomes text by string concatenation, so a null
     * value is sent as the text null.
     */
    public Response delete(String url, StringMap headers) throws IOBSException {
        final HttpGet get = new HttpGet(url);
        if (headers != null) {
            headers.forEach(new StringMap.Consumer() {
                public void accept(String key, Object value) {
                    get.addHeader(key, value + "");
                }
            });
        }
        try {
            // Built before the release below, which would cut off an error body not yet read.
            return Response.createBaseResponse(httpClient.execute(get));
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            // Runs on success and on IOException alike, returning the connection to the pool once
            // the Response holds what it needs.
            get.releaseConnection();
        }
    }

    /**
     * The connection is released here only when execution fails; on success it stays held so a 200
     * body, left unread by createBaseResponse, can be streamed through
     * Response.downloadFileStream, and it is freed only once that stream is fully read or closed.
     */
    public Response get(String url, StringMap headers) throws IOBSException {
        final HttpGet get = new HttpGet(url);
        if (headers != null) {
            headers.forEach(new StringMap.Consumer() {
                public void accept(String key, Object value) {
                    get.addHeader(key, value + "");
                }
            });
        }
        HttpResponse res;
        try {
            res = httpClient.execute(get);
        } catch (IOException e) {
            get.releaseConnection();
            throw new IOBSException(e);
        }
        return Response.createBaseResponse(res);
    }

    public Response post(String url, File file, StringMap params) throws IOBSException {
        return post(url, file, null, params);
    }

    public Response post(String url, File file, StringMap headers, StringMap params) throws IOBSException {
        return send(url, headers, params, file);
    }

    /**
     * Called only when the caller passes headers, so a request sent with null headers carries no
     * User-Agent; addHeader appends, so a User-Agent given by the caller is sent alongside this
     * one rather than replaced.
     */
    private void addHeaders(final HttpPost httpPost, StringMap headers) {
        headers.forEach(new StringMap.Consumer() {
            public void accept(String key, Object value) {
                httpPost.addHeader(key, value + "");
            }
        });
        httpPost.addHeader("User-Agent", userAgent());
    }

    /**
     * 构造HttpEntity
     */
    private void addParams(HttpPost httpPost, StringMap params, File file) {
        MultipartEntityBuilder entityBuilder = getMultipartEntityBuilder(params);
        // A null file sends only the text parameters; otherwise the file follows them as a binary
        // part named file.
        if(file != null) {
        	entityBuilder.addBinaryBody("file",file);
        }
        httpPost.setEntity(entityBuilder.build());
    }

    /**
     * Returns a builder that already holds every parameter as a text part, so callers add the
     * payload part after them; null params give a builder with no parts yet.
     */
    private MultipartEntityBuilder getMultipartEntityBuilder(StringMap params) {
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // Parts are encoded in browser-compatible mode with UTF-8.
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.setCharset(Charset.forName("UTF-8"));
        if(params != null) {
        	params.forEach(new StringMap.Consumer() {
        		public void accept(String key, Object value) {
        			// Without its own content type a text part is sent as ISO-8859-1.
        			entityBuilder.addTextBody(key, value + "", ContentType.TEXT_PLAIN.withCharset("UTF-8"));
        		}
        	});
        }
        return entityBuilder;
    }

    /**
     * Applies the same mode and charset to a builder the caller supplies, but adds the text parts
     * without an explicit content type.
     */
    private void setBaseEntityBuilderParams(StringMap params, MultipartEntityBuilder entityBuilder) {
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        entityBuilder.setCharset(Charset.forName("UTF-8"));
        if (params != null) {
            params.forEach(new StringMap.Consumer() {
                public void accept(String key, Object value) {
                    entityBuilder.addTextBody(key, value + "");
                }
            });
        }
    }

    /**
     * Headers, parameters and file are all set before execution; an IOException becomes
     * IOBSException, while an HTTP error status comes back as a Response, not an exception.
     */
    public Response send(String url, StringMap headers, StringMap params, File file) throws IOBSException {
        final HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
            addHeaders(httpPost, headers);
        }
        addParams(httpPost, params, file);
        try {
            // Built before the release below, which would cut off a body not yet read.
            return Response.createUploadResponse(httpClient.execute(httpPost));
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            httpPost.releaseConnection();
        }
    }
    
    
    /**
     * From here on this call owns the stream: it is closed after the request whether the upload
     * succeeds or fails.
     */
    public Response post(String url, InputStream ins, String fileName, long length, StringMap params) throws IOBSException {
        return post(url,ins, fileName, length, null, params);
    }
    
    private Response post(String url, InputStream ins, String fileName, long length, StringMap headers,
            StringMap params) throws IOBSException {
        return send(url,ins,fileName,length,headers,params);
    }
    
    private Response send(String url, InputStream ins, String fileName, long length, StringMap headers, StringMap params) throws IOBSException {
        final HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
            addHeaders(httpPost, headers);
        }
        addParams(httpPost, params, ins, fileName, length);
        try {
            return Response.createUploadResponse(httpClient.execute(httpPost));
        } catch (IOException e) {
            throw new IOBSException(e);
        } finally {
            httpPost.releaseConnection();
            // Runs after the connection is released, so the stream is closed only once the request
            // no longer reads from it.
            closeIns(ins);
        }
    }
    
    /**
     * A failure on close is ignored, so it cannot replace the Response or the exception already
     * leaving send.
     */
    private void closeIns(InputStream ins){
    	if (ins != null){
    		try {
				ins.close();
			} catch (IOException e) {
			}
    	}
    }

	private void addParams(HttpPost httpPost, StringMap params, InputStream ins, String fileName, final long length) {
		 MultipartEntityBuilder entityBuilder = getMultipartEntityBuilder(params);
		 // A null name is replaced by iobs.tmp so the part still carries a filename.
		 if (fileName==null){
			 fileName = "iobs.tmp";
		 }
		 AbstractContentBody inputBody = buildInputStreamBody(ins,fileName,length);
		 entityBuilder.addPart("file", inputBody);
		 httpPost.setEntity(entityBuilder.build());
	}

	/**
	 * InputStreamBody otherwise reports an unknown length; returning the caller's length lets the
	 * multipart entity report a total length, so length should equal the number of bytes the
	 * stream yields.
	 */
	private AbstractContentBody buildInputStreamBody(InputStream ins, String fileName, final long length) {
		return new InputStreamBody(ins,fileName){
 			@Override
 			public long getContentLength() {
 				return length;
 			}
 		};
	}
   
}
