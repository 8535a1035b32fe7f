/*
 * Empties a bucket by listing up to 1000 keys at a time and removing each page with one batch
 * delete, stopping at the first empty page.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.util.ArrayList;
import java.util.List;

public class CleanTestBucket {

    public static void main(String[] args) {
        if (args.length != 4) {
            System.out.println("Please specify endpoint accessKey secretKey bucket");
            System.exit(-1);
        }
        
        String bucket = args[3];
        OSSClient client = new OSSClient(args[0], args[1], args[2]);
        ListObjectsRequest request = new ListObjectsRequest(bucket);
        request.setMaxKeys(1000);
        
        while (true) {
            ObjectListing list = client.listObjects(request);
            List<String> keys = new ArrayList<String>();
            for (OSSObjectSummary object : list.getObjectSummaries()) {
                keys.add(object.getKey());
            }
            
            // An empty page ends the run, so a bucket that is already empty exits right after the
            // first listing.
            if (keys.isEmpty())  {
                return;
            }
            
            System.out.println(keys.size() + " " + list.getNextMarker());
            
            DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(bucket);
            deleteRequest.setKeys(keys);
            // One batch delete per page; the page size of 1000 stays within the batch-delete key
            // limit.
            client.deleteObjects(deleteRequest);
            
            // The next listing resumes after the last key the previous listing reported as its
            // next marker.
            request.setMarker(list.getNextMarker());
        }
    }

}
