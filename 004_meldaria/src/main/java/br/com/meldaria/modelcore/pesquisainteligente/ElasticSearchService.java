/*
 * Declares the Elasticsearch operations the search feature uses, so callers such as
 * CreateIndexManager depend on this contract rather than on ElasticSearchHelper, which implements
 * it.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public interface ElasticSearchService {

	public JsonArray getAllIndices(String urlServer) throws Exception;

	public JsonObject getInstancia(String urlServer, String nomeInstancia, String criterio) throws Exception;

	public boolean hasIndexCreated(String urlServer, String nomeInstancia) throws Exception;

	public void createSettings(String urlServer, String nomeInstancia) throws Exception;

	public void createProperties(String urlServer, String nomeInstancia,
			List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList) throws Exception;

	public int deleteDocuments(String urlServer, String nomeInstancia, List<String> IDs) throws Exception;

	public int deleteIndex(String urlServer, String nomeInstancia) throws Exception;

	/**
	 * Sends one ready-made bulk body and returns the HTTP status; CreateIndexManager calls this
	 * for each batch.
	 */
	public int createIndex(String urlServer, String body) throws Exception;

	/**
	 * Builds bulk text from a map of document IDs to field values and sends it in batches of
	 * batchUpdateSize entries.
	 */
	public void createIndex(String urlServer, String indexName, Map<String, Map<String, Object>> mapIdsResultItem, int batchUpdateSize) throws Exception;

	public String testConnectionAndConfiguration(String urlServer, String nomeInstancia)
			throws PesquisaInteligenteException;

}
