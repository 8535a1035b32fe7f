/*
 * Wraps the storage-specific Downloader chosen from the task type and retries each call while it
 * returns null. Each method returns the first non-null result and otherwise returns null, logging
 * the failure only for size and modify time.
 */
package com.aliyun.ossimport2.server.downloader;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.data.Data;

public class DownloaderImpl implements Downloader {
	/**
	 * Set only by the first constructor; the second exits the process without assigning it.
	 */
	private Downloader downloader = null;
	private int retryTimes;
	
	public DownloaderImpl(Protocol.TaskConfig taskConfig, int retryTimes) {
		this.retryTimes = retryTimes;
		// Each task type reads its own config section from the task. A type with no case here logs
		// an error and terminates the JVM with status -1.
		switch (taskConfig.getTaskType()) {
		case QINIU:
			downloader = new QiniuDownloader(taskConfig.getQiniuConfig());
			break;
		case S3:
			downloader = new S3Downloader(taskConfig.getS3Config());
			break;
		case YOUPAI:
			downloader = new YoupaiDownloader(taskConfig.getYoupaiConfig());
			break;
		case OSS:
			downloader = new OssDownloader(taskConfig.getSourceOssConfig());
			break;
		case BOS:
			downloader = new BosDownloader(taskConfig.getBosConfig());
			break;
		case LOCAL:
			downloader = new LocalDownloader(taskConfig.getLocalConfig());
			break;
		case HTTP:
			downloader = new HttpDownloader(taskConfig.getHttpConfig());
			break;
		case KS3:
			downloader = new Ks3Downloader(taskConfig.getKs3Config());
			break;
		case COS:
			downloader = new CosDownloader(taskConfig.getCosConfig());
			break;
		default:
			LogPrint.error("not implement downloader type");
			System.exit(-1);
			break;
		}
	}
	
	public DownloaderImpl(Protocol.TaskConfig.TaskType type, Protocol.FtpConfig config) {
		LogPrint.error("not implement downloader type");
		System.exit(-1);
	}

	@Override
	public Long getLastModifyTime(String relativePath) {
		int retry = 0;
		Long lastModify = null;
		// With retryTimes 2, attempts run at retry 0, 1 and 2; the check 2 < 2 then fails, so
		// there are three calls in all, and retryTimes 0 gives one call. There is no delay between
		// attempts.
		do{
			lastModify = downloader.getLastModifyTime(relativePath);
			if(lastModify != null) {
				return lastModify;
			}
		} while (retry++ < retryTimes);
		LogPrint.error("DownloaderImpl getLastModifyTime Failed, relativePath:"+relativePath);
		return null;
				
	}

	@Override
	public Long getSize(String relativePath) {
		int retry = 0;
		Long size = null;
		do{
			size = downloader.getSize(relativePath);
			if(size != null) {
				return size;
			}
		} while (retry++ < retryTimes);
		LogPrint.error("DownloaderImpl getSize Failed, relativePath:"+relativePath);
		return null;
	}

	@Override
	public ObjectMetadata getMeta(String relativePath) {
		int retry = 0;
		do{
			// Metadata and data lookups retry the same way but return null without writing a log
			// line here.
			ObjectMetadata meta = downloader.getMeta(relativePath);
			if(meta != null) {
				return meta;
			}
		} while (retry++ < retryTimes);
		return null;
	}

	@Override
	public Data getData(String relativePath) {
		int retry = 0;
		do{
			Data data = downloader.getData(relativePath);
			if(data != null) {
				return data;
			}
		} while (retry++ < retryTimes);
		return null;
	}

	@Override
	public Data getData(String relativePath, long start, long end) {
		int retry = 0;
		do{
			Data data = downloader.getData(relativePath, start, end);
			if(data != null) {
				return data;
			}
		} while (retry++ < retryTimes);
		return null;
	}

}
