/*
 * Blocks updates to a record whose OrdemCarga row is marked FRETECALC, unless the user may
 * recalculate freight. The OrdemCarga row is searched under the record's CODEMP or the paired
 * company from getCodEmp2. A FinderException is taken as no such row, and the update goes through.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class FreteCalculado extends RegraAdapter {

	public FreteCalculado() {
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Permitted users skip the check entirely.
		if (podeRecalcularFrete(ctx.getBarramentoRegra().getAuthInfo().getUserID(), dwfEntityFacade)) {
			return;
		}

		final DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		
		try {
			final DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "(this.CODEMP = ? or this.CODEMP = ?) and ORDEMCARGA = ?", new Object[] { cabVO.asBigDecimal("CODEMP"), getCodEmp2(cabVO.asBigDecimal("CODEMP")), cabVO.asBigDecimal("ORDEMCARGA") }));

			if (ordemCargaVO.asBoolean("FRETECALC")) {
				throw new IllegalStateException("Frete j\u00e1 foi calculado para esta ordem de carga.");
			}
		} catch (FinderException e) {
			// ordem de carga nao existe. Ok
		}
	}

	private BigDecimal getCodEmp2(BigDecimal codEmp) throws Exception {
		final boolean desprezarEmpresa = (Boolean) MGECoreParameter.getParameter("com.despreza.empresa.frete");

		if (desprezarEmpresa) {
			// With the parameter on, companies 500 apart are paired: 510 maps to 10 and 10 maps to
			// 510, so the row is found under either. The arithmetic goes through intValue, which
			// drops any fraction.
			if (codEmp.intValue() >= 500) {
				return BigDecimal.valueOf(codEmp.intValue() - 500);
			} else {
				return BigDecimal.valueOf(codEmp.intValue() + 500);
			}
		}

		return codEmp;
	}

	private boolean podeRecalcularFrete(BigDecimal usuarioLogado, final EntityFacade dwfEntityFacade) throws Exception {
		// User ID 0 passes without a lookup. Any other user must have U in CONTACESSO; a null or
		// empty value counts as having no letters.
		if (usuarioLogado.intValue() == 0) {
			return true;
		}

		DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { usuarioLogado });
		String contaAcesso = usuVO.asString("CONTACESSO");

		contaAcesso = StringUtils.getEmptyAsNull(contaAcesso) == null ? "" : contaAcesso;

		if (contaAcesso.indexOf("U") != -1) {
			return true;
		}

		return false;
	}
}
