/*
 * Implements Node on a remote host over SSH with the Ganymed ssh2 library. Transfers use SCP, and
 * every other operation runs a shell command whose exit status 0 means success. Two connections
 * are cached lazily, one for SCP clients and one for command sessions, each created by getConn and
 * guarded by its own lock. When creating a client or session fails, that connection is closed and
 * cleared so the next call reconnects, and resetScpClient forces the same for SCP. Paths put into
 * commands are single-quoted by shellQuote.
 */
package com.aliyun.ossimport.util;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.aliyun.ossimport.common.LogPrint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class RemoteNode implements Node {
    private String ip;
    private int port;
    private String userName;
    private String password;
    private String privateKeyFile;

    /**
     * privateKeyFile must not be null, because getConn calls equals on it. An empty value selects
     * password login; otherwise password serves as the key's passphrase.
     */
    public RemoteNode(String ip, int port, String userName, String password, String privateKeyFile) {
        this.ip = ip;
        this.userName = userName;
        this.password = password;
        this.privateKeyFile = privateKeyFile;
        this.port = port;
    }

    /**
     * Hands out a new SCPClient on the shared SCP connection and connects first if none is cached.
     * Returns null when connecting fails, or when creating the client fails; in that second case
     * the connection is closed and dropped so the next call starts over.
     */
    SCPClient getScpClient() {
        synchronized(scpLock) {
            if(scpConn == null) {
                scpConn = getConn();
            }
            if(scpConn == null) {
                return null;
            }
            try {
                return scpConn.createSCPClient();
            } catch (Exception e) {
                scpConn.close();
                scpConn = null;
                return null;
            }            
        }
    }
    
    /**
     * The next getScpClient call after this opens a fresh connection.
     */
    void resetScpClient() {
        synchronized(scpLock) {
            if(scpConn != null) {
                scpConn.close();
                scpConn = null;
            }
        }
    }
    
    /**
     * Opens a new Session on the cached command connection and connects on demand. The caller owns
     * the returned session and must close it, as execCommand does. On failure the connection is
     * discarded and null is returned.
     */
    Session getSession() {
        synchronized(sessionLock) {
            if(sessionConn == null) {
                sessionConn = getConn();
            }
            if(sessionConn == null) {
                return null;
            }
            try {
                return sessionConn.openSession();
            } catch (Exception e) {
                LogPrint.error("openSession:" + ip + ", exception:" + StringUtils.getStackTrace(e));
                sessionConn.close();
                sessionConn = null;
                return null;
            }            
        }
    }

    @Override
    public boolean putFile(String srcPath, String destDir, String destFileName) {
        FileInputStream fis = null;
        SCPOutputStream os = null;
        try {
            fis = new FileInputStream(new File(srcPath));
            SCPClient scp = getScpClient();
            if(scp == null) {
                LogPrint.error("get scp client failed");
                return false;
            }
            // The length sent to the remote side is File.length(), which also holds past 2 GB. The
            // bytes actually copied are compared with it below, so a size mismatch fails the put.
            os = scp.put(destFileName, new File(srcPath).length(), destDir, "0777");
    
            long destLen = IOUtils.copy(fis, os);
            long sourceLen = new File(srcPath).length();
            
            // Closing the SCP stream before the length check means a close error counts as a
            // failed put. Setting the reference to null keeps finally from closing it a second
            // time.
            if(os != null) {
                try {
                    os.close();
                    os = null;
                } catch (IOException e) {
                    LogPrint.error("os.close exception:" + StringUtils.getStackTrace(e));
                    return false;
                }
            }
            
            if(fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    LogPrint.error("fis.close exception:" + StringUtils.getStackTrace(e));
                    return false;
                }
            }            
            // Unequal counts leave the try block and reach the final return false.
            if(destLen == sourceLen) {
                return true;
            } else {
                LogPrint.error("scp length not matched, srcLen:" + sourceLen + " destLen:" + destLen);
            }
        } catch (Exception e) {
            LogPrint.warn("Catched IOException:" + StringUtils.getStackTrace(e));            
            return false;
        } finally {
            // Streams are still non-null here only after an early return or an exception, and
            // close errors at this point are just logged.
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LogPrint.error("os.close exception:" + StringUtils.getStackTrace(e));
                }
            }
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LogPrint.error("fis.close exception:" + StringUtils.getStackTrace(e));
                }
            }
        }
        return false;
    }

    /**
     * Same behaviour as the local version: only top-level regular files are sent, and the first
     * failure stops the loop.
     */
    @Override
    public boolean putDir(String srcPath, String destDir) {
        File dir = new File(srcPath);
        if(!dir.isDirectory()) {
            LogPrint.error("Is not a dir:" + srcPath);
            return false;
        }
        
        for (File f : dir.listFiles()) {
            if(f.isFile()) {
                if(!putFile(f.getAbsolutePath(), destDir, f.getName())) {
                    LogPrint.error("Put file failed:" + f.getAbsolutePath());
                    return false;
                }                
            }
        }
        return true;
    }

    @Override
    public boolean mkDir(String destDir) {
        // mkdir -p also exits 0 when the directory already exists, so an existing path returns
        // true.
        if(execCommand("/bin/mkdir -p -- " + shellQuote(destDir)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs cmd in a fresh session and returns its exit status. It returns -1 in any of these
     * cases: no session could be opened, no exit status arrived within DEFAULT_TIMEOUT, the server
     * gave no status, or an exception was thrown. The session is closed in every case, while the
     * underlying connection stays cached for the next command.
     */
    public int execCommand(String cmd) {
        Session session = null;
        try {
            session = getSession();
            if(session == null) {
                LogPrint.warn("get session failed");
                return -1;
            }

            session.execCommand(cmd);
            // The result is a bit set of the conditions met, and a set TIMEOUT bit means
            // EXIT_STATUS was not seen in time.
            int cond = session.waitForCondition(ChannelCondition.EXIT_STATUS, RemoteNode.DEFAULT_TIMEOUT);
            if((cond & ChannelCondition.TIMEOUT) != 0) {
                LogPrint.warn("exec command timout, node ip:" + ip + ", command:" + cmd);
                return -1;
            }

            if(session.getExitStatus() == null) {
                LogPrint.warn("exec command get exit status failed, node ip:" + ip + ", command:" + cmd);
                return -1;
            }

            return session.getExitStatus();
        } catch (Exception e) {
            LogPrint.error("exec command catched exception, node ip:" + ip + ", command:" + cmd + ", exception:" + StringUtils.getStackTrace(e));
            return -1;
        } finally {
            if(session != null) {
                session.close();
            }
        }
    }
    
    @Override
    public String getIp() {
        return ip;
    }

    /**
     * Downloads path over SCP and overwrites any existing local destFilePath. Unlike putFile, it
     * does not compare byte counts.
     */
    @Override
    public boolean getFile(String path, String destFilePath) {
        SCPInputStream is = null; 
        FileOutputStream fos = null;
        try {
            SCPClient scp = getScpClient();
            if(scp == null) {
                LogPrint.error("get scp client failed");
                return false;
            }
            is = scp.get(path);
            fos = new FileOutputStream(new File(destFilePath));
            IOUtils.copy(is, fos);
        } catch (Exception e) {
            LogPrint.error("Catched IOException:" + StringUtils.getStackTrace(e));
            return false;
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogPrint.error("is.close exception:" + StringUtils.getStackTrace(e));
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogPrint.error("fos.close exception:" + StringUtils.getStackTrace(e));
                }
            }
        }

        return true;
    }

    /**
     * stat exits 0 for any existing path, whether it is a file or a directory.
     */
    @Override
    public boolean fileExists(String path) {
        if(execCommand("/usr/bin/stat -- " + shellQuote(path)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * A single mv whose exit status alone decides the result.
     */
    @Override
    public boolean renameFile(String src, String dest) {
        if(execCommand("/bin/mv -- " + shellQuote(src) + " " + shellQuote(dest)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToDir(String src, String dest) {
        // -f overwrites without prompting. dest is passed to mv unchanged, so an existing
        // directory receives the file under its own name. Paths are quoted for the remote shell.
        if(execCommand("/bin/mv -f -- " + shellQuote(src) + " " + shellQuote(dest)) == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * rm -rf also exits 0 when the path is absent, so a missing path reports success.
     */
    @Override
    public boolean remove(String dir) {
        if(execCommand("/bin/rm -rf -- " + shellQuote(dir)) == 0) {
            return true;
        }
        return false;
    }    

    /**
     * Wraps arg in single quotes and rewrites each embedded quote as close-quote, escaped quote,
     * reopen, so the remote shell reads one literal word: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Builds, connects and authenticates a new Connection. After an IOException or a refused login
     * the connection is closed and null is returned, which getScpClient and getSession treat as no
     * connection.
     */
    private Connection getConn() {
        Connection conn = new Connection(ip, port);
        try {
            // Both the connect timeout and the key-exchange timeout are 300000 ms. The node's host
            // key must be in the user's ~/.ssh/known_hosts; unknown or changed keys are refused.
            KnownHosts knownHosts = new KnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts"));
            conn.connect((host, p, algorithm, key) -> knownHosts.verifyHostkey(host, algorithm, key) == KnownHosts.HOSTKEY_IS_OK,
                    DEFAULT_CONN_TIMEOUT, DEFAULT_TIMEOUT);
            boolean authed = false;
            if(!privateKeyFile.equals("")) {
                authed = conn.authenticateWithPublicKey(userName, new File(privateKeyFile), password);
            } else {
                authed = conn.authenticateWithPassword(userName, password);
            }
            if(authed) {
                return conn;
            } else {
                LogPrint.error("Authenticate Failed:" + ip + ",UserName:" + userName + ",PrivateKeyFile:" + privateKeyFile);
            }
        } catch (IOException e) {
            LogPrint.error("Get Connection Catched IOException:" + StringUtils.getStackTrace(e));
        }
        conn.close();
        return null;
    }

    /**
     * Shared by all callers: scpConn is only read or replaced under scpLock, and sessionConn only
     * under sessionLock.
     */
    private Connection scpConn = null;
    private Connection sessionConn = null;
    private Object scpLock = new Object();
    private Object sessionLock = new Object();
    /**
     * Serves as the command wait limit in execCommand and as the key-exchange timeout in getConn.
     */
    private static final int DEFAULT_TIMEOUT = 5 * 60 * 1000;
    private static final int DEFAULT_CONN_TIMEOUT = 5 * 60 * 1000;
}
