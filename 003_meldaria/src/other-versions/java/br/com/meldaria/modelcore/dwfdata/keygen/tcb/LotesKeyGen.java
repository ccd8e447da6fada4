/*
 * Assigns the NUMLOTE of an accounting lot for a company, choosing the mode from NUMLOTESAUT in
 * the company's TCBEMP row. "M", which is also the default when no row exists, means the caller
 * must supply NUMLOTE. Any other series draws the number from a TGFNUM counter row keyed by table
 * name, company and series. That row is read with FOR UPDATE on dialect 0 and rewritten by a
 * value-preserving UPDATE elsewhere. The number is then advanced, passed through
 * TgfNumKeyGen.verificaBuracosNumeracao against existing TCBLOT lots, and written back by
 * updateUltimoCodigo through the same open result set.
 */
package br.com.meldaria.modelcore.dwfdata.keygen.tcb;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.commons.lang.time.DateFormatUtils;

public class LotesKeyGen implements KeyGenerator {
    public LotesKeyGen() {
    }

    public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper conn = null;
        BigDecimal result = null;

        try {
            // Uses its own Jape session and, below, its own JdbcWrapper from the DWF facade rather
            // than the event's; the finally block closes both whether or not a key was produced.
            hnd = JapeSession.open();
            DynamicVO vo = (DynamicVO)event.getVo();
            BigDecimal numLote = (BigDecimal)vo.getProperty("NUMLOTE");
            BigDecimal codEmpresa = (BigDecimal)vo.getProperty("CODEMP");
            // A null or negative company is rejected; zero passes this check.
            if (codEmpresa == null || codEmpresa.compareTo(BigDecimal.ZERO) < 0) {
                throw new Exception("É necessário informar uma empresa.");
            }

            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            conn.openSession();
            long start = System.currentTimeMillis();
            PreparedStatement pstmPrefContab = conn.getPreparedStatement("SELECT * FROM TCBEMP WHERE CODEMP = ?");
            pstmPrefContab.setBigDecimal(1, codEmpresa);
            ResultSet rsetPrefContab = pstmPrefContab.executeQuery();
            String serie = "M";
            if (rsetPrefContab.next()) {
                serie = rsetPrefContab.getString("NUMLOTESAUT");
            }

            ResultSet rsetTgfNum = null;
            PreparedStatement pstmTgfNum = null;
            if (!"M".equals(serie)) {
                String strTabela;
                // Series "R" keeps one counter per period: ARQUIVO is "Lo" followed by
                // DTINICPERCTB formatted with DateUtil.DATA, with slashes removed. Every other
                // automatic series shares the TCBLOT counter.
                if (serie.equals("R")) {
                    String strData = DateUtil.dataFormat(rsetPrefContab.getDate("DTINICPERCTB"), DateUtil.DATA).replace("/", "");
                    strTabela = "Lo" + strData;
                } else {
                    strTabela = "TCBLOT";
                }

                StringBuffer sql = new StringBuffer();
                sql.append("SELECT T.ULTCOD, T.SERIE, T.AUTOMATICO FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ? AND SERIE = ?");
                boolean ehOracle = conn.getDialect() == 0;
                if (ehOracle) {
                    sql.append(" FOR UPDATE");
                }

                // The result set stays open until updateUltimoCodigo, whose dialect-0 branch
                // writes the new value back with updateRow on it, so this statement must yield an
                // updatable row.
                pstmTgfNum = conn.getPreparedStatement(sql.toString(), 1005, 1008);
                pstmTgfNum.setString(1, strTabela);
                pstmTgfNum.setBigDecimal(2, codEmpresa);
                pstmTgfNum.setString(3, serie);
                rsetTgfNum = pstmTgfNum.executeQuery();
                // On the first use for this table, company and series, a counter row is inserted
                // with ULTCOD 0. The same query then runs again, so the first number proposed is
                // 1.
                if (!rsetTgfNum.next()) {
                    rsetTgfNum.close();
                    StringBuilder queryTfpNum = new StringBuilder();
                    queryTfpNum.append("INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD, ULTNOTATALAO, TIPOIMPRESSORA) ");
                    queryTfpNum.append("VALUES (?, ?, ?, 0, 32767, '1')");
                    PreparedStatement pstmInsTfpNum = conn.getPreparedStatement(queryTfpNum.toString());
                    pstmInsTfpNum.setString(1, strTabela);
                    pstmInsTfpNum.setBigDecimal(2, codEmpresa);
                    pstmInsTfpNum.setString(3, serie);
                    pstmInsTfpNum.executeUpdate();
                    pstmInsTfpNum.close();
                    rsetTgfNum = pstmTgfNum.executeQuery();
                    if (!rsetTgfNum.next()) {
                        throw new Exception("Não foi possivel iniciar a TGFNUM para 'TCBLOT'");
                    }
                } else if (!ehOracle) {
                    // Without FOR UPDATE on these dialects, the existing row is rewritten with its
                    // own ULTCOD. This leaves the number unchanged but makes the row one of this
                    // transaction's writes before it is advanced.
                    PreparedStatement pstmUpdVazio = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
                    pstmUpdVazio.setString(1, strTabela);
                    pstmUpdVazio.setBigDecimal(2, codEmpresa);
                    pstmUpdVazio.setString(3, rsetPrefContab.getString("NUMLOTESAUT"));
                    pstmUpdVazio.executeUpdate();
                    pstmUpdVazio.close();
                }

                // ULTCOD is the last number handed out, so the candidate is that value plus one;
                // ULTCOD 41 proposes 42.
                int ultimo = rsetTgfNum.getInt(1);
                StringBuffer sqlBuf = new StringBuffer();
                if (ehOracle) {
                    // Both dialect variants list at most 100 distinct non-null NUMLOTE values for
                    // this company, at or above the candidate, in ascending order. Series "R" also
                    // matches the lot's REFERENCIA written as dd/MM/yyyy. The ? is left unbound
                    // here and the statement goes to verificaBuracosNumeracao together with the
                    // candidate.
                    sqlBuf.append("SELECT * ");
                    sqlBuf.append("  FROM (SELECT DISTINCT NUMLOTE");
                    sqlBuf.append("        FROM TCBLOT");
                    sqlBuf.append("        WHERE NUMLOTE IS NOT NULL AND NUMLOTE >= ?");
                    sqlBuf.append("              AND CODEMP = ").append(codEmpresa);
                    if ("R".equals(serie)) {
                        Timestamp dataReferencia = vo.asTimestamp("REFERENCIA");
                        sqlBuf.append("\t  \t\t AND REFERENCIA = '").append(DateFormatUtils.format(dataReferencia.getTime(), "dd/MM/yyyy")).append("'");
                    }

                    sqlBuf.append("               ORDER BY 1)");
                    sqlBuf.append("  WHERE ROWNUM <= 100");
                } else {
                    sqlBuf.append("SELECT DISTINCT TOP 100 NUMLOTE FROM TCBLOT ");
                    sqlBuf.append(" WHERE NUMLOTE IS NOT NULL");
                    sqlBuf.append("\t\t  AND NUMLOTE >= ? ");
                    sqlBuf.append("\t\t  AND CODEMP = ").append(codEmpresa);
                    if ("R".equals(serie)) {
                        Timestamp dataReferencia = vo.asTimestamp("REFERENCIA");
                        sqlBuf.append("\t  AND REFERENCIA = '").append(DateFormatUtils.format(dataReferencia.getTime(), "dd/MM/yyyy")).append("'");
                    }

                    sqlBuf.append(" ORDER BY 1");
                }

                PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());
                ++ultimo;
                // The helper's return value replaces the candidate and becomes both the new ULTCOD
                // and the returned key.
                ultimo = TgfNumKeyGen.verificaBuracosNumeracao(ultimo, pstmConfere);
                pstmConfere.close();
                updateUltimoCodigo(conn, pstmTgfNum, rsetTgfNum, ultimo, codEmpresa, ehOracle);
                result = BigDecimal.valueOf((long)ultimo);
            } else {
                // In manual mode the number must come from the caller and is returned unchanged.
                if (numLote == null) {
                    throw new PersistenceException("O número do lote deve ser informado.");
                }

                result = numLote;
            }

