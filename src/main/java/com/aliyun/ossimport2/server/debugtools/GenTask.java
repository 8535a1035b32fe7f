/*
 * Writes a hand-built TaskConfig for an IMPORT job of type LOCAL to a fixed TASK file path. The
 * task has id "1", total size 0 and the single relative path test.zip. It carries source and
 * target OSS settings plus a local prefix. The file is raw protobuf, readable by ParseTask.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.ossimport2.common.Protocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenTask {

    public static void main(String[] args) throws FileNotFoundException,
            IOException {
        Protocol.TaskConfig.Builder builder = Protocol.TaskConfig
                .newBuilder()
                .setJobType(Protocol.TaskConfig.JobType.IMPORT)
                .setTaskId("1")
                .setTaskType(Protocol.TaskConfig.TaskType.LOCAL)
                .setTotalSize(0)
                .setTargetOssConfig(
                        Protocol.CloudConfig.newBuilder()
                                .setDomain("oss-cn-hangzhou.aliyuncs.com")
                                .setAccessId("need set").setSecretKey("need set")
                                .setBucket("hjtest2").setPrefix(""))
                .setLocalConfig(
                        Protocol.LocalConfig.newBuilder().setPrefix("c:/test/local/"))
                .setSourceOssConfig(
                        Protocol.CloudConfig.newBuilder()
                                .setDomain("oss-cn-hangzhou.aliyuncs.com")
                                .setAccessId("need set").setSecretKey("need set")
                                .setBucket("hjtest3").setPrefix(""))
                .addRelativePath("test.zip").setPbEnd(true);

        // build() checks that the protobuf's required fields are set; it throws if any is missing.
        Protocol.TaskConfig conf = builder.build();
        // writeTo emits raw protobuf bytes with no length prefix, so the file is read back with
        // parseFrom. No directories are created, so a missing parent makes FileOutputStream throw
        // FileNotFoundException.
        conf.writeTo(new FileOutputStream(new File("C:/test/slave/jobs/test/tasks/testlocal/TASK")));
    }

}
