/*
 * Guards a work directory with an exclusive operating-system file lock on a hidden .FileLock file
 * inside it, so only one process at a time can hold the directory. tryGetLock creates the
 * directory and lock file as needed and keeps the lock in a static field. releaseLock later closes
 * that lock's channel, which frees the lock.
 */
package com.aliyun.ossimport2.util;

import com.aliyun.ossimport2.common.LogPrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.IOUtils;

public class FileLockUtil {
    /**
     * Assigned from tryLock's result in tryGetLock and read by releaseLock.
     */
    private static FileLock lock = null;
    
    public static boolean tryGetLock(String workDir) {
        FileChannel channel;
        try {
            // Appends the platform separator when it is missing, so "/data/work" and "/data/work/"
            // both lead to "/data/work/.FileLock".
            if (!workDir.endsWith(System.getProperty("file.separator"))) {
                workDir += System.getProperty("file.separator");
            }
            
            new File(workDir).mkdirs();
            
            String lockPath = workDir + ".FileLock";
            RandomAccessFile raf = new RandomAccessFile(lockPath, "rw");
            channel = raf.getChannel();
        } catch (FileNotFoundException e) {
            LogPrint.error("获取随机文件失败, Error: " + e);
            return false;
        }
        
        try {
            // tryLock does not wait: it returns null at once when another process holds the lock,
            // which leads to the false return below.
            lock = channel.tryLock();
        } catch (IOException e) {
            LogPrint.error("获取文件锁失败, Error: " + e);
            IOUtils.closeQuietly(channel);
            return false;
        }
        
        if (lock != null) {
            return true;
        }
        
        IOUtils.closeQuietly(channel);
        return false;
    }
    
    public static void releaseLock() {
        if (lock != null) {
            try {
                lock.channel().close(); // also releases the lock
            } catch (IOException e) {
                LogPrint.warn("释放文件锁失败, Error: " + e);
            }
        }
    }
}
