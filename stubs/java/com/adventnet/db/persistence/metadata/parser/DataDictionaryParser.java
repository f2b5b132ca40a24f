// Stand-in for the persistence framework's DataDictionaryParser: reads <table name=""><column name=""/></table> elements.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionaryParser {
	private final Document document;
	private final DataDictionary dataDictionary = new DataDictionary();

	public DataDictionaryParser(Document document, String url) {
		this.document = document;
	}

	public void parseDocument() {
		NodeList tables = document.getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element table = (Element) tables.item(i);
			TableDefinition tableDefn = new TableDefinition(table.getAttribute("name"));
			NodeList columns = table.getElementsByTagName("column");
			for (int j = 0; j < columns.getLength(); j++) {
				tableDefn.getColumnNames().add(((Element) columns.item(j)).getAttribute("name"));
			}
			dataDictionary.getTableDefinitions().add(tableDefn);
		}
	}

	public DataDictionary getDataDictionary() {
		return dataDictionary;
	}
}
