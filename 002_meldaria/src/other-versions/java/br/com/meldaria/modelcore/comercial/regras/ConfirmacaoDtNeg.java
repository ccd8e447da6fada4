/*
 * Before a header update, passes the CentralFinanceiro from the rule bus attribute
 * objeto.CentralFinanceiro, possibly null, to AtualizaDtNegDocumentoHelper, then runs
 * atualizaDtNeg on the new header VO. Whatever financial object the helper holds afterwards is
 * stored back under that attribute, which ConfirmacaoDtFaturamento also uses. A null result leaves
 * the attribute unchanged.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.nfe.AtualizaDtNegDocumentoHelper;

public class ConfirmacaoDtNeg extends RegraAdapter {
	public static final String CONFIRMACAO_CENTRAL_NOTAS = "br.com.meldaria.mgecomercial.confirma.nota.central";

	public ConfirmacaoDtNeg() {
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		AtualizaDtNegDocumentoHelper atualizaNota = new AtualizaDtNegDocumentoHelper();
		CentralFinanceiro centralFinanceiro = (CentralFinanceiro) ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro");
		atualizaNota.setCentralFinanceiro(centralFinanceiro);
		atualizaNota.atualizaDtNeg(cabVO);
		if (atualizaNota.getCentralFinanceiro() != null) {
			ctx.getBarramentoRegra().setAttribute("objeto.CentralFinanceiro", atualizaNota.getCentralFinanceiro());
		}

	}
}
