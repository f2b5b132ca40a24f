// Stand-in for the server framework's CommonUtil: opens a file.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtil {
	public static InputStream openFile(File file) throws IOException {
		return new FileInputStream(file);
	}
}
