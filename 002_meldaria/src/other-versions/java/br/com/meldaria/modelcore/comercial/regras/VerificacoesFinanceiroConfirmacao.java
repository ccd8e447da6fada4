/*
 * Before a note header is updated, either reuses a CentralFinanceiro stored on the rule bus under
 * objeto.CentralFinanceiro or creates a new one. It then initialises it with the new and old
 * header VOs. After that it regenerates, deletes or checks the note's financial records, depending
 * on the operation type and on what changed.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Collection;

public class VerificacoesFinanceiroConfirmacao extends RegraAdapter {
	@Override
	public void beforeUpdate(ContextoRegra controlador) throws Exception {
		DynamicVO cabVO = controlador.getPrePersistEntityState().getNewVO();
		DynamicVO oldCabVO = controlador.getPrePersistEntityState().getOldVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		CentralFinanceiro centralFinanceiro = null;

		// An instance created here is not stored on the bus.
		if (controlador.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro") == null) {
			centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, oldCabVO);

		} else {
			centralFinanceiro = (CentralFinanceiro) controlador.getBarramentoRegra()
					.getAttribute("objeto.CentralFinanceiro");
			centralFinanceiro.inicializaNota(cabVO, oldCabVO);
		}

		Collection<?> financeiros = EntityFacadeFactory.getDWFFacade()
				.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?",
						new Object[] { cabVO.getProperty("NUNOTA") }));
		// A change in the ST value counts only when the refresh parameter is on; values are
		// compared as doubles.
		boolean mudouVlrST = MGECoreParameter
				.getParameterAsBoolean("com.refazer.financeiros.alterar.valor.icms.substituicao")
				&& oldCabVO.asDouble("VLRSUBST") != cabVO.asDouble("VLRSUBST");
		boolean mudouVlrICMS = oldCabVO.asDouble("VLRICMS") != cabVO.asDouble("VLRICMS");

		// This is called on every update, before any check below.
		centralFinanceiro.ativarTelaParcelasFinanceiro();

		// Example: ATUALFIN 1 with no records triggers checarFinanceiro; ATUALFIN 1 with records
		// and a changed ICMS but TERMACORDNOTA not S does not.
		if (topVO.asInt("ATUALFIN") != 0 && (financeiros.isEmpty() || mudouVlrST
				|| "S".equals(cabVO.asString("TERMACORDNOTA")) && mudouVlrICMS)) {
			centralFinanceiro.checarFinanceiro();
		}

		// Complement operations stop here, after a possible regeneration, with no deletion or
		// total checks.
		if ("S".equals(topVO.asString("COMPLEMENTO")))
			return;

		if (topVO.asInt("ATUALFIN") == 0) {
			centralFinanceiro.excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		} else {
			// The session property defaults to true, so only an explicit false skips the total
			// check.
			if (JapeSession.getPropertyAsBoolean("Financeiro.confirmacao.checar.total.financeiro", Boolean.TRUE)) {
				centralFinanceiro.checarTotal(true);
			}

			centralFinanceiro.checarVlrMinimoConta();
		}

	}
}
