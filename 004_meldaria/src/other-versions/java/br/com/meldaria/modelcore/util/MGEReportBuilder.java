/*
 * Turns stored report definitions into database reports, delivered as PDF bytes, an XML grid
 * element or an exported JRXML file. getParamReport loads a definition by code, either reads its
 * uploaded JasperReports design or generates SQL and a layout through MGEQueryBuilder, and caches
 * the resulting MGEReport under "rel:" or "grid:" plus the code. getReport, getGradeElement and
 * exportJRXMLReport only read that cache, so getParamReport must run first for the same code and
 * mode. They then bind the caller's prompt values in order and run the query. Static maps shared
 * by every instance and thread hold the cache, the type and alignment tables and the sum
 * variables.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.FormatadorRelatorioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioHierarquicoVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.report.CustomReportBuilder;
import br.com.meldaria.modelcore.report.MGECriteriaParameter;
import br.com.meldaria.modelcore.report.MGEReport;
import br.com.meldaria.modelcore.report.RelatoriosEstaticos;
import br.com.meldaria.modelcore.report.ReportBuilder;
import br.com.meldaria.modelcore.report.ReportExtraParams;
import br.com.meldaria.modelcore.report.ReportUtil;
import br.com.meldaria.modelcore.report.quickreport.util.MGEReportFieldMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;
import net.sf.jasperreports.governors.MaxPagesGovernorException;

import org.jdom.Element;

/**
 * Acts as MGEQueryBuilder.ReportMetaDataProvider, so while buildSQL runs the query builder calls
 * back into this object for field-name normalization, field lookups by description, the user's
 * authentication data and the criteria parameters it collects.
 */
