/*
 * Runnable that processes one listing page, deriving each key's content type from its extension
 * through the OSS SDK's Mimetypes table. When the stored type differs, it rewrites the object's
 * metadata with a self-copy. Keys that map to application/octet-stream are left alone. It lowers
 * the shared pending count on start and adds the page size to the success count at the end.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.internal.Mimetypes;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectMetadata;

import java.util.List;

class ChangeThread2 implements Runnable {

    OSSClient client = null;
    List<OSSObjectSummary> objects = null;
    Stat2 stat = null;

    public ChangeThread2(OSSClient client, List<OSSObjectSummary> objects, Stat2 stat) {
        this.client = client;
        this.objects = objects;
        this.stat = stat;
        // Counted when the page is queued and released when run starts, so pendingCount is the
        // number of pages waiting in the pool queue.
        stat.pendingCount.incrementAndGet();
    } 

    @Override
    public void run() {
        stat.pendingCount.decrementAndGet();
        
        int retry = 10;
        if (retry-- > 0) {
            for (OSSObjectSummary object : objects) {
                // Errors are caught per object: a failing key is printed and skipped, and the rest
                // of the page continues without a retry.
                try {
                    String type = Mimetypes.getInstance().getMimetype(object.getKey());
                    if (type.equals("application/octet-stream")) {
                        continue;
                    }
                    
                    ObjectMetadata metadata = client.getObjectMetadata(object.getBucketName(), object.getKey());
                    // The comparison is called on the derived type, so a null stored content type
                    // counts as different and gets rewritten.
                    if (type.equals(metadata.getContentType())) {
                        continue;
                    }
                    metadata.setContentType(type);
                    // Copying to the same bucket and key with new metadata replaces the object's
                    // metadata in place.
                    CopyObjectRequest copyObjectRequest = new CopyObjectRequest(object.getBucketName(), object.getKey(), object.getBucketName(), object.getKey());
                    copyObjectRequest.setNewObjectMetadata(metadata);
                    client.copyObject(copyObjectRequest);
                } catch(Exception e) {
                    System.out.println("failed:" + object.getKey());
                }
            }
            
            // The full page size is added even when some objects failed, so sucCount counts
            // objects attempted.
            stat.sucCount.addAndGet(objects.size());
            
            return;
        }
        System.err.println("failed, start:" + objects.get(0).getKey() + " end:" + objects.get(objects.size() - 1).getKey());
    }
}
