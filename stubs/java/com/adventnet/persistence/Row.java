// Stand-in for the persistence framework's Row: one row of a table, its column names upper-cased.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
	final String tableName;
	final Map<String, Object> values = new LinkedHashMap<>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public void set(String columnName, Object value) {
		values.put(columnName.toUpperCase(), value);
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase());
	}

	public String getTableName() {
		return tableName;
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
