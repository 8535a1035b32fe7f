/*
 * Builds scan tasks for cloud sources. Each task gets its own CheckpointHelper and a lister chosen
 * by srcType, and the checkpoint's delimiter decides between MultiThreadTask and SingleThreadTask.
 * Checkpoint files are placed by job name and importSince and named by the MD5 of prefix plus
 * delimiter.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.master.codec.MD5;

import java.io.IOException;

/**
 * Scans a cloud source through the lister of its srcType. A multi-thread task lists with the
 * delimiter "/" and hands each sub-directory to a new task.
 */
class CloudScanner implements FileScanner {
    private JobConfig config;
    private PathHelper helper;
    private TaskScheduler scheduler;

    CloudScanner(JobConfig config, PathHelper helper, TaskScheduler scheduler) {
        this.config = config;
        this.helper = helper;
        this.scheduler = scheduler;
    }

    FileLister createLister(CheckpointHelper cpt) {
        String type = config.getSrcType();
        // srcType must match one of these strings exactly, case included; any other value throws
        // IllegalArgumentException.
        if (type.equals("oss")) {
            return new OssLister(config, helper, cpt);
        } else if (type.equals("s3")) {
            return new S3Lister(config, helper, cpt);
        } else if (type.equals("ks3")) {
            return new Ks3Lister(config, helper, cpt);
        } else if (type.equals("qiniu")) {
            return new QiNiuLister(config, helper, cpt);
        } else if (type.equals("bos")) {
            return new BosLister(config, helper, cpt);
        } else if (type.equals("youpai")) {
            return new YoupaiLister(config, helper, cpt);
        } else if (type.equals("cos")) {
            return new CosLister(config, helper, cpt);
        }
        throw new IllegalArgumentException("not supported srcType:" + type);
    }

    private Runnable createTask(CheckpointHelper cpt, Runnable cb) {
        if (cpt.getDelimiter().equals("/")) {
            // The multi-thread task gets this scanner and the scheduler so it can create and
            // submit tasks for the sub-directories it finds.
            return new MultiThreadTask(config, helper, createLister(cpt), cb, cpt.getPrefix(), this, scheduler);
        }
        return new SingleThreadTask(config, helper, createLister(cpt), cb);
    }

    private CheckpointHelper newCheckpoint(String prefix, String delimiter) {
        // Single and multi-thread checkpoints of one prefix get different files: for prefix "a/"
        // the digests are taken of "a/" and "a//".
        return new CheckpointHelper(prefix, delimiter,
                helper.getCheckpointPath(config.getJobName(), config.getImportSince(), MD5.digest(prefix + delimiter)));
    }

    @Override
    public Runnable createTaskWithCheckpoint(String path, Runnable cb) {
        try {
            // A loaded checkpoint keeps its own path, prefix and delimiter, so the resumed task is
            // of the same kind and lists from the saved marker.
            return createTask(CheckpointHelper.load(path), cb);
        } catch (IOException e) {
            LogPrint.error("load checkpoint failed, path:" + path, e);
            // If the file cannot be read, the scan starts over as a single-thread task over the
            // job's whole source prefix.
            return createSingleThreadTask(config.getSrcPrefix(), cb);
        }
    }

    @Override
    public Runnable createSingleThreadTask(String prefix, Runnable cb) {
        return createTask(newCheckpoint(prefix, ""), cb);
    }

    @Override
    public Runnable createMultiThreadTask(String prefix, Runnable cb) {
        return createTask(newCheckpoint(prefix, "/"), cb);
    }
}
