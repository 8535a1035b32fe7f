/*
 * Polls the job queue directory on its own thread: every 5 seconds it walks all files under it,
 * loads each as a JobConfig and hands it to a new JobLauncher with a callback. For a one-off job
 * the callback deletes the description file. For an incremental job it writes a new import start
 * time into the file, waits, then launches the job again with a fresh callback, so the cycle
 * repeats. launch is called for every file that loads, on every pass.
 */
package com.aliyun.ossimport2.master.job;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

import org.apache.commons.io.IOUtils;

//Controller类监听job 描述文件目录：该目录中放的都是job 描述文件，即前面提交的JobConfig。
//一旦有job 描述文件，就启动对应的job；非增量job 完成后删除其描述文件，增量job 则按间隔重新提交。
public class JobController extends Thread{
	String workingPath;
	PathHelper pathHelper;

	public JobController(String workingPath) {
		this.workingPath = workingPath;
		this.pathHelper = new PathHelper(workingPath);
	}

	Path getWatchingPath() {
		return Paths.get(this.pathHelper.getJobQueuePath());
	}

	class Callback implements Runnable {
		String jobPath;
		public Callback(String jobPath){
			this.jobPath = jobPath;
		}

		@Override
		public void run() {
			LogPrint.info("delete job desc:" + jobPath);
			File f = new File(jobPath);
			f.delete();
		}
	}

	class AutoImportCallback implements Runnable {
		String jobPath;
		JobConfig config;
		long timestamp;
		public AutoImportCallback(String jobPath, JobConfig config) {
			this.jobPath = jobPath;
			this.config = config;

			Date now = new Date();
			// importSince is fixed when the callback is built: a callback built at second 10,000
			// imports since 9,400.
			long nowTimestamp = now.getTime()/1000;
			// sync since timestamp with 10 minutes lag
			this.timestamp = nowTimestamp - 10*60;
		}

		@Override
		public void run() {
			config.setImportSince(timestamp);
			// The new start time is written back to the description file before the wait, so the
			// file holds it while the job waits.
			config.store(jobPath);

			// sleep for `AutoImport` interval
			try {
				long interval = config.getIncrementalModeInterval();
				// The interval is in seconds with a floor of 900: a configured 300 waits 900
				// seconds, that is 900,000 ms.
				if (interval < 900) {
					interval = 900;
				}
				Thread.sleep(interval*1000);
			} catch (InterruptedException e) {
				LogPrint.error("Thread.sleep InterruptedException" + StringUtils.getStackTrace(e));
			}
			LogPrint.info("start incremental job, job path:" + jobPath + " importSince:" + timestamp);

			// resubmit job
			Runnable callback = new AutoImportCallback(jobPath, config);
			JobLauncher launcher = new JobLauncher();
			launcher.launch(config, pathHelper, callback);
		}
	}

	@Override
	public void run() {
		String watchingPath = pathHelper.getJobQueuePath();
		LogPrint.info("watching job queue:" + watchingPath);
		final Path path = Paths.get(watchingPath);

		while (true) {
			try {
				Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
						JobConfig config = new JobConfig();
						try {
							config.load(file.toString());
						} catch (Exception ex) {
							LogPrint.error("load job config file:" + file.toString() + " failed, skip it");
							logFileContent(file.toString());
							return FileVisitResult.CONTINUE;
						}

						Runnable callback = null;
						if (config.isIncrementalMode()) {
							callback = new AutoImportCallback(file.toString(), config);
						} else {
							callback = new Callback(file.toString());
						}

						JobLauncher launcher = new JobLauncher();
						launcher.launch(config, pathHelper, callback);
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(Path file, IOException exc) {
						return FileVisitResult.CONTINUE;
					}
				});
				Thread.sleep(5*1000);
			} catch (InterruptedException | IOException ex) {
				LogPrint.error("JobController.run Exception:" + StringUtils.getStackTrace(ex));
			}
		}
	}

	private void logFileContent(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			String content = IOUtils.toString(in);
			LogPrint.error("config content: " + content);
		} catch (Exception ex) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
	}
}
