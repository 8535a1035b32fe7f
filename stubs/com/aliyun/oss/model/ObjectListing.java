// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

import java.util.List;

public class ObjectListing {
    private final List<OSSObjectSummary> objectSummaries;
    private final List<String> commonPrefixes;
    private final String nextMarker;
    private final boolean truncated;

    public ObjectListing(List<OSSObjectSummary> objectSummaries, List<String> commonPrefixes, String nextMarker, boolean truncated) {
        this.objectSummaries = objectSummaries;
        this.commonPrefixes = commonPrefixes;
        this.nextMarker = nextMarker;
        this.truncated = truncated;
    }

    public List<OSSObjectSummary> getObjectSummaries() { return objectSummaries; }
    public List<String> getCommonPrefixes() { return commonPrefixes; }
    /** Null unless the listing is truncated. */
    public String getNextMarker() { return nextMarker; }
    public boolean isTruncated() { return truncated; }
}
