/*
 * Sets the common contract for source readers: paths come without host, bucket or prefix, and a
 * null result means failure, which DownloaderImpl retries.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.server.data.Data;

public interface Downloader {
	// relativePath不带host/bucket信息，也不带前缀信息
	public Long getLastModifyTime(String relativePath);    // 返回文件最后修改时间
	public Long getSize(String relativePath);              // 返回文件大小
	public ObjectMetadata getMeta(String relativePath);
	public Data getData(String relativePath);
	public Data getData(String relativePath, long start, long end);
}
