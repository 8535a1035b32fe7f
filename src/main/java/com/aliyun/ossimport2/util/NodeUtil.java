/*
 * Pulls a file from a Node into a local destination through a temporary path, so the destination
 * is replaced only once a full copy exists locally. pullFile checks the source on the node, clears
 * any stale temporary file and downloads into it. It then deletes the old destination and renames
 * the temporary file over it.
 */
package com.aliyun.ossimport2.util;

import com.aliyun.ossimport2.common.LogPrint;

import java.io.File;

public class NodeUtil {
    public static boolean pullFile(String srcFilePath, String tmpFilePath, String destFilePath, Node node) {
        if (!node.fileExists(srcFilePath)) {
            LogPrint.info("pull file not exist:" + srcFilePath);
            return false;
        }
        if (!deleteFileIfExist(tmpFilePath)) {
            LogPrint.warn("pull file failed, delete tmp file path failed:" + tmpFilePath);
            return false;
        }
        boolean got = node.getFile(srcFilePath, tmpFilePath);
        File tmpFile = new File(tmpFilePath);
        if (!got || !tmpFile.exists()) {
            LogPrint.warn("pull file failed:tmp file is not downloaded, src path:" + srcFilePath);
            return false;
        }

        if (!deleteFileIfExist(destFilePath)) {
            LogPrint.warn("pull file failed, delete dest file path failed:" + destFilePath);
            return false;
        }

        File destFile = new File(destFilePath);
        // The rename result is ignored; success is judged by whether the destination exists
        // afterwards.
        tmpFile.renameTo(destFile);
        if (!destFile.exists()) {
            LogPrint.warn("pull file failed, rename to dest file failed:" + destFilePath + ",tmp file path:" + tmpFilePath);
            return false;
        }
        return true;
    }

    public static boolean deleteFileIfExist(String path) {
        // A path that does not exist counts as success; false comes only when delete fails on an
        // existing file.
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            LogPrint.error("delete file failed, path:" + file.getAbsolutePath());
            return false;
        }
        return true;
    }


}
