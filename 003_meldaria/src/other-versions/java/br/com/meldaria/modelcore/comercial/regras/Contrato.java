/*
 * On insert and update of a note header that has a contract number, this rule checks the
 * contract's release-by-authority record when the purchase-release parameter is on, and requests a
 * new release when none has been granted. Complement notes being confirmed are skipped, and so are
 * confirmations whose operation type equals the fiscal-coupon parameter.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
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
import java.util.Collection;

public class Contrato extends RegraAdapter {
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validarContrato(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validarContrato(ctx);
	}

	private void validarContrato(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if (confirmando && ehNotaComplemento)
			return;
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		if (confirmando) {
			// A missing parameter becomes 0. The non-zero test on CODTIPOPER stops a header with
			// operation type 0 from matching an unset parameter.
			int topImpressoraFiscal = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal))
				return;
		}
		if ((cabVO.asInt("NUMCONTRATO") > 0)
				&& (((Boolean) MGECoreParameter.getParameter("com.exige.liberacao.lancar.compras")))) {
			verificaLiberacao(cabVO, ctx);
		}
	}

	private void verificaLiberacao(DynamicVO cabVO, ContextoRegra ctx) throws Exception {
		Object[] paramsLiberacao = { cabVO.asBigDecimal("NUMCONTRATO"), "TCSCON", BigDecimal.valueOf(20L) };
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite",
				"this.NUCHAVE = ? and this.TABELA = ? and this.EVENTO = ?", paramsLiberacao);

		// Only the first row of this ordering is inspected, so its REPROVADO flag and released
		// value decide the outcome.
		finder.setOrderBy("this.REPROVADO DESC, this.VLRATUAL");
		Collection<?> liberacoes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (liberacoes.isEmpty()) {
			return;
		}

		DynamicVO liberacaoVO = (DynamicVO) liberacoes.iterator().next();
		if (liberacaoVO.asBoolean("REPROVADO")) {
			throw new IllegalStateException("Solicitação de Liberação reprovada.");
		}

		// A positive released value means the contract is already approved, so no request is made.
		if (liberacaoVO.asDouble("VLRLIBERADO") > 0.0D) {
			return;
		}

		// The requester is the logged-in user by default. It is replaced by AD_REQUISIT when that
		// column exists in TGFCAB and is filled on the header.
		BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
		if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB"))
				&& (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
			codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
		}
		LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUMCONTRATO"), "TCSCON", 20,
				BigDecimal.ZERO, "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, codRequisit);

		liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
		liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

		// The request is registered on the bus, with a pending message, only when the insert
		// returns an entity. The header update itself is not cancelled.
		PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper.inserirSolicitacao(liberacao);
		if (liberacaoEntity != null) {
			ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
			ctx.getBarramentoRegra().addMensagem("Liberação de Lançamento de Compras para Contrato pendente.");
		}
	}
}
