/*
 * Builds the bank-balance card for the current user. It reads that user's card settings as JSON,
 * assembles one native SQL query that computes a current balance per active account, runs it, and
 * returns the rows as a JSON array in a "json" CDATA element of the response body. The optional
 * settings narrow the query by account and company lists before the shared smart-card filter is
 * appended. Each row becomes a Saldo object that Gson serializes. Any exception goes through
 * MGEModelException.throwMe, and the finally block closes the JDBC wrapper and the Jape session on
 * every path.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.SessionBean;

public class SaldoBancarioCardSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = -7195117319800597939L;
    
    /**
     * Nothing is read from the request body; the user id from AuthenticationInfo.getCurrent()
     * picks both the saved settings and the bank filter that apply.
     */
    public void getSaldos(ServiceContext ctx) throws MGEModelException {
        
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            
            String config = ConfigUtils.getConfigAsString (codUsu, "br.com.meldaria.evo.cards.saldoBancario");
            SmartCardsHelper.Config configuracoes = null;
            
            // A null or empty setting leaves configuracoes null, so no account or company filter
            // is added; malformed JSON makes Gson throw, and the call fails through throwMe.
            if (config != null && !"".equals(config)) {
                configuracoes = (SmartCardsHelper.Config) new Gson().fromJson(config, SmartCardsHelper.Config.class);
            }
            
            NativeSql querySaldoBancario = new NativeSql(jdbc);
            
            querySaldoBancario.appendSql("SELECT");
            querySaldoBancario.appendSql("    TEMP.CODBCO,");
            querySaldoBancario.appendSql("    TEMP.CODCTABCOINT,");
            querySaldoBancario.appendSql("    TEMP.DESCRICAO,");
            querySaldoBancario.appendSql("    SUM(TEMP.SALDO) AS SALDO,");
            querySaldoBancario.appendSql("    MAX(TEMP.ULT_CONCILIACAO) AS ULT_CONCILIACAO, ");
            querySaldoBancario.appendSql("    TEMP.CODEMP, ");
            querySaldoBancario.appendSql("    TEMP.CODPARC ");
            querySaldoBancario.appendSql("FROM");
            querySaldoBancario.appendSql("    (SELECT");
            querySaldoBancario.appendSql("       BCO.CODBCO,");
            querySaldoBancario.appendSql("       CTA.CODCTABCOINT,");
            querySaldoBancario.appendSql("       CTA.DESCRICAO, ");
            // Latest conciliation of the account, counting only conciliations dated today or
            // earlier; MAX over no rows gives null.
            querySaldoBancario.appendSql("       (SELECT MAX(MBC.DHCONCILIACAO) FROM TGFMBC MBC WHERE onlyDate(MBC.DHCONCILIACAO) <= onlyDate(dbDate()) AND MBC.CODCTABCOINT = CTA.CODCTABCOINT) AS ULT_CONCILIACAO, ");
            // Balance is the snapshot SALDOREAL plus the sum of VLRLANC times RECDESP for
            // movements dated from the snapshot reference through today, and nullValue turns an
            // empty sum into 0. Example: SALDOREAL 1000 with movements 200 (RECDESP 1) and 50
            // (RECDESP -1) gives 1000 + 200 - 50 = 1150.
            querySaldoBancario.appendSql("       T1.SALDOREAL + ");
            querySaldoBancario.appendSql("        nullValue ((SELECT SUM(T7.VLRLANC * T7.RECDESP)");
            querySaldoBancario.appendSql("                FROM");
            querySaldoBancario.appendSql("                    TGFMBC T7");
            querySaldoBancario.appendSql("                    INNER JOIN TSICTA CTA ON T7.CODCTABCOINT=CTA.CODCTABCOINT");
            querySaldoBancario.appendSql("                WHERE");
            querySaldoBancario.appendSql("                    T1.CODCTABCOINT = T7.CODCTABCOINT");
            querySaldoBancario.appendSql("                    AND T7.DTLANC >= T1.REFERENCIA");
            querySaldoBancario.appendSql("                    AND (CTA.ATIVA = 'S')");
            querySaldoBancario.appendSql("                    AND onlydate(T7.DTLANC) <= onlydate(dbDate())");
            querySaldoBancario.appendSql("            ) ,0) AS SALDO,");
            querySaldoBancario.appendSql("            CTA.CODEMP,");
            querySaldoBancario.appendSql("            CTA.CODPARC,");
            querySaldoBancario.appendSql("            BCO.NOMEBCO");
            querySaldoBancario.appendSql("    FROM");
            querySaldoBancario.appendSql("        TGFSBC T1 ");
            querySaldoBancario.appendSql("        INNER JOIN TSICTA CTA ON T1.CODCTABCOINT=CTA.CODCTABCOINT");
            querySaldoBancario.appendSql("        INNER JOIN TSIBCO BCO ON BCO.CODBCO = CTA.CODBCO");
            querySaldoBancario.appendSql("    WHERE");
            // Picks, per account, the most recent TGFSBC snapshot dated strictly before today, so
            // movements dated today count only through the movement sum above.
            querySaldoBancario.appendSql("        T1.REFERENCIA = (SELECT MAX (T2.REFERENCIA) FROM TGFSBC T2 WHERE T2.CODCTABCOINT = T1.CODCTABCOINT AND (CTA.ATIVA = 'S') AND onlydate(T2.REFERENCIA) < onlydate(dbDate()))");
            querySaldoBancario.appendSql("        AND CTA.ATIVA = 'S'");
            querySaldoBancario.appendSql("        AND CTA.CLASSE = 'C'");
            querySaldoBancario.appendSql("        AND CTA.CODEMP IS NOT NULL");

            // These filters are appended before the derived table is closed, so they restrict
            // accounts before the outer grouping.
            if (configuracoes != null) {

                // A null value or the string "0" means no restriction. Otherwise the
                // comma-separated ids pass through listaNumerica, so any non-numeric item throws
                // NumberFormatException. This setting filters CTA.CODCTABCOINT, the account id.
                if (configuracoes.getBanco() != null && !"0".equals(configuracoes.getBanco())) {
                    querySaldoBancario.appendSql("    AND CTA.CODCTABCOINT IN (" + listaNumerica(String.valueOf(configuracoes.getBanco())) + ")");
                }

                if (configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
                    querySaldoBancario.appendSql("    AND CTA.CODEMP IN ( " + listaNumerica(String.valueOf(configuracoes.getEmpresa())) + ")");
                }
            }

            querySaldoBancario.appendSql("    ) TEMP ");
            // Always-true base condition for the outer query; the reference returned by the helper
            // replaces the local one and is the query executed.
            querySaldoBancario.appendSql(" WHERE 1 = 1 ");
            querySaldoBancario = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, querySaldoBancario, "TEMP");
            // Grouping by account collapses the derived rows to one per account, summing SALDO and
            // keeping the latest conciliation; results sort by bank name, then account
            // description.
            querySaldoBancario.appendSql("  GROUP BY TEMP.CODBCO, TEMP.CODCTABCOINT, TEMP.DESCRICAO, TEMP.CODEMP, TEMP.CODPARC, TEMP.NOMEBCO ");
            querySaldoBancario.appendSql("  ORDER BY TEMP.NOMEBCO, TEMP.DESCRICAO");
            ResultSet result = querySaldoBancario.executeQuery();
            List<Saldo> saldos = new ArrayList<>();
            
            // Columns are read by position, so the SELECT order (bank, account, description,
            // balance, conciliation) must stay as is; columns 6 and 7 are not read.
            while (result.next()) {
                
                Saldo saldo = new Saldo();
                
                saldo.setCodBanco (result.getString(1));
                saldo.setCodConta (result.getString(2));
                saldo.setNome (result.getString(3));
                // getDouble returns 0 for a SQL NULL, so such a balance appears as 0 in the JSON.
                saldo.setValor (result.getDouble(4));
                saldo.setUltimaConciliacao (result.getDate(5));
                
                saldos.add(saldo);
            
            }
            
            // Gson writes the list as a JSON array; an empty result produces [].
            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(saldos));
        
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    
    }
    
    /**
     * Turns a comma-separated list into numbers for an SQL IN list: items are trimmed, blank ones
     * skipped, and each is parsed as BigDecimal and written back with toPlainString. Example: " 3,
     * ,007,1E2" gives "3, 7, 100"; input with no items gives an empty string.
     */
    private static String listaNumerica(String valores) {
        StringBuilder lista = new StringBuilder();
        for (String valor : valores.split(",")) {
            String item = valor.trim();
            if (item.isEmpty()) {
                continue;
            }
            // The separator goes before every item but the first, so skipped blanks never leave a
            // stray comma.
            if (lista.length() > 0) {
                lista.append(", ");
            }
            lista.append(new BigDecimal(item).toPlainString());
        }
        return lista.toString();
    }
    
    /**
     * Row object filled per result row and serialized by Gson, which uses its field names as the
     * JSON keys.
     */
    class Saldo {
        
        private String codBanco;
        private String codConta;
        private String nome;
        private Double valor;
        /**
         * Kept as epoch milliseconds so the JSON carries a plain number, not a formatted date.
         */
        private Long ultimaConciliacao;

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public Long getUltimaConciliacao() {
            return ultimaConciliacao;
        }

        /**
         * Accepts a Date but stores getTime(); a null date stays null, and Gson by default leaves
         * null fields out of the JSON.
         */
        public void setUltimaConciliacao(Date ultimaConciliacao) {
            if (ultimaConciliacao != null) {
                this.ultimaConciliacao = ultimaConciliacao.getTime();
            } else {
                this.ultimaConciliacao = null;
            }
        }

        public String getCodBanco() {
            return codBanco;
        }

        public void setCodBanco(String codBanco) {
            this.codBanco = codBanco;
        }

        public String getCodConta() {
            return codConta;
        }

        public void setCodConta(String codConta) {
            this.codConta = codConta;
        }

        public Double getValor() {
            return valor;
        }

        public void setValor(Double valor) {
            this.valor = valor;
        }
        
    }
    
}
