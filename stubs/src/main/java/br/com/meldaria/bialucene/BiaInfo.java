// Replacement for br.com.meldaria.bialucene.BiaInfo (outside platform code), written from its callers.
package br.com.meldaria.bialucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import br.com.meldaria.bialucene.model.Information;

/**
 * Finds the informations of the dashboards by their names. indexDocuments takes the dashboards document: every
 * object in an "informations" array is an information; its resourceid, nudsb and nugdg default to those of the
 * objects that hold it. The index is kept in memory.
 */
public class BiaInfo {

    private final String indexDir;
    private final int maxResults;
    private List<Information> documents = new ArrayList<Information>();

    public BiaInfo(String indexDir, int maxResults) {
        this.indexDir = indexDir;
        this.maxResults = maxResults;
    }

    public String getIndexDir() {
        return indexDir;
    }

    public synchronized void indexDocuments(JsonElement root) {
        List<Information> docs = new ArrayList<Information>();
        collect(root, new JsonObject(), false, docs);
        documents = docs;
    }

    private static void collect(JsonElement element, JsonObject context, boolean isInformation, List<Information> into) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                collect(item, context, isInformation, into);
            }
            return;
        }
        JsonObject obj = element.getAsJsonObject();
        JsonObject merged = new JsonObject();
        for (Map.Entry<String, JsonElement> e : context.entrySet()) {
            merged.add(e.getKey(), e.getValue());
        }
        for (String key : new String[] { "resourceid", "nudsb", "nugdg" }) {
            if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
                merged.add(key, obj.get(key));
            }
        }
        if (isInformation) {
            JsonObject doc = new JsonObject();
            for (Map.Entry<String, JsonElement> e : merged.entrySet()) {
                doc.add(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    doc.add(e.getKey(), e.getValue());
                }
            }
            into.add(Information.fromJson(doc));
        }
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) {
                collect(e.getValue(), merged, "informations".equals(e.getKey()), into);
            }
        }
    }

    /** The best informations for the phrase, among the given resources (all, for null), best first. */
    public synchronized List<Information> queryDocuments(String spoken, List<String> resourceIds) throws IOException {
        List<String> query = TextMatcher.words(spoken);
        List<Information> hits = new ArrayList<Information>();
        for (Information doc : documents) {
            if (resourceIds != null && !resourceIds.contains(doc.getResourceid())) {
                continue;
            }
            double score = TextMatcher.score(query, TextMatcher.words(doc.getName()));
            if (score > 0) {
                hits.add(doc.withScore(score));
            }
        }
        Collections.sort(hits, new Comparator<Information>() {
            public int compare(Information a, Information b) {
                return Double.compare(b.getScore(), a.getScore());
            }
        });
        return hits.size() > maxResults ? new ArrayList<Information>(hits.subList(0, maxResults)) : hits;
    }
}
