/*
 * Supplies the variable lists offered for the CONTENT ("CONTEUDO") and SUBJECT ("ASSUNTO") fields
 * of TSIMEM, as a JSON array. The variables come from ReguaCobrancaVariables and are grouped under
 * the key "RC", and each entry is tagged with that key. Any other table or field gets an empty
 * string.
 */
package br.com.meldaria.modelcore.metadata.properygetter;

import br.com.meldaria.modelcore.financeiro.util.ReguaCobrancaVariables;
import br.com.meldaria.modelcore.financeiro.util.ReguaCobrancaVariables.Variavel;
import br.com.meldaria.modelcore.metadata.PropertyGetter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class VariaveisPropertyGetter implements PropertyGetter{

	private final static String REGUA_COBRANCA = "RC";

	@Override
	public String getProperty(String propriedadeCampo, String campo, String nomeTab) {
		// Stays empty when the table or field does not match either case.
		String propertValue="";
		if("TSIMEM".equals(nomeTab)) {  
			if("CONTEUDO".equals(campo)) {

				Map<String, Collection<Variavel>> conteudoVars = new HashMap<>();
				conteudoVars.put(REGUA_COBRANCA, ReguaCobrancaVariables.getVariaveisTexto("EMAIL"));

				propertValue = getJson(conteudoVars);

			}
			else if("ASSUNTO".equals(campo)) {

				Map<String, Collection<Variavel>> assuntoVars = new HashMap<>();
				assuntoVars.put(REGUA_COBRANCA, ReguaCobrancaVariables.getVariaveisTexto("ASSUNTOEMAIL"));

				propertValue = getJson(assuntoVars);
			}
		}
		return propertValue;
	}

	/**
	 * Flattens the map into VarTXT entries whose tipo is the map key. For example, one EMAIL
	 * variable with variable "X" and label "Y" gives [{"variavel":"X","label":"Y","tipo":"RC"}].
	 * Gson leaves out null fields by default.
	 */
	private String getJson(Map<String, Collection<Variavel>> vars) {
		ArrayList<VarTXT> col = new ArrayList<VarTXT>(); 
		for(String tipo: vars.keySet()){
			for(Variavel v: vars.get(tipo)) {
				col.add(new VarTXT(v.getVariavel(), v.getLabel(), tipo));
			}
		} 

		Gson g = new Gson();
		return g.toJson(col);
	}



	/**
	 * Gson serializes these fields by their names, so renaming a field changes the JSON keys that
	 * consumers read.
	 */
	private static class VarTXT {
		String variavel;
		String label;
		String tipo; 
		public VarTXT(String variavel, String label, String tipo) {
			super();
			this.variavel = variavel;
			this.label = label;
			this.tipo = tipo;
		}

	}
}
