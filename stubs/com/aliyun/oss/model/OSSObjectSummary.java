// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

import java.util.Date;

/**
 * This stub takes all fields in one constructor, whereas the SDK class uses a no-argument
 * constructor and setters.
 */
public class OSSObjectSummary {
    private final String bucketName, key, eTag;
    private final long size;
    private final Date lastModified;

    public OSSObjectSummary(String bucketName, String key, String eTag, long size, Date lastModified) {
        this.bucketName = bucketName;
        this.key = key;
        this.eTag = eTag;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    public String getETag() { return eTag; }
    public long getSize() { return size; }
    public Date getLastModified() { return lastModified; }
}
