/*
 * Builds a tree of labelled items from a parsed Boa Vista XML reply. Each item keeps its JDOM
 * element, a description, its text if it is a leaf, and a list of child items. Static lookups find
 * a direct child element by "prefix:name" and wrap it, or wrap every child of a wrapper element.
 * The add variants also append the found items to a parent's list. The instance methods apply the
 * same lookups to the item's own element, so a caller builds the tree by walking down key by key.
 */
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class BoaVistaServiceResponseItem {

	/**
	 * Set only by getOrNull and getListOrNull. The instance lookup methods read from it, so an
	 * item made with the plain constructor has nothing to search.
	 */
	private Element element;

	private String description;

	/**
	 * Filled only for elements without children. Items with child elements keep null here and are
	 * expanded through further lookups.
	 */
	private String content;

	private List<BoaVistaServiceResponseItem> items = new ArrayList<BoaVistaServiceResponseItem>();

	/**
	 * A missing key is silently ignored and leaves the parent's list unchanged.
	 */
	public static void add(BoaVistaServiceResponseItem parent, String key, String description) throws Exception {
		BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.getOrNull(parent.element, key, description);

		if (item != null)
			parent.items.add(item);
	}

	public static BoaVistaServiceResponseItem addAndGet(BoaVistaServiceResponseItem parent, String key,
			String description) throws Exception {
		BoaVistaServiceResponseItem item = BoaVistaServiceResponseItem.getOrNull(parent.element, key, description);

		if (item != null)
			parent.items.add(item);

		return item;
	}

	public static BoaVistaServiceResponseItem addAndGetOrNull(List<BoaVistaServiceResponseItem> list, Element parent,
			String key, String description) throws Exception {
		BoaVistaServiceResponseItem item = getOrNull(parent, key, description);

		if (item != null)
			list.add(item);

		return item;
	}

	/**
	 * Keys must include the namespace prefix, such as "ns:nome". An unprefixed element is compared
	 * as ":nome". Only the first direct child that matches is used.
	 */
	public static BoaVistaServiceResponseItem getOrNull(Element parent, String key, String description)
			throws Exception {

		Element elem = null;

		for (Object obj : parent.getChildren()) {
			Element e = (Element) obj;

			if (key.equals(e.getNamespacePrefix() + ":" + e.getName())) {
				elem = e;
				break;
			}
		}

		if (elem == null)
			return null;

		BoaVistaServiceResponseItem item = new BoaVistaServiceResponseItem();
		item.element = elem;
		item.setDescription(description);

		if (elem.getChildren().isEmpty()) {
			item.setContent(elem.getText());
		}

		return item;
	}

	public static List<BoaVistaServiceResponseItem> addAndGetList(BoaVistaServiceResponseItem parent, String key,
			String description) throws Exception {
		List<BoaVistaServiceResponseItem> items = BoaVistaServiceResponseItem.getListOrNull(parent.element, key,
				description);

		if (items != null)
			parent.getItems().addAll(items);

		return items;
	}

	public static List<BoaVistaServiceResponseItem> addAndGetListOrNull(List<BoaVistaServiceResponseItem> list,
			Element parent, String key, String description) throws Exception {
		List<BoaVistaServiceResponseItem> items = getListOrNull(parent, key, description);

		if (items != null)
			list.addAll(items);

		return items;
	}

	/**
	 * Finds the wrapper child by key and returns one item per element inside it, all sharing the
	 * same description. An empty wrapper gives an empty list. A missing wrapper gives null.
	 */
	public static List<BoaVistaServiceResponseItem> getListOrNull(Element parent, String key, String description)
			throws Exception {

		Element child = null;
		for (Object obj : parent.getChildren()) {
			Element e = (Element) obj;

			if (key.equals(e.getNamespacePrefix() + ":" + e.getName())) {
				child = e;
				break;
			}
		}

		if (child == null)
			return null;

		List<BoaVistaServiceResponseItem> items = new ArrayList<BoaVistaServiceResponseItem>();
		BoaVistaServiceResponseItem item;

		List<Element> elems = child.getChildren();

		// Each item gets content only if its element is a leaf, matching getOrNull.
		for (Element elem : elems) {
			item = new BoaVistaServiceResponseItem();
			item.element = elem;
			item.setDescription(description);

			if (elem.getChildren().isEmpty()) {
				item.setContent(elem.getText());
			}

			items.add(item);
		}

		return items;
	}

	public void add(String key, String description) throws Exception {
		add(this, key, description);
	}

	public BoaVistaServiceResponseItem addAndGet(String key, String description) throws Exception {
		return addAndGet(this, key, description);
	}

	public BoaVistaServiceResponseItem addAndGetOrNull(String key, String description) throws Exception {
		return addAndGetOrNull(this.getItems(), this.element, key, description);
	}

	public BoaVistaServiceResponseItem getOrNull(String key, String description) throws Exception {
		return getOrNull(this.element, key, description);
	}

	public List<BoaVistaServiceResponseItem> addAndGetList(String key, String description) throws Exception {
		return addAndGetList(this, key, description);
	}

	public List<BoaVistaServiceResponseItem> getListOrNull(String key, String description) throws Exception {
		return getListOrNull(this.element, key, description);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<BoaVistaServiceResponseItem> getItems() {
		return items;
	}

	/**
	 * Replaces the list, so later add calls append to the new list instead of the old one.
	 */
	public void setItems(List<BoaVistaServiceResponseItem> items) {
		this.items = items;
	}

}
