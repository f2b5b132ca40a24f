// Stand-in for the server framework's XMLDataWriter: writes an XMLNode tree to a file as XML.
package com.adventnet.nms.util;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDataWriter {
	public XMLDataWriter(String fileName, XMLNode root) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(toElement(doc, root));
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
	}

	private Element toElement(Document doc, XMLNode node) {
		Element element = doc.createElement(node.nodeName);
		for (Map.Entry<String, String> attribute : node.attributes.entrySet()) {
			element.setAttribute(attribute.getKey(), attribute.getValue());
		}
		for (XMLNode child : node.children) {
			element.appendChild(toElement(doc, child));
		}
		return element;
	}
}
