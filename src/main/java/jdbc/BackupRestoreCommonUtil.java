/*
 * Shared helpers for the backup and restore code, kept on one lazily created instance.
 * getConnection opens JDBC connections from a settings Properties. getServerRole takes its
 * settings from BackupDBUtil and its connection from getConnection, and turns any failure into a
 * null answer. isAzureDB decides from the configured host name alone, without touching the
 * database.
 */
package jdbc;

import com.adventnet.nms.util.FileConstants;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupRestoreCommonUtil {

	/**
	 * Created on the first getInstance call; getInstance is synchronized, so concurrent first
	 * calls still get the same instance.
	 */
	private static BackupRestoreCommonUtil util = null;
	private Logger logger = Logger.getLogger("BACKUPDB");

	private BackupRestoreCommonUtil() {
	}

	public static synchronized BackupRestoreCommonUtil getInstance() {
		if (util == null) {
			util = new BackupRestoreCommonUtil();
		}
		return util;
	}

	/**
	 * Opens a connection from the driverName, url, userName and password entries that
	 * BackupDBUtil.getDBProps sets.
	 */
	Connection getConnection(Properties dbProps) throws Exception {
		// Loading the class registers a driver that doesn't register itself with DriverManager; a
		// missing driverName entry fails here with an exception.
		Class.forName(dbProps.getProperty("driverName"));
		return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"), dbProps.getProperty("password"));
	}

	/**
	 * This machine's role in BEFailOver, looked up by its host name or address. Null when there
	 * is no such row or the database can't be read.
	 */
	String getServerRole() {
		Properties dbProps = BackupDBUtil.getInstance().getDBProps(FileConstants.DBPARAMS_CONF);
		// The three parameters cover the forms a row may store the host under: short name, fully
		// qualified name and IP address. When several rows match, the first row the database
		// returns decides.
		try (Connection conn = getConnection(dbProps);
			 PreparedStatement stmt = conn.prepareStatement("select SERVERROLE from BEFailOver where HOSTADDRESS IN (?,?,?)")) {
			InetAddress localHost = InetAddress.getLocalHost();
			stmt.setString(1, localHost.getHostName());
			stmt.setString(2, localHost.getCanonicalHostName());
			stmt.setString(3, localHost.getHostAddress());
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception ex) {
			logger.log(Level.FINE, "Exception while reading the server role.", ex);
			return null;
		}
	}

	/**
	 * True only when hostName ends, ignoring case, in the Azure SQL Database host suffix; a
	 * missing hostName gives false.
	 */
	boolean isAzureDB(Properties dbProps) {
		String hostName = dbProps.getProperty("hostName");
		return hostName != null && hostName.toLowerCase().endsWith(".database.windows.net");
	}
}
