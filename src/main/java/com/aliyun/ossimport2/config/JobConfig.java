/*
 * Loads a job's settings from a UTF-8 properties file into typed fields, applies defaults to
 * optional keys and rejects missing or empty required ones, then cross-checks fields by source
 * type. load must run before any getter. It parses every key through the parse overload picked by
 * the default's type and calls checkProperties last, after all fields it reads are set. The raw
 * Properties object is kept, so setImportSince can change a value and store can write the whole
 * set back to a file.
 */
package com.aliyun.ossimport2.config;

import com.aliyun.ossimport2.common.LogPrint;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

public class JobConfig {

	public void load(String filePath) throws IOException {
		// Properties.load(InputStream) reads ISO-8859-1, so the stream is wrapped in a UTF-8
		// reader to keep non-Latin values. load adds to any keys from an earlier call rather than
		// clearing them.
		try (InputStream inputStream = new FileInputStream(filePath)) {
			BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			properties.load(bf);
		}

		jobName = parse("jobName", true, "");

		isIncremental = parse("isIncremental", false, false);
		incrementalModeInterval = parse("incrementalModeInterval", false, 60 * 60 * 24L);

		importSince = parse("importSince", false, 0L);
		lastModify = parse("lastModify", false, 0L);

		// Lower-cased once here, so srcType = Local in the file matches the "local" checks in
		// checkProperties.
		srcType = parse("srcType", true, "").toLowerCase();
		srcAccessKey = parse("srcAccessKey", false, "");
		srcSecretKey = parse("srcSecretKey", false, "");
		srcDomain = parse("srcDomain", false, "");
		srcBucket = parse("srcBucket", false, "");
		srcPrefix = parse("srcPrefix", false, "");
		
		destAccessKey = parse("destAccessKey", true, "");
		destSecretKey = parse("destSecretKey", true, "");
		destDomain = parse("destDomain", true, "");
		destBucket = parse("destBucket", true, "");
		destPrefix = parse("destPrefix", false, "");
		
		jobType = parse("jobType", false, "import");

		taskObjectCountLimit = parse("taskObjectCountLimit", false, 10000L);
		taskObjectSizeLimit = parse("taskObjectSizeLimit", false, 100000000L);
		taskPathLengthLimit = parse("taskPathLengthLimit", false, 5000000L);
		
		scanThreadCount = parse("scanThreadCount", false, 1);
		maxMultiThreadScanDepth = parse("maxMultiThreadScanDepth", false, 1);
		
		httpListFilePath = parse("httpListFilePath", false, "");
		// Column numbers default to 1 for the prefix and 2 for the relative path. They are checked
		// only as integers, not against the list file's actual columns.
		httpPrefixColumn = parse("httpPrefixColumn", false, 1);
		relativePathColumn = parse("relativePathColumn", false, 2);
		httpSeparator = parse("httpSeparator", false, "");
		appId = parse("appId", false, 0);
		
		// Must stay after all parse calls: it reads srcType, srcBucket, srcPrefix,
		// httpListFilePath, destPrefix and the dest fields, and may rewrite srcPrefix.
		checkProperties();
	}
	
	public void store(String filePath){
		try (OutputStream output = new FileOutputStream(filePath)) {
			// Writes the raw properties, including an importSince set through setImportSince, but
			// not a srcPrefix rewritten to "/" by checkProperties. An IOException is logged with
			// the key names only and is not rethrown.
			properties.store(output, "");
		} catch (IOException e) {
			LogPrint.error("Store JobConfig failed, path" + filePath + " keys:" + properties.stringPropertyNames());
			e.printStackTrace();
		}
	}
	
	public long getImportSince() {
		return importSince;
	}
	
	public void setImportSince(long importSince) {
		this.importSince = importSince;
		// Updating properties as well as the field makes a later store persist the new value.
		properties.setProperty("importSince", String.valueOf(importSince));
	}
	
	public long getLastModify() {
		return lastModify;
	}

	public boolean isIncrementalMode() {
		return isIncremental;
	}
	
	public long getIncrementalModeInterval() {
		return incrementalModeInterval;
	}
	
	public String getJobName() {
		return jobName;
	}
	
	public String getSrcType() {
		return srcType;
	}
	
	/**
	 * For srcType "cos", an empty srcPrefix in the file is returned as "/".
	 */
	public String getSrcPrefix() {
		return srcPrefix;
	}

	public String getDestPrefix() {
		return destPrefix;
	}
	
	public String getSrcAccessKey() {
		return srcAccessKey;
	}

