/*
 * Converts a binary TaskConfig file to readable text. It parses the protobuf from taskPath and
 * writes its toString form to outputPath, rejecting a directory as the output and creating missing
 * parent directories.
 */
package com.aliyun.ossimport2.server.debugtools;

import com.aliyun.ossimport2.common.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ParseTask {
    
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Please specify taskPath outputPath");
            System.exit(-1);
        }
        
        InputStream input = new FileInputStream(new File(args[0]));
        Protocol.TaskConfig config = Protocol.TaskConfig.parseFrom(input);
        
        File outFile = new File(args[1]);
        // Only an existing directory is rejected; a path that does not exist yet passes and is
        // created as a file.
        if (outFile.isDirectory()) {
            System.out.println("outputPath must be file");
            System.exit(-1);
        }
        
        // a bare file name has no parent directory to create
        File parentDir = outFile.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(outFile);
        // toString gives protobuf text format, and getBytes encodes it with the platform default
        // charset.
        fos.write(config.toString().getBytes());
        fos.close();
    }

}
