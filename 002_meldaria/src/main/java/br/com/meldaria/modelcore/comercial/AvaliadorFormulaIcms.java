/*
 * Evaluates a stored ICMS base formula against a document header and one of its items. The
 * constructor registers the static functions of the nested utility class and of the evaluator, and
 * it defines two types, queCab and queItens, from the header and item entity DAOs plus their
 * additional fields. avaliar loads the formula text by code, binds the given value objects to
 * those types and returns the result as a Double. The nested class exposes currency-rate lookups
 * to formulas.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class AvaliadorFormulaIcms {
    private AvaliadorFormula avaliador;

    /**
     * Field initializers run before the constructor body, so the facade is ready when
     * inicializaContexto asks it for DAOs.
     */
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    public AvaliadorFormulaIcms() throws Exception {
        avaliador = new AvaliadorFormula();
        inicializaContexto();
    }

    private void inicializaContexto() throws Exception {
        avaliador.registryStaticFunctions(AvaliadorFormulaIcmsUtil.class);
        avaliador.registryAllStaticFunctions();
        avaliador.registryAllInstanceFunctions();

        EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");

        ProcessorUtils.RegistryInfo regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "");
        ProcessorUtils.RegistryInfo regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");

        // The names queCab and queItens must match those used in avaliar, or the formula's fields
        // will not resolve.
        avaliador.registryType("queCab", cabNotaDAO, regInfoCab);
        avaliador.registryType("queItens", itemNotaDAO, regInfoItens);
        
    }

    public AvaliadorFormula getAvaliador() {
        return avaliador;
    }

    /**
     * The formula record is looked up outside the try block, so a failed lookup is not wrapped
     * with code CORE_E01515. A formula result that is not a Double fails the cast inside the try
     * block and is reported with the formula code, description and text, the text marked in bold.
     */
    public Double avaliar(BigDecimal codigoFormula, DynamicVO cabVO, DynamicVO itemVO) throws Exception {
        DynamicVO formulaCalculoBaseIcms = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaIcms", new Object[] { codigoFormula });

        String textFormula = formulaCalculoBaseIcms.asString("FORMULA");

        try {
        	// The additional-field info is rebuilt on every call so the bound instances carry the
        	// same extra fields as the registered types.
        	ProcessorUtils.RegistryInfo regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "");
            EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
            avaliador.instantiateType("queCab", cabDAO, cabVO, regInfoCab);

            ProcessorUtils.RegistryInfo regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
            EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
            avaliador.instantiateType("queItens", itemDAO, itemVO, regInfoItens);

            return (Double) avaliador.avalia(textFormula);
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01515", new Exception("Fórmula de base de icms (" + formulaCalculoBaseIcms.asInt("CODFORM") + " - " + formulaCalculoBaseIcms.asString("DESCRFORM") + "):\n<b>" + textFormula + "</b>\n" + e.getMessage()));
        }
    }

    /*
     * Funções estáticas do Avaliador de Fórmulas do ICMS
     */

    public static class AvaliadorFormulaIcmsUtil {

        /**
         * Exposed to formulas through registryStaticFunctions. The annotation gives the argument
         * names and category shown for the function.
         */
        @MethodInfo(name = "", description = "Cotação da moeda ", arguments = { "codMoeda", "dataNeg" }, category = "Outra")
        public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg) throws Exception {
            return ComercialUtils.getCotacaoMoeda(codMoeda, dataNeg);
        }

        /**
         * Overload with a value argument that delegates to the three-argument form in
         * ComercialUtils.
         */
        @MethodInfo(name = "", description = "Cotação da moeda ", arguments = { "codMoeda", "dataNeg", "valor" }, category = "Outra")
        public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg, BigDecimal valor) throws Exception {
            return ComercialUtils.getCotacaoMoeda(codMoeda, dataNeg, valor);
        }

    }

}
