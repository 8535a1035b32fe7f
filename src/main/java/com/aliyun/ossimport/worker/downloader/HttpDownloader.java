/*
 * Reads source objects over plain HTTP for the import worker, resolving each relative path against
 * the configured domain through toUrl. Metadata comes from a HEAD request, and MetaBuilder turns
 * its response headers into OSS metadata. The size and modification-time lookups each call
 * getMeta, so every lookup costs one HEAD request. Whole and ranged reads open a GET connection
 * and hand it to DataBuilder. An IOException at any step is logged and reported as null rather
 * than thrown, so callers must check every result for null.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader implements Downloader
{
    /**
     * Protected, so it is visible to subclasses and the package. Here only its target OSS settings
     * are used, and they are handed to MetaBuilder and DataBuilder.
     */
    protected Protocol.TaskConfig taskConfig = null;
    private Protocol.HttpConfig httpConfig = null;

    public HttpDownloader(Protocol.TaskConfig taskConfig)
    {
        this.taskConfig = taskConfig;
        this.httpConfig = taskConfig.getHttpConfig();
        LogPrint.info("new http downloader, config:" + this.httpConfig);
    }

    /**
     * Returns null when the HEAD request fails or the built metadata has no modification date;
     * otherwise it returns epoch milliseconds from that date.
     */
    @Override
    public Long getLastModifyTime(String relativePath)
    {
        ObjectMetadata meta = getMeta(relativePath);
        if (meta != null && meta.getLastModified() != null) {
            return meta.getLastModified().getTime();
        }
        return null;
    }

    /**
     * The content length comes from the same HEAD-based metadata, so a failed request yields null
     * rather than zero.
     */
    @Override
    public Long getSize(String relativePath)
    {
        ObjectMetadata meta = getMeta(relativePath);
        if (meta != null) {
            return meta.getContentLength();
        }
        return null;
    }

    /**
     * Any status other than 200 is turned into an IOException. That puts it in the same catch as
     * connection and timeout errors, which logs and returns null.
     */
    @Override
    public ObjectMetadata getMeta(String relativePath)
    {
        try{
            URL url = new URL(toUrl(relativePath));
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // HEAD asks only for headers, so no body is transferred.
            conn.setRequestMethod("HEAD");
            // Connecting and each read share the worker-wide socket timeout. The connection's
            // default of zero would wait with no limit.
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            // A missing object or an error status gives no metadata.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + conn.getResponseCode());
            }
            return MetaBuilder.build(conn.getHeaderFields(), taskConfig.getTargetOssConfig());
        }catch(IOException e){
            LogPrint.error("Http get meta failed, domain:" + this.httpConfig.getDomain()
            +" relativePaht:" + relativePath + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Opens a plain GET connection and leaves reading the response to DataBuilder. An IOException
     * from URL building, opening or DataBuilder itself is logged and gives null.
     */
    @Override
    public Data getData(String relativePath)
    {
        try{
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            return DataBuilder.build(conn, taskConfig.getTargetOssConfig());
        }catch(IOException e){
            LogPrint.error("Http get inputstream failed, domain:" + this.httpConfig.getDomain()
            +" relativePaht:" + relativePath + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Both bounds of an HTTP Range header are inclusive, so start 0 and end 1023 request the first
     * 1024 bytes. The values go to the server unchanged, so they must already be valid offsets.
     */
    @Override
    public Data getData(String relativePath, long start, long end)
    {
        try{
            URL url = new URL(toUrl(relativePath));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            /**
             * bytes=x-y 以及 bytes=x-
             */
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            return DataBuilder.build(conn, taskConfig.getTargetOssConfig());
        }catch(IOException e){
            LogPrint.error("Http get inputstream failed, domain:" + this.httpConfig.getDomain()
            +" relativePath:" + relativePath + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    protected String toUrl(String relativePath)
    {
        String scheme = (this.httpConfig.getDomain().startsWith("http") ? "" : "http://");
        return scheme + this.httpConfig.getDomain() + relativePath;
    }
}
