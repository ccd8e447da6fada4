/*
 * Rewrites quoted hash tags such as '#Sim#' in a string into fixed literal values taken from a
 * static label map.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashTagReplacer {
    /**
     * Values replace the whole quoted tag, quotes included, so text values carry their own quotes
     * and numeric ones none.
     */
    private static final Map<String, String> HASH_TAGS;

    static {
	HASH_TAGS = new HashMap<String, String>();
	HASH_TAGS.put("Sim", "'S'");
	HASH_TAGS.put("Não", "'N'");
	HASH_TAGS.put("Receita", "1");
	HASH_TAGS.put("Despesa", "-1");
	HASH_TAGS.put("Renegociação", "0");
	HASH_TAGS.put("Confirmada", "'L'");
	HASH_TAGS.put("AConfirmar", "'A'");
	HASH_TAGS.put("Aplicação", "'A'");
	HASH_TAGS.put("Depósito", "'D'");
	HASH_TAGS.put("Estoque", "'E'");
	HASH_TAGS.put("Financeiro", "'F'");
	HASH_TAGS.put("Resgate", "'R'");
	HASH_TAGS.put("Saque", "'S'");
	HASH_TAGS.put("Transferência", "'T'");
	HASH_TAGS.put("Nominal ao fornecedor", "'A'");
	HASH_TAGS.put("Agrupar nominal ao fornecedor", "'B'");
	HASH_TAGS.put("Nominal ao bco de pagto", "'C'");
	HASH_TAGS.put("Agrupar nominal ao bco de pagto", "'D'");
	HASH_TAGS.put("Não nominal", "'E'");
	HASH_TAGS.put("Agrupar não nominal", "'F'");
	HASH_TAGS.put("Nominal ao histórico", "'G'");
	HASH_TAGS.put("Agrupar nominal ao histórico", "'H'");
	HASH_TAGS.put("Sem emitir cheque", "'I'");
	HASH_TAGS.put("Nominal à empresa", "'J'");
	HASH_TAGS.put("Agrupar nominal à empresa", "'K'");
	HASH_TAGS.put("Serviço", "'S'");
	HASH_TAGS.put("Matéria Prima", "'M'");
	HASH_TAGS.put("Consumo", "'C'");
	HASH_TAGS.put("Revenda", "'R'");
	HASH_TAGS.put("Terceiros", "'T'");
	HASH_TAGS.put("Venda (Fabricação Própria)", "'V'");
	HASH_TAGS.put("Brinde (NF)", "'F'");
	HASH_TAGS.put("Brinde", "'B'");
	HASH_TAGS.put("Revenda (por Fórmula)", "'D'");
	HASH_TAGS.put("Imobilizado", "'I'");

    }

    /**
     * Captures the label between '# and #'; a label cannot itself contain '#'.
     */
    private static final Pattern HASH_TAGS_PATTERN = Pattern.compile("'#([^#]+)#'");

    // troca cada '#rotulo#' conhecido pelo seu valor; os desconhecidos ficam como estão
    public static String replace(String strValue) {
	StringBuffer buf = new StringBuffer();
	Matcher m = HASH_TAGS_PATTERN.matcher(strValue);
	while (m.find()) {
	    // For an unknown label "$0" means the whole match, so appendReplacement writes the tag
	    // back unchanged: "x = '#Sim#' or '#Foo#'" becomes "x = 'S' or '#Foo#'".
	    String replacement = HASH_TAGS.containsKey(m.group(1)) ? HASH_TAGS.get(m.group(1)) : "$0";
	    m.appendReplacement(buf, replacement);
	}
	// Copies the text after the last match, or the whole input when nothing matched.
	m.appendTail(buf);
	return buf.toString();
    }
}
