/*
 * Writes each import failure as one timestamped line, both to standard output and appended to a
 * log file, and flushes the file after each line. hasError looks only at the file's length.
 * Because the file is opened in append mode, lines left from earlier runs also count as errors.
 */
package com.aliyun.ossimport2.server.logger;

import com.aliyun.ossimport2.common.LogPrint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalErrorFileLogger implements ErrorFileLogger {
    private File logFile = null;
    private FileOutputStream outputStream;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public LocalErrorFileLogger(File logFile) {
        this.logFile = logFile;
        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            outputStream = new FileOutputStream(logFile, true);
        } catch (IOException e) {
            e.printStackTrace();
            LogPrint.error("Create LocalErrorFileLogger exception:" + e);
            // Without a writable error file, the process exits with status -1.
            System.exit(-1);
        }
    }

    @Override
    protected void finalize() {
        close();
    }

    @Override
    public void downloadFailed(String path, String detail) throws IOException {
        String log = dateFormat.format(new Date()) + " DownloadFailed " + path + " Detail:" + detail;
        System.out.println(log);
        Store(log);
    }

    @Override
    public void uploadFailed(String path, String detail) throws IOException {
        String log = dateFormat.format(new Date()) + " UploadFailed " + path + " Detail:" + detail;
        System.out.println(log);
        Store(log);
    }

    @Override
    public void checkFailed(String path, String detail) throws IOException {
        String log = dateFormat.format(new Date()) + " CheckFailed " + path + " Detail:" + detail;
        System.out.println(log);
        Store(log);
    }

    @Override
    public boolean hasError() {
        // A missing file has length zero, so it reports no error.
        if (logFile != null && logFile.length() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the stream means a second close, as from finalize, does nothing; record
            // methods must be called before close.
            outputStream = null;
        }
    }

    private void Store(String log) throws IOException {
        log += '\n';
        // getBytes encodes the line with the platform default charset.
        outputStream.write(log.getBytes());
        outputStream.flush();
    }

}
