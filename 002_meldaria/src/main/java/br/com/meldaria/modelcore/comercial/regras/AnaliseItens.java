/*
 * Runs before a header update, and only when the limit-release parameter is true. It manages
 * release event 41 on the note in TGFCAB. If the operation type demands item analysis, a release
 * request is built and processed, and a pending result is registered on the rule bus with a
 * message. Otherwise any existing event-41 request for the note is deleted. Notes whose operation
 * type is the cupom-fiscal type from parameters are skipped.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class AnaliseItens extends RegraAdapter {

	public AnaliseItens() {
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {

		// When this parameter is false, the rule does nothing at all, including no deletion of
		// event-41 requests.
		boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		if (usaLiberacaoLimite) {

			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			int topImpressoraFiscal = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"))
					.intValue();
			// A zero CODTIPOPER never matches, so a parameter left at zero, or missing and read as
			// zero, skips no note.
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
				return;
			}

			// Obtem o valor das chaves primárias
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			// Called before the TipoOperacao VO is read from the header VO below.
			dao.populateDeattachedValueObject(cabVO, null, true);

			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

			if (tipoOperacaoVO.asBoolean("EXIGANALITENS")) {

				// The requester defaults to the logged user. AD_REQUISIT replaces it only when the
				// column exists in TGFCAB, the VO carries it, and it is not empty.
				BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();

				if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && (cabVO
						.containsProperty("AD_REQUISIT")) && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
					codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
				}

				LiberacaoSolicitada liberacao = new LiberacaoSolicitada((BigDecimal) cabVO.asBigDecimal("NUNOTA"),
						"TGFCAB", 41, BigDecimalUtil.ZERO_VALUE, "", BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ONE,
						BigDecimalUtil.ZERO_VALUE, codRequisit);
				liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

				// processarLiberacao decides whether the request ends up pending. Only a pending
				// request is added to the bus and announced.
				LiberacaoAlcadaHelper.processarLiberacao(liberacao);
				if (liberacao.isPendente()) {
					ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
					ctx.getBarramentoRegra().addMensagem("Nota exige Análise de Itens. Há liberação pendente.");
				}
			} else {
				// When the operation type does not demand analysis, any event-41 request for this
				// note is removed.
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(41, (BigDecimal) cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}

		}

	}

}
