/*
 * Reads blobs from one Azure Blob Storage container and serves their size, modification time,
 * metadata and whole or ranged content through the Downloader interface. The constructor builds a
 * connection string from the configured domain and credentials and resolves the container once.
 * Each read then maps the relative path to a blob name, looks the blob up on the service and hands
 * it to MetaBuilder or DataBuilder. Each read failure is logged and reported as null instead of
 * being thrown.
 */
package com.aliyun.ossimport.worker.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.data.DataBuilder;
import com.aliyun.ossimport.worker.data.MetaBuilder;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.net.URISyntaxException;

public class AzureBlobDownloader implements Downloader {

    /**
     * Source settings: supplies the container name, the key prefix and the values passed on to the
     * builders.
     */
    private Protocol.CloudConfig config = null;
    /**
     * Shared by every read and assigned only in the constructor.
     */
    CloudBlobContainer container = null;

    public AzureBlobDownloader(Protocol.CloudConfig config) {
        // The access id and secret key are cleared on a rebuilt copy before logging, so the logged
        // config carries no credentials.
        LogPrint.info("new azure blob downloader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
        this.config = config;

        String storageConnectionString = StringUtils.buildAzureConnectionString(
            config.getDomain(),
            config.getAccessId(),
            config.getSecretKey()
        );

        // A failure here is only logged, so construction still completes and container keeps its
        // initial null. Each read then fails on it and, like any other read failure, returns null.
        try {
            CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
            CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
            this.container = blobClient.getContainerReference(config.getBucket());
        } catch (Exception e) {
            LogPrint.error("Connect Azure Blob Failed, Exception:" + StringUtils.getStackTrace(e));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Plain concatenation with no separator added: prefix "logs/" and path "a.txt" give
     * "logs/a.txt", but prefix "logs" gives "logsa.txt", so any separator must already end the
     * prefix.
     */
    private String toObjectKey(String relativePath) {
        return config.getPrefix() + relativePath;
    }

    @Override
    public Long getLastModifyTime(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            // Asks the service for the blob instead of only building a local reference, so the
            // returned blob's properties hold the stored values.
            CloudBlob blob = this.container.getBlobReferenceFromServer(key);
            // The Date is turned into milliseconds since the epoch.
            return blob.getProperties().getLastModified().getTime();
        } catch (URISyntaxException | StorageException | NullPointerException e) {
            LogPrint.error("Azure blob get last modify time failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    @Override
    public Long getSize(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            CloudBlob blob = this.container.getBlobReferenceFromServer(key);
            // Length in bytes as reported by the service for the stored blob.
            return blob.getProperties().getLength();
        } catch (URISyntaxException | StorageException | NullPointerException e) {
            LogPrint.error("Azure blob get last size failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    @Override
    public ObjectMetadata getMeta(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            CloudBlob blob = this.container.getBlobReferenceFromServer(key);
            // The blob and the source config are handed to MetaBuilder, which produces the
            // OSS-style metadata returned to the caller.
            return MetaBuilder.build(blob, this.config);
        } catch (URISyntaxException | StorageException | NullPointerException e) {
            LogPrint.error("Azure blob get meta failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + StringUtils.getStackTrace(e));
            return null;
        }
    }

    @Override
    public Data getData(String relativePath) {
        String key = toObjectKey(relativePath);
        try {
            CloudBlob blob = this.container.getBlobReferenceFromServer(key);
            return DataBuilder.build(blob, this.config);
        } catch (URISyntaxException | StorageException | NullPointerException e) {
            // Unlike the size, time and metadata reads, only the exception's text is logged here,
            // not its stack trace.
            LogPrint.error("Azure blob get data failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + e);
            return null;
        }
    }

    @Override
    public Data getData(String relativePath, long start, long end) {
        String key = toObjectKey(relativePath);
        try {
            CloudBlob blob = this.container.getBlobReferenceFromServer(key);
            // The end offset is inclusive, so the length passed on is end - start + 1: start 0 and
            // end 1023 request 1024 bytes.
            return DataBuilder.build(blob, start, end - start + 1, this.config);
        } catch (URISyntaxException | StorageException | NullPointerException e) {
            LogPrint.error("Azure blob get data failed, containter:" + config.getBucket() + " blob:" + key + " Exception:" + e);
            return null;
        }
    }
}
