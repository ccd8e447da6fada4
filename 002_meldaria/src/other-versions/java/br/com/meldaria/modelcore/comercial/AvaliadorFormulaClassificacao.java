/*
 * Sets up a formula evaluator for classification rules by registering all static and instance
 * functions and binding four entity types under query names: analysable characteristics,
 * classification characteristics, patterns and discount rules. Callers reach the evaluator through
 * getAvaliador.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class AvaliadorFormulaClassificacao {

	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	private AvaliadorFormula avaliador = new AvaliadorFormula();

	public AvaliadorFormulaClassificacao() throws Exception {
		inicializaContextoFormula();
	}

	private void inicializaContextoFormula() throws Exception {
		avaliador.registryAllStaticFunctions();
		avaliador.registryAllInstanceFunctions();

		EntityDAO finDAO = dwfFacade.getDAOInstance("CaracteristicaAnalisavel");
		avaliador.registryType("queTGACLC", finDAO);

		finDAO = dwfFacade.getDAOInstance("CaracteristicaClassificacao");
		avaliador.registryType("queTGACLI", finDAO);

		finDAO = dwfFacade.getDAOInstance("PadraoClassificacao");
		avaliador.registryType("queTGACLT", finDAO);

		finDAO = dwfFacade.getDAOInstance("RegraDesconto");
		avaliador.registryType("queTGARDC", finDAO);

	}
	
	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}

	/**
	 * Its three public BigDecimal fields start at zero, and nothing in this class fills them or
	 * hands them to the evaluator.
	 */
	public static class VariaveisClassificacao {
		public BigDecimal RESULTADO = BigDecimal.ZERO;
		public BigDecimal PESOBRUTO = BigDecimal.ZERO;
		public BigDecimal TARA = BigDecimal.ZERO;

	}
}
