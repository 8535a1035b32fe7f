package com.aliyun.ossimport2.server.uploader;

/**
 * Outcome of an upload: success flag, CRC value, and whether a record should be written. By
 * default recordDB is true, result is false and crc is null.
 */
public class UploadResult {
	//表示是否需要录入一条记录
	private boolean recordDB = true;
	private boolean result = false;
	private Long crc = null;
	
	public UploadResult() {}
	
	/**
	 * 带参数的构造函数
	 * @param result	是否成功
	 * @param crc		crc校验值
	 */
	public UploadResult(boolean result, Long crc) {
		this.result = result;
		this.crc = crc;
	}
	
	/**
	 * 带参数的构造函数
	 * @param recordDB	是否需要录入一条记录
	 * @param result		是否成功
	 * @param crc		crc校验值
	 */
	public UploadResult(boolean recordDB, boolean result, Long crc) {
		this.recordDB = recordDB;
		this.result = result;
		this.crc = crc;
	}
	
	public boolean isSuc() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}
	public Long getCrc() {
		return crc;
	}
	public void setCrc(Long crc) {
		this.crc = crc;
	}

	public boolean isRecordDB() {
		return recordDB;
	}

	public void setRecordDB(boolean recordDB) {
		this.recordDB = recordDB;
	}
}
