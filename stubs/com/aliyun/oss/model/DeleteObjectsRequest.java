// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

import java.util.ArrayList;
import java.util.List;

public class DeleteObjectsRequest {
    private final String bucketName;
    private List<String> keys = new ArrayList<String>();

    public DeleteObjectsRequest(String bucketName) { this.bucketName = bucketName; }

    public String getBucketName() { return bucketName; }
    public List<String> getKeys() { return keys; }
    public void setKeys(List<String> keys) { this.keys = new ArrayList<String>(keys); }
}
