// Stand-in for the OSS SDK used by this project's build and tests.
package com.aliyun.oss;

public class ClientException extends RuntimeException {
    public ClientException(String message) { super(message); }
    public ClientException(String message, Throwable cause) { super(message, cause); }
}
