// Stand-in for the persistence framework's PersistenceInitializer: reads persistence-configuration.xml and database_params.conf, and hands out connections to that database.
package com.adventnet.persistence;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

public class PersistenceInitializer {
	private static String confDir = FileConstants.CONF_DIR;
	private static ConfigurationParser configuration;
	private static DBParamsParser dbParams;

	public static void loadPersistenceConfigurations() throws Exception {
		configuration = new ConfigurationParser(confDir + File.separator + "persistence-configuration.xml");
	}

	public static void loadDBParams() throws Exception {
		dbParams = DBParamsParser.getInstance(new File(confDir, "database_params.conf"));
	}

	public static void initialize(String confDir) throws Exception {
		PersistenceInitializer.confDir = confDir;
		loadPersistenceConfigurations();
		loadDBParams();
	}

	public static Connection getConnection() throws Exception {
		if (dbParams == null) {
			loadDBParams();
		}
		Class.forName(dbParams.getDriverName());
		return DriverManager.getConnection(dbParams.getURL(), dbParams.getUserName(), dbParams.getPassword());
	}
}
