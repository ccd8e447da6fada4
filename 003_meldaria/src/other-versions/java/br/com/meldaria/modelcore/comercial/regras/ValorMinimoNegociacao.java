/*
 * Enforces the negotiation type's minimum sale value (VENDAMIN) on a note header at insert and
 * update. Confirmation of a complement note is skipped, and so is confirmation under the
 * fiscal-coupon operation type. Outside confirmation, only released notes (STATUSNOTA 'L') are
 * checked. When the net value falls below the minimum, the code either throws or raises a release
 * request for event 13. Otherwise it deletes any existing event 13 request for the note, so a
 * stale pending approval disappears once the note reaches the minimum.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ValorMinimoNegociacao extends RegraAdapter {
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarValorMinimoNegociacao(ctx);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarValorMinimoNegociacao(ctx);
	}

	private void validarValorMinimoNegociacao(ContextoRegra ctx) throws Exception {
		// Both session flags default to false when the property is absent.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		
		if(confirmando && ehNotaComplemento){
			return;
		}

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		if (!confirmando && !"L".equals(cabVO.asString("STATUSNOTA"))) {
			return;
		}

		if (confirmando) {
			// A missing parameter becomes zero, and the != 0 test keeps a zero CODTIPOPER from
			// matching it.
			int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
				return;
			}
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Loads the header's related data into cabVO before TipoNegociacao is read from it.
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
		if (tipoNegociacaoVO == null) {
			throw new IllegalArgumentException("O tipo de negociação não foi informado.");
		}

		double vendaMinima = tipoNegociacaoVO.asDouble("VENDAMIN");
		double total = 0.0D;
		double limite = 0.0D;
		boolean apagarLiberacao = true;
		// A VENDAMIN of zero turns the check off. The gross VLRNOTA is tested first, then the
		// value net of bonus. For example, with a minimum of 500, a VLRNOTA of 450 and a bonus of
		// 30, total = 420, which is below 500, so a release is needed. A VLRNOTA of 600 is never
		// checked.
		if (vendaMinima != 0.0D && cabVO.asDouble("VLRNOTA") < vendaMinima && "V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1) {
			total = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrBonificacao(cabVO.asBigDecimal("NUNOTA"));

			if (total < vendaMinima) {
				// When limit releases are disabled, the exception stops the save instead of
				// creating a request.
				boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
				if (!usaLiberacaoLimite) {
					throw new IllegalStateException("Valor da nota inferior ao limite mínimo do tipo de negociação.");
				}

				apagarLiberacao = false;
				// The minimum is stored negated in the request, so 500 becomes -500.
				limite = vendaMinima * -1.0D;

				// The requester is the logged user unless TGFCAB has an AD_REQUISIT column holding
				// a non-empty value.
				BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
				if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) {
					if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
						codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
					}
				}

				LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 13, BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite),
						BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);

				solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

				LiberacaoAlcadaHelper.processarLiberacao(solicitacao);

				// Only a pending request is registered on the rule bus together with a warning
				// message.
				if (solicitacao.isPendente()) {
					ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
					ctx.getBarramentoRegra().addMensagem("Valor da nota inferior ao limite mínimo do tipo de negociação. Há liberação pendente.");
				}
			}
		}

		// Early returns above skip this deletion, so a note that leaves the checked states keeps
		// whatever request it had.
		if (apagarLiberacao)
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(13, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
	}
}
