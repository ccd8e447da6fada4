// Replacement for com.meldaria.util.XMLUtils: JDOM 1.x helpers written from the callers.
package com.meldaria.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLUtils {

	/** Called for each child of a given name. */
	public static abstract class ChildIterator {
		public abstract void nextChild(Element child) throws Exception;
	}

	/** Shapes the rows written by buildXMLFromResultSet. */
	public static abstract class RowBuilder {
		public abstract Object formatColumn(Object value, String column);

		/** Columns whose sum goes in a last row (null for none). */
		public abstract String[] getSumColumns();

		public abstract void addCalculatedColumns(Element row, ResultSet rs) throws Exception;

		public boolean acceptColumn(String columnName) {
			return true;
		}
	}

	/**
	 * A small path language over JDOM elements that ignores namespaces: steps split by '/', "//" or a leading
	 * ".//" search all descendants, "*" matches any element, "." the element itself, ".." its parent.
	 */
	public static class SimpleXPath {

		/** Accepts or refuses a found element. */
		public interface Filter {
			boolean accept(Element elem);
		}

		public static Element selectSingleNode(Element root, String path) {
			List<Element> r = select(root, path, null, true);
			return r.isEmpty() ? null : r.get(0);
		}

		public static Element selectSingleNode(Element root, String path, Filter filter) {
			List<Element> r = select(root, path, filter, true);
			return r.isEmpty() ? null : r.get(0);
		}

		public static List<Element> selectNodes(Element root, String path) {
			return select(root, path, null, false);
		}

		/** Text of the first element found, or null. */
		public static String getNodeText(Element root, String path) {
			Element e = selectSingleNode(root, path);
			return e == null ? null : e.getText();
		}

		private static List<Element> select(Element root, String path, Filter filter, boolean first) {
			List<Element> current = new ArrayList<Element>();
			if (root == null) {
				return current;
			}
			current.add(root);
			String p = path.trim();
			boolean descendant = false;
			int i = 0;
			while (i < p.length()) {
				if (p.startsWith("//", i)) {
					descendant = true;
					i += 2;
					continue;
				}
				if (p.charAt(i) == '/') {
					i++;
					continue;
				}
				int end = p.indexOf('/', i);
				String step = end < 0 ? p.substring(i) : p.substring(i, end);
				i = end < 0 ? p.length() : end;
				List<Element> next = new ArrayList<Element>();
				for (Element e : current) {
					if (".".equals(step)) {
						next.add(e);
						if (descendant) {
							addDescendants(e, "*", next);
						}
					} else if ("..".equals(step)) {
						if (e.getParentElement() != null) {
							next.add(e.getParentElement());
						}
					} else if (descendant) {
						addDescendants(e, step, next);
					} else {
						for (Object o : e.getChildren()) {
							if (matches((Element) o, step)) {
								next.add((Element) o);
							}
						}
					}
				}
				descendant = false;
				current = distinct(next);
			}
			if (descendant) {
				List<Element> next = new ArrayList<Element>();
				for (Element e : current) {
					addDescendants(e, "*", next);
				}
				current = distinct(next);
			}
			List<Element> result = new ArrayList<Element>();
			for (Element e : current) {
				if (filter == null || filter.accept(e)) {
					result.add(e);
					if (first) {
						break;
					}
				}
			}
			return result;
		}

		private static List<Element> distinct(List<Element> list) {
			List<Element> r = new ArrayList<Element>();
			for (Element e : list) {
				boolean seen = false;
				for (Element x : r) {
					if (x == e) {
						seen = true;
						break;
					}
				}
				if (!seen) {
					r.add(e);
				}
			}
			return r;
		}

		private static boolean matches(Element e, String step) {
			String name = step;
			int colon = name.indexOf(':');
			if (colon >= 0) {
				name = name.substring(colon + 1);
			}
			return "*".equals(name) || e.getName().equals(name);
		}

		private static void addDescendants(Element e, String step, List<Element> out) {
			for (Object o : e.getChildren()) {
				Element c = (Element) o;
				if (matches(c, step)) {
					out.add(c);
				}
				addDescendants(c, step, out);
			}
		}
	}

	// ---------------------------------------------------------------- parsing and writing

	private static SAXBuilder newBuilder() {
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return sax;
	}

	public static Document buildDocumentFromString(String xml) throws Exception {
		return newBuilder().build(new StringReader(xml));
	}

	public static Document buildDocumentFromStream(InputStream in) throws Exception {
		return newBuilder().build(in);
	}

	/** With escapeInvalidChars, characters that XML forbids are blanked before parsing. */
	public static Document buildDocumentFromString(String xml, boolean escapeInvalidChars) throws Exception {
		return buildDocumentFromString(escapeInvalidChars ? escapeInvalidXMLChars(xml) : xml);
	}

	public static Element stringToElement(String xml) throws Exception {
		return buildDocumentFromString(xml).detachRootElement();
	}

	/** Tells whether the text is well-formed XML. */
	public static boolean isXMLValid(String xml) {
		try {
			buildDocumentFromString(xml);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Replaces the characters that XML 1.0 forbids by spaces. */
	public static String escapeInvalidXMLChars(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || Character.isSurrogate(c)) {
				b.append(c);
			} else {
				b.append(' ');
			}
		}
		return b.toString();
	}

	private static XMLOutputter outputter(String encoding, boolean omitDeclaration) {
		Format f = Format.getRawFormat();
		if (encoding != null) {
			f.setEncoding(encoding);
		}
		f.setOmitDeclaration(omitDeclaration);
		return new XMLOutputter(f);
	}

	public static String elementToString(Element e) {
		return e == null ? null : outputter(null, true).outputString(e);
	}

	/** The element as text, with the XML declaration of the encoding. */
	public static String elementToString(Element e, String encoding) {
		return getXMLString(e, encoding);
	}

	public static String getXMLString(Element e, String encoding) {
		if (e == null) {
			return null;
		}
		String enc = "UTF8".equalsIgnoreCase(encoding) ? "UTF-8" : encoding;
		return "<?xml version=\"1.0\" encoding=\"" + enc + "\"?>" + outputter(enc, true).outputString(e);
	}

	public static String documentToString(Document d) {
		return outputter(null, false).outputString(d);
	}

	public static String documentToString(Document d, String encoding) {
		return outputter(encoding, false).outputString(d);
	}

	public static void writeToStream(Element e, OutputStream out) throws Exception {
		outputter("UTF-8", true).output(e, out);
	}

	public static void printFromDebug(Element e) {
		Format f = Format.getPrettyFormat();
		System.out.println(new XMLOutputter(f).outputString(e));
	}

	/**
	 * Removes from the element's descendants the comments, the whitespace between elements and the elements left
	 * empty (no attributes, no children, blank text).
	 */
	public static void cleanElement(Element e) {
		if (e == null) {
			return;
		}
		for (Object o : new ArrayList<Object>(e.getChildren())) {
			cleanElement((Element) o);
		}
		boolean hasChildren = !e.getChildren().isEmpty();
		for (Iterator<?> it = e.getContent().iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Comment) {
				it.remove();
			} else if (o instanceof Text && !(o instanceof CDATA) && hasChildren && ((Text) o).getTextTrim().length() == 0) {
				it.remove();
			} else if (o instanceof Element) {
				Element c = (Element) o;
				if (c.getAttributes().isEmpty() && c.getChildren().isEmpty() && c.getTextTrim().length() == 0) {
					it.remove();
				}
			}
		}
	}

	public static void cleanDocument(Document d) {
		if (d != null && d.hasRootElement()) {
			cleanElement(d.getRootElement());
		}
	}

	/** Puts the element and all its descendants in the namespace (none when null). */
	public static void setNamespaceRecursively(Element e, Namespace ns) {
		e.setNamespace(ns == null ? Namespace.NO_NAMESPACE : ns);
		for (Object o : e.getChildren()) {
			setNamespaceRecursively((Element) o, ns);
		}
	}

	// ---------------------------------------------------------------- building

	private static String asText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Timestamp || value instanceof java.sql.Date) {
			return TimeUtils.formataDDMMYYYYHHMMSS(value).replace(" 00:00:00", "");
		}
		if (value instanceof Date) {
			return TimeUtils.formataDDMMYYYYHHMMSS(value);
		}
		if (value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
		}
		if (value instanceof char[]) {
			return new String((char[]) value);
		}
		return value.toString();
	}

	public static String getStringOrEmpty(Object value) {
		return value == null ? "" : asText(value);
	}

	/** Adds a child element with the value as text; returns the child. */
	public static Element addContentElement(Element parent, String name, Object value) {
		Element e = new Element(name, parent.getNamespace());
		e.setText(value == null ? null : escapeInvalidXMLChars(asText(value)));
		parent.addContent(e);
		return e;
	}

	/** Adds a child element with the value of the column of the same name. */
	public static Element addContentElement(Element parent, String name, ResultSet rs) throws SQLException {
		return addContentElement(parent, name, rs == null ? null : rs.getObject(name));
	}

	/** Adds a child element with the value: a text value (asText true) as CDATA, keeping its line breaks; any other as its text form. */
	public static Element addFormatedContentElement(Element parent, String name, Object value, boolean asText) {
		return asText ? addCDATAContentElement(parent, name, value) : addContentElement(parent, name, value);
	}

	public static Element buildCDATAElement(String name, Object value) {
		Element e = new Element(name);
		e.addContent(new CDATA(value == null ? "" : asText(value)));
		return e;
	}

	/** Adds a child element with the value as CDATA; returns the child. */
	public static Element addCDATAContentElement(Element parent, String name, Object value) {
		Element e = buildCDATAElement(name, value);
		e.setNamespace(parent.getNamespace());
		parent.addContent(e);
		return e;
	}

	public static Element addCDATAContentElementIfNotEmpty(Element parent, String name, Object value) {
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		return addCDATAContentElement(parent, name, value);
	}

	public static void setText(Element e, Object value) {
		e.setText(value == null ? null : asText(value));
	}

	/** Sets the attribute on the element (a null value writes an empty attribute). */
	public static void addAttributeElement(Element e, String name, Object value) {
		e.setAttribute(name, value == null ? "" : asText(value));
	}

	/** Sets the attribute; a null value removes it. */
	public static void setAttibuteValue(Element e, String name, Object value) {
		if (value == null) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, asText(value));
		}
	}

	public static void setAttibuteValueIfNotEmpty(Element e, String name, Object value) {
		if (!StringUtils.isEmpty(value)) {
			e.setAttribute(name, asText(value));
		}
	}

	public static void setAttibuteIfNotEmpty(Element e, String name, Object value) {
		setAttibuteValueIfNotEmpty(e, name, value);
	}

	/** An element with an attribute per simple field of the object and a child per other field. */
	public static Element buildXMLElementFromObject(Object o, String name) {
		return buildXMLElementFromObject(o, name, (Map<String, String>) null);
	}

	/** As buildXMLElementFromObject; names maps field names to the names to write instead. */
	public static Element buildXMLElementFromObject(Object o, String name, Map<String, String> names) {
		Element e = new Element(name);
		if (o == null) {
			return e;
		}
		for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				String xmlName = names != null && names.containsKey(f.getName()) ? names.get(f.getName()) : f.getName();
				try {
					f.setAccessible(true);
					Object v = f.get(o);
					if (v == null) {
						continue;
					}
					if (isSimple(v)) {
						e.setAttribute(xmlName, asText(v));
					} else if (v instanceof Collection) {
						Element list = new Element(xmlName);
						for (Object item : (Collection<?>) v) {
							if (isSimple(item)) {
								addContentElement(list, "item", item);
							} else {
								list.addContent(buildXMLElementFromObject(item, "item", names));
							}
						}
						e.addContent(list);
					} else {
						e.addContent(buildXMLElementFromObject(v, xmlName, names));
					}
				} catch (IllegalAccessException | RuntimeException ex) {
					// a field that cannot be read is left out
				}
			}
		}
		return e;
	}

	private static boolean isSimple(Object v) {
		return v instanceof Number || v instanceof CharSequence || v instanceof Boolean || v instanceof Date || v instanceof Character
				|| v instanceof Enum;
	}

	public static Element buildXMLFromResultSet(String rootName, String rowName, ResultSet rs) throws Exception {
		return buildXMLFromResultSet(rootName, rowName, rs, null);
	}

	/** One row element per row with a child per column; sums in a last row when the builder asks. */
	public static Element buildXMLFromResultSet(String rootName, String rowName, ResultSet rs, RowBuilder builder) throws Exception {
		Element root = new Element(rootName);
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		String[] sumColumns = builder == null ? null : builder.getSumColumns();
		Map<String, BigDecimal> sums = new HashMap<String, BigDecimal>();
		while (rs.next()) {
			Element row = new Element(rowName);
			for (int i = 1; i <= count; i++) {
				String col = md.getColumnLabel(i);
				if (builder != null && !builder.acceptColumn(col)) {
					continue;
				}
				Object v = rs.getObject(i);
				if (sumColumns != null && Arrays.asList(sumColumns).contains(col) && v instanceof Number) {
					BigDecimal cur = sums.get(col);
					BigDecimal n = BigDecimalUtil.getBigDecimal(v);
					sums.put(col, cur == null ? n : cur.add(n));
				}
				if (builder != null) {
					v = builder.formatColumn(v, col);
				}
				addContentElement(row, col, v);
			}
			if (builder != null) {
				builder.addCalculatedColumns(row, rs);
			}
			root.addContent(row);
		}
		if (sumColumns != null && sumColumns.length > 0) {
			Element total = new Element(rowName);
			total.setAttribute("total", "true");
			for (String col : sumColumns) {
				addContentElement(total, col, BigDecimalUtil.getValueOrZero(sums.get(col)));
			}
			root.addContent(total);
		}
		return root;
	}

	// ---------------------------------------------------------------- reading

	/** Child of the name, in any namespace. */
	public static Element getChild(Element e, String name) {
		if (e == null) {
			return null;
		}
		Element c = e.getChild(name, e.getNamespace());
		if (c != null) {
			return c;
		}
		for (Object o : e.getChildren()) {
			if (((Element) o).getName().equals(name)) {
				return (Element) o;
			}
		}
		return null;
	}

	/** Child of the name in the namespace of the URI. */
	public static Element getRequiredChild(Element e, String name, String namespaceURI) {
		Element c = e == null ? null : e.getChild(name, Namespace.getNamespace(namespaceURI));
		if (c == null) {
			throw new IllegalArgumentException("Elemento '" + name + "' não encontrado" + (e == null ? "" : " em '" + e.getName() + "'"));
		}
		return c;
	}

	public static Element getRequiredChild(Element e, String name) {
		Element c = getChild(e, name);
		if (c == null) {
			throw new IllegalArgumentException("Elemento '" + name + "' não encontrado" + (e == null ? "" : " em '" + e.getName() + "'"));
		}
		return c;
	}

	/** Removes the children found by the path (a name or a SimpleXPath path), in any namespace. */
	public static boolean removeChildIgnoringNameSpace(Element e, String path) {
		if (e == null) {
			return false;
		}
		List<Element> found = SimpleXPath.selectNodes(e, path);
		for (Element c : found) {
			c.detach();
		}
		return !found.isEmpty();
	}

	public static String getAttributeAsString(Element e, String name) {
		return getAttributeAsString(e, name, false);
	}

	/** The attribute value trimmed (null when absent or blank); with keepBlanks, as it is written. */
	public static String getAttributeAsString(Element e, String name, boolean keepBlanks) {
		if (e == null) {
			return null;
		}
		String v = e.getAttributeValue(name);
		if (v == null) {
			return null;
		}
		return keepBlanks ? v : StringUtils.getEmptyAsNull(v.trim());
	}

	public static String getRequiredAttributeAsString(Element e, String name) {
		return getRequiredAttributeAsString(e, name, false);
	}

	/** As getAttributeAsString; an absent or blank attribute is an error. */
	public static String getRequiredAttributeAsString(Element e, String name, boolean keepBlanks) {
		String v = getAttributeAsString(e, name, keepBlanks);
		if (v == null || v.trim().length() == 0) {
			throw new IllegalArgumentException("Atributo '" + name + "' obrigatório" + (e == null ? "" : " em '" + e.getName() + "'"));
		}
		return v;
	}

	public static BigDecimal getAttributeAsBigDecimal(Element e, String name) {
		return toBigDecimal(getAttributeAsString(e, name));
	}

	public static BigDecimal getAttributeAsBigDecimalOrZero(Element e, String name) {
		return BigDecimalUtil.getValueOrZero(getAttributeAsBigDecimal(e, name));
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element e, String name) {
		return toBigDecimal(getRequiredAttributeAsString(e, name));
	}

	public static boolean getAttributeAsBoolean(Element e, String name) {
		return StringUtils.toBoolean(getAttributeAsString(e, name));
	}

	public static Timestamp getAttributeAsTimestamp(Element e, String name) {
		return toTimestamp(getAttributeAsString(e, name));
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element e, String name) {
		return toTimestamp(getRequiredAttributeAsString(e, name));
	}

	/** The element's text (null for no element). */
	public static String getContentAsString(Element e) {
		return e == null ? null : e.getText();
	}

	/** As getContentAsString; no element or blank text is an error. */
	public static String getRequiredContentAsString(Element e) {
		String v = getContentAsString(e);
		if (v == null || v.trim().length() == 0) {
			throw new IllegalArgumentException("Conteúdo obrigatório" + (e == null ? "" : " em '" + e.getName() + "'"));
		}
		return v;
	}

	public static BigDecimal getContentAsBigDecimal(Element e) {
		return toBigDecimal(getContentAsString(e));
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element e) {
		return toBigDecimal(getRequiredContentAsString(e));
	}

	public static boolean getContentAsBoolean(Element e) {
		return StringUtils.toBoolean(getContentAsString(e));
	}

	public static Timestamp getContentAsTimeStamp(Element e) {
		return toTimestamp(getContentAsString(e));
	}

	public static Timestamp getRequiredContentAsTimestamp(Element e) {
		return toTimestamp(getRequiredContentAsString(e));
	}

	public static String getContentChildAsString(Element e, String name) {
		return getContentAsString(getChild(e, name));
	}

	public static String getRequiredContentChildAsString(Element e, String name) {
		return getRequiredContentAsString(getRequiredChild(e, name));
	}

	public static BigDecimal getContentChildAsBigDecimal(Element e, String name) {
		return getContentAsBigDecimal(getChild(e, name));
	}

	public static BigDecimal getRequiredContentChildAsBigDecimal(Element e, String name) {
		return getRequiredContentAsBigDecimal(getRequiredChild(e, name));
	}

	public static Boolean getContentChildAsBoolean(Element e, String name) {
		return Boolean.valueOf(getContentAsBoolean(getChild(e, name)));
	}

	public static Timestamp getContentChildAsTimeStamp(Element e, String name) {
		return getContentAsTimeStamp(getChild(e, name));
	}

	/** The numbers held by the children of the name. */
	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element e, String name) {
		Collection<BigDecimal> result = new ArrayList<BigDecimal>();
		if (e == null) {
			return result;
		}
		for (Object o : e.getChildren()) {
			Element c = (Element) o;
			if (c.getName().equals(name)) {
				BigDecimal v = getContentAsBigDecimal(c);
				if (v != null) {
					result.add(v);
				}
			}
		}
		return result;
	}

	/** Calls the iterator for each child of the name. */
	public static void iterateOnChildren(String name, Element parent, ChildIterator iterator) throws Exception {
		if (parent == null) {
			return;
		}
		for (Object o : new ArrayList<Object>(parent.getChildren())) {
			Element c = (Element) o;
			if (c.getName().equals(name)) {
				iterator.nextChild(c);
			}
		}
	}

	private static BigDecimal toBigDecimal(String s) {
		return s == null ? null : StringUtils.convertToBigDecimal(s);
	}

	/** Reads dd/MM/yyyy[ HH:mm[:ss]], ISO dates or milliseconds. */
	private static Timestamp toTimestamp(String s) {
		if (s == null) {
			return null;
		}
		if (s.matches("\\d{9,}")) {
			return new Timestamp(Long.parseLong(s));
		}
		try {
			return TimeUtils.toTimestamp(s);
		} catch (IllegalArgumentException notADate) {
			// the callers fall back to other forms (a time in milliseconds) on a NumberFormatException
			throw new NumberFormatException(notADate.getMessage());
		}
	}
}
