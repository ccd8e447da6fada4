/*
 * Blocks deletion of a currency while any CotacaoMoeda or Produto row still references its
 * CODMOEDA. Both lookups go through the DWF facade's dynamic finder. Quotations are checked first,
 * so a currency used by both reports only the quotation dependency.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

/**
 * Listener para a entidade Moeda que so aceita exclusao caso o
 * codigo nao esteja mais sendo usado.
 */
public class MoedaListener extends PersistenceEventAdapter {

    /**
     * The signature matches the adapter's beforeDelete hook, so the framework calls this before
     * the row is removed.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        final DynamicVO vo = (DynamicVO) event.getVo();

        // Validacao Cotacao de Moeda
        Collection cotacaoMoeda = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CotacaoMoeda", "this.CODMOEDA = ?", new Object[] { vo.asBigDecimal("CODMOEDA") }));
        // A single matching quotation is enough to throw CORE_E01806, and the product check is
        // then skipped.
        if (!cotacaoMoeda.isEmpty()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01806", new PersistenceException("Esse registro não pode ser excluído porque existe dependência com \"Cotação de Moeda\""));
        }

        // Validacao Produto
        Collection produto = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Produto", "this.CODMOEDA = ?", new Object[] { vo.asBigDecimal("CODMOEDA") }));
        // This is reached only when no quotation exists; any referencing product throws
        // CORE_E01807.
        if (!produto.isEmpty()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01807", new PersistenceException("Esse registro não pode ser excluído porque existe dependência com \"Produto\""));
        }

    }
}
