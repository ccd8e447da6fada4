/*
 * Before a TGFROC row is inserted, REFERENCIA is normalized and SEQUENCIA is set to the next
 * number for the same company, TEF partner and normalized reference.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Trigger da tabela TGFROC (Resumo de Operacoes Cartao)
 * 
 * 
 */

public class ResumoOperacoesCartaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO rocVO = (DynamicVO) event.getVo();

		// REFERENCIA must not be null, because its time is dereferenced. The normalized value is
		// written back before the MAX query, so the stored value and the queried value match.
		Timestamp referencia = new Timestamp(TimeUtils.set(rocVO.asTimestamp("REFERENCIA").getTime(), 1, 5));
		rocVO.setProperty("REFERENCIA", referencia);

		BigDecimal sequencia = NativeSql.getBigDecimal("MAX(SEQUENCIA)", "TGFROC", "CODEMP = ? AND CODPARCTEF = ? AND REFERENCIA = ?",
				new Object[] { rocVO.asBigDecimal("CODEMP"), rocVO.asBigDecimal("CODPARCTEF"), referencia });
		// MAX returns null when no row matches, and getValueOrZero turns that into 0, so the first
		// row gets 1. An existing maximum of 3 gives 4.
		sequencia = BigDecimalUtil.getValueOrZero(sequencia).add(BigDecimal.ONE);
		rocVO.setProperty("SEQUENCIA", sequencia);

	}

}
