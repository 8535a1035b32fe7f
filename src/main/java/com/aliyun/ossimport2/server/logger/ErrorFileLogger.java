/*
 * Records per-path failures of the download, upload and check stages, reports whether any were
 * recorded, and ends logging through close.
 */
package com.aliyun.ossimport2.server.logger;

import java.io.IOException;

public interface ErrorFileLogger {
    public void downloadFailed(String path, String detail) throws IOException;

    public void uploadFailed(String path, String detail) throws IOException;

    public void checkFailed(String path, String detail) throws IOException;

    public boolean hasError();

    public void close();
}
