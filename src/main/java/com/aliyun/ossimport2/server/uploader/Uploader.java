/*
 * Contract for writing a Downloader's source object to cloud storage and reading back the size,
 * modification time and metadata of stored objects.
 */
package com.aliyun.ossimport2.server.uploader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.downloader.Downloader;

public interface Uploader {
	/**
	 * 上传文件
	 */
	public boolean upload(Downloader downloader, String cloudPath); 
	
	public Long getLastModifyTime(String cloudRelativePath);
	
	public Long getSize(String cloudRelativePath);
	
	public ObjectMetadata getMeta(String cloudRelativePath);
	
	
	public Protocol.CloudConfig getConfig();
}
