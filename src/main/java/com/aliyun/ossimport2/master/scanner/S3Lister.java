/*
 * Lists one page of an S3-compatible bucket per call, using the endpoint and keys from the job
 * config and the prefix, marker and delimiter stored in a CheckpointHelper. Each call appends kept
 * objects and any common-prefix directory entries to the caller's list, then advances the stored
 * marker and sets the finished flag from the truncation state. A caller loops on list until it
 * returns true. On any exception the error is logged and a one-second pause follows, and the
 * checkpoint is not changed, so the next call requests the same page again.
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
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;

class S3Lister implements FileLister {
    JobConfig config;
    PathHelper pathHelper;
    CheckpointHelper cptHelper;
    Filter filter;
    
    ApiStatistics stat = null;
    AmazonS3 client = null;
    
    /**
     * Used as max keys, so each page holds at most 1000 objects.
     */
    final int LIST_MAX_RET_COUNT = 1000;
    
    public S3Lister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.pathHelper = helper;
        this.cptHelper = cptHelper;
        this.filter = FilterCreator.create(this.config);
        
        stat = StatReporter.getInstance().get("S3List");
        // The credentials read the keys from the job config every time the SDK asks for them,
        // rather than copying them once.
        AWSCredentials credentials = new AWSCredentials() {
            public String getAWSSecretKey() {
                return config.getSrcSecretKey();
            }
            
            public String getAWSAccessKeyId() {
                return config.getSrcAccessKey();
            }
        };
        
        ClientConfiguration s3Config = new ClientConfiguration();
        client = new AmazonS3Client(credentials, s3Config);
        // Requests go to the configured source domain instead of the SDK's default endpoint.
        client.setEndpoint(config.getSrcDomain());
    }
    
    public boolean list(ArrayList<FileAttributes> files) {
        // Once finished, no request is sent and true is returned straight away.
        if(cptHelper.isFinished() == false) {
            try {
                long start = System.currentTimeMillis();
                // Constructor order is bucket, prefix, marker, delimiter, max keys; all but the
                // bucket and the limit come from the checkpoint.
                ListObjectsRequest req = new ListObjectsRequest(config.getSrcBucket(), cptHelper.getPrefix(),
                        cptHelper.getMarker(), cptHelper.getDelimiter(), LIST_MAX_RET_COUNT);
                
                ObjectListing ret = client.listObjects(req);
                // Only successful requests are timed.
                stat.addLatency(System.currentTimeMillis() - start);
                for (S3ObjectSummary info : ret.getObjectSummaries()) {
                    FileAttributes attr = new FileAttributes(info.getKey(), new CloudFileAttributes(info));
                    
                    // A filter returning true skips the object; only kept objects add to the
                    // checkpoint's size total.
                    if (filter != null && filter.filter(attr.name(), attr)) {
                        continue;
                    }
                    
                    files.add(attr);
                    cptHelper.addSize(attr.size());
                }
                
                // Common prefixes are added as directories without filtering and add no size.
                if(ret.getCommonPrefixes() != null) {
                    for(String dir : ret.getCommonPrefixes()) {
                        FileAttributes attr = new FileAttributes(dir, new DirAttributes(dir));
                        files.add(attr);
                    }
                }
                
                if (ret.getNextMarker() != null) {
                    cptHelper.setMarker(ret.getNextMarker());
                } else {
                    // A missing next marker is stored as an empty string.
                    cptHelper.setMarker("");
                }
                
                // The last page is the one that is not truncated.
                cptHelper.setFinished(!ret.isTruncated());
            } catch (Exception e) {
                LogPrint.error("S3 listPrifix error, " + StringUtils.getStackTrace(e));
                try {
                    // Pauses a second before returning false, and restores the interrupt flag if
                    // the pause is interrupted.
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
