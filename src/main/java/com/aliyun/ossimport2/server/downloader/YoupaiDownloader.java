/*
 * Reads objects from an UpYun bucket over HTTP. Every request builds its URL from the configured
 * domain, prefix and relative path, and carries a Date header, an Authorization signature from the
 * UpYun client and an empty body. getMeta turns only the response headers into ObjectMetadata;
 * getLastModifyTime and getSize both call it, so each costs one request. The two getData overloads
 * hand the prepared connection to DataBuilder, and the ranged one adds a Range header. Every
 * IOException is logged and gives a null result.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.common.UpYun;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;
import com.aliyun.ossimport2.server.data.MetaBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class YoupaiDownloader implements Downloader {
    private Protocol.CloudConfig config = null;
    private UpYun client = null;


    public YoupaiDownloader(Protocol.CloudConfig config) {
        // The logged form of the config has its access id and secret key cleared, so the
        // credentials do not appear in the log.
        LogPrint.info("new upyun downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
        this.config = config;
        // The client holds the bucket and credentials and is reused for the signing and path
        // formatting of every request.
        this.client = new UpYun(config.getBucket(), config.getAccessId(), config.getSecretKey());
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        // Null comes back when the metadata request failed or the response had no last-modified
        // value; otherwise the result is milliseconds since the epoch.
        ObjectMetadata meta = getMeta(relativePath);
        if (meta != null && meta.getLastModified() != null) {
            return meta.getLastModified().getTime();
        }
        return null;
    }

    @Override
    public Long getSize(String relativePath) {
        ObjectMetadata meta = getMeta(relativePath);
        if (meta != null) {
            return meta.getContentLength();
        }
        return null;
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        try {
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            // The connect timeout takes the same configured value as the read timeout.
            conn.setConnectTimeout(GlobalConfig.getReadTimeout());
            conn.setReadTimeout(GlobalConfig.getReadTimeout());
            conn.setUseCaches(false);
            conn.setRequestProperty("Date", client.getGMTDate());
            // The signature covers the prefixed, formatted object path with a zero content length,
            // matching the Content-Length header set next, and it is built over the same path that
            // toUrl puts in the URL.
            conn.setRequestProperty("Authorization",
                    client.sign(
                            conn,
                            client
                                    .formatPath(
                                            config.getPrefix()
                                                    + relativePath
                                    ),
                            0L
                    ));
            conn.setRequestProperty("Content-Length", "0");

            // Only the headers are wanted, so the connection is released without reading the body.
            try {
                return MetaBuilder.build(conn.getHeaderFields());
            } finally {
                ((HttpURLConnection) conn).disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Upyun get meta failed, domain:" + config.getDomain() + " relativePath:" + relativePath + " Exception:" + e);
        }
        return null;
    }

    @Override
    public Data getData(String relativePath) {
        try {
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getReadTimeout());
            conn.setReadTimeout(GlobalConfig.getReadTimeout());
            conn.setUseCaches(false);
            conn.setRequestProperty("Date", client.getGMTDate());
            conn.setRequestProperty("Authorization",
                    client.sign(
                            conn,
                            client
                                    .formatPath(
                                            config.getPrefix()
                                                    + relativePath
                                    ),
                            0L
                    ));
            conn.setRequestProperty("Content-Length", "0");
            // Unlike getMeta, this method does not disconnect the connection, so its lifetime is
            // left to DataBuilder and the returned Data.
            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Upyun get inputstream failed, domain:" + config.getDomain() + " relativePath:" + relativePath + " Exception:" + e);
        }
        return null;
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        try {
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getReadTimeout());
            conn.setReadTimeout(GlobalConfig.getReadTimeout());
            conn.setUseCaches(false);
            conn.setRequestProperty("Date", client.getGMTDate());
            conn.setRequestProperty("Authorization",
                    client.sign(
                            conn,
                            client
                                    .formatPath(
                                            config.getPrefix()
                                                    + relativePath
                                    ),
                            0L
                    ));
            conn.setRequestProperty("Content-Length", "0");
            // Both ends of an HTTP byte range are inclusive, so a start of 0 and an end of 99 asks
            // for 100 bytes.
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            return DataBuilder.build(conn);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Upyun get inputstream failed, domain:" + config.getDomain() + " relativePath:" + relativePath + " Exception:" + e);
        }
        return null;
    }

    private String toUrl(String relativePath) {
        return (config.getDomain().startsWith("http") ? "" : "http://") +
                config.getDomain() +
                client
                        .formatPath(
                                config.getPrefix()
                                        + relativePath
                        );
    }
}
