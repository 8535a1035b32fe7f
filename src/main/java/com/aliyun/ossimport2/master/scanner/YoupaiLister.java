/*
 * Lists an UpYun source folder by folder, reading each whole folder in one readDir request and
 * keeping a queue of folders still to list. The checkpoint's marker is not used: progress is the
 * queue head, and the listing is finished when the queue is empty. Files pass through the filter
 * and add to the checkpoint's size; folders are never filtered.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.common.UpYun;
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
import java.util.LinkedList;

/**
 * Lists one UpYun directory per call. Without a delimiter it walks the sub-directories itself;
 * with "/" they come back as directory entries.
 */
class YoupaiLister implements FileLister {
    JobConfig config;
    CheckpointHelper cptHelper;
    Filter filter;
    ApiStatistics stat = null;
    UpYun client = null;
    LinkedList<String> dirs = new LinkedList<String>();

    public YoupaiLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.cptHelper = cptHelper;
        this.filter = FilterCreator.create(this.config);
        stat = StatReporter.getInstance().get("YoupaiList");
        // The source access key is passed as the UpYun operator and the secret key as its
        // password.
        client = new UpYun(config.getSrcBucket(), config.getSrcAccessKey(), config.getSrcSecretKey());
        // Only the prefix is queued on construction, whether the checkpoint is new or loaded.
        dirs.add(cptHelper.getPrefix());
    }

    public boolean list(ArrayList<FileAttributes> files) {
        if (!cptHelper.isFinished()) {
            try {
                long start = System.currentTimeMillis();
                String dir = dirs.getFirst();
                for (UpYun.FolderItem item : client.readDir(dir)) {
                    if (item.type.equals("Folder")) {
                        // Names are joined to dir as they are; in dir "img/" the folder "x"
                        // becomes "img/x/" and the file "a.jpg" becomes "img/a.jpg".
                        String sub = dir + item.name + "/";
                        if (cptHelper.getDelimiter().equals("/")) {
                            files.add(new FileAttributes(sub, new DirAttributes(sub)));
                        } else {
                            dirs.add(sub);
                        }
                        continue;
                    }
                    FileAttributes attr = new FileAttributes(dir + item.name, new CloudFileAttributes(item));
                    if (filter != null && filter.filter(attr.name(), attr)) {
                        continue;
                    }
                    files.add(attr);
                    cptHelper.addSize(attr.size());
                }
                // Latency covers the request and the handling of its entries.
                stat.addLatency(System.currentTimeMillis() - start);
                // The folder leaves the queue only after all its entries are handled, so after a
                // failure the next call reads the whole folder again.
                dirs.removeFirst();
                cptHelper.setFinished(dirs.isEmpty());
            } catch (Exception e) {
                LogPrint.error("Youpai list dir error, " + StringUtils.getStackTrace(e));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    LogPrint.error("Thread.sleep InterruptedException:" + StringUtils.getStackTrace(e1));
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

    /**
     * Nothing to release: UpYun holds only strings and opens a new connection on each readDir.
     */
    @Override
    public void close() {
    }
}
