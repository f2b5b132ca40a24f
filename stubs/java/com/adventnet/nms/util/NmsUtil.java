// Stand-in for the server framework's NmsUtil: server parameters, the message bundle and the bcp check.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NmsUtil {
	private static Properties serverParams = new Properties();
	private static Properties bundle = new Properties();

	public static void readServerParams() throws IOException {
		try (InputStream in = new FileInputStream(FileConstants.CONF_DIR + "serverparameters.conf")) {
			Properties props = new Properties();
			props.load(in);
			serverParams = props;
		}
	}

	public static String getParameter(String name) {
		return serverParams.getProperty(name);
	}

	public static void initializeResourceBundle(InputStream in) throws IOException {
		try (in) {
			Properties props = new Properties();
			props.load(in);
			bundle = props;
		}
	}

	public static String GetString(String key) {
		return bundle.getProperty(key, key);
	}

	public static boolean isBCPFilePresent() {
		return new File(FileConstants.BCP_EXECUTABLE).isFile();
	}
}
