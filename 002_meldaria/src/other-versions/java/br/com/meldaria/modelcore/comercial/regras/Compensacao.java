/*
 * Handles credit and debit compensation for notes. Before an update of a note whose STATUSNOTA is
 * not L, it asks CompensacaoDevolucaoHelper whether compensation should start. If an event comes
 * back and no session flag suppresses it, the event is sent to the client and the service is
 * cancelled. After an update, it compensates when permitted and clears pending TGFCAP rows for the
 * note.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
            // Either session flag set to true lets the update proceed without the client event.
            if (eventElement != null && !JapeSession.getPropertyAsBoolean("ignorar.compensacao.financeira", Boolean.FALSE) && !JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.FALSE)) {
                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.compensacao.credito.debito", eventElement);
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E04456", new ServiceCanceledException());
            }
        }
    }

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        final String tipMov = cabVO.asString("TIPMOV");
        final BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
        final CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();
        final CompensacaoDevolucaoHelper.CompensacaoInfo compInfo = helper.getCompensacaoInfo(tipMov);
        // The session property is parsed as a string; any value other than "true", in any letter
        // case, gives false.
        boolean pode_compensar = Boolean.valueOf((String) JapeSession.getProperty("central.notas.pode.compensar", "false"));
        // Any TGFCAP row for this note marks a pending automatic compensation, which forces
        // compensation just as the automatic setting does.
        final boolean compensacaoAutomaticaPendente = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCAP", "NUNOTA=?", new Object[]{nuNota})).intValue() > 0;
        if (compInfo.isCompensacaoAutomatico() || compensacaoAutomaticaPendente) {
            pode_compensar = true;
        }
        // The required ATUALFIN is 1 when TIPMOV is V or P and -1 otherwise. So a V note with
        // ATUALFIN 1 qualifies and one with -1 does not; TIPATUALFIN P always excludes the note.
        if (pode_compensar && compInfo.isAvisarCompensacao() && !"P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1)) {
            // NF-e and NFS-e notes are never compensated here.
            if (!ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO)) {
                helper.compensarCreditoDebito(cabVO, ctx.getBarramentoRegra().getDadosBarramento());
            }
        }
        // Pending rows are deleted even when compensation did not run in this call.
        if (compensacaoAutomaticaPendente) {
            final NativeSql clearTGFCAP = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
            clearTGFCAP.executeUpdate("DELETE TGFCAP WHERE NUNOTA=?", Arrays.asList(nuNota));
        }
	}

	
}
