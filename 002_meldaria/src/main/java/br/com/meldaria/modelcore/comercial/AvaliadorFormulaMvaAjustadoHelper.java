/*
 * Evaluates a stored differential-rate formula against the ICMS rate record linked to one document
 * item. The constructor registers the shared static functions and a single type, queICMS, built
 * from the AliquotaICMS DAO and its additional fields. avaliar finds the rate record through the
 * item's IDALIQICMS, binds it to queICMS, evaluates the formula text and accepts only a finite,
 * non-null Double.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class AvaliadorFormulaMvaAjustadoHelper {
    private AvaliadorFormula avaliador;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    public AvaliadorFormulaMvaAjustadoHelper() throws Exception {
        avaliador = new AvaliadorFormula();
        inicializaContexto();
    }

    private void inicializaContexto() throws Exception {
        avaliador.registryStaticFunctions(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
        avaliador.registryAllStaticFunctions();
        avaliador.registryAllInstanceFunctions();

        EntityDAO icmNotaDAO = dwfEntityFacade.getDAOInstance("AliquotaICMS");

        ProcessorUtils.RegistryInfo regInfoICMS = ConstrutorExpressoesHelper.addCamposAdicionais("TGFICM", "");

        avaliador.registryType("queICMS", icmNotaDAO, regInfoICMS);
    }

    public AvaliadorFormula getAvaliador() {
        return avaliador;
    }

    public Double avaliar(BigDecimal codigoFormula, DynamicVO itemVO) throws Exception {

    	// A missing IDALIQICMS becomes zero through asBigDecimalOrZero, and it is still used as a
    	// search key.
    	Collection<?> aliquotas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AliquotaICMS", "this.IDALIQ = ?", new Object[] { itemVO.asBigDecimalOrZero("IDALIQICMS")}));

    	// When no rate matches, a default-valued AliquotaICMS instance is bound, so the formula
    	// still runs against default fields. When several match, the first one returned is used.
    	DynamicVO icmVO = aliquotas.isEmpty() 
    			? (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AliquotaICMS") 
    			: (DynamicVO) aliquotas.iterator().next();

    	DynamicVO formulaDifAliq = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaDiferencialAliquota", new Object[] { codigoFormula });

    	String textFormula = formulaDifAliq.asString("FORMULA");

        try {

            ProcessorUtils.RegistryInfo regInfoICMS = ConstrutorExpressoesHelper.addCamposAdicionais("TGFICM", "");
            EntityDAO icmDAO = dwfEntityFacade.getDAOInstance("AliquotaICMS");
            avaliador.instantiateType("queICMS", icmDAO, icmVO, regInfoICMS);

            Double valueForm = (Double) avaliador.avalia(textFormula);

            // For example, a formula dividing by a zero rate field yields Infinity or NaN and is
            // rejected here. That CORE_E07984 error is thrown inside the try block, so the catch
            // below wraps it again as CORE_E07983 together with the formula text.
            if (valueForm == null || Double.isNaN(valueForm) || Double.isInfinite(valueForm)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07984", new Exception("Retornou um valor inválido sendo "
                        + "possível um dos casos (Nulo, NaN ou Infinito), se atente a cálculos realizados"
                        + " com valores zero."));
            } else {
                return valueForm;
            }

        } catch (Exception e) {
            // Any failure, including the invalid-value error above and a result that is not a
            // Double, is reported with the formula code, description and text.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07983", new Exception("Fórmula diferencial de aliquota (" + formulaDifAliq.asInt("CODFORM") + " - "
                    + formulaDifAliq.asString("DESCRFORM") + "):\n<b>" + textFormula + "</b>\n" + e.getMessage()));
        }
    }

}
