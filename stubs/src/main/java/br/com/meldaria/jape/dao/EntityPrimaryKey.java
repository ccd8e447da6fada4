/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.EntityPrimaryKey.
 * The values of an entity's primary key, in the order of its key members.
 */
package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

public class EntityPrimaryKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object[] values;

	public EntityPrimaryKey(Object[] values) {
		this.values = values == null ? new Object[0] : values.clone();
	}

	public static EntityPrimaryKey getInstance(Object[] values) {
		return new EntityPrimaryKey(values);
	}

	public Object[] getValues() {
		return values.clone();
	}

	public int hashCode() {
		int h = 1;
		for (Object v : values) {
			h = 31 * h + (v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().hashCode() : (v == null ? 0 : v.hashCode()));
		}
		return h;
	}

	public boolean equals(Object o) {
		if (!(o instanceof EntityPrimaryKey)) {
			return false;
		}
		Object[] other = ((EntityPrimaryKey) o).values;
		if (other.length != values.length) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			Object a = values[i];
			Object b = other[i];
			if (a instanceof BigDecimal && b instanceof BigDecimal) {
				if (((BigDecimal) a).compareTo((BigDecimal) b) != 0) {
					return false;
				}
			} else if (a == null ? b != null : !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		return Arrays.toString(values);
	}
}
