/*
 * Gives callers one entry point for uploads, downloads and deletes: each call checks its
 * arguments, gets an upload token from Auth when none is given, and delegates to the upload,
 * download or delete manager. Most methods turn failures into a Response instead of throwing: an
 * AuthException caught at this level gives 401, while a failed check or another caught exception
 * gives 400. The URL-returning methods throw IOBSException instead. The check helpers return the
 * first problem found as a message, or null when all pass.
 */
package com.pingan.iobs.sdk.service;

import com.pingan.iobs.sdk.auth.AuthException;
import com.pingan.iobs.sdk.common.IOBSException;
import com.pingan.iobs.sdk.model.Response;
import com.pingan.iobs.sdk.storage.DeleteManager;
import com.pingan.iobs.sdk.storage.DownloadManager;
import com.pingan.iobs.sdk.storage.UploadManager;
import com.pingan.iobs.sdk.util.Auth;
import com.pingan.iobs.sdk.util.StringUtils;

import java.io.File;
import java.io.InputStream;

public class IobsService {
	private DownloadManager downloadManager;

	private UploadManager uploadManager;
	private DeleteManager deleteManager;
	
	public IobsService() {
		this.downloadManager = new DownloadManager();
		uploadManager = new UploadManager();
		deleteManager = new DeleteManager();
	}

	/**
	 * A token failure answers 401 here; failures inside the token-taking overload, including bad
	 * arguments, answer 400.
	 */
	public Response upload(String bucket, String key, File f) {
		try{
			String token = Auth.newUpToken(bucket,key);
			return upload(bucket,key,f,token);
		}catch(AuthException ae){
			ae.printStackTrace();
			return new Response(401,ae.getMessage());
		}
	}
	
	public Response upload(String bucket, String key, File f, String upToken) {
		try {
			// check arguments
			String m = checkUploadArgs(f, bucket, key, upToken);
			// Checks run bucket, key, token, then file, and the first failure wins: a null bucket
			// with a null file returns 400 with no bucket.
			if (!StringUtils.isNullOrEmpty(m)) {
				return new Response(400, m);
			}

			return uploadManager.put(f, bucket, key, upToken);
		} catch (Exception e) {
			// Any exception from the upload, runtime ones included, is printed and returned as 400
			// with its message, which may be null.
			e.printStackTrace();
			return new Response(400,e.getMessage());
		}
	}

