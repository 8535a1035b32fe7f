/*
 * Drives JobConsole end to end against an sshd on port 2222. setUp starts the sshd and builds a
 * package whose conf names the working dir and private key, and the alphabetically ordered tests
 * then deploy, start, submit, resubmit, stop and clean. The last two tests check a wrong key and
 * an empty known-hosts home, and every console run is judged by its success or failure line.
 */
package com.aliyun.ossimport2.console;

import static com.aliyun.ossimport2.TestSupport.ROOT;
import static com.aliyun.ossimport2.TestSupport.STORE;
import static com.aliyun.ossimport2.TestSupport.waitFor;
import static com.aliyun.ossimport2.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.oss.OSSClient;
import com.aliyun.ossimport2.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Distributed mode over SSH to this machine (.ci/start-sshd.sh): each test is one console command
 * as a user runs it, in order, on one working dir that master and slave share.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobConsoleIT {
	static final String KEY = "/tmp/ossimport-sshd/id_rsa";
	/**
	 * PREFIX keeps this run's objects apart inside dest-bucket.
	 */
	static final String PREFIX = "console" + System.currentTimeMillis() + "/";
	static File base, pkg, work, src, job;

	@BeforeClass
	public static void setUp() throws Exception {
		ProcessBuilder pb = new ProcessBuilder("bash", ".ci/start-sshd.sh").directory(ROOT).redirectErrorStream(true);
		// The sshd script gets the OSS store path through the environment.
		pb.environment().put("OSS_STUB_STORE", STORE);
		Process sshd = pb.start();
		System.out.print(IOUtils.toString(sshd.getInputStream(), StandardCharsets.UTF_8));
		assertEquals(0, sshd.waitFor());
		base = TestSupport.freshDir("jobconsole");
		pkg = new File(base, "pkg");
		work = new File(base, "work");
		src = new File(base, "src");
		packageDir(pkg, work, KEY);
		write(new File(src, "a.txt"), "file a");
		write(new File(src, "b.txt"), "file b");
		write(new File(src, "sub/c.txt"), "file c");
		job = new File(base, "jc1.cfg");
		// With two objects per task, the three source files make at least two tasks.
		write(job, "jobName=jc1\njobType=import\nisIncremental=false\nincrementalModeInterval=86400\nsrcType=local\n"
				+ "srcPrefix=" + src + "/\ndestDomain=http://127.0.0.1\ndestAccessKey=test\ndestSecretKey=test\n"
				+ "destBucket=dest-bucket\ndestPrefix=" + PREFIX + "\ntaskObjectCountLimit=2\n"
				+ "taskObjectSizeLimit=100000000\nscanThreadCount=1\nmaxMultiThreadScanDepth=1\n");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// work is still null if setUp failed before assigning it, and then stop is skipped.
		if (work != null) {
			console("stop", work.getPath());
		}
	}

	@Test
	public void a_deployCopiesPackageAndKeepsOldWorkingDir() throws Exception {
		// A stale file in work lets the test see deploy move the old dir aside as work.<14 digits>
		// instead of removing it.
		write(new File(work, "old"), "old");
		String out = console("deploy", pkg.getPath());
		assertTrue(out, out.contains("command execute succceed!"));
		for (String f : new String[] { "conf/sys.properties", "conf/slaves", "bin/test.jar", "bin/dispatcher.jar",
				"bin/import_server.jar", "logs" }) {
			assertTrue(f, new File(work, f).exists());
		}
		// Equal sizes show that the jar was copied whole.
		assertEquals(new File(pkg, "bin/test.jar").length(), new File(work, "bin/test.jar").length());
		assertFalse(new File(work, "old").exists());
		File[] kept = base.listFiles((d, n) -> n.matches("work\\.\\d{14}"));
		assertEquals(1, kept.length);
		assertTrue(new File(kept[0], "old").exists());
	}

	@Test
	public void b_startAndSubmitImportThroughSsh() throws Exception {
		assertTrue(console("start", work.getPath()).contains("command execute succceed!"));
		// Start must bring up three java -jar processes from work/bin/, and the slave must log its
		// start.
		waitFor("daemons", 60, () -> daemons().size() == 3);
		waitFor("slave log", 60, () -> log("slave.log").contains("Start import server"));

		String out = console("submit", work.getPath(), job.getPath());
		assertTrue(out, out.contains("command execute succceed!"));
		waitFor("job SUCCEED", 120, () -> log("dispatcher.log").contains("JobState:SUCCEED"));
		String[] done = new File(work, "master/jobs/jc1/succeed_tasks").list();
		assertTrue(done.length > 0);
		for (String d : done) {
			assertTrue(d, d.matches("\\w+@127\\.0\\.0\\.1"));
		}
		OSSClient client = new OSSClient("http://127.0.0.1", "test", "test");
		for (String f : new String[] { "a", "b", "sub/c" }) {
			String got = IOUtils.toString(client.getObject("dest-bucket", PREFIX + f + ".txt").getObjectContent(),
					StandardCharsets.UTF_8);
			// The last character of the path gives the expected text: "sub/c" expects "file c".
			assertEquals("file " + f.substring(f.length() - 1), got);
		}
	}

	@Test
	public void c_submitOfExistingJobRefused() throws Exception {
		String out = console("submit", work.getPath(), job.getPath());
		// jc1 is still in the working dir from the previous test, so submit must fail.
		assertTrue(out, out.contains("please clean job first:jc1"));
		assertTrue(out, out.contains("command execute failed!"));
	}

	@Test
	public void d_stopEndsDaemonsLocalAndOnSlave() throws Exception {
		assertTrue(console("stop", work.getPath()).contains("command execute succceed!"));
		waitFor("daemons gone", 30, () -> daemons().isEmpty());
	}

	@Test
	public void e_cleanJobThenAll() throws Exception {
		File slaveJob = new File(work, "slave/jobs/jc1");
		// A slave job dir and a queued copy of the job are planted, so clean jc1 must remove both
		// and move the master job dir into trash as jc1.*.
		slaveJob.mkdirs();
		FileUtils.copyFile(job, new File(work, "master/jobqueue/jc1.cfg"));
		assertTrue(console("clean", work.getPath(), "jc1").contains("command execute succceed!"));
		waitFor("job dir in trash", 30, () -> !new File(work, "master/jobs/jc1").exists());
		assertEquals(1, new File(work, "trash").list((d, n) -> n.startsWith("jc1.")).length);
		assertFalse(slaveJob.exists());
		assertFalse(new File(work, "master/jobqueue/jc1.cfg").exists());

		// Clean without a job name moves the whole master dir into trash and removes the slave
		// dir.
		assertTrue(console("clean", work.getPath()).contains("command execute succceed!"));
		waitFor("master dir in trash", 30, () -> !new File(work, "master").exists());
		assertEquals(1, new File(work, "trash").list((d, n) -> n.startsWith("master.")).length);
		assertFalse(new File(work, "slave").exists());
	}

	@Test
	public void f_refusedLoginReported() throws Exception {
		File bad = new File(base, "pkg-badkey"), key = new File(base, "wrong_rsa");
		// ssh-keygen makes a fresh RSA key in PEM form that the sshd does not accept, so deploy
		// must report Authenticate Failed and create no working dir.
		assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f",
				key.getPath()).start().waitFor());
		packageDir(bad, new File(base, "badwork"), key.getPath());
		String out = console("deploy", bad.getPath());
		assertTrue(out, out.contains("Authenticate Failed:127.0.0.1"));
		assertTrue(out, out.contains("command execute failed!"));
		assertFalse(new File(base, "badwork").exists());
		// stop only logs the slave it cannot reach and reports success
		out = console("stop", bad.getPath());
		assertTrue(out, out.contains("Authenticate Failed:127.0.0.1"));
		assertTrue(out, out.contains("command execute succceed!"));
	}

	@Test
	public void g_unknownHostKeyRefused() throws Exception {
		File home = new File(base, "home");
		new File(home, ".ssh").mkdirs();
		String out = consoleWith("-Duser.home=" + home, "deploy", pkg.getPath());
		assertTrue(out, out.contains("hostkey was not accepted"));
		assertTrue(out, out.contains("command execute failed!"));
	}

	static void packageDir(File dir, File workingDir, String key) throws Exception {
		write(new File(dir, "conf/sys.properties"), "workingDir=" + workingDir + "\nslaveUserName=root\nslavePassword=\n"
				+ "privateKeyFile=" + key + "\nsshPort=2222\nslaveTaskThreadNum=2\nslaveMaxThroughput(KB/s)=0\n"
				+ "dispatcherThreadNum=2\n");
		write(new File(dir, "conf/slaves"), "127.0.0.1\n");
		for (String jar : new String[] { "test.jar", "dispatcher.jar", "import_server.jar" }) {
			FileUtils.copyFile(new File(ROOT, "target/" + jar), new File(dir, "bin/" + jar));
		}
	}

	/** Runs JobConsole as a user does; the daemons it starts inherit JAVA_TOOL_OPTIONS. */
	static String console(String... args) throws Exception {
		return consoleWith("", args);
	}

	static String consoleWith(String javaOptions, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				new File(ROOT, "target/ossimport2.jar").getPath(), JobConsole.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = File.createTempFile("console", ".log");
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log);
		// The JVM reads JAVA_TOOL_OPTIONS at start, so the console gets the store path, the hosts
		// file and any extra option, such as -Duser.home in g_.
		pb.environment().put("JAVA_TOOL_OPTIONS",
				"-Doss.stub.store=" + STORE + " -Djdk.net.hosts.file=" + new File(ROOT, "stubs/hosts") + " " + javaOptions);
		// The console must exit within 120 seconds; its temporary log is read and then deleted.
		assertTrue(pb.start().waitFor(120, TimeUnit.SECONDS));
		String out = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
		log.delete();
		return out;
	}

	/** Command lines of the daemons running from the working dir's bin/. */
	static List<String> daemons() throws Exception {
		Process p = new ProcessBuilder("ps", "-eo", "args").start();
		List<String> found = new ArrayList<String>();
		for (String line : IOUtils.readLines(p.getInputStream(), StandardCharsets.UTF_8)) {
			// Only lines that start with this JDK's java -jar and work/bin/ count, so unrelated
			// java processes are ignored.
			if (line.startsWith(System.getProperty("java.home") + "/bin/java -jar " + work + "/bin/")) {
				found.add(line);
			}
		}
		p.waitFor();
		return found;
	}

	static String log(String name) throws Exception {
		File f = new File(work, "logs/" + name);
		// A log not yet written reads as empty, so waitFor can poll before the daemon creates it.
		return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
	}
}
