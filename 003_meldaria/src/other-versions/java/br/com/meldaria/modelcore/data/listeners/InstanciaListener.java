/*
 * Reacts to persistence of instance records. Loaded rows get a translated description from
 * I18nManager, and every insert, update or delete fires a MODIFIED broadcast with a null payload.
 * Deleting an instance also removes its BotaoAcao rows and the menu controls that launch it.
 * Inserts read flags and package details from JapeSession properties, which must be set earlier in
 * the same session. A protected installation forces definicaoInst to P and isLib to N, and any
 * installation writes a LogInstalacoesMeldariaStore row.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityInstance;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class InstanciaListener extends PersistenceEventAdapter {
    public void afterLoadValueObject(PersistenceEvent event) throws Exception {
        InstanciaVO vo = (InstanciaVO) event.getVo();

        JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();

        // Number, name and current description go to I18nManager, and its answer overwrites the
        // description. The session opened on the event's wrapper stays open.
        vo.setDescricao(I18nManager.getInstance().getDescricaoInstancia(jdbc, vo.getNumero(), vo.getNome(), vo.getDescricao()));
    }

    public void afterUpdate(PersistenceEvent event) throws Exception {
        fireBroadcastEvent(event);
    }

    private void fireBroadcastEvent(PersistenceEvent event) {
        EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
    }

    public void afterDelete(PersistenceEvent event) throws Exception {
        // Remover Botao ação
        DynamicVO vo = (DynamicVO) event.getVo();
        // The broadcast fires before the cleanup, so it goes out even if a removal below throws.
        this.fireBroadcastEvent(event);
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // Action buttons are matched by comparing the deleted instance's nome property against
        // NOMEINSTANCIA.
        dwfFacade.removeByCriteria(new FinderWrapper("BotaoAcao", "this.NOMEINSTANCIA = ?", new Object[] { vo.asString("nome") }));

        JdbcWrapper jdbc = null;
        try {
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            jdbc = coreEntityFacade.getJdbcWrapper();
            // Asks ConfiguracaoMenuUtil for launcher entries tied to this name with the code TA,
            // using the core facade and its own JDBC wrapper, which the finally block closes.
            List<Map<String, Object>> menus = ConfiguracaoMenuUtil.getLancadores(vo.asString("nome"), "TA", coreEntityFacade, jdbc);

            for (Map<String, Object> properties : menus) {
                // Each entry's NUCONTROLE is deleted, and an empty list deletes nothing.
                ConfiguracaoMenuUtil.apagarControle((BigDecimal) properties.get("NUCONTROLE"), null, coreEntityFacade);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // A missing property counts as false. A value that is not a Boolean would throw
        // ClassCastException.
        Boolean ehInstalacaoSS = (JapeSession.getProperty("eh.instalacao.ss") == null) ? false : (Boolean) JapeSession.getProperty("eh.instalacao.ss");
        Boolean ehProtegidoSS = (JapeSession.getProperty("eh.protegido.ss") == null) ? false : (Boolean) JapeSession.getProperty("eh.protegido.ss");

        // Both flags must be true. For example, installation true with protected missing leaves
        // the VO untouched.
        if (ehInstalacaoSS && ehProtegidoSS) {
            DynamicVO vo = (DynamicVO) event.getVo();
            vo.setProperty("definicaoInst", "P");
            vo.setProperty("isLib", "N");
        }
    }
    
    public void afterInsert(PersistenceEvent event) throws Exception {
        Boolean ehInstalacaoSS = (JapeSession.getProperty("eh.instalacao.ss") == null) ? false : (Boolean) JapeSession.getProperty("eh.instalacao.ss");

        // This fires before the installation check, so ordinary inserts broadcast too.
        fireBroadcastEvent(event);

        if (ehInstalacaoSS) {
            DynamicVO vo = (DynamicVO) event.getVo();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            JdbcWrapper jdbc = null;
            try {
                // These session strings are copied into the log row, and SEQUENCIA and CODHIS are
                // converted to BigDecimal via BigDecimalUtil.
                String chaveMeldariaStore = (String) JapeSession.getProperty("chave.pacote.ss");
                String sequenciaMeldariaStore = (String) JapeSession.getProperty("sequencia.ss");
                String nomeItem = (String) JapeSession.getProperty("nomeitem.ss");
                String codHisString = (String) JapeSession.getProperty("codhis.ss");

                DynamicVO logVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogInstalacoesMeldariaStore");
                logVO.setProperty("CHAVESS", chaveMeldariaStore);
                logVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(sequenciaMeldariaStore));
                logVO.setProperty("NOMEITE", nomeItem);
                logVO.setProperty("NOMEINSREG", "Instancia");
                // PKREG stores the new instance's primary key in its toString form.
                logVO.setProperty("PKREG", vo.getPrimaryKey().toString());
                logVO.setProperty("CODHIS", BigDecimalUtil.valueOf(codHisString));

                EntityDAO dao = dwfFacade.getDAOInstance("LogInstalacoesMeldariaStore");
                EntityInstance ei = new EntityInstance(dao);
                dao.insertEntity(ei, (EntityVO) logVO);
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }
}
