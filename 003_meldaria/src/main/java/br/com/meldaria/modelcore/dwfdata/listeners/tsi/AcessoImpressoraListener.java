/*
 * Fills in the print-server key of a new printer-access row from the printer that row points to.
 * Before the insert, NUPRINTER from the row is used to query the Impressora entity through the DWF
 * facade. The NUSVP of the printer found is then copied into the row, so callers only need to
 * supply the printer.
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

        Collection<PersistentLocalEntity> pesquisas = dwfEntityFacade
                .findByDynamicFinder(finderImpressoras);

        // An insert whose NUPRINTER matches no printer is aborted here with a
        // PersistenceException, so no access row is stored without a printer it can resolve.
        if (pesquisas.isEmpty()) {

            throw new PersistenceException("Não foi informada uma impressora para esse acesso.");

        } else {

            // If several printers share the key, only the first one the iterator returns supplies
            // NUSVP.
            PersistentLocalEntity persistentLocalEntity = pesquisas.iterator().next();
            DynamicVO impressora = (DynamicVO) persistentLocalEntity.getValueObject();
            acessoServidorImpressaoVO.setProperty("NUSVP", impressora.asBigDecimal("NUSVP"));

        }
    }
}
