// Replacement for br.com.meldaria.bialucene.BiaTemporaryIndex (outside platform code), written from its callers.
package br.com.meldaria.bialucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonElement;

/** The options offered to the user a moment ago (a JSON array of texts), found again by what the user says. */
public class BiaTemporaryIndex {

    private List<List<String>> options = new ArrayList<List<String>>();

    public synchronized void indexDocuments(JsonElement root) {
        List<List<String>> list = new ArrayList<List<String>>();
        if (root != null && root.isJsonArray()) {
            for (JsonElement option : root.getAsJsonArray()) {
                list.add(TextMatcher.words(option.isJsonNull() ? null : option.getAsString()));
            }
        }
        options = list;
    }

    /** The positions of the options that match the phrase, best first. */
    public synchronized ArrayList<Integer> queryDocuments(String spoken) throws IOException {
        List<String> words = TextMatcher.words(spoken);
        final List<double[]> hits = new ArrayList<double[]>();
        for (int i = 0; i < options.size(); i++) {
            double score = TextMatcher.score(words, options.get(i));
            if (score > 0) {
                hits.add(new double[] { i, score });
            }
        }
        Collections.sort(hits, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) {
                return Double.compare(b[1], a[1]);
            }
        });
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (double[] hit : hits) {
            result.add((int) hit[0]);
        }
        return result;
    }
}
