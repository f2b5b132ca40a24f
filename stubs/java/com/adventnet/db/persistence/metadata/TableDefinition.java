// Stand-in for the persistence framework's TableDefinition: a table's name and column names.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
	private final String tableName;
	private final List<String> columnNames = new ArrayList<>();

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}
}
