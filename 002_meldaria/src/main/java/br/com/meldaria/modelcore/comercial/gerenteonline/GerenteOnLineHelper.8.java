package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class GerenteOnLineHelper {

    private JdbcWrapper jdbc;
    private Timestamp perIni;
    private Timestamp perFin;
    private String agrupamento;
    private boolean removeSQLCommentsGOL;
    private boolean isConsiderarProvisoes;

    public enum TipoData {
        NEGOCIACAO, MOVIMENTO, FATURAMENTO, VALIDADE, ENTRADA_SAIDA
    }

    public enum SubTipoNegociacao {
        A_VISTA("1"),
        A_PRAZO("2"),
        PARCELADO("3"),
        CHEQUE_PRE_DATADO("4"),
        CREDIARIO("5"),
        FINANCEIRA("6"),
        CARTAO_CREDITO("7"),
        CARTAO_DEBITO("8"),
        VOUCHER("9");

        /**
         * Codes run "1" to "9" in declaration order. Resultado has one field per code.
         */
        private final String valor;

        private SubTipoNegociacao(String valor) {
            this.valor = valor;
        }

        public String valor() {
            return valor;
        }
    }

    /**
     * codUsu must be non-null, since intValue is called on it first.
     */
    private static boolean hasAcess(EntityFacade dwfFacade, JdbcWrapper jdbc, Integer nuDsb, BigDecimal codUsu) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            // User 0 bypasses the check entirely. The query and the Usuario lookup are never run
            // for it, though the finally block still releases the statement.
            if (codUsu.intValue() == 0) {
                return true;
            }

            sql.appendSql("SELECT 1 FROM TSIACD ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" NUDSB = :NUDSB");
            sql.appendSql(" AND (");
            // A group-wide row (CODUSU = 0) grants access to members of the user's group unless
            // the user has a row of their own with CONS = 'N'. Otherwise the user's own row must
            // have CONS = 'S'. The unqualified CONS inside NOT EXISTS binds to ACD2.
            sql.appendSql(" \t(CODUSU = 0 AND CODGRUPO = :CODGRUPO AND CONS = 'S' AND NOT EXISTS (SELECT 1 FROM TSIACD ACD2 WHERE ACD2.NUDSB = :NUDSB AND ACD2.CODUSU = :CODUSU AND CONS = 'N')) ");
            sql.appendSql("   OR ");
            sql.appendSql("\t\t(CODUSU = :CODUSU AND CONS = 'S')) ");
            sql.setNamedParameter("NUDSB", nuDsb);
            DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
            sql.setNamedParameter("CODUSU", confVO.asBigDecimal("CODUSU"));
            sql.setNamedParameter("CODGRUPO", confVO.asBigDecimal("CODGRUPO"));

            return sql.executeQuery().next();
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Fills requestBody in place with the stored configuration, the analysis groups, the menu
     * items and the flags. "chave" is required. "modoAutomatico" defaults to false, and "empresas"
     * is optional.
     */
    public static void buildConfig(EntityFacade dwfFacade, JdbcWrapper jdbc, JsonObject requestBody, BigDecimal codUsu) throws Exception {
        JsonArray itens = requestBody.getAsJsonArray("itens");
        String configName = requestBody.getAsJsonPrimitive("chave").getAsString();
        boolean modoAutomatico = requestBody.getAsJsonPrimitive("modoAutomatico") == null ? false : requestBody.getAsJsonPrimitive("modoAutomatico").getAsBoolean();
        String empresas = requestBody.getAsJsonPrimitive("empresas") != null ? requestBody.getAsJsonPrimitive("empresas").getAsString() : null;

        JsonObject params = new JsonObject();

        if (!modoAutomatico) {
            // Gson keeps the reference, so params is attached now and filled further down. In
            // automatic mode params, refreshTime and consolidacaoOpt are never sent.
            requestBody.add("params", params);
            requestBody.addProperty("refreshTime", MGECoreParameter.getParameterAsInt("com.gol.refresh.analises"));
            requestBody.add("consolidacaoOpt", buildAcessosConsolidacoes(dwfFacade, jdbc, codUsu));
        }

        //Recupera a configuração selecionada
        Element configElem = null;
        try {
            // getConfig already retries with user 0 on lookup failures. Any other failure is
            // swallowed here and leaves configElem null.
            configElem = getConfig(dwfFacade, configName, "T", codUsu);
        } catch (Exception e) {
        }

        //Atualiza todas as análises de com dados da configuração
        Map<String, Element> mapAnalises = new HashMap<String, Element>();
        if (configElem != null) {
            if (configElem.getChild("analises") != null) {
                List<Element> analisesConfig = configElem.getChild("analises").getChildren("analise");
                String resourceID = null;
                for (Element element : analisesConfig) {
                    resourceID = element.getAttributeValue("resourceID");
                    // Keyed by resourceID. A repeated resourceID keeps the last element.
                    mapAnalises.put(resourceID, element);
                }
            }

            if (!modoAutomatico) {
                if (configElem.getChild("params") != null) {
                    List<Element> paramsList = configElem.getChild("params").getChildren();
                    for (Element element : paramsList) {
                        // "periodo" becomes an object holding dtIni and dtFim. Every other child
                        // is sent as its text value.
                        if ("periodo".equals(element.getName())) {
                            JsonObject periodo = new JsonObject();
                            periodo.addProperty("dtIni", element.getAttributeValue("dtIni"));
                            periodo.addProperty("dtFim", element.getAttributeValue("dtFim"));
                            params.add(element.getName(), periodo);
                        } else {
                            params.addProperty(element.getName(), element.getValue());
                        }
                    }
                }
            }
            if (configElem.getAttribute("userID") != null) {
                requestBody.addProperty("userID", configElem.getAttributeValue("userID"));
            }
            if (configElem.getAttribute("tour") != null) {
                requestBody.addProperty("tour", configElem.getAttributeValue("tour"));
            }
            if (configElem.getAttribute("tourVersion") != null) {
                requestBody.addProperty("tourVersion", configElem.getAttributeValue("tourVersion"));
            }
        } else {
            try {
                // A second attempt as user 0, used only for the group list below. mapAnalises and
                // params stay empty on this path.
                configElem = getConfig(dwfFacade, configName, "T", BigDecimal.ZERO);

            } catch (Exception e) {
            }
        }

        boolean hasGroupConfig = (configElem != null && (configElem.getChild("grupoAnalises") != null && configElem.getChild("grupoAnalises").getContentSize() > 0));

        // The saved group layout is used only outside the JivaW profile and only when
        // grupoAnalises has content. Otherwise the fixed defaults are sent: group 0 always, and
        // group 1 only when optional 20456 is licensed.
        if (!ApplicationProfileManager.getInstance().isJivaW() && hasGroupConfig) {
            List<Element> gruposElem = configElem.getChild("grupoAnalises").getChildren("grupo");
            JsonArray grupos = new JsonArray();
            for (Element element : gruposElem) {
                JsonObject grupo = new JsonObject();
                grupo.addProperty("id", element.getAttributeValue("id"));
                grupo.addProperty("name", element.getAttributeValue("name"));
                grupo.addProperty("enable", element.getAttributeValue("enable"));
                grupo.addProperty("order", element.getAttributeValue("order"));
                grupos.add(grupo);
            }
            requestBody.add("grupoAnalises", grupos);
        } else {
            JsonArray grupos = new JsonArray();
            JsonObject grupo = new JsonObject();
            grupo.addProperty("id", 0);
            grupo.addProperty("name", I18nServerSideBundle.getString("lblNativos", GerenteOnLineHelper.class));
            grupo.addProperty("enable", true);
            grupo.addProperty("order", 0);
            grupos.add(grupo);

            if (SASUtil.temOpcional("20456")) {
                grupo = new JsonObject();
                grupo.addProperty("id", 1);
                grupo.addProperty("name", I18nServerSideBundle.getString("lblAvancados", GerenteOnLineHelper.class));
                grupo.addProperty("enable", true);
                grupo.addProperty("order", 1);
                grupos.add(grupo);
            }
            requestBody.add("grupoAnalises", grupos);
        }

        //Verifica quais analíses serão mostradas para o usuário
        MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.comercial.analise.con.gerente.online", codUsu);
        WorkspaceHelper workspaceHelper = null;
        try {
            workspaceHelper = new WorkspaceHelper(jdbc);
            // WorkspaceHelper is released in finally, even when buildItensMenu throws.
            buildItensMenu(dwfFacade, jdbc, workspaceHelper, itens, mapAnalises, codUsu, mgeResourceAuthorization, modoAutomatico, configName);
        } finally {
            WorkspaceHelper.releaseResources(workspaceHelper);
        }
        requestBody.addProperty("isJivaBI", ApplicationProfileManager.getInstance().isJivaW());
        requestBody.add("hasAcessPreferencias", new JsonPrimitive(mgeResourceAuthorization.hasAuthorization("pref")));

        // A null or empty list leaves the stored selection untouched. Parts are not trimmed, and
        // String.split drops trailing empties: "1,2," gives items "1" and "2".
        if (!StringUtils.isEmpty(empresas)) {
            ArrayList<String> empresasList = new ArrayList<String>(Arrays.asList(empresas.split(",")));
            String stringConfig = buildStringConf(empresasList);
            saveCompaniesSelected(dwfFacade, codUsu, stringConfig);
        }
    }

    private static String buildStringConf(ArrayList<String> companies) throws Exception {

        // Example: ["1","2"] gives <config allSelecteds="false"><item value="1" /><item value="2"
        // /></config>.
        String stringConfig = "<config allSelecteds=\"false\">";

        for (String comp : companies) {
            // Escapes the value so it cannot break out of the XML attribute
            String safeComp = comp.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            stringConfig += String.format("<item value=\"%s\" />", safeComp);
        }
        stringConfig += "</config>";
        return stringConfig;
    }

    private static void saveCompaniesSelected(EntityFacade dwfFacade, BigDecimal codUsu, String stringConfig) throws Exception {
        String chave = "br.com.meldaria.comercial.analise.con.gerente.online.multilist.Empresa";
        ConfigUtils.salvarConfig(dwfFacade, codUsu, chave, stringConfig);
    }

    private static JsonArray buildAcessosConsolidacoes(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        // Created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        JsonArray result = new JsonArray();

        // With the parameter off, the result is empty, and even the online-data entry below is
        // left out.
        if (!MGECoreParameter.getParameterAsBoolean("com.gol.usar.consolidacao.dados")) {
            return result;
        }

        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ");
        sql.appendSql("    CMV.CODCONFIG, ");
        sql.appendSql("    CMV.DESCRICAO, ");
        sql.appendSql("    CMV.DHULTEXEC, ");
        sql.appendSql("    CMV.AGRUPAPARC, ");
        sql.appendSql("    CMV.AGRUPAVENDEDOR, ");
        sql.appendSql("    CMV.AGRUPACENCUS, ");
        sql.appendSql("    CMV.AGRUPANATUREZA, ");
        sql.appendSql("    CMV.AGRUPAPROJETO, ");
        sql.appendSql("    CMV.AGRUPATOP, ");
        sql.appendSql("    CMV.AGRUPALOCAL ");
        sql.appendSql("FROM ");
        sql.appendSql("    TGFCMV CMV ");
        // User 0 gets no join and no access filter, so every configuration whose AUTOMATICO is not
        // 'I' is listed.
        if (codUsu.intValue() != 0) {
            // LEFT JOIN so that configurations with AUTOMATICO = 'S' still pass the filter without
            // any TGFUCM row.
            sql.appendSql("\t\tLEFT JOIN TGFUCM UCM ON(CMV.CODCONFIG = UCM.CODCONFIG) ");
        }
        sql.appendSql("WHERE ");
        sql.appendSql("    CMV.AUTOMATICO != 'I' ");

        if (codUsu.intValue() != 0) {
            sql.appendSql(" AND ( ( UCM.CODGRUPO = :CODGRUPO AND ");
            sql.appendSql("        UCM.CONSULTAR = 'S' AND ");
            sql.appendSql("        NOT EXISTS (SELECT 1 FROM TGFUCM TGFUCM2 ");
            sql.appendSql("                    WHERE TGFUCM2.CODUSU = :CODUSU AND TGFUCM2.CONSULTAR = 'N' )) OR ");
            sql.appendSql("      ( UCM.CODUSU = :CODUSU AND UCM.CONSULTAR = 'S' ) OR ");
            sql.appendSql("      ( CMV.AUTOMATICO = 'S' ) ");
            sql.appendSql("    ) ");
            DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
            sql.setNamedParameter("CODUSU", confVO.asBigDecimal("CODUSU"));
            sql.setNamedParameter("CODGRUPO", confVO.asBigDecimal("CODGRUPO"));
        }
        sql.appendSql("ORDER BY CMV.DESCRICAO ");

        ResultSet rset = sql.executeQuery();
        while (rset.next()) {
            JsonObject consolidacao = new JsonObject();
            consolidacao.add("data", new JsonPrimitive(rset.getInt("CODCONFIG")));
            consolidacao.add("value", new JsonPrimitive(rset.getString("DESCRICAO")));
            consolidacao.add("agrupaParc", new JsonPrimitive("S".equals(rset.getString("AGRUPAPARC"))));
            consolidacao.add("agrupaVendedor", new JsonPrimitive("S".equals(rset.getString("AGRUPAVENDEDOR"))));
            consolidacao.add("agrupaCencus", new JsonPrimitive("S".equals(rset.getString("AGRUPACENCUS"))));
            consolidacao.add("agrupaNatureza", new JsonPrimitive("S".equals(rset.getString("AGRUPANATUREZA"))));
            consolidacao.add("agrupaProjeto", new JsonPrimitive("S".equals(rset.getString("AGRUPAPROJETO"))));
            consolidacao.add("agrupaTop", new JsonPrimitive("S".equals(rset.getString("AGRUPATOP"))));
            consolidacao.add("agrupaLocal", new JsonPrimitive("S".equals(rset.getString("AGRUPALOCAL"))));
            // A null DHULTEXEC leaves the "dhultexec" key out rather than sending null.
            if (rset.getString("DHULTEXEC") != null) {
                consolidacao.add("dhultexec", new JsonPrimitive(dtFormat.format(rset.getTimestamp("DHULTEXEC"))));
            }
            result.add(consolidacao);
        }
        // Always appended last. Code -1 selects live data with every grouping enabled.
        JsonObject consolidacao = new JsonObject();
        consolidacao.addProperty("data", BigDecimal.valueOf(-1));
        consolidacao.addProperty("value", I18nServerSideBundle.getString("lblDadosOnline", GerenteOnLineHelper.class));
        consolidacao.add("agrupaParc", new JsonPrimitive(true));
        consolidacao.add("agrupaVendedor", new JsonPrimitive(true));
        consolidacao.add("agrupaCencus", new JsonPrimitive(true));
        consolidacao.add("agrupaNatureza", new JsonPrimitive(true));
        consolidacao.add("agrupaProjeto", new JsonPrimitive(true));
        consolidacao.add("agrupaTop", new JsonPrimitive(true));
        consolidacao.add("agrupaLocal", new JsonPrimitive(true));

        result.add(consolidacao);
        return result;
    }

    private static Element getConfig(EntityFacade dwfFacade, String chave, String tipo, BigDecimal userID) throws Exception {
        Element configElem = null;

        try {
            DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{chave, tipo, userID});
            Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
            // Detaching frees the root from its Document, so callers can read or re-parent it on
            // its own.
            configElem = doc.detachRootElement();
        } catch (Exception e) {
            // Only lookup failures fall back to the user-0 record. Any other exception, such as
            // unparseable XML, leaves configElem null. If the fallback also fails, null is
            // returned.
            if (e instanceof PersistenceException || e instanceof FinderException) {
                userID = BigDecimal.ZERO;
                try {
                    DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{chave, tipo, userID});
                    Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
                    configElem = doc.detachRootElement();
                    // Tags the fallback result with userID 0 so callers can tell the shared
                    // default from the user's own record. buildConfig passes this attribute on as
                    // "userID".
                    XMLUtils.addAttributeElement(configElem, "userID", userID);
                } catch (PersistenceException e1) {
                } catch (FinderException e1) {
                }
            }
        }
        return configElem;
    }

    public void buildControleAcessoGrupo(BigDecimal nuDsb, JsonObject requestBody) throws Exception {
        // Uses the instance jdbc, which must be set before calling.
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT GRU.CODGRUPO, GRU.NOMEGRUPO");
        // Reads only the group-wide row (CODUSU = 0). saveAcessoGrupo keeps at most one such row
        // per NUDSB and group, which keeps this scalar subquery to a single value.
        sql.appendSql(",(SELECT CONS FROM TSIACD ACD WHERE ACD.NUDSB = :NUDSB AND ACD.CODGRUPO = GRU.CODGRUPO AND ACD.CODUSU = 0) AS CONS");
        sql.appendSql(" FROM TSIGRU GRU");
        // Group 0 is never listed.
        sql.appendSql(" WHERE GRU.CODGRUPO <> 0");
        sql.appendSql(" ORDER BY GRU.CODGRUPO");
        sql.setNamedParameter("NUDSB", nuDsb);

        ResultSet rset = sql.executeQuery();
        JsonArray result = new JsonArray();
        while (rset.next()) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("CODGRUPO", new JsonPrimitive(rset.getInt("CODGRUPO")));
            jsonObject.add("NOMEGRUPO", new JsonPrimitive(rset.getString("NOMEGRUPO")));
            if (rset.getString("CONS") != null) {
                jsonObject.add("CONS", new JsonPrimitive(rset.getString("CONS")));
            } else {
                // A group with no row is reported as "N", denied by default.
                jsonObject.add("CONS", new JsonPrimitive("N"));
            }
            result.add(jsonObject);
        }
        requestBody.add("result", result);
    }

    public void saveAcessoGrupo(int nuDsb, int codGrupo, String cons) throws Exception {
        NativeSql update = new NativeSql(jdbc);
        update.appendSql(" UPDATE TSIACD SET CONS = ? WHERE CODUSU = 0 AND CODGRUPO = ? AND NUDSB = ? ");
        update.addParameter(cons);
        update.addParameter(codGrupo);
        update.addParameter(nuDsb);
        // Upsert. When the update reports no changed row, the group-wide row is inserted with
        // CODUSU 0.
        if (!update.executeUpdate()) {
            NativeSql insert = new NativeSql(jdbc);
            insert.appendSql(" INSERT INTO TSIACD (CONS, CODGRUPO, NUDSB, CODUSU) VALUES (?, ?, ?, 0)");
            insert.addParameter(cons);
            insert.addParameter(codGrupo);
            insert.addParameter(nuDsb);
            insert.executeUpdate();
        }
    }

    public boolean isRemoveSQLCommentsGOL() {
        return this.removeSQLCommentsGOL;
    }

    public void setRemoveSQLCommentsGOL(boolean removeSQLCommentsGOL) {
        this.removeSQLCommentsGOL = removeSQLCommentsGOL;
    }

    public void setConsiderarProvisoes(boolean value) {
        this.isConsiderarProvisoes = value;
    }

    public void setPerIni(Timestamp perIni) {
        this.perIni = perIni;
    }

    public void setPerFin(Timestamp perFin) {
        this.perFin = perFin;
    }

    public void setAgrupamento(String agrupamento) {
        this.agrupamento = agrupamento;
    }

    public class ResultadoRecDesp {
        public double dia;
        public double acumuladoMes;
        public double vencDia;
        public double acumuladoVencMes;
        public double totalDia;
        public double totalTitulosPerdidos;
        public double totalGeral;
    }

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
     * One total per SubTipoNegociacao, plus daily and monthly totals with their returns.
     */
    public class Resultado {
        public double vista;        // 1 - A Vista
        public double prazo;        // 2 - A Prazo
        public double parcelado;    // 3 - Parcelado
        public double chequePreDatado; // 4 - Cheque Pré-Datado
        public double crediario; // 5 - Crediario
        public double financeira; // 6 - Financeira
        public double cartao;       // 7 - Cartão de Crédito
        public double cartaoDebito; // 8 - Cartão de Débito
        public double voucher;      // 9 - Voucher

        public double totalDia;
        public double totalDevDia;
        public double totalMes;
        public double totalDevMes;
    }

    static class ItemMenuGOL {
        private String id;
        private String resourceId;
        private String sigla;
        private String descricao;
        private String onclick;
        private boolean isPersonalised;

        /**
         * Leaves isPersonalised false.
         */
        ItemMenuGOL(String id, String resourceId, String sigla, String descricao, String onclick) {
            this.id = id;
            this.resourceId = resourceId;
            this.sigla = sigla;
            this.descricao = descricao;
            this.onclick = onclick;
        }

        ItemMenuGOL(String id, String resourceId, String sigla, String descricao, String onclick, boolean isPersonalised) {
            this.id = id;
            this.resourceId = resourceId;
            this.sigla = sigla;
            this.descricao = descricao;
            this.onclick = onclick;
            this.isPersonalised = isPersonalised;
        }
    }
}
