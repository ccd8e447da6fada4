/*
 * Evaluates a lot-size formula stored as a FormulaTamLote entity. It loads the formula's
 * VariavelTamLote rows, evaluates them in ascending ORDEM, and feeds each result into the
 * variables after it and into the final EXPRESSAO, which is returned as a Double. Each instance
 * builds one AvaliadorFormula with every static and instance function registered. Values set on
 * that evaluator during one call stay set for later calls on the same instance.
 */
package br.com.meldaria.modelcore.producao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AvaliadorFormulaTamLote {
	private AvaliadorFormula avaliador;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	public AvaliadorFormulaTamLote() throws Exception {
		this.avaliador = new AvaliadorFormula();
		inicializaContexto();
	}

	private void inicializaContexto() throws Exception {
		this.avaliador.registryAllStaticFunctions();
		this.avaliador.registryAllInstanceFunctions();
	}

	public AvaliadorFormula getAvaliador() {
		return this.avaliador;
	}

	/**
	 * Returns null when no formula code is given. Only a failure of the final formula is wrapped
	 * in a registered error; failures while evaluating variables propagate unchanged.
	 */
	public Double avaliar(Map<String, Object> paramsFormula, BigDecimal codigoFormula) throws Exception {
		if (codigoFormula == null) {
			return null;
		}
		DynamicVO formulaTamLote = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaTamLote",
				new Object[] { codigoFormula });

		FinderWrapper finderWrapper = new FinderWrapper("VariavelTamLote",
				"this.IDFORMULA = ?",

				new Object[] { codigoFormula });

		Collection<DynamicVO> variaveisTamLote = sortVariaveis(dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper));

		String textFormula = formulaTamLote.asString("EXPRESSAO");

		Map<String, Object> variaveisAvaliadas = new HashMap<String, Object>();

		// Caller parameters seed the map, so variable expressions can reference them the same way
		// as computed variables.
		variaveisAvaliadas.putAll(paramsFormula);

		for (DynamicVO variavelTamanho : variaveisTamLote) {

			// A variable with an empty expression is skipped, so it never gets a value in the map
			// or the evaluator.
			if (StringUtils.isEmpty(variavelTamanho.asString("EXPRESSAO"))) {
				continue;
			}
			StringBuffer expressaoBuf = new StringBuffer(variavelTamanho.asString("EXPRESSAO"));
			// substitui as referencias as variaveis ja avaliadas pelos seus valores
			for (Map.Entry<String, Object> variavel : variaveisAvaliadas.entrySet()) {
				Regex regex = Regex.compile("" + variavel.getKey() + "\\}", 32);
				if (expressaoBuf.toString().contains("" + variavel.getKey() + "}")) {
					RegexMatcher variavelMatcher = regex.matcher(expressaoBuf);
					// Each occurrence of the key followed by '}' is replaced by the value's text:
					// key X with value 2.0 turns 'a*X}' into 'a*2.0'. Reset restarts the search
					// because the replacement changes the buffer length.
					while (variavelMatcher.find()) {
						expressaoBuf.replace(variavelMatcher.start(), variavelMatcher.end(),
								variavel.getValue().toString());
						variavelMatcher.reset();
					}
				}
				// Besides the textual substitution, every known value is also set as an evaluator
				// variable.
				this.avaliador.set(variavel.getKey(), variavel.getValue());
			}

			Object result = this.avaliador.avalia(expressaoBuf.toString());

			// Stored under NOMEVAR so later variables can reference this result.
			variaveisAvaliadas.put(variavelTamanho.asString("NOMEVAR"), Double.parseDouble(result.toString()));

			this.avaliador.set(variavelTamanho.asString("NOMEVAR"), Double.parseDouble(result.toString()));
		}
		try {
			return Double.parseDouble(this.avaliador.avalia(textFormula).toString());
		} catch (Exception e) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01515",
					new Exception("F\u00f3rmula paca c\u00e1lculo de Tamanho de lote ("
							+ formulaTamLote.asInt("IDFORMULA") + " - " + formulaTamLote.asString("DESCFORMULA") + ""
							+ textFormula + "" + e.getMessage()));
		}
	}

	// ordena as variaveis pelo campo ORDEM
	private Collection sortVariaveis(Collection<DynamicVO> variaveis) {
		Object[] array = variaveis.toArray();

		// Swapping whenever the j element has a higher ORDEM than the i element leaves the array
		// ascending. For example, ORDEM 3,1,2 becomes 1,3,2 at i=1 and 1,2,3 at i=2. The cost is
		// quadratic.
		for (int i = 0; i < array.length; i++) {
			for (int j = 0; j < array.length; j++) {
				if (((DynamicVO) array[j]).asInt("ORDEM") > ((DynamicVO) array[i]).asInt("ORDEM")) {
					Object aux = array[i];
					array[i] = array[j];
					array[j] = aux;
				}
			}
		}
		return Arrays.asList(array);
	}

	/**
	 * Public fields start as BigDecimal.ZERO and a single space rather than null.
	 */
	public static class VariaveisLancamentoOP {
		public BigDecimal TAMLOTE = BigDecimal.ZERO;

		public BigDecimal CODPRODPA = BigDecimal.ZERO;

		public BigDecimal IDPROC = BigDecimal.ZERO;

		public String CONTROLEPA = " ";
	}
}
