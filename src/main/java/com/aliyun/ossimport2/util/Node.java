/*
 * Declares the file operations that LocalNode performs on this machine and RemoteNode performs
 * over SSH; every method reports success as a boolean except getIp.
 */
package com.aliyun.ossimport2.util;

public interface Node {
    public boolean putFile(String srcPath, String destDir, String destFileName);

    public boolean putDir(String srcPath, String destDir);

    public boolean mkDir(String destDir);

    public String getIp();

    public boolean getFile(String path, String destFilePath);

    public boolean fileExists(String path);

    public boolean renameFile(String src, String dest);

    public boolean moveToDir(String src, String dest);

    public boolean remove(String dir);
}
