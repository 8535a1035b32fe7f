/*
 * Carries out the node operations on the local file system, so callers can treat this machine like
 * a remote node. Files are copied stream to stream, moves and renames go through File.renameTo,
 * and removal chooses between a single-file delete and a recursive directory delete. putDir reuses
 * putFile for each regular file, and getIp reports this node as localhost.
 */
package com.aliyun.ossimport2.util;

import com.aliyun.ossimport2.common.LogPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LocalNode implements Node {
    @Override
    public boolean putFile(String srcPath, String destDir, String destFileName) {
        FileInputStream fis = null;
        FileOutputStream os = null;
        try {
            // An existing target is deleted first; if it cannot be deleted, the copy is abandoned
            // and false is returned instead of writing into it.
            if (new File(destDir + destFileName).exists()) {
                if (!new File(destDir + destFileName).delete()) {
                    LogPrint.error("delete exist file failed:" + destDir + destFileName);
                    return false;
                }
            }
            // Opening the input first means a missing source throws before any destination file is
            // created.
            fis = new FileInputStream(new File(srcPath));
            os = new FileOutputStream(new File(destDir + destFileName));

            IOUtils.copy(fis, os);
        } catch (IOException e) {
            LogPrint.warn("Catched IOException:" + e.getStackTrace(), e);
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public boolean putDir(String srcPath, String destDir) {
        File dir = new File(srcPath);
        if (!dir.isDirectory()) {
            LogPrint.error("Is not a dir:" + srcPath);
            return false;
        }

        // Only regular files directly inside srcPath are copied and subdirectories are skipped.
        // The first failing file stops the loop, so the files after it stay uncopied.
        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                if (!putFile(f.getAbsolutePath(), destDir, f.getName())) {
                    LogPrint.error("Put file failed:" + f.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean mkDir(String destDir) {
        // mkdirs returns false when the directory already exists, so an existing destDir also
        // reports false.
        return new File(destDir).mkdirs();
    }

    @Override
    public String getIp() {
        return "localhost";
    }

    @Override
    public boolean getFile(String path, String destFilePath) {
        FileInputStream is = null;
        FileOutputStream fos = null;
        try {
            is = new FileInputStream(new File(path));
            // FileOutputStream creates destFilePath or truncates it before any bytes are copied.
            fos = new FileOutputStream(new File(destFilePath));
            IOUtils.copy(is, fos);
        } catch (IOException e) {
            LogPrint.error("Catched IOException:" + e.getStackTrace(), e);
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    @Override
    public boolean renameFile(String src, String dest) {
        return new File(src).renameTo(new File(dest));
    }

    @Override
    public boolean moveToDir(String src, String dest) {
        File srcFile = new File(src);
        // dest is joined to the source name by plain concatenation, so it must end with a
        // separator: moving /a/x.log to /b/ gives /b/x.log, but moving it to /b gives /bx.log.
        File destFile = new File(dest + srcFile.getName());
        return srcFile.renameTo(destFile);
    }

    @Override
    public boolean remove(String dir) {
        try {
            File file = new File(dir);
            // For a regular file only delete is called; any other path goes to
            // FileUtils.deleteDirectory. False is returned only when that call throws IOException.
            if (file.isFile()) {
                file.delete();
            } else {
                FileUtils.deleteDirectory(new File(dir));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
