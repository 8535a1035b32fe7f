/*
 * Rebuilds retry tasks from failed audit entries. It scans inputDir for subdirectories that hold
 * both a TASK file and a non-empty audit.log, and parses each TASK as a protobuf TaskConfig. The
 * copy gets the id suffixed "_2", job type IMPORT, and relative paths replaced by those pulled
 * from audit.log. It is written to outputDir/<dirName>_2/TASK. Any exception stops the whole run
 * with exit code -1.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.ossimport2.common.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * 根据Failed列表自动重新生成相应的Task
 */
public class GenTaskByFailedTask {

    /**
     * Only directories pass. Plain files, and task directories whose audit log is missing or
     * empty, are skipped.
     */
    private static class FileFilterImpl implements FileFilter {
        @Override
        public boolean accept(File path) {
            if (path.isDirectory()) {
                File taskFile = new File(path.getAbsolutePath() + "/TASK");
                File auditFile = new File(path.getAbsolutePath() + "/audit.log");
                if (taskFile.exists() && auditFile.exists() && auditFile.length() > 0) {
                    return true;
                }
            }
            return false;
        }
    }

    private static void readFailedList(Protocol.TaskConfig.Builder builder, File file) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line = null;
        try {
            while ((line = br.readLine()) != null) {
                if (line.equals("")) {
                    continue;
                }
                // Strips a leading "yyyy-MM-dd HH:mm:ss CheckFailed " stamp. For example, "<stamp>
                // CheckFailed dir/a.txt Detail:size" becomes "dir/a.txt Detail:size", and the cut
                // below keeps "dir/a.txt". A line without that stamp keeps its text.
                String str = line.replaceFirst("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2} CheckFailed ", "");
                // lastIndexOf splits at the final " Detail:", so a path that itself contains that
                // text stays whole.
                int pos = str.lastIndexOf(" Detail:");
                if (pos == -1) {
                    // UnknownError is an Error, not an Exception, so the catch in main does not
                    // handle it. It ends the program after the finally blocks close the reader and
                    // the TASK stream.
                    throw new UnknownError("line:" + line);
                }
                builder.addRelativePath(str.substring(0, pos));
            }
        } finally {
            br.close();
        }
    }

    public static void main(String[] args) {
        // Both directories must end in "/" because the file paths below are built by plain string
        // concatenation.
        if (args.length != 2 || !args[0].endsWith("/") || !args[1].endsWith("/")) {
            System.out.println("Please specify inputDir/ outputDir/");
            System.exit(-1);
        }

        File inputDir = new File(args[0]);
        String outputDir = args[1];
        FileFilter filter = new FileFilterImpl();
        File[] dirs = inputDir.listFiles(filter);
        // listFiles returns null when inputDir is not a directory or cannot be read, and an empty
        // array when nothing matches.
        if (dirs == null || dirs.length == 0) {
            System.out.println("no task need to generate");
            return;
        }
        for (File dir : dirs) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(dir.getAbsolutePath() + "/TASK");
                Protocol.TaskConfig sourceConfig = Protocol.TaskConfig.parseFrom(input);
                // clearRelativePath drops the original list, so the new task holds only the paths
                // read from audit.log.
                Protocol.TaskConfig.Builder builder = Protocol.TaskConfig.newBuilder(sourceConfig)
                                                       .setTaskId(sourceConfig.getTaskId() + "_2")
                                                       .setJobType(Protocol.TaskConfig.JobType.IMPORT)
                                                       .clearRelativePath();

                readFailedList(builder, new File(dir.getAbsolutePath() + "/audit.log"));

                File outFile = new File(outputDir + dir.getName() + "_2" + "/TASK");
                outFile.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(outFile);
                out.write(builder.build().toByteArray());
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                // The run ends at the first failing directory; outputs already written for earlier
                // directories remain.
                System.exit(-1);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {}
                }
            }
        }
    }

}
