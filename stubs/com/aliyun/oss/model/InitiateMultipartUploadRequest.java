// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

public class InitiateMultipartUploadRequest {
    private final String bucketName, key;
    private final ObjectMetadata objectMetadata;

    public InitiateMultipartUploadRequest(String bucketName, String key, ObjectMetadata objectMetadata) {
        this.bucketName = bucketName;
        this.key = key;
        this.objectMetadata = objectMetadata;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    public ObjectMetadata getObjectMetadata() { return objectMetadata; }
}
