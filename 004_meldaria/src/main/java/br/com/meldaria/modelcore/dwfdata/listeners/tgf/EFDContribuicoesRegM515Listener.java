/*
 * Numbers and checks TGFEFDCM515 rows through EFDContribuicoesUtil before insert, update and
 * delete, passing register code M515 and the event's JDBC wrapper on insert. Its delete hook calls
 * removerRegistroFilho for no register. Its ORDEM is scoped by the same keys that M510 passes when
 * removing M515 rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegM515Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM515VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM515VO, "M515", event.getJdbcWrapper());
		// Only a null ORDEM is computed, and only after the fill call.
		if (efdContribuicoesRegM515VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM515VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM515VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM515VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM515VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM515VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM515VO);
	}

	/**
	 * Groups by CODEMP, DTREF, REGNIV1, ALIQ_COFINS and SEQM510, so two M515 rows under different
	 * SEQM510 values can both hold ORDEM 1. A group with orders 1 and 2 yields 3.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM515VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM515", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND ALIQ_COFINS = ? AND SEQM510 = ?", new Object[] {
				efdContribuicoesRegM515VO.asBigDecimal("CODEMP"), efdContribuicoesRegM515VO.asTimestamp("DTREF"), efdContribuicoesRegM515VO.asString("REGNIV1"),
				efdContribuicoesRegM515VO.asBigDecimal("ALIQ_COFINS"), efdContribuicoesRegM515VO.asBigDecimal("SEQM510") });
	}
}
