// Replacement for the text search of the outside assistant search library (br.com.meldaria.bialucene), written
// for the callers of BiaInfo, BiaQuestions and BiaTemporaryIndex.
package br.com.meldaria.bialucene;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Scores how well a spoken phrase matches a text: words are compared without case and accents, common
 * Portuguese words are ignored, and a word also matches a longer word it starts (at least 4 letters).
 */
final class TextMatcher {

    private static final Set<String> STOPWORDS = new HashSet<String>(Arrays.asList("a", "o", "as", "os", "e", "de",
            "da", "do", "das", "dos", "em", "no", "na", "nos", "nas", "um", "uma", "por", "para", "com", "que",
            "qual", "quais", "meu", "minha", "meus", "minhas", "me", "mostre", "mostrar", "ver", "se", "ao", "aos"));

    private TextMatcher() {
    }

    /** The words of a text, normalized, without common words. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        if (text == null) {
            return words;
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        for (String word : plain.split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 0 && !STOPWORDS.contains(word)) {
                words.add(word);
            }
        }
        return words;
    }

    /** 0 when no word of the query is in the text; higher for more (and rarer-in-text) matches. */
    static double score(List<String> query, List<String> text) {
        if (query.isEmpty() || text.isEmpty()) {
            return 0d;
        }
        int matched = 0;
        for (String q : query) {
            for (String t : text) {
                if (t.equals(q) || (q.length() >= 4 && t.startsWith(q)) || (t.length() >= 4 && q.startsWith(t))) {
                    matched++;
                    break;
                }
            }
        }
        if (matched == 0) {
            return 0d;
        }
        double coverage = (double) matched / query.size();
        double precision = (double) matched / text.size();
        return 10d * coverage + 5d * precision + (text.equals(query) ? 5d : 0d);
    }
}