	public Response upload(String bucket,String key,File f,String persistentOps,String persistentNotifyUrl) {
		try{
			String upToken = Auth.newUpToken(bucket,key);
			return upload(bucket,key,f,upToken,persistentOps,persistentNotifyUrl);
		}catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401,ae.getMessage());
		}
	}
	
	public Response upload(String bucket, String key, File f,  String upToken, String persistentOps, String persistentNotifyUrl) {
		try{
			// check arguments
			String m = checkUploadArgs(f, bucket, key, upToken);
			if (!StringUtils.isNullOrEmpty(m)) {
				return new Response(400, m); // invalid args
			}
			return uploadManager.put(f, bucket, key, upToken, persistentOps, persistentNotifyUrl);
		}catch(Exception e){
			e.printStackTrace();
			return new Response(400,e.getMessage());
		}
	}

	public Response uploadStream(String bucket, String objectName, InputStream ins, String fileName, String upToken, long contentLength) {
		try{
			// The stream and length are not checked here. A null stream or wrong length reaches
			// the HTTP layer, and what it throws comes back as 400.
			String m = checkBaseArgs(bucket, objectName, upToken);
			if (!StringUtils.isNullOrEmpty(m)) {
				return new Response(400, m);
			}

			return uploadManager.putStream(bucket, objectName, ins, fileName, upToken, contentLength);
		}catch(Exception e){
			e.printStackTrace();
			return new Response(400,e.getMessage());
		}
	}
	
	/**
	 * The token is made from bucket and object name before any argument check, so a missing bucket
	 * can fail first in Auth and answer 401.
	 */
	public Response uploadStream(String bucket, String objectName,
			InputStream ins, String fileName, long contentLength) {
		try {
			String upToken = Auth.newUpToken(bucket, objectName);
			return uploadStream(bucket, objectName, ins, fileName, upToken,contentLength);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	}
	
	public Response uploadStream(String bucket, String key, InputStream ins,
			String fileName, String upToken, long contentLength,
			String persistentOps, String persistentNotifyUrl) {
		try{
			String m = checkBaseArgs(bucket, key, upToken);
			if (!StringUtils.isNullOrEmpty(m)) {
				return new Response(400, m); // invalid args
			}
			return uploadManager.putStream(bucket,key,ins,fileName,upToken,contentLength,persistentOps,persistentNotifyUrl);
		}catch(Exception e){
			e.printStackTrace();
			return new Response(400,e.getMessage());
		}
	}
	
	public Response uploadStream(String bucket, String key, InputStream ins, String fileName,
			long contentLength, String persistentOps,
			String persistentNotifyUrl) {
		try {
			String upToken = Auth.newUpToken(bucket,key);
			return uploadStream(bucket, key, ins, fileName, upToken, contentLength, persistentOps, persistentNotifyUrl);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		}
	}
	
	// Download the file use the outer link
	public Response downloadPublicRs(String bucketName, String objectName) {
		try {
			// Only bucket and key are checked, since this path takes no token.
			String m = checkBucketAndKeyArgs(bucketName, objectName);
			if (!StringUtils.isNullOrEmpty(m)) {
				return new Response(400, m);
			}
			return downloadManager.downloadPublic(bucketName,objectName);
		} catch (Exception e) {
			e.printStackTrace();
			return new Response(400, e.getMessage());
		}
	}
	
	public Response downloadPrivateRs(String bucketName, String objectName) {
		try {
			String m = checkBucketAndKeyArgs(bucketName, objectName);
			if (!StringUtils.isNullOrEmpty(m)) {
				return new Response(400, m);
			}
			return downloadManager.downloadPrivate(bucketName, objectName);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return new Response(400, e.getMessage());
		}
	}
	
	// 获取base download link
	public String downloadBaseUrl(String bucketName, String objectName) {
		return downloadBaseUrl(bucketName, objectName, null);
	}
	// 获取base download link
	public String downloadBaseUrl(String bucketName, String objectName,
			String attname) {
		// No argument check and no catch: anything unchecked the download manager throws reaches
		// the caller.
		return downloadManager.downloadPublicUrl(bucketName, objectName,
				attname);
	}
	
	public String downloadAuthedUrl(String bucketName, String objectName)
			throws IOBSException {
		return downloadAuthedUrl(bucketName, objectName, null);
	}

	// 获取授权下载链接
	public String downloadAuthedUrl(String bucketName, String objectName, String attname) throws IOBSException {
		try {
			// An AuthException from building the signed URL is wrapped, so callers see only
			// IOBSException from this method.
			return downloadManager.generateSignedUrl(bucketName,objectName,attname);
		} catch (AuthException e) {
			throw new IOBSException(e);
		}
	}
	
	// 下载外链渠道的文件
	public Response download(String url){
		try {
			// Only IOBSException becomes 400; a runtime exception from the manager reaches the
			// caller.
			return downloadManager.download(url);
		} catch (IOBSException e) {
			return new Response(400, e.getMessage());
		}
	}
	
	// delete data to obs
	public Response delete(String bucketName, String objectName) {
		try {
			String m = checkBucketAndKeyArgs(bucketName, objectName);
			if (!StringUtils.isNullOrEmpty(m)) {
				return new Response(400, m);
			}
			return deleteManager.delete(bucketName, objectName);
		} catch (AuthException ae) {
			ae.printStackTrace();
			return new Response(401, ae.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return new Response(400, e.getMessage());
		}
	}
	
	public String deleteAuthedUrl(String bucketName, String objectName)
			throws IOBSException {
		// Every exception, checked or not, is wrapped in IOBSException, unlike downloadAuthedUrl,
		// which wraps only AuthException.
		try {
			return deleteManager.generateSignedUrl(bucketName,objectName);
		} catch (Exception e) {
			throw new IOBSException(e);
		}
	}
	
	// 使用外链删除文件
	public Response delete(String urlString) {
		try {
			// The URL is passed on unchecked, and only IOBSException becomes 400, as in
			// download(String).
			return deleteManager.delete(urlString);
		} catch (IOBSException e) {
			return new Response(400, e.getMessage());
		}
	}
	
	/**
	 * Returns null when both are present, otherwise the message for the first one missing.
	 */
	private String checkBucketAndKeyArgs(String bucketName,
			String objectName) {
		String m = null;
		if (StringUtils.isNullOrEmpty(bucketName)) {
			m = "no bucket";
		} else if (StringUtils.isNullOrEmpty(objectName)) {
			m = "no key";
		}
		return m;
	}
	
	private String checkBaseArgs(String bucketName, String objectName,
			String upToken) {
		String m = checkBucketAndKeyArgs(bucketName, objectName);
		if (StringUtils.isNullOrEmpty(m)) {
			// The token is tested only after bucket and key pass, so an earlier message is never
			// overwritten; an empty token fails the same as null.
			if (upToken == null || upToken.equals("")) {
				m = "no token";
			}
		}
		return m;
	}

	private  String checkUploadArgs(File f, String bucketName,
			String objectName, String upToken) {
		String m = checkBaseArgs(bucketName, objectName, upToken);
		if (StringUtils.isNullOrEmpty(m)) {
			// The file is only tested for null here; whether it exists or can be read is left to
			// the upload.
			if (f == null) {
				m = "no input data";
			}
		}
		return m;
	}
}
