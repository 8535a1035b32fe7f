/*
 * Converts metadata from several storage SDK types, a local file, an HTTP header map and a JSON
 * stat reply into a fresh OSS ObjectMetadata. DataBuilder uses the SDK, file and header-map
 * overloads. Most converters set Content-Length and copy optional fields only when present, so
 * absent values stay unset. Every build overload ends with setServerSideEncryption, so one system
 * property can request AES256; buildCos(headers) gets this through build(headers), but
 * buildCos(String) does not. Date objects are rendered with a per-thread GMT formatter.
 */
package com.aliyun.ossimport2.server.data;

import com.aliyun.oss.common.utils.DateUtil;
import com.aliyun.oss.internal.Mimetypes;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.qiniu.storage.model.FileInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class MetaBuilder {
	/**
	 * English locale keeps day and month names fixed whatever the default locale is. The time zone
	 * is forced to GMT below. One formatter per thread, as SimpleDateFormat is not thread-safe.
	 */
	private static ThreadLocal<DateFormat> format = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			// The pattern gives HTTP-style dates; for example, a Date at epoch 0 formats as Thu,
			// 01 Jan 1970 00:00:00 GMT.
			DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			return dateFormat;
		}
	};
	
	/**
	 * Stored as a raw header rather than through setContentLength. Every converter except
	 * buildCos(String) sets the length this way.
	 */
	private static void setContentLength(com.aliyun.oss.model.ObjectMetadata ossMeta, long length) {
		ossMeta.setHeader("Content-Length", length);
	}
	
	private static void setServerSideEncryption(com.aliyun.oss.model.ObjectMetadata ossMeta) {
		// This is opt-in through the JVM system property server_side_encryption. The comparison
		// ignores case, so TRUE or True also enable AES256, and an absent property counts as
		// false.
		String flag = System.getProperty("server_side_encryption", "false");
        if (flag.toLowerCase().equals("true")) {
        	ossMeta.setServerSideEncryption("AES256");
        }
	}
	
	/**
	 * Copies only length, type, encoding, disposition, ETag, last-modified and the user metadata
	 * map; cache-control, language and expires are not read from bosMeta.
	 */
	public static com.aliyun.oss.model.ObjectMetadata build(com.baidubce.services.bos.model.ObjectMetadata bosMeta) {
		com.aliyun.oss.model.ObjectMetadata meta = new com.aliyun.oss.model.ObjectMetadata();
		setContentLength(meta, bosMeta.getContentLength());
		if (bosMeta.getContentType() != null) {
			meta.setContentType(bosMeta.getContentType());
		}
		if (bosMeta.getContentEncoding() != null) {
			meta.setContentEncoding(bosMeta.getContentEncoding());
		}
		if (bosMeta.getContentDisposition() != null) {
			meta.setContentDisposition(bosMeta.getContentDisposition());
		}
		if (bosMeta.getETag() != null) {
			meta.setHeader("ETag", bosMeta.getETag());
		}
		if (bosMeta.getLastModified() != null) {
			meta.setLastModified(bosMeta.getLastModified());
		}
		meta.setUserMetadata(bosMeta.getUserMetadata());
		setServerSideEncryption(meta);
		return meta;
	}
	
	/**
	 * Copies field by field into a new instance, so any header not handled below is not carried
	 * over.
	 */
	public static com.aliyun.oss.model.ObjectMetadata build(com.aliyun.oss.model.ObjectMetadata ossMeta) {
		com.aliyun.oss.model.ObjectMetadata meta = new com.aliyun.oss.model.ObjectMetadata();
		setContentLength(meta, ossMeta.getContentLength());
		if (ossMeta.getContentType() != null) {
			meta.setContentType(ossMeta.getContentType());
		}
		if (ossMeta.getContentEncoding() != null) {
			meta.setContentEncoding(ossMeta.getContentEncoding());
		}
		if (ossMeta.getContentDisposition() != null) {
			meta.setContentDisposition(ossMeta.getContentDisposition());
		}
		// Content-Language has no typed getter in use here, so it is read from the raw header map
		// by its exact key.
		if (ossMeta.getRawMetadata().get("Content-Language") != null) {
			meta.setHeader("Content-Language", ossMeta.getRawMetadata().get("Content-Language"));
		}
		if (ossMeta.getETag() != null) {
			meta.setHeader("ETag", ossMeta.getETag());
		}
		if (ossMeta.getCacheControl() != null) {
			meta.setCacheControl(ossMeta.getCacheControl());
		}
		// Expires is copied as its raw header text instead of being reparsed, which keeps the
		// original form.
		if (ossMeta.getRawExpiresValue() != null) {
			meta.setHeader("Expires", ossMeta.getRawExpiresValue());
		}
		if (ossMeta.getLastModified() != null) {
			meta.setLastModified(ossMeta.getLastModified());
		}
		meta.setUserMetadata(ossMeta.getUserMetadata());
		setServerSideEncryption(meta);
		return meta;
	}
	
	public static com.aliyun.oss.model.ObjectMetadata build(com.amazonaws.services.s3.model.ObjectMetadata s3Meta) {
		com.aliyun.oss.model.ObjectMetadata meta = new com.aliyun.oss.model.ObjectMetadata();
		setContentLength(meta, s3Meta.getContentLength());
		if (s3Meta.getContentType() != null) {
			meta.setContentType(s3Meta.getContentType());
		}
		if (s3Meta.getContentEncoding() != null) {
			meta.setContentEncoding(s3Meta.getContentEncoding());
		}
		if (s3Meta.getContentDisposition() != null) {
			meta.setContentDisposition(s3Meta.getContentDisposition());
		}
		if (s3Meta.getRawMetadata().get("Content-Language") != null) {
			meta.setHeader("Content-Language", s3Meta.getRawMetadata().get("Content-Language"));
		}
		if (s3Meta.getETag() != null) {
			meta.setHeader("ETag", s3Meta.getETag());
		}
		if (s3Meta.getCacheControl() != null) {
			meta.setCacheControl(s3Meta.getCacheControl());
		}
		// The value is a Date here, so it is rendered as text through the thread-local formatter.
		if (s3Meta.getExpirationTime() != null) {
			meta.setHeader("Expires", format.get().format(s3Meta.getExpirationTime()));
		}
		if (s3Meta.getLastModified() != null) {
			meta.setLastModified(s3Meta.getLastModified());
		}
		meta.setUserMetadata(s3Meta.getUserMetadata());
		setServerSideEncryption(meta);
		return meta;
	}
	
	public static com.aliyun.oss.model.ObjectMetadata build(com.ksyun.ks3.dto.ObjectMetadata ks3Meta) {
		com.aliyun.oss.model.ObjectMetadata meta = new com.aliyun.oss.model.ObjectMetadata();
		setContentLength(meta, ks3Meta.getContentLength());
		if (ks3Meta.getContentType() != null) {
			meta.setContentType(ks3Meta.getContentType());
		}
		if (ks3Meta.getContentEncoding() != null) {
			meta.setContentEncoding(ks3Meta.getContentEncoding());
		}
		if (ks3Meta.getContentDisposition() != null) {
			meta.setContentDisposition(ks3Meta.getContentDisposition());
		}
		if (ks3Meta.getRawMetadata().get("Content-Language") != null) {
			meta.setHeader("Content-Language", ks3Meta.getRawMetadata().get("Content-Language"));
		}
		if (ks3Meta.getETag() != null) {
			meta.setHeader("ETag", ks3Meta.getETag());
		}
		if (ks3Meta.getCacheControl() != null) {
			meta.setCacheControl(ks3Meta.getCacheControl());
		}
		if (ks3Meta.getHttpExpiresDate() != null) {
			meta.setHeader("Expires", format.get().format(ks3Meta.getHttpExpiresDate()));
		}
		if (ks3Meta.getLastModified() != null) {
			meta.setLastModified(ks3Meta.getLastModified());
		}
		// Keys that start with the SDK's userMetaPrefix have that prefix cut off, and other keys
		// are added unchanged. Entries are merged one at a time rather than replacing the whole
		// map.
		for (Map.Entry<String, String> entry : ks3Meta.getAllUserMeta().entrySet()) {
	        if (entry.getKey().startsWith(com.ksyun.ks3.config.Constants.userMetaPrefix)) {
	        	meta.addUserMetadata(entry.getKey().substring( com.ksyun.ks3.config.Constants.userMetaPrefix.length()), entry.getValue());
	        } else {
	        	meta.addUserMetadata(entry.getKey(), entry.getValue());
	        }
		}
		
		setServerSideEncryption(meta);
		return meta;
	}
	
	/**
	 * Length, mtime and type are read from the filesystem, with Mimetypes guessing the type from
	 * the file, and no ETag is set. For a missing file File returns 0 for both length and
	 * lastModified, giving length 0 and an epoch date.
	 */
	public static com.aliyun.oss.model.ObjectMetadata build(File file) {
		com.aliyun.oss.model.ObjectMetadata meta = new com.aliyun.oss.model.ObjectMetadata();
		setContentLength(meta, file.length());
		meta.setLastModified(new Date(file.lastModified()));
		meta.setContentType(Mimetypes.getInstance().getMimetype(file));
		setServerSideEncryption(meta);
		return meta;
	}
	
	/**
	 * Works on URLConnection-style headers, where the null key holds the status line. Returns null
	 * for an empty map or for a status line not matching the 2xx pattern: HTTP/1.1 200 OK passes
	 * and HTTP/1.1 404 Not Found is rejected. With no null-key entry the status check is skipped.
	 */
	public static com.aliyun.oss.model.ObjectMetadata build(Map<String, List<String>> headers) {
		if (headers.isEmpty()) {
			LogPrint.error("headers is empty");
			return null;
		}
		if (headers.containsKey(null) && !headers.get(null).isEmpty() 
				&& !headers.get(null).get(0).matches("HTTP/\\d.\\d 2\\d\\d.*")) {
			//eg. 404
			LogPrint.error(new StringBuilder("http request failed, ").append(headers.get(null).get(0)).toString());
			return null;
		}
		com.aliyun.oss.model.ObjectMetadata meta = new com.aliyun.oss.model.ObjectMetadata();
		// Only the first value of each header is used. A non-numeric Content-Length throws
		// NumberFormatException out of this method.
		if (headers.containsKey("Content-Length") && !headers.get("Content-Length").isEmpty()) {
			setContentLength(meta, Long.valueOf(headers.get("Content-Length").get(0)));
		}
		if (headers.containsKey("Content-Type") && !headers.get("Content-Type").isEmpty()) {
			meta.setContentType(headers.get("Content-Type").get(0));
		}
		if (headers.containsKey("Content-Encoding") && !headers.get("Content-Encoding").isEmpty()) {
			meta.setContentEncoding(headers.get("Content-Encoding").get(0));
		}
		if (headers.containsKey("Content-Disposition") && !headers.get("Content-Disposition").isEmpty()) {
			meta.setContentDisposition(headers.get("Content-Disposition").get(0));
		}
		if (headers.containsKey("Content-Language") && !headers.get("Content-Language").isEmpty()) {
			meta.setHeader("Content-Language", headers.get("Content-Language").get(0));
		}
		if (headers.containsKey("ETag")) {
			meta.setHeader("ETag", headers.get("ETag").get(0));
		}
		if (headers.containsKey("Cache-Control") && !headers.get("Cache-Control").isEmpty()) {
			meta.setCacheControl(headers.get("Cache-Control").get(0));
		}
		if (headers.containsKey("Expires") && !headers.get("Expires").isEmpty()) {
			meta.setHeader("Expires", headers.get("Expires").get(0));
		}
		// An unparsable Last-Modified is logged and skipped, so the rest of the metadata is still
		// returned.
		if (headers.containsKey("Last-Modified") && !headers.get("Last-Modified").isEmpty()) {
            try {
            	Date date = DateUtil.parseRfc822Date(headers.get("Last-Modified").get(0));
            	meta.setLastModified(date);
    		} catch (Exception e) {
    			LogPrint.error(new StringBuilder("Unknow date format:").append(headers.get("Last-Modified").get(0)).toString());
    		}
		}
		setServerSideEncryption(meta);
		return meta;
	}
	
	/**
	 * putTime is divided by 10000 before being used as epoch milliseconds, so 14000000000000000
	 * becomes 1400000000000. Type and hash are set without null checks.
	 */
	public static com.aliyun.oss.model.ObjectMetadata build(FileInfo info) {
		com.aliyun.oss.model.ObjectMetadata meta = new com.aliyun.oss.model.ObjectMetadata();
		setContentLength(meta, info.fsize);
		meta.setContentType(info.mimeType);
		meta.setHeader("ETag", info.hash);
		meta.setLastModified(new Date(info.putTime / 10000));
		setServerSideEncryption(meta);
		return meta;
	}
	
	/**
	 * Prefix of user-metadata headers. Its length, 11, is what gets cut, so x-cos-meta-author
	 * becomes the key author.
	 */
	private static final String COS_META = "x-cos-meta-";
	private static final int COS_META_LEN = COS_META.length();
	
	public static com.aliyun.oss.model.ObjectMetadata buildCos(Map<String, List<String>> headers) {
		com.aliyun.oss.model.ObjectMetadata meta = build(headers);
		if (meta == null) {
			return meta;
		}
		// The null-key check skips the status-line entry, and a prefixed header that has no values
		// is stored with an empty string.
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			if (entry.getKey() != null && entry.getKey().startsWith(COS_META)) {
				String value = "";
				if (!entry.getValue().isEmpty()) {
					value = entry.getValue().get(0);
				}
				meta.addUserMetadata(entry.getKey().substring(COS_META_LEN), value);
			}
		}
		return meta;
	}
	
	/**
	 * Parses a JSON stat reply. code must be 0, and data.filesize, data.mtime and
	 * data.custom_headers must be present; mtime is in seconds, so 1700000000 becomes
	 * 1700000000000 ms. A missing key or wrong type throws inside the try and returns null, but
	 * malformed JSON fails during construction before the try and propagates.
	 */
	public static com.aliyun.oss.model.ObjectMetadata buildCos(String info) {
		com.aliyun.oss.model.ObjectMetadata meta = new com.aliyun.oss.model.ObjectMetadata();
		JSONObject statFileJson = new JSONObject(info);
		try {
			int code = statFileJson.getInt("code");
			if (code != 0) {
				LogPrint.error(new StringBuilder("cos get meta failed, errorcode:").append(String.valueOf(code)).append(" ").append(info).toString());
				return null;
			}
			long length = statFileJson.getJSONObject("data").getLong("filesize");
			meta.setContentLength(length);
			long ts = statFileJson.getJSONObject("data").getLong("mtime");
			meta.setLastModified(new Date(ts * 1000));
			
			JSONObject customHeadersJson = statFileJson.getJSONObject("data").getJSONObject("custom_headers");
			if (customHeadersJson.has("Cache-Control")) {
				meta.setCacheControl(customHeadersJson.getString("Cache-Control"));
			}
			if (customHeadersJson.has("Content-Language")) {
				meta.setHeader("Content-Language", customHeadersJson.getString("Content-Language"));
			}
			if (customHeadersJson.has("Content-Disposition")) {
				meta.setContentDisposition(customHeadersJson.getString("Content-Disposition"));
			}
			if (customHeadersJson.has("Content-Type")) {
				meta.setContentType(customHeadersJson.getString("Content-Type"));
			}
			if (customHeadersJson.has("Content-Encoding")) {
				meta.setContentEncoding(customHeadersJson.getString("Content-Encoding"));
			}
			//x-cos-meta-*
			for (Object obj : customHeadersJson.keySet()) {
				// Runs after the fixed headers, and only keys with the prefix become user
				// metadata, with the prefix removed.
				String key = obj.toString();
				if (key.startsWith(COS_META)) {
					meta.addUserMetadata(key.substring(COS_META_LEN), customHeadersJson.getString(key));
				}
			}
		} catch(Exception e) {
			LogPrint.error(new StringBuilder("cos get meta failed, Exception:").append(e).toString());
			return null;
		}
		return meta;
	}
}
