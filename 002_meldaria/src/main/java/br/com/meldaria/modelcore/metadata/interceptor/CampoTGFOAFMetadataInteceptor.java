/*
 * Fills a field's option list with the columns that TDDCAM records for table TGFFIN, sorted by
 * column name. Each option's value is the column name, and its label is the description followed
 * by the name in parentheses, so a NOMECAMPO of ABC with the description Desc becomes "Desc
 * (ABC)".
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class CampoTGFOAFMetadataInteceptor
  implements FieldMetadataInterceptor
{
  public void interceptMetadata(FieldMetadata field)
    throws Exception
  {
    JdbcWrapper jdbc = 
      EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    // The session is opened before the try block, and the finally block always closes it, along
    // with the result set, whether the loop completes or throws.
    jdbc.openSession();

    ResultSet rset = null;
    try {
      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT NOMECAMPO, DESCRCAMPO ");
      sql.appendSql("FROM TDDCAM ");
      sql.appendSql("WHERE NOMETAB = 'TGFFIN' ");
      sql.appendSql("ORDER BY NOMECAMPO");
      rset = sql.executeQuery();
      while (rset.next())
        field.addOption(rset.getString("NOMECAMPO"), 
          rset.getString("DESCRCAMPO") + " (" + rset.getString("NOMECAMPO") + ")");
    }
    finally
    {
      JdbcUtils.closeResultSet(rset);
      JdbcWrapper.closeSession(jdbc);
    }
  }
}
