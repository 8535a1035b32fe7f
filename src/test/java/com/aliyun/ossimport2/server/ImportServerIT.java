/*
 * Runs ImportServer and AuditServer in separate JVMs from target/import_server.jar against a
 * working folder where the tests lay out TASK files under slave/jobs/job1/tasks/{id}. Each test
 * then waits for the task's DONE file and checks STATUS, PROGRESS, error.list or audit.log in that
 * folder, and reads the uploaded objects back through an OSSClient. setUp writes sys.properties
 * and slaves, and tests that need other settings rewrite sys.properties before they start the
 * server. Two tests instead call MetaBuilder and BandwidthLimiter directly in this JVM.
 */
package com.aliyun.ossimport2.server;

import static com.aliyun.ossimport2.TestSupport.*;
import static org.junit.Assert.*;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.server.data.MetaBuilder;
import com.aliyun.ossimport2.server.flowcontroller.BandwidthLimiter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The slave side: ImportServer and AuditServer run TASK files found under slave/jobs/.
 */
public class ImportServerIT {
	static final String BUCKET = "slave-bucket";
	File dir;
	File work;
	File conf;
	File src;
	/**
	 * The child JVM started by startAndWait; tearDown kills it forcibly so that a server still
	 * running does not outlive its test.
	 */
	Process server;
	OSSClient oss = new OSSClient("http://127.0.0.1", "ak", "sk");

