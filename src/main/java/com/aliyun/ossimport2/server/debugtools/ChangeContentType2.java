/*
 * Walks an OSS bucket listing page by page, up to 1000 keys per page, from the given prefix and
 * marker. Each page goes to a ChangeThread2 on a fixed pool of threadNum workers; that worker sets
 * each object's content type from its key's extension. A shared Stat2 counts pages queued but not
 * yet started (pendingCount) and objects finished (sucCount), and the lister blocks while more
 * than 1000 pages are queued. At the end it drains the pool and prints the count.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.ObjectListing;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ChangeContentType2 {
    
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 7) {
            System.out.println("Please specify endpoint accessKey secretKey bucket prefix marker threadNum");
            System.exit(-1);
        }
        
        System.out.println("start");
        
        ExecutorService taskWorker = Executors
                .newFixedThreadPool(Integer.valueOf(args[6]));
        
        Stat2 stat = new Stat2();
        Random rand = new Random();
        int retry = 0;
        long sucCount = 0;
        long sucSize = 0;
        String bucket = args[3];
        String prefix = args[4];
        String marker = args[5]; 
        
        OSSClient client = new OSSClient(args[0], args[1], args[2]);
        ListObjectsRequest request = new ListObjectsRequest(bucket, prefix, marker, "", 1000);
        ObjectListing listing = null;
        // A null listing means no page has been fetched yet or the last attempt failed, so the
        // body runs again; otherwise the loop stops after the first page that is not truncated.
        while (listing == null || listing.isTruncated()) {
            // Backpressure: pendingCount rises when a ChangeThread2 is built and falls when it
            // starts, so this waits while over 1000 pages are queued.
            while (stat.pendingCount.get() > 1000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // nextInt(100) yields 0 to 99, so progress is printed when the value is 11 to 99; the
            // carriage return overwrites the same console line.
            if (rand.nextInt(100) > 10) {
                System.out.print(stat.sucCount.get() + "\r");
            }
            try {
                listing = client.listObjects(request);
                taskWorker.submit(new ChangeThread2(client, listing.getObjectSummaries(), stat));
                // The marker advances only after the page is listed and submitted, so a failed
                // attempt is retried from the same marker.
                request.setMarker(listing.getNextMarker());
                retry = 0;
            } catch (Exception e) {
                e.printStackTrace();
                // retry++ compares the old value. Failures 1 to 11 retry; the 12th consecutive
                // failure prints the marker to resume from and rethrows.
                if (retry++ > 10) {
                    System.out.println("failed! already suc:" + stat.sucCount.get() + " sucSize:" + sucSize + " nextMarker:"
                            + (listing != null ? listing.getNextMarker() : request.getMarker()));
                    taskWorker.shutdown();
                    throw e;
                } else {
                    listing = null;
                }
            }
        }
        taskWorker.shutdown();
        
        boolean loop = true;
        // awaitTermination is polled every 2 seconds until every submitted page has finished.
        do {
            loop = !taskWorker.awaitTermination(2, TimeUnit.SECONDS);
        } while(loop);
        System.out.println(stat.sucCount.get());
    }
    
  
}
