/*
 * Performs the Node operations on another machine over SSH. Files move by SCP, while mkdir,
 * existence checks, moves and removal run as shell commands whose exit status decides the result.
 * Every operation opens its own connection through getConnection, which checks the host key and
 * logs in by key file or password, and closes it when done. Each path goes through shellQuote so
 * it reaches the remote shell as one literal word.
 */
package com.aliyun.ossimport2.util;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;

import com.aliyun.ossimport2.common.LogPrint;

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
    /**
     * Holds the last connection that authenticated; every operation still asks getConnection for a
     * fresh one.
     */
    private Connection connection;
    /**
     * An empty string selects password login; any other value is used as the key file. It must not
     * be null, because getConnection calls equals on it.
     */
    private String privateKeyFile;

    /**
     * Milliseconds to wait for a remote command's exit status.
     */
    private static final int DEFAULT_TIMEOUT = 300000; // 5分钟
    /**
     * Milliseconds used as both the connect timeout and the key-exchange timeout.
     */
    private static final int DEFAULT_CONN_TIMEOUT = 10000;

    public RemoteNode(String ip
                      , int port
                      , String userName
                      , String password
                      , String privateKeyFile) {
        this.ip = ip;
        this.userName = userName;
        this.password = password;
        this.connection = null;
        this.privateKeyFile = privateKeyFile;
        this.port = port;
    }

    @Override
    public boolean putFile(String srcPath, String destDir, String destFileName) {
        Connection conn = getConnection();
        if (conn == null) {
            return false;
        }
        FileInputStream fis = null;
        SCPOutputStream os = null;
        try {
            fis = new FileInputStream(new File(srcPath));
            SCPClient scp = conn.createSCPClient();
            // SCP needs the length and file mode before sending; the file arrives as destFileName
            // inside destDir with mode 0777.
            os = scp.put(destFileName, new File(srcPath).length(), destDir, "0777");

            // destLen counts the bytes actually copied and sourceLen reads the file size again, so
            // a file that grew or shrank during the copy fails the check below.
            long destLen = IOUtils.copy(fis, os);
            long sourceLen = new File(srcPath).length();

            // Both streams are closed here, before the length check, because closing the SCP
            // stream finishes the transfer. Setting them to null keeps the finally block from
            // closing them a second time.
            if (os != null) {
                try {
                    os.close();
                    os = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                    fis = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (destLen != sourceLen) {
                LogPrint.error("scp length not matched, srcLen:" + sourceLen + " destLen:" + destLen);
                return false;
            }
        } catch (IOException e) {
            LogPrint.warn("Catched IOException:" + e.getStackTrace(), e);
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            conn.close();
        }

        return true;
    }

    @Override
    public boolean putDir(String srcPath, String destDir) {
        File dir = new File(srcPath);
        if (!dir.isDirectory()) {
            LogPrint.error("Is not a dir:" + srcPath);
            return false;
        }

        File[] files = dir.listFiles();
        for (File f : files) {
            if (f.isFile()) {
                if (!putFile(f.getAbsolutePath(), destDir, f.getName())) {
                    LogPrint.error("Put file failed:" + f.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean mkDir(String destDir) {
        // With -p, mkdir creates missing parents and still exits 0 when the directory already
        // exists.
        if (execCommand("/bin/mkdir -p -- " + shellQuote(destDir)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs cmd in a new SSH session and returns its exit status. It returns -1 when no connection
     * can be made, the command does not finish within DEFAULT_TIMEOUT, no status is reported, or
     * any exception occurs. Callers treat only 0 as success.
     */
    public int execCommand(String cmd) {
        Connection conn = getConnection();
        if (conn == null) {
            LogPrint.error("exec command get connection failed, node ip:" + ip + ", command:" + cmd);
            return -1;
        }

        Session session = null;
        try {
            session = conn.openSession();
            session.execCommand(cmd);
            int cond = session.waitForCondition(ChannelCondition.EXIT_STATUS, DEFAULT_TIMEOUT);

            // waitForCondition returns a bit mask; the TIMEOUT bit is set when five minutes pass
            // without an exit status.
            if ((cond & ChannelCondition.TIMEOUT) != 0) { // timeout
                LogPrint.error("exec command timout, node ip:" + ip + ", command:" + cmd);
                return -1;
            }

            // getExitStatus returns an Integer that stays null when the server sends no status, so
            // it is checked before unboxing.
            if (session.getExitStatus() == null) {
                LogPrint.error("exec command get exit status failed, node ip:" + ip + ", command:" + cmd);
                return -1;
            }
            return session.getExitStatus();
        } catch (Exception e) {
            LogPrint.error("exec command catched exception, node ip:" + ip + ", command:" + cmd);
            return -1;
        } finally {
            if (session != null) {
                session.close();
            }
            conn.close();

        }

    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public boolean getFile(String path, String destFilePath) {
        Connection conn = getConnection();
        if (conn == null) {
            return false;
        }
        SCPInputStream is = null;
        FileOutputStream fos = null;
        try {
            SCPClient scp = conn.createSCPClient();
            is = scp.get(path);
            fos = new FileOutputStream(new File(destFilePath));
            IOUtils.copy(is, fos);

        } catch (IOException e) {
            LogPrint.error("Catched IOException:" + e.getStackTrace(), e);
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            conn.close();
        }
        return true;
    }

    @Override
    public boolean fileExists(String path) {
        // stat exits 0 only when the path exists and can be examined, which covers both files and
        // directories.
        if (execCommand("/usr/bin/stat -- " + shellQuote(path)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean renameFile(String src, String dest) {
        if (execCommand("/bin/mv -- " + shellQuote(src) + " " + shellQuote(dest)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToDir(String src, String dest) {
        // With -f, mv overwrites without asking. When dest is a directory, mv places src inside it
        // under the same name.
        if (execCommand("/bin/mv -f -- " + shellQuote(src) + " " + shellQuote(dest)) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean remove(String dir) {
        // -rf removes directories recursively and exits 0 for a missing path, so removing
        // something absent counts as success.
        if (execCommand("/bin/rm -rf -- " + shellQuote(dir)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Wraps arg in single quotes and replaces each embedded quote with '\'' (close, escaped quote,
     * reopen), so the shell reads it as one literal word. For example, a'b becomes 'a'\''b', and
     * $HOME stays unexpanded.
     */
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private Connection getConnection() {
        Connection conn = new Connection(ip, port);
        try {
            // The slave's host key must be in the user's ~/.ssh/known_hosts; unknown or changed keys are refused.
            KnownHosts knownHosts = new KnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts"));
            // The verifier accepts the server only when verifyHostkey reports HOSTKEY_IS_OK; a
            // rejected key makes connect throw an IOException, which the catch below handles.
            conn.connect((host, p, algorithm, key) -> knownHosts.verifyHostkey(host, algorithm, key) == KnownHosts.HOSTKEY_IS_OK,
                    DEFAULT_CONN_TIMEOUT, DEFAULT_CONN_TIMEOUT);

            boolean authed = false;
            // With a key file, password is passed as the passphrase for that key; without one, it
            // is the login password.
            if (!privateKeyFile.equals("")) {
                authed = conn.authenticateWithPublicKey(userName, new File(privateKeyFile), password);
            } else {
                authed = conn.authenticateWithPassword(userName, password);
            }
            if (!authed) {
                LogPrint.error("Authenticate Failed:" + ip + ",UserName:" + userName + ",PrivateKeyFile:" + privateKeyFile);
                conn.close();
                return null;
            }
            this.connection = conn;
        } catch (IOException e) {
            LogPrint.error("Get Connection Catched IOException", e);
            e.printStackTrace();
            conn.close();
            return null;
        }
        return this.connection;
    }
}
