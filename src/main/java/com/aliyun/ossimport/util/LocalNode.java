/*
 * Implements Node against the local file system: copies go through IOUtils.copy between streams,
 * and rename, move and delete map onto File and FileUtils calls. The methods share no state,
 * report failure as false instead of throwing, and log the cause. Destination paths are built by
 * plain string concatenation, so directory arguments are expected to end with a separator:
 * "/data/in/" plus "a.txt" gives "/data/in/a.txt".
 */
package com.aliyun.ossimport.util;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LocalNode implements Node {

    /**
     * An existing target is deleted first, and a failed delete returns false before any stream is
     * opened. Any IOException during the copy, such as a missing source, also yields false, and
     * close errors in finally are only logged.
     */
    @Override
    public boolean putFile(String srcPath, String destDir, String destFileName) {
        FileInputStream fis = null;
        FileOutputStream os = null;
        try {
            // 如果文件存在则删除
            if(new File(destDir + destFileName).exists()) {
                if(!new File(destDir + destFileName).delete()) {
                    LogPrint.error("delete exist file failed:" + destDir + destFileName);
                    return false;
                }
            }
            fis = new FileInputStream(new File(srcPath));
            os = new FileOutputStream(new File(destDir + destFileName));
            IOUtils.copy(fis, os);
        }  catch (IOException e) {
            LogPrint.warn("LocalNode.putFile IOException:" + StringUtils.getStackTrace(e));
            return false;
        } finally {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LogPrint.error("os.close exception:" + StringUtils.getStackTrace(e));
                }
            }
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LogPrint.error("fis.close exception:" + StringUtils.getStackTrace(e));
                }
            }
        }
        return true;
    }

    /**
     * Copies only the regular files directly inside srcPath, under their own names, and skips
     * subdirectories. It stops at the first failed copy, and files already copied stay in place.
     */
    @Override
    public boolean putDir(String srcPath, String destDir) {
        File dir = new File(srcPath);
        if(!dir.isDirectory()) {
            LogPrint.error("Is not a dir:" + srcPath);
            return false;
        }
        
        for (File f : dir.listFiles()) {
            if(f.isFile()) {
                if(!putFile(f.getAbsolutePath(), destDir, f.getName())) {
                    LogPrint.error("Put file failed:" + f.getAbsolutePath());
                    return false;
                }                
            }
        }
        return true;
    }

    /**
     * File.mkdirs also creates missing parents, and it returns false when nothing was created,
     * which includes a directory that already exists.
     */
    @Override
    public boolean mkDir(String destDir) {
        return new File(destDir).mkdirs();
    }

    @Override
    public String getIp() {
        return "localhost";
    }

    /**
     * FileOutputStream truncates an existing destFilePath, so no delete step is needed here.
     */
    @Override
    public boolean getFile(String path, String destFilePath) {
        FileInputStream is = null;
        FileOutputStream fos = null;
        try {
            is = new FileInputStream(new File(path));
            fos = new FileOutputStream(new File(destFilePath));
            IOUtils.copy(is, fos);
        } catch (IOException e) {
            LogPrint.error("LocalNode.getFile IOException:" + StringUtils.getStackTrace(e));
            return false;
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogPrint.error("is.close exception:" + StringUtils.getStackTrace(e));
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogPrint.error("fos.close exception:" + StringUtils.getStackTrace(e));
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

    /**
     * The file keeps its name because dest is prefixed directly to srcFile.getName(): "/a/x.log"
     * moved to "/b/" becomes "/b/x.log".
     */
    @Override
    public boolean moveToDir(String src, String dest) {
        File srcFile = new File(src);
        File destFile = new File(dest + srcFile.getName());
        return srcFile.renameTo(destFile);
    }

    /**
     * A regular file goes to File.delete. Anything else goes to FileUtils.deleteDirectory, which
     * removes the directory with all its contents. Only an IOException from that recursive call
     * produces false.
     */
    @Override
    public boolean remove(String dir) {
        try {
            File file = new File(dir);
            if(file.isFile()) {
                file.delete();
            } else {
                FileUtils.deleteDirectory(new File(dir));
            }
        } catch (IOException e) {
            LogPrint.error("LocalNode.remove IOException:" + StringUtils.getStackTrace(e));
            return false;
        }
        return true;
    }
}
