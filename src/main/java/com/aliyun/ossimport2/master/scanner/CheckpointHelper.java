/*
 * Holds a listing's position as plain fields that listers read and update in memory, and writes
 * them as a Java properties file only when saveCheckpoint is called. load rebuilds an instance
 * from that file, so a resumed listing continues from the saved marker with the saved size total.
 * The delimiter has no setter and is fixed when the instance is built.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Where a listing stands: prefix, marker, delimiter, whether it is finished and the size listed so
 * far. It is saved to its .cpt file, from which a scan resumes.
 */
class CheckpointHelper {
    private String prefix = "";
    private String marker = "";
    private String delimiter = "";
    private boolean finished = false;
    private long size = 0;
    private String checkpointPath;

    /**
     * Leaves checkpointPath null; setCheckpointPath must set it before saveCheckpoint.
     */
    CheckpointHelper() {
    }

    CheckpointHelper(String prefix, String delimiter, String checkpointPath) {
        this.prefix = prefix;
        this.delimiter = delimiter;
        this.checkpointPath = checkpointPath;
    }

    /**
     * Resumes from a saved .cpt file.
     */
    static CheckpointHelper load(String checkpointPath) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(checkpointPath);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        // Missing keys fall back to empty strings and size 0, and, since
        // Boolean.parseBoolean(null) is false, to an unfinished listing; a non-numeric size throws
        // NumberFormatException rather than IOException.
        CheckpointHelper cpt = new CheckpointHelper(p.getProperty("prefix", ""), p.getProperty("delimiter", ""), checkpointPath);
        cpt.marker = p.getProperty("marker", "");
        cpt.finished = Boolean.parseBoolean(p.getProperty("finished"));
        cpt.size = Long.parseLong(p.getProperty("size", "0"));
        return cpt;
    }

    /**
     * Synchronized so two saves do not interleave their writes; a write error is logged, not
     * thrown, so the caller cannot tell whether the save took effect.
     */
    synchronized void saveCheckpoint() {
        Properties p = new Properties();
        p.setProperty("prefix", prefix);
        p.setProperty("marker", marker);
        p.setProperty("delimiter", delimiter);
        p.setProperty("finished", String.valueOf(finished));
        p.setProperty("size", String.valueOf(size));
        File file = new File(checkpointPath);
        // Creates the checkpoint directory on the first save.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                p.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogPrint.error("save checkpoint failed, path:" + checkpointPath, e);
        }
    }

    String getPrefix() {
        return prefix;
    }

    void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    String getMarker() {
        return marker;
    }

    void setMarker(String marker) {
        this.marker = marker;
    }

    String getDelimiter() {
        return delimiter;
    }

    boolean isFinished() {
        return finished;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Accumulates the sizes that listers report for entries passing the filter; the total is only
     * ever added to.
     */
    void addSize(long size) {
        this.size += size;
    }

    void setCheckpointPath(String checkpointPath) {
        this.checkpointPath = checkpointPath;
    }

    @Override
    public String toString() {
        return "prefix:" + prefix + ", marker:" + marker + ", delimiter:" + delimiter + ", finished:" + finished + ", size:" + size;
    }
}
