/*
 * Reads one XML element from a char array and reports its attributes and children to an
 * XmlParsable. parseFromXml reads the start tag and its quoted attributes, then loops over child
 * tags until the closing tag named by getNodeName(). Each child goes to handleNode, which returns
 * the index where that child ends. The xml string and the char array are read side by side, so
 * their positions must match. The result is the index of the element's final '>', or -1 on
 * failure.
 */
package com.sohu.searchhub.xml;

import com.sohu.searchhub.log.LoggerHelper;

public class XmlParser {
	static XmlParser instance = new XmlParser();

	public static int parseFromXml(XmlParsable obj, String xml, char[] arrays,
			int start, int length, boolean contentOnly) {
		// charAt maps any index outside 0..length-1 to '\0', which every scan loop treats as the
		// end of input.
		if (start < 0 || length >= arrays.length)
			return -1;

		char c;
		int begin = start;
		int last = -1;
		boolean t1_valid = false;
		boolean t1_inattribute = false;
		boolean t1_selfclosed = false;
		int pos = start;

		if (!contentOnly) {
			if (charAt(arrays, pos, length) == '<'
					&& charAt(arrays, pos + 1, length) == '?') {
				last = xml.indexOf("?>", pos + 2);
				pos = (last == -1 ? -1 : (last + 2));
				if (last == -1)
					return -1;
			}

			while ((c = charAt(arrays, pos, length)) == ' ' || c == '\n' || c == '\r') {
				begin = ++pos;
			}

			if (c == '<') {
				begin = ++pos;
				while ((c = charAt(arrays, pos + 1, length)) != ' ' && c != '/'
						&& c != '>' && c != '\0') {
					pos++;
				}

				// If the tag name differs from getNodeName(), t1_valid stays false, and the method
				// logs and returns -1.
				if (xml.substring(begin, pos + 1).equals(obj.getNodeName())) {
					begin = ++pos;
					t1_valid = true;
					t1_inattribute = true;
				}
			}
		} else {
			// With contentOnly the tag name counts as already read, so scanning starts at start in
			// attribute mode.
			t1_valid = true;
			t1_inattribute = true;
		}

		while (t1_valid && t1_inattribute) {
			while ((c = charAt(arrays, pos, length)) == ' ') {
				begin = ++pos;
			}

			// For <a/>, pos stops on the '>' rather than past it, so the index returned is that
			// '>', just as after a closing tag.
			if (c == '/') {
				pos++;
				if ((c = charAt(arrays, pos, length)) == '>') {
					t1_inattribute = false;
					t1_selfclosed = true;
				} else
					t1_valid = false;

				continue;
			} else if (c == '>') {
				t1_inattribute = false;
				begin = ++pos;
				continue;
			} else if (c == '\0') {
				t1_valid = false;
				break;
			}

			while ((c = charAt(arrays, pos + 1, length)) != ' ' && c != '='
					&& c != '\0') {
				pos++;
			}

			int t1_attrib_start = begin;
			int t1_attrib_end = pos;
			String attribName = xml.substring(t1_attrib_start,
					t1_attrib_end + 1);

			pos++;
			while ((c = charAt(arrays, pos, length)) == ' ') {
				pos++;
			}

			if (c != '=') {
				t1_valid = false;
				break;
			}

			pos++;
			while ((c = charAt(arrays, pos, length)) == ' ') {
				pos++;
			}

			if (c != '"') {
				t1_valid = false;
				break;
			}

			int t1_value_start = pos + 1;
			while ((c = charAt(arrays, pos + 1, length)) != '"' && c != '\0') {
				pos++;
			}

			if (c == '\0') {
				t1_valid = false;
				break;
			}

			int t1_value_end = pos;
			String attribValue = null;

			// an empty value leaves attribValue null
			if (t1_value_start <= t1_value_end)
				attribValue = xml.substring(t1_value_start,
						t1_value_end + 1);

			pos++;

			// A failing handleAttribute only prints its stack trace; parsing goes on with the next
			// attribute.
			try {
				if (attribValue != null)
					obj.handleAttribute(attribName, arrays[t1_attrib_start],
							attribValue);
			} catch (Exception e) {
				e.printStackTrace();
			}

			begin = ++pos;
			c = charAt(arrays, pos, length);
		}

		c = charAt(arrays, pos, length);
		while (t1_valid && !t1_selfclosed) {
			while (c == ' ' || c == '\n' || c == '\r') {
				begin = ++pos;
				c = charAt(arrays, pos, length);
			}

			// Only whitespace and tags may sit between children. Any other character, including
			// text, sets t1_valid false.
			if (c == '<') {
				c = charAt(arrays, pos + 1, length);
				if (c == '/') {
					begin = (pos += 2);
					while ((c = charAt(arrays, pos + 1, length)) != '>'
							&& c != '\0') {
						pos++;
					}

					if (c == '\0') {
						t1_valid = false;
						break;
					}

					if (xml.substring(begin, pos + 1).equals(obj.getNodeName())) {
						begin = ++pos;
						t1_valid = true;
						t1_selfclosed = true;
					}
				} else {
					begin = ++pos;
					// Like the tag name above, the name ends where the next character is a
					// separator, so a one-character name stops at once.
					c = charAt(arrays, pos + 1, length);
					while (c != ' ' && c != '/' && c != '>' && c != '\0') {
						pos++;
						c = charAt(arrays, pos + 1, length);
					}

					if (c == '\0') {
						t1_valid = false;
						break;
					}

					String nodeName = xml.substring(begin, pos + 1);
					// begin - 1 is the child's '<', so the callee sees the whole child. It returns
					// the child's last '>', or -1 to fail or -2 to skip.
					pos = obj.handleNode(nodeName, arrays[begin], xml, arrays,
							begin - 1, length);

					if (pos == -1) {
						t1_valid = false;
						break;
					} else if (pos == -2) {
						// skip the unhandled child node
						int endpos = xml.indexOf("</" + nodeName + ">", begin);
						// "</name>" is name.length()+3 chars long, so adding name.length()+2 lands
						// on its '>'. For name b found at index 10, endpos = 13.
						if (endpos != -1)
							endpos += nodeName.length() + 2;

						// The first '>' counts only when preceded by '/', meaning a self-closing
						// child; the nearer of the two endings is used.
						int endpos_r2 = xml.indexOf('>', begin);
						if (endpos_r2 > 0
								&& xml.charAt(endpos_r2 - 1) != '/')
							endpos_r2 = -1;

						if (endpos == -1 && endpos_r2 == -1) {
							t1_valid = false;
							break;
						} else if (endpos != -1 && endpos_r2 == -1)
							pos = endpos;
						else if (endpos == -1 && endpos_r2 != -1)
							pos = endpos_r2;
						else
							pos = endpos < endpos_r2 ? endpos : endpos_r2;
					}

					begin = ++pos;
				}

				c = charAt(arrays, pos, length);
			} else
				t1_valid = false;
		}

		if (t1_valid) {
			return pos;
		} else {
			LoggerHelper
					.kernelPrint(
							LoggerHelper.ERROR,
							instance,
							"parseFromXml() Parse failed at char: " + c
									+ ", pos: " + pos + ", lastPos: " + begin
									+ ", nodeName: " + obj.getNodeName());
			return -1;
		}
	}

	private static char charAt(char[] arrays, int pos, int length) {
		return (pos >= 0 && pos < length) ? arrays[pos] : '\0';
	}

	public static String getContentString(String str) {
		int max = str.length();
		// 12 is the 9-char opening plus the 3-char closing, so <![CDATA[ab]]> yields ab and
		// <![CDATA[]]> yields an empty string.
		if (max >= 12
				&& str.substring(0, 9).equals("<![CDATA[")
				&& str.substring(max - 3, max).equals("]]>"))
			return str.substring(9, max - 3);
		else
			return str;
	}
}
