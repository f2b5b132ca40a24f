// Stand-in for the security framework's SecurityUtil: the MIME type that Apache Tika detects.
package com.adventnet.iam.security;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.tika.Tika;

public class SecurityUtil {
	public static String getMimeTypeUsingTika(File file, String name) throws Exception {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return new Tika().detect(in, name);
		}
	}
}
