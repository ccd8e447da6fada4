/*
 * Runs before F111 register records are inserted, updated or deleted, passing each event's VO to
 * EFDContribuicoesUtil. Inserts are filled with the code "F111". An insert with no ORDEM gets one
 * more than the highest ORDEM stored in TGFEFDCF111 for the same CODEMP, DTREF, REGNIV1,
 * CODEMPESTAB and SEQUENCIA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegF111Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF111VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF111VO, "F111", event.getJdbcWrapper());

		// Only a null ORDEM is replaced, so a value the caller supplied is kept. The fill call
		// above runs first, so the query reads the key fields as that call leaves them.
		if (efdContribuicoesRegF111VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF111VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF111VO));
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF111VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF111VO);
	}
	
	/**
	 * Any exception from the confirmed-file check propagates out of beforeDelete.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF111VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF111VO);
	}

	/**
	 * The five VO values bind to the placeholders in order. For example, rows with ORDEM 1, 2 and
	 * 5 under those keys give 6, and no rows give 0 + 1 = 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF111VO)
			throws Exception {		
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCF111",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND SEQUENCIA = ?",
				new Object[] { efdContribuicoesRegF111VO.asBigDecimal("CODEMP"), efdContribuicoesRegF111VO.asTimestamp("DTREF"),
						efdContribuicoesRegF111VO.asString("REGNIV1"), efdContribuicoesRegF111VO.asBigDecimal("CODEMPESTAB"), 
						efdContribuicoesRegF111VO.asBigDecimal("SEQUENCIA")});

	}

}
