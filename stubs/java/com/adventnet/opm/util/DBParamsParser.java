// Stand-in for the server's DBParamsParser: reads a database_params.conf ("key value" lines) and its JDBC URL.
package com.adventnet.opm.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class DBParamsParser {
	private Map<String, String> params = new HashMap<>();
	private String host;
	private int port;
	private String dbName;

	private DBParamsParser(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath())) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] pair = line.split("\\s+", 2);
			params.put(pair[0].toLowerCase(), pair.length > 1 ? pair[1].trim() : "");
		}
		// jdbc:postgresql://host:port/db or jdbc:sqlserver://host[\instance]:port;databaseName=db
		String url = getURL();
		String rest = url.substring(url.indexOf("//") + 2);
		boolean isPgSQL = "POSTGRESQL".equals(getDatabaseName());
		String[] parts = rest.split(isPgSQL ? "/" : ";", 2);
		int colon = parts[0].lastIndexOf(':');
		host = colon == -1 ? parts[0] : parts[0].substring(0, colon);
		port = colon == -1 ? (isPgSQL ? 5432 : 1433) : Integer.parseInt(parts[0].substring(colon + 1));
		if (isPgSQL) {
			dbName = parts.length > 1 ? parts[1].split("\\?")[0] : null;
		} else if (parts.length > 1) {
			for (String param : parts[1].split(";")) {
				if (param.toLowerCase().startsWith("databasename=")) {
					dbName = param.substring(param.indexOf('=') + 1);
				}
			}
		}
	}

	public static DBParamsParser getInstance(File file) throws IOException {
		return new DBParamsParser(file);
	}

	public String getURL() {
		return params.get("url");
	}

	public String getDriverName() {
		return params.get("drivername");
	}

	public String getUserName() {
		return params.get("username");
	}

	public String getPassword() {
		return params.get("password");
	}

	public String getPasswordForBCP() {
		return params.getOrDefault("bcppassword", getPassword());
	}

	public String getDomainName() {
		return params.get("domainname");
	}

	public boolean isGMSAAuthType() {
		return "gMSA".equalsIgnoreCase(params.get("authtype"));
	}

	public String getDbHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDBName() {
		return dbName;
	}

	public String getDatabaseName() {
		return getURL().startsWith("jdbc:postgresql:") ? "POSTGRESQL" : "MSSQL";
	}
}
