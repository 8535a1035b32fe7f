/*
 * Reads objects from Tencent COS through two COSClient instances that share one credential set:
 * metaClient answers stat requests and client streams file content. Each lookup first stats the
 * key and turns the returned string into OSS ObjectMetadata with MetaBuilder.buildCos, returning
 * null with an error log when that yields null. The getData methods stat before downloading so the
 * stream can be paired with its metadata in DataBuilder, and only the download step catches
 * exceptions.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.data.DataBuilder;
import com.aliyun.ossimport2.server.data.MetaBuilder;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.request.GetFileInputStreamRequest;
import com.qcloud.cos.request.StatFileRequest;
import com.qcloud.cos.sign.Credentials;

import java.io.InputStream;

/**
 * 腾讯云
 * 
 *
 */
public class CosDownloader implements Downloader {
	private Protocol.CloudConfig config = null;
	private COSClient client = null;
	private COSClient metaClient = null;
	/**
	 * Built once in the constructor and shared by both clients.
	 */
	private Credentials cred = null;
	
	public CosDownloader(Protocol.CloudConfig config) {
		LogPrint.info("new cos downloader, config:"+config.toBuilder().clearAccessId().clearSecretKey().build());
		this.config = config;

		ClientConfig cosConfig = new ClientConfig();
		// Like the meta client below, the data client takes the web region when the domain is empty.
		cosConfig.setRegion(config.getDomain().isEmpty() ? "web" : config.getDomain());
		// Connect and socket timeouts both take the global read timeout.
		cosConfig.setConnectionTimeout(GlobalConfig.getReadTimeout());
		cosConfig.setSocketTimeout(GlobalConfig.getReadTimeout());
		// COS credentials need the app id as well as the access id and secret key.
		cred = new Credentials(config.getAppId(), config.getAccessId(), config.getSecretKey());
		client = new COSClient(cosConfig, cred); 
		
		// 元数据查询客户端，domain为空时使用web区域
		ClientConfig metaCosConfig = new ClientConfig();
		if (config.getDomain().isEmpty()) {
			metaCosConfig.setRegion("web");
		} else {
			metaCosConfig.setRegion(config.getDomain());
		}
		metaCosConfig.setConnectionTimeout(GlobalConfig.getReadTimeout());
		metaCosConfig.setSocketTimeout(GlobalConfig.getReadTimeout());
		// Both clients are built from equal settings and the same credentials, so stat calls and
		// downloads go through separate client objects.
		metaClient = new COSClient(metaCosConfig, cred);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Shuts down each client that exists when the downloader is garbage-collected.
		if (client != null) {
			client.shutdown();
		}
		if (metaClient != null) {
			metaClient.shutdown();
		}
		super.finalize();
	}
	
	/**
	 * Key is the prefix followed directly by the relative path, with no separator added.
	 */
	private String toObjectKey(String relativePath) {
		StringBuilder sbObjectKey = new StringBuilder();
		sbObjectKey.append(config.getPrefix()).append(relativePath); 
		return sbObjectKey.toString();
	}
	
	@Override
	public Long getSize(String relativePath) {
		String key = toObjectKey(relativePath);
		StatFileRequest request = new StatFileRequest(config.getBucket(), key);
		// statFile returns its response as a string, and buildCos yields null when it cannot
		// produce metadata; that null is the only failure handled here, so an exception from
		// statFile itself propagates to the caller.
		String result = metaClient.statFile(request);
		ObjectMetadata meta = MetaBuilder.buildCos(result);
		if (meta == null) {
			LogPrint.error("Cos getSize failed, bucket:"+config.getBucket()+" key:"+key);
			return null;
		}
		return meta.getContentLength();
		
	}

	@Override
	public Long getLastModifyTime(String relativePath) {
		String key = toObjectKey(relativePath);
		StatFileRequest request = new StatFileRequest(config.getBucket(), key);
		String result = metaClient.statFile(request);
		ObjectMetadata meta = MetaBuilder.buildCos(result);
		if (meta == null) {
			LogPrint.error("Cos getLastModify failed, bucket:"+config.getBucket()+" key:"+key);
			return null;
		}
		// Converts the parsed Date to epoch milliseconds.
		return meta.getLastModified().getTime();
	}

	@Override
	public ObjectMetadata getMeta(String relativePath) {
		String key = toObjectKey(relativePath);
		StatFileRequest request = new StatFileRequest(config.getBucket(), key);
		String result = metaClient.statFile(request);
		ObjectMetadata meta = MetaBuilder.buildCos(result);
		if (meta == null) {
			LogPrint.error("Cos getMeta failed, bucket:"+config.getBucket()+" key:"+key);
			return null;
		}
		return meta;
	}
	
	@Override
	public Data getData(String relativePath) {
		String key = toObjectKey(relativePath);
		
		// The stat comes first, so a failed lookup returns null before any stream is opened; the
		// metadata then travels with the stream into DataBuilder.
		StatFileRequest request = new StatFileRequest(config.getBucket(), key);
		String result = metaClient.statFile(request);
		ObjectMetadata meta = MetaBuilder.buildCos(result);
		if (meta == null) {
			LogPrint.error("Cos getMeta failed, bucket:"+config.getBucket()+" key:"+key);
			return null;
		}
		
		try {
			GetFileInputStreamRequest getInRequest = new GetFileInputStreamRequest(config.getBucket(), key);
			// Reads bypass the CDN and send a fixed Referer header with the request.
			getInRequest.setUseCDN(false);
			getInRequest.setReferer("*.myweb.cn");
			InputStream in = client.getFileInputStream(getInRequest);
			return DataBuilder.build(in, meta);
		} catch (Exception e) {
			LogPrint.error("Cos get inputstream failed, bucket:"+config.getBucket()+" key:"+key+" Exception:"+e);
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
			LogPrint.error("Cos getMeta failed, bucket:"+config.getBucket()+" key:"+key);
			return null;
		}
		
		try {
			GetFileInputStreamRequest getInRequest = new GetFileInputStreamRequest(config.getBucket(), key);
			// The range is set as separate start and end values, while the metadata handed to
			// DataBuilder describes the whole object rather than the range.
			getInRequest.setRangeStart(start);
			getInRequest.setRangeEnd(end);
			getInRequest.setUseCDN(false);
			getInRequest.setReferer("*.myweb.cn");
			InputStream in = client.getFileInputStream(getInRequest);
			return DataBuilder.build(in, meta);
		} catch (Exception e) {
			LogPrint.error("Cos get inputstream failed, bucket:"+config.getBucket()+" key:"+key+" Exception:"+e);
			return null;
		}
	}

}
