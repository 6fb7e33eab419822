/*
 * Callbacks through which XmlParser hands one element's name, attributes and child nodes to an
 * object.
 */
package com.sohu.searchhub.xml;

public interface XmlParsable {
	String getNodeName();

	void handleAttribute(String name, char firstchar, String value);

	int handleNode(String name, char firstchar, String xml, char[] arrays,
			int start, int length);
}
