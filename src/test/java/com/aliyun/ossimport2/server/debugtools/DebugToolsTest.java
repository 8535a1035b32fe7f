/*
 * Calls the debug tools' main methods in this JVM and checks what they write, change or print.
 * GenTaskByFailedTask and ParseTask work on local task folders, while ChangeContentType,
 * ChangeContentType2, CleanTestBucket and CheckMd5 work against the OSS client's store.
 */
package com.aliyun.ossimport2.server.debugtools;

import static com.aliyun.ossimport2.TestSupport.*;
import static org.junit.Assert.*;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.ossimport2.common.Protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The debug tools, run in process on the OSS stand-in's store.
 */
public class DebugToolsTest {
	/**
	 * Stores content with an explicit octet-stream type, so the content-type tools have to rewrite
	 * it; content.length() counts chars, which equals the byte count for these ASCII strings.
	 */
	static void put(OSSClient oss, String bucket, String key, String content) {
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentType("application/octet-stream");
		meta.setContentLength(content.length());
		oss.putObject(bucket, key, new ByteArrayInputStream(content.getBytes()), meta);
	}

	static String type(OSSClient oss, String bucket, String key) {
		return oss.getObjectMetadata(bucket, key).getContentType();
	}

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, even when main
	 * throws, so output after the call still reaches the console.
	 */
	static String captureOut(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void parseTaskAndGenTaskByFailedTask() throws Exception {
		File dir = freshDir("debugtools");
		File task = new File(dir, "in/t1/TASK");
		task.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(task)) {
			Protocol.TaskConfig.newBuilder().setTaskId("t1").setTaskType(Protocol.TaskConfig.TaskType.LOCAL)
					.addRelativePath("a.txt").addRelativePath("a/b c.txt").build().writeTo(out);
		}
		// The audit log marks only "a/b c.txt", a path containing a space, as CheckFailed.
		write(new File(dir, "in/t1/audit.log"), "2026-12-17 10:00:00 CheckFailed a/b c.txt Detail:size\n");
		new File(dir, "out").mkdirs();

		// The new task is expected at out/t1_2/TASK and should hold only the failed path, which
		// ParseTask then prints as text.
		GenTaskByFailedTask.main(new String[] { dir + "/in/", dir + "/out/" });
		ParseTask.main(new String[] { dir + "/out/t1_2/TASK", dir + "/out.txt" });
		String text = FileUtils.readFileToString(new File(dir, "out.txt"), "UTF-8");
		assertTrue(text, text.contains("task_id: \"t1_2\""));
		assertTrue(text, text.contains("relative_path: \"a/b c.txt\""));
		// a.txt passed its check, so it must not be carried into the new task.
		assertFalse(text, text.contains("\"a.txt\""));
	}

	@Test
	public void changeContentTypeRewritesObjects() throws Exception {
		OSSClient oss = new OSSClient("http://127.0.0.1", "ak", "sk");
		put(oss, "types", "v/a.ts", "ts");
		put(oss, "types", "v/b.m3u8", "m3u8");
		put(oss, "types", "v/c.jpg", "jpg");
		// ChangeContentType maps only the .ts and .m3u8 names; c.jpg keeps octet-stream until
		// ChangeContentType2 runs.
		ChangeContentType.main(new String[] { "http://127.0.0.1", "ak", "sk", "types", "v/", "", "2" });
		assertEquals("video/mp2t", type(oss, "types", "v/a.ts"));
		assertEquals("application/vnd.apple.mpegurl", type(oss, "types", "v/b.m3u8"));
		assertEquals("application/octet-stream", type(oss, "types", "v/c.jpg"));

		ChangeContentType2.main(new String[] { "http://127.0.0.1", "ak", "sk", "types", "v/", "", "2" });
		assertEquals("image/jpeg", type(oss, "types", "v/c.jpg"));
	}

	@Test
	public void cleanTestBucketDeletesEveryPage() throws Exception {
		OSSClient oss = new OSSClient("http://127.0.0.1", "ak", "sk");
		// 1050 objects are more than one listing page of 1000 keys, so the tool has to follow the
		// next marker to empty the bucket.
		for (int i = 0; i < 1050; i++) {
			put(oss, "clean", "k/" + i, "x");
		}
		CleanTestBucket.main(new String[] { "http://127.0.0.1", "ak", "sk", "clean" });
		assertTrue(oss.listObjects(new ListObjectsRequest("clean", "", "", "", 1000)).getObjectSummaries().isEmpty());
	}

	/**
	 * Exactly one full page: the run ends where the listing has no next marker. Two empty buckets
	 * match too.
	 */
	@Test(timeout = 60000)
	public void checkMd5ComparesTheTwoBuckets() throws Exception {
		// CheckMd5 takes no arguments and reads the fixed buckets import-service-bak and
		// import-service-bak4. Empty credentials work with the store, which files objects under
		// the endpoint host. The 60 s timeout fails the test if the tool keeps listing.
		OSSClient oss = new OSSClient("oss-cn-hangzhou.aliyuncs.com", "", "");
		for (int i = 0; i < 1000; i++) {
			put(oss, "import-service-bak", "k" + i, "same" + i);
			put(oss, "import-service-bak4", "k" + i, "same" + i);
		}
		assertTrue(captureOut(() -> CheckMd5.main(new String[0])).contains("finish"));
		put(oss, "import-service-bak4", "k1", "other");
		// Changing k1 in the second bucket makes the tool print that key as failed.
		assertTrue(captureOut(() -> CheckMd5.main(new String[0])).contains("failed, source.key():k1"));
		for (int i = 0; i < 1000; i++) {
			oss.deleteObject("import-service-bak", "k" + i);
			oss.deleteObject("import-service-bak4", "k" + i);
		}
		assertTrue(captureOut(() -> CheckMd5.main(new String[0])).contains("finish"));
	}
}
