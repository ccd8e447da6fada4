/*
 * Before a note header is updated, decides whether monthly taxes must be retained on the note's
 * financial records. When they must, it loads each financial record tied to the note number and
 * hands it to BaixaHelper to include its other monthly taxes. The decision reads the new header
 * state, its operation type, two session flags and a global parameter, all inside the same update
 * callback.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class ImpostosMensaisFinanceiroConfirmacaoNotaRegra extends RegraAdapter {
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// During approval, fiscal coupons are left out entirely, so no retention runs for them.
		if (JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE)) {
			if (ComercialUtils.ehCupomFiscal(cabVO, topVO)) {
				return;
			}
		}

		// All four must hold: COMPLEMENTO of the operation type is not found within "S-A" (so "S"
		// or "A" skip), no session flag forbids the calculation on confirmation, the movement type
		// is "V", and the revenue parameter is enabled.
		if (((!("S-A".indexOf(topVO.asString("COMPLEMENTO")) >= 0))
				&& (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais",
						Boolean.FALSE)))
				&& ("V".equals(cabVO.asString("TIPMOV"))) && MGECoreParameter
						.getParameterAsBoolean("fin.calc.impostos.mensais.para.receita.financeiro")) {
			reterImpostosMensaisFinanceiro(cabVO.asBigDecimal("NUNOTA"));
		}
	}

	private void reterImpostosMensaisFinanceiro(BigDecimal nuNota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderFin = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota });
		// Records are processed in due-date order, earliest first.
		finderFin.setOrderBy("this.DTVENC");
		finderFin.setMaxResults(-1);

		Collection<?> financeirosNota = dwfEntityFacade.findByDynamicFinderAsVO(finderFin);
		for (Iterator<?> ite = financeirosNota.iterator(); ite.hasNext();) {
			DynamicVO finVO = (DynamicVO) ite.next();

			// Falls back to user ID zero when no authenticated user is present.
			BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"),
					((AuthenticationInfo.getCurrentOrNull() == null) ? BigDecimal.ZERO
							: AuthenticationInfo.getCurrentOrNull().getUserID()));

			DadosBaixa dadosBaixa = new DadosBaixa(null);
			// The settlement value is the record's own VLRDESDOB, so each record's taxes are based
			// on that record's amount.
			dadosBaixa.getValoresBaixa().setVlrDesdob(finVO.asDouble("VLRDESDOB"));

			baixaHelper.setDadosBaixa(dadosBaixa);
			baixaHelper.incluirOutrosImpostosMensais((FinanceiroVO) finVO.wrapInterface(FinanceiroVO.class));
		}
	}

}
