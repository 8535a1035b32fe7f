/*
 * Reads objects from a KS3 bucket through one Ks3 client that the constructor builds. Each method
 * turns the relative path into a key by putting the configured prefix in front. It then sends a
 * HEAD request for size, modification time or metadata, or a GET for the content, whole or by byte
 * range. Client failures are logged and returned as null rather than thrown, so callers must check
 * every result.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;
import com.aliyun.ossimport2.server.data.MetaBuilder;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;

public class Ks3Downloader implements Downloader {

    private Protocol.CloudConfig config = null;
    private Ks3Client client = null;

    public Ks3Downloader(Protocol.CloudConfig config) {
        // The logged config has the access id and secret key cleared, so neither one reaches the
        // log. The config stored in the field and passed to the client below still carries them.
        LogPrint.info("new ks3 downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());

        this.config = config;

        Ks3ClientConfig ks3Config = new Ks3ClientConfig();
        ks3Config.setEndpoint(config.getDomain());
        // Requests go over plain HTTP with path-style addressing, so the bucket goes in the URL
        // path after the endpoint rather than in the host name.
        ks3Config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
        ks3Config.setPathStyleAccess(true);
        HttpClientConfig httpConfig = new HttpClientConfig();
        // The one read timeout setting limits both how long a connection may take and how long
        // each socket read may wait.
        httpConfig.setConnectionTimeOut(GlobalConfig.getReadTimeout());
        httpConfig.setSocketTimeOut(GlobalConfig.getReadTimeout());
        ks3Config.setHttpClientConfig(httpConfig);

        client = new Ks3Client(config.getAccessId(), config.getSecretKey(), ks3Config);
    }

    /**
     * Prefix and relative path are joined with no separator, so a prefix meant as a folder must
     * end in '/'. Prefix "data/" and path "a.txt" give key "data/a.txt", while prefix "data" gives
     * "dataa.txt".
     */
    private String toObjectKey(String relativePath) {
        return new StringBuilder().append(config.getPrefix()).append(relativePath).toString();
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            HeadObjectRequest request = new HeadObjectRequest(config.getBucket(),key);
            HeadObjectResult result = client.headObject(request);
            // The size comes from the HEAD response's content length in bytes, and no body is
            // fetched.
            return result.getObjectMetadata().getContentLength();
        }catch (Ks3ClientException e) {
            e.printStackTrace();
            LogPrint.error("Ks3 get last size failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            HeadObjectRequest request = new HeadObjectRequest(config.getBucket(),key);
            HeadObjectResult result = client.headObject(request);
            // Converts the object's Last-Modified date to milliseconds since the epoch.
            return result.getObjectMetadata().getLastModified().getTime();
        } catch (Ks3ClientException e) {
            e.printStackTrace();
            LogPrint.error("Ks3 get last modify time failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            HeadObjectRequest request = new HeadObjectRequest(config.getBucket(),key);
            HeadObjectResult result = client.headObject(request);
            // MetaBuilder converts the KS3 metadata into the OSS ObjectMetadata type that the
            // interface returns.
            return MetaBuilder.build(result.getObjectMetadata());
        } catch (Ks3ClientException e) {
            e.printStackTrace();
            LogPrint.error("Ks3 get last meta failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            GetObjectResult result = client.getObject(config.getBucket(),key);
            // DataBuilder wraps the content stream of the GET response. Only Ks3ClientException is
            // turned into null here.
            return DataBuilder.build(result.getObject());
        } catch (Ks3ClientException e) {
            LogPrint.error("Ks3 get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        GetObjectRequest request = new GetObjectRequest(config.getBucket(),key);
        // Limits the GET to the byte range from start to end, so a large object can be fetched in
        // parts.
        request.setRange(start,end);
        try {
            GetObjectResult result=client.getObject(request);
            return DataBuilder.build(result.getObject());
        } catch (Ks3ClientException e) {
            LogPrint.error("Ks3 get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }
}
