// Stand-in for the server's StartupHandlerUtil: the startup properties in conf/startup.properties.
package com.adventnet.start.opm;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class StartupHandlerUtil {
	private static final StartupHandlerUtil INSTANCE = new StartupHandlerUtil();
	private final File startupFile = new File(FileConstants.CONF_DIR + "startup.properties");

	public static StartupHandlerUtil getInstance() {
		return INSTANCE;
	}

	public Properties getStartupProperties() throws Exception {
		Properties props = new Properties();
		if (startupFile.exists()) {
			try (InputStream in = new FileInputStream(startupFile)) {
				props.load(in);
			}
		}
		return props;
	}

	public void updateStartupProperties(Properties props) throws Exception {
		try (OutputStream out = new FileOutputStream(startupFile)) {
			props.store(out, "STARTUP PROPERTIES");
		}
	}

	public void removeStartupProperties(String name) throws Exception {
		Properties props = getStartupProperties();
		props.remove(name);
		updateStartupProperties(props);
	}
}
