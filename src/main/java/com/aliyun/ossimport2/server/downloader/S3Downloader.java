/*
 * Reads objects from an S3-compatible service through an AmazonS3 client whose endpoint is set to
 * the configured domain. Each method forms the key as prefix plus relative path. It then asks for
 * object metadata, meaning size, modification time or the full metadata converted to the OSS type.
 * Otherwise it gets the object, whole or by byte range, and wraps it with DataBuilder. Any
 * AmazonClientException is logged and the method returns null.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;
import com.aliyun.ossimport2.server.data.MetaBuilder;
import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

public class S3Downloader implements Downloader {

    private Protocol.CloudConfig config = null;
    private AmazonS3 client = null;

    public S3Downloader(Protocol.CloudConfig config) {
        LogPrint.info("new s3 downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());

        this.config = config;
        // An anonymous class supplies the credentials, reading the access id and secret key from
        // the config on each call.
        AWSCredentials credentials = new AWSCredentials() {

            @Override
            public String getAWSSecretKey() {
                return config.getSecretKey();
            }
            @Override
            public String getAWSAccessKeyId() {
                return config.getAccessId();
            }
        };

        // Default client settings are used. Unlike the Ks3 and Qiniu downloaders, no read timeout
        // from GlobalConfig is applied here.
        final ClientConfiguration s3Config = new ClientConfiguration();
        client = new AmazonS3Client(credentials,s3Config);
        // Replaces the client's default endpoint with the configured domain, after the client has
        // been constructed.
        client.setEndpoint(config.getDomain());
    }

    /**
     * No separator is added: prefix "logs/" and path "x.gz" give "logs/x.gz".
     */
    private String toObjectKey(String relativePath) {
        return new StringBuilder().append(config.getPrefix()).append(relativePath).toString();
    }


    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(),key);
            // Last-Modified as epoch milliseconds.
            return meta.getLastModified().getTime();
        } catch (AmazonClientException e) {
            e.printStackTrace();
            LogPrint.error("S3 get last modify time failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(),key);
            return meta.getContentLength();
        }catch (AmazonClientException e) {
            e.printStackTrace();
            LogPrint.error("S3 get last size failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    /**
     * The return type is fully qualified because the AWS ObjectMetadata imported above has the
     * same simple name. MetaBuilder converts the AWS type into the OSS one.
     */
    @Override
    public com.aliyun.oss.model.ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(),key);
            return MetaBuilder.build(meta);
        } catch (AmazonClientException e) {
            e.printStackTrace();
            LogPrint.error("S3 get meta failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            S3Object object = client.getObject(config.getBucket(),key);
            return DataBuilder.build(object);
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        GetObjectRequest getObjectRequest = new GetObjectRequest(config.getBucket(),key);
        // Limits the GET to the start..end byte range, so one part of a large object can be read
        // at a time.
        getObjectRequest.setRange(start,end);
        try {
            S3Object object = client.getObject(getObjectRequest);
            return DataBuilder.build(object);
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }
}
