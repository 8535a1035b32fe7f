/*
 * Launches the built jars as child JVMs, waits on them or on polled conditions, and prepares
 * scratch directories and files under the project root taken from user.dir.
 */
package com.aliyun.ossimport2;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Runs the built jars as a user does, with the OSS stand-in's store and stubs/hosts handed on.
 */
public class TestSupport {
	public static final File ROOT = new File(System.getProperty("user.dir"));
	public static final String STORE = System.getProperty("oss.stub.store");

	public static List<String> javaCommand(String jar, String... args) {
		// Each child gets the OSS store location as a system property and jdk.net.hosts.file
		// pointing at stubs/hosts, so its host names resolve from that file; args follow the jar,
		// so they reach the program, not the JVM.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Doss.stub.store=" + STORE, "-Djdk.net.hosts.file=" + new File(ROOT, "stubs/hosts")));
		cmd.add("-jar");
		cmd.add(new File(ROOT, "target/" + jar).getPath());
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/**
	 * Starts a jar in the background, its output going to log.
	 */
	public static Process start(File log, List<String> cmd) throws IOException {
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	/**
	 * Runs a jar to its end and gives its output.
	 */
	public static String run(String jar, String... args) throws Exception {
		File log = File.createTempFile("run", ".log");
		Process p = start(log, javaCommand(jar, args));
		// A child still running after 120 seconds is killed and the test fails; otherwise its
		// combined stdout and stderr are returned.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("timed out: " + Arrays.toString(args));
		}
		return FileUtils.readFileToString(log, StandardCharsets.UTF_8);
	}

	public static void waitFor(String what, long seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		// The condition is checked before any sleep, so one that is already true passes at once;
		// after that it is polled every 500 ms until the deadline.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(500);
		}
	}

	/**
	 * A fresh directory under target/it/.
	 */
	public static File freshDir(String name) throws IOException {
		File dir = new File(ROOT, "target/it/" + name);
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		return dir;
	}

	public static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
