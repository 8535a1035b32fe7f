/*
 * Lists a KS3 bucket in pages of up to 1000 keys. For each object it prints the Cache-Control
 * header twice: once from a HEAD request and once from the metadata of a GET. Paging is driven by
 * hand, using the last key of each page as the next marker. It stops when a page is not truncated
 * or is empty.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.ksyun.ks3.dto.Ks3Object;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.io.IOException;

public class ListKs3 {

    public static void main(String[] args) throws IOException {
        Ks3ClientConfig ks3Config = new Ks3ClientConfig();
        ks3Config.setEndpoint("kss.ksyun.com");
        ks3Config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
        ks3Config.setPathStyleAccess(true);
        HttpClientConfig httpConfig = new HttpClientConfig();
        // Connection and socket timeouts both take GlobalConfig's read timeout.
        httpConfig.setConnectionTimeOut(GlobalConfig.getReadTimeout());
        httpConfig.setSocketTimeOut(GlobalConfig.getReadTimeout());
        ks3Config.setHttpClientConfig(httpConfig);
        Ks3Client client = new Ks3Client("", "", ks3Config);
        
        ObjectListing ret = null;
        String marker = "";
        // A null result forces the first request; afterwards the loop continues only while the
        // service reports more keys.
        while (ret == null || ret.isTruncated()) {
            ListObjectsRequest req = new ListObjectsRequest("");
            req.setMarker(marker);
            req.setDelimiter("");
            req.setMaxKeys(1000);
            ret = client.listObjects(req);
            
            for (Ks3ObjectSummary info : ret.getObjectSummaries()) {
                System.out.println(client.headObject(info.getBucketName(), info.getKey()).getObjectMetadata().getCacheControl());
                // try-with-resources closes the fetched object once its metadata is printed; the
                // body itself is never read.
                try (Ks3Object object = client.getObject(info.getBucketName(), info.getKey()).getObject()) {
                    System.out.println(object.getObjectMetadata().getCacheControl());
                }
            }
            // An empty page has no key to go on from.
            if (ret.getObjectSummaries().isEmpty()) {
                break;
            }
            
            // The next request starts strictly after this key; for example, a page ending at
            // "b/9.jpg" makes the next page begin after "b/9.jpg".
            marker = ret.getObjectSummaries().get(ret.getObjectSummaries().size() - 1).getKey();
            
            System.out.println("first:" + ret.getObjectSummaries().get(0).getKey());
            System.out.println("marker:" + marker);
        }
    }

}
