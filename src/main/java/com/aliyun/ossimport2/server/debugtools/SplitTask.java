/*
 * Reads a serialized TaskConfig from a file and splits it into several task files. Each output
 * copy keeps every other field, holds at most maxFile consecutive relative paths, takes the source
 * task id plus "_" and its chunk index, and is written to its own numbered directory under the
 * prefix.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.ossimport2.common.Protocol.TaskConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 任务拆分工具
 * 将一个任务拆分为多个子任务，子任务的文件个数由maxFile控制
 * 
 *
 */
public class SplitTask {

	public static void main(String[] args) {
		String src = "c:/test/split/3/TASK";
		String prefix = "c:/test/split/3/";
		String taskdir = "split_task_3_";
		int maxFile = 10000;
		
		FileInputStream is = null;
		try {
			is = new FileInputStream(src);
			TaskConfig raw = TaskConfig.parseFrom(is);
			
			int taskNum = 0;
			// Chunk n covers path indices n*maxFile up to (n+1)*maxFile-1. For example, 25000
			// paths with maxFile 10000 give chunks 0, 1 and 2 holding 10000, 10000 and 5000 paths,
			// and taskNum ends at 3, which the success line prints as the file count; zero paths
			// write nothing and print 0.
			for (; taskNum*maxFile <  raw.getRelativePathCount(); taskNum++) {
				String taskId = raw.getTaskId() + "_" + String.valueOf(taskNum);
				TaskConfig.Builder taskBuilder = TaskConfig.newBuilder(raw).setTaskId(taskId).clearRelativePath();
				for (int i = taskNum*maxFile; i < (taskNum+1)*maxFile && i < raw.getRelativePathCount(); i++) {
					taskBuilder.addRelativePath(raw.getRelativePath(i));
				}
				TaskConfig task = taskBuilder.build();
				
				
				File file = new File(prefix + taskdir + taskNum + "/TASK");
				file.getParentFile().mkdirs();
				FileOutputStream os = new FileOutputStream(file);
				os.write(task.toByteArray());
				os.close();
			}
			System.out.println("succ:"+raw.getRelativePathCount()+" file:"+taskNum);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				is = null;
			}
		}
	}

}
