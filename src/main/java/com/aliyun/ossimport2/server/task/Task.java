/*
 * Base type for task work, which is run through Runnable by whatever executes it.
 */
package com.aliyun.ossimport2.server.task;

public abstract class Task implements Runnable{

}
