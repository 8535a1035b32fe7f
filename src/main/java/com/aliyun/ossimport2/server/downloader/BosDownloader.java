/*
 * Reads objects from Baidu BOS by mapping each relative path to a key under the configured prefix
 * and calling the one BosClient built in the constructor. Size, modify time and metadata each
 * fetch the object's metadata, and the two getData forms fetch the whole object or a byte range
 * and wrap it through DataBuilder. Each lookup catches BceClientException, logs it and returns
 * null, which DownloaderImpl treats as a failed attempt to retry.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;
import com.aliyun.ossimport2.server.data.MetaBuilder;
import com.baidubce.BceClientException;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.GetObjectRequest;
import com.baidubce.services.bos.model.ObjectMetadata;

/**
 * 百度BOS
 * 
 *
 */
public class BosDownloader implements Downloader {
	private Protocol.CloudConfig config = null;
	private BosClient client = null;
	
	public BosDownloader(Protocol.CloudConfig config) {
		// Logs a copy of the config with the access id and secret key cleared, so the credentials
		// stay out of the log line.
		LogPrint.info("new bos downloader, config:"+config.toBuilder().clearAccessId().clearSecretKey().build());
		this.config = config;
		
		BosClientConfiguration bosConfig = new BosClientConfiguration();
		bosConfig.setCredentials(new DefaultBceCredentials(config.getAccessId(), config.getSecretKey()));
		bosConfig.setEndpoint(config.getDomain());
		// One global read timeout serves as both the connect timeout and the socket read timeout.
		bosConfig.setConnectionTimeoutInMillis(GlobalConfig.getReadTimeout());
		bosConfig.setSocketTimeoutInMillis(GlobalConfig.getReadTimeout());
		client = new BosClient(bosConfig);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Shuts down the client's connections when this downloader is garbage-collected.
		if (client != null) {
			client.shutdown();
		}
		super.finalize();
	}
	
	/**
	 * Key is the configured prefix followed directly by the path: prefix "img/" and path "a.jpg"
	 * give "img/a.jpg", and no separator is added.
	 */
	private String toObjectKey(String relativePath) {
		StringBuilder sbObjectKey = new StringBuilder();
		sbObjectKey.append(config.getPrefix()).append(relativePath); 
		return sbObjectKey.toString();
	}

	@Override
	public Long getSize(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			ObjectMetadata objectMetadata = client.getObjectMetadata(config.getBucket(), key);
			// Size is the metadata's content length; a failure is printed, logged and mapped to
			// null.
			return objectMetadata.getContentLength();
		} catch (BceClientException e) {
			e.printStackTrace();
			LogPrint.error("Bos get last size failed, bucket:"+config.getBucket()+" key:"+key+" Exception:"+e);
			return null;
		}
	}

	@Override
	public Long getLastModifyTime(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key);
			// Converts the last-modified Date to epoch milliseconds.
			return meta.getLastModified().getTime();
		} catch (BceClientException e) {
			e.printStackTrace();
			LogPrint.error("Bos get last modify time failed, bucket:"+config.getBucket()+" key:"+key+" Exception:"+e);
			return null;
		}
	}

	@Override
	public com.aliyun.oss.model.ObjectMetadata getMeta(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			// MetaBuilder converts BOS metadata into the OSS ObjectMetadata type that the
			// interface returns.
			com.baidubce.services.bos.model.ObjectMetadata meta = client.getObjectMetadata(config.getBucket(), key); 
			return MetaBuilder.build(meta);
		} catch (BceClientException e) {
			e.printStackTrace();
			LogPrint.error("Bos get last meta failed, bucket:"+config.getBucket()+" key:"+key+" Exception:"+e);
			return null;
		}
	}

	@Override
	public Data getData(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			// Unlike the metadata calls, a failure here is only logged, not printed as a stack
			// trace.
			BosObject object = client.getObject(config.getBucket(), key);
			return DataBuilder.build(object);
		} catch (BceClientException e) {
			LogPrint.error("Bos get inputstream failed, bucket:"+config.getBucket()+" key:"+key+" Exception:"+e);
			return null;
		}
	}

	@Override
	public Data getData(String relativePath, long start, long end) {
		String key = toObjectKey(relativePath);
		GetObjectRequest request = new GetObjectRequest(config.getBucket(), key);
		// start and end are passed unchanged to the BOS range request.
		request.setRange(start, end);
		try {
			BosObject object = client.getObject(request);
			return DataBuilder.build(object);
		} catch (BceClientException e) {
			LogPrint.error("Bos get inputstream failed, bucket:"+config.getBucket()+" key:"+key+" Exception:"+e);
			return null;
		}
	}

}
