/*
 * Supplies per-entity persistence settings from TSIPAR rows stored under CODUSU 0. USESTPQUERY
 * decides whether queries use a stored procedure. USESMALLINT decides whether the DAO validates
 * integers. Entities whose main table name starts with TDD or TRD, or equals TSIRFE, count as
 * isDataDictionary. Their DAO is left unconfigured and they are not reloaded after writes.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.core.EntityConfigurationProvider;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityMetaData;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class EntityConfigurationProviderImpl implements EntityConfigurationProvider {
	
  /**
   * True only when the row exists and LOGICO is exactly "S"; a missing row, any other value or any
   * exception gives false.
   */
  public boolean useStoredProcedureToQuery(Connection connection, EntityMetaData entity) {
    try {
      PreparedStatement pstm = connection.prepareStatement("SELECT LOGICO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = ?");
      pstm.setString(1, "USESTPQUERY");
      pstm.setBigDecimal(2, BigDecimal.ZERO);
      
      ResultSet rset = pstm.executeQuery();
      if (rset.next() == false)
        return false;
      
      return "S".equals(rset.getString(1));
    } catch (Exception ex) {
      return false;
    }
  }
  
  private boolean isDataDictionary(Connection connection, EntityMetaData entity) {
    String tableName = entity.getEntityObject(entity.getMainObject()).getTable();
    // Prefixes match any suffix, for example "TDDCAM", while "TSIRFE" must match whole, so
    // "TSIRFEX" does not count.
    return tableName.startsWith("TDD") || tableName.startsWith("TRD") || "TSIRFE".equals(tableName);
  }
  
  public boolean reloadEntityAfterWrite(Connection connection, EntityMetaData entity) {
    return !isDataDictionary(connection, entity);
  }
  
  public void configureDAO(Connection connection, EntityDAO entityDAO) {
    if (isDataDictionary(connection, entityDAO.getEntity())) return;
    try {
      PreparedStatement pstm = connection.prepareStatement("SELECT LOGICO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = ?");
      pstm.setString(1, "USESMALLINT");
      pstm.setBigDecimal(2, BigDecimal.ZERO);
      
      ResultSet rset = pstm.executeQuery();
      // With no row, or on any exception, the DAO keeps whatever validateInteger setting it
      // already had.
      if (rset.next()) {
        entityDAO.setValidateInteger("S".equals(rset.getString(1)));
      }
    } catch (Exception ex) {
      
    }
  }
}
