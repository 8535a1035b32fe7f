// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

public class InitiateMultipartUploadResult {
    private final String uploadId;

    public InitiateMultipartUploadResult(String uploadId) { this.uploadId = uploadId; }

    public String getUploadId() { return uploadId; }
}
