package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GerenteOnLineHelper {

    /**
     * The entry for the configured date type becomes the left side of both period comparisons.
     */
    public static Map<TipoData, String> TIPO_DATA_QUERY;
    public static BigDecimal COMPRA = BigDecimal.ONE;
    private JdbcWrapper jdbc;
    private GerenteOnLineConfig config;
    private String cidades;
    private String estados;
    private String regioesVenda;

    /**
     * These are per-bucket sums of installment amounts filled by getPrazos. vlrTotal holds the
     * day-weighted sum.
     */
    public class ResultadoPrazo {
        public double vlrAntecip;
        public double vlrAvista;
        public double vlr7dias;
        public double vlr15dias;
        public double vlr30dias;
        public double vlr45dias;
        public double vlr60dias;
        public double vlr90dias;
        public double vlrRestante;
        public double vlrTotal;
    }

    /**
     * This lists released notes whose installments fall in the given term bucket. VLRDESDOB is
     * limited to that bucket.
     */
    public Collection<Object[]> getNotasNoPrazo(BigDecimal golSinal, Timestamp periodoInicial,
                                                Timestamp periodoFinal, BigDecimal prazo) throws Exception {
        NativeSql sql = getQueryPrazos(golSinal, periodoInicial, periodoFinal, false);
        inserirComentarios(sql.getSqlBuf());

        StringBuffer sbValorRetido = new StringBuffer();
        StringBuffer sbValorDesdobPrazo = new StringBuffer();
        StringBuffer sqlPrazoGroup = new StringBuffer();

        // dialect 0: Oracle syntax; otherwise SQL Server syntax
        if (this.jdbc.getDialect() == 0) {
            sbValorRetido.append(" (CASE TGFCAB.IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE TGFCAB.ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
            // This is INSS (when IRFRETIDO is 'S') plus IRF plus ISS (when ISSRETIDO is 'S'),
            // minus the signed TGFIMN total. For example, 10 + 5 + 3 - 2 gives 16.
            sbValorRetido.append(" - nvl((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO ");

            sbValorDesdobPrazo.append(" ,(SELECT nvl(SUM(F.VLRDESDOB),0) FROM TGFFIN F WHERE F.NUNOTA = TGFCAB.NUNOTA /*AGRUPPRAZO*/) as VLRDESDOB ");

            // Only -1, 0, 7, 15, 30, 45, 60, 90 and 91 add a term filter; any other value leaves
            // both queries without one. The bounds mirror the CASE in adicionaCaseNaQuery and must
            // stay in step with it.
            switch (prazo.intValue()) {
                case -1:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) < 0 ");
                    break;
                case 0:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) = 0 ");
                    break;
                case 7:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  0 ");
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 7 ");
                    break;
                case 15:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >   7 ");
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 15 ");
                    break;
                case 30:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  15 ");
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 30 ");
                    break;
                case 45:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  30 ");
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 45 ");
                    break;
                case 60:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  45 ");
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 60 ");
                    break;
                case 90:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  60 ");
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 90 ");
                    break;
                case 91:
                    sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  90 ");
                    break;
            }
        } else {
            sbValorRetido.append(" (CASE TGFCAB.IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE TGFCAB.ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
            sbValorRetido.append(" - nullValue((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO ");

            sbValorDesdobPrazo.append(" ,(SELECT nullValue(SUM(F.VLRDESDOB),0) FROM TGFFIN F WHERE F.NUNOTA = TGFCAB.NUNOTA /*AGRUPPRAZO*/) as VLRDESDOB ");

            switch (prazo.intValue()) {
                case -1:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  < 0 ");
                    break;
                case 0:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  = 0 ");
                    break;
                case 7:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  0 ");
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 7 ");
                    break;
                case 15:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >   7 ");
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 15 ");
                    break;
                case 30:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  15 ");
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 30 ");
                    break;
                case 45:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  30 ");
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 45 ");
                    break;
                case 60:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  45 ");
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 60 ");
                    break;
                case 90:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  60 ");
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 90 ");
                    break;
                case 91:
                    sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  90 ");
                    break;
            }
        }

        // The note columns and VLRRETIDO/VLRDESDOB are inserted at the very start of the buffer
        // built by getQueryPrazos.
        sql.getSqlBuf().insert(0, " SELECT DISTINCT TGFCAB.NUNOTA, TGFCAB.NUMNOTA, TGFCAB.DTNEG, TGFCAB.VLRNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER, " + sbValorRetido.toString() + sbValorDesdobPrazo.toString());
        // TGFPAR is added here rather than in getQueryPrazos, which is called with fazJoinTGFPAR
        // false. This keeps the table from being listed twice.
        StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN, TGFPAR, TSIEMP ", sql.getSqlBuf(), true);
        sql.appendSql(" AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
        sql.appendSql(" AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
        sql.appendSql(" AND TGFCAB.CODEMP = TSIEMP.CODEMP ");

        if (StringUtils.isNotEmpty(sqlPrazoGroup.toString())) {
            sql.appendSql(sqlPrazoGroup.toString());
            // The term filter must be appended to the outer query before this rewrite, because the
            // rewrite changes the buffer in place. The FIN-aliased copy is then renamed to F and
            // placed at the AGRUPPRAZO marker, so VLRDESDOB sums only the installments in the
            // requested bucket.
            StringUtils.replaceString("FIN.", "F.", sqlPrazoGroup);
            StringUtils.replaceString("/*AGRUPPRAZO*/", sqlPrazoGroup.toString(), sql.getSqlBuf());
        }

        ResultSet rs = sql.executeQuery();
        Collection<Object[]> result = new ArrayList<Object[]>();
        BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
        String parceiroNormalized = null;
        while (rs.next()) {
            // A parameter equal to zero selects NOMEPARC. A null or any other value selects
            // RAZAOSOCIAL. A null name becomes empty, and angle brackets are replaced with the
            // lsaquo and rsaquo entities.
            if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))
                        .replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            } else {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))
                        .replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            }

            // Positions are fixed for callers. VLRDESDOB comes before VLRRETIDO here, unlike in
            // the select list.
            result.add(new Object[]{
                    rs.getBigDecimal("NUNOTA"),
                    rs.getBigDecimal("NUMNOTA"),
                    rs.getTimestamp("DTNEG"),
                    rs.getBigDecimal("VLRNOTA"),
                    rs.getBigDecimal("VLRDESDOB"),
                    rs.getBigDecimal("VLRRETIDO"),
                    rs.getBigDecimal("CODPARC"),
                    parceiroNormalized,
                    rs.getBigDecimal("CODEMP"),
                    rs.getString("NOMEFANTASIA"),
                    rs.getBigDecimal("CODVEND"),
                    rs.getString("APELIDO"),
                    rs.getBigDecimal("CODTIPOPER"),
                    rs.getString("DESCROPER")
            });
        }
        return result;
    }

    /**
     * This sums installment amounts per term bucket for the period and sign.
     */
    public ResultadoPrazo getPrazos(BigDecimal golSinal, Timestamp periodoInicial,
                                    Timestamp periodoFinal) throws Exception {
        ResultSet rs = getQueryPrazos(golSinal, periodoInicial, periodoFinal, true).executeQuery();
        ResultadoPrazo prazo = new ResultadoPrazo();

        while (rs.next()) {
            // The codes are the bucket values produced by adicionaCaseNaQuery. Code 91 (over 90
            // days) lands in default and goes to vlrRestante.
            switch (rs.getInt(1)) {
                case -1:
                    prazo.vlrAntecip += rs.getDouble(2);
                    break;
                case 0:
                    prazo.vlrAvista += rs.getDouble(2);
                    break;
                case 7:
                    prazo.vlr7dias += rs.getDouble(2);
                    break;
                case 15:
                    prazo.vlr15dias += rs.getDouble(2);
                    break;
                case 30:
                    prazo.vlr30dias += rs.getDouble(2);
                    break;
                case 45:
                    prazo.vlr45dias += rs.getDouble(2);
                    break;
                case 60:
                    prazo.vlr60dias += rs.getDouble(2);
                    break;
                case 90:
                    prazo.vlr90dias += rs.getDouble(2);
                    break;
                default:
                    prazo.vlrRestante += rs.getDouble(2);
                    break;
            }
            // Column 3 is the day-weighted sum, so vlrTotal is not the sum of the bucket amounts.
            prazo.vlrTotal += rs.getDouble(3);
        }

        return prazo;
    }

    /**
     * This builds the grouped bucket query shared by both public methods. The ${tabelas} marker is
     * left for callers that add tables.
     */
    private NativeSql getQueryPrazos(BigDecimal golSinal, Timestamp periodoInicial,
                                     Timestamp periodoFinal, boolean fazJoinTGFPAR) throws Exception {

        boolean possuiTGFTPV = false;
        Map<String, String> manualAlias = null;
        EntityDAO.CompiledCriteria compiledCriteria = null;

        manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("Financeiro", "FIN");
        manualAlias.put("TipoNegociacao", "TGFTPV");

        // Comparison is on intValue, so a fractional golSinal is truncated, and a null golSinal
        // throws.
        if (COMPRA.intValue() == golSinal.intValue()) {
            compiledCriteria = config.loadFilter("_filtro.compras", manualAlias);
        } else {
            compiledCriteria = config.loadFilter("_filtro.vendas", manualAlias);
        }
        if (compiledCriteria != null) {
            // TGFTPV is joined only when the compiled filter text refers to the TPV alias.
            possuiTGFTPV = StringUtils.getNullAsEmpty(compiledCriteria.getWhere()).contains("TPV.");
        }

        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("/* $[ */");
        sql.appendSql(" SELECT ");
        adicionaCaseNaQuery(sql);
        sql.appendSql(" , SUM(FIN.VLRDESDOB) ");

        if (this.jdbc.getDialect() == 0) {
            // This sums days multiplied by amount rather than amount alone. Installments of 100 at
            // 30 days and 300 at 10 days give 3000 + 3000 = 6000, and dividing by the 400 total
            // yields an average term of 15 days.
            sql.appendSql(" , SUM((FIN.DTVENC - FIN.DTNEG) * VLRDESDOB) ");
        } else {
            sql.appendSql(" , SUM(DATEDIFF(DAY, FIN.DTNEG, FIN.DTVENC) * VLRDESDOB) ");
        }

        sql.appendSql("/* ]$ */");
        sql.appendSql(" FROM TGFCAB ");
        sql.appendSql(" , TGFTOP ");
        sql.appendSql(" , TGFFIN FIN ");
        if (possuiTGFTPV) {
            sql.appendSql(" , TGFTPV ");
        }
        // TGFPAR is joined only for the totals query, and only when some city, state or region
        // filter is set.
        if ((this.cidades != null || this.estados != null || this.regioesVenda != null) && fazJoinTGFPAR) {
            sql.appendSql(", TGFPAR ");
        }
        // TSICID is added whenever estados is set, regardless of fazJoinTGFPAR.
        if (this.estados != null) {
            sql.appendSql(", TSICID ");
        }
        sql.appendSql("/* ${tabelas} */");
        sql.appendSql(" WHERE ");
        if (COMPRA.intValue() == golSinal.intValue()) {
            sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()));
        } else {
            sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda()));
        }
        sql.appendSql(" >= :DTINI AND ");
        sql.setNamedParameter("DTINI", periodoInicial);

        if (COMPRA.intValue() == golSinal.intValue()) {
            sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()));
        } else {
            sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda()));
        }

        // The end bound is exclusive and set to midnight of the next day, so the whole final day
        // is included. A periodoFinal of day 10 at 15:30 becomes day 11 at 00:00.
        Timestamp periodoFinalHora = new Timestamp(TimeUtils.clearTime(TimeUtils.add(periodoFinal.getTime(), 1, Calendar.DATE)));

        sql.appendSql(" < :DTFIN ");
        sql.setNamedParameter("DTFIN", periodoFinalHora);
        sql.appendSql("  AND TGFCAB.STATUSNOTA = 'L' ");
        sql.appendSql("  AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
        // Matching DHTIPOPER to DHALTER selects the version of the operation type that the note
        // was saved with.
        sql.appendSql("  AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
        sql.appendSql("  AND TGFCAB.NUNOTA = FIN.NUNOTA ");
        sql.appendSql("  AND TGFTOP.GOLDEV = 1");
        sql.appendSql("  AND TGFTOP.GOLSINAL = :GOLSINAL ");
        sql.setNamedParameter("GOLSINAL", golSinal);
        if (possuiTGFTPV) {
            sql.appendSql("  AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
            sql.appendSql("  AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
        }

        adicionarFiltroPersonalizado(sql, compiledCriteria);

        adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        adicionarFiltroRapidoGOL(sql, false);
        adicionarJoinConditionsFiltroRapidoGOL(sql, fazJoinTGFPAR, false);

        sql.appendSql("/* $[ */");
        sql.appendSql(" GROUP BY ");
        // The group key repeats the same CASE expression used in the select list.
        adicionaCaseNaQuery(sql);
        sql.appendSql("/* ]$ */");
        return sql;
    }

    /**
     * This maps the days between DTNEG and DTVENC to a bucket code. The WHENs are tested in order,
     * so 10 days yields 15, and over 90 yields 91.
     */
    private void adicionaCaseNaQuery(NativeSql sql) throws Exception {
        if (jdbc.getDialect() == 0) {
            sql.appendSql(" CASE WHEN (FIN.DTVENC - FIN.DTNEG)  <  0 THEN -1 ");
            sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG)  =  0 THEN  0 ");
            sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <=  7 THEN  7 ");
            sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 15 THEN 15 ");
            sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 30 THEN 30 ");
            sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 45 THEN 45 ");
            sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 60 THEN 60 ");
            sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 90 THEN 90 ELSE 91 END ");
        } else {
            sql.appendSql(" CASE WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  < 0 THEN -1 ");
            sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  = 0 THEN  0 ");
            sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <= 7 THEN  7 ");
            sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=15 THEN 15 ");
            sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=30 THEN 30 ");
            sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=45 THEN 45 ");
            sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=60 THEN 60 ");
            sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=90 THEN 90 ELSE 91 END ");
        }
    }

}
