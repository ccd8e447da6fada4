/*
 * Publishes, as a JSON array, the template variables that can be placed in the body or the subject
 * of an e-mail kept in the TSIMEM table. getProperty picks a set of variable groups from the field
 * name and keys each group by a two-letter type code. getJson flattens those groups into VarTXT
 * records and Gson serializes them. Any other table or field yields an empty string.
 */
package br.com.meldaria.modelcore.metadata.properygetter;

import br.com.meldaria.modelcore.comercial.util.GestaoVerbaVariables;
import br.com.meldaria.modelcore.financeiro.util.AgendaRecursosVariables;
import br.com.meldaria.modelcore.financeiro.util.LiberacoesLimitesVariables;
import br.com.meldaria.modelcore.financeiro.util.NfeVariables;
import br.com.meldaria.modelcore.financeiro.util.PixCobrancaVariables;
import br.com.meldaria.modelcore.financeiro.util.ReguaCobrancaVariables;
import br.com.meldaria.modelcore.metadata.PropertyGetter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VariaveisPropertyGetter implements PropertyGetter {
	/**
	 * Two-letter codes used as map keys and copied into each variable's tipo, so the output tells
	 * which group every variable came from.
	 */
	private static final String REGUA_COBRANCA = "RC";
	private static final String LIBERACOES_LIMITES = "LL";
	private static final String PIX_COBRANCA = "PC";
	private static final String NF_E = "NF";
	private static final String AGENDA_RECURSOS = "AR";
	private static final String ACORDO_VERBA = "AV";

	@Override
	public String getProperty(String propriedadeCampo, String campo, String nomeTab) {
		String propertValue = "";
		
		// nomeTab and campo are compared constant-first, so null arguments fall through to the
		// empty-string result instead of throwing.
		if ("TSIMEM".equals(nomeTab)) {
			if ("CONTEUDO".equals(campo)) {
				final Map<String, Collection<ReguaCobrancaVariables.Variavel>> conteudoVars = new HashMap<>();
				
				conteudoVars.put(REGUA_COBRANCA, ReguaCobrancaVariables.getVariaveisTexto("EMAIL"));
				conteudoVars.put(LIBERACOES_LIMITES, LiberacoesLimitesVariables.getVariaveisTexto("EMAIL"));
				conteudoVars.put(PIX_COBRANCA, PixCobrancaVariables.getVariaveisTexto("EMAIL"));
				conteudoVars.put(NF_E, NfeVariables.getVariaveisTexto("EMAIL"));
				conteudoVars.put(AGENDA_RECURSOS, AgendaRecursosVariables.getVariaveisTexto("EMAIL"));
				conteudoVars.put(ACORDO_VERBA, GestaoVerbaVariables.getVariaveisTexto("EMAIL"));
				
				propertValue = getJson(conteudoVars);
				
			} else if ("ASSUNTO".equals(campo)) {
				final Map<String, Collection<ReguaCobrancaVariables.Variavel>> assuntoVars = new HashMap<>();
				
				assuntoVars.put(REGUA_COBRANCA, ReguaCobrancaVariables.getVariaveisTexto("ASSUNTOEMAIL"));
				assuntoVars.put(LIBERACOES_LIMITES, LiberacoesLimitesVariables.getVariaveisTexto("ASSUNTOEMAIL"));
				assuntoVars.put(PIX_COBRANCA, PixCobrancaVariables.getVariaveisTexto("ASSUNTOEMAIL"));
				assuntoVars.put(NF_E, NfeVariables.getVariaveisTexto("ASSUNTOEMAIL"));
				assuntoVars.put(ACORDO_VERBA, GestaoVerbaVariables.getVariaveisTexto("ASSUNTOEMAIL"));
				
				propertValue = getJson(assuntoVars);
			}
		}
		
		return propertValue;
	}
	
	/**
	 * Emits one entry per variable, tagged with its group key; e.g. an RC group holding two
	 * variables gives two objects of the form {"variavel":...,"label":...,"tipo":"RC"}. Groups are
	 * visited in HashMap order, so the order of groups in the array is not fixed.
	 */
	private String getJson(Map<String, Collection<ReguaCobrancaVariables.Variavel>> vars) {
		ArrayList<VarTXT> col = new ArrayList<>();
		
		for (String tipo : vars.keySet()) {
			for (ReguaCobrancaVariables.Variavel v : vars.get(tipo)) {
				col.add(new VarTXT(v.getVariavel() , v.getLabel(), tipo));
			}
		}
		
		Gson g = new Gson();
		
		return g.toJson(col);
	}
	
	/**
	 * Gson serializes this class through its fields, so renaming variavel, label or tipo changes
	 * the JSON keys that readers of the array see.
	 */
	private static class VarTXT {
		String variavel;
		String label;
		String tipo;
		
		public VarTXT(String variavel, String label, String tipo) {
			this.variavel = variavel;
			this.label = label;
			this.tipo = tipo;
		}
	}

}
