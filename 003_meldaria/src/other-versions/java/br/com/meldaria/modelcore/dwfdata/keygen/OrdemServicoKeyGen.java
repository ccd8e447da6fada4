/*
 * Issues service-order numbers for TCSOSE from the TGFNUM counter row of the company set in
 * parameter os.empresa.numeracao. generateKey locks and reads that row, creating it at ULTCOD 0
 * when missing, then follows its AUTOMATICO flag. Automatic mode takes the next free number above
 * ULTCOD; manual mode uses the NUMOS already on the record, or counts down below ULTCOD when
 * negative numbering is enabled. updateUltimoCodigo writes the new counter back through the locked
 * row on Oracle or by a separate UPDATE elsewhere.
 */
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * KeyGen específico para controle da numeração de Ordem de Serviço
 */
public class OrdemServicoKeyGen implements KeyGenerator {

    /**
     * Runs inside its own JapeSession and connection session, both closed in finally; any
     * exception surfaces through PersistenceException.throwMe.
     */
    @Override
    public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper conn = null;
        BigDecimal result = null;

        try {
            hnd = JapeSession.open();

            long start = System.currentTimeMillis();

            DynamicVO vo = (DynamicVO) event.getVo();
            BigDecimal numOs = (BigDecimal) vo.getProperty("NUMOS");

            BigDecimal codEmpresa = (BigDecimal) MGECoreParameter.getParameter("os.empresa.numeracao");
            boolean numeracaoNegativa = ((Boolean) MGECoreParameter.getParameter("os.numeracao.negativa")).booleanValue();

            conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            conn.openSession();

            StringBuffer sql = new StringBuffer();
            sql.append("SELECT T.ULTCOD, T.SERIE, T.AUTOMATICO FROM TGFNUM T WHERE T.ARQUIVO = 'TCSOSE' AND T.CODEMP = ?");
            // dialeto 0: Oracle
            boolean ehOracle = conn.getDialect() == 0;
            // Oracle locks the counter row at read time so concurrent callers wait; the
            // scrollable, updatable result set lets updateUltimoCodigo write through it.
            if (ehOracle) {
                sql.append(" FOR UPDATE");
            }

            PreparedStatement pstm = conn.getPreparedStatement(sql.toString(), ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            pstm.setBigDecimal(1, codEmpresa);
            ResultSet rset = pstm.executeQuery();

            // Missing counter: insert one at 0 and re-run the same locked query, failing if the
            // row still cannot be read.
            if (!rset.next()) {
                rset.close();

                PreparedStatement pstmInsTfpNum = conn.getPreparedStatement("INSERT INTO TGFNUM (ARQUIVO, CODEMP, ULTCOD) VALUES ('TCSOSE', " + codEmpresa + ", 0)");
                pstmInsTfpNum.executeUpdate();
                pstmInsTfpNum.close();

                rset = pstm.executeQuery();
                if (!rset.next()) {
                    throw new Exception("Não foi possivel iniciar a TGFNUM para '" + "TCSOSE" + "'");
                }
            } else if (!ehOracle) {
                // Other dialects get no FOR UPDATE, so this no-op write (ULTCOD+1-1 equals ULTCOD)
                // makes the transaction hold the row before the counter is used.
                PreparedStatement pstmUpdVazio = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = 'TCSOSE' AND CODEMP = ? AND SERIE = ?");
                pstmUpdVazio.setBigDecimal(1, codEmpresa);
                pstmUpdVazio.setString(2, rset.getString("SERIE"));
                pstmUpdVazio.executeUpdate();
                pstmUpdVazio.close();
            }

            int ultimo = rset.getInt(1);
            boolean numeracaoAutomatica = "S".equals(rset.getString("AUTOMATICO")) ? true : false;

            if (numeracaoAutomatica) {
                // Verificação de números em uso.
                StringBuffer sqlBuf = new StringBuffer();

                if (ehOracle) {
                    sqlBuf.append("SELECT * FROM (SELECT DISTINCT NUMOS FROM TCSOSE WHERE NUMOS IS NOT NULL AND NUMOS >= ? ORDER BY 1) WHERE ROWNUM <= 100");
                } else {
                    sqlBuf.append("SELECT DISTINCT TOP 100 NUMOS FROM TCSOSE WHERE NUMOS IS NOT NULL AND NUMOS >= ? ORDER BY 1");
                }
                PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());

                // The candidate is one past the stored counter; it and a lookup of up to 100 used
                // NUMOS values from it upward go to TgfNumKeyGen.verificaBuracosNumeracao, whose
                // result is both saved and returned.
                ultimo++;
                ultimo = TgfNumKeyGen.verificaBuracosNumeracao(ultimo, pstmConfere);
                pstmConfere.close();

                updateUltimoCodigo(conn, pstm, rset, ultimo, codEmpresa, ehOracle);
                result = BigDecimal.valueOf(ultimo);
            } else if (numOs == null) {
                if (!numeracaoNegativa) {
                    throw new PersistenceException("O número da Ordem de Serviço deve ser informado.");
                } else {
                    updateUltimoCodigo(conn, pstm, rset, ultimo - 1, codEmpresa, ehOracle);
                    result = BigDecimalUtil.valueOf(ultimo - 1);
                }
            } else {
                // A supplied number is returned as is and the counter is left untouched; negative
                // values are refused only when negative numbering is on.
                if (numeracaoNegativa && numOs.intValue() < 0) {
                    throw new PersistenceException("Numeração de Ordem de Serviço manual não pode ser menor que zero nesta configuração.");
                } else {
                    result = numOs;
                }
            }

            rset.close();
            pstm.close();
            DatabaseStats.get().regKeyGenCall("TCSOSE", System.currentTimeMillis() - start);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(conn);
            JapeSession.close(hnd);
        }

        return result;
    }

    /**
     * Método que atualiza a tabela 'TGFNUM' com a nova numeração utilizada.
     */
    private void updateUltimoCodigo(JdbcWrapper conn, PreparedStatement pstm, ResultSet rset, int ultimo, BigDecimal codEmpresa, boolean ehOracle) throws Exception {
        // On Oracle the row fetched FOR UPDATE is rewritten in place after clearing any row limit
        // on the statement; elsewhere an UPDATE keyed by company and the row's SERIE sets ULTCOD.
        if (ehOracle) {
            pstm.setMaxRows(0);
            rset.updateInt(1, ultimo);
            rset.updateRow();
        } else {
            PreparedStatement updPstm = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = 'TCSOSE' AND CODEMP = ? AND SERIE = ?");

            updPstm.setInt(1, ultimo);
            updPstm.setBigDecimal(2, codEmpresa);
            updPstm.setString(3, rset.getString("SERIE"));

            updPstm.executeUpdate();
            updPstm.close();
        }
    }
}
