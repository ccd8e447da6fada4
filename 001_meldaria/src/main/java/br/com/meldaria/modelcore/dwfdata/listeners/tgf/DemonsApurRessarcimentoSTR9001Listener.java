/*
 * Routes the insert, update and delete events of one record type to DemonsApurRessarcimentoSTUtil,
 * passing the fixed code "9001" only on insert. Every hook runs before the write, so an exception
 * from the utility stops the change.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.DemonsApurRessarcimentoSTUtil;

public class DemonsApurRessarcimentoSTR9001Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR9001VO = (DynamicVO) event.getVo();
         // Runs before the row is stored, so any field the utility sets on this VO is saved with
         // it.
         DemonsApurRessarcimentoSTUtil.preencherRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR9001VO, "9001", event.getJdbcWrapper());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO demonsApurRessarcimentoSTR9001VO = (DynamicVO) event.getVo();
        DemonsApurRessarcimentoSTUtil.resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR9001VO);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
         DynamicVO demonsApurRessarcimentoSTR9001VO = (DynamicVO) event.getVo();
         DemonsApurRessarcimentoSTUtil.validarArquivoConfirmado(demonsApurRessarcimentoSTR9001VO);
    }
}
