/*
 * Collects the CHAVEREGISTRO values of a TGFNES node and of all its descendants in structure 4,
 * adding them to a collection the caller supplies. The constructor prepares two reusable
 * statements: one reads a node's own key, and the other lists its child NUNO values.
 * preencheCodigos runs the first statement and then the second, buffers the children, and recurses
 * depth-first into each one. Both statements are therefore shared across every level of the
 * recursion.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ClassificadoresProdutosHelper {
    
    /**
     * Reads the CHAVEREGISTRO of one node by (NUEST, NUNO), with its parameters rebound on each
     * call.
     */
    NativeSql sql1;
    /**
     * Lists the child NUNO values of a node within NUEST, and is reused at every recursion depth.
     */
    NativeSql sql2;
    /**
     * Bound as NUEST in both queries, so only nodes of structure 4 are read or descended into.
     */
    static final BigDecimal NU_ESTRUTURA_CLASSIFICADORES = BigDecimalUtil.valueOf(4L);
    
    public ClassificadoresProdutosHelper(JdbcWrapper jdbc) throws Exception
    {
        sql1 = new NativeSql(jdbc);
        sql1.setReuseStatements(true);
        sql1.appendSql(" SELECT");
        sql1.appendSql("	CHAVEREGISTRO");
        sql1.appendSql(" FROM");
        sql1.appendSql("	TGFNES");        
        sql1.appendSql(" WHERE");
        sql1.appendSql("	NUEST = ? AND");
        sql1.appendSql("	NUNO = ?");
        
        sql2 = new NativeSql(jdbc);
        sql2.setReuseStatements(true);
        sql2.appendSql(" SELECT");
        sql2.appendSql("	NUNO");
        sql2.appendSql(" FROM");
        sql2.appendSql("	TGFNES");        
        sql2.appendSql(" WHERE");
        sql2.appendSql("	NUEST = ? AND");
        sql2.appendSql("	NUNOPAI = ?");
    }
    /**
     * Order is depth-first: for root 10 with children 11 and 12, it adds 10's key, then all of
     * 11's subtree, then 12's subtree. A node with no key row adds nothing, but its children are
     * still searched.
     */
    public void preencheCodigos(BigDecimal codEstClassifi, Collection<BigDecimal> classificadores) throws Exception {
        // preenche o chaveregistro correspondente ao NUNO
        {
            sql1.cleanParameters();
            sql1.addParameter(NU_ESTRUTURA_CLASSIFICADORES);
            sql1.addParameter(codEstClassifi);
            ResultSet rs = sql1.executeQuery();
            // Only the first matching row is used, and no duplicate check is made, so a List
            // passed in keeps repeats.
            if (rs.next()) {
                classificadores.add(rs.getBigDecimal(1));
            }
            rs.close();
        }
        // chama recursivamente para os filhos
        {
            sql2.cleanParameters();
            sql2.addParameter(NU_ESTRUTURA_CLASSIFICADORES);
            sql2.addParameter(codEstClassifi);
            ResultSet rs = sql2.executeQuery();
            // Children are copied out and the result set is closed before recursing, because each
            // recursive call re-executes sql2 with new parameters.
            Collection c = new ArrayList();
            while (rs.next()) {
                c.add(rs.getBigDecimal(1));
            }
            rs.close();
            for (Iterator ite = c.iterator(); ite.hasNext();) {
                preencheCodigos((BigDecimal)ite.next(), classificadores);
            }
        }
    }
}
