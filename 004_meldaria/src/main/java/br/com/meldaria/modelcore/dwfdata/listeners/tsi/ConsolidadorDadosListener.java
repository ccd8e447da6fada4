/*
 * Keeps data-consolidation settings consistent before they are saved. Inserts force TABELA to
 * uppercase with a CND_ prefix, then validate the trigger. Updates validate again only when the
 * trigger type or expression changes. Deletes schedule the job stop for after a successful commit,
 * then remove the cached configuration for that CODCONSOLIDACAO right away.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ConsolidadorDadosHelper;

import java.math.BigDecimal;

public class ConsolidadorDadosListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 2101158308620310305L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
        // Upper-casing first makes the prefix test ignore case: "cnd_vendas" becomes CND_VENDAS
        // rather than CND_CND_VENDAS, and "vendas" becomes CND_VENDAS.
        String tabela = scheduledActionVO.asString("TABELA").toUpperCase();

        if (!tabela.startsWith("CND_")) {
            tabela = "CND_" + tabela;
        }
        scheduledActionVO.setProperty("TABELA", tabela);

        validateExpression(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // TIPINTERVALO and VLRINTERVALO are not in this list, so changing only the interval skips
        // validation.
        if (event.getModifingFields().isModifingAny("EXPGATILHO,TIPGATILHO")) {
            validateExpression(event);
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        stopJob(event);
        // The cached config is removed at once, while the job stop waits for the commit.
        ConsolidadorDadosHelper.InfoConsolidacao.getinstance().removeConfig(((DynamicVO) event.getVo()).asLong("CODCONSOLIDACAO"));
    }

    private void stopJob(PersistenceEvent event) throws Exception {
        DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
        BigDecimal jobUID = scheduledActionVO.asBigDecimal("CODCONSOLIDACAO");

        // Deferred until the transaction succeeds, so a delete that rolls back leaves the job
        // running.
        TXManagerUtil.addOnSucessListener(new Runnable() {
            @Override
            public void run() {
                ScheduledActionsUtils.getConsolidadorDadosScheduler().stopJob(jobUID.toString());
            }
        });
    }

    private void validateExpression(PersistenceEvent event) throws Exception {
        DynamicVO scheduledActionVO = (DynamicVO) event.getVo();
        String triggerType = scheduledActionVO.asString("TIPGATILHO");

        boolean isTimeInterval = "I".equals(triggerType);

        if (isTimeInterval) {
            String tipIntervalo = scheduledActionVO.asString("TIPINTERVALO");
            long vlrIntervalo = scheduledActionVO.asLong("VLRINTERVALO");

            // S maps to sec, M maps to min, and anything else, including null, maps to hour. For
            // example, TIPINTERVALO M with VLRINTERVALO 15 gives "min:15".
            String prefix = "S".equals(tipIntervalo) ? "sec" : "M".equals(tipIntervalo) ? "min" : "hour";

            ScheduledActionsUtils.validateTriggerExpression(prefix + ":" + vlrIntervalo, triggerType);
        } else {
            String expression = scheduledActionVO.asString("EXPGATILHO");
            ScheduledActionsUtils.validateTriggerExpression(expression, triggerType);
        }
    }

}
