/*
 * Copies one source object, read through a Downloader, into an OSS bucket under the configured key
 * prefix, and answers size, time and metadata queries on target objects. upload tries the paths in
 * order: skip an existing target when enabled, a single put below the upload threshold, the SDK's
 * threaded uploadFile for local tasks with several upload threads, and otherwise a manual
 * multipart upload with per-part retries. When MD5 recording is on, content is read through
 * Md5InputStream, and the hex digest is then stored as "md5" user metadata by copying the object
 * onto itself. One client, built in the constructor, serves all calls and is shut down in
 * finalize.
 */
package com.aliyun.ossimport.worker.uploader;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.SimplifiedObjectMeta;
import com.aliyun.oss.model.UploadFileRequest;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.aliyun.ossimport.common.LogPrint;
import com.aliyun.ossimport.common.Protocol;
import com.aliyun.ossimport.util.StringUtils;
import com.aliyun.ossimport.worker.config.GlobalConfig;
import com.aliyun.ossimport.worker.data.Data;
import com.aliyun.ossimport.worker.downloader.Downloader;
import com.aliyun.ossimport.worker.md5.Md5InputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class OssUploader implements Uploader {
	protected Protocol.CloudConfig ossConfig = null;
	protected Protocol.TaskConfig taskConfig = null;
	/**
	 * Protected so a subclass can replace it with a differently configured client; finalize shuts
	 * down whichever client is current.
	 */
	protected OSSClient client = null;
	/**
	 * Read once when the uploader is created.
	 */
	protected boolean recordMd5 = GlobalConfig.isRecordMd5();

	public OssUploader(Protocol.TaskConfig taskConfig) {
		this.taskConfig = taskConfig;
		this.ossConfig = this.taskConfig.getTargetOssConfig();

		LogPrint.info("new oss uploader, config:" + taskConfig.toString());

		ClientConfiguration conf = new ClientConfiguration();
		List<String> cnameExcludeList = new ArrayList<String>();
		String excludeItem = ossConfig.getDomain().replaceFirst("https://", "")
				.replaceFirst("http://", "").replaceAll("/$", "");
		cnameExcludeList.add(excludeItem);

		conf.setCnameExcludeList(cnameExcludeList);
		conf.setConnectionTimeout(GlobalConfig.getSocketTimeout());
		conf.setSocketTimeout(GlobalConfig.getSocketTimeout());
		conf.setUserAgent("ossimport2.0/2.3.4" + getSystemPlatformDesc() + "/" + getImportSrcType());

		this.client = new OSSClient(this.ossConfig.getDomain(), this.ossConfig.getAccessId(),
				this.ossConfig.getSecretKey(), conf);
	}

	@Override
	protected void finalize() throws Throwable {
		if (this.client != null) {
			this.client.shutdown();
		}
		super.finalize();
	}

	@Override
	public Protocol.CloudConfig getConfig() {
		return this.ossConfig;
	}

	@Override
	public Long getLastModifyTime(String cloudRelativePath) {
		String key = toObjectKey(cloudRelativePath);
		try {
			SimplifiedObjectMeta meta = this.client.getSimplifiedObjectMeta(this.ossConfig.getBucket(), key);
			return Long.valueOf(meta.getLastModified().getTime());
		} catch (Exception e) {
			LogPrint.error("Oss get last modify time failed, bucket:" + this.ossConfig.getBucket()
					+ " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
		}
		return null;
	}

	@Override
	public Long getSize(String cloudRelativePath) {
		String key = toObjectKey(cloudRelativePath);
		try {
			SimplifiedObjectMeta meta = this.client.getSimplifiedObjectMeta(this.ossConfig.getBucket(), key);
			return Long.valueOf(meta.getSize());
		} catch (Exception e) {
			LogPrint.error("Oss get last size failed, bucket:" + this.ossConfig.getBucket()
					+ " key:" + key + " Exception:" + StringUtils.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Swallows every error without logging, so in upload's skip check a missing target simply
	 * means no skip.
	 */
	public SimplifiedObjectMeta tryGetSimplifiedObjectMeta(String cloudRelativePath) {
		String key = toObjectKey(cloudRelativePath);
		try {
			return this.client.getSimplifiedObjectMeta(this.ossConfig.getBucket(), key);
		} catch (Exception e) {
		}
		return null;
	}

	private String toObjectKey(String cloudPath) {
		// The prefix is prepended as-is, with no separator added: prefix "data/" and path "a.txt"
		// give "data/a.txt".
		return this.ossConfig.getPrefix() + cloudPath;
	}

	@Override
    public boolean upload(Downloader downloader, String cloudPath) {
        String key = toObjectKey(cloudPath);
        /**
         * 1. need get size
         */
        Long size = downloader.getSize(cloudPath);
        // Without a source size neither the threshold test nor the part layout can be computed, so
        // the upload fails before any request.
        if (null == size) {
            LogPrint.error("oss upload failed, because downloader get size failed! key:" + key);
            return false;
        }
        
        if (this.taskConfig.getSkipExistFile()) {
            Long lastModifyTime = downloader.getLastModifyTime(cloudPath);
            if(lastModifyTime == null) {
                LogPrint.error("oss upload failed, because downloader get last modify time failed! key:" + key);
                return false;
            }
            SimplifiedObjectMeta objectMeta = tryGetSimplifiedObjectMeta(cloudPath);
            // A skip needs equal sizes and a target modified no earlier than the source. For
            // example, a 100-byte source modified at 5000 and a 100-byte target at 6000 is skipped
            // and reported as success.
            if ((objectMeta != null) && (objectMeta.getSize() == size)) {
            	if(objectMeta.getLastModified().getTime() >= lastModifyTime) {
                    LogPrint.info("skip object:" + cloudPath);
                    return true;
            	}
            }
        }

        /**
         * 2. single upload
         */
        if (size < this.taskConfig.getUploadThreshold()) {
            // Only sizes strictly below the threshold take the single put; a size equal to it goes
            // on to a multipart path.
            return singleUpload(downloader, cloudPath, size);
        }

        /**
         * 3. concurrent upload
         */
        if ((this.taskConfig.getTaskType() == Protocol.TaskConfig.TaskType.LOCAL)
        		&& this.taskConfig.getUploadThreadNum() > 1) {
        	// uploadFile reads from a file path taken from the source data's URI, and this path is
        	// used only for LOCAL tasks with more than one upload thread.
        	return concurrentUpload(downloader, cloudPath, size);
        }
        /**
         * 4. multiUpload
         */
        try {
            // IOException and the initiate failures that multiUpload rethrows are logged here and
            // become false.
            return multiUpload(downloader, cloudPath, size);
        }
        catch (Exception e) {
            LogPrint.error("UploadFile: " + key + "  error, Exception:" + StringUtils.getStackTrace(e));
        }
        return false;
	}
	
	/**
	 * Without MD5, one putObject and true. With MD5, the digest grows as putObject reads the
	 * wrapped stream. The result then depends on the metadata self-copy succeeding. The data is
	 * closed on every exit path.
	 */
	private boolean singleUpload(Downloader downloader, String cloudPath, long size) {
		String key = toObjectKey(cloudPath);
		Data data = null;
		try {
			data = downloader.getData(cloudPath);
			if (null == data) {
				LogPrint.error("oss upload failed, because downloader get inputstream failed! key:" + key);
				return false;
			}
			
			if (!this.recordMd5) {
				this.client.putObject(this.ossConfig.getBucket(), key, data.getContent(), data.getMeta());
				return true;
			}
			MessageDigest digest = MessageDigest.getInstance("MD5");
			Md5InputStream in = new Md5InputStream(data.getContent(), digest);
			this.client.putObject(this.ossConfig.getBucket(), key, in, data.getMeta());

			String md5 = Hex.encodeHexString(in.getDigest().digest());
			data.getMeta().addUserMetadata("md5", md5);
			return setObjectMeta(this.ossConfig.getBucket(), key, data.getMeta(), GlobalConfig.getPartRety());
		} catch (OSSException | ClientException | NoSuchAlgorithmException e) {
			LogPrint.error("oss upload failed, key:" + key + " Exception:"
					+ StringUtils.getStackTrace(e));
		} finally {
			if (data != null) {
				data.close();
			}
		}
		return false;
	}
	
	/**
	 * The source data is fetched only for its metadata and URI; the SDK reads the file itself. Any
	 * Throwable from uploadFile is logged and gives false.
	 */
	private boolean concurrentUpload(Downloader downloader, String cloudPath, long size) {
		String key = toObjectKey(cloudPath);
		String filePath = null;
		Data data = null;
		try {
			data = downloader.getData(cloudPath);
			if (data == null) {
				LogPrint.error("oss upload failed, because downloader get inputstream failed! key:" + key);
				return false;
			}
			filePath = data.getUri();
			long partSize = getAppropriatePartSize(size, this.taskConfig.getUploadPartSize());

            UploadFileRequest uploadFileRequest = new UploadFileRequest(this.ossConfig.getBucket(), key);
            uploadFileRequest.setObjectMetadata(data.getMeta());
            uploadFileRequest.setTaskNum(this.taskConfig.getUploadThreadNum());
            uploadFileRequest.setPartSize(partSize);
            uploadFileRequest.setUploadFile(filePath);
            this.client.uploadFile(uploadFileRequest);
			return true;
		} catch (Throwable e) {
			LogPrint.error("oss concurrent upload failed, key:" + key + "file:" + filePath
					+ " Exception:" + StringUtils.getStackTrace(e));
        } finally {
			if (data != null) {
				data.close();
			}
		}
		return false;
	}
	
	/**
	 * Fetches byte ranges and uploads them as parts numbered from 1. The multipart upload is
	 * started with the first part's metadata, and parts, completion and the MD5 metadata copy each
	 * get up to getPartRety attempts. When a step runs out of attempts, the upload is aborted if
	 * it was started.
	 */
	private boolean multiUpload(Downloader downloader, String cloudPath, long size) throws IOException {
		MessageDigest digest = null;
		ObjectMetadata meta = null;

		if (this.recordMd5) {
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
			}
		}

		String key = toObjectKey(cloudPath);
		String etag = null;
		long maxPartSize = getAppropriatePartSize(size, this.taskConfig.getUploadPartSize());
		// compute part count
		int partCount = (int) (size / maxPartSize);
		if (size % maxPartSize != 0L) {
			partCount++;
		}

		List<PartETag> partETags = new ArrayList<PartETag>();
		InitiateMultipartUploadResult initiateMultipartUploadResult = null;
		int partIndex = 0;
		int retryTimes = 0;

			// partIndex only advances after the part was uploaded, so a failed part is retried
			for (; partIndex < partCount; ) {
				// With size 25 and part size 10, part index 2 gives start 20, a part size of
				// min(10, 5) = 5 and an inclusive end of 24.
				long start = maxPartSize * partIndex;
				long partSize = maxPartSize < size - start ? maxPartSize : size - start;
				long end = start + partSize - 1L;
				Data data = null;
				// Only null results are retried here; an exception from getData propagates out of
				// multiUpload.
				for (int i = 0; i < GlobalConfig.getPartRety(); i++) {
					data = downloader.getData(cloudPath, start, end);
					if (data != null) {
						break;
					}
				}
				
				System.out.println(new Date().toString() + " " + start + " " + end + " " + size);
				
				if(data == null) {
					LogPrint.error("uploadPart: " + key + "  error! Beacause of downloader get inputstream failed"
							+ ", start:" + start + " end:" + end);
					if (initiateMultipartUploadResult != null) {
						this.client.abortMultipartUpload(new AbortMultipartUploadRequest(this.ossConfig.getBucket(), key,
								initiateMultipartUploadResult.getUploadId()));
					}
					return false;
				}
				
				// The first part's ETag is remembered. A different ETag on a later part means the
				// source changed mid-transfer, and the upload stops and is aborted.
				if(etag == null) {
					// When the first part carries no metadata, etag stays null and the next part's
					// ETag becomes the reference.
					if(data.getMeta() != null) {
						etag = data.getMeta().getETag();
					}
				}
				else if((etag != null) && (!etag.equals(data.getMeta().getETag()))) {
					LogPrint.error("uploadPart:" +  key + " error! source object's etag changed, old etag:" + etag + " new etag:" + data.getMeta().getETag());
					if(data.getContent() != null) {
						data.getContent().close();
					}
					data.close();
					if (initiateMultipartUploadResult != null) {
						this.client.abortMultipartUpload(new AbortMultipartUploadRequest(this.ossConfig.getBucket(), key,
								initiateMultipartUploadResult.getUploadId()));
					}
					return false;
				}

				try {
					// Runs once, on the first part. The metadata kept in meta is reused for the
					// final MD5 copy. On failure the part's data is closed and the exception
					// rethrown; there is no upload id yet, so there is nothing to abort.
					if (initiateMultipartUploadResult == null) {
						meta = data.getMeta();
						InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(this.ossConfig.getBucket(), key, meta);

						initiateMultipartUploadResult = this.client.initiateMultipartUpload(initiateMultipartUploadRequest);
					}
				} catch (OSSException|ClientException e) {
					if(data.getContent() != null) {
						data.getContent().close();
					}
					data.close();
					throw e;
				}

				UploadPartRequest uploadPartRequest = new UploadPartRequest();
				uploadPartRequest.setBucketName(this.ossConfig.getBucket());
				uploadPartRequest.setKey(key);
				uploadPartRequest.setUploadId(initiateMultipartUploadResult.getUploadId());

				if (!this.recordMd5) {
					uploadPartRequest.setInputStream(data.getContent());
				} else {
					try {
						// Each attempt reads through a clone of the running digest. The clone
						// replaces digest only after the part succeeds, so the bytes of a failed
						// attempt never enter the final MD5.
						uploadPartRequest.setInputStream(new Md5InputStream(data.getContent(), (MessageDigest) digest.clone()));
					} catch (CloneNotSupportedException e) {
					}
				}

				uploadPartRequest.setPartSize(partSize);
				// Part numbers start at 1 while partIndex starts at 0.
				uploadPartRequest.setPartNumber(partIndex + 1);

				try {
					UploadPartResult uploadPartResult = this.client.uploadPart(uploadPartRequest);
					partETags.add(uploadPartResult.getPartETag());
					// retryTimes counts consecutive failures of the current part. After a failure
					// partIndex stays put, and the next loop pass fetches the same range again.
					retryTimes = 0;

					if (this.recordMd5) {
						digest = ((Md5InputStream) uploadPartRequest.getInputStream()).getDigest();
					}
					partIndex++;
				} catch (OSSException|ClientException e) {
					LogPrint.error("uploadPart: " + key + "  error. retryTimes:" + retryTimes
							+ " Exception:" + StringUtils.getStackTrace(e));
					retryTimes++;
					// After getPartRety consecutive failures of one part, the multipart upload is
					// aborted so its uploaded parts are discarded.
					if (retryTimes >= GlobalConfig.getPartRety()) {
						AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(this.ossConfig.getBucket(), key,
								initiateMultipartUploadResult.getUploadId());
						this.client.abortMultipartUpload(abortMultipartUploadRequest);
						return false;
					}
				} finally {
					data.close();
				}
			}

			// partETags is in part order because parts are added only on success and strictly in
			// sequence.
			CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
					this.ossConfig.getBucket(), key, initiateMultipartUploadResult.getUploadId(), partETags);
			retryTimes = 0;
			while (retryTimes < GlobalConfig.getPartRety()) {
				try {
					this.client.completeMultipartUpload(completeMultipartUploadRequest);
					break;
				} catch (OSSException|ClientException e) {
					LogPrint.error("completeMultipartUpload: " + key + "  error. retryTimes:" + retryTimes + " Exception:" + StringUtils.getStackTrace(e));
					retryTimes++;
				} 
			}
			// A successful completion breaks out with retryTimes below the limit, so reaching the
			// limit here means every attempt failed.
			if (retryTimes >= GlobalConfig.getPartRety()) {
				AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(this.ossConfig.getBucket(), key,
						initiateMultipartUploadResult.getUploadId());
				this.client.abortMultipartUpload(abortMultipartUploadRequest);
				return false;
			}

			if (this.recordMd5) {
				String md5 = Hex.encodeHexString(digest.digest());
				// The first part's metadata, plus the md5 entry, is written back through a
				// self-copy.
				meta.addUserMetadata("md5", md5);
				return setObjectMeta(this.ossConfig.getBucket(), key, meta, GlobalConfig.getPartRety());
			}

			return true;
	}
	
	private boolean setObjectMeta(String bucket, String key, ObjectMetadata meta, int retry) {
		// Copying the object onto itself with new metadata replaces its metadata. A retry count of
		// zero or less returns false without a request.
		for (int i = 0; i < retry; i++) {
			try {
				CopyObjectRequest copyObjectRequest = new CopyObjectRequest(this.ossConfig.getBucket(), key, this.ossConfig.getBucket(), key);
				copyObjectRequest.setNewObjectMetadata(meta);
				this.client.copyObject(copyObjectRequest);
				return true;
			} catch (OSSException|ClientException e) {
				LogPrint.error("copyObject: " + key + "  error. retryTimes:" + i + " Exception:" + StringUtils.getStackTrace(e));
			}
		}
		return false;
	}

	private long getAppropriatePartSize(long totalSize, long originalPartSize) {
		// When the configured size would give 10000 or more parts, the part size becomes
		// totalSize/9999. For example, total 1,000,000 with part size 50 gives 20,000 parts, so
		// the part size becomes 100 and multiUpload cuts 10,000 parts.
		return totalSize / originalPartSize >= 10000L ? totalSize / 9999L : originalPartSize;
	}

	private String getSystemPlatformDesc() {
		// Formats "(os.name/os.version/os.arch;java.version)" for the user agent.
		return "(" + System.getProperty("os.name") + "/" + System.getProperty("os.version") + "/"
				+ System.getProperty("os.arch") + ";" + System.getProperty("java.version") + ")";
	}

	private String getImportSrcType() {
		return this.taskConfig.getTaskType().toString().toLowerCase();
	}

	@Override
	public ObjectMetadata getMeta(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			return this.client.getObjectMetadata(this.ossConfig.getBucket(), key);
		} catch (Exception e) {
			LogPrint.error("Oss get meta failed, bucket:" + this.ossConfig.getBucket() + " key:" + key
					+ " Exception:" + StringUtils.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Shows that a cloned MessageDigest continues from the original's state: both digests end with
	 * the same two bytes and print the same hash. multiUpload relies on this when it clones the
	 * digest for each part.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, CloneNotSupportedException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update((byte)11);
		MessageDigest digest2 = (MessageDigest)digest.clone();
		
		digest.update((byte)12);
		digest2.update((byte)12);
		
		
		System.out.println(Hex.encodeHexString(digest.digest()));
		System.out.println(Hex.encodeHexString(digest2.digest()));	
	}
}
