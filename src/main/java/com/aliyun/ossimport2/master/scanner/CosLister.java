/*
 * Lists a COS bucket by folder, one page of at most 199 entries per call, using a queue of folders
 * still to list whose head is the folder being read. The checkpoint's marker holds the COS context
 * for the head folder and is cleared when that folder is exhausted, and the listing is finished
 * when the queue is empty. Files pass through the filter and add to the checkpoint's size; folders
 * are never filtered.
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
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.request.ListFolderRequest;
import com.qcloud.cos.sign.Credentials;

import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists one page of a COS (v4) directory per call, the marker holding the listing's context.
 * Without a delimiter it walks the sub-directories itself; with "/" they come back as directory
 * entries.
 */
class CosLister implements FileLister {
    JobConfig config;
    CheckpointHelper cptHelper;
    Filter filter;
    ApiStatistics stat = null;
    COSClient client = null;
    /**
     * Folders found later are appended to this queue, so the walk goes breadth-first.
     */
    LinkedList<String> dirs = new LinkedList<String>();

    final int LIST_MAX_RET_COUNT = 199;

    public CosLister(JobConfig config, PathHelper helper, CheckpointHelper cptHelper) {
        this.config = config;
        this.cptHelper = cptHelper;
        this.filter = FilterCreator.create(this.config);
        stat = StatReporter.getInstance().get("CosList");
        ClientConfig cosConfig = new ClientConfig();
        if (!config.getSrcDomain().isEmpty()) {
            cosConfig.setRegion(config.getSrcDomain());
        }
        client = new COSClient(cosConfig, new Credentials(config.getAppId(), config.getSrcAccessKey(), config.getSrcSecretKey()));
        // Only the prefix is queued on construction, whether the checkpoint is new or loaded.
        dirs.add(cptHelper.getPrefix());
    }

    public boolean list(ArrayList<FileAttributes> files) {
        if (!cptHelper.isFinished()) {
            try {
                long start = System.currentTimeMillis();
                String dir = dirs.getFirst();
                ListFolderRequest req = new ListFolderRequest(config.getSrcBucket(), dir);
                req.setNum(LIST_MAX_RET_COUNT);
                req.setContext(cptHelper.getMarker());
                JSONObject ret = new JSONObject(client.listFolder(req));
                stat.addLatency(System.currentTimeMillis() - start);
                // A non-zero code becomes an exception, so the catch below logs it and repeats the
                // same page after a pause.
                if (ret.getInt("code") != 0) {
                    throw new IllegalStateException("cos list folder failed:" + ret);
                }
                JSONObject data = ret.getJSONObject("data");
                JSONArray infos = data.getJSONArray("infos");
                for (int i = 0; i < infos.length(); i++) {
                    JSONObject info = infos.getJSONObject(i);
                    // The folder's trailing slash is dropped here and added back below; in dir
                    // "a/" the entry "b/" becomes "a/b/" and the file "c.txt" becomes "a/c.txt".
                    String name = dir + info.getString("name").replaceAll("/$", "");
                    // Entries without a filesize are taken as folders.
                    if (!info.has("filesize")) {
                        if (cptHelper.getDelimiter().equals("/")) {
                            files.add(new FileAttributes(name + "/", new DirAttributes(name + "/")));
                        } else {
                            dirs.add(name + "/");
                        }
                        continue;
                    }
                    FileAttributes attr = new FileAttributes(name, new CloudFileAttributes(name, info.getLong("filesize"),
                            FileTime.from(info.getLong("mtime"), TimeUnit.SECONDS)));
                    if (filter != null && filter.filter(attr.name(), attr)) {
                        continue;
                    }
                    files.add(attr);
                    cptHelper.addSize(attr.size());
                }
                cptHelper.setMarker(data.getString("context"));
                // When listover is true the context is replaced by "" and the next call starts the
                // next queued folder from its beginning.
                if (data.getBoolean("listover")) {
                    cptHelper.setMarker("");
                    dirs.removeFirst();
                }
                // Finished only after the last queued folder is exhausted; with the delimiter "/"
                // that is the prefix alone.
                cptHelper.setFinished(dirs.isEmpty());
            } catch (Exception e) {
                // Failures leave the queue and marker unchanged, so after the one-second pause the
                // next call repeats the same request.
                LogPrint.error("Cos list folder error, " + StringUtils.getStackTrace(e));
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

    @Override
    public void close() {
        client.shutdown();
    }
}
