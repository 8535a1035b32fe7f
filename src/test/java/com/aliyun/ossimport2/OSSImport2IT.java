/*
 * Runs the standalone ossimport2.jar as separate processes against a local source directory and an
 * OSS endpoint on 127.0.0.1. Commands such as submit, stat, clean and retry run to completion,
 * while the service runs in the background and tearDown kills it. Each test starts from a fresh
 * directory holding three small files, waits on the text stat prints, then checks the working dir
 * and the destination objects.
 */
package com.aliyun.ossimport2;

import static com.aliyun.ossimport2.TestSupport.*;
import static org.junit.Assert.*;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.DeleteObjectsRequest;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The standalone program: submit, start, stat, clean and retry on a local source.
 */
public class OSSImport2IT {
	File dir;
	File work;
	File sys;
	File src;
	Process service;
	OSSClient oss = new OSSClient("http://127.0.0.1", "ak", "sk");

	@Before
	public void setUp() throws Exception {
		dir = freshDir("standalone");
		work = new File(dir, "work");
		src = new File(dir, "src");
		sys = new File(dir, "sys.properties");
		write(sys, "workingDir=" + work + "\nslaveTaskThreadNum=2\nslaveMaxThroughput(KB/s)=0\n");
		write(new File(src, "top.txt"), "top");
		write(new File(src, "a/one.txt"), "one");
		write(new File(src, "a/b/two.html"), "<p>two</p>");
	}

	@After
	public void tearDown() throws Exception {
		stopService();
	}

	void stopService() throws Exception {
		if (service != null) {
			// The service is killed and its exit awaited, so later commands do not see it still
			// running; a null field means it is already stopped.
			service.destroyForcibly().waitFor();
			service = null;
		}
	}

	String ossimport(String... args) throws Exception {
		// Every command gets "-c <sys.properties>" first; for example, ossimport("stat") runs "-c
		// <sys> stat".
		String[] all = new String[args.length + 2];
		all[0] = "-c";
		all[1] = sys.getPath();
		System.arraycopy(args, 0, all, 2, args.length);
		return run("ossimport2.jar", all);
	}

	File job(String name, String srcPrefix, String destBucket, String extra) throws Exception {
		File f = new File(dir, name + ".cfg");
		// The source is local, the destination prefix is in/ and each task takes two objects, so
		// the three seed files make two tasks; extra lines come last, and because Properties keeps
		// a key's last value they can override these.
		write(f, "jobName=" + name + "\nsrcType=local\nsrcPrefix=" + srcPrefix + "\ndestDomain=http://127.0.0.1\n"
				+ "destAccessKey=ak\ndestSecretKey=sk\ndestBucket=" + destBucket + "\ndestPrefix=in/\n"
				+ "taskObjectCountLimit=2\n" + extra);
		return f;
	}

	void startService() throws Exception {
		service = start(new File(dir, "service.log"), javaCommand("ossimport2.jar", "-c", sys.getPath(), "start"));
	}

	void waitForState(final String state) throws Exception {
		// Polls stat for up to 120 seconds until it prints the wanted JobState.
		waitFor("JobState:" + state, 120, () -> ossimport("stat").contains("JobState:" + state));
	}

