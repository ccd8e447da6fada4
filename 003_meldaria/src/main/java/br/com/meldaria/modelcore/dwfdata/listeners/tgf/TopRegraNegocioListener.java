/*
 * Before a row is inserted without SEQEXEC, this fills it in as one more than the largest SEQEXEC
 * the query finds in TGFTRN for the row's CODTIPOPER, joined to its TGFRNG rule.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class TopRegraNegocioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// A SEQEXEC supplied by the caller is kept as is, and only a null one triggers the lookup.
		if (vo.asBigDecimal("SEQEXEC") == null) {
			NativeSql queryMaxSeq = new NativeSql(event.getJdbcWrapper());

			queryMaxSeq.appendSql(" SELECT ");
			queryMaxSeq.appendSql("     MAX(TRN.SEQEXEC) ");
			queryMaxSeq.appendSql(" FROM ");
			queryMaxSeq.appendSql("     TGFTRN TRN ");
			queryMaxSeq.appendSql("     INNER JOIN TGFRNG RNG ON (RNG.NURNG = TRN.NURNG) ");
			queryMaxSeq.appendSql(" WHERE ");
			queryMaxSeq.appendSql("     TRN.CODTIPOPER = :CODTIPOPER AND ");
			queryMaxSeq.appendSql("     RNG.ONDE = (SELECT ONDE FROM TGFRNG R1 WHERE R1.NURNG = TRN.NURNG) AND ");
			queryMaxSeq.appendSql("     RNG.QUANDO = (SELECT QUANDO FROM TGFRNG R2 WHERE R2.NURNG = TRN.NURNG) ");
			queryMaxSeq.setNamedParameter("NURNG", vo.getProperty("NURNG"));
			queryMaxSeq.setNamedParameter("CODTIPOPER", vo.getProperty("CODTIPOPER"));

			ResultSet rs = queryMaxSeq.executeQuery();
			// When nothing matches, MAX still returns one row holding SQL NULL and getInt reads
			// that as 0, so the first record gets 1. A maximum of 4 gives 5.
			int maxSeq = 0;

			if (rs.next()) {
				maxSeq = rs.getInt(1);
			}

			vo.setProperty("SEQEXEC", new BigDecimal(maxSeq + 1));
		}
	}
}
