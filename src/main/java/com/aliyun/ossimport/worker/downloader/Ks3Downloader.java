/*
 * Reads source objects from a KS3 bucket through one Ks3Client, built at construction from the
 * cloud config's endpoint, credentials and the global socket timeout. Every lookup first turns the
 * relative path into an object key by adding the configured prefix. It then sends either a HEAD
 * request for size, time or metadata, or a GET for whole or ranged content. MetaBuilder converts
 * metadata to OSS form and DataBuilder wraps content. Ks3ClientException is logged with bucket and
 * key and returned as null. Each metadata-style call issues its own HEAD, so fetching size and
 * time together costs two requests.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;

public class Ks3Downloader implements Downloader
{
    private Protocol.CloudConfig config = null;
    private Ks3Client client = null;

    public Ks3Downloader(Protocol.CloudConfig config)
    {
        // Logs a copy of the config with access id and secret key cleared. The stored config still
        // carries the credentials the client needs below.
        LogPrint.info("new ks3 downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
        this.config = config;

        Ks3ClientConfig ks3Config = new Ks3ClientConfig();
        ks3Config.setEndpoint(config.getDomain());
        // Requests go over plain http, with the bucket named in the URL path rather than in the
        // host name.
        ks3Config.setProtocol(Ks3ClientConfig.PROTOCOL.http);
        ks3Config.setPathStyleAccess(true);

        HttpClientConfig httpConfig = new HttpClientConfig();
        // Connection and socket timeouts share the worker-wide value, so both phases give up after
        // the same interval.
        httpConfig.setConnectionTimeOut(GlobalConfig.getSocketTimeout());
        httpConfig.setSocketTimeOut(GlobalConfig.getSocketTimeout());
        ks3Config.setHttpClientConfig(httpConfig);

        this.client = new Ks3Client(config.getAccessId(), config.getSecretKey(), ks3Config);
    }

    /**
     * Prefix and path are concatenated as they are, so prefix "data/" with path "a.txt" gives key
     * "data/a.txt". A prefix without a trailing slash simply glues onto the name.
     */
    private String toObjectKey(String relativePath)
    {
        return this.config.getPrefix() + relativePath;
    }

    /**
     * Size is the content length from the HEAD response. Only Ks3ClientException is caught, so
     * other runtime errors propagate to the caller.
     */
    @Override
    public Long getSize(String relativePath)
    {
        String key = toObjectKey(relativePath);
        try{
            HeadObjectRequest request = new HeadObjectRequest(this.config.getBucket(), key);
            HeadObjectResult result = this.client.headObject(request);
            return result.getObjectMetadata().getContentLength();
        }catch(Ks3ClientException e){
            LogPrint.error("Ks3 get last size failed, bucket:" + this.config.getBucket()
            + " key:" + key + " exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Converts the HEAD response's last-modified date to epoch milliseconds; a failed request
     * gives null.
     */
    @Override
    public Long getLastModifyTime(String relativePath)
    {
        String key = toObjectKey(relativePath);
        try{
            HeadObjectRequest request = new HeadObjectRequest(this.config.getBucket(), key);
            HeadObjectResult result = this.client.headObject(request);
            return result.getObjectMetadata().getLastModified().getTime();
        }catch(Ks3ClientException e){
            LogPrint.error("Ks3 get last modify time failed, bucket:" + this.config.getBucket()
            + " key:" + key + " exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Passes the whole KS3 metadata, together with the source config, to MetaBuilder to produce
     * OSS-side metadata.
     */
    @Override
    public ObjectMetadata getMeta(String relativePath)
    {
        String key = toObjectKey(relativePath);
        try{
            HeadObjectRequest request = new HeadObjectRequest(this.config.getBucket(), key);
            HeadObjectResult result = this.client.headObject(request);
            return MetaBuilder.build(result.getObjectMetadata(), this.config);
        }catch(Ks3ClientException e){
            LogPrint.error("Ks3 get last meta failed, bucket:" + this.config.getBucket()
            + " key:" + key + " exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * GETs the full object and hands the returned object to DataBuilder along with the source
     * config.
     */
    @Override
    public Data getData(String relativePath)
    {
        String key = toObjectKey(relativePath);
        try{
            GetObjectResult result = this.client.getObject(this.config.getBucket(), key);
            return DataBuilder.build(result.getObject(), this.config);
        }catch(Ks3ClientException e){
            LogPrint.error("Ks3 get inputstream failed, bucket:" + this.config.getBucket()
            + " key:" + key + " exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Start and end go into the request's byte range, so the GET returns only that slice.
     * DataBuilder then wraps it the same way as a full read.
     */
    @Override
    public Data getData(String relativePath, long start, long end)
    {
        String key = toObjectKey(relativePath);
        GetObjectRequest request = new GetObjectRequest(this.config.getBucket(), key);
        request.setRange(start, end);
        try{
            GetObjectResult result = this.client.getObject(request);
            return DataBuilder.build(result.getObject(), this.config);
        }catch(Ks3ClientException e){
            LogPrint.error("Ks3 get inputstream failed, bucket:" + this.config.getBucket()
            + " key:" + key + " exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }
}
