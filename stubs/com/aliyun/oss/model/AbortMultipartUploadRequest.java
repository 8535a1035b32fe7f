// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

public class AbortMultipartUploadRequest {
    private final String bucketName, key, uploadId;

    public AbortMultipartUploadRequest(String bucketName, String key, String uploadId) {
        this.bucketName = bucketName;
        this.key = key;
        this.uploadId = uploadId;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    public String getUploadId() { return uploadId; }
}
