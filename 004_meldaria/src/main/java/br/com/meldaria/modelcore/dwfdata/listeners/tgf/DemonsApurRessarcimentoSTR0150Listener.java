/*
 * Routes the insert, update and delete of this entity to three methods of
 * DemonsApurRessarcimentoSTUtil, each given the event's value object before the row is written or
 * removed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.DemonsApurRessarcimentoSTUtil;

public class DemonsApurRessarcimentoSTR0150Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR0150VO = (DynamicVO) event.getVo();

        // Passes the code "0100" and the event's own JDBC wrapper along with the new row.
        DemonsApurRessarcimentoSTUtil.preencherRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR0150VO, "0100", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR0150VO = (DynamicVO) event.getVo();

        DemonsApurRessarcimentoSTUtil.resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR0150VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR0150VO = (DynamicVO) event.getVo();

        // An exception thrown here stops the delete before the row is removed.
        DemonsApurRessarcimentoSTUtil.validarArquivoConfirmado(demonsApurRessarcimentoSTR0150VO);
    }

}
