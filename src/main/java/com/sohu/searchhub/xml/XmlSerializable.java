/*
 * Writes an object's XML form into a StringBuilder and returns a boolean.
 */
package com.sohu.searchhub.xml;

public interface XmlSerializable {
	boolean serializeToXml(StringBuilder sb);
}
