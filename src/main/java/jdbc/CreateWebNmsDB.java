/*
 * main pairs up its arguments and probes the server through its maintenance database. When that
 * fails, it runs bin/startPgSQL.sh under the home and probes again, then creates the database if
 * asked. The outcome goes into the public isDemonstarted flag, which EXIT turns into the exit
 * code. main also records the pgsql directory that stopPgsqld later uses. Failures inside main are
 * logged, never thrown.
 */
package jdbc;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes sure the PostgreSQL server of URL accepts connections, starting the bundled one of
 * NMS_HOME/pgsql when it is down, and creates URL's database when CREATE_DB is true.
 * Arguments are name/value pairs: NMS_HOME, URL, CREATE_DB, EXIT.
 */
public class CreateWebNmsDB {

	/**
	 * False after every failed run: main resets it and sets it only after a connection worked and
	 * any requested creation finished. Callers read it after main returns.
	 */
	public static boolean isDemonstarted = false;
	/**
	 * Null until main runs; stopPgsqld falls back to ./pgsql then.
	 */
	private static String pgsqlHome = null;
	private static Logger logger = Logger.getLogger("BACKUPDB");

	public static void main(String[] args) {
		Map<String, String> params = new HashMap<String, String>();
		// Arguments pair up as name then value. A trailing name without a value is dropped, and a
		// repeated name keeps its last value.
		for (int i = 0; i + 1 < args.length; i += 2) {
			params.put(args[i], args[i + 1]);
		}
		File home = new File(params.getOrDefault("NMS_HOME", ".")).getAbsoluteFile();
		pgsqlHome = home + File.separator + "pgsql";
		String url = params.get("URL");
		// The static flag outlives a run, so each call of main in the same JVM starts from false.
		isDemonstarted = false;
		try {
			DBParamsParser dbpp = DBParamsParser.getInstance(new File(home, FileConstants.DBPARAMS_CONF));
			// The server's maintenance database "postgres" takes the place of URL's database,
			// which may not exist yet.
			String serverUrl = url.substring(0, url.lastIndexOf('/') + 1) + "postgres";
			String dbName = url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
			Connection conn = connect(serverUrl, dbpp);
			if (conn == null) {
				// The start script waits, bounded, until the server accepts connections.
				String port = serverUrl.replaceAll(".*://[^:/]*:(\\d+)/.*", "$1");
				Process p = new ProcessBuilder("sh", home + File.separator + "bin" + File.separator + "startPgSQL.sh", pgsqlHome, port).inheritIO().start();
				p.waitFor();
				conn = connect(serverUrl, dbpp);
			}
			if (conn != null) {
				try {
					if (Boolean.parseBoolean(params.get("CREATE_DB"))) {
						createDB(conn, dbName);
					}
				} finally {
					// Closed even when createDB throws; that exception then reaches the catch, so
					// the flag stays false.
					conn.close();
				}
				isDemonstarted = true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while starting the database server.", ex);
		}
		if (Boolean.parseBoolean(params.get("EXIT"))) {
			// Exit code 0 when the server was reached and set up, else 1. Without EXIT, the JVM
			// keeps running.
			System.exit(isDemonstarted ? 0 : 1);
		}
	}

	/**
	 * Any failure, refused connection and bad credentials alike, becomes null, so main can fall
	 * back to the start script. Only the URL is logged, at FINE.
	 */
	private static Connection connect(String url, DBParamsParser dbpp) {
		try {
			return DriverManager.getConnection(url, dbpp.getUserName(), dbpp.getPassword());
		} catch (Exception ex) {
			logger.log(Level.FINE, "Database server not reachable at " + url);
			return null;
		}
	}

	private static void createDB(Connection conn, String dbName) throws Exception {
		// The pg_database catalog is checked first, so an existing database is left alone and
		// CREATE_DB can be passed on every start.
		try (PreparedStatement stmt = conn.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
			stmt.setString(1, dbName);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return;
				}
			}
		}
		// Embedded quotes are doubled to keep the name one identifier: a name a"b is sent as
		// "a""b".
		try (Statement stmt = conn.createStatement()) {
			// A database name can't be a parameter: it is quoted as an identifier.
			stmt.executeUpdate("CREATE DATABASE \"" + dbName.replace("\"", "\"\"") + "\"");
		}
		logger.log(Level.INFO, "Created database " + dbName);
	}

	public static void stopPgsqld() throws Exception {
		// The stop script sits in bin under the parent of the pgsql directory, the same bin main
		// starts from. The call blocks until the script exits and ignores its exit code.
		String home = pgsqlHome != null ? pgsqlHome : new File("pgsql").getAbsolutePath();
		File script = new File(new File(home).getParentFile(), "bin" + File.separator + "stopPgSQL.sh");
		new ProcessBuilder("sh", script.getPath(), home).inheritIO().start().waitFor();
	}
}