	public String getSrcSecretKey() {
		return srcSecretKey;
	}
	
	public String getSrcDomain() {
		return srcDomain;
	}
	
	public String getSrcBucket() {
		return srcBucket;
	}
	
	public String getDestAccessKey() {
		return destAccessKey;
	}

	public String getDestSecretKey() {
		return destSecretKey;
	}
	
	public String getDestDomain() {
		return destDomain;
	}
	
	public String getDestBucket() {
		return destBucket;
	}

	public long getTaskObjectCountLimit() {
		return taskObjectCountLimit;
	}
	
	public long getTaskObjectSizeLimit() {
		return taskObjectSizeLimit;
	}

	public long getTaskPathLengthLimit() {
		return taskPathLengthLimit;
	}

	public String getJobType() {
		return jobType;
	}

	public String getHttpListFilePath() {
		return httpListFilePath;
	}

	public int getHttpPrefixColumn() {
		return httpPrefixColumn;
	}

	public int getRelativePathColumn() {
		return relativePathColumn;
	}

	public String getHttpSeparator() {
		return httpSeparator;
	}

	public int getAppId() {
		return appId;
	}

	public int getScanThreadCount() {
		return scanThreadCount;
	}

	public int getMaxMultiThreadScanDepth() {
		return maxMultiThreadScanDepth;
	}
	
	private void checkProperties() {
		// srcBucket may stay empty only for the three types named in this test. Any other type
		// with an empty srcBucket fails here, before the key checks.
		if (!srcType.equals("local") && !srcType.equals("http") && !srcType.equals("qiniu") && srcBucket.isEmpty()) {
			throw new IllegalArgumentException(emptyNotice("srcBucket"));
		}
		// Every type except local and http needs a source key pair, and all of those except "cos"
		// also need srcDomain.
		if (!srcType.equals("local") && !srcType.equals("http")) {
			if (srcAccessKey.isEmpty()) {
				throw new IllegalArgumentException(emptyNotice("srcAccessKey"));
			}

			if (srcSecretKey.isEmpty()) {
				throw new IllegalArgumentException(emptyNotice("srcSecretKey"));
			}

			if (srcDomain.isEmpty() && !srcType.equals("cos")) {
				throw new IllegalArgumentException(emptyNotice("srcDomain"));
			}
		}

		if (srcType.equals("http")) {
			if (httpListFilePath.isEmpty()) {
				throw new IllegalArgumentException(emptyNotice("httpListFilePath"));
			}
		}

		if (srcType.equals("cos")) {
			// Checks the key rather than the parsed appId, because an absent key would already
			// have become 0.
			if (!properties.containsKey("appId")) {
				throw new IllegalArgumentException(notExistNotice("appId"));
			}
		}

		// destPrefix必须不能以"/"或"\"开头
		if (destPrefix.startsWith("/") || destPrefix.startsWith("\\")) {
			throw new IllegalArgumentException("destPrefix can't start with / or \\");
		}
		
		if(srcType.equals("cos")){
			if(srcPrefix.isEmpty()){
				// Setting "/" first lets an empty "cos" prefix pass the ends-with-'/' rule below.
				srcPrefix = "/";
			}
		}

		// 又拍云/腾讯云只支持目录迁移，srcPrefix非空时必须以'/'结尾
		if ((srcType.equals("cos") || srcType.equals("youpai")) && !srcPrefix.isEmpty()
				&& !srcPrefix.endsWith("/")) {
			throw new IllegalArgumentException("youpai and cos only support import directory, srcPrefix must ends with '/'(又拍云和腾讯云不支持前缀迁移,只支持目录迁移,请确认srcPrefix是否以'/'结尾");
		}

		// 提醒destDomain不能包含bucket
		if(destDomain.startsWith(destBucket) || destDomain.startsWith("http://" + destBucket) || destDomain.startsWith("https://" + destBucket)){
			System.out.println("Warning: config destDomain must not include bucket, please double check!");
			System.out.println("Domain help: https://help.aliyun.com/document_detail/31837.html");
		}
	}
	
	/**
	 * Absent key: throws when necessary, otherwise returns the default. Present key: the value is
	 * trimmed, and an empty result throws only when necessary, so an optional key written as key=
	 * yields "", not the default.
	 */
	private String parse(String key, boolean necessary, String default_value) {
		if (!properties.containsKey(key)) {
			if (necessary) {
				throw new IllegalArgumentException(notExistNotice(key));
			} else {
				return default_value;
			}
		} else {
			String value = properties.getProperty(key).trim();
			if (necessary && value.isEmpty()) {
				throw new IllegalArgumentException(emptyNotice(key));
			} else {
				return value;
			}
		}
	}

