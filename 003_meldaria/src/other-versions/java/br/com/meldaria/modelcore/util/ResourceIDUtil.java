/*
 * Maps report resource IDs to extra resource keys, which the static block fills once through put.
 * getFinderWrapperWithResourceIDExtra builds a FinderWrapper over "ConfiguracaoRecurso" that
 * matches a user's CHAVE against the resource ID and every extra key registered for it.
 * containsResourceId tells callers whether a resource ID has extras at all. The static map is
 * written only during class initialization.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceIDUtil {

	private static final String ANALITICO_POR_NATUREZA = "br.com.meldaria.fin.rel.analiticoNatureza";
	private static final String SINTETICO_POR_NATUREZA = "br.com.meldaria.fin.rel.sinteticoNatureza";
	private static final String SINTETICO_POR_NATUREZA_MENSAL = "br.com.meldaria.fin.rel.sinteticoNaturezaMensal";
	private static final String ANALITICO_POR_CENTRO_RESULTADO = "br.com.meldaria.fin.rel.analiticoCentroResultado";
	private static final String SINTETICO_POR_CENTRO_RESULTADO = "br.com.meldaria.fin.rel.sinteticoCentroResultado";
	private static final String SINTETICO_POR_CENTRO_RESULTADO_MENSAL = "br.com.meldaria.fin.rel.sinteticoCentroResultadoMensal";
	private static final String ANALITICO_POR_PROJETO = "br.com.meldaria.fin.rel.analiticoProjeto";
	private static final String SINTETICO_POR_PROJETO = "br.com.meldaria.fin.rel.sinteticoProjeto";
	private static final String SINTETICO_POR_PROJETO_MENSAL = "br.com.meldaria.fin.rel.sinteticoProjetoMensal";	
	private static final String FECHAMENTO_FINANCEIRO_DIARIO = "br.com.meldaria.fin.rel.fechamentoFinanceiroDiario";

	/**
	 * The key is a report resource ID and the value is the set of extra IDs whose configurations
	 * are matched along with it; the set drops repeated puts.
	 */
	private static Map<String, Set<String>> resourceIDsExtra = new HashMap<String, Set<String>>();

	static {
		put(ANALITICO_POR_NATUREZA, "br.com.meldaria.fin.rel.ger.FILRESANANAT");
		put(ANALITICO_POR_NATUREZA, "FILTER:ResAnaliticoNatureza");
		put(ANALITICO_POR_NATUREZA, "FILTER:ResAnaliticoNaturezaReq");
		
		put(SINTETICO_POR_NATUREZA, "br.com.meldaria.fin.rel.ger.FILRESSINNAT");
		put(SINTETICO_POR_NATUREZA, "FILTER:ResSinteticoNatureza");
		put(SINTETICO_POR_NATUREZA, "FILTER:ResSinteticoNaturezaReq");
		
		put(SINTETICO_POR_NATUREZA_MENSAL, "br.com.meldaria.fin.rel.ger.FILRESSINNATMENSAL");
		put(SINTETICO_POR_NATUREZA_MENSAL, "FILTER:ResSinteticoNaturezaMensal");
		put(SINTETICO_POR_NATUREZA_MENSAL, "FILTER:ResSinteticoNaturezaMensalReq");
		
		put(ANALITICO_POR_CENTRO_RESULTADO, "br.com.meldaria.fin.rel.ger.FILRESANACCUS");
		put(ANALITICO_POR_CENTRO_RESULTADO, "FILTER:ResAnaliticoCentroCusto");
		put(ANALITICO_POR_CENTRO_RESULTADO, "FILTER:ResAnaliticoCentroCustoReq");
		
		put(SINTETICO_POR_CENTRO_RESULTADO, "br.com.meldaria.fin.rel.ger.FILRESSINCCUS");
		put(SINTETICO_POR_CENTRO_RESULTADO, "FILTER:ResSinteticoCentroCusto");
		put(SINTETICO_POR_CENTRO_RESULTADO, "FILTER:ResSinteticoCentroCustoReq");
		
		put(SINTETICO_POR_CENTRO_RESULTADO_MENSAL, "br.com.meldaria.fin.rel.ger.FILRESSINCCUSMENSAL");
		put(SINTETICO_POR_CENTRO_RESULTADO_MENSAL, "FILTER:ResSinteticoCentroCustoMensal");
		put(SINTETICO_POR_CENTRO_RESULTADO_MENSAL, "FILTER:ResSinteticoCentroCustoMensalReq");
		
		put(ANALITICO_POR_PROJETO, "br.com.meldaria.fin.rel.ger.FILRESANAPRJ");
		put(ANALITICO_POR_PROJETO, "FILTER:ResAnaliticoProjeto");
		put(ANALITICO_POR_PROJETO, "FILTER:ResAnaliticoProjetoReq");
		
		put(SINTETICO_POR_PROJETO, "br.com.meldaria.fin.rel.ger.FILRESSINPRJ");
		put(SINTETICO_POR_PROJETO, "FILTER:ResSinteticoProjeto");
		put(SINTETICO_POR_PROJETO, "FILTER:ResSinteticoProjetoReq");
		
		put(SINTETICO_POR_PROJETO_MENSAL, "br.com.meldaria.fin.rel.ger.FILRESSINPRJMENSAL");
		put(SINTETICO_POR_PROJETO_MENSAL, "FILTER:ResSinteticoProjetoMensal");
		put(SINTETICO_POR_PROJETO_MENSAL, "FILTER:ResSinteticoProjetoMensalReq");
		
		// This entry reuses the two filters of SINTETICO_POR_NATUREZA and has no "ger" key of its
		// own.
		put(FECHAMENTO_FINANCEIRO_DIARIO, "FILTER:ResSinteticoNatureza");
		put(FECHAMENTO_FINANCEIRO_DIARIO, "FILTER:ResSinteticoNaturezaReq");
	}

	public static boolean containsResourceId(String resourceId) {
		return resourceIDsExtra.containsKey(resourceId);
	}

	/**
	 * For ANALITICO_POR_NATUREZA the clause becomes "CODUSU = ? AND (CHAVE LIKE ? OR CHAVE LIKE ?
	 * OR CHAVE LIKE ? OR CHAVE LIKE ?)" with five values: codUsu, the wrapped ID, and its three
	 * extras in HashSet iteration order. An unregistered ID keeps only the first LIKE and two
	 * values.
	 */
	public static FinderWrapper getFinderWrapperWithResourceIDExtra(BigDecimal codUsu, String resourceId) {
		StringBuffer where = new StringBuffer();
		StringBuffer whereExtra = new StringBuffer();
		List<Object> values = new ArrayList<Object>();

		where	.append(" this.CODUSU = ? AND (this.CHAVE LIKE ? $resourceIdExtra)");

		values.add(codUsu);
		// Wrapping the ID in % makes this a substring match, so the key may contain the ID
		// anywhere.
		values.add(new StringBuilder("%").append(resourceId).append("%").toString());

		Set<String> resourceIDCollection = resourceIDsExtra.get(resourceId);
		if (resourceIDCollection != null) {
			for (String resID : resourceIDCollection) {
				// Each OR clause adds exactly one placeholder, and its value is added in the same
				// loop step, which keeps the ? markers and the values list aligned.
				whereExtra.append(" OR this.CHAVE LIKE ? ");
				values.add(new StringBuilder("%").append(resID).append("%").toString());
			}
		}

		// Swaps the $resourceIdExtra marker for the collected OR clauses; the marker becomes an
		// empty string when no extras exist.
		StringUtils.replaceString("$resourceIdExtra", whereExtra.toString(), where, false);

		return new FinderWrapper("ConfiguracaoRecurso", where.toString(), values.toArray());

	}

	/**
	 * Creates the set on first use of a resource ID, and later calls add to it; a repeated extra
	 * is stored once.
	 */
	private static void put(String resourceId, String resourceIdExtra) {
		Set<String> rsIdSet = resourceIDsExtra.get(resourceId);
		if (rsIdSet == null) {
			rsIdSet = new HashSet<String>();
			rsIdSet.add(resourceIdExtra);

			resourceIDsExtra.put(resourceId, rsIdSet);
		} else {
			rsIdSet.add(resourceIdExtra);
		}
	}

}
