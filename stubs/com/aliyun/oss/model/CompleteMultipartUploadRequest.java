// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

import java.util.List;

/**
 * Fields are final with no setters in this stub, whereas the SDK class also offers setters such as
 * setPartETags.
 */
public class CompleteMultipartUploadRequest {
    private final String bucketName, key, uploadId;
    private final List<PartETag> partETags;

    public CompleteMultipartUploadRequest(String bucketName, String key, String uploadId, List<PartETag> partETags) {
        this.bucketName = bucketName;
        this.key = key;
        this.uploadId = uploadId;
        this.partETags = partETags;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    public String getUploadId() { return uploadId; }
    public List<PartETag> getPartETags() { return partETags; }
}
