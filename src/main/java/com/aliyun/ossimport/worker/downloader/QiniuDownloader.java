/*
 * Reads source objects from a Qiniu bucket over signed HTTP URLs. The constructor fixes a base URL
 * that always carries a scheme and ends in a slash. toUrl appends the prefixed key with each path
 * segment URL-encoded, and Auth signs the result before every request. Size and modification time
 * come from a BucketManager stat call, unless the task's meta mode is "head", in which case they
 * are read from the HEAD-based getMeta. Content is fetched by GET, optionally with an HTTP Range
 * header, and wrapped by DataBuilder. Failures are logged and returned as null.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.common.utils.HttpUtil;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.qiniu.common.QiniuException;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.util.Auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class QiniuDownloader implements Downloader
{
    /**
     * True only when the task's meta mode equals "head". It switches the size and time lookups
     * from stat calls to HEAD requests.
     */
    private boolean useHttpHeader = false;
    private Protocol.CloudConfig cloudConfig = null;
    private Auth auth = null;
    private BucketManager bucketManager = null;
    /**
     * Base URL with scheme and trailing slash, built once so toUrl only has to append the encoded
     * key.
     */
    private String domain = null;

    public QiniuDownloader(Protocol.TaskConfig taskConfig)
    {
        this.cloudConfig = taskConfig.getQiniuConfig();
        LogPrint.info("new qiniu downloader, config:" + this.cloudConfig.toBuilder().clearAccessId().clearSecretKey().build());
        // An exact, case-sensitive match; any other mode value selects stat calls.
        this.useHttpHeader = taskConfig.getGetObjectMetaMode().equals("head");
        this.domain = (this.cloudConfig.getDomain().startsWith("http")?"":"http://") + this.cloudConfig.getDomain() + 
                (this.cloudConfig.getDomain().endsWith("/")?"":"/");
        this.auth = Auth.create(cloudConfig.getAccessId(), cloudConfig.getSecretKey());
        this.bucketManager = new BucketManager(auth);
    }

    @Override
    public Long getLastModifyTime(String relativePath)
    {
        // Stat mode makes one BucketManager call per lookup; a QiniuException is logged and yields
        // null.
        if (!this.useHttpHeader) {
            String key = this.cloudConfig.getPrefix() + relativePath;
            try{
                FileInfo info = bucketManager.stat(this.cloudConfig.getBucket(), key);
                // putTime is in units of 100 ns; convert to milliseconds
                return info.putTime/10000;
            }catch(QiniuException e){
                LogPrint.error("Qiniu get size failed, bucket:" + this.cloudConfig.getBucket()
                + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
                return null;
            }
        }
        
        // Head mode reuses getMeta, so a failed HEAD gives null here too.
        ObjectMetadata meta = getMeta(relativePath);
        if (meta == null) {
            return null;
        }
        return meta.getLastModified().getTime();
    }

    @Override
    public Long getSize(String relativePath)
    {
        // Stat mode reads fsize, the stored size in bytes; head mode uses the content length from
        // the HEAD headers.
        if (!this.useHttpHeader) {
            String key = this.cloudConfig.getPrefix() + relativePath;
            try{
                FileInfo info = bucketManager.stat(this.cloudConfig.getBucket(), key);
                return info.fsize;
            }catch(QiniuException e){
                LogPrint.error("Qiniu get size failed, bucket:" + this.cloudConfig.getBucket()
                + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
                return null;
            }
        }
        
        ObjectMetadata meta = getMeta(relativePath);
        if (meta == null) {
            return null;
        }
        return meta.getContentLength();
    }

    /**
     * Sends HEAD to the signed URL; MetaBuilder turns the response headers into OSS metadata using
     * the source config.
     */
    @Override
    public ObjectMetadata getMeta(String relativePath)
    {
        try{
            // The plain object URL is signed with the access and secret keys held by auth before
            // it is opened.
            String signedUrl = auth.privateDownloadUrl(toUrl(relativePath));
            URL url = new URL(signedUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("HEAD"); 
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            return MetaBuilder.build(conn.getHeaderFields(), this.cloudConfig);
        }catch(IOException e){
            LogPrint.error("Qiniu get inputstream failed, bucket:" + this.cloudConfig.getBucket()
            + " key:" + cloudConfig.getPrefix()  + relativePath + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * GETs the signed URL with the worker-wide timeouts and leaves reading the response to
     * DataBuilder.
     */
    @Override
    public Data getData(String relativePath)
    {
        try{
            String signedUrl = auth.privateDownloadUrl(toUrl(relativePath));
            URL url = new URL(signedUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            return DataBuilder.build(conn, this.cloudConfig);
        }catch(IOException e){
            LogPrint.error("Qiniu get inputstream failed, bucket:" + this.cloudConfig.getBucket()
            + " key:" + cloudConfig.getPrefix() + relativePath + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * HTTP Range bounds are inclusive, so start 0 and end 499 ask for the first 500 bytes of the
     * object.
     */
    @Override
    public Data getData(String relativePath, long start, long end)
    {
        try{
            String signedUrl = auth.privateDownloadUrl(toUrl(relativePath));
            URL url = new URL(signedUrl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(GlobalConfig.getSocketTimeout());
            conn.setReadTimeout(GlobalConfig.getSocketTimeout());
            /**
             *  bytes=x-y 以及 bytes=x-
             */
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            return DataBuilder.build(conn, this.cloudConfig);
        }catch(IOException e){
            LogPrint.error("Qiniu get inputstream failed, bucket:" + this.cloudConfig.getBucket()
            + " key:" + cloudConfig.getPrefix() + relativePath + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }
    
    /**
     * The prefix is joined before encoding, so its segments are encoded as well.
     * UnsupportedEncodingException is an IOException, so each caller's catch handles it.
     */
    private String toUrl(String relativePath) throws UnsupportedEncodingException
    {
        return this.domain + encodeKey(this.cloudConfig.getPrefix() + relativePath);
    }
    
    // URL-encodes each path segment, keeping the '/' separators including trailing ones
    private static String encodeKey(String relativePath) {
        // Each segment is encoded separately so the slash separators stay literal instead of being
        // escaped.
        StringBuffer resultUri = new StringBuffer();
        // split drops trailing empty strings, so trailing slashes vanish here and are restored
        // below. Leading and doubled slashes survive as empty segments: /a//b splits into "", "a",
        // "", "b" and rejoins to /a//b.
        String[] keys = relativePath.split("/");
        resultUri.append(HttpUtil.urlEncode(keys[0], "utf-8"));
        for (int i = 1; i < keys.length; ++i) {
            resultUri.append("/").append(HttpUtil.urlEncode(keys[i], "utf-8"));
        }
        // Counts the run of trailing slashes from the end and appends one per slash. For example,
        // dir/sub// splits into dir and sub, joins to dir/sub, then gets both slashes back.
        if (relativePath.endsWith("/")) {
            for (int i = relativePath.length()-1; i >= 0 && relativePath.charAt(i) == '/'; --i) {
                resultUri.append("/");
            }
        }
        return resultUri.toString();
    }
}
