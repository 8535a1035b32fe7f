/*
 * Command-line entry point that loads the properties file named after -c and dispatches on the
 * third argument to start the service or to submit, clean, inspect or retry jobs. Jobs live as
 * files under the configured working dir: submit copies a job config into a queue folder, clean
 * deletes queued configs and job folders, and stat and retry go through JobStatUtil. Start and
 * clean both need the working-dir file lock, which keeps a clean from running alongside a live
 * service. Any argument error prints usage and ends the process with exit status 0.
 */
package com.aliyun.ossimport2;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.master.job.JobStatUtil;
import com.aliyun.ossimport2.util.FileLockUtil;
import com.aliyun.ossimport2.util.LocalNode;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class OSSImport2 {
	public static void main(String[] args) throws IOException {
		// onBadArgs never returns because help() calls System.exit, so each later index read
		// happens only after its length check has passed.
		if (args.length < 3 || !args[0].equals("-c")) {
			onBadArgs();
		}
		
		SysConfig sysConfig = new SysConfig();
		try {
			// A config that cannot be read counts as bad arguments and ends the process.
			sysConfig.loadLocalConfig(args[1]);
		} catch (IOException e) {
			e.printStackTrace();
			onBadArgs();
		}
		
		if (args[2].equals("start")) {
			doStart(sysConfig);
		} else if (args[2].equals("submit")) {
			if (args.length < 4) {
				onBadArgs();
			}
			doSubmitJob(sysConfig, args[3]);
		} else if (args[2].equals("clean")) {
			if (args.length < 4) {
				onBadArgs();
			}
			
			doCleanJob(sysConfig, args[3]);
		} else if (args[2].equals("stat")) {
			// The optional fourth word detail adds per-task progress lines; any other fourth word
			// is ignored.
			if (args.length >= 4 && args[3].equals("detail")) {
				doStatJob(sysConfig, true);
			} else {
				doStatJob(sysConfig, false);
			}
		} else if (args[2].equals("retry")) {
			if (args.length < 4) {
				onBadArgs();
			}
			doRetryJob(sysConfig, args[3]);
		} else {
			System.err.println("unknown command:"+args[2]);
			onBadArgs();
		}
	}

	private static void doRetryJob(SysConfig sysConfig, String job) {
		JobStatUtil ju = new JobStatUtil(sysConfig.getWorkingDir());
		ju.retryFailedTasks(job);
	}

	private static void doStatJob(SysConfig sysConfig, boolean detail) {
		JobStatUtil ju = new JobStatUtil(sysConfig.getWorkingDir());
		Vector<String> jobs = new Vector<String>();
		// listJobs fills the vector and reports failure through its return value rather than an
		// exception.
		boolean ok = ju.listJobs(jobs);
		if (!ok) {
			System.err.println("list job failed!");
			return;
		}
		if (jobs.size() == 0) {
			System.out.println("no jobs is running or finished.");
			return;
		}
		for (String job : jobs) {
			System.out.println("-------------- job stats ---------------");
			statJob(ju, job, detail);
			System.out.println("----------------------------------------");
		}
	}


	private static void statJob(JobStatUtil ju, String jobName, boolean detail) {
		System.out.println("---------------- job stat ------------------");
		Vector<String> succeedTasks = new Vector<String>();
		Vector<String> failedTasks = new Vector<String>();
		Vector<String> pendingTasks = new Vector<String>();
		Vector<String> runningTasks = new Vector<String>();
		Vector<String> progress = new Vector<String>(); 
		Vector<String> dispatchedTasks = new Vector<String>();
		// The lists are filled in turn and the first failed fetch logs and returns, so nothing is
		// printed for a job whose data is only partly read.
		boolean scanFinished = ju.scanFinished(jobName); 
		if (!ju.getPendingTasks(jobName, pendingTasks)) {
			LogPrint.error("get pending tasks failed:"+jobName);
			return;
		}
		if (!ju.getDispatchedTasks(jobName, dispatchedTasks)) {
			LogPrint.error("get dispatched tasks failed:"+jobName);
			return;
		}
		
		if (!ju.getRunningTasks(jobName, runningTasks, progress)) {
			LogPrint.error("get running tasks failed:"+jobName);
			return;
		}
		if (!ju.getSucceedTasks(jobName, succeedTasks)) {
			LogPrint.error("get succeed tasks failed:"+jobName);
			return;
		}
		if (!ju.getFailedTasks(jobName, failedTasks)) {
			LogPrint.error("get failed tasks failed:"+jobName);
			return;
		}
		System.out.println("JobName:"+jobName);
		String jobState = null;
		// A job counts as finished only when scanning is done and no task is pending, dispatched
		// or running; e.g. scan done, 0/0/0 and 2 failed gives Failed, while a single pending task
		// gives Running whatever the failure count.
		if (scanFinished && pendingTasks.size() == 0 && dispatchedTasks.size() == 0 && runningTasks.size() == 0) {
			if (failedTasks.size() == 0) {
				jobState = "Succeed";
			} else {
				jobState = "Failed";
			}
		} else {
			jobState = "Running";
		}
		System.out.println("JobState:"+jobState);
		System.out.println("PendingTasks:"+pendingTasks.size());
		System.out.println("DispatchedTasks:"+dispatchedTasks.size());
		System.out.println("RunningTasks:"+runningTasks.size());
		System.out.println("SucceedTasks:"+succeedTasks.size());
		System.out.println("FailedTasks:"+failedTasks.size());
		System.out.println("ScanFinished:"+scanFinished);
		if (detail) {
			System.out.println("RunningTasks Progress:");
			for (int i = 0; i < runningTasks.size(); i++) {
				// runningTasks and progress are read by the same index, relying on getRunningTasks
				// filling both in step.
				System.out.println(runningTasks.get(i)+":"+(progress.get(i)));
			}
		}
	}
	private static void doCleanJob(SysConfig sysConfig, String jobName) {
		// Getting the working-dir lock shows no service process holds it, so the folders are
		// deleted while no running service uses them.
		if (!FileLockUtil.tryGetLock(sysConfig.getWorkingDir())) {
			System.out.println("Process:ossimport2.jar already running, please stop first(clean job前请先停掉ossimport2的服务进程)");
			System.exit(-1);
		}
		
		PathHelper pathHelper = new PathHelper(sysConfig.getWorkingDir());
		String jobsDir = pathHelper.getJobDir(jobName); 
		System.out.println("delete jobs dir:"+jobsDir);
		File dir = new File(pathHelper.getJobQueuePath());
		File[] queuedFiles = dir.listFiles();
		if (queuedFiles != null) {
			for (File f : queuedFiles) {
				if (f.isFile()) {
					JobConfig tc = new JobConfig();
					try {
						tc.load(f.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Queued configs are matched by the job name inside each file, not by the file
					// name.
					if (tc.getJobName().equals(jobName)) {
						f.delete();
					}
				}
			}
		}
		// Master-side and slave-side job folders are removed separately; a missing folder is
		// skipped and a delete error is only printed.
		if( new File(jobsDir).exists() ) {
			try {
				FileUtils.deleteDirectory(new File(jobsDir));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String slaveJobsDir = pathHelper.getSlaveJobDir(jobName); 
		if( new File(slaveJobsDir).exists() ) {
			try {
				FileUtils.deleteDirectory(new File(slaveJobsDir));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private static void doSubmitJob(SysConfig sysConfig, String jobDescPath) throws IOException {
		PathHelper pathHelper = new PathHelper(sysConfig.getWorkingDir());
		System.out.println("submit job:"+jobDescPath);
		
		JobConfig jc = new JobConfig();
		// A descriptor that cannot be loaded throws out of main as an IOException.
		jc.load(jobDescPath);
		File dir = new File(pathHelper.getJobQueuePath());
		dir.mkdirs();
 		// A name clash with a queued config or an existing job folder rejects the submission, so
 		// one job name cannot be submitted again until it is cleaned.
 		for (File f : dir.listFiles()) {
			if (f.isFile()) {
				JobConfig tc = new JobConfig();
				tc.load(f.getAbsolutePath());
				if (tc.getJobName().equals(jc.getJobName())) {
					System.err.println("Error: job is running:"+jc.getJobName()+", please clean it first");
					return;
				}
			}
		}
		File jobDir = new File(pathHelper.getJobDir(jc.getJobName()));
		if ( jobDir.exists()) {
			System.err.println("Error: job is running:"+jc.getJobName()+", please clean it first");
			return;
		}
		LocalNode node = new LocalNode();
		// The descriptor is stored in the queue under the job name plus .cfg, whatever its
		// original file name.
		node.putFile(jobDescPath, pathHelper.getJobQueuePath(), jc.getJobName()+".cfg");
		System.out.println("submit job:"+jc.getJobName()+" success!");
	}

	private static void doStart(SysConfig sysConfig) {  
		if (!FileLockUtil.tryGetLock(sysConfig.getWorkingDir())) {
			System.out.println("Already running please stop first");
			System.exit(-1);
		}
		
		// The worker loop runs on its own single thread named ServerMain, while the master runs on
		// the main thread below; both share the same SysConfig.
		ExecutorService serverExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("ServerMain").build());
		serverExecutor.execute(new ImportServerMain(sysConfig));
		MasterMain master = new MasterMain(sysConfig);
		master.run();
	 
	}

 

	private static void onBadArgs() {
		System.err.println("bad args");
		help();
	}
	
	private static void help() {
		System.out.println("start service:  java -jar ossimport2.jar -c sys.properties start");
		System.out.println("submit job: java -jar ossimport2.jar -c sys.properties  submit oss2oss.cfg");
		System.out.println("clean job: java -jar ossimport2.jar -c sys.properties clean oss2oss");
		System.out.println("stat job: java -jar ossimport2.jar -c sys.properties stat [detail]"); 
		System.out.println("retry all failed tasks: java -jar ossimport2.jar -c sys.properties retry [job"); 
		// Exits with status 0 even when reached through a bad-argument path.
		System.exit(0);
	}
	
	

}
