package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

/**
 * Classe para avaliação das fórmulas de Parcelas Independentes Variavéis
 */
public class AvaliadorFormulaParcelasIndependentes {

    private AvaliadorFormula avaliador;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    /**
     * The evaluator is fully set up before the constructor returns, so getAvaliador never hands
     * out a partly registered one.
     */
    public AvaliadorFormulaParcelasIndependentes() throws Exception {
        avaliador = new AvaliadorFormula();
        inicializaContexto();
    }

    /**
     * Functions are registered before the types, and both before any formula is evaluated. A
     * formula naming queTGFFIN or queTGFCAB fails unless that type was registered here.
     */
    private void inicializaContexto() throws Exception {
        //Registrando os métodos que serão usados (Funções)
        avaliador.registryStaticFunctions(AvaliadorFormulaParcelasIndependentes.class);
        avaliador.registryAllStaticFunctions();
        avaliador.registryAllInstanceFunctions();

        //Obtendo os DAOs da TGFFIN e da TGFCAB
        //Necessário para registrar a metadata e conhecer a estrutura da tabela para fazer um mapeamento dos campos
        EntityDAO finDAO = dwfEntityFacade.getDAOInstance("Financeiro");
        EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        //Pegando os campos adicionais
        ProcessorUtils.RegistryInfo regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "");
        ProcessorUtils.RegistryInfo regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");

        // queTGFFIN is built from the Financeiro DAO plus the additional fields gathered for
        // TGFITE.
        avaliador.registryType("queTGFFIN", finDAO, regInfoItens);
        avaliador.registryType("queTGFCAB", cabDAO, regInfoCab);

    }

    public AvaliadorFormula getAvaliador() {
        return avaliador;
    }

    /**
     * Esta class deve conter todas as variáveis disponíves para as fórmulas.
     */
    public static class VariaveisProntas {
        /**
         * Every variable starts at zero, so one left unset reads as zero, never null.
         */
        public BigDecimal CHEQUE = BigDecimal.ZERO;
        public BigDecimal TROCO = BigDecimal.ZERO;
        public BigDecimal VLRFRETEEXTRA = BigDecimal.ZERO;
        public BigDecimal VLREMBEXTRA = BigDecimal.ZERO;
        public BigDecimal ENTRADAFINANCEIRA = BigDecimal.ZERO;
        public BigDecimal FINANCEIRA = BigDecimal.ZERO;
        public BigDecimal VLRBONIFICACAO = BigDecimal.ZERO;
        public BigDecimal TOTSERVICO = BigDecimal.ZERO;
    }

}
