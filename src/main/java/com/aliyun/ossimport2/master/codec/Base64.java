/*
 * Converts strings to and from URL-safe Base64 without padding or line breaks via the Qiniu
 * helper, using the platform default charset for bytes.
 */
package com.aliyun.ossimport2.master.codec;

public class Base64 {
	public static String encode(String s)
	{
		return com.qiniu.util.Base64.encodeToString(s.getBytes(),
				com.qiniu.util.Base64.NO_PADDING | com.qiniu.util.Base64.URL_SAFE | com.qiniu.util.Base64.NO_WRAP);
	}
	
	public static String decode(String s)
	{
		return new String(com.qiniu.util.Base64.decode(s, 
				com.qiniu.util.Base64.NO_PADDING | com.qiniu.util.Base64.URL_SAFE | com.qiniu.util.Base64.NO_WRAP));
	}
}
