package com.aliyun.ossimport2.server.md5;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Feeds the digest with every byte read, so the MD5 is known once the stream is consumed.
 */
public class Md5InputStream extends FilterInputStream {
	private MessageDigest digest;

	public Md5InputStream(InputStream in, MessageDigest digest) {
		super(in);
		this.digest = digest;
	}

	public MessageDigest getDigest() {
		return digest;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			digest.update((byte) b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			digest.update(b, off, n);
		}
		return n;
	}
}
