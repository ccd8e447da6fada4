/*
 * Produces the next SEQUENCIA key for a TGFFRE row and records the elapsed time under
 * AcertoFrete.SEQUENCIA. On database type 0 it draws from the SEQ_TGFFRE_SEQUENCIA sequence. On
 * other types it takes the highest SEQUENCIA stored for the same NUACERTO and adds one.
 */
package br.com.meldaria.modelcore.dwfdata.keygen.tgf;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AcertoFreteKeyGen implements KeyGenerator {

	@Override
	public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
		Object result = null;
		try {
			JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();
			long start = System.currentTimeMillis();
			if (event.getEntityDAO().getDatabaseType() == 0) {
				PreparedStatement pstm = jdbc.getPreparedStatement("SELECT SEQ_TGFFRE_SEQUENCIA.NEXTVAL FROM DUAL");
				ResultSet rset = pstm.executeQuery();
				// An empty sequence result becomes a PersistenceException rather than a null key.
				if (rset.next()) {
					result = rset.getBigDecimal(1);
				} else {
					throw new PersistenceException("Sequência 'SEQ_TGFFRE_SEQUENCIA' não retornou resultado.");
				}
				pstm.close();
			} else {
				DynamicVO vo = (DynamicVO) event.getVo();

				// The named lock is taken before the maximum is read, so callers using the same
				// lock name do not compute the same next number at once.
				TXLock.getSingleton().lockResource("AcertoFrete.SEQUENCIA");
				PreparedStatement pstm = jdbc.getPreparedStatement("SELECT MAX(SEQUENCIA) FROM TGFFRE WHERE NUACERTO = ?");
				pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("NUACERTO"));

				ResultSet rset = pstm.executeQuery();
				int proximo = 0;
				if (rset.next()) {
					// MAX over no rows gives one row holding NULL, which getInt reads as 0, so the
					// first SEQUENCIA of an acerto is 1. A stored maximum of 4 gives 5.
					proximo = rset.getInt(1);
				}

				result = BigDecimalUtil.valueOf(proximo + 1);
				pstm.close();

			}
			DatabaseStats.get().regKeyGenCall("AcertoFrete.SEQUENCIA", System.currentTimeMillis() - start);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}

		return result;
	}

}
