// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

import java.io.InputStream;

public class UploadPartRequest {
    private String bucketName, key, uploadId;
    private InputStream inputStream;
    private long partSize = -1;
    private int partNumber;

    public String getBucketName() { return bucketName; }
    public void setBucketName(String bucketName) { this.bucketName = bucketName; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getUploadId() { return uploadId; }
    public void setUploadId(String uploadId) { this.uploadId = uploadId; }
    public InputStream getInputStream() { return inputStream; }
    public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }
    /** Exactly this many bytes are read from the stream; -1 (unset) reads to its end. */
    public long getPartSize() { return partSize; }
    public void setPartSize(long partSize) { this.partSize = partSize; }
    public int getPartNumber() { return partNumber; }
    public void setPartNumber(int partNumber) { this.partNumber = partNumber; }
}
