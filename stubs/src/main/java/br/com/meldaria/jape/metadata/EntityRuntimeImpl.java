/*
 * Replacement for the persistence layer class br.com.meldaria.jape.metadata.EntityRuntimeImpl.
 * Run-time settings of an entity (cache use, result limits).
 */
package br.com.meldaria.jape.metadata;

public class EntityRuntimeImpl {
	private final boolean cacheable;
	private final int maxResults;
	private final int fetchSize;

	public EntityRuntimeImpl(boolean cacheable, int maxResults, int fetchSize) {
		this.cacheable = cacheable;
		this.maxResults = maxResults;
		this.fetchSize = fetchSize;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public int getFetchSize() {
		return fetchSize;
	}
}
