/*
 * Accumulates one job's object names into a TaskConfig protobuf builder whose target and source
 * settings come from the JobConfig. Callers add names until isEnough is true, then build the task,
 * and getLastObj gives the last name added.
 */
package com.aliyun.ossimport2.master.task;

import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.config.JobConfig;

/**
 * Collects object names of one job into a TASK description, until one of the job's task limits
 * is reached.
 */
public class ImportTaskBuilder {
	private JobConfig config;
	private Protocol.TaskConfig.Builder builder;
	private String prefix;
	private String lastObj = null;
	private long count = 0;
	private long totalSize = 0;
	private long pathLength = 0;

	public ImportTaskBuilder(JobConfig config) {
		this.config = config;
		this.prefix = config.getSrcPrefix();
		// A jobType of "audit" in any case selects AUDIT, anything else IMPORT; srcType is
		// upper-cased and must name a TaskType constant, or valueOf throws
		// IllegalArgumentException.
		builder = Protocol.TaskConfig.newBuilder()
				.setJobType(config.getJobType().equalsIgnoreCase("audit") ? Protocol.TaskConfig.JobType.AUDIT
						: Protocol.TaskConfig.JobType.IMPORT)
				.setTaskType(Protocol.TaskConfig.TaskType.valueOf(config.getSrcType().toUpperCase()))
				.setLastModify(config.getLastModify())
				.setTargetOssConfig(Protocol.CloudConfig.newBuilder().setDomain(config.getDestDomain())
						.setAccessId(config.getDestAccessKey()).setSecretKey(config.getDestSecretKey())
						.setBucket(config.getDestBucket()).setPrefix(config.getDestPrefix()));

		Protocol.CloudConfig.Builder source = Protocol.CloudConfig.newBuilder().setDomain(config.getSrcDomain())
				.setAccessId(config.getSrcAccessKey()).setSecretKey(config.getSrcSecretKey())
				.setBucket(config.getSrcBucket()).setPrefix(config.getSrcPrefix());
		// The same source settings go into the field matching the task type; COS also gets appId,
		// LOCAL carries only the prefix, and a type without a case here gets no source config.
		switch (builder.getTaskType()) {
		case OSS:
			builder.setSourceOssConfig(source);
			break;
		case QINIU:
			builder.setQiniuConfig(source);
			break;
		case S3:
			builder.setS3Config(source);
			break;
		case YOUPAI:
			builder.setYoupaiConfig(source);
			break;
		case BOS:
			builder.setBosConfig(source);
			break;
		case KS3:
			builder.setKs3Config(source);
			break;
		case COS:
			builder.setCosConfig(source.setAppId(config.getAppId()));
			break;
		case LOCAL:
			builder.setLocalConfig(Protocol.LocalConfig.newBuilder().setPrefix(config.getSrcPrefix()));
			break;
		default:
			break;
		}
	}

	/**
	 * The part of name after the prefix becomes the task's relative path.
	 */
	public void add(String name, long size) {
		// A name outside the prefix is kept whole; with prefix "src/", "src/a/b.txt" becomes
		// "a/b.txt", and that shorter path is what counts toward the path length limit.
		String relativePath = name.startsWith(prefix) ? name.substring(prefix.length()) : name;
		builder.addRelativePath(relativePath);
		lastObj = name;
		count++;
		totalSize += size;
		pathLength += relativePath.length();
	}

	public boolean isEnough() {
		// The limits are inclusive: with an object count limit of 2, the second add makes this
		// true.
		return count >= config.getTaskObjectCountLimit() || totalSize >= config.getTaskObjectSizeLimit()
				|| pathLength >= config.getTaskPathLengthLimit();
	}

	public Protocol.TaskConfig build() {
		// The summed size and the end marker are stamped only when the task is built.
		return builder.setTotalSize(totalSize).setPbEnd(true).build();
	}

	public String getLastObj() {
		return lastObj;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public Protocol.TaskConfig.Builder getBuilder() {
		return builder;
	}
}
