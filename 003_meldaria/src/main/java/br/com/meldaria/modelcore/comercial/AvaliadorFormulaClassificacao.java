/*
 * Builds a formula evaluator preloaded for classification formulas. The constructor registers
 * every static and instance function, then binds four names to entity DAOs so formulas can reach
 * those entities. The last binding also carries extra calculated fields. Callers take the
 * configured evaluator through getAvaliador; the nested variables class is a separate holder.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class AvaliadorFormulaClassificacao {

    private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    
    private AvaliadorFormula avaliador = new AvaliadorFormula();
    
    private ProcessorUtils.RegistryInfo regInfRegraDesconto;

    public AvaliadorFormulaClassificacao() throws Exception {
        // Runs in the constructor, so a failure while looking up any DAO makes construction itself
        // throw, and no partly registered instance is handed out.
        inicializaContextoFormula();
    }

    private void inicializaContextoFormula() throws Exception {
        // registra funções estáticas
        avaliador.registryAllStaticFunctions();
        avaliador.registryAllInstanceFunctions();
        // registra objeto Caracteristica
        EntityDAO finDAO = dwfFacade.getDAOInstance("CaracteristicaAnalisavel");
        avaliador.registryType("queTGACLC", finDAO);
        // registra objeto Caracteristica Classificacao
        finDAO = dwfFacade.getDAOInstance("CaracteristicaClassificacao");
        avaliador.registryType("queTGACLI", finDAO);
        // registra objeto Padrao de Classificacao
        finDAO = dwfFacade.getDAOInstance("PadraoClassificacao");
        avaliador.registryType("queTGACLT", finDAO);
        
     
        //adiciona campos adicionais nas regras de desconto para ser feito 
        //o calculo da regra	    
		regInfRegraDesconto = new ProcessorUtils.RegistryInfo();
		// PERCENTUAL and PRECO are declared as Double calculated fields of the RegraDesconto
		// binding; both resolvers return 0.0 for any row, so a formula reading them gets zero.
		regInfRegraDesconto.addCalculatedField(new ProcessorUtils.CalculatedField("PERCENTUAL", "Double", new ProcessorUtils.CalculatedField.Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				return 0.0;
			}
		}));
		regInfRegraDesconto.addCalculatedField(new ProcessorUtils.CalculatedField("PRECO", "Double", new ProcessorUtils.CalculatedField.Resolver() {
			@Override
			public Object resolve(DynamicVO vo) {
				return 0.0;
			}
		}));	
        // registra objeto Regra de Desconto
        finDAO = dwfFacade.getDAOInstance("RegraDesconto");
        // Uses the three-argument overload so the calculated fields above travel with this binding
        // only; the other three registered types get none.
        avaliador.registryType("queTGARDC", finDAO, regInfRegraDesconto);
    }

    public AvaliadorFormula getAvaliador() {
        return avaliador;
    }

    public static class VariaveisClassificacao {
        /**
         * Fields start at BigDecimal.ZERO so reading one before it is assigned yields zero, not
         * null.
         */
        public BigDecimal RESULTADO = BigDecimal.ZERO;
        public BigDecimal PESOBRUTO = BigDecimal.ZERO;
        public BigDecimal TARA = BigDecimal.ZERO;
    }
}
