// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

import java.util.Date;

public class SimplifiedObjectMeta {
    private final long size;
    private final Date lastModified;

    public SimplifiedObjectMeta(long size, Date lastModified) {
        this.size = size;
        this.lastModified = lastModified;
    }

    public long getSize() { return size; }
    public Date getLastModified() { return lastModified; }
}
