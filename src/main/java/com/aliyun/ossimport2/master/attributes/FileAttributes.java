/*
 * Pairs an entry name with another BasicFileAttributes object, forwarding every attribute query
 * unchanged to that delegate; only name() is answered locally. This lets a name travel with
 * attributes from any source, such as CloudFileAttributes.
 */
package com.aliyun.ossimport2.master.attributes;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class FileAttributes implements BasicFileAttributes {
	String name;
	/**
	 * Must be non-null, since each forwarding method calls it without a check.
	 */
	BasicFileAttributes delegator;
	
	public FileAttributes(String name, BasicFileAttributes delegator) {
		this.name = name;
		this.delegator = delegator;
	}
	
	public String name() {
		return name;
	}

	@Override
	public FileTime creationTime() {
		return delegator.creationTime();
	}

	@Override
	public Object fileKey() {
		return delegator.fileKey();
	}

	@Override
	public boolean isDirectory() {
		return delegator.isDirectory();
	}

	@Override
	public boolean isOther() {
		return delegator.isOther();
	}

	@Override
	public boolean isRegularFile() {
		return delegator.isRegularFile();
	}

	@Override
	public boolean isSymbolicLink() {
		return delegator.isSymbolicLink();
	}

	@Override
	public FileTime lastAccessTime() {
		return delegator.lastAccessTime();
	}

	@Override
	public FileTime lastModifiedTime() {
		return delegator.lastModifiedTime();
	}

	@Override
	public long size() {
		return delegator.size();
	}
}
