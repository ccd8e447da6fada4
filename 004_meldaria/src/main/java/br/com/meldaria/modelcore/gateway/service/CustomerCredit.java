/*
 * Returns credit-limit figures for active client partners that have at least one financial title
 * still open today. execute opens a Jape session and a JDBC session and finds the matching
 * Parceiro records through a FinderWrapper. It passes them to getLimiteCreditoCalculado, which
 * builds one grouped SQL over TGFFIN and TGFPAR for those partners, with a left-joined subquery
 * for the current month. Access rules for the logged-in user replace a placeholder, parameters are
 * bound in the order their ? marks appear in the text, and each row becomes a map shaped by the
 * "CreditoCliente" field set.
 */
package br.com.meldaria.modelcore.gateway.service;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.gateway.entity.GatewayRequest;
import br.com.meldaria.modelcore.gateway.helper.GatewayGenericFindHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerCredit extends GatewayRequest {

    /**
     * Token appended to the credit SQL just before GROUP BY, so that
     * adicionaCriterioCentralCertificacao can swap it for the user's access-rule conditions, or
     * for an empty string when no rule applies.
     */
    private static final String CHAVE_WHERE_CERTIFICACAO = "${WHERE_CENTRAL_CERTIFICACAO}";

    public void init(ServiceContext sctx) throws Exception {

        createObjects(sctx);
    }

    public void execute() throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            FinderWrapper.Pagination pagination = GatewayGenericFindHelper.createPagination(getPaginate());
            // busca por todos os parceiros sem limite de paginação
            String criteriaExpression = GatewayGenericFindHelper.getCriteriaExpression(getCriteria());
            criteriaExpression = generateCriteriaLimitParc(criteriaExpression);

            // The single ? left by generateCriteriaLimitParc is bound to today's timestamp, so a
            // partner qualifies when it has a title with no write-off date or one dated after
            // today.
            FinderWrapper finderWrapper = new FinderWrapper("Parceiro", criteriaExpression, new Object[] { new Timestamp(TimeUtils.getToday()) });
            finderWrapper.setPagination(pagination);
            // define a quantidade máxima de registro a ser retornado como todos
            finderWrapper.setMaxResults(-1);

            Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
            List<Map<String, Object>> list = getLimiteCreditoCalculado(dynamicVOs, jdbcWrapper, getFieldSetAsMap());
            Map<String, Object> responseMap = new HashMap<String, Object>();
            responseMap.put("fieldSet", list);

            // Receives the same criteria and today parameter as the search, so the paging data
            // comes from the same partner filter; list.size() supplies the number of result rows.
            setPaginate(GatewayHelper.configureResponsePage("Parceiro", criteriaExpression, getPaginate(), list.size(), new Object[] { new Timestamp(TimeUtils.getToday()) }));
            GatewayHelper.createAndSetJsonResponseServiceContextFind(responseMap, getPaginate());
        } finally {
            jdbcWrapper.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Appends the fixed partner filter to the caller's criteria, joining with AND only when the
     * criteria is non-empty. Example: "this.CODPARC = 5" becomes "this.CODPARC = 5 AND this.ATIVO
     * = 'S' AND this.CLIENTE = 'S' AND EXISTS (...)", while an empty criteria yields the filter
     * alone. The one ? it introduces must be bound by the caller.
     */
    private String generateCriteriaLimitParc(String criteria) {

        if (!StringUtils.isEmpty(criteria)) {
            criteria += " AND";
        }
        StringBuilder strCriteria = new StringBuilder(criteria);

        strCriteria.append(" this.ATIVO = 'S'");
        strCriteria.append(" AND this.CLIENTE = 'S'");
        strCriteria.append(" AND EXISTS (SELECT 1 FROM TGFFIN FIN WHERE FIN.CODPARC = this.CODPARC AND (FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > ?))");

        return strCriteria.toString();
    }

    /**
     * Builds the balance SQL for the given partners, binds its parameters and runs it. The six
     * fixed parameters follow the text order of the ? marks. The monthly subquery inside FROM
     * comes first (today, first day of month, last day of month, provision flag), then the outer
     * WHERE (today, provision flag). Access-rule parameters are appended after these.
     */
    private List<Map<String, Object>> getLimiteCreditoCalculado(Collection<DynamicVO> parceiros, JdbcWrapper jdbcWrapper, Map<String, Object> inputMap) throws Exception {

        jdbcWrapper.setMaxRows(0);
        Collection<Object> params = new ArrayList<>();
        Timestamp dtAgora = new Timestamp(TimeUtils.getToday());
        Timestamp dtInicial = GatewayHelper.firstDayMonth();
        Timestamp dtFinal = GatewayHelper.lastDayMonth();
        // The logged-in user's id is what buildRegraCentral uses to pick the access rules added to
        // the WHERE clause.
        AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
        BigDecimal codUsuLogado = authInfo.getUserID();

        StringBuffer sql = createQueryBalanceLimitCredit(parceiros);

        // parametros para saldo mensal
        params.add(dtAgora);
        params.add(dtInicial);
        params.add(dtFinal);
        LimiteCreditoHelpper limCred = new LimiteCreditoHelpper();
        // When tipoValidacaoLimiteCredito is 4 the flag is "*", so the "PROVISAO <> ?" condition
        // in both queries does not exclude titles marked 'S'. Any other value binds "S" and leaves
        // those titles out.
        String provisao = (limCred.tipoValidacaoLimiteCredito == 4) ? "*" : "S";
        params.add(provisao);

        // parêmtros para saldo total
        params.add(dtAgora);
        params.add(provisao);

        ComercialUtils.criaFiltroLimiteCreditoDebito(sql, "FIN");
        sql.append(CHAVE_WHERE_CERTIFICACAO);

        // MENSAL.SALDOMENSAL is in the group list because the outer select returns it without
        // aggregation.
        sql.append(" GROUP BY FIN.CODPARC, PAR.LIMCRED, PAR.LIMCREDMENSAL, MENSAL.SALDOMENSAL");

        Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();

        centralCertificacaoSetInfo(entidades);

        adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);

        PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

        int indice = 1;
        for (Object param : params) {
            pstm.setObject(indice++, param);
        }

        // The requested output fields sit under the "CreditoCliente" key of the field-set map.
        // That nested map is handed to generateReturnValue for each column.
        @SuppressWarnings("unchecked")
        Map<String, Object> mapCreditoCliente = (Map<String, Object>) inputMap.get("CreditoCliente");

        return processQueryLimitCreditCalc(pstm, mapCreditoCliente);

    }

    /**
     * Fills the seven entities whose certification rules are checked. Each names the rule entity
     * and the FIN column it restricts, e.g. "EMPRESA" against FIN.CODEMP.
     */
    private void centralCertificacaoSetInfo(Collection<CentralCertificacaoInfo> entidades) {

        entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
        entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
        entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
        entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
        entidades.add(new CentralCertificacaoInfo("CONTA BANCÁRIA", "FIN", "CODCTABCOINT"));
        entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
        entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));
    }

    /**
     * Runs the statement and turns each row into one map, merging what
     * GatewayHelper.generateReturnValue yields for the five columns. The list is created only
     * after a first row exists, so a query with no rows returns null rather than an empty list.
     */
    private List<Map<String, Object>> processQueryLimitCreditCalc(PreparedStatement pstm, Map<String, Object> inputMap) throws SQLException {

        List<Map<String, Object>> listRetorno = null;
        ResultSet rs = pstm.executeQuery();

        if (rs.next()) {
            listRetorno = new ArrayList<>();
            do {
                Map<String, Object> map = new HashMap<>();
                map.putAll(GatewayHelper.generateReturnValue("CODPARC", inputMap, rs));
                map.putAll(GatewayHelper.generateReturnValue("LIMCRED", inputMap, rs));
                map.putAll(GatewayHelper.generateReturnValue("SALDOTOTAL", inputMap, rs));
                map.putAll(GatewayHelper.generateReturnValue("LIMCREDMENSAL", inputMap, rs));
                map.putAll(GatewayHelper.generateReturnValue("SALDOMENSAL", inputMap, rs));

                listRetorno.add(map);
            } while (rs.next());
        }

        return listRetorno;
    }

    /**
     * Builds the partner restriction with the codes written inline: codes 10 and 25 give " AND
     * FIN.CODPARC IN( 10, 25)". An empty collection yields null, and the caller then adds no
     * partner restriction.
     */
    private StringBuffer createParcExpression(Collection<DynamicVO> parceiros) {

        if (!parceiros.isEmpty()) {
            StringBuffer strParceiroExpressao = null;
            for (DynamicVO parceiro : parceiros) {
                if (strParceiroExpressao == null) {
                    strParceiroExpressao = new StringBuffer(" AND FIN.CODPARC IN( ");
                } else {
                    strParceiroExpressao.append(", ");
                }
                strParceiroExpressao.append(parceiro.asBigDecimal("CODPARC"));
            }
            strParceiroExpressao.append(")");
            return strParceiroExpressao;
        }
        return null;
    }

    /**
     * Per partner, computes the monthly limit and the limit minus the sum of open titles with
     * RECDESP = 1 due between the two bound dates. When that difference is zero or null, the CASE
     * returns the limit itself: limit 1000 with sum 400 gives 600, but limit 1000 with sum 1000
     * gives 1000.
     */
    private StringBuffer createQueryMonthlyBalance() {

        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT");
        sql.append(" 	FIN.CODPARC");
        sql.append(" 	, NVL(PAR.LIMCREDMENSAL, 0) AS LIMCREDMENSAL");
        sql.append(" 	, CASE");
        sql.append(" 		WHEN ");
        sql.append(" 			NVL((NVL(PAR.LIMCREDMENSAL,0) - SUM(FIN.VLRDESDOB)),0) = 0");
        sql.append(" 		THEN");
        sql.append(" 			NVL(PAR.LIMCREDMENSAL,0)");
        sql.append(" 		ELSE");
        sql.append(" 			(NVL(PAR.LIMCREDMENSAL,0) - SUM(FIN.VLRDESDOB))");
        sql.append(" 		END AS SALDOMENSAL");

        sql.append(" FROM ");
        sql.append(" 	TGFFIN FIN,");
        sql.append(" 	TGFPAR PAR");

        sql.append(" WHERE ");
        sql.append(" 	(FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > ?) ");
        sql.append(" 	AND FIN.RECDESP = 1 ");
        sql.append(" 	AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");
        sql.append(" 	AND FIN.CODPARC = PAR.CODPARC ");
        sql.append(" 	AND FIN.DTVENC >= ? ");
        sql.append(" 	AND FIN.DTVENC <= ? ");

        sql.append("	AND FIN.PROVISAO <> ? ");
        sql.append(" GROUP BY FIN.CODPARC, PAR.LIMCREDMENSAL");

        return sql;
    }

    /**
     * Per partner, applies the same CASE over all matching titles with no due-date range to give
     * SALDOTOTAL. It adds the monthly figures from the left-joined subquery, which default to 0
     * when the partner has no row there. The subquery sits in FROM, so its four ? marks precede
     * the two in this WHERE.
     */
    private StringBuffer createQueryBalanceLimitCredit(Collection<DynamicVO> parceiros) {

        StringBuffer sql = new StringBuffer();

        sql.append(" SELECT");
        sql.append(" 	FIN.CODPARC");
        sql.append(" 	, NVL(PAR.LIMCRED,0) AS LIMCRED");
        sql.append(" 	, CASE");
        sql.append(" 		WHEN ");
        sql.append(" 			NVL((NVL(PAR.LIMCRED,0) - SUM(VLRDESDOB)),0) = 0 ");
        sql.append(" 		THEN");
        sql.append(" 			NVL(PAR.LIMCRED,0)");
        sql.append(" 		ELSE");
        sql.append(" 			(NVL(PAR.LIMCRED,0) - SUM(VLRDESDOB))");
        sql.append(" 		END AS SALDOTOTAL");

        sql.append(" 	, NVL(PAR.LIMCREDMENSAL,0) AS LIMCREDMENSAL");
        sql.append(" 	, NVL(MENSAL.SALDOMENSAL,0) AS SALDOMENSAL");

        sql.append(" FROM ");
        sql.append(" 	TGFFIN FIN,");
        sql.append(" 	TGFPAR PAR");
        sql.append(" 	LEFT JOIN(");
        sql.append(createQueryMonthlyBalance());
        sql.append(" 			 )");
        sql.append(" MENSAL ON (PAR.CODPARC = MENSAL.CODPARC)");

        sql.append(" WHERE ");
        sql.append(" 	(FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > ?) ");
        sql.append(" 	AND FIN.RECDESP = 1 ");
        sql.append(" 	AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");
        sql.append(" 	AND FIN.CODPARC = PAR.CODPARC ");
        sql.append("	AND FIN.PROVISAO <> ? ");

        StringBuffer parcExpression = createParcExpression(parceiros);
        if (parcExpression != null) {
            sql.append(parcExpression);
        }

        return sql;
    }

    /**
     * Carries the three arguments buildRegraCentral needs per entity: the rule's entity name, the
     * SQL table alias and the column compared.
     */
    private class CentralCertificacaoInfo {

        private String nomeInstanciaEstrangeira;

        private String alias;

        private String campoFK;

        public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
            this.nomeInstanciaEstrangeira = instanciaEstrangeira;
            this.alias = alias;
            this.campoFK = campoFK;
        }

        public String getNomeInstanciaEstrangeira() {
            return nomeInstanciaEstrangeira;
        }

        public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
            this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getCampoFK() {
            return campoFK;
        }

        public void setCampoFK(String campoFK) {
            this.campoFK = campoFK;
        }

    }

    /**
     * Asks CentralCertificacaoUtils for the user's rule on each entity. Each non-null where
     * fragment is prefixed with " AND ", and its parameters are added to params in the same
     * sequence, keeping binding order aligned with the text. The placeholder is then replaced,
     * with an empty string when no fragment was produced.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void adicionaCriterioCentralCertificacao(BigDecimal codUsu, Collection<CentralCertificacaoInfo> entidades, Collection params, StringBuffer query) throws Exception {

        StringBuffer whereCentral = new StringBuffer();

        for (CentralCertificacaoInfo infoEntidade : entidades) {
            CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsu, infoEntidade.getNomeInstanciaEstrangeira(), infoEntidade.getAlias(), infoEntidade.getCampoFK());

            if (filtroCentral.getWhere() != null) {
                whereCentral.append(" AND ").append(filtroCentral.getWhere());
                params.addAll(filtroCentral.getParametros());
            }
        }

        StringUtils.replaceString(CHAVE_WHERE_CERTIFICACAO, (whereCentral.length() > 0) ? whereCentral.toString() : "", query, false);

    }

}
