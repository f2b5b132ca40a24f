/*
 * Checks the jobs that talk to the database server and its host against the test home: listing
 * tables, reading connection settings, probing ports and the web server, starting and stopping the
 * bundled PostgreSQL, and reading upgrade state. Tests seed BEFailOver, InstalledPatchDetails and
 * SYSTEMSETTINGS through sql and clear them afterwards. The server test restores the home's
 * parameter file and stops the bundled server in finally, because later tests depend on both.
 */
package jdbc;

import static jdbc.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.PersistenceInitializer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ServerJobsTest {

	@Test
	void listsTheTablesOfTheHomeDatabase() throws Exception {
		try (Connection conn = connect()) {
			List<?> tables = util.getAllTablesFromDB(conn);
			// Names come back in lower case, as PostgreSQL stores them, and cstore_stripes is left
			// out.
			assertTrue(tables.containsAll(List.of("befailover", "metatable", "tabledetails", "upgradebackupdetails")), tables.toString());
			assertFalse(tables.contains("cstore_stripes"), "owned by the cstore_fdw extension");
		}
	}

	@Test
	void readsPostgresAndSqlServerSettings() throws Exception {
		Properties pg = util.getDBProps(FileConstants.DBPARAMS_CONF);
		assertEquals("jdbc:postgresql://localhost:5432/backupdb", pg.getProperty("url"));
		// Six derived settings are joined with "/" so that one assertion covers them all; there is
		// no domain for PostgreSQL.
		assertEquals("localhost/5432/backupdb/POSTGRESQL/postgres/false", String.join("/", pg.getProperty("hostName"), pg.getProperty("port"),
				pg.getProperty("dbName"), pg.getProperty("dbServerName"), pg.getProperty("userName"), pg.getProperty("isGMSAAuthType")));
		assertNull(pg.getProperty("domainName"));

		// An SQL Server URL with the instance dbhost\INST and gMSA authentication. It gives
		// isGMSAAuthType true and domain CORP, and empty rather than null user and password.
		write("mssql.conf", "url jdbc:sqlserver://dbhost\\INST:1433;databaseName=backupdb\ndrivername com.microsoft.sqlserver.jdbc.SQLServerDriver\ndomainname CORP\nauthtype gMSA\n");
		Properties ms = util.getDBProps("mssql.conf");
		assertEquals("dbhost\\INST/1433/backupdb/MSSQL/true/CORP", String.join("/", ms.getProperty("hostName"), ms.getProperty("port"),
				ms.getProperty("dbName"), ms.getProperty("dbServerName"), ms.getProperty("isGMSAAuthType"), ms.getProperty("domainName")));
		assertEquals("", ms.getProperty("userName"));
		assertEquals("", ms.getProperty("password"));
	}

	@Test
	void probesAPort() throws Exception {
		int port;
		// Port 0 picks a free port. The probe succeeds while the socket listens and fails once it
		// is closed.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
			assertTrue(util.checkConnection("localhost", port));
			// The instance suffix is cut from the host only when isPPM is set.
			assertFalse(util.checkConnection("localhost\\INST", port), "without isPPM the instance stays in the host");
			System.setProperty("isPPM", "true");
			assertTrue(util.checkConnection("localhost\\INST", port));
		} finally {
			System.clearProperty("isPPM");
		}
		assertFalse(util.checkConnection("localhost", port));
	}

	@Test
	void tellsWhetherTheServerRuns() throws Exception {
		// A web server that answers 200 with no body, standing for a running server.
		HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		web.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
		web.start();
		int down;
		// The port is taken and released, so nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			down = socket.getLocalPort();
		}
		String up = "'localhost','" + web.getAddress().getPort() + "'";
		try (Connection conn = connect()) {
			sql("DELETE FROM BEFailOver", "INSERT INTO BEFailOver (HOSTADDRESS, WEBSERVERPORT, SERVERROLE) VALUES (" + up + ",'PRIMARY')");
			assertTrue(util.isServerRunning(conn));
			sql("DELETE FROM BEFailOver", "INSERT INTO BEFailOver (HOSTADDRESS, WEBSERVERPORT, SERVERROLE) VALUES ('localhost','" + down + "','PRIMARY'), (" + up + ",'STANDBY')");
			// With a PRIMARY row present, an answering STANDBY is enough, even though the
			// PRIMARY's port is closed.
			assertTrue(util.isServerRunning(conn));
			sql("DELETE FROM BEFailOver WHERE SERVERROLE = 'PRIMARY'");
			assertFalse(util.isServerRunning(conn), "no PRIMARY row");
		} finally {
			web.stop(0);
			sql("DELETE FROM BEFailOver");
		}
	}

	@Test
	@Timeout(120)
	void startsAndStopsTheBundledServer() throws Exception {
		// Port 5499 keeps the bundled server apart from the home database; the timeout bounds both
		// start and stop.
		String url = "jdbc:postgresql://localhost:5499/restoredb";
		try {
			util.startDBServer(url);
			assertTrue(CreateWebNmsDB.isDemonstarted);
			DriverManager.getConnection(url, "postgres", "").close();
			util.stopDBServer("POSTGRESQL");
			assertFalse(util.checkConnection("localhost", 5499));

			// A restore also starts the server that the home's settings name, in the background.
			String home = Files.readString(Path.of(FileConstants.DBPARAMS_CONF));
			try {
				// The url line of the home's parameter file is swapped for the test URL, and the
				// original is written back and reloaded in finally so later tests reach the home
				// database.
				write(FileConstants.DBPARAMS_CONF, home.replaceAll("(?m)^url .*", "url " + url));
				util.startDBServer(url, true);
			} finally {
				write(FileConstants.DBPARAMS_CONF, home);
				PersistenceInitializer.loadDBParams();
			}
			assertTrue(CreateWebNmsDB.isDemonstarted);
			DriverManager.getConnection(url, "postgres", "").close();
			util.stopDBServer("POSTGRESQL");
			assertFalse(util.checkConnection("localhost", 5499));
			// Nothing answers on port 1, so the start fails with RestoreException.
			assertThrows(RestoreException.class, () -> util.startDBServer("jdbc:postgresql://localhost:1/restoredb"));
		} finally {
			// Stops the bundled server even after a failure, so no server is left running.
			CreateWebNmsDB.stopPgsqld();
		}
	}

	@Test
	void readsWhetherPostgresIsBundled() throws Exception {
		// The persistence configuration is read for its StartDBServer value.
		String conf = "<persistence-configurations><configuration name=\"StartDBServer\" value=\"%s\"/></persistence-configurations>";
		write(FileConstants.PERSISTENCE_CONF, String.format(conf, "true"));
		assertTrue(util.isBundledPgsql());
		write(FileConstants.PERSISTENCE_CONF, String.format(conf, "false"));
		assertFalse(util.isBundledPgsql());
	}

	@Test
	void readsTheUpgradeState() throws Exception {
		Properties dbProps = util.getDBProps(FileConstants.DBPARAMS_CONF);
		sql("DELETE FROM InstalledPatchDetails", "INSERT INTO InstalledPatchDetails (BUILD_TYPE, STATUS) VALUES ('SP','SUCCESS'), ('QPPM','FAILED')");
		// A FAILED QPPM row leaves the answer true; after a FAILED SP row is added, it is false.
		assertTrue(util.isPreviousUpgradeSuccess(dbProps));
		sql("INSERT INTO InstalledPatchDetails (BUILD_TYPE, STATUS) VALUES ('SP','FAILED'), ('QPPM','SUCCESS')");
		assertFalse(util.isPreviousUpgradeSuccess(dbProps));

		sql("DELETE FROM SYSTEMSETTINGS", "INSERT INTO SYSTEMSETTINGS VALUES ('SQL_VERSION', ' 15 ')");
		// The padded value " 15 " reads as 15; a non-numeric value such as v15 reads as 0.
		assertEquals(15L, util.getInitialSQLversion(dbProps));
		sql("UPDATE SYSTEMSETTINGS SET PROPVAL = 'v15'");
		assertEquals(0L, util.getInitialSQLversion(dbProps));
		// The version query is SQL Server's, so against PostgreSQL it answers 0.
		assertEquals(0L, util.getSQLVersion(dbProps), "the query is SQL Server's");

		// The row is keyed by this host's name, so updateServerRole finds it and stores STANDBY
		// under serverRole.
		sql("DELETE FROM BEFailOver", "INSERT INTO BEFailOver (HOSTADDRESS, SERVERROLE) VALUES ('" + InetAddress.getLocalHost().getHostName() + "', 'STANDBY')");
		Properties prop = new Properties();
		util.updateServerRole(prop);
		assertEquals("STANDBY", prop.getProperty("serverRole"));
		sql("DELETE FROM BEFailOver", "DELETE FROM InstalledPatchDetails", "DELETE FROM SYSTEMSETTINGS");
	}
}
