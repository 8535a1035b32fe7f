/*
 * Reads objects from a COS bucket through two clients that share one set of credentials:
 * metaClient answers stat requests and client streams content. Every method first stats the key
 * and parses the returned string with MetaBuilder.buildCos, and a null parse result is logged and
 * returned as null. The two content reads then open an input stream and pass it, with that
 * metadata and the key, to DataBuilder. Both clients stay open for the object's life and are shut
 * down in finalize.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.request.GetFileInputStreamRequest;
import com.qcloud.cos.request.StatFileRequest;
import com.qcloud.cos.sign.Credentials;

import java.io.InputStream;

public class CosDownloader implements Downloader {

    /**
     * Source settings: bucket, key prefix, region, app id and credentials.
     */
    private Protocol.CloudConfig config = null;
    /**
     * Used only to open content streams.
     */
    private COSClient client = null;
    /**
     * Used only for stat requests, which every method makes first.
     */
    private COSClient metaClient = null;
    /**
     * Built from the app id, access id and secret key, and shared by both clients.
     */
    private Credentials cred = null;

    public CosDownloader(Protocol.CloudConfig config) {
        // The credentials are cleared on a rebuilt copy before logging.
        LogPrint.info("new cos downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
        this.config = config;

        ClientConfig cosConfig = new ClientConfig();
        // The configured domain serves as the region name for the content client, even when it is
        // empty.
        cosConfig.setRegion(config.getDomain());
        cosConfig.setConnectionTimeout(GlobalConfig.getSocketTimeout());
        cosConfig.setSocketTimeout(GlobalConfig.getSocketTimeout());
        cred = new Credentials(config.getAppId(), config.getAccessId(), config.getSecretKey());
        client = new COSClient(cosConfig, cred);

        ClientConfig metaCosConfig = new ClientConfig();
        // The stat client falls back to the region "web" when no domain is set; otherwise both
        // clients use the same region.
        if (config.getDomain().isEmpty()) {
            metaCosConfig.setRegion("web");
        }
        else
            metaCosConfig.setRegion(config.getDomain());
        metaCosConfig.setConnectionTimeout(GlobalConfig.getSocketTimeout());
        metaCosConfig.setSocketTimeout(GlobalConfig.getSocketTimeout());
        metaClient = new COSClient(metaCosConfig, cred);
    }

    @Override
    protected void finalize() throws Throwable {
        // Each client is shut down separately, so the second is released even if the first was
        // never created.
        if (client != null) {
            client.shutdown();
        }
        if (metaClient != null) {
            metaClient.shutdown();
        }
        super.finalize();
    }

    /**
     * Plain concatenation: prefix "a/" and path "b.txt" give "a/b.txt"; no separator is inserted.
     */
    private String toObjectKey(String relativePath) {
        return config.getPrefix() + relativePath;
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);

        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        // The stat answer comes back as a string; whether it describes an existing file is decided
        // only by what buildCos returns.
        String result = metaClient.statFile(request);

        ObjectMetadata meta = MetaBuilder.buildCos(result); 

        if (meta == null) {
            LogPrint.error("Cos getSize failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }
        // Size in bytes taken from the parsed stat result.
        return meta.getContentLength();
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);

        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        String result = metaClient.statFile(request);

        ObjectMetadata meta = MetaBuilder.buildCos(result); 

        if (meta == null) {
            LogPrint.error("Cos getLastModify failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }
        // The Date is turned into milliseconds since the epoch.
        return meta.getLastModified().getTime();
    }

    @Override
    public com.aliyun.oss.model.ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);

        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        String result = metaClient.statFile(request);

        ObjectMetadata meta = MetaBuilder.buildCos(result); 

        if (meta == null) {
            LogPrint.error("Cos getMeta failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }
        // The parsed stat result is returned as is, with no further request.
        return meta;
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);

        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        // The stat comes first because DataBuilder takes the metadata alongside the stream; a
        // failed stat ends the read before any content request is made.
        String result = metaClient.statFile(request);

        ObjectMetadata meta = MetaBuilder.buildCos(result); 

        if (meta == null) {
            LogPrint.error("Cos getMeta failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }

		try {
            GetFileInputStreamRequest getInRequest = new GetFileInputStreamRequest(config.getBucket(), key);
            // Content is read straight from the bucket instead of through the CDN, and the request
            // carries a fixed referer.
            getInRequest.setUseCDN(false);
            getInRequest.setReferer("*.myweb.cn");
            InputStream in = client.getFileInputStream(getInRequest);
            // The stream is handed over open; DataBuilder receives it together with the metadata
            // and the key.
            return DataBuilder.build(in, meta, key);

        } catch (Exception e) {
            LogPrint.error("Cos get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);

        StatFileRequest request = new StatFileRequest(config.getBucket(), key);
        String result = metaClient.statFile(request);

        ObjectMetadata meta = MetaBuilder.buildCos(result); 

        if (meta == null) {
            LogPrint.error("Cos getMeta failed, bucket:" + config.getBucket() + " key:" + key);
            return null;
        }

		try {
            GetFileInputStreamRequest getInRequest = new GetFileInputStreamRequest(config.getBucket(), key);
            // Start and end are set as separate bounds; the metadata passed on still describes the
            // whole object, not the range.
            getInRequest.setRangeStart(start);
            getInRequest.setRangeEnd(end);
            getInRequest.setUseCDN(false);
            getInRequest.setReferer("*.myweb.cn");
            InputStream in = client.getFileInputStream(getInRequest);
            return DataBuilder.build(in, meta, key);

        } catch (Exception e) {
            LogPrint.error("Cos get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }
}
