/*
 * Checks how the backup finds and describes tables: from the schema file, from TableDetails and
 * MetaTable, from the data dictionary and live columns, and among cstore foreign tables. It also
 * checks the missing-table rule and the validation of dynamic table names. Each test seeds its
 * rows or tables through sql and removes them, in finally where a failure would leave tables
 * behind.
 */
package jdbc;

import static jdbc.TestHome.*;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TableJobsTest {

	@Test
	void readsTablesAndDynamicDefinitionsFromTheSchemaFile() throws Exception {
		// CREATE TABLE is found in any case. Tables inside the STATS and STRING blocks aren't
		// listed; their column lists become STATSDATA_FIELDS and STRINGDATA_FIELDS with line
		// breaks and the spaces after them removed, so "(POLLID BIGINT,\n INSTANCE VARCHAR(255))"
		// becomes "(POLLID BIGINT,INSTANCE VARCHAR(255))".
		write("DatabaseSchema.conf", "create table Foo(a int, b int)\nCREATE TABLE Bar (\n x int\n);\n<STATS>\nCREATE TABLE STATSDATA (POLLID BIGINT,\n INSTANCE VARCHAR(255))\n</STATS>\n"
				+ "<STRING>\nCREATE TABLE STRINGDATA(POLLID BIGINT,\nVAL VARCHAR(100))\n</STRING>\n");
		Set<String> tables = new HashSet<>();
		Map<String, String> defs = util.getTablesFromDataBaseSchema("DatabaseSchema.conf", tables);
		assertEquals(Set.of("Foo", "Bar"), tables);
		assertEquals(Map.of("STATSDATA_FIELDS", "(POLLID BIGINT,INSTANCE VARCHAR(255))", "STRINGDATA_FIELDS", "(POLLID BIGINT,VAL VARCHAR(100))"), defs);

		Set<String> dynamic = new HashSet<>();
		// STATSDATA12 and StringData3, a family name in any case followed by digits, count as
		// dynamic and get their family's fields; STATSDATA_HOURLY and Foo don't count.
		Map<?, ?> dynDefs = util.getDynamicTablesFromDB(List.of("STATSDATA12", "StringData3", "STATSDATA_HOURLY", "Foo"), dynamic, defs);
		assertEquals(Set.of("STATSDATA12", "StringData3"), dynamic);
		assertEquals(Map.of("STATSDATA12", defs.get("STATSDATA_FIELDS"), "StringData3", defs.get("STRINGDATA_FIELDS")), dynDefs);
		// A missing schema file is a BackupException, not an empty result.
		assertThrows(BackupException.class, () -> util.getTablesFromDataBaseSchema("missing.conf", tables));
	}

	@Test
	void listsServerTablesInOrder() throws Exception {
		// The rows are table name, order number and template flag. The T9 tables must come back as
		// T9A and then T9B, ordered by number, not by insert order. T9Tmpl, T9Lookup (listed in
		// FAMetaTable) and T9MetaTable are left out, while MetaTable and ConfMetaTable stay.
		sql("DELETE FROM TableDetails WHERE TABLE_NAME LIKE 'T9%' OR TABLE_NAME = 'ConfMetaTable'", "DELETE FROM FAMetaTable",
				"INSERT INTO TableDetails VALUES ('T9B', 102, false), ('T9A', 101, false), ('T9Tmpl', 103, true), ('T9Lookup', 104, false), ('T9MetaTable', 105, false), ('ConfMetaTable', 106, false)",
				"INSERT INTO FAMetaTable VALUES ('T9Lookup')");
		try (Connection conn = connect()) {
			List<String> tables = new ArrayList<String>(util.getAllMickyTables(conn, "POSTGRESQL"));
			assertEquals(List.of("T9A", "T9B"), tables.stream().filter(t -> t.startsWith("T9")).collect(Collectors.toList()));
			assertTrue(tables.containsAll(List.of("MetaTable", "ConfMetaTable")));
		}
		sql("DELETE FROM TableDetails WHERE TABLE_NAME LIKE 'T9%' OR TABLE_NAME = 'ConfMetaTable'", "DELETE FROM FAMetaTable");
	}

	@Test
	void namesDynamicTablesFromMetaTable() throws Exception {
		// MetaTable rows are table name and family. The expected set shows each rule: Arch1 is
		// kept as it is, A2 becomes IFRAW_A2, A3 becomes both IFHCHOURLYRATE_A3 and
		// IFHCHOURLYSUM_A3, CpuData_7 stays, and _9 becomes Mem_9.
		sql("DELETE FROM MetaTable", "INSERT INTO MetaTable VALUES ('Arch1', 'STATSDATA_HOURLY'), ('A2', 'IfRaw'), ('A3', 'IfHCHourly'), ('CpuData_7', 'CpuData'), ('_9', 'Mem')");
		Set<String> dynamic = new HashSet<>();
		try (Connection conn = connect()) {
			util.getDynamicTablesFromMetaTableNew(conn, dynamic);
		}
		assertEquals(Set.of("Arch1", "IFRAW_A2", "IFHCHOURLYRATE_A3", "IFHCHOURLYSUM_A3", "CpuData_7", "Mem_9"), dynamic);
		sql("DELETE FROM MetaTable");
	}

	@Test
	void dropsOrRefusesTablesMissingFromTheDatabase() throws Exception {
		ArrayList<String> dbTables = new ArrayList<>(List.of("A", "b"));
		Set<String> tables = new HashSet<>(Set.of("a", "B", "gone"));
		// Names match ignoring case, so a and B stay. Without the strict flag, gone is dropped
		// silently.
		util.checkTablesinDB(dbTables, tables, false);
		assertEquals(Set.of("a", "B"), tables);
		tables.add("lost");
		// With the strict flag, a missing table throws, and lost is still removed from the set.
		assertThrows(BackupException.class, () -> util.checkTablesinDB(dbTables, tables, true));
		assertEquals(Set.of("a", "B"), tables);
	}

	@Test
	void readsColumnsFromTheDataDictionaryBeforeTheLiveTable() throws Exception {
		// The dictionary's column list for CFTableList takes precedence over the live table.
		File dd = write(FileConstants.DATA_DICTIONARY_XML, "<?xml version=\"1.0\"?>\n<!DOCTYPE data-dictionary SYSTEM \"data-dictionary.dtd\">\n"
				+ "<data-dictionary name=\"test\"><table name=\"CFTableList\"><column name=\"TABLE_ID\"/><column name=\"TABLE_NAME\"/></table></data-dictionary>\n");
		// In SQL LIKE, "_" matches any one character, so a pattern cpudata_1 would also match
		// cpudata11; cpudata_1 must still get only its own columns.
		sql("CREATE TABLE IF NOT EXISTS cpudata_1 (pollid INT, val INT)", "CREATE TABLE IF NOT EXISTS cpudata11 (ttime INT)");
		try (Connection conn = connect()) {
			Map<String, Properties> columns = util.getAllMickyTablesColumns(conn, List.of("CFTableList", "BEFailOver", "cpudata_1"));
			assertEquals("TABLE_ID,TABLE_NAME", columns.get("CFTableList").getProperty("columns"));
			// Columns read from the live table come in lower case, in this order.
			assertEquals("hostaddress,serverrole,webserverport", columns.get("BEFailOver").getProperty("columns"));
			assertEquals("pollid,val", columns.get("cpudata_1").getProperty("columns"), "not the columns of cpudata11");
			// The same file, parsed from its URL, gives CFTableList with both columns.
			TableDefinition def = util.getDataDictionary(dd.toURI().toURL()).getTableDefinitions().get(0);
			assertEquals("CFTableList" + List.of("TABLE_ID", "TABLE_NAME"), def.getTableName() + def.getColumnNames());
		} finally {
			dd.delete();
			sql("DROP TABLE cpudata_1, cpudata11");
		}
	}

	@Test
	void findsTheCstoreTablesToBackUp() throws Exception {
		// Foreign tables on cstore_server, matched against the MetaTable rows below.
		String[] foreign = { "interfaceinventory", "ifhchourlysum_a1", "ifhchourlyrate_a1", "elementavailabilityhourlye1", "statsdatasum_excluded" };
		for (String table : foreign) {
			sql("CREATE FOREIGN TABLE IF NOT EXISTS " + table + " (id INT) SERVER cstore_server");
		}
		sql("DELETE FROM MetaTable", "INSERT INTO MetaTable VALUES ('A1', 'IfHCHourly'), ('E1', 'ElementAvailabilityHourly'), ('StatsdataSum_Excluded', 'StatsdataSumHourly'), ('A2', 'IfRaw')");
		try (Connection conn = connect()) {
			assertTrue(util.isCstoreExtensionPresentInDB(conn));
			assertEquals(Set.of("cstore_stripes"), util.getCstoreExtensionOwnedTablesFromDB(conn));
			// Names come back in mixed case. InterfaceInventory is always included, A1 gives SUM
			// and RATE tables, and E1 gives ElementAvailabilityHourlyE1. StatsdataSum_Excluded is
			// left out despite its foreign table, and A2 has no foreign table.
			assertEquals(Set.of("InterfaceInventory", "IfHCHourlySUM_A1", "IfHCHourlyRATE_A1", "ElementAvailabilityHourlyE1"), util.getOpmCstoreTablesForBackup(conn));
		} finally {
			sql("DELETE FROM MetaTable", "DROP FOREIGN TABLE " + String.join(",", foreign));
		}
	}

	@Test
	void refusesUnsafeDynamicTableNamesAndFields() {
		// Only a plain name and one parenthesized list of column definitions pass. A second
		// statement, a quoted default, a second list and a parenthesis in the name each fail.
		assertTrue(util.isValidTableNameAndFields("StatsData1", "(POLLID BIGINT NOT NULL,INSTANCE VARCHAR(255))"));
		assertFalse(util.isValidTableNameAndFields("T", "(a int);DROP TABLE x;(b int)"));
		assertFalse(util.isValidTableNameAndFields("T", "(a varchar(5) default 'x')"));
		assertFalse(util.isValidTableNameAndFields("T", "(a int)(b int)"));
		assertFalse(util.isValidTableNameAndFields("T(1", "(a int)"));
	}
}
