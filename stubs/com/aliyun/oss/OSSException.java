// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss;

public class OSSException extends RuntimeException {
    private final String errorCode;

    public OSSException(String errorCode, String message) {
        super("[" + errorCode + "] " + message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