	@Before
	public void setUp() throws Exception {
		dir = freshDir("slave");
		work = new File(dir, "work");
		conf = new File(dir, "conf");
		src = new File(dir, "src");
		// slaveMaxThroughput(KB/s)=0 is the only "=0" entry, which the multipart abort test relies
		// on when it replaces that text to set a real limit.
		write(new File(conf, "sys.properties"), "workingDir=" + work + "\nslaveUserName=root\nslaveTaskThreadNum=2\n"
				+ "slaveMaxThroughput(KB/s)=0\nslaveAbortWhenUncatchedException=false\n");
		write(new File(conf, "slaves"), "localhost\n");
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.destroyForcibly();
		}
	}

	/**
	 * Writes a LOCAL TASK whose source prefix is the src folder and whose target is BUCKET under
	 * prefix, and returns its folder. totalSize is the sum of the source files' current lengths; a
	 * missing file adds 0, since File.length gives 0 for it.
	 */
	File task(String id, Protocol.TaskConfig.JobType type, String prefix, String... paths) throws Exception {
		Protocol.TaskConfig.Builder b = Protocol.TaskConfig.newBuilder().setJobType(type).setTaskId(id)
				.setTaskType(Protocol.TaskConfig.TaskType.LOCAL)
				.setLocalConfig(Protocol.LocalConfig.newBuilder().setPrefix(src.getPath() + "/"))
				.setTargetOssConfig(Protocol.CloudConfig.newBuilder().setDomain("http://127.0.0.1").setAccessId("ak")
						.setSecretKey("sk").setBucket(BUCKET).setPrefix(prefix))
				.addAllRelativePath(Arrays.asList(paths));
		long size = 0;
		for (String p : paths) {
			size += new File(src, p).length();
		}
		File taskDir = new File(work, "slave/jobs/job1/tasks/" + id);
		taskDir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(taskDir, "TASK"))) {
			b.setTotalSize(size).build().writeTo(out);
		}
		return taskDir;
	}

	/**
	 * Starts mainClass in a new JVM with -c pointing at the conf folder, its output going to
	 * {mainClass}.log in dir, and the object store set to STORE. It then waits, with waitFor's
	 * limit of 300, for each task's DONE marker; called with no task folders it returns right
	 * after the start.
	 */
	void startAndWait(String mainClass, File... taskDirs) throws Exception {
		server = start(new File(dir, mainClass + ".log"), Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Doss.stub.store=" + STORE, "-cp", new File(ROOT, "target/import_server.jar").getPath(),
				mainClass, "-c", conf.getPath()));
		for (final File t : taskDirs) {
			// In these tests a DONE file follows every outcome (COMPLETED, FAILED and ABORT), so
			// DONE is the signal to start checking.
			waitFor("DONE of " + t, 300, () -> new File(t, "DONE").exists());
		}
	}

	static String read(File f) throws IOException {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	String object(String key) throws Exception {
		try (InputStream in = oss.getObject(BUCKET, key).getObjectContent()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Also: a TASK that cannot be parsed is aborted, and the log shows no credentials.
	 */
	@Test
	public void importsTaskFilesAndReportsMissingOne() throws Exception {
		write(new File(src, "one.txt"), "first file");
		write(new File(src, "sub/two.txt"), "second file");
		File ok = task("t1", Protocol.TaskConfig.JobType.IMPORT, "dest/", "one.txt", "sub/two.txt");
		File bad = task("t2", Protocol.TaskConfig.JobType.IMPORT, "dest/", "missing.txt");
		// The t0 folder holds text that does not parse as a TaskConfig; the server has to abort
		// that task and still run the other two.
		File broken = new File(work, "slave/jobs/job1/tasks/t0");
		write(new File(broken, "TASK"), "not a task");
		startAndWait("com.aliyun.ossimport2.server.ImportServer", broken, ok, bad);
		assertEquals("ABORT", read(new File(broken, "STATUS")).trim());
		String log = read(new File(dir, "com.aliyun.ossimport2.server.ImportServer.log"));
		// The uploader's startup line must be in the log, while the text secret_key must not
		// appear anywhere in it.
		assertTrue(log, log.contains("new oss uploader") && !log.contains("secret_key"));

		assertEquals("COMPLETED", read(new File(ok, "STATUS")).trim());
		// 21 bytes = 10 for "first file" + 11 for "second file", and 2 of 2 files, read as
		// done/total bytes then done/total files.
		assertEquals("21/21 2/2", read(new File(ok, "PROGRESS")).trim());
		assertEquals("first file", object("dest/one.txt"));
		assertEquals("second file", object("dest/sub/two.txt"));
		// Nothing in the task sets a content type, so text/plain is derived from the .txt name.
		assertEquals("text/plain", oss.getObjectMetadata(BUCKET, "dest/one.txt").getContentType());

		assertEquals("FAILED", read(new File(bad, "STATUS")).trim());
		// A source file that does not exist fails the task, and its path is listed in error.list.
		assertTrue(read(new File(bad, "error.list")).contains("missing.txt"));
	}

	@Test
	public void largeFileGoesThroughMultipartUploadWithItsMd5() throws Exception {
		// Appends slaveRecordMd5=true so the server records the file's MD5 as the user metadata
		// entry md5, which is checked below.
		write(new File(conf, "sys.properties"), read(new File(conf, "sys.properties")) + "slaveRecordMd5=true\n");
		File big = new File(src, "big.bin");
		big.getParentFile().mkdirs();
		// Writes 151 blocks of 1 MiB, each filled with its own index byte so the parts differ,
		// giving a 151 MiB file; the '-' in the ETag below shows the server sent it as a multipart
		// upload.
		byte[] block = new byte[1024 * 1024];
		try (OutputStream out = new FileOutputStream(big)) {
			for (int i = 0; i < 151; i++) {
				Arrays.fill(block, (byte) i);
				out.write(block);
			}
		}
		File t = task("big", Protocol.TaskConfig.JobType.IMPORT, "", "big.bin");
		startAndWait("com.aliyun.ossimport2.server.ImportServer", t);

		assertEquals("COMPLETED", read(new File(t, "STATUS")).trim());
		ObjectMetadata meta = oss.getObjectMetadata(BUCKET, "big.bin");
		assertEquals(big.length(), meta.getContentLength());
		// In the stub client only completeMultipartUpload produces an ETag containing '-',
		// followed by the part count.
		assertTrue("multipart etag " + meta.getETag(), meta.getETag().contains("-"));
		try (InputStream a = new FileInputStream(big); InputStream b = oss.getObject(BUCKET, "big.bin").getObjectContent()) {
			String md5 = DigestUtils.md5Hex(a);
			// The local file, the downloaded bytes and the md5 metadata must all match, which
			// shows the parts were joined in order and that the recorded hash covers the whole
			// file.
			assertEquals(md5, DigestUtils.md5Hex(b));
			assertEquals(md5, oss.getObjectMetadata(BUCKET, "big.bin").getUserMetadata().get("md5"));
		}
	}

	/**
	 * The source file goes away while the first part is sent: the upload fails and its parts are
	 * removed.
	 */
	@Test
	public void multipartUploadIsAbortedWhenAPartCannotBeRead() throws Exception {
		// Changes the throughput from 0 to 20480 KB/s (20 MiB/s), so the 151 MiB upload takes
		// about 7.5 s and the source can be deleted while it is still running.
		write(new File(conf, "sys.properties"), read(new File(conf, "sys.properties")).replace("=0\n", "=20480\n"));
		// A time-stamped name keeps init files left in the shared store by earlier runs from
		// matching this key.
		final String name = "gone" + System.currentTimeMillis() + ".bin";
		File big = new File(src, name);
		big.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// setLength makes a 151 MiB file without the test having to write its content.
			f.setLength(151L * 1024 * 1024);
		}
		File t = task("gone", Protocol.TaskConfig.JobType.IMPORT, "", name);
		final File uploads = new File(STORE, "127.0.0.1/" + BUCKET + "/uploads");
		// Started with no task folders, so the call returns at once and the test can watch the
		// upload itself.
		startAndWait("com.aliyun.ossimport2.server.ImportServer");
		// An init file naming the key means initiateMultipartUpload has run, so deleting the
		// source now breaks an upload that is in progress.
		waitFor("upload of " + name, 60, () -> uploadsOf(name, uploads) > 0);
		assertTrue(big.delete());
		waitFor("DONE of " + t, 300, () -> new File(t, "DONE").exists());

		assertEquals("FAILED", read(new File(t, "STATUS")).trim());
		// No init file left means the server aborted the multipart upload, because the stub's
		// abortMultipartUpload deletes the whole upload folder.
		assertEquals(0, uploadsOf(name, uploads));
	}

	/**
	 * Counts init files, at any depth under uploads, whose properties text contains key; it
	 * returns 0 when no upload was ever started in the bucket.
	 */
	static int uploadsOf(String key, File uploads) throws IOException {
		int n = 0;
		if (!uploads.isDirectory()) {
			return n;
		}
		for (File init : FileUtils.listFiles(uploads, new NameFileFilter("init"), TrueFileFilter.INSTANCE)) {
			n += read(init).contains(key) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Several threads build metadata of objects with expiry dates at the same time.
	 */
	@Test
	public void expiresOfManyObjectsBuiltAtOnce() throws Exception {
		// The reference formatter writes HTTP dates in GMT with English names. SimpleDateFormat is
		// not thread safe, so the workers use it only inside synchronized blocks.
		final SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<String>> results = new ArrayList<Future<String>>();
		for (int t = 0; t < 4; t++) {
			// Thread t starts at t * 400 days and covers 5000 hours (about 208 days), so the four
			// date ranges never overlap.
			final long base = t * 400L * 86400000L;
			results.add(pool.submit(() -> {
				for (int i = 0; i < 5000; i++) {
					Date date = new Date(base + i * 3600000L);
					com.amazonaws.services.s3.model.ObjectMetadata s3 = new com.amazonaws.services.s3.model.ObjectMetadata();
					s3.setExpirationTime(date);
					Object expires = MetaBuilder.build(s3).getRawMetadata().get("Expires");
					synchronized (http) {
						if (!http.format(date).equals(expires)) {
							// Returns the first mismatch as text, so that assertNull in the main
							// thread fails and shows it.
							return expires + " for " + http.format(date);
						}
					}
				}
				return null;
			}));
		}
		pool.shutdown();
		for (Future<String> f : results) {
			// get also rethrows any exception thrown in a worker, wrapped in an
			// ExecutionException, so a crash fails the test as well.
			assertNull(f.get());
		}
	}

	/**
	 * A rate set after "no limit" (0) holds: 10 MiB/s lets 5 MiB through in no less than 0.4 s.
	 */
	@Test
	public void limiterKeepsARateSetAfterNoLimit() {
		// 10240 KB/s = 10 MiB/s, so 5 MiB ideally needs 0.5 s; the check asks for at least 0.4 s,
		// a margin under that ideal.
		BandwidthLimiter limiter = new BandwidthLimiter(0);
		limiter.setMaxRate(10240);
		long start = System.nanoTime();
		for (int i = 0; i < 5; i++) {
			limiter.limitNextBytes(1024 * 1024);
		}
		assertTrue(System.nanoTime() - start >= 400000000L);
	}

	@Test
	public void auditServerReportsObjectOfOtherSize() throws Exception {
		write(new File(src, "same.txt"), "same");
		write(new File(src, "differs.txt"), "local content");
		File first = task("a0", Protocol.TaskConfig.JobType.IMPORT, "audit/", "same.txt", "differs.txt");
		startAndWait("com.aliyun.ossimport2.server.ImportServer", first);
		// destroyForcibly().waitFor() makes sure the import server is gone before the audit JVM
		// starts on the same working folder.
		server.destroyForcibly().waitFor();
		// Grows differs.txt from 13 to 25 bytes, so only that file's size no longer matches its
		// uploaded object.
		write(new File(src, "differs.txt"), "local content, now longer");

		File audit = task("a1", Protocol.TaskConfig.JobType.AUDIT, "audit/", "same.txt", "differs.txt");
		startAndWait("com.aliyun.ossimport2.server.debugtools.AuditServer", audit);

		assertEquals("FAILED", read(new File(audit, "STATUS")).trim());
		String log = read(new File(audit, "audit.log"));
		assertTrue(log, log.contains("CheckFailed differs.txt"));
		// Objects that match are not mentioned in audit.log at all.
		assertFalse(log, log.contains("same.txt"));
	}
}
