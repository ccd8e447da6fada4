/*
 * Replacement for the persistence layer class br.com.meldaria.jape.vo.DynamicVOPojo.
 * The value object of the layer: properties by name in insertion order, the entity it belongs to, and
 * typed views (wrapInterface) that map getXXX/setXXX to the property XXX. The properties that setProperty changes
 * (not those the layer reads from the database) are the modified persistent fields, which the code reads and writes as
 * the set "_$modified_persistente_fields_" (and "_$persistent_fields_modified_flag_": whether any); a save clears them.
 * "_$transient_vo_" answers whether the value object is detached: neither read from the database nor saved.
 */
package br.com.meldaria.jape.vo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicVOPojo implements DynamicVO, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String entityName;
	private final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
	private Object primaryKey;
	private transient Object userObject;
	private boolean deleted;
	private boolean aceptTransientProperties = true;
	private String elementName;
	private final java.util.Set<String> modifiedFields = new java.util.LinkedHashSet<String>();
	private boolean stored;

	public static final String MODIFIED_FIELDS = "_$modified_persistente_fields_";
	public static final String MODIFIED_FLAG = "_$persistent_fields_modified_flag_";
	public static final String TRANSIENT_FLAG = "_$transient_vo_";

	public DynamicVOPojo() {
	}

	public DynamicVOPojo(String entityName) {
		this.entityName = entityName;
	}

	/** The plain value object behind a value object or a typed view of one. */
	public static DynamicVOPojo unwrap(Object vo) {
		if (vo == null) {
			return null;
		}
		if (vo instanceof DynamicVOPojo) {
			return (DynamicVOPojo) vo;
		}
		if (Proxy.isProxyClass(vo.getClass())) {
			InvocationHandler h = Proxy.getInvocationHandler(vo);
			if (h instanceof TypedView) {
				return ((TypedView) h).target;
			}
		}
		DynamicVOPojo copy = new DynamicVOPojo();
		if (vo instanceof DynamicVO) {
			for (Iterator<VOProperty> it = ((DynamicVO) vo).iterator(); it.hasNext();) {
				VOProperty p = it.next();
				copy.setProperty(p.getName(), p.getValue());
			}
		}
		return copy;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/** The name of the XML element the value object came from or goes to. */
	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getValueObjectID() {
		return entityName;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	private String key(String name) {
		if (properties.containsKey(name)) {
			return name;
		}
		String upper = name.toUpperCase();
		if (properties.containsKey(upper)) {
			return upper;
		}
		for (String k : properties.keySet()) {
			if (k.equalsIgnoreCase(name)) {
				return k;
			}
		}
		return null;
	}

	/**
	 * The property; "Reference.FIELD" reads FIELD of the referenced entity's value object, and a reference name
	 * (an entity name, not all capitals) answers that value object, or null when there is none.
	 */
	public Object getProperty(String name) {
		if (MODIFIED_FIELDS.equals(name)) {
			return modifiedFields;
		}
		if (MODIFIED_FLAG.equals(name)) {
			return Boolean.valueOf(!modifiedFields.isEmpty());
		}
		if (TRANSIENT_FLAG.equals(name)) {
			return Boolean.valueOf(!stored);
		}
		String k = key(name);
		if (k != null) {
			return properties.get(k);
		}
		int dot = name.indexOf('.');
		if (dot > 0 && entityName != null) {
			DynamicVO ref = asDymamicVO(name.substring(0, dot));
			return ref == null ? null : ref.getProperty(name.substring(dot + 1));
		}
		if (dot < 0 && entityName != null && !name.equals(name.toUpperCase())) {
			try {
				return EntityFacade.getDefault().isChildEntity(entityName, name) ? asCollection(name) : findReference(name);
			} catch (PersistenceError noReference) {
				return null;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public void setProperty(String name, Object value) {
		if (MODIFIED_FIELDS.equals(name)) {
			java.util.Set<String> names = value == null ? java.util.Collections.<String>emptySet() : new java.util.LinkedHashSet<String>((Collection<String>) value);
			modifiedFields.clear();
			modifiedFields.addAll(names);
			return;
		}
		if (MODIFIED_FLAG.equals(name)) {
			return;
		}
		String k = key(name);
		Object old = properties.put(k == null ? name : k, value);
		if (k == null || !br.com.meldaria.jape.dao.EntityDAO.sameValue(old, value)) {
			modifiedFields.add(k == null ? name : k);
		}
	}

	/** The value object now matches what is stored: no field counts as modified. */
	public void clearModifiedFields() {
		modifiedFields.clear();
		stored = true;
	}

	public Object removeProperty(String name) {
		String k = key(name);
		return k == null ? null : properties.remove(k);
	}

	public boolean containsProperty(String name) {
		return key(name) != null;
	}

	public String asString(String name) {
		Object v = getProperty(name);
		if (v == null) {
			return null;
		}
		if (v instanceof char[]) {
			return new String((char[]) v);
		}
		if (v instanceof byte[]) {
			return new String((byte[]) v);
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	public BigDecimal asBigDecimal(String name) {
		return toBigDecimal(getProperty(name));
	}

	public static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v instanceof char[] ? new String((char[]) v) : v.toString();
		s = s.trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public BigDecimal asBigDecimalOrZero(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? BigDecimal.ZERO : v;
	}

	public Timestamp asTimestamp(String name) {
		return toTimestamp(getProperty(name));
	}

	public static Timestamp toTimestamp(Object v) {
		if (v == null || v instanceof Timestamp) {
			return (Timestamp) v;
		}
		if (v instanceof java.util.Date) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		if (v instanceof Number) {
			return new Timestamp(((Number) v).longValue());
		}
		if (v instanceof java.time.LocalDateTime) {
			return Timestamp.valueOf((java.time.LocalDateTime) v);
		}
		if (v instanceof java.time.LocalDate) {
			return Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		if (s.length() == 10) {
			s = s + " 00:00:00";
		}
		return Timestamp.valueOf(s);
	}

	/** "S", "Y", "true", a non-zero number or TRUE; false when null. */
	public Boolean asBoolean(String name) {
		Object v = getProperty(name);
		if (v == null) {
			return Boolean.FALSE;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return Boolean.valueOf(((Number) v).intValue() != 0);
		}
		String s = asString(name).trim();
		return Boolean.valueOf("S".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "Y".equalsIgnoreCase(s));
	}

	public int asInt(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0 : v.intValue();
	}

	public long asLong(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0L : v.longValue();
	}

	public double asDouble(String name) {
		BigDecimal v = asBigDecimal(name);
		return v == null ? 0d : v.doubleValue();
	}

	public char[] asClob(String name) {
		Object v = getProperty(name);
		if (v == null || v instanceof char[]) {
			return (char[]) v;
		}
		if (v instanceof byte[]) {
			return new String((byte[]) v).toCharArray();
		}
		return v.toString().toCharArray();
	}

	public byte[] asBlob(String name) {
		Object v = getProperty(name);
		if (v == null || v instanceof byte[]) {
			return (byte[]) v;
		}
		if (v instanceof char[]) {
			return new String((char[]) v).getBytes();
		}
		return v.toString().getBytes();
	}

	/** The referenced entity's value object (kept as a property once read). */
	public DynamicVO asDymamicVO(String name) {
		Object v = getProperty(name);
		if (v instanceof DynamicVO) {
			return (DynamicVO) v;
		}
		if (v != null || entityName == null) {
			return null;
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			DynamicVO first = asDymamicVO(name.substring(0, dot));
			return first == null ? null : first.asDymamicVO(name.substring(dot + 1));
		}
		return findReference(name);
	}

	private DynamicVO findReference(String name) {
		DynamicVO ref;
		try {
			ref = EntityFacade.getDefault().findReferencedVO(this, name);
		} catch (Exception e) {
			throw new PersistenceError("Referência " + name + " de " + entityName + ": " + e.getMessage(), e);
		}
		if (ref != null) {
			properties.put(name, ref);
		}
		return ref;
	}

	/** The child entities' value objects (kept as a property once read). */
	@SuppressWarnings("unchecked")
	public <T extends DynamicVO> Collection<T> asCollection(String name) {
		Object v = key(name) == null ? null : properties.get(key(name));
		if (v instanceof Collection) {
			return (Collection<T>) v;
		}
		if (entityName == null) {
			return new ArrayList<T>();
		}
		Collection<DynamicVO> children;
		try {
			children = EntityFacade.getDefault().findChildVOs(this, name);
		} catch (Exception e) {
			throw new PersistenceError("Coleção " + name + " de " + entityName + ": " + e.getMessage(), e);
		}
		properties.put(name, children);
		return (Collection<T>) (Collection<?>) children;
	}

	public DynamicVO buildClone() {
		DynamicVOPojo c = new DynamicVOPojo(entityName);
		c.properties.putAll(properties);
		c.primaryKey = primaryKey;
		c.userObject = userObject;
		c.deleted = deleted;
		c.aceptTransientProperties = aceptTransientProperties;
		c.modifiedFields.addAll(modifiedFields);
		return c;
	}

	public void clean() {
		properties.clear();
		modifiedFields.clear();
		primaryKey = null;
	}

	public void clearReferences() {
		properties.values().removeIf(v -> v instanceof DynamicVO || v instanceof Collection);
	}

	public Object getPrimaryKey() {
		if (primaryKey != null) {
			return primaryKey;
		}
		if (entityName != null) {
			try {
				return EntityFacade.getDefault().getDAOInstance(entityName).getPrimaryKeyFromValueObject(this);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Sets the key members from the key; a null key only forgets the key held, the key fields stay as the caller set
	 * them. Without a known entity the key is kept as given.
	 */
	public void setPrimaryKey(Object primaryKey) {
		this.primaryKey = primaryKey;
		if (entityName == null || primaryKey == null) {
			return;
		}
		try {
			EntityFacade.getDefault().getDAOInstance(entityName).fillPrimaryKey(this, primaryKey);
			this.primaryKey = null;
		} catch (Exception ignored) {
			// the entity is unknown: the key stays as given
		}
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isProxyProperty(String name) {
		Object v = getProperty(name);
		return v instanceof DynamicVO || v instanceof Collection;
	}

	public void setAceptTransientProperties(boolean accept) {
		this.aceptTransientProperties = accept;
	}

	public boolean isAceptTransientProperties() {
		return aceptTransientProperties;
	}

	public Iterator<VOProperty> iterator() {
		List<VOProperty> l = new ArrayList<VOProperty>();
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			l.add(new VOProperty(e.getKey(), e.getValue()));
		}
		return l.iterator();
	}

	@SuppressWarnings("unchecked")
	public <T> T wrapInterface(Class voInterface) {
		if (voInterface == null || voInterface.isInstance(this)) {
			return (T) this;
		}
		return (T) Proxy.newProxyInstance(voInterface.getClassLoader(), new Class[] { voInterface, DynamicVO.class }, new TypedView(this));
	}

	public String toString() {
		return (entityName == null ? "VO" : entityName) + properties;
	}

	/** getXXX/isXXX/setXXX of a typed view read and write the property XXX; the rest goes to the VO. */
	private static final class TypedView implements InvocationHandler, java.io.Serializable {
		private static final long serialVersionUID = 1L;
		final DynamicVOPojo target;

		TypedView(DynamicVOPojo target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			int argc = args == null ? 0 : args.length;
			if (method.getDeclaringClass() == Object.class) {
				if ("equals".equals(name)) {
					return Boolean.valueOf(args[0] != null && unwrap(args[0]) == target);
				}
				if ("hashCode".equals(name)) {
					return Integer.valueOf(System.identityHashCode(target));
				}
				if ("toString".equals(name)) {
					return target.toString();
				}
			}
			try {
				Method own = DynamicVOPojo.class.getMethod(name, method.getParameterTypes());
				return own.invoke(target, args);
			} catch (NoSuchMethodException e) {
				// a typed accessor
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (name.startsWith("set") && argc == 1) {
				target.setProperty(name.substring(3), args[0]);
				return null;
			}
			if (name.startsWith("get") && argc == 1 && target.entityName != null) {
				// a collection's child by its own key, as getAtributos("nome")
				Object child = EntityFacade.getDefault().findChildVOsByKey(target, name.substring(3)).get(args[0]);
				return child instanceof DynamicVO && method.getReturnType().isInterface() && !method.getReturnType().isInstance(child)
						? ((DynamicVO) child).wrapInterface(method.getReturnType()) : child;
			}
			String prop = null;
			if (name.startsWith("get") && argc == 0) {
				prop = name.substring(3);
			} else if (name.startsWith("is") && argc == 0) {
				prop = name.substring(2);
			}
			if (prop == null) {
				throw new UnsupportedOperationException(method.toString());
			}
			return convert(target, prop, method.getReturnType());
		}

		private static Object convert(DynamicVOPojo vo, String prop, Class<?> type) throws Exception {
			if (type == String.class) {
				return vo.asString(prop);
			}
			if (type == BigDecimal.class) {
				return vo.asBigDecimal(prop);
			}
			if (type == Timestamp.class) {
				return vo.asTimestamp(prop);
			}
			if (type == int.class || type == Integer.class) {
				return vo.getProperty(prop) == null && type == Integer.class ? null : Integer.valueOf(vo.asInt(prop));
			}
			if (type == long.class || type == Long.class) {
				return vo.getProperty(prop) == null && type == Long.class ? null : Long.valueOf(vo.asLong(prop));
			}
			if (type == double.class || type == Double.class) {
				return vo.getProperty(prop) == null && type == Double.class ? null : Double.valueOf(vo.asDouble(prop));
			}
			if (type == boolean.class || type == Boolean.class) {
				return vo.asBoolean(prop);
			}
			if (type == char[].class) {
				return vo.asClob(prop);
			}
			if (type == byte[].class) {
				return vo.asBlob(prop);
			}
			Object v = vo.getProperty(prop);
			if (v == null && DynamicVO.class.isAssignableFrom(type) || (v == null && type.isInterface() && !Collection.class.isAssignableFrom(type))) {
				v = vo.asDymamicVO(prop);
			}
			if (v instanceof DynamicVO && type.isInterface() && !type.isInstance(v)) {
				return ((DynamicVO) v).<Object>wrapInterface(type);
			}
			if (v == null && Collection.class.isAssignableFrom(type)) {
				return vo.asCollection(prop);
			}
			if ((v == null || v instanceof Collection) && java.util.Map.class.isAssignableFrom(type) && vo.entityName != null) {
				return EntityFacade.getDefault().findChildVOsByKey(vo, prop);
			}
			return v;
		}
	}
}
