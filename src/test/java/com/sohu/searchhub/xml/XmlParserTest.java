/*
 * Drives XmlParser.parseFromXml with Node, which logs each attribute as name.attribute=value and
 * parses "item" children recursively, returning -2 for any other child. parse copies the text into
 * a char array one element longer than the text and returns the parser's end position followed by
 * the log. A whole document parses to the index of its last char (length - 1), and malformed text
 * gives -1.
 */
package com.sohu.searchhub.xml;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class XmlParserTest {

	/** An element that records what the parser hands it; it takes item children and skips others. */
	static class Node implements XmlParsable {
		final String name;
		final StringBuilder seen;

		Node(String name, StringBuilder seen) {
			this.name = name;
			this.seen = seen;
		}

		public String getNodeName() {
			return name;
		}

		public void handleAttribute(String attribute, char firstchar, String value) {
			seen.append(name).append('.').append(attribute).append('=').append(value).append(' ');
		}

		public int handleNode(String child, char firstchar, String xml, char[] arrays, int start, int length) {
			if (!child.equals("item")) {
				// Returning -2 skips the child together with everything inside it, so the nested
				// item under "other" is never logged.
				return -2;
			}
			// The child is parsed from the same text and array, and its returned end position is
			// passed back to the parser.
			return XmlParser.parseFromXml(new Node("item", seen), xml, arrays, start, length, false);
		}
	}

	static String parse(String xml) {
		StringBuilder seen = new StringBuilder();
		char[] arrays = Arrays.copyOf(xml.toCharArray(), xml.length() + 1);
		int end = XmlParser.parseFromXml(new Node("doc", seen), xml, arrays, 0, xml.length(), false);
		return end + " " + seen.toString().trim();
	}

	@Test
	public void parsesAttributesAndChildrenAndSkipsUnknownChildren() {
		String xml = "<?xml version=\"1.0\"?>\n<doc name=\"d\" empty=\"\">\n <item id=\"1\"/>"
				+ "<other a=\"x\"><item id=\"hidden\"/></other><item id=\"2\"><item id=\"3\" /></item></doc>";
		// The empty attribute produces no log entry, and items are logged in document order,
		// including the nested item 3.
		assertEquals((xml.length() - 1) + " doc.name=d item.id=1 item.id=2 item.id=3", parse(xml));
	}

	@Test
	public void aOneLetterChildIsNamedByItsLetter() {
		String xml = "<doc><b x=\"1\"><item id=\"hidden\"/></b><item id=\"2\"/></doc>";
		// The one-letter child "b" is skipped with its contents, just like any other child that is
		// not an item.
		assertEquals((xml.length() - 1) + " item.id=2", parse(xml));
	}

	@Test
	public void malformedTextGivesMinusOne() {
		// Malformed cases: an unclosed item, bare text content, a root not named "doc", an
		// unquoted value, and an unterminated tag.
		assertEquals("-1", parse("<doc><item id=\"1\"></doc>").split(" ")[0]);
		assertEquals("-1", parse("<doc>text</doc>").split(" ")[0]);
		assertEquals("-1", parse("<other/>").split(" ")[0]);
		assertEquals("-1", parse("<doc id=1/>").split(" ")[0]);
		assertEquals("-1", parse("<doc id=\"1\"").split(" ")[0]);
	}

	@Test
	public void contentStringUnwrapsCdata() {
		// CDATA wrapping is removed, an empty CDATA gives an empty string, and plain text is
		// returned unchanged.
		assertEquals("a<b>", XmlParser.getContentString("<![CDATA[a<b>]]>"));
		assertEquals("", XmlParser.getContentString("<![CDATA[]]>"));
		assertEquals("plain", XmlParser.getContentString("plain"));
	}
}
