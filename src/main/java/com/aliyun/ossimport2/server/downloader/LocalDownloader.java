/*
 * Serves files from the local file system by joining the configured prefix and a relative path
 * into a file name. Every method finds the file through getRealFile. When the allow_symbolicLink
 * system property is "true", getRealFile replaces a symbolic link with its target. Size and
 * modification time return null for a file that does not exist. MetaBuilder and DataBuilder build
 * the metadata and content from the File.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;
import com.aliyun.ossimport2.server.data.MetaBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalDownloader implements Downloader {

    private Protocol.LocalConfig config = null;
    /**
     * Read once per instance from a system property. Only the exact value "true" turns it on, so
     * "TRUE" or a missing property leaves it off.
     */
    private boolean allowSymbolicLink = System.getProperty("allow_symbolicLink", "false").equals("true");

    public LocalDownloader(Protocol.LocalConfig config) {
        LogPrint.info("new local downloader, config:" + config.toString());
        this.config = config;
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        final File file = getRealFile(relativePath);
        if (!file.exists()) {
            LogPrint.error(new StringBuilder().append(config.getPrefix()).append(relativePath).append(" get last modify failed, file not exist").toString());
            return null;
        }
        // Milliseconds since the epoch, as File.lastModified gives them.
        return file.lastModified();
    }

    @Override
    public Long getSize(String relativePath) {
        final File file = getRealFile(relativePath);
        if (!file.exists()) {
            LogPrint.error(new StringBuilder().append(config.getPrefix()).append(relativePath).append(" get size failed, file not exist").toString());
            return null;
        }
        return file.length();
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        final File file = getRealFile(relativePath);
        return MetaBuilder.build(file);
    }

    @Override
    public Data getData(String relativePath) {
        final File file = getRealFile(relativePath);
        return DataBuilder.build(file);
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        final File file = getRealFile(relativePath);
        return DataBuilder.build(file, start, end);
    }

    /**
     * Prefix and relative path are joined with no separator, e.g. "/data/" and "a/b.txt" give
     * "/data/a/b.txt". If a link can't be resolved, the IOException is logged and the method falls
     * back to the unresolved path below, so callers still get a File.
     */
    private File getRealFile(String relativePath) {
        if (allowSymbolicLink) {
            final Path path = Paths.get(config.getPrefix() + relativePath);
            // 将软链转换为实际文件路径
            if (Files.isSymbolicLink(path)) {
                try {
                    return path.toRealPath().toFile();
                } catch (IOException e) {
                    LogPrint.error(new StringBuilder().append(config.getPrefix()).append(relativePath).append("read symbolicl link exception: ").append(e).toString());
                    e.printStackTrace();
                }
            }
        }
        return new File(new StringBuilder().append(config.getPrefix()).append(relativePath).toString());
    }
}
