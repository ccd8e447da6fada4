/*
 * Numbers and checks TGFEFDCM410 rows through EFDContribuicoesUtil before insert, update and
 * delete, passing register code M410 and the event's JDBC wrapper on insert. The delete hook makes
 * a single utility call and handles no child register.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

/**
 * Listener: TGFEFDCM410, evento: ao inserir / atualizar / excluir
 * */
public class EFDContribuicoesRegM410Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM410VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM410VO, "M410", event.getJdbcWrapper());
		// Only a null ORDEM is computed; a value set by the caller is kept.
		if (efdContribuicoesRegM410VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM410VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM410VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM410VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM410VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM410VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM410VO);
	}

	/**
	 * ORDEM restarts for each combination of CODEMP, DTREF, REGNIV1 and CST_PIS. A new row whose
	 * CST_PIS group holds orders 1 and 2 gets 3, even if another CST_PIS under the same REGNIV1
	 * has reached 7.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM410VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM410", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CST_PIS = ?", new Object[] {
				efdContribuicoesRegM410VO.asBigDecimal("CODEMP"), efdContribuicoesRegM410VO.asTimestamp("DTREF"), efdContribuicoesRegM410VO.asString("REGNIV1"),
				efdContribuicoesRegM410VO.asString("CST_PIS") });
	}
}
