package com.aliyun.ossimport2.master.task;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.Protocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImportTaskUtils {
	/**
	 * Writes the TASK file, its directory created first; it is written under a temporary name and
	 * renamed, so a dispatcher never sees half a file.
	 */
	public static void store(Protocol.TaskConfig task, String path) {
		File file = new File(path);
		File tmp = new File(path + ".tmp");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				task.writeTo(out);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("rename failed:" + tmp);
			}
		} catch (IOException e) {
			LogPrint.error("store task failed, path:" + path, e);
			System.exit(-1);
		}
	}
}
