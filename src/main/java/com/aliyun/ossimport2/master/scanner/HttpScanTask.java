/*
 * Reads an HTTP list file line by line, splits each line into a domain prefix and a relative path,
 * and batches the paths into import task descriptors in the pending tasks directory. add() keeps
 * consecutive lines that share one prefix in a single ImportTaskBuilder. When the prefix changes
 * or the builder is full, it stores the batch and writes the number of lines consumed so far as
 * the checkpoint. On restart, run() skips that many lines, flushes the last partial batch at end
 * of file and then runs the callback once. The checkpoint field is shared by run() and add(), and
 * add() relies on run() incrementing it only after each call.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.master.codec.MD5;
import com.aliyun.ossimport2.master.task.ImportTaskBuilder;
import com.aliyun.ossimport2.master.task.ImportTaskUtils;
import com.aliyun.ossimport2.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

class HttpScanTask implements Runnable {
    /**
     * Number of list-file lines already consumed, including header, blank and malformed lines. It
     * starts at the resumed value and grows by one per line handled in run().
     */
    private long checkpoint = 0;
    private JobConfig config = null;
    private PathHelper helper = null;
    private Runnable callback = null;

    private ImportTaskBuilder builder = null;
    /**
     * Prefix of the open builder. A task carries a single HttpConfig domain, so a different prefix
     * forces the current batch to be closed.
     */
    private String lastDomain = null;

    public HttpScanTask(long checkpoint, JobConfig config, PathHelper helper, Runnable callback) {
        this.checkpoint = checkpoint;
        this.config = config;
        this.helper = helper;
        this.callback = callback;
    }

    String getImportTaskPath(ImportTaskBuilder builder) {
        // The millisecond timestamp is appended so that two batches ending on the same last object
        // still get distinct task ids.
        String taskId = MD5.digest(builder.getLastObj()) + "_" + System.currentTimeMillis();
        String tasksDir = helper.getPendingTasksDir(config.getJobName());
        return helper.getTaskDescPath(tasksDir, taskId);
    }

    void saveCheckpoint(long checkpoint) {
        // The list is not split by prefix, so the digest argument is the empty string, giving a
        // single checkpoint file per job name and import-since value; HttpScanner reads this file
        // back.
        String path = helper.getCheckpointPath(config.getJobName(), config.getImportSince(), MD5.digest(""));
        File file = new File(path);
        FileOutputStream outputStream = null;
        try {
            // Creates the checkpoint directory on the first save. A FileOutputStream opened
            // without append truncates the file, so it holds only the latest count.
            file.getParentFile().mkdirs();
            outputStream = new FileOutputStream(file);
            outputStream.write((checkpoint + "\n").getBytes());
            outputStream.flush();
        } catch (IOException e) {
            // A failed save is only logged and the scan goes on, so a restart resumes from the
            // last checkpoint that was written successfully.
            LogPrint.error("save path:" + path + " checkpoint exception, Exception:" + StringUtils.getStackTrace(e));
            return;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogPrint.error("outputStream.close Exception:" + StringUtils.getStackTrace(e));
                }
                outputStream = null;
            }
        }
    }

    void add(String httpPrefix, String relativePath) {
        if (lastDomain != null && !lastDomain.equals(httpPrefix)) {
            if (builder != null) {
                ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
                saveCheckpoint(checkpoint);
                builder = null;
            }
        }

        if (builder == null) {
            builder = new ImportTaskBuilder(config);
            // The prefix stays empty and the domain goes into HttpConfig, so each relative path is
            // stored as given.
            builder.setPrefix("");
            builder.getBuilder().setHttpConfig(Protocol.HttpConfig.newBuilder().setDomain(httpPrefix));
            lastDomain = httpPrefix;
        }

        // The list file carries no sizes, so every entry is added with size 0.
        builder.add(relativePath, 0);

        if (builder.isEnough()) {
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            // The current line is already in the stored task, but checkpoint is only incremented
            // afterwards, so the saved value counts that line.
            saveCheckpoint(checkpoint + 1);
            builder = null;
        }
    }

    @Override
    public void run() {
        String path = config.getHttpListFilePath();
        String httpSeparator = config.getHttpSeparator();
        // Configured columns are 1-based; for example, column 1 becomes index 0.
        int prefixCol = config.getHttpPrefixColumn() - 1;
        int relativeCol = config.getRelativePathColumn() - 1;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            String line = null;
            long lineNo = 0;
            while ((line = br.readLine()) != null) {
                // Until lineNo reaches checkpoint lines are only counted. After that lineNo and
                // checkpoint advance together.
                if (lineNo < checkpoint) {
                    lineNo++;
                    continue;
                }

                // Lines starting with "id" are treated as a header and skipped, but they still
                // advance lineNo and checkpoint below.
                if (!line.startsWith("id")) {
                    //replace all tab to space
                    line = line.replace('\t', ' ');
                    // Runs of spaces count as one separator. A line with leading spaces yields an
                    // empty first element, which shifts the column indexes.
                    String[] cols = line.split(" +");
                    // Both indexes must exist. The separator is appended to the prefix column to
                    // form the domain key.
                    if (cols.length > prefixCol && cols.length > relativeCol) {
                        add(cols[prefixCol] + httpSeparator, cols[relativeCol]);
                    } else {
                        // Blank and malformed lines get different messages. Both are logged and
                        // written to the error-format log, and both are still counted so the
                        // checkpoint stays aligned with file lines.
                        if (line.replace(" ", "").equals("")) {
                            String msg = "Http list file space line, filePath:[" + path + "] lineNo:[" + lineNo + "] errorLine:[" + line + "].";
                            LogPrint.warn(msg);
                            logInvalidLine(msg);
                        } else {
                            String msg = "Unknow http list file format, filePath:[" + path + "] lineNo:[" + lineNo + "] errorLine:[" + line + "].";
                            LogPrint.warn(msg);
                            logInvalidLine(msg);
                        }
                    }
                }

                lineNo++;
                checkpoint++;
            }
        } catch (Exception e) {
            LogPrint.error("HttpScanner.run Exception:" + StringUtils.getStackTrace(e));
            // Any read or store failure ends the process before the partial batch below is stored,
            // so the next run restarts from the last saved checkpoint.
            System.exit(-1);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogPrint.error("br.close exception:" + StringUtils.getStackTrace(e));
                }
            }
        }

        // After end of file, checkpoint equals the total number of lines, so a resumed run skips
        // the whole file.
        if (builder != null) {
            ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
            saveCheckpoint(checkpoint);
            builder = null;
        }

        if (callback != null) {
            callback.run();
            // Cleared after the call so that the callback runs at most once per task.
            callback = null;
        }
        LogPrint.info("http scan done:" + path);
    }

    void logInvalidLine(String msg) {
        String prefix = "[" + StringUtils.DATE_TIME_FORMAT.format(new Date()) + "] [HttpScanner] [WARN] - ";
        StringBuilder logLine = new StringBuilder();
        logLine.append(prefix);
        logLine.append(msg);
        logLine.append("\n");

        // Each invalid line appends one timestamped line in WARN format to logs/error_format.log
        // under the working directory.
        String logPath = this.helper.getWorkingDir() + "logs/error_format.log";
        StringUtils.writeFile(logPath, logLine.toString());
    }
}
