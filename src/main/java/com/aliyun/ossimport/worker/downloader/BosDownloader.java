/*
 * Reads objects from a BOS bucket through one BosClient and returns them in the worker's common
 * metadata and Data forms. The constructor sets up the client with the configured endpoint,
 * credentials and the global socket timeout, and every call shares it until finalize shuts it
 * down. Size, modification time and metadata come from a metadata-only request, while content
 * comes from a get request whose object goes to DataBuilder. Only BceClientException is caught,
 * and it becomes a logged null result.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.baidubce.BceClientException;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.baidubce.services.bos.model.ObjectMetadata;

public class BosDownloader implements Downloader {

    /**
     * Source settings: bucket, key prefix, endpoint and credentials.
     */
    private Protocol.CloudConfig config = null;
    /**
     * Shared by every call and shut down in finalize.
     */
    private BosClient client = null;

    public BosDownloader(Protocol.CloudConfig config) {
        // The credentials are cleared on a rebuilt copy before logging, so they never reach the
        // log.
        LogPrint.info("new bos downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
        this.config = config;
        BosClientConfiguration bosConfig = new BosClientConfiguration();
        bosConfig.setCredentials(new DefaultBceCredentials(config.getAccessId(), config.getSecretKey()));
        bosConfig.setEndpoint(config.getDomain());
        // The same global socket timeout is used both for opening connections and for waiting on
        // reads.
        bosConfig.setConnectionTimeoutInMillis(GlobalConfig.getSocketTimeout());
        bosConfig.setSocketTimeoutInMillis(GlobalConfig.getSocketTimeout());
        client = new BosClient(bosConfig);
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the client's resources when the downloader is garbage collected.
        if (client != null) {
            client.shutdown();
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
        try {
            // A metadata request only; the object body is not transferred.
            ObjectMetadata objectMetadata = client.getObjectMetadata(config.getBucket(), key);
			return objectMetadata.getContentLength();
        } catch (BceClientException e) {
            LogPrint.error("Bos get last size failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            // The Date is turned into milliseconds since the epoch.
            return meta.getLastModified().getTime();

        } catch (BceClientException e) {
            LogPrint.error("Bos get last modify time failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    @Override
    public com.aliyun.oss.model.ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            return MetaBuilder.build(meta, config);

        } catch (BceClientException e) {
            LogPrint.error("Bos get last meta failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            // Fetches the whole object; its content is read through the BosObject handed to
            // DataBuilder.
            BosObject object = client.getObject(config.getBucket(), key);
            return DataBuilder.build(object, this.config);

        } catch (BceClientException e) {
            LogPrint.error("Bos get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        GetObjectRequest request = new GetObjectRequest(config.getBucket(), key);
        // Both bounds go to the request unchanged, with the end inclusive as in an HTTP Range
        // header: start 0 and end 1023 fetch 1024 bytes.
        request.setRange(start, end);
        try {
			BosObject object = client.getObject(request);
            // The ranged object goes to the same builder as a full read.
            return DataBuilder.build(object, this.config);

        } catch (BceClientException e) {
            LogPrint.error("Bos get inputstream failed, bucket:" + config.getBucket() + " key:" + key + " Exception:" + e);
            return null;
        }
    }
}
