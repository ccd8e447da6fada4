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

public class GadgetResolver {
    private boolean replaceTag;
    private Element gadgetElem = null;
    private JdbcWrapper jdbc;
    private JdbcWrapper translatedJdbc;
    private String gadgetTitle = null;
    private String specificDatasource;
    private SimpleDateFormat dateFormat = new SimpleDateFormat();
    private Calendar calendar = new GregorianCalendar();
    private Map selectINParamsDatasources;
    private Map multiListPromptParams;
    private Map resolvedPromptParams;
    private Map resolvedOnClickParams;
    private Map resolvedDetailParams;
    private Map resolvedLocalVars;
    private Map resolvedUILocalVars;
    private Map anaRelResolvedUILocalVars;
    private static Set knownUIElements = new HashSet<String>();
    private DecimalFormat decimalFormat;
    private DatawareHouse datawareHouse;
    private String gridToExportXLS;
    private String thisSessionID;
    private ServiceContext ctxxls;
    private boolean isEmbeddedGadGet;
    private boolean flexVersion;
    private boolean appMode;
    private boolean forceOldGrid;
    private boolean forceOldGridPrefLoaded;
    private String gadgetModule;
    /**
     * The flag 42 is CASE_INSENSITIVE (2) + MULTILINE (8) + DOTALL (32), so the text between the
     * two inCollection markers may span lines.
     */
    private static Pattern REGEX_COMMENT_IN_CLAUSE_BLOCK = Pattern.compile("\\/\\*inCollection\\*\\/\\s*(.*?)\\s*\\/\\*inCollection\\*\\/", 42);
    private static Pattern REGEX_IN_OR_NOT_IN_CLAUSE_BLOCK = Pattern.compile("(?:(?:not\\s+)?in\\s+(:\\S+[^\\s+|\\W]))", 42);
    private static Pattern REGEX_PARAMS = Pattern.compile("[:$]\\b[\\w\\.]+\\b", 42);
    /**
     * The flag 32 is DOTALL, so a font element's content may contain line breaks.
     */
    private static Pattern REGEX_FONT = Pattern.compile("(<font[^>]*>)(.*?)</font>", 32);
    private static Pattern REGEX_FONT_ATT = Pattern.compile("([\\w]+)=[\"']([^\"']+)[\"']");
    private static Pattern REGEX_LIST = Pattern.compile("@lista\\(([0-9,-A-Z]+)\\)", 2);
    private static Pattern REGEX_SPECIAL_PARAMS = Pattern.compile(":[@,#,\\$]\\b\\w+(\\.\\w+)?\\b", 42);
    private static Pattern REGEX_HEX_PATTERN_BACKGROUND = Pattern.compile("background-color:(#[A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})");
    private static Pattern REGEX_HEX_PATTERN_COLOR = Pattern.compile("[\\'|\\\"|\\s|;]+color:(#[A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})");
    private static Pattern REGEX_IMG_SRC = Pattern.compile("src:(\\w*)");
    private static String ACCUMULATED_SUFIX = "_ACC";
    private static String COMMMENT_ORACLE = "BI_ORACLE";
    private static String COMMMENT_SQLSERVER = "BI_SQLSERVER";
    private static String DEFAULT_MASK_CURRENCY = "###,###,##0.00";
    private static String DEFAULT_MASK_DECIMAL = "##0.00";
    private static String DEFAULT_MASK_INTEGER = "##0";
    private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";
    private static String DEFAULT_MASK_ddMMyyyyHHmm = "dd/MM/yyyy HH:mm";
    private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";
    /**
     * An empty system property is treated the same as an unset one, giving null.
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

    public GadgetResolver(Element gadgetElem, JdbcWrapper jdbc, String title) {
        // Defaults: no tag replacement, no specific datasource, not app mode.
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
        datawareHouse = new DatawareHouse();
        this.replaceTag = replaceTag;
        this.appMode = appMode;
        gadgetModule = XMLUtils.getAttributeAsString(gadgetElem, "__module__");
    }

    private boolean forceOldGrid() {
        if (!forceOldGridPrefLoaded) {
            NativeSql query = new NativeSql(jdbc);
            try {
                query.appendSql("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'USARGRADEANTIGA'");
                ResultSet rs = query.executeQuery();
                if (rs.next()) {
                    forceOldGrid = "S".equals(rs.getString(1));
                } else {
                    // When the key is missing, a row with LOGICO 'N' is inserted, and this call
                    // returns false.
                    PreparedStatement pstm = null;
                    pstm = jdbc.getConnection().prepareStatement("INSERT INTO TSIPAR(CHAVE, DESCRICAO, TIPO, CODUSU, LOGICO) VALUES ('USARGRADEANTIGA', 'Forçar uso da grade antiga nos aplicativos?', 'L', 0, 'N')");
                    pstm.executeUpdate();
                }
                rs.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                NativeSql.releaseResources(query);
                // Set in finally, so the preference is read at most once per resolver, even when
                // the query fails. After a failure the grid keeps the default false.
                forceOldGridPrefLoaded = true;
            }
        }
        return forceOldGrid;
    }

    public Element resolvePromptParamsExp(Element promptParamElem) throws Exception {
        thisSessionID = UIDGenerator.getNextID();
        selectINParamsDatasources.clear();
        try {
            for (Element promptParam : (List<Element>) promptParamElem.getChildren()) {
                Element expElem = promptParam.getChild("expression");
                if (expElem != null) {
                    // The expression is detached, so the returned element carries only the
                    // resolved parameter. Types other than SQL and BSH are dropped without error.
                    expElem = (Element) expElem.detach();
                    String expType = expElem.getAttributeValue("type");
                    if ("SQL".equalsIgnoreCase(expType)) {
                        String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
                        // A blank SQL expression is skipped, leaving the parameter as declared.
                        if (query != null) {
                            buildPromptParamFromSQL(query, promptParam, StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source")));
                        }
                    } else if ("BSH".equalsIgnoreCase(expType)) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05293", new Exception("Erro interno: 'parameter->expression[type]' ainda não suportado para o gadget '" + gadgetTitle + "': " + expType));
                    }
                }
            }
            return promptParamElem;
        } finally {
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
        JapeSession.SessionHandle hnd = null;
        Element result = new Element("resolved-gadget");
        ctxxls = ctx;

        // A negative NUGADGET marks an embedded gadget. A missing attribute reads as zero and
        // counts as not embedded.
        isEmbeddedGadGet = XMLUtils.getAttributeAsBigDecimalOrZero(reqElem, "NUGADGET").longValue() < 0;
        flexVersion = XMLUtils.getAttributeAsBoolean(reqElem, "FLEX-VERSION");

        // A fresh ID on each call keys this call's EXECMULTILIST rows. Clearing the map limits
        // cleanup to the datasources used in this call.
        thisSessionID = UIDGenerator.getNextID();
        selectINParamsDatasources.clear();
        try {
            hnd = JapeSession.open();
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
            Set<String> refreshDetails = processDetails(reqElem, level);
            processLocalVars();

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
            e.printStackTrace();
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05294", new MGEModelException("[Gadget " + gadgetTitle + "] " + e.getMessage()));
        } finally {
            // Cleanup runs on success, failure and cancellation. translatedJdbc is nulled so a
            // later call on this resolver opens its own session.
            cleanSelectINAuxTable();
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(translatedJdbc);
            translatedJdbc = null;
        }
        return result;
    }

    private void cleanSelectINAuxTable() throws Exception {
        String actualDsName = null;
        Set<Map.Entry<String, JdbcWrapper>> entries = selectINParamsDatasources.entrySet();
        for (Map.Entry<String, JdbcWrapper> entry : entries) {
            JdbcWrapper jdbcDelete = null;
            try {
                jdbcDelete = entry.getValue();
                jdbcDelete.openSession();
                actualDsName = entry.getValue().getDSJndiName();
                Connection conn = jdbcDelete.getConnection();
                Statement stm = conn.createStatement();
                // Only rows with this call's session ID are deleted, so concurrent calls sharing
                // the table are left alone.
                stm.executeUpdate("DELETE FROM EXECMULTILIST WHERE IDSESSAO = '" + thisSessionID + "'");
            } catch (Exception e) {
                // The first failing datasource aborts the loop, so the remaining datasources are
                // not cleaned in this call.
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
        Element args = new Element("args");
        for (Object argObj : uiElem.getChildren()) {
            Element arg = new Element("arg");
            // Every arg needs both id and type attributes, or reading getValue() fails.
            arg.setAttribute("id", ((Element) argObj).getAttribute("id").getValue());
            arg.setAttribute("type", ((Element) argObj).getAttribute("type").getValue());
            // The arg text stays empty unless a detail parameter with the same id was resolved.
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
            // Nested containers also reach this call. resolveUIElement ignores any name outside
            // knownUIElements, so they add nothing twice.
            resolveUIElement(result, uiElem, refreshDetails, usedUiID);
        }
    }

    private void resolveContainerElement(Element result, Element uiElem, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
        Element container = new Element("container");
        container.setAttribute("orientacao", uiElem.getAttributeValue("orientacao"));
        container.setAttribute("tamanhoRelativo", uiElem.getAttributeValue("tamanhoRelativo"));
        processContainer(uiElem, container, refreshDetails, usedUiID);
        result.addContent(container);
    }

    private void resolveUIElement(Element result, Element uiElem, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
        if (knownUIElements.contains(uiElem.getName())) {
            // A null set means render every element. Otherwise only elements whose id is listed
            // are rendered, as on a detail refresh.
            if (refreshDetails != null && !refreshDetails.contains(uiElem.getAttributeValue("id"))) {
                return;
            }
            Element resultUI = processUIElement(uiElem);
            if (resultUI != null) {
                String uiID = resultUI.getAttributeValue("id");
                // Ids must be unique across the whole level, including those inside containers,
                // because usedUiID is shared.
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
        String uiType = uiElem.getName();

        // When an export target is set, every other element returns null, and the caller skips it.
        if (gridToExportXLS != null && !gridToExportXLS.equals(uiElem.getAttributeValue("id"))) {
            return null;
        }
        // Reset for each element so local variables resolved for one component do not leak into
        // the next.
        resolvedUILocalVars = new HashMap();
        if (uiType.equalsIgnoreCase("simple-value")) {
            return processSimpleValue(uiElem);
        }
        if (uiType.equalsIgnoreCase("grid")) {
            String useNewGrid = uiElem.getAttributeValue("useNewGrid");
            // forceOldGrid() runs only in app mode because of short-circuiting, so the TSIPAR
            // lookup or insert happens only there. The new grid needs useNewGrid "S" or "true" in
            // any case, and no flex client.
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
        // Unreachable for names outside knownUIElements, because resolveUIElement filters them
        // first. A name added to that set needs a branch here.
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05297", new Exception("Tipo de UIElement desconhecido: " + uiType));
    }

    private Element processPivotTable(Element uiElem, String elementName) throws Exception {
        Element result = processGrid(uiElem, "pivot-table");
        // Only the first arg child is checked. updatingArgs is set when its id has no resolved
        // detail value yet.
        if (uiElem != null && uiElem.getChild("args") != null && uiElem.getChild("args").getChild("arg") != null) {
            List<Attribute> attrList = (List<Attribute>) uiElem.getChild("args").getChild("arg").getAttributes();
            if (attrList != null) {
                for (Attribute att : attrList) {
                    if ("id".equals(att.getName()) && !resolvedDetailParams.containsKey(att.getValue())) {
                        result.setAttribute("updatingArgs", "true");
                        break;
                    }
                }
            }
        }
        addInitialState(uiElem, result);
        return result;
    }

    private void addInitialState(Element uiElem, Element result) {
        JapeSession.SessionHandle hnd = null;
        Element initialElem = uiElem.getChild("initial");
        // When showDefaultView is true, the declared initial state wins and the user's stored
        // configuration is never read.
        if (initialElem != null && initialElem.getAttribute("showDefaultView") != null && "true".equalsIgnoreCase(initialElem.getAttributeValue("showDefaultView"))) {
            // A clone is added because a JDOM element can have only one parent, and the original
            // stays in the gadget definition.
            result.addContent((Element) initialElem.clone());
            return;
        }
        try {
            hnd = JapeSession.open();

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            // The stored configuration is per user and per pivot id, keyed by "GadgetPivotTable:"
            // plus the id, with type "T". For example, id pv1 gives "GadgetPivotTable:pv1".
            String chave = "GadgetPivotTable:" + uiElem.getAttributeValue("id");
            Object[] configPK = {chave, "T", AuthenticationInfo.getCurrent().getUserID()};
            DynamicVO confVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", configPK);
            Document config = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
            // The root is detached because the parsed document still owns it and it cannot be
            // added to another parent until released.
            result.addContent(config.detachRootElement());
        } catch (Exception e) {
            // Any failure, including a missing stored configuration, falls back to the declared
            // initial state. With no initial element, nothing is added.
            if (initialElem != null) {
                result.addContent((Element) initialElem.clone());
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

}
