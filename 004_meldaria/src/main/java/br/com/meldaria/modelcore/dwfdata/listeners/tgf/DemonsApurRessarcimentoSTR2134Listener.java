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

public class DemonsApurRessarcimentoSTR2134Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR2134VO = (DynamicVO) event.getVo();

        // Passes the code "2134" and the event's own JDBC wrapper along with the new row.
        DemonsApurRessarcimentoSTUtil.preencherRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR2134VO, "2134", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR2134VO = (DynamicVO) event.getVo();

        DemonsApurRessarcimentoSTUtil.resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR2134VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR2134VO = (DynamicVO) event.getVo();

        // An exception thrown here stops the delete before the row is removed.
        DemonsApurRessarcimentoSTUtil.validarArquivoConfirmado(demonsApurRessarcimentoSTR2134VO);
    }

}
