/*
 * Before a contract is linked to a portaria, finds another contract already linked to the same
 * CODPORT and compares their storage contracts. A different PADCLASS is always rejected. When the
 * portaria's TIPO is CARGA, a different REGLAUDSAIDA is rejected as well. Only the first other
 * contract returned is compared.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tga;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class ContratosPortariaListener extends PersistenceEventAdapter {
    /**
     * ControlePortaria TIPO for which the saída laudo rule must match between contracts.
     */
    private static final String CARGA = "C";

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        DynamicVO contratoPortariaAdicionandoVO = (DynamicVO) event.getVo();
        EntityFacade entity = EntityFacadeFactory.getDWFFacade();

        /*
         * As validações realizadas por esse listener verificam se o contrato de
         * cargas pertencentes ao mesmo portaria são iguais. Dessa forma, este listener
         * apenas realizará as validações quando persistir um contrato X em que ja exista
         * um contrato Y pertencentes ao mesmo ID de portaria.
         */
        Collection<DynamicVO> contratosVO = entity.findByDynamicFinderAsVO(new FinderWrapper("ContratosPortaria", "this.NUMCONTRATO <> ? AND this.CODPORT = ?", new Object[] {
                contratoPortariaAdicionandoVO.asBigDecimal("NUMCONTRATO"),
                contratoPortariaAdicionandoVO.asBigDecimal("CODPORT")}));
        // An empty result means this is the portaria's first contract, so nothing is compared and
        // the insert goes ahead.
        if (!contratosVO.isEmpty()) {
            // Only the first match is used as the reference contract.
            DynamicVO contratoPortariaAdicionadoVO = contratosVO.iterator().next();

            DynamicVO contratoArmazenagemAdicionandoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", contratoPortariaAdicionandoVO.asBigDecimal("NUMCONTRATO"));
            DynamicVO contratoArmazenagemAdicionadoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", contratoPortariaAdicionadoVO.asBigDecimal("NUMCONTRATO"));

            // asBigDecimalOrZero treats a missing PADCLASS as zero, so null against zero counts as
            // equal.
            if (contratoArmazenagemAdicionandoVO.asBigDecimalOrZero("PADCLASS").compareTo(contratoArmazenagemAdicionadoVO.asBigDecimalOrZero("PADCLASS")) != 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06615", new Exception("Proibido a inclusão de contratos com padrões de classificação diferentes."));
            }

            DynamicVO portariaVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ControlePortaria", new Object[]{
                    contratoPortariaAdicionandoVO.asBigDecimal("CODPORT")});
            // The REGLAUDSAIDA check only applies when the portaria is of type CARGA and uses an
            // exact string comparison.
            if (CARGA.equals(portariaVO.asString("TIPO")) && contratoArmazenagemAdicionandoVO.asString("REGLAUDSAIDA").compareTo(contratoArmazenagemAdicionadoVO.asString("REGLAUDSAIDA")) != 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07443", new Exception("A pesagem de contratos com configurações " +
                        "diferentes quanto à regra do laudo de saída não é permitida. Portanto, o registro de portaria também não é possível."));
            }
        }
    }

}
