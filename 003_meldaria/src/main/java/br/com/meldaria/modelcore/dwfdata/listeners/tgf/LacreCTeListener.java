/*
 * Before a row is inserted, updated or deleted, loads the CabecalhoNota entity whose primary key
 * is the row's NUNOTA and passes it to ComercialUtils.validarStatusAlteracaoCTe. Deletes skip that
 * check while the session marks the note as being cancelled.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class LacreCTeListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validarAlteracao(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validarAlteracao(event);
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        // Não valida quando a nota está sendo cancelada
        if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
            validarAlteracao(event);
        }
    }

    private void validarAlteracao(PersistenceEvent event) throws Exception {
        DynamicVO valePedagioVO = (DynamicVO) event.getVo();
        DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {valePedagioVO.asBigDecimal("NUNOTA")});
        ComercialUtils.validarStatusAlteracaoCTe(cabVO);
    }
}
