/*
 * Computes the next asset code for a product and returns it as a String. It runs the external
 * queUltimoCodigo.sql, loaded relative to LoaderKeyGenTCI, with the product's CODPROD and adds one
 * to the last code found.
 */
package br.com.meldaria.modelcore.dwfdata.keygen.tci;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.tci.sql.LoaderKeyGenTCI;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class CodigoBemKeyGen implements KeyGenerator {

	@Override
	public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		BigDecimal result = null;
		BigDecimal codProd = BigDecimal.ZERO;
		NativeSql queUltimoCodigo = null;
		ResultSet rQueUltimoCodigo = null;
		try {
			hnd = JapeSession.open();
			jdbc = event.getJdbcWrapper();
			DynamicVO vo = (DynamicVO) event.getVo();
			codProd = vo.asBigDecimal("CODPROD");
			// A null or negative CODPROD stops generation; zero is accepted.
			if (codProd == null || codProd.compareTo(BigDecimal.ZERO) < 0) {
				throw new Exception("É necessário informar um Produto.");
			}

			queUltimoCodigo = new NativeSql(jdbc);

			queUltimoCodigo.loadSql(LoaderKeyGenTCI.class, "queUltimoCodigo.sql");
			// The SQL file holds tagged sections, and database type decides which tag goes to
			// removeSQLComment and which to removeSQLBlock: type 0 passes ORACLE to the first,
			// others pass SQL.
			if (event.getEntityDAO().getDatabaseType() == 0) {
				queUltimoCodigo.removeSQLComment("ORACLE");
				queUltimoCodigo.removeSQLBlock("SQL");
			} else {
				queUltimoCodigo.removeSQLComment("SQL");
				queUltimoCodigo.removeSQLBlock("ORACLE");
			}

			queUltimoCodigo.setNamedParameter("CODPROD", codProd);
			rQueUltimoCodigo = queUltimoCodigo.executeQuery();

			if (rQueUltimoCodigo.next()) {
				// A NULL ULTIMOCODIGO counts as zero, so 7 yields 8 and NULL yields 1, the same as
				// when no row comes back.
				result = BigDecimalUtil.getValueOrZero(rQueUltimoCodigo.getBigDecimal("ULTIMOCODIGO")).add(BigDecimal.ONE);
			} else {
				result = BigDecimal.ONE;
			}

		} catch (Exception e) {
			// Failures are printed here rather than rethrown, and the finally block still frees
			// the result set, the query and the session.
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rQueUltimoCodigo);
			NativeSql.releaseResources(queUltimoCodigo);
			JapeSession.close(hnd);
		}
		return result.toString();
	}
	

}
