// Stand-in for the server's startup status display: writes the last progress and message to conf/startup_status.properties.
package com.adventnet.start;

import com.adventnet.nms.util.FileConstants;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ITOMStartupStatusNotifier {
	private static final ITOMStartupStatusNotifier INSTANCE = new ITOMStartupStatusNotifier();

	public static ITOMStartupStatusNotifier getInstance() {
		return INSTANCE;
	}

	public void onMessage(Properties status) throws Exception {
		try (OutputStream out = new FileOutputStream(FileConstants.CONF_DIR + "startup_status.properties")) {
			status.store(out, "STARTUP STATUS");
		}
	}
}
