/*
 * Checks the files and rows a backup writes, through the shared util and the connect, sql, write
 * and load helpers imported statically from TestHome. Each test seeds the tables it needs through
 * sql and runs one util method against the home database or relative paths in the working
 * directory. It then reads the result back. Most tests clear their tables afterwards so the next
 * test starts from empty ones.
 */
package jdbc;

import static jdbc.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class BackupWritingTest {

	@Test
	void namesTheBackupFile() {
		// A name must match the whole pattern: the prefix for the backup kind and database, then
		// non-digits, one or two digits, an underscore, six digits and the fixed trailing number.
		assertTrue(util.getFileName("configdata", "POSTGRESQL").matches("ConfigData_Pgsql_\\D+\\d{1,2}_\\d{6}_128100"));
		assertTrue(util.getFileName("full", "MSSQL").matches("Backup_Mssql_\\D+\\d{1,2}_\\d{6}_128100"));
		assertEquals(".7z", util.getExtension());
	}

	@Test
	void writesTheTableList() throws Exception {
		Properties prop = new Properties();
		// The LinkedHashSet keeps the order, so TABLES is exactly "A,B,". STATSDATA1 appears in
		// both inputs but is written only under DYNAMIC_TABLES, and every name is followed by a
		// comma, the last one too.
		prop.put("tablesList", new LinkedHashSet<>(List.of("A", "STATSDATA1", "B")));
		prop.put("dynTables", Set.of("STATSDATA1"));
		util.writeTableNamesToFile("tables.txt", prop);
		Properties written = load("tables.txt");
		assertEquals("A,B,", written.getProperty("TABLES"));
		assertEquals("STATSDATA1,", written.getProperty("DYNAMIC_TABLES"));
		// The written file comes back in the same Properties as a relative File.
		assertEquals(new File("tables.txt"), prop.get("tablesTxtFile"));
	}

	@Test
	void writesTheDynamicTablesXml() throws Exception {
		Map<String, String> tables = new LinkedHashMap<>();
		tables.put("STATSDATA1", "(POLLID BIGINT)");
		// A null definition still gives a TABLE element, only without a Fields attribute.
		tables.put("STRINGDATA2", null);
		util.writeDynTablesToXml("dyn.xml", tables, "POSTGRESQL");
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("dyn.xml")).getDocumentElement();
		assertEquals("POSTGRESQL", ((Element) root.getElementsByTagName("DATABASE").item(0)).getAttribute("Name"));
		NodeList nodes = root.getElementsByTagName("TABLE");
		assertEquals(2, nodes.getLength());
		Element stats = (Element) nodes.item(0), string = (Element) nodes.item(1);
		// Name and Fields are joined so that one assertion checks both.
		assertEquals("STATSDATA1(POLLID BIGINT)", stats.getAttribute("Name") + stats.getAttribute("Fields"));
		assertEquals("STRINGDATA2", string.getAttribute("Name"));
		assertFalse(string.hasAttribute("Fields"));
	}

	@Test
	void writesTheCustomFieldDefinitions() throws Exception {
		// With both tables empty, nothing is written: no keys in prop and no conf/OpUtils
		// directory.
		sql("DELETE FROM CFColumnList", "DELETE FROM CFTableList");
		Properties prop = new Properties();
		util.createOpUtilsCustomFieldsToXml(prop, "cf-empty");
		assertTrue(prop.isEmpty());
		assertFalse(new File("cf-empty/conf/OpUtils").exists());

		sql("INSERT INTO CFTableList VALUES (1, 'SwitchPorts', 'Switch ports')", "INSERT INTO CFColumnList VALUES (5, 1, 'Owner', 'CHAR')");
		util.createOpUtilsCustomFieldsToXml(prop, "cf");
		// Both XML files go under conf/OpUtils of the given base directory, and their File objects
		// go back into prop.
		assertEquals(new File("cf/conf/OpUtils/CustomColumnDetails.xml"), prop.get("oputilsCustomColumns"));
		assertEquals(new File("cf/conf/OpUtils/CustomTableDetails.xml"), prop.get("oputilsCustomTables"));
		assertTrue(Files.readString(((File) prop.get("oputilsCustomColumns")).toPath()).contains("COLUMN_NAME=\"Owner\""));
		assertTrue(Files.readString(((File) prop.get("oputilsCustomTables")).toPath()).contains("DISPLAY_NAME=\"Switch ports\""));
		sql("DELETE FROM CFColumnList", "DELETE FROM CFTableList");
	}

	@Test
	void backsUpTheSchemaTablesAsJson() throws Exception {
		sql("DELETE FROM DTTableDetails", "DELETE FROM DTColumnDetails");
		// Empty tables give no JSON file at all.
		util.doConfFWSchemaBackup(new Properties(), "dt-empty", false);
		assertFalse(new File("dt-empty/conf/OpManager/DTTableDetails.json").exists());

		sql("INSERT INTO DTTableDetails VALUES (1, 'Dev', 'Devices')", "INSERT INTO DTColumnDetails VALUES (10, 1, 'NAME', 'VARCHAR')");
		util.doConfFWSchemaBackup(new Properties(), "dt", false);
		// The JSON holds one array per table, named after it, with each row as an object keyed by
		// column name.
		JSONObject json = new JSONObject(Files.readString(new File("dt/conf/OpManager/DTTableDetails.json").toPath()));
		assertEquals("Dev", json.getJSONArray("DTTableDetails").getJSONObject(0).getString("TABLE_NAME"));
		assertEquals("NAME", json.getJSONArray("DTColumnDetails").getJSONObject(0).getString("COLUMN_NAME"));
		sql("DELETE FROM DTTableDetails", "DELETE FROM DTColumnDetails");
	}

	@Test
	void storesTheBackupPassword() throws Exception {
		String first = util.storeBackupDetails("pw-1");
		String second = util.storeBackupDetails("pw-2");
		// Every call stores a new row and returns its ID as a numeric string, so two calls must
		// give different IDs.
		assertNotEquals(first, second);
		try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery("SELECT BACKUP_PASSWORD FROM UpgradeBackupDetails WHERE ID = " + Long.parseLong(first))) {
			assertTrue(rs.next());
			assertEquals("pw-1", rs.getString(1));
		}
	}

	@Test
	void trimsLongInstanceNames() throws Exception {
		// The 300-character name keeps its first 100 and last 152 characters, with "..." in place
		// of the middle 48, which gives 255 characters. The table is found through its MetaTable
		// row of type STATSDATA_HOURLY, and "short" stays as it was.
		String longName = "a".repeat(100) + "b".repeat(48) + "c".repeat(152);
		sql("DROP TABLE IF EXISTS StatsHourly_T21", "CREATE TABLE StatsHourly_T21 (POLLID BIGINT, INSTANCE VARCHAR(1000), TTIME BIGINT)",
				"INSERT INTO StatsHourly_T21 VALUES (1, '" + longName + "', 10), (2, 'short', 10)",
				"DELETE FROM MetaTable", "INSERT INTO MetaTable VALUES ('StatsHourly_T21', 'STATSDATA_HOURLY')");
		try (Connection conn = connect()) {
			util.doInstanceTrimInStatsTable(conn, "POSTGRESQL");
			ResultSet rs = conn.createStatement().executeQuery("SELECT INSTANCE FROM StatsHourly_T21 ORDER BY POLLID");
			rs.next();
			assertEquals("a".repeat(100) + "..." + "c".repeat(152), rs.getString(1));
			rs.next();
			assertEquals("short", rs.getString(1));
		} finally {
			// The table is dropped even when an assertion fails.
			sql("DROP TABLE StatsHourly_T21", "DELETE FROM MetaTable");
		}
	}

	@Test
	void copiesFilesAndFolders() throws Exception {
		write("src/f.txt", "new");
		write("src/sub/g.txt", "g");
		write("dst/f.txt", "old");
		// Without overwrite, an existing dst/f.txt keeps "old" while the missing sub/g.txt is
		// still copied; with overwrite, it gets "new".
		util.copyDirectory("src", "dst", false);
		assertEquals("old", Files.readString(new File("dst/f.txt").toPath()));
		assertEquals("g", Files.readString(new File("dst/sub/g.txt").toPath()));
		util.copyDirectory("src", "dst", true);
		assertEquals("new", Files.readString(new File("dst/f.txt").toPath()));
		// A write that fails, here on a full device, fails the copy.
		File full = Files.createTempDirectory("full").toFile();
		// On Linux, a link to /dev/full makes each write fail with no space left, and
		// copyDirectory reports that as a BackupException.
		Files.createSymbolicLink(new File(full, "f.txt").toPath(), new File("/dev/full").toPath());
		assertThrows(BackupException.class, () -> util.copyDirectory("src", full.getPath(), true));

		// copyFile creates the missing parent folders deep/er.
		util.copyFile("src/f.txt", "deep/er/f.txt");
		assertEquals("new", Files.readString(new File("deep/er/f.txt").toPath()));

		File base = Files.createTempDirectory("tmp").toFile();
		// Each call returns the next unused numbered folder, temp1 and then temp2, so the first
		// call must leave temp1 behind.
		assertEquals(new File(base, "temp1"), util.getTempDir(base.getPath()));
		assertEquals(new File(base, "temp2"), util.getTempDir(base.getPath()));
	}
}
