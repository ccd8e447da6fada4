/*
 * Replacement for the persistence layer class br.com.meldaria.jape.vo.ValueObjectManager.
 * Builds value objects behind typed VO interfaces and copies properties between value objects.
 */
package br.com.meldaria.jape.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import java.util.Map;

public class ValueObjectManager {
	private static final ValueObjectManager SINGLETON = new ValueObjectManager();

	public static ValueObjectManager getSingleton() {
		return SINGLETON;
	}

	/** A new, empty value object seen through the typed interface. */
	public Object getValueObjectProxy(Class voInterface) {
		return new DynamicVOPojo().<Object>wrapInterface(voInterface);
	}

	public Object getTransferObjectProxy(Class voInterface) {
		return getValueObjectProxy(voInterface);
	}

	public Object wrapInterface(DynamicVO vo, Class voInterface) {
		return vo.<Object>wrapInterface(voInterface);
	}

	/** Copies of the value objects of the collection. */
	public Collection cloneValueObjectCollection(Collection vos) {
		List<Object> l = new ArrayList<Object>();
		if (vos != null) {
			for (Object o : vos) {
				l.add(o instanceof DynamicVO ? ((DynamicVO) o).buildClone() : o);
			}
		}
		return l;
	}

	/** Copies every property of the source into the target. */
	public void copyValueObject(DynamicVO source, DynamicVO target) {
		for (Iterator<VOProperty> it = source.iterator(); it.hasNext();) {
			VOProperty p = it.next();
			target.setProperty(p.getName(), p.getValue());
		}
	}

	/** Copies only the comma-separated fields (a field the source lacks is left as the target has it). */
	public void copyValueObject(DynamicVO source, DynamicVO target, String fieldsList) {
		if (fieldsList == null) {
			copyValueObject(source, target);
			return;
		}
		for (String field : fieldsList.split(",")) {
			String name = field.trim();
			if (name.length() > 0 && source.containsProperty(name)) {
				target.setProperty(name, source.getProperty(name));
			}
		}
	}

	/** Keeps the value objects of a collection (entities give theirs). */
	public static Collection collectVOs(Collection items) throws Exception {
		List<Object> l = new ArrayList<Object>();
		for (Object o : items) {
			l.add(o instanceof br.com.meldaria.jape.bmp.PersistentLocalEntity ? ((br.com.meldaria.jape.bmp.PersistentLocalEntity) o).getValueObject() : o);
		}
		return l;
	}

	public Element buildElementFromValueObject(DynamicVO vo, String fields) {
		return buildElementFromValueObject(vo, true, "row", fields);
	}

	/** An element with one child per property (only the comma-separated fields, when given). */
	public Element buildElementFromValueObject(DynamicVO vo, boolean skipNulls, String elementName, String fields) {
		Element elem = new Element(elementName);
		java.util.Set<String> only = null;
		if (fields != null && fields.trim().length() > 0) {
			only = new java.util.HashSet<String>();
			for (String f : fields.split(",")) {
				only.add(f.trim());
			}
		}
		for (Iterator<VOProperty> it = vo.iterator(); it.hasNext();) {
			VOProperty p = it.next();
			Object v = p.getValue();
			if ((only != null && !only.contains(p.getName())) || (v == null && skipNulls) || v instanceof DynamicVO || v instanceof Collection) {
				continue;
			}
			Element child = new Element(p.getName());
			child.setText(br.com.meldaria.jape.dao.EntityDAO.getFieldAsString(v, 0, "H"));
			elem.addContent(child);
		}
		return elem;
	}

	public void updateValueObject(DynamicVO vo, Element elem, br.com.meldaria.jape.dao.EntityDAO dao) {
		updateValueObject(vo, elem, dao, true, true);
	}

	/**
	 * Fills the value object from a record element: each child element (or attribute) named after a field of
	 * the DAO gives that field's value, converted to the field's type. onlyEntityFields skips names that are
	 * not fields; emptyAsNull turns empty text into null.
	 */
	public void updateValueObject(DynamicVO vo, Element elem, br.com.meldaria.jape.dao.EntityDAO dao, boolean onlyEntityFields, boolean emptyAsNull) {
		java.util.Map<String, String> values = new java.util.LinkedHashMap<String, String>();
		for (Object a : elem.getAttributes()) {
			org.jdom.Attribute attr = (org.jdom.Attribute) a;
			values.put(attr.getName(), attr.getValue());
		}
		for (Object c : elem.getChildren()) {
			Element child = (Element) c;
			values.put(child.getName(), child.getText());
		}
		for (java.util.Map.Entry<String, String> e : values.entrySet()) {
			String name = e.getKey();
			if (onlyEntityFields && !dao.containsProperty(name)) {
				continue;
			}
			String text = e.getValue();
			if (emptyAsNull && text != null && text.trim().isEmpty()) {
				text = null;
			}
			vo.setProperty(name, dao.getFieldTypedValue(text, name));
		}
	}

	/** Sets each entry of the map as a property. */
	public void updateValueObject(DynamicVO vo, Map values) {
		for (Object o : values.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			vo.setProperty(String.valueOf(e.getKey()), e.getValue());
		}
	}
}
