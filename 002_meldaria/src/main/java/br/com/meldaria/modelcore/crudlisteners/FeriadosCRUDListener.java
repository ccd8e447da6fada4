/*
 * Keeps holiday data in step with its records. Every insert, update or delete ends by calling
 * FeriadoUtil.reinicializarFeriados. Before an insert, a holiday whose full key already exists is
 * refused.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class FeriadosCRUDListener extends CRUDServiceListenerAdapter {

    @Override
    public void afterInsert(final DynamicVO vo) throws Exception {
        FeriadoUtil.reinicializarFeriados();
    }

    @Override
    public void afterUpdate(final DynamicVO vo) throws Exception {
        FeriadoUtil.reinicializarFeriados();
    }

    @Override
    public void afterDelete(final DynamicVO vo) throws Exception {
        FeriadoUtil.reinicializarFeriados();
    }

    @Override
    public void beforeInsert(final DynamicVO vo) throws Exception {
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            // Looks up Feriado by its composite key of date, country, state and city. A
            // FinderException means no such holiday exists; the empty catch swallows it, so
            // beforeInsert returns normally.
            dwfEntityFacade.findEntityByPrimaryKey("Feriado", new Object[]{vo
                .asTimestamp("DTFERIADO"), vo.asBigDecimal("CODPAIS"), vo.asBigDecimal("CODUF"),
                vo.asBigDecimal("CODCID")});
            // This line is reached only when the lookup found a row. The duplicate is registered
            // through SKError under CORE_E03807, and the PersistenceException is thrown out of
            // beforeInsert.
            throw (PersistenceException)
            SKError.registry(TSLevel.ERROR, "CORE_E03807",
               new PersistenceException("Já existe este feriado cadastrado."));
        } catch (FinderException e) {}
    }

}
