/*
 * Loads the import cluster settings from a slaves list and a UTF-8 properties file and exposes
 * them through getters. load reads both files from a config directory and remembers that directory
 * and the slaves file's modification time. tryReload compares that time later and reruns load when
 * it changes. loadLocalConfig instead reads a single properties file, adds localhost as a slave
 * and turns reloading off. Both loaders fill the same fields from one shared Properties object and
 * end by checking that workingDir is set.
 */
package com.aliyun.ossimport2.config;

import com.aliyun.ossimport2.common.LogPrint;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class SysConfig {
	private static String SYS_CONF_FILE_NAME = "sys.properties";
	private static String SLAVES_FILE_NAME = "slaves";

	/**
	 * Takes the full path of a properties file, not a directory. A missing workingDir,
	 * slaveTaskThreadNum or slaveMaxThroughput(KB/s) makes getProperty return null, and trim then
	 * throws NullPointerException. A non-numeric value throws NumberFormatException.
	 */
	public void loadLocalConfig(String configPath) throws IOException {
		// Set before anything can throw, so tryReload returns false for this instance even if the
		// load below fails.
		isLocalMode = true;
		try (InputStream inputStream = new FileInputStream(configPath)) {
			BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			properties.load(bf);
		}

		// Afterwards workingDir always ends with the separator, e.g. /data/imp becomes /data/imp/
		// on Unix, so callers can append bin/ or conf/ directly.
		workingDir = properties.getProperty("workingDir").trim();
		if (!workingDir.endsWith(pathSeparator)) {
			workingDir += pathSeparator;
		}

		// The key name includes the literal text (KB/s).
		slaveTaskThreadNum = Integer.valueOf(properties.getProperty("slaveTaskThreadNum").trim());
		slaveMaxThroughput = Integer.valueOf(properties.getProperty("slaveMaxThroughput(KB/s)").trim());
		// Boolean.valueOf is true only for "true" in any case; any other text, such as "yes",
		// gives false.
		slaveAbortWhenUncatchedException = Boolean.valueOf(getPropertyOrDefault("slaveAbortWhenUncatchedException", "true").trim());
		slaveRecordMd5 = Boolean.valueOf(getPropertyOrDefault("slaveRecordMd5", "false").trim());
		slaveUserName = "";
		slavePassword = "";
		privateKeyFile = "";
		// dispatcherThreadNum defaults to 10 and sshPort to 22 when their keys are absent.
		dispatcherThreadNum = Integer.valueOf(getPropertyOrDefault("dispatcherThreadNum", defaultDispatcherThreadNum).trim());
		sshPort = Integer.valueOf(getPropertyOrDefault("sshPort", "22").trim());

		slaves.add("localhost");
		checkProperties();
	}

	/**
	 * Expects dir to hold the slaves file and sys.properties, joined with the platform separator.
	 * Slaves are appended to the existing vector, so tryReload clears it before calling this
	 * again.
	 */
	public void load(String dir) throws IOException {
		// load slaves
		String slavesFilePath = dir + pathSeparator + SLAVES_FILE_NAME;
		try (BufferedReader reader = new BufferedReader(new FileReader(slavesFilePath))) {
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				// Lines are trimmed; empty lines and lines starting with "#" are skipped, every other
				// line becomes a slave entry.
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				slaves.add(line);
			}
		}

		// Recorded for tryReload to compare against; File.lastModified gives 0 for a missing file.
		lastSlavesModifyTime = new File(slavesFilePath).lastModified();

		// load sys config
		String sysConfPath = dir + pathSeparator + SYS_CONF_FILE_NAME;
		try (InputStream inputStream = new FileInputStream(sysConfPath)) {
			BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			properties.load(bf);
		}

		workingDir = properties.getProperty("workingDir").trim();
		if (!workingDir.endsWith(pathSeparator)) {
			workingDir += pathSeparator;
		}
		// slaveUserName is required and throws if absent, while the password and private key file
		// fall back to empty strings.
		slaveUserName = properties.getProperty("slaveUserName").trim();
		slavePassword = getPropertyOrDefault("slavePassword", "").trim();
		slaveTaskThreadNum = Integer.valueOf(properties.getProperty("slaveTaskThreadNum").trim());
		slaveMaxThroughput = Integer.valueOf(properties.getProperty("slaveMaxThroughput(KB/s)").trim());
		slaveAbortWhenUncatchedException = Boolean.valueOf(getPropertyOrDefault("slaveAbortWhenUncatchedException", "true").trim());
		slaveRecordMd5 = Boolean.valueOf(getPropertyOrDefault("slaveRecordMd5", "false").trim());
		privateKeyFile = getPropertyOrDefault("privateKeyFile", "").trim();
		dispatcherThreadNum = Integer.valueOf(getPropertyOrDefault("dispatcherThreadNum", defaultDispatcherThreadNum).trim());
		sshPort = Integer.valueOf(getPropertyOrDefault("sshPort", "22").trim());

		checkProperties();

		// Assigned only after parsing and the check succeed, so a failed first load leaves
		// configDir null.
		configDir = dir;
	}

	/**
	 * Detects changes by the slaves file's modification time alone; an edit to sys.properties by
	 * itself is not noticed. On a change it clears slaves and reruns load, which rereads both
	 * files into the same Properties object. Needs a prior successful load.
	 */
	public boolean tryReload() throws IOException {
		if (isLocalMode) {
			return false;
		}

		String slavesFilePath = configDir + pathSeparator + SLAVES_FILE_NAME;
		long modifyTime = new File(slavesFilePath).lastModified();
		if (modifyTime != lastSlavesModifyTime) {
			slaves.clear();
			lastSlavesModifyTime = modifyTime;
			load(configDir);
			LogPrint.info("reload slaves file:" + slavesFilePath);
			return true;
		} else {
			return false;
		}
	}

	public String getWorkingDir() {
		return workingDir;
	}

	public String getSlaveUserName() {
		return slaveUserName;
	}

	public String getSlavePassword() {
		return slavePassword;
	}

	public String getPrivateKeyFile() {
		return privateKeyFile;
	}

	public int getSlaveTaskThreadNum() {
		return slaveTaskThreadNum;
	}

	public int getSlaveMaxThroughput() {
		return slaveMaxThroughput;
	}

	public boolean isSlaveAbortWhenUncatchedException() {
		return slaveAbortWhenUncatchedException;
	}

	public boolean isSlaveRecordMd5() {
		return slaveRecordMd5;
	}

	/**
	 * Returns the live vector that tryReload clears and refills, not a copy.
	 */
	public Vector<String> getSlaves() {
		return slaves;
	}

	public Integer getDispatcherThreadNum() {
		return dispatcherThreadNum;
	}

	public boolean isLocalMode() {
		return isLocalMode;
	}

	public int getSshPort() {
		return sshPort;
	}

	private void checkProperties() {
		Preconditions.checkArgument(StringUtils.isNotEmpty(workingDir));
	}

	/**
	 * The default applies only when the key is absent; a key present with an empty value returns
	 * "", which makes Integer.valueOf throw for numeric settings.
	 */
	private String getPropertyOrDefault(String key, String defaultValue) {
		String ret = properties.getProperty(key);
		if (ret == null) {
			ret = defaultValue;
		}
		return ret;
	}

	private boolean isLocalMode = false;
	private String pathSeparator = System.getProperties().getProperty("file.separator");
	private String workingDir;
	private String slaveUserName;
	private String slavePassword;
	private String privateKeyFile;
	private int sshPort = 22;
	private int slaveTaskThreadNum;
	private int slaveMaxThroughput;
	private boolean slaveAbortWhenUncatchedException = true;
	private boolean slaveRecordMd5 = false;
	/**
	 * Initial capacity of 100 only presizes the vector; it grows past that as needed.
	 */
	private Vector<String> slaves = new Vector<String>(100);
	private Properties properties = new Properties();
	private Integer dispatcherThreadNum;
	private static final String defaultDispatcherThreadNum = "10";
	private long lastSlavesModifyTime;
	private String configDir;
}
