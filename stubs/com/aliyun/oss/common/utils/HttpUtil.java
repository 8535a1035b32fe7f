// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpUtil {
    /** RFC 3986 style: space as %20, '*' as %2A, '~' kept. */
    public static String urlEncode(String value, String encoding) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, encoding).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("unsupported encoding: " + encoding, e);
        }
    }
}
