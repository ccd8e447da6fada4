/*
 * Looks up invoice items (TGFITE joined to TGFCAB, movement types C, O or F) whose product and
 * control code match a sample record, newest negotiation first. When the sample already points to
 * a note and sequence, only that item is matched; otherwise recent items are matched by
 * negotiation date.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

public class RegistroAmostrasUtils {
	
	/**
	 * Método que busca os itens que podem ser vinculados a 
	 * essa amostra com base na sua chave unica: PRODUTO + CONTROLE
	 */
	public static ResultSet getItensAmostra(JdbcWrapper jdbc, DynamicVO registroAmostraVO) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ITE.NUNOTA, ITE.SEQUENCIA, CAB.CODEMP, CAB.CODEMPNEGOC, ITE.CODLOCALORIG ");
		sql.appendSql(" FROM TGFITE ITE");
		sql.appendSql(" , TGFCAB CAB ");
		sql.appendSql(" WHERE ITE.CONTROLE = :CONTROLE ");
		sql.appendSql(" AND ITE.CODPROD = :CODPROD ");
		sql.appendSql(" AND ITE.NUNOTA = CAB.NUNOTA ");
		sql.appendSql(" AND CAB.TIPMOV IN ('C', 'O', 'F') ");
		// A zero NUNOTA turns on the date cutoff, and a nonzero one turns it off.
		sql.appendSql(" AND (:NUNOTA <> 0 OR CAB.DTNEG >= :DATAREF) ");
		// A zero NUNOTA turns off the exact note/sequence filter, so only one of these two
		// conditions filters at a time.
		sql.appendSql(" AND (:NUNOTA = 0 OR ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA = :SEQUENCIA) ");
		sql.appendSql(" ORDER BY CAB.DTNEG DESC, CAB.NUNOTA DESC ");
		// Both values must be positive. If only one is set, zeros are bound and the date search is
		// used.
		if (registroAmostraVO.asInt("NUNOTA") > 0 && registroAmostraVO.asInt("SEQUENCIA") > 0) {
			sql.setNamedParameter("NUNOTA", registroAmostraVO.asInt("NUNOTA"));
			sql.setNamedParameter("SEQUENCIA", registroAmostraVO.asInt("SEQUENCIA"));
		} else {
			sql.setNamedParameter("NUNOTA", 0);
			sql.setNamedParameter("SEQUENCIA", 0);
		}
		sql.setNamedParameter("CODPROD", registroAmostraVO.asBigDecimal("CODPROD"));
		sql.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(registroAmostraVO.asString("CONTROLE")));
		// The cutoff is the current time minus the configured number of days. For example, 30
		// gives now minus 30 days.
		final Timestamp dataRef = new Timestamp(TimeUtils.add(System.currentTimeMillis(),
				MGECoreParameter.getParameterAsInt("mge.com.producao.dias.buscar.lote.amostras") * -1,
				Calendar.DATE));
		sql.setNamedParameter("DATAREF", dataRef);
		return sql.executeQuery();
	}
}
