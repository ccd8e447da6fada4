/*
 * Talks to an Elasticsearch server over HTTP. It lists and searches indices, creates an index with
 * an autocomplete analyzer and field mappings, bulk-loads documents, deletes documents or whole
 * indices, and checks that an index answers searches. Each method builds its URL by appending a
 * path to urlServer and sends the request through HttpHelper or HttpJsonHelper; where statuses are
 * checked, 403, 404 and 405 become localized messages inherited from PesquisaInteligenteI18n. Bulk
 * loading goes through CreateIndexManager, which calls back into the single-body createIndex for
 * each chunk. The nested classes exist to be serialized as request JSON, so their field names are
 * wire keys.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.util.http.HttpException;
import br.com.meldaria.modelcore.util.http.HttpHelper;
import br.com.meldaria.modelcore.util.http.HttpJsonHelper;
import br.com.meldaria.modelcore.util.http.HttpResponseAdapter;
import br.com.meldaria.modelcore.util.http.RequestMethod;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ElasticSearchHelper extends PesquisaInteligenteI18n implements ElasticSearchService {

	@Override
	public JsonArray getAllIndices(String urlServer) throws Exception {
		// Only indices whose names start with snk_, then the base register info, then an
		// underscore are listed.
		String url = urlServer + "/_cat/indices/snk_" + PesquisaInteligenteUtils.getBaseRegisterInfo() + "_*";

		JsonElement response = (JsonElement) new HttpJsonHelper(url).call().getResponse();

		// A null response yields null; a response that is not a JSON array makes getAsJsonArray
		// throw.
		return response == null ? null : response.getAsJsonArray();
	}

	@Override
	public JsonObject getInstancia(String urlServer, String indexName, String query) throws Exception {
		// Results are capped at 10000 hits per call, whether or not a query is given.
		String url = urlServer + "/" + indexName + "/_search?size=10000";

		JsonElement response = null;
		// With no query the search goes without a body; otherwise the body is
		// {"query":{"query_string":{"query":<query>}}}.
		if (StringUtils.isEmpty(query)) {
			response = (JsonElement) new HttpJsonHelper(url).call().getResponse();
		} else {
			JsonObject queryString = new JsonObject();
			queryString.addProperty("query", query);
			JsonObject queryObject = new JsonObject();
			queryObject.add("query_string", queryString);
			JsonObject bodyObject = new JsonObject();
			bodyObject.add("query", queryObject);
			JsonElement body = bodyObject;

			response = (JsonElement) new HttpJsonHelper(url).setBody(body).call().getResponse();
		}

		return response == null ? null : response.getAsJsonObject();
	}

	@Override
	public boolean hasIndexCreated(String urlServer, String indexName) throws Exception {
		String url = urlServer + "/_cat/indices/" + indexName;

		HttpResponseAdapter<String> http = new HttpHelper(url, RequestMethod.GET).call();

		// Any status other than 200 counts as the index being absent.
		return http.getResponseCode() == 200;
	}

	@Override
	public void createSettings(String urlServer, String indexName) throws Exception {
		String url = urlServer + "/" + indexName;

		// Gson turns the SettingsFields defaults into settings.analysis. That holds an edge_ngram
		// autocomplete_filter (min_gram 1, max_gram 20) and a custom autocomplete analyzer that
		// uses the standard tokenizer, then lowercase, then that filter.
		String body = new Gson().toJson(new SettingsFields());

		HttpResponseAdapter<String> http = new HttpHelper(url, RequestMethod.PUT)
				.putHeader("Content-Type", "application/json").setBody(body).call();

		// Only 403, 404 and 405 raise an error here; any other status returns normally.
		String code = parseCodeError(http.getResponseCode());
		if (code != null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07210", new Exception(code));
		}
	}

	@Override
	public void createProperties(String urlServer, String indexName,
			List<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadataList) throws Exception {
		// The autocomplete analyzer named below is the one createSettings defines, so the settings
		// must exist on the index before this mapping is sent.
		String url = urlServer + "/" + indexName + "/_mappings";

		StringBuilder json = new StringBuilder();
		json.append("{ \"properties\":{ ");

		Iterator<CartaoVisitaHelper.SearchFieldMetadata> fieldMetadata = fieldMetadataList.iterator();
		while (fieldMetadata.hasNext()) {
			CartaoVisitaHelper.SearchFieldMetadata field = fieldMetadata.next();
			// Primary keys get the standard analyzer and other fields of entityType 1 get
			// autocomplete; every other field is left out of the mapping.
			if (field.isPrimaryKey) {
				json.append("\"" + field.fieldName + "\":{");
				json.append("\"type\":\"text\",");
				json.append("\"analyzer\":\"standard\"");
				// The comma is dropped only when no field follows, whether or not that next field
				// will be emitted.
				if (!fieldMetadata.hasNext()) {
					json.append("}");
				} else {
					json.append("},");
				}
			} else if (field.entityType == 1 && !field.isPrimaryKey) {
				json.append("\"" + field.fieldName + "\":{");
				json.append("\"type\":\"text\",");
				json.append("\"analyzer\":\"autocomplete\"");
				if (!fieldMetadata.hasNext()) {
					json.append("}");
				} else {
					json.append("},");
				}
			}
		}

		// a skipped last field leaves a dangling separator
		if (json.charAt(json.length() - 1) == ',') {
			// For fields ID (key), NOME (type 1) and X (type 2), NOME's entry ends with a comma
			// because X follows. X adds nothing, so the comma is trimmed here.
			json.setLength(json.length() - 1);
		}

		// With an empty list the builder ends in a space, so nothing is trimmed and {
		// "properties":{ }} is sent.
		json.append("}}");

		HttpResponseAdapter<String> http = new HttpHelper(url, RequestMethod.PUT)
				.putHeader("Content-Type", "application/json").setBody(json.toString()).call();

		String code = parseCodeError(http.getResponseCode());
		if (code != null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07211", new Exception(code));
		}
	}

	@Override
	public int deleteDocuments(String urlServer, String indexName, List<String> IDs) throws Exception {

		// Documents are picked by a terms query on _id, so one request removes every listed ID.
		String url = urlServer + "/" + indexName + "/_delete_by_query";
		StringBuilder query = new StringBuilder();
		int i = 0;
		query.append("{\"query\": {\"terms\": {\"_id\":[");

		while (i < IDs.size()) {

			// A comma goes before every element but the first; an empty list sends an empty _id
			// array.
			if (i != 0) {
				query.append(",");
			}
			
			// the ":-:" separator is sent as ", "
			String id = IDs.get(i).contains(":-:") ? IDs.get(i).replace(":-:", ", ") : IDs.get(i);
			// Gson quotes and escapes each id, so 10:-:2 is sent as the JSON string "10, 2".
			query.append(new Gson().toJson(id));
			i++;
		}
		query.append("]}}}");

		HttpResponseAdapter<String> http = new HttpHelper(url, RequestMethod.POST)
				.putHeader("Content-Type", "application/json").setBody(query.toString()).call()
				.hasErrorThrowException();

		return http.getResponseCode();

	}

	@Override
	public int deleteIndex(String urlServer, String indexName) throws Exception {

		String url = urlServer + "/" + indexName;

		HttpResponseAdapter<String> http = new HttpHelper(url, RequestMethod.DELETE).call().hasErrorThrowException();

		return http.getResponseCode();
	}

	@Override
	public int createIndex(String urlServer, String body) throws Exception {

		// The body must already be newline-delimited bulk text; it is sent unchanged, and pretty
		// only formats the server's reply.
		String url = urlServer + "/_bulk?pretty";

		HttpResponseAdapter<String> http = new HttpHelper(url, RequestMethod.PUT)
				.putHeader("Content-Type", "application/json").setBody(body).call().hasErrorThrowException();

		return http.getResponseCode();
	}

	@Override
	public void createIndex(String urlServer, String indexName, Map<String, Map<String, Object>> mapIdsResultItem,
			int batchUpdateSize) throws Exception {

		// Passing this makes each flush call the two-argument createIndex above.
		CreateIndexManager createIndexManager = new CreateIndexManager(this, urlServer, batchUpdateSize);
		for (String ids : mapIdsResultItem.keySet()) {
			Map<String, Object> resultItem = mapIdsResultItem.get(ids);
			// Each map key becomes the document _id; a bulk create action fails for an entry whose
			// _id already exists in the index.
			CreateIndex createIndex = new CreateIndex(new Index(indexName, ids));
			
			// bulk format: action line followed by document line
			String indexJson = JsonUtils.converteObjectToString(createIndex) + "\n" + JsonUtils.converteObjectToString(resultItem) + "\n";
			createIndexManager.addBatch(indexJson);
		}
		// For 5 entries with batchUpdateSize 2, addBatch sends two requests of 2 entries and this
		// call sends the last 1.
		createIndexManager.flushBatchTail();
	}

	@Override
	public String testConnectionAndConfiguration(String urlServer, String indexName)
			throws PesquisaInteligenteException {

		try {
			// An empty query_string search serves only to check that the server, index and
			// endpoint answer.
			String url = urlServer + "/" + indexName + "/_search?";
			String body = "{\"query\": {\"query_string\": {\"query\": \"\"}}}";
			new HttpHelper(url, RequestMethod.POST).putHeader("Content-Type", "application/json").setBody(body).call()
					.hasErrorThrowException();

			return i18n("msgOK");

		} catch (HttpException e) {
			// Body checks run before status checks, so a 404 whose body says
			// index_not_found_exception returns the index-not-found text instead of throwing.
			// Matched messages come back as normal return values, like msgOK.
			String body = parseBodyError(e.getResponseBody());
			if (body != null)
				return body;

			// Failing a body match, 403, 404 or 405 become a pretty-message exception; any other
			// HTTP failure is wrapped by parse.
			String code = parseCodeError(e.getResponseCode());
			if (code != null) {
				throw PesquisaInteligenteException.prettyMsg(code, e);
			}

			throw PesquisaInteligenteException.parse(e);
		}
	}

	/**
	 * Matches substrings of the server's error body; null or unmatched text yields null.
	 */
	private String parseBodyError(String body) {

		if (body != null) {
			if (body.contains("contains unrecognized parameter")) {
				return i18n("msgErrorMetodNExiste");
			} else if (body.contains("index_not_found_exception")) {
				return i18n("msgErrorIndiceNEncontrado");
			}
		}
		return null;
	}

	/**
	 * Returns a localized message for 403, 404 or 405 and null for any other status; callers read
	 * null as no recognized error.
	 */
	private String parseCodeError(int status) {
		if (status == 403) {
			return i18n("msgErrorConRef");
		} else if (status == 404) {
			return i18n("msgErrorResNotFound");
		} else if (status == 405) {
			return i18n("msgErrorMethodNotAllowed");
		}

		return null;
	}

	/**
	 * Target of a bulk action line; _index and _id are the key names Elasticsearch expects.
	 */
	public class Index {
        public String  _index;
        public String  _id;

        public Index(String _index, String _id) {
            this._index = _index;
            this._id = _id;
        }
    }
	
	/**
	 * The field name create is the bulk action key placed around the Index.
	 */
	public class CreateIndex {
		public Object create;

		public CreateIndex(Index index) {
			this.create = index;
		}
	}

	/**
	 * The field names along this chain of classes are Elasticsearch settings keys, so renaming one
	 * changes the request createSettings sends.
	 */
	public static class SettingsFields {
		public AnalyzerSettingsFields settings = new AnalyzerSettingsFields();
	}

	public static class AnalyzerSettingsFields {
		public AnalysisFields analysis = new AnalysisFields();
	}

	public static class AnalysisFields {
		public FilterField filter = new FilterField();
		public AnalyzerField analyzer = new AnalyzerField();
	}

	public static class FilterField {
		/**
		 * edge_ngram with min_gram 1 and max_gram 20 indexes the prefixes of a token, so casa
		 * gives c, ca, cas and casa; no prefix longer than 20 characters is produced.
		 */
		public AutoCompleteFilterField autocomplete_filter = new AutoCompleteFilterField("edge_ngram", 1, 20);
	}

	public static class AutoCompleteFilterField {
		public String type;
		public int min_gram;
		public int max_gram;

		public AutoCompleteFilterField(String type, int min_gram, int max_gram) {
			this.type = type;
			this.min_gram = min_gram;
			this.max_gram = max_gram;
		}
	}

	public static class AnalyzerField {
		/**
		 * lowercase runs before autocomplete_filter, so prefixes are indexed in lower case; the
		 * filter name must match the field name in FilterField.
		 */
		public AutoCompleteField autocomplete = new AutoCompleteField("custom", "standard",
				Arrays.asList("lowercase", "autocomplete_filter"));
	}

	public static class AutoCompleteField {
		public String type;
		public String tokenizer;
		public List<String> filter;

		public AutoCompleteField(String type, String tokenizer, List<String> filter) {
			this.type = type;
			this.tokenizer = tokenizer;
			this.filter = filter;
		}
	}

}
