// Stand-in for the persistence framework's ConfigurationParser: the values of persistence-configuration.xml (<configuration name="..." value="..."/>).
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {
	private Map<String, String> values = new HashMap<>();

	public ConfigurationParser(String fileName) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getElementsByTagName("configuration");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			values.put(element.getAttribute("name"), element.getAttribute("value"));
		}
	}

	public String getConfigurationValue(String name) {
		return values.get(name);
	}
}
