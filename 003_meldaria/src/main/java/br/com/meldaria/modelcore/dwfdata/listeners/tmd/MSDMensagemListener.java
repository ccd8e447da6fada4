/*
 * Stamps message records with the logged-in user and change time on insert, and with the change
 * time on ordinary updates. An insert, or an update that changes CFGDTRESOL, also runs
 * removeByCriteria on MSDProximaResolucaoMensagens with an empty criteria string; the update path
 * also clears PROXRESOL. Deleting a message first removes its MSDMensagemResolvida entity, keyed
 * by the same CODMSG.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;

public class MSDMensagemListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // The user code is read from the session property usuario_logado through
        // getRequiredProperty, not the plain getProperty used by the finder listeners.
        vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
        Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
        vo.setProperty("DTALTER", now);
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        dwfEntityFacade.removeByCriteria(new FinderWrapper("MSDProximaResolucaoMensagens", ""));
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // The flag is removed, not just read, so it affects only the next update that reaches this
        // listener. True skips the DTALTER stamp, the cleanup and setReavaliate. Null counts as
        // false, so later updates take the normal path.
        Boolean atualizacaoResolucao = (Boolean) JapeSessionContext.removeProperty("atualizacao.resolucao");
        if (atualizacaoResolucao == null || !atualizacaoResolucao) {
            ModifingFields modifingFields = event.getModifingFields();
            DynamicVO vo = (DynamicVO) event.getVo();
            Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            vo.setProperty("DTALTER", now);
            if (modifingFields.isModifing("CFGDTRESOL")) {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                dwfEntityFacade.removeByCriteria(new FinderWrapper("MSDProximaResolucaoMensagens", ""));
                vo.setProperty("PROXRESOL", null);
            }
            // Runs on every normal update, even when CFGDTRESOL is unchanged.
            modifingFields.setReavaliate(true);
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // The MSDMensagemResolvida key is built from CODMSG alone.
        EntityFacadeFactory.getDWFFacade().removeEntity("MSDMensagemResolvida",
                new Object[] { vo.asBigDecimal("CODMSG") });
    }

}
