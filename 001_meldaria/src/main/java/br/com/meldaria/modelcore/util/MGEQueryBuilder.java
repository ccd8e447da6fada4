/*
 * Builds the SQL text of a report from a FormatadorRelatorioVO and records the field, ordering and
 * filter-parameter metadata found along the way. buildSQL asks buildQuery for the chosen fields,
 * tables and join lines, and adds the tables and joins that the filter's fields need. It appends a
 * marked seller-restriction block, then the filter compiled by compileFilters into a parenthesized
 * fragment with $P{Pn} placeholders, and finally the GROUP BY and ORDER BY clauses. Each buildSQL
 * call rebuilds the instance state (metadadosCampos, camposOrdem, bufFiltros, filtersMetadata)
 * that the getters expose, so call the getters after it. setDateGroupingType must be called before
 * buildSQL for date grouping to take effect, and all metadata lookups go through
 * ReportMetaDataProvider.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.FormatadorRelatorioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioHierarquicoVO;
import br.com.meldaria.modelcore.report.MGECriteriaParameter;
import br.com.meldaria.modelcore.report.RelatoriosEstaticos;
import br.com.meldaria.modelcore.report.quickreport.util.AdjustsMaskUtil;
import br.com.meldaria.modelcore.util.MGEReportBuilder.MGECampoRelatorioWrapper;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.regex.RegexUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe responsável por construir a query de um relatório dado um FormatadorRelatorioVO.
 */
public class MGEQueryBuilder {

    /**
     * Marcas usadas para indicar um bloco de texto contendo filtro de vendedores.
     */
    public final static String MARCA_INICIO_FILTRO_VENDEDORES = "${inicio.filtro.vendedores}";
    /**
     * Together with MARCA_INICIO_FILTRO_VENDEDORES, this marker brackets the CODVEND IN (...)
     * conditions that buildSQL emits for each TGFCOM alias when seller filtering applies, so the
     * whole block can be found as one span of the SQL text.
     */
    public final static String MARCA_FIM_FILTRO_VENDEDORES = "${fim.filtro.vendedores}";

    /**
     * Marca usada para indicar a presença de uma lista de códigos de vendedor.
     */
    public static final String MARCA_LISTA_VENDEDORES = "${lista.vendedores}";

