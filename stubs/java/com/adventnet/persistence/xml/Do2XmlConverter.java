// Stand-in for the persistence framework's Do2XmlConverter: writes a DataObject as XML, an element a row named after its table; the output is always indented.
package com.adventnet.persistence.xml;

import com.adventnet.nms.util.XMLDataWriter;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;

public class Do2XmlConverter {
	public static void transform(DataObject dataObject, String fileName, boolean indent) throws Exception {
		XMLNode root = new XMLNode();
		root.setNodeName("data-object");
		root.setNodeType(1);
		for (Row row : dataObject.getRows()) {
			XMLNode node = new XMLNode();
			node.setNodeName(row.getTableName());
			node.setNodeType(1);
			for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
				// XMLNode leaves out null values.
				node.setAttribute(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
			}
			root.addChildNode(node);
		}
		new XMLDataWriter(fileName, root);
	}
}
