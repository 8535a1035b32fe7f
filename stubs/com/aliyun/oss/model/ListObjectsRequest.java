// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

public class ListObjectsRequest {
    private String bucketName, prefix, marker, delimiter;
    private Integer maxKeys;

    public ListObjectsRequest() {}
    public ListObjectsRequest(String bucketName) { this.bucketName = bucketName; }
    public ListObjectsRequest(String bucketName, String prefix, String marker, String delimiter, Integer maxKeys) {
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.marker = marker;
        this.delimiter = delimiter;
        this.maxKeys = maxKeys;
    }

    public String getBucketName() { return bucketName; }
    public void setBucketName(String bucketName) { this.bucketName = bucketName; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public String getMarker() { return marker; }
    public void setMarker(String marker) { this.marker = marker; }
    public String getDelimiter() { return delimiter; }
    public void setDelimiter(String delimiter) { this.delimiter = delimiter; }
    /** Null means the default of 100. */
    public Integer getMaxKeys() { return maxKeys; }
    /**
     * Stores any value, where the SDK rejects counts below 0 or above 1000 with
     * IllegalArgumentException.
     */
    public void setMaxKeys(Integer maxKeys) { this.maxKeys = maxKeys; }
}
