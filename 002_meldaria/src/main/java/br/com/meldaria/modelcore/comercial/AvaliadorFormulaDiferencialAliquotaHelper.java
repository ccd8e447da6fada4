/*
 * Evaluates a stored differential-rate formula for one note item and returns its numeric result.
 * The constructor registers the ICMS helper functions, all general functions and four query types
 * for the note header, item, ICMS rate and tax rows, each with extra fields from
 * addCamposAdicionais. avaliar loads the header, rate, formula and tax record that belong to the
 * item and binds each to its query type. It then evaluates the formula text and checks the value,
 * so every call rebinds the context to the given item.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.DadosImpostoItemNota;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class AvaliadorFormulaDiferencialAliquotaHelper {
    private AvaliadorFormula avaliador;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    public AvaliadorFormulaDiferencialAliquotaHelper() throws Exception {
        this.avaliador = new AvaliadorFormula();
        inicializaContexto();
    }

    private void inicializaContexto() throws Exception {
        this.avaliador.registryStaticFunctions(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
        this.avaliador.registryAllStaticFunctions();
        this.avaliador.registryAllInstanceFunctions();

        EntityDAO cabNotaDAO = this.dwfEntityFacade.getDAOInstance("CabecalhoNota");
        EntityDAO itemNotaDAO = this.dwfEntityFacade.getDAOInstance("ItemNota");
        EntityDAO icmNotaDAO = this.dwfEntityFacade.getDAOInstance("AliquotaICMS");
        EntityDAO impostoNotaDAO = this.dwfEntityFacade.getDAOInstance("ImpostoNota");

        ProcessorUtils.RegistryInfo regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "");
        ProcessorUtils.RegistryInfo regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
        ProcessorUtils.RegistryInfo regInfoICMS = ConstrutorExpressoesHelper.addCamposAdicionais("TGFICM", "");
        ProcessorUtils.RegistryInfo regInfoImpostos = ConstrutorExpressoesHelper.addCamposAdicionais("TGFDIN", "");

        this.avaliador.registryType("queCab", cabNotaDAO, regInfoCab);
        this.avaliador.registryType("queItens", itemNotaDAO, regInfoItens);
        this.avaliador.registryType("queICMS", icmNotaDAO, regInfoICMS);
        this.avaliador.registryType("queImposto", impostoNotaDAO, regInfoImpostos);
    }

    public AvaliadorFormula getAvaliador() {
        return this.avaliador;
    }

    /**
     * The item must carry NUNOTA, and codigoFormula must identify a FormulaDiferencialAliquota
     * record.
     */
    public Double avaliar(BigDecimal codigoFormula, DynamicVO itemVO, DadosImpostoItemNota dadosImposto) throws Exception {
        DynamicVO cabVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
        // The rate is looked up by the item's IDALIQICMS, with null read as zero. When no row
        // matches, a default AliquotaICMS instance stands in so that queICMS is still bound.
        Collection<?> aliquotas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AliquotaICMS", "this.IDALIQ = ?",
                new Object[] { itemVO.asBigDecimalOrZero("IDALIQICMS") }));
        DynamicVO icmVO = (DynamicVO)(aliquotas.isEmpty() ? this.dwfEntityFacade.getDefaultValueObjectInstance("AliquotaICMS") : aliquotas.iterator().next());

        DynamicVO formulaDifAliq = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaDiferencialAliquota", new Object[] { codigoFormula });
        Collection<?> impostos = null;
        DynamicVO impostoVO = null;
        // The tax row is searched only when tax data is given and the item has a non-zero
        // SEQUENCIA, matching note, sequence, tax type and incidence. An item without a sequence
        // therefore falls back to a default record.
        if (dadosImposto != null && !BigDecimalUtil.isNullOrZero(itemVO.asBigDecimal("SEQUENCIA"))) {
            impostos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ImpostoItemNota",
                    "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.CODIMP = ? AND this.CODINC = ?",
                    new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), BigDecimal.valueOf(dadosImposto.tipoImposto),
                            BigDecimal.valueOf(dadosImposto.tipoIncidencia) }));
        }

        if (impostos != null && !impostos.isEmpty()) {
            impostoVO = (DynamicVO)impostos.iterator().next();
        } else {
            impostoVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("ImpostoItemNota");
            if (dadosImposto != null)
                ImpostosHelpper.populaVoDadosImposto(dadosImposto, impostoVO);
        }

        String textFormula = formulaDifAliq.asString("FORMULA");
        try {
            // The extra field info is rebuilt on each call, and each query type is bound to this
            // item's data before evaluation.
            ProcessorUtils.RegistryInfo regInfoCab = ConstrutorExpressoesHelper.addCamposAdicionais("TGFCAB", "");
            EntityDAO cabDAO = this.dwfEntityFacade.getDAOInstance("CabecalhoNota");
            this.avaliador.instantiateType("queCab", cabDAO, cabVO, regInfoCab);

            ProcessorUtils.RegistryInfo regInfoItens = ConstrutorExpressoesHelper.addCamposAdicionais("TGFITE", "");
            EntityDAO itemDAO = this.dwfEntityFacade.getDAOInstance("ItemNota");
            this.avaliador.instantiateType("queItens", itemDAO, itemVO, regInfoItens);

            ProcessorUtils.RegistryInfo regInfoICMS = ConstrutorExpressoesHelper.addCamposAdicionais("TGFICM", "");
            EntityDAO icmDAO = this.dwfEntityFacade.getDAOInstance("AliquotaICMS");
            this.avaliador.instantiateType("queICMS", icmDAO, icmVO, regInfoICMS);

            if (impostoVO != null) {
                ProcessorUtils.RegistryInfo regInfoImpostos = ConstrutorExpressoesHelper.addCamposAdicionais("TGFDIN", "");
                EntityDAO impostoDAO = this.dwfEntityFacade.getDAOInstance("ImpostoItemNota");
                this.avaliador.instantiateType("queImposto", impostoDAO, impostoVO, regInfoImpostos);
            }

            // Because the result's text form is parsed, a null result or non-numeric text fails
            // here and is caught below. NaN and infinity parse successfully, for example after
            // dividing by a zero field, so they are rejected explicitly.
            Double valueForm = Double.parseDouble(this.avaliador.avalia(textFormula).toString());
            if ((valueForm == null) || (Double.isNaN(valueForm.doubleValue())) || (Double.isInfinite(valueForm.doubleValue()))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06549",
                        new Exception("Retornou um valor inválido sendo possível um dos casos (Nulo, NaN ou Infinito), se atente a cálculos realizados com valores zero."));
            }
            return valueForm;
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01515",
                    new Exception("Fórmula diferencial de aliquota (" + formulaDifAliq.asInt("CODFORM") + " - " + formulaDifAliq.asString("DESCRFORM") + "):\n<b>"
                            + textFormula + "</b>\n" + e.getMessage())); }
    }
}
