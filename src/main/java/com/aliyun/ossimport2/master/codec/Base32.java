/*
 * Encodes a string to Base32 text and back through one shared commons-codec encoder, converting
 * bytes with the platform default charset.
 */
package com.aliyun.ossimport2.master.codec;

public class Base32 {
	static org.apache.commons.codec.binary.Base32 base32 = new org.apache.commons.codec.binary.Base32();
	
	public static String encode(String s)
	{
		byte[] b = s.getBytes();
		return base32.encodeAsString(b);
	}
	
	public static String decode(String s)
	{
		byte[] b = base32.decode(s);
		return new String(b);
	}
}
