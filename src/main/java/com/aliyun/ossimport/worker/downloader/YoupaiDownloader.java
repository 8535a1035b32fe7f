/*
 * Reads files and their metadata from an UpYun storage endpoint using plain URLConnection requests
 * signed by the UpYun helper. toUrl builds each request URL from the configured domain and the
 * prefixed path. Every request carries a Date header, an Authorization header from client.sign and
 * a zero Content-Length. Size and modify time both come from getMeta, so each of those calls sends
 * one full request. I/O failures are logged with the domain and path and reported as null.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.common.UpYun;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class YoupaiDownloader implements Downloader {

    private Protocol.CloudConfig config = null;
    private UpYun client = null;

    public YoupaiDownloader(Protocol.CloudConfig config) {
        LogPrint.info("new upyun downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
        this.config = config;
        // The helper is built from the bucket, access id and secret key, and it supplies the date
        // string, path formatting and signature for every request below.
        client = new UpYun(config.getBucket(), config.getAccessId(), config.getSecretKey());
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        ObjectMetadata meta = getMeta(relativePath);
        // Null when the request failed or the response had no Last-Modified value.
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
            // The URL and the signature use the same formatted prefixed path, so a change to one
            // must be made to the other too.
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            conn.setUseCaches(false);
            conn.setRequestProperty("Date", client.getGMTDate());
            conn.setRequestProperty("Authorization", client.sign(conn, client.formatPath(config.getPrefix() + relativePath), 0));
            conn.setRequestProperty("Content-Length", "0");
            // No method is set, so this is a GET, the URLConnection default. Only the response
            // headers are used here; the body is dropped by closing the connection.
            ObjectMetadata meta = MetaBuilder.build(conn.getHeaderFields(), config);
            ((HttpURLConnection) conn).disconnect();
            // The metadata is built from response headers only, and the connection is disconnected
            // before returning.
            return meta;
        } catch (IOException e) {
            LogPrint.error("Upyun get meta failed, domain:" + config.getDomain() + " relativePath:" + relativePath + " Exception:" + StringUtils.getStackTrace(e));
        }

        return null;
    }

    @Override
    public Data getData(String relativePath) {
        try {
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            conn.setUseCaches(false);
            conn.setRequestProperty("Date", client.getGMTDate());
            conn.setRequestProperty("Authorization", client.sign(conn, client.formatPath(config.getPrefix() + relativePath), 0));
            conn.setRequestProperty("Content-Length", "0");
            // The connection is handed over before any call here sends the request, so the headers
            // set above still apply; DataBuilder builds the Data from it.
            return DataBuilder.build(conn, config);
        } catch (IOException e) {
            LogPrint.error("Upyun get inputstream failed, domain:" + config.getDomain() + " relativePath:" + relativePath + " Exception:" + StringUtils.getStackTrace(e));
        }

        return null;
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        try {
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            conn.setUseCaches(false);
            conn.setRequestProperty("Date", client.getGMTDate());
            conn.setRequestProperty("Authorization", client.sign(conn, client.formatPath(config.getPrefix() + relativePath), 0));
            conn.setRequestProperty("Content-Length", "0");
            // HTTP ranges include both ends: start 100 and end 199 give "bytes=100-199", which is
            // 100 bytes. The Range header is added after signing and is not an argument to sign.
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            return DataBuilder.build(conn, config);
        } catch (IOException e) {
            LogPrint.error("Upyun get inputstream failed, domain:" + config.getDomain() + " relativePath:" + relativePath + " Exception:" + StringUtils.getStackTrace(e));
        }

        return null;
    }

    private String toUrl(String relativePath) {
        return (config.getDomain().startsWith("http") ? "" : "http://") + config.getDomain() + client.formatPath(config.getPrefix() + relativePath);
    }

}
