package com.aliyun.ossimport2.master.scanner;

import com.aliyun.ossimport2.master.attributes.FileAttributes;

import java.util.ArrayList;

/**
 * Lists a source page by page from the position its CheckpointHelper holds.
 */
interface FileLister {
    /**
     * Adds the next page to files; true once the listing is done.
     */
    boolean list(ArrayList<FileAttributes> files);

    void saveCheckpoint();

    void close();
}
