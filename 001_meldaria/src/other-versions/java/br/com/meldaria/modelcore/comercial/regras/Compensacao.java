/*
 * Drives debit/credit compensation for note headers. Before an update to a note whose STATUSNOTA
 * is not "L", the helper may return an event element. Unless a session flag suppresses it, that
 * element is sent to the client and the service is cancelled so the client can take over. After
 * the update, the rule decides whether to compensate right away, then consumes any pending
 * automatic-compensation rows in TGFCAP.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Arrays;

import org.jdom.Element;

public class Compensacao extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
            CompensacaoDevolucaoHelper compensacaoHelper = new CompensacaoDevolucaoHelper();
            Element eventElement = compensacaoHelper.validaIniciaCompensacao(cabVO);
            if ((eventElement != null) && !JapeSession.getPropertyAsBoolean("ignorar.compensacao.financeira", Boolean.FALSE) && !JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.FALSE)) {
                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.compensacao.credito.debito", eventElement);
                // The event is queued before the cancellation, so the client still receives it
                // even though the save stops here.
                throw new ServiceCanceledException();
            }
        }
	}
	
	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        String tipMov = cabVO.asString("TIPMOV");
        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
        CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();
        CompensacaoDevolucaoHelper.CompensacaoInfo compInfo = helper.getCompensacaoInfo(tipMov);
        // The starting value comes from a session property. Only the string "true" (ignoring case)
        // yields true.
        boolean podeCompensar = Boolean.valueOf((String)JapeSession.getProperty("central.notas.pode.compensar", "false"));
        // Any TGFCAP row for this NUNOTA counts as a pending automatic compensation, and that
        // forces podeCompensar to true.
        boolean compensacaoAutomaticaPendente = (((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFCAP", "NUNOTA=?", new Object[] { nuNota })).intValue() > 0);
        if (compInfo.isCompensacaoAutomatico() || compensacaoAutomaticaPendente)
            podeCompensar = true;
        // ATUALFIN must match the direction of the movement: 1 when TIPMOV occurs in "V-P", -1
        // otherwise. For example, TIPMOV "V" gives index 0, so 1 is required; TIPMOV "C" gives -1,
        // so -1 is required. TIPATUALFIN "P" and NF-e/NFS-e notes are also excluded.
        if (podeCompensar && compInfo.isAvisarCompensacao() && !"P".equals(topVO.asString("TIPATUALFIN")) && topVO
                .asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1) && 
                !ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO))
            helper.compensarCreditoDebito(cabVO, ctx.getBarramentoRegra().getDadosBarramento());
        // The pending rows are deleted whether or not compensation ran, so each pending mark is
        // used by a single update.
        if (compensacaoAutomaticaPendente) {
            NativeSql clearTGFCAP = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
            clearTGFCAP.executeUpdate("DELETE TGFCAP WHERE NUNOTA=?", Arrays.asList(new BigDecimal[] { nuNota }));
        } 
	}
}
