/*
 * Numbers and checks TGFEFDCM200 rows in the before-insert, before-update and before-delete
 * persistence hooks, each of which hands the row to EFDContribuicoesUtil. Inserts pass register
 * code M200 and the event's JDBC wrapper, then number ORDEM within the row's company, reference
 * date and REGNIV1.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

/**
 * Listener: TGFEFDCM200, evento: ao inserir / atualizar / excluir
 * */
public class EFDContribuicoesRegM200Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM200VO, "M200", event.getJdbcWrapper());
		// A caller-supplied ORDEM is kept. The lookup runs after the fill call, so it reads the
		// keys as that call leaves them.
		if (efdContribuicoesRegM200VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM200VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM200VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM200VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM200VO);
	}

	/**
	 * Returns MAX(ORDEM) plus one for the group: orders 1, 2 and 5 give 6, and a group with no
	 * rows gives 0 + 1 = 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM200VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM200", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ?", new Object[] {
				efdContribuicoesRegM200VO.asBigDecimal("CODEMP"), efdContribuicoesRegM200VO.asTimestamp("DTREF"), efdContribuicoesRegM200VO.asString("REGNIV1") });
	}
}
