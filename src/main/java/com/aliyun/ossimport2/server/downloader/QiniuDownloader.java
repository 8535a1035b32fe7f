/*
 * Reads objects from a Qiniu bucket in two ways. Content and full metadata go over HTTP. A private
 * download URL is formed from the normalized domain plus the encoded key, signed with Auth, and
 * then fetched with a GET or a HEAD. Size and modification time come from BucketManager.stat by
 * default, or from getMeta's HEAD headers when the qiniu_use_http_header system property is
 * "true". Failures are logged and returned as null.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.common.utils.HttpUtil;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;
import com.aliyun.ossimport2.server.data.MetaBuilder;
import com.qiniu.common.QiniuException;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.util.Auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class QiniuDownloader implements Downloader {

    /**
     * This field is static, so it is read once when the class loads and applies to every instance.
     * Later changes to the property have no effect.
     */
    private static boolean useHttpHeader = System.getProperty("qiniu_use_http_header", "false").equals("true");

    private Protocol.CloudConfig config = null;
    private Auth auth = null;
    private BucketManager bucketManager = null;
    private String domain = null;

    public QiniuDownloader(Protocol.CloudConfig config) {
        LogPrint.info("new qiniu downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());

        this.config = config;
        domain = new StringBuilder()
                .append(config.getDomain().startsWith("http") ? "" : "http://")
                .append(config.getDomain())
                .append(config.getDomain().endsWith("/") ? "" : "/").toString();
        auth = Auth.create(config.getAccessId(), config.getSecretKey());
        bucketManager = new BucketManager(auth);
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        if (!useHttpHeader) {
            String key = new StringBuilder().append(config.getPrefix()).append(relativePath).toString();
            try {
                FileInfo info = bucketManager.stat(config.getBucket(), key);
                // Integer division drops the last four digits of putTime, e.g. 15000000000000000
                // becomes 1500000000000. The result is returned as the modification time in place
                // of the Last-Modified value that the HEAD branch uses.
                return info.putTime / 10000;
            } catch (QiniuException e) {
                e.printStackTrace();
                LogPrint.error("Qiniu get size failed, bucket:" + config.getBucket() + " key:" + key + " Msg:" + e);
                return null;
            }
        } else {
            // HEAD path. A failed request already gives null from getMeta, which is passed on, as
            // does an answer without Last-Modified.
            ObjectMetadata meta = getMeta(relativePath);
            if (meta == null || meta.getLastModified() == null) {
                return null;
            }
            return meta.getLastModified().getTime();
        }
    }

    @Override
    public Long getSize(String relativePath) {
        if (!useHttpHeader) {
            String key = new StringBuilder().append(config.getPrefix()).append(relativePath).toString();
            try {
                FileInfo info = bucketManager.stat(config.getBucket(), key);
                // fsize is the object size from the stat call, and no content is fetched.
                return info.fsize;
            } catch (QiniuException e) {
                e.printStackTrace();
                LogPrint.error("Qiniu get size failed, bucket:" + config.getBucket() + " key:" + key + " Msg:" + e);
                return null;
            }
        } else {
            ObjectMetadata meta = getMeta(relativePath);
            if (meta == null) {
                return null;
            }
            // The size is taken from the Content-Length header of the HEAD response.
            return meta.getContentLength();
        }
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        try {
            final String signedUrl = auth.privateDownloadUrl(toUrl(relativePath));
            final URL url = new URL(signedUrl);
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 设置请求方法
            conn.setRequestMethod("HEAD");
            // The timeouts must be set before getHeaderFields, because that call is what sends the
            // HEAD request and reads the response headers.
            conn.setConnectTimeout(GlobalConfig.getReadTimeout());
            conn.setReadTimeout(GlobalConfig.getReadTimeout());
            return MetaBuilder.build(conn.getHeaderFields());
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Qiniu get inputstream failed, bucket:" + config.getBucket() + " key:" + config.getPrefix() + relativePath + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        try {
            final String signedUrl = auth.privateDownloadUrl(toUrl(relativePath));
            final URL url = new URL(signedUrl);
            final URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getReadTimeout());
            conn.setReadTimeout(GlobalConfig.getReadTimeout());
            // This method never opens the connection; its timeouts are set before it is handed to
            // DataBuilder.
            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Qiniu get inputstream failed, bucket:" + config.getBucket() + " key:" + config.getPrefix() + relativePath + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        try {
            final String signedUrl = auth.privateDownloadUrl(toUrl(relativePath));
            final URL url = new URL(signedUrl);
            final URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getReadTimeout());
            conn.setReadTimeout(GlobalConfig.getReadTimeout());
            // Sets an HTTP Range header, whose two ends are both inclusive: start 0 and end 99
            // give "bytes=0-99", the first 100 bytes. The header must be set before the connection
            // is opened, because URLConnection refuses request properties after that.
            conn.setRequestProperty("Range", new StringBuilder().append("bytes=").append(start).append("-").append(end).toString());
            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Qiniu get inputstream failed, bucket:" + config.getBucket() + " key:" + config.getPrefix() + relativePath + " Exception:" + e);
            return null;
        }
    }

    private String toUrl(String relativePath) throws UnsupportedEncodingException {
        return new StringBuilder().append(domain).append(encodeKey(config.getPrefix() + relativePath)).toString();
    }

    /**
     * Encodes each '/'-separated segment on its own with UTF-8 URL encoding, so the slashes stay
     * as path separators. String.split drops trailing empty segments, so trailing slashes are
     * counted and added back: "a/b//" splits into "a" and "b", then gets "//" appended. Slashes
     * inside the key, as in "a//b", survive as an empty segment.
     */
    private static String encodeKey(String relativePath) {
        final StringBuffer resultUri = new StringBuffer();
        final String[] keys = relativePath.split("/");
        resultUri.append(HttpUtil.urlEncode(keys[0], "utf-8"));
        for (int i = 1; i < keys.length; i++) {
            resultUri.append("/").append(HttpUtil.urlEncode(keys[i], "utf-8"));
        }
        if (relativePath.endsWith("/")) {
            for (int i = relativePath.length() - 1; i >= 0 && relativePath.charAt(i) == '/'; i--) {
                resultUri.append("/");
            }
        }
        return resultUri.toString();
    }
}
