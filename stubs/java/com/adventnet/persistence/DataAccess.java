// Stand-in for the persistence framework's DataAccess: reads and adds rows over JDBC on the database of database_params.conf.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataAccess {
	public static DataObject get(String tableName, Criteria criteria) throws Exception {
		// Without criteria every row of the table is read.
		DataObject dataObject = new WritableDataObject();
		try (Connection conn = PersistenceInitializer.getConnection();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName)) {
			while (rs.next()) {
				dataObject.addRow(toRow(tableName, rs));
			}
		}
		return dataObject;
	}

	public static DataObject add(DataObject dataObject) throws Exception {
		try (Connection conn = PersistenceInitializer.getConnection()) {
			for (Row row : dataObject.rows) {
				List<String> columns = new ArrayList<>(row.values.keySet());
				String query = "INSERT INTO " + row.tableName + " (" + String.join(",", columns) + ") VALUES (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
				try (PreparedStatement stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
					for (int i = 0; i < columns.size(); i++) {
						stmt.setObject(i + 1, row.values.get(columns.get(i)));
					}
					stmt.executeUpdate();
					// The values the database generated, such as ID, are set on the row.
					try (ResultSet rs = stmt.getGeneratedKeys()) {
						if (rs.next()) {
							row.values.putAll(toRow(row.tableName, rs).values);
						}
					}
				}
			}
		}
		return dataObject;
	}

	private static Row toRow(String tableName, ResultSet rs) throws Exception {
		Row row = new Row(tableName);
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			row.set(md.getColumnLabel(i), rs.getObject(i));
		}
		return row;
	}
}
