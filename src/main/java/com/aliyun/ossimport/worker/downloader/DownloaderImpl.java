/*
 * Picks one source-specific downloader from the task type and wraps it with retries. Each read
 * calls the wrapped downloader and, if it returns null, calls it again at once until retryTimes
 * extra attempts are spent, then returns null itself. A task type with no matching case, or use of
 * the FTP constructor, logs an error and ends the process.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.data.Data;

public class DownloaderImpl implements Downloader {
    /**
     * The source-specific downloader that every call is forwarded to.
     */
    private Downloader downloader = null;
    /**
     * Extra attempts after the first one: zero means a single try.
     */
    private int retryTimes;

    public DownloaderImpl(Protocol.TaskConfig taskConfig, int retryTimes) {
        this.retryTimes = retryTimes;
        // Some cases take the whole task config and others only their own source's cloud config.
        switch (taskConfig.getTaskType()) {
        case QINIU:
            this.downloader = new QiniuDownloader(taskConfig);
            break;

        case S3:
            this.downloader = new S3Downloader(taskConfig.getS3Config());
            break;

        case YOUPAI:
            // For this type the flag picks an HTTP fetch from the CDN domain over the storage API.
            if (taskConfig.getDownloadFromCdn()) {
                this.downloader = new CdnDownloader(taskConfig);
            }
            else {
                this.downloader = new YoupaiDownloader(taskConfig.getYoupaiConfig());
            }
            break;

        case OSS:
            this.downloader = new OssDownloader(taskConfig.getSourceOssConfig());
            break;

        case BOS:
            this.downloader = new BosDownloader(taskConfig.getBosConfig());
            break;

        case LOCAL:
            this.downloader = new LocalDownloader(taskConfig);
            break;

        case HTTP:
            this.downloader = new HttpDownloader(taskConfig);
            break;

        case KS3:
            this.downloader = new Ks3Downloader(taskConfig.getKs3Config());
            break;

        case COS:
            this.downloader = new CosDownloader(taskConfig.getCosConfig());
            break;

        case AZURE:
            this.downloader = new AzureBlobDownloader(taskConfig.getAzureConfig());
            break;

        default:
            LogPrint.error("not implement downloader type");
            // An unknown type stops the whole process with status -1 instead of throwing.
            System.exit(-1);
            break;
        }
    }

    /**
     * Neither argument is read: every call logs and ends the process.
     */
    public DownloaderImpl(Protocol.TaskConfig.TaskType type, Protocol.FtpConfig config) {
        LogPrint.error("not implement downloader type");
        System.exit(-1);
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        int retry = 0;
        Long lastModify = null;

        // With retryTimes 2 the checks are 0<2, 1<2 and 2<2, so the delegate is called three
        // times; a zero or negative value gives one call, and there is no pause between calls.
        do {
            lastModify = downloader.getLastModifyTime(relativePath);
            if (lastModify != null) {
                return lastModify;
            }
        } while (retry++ < this.retryTimes);

        // Logged only once every attempt has failed; getMeta and the getData methods return null
        // without a log line of their own.
        LogPrint.error("DownloaderImpl getLastModifyTime Failed, relativePath:" + relativePath);
        return null;
    }

    @Override
    public Long getSize(String relativePath) {
        int retry = 0;
        Long size = null;

        do {
            size= downloader.getSize(relativePath);
            if (size != null) {
                return size;
            }
        } while (retry++ < this.retryTimes);

        LogPrint.error("DownloaderImpl getSize Failed, relativePath:" + relativePath);
        return null;
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        int retry = 0;

        do {
            // A null from the delegate is the only failure signal; an exception from it is not
            // caught and ends the retries.
            ObjectMetadata meta = downloader.getMeta(relativePath); 
            if (meta != null) {
                return meta;
            }
        } while (retry++ < this.retryTimes);

        return null;
    }

    @Override
    public Data getData(String relativePath) {
        int retry = 0;

        do {
            Data data = downloader.getData(relativePath);
            if (data != null) {
                return data;
            }
        } while (retry++ < this.retryTimes);

        return null;
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        int retry = 0;

        do {
            Data data = downloader.getData(relativePath, start, end);
            if (data != null) {
                return data;
            }
        } while (retry++ < this.retryTimes);

        return null;
    }
}
