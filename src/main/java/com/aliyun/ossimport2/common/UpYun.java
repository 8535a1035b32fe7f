/*
 * Signs UpYun REST requests and reads directory listings over plain HTTP. The constructor keeps
 * only the MD5 hex of the password, which sign places after the method, URI, Date header and
 * length before hashing the whole string. readDir sets the Date header before it signs, because
 * sign reads that header back from the connection; the reply is then split into FolderItem rows.
 */
package com.aliyun.ossimport2.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * Client of UpYun's REST API: signs requests and lists directories.
 */
public class UpYun {
	private static final String API_DOMAIN = "v0.api.upyun.com";

	private String bucket;
	private String operator;
	private String password;

	public UpYun(String bucket, String operator, String password) {
		this.bucket = bucket;
		this.operator = operator;
		this.password = DigestUtils.md5Hex(password);
	}

	public String getGMTDate() {
		// A new formatter on each call means no SimpleDateFormat is shared, since that class is
		// not thread-safe; Locale.US keeps day and month names in English whatever the default
		// locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	/**
	 * The Authorization value: "UpYun operator:md5(METHOD&uri&date&length&md5(password))".
	 */
	public String sign(URLConnection conn, String uri, long length) {
		String method = conn instanceof HttpURLConnection ? ((HttpURLConnection) conn).getRequestMethod() : "GET";
		String sign = method + "&" + uri + "&" + conn.getRequestProperty("Date") + "&" + length + "&" + password;
		return "UpYun " + operator + ":" + DigestUtils.md5Hex(sign);
	}

	/**
	 * "/bucket/path": the path inside the bucket, always with one leading separator.
	 */
	public String formatPath(String path) {
		// Every leading slash is stripped, so "a/b", "/a/b" and "//a/b" in bucket "bk" all give
		// "/bk/a/b".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return "/" + bucket + "/" + path;
	}

	/**
	 * Lists one directory: each line of the answer is "name\ttype\tsize\ttime", type "F" for a
	 * folder, time in seconds.
	 */
	public List<FolderItem> readDir(String path) throws IOException {
		String uri = formatPath(path);
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + API_DOMAIN + uri).openConnection();
		conn.setRequestProperty("Date", getGMTDate());
		// A listing is a GET with no body, so the signed length is 0.
		conn.setRequestProperty("Authorization", sign(conn, uri, 0L));
		if (conn.getResponseCode() != 200) {
			throw new IOException("upyun read dir failed, path:" + uri + " code:" + conn.getResponseCode());
		}
		List<FolderItem> items = new ArrayList<FolderItem>();
		InputStream in = conn.getInputStream();
		try {
			for (String line : IOUtils.toString(in, "UTF-8").split("\n")) {
				String[] cols = line.split("\t");
				// Rows without exactly four columns, such as blank lines, are skipped; a
				// non-numeric size or time throws NumberFormatException out of readDir after the
				// stream is closed.
				if (cols.length == 4) {
					items.add(new FolderItem(cols));
				}
			}
		} finally {
			in.close();
		}
		return items;
	}

	public static class FolderItem {
		public String name;
		public String type;
		public long size;
		public Date date;

		FolderItem(String[] cols) {
			name = cols[0];
			type = "F".equals(cols[1]) ? "Folder" : "File";
			size = Long.parseLong(cols[2]);
			date = new Date(Long.parseLong(cols[3]) * 1000L);
		}
	}
}
