/*
 * Maps report resource IDs to extra keys so that the ConfiguracaoRecurso lookup also finds
 * configuration rows stored under those keys. The static block fills the shared map once through
 * put at class load. getFinderWrapperWithResourceIDExtra reads the map to widen its query, and
 * containsResourceId only tests whether an ID has extras. Nothing shown writes to the map after
 * initialization.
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
	
	/*
	 * Core resourceIDs (resource)
	 */
	private static final String ANALITICO_POR_NATUREZA = "br.com.meldaria.fin.rel.analiticoNatureza";
	private static final String SINTETICO_POR_NATUREZA = "br.com.meldaria.fin.rel.sinteticoNatureza";
	private static final String SINTETICO_POR_NATUREZA_MENSAL = "br.com.meldaria.fin.rel.sinteticoNaturezaMensal";
	private static final String ANALITICO_POR_CENTRO_RESULTADO = "br.com.meldaria.fin.rel.analiticoCentroResultado";
	private static final String SINTETICO_POR_CENTRO_RESULTADO = "br.com.meldaria.fin.rel.sinteticoCentroResultado";
	private static final String SINTETICO_POR_CENTRO_RESULTADO_MENSAL ="br.com.meldaria.fin.rel.sinteticoCentroResultadoMensal";
	private static final String ANALITICO_POR_PROJETO = "br.com.meldaria.fin.rel.analiticoProjeto";
	private static final String SINTETICO_POR_PROJETO = "br.com.meldaria.fin.rel.sinteticoProjeto";
	private static final String SINTETICO_POR_PROJETO_MENSAL = "br.com.meldaria.fin.rel.sinteticoProjetoMensal";
	private static final String FECHAMENTO_FINANCEIRO_DIARIO = "br.com.meldaria.fin.rel.fechamentoFinanceiroDiario";
	
	/**
	 * Armazena o mapa de ResourceID Extras do Aplicativo
	 * Para que o Finder da ConfiguracaoRecurso traga as configurações 
	 * de um relatório que pode está em outro caminho.
	 */
	private static Map<String, Set<String>> resourceIDsExtra = new HashMap<>();
	
	static {
		// Each report gets its own report path plus two FILTER keys; put stores them in a set, so
		// a repeated pair would collapse to one entry.
		ResourceIDUtil.put(ANALITICO_POR_NATUREZA, "br.com.meldaria.fin.rel.ger.FILRESANANAT");
		ResourceIDUtil.put(ANALITICO_POR_NATUREZA, "FILTER:ResAnaliticoNatureza");
		ResourceIDUtil.put(ANALITICO_POR_NATUREZA, "FILTER:ResAnaliticoNaturezaReq");
		
		ResourceIDUtil.put(SINTETICO_POR_NATUREZA, "br.com.meldaria.fin.rel.ger.FILRESSINNAT");
		ResourceIDUtil.put(SINTETICO_POR_NATUREZA, "FILTER:ResSinteticoNatureza");
		ResourceIDUtil.put(SINTETICO_POR_NATUREZA, "FILTER:ResSinteticoNaturezaReq");
		
		ResourceIDUtil.put(SINTETICO_POR_NATUREZA_MENSAL, "br.com.meldaria.fin.rel.ger.FILRESSINNATMENSAL");
		ResourceIDUtil.put(SINTETICO_POR_NATUREZA_MENSAL, "FILTER:ResSinteticoNaturezaMensal");
		ResourceIDUtil.put(SINTETICO_POR_NATUREZA_MENSAL, "FILTER:ResSinteticoNaturezaMensalReq");
		
		ResourceIDUtil.put(ANALITICO_POR_CENTRO_RESULTADO, "br.com.meldaria.fin.rel.ger.FILRESANACCUS");
		ResourceIDUtil.put(ANALITICO_POR_CENTRO_RESULTADO, "FILTER:ResAnaliticoCentroCusto");
		ResourceIDUtil.put(ANALITICO_POR_CENTRO_RESULTADO, "FILTER:ResAnaliticoCentroCustoReq");
		
		ResourceIDUtil.put(SINTETICO_POR_CENTRO_RESULTADO, "br.com.meldaria.fin.rel.ger.FILRESSINCCUS");
		ResourceIDUtil.put(SINTETICO_POR_CENTRO_RESULTADO, "FILTER:ResSinteticoCentroCusto");
		ResourceIDUtil.put(SINTETICO_POR_CENTRO_RESULTADO, "FILTER:ResSinteticoCentroCustoReq");

		ResourceIDUtil.put(SINTETICO_POR_CENTRO_RESULTADO_MENSAL, "br.com.meldaria.fin.rel.ger.FILRESSINCCUSMENSAL");
		ResourceIDUtil.put(SINTETICO_POR_CENTRO_RESULTADO_MENSAL, "FILTER:ResSinteticoCentroCustoMensal");
		ResourceIDUtil.put(SINTETICO_POR_CENTRO_RESULTADO_MENSAL, "FILTER:ResSinteticoCentroCustoMensalReq");
		
		ResourceIDUtil.put(ANALITICO_POR_PROJETO, "br.com.meldaria.fin.rel.ger.FILRESANAPRJ");
		ResourceIDUtil.put(ANALITICO_POR_PROJETO, "FILTER:ResAnaliticoProjeto");
		ResourceIDUtil.put(ANALITICO_POR_PROJETO, "FILTER:ResAnaliticoProjetoReq");
		
		ResourceIDUtil.put(SINTETICO_POR_PROJETO, "br.com.meldaria.fin.rel.ger.FILRESSINPRJ");
		ResourceIDUtil.put(SINTETICO_POR_PROJETO, "FILTER:ResSinteticoProjeto");
		ResourceIDUtil.put(SINTETICO_POR_PROJETO, "FILTER:ResSinteticoProjetoReq");
		
		ResourceIDUtil.put(SINTETICO_POR_PROJETO_MENSAL, "br.com.meldaria.fin.rel.ger.FILRESSINPRJMENSAL");
		ResourceIDUtil.put(SINTETICO_POR_PROJETO_MENSAL, "FILTER:ResSinteticoProjetoMensal");
		ResourceIDUtil.put(SINTETICO_POR_PROJETO_MENSAL, "FILTER:ResSinteticoProjetoMensalReq");
		
		// The daily closing report reuses the synthetic-by-nature filter keys, so both reports
		// find the same saved filter rows.
		ResourceIDUtil.put(FECHAMENTO_FINANCEIRO_DIARIO, "FILTER:ResSinteticoNatureza");
		ResourceIDUtil.put(FECHAMENTO_FINANCEIRO_DIARIO, "FILTER:ResSinteticoNaturezaReq");		
	}
	
	/**
	 * True only for the ten report IDs registered in the static block.
	 */
	public static boolean containsResourceId(String resourceId) {
		return resourceIDsExtra.containsKey(resourceId);
	}

	/**
	 * Monta o Finder da ConfiguracaoRecurso incluindo os resourceIDs extras
	 */
	public static FinderWrapper getFinderWrapperWithResourceIDExtra(BigDecimal codUsu, String resourceId) {
		// Builds the condition as a template with a placeholder, then fills it with one "OR
		// this.CHAVE LIKE ?" per extra key. Each value is appended in the same loop as its
		// placeholder, so parameters stay aligned whatever order the set iterates in. Example:
		// SINTETICO_POR_PROJETO has three extras, giving four LIKE tests inside the parentheses
		// and five values; an ID with no extras leaves the placeholder empty and two values.
		StringBuffer where = new StringBuffer();
		StringBuffer whereExtra = new StringBuffer();
		List<Object> values = new ArrayList<Object>();
		
		where.append(" this.CODUSU = ? AND (this.CHAVE LIKE ? $resourceIdExtra)");
		values.add(codUsu);
		// Wrapping in % makes this a substring test, so any key containing the ID matches, not
		// only an equal one.
		values.add("%" + resourceId + "%");
		
		Set<String> resourceIDCollection = resourceIDsExtra.get(resourceId);
		if (resourceIDCollection != null) {
			for (String resID : resourceIDCollection) {
				whereExtra.append(" OR this.CHAVE LIKE ? ");
				values.add("%" + resID + "%");
			}
		}
		
		// Swaps the placeholder for the collected OR clauses before the text is handed to the
		// finder.
		StringUtils.replaceString("$resourceIdExtra", whereExtra.toString(), where, false);
		
		return new FinderWrapper("ConfiguracaoRecurso", where.toString(), values.toArray());
	}
	
	/**
	 * Creates the set on the first extra for an ID and adds to it on later calls.
	 */
	private static void put(String resourceId, String resourceIdExtra) {
		Set<String> rsIdSet = resourceIDsExtra.get(resourceId);
		if (rsIdSet == null) {
			rsIdSet = new HashSet<>();
			rsIdSet.add(resourceIdExtra);
			resourceIDsExtra.put(resourceId, rsIdSet);
		} else {
			rsIdSet.add(resourceIdExtra);
		}
	}

}
