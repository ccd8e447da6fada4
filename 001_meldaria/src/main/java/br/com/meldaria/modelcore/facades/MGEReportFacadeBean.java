/*
 * Serves report data to clients as a session bean. Most public methods open a JapeSession, hand
 * the work to MGEReportBuilder, the core or DWF entity facade, or native SQL, pass any exception
 * to MGEModelException.throwMe and close the session in a finally block. getTreeReports builds a
 * tree of report groups (TSIGRE) and reports (TSIIMP), filtered and flagged through TSIACI access
 * rows. getArvoreCampos turns a field hierarchy into nested XML through CampoHierarquico.
 * ejbCreate must run before the builder methods so that coreEntityFacade is set, and
 * setSessionContext must run before the save and remove filter methods, which use ejbContext to
 * mark rollback.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.report.RelatoriosEstaticos;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEQueryBuilder;
import br.com.meldaria.modelcore.util.MGEReportBuilder;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public abstract class MGEReportFacadeBean implements SessionBean {

    /**
     * Only ejbCreate(AuthenticationInfo) sets this; after the no-argument ejbCreate it stays null
     * and is still passed to every MGEReportBuilder.
     */
    private AuthenticationInfo authInfo;

    /**
     * Set by setSessionContext; read only by saveExpressaoFiltro and removeFiltroUsu to mark the
     * transaction for rollback on failure.
     */
    private EJBContext ejbContext;

    /**
     * Obtained in both ejbCreate overloads; feeds each MGEReportBuilder and supplies the JDBC
     * wrapper for getTreeReports.
     */
    private EntityFacade coreEntityFacade;

    /**
     * Builds the parameter list of report codRel through MGEReportBuilder, passing the
     * cache-invalidation and grid flags through unchanged.
     */
    public Collection getParamReport(BigDecimal codRel, boolean invalidadeCache, boolean isGrid) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        Collection result = null;

        try {
            hnd = JapeSession.open();
            MGEReportBuilder builder = new MGEReportBuilder(coreEntityFacade, authInfo);
            result = builder.getParamReport(codRel, invalidadeCache, isGrid);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // Runs even when JapeSession.open failed, in which case hnd is still null.
            JapeSession.close(hnd);
        }

        return result;
    }

    /**
     * Same session pattern as getParamReport; the builder produces the JRXML export of codRel
     * using the given parameter values.
     */
    public String exportJRXMLReport(BigDecimal codRel, Object[] params) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        String result = null;

        try {
            hnd = JapeSession.open();
            MGEReportBuilder builder = new MGEReportBuilder(coreEntityFacade, authInfo);
            result = builder.exportJRXMLReport(codRel, params);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return result;
    }

    /**
     * Same session pattern; the builder renders report codRel with params into the returned bytes.
     */
    public byte[] getReport(BigDecimal codRel, Object[] params) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        byte[] result = null;

        try {
            hnd = JapeSession.open();
            MGEReportBuilder builder = new MGEReportBuilder(coreEntityFacade, authInfo);
            result = builder.getReport(codRel, params);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return result;
    }

    /**
     * Same session pattern; the builder returns the grid of codRel as a JDOM element.
     */
    public Element getGradeElement(BigDecimal codRel, Object[] params) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Element result = null;

        try {
            hnd = JapeSession.open();
            MGEReportBuilder builder = new MGEReportBuilder(coreEntityFacade, authInfo);
            result = builder.getGradeElement(codRel, params);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return result;
    }

    /**
     * Same session pattern; the builder lists the reports of the given type.
     */
    public Collection getReports(String tipo) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        Collection result = null;

        try {
            hnd = JapeSession.open();
            MGEReportBuilder builder = new MGEReportBuilder(coreEntityFacade, authInfo);

            result = builder.getReports(tipo);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return result;
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        ejbContext = ctx;
    }

    /**
     * Returns a synthetic root whose subtree holds report nodes under their group nodes. Group
     * nodes become reachable only on the upward climb from a report they contain, so a group that
     * no report reaches is not linked from the root.
     */
    public DefaultTreeNode getTreeReports(String tipo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        DefaultTreeNode rootNode = null;
        I18nManager i18n = null;

        try {

            // The JapeSession and the JDBC session are both opened here and closed in reverse
            // order in the finally block.
            hnd = JapeSession.open();
            jdbcWrapper = coreEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            i18n = I18nManager.getInstance();

            AuthenticationInfo info = AuthenticationInfo.getCurrent();

            String mascGruRel = (String) MGECoreParameter.getParameter("MASCGRUPOREL");
            // A mask is built only when MASCGRUPOREL is non-empty; with a null mask, buildNodeData
            // labels groups by raw code and looks up a view count for each group code.
            int[] mascaraGruRel = StringUtils.getEmptyAsNull(mascGruRel) == null ? null : BuilderHierarqUtil.buildMascara(mascGruRel);

            NativeSql queGrupos = new NativeSql(jdbcWrapper);
            queGrupos.appendSql("SELECT CODGRUPOREL,DESCRGRUPOREL,CODGRUPORELPAI,GRAU,ANALITICO FROM TSIGRE");

            Map grupos = new HashMap();
            // Sentinel id for the root. Groups whose stored parent id is negative are attached to
            // the root in the climb loop below.
            BigDecimal rootNodeID = BigDecimalUtil.valueOf(-999999999);

            rootNode = new DefaultTreeNode(BigDecimalUtil.ZERO_VALUE, rootNodeID, null, true);
            grupos.put(rootNodeID, rootNode);

            ResultSet rsetGrupos = queGrupos.executeQuery();
            while (rsetGrupos.next()) {
                // The last constructor flag is true when ANALITICO is "N". Nodes are only
                // registered in grupos here; parent links are made later.
                DefaultTreeNode node = new DefaultTreeNode(BigDecimalUtil.ZERO_VALUE, rsetGrupos.getBigDecimal("CODGRUPOREL"), rsetGrupos.getBigDecimal("CODGRUPORELPAI"), "N".equals(rsetGrupos.getString("ANALITICO")));

                BigDecimal codgruporel = rsetGrupos.getBigDecimal("CODGRUPOREL");

                // Group 0 takes its description from I18nManager, with "<A DEFINIR>" as the
                // default; other groups use DESCRGRUPOREL. Groups always pass "N" as
                // personalizado, so they get no icon.
                Map data = buildNodeData(rsetGrupos.getBigDecimal("GRAU"), codgruporel, codgruporel.intValue() == 0 ? i18n.getDescricao(jdbcWrapper, codgruporel.toString(), "<A DEFINIR>") : rsetGrupos.getString("DESCRGRUPOREL"), "N", mascaraGruRel);

                node.setNodeInfo(data);
                grupos.put(node.getNodeId(), node);
            }

            StringBuffer relSQLBuf = new StringBuffer();
            NativeSql queRel = new NativeSql(jdbcWrapper);

            // Lists reports of the requested TIPO, compared through ignorecase, for CODEMP 1 and
            // with a non-null CODREL, ordered by trimmed name. PERSONALIZADO becomes 'IR' whenever
            // LAYOUTSW is set.
            relSQLBuf.append(" SELECT");
            relSQLBuf.append("	CODREL,");
            relSQLBuf.append("	TRIM(NOME) AS NOME,");
            relSQLBuf.append("	CODGRUPOREL,");
            relSQLBuf.append("	RTRIM(CASE WHEN LAYOUTSW IS NULL THEN PERSONALIZADO ELSE 'IR' END) AS PERSONALIZADO");
            relSQLBuf.append(" FROM");
            relSQLBuf.append(" 	TSIIMP");
            relSQLBuf.append(" WHERE");
            relSQLBuf.append(" 	 ignorecase(TIPO) =  ignorecase(:TIPO) AND");
            relSQLBuf.append(" 	CODEMP = 1 AND");
            relSQLBuf.append(" 	CODREL IS NOT NULL ");
            // Only positive user ids are filtered. The user needs a TSIACI row with CONS 'S'
            // either for themselves (group 0) or for their group with no personal CONS 'N' row.
            // Example: user 5 in group 2, with rows (user 0, group 2, S) and (user 5, group 0, N),
            // does not see the report.
            if (info.getUserID().intValue() > 0) {
                relSQLBuf.append(" 	AND EXISTS ( SELECT 1 FROM TSIACI A1 WHERE A1.CODREL = TSIIMP.CODREL AND A1.CONS = 'S'");
                relSQLBuf.append(" 				AND ((A1.CODUSU = :CODUSU AND A1.CODGRUPO = 0) OR");
                relSQLBuf.append(" 					(A1.CODGRUPO = :CODGRUPO AND A1.CODUSU = 0 AND NOT EXISTS");
                relSQLBuf.append(" 					(SELECT 1 FROM TSIACI A2 WHERE A2.CODREL = A1.CODREL AND A2.CONS = 'N'");
                relSQLBuf.append(" 					AND A2.CODUSU = :CODUSU AND A2.CODGRUPO = 0))))");

                // The user and group parameters are bound only in this branch, because only this
                // SQL fragment names them.
                queRel.setNamedParameter("CODUSU", info.getUserID());
                queRel.setNamedParameter("CODGRUPO", info.getGroupID());
            }

            relSQLBuf.append(" ORDER BY TRIM(NOME)");
            queRel.setNamedParameter("TIPO", tipo);

            ResultSet rs = queRel.executeQuery(relSQLBuf.toString());

            BigDecimal codRel;
            BigDecimal codGrupoRel;

            String nomeRel;
            String personalizado;

            // Grade 100 makes buildNodeData set isViewReport to "S", so every report node is
            // flagged as viewable; group nodes get "S" only if their GRAU is 100.
            BigDecimal grauDefault = BigDecimalUtil.valueOf(100);
            DefaultTreeNode relNode;

            DefaultTreeNode parent;
            Map data;

            NativeSql querySeguranca = new NativeSql(jdbcWrapper);
            // Reusing statements lets the same prepared query run once per report, with only
            // CODREL rebound inside the loop.
            querySeguranca.setReuseStatements(true);
            querySeguranca.appendSql(" SELECT ");
            querySeguranca.appendSql("     * ");
            querySeguranca.appendSql(" FROM ");
            querySeguranca.appendSql("     TSIACI ACI1 ");
            querySeguranca.appendSql(" WHERE ");
            querySeguranca.appendSql(" ( ");
            // A personal row for the report matches directly. The group row matches only when no
            // personal row exists at all, whatever its CONS value.
            querySeguranca.appendSql("     (CODUSU = :CODUSU AND CODGRUPO = 0 AND CODREL = :CODREL) OR ");
            querySeguranca.appendSql("     ( ");
            querySeguranca.appendSql("         CODUSU = 0 AND ");
            querySeguranca.appendSql("         CODGRUPO = :CODGRUPO AND ");
            querySeguranca.appendSql("         CODREL = :CODREL AND ");
            querySeguranca.appendSql("         NOT EXISTS ( ");
            querySeguranca.appendSql("             SELECT ");
            querySeguranca.appendSql("                 1 ");
            querySeguranca.appendSql("             FROM ");
            querySeguranca.appendSql("                 TSIACI ACI2 ");
            querySeguranca.appendSql("             WHERE ");
            querySeguranca.appendSql("                 ACI2.CODREL = :CODREL AND ");
            querySeguranca.appendSql("                 ACI2.CODGRUPO = 0 AND  ");
            querySeguranca.appendSql("                 ACI2.CODUSU = :CODUSU ");
            querySeguranca.appendSql("         ) ");
            querySeguranca.appendSql("     ) ");
            querySeguranca.appendSql(" ) ");
            querySeguranca.setNamedParameter("CODUSU", info.getUserID());
            querySeguranca.setNamedParameter("CODGRUPO", info.getGroupID());

            while (rs.next()) {
                codRel = rs.getBigDecimal("CODREL");
                codGrupoRel = rs.getBigDecimal("CODGRUPOREL");
                nomeRel = rs.getString("NOME");
                personalizado = rs.getString("PERSONALIZADO");
                data = buildNodeData(grauDefault, codRel, nomeRel, personalizado, null);
                ResultSet rs2;
                // User id 0 gets security and change rights "S" without querying. Other users get
                // the values of the last matching row; if no row matches, both keys stay absent
                // from the node data.
                if (info.getUserID().intValue() == 0) {
                    data.put("seguranca", "S");
                    data.put("alterar", "S");
                } else {
                    querySeguranca.setNamedParameter("CODREL", codRel);
                    rs2 = querySeguranca.executeQuery();
                    while (rs2.next()) {
                        data.put("seguranca", rs2.getString("SEGURANCA"));
                        data.put("alterar", rs2.getString("ALTERA"));
                    }
                    rs2.close();
                }

                // The report node records codGrupoRel as its parent id; the actual link is made
                // just below.
                relNode = new DefaultTreeNode(BigDecimalUtil.ZERO_VALUE, codRel, codGrupoRel);

                relNode.setNodeInfo(data);

                parent = (DefaultTreeNode) grupos.get(codGrupoRel);
                // Climbs from the report's group towards the root, attaching each level to the one
                // above. The climb stops when an ancestor already reports a parent or when the
                // next parent id is not in grupos. Example: a report in group 3, whose parent is
                // 1, whose parent is -1: 3 goes under 1, then 1 goes under rootNode.
                if (parent != null) {
                    parent.addChild(relNode);

                    DefaultTreeNode thisLevel = parent;
                    DefaultTreeNode upLevel;

                    while (thisLevel.getNodeParent() == null) {
                        // A null parent id counts as 0 here, so it is not sent to the root. The
                        // grupos lookup with a null id then finds nothing and the loop breaks.
                        if (BigDecimalUtil.getValueOrZero(thisLevel.getParentNodeId()).longValue() < 0) {
                            upLevel = rootNode;
                        } else {
                            upLevel = (DefaultTreeNode) grupos.get(thisLevel.getParentNodeId());
                        }

                        if (upLevel == null) {
                            break;
                        } else {
                            upLevel.addChild(thisLevel);
                        }

                        thisLevel = upLevel;
                    }

                } else {
                    // Reports whose group is not in TSIGRE hang directly under the root.
                    rootNode.addChild(relNode);
                }
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }

        return rootNode;
    }

    /**
     * Builds the info map shared by group and report nodes. A mask gives a masked label and an
     * empty view count. Without one, the label is "code - description" and the count comes from
     * getQtdVisualizacoes, with a null result (query failure) stored as "".
     */
    private Map buildNodeData(BigDecimal grau, BigDecimal codGrupo, String descrGrupo, String personalizado, int[] mascaraGruRel) {
        Map data = new HashMap();
        data.put("grau", grau);
        if (mascaraGruRel != null) {
            data.put("label", MGEUtils.applyMask(mascaraGruRel, codGrupo) + " - " + descrGrupo);
            data.put("qtdVisualizacoes", "");
        } else {
            data.put("label", codGrupo + " - " + descrGrupo);
            BigDecimal qtdView = getQtdVisualizacoes(codGrupo);
            if (qtdView != null) {
                data.put("qtdVisualizacoes", qtdView);
            } else {
                data.put("qtdVisualizacoes", "");
            }

        }

        data.put("isViewReport", grau.intValue() == 100 ? "S" : "N");

        // "S" and "IR" both mark the node as personalised but choose different icons. Any other
        // value, including null, gives "N" and no iconField key.
        if ("S".equals(personalizado)) {
            data.put("iconField", "personalizado");
            data.put("personalizado", "S");
        } else if ("IR".equals(personalizado)) {
            data.put("iconField", "ireport");
            data.put("personalizado", "S");
        } else {
            data.put("personalizado", "N");
        }
        return data;
    }

    /**
     * Keeps the caller's authentication and obtains the core facade. Any failure is rethrown as a
     * CreateException registered under CORE_E03535, with the original exception as its cause.
     */
    public void ejbCreate(AuthenticationInfo authInfo) throws CreateException {

        try {
            this.authInfo = authInfo;
            coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        } catch (Exception e) {
            CreateException error = (CreateException) SKError.registry(TSLevel.ERROR, "CORE_E03535", new CreateException());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Same as the other overload but leaves authInfo unset.
     */
    public void ejbCreate() throws CreateException {
        try {
            coreEntityFacade = EntityFacadeFactory.getCoreFacade();
        } catch (Exception e) {
            CreateException error = (CreateException) SKError.registry(TSLevel.ERROR, "CORE_E03535", new CreateException());
            error.initCause(e);
            throw error;
        }
    }

    public void pingModule() {
    }

    /**
     * Static report definitions, loaded first by loadStaticMetadata, take precedence over
     * RelatorioHierarquico rows. Those rows are matched on upper-cased PROGRAMA equal to the
     * upper-cased tipo, with CODCAMPOPAI not 0.
     */
    public Element getArvoreCampos(String tipo) throws MGEModelException {
        Element camposElem = null;

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            MGEReportBuilder.loadStaticMetadata();
            RelatoriosEstaticos.RelatorioEstaticoInfo estatico = RelatoriosEstaticos.getRelatorioInfo(tipo.toUpperCase());
            Collection<DynamicVO> campos = null;

            if (estatico == null) {
                StringBuffer bufWhere = new StringBuffer();
                bufWhere.append(" UPPER(this.PROGRAMA) = ? AND ");
                bufWhere.append(" CODCAMPOPAI <> 0 ");

                campos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("RelatorioHierarquico", bufWhere.toString(), new Object[] { tipo.toUpperCase() }));
            } else {
                // checkedCollection gives a typed DynamicVO view of the static field list so that
                // both sources share one loop.
                campos = Collections.checkedCollection(estatico.getCampos(), DynamicVO.class);
            }

            HashMap<BigDecimal, CampoHierarquico> camposPorCodigo = new HashMap<BigDecimal, CampoHierarquico>();

            CampoHierarquico campo;
            for (DynamicVO campoVO : campos) {
                campo = new CampoHierarquico(campoVO, false);
                // Fields are keyed by CODCAMPO, so a repeated code keeps only the last field read.
                camposPorCodigo.put(campo.codCampo, campo);
            }

            CampoHierarquico rootNode = new CampoHierarquico(null, true);

            CampoHierarquico pai;
            for (CampoHierarquico child : camposPorCodigo.values()) {
                pai = null;
                // A field that names itself as parent, or whose parent code is missing from the
                // map, goes under the root. Example: field 7 with parent 7 and field 8 with parent
                // 3 (absent) both become top-level.
                if (child.codCampo.intValue() != BigDecimalUtil.getValueOrZero(child.codPai).intValue()) {
                    pai = (CampoHierarquico) camposPorCodigo.get(child.codPai);
                }

                if (pai == null) {
                    rootNode.addChild(child);
                } else {
                    pai.addChild(child);
                }
            }

            // HashMap order does not affect the output, because buildXml sorts each level by
            // description.
            camposElem = rootNode.buildXml();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return camposElem;
    }

    /**
     * A per-user saved configuration wins: a stored config with a null CONFIG clob yields ""
     * rather than falling back. Only when no config exists is the report's FILTROS column used. A
     * lookup failure, including a missing report, goes through throwMe.
     */
    public String getExpressaoFiltro(BigDecimal codUsu, BigDecimal codRel, String tipo) throws MGEModelException {

        String expressao = null;

        JapeSession.SessionHandle hnd = null;

        try {

            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            String expressaoResourceID = MGEQueryBuilder.getResourceIdExpressaoFiltroCubo(codRel, tipo);
            DynamicVO configVO = ConfigUtils.getConfigAsVO(entityFacade, codUsu, expressaoResourceID, false);

            if (configVO != null) {

                char[] config = configVO.asClob("CONFIG");

                if (config == null) {
                    expressao = "";
                } else {
                    expressao = new String(config);
                }

            }

            if (expressao == null) {

                DynamicVO relatorioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("FormatadorRelatorio", new Object[] { codRel });
                expressao = relatorioVO.asString("FILTROS");

            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        return expressao;
    }

    /**
     * Stores the expression under the same resource id that getExpressaoFiltro reads, so the next
     * read returns it instead of the report default.
     */
    public void saveExpressaoFiltro(BigDecimal codUsu, BigDecimal codRel, String tipo, String expressao) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;

        try {

            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            String expressaoResourceID = MGEQueryBuilder.getResourceIdExpressaoFiltroCubo(codRel, tipo);
            ConfigUtils.salvarConfig(entityFacade, codUsu, expressaoResourceID, expressao);

        } catch (Exception e) {
            // The transaction is marked for rollback before the error is converted, so partial
            // config writes are not committed.
            ejbContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Deletes the per-user config, after which getExpressaoFiltro falls back to the report's
     * FILTROS.
     */
    public void removeFiltroUsu(BigDecimal codUsu, BigDecimal codRel, String tipo) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;

        try {

            hnd = JapeSession.open();

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            String expressaoResourceID = MGEQueryBuilder.getResourceIdExpressaoFiltroCubo(codRel, tipo);
            ConfigUtils.deleteConfig(entityFacade, codUsu, expressaoResourceID);

        } catch (Exception e) {
            ejbContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Returns one row per group except group 0, ordered by code, with the group-level (CODUSU 0)
     * permission columns for codRel. The columns are null when the group has no TSIACI row. It
     * opens no JapeSession and lets exceptions propagate unchanged.
     */
    public Element getControleAcessoGrupo(BigDecimal codRel) throws Exception {
        Element dataElement = null;
        JdbcWrapper jdbc = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT GRU.CODGRUPO, GRU.NOMEGRUPO");
            sql.appendSql(",(SELECT CONS FROM TSIACI ACI WHERE ACI.CODREL = :CODREL AND ACI.CODGRUPO = GRU.CODGRUPO AND ACI.CODUSU = 0) AS CONS");
            sql.appendSql(",(SELECT ALTERA FROM TSIACI ACI WHERE ACI.CODREL = :CODREL AND ACI.CODGRUPO = GRU.CODGRUPO AND ACI.CODUSU = 0) AS ALTERA");
            sql.appendSql(",(SELECT FILTRO FROM TSIACI ACI WHERE ACI.CODREL = :CODREL AND ACI.CODGRUPO = GRU.CODGRUPO AND ACI.CODUSU = 0) AS FILTRO");
            sql.appendSql(",(SELECT RESUMO FROM TSIACI ACI WHERE ACI.CODREL = :CODREL AND ACI.CODGRUPO = GRU.CODGRUPO AND ACI.CODUSU = 0) AS RESUMO");
            sql.appendSql(",(SELECT SEGURANCA FROM TSIACI ACI WHERE ACI.CODREL = :CODREL AND ACI.CODGRUPO = GRU.CODGRUPO AND ACI.CODUSU = 0) AS SEGURANCA");
            sql.appendSql(" FROM TSIGRU GRU");
            sql.appendSql(" WHERE GRU.CODGRUPO <> 0");
            sql.appendSql(" ORDER BY GRU.CODGRUPO");

            sql.setNamedParameter("CODREL", codRel);

            ResultSet rset = sql.executeQuery();
            dataElement = XMLUtils.buildXMLFromResultSet("controleAcesso", "row", rset);

        } finally {
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
        }
        return dataElement;
    }

    /**
     * Counts TSILRE rows of type 'V' whose NUREL equals the given code. An empty result or a null
     * count gives zero, and any exception gives null, which buildNodeData shows as "".
     */
    public BigDecimal getQtdVisualizacoes(BigDecimal codRel) {

        JdbcWrapper jdbc = null;

        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            NativeSql queQdtView = new NativeSql(jdbc);

            queQdtView.appendSql(" SELECT");
            queQdtView.appendSql("		COUNT(NUREL) AS QTDE");
            queQdtView.appendSql(" FROM ");
            queQdtView.appendSql(" 	TSILRE");
            queQdtView.appendSql(" WHERE");
            queQdtView.appendSql(" 	NUREL = :NUREL AND");
            queQdtView.appendSql(" 	TIPO = :TIPO");

            queQdtView.setNamedParameter("NUREL", codRel);
            queQdtView.setNamedParameter("TIPO", "V");

            ResultSet rset = queQdtView.executeQuery();

            if (rset.next()) {

                return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDE"));
            } else {

                return BigDecimal.ZERO;
            }

        } catch (Exception e) {
            return null;
        } finally {
            // Closes the JDBC session whichever way the method exits, including both early returns
            // and the catch.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Node of the field tree built by getArvoreCampos; the root instance carries no field data and
     * only holds children.
     */
    private class CampoHierarquico {
        BigDecimal codUniCampo;
        BigDecimal codCampo;
        BigDecimal codPai;
        String descricao;
        String tipo;
        boolean somenteHierarquia;
        boolean isRoot;

        ArrayList<CampoHierarquico> children;

        /**
         * A null VO leaves every field null or false, which the root relies on. SOHIERARQUIA is
         * read as a boolean.
         */
        public CampoHierarquico(DynamicVO campoVo, boolean rootNode) {
            this.isRoot = rootNode;

            if (campoVo != null) {
                codUniCampo = campoVo.asBigDecimal("CODUNI");
                codCampo = campoVo.asBigDecimal("CODCAMPO");
                codPai = campoVo.asBigDecimal("CODCAMPOPAI");
                descricao = campoVo.asString("DESCRICAO");
                tipo = campoVo.asString("TIPO");
                somenteHierarquia = campoVo.asBoolean("SOHIERARQUIA");
            }
        }

        /**
         * The children list is created on the first add, so leaves keep a null list that buildXml
         * checks for.
         */
        void addChild(CampoHierarquico child) {
            if (children == null) {
                children = new ArrayList<CampoHierarquico>();
            }

            children.add(child);
        }

        /**
         * Emits a "campo" element per node; the root has no attributes, and "codigo" comes from
         * CODUNI, not CODCAMPO. soHierarquia is written only when true. Children are sorted in
         * place by description, with null as empty, before recursing; for example "Cliente", null
         * and "Banco" come out as null, "Banco", "Cliente".
         */
        Element buildXml() {
            Element xml = new Element("campo");

            if (!isRoot) {
                XMLUtils.setAttibuteValue(xml, "codigo", codUniCampo);
                XMLUtils.setAttibuteValue(xml, "descricao", descricao);
                XMLUtils.setAttibuteValue(xml, "tipo", tipo);
                if (somenteHierarquia) {
                    XMLUtils.setAttibuteValue(xml, "soHierarquia", "S");
                }
            }

            if (children != null && !children.isEmpty()) {
                Collections.sort(children, new Comparator<CampoHierarquico>() {
                    @Override
                    public int compare(CampoHierarquico c1, CampoHierarquico c2) {
                        return StringUtils.getNullAsEmpty(c1.descricao).compareTo(StringUtils.getNullAsEmpty(c2.descricao));
                    }
                });

                for (CampoHierarquico child : children) {
                    xml.addContent(child.buildXml());
                }
            }

            return xml;
        }
    }
}
