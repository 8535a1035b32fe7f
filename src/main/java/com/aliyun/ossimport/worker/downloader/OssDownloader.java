/*
 * Reads source objects from an OSS bucket through one OSSClient, created in the constructor and
 * shut down in finalize. Each call adds the prefix to the relative path to form the key. It then
 * uses getObjectMetadata for size, time or metadata, and getObject, whole or ranged, for content,
 * which DataBuilder wraps. Metadata is returned as the SDK gives it, with no MetaBuilder step.
 * OSSException and ClientException are logged with bucket and key and turned into null.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;

import java.util.ArrayList;
import java.util.List;

public class OssDownloader implements Downloader
{
    private Protocol.CloudConfig config = null;
    private OSSClient client = null;
    
    public OssDownloader(Protocol.CloudConfig config)
    {
        // Logs a copy with access id and secret key cleared; the stored config keeps them for the
        // client.
        LogPrint.info("new oss downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
        this.config = config;
        ClientConfiguration conf = new ClientConfiguration();
        List<String> cnameExcludeList = new ArrayList<>();
        String excludeItem = config.getDomain()
                .replaceFirst("https://", "")
                .replaceFirst("http://", "")
                .replaceAll("/$", "");
        cnameExcludeList.add(excludeItem);
        conf.setCnameExcludeList(cnameExcludeList);
        this.client = new OSSClient(config.getDomain(), config.getAccessId(), config.getSecretKey(), conf);
    }
    
    /**
     * Shuts the client down when the downloader is garbage collected. No other method here closes
     * it, and the JVM decides when finalization runs, so connections stay open until then.
     */
    @Override
    protected void finalize() throws Throwable 
    {
        if (this.client != null) {
            this.client.shutdown();
        }
        super.finalize();
    }

    /**
     * Plain concatenation: prefix "src/" and path "x.bin" give key "src/x.bin".
     */
    private String toObjectKey(String relativePath)
    {
        return this.config.getPrefix() + relativePath;
    }
    
    /**
     * The size, time and metadata calls each send their own metadata request, so fetching size and
     * time separately costs two round trips.
     */
    @Override
    public Long getLastModifyTime(String relativePath)
    {
        String key = toObjectKey(relativePath);
        try{
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            return meta.getLastModified().getTime();
        }catch(OSSException|ClientException e){
            LogPrint.error("Oss get last modify time failed, bucket:" + config.getBucket()
            + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }
    
    @Override
    public Long getSize(String relativePath)
    {
        String key = toObjectKey(relativePath);
        try{
            ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
            return meta.getContentLength();
        }catch(OSSException|ClientException e){
            LogPrint.error("Oss get last size failed, bucket:" + config.getBucket()
            + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }
    
    /**
     * Returns the SDK's ObjectMetadata unchanged, while the HTTP, KS3, local and Qiniu downloaders
     * build theirs through MetaBuilder.
     */
    @Override
    public ObjectMetadata getMeta(String relativePath)
    {
        String key = toObjectKey(relativePath);
        try{
            return client.getObjectMetadata(config.getBucket(), key);
        }catch(OSSException|ClientException e){
            LogPrint.error("Oss get meta failed, bucket:" + config.getBucket()
            + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Passes the source cloud config, not a target config, to DataBuilder together with the
     * fetched object.
     */
    @Override
    public Data getData(String relativePath)
    {
        String key = toObjectKey(relativePath);
        try{
            OSSObject object = client.getObject(config.getBucket(), key);
            return DataBuilder.build(object, config);
        }catch(OSSException|ClientException e){
            LogPrint.error("Oss get inputstream failed, bucket:" + config.getBucket()
            + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * setRange sends start and end as the requested byte range, so the returned OSSObject covers
     * only that slice.
     */
    @Override
    public Data getData(String relativePath, long start, long end)
    {
        String key = toObjectKey(relativePath);
        GetObjectRequest getObjectRequest = new GetObjectRequest(this.config.getBucket(), key);
        getObjectRequest.setRange(start, end);
        try{
            OSSObject object = client.getObject(getObjectRequest);
            return DataBuilder.build(object, config);
        }catch(OSSException|ClientException e){
            LogPrint.error("Oss get inputstream failed, bucket:" + config.getBucket()
            + " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }
}
