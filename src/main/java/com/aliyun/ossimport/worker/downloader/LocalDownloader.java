/*
 * Serves source files from the local file system. Each relative path is joined to the configured
 * prefix and resolved by getRealFile. Size and modification time come straight from java.io.File
 * and are null, with an error logged, when the file is absent. Metadata and content are built by
 * MetaBuilder and DataBuilder against the target OSS config. When the task allows symbolic links,
 * a path that is itself a link is replaced by its fully resolved target first.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalDownloader implements Downloader
{
    private Protocol.TaskConfig taskConfig = null;
    private Protocol.LocalConfig localConfig = null;
    
    public LocalDownloader(Protocol.TaskConfig taskConfig)
    {
        this.taskConfig = taskConfig;
        this.localConfig = taskConfig.getLocalConfig();
        LogPrint.info("new local downloader, config:" + this.localConfig.toString());
    }
    
    /**
     * The existence check matters because File.lastModified reports 0 for a missing file, which
     * would look like a real epoch-millisecond value.
     */
    @Override
    public Long getLastModifyTime(String relativePath)
    {
        File file = getRealFile(relativePath);
        if (file.exists()) {
            return file.lastModified();
        } else {
            LogPrint.error(this.localConfig.getPrefix() + relativePath + " get last modify failed, file not exist");
            return null;
        }
    }
    
    /**
     * File.length likewise reports 0 for a missing file, which could not be told apart from an
     * empty one without the check.
     */
    @Override
    public Long getSize(String relativePath)
    {
        File file = getRealFile(relativePath);
        if (file.exists()) {
            return file.length();
        } else {
            LogPrint.error(this.localConfig.getPrefix() + relativePath + " get size failed, file not exist");
            return null;
        }
    }
    
    @Override
    public ObjectMetadata getMeta(String relativePath)
    {
        File file = getRealFile(relativePath);
        return MetaBuilder.build(file, this.taskConfig.getTargetOssConfig());
    }

    @Override
    public Data getData(String relativePath)
    {
        File file = getRealFile(relativePath);
        return DataBuilder.build(file, this.taskConfig.getTargetOssConfig());
    }

    /**
     * Start and end pass unchanged to DataBuilder along with the resolved file.
     */
    @Override
    public Data getData(String relativePath, long start, long end)
    {
        File file = getRealFile(relativePath);
        return DataBuilder.build(file, start, end, this.taskConfig.getTargetOssConfig());
    }
    
    /**
     * Joins prefix and path by plain concatenation, so prefix /data/ and path a/b.txt give
     * /data/a/b.txt. When links are allowed and that path is a link, toRealPath follows it,
     * through chains of links, to the real target.
     */
    private File getRealFile(String relativePath) {
        if (this.taskConfig.getAllowSymbolicLink()) {
            Path path = Paths.get(this.localConfig.getPrefix() + relativePath);
            // Only the path itself is tested as a link; links in its parent directories are still
            // followed when the file is used.
            if (Files.isSymbolicLink(path)) {
                try {
                    return path.toRealPath().toFile();
                } catch (IOException ex) {
                    LogPrint.error(this.localConfig.getPrefix() + relativePath + "read symbolicl link exception: " +  StringUtils.getStackTrace(ex));
                    return new File(this.localConfig.getPrefix() + relativePath);
                }
            }
        }
        return new File(this.localConfig.getPrefix() + relativePath);
    }
}
