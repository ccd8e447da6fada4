/*
 * Runs on note header updates to start or carry out credit/debit compensation. Before the update,
 * a note whose STATUSNOTA is not "L" is passed to the helper; if it returns an event element, the
 * element goes to the client as an event and the update is cancelled. After the update,
 * compensation runs when it is allowed and the helper asks for a warning. It is allowed by the
 * "central.notas.pode.compensar" session property, by the helper's automatic flag for the TIPMOV,
 * or by rows waiting in TGFCAP. Any TGFCAP rows for the note are then deleted.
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
	public Compensacao() {
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
			CompensacaoDevolucaoHelper compensacaoHelper = new CompensacaoDevolucaoHelper();
			Element eventElement = compensacaoHelper.validaIniciaCompensacao(cabVO);

			// The session property "ignorar.compensacao.financeira" lets a caller save the note
			// without the client prompt even when the helper produced an event.
			if (eventElement != null && !JapeSession.getPropertyAsBoolean("ignorar.compensacao.financeira", Boolean.FALSE)) {
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecomercial.event.compensacao.credito.debito", eventElement);

				// Throwing here stops this update from going on after the event is queued, so the
				// client can act on the event first.
				throw new ServiceCanceledException();
			}
		}
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		String tipMov = cabVO.asString("TIPMOV");
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		CompensacaoDevolucaoHelper helper = new CompensacaoDevolucaoHelper();

		CompensacaoDevolucaoHelper.CompensacaoInfo compInfo = helper.getCompensacaoInfo(tipMov);

		boolean podeCompensar = Boolean.valueOf((String) JapeSession.getProperty("central.notas.pode.compensar", "false"));
		// Any TGFCAP row for this NUNOTA counts as a pending automatic compensation.
		boolean compensacaoAutomaticaPendente = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCAP", "NUNOTA=?", new Object[] { nuNota })).intValue() > 0;

		// Either source forces podeCompensar to true, whatever the session property said.
		if (compInfo.isCompensacaoAutomatico() || compensacaoAutomaticaPendente) {
			podeCompensar = true;
		}

		// ATUALFIN must match the movement direction: for TIPMOV "V" the indexOf is 0, so ATUALFIN
		// must be 1; for "C" it is -1, so ATUALFIN must be -1. NF-e and NFS-e notes and TOPs with
		// TIPATUALFIN "P" are left out.
		if (podeCompensar && compInfo.isAvisarCompensacao() && !"P".equals(topVO.asString("TIPATUALFIN")) && (topVO.asInt("ATUALFIN") == ("V-P".indexOf(cabVO.asString("TIPMOV")) > -1 ? 1 : -1)) && !ComercialUtils.ehNFE(cabVO)
				&& !ComercialUtils.ehNFSE(cabVO)) {
			helper.compensarCreditoDebito(cabVO, ctx.getBarramentoRegra().getDadosBarramento());
		}

		// limpa repositório de cálculo de compensações
		if (compensacaoAutomaticaPendente) {
			// The delete runs whether or not compensation ran above, so TGFCAP holds no rows for
			// this note after the update.
			NativeSql clearTGFCAP = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
			clearTGFCAP.executeUpdate("DELETE TGFCAP WHERE NUNOTA=?", Arrays.asList(nuNota));
		}

	}

}
