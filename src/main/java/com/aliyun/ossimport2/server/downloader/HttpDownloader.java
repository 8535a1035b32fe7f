/*
 * Reads files from an HTTP server by joining the configured domain and the relative path into a
 * URL. Metadata comes from a HEAD request whose header map MetaBuilder converts, and size and
 * modify time are derived from that metadata. getData opens a connection, with a Range header in
 * the ranged form, and hands it to DataBuilder. An IOException is logged and turned into null, and
 * a main method prints the headers of a two-byte range request as a manual check.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;
import com.aliyun.ossimport2.server.data.MetaBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * HTTP下载
 * 
 *
 */
public class HttpDownloader implements Downloader {
	private Protocol.HttpConfig config = null;

	public HttpDownloader(Protocol.HttpConfig config) {
		this.config = config;
	}

	@Override
	public Long getLastModifyTime(String relativePath) {
		ObjectMetadata meta = getMeta(relativePath);
		// Last-Modified may be absent, so a null Date also yields null instead of throwing.
		if (meta != null && meta.getLastModified() != null) {
			return meta.getLastModified().getTime();
		}
		return null;
	}

	@Override
	public Long getSize(String relativePath) {
		ObjectMetadata meta = getMeta(relativePath);
		if (meta != null) {
			return meta.getContentLength();
		}
		return null;
	}
	
	@Override
	public ObjectMetadata getMeta(String relativePath) {
		try {
			URL url = new URL(toUrl(relativePath));
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			// HEAD asks only for headers, so no body is transferred for a metadata lookup.
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(GlobalConfig.getReadTimeout());
			conn.setReadTimeout(GlobalConfig.getReadTimeout());
			return MetaBuilder.build(conn.getHeaderFields());
		} catch (IOException e) {
			e.printStackTrace();
			LogPrint.error("Http get meta failed, domain:"+config.getDomain()+" relativePaht:"+relativePath+" Exception:"+e);
			return null;
		}
	}

	@Override
	public Data getData(String relativePath) {
		try {
			URL url = new URL(toUrl(relativePath));
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(GlobalConfig.getReadTimeout());
			conn.setReadTimeout(GlobalConfig.getReadTimeout());
			// DataBuilder receives the connection with its timeouts set but not yet explicitly
			// connected.
			return DataBuilder.build(conn);
		} catch (IOException e) {
			e.printStackTrace();
			LogPrint.error("Http get inputstream failed, domain:"+config.getDomain()+" relativePaht:"+relativePath+" Exception:"+e);
			return null;
		}
	}

	@Override
	public Data getData(String relativePath, long start, long end) {
		try {
			URL url = new URL(toUrl(relativePath));
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(GlobalConfig.getReadTimeout());
			conn.setReadTimeout(GlobalConfig.getReadTimeout());
			// start 0 and end 99 give the header "bytes=0-99", which in HTTP names 100 bytes
			// because both ends are inclusive.
			conn.setRequestProperty("Range", new StringBuilder("bytes=").append(start).append("-").append(end).toString());
			return DataBuilder.build(conn);
		} catch (IOException e) {
			e.printStackTrace();
			LogPrint.error("Http get inputstream failed, domain:"+config.getDomain()+" relativePath:"+relativePath+" Exception:"+e);
			return null;
		}
	}
	
	private String toUrl(String relativePath) {
		StringBuilder sb = new StringBuilder();
		sb.append(config.getDomain().startsWith("http") ? "" : "http://").append(config.getDomain()).append(relativePath);
		return sb.toString();
	}
	
	
	
	/**
	 * Requests the first two bytes of a fixed page and prints each header's name, value count and
	 * first value.
	 */
	public static void main(String args[]) throws IOException {
	 
		URL url = new URL("http://www.baidu.com");
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(GlobalConfig.getReadTimeout());
		conn.setReadTimeout(GlobalConfig.getReadTimeout());
		conn.setRequestProperty("Range", "bytes=0-1");
		
		Map<String, List<String>> map = conn.getHeaderFields();  
		
		for(Map.Entry<String, List<String>> entry : map.entrySet()) {
		    System.out.println(entry.getKey() + ":" + entry.getValue().size() + ":" + entry.getValue().get(0));
		}
		// The null key holds the status line, and the regex checks for a 2xx status such as
		// "HTTP/1.1 206 Partial Content".
		System.out.println(map.get(null).get(0).matches("HTTP/\\d.\\d 2\\d\\d .*"));
	}
}
