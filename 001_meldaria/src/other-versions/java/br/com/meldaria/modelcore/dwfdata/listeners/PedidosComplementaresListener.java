/*
 * The listener only enqueues work; the planning itself is done by PlanejamentoCompraProcess under
 * the "PLANEJAMENTO_COMPRA" group, with an upper-cased UID as the process id. Each enqueue is
 * wrapped in a JDBC session opened on the DWF facade's wrapper and closed in finally. The process
 * info records the start time, the current authenticated user and whether the current Jape session
 * has a transaction.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.planejamentocompra.job.PlanejamentoCompraProcess;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.UIDGenerator;

import java.sql.Timestamp;

/**
 * After any insert, update or delete, this queues a background purchase-planning run for the row's
 * NUPCA and CODPROD. It only does so while the session flag
 * "br.com.meldaria.planejamento.pedido.reprocessar" is true.
 */
public class PedidosComplementaresListener extends PersistenceEventAdapter {
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        processarPlanejamento((DynamicVO) event.getVo());
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        processarPlanejamento((DynamicVO) event.getVo());
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        processarPlanejamento((DynamicVO) event.getVo());
    }


    /**
     * The method is public, so callers other than the three hooks can enqueue the same run, and
     * the flag check still applies to them.
     */
    public void processarPlanejamento(DynamicVO vo) throws Exception {
        if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.planejamento.pedido.reprocessar", false)) {
            return;
        }

        // The wrapper is declared outside the try so the finally block can close it, including
        // when openSession or addProcess fails.
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            DefaultProcessInfo infoProcess = new DefaultProcessInfo();
            // The start and processing times come from two separate clock reads, so they can
            // differ by a few milliseconds.
            infoProcess.setDtInicial(new Timestamp(System.currentTimeMillis()));
            infoProcess.setDtProcessamento(new Timestamp(System.currentTimeMillis()));
            infoProcess.setUserId(AuthenticationInfo.getCurrent().getUserID());
            infoProcess.setNomeUsu(AuthenticationInfo.getCurrent().getName());
            infoProcess.setType("PLANEJAMENTO_COMPRA_LISTENER");
            infoProcess.setHasTransaction(JapeSession.getCurrentSession().hasTransaction());

            String idProc = UIDGenerator.getNextID().toUpperCase();
            // Only NUPCA and CODPROD are taken from the row and passed to the process; no other
            // field is read.
            BackgroundProcess.getInstance()
                    .addProcess(new PlanejamentoCompraProcess(vo.asBigDecimal("NUPCA"), vo.asBigDecimal("CODPROD")), infoProcess, "PLANEJAMENTO_COMPRA", idProc);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }
}
