// Replacement for com.meldaria.util.BlockNavigator: reads a ResultSet in blocks of values.
package com.meldaria.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BlockNavigator {

	/** Turns the current row into a value of the block. */
	public static abstract class BlockBuilder {
		public abstract Object buildValue(ResultSet rs) throws Exception;
	}

	private final int blockSize;

	private final Iterator<Object> values;

	/**
	 * Builds every row's value at once and closes the result set: the callers release the statement that
	 * made it right after building the navigator.
	 */
	public BlockNavigator(ResultSet rs, int blockSize, BlockBuilder builder) throws Exception {
		this.blockSize = blockSize <= 0 ? 1 : blockSize;
		List<Object> all = new ArrayList<Object>();
		try {
			while (rs.next()) {
				all.add(builder.buildValue(rs));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		this.values = all.iterator();
	}

	/** Tells whether values remain. */
	public boolean hasNext() {
		return values.hasNext();
	}

	/** The next values, at most the block size. */
	@SuppressWarnings("unchecked")
	public <T> Collection<T> nextBlock() {
		Collection<T> block = new ArrayList<T>();
		while (block.size() < blockSize && values.hasNext()) {
			block.add((T) values.next());
		}
		return block;
	}
}
