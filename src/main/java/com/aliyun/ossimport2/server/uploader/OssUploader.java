/*
 * Copies one source object, read through a Downloader, into an OSS bucket under the configured key
 * prefix, and reads back the size, modification time and metadata of stored objects. upload sends
 * sources under 150 MiB as a single put and larger ones part by part. It can also skip targets
 * whose size already matches. With MD5 recording on, both paths hash the bytes as they stream out,
 * then copy the object onto itself to add the hash as user metadata. The constructor builds one
 * OSSClient that serves every call.
 */
package com.aliyun.ossimport2.server.uploader;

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
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.config.GlobalConfig;
import com.aliyun.ossimport2.server.data.Data;
import com.aliyun.ossimport2.server.downloader.Downloader;
import com.aliyun.ossimport2.server.md5.Md5InputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class OssUploader implements Uploader {
	/**
	 * Sources of this many bytes or more go through multiUpload; exactly 150 MiB is sent as two
	 * parts of 100 MiB and 50 MiB.
	 */
	private static final long MULTI_PART_MIN_SIZE = (long) 150 * (1 << 20); // 150M
	private static final long PART_SIZE = (long) 100 * (1 << 20); // 100M
	private static final String OSS_USER_META_MD5 = "md5";
	private Protocol.CloudConfig config = null;
	private OSSClient client = null;
	/**
	 * Read once per instance from the global config; decides whether both upload paths compute and
	 * store an MD5.
	 */
	private boolean recordMd5 = GlobalConfig.isRecordMd5();

	public OssUploader(Protocol.CloudConfig config) {
		// The access id and secret key are cleared from a copy of the config before logging, so
		// credentials do not reach the log.
		LogPrint.info("new oss uploader, config:" + config.toBuilder().clearAccessId().clearSecretKey().build());
		this.config = config;
		ClientConfiguration conf = new ClientConfiguration();
		List<String> cnameExcludeList = new ArrayList<String>();
		// cnameExcludeList下面的域名将不会被SDK解析
		String excludeItem = config.getDomain().replaceFirst("https://", "").replaceFirst("http://", "").replaceAll("/$", "");
		cnameExcludeList.add(excludeItem);
		conf.setCnameExcludeList(cnameExcludeList);
		conf.setUserAgent("ossimport2.0");
		client = new OSSClient(config.getDomain(), config.getAccessId(), config.getSecretKey(), conf);
	}
	
	/**
	 * Shuts the shared client down when the uploader is garbage collected; no other method here
	 * closes it.
	 */
	protected void finalize() throws Throwable {
		if (client != null) {
			client.shutdown();
		}
		super.finalize();
	}

	public Protocol.CloudConfig getConfig() {
		return config;
	}
	
	/**
	 * Returns the last-modified time in epoch milliseconds, or null after logging any failure,
	 * including a missing object.
	 */
	public Long getLastModifyTime(String relativePath) {
		String key = toObjectKey(relativePath);

		try {
			SimplifiedObjectMeta meta = client.getSimplifiedObjectMeta(config.getBucket(), key);
			return meta.getLastModified().getTime();
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Oss get last modify time failed, bucket:" + config.getBucket() + " key:"+ key + " Exception:" + e);
		}
		return null;
	}
	
	public Long getSize(String relativePath) {
		String key = toObjectKey(relativePath);
		
		try {
			SimplifiedObjectMeta meta = client.getSimplifiedObjectMeta(config.getBucket(), key);
			return meta.getSize();
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Oss get last size failed, bucket:" + config.getBucket() + " key:"+ key + " Exception:" + e);
		}
		return null;
	}

	
	//仅仅为了显示oss端文件已经存在的信息而不打印exception
	public Long getSizeWithoutLog(String relativePath) {
		// Any exception, such as a missing object, yields null silently, which upload treats as
		// not present.
		String key = toObjectKey(relativePath);
		try {
			SimplifiedObjectMeta meta = client.getSimplifiedObjectMeta(config.getBucket(), key);
			return meta.getSize();
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * The prefix and path are joined as is; no separator is inserted.
	 */
	private String toObjectKey(String cloudPath) {
		return config.getPrefix() + cloudPath;
	}

	public boolean upload(Downloader downloader, String cloudPath) {
		String key = toObjectKey(cloudPath);

		Long size = downloader.getSize(cloudPath);

		if (size == null) {
			LogPrint.error("oss upload failed, because downloader get size failed! key:"+ key);
			return false;
		}
		// Skipping is enabled by the JVM system property skip_exist_file set to true in any letter
		// case; it compares only byte sizes, not content, and counts a skipped object as a
		// successful upload.
		String skipExist = System.getProperty("skip_exist_file", "false");
				
		if(skipExist.toLowerCase().equals("true")){
			Long targetSize = getSizeWithoutLog(cloudPath);
			if (targetSize != null && size.equals(targetSize)) {
				LogPrint.info("skip object:" + cloudPath);
				return true;
			}			
		}

		// Exceptions from the multipart path, including a rethrown initiate failure, are logged
		// and turned into false here; singleUpload handles its own.
		if (size < MULTI_PART_MIN_SIZE) {
			return singleUpload(downloader, cloudPath, size);
		} else {
			try {
				return multiUpload(downloader, cloudPath, size);
			} catch (Exception e) {
				e.printStackTrace();
				LogPrint.error("UploadFile: " + key + "  error."
						+ "ErrorMsg: " + e);
			}
		}
		return false;
	}
	
	/**
	 * cloudPath is relative to the configured prefix; toObjectKey adds the prefix.
	 */
	private boolean singleUpload(Downloader downloader, String cloudPath, long size) {
		String key = toObjectKey(cloudPath);
		Data data = null;
		try {
			data = downloader.getData(cloudPath);
			if (data == null) {
				LogPrint.error("oss upload failed, because downloader get inputstream failed! key:"+ key);
				return false;
			}
			
			if (!recordMd5) {
				client.putObject(config.getBucket(), key, data.getContent(), data.getMeta());
				return true;
			} else {
				/*
				 * 分片上传时etag不等同于md5，所以额外将md5作为用户meta写入oss
				 */
				MessageDigest digest = MessageDigest.getInstance("MD5");
				// The wrapper feeds each byte the client reads into the digest, so once putObject
				// returns the digest covers the whole body without a second read.
				Md5InputStream in = new Md5InputStream(data.getContent(), digest);
				client.putObject(config.getBucket(), key, in, data.getMeta());
				String md5 = Hex.encodeHexString(in.getDigest().digest());
				data.getMeta().addUserMetadata(OSS_USER_META_MD5, md5);
				// The object is copied onto itself with meta now holding the md5 entry; if every
				// copy attempt fails the upload reports false although the data is stored.
				return setObjectMeta(config.getBucket(), key, data.getMeta(), GlobalConfig.getPartRetry());
			}
		} catch (OSSException | ClientException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			LogPrint.error("oss upload failed, key:"+ key + " Exception:" + e);
		} finally {
			// Runs on every exit, success or failure, closing the content stream before releasing
			// the Data.
			if (data != null) {
				if (data.getContent() != null) {
					try {
						data.getContent().close();
					} catch (IOException e) {}
				}
				data.close();
			}
		}
		return false;
	}
	
	private boolean multiUpload(Downloader downloader, String cloudPath, long size) throws IOException {
		/*
		 * 分片上传时etag不等同于md5，所以额外将md5作为用户meta写入oss
		 */
		MessageDigest digest = null;
		ObjectMetadata meta = null;
		if (recordMd5) {
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
			}
		}
		
		String key = toObjectKey(cloudPath);
		String etag = null;
		// Ceiling division: 250 MiB gives 2 full parts plus one for the 50 MiB remainder, 3 in
		// all.
		int partCount = (int) (size / PART_SIZE);
		if (size % PART_SIZE != 0) {
			partCount++;
		}
		List<PartETag> partETags = new ArrayList<PartETag>();
		InitiateMultipartUploadResult initiateMultipartUploadResult = null;
		int retryTimes = 0;
		int i = 0;
		// 分片上传失败时重新下载该分片后再重试
		while (i < partCount) {
			long start = PART_SIZE * i;
			// The last part takes whatever remains; end is inclusive, so part 0 of a 250 MiB
			// source spans bytes 0 to 104857599.
			long partSize = PART_SIZE < (size - start) ? PART_SIZE : (size - start);
			long end = start + partSize - 1;
			Data data = null;
			// The same range is downloaded up to getPartRetry times before the upload is given up.
			for (int ii = 0; ii < GlobalConfig.getPartRetry(); ii++) {
				data = downloader.getData(cloudPath, start, end);
				if (data != null) {
					break;
				}
			}
			
			// Prints each part's range and the total size to stdout, on retries too.
			System.out.println(new Date().toString() + " " + start + " " + end + " " + size);
			if (data == null) {
				LogPrint.error("uploadPart: " + key + "  error! Beacause of downloader get inputstream failed, start:" + start + " end:" + end);
				if (initiateMultipartUploadResult != null) {
					client.abortMultipartUpload(new AbortMultipartUploadRequest(config.getBucket(), key, initiateMultipartUploadResult.getUploadId()));
				}
				return false;
			}
			
			// 如果在下载的时候对象发生变化，那么导致后面etag不一致，无法继续上传，则取消掉后面所有的part上传，返回false
			if (etag == null && data.getMeta() != null) {
				// The first part that has metadata fixes the reference ETag that every later part
				// is compared with.
				etag = data.getMeta().getETag();
			}
			if (etag != null && !etag.equals(data.getMeta().getETag())) {
				LogPrint.error("uploadPart:" + key + " error! source object's etag changed, old etag:" + etag + " new etag:" + data.getMeta().getETag());
				if (data.getContent() != null) {
					data.getContent().close();
				}
				data.close();
				if (initiateMultipartUploadResult != null) {
					client.abortMultipartUpload(new AbortMultipartUploadRequest(config.getBucket(), key, initiateMultipartUploadResult.getUploadId()));
				}
				return false;
			}
			
			// 初始化分片上传
			if (initiateMultipartUploadResult == null) {
				try {
					// Initiation waits for the first downloaded part so the source's metadata
					// becomes the object's; meta is kept to add the md5 after completion.
					meta = data.getMeta();
					InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(config.getBucket(), key, meta);
					initiateMultipartUploadResult = client.initiateMultipartUpload(initiateMultipartUploadRequest);
				} catch(OSSException | ClientException e) {
					if (data.getContent() != null) {
						data.getContent().close();
					}
					data.close();
					// Closes the part's Data before rethrowing; upload catches the exception and
					// returns false, and no upload id exists yet to abort.
					throw e;
				}
			}
			
			// 上传分片
			UploadPartRequest uploadPartRequest = new UploadPartRequest();
			uploadPartRequest.setBucketName(config.getBucket());
			uploadPartRequest.setKey(key);
			uploadPartRequest.setUploadId(initiateMultipartUploadResult.getUploadId());
			
			if (!recordMd5) {
				uploadPartRequest.setInputStream(data.getContent());
			} else {
				try {
					// Each attempt hashes into a clone of the running digest, so a failed attempt
					// leaves the digest untouched and a retried part is not hashed twice.
					uploadPartRequest.setInputStream(new Md5InputStream(data.getContent(), (MessageDigest) digest.clone()));
				} catch (CloneNotSupportedException e) {
				}
			}
			uploadPartRequest.setPartSize(partSize);
			uploadPartRequest.setPartNumber(i + 1);
			try {
				try {
					UploadPartResult uploadPartResult = client.uploadPart(uploadPartRequest);
					partETags.add(uploadPartResult.getPartETag());
					// Resetting here makes getPartRetry a limit on consecutive failures of one
					// part, not on failures across the whole file.
					retryTimes = 0;
					if (recordMd5) {
						// Only a successful part's clone becomes the running digest, keeping the
						// hash in part order.
						digest = ((Md5InputStream) uploadPartRequest.getInputStream()).getDigest();
					}
					// i advances only on success; after a failure the loop repeats the same index
					// and downloads that range again.
					i++;
				} catch (OSSException | ClientException e) {
					e.printStackTrace();
					LogPrint.error("uploadPart: " + key + "  error. retryTimes:" + retryTimes + " ErrorMsg: " + e);
					++retryTimes;
					// After getPartRetry consecutive failures of one part, the whole upload is
					// aborted so its parts do not stay on the server.
					if (retryTimes >= GlobalConfig.getPartRetry()) {
						AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(config.getBucket(), key, initiateMultipartUploadResult.getUploadId());
						client.abortMultipartUpload(abortMultipartUploadRequest);
						return false;
					}
				}
			} finally {
				data.close();
			}
		}
		
		//提交上传的任务
		CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(config.getBucket(), key, initiateMultipartUploadResult.getUploadId(), partETags);
		retryTimes = 0;
		while (retryTimes < GlobalConfig.getPartRetry()) {
			try {
				client.completeMultipartUpload(completeMultipartUploadRequest);
				break;
			} catch (OSSException | ClientException e) {
				e.printStackTrace();
				LogPrint.error("completeMultipartUpload: " + key + "  error. retryTimes:" + retryTimes + " ErrorMsg: " + e);
				++retryTimes;
			}
		}
		// retryTimes reaches getPartRetry only when every completion attempt failed, since break
		// leaves it below the limit.
		if (retryTimes >= GlobalConfig.getPartRetry()) {
			AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(config.getBucket(), key, initiateMultipartUploadResult.getUploadId());
			client.abortMultipartUpload(abortMultipartUploadRequest);
			return false;
		} else {
			// 将md5 meta信息添加到对象当中
			if (recordMd5) {
				// The digest has absorbed every part in order, so this is the MD5 of the whole
				// source.
				String md5 = Hex.encodeHexString(digest.digest());
				meta.addUserMetadata(OSS_USER_META_MD5, md5);
				return setObjectMeta(config.getBucket(), key, meta, GlobalConfig.getPartRetry());
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Replaces an object's metadata by copying it onto itself with new metadata, trying up to
	 * retry times and returning false if all fail.
	 */
	private boolean setObjectMeta(String bucket, String key, ObjectMetadata meta, int retry) {
		int retryTimes = 0;
		while (retryTimes < retry) {
			try {
				CopyObjectRequest copyObjectRequest = new CopyObjectRequest(config.getBucket(), key, config.getBucket(), key);
				copyObjectRequest.setNewObjectMetadata(meta);
				client.copyObject(copyObjectRequest);
				return true;
			} catch (OSSException | ClientException e) {
				e.printStackTrace();
				LogPrint.error("copyObject: " + key + "  error. retryTimes:" + retryTimes + " ErrorMsg: " + e);
				++retryTimes;
			}	
		}
		return false;
	}

	/**
	 * Returns the full object metadata, or null after logging any failure.
	 */
	public ObjectMetadata getMeta(String relativePath) {
		String key = toObjectKey(relativePath);
		try {
			return client.getObjectMetadata(config.getBucket(), key);
		} catch (Exception e) {
			e.printStackTrace();
			LogPrint.error("Oss get meta failed, bucket:" + config.getBucket() + " key:"+ key + " Exception:" + e);
		}
		return null;
	}
	
	
	/**
	 * Prints two MD5s of the bytes 11 and 12, one from a digest and one from a clone taken after
	 * the first byte; matching output shows a clone carries the state multiUpload relies on.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException, CloneNotSupportedException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update((byte) 11);
		MessageDigest copy = (MessageDigest) digest.clone();
		digest.update((byte) 12);
		copy.update((byte) 12);
		System.out.println(Hex.encodeHexString(digest.digest()));
		System.out.println(Hex.encodeHexString(copy.digest()));
	}
}
