/*
 * Runs before F200 register records are inserted, updated or deleted, handing the VO to
 * EFDContribuicoesUtil with the code "F200". An insert with no ORDEM takes the next number in
 * TGFEFDCF200 for the same CODEMP, DTREF, REGNIV1 and CODEMPESTAB. Deletes only run the
 * confirmed-file check and remove no other records.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegF200Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF200VO, "F200", event.getJdbcWrapper());
		
		// A supplied ORDEM is kept. The fill step runs before the query reads the key fields.
		if (efdContribuicoesRegF200VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF200VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF200VO));
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF200VO);
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF200VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF200VO);
	}
	
	/**
	 * There is no SEQUENCIA key here, so the count runs per establishment. For example, ORDEM 1, 2
	 * and 3 give 4, and an empty group gives 0 + 1 = 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF200VO)
			throws Exception {		
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCF200",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?",
				new Object[] { efdContribuicoesRegF200VO.asBigDecimal("CODEMP"), efdContribuicoesRegF200VO.asTimestamp("DTREF"),
						efdContribuicoesRegF200VO.asString("REGNIV1"), efdContribuicoesRegF200VO.asBigDecimal("CODEMPESTAB")});

	}
}
