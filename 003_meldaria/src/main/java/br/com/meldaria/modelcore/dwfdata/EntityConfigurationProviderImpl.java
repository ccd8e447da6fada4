/*
 * Answers per-entity configuration questions from the database: two flags are read from TSIPAR
 * rows for user code zero, and entities whose main table matches the data-dictionary name test are
 * excluded from reloading after writes and from DAO configuration.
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
    public boolean useStoredProcedureToQuery(Connection c, EntityMetaData metadata) {
        try {
            PreparedStatement pstm = c.prepareStatement("SELECT LOGICO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = ?");
            pstm.setString(1, "USESTPQUERY");
            pstm.setBigDecimal(2, BigDecimal.ZERO);

            ResultSet rset = pstm.executeQuery();

            // No matching row means false; otherwise only the exact value S enables
            // stored-procedure queries, and any exception also yields false.
            if (!rset.next()) {
                return false;
            }

            return "S".equals(rset.getString(1));
        } catch (Exception ex) {
        }
        return false;
    }

    private boolean isDataDictionary(Connection c, EntityMetaData metadata) {
        String tableName = metadata.getEntityObject(metadata.getMainObject()).getTable();

        // Table names are matched case-sensitively: for example TDDCAM, TRDXYZ or exactly TSIRFE
        // give true, while tddcam gives false.
        if ((tableName.startsWith("TDD")) || (tableName.startsWith("TRD")) || ("TSIRFE".equals(tableName)))
            return true;
        return false;
    }

    public boolean reloadEntityAfterWrite(Connection c, EntityMetaData metadata) {
        return !isDataDictionary(c, metadata);
    }

    public void configureDAO(Connection c, EntityDAO dao) {
        if (isDataDictionary(c, dao.getEntity())) {
            return;
        }
        try {
            PreparedStatement ps = c.prepareStatement("SELECT LOGICO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = ?");
            ps.setString(1, "USESMALLINT");
            ps.setBigDecimal(2, BigDecimal.ZERO);
            ResultSet rset = ps.executeQuery();

            // Without a row the DAO keeps its current setting; with one, integer validation is
            // enabled only for S.
            if (rset.next())
                dao.setValidateInteger("S".equals(rset.getString(1)));
        } catch (Exception ex) {
        }
    }
}
