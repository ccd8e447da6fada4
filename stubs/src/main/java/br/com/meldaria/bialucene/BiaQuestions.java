// Replacement for br.com.meldaria.bialucene.BiaQuestions (outside platform code), written from its callers.
package br.com.meldaria.bialucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import br.com.meldaria.bialucene.model.Information;

/**
 * Finds the questions the assistant learned. indexDocuments takes the knowledge document
 * ({@code {"questions":[{"codgbc","codusu","question","resourceid","qtduso","informations":[...]}]}}); a search
 * answers with the informations of the matching questions of the user (or of all users, codusu 0). The index
 * is kept in memory.
 */
public class BiaQuestions {

    private static final class Entry {
        final JsonObject question;
        final List<String> words;

        Entry(JsonObject question) {
            this.question = question;
            this.words = TextMatcher.words(text(question, "question"));
        }
    }

    private final String indexDir;
    private final int minimumMatches;
    private List<Entry> entries = new ArrayList<Entry>();

    /** minimumMatches: words of the phrase a question must share to be found. */
    public BiaQuestions(String indexDir, int minimumMatches) {
        this.indexDir = indexDir;
        this.minimumMatches = minimumMatches;
    }

    public String getIndexDir() {
        return indexDir;
    }

    public synchronized void indexDocuments(JsonElement root) {
        List<Entry> list = new ArrayList<Entry>();
        JsonElement questions = root != null && root.isJsonObject() ? root.getAsJsonObject().get("questions") : root;
        if (questions != null && questions.isJsonArray()) {
            for (JsonElement q : questions.getAsJsonArray()) {
                if (q.isJsonObject()) {
                    list.add(new Entry(q.getAsJsonObject()));
                }
            }
        }
        entries = list;
    }

    /** The informations of the questions that match the phrase, best first. */
    public List<Information> queryDocuments(String spoken, int max, List<String> resourceIds, int codUsu) throws IOException {
        return query(spoken, max, resourceIds, codUsu, false);
    }

    /** As queryDocuments, the most used question first among equally good ones. */
    public List<Information> queryExecution(String spoken, int max, List<String> resourceIds, int codUsu) throws IOException {
        return query(spoken, max, resourceIds, codUsu, true);
    }

    private synchronized List<Information> query(String spoken, int max, List<String> resourceIds, int codUsu,
            final boolean byUse) {
        List<String> words = TextMatcher.words(spoken);
        List<Information> hits = new ArrayList<Information>();
        for (Entry entry : entries) {
            String resourceId = text(entry.question, "resourceid");
            if (resourceIds != null && !resourceIds.contains(resourceId)) {
                continue;
            }
            int owner = number(entry.question, "codusu");
            if (owner != 0 && owner != codUsu) {
                continue;
            }
            if (shared(words, entry.words) < Math.max(1, minimumMatches)) {
                continue;
            }
            double score = TextMatcher.score(words, entry.words);
            JsonElement infos = entry.question.get("informations");
            if (infos == null || !infos.isJsonArray()) {
                continue;
            }
            for (JsonElement infoElem : infos.getAsJsonArray()) {
                JsonObject doc = infoElem.getAsJsonObject().deepCopy();
                for (String key : new String[] { "codgbc", "question", "resourceid", "qtduso" }) {
                    if (!doc.has(key) && entry.question.has(key)) {
                        doc.add(key, entry.question.get(key));
                    }
                }
                doc.addProperty("score", score);
                hits.add(Information.fromJson(doc));
            }
        }
        Collections.sort(hits, new Comparator<Information>() {
            public int compare(Information a, Information b) {
                int c = Double.compare(b.getScore(), a.getScore());
                return c != 0 || !byUse ? c : Integer.compare(b.getQtduso(), a.getQtduso());
            }
        });
        return hits.size() > max ? new ArrayList<Information>(hits.subList(0, max)) : hits;
    }

    /** The words of the phrase that are not in the question: the filters the user said along with it. */
    public List<String> getPossibleFilters(String spoken, String question) {
        List<String> questionWords = TextMatcher.words(question);
        List<String> filters = new ArrayList<String>();
        for (String word : TextMatcher.words(spoken)) {
            if (!questionWords.contains(word) && !filters.contains(word)) {
                filters.add(word);
            }
        }
        return filters;
    }

    private static int shared(List<String> a, List<String> b) {
        int n = 0;
        for (String w : a) {
            if (b.contains(w)) {
                n++;
            }
        }
        return n;
    }

    private static String text(JsonObject obj, String name) {
        JsonElement value = obj.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int number(JsonObject obj, String name) {
        String value = text(obj, name);
        return value == null || value.trim().length() == 0 ? 0 : new java.math.BigDecimal(value.trim()).intValue();
    }
}
