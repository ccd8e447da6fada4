// Replacement for com.meldaria.util.ListSorter: sorts lists by several properties read through a data source.
package com.meldaria.util;

import java.util.Comparator;
import java.util.List;

public class ListSorter {

	/** Reads a property of an item. */
	public static abstract class DataSource {
		public abstract Object getPropertyValue(String name, Object target);
	}

	private final String[] properties;

	private final int order;

	private DataSource dataSource;

	private boolean nullGreater;

	/** Properties separated by commas; order 1 ascending, -1 descending. */
	public ListSorter(String properties, int order) {
		this.properties = properties.split("\\s*,\\s*");
		this.order = order < 0 ? -1 : 1;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** Whether null values come after the others (else before). */
	public void setNullGreater(boolean nullGreater) {
		this.nullGreater = nullGreater;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sort(List list) {
		list.sort(new Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				for (String p : properties) {
					Object va = dataSource.getPropertyValue(p, a);
					Object vb = dataSource.getPropertyValue(p, b);
					int r;
					if (va == null || vb == null) {
						r = va == vb ? 0 : (va == null ? (nullGreater ? 1 : -1) : (nullGreater ? -1 : 1));
					} else if (va instanceof Comparable) {
						r = ((Comparable) va).compareTo(vb);
					} else {
						r = va.toString().compareTo(vb.toString());
					}
					if (r != 0) {
						return r * order;
					}
				}
				return 0;
			}
		});
	}
}
