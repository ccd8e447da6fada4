/*
 * Listens to persistence events of register P200 rows. Insert passes the row with code "P200" to
 * the shared helper and numbers ORDEM when missing. Update goes to the helper's edit check, and
 * delete to the confirmed-file check. P200 rows are the ones the P001 listener removes with its
 * parent.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegP200Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegP200VO, "P200",
				event.getJdbcWrapper());

		// A caller-supplied ORDEM is left as is. Only a null value triggers the lookup.
		if (efdContribuicoesRegP200VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegP200VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegP200VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegP200VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegP200VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegP200VO) throws Exception {
		// The group is narrower than in the P100 and P199 listeners: only CODEMP, DTREF and
		// REGNIV1. No matching rows gives 1, and a highest ORDEM of 7 gives 8.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCP200",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ?", new Object[] {
						efdContribuicoesRegP200VO.asBigDecimal("CODEMP"), efdContribuicoesRegP200VO.asTimestamp("DTREF"),
						efdContribuicoesRegP200VO.asString("REGNIV1") });
	}

}
