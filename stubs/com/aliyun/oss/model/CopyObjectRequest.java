// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

public class CopyObjectRequest {
    private final String sourceBucketName, sourceKey, destinationBucketName, destinationKey;
    private ObjectMetadata newObjectMetadata;

    public CopyObjectRequest(String sourceBucketName, String sourceKey, String destinationBucketName, String destinationKey) {
        this.sourceBucketName = sourceBucketName;
        this.sourceKey = sourceKey;
        this.destinationBucketName = destinationBucketName;
        this.destinationKey = destinationKey;
    }

    public String getSourceBucketName() { return sourceBucketName; }
    public String getSourceKey() { return sourceKey; }
    public String getDestinationBucketName() { return destinationBucketName; }
    public String getDestinationKey() { return destinationKey; }
    /** When set, replaces the metadata instead of copying the source's. */
    public ObjectMetadata getNewObjectMetadata() { return newObjectMetadata; }
    public void setNewObjectMetadata(ObjectMetadata meta) { this.newObjectMetadata = meta; }
}
