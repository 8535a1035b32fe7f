/*
 * Lists a BOS bucket one page per call, reading prefix, delimiter and marker from the
 * CheckpointHelper and writing the next marker and the finished flag back to it, so the lister
 * keeps no position of its own. Objects the filter rejects are skipped and are not added to the
 * checkpoint's size. Common prefixes, which BOS returns when a delimiter is set, are added as
 * directory entries without filtering. Saving the checkpoint is left to the caller through
 * saveCheckpoint.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.master.attributes.CloudFileAttributes;
import com.aliyun.ossimport2.master.attributes.DirAttributes;
import com.aliyun.ossimport2.master.attributes.FileAttributes;
import com.aliyun.ossimport2.master.filter.Filter;
import com.aliyun.ossimport2.master.filter.FilterCreator;
import com.aliyun.ossimport2.master.statistics.ApiStatistics;
import com.aliyun.ossimport2.master.statistics.StatReporter;
import com.aliyun.ossimport2.util.StringUtils;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;

import java.util.ArrayList;

/**
 * Lists one page of a BOS source bucket per call, resuming from the prefix, marker and delimiter
 * held in the checkpoint helper.
 */
class BosLister implements FileLister {
    JobConfig config;
    CheckpointHelper cptHelper;
    Filter filter;
    ApiStatistics stat = null;
    BosClient client = null;

    final int LIST_MAX_RET_COUNT = 1000;

    public BosLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.cptHelper = cptHelper;
        this.filter = FilterCreator.create(this.config);
        stat = StatReporter.getInstance().get("BosList");
        BosClientConfiguration bosConfig = new BosClientConfiguration();
        bosConfig.setCredentials(new DefaultBceCredentials(config.getSrcAccessKey(), config.getSrcSecretKey()));
        bosConfig.setEndpoint(config.getSrcDomain());
        client = new BosClient(bosConfig);
    }

    public boolean list(ArrayList<FileAttributes> files) {
        // Once finished, list makes no request and just returns true.
        if (!cptHelper.isFinished()) {
            try {
                long start = System.currentTimeMillis();
                ListObjectsRequest req = new ListObjectsRequest(config.getSrcBucket(), cptHelper.getPrefix());
                req.setDelimiter(cptHelper.getDelimiter());
                req.setMarker(cptHelper.getMarker());
                req.setMaxKeys(LIST_MAX_RET_COUNT);
                ListObjectsResponse ret = client.listObjects(req);
                // Latency is recorded only for requests that return; failed requests add none.
                stat.addLatency(System.currentTimeMillis() - start);
                for (BosObjectSummary info : ret.getContents()) {
                    FileAttributes attr = new FileAttributes(info.getKey(), new CloudFileAttributes(info));
                    if (filter != null && filter.filter(attr.name(), attr)) {
                        continue;
                    }
                    files.add(attr);
                    cptHelper.addSize(attr.size());
                }
                if (ret.getCommonPrefixes() != null) {
                    for (String dir : ret.getCommonPrefixes()) {
                        files.add(new FileAttributes(dir, new DirAttributes(dir)));
                    }
                }
                // A null next marker is stored as "", so the checkpoint never hands a null value
                // to Properties when it is saved.
                cptHelper.setMarker(ret.getNextMarker() != null ? ret.getNextMarker() : "");
                // An untruncated page is the last; a prefix holding 2500 keys takes three calls,
                // and only the third, with 500 keys, returns true.
                cptHelper.setFinished(!ret.isTruncated());
            } catch (Exception e) {
                // On any failure the checkpoint is left unchanged, so after a one-second pause the
                // next call repeats the same page, and this call returns false.
                LogPrint.error("Bos listPrefix error, " + StringUtils.getStackTrace(e));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    LogPrint.error("Thread.sleep InterruptedException:" + StringUtils.getStackTrace(e1));
                    // The interrupt flag is set again so the caller can still see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        }
        return cptHelper.isFinished();
    }

    @Override
    public void saveCheckpoint() {
        cptHelper.saveCheckpoint();
    }

    @Override
    public String toString() {
        return cptHelper.toString();
    }

    @Override
    public void close() {
        // Shuts down the BOS client, so the lister cannot list after close.
        client.shutdown();
    }
}
