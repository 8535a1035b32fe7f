/*
 * Walks a protobuf string list by index and returns null past the end. The second constructor
 * resumes at a given index, reset goes back to 0, and close does nothing.
 */
package com.aliyun.ossimport2.server.task.localimpl;

import com.aliyun.ossimport2.server.task.PathReader;
import com.google.protobuf.ProtocolStringList;

public class LocalPathReader implements PathReader {
	private int pos = 0;
	private ProtocolStringList pathList;

	public LocalPathReader(ProtocolStringList relativePathList) {
		this.pathList = relativePathList;
	}

	public LocalPathReader(ProtocolStringList relativePathList, int pos) {
		this.pathList = relativePathList;
		this.pos = pos;
	}

	@Override
	public String getNextPath() {
		if (pos < pathList.size()) {
			return pathList.get(pos++);
		} else {
			return null;
		}
	}

	@Override
	public void reset() {
		pos = 0;
	}

	@Override
	public void close() {
		// do nothing
	}
}
