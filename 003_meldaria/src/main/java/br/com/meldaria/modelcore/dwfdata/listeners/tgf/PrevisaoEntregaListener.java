/*
 * Maintains delivery forecast rows. Inserts and updates are stamped with the logged-in user and
 * the current time, and updates or deletes of a forecast with a delivered quantity are refused.
 * Deleting a forecast also removes the production plans that point back to it through order
 * number, item sequence and forecast sequence.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;

public class PrevisaoEntregaListener extends PersistenceEventAdapter {

    /**
     * The value is this class's fully qualified name followed by ".ignore.clone".
     */
    public static final String IGNORE = PrevisaoEntregaListener.class.getName() + ".ignore.clone";

    public void beforeInsert(PersistenceEvent event) throws Exception {
        atualizaInformacoesSistema(event);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO previsaoVO = (DynamicVO) event.getVo();
        // The check runs before the removal, so a delivered forecast throws and its production
        // plans are left in place.
        verificaEntrega(previsaoVO);
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Plan rows match when their NUNOTAORIG, SEQUENCIAORIG and SEQPREV equal this forecast's
        // NUNOTA, SEQUENCIA and SEQPREV.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("PlanejamentoProducao", "this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ? AND this.SEQPREV = ?",
                new Object[]{ previsaoVO.getProperty("NUNOTA"), previsaoVO.getProperty("SEQUENCIA"), previsaoVO.getProperty("SEQPREV") }));
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        atualizaInformacoesSistema(event);
        verificaEntrega((DynamicVO) event.getVo());
    }

    private void verificaEntrega(DynamicVO vo) {
        // A missing QTDENTREGUE counts as zero, so only a positive delivered amount blocks the
        // change.
        if (vo.asBigDecimalOrZero("QTDENTREGUE").doubleValue() > 0)
            throw new IllegalStateException("Impossível remover ou alterar uma previsão que já foi entregue.");
    }

    private void atualizaInformacoesSistema(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
        vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        // For event type 4, the modified fields are marked for reevaluation because CODUSU and
        // DTALTER were just set on the VO.
        if (event.getType() == 4) {
            event.getModifingFields().setReavaliate(true);
        }
    }

}
