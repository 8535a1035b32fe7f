/*
 * Receives one outcome per PullTask run, identified by job name and task id.
 */
package com.aliyun.ossimport2.master.job;

interface PullTaskCallback {
    void onPullDone(String jobName, String taskName, boolean succeed);
}
