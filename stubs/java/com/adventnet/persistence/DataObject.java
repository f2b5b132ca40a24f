// Stand-in for the persistence framework's DataObject: rows of one or more tables.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class DataObject {
	final List<Row> rows = new ArrayList<>();

	public void addRow(Row row) {
		rows.add(row);
	}

	public void append(DataObject dataObject) {
		rows.addAll(dataObject.rows);
	}

	public int size(String tableName) {
		return (int) rows.stream().filter(row -> row.tableName.equalsIgnoreCase(tableName)).count();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public List<Row> getRows() {
		return rows;
	}
}
