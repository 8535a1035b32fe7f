/*
 * Runnable that processes one listing page. For each key ending in .ts or .m3u8 it reads the
 * object's metadata. When the stored content type differs from the one for that extension, it
 * copies the object onto itself with the corrected type. It lowers the shared pending count on
 * start and adds the page size to the success count once the whole page passes.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectMetadata;

import java.util.List;

class ChangeThread implements Runnable {

    OSSClient client = null;
    List<OSSObjectSummary> objects = null;
    Stat stat = null;

    public ChangeThread(OSSClient client, List<OSSObjectSummary> objects, Stat stat) {
        this.client = client;
        this.objects = objects;
        this.stat = stat;
        // Counting happens at construction, when the page is queued, and is undone at the start of
        // run, so pendingCount is the number of pages waiting in the pool queue.
        stat.pendingCount.incrementAndGet();
    }

    @Override
    public void run() {
        stat.pendingCount.decrementAndGet();
        
        int retry = 10;
        // The whole page is retried up to 10 times, restarting from its first object. Objects
        // fixed on an earlier pass are then skipped by the content-type check. After 10 failed
        // passes nothing is counted.
        while (retry-- > 0) {
            try {
                for (OSSObjectSummary object : objects) {
                    if (!object.getKey().endsWith(".ts") && !object.getKey().endsWith(".m3u8")) {
                        continue;
                    }
                    
                    ObjectMetadata metadata = client.getObjectMetadata(object.getBucketName(), object.getKey());
                    // For example, "seg1.ts" maps to video/mp2t and "index.m3u8" to
                    // application/vnd.apple.mpegurl.
                    String type = object.getKey().endsWith(".ts") ? "video/mp2t" : "application/vnd.apple.mpegurl";
                    if (metadata.getContentType().equals(type)) {
                        continue;
                    }
                   
                    metadata.setContentType(type);
                    // Copying to the same bucket and key with new metadata replaces the object's
                    // metadata in place.
                    CopyObjectRequest copyObjectRequest = new CopyObjectRequest(object.getBucketName(), object.getKey(), object.getBucketName(), object.getKey());
                    copyObjectRequest.setNewObjectMetadata(metadata);
                    client.copyObject(copyObjectRequest);
                }
                
                // The full page size is added, skipped keys included, so sucCount counts objects
                // examined rather than objects changed.
                stat.sucCount.addAndGet(objects.size());
                
                return;
            } catch (Exception e) {
                System.out.println("retry:" + retry + " first key:" + objects.get(0).getKey() + " count:" + objects.size());
                e.printStackTrace();
            }
        }
        System.err.println("failed");
    }
}
