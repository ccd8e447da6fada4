/*
 * Validates a change to a keyed parameter by refusing it once records already depend on the
 * current value. A static table maps each guarded parameter key to a table, a column and a
 * description. validate opens a JapeSession and a JDBC session, counts rows whose mapped column is
 * non-zero, and throws if any exist. Both sessions are closed in finally, whether the check
 * passed, failed or was skipped.
 */
package br.com.meldaria.modelcore.validator;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class MaskValidator implements ParamValidator {
    
    /**
     * Keys absent from this map skip the check entirely, so validate returns normally for them.
     */
    private static final Map<String, MascaraInfo> MASK_INFO_BY_PARAMS = new HashMap<String, MascaraInfo>();
    
    static {
        // Constructor order is (table, key, column, description), so CODGPROD is the column
        // counted and MASCGRUPRODUCAO lands in primaryKey.
        MASK_INFO_BY_PARAMS.put("mge.mascara.grupoproducaoproduto", new MascaraInfo("TGAGRU", "MASCGRUPRODUCAO", "CODGPROD", "Grupo de produção do produto"));
    }

    @Override
    public void validate(String key, Object oldValue, Object newValue) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            
            // The decision depends only on the key; oldValue and newValue are not consulted.
            MascaraInfo maskInfo = MASK_INFO_BY_PARAMS.get(key);
            
            if (maskInfo != null) {
                // For the mapped key this formats to SELECT COUNT(1) AS CONTADOR FROM TGAGRU WHERE
                // CODGPROD <> 0; a count of 1 or more rejects the change.
                String querySQL = "SELECT COUNT(1) AS CONTADOR FROM %s WHERE %s <> 0 ";
                PreparedStatement sql = jdbcWrapper.getPreparedStatement(String.format(querySQL, maskInfo.nomeTabela, maskInfo.nomeColuna));
                ResultSet rs = sql.executeQuery();
                if (rs.next()) {
                    if (rs.getInt(1) > 0) {
                        throw new Exception(String.format("Alteração proibida. Já foram cadastrados '%s' utilizando uma máscara configurada anteriormente.", maskInfo.descrEntidade));
                    }
                }
            }
        } finally {
            // Closing order mirrors opening: the JapeSession handle first, then the JDBC session,
            // which may still be null if setup failed.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

    }

    private static class MascaraInfo {
        
        String nomeTabela;
        String primaryKey;
        String descrEntidade;
        String nomeColuna;

        private MascaraInfo(String nomeTabela, String chave, String nomeColuna, String descrEntidade) {
            this.nomeTabela = nomeTabela;
            this.primaryKey = chave;
            this.descrEntidade = descrEntidade;
            this.nomeColuna = nomeColuna;
        }
        
    }
    
    
    
}
