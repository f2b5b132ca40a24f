// Stand-in for the persistence framework's DataDictionary: the table definitions of a data-dictionary file.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {
	private final List<TableDefinition> tableDefinitions = new ArrayList<>();

	public List<TableDefinition> getTableDefinitions() {
		return tableDefinitions;
	}
}
