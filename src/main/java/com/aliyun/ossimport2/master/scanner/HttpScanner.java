/*
 * Creates HttpScanTask instances for an HTTP list file, seeding each with a line count read from a
 * checkpoint file. The list is read sequentially by one task, so the single-thread and
 * multi-thread factory methods both return the same kind of task, and their prefix arguments are
 * ignored. createTaskWithCheckpoint should run first if resuming is wanted, because the loaded
 * count stays in the scanner and later create calls reuse it.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class HttpScanner implements FileScanner {
    /**
     * Line count loaded by the last createTaskWithCheckpoint call; it remains 0 until a checkpoint
     * file is read.
     */
    private long checkpoint = 0;
    private JobConfig config = null;
    private PathHelper helper = null;

    public HttpScanner(JobConfig config, PathHelper helper) {
        this.checkpoint = 0;
        this.config = config;
        this.helper = helper;
    }

    @Override
    public Runnable createTaskWithCheckpoint(String path, Runnable cb) {
        File cpFile = new File(path);
        // If the file is missing, or empty so that ready() is false, the current count is kept.
        if (cpFile.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(cpFile);
                br = new BufferedReader(fr);
                if (br.ready()) {
                    String checkpoint = br.readLine();
                    // Long.valueOf throws NumberFormatException on non-numeric text. That
                    // exception is not an IOException, so it is not caught here and propagates to
                    // the caller.
                    this.checkpoint = Long.valueOf(checkpoint);
                }
            } catch (IOException e) {
                // After a read failure the whole list is read again from line index 0.
                this.checkpoint = 0;
                // ignore failure
                LogPrint.info("load paht:" + path + " checkpoint failed, reset checkpoint = 0," + " Exception:" + StringUtils.getStackTrace(e));
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        return createSingleThreadTask(null, cb);
    }

    @Override
    public Runnable createSingleThreadTask(String prefix, Runnable cb) {
        return new HttpScanTask(checkpoint, this.config, this.helper, cb);
    }

    @Override
    public Runnable createMultiThreadTask(String prefix, Runnable cb) {
        // HTTP lists have no directory prefixes to split across threads, so one sequential task is
        // returned.
        return createSingleThreadTask(null, cb);
    }
}
