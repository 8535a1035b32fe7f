/*
 * Reads objects from an OSS bucket through one OSSClient, which the constructor builds and which
 * is shut down when the instance is finalized. Each method forms the key as prefix plus relative
 * path. It then fetches metadata for size, modification time or the full ObjectMetadata, or gets
 * the object, whole or by byte range, and wraps its content with DataBuilder. OSSException and
 * ClientException are logged and turned into a null result.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;

import java.util.ArrayList;
import java.util.List;

public class OssDownloader implements Downloader {

    private Protocol.CloudConfig config = null;
    private OSSClient client = null;

    public OssDownloader(Protocol.CloudConfig config) {
        // Only the logged copy has its secrets cleared. The config kept in the field keeps them
        // for the client.
        LogPrint.info("new oss downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());

        this.config = config;

        ClientConfiguration conf = new ClientConfiguration();
        List<String> cnameExcludeList = new ArrayList<String>();
        String excludeItem = config.getDomain().replaceFirst("https://", "").replaceFirst("http://", "").replaceAll("/$", "");
        cnameExcludeList.add(excludeItem);
        // Listing the endpoint's own host as excluded stops the client from treating it as a
        // custom CNAME domain, so the bucket is still addressed by the usual endpoint rules.
        conf.setCnameExcludeList(cnameExcludeList);
        client = new OSSClient(config.getDomain(), config.getAccessId(), config.getSecretKey(), conf);
    }
    @Override
    protected void finalize() throws Throwable{
        if (client != null) {
            client.shutdown();
        }
        super.finalize();
    }
    private String toObjectKey(String relativePath) {
        return new StringBuilder().append(config.getPrefix()).append(relativePath).toString();
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            // Fetches only the object's metadata, not its content, and turns Last-Modified into
            // epoch milliseconds.
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            return meta.getLastModified().getTime();
        } catch (OSSException | ClientException e) {
            e.printStackTrace();
            LogPrint.error("Oss get last modify time failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            return meta.getContentLength();
        } catch (OSSException | ClientException e) {
            e.printStackTrace();
            LogPrint.error("Oss get last size failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            // The OSS metadata is already the type the interface returns, so it is passed through
            // without MetaBuilder, unlike in the other cloud downloaders.
            return client.getObjectMetadata(config.getBucket(), key);
        } catch (OSSException | ClientException e) {
            e.printStackTrace();
            LogPrint.error("Oss get meta failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            OSSObject object = client.getObject(config.getBucket(), key);
            return DataBuilder.build(object);
        } catch (OSSException | ClientException e) {
            LogPrint.error("Oss get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        GetObjectRequest getObjectRequest = new GetObjectRequest(config.getBucket(), key);
        // Limits the GET to the start..end byte range, so a large object can be transferred in
        // parts.
        getObjectRequest.setRange(start, end);
        try {
            OSSObject object = client.getObject(getObjectRequest);
            return DataBuilder.build(object);
        } catch (OSSException | ClientException e) {
            LogPrint.error("Oss get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }
}
