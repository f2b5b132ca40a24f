/*
 * Prints every table the database reports, then the server tables that getAllMickyTables selects,
 * and passes those to writeTableNamesToFile. The Properties object carries the inputs tablesList
 * and dynTables in, and comes back holding the written file under tablesTxtFile, so it is read
 * again afterwards.
 */
package jdbc;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Example: run from the server home, it lists the tables of the database that
 * conf/database_params.conf names and writes the table list file that a backup holds.
 */
public class BackupTablesExample {

	public static void main(String[] args) throws Exception {
		BackupDBUtil util = BackupDBUtil.getInstance();
		Properties dbProps = util.getDBProps(FileConstants.DBPARAMS_CONF);
		// The connection closes when the block ends, also after a failure.
		try (Connection conn = BackupRestoreCommonUtil.getInstance().getConnection(dbProps)) {
			System.out.println("Tables in " + dbProps.getProperty("dbName") + ": " + util.getAllTablesFromDB(conn));
			Set<String> serverTables = util.getAllMickyTables(conn, dbProps.getProperty("dbServerName"));
			System.out.println("Server tables from TableDetails: " + serverTables);

			Properties prop = new Properties();
			prop.put("tablesList", serverTables);
			// An empty dynamic set puts every table under the plain table entry of the file.
			prop.put("dynTables", new HashSet<String>());
			util.writeTableNamesToFile("tables.txt", prop);
			System.out.println("Table list written to " + ((File) prop.get("tablesTxtFile")).getAbsolutePath());
		}
	}
}
