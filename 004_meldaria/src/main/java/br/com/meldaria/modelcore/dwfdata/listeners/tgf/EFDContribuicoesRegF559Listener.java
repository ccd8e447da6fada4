/*
 * Prepares rows of the F559 register table TGFEFDCF559 before the persistence layer inserts,
 * updates or deletes them. An insert passes the record to EFDContribuicoesUtil with the register
 * code and the JDBC wrapper, then numbers it with ORDEM if that field is still unset. Updates and
 * deletes only go through the shared util routines.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegF559Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF559VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF559VO, "F559",
				event.getJdbcWrapper());

		// Runs after the util call, so an ORDEM already set by the caller or by that call is kept.
		if (efdContribuicoesRegF559VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF559VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF559VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF559VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF559VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF559VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF559VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF559VO) throws Exception {
		// ORDEM counts within one combination of CODEMP, DTREF, REGNIV1, CODEMPESTAB and CHAVE: if
		// those rows top out at ORDEM 3, the new record gets 4.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCF559",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?",
				new Object[] { efdContribuicoesRegF559VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegF559VO.asTimestamp("DTREF"), efdContribuicoesRegF559VO.asString("REGNIV1"),
						efdContribuicoesRegF559VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegF559VO.asString("CHAVE") });
	}
}
