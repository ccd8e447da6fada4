/*
 * Assigns per-company sequential keys to any entity whose table has a CODEMP column, keeping the
 * last number in the TGFNUM row whose ARQUIVO is the table name. generateKey locks or creates that
 * counter row, then walks the company's existing keys upward from ULTCOD+1 in batches of up to 100
 * until it reaches an unused value. It writes that value back as ULTCOD and returns it. The key
 * column comes from the entity's key generator metadata.
 */
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TgfNumCompostaKeyGen implements KeyGenerator {

    /**
     * Uses the event's own connection rather than fetching a new one; any exception is rethrown
     * via PersistenceException.throwMe.
     */
    @Override
    public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
        BigDecimal result = null;
        DynamicVO vo = (DynamicVO) event.getVo();

        try {
            JdbcWrapper conn = event.getJdbcWrapper();
            conn.openSession();
            long start = System.currentTimeMillis();

            String tableName = event.getEntityDAO().getEntity().getEntityObject(event.getEntityDAO().getEntity().getMainObject()).getTable();

            // Numbering is per company, so a missing CODEMP property or a null value stops here.
            if (!vo.containsProperty("CODEMP")) {
                throw new PersistenceException("Erro interno: Tabela '" + tableName + "' não possui coluna CODEMP, não pode ser numerada por TgfNumCompostaKeyGen.");
            }

            BigDecimal codEmpresa = vo.asBigDecimal("CODEMP");
            if (codEmpresa == null) {
                throw new PersistenceException("Código da Empresa não informado");
            }

            StringBuffer sql = new StringBuffer();
            sql.append("SELECT T.ULTCOD, T.SERIE FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ?");
            // dialeto 0: Oracle
            boolean ehOracle = conn.getDialect() == 0;
            // Oracle locks the counter row when it is read; the scrollable, updatable result set
            // is later used to write ULTCOD in place.
            if (ehOracle) {
                sql.append(" FOR UPDATE");
            }

            PreparedStatement pstm = conn.getPreparedStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            pstm.setString(1, tableName);
            pstm.setBigDecimal(2, codEmpresa);
            ResultSet rset = pstm.executeQuery();

            // No counter yet for this table and company: create it at 0 and re-read it under the
            // same lock.
            if (!rset.next()) {
                rset.close();

                PreparedStatement pstmInsTfpNum = conn.getPreparedStatement("INSERT INTO TGFNUM (ARQUIVO, CODEMP, ULTCOD) VALUES ('" + tableName + "', " + codEmpresa + ", 0)");
                pstmInsTfpNum.executeUpdate();
                pstmInsTfpNum.close();

                rset = pstm.executeQuery();
                if (!rset.next()) {
                    throw new Exception("Não foi possivel iniciar a TGFNUM para '" + tableName + "'");
                }
            } else if (!ehOracle) {
                // No-op write (ULTCOD+1-1) that takes a write lock on the counter row for dialects
                // without FOR UPDATE.
                PreparedStatement pstmUpdVazio = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
                pstmUpdVazio.setString(1, tableName);
                pstmUpdVazio.setBigDecimal(2, codEmpresa);
                pstmUpdVazio.setString(3, rset.getString("SERIE"));
                pstmUpdVazio.executeUpdate();
                pstmUpdVazio.close();
            }

            int ultimo = rset.getInt(1);
            StringBuffer sqlBuf = new StringBuffer();
            EntityKeyGenerator entityKeyGen = event.getEntityDAO().getEntity().getEntityKey().getKeyGenerator();

            // Fetches up to 100 existing keys of this company at or above the candidate, sorted
            // ascending.
            if (ehOracle) {
                sqlBuf.append("SELECT ").append(entityKeyGen.getKeyMember()).append(" FROM ").append(tableName).append(" WHERE ").append("CODEMP = ? AND ").append(entityKeyGen.getKeyMember())
                        .append(" >= ? AND ROWNUM <= 100 ORDER BY 1");
            } else {
                sqlBuf.append("SELECT TOP 100 ").append(entityKeyGen.getKeyMember()).append(" FROM ").append(tableName).append(" WHERE ").append("CODEMP = ? AND ").append(entityKeyGen.getKeyMember())
                        .append(" >= ? ORDER BY 1");
            }

            PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());
            // Removes any row limit so the counter row can be updated through rset.
            pstm.setMaxRows(0);
            ultimo++;
            // Each pass re-queries from the current candidate, and an empty batch means the
            // candidate is free. Within a batch the candidate advances while rows match it, and
            // the first mismatch leaves it on a gap. Example: ULTCOD 10 with keys 11, 12, 14 gives
            // candidates 11, 12, 13, and 14 ≠ 13 ends at 13.
            l1:

            while (true) {
                pstmConfere.setInt(1, codEmpresa.intValue());
                pstmConfere.setInt(2, ultimo);

                ResultSet rsetConfere = pstmConfere.executeQuery();
                if (!rsetConfere.next()) {
                    break;
                }

                do {
                    if (rsetConfere.getInt(1) != ultimo) {
                        break l1;
                    }

                    ++ultimo;
                } while (rsetConfere.next());

                rsetConfere.close();
            }

            pstmConfere.close();
            // The chosen key becomes the new ULTCOD, so the next call starts searching just above
            // it.
            if (ehOracle) {
                rset.updateInt(1, ultimo);
                rset.updateRow();
            } else {
                PreparedStatement updPstm = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
                updPstm.setInt(1, ultimo);
                updPstm.setString(2, tableName);
                updPstm.setBigDecimal(3, codEmpresa);
                updPstm.setString(4, rset.getString("SERIE"));
                updPstm.executeUpdate();
                updPstm.close();
            }

            rset.close();
            pstm.close();
            result = new BigDecimal(ultimo);
            DatabaseStats.get().regKeyGenCall(tableName, System.currentTimeMillis() - start);
            return result;
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }
        return result;
    }
}
