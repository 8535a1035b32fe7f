/*
 * Presents a listing's sub-directory as BasicFileAttributes with fixed values: always a directory,
 * never a regular file, link or other, size 0, and timestamps at the epoch; only fileKey carries
 * the name it was built with.
 */
package com.aliyun.ossimport2.master.attributes;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * A directory entry of a listing: only its name is known.
 */
public class DirAttributes implements BasicFileAttributes {
	String name;

	public DirAttributes(String name) {
		this.name = name;
	}

	@Override
	public FileTime lastModifiedTime() {
		return FileTime.fromMillis(0);
	}

	@Override
	public FileTime lastAccessTime() {
		// Reuses lastModifiedTime so all three times stay equal.
		return lastModifiedTime();
	}

	@Override
	public FileTime creationTime() {
		return lastModifiedTime();
	}

	@Override
	public boolean isRegularFile() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean isSymbolicLink() {
		return false;
	}

	@Override
	public boolean isOther() {
		return false;
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public Object fileKey() {
		return name;
	}
}
