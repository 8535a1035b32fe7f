package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;

import java.util.List;

/**
 * Compares two buckets in 1000-key pages. Key, size and ETag must match at the same position. The
 * run stops at the first mismatch, at unequal page sizes, or after a short or last page.
 */
public class CheckMd5 {
    
    private static String sourceBucket = "import-service-bak";
    private static String sourcePrefix = "";
    private static String sourceMarker = "";
    
    private static String targetBucket = "import-service-bak4";
    private static String targetPrefix = "";
    private static String targetMarker = "";

    private static String accessKey = "";
    private static String secretKey = "";
    private static OSSClient client = new OSSClient("oss-cn-hangzhou.aliyuncs.com", accessKey, secretKey);


    public static void main(String[] args)  {
        while (true) {
            List<OSSObjectSummary> source = getNextSourceSummaries();
            List<OSSObjectSummary> target = getNextTargetSummaries();
            // Unequal pages, an empty one on one side included, end the run as failed. Two empty
            // pages end it below as the last page.
            if (source.size() != target.size()) {
                System.out.println("failed, source.size():" + source.size() + " targe.size():" + target.size());
                client.shutdown();
                return;
            }
            
            for (int i = 0; i < source.size(); i++) {
                OSSObjectSummary sourceSum = source.get(i);
                OSSObjectSummary targetSum = target.get(i);
                
                // The comparison is by position, so one extra or missing key shifts every later
                // pair and is reported at that point.
                if (!sourceSum.getKey().equals(targetSum.getKey())
                        || sourceSum.getSize() != targetSum.getSize()
                        || !sourceSum.getETag().equals(targetSum.getETag())) {
                    System.out.println("failed, source.key():" + source.get(i).getKey() + " target.key():" + target.get(i).getKey());
                    client.shutdown();
                    return;
                }
            }
            
            // Prints the page size and the marker where the next source page starts.
            System.out.println(source.size() + " " + sourceMarker);
            
            // A page with fewer than 1000 keys, or one without a next marker, is the last one.
            if (source.size() < 1000 || sourceMarker == null) {
                System.out.println("finish");
                client.shutdown();
                return;
            }
        }
        
    }
    
    /**
     * Each call advances its own static marker, so source and target must be fetched in lockstep,
     * one call each per round.
     */
    private static List<OSSObjectSummary> getNextSourceSummaries() {
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(sourceBucket);
        request.setPrefix(sourcePrefix);
        request.setMaxKeys(1000);
        request.setMarker(sourceMarker);
        ObjectListing list = client.listObjects(request);
        sourceMarker = list.getNextMarker();
        return list.getObjectSummaries();
    }
    
    private static List<OSSObjectSummary> getNextTargetSummaries() {
        ListObjectsRequest request = new ListObjectsRequest();
        request.setBucketName(targetBucket);
        request.setPrefix(targetPrefix);
        request.setMaxKeys(1000);
        request.setMarker(targetMarker);
        ObjectListing list = client.listObjects(request);
        targetMarker = list.getNextMarker();
        return list.getObjectSummaries();
    }
}
