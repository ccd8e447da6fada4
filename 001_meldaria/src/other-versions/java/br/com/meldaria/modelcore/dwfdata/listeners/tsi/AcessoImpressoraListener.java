/*
 * Before a printer-access record is inserted, looks up the printer given by its NUPRINTER through
 * the DWF entity facade and copies that printer's NUSVP onto the new record. An insert whose
 * printer number matches no Impressora row is refused with a registered PersistenceException under
 * CORE_E05197.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class AcessoImpressoraListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = -8928826471233451579L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO acessoServidorImpressaoVO = (DynamicVO) event.getVo();
        
        BigDecimal nusvp = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
        String where = "NUPRINTER = ?";
        BigDecimal nuPrinter = acessoServidorImpressaoVO.asBigDecimal("NUPRINTER");
        Object[] paramValues = { nuPrinter };
        FinderWrapper finderImpressoras = new FinderWrapper("Impressora", where, paramValues);
        
        Collection<PersistentLocalEntity> pesquisas = dwfEntityFacade.findByDynamicFinder(finderImpressoras);
        if (pesquisas.isEmpty()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05197",
                    new PersistenceException("Não foi informada uma impressora para esse acesso."));
        } else {
            // Only the first match is used; if several rows shared the same NUPRINTER, which one
            // supplies NUSVP would depend on the order the finder returns.
            PersistentLocalEntity persistentLocalEntity = pesquisas.iterator().next();
            DynamicVO impressora = (DynamicVO)persistentLocalEntity.getValueObject();
            // Any NUSVP the caller put on the access record is overwritten with the printer's
            // value.
            acessoServidorImpressaoVO.setProperty("NUSVP", impressora.asBigDecimal("NUSVP"));
        }
    }
}
