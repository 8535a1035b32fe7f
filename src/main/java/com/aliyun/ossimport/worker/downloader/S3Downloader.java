/*
 * Reads objects and their metadata from an S3-compatible bucket through the AWS SDK client. A
 * relative path becomes a key by putting the configured prefix in front of it. The constructor
 * builds one client from the config's credentials and domain, and every later call reuses that
 * client and config. Each metadata method sends its own metadata request, so asking for both size
 * and modify time costs two round trips. SDK failures are logged with the bucket and key and
 * returned as null instead of being thrown.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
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

    public S3Downloader(final Protocol.CloudConfig config) {
        // Logs a copy of the config with the access id and secret key cleared, so credentials stay
        // out of the log while the stored config keeps them.
        LogPrint.info("new s3 downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
        this.config = config;

        // Credentials are read from the captured config on each call, not copied into the
        // credentials object.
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

        ClientConfiguration s3Config = new ClientConfiguration();
        client = new AmazonS3Client(credentials, s3Config);
        // The endpoint comes from the config's domain, so any host that speaks the S3 API can be
        // the source.
        client.setEndpoint(config.getDomain());
    }

    private String toObjectKey(String relativePath) {
        // Plain concatenation with no separator added: prefix "data/" and path "a/b.txt" give key
        // "data/a/b.txt", while prefix "data" would give "dataa/b.txt".
        return config.getPrefix() + relativePath;
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);

        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            // Converts the object's Last-Modified date to epoch milliseconds.
            return meta.getLastModified().getTime();
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get last modify time failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
        }

        return null;
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);

        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            return meta.getContentLength();
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get last size failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
        }

        return null;
    }

    @Override
    public com.aliyun.oss.model.ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);

        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            return MetaBuilder.build(meta, config);
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get meta failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
        }

        return null;
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);

        try {
            S3Object object = client.getObject(config.getBucket(), key);
            // The whole object is fetched and DataBuilder wraps the response together with the
            // config.
            return DataBuilder.build(object, config);
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
        }

        return null;
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        GetObjectRequest getObjectRequest = new GetObjectRequest(config.getBucket(), key);
        // Both bounds are inclusive, as in an HTTP Range header: start 0 and end 1023 request the
        // first 1024 bytes.
        getObjectRequest.setRange(start, end);

        try {
            S3Object object = client.getObject(getObjectRequest);
            return DataBuilder.build(object, config);
        } catch (AmazonClientException e) {
            LogPrint.error("S3 get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
        }

        return null;
    }

}
