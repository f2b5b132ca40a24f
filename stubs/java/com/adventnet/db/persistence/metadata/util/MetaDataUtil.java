// Stand-in for the persistence framework's MetaDataUtil: a table's definition from the live database's column metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.ResultSet;

public class MetaDataUtil {
	public static TableDefinition getTableDefinitionByName(String tableName) throws Exception {
		try (Connection conn = PersistenceInitializer.getConnection()) {
			// PostgreSQL keeps unquoted names in lower case, so that form is tried after the name as given.
			for (String name : new String[] { tableName, tableName.toLowerCase() }) {
				TableDefinition tableDefn = new TableDefinition(tableName);
				try (ResultSet rs = conn.getMetaData().getColumns(null, null, name, null)) {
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
}
