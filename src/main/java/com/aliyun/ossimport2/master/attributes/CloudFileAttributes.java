/*
 * Adapts an object summary from one of several cloud storage SDKs, or a raw name, size and time,
 * into the standard BasicFileAttributes view. Each constructor copies the key, size and last
 * modification time; every query then answers as a regular, non-link file whose creation and
 * access times equal that modification time.
 */
package com.aliyun.ossimport2.master.attributes;

import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.ossimport2.common.UpYun;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.qiniu.storage.model.FileInfo;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

public class CloudFileAttributes implements BasicFileAttributes {
	String name;
	long fileSize;
	FileTime modifiedTime;
	
	public CloudFileAttributes(FileInfo info) {
		name = info.key;
		fileSize = info.fsize;
		// putTime is divided by 10000 to get the milliseconds the next line expects; e.g.
		// 15000000000000000 becomes 1500000000000.
		long putTimeInMilliSeconds = info.putTime / 10000;
	    modifiedTime = FileTime.from(putTimeInMilliSeconds, TimeUnit.MILLISECONDS);
	}
	
	public CloudFileAttributes(OSSObjectSummary info) {
		name = info.getKey();
		fileSize = info.getSize();
	    // getLastModified must not be null, or getTime throws NullPointerException; the same holds
	    // for the other SDK constructors.
	    modifiedTime = FileTime.from(info.getLastModified().getTime(), TimeUnit.MILLISECONDS);
	}
	
	public CloudFileAttributes(BosObjectSummary info) {
		name = info.getKey();
		fileSize = info.getSize();
	    modifiedTime = FileTime.from(info.getLastModified().getTime(), TimeUnit.MILLISECONDS);
	}
	
	public CloudFileAttributes(Ks3ObjectSummary info) {
		name = info.getKey();
		fileSize = info.getSize();
	    modifiedTime = FileTime.from(info.getLastModified().getTime(), TimeUnit.MILLISECONDS);
	}
	
	public CloudFileAttributes(S3ObjectSummary info) {
		name = info.getKey();
		fileSize = info.getSize();
	    modifiedTime = FileTime.from(info.getLastModified().getTime(), TimeUnit.MILLISECONDS);
	}
	
	public CloudFileAttributes(UpYun.FolderItem info) {

		name = info.name;
		fileSize = info.size;
		modifiedTime = FileTime.from(info.date.getTime(), TimeUnit.MILLISECONDS);
	}
	
	public CloudFileAttributes(String name, long fileSize, FileTime modifiedTime) {
		this.name = name;
		this.fileSize = fileSize;
		this.modifiedTime = modifiedTime;
	}
	
	@Override
	public FileTime creationTime() {
		return lastModifiedTime();
	}

	@Override
	public Object fileKey() {
		// Returns null, which the interface allows when no file key is available.
		return null;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isOther() {
		return false;
	}

	/**
	 * Every instance reports a regular file, never a directory, link or other entry.
	 */
	@Override
	public boolean isRegularFile() {
		return true;
	}

	@Override
	public boolean isSymbolicLink() {
		return false;
	}

	@Override
	public FileTime lastAccessTime() {
		return lastModifiedTime();
	}

	@Override
	public FileTime lastModifiedTime() {
		return modifiedTime;
	}

	@Override
	public long size() {
		return fileSize;
	}

}
