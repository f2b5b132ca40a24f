// Stand-in for the server framework's XMLNode: an element with attributes and child nodes.
package com.adventnet.nms.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLNode {
	String nodeName;
	int nodeType;
	Map<String, String> attributes = new LinkedHashMap<>();
	List<XMLNode> children = new ArrayList<>();

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public void setAttribute(String name, String value) {
		// A null value is left out of the element.
		if (value != null) {
			attributes.put(name, value);
		}
	}

	public void addChildNode(XMLNode node) {
		children.add(node);
	}
}
