// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss.model;

import java.io.InputStream;

public class OSSObject {
    private final InputStream content;
    private final ObjectMetadata metadata;

    public OSSObject(InputStream content, ObjectMetadata metadata) {
        this.content = content;
        this.metadata = metadata;
    }

    public InputStream getObjectContent() { return content; }
    public ObjectMetadata getObjectMetadata() { return metadata; }
}
