// Stand-in for the server's ITOMDBParamUtil: whether conf/database_params.conf names PostgreSQL.
package com.adventnet.me.opmanager.operations.dbutil;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;

public class ITOMDBParamUtil {
	private static final ITOMDBParamUtil INSTANCE = new ITOMDBParamUtil();

	public static ITOMDBParamUtil getInstance() {
		return INSTANCE;
	}

	public boolean isPgSQL() {
		try {
			return "POSTGRESQL".equals(DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getDatabaseName());
		} catch (Exception ex) {
			return false;
		}
	}
}
