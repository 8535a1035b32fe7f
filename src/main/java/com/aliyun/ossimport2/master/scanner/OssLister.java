/*
 * Lists one page of objects from an OSS bucket per call, resuming from the prefix, delimiter and
 * marker held in a CheckpointHelper and writing the next marker and the finished flag back to it.
 * A caller calls list repeatedly until it returns true and calls saveCheckpoint to persist
 * progress. Objects on each page pass through the configured filter, and common prefixes come back
 * as directory entries. A failed request leaves the checkpoint unchanged, so the next call retries
 * the same page.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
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

import java.util.ArrayList;
import java.util.List;

class OssLister implements FileLister {
    JobConfig config;
    PathHelper pathHelper;
    CheckpointHelper cptHelper;
    Filter filter;
    
    ApiStatistics stat = null;
    OSSClient client = null;
    
    /**
     * Sent as max keys, so each call returns at most this many objects plus any common prefixes.
     */
    final int LIST_MAX_RET_COUNT = 1000;
    
    public OssLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.pathHelper = helper;
        this.cptHelper = cptHelper;
        this.filter = FilterCreator.create(this.config);
        
        // Latency is added only for requests that return; a request that throws is not timed.
        stat = StatReporter.getInstance().get("OssList");
        ClientConfiguration conf = new ClientConfiguration();
        List<String> cnameExcludeList = new ArrayList<>();
        String excludeItem = config.getSrcDomain().replaceFirst("https://", "").replaceFirst("http://", "").replaceAll("/$", "");
        cnameExcludeList.add(excludeItem);
        conf.setCnameExcludeList(cnameExcludeList);
        client = new OSSClient(config.getSrcDomain(), config.getSrcAccessKey(), config.getSrcSecretKey(), conf);
    }
    
    public boolean list(ArrayList<FileAttributes> files) {
        // Once finished, no request is sent and true is returned straight away.
        if(cptHelper.isFinished() == false) {
            try {
                long start = System.currentTimeMillis();
                ListObjectsRequest req = new ListObjectsRequest(config.getSrcBucket());
                req.setDelimiter(cptHelper.getDelimiter());
                req.setMarker(cptHelper.getMarker());
                req.setMaxKeys(LIST_MAX_RET_COUNT);
                req.setPrefix(cptHelper.getPrefix());

                ObjectListing ret = client.listObjects(req);
                stat.addLatency(System.currentTimeMillis() - start);
                for (OSSObjectSummary info : ret.getObjectSummaries()) {
                    FileAttributes attr = new FileAttributes(info.getKey(), new CloudFileAttributes(info));
                    
                    // A filter returning true drops the object, and only kept objects add to the
                    // checkpoint's size total.
                    if (filter != null && filter.filter(attr.name(), attr)) {
                        continue;
                    }
                    
                    files.add(attr);
                    cptHelper.addSize(attr.size());
                }
                
                // Common prefixes bypass the filter and add no size; they come back only when a
                // delimiter is set.
                if(ret.getCommonPrefixes() != null) {
                    for(String dir : ret.getCommonPrefixes()) {
                        FileAttributes attr = new FileAttributes(dir, new DirAttributes(dir));
                        files.add(attr);
                    }
                }
                
                if(ret.getNextMarker() != null) {
                    cptHelper.setMarker(ret.getNextMarker());
                } else {
                    // An absent next marker is stored as an empty string, not null.
                    cptHelper.setMarker("");
                }
                
                // The page counts as the last one when the listing is not truncated.
                cptHelper.setFinished(!ret.isTruncated());
            } catch (Exception e) {
                LogPrint.error("Oss listPrifix error, " + StringUtils.getStackTrace(e));
                // Pauses a second before returning false, so a caller that loops straight back
                // does not resend at full speed; if the pause is interrupted, the interrupt flag
                // is restored.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    LogPrint.error("Thread.sleep InterruptedException:"+StringUtils.getStackTrace(e1));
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
      // Of the listers here, only this one holds a client that needs shutting down.
      client.shutdown();
    }
}
