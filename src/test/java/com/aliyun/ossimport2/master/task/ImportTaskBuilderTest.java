/*
 * Checks that ImportTaskBuilder turns a loaded JobConfig plus added object paths into a
 * Protocol.TaskConfig. It covers relative paths with the source prefix removed, the size total,
 * the object-count and size limits that close a task, the source-type config field that gets
 * filled, and a TASK file written by ImportTaskUtils.store that parses back. Each test builds its
 * config through config(), which writes a fresh job.cfg and loads it before the builder sees it.
 */
package com.aliyun.ossimport2.master.task;

import static com.aliyun.ossimport2.TestSupport.*;
import static org.junit.Assert.*;

import com.aliyun.ossimport2.common.Protocol;
import com.aliyun.ossimport2.config.JobConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ImportTaskBuilderTest {
	/**
	 * Writes the fixed destination keys followed by the test's extra lines into a fresh job.cfg
	 * and loads it, so each test only states the source and limit keys it cares about.
	 */
	static JobConfig config(String extra) throws Exception {
		File f = new File(freshDir("builder"), "job.cfg");
		write(f, "jobName=j\ndestDomain=http://127.0.0.1\ndestAccessKey=a\ndestSecretKey=s\ndestBucket=b\ndestPrefix=to/\n" + extra);
		JobConfig c = new JobConfig();
		c.load(f.getPath());
		return c;
	}

	@Test
	public void namesLoseTheSourcePrefixAndLimitsCloseTheTask() throws Exception {
		ImportTaskBuilder b = new ImportTaskBuilder(config("srcType=local\nsrcPrefix=/data/\ntaskObjectCountLimit=3\ntaskObjectSizeLimit=100\n"));
		b.add("/data/a/x.txt", 10);
		b.add("/data/y.txt", 20);
		assertFalse(b.isEnough());
		// The third object reaches taskObjectCountLimit=3 while the total size is only 10 + 20 + 1
		// = 31, under the size limit of 100, so the count alone has to close the task.
		b.add("/data/z.txt", 1);
		assertTrue("count limit", b.isEnough());
		Protocol.TaskConfig t = b.build();
		// getLastObj still holds the last path added after build has run.
		assertEquals("/data/z.txt", b.getLastObj());
		assertEquals(Protocol.TaskConfig.TaskType.LOCAL, t.getTaskType());
		assertEquals("/data/", t.getLocalConfig().getPrefix());
		// "/data/a/x.txt" minus the srcPrefix "/data/" leaves "a/x.txt", so subfolders stay in the
		// relative path.
		assertEquals("a/x.txt", t.getRelativePath(0));
		assertEquals(31, t.getTotalSize());
		assertEquals("to/", t.getTargetOssConfig().getPrefix());

		b = new ImportTaskBuilder(config("srcType=local\nsrcPrefix=/data/\ntaskObjectSizeLimit=100\n"));
		// A single object of exactly 100 bytes with a size limit of 100: reaching the limit is
		// enough, it need not be exceeded, and this config sets no count limit.
		b.add("/data/big", 100);
		assertTrue("size limit", b.isEnough());
	}

	@Test
	public void sourceConfigGoesToTheFieldOfItsType() throws Exception {
		Protocol.TaskConfig t = new ImportTaskBuilder(config("srcType=cos\nsrcAccessKey=k\nsrcSecretKey=s\nsrcBucket=sb\n"
				+ "srcPrefix=/d/\nappId=125\njobType=audit\n")).build();
		assertEquals(Protocol.TaskConfig.JobType.AUDIT, t.getJobType());
		assertEquals(Protocol.TaskConfig.TaskType.COS, t.getTaskType());
		assertEquals(125, t.getCosConfig().getAppId());
		assertEquals("sb", t.getCosConfig().getBucket());
		assertEquals("/d/", t.getCosConfig().getPrefix());
		// A cos source fills only cosConfig, so sourceOssConfig stays unset.
		assertFalse(t.hasSourceOssConfig());

		t = new ImportTaskBuilder(config("srcType=oss\nsrcAccessKey=k\nsrcSecretKey=s\nsrcDomain=http://h\nsrcBucket=sb\n")).build();
		assertEquals("http://h", t.getSourceOssConfig().getDomain());
		// With no jobType line in the config the task's job type comes out as IMPORT.
		assertEquals(Protocol.TaskConfig.JobType.IMPORT, t.getJobType());
	}

	@Test
	public void storedTaskReadsBack() throws Exception {
		ImportTaskBuilder b = new ImportTaskBuilder(config("srcType=local\nsrcPrefix=/data/\n"));
		b.add("/data/one", 1);
		// The pending/t1 folders are not created here, so store has to create the parent folders
		// itself before the read below can open the file.
		File path = new File(freshDir("store"), "pending/t1/TASK");
		ImportTaskUtils.store(b.build(), path.getPath());
		try (InputStream in = new FileInputStream(path)) {
			assertEquals("one", Protocol.TaskConfig.parseFrom(in).getRelativePath(0));
		}
	}
}
