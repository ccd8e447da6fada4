/*
 * Looks up price-table codes in TGFPPT for a codTipOper, narrowed by an optional Tipo, company and
 * project. getTabelaPrecoPelaTop runs one ranked query built from the instance fields and returns
 * the first CODTAB or null. getTabelasPrecoPorTipo reuses one instance for S, P and no type.
 * topTemTabelaDePreco checks the enabling parameters and whether any rule exists for the code.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class PrecificadorTopHelper {

    private BigDecimal codTipOper;
    private BigDecimal codEmp;
    private Tipo tipo;
    private BigDecimal codProj;

    public PrecificadorTopHelper(BigDecimal codTipOper) {
        this.codTipOper = codTipOper;
    }

    public BigDecimal getCodTipOper() {
        return codTipOper;
    }

    public void setCodTipOper(BigDecimal codTipOper) {
        this.codTipOper = codTipOper;
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public Tipo getTipo() {
        return tipo;
    }

    public void setTipo(Tipo tipo) {
        this.tipo = tipo;
    }

    public BigDecimal getCodProj() {
        return codProj;
    }

    public void setCodProj(BigDecimal codProj) {
        this.codProj = codProj;
    }

    public BigDecimal getTabelaPrecoPelaTop() throws Exception {
        // Fails before opening any session, registering code CORE_E03394 and then throwing.
        if (codTipOper == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03394", new IllegalArgumentException(" [Precificação pela TOP] Informe o código da TOP!"));
        }

        BigDecimal codTab = null;

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            // a ordenação prioriza as regras com tipo, empresa e projeto exatos sobre as genéricas
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql("   CODTAB ,");
            // Each CASE turns a match into 0 and anything else into 1, and ORDER BY 2,3,4 ranks
            // type first, then company, then project. With TIPO P, CODEMP 1 and no project, a rule
            // of type P for any company scores 0,1,1. It beats an A rule for company 1 at 1,0,1.
            sql.appendSql("   (CASE WHEN TIPO = :TIPO THEN 0 ELSE 1 END) AS TIPO,");
            sql.appendSql("   (CASE WHEN CODEMP = :CODEMP THEN 0 ELSE 1 END) AS CODEMP,");
            sql.appendSql("   (CASE WHEN CODPROJ = :CODPROJ THEN 0 ELSE 1 END) AS CODPROJ");
            sql.appendSql(" FROM  ");
            sql.appendSql("   TGFPPT ");
            sql.appendSql(" WHERE ");
            sql.appendSql("   CODTIPOPER =  :CODTIPOPER ");
            // A null parameter compares as unknown in SQL. With no Tipo, only TIPO 'A' rules
            // qualify, and a null company or project keeps only rules whose column is null.
            sql.appendSql("   AND (TIPO = 'A' OR TIPO = :TIPO) ");
            sql.appendSql("   AND (CODPROJ IS NULL OR CODPROJ = :CODPROJ) ");
            sql.appendSql("   AND (CODEMP IS NULL OR CODEMP = :CODEMP) ");
            sql.appendSql("   ORDER BY 2,3,4 ");
            
            sql.setNamedParameter("CODTIPOPER", codTipOper);
            if (tipo == null) {
            	sql.setNamedParameter("TIPO", null);
            } else {
            	sql.setNamedParameter("TIPO", tipo.getValue());
            }
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPROJ", codProj);

            ResultSet rs = sql.executeQuery();
            // Only the top-ranked row is read; when nothing matches, codTab stays null.
            if (rs.next()) {
                codTab = rs.getBigDecimal("CODTAB");
            }
            rs.close();

        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }

        return codTab;
    }

    public static boolean topTemTabelaDePreco(BigDecimal codTipOper) throws Exception {
        JdbcWrapper jdbc = null;
        boolean result = false;
        try {
            // Defaults to false, so the PDV web parameter counts only when the session sets this
            // property.
            boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
            boolean usaPrecificacaoTop = MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top") || (isFromPDVWeb && MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top.pdvweb"));
            // Returns false without opening a connection when neither parameter enables the
            // feature.
            if (!usaPrecificacaoTop) {
                return result;
            }

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) FROM TGFPPT WHERE CODTIPOPER = :CODTIPOPER");
            sql.setNamedParameter("CODTIPOPER", codTipOper);
            ResultSet rset = sql.executeQuery();
            // True only when the count row exists and is positive; the count ignores Tipo, company
            // and project.
            result = rset.next() && (rset.getInt(1) > 0);
            rset.close();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return result;
    }

    /**
     * Keys S, P and A hold the results for SERVICO, PRODUTO and a null Tipo. A value is null where
     * no rule matches, and all three lookups share company and project.
     */
    public static Map<String, BigDecimal> getTabelasPrecoPorTipo(BigDecimal codTipOper, BigDecimal codEmp, BigDecimal codProj) throws Exception {
        PrecificadorTopHelper ppt = new PrecificadorTopHelper(codTipOper);
        ppt.setCodEmp(codEmp);
        ppt.setCodProj(codProj);

        Map<String, BigDecimal> tabelas = new HashMap<String, BigDecimal>();


        ppt.setTipo(Tipo.SERVICO);
        tabelas.put("S", ppt.getTabelaPrecoPelaTop());

        ppt.setTipo(Tipo.PRODUTO);
        tabelas.put("P", ppt.getTabelaPrecoPelaTop());

        ppt.setTipo(null);
        tabelas.put("A", ppt.getTabelaPrecoPelaTop());

        return tabelas;
    }

    public enum Tipo {
        SERVICO("S"), PRODUTO("P");

        private String value;

        Tipo(String value) {
            this.value = value;
        }

        /**
         * Overloads equals, comparing the stored letter with a String; equals(Object) still uses
         * the enum's identity.
         */
        public boolean equals(String tipo) {
            return value.equals(tipo);
        }

        public String getValue() {
            return value;
        }
    }
}
