// Stand-in for the persistence framework's MetaDataUtil: a table's definition from the live database's column metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

public class MetaDataUtil {
	public static TableDefinition getTableDefinitionByName(String tableName) throws Exception {
		try (Connection conn = PersistenceInitializer.getConnection()) {
			// Only the table of that name in the connection's own schema: the names are matched literally.
			DatabaseMetaData meta = conn.getMetaData();
			String escape = meta.getSearchStringEscape();
			String schema = literal(conn.getSchema(), escape);
			// PostgreSQL keeps unquoted names in lower case, so that form is tried after the name as given.
			for (String name : new String[] { tableName, tableName.toLowerCase() }) {
				TableDefinition tableDefn = new TableDefinition(tableName);
				try (ResultSet rs = meta.getColumns(null, schema, literal(name, escape), null)) {
					while (rs.next()) {
						tableDefn.getColumnNames().add(rs.getString("COLUMN_NAME"));
					}
				}
				if (!tableDefn.getColumnNames().isEmpty()) {
					return tableDefn;
				}
			}
			return null;
		}
	}

	private static String literal(String pattern, String escape) {
		return pattern.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}
}