            if (pstmPrefContab != null) {
                pstmPrefContab.close();
            }

            if (rsetPrefContab != null) {
                rsetPrefContab.close();
            }

            if (rsetTgfNum != null) {
                rsetTgfNum.close();
            }

            if (pstmTgfNum != null) {
                pstmTgfNum.close();
            }

            // Timing starts after the session opens, so it covers only the queries and the counter
            // update.
            DatabaseStats.get().regKeyGenCall("LOTE_CONTABILIDADE", System.currentTimeMillis() - start);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(conn);
            JapeSession.close(hnd);
        }

        return result;
    }

    /**
     * Writes the chosen number back to the counter that generateKey read. On dialect 0 it sets
     * column 1 (ULTCOD) of the current row in the still-open result set and calls updateRow.
     * Elsewhere it runs a separate UPDATE filtered by ARQUIVO 'TCBLOT', the company, and the SERIE
     * read from that row.
     */
    private void updateUltimoCodigo(JdbcWrapper conn, PreparedStatement pstm, ResultSet rset, int ultimo, BigDecimal codEmpresa, boolean ehOracle) throws Exception {
        if (ehOracle) {
            // Removes any row limit on the statement before the positioned update; JDBC treats 0
            // as no limit.
            pstm.setMaxRows(0);
            rset.updateInt(1, ultimo);
            rset.updateRow();
        } else {
            PreparedStatement updPstm = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = 'TCBLOT' AND CODEMP = ? AND SERIE = ?");
            updPstm.setInt(1, ultimo);
            updPstm.setBigDecimal(2, codEmpresa);
            updPstm.setString(3, rset.getString("SERIE"));
            updPstm.executeUpdate();
            updPstm.close();
        }

    }
}
