/*
 * Turns a dashboard gadget definition (a JDOM tree) and a client request into a "resolved-gadget"
 * element carrying the data the client displays. resolve finds the requested level and fills the
 * prompt, on-click, refresh-detail and local-variable maps in that order. It then hands each grid,
 * chart, map, simple value or component to its processX method. Those methods run SQL (through
 * getDataAcess and injectEnvParametersOnSQL) or BeanShell (through initializeInterpreter), build
 * data-provider rows, and replace :param and $var tokens through a ParameterReplacer that reads
 * the same maps. Multi-list values may be staged in EXECMULTILIST under thisSessionID and are
 * deleted when resolution ends.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.modelcore.util.CentralCertificacaoRelatorios;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import java.util.ArrayList;
import java.util.Collection;
import br.com.meldaria.modelcore.util.GridXLSStructureFromDashImp;
import br.com.meldaria.modelcore.util.GridXLSUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.xml.EscapedCharsElement;
import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Workbook;
import br.com.meldaria.jape.sql.EasySQL;
import bsh.Interpreter;
import java.util.LinkedHashMap;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import com.meldaria.util.BigDecimalUtil;
import br.com.meldaria.modelcore.dashboard.EmbeddedDashboards;
import bsh.TargetError;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Optional;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import java.util.Arrays;
import java.util.Stack;
import java.util.StringTokenizer;
import org.jdom.Text;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import java.text.DateFormat;
import java.util.Locale;
import br.com.meldaria.modelcore.dashboard.ConditionalFormatterRule;
import br.com.meldaria.modelcore.dashboard.CustomRule;
import br.com.meldaria.modelcore.dashboard.EmptyRule;
import br.com.meldaria.modelcore.dashboard.RangeRule;
import br.com.meldaria.modelcore.dashboard.RelationalOperator;
import br.com.meldaria.modelcore.dashboard.RelationalRule;

/**
 * Per-request state lives in instance fields that each resolve call rewrites, and the shared
 * SimpleDateFormat, DecimalFormat and Calendar are re-patterned in place by many methods, so one
 * instance serves one resolution at a time.
 */
public class GadgetResolver {
    /**
     * When true, replaceOcurrencesOnText passes every resolved text through replaceTagFontToSpan,
     * turning <font> tags into <span style> tags.
     */
    private boolean replaceTag;
    /**
     * Gadget definition; every level, local-vars and prompt-parameters lookup searches this tree.
     */
    private Element gadgetElem = null;
    private JdbcWrapper jdbc;
    /**
     * Connection that initializeInterpreter opens for the translated default datasource; resolve
     * and resolvePromptParamsExp close it and set it back to null in their finally blocks.
     */
    private JdbcWrapper translatedJdbc;
    private String gadgetTitle = null;
    /**
     * When not null, getDataAcess uses this datasource for every query and ignores the
     * expression's own data-source attribute.
     */
    private String specificDatasource;
	private SimpleDateFormat dateFormat = new SimpleDateFormat();
    private Calendar calendar = new GregorianCalendar();
    /**
     * Keyed by JDBC URL plus ":" plus schema user; each entry is a connection where EXECMULTILIST
     * rows were inserted for thisSessionID, so cleanSelectINAuxTable knows where to delete them.
     * Cleared at the start of each resolution.
     */
    private Map selectINParamsDatasources;
	/**
	 * Ids of prompt parameters whose metadata starts with "multilist", mapped to their listType
	 * (which may be null); filled by convertParamValue and read by injectEnvParametersOnSQL to
	 * expand the value into an IN list.
	 */
	private Map multiListPromptParams;
    /**
     * Prompt values keyed by id (with ".INI"/".FIN" suffixes for date periods), each paired with
     * an "id_TYPE" entry holding the uppercased metadata, plus built-ins such as CODUSU_LOG, HOJE
     * and INICIO_MES.
     */
    private Map resolvedPromptParams;
    /**
     * Values carried along the level path by on-click navigation, each with an "id_TYPE" entry;
     * empty when the request has no path of at least two levels.
     */
    private Map resolvedOnClickParams;
	/**
	 * Values for refresh-details requests, each with an "id_TYPE" entry; checked first by the
	 * replacers and by BSHEnv.getParam, so a detail value shadows an on-click or prompt value with
	 * the same id.
	 */
	private Map resolvedDetailParams;
    /**
     * Gadget-level local-vars from processLocalVars; BeanShell var(name, val) also writes here,
     * and injectEnvParametersOnSQL binds every entry into later queries.
     */
    private Map resolvedLocalVars;
    /**
     * Values produced by the current UI element's own expression; processUIElement replaces the
     * map before each element, so values never leak between elements.
     */
    private Map resolvedUILocalVars;
    /**
     * Result of the current sub-expression in processChartAnaliseRentabilidade;
     * AnaliseRentabilidadeParameterReplacer searches it before the other variable maps.
     */
    private Map anaRelResolvedUILocalVars;
    /**
     * Child element names of a level that resolveUIElement renders; any other name (except
     * container and args, handled separately) is ignored.
     */
    private static Set knownUIElements = new HashSet<String>();
    /**
     * Reused formatter; convertColumnValueToString applies a new pattern to it before every use.
     */
    private DecimalFormat decimalFormat;
    /**
     * Cache of global BI variables for $$ references, built once per resolver on the constructor's
     * connection.
     */
    private DatawareHouse datawareHouse;
    /**
     * When set, only the grid with this id is processed, its rows are written to an XLSX download
     * instead of the result XML, and no row limit applies.
     */
    private String gridToExportXLS;
    /**
     * New unique id per resolution; tags EXECMULTILIST rows so cleanup deletes only this
     * resolution's rows.
     */
    private String thisSessionID;
    /**
     * Service context kept from resolve so fillDataProviderTable can stream the XLSX file back.
     */
    private ServiceContext ctxxls;
    /**
     * True when the request's NUGADGET is negative; such gadgets keep the resolver's own
     * connection instead of the translated default datasource.
     */
    private boolean isEmbeddedGadGet;
    /**
     * FLEX-VERSION from the request; when true, grids are never rendered as ag-grid.
     */
    private boolean flexVersion;
    /**
     * Only in app mode is the USARGRADEANTIGA preference consulted by processUIElement.
     */
    private boolean appMode;
    private boolean forceOldGrid;
    /**
     * Guards the one-time read of the USARGRADEANTIGA preference so forceOldGrid queries the
     * database at most once per instance.
     */
    private boolean forceOldGridPrefLoaded;
    /**
     * Module name from the definition's __module__ attribute; evalBshExpression uses it to pick
     * the module's class loader.
     */
    private String gadgetModule;
    private static Pattern REGEX_COMMENT_IN_CLAUSE_BLOCK = Pattern.compile("\\/\\*inCollection\\*\\/\\s*(.*?)\\s*\\/\\*inCollection\\*\\/", 42);
    private static Pattern REGEX_IN_OR_NOT_IN_CLAUSE_BLOCK = Pattern.compile("(?:(?:not\\s+)?in\\s+(:\\S+[^\\s+|\\W]))", 42);
    /**
     * Matches parameter tokens: ":" or "$" followed by word characters and dots, e.g.
     * ":CODUSU_LOG" or "$TOTAL".
     */
    private static Pattern REGEX_PARAMS = Pattern.compile("[:$]\\b[\\w\\.]+\\b", 42);
    /**
     * Captures a whole <font ...>...</font> pair, the opening tag as group 1 and the inner text as
     * group 2; DOTALL lets the content span lines.
     */
    private static Pattern REGEX_FONT = Pattern.compile("(<font[^>]*>)(.*?)</font>", 32);
    /**
     * Captures name="value" or name='value' pairs from a font opening tag.
     */
    private static Pattern REGEX_FONT_ATT = Pattern.compile("([\\w]+)=[\"']([^\"']+)[\"']");
    private static Pattern REGEX_LIST = Pattern.compile("@lista\\(([0-9,-A-Z]+)\\)", 2);
    private static Pattern REGEX_SPECIAL_PARAMS = Pattern.compile(":[@,#,\\$]\\b\\w+(\\.\\w+)?\\b", 42);
	/**
	 * Extracts the hex after "background-color:" from a formatter style string.
	 */
	private static Pattern REGEX_HEX_PATTERN_BACKGROUND = Pattern.compile( "background-color:(#[A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})" );
	/**
	 * Extracts the hex after a "color:" that is preceded by a quote, space or semicolon, so
	 * "background-color:" does not match here.
	 */
	private static Pattern REGEX_HEX_PATTERN_COLOR = Pattern.compile( "[\\'|\\\"|\\s|;]+color:(#[A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})" );
	/**
	 * Extracts the word after "src:" in a formatter style, used as an icon name.
	 */
	private static Pattern REGEX_IMG_SRC = Pattern.compile( "src:(\\w*)" );
    /**
     * Suffix appended to series field names and metadata names for running-total copies, e.g.
     * VALOR becomes VALOR_ACC.
     */
    private static String ACCUMULATED_SUFIX = "_ACC";
    /**
     * Comment tags removeCommentByBank passes to NativeSql.removeSQLComment, picked by the
     * connection dialect.
     */
    private static String COMMMENT_ORACLE = "BI_ORACLE";
    private static String COMMMENT_SQLSERVER = "BI_SQLSERVER";
    /**
     * Default DecimalFormat/SimpleDateFormat patterns used by convertColumnValueToString and the
     * date formatting paths when a field has no mask.
     */
    private static String DEFAULT_MASK_CURRENCY = "###,###,##0.00";
    private static String DEFAULT_MASK_DECIMAL = "##0.00";
    private static String DEFAULT_MASK_INTEGER = "##0";
    private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";
    private static String DEFAULT_MASK_ddMMyyyyHHmm = "dd/MM/yyyy HH:mm";
    private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";
    /**
     * Read once at class load; an empty system property counts as not set, leaving the resolver's
     * own connection in use.
     */
    private static String translatedDefaultDatasourceName = StringUtils.getEmptyAsNull(System.getProperty("skw.datasource.gadget"));

    static {
        knownUIElements.add("chart");
        knownUIElements.add("grid");
        knownUIElements.add("pivot-table");
        knownUIElements.add("simple-value");
        knownUIElements.add("geomap");
        knownUIElements.add("geochart");
        knownUIElements.add("tree-map");
        knownUIElements.add("html5component");
        knownUIElements.add("ireportcomponent");
    }

    public GadgetResolver(Element gadgetElem, JdbcWrapper jdbc, String title, boolean replaceTag) {
        this(gadgetElem, jdbc, title, null, replaceTag);
    }

    /**
     * Shortest form: no specific datasource, no font-to-span conversion, not app mode.
     */
    public GadgetResolver(Element gadgetElem, JdbcWrapper jdbc, String title) {
        this(gadgetElem, jdbc, title, false);
    }

    public GadgetResolver(Element gadgetElem, JdbcWrapper jdbc, String title, String specificDatasource, boolean replaceTag) {
        this(gadgetElem, jdbc, title, specificDatasource, replaceTag, false);
    }

    /**
     * @param gadgetElem         Elemento 'gadget' inicial deste gadget.
     * @param jdbc               Conexão a ser utilizada.
     * @param title              Título do gadget.
     * @param specificDatasource Datasource específico do gadget.
     */
    public GadgetResolver(Element gadgetElem, JdbcWrapper jdbc, String title, String specificDatasource, boolean replaceTag, boolean appMode) {
        // Every per-request field starts empty; the resolved maps stay null until resolve fills
        // them, so the replacers and injectEnvParametersOnSQL must only run inside resolve.
        selectINParamsDatasources = new HashMap();
        multiListPromptParams = null;
        resolvedPromptParams = null;
        resolvedOnClickParams = null;
        resolvedDetailParams = null;
        resolvedLocalVars = null;
        resolvedUILocalVars = null;
        decimalFormat = new DecimalFormat();
        gridToExportXLS = null;
        ctxxls = null;
        flexVersion = false;
        this.appMode = false;
        forceOldGrid = false;
        forceOldGridPrefLoaded = false;

        this.gadgetElem = gadgetElem;
        this.jdbc = jdbc;
        this.gadgetTitle = title;
        this.specificDatasource = specificDatasource;
        // Must follow the jdbc assignment: DatawareHouse prepares its query on this.jdbc in its
        // constructor.
        datawareHouse = new DatawareHouse();
        this.replaceTag = replaceTag;
        this.appMode = appMode;
        // Missing attribute yields null, which evalBshExpression treats as "no module class
        // loader".
        gadgetModule = XMLUtils.getAttributeAsString(gadgetElem, "__module__");
    }

    /**
     * Lazily reads the USARGRADEANTIGA row of TSIPAR on the resolver's connection; "S" forces the
     * old grid. If the row is absent it inserts it with LOGICO 'N', so the answer stays false.
     * Exceptions are only printed, and the loaded flag is set in finally, so a failed read is not
     * retried and the method returns false.
     */
    private boolean forceOldGrid() {
        if (!forceOldGridPrefLoaded) {
            NativeSql query = new NativeSql(jdbc);
            try {
                query.appendSql("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'USARGRADEANTIGA'");
                ResultSet rs = query.executeQuery();
                if (rs.next()) {
                    forceOldGrid = "S".equals(rs.getString(1));
                } else {
                    PreparedStatement pstm = null;
                    pstm = jdbc.getConnection().prepareStatement("INSERT INTO TSIPAR(CHAVE, DESCRICAO, TIPO, CODUSU, LOGICO) VALUES ('USARGRADEANTIGA', 'Forçar uso da grade antiga nos aplicativos?', 'L', 0, 'N')");
                    pstm.executeUpdate();
                }
                rs.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                NativeSql.releaseResources(query);
                forceOldGridPrefLoaded = true;
            }
        }
        return forceOldGrid;
    }

    /**
     * Fills the item lists of prompt parameters whose expression is SQL, so the client can show
     * choices. Each expression element is detached from the passed tree, so a second call on the
     * same element finds none. BSH expressions are rejected.
     */
    public Element resolvePromptParamsExp(Element promptParamElem) throws Exception {
        thisSessionID = UIDGenerator.getNextID();
        selectINParamsDatasources.clear();
        try {
            for (Element promptParam : (List<Element>) promptParamElem.getChildren()) {
                Element expElem = promptParam.getChild("expression");
                if (expElem != null) {
                    // Detaching removes the expression so only the generated item elements go back
                    // to the client.
                    expElem = (Element) expElem.detach();
                    String expType = expElem.getAttributeValue("type");
                    if ("SQL".equalsIgnoreCase(expType)) {
                        String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
                        if (query != null) {
                            // The query must return VALUE and LABEL columns; see
                            // buildPromptParamFromSQL.
                            buildPromptParamFromSQL(query, promptParam, StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source")));
                        }
                    } else if ("BSH".equalsIgnoreCase(expType)) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05293", new Exception("Erro interno: 'parameter->expression[type]' ainda não suportado para o gadget '" + gadgetTitle + "': " + expType));
                    }
                }
            }
            return promptParamElem;
        } finally {
            // Runs even on failure: removes any EXECMULTILIST rows of this session and closes a
            // translated connection opened by initializeInterpreter.
            cleanSelectINAuxTable();
            JdbcWrapper.closeSession(translatedJdbc);
            translatedJdbc = null;
        }
    }

