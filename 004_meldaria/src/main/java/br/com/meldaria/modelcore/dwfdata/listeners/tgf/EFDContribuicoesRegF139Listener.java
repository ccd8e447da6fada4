/*
 * Runs before F139 register records are inserted, updated or deleted, passing each VO to
 * EFDContribuicoesUtil with the code "F139". Missing ORDEM values are assigned in TGFEFDCF139 per
 * CODEMP, DTREF, REGNIV1, CODEMPESTAB and SEQUENCIA. These records are also the ones removed by
 * the F130 listener's delete, through the same three keys.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegF139Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF139VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF139VO, "F139", event.getJdbcWrapper());
		
		// Only a null ORDEM is replaced, and this happens after the register fill has worked on
		// the VO.
		if (efdContribuicoesRegF139VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF139VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF139VO));
		}		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF139VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF139VO);
	}
	
	/**
	 * The delete does nothing beyond the confirmed-file check; any exception from it propagates
	 * out.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF139VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF139VO);
	}
	
	/**
	 * Parameters bind in the order the placeholders appear. For example, rows 1 and 2 under the
	 * same five keys give 3, and no rows give 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF139VO)
			throws Exception {		
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCF139",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND SEQUENCIA = ?",
				new Object[] { efdContribuicoesRegF139VO.asBigDecimal("CODEMP"), efdContribuicoesRegF139VO.asTimestamp("DTREF"),
						efdContribuicoesRegF139VO.asString("REGNIV1"), efdContribuicoesRegF139VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegF139VO.asBigDecimal("SEQUENCIA")});

	}

}
