/*
 * Turns objects from several storage SDKs, a local file or file range, a URL connection, or a raw
 * stream plus metadata into Data, converting metadata through MetaBuilder. BosObject, OSSObject
 * and local-file content is wrapped by packageInputStream so that reads pass through
 * FlowControllerInputStream; Ks3Object, S3Object, URL and raw streams are stored as given. The
 * local-file variants set the RandomAccessFile as the closer and return null when the file cannot
 * be opened.
 */
package com.aliyun.ossimport2.server.data;

import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.server.flowcontroller.FlowControllerInputStream;
import com.amazonaws.services.s3.model.S3Object;
import com.baidubce.services.bos.model.BosObject;
import com.ksyun.ks3.dto.Ks3Object;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;

public class DataBuilder {
	
	/**
	 * Buffering sits outside the flow-control wrapper, so the limiter sees the buffer's bulk
	 * refills rather than each small caller read.
	 */
	private static InputStream packageInputStream(InputStream in) {
		return new BufferedInputStream(new FlowControllerInputStream(in));
	}
	
	public static Data build(BosObject object) {
		Data data = new Data();
		data.setContent(packageInputStream(object.getObjectContent()));
		data.setMeta(MetaBuilder.build(object.getObjectMetadata()));
		return data;
	}
	
	public static Data build(OSSObject object) {
		Data data = new Data();
		data.setContent(packageInputStream(object.getObjectContent()));
		data.setMeta(MetaBuilder.build(object.getObjectMetadata()));
		return data;
	}
	
	public static Data build(Ks3Object object) {
		Data data = new Data();
		data.setContent(object.getObjectContent());
		data.setMeta(MetaBuilder.build(object.getObjectMetadata()));
		return data;
	}
	
	public static Data build(S3Object object) {
		Data data = new Data();
		data.setContent(object.getObjectContent());
		data.setMeta(MetaBuilder.build(object.getObjectMetadata()));
		return data;
	}
	
	public static Data build(File file) {
		RandomAccessFile rfile = null;
		FileInputStream in = null;
		if (file.exists()) {
			try {
				// The FileInputStream shares this RandomAccessFile's descriptor, so closing the
				// RandomAccessFile through the Data closer also releases the stream's file.
				rfile = new RandomAccessFile(file, "r");
				in = new FileInputStream(rfile.getFD());
			} catch (IOException e) {}
		}
		if (in == null) {
			LogPrint.error(new StringBuilder("build local file Data failed, file not found:").append(file.getAbsolutePath()).toString());
			return null;
		}
		Data data = new Data();
		data.setContent(packageInputStream(in));
		data.setMeta(MetaBuilder.build(file));
		data.setCloser(rfile);
		return data;
	}
	
	public static Data build(File file, long start, long end) {
		RandomAccessFile rfile = null;
		FileInputStream in = null;
		if (file.exists()) {
			try {
				rfile = new RandomAccessFile(file, "r");
				// Seeking moves the shared file position, so the stream starts at byte start; for
				// example, start 1048576 skips the first 1 MiB.
				rfile.seek(start);
                in = new FileInputStream(rfile.getFD());
            } catch (IOException e) {
            	if (rfile != null) {
            		try {
						rfile.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
            	}
            }
		}
		if (in == null) {
			LogPrint.error(new StringBuilder("build local file Data failed, file not found:").append(file.getAbsolutePath()).toString());
			return null;
		}
		Data data = new Data();
		data.setContent(packageInputStream(in));
		data.setMeta(MetaBuilder.build(file));
		data.setCloser(rfile);
		return data;
	}
	
	public static Data build(URLConnection conn) throws IOException {
		Data data = new Data();
		data.setContent(conn.getInputStream());
		data.setMeta(MetaBuilder.build(conn.getHeaderFields()));
		// A null meta, from empty headers or a non-2xx status line, makes the whole build return
		// null.
		if (data.getMeta() == null) {
			return null;
		}
		return data;
	}
	
	public static Data build(InputStream in, ObjectMetadata meta) throws IOException {
		Data data = new Data();
		data.setMeta(meta);
		data.setContent(in);
		return data;
	}
}
