/*
 * Drives a FileLister page by page on one thread, packing listed entries into import task files
 * and saving the lister's checkpoint only after the entries it covers are stored. Entries
 * accumulate in an ImportTaskBuilder that can span pages; when it reports enough, its task is
 * written to the job's pending-tasks directory and the next entry starts a new builder. The
 * callback runs once, after the last page.
 */
package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.master.attributes.FileAttributes;
import com.aliyun.ossimport2.master.codec.MD5;
import com.aliyun.ossimport2.master.task.ImportTaskBuilder;
import com.aliyun.ossimport2.master.task.ImportTaskUtils;
import com.aliyun.ossimport2.util.StringUtils;

import java.util.ArrayList;

public class SingleThreadTask implements Runnable {
    JobConfig config;
    PathHelper helper;
    boolean isFinished = false;
    
    FileLister lister = null;
    
    Runnable callback = null;
    
    public SingleThreadTask(JobConfig config, PathHelper helper, FileLister lister, Runnable callback) {
        this.config = config;
        this.helper = helper;
        this.lister = lister;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        LogPrint.info("single thread scan start: " + config.getJobName());
        ImportTaskBuilder builder = null;
        // The list is reused and cleared before each page.
        ArrayList<FileAttributes> files = new ArrayList<FileAttributes>();
        try {
            while(isFinished == false) {
                boolean saveCheckpoint = false;
                files.clear();
                
                isFinished = lister.list(files);
                
                for(FileAttributes attr : files) {
               
                    if(builder == null) {
                        builder = new ImportTaskBuilder(config);
                    }
                    
                    builder.add(attr.name(), attr.size());
                    if(builder.isEnough()){
                        saveCheckpoint = true;
                      
                        ImportTaskUtils.store(builder.build(), getImportTaskPath(builder));
                        builder = null;
                    }
                }
                
                // Any partly filled builder is flushed before saving, because the saved marker
                // already points past these entries and a restart would otherwise skip them. A
                // page that completes no task carries its builder over without saving, so after a
                // crash that page is simply listed again.
                if(saveCheckpoint || isFinished) {
                    
                    if(builder!= null) {
                        ImportTaskUtils.store(builder.build(), getImportTaskPath(builder)); // 分界线
                        builder = null;
                    }
                    
                    lister.saveCheckpoint();
                }
            }
            
            // The callback runs once. On an exception it is skipped.
            if(callback != null) {
                callback.run();
                callback = null;
            }
            
            LogPrint.info("scan done: " + config.getJobName()
                + ", task:" + lister.toString());
            
        } catch (Throwable e) {
            LogPrint.error("scan fail:\n" + StringUtils.getStackTrace(e));
        } finally {
            // The lister is closed even when the scan fails.
            lister.close();
        }
    }
    
    String getImportTaskPath(ImportTaskBuilder builder) {
        // The task id is the MD5 of the builder's last object name plus the current time in
        // milliseconds, "<md5 of key>_<millis>", so two builders ending on the same key at
        // different times get different ids.
        String taskId = MD5.digest(builder.getLastObj()) + "_" + System.currentTimeMillis();
        String tasksDir = helper.getPendingTasksDir(config.getJobName());
        return helper.getTaskDescPath(tasksDir, taskId);
    }
}