    /**
     * Gera o gadget para ser exibido.
     *
     * @param reqElem   Elemento 'gadget' enviado na requisição.
     * @param levelID   ID do level clicado.
     * @param levelPath Caminho do 'level' clicado.
     * @param ctx       Contexto do serviço.
     * @return Gadget resolvido com os dados necessários para ser exibido no cliente.
     * @throws Exception
     */
    public Element resolve(Element reqElem, final String levelID, String levelPath, ServiceContext ctx) throws Exception {
        // Order matters: the four parameter maps must be complete before any UI element runs its
        // SQL, since injectEnvParametersOnSQL and the replacers read all of them.
        JapeSession.SessionHandle hnd = null;
        Element result = new Element("resolved-gadget");
        ctxxls = ctx;

        // A missing NUGADGET attribute reads as zero, so the gadget counts as not embedded.
        isEmbeddedGadGet = XMLUtils.getAttributeAsBigDecimalOrZero(reqElem, "NUGADGET").longValue() < 0;
        flexVersion = XMLUtils.getAttributeAsBoolean(reqElem, "FLEX-VERSION");

        // Fresh id so EXECMULTILIST rows from this call cannot be confused with another
        // resolution's rows.
        thisSessionID = UIDGenerator.getNextID();
        selectINParamsDatasources.clear();
        try {
            hnd = JapeSession.open();
            // Searches the whole definition for the level whose id equals the clicked levelID; the
            // anonymous filter compares ids exactly.
            Element level = XMLUtils.SimpleXPath.selectSingleNode(gadgetElem, "//level", new XMLUtils.SimpleXPath.Filter() {
                public boolean accept(Element elem) {
                    String id = XMLUtils.getAttributeAsString(elem, "id");
                    return id != null && id.equals(levelID);
                }
            });
            if (level == null) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05295", new MGEModelException("Erro interno: Não foi encontrado um elemento 'level' com o ID " + levelID + " para o gadget '" + gadgetTitle));
            }

            // Resolve os parametros na ordem: prompt-parameters, on-click, detalhes e local-vars.
            // Em seguida, resolve os elementos UI do level.
            processPromptParameters(reqElem);
            processOnClickParameters(reqElem, level, levelPath);
            // Null when the request carries no refresh-details; otherwise only the listed UI ids
            // are rendered below, which turns a click into a partial refresh.
            Set<String> refreshDetails = processDetails(reqElem, level);
            processLocalVars();

            // Shared across containers so a UI id duplicated anywhere in the level is rejected by
            // resolveUIElement.
            Set<String> usedUiID = new HashSet();
            for (Iterator ite = level.getChildren().iterator(); ite.hasNext(); ) {
                Element uiElem = (Element) ite.next();
                if ("container".equals(uiElem.getName()))
                    resolveContainerElement(result, uiElem, refreshDetails, usedUiID);
                else if ("args".equals(uiElem.getName())) {
                    resolveArgsElement(result, uiElem, refreshDetails, usedUiID);
                } else
                    resolveUIElement(result, uiElem, refreshDetails, usedUiID);
            }
        } catch (ServiceCanceledException e) {
        } catch (Exception e) {
            // A ServiceCanceledException is caught above and swallowed, so a cancelled request
            // returns whatever was already built. Any other failure is printed and rethrown as an
            // MGEModelException whose message starts with the gadget title.
            e.printStackTrace();
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05294", new MGEModelException("[Gadget " + gadgetTitle + "] " + e.getMessage()));
        } finally {
            // Cleanup order: delete auxiliary rows, close the JapeSession, then close the
            // translated connection. If cleanSelectINAuxTable throws here, that exception replaces
            // any earlier one.
            cleanSelectINAuxTable();
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(translatedJdbc);
            translatedJdbc = null;
        }
        return result;
    }

    /**
     * For each connection recorded by prepareSelectINAuxTable, deletes the rows tagged with
     * thisSessionID. The session id is concatenated into the statement. The first failure stops
     * the loop and is rethrown as IllegalStateException naming the datasource.
     */
    private void cleanSelectINAuxTable() throws Exception {
        String actualDsName = null;
        Set<Map.Entry<String, JdbcWrapper>> entries = selectINParamsDatasources.entrySet();
        for (Map.Entry<String, JdbcWrapper> entry : entries) {
            JdbcWrapper jdbcDelete = null;
            try {
                jdbcDelete = entry.getValue();
                // The recorded wrapper may have been closed after its query, so a session is
                // reopened before deleting and closed again in finally.
                jdbcDelete.openSession();
                actualDsName = entry.getValue().getDSJndiName();
                Connection conn = jdbcDelete.getConnection();
                Statement stm = conn.createStatement();
                stm.executeUpdate("DELETE FROM EXECMULTILIST WHERE IDSESSAO = '" + thisSessionID + "'");
            } catch (Exception e) {
                IllegalStateException err = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05999", new IllegalStateException("Erro ao limpar tabela auxiliar para DS: " + actualDsName));
                err.initCause(e);
                throw err;
            } finally {
                JdbcWrapper.closeSession(jdbcDelete);
            }
        }
    }

    /**
     * Processes the 'args' element and adds it to the result element.
     *
     * @param result        Result element.
     * @param uiElem        Args element.
     * @param refreshDetails Set of IDs of the UI elements to refresh.
     * @param usedUiID      Set of already used UI element IDs.
     */
    private void resolveArgsElement(Element result, Element uiElem, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
        // Echoes the level's args back to the client: each arg keeps its id and type, and gets as
        // text the refresh-detail value with the same id when one was resolved. Args without a
        // detail value stay empty.
        Element args = new Element("args");
        for (Object argObj : uiElem.getChildren()) {
            Element arg = new Element("arg");
            arg.setAttribute("id", ((Element) argObj).getAttribute("id").getValue());
            arg.setAttribute("type", ((Element) argObj).getAttribute("type").getValue());
            if (resolvedDetailParams != null && resolvedDetailParams.size() > 0) {
                Object value = resolvedDetailParams.get(((Element) argObj).getAttribute("id").getValue());
                if (value != null) {
                    arg.setText(value.toString());
                }
            }

            args.addContent(arg);
        }

        result.addContent(args);
    }

    /**
     * Rebuilds nested containers with their orientacao and tamanhoRelativo attributes and recurses
     * into them. Every child, container or not, is also passed to resolveUIElement, which ignores
     * names outside knownUIElements, so a container is emitted only once.
     */
    private void processContainer(Element uiElement, Element result, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
        for (Iterator ite = uiElement.getChildren().iterator(); ite.hasNext(); ) {
            Element uiElem = (Element) ite.next();
            if ("container".equals(uiElem.getName())) {
                Element container = new Element("container");
                container.setAttribute("orientacao", uiElem.getAttributeValue("orientacao"));
                container.setAttribute("tamanhoRelativo", uiElem.getAttributeValue("tamanhoRelativo"));
                processContainer(uiElem, container, refreshDetails, usedUiID);
                result.addContent(container);
            }
            // UI elements land inside the current container copy, preserving the layout tree in
            // the result.
            resolveUIElement(result, uiElem, refreshDetails, usedUiID);
        }
    }

    /**
     * Top-level entry for a container directly under the level; same attribute copy as
     * processContainer.
     */
    private void resolveContainerElement(Element result, Element uiElem, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
        Element container = new Element("container");
        container.setAttribute("orientacao", uiElem.getAttributeValue("orientacao"));
        container.setAttribute("tamanhoRelativo", uiElem.getAttributeValue("tamanhoRelativo"));
        processContainer(uiElem, container, refreshDetails, usedUiID);
        result.addContent(container);
    }

    /**
     * Renders one known UI element and appends it, skipping it when a refresh-details request did
     * not list its id. A null result from processUIElement (another grid during XLS export) adds
     * nothing.
     */
    private void resolveUIElement(Element result, Element uiElem, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
        if (knownUIElements.contains(uiElem.getName())) {
            // A null set means a full render; a non-null set restricts rendering to the ids named
            // in ui-list.
            if (refreshDetails != null && !refreshDetails.contains(uiElem.getAttributeValue("id"))) {
                return;
            }
            Element resultUI = processUIElement(uiElem);
            if (resultUI != null) {
                String uiID = resultUI.getAttributeValue("id");
                // Ids must be unique within the level, because the client targets refreshes by id.
                if (usedUiID.contains(uiID)) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05296", new IllegalStateException("Não é possível apresentar o Gadget '" + gadgetTitle + "' pois ele possui um componente com o ID '" + uiID + "' duplicado."));
                }
                usedUiID.add(uiID);
                result.addContent(resultUI);
            }
        }
    }

    /**
     * Resolve gadget elements such as grids, charts, etc.
     *
     * @param uiElem UI element.
     * @return Resolved UI element.
     * @throws Exception
     */
    private Element processUIElement(Element uiElem) throws Exception {
        // Dispatches on the element name to the matching builder. resolvedUILocalVars is replaced
        // first so $ references only see this element's values. An unknown name raises
        // CORE_E05297.
        String uiType = uiElem.getName();

        // In XLS export mode every element except the exported grid is skipped by returning null.
        if (gridToExportXLS != null && !gridToExportXLS.equals(uiElem.getAttributeValue("id"))) {
            return null;
        }
        resolvedUILocalVars = new HashMap();
        if (uiType.equalsIgnoreCase("simple-value")) {
            return processSimpleValue(uiElem);
        }
        if (uiType.equalsIgnoreCase("grid")) {
            String useNewGrid = uiElem.getAttributeValue("useNewGrid");
            // ag-grid is used only when useNewGrid is "S" or "true", the client is not the flex
            // version, and app mode does not force the old grid. forceOldGrid is queried only in
            // app mode because of the short-circuit.
            if (!(appMode && forceOldGrid()) && !flexVersion && useNewGrid != null && ("S".equalsIgnoreCase(useNewGrid) || "true".equalsIgnoreCase(useNewGrid))) {
                return processGrid(uiElem, "ag-grid");
            }
            return processGrid(uiElem, "grid");
        }
        if (uiType.equalsIgnoreCase("pivot-table")) {
            return processPivotTable(uiElem, "pivot-table");
        }
        if (uiType.equalsIgnoreCase("geomap")) {
            return processGeomap(uiElem);
        }
        if (uiType.equalsIgnoreCase("geochart")) {
            return processGeochart(uiElem);
        }
        if (uiType.equalsIgnoreCase("chart")) {
            return processChart(uiElem);
        }
        if (uiType.equalsIgnoreCase("tree-map")) {
            return processTreeMap(uiElem);
        }
        if (uiType.equalsIgnoreCase("html5component")) {
            return processHtml5Component(uiElem);
        }
        if (uiType.equalsIgnoreCase("ireportcomponent")) {
            return processIReportComponent(uiElem);
        }
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05297", new Exception("Tipo de UIElement desconhecido: " + uiType));
    }

    /**
     * A pivot table is built by the grid path with the "pivot-table" name, which removes the row
     * limit and emits the cdata array. It marks updatingArgs when its first arg is not yet among
     * the resolved detail values, then attaches the initial view state.
     */
    private Element processPivotTable(Element uiElem, String elementName) throws Exception {
        Element result = processGrid(uiElem, "pivot-table");
        if (uiElem != null && uiElem.getChild("args") != null && uiElem.getChild("args").getChild("arg") != null) {
            List<Attribute> attrList = (List<Attribute>) uiElem.getChild("args").getChild("arg").getAttributes();
            if (attrList != null) {
                for (Attribute att : attrList) {
                    // Only the first arg child is inspected; its id attribute decides.
                    if ("id".equals(att.getName()) && !resolvedDetailParams.containsKey(att.getValue())) {
                        result.setAttribute("updatingArgs", "true");
                        break;
                    }
                }
            }
        }
        // Appended after the data so the client receives data-provider before the view state.
        addInitialState(uiElem, result);
        return result;
    }

    /**
     * Chooses the pivot table's starting layout. With initial showDefaultView="true" the
     * definition's initial element is copied. Otherwise the user's saved configuration is loaded.
     * Any failure while loading or parsing falls back to the definition's initial element, or to
     * nothing when there is none.
     */
    private void addInitialState(Element uiElem, Element result) {
        JapeSession.SessionHandle hnd = null;
        Element initialElem = uiElem.getChild("initial");
        if (initialElem != null && initialElem.getAttribute("showDefaultView") != null && "true".equalsIgnoreCase(initialElem.getAttributeValue("showDefaultView"))) {
            result.addContent((Element) initialElem.clone());
            return;
        }
        try {
            hnd = JapeSession.open();

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            // The configuration key combines a fixed prefix with the element id, and the primary
            // key adds "T" and the current user id, so each user keeps a separate saved layout per
            // pivot table.
            String chave = "GadgetPivotTable:" + uiElem.getAttributeValue("id");
            Object[] configPK = {chave, "T", AuthenticationInfo.getCurrent().getUserID()};
            DynamicVO confVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", configPK);
            // CONFIG holds XML as a char array; its root element is detached so it can be attached
            // to the result.
            Document config = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
            result.addContent(config.detachRootElement());
        } catch (Exception e) {
            // A missing record or a parse error ends up here; the default view is used instead.
            if (initialElem != null) {
                result.addContent((Element) initialElem.clone());
            }
        } finally {
            JapeSession.close(hnd);
        }
    }


    static {
        // Assigns the same system property as the field initializer, again mapping empty to null.
        translatedDefaultDatasourceName = StringUtils.getEmptyAsNull(System.getProperty("skw.datasource.gadget"));
    }

	/**
	 * Column descriptions for one data set: plain columns read from the ResultSet, calculated
	 * columns computed per row, and an index of the plain columns by normalized name used for
	 * accumulation and by completeTupleMetadata.
	 */
	public static class TupleMetadata {
        /**
         * Plain columns in metadata order, followed by any ResultSet columns the metadata did not
         * declare.
         */
        public Collection columns = new ArrayList();
        /**
         * Columns with a calculated child; they are not indexed by name, so nothing can accumulate
         * from them by name.
         */
        public Collection calculatedColumns = new ArrayList();
		private Map columnsByNormalizedName = new HashMap();

        TupleMetadata() {           
        }
        
		/**
		 * Called once per row by fillDataProviderTable to decide whether to build a rowFormatter
		 * element. It returns false whenever there are no plain columns, even if a calculated
		 * column has formatters.
		 */
		public boolean useCustomFormatter() {

			if (columns == null || columns.size() == 0)
				return false;

			TupleColumnMetadata col;
			for (Iterator ite = columns.iterator(); ite.hasNext();) {
				col = (TupleColumnMetadata) ite.next();
				if (col.useCustomFormatter) {
					return true;
				}
			}

			for (Iterator ite = calculatedColumns.iterator(); ite.hasNext();) {
				col = (TupleColumnMetadata) ite.next();
				if (col.useCustomFormatter) {
					return true;
				}
			}

			return false;
		}
    } //TupleMetadata

    /**
     * Pairs a connection with the SQL text prepared for it, and records whether closing the
     * connection is this resolver's job.
     */
    private static class DataAcess {
	    private JdbcWrapper jdbc;
	    private String command;
	    /**
	     * True only when getDataAcess opened a separate connection; the resolver's own jdbc is
	     * never closed here.
	     */
	    private boolean canClose;

		/**
		 * Null-tolerant, so finally blocks can call it even when getDataAcess failed.
		 */
		private static void close(DataAcess da) {
			if (da != null && da.canClose) {
				JdbcWrapper.closeSession(da.jdbc);
			}
		}
    }

	/**
	 * Strategy used by replaceOcurrencesOnText to supply the text for a matched token; returning
	 * null leaves the token unchanged unless the caller asked for null-as-empty.
	 */
	private interface ParameterReplacer {
		/**
		 * 
		 * @param paramName
		 * @param paramValue
		 * @return The value to be pushed to the gadget definition
		 * @throws Exception
		 */
		String onParameter(String paramName, String paramValue) throws Exception;
	}

	/**
	 * Builds a grid, ag-grid or pivot-table element: selected attributes, a copy of metadata, the
	 * data-provider, click actions and the title. Data comes from SQL or from a BeanShell
	 * expression; other expression types raise CORE_E05299. The definition's metadata is cloned,
	 * so accumulated or added fields never alter the definition.
	 */
	private Element processGrid(Element uiElem, String elementName) throws Exception {
		Element expElem = uiElem.getChild("expression");
		String expType = expElem.getAttributeValue("type");
		Element result = new Element(elementName);

		result.setAttribute("id",uiElem.getAttributeValue("id"));
		
		if(uiElem.getAttributeValue("nroColuna") != null) {
			result.setAttribute("nroColuna",uiElem.getAttributeValue("nroColuna"));
		}
		
		if(uiElem.getAttributeValue("tamTexto") != null) {
			result.setAttribute("tamTexto",uiElem.getAttributeValue("tamTexto"));
		}

		if(uiElem.getAttributeValue("entityName") != null) {
			result.setAttribute("entityName",uiElem.getAttributeValue("entityName"));
		}
		
		if(uiElem.getAttributeValue("multiplaSelecao") != null) {
			result.setAttribute("multiplaSelecao",uiElem.getAttributeValue("multiplaSelecao"));
		}
		
		Element metadataElem = uiElem.getChild("metadata");
		
		// ag-grid rejects any field name containing a dot, listing all offending names in one
		// CORE_E06000 message.
		if(elementName.equals("ag-grid") && metadataElem != null) {
			ArrayList<String> fieldNamesInvalidados = new ArrayList();
			Iterator ite = metadataElem.getChildren().iterator();
			while(ite.hasNext()) {
				Element child = (Element) ite.next();
				String nameField = child.getAttributeValue("name");
				boolean containsDot = StringUtils.isNotEmpty(nameField) && nameField.contains(".");
				if(containsDot) {
					fieldNamesInvalidados.add(nameField);
				}
			}
			
			if(!fieldNamesInvalidados.isEmpty() && fieldNamesInvalidados.size() > 0) {
				String msgErr = "O(s) campo(s) "+StringUtils.joinArray(fieldNamesInvalidados.toArray(), ", ")+" possuem o "
						+ "caractere . no nome na qual não é permitido.";
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E06000",new Exception(msgErr));
			}
		}
		
		// Metadata is mandatory for SQL grids; BSH grids start empty and receive the metadata the
		// script's definition provides.
		if(metadataElem == null) {
			if(!"BSH".equalsIgnoreCase(expType))
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E05298",new Exception("Erro interno: O gadget não foi configurado, por favor, " +
						"configure e solicite a visualização novamente." +
						" (Elemento 'grid->metadata')"));
			metadataElem = new Element("metadata");
		}	//metaData
		else
			metadataElem = (Element) metadataElem.clone();
		// The data-provider is attached before it is filled, so rows added later appear in place.
		Element dataProviderElem = new Element("data-provider");
		result.addContent(metadataElem);
		result.addContent(dataProviderElem);

        Element onClickElem = uiElem.getChild("on-click");
        // One replacer serves all the actions and the title; it reads the maps filled by resolve.
        ParameterReplacer replacer = new DefaultParameterReplacer();

        if(onClickElem != null) {
            result.addContent(generateOnClickElement(onClickElem, replacer));
        }

        Element onClickLauncherElem = uiElem.getChild("on-click-launcher");

        if(onClickLauncherElem != null) {
            result.addContent(generateOnClickLauncherElement(onClickLauncherElem, replacer));
        }

        Element refreshDetailsElem = uiElem.getChild("refresh-details");

        if(refreshDetailsElem != null) {
            result.addContent(generateRefreshDetailsElement(refreshDetailsElem, replacer));
        }

		//expression
        if("SQL".equalsIgnoreCase(expType)) {
			String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if(query != null) {

				TupleMetadata md = buildTupleMetadata(metadataElem);
                // Pivot tables and XLS export read every row (0 means no limit); other grids use
                // the mge.limite.linhas.dashboard parameter.
                int maxRows = ("pivot-table".equals(elementName) || gridToExportXLS != null)?0:
	                    MGECoreParameter.getParameterAsInt("mge.limite.linhas.dashboard");

				buildDataProviderFromSQL(query, dataProviderElem, md,
						StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source")), elementName,
                        maxRows);
			}
		}
        else if("BSH".equalsIgnoreCase(expType)) {
            // The BSH builder returns the metadata it used; its content replaces the cloned
            // metadata so the client sees the same columns.
            Element metaDataBsh = buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);

            metadataElem.setContent(metaDataBsh.detach());
        }
        else throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E05299",new Exception("Erro interno: 'grid->expression[type]' desconhecido para o gadget '"+
				gadgetTitle+"': "+expType));

        // The title text has tokens replaced with unresolved ones blanked; a grid without a title
        // gets none.
        Element title = generateTitleElement(uiElem, replacer);
        if(title != null)
            result.addContent(title);

		return result;
	}

    /**
     * Describes one column for the client from a metadata field: fixed width 150, right-aligned,
     * id from the field name, and currency type "C" reported as decimal "F".
     */
    private Element buildDataColumn(Element col, int columnIndex){
        Element columnElem = new Element("column");
        columnElem.setAttribute("index",String.valueOf(columnIndex));
        columnElem.setAttribute("label",col.getAttributeValue("label"));
        columnElem.setAttribute("width",String.valueOf(150)); //TODO:Colocar informação do tamanho do campo aqui.
        columnElem.setAttribute("align","right"); //TODO alterar o tamanho baseado no conteúdo, do tipo,...
        columnElem.setAttribute("id", col.getAttributeValue("name"));
        columnElem.setAttribute("type","C".equalsIgnoreCase(col.getAttributeValue("type"))?"F":col.getAttributeValue("type"));

        //TODO: COlocar outros props aqui.

        return columnElem;
    }

	/**
	 * Runs the query once and appends an item per row with value and label attributes taken from
	 * the VALUE and LABEL columns; null becomes an empty string. A missing column makes getObject
	 * throw. Resources are released in finally, and the datasource connection is closed only when
	 * it was opened here.
	 */
	private void buildPromptParamFromSQL(String query, Element paramElem, String dsName) throws Exception {
        NativeSql sql = null;
        JapeSession.SessionHandle hnd = null;
        DataAcess da = null;

        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);


            da = getDataAcess(dsName, query);
            sql = new NativeSql(da.jdbc);
            sql.appendSql(da.command);
            // Drops the comment blocks tagged for the other database so dialect-specific SQL can
            // share one text.
            removeCommentByBank(sql);
            ResultSet rset = sql.executeQuery();

            while(rset.next()){
                Element item = new Element("item");
                Object value = rset.getObject("VALUE");
                Object label = rset.getObject("LABEL");
                String valueAsString = value != null ? value.toString() : "";
                String labelAsString = label != null ? label.toString() : "";
                item.setAttribute("value", valueAsString);
                item.setAttribute("label", labelAsString);
                paramElem.addContent(item);
            }

        }finally {
            NativeSql.releaseResources(sql);
            JapeSession.close(hnd);
            DataAcess.close(da);
        }
    }

	/**
	 * Chart and map form: no prepared NativeSql and no element name, which resolves to the
	 * overload that passes maxRows 0, so every row is read.
	 */
	private void buildDataProviderFromSQL(String query, Element dataProviderElem,
		TupleMetadata md, String dsName) throws Exception {
        buildDataProviderFromSQL(query, dataProviderElem, md, dsName, null, null);
	}

    /**
     * Grid form: passes the element name and a row limit; the SQL text is prepared from the query.
     */
    private void buildDataProviderFromSQL(String query, Element dataProviderElem,
                TupleMetadata md, String dsName, String elementName, int maxRows) throws Exception {
        buildDataProviderFromSQL(query, dataProviderElem, md, dsName, null, elementName, maxRows);
    }

	/**
	 * Used when a BeanShell script returns a ready NativeSql; no limit and no element name.
	 */
	private void buildDataProviderFromSQL(String query, Element dataProviderElem,
		TupleMetadata md, String dsName, NativeSql sql) throws Exception {
        buildDataProviderFromSQL(query, dataProviderElem, md, dsName, sql, null);
	}

    /**
     * Fixes maxRows to 0 (no limit).
     */
    private void buildDataProviderFromSQL(String query, Element dataProviderElem,
            TupleMetadata md, String dsName, NativeSql sql, String elementName) throws Exception {
        buildDataProviderFromSQL(query, dataProviderElem, md, dsName, sql, elementName, 0);
    }

	/**
	 * Core loop: prepares or accepts a NativeSql, binds all resolved parameters, runs it, merges
	 * the ResultSet columns into md, then writes rows as a pivot cdata array or as row elements.
	 * The JapeSession, the statement and any connection opened here are released in finally even
	 * if filling fails.
	 */
	private void buildDataProviderFromSQL(String query, Element dataProviderElem,
		TupleMetadata md, String dsName, NativeSql sql, String elementName, int maxRows) throws Exception {
		JapeSession.SessionHandle hnd = null;
        DataAcess da = null;
			
		try {

            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);

			// Only when no NativeSql was supplied is one built from the query through
			// getDataAcess; a BSH NativeSql keeps its own connection.
			if (sql == null) {
                da = getDataAcess(dsName, query);
                sql = new NativeSql(da.jdbc);
                sql.appendSql(da.command);
            }

            // Set before binding because injectEnvParametersOnSQL only sets parameters that have
            // values in the resolved maps.
            sql.setFillNamedParametersWithNull(true);
			// One extra row is requested so truncation can be detected: a limit of 500 becomes
			// setMaxRows(501), and reading the 501st row marks the data as limited to 500.
			if(maxRows > 0) {
                maxRows++;
			    sql.setMaxRows(maxRows);
			}


			// Binding happens before comment removal and execution so literal and IN-list
			// substitutions edit the final SQL text.
			injectEnvParametersOnSQL(sql);

			removeCommentByBank(sql);

			ResultSet rset = sql.executeQuery();

			// Metadata fields are matched to ResultSet columns here; fields absent from the result
			// keep a null classType and fail later in fillDataProviderTable.
			completeTupleMetadata(rset.getMetaData(), md);

			if("pivot-table".equals(elementName))
				fillDataProviderPivotTable(rset, dataProviderElem, md);
			else
			    fillDataProviderTable(rset, dataProviderElem, md, maxRows);
		}
		finally {
		    // The statement is released even when it came from BeanShell.
		    NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
            DataAcess.close(da);
		}
	}

    /**
     * Picks the connection and SQL for a query. A specificDatasource overrides dsName. For the
     * default datasource it uses the translated default datasource (closable) when configured and
     * the gadget is not embedded, otherwise the resolver's own connection (not closable), and it
     * rewrites the SQL through CentralCertificacaoRelatorios. Any other datasource gets its own
     * closable connection and the SQL as written.
     */
    private DataAcess getDataAcess(String dsName, String command) throws Exception {
        DataAcess da = new DataAcess();

        if (specificDatasource != null)
            dsName = specificDatasource;

        if (DataSourceDescriptor.isDefaultDs(dsName)) {
            if (translatedDefaultDatasourceName != null && !isEmbeddedGadGet) {
                da.jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(translatedDefaultDatasourceName);
                da.canClose = true;
            } else
                da.jdbc = jdbc;
            // Only default-datasource SQL goes through the placeholder and replace step; SQL for
            // other datasources is sent unchanged.
            da.command = CentralCertificacaoRelatorios.replaceQuery(CentralCertificacaoRelatorios.addSQLPlaceHolder(command.toString()),
                    true);
        } else {
            da.jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
            da.command = command;
            da.canClose = true;
        }
        return da;
    }

	/**
	 * Description of one output column. Public fields come from the metadata field; the private
	 * ones are set by buildTupleMetadata and completeTupleMetadata and consumed by the fill
	 * methods.
	 */
	public static class TupleColumnMetadata {
		/**
		 * Element name used for this column's value in each row, taken from the metadata name or
		 * from the normalized ResultSet label.
		 */
		public String normalizedName;
		public String label;
		public String mask;
		
		/**
		 * Java class from the ResultSet metadata; null means the metadata named a column the query
		 * did not return.
		 */
		private Class classType;
		/**
		 * One of the UITypes codes (I, S, F, D, T, H, C, X); drives formatting in
		 * convertColumnValueToString and hour normalization.
		 */
		public String uiType;
		// Index of the column on the ResultSet
		private int columnIndex;
		// Column this one is accumulated from
		private String accumulatedFrom;
		// Here goes the accumulated value
		private BigDecimal accumulatedValue;
		// Conditional formatting, calculated fields and aggregation
		private ConditionalFormatter conditionalFormatter;
		/**
		 * Holds the single CustomRule built from the calculated element; evalCalculatedColumn runs
		 * it with the current ResultSet.
		 */
		private ConditionalFormatter calcFieldsProcessor;
		/**
		 * Created when the field has aggregates children.
		 */
		private ConditionalAggregator conditionalAggregator;		
		// Whether this column needs a custom formatter
		private boolean useCustomFormatter = false;		
		/**
		 * The calculated child element; a non-null value makes buildTupleMetadata put the column
		 * in calculatedColumns.
		 */
		public Element calculatedField;
		/**
		 * Present when a formatter has a colorScale attribute; it collects every value before
		 * colors are assigned.
		 */
		private ColorScale colorScale;
	}

	/**
	 * Writes one row element per ResultSet row, each holding a child per plain and calculated
	 * column, plus a rowFormatter element when conditional formatting applies. Accumulated columns
	 * carry running totals across rows. In XLS export mode rows go into a workbook that is
	 * downloaded at the end instead of being added. Color scales need every value first, so
	 * backgrounds are assigned in a second pass over the finished rows.
	 */
	private void fillDataProviderTable(ResultSet rset, Element dataProviderElem, TupleMetadata md, int maxRows) throws Exception {		
		int size = 0;
		BigDecimal value;
		boolean hasColorScale = false;
		
		Element	rowFormatter = null;
		GridXLSStructureFromDashImp structure = null;
		List<GridXLSUtils.Coluna> colunas = null;
		Map<Short, CellStyle> cellStyles = null;
		Map<Integer, Integer> colorsIndex = null;
		Workbook book = null;
		DataFormat dataFormat = null;
		CellStyle style = null;
		// Export structures are created only in export mode; otherwise they stay null and unused.
		if (gridToExportXLS != null) {
			structure = new GridXLSStructureFromDashImp();
			colunas = structure.getColunasMD(md);
			cellStyles = new HashMap<Short, CellStyle>();
			colorsIndex = new HashMap<Integer, Integer>();
			book = GridXLSUtils.buildLargeXLS( colunas, gadgetTitle );
			dataFormat = book.createDataFormat();
			style = book.createCellStyle();
		}
		int idxLinha = 0;
		
		while (rset.next()) {
			
			// With maxRows already raised by one, the check fires on the extra row: a limit of 3
			// stops when the fourth row is read and sets limited="3".
			if (maxRows > 0 && maxRows == ++size) {
				dataProviderElem.setAttribute("limited", String.valueOf(maxRows-1));
				break;
			}
			Element row = new Element("row");
			// A fresh rowFormatter per row; it is only added to the output after the row if it was
			// created.
			if (md.useCustomFormatter())
				rowFormatter = new Element("rowFormatter");
			
			
			// Percorre todas as colunas processadas
			
			for (Iterator ite = md.columns.iterator(); ite.hasNext(); ) {
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				
				EscapedCharsElement colElem = new EscapedCharsElement(col.normalizedName);
				
				// Se for um campo acumulado
				
				if (col.accumulatedFrom != null) {			
					// Accumulated columns read their source column's ResultSet index; a source
					// name missing from the plain columns makes accFrom null, and the failure is
					// reported as CORE_E05301.
					TupleColumnMetadata accFrom = (TupleColumnMetadata) md.columnsByNormalizedName.get(col.accumulatedFrom);
					try {
						BigDecimal v = rset.getBigDecimal(accFrom.columnIndex);
						if (v != null) {
							if (col.accumulatedValue == null)
								col.accumulatedValue = BigDecimal.ZERO;
							// Running total: source values 10, 5, null, 7 give 10, 15, an empty
							// cell, 22; a null leaves the total unchanged and writes no text.
							col.accumulatedValue = col.accumulatedValue.add(v);
							colElem.addContent(col.accumulatedValue.toString());
						}
					} catch (Exception e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05301", new Exception("N\u00e3o foi poss\u00edvel acumular valores do campo '" + col.label + "'.\n Verifique se os valores s\u00e3o n\u00famericos (inteiro, decimal ou moeda)."));
					}
					
				// Se for um campo simples.
					
				} else {
					
					// The metadata named a column the query did not return; the message points to
					// the field and the expression.
					if (col.classType == null)
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05300", new IllegalStateException("N\u00e3o foi poss\u00edvel encontrar a coluna '" + col.label + "', definida em 'level->[componente]->metadata->field@name(" + col.normalizedName + ")', na express\u00e3o 'level->[componente]->expression'."));
					
					// Se a coluna possuir um campo calculado, o valor exibido é obtido pelo formatador condicional
					if (!StringUtils.isEmpty(col.calculatedField)) {
						Object o = col.conditionalFormatter.evalCalculatedColumn(rset.getObject(col.columnIndex), rset);						
						if (o != null)							
							colElem.addContent(o.toString());
					}
					
					// Converte campos de data
					else if (Date.class.isAssignableFrom(col.classType)) {
						// Dates are sent as text in dd/MM/yyyy HH:mm:ss whatever the column's
						// display mask.
						Timestamp t = rset.getTimestamp(col.columnIndex);						
						if (t != null) {
							dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyyHHmmss);	
							colElem.setText(dateFormat.format(t));							
						}
						
						// Converte o Timestamp em Decimal, para ser adicionado nas escalas de cores
						if (col.colorScale != null) {
							// The scale receives dates as epoch milliseconds so they can be ranked
							// like numbers.
							try {								
								value = new BigDecimal(t.getTime());
								col.colorScale.addValue(value);
								hasColorScale = true;
							} catch(NumberFormatException e) {}
						}
						
					}
					
					// Converte campos de Clob
					else if (Clob.class.isAssignableFrom(col.classType)) {
						Clob c = (Clob) rset.getObject(col.columnIndex);
						if (c != null) {
							// The CLOB is read line by line and rejoined with "\n" between lines,
							// with no trailing newline.
							BufferedReader reader = new BufferedReader(c.getCharacterStream());
							StringBuffer buf = new StringBuffer();
							String linha = reader.readLine();
							while (linha != null) {							
								buf.append(linha);
								linha = reader.readLine();
								if (linha != null)
									buf.append("\n");
							}
							colElem.addContent(buf.toString());
						}
					}
					
					// Converte demais campos
					else {
						Object o = rset.getObject(col.columnIndex);
						if (o != null) {
						 // Hour columns pass through normalizeHourField before being written.
						 if ("H".equalsIgnoreCase(col.uiType)) {
							 o = normalizeHourField(o.toString());
						 }
						 colElem.addContent(o.toString());	
						}
						
						// Capta o campo e adiciona na escala de cores.
						if (col.colorScale != null) {
							// Non-numeric values are skipped by the scale, since the
							// NumberFormatException is ignored.
							try {
								value = new BigDecimal(o.toString());							
								col.colorScale.addValue(value);
								hasColorScale = true;
							} catch(NumberFormatException e) {}
						}
					}	
					
				}
				
				row.addContent(colElem);
				
				
				// Processa os formatadores condicionais (cores e somente ícone).
				
				if (col.useCustomFormatter) {
					// The formatter sees the raw column value and the whole ResultSet, so
					// CustomRule formulas can reference other columns.
					String format = col.conditionalFormatter.eval(rset.getObject(col.columnIndex), rset);	
					if (format != null) {
						Element formatterCol = new Element(col.normalizedName);
						// Style fragments become attributes the client can apply directly; the
						// full style text is also kept as the element's content.
						Matcher matcher = REGEX_HEX_PATTERN_BACKGROUND.matcher(format);				
						if (matcher.find())				
							formatterCol.setAttribute("background", matcher.group(1));
						matcher = REGEX_HEX_PATTERN_COLOR.matcher(format);	
						
						if (matcher.find())	{
							formatterCol.setAttribute("color", matcher.group(1));
						}
						
						matcher = REGEX_IMG_SRC.matcher(format);
						
						if (matcher.find())	{
							formatterCol.setAttribute("src", matcher.group(1));
						}
						// Bold and italic are detected by the closing tags in the style, and
						// "somente-icone:S" marks a cell that shows only its icon.
						boolean isBold = format.contains("</b>");
					    if(isBold) {
					    	formatterCol.setAttribute("fontWeight", "bold");
					    }
					    
					    boolean isItalic = format.contains("</i>");
					    if(isItalic) {
					    	formatterCol.setAttribute("fontStyle", "italic");
					    }
					    
					    boolean somenteIcone = format.contains("somente-icone:S");
					    if(somenteIcone) {
					    	formatterCol.setAttribute("somenteIcone", "S");
					    }
							
						formatterCol.addContent(format);
						rowFormatter.addContent(formatterCol);
						
					}
				}
				
			}
			// Fim for.
			
			
			// Percorre todos os campos calculados.
			
			for (Iterator ite = md.calculatedColumns.iterator(); ite.hasNext(); ) {
				
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				
				EscapedCharsElement colElem = new EscapedCharsElement(col.normalizedName);
				// Calculated columns are evaluated with no input value; the CustomRule reads what
				// it needs from the ResultSet.
				Object o = col.calcFieldsProcessor.evalCalculatedColumn(null, rset);
				// Valores não numéricos são tratados como zero
				try {
					// Parsing only tests the value: anything that is not a number is replaced by
					// zero, so accumulation and color scales always get a number.
					@SuppressWarnings("unused")
					BigDecimal mock = new BigDecimal(o.toString());
				} catch (NumberFormatException e) {
					o = BigDecimal.ZERO;
				}
				// Se for um campo acumulado
				
				if (col.accumulatedFrom != null) {
					// Same running-total rule as plain accumulated columns, applied to the
					// computed value.
					if (o != null) {
						if (col.accumulatedValue == null)
							col.accumulatedValue = BigDecimal.ZERO;
						col.accumulatedValue = col.accumulatedValue.add(new BigDecimal(o.toString()));
						colElem.addContent(col.accumulatedValue.toString());
					}
				} else {					
					if (o != null) {
						colElem.addContent(o.toString());
					}
				}
				
				// Calculated values feed the color scale just like plain numeric values.
				if (col.colorScale != null) {
					try {
						value = new BigDecimal(o.toString());
						col.colorScale.addValue(value);
						hasColorScale = true;
					} catch(NumberFormatException e) {}
				}
				
				row.addContent(colElem);
				
				// For calculated columns the formatter receives the value as BigDecimal, so
				// relational rules compare numbers.
				if (col.useCustomFormatter) {
					try {
						value = new BigDecimal(o.toString());
						String format = col.conditionalFormatter.eval(value, rset);
						if (format != null) {
							Element formatterCol = new Element(col.normalizedName);
							Matcher matcher = REGEX_HEX_PATTERN_BACKGROUND.matcher(format);				
							if (matcher.find())				
								formatterCol.setAttribute("background", matcher.group(1));
							matcher = REGEX_HEX_PATTERN_COLOR.matcher(format);	
							if (matcher.find())	{
								formatterCol.setAttribute("color", matcher.group(1));
							}
							matcher = REGEX_IMG_SRC.matcher(format);	
							if (matcher.find())	{
								formatterCol.setAttribute("src", matcher.group(1));
							}
							boolean isBold = format.contains("</b>");
						    if(isBold) {
						    	formatterCol.setAttribute("fontWeight", "bold");
						    }
						    
						    boolean isItalic = format.contains("</i>");
						    if(isItalic) {
						    	formatterCol.setAttribute("fontStyle", "italic");
						    }
						    
						    boolean somenteIcone = format.contains("somente-icone:S");
						    if(somenteIcone) {
						    	formatterCol.setAttribute("somenteIcone", "S");
						    }
							
							formatterCol.addContent(format);
							rowFormatter.addContent(formatterCol);
						}
					} catch(NumberFormatException e) {}
				}			
				
			}
			
			// Export mode converts the row into a workbook line and discards the XML; otherwise
			// the row and its formatter are appended in that order, which the color-scale pass
			// relies on.
			if (gridToExportXLS != null) {
				GridXLSUtils.Linha linha = extractLinha(md, structure, colunas, row);
				GridXLSUtils.addLinhaToLargeXLS( style, colunas, linha, book, cellStyles, dataFormat, colorsIndex, idxLinha  );
				idxLinha++;
			} else {
				dataProviderElem.addContent(row);
				if (rowFormatter != null) {
					dataProviderElem.addContent(rowFormatter);
				}
			}
		}
		// After the last row, export mode closes the ResultSet and streams the workbook; the
		// data-provider stays empty.
		if (gridToExportXLS != null) {
			rset.close();
			
			// File name: title with accented characters replaced, spaces turned into underscores,
			// special characters and apostrophes removed, then ".xlsx".
			StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(gadgetTitle));
			StringUtils.replaceString( " " , "_",  bufTitulo, true );
			String fileNameXls = bufTitulo.toString() + ".xlsx";
			fileNameXls = StringUtils.removerCaracteresEspeciais(fileNameXls).replace("'", "");
			GridXLSUtils.downloadLargeXls( ctxxls, fileNameXls, book );
		} else 
			// Se deu match com algum campo com escala de cores, refaz a iteração do dataProviderElem, para avaliar os valores e aplicar a cor de fundo.
			if (hasColorScale) {		
				// Second pass: every value is now in the scales, so each row's colors can be
				// computed; the loop walks the content list and skips past formatter elements.
				for (int i = 0; i< dataProviderElem.getContentSize(); i++) {
					// Verifica se é uma linha
					Element fieldElem = (Element) dataProviderElem.getContent(i);			
					if ("row".equals(fieldElem.getName())) {
						// Verifica se deve atualizar a linha
						if ("rowFormatter".equals(((Element) dataProviderElem.getContent(i+1)).getName())) {
							// An existing formatter directly after the row is taken out, updated
							// below, and put back at the same position.
							rowFormatter = (Element) dataProviderElem.getContent(i+1);
							i++;
							dataProviderElem.removeContent(i);
						} else {					
							// Rows that had no formatter get a new one holding only the scale
							// colors.
							rowFormatter = new Element("rowFormatter");
						}
						
						for (Iterator<?> item = md.columns.iterator(); item.hasNext();) {
							
							TupleColumnMetadata col = (TupleColumnMetadata) item.next();
							String colValue;
							if (col.colorScale != null) {
								// Avalia o Timestamp como data, caso positivo converte em decimal.
								if (Date.class.isAssignableFrom(col.classType)) {
									// Date cells are converted back from their text to
									// milliseconds so they are ranked on the same scale built in
									// the first pass.
									colValue = col.colorScale.avaliateValues(new BigDecimal((TimeUtils.buildTimestamp(fieldElem.getChildText(col.normalizedName)).getTime())));
								} else
									colValue = col.colorScale.avaliateValues(new BigDecimal(fieldElem.getChildText(col.normalizedName)));
								
								// Atualiza ou adiciona a cor de fundo nos dados do rowFormatter
								if (rowFormatter.getChild(col.normalizedName) != null) {
									// If the column already had a conditional format, its content
									// is replaced by the scale's style; otherwise a new element
									// carries the style and its background attribute.
									rowFormatter.getChild(col.normalizedName).setText(colValue);
								} else {
									Element formatterCol = new Element(col.normalizedName);
									if (colValue != null) {
										Matcher matcher = REGEX_HEX_PATTERN_BACKGROUND.matcher(colValue);				
										if (matcher.find())				
											formatterCol.setAttribute("background", matcher.group(1));
										formatterCol.addContent(colValue);
										rowFormatter.addContent(formatterCol);
									}
								}
							}
						}
						
						// Calculated columns get the same treatment; their text is always numeric
						// because non-numbers were replaced by zero.
						for (Iterator<?> item = md.calculatedColumns.iterator(); item.hasNext();) {
							TupleColumnMetadata col = (TupleColumnMetadata) item.next();
							String colValue;
							if (col.colorScale != null) {
								colValue = col.colorScale.avaliateValues(new BigDecimal(fieldElem.getChildText(col.normalizedName)));
								
								// Atualiza ou adiciona a cor de fundo nos dados do rowFormatter
								if (rowFormatter.getChild(col.normalizedName) != null) {
									rowFormatter.getChild(col.normalizedName).setText(colValue);
								} else {
									Element formatterCol = new Element(col.normalizedName);
									if (colValue != null) {
										Matcher matcher = REGEX_HEX_PATTERN_BACKGROUND.matcher(colValue);				
										if (matcher.find())				
											formatterCol.setAttribute("background", matcher.group(1));
										formatterCol.addContent(colValue);
										rowFormatter.addContent(formatterCol);
									}
								}
							}						
						}
						// Reinserts the formatter at the index now pointing just after the row.
						dataProviderElem.addContent(i, rowFormatter);
					}				
				}
			}
		
		
	}

	/**
	 * Converts one XML row into the export library's line: values are placed under c1, c2, ... in
	 * metadata order, wrapped as CDATA, and handed to getLinhas, whose first line is returned.
	 * Calculated columns are not included.
	 */
	private GridXLSUtils.Linha extractLinha(TupleMetadata md,
			GridXLSStructureFromDashImp structure, List<GridXLSUtils.Coluna> colunas,
			Element row) throws Exception {
		Element rowsElements = new Element("rows");
		Element rowsElem = new Element("row");
		int columnIndex = 1;
		for (Iterator<?> item = md.columns.iterator(); item.hasNext();) {
			TupleColumnMetadata col = (TupleColumnMetadata) item.next();
			rowsElem.addContent(buildDataRow(col, columnIndex, row));
			columnIndex++;
		}
		rowsElements.addContent(rowsElem);
		// getLinhas receives a one-row list, so the first line is this row.
		GridXLSUtils.Linha linha = (GridXLSUtils.Linha)structure.getLinhas(rowsElements, colunas, false).get(0);
		return linha;

	}

	/**
	 * Rewrites an hour value into H...HMM digits: values with a separator are treated as decimal
	 * hours, others as digits whose last two are minutes.
	 */
	private Object normalizeHourField(String vlr) {
		
		if (StringUtils.hasSpecialCharacter(vlr))
			return normalizeHourWithDotOrComma(vlr);
		else
			return normalizeHourWithoutDotOrComma(vlr);
		
		
	}

	/**
	 * Decimal hours to HMM: "1.5" gives fraction 0.5, so minutes = floor(0.5 * 60) = 30 and hours
	 * = 1, returning "130". Zero or negative input returns "0".
	 */
	private String normalizeHourWithDotOrComma(String vlr) {
		// Index of the first dot, else of the first comma, else 0.
		int indexVirgula = vlr.contains(".") ? vlr.indexOf(".") : vlr.contains(",") ? vlr.indexOf(",") : 0;
		if (Double.valueOf(vlr) > 0) {
			// Prefixing "0" turns ".5" into "0.5" so the fraction parses on its own.
			Double decimalPart = Double.parseDouble("0" + vlr.substring(indexVirgula, vlr.length()));
			int minutes = (int) Math.floor(decimalPart * 60);
			
			int qtdHrs = 0;
			// Hours are parsed only when the text is longer than two characters; shorter inputs
			// keep hours at 0.
			if (vlr.length() > 2) {
				qtdHrs = Integer.parseInt(vlr.substring(0, indexVirgula));
			}
			return String.valueOf(qtdHrs) + (minutes < 10 ? "0": "") + String.valueOf(minutes);
		}
		return "0";
		
	}

	/**
	 * Digits to HMM: "130" splits into hours 1 and minutes 30, returning "130"; "75" has only
	 * minutes, and 75 > 59 carries into hours 1 and minutes 15, returning "115"; "5" returns
	 * "005". Zero or negative input returns "0".
	 */
	private String normalizeHourWithoutDotOrComma(String vlr) {
		if (Double.valueOf(vlr) > 0) {
			int qtdHrs = 0;
			int qtdMin = 0;
			if (vlr.length() > 2) {
				// The last two digits are minutes and everything before them is hours.
				qtdHrs = Integer.parseInt(vlr.substring(0, vlr.length() - 2));
				qtdMin = Integer.parseInt(vlr.substring(vlr.length() - 2));
			} else {
				qtdMin =  Integer.parseInt(vlr);
			}
			
			// Only one hour is carried, which covers every two-digit minute value up to 99.
			if (qtdMin > 59) {
				qtdHrs++;
				qtdMin-=60;
			}
			
			return String.valueOf(qtdHrs) + (qtdMin < 10 ? "0": "") + String.valueOf(qtdMin);
		}
		return "0";		
	}

	/**
	 * Wraps one cell for export: the text of the row child named after the column, inside a
	 * c<index> element as CDATA.
	 */
	private Element buildDataRow(TupleColumnMetadata col, int columnIndex, Element linha) {
		// Backslashes are written as "{*}" in the CDATA value.
		String value = linha.getChildText(col.normalizedName);
		if (value != null && value.indexOf("\\") > -1)
			value = value.replace("\\", "{*}");
		Element returnElem = new Element("c"+columnIndex);
		returnElem.addContent(XMLUtils.buildCDATAElement(col.normalizedName, value));
		return returnElem;
	}

	/**
	 * Serializes all rows into one cdata element as a JavaScript-style array list, e.g. a row with
	 * date 0 ms, 12.5 and text a"b becomes [new Date(0),12.5,"a\"b"], and rows are joined by
	 * commas. Nulls become "" and calculated columns follow the plain ones.
	 */
	private void fillDataProviderPivotTable(ResultSet rset, Element dataProviderElem, TupleMetadata md) throws Exception {
		Element element = new Element("cdata");
		StringBuilder rows = new StringBuilder();
		// Puts a comma between rows but not before the first one.
		boolean firstCommaFlag = false;
		while (rset.next()) {
			if (firstCommaFlag)
				rows.append(",");
			else
				firstCommaFlag = true;
			
			rows.append("[");
			
			for (Iterator ite = md.columns.iterator(); ite.hasNext(); ) {
				
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				
				// Dates are emitted as new Date(ms) and numbers unquoted, so the client gets typed
				// values.
				if (Date.class.isAssignableFrom(col.classType)) {
					Date date = rset.getDate(col.columnIndex);
					if (date != null)
						rows.append("new Date(").append(date.getTime()).append(")");
					else
						rows.append("\"\"");
				} else if (Number.class.isAssignableFrom(col.classType)) {
					BigDecimal v = rset.getBigDecimal(col.columnIndex);
					if (v != null)
						rows.append(v.toString());
					else
						rows.append("\"\"");
				} else if (Clob.class.isAssignableFrom(col.classType)) {
					Clob c = (Clob) rset.getObject(col.columnIndex);
					if (c != null) {
						// CLOB lines are joined with no separator here, unlike in
						// fillDataProviderTable.
						BufferedReader reader = new BufferedReader(c.getCharacterStream());
						StringBuffer buf = new StringBuffer();
						String linha = reader.readLine();
						while (linha != null) {							
							buf.append(linha);
							linha = reader.readLine();
						}
						rows.append("\"").append(buf.toString().replace("\"", "\\\"")).append("\"");
					} else
						rows.append("\"\"");
				} else {
					// Quotes are escaped and line breaks become spaces so every value stays a
					// single-line string literal.
					Object o = rset.getObject(col.columnIndex);
					if (o != null)
						rows.append("\"").append(o.toString().replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")).append("\"");
					else
						rows.append("\"\"");
				}
				
				if (ite.hasNext())
					rows.append(",");
				
			}
			
			// Percorre todas as colunas calculadas processadas
			for (Iterator it = md.calculatedColumns.iterator(); it.hasNext(); ) {
				
				TupleColumnMetadata col = (TupleColumnMetadata) it.next();
				
				// Calculated values are always quoted, and each is preceded by a comma because at
				// least one plain column is assumed to come before it.
				Object o = col.calcFieldsProcessor.evalCalculatedColumn(null, rset);
				
				rows.append(",");
				if (o != null)
					rows.append("\"").append(o.toString().replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")).append("\"");
				else
					rows.append("\"\"");
			}
			
			rows.append("]");
		}
		
		// The whole array text is a single content node.
		element.addContent(rows.toString());
		
		dataProviderElem.addContent(element);
		
	}

	private Element processChart(Element uiElem) throws Exception {
		
		// The type attribute is required. "gauge".indexOf(chartType) matches when the type is a
		// substring of "gauge"; the long list is checked the same way, so each type is a substring
		// test against the semicolon-separated list.
		String chartType = XMLUtils.getRequiredAttributeAsString(uiElem, "type");
		
		if ("analise-rentabilidade".equalsIgnoreCase(chartType))
			return processChartAnaliseRentabilidade(uiElem);
		else if ("gauge".indexOf(chartType) > -1)
			return processChartGauge(uiElem);
		else if ("bar;column;line;pizza;donut;funnel;area;bubble;scatter;radar;area-range".indexOf(chartType) > -1)
			return processCharts(uiElem);
		else
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05302", new Exception("Tipo de Chart desconhecido: " + chartType));
		
	}

    /**
     * Depth-first walker over a JDOM tree that calls back on leaf elements, i.e. elements with no
     * child elements, while the navigator can prune whole subtrees.
     */
    private static class LeafNavigator {
        
        private static interface Navigator {
            /**
             * Returning false skips this element and everything under it.
             */
            boolean canTraverse(Element elem);
            
            /**
             * Receives each element that has no child elements.
             */
            void onLeaf(Element elem) throws Exception;
        }

        LeafNavigator.Navigator nav;
        
        LeafNavigator(LeafNavigator.Navigator nav) {
            this.nav = nav;
        }
        
        /**
         * Pruning is checked before the leaf test, so a pruned element is never passed to onLeaf.
         */
        @SuppressWarnings("unchecked")
        void traverse(Element elem) throws Exception {
            if (!nav.canTraverse(elem)) {
                return;
            }
            
            List children = elem.getChildren();
            // Text content does not count as children; an element with only text is a leaf.
            if (children.isEmpty()) {
                nav.onLeaf(elem);
                
            } else {
                Iterator ite = children.iterator();
                while (ite.hasNext()) {
                    Element itemElem = (Element) ite.next();
                    
                    traverse(itemElem);
                }
            }
        }
    }

    /**
     * Builds bar, line, pie and similar charts from a clone of the definition, so every edit
     * (accumulated fields, regression series, replaced texts) stays in the response. It validates
     * the expression, metadata, series and vertical resizing, fills the data-provider, adds
     * regression data, resolves the title and series actions, and then replaces tokens in every
     * remaining leaf text.
     */
    private Element processCharts(Element uiElem) throws Exception {
        // Working on a clone keeps the cached definition intact across requests.
        uiElem = (Element) uiElem.clone();
        
        //Habilita ou desabilita o sobreposicionamento das barras de acordo com o parâmetro
        final String chartType = XMLUtils.getAttributeAsString(uiElem, "type");
        if ("bar".equals(chartType)) {
            // Bar charts get allowOverlap from the mge.core.sobrep.placavlr.grafico parameter.
            uiElem.setAttribute("allowOverlap", MGECoreParameter.getParameterAsBoolean("mge.core.sobrep.placavlr.grafico") ? "true" : "false");
        }
        
        Element expression = uiElem.getChild("expression");
        Element metadataElem = uiElem.getChild("metadata");

        // Verifica se a expressão está definida
        if (expression == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05304", new Exception("Expressão (SQL/Java BeanShell) não definida")); //$NON-NLS-1$
        }

        // Verifica se a metadada está definida
        if ("sql".equals(expression.getAttributeValue("type")) && (metadataElem == null)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05303", new Exception("Erro interno: Verifique as configurações da Expressão (SQL)")); //$NON-NLS-1$
        }
        
        // Verifica se a Série está definida
        final Collection<Element> serieList = XMLUtils.SimpleXPath.selectNodes(uiElem, "//series//serie"); //$NON-NLS-1$
        // Pie charts report the missing series as a missing value field; other types as a missing
        // series.
        if (serieList.isEmpty()) {
            if ("pizza".equals(chartType)) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05306", new MGEModelException("Campo valor não definido")); //$NON-NLS-1$

            } else {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05305", new MGEModelException("Série não definida")); //$NON-NLS-1$
            }
        }
        
        // Verifica se os valores do redimensionamento são válidos
        final Element verticalAxis = uiElem.getChild("vertical-axis");
        if (verticalAxis != null && verticalAxis.getChild("linear") != null) {
            final Element linear = verticalAxis.getChild("linear");
            
            if (linear.getAttribute("vMinResizing") != null && linear.getAttribute("vMaxResizing") != null) {
                final Double minResizing = Double.valueOf(linear.getAttributeValue("vMinResizing"));
                final Double maxResizing = Double.valueOf(linear.getAttributeValue("vMaxResizing"));
                
                // compareTo > -1 means min >= max, so equal bounds are rejected too: 10 and 10
                // fails.
                if (minResizing.compareTo(maxResizing) > -1) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05307", new Exception("O valor mínimo do redimensionamento vertical deve ser menor do que o máximo."));
                }
            }
        }
            
        // Detached so the SQL or script text is not sent back to the client.
        final Element expElem = (Element) uiElem.getChild("expression").detach();
        final String expType = expElem.getAttributeValue("type"); //$NON-NLS-1$
        final Element dataProviderElem = new Element("data-provider"); //$NON-NLS-1$
        uiElem.addContent(dataProviderElem);

        final ParameterReplacer replacer = new DefaultParameterReplacer();

        if ("SQL".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            final String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
            if (query != null) {

                // copia as colunas acumuladas dos metadados...
                processAccumulatedFields(metadataElem, serieList);

                // processAccumulatedFields must come first: it adds the _ACC fields to metadata so
                // md includes their running totals.
                final TupleMetadata md = buildTupleMetadata(metadataElem);
                // Uses the overload with no row limit, so charts receive every row.
                buildDataProviderFromSQL(query, dataProviderElem, md, StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source"))); //$NON-NLS-1$

            }

        } else if ("MANUAL".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            // MANUAL data lives in the expression itself; only its texts are token-replaced.
            buildManualDataProvider(expElem, dataProviderElem, replacer);

        } else if ("BSH".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            final Element  metaDataBsh = buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);
            if (metadataElem == null) {
                // Only the local reference is set when the definition had no metadata; the clone
                // itself is not changed by this assignment.
                metadataElem = new Element("metadata").setContent((Element) metaDataBsh.detach()); //$NON-NLS-1$
            }

        } else {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05308", new Exception("Erro interno: 'chart->expression[type]' desconhecido para o gadget '" + this.gadgetTitle + "': " + expType)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Runs after the data-provider is filled, because it reads the row values.
        calculateRegressionAnalysis(uiElem, dataProviderElem);

        Element titleElem = uiElem.getChild("title"); //$NON-NLS-1$
        if (titleElem != null) {
            String labelText = StringUtils.getEmptyAsNull(titleElem.getTextTrim());
            if (labelText != null) {
                // Unresolved tokens in the title become empty text.
                labelText = replaceOcurrencesOnText(labelText, replacer, true);
                uiElem.getChild("title").setText(labelText); //$NON-NLS-1$
            }
        }

        final Iterator ite = serieList.iterator();
        while (ite.hasNext()) {
            Element serieElem = (Element) ite.next();
            Element refreshDetailsElem = serieElem.getChild("refresh-details"); //$NON-NLS-1$
            if (refreshDetailsElem != null) {
                // Each action is detached and replaced by a regenerated copy with tokens resolved;
                // the copy goes at the end of the series element.
                refreshDetailsElem = (Element) refreshDetailsElem.detach();
                serieElem.addContent(generateRefreshDetailsElement(refreshDetailsElem, replacer));
            }

            Element onClickElem = serieElem.getChild("on-click"); //$NON-NLS-1$
            if (onClickElem != null) {
                onClickElem = (Element) onClickElem.detach();
                serieElem.addContent(generateOnClickElement(onClickElem, replacer));
            }

            Element onClickLauncherElem = serieElem.getChild("on-click-launcher"); //$NON-NLS-1$
            if (onClickLauncherElem != null) {
                onClickLauncherElem = (Element) onClickLauncherElem.detach();
                serieElem.addContent(generateOnClickLauncherElement(onClickLauncherElem, replacer));
            }
        }

        // Metadata, on-click and data-provider subtrees are skipped (any element whose name occurs
        // inside that string); every other leaf text gets its tokens replaced, keeping unresolved
        // ones as written.
        LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
            public boolean canTraverse(Element elem) {
                return ("metadata;on-click;data-provider".indexOf(elem.getName()) < 0); //$NON-NLS-1$
            }

            public void onLeaf(Element elem) throws Exception {
                replaceOcurrencesOnElementText(elem, replacer);
            }
        });
        nav.traverse(uiElem);

        return uiElem;
    }

	/**
	 * Adds a dashed linear trend line to a chart that has a stacked set with
	 * regressionAnalysis="linear". It collects one value per row, fits a least-squares line on the
	 * last QTDPERLINEAR values, then adds a series, a metadata field and a
	 * REGRESSION_ANALYSIS_VALUE cell to every row. Example: values 10, 20, 30, 40 with
	 * QTDPERLINEAR 2 fit indices 2 and 3 (30, 40), giving y = 10x + 10, so rows get 10, 20, 30,
	 * 40.
	 */
	private void calculateRegressionAnalysis(Element uiElem, Element dataProviderElem) throws Exception {
		if (uiElem == null || uiElem.getChild("series") == null)
			return;

		// The filter keeps only a set element whose type is stacked and whose regressionAnalysis
		// is linear; without one the method returns.
		Element stackedRegressionAnalysis = (Element) XMLUtils.SimpleXPath.selectSingleNode(uiElem.getChild("series"), "/set", new XMLUtils.SimpleXPath.Filter() {
			public boolean accept(Element elem) {
				String type = XMLUtils.getAttributeAsString(elem, "type");
				String regressionMethod = XMLUtils.getAttributeAsString(elem, "regressionAnalysis");
				return "stacked".equals(type) && "linear".equals(regressionMethod);
			}
		});

		if (stackedRegressionAnalysis == null || stackedRegressionAnalysis.getChildren() == null)
			return;

		List<String> yFieldNames = new ArrayList();
		for (Object stackedSerie : (List) stackedRegressionAnalysis.getChildren()) {
			String yFieldName = ((Element) stackedSerie).getChildText("yField");
			// yField texts are written as $NAME; the row children are named NAME.
			yFieldNames.add(yFieldName.replace("$", ""));
		}

		List<Element> rows = dataProviderElem.getChildren();

		SimpleRegression regression = new SimpleRegression();
		int i = 0;
		int qtdPeriodosRegressaoL = 4;
		LinkedHashMap<Integer, Double> values = new LinkedHashMap();

		for (Element row : rows) {
			// Read on every row, so the last row's QTDPERLINEAR decides how many periods are
			// fitted.
			qtdPeriodosRegressaoL = XMLUtils.getContentChildAsBigDecimal(row, "QTDPERLINEAR").intValue();

			for (String yField : yFieldNames) {
				// The first non-empty y field of a row supplies its value, and then the inner loop
				// stops; rows where all are empty add nothing.
				String valueStr = row.getChild(yField).getValue();
				if (!StringUtils.isEmpty(valueStr)) {
					values.put(i++, Double.valueOf(valueStr));
					break;
				}
			}
		}

		// Never fits more points than were collected: 6 requested with 4 values fits 4.
		qtdPeriodosRegressaoL = Math.min(qtdPeriodosRegressaoL, values.size());

		// Indices are consecutive from 0, so the last qtd indices are the most recent values.
		for (int j = i - qtdPeriodosRegressaoL; j < i; j++) {
			regression.addData(j, ((Double) values.get(Integer.valueOf(j))).doubleValue());
		}

		// Fewer than two values cannot define a line, so nothing is added to the chart.
		if (i < 2)
			return;

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<serie type=\"line\" circle-intersection=\"true\" dashed-line=\"true\">  ");
		strBuilder.append("<xField>$PERIODOAPRE</xField>   ");
		strBuilder.append("<yField>$REGRESSION_ANALYSIS_VALUE</yField>   ");
		strBuilder.append("<display>Linear (Realizado)</display>   ");
		strBuilder.append("<color>0x30</color>   ");
		strBuilder.append("<dataLabels label=\"Linear (Realizado)\" selected=\"false\" bind-serie-visibility=\"true\"/>  ");
		strBuilder.append("</serie> ");
		uiElem.getChild("series").addContent(XMLUtils.stringToElement(strBuilder.toString()));

		strBuilder = new StringBuilder();
		strBuilder.append(
				"<field name=\"REGRESSION_ANALYSIS_VALUE\" label=\"Linear (Realizado)\" type=\"F\" visible=\"true\" useFooter=\"false\" />");
		uiElem.getChild("metadata").addContent(XMLUtils.stringToElement(strBuilder.toString()));

		// Predictions use each row's position, so every row gets a trend value, including rows
		// that contributed no value.
		for (i = 0; i < rows.size(); i++) {
			Element row = (Element) rows.get(i);
			row.addContent(new EscapedCharsElement("REGRESSION_ANALYSIS_VALUE")
					.addContent(String.valueOf(regression.predict(i))));
		}
	}

    /**
     * Builds a tree map from a clone of the definition, like processCharts but requiring
     * categories instead of series and taking click actions from an action child. The
     * data-provider comes from SQL, MANUAL or BSH, and leaf texts outside metadata, on-click and
     * data-provider get tokens replaced.
     */
    private Element processTreeMap(Element uiElem) throws Exception {
        uiElem = (Element) uiElem.clone();
        
        Element expression = uiElem.getChild("expression");
        Element metadataElem = uiElem.getChild("metadata");

        // Verifica se a expressão está definida
        if (expression == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05310", new Exception("Expressão (SQL/Java BeanShell) não definida")); //$NON-NLS-1$
        }

        // Verifica se a metadada está definida
        if ("sql".equals(expression.getAttributeValue("type")) && metadataElem == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05309", new Exception("Erro interno: Verifique as configurações da Expressão (SQL/Java BeanShell)")); //$NON-NLS-1$
        }
        
        // Verifica se a categoria está definida
        String xPathNodes = "//categories//category";//$NON-NLS-1$
        final Collection<Element> listNodes = XMLUtils.SimpleXPath.selectNodes(uiElem, xPathNodes);
        // Without at least one category there is nothing to group by, so CORE_E05311 is raised.
        if (listNodes.isEmpty()) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05311", new MGEModelException("Categoria não definida")); //$NON-NLS-1$
        }

        // Metadata is built before the expression type is checked, so a tree map always needs a
        // metadata element.
        final TupleMetadata md = buildTupleMetadata(metadataElem);
            
        final Element expElem = (Element) uiElem.getChild("expression").detach();
        final String expType = expElem.getAttributeValue("type"); //$NON-NLS-1$
        final Element dataProviderElem = new Element("data-provider"); //$NON-NLS-1$
        uiElem.addContent(dataProviderElem);

        final ParameterReplacer replacer = new DefaultParameterReplacer();

        if ("SQL".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            final String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
            if (query != null) {
                buildDataProviderFromSQL(query, dataProviderElem, md, StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source"))); //$NON-NLS-1$
            }

        } else if ("MANUAL".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            buildManualDataProvider(expElem, dataProviderElem, replacer);

        } else if ("BSH".equalsIgnoreCase(expType)) { //$NON-NLS-1$
            buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);

        } else {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05312", new Exception("Erro interno: 'chart->expression[type]' desconhecido para o gadget '" + this.gadgetTitle + "': " + expType)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        
        // Verifica se a ação está definida
        final Element action = uiElem.getChild("action");//$NON-NLS-1$
        // Only actions under the action element are regenerated; each is detached and re-added
        // with resolved parameters.
        if (action != null) {
            Element refreshDetailsElem = action.getChild("refresh-details"); //$NON-NLS-1$
            if (refreshDetailsElem != null) {
                refreshDetailsElem = (Element) refreshDetailsElem.detach();
                action.addContent(generateRefreshDetailsElement(refreshDetailsElem, replacer));
            }

            Element onClickElem = action.getChild("on-click"); //$NON-NLS-1$
            if (onClickElem != null) {
                onClickElem = (Element) onClickElem.detach();
                action.addContent(generateOnClickElement(onClickElem, replacer));
            }

            Element onClickLauncherElem = action.getChild("on-click-launcher"); //$NON-NLS-1$
            if (onClickLauncherElem != null) {
                onClickLauncherElem = (Element) onClickLauncherElem.detach();
                action.addContent(generateOnClickLauncherElement(onClickLauncherElem, replacer));
            }
        }

        LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
            public boolean canTraverse(Element elem) {
                return ("metadata;on-click;data-provider".indexOf(elem.getName()) < 0); //$NON-NLS-1$
            }

            public void onLeaf(Element elem) throws Exception {
                replaceOcurrencesOnElementText(elem, replacer);
            }
        });
        nav.traverse(uiElem);

        return uiElem;
    }

    /**
     * Prepares running totals for series marked accumulated="true". Each marked field's text is
     * renamed, e.g. $VALOR becomes $VALOR_ACC, and a copy of the VALOR metadata field is added as
     * VALOR_ACC with accumulatedFrom=VALOR. fillDataProviderTable later fills those columns with
     * running sums.
     */
    @SuppressWarnings("unchecked")
    private void processAccumulatedFields(Element metadataElem, Collection<Element> serieList) throws Exception {
        Set accumulatedFields = new HashSet();
        Iterator ite = serieList.iterator();
        while (ite.hasNext()) {
            Element serieElem = (Element) ite.next();
            List fields = serieElem.getChildren();
        
            Iterator ite2 = fields.iterator();
            while (ite2.hasNext()) {
                Element fieldElem = (Element) ite2.next();
                
                boolean accumulated = XMLUtils.getAttributeAsBoolean(fieldElem, "accumulated"); //$NON-NLS-1$
                if (accumulated) {
                    // Field names are collected without the $ marker; a Set keeps one metadata
                    // copy even when several series accumulate the same field.
                    accumulatedFields.add(fieldElem.getText().replaceAll("\\$", "")); //$NON-NLS-1$ //$NON-NLS-2$
                    fieldElem.setText(fieldElem.getText() + ACCUMULATED_SUFIX);
                }
            }
        }

        // copia as colunas acumuladas do XML para o metadados...
        ite = accumulatedFields.iterator();
        while (ite.hasNext()) {
            final String accumulatedField = (String) ite.next();
            // Looks up the metadata field whose name equals the accumulated field; a field not
            // found in metadata gets no _ACC copy.
            final Element fieldMetada = (Element) XMLUtils.SimpleXPath.selectSingleNode(metadataElem, "//field", new XMLUtils.SimpleXPath.Filter() { //$NON-NLS-1$
                public boolean accept(Element elem) {
                    final String fieldName = XMLUtils.getAttributeAsString(elem, "name"); //$NON-NLS-1$
                    return (fieldName != null) && (fieldName.equals(accumulatedField));
                }
            });
            
            if (fieldMetada != null) {
                Element accFieldMetada = (Element) fieldMetada.clone();

                String type = accFieldMetada.getAttributeValue("type"); //$NON-NLS-1$
                // Only integer, decimal and currency fields can be summed.
                if (!"I".equals(type) && !"F".equals(type) && !"C".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    throw SKError.registry(TSLevel.ERROR, "CORE_E05313", new Exception("Não é possivel acumular valor de série definida com coluna de tipo diferente de numérico (inteiro, decimal e moeda): " + accumulatedField)); //$NON-NLS-1$
                }

                // The copy keeps the source's type, label and mask, and points back to its source
                // through accumulatedFrom.
                accFieldMetada.setAttribute("name", accumulatedField + ACCUMULATED_SUFIX); //$NON-NLS-1$
                // cria referência do campo que possui valores acumulados
                accFieldMetada.setAttribute("accumulatedFrom", accumulatedField); //$NON-NLS-1$
                metadataElem.addContent(accFieldMetada);
            }
        }
    }

    /**
     * Runs a gadget BeanShell expression and turns its result into rows. A returned NativeSql goes
     * through the SQL path; a Collection must hold Object[] rows whose values are matched to
     * metadata columns by position. Any failure, including the checks here, is printed and
     * rethrown as CORE_E05314, and the interpreter's EasySQL is reset in finally.
     */
    @SuppressWarnings("unchecked")
    private Element buildDataProviderFromBSH(Element expElem, Element dataProviderElem, Element uiElem) throws Exception {
        Interpreter bsh = null;
        try {
            bsh = initializeInterpreter();
            final BSHEnv env = (BSHEnv) bsh.get("__env"); //$NON-NLS-1$
            // Scripts reach the UI element through uiElement(), which reads this field of the
            // environment.
            env.uiElement = uiElem; // necessário para acessar campos definidos no gadget
            
            final Object bshResult = evalBshExpression(expElem, bsh);
            
            // monta as colunas
            final TupleMetadata md = buildTupleMetadata(uiElem.getChild("metadata")); //$NON-NLS-1$
            
            if (bshResult instanceof NativeSql) {
                // The NativeSql comes from the script already built, so no datasource lookup
                // happens.
                buildDataProviderFromSQL(null, dataProviderElem, md, null, (NativeSql) bshResult);
                
            } else if (bshResult instanceof Collection) {
                final Iterator ite = ((Collection) bshResult).iterator();
                while (ite.hasNext()) {
                    final Object rowItem = (Object) ite.next();
                    if (!(rowItem instanceof Object[])) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05316", new Exception("Expressão BSH para DataProvider deveria retornar Collection<Object[]>, no entanto um (ou mais) elementos é do tipo '" + ((rowItem == null) ? ("null") : (rowItem.getClass().getName())) + "'.")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }

                    // Extra values beyond the metadata columns are ignored; fewer values raise
                    // CORE_E05317.
                    if (((Object[]) rowItem).length < md.columns.size()) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05317", new Exception("Expressão BSH para DataProvider resultou em uma ou mais linhas com menos colunas do que o previsto no elemento Metadata.")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    
                    final Element rowElem = new Element("row"); //$NON-NLS-1$
                    int colIndex = 0;
                    final Iterator ite2 = md.columns.iterator();
                    while (ite2.hasNext()) {
                        final TupleColumnMetadata col = (TupleColumnMetadata) ite2.next();
                        final EscapedCharsElement colElem = new EscapedCharsElement(col.normalizedName);
                        // Dates use dd/MM/yyyy HH:mm:ss like SQL dates; nulls leave the cell
                        // empty.
                        final Object colValue = ((Object[]) rowItem)[colIndex++];
                        if (colValue instanceof Date) {
                            dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyyHHmmss);
                            colElem.setText(dateFormat.format((Date)colValue));
                        } else {
                            if (colValue != null) {
                                colElem.addContent(colValue.toString());
                            }
                        }
                        
                        rowElem.addContent(colElem);
                    }
                    dataProviderElem.addContent(rowElem);
                }
                
            } else {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05315", new Exception("Expressão BSH para DataProvider deveria retornar Collection<Object[]> ou NativeSql, mas retornou " + ((bshResult == null) ? ("null") : (bshResult.getClass().getName())))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            
            // Callers use the returned metadata as the column description sent to the client.
            return uiElem.getChild("metadata");
            
        } catch (Exception e) {
            e.printStackTrace();
            throw SKError.registry(TSLevel.ERROR, "CORE_E05314", new Exception("Erro ao avaliar expressão BSH para o gadget '" + this.gadgetTitle + "': " + e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } finally {
            if (bsh != null) {
                // Resetting EasySQL releases whatever the script left open on it, including on
                // failure.
                final EasySQL esql = (EasySQL) bsh.get("sql"); //$NON-NLS-1$
                esql.reset();
            }
        }
    }

    /**
     * Copies the rows written in the expression itself into the data-provider, replacing tokens in
     * each cell's text; unresolved tokens stay as written and empty cells are left alone.
     */
    @SuppressWarnings("unchecked")
    private void buildManualDataProvider(final Element expElem, final Element dataProviderElem, final ParameterReplacer replacer) throws Exception {
        // Cloning the content leaves the definition unchanged.
        List rows = (List) expElem.cloneContent();
        Iterator ite = rows.iterator();
        while (ite.hasNext()) {
            Element row = (Element) ite.next();
            Iterator ite2 = row.getChildren().iterator();
            while (ite2.hasNext()) {
                Element colElem = (Element) ite2.next();
                String text = StringUtils.getEmptyAsNull(colElem.getTextTrim());
                if (text != null) {
                    // Cell text goes through the shared token replacer, so a manual value can read
                    // prompt or on-click values.
                    text = replaceOcurrencesOnText(text, replacer);
                    colElem.setText(text);
                }
            }
            dataProviderElem.addContent(row);
        }
    }

	// This here executes one single expression to be used on single-value
	/**
	 * Retorna um Mapa contendo as 'variaveis' que deverão ser utilizadas no
	 * preenchimento do TITLE e do LABEL.
	 * 
	 * @param expElem
	 * @param md
	 * @return
	 * @throws Exception
	 */
	private Map execSingleLineExpression(Element expElem, TupleMetadata md)
			throws Exception {
		// SQL reads only the first row; each column becomes a formatted string under its
		// normalized name. With no row, plain columns map to "" and calculated ones to null. BSH
		// stores the script result under its var-name, or "_unamed" when missing. Other types
		// raise CORE_E05318.
		String type = XMLUtils.getRequiredAttributeAsString(expElem, "type");
		Map result = new HashMap();

		if ("SQL".equalsIgnoreCase(type)) {
			NativeSql sql = null;
			JapeSession.SessionHandle hnd = null;
			DataAcess da = null;

			// Pega a Query no XML
			String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if (query != null) {
				try {
					hnd = JapeSession.open();

					//
					// We do not really need the jdbc connection to be shared by
					// a thread (session)
					hnd.setReuseJDBCConnection(false);

					// Same datasource rules as grids, including the translated default datasource.
					da = getDataAcess(StringUtils
							.getEmptyAsNull(expElem
									.getAttributeValue("data-source")),
							query);
					// Cria um NativeSql
					sql = new NativeSql(da.jdbc);
					sql.appendSql(da.command);

					sql.setFillNamedParametersWithNull(true);
					injectEnvParametersOnSQL(sql);
					//
					// Remove comments according to the database
					removeCommentByBank(sql);

					ResultSet rset = sql.executeQuery();

					// BSH callers and the rentabilidade chart pass null metadata; every ResultSet
					// column is then added as an untyped X column.
					if (md == null) {
						md = new TupleMetadata();
					}
					completeTupleMetadata(rset.getMetaData(), md);

					// Only one row is read; further rows are ignored.
					boolean hasResult = rset.next();

					Iterator ite = md.columns.iterator();
					while (ite.hasNext()) {
						TupleColumnMetadata col = (TupleColumnMetadata) ite
								.next();

						// Without a row every plain column still gets an entry, so $ tokens
						// resolve to empty text instead of staying as written.
						Object value = "";
						if (hasResult) {
							value = getColumnFromResultSet(col.columnIndex,
									col.classType, rset);
							value = convertColumnValueToString(value, col);
						}
						result.put(col.normalizedName, value);
					}

					Iterator it = md.calculatedColumns.iterator();
					while (it.hasNext()) {
						TupleColumnMetadata col = (TupleColumnMetadata) it
								.next();

						Object value = null;
						if (hasResult) {
							try {
								// Calculated results are parsed and formatted with the column
								// mask; a non-numeric result keeps its raw value because the
								// NumberFormatException is ignored.
								value = col.calcFieldsProcessor
										.evalCalculatedColumn(null, rset);
								BigDecimal v = BigDecimalUtil.valueOf(value
										.toString());
								value = convertColumnValueToString(v, col);
							} catch (java.lang.NumberFormatException nfe) {
							}
						}
						result.put(col.normalizedName, value);
					}

				} finally {
					NativeSql.releaseResources(sql);
					JapeSession.close(hnd);
					DataAcess.close(da);
				}
			}
		} else if ("BSH".equalsIgnoreCase(type)) {
			Interpreter bsh = null;
			try {
				bsh = initializeInterpreter();

				// The interpreter is created here and its EasySQL reset in finally.
				Object val = evalBshExpression(expElem, bsh);
				String environName = StringUtils
						.getEmptyAsNull(expElem.getAttributeValue("var-name"));
				//
				// The 'var-name' can be null
				result.put((environName == null ? "_unamed" : environName), val);
			} catch (Exception e) {
				e.printStackTrace();
				throw (Exception) SKError
						.registry(TSLevel.ERROR, "CORE_E05319",
								new Exception(
										"Erro ao avaliar express\u00e3o para o gadget "
												+ this.gadgetTitle + ": "
												+ e.getMessage()));
			} finally {
				if (bsh != null) {
					((EasySQL) bsh.get("sql")).reset();
				}
			}
		} else {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E05318",
							new Exception(
									"Elemento expression com tipo ainda n\u00e3o suportado: "
											+ type));
		}
		return result;

	}

	/**
	 * Builds the profitability chart from five fixed children (fat, cmv, gv, gf, resultado); each
	 * must exist and hold an expression. Each child's expression result becomes a value element,
	 * and its actions are regenerated with AnaliseRentabilidadeParameterReplacer. The title is
	 * resolved last, when anaRelResolvedUILocalVars holds the values of the resultado child.
	 */
	private Element processChartAnaliseRentabilidade(Element uiElem)
			throws Exception {
		// Processed in this order; a missing child element makes getChild return null and the loop
		// fail.
		String[] elementNames = { "fat", "cmv", "gv", "gf", "resultado" };
		Element gElem;
		Element exprElem;

		uiElem = (Element) uiElem.clone();

		Element mainExpElem = uiElem.getChild("expression");
		if (mainExpElem != null) {
			mainExpElem = (Element) mainExpElem.detach();
			// The optional main expression feeds resolvedUILocalVars, visible to all five
			// children.
			resolvedUILocalVars.putAll(execSingleLineExpression(mainExpElem,
					null));
		}

		// This replacer checks the current child's values before the element and gadget variables.
		ParameterReplacer replacer = new AnaliseRentabilidadeParameterReplacer();

		for (int i = 0; i < elementNames.length; i++) {
			gElem = uiElem.getChild(elementNames[i]);

			//
			// The value of this element will be used on the replaces below
			exprElem = (Element) gElem.getChild("expression").detach();
			// Replaced per child, so each child's actions see their own values first.
			anaRelResolvedUILocalVars = execSingleLineExpression(exprElem, null);

			//
			// Transforming this in to a simple <value> element
			Element value = new Element("value");
			gElem.addContent(value);
			// The value is whichever map value the iterator gives first, which is the only one
			// when the query returns one column; an empty map gives "0".
			value
					.setText(anaRelResolvedUILocalVars.isEmpty() ? "0"
							: anaRelResolvedUILocalVars.values().iterator()
									.next().toString());

			Element refreshDetailsElem = gElem.getChild("refresh-details");
			if (refreshDetailsElem != null) {
				refreshDetailsElem.detach();
				gElem.addContent(generateRefreshDetailsElement(
						refreshDetailsElem, replacer));
			}

			Element onClickElem = gElem.getChild("on-click");
			if (onClickElem != null) {
				onClickElem.detach();
				gElem.addContent(generateOnClickElement(onClickElem, replacer));
			}

			Element onClickLauncherElem = gElem.getChild("on-click-launcher");
			if (onClickLauncherElem != null) {
				onClickLauncherElem.detach();
				gElem.addContent(generateOnClickLauncherElement(
						onClickLauncherElem, replacer));
			}

		}

		// Fill blank spaces on title element
		if (uiElem.getChild("title") != null) {
			// Runs after the loop, so $ tokens in the title can use the last child's values, then
			// the element's and gadget's variables.
			replaceOcurrencesOnElementText(uiElem.getChild("title"), replacer);
		}

		return uiElem;
	}

	/**
	 * Builds a geographic map from a clone of the definition: requires metadata, fills the
	 * data-provider from SQL, MANUAL or BSH, regenerates the click actions and replaces tokens in
	 * the other leaf texts. When the mge.chave.libera.mapa.google.gwt parameter is set, its value
	 * is added as an apikey element.
	 */
	private Element processGeomap(Element uiElem) throws Exception {

		uiElem = (Element) uiElem.clone();

		String chaveGoogleMaps = (String) MGECoreParameter
				.getParameter("mge.chave.libera.mapa.google.gwt");

		// Without the parameter no apikey element is sent.
		if (chaveGoogleMaps != null) {
			XMLUtils.addContentElement(uiElem, "apikey", chaveGoogleMaps);
		}

		Element metadataElem = uiElem.getChild("metadata");
		if (metadataElem == null) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E05320",
							new Exception(
									"Erro interno: O gadget n\u00e3o foi configurado, "
											+ "por favor, configure e solicite a visualiza\u00e7\u00e3o"
											+ " novamente. "
											+ "(Elemento 'geomap->metadata')"));
		}
		// Metadata is parsed before the expression, so its absence is reported as a configuration
		// error.
		TupleMetadata md = buildTupleMetadata(metadataElem);

		Element expElem = (Element) uiElem.getChild("expression").detach();
		String expType = expElem.getAttributeValue("type");

		//
		// It IS required
		Element dataProviderElem = new Element("data-provider");
		uiElem.addContent(dataProviderElem);

		ParameterReplacer replacer = new DefaultParameterReplacer();

		if ("SQL".equalsIgnoreCase(expType)) {
			String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if (query != null) {
				buildDataProviderFromSQL(query, dataProviderElem, md,
						StringUtils.getEmptyAsNull(expElem
								.getAttributeValue("data-source")));
			}
		} else if ("MANUAL".equalsIgnoreCase(expType)) {
			buildManualDataProvider(expElem, dataProviderElem, replacer);
		} else if ("BSH".equalsIgnoreCase(expType)) {
			buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05321",
					new Exception(
							"Erro interno: 'geomap->expression[type]' desconhecido para o gadget '"
									+ gadgetTitle + "': " + expType));
		}

		// Filter the on-click
		Element onClickElem = uiElem.getChild("on-click");
		if (onClickElem != null) {
			onClickElem = (Element) onClickElem.detach();
			uiElem.addContent(generateOnClickElement(onClickElem, replacer));
		}

		Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
		if (onClickLauncherElem != null) {
			onClickLauncherElem = (Element) onClickLauncherElem.detach();
			uiElem.addContent(generateOnClickLauncherElement(
					onClickLauncherElem, replacer));
		}

		Element refreshDetailsElem = uiElem.getChild("refresh-details");
		if (refreshDetailsElem != null) {
			refreshDetailsElem = (Element) refreshDetailsElem.detach();
			uiElem.addContent(generateRefreshDetailsElement(refreshDetailsElem,
					replacer));
		}

		// Fill blank spaces on all other texts
		LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
			@Override
			public boolean canTraverse(Element elem) {
				return ("metadata;on-click;data-provider".indexOf(elem.getName()) < 0);
			}

			@Override
			public void onLeaf(Element elem) throws Exception {
				replaceOcurrencesOnElementText(elem, replacer);
			}
		});
		// Metadata, on-click and data-provider are skipped so field names and data are not altered
		// by token replacement.
		nav.traverse(uiElem);

		return uiElem;
	}

	/**
	 * Same flow as processGeomap without the API key; its error messages still name geomap.
	 */
	private Element processGeochart(Element uiElem) throws Exception {
		uiElem = (Element) uiElem.clone();

		Element metadataElem = uiElem.getChild("metadata");
		if (metadataElem == null) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E05322",
							new Exception(
									"Erro interno: O gadget n\u00e3o foi configurado, "
											+ "por favor, configure e solicite a visualiza\u00e7\u00e3o"
											+ " novamente. "
											+ "(Elemento 'geochart->metadata')"));
		}
		TupleMetadata md = buildTupleMetadata(metadataElem);

		Element expElem = (Element) uiElem.getChild("expression").detach();
		String expType = expElem.getAttributeValue("type");

		//
		// It IS required
		Element dataProviderElem = new Element("data-provider");
		uiElem.addContent(dataProviderElem);

		ParameterReplacer replacer = new DefaultParameterReplacer();

		if ("SQL".equalsIgnoreCase(expType)) {
			String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if (query != null) {
				buildDataProviderFromSQL(query, dataProviderElem, md,
						StringUtils.getEmptyAsNull(expElem
								.getAttributeValue("data-source")));
			}
		} else if ("MANUAL".equalsIgnoreCase(expType)) {
			buildManualDataProvider(expElem, dataProviderElem, replacer);
		} else if ("BSH".equalsIgnoreCase(expType)) {
			buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05323",
					new Exception(
							"Erro interno: 'geomap->expression[type]' desconhecido para o gadget '"
									+ gadgetTitle + "': " + expType));
		}

		//
		// Filter the on-click
		Element onClickElem = uiElem.getChild("on-click");
		if (onClickElem != null) {
			onClickElem = (Element) onClickElem.detach();
			uiElem.addContent(generateOnClickElement(onClickElem, replacer));
		}

		Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
		if (onClickLauncherElem != null) {
			onClickLauncherElem = (Element) onClickLauncherElem.detach();
			uiElem.addContent(generateOnClickLauncherElement(
					onClickLauncherElem, replacer));
		}

		Element refreshDetailsElem = uiElem.getChild("refresh-details");
		if (refreshDetailsElem != null) {
			refreshDetailsElem = (Element) refreshDetailsElem.detach();
			uiElem.addContent(generateRefreshDetailsElement(refreshDetailsElem,
					replacer));
		}

		//
		// Fill blank spaces on all other texts
		LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
			@Override
			public boolean canTraverse(Element elem) {
				return ("metadata;on-click;data-provider".indexOf(elem
						.getName()) < 0);
			}

			@Override
			public void onLeaf(Element elem) throws Exception {
				replaceOcurrencesOnElementText(elem, replacer);
			}
		});
		nav.traverse(uiElem);

		return uiElem;
	}

	/**
	 * Returns a clone of the title with its tokens replaced and unresolved ones blanked, or null
	 * when there is no title.
	 */
	private Element generateTitleElement(Element uiElem,
			ParameterReplacer replacer) throws Exception {
		Element title = uiElem.getChild("title");
		if (title != null) {
			title = (Element) title.clone();
			// The clone keeps the definition's title text with its tokens.
			replaceOcurrencesOnElementText(title, replacer, true);
			return title;
		}
		return null;
	}

	private void replaceOcurrencesOnElementText(Element elem,
			ParameterReplacer replacer) throws Exception {
		replaceOcurrencesOnElementText(elem, replacer, false);
	}

	/**
	 * Replaces tokens in the element's trimmed text; empty text is left alone, and the new text
	 * replaces all of the element's content.
	 */
	private void replaceOcurrencesOnElementText(Element elem,
			ParameterReplacer replacer, boolean nullAsEmpty) throws Exception {
		if (elem != null) {
			String text = StringUtils.getEmptyAsNull(elem.getTextTrim());
			if (text != null) {
				text = replaceOcurrencesOnText(text, replacer, nullAsEmpty);
				elem.setText(text);
			}
		}
	}

	/**
	 * Builds a single-value card: an optional SQL or BSH expression fills resolvedUILocalVars,
	 * then the label (or the title when there is no label) and the optional value-expression are
	 * resolved against those values. The result holds label and value-field elements plus any
	 * click actions.
	 */
	private Element processSimpleValue(Element uiElem) throws Exception {

		Element expElem = uiElem.getChild("expression");
		if (expElem != null) {
			String expType = XMLUtils.getRequiredAttributeAsString(expElem,
					"type");
			if ("SQL".equalsIgnoreCase(expType)) {
				Element metadataElem = uiElem.getChild("metadata");
				if (metadataElem == null) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E05325",
									new Exception(
											"Erro interno: "
													+ "Elemento 'simple-value->metadata' faltando para o "
													+ "gadget '" + gadgetTitle
													+ "'."));
				}

				TupleMetadata md = buildTupleMetadata(metadataElem);
				// SQL needs metadata so each column gets its type and mask; values arrive already
				// formatted as strings.
				resolvedUILocalVars.putAll(execSingleLineExpression(expElem, md));

			}
			else if ("BSH".equalsIgnoreCase(expType)) {

				// The BSH result is stored under the expression's var-name.
				resolvedUILocalVars.putAll(execSingleLineExpression(expElem, null));
			} else {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E05324",
								new Exception(
										"Erro interno: 'simple-value->expression[type]' desconhecido para o gadget '"
												+ gadgetTitle + "': " + expType));
			}
		}

		Element labelElem = uiElem.getChild("label");
		// The title stands in for a missing label.
		if (labelElem == null) {
			Element titleElem = uiElem.getChild("title");
			if (titleElem != null) {
				labelElem = new Element("label");
				labelElem.addContent(titleElem.getTextTrim());
			}
		}

		ParameterReplacer replacer = new DefaultParameterReplacer();

		String labelText = null;
		if (labelElem != null) {
			labelText = StringUtils.getEmptyAsNull(labelElem.getTextTrim());
			if (labelText != null) {
				// Unresolved tokens are blanked so the card never shows raw :param or $var text.
				labelText = replaceOcurrencesOnText(labelText, replacer, true);
			}
		}

		Element resultElement = new Element("simple-value");

		resultElement.setAttribute("id", uiElem.getAttributeValue("id"));
		
		if(uiElem.getAttributeValue("tamTexto") != null){
			resultElement.setAttribute("tamTexto", uiElem.getAttributeValue("tamTexto"));
		}
        if(uiElem.getAttributeValue("nroColuna") != null){
        	resultElement.setAttribute("nroColuna", uiElem.getAttributeValue("nroColuna"));
        }
		// valueText is optional
		Element expValueElem = uiElem.getChild("value-expression");
		String valueText = null;
		if (expValueElem != null) {
			// value-expression usually holds a $ reference to a column the expression produced.
			valueText = StringUtils.getEmptyAsNull(expValueElem.getTextTrim());
			if (valueText != null) {
				valueText = replaceOcurrencesOnText(valueText, replacer, true);
			}
		}

		Element rsltLabel = new Element("label");
		if (labelText != null)
			rsltLabel.setText(labelText);

		Element rsltValue = new Element("value-field");
		if (valueText != null)
			rsltValue.setText(valueText);
		
	 	Element onClickElem = uiElem.getChild("on-click");
		if (onClickElem != null) {
			resultElement.addContent(generateOnClickElement(onClickElem, replacer));
		}

		Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
		if (onClickLauncherElem != null) {
			resultElement.addContent(generateOnClickLauncherElement(onClickLauncherElem,replacer));
		}

		resultElement.addContent(rsltLabel);
		resultElement.addContent(rsltValue);

		return resultElement;
	}

	/**
	 * Passes an HTML5 component through with id and entryPoint (empty when missing) and every
	 * non-null prompt value as an attribute of a params element. On-click and detail values are
	 * not included, and the _TYPE entries are sent as attributes too.
	 */
	private Element processHtml5Component(Element uiElem) throws Exception {
		Element resultElement = new Element("html5component");

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("id", StringUtils.getNullAsEmpty(uiElem
				.getAttributeValue("id")));

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("entryPoint", StringUtils
				.getNullAsEmpty(uiElem.getAttributeValue("entryPoint")));

		//
		// Tratando os parametros
		if (resolvedPromptParams != null) {
			Element params = new Element("params");
			// Attribute names come straight from the map keys, including the .INI/.FIN suffixes of
			// date periods.
			for (Iterator ite = resolvedPromptParams.entrySet().iterator(); ite
					.hasNext();)
			{
				Map.Entry item = (Map.Entry) ite.next();
				if (resolvedPromptParams.get(item.getKey()) != null)
					params.setAttribute((item.getKey()).toString(),
							resolvedPromptParams.get(item.getKey()).toString());
			}
			resultElement.setContent(params);
		}
		return resultElement;
	}

	/**
	 * Same pass-through as processHtml5Component for report components, with report and
	 * ignorePagination attributes.
	 */
	private Element processIReportComponent(Element uiElem) throws Exception {
		Element resultElement = new Element("ireportcomponent");

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("id", StringUtils.getNullAsEmpty(uiElem
				.getAttributeValue("id")));

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("report", StringUtils
				.getNullAsEmpty(uiElem.getAttributeValue("report")));

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("ignorePagination", StringUtils
				.getNullAsEmpty(uiElem.getAttributeValue("ignorePagination")));

		if (resolvedPromptParams != null) {
			Element params = new Element("params");
			for (Iterator ite = resolvedPromptParams.entrySet().iterator(); ite
					.hasNext();)
			{
				Map.Entry item = (Map.Entry) ite.next();
				if (resolvedPromptParams.get(item.getKey()) != null)
					params.setAttribute((item.getKey()).toString(),
							resolvedPromptParams.get(item.getKey()).toString());
			}
			resultElement.setContent(params);
		}

		return resultElement;
	}

	/**
	 * Builds a gauge from a clone of the definition: the expression fills resolvedUILocalVars,
	 * leaf texts except value-field get tokens replaced, and value-field is resolved into a new
	 * value element. A missing expression or value-field raises an error.
	 */
	private Element processChartGauge(Element uiElem) throws Exception {
		uiElem = (Element) uiElem.clone();
		Element expElem = uiElem.getChild("expression");
		if (expElem != null) {
			expElem.detach();
		}

		ParameterReplacer replacer = new DefaultParameterReplacer();

		// The check comes after detaching, so the clone has already lost its expression when it is
		// missing.
		if (expElem == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05328",
					new Exception("Expressão (SQL/Java BeanShell) não definida"));
		}
		String expType = XMLUtils.getRequiredAttributeAsString(expElem, "type");
		if ("SQL".equalsIgnoreCase(expType)) {
			Element metadataElem = uiElem.getChild("metadata");
			if (metadataElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05327",
						new Exception("Erro interno: Verifique as configurações da Expressão (SQL/Java BeanShell)"));
			}
			TupleMetadata md = buildTupleMetadata(metadataElem);
			this.resolvedUILocalVars.putAll(execSingleLineExpression(expElem, md));
		} else if ("BSH".equalsIgnoreCase(expType)) {
			this.resolvedUILocalVars.putAll(execSingleLineExpression(expElem, null));
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05326",
					new Exception("Erro interno: 'chart->expression[type]' desconhecido para o gadget '"
							+ this.gadgetTitle + "': " + expType));
		}

		LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
			public boolean canTraverse(Element elem) {
				// value-field is skipped here because it is resolved separately below, with a $
				// added and blanks for unresolved names.
				return ("metadata;data-provider;value-field".indexOf(elem.getName()) < 0);
			}

			public void onLeaf(Element elem) throws Exception {
				GadgetResolver.this.replaceOcurrencesOnElementText(elem, replacer);
			}
		});
		nav.traverse(uiElem);

		Element valueElem = uiElem.getChild("value-field");
		if (valueElem == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05329",
					new Exception("Erro interno: Elemento 'chart->value-field' faltando para o gadget '"
							+ this.gadgetTitle + "'."));
		}

		String valueText = null;

		valueText = StringUtils.getEmptyAsNull(valueElem.getTextTrim());
		if (valueText != null) {
			// A bare column name such as TOTAL becomes $TOTAL so it is looked up as a variable.
			if (!valueText.startsWith("$")) {
				valueText = "$" + valueText;
			}
			valueText = replaceOcurrencesOnText(valueText, replacer, true);
		}

		// A null valueText still adds the value element.
		XMLUtils.addContentElement(uiElem, "value", valueText);

		return uiElem;
	}

	private String replaceOcurrencesOnText(String source, ParameterReplacer replacer) throws Exception {
		return replaceOcurrencesOnText(source, replacer, false);
	}

	/**
	 * Replaces each :name or $name token in the text with the replacer's value. Example: "Vendas
	 * de :CODUSU_LOG" asks for CODUSU_LOG with prefix ":". When the replacer returns null the
	 * token stays unless nullAsEmpty turns it into "". The result then goes through the
	 * font-to-span conversion when replaceTag is set.
	 */
	private String replaceOcurrencesOnText(String source, ParameterReplacer replacer, boolean nullAsEmpty)
			throws Exception {
		StringBuffer buf = new StringBuffer(source);
		// Matches are found in the original text while replacements go to the buffer, so a
		// replacement value containing a token is not expanded again.
		Matcher m = REGEX_PARAMS.matcher(source);

		while (m.find()) {
			String pName = m.group();
			String original = m.group();

			// The first character is the prefix (":" for parameters, "$" for variables) and the
			// rest is the name passed to the replacer.
			String pSufix = pName.substring(0, 1);
			pName = pName.substring(1);

			String newValue = replacer.onParameter(pName, pSufix);
			if (nullAsEmpty) {
				newValue = StringUtils.getNullAsEmpty(newValue);
			}
			// Unresolved tokens stay visible unless the caller asked for blanks.
			if (newValue == null) {
				continue;
			}

			StringUtils.replaceString(original, newValue, buf, false);
		}

		// Conversion runs after replacement so font tags inside replaced values are converted too.
		return this.replaceTag ? replaceTagFontToSpan(buf.toString()) : buf.toString();
	}

	/**
	 * Turns each <font ...>text</font> into a span with inline styles in the order size, color,
	 * face. Example: <font color="red" size="3">Oi</font> becomes <span
	 * style="font-size:3px;color:red;">Oi</span>. Attributes other than color, size and face are
	 * dropped.
	 */
	private String replaceTagFontToSpan(String result) {
		Matcher tagMatcher = REGEX_FONT.matcher(result);
		while (tagMatcher.find()) {
			String fontElement = tagMatcher.group();
			String fontOpen = tagMatcher.group(1);
			String fontContent = tagMatcher.group(2);
			String size = null;
			String color = null;
			String face = null;

			Matcher attMatcher = REGEX_FONT_ATT.matcher(fontOpen);
			while (attMatcher.find()) {
				String attName = attMatcher.group(1);
				String attValue = attMatcher.group(2);

				if ("color".equalsIgnoreCase(attName)) {
					color = attValue;
				} else if ("size".equalsIgnoreCase(attName)) {
					size = attValue;
				} else if ("face".equalsIgnoreCase(attName)) {
					face = attValue;
				}
			}

			// size is written as pixels, so size="3" becomes 3px.
			StringBuffer sb = new StringBuffer("<span style=\"");
			if (size != null) {
				sb.append("font-size:").append(size).append("px;");
			}
			if (color != null) {
				sb.append("color:").append(color).append(";");
			}
			if (face != null) {
				sb.append("font-family:").append(face).append(";");
			}
			sb.append("\">").append(fontContent).append("</span>");

			// Every identical occurrence of the whole font element is replaced at once.
			result = result.replace(fontElement, sb.toString());
		}
		return result;
	}

	private Object convertColumnValueToString(Object value, TupleColumnMetadata col) throws Exception {
		try {
			if ("C".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask)
						: DEFAULT_MASK_CURRENCY;
				this.decimalFormat.applyPattern(mask);
				// Numeric values arrive as BigDecimal from getColumnFromResultSet; null becomes 0,
				// so "##0.00" gives "0.00".
				return this.decimalFormat.format(BigDecimalUtil.getValueOrZero((BigDecimal) value));
			}
			if ("F".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask)
						: DEFAULT_MASK_DECIMAL;
				this.decimalFormat.applyPattern(mask);
				return this.decimalFormat.format(BigDecimalUtil.getValueOrZero((BigDecimal) value));
			}
			if ("I".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask)
						: DEFAULT_MASK_INTEGER;
				this.decimalFormat.applyPattern(mask);
				return this.decimalFormat.format(BigDecimalUtil.getValueOrZero((BigDecimal) value));
			}
			if ("D".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask)
						: DEFAULT_MASK_ddMMyyyy;
				this.dateFormat.applyPattern(mask);
				// The placeholder keeps the dd/MM/yyyy shape with spaces.
				return (value == null) ? "  /  /    " : this.dateFormat.format(value);
			}
			if ("T".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask)
						: DEFAULT_MASK_ddMMyyyyHHmm;
				this.dateFormat.applyPattern(mask);
				return (value == null) ? "  /  /      :  " : this.dateFormat.format(value);
			}
			if ("H".equalsIgnoreCase(col.uiType)) {
				// Hours are passed as a BigDecimal to TimeUtils.getDisplayableTime.
				return TimeUtils.getDisplayableTime(BigDecimalUtil.getValueOrZero((BigDecimal) value));
			}
			if ("X".equalsIgnoreCase(col.uiType)) {
				if (value == null) {
					return "";
				}
				// Untyped columns still show dates with the mask or dd/MM/yyyy.
				if (Date.class.isAssignableFrom(value.getClass())) {
					String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask)
							: DEFAULT_MASK_ddMMyyyy;
					this.dateFormat.applyPattern(mask);
					return this.dateFormat.format(value);
				}
				return value.toString();
			}
			return (value == null) ? "" : value.toString();
		} catch (Exception e) {

			// The original exception is dropped; only the field label reaches the message.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05330",
					new Exception("Mascara inválida para o campo " + col.label));
		}
	}

	/**
	 * Resolves the gadget's local-vars in declaration order into resolvedLocalVars. SQL vars take
	 * the first column of the first row, and BSH vars share one interpreter, so later expressions
	 * can read earlier vars through var() and later queries get them bound as parameters. Each
	 * failure is wrapped with the var id; an unknown type raises CORE_E05331.
	 */
	private void processLocalVars() throws Exception {
		this.resolvedLocalVars = new HashMap();

		Element vars = this.gadgetElem.getChild("local-vars");
		if (vars != null) {
			List varLst = vars.getChildren();
			// The interpreter is created even if every var is SQL, which may open the translated
			// connection.
			Interpreter bsh1 = initializeInterpreter();

			Iterator ite = varLst.iterator();
			while (ite.hasNext()) {
				Element varElem = (Element) ite.next();
				String id = varElem.getAttributeValue("id");

				Element expElem = varElem.getChild("expression");
				String type = expElem.getAttributeValue("type");

				if ("SQL".equalsIgnoreCase(type)) {
					try {
						String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
						if (query == null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05333",
									new Exception("Expressão SQL vazia"));
						}

						String dsName = StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source"));
						// The query already sees the prompt, on-click and detail values, since
						// resolve fills those maps first.
						this.resolvedLocalVars.put(id, execSingleValueSQL(query, dsName));
					} catch (Exception e) {
						Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05332",
								new Exception("Erro ao resolver local-var " + id + " para o gadget " + this.gadgetTitle
										+ ": " + e.getMessage()));
						error.initCause(e);
						throw error;
					}
				} else if ("BSH".equalsIgnoreCase(type)) {
					try {
						// EasySQL is reset after each BSH var so one var's statement does not
						// carry into the next.
						this.resolvedLocalVars.put(id, evalBshExpression(expElem, bsh1));
					} catch (Exception e) {
						Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05332",
								new Exception("Erro ao resolver local-var " + id + " para o gadget " + this.gadgetTitle
										+ ": " + e.getMessage()));
						error.initCause(e);
						throw error;
					} finally {
						((EasySQL) bsh1.get("sql")).reset();
					}

				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05331",
							new Exception("Tipo de expressão desconhecido para local-var " + id + ": " + type));
				}
			}
		}
	}

	/**
	 * Evaluates the expression's trimmed text in the given interpreter, or a new one when null.
	 * Empty text raises CORE_E05334. While evaluating, the thread's context class loader is
	 * switched to the gadget module's loader when one is registered, and it is always restored in
	 * finally.
	 */
	private Object evalBshExpression(Element expElem, Interpreter bsh1) throws Exception {

		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		try {

			String bshExp = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if (bshExp == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05334",
						new Exception("Expressão BSH vazia"));
			}

			if (bsh1 == null) {
				bsh1 = initializeInterpreter();
			}

			// Null module, unknown module or missing loader leave the current class loader in
			// place.
			Optional.ofNullable(this.gadgetModule).map(EmbeddedDashboards::getDashboardConfigByModule)
					.map(config -> config.getClassLoader())
					.ifPresent(classLoader -> Thread.currentThread().setContextClassLoader(classLoader));

			return bsh1.eval(bshExp);
		} catch (TargetError e) {
			Throwable t = e.getTarget();
			// Exceptions thrown inside the script arrive as TargetError: SQL errors are rethrown
			// with the SQLState and a hint to use the query monitor, and other exceptions with
			// their own message.
			if (t instanceof java.sql.SQLException) {
				SQLException err = (SQLException) SKError.registry(TSLevel.ERROR, "CORE_E06001",
						new SQLException(((SQLException) t).getMessage() + " | SQLState: "
								+ ((SQLException) t).getSQLState()
								+ ". Utilize o monitor de consultas para validar sua query."));
				err.initCause(e);
				throw err;
			} else if (t instanceof Exception) {
				Exception err = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06002",
						new Exception(t.getMessage()));
				err.initCause(e);
				throw err;
			} else {
				// Errors that are not Exceptions go out as the original TargetError.
				throw e;
			}
		} finally {
			// Restoring here covers both success and every failure path.
			Thread.currentThread().setContextClassLoader(currentClassLoader);
		}
	}

	/**
	 * Creates an interpreter with helper functions for scripts: param(name) reads resolved
	 * parameters, var(name) reads variables, var(name, val) writes a gadget variable, and
	 * uiElement() returns the element set on the environment. It also binds sql (an EasySQL) and
	 * jdbc to the chosen connection.
	 */
	private Interpreter initializeInterpreter() throws Exception {
		Interpreter result = new Interpreter();
		result.set("__env", new BSHEnv());
		StringBuffer commandBuf = new StringBuffer();
		// Helpers are defined as BeanShell source and evaluated once, so every script can call
		// them.
		commandBuf.append("Object param( String nome){\n");
		commandBuf.append(" return __env.getParam(nome);\n");
		commandBuf.append("}\n\n");

		commandBuf.append("Object var( String nome){\n");
		commandBuf.append("  return __env.getVar(nome);\n");
		commandBuf.append("}\n\n");

		commandBuf.append("void var( nome, val){\n");
		commandBuf.append("  __env.setVar(nome,val);\n");
		commandBuf.append("}");

		commandBuf.append("org.jdom.Element uiElement(){\n");
		commandBuf.append("  return __env.uiElement;\n");
		commandBuf.append("}");

		result.eval(commandBuf.toString());

		JdbcWrapper xjdbc = this.jdbc;

		// Same rule as getDataAcess: the translated default datasource is used unless the gadget
		// is embedded. The connection is kept in translatedJdbc so resolve can close it.
		if (translatedDefaultDatasourceName != null && !this.isEmbeddedGadGet) {
			xjdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(translatedDefaultDatasourceName);
			this.translatedJdbc = xjdbc;
		}

		// Scripts query through this EasySQL; callers reset it after each evaluation.
		EasySQL sql = new EasySQL(xjdbc);
		result.set("sql", sql);
		result.set("jdbc", xjdbc);

		return result;
	}

	/**
	 * Returns the first column of the first row, typed by getColumnFromResultSet, or null when
	 * there is no row. Parameters are bound and dialect comments removed exactly as for grids.
	 */
	private Object execSingleValueSQL(String query, String dsName) throws Exception {
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		DataAcess da = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			da = getDataAcess(dsName, query);

			sql = new NativeSql(da.jdbc);
			sql.appendSql(da.command);
			sql.setFillNamedParametersWithNull(true);
			injectEnvParametersOnSQL(sql);
			removeCommentByBank(sql);
			ResultSet rset = sql.executeQuery();

			if (!rset.next()) {
				return null;
			}
			ResultSetMetaData rsmd = rset.getMetaData();
			// The column class name comes from the driver's metadata and picks how the value is
			// read.
			Class resultType = Class.forName(rsmd.getColumnClassName(1));

			return getColumnFromResultSet(1, resultType, rset);

		} finally {
			NativeSql.releaseResources(sql);
			DataAcess.close(da);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads numbers as BigDecimal, dates as Timestamp and CLOBs as String, so callers can cast and
	 * format consistently; anything else is returned as the driver's object.
	 */
	private Object getColumnFromResultSet(int index, Class type, ResultSet rset) throws Exception {
		if (Number.class.isAssignableFrom(type)) {
			return rset.getBigDecimal(index);
		} else if (Date.class.isAssignableFrom(type)) {
			return rset.getTimestamp(index);
		} else if (Clob.class.isAssignableFrom(type)) {
			return rset.getString(index);
		} else {
			return rset.getObject(index);
		}
	}

	/**
	 * Text that replaces a literal token in SQL. Null gives NULL; strings in :$ or :# tokens are
	 * quoted with single quotes doubled, so O'Brien becomes 'O''Brien'; other values are
	 * stringified. A date becomes a literal only when ehOracle is set and hour plus minute is
	 * zero; otherwise the token becomes a :name bind parameter.
	 */
	private String buildLiteralParamValue(String pKey, Object pValue, boolean escapeValues, boolean doubleQuotes,
			boolean ehOracle) {
		String asString = null;
		if (pValue == null) {
			asString = "NULL";
		} else if (doubleQuotes && pValue instanceof String) {
			// Both the :$ and the :# forms quote strings the same way.
			asString = "'" + pValue.toString().replaceAll("'", "''") + "'";
		} else if (escapeValues && pValue instanceof String) {
			asString = "'" + pValue.toString().replaceAll("'", "''") + "'";
		} else if (pValue instanceof Date) {
			this.calendar.setTimeInMillis(((java.util.Date) pValue).getTime());
			String pattern = null;

			if (escapeValues) {
				pattern = "''dd/MM/yyyy''";
			} else {
				pattern = "dd/MM/yyyy";
			}
			// Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE; a date at 00:mm with minute 0
			// qualifies. With :# the pattern adds quotes, giving '25/12/2024'-style literals.
			if (ehOracle && this.calendar.get(11) + this.calendar.get(12) == 0) {
				this.dateFormat.applyPattern(pattern);
				asString = this.dateFormat.format(this.calendar.getTime());
			} else {
				// Turning the token into :KEY lets the date go through the bind parameter set
				// under the same name.
				asString = ":" + pKey;
			}

		} else {
			asString = pValue.toString();
		}
		return asString;
	}

	/**
	 * Replaces every :@, :# or :$ token whose name equals pKey, ignoring case, with literal text.
	 * After each replacement the matcher is reset because the buffer length changed, and matching
	 * restarts from the beginning.
	 */
	private void replaceLiteralParams(NativeSql sql, String pKey, Object pValue) throws Exception {
		StringBuffer sqlBuf = sql.getSqlBuf();

		// Dialect code 0 selects the date-literal branch in buildLiteralParamValue.
		boolean ehOracle = (sql.getConn().getDialect() == 0);
		Matcher m = REGEX_SPECIAL_PARAMS.matcher(sqlBuf);
		pKey = pKey.toUpperCase();
		while (m.find()) {
			String pName = m.group();
			boolean escapeValues = (pName.indexOf(":#") > -1);
			boolean doubleQuotes = (pName.indexOf(":$") > -1);
			// The first two characters are the colon and the marker; the rest, uppercased, is
			// compared to the key.
			pName = pName.substring(2).toUpperCase();
			if (pName.equals(pKey)) {
				sqlBuf.replace(m.start(), m.end(),
						buildLiteralParamValue(pKey, pValue, escapeValues, doubleQuotes, ehOracle));
				m.reset();
			}
		}
	}

    /**
     * Binds every resolved value into the SQL, in order: local vars, prompt params (with
     * multi-list expansion), EXECMULTILIST setup, on-click values, detail values. Each value is
     * set as a named parameter and also replaces matching :@/:#/:$ literal tokens.
     */
    private void injectEnvParametersOnSQL(NativeSql sql) throws Exception {
        // Probed once per query; the auxiliary-table path needs the EXECMULTILIST table on the
        // query's connection.
        boolean canUseSelectINAuxTable = this.hasSelectINTableOnDatabase(sql);
        Map<String, List<String>> paramsToAuxTable = new HashMap();
        Iterator localVarIterator = this.resolvedLocalVars.entrySet().iterator();

        Map.Entry item;
        while(localVarIterator.hasNext()) {
            item = (Map.Entry)localVarIterator.next();
            // Local vars are bound first; a later map setting the same name is applied afterwards.
            sql.setNamedParameter((String)item.getKey(), item.getValue());
            this.replaceLiteralParams(sql, item.getKey().toString(), item.getValue());
        }

        Iterator promptIterator = this.resolvedPromptParams.entrySet().iterator();

        while(promptIterator.hasNext()) {
            item = (Map.Entry)promptIterator.next();
            Object valueParam = item.getValue();
            String typeParam = "";
            if (this.resolvedPromptParams.containsKey(item.getKey().toString() + "_TYPE")) {
                typeParam = this.resolvedPromptParams.get(item.getKey().toString() + "_TYPE").toString();
            }

            // A date-only prompt arrives as Timestamp and is passed as TimeUtils.OnlyDate unless
            // its type is datetime.
            if (valueParam instanceof Timestamp && !"datetime".equalsIgnoreCase(typeParam)) {
                valueParam = new TimeUtils.OnlyDate(((Timestamp)valueParam).getTime());
            }

            // A value written as @lista(...) is handled as a list even if the parameter is not a multi-list
            boolean listaForcada = false;
            // For "@lista(1,2,3)" the value becomes "1,2,3" and is then handled as a list.
            if (valueParam != null && valueParam instanceof String) {
                Matcher mRegexLista = REGEX_LIST.matcher(valueParam.toString());
                if (mRegexLista.find()) {
                    valueParam = mRegexLista.group(1);
                    listaForcada = true;
                }
            }

            // Single values are bound normally; multi-lists and forced lists are written into the
            // SQL text instead.
            if (!this.multiListPromptParams.containsKey(item.getKey()) && !listaForcada) {
                sql.setNamedParameter((String)item.getKey(), valueParam);
            } else {
                List<String> listaParams = Arrays.asList(valueParam.toString().split(","));
                boolean isSqlType = "sql".equalsIgnoreCase((String)this.multiListPromptParams.get(item.getKey()));
                Matcher matcherCommentBlock;
                String msgErro;
                // The table path needs the dashboard.multilist.select_in system property, an
                // existing EXECMULTILIST table, listType sql and values that are all integers. The
                // :KEY token becomes a subquery, and the values are inserted after the loop.
                if (Boolean.getBoolean("dashboard.multilist.select_in") && canUseSelectINAuxTable && isSqlType && this.isAnIntegerList(listaParams)) {
                    paramsToAuxTable.put(item.getKey().toString(), listaParams);
                    this.injectSelectINOnAuxTable(sql, (String)item.getKey());
                } else if (listaParams.size() < 1000) {
                    // Lists under 1000 items are inlined: ":P" with value "1,2,3" becomes
                    // "(1,2,3)".
                    StringBuffer inRightPart = new StringBuffer();
                    inRightPart.append("(").append(valueParam).append(")");
                    StringUtils.replaceString(":" + item.getKey(), inRightPart.toString(), sql.getSqlBuf(), true);
                } else {
                    // Large lists: the IN clause marked by /*inCollection*/ is rebuilt from the values
                    matcherCommentBlock = REGEX_COMMENT_IN_CLAUSE_BLOCK.matcher(sql.getSqlBuf().toString().trim());

                    boolean foundBlockComment = false;
                    while(matcherCommentBlock.find()) {
                        foundBlockComment = true;
                        String currentInClouseOriginal = matcherCommentBlock.group().trim();
                        if (currentInClouseOriginal.contains(item.getKey().toString())) {
                            StringBuffer currentInClouse = new StringBuffer(currentInClouseOriginal);
                            StringUtils.replaceString("/*inCollection*/", "", currentInClouse, true);
                            // Outer parentheses of the marked block are removed, along with every
                            // other parenthesis in it, before the operator is located.
                            if (currentInClouse.toString().startsWith("(") && currentInClouse.toString().endsWith(")")) {
                                currentInClouse = new StringBuffer(currentInClouse.toString().replace("(", "").replace(")", "").trim());
                            }

                            Matcher matchInOrNotInClause = REGEX_IN_OR_NOT_IN_CLAUSE_BLOCK.matcher(currentInClouse);
                            if (matchInOrNotInClause.find()) {
                                // The text before the matched "in :KEY" or "not in :KEY" is the
                                // expression that SQLUtils applies the values to.
                                String expressionAfterInOrNotInClause = matchInOrNotInClause.group().trim();
                                String expressionBeforeIn = currentInClouse.substring(0, currentInClouse.indexOf(expressionAfterInOrNotInClause)).trim();

                                String inClause;
                                // NOT IN is detected only when written in uppercase within the
                                // matched text.
                                if (expressionAfterInOrNotInClause.matches(".*(\\bNOT\\b\\s+IN).*")) {
                                    inClause = SQLUtils.buildNOTINClauseByValues(expressionBeforeIn, listaParams);
                                } else {
                                    inClause = SQLUtils.buildINClauseByValues(expressionBeforeIn, listaParams);
                                }

                                StringUtils.replaceString(currentInClouseOriginal, inClause, sql.getSqlBuf(), true);
                                continue;
                            }

                            msgErro = "Não foi encontrado o operador de banco de dados (IN ou NOT IN) dentro do parâmetro do MULTILIST: " + item.getKey() + ".";
                            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06003", new Exception(msgErro));
                        }
                    }

                    if (!foundBlockComment) {
                        msgErro = "Não foi possível executar a query devido a não encontrar a expressão /*inCollection*/ junto ao parâmetro do tipo MULTILIST: " + item.getKey() + ". Consulte o nosso HELP para corrigir esse erro.";
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06003", new Exception(msgErro));
                    }

                    // After the marked blocks are rebuilt, any remaining :KEY occurrence is still
                    // replaced by the inline list.
                    StringBuffer inRightPart = new StringBuffer();
                    inRightPart.append("(").append(valueParam).append(")");
                    StringUtils.replaceString(":" + item.getKey(), inRightPart.toString(), sql.getSqlBuf(), true);
                }
            }

            this.replaceLiteralParams(sql, item.getKey().toString(), valueParam);
        }

        // Insertion happens once per query, after all lists are collected, so one batch covers
        // every parameter.
        if (canUseSelectINAuxTable && !paramsToAuxTable.isEmpty()) {
            this.prepareSelectINAuxTable(sql, paramsToAuxTable);
        }

        // On-click values are bound after prompt values.
        Iterator onClickIterator = this.resolvedOnClickParams.entrySet().iterator();

        while(onClickIterator.hasNext()) {
            item = (Map.Entry)onClickIterator.next();
            sql.setNamedParameter((String)item.getKey(), item.getValue());
            this.replaceLiteralParams(sql, item.getKey().toString(), item.getValue());
        }

        // Detail values are bound last.
        Iterator detailIterator = this.resolvedDetailParams.entrySet().iterator();

        while(detailIterator.hasNext()) {
            item = (Map.Entry)detailIterator.next();
            sql.setNamedParameter((String)item.getKey(), item.getValue());
            this.replaceLiteralParams(sql, item.getKey().toString(), item.getValue());
        }

    }

    /**
     * Probes for EXECMULTILIST with SELECT COUNT(1) on the query's own connection; an SQLException
     * means false, and its message is printed. The statement is closed in finally.
     */
    private boolean hasSelectINTableOnDatabase(NativeSql sql) throws Exception {
        Statement stm = null;

        boolean tableExists;
        try {
            JdbcWrapper _jdbc = sql.getConn();
            _jdbc.openSession();
            stm = _jdbc.getConnection().createStatement();

            try {
                // Only whether the statement fails matters; the count is not read.
                stm.execute("SELECT COUNT(1) FROM EXECMULTILIST");
                tableExists = true;
            } catch (SQLException e) {
                System.out.println(e.getMessage());
                return false;
            }
        } finally {
            JdbcUtils.closeStatement(stm);
        }

        return tableExists;
    }

    /**
     * Inserts every integer of every collected list into EXECMULTILIST as (session id, 1-based
     * position, parameter name, value) through a batched statement, then records the connection so
     * cleanup deletes the rows. Quotes are stripped before parsing, so '12' is stored as 12.
     */
    private void prepareSelectINAuxTable(NativeSql sql, Map<String, List<String>> paramsToAuxTable) throws Exception {
        NativeSql sqlInsertValues = null;
        String url = sql.getConn().getConnection().getMetaData().getURL();
        String schema = sql.getConn().getConnection().getMetaData().getUserName();
        String targetDSUrl = url;
        // The schema user is part of the key, so two schemas behind the same URL are tracked
        // separately.
        if (StringUtils.isNotEmpty(schema)) {
            targetDSUrl = url + ":" + schema;
        }

        // Returns at once when this connection was already recorded in this resolution, so a later
        // query on it inserts nothing new.
        if (this.selectINParamsDatasources.containsKey(targetDSUrl)) {
            return;
        }

        try {
            sqlInsertValues = new NativeSql(sql.getConn());
            // Inserts are sent in batches of 500 with one reused statement; flushBatchTail sends
            // the remainder.
            sqlInsertValues.setBatchUpdateSize(500);
            sqlInsertValues.setReuseStatements(true);
            sqlInsertValues.appendSql(" INSERT INTO EXECMULTILIST ");
            sqlInsertValues.appendSql(" (IDSESSAO, SEQUENCIA, NOMEPARAM, VALORINT) ");
            sqlInsertValues.appendSql(" VALUES (:IDS, :SEQ, :PARAM, :VAL) ");
            Pattern p = Pattern.compile("['\"]");

            for (Map.Entry<String, List<String>> entry : paramsToAuxTable.entrySet()) {
                String paramName = entry.getKey();
                List<String> lstParamValues = entry.getValue();
                int i = 1;

                for (String item : lstParamValues) {
                    Matcher m = p.matcher(item);
                    // Removes quote characters and surrounding spaces so Integer.parseInt accepts
                    // the value.
                    item = m.replaceAll("").trim();
                    sqlInsertValues.setNamedParameter("IDS", this.thisSessionID);
                    sqlInsertValues.setNamedParameter("SEQ", i);
                    sqlInsertValues.setNamedParameter("PARAM", paramName);
                    sqlInsertValues.setNamedParameter("VAL", Integer.parseInt(item));
                    sqlInsertValues.addBatch();
                    i++;
                }
            }

            sqlInsertValues.flushBatchTail();
            // Recorded only after the flush succeeds, so cleanup runs only where rows were
            // written.
            this.selectINParamsDatasources.put(targetDSUrl, sql.getConn());
        } finally {
            NativeSql.releaseResources(sqlInsertValues);
        }

    }

    /**
     * True when every item parses as int after quotes are removed and it is trimmed; an empty list
     * is true, and one non-integer such as "A" makes it false.
     */
    private boolean isAnIntegerList(List<String> listaParams) {
        for (String item : listaParams) {
            item = item.replaceAll("['\"]", "");

            try {
                Integer.parseInt(item.trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Replaces every :KEY in the SQL with a subquery selecting VALORINT from EXECMULTILIST for
     * this session and parameter name.
     */
    private void injectSelectINOnAuxTable(NativeSql sql, String key) throws Exception {
        String toReplace = ":" + key;
        StringBuffer buf = new StringBuffer();
        buf.append("(SELECT VALORINT FROM EXECMULTILIST WHERE IDSESSAO = '").append(this.thisSessionID).append("' AND NOMEPARAM = '").append(key).append("')");
        StringUtils.replaceString(toReplace, buf.toString(), sql.getSqlBuf(), true);
    }

    /**
     * Converts a client-style number mask to DecimalFormat. Dots and commas swap through a
     * temporary "/", so "#.##0,00" becomes "#,##0.00". When the result contains "n", each "n" is
     * replaced with the part before the first ";". Null or empty masks are returned as given.
     */
    public static String convertMaskNumberFlexToJava(String mask) {
        String[] patterns;
        if (StringUtils.getEmptyAsNull(mask) != null) {
            // The "/" step is needed because replacing "." with "," directly would make both
            // separators identical before the swap.
            mask = mask.replace(".", "/").replace(",", ".").replace("/", ",");
            if (mask.indexOf("n") > -1) {
                patterns = mask.split(";");
                if (patterns.length > 0) {
                    mask = mask.replace("n", patterns[0]);
                }
            }
        }

        return mask;
    }

    /**
     * Maps the client's date letters to SimpleDateFormat letters: D to d, Y to y, N to m, S to s,
     * A to a, H to k, L to h. "DD/MM/YYYY" becomes "dd/MM/yyyy", with M left unchanged.
     */
    public static String convertMaskDateFlexToJava(String mask) {
        if (StringUtils.getEmptyAsNull(mask) != null) {
            mask = mask.replace("D", "d").replace("Y", "y").replace("N", "m").replace("S", "s").replace("A", "a").replace("H", "k").replace("L", "h");
        }

        return mask;
    }

    /**
     * Resolves the values carried by on-click navigation. levelPath lists the visited levels
     * separated by ";"; each consecutive pair must have an on-click in the origin level pointing
     * to the destination, and every param of that on-click must be declared as an arg of the
     * destination and present in the request. Values are converted to the arg's type.
     */
    private void processOnClickParameters(Element reqElement, Element level, String levelPath) throws Exception {
        this.resolvedOnClickParams = new HashMap();
        levelPath = StringUtils.getEmptyAsNull(levelPath);
        if (levelPath == null) {
            return;
        }

        // Incoming values come from the element text, or from the value attribute when the text is
        // empty.
        Element incomingOnClickParamsElem = reqElement.getChild("onclick-parameters");
        Map incomingOnClickParams = new HashMap();
        if (incomingOnClickParamsElem != null) {
            Iterator ite = incomingOnClickParamsElem.getChildren().iterator();

            while(ite.hasNext()) {
                Element incomingOnClickParamElem = (Element)ite.next();
                String paramID = incomingOnClickParamElem.getAttributeValue("id");
                String paramValue = StringUtils.getEmptyAsNull(incomingOnClickParamElem.getTextTrim());
                if (paramValue == null && incomingOnClickParamElem.getAttribute("value") != null) {
                    paramValue = StringUtils.getEmptyAsNull(incomingOnClickParamElem.getAttributeValue("value"));
                }

                incomingOnClickParams.put(paramID, paramValue);
            }
        }

        // "L1;L2;L3" is pushed as L1, L2, L3, so popping walks from the clicked level back to the
        // first one.
        StringTokenizer tok = new StringTokenizer(levelPath, ";");

        Stack levelStack = new Stack();
        while(tok.hasMoreTokens()) {
            levelStack.push(tok.nextToken().trim());
        }

        // A path with one level has no navigation to resolve, so the map stays empty.
        if (levelStack.size() < 2) {
            return;
        }

        // Walks the path from the last level back, resolving each origin -> destination step
        String destID = null;
        String origID = null;
        boolean primeira = true;

        // Pairs are checked from the deepest back: L2 to L3, then L1 to L2.
        while(!levelStack.isEmpty()) {
            if (primeira) {
                destID = (String)levelStack.pop();
                primeira = false;
            } else {
                destID = origID;
            }

            if (levelStack.isEmpty()) {
                break;
            }

            origID = (String)levelStack.pop();
            final String finalDestID = destID;
            final String finalOrigID = origID;
            Element destLevelElem = XMLUtils.SimpleXPath.selectSingleNode(this.gadgetElem, "//level", new XMLUtils.SimpleXPath.Filter() {
                public boolean accept(Element elem) {
                    String id = XMLUtils.getAttributeAsString(elem, "id");
                    return id != null && id.equals(finalDestID);
                }
            });
            // The filter accepts the origin level and on-click elements whose navigate-to equals
            // the destination.
            Element onClickElem = XMLUtils.SimpleXPath.selectSingleNode(this.gadgetElem, "//level//on-click", new XMLUtils.SimpleXPath.Filter() {
                public boolean accept(Element elem) {
                    if ("level".equalsIgnoreCase(elem.getName())) {
                        String id = XMLUtils.getAttributeAsString(elem, "id");
                        return id != null && id.equals(finalOrigID);
                    } else if ("on-click".equalsIgnoreCase(elem.getName())) {
                        String navigateTo = XMLUtils.getAttributeAsString(elem, "navigate-to");
                        return navigateTo != null && navigateTo.equals(finalDestID);
                    } else {
                        return false;
                    }
                }
            });
            // When no on-click exists but the origin level hosts an HTML5 or report component, the
            // on-click is synthesized from the incoming parameters.
            if (onClickElem == null && destLevelElem != null) {
                Element origLevelElem = XMLUtils.SimpleXPath.selectSingleNode(this.gadgetElem, "//level", new XMLUtils.SimpleXPath.Filter() {
                    public boolean accept(Element elem) {
                        String id = XMLUtils.getAttributeAsString(elem, "id");
                        return id != null && id.equals(finalOrigID);
                    }
                });
                if (this.containsHtml5Component(origLevelElem.getChildren("container"))) {
                    onClickElem = this.buildNavigateToHtml5Component(incomingOnClickParamsElem, origID, destLevelElem);
                }
            }

            String msgErro;
            // Either side missing means the path does not match the definition.
            if (onClickElem == null || destLevelElem == null) {
                msgErro = "Não foi encontrado o relacionamento entre níveis: " + origID + " -> " + destID + "[path: " + levelPath + "]";
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05335", new Exception(msgErro));
            } else {
                Map<String, String> destLevelArguments = new HashMap();
                Element argumentsElem = destLevelElem.getChild("args");
                if (argumentsElem != null) {
                    List arguments = argumentsElem.getChildren("arg");
                    Iterator ite = arguments.iterator();

                    while(ite.hasNext()) {
                        Element arg = (Element)ite.next();
                        String id = arg.getAttributeValue("id");
                        String type = arg.getAttributeValue("type");
                        destLevelArguments.put(id, type);
                    }
                }

                // Each param must be a declared arg of the destination, or CORE_E05336 is raised.
                List params = onClickElem.getChildren("param");
                Iterator ite = params.iterator();

                while(ite.hasNext()) {
                    Element param = (Element)ite.next();
                    String id = param.getAttributeValue("id");
                    if (!destLevelArguments.containsKey(id)) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05336", new Exception("Erro interno: parametro de on-click '" + id + "' não foi definido como argumento no level '" + destID + "' para o gadget " + this.gadgetTitle + ". path=" + origID + " -> " + destID));
                    }

                    // The first resolution wins: since pairs are walked from the deepest, the
                    // value nearest the clicked level is kept.
                    if (!this.resolvedOnClickParams.containsKey(id)) {
                        if (incomingOnClickParams.containsKey(id)) {
                            this.resolvedOnClickParams.put(id, this.convertParamValue(incomingOnClickParams.get(id), id, destLevelArguments.get(id), null));
                            this.resolvedOnClickParams.put(id + "_TYPE", destLevelArguments.get(id));
                        } else {
                            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05337", new Exception("Erro interno: parametro de on-click '" + id + "' faltando para o gadget " + this.gadgetTitle + ". path=" + origID + " -> " + destID));
                        }
                    }
                }
            }
        }
    }

    /**
     * True when any container in the list is an HTML5 or report component, has one as a direct
     * child, or has nested containers that do; the do-while only exits early when a nested search
     * succeeds.
     */
    private boolean containsHtml5Component(List listContainer) {
        Iterator ite = listContainer.listIterator();

        Element dataUI;
        do {
            if (!ite.hasNext()) {
                return false;
            }

            dataUI = (Element)ite.next();
            // Direct matches return at once; otherwise the loop continues unless nested containers
            // contain a component.
            if (dataUI.getName().equals("html5component") || dataUI.getChildren("html5component").size() > 0 || dataUI.getName().equals("ireportcomponent") || dataUI.getChildren("ireportcomponent").size() > 0) {
                return true;
            }
        } while(dataUI.getChildren("container").size() <= 0 || !this.containsHtml5Component(dataUI.getChildren("container")));

        return true;
    }

    /**
     * Synthesizes an on-click for navigation into a level showing an HTML5 or report component.
     * Only the first inner container holding such a component is considered; each incoming
     * parameter whose id is a declared arg of the destination is copied as a param with its
     * attributes and text. With no args on the destination the on-click comes back empty.
     */
    private Element buildNavigateToHtml5Component(Element incomingOnClickParamsElem, String origID, Element destLevelElem) {
        Element onClickElem = null;
        onClickElem = new Element("on-click");
        Element levelContainer = destLevelElem.getChild("container");
        Iterator containersItr = levelContainer.getChildren("container").iterator();

        // Only the first container holding an html5/ireport component supplies the parameters
        while(containersItr.hasNext()) {
            Element containerObjEl = (Element)containersItr.next();
            // Containers without a component are skipped; the loop ends after the first one that
            // has one.
            if (containerObjEl.getChild("html5component") == null && containerObjEl.getChild("ireportcomponent") == null) {
                continue;
            }

            Iterator incomingOnClickParamsElemIter = incomingOnClickParamsElem.getChildren("parameter").iterator();

            while(incomingOnClickParamsElemIter.hasNext()) {
                Element childElement = (Element)incomingOnClickParamsElemIter.next();
                boolean existChild = false;
                // No args means no param can be declared, so the empty on-click is returned.
                if (destLevelElem.getChild("args") == null) {
                    return onClickElem;
                }

                Iterator destLevelElemIter = destLevelElem.getChild("args").getChildren().iterator();

                while(destLevelElemIter.hasNext()) {
                    Element destChildElement = (Element)destLevelElemIter.next();
                    // The incoming parameter is kept only when an arg with the same id exists.
                    if (destChildElement.getAttribute("id").getValue().equals(childElement.getAttribute("id").getValue())) {
                        existChild = true;
                        break;
                    }
                }

                if (existChild) {
                    Element param = new Element("param");
                    Iterator attributesIter = childElement.getAttributes().iterator();

                    while(attributesIter.hasNext()) {
                        Object childElementAttribute = attributesIter.next();
                        Attribute attribute = (Attribute)childElementAttribute;
                        param.setAttribute(attribute.getName(), attribute.getValue());
                    }

                    Iterator contentIter = childElement.getContent().iterator();

                    while(contentIter.hasNext()) {
                        Object childElementContent = contentIter.next();
                        Text content = new Text(((Text)childElementContent).getText());
                        param.setContent(content);
                    }

                    onClickElem.addContent(param);
                }
            }

            // Only the first qualifying container is used.
            break;
        }

        return onClickElem;
    }

	/**
	 * Builds resolvedPromptParams from the declared prompt parameters and the request's values.
	 * Each declared parameter is stored converted to its metadata type with an id_TYPE entry; date
	 * periods store id.INI and id.FIN instead of id. A required parameter without a value raises
	 * CORE_E05338, while an optional one is stored as null. Built-in user and date values are
	 * always added at the end.
	 */
	private void processPromptParameters(final Element reqElement) throws Exception{
		resolvedPromptParams = new HashMap();
		multiListPromptParams = new HashMap();
		final Element declaredPromptParameters = gadgetElem.getChild("prompt-parameters");
		if (declaredPromptParameters != null){
			final Element incomingParamsElem = reqElement.getChild("prompt-parameters");
			final Map incomingParams = new HashMap();
			if (incomingParamsElem != null){
				Iterator ite = incomingParamsElem.getChildren().iterator();
				while(ite.hasNext()) {
					final Element incomingParamElem = (Element)ite.next();
					final String paramID = incomingParamElem.getAttributeValue("id");
					String paramValue = StringUtils.getEmptyAsNull(incomingParamElem.getTextTrim());
					if (paramValue == null && incomingParamElem.getAttribute("value") != null) {
						paramValue = StringUtils.getEmptyAsNull(incomingParamElem.getAttributeValue("value"));
					}
					// Empty values are dropped here, so they count as missing below.
					if (paramValue != null) {
						incomingParams.put(paramID, paramValue);
					}
				}					
			}
			
			// Index 0 is the plain id; date periods start at index 1 to use only the .INI and .FIN
			// suffixes.
			final String[] paramsSufixes = new String[]{ "", ".INI", ".FIN" };
			Iterator ite = declaredPromptParameters.getChildren().iterator();
			while (ite.hasNext()){
				final Element declaredParamElem = (Element)ite.next();
				// required defaults to false when the attribute is absent.
				final boolean isRequired = Boolean.valueOf(declaredParamElem.getAttributeValue("required", "false")).booleanValue();
				final String id = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "id");
				final String metadata = XMLUtils.getRequiredAttributeAsString(declaredParamElem, "metadata");
			    String listType = null;
                if (metadata.toLowerCase().startsWith("multilist")
                        && StringUtils.isNotEmpty(XMLUtils.getAttributeAsString(declaredParamElem, "listType"))) {
                // listType is kept only for multilist parameters; convertParamValue records it for
                // injectEnvParametersOnSQL.
                listType = XMLUtils.getAttributeAsString(declaredParamElem, "listType");
                }					

				final boolean isDatePeriod = "datePeriod".equalsIgnoreCase(metadata);
				for (int i=(isDatePeriod? 1 : 0); i<paramsSufixes.length; i++){

					final String searchID = id + paramsSufixes[i]; 
					Object value = null;
					if (incomingParams.containsKey(searchID)){
						value = convertParamValue(incomingParams.get(searchID), searchID, metadata,listType);
					}
					else
					{
						// For a date period each end is required separately.
						if (isRequired)
						{
                    		throw (Exception)SKError.registry(TSLevel.ERROR, 
                    				"CORE_E05338", new Exception("Erro interno: Parametro requerido '" + searchID + "' faltando para o gadget '" + gadgetTitle + "'."));
						}
					}
					// Optional missing values are still stored as null so token lookups and
					// bindings find the key.
					resolvedPromptParams.put(searchID, value);

					resolvedPromptParams.put(searchID+"_TYPE", metadata.toUpperCase());

					if (!isDatePeriod){
						break;
					}
				}
			}
		}
		
		// Built-ins come from the current service context and are added after the declared ones,
		// so they overwrite any declared parameter with the same id.
		AuthenticationInfo authInfo = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
		DateFormat hojeDf = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat inicioMesDf = new SimpleDateFormat("'01'/MM/yyyy");
		Date curDate = new Date(); 

		resolvedPromptParams.put("CODUSU_LOG", authInfo.getUserID());                              
		resolvedPromptParams.put("CODGRU_LOG", authInfo.getGroupID());  
		resolvedPromptParams.put("CODPARC_B2B", authInfo.getCodParc());
		resolvedPromptParams.put("CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));
		// HOJE is today at midnight: formatting to dd/MM/yyyy and parsing back drops the time.
		resolvedPromptParams.put("HOJE", new Timestamp(hojeDf.parse(hojeDf.format(curDate)).getTime()));
		resolvedPromptParams.put("AGORA", new Timestamp(System.currentTimeMillis())); 
		// INICIO_MES formats the day as the literal "01" and parses it as a full date, giving the
		// first day of this month at midnight.
		resolvedPromptParams.put("INICIO_MES", new Timestamp(hojeDf.parse(inicioMesDf.format(curDate)).getTime())); // primeiro dia do mes
	}

	/**
	 * Recursive check whether a container tree holds an HTML5 or report component at any depth.
	 */
	private boolean hasHtml5Component(final Element container){
		for (Object obj : container.getChildren()) {
			final Element child = (Element)obj;
			if ("container".equals(child.getName())){
				if(hasHtml5Component(child)){
					return true;
				}
			}else if ("html5component".equals(child.getName()) || "ireportcomponent".equals(child.getName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves a refresh-details request and returns the set of UI ids to render, or null for a
	 * full render. The request's refresh-details element is used, or one is built from the
	 * on-click parameters when the level hosts HTML5 or report components. Each detail id must
	 * exist in the definition, and every param of the master's refresh-details must be a declared
	 * arg of each detail and present in the request; values are converted to the arg types.
	 */
	private Set<String> processDetails(final Element reqElem, final Element level) throws Exception{
		resolvedDetailParams = new HashMap();
		Set<String> detailIds = null;
		Element incomingDetailElem = reqElem.getChild("refresh-details");
		boolean hasHtml5Component = false;
		// Altera para atualizar os gráficos que são filhos de um container quando o mesmo possuir click
		if(incomingDetailElem != null){//se já há detalhes, usa ele
			// With an explicit request the component flag only affects how the detail args are
			// built below.
			hasHtml5Component = hasHtml5Component(level);
		}else if(incomingDetailElem == null && reqElem.getChild("onclick-parameters") != null && reqElem.getChild(
		"onclick-parameters").getContentSize() > 0 && level.getChild("args") != null){//senão, monta os detalhes a partir dos parâmetros do on-click
		
			hasHtml5Component = false;
			// A parameter with id hasHtml5Component in the on-click marks the request as coming
			// from such a component.
			for(Object obj : reqElem.getChild("onclick-parameters").getChildren()){//Verifica se existe parâmetro hasHtml5Component no on-click
				final Element child = (Element)obj;	
				if (child.getAttributeValue("id").equals("hasHtml5Component")){
					hasHtml5Component = true;
				}
			}
				
			// Levels without a top container are checked directly; otherwise the top container's
			// children are used to build the refresh request.
			if (level.getChild("container") == null){//se não há container
				if (hasHtml5Component||(level.getChildren() != null && hasHtml5Component(level))){//verificar se existe componentes gráficos em vez de container como pai
					hasHtml5Component = true;
					incomingDetailElem = buildRefreshDetails(level.getChildren(), reqElem.getChild("onclick-parameters"), level.getChild("args").getChildren());
				}
			}else if (hasHtml5Component || (level.getChild("container").getChildren() != null && hasHtml5Component(level.getChild("container")))){
				hasHtml5Component = true;
				incomingDetailElem = buildRefreshDetails(level.getChild("container").getChildren(), reqElem.getChild("onclick-parameters"), level.getChild("args").getChildren());
			}
		}
		// Both master and ui-list attributes are required from here on.
		if (incomingDetailElem != null){
			
			// master names the element that triggered the refresh; its refresh-details definition
			// lists the parameters expected.
			final String masterId = XMLUtils.getRequiredAttributeAsString(incomingDetailElem, "master");
			final String uiListIds = XMLUtils.getRequiredAttributeAsString(incomingDetailElem, "ui-list");
			
			final Map incomingDetailParams = new HashMap();
			Iterator ite = incomingDetailElem.getChildren().iterator();
			while (ite.hasNext()) {
				final Element incomingDetailParamElem = (Element)ite.next();
				final String paramID = incomingDetailParamElem.getAttributeValue("id");
				final String paramValue = StringUtils.getEmptyAsNull(incomingDetailParamElem.getTextTrim());
				incomingDetailParams.put(paramID, paramValue);
			}
			// The filter accepts any element named refresh-details or any element whose id equals
			// the master id.
			Element refreshDetailElem = XMLUtils.SimpleXPath.
				selectSingleNode(gadgetElem, "//*//refresh-details", new XMLUtils.SimpleXPath.Filter(){
					public boolean accept(final Element elem) {
						if ("refresh-details".equals(elem.getName())){
							return true;
						}
						final String id = XMLUtils.getAttributeAsString(elem, "id");
						return id != null && id.equals(masterId);
					}
				});
			// With no definition but incoming values, a definition is synthesized listing each
			// incoming id as a param.
			if (refreshDetailElem == null && incomingDetailElem.getContent().size() > 0) {
				Element refreshDetailsElement = new Element("refresh-details");
				Collection<Element> collection = new ArrayList<>(); 
				Iterator ite1 = incomingDetailElem.getContent().iterator();
				while (ite1.hasNext()) {
					Element param = (Element) ite1.next();
					Element argument = new Element("param"); 
					argument.setAttribute("id", param.getAttributeValue("id"));
					collection.add(argument);
				}
				refreshDetailsElement.setContent(collection);
				refreshDetailElem = refreshDetailsElement;
			}
			// auto-refresh tolerates a missing definition and details without args.
			final boolean autoRefresh = "true".equals(incomingDetailElem.getAttributeValue("auto-refresh"));
			if (!autoRefresh && refreshDetailElem == null) {
	       		throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E05339",
	       				new Exception("Não foi encontrado o elemento master : " + masterId));
	       	}
	
			// Parameter ids are collected once and checked against every detail element.
			final Set<String> detailParams = new HashSet();
			if (refreshDetailElem != null) {
				final List params = refreshDetailElem.getChildren("param");
				ite = params.iterator();
				while(ite.hasNext()) {
					final Element param = (Element)ite.next();
					detailParams.add(param.getAttributeValue("id"));
				}
			}
			// ui-list may separate ids with ";" or ","; "A;,B" yields A and B because empty tokens
			// are skipped.
			final StringTokenizer tokenizer = new StringTokenizer(uiListIds, ";,");
			detailIds = new HashSet();
			while(tokenizer.hasMoreTokens()) {
				final String detailUiId = tokenizer.nextToken();
				detailIds.add(detailUiId);
				// Detail ids are looked up anywhere in the definition; a missing one raises
				// CORE_E05340.
				final Element detailUiElem = XMLUtils.SimpleXPath.selectSingleNode(gadgetElem, "//*", new XMLUtils.SimpleXPath.Filter(){
					public boolean accept(final Element elem) {
						final String id = XMLUtils.getAttributeAsString(elem, "id");
						return (id != null && id.equals(detailUiId));
					}
				});
				if (detailUiElem == null) {
		       		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05340",
		       				new Exception("Não foi encontrado o elemento detail : " + detailUiId));
		       	}
				final Map<String, String> detailUiArguments = new HashMap();
				Element argumentsElem = null;
				// HTML5 and report components have no reliable args, so the level's args are used,
				// and any incoming parameter not among them is added as a text arg.
				if(hasHtml5Component && incomingDetailElem.getChildren("parameter").size() > 0 && level.getChild("args") != null){//Com html5component não é consistente a tag arg, então mantém a do onclick
                    Collection<Element> collection = new ArrayList<>();
                    List<String> parameters = new ArrayList<>();
                    for (Object iteLevelArg : level.getChild("args").getChildren()) {
                        final Element argument = (Element) iteLevelArg; 
                        String idLevelArgValue = argument.getAttributeValue("id");
                        parameters.add(idLevelArgValue);
                        Element arg = new Element("arg");
                        arg.setAttribute("id", idLevelArgValue);
                        arg.setAttribute("type", argument.getAttributeValue("type"));
                        collection.add(arg);
                    }
                    for (Object iteIncomingArg : incomingDetailElem.getChildren("parameter")) {
                        String idIncomingArgValue = ((Element) iteIncomingArg).getAttributeValue("id");
                        if(!parameters.contains(idIncomingArgValue)){
                            Element arg = new Element("arg");
                            arg.setAttribute("id", idIncomingArgValue);
                            arg.setAttribute("type", "text");
                            collection.add(arg);
                        }
                    }
                    argumentsElem = new Element("args").addContent(collection);
                }else{
                    argumentsElem = detailUiElem.getChild("args");
                }
								
				// Auto-refresh details without args receive no parameters and are not validated.
				if(autoRefresh && argumentsElem == null) continue;
				
				if (argumentsElem != null) {
					final List arguments = argumentsElem.getChildren("arg");
					ite = arguments.iterator();
					while(ite.hasNext()) {
						final Element arg = (Element)ite.next();
						final String id = arg.getAttributeValue("id");
						String type = arg.getAttributeValue("type");
						detailUiArguments.put(id, type);
					}
				}
					
				// Every definition parameter must be an arg of this detail or CORE_E05341 is
				// raised.
				ite = detailParams.iterator();
				while(ite.hasNext()) {
					final String id = (String)ite.next();
					if (!detailUiArguments.containsKey(id)) {
			       		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05341",
			       				new Exception("Erro interno: parâmetro de refresh-detail '" + 
			        	                	id + "' não foi definido como argumento no detail '" + 
			        	                	detailUiId + "' para o gadget " + gadgetTitle + "."));
					}
					// The first detail to resolve an id fixes its value and type for all later
					// details.
					if (resolvedDetailParams.containsKey(id)){
						continue;
					}
					if (incomingDetailParams.containsKey(id)) {
						resolvedDetailParams.put(id, convertParamValue(incomingDetailParams.get(id), 
								id, detailUiArguments.get(id), null));
						resolvedDetailParams.put(id+"_TYPE", detailUiArguments.get(id));
					}else{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05342",
			       				new Exception("Erro interno: parâmetro de refresh-detail '" + 
			        	                	id + "' faltando para o gadget " + gadgetTitle + "."));
					}
				}
			}
		}
		// Null when no refresh was requested, so resolveUIElement renders every element.
		return detailIds;
	}

	/**
	 * Builds a synthetic refresh-details element from a level's UI elements and the on-click
	 * parameters. Each element (or the first non-container child of each container, recursing into
	 * nested containers) joins ui-list and becomes master; only parameters whose id is a level arg
	 * are copied. ui-list items end with ";,", and the final two characters are cut, so ids A and
	 * B give "A;,B". Returns null when no parameter was copied.
	 */
	private Element buildRefreshDetails(List<Element> listContainer, Element onClickParams, List levelArguments) {
		Element incomingDetailElem = new Element("refresh-details");
		StringBuilder uiList = new StringBuilder("");
		for (Element element : listContainer) {
			Element detail = null;
			if ("container".equals(element.getName())) {//se for container
				for (Object child : element.getChildren()) {
					Element childElement = (Element) child;
					// A nested container contributes its own ui-list, joined with the same
					// separator.
					if ("container".equals(childElement.getName())) {//se filho de filho for container navega novamente
						detail = buildRefreshDetails(childElement.getChildren(), onClickParams, levelArguments);
						String uiListChild = detail.getAttributeValue("ui-list");
						uiList.append(uiListChild+";,");
						detail = null;
					}else if(child.toString().contains("Text")){
						continue;
					}else{//quando achar qualquer outro objeto use ele se não abandone a verificação
						detail = (Element) child;
						break;
					}
				}
			}else{
				detail = element;
			}
			if(detail != null && detail.getAttribute("id")!= null){//insere todos filhos do objetos do container para ui-list
				// master is overwritten on every hit, so the last matching element ends up as
				// master.
				uiList.append(detail.getAttribute("id").getValue() + ";,");
				incomingDetailElem.setAttribute("master", detail.getAttribute("id").getValue());
				Collection<Element> collection = new ArrayList<>();
				// Parameters are copied again for each element found, so the same id can appear
				// several times.
				for (int i = 0; i < onClickParams.getContentSize(); i++) {
					Element param = (Element) onClickParams.getContent().get(i);
					Element argument = new Element("parameter");
					argument.setAttribute("id", param.getAttributeValue("id"));
					argument.setText(param.getText());
					Iterator argIte = levelArguments.iterator();
					while (argIte.hasNext()) {
						Element arg = (Element) argIte.next();
						if(arg.getAttributeValue("id").equals(argument.getAttributeValue("id"))){
							collection.add(argument);
						  	break;
						}
					}
				}
				incomingDetailElem.addContent(collection);
			}
		}
		if(incomingDetailElem.getContentSize() > 0){
			// Dropping the last two characters removes the final ";,".
			incomingDetailElem.setAttribute("ui-list", uiList.substring(0, uiList.length()-2));
			return incomingDetailElem;
		}
		return null;
	}

	/**
	 * Converts a numeric parameter text: with dialect code 1 and metadata that is a substring of
	 * "integer" it returns an Integer, otherwise a BigDecimal. Any failure falls back to
	 * BigDecimalUtil.valueOf, which convertParamValue expects to throw NumberFormatException for
	 * non-numbers.
	 */
	private Object getParamValue(final String value, final String metadata){
		try {
			if (jdbc != null) { 
				if (jdbc.getDialect() == 1 && "integer".indexOf(metadata) > -1) {
					return Integer.valueOf(value);
				} else {
					return BigDecimalUtil.valueOf(value);
				}
				
			}
		} catch(Exception e){
			// The result of this call is discarded; parsing is repeated by the return below.
			BigDecimalUtil.valueOf(value);
		}
		return BigDecimalUtil.valueOf(value);
	}

	private Object convertParamValue(final Object value, final String id, String metadata, String listType)
			throws Exception {
		// Converts a raw request value to the declared type. Multi-list ids are recorded first,
		// even when the value is empty, so SQL expansion can find them. Empty or null values
		// return null. Any conversion failure is rethrown as CORE_E05343 with the id and the
		// value.
		final String valueAsString = value == null ? null : StringUtils.getEmptyAsNull(value.toString());
		metadata = metadata.toLowerCase();

		boolean isMultiList = metadata.startsWith("multilist");
		
		// Recording happens before the null check, so an empty multi-list is still treated as a
		// list.
		if (isMultiList) {
			multiListPromptParams.put(id, listType);
		}
		if (valueAsString == null) {
			return null;
		}
		try {
			// List metadata keeps the part after ":": "multilist:integer" becomes "integer".
			// Without a ":" indexOf gives -1 and the whole text is kept.
			if (metadata.indexOf("list") > -1) {
				metadata = metadata.substring(metadata.indexOf(":") + 1);
			}
            // Numeric-like metadata is tested as a substring of "integer-decimal-number".
            // Multi-lists stay as raw text such as "1,2,3", and a number that fails to parse also
            // falls back to the text.
            if (metadata.startsWith("entity") || "integer-decimal-number".indexOf(metadata) > -1) {
				try {
					if (isMultiList) {
						return valueAsString;
					}
					return getParamValue(valueAsString, metadata);
				} catch (NumberFormatException e) {
				}
				return valueAsString;
			} else if ("text".equals(metadata)) {
				return valueAsString;
			} else if ("boolean".equals(metadata)) {
				// "S" and "N" pass through unchanged; anything else becomes S when Boolean.valueOf
				// reads true, otherwise N.
				if ("S-N".indexOf(valueAsString) > -1) {
					return valueAsString;
				}
				return (Boolean.valueOf(valueAsString).booleanValue() ? "S" : "N");
			} else if ("date-dateperiod-datecalendar".indexOf(metadata) > -1) {
				// date, dateperiod and datecalendar parse dd/MM/yyyy into a midnight Timestamp.
				dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyy);
		    	return new Timestamp(dateFormat.parse(valueAsString).getTime());
		    } else if ("datetime".equals(metadata)){
		    	// datetime accepts epoch milliseconds or dd/MM/yyyy HH:mm:ss text.
		    	String dateValue = verifyStringDatetime(valueAsString);
		    	dateFormat.applyPattern(DEFAULT_MASK_ddMMyyyyHHmmss);
		    	return new Timestamp(dateFormat.parse(dateValue).getTime());
			} else {
				// Unknown metadata types yield null, so such parameters bind as null.
				return null;
			}
		} catch (Exception e) {
			IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05343",
					new IllegalStateException("Erro ao converter parametro '" + id + "'. Valor informado: " + value));
			error.initCause(e);
			throw error;
		}
	}

	// Converte um valor em milissegundos para o formato dd/MM/yyyy HH:mm:ss
	public String verifyStringDatetime(String x) throws Exception {
		// An all-digit string is read as epoch milliseconds and formatted in dd/MM/yyyy HH:mm:ss
		// with a Brazilian Portuguese locale; any other text is returned unchanged for the caller
		// to parse.
		if (StringUtils.isNumeric(x)) {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("pt", "BR"));
			Date dt = new java.util.Date(Long.parseLong(x));
			String formattedDate = formatter.format(dt);
			return formattedDate;
		} else {
			return x;
		}
	}

	/**
	 * Returns a copy of the launcher action in which each child's trimmed text has its tokens
	 * replaced; unresolved tokens stay. The definition is left unchanged.
	 */
	private Element generateOnClickLauncherElement(final Element onClickLauncherElem, final ParameterReplacer replacer) throws Exception {
		final Element onClickLauncherElem1 = (Element)onClickLauncherElem.clone();
		if (replacer != null){
			final Iterator ite = onClickLauncherElem1.getChildren().iterator();
			while(ite.hasNext()) {
				final Element pkElem = (Element)ite.next();
				String pkExp = pkElem.getTextTrim();
				pkExp = replaceOcurrencesOnText(pkExp, replacer);
				pkElem.setText(pkExp);
			}				
		}
		return onClickLauncherElem1;
	}

	/**
	 * Copies a refresh-details action with a required ui-list (CORE_E05344 otherwise), replacing
	 * tokens in each param's text; other children are dropped.
	 */
	private Element generateRefreshDetailsElement(final Element refreshDetailsElem, 
			final ParameterReplacer replacer) throws Exception {
		final String uiList = StringUtils.getEmptyAsNull(refreshDetailsElem.getAttributeValue("ui-list"));
		if (uiList == null){
       		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05344",
       				new Exception("Erro interno: Elemento 'refresh-details' sem o atributo ui-list."));			
		}
		final Element rsltRefreshDetailsElem = new Element("refresh-details");
		rsltRefreshDetailsElem.setAttribute("ui-list", uiList);
		final Iterator ite = refreshDetailsElem.getChildren("param").iterator();
		while(ite.hasNext()) {
			Element paramElem = (Element)((Element)ite.next()).clone();
			if (replacer != null){
				paramElem.setText(replaceOcurrencesOnText(paramElem.getTextTrim(), replacer));
			}
			rsltRefreshDetailsElem.addContent(paramElem);
		}
		return rsltRefreshDetailsElem;
	}

	/**
	 * Copies an on-click action with a required navigate-to (CORE_E05345 otherwise), replacing
	 * tokens in each param's text so the client sends concrete values back on click.
	 */
	private Element generateOnClickElement(final Element onClickElem, final ParameterReplacer replacer) throws Exception {
		final String navigateTo = StringUtils.getEmptyAsNull(onClickElem.getAttributeValue("navigate-to"));
		if (navigateTo == null){
       		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05345", 
       				new Exception("Erro interno: Elemento 'on-click' sem o atributo navigate-to."));			
		}
		final Element rsltOnClickElem = new Element("on-click");
		rsltOnClickElem.setAttribute("navigate-to", navigateTo);
		final Iterator ite = onClickElem.getChildren("param").iterator();
		while(ite.hasNext()) {
			Element paramElem = (Element)((Element)ite.next()).clone();
			if (replacer != null){
				paramElem.setText(replaceOcurrencesOnText(paramElem.getTextTrim(), replacer));
			}
			rsltOnClickElem.addContent(paramElem);
		}
		return rsltOnClickElem;
	}

	/**
	 * Type codes written in metadata field type attributes and stored in
	 * TupleColumnMetadata.uiType; X marks ResultSet columns the metadata did not declare.
	 */
	private interface UITypes{
		String INTEGER = "I";
		String STRING = "S";
		String DECIMAL = "F";
		String DATE = "D";
		String DATE_TIME = "T";
		String TIME = "H";
		String CURRENCY = "C";
		String UNKNOWN = "X";
	}

	/**
	 * Parses each metadata field into a TupleColumnMetadata, attaching conditional formatters, an
	 * optional color scale, aggregates and a calculated-field processor. Fields with a calculated
	 * child go to calculatedColumns; the rest go to columns and to the name index.
	 */
	private TupleMetadata buildTupleMetadata(Element metadata) throws Exception{
		TupleMetadata tpMd = new TupleMetadata();
		Iterator ite = metadata.getChildren("field").iterator();

		while(ite.hasNext()){
			Element fieldElem = (Element) ite.next();

			TupleColumnMetadata col = new TupleColumnMetadata();
			col.normalizedName = fieldElem.getAttributeValue("name");
			col.label = fieldElem.getAttributeValue("label");
			col.uiType = fieldElem.getAttributeValue("type");
			col.accumulatedFrom = fieldElem.getAttributeValue("accumulatedFrom");
			col.mask = fieldElem.getAttributeValue("mask");
			col.calculatedField = fieldElem.getChild("calculated");
			
			// Any formatter child enables custom formatting, even when the only formatter is a
			// color scale.
			List<Element>  formatters = fieldElem.getChildren("formatter");
			if(formatters.size()>0)
			{
				col.conditionalFormatter = new ConditionalFormatter(col.uiType);
				col.useCustomFormatter = true;
			}

			for(Element formatter: formatters) {
				// A colorScale formatter sets the column's scale (a later one replaces an earlier
				// one); every other formatter becomes a rule in order.
				if(formatter.getAttribute("colorScale") != null){
					col.colorScale = new ColorScale(formatter, col.normalizedName, col.uiType);
				}else{
					col.conditionalFormatter.addRule(formatter);
				}
			}
			
			List<Element>  aggregates = fieldElem.getChildren("aggregates");
			// The aggregator exists only when there is at least one aggregates child.
			if(aggregates.size()>0)
			{
				col.conditionalAggregator = new ConditionalAggregator(col.uiType);
			}

			for(Element aggregator: aggregates) {
				col.conditionalAggregator.addAggregates(aggregator);
				
			}
			// The calculated expression is wrapped in a CustomRule; evalCalculatedColumn runs only
			// that rule.
			if(!StringUtils.isEmpty(col.calculatedField))
			{
				col.calcFieldsProcessor = new ConditionalFormatter(col.uiType);
				col.calcFieldsProcessor.rules.add(new CustomRule(col.calculatedField));
			}

			// Calculated fields stay out of the name index, so ResultSet columns are never matched
			// to them.
			if(fieldElem.getChild("calculated")!=null)
			{
				tpMd.calculatedColumns.add(col);
			}
			else
			{
				tpMd.columns.add(col);
				tpMd.columnsByNormalizedName.put(col.normalizedName, col);
			}
		}

		return tpMd;
	}

	/**
	 * Matches ResultSet columns to metadata by normalized label: accents are replaced and spaces
	 * become "_", so "VALOR TOTAL" matches the field VALOR_TOTAL. Columns with no field are
	 * appended as X columns, and every matched column gets its Java class and 1-based index.
	 */
	private void completeTupleMetadata(ResultSetMetaData rsmd, TupleMetadata tpMd) throws Exception{
		for(int i=1; i<= rsmd.getColumnCount(); i++){
			String normalizedName = rsmd.getColumnLabel(i);
			
			// normaliza o nome: remove acentos e troca espacos por "_"
			StringBuffer lblBuf = new StringBuffer();
			lblBuf.append(normalizedName);
    		StringUtils.replaceAccentuatedChars(lblBuf);
		    StringUtils.replaceString(" ", "_", lblBuf, true);
		    normalizedName = lblBuf.toString();
			
			// The lookup is case-sensitive, so a label returned in other case than the field name
			// creates a second X column.
			TupleColumnMetadata colMd = (TupleColumnMetadata) tpMd.columnsByNormalizedName.get(normalizedName);
			if(colMd == null){
				colMd = new TupleColumnMetadata();
				colMd.normalizedName = normalizedName;
				colMd.label = rsmd.getColumnLabel(i);
				colMd.uiType = UITypes.UNKNOWN;
				tpMd.columns.add(colMd);
				tpMd.columnsByNormalizedName.put(colMd.normalizedName, colMd);
			}
			// Setting classType marks the field as present in the result; fields never matched
			// keep null.
			colMd.classType = Class.forName(rsmd.getColumnClassName(i));
			colMd.columnIndex = i;
		}
		
	}

	/**
	 * Ordered list of formatting rules for one column; eval returns the style of the first rule
	 * that matches, and evalCalculatedColumn runs the first CustomRule.
	 */
	private static class ConditionalFormatter{
		String uiType;
        List<ConditionalFormatterRule> rules = new ArrayList<ConditionalFormatterRule>();

        public ConditionalFormatter(String uiType){
        		this.uiType = uiType;
        }

        /**
         * The first attribute present picks the rule in this order: greaterThan, lessThan,
         * greaterEqualThan, lessEqualThan, equalThan, notEqualThan, between, notBetween, isEmpty,
         * formula. A formatter with none of them adds nothing.
         */
        public void addRule(Element formatter) throws Exception{

        	if(formatter.getAttribute("greaterThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.GREATER, uiType));
        	} else if(formatter.getAttribute("lessThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.LESS, uiType));
        	} else if(formatter.getAttribute("greaterEqualThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.GREATER_EQUAL, uiType));
        	} else if(formatter.getAttribute("lessEqualThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.LESS_EQUAL, uiType));
        	} else if(formatter.getAttribute("equalThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.EQUAL, uiType));
        	} else if(formatter.getAttribute("notEqualThan") != null){
        		rules.add(new RelationalRule(formatter, RelationalOperator.NOT_EQUAL, uiType));
        	} else if(formatter.getAttribute("between") != null){
        		rules.add(new RangeRule(formatter, true, uiType));
        	} else if(formatter.getAttribute("notBetween") != null){
        		rules.add(new RangeRule(formatter, false, uiType));
        	} else if(formatter.getAttribute("isEmpty") != null){
        		if(formatter.getAttributeValue("isEmpty").equals("true") )
        			rules.add(new EmptyRule(formatter, true));
        		else{
        			rules.add(new EmptyRule(formatter, false));
        		}
        	} else if(formatter.getAttribute("formula") != null){
            		rules.add(new CustomRule(formatter));
        	}
        }

        /**
         * Returns the style text of the first matching rule, or null when none matches.
         * CustomRules get the ResultSet first so their formulas can read other columns.
         */
        public String eval(Object value, ResultSet rs) throws Exception{
                if(rules == null) return null;

                for(ConditionalFormatterRule rule : rules){
                		if(rule instanceof CustomRule){ // se eh custom, recebe os campos do resultset...
                			((CustomRule)rule).setResultSet(rs);
                		}
                        // Line breaks are removed and repeated identical whitespace characters
                        // collapsed, so two spaces become one.
                        if(rule.matches(value)) return rule.getStyle().replaceAll("\n", "").replaceAll("(\\s)\\1+", "$1"); // remover quebras de linha e espacoes redundantes
                }


                return null;
        }
        
    	/**
    	 * Returns the value computed by the first CustomRule, or null when the formatter has none.
    	 */
    	public Object evalCalculatedColumn(Object object, ResultSet rset) throws Exception {
			for(ConditionalFormatterRule rule : rules){
        		if(rule instanceof CustomRule){ // se eh custom, recebe os campos do resultset...
        			((CustomRule)rule).setResultSet(rset);
        			return rule.eval(object);
        		}
    		}
			return null;
		}
    }

    /**
     * Stores the values of the sum, avg, min, max or per attributes of a field's aggregates
     * children; for per with a personalized child, its text and personalized texts are kept too.
     */
    private static class ConditionalAggregator{
		private List<String> aggregates = new ArrayList<String>();
		private String uiType;
		private String aggregatorText;
		private String aggregatorPersonalized;

        public ConditionalAggregator(String uiType){
        		this.uiType = uiType;
        }

        /**
         * Only the first of these attributes present on an element is recorded.
         */
        public void addAggregates(Element aggregator) throws Exception{

        	if(aggregator.getAttribute("sum") != null){
        		aggregates.add(aggregator.getAttribute("sum").getValue());
        	} else if(aggregator.getAttribute("avg") != null){
        		aggregates.add(aggregator.getAttribute("avg").getValue());
        	} else if(aggregator.getAttribute("min") != null){
        		aggregates.add(aggregator.getAttribute("min").getValue());
        	} else if(aggregator.getAttribute("max") != null){
        		aggregates.add(aggregator.getAttribute("max").getValue());
        	} else if(aggregator.getAttribute("per") != null){
        		aggregates.add(aggregator.getAttribute("per").getValue());
        		if(aggregator.getChildText("personalized") != null){
        			aggregatorText = aggregator.getChildText("text");
        			aggregatorPersonalized = aggregator.getChildText("personalized");
        		}
        	}
        }
    }

	/**
	 * Looks up a token's value. ":" names are searched in detail, then on-click, then prompt
	 * values, and their _TYPE decides the date pattern. "$" names that start with "$" are global
	 * BI variables; other "$" names are searched in element variables, then gadget variables.
	 * Dates become dd/MM/yyyy, or dd/MM/yyyy HH:mm:ss when the type is datetime. Unknown names
	 * return null.
	 */
	private class DefaultParameterReplacer implements ParameterReplacer {
		String acceptPrefixes;

		@Override
		public String onParameter(String pName, String prefix) throws Exception {
			Object pValue=null;
			String pType="";
			// The lookup order makes a detail value shadow an on-click value, and an on-click
			// value shadow a prompt value, with the same id.
			if(prefix.equals(":")){
				if(resolvedDetailParams!=null && resolvedDetailParams.containsKey(pName)){
					pValue = resolvedDetailParams.get(pName);
					pType = resolvedDetailParams.get(pName+"_TYPE").toString().toLowerCase() ;
				} else if(resolvedOnClickParams.containsKey(pName)){
					pValue = resolvedOnClickParams.get(pName);
					pType = resolvedOnClickParams.get(pName+"_TYPE").toString().toLowerCase();
				}else if(resolvedPromptParams.containsKey(pName)){
					pValue = resolvedPromptParams.get(pName);
					pType = resolvedPromptParams.get(pName+"_TYPE").toString().toLowerCase();
				}
				
			} else if(prefix.equals("$")){
				if(pName.startsWith("$")){ // variavel realmente global
					pValue = datawareHouse.getVariable(pName);
				} else if(resolvedUILocalVars.containsKey(pName)){
					pValue = resolvedUILocalVars.get(pName);
				} else if(resolvedLocalVars.containsKey(pName)){
					pValue = resolvedLocalVars.get(pName);
				}
			}
			// Timestamps are Dates, so HOJE and converted date parameters are formatted here
			// instead of through toString.
			if(pValue instanceof Date){
				dateFormat.applyPattern("datetime".equals(pType)?DEFAULT_MASK_ddMMyyyyHHmmss:DEFAULT_MASK_ddMMyyyy);
				pValue = dateFormat.format(pValue);
			}
			return pValue!=null?pValue.toString():null;
		}
	}

	/**
	 * Same lookup as DefaultParameterReplacer, except that "$" names check the current
	 * rentabilidade sub-expression's values first.
	 */
	private class AnaliseRentabilidadeParameterReplacer implements ParameterReplacer {
		String acceptPrefixes;

		@Override
		public String onParameter(String pName, String prefix) throws Exception {
			Object pValue=null;
			String pType="";
			if(prefix.equals(":")){
				if(resolvedDetailParams!=null && resolvedDetailParams.containsKey(pName)){
					pValue = resolvedDetailParams.get(pName);
					pType = resolvedDetailParams.get(pName+"_TYPE").toString().toLowerCase() ;
				} else if(resolvedOnClickParams.containsKey(pName)){
					pValue = resolvedOnClickParams.get(pName);
					pType = resolvedOnClickParams.get(pName+"_TYPE").toString().toLowerCase();
				}else if(resolvedPromptParams.containsKey(pName)){
					pValue = resolvedPromptParams.get(pName);
					pType = resolvedPromptParams.get(pName+"_TYPE").toString().toLowerCase();
				}
				
			} else if(prefix.equals("$")){
				if(pName.startsWith("$")){ // variavel realmente global
					pValue = datawareHouse.getVariable(pName);
				} else if(anaRelResolvedUILocalVars.containsKey(pName)){
					pValue = anaRelResolvedUILocalVars.get(pName);
				} else if(resolvedUILocalVars.containsKey(pName)){
					pValue = resolvedUILocalVars.get(pName);
				}else if(resolvedLocalVars.containsKey(pName)){
					pValue = resolvedLocalVars.get(pName);
				}
			}
			if(pValue instanceof Date){
				dateFormat.applyPattern("datetime".equals(pType)?DEFAULT_MASK_ddMMyyyyHHmmss:DEFAULT_MASK_ddMMyyyy);
				pValue = dateFormat.format(pValue);
			}
			return pValue!=null?pValue.toString():null;
		}
		
	}

	/**
	 * Callback contract with the id of a grid and an action that receives its UI element.
	 */
	public interface GridExporterCallBack {
		String getGridId();
		void doCallBack(Element uiElement) throws Exception;
	}

	/**
	 * Turns on export mode for the grid with this id: other UI elements are skipped, the row limit
	 * is lifted and rows are streamed as an XLSX file through the service context.
	 */
	public void setGridExporterCallBack(String gridToExportXLS){
		this.gridToExportXLS = gridToExportXLS;
	}

	/**
	 * Resolves global BI variables by name, using each variable's most recent stored value, and
	 * caches results per name for the life of the resolver.
	 */
	private class DatawareHouse{
		NativeSql sql;
		/**
		 * Cached values include null for variables that exist but have no value, so those are not
		 * queried again.
		 */
		Map alreadyResolved = new HashMap();

		/**
		 * The query is built once and reused. It takes the row whose DTALTER is the latest for the
		 * variable; the LEFT JOIN keeps variables with no stored values.
		 */
		DatawareHouse() {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT VAR.NOMEVAR,VAR.TIPOSAIDA,VRE.VALOR");
			sql.appendSql(" FROM TMDVAR VAR");
			sql.appendSql(" LEFT JOIN TMDVRE VRE ON (VAR.CODVAR = VRE.CODVAR)");
			sql.appendSql(" WHERE");
			sql.appendSql(" VAR.NOMEVAR = :NOMEVAR AND");
			sql.appendSql(" (VRE.CODVAR IS NULL OR VRE.DTALTER = (");
			sql.appendSql("    SELECT MAX(VRE2.DTALTER) FROM TMDVRE VRE2 WHERE VRE2.CODVAR = VRE.CODVAR");
			sql.appendSql(" ))");
			// Statement reuse lets repeated lookups run on the same statement with a new NOMEVAR.
			sql.setReuseStatements(true);
		}

		/**
		 * Resolve variavel global com base no DW.
		 *
		 * @param name - Nome da variavel.
		 * @return o valor com tipo respeitado. No caso de data retorna um Timestamp.
		 */
		private Object getVariable(String name) throws Exception{
			ResultSet rset = null;
			try{
				// Cached by the name as given, while the query uses the uppercased name.
				if(alreadyResolved.containsKey(name)){
					return alreadyResolved.get(name);
				}

				sql.setNamedParameter("NOMEVAR", name.toUpperCase());
				rset = sql.executeQuery();

				Object result=null;
				if(rset.next()){
					String valor = StringUtils.getEmptyAsNull(rset.getString("VALOR"));
					if(valor != null){
						String tipo = rset.getString("TIPOSAIDA"); // D,R = data; F,I,H = numerico; S = texto
						// Type tests are substring checks against "D-R" and "F-I".
						if("D-R".indexOf(tipo) > -1){
							result =  new Timestamp(Long.valueOf(valor).longValue());
						} else {
							if("F-I".indexOf(tipo) > -1){
								result =  new BigDecimal(valor);
							} else {
								if("H".equals(tipo)){
									result = new BigDecimal(valor);
								} else { // tipo S e outros nao previstos
									if("S".equals(tipo)){
										result = valor;
									} else {
										throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05347", new Exception("Variável de BI com tipo não suportado: " + tipo));
									}
								}
							}
						}
					}
				} else {
					// A name with no TMDVAR row is an error rather than an empty value.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05346", new Exception("Variável de BI não encontrada: "+name));
				}

				// Only successful lookups reach the cache; errors are thrown before it.
				alreadyResolved.put(name, result);
				return result;
			} finally {
				if(rset != null) rset.close();
			}
		}
	}

	/**
	 * Abstrai o acesso ao elemento de UI que
	 * corresponde ao pacote de script.
	 */
	public class BSHEnv {
		/**
		 * Set by buildDataProviderFromBSH before a script runs, so uiElement() returns the current
		 * element there.
		 */
		public Element uiElement;

		/**
		 * Same precedence as the ":" lookup in DefaultParameterReplacer: detail, on-click, then
		 * prompt.
		 */
		public Object getParam(String name){
			if(resolvedDetailParams!=null && resolvedDetailParams.containsKey(name)){
				return resolvedDetailParams.get(name);
			} else	if(resolvedOnClickParams.containsKey(name)){
				return resolvedOnClickParams.get(name);
			} else if(resolvedPromptParams.containsKey(name)){
				return resolvedPromptParams.get(name);
			}
			return null;
		}

		/**
		 * Same precedence as the "$" lookup: global BI variable for names starting with "$", then
		 * element variables, then gadget variables.
		 */
		public Object getVar(String name) throws Exception{
			if(name.startsWith("$")){
				return datawareHouse.getVariable(name);
			} else if(resolvedUILocalVars.containsKey(name)){
				return resolvedUILocalVars.get(name);
			} else if(resolvedLocalVars.containsKey(name)){
				return resolvedLocalVars.get(name);
			}
			return null;
		}

		/**
		 * Writes into the gadget-level map, so later local-vars, queries and $ tokens see the
		 * value.
		 */
		public void setVar(String name, Object value) throws Exception{
			resolvedLocalVars.put(name, value);
		}
	}

	/**
	 * Strips the comment blocks tagged for one database: dialect code 0 removes the
	 * BI_ORACLE-tagged blocks and any other dialect the BI_SQLSERVER-tagged ones. The decision
	 * uses the resolver's own connection, not the connection the query runs on.
	 */
	private void removeCommentByBank(NativeSql sql) throws Exception{
		if(jdbc.getDialect() == 0){
			sql.removeSQLComment(COMMMENT_ORACLE);
		} else {
			sql.removeSQLComment(COMMMENT_SQLSERVER);
		}
	}
}
