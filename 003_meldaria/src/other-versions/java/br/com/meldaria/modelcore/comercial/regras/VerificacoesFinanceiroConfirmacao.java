/*
 * Before a note header is updated, brings its financial entries in line with it. It reuses the
 * CentralFinanceiro stored on the rule bus or builds one from the new and old header. Entries are
 * checked and rebuilt when the operation updates finance and the note has none, when ICMS-ST
 * changed and the refresh parameter is on, or when ICMS changed on a TERMACORDNOTA S note.
 * Complement notes stop after that step. For other notes, entries are deleted when the operation
 * does not update finance; otherwise their total and minimum account values are checked.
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

/**
 * <p>
 * Efetua as devidas verificações quanto ao financeiro. <br>
 * Checagem do financeiro, do valor total e verificação de valores mínimos de contas.
 * </p>
 *
 */
public class VerificacoesFinanceiroConfirmacao extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		CentralFinanceiro centralFinanceiro = null;
		// A CentralFinanceiro built here is initialised from the new and old header and used only
		// for this call.
		if (ctx.getBarramentoRegra().getAttribute("objeto"
				+ ".CentralFinanceiro") == null) {
			centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, oldCabVO);
		} else {
			centralFinanceiro = (CentralFinanceiro) ctx.getBarramentoRegra().getAttribute("objeto"
					+ ".CentralFinanceiro");
		}

		// The note's financial rows are read only to know whether any exist yet.
		Collection<?> financeiros = EntityFacadeFactory.getDWFFacade().
				findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.getProperty("NUNOTA")}));

		// Parâmetro extra para permitir que seja alterado o campo VlrSubst, considerado
		// somente se o valor for DIFERENTE.
		boolean mudouVlrST = MGECoreParameter.getParameterAsBoolean("com.refazer" + ".financeiros.alterar.valor.icms.substituicao")
				&& (oldCabVO.asDouble("VLRSUBST") != cabVO.asDouble("VLRSUBST"));

		boolean mudouVlrICMS = (oldCabVO.asDouble("VLRICMS") != cabVO.asDouble("VLRICMS"));

		if (!(topVO.asInt("ATUALFIN") == 0)) {
			if (financeiros.isEmpty() || mudouVlrST || ("S".equals(cabVO.asString("TERMACORDNOTA")) && (mudouVlrICMS))) {
				centralFinanceiro.checarFinanceiro();
			}

		}
		// Complement notes keep their entries as left by the step above, with no deletion, total
		// check or minimum check.
		if ("S".equals(topVO.asString("COMPLEMENTO"))) {

			return;

		}

		if (topVO.asInt("ATUALFIN") == 0) {
			centralFinanceiro.excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		} else {
			// The total check is on by default and can be turned off through this session
			// property.
			if (JapeSession.getPropertyAsBoolean("Financeiro.confirmacao.checar.total"
					+ ".financeiro", Boolean.TRUE)) {
				centralFinanceiro.checarTotal(true);

			}

			centralFinanceiro.checarVlrMinimoConta();
		}
	}
}