	/**
	 * Unlike the String form, a present value must parse. " 4 " trims to 4, while "" or "10k" make
	 * Long.valueOf fail, which surfaces as IllegalArgumentException with invalidNotice.
	 */
	private long parse(String key, boolean necessary, long default_value) {
		if (!properties.containsKey(key)) {
			if (necessary) {
				throw new IllegalArgumentException(notExistNotice(key));
			} else {
				return default_value;
			}
		} else {
			String value = properties.getProperty(key).trim();
			try {
				return Long.valueOf(value);
			} catch (Exception e) {
				throw new IllegalArgumentException(invalidNotice(key, value));
			}
		}
	}

	
	/**
	 * Same rules as the long form but with Integer.valueOf, so a value above Integer.MAX_VALUE,
	 * e.g. 3000000000, is rejected as invalid.
	 */
	private int parse(String key, boolean necessary, int default_value) {
		if (!properties.containsKey(key)) {
			if (necessary) {
				throw new IllegalArgumentException(notExistNotice(key));
			} else {
				return default_value;
			}
		} else {
			String value = properties.getProperty(key).trim();
			try {
				return Integer.valueOf(value);
			} catch (Exception e) {
				throw new IllegalArgumentException(invalidNotice(key, value));
			}
		}
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so a present value such as
	 * "yes" or "1" becomes false.
	 */
	private boolean parse(String key, boolean necessary, boolean default_value) {
		if (!properties.containsKey(key)) {
			if (necessary) {
				throw new IllegalArgumentException(notExistNotice(key));
			} else {
				return default_value;
			}
		} else {
			String value = properties.getProperty(key).trim();
			try {
				return Boolean.valueOf(value);
			} catch (Exception e) {
				throw new IllegalArgumentException(invalidNotice(key, value));
			}
		}
	}
	
	private String notExistNotice(String key){
		return key + " dose not exist in job config(配置文件中找不到配置项'" + key + "',请检查是否删除或者注释掉!)";
	}
	
	private String emptyNotice(String key){
		return "config:" + key + " can not be empty(配置项'" + key + "'不能为空)";
	}
	
	private String invalidNotice(String key, String value){
		return "Invalid config:" + key + " = " + value + "(不合法的配置项'" + key + "=" + value + "')";
	}
	
	/**
	 * Holds the untrimmed strings as loaded plus later setImportSince updates; the typed fields
	 * below are parsed from it.
	 */
	private Properties properties = new Properties();

	// job名字
	private String jobName;
	
	// 是否增量导入
	private boolean isIncremental;

	// 增量导入时需要指定增量模式间隔时间
	private long incrementalModeInterval;
	 
	// 从指定时间戳之后导入
	private long importSince;
	
	// 上次修改时间点
	private long lastModify;
	
	// 源端类型：local，http，qiniu，cos，youpai等
	private String srcType;

	// 数据来源地accessKey
	private String srcAccessKey;

	// 数据来源地secretKey
	private String srcSecretKey;

	// 数据来源地domain
	private String srcDomain;

	// 数据来源地bucket
	private String srcBucket;

	// 源目录前缀
	private String srcPrefix;

	// 数据去向阿里云accessKey
	private String destAccessKey;

	// 数据去向阿里云secretKey
	private String destSecretKey;

	// 数据去向阿里云domain
	private String destDomain;

	// 数据去向阿里云bucket
	private String destBucket;

	// 目标目录前缀
	private String destPrefix;

	// 每个task导入对象个数上限
	private long taskObjectCountLimit;

	// 每个task导入对象大小上限
	private long taskObjectSizeLimit;

	// 每个task待迁移object路径总长度上限
	private long taskPathLengthLimit;

	// 任务工作模式
	private String jobType;

	// 源端为HttpServer时需要填写的参数，httpServer filelist文件
	private String httpListFilePath;

	// CSV 前缀列
	private int httpPrefixColumn;

	// CSV相对路径列
	private int relativePathColumn;

	// CSV 分隔符
	private String httpSeparator;

	// 腾讯云的AppId，源端为cos时必须要填写
	private int appId;
	
	// 扫描文件列表阶段的多线程个数
	private int scanThreadCount;
	
	// 多线程扫描时，扫描目录层深
	private int maxMultiThreadScanDepth;
}
