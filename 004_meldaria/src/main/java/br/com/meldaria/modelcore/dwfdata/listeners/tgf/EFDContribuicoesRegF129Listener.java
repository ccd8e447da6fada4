/*
 * Runs before F129 register records are inserted, updated or deleted, handing each VO to
 * EFDContribuicoesUtil with the code "F129". An insert with no ORDEM is numbered within
 * TGFEFDCF129 by CODEMP, DTREF, REGNIV1, CODEMPESTAB and SEQUENCIA. Those same REGNIV1,
 * CODEMPESTAB and SEQUENCIA columns are the ones the F120 delete uses to find these records.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegF129Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF129VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF129VO, "F129", event.getJdbcWrapper());
		
		// A caller-supplied ORDEM is left as is. The fill step goes first, so the number is
		// computed from the fields as it leaves them.
		if (efdContribuicoesRegF129VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF129VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF129VO));
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF129VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF129VO);
	}
	
	/**
	 * No dependent records are removed here; the delete only runs the confirmed-file check.
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF129VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF129VO);
	}
	
	/**
	 * The result is the highest ORDEM plus one within the five keys, for example 4 after 1, 2 and
	 * 3. With no matching rows, MAX is null, becomes 0, and gives 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF129VO)
			throws Exception {		
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCF129",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND SEQUENCIA = ?",
				new Object[] { efdContribuicoesRegF129VO.asBigDecimal("CODEMP"), efdContribuicoesRegF129VO.asTimestamp("DTREF"),
						efdContribuicoesRegF129VO.asString("REGNIV1"), efdContribuicoesRegF129VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegF129VO.asBigDecimal("SEQUENCIA")});

	}

}
