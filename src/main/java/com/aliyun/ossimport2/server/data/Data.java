/*
 * Bundles an object's content stream and OSS metadata with an optional resource to release after
 * use.
 */
package com.aliyun.ossimport2.server.data;

import com.aliyun.oss.model.ObjectMetadata;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class Data {
	private InputStream content = null;
	private ObjectMetadata meta = new ObjectMetadata();
	private Closeable closer = null;
	
	/**
	 * Only the closer is closed, not the content. It is cleared after success, so a second call
	 * does nothing; an IOException is swallowed and leaves it set.
	 */
	public void close() {
		if (closer != null) {
			try{
				closer.close();
				closer = null;
			} catch(IOException e) {}
		}
	}

	public InputStream getContent() {
		return content;
	}

	public void setContent(InputStream content) {
		this.content = content;
	}

	public ObjectMetadata getMeta() {
		return meta;
	}

	public void setMeta(ObjectMetadata meta) {
		this.meta = meta;
	}

	public Closeable getCloser() {
		return closer;
	}

	public void setCloser(Closeable closer) {
		this.closer = closer;
	}
	
}
