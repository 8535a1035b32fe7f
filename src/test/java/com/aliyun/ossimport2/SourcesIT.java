/*
 * Checks each source type through one standalone service against servers on 127.0.0.1. Source
 * files placed under DATA are served by the servers that startStandIns launches, S3 objects are
 * put through an S3 client, and the OSS source is filled through a second OSSClient. Jobs are
 * submitted and one service is started. The test waits until stat shows the expected number of
 * succeeded jobs, then checks destination buckets named after the jobs.
 */
package com.aliyun.ossimport2;

import static com.aliyun.ossimport2.TestSupport.*;
import static org.junit.Assert.*;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectMetadata;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every source type through the standalone program, against the cloud stand-ins
 * (stubs/cloudserver: its data dir holds the sources) and s3proxy.
 */
public class SourcesIT {
	static final File DATA = new File("/tmp/standin-data");
	/**
	 * RUN puts every object of this class run under a fresh millisecond-stamped prefix, so a rerun
	 * against the same data dir and buckets does not meet old objects.
	 */
	static final String RUN = "run" + System.currentTimeMillis() + "/";
	File dir;
	File work;
	File sys;
	Process service;
	OSSClient oss = new OSSClient("http://127.0.0.1", "ak", "sk");

	@BeforeClass
	public static void startStandIns() throws Exception {
		Process p = new ProcessBuilder("bash", "stubs/cloudserver/start.sh").directory(ROOT).redirectErrorStream(true).start();
		System.out.print(IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8));
		// The start script must exit 0; its output is echoed into the test log.
		assertEquals(0, p.waitFor());
	}

	@Before
	public void setUp() throws Exception {
		dir = freshDir("sources");
		work = new File(dir, "work");
		sys = new File(dir, "sys.properties");
		write(sys, "workingDir=" + work + "\nslaveTaskThreadNum=4\nslaveMaxThroughput(KB/s)=0\n");
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroyForcibly().waitFor();
		}
	}

	String ossimport(String... args) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("-c", sys.getPath()));
		all.addAll(Arrays.asList(args));
		return run("ossimport2.jar", all.toArray(new String[0]));
	}

	/**
	 * Places files of one source: dialect/bucket/RUN/{a.txt, sub/b.html, sub/deep/c.css}, a.txt with
	 * user metadata.
	 */
	static void seed(String dialect, String bucket) throws Exception {
		// For example, seed("bos", "srcbucket") writes under DATA/bos/srcbucket/RUN, and the JSON
		// file beside a.txt holds the owner=bob metadata that assertImported later looks for.
		File root = new File(DATA, dialect + "/" + bucket + "/" + RUN);
		write(new File(root, "a.txt"), "a of " + dialect);
		write(new File(root, "a.txt.standin-meta.json"), "{\"meta\": {\"owner\": \"bob\"}}");
		write(new File(root, "sub/b.html"), "<b>" + dialect + "</b>");
		write(new File(root, "sub/deep/c.css"), "c {}");
	}

	File job(String name, String type, String bucket, String srcPrefix, String extra) throws Exception {
		File f = new File(dir, name + ".cfg");
		// The destination bucket is the job name and its prefix is RUN, so source RUN/a.txt lands
		// at RUN + "a.txt" in bucket <name>; extra lines come last and can override earlier keys.
		write(f, "jobName=" + name + "\nsrcType=" + type + "\nsrcAccessKey=ak\nsrcSecretKey=sk\nsrcBucket=" + bucket
				+ "\nsrcPrefix=" + srcPrefix + "\ndestDomain=http://127.0.0.1\ndestAccessKey=ak\ndestSecretKey=sk\n"
				+ "destBucket=" + name + "\ndestPrefix=" + RUN + "\n" + extra);
		return f;
	}

	void startService(String... switches) throws Exception {
		List<String> cmd = javaCommand("ossimport2.jar", "-c", sys.getPath(), "start");
		// The switches are inserted at index 1, right after the java binary, so they become JVM
		// options ahead of -jar.
		cmd.addAll(1, Arrays.asList(switches));
		service = start(new File(dir, "service.log"), cmd);
	}

	void waitForJobs(final int count) throws Exception {
		// Counts "JobState:Succeed" in stat output: n occurrences split into n+1 pieces, and the
		// -1 limit keeps a trailing empty piece, so two finished jobs give length 3.
		waitFor(count + " jobs Succeed", 240, () -> ossimport("stat").split("JobState:Succeed", -1).length == count + 1);
	}

	String object(String bucket, String key) throws Exception {
		try (InputStream in = oss.getObject(bucket, key).getObjectContent()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	void assertImported(String bucket, String dialect, boolean userMeta) throws Exception {
		// The bucket name is the assertion message, so a failure shows which source broke.
		assertEquals(bucket, "a of " + dialect, object(bucket, RUN + "a.txt"));
		assertEquals(bucket, "<b>" + dialect + "</b>", object(bucket, RUN + "sub/b.html"));
		assertEquals(bucket, "c {}", object(bucket, RUN + "sub/deep/c.css"));
		ObjectMetadata meta = oss.getObjectMetadata(bucket, RUN + "sub/b.html");
		assertEquals(bucket, "text/html", meta.getContentType());
		if (userMeta) {
			assertEquals(bucket, "bob", oss.getObjectMetadata(bucket, RUN + "a.txt").getUserMetadata().get("owner"));
		}
	}

	@Test
	public void everySourceTypeImports() throws Exception {
		for (String d : new String[] { "bos", "ks3", "qiniu", "upyun", "cos" }) {
			seed(d, "srcbucket");
		}
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials("ak", "sk"));
		s3.setEndpoint("http://127.0.0.1:8480");
		// The bucket is created only when missing, so one left over from an earlier run is reused.
		if (!s3.doesBucketExistV2("srcbucket")) {
			s3.createBucket("srcbucket");
		}
		s3.putObject("srcbucket", RUN + "a.txt", "a of s3");
		write(new File(dir, "b.html"), "<b>s3</b>");
		s3.putObject("srcbucket", RUN + "sub/b.html", new File(dir, "b.html"));
		s3.putObject("srcbucket", RUN + "sub/deep/c.css", "c {}");
		File http = new File(DATA, "http/" + RUN);
		FileUtils.copyDirectory(new File(DATA, "bos/srcbucket/" + RUN), http);
		try (RandomAccessFile big = new RandomAccessFile(new File(http, "big.bin"), "rw")) {
			// big.bin is 151 MiB, all zero except "middle" at 77 MiB, so a wrong byte anywhere
			// shows in the MD5 compare below.
			big.setLength(151L * 1024 * 1024);
			big.seek(77L * 1024 * 1024);
			big.write("middle".getBytes());
		}
		// Each list line holds a base URL and a key, split by a space or a tab; "onecolumn" has a
		// single field and must be logged to error_format.log.
		write(new File(dir, "list.txt"), "http://127.0.0.1:8486/" + RUN + " a.txt\nhttp://127.0.0.1:8486/" + RUN
				+ "\tsub/b.html\nonecolumn\nhttp://127.0.0.1:8486/" + RUN + " sub/deep/c.css\nhttp://127.0.0.1:8486/" + RUN + " big.bin\n");

		// Each job reads srcbucket under RUN. cos takes the prefix with a leading slash plus an
		// appId, and http takes no bucket or prefix, only the list file.
		String[] jobs = { job("oss", "oss", "srcbucket", RUN, "srcDomain=http://127.0.0.1:9\n").getPath(),
				job("s3", "s3", "srcbucket", RUN, "srcDomain=http://127.0.0.1:8480\n").getPath(),
				job("ks3", "ks3", "srcbucket", RUN, "srcDomain=127.0.0.1:8482\n").getPath(),
				job("bos", "bos", "srcbucket", RUN, "srcDomain=bj.bcebos.com\n").getPath(),
				job("qiniu", "qiniu", "srcbucket", RUN, "srcDomain=srcbucket.qiniudn.com\n").getPath(),
				job("youpai", "youpai", "srcbucket", RUN, "srcDomain=127.0.0.1:8484\n").getPath(),
				job("cos", "cos", "srcbucket", "/" + RUN, "srcDomain=sh\nappId=1250000000\n").getPath(),
				job("http", "http", "", "", "httpListFilePath=" + dir + "/list.txt\n").getPath() };
		// the oss source is a bucket of the OSS stand-in
		OSSClient source = new OSSClient("http://127.0.0.1:9", "ak", "sk");
		// The oss source gets the bos seed files through the OSS API, with owner=bob on a.txt
		// only, which is why the oss bucket is checked against bos content.
		for (String key : new String[] { "a.txt", "sub/b.html", "sub/deep/c.css" }) {
			File f = new File(DATA, "bos/srcbucket/" + RUN + key);
			ObjectMetadata meta = new ObjectMetadata();
			meta.setContentLength(f.length());
			if (key.equals("a.txt")) {
				meta.addUserMetadata("owner", "bob");
			}
			try (InputStream in = new FileInputStream(f)) {
				source.putObject("srcbucket", RUN + key, in, meta);
			}
		}
		for (String jobFile : jobs) {
			// Every submit must succeed before the single service is started for all eight jobs.
			assertTrue(ossimport("submit", jobFile).contains("success!"));
		}
		startService();
		waitForJobs(jobs.length);

		assertImported("oss", "bos", true);
		assertImported("s3", "s3", false);
		List<String> keys = new ArrayList<String>();
		// The s3 destination must hold exactly these three keys under RUN, in listing order.
		for (OSSObjectSummary o : oss.listObjects(new ListObjectsRequest("s3", RUN, "", "", 1000)).getObjectSummaries()) {
			keys.add(o.getKey());
		}
		assertEquals(Arrays.asList(RUN + "a.txt", RUN + "sub/b.html", RUN + "sub/deep/c.css"), keys);
		assertImported("ks3", "ks3", true);
		assertImported("bos", "bos", true);
		assertImported("qiniu", "qiniu", false);
		assertImported("youpai", "upyun", false);
		assertImported("cos", "cos", true);
		assertImported("http", "bos", false);
		ObjectMetadata big = oss.getObjectMetadata("http", RUN + "big.bin");
		// The big object's ETag must contain a dash, the form an object uploaded in parts gets,
		// and its MD5 must equal the source file's.
		assertTrue(big.getETag(), big.getETag().contains("-"));
		try (InputStream a = new FileInputStream(new File(http, "big.bin")); InputStream b = oss.getObject("http", RUN + "big.bin").getObjectContent()) {
			assertEquals(DigestUtils.md5Hex(a), DigestUtils.md5Hex(b));
		}
		assertTrue(FileUtils.readFileToString(new File(work, "logs/error_format.log"), "UTF-8").contains("onecolumn"));
	}

	@Test
	public void submitRefusesIncompleteSourceSettings() throws Exception {
		// Each case is {srcType, appended lines, text the refusal must contain}; an appended line
		// replaces the earlier value of its key, so "srcAccessKey=\n" leaves bos with an empty
		// access key.
		String[][] cases = { { "bos", "srcAccessKey=\n", "srcAccessKey" }, { "qiniu", "srcDomain=\n", "srcDomain" },
				{ "bos", "srcDomain=d\nsrcBucket=\n", "srcBucket" }, { "cos", "", "appId" },
				{ "youpai", "srcDomain=d\nsrcPrefix=nodir\n", "srcPrefix must ends with '/'" }, { "http", "", "httpListFilePath" } };
		for (String[] c : cases) {
			File f = new File(dir, "bad.cfg");
			write(f, "jobName=bad\nsrcType=" + c[0] + "\nsrcAccessKey=k\nsrcSecretKey=s\nsrcBucket=b\ndestDomain=d\n"
					+ "destAccessKey=a\ndestSecretKey=s\ndestBucket=x\n" + c[1]);
			String out = ossimport("submit", f.getPath());
			assertTrue(c[0] + ": " + out, out.contains(c[2]) && !out.contains("success!"));
		}
	}

	@Test
	public void ks3ScanGoesOnPastAPageOfDirectoriesOnly() throws Exception {
		// 1001 directories, so the first delimited page holds common prefixes only; the old files
		// are left out by importSince, the one new file is on the second page
		File root = new File(DATA, "ks3/dirs/" + RUN);
		// Directories run from d0000 to d1000, each holding an old.txt an hour old. importSince is
		// now minus 600, in seconds, so only d1000/new.txt is newer.
		for (int i = 0; i < 1001; i++) {
			File old = new File(root, String.format("d%04d/old.txt", i));
			write(old, "old");
			old.setLastModified(System.currentTimeMillis() - 3600 * 1000);
		}
		write(new File(root, "d1000/new.txt"), "new");
		ossimport("submit", job("ks3dirs", "ks3", "dirs", RUN, "srcDomain=127.0.0.1:8482\nscanThreadCount=2\n"
				+ "maxMultiThreadScanDepth=2\nimportSince=" + (System.currentTimeMillis() / 1000 - 600) + "\n").getPath());
		startService();
		waitForJobs(1);
		assertEquals("new", object("ks3dirs", RUN + "d1000/new.txt"));
		FileUtils.deleteDirectory(root);
	}

	@Test
	public void qiniuSizesFromHeadSkipExistingAndScanOnThreads() throws Exception {
		seed("ks3", "threads");
		ossimport("submit", job("ks3threads", "ks3", "threads", RUN, "srcDomain=127.0.0.1:8482\n"
				+ "scanThreadCount=2\nmaxMultiThreadScanDepth=2\n").getPath());
		seed("qiniu", "testbucket");
		write(new File(DATA, "qiniu/testbucket/" + RUN + "sub/deep/more/d.txt"), "d");
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(4);
		// The qiniu2 destination already holds c.css as "keep"; with skip_exist_file set that
		// object must stay unchanged, while the other qiniu files, including the deeper d.txt, are
		// imported.
		oss.putObject("qiniu2", RUN + "sub/deep/c.css", new java.io.ByteArrayInputStream("keep".getBytes()), meta);
		ossimport("submit", job("qiniu2", "qiniu", "testbucket", RUN, "srcDomain=testbucket.qiniudn.com\n"
				+ "scanThreadCount=2\nmaxMultiThreadScanDepth=3\n").getPath());
		// Both switches become JVM system properties of the service; see startService.
		startService("-Dqiniu_use_http_header=true", "-Dskip_exist_file=true");
		waitForJobs(2);
		assertImported("ks3threads", "ks3", true);
		assertEquals("a of qiniu", object("qiniu2", RUN + "a.txt"));
		assertEquals("d", object("qiniu2", RUN + "sub/deep/more/d.txt"));
		assertEquals("keep", object("qiniu2", RUN + "sub/deep/c.css"));
		// The log must show that the multi-thread scan path created a task.
		assertTrue(FileUtils.readFileToString(new File(dir, "service.log"), "UTF-8").contains("create new multi-thread task"));
	}
}
