/*
 * Lists one page of a Qiniu bucket per call through a BucketManager, taking the prefix, marker and
 * delimiter from a CheckpointHelper and storing the returned marker and end-of-listing flag back
 * into it. Kept files and common-prefix directory entries are appended to the caller's list, and a
 * caller loops until list returns true. A failed request is logged, followed by a one-second
 * pause, and the checkpoint is not touched, so the same page is requested again on the next call.
 * Qiniu exceptions and all other exceptions are logged along separate paths.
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
import com.qiniu.common.QiniuException;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.storage.model.FileListing;
import com.qiniu.util.Auth;

import java.util.ArrayList;

class QiNiuLister implements FileLister {
    JobConfig config;
    PathHelper pathHelper;
    CheckpointHelper cptHelper;
    BucketManager manager;
    Filter filter;
    
    ApiStatistics stat = null;
    
    /**
     * Passed as the limit argument of listFiles, capping each page at 1000 entries.
     */
    final int LIST_MAX_RET_COUNT = 1000;
    
    public QiNiuLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.pathHelper = helper;
        this.cptHelper = cptHelper;
        // The manager is built only from the source access and secret keys, and close has nothing
        // to release for it.
        this.manager = new BucketManager(Auth.create(config.getSrcAccessKey(),
                config.getSrcSecretKey()));
        this.filter = FilterCreator.create(this.config);
        
        stat = StatReporter.getInstance().get("QiNiuList");
    }
    
    public boolean list(ArrayList<FileAttributes> files) {
        if(cptHelper.isFinished() == false) {
            try {
                long start = System.currentTimeMillis();
                // Arguments follow the SDK order bucket, prefix, marker, limit, delimiter;
                // everything except the bucket and the limit comes from the checkpoint.
                FileListing ret = manager.listFiles(config.getSrcBucket(), cptHelper.getPrefix(),
                        cptHelper.getMarker(), LIST_MAX_RET_COUNT, cptHelper.getDelimiter());
                // Recorded only when listFiles returns, so failed requests add no latency.
                stat.addLatency(System.currentTimeMillis() - start);
                for (FileInfo info : ret.items) {
                    FileAttributes attr = new FileAttributes(info.key, new CloudFileAttributes(info));
                    
                    // A filter returning true skips the file, and only kept files add to the
                    // checkpoint's size total.
                    if (filter != null && filter.filter(attr.name(), attr)) {
                        continue;
                    }
                    
                    files.add(attr);
                    cptHelper.addSize(attr.size());
                }
                
                // Directory entries bypass the filter and add no size.
                if(ret.commonPrefixes != null) {
                    for(String dir : ret.commonPrefixes) {
                        FileAttributes attr = new FileAttributes(dir, new DirAttributes(dir));
                        files.add(attr);
                    }
                }
                
                if(ret.marker != null) {
                    cptHelper.setMarker(ret.marker);
                } else {
                    // A null marker is stored as an empty string.
                    cptHelper.setMarker("");
                }
                
                // isEOF marks the last page; until then list keeps returning false.
                cptHelper.setFinished(ret.isEOF());
            } catch (QiniuException e) {
                LogPrint.error("QiNiu listPrifix error:\n" + StringUtils.getStackTrace(e));
                try {
                    // For Qiniu errors the status code and response body are logged as well; a
                    // network error has no response and so no body. Anything thrown while logging
                    // them or during the sleep is caught below and logged, an interrupt kept.
                    LogPrint.error("code:"+e.code()+"\nbody:"+(e.response != null ? e.response.bodyString() : ""));
                    Thread.sleep(1000);
                } catch (Exception e1) {
                    LogPrint.error("Thread.sleep InterruptedException:"+StringUtils.getStackTrace(e1));
                    // The interrupt flag is restored only when the failure was an interrupt; an
                    // error raised while reading the response body is just logged.
                    if (e1 instanceof InterruptedException) Thread.currentThread().interrupt();
                }
            } catch (Exception e) {
                // Any exception other than a QiniuException carries no status code or body, so
                // only its text and stack trace are logged before the same one-second pause.
                LogPrint.error("QiNiu listPrifix error:\n" + e.toString()+"\n"+StringUtils.getStackTrace(e));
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
    }
}
