/*
 * Checks that NodeUtil.pullFile returns false and leaves no dest file when the node's getFile
 * writes the temporary file but then reports failure.
 */
package com.aliyun.ossimport2.util;

import static org.junit.Assert.assertFalse;

import com.aliyun.ossimport2.TestSupport;

import java.io.File;

import org.junit.Test;

public class NodeUtilTest {
	@Test
	public void failedDownloadIsNotPulled() throws Exception {
		File dir = TestSupport.freshDir("nodeutil");
		File src = new File(dir, "src"), dest = new File(dir, "dest");
		TestSupport.write(src, "task status");
		// the copy broke off after the tmp file was written
		Node node = new LocalNode() {
			@Override
			public boolean getFile(String path, String destFilePath) {
				super.getFile(path, destFilePath);
				return false;
			}
		};
		assertFalse(NodeUtil.pullFile(src.getPath(), dir + "/tmp", dest.getPath(), node));
		assertFalse(dest.exists());
	}
}