	String object(String bucket, String key) throws Exception {
		try (InputStream in = oss.getObject(bucket, key).getObjectContent()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	boolean exists(String bucket, String key) {
		// Any OSSException from the metadata request, such as for a missing key, counts as absent.
		try {
			oss.getObjectMetadata(bucket, key);
			return true;
		} catch (OSSException e) {
			return false;
		}
	}

	@Test
	public void submitStartStatAndClean() throws Exception {
		assertTrue(ossimport("stat").contains("no jobs is running or finished."));
		File cfg = job("job1", src + "/", "standalone", "");
		assertTrue(ossimport("submit", cfg.getPath()).contains("submit job:job1 success!"));
		// Submit copies the job file into the master's queue. A second submit of the same name is
		// refused until the job is cleaned, and a config without destBucket is refused with that
		// key named.
		assertTrue(new File(work, "master/jobqueue/job1.cfg").exists());
		assertTrue(ossimport("submit", cfg.getPath()).contains("please clean it first"));
		write(new File(dir, "bad.cfg"), "jobName=bad\nsrcType=local\ndestDomain=d\ndestAccessKey=a\ndestSecretKey=s\n");
		assertTrue(ossimport("submit", new File(dir, "bad.cfg").getPath()).contains("destBucket"));

		startService();
		waitForState("Succeed");
		String stat = ossimport("stat");
		assertTrue(stat, stat.contains("SucceedTasks:2") && stat.contains("FailedTasks:0") && stat.contains("ScanFinished:true"));
		assertEquals("top", object("standalone", "in/top.txt"));
		assertEquals("one", object("standalone", "in/a/one.txt"));
		assertEquals("<p>two</p>", object("standalone", "in/a/b/two.html"));
		assertEquals("text/html", oss.getObjectMetadata("standalone", "in/a/b/two.html").getContentType());
		// Each succeeded task leaves a directory whose name ends in @localhost; three files at two
		// per task give exactly two.
		assertEquals(2, new File(work, "master/jobs/job1/succeed_tasks").list((d, n) -> n.endsWith("@localhost")).length);
		waitFor("scan threads ended", 60, () -> {
			// Takes jcmd thread dumps of the service until one is complete and lists no thread
			// named Scanner, which checks that the scan threads end after the job.
			String dump = IOUtils.toString(new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd",
					String.valueOf(service.pid()), "Thread.print").start().getInputStream(), StandardCharsets.UTF_8);
			return dump.contains("Full thread dump") && !dump.contains("\"Scanner\"");
		});

		// While the service runs, a second start and a clean of the job are both refused; after
		// the service stops, clean removes the job dir.
		assertTrue(ossimport("start").contains("Already running"));
		assertTrue(ossimport("clean", "job1").contains("already running"));
		stopService();
		ossimport("clean", "job1");
		assertFalse(new File(work, "master/jobs/job1").exists());
		assertTrue(ossimport("stat").contains("no jobs is running or finished."));
	}

	@Test
	public void failedTaskIsRetriedAndDetailShowsProgress() throws Exception {
		// a link whose file is gone when the slave reads it
		Files.createSymbolicLink(new File(src, "a/gone.txt").toPath(), new File(src, "a/later.txt").toPath());
		// 6 MiB at a cap of 1024 KB/s keeps one task busy for several seconds, long enough for
		// stat detail to catch it running.
		byte[] slow = new byte[6 * 1024 * 1024];
		Files.write(new File(src, "slow.bin").toPath(), slow);
		write(sys, "workingDir=" + work + "\nslaveTaskThreadNum=2\nslaveMaxThroughput(KB/s)=1024\n");
		// The extra taskObjectCountLimit=1 overrides the default of 2, so each file is its own
		// task and only the one holding the link fails.
		ossimport("submit", job("job2", src + "/", "standalone2", "taskObjectCountLimit=1\n").getPath());
		startService();
		// Expects a line such as "id:n/n n/n" under "RunningTasks Progress:"; (?s) lets .* span
		// line breaks.
		waitFor("a running task", 60, () -> ossimport("stat", "detail").matches("(?s).*RunningTasks Progress:\\n\\w+:\\d+/\\d+ \\d+/\\d+.*"));
		waitForState("Failed");
		File failed = new File(work, "master/jobs/job2/failed_tasks");
		String[] names = failed.list();
		assertEquals(1, names.length);
		assertTrue(FileUtils.readFileToString(new File(failed, names[0] + "/error.list"), "UTF-8").contains("gone.txt"));

		write(new File(src, "a/later.txt"), "later");
		ossimport("retry", "job2");
		waitForState("Succeed");
		// Once the link's target exists, retry reruns the failed task under its id plus ".retry",
		// so a failed task "t1@localhost" reappears as "t1.retry@localhost".
		assertTrue(new File(work, "master/jobs/job2/succeed_tasks/" + names[0].split("@")[0] + ".retry@localhost/TASK").exists());
		assertEquals("later", object("standalone2", "in/a/gone.txt"));
	}

	@Test
	public void auditJobOnlyCompares() throws Exception {
		ossimport("submit", job("imp", src + "/", "audited", "").getPath());
		startService();
		waitForState("Succeed");
		// The source changes after the import and imp is cleaned, while the same service keeps
		// running and takes the audit job.
		write(new File(src, "a/one.txt"), "one changed");
		new File(src, "new.txt").createNewFile();
		ossimport("clean", "imp");

		ossimport("submit", job("aud", src + "/", "audited", "jobType=audit\n").getPath());
		waitForState("Failed");
		String log = "";
		for (File t : new File(work, "master/jobs/aud/failed_tasks").listFiles()) {
			log += FileUtils.readFileToString(new File(t, "audit.log"), "UTF-8");
		}
		// The audit.log files of all failed tasks are joined. The changed file must be reported,
		// while the destination keeps its old content and the new file is never uploaded.
		assertTrue(log, log.contains("CheckFailed a/one.txt"));
		assertEquals("one", object("audited", "in/a/one.txt"));
		assertFalse(exists("audited", "in/new.txt"));
	}

	@Test
	public void incrementalJobImportsOnlyNewerFiles() throws Exception {
		long hourAgo = System.currentTimeMillis() - 3600 * 1000;
		for (File f : FileUtils.listFiles(src, null, true)) {
			f.setLastModified(hourAgo);
		}
		File queued = new File(work, "master/jobqueue/inc.cfg");
		ossimport("submit", job("inc", src + "/", "incremental", "isIncremental=true\nincrementalModeInterval=60\n").getPath());
		startService();
		// Waits until the queued job file carries a positive importSince, then for the first
		// import.
		waitFor("importSince", 120, () -> importSince(queued) > 0);
		waitFor("first import", 60, () -> exists("incremental", "in/a/b/two.html"));
		stopService();
		// After the service stops, the incremental job is still in the queue.
		assertTrue(queued.exists());
		DeleteObjectsRequest delete = new DeleteObjectsRequest("incremental");
		delete.setKeys(Arrays.asList("in/top.txt"));
		// top.txt is deleted from the destination and a new file is added. After restart only the
		// new file comes back, since top.txt is an hour old; the 3-second pause gives a late copy
		// of top.txt time to appear.
		oss.deleteObjects(delete);
		write(new File(src, "a/new.txt"), "new");

		startService();
		waitFor("second import", 120, () -> exists("incremental", "in/a/new.txt"));
		Thread.sleep(3000);
		assertFalse(exists("incremental", "in/top.txt"));
	}

	long importSince(File queued) throws Exception {
		// A missing file or key reads as 0, so the poll above keeps waiting.
		Properties p = new Properties();
		if (queued.exists()) {
			try (InputStream in = new java.io.FileInputStream(queued)) {
				p.load(in);
			}
		}
		return Long.parseLong(p.getProperty("importSince", "0"));
	}

	@Test
	public void multiThreadScanImportsTheSameSet() throws Exception {
		// a prefix of one level, relative to the service's working dir, so the scan runs on threads
		FileUtils.copyDirectory(src, new File(dir, "mt/x/y"));
		FileUtils.copyDirectory(src, new File(dir, "mt/z"));
		ossimport("submit", job("mt", "mt/", "multi", "scanThreadCount=2\nmaxMultiThreadScanDepth=2\n").getPath());
		List<String> cmd = javaCommand("ossimport2.jar", "-c", sys.getPath(), "start");
		// The service runs with dir as its working directory, so the relative prefix mt/ resolves
		// to dir/mt.
		service = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "service.log")).start();
		waitForState("Succeed");
		// Both copies appear under in/ with their paths below mt/, and the log must show that the
		// single-thread task path was taken.
		for (String key : new String[] { "x/y/top.txt", "x/y/a/one.txt", "x/y/a/b/two.html", "z/top.txt", "z/a/one.txt", "z/a/b/two.html" }) {
			assertTrue(key, exists("multi", "in/" + key));
		}
		assertTrue(FileUtils.readFileToString(new File(dir, "service.log"), "UTF-8").contains("create new single-thread task"));
	}
}
