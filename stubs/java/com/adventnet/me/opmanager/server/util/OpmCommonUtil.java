// Stand-in for the server's OpmCommonUtil: the build number of the about file and the FIPS mode setting.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class OpmCommonUtil {
	public static String getBuildNumber(String aboutFile) {
		return load(new File(aboutFile)).getProperty("BUILD_NUMBER");
	}

	public static boolean isFIPSModeEnabled() {
		return Boolean.parseBoolean(load(new File(PureUtils.rootDir, "conf" + File.separator + "system_properties.conf")).getProperty("fips.mode.enabled"));
	}

	private static Properties load(File file) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (Exception ex) {
			// A missing file has no settings.
		}
		return props;
	}
}