    /**
     * Pattern para validar uma expressão SQL quando esta for ou usar uma função de agregação.
     */
    private static final Pattern FUNCOES_AGREGACAO_PATTERN = Pattern.compile("^(.*\\b)(?:SUM|AVG|MIN|COUNT|MAX)\\b\\s*\\(.+$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Pattern para validar uma expressão SQL quando esta for ou contiver uma sub-consulta
     */
    private static final Pattern SUB_CONSULTA_PATTERN = Pattern.compile(".*\\bSELECT\\b.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


    /**
     * Matches a date written between '#' signs, optionally wrapped in single quotes. Group 1 is
     * the text between the hashes, so "'#dd/MM/yyyy#'" yields "dd/MM/yyyy". compileFilters uses it
     * only when the provider does not want literal dates as parameters.
     */
    private static final Pattern LITERAL_DATE_PATTERN = Pattern.compile("\'?#([^#]+)#\'?");

    /**
     * Matches ":DAT" plus digits, ignoring case. The filter helpers rewrite it to "__DATn__"
     * before the "::" token scan, and replaceNames restores it afterwards, so the colon of ":DATn"
     * is never taken as a field-name delimiter.
     */
    private static final String DAT_REGEX = "(?i)\\:DAT([0-9]+)";

    /**
     * Wrappers of the selected fields in SELECT-list order. It is rebuilt on every buildSQL call
     * and stays null until the first one, which buildSQLWithExtraParams and getMetadadosCampos
     * rely on.
     */
    private ArrayList<MGECampoRelatorioWrapper> metadadosCampos;

    /**
     * Holds the RelatorioHierarquicoVO of each ORDEM line that resolved to a field, in ORDER BY
     * order. buildSQL resets it on every call.
     */
    private List camposOrdem;

    /**
     * The single source of field metadata, the filter expression, user info and the date-parameter
     * mode. It is used without null checks, so it must be non-null.
     */
    private ReportMetaDataProvider metadataProvider;

    /**
     * The compiled filter as appended after WHERE. When it is not empty, buildSQL wraps it in
     * parentheses.
     */
    private StringBuffer bufFiltros;

    /**
     * Takes "D", "W", "M", "Q" or "Y"; null turns date grouping off. Any other non-null value
     * still forces a GROUP BY, but buildFieldFromGroupingType leaves date expressions unchanged
     * for it.
     */
    private String dateGroupingType;

    /**
     * Parameters found by the most recent extractCommonParameters call, which clears the list
     * before scanning.
     */
    private List<MGECriteriaParameter> filtersMetadata;

    static {
        // relatorios estaticos
        RelatoriosEstaticos.load("ESTRCTB2", "ESTRCTB2.xml");
        // These programs are registered as static reports. For any of them, loadCampoRelatorio
        // takes field definitions from the registered XML instead of querying
        // RelatorioHierarquico.
        RelatoriosEstaticos.load("BASRUSU", "BASRUSU.xml");
        RelatoriosEstaticos.load("BASRBAI", "BASRBAI.xml");
        RelatoriosEstaticos.load("BASRCID", "BASRCID.xml");
        RelatoriosEstaticos.load("BASRENDE", "BASRENDE.xml");
        RelatoriosEstaticos.load("BASRCOT", "BASRCOT.xml");
        RelatoriosEstaticos.load("FINRTOP", "FINRTOP.xml");
        RelatoriosEstaticos.load("FINRNATR", "FINRNATR.xml");
        RelatoriosEstaticos.load("BASRCUS", "BASRCUS.xml");
        RelatoriosEstaticos.load("FINRTTIT", "FINRTTIT.xml");
    }

    /**
     * Only stores the provider and creates the parameter list. Field and filter state is filled by
     * buildSQL.
     */
    public MGEQueryBuilder(ReportMetaDataProvider metadataProvider) {
        this.metadataProvider = metadataProvider;
        filtersMetadata = new ArrayList<MGECriteriaParameter>();
    }

    /**
     * Returns a map holding the SQL under "sql" as a StringBuffer. Under "fieldMetaData" it holds
     * one map per selected field with keys sqlName, description and type, in the same order as the
     * SELECT list.
     */
    public Map<String, Object> buildSQLWithExtraParams(FormatadorRelatorioVO relatorioVO, boolean replaceAccents)
            throws Exception {
        Map<String, Object> info = new HashMap<String, Object>();
        List<Map<String, String>> fieldDataMetadataList = new ArrayList<Map<String, String>>();

        // This must run before the loop below, because buildSQL replaces metadadosCampos with the
        // fields of this report.
        StringBuffer sql = buildSQL(relatorioVO, replaceAccents);
        info.put("sql", sql);

        for (MGECampoRelatorioWrapper campoWrapper : metadadosCampos) {
            Map<String, String> fieldMetadata = new HashMap<String, String>();
            RelatorioHierarquicoVO vo = campoWrapper.getCampoRelatorioVO();

            String sqlName = campoWrapper.getSQLName();
            String description = vo.getDESCRICAO();
            String type = vo.getTIPO();

            fieldMetadata.put("sqlName", sqlName);
            fieldMetadata.put("description", description);
            fieldMetadata.put("type", type);

            fieldDataMetadataList.add(fieldMetadata);
        }

        info.put("fieldMetaData", fieldDataMetadataList);

        return info;
    }

    /**
     * Assembles SELECT, FROM, WHERE (joins, seller block, filter), GROUP BY and ORDER BY in that
     * order. The join and filter parts of WHERE share the camposWhere prefix, which switches from
     * " WHERE " to " AND " after the first join line.
     */
    public StringBuffer buildSQL(FormatadorRelatorioVO relatorioVO, boolean replaceAccents) throws Exception {
        String programa = relatorioVO.getTIPO();
        String escolhidos = relatorioVO.getESCOLHIDOS();
        // Dialect 0 selects the Oracle forms (TRUNC, "(+)" joins). Every other dialect gets the
        // CONVERT/DATEADD forms and "*=" joins.
        boolean isOracle = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;
        StringBuffer sql = new StringBuffer();

        Map report = buildQuery(programa, escolhidos, isOracle, replaceAccents);
        ArrayList campos = (ArrayList) report.get("campos");
        Map tabelas = (Map) report.get("tabelas");
        Map ligacoes = (Map) report.get("ligacoes");

        boolean usaAgregacao = false;
        Collection groupByFields = new ArrayList();
        String resumo = relatorioVO.getRESUMO();
        String camposSelect = null;
        // The filter text may be null. buildTabelasFiltros, buildLigacaofiltros and compileFilters
        // each treat null as an empty filter.
        String strFiltro = metadataProvider.getFilterExpression(relatorioVO);
        Map<String, String> camposDatas = new HashMap<String, String>();
        Map aliasesTGFCOM = new HashMap();

        // The tenth character of RESUMO decides DISTINCT. For example, RESUMO "NNNNNNNNNI" gives
        // substring(9,10) = "I", so the query starts with "SELECT DISTINCT ". A RESUMO of ten
        // characters or fewer without that flag, or a null one, yields "SELECT ".
        if ((resumo != null) && (resumo.length() > 9)) {
            camposSelect = resumo.substring(9, 10).trim().equals("I") ? "SELECT DISTINCT " : "SELECT ";
        } else {
            camposSelect = "SELECT ";
        }

        // Reset per call so the metadata matches only the fields of this query.
        metadadosCampos = new ArrayList<MGECampoRelatorioWrapper>();
        //Pegar a expressao do campo para montar a lista de fields do select
        for (Iterator ite = campos.iterator(); ite.hasNext(); ) {
            MGECampoRelatorioWrapper campoWrapper = (MGECampoRelatorioWrapper) ite.next();
            metadadosCampos.add(campoWrapper);
            RelatorioHierarquicoVO vo = campoWrapper.getCampoRelatorioVO();
            String strExp = vo.getEXPRESSAO();
            if (strExp != null) {
                strExp = strExp.trim();
            }
            StringBuffer expressao = new StringBuffer(strExp);
            if (!isOracle && "S".equals(vo.getTIPO())) {//caso seja campo do tipo memo(text) e banco sql
                expressao.insert(0, " RTRIM(CONVERT(VARCHAR(8000), ").append(")) ");//converter em varchar(8000) para evitar problema de TEXT x VARCHAR
            }
            // camposSelect holds the SELECT keyword for the first field and ", " from then on. The
            // same append therefore writes both the keyword and the separators.
            sql.append(camposSelect);

            // The test is true when TIPO is a substring of "D-T", as "D" or "T" are. Such fields
            // are keyed by expression in camposDatas, so the GROUP BY section can emit the same
            // truncated form used here.
            if (("D-T".indexOf(vo.getTIPO()) > -1) && (dateGroupingType != null)) {
                String strExpressao = expressao.toString();
                camposDatas.put(strExpressao, null);
                sql.append(buildFieldFromGroupingType(isOracle, strExpressao));
            } else {
                sql.append(expressao.toString());
            }

            // Each column is aliased with the quoted SQL name chosen by normalizeFieldName. ORDER
            // BY later refers to this alias, not to the expression.
            sql.append(" As \"").append(campoWrapper.getSQLName()).append("\"");
            camposSelect = ", ";
            // Aggregate expressions never enter groupByFields. Non-aggregate expressions do,
            // unless they contain a SELECT, because a subquery column cannot be listed in GROUP
            // BY.
            if (isAggregate(strExp)) {
                usaAgregacao = true;
                continue;
            } else {
                Matcher m = SUB_CONSULTA_PATTERN.matcher(strExp);
                if (m.find() == false) {
                    groupByFields.add(strExp);
                }
            }
        }

        String camposFrom = " FROM ";
        //Pegando as tabelas do campo, se tiver tabela será acrescentada a cláusula FROM
        buildTabelasFiltros(tabelas, strFiltro, programa);

        // Seller filtering applies only to a non-zero user when the
        // usa.controle.vendedor.relatorio parameter is on and the user is not in the manager list.
        boolean filtrarVendedores = usaFiltroVendedores(metadataProvider.getAuthInfo());

        for (Iterator ite = tabelas.entrySet().iterator(); ite.hasNext(); ) {
            Entry entry = (Entry) ite.next();

            String tabela = ((String) entry.getValue()).toUpperCase();
            // A table entry is split into name, alias and trailing words. For example, "TAB1 T1 A
            // B" gives the placeholder for ("TAB1", "T1") followed by " A B". A bare "TAB1" passes
            // "" as the alias.
            String[] parts = tabela.split("\\s+");

            StringBuffer extraTable = new StringBuffer();

            if (parts.length > 2) {
                for (int i = 2; i < parts.length; i++) {
                    if (extraTable.length() > 0) {
                        extraTable.append(" ");
                    }
                    extraTable.append(parts[i]);
                }
            }

            sql.append(camposFrom
                    + CentralCertificacaoRelatorios.getPlaceHolder(parts[0], (parts.length > 1) ? parts[1] : ""));
            sql.append(" ").append(extraTable.toString());

            camposFrom = ", ";

            // The search for "TGFCOM" covers the whole uppercased entry, and the next word is
            // taken as its alias. For example, "TGFCOM COM" records alias "COM"; a bare "TGFCOM"
            // records nothing, so no seller condition is added for it.
            int inicioTGFCOM = tabela.indexOf("TGFCOM");

            if (filtrarVendedores && (inicioTGFCOM > -1)) {
                String[] tokens = tabela.substring(inicioTGFCOM).split("\\s+");

                if (tokens.length > 1) {
                    aliasesTGFCOM.put(tokens[1], null);
                }
            }
        }

        String camposWhere = " WHERE ";
        //Pegando as Ligações, se houver ligação será acrescentada a cláusula WHERE
        buildLigacaofiltros(ligacoes, strFiltro, programa);

        for (Iterator ite = ligacoes.entrySet().iterator(); ite.hasNext(); ) {
            Entry entry = (Entry) ite.next();
            sql.append(camposWhere + ((String) entry.getValue()).toUpperCase());

            camposWhere = " AND ";
        }

        // For each distinct TGFCOM alias, this emits "<prefix>ALIAS.CODVEND IN
        // (${lista.vendedores}) " between the start and end markers. The prefix is " WHERE " if no
        // join line was written and " AND " otherwise.
        if (!aliasesTGFCOM.isEmpty()) {
            sql.append(MARCA_INICIO_FILTRO_VENDEDORES);

            for (Iterator ite = aliasesTGFCOM.entrySet().iterator(); ite.hasNext(); ) {
                Entry entry = (Entry) ite.next();
                String fieldName = entry.getKey() + ".CODVEND IN (";
                sql.append(camposWhere).append(fieldName);
                sql.append(MARCA_LISTA_VENDEDORES).append(") ");
            }

            sql.append(MARCA_FIM_FILTRO_VENDEDORES);
        }

        // Besides building the fragment, compileFilters refreshes filtersMetadata and hands the
        // ordered criteria parameters to the provider.
        bufFiltros = compileFilters(strFiltro, programa);

        //Concatenando os filtros com a cláusula WHERE, se houve algum filtro será acrescentado a cláusula WHERE
        // Pegando as informações do StringBuffer bufFiltros
        if (bufFiltros.length() > 0) {
            // The parentheses keep an OR inside the user filter from binding across the join
            // conditions joined to it with AND.
            bufFiltros.insert(0, "(");
            bufFiltros.insert(bufFiltros.length(), ")");
            sql.append(camposWhere);
            sql.append(bufFiltros);
        }

        // A GROUP BY clause is written whenever a column aggregates or date grouping is on. The
        // plain columns go first, then the truncated date expressions.
        if (usaAgregacao || (dateGroupingType != null)) {
            String camposGrupos = " GROUP BY ";
            // Montando os campos da cláusula GROUP BY
            if (usaAgregacao) {
                for (Iterator ite = groupByFields.iterator(); ite.hasNext(); ) {
                    String fieldExp = (String) ite.next();

                    // Date columns are skipped here because the date loop below adds their
                    // truncated form, which is the form that appears in the SELECT list.
                    if ((dateGroupingType != null) && camposDatas.containsKey(fieldExp)) {
                        continue;
                    }

                    sql.append(camposGrupos + fieldExp);
                    camposGrupos = ", ";
                }
                camposGrupos = ", ";
            }

            if (dateGroupingType != null) {
                for (Iterator<Entry<String, String>> ite = camposDatas.entrySet().iterator(); ite.hasNext(); ) {
                    Entry<String, String> entry = ite.next();
                    String fieldExp = entry.getKey();

                    // The same transformation as in the SELECT list is applied here, so each
                    // grouped expression matches its selected column text.
                    fieldExp = buildFieldFromGroupingType(isOracle, fieldExp);

                    sql.append(camposGrupos + fieldExp);
                    camposGrupos = ", ";
                }
            }
        }

        String orderBy = " ORDER BY ";
        String strCamposOrder = relatorioVO.getORDEM();
        String campoOrdem;

        // An empty ORDEM string is handled exactly like a missing one, so no ORDER BY is written.
        if (StringUtils.getEmptyAsNull(strCamposOrder) == null) {
            strCamposOrder = null;
        }

        camposOrdem = new ArrayList();

        // Montando os campos da cláusula ORDER BY
        if (strCamposOrder != null) {
            // Each ORDEM line is a field description. Lines that do not resolve through the
            // provider are skipped without error, and the resolved ones order by their quoted
            // alias.
            StringTokenizer tokOrder = new StringTokenizer(strCamposOrder, "\r\n");
            while (tokOrder.hasMoreTokens()) {
                campoOrdem = tokOrder.nextToken();
                MGECampoRelatorioWrapper campoWrapper = metadataProvider.getCampoRelatorioByDescricao(programa, campoOrdem);
                if (campoWrapper != null) {
                    camposOrdem.add(campoWrapper.campoRelatorioVO);
                    sql.append(orderBy + "\"" + campoWrapper.getSQLName() + "\"");
                    orderBy = ", ";
                }
            }
        }

        return sql;
    }

    /**
     * Converts a date expression into its grouping bucket for the current dateGroupingType. Oracle
     * uses TRUNC with a format; other dialects rebuild a DATETIME from text parts in
     * day/month/year order. For example, "M" on a non-Oracle database turns X into CAST('01/' +
     * CONVERT(VARCHAR(2), MONTH(X)) + '/' + CONVERT(VARCHAR(4), YEAR(X)) AS DATETIME). An
     * unrecognized code returns the field unchanged.
     */
    private String buildFieldFromGroupingType(boolean isOracle, String field) {
        if (isOracle) {
            if ("D".equals(dateGroupingType)) {
                field = "TRUNC(" + field + ", 'DDD')";
            } else if ("W".equals(dateGroupingType)) {
                field = "TRUNC(" + field + ", 'W')";
            } else if ("M".equals(dateGroupingType)) {
                field = "TRUNC(" + field + ", 'MONTH')";
            } else if ("Q".equals(dateGroupingType)) {
                field = "TRUNC(" + field + ", 'Q')";
            } else if ("Y".equals(dateGroupingType)) {
                field = "TRUNC(" + field + ", 'Y')";
            }
        } else {
            if ("D".equals(dateGroupingType)) {
                field = "CAST(CONVERT(VARCHAR(2), DAY(" + field + ")) + '/' + " + "CONVERT(VARCHAR(2), MONTH(" + field
                        + ")) + '/' + " + "CONVERT(VARCHAR(4), YEAR(" + field + ")) AS DATETIME)";
            } else if ("W".equals(dateGroupingType)) {
                // This counts whole weeks from a fixed base value and adds them back, so every
                // date within one week maps to the same boundary date.
                field = "DATEADD(wk, DATEDIFF(wk, 6, " + field + "), 6)";
            } else if ("M".equals(dateGroupingType)) {
                field = "CAST('01/' + " + "CONVERT(VARCHAR(2), MONTH(" + field + ")) + '/' + "
                        + "CONVERT(VARCHAR(4), YEAR(" + field + ")) AS DATETIME)";
            } else if ("Q".equals(dateGroupingType)) {
                // DATEPART(Q) * 3 - 2 gives the first month of the quarter. For example, quarter 3
                // gives 3 * 3 - 2 = 7, so the bucket is day 01 of month 7 of the same year.
                field = "CAST('01/' + "
                        + "CONVERT(VARCHAR(2), DATEPART(Q, " + field
                        + ") * 3 - 2) + '/' + convert(varchar(4), YEAR(" + field + ")) AS DATETIME)";
            } else if ("Y".equals(dateGroupingType)) {
                field = "CAST('01/01/' + " + "CONVERT(VARCHAR(4), YEAR(" + field + ")) AS DATETIME)";
            }
        }

        return field;
    }

    /**
     * The parameter text is parsed into a numeric list. The user counts as a seller manager when
     * that list contains their user ID.
     */
    public static boolean ehGerenteVendedores(AuthenticationInfo authInfo) throws Exception {
        List list = ListBuilder
                .buildNumericListFromParameter((String) (MGECoreParameter.getParameter("lista.usuarios.gerente.vendedor")));
        return list.contains(authInfo.getUserID());
    }

    /**
     * Builds the key by plain formatting. For example, programa "ABC" with codRel 12 gives
     * "br.com.meldaria.mge.cubo.ABC.12.expressaofiltro".
     */
    public static String getResourceIdExpressaoFiltroCubo(BigDecimal codRel, String programa) {
        return String.format("br.com.meldaria.mge.cubo.%s.%s.expressaofiltro", programa, codRel.toString());
    }

    /**
     * Carrega informações sobre um campo de relatório.
     *
     * @param programa  Nome do programa a qual o campo pertence
     * @param descricao Descrição
     * @return Uma instância de MGECampoRelatorioWrapper com as informações sobre o campo ou <code>null</code>
     * caso a descrição não exista ou se não possuir expressão associada.
     */
    public static MGECampoRelatorioWrapper loadCampoRelatorio(String programa, String descricao) throws MGEModelException {
        // Static reports take precedence. Otherwise the first RelatorioHierarquico row matching
        // the program and description (both uppercased) with a non-null EXPRESSAO is used. Its
        // MASCARA is normalized through AdjustsMaskUtil before the VO is wrapped. Any exception is
        // rethrown through MGEModelException.throwMe.
        MGECampoRelatorioWrapper campoWrapper = null;

        try {
            RelatoriosEstaticos.RelatorioEstaticoInfo relatorioEstatico = RelatoriosEstaticos
                    .getRelatorioInfo(programa.toUpperCase());

            if (relatorioEstatico != null) {
                campoWrapper = new MGECampoRelatorioWrapper(relatorioEstatico.getCampo(descricao));
            } else {
                FinderWrapper finder = new FinderWrapper("RelatorioHierarquico",
                        "UPPER(this.PROGRAMA) = ? AND UPPER(this.DESCRICAO) = ? AND this.EXPRESSAO IS NOT NULL",
                        new Object[] { programa.toUpperCase(), descricao.toUpperCase() });

                Collection campo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

                if (!campo.isEmpty()) {
                    DynamicVO vo = (DynamicVO) campo.iterator().next();

                    vo.setProperty("MASCARA", AdjustsMaskUtil.maskProcess(vo.asString("MASCARA")));

                    RelatorioHierarquicoVO campoRelatorioVO = (RelatorioHierarquicoVO) vo.wrapInterface(RelatorioHierarquicoVO.class);

                    if (campoRelatorioVO != null) {
                        campoWrapper = new MGECampoRelatorioWrapper(campoRelatorioVO);
                    }
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }

        return campoWrapper;
    }

    public static boolean usaFiltroVendedores(AuthenticationInfo authInfo) throws Exception {
        // User ID 0 is never restricted by seller, whatever the parameters say.
        if (authInfo.getUserID().intValue() == 0) {
            return false;
        }

        // The parameter value is cast to Boolean and unboxed. The manager check only runs when the
        // parameter is true, because of the short-circuit &&.
        boolean usaFiltroVendedor = (Boolean) (MGECoreParameter.getParameter("usa.controle.vendedor.relatorio")) && !ehGerenteVendedores(authInfo);

        return usaFiltroVendedor;
    }

    /**
     * Retorna um <code>StringBuffer</code> contendo a cláusula WHERE do relatório.
     *
     * @return Um <code>StringBuffer</code> contendo a cláusula WHERE do relatório.
     */
    public StringBuffer getBufFiltros() {
        return bufFiltros;
    }

    /**
     * Retorna uma <code>List</code> contendo a jade-table RelatorioHierarquico dos campos em ordem de apresentação.
     *
     * @return Uma <code>List</code> contendo as jade-table RelatorioHierarquico dos campos em ordem de apresentação.
     */
    public List getCamposOrdem() {
        return camposOrdem;
    }

    public ArrayList<MGECampoRelatorioWrapper> getMetadadosCampos() {
        return metadadosCampos;

    }

    /**
     * Scans the filter for "::"-delimited field names (token type "F") and adds each resolved
     * field's LIGACAO lines to ligacoes. These lines are stored as written, without the
     * concatSubQueries and processaJoins treatment that buildQuery applies to selected fields.
     */
    private void buildLigacaofiltros(Map ligacoes, String filtros, String programa) throws Exception {
        String ligacao = null;
        String Chave = null;
        // Análise da Sintaxe do Filtro e dos campos referenciados - para colocar as
        // tabelas e as ligações necessárias
        if (filtros != null) {
            // ":DATn" is escaped first so the "::" scan below does not split on its colon.
            filtros = filtros.replaceAll(DAT_REGEX, "__DAT$1__");
        }
        StringBuffer bufFil = new StringBuffer(filtros == null ? "" : filtros);
        Map descCamposFiltros = StringUtils.removeTokens(bufFil, "::", "F");

        for (Iterator ite = descCamposFiltros.entrySet().iterator(); ite.hasNext(); ) {
            Entry entry = (Entry) ite.next();

            // Each token value still carries its colon delimiters, so all ':' characters are
            // deleted to get the bare field description used for the lookup.
            String campo = new StringUtils((String) entry.getValue()).deleteChars(':').toString();

            MGECampoRelatorioWrapper campoWrapper = metadataProvider.getCampoRelatorioByDescricao(programa, campo);

            if (campoWrapper != null) {
                StringTokenizer ligTok = new StringTokenizer(campoWrapper.campoRelatorioVO.getLIGACAO() == null ? ""
                        : campoWrapper.campoRelatorioVO.getLIGACAO(), "\r\n");
                while (ligTok.hasMoreTokens()) {
                    ligacao = ligTok.nextToken();
                    Chave = ligacao.replaceAll(" ", "");
                    ligacoes.put(Chave, ligacao);
                }
            }
        }
    }

    /**
     * Reads ESCOLHIDOS one line per field and collects the resolved wrappers, their tables and
     * their join lines into a map with keys "campos", "tabelas" and "ligacoes". isCustomReport
     * receives buildSQL's replaceAccents flag and only reaches normalizeFieldName. Lines that do
     * not resolve are skipped.
     */
    private Map buildQuery(String programa, String escolhidos, boolean isOracle, boolean isCustomReport) throws Exception {
        ArrayList campos = new ArrayList();
        Map tabelas = new LinkedHashMap();
        Map ligacoes = new HashMap();
        Map report = new HashMap();

        String descricaoCampo;
        String ligacao;
        String Chave;
        String strTabelas;
        String criteriosLigacao;
        MGECampoRelatorioWrapper campoRelatorioWrapper;

        StringTokenizer tok = new StringTokenizer(escolhidos, "\r\n");

        // Para cada campo selecionado na tela, montam-se as listas de:
        // Campos, ligacoes, e tabelas
        while (tok.hasMoreTokens()) {
            descricaoCampo = tok.nextToken();
            campoRelatorioWrapper = metadataProvider.getCampoRelatorioByDescricao(programa, descricaoCampo);
            if (campoRelatorioWrapper == null) {
                continue; // Caso o campo seja nulo, passa para o próximo campo
            }

            // The SQL alias is stored on the wrapper here, and later steps (SELECT alias, field
            // metadata) read it back through getSQLName.
            campoRelatorioWrapper.setSQLName(metadataProvider.normalizeFieldName(descricaoCampo, isCustomReport));

            campos.add(campoRelatorioWrapper);

            strTabelas = StringUtils.getEmptyAsNull(campoRelatorioWrapper.getCampoRelatorioVO().getTABELAS());

            if (strTabelas != null) {
                StringTokenizer tabelasTok = new StringTokenizer(strTabelas, "\r\n");
                while (tabelasTok.hasMoreTokens()) {
                    String tabela = tabelasTok.nextToken().toUpperCase();

                    StringUtils stringTable = new StringUtils(tabela);
                    // The key is the uppercased table text with spaces removed and the value keeps
                    // the spaces. A repeated table overwrites the value but keeps its first
                    // position in the LinkedHashMap.
                    tabelas.put(stringTable.deleteChars(' ').toString(), tabela);
                }
            }

            criteriosLigacao = campoRelatorioWrapper.campoRelatorioVO.getLIGACAO();

            if (criteriosLigacao != null) {
                // Joining the lines of the first parenthesized group first keeps a multi-line
                // subquery condition as a single token for the line split below.
                criteriosLigacao = concatSubQueries(criteriosLigacao);
                StringTokenizer ligTok = new StringTokenizer(criteriosLigacao, "\r\n");

                while (ligTok.hasMoreTokens()) {
                    // Each join line is rewritten into the outer-join syntax of the current
                    // dialect before it is keyed and stored.
                    ligacao = processaJoins(ligTok.nextToken(), isOracle);
                    Chave = ligacao.replaceAll(" ", "");
                    ligacoes.put(Chave, ligacao);
                }
            }
        }

        report.put("campos", campos);
        report.put("tabelas", tabelas);
        report.put("ligacoes", ligacoes);

        return report;
    }

    /**
     * Seta as tabelas do filtro no map tabelas de acordo com a expressão.
     *
     * @param tabelas A map
     * @param filtros String
     */
    private void buildTabelasFiltros(Map tabelas, String filtros, String programa) throws Exception {
        // Análise da Sintaxe do Filtro e dos campos referenciados - para colocar as
        // tabelas e as ligações necessárias
        if (filtros != null) {
            filtros = filtros.replaceAll(DAT_REGEX, "__DAT$1__");
        }
        StringBuffer bufFil = new StringBuffer(filtros == null ? "" : filtros);
        Map descCamposFiltros = StringUtils.removeTokens(bufFil, "::", "T");

        for (Iterator ite = descCamposFiltros.entrySet().iterator(); ite.hasNext(); ) {
            Entry entry = (Entry) ite.next();
            String campo = new StringUtils((String) entry.getValue()).deleteChars(':').toString();

            MGECampoRelatorioWrapper campoWrapper = metadataProvider.getCampoRelatorioByDescricao(programa, campo);

            if (campoWrapper != null) {
                StringTokenizer tabelasTok = new StringTokenizer(
                        campoWrapper.campoRelatorioVO.getTABELAS() == null ? "" : campoWrapper.campoRelatorioVO.getTABELAS(), "\r\n");

                while (tabelasTok.hasMoreTokens()) {
                    String tabela = tabelasTok.nextToken().toUpperCase();

                    StringUtils stringTable = new StringUtils(tabela);
                    tabelas.put(stringTable.deleteChars(' ').toString(), tabela);
                }
            }
        }
    }

    /**
     * Turns the filter expression into a SQL fragment in stages. It normalizes the logical
     * operators, handles dates and string literals, collects every prompt parameter by position,
     * marks optional ones, swaps field names for their expressions and numbers the parameters. The
     * order matters, because the positions recorded in paramsByIndex are taken on the buffer after
     * all {l} and {d} swaps.
     */
    private StringBuffer compileFilters(String strFilter, String programa) throws Exception {
        strFilter = StringUtils.getNullAsEmpty(strFilter);
        if (strFilter != null) {
            // Quoted 'NAO' and 'SIM' become the one-letter values 'N' and 'S'.
            strFilter = strFilter.replaceAll("'NAO'", "'N'");
            strFilter = strFilter.replaceAll("'SIM'", "'S'");
        }

        // compilação da expressão do filtro para um statement de query
        // Substituindo os parâmetros por ? e setando no Map paramsByIndex os parâmetros e seus tipos de acordo com
        // seus índices dentro da expressão.
        int placeHolderStart = 0;
        Map paramsByIndex = new TreeMap();
        StringBuffer buf = new StringBuffer();

        buf.append(HashTagReplacer.replace(strFilter));

        // Tratando os operadores lógicos AND e OR
        // Substitui as letras E(maiúsculo) pela palavra reservada AND.
        StringUtils.replaceString(".E.", " AND ", buf, true);
        // Substitui as letras e(minúsculo) pela palavra reservada AND.
        StringUtils.replaceString(".e.", " AND ", buf, true);
        // Substitui as letras OU(maiúsculo) pela palavra reservada OR.
        StringUtils.replaceString(".OU.", " OR ", buf, true);
        // Substitui as letras ou(minusculo) pela palavra reservada OR.
        StringUtils.replaceString(".ou.", " OR ", buf, true);
        // Substitui por espaço o retorno do carro
        StringUtils.replaceString("\r", " ", buf, true);
        // Substituir por espaço a quebra de linha.
        StringUtils.replaceString("\n", " ", buf, true);
        // Trim espaço em branco no início e fim da String
        String trimed = buf.toString().trim();

        // One dangling operator is stripped at each end. For example, "AND X = 1 OR" becomes "X =
        // 1", so a filter built from optional pieces still parses.
        if (trimed.startsWith("AND ")) {
            trimed = trimed.substring("AND ".length()).trim();
        }
        if (trimed.startsWith("OR ")) {
            trimed = trimed.substring("OR ".length()).trim();
        }

        if (trimed.endsWith(" AND")) {
            trimed = trimed.substring(0, trimed.length() - " AND".length()).trim();
        }

        if (trimed.endsWith(" OR")) {
            trimed = trimed.substring(0, trimed.length() - " OR".length()).trim();
        }

        buf.setLength(0);
        buf.append(trimed);

        // Removendo os tokens identificados pelos delimitadores "##".
        // Tokens são salvos no map dateParameters
        Map dateParameters = null;

        // There are two date modes. If the provider asks for it, "##"-delimited dates are pulled
        // out as "D" tokens and later become type-1 parameters. Otherwise each #...# date must
        // parse as dd/MM/yyyy and is rewritten as a quoted literal, so "#dd/MM/yyyy#" becomes
        // "'dd/MM/yyyy'".
        if (metadataProvider.useLiteralDateAsParameter()) {
            dateParameters = StringUtils.removeTokens(buf, "##", "D");
        } else {
            Matcher matcher = LITERAL_DATE_PATTERN.matcher(buf.toString());

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            buf.setLength(0);

            while (matcher.find()) {
                String strDate = matcher.group(1);

                try {
                    simpleDateFormat.parse(strDate);
                } catch (ParseException e) {
                    // An unparsable date is registered as CORE_E01068 and thrown as an
                    // IllegalArgumentException with the ParseException as its cause.
                    IllegalArgumentException illegalArgumentException =
                            (IllegalArgumentException) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01068",
                                    new IllegalArgumentException("Data inválida no filtro: " + strDate));

                    illegalArgumentException.initCause(e);

                    throw illegalArgumentException;
                }
                matcher.appendReplacement(buf, "'$1'");
            }

            matcher.appendTail(buf);
        }

        // Removendo os literais localizados entre aspas simples ou duplas
        Map stringLiterais = StringUtils.removeTokens(buf, "''" + "\"\"", "S");
        // This must run after the literals are removed. It rewrites every [name] and ? into a bare
        // ? and returns one parameter per occurrence, left to right.
        List comParams = extractCommonParameters(buf, programa);

        Collection literalParams = new ArrayList();

        for (Iterator ite = stringLiterais.entrySet().iterator(); ite.hasNext(); ) {
            Entry entry = (Entry) ite.next();
            String literalValue = (String) entry.getValue();

            // somente para os literais que tenham '?', pois só estes serão usados como parâmetro
            if (literalValue.indexOf('?') > -1) {
                placeHolderStart = buf.indexOf((String) entry.getKey());
                // The parameter's expression is the text between the last whole-word WHERE, AND or
                // OR and the placeholder.
                int expStart = getParameterExpressionStartIndex(buf.substring(0, placeHolderStart));
                String paramExpression = buf.substring(expStart, placeHolderStart).trim();
                MGECriteriaParameter p = new MGECriteriaParameter(parseExpression(paramExpression));
                p.setLiteral(literalValue.substring(1, literalValue.length() - 1));
                p.setType(0);
                p.setPronpt(true);

                String key = (String) entry.getKey();
                int index = buf.indexOf(key);
                buf.replace(index, index + key.length(), "{l}");

                literalParams.add(p);
            }
        }

        Collection dateParams = new ArrayList();

        if (dateParameters != null) {
            for (Iterator ite = dateParameters.entrySet().iterator(); ite.hasNext(); ) {
                Entry entry = (Entry) ite.next();
                String literalValue = (String) entry.getValue();

                placeHolderStart = buf.indexOf((String) entry.getKey());
                int expStart = getParameterExpressionStartIndex(buf.substring(0, placeHolderStart));
                String paramExpression = buf.substring(expStart, placeHolderStart).trim();
                MGECriteriaParameter p = new MGECriteriaParameter(parseExpression(paramExpression));
                p.setLiteral(literalValue.substring(1, literalValue.length() - 1));
                p.setType(1);
                String key = (String) entry.getKey();
                int index = buf.indexOf(key);
                // Each date token becomes {d} and yields a type-1 parameter whose literal is the
                // token text without its first and last characters.
                buf.replace(index, index + key.length(), "{d}");

                dateParams.add(p);
            }
        }

        // Each ? in the buffer is matched, left to right, with the next common parameter. This
        // relies on extractCommonParameters having produced exactly one parameter per remaining ?.
        if (!comParams.isEmpty()) {
            Iterator ite = comParams.iterator();

            placeHolderStart = 0;

            while ((placeHolderStart = buf.indexOf("?", placeHolderStart)) > -1) {
                // paramsByIndex is a TreeMap keyed by character position. Its values therefore
                // come out in the order the ?, {l} and {d} markers appear, which is the order
                // replaceParamTypes later numbers them P0, P1 and so on.
                paramsByIndex.put(Integer.valueOf(placeHolderStart), ite.next());
                placeHolderStart++;
            }
        }

        if (!literalParams.isEmpty()) {
            final Iterator ite = literalParams.iterator();
            RegexUtils.groupIterate("\\{l\\}", buf, new RegexUtils.GroupIterator() {
                public void next(String group, int start, int end) {
                    paramsByIndex.put(Integer.valueOf(start), ite.next());
                }
            });
        }

        if (!dateParams.isEmpty()) {
            final Iterator ite = dateParams.iterator();
            RegexUtils.groupIterate("\\{d\\}", buf, new RegexUtils.GroupIterator() {
                public void next(String group, int start, int end) {
                    paramsByIndex.put(Integer.valueOf(start), ite.next());
                }
            });
        }

        // Optional-parameter marks are numbered using the same position order, so each mark's
        // number equals the parameter's final P index.
        defineIndexToNonRequiredParams(buf, paramsByIndex);

        metadataProvider.putAllCriteriaParams(paramsByIndex.values());

        // Once every parameter is indexed, the {d} and {l} markers become plain ? so
        // replaceParamTypes numbers all of them together.
        String s = Pattern.compile("\\{d\\}|\\{l\\}", Pattern.DOTALL).matcher(buf).replaceAll("?");

        buf.delete(0, buf.length());
        buf.append(s);

        // rollback literais
        StringUtils.rollbackTokens(buf, stringLiterais, "S");

        // Substituição dos nomes de campos por suas expressões SQL
        replaceNames(buf, programa, comParams);
        replaceParamTypes(buf);

        return buf;
    }

    private void defineIndexToNonRequiredParams(StringBuffer buf, Map paramsByIndex) {
        int paramIndex = 0;
        String optMark = "/*s_opt_param_000/*";
        Iterator ite = paramsByIndex.entrySet().iterator();

        while (ite.hasNext()) {
            Entry entry = (Entry) ite.next();
            MGECriteriaParameter p = (MGECriteriaParameter) entry.getValue();

            if (p.hasExtraParams() && "n".equalsIgnoreCase((String) p.getExtraParams().get("req"))) {
                int placeHolderPosition = ((Integer) entry.getKey()).intValue();
                int markPosition = buf.lastIndexOf(optMark, placeHolderPosition);
                String newValue = "/*s_opt_param_" + StringUtils.stringZero(Integer.valueOf(paramIndex), 3) + "*/";

                buf.replace(markPosition, markPosition + optMark.length(), newValue);
            }

            paramIndex++;
        }
    }

    /**
     * Se a expressão contiver uma sub-consulta os caracteres de quebra de linha são substituídos pelo token "AND" para
     * que a sub-consulta entre parenteses fique em uma mesma linha.
     */
    private String concatSubQueries(String query) {
        // Only the first "(" and its matching ")" are processed. CRLF line breaks inside that
        // group become " AND ", while breaks outside it remain and still split the LIGACAO into
        // separate conditions.
        StringBuffer buf = new StringBuffer(query);

        int subQueryOpenPositon = buf.indexOf("(");

        if (subQueryOpenPositon > -1) {
            int subQueryClosePosition = StringUtils.getDelimiterClosingPosition(query, '(', ')', subQueryOpenPositon);
            buf.replace(subQueryOpenPositon, subQueryClosePosition,
                    buf.substring(subQueryOpenPositon, subQueryClosePosition).replaceAll("\r\n", " AND "));
        }

        return buf.toString();
    }

    /*
     * Extrai parametros comumuns '?' da expressão e os analisa para identificar o seu tipo pela pela jade-table
	 * CampoRelatórioe se o campo não existir há uma tentativa de inferir o tipo pelo seu prefixo.
	 *
	 * @param buf O <code>String</code> contendo a expressão
	 * @return Uma lista contendo os parâmetros, um elemento para cada ocorrência.
	 */
    private List extractCommonParameters(StringBuffer buf, String programa) throws Exception {
        List result = new ArrayList();
        ArrayList params = new ArrayList();
        int placeHolderStart = 0;
        int fromIndex = 0;
        filtersMetadata.clear();

        Matcher m = Pattern.compile("\\[[^\\]]+\\]|\\?", Pattern.DOTALL).matcher(buf.toString());

        buf.setLength(0);

        while (m.find()) {
            params.add(m.group());
            // O caractere ? é considerado um caractere especial na expressão regular,
            // para converte-lo para o Java RegExp literal a ocorrência da ? na String
            // deve ser precedida pelo caractere '\'.
            m.appendReplacement(buf, "\\?");
        }

        m.appendTail(buf);

        int paramsIndex = 0;
        boolean hasParameterMetadata = false;

        while ((placeHolderStart = buf.indexOf("?", fromIndex)) > -1) {
            int expStart = fromIndex + getParameterExpressionStartIndex(buf.substring(fromIndex, placeHolderStart));
            int optionalParamsMarkLen = 0;
            String paramExpression = buf.substring(expStart, placeHolderStart).trim();
            String extraParams = null;
            Map<String, String> extraParamsMap = null;

            if ((placeHolderStart + 3) < buf.length()) {
                if (buf.substring(placeHolderStart + 1, placeHolderStart + 4).equals("/*{")) {
                    hasParameterMetadata = true;

                    String paramString = buf.substring(expStart);

                    boolean hasExtraParams = (paramString.indexOf("/*{") != -1) && (paramString.indexOf("}*/") != -1);

                    if (hasExtraParams) {
                        extraParams = paramString.substring(paramString.indexOf("/*{") + 2, paramString.indexOf("}*/") + 1);

                        if (StringUtils.getEmptyAsNull(extraParams) != null) {
                            extraParamsMap = getParamsAsMap(extraParams);
                        }
                    }
                }
            }

            paramExpression = parseExpression(paramExpression);

            MGECriteriaParameter p = buildCriteriaParameter(paramExpression, extraParamsMap);

            String originalParamName = (String) params.get(paramsIndex);

            // decidir tipo do parâmetro
            if (originalParamName.equals("?")) {// se é o caractere ?
                // resolver o tipo pelo campo da expressão
                MGECampoRelatorioWrapper campoWrapper = metadataProvider.getCampoRelatorioByDescricao(programa, getNomeExpression(
                        paramExpression));

                RelatorioHierarquicoVO campoVO = null;

                if (campoWrapper != null) {
                    campoVO = campoWrapper.getCampoRelatorioVO();
                }

                // propagar informações adicionais
                if (p.hasExtraParams() && p.getExtraParams().containsKey("entity")) {
                    p.setType(5);
                } else if (campoVO != null) {
                    p.setType(MGECriteriaParameter.resolvType(campoVO.getTIPO()));
                } else {                                    // TIPO TEXTO
                    p.setType(0);
                }
            } else {                                      // se é um parâmetro literal [xxx]
                // resolver o tipo pelas letras iniciais do nome do parâmetro
                String originalParamNamePrefix = "";
                String label = originalParamName.substring(1, originalParamName.length() - 1);

                p.setRelatedExpression(label);

                // The type comes from the first three letters of the bracketed label, but only
                // when the label is longer than three characters. For example, "[DATINI]" gives
                // type 1 and "[NUMVLR]" gives type 4, while "[DAT]" stays text.
                if (label.length() > 3) {
                    originalParamNamePrefix = label.substring(0, 3).toUpperCase();
                }

                if (originalParamNamePrefix.equals("DAT")) {
                    p.setType(1);
                } else if (originalParamNamePrefix.equals("DTH")) {
                    p.setType(3);
                } else if (originalParamNamePrefix.equals("INT")) {
                    p.setType(2);
                } else if (originalParamNamePrefix.equals("NUM")) {
                    p.setType(4);
                } else {                                    // TIPO TEXTO
                    p.setType(0);
                }
            }

            // tratar parâmetros opcionais (não obrigatórios) da expressão
            if (p.hasExtraParams() && "n".equals(p.getExtraParams().get("req"))) {
                String toInsertOnExpStart = "/*s_opt_param_000/*";
                String toInsertOnExpEnd = "/*e_opt_param*/";
                optionalParamsMarkLen = toInsertOnExpStart.length() + toInsertOnExpEnd.length();
                buf.insert(expStart, toInsertOnExpStart);
                buf.insert(placeHolderStart + 1 + toInsertOnExpStart.length(), toInsertOnExpEnd);
            }

            p.setPronpt(true);
            result.add(p);
            filtersMetadata.add(p);

            fromIndex = placeHolderStart + 1 + optionalParamsMarkLen;
            paramsIndex++;
        }

        // Metadata blocks are stripped only after all parameters are read, because the loop reads
        // them from the buffer. They are never left in the SQL.
        if (hasParameterMetadata) {
            removeParamMetadata(buf);
        }

        return result;
    }

    private void removeParamMetadata(StringBuffer queryString) {
        int start = 0;
        while ((start = queryString.indexOf("/*{")) != -1) {
            int end = queryString.indexOf("}*/", start);
            if (end < 0) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01069",
                        new IllegalStateException("Formato de metadados de parametros inválido: \n" + queryString));
            }
            queryString.replace(start, end + 3, "");
        }
    }

    /**
     * The parameter is required only when "req" equals "s", ignoring case; without a "req" key the
     * flag is left untouched. An entity name gets its description added to the same map before the
     * map is attached.
     */
    private MGECriteriaParameter buildCriteriaParameter(String paramExpression, Map<String, String> extraParamsMap) throws Exception {
        MGECriteriaParameter p = new MGECriteriaParameter();

        if (extraParamsMap != null) {
            if (extraParamsMap.containsKey("req")) {
                p.setRequired("s".equalsIgnoreCase((String) extraParamsMap.get("req")));
            }

            fillAdditionalParamMetadata(extraParamsMap);

            p.setExtraParams(extraParamsMap);
        }

        p.setRelatedExpression(paramExpression);
        p.setLiteral("?");

        return p;
    }

    /**
     * When an "entity" key is present, the first Instancia whose NOMEINSTANCIA equals it supplies
     * DESCRINSTANCIA as "entity.description". If nothing matches, the map is left unchanged.
     */
    private void fillAdditionalParamMetadata(Map<String, String> extraParamInfoMap) throws Exception {
        String entityName = extraParamInfoMap.get("entity");

        if (entityName != null) {
            EntityFacade coreEntityFacade = EntityFacadeFactory.getDWFFacade();

            Collection lstInstancia = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?",
                    new Object[] { entityName }));

            if (!lstInstancia.isEmpty()) {
                DynamicVO vo = (DynamicVO) lstInstancia.iterator().next();

                extraParamInfoMap.put("entity.description", vo.asString("DESCRINSTANCIA"));
            }
        }
    }

    /**
     * Braces are dropped, the text is split on ';' and then on '='. Keys are lowercased and
     * trimmed, values are only trimmed, and an entry with more than one '=' is ignored. For
     * example, "{Req=n;Entity=Foo}" gives req "n" and entity "Foo". Any "type" key is discarded.
     */
    private Map<String, String> getParamsAsMap(String params) {
        Map<String, String> paramsMap = new HashMap();
        String[] paramsArray = params.replace("{", "").replace("}", "").split(";");

        for (int i = 0; i < paramsArray.length; i++) {
            String[] param = paramsArray[i].split("=");
            String key = param[0].toLowerCase().trim();

            if (param.length == 2) {
                paramsMap.put(key, param[1].trim());
            } else if (param.length == 1) {
                paramsMap.put(key, "");
            }
        }

        if (paramsMap.containsKey("type")) {
            paramsMap.remove("type");
        }

        return paramsMap;
    }

    /**
     * @param s String contendo o nome da expressão e os parâmetros extras(caso sejam definidos).
     * @return Uma String contendo o nome da expressão.
     */
    private String getNomeExpression(String s) {
        // Copies characters from index 1 up to the first ':' or the next-to-last character, and
        // trim then drops the unused NUL padding of the 1024-character array. For example,
        // ":Parceiro: =" yields "Parceiro".
        char[] result = new char[1024];
        char[] strAux = s.toCharArray();

        // excluindo options
        for (int i = 1; (i < (strAux.length - 1)) && (strAux[i] != ':'); i++) {
            result[i] = strAux[i];
        }

        return (new String(result)).trim();
    }

    /**
     * For each of where, and and or, this finds the last case-insensitive occurrence not glued to
     * a letter or digit, and returns the position just after the latest one found, or 0 if none.
     * For example, in "x = 1 and :Cli: = " it returns the index after "and". The "or" inside "for"
     * is skipped.
     */
    private int getParameterExpressionStartIndex(String exp) {
        String[] expStarters = new String[] { "where", "and", "or" };

        exp = exp.toLowerCase();

        int expStart = 0;

        for (int i = 0; i < expStarters.length; i++) {
            int fromIndex = exp.length();
            int lastIndex = 0;
            int starterLen = expStarters[i].length();

            while ((lastIndex = exp.lastIndexOf(expStarters[i], fromIndex)) > -1) {
                char previousChar = lastIndex > 0 ? exp.charAt(lastIndex - 1) : 0;
                char nextChar = (lastIndex + starterLen) < exp.length() ? exp.charAt(lastIndex + starterLen) : 0;

                if (Character.isLetterOrDigit(previousChar) || Character.isLetterOrDigit(nextChar)) {
                    fromIndex = lastIndex - 1;
                } else {
                    break;
                }
            }

            if (lastIndex > expStart) {
                expStart = lastIndex + starterLen;
            }
        }

        return expStart;
    }

    /**
     * Verifica se a expressão é ou usa uma função de agregação, por exemplo se a expressão for
     * <code>SUM(tabela.coluna)</code> ou <code>VALOR + AVG(x)</code>.
     *
     * @param expressao Uma <code>String</code>
     * @return <code>true</code> se a expressão for ou usar uma função de agregação ou <code>false</code> caso contrário.
     */
    private boolean isAggregate(String expressao) {
        // The pattern needs an aggregate name followed by "(". Group 1 is the greedy prefix before
        // the last such name, and a SELECT in that prefix marks a subquery instead of an
        // aggregate. For example, "VLR + SUM(X)" is true, while "(SELECT SUM(X) FROM T)" is false
        // because its prefix is "(SELECT ".
        boolean result = false;
        Matcher matcher = FUNCOES_AGREGACAO_PATTERN.matcher(expressao);

        if (matcher.matches()) {

            result = matcher.group(1).toUpperCase().indexOf("SELECT") == -1;
        }

        return result;
    }

    /**
     * Deletes every '(' (but not ')') and trims, so "(A = " becomes "A =". The result is the
     * expression text stored with each parameter.
     */
    private String parseExpression(String s) {
        StringUtils stringUtils = new StringUtils(s);
        stringUtils.deleteChars('(');
        return stringUtils.toString().trim();
    }

    /**
     * For Oracle, "A.X *= B.X" becomes "A.X = B.X (+)". For other dialects, "(+) =" becomes "*=";
     * if any "(+)" is still left after that, every "=" turns into "*=" and the "(+)" is removed,
     * so "A.X = B.X(+)" becomes "A.X *= B.X".
     */
    private String processaJoins(String sql, boolean isOracle) {
        if (isOracle) {
            if (sql.indexOf("*=") > -1) {
                sql = sql.replaceAll("\\*=", "=") + " (+)";
            }
        } else {
            sql = sql.replaceAll("\\(\\+\\) =", "*=");

            boolean maisUmJoin = sql.indexOf("(+)") > -1;
            if (maisUmJoin) {
                sql = sql.replace("=", "*=");
                sql = sql.replaceAll("\\(\\+\\)", "");
            }
        }

        return sql;
    }

    private void replaceNames(StringBuffer buf, String programa, List params) throws Exception {
        if (buf.length() > 0) {
            // ":DATn" is escaped around the "::" scan below and restored right after, so date
            // parameters keep their form in the final SQL.
            String escaped = buf.toString().replaceAll(DAT_REGEX, "__DAT$1__");

            buf.setLength(0);
            buf.append(escaped);
        }

        Map stringCampos = StringUtils.removeTokens(buf, "::", "N");

        if (buf.length() > 0) {
            String escaped = buf.toString().replaceAll("__DAT([0-9]+)__", "\\:DAT$1");

            buf.setLength(0);
            buf.append(escaped);
        }

        int index = 0;

        for (Iterator ite = stringCampos.entrySet().iterator(); ite.hasNext(); ) {
            MGECriteriaParameter parameter = null;
            Entry entry = (Entry) ite.next();

            MGECampoRelatorioWrapper campoRelatorioWrapper = metadataProvider.getCampoRelatorioByDescricao(programa,
                    new StringUtils((String) entry.getValue()).deleteChars(':').toString());

            // A resolved field name is replaced, at its token placeholder, by the field's trimmed
            // EXPRESSAO.
            if (campoRelatorioWrapper != null) {
                String expressao = campoRelatorioWrapper.getCampoRelatorioVO().getEXPRESSAO();
                if (expressao != null) {
                    expressao = expressao.trim();
                }
                StringUtils.replaceString((String) entry.getKey(), expressao, buf, true);
            }

            index++;
        }
    }

    /**
     * Each pass replaces the first remaining ? and resets the matcher, because the buffer has
     * changed under it. The counter numbers the parameters from zero, and the replacement text
     * contains no ?, so the loop ends.
     */
    private void replaceParamTypes(StringBuffer buf) {
        Matcher m = Pattern.compile("\\?", Pattern.MULTILINE | Pattern.DOTALL).matcher(buf);

        int cont = 0;

        while (m.find()) {
            buf.replace(m.start(), m.end(), "$P{P" + cont++ + "}");
            m.reset();
        }
    }

    /**
     * Must be called before buildSQL to affect the query it builds. Passing null turns date
     * grouping off again.
     */
    public void setDateGroupingType(String type) {
        this.dateGroupingType = type;
    }

    /**
     * The callbacks the builder needs from its host: field lookup by description, SQL alias
     * naming, the filter text, the user identity, where to send the compiled criteria parameters,
     * and which date-literal mode compileFilters uses.
     */
    public static interface ReportMetaDataProvider {

        public AuthenticationInfo getAuthInfo();

        /**
         * Called for every selected field, filter field and ORDEM line. A null return makes the
         * builder skip that name.
         */
        public MGECampoRelatorioWrapper getCampoRelatorioByDescricao(String programa, String descricaoCampo) throws Exception;

        public String normalizeFieldName(String descricao, boolean isCustomReport);

        public String getFilterExpression(FormatadorRelatorioVO relatorioVO);

        /**
         * Receives the filter parameters in placeholder order, so the n-th element corresponds to
         * $P{Pn}.
         */
        public void putAllCriteriaParams(Collection params);

        /**
         * True makes compileFilters turn "##" dates into type-1 parameters; false makes it inline
         * validated #...# dates as quoted literals.
         */
        public boolean useLiteralDateAsParameter();
    }

}
