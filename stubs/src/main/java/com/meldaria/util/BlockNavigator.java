// Replacement for com.meldaria.util.BlockNavigator: reads a ResultSet in blocks of values.
package com.meldaria.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class BlockNavigator {

	/** Turns the current row into a value of the block. */
	public static abstract class BlockBuilder {
		public abstract Object buildValue(ResultSet rs) throws Exception;
	}

	private final ResultSet rs;

	private final int blockSize;

	private final BlockBuilder builder;

	private Boolean hasRow;

	public BlockNavigator(ResultSet rs, int blockSize, BlockBuilder builder) {
		this.rs = rs;
		this.blockSize = blockSize <= 0 ? 1 : blockSize;
		this.builder = builder;
	}

	/** Tells whether rows remain. */
	public boolean hasNext() throws Exception {
		if (hasRow == null) {
			hasRow = Boolean.valueOf(rs.next());
		}
		return hasRow.booleanValue();
	}

	/** The values of the next rows, at most the block size; the result set is closed after the last row. */
	public <T> Collection<T> nextBlock() throws Exception {
		Collection<T> block = new ArrayList<T>();
		while (block.size() < blockSize && hasNext()) {
			block.add((T) builder.buildValue(rs));
			hasRow = null;
		}
		if (!hasNext()) {
			JdbcUtils.closeResultSet(rs);
		}
		return block;
	}
}
