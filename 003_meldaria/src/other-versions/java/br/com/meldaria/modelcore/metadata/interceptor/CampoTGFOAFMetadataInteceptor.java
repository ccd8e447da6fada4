/*
 * Fills a field's option list with every column that TDDCAM records for table TGFFIN, sorted by
 * column name. Each option's key is the column name, and its label is the description followed by
 * the name in parentheses, such as "Valor (VLR)" for name VLR and description Valor. The field's
 * options are filled from the database on every interception.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class CampoTGFOAFMetadataInteceptor implements FieldMetadataInterceptor {

	@Override
	public void interceptMetadata(FieldMetadata field) throws Exception {

		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		// The session is opened before the try block, so the finally block closes the result set
		// and the session whether or not the query fails.
		jdbc.openSession();

		ResultSet rset = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMECAMPO, DESCRCAMPO ");
			sql.appendSql("FROM TDDCAM ");
			sql.appendSql("WHERE NOMETAB = 'TGFFIN' ");
			sql.appendSql("ORDER BY NOMECAMPO");

			rset = sql.executeQuery();

			while (rset.next()) {
				// A null description is concatenated as the text "null" in front of the column
				// name.
				field.addOption(rset.getString("NOMECAMPO"), rset.getString("DESCRCAMPO") + " (" + rset.getString("NOMECAMPO") + ")");
			}

		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

	}

}
