/*
 * Keeps a job from being scanned twice by holding an exclusive, non-blocking file lock on a
 * per-job lock file. tryLock creates any missing parent directories, opens the file and keeps it
 * open only while the lock is held. release frees the lock and closes the file. The lock belongs
 * to the whole JVM, so a second attempt from the same process fails just as one from another
 * process does.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class ScannerLock {
    /**
     * Non-null only while the lock is held; release checks this field to decide whether there is
     * anything to free.
     */
    FileLock lock = null;
    RandomAccessFile raf = null;
    String path;
    
    public ScannerLock(String path) {
        this.path = path;
    }
    
    public boolean tryLock() {
        boolean ret = false;
        raf = null;
        
        try {
            File file = new File(path);
            if(!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
            }
            
            // Opening in "rw" mode creates the file if it does not exist.
            raf = new RandomAccessFile(path, "rw");
        } catch (FileNotFoundException e) {
            LogPrint.error("create raf " + path + " fail:" + StringUtils.getStackTrace(e));
            return ret;
        }
        
        try {
            // FileChannel.tryLock does not wait: it returns null when another process holds the
            // lock and throws OverlappingFileLockException when this JVM already holds it, and
            // either way lock stays null.
            lock = raf.getChannel().tryLock();
        } catch (IOException e) {
            LogPrint.error("try lock " + path + " fail,"
                    + StringUtils.getStackTrace(e) );
        } catch (OverlappingFileLockException e) { 
            LogPrint.debug("Thread.sleep InterruptedException:"+StringUtils.getStackTrace(e));
        }
        
        if(lock == null) {
            // The file is closed on every failure, so a failed attempt keeps no open handle.
            if(raf != null) {
                try {
                    raf.close();
                    raf = null;
                } catch (IOException e1) {
                    LogPrint.error("raf.close exception:"+StringUtils.getStackTrace(e1));
                }
            }
            LogPrint.debug("try lock " + path + " fail") ;
        } else {
            ret = true;
            LogPrint.info("try lock " + path + " succeed") ;
        }
            
        return ret;
    }
    
    public boolean release() {
        LogPrint.debug("release lock " + path);
        boolean ret = true;
        // With no lock held this does nothing and returns true.
        if(lock != null) {
            try {
                lock.release();
                raf.getChannel().close();
                raf.close();
                lock = null;
                raf = null;
            } catch (IOException e) {
                LogPrint.debug("release lock " + path
                        + " fail, " + StringUtils.getStackTrace(e));
                // A failed release leaves both fields set.
                ret = false;
            } 
        }
        
        LogPrint.debug("release lock " + path + " ret: "+ret);
        return ret;
    }
    
    // repeatedly tries the lock while it is already held
    public static void main(String [] args) {
        ScannerLock lock = new ScannerLock("c:/1.lock");
        lock.tryLock(); // hold the first lock
        
        // Every attempt here overlaps the lock taken above, so tryLock returns false and release
        // has nothing to free.
        for(int i=0;i<1000000;i++) {
            lock = new ScannerLock("c:/1.lock");
            System.out.println(i);
            lock.tryLock();
            lock.release();
        }
    }
}
