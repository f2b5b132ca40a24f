/*
 * Test helpers: a JDBC connection built by passing FileConstants.DBPARAMS_CONF to util.getDBProps,
 * SQL statements run in order on one connection, and files written or read by path.
 */
package jdbc;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

/** The tests' access to the server home (their working directory) and its database. */
class TestHome {
	static final BackupDBUtil util = BackupDBUtil.getInstance();

	static Connection connect() throws Exception {
		return BackupRestoreCommonUtil.getInstance().getConnection(util.getDBProps(FileConstants.DBPARAMS_CONF));
	}

	/**
	 * The first statement that throws stops the rest, and the statements already run are not
	 * undone here.
	 */
	static void sql(String... statements) throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	/**
	 * The path is made absolute so that getParentFile is not null for a bare name such as "a.txt";
	 * any existing content is replaced.
	 */
	static File write(String fileName, String text) throws Exception {
		File file = new File(fileName).getAbsoluteFile();
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	static Properties load(String fileName) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(fileName)) {
			props.load(in);
		}
		return props;
	}
}
