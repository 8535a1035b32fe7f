// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

public class PartETag {
    private final int partNumber;
    private final String eTag;

    public PartETag(int partNumber, String eTag) {
        this.partNumber = partNumber;
        this.eTag = eTag;
    }

    public int getPartNumber() { return partNumber; }
    public String getETag() { return eTag; }
}
