/*
 * Stands as the Downloader for FTP sources. The constructor keeps nothing from its config and
 * every method returns null, so each lookup reports failure to its caller.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.data.Data;

/**
 * FTP下载(未实现)
 * 
 *
 */
public class FtpDownloader implements Downloader {
	/**
	 * The config argument is not stored.
	 */
	public FtpDownloader(Protocol.FtpConfig config) {
	}

	@Override
	public Long getLastModifyTime(String relativePath) {
		return null;   // 返回null
	}

	@Override
	public ObjectMetadata getMeta(String relativePath) {
		return null;  // 返回null
	}

	@Override
	public Long getSize(String cloudRelativePath) {
		return null;  // 返回null
	}
	
	@Override
	public Data getData(String relativePath) {
		return null;  // 返回null
	}

	@Override
	public Data getData(String cloudRelativePath, long start, long end) {
		return null; // 返回null
	}
}
