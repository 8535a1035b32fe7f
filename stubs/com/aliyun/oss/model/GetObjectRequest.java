// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

public class GetObjectRequest {
    private final String bucketName, key;
    private long[] range;

    public GetObjectRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() { return bucketName; }
    public String getKey() { return key; }
    /** Inclusive byte range; end -1 reads to the end, start -1 reads the last 'end' bytes. */
    public void setRange(long start, long end) { range = new long[] { start, end }; }
    public long[] getRange() { return range; }
}
