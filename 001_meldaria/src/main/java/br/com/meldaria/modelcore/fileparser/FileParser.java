/*
 * Tries each added RowParser in the order added on a source line and keeps the first non-null Row.
 * An optional RowFilter then decides whether that row is returned or replaced by null. An
 * exception from any parser reaches the caller.
 */
package br.com.meldaria.modelcore.fileparser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class FileParser {

	public static interface RowFilter {
		public boolean aceptRow(Row row);
	}

	private Collection<RowParser> parsers = new ArrayList<RowParser>();
	private RowFilter rowfilter;

	public Row parse(String source) throws Exception {
		Row r = null;

		for (Iterator<RowParser> ite = parsers.iterator(); ite.hasNext()
				&& r == null;) {
			RowParser parser = ite.next();
			r = parser.parse(source);
		}

		if ((this.rowfilter != null) && (r != null)) {
			return this.rowfilter.aceptRow(r) ? r : null;
		}

		return r;
	}

	public void addParser(RowParser parser) {
		this.parsers.add(parser);
	}

	public void setRowFilter(RowFilter rowFilter) {
		this.rowfilter = rowFilter;
	}
}
