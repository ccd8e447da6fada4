/*
 * Listens to persistence events of register P199 rows. Insert passes the row with code "P199" to
 * the shared helper, then numbers ORDEM if none was given. Update goes to the helper's edit check,
 * and delete to the confirmed-file check. These rows have no children of their own to remove.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegP199Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP199VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegP199VO, "P199",
				event.getJdbcWrapper());

		// The null test keeps any ORDEM the caller set. Numbering follows the helper call, so it
		// reads the row's fields as they stand after filling.
		if (efdContribuicoesRegP199VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegP199VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegP199VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP199VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegP199VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP199VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegP199VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegP199VO) throws Exception {
		// Groups by CODEMP, DTREF, REGNIV1, CODEMPESTAB and CHAVE, the same fields the P100
		// listener uses to find these rows on delete, so numbering restarts per parent key. An
		// empty group gives 1, and a highest ORDEM of 2 gives 3.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCP199",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?",
				new Object[] { efdContribuicoesRegP199VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegP199VO.asTimestamp("DTREF"), efdContribuicoesRegP199VO.asString("REGNIV1"),
						efdContribuicoesRegP199VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegP199VO.asString("CHAVE") });
	}

}
