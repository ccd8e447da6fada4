/*
 * Buffers bulk-indexing text and sends it to an ElasticSearchService in groups. addBatch appends
 * an entry and flushes once batchUpdateSize entries have built up, and flushBatchTail must be
 * called last to send any remainder.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

public class CreateIndexManager {
	
	private ElasticSearchService elasticSearchService;
	private String url;
	private int batchUpdateSize = 0;
	private int batchCount = 0;
	private StringBuffer body;
	
	public CreateIndexManager(String url, int batchUpdateSize) {
		this(null, url, batchUpdateSize);
	}
	
	public CreateIndexManager(ElasticSearchService elasticSearchService, String url, int batchUpdateSize) {
		this.url = url;
		this.batchUpdateSize = batchUpdateSize;
		this.body = new StringBuffer();
		// A null service falls back to a new ElasticSearchHelper.
		this.elasticSearchService = elasticSearchService != null ? elasticSearchService : new ElasticSearchHelper();
	}

	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setBatchUpdateSize(int batchUpdateSize) {
		this.batchUpdateSize = batchUpdateSize;
	}
	
	public void addBatch(String indexJson) throws Exception {
		body.append(indexJson);
		batchCount++;
		
		// With batchUpdateSize 0 or below, every call flushes at once; with 3, the third call
		// sends all three entries in one request.
		if (batchCount >= this.batchUpdateSize) {
			excuteInteral();
		}
	}
	
	public void flushBatchTail() throws Exception {
		if (batchCount > 0) {
			excuteInteral();
		}
	}
	
	private void excuteInteral() throws Exception {
		// If createIndex throws, the reset below is skipped and the whole batch stays in the
		// buffer.
		this.elasticSearchService.createIndex(this.url, body.toString());
		batchCount = 0;
		body.setLength(0);
	}

}
