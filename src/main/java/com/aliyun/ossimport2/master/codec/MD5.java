package com.aliyun.ossimport2.master.codec;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {
	/**
	 * Hex MD5 of the UTF-8 bytes, e.g. for task ids and checkpoint file names.
	 */
	public static String digest(String s) {
		return DigestUtils.md5Hex(s);
	}
}
