/*
 * Fetches objects over HTTP from the task's CDN domain, inheriting its download behavior from
 * HttpDownloader and changing only how a relative path becomes a URL.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;

public class CdnDownloader extends HttpDownloader {

    public CdnDownloader(Protocol.TaskConfig taskConfig) {
        super(taskConfig);
        // Logs the source config with the access id and secret key cleared.
        LogPrint.info("new cdn downloader, config:" + taskConfig.getYoupaiConfig().toBuilder().clearAccessId().clearSecretKey().build());
    }

    @Override
    protected String toUrl(String relativePath) {
        Protocol.CloudConfig config = this.taskConfig.getYoupaiConfig();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(this.taskConfig.getCdnDomain().startsWith("http") ? "" : "http://");
        urlBuilder.append(this.taskConfig.getCdnDomain());
        if (!this.taskConfig.getCdnDomain().endsWith("/")) {
            urlBuilder.append("/");
        }
        urlBuilder.append(config.getPrefix().trim());
        urlBuilder.append(relativePath);
        return urlBuilder.toString();
    }
}
