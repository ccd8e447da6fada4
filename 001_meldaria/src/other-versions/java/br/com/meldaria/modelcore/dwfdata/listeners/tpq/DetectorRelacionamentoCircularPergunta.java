/*
 * Detects cycles among question dependencies in TPQDPD, where each row links a dependent
 * CODPERGDEP to a master CODPERGMESTRE. detectar() first rejects linking a question to itself. It
 * then walks upward from the proposed master, each time fetching the masters of the current
 * question. It fails if the walk reaches the proposed dependent. One prepared statement, built in
 * the constructor, serves every level of the walk.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DetectorRelacionamentoCircularPergunta {
    private BigDecimal codPergDep;
    private BigDecimal codPergMestre;
    private PreparedStatement pstm;

    /**
     * Prepares the lookup once. The statement is bound to the caller's JdbcWrapper and reused by
     * every recursive call.
     */
    public DetectorRelacionamentoCircularPergunta(BigDecimal codPergDep, BigDecimal codPergMestre, JdbcWrapper jdbc) throws Exception {
        this.pstm = jdbc.getPreparedStatement("SELECT CODPERGMESTRE FROM TPQDPD WHERE CODPERGDEP = ?");
        this.codPergDep = codPergDep;
        this.codPergMestre = codPergMestre;
    }

    /**
     * Entry point. The ids are compared by their int values.
     */
    public void detectar() throws Exception {
        if (this.codPergDep.intValue() == this.codPergMestre.intValue()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01154", new PersistenceException("Não é possível vincular uma pergunta a ela mesma."));
        } else {
            this.detectar(this.codPergMestre);
        }
    }

    /**
     * Works depth-first. Masters are collected into a list and the result set is closed before
     * recursing. Re-executing the shared statement would close a result set that is still open.
     */
    public void detectar(BigDecimal codPergMestre) throws Exception {
        ResultSet rs = null;
        Collection<BigDecimal> perguntas = new ArrayList();

        try {
            this.pstm.setBigDecimal(1, codPergMestre);
            rs = this.pstm.executeQuery();

            while(rs.next()) {
                BigDecimal codPerg = rs.getBigDecimal(1);
                if (codPerg.intValue() == this.codPergDep.intValue()) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Relacionamento inválido!\nA pergunta mestre é ");
                    // Uses the level to word the message. Linking dep 5 to master 3 with an
                    // existing row (dep 3, master 5) is found at the first level and reported as
                    // direct. With rows (dep 3, master 4) and (dep 4, master 5), it is found while
                    // visiting 4 and reported as indirect.
                    msg.append(codPergMestre.intValue() == this.codPergMestre.intValue() ? "dependente direta" : "indiretamente dependente");
                    msg.append(" desta pergunta.");
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01155", new PersistenceException(msg.toString()));
                }

                perguntas.add(codPerg);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

        Iterator iterator = perguntas.iterator();

        while(iterator.hasNext()) {
            BigDecimal codPerg = (BigDecimal)iterator.next();
            this.detectar(codPerg);
        }

    }
}
