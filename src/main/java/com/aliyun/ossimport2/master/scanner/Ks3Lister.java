/*
 * Lists a KS3 bucket one page per list() call, resuming from the marker held in a
 * CheckpointHelper. Objects that pass the filter, and common prefixes as directory entries, are
 * appended to the caller's list. The helper's marker and finished flag are then advanced so the
 * next call fetches the following page. Callers loop on list() until it returns true and call
 * saveCheckpoint() to persist the helper's position. A failed request is logged and followed by a
 * one-second pause; the marker stays unchanged, so the next call requests the same page again.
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
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.util.ArrayList;

class Ks3Lister implements FileLister {

    JobConfig config;
    PathHelper pathHelper;
    CheckpointHelper cptHelper;
    Filter filter;
    ApiStatistics stat = null;
    Ks3Client client = null;

    /**
     * Maximum keys requested per page.
     */
    final int LIST_MAX_RET_COUNT = 1000;

    public Ks3Lister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.pathHelper = helper;
        this.cptHelper = cptHelper;
        this.filter = FilterCreator.create(this.config);
        this.stat = StatReporter.getInstance().get("Ks3List");
        // The source domain is the endpoint over plain HTTP with path-style addressing. The global
        // read timeout is used for both the connection timeout and the socket timeout.
        Ks3ClientConfig ks3Config = new Ks3ClientConfig();
        ks3Config.setEndpoint(config.getSrcDomain());
        ks3Config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
        ks3Config.setPathStyleAccess(true);
        HttpClientConfig httpConfig = new HttpClientConfig();
        httpConfig.setConnectionTimeOut(GlobalConfig.getReadTimeout());
        httpConfig.setSocketTimeOut(GlobalConfig.getReadTimeout());
        ks3Config.setHttpClientConfig(httpConfig);
        this.client = new Ks3Client(config.getSrcAccessKey(), config.getSrcSecretKey(), ks3Config);
    }

    @Override
    public boolean list(ArrayList<FileAttributes> files) {
        // Once the helper is marked finished, no request is sent and true is returned straight
        // away.
        if(!cptHelper.isFinished()) {
            try {
                long start = System.currentTimeMillis();
                ListObjectsRequest req = new ListObjectsRequest(config.getSrcBucket());
                req.setDelimiter(cptHelper.getDelimiter());
                req.setMarker(cptHelper.getMarker());
                req.setMaxKeys(LIST_MAX_RET_COUNT);
                req.setPrefix(cptHelper.getPrefix());
                ObjectListing ret = client.listObjects(req);
                stat.addLatency(System.currentTimeMillis() - start);
                for (Ks3ObjectSummary info : ret.getObjectSummaries()) {
                    FileAttributes attr = new FileAttributes(info.getKey(), new CloudFileAttributes(info));
                    // A filter returning true drops the object, and a null filter keeps
                    // everything. Only objects that are kept add to the helper's size tally.
                    if(filter == null || !filter.filter(attr.name(), attr)) {
                        files.add(attr);
                        cptHelper.addSize(attr.size());
                    }
                }
                if(ret.getCommonPrefixes() != null) {
                    // Common prefixes bypass the filter and add no size; callers treat them as
                    // directories to scan separately.
                    for(String dir : ret.getCommonPrefixes()) {
                        FileAttributes attr = new FileAttributes(dir, new DirAttributes(dir));
                        files.add(attr);
                    }
                }
                // The marker and finished flag change only after the whole page has been appended,
                // and the marker is derived as described on getMarker.
                cptHelper.setMarker(getMarker(cptHelper.getDelimiter(), ret));
                // An untruncated response is the last page, so the next call returns true without
                // listing.
                cptHelper.setFinished(!ret.isTruncated());
            } catch (Exception e) {
                LogPrint.error("Ks3 listPrifix error, " + StringUtils.getStackTrace(e));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    LogPrint.error("Thread.sleep InterruptedException:" + StringUtils.getStackTrace(e1));
                    // Restores the interrupt flag that Thread.sleep cleared, so callers can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
        }

        return cptHelper.isFinished();

    }

    /**
     * Without a delimiter the last key of the page is the marker. With a delimiter the server's
     * NextMarker is used because the page may end on a common prefix, even on a page of common
     * prefixes only. A null page, an object-less page without a delimiter, or a last page without
     * NextMarker, gives "".
     */
    private String getMarker(String delimiter, ObjectListing ret) {
        if (ret == null || (ret.getObjectSummaries().isEmpty() && (delimiter == null || delimiter.isEmpty()))) {
            return "";
        } else {
            if (delimiter == null || delimiter.isEmpty()) {
                return ret.getObjectSummaries().get(ret.getObjectSummaries().size() - 1).getKey();
            } else {
                return ret.getNextMarker() != null ? ret.getNextMarker() : "";
            }
        }
    }

    @Override
    public void saveCheckpoint() {
        cptHelper.saveCheckpoint();
    }

    @Override
    public void close() {

    }

    @Override
    public String toString() {
        // Delegates to the checkpoint helper, so log lines identify the listing by its prefix and
        // position.
        return cptHelper.toString();
    }
}
