// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

public class UploadPartResult {
    private final PartETag partETag;

    public UploadPartResult(PartETag partETag) { this.partETag = partETag; }

    public PartETag getPartETag() { return partETag; }
}
