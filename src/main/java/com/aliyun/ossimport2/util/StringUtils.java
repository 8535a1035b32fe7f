/*
 * Static helpers shared across the tool. They cover version and header constants, byte-size units,
 * stack-trace text, string joining and counting, and parsing of sizes such as "64M". There are
 * also a control-character check, an Azure Storage connection-string builder and appending text to
 * a file.
 */
package com.aliyun.ossimport2.util;

import com.aliyun.ossimport2.common.LogPrint;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class StringUtils {
	public static final String IMPORT_VERSION = "2.3.4";
    /**
     * Resolves to "ossimport2.0/2.3.4".
     */
    public static final String IMPORT_USER_AGENT = "ossimport2.0/" + IMPORT_VERSION;
    public static final String OSS_USER_META_MD5 = "md5";
    public static String HEADER_ET_PROXY_TYPE = "x-oss-proxy-tunnel-type";
    public static String HEADER_ET_PROXY_USER = "x-oss-proxy-user";
    public static String HEADER_ET_PROXY_DEST = "x-oss-proxy-destination";
    public static String HEADER_ET_PROXY_DEST_REGION = "x-oss-proxy-destination-region";
    public static String HEADER_ET_PROXY_REAL_HOST = "x-oss-proxy-realhost";
    public static String HEADER_ET_PROXY_AUTH = "x-drs-proxy-authorization";

    public static final long KB = 1024;
    public static final long MB = 1024 * 1024;
    /**
     * 1024 * 1024 * 1024 is 1073741824, which still fits in an int. TB needs the 1024L operand
     * because 2^40 would overflow int arithmetic before the value is widened to long.
     */
    public static final long GB = 1024 * 1024 * 1024;
    public static final long TB = 1024L * 1024 * 1024 * 1024;

    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   
    /**
     * ExceptionUtils renders the full printed trace, including causes, as one string.
     */
    public static String getStackTrace(Throwable throwable)
    {
        return ExceptionUtils.getStackTrace(throwable);
    }
    
    
    /*
     * 根据endpoint、账号名、账号密钥，生成用于构建 Azure Storage 客户端对象的连接串
     * */
    public static String buildAzureConnectionString(String endpoint, String accountName, String accountKey) {
        // For account "acct" the result reads
        // DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=...;EndpointSuffix=<endpoint>;
        // the protocol is always HTTPS, and endpoint fills only the suffix.
        StringBuilder storageConnectionStringBuilder = new StringBuilder();
        storageConnectionStringBuilder.append("DefaultEndpointsProtocol=https;");
        storageConnectionStringBuilder.append("AccountName=").append(accountName).append(";");
        storageConnectionStringBuilder.append("AccountKey=").append(accountKey).append(";");
        storageConnectionStringBuilder.append("EndpointSuffix=").append(endpoint).append(";");
        return storageConnectionStringBuilder.toString();
    }

    /**
     * joiner goes only between parts: join(",", "a", "b", "c") gives "a,b,c". A single part comes
     * back unchanged, no parts give an empty string, and a null part is appended as "null".
     */
    public static String join(String joiner, String... parts){
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < parts.length; i++){
            builder.append(parts[i]);
            if(i < parts.length - 1){
                builder.append(joiner);
            }
        }

        return builder.toString();
    }

    /**
     * Same output for a List, tracked with a first-item flag instead of an index; an empty list
     * gives an empty string.
     */
    public static String join(String conjunction, List<String> list)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : list)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(conjunction);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Accepts a whole number with an optional one-letter binary unit k, m, g or t in either case:
     * "10M" gives 10 * 1048576 = 10485760, and "512" gives 512. Decimals, spaces, "10KB" or an
     * empty string make Long.parseLong throw NumberFormatException. The multiplication is
     * unchecked, so 8388608T or more wraps past Long.MAX_VALUE.
     */
    public static long getBytesFromFormattedSize(String formattedSize) {
        long size = 0;
        if (formattedSize.endsWith("k") || formattedSize.endsWith("K")) {
            size = Long.parseLong(formattedSize.substring(0, formattedSize.length() - 1));
            size = size * StringUtils.KB;
        } else if (formattedSize.endsWith("m") || formattedSize.endsWith("M")) {
            size = Long.parseLong(formattedSize.substring(0, formattedSize.length() - 1));
            size = size * StringUtils.MB;
        } else if (formattedSize.endsWith("g") || formattedSize.endsWith("G")) {
            size = Long.parseLong(formattedSize.substring(0, formattedSize.length() - 1));
            size = size * StringUtils.GB;
        } else if (formattedSize.endsWith("t") || formattedSize.endsWith("T")) {
            size = Long.parseLong(formattedSize.substring(0, formattedSize.length() - 1));
            size = size * StringUtils.TB;
        } else {
            size = Long.parseLong(formattedSize);
        }
        return size;
    }

    /**
     * Only null and the zero-length string count as empty, so " " does not.
     */
    public static boolean isEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Appends to fileName, creating the file and any missing parent directories first. FileWriter
     * here uses the platform default charset. IOExceptions are logged and swallowed, so callers
     * get no signal of failure.
     */
    public static void writeFile(String fileName, String content) {
        try {
            java.io.File file = new java.io.File(fileName);
            if(!file.exists()){
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            try (FileWriter fw = new FileWriter(fileName, true)) {
                fw.write(content);
            }
        } catch (IOException e) {
            LogPrint.error("writeFile " + fileName + "exception:" + StringUtils.getStackTrace(e));
        }
    }

    /**
     * 是否包含控制字符
     * 控制字符:ASCII的前32个非打印字符0~31+127
     *
     * @param str
     * @return 是否包含
     */
    public static boolean isContainCtlStr(String str) {
        // Returns at the first char found in ctlChars, so "a\tb" is true because tab is 9. Chars
        // above 127 never match, and str must not be null.
        char[] arr = str.toCharArray();
        char[] ctlChars = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 127};
        for (int i = 0; i < arr.length; ++i) {
            char ch = arr[i];
            for (int j = 0; j < ctlChars.length; ++j) {
                if (ch == ctlChars[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * str中包含filter的个数
     *
     * @param filter
     * @param str
     * @return str中包含filter的个数
     */
    public static int filteredStrCount(String filter, String str) {
        // Counts non-overlapping matches, because each search resumes past the whole previous
        // match: "aa" in "aaaa" is found at 0 and 2, giving 2, not 3. filter must be non-empty,
        // because with length 0 the search position never advances.
        int index = -1;
        int cnt = 0;
        index = str.indexOf(filter);
        while (-1 != index) {
            ++cnt;
            index = str.indexOf(filter, index + filter.length());
        }
        return cnt;
    }
}
