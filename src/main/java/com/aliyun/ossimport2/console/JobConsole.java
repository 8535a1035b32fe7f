/*
 * Command-line entry point that manages an import deployment by running shell commands locally and
 * over SSH on each slave in the config. main dispatches on the first argument to deploy, start,
 * stop, clean or submit. Each command loads SysConfig from <workDir>/conf and builds paths with
 * PathHelper rooted at the configured working directory. Local commands go through exec, which
 * hands the string to /bin/sh; remote ones go through RemoteNode with the SSH port and credentials
 * from the config. main prints a success or failure line from each command's boolean result.
 */
package com.aliyun.ossimport2.console;

import com.aliyun.ossimport2.common.LogPrint;
import com.aliyun.ossimport2.common.PathHelper;
import com.aliyun.ossimport2.config.JobConfig;
import com.aliyun.ossimport2.config.SysConfig;
import com.aliyun.ossimport2.util.RemoteNode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class JobConsole {
	public static void main(String[] args) {
		if (args.length < 1) {
			help();
			LogPrint.error("invalid args");
			System.exit(-1);
		}

		boolean ok = false;
		if (args[0].equals("deploy")) {
			// help calls System.exit(0), so a missing argument ends the program here before
			// args[1] is read.
			if (args.length < 2) {
				help();
			}
			ok = deploy(args[1]);
		} else if (args[0].equals("start")) {
			if (args.length < 2) {
				help();
			}
			ok = start(args[1]);
		} else if (args[0].equals("stop")) {
			if (args.length < 2) {
				help();
			}
			ok = stop(args[1]);
		} else if (args[0].equals("clean")) {
			if (args.length < 2) {
				help();
			}
			String jobName = null;
			// The job name is optional; null makes clean act on all jobs.
			if (args.length >= 3) {
				jobName = args[2];
			}

			ok = clean(args[1], jobName);
		} else if (args[0].equals("submit")) {
			if (args.length < 3) {
				help();
			}
			ok = submit(args[1], args[2]);
		} else if (args[0].equals("help")) {
			help();
		}

		if (ok) {
			System.out.println("command execute succceed!");
		} else {
			System.out.println("command execute failed!");
		}
	}

	/**
	 * Refuses a job whose directory already exists under the working directory. Otherwise it
	 * copies the job description into the job queue directory under the same file name. The result
	 * is cp's exit status.
	 */
	private static boolean submit(String workDir, String jobDescPath) {
		SysConfig config = loadConfig(workDir);
		if (config == null) {
			return false;
		}

		JobConfig jobConfig = new JobConfig();
		try {
			jobConfig.load(jobDescPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		PathHelper pathHelper = new PathHelper(config.getWorkingDir());
		if (new File(pathHelper.getJobDir(jobConfig.getJobName())).exists()) {
			LogPrint.info("job is already running, please clean job first:" + jobConfig.getJobName());
			return false;
		}

		if (!new File(pathHelper.getJobQueuePath()).exists()) {
			new File(pathHelper.getJobQueuePath()).mkdirs();
		}

		// Both paths are single-quoted, so spaces or quotes in them reach cp as one argument each.
		String cmd = "/bin/cp -rf " + shellQuote(jobDescPath) + " "
				+ shellQuote(pathHelper.getJobQueuePath() + "/" + new File(jobDescPath).getName());
		return exec(cmd) == 0;
	}

	/**
	 * With a job name, moves that job's master directory to the trash and removes that job's slave
	 * directory on every slave. With null, does the same for the whole master and slave
	 * directories. Failed mv or remote removals are only logged or ignored, and the method returns
	 * true once the config loads.
	 */
	private static boolean clean(String workDir, String jobName) {
		SysConfig config = loadConfig(workDir);
		if (config == null) {
			return false;
		}

		Vector<String> masterPaths = new Vector<String>();
		Vector<String> slavePaths = new Vector<String>();

		PathHelper pathHelper = new PathHelper(config.getWorkingDir());
		if (jobName != null) {
			LogPrint.info("clean job, workDir:" + workDir + ", jobName:" + jobName);
			masterPaths.add(pathHelper.getJobDir(jobName));
			slavePaths.add(pathHelper.getSlaveJobDir(jobName));
		} else {
			LogPrint.info("clean all jobs");
			masterPaths.add(pathHelper.getMasterDir());
			slavePaths.add(pathHelper.getSlaveDir());
		}

		if (!new File(pathHelper.getTrashDir()).exists()) {
			new File(pathHelper.getTrashDir()).mkdirs();
		}

		{
			LogPrint.info("clean master dirs");
			for (String path : masterPaths) {
				// The trash entry is named after the last path component, e.g. .../jobA is moved
				// to the trash path built for jobA.
				String command = "/bin/mv " + path + " " + pathHelper.getTrashPath(new File(path).getName());
				exec(command);
			}
		}

		// 删除slave上面的目录
		for (String ip : config.getSlaves()) {
			LogPrint.info("clean slave jobs, ip:" + ip);
			for (String path : slavePaths) {
				RemoteNode node = new RemoteNode(ip, config.getSshPort(), config.getSlaveUserName(),
						config.getSlavePassword(), config.getPrivateKeyFile());
				if (!node.remove(path)) {
					LogPrint.warn("clean slave jobs failed, ip:" + ip + ", path:" + path);
				}
			}
		}

		{
			// 清除掉对应的job文件
			File dir = new File(pathHelper.getJobQueuePath());
			// Deletes queue files whose job name equals jobName; when jobName is null,
			// equals(null) is false, so no queue file is removed.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile()) {
						JobConfig tc = new JobConfig();
						try {
							tc.load(f.getAbsolutePath());
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (tc.getJobName().equals(jobName)) {
							f.delete();
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Finds processes by grepping ps output for the jar name and the workDir string, drops the
	 * grep processes with grep -v grep, and sends SIGKILL to the PIDs awk prints. Locally it
	 * targets dispatcher.jar and test.jar; on each slave it targets import_server.jar.
	 */
	private static boolean stop(String workDir) {
		SysConfig config = loadConfig(workDir);
		if (config == null) {
			return false;
		}

		{
			LogPrint.info("stop masters");
			exec("kill -9 `/bin/ps auxf|/bin/grep dispatcher.jar|grep " + workDir
					+ "| /bin/grep -v grep | /bin/awk '{print $2}'`");
			exec("kill -9 `/bin/ps auxf|/bin/grep test.jar|grep " + workDir
					+ "| /bin/grep -v grep | /bin/awk '{print $2}'`");
		}

		String stopSlaveCmd = "/bin/kill -9 `/bin/ps auxf|/bin/grep import_server.jar|grep " + workDir
				+ "| /bin/grep -v grep | /bin/awk '{print $2}'`";
		for (String ip : config.getSlaves()) {
			LogPrint.info("stop slaves,ip:" + ip + ",command:" + stopSlaveCmd);
			RemoteNode node = new RemoteNode(ip, config.getSshPort(), config.getSlaveUserName(),
					config.getSlavePassword(), config.getPrivateKeyFile());
			node.execCommand(stopSlaveCmd);
		}

		return true;
	}

	/**
	 * Runs through /bin/sh -c so pipes, backticks, redirects and a trailing & work. It waits for
	 * the shell (not for what it starts with &) and returns its exit status, or -1 if it fails to run.
	 */
	public static int exec(String cmd) {
		try {
			String[] cmdA = { "/bin/sh", "-c", cmd };
			return Runtime.getRuntime().exec(cmdA).waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Wraps arg in single quotes and turns each embedded quote into '\'' (close, escaped quote,
	 * reopen), e.g. it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
	 * Adds a slash if needed and then conf, e.g. /opt/imp becomes /opt/imp/conf. Only IOException
	 * is caught and turned into null; a missing required property surfaces as a runtime exception
	 * from SysConfig.load.
	 */
	private static SysConfig loadConfig(String workDir) {
		SysConfig config = new SysConfig();
		String confDir = workDir;
		if (!confDir.endsWith("/")) {
			confDir += "/";
		}
		confDir += "conf";
		try {
			config.load(confDir);
			return config;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stops any running processes first, then launches test.jar and dispatcher.jar locally and
	 * import_server.jar on each slave. Each runs under nohup with a trailing &, so exec returns
	 * once the shell has backgrounded it. A failed slave start is logged, but the method still
	 * returns true.
	 */
	private static boolean start(String workDir) {
		SysConfig config = loadConfig(workDir);
		if (config == null) {
			return false;
		}

		stop(workDir);

		String javaBin = System.getProperty("java.home") + "/bin/java";
		String dir = config.getWorkingDir();
		// dir comes from getWorkingDir, which ends with a separator, so dir + "bin/test.jar" forms
		// a full path; stdout and stderr are appended to logs/master.log.
		String cmd = "/usr/bin/nohup " + javaBin + " -jar " + dir + "bin/test.jar " + "-c " + dir + "conf/ " + "1>>"
				+ dir + "logs/master.log" + " 2>&1 &";
		LogPrint.info("start masters:" + cmd);
		exec(cmd);

		cmd = "/usr/bin/nohup " + javaBin + " -jar " + dir + "bin/dispatcher.jar " + "-c " + dir + "conf/ " + "1>>"
				+ dir + "logs/dispatcher.log" + " 2>&1 &";
		exec(cmd);

		String startSlaveCmd = "/usr/bin/nohup " + javaBin + " -jar " + dir + "bin/import_server.jar " + "-c " + dir
				+ "conf/ " + "1>>" + dir + "logs/slave.log  2>&1 &";
		for (String ip : config.getSlaves()) {
			LogPrint.info("start slave, ip:" + ip + ", command:" + startSlaveCmd);
			RemoteNode node = new RemoteNode(ip, config.getSshPort(), config.getSlaveUserName(),
					config.getSlavePassword(), config.getPrivateKeyFile());
			if (node.execCommand(startSlaveCmd) != 0) {
				LogPrint.error("start slave failed, ip:" + ip + ", command:" + startSlaveCmd);
			}
		}

		return true;
	}

	/**
	 * Reads the slave list from packageDir/conf. For each slave it moves any existing working
	 * directory aside under a timestamped name, creates conf, bin and logs, and uploads the
	 * package's conf and bin. The first failing mkDir or putDir returns false at once, and later
	 * slaves are left undeployed.
	 */
	private static boolean deploy(String packageDir) {
		SysConfig config = loadConfig(packageDir);
		if (config == null) {
			return false;
		}

		if (!packageDir.endsWith("/")) {
			packageDir += "/";
		}

		String workingDir = config.getWorkingDir();

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");// 设置日期格式
		// Taken once, so every slave's backup directory gets the same suffix.
		String now = df.format(new Date());

		for (String ip : config.getSlaves()) {
			LogPrint.info("deploying node:" + ip);
			RemoteNode node = new RemoteNode(ip, config.getSshPort(), config.getSlaveUserName(),
					config.getSlavePassword(), config.getPrivateKeyFile());
			if (node.fileExists(workingDir)) {
				// Drops the trailing separator, so /data/imp/ is renamed to
				// /data/imp.<timestamp>/.
				String dirWithoutSlash = workingDir.substring(0, workingDir.length() - 1);
				if (!node.renameFile(workingDir, dirWithoutSlash + "." + now + "/")) {
					LogPrint.warn("rename file failed," + "src:" + workingDir + ",dest:" + dirWithoutSlash + "." + now);
				}
			}

			if (!node.mkDir(workingDir + "conf")) {
				LogPrint.error("mk conf dir failed, ip:" + node.getIp() + ", dir:" + workingDir);
				return false;
			}

			if (!node.mkDir(workingDir + "bin")) {
				LogPrint.error("mk bin dir failed, ip:" + node.getIp() + ", dir:" + workingDir);
				return false;
			}

			if (!node.mkDir(workingDir + "logs")) {
				LogPrint.error("mk logs dir failed, ip:" + node.getIp() + ", dir:" + workingDir);
				return false;
			}

			if (!node.putDir(packageDir + "conf", workingDir + "conf")) {
				LogPrint.error("put conf dir failed, ip:" + node.getIp() + ", packageDir:" + packageDir
						+ ",workingDir:" + workingDir);
				return false;
			}

			if (!node.putDir(packageDir + "bin", workingDir + "bin")) {
				LogPrint.error("put bin dir failed, ip:" + node.getIp() + ", packageDir:" + packageDir + ",workingDir:"
						+ workingDir);
				return false;
			}
		}

		return true;
	}

	/**
	 * Prints usage and always exits with status 0, so no call to help returns to its caller.
	 */
	private static void help() {
		System.out.println("supported commands:");
		System.out.println("deploy ${package_dir}");
		System.out.println("start ${working_dir}");
		System.out.println("stop ${working_dir}");
		System.out.println("clean ${working_dir} [${job_name}]");
		System.out.println("submit ${working_dir} ${job_desc_path}");
		System.out.println("help");
		System.exit(0);
	}
}