public class MGEReportBuilder implements
        MGEQueryBuilder.ReportMetaDataProvider {
    /**
     * Set once in the static initializer to one of two fixed names, chosen by the application
     * profile; it becomes the module title of any report type that has no entry in modulos.
     */
    private static String applicationName;
    /**
     * Maps a one-letter field type to the Java class of its report column; buildTipo rejects
     * letters that are missing here, and "$", "F", "I" and "N" all map to BigDecimal.
     */
    private static Map tipos;
    /**
     * Maps the stored alignment codes 0, 1 and 2, held as BigDecimal keys, to the byte that
     * createReportBuilder passes to Column.setAlign.
     */
    private static Map alinhamentos;
    /**
     * Report cache shared by every instance and every thread, keyed "rel:<code>" or "grid:<code>";
     * getParamReport replaces an entry when its MD5 key no longer matches, and invalidateCache
     * removes both entries for a code.
     */
    private static Map cacheReport;
    private static Map modulos;
    /**
     * Sum variable id to JasperReports expression, filled by buildMask and handed to
     * ReportBuilder.registryVars; every constructor call assigns a new empty map, so ids start
     * again at sum_var_0 for the next builder created.
     */
    private static Map variaveis;
    /**
     * Normalized custom-report field name to its original name, used to pick unique suffixes;
     * getParamReport sets it to null before each rebuild so numbering starts over per report.
     */
    private Map<String, String> normalizedFieldNames;
    /**
     * Holds the MGEReport being processed on the current thread, set at the start of getReportInfo
     * and cleared in its finally block, so getMGEReportCurrent works only during that call.
     */
    private static ThreadLocal currentBuilder;
    /**
     * Ids of sum variables whose field has ZERARNAQUEBRA "S"; created on the first such variable
     * and passed with variaveis to registryVars, so it stays null when no field asks for it.
     */
    private Collection<String> fieldNamesZerarQuebra;
    private static final String SW_NAME = "MELDARIA-W";
    private static final String JW_NAME = "JIVA-W";
    /**
     * Matches either a $P{NAME} placeholder, with NAME in group 1, or a ":DAT" token followed by
     * digits, with the whole token in group 2, ignoring case; executeQuery rewrites each match
     * into a literal or a bind marker.
     */
    private static final Pattern QUERY_PARAMETERS_PLACE_HOLDERS_PATTERN = Pattern
            .compile("\\$P\\{([^}]+)\\}|(:DAT\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Criteria parameters that MGEQueryBuilder hands over through putAllCriteriaParams while
     * building SQL; this class only appends to the list and attaches it to each report it builds.
     */
    public List criteriaParams = new ArrayList();
    /**
     * Field lookups cached by description during one getParamReport build; created on demand and
     * set back to null in that method's finally block.
     */
    Map cacheCamposRelatorio;
    private AuthenticationInfo authInfo;
    private EntityFacade coreEntityFacade;
    /**
     * Finds "sum" followed by optional whitespace and an opening parenthesis, ignoring case,
     * inside the formula part of a mask.
     */
    private static Pattern sumPattern;

    /**
     * Keeps the facade used for report queries and the user whose rights and vendor list shape the
     * reports; it also gives the shared static variaveis map a fresh empty instance.
     */
    public MGEReportBuilder(EntityFacade coreEntityFacade, AuthenticationInfo authInfo) {
        this.coreEntityFacade = coreEntityFacade;
        this.authInfo = authInfo;
        variaveis = new HashMap();
    }

    /**
     * Registers ten fixed report keys with their XML files in RelatoriosEstaticos; the static
     * initializer calls it first, before the cache and lookup tables are created.
     */
    public static void loadStaticMetadata() {
        RelatoriosEstaticos.load("ESTRCTB2", "ESTRCTB2.xml");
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
     * Replaces accented letters and the two ordinal indicator signs with plain letters, in place.
     */
    private void replaceInvalidChars(StringBuffer buf) {
        StringUtils.replaceAccentuatedChars(buf);
        StringUtils.replaceString("º", "o", buf, true);
        StringUtils.replaceString("ª", "a", buf, true);
    }

    /**
     * For custom reports the name is cut to 25 characters and its characters replaced; an
     * unchanged name is returned as it is, and any other gets the first "_n" suffix that is free
     * or already belongs to the same original. Example: "Preço unitário" becomes "Preco
     * unitario_1", a different name with the same base gets "_2", and "Preço unitário" asked again
     * reuses "_1". Other reports go through stripSpecialChars with no collision check.
     */
    @Override
    public String normalizeFieldName(String originalName, boolean isCustomReport) {
        StringBuffer buf = new StringBuffer(originalName);
        String normalizedName;
        if (isCustomReport) {
            // Truncation happens before replacement, so two names that share their first 25
            // characters normalize to the same base and are told apart only by the suffix.
            buf.setLength(Math.min(buf.length(), 25));
            replaceInvalidChars(buf);
            normalizedName = buf.toString();
            if (!originalName.equals(normalizedName)) {
                if (normalizedFieldNames == null) {
                    normalizedFieldNames = new HashMap();
                }
                // The loop stops at the first suffix that is unused or already mapped to this same
                // original, which keeps repeated calls for one field stable within a report.
                int i = 1;
                do {
                    normalizedName = buf.toString()
                            + "_" + (i++);
                } while (normalizedFieldNames.containsKey(normalizedName)
                        && !originalName.equals(normalizedFieldNames.get(normalizedName)));
                normalizedFieldNames.put(normalizedName, originalName);
                return normalizedName;
            }
        } else {
            stripSpecialChars(buf);
            normalizedName = buf.toString();
        }
        return normalizedName;
    }

    /**
     * Convenience form that works on a copy and returns the stripped text.
     */
    public static String stripSpecialChars(String value) {
        StringBuffer buf = new StringBuffer(value);
        stripSpecialChars(buf);
        return buf.toString();
    }

    /**
     * Removes dots and percent signs, turns spaces and backslashes into underscores and then caps
     * the result at 30 characters. Example: "Vlr. Total %" becomes "Vlr Total %", then
     * "Vlr_Total_%", then "Vlr_Total_".
     */
    public static void stripSpecialChars(StringBuffer buf) {
        StringUtils.replaceString(".", "", buf, true);
        StringUtils.replaceString(" ", "_", buf, true);
        StringUtils.replaceString("%", "", buf, true);
        StringUtils.replaceString("\\", "_", buf, true);
        buf.setLength(Math.min(buf.length(), 30));
    }

    /**
     * Gives MGEQueryBuilder the same answer, true, for every report built through this class.
     */
    @Override
    public boolean useLiteralDateAsParameter() {
        return true;
    }

    /**
     * The filter expression handed to the query builder is the definition's FILTROS column,
     * unchanged.
     */
    @Override
    public String getFilterExpression(FormatadorRelatorioVO vo) {
        return vo.getFILTROS();
    }

    /**
     * Returns the report that getReportInfo placed on the calling thread, or null outside such a
     * call.
     */
    public static MGEReport getMGEReportCurrent() {
        return (MGEReport) currentBuilder.get();
    }

    public void addFieldMetadata(MGECampoRelatorioWrapper fieldMetadata) {
    }

    @Override
    public AuthenticationInfo getAuthInfo() {
        return authInfo;
    }

    /**
     * Caches by description alone, so the programa argument does not take part in the key; a miss
     * goes to MGEQueryBuilder.loadCampoRelatorio, and a null result is not cached, so the next
     * call for that description queries again.
     */
    @Override
    public MGECampoRelatorioWrapper getCampoRelatorioByDescricao(String programa,
                                                                 String descricao)
            throws Exception {
        if (cacheCamposRelatorio == null) {
            cacheCamposRelatorio = new HashMap();
        }
        MGECampoRelatorioWrapper campoWrapper = (MGECampoRelatorioWrapper) cacheCamposRelatorio
                .get(descricao);
        if (campoWrapper == null) {
            campoWrapper = MGEQueryBuilder.loadCampoRelatorio(programa, descricao);
            if (campoWrapper != null) {
                cacheCamposRelatorio.put(descricao, campoWrapper);
            }
        }
        return campoWrapper;
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the per-build cache.
     */
    public Map getCamposRelatorio() {
        return new HashMap(cacheCamposRelatorio);
    }

    /**
     * Reads one RESUMO option by position and yields character 0 when the string is shorter, which
     * every caller treats as the option being off.
     */
    private char getResumoFlag(char[] resumo, int pos) {
        if (resumo.length > pos) {
            return resumo[pos];
        }
        return 0;
    }

    /**
     * Builds, or takes from the cache, the report for codRel and returns its prompt parameters. A
     * cached report is reused only when invalidadeCache is false and its MD5 key still matches the
     * definition. Otherwise the report is rebuilt, from the LAYOUTSW design when present and not
     * in grid mode, or from generated SQL, and stored under the mode's key. Any failure is
     * rethrown through MGEModelException.throwMe.
     */
    public Collection getParamReport(BigDecimal codRel, boolean invalidadeCache, boolean isGrid)
            throws MGEModelException {
        Collection forPronpt = new ArrayList();
        try {
            DynamicVO wrapper = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .findEntityByPrimaryKeyAsVO("FormatadorRelatorio", new Object[]{codRel});
            FormatadorRelatorioVO relatorioVO = (FormatadorRelatorioVO) wrapper
                    .wrapInterface(FormatadorRelatorioVO.class);
            // The MD5 key is computed from every non-null column except the layout and chart
            // blobs, so any edit to other definition columns forces a rebuild on the next call.
            String chaveMD5Relatorio = geraChaveMD5Relatorio((DynamicVO) relatorioVO);
            // Grid and report modes get separate cache entries because the grid build skips the
            // uploaded layout and may differ for the same code.
            String cacheKey = (isGrid ? "grid:" : "rel:") + relatorioVO.getCODREL();
            MGEReport report = invalidadeCache ? null : getCacheMGEReport(cacheKey);
            //Verifica se o relatório já está no cache e se a chave verificadora confere
            if (report == null || !report.getChaveMD5().equals(chaveMD5Relatorio)) {
                // Cleared so that names normalized for an earlier report do not push this report's
                // fields to higher suffixes.
                normalizedFieldNames = null;
                report = new MGEReport();
                ApplicationProfileManager.getInstance().isMeldariaW();
                ApplicationProfileManager.getInstance().isJivaW();
                report.setTipo(relatorioVO.getTIPO());
                report.setCustom("S".equalsIgnoreCase(relatorioVO.getPERSONALIZADO()));
                report.setChaveMD5(chaveMD5Relatorio);
                report.setCriteriaParam(this.criteriaParams);
                report.setPrintableFilter(relatorioVO.getFILTROS());
                report.setParamPropt(forPronpt);

                // RESUMO positions: 0 to 3 select group levels in processaDescricaoQuebra, 4 'D'
                // shows detail, 5 'T' totals, 6 'C' the record count and 7 'F' the filter.
                // Example: "12--DTCF" turns all four options on and adds groups 1 and 2.
                char[] resumo = relatorioVO.getRESUMO().toCharArray();
                boolean showDetail = getResumoFlag(resumo, 4) == 'D';
                boolean showFilter = getResumoFlag(resumo, 7) == 'F';
                boolean showTotals = getResumoFlag(resumo, 5) == 'T';
                boolean showRegisterCount = getResumoFlag(resumo, 6) == 'C';

                report.setShowFilter(showFilter);
                report.setShowDetail(showDetail);
                report.setModuleName(
                        modulos.containsKey(relatorioVO.getTIPO()) ? (String) modulos.get(relatorioVO
                                .getTIPO()) : applicationName);
                report.setReportName(relatorioVO.getCODREL() + "-"
                        + relatorioVO.getNOME());
                // Grid mode never reads the uploaded design, so it always takes the generated-SQL
                // branch below.
                byte[] modeloJRXML = isGrid ? null : (byte[]) ((DynamicVO) relatorioVO)
                        .asBlob("LAYOUTSW");
                // An uploaded JRXML design supplies both query and layout; its non-system
                // parameters marked for prompting become the report's prompts.
                if (modeloJRXML != null) {
                    JasperDesign design = JRXmlLoader
                            .load(new ByteArrayInputStream(modeloJRXML));
                    report.setUploadedDesign(design);
                    for (JRParameter p : design.getParameters()) {
                        if (!(p).isSystemDefined() && (p).isForPrompting()) {
                            // The type code comes from a "type" property when it names a key of
                            // TYPES_BY_KEY; otherwise Timestamp maps to 1, BigDecimal to 4 and
                            // String to 0. Any other class leaves -1 and the parameter is skipped.
                            // The codes match buildOutParms: 0 text, 1 date, 2 and 4 numeric, 3
                            // date and time.
                            int type = -1;
                            String strType = (p).getPropertiesMap().getProperty("type");
                            if (strType != null
                                    && MGECriteriaParameter.TYPES_BY_KEY.containsKey(strType)) {
                                type = MGECriteriaParameter.TYPES_BY_KEY
                                        .get(strType);
                            } else {
                                if ((p).getValueClass() == Timestamp.class) {
                                    type = 1;
                                } else if ((p).getValueClass() == BigDecimal.class) {
                                    type = 4;
                                } else if ((p).getValueClass() == String.class) {
                                    type = 0;
                                }
                            }
                            if (type >= 0) {
                                String paramDescription = (p).getDescription();
                                if (paramDescription == null) {
                                    paramDescription = (p).getName();
                                }
                                MGECriteriaParameter criteriaParam = new MGECriteriaParameter(
                                        paramDescription);
                                criteriaParam.setName((p).getName());
                                // For text parameters buildOutParms replaces this "?" with the
                                // user's value, so the bound value is exactly what was typed.
                                criteriaParam.setLiteral("?");
                                criteriaParam.setType(type);
                                criteriaParam.setPronpt(true);
                                forPronpt.add(criteriaParam);
                            }
                        }
                    }
                    // Replaces the earlier criteria list, so buildOutParms later walks exactly the
                    // design's prompt parameters in design order.
                    report.setCriteriaParam(forPronpt);
                } else {
                    // Generated path: the query builder produces the SQL, the column metadata, the
                    // printable filter buffer and the group ordering, calling back into this
                    // object along the way.
                    MGEQueryBuilder queryBuilder = new MGEQueryBuilder(this);
                    StringBuffer bufferSQL = queryBuilder.buildSQL(relatorioVO, report.isCustom());
                    report.setSql(bufferSQL);
                    report.setColumns(queryBuilder.getMetadadosCampos());
                    report.setBufFiltros(queryBuilder.getBufFiltros());
                    for (RelatorioHierarquicoVO relHieraqVO : (List<RelatorioHierarquicoVO>) queryBuilder
                            .getCamposOrdem()) {
                        report.addOrder(relHieraqVO);
                    }
                    // The field lookups are copied into the report before the finally block
                    // discards this build's cache.
                    report.setCacheCamposRelatorio(new HashMap(cacheCamposRelatorio));
                    // Only criteria flagged for prompting are shown to the user; the rest keep the
                    // literal stored in the definition.
                    Iterator ite = report.getCriteriaParam().iterator();
                    while (ite.hasNext()) {
                        MGECriteriaParameter criteriaParameter = (MGECriteriaParameter) ite
                                .next();
                        if (criteriaParameter.isPronpt()) {
                            forPronpt.add(criteriaParameter);
                        }
                    }
                    // createReportBuilder reads report.getParamPrompt(), so it runs only after the
                    // collection handed to setParamPropt has been filled.
                    report.setBuilder(createReportBuilder(relatorioVO, report, report.isCustom()));
                    if (!report.isCustom()) {
                        // Group bands apply to template-based reports and need the builder just
                        // attached to the report.
                        processaDescricaoQuebra(report, relatorioVO);
                        // The detail, totals and record count options reach the builder only when
                        // RESUMO has at least eight characters; shorter strings leave the
                        // builder's own defaults.
                        if (resumo.length >= 8) {
                            ReportBuilder reportBuilder = (ReportBuilder) report.getBuilder();
                            reportBuilder.setShowDetail(showDetail);
                            reportBuilder.setShowTotals(showTotals);
                            reportBuilder.setShowRegisterCount(showRegisterCount);
                        }
                    }
                }
                addCacheMGEReport(cacheKey, report);
            }
            // On a cache hit this returns the prompt list stored by the earlier build, not a new
            // list.
            forPronpt = report.getParamPrompt();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // Runs on success and on failure, so each build starts with an empty field cache.
            cacheCamposRelatorio = null;
        }
        return forPronpt;
    }

    /**
     * Carries the single result of getReportInfo: a grid element, PDF bytes or the name of a
     * written JRXML file, depending on the call.
     */
    private class ReportInfo{
        Element gridEl;
        byte[] filePDF;

        public byte[] getFilePDF() {
            return this.filePDF;
        }

        public void setFilePDF(byte[] filePDF) {
            this.filePDF = filePDF;
        }

        public Element getGridEl() {
            return this.gridEl;
        }

        public void setGridEl(Element gridEl) {
            this.gridEl = gridEl;
        }
        String jrxmlFileName;

        public String getJrxmlFileName() {
            return this.jrxmlFileName;
        }

        public void setJrxmlFileName(String jrxmlFileName) {
            this.jrxmlFileName = jrxmlFileName;
        }
    }

    /**
     * Grid mode reads the "grid:" cache entry and returns the element built from the query rows.
     */
    public Element getGradeElement(BigDecimal codRel, Object[] params)
            throws MGEModelException {
        return getReportInfo(codRel, params,false,false).getGridEl();
    }

    /**
     * Report mode reads the "rel:" cache entry and returns the PDF bytes.
     */
    public byte[] getReport(BigDecimal codRel, Object[] params)
            throws MGEModelException {
        return getReportInfo(codRel, params, true, false).getFilePDF();
    }

    /**
     * Sets the session flag before the run, then uses the "rel:" entry and returns only the file
     * name; the file itself is in the temporary directory.
     */
    public String exportJRXMLReport(BigDecimal codRel, Object[] params)
            throws MGEModelException {
        JapeSession.putProperty("mge.report.builder.export.jrxml", true);
      return getReportInfo(codRel, params, true, true).getJrxmlFileName();
    }

    /**
     * Looks up the cached report, binds the caller's values through buildOutParms, runs the query
     * and builds the requested output. Export and report mode read the "rel:" entry, grid mode
     * reads "grid:", and a missing entry raises CORE_E01504. The finally block clears the thread's
     * report, thread properties and formula interpreter and closes the JDBC session, including
     * after the early return for an uploaded design.
     */
    private ReportInfo getReportInfo(BigDecimal codRel, Object[] params, Boolean isReport, Boolean isExportJrxml)
            throws MGEModelException {
        JdbcWrapper jdbcWrapper = null;
        ReportInfo element = new ReportInfo();
        // Used in the max-pages error message when the failure happens before the report name is
        // known.
        String nomeRelatorio = "<TITULO DESCONHECIDO>";
        try {
          MGEReport report = getCacheMGEReport((isReport || isExportJrxml ? "rel:" : "grid:") + codRel);
            if (report == null) {
              throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01504",
                            new IllegalStateException("Erro ao processar relatório. Relatório não existe no cache."));
            } else {
                nomeRelatorio = report.getReportName();
                // Placed on the thread before filling so that code run during the fill can reach
                // the report through getMGEReportCurrent.
                makeMGEReportCurrent(report);
                report.resetFilter();
                Collection typedInputParams = new ArrayList();
                // Consumes params in criteria order; typedInputParams receives the converted
                // prompt values in that same order, which gives the FILTER_PARAM_n numbering
                // below.
                buildOutParms(params, report, typedInputParams);
                StringBuffer query = new StringBuffer();
                JasperDesign uploadedDesign = report.getUploadedDesign();
              report.showFilter(report.getPrintableFilter(params));
                if (uploadedDesign != null) {
                    query.append(uploadedDesign.getQuery().getText());
                    // An uploaded design is written out unchanged, without running its query.
                    if(isExportJrxml){
                        exportJrxml(element, codRel, uploadedDesign);
                        return element;
                    }
                } else {
                    query.append(report.getSql().toString());
                    // The vendor block is rewritten on this copy of the generated SQL; the SQL
                    // stored in the report keeps its markers.
                    injetaFiltroVendedores(query);
                }
                ResultSet rsSet;

                // Opened only now, after every early exit that needs no database access; the
                // finally block closes it.
                jdbcWrapper = coreEntityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();
                rsSet = executeQuery(jdbcWrapper, query, params, report.getParamResolv(),
                                report.getExpressionParam());
                // The user code is read from the current service context, not from the authInfo
                // given to the constructor.
                BigDecimal codUsu = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();

                // These thread properties are visible to code run during the fill and are removed
                // in the finally block.
                ThreadProperties.setThreadProperty("PROGRAMA", report.getTipo());
                ThreadProperties.setThreadProperty("jdbcWrapper", jdbcWrapper);
                ThreadProperties.setThreadProperty("CODUSU", codUsu);

                if (isReport) {
                    Map paramResolv = report.getParamResolv();
                    JRDataSetMeldaria resultSetDataSource = new JRDataSetMeldaria(rsSet);
                    // Example: with a text prompt and then a date prompt, FILTER_PARAM_0 holds the
                    // text and FILTER_PARAM_1 the timestamp, the names CustomReportBuilder was
                    // given in createReportBuilder.
                    int indiceParam = 0;
                    for (Object paramValue : typedInputParams) {
                        paramResolv.put("FILTER_PARAM_" + indiceParam, paramValue);
                        indiceParam++;
                    }
                    paramResolv.put("NOME_MODULO", report.getModuleName());
                    paramResolv.put("NOME_REL", report.getReportName());

                    // Exports a generated report: the builder's design gets the stored SQL as its
                    // query and a parameter for every resolved value.
                    if(isExportJrxml){
                        JasperDesign design = (JasperDesign) report.getBuilder().getDesign(resultSetDataSource.getResultSetMetaData());
                        JRDesignQuery jrQuery = new JRDesignQuery();
                        // The stored SQL is used, not the buffer rewritten by the vendor filter
                        // and by executeQuery, so the file keeps its placeholders.
                        jrQuery.setText(report.getSql().toString());
                        design.setQuery(jrQuery);
                        Map reportParams = design.getParametersMap();
                        // Each resolved value gets a design parameter, created if missing;
                        // String-typed ones take the value's class, with Timestamp subclasses
                        // recorded as Timestamp, and all are first set not to prompt.
                        Iterator iter = paramResolv.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            JRDesignParameter param = (JRDesignParameter) reportParams
                                    .get(entry.getKey());
                            if (param == null) {
                                param = new JRDesignParameter();
                                param.setName((String) entry.getKey());
                                design.addParameter(param);
                            }
                            if (param.getValueClass() == String.class) {
                                if(Timestamp.class
                                        .isAssignableFrom(entry.getValue().getClass())) {
                                    param.setValueClass((Timestamp.class));
                                } else {
                                    param.setValueClass(entry.getValue().getClass());
                                }

                            }
                            param.setForPrompting(false);
                        }
                        reportParams = design.getParametersMap();
                        // Prompts are switched back on with their description and a "type"
                        // property, the same attributes getParamReport reads when such a file is
                        // uploaded again.
                        for (MGECriteriaParameter p : (Collection<MGECriteriaParameter>) report
                                .getParamPrompt()) {
                            JRDesignParameter param = (JRDesignParameter) reportParams.get(p
                                    .getName());
                            param.setDescription(p.getRelatedExpression());
                            param.getPropertiesMap().setProperty("type",
                                    MGECriteriaParameter.STR_TYPES[p.getType()]);
                            param.setForPrompting(true);
                        }
                        exportJrxml(element, codRel, design);
                    } else {
                        // The data source is also passed as RESULT_SET because the formula
                        // expressions built in buildMask refer to $P{RESULT_SET}.
                        paramResolv.put("RESULT_SET", resultSetDataSource);
                        paramResolv.put("REPORT_LOCALE", I18nManager.getLocale());
                        byte[] pdfBytes = null;
                        JasperReport compiledReport = report.getCompiledReport();
                        // A compiled report is filled under the page limit, and a fill with zero
                        // pages raises CORE_E01505; without a compiled report the builder produces
                        // the PDF itself.
                        if (compiledReport != null) {
                            ReportUtil.setMaxPages(compiledReport);
                            JasperPrint print = JasperFillManager.fillReport(compiledReport,
                                    paramResolv, resultSetDataSource);
                            if ((print != null) && (print.getPages().size() == 0)) {
                                MGEModelException.throwMe((Exception) SKError.registry(TSLevel.ERROR, "CORE_E01505",
                                        new Exception("Não há dados a serem exibidos nesse relatório")));
                            }
                            pdfBytes = JasperExportManager.exportReportToPdf(print);
                        } else {
                            pdfBytes = report.getBuilder().buildPDF(paramResolv, resultSetDataSource);
                        }
                        element.setFilePDF(pdfBytes);
                        // The view is logged only after PDF bytes exist, so failed runs and grid
                        // or export calls are not recorded.
                        gravarQtdVisualizacoes(codRel, codUsu, query.toString());
                    }
                } else {
                    element.setGridEl(buildGradeElement(rsSet, report));
                }
            }
        } catch (MaxPagesGovernorException e) {
            ReportUtil.throwMaxPagesException(nomeRelatorio, e);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            resetMGEReportCurrent();
            ThreadProperties.remove();
            MGEReportBuilderFormula.removeInterpreter();
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return element;
    }

    /**
     * Inserts a LogRelatorio row of TIPO "V" for the report, user and time, with the query text
     * cut to its first 4000 characters.
     */
    private void gravarQtdVisualizacoes(BigDecimal nuRel, BigDecimal codUsu,String consulta) throws MGEModelException {
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO logRelatorioVO = (DynamicVO) dwfFacade
                    .getDefaultValueObjectInstance("LogRelatorio");
            logRelatorioVO.setProperty("TIPO", "V");
            logRelatorioVO.setProperty("NUREL", nuRel);
            logRelatorioVO.setProperty("DTALTER", TimeUtils.getNow());
            if ((consulta != null) && (consulta.length() > 4000)) {
                logRelatorioVO.setProperty("CONSULTA", consulta.substring(0, 4000));
            } else {
                logRelatorioVO.setProperty("CONSULTA", consulta);
            }
            logRelatorioVO.setProperty("CODUSU", codUsu);
            logRelatorioVO.setProperty("CLASSNAME", "SANKHYAW");
            dwfFacade.createEntity("LogRelatorio", (EntityVO) logRelatorioVO);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Writes the design as UTF-8 to "relatorio-<code>.jrxml" in the JVM temporary directory,
     * replacing any earlier file for that code, and records only the file name. Example: code 150
     * gives relatorio-150.jrxml.
     */
    private void exportJrxml(ReportInfo element, BigDecimal codRel,
            JasperDesign design) throws Exception {
        FileOutputStream fOut = null;
        try {
            File f = new File(System.getProperty("java.io.tmpdir"),
                  "relatorio-" + codRel.toString() + ".jrxml");
            element.setJrxmlFileName(f.getName());
            fOut = new FileOutputStream(f);
            JRXmlWriter.writeReport(design, fOut, "UTF-8");
        } finally {
            if (fOut != null) {
                fOut.close();
            }
        }
    }

    /**
     * Grid column type code: "I" for Integer, "F" for Double, "D" for Date, and "S" for any other
     * class.
     */
    private String buildTipoGrade(Class tipoCampo){
        String returnValue = "S";
        if ((tipoCampo.equals(Integer.class)))
            returnValue = "I";
        else if ((tipoCampo.equals(Double.class)))
            returnValue = "F";
        else if ((tipoCampo.equals(Date.class)))
            returnValue = "D";
        return returnValue;
    }

    /**
     * True when the mask contains '@', the marker that separates a display mask from a formula in
     * buildMask.
     */
    private boolean temArrobaMascara(String mascara){
        if(mascara!=null){
            int arroba = mascara.indexOf("@");
            if(arroba>-1)
                return true;
        }
        return false;
    }

    /**
     * Builds a "grade" element holding "colunas" descriptors followed by "linhas" rows. Only
     * result columns that have field metadata and no '@' in their mask become cells, numbered C1,
     * C2 and so on in the order kept. Example: result columns A, B and C where B has no metadata
     * give cells C1 for A and C2 for C.
     */
    private Element buildGradeElement(ResultSet rs, MGEReport report) throws Exception {
        Element gradeEl = new Element("grade");
        Element linhas  = new Element("linhas");
        Element colunas = new Element("colunas");
        // Grid dates are shown as day/month/year, with no time part.
        DateFormat yymmddBarraFormat = new SimpleDateFormat("dd/MM/yyyy");

        Boolean firstReg = Boolean.TRUE;
        Collection<MGECampoRelatorioWrapper> columns = report.getColumns();
        Map mcolunas = new HashMap();

        // Indexed by upper-case SQL name so the lookup matches the driver's column names
        // regardless of case.
        for (MGECampoRelatorioWrapper metadata : columns)
            mcolunas.put(metadata.getSQLName().toUpperCase(), metadata.getCampoRelatorioVO());

        while(rs.next()) {
            ResultSetMetaData data = rs.getMetaData();
            Element linha = new Element("linha");
            int index=1;
            for (int i=1;i<=data.getColumnCount(); i++) {
               String columnName =  data.getColumnName(i).toUpperCase();
                RelatorioHierarquicoVO relatorioHierarquicoVO = (RelatorioHierarquicoVO)mcolunas.get(columnName);
                if ((relatorioHierarquicoVO!=null) && (!temArrobaMascara(relatorioHierarquicoVO.getMASCARA()))){
                    Class tipoCampo = MGEReportFieldMetadata.getDataWrapperClass(relatorioHierarquicoVO.getTIPO(), data.getColumnType(i), data.getScale(i),
                            relatorioHierarquicoVO.getMASCARA());
                    String strValue = null;
                    DecimalFormat dFormat = null;
                    // Integers print as whole numbers, decimals through the field mask or
                    // "###,###,##0.00", dates through the format above, and anything else as text
                    // with line breaks removed.
                    if ((tipoCampo.equals(Integer.class)))
                        strValue = BigDecimalUtil.valueOf(rs.getLong(i)).toString();
                    else if (tipoCampo.equals(Double.class)){
                        String defaultMask = "###,###,##0.00";
                        dFormat = new DecimalFormat(relatorioHierarquicoVO.getMASCARA()==null?defaultMask:relatorioHierarquicoVO.getMASCARA());
                        strValue =  dFormat.format(rs.getDouble(i));
                    }else if ((tipoCampo.equals(Date.class))){
                        if(rs.getTimestamp(i)==null)
                            strValue = "";
                        else
                            strValue = yymmddBarraFormat.format(rs.getTimestamp(i));
                    }else{
                        StringBuffer buf = new StringBuffer(rs.getString(i) == null ? "" : rs.getString(i));
                        StringUtils.replaceString("\n", "", buf, true);
                        StringUtils.replaceString("\r", "", buf, true);
                        strValue = buf.toString();
                    }
                    XMLUtils.addCDATAContentElement(linha,"C"+index, strValue);

                    // Column descriptors are taken from the first row only, so an empty result
                    // gives an empty colunas element.
                    if (firstReg) {
                        Element coluna = new Element("coluna");
                        XMLUtils.addContentElement(coluna, "DESCRICAO",relatorioHierarquicoVO.getDESCRICAO());
                        XMLUtils.addContentElement(coluna, "TIPO", buildTipoGrade(MGEReportFieldMetadata.getDataWrapperClass(relatorioHierarquicoVO.getTIPO(), data.getColumnType(i), data.getScale(i),
                                relatorioHierarquicoVO.getMASCARA())));
                        XMLUtils.addContentElement(coluna, "DATAFIELD", "C"+index);
                        XMLUtils.addContentElement(coluna,"TAMANHO_DESC",Integer.valueOf(relatorioHierarquicoVO.getDESCRICAO().length()));
                        // TAMANHO_CONT is the length of the first row's value, not the longest
                        // value in the column.
                        XMLUtils.addContentElement(coluna,"TAMANHO_CONT",Integer.valueOf(strValue.length()));
                        // PRECISION is the mask's maximum fraction digits for decimal columns and
                        // 0 for every other type.
                        XMLUtils.addContentElement(coluna,"PRECISION",Integer.valueOf((dFormat!=null)?dFormat.getMaximumFractionDigits():0));
                        colunas.addContent(coluna);
                    }
                    index++;
                }
            }
            firstReg = Boolean.FALSE;
            linhas.addContent(linha);
        }
        gradeEl.addContent( colunas);
        gradeEl.addContent( linhas);
        return gradeEl;
    }


    /**
     * Lists the definitions whose TIPO equals tipo ignoring case. For a user id above 0 a
     * definition is listed only when its access row has CONS 'S' for that user or for the user's
     * group; a user id of 0 or less sees every definition of the type.
     */
    public Collection getReports(String tipo)
            throws MGEModelException {
        Collection result = new ArrayList();
        StringBuffer buf = new StringBuffer("ignorecase(MGERelatorio.tipo) = ignorecase(?) ");
        Collection params = new ArrayList();
        params.add(tipo);
        if (authInfo.getUserID().intValue() > 0) {
            buf.append("and ((SELECT ACI.CONS FROM TSIACI ACI WHERE ACI.CODREL = MGERelatorio.codRel AND ACI.CODUSU = ?) = 'S' " +
                    "OR (SELECT ACI.CONS FROM TSIACI ACI WHERE ACI.CODREL = MGERelatorio.codRel AND ACI.CODGRUPO = ?) = 'S')");
            params.add(authInfo.getUserID());
            params.add(authInfo.getGroupID());
        }
        FinderWrapper finder = new FinderWrapper("FormatadorRelatorio",
                null, buf.toString(), params.toArray());
        FormatadorRelatorioVO relatorioVO = null;
        try {
            Iterator ite = coreEntityFacade.findByDynamicFinder(finder).iterator();
            while (ite.hasNext()) {
                DynamicVO vo = (DynamicVO) ((PersistentLocalEntity) ite.next())
                        .getValueObject();
                relatorioVO = (FormatadorRelatorioVO) vo.wrapInterface(FormatadorRelatorioVO.class);
                if (relatorioVO != null) {
                    result.add(relatorioVO);
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        return result;
    }

    /**
     * Called by the query builder; the parameters are appended, and no duplicate check is made.
     */
    @Override
    public void putAllCriteriaParams(Collection params) {
        this.criteriaParams.addAll(params);
    }

    /**
     * Drops both the report and the grid entry for the code, so the next getParamReport call
     * rebuilds either mode.
     */
    public static void invalidateCache(BigDecimal codRel) {
        String rel = "rel:" + codRel;
        String grid = "grid:" + codRel;
        if (cacheReport.containsKey(rel)) {
            cacheReport.remove(rel);
        }
        if (cacheReport.containsKey(grid)) {
            cacheReport.remove(grid);
        }
    }

    private void addCacheMGEReport(String key, MGEReport report) {
        cacheReport.put(key, report);
    }

    private String buildMask(RelatorioHierarquicoVO campoRelatorioVO,
                             Class tipo, ReportBuilder.Column column) throws Exception {
        String mascara = StringUtils.getEmptyAsNull(campoRelatorioVO.getMASCARA());
        String result = null;
        if (tipo.equals(Timestamp.class)) {
            if (StringUtils.isEmpty(mascara)) {
                if ("D".equals(campoRelatorioVO.getTIPO())) {
                    result = "dd/MM/yyyy";
                } else if ("T".equals(campoRelatorioVO.getTIPO())) {
                    result = "dd/MM/yyyy HH:mm:ss";
                }
            } else {
                result = mascara;
            }
        } else {
            if ((mascara != null)
                    && ("$FIS".indexOf(campoRelatorioVO.getTIPO()) > -1)) {
                int arroba = mascara.indexOf("@");
                if (arroba > -1) {
                    // Both %s slots are filled below: the first with the formula text, the second
                    // with the column's field name.
                    String formulaResolvida = "br.com.meldaria.modelcore.util.MGEReportBuilderFormula.resolveFormula(\"%s\",\"%s\",$P{RESULT_SET})";
                    String funcao = StringUtils.getEmptyAsNull(mascara
                            .substring(arroba + 1, mascara.length()));
                    boolean hasSum = false;
                    if (funcao != null) {
                        StringBuffer expBuf = new StringBuffer(funcao);
                        // Each sum(...) is replaced by $V{sum_var_n}, and the variable holds
                        // resolveFormula over the text inside the parentheses. Example:
                        // "sum(VLR)*2" on field VLRTOT with an empty variaveis map registers
                        // sum_var_0 for "VLR", and the expression becomes "$V{sum_var_0}*2".
                        Matcher m = sumPattern.matcher(expBuf);
                        while (m.find()) {
                            hasSum = true;
                            int start = m.start();
                            int expressionStart = m.end();
                            // The returned position is taken as the index of the closing
                            // parenthesis: text before it is the summed expression, and end also
                            // removes the ')'.
                            int expressionEnd = StringUtils.getDelimiterClosingPosition(funcao, '(', ')',
                                    expressionStart - 1);
                            int end = expressionEnd + 1;
                            String varId = "sum_var_" + variaveis.values().size();
                            variaveis.put(varId, String.format(formulaResolvida,
                                    funcao.substring(expressionStart, expressionEnd), column.getFieldName()));
                            expBuf.replace(start, end, "$V{" + varId + "}");
                            // The buffer has just been rewritten, so the matcher restarts from the
                            // beginning instead of continuing at old offsets.
                            m.reset();
                            if ("S".equals(campoRelatorioVO.getZERARNAQUEBRA())) {
                                if (fieldNamesZerarQuebra == null) {
                                    fieldNamesZerarQuebra = new ArrayList();
                                }
                                fieldNamesZerarQuebra.add(varId);
                            }
                        }
                        funcao = expBuf.toString();
                    }
                    // A formula without any sum is evaluated as a whole through resolveFormula for
                    // the column.
                    if (!hasSum) {
                        funcao = String.format(formulaResolvida, funcao, column.getFieldName());
                    }
                    column.setExpression(new ReportBuilder.Expression(funcao, column.getType()));
                    mascara = mascara.substring(0, arroba);
                }
                if (mascara.length() > 0) {
                    result = mascara;
                }
            } else if ((mascara == null)
                    && ("$FIS".indexOf(campoRelatorioVO.getTIPO()) > -1)) {
                // Without a mask, currency fields get a prefixed pattern and the other numeric and
                // text types get "#0.##".
                result = "$".equals(campoRelatorioVO.getTIPO()) ? "R$ #0.##" : "#0.##";
            }
        }
        return result;
    }

    /**
     * Converts the caller's values into typed parameters keyed by name, and stores them on the
     * report with setParamResolv once every criterion has been processed. Prompted criteria
     * consume params in order; text criteria always consume one, prompted or not. Too few values
     * raise CORE_E01506. When the report has no criteria list the method returns at once and the
     * report keeps its previous resolved map.
     */
    private void buildOutParms(Object[] params, MGEReport report,
                               Collection typedInputParams) throws MGEModelException {
        // Insertion order is kept, so resolved parameters follow criteria order.
        Map outParams = new LinkedHashMap();
        Collection criteriaParams = report.getCriteriaParam();
        if (criteriaParams == null) {
            return;
        }
        try {
            int inputParIndex = 0;
            int paramCont = 0;
            int dateParCount = 1;
            Iterator ite = criteriaParams.iterator();
            while (ite.hasNext()) {
                MGECriteriaParameter p = (MGECriteriaParameter) ite.next();
                Object pValue;
                BigDecimal typedValue;
                // Unnamed criteria take "P" plus their position, the names createReportBuilder
                // gave the design parameters for template reports.
                if (p.getName() == null) {
                    p.setName("P" + paramCont);
                }
                // tipos: 0 texto, 1 data, 2 e 4 numérico, 3 data e hora
                switch (p.getType()) {
                    // A text value replaces the first "?" of the literal, and the marker
                    // "#supressedParam#" is swapped for ">:-:<" first. Example: literal "%?%" with
                    // input "ABC" gives "%ABC%". A non-string value with a literal raises
                    // CORE_E01507.
                    case 0:
                        if ((params == null)
                                || (inputParIndex >= params.length)) {
                          throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01506",
                                            new IllegalArgumentException(
                                                    "Parametros informados insuficientes para o critério de consulta."));
                        }
                        pValue = params[inputParIndex++];
                        if (p.getLiteral() != null) {
                            if (!(pValue instanceof String)) {
                              throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01507",
                                                new IllegalArgumentException(
                                                        "Parâmetro de critério com tipo diferente do esperado: "
                                                                + ((pValue != null) ? pValue.getClass().toString()
                                                                : "null")));
                            }
                          if("#supressedParam#".equals(pValue.toString()))
                            pValue = ">:-:<";
                            StringBuffer litBuf = new StringBuffer(p.getLiteral());
                            int placeHolderIndex = litBuf.indexOf("?");
                            litBuf.replace(placeHolderIndex, placeHolderIndex + 1, (String) pValue);
                            pValue = litBuf.toString();
                        }
                        outParams.put(p.getName(), pValue);
                        typedInputParams.add(pValue);
                        // $P{name} in the printable filter is replaced with the value, which is
                        // how the shown filter reflects the user's input.
                        if (report.getBufFiltros() != null) {
                            StringUtils.replaceString("$P{" + p.getName() + "}", (String) pValue,
                                    report.getBufFiltros(), true);
                        }
                        break;
                    // Dates are read as dd/MM/yyyy; the suppressed marker becomes 01/01/1800, and
                    // criteria that are not prompted parse their stored literal. A parse failure
                    // raises CORE_E01508 with the original exception as cause.
                    case 1:
                        try {
                            SimpleDateFormat dfm = new SimpleDateFormat("dd/MM/yyyy");
                            if (p.isPronpt()) {
                                if ((params == null)
                                        || (inputParIndex >= params.length)) {
                                  throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01506",
                                                    new IllegalArgumentException(
                                                            "Parametros informados insuficientes para o critério de consulta."));
                                }
                                String paramValue = (String) params[inputParIndex++];
                              if ("#supressedParam#".equals(paramValue)) {
                                paramValue = "01/01/1800";
                              }
                              Timestamp timestamp = TimeUtils.buildPrintableTimestamp(dfm.parse(paramValue).getTime(),
                                      "dd/MM/yyyy");
                                outParams.put(p.getName(), timestamp);
                                typedInputParams.add(timestamp);
                                // cada data informada também fica disponível como :DATn, na ordem em que aparece
                                outParams.put(":DAT" + (dateParCount++), timestamp);
                                if (report.getBufFiltros() != null) {
                                    StringUtils.replaceString("$P{" + p.getName() + "}", "#" + dfm.format(timestamp)
                                                    + "#",
                                            report.getBufFiltros(), true);
                                }
                            } else {
                                outParams.put(p.getName(), TimeUtils.buildPrintableTimestamp(
                                        dfm.parse(p.getLiteral()).getTime(), "dd/MM/yyyy"));
                            }
                        } catch (ParseException e) {
                          IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                                            "CORE_E01508", new IllegalArgumentException(
                                    "Erro ao converter literal data em critério de consulta: " + p.getLiteral()));
                            error.initCause(e);
                            throw error;
                        }
                        break;
                    // Numeric codes 2 and 4 are handled alike; the suppressed marker becomes "0",
                    // and any conversion failure becomes CORE_E01510 with the criterion's
                    // expression in the message.
                    case 2:
                    case 4:
                        try {
                            if (p.isPronpt()) {
                                if ((params == null)
                                        || (inputParIndex >= params.length)) {
                                  throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01506",
                                                    new IllegalArgumentException(
                                                            "Parametros informados insuficientes para o critério de consulta."));
                                }
                                pValue = params[inputParIndex++];
                              if ("#supressedParam#".equals(pValue.toString())) {
                                pValue = "0";
                              }
                              typedValue = BigDecimalUtil.valueOf((String) pValue);
                                outParams.put(p.getName(), typedValue);
                                typedInputParams.add(typedValue);
                                if (report.getBufFiltros() != null) {
                                    StringUtils.replaceString("$P{" + p.getName() + "}", (String) pValue,
                                            report.getBufFiltros(), true);
                                }
                            } else {
                                outParams.put(p.getName(), BigDecimalUtil.valueOf(p.getLiteral()));
                            }
                        } catch (Exception e) {
                          IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                                            "CORE_E01510", new IllegalArgumentException(
                                    "Erro ao converter literal numérico em critério de consulta: "
                                            + p.getRelatedExpression()));
                            error.initCause(e);
                            throw error;
                        }
                        break;
                    // Date and time values use dd/MM/yyyy HH:mm, and the suppressed marker becomes
                    // 01/01/1800 00:00; only the timestamp is stored, and the printable filter
                    // shows it between '#' signs.
                    case 3:
                        try {
                            SimpleDateFormat dfm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            if (p.isPronpt()) {
                                if ((params == null)
                                        || (inputParIndex >= params.length)) {
                                  throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01506",
                                                    new IllegalArgumentException(
                                                            "Parametros informados insuficientes para o critério de consulta."));
                                }
                                pValue = params[inputParIndex++];
                              if("#supressedParam#".equals(pValue.toString()))
                                pValue = "01/01/1800 00:00";
                                StringBuffer litBuf = new StringBuffer(p.getLiteral());
                                int placeHolderIndex = litBuf.indexOf("?");
                                Timestamp timestamp = new Timestamp(dfm.parse((String) pValue).getTime());
                                litBuf.replace(placeHolderIndex, placeHolderIndex + 1, timestamp.toString());
                                pValue = litBuf.toString();
                                outParams.put(p.getName(), timestamp);
                                typedInputParams.add(timestamp);
                                if (report.getBufFiltros() != null) {
                                    StringUtils.replaceString("$P{" + p.getName() + "}", "#" + dfm.format(timestamp)
                                                    + "#",
                                            report.getBufFiltros(), true);
                                }
                            } else {
                                outParams.put(p.getName(), new Timestamp(
                                        dfm.parse(p.getLiteral()).getTime()));
                            }
                        } catch (ParseException e) {
                          IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                                            "CORE_E01509", new IllegalArgumentException(
                                    "Erro ao converter literal data em critério de consulta: "
                                            + p.getRelatedExpression()));
                            error.initCause(e);
                            throw error;
                        }
                        break;
                    // Any other type code stops processing with CORE_E05637.
                    default:
                      throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05637",
                                        new IllegalArgumentException(
                                                "Tipo de parametro de critério desconhecido:"
                                                        + p.getRelatedExpression()));
                }
                // Counts every criterion, prompted or not, so default names follow position in the
                // full list.
                paramCont++;
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        report.setParamResolv(outParams);
    }

    /**
     * Maps a field's type letter to its column class through tipos, and raises CORE_E01511 when
     * the letter maps to nothing. Example: type "D" with expression "TO_CHAR(DTNEG,'MM/YYYY')"
     * gives String rather than Timestamp.
     */
    private Class buildTipo(String tipo, String expressao) {
        Class result = (Class) tipos.get(tipo);
        // campos de data formatados com TO_CHAR resultam em texto
        if (tipo.equals("D")
                && expressao.toUpperCase().indexOf("TO_CHAR(") > -1) {
            result = String.class;
        }
        if (result == null) {
          throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01511",
                            new IllegalArgumentException("Campo com tipo de dados desconhecido. "
                                    + tipo));
        }
        return result;
    }

    /**
     * Creates the JasperReports builder for the report. Custom reports get a CustomReportBuilder
     * fed with FILTER_PARAM_n types and the raw field wrappers. Other reports load a portrait or
     * landscape template, declare one "P" parameter per criterion plus RESULT_SET, and add a
     * column per field with type, size, alignment, mask and totals flag. Sum variables collected
     * by buildMask are registered after all columns are added.
     */
    private MGEReport.JasperReportsBuilder createReportBuilder(FormatadorRelatorioVO relatorioVO,
                                                               MGEReport report, boolean isCustom)
            throws Exception {
        MGEReport.JasperReportsBuilder builder;
        if (isCustom) {
            CustomReportBuilder customBuilder = new CustomReportBuilder(relatorioVO
                    .getCODREL(), relatorioVO.getTIPO(), report.isShowFilter(),
                    report.isShowDetail());
            // Only prompt parameters are numbered, in prompt order, matching the FILTER_PARAM_n
            // values getReportInfo fills; unknown type codes are skipped without using a number.
            int paramCont = 0;
            Iterator ite = report.getParamPrompt().iterator();
            while (ite.hasNext()) {
                MGECriteriaParameter criteriaParameter = (MGECriteriaParameter) ite.next();
                switch (criteriaParameter.getType()) {
                    case 0:
                        customBuilder.addParamType("FILTER_PARAM_" + (paramCont++), String.class);
                        break;
                    case 1:
                        customBuilder.addParamType("FILTER_PARAM_" + (paramCont++), Timestamp.class);
                        break;
                    case 2:
                    case 4:
                        customBuilder.addParamType("FILTER_PARAM_" + (paramCont++), BigDecimal.class);
                        break;
                    case 3:
                        customBuilder.addParamType("FILTER_PARAM_" + (paramCont++), Timestamp.class);
                        break;
                    default:
                      //NOOP
                }
            }
            builder = customBuilder;
        } else {
            InputStream inputStream = null;
            // "RETRATO", in any case, selects the portrait template; any other orientation, null
            // included, gets landscape.
            if ("RETRATO".equalsIgnoreCase(relatorioVO.getORIENTACAO())) {
                inputStream = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream("br/com/meldaria/modelcore/report/portrait_template.jrxml");
            } else {
                inputStream = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream("br/com/meldaria/modelcore/report/landscape_template.jrxml");
            }
            String fontName = relatorioVO.getTIPOFONTE();
            ReportBuilder reportBuilder = new ReportBuilder(inputStream);
            reportBuilder.setColumnsGap(2);
            // Columns are sized with a width factor of 4.0 for Courier New and 5.0 for any other
            // font.
            reportBuilder.setWidthFactor("Courier New".equalsIgnoreCase(fontName) ? 4.0 : 5.0);
            reportBuilder.setLabelFontGap(0);
            reportBuilder.setReportFontName(fontName);
            // PARAMSGEN and the models directory parameter decide whether and how a logo is added
            // to the template.
            ReportExtraParams extraParams = new ReportExtraParams(((DynamicVO) relatorioVO).asString("PARAMSGEN"),
                    (String) MGECoreParameter.getParameter("os.diretorio.modelos"));
            if (extraParams.printLogo()) {
                reportBuilder.adicionarLogo(extraParams);
            }
            int paramCont = 0;
            Iterator ite = report.getCriteriaParam().iterator();
            while (ite.hasNext()) {
                MGECriteriaParameter criteriaParameter = (MGECriteriaParameter) ite.next();
                switch (criteriaParameter.getType()) {
                    case 0:
                        reportBuilder.addParameter("P" + (paramCont++), String.class);
                        break;
                    case 1:
                        reportBuilder.addParameter("P" + (paramCont++), Timestamp.class);
                        break;
                    case 2:
                    case 4:
                        reportBuilder.addParameter("P" + (paramCont++), BigDecimal.class);
                        break;
                    case 3:
                        reportBuilder.addParameter("P" + (paramCont++), Timestamp.class);
                        break;
                    default:
                      //NOOP
                }
            }
            // Declared so formula expressions built in buildMask can reach the data source through
            // $P{RESULT_SET}.
            reportBuilder.addParameter("RESULT_SET", JRDataSetMeldaria.class);
            builder = reportBuilder;
        }
        Iterator ite = report.getColumns().iterator();
        while (ite.hasNext()) {
            MGECampoRelatorioWrapper campoWrapper = (MGECampoRelatorioWrapper) ite.next();
          if (builder instanceof ReportBuilder) {
            Class typeColumn = buildTipo(campoWrapper.getCampoRelatorioVO().getTIPO(),
                            campoWrapper.campoRelatorioVO.getEXPRESSAO());
                ReportBuilder.Column column = new ReportBuilder.Column(campoWrapper
                        .getCampoRelatorioVO().getDESCRICAO(), campoWrapper.getSQLName(), typeColumn);
            column.setSize(campoWrapper.getCampoRelatorioVO().getTAMANHO().intValue());
                column.setAlign((Byte) alinhamentos.get(campoWrapper.campoRelatorioVO
                        .getALINHAMENTO()));
                // buildMask may set an expression on the column as well as returning the mask, so
                // it runs before the column is added.
                column.setMask(buildMask(campoWrapper.campoRelatorioVO,
                        typeColumn, column));
                column.setExpressaoCampo(campoWrapper.getCampoRelatorioVO().getEXPRESSAO());
            column.setSum("S".equals(campoWrapper.campoRelatorioVO.getTOTALIZA()));
                column.setTabelas(campoWrapper.getCampoRelatorioVO().getTABELAS());
                ((ReportBuilder) builder).addColumn(column);
            } else {
                ((CustomReportBuilder) builder).addField(campoWrapper);
            }
        }
        // Runs after every column so the builder receives all sum variables that buildMask
        // registered.
        if (builder instanceof ReportBuilder) {
            ((ReportBuilder) builder).registryVars(variaveis, fieldNamesZerarQuebra);
        }
        return builder;
    }

    /**
     * Binds the values listed in preParsedParams first, in order, then scans the query for
     * placeholders. For database dialect 1 a BigDecimal is written into the SQL, as an integer
     * when it has no fraction (150.00 becomes "150") and as a double otherwise (12.5 stays
     * "12.5"). Every other value becomes "?" and is bound in order of appearance. With an empty
     * resolved map the query runs unchanged with no bound values.
     */
    private ResultSet executeQuery(JdbcWrapper jdbcWrapper, StringBuffer query,
                                   Object[] params, Map paramResolv, Collection<String> preParsedParams)
            throws Exception {
        Collection queryParams = new ArrayList();
        if (!paramResolv.isEmpty()) {
            for (String paramName : preParsedParams) {
                queryParams.add(paramResolv.get(paramName));
            }
            Matcher matcher = QUERY_PARAMETERS_PLACE_HOLDERS_PATTERN.matcher(query.toString());
            query.setLength(0);
            while (matcher.find()) {
                String chaveParam = (matcher.group(1) == null) ? (String) matcher
                        .group(2) : (String) matcher.group(1);
                // Keys are looked up in upper case, so $P{nome} finds a parameter named "NOME",
                // and a missing name binds null.
                Object p = paramResolv.get(chaveParam.toUpperCase());
                if ((p instanceof BigDecimal)
                        && (jdbcWrapper.getDialect() == 1 )) {
                    BigDecimal param = (BigDecimal) p;
                    if (param.longValue() == param.doubleValue()) {
                        matcher.appendReplacement(query, String.valueOf(param.longValue()));
                    } else {
                        matcher.appendReplacement(query, String.valueOf(param.doubleValue()));
                    }
                } else {
                    matcher.appendReplacement(query, "?");
                    queryParams.add(p);
                }
            }
            // Copies the text after the last placeholder; the buffer was emptied before the scan
            // and now holds the rewritten query.
            matcher.appendTail(query);

        }
        // The final SQL passes through CentralCertificacaoRelatorios.replaceQuery before it is
        // prepared.
        PreparedStatement ps = jdbcWrapper.getPreparedStatement(CentralCertificacaoRelatorios.replaceQuery(query.toString()));
        int cont = 1;
        // Bind positions start at 1 and follow queryParams order: pre-parsed expression values
        // first, then placeholders as they occur in the text.
        for (Object p : queryParams) {
            if (p instanceof BigDecimal) {
                ps.setBigDecimal(cont++, (BigDecimal) p);
            } else if (p instanceof Timestamp) {
                ps.setTimestamp(cont++, (Timestamp) p);
            } else {
                ps.setObject(cont++, p);
            }
        }
        return ps.executeQuery();
    }

    /**
     * Joins the non-null column values, except LAYOUT, LAYOUTSW and GRAFIC, each followed by ':',
     * and digests the result with MD5. For user id 0 the text is prefixed with "SUP:", so that
     * user and every other user get different keys for the same definition and rebuild the shared
     * cache entry when they alternate.
     */
    private String geraChaveMD5Relatorio(DynamicVO voRelatorio) throws Exception {
        StringBuilder bufCampos = new StringBuilder();
        Iterator ite = voRelatorio.iterator();
        while (ite.hasNext()) {
            VOProperty property = (VOProperty) ite.next();
            String nomeProperty = property.getName();
            if ((property.getValue() != null) && !"LAYOUT".equalsIgnoreCase(nomeProperty)
                    && !"LAYOUTSW".equalsIgnoreCase(nomeProperty) && !"GRAFIC".equalsIgnoreCase(nomeProperty)) {
                bufCampos.append((Object) property.getValue()).append(":");
            }
        }
        MessageDigest mdInstancia = MessageDigest.getInstance("MD5");
        if (authInfo.getUserID().intValue() == 0) {
            return new String(mdInstancia.digest(("SUP:" + bufCampos
                    .toString()).getBytes()));
        }
        return new String(mdInstancia.digest(bufCampos.toString().getBytes()));
    }

    private MGEReport getCacheMGEReport(String key) {
        return (MGEReport) cacheReport.get(key);
    }

    /**
     * When the vendor filter applies to the user, the text between the start and end markers is
     * kept with ${lista.vendedores} replaced by the vendor list, or removed entirely when the user
     * has no vendors. Only the first block is handled, and the query is left as it is when either
     * marker is missing. Example: " AND CODVEND IN (${lista.vendedores}) " between the markers,
     * with vendors 3 and 7, becomes " AND CODVEND IN (3,7) ".
     */
    private void injetaFiltroVendedores(StringBuffer query) throws Exception {
        if (MGEQueryBuilder.usaFiltroVendedores(authInfo)) {
            String listaVendedores = obtemVendedores();
            String toReplace = "";
            int blockStart = query.indexOf("${inicio.filtro.vendedores}");
            if (blockStart < 0) {
                return;
            }
            int blockEnd = query.indexOf("${fim.filtro.vendedores}");
            if (blockEnd < 0) {
                return;
            }
            if (listaVendedores != null) {
                StringBuffer subBuf = new StringBuffer(query.substring(blockStart
                        + "${inicio.filtro.vendedores}".length(), blockEnd));
                StringUtils.replaceString("${lista.vendedores}", listaVendedores, subBuf, true);
                toReplace = subBuf.toString();
            }
            query.replace(blockStart, blockEnd
                    + "${fim.filtro.vendedores}".length(), toReplace);
        }
    }

    private void makeMGEReportCurrent(MGEReport report) {
        currentBuilder.set(report);
    }

    /**
     * Collects the vendor codes of partners linked to users related to the current user with TIPO
     * 'G', plus the vendor of the user's own partner, leaving out partner 0. The UNION removes
     * duplicates. Rows 3 and 7 give "3,7", and no rows give null. The query uses its own session,
     * closed in finally.
     */
    private String obtemVendedores() throws Exception {
        StringBuffer result = new StringBuffer();
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            StringBuffer sqlBuf = new StringBuffer();
            sqlBuf.append(" SELECT");
            sqlBuf.append(" VEN.CODVEND");
            sqlBuf.append(" FROM TCSRUS RUS");
            sqlBuf
                    .append(" INNER JOIN TSIUSU USU ON (USU.CODUSU = RUS.CODUSUREL)");
            sqlBuf.append(" INNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
            sqlBuf
                    .append(" WHERE RUS.CODUSU = ? AND  RUS.TIPO = 'G' AND USU.CODPARC <> 0");
            sqlBuf.append(" UNION");
            sqlBuf.append(" SELECT");
            sqlBuf.append(" VEN.CODVEND");
            sqlBuf.append(" FROM TSIUSU USU");
            sqlBuf.append(" INNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
            sqlBuf.append(" WHERE");
            sqlBuf.append(" USU.CODUSU = ? AND");
            sqlBuf.append(" USU.CODPARC <> 0");
            PreparedStatement ps = jdbcWrapper.getPreparedStatement(sqlBuf.toString());
            ps.setBigDecimal(1, authInfo.getUserID());
            ps.setBigDecimal(2, authInfo.getUserID());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.append(",").append(rs.getBigDecimal(1).toString());
            }
            if (result.length() > 0) {
                // Every code was appended with a leading comma, so removing the first character
                // leaves a plain comma-separated list.
                result.deleteCharAt(0);
            }
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
        return StringUtils.getEmptyAsNull(result.toString());
    }

    /**
     * Adds up to four group bands from the first four RESUMO characters. A digit n selects the
     * fields listed in LISTAn, the nth entry of the report's order for the group name, and a page
     * break when PARAMSGEN has SaltaPaginan=S. RESUMO must have at least four characters, since
     * each of the first four is read directly.
     */
    private void processaDescricaoQuebra(MGEReport report,
                                         FormatadorRelatorioVO relatorioVO) throws Exception {
        Collection lista = null;
        ReportBuilder builder = (ReportBuilder) report.getBuilder();
        StringTokenizer tok = null;
        char[] res = relatorioVO.getRESUMO().toCharArray();
        String strParams = ((DynamicVO) relatorioVO).asString("PARAMSGEN");
        Map<String, String> params = new HashMap<String, String>();
        if (StringUtils.getEmptyAsNull(strParams) != null) {
            // PARAMSGEN is read as one key=value pair per line; lines with no '=' or with more
            // than one are ignored, and keys and values are trimmed.
            for (String pair : strParams.split("\n")) {
                String[] chaveValor = pair.split("=");
                if (chaveValor.length == 2) {
                    params.put(chaveValor[0].trim(), chaveValor[1].trim());
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            List ordem = report.getOrder();
            // The digit, not its position, picks the list and the order entry, so "21" adds level
            // 2 before level 1; other characters add nothing.
            char resumo = res[i];
            RelatorioHierarquicoVO vo = null;
            switch (resumo) {
                case '1':
                    lista = new ArrayList();
                    // Field descriptions are split on CR and LF, and descriptions with no matching
                    // field are skipped.
                    tok = new StringTokenizer(
                            relatorioVO.getLISTA1() == null ? "" : relatorioVO.getLISTA1(),
                            "\r\n");
                    while (tok.hasMoreTokens()) {
                        MGECampoRelatorioWrapper campoWrapper = getCampoRelatorioByDescricao(
                                relatorioVO.getTIPO(), tok.nextToken());
                        if (campoWrapper != null) {
                            lista.add(campoWrapper.getSQLName());
                        }
                    }
                    // A group is added only when the report's order has an entry for that level;
                    // otherwise the collected list is discarded.
                    if ((ordem != null) && (ordem.size() >= 1)) {
                        vo = (RelatorioHierarquicoVO) ordem.get(0);
                        builder.addGroup(stripSpecialChars(vo.getDESCRICAO()), lista,
                                "S".equals(params.get("SaltaPagina1")));
                    }
                    break;
                // The cases for '2', '3' and '4' follow the same steps with LISTA2 to LISTA4,
                // order entries 1 to 3 and SaltaPagina2 to SaltaPagina4.
                case '2':
                    lista = new ArrayList();
                    tok = new StringTokenizer(
                            relatorioVO.getLISTA2() == null ? "" : relatorioVO.getLISTA2(),
                            "\r\n");
                    while (tok.hasMoreTokens()) {
                        MGECampoRelatorioWrapper campoWrapper = getCampoRelatorioByDescricao(
                                relatorioVO.getTIPO(), tok.nextToken());
                        if (campoWrapper != null) {
                            lista.add(campoWrapper.getSQLName());
                        }
                    }
                    if ((ordem != null) && (ordem.size() >= 2)) {
                        vo = (RelatorioHierarquicoVO) ordem.get(1);
                        builder.addGroup(stripSpecialChars(vo.getDESCRICAO()), lista,
                                "S".equals(params.get("SaltaPagina2")));
                    }
                    break;
                case '3':
                    lista = new ArrayList();
                    tok = new StringTokenizer(
                            relatorioVO.getLISTA3() == null ? "" : relatorioVO.getLISTA3(),
                            "\r\n");
                    while (tok.hasMoreTokens()) {
                        MGECampoRelatorioWrapper campoWrapper = getCampoRelatorioByDescricao(
                                relatorioVO.getTIPO(), tok.nextToken());
                        if (campoWrapper != null) {
                            lista.add(campoWrapper.getSQLName());
                        }
                    }
                    if ((ordem != null) && (ordem.size() >= 3)) {
                        vo = (RelatorioHierarquicoVO) ordem.get(2);
                        builder.addGroup(stripSpecialChars(vo.getDESCRICAO()), lista,
                                "S".equals(params.get("SaltaPagina3")));
                    }
                    break;
                case '4':
                    lista = new ArrayList();
                    tok = new StringTokenizer(
                            relatorioVO.getLISTA4() == null ? "" : relatorioVO.getLISTA4(),
                            "\r\n");
                    while (tok.hasMoreTokens()) {
                        MGECampoRelatorioWrapper campoWrapper = getCampoRelatorioByDescricao(
                                relatorioVO.getTIPO(), tok.nextToken());
                        if (campoWrapper != null) {
                            lista.add(campoWrapper.getSQLName());
                        }
                    }
                    if ((ordem != null) && (ordem.size() >= 4)) {
                        vo = (RelatorioHierarquicoVO) ordem.get(3);
                        builder.addGroup(stripSpecialChars(vo.getDESCRICAO()), lista,
                                "S".equals(params.get("SaltaPagina4")));
                    }
                    break;
            }
        }
    }

    /**
     * Clears the report placed on the thread by makeMGEReportCurrent; getReportInfo calls it in
     * its finally block.
     */
    private void resetMGEReportCurrent() {
        currentBuilder.remove();
        currentBuilder.set(null);
    }

    /**
     * Pairs a stored field definition with the column alias that the query builder assigns through
     * setSQLName; grid cells, groups and template columns are matched by that alias.
     */
    public static class MGECampoRelatorioWrapper implements Serializable {
        public RelatorioHierarquicoVO campoRelatorioVO;
        private String sqlName;

        MGECampoRelatorioWrapper(RelatorioHierarquicoVO campoRelatorioVO) {
            this.campoRelatorioVO = campoRelatorioVO;
        }

        public RelatorioHierarquicoVO getCampoRelatorioVO() {
            return campoRelatorioVO;
        }

        public void setSQLName(String value) {
            sqlName = value;
        }

        public String getSQLName() {
            return sqlName;
        }
    }

    /**
     * Holds a report group code, its parent group code and its description; as an inner class it
     * needs an enclosing builder instance to be created.
     */
    public class NodeReport {
        private BigDecimal codGrupoPai;
        private BigDecimal codGrupoRel;
        private String descrGrupoRel;

        public BigDecimal getCodGrupoPai() {
            return codGrupoPai;
        }

        public BigDecimal getCodGrupoRel() {
            return codGrupoRel;
        }

        public String getDescrGrupoRel() {
            return descrGrupoRel;
        }

        public void setCodGrupoPai(BigDecimal codGrupoPai) {
            this.codGrupoPai = codGrupoPai;
        }

        public void setCodGrupoRel(BigDecimal codGrupoRel) {
            this.codGrupoRel = codGrupoRel;
        }

        public void setDescrGrupoRel(String descrGrupoRel) {
            this.descrGrupoRel = descrGrupoRel;
        }
    }

    static {
        // Runs once when the class loads: the fixed reports are registered first, then the
        // thread-local, cache and lookup tables are created, so none of them exists while
        // loadStaticMetadata runs.
        loadStaticMetadata();
        currentBuilder = new ThreadLocal();
        cacheReport = new HashMap();
        tipos = new HashMap();
        tipos.put("D", Timestamp.class);
        tipos.put("T", Timestamp.class);
        tipos.put("I", BigDecimal.class);
        tipos.put("F", BigDecimal.class);
        tipos.put("N", BigDecimal.class);
        tipos.put("S", String.class);
        tipos.put("$", BigDecimal.class);
        tipos.put("M", String.class);
        tipos.put("R", String.class);
        tipos.put("L", String.class);
        alinhamentos = new HashMap();
        // alinhamento horizontal: 1 esquerda, 3 direita, 2 centro
        alinhamentos.put(BigDecimalUtil.valueOf("0"), new Byte((byte) 1));
        alinhamentos.put(BigDecimalUtil.valueOf("1"), new Byte((byte) 3));
        alinhamentos.put(BigDecimalUtil.valueOf("2"), new Byte((byte) 2));
        // Must be set before modulos, whose titles are built from it.
        applicationName = ApplicationProfileManager.getInstance().isJivaW() ?
                JW_NAME : SW_NAME;
        modulos = new HashMap();
        // Only these two report types get their own module title; every other type falls back to
        // applicationName in getParamReport.
        modulos.put("ESTRCIT", applicationName + " - Comercial");
        modulos.put("TCSROSE", applicationName + " - Controle de Serviços");
        // Compiled once and shared by all instances; buildMask resets a matcher from it for each
        // formula.
        sumPattern = Pattern.compile("sum\\s*\\(", Pattern.CASE_INSENSITIVE);
    }
}
