// Stand-in for the server's PostgresConfUtil: grants a host access in the bundled PostgreSQL's pg_hba.conf.
package com.adventnet.me.opmanager.server.postgres;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class PostgresConfUtil {
	public static void grantAccessForHost(String address, boolean reload) throws Exception {
		File hba = new File(PureUtils.rootDir, "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf");
		// The bundled cluster trusts local connections; a missing file means it is not made yet.
		String line = "host all all " + address + " trust";
		if (hba.isFile() && !Files.readAllLines(hba.toPath()).contains(line)) {
			Files.writeString(hba.toPath(), System.lineSeparator() + line + System.lineSeparator(), StandardOpenOption.APPEND);
		}
	}
}
