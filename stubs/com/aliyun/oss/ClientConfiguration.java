// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss;

import java.util.List;

/** Accepted and ignored: the local store has no connections or DNS to configure. */
public class ClientConfiguration {
    public void setCnameExcludeList(List<String> cnameExcludeList) {}
    public void setUserAgent(String userAgent) {}
}
