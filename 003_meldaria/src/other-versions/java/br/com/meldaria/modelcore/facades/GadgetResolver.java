/*
 * Resolves one level of a dashboard gadget, given as a JDOM tree, into a "resolved-gadget" element
 * whose children hold query results and parameter-substituted text for charts, grids, pivot
 * tables, maps, simple values and HTML5 components. resolve first fills the prompt, on-click and
 * refresh-detail parameter maps and the gadget-level local variables, in that order, and only then
 * walks the level's children, because every SQL binding, BeanShell call and text substitution
 * reads those maps. Queries run through NativeSql on the default or a named data source;
 * environment values are bound as named parameters or spliced in as literals, and result sets
 * become row elements described by TupleMetadata. Placeholders in text that start with ':' or '$'
 * are swapped through a ParameterReplacer. When a GridExporterCallBack is set, only the matching
 * grid is resolved and exported.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dashboard.ConditionalFormatterRule;
import br.com.meldaria.modelcore.dashboard.CustomRule;
import br.com.meldaria.modelcore.dashboard.EmptyRule;
import br.com.meldaria.modelcore.dashboard.RangeRule;
import br.com.meldaria.modelcore.dashboard.RelationalOperator;
import br.com.meldaria.modelcore.dashboard.RelationalRule;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.GridXLSStructureFromDashImp;
import br.com.meldaria.modelcore.util.GridXLSUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;

public class GadgetResolver{

  /**
   * Letter codes for a field's "type" attribute. convertColumnValueToString tests the same letters
   * as literals, and completeTupleMetadata assigns UNKNOWN to result columns that no metadata
   * field declares.
   */
  private abstract interface UITypes{
    public static final String INTEGER = "I";
    public static final String STRING = "S";
    public static final String DECIMAL = "F";
    public static final String DATE = "D";
    public static final String DATE_TIME = "T";
    public static final String TIME = "H";
    public static final String CURRENCY = "C";
    public static final String UNKNOWN = "X";
  }

  /**
   * Callback used by replaceOcurrencesOnText. It receives the placeholder name without its first
   * character, and that character (":" or "$") as the prefix. A null return leaves the placeholder
   * in the text unless the caller asked for nullAsEmpty.
   */
  private interface ParameterReplacer  
  {
    public String onParameter( String parameterName, String prefix ) throws Exception;             
  }
  
  /**
   * When true, every string produced by replaceOcurrencesOnText also has its font tags rewritten
   * as span tags by replaceTagFontToSpan.
   */
  private boolean  replaceTag;
  private Element  gadgetElem;
  private JdbcWrapper  jdbc;
  private String  gadgetTitle;
  /**
   * When non-null, this overrides the data-source attribute in every query path that builds its
   * own statement: prompt lists, data providers, single-line expressions and single-value local
   * vars.
   */
  private String specificDatasource;  
  /**
   * One formatter is shared by many methods, and each of them applies its pattern just before
   * formatting or parsing, because another call may have changed it in between.
   */
  private SimpleDateFormat  dateFormat = new SimpleDateFormat();
  /**
   * Read only by buildLiteralParamValue, which loads a Date into it to test the hour and minute.
   */
  private Calendar  calendar = new GregorianCalendar();
  /**
   * Ids whose metadata starts with "multilist". convertParamValue adds them and
   * injectEnvParametersOnSQL reads them to expand the placeholder into an IN list. The set is
   * recreated by processPromptParameters, so that method must run before any other use of
   * convertParamValue.
   */
  private Set  multiListPromptParams;
  /**
   * Values keyed by prompt id, with ".INI"/".FIN" suffixes for date periods, plus an "<id>_TYPE"
   * entry per id and the fixed session keys added at the end of processPromptParameters.
   */
  private Map  resolvedPromptParams;
  /**
   * Filled by processOnClickParameters from the level path. Empty when no path or a single-level
   * path is requested.
   */
  private Map  resolvedOnClickParams;
  /**
   * Filled by processDetails from a refresh request. It is consulted first by both replacers and
   * by BSHEnv.getParam, so a detail value hides an on-click or prompt value with the same name.
   */
  private Map  resolvedDetailParams;
  /**
   * Gadget-level variables from the "local-vars" element, and also from BeanShell var(name, val)
   * calls. All of them are bound into every query by injectEnvParametersOnSQL.
   */
  private Map  resolvedLocalVars;
  /**
   * Recreated for each UI element in processUIElement, so values produced by one component's
   * expression never reach the next component.
   */
  private Map  resolvedUILocalVars;
  /**
   * Replaced for each of the five sections in processChartAnaliseRentabilidade and read first by
   * AnaliseRentabilidadeParameterReplacer.
   */
  private Map  anaRelResolvedUILocalVars;
  /**
   * resolveUIElement silently skips child names outside this set, which is why nested "container"
   * elements produce no UI output of their own.
   */
  private static Set  knownUIElements = new HashSet();
  /**
   * Shared number formatter whose pattern convertColumnValueToString reapplies on each call.
   */
  private DecimalFormat  decimalFormat = new DecimalFormat();
  /**
   * Created in the constructor, so its prepared statement uses the jdbc wrapper passed in there.
   * Its cache lives as long as this resolver.
   */
  private DatawareHouse  datawareHouse;
  private GridExporterCallBack gridExporterCallBack;
  /**
   * Context saved by resolve so that fillDataProviderTable can hand it to GridXLSUtils.buildXLS
   * when a grid is being exported.
   */
  private ServiceContext ctxxls;
  /**
   * Matches a ':' or '$' followed by word characters and dots, for example ":CODEMP",
   * ":PERIODO.INI" or "$TOTAL". The dots let suffixed prompt ids match as one name.
   */
  private static Pattern  REGEX_PARAMS;
  /**
   * Group 1 is the opening font tag with its attributes, and group 2 is the inner text up to the
   * first closing tag.
   */
  private static Pattern  REGEX_FONT;
  /**
   * Captures name="value" or name='value' pairs inside an opening tag. Group 1 is the name and
   * group 2 is the value.
   */
  private static Pattern  REGEX_FONT_ATT; 
  private static Pattern  REGEX_LIST;  
  private static Pattern  REGEX_SPECIAL_PARAMS;

  static
  {
    knownUIElements.add( "chart" );
    knownUIElements.add( "grid" );
    knownUIElements.add( "pivot-table" );
    knownUIElements.add( "simple-value" );    
    knownUIElements.add( "geomap" );    
    knownUIElements.add( "geochart" );    
    knownUIElements.add( "tree-map" );
    knownUIElements.add( "html5component" );
  }

  static
  {
    REGEX_PARAMS = Pattern.compile( "[:$]\\b[\\w\\.]+\\b", 42 );
    REGEX_FONT = Pattern.compile( "(<font[^>]*>)(.*?)</font>", 32 );
    REGEX_FONT_ATT = Pattern.compile( "([\\w]+)=[\"']([^\"']+)[\"']" );

    REGEX_LIST = Pattern.compile( "@lista\\(([0-9,-A-Z]+)\\)", 2 );
    REGEX_SPECIAL_PARAMS = Pattern.compile( ":[@,#]\\b\\w+(\\.\\w+)?\\b", 42 );
  }
  
  /**
   * Appended to a serie field that is marked accumulated, and to the name of the cloned metadata
   * field that carries its running total.
   */
  private static String ACCUMULATED_SUFIX = "_ACC";
  
  /**
   * Passed to removeSQLComment when the resolver's dialect is 0; the SQL Server marker below is
   * used for any other dialect.
   */
  private static String COMMMENT_ORACLE = "BI_ORACLE";

  private static String COMMMENT_SQLSERVER = "BI_SQLSERVER";

  /**
   * Default DecimalFormat pattern for "C" columns that have no mask.
   */
  private static String DEFAULT_MASK_CURRENCY = "###,###,##0.00";

  private static String DEFAULT_MASK_DECIMAL = "##0.00";

  private static String DEFAULT_MASK_INTEGER = "##0";

  /**
   * Used for date columns without a mask, for parsing date parameters, and for dates shown through
   * the parameter replacers.
   */
  private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";

  private static String DEFAULT_MASK_ddMMyyyyHHmm = "dd/MM/yyyy HH:mm";

  /**
   * Full timestamp pattern used when writing date cells into grid rows and BeanShell rows.
   */
  private static String DEFAULT_MASK_ddMMyyyyHHmmss = "dd/MM/yyyy HH:mm:ss";

  /**
   * Builds a resolver with no data-source override.
   */
  public GadgetResolver( Element gadgetElem, JdbcWrapper jdbc, String title, boolean replaceTag ){
    this(gadgetElem, jdbc, title, null, replaceTag);
  }
  
  /**
   * Builds a resolver with no data-source override and with font tags left unchanged.
   */
  public GadgetResolver( Element gadgetElem, JdbcWrapper jdbc, String title ){
    this( gadgetElem, jdbc, title, false );
  }

  /**
   * Main constructor. jdbc must already be usable here, because DatawareHouse builds its statement
   * on it right away.
   */
  public GadgetResolver( Element gadgetElem, JdbcWrapper jdbc, String title, String specificDatasource, boolean replaceTag ){
    this.gadgetElem = gadgetElem;
    this.jdbc = jdbc;
    gadgetTitle = title;
    this.specificDatasource = specificDatasource;
    datawareHouse = new DatawareHouse();
    this.replaceTag = replaceTag;
  }

  /**
   * Runs the "expression" of each declared prompt parameter and returns the same element, changed
   * in place. Each expression is detached, so the returned tree no longer holds the query. For
   * SQL, one "item" child per row is appended to the parameter. BSH throws, and any other type is
   * dropped without error.
   */
  public Element resolvePromptParamsExp( Element promptParamElem )
    throws Exception
  {
    List promptParamsList = promptParamElem.getChildren();
    for( Iterator ite = promptParamsList.iterator(); ite.hasNext(); )
    {
      Element promptParam = (Element)ite.next();
      Element expElem = promptParam.getChild( "expression" );
      if( expElem != null )
      {
        expElem = (Element)expElem.detach();

        String expType = expElem.getAttributeValue( "type" );
        if( "SQL".equalsIgnoreCase( expType ) )
        {
          String query = StringUtils.getEmptyAsNull( expElem.getTextTrim() );
          if( query != null ){
            buildPromptParamFromSQL(query,promptParam,StringUtils.getEmptyAsNull( expElem.getAttributeValue( "data-source" ) ));
          }
        }
        else if( "BSH".equalsIgnoreCase( expType ) )
          throw new Exception( new StringBuilder().append( "Erro interno: 'parameter->expression[type]' ainda não suportado para o gadget '" ).append( gadgetTitle ).append( "': " ).append( expType ).toString() );
      }
    }

    return promptParamElem;
  }

  /**
   * Resolves one level of the gadget and returns the assembled element. The parameter and variable
   * maps are rebuilt on each call, so values from a previous call never carry over.
   */
  public Element resolve( final Element reqElem, final String levelID, final String levelPath, final ServiceContext ctx )
    throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    Element result = new Element("resolved-gadget");
    ctxxls = ctx;
    try{

      hnd = JapeSession.open();      
      // Picks the first "level" element anywhere under the gadget whose id equals levelID. A
      // missing id throws before any query runs.
      Element level = XMLUtils.SimpleXPath.selectSingleNode( this.gadgetElem, "//level", new XMLUtils.SimpleXPath.Filter(){
        public boolean accept( Element elem ){
          String id = XMLUtils.getAttributeAsString( elem, "id" );
          if( id != null && id.equals( levelID ) )
            return true;

          return false;
        }
      });

      if( level == null )
        throw new MGEModelException( new StringBuilder().append( "Erro interno: Não foi encontrado um elemento 'level' com o ID " ).append( levelID ).append( " para o gadget '" ).append( this.gadgetTitle ).toString() );

      // Prompt parameters go first because they recreate multiListPromptParams, which
      // convertParamValue fills while the on-click and detail parameters are resolved next.
      processPromptParameters( reqElem );
      processOnClickParameters( reqElem, level, levelPath );

      // Null means no refresh request, so every known UI element is resolved. A set limits
      // resolution to the listed detail ids.
      Set refreshDetails = processDetails( reqElem, level );      

      // Local vars are resolved after all parameter maps exist, because their SQL is bound through
      // injectEnvParametersOnSQL, which reads every map.
      processLocalVars();

      // Shared across containers and top-level elements, so an id repeated anywhere in the level
      // is rejected.
      Set usedUiID = new HashSet();

      for( Iterator ite = level.getChildren().iterator(); ite.hasNext(); ){
        Element uiElem = (Element)ite.next();
        if("container".equals(uiElem.getName())){
          resolveContainerElement(result, uiElem, refreshDetails, usedUiID);
        } else if("args".equals(uiElem.getName())) {
          resolveArgsElement(result, uiElem, refreshDetails, usedUiID);
        } else {
          resolveUIElement(result, uiElem, refreshDetails, usedUiID);
        }
      }

    } catch(ServiceCanceledException ignore){
      //Thrown after the grid export callback to stop resolving the remaining elements.
    } catch(Exception e){
      e.printStackTrace();
      // Other failures are rethrown with the gadget title prefixed to the message. Only the
      // message text is carried into the new exception.
      throw new MGEModelException( new StringBuilder().append( "[Gadget " ).append( this.gadgetTitle ).append( "] " ).append( e.getMessage() ).toString() );
    } finally{
      JapeSession.close( hnd );
    }

    return result;
  }

  /**
   * Copies each child's id and type into an "arg" element. Each child must have both attributes.
   * Its text comes from resolvedDetailParams when a value exists under that id, and stays empty
   * otherwise.
   */
  private void resolveArgsElement(Element result, Element uiElem, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
    Element args = new Element("args");

    for (Iterator it = uiElem.getChildren().iterator(); it.hasNext();) {
      Element argObj = (Element) it.next();
      Element arg = new Element("arg");
      arg.setAttribute("id", argObj.getAttribute("id").getValue());
      arg.setAttribute("type", argObj.getAttribute("type").getValue());

      if(resolvedDetailParams != null && resolvedDetailParams.size() > 0) {
        Object value = resolvedDetailParams.get(argObj.getAttribute("id").getValue());
        if (value != null) {
          arg.setText(value.toString());
        }
      }
      args.addContent(arg);
    }
    result.addContent(args);
  }

  /**
   * Walks a container's children. A nested container becomes a new container element that keeps
   * orientation and relative size and is filled recursively. Each child is also passed to
   * resolveUIElement, which ignores non-UI names, so resolved components land inside the container
   * element that holds them.
   */
  private void processContainer(Element uiElement, Element result, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
    for( Iterator ite = uiElement.getChildren().iterator(); ite.hasNext(); ){
      Element uiElem = (Element)ite.next();
      if("container".equals(uiElem.getName())){
        Element container = new Element("container");
        container.setAttribute("orientacao", uiElem.getAttributeValue("orientacao"));
        container.setAttribute("tamanhoRelativo", uiElem.getAttributeValue("tamanhoRelativo"));
        processContainer(uiElem, container, refreshDetails, usedUiID);
        result.addContent(container);
      }
      resolveUIElement(result, uiElem, refreshDetails, usedUiID);
    }
  }

  /**
   * Builds the top-level container element and fills it through processContainer before appending
   * it to the result.
   */
  private void resolveContainerElement(Element result, Element uiElem, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
    Element container = new Element("container");
    container.setAttribute("orientacao", uiElem.getAttributeValue("orientacao"));
    container.setAttribute("tamanhoRelativo", uiElem.getAttributeValue("tamanhoRelativo"));
    processContainer(uiElem, container, refreshDetails, usedUiID);
    result.addContent(container);
  }

  /**
   * Adds a resolved component only when its name is known and it is either wanted by the refresh
   * request or no refresh was requested. A duplicate output id throws.
   */
  private void resolveUIElement(Element result, Element uiElem, Set<String> refreshDetails, Set<String> usedUiID) throws Exception {
    if( knownUIElements.contains( uiElem.getName() ) ){
      if( refreshDetails == null || refreshDetails.contains( uiElem.getAttributeValue( "id" ) ) ){
        Element resultUI = processUIElement( uiElem );
        if( resultUI != null ){
          String uiID = resultUI.getAttributeValue( "id" );
          if( usedUiID.contains( uiID ) )
            throw new IllegalStateException( new StringBuilder().append( "Não é possível apresentar o Gadget '" ).append( this.gadgetTitle ).append( "' pois ele possui um componente com o ID '" ).append( uiID ).append( "' duplicado." ).toString() );

          usedUiID.add( uiID );

          result.addContent( resultUI );
        }
      }
    }
  }
  
  /**
   * Dispatches on the element name. resolvedUILocalVars is recreated here, so "$" placeholders see
   * only this component's expression values on top of the gadget's local vars.
   */
  private Element processUIElement( Element uiElem )
    throws Exception
  {
    String uiType = uiElem.getName();

    // During an export, every element other than the target grid is skipped, and null tells
    // resolveUIElement to add nothing.
    if (gridExporterCallBack != null && !gridExporterCallBack.getGridId().equals(uiElem.getAttributeValue("id")))
          return null;

    resolvedUILocalVars = new HashMap();

    if( uiType.equalsIgnoreCase( "simple-value" ) ){
      return processSimpleValue( uiElem );
    } else
    if( uiType.equalsIgnoreCase( "grid" ) ){
      Element gridElement = null;
      if (gridExporterCallBack != null) {
        if (gridExporterCallBack.getGridId().equals(uiElem.getAttributeValue("id"))) {
          // The exported grid is handed to the callback, and the exception then stops the whole
          // level. resolve catches it and returns whatever was added before.
          gridExporterCallBack.doCallBack(processGrid((Element)uiElem, "grid"));
          throw new ServiceCanceledException();
        }
      } else {
          gridElement = processGrid( (Element)uiElem, "grid" );
      }

      return gridElement;
    } else
    if( uiType.equalsIgnoreCase( "pivot-table" ) )
      return processPivotTable( uiElem, "pivot-table" );
    else
    if( uiType.equalsIgnoreCase( "geomap" ) )
      return processGeomap( uiElem );
    else
    if( uiType.equalsIgnoreCase( "geochart" ) )
      return processGeochart( uiElem );
    else
    if( uiType.equalsIgnoreCase( "chart" ) ){
      return processChart( uiElem );
    } else
    if( uiType.equalsIgnoreCase( "tree-map" ) ){
      return processTreeMap( uiElem );
    }else
    if( uiType.equalsIgnoreCase( "html5component" ) ){
      return processHtml5Component( uiElem );
    }else{
      throw new Exception( new StringBuilder().append( "Tipo de UIElement desconhecido: " ).append( uiType ).toString() );
    }
  }  

  /**
   * A pivot table is resolved like a grid, but under the name "pivot-table". That name makes the
   * data provider emit array text and switches off the row limit.
   */
  private Element processPivotTable( Element uiElem, String elementName )
    throws Exception
  {
    Element result = processGrid( uiElem, "pivot-table" );

    addInitialState( uiElem, result );

    return result;
  }

  // Uses the user's saved pivot configuration; falls back to the "initial" element.
  private void addInitialState( Element uiElem, Element result ){
      JapeSession.SessionHandle hnd = null;
      try{
          hnd = JapeSession.open();
          EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
          String chave = new StringBuilder().append( "GadgetPivotTable:" ).append( uiElem.getAttributeValue( "id" ) ).toString();
          Object[] configPK = new Object[]{ chave, "T", AuthenticationInfo.getCurrent().getUserID() };
          DynamicVO confVO = (DynamicVO)dwf.findEntityByPrimaryKeyAsVO( "ConfiguracaoRecurso", configPK );
          Document config = XMLUtils.buildDocumentFromString( new String( (char[])confVO.getProperty( "CONFIG" ) ) );
          result.addContent( config.detachRootElement() );
      } catch(Exception e){
          Element initialElem = uiElem.getChild( "initial" );
          if( initialElem != null )
        	  result.addContent((Element)initialElem.clone());

          return;
      }
      finally{
          JapeSession.close( hnd );
      }      
  }

  /**
   * Builds the grid or pivot element from the gadget's metadata, expression, events and title. The
   * gadget definition must contain an expression child.
   */
  private Element processGrid( Element uiElem, String elementName )
    throws Exception
  {
    Element metadataElem = uiElem.getChild( "metadata" );
    if( metadataElem == null )
      throw new Exception("Erro interno: O gadget não foi configurado, por favor, configure e solicite a visualização novamente. (Elemento 'grid->metadata')");

    // Cloned so that the definition keeps its original metadata while the copy is attached to the
    // output.
    metadataElem = (Element)metadataElem.clone();

    TupleMetadata md = buildTupleMetadata( metadataElem );

    buildXSLMetadata( metadataElem );

    Element expElem = uiElem.getChild( "expression" );   
    String expType = expElem.getAttributeValue( "type" );

    Element result = new Element( elementName );
    result.setAttribute( "id", uiElem.getAttributeValue( "id" ) );
    if( uiElem.getAttributeValue("nroColuna") != null )
      result.setAttribute("nroColuna", uiElem.getAttributeValue("nroColuna") );

    if( uiElem.getAttributeValue("tamTexto") != null )
      result.setAttribute("tamTexto", uiElem.getAttributeValue("tamTexto"));

    if( uiElem.getAttributeValue("entityName") != null )
      result.setAttribute("entityName", uiElem.getAttributeValue("entityName"));

    if( uiElem.getAttributeValue("multiplaSelecao") != null )
      result.setAttribute("multiplaSelecao", uiElem.getAttributeValue("multiplaSelecao"));

    Element dataProviderElem = new Element( "data-provider" );

    // The output order is metadata, data-provider, then on-click, launcher and refresh-details,
    // with the title added last.
    result.addContent( metadataElem );
    result.addContent(dataProviderElem);        

    Element onClickElem = uiElem.getChild( "on-click" );
    DefaultParameterReplacer replacer = new DefaultParameterReplacer();
    if( onClickElem != null )
      result.addContent( generateOnClickElement( onClickElem, replacer ) );

    Element onClickLauncherElem = uiElem.getChild( "on-click-launcher" );
    if( onClickLauncherElem != null )
      result.addContent( generateOnClickLauncherElement( onClickLauncherElem, replacer ) );

    Element refreshDetailsElem = uiElem.getChild( "refresh-details" );
    if( refreshDetailsElem != null )
      result.addContent( generateRefreshDetailsElement( refreshDetailsElem, replacer ) );

      // Only SQL and BSH expressions are accepted for grids. A blank SQL text leaves the data
      // provider empty.
      if( "SQL".equalsIgnoreCase( expType ) ){
      String query = StringUtils.getEmptyAsNull( expElem.getTextTrim() );
      if( query != null ) {
        // The configured limit applies only to plain grids that are not being exported. With a
        // limit of 500, buildDataProviderFromSQL asks the driver for 501 rows, and the 501st row
        // marks the result as "limited".
        int maxRows = !"pivot-table".equals(elementName) && gridExporterCallBack == null ? MGECoreParameter.getParameterAsInt("mge.limite.linhas.dashboard") : 0;
        buildDataProviderFromSQL(query, dataProviderElem, md, StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source")), elementName, maxRows);
      }
    }
    else if( "BSH".equalsIgnoreCase( expType ) ){
      Element metaDataBsh = buildDataProviderFromBSH( expElem, dataProviderElem, uiElem );
      metadataElem.setContent( metaDataBsh.detach() );
    }
    else{
      throw new Exception( new StringBuilder().append( "Erro interno: 'grid->expression[type]' desconhecido para o gadget '" ).append( gadgetTitle ).append( "': " ).append( expType ).toString() );
    }

    Element title = generateTitleElement( uiElem, replacer );
    if( title != null )
      result.addContent( title );

    return result;
  }

  /**
   * Builds a column descriptor from a metadata field, with a fixed width of 150, right alignment
   * and the given index. Currency type "C" is reported as "F".
   */
  private Element buildDataColumn(final Element col, final int columnIndex){
    Element columnElem = new Element( "column" );
    columnElem.setAttribute( "index", String.valueOf( columnIndex ) );
    columnElem.setAttribute( "label", col.getAttributeValue( "label" ) );
    columnElem.setAttribute( "width", String.valueOf( 150 ) );
    columnElem.setAttribute( "align", "right" );
    columnElem.setAttribute( "id", col.getAttributeValue( "name" ) );
    columnElem.setAttribute( "type", "C".equalsIgnoreCase( col.getAttributeValue( "type" ) ) ? "F" : col.getAttributeValue( "type" ) );
    return columnElem;
  }

  /**
   * Fills a prompt parameter's choices. The query must expose VALUE and LABEL columns, and a null
   * in either becomes an empty attribute. Unlike data-provider queries, no environment parameters
   * are bound here.
   */
  private void buildPromptParamFromSQL( String query, Element paramElem, String dsName )
    throws Exception
  {
    NativeSql sql = null;
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper otherJdbc = null;
    try
    {
      hnd = JapeSession.open();
      hnd.setReuseJDBCConnection( false );
      
      if(this.specificDatasource != null) {
    	  dsName = this.specificDatasource;
      }
      
      // A non-default source gets its own wrapper, closed in finally. For the default source it
      // stays null, which closeSession receives as well.
      if(DataSourceDescriptor.isDefaultDs(dsName)) {
    	  sql = new NativeSql(jdbc);
      } else {
    	  otherJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
    	  sql = new NativeSql(otherJdbc);
      }
      
      sql.appendSql( query );
      removeCommentByBank( sql );
      ResultSet rset = sql.executeQuery();
      while( rset.next() ) {
        Element item = new Element( "item" );       

        Object value = rset.getObject( "VALUE" );
        Object label = rset.getObject( "LABEL" );

        String valueAsString = value != null ? value.toString() : "";
        String labelAsString = label != null ? label.toString() : "";

        item.setAttribute( "value", valueAsString );
        item.setAttribute( "label", labelAsString );

        paramElem.addContent( item );
      }
    }
    finally
    {
      NativeSql.releaseResources( sql );
      JapeSession.close( hnd );
      JdbcWrapper.closeSession(otherJdbc);
    }
  }

  /**
   * Convenience overload with no prebuilt statement and no row limit.
   */
  private void buildDataProviderFromSQL( String query, Element dataProviderElem, TupleMetadata md, String dsName )
          throws Exception
  {
    buildDataProviderFromSQL(query, dataProviderElem, md, dsName, null, null);
  }

  /**
   * Used by processGrid to pass the element name and the row limit; 0 means no limit.
   */
  private void buildDataProviderFromSQL( String query, Element dataProviderElem, TupleMetadata md, String dsName, String elementName, int maxRows )
    throws Exception
  {
      buildDataProviderFromSQL(query, dataProviderElem, md, dsName, null, elementName, maxRows);
  }

  /**
   * Used for a NativeSql returned by BeanShell. In that case query and dsName are ignored.
   */
  private void buildDataProviderFromSQL( String query, Element dataProviderElem, TupleMetadata md, String dsName, NativeSql sql )
    throws Exception
  {
    buildDataProviderFromSQL(query, dataProviderElem, md, dsName, sql, null);
  }

  private void buildDataProviderFromSQL( String query, Element dataProviderElem, TupleMetadata md, String dsName, NativeSql sql, String elementName )
    throws Exception
  {
      buildDataProviderFromSQL(query, dataProviderElem, md, dsName, sql, elementName, 0);
  }

  /**
   * Runs the query and fills the data provider. The statement is prepared in a fixed order:
   * optional build, null-filling of named parameters, row limit, environment binding, dialect
   * comment removal, and then execution.
   */
  private void buildDataProviderFromSQL( String query, Element dataProviderElem, TupleMetadata md, String dsName, NativeSql sql, String elementName, int maxRows )
    throws Exception
  {
      JapeSession.SessionHandle hnd = null;
      JdbcWrapper otherJdbc = null;
      try {
          hnd = JapeSession.open();
          hnd.setReuseJDBCConnection(false);

          // A prebuilt statement from BeanShell keeps its own SQL and connection, so the
          // data-source override applies only here.
          if(sql == null) {
              if (this.specificDatasource != null) {
                  dsName = this.specificDatasource;
              }
              if (DataSourceDescriptor.isDefaultDs(dsName)) {
                  sql = new NativeSql(jdbc);
              } else {
                  otherJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
                  sql = new NativeSql(otherJdbc);

              }
              sql.appendSql(query);
          }
          sql.setFillNamedParametersWithNull(true);
          if(maxRows > 0) {
            // One extra row is requested so that fillDataProviderTable can tell a result that
            // fills the limit from one that exceeds it.
            maxRows++;
            sql.setMaxRows(maxRows);
          }
          injectEnvParametersOnSQL(sql);
          removeCommentByBank(sql);
          ResultSet rset = sql.executeQuery();
          // Adds class types and result indexes to the metadata before any row is read. Result
          // columns that no field declares are appended as unknown.
          completeTupleMetadata(rset.getMetaData(), md);
          if("pivot-table".equals(elementName)) {
              fillDataProviderPivotTable(rset, dataProviderElem, md);
          }
          else {
              fillDataProviderTable(rset, dataProviderElem, md, maxRows);
          }
      } finally {
          NativeSql.releaseResources(sql);
          JapeSession.close(hnd);
          JdbcWrapper.closeSession(otherJdbc);
    }
  }

    /**
     * Writes one "row" element per result row, with one child per metadata column, and a
     * "rowFormatter" after it when any column has conditional formatters. The maxRows received
     * here already includes the extra row.
     */
    private void fillDataProviderTable(ResultSet rset, Element dataProviderElem, TupleMetadata md, int maxRows) throws Exception {
        int size = 0;
        GridXLSStructureFromDashImp structure = new GridXLSStructureFromDashImp();
        List<GridXLSUtils.Coluna> colunas = structure.getColunasMD(md);
        List<GridXLSUtils.Linha> linhas = new ArrayList<GridXLSUtils.Linha>();
        while( rset.next() ) {
            // The counter is raised before the row is written. With 501 requested, the 501st row
            // stops the loop and "limited" is set to 500.
            if(maxRows > 0 && maxRows == ++size){
                dataProviderElem.setAttribute("limited", String.valueOf(maxRows-1));
                break;
            }
            Element row = new Element( "row" );
            Element rowFormatter = null;
            if(md.useCustomFormatter()){
                rowFormatter = new Element( "rowFormatter" );
            }
            for( Iterator ite2 = md.columns.iterator(); ite2.hasNext(); )
            {
                TupleColumnMetadata col = (TupleColumnMetadata)ite2.next();

                EscapedCharsElement colElem = new EscapedCharsElement( col.normalizedName );

                // Accumulated columns read the source column and add it to a running total kept on
                // the column metadata. Source values 10, null, 5 give 10, an empty cell, and 15. A
                // non-numeric source leaves the column out of the row entirely.
                if( col.accumulatedFrom != null )
                {
                    TupleColumnMetadata accFrom = (TupleColumnMetadata)md.columnsByNormalizedName.get( col.accumulatedFrom );
                    if( !Number.class.isAssignableFrom( accFrom.classType ) )
                        continue;

                    BigDecimal v = rset.getBigDecimal( accFrom.columnIndex );
                    if( v != null )
                    {
                        if( col.accumulatedValue == null )
                            col.accumulatedValue = BigDecimal.ZERO;

                        col.accumulatedValue = col.accumulatedValue.add( v );

                        colElem.addContent( col.accumulatedValue.toString() );
                    }
                }
                else
                if( col.classType == null )
                    throw new IllegalStateException( new StringBuilder().append( "Não foi possível encontrar a coluna '" ).append( col.label ).append( "', definida em 'level->[componente]->metadata->field@name(" ).append( col.normalizedName ).append( ")', na expressão 'level->[componente]->expression'." ).toString() );
                else if( Date.class.isAssignableFrom( col.classType ) )
                {
                    Timestamp t = rset.getTimestamp( col.columnIndex );
                    if( t != null )
                    {
                        dateFormat.applyPattern( DEFAULT_MASK_ddMMyyyyHHmmss );
                        colElem.setText( dateFormat.format( t ) );
                    }
                }
                else
                if( Clob.class.isAssignableFrom( col.classType ) )
                {
                    // CLOB text is read line by line and rejoined with "\n", without a trailing
                    // newline.
                    Clob c = (Clob)rset.getObject( col.columnIndex );
                    if( c != null )
                    {
                        BufferedReader reader = new BufferedReader( c.getCharacterStream() );

                        StringBuffer buf = new StringBuffer();

                        String linha = reader.readLine();
                        while( linha != null )
                        {
                            buf.append( linha );
                            linha = reader.readLine();
                            if( linha != null )
                                buf.append( "\n" );
                        }

                        colElem.addContent( buf.toString() );
                    }
                }
                else
                {
                    Object o = rset.getObject( col.columnIndex );
                    if( o != null ){
                        colElem.addContent( o.toString() );
                    }
                }

                row.addContent( colElem );

                // The formatter receives the raw cell value and the whole result set. Only columns
                // whose rules match get an entry in rowFormatter.
                if(col.useCustomFormatter){
                    String format = col.conditionalFormatter.eval(rset.getObject(col.columnIndex), rset);
                    if(format != null) {
                        Element formatterCol = new Element(col.normalizedName);
                        formatterCol.addContent(format);
                        rowFormatter.addContent(formatterCol);
                    }
                }
            }

            dataProviderElem.addContent( row );

            if(rowFormatter != null) {
                dataProviderElem.addContent(rowFormatter);
            }
        }

        // For an export, the row elements just built are reread and each cell becomes c1..cN in
        // metadata order. GridXLSUtils then builds the spreadsheet with the context saved by
        // resolve.
        if (gridExporterCallBack != null) {

            Element rowsElements = new Element("rows");
            for (Iterator<?> ite1 = dataProviderElem.getChildren("row").iterator(); ite1.hasNext();) {
                Element fieldElem = (Element) ite1.next();
                Element rowsElem = new Element("row");
                int rowsIndex = 1;
                for (final Iterator<?> ite3 = md.columns.iterator(); ite3.hasNext();) {
                    TupleColumnMetadata col = (TupleColumnMetadata) ite3.next();
                    rowsElem.addContent(buildDataRow(col, rowsIndex, fieldElem));
                    rowsIndex++;
                }
                rowsElements.addContent(rowsElem);
            }
            linhas.addAll(structure.getLinhas(rowsElements, colunas, false));

            GridXLSUtils.buildXLS(ctxxls, colunas, linhas, gadgetTitle);
        }
    }

    /**
     * Copies one cell, read by the column's name from a built row, into a CDATA element wrapped in
     * "c<index>". A backslash is replaced first, so "A\B" is written as "A{*}B".
     */
    private Element buildDataRow(final TupleColumnMetadata col, final int columnIndex, Element linha){
        String value = linha.getChildText(col.normalizedName);
        if(value != null && value.indexOf("\\") > -1) {
            value = value.replace("\\", "{*}");
        }
        Element returnElem = new Element("c" + columnIndex);
        returnElem.addContent(XMLUtils.buildCDATAElement(col.normalizedName, value));
        return returnElem;
    }

    /**
     * Serializes the rows into one text node as comma-separated bracket arrays. For example, a
     * date, 12.5 and Ab"c give [new Date(millis),12.5,"Ab\"c"]. Nulls become "" and newlines in
     * plain values become spaces. Columns follow metadata order, then any extra result columns.
     */
    private void fillDataProviderPivotTable(ResultSet rset, Element dataProviderElem, TupleMetadata md) throws Exception {
        Element element = new Element("cdata");
        StringBuilder rows = new StringBuilder();
        boolean firstCommaFlag = false;
        while( rset.next() ){
            if(firstCommaFlag) {
                rows.append(",");
            }else {
                firstCommaFlag = true;
            }
            rows.append("[");
            for( Iterator ite2 = md.columns.iterator(); ite2.hasNext(); ){
                TupleColumnMetadata col = (TupleColumnMetadata)ite2.next();
                if( Date.class.isAssignableFrom( col.classType ) ) {
                    Date date = rset.getDate(col.columnIndex);
                    if(date != null) {
                        rows.append("new Date(").append(date.getTime()).append(")");
                    }
                    else {
                        rows.append("\"\"");
                    }
                }else if( Number.class.isAssignableFrom( col.classType ) ) {
                    BigDecimal v = rset.getBigDecimal(col.columnIndex);
                    if (v != null) {
                        rows.append(v.toString());
                    }
                    else {
                        rows.append("\"\"");
                    }
                }else if( Clob.class.isAssignableFrom( col.classType ) ) {
                    Clob c = (Clob) rset.getObject(col.columnIndex);
                    if (c != null) {
                        // Here, unlike the grid path, CLOB lines are joined with no separator, and
                        // only double quotes are escaped.
                        BufferedReader reader = new BufferedReader(c.getCharacterStream());

                        StringBuffer buf = new StringBuffer();

                        String linha = reader.readLine();
                        while (linha != null) {
                            buf.append(linha);
                            linha = reader.readLine();
                        }
                        rows.append("\"").append(buf.toString().replace("\"", "\\\"")).append("\"");
                    }
                    else {
                        rows.append("\"\"");
                    }
                }
                else {
                    Object o = rset.getObject( col.columnIndex );
                    if(o != null) {
                        rows.append("\"").append(o.toString().replace("\"", "\\\"")
                                .replace("\n", " ").replace("\r", " ")).append("\"");
                    }
                    else {
                        rows.append("\"\"");
                    }
                }

                if(ite2.hasNext()) {
                    rows.append(",");
                }
            }
            rows.append("]");
        }
        element.addContent(rows.toString());
        dataProviderElem.addContent(element);
    }

    /**
     * Chooses the chart handler by the required "type" attribute. Types are matched as substrings
     * of the listed text, so "pizza" or "line" reach processCharts and anything not contained in
     * either string throws.
     */
    private Element processChart( Element uiElem )
    throws Exception
  {
    String chartType = XMLUtils.getRequiredAttributeAsString( uiElem, "type" );
    
    if("analise-rentabilidade".equalsIgnoreCase( chartType ))
      return processChartAnaliseRentabilidade(uiElem);
    else if ("gauge".indexOf( chartType ) > -1)
      return processChartGauge( uiElem );
    else if ("bar;column;line;pizza;donut;funnel;area;bubble;scatter;radar".indexOf( chartType) > -1)
        return processCharts(uiElem);
    else    
      throw new Exception( new StringBuilder().append( "Tipo de Chart desconhecido: " ).append( chartType ).toString() );
  }

/**
 * Resolves standard chart types on a clone of the definition: series must exist, accumulated
 * fields are expanded, data is loaded into a new data-provider, serie events are regenerated, and
 * placeholders in the remaining leaves are replaced.
 */
private Element processCharts( Element uiElem ) throws Exception{
    uiElem = (Element)uiElem.clone();

    Element metadataElem = uiElem.getChild( "metadata" );
    if( metadataElem == null )
        throw new Exception("Erro interno: O gadget não foi configurado, por favor, configure e solicite a visualização novamente. (Elemento 'chart->metadata')");

    Collection<Element> serieList = XMLUtils.SimpleXPath.selectNodes( uiElem, "//series//serie" );
    
    if (serieList.isEmpty())
    	throw new MGEModelException("Série não definida");

    // Must run before buildTupleMetadata, so that the added "_ACC" fields become metadata columns
    // for fillDataProviderTable to total.
    processAccumulatedFields( metadataElem, serieList );
    
    TupleMetadata md = buildTupleMetadata( metadataElem );    

    // Detached so that the query text is not sent to the client and is not touched by the leaf
    // replacement below.
    Element expElem = (Element)uiElem.getChild( "expression" ).detach();   
    String expType = expElem.getAttributeValue( "type" );
    Element dataProviderElem = new Element( "data-provider" );
    uiElem.addContent( dataProviderElem );
    ParameterReplacer replacer = new DefaultParameterReplacer();
    if( "SQL".equalsIgnoreCase( expType ) ){
        String query = StringUtils.getEmptyAsNull( expElem.getTextTrim() );
        if( query != null )
          buildDataProviderFromSQL( query, dataProviderElem, md, StringUtils.getEmptyAsNull( expElem.getAttributeValue( "data-source" ) ));
    }
    else if( "MANUAL".equalsIgnoreCase( expType ) )
         buildManualDataProvider( expElem, dataProviderElem, replacer );
    else if( "BSH".equalsIgnoreCase( expType ) )
         buildDataProviderFromBSH( expElem, dataProviderElem, uiElem );
    else
      throw new Exception( new StringBuilder().append( "Erro interno: 'chart->expression[type]' desconhecido para o gadget '" ).append( gadgetTitle ).append( "': " ).append( expType ).toString() );

    // Each event element is detached and a generated copy with substituted parameter text is
    // appended to the same serie.
    for( Iterator ite = serieList.iterator(); ite.hasNext(); ){
      Element serieElem = (Element)ite.next();
      
      Element refreshDetailsElem = serieElem.getChild( "refresh-details" );
      if( refreshDetailsElem != null ){
        refreshDetailsElem = (Element)refreshDetailsElem.detach();
        serieElem.addContent( generateRefreshDetailsElement( refreshDetailsElem, replacer ) );
      }
      
      Element onClickElem = serieElem.getChild( "on-click" );
      if( onClickElem != null ){
        onClickElem = (Element)onClickElem.detach();
        serieElem.addContent(generateOnClickElement( onClickElem, replacer ) );
      }

      Element onClickLauncherElem = serieElem.getChild("on-click-launcher");
      if( onClickLauncherElem != null ){
        onClickLauncherElem = (Element)onClickLauncherElem.detach();
        serieElem.addContent( generateOnClickLauncherElement( onClickLauncherElem, replacer ) );
      }
    }

    // Leaves under metadata, on-click or data-provider keep their text, so column names and query
    // data are not read as placeholders. Every other childless element is substituted.
    LeafNavigator nav = new LeafNavigator( new LeafNavigator.Navigator(){
    public boolean canTraverse( Element elem )
    {
        if( "metadata;on-click;data-provider".indexOf( elem.getName() ) < 0 )
        return true;

        return false;
    }

    public void onLeaf( Element elem )
            throws Exception
    {
        replaceOcurrencesOnElementText( elem, replacer );
    }
    } );
    
    nav.traverse( uiElem );

    return uiElem;
  }

    /**
     * Resolves a tree map like a chart, except that categories are required instead of series and
     * the events come from an "action" child.
     */
    private Element processTreeMap( Element uiElem )
            throws Exception
    {
        uiElem = (Element)uiElem.clone();

        Element metadataElem = uiElem.getChild( "metadata" );
        if( metadataElem == null )
            throw new Exception("Erro interno: O gadget não foi configurado, por favor, configure e solicite a visualização novamente. (Elemento 'chart->metadata')");

        String xPathNodes = "//categories//category";
        Collection<Element> listNodes = XMLUtils.SimpleXPath.selectNodes( uiElem, xPathNodes );

        if (listNodes.isEmpty())
            throw new MGEModelException("Categoria não definida");

        TupleMetadata md = buildTupleMetadata( metadataElem );

        Element expElem = (Element)uiElem.getChild( "expression" ).detach();
        String expType = expElem.getAttributeValue( "type" );

        Element dataProviderElem = new Element( "data-provider" );
        uiElem.addContent( dataProviderElem );

        ParameterReplacer replacer = new DefaultParameterReplacer();

        if( "SQL".equalsIgnoreCase( expType ) ){
            String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
            if( query != null )
                buildDataProviderFromSQL( query, dataProviderElem, md, StringUtils.getEmptyAsNull( expElem.getAttributeValue( "data-source" ) ) );
        }
        else if( "MANUAL".equalsIgnoreCase( expType ) )
            buildManualDataProvider( expElem, dataProviderElem, replacer );
        else if( "BSH".equalsIgnoreCase( expType ) )
            buildDataProviderFromBSH( expElem, dataProviderElem, uiElem );
        else
            throw new Exception( new StringBuilder().append( "Erro interno: 'chart->expression[type]' desconhecido para o gadget '" ).append( gadgetTitle ).append( "': " ).append( expType ).toString() );

        Element action = uiElem.getChild( "action" );
        if( action != null ){
            Element refreshDetailsElem = action.getChild("refresh-details");
            if( refreshDetailsElem != null ){
                refreshDetailsElem = (Element)refreshDetailsElem.detach();
                action.addContent( generateRefreshDetailsElement(refreshDetailsElem, replacer) );
            }

            Element onClickElem = action.getChild("on-click");
            if( onClickElem != null ){
                onClickElem = (Element)onClickElem.detach();
                action.addContent(generateOnClickElement(onClickElem, replacer));
            }

            Element onClickLauncherElem = action.getChild("on-click-launcher");
            if( onClickLauncherElem != null ){
                onClickLauncherElem = (Element)onClickLauncherElem.detach();
                action.addContent( generateOnClickLauncherElement( onClickLauncherElem, replacer ) );
            }
        }

        LeafNavigator nav = new LeafNavigator( new LeafNavigator.Navigator(){
            public boolean canTraverse( Element elem )
            {
                if( "metadata;on-click;data-provider".indexOf( elem.getName() ) < 0 )
                    return true;

                return false;
            }

            public void onLeaf( Element elem ) throws Exception
            {
                replaceOcurrencesOnElementText( elem, replacer );
            }
        } );

        nav.traverse(uiElem);

        return uiElem;
    }

  /**
   * Marks accumulated serie fields and adds their metadata. A field "$VLR" with accumulated="true"
   * becomes "$VLR_ACC", and a clone of the VLR field named VLR_ACC with accumulatedFrom="VLR" is
   * added. The set merges repeats across series, and a field without matching metadata gets no
   * clone.
   */
  private void processAccumulatedFields( Element metadataElem, Collection<Element> serieList )
  {
    Set<String> accumulatedFields = new HashSet<String>();

    for( Iterator ite = serieList.iterator(); ite.hasNext(); ){
      Element serieElem = (Element)ite.next();
      List fields = serieElem.getChildren();
      for( Iterator ite2 = fields.iterator(); ite2.hasNext(); ){
        Element fieldElem = (Element)ite2.next();
        boolean accumulated = XMLUtils.getAttributeAsBoolean( fieldElem, "accumulated" );
        if( accumulated ){
          accumulatedFields.add( fieldElem.getText().replaceAll("\\$", "") );
          fieldElem.setText( fieldElem.getText() + ACCUMULATED_SUFIX );
        }
      }
    }
    
    for( String accumulatedField : accumulatedFields ){
      Element fieldMetada = XMLUtils.SimpleXPath.selectSingleNode( metadataElem, "//field", new XMLUtils.SimpleXPath.Filter(){
        public boolean accept( Element elem ){
          String fieldName = XMLUtils.getAttributeAsString( elem, "name" );
          if( fieldName != null && fieldName.equals( accumulatedField ) )
            return true;

          return false;
        }
      });

      if( fieldMetada != null ){
        Element accFieldMetada = (Element)fieldMetada.clone();
        accFieldMetada.setAttribute( "name", accumulatedField + ACCUMULATED_SUFIX );
        accFieldMetada.setAttribute( "accumulatedFrom", accumulatedField);

        metadataElem.addContent( accFieldMetada );
      }
    }
  }

  /**
   * Runs the BeanShell expression with uiElement() bound to the element. The script may return a
   * Collection of Object[] rows or a NativeSql, and the metadata is read only after the script
   * runs.
   */
  private Element buildDataProviderFromBSH( Element expElem, Element dataProviderElem, Element uiElem ) throws Exception{
    Interpreter interpreter = null;
    try{
      interpreter = initializeInterpreter();
      BSHEnv env = (BSHEnv)interpreter.get( "__env" );
      env.uiElement = uiElem;

      Object bshResult = evalBshExpression( expElem, interpreter );

      TupleMetadata md = buildTupleMetadata( uiElem.getChild( "metadata" ) );

      if( !(bshResult instanceof NativeSql) ){
        if( !(bshResult instanceof Collection) )
          throw new Exception( new StringBuilder().append( "Expressão BSH para DataProvider deveria retornar Collection<Object[]> ou NativeSql, mas retornou " ).append( bshResult == null ? "null" : bshResult.getClass().getName() ).toString() );

        for (Iterator ite = ((Collection)bshResult).iterator(); ite.hasNext(); ) {
          Object rowItem = ite.next();
          if( !(rowItem instanceof Object[]) )
            throw new Exception( new StringBuilder().append( "Expressão BSH para DataProvider deveria retornar Collection<Object[]>, no entanto um (ou mais) elementos é do tipo '" ).append( rowItem == null ? "null" : rowItem.getClass().getName() ).append( "'." ).toString() );

          // Each row needs at least one cell per metadata column. Cells are taken by position in
          // field order, and extra cells are ignored.
          if( ((Object[])rowItem).length < md.columns.size() )
            throw new Exception( "Expressão BSH para DataProvider resultou em uma ou mais linhas com menos colunas do que o previsto no elemento Metadata." );

          Element rowElem = new Element( "row" );
          int colIndex = 0;
          for( Iterator ite2 = md.columns.iterator(); ite2.hasNext(); ){
            TupleColumnMetadata col = (TupleColumnMetadata)ite2.next();

            EscapedCharsElement colElem = new EscapedCharsElement( col.normalizedName );
            Object colValue = ((Object[])rowItem)[colIndex++];
            if( colValue instanceof Date )
            {
              dateFormat.applyPattern( DEFAULT_MASK_ddMMyyyyHHmmss );
              colElem.setText( dateFormat.format( (Date)colValue ) );
            }
            else if( colValue != null ){
              colElem.addContent( colValue.toString() );
            }

            rowElem.addContent( colElem );
          }

          dataProviderElem.addContent( rowElem );
        }
      }
      else{
        // A returned statement runs through the SQL path, so it gets the same environment binding,
        // comment removal and metadata completion as a configured query.
        buildDataProviderFromSQL( null, dataProviderElem, md, null, (NativeSql)bshResult );
      }

      return uiElem.getChild( "metadata" );
    }catch( Exception e ){
      e.printStackTrace();
      throw new Exception( new StringBuilder().append( "Erro ao avaliar expressão BSH para o gadget " ).append( gadgetTitle ).append( ": " ).append( e.getMessage() ).toString() );
    }finally{
      if( interpreter != null )
      {
        // The EasySQL bound as "sql" in initializeInterpreter is reset whether the script succeeds
        // or fails.
        EasySQL sql = (EasySQL)interpreter.get( "sql" );
        sql.reset();
      }
    }
  }

  /**
   * Copies the expression's children as rows and substitutes placeholders in each trimmed cell
   * text. Every content node is cast to Element, so the manual expression must hold only row
   * elements.
   */
  private void buildManualDataProvider( Element expElem, Element dataProviderElem, ParameterReplacer replacer ) throws Exception
  {
    List rows = expElem.cloneContent();

    for( Iterator ite = rows.iterator(); ite.hasNext(); ){
      Element row = (Element)ite.next();

      for( Iterator ite2 = row.getChildren().iterator(); ite2.hasNext(); ){
        Element colElem = (Element)ite2.next();
        String text = StringUtils.getEmptyAsNull( colElem.getTextTrim() );
        if( text != null )
        {
          text = replaceOcurrencesOnText( text, replacer );
          colElem.setText( text );
        }
      }

      dataProviderElem.addContent( row );
    }
  }

  /**
   * Returns a map of values from a one-row expression. For SQL, each metadata column is formatted
   * through convertColumnValueToString and keyed by its name, and an empty result gives "" for
   * every column. For BSH, the single value is keyed by "var-name", or by "_unamed" when that
   * attribute is absent.
   */
  private Map execSingleLineExpression( Element expElem, TupleMetadata md )
    throws Exception
  {
    String type = XMLUtils.getRequiredAttributeAsString( expElem, "type" );

    Map result = new HashMap();

    if( "SQL".equalsIgnoreCase( type ) )
    {
      String query = StringUtils.getEmptyAsNull( expElem.getTextTrim() );
      if( query != null ){
        NativeSql sql = null;
        JdbcWrapper otherJdbc = null;
        JapeSession.SessionHandle hnd = null;
        try
        {
          hnd = JapeSession.open();
          hnd.setReuseJDBCConnection( false );

          String dsName;

          if( specificDatasource != null ){
            dsName = specificDatasource;
          }
          else{
            dsName = StringUtils.getEmptyAsNull( expElem.getAttributeValue( "data-source" ) );
          }

          if( DataSourceDescriptor.isDefaultDs( dsName ) )
            sql = new NativeSql( jdbc );
          else{
            otherJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource( dsName );
            sql = new NativeSql( otherJdbc );
          }

          sql.appendSql( query );
          sql.setFillNamedParametersWithNull( true );

          injectEnvParametersOnSQL( sql );
          removeCommentByBank( sql );

          ResultSet rset = sql.executeQuery();

          // Without declared metadata, the columns come only from the result set, typed unknown,
          // so dates use the day mask and other values their toString.
          if( md == null ){
            md = new TupleMetadata();
          }

          completeTupleMetadata( rset.getMetaData(), md );

          boolean hasResult = rset.next();

          for( Iterator ite = md.columns.iterator(); ite.hasNext(); ){
            TupleColumnMetadata col = (TupleColumnMetadata)ite.next();
            Object value = "";

            if( hasResult ){
              value = getColumnFromResultSet( col.columnIndex, col.classType, rset );
              value = convertColumnValueToString( value, col );
            }

            result.put( col.normalizedName, value );
          }
        }
        finally
        {
          NativeSql.releaseResources( sql );
           JapeSession.close( hnd );
           JdbcWrapper.closeSession( otherJdbc );
        }
      }
    }
    else if( "BSH".equalsIgnoreCase( type ) )
    {
      Interpreter interpreter = null;
      try
      {
        interpreter = initializeInterpreter();

        Object val = evalBshExpression( expElem, interpreter );
        String environName = StringUtils.getEmptyAsNull( expElem.getAttributeValue( "var-name" ) );
        result.put( environName != null ? environName : "_unamed", val );
      }catch( Exception e ){
        e.printStackTrace();
        throw new Exception( new StringBuilder().append( "Erro ao avaliar expressão para o gadget " ).append( gadgetTitle ).append( ": " ).append( e.getMessage() ).toString() );
      }finally{
        if( interpreter != null )
        {
          EasySQL sql = (EasySQL)interpreter.get( "sql" );
          sql.reset();
        }
      }
    }
    else
    {
      throw new Exception( "Elemento expression com tipo ainda não suportado: " + type );
    }

    return result;
  }
  
  /**
   * Resolves five fixed sections, each of which must exist and hold an expression. An optional
   * main expression feeds resolvedUILocalVars first. Each section stores its own map, writes the
   * first map value as "value", or "0" when the map is empty, and regenerates its events through
   * the section-aware replacer.
   */
  private Element processChartAnaliseRentabilidade( Element uiElem )
  throws Exception{
    String[] elementNames = new String[]{ "fat", "cmv", "gv", "gf", "resultado" };
    uiElem = (Element)uiElem.clone();
    Element mainExpElem = uiElem.getChild( "expression" );
    
    if(mainExpElem != null){
      mainExpElem = (Element)mainExpElem.detach(); 
      resolvedUILocalVars.putAll( execSingleLineExpression( mainExpElem, null ) );
    }
    
    AnaliseRentabilidadeParameterReplacer replacer = new AnaliseRentabilidadeParameterReplacer();
    for( int i = 0; i < elementNames.length; i++ ){
      Element gElem = uiElem.getChild( elementNames[ i ] );
      Element exprElem = (Element)gElem.getChild( "expression" ).detach();
      
      // With several result columns, the one written as "value" depends on the map's iteration
      // order.
      anaRelResolvedUILocalVars = execSingleLineExpression( exprElem, null );
      
      Element value = new Element( "value" );
      gElem.addContent( value );
      value.setText( anaRelResolvedUILocalVars.isEmpty() ? "0" : anaRelResolvedUILocalVars.values().iterator().next().toString() );
      
      Element refreshDetailsElem = gElem.getChild( "refresh-details" );
      if( refreshDetailsElem != null ){
          refreshDetailsElem.detach();
          gElem.addContent(generateRefreshDetailsElement(refreshDetailsElem, replacer));
      }
      
      Element onClickElem = gElem.getChild( "on-click" );
      if( onClickElem != null ){
        onClickElem.detach();
        gElem.addContent(generateOnClickElement( onClickElem, replacer ) );
      }
      
      Element onClickLauncherElem = gElem.getChild("on-click-launcher");
      if( onClickLauncherElem != null ){
        onClickLauncherElem.detach();
        gElem.addContent(generateOnClickLauncherElement( onClickLauncherElem, replacer ) );
      }
    }
    
    // The title is substituted after the loop, so its section-level lookups see the values of the
    // last section, "resultado".
    if(uiElem.getChild("title") != null) {
        replaceOcurrencesOnElementText(uiElem.getChild("title"), replacer);
    }
    
    return uiElem;
  }
  
  /**
   * Resolves a geographic map like a chart on a clone of the definition, and adds an "apikey"
   * child when the map key parameter is configured.
   */
  private Element processGeomap(Element uiElem) throws Exception {
    uiElem = (Element)uiElem.clone();
    String chaveGoogleMaps = (String)MGECoreParameter.getParameter("mge.chave.libera.mapa.google.gwt");
    if(chaveGoogleMaps != null)
      XMLUtils.addContentElement(uiElem, "apikey", chaveGoogleMaps);
    
    Element metadataElem = uiElem.getChild( "metadata" );
    if( metadataElem == null )
      throw new Exception("Erro interno: O gadget não foi configurado, por favor, configure e solicite a visualização novamente. (Elemento 'geomap->metadata')");

    TupleMetadata md = buildTupleMetadata( metadataElem );
    Element expElem = (Element)uiElem.getChild( "expression" ).detach();   
    String expType = expElem.getAttributeValue( "type" );
    
    Element dataProviderElem = new Element( "data-provider" );
    uiElem.addContent( dataProviderElem );
    ParameterReplacer replacer = new DefaultParameterReplacer();
    if( "SQL".equalsIgnoreCase( expType ) ){
      String query = StringUtils.getEmptyAsNull( expElem.getTextTrim() );
      if( query != null )
        buildDataProviderFromSQL( query, dataProviderElem, md, StringUtils.getEmptyAsNull( expElem.getAttributeValue( "data-source" ) ));
    }else if( "MANUAL".equalsIgnoreCase( expType ) )
      buildManualDataProvider( expElem, dataProviderElem, replacer );
    else if( "BSH".equalsIgnoreCase( expType ) )
      buildDataProviderFromBSH( expElem, dataProviderElem, uiElem );
    else
      throw new Exception( new StringBuilder().append( "Erro interno: 'geomap->expression[type]' desconhecido para o gadget '" ).append( gadgetTitle ).append( "': " ).append( expType ).toString() );
    
    Element onClickElem = uiElem.getChild( "on-click" );
    if( onClickElem != null ){
        onClickElem = (Element)onClickElem.detach();
        uiElem.addContent( generateOnClickElement( onClickElem, replacer ) );
    }
    
    Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
    if( onClickLauncherElem != null ){
      onClickLauncherElem = (Element)onClickLauncherElem.detach();
      uiElem.addContent( generateOnClickLauncherElement( onClickLauncherElem, replacer ) );
    }
    
    Element refreshDetailsElem = uiElem.getChild( "refresh-details" );
    if( refreshDetailsElem != null ){
        refreshDetailsElem = (Element)refreshDetailsElem.detach();
        uiElem.addContent( generateRefreshDetailsElement( refreshDetailsElem, replacer ) );
    }
      
    LeafNavigator nav = new LeafNavigator( new LeafNavigator.Navigator(){
      public boolean canTraverse( Element elem )
      {
        if( "metadata;on-click;data-provider".indexOf( elem.getName() ) < 0 )
          return true;

        return false;
        }

      public void onLeaf( Element elem ) throws Exception
      {
        replaceOcurrencesOnElementText( elem, replacer );
      }
    } );
    
    nav.traverse( uiElem );

    return uiElem;
  }
  
  /**
   * Same flow as processGeomap without the key. Its error messages still name geomap.
   */
  private Element processGeochart(Element uiElem) throws Exception {
    uiElem = (Element)uiElem.clone();
    
    Element metadataElem = uiElem.getChild( "metadata" );
    if( metadataElem == null )
      throw new Exception("Erro interno: O gadget não foi configurado, por favor, configure e solicite a visualização novamente. (Elemento 'geochart->metadata')");

    TupleMetadata md = buildTupleMetadata( metadataElem );
    Element expElem = (Element)uiElem.getChild( "expression" ).detach();   
    String expType = expElem.getAttributeValue( "type" );
    
    Element dataProviderElem = new Element( "data-provider" );
    uiElem.addContent( dataProviderElem );
    ParameterReplacer replacer = new DefaultParameterReplacer();
    if( "SQL".equalsIgnoreCase( expType ) ){
      String query = StringUtils.getEmptyAsNull( expElem.getTextTrim() );
      if( query != null )
        buildDataProviderFromSQL( query, dataProviderElem, md, StringUtils.getEmptyAsNull( expElem.getAttributeValue( "data-source" ) ));
    }else if( "MANUAL".equalsIgnoreCase( expType ) )
      buildManualDataProvider( expElem, dataProviderElem, replacer );
    else if( "BSH".equalsIgnoreCase( expType ) )
      buildDataProviderFromBSH( expElem, dataProviderElem, uiElem );
    else
      throw new Exception( new StringBuilder().append( "Erro interno: 'geomap->expression[type]' desconhecido para o gadget '" ).append( gadgetTitle ).append( "': " ).append( expType ).toString() );
    
    Element onClickElem = uiElem.getChild( "on-click" );
    if( onClickElem != null ){
        onClickElem = (Element)onClickElem.detach();
        uiElem.addContent( generateOnClickElement( onClickElem, replacer ) );
    }
    
    Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
    if( onClickLauncherElem != null ){
      onClickLauncherElem = (Element)onClickLauncherElem.detach();
      uiElem.addContent( generateOnClickLauncherElement( onClickLauncherElem, replacer ) );
    }
    
    Element refreshDetailsElem = uiElem.getChild( "refresh-details" );
    if( refreshDetailsElem != null ){
        refreshDetailsElem = (Element)refreshDetailsElem.detach();
        uiElem.addContent( generateRefreshDetailsElement( refreshDetailsElem, replacer ) );
    }
      
    LeafNavigator nav = new LeafNavigator( new LeafNavigator.Navigator(){
      public boolean canTraverse( Element elem )
      {
        if( "metadata;on-click;data-provider".indexOf( elem.getName() ) < 0 )
          return true;

        return false;
        }

      public void onLeaf( Element elem ) throws Exception
      {
        replaceOcurrencesOnElementText( elem, replacer );
      }
    } );
    
    nav.traverse( uiElem );

    return uiElem;
  }
  
  /**
   * Returns a substituted copy of the title, or null when there is none. nullAsEmpty removes
   * placeholders that have no value instead of showing them.
   */
  private Element generateTitleElement( Element uiElem, ParameterReplacer replacer )
    throws Exception
  {
    Element title = uiElem.getChild( "title" );
    if( title != null )
    {
      title = (Element)title.clone();
      this.replaceOcurrencesOnElementText(title, replacer, true);

      return title;
    }

    return null;
  }

  private void replaceOcurrencesOnElementText( Element elem, ParameterReplacer replacer )
    throws Exception
  {
    replaceOcurrencesOnElementText( elem, replacer, false );
  }

  /**
   * Trims the element text and replaces its placeholders. A blank text is left untouched, and
   * setText replaces the element's whole content with the new string.
   */
  private void replaceOcurrencesOnElementText( Element elem, ParameterReplacer replacer, boolean nullAsEmpty ) throws Exception
  {
    if( elem != null ){
      String text = StringUtils.getEmptyAsNull( elem.getTextTrim() );
      if( text != null ){
        text = replaceOcurrencesOnText( text, replacer, nullAsEmpty );
        elem.setText( text );
      }
    }
  }

  //Valor simples (label)
  private Element processSimpleValue( Element uiElem )
    throws Exception
  {
    // The expression, if present, fills resolvedUILocalVars, so "$NAME" in the label or
    // value-expression reads its formatted columns. SQL requires metadata, while BSH stores one
    // value under its var-name.
    Element expElem = uiElem.getChild( "expression" );
    if( expElem != null )
    {
      String expType = XMLUtils.getRequiredAttributeAsString( expElem, "type" );
     
      if( "SQL".equalsIgnoreCase( expType ) )
      {
        Element metadataElem = uiElem.getChild( "metadata" );
        if( metadataElem == null )
          throw new Exception( new StringBuilder().append( "Erro interno: Elemento 'simple-value->metadata' faltando para o gadget '" ).append( gadgetTitle ).append( "'." ).toString() );
        TupleMetadata md = buildTupleMetadata( metadataElem );

        resolvedUILocalVars.putAll( execSingleLineExpression( expElem, md ) );
      }
      else if( "BSH".equalsIgnoreCase( expType ) )
      {
          resolvedUILocalVars.putAll( execSingleLineExpression( expElem, null ) );
      }
      else
      {
        throw new Exception( new StringBuilder().append( "Erro interno: 'simple-value->expression[type]' desconhecido para o gadget '" ).append( gadgetTitle ).append( "': " ).append( expType ).toString() );
      }
    }

    // Without a label, the title text is used. Either text is later substituted with unresolved
    // names removed.
    Element labelElem = uiElem.getChild( "label" );
    if( labelElem == null )
    {
      Element titleElem = uiElem.getChild( "title" );
      if( titleElem != null )
      {
        labelElem = new Element( "label" );
        labelElem.addContent( titleElem.getTextTrim() );        
      }
    }
      
    ParameterReplacer replacer = new DefaultParameterReplacer();
    
    String labelText = null;
    if( labelElem != null )
    {
      labelText = StringUtils.getEmptyAsNull( labelElem.getTextTrim() );
      if( labelText != null )
      {
        labelText = this.replaceOcurrencesOnText( labelText, replacer, true );
      }        
    }
            
    Element resultElement;       
    
    resultElement = new Element( "simple-value" );
    resultElement.setAttribute( "id", uiElem.getAttributeValue( "id" ) );
    
    if( uiElem.getAttributeValue("tamTexto") != null )
      resultElement.setAttribute( "tamTexto", uiElem.getAttributeValue("tamTexto") );
    
    if( uiElem.getAttributeValue("nroColuna") != null )
    resultElement.setAttribute( "nroColuna", uiElem.getAttributeValue("nroColuna") );

    Element expValueElem = uiElem.getChild( "value-expression" );
    String valueText = null;
    if( expValueElem != null ){
      valueText = StringUtils.getEmptyAsNull( expValueElem.getTextTrim() );
      if(valueText != null){
        valueText = this.replaceOcurrencesOnText( valueText, replacer, true );
      }
    }         
   
    Element rsltLabel = new Element( "label" );
    if( labelText != null )
      rsltLabel.setText( labelText );

    Element rsltValue = new Element( "value-field" );
    if( valueText != null )
      rsltValue.setText( valueText );
        
    // On-click and launcher elements are added before the label and the value, so they come first
    // in the output.
    Element onClickElem = uiElem.getChild( "on-click" );
    if( onClickElem != null ){
      resultElement.addContent(generateOnClickElement( onClickElem, replacer ) );
    }
    
    Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
    if( onClickLauncherElem != null ){
      resultElement.addContent( generateOnClickLauncherElement( onClickLauncherElem, replacer ) );
    }
            
    resultElement.addContent( rsltLabel );
    resultElement.addContent( rsltValue );

    return resultElement;
  }

  /**
   * Emits the component id and entry point, and copies every prompt entry with a non-null value as
   * an attribute of "params". This includes the "_TYPE" entries and fixed keys such as CODUSU_LOG
   * or HOJE, shown by their toString. setContent replaces any previous content.
   */
  private Element processHtml5Component( Element uiElem )
          throws Exception
  {
    Element resultElement;

    resultElement = new Element( "html5component" );
    resultElement.setAttribute( "id",  StringUtils.getNullAsEmpty(uiElem.getAttributeValue( "id" )) );
    resultElement.setAttribute( "entryPoint",  StringUtils.getNullAsEmpty( uiElem.getAttributeValue( "entryPoint" )) );

    if(resolvedPromptParams != null) {
     Element params = new Element( "params" );

     Iterator ite =  resolvedPromptParams.entrySet().iterator();
     while (ite.hasNext()) {
      Map.Entry item = (Map.Entry) ite.next();

      if( resolvedPromptParams.get( item.getKey() ) != null ) {
          params.setAttribute( item.getKey().toString(), resolvedPromptParams.get( item.getKey()).toString() );
        }
      
     }
      resultElement.setContent(params);
      return resultElement;
    } 
    return resultElement;
  }
  
  
  /**
   * Resolves a gauge on a clone whose expression child must exist. The expression fills
   * resolvedUILocalVars, leaf texts are substituted, and "value-field" is turned into a "value"
   * child.
   */
  private Element processChartGauge( Element uiElem ) throws Exception{
    uiElem = (Element)uiElem.clone();
    Element expElem = (Element)uiElem.getChild( "expression" ).detach();   
    ParameterReplacer replacer = new DefaultParameterReplacer();    
    
    if( expElem != null ){
      String expType = XMLUtils.getRequiredAttributeAsString( expElem, "type" );
      if( "SQL".equalsIgnoreCase( expType ) ){
        Element metadataElem = uiElem.getChild( "metadata" );
        if( metadataElem == null )
          throw new Exception( "Erro interno: O gadget não foi configurado, por favor, configure e solicite a visualização novamente. (Elemento 'chart->metadata')" );
        TupleMetadata md = buildTupleMetadata( metadataElem );
        resolvedUILocalVars.putAll( execSingleLineExpression( expElem, md ) );
      }
      else if( "BSH".equalsIgnoreCase( expType ) ){
          resolvedUILocalVars.putAll( execSingleLineExpression( expElem, null ) );
      }else{
        throw new Exception( new StringBuilder().append( "Erro interno: 'chart->expression[type]' desconhecido para o gadget '" ).append( gadgetTitle ).append( "': " ).append( expType ).toString() );
      }
    }

    // value-field is skipped here, so its bare name is not treated as text and is resolved below
    // with the '$' added.
    LeafNavigator nav = new LeafNavigator( new LeafNavigator.Navigator(){
      public boolean canTraverse( Element elem ){
        if( "metadata;data-provider;value-field".indexOf( elem.getName() ) < 0 )
          return true;

        return false;
      }

      public void onLeaf( Element elem ) throws Exception   {
        replaceOcurrencesOnElementText( elem, replacer );
      }
    });

    nav.traverse( uiElem );
    
    Element valueElem = uiElem.getChild( "value-field" );
    if( valueElem == null )
      throw new Exception( new StringBuilder().append( "Erro interno: Elemento 'chart->value-field' faltando para o gadget '" ).append( gadgetTitle ).append( "'." ).toString() );
    
    String valueText = null;
    valueText = StringUtils.getEmptyAsNull( valueElem.getTextTrim() );
    if(valueText != null){
      // A bare name is prefixed so that it reads as a UI local var. "VALOR" becomes "$VALOR",
      // which is replaced by the formatted VALOR column, or by "" when that name is unknown.
      if( !valueText.startsWith("$") )
        valueText = "$" + valueText;
      valueText = this.replaceOcurrencesOnText( valueText, replacer, true );
    }
    
    XMLUtils.addContentElement(uiElem , "value", valueText );
    
    return uiElem;
  }

  private String replaceOcurrencesOnText( String source, ParameterReplacer replacer )
    throws Exception
  {
    return replaceOcurrencesOnText( source, replacer, false);
  }

  /**
   * Scans the original string for placeholders and writes replacements into a copy. With CODEMP=1
   * and TOTAL unknown, ":CODEMP and $TOTAL" becomes "1 and $TOTAL", or "1 and " with nullAsEmpty.
   * A dotted name such as ":P.INI" reaches the replacer whole.
   */
  private String replaceOcurrencesOnText( String source, ParameterReplacer replacer, boolean nullAsEmpty )
    throws Exception
  {
    StringBuffer buf = new StringBuffer( source );
    Matcher m = REGEX_PARAMS.matcher( source );
    while( m.find() )
    {
      String pName = m.group();
      String original = m.group();
      // The first character is passed as the prefix, so the replacer can choose between parameters
      // (":") and variables ("$").
      String pSufix = pName.substring( 0, 1 );
      pName = pName.substring( 1 );

      String newValue = replacer.onParameter( pName, pSufix );
      if( nullAsEmpty ) {
        newValue = StringUtils.getNullAsEmpty(newValue);
      }
      if (newValue != null){
        StringUtils.replaceString( original, newValue, buf, false );
      }      
    }

    return replaceTag ? replaceTagFontToSpan(buf.toString()) : buf.toString();
  }

  /**
   * Rewrites each font tag as a span with inline style. <font color="red" size="3">Hi</font>
   * becomes <span style="font-size:3px;color:red;">Hi</span>. Size, color and face are always
   * written in that order, whatever the order of the attributes.
   */
  private String replaceTagFontToSpan(String result) {
    Matcher tagMatcher = REGEX_FONT.matcher(result);
    while (tagMatcher.find()) {
      String fontElement = tagMatcher.group(0);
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

      // The matcher keeps scanning the original string, while each replacement is applied to the
      // running result.
      result = result.replace(fontElement, sb.toString());
    }

    return result;
  }

  private Object convertColumnValueToString( Object value, TupleColumnMetadata col )
    throws Exception
  {
    try
    {
      if( "C".equalsIgnoreCase( col.uiType ) )
      {
        String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask) : DEFAULT_MASK_CURRENCY;

        decimalFormat.applyPattern( mask );

        return decimalFormat.format( BigDecimalUtil.getValueOrZero((BigDecimal)value) );
      }

      if( "F".equalsIgnoreCase( col.uiType ) )
      {
        String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask) : DEFAULT_MASK_DECIMAL;

        decimalFormat.applyPattern( mask );

        return decimalFormat.format( BigDecimalUtil.getValueOrZero((BigDecimal)value) );
      }
      if( "I".equalsIgnoreCase( col.uiType ) )
      {
        String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask) : DEFAULT_MASK_INTEGER;

        decimalFormat.applyPattern( mask );

        return decimalFormat.format( BigDecimalUtil.getValueOrZero((BigDecimal)value) );
      }
      if( "D".equalsIgnoreCase( col.uiType ) )
      {
        String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask) : DEFAULT_MASK_ddMMyyyy;
        dateFormat.applyPattern( mask );
        return value == null ? "  /  /    " : dateFormat.format( value );
      }
      if( "T".equalsIgnoreCase( col.uiType ) )
      {
        String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask) : DEFAULT_MASK_ddMMyyyyHHmm;
        dateFormat.applyPattern( mask );

        return value == null ? "  /  /      :  " : dateFormat.format( value );
      }
      // Time values are treated as numbers, with null counted as zero, and formatted by TimeUtils.
      if( "H".equalsIgnoreCase( col.uiType ) )
      {
          return TimeUtils.getDisplayableTime(BigDecimalUtil.getValueOrZero((BigDecimal)value));  
      }
      if( "X".equalsIgnoreCase( col.uiType ))
      {
        if(value == null) {
            return "";
        }
        if(Date.class.isAssignableFrom(value.getClass())) {
            String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask) : DEFAULT_MASK_ddMMyyyy;
            dateFormat.applyPattern(mask);
            return dateFormat.format(value);
        }
        return value.toString();
      }
      return value == null ? "" : value.toString();      
    }catch(Exception e){
        throw new Exception( new StringBuilder().append( "Mascara inválida para o campo " ).append(col.label).toString() );
    }
  }

  /**
   * Fills resolvedLocalVars in declaration order. Each var needs an expression. SQL vars take the
   * first column of the first row, and BSH vars take the script result. Vars already resolved are
   * bound into later SQL, and all BSH vars share one interpreter, so a later var can use an
   * earlier one.
   */
  private void processLocalVars()
    throws Exception
  {    
    resolvedLocalVars = new HashMap();
    
    Element vars = this.gadgetElem.getChild( "local-vars" );
    if( vars != null )
    {
      List varLst = vars.getChildren();

      Interpreter interpreter = initializeInterpreter();

      for( Iterator ite = varLst.iterator(); ite.hasNext(); )
      {
        Element varElem = (Element)ite.next();
        String id = varElem.getAttributeValue( "id");

        Element expElem = varElem.getChild( "expression" );
        String type = expElem.getAttributeValue( "type" );

        if( "SQL".equalsIgnoreCase( type ) )
        {
          try
          {
            String query = StringUtils.getEmptyAsNull( expElem.getTextTrim() );
            if( query == null )
              throw new Exception( "Expressão SQL vazia" );

            String dsName = StringUtils.getEmptyAsNull( expElem.getAttributeValue( "data-source" ) );
            resolvedLocalVars.put( id, execSingleValueSQL( query, dsName ) );
          }catch( Exception e ){
            Exception error = new Exception( new StringBuilder().append( "Erro ao resolver local-var " ).append( id ).append( " para o gadget " ).append( gadgetTitle ).append( ": " ).append( e.getMessage() ).toString() );
            error.initCause( e );
            throw error;
          }
        }
        else if( "BSH".equalsIgnoreCase( type ) ){
          try
          {
            resolvedLocalVars.put( id, evalBshExpression( expElem, interpreter ) );
          }catch( Exception e ){
            Exception error = new Exception( new StringBuilder().append( "Erro ao resolver local-var " ).append( id ).append( " para o gadget " ).append( gadgetTitle ).append( ": " ).append( e.getMessage() ).toString() );
            error.initCause( e );
            throw error;
          }finally{
            // The shared EasySQL is reset after every BeanShell var, including one that failed.
            EasySQL sql = (EasySQL)interpreter.get( "sql" );
            sql.reset();
          }
        }
        else{
          throw new Exception( "Tipo de expressão desconhecido para local-var " + id + ": " + type );
        }
      }
    }
  }

  /**
   * Evaluates the trimmed expression text. A blank text throws, and a null interpreter is replaced
   * by a freshly initialized one.
   */
  private Object evalBshExpression( Element expElem, Interpreter interpreter ) throws Exception{
    String bshExp = StringUtils.getEmptyAsNull( expElem.getTextTrim() );
    if( bshExp == null )
      throw new Exception( "Expressão BSH vazia" );
    if( interpreter == null )
      interpreter = initializeInterpreter();

    return interpreter.eval( bshExp );
  }

  /**
   * Creates a BeanShell interpreter with helper functions over BSHEnv. param(name) reads detail,
   * on-click, then prompt values. var(name) reads UI vars, then gadget vars, or the BI store for
   * names starting with '$'. var(name, val) writes a gadget var. uiElement() returns the element
   * set on the environment. "sql" and "jdbc" are bound for direct use.
   */
  private Interpreter initializeInterpreter()
    throws Exception
  {
    Interpreter result = new Interpreter();
    result.set( "__env", new BSHEnv() );    

    StringBuffer commandBuf = new StringBuffer();
    commandBuf.append( "Object param( String nome){\n" );
    commandBuf.append( " return __env.getParam(nome);\n" );
    commandBuf.append( "}\n\n" );
    commandBuf.append( "Object var( String nome){\n" );
    commandBuf.append( "  return __env.getVar(nome);\n" );
    commandBuf.append( "}\n\n" );
    commandBuf.append( "void var( nome, val){\n" );
    commandBuf.append( "  __env.setVar(nome,val);\n" );
    commandBuf.append( "}" );

    commandBuf.append( "org.jdom.Element uiElement(){\n" );
    commandBuf.append( "  return __env.uiElement;\n" );
    commandBuf.append( "}" );

    result.eval( commandBuf.toString() );

    EasySQL sql = new EasySQL( jdbc );
    result.set( "sql", sql );

    result.set( "jdbc", jdbc );

    return result;
  }

  /**
   * Returns the first column of the first row, typed by the column's class name, or null when
   * there is no row. Environment values are bound before execution, like data-provider queries.
   */
  private Object execSingleValueSQL( String query, String dsName )
    throws Exception
  {
    NativeSql sql = null;
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper otherDSJdbc = null;
    try
    {
      hnd = JapeSession.open();
      hnd.setReuseJDBCConnection( false );
      
      if(specificDatasource != null) {
        dsName = specificDatasource;
      }
      
      if( DataSourceDescriptor.isDefaultDs( dsName ) )
        sql = new NativeSql( jdbc );
      else{
        otherDSJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource( dsName );
        sql = new NativeSql( otherDSJdbc );
      }
      
      sql.appendSql( query );
      sql.setFillNamedParametersWithNull( true );
      injectEnvParametersOnSQL( sql );
      removeCommentByBank( sql );
      ResultSet rset = sql.executeQuery();

      if( !rset.next() )
        return null;

      ResultSetMetaData rsmd = rset.getMetaData();

      Class resultType = Class.forName( rsmd.getColumnClassName( 1 ) );

      return getColumnFromResultSet( 1, resultType, rset );
    }
    finally
    {
      NativeSql.releaseResources( sql );
      JdbcWrapper.closeSession( otherDSJdbc );
      JapeSession.close( hnd );
    }
  }

  /**
   * Numbers are read as BigDecimal and dates as Timestamp, so later formatting and comparisons see
   * uniform types. Anything else is returned as the driver's object.
   */
  private Object getColumnFromResultSet( int index, Class type, ResultSet rset )
    throws Exception
  {
    if( Number.class.isAssignableFrom( type ) )
      return rset.getBigDecimal( index );
    else if( Date.class.isAssignableFrom( type ) )
      return rset.getTimestamp( index );
    else
      return rset.getObject( index );
  }

  /**
   * Builds the text spliced in for a literal placeholder. Null gives NULL. An escaped String is
   * quoted with apostrophes doubled, so O'Neil gives 'O''Neil'. Other values use their toString
   * unquoted.
   */
  private String buildLiteralParamValue( String pKey, Object pValue, boolean escapeValues, boolean ehOracle )
  {
    String asString = null;
    if( pValue == null )
    {
      asString = "NULL";
    }else if( escapeValues && (pValue instanceof String) ){
      asString = new StringBuilder().append( "'" ).append( pValue.toString().replace( "'", "''" ) ).append( "'" ).toString();
    }else if( pValue instanceof Date ){
      calendar.setTimeInMillis( ((Date)pValue).getTime() );
      String pattern = null;

      if( escapeValues ){
        pattern = "''dd/MM/yyyy''";
      }else{
        pattern = "dd/MM/yyyy";
      }

      // No Oracle, datas sem hora/minuto viram literal dd/MM/yyyy;
      // nos demais casos usa o parametro nomeado.
      if( (!ehOracle) || calendar.get( Calendar.HOUR_OF_DAY ) + calendar.get( Calendar.MINUTE ) != 0){
        asString = new StringBuilder().append( ":" ).append( pKey ).toString();
      }else{
        dateFormat.applyPattern( pattern );
        asString = dateFormat.format( calendar.getTime() );
      }
    }else{
      asString = pValue.toString();
    }

    return asString;
  }

  private void replaceLiteralParams( NativeSql sql, String pKey, Object pValue )
    throws Exception
  {
    StringBuffer sqlBuf = sql.getSqlBuf();
    boolean ehOracle = sql.getConn().getDialect() == 0;

    Matcher m = REGEX_SPECIAL_PARAMS.matcher( sqlBuf );    
    pKey = pKey.toUpperCase();
    while( m.find() )
    {
      String pName = m.group();
      boolean escapeValues = pName.indexOf( ":#" ) > -1;
      pName = pName.substring( 2 ).toUpperCase();

      if( pName.equals( pKey ) )
      {
        sqlBuf.replace( m.start(), m.end(), buildLiteralParamValue(  pKey, pValue, escapeValues, ehOracle ) );
        // The buffer changed length, so matching restarts from the top. The inserted text carries
        // no '@' or '#', so it is not matched again and the loop ends.
        m.reset();
      }
    }
  }

  /**
   * Binds every environment value into the statement: local vars, then prompt, on-click and detail
   * parameters, each both as a named parameter and as a literal placeholder.
   */
  private void injectEnvParametersOnSQL( NativeSql sql ) throws Exception
  {
    for( Iterator ite = resolvedLocalVars.entrySet().iterator(); ite.hasNext(); )
    {
      Map.Entry item = (Map.Entry)ite.next();

      sql.setNamedParameter( (String)item.getKey(), item.getValue() );
      replaceLiteralParams( sql, item.getKey().toString(), item.getValue() );
    }
    
    
    for( Iterator ite = resolvedPromptParams.entrySet().iterator(); ite.hasNext(); )
    {
      Map.Entry item = (Map.Entry)ite.next();
      Object valueParam = item.getValue();
      
      //Timestamp e passado como java.sql.Date.
      if(valueParam instanceof Timestamp){
        valueParam = new java.sql.Date(((Timestamp) valueParam).getTime()); 
      }
      
      // A string of the form "@lista(...)" is treated as a list even when its metadata is not
      // multilist, and only the text inside the parentheses is used.
      boolean listaForcada = false;
      if(valueParam != null && valueParam instanceof String){        
    	  Matcher mRegexLista = REGEX_LIST.matcher(valueParam.toString());
    	  if(mRegexLista.find()){
    		  valueParam = mRegexLista.group(1);
    		  listaForcada = true;
    	  }
      }
      
      // For a list, ":KEY" in the SQL text is replaced by "(:KEY_ITEM0,:KEY_ITEM1,...)" with one
      // bound parameter per item, so it can be used after IN.
      if(multiListPromptParams.contains( item.getKey()) || listaForcada){              
        String inRightPart = bindListItems( sql, item.getKey().toString(), valueParam );
        StringUtils.replaceString( new StringBuilder().append( ":" ).append( item.getKey() ).toString(), inRightPart, sql.getSqlBuf(), true );        
      } else{
        sql.setNamedParameter( (String)item.getKey(), valueParam );          
      }

      replaceLiteralParams( sql, item.getKey().toString(), valueParam );
    }

    for( Iterator ite = resolvedOnClickParams.entrySet().iterator(); ite.hasNext(); )
    {
      Map.Entry item = (Map.Entry)ite.next();

      sql.setNamedParameter( (String)item.getKey(), item.getValue() );
      replaceLiteralParams( sql, item.getKey().toString(), item.getValue() );
    }

    for( Iterator ite = resolvedDetailParams.entrySet().iterator(); ite.hasNext(); )
    {
      Map.Entry item = (Map.Entry)ite.next();

      sql.setNamedParameter( (String)item.getKey(), item.getValue() );
      replaceLiteralParams( sql, item.getKey().toString(), item.getValue() );
    }
  }

  /**
   * Splits the value on commas outside apostrophes and binds one parameter per item. "10,'A,B',x"
   * gives 10 as a BigDecimal, the string A,B and the string x, returned as
   * "(:P_ITEM0,:P_ITEM1,:P_ITEM2)". A null value gives "(NULL)". An empty item is bound as null,
   * and a doubled apostrophe inside quotes becomes a single one.
   */
  private String bindListItems( NativeSql sql, String pKey, Object value ) throws Exception
  {
    List<String> items = new ArrayList<String>();
    if( value != null ){
      String text = value.toString();
      StringBuilder current = new StringBuilder();
      boolean inQuote = false;
      for( int i = 0; i < text.length(); i++ ){
        char c = text.charAt( i );
        if( c == '\'' )
          inQuote = !inQuote;
        if( c == ',' && !inQuote ){
          items.add( current.toString().trim() );
          current.setLength( 0 );
        }else{
          current.append( c );
        }
      }
      items.add( current.toString().trim() );
    }

    StringBuilder inRightPart = new StringBuilder( "(" );
    if( items.isEmpty() ){
      inRightPart.append( "NULL" );
    }
    for( int i = 0; i < items.size(); i++ ){
      String itemText = items.get( i );
      Object itemValue;
      if( itemText.length() == 0 ){
        itemValue = null;
      }else if( itemText.length() >= 2 && itemText.startsWith( "'" ) && itemText.endsWith( "'" ) ){
        itemValue = itemText.substring( 1, itemText.length() - 1 ).replace( "''", "'" );
      }else{
        try{
          itemValue = new BigDecimal( itemText );
        }catch( NumberFormatException e ){
          itemValue = itemText;
        }
      }
      String itemName = new StringBuilder().append( pKey ).append( "_ITEM" ).append( i ).toString();
      sql.setNamedParameter( itemName, itemValue );
      if( i > 0 )
        inRightPart.append( "," );
      inRightPart.append( ":" ).append( itemName );
    }
    inRightPart.append( ")" );
    return inRightPart.toString();
  }

    /* Converte a mascara numerica Flex para o padrao do DecimalFormat:
     * troca os separadores "." e "," e substitui "n" pelo primeiro padrao antes de ";".
     */
    public static String convertMaskNumberFlexToJava( String mask ){
      
      // "#.##0,00" becomes "#,##0.00". With 'n', "#.##0,00;-n" becomes "#,##0.00;-#,##0.00". A
      // null or empty mask is returned as given.
      if( StringUtils.getEmptyAsNull(mask) != null ){
        mask = mask.replace(".","/").replace(",",".").replace("/",",");      
        if(mask.indexOf( "n" ) > -1){
          String [] patterns = mask.split(";");
          if(patterns.length > 0){
            mask = mask.replace("n",patterns[0]);
          }
        }      
      }
      return mask;
    }

    /* Converte a mascara de data Flex para o padrao do SimpleDateFormat. */
    public static String convertMaskDateFlexToJava( String mask )
    {
      // "DD/MM/YYYY HH:NN:SS" becomes "dd/MM/yyyy kk:mm:ss". 'M' is kept, 'H' maps to 'k' and 'L'
      // maps to 'h'.
      if( StringUtils.getEmptyAsNull(mask)  != null ){
        mask = mask.replace("D","d").replace("Y","y").replace("N","m").replace("S","s").replace("A","a").replace("H","k").replace("L","h");
      }    
      return mask;
    }      
  
    /**
     * Walks the level path backwards, one hop at a time. With path "A;B;C", C is the destination:
     * the hops B to C, then A to B, each look up the on-click that links the two levels. Its
     * params must be arguments of the destination and present in the request, and are converted by
     * the argument type. The first hop that supplies an id wins, so values nearest the destination
     * take precedence.
     */
    private void processOnClickParameters( final Element reqElement, final Element level, final String levelPath ) throws Exception
    {
      resolvedOnClickParams = new HashMap();
      String levelPathTemp = StringUtils.getEmptyAsNull( levelPath );
      if(levelPathTemp == null)
        return;
      
      final String levelPathTemp2 = levelPathTemp;

      Element incomingOnClickParamsElem = reqElement.getChild( "onclick-parameters" );
      Map incomingOnClickParams = new HashMap();
      
      if( incomingOnClickParamsElem != null )
      {
        for( Iterator ite = incomingOnClickParamsElem.getChildren().iterator(); ite.hasNext(); )
        {
          Element incomingOnClickParamElem = (Element)ite.next();
          String paramID = incomingOnClickParamElem.getAttributeValue( "id" );
          String paramValue = StringUtils.getEmptyAsNull( incomingOnClickParamElem.getTextTrim() );

          incomingOnClickParams.put( paramID, paramValue );
        }
      }

      StringTokenizer tok = new StringTokenizer( levelPathTemp2, ";" );
      Stack levelStack = new Stack();
      while( tok.hasMoreTokens() )
        levelStack.push( tok.nextToken().trim() );
      
      // A path with a single level has no navigation to resolve, so the map stays empty.
      if( levelStack.size() < 2)
        return;
      
      String destID = null;
      String origID = null;
      boolean primeira = true;
      while( !levelStack.isEmpty() )
      {
        if( primeira )//the first is the destination level
        {
          destID = (String)levelStack.pop();
          primeira = false;
        }
        else
          destID = origID;
        
        if(levelStack.isEmpty())
          break;

        origID = (String)levelStack.pop();

        final String finalDestID = destID;
        final String finalOrigID = origID;

        Element destLevelElem = XMLUtils.SimpleXPath.selectSingleNode( this.gadgetElem, "//level", new XMLUtils.SimpleXPath.Filter(){
          public boolean accept( Element elem ){
            String id = XMLUtils.getAttributeAsString( elem, "id" );
            if( id != null && id.equals( finalDestID ) )
              return true;

            return false;
          }
        });
        
        Element onClickElem = XMLUtils.SimpleXPath.selectSingleNode( gadgetElem, "//level//on-click", new XMLUtils.SimpleXPath.Filter(){
          public boolean accept( Element elem ) {
            if("level".equalsIgnoreCase(elem.getName())) {
              String id = XMLUtils.getAttributeAsString(elem, "id");
              if (id != null && id.equals(finalOrigID))
                return true;

              return false;}

            if("on-click".equalsIgnoreCase(elem.getName())) {
              String navigateTo = XMLUtils.getAttributeAsString(elem, "navigate-to");
              if (navigateTo != null && navigateTo.equals(finalDestID))
                return true;

              return false;
            }
            return false;
          }
        });

        // When no explicit on-click links the levels, but the origin level holds an HTML5
        // component, one is built from the incoming parameters that the destination declares as
        // arguments.
        if(onClickElem == null && destLevelElem != null) {

          final Element origLevelElem = XMLUtils.SimpleXPath.selectSingleNode(gadgetElem, "//level", new XMLUtils.SimpleXPath.Filter() {
            public boolean accept(Element elem) {
              String id = XMLUtils.getAttributeAsString(elem, "id");
              if (id != null && id.equals(finalOrigID)) {
                return true;
              }
              return false;
            }
          });

          if (containsHtml5Component(origLevelElem.getChildren("container"))) {
            onClickElem = buildNavigateToHtml5Component(incomingOnClickParamsElem, origID, destLevelElem);
          }
        }
        if( onClickElem == null || destLevelElem == null)
          throw new Exception( new StringBuilder().append( "Não foi encontrado o relacionamento entre níveis: " ).append( origID ).append( " -> " ).append( destID ).append( "[path: " ).append( levelPathTemp2 ).append( "]" ).toString() );     

        Map<String, String> destLevelArguments = new HashMap<String, String>();
        Element argumentsElem = destLevelElem.getChild( "args" );
        if( argumentsElem != null ){
          List arguments = argumentsElem.getChildren( "arg" );
          for(Iterator ite = arguments.iterator(); ite.hasNext();){
            Element arg = (Element)ite.next();
            String id = arg.getAttributeValue( "id" );
            String type = arg.getAttributeValue( "type" );
            
            destLevelArguments.put( id, type );
          }
        }

        List params = onClickElem.getChildren( "param" );
        for(Iterator ite = params.iterator(); ite.hasNext();){
          Element param = (Element)ite.next();
          String id = param.getAttributeValue( "id" );
          if( !destLevelArguments.containsKey( id ) )
            throw new Exception( new StringBuilder().append( "Erro interno: parametro de on-click '" ).append( id ).append( "' não foi definido como argumento no level '" ).append( destID ).append( "' para o gadget " ).append( this.gadgetTitle ).append( ". path=" ).append( origID ).append( " -> " ).append( destID ).toString());

          if( !this.resolvedOnClickParams.containsKey( id ) ){
            if(incomingOnClickParams.containsKey( id )){
              this.resolvedOnClickParams.put( id, convertParamValue( incomingOnClickParams.get( id ), id, destLevelArguments.get( id ) ) );
            }else{
              throw new Exception( new StringBuilder().append( "Erro interno: parametro de on-click '" ).append( id ).append( "' faltando para o gadget " ).append( this.gadgetTitle ).append( ". path=" ).append( origID ).append( " -> " ).append( destID ).toString());
            }
          }
        }
      }
    }

    /**
     * Searches the given elements and up to two levels of nested containers for an html5component.
     * Content nodes whose toString contains "Text" are skipped before the cast to Element.
     */
    private boolean containsHtml5Component(List listContainer){

        for (int i = 0; i < listContainer.size(); i++) {
            Element dataUI = (Element)listContainer.get(i);
            if(dataUI.getName().equals("html5component")){
                return true;
            }else if(dataUI.getName().equals("container")) {
                for (int j = 0; j < dataUI.getContentSize(); j++) {
                    if(!dataUI.getContent(j).toString().contains("Text")){
                        Element dataUI2 = (Element) dataUI.getContent(j);
                        if(dataUI2.getName().equals("html5component")){
                            return true;
                        }else if(dataUI2.getName().equals("container")) {
                            for (int k = 0; k < dataUI2.getContentSize(); k++) {
                                if(!dataUI2.getContent(k).toString().contains("Text")) {
                                    Element dataUI3 = (Element) dataUI2.getContent(k);
                                    if (dataUI3.getName().equals("html5component")) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
      }

    /**
     * Builds an on-click from the request. It finds the first inner container of the destination's
     * container that holds an html5component, and copies each incoming "parameter" whose id is a
     * destination arg into a "param" with the same attributes and text. A destination without args
     * gets an empty on-click.
     */
    private Element buildNavigateToHtml5Component(Element incomingOnClickParamsElem, String origID, Element destLevelElem){
        Element onClickElem = null;
        onClickElem = new Element("on-click");
        Element levelContainer = destLevelElem.getChild("container");
        for (Object containerObj : levelContainer.getChildren("container")) {
            Element containerObjEl = (Element)containerObj;
            if(containerObjEl.getChild("html5component") != null) {
                for (Object childObj : incomingOnClickParamsElem.getChildren("parameter")) {
                    Element childElement = (Element)childObj;
                    boolean existChild = false;
                    if(destLevelElem.getChild("args") == null) return onClickElem;
                    for (Object destChildObj : destLevelElem.getChild("args").getChildren()) {
                        Element destChildElement = (Element)destChildObj;
                        if (destChildElement.getAttribute("id").getValue().equals(childElement.getAttribute("id").getValue())) {
                            existChild = true;
                            break;
                        }
                    }
                    if (existChild) {
                        Element param = new Element("param");
                        for (Object childElementAttribute : childElement.getAttributes()) {
                            Attribute attribute = (Attribute)childElementAttribute;
                            param.setAttribute(attribute.getName(), attribute.getValue());
                        }
                        for (Object childElementContent : childElement.getContent()) {
                            Text content = new Text(((Text)childElementContent).getText());
                            param.setContent(content);
                        }
                        onClickElem.addContent(param);
                    }
                }
                break;
            }
        }
        return onClickElem;
    }

  /**
   * Fills resolvedPromptParams. Only non-blank incoming values are kept. A "datePeriod" id PERIODO
   * yields PERIODO.INI and PERIODO.FIN instead of the bare id, while other ids yield one entry.
   * Each entry also gets "<id>_TYPE" with the upper-cased metadata. A required parameter without a
   * value throws.
   */
  private void processPromptParameters( Element reqElement ) throws Exception{
      resolvedPromptParams = new HashMap();
      multiListPromptParams = new HashSet();

      Element declaredPromptParameters = this.gadgetElem.getChild( "prompt-parameters" );
      if( declaredPromptParameters != null ){
          Element incomingParamsElem = reqElement.getChild( "prompt-parameters" );
          Map incomingParams = new HashMap();

          if(incomingParamsElem != null)
          {
              for( Iterator ite = incomingParamsElem.getChildren().iterator(); ite.hasNext(); )
              {
                  Element incomingParamElem = (Element)ite.next();
                  String paramID = incomingParamElem.getAttributeValue( "id" );
                  String paramValue = StringUtils.getEmptyAsNull( incomingParamElem.getTextTrim() );
                  if(paramValue != null)
                      incomingParams.put( paramID, paramValue );
              }
          }

          String [] paramsSufixes;
          
          
          paramsSufixes = new String[]{ "", ".INI", ".FIN" };
          
          for( Iterator ite = declaredPromptParameters.getChildren().iterator(); ite.hasNext(); )
          {
              Element declaredParamElem = (Element)ite.next();

              boolean isRequired = Boolean.valueOf( declaredParamElem.getAttributeValue( "required", "false" ) );
              String id = XMLUtils.getRequiredAttributeAsString( declaredParamElem, "id" );
              String metadata = XMLUtils.getRequiredAttributeAsString( declaredParamElem, "metadata" );

              boolean isDatePeriod = "datePeriod".equalsIgnoreCase( metadata );

              for( int i = (isDatePeriod ? 1 : 0); i < paramsSufixes.length; i++ )
              {
                String searchID = new StringBuilder().append( id ).append( paramsSufixes[ i ] ).toString();

                Object value = null;

                if( incomingParams.containsKey( searchID ) ){
                  value = convertParamValue( incomingParams.get( searchID ), searchID, metadata );
                }else if( isRequired )
                  throw new Exception( new StringBuilder().append( "Erro interno: Parametro requerido '" ).append(searchID).append( "' faltando para o gadget '" ).append( gadgetTitle ).append( "'." ).toString() );

                // Optional parameters without a value are stored as null, so named parameters of
                // the same name bind to null.
                this.resolvedPromptParams.put( searchID, value );
                this.resolvedPromptParams.put(new StringBuilder().append(searchID).append("_TYPE").toString(), metadata.toUpperCase());

                if( !isDatePeriod )
                  break;
              }
          }
      }

      final AuthenticationInfo authInfo = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();

      final DateFormat hojeDf = new SimpleDateFormat( "dd/MM/yyyy" );
      final DateFormat inicioMesDf = new SimpleDateFormat( "'01'/MM/yyyy" );
      
      final Date curDate = new Date();
      
      // Session values are put last, so they override a declared prompt with the same id.
      this.resolvedPromptParams.put( "CODUSU_LOG", authInfo.getUserID());
      this.resolvedPromptParams.put( "CODGRU_LOG", authInfo.getGroupID());
      this.resolvedPromptParams.put( "CODPARC_B2B", authInfo.getCodParc());
      this.resolvedPromptParams.put( "CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));

      // HOJE is today at midnight, obtained by formatting without the time and parsing back.
      // INICIO_MES is built the same way from day 01 of the current month.
      this.resolvedPromptParams.put( "HOJE", new Timestamp( hojeDf.parse( hojeDf.format( curDate ) ).getTime() ) );
      this.resolvedPromptParams.put( "AGORA", new Timestamp( System.currentTimeMillis() ) );
      this.resolvedPromptParams.put( "INICIO_MES", new Timestamp( hojeDf.parse( inicioMesDf.format( curDate ) ).getTime() ) );
  }

  /**
   * Recursively searches containers at any depth for an html5component. Unlike
   * containsHtml5Component, it has no depth limit.
   */
  private  boolean hasHtml5Component(Element container){
        for( Object obj : container.getChildren() ){
          Element child = (Element) obj;
          if("container".equals(child.getName())) {
            if (hasHtml5Component(child))
              return true;
            continue;
          }
          if("html5component".equals(child.getName()))
            return true;
        }
        return false;
  }

  /**
   * Returns the ids to render for a refresh request, or null to render everything, after filling
   * resolvedDetailParams. A refresh-details element in the request is used directly. Without one,
   * when on-click parameters arrive for a level with args and a container holding an HTML5
   * component, or a parameter named "hasHtml5Component" is present, an equivalent request is built
   * from them.
   */
  private Set<String> processDetails( Element reqElem, Element level )
    throws Exception
  {
    this.resolvedDetailParams = new HashMap();

    Element incomingDetailElem = reqElem.getChild( "refresh-details" );

    boolean hasHtml5Component = false;
    if(incomingDetailElem != null){
        hasHtml5Component = hasHtml5Component(level);
    }else if( incomingDetailElem == null && (reqElem.getChild( "onclick-parameters" ) != null && reqElem.getChild( "onclick-parameters" ).getContentSize() > 0) &&
            (level.getChild("args") != null && level.getChild("container") != null)){
        hasHtml5Component = false;
        for (Object obj : reqElem.getChild( "onclick-parameters" ).getChildren()) {
            Element child = (Element)obj;
            if(child.getAttributeValue("id").equals("hasHtml5Component")){
                hasHtml5Component = true;
                break;
            }
        }
        if(hasHtml5Component || (level.getChild( "container" ).getChildren() != null && hasHtml5Component(level.getChild( "container" )))){
            incomingDetailElem = buildRefreshDetails(level.getChild( "container" ).getChildren(), reqElem.getChild( "onclick-parameters" ), level.getChild("args").getChildren());
        }
    }

    if( incomingDetailElem != null ){
      final String masterId = XMLUtils.getRequiredAttributeAsString( incomingDetailElem, "master" );
      String uiListIds = XMLUtils.getRequiredAttributeAsString( incomingDetailElem, "ui-list" );

      Map incomingDetailParams = new HashMap();

      for( Iterator ite = incomingDetailElem.getChildren().iterator(); ite.hasNext(); )
      {
        Element incomingDetailParamElem = (Element)ite.next();
        String paramID = incomingDetailParamElem.getAttributeValue( "id" );
        String paramValue = StringUtils.getEmptyAsNull( incomingDetailParamElem.getTextTrim() );

        incomingDetailParams.put( paramID, paramValue );
      }

      Element refreshDetailElem = XMLUtils.SimpleXPath.selectSingleNode( this.gadgetElem, "//*//refresh-details", new XMLUtils.SimpleXPath.Filter(){
        public boolean accept(Element elem ){
            if( "refresh-details".equals( elem.getName() ) )
                return true;
            String id = XMLUtils.getAttributeAsString( elem, "id" );
            if( id != null && id.equals( masterId ) )
                return true;

            return false;
        }
      } );

      // When the gadget defines no matching refresh-details, a definition is synthesized with one
      // param per incoming child, so every incoming parameter is required.
      if( refreshDetailElem == null && incomingDetailElem.getContent().size() > 0 ){
          refreshDetailElem = new Element( "refresh-details" );
          Collection<Element> collection = new ArrayList<Element>();

          for( final Iterator ite = incomingDetailElem.getContent().iterator(); ite.hasNext(); ){
                 final Element param = (Element)ite.next();
                 final Element argument = new Element( "param" );
                 argument.setAttribute( "id", param.getAttributeValue( "id" ) );
                 collection.add( argument);
          }
          refreshDetailElem.setContent(collection);
      }

      // auto-refresh="true" allows a request whose master has no definition. Without it, the
      // request is rejected.
      boolean autoRefresh =  "true".equals(incomingDetailElem.getAttributeValue( "auto-refresh" ));

      if( !autoRefresh && refreshDetailElem == null ){
          throw new Exception( new StringBuilder().append( "Não foi encontrado o elemento master : " ).append( masterId ).toString());
      }

      Set<String> detailParams = new HashSet<String>();

      if( refreshDetailElem != null )
      {
        List params = refreshDetailElem.getChildren( "param" );
        for( Iterator ite = params.iterator(); ite.hasNext(); ){
          Element param = (Element)ite.next();
          detailParams.add( param.getAttributeValue( "id" ) );
        }
      }

      // Ids in ui-list may be separated by ';' or ','. Each id must exist somewhere in the gadget.
      StringTokenizer tokenizer = new StringTokenizer( uiListIds, ";," );
      Set<String> detailIds = new HashSet<String>();

      while( tokenizer.hasMoreTokens() ){
        final String detailUiId = tokenizer.nextToken();
        detailIds.add( detailUiId );

        Element detailUiElem = XMLUtils.SimpleXPath.selectSingleNode( this.gadgetElem, "//*", new XMLUtils.SimpleXPath.Filter(){
          public boolean accept( Element elem ){
            String id = XMLUtils.getAttributeAsString( elem, "id" );
            if( id != null && id.equals( detailUiId ) )
              return true;

            return false;
          }
        });

        if( detailUiElem == null )
          throw new Exception( new StringBuilder().append( "Não foi encontrado o elemento detail : " ).append( detailUiId ).toString() );        

        Map<String, String> detailUiArguments = new HashMap<String, String>();

          Element argumentsElem = null;
          // For HTML5 refreshes, the allowed arguments are the level's args plus every incoming
          // parameter id, typed "text", instead of the detail element's own args.
          if( hasHtml5Component && (incomingDetailElem.getChildren("parameter").size() > 0 && level.getChild("args") != null)){
              Collection<Element> collection = new ArrayList<Element>();
              List<String> parameters = new ArrayList<String>();

              for( final Object iteLevelArg : level.getChild("args").getChildren() ){
                  final Element argument = (Element)iteLevelArg;
                  final String idLevelArgValue = argument.getAttributeValue( "id" );
                  parameters.add(idLevelArgValue);
                  final Element arg = new Element( "arg" );
                  arg.setAttribute( "id", idLevelArgValue );
                  arg.setAttribute( "type", argument.getAttributeValue( "type" ) );
                  collection.add( arg );
              }

              for( final Object iteIncomingArg : incomingDetailElem.getChildren("parameter") ){
                  final String idIncomingArgValue = ((Element)iteIncomingArg).getAttributeValue( "id" );
                  if(!parameters.contains(idIncomingArgValue)) {
                      final Element arg = new Element("arg");
                      arg.setAttribute("id", idIncomingArgValue);
                      arg.setAttribute("type", "text" );
                      collection.add(arg);
                  }
              }
              argumentsElem =  new Element( "args" ).addContent(collection);
          }else {
              argumentsElem = detailUiElem.getChild("args");
          }

        if( argumentsElem != null )
        {
          List arguments = argumentsElem.getChildren( "arg" );
          for( Iterator ite = arguments.iterator(); ite.hasNext(); )
          {
            Element arg = (Element)ite.next();
            String id = arg.getAttributeValue( "id" );
            String type = arg.getAttributeValue( "type" );

            detailUiArguments.put( id, type );
          }
        }

        // Every detail param must be an argument of each listed detail and must have a value in
        // the request. The first detail that supplies an id decides its converted value.
        for( String id : detailParams ) {
          if( !detailUiArguments.containsKey( id ) )
            throw new Exception( new StringBuilder().append( "Erro interno: parâmetro de refresh-detail '" ).append( id ).append( "' não foi definido como argumento no detail '" ).append( detailUiId ).append( "' para o gadget " ).append( this.gadgetTitle ).append( "." ).toString() );

          if( !this.resolvedDetailParams.containsKey( id ) )
          {
            if( incomingDetailParams.containsKey( id ) ){
              this.resolvedDetailParams.put( id, convertParamValue( incomingDetailParams.get( id ), id, detailUiArguments.get( id ) ) );
            }else
              throw new Exception( new StringBuilder().append( "Erro interno: parâmetro de refresh-detail '" ).append( id ).append( "' faltando para o gadget " ).append( this.gadgetTitle ).append(".").toString());
          }
        }
      }

      return detailIds;
    }

    return null;
  }

  /**
   * Builds a refresh request from the level's containers. Each top element, or the first element
   * inside it, is listed in ui-list and becomes master, so the last one wins. The on-click
   * parameters that are level args are copied as "parameter". Ids G1 and G2 give "G1;,G2". When no
   * parameter was copied, null is returned.
   */
  private Element buildRefreshDetails(List<Element> listContainer, Element onClickParams, List levelArguments){
      Element incomingDetailElem = new Element("refresh-details");
      StringBuilder uiList = new StringBuilder("");

      for (Element aListContainer : listContainer) {
          Element detail = null;
          if(aListContainer.toString().contains("container")){
              for (Object child : aListContainer.getChildren()) {
                  if(!child.toString().contains("Text")){
                      detail = (Element) child;
                      break;
                  }
              }
          }else{
              detail = aListContainer;
          }

          if(detail != null) {
              uiList.append(detail.getAttribute("id").getValue()).append(";,");
              incomingDetailElem.setAttribute("master", detail.getAttribute("id").getValue());
          } else{
              continue;
          }

          Collection<Element> collection = new ArrayList<Element>();

          for(int i = 0; i < onClickParams.getContentSize(); i++){
              Element param = (Element)onClickParams.getContent().get(i);
              Element argument = new Element( "parameter" );
              argument.setAttribute( "id", param.getAttributeValue( "id" ) );
              argument.setText(param.getText());
              Iterator argIte = levelArguments.iterator();
              while (argIte.hasNext()) {
                  Element arg = (Element) argIte.next();
                  if (arg.getAttributeValue("id").equals(argument.getAttributeValue("id"))){
                      collection.add( argument);
                      break;
                  }
              }

          }

          incomingDetailElem.addContent(collection);
      }

      if(incomingDetailElem.getContentSize() > 0){
          incomingDetailElem.setAttribute("ui-list", uiList.substring(0, uiList.length() - 2));
          return incomingDetailElem;
      }else{
          return null;
      }
  }

  /**
   * Converts a raw text value by metadata, in lower case. A "list:" style prefix is stripped, so
   * "multilist:entity" is read as "entity". Entity and number types give a BigDecimal, except for
   * multilists or unparsable text, which stay strings. Booleans map "true" to "S" and other text
   * to "N", unless the text is already S, N or "S-N". Date types are parsed as dd/MM/yyyy. Unknown
   * types give null.
   */
  private Object convertParamValue( Object value, String id, String metadata )
    throws Exception
  {
    String valueAsString = value == null ? null : StringUtils.getEmptyAsNull( value.toString() );

    metadata = metadata.toLowerCase();
    // The multilist mark is recorded before the null check, so an empty multilist value still
    // expands as a list in SQL.
    boolean isMultiList = metadata.startsWith( "multilist" );
    if( isMultiList )
      this.multiListPromptParams.add( id );

    if( valueAsString == null )
      return null;

    try{
      if( metadata.indexOf( "list" ) > -1 )
        metadata = metadata.substring( metadata.indexOf( ":" ) + 1 );

      if( (metadata.startsWith( "entity" )) || "integer-decimal-number".indexOf( metadata ) > -1 ){
        try{
          return isMultiList ? valueAsString : BigDecimalUtil.valueOf(valueAsString);
        }
        catch (NumberFormatException e){
           return valueAsString;
        }
      }
      else if( "text".equals( metadata ) )
        return valueAsString;
      else if( "boolean".equals( metadata ) ){
        if( "S-N".indexOf( valueAsString ) > -1 ){
          return valueAsString;
        }else{
          return Boolean.valueOf( valueAsString ).booleanValue() ? "S" : "N";
        }
      }
      else if( "date-dateperiod-datecalendar".indexOf( metadata ) > -1 ){
        dateFormat.applyPattern( DEFAULT_MASK_ddMMyyyy );
        return new Timestamp( dateFormat.parse( valueAsString ).getTime() );
      }
      
      return null;
    }catch(Exception e ){
        IllegalStateException error = new IllegalStateException(new StringBuilder().append( "Erro ao converter parametro '" ).append( id ).append( "'. Valor informado: " ).append( value ).toString());
        error.initCause(e);

        throw error;
    }
  }

    /**
     * Returns a copy with every child's trimmed text substituted. A null replacer returns the copy
     * unchanged.
     */
    private Element generateOnClickLauncherElement( Element onClickLauncherElem, ParameterReplacer replacer ) throws Exception{
        onClickLauncherElem = (Element)onClickLauncherElem.clone();

        if(replacer != null){
            Iterator ite = onClickLauncherElem.getChildren().iterator();
            while( ite.hasNext() ){
                Element pkElem = (Element)ite.next();

                String pkExp = replaceOcurrencesOnText( pkElem.getTextTrim(), replacer );

                pkElem.setText( pkExp );
            }
            return onClickLauncherElem;
        }else{
            return onClickLauncherElem;
        }
    }

    /**
     * Rebuilds refresh-details with only the ui-list attribute, which is required, and substituted
     * copies of the param children.
     */
    private Element generateRefreshDetailsElement( Element refreshDetailsElem, ParameterReplacer replacer ) throws Exception{
        String uiList = StringUtils.getEmptyAsNull( refreshDetailsElem.getAttributeValue( "ui-list" ) );
        if( uiList == null )
            throw new Exception( "Erro interno: Elemento 'refresh-details' sem o atributo ui-list." );

        Element rsltRefreshDetailsElem = new Element( "refresh-details" );
        rsltRefreshDetailsElem.setAttribute( "ui-list", uiList );

        for( Iterator ite = refreshDetailsElem.getChildren( "param" ).iterator(); ite.hasNext();){
            Element paramElem = (Element)((Element)ite.next()).clone();
            if(replacer != null) {
                paramElem.setText(replaceOcurrencesOnText(paramElem.getTextTrim(), replacer));
            }
            rsltRefreshDetailsElem.addContent(paramElem);
        }

        return rsltRefreshDetailsElem;
    }

  /**
   * Rebuilds on-click with its required navigate-to and substituted copies of the param children,
   * attributes included.
   */
  private Element generateOnClickElement( Element onClickElem, ParameterReplacer replacer )
    throws Exception
  {
    String navigateTo = StringUtils.getEmptyAsNull( onClickElem.getAttributeValue( "navigate-to" ) );
    if( navigateTo == null )
      throw new Exception( "Erro interno: Elemento 'on-click' sem o atributo navigate-to." );

    Element rsltOnClickElem = new Element( "on-click" );
    rsltOnClickElem.setAttribute( "navigate-to", navigateTo );

    for( Iterator ite = onClickElem.getChildren( "param" ).iterator(); ite.hasNext(); )
    {
      Element paramElem = (Element)((Element)ite.next()).clone();

      if( replacer != null ){
        paramElem.setText( replaceOcurrencesOnText( paramElem.getTextTrim(), replacer ) );
      }

      rsltOnClickElem.addContent( paramElem );
    }

    return rsltOnClickElem;
  }

  /**
   * Builds columns in field order from name, label, type, accumulatedFrom and mask. Fields with
   * formatter children get a ConditionalFormatter whose rules keep document order. Class type and
   * index are filled later by completeTupleMetadata.
   */
  private TupleMetadata buildTupleMetadata( Element metadata )
    throws Exception
  {
    TupleMetadata tpMd = new TupleMetadata();

    for( Iterator ite = metadata.getChildren( "field" ).iterator(); ite.hasNext(); )
    {
      Element fieldElem = (Element)ite.next();

      TupleColumnMetadata col = new TupleColumnMetadata();

      col.normalizedName = fieldElem.getAttributeValue( "name" );
      col.label = fieldElem.getAttributeValue( "label" );
      col.uiType = fieldElem.getAttributeValue( "type" );
      col.accumulatedFrom = fieldElem.getAttributeValue( "accumulatedFrom" );
      col.mask = fieldElem.getAttributeValue( "mask" );

      List<Element> formatters = fieldElem.getChildren("formatter");
      if(formatters.size() > 0) {
          col.conditionalFormatter = new GadgetResolver.ConditionalFormatter(col.uiType);
          col.useCustomFormatter = true;
      }

      for(Element formatter: formatters) {
          col.conditionalFormatter.addRule(formatter);
      }

      tpMd.columns.add( col );
      tpMd.columnsByNormalizedName.put( col.normalizedName, col );
    }

    return tpMd;
  }

    /**
     * Builds spreadsheet column descriptors in field order: width 100, a 1-based index, and the
     * name GridXLSUtils gives that index.
     */
    private List<GridXLSUtils.Coluna> buildXSLMetadata( Element metadata )
            throws Exception
    {
        List<GridXLSUtils.Coluna> colunas = new ArrayList<>();
        int index = 1;
        for( Iterator ite = metadata.getChildren( "field" ).iterator(); ite.hasNext(); )
        {
            Element fieldElem = (Element)ite.next();

            String label = fieldElem.getAttributeValue( "label" );
            String dataField = fieldElem.getAttributeValue( "name" );
            String type = fieldElem.getAttributeValue( "type" );

            colunas.add(new GridXLSUtils.Coluna(label, dataField, 100, index, "", type, GridXLSUtils.getColumnName(index++)));
        }

        return colunas;
    }

  /**
   * Matches each result column to the metadata by its label, with accents replaced and spaces
   * turned into underscores, so "Valor Total" matches field "Valor_Total". The lookup is
   * case-sensitive. Unmatched columns are appended as unknown, and every matched or added column
   * gets its class and 1-based index.
   */
  private void completeTupleMetadata( ResultSetMetaData rsmd, TupleMetadata tpMd ) throws Exception{

    for( int i = 1; i <= rsmd.getColumnCount(); i++ ){
      String normalizedName = rsmd.getColumnLabel( i );

      StringBuffer lblBuf = new StringBuffer();
      lblBuf.append( normalizedName );

      StringUtils.replaceAccentuatedChars( lblBuf );
      StringUtils.replaceString( " ", "_", lblBuf, true );

      normalizedName = lblBuf.toString();

      TupleColumnMetadata colMd = (TupleColumnMetadata)tpMd.columnsByNormalizedName.get( normalizedName );
      if( colMd == null ){
        colMd = new TupleColumnMetadata();
        colMd.normalizedName = normalizedName;
        colMd.label = rsmd.getColumnLabel( i );
        colMd.uiType = UITypes.UNKNOWN;

        tpMd.columns.add( colMd );
        tpMd.columnsByNormalizedName.put( colMd.normalizedName, colMd );
      }

      colMd.classType = Class.forName( rsmd.getColumnClassName( i ) );
      colMd.columnIndex = i;
    }
  }
  
  /**
   * Removes the marked comment block for the resolver's dialect, so that one query text can carry
   * variants per database.
   */
  private void removeCommentByBank(NativeSql sql) throws Exception {
    if(jdbc.getDialect() == 0) {
      sql.removeSQLComment(COMMMENT_ORACLE);
    }
    else {
       sql.removeSQLComment(COMMMENT_SQLSERVER);      
    }
  }

  /**
   * Column list in output order, plus a name index kept in step with it by buildTupleMetadata and
   * completeTupleMetadata.
   */
  public static class TupleMetadata
  {
    public Collection  columns = new ArrayList();
    private Map  columnsByNormalizedName = new HashMap();

    TupleMetadata(){
    }

    /**
     * True when at least one column has formatters. fillDataProviderTable uses it to decide
     * whether each row gets a rowFormatter.
     */
    public boolean useCustomFormatter() {
        if(columns != null && columns.size() != 0) {
            for(Iterator ite = columns.iterator(); ite.hasNext();) {
                TupleColumnMetadata col = (TupleColumnMetadata)ite.next();
                if(col.useCustomFormatter)
                    return true;
            }
            return false;
        } else{
            return false;
        }
    }
  }

  /**
   * Describes one output column. columnIndex is 1-based in the result set and is valid only after
   * completeTupleMetadata. accumulatedValue is the running total across the rows of one fill, and
   * starts empty for each new metadata.
   */
  public static class TupleColumnMetadata{

    public String label;
    public String normalizedName;
    public String uiType;

    private int columnIndex;
    private Class classType;
    private String accumulatedFrom;
    private String mask;
    private BigDecimal accumulatedValue;
    private boolean useCustomFormatter = false;

    private GadgetResolver.ConditionalFormatter conditionalFormatter;
  }

  /**
   * Holds the conditional style rules of one column, built for the column's type letter.
   */
  private static class ConditionalFormatter{
      List<ConditionalFormatterRule> rules = new ArrayList<>();
      String uiType;

        public ConditionalFormatter(String uiType) {
            this.uiType = uiType;
        }

        /**
         * Chooses the rule by the first attribute found, in a fixed order from greaterThan down to
         * formula. A formatter with none of these attributes adds no rule. isEmpty counts as true
         * only for the exact text "true".
         */
        public void addRule(Element formatter) throws Exception {
            if(formatter.getAttribute("greaterThan") != null) {
                rules.add(new RelationalRule(formatter, RelationalOperator.GREATER, uiType));
            }
            else if(formatter.getAttribute("lessThan") != null) {
                rules.add(new RelationalRule(formatter, RelationalOperator.LESS, uiType));
            }
            else if(formatter.getAttribute("greaterEqualThan") != null) {
                rules.add(new RelationalRule(formatter, RelationalOperator.GREATER_EQUAL, uiType));
            }
            else if(formatter.getAttribute("lessEqualThan") != null) {
                rules.add(new RelationalRule(formatter, RelationalOperator.LESS_EQUAL, uiType));
            }
            else if(formatter.getAttribute("equalThan") != null) {
                rules.add(new RelationalRule(formatter, RelationalOperator.EQUAL, uiType));
            }
            else if(formatter.getAttribute("notEqualThan") != null) {
                rules.add(new RelationalRule(formatter, RelationalOperator.NOT_EQUAL, uiType));
            }
            else if(formatter.getAttribute("between") != null) {
                rules.add(new RangeRule(formatter, true, uiType));
            }
            else if(formatter.getAttribute("notBetween") != null) {
                rules.add(new RangeRule(formatter, false, uiType));
            }
            else if(formatter.getAttribute("isEmpty") != null){
                if(formatter.getAttributeValue("isEmpty").equals("true")) {
                    rules.add(new EmptyRule(formatter, true));
                }else{
                    rules.add(new EmptyRule(formatter, false));
                }
            }
            else if(formatter.getAttribute("formula") != null){
                rules.add(new CustomRule(formatter));
            }
        }

        /**
         * Returns the style of the first rule that matches, with newlines removed and runs of one
         * whitespace character collapsed. "color:red;\n  font-weight:bold" becomes "color:red;
         * font-weight:bold". Custom rules get the current row first, and null means no rule
         * matched.
         */
        public String eval( Object value, ResultSet rs ) throws Exception {
            if(rules == null) {
                return null;
            }
            for(ConditionalFormatterRule rule: rules) {
                if(rule instanceof CustomRule) {
                    ((CustomRule) rule).setResultSet(rs);
                }
                if(rule.matches(value))
                    return rule.getStyle().replaceAll("\n","").replaceAll("(\\s)\\1+","$1");
            }

            return null;
        }
  }

  /**
   * Resolves ':' names from detail, then on-click, then prompt values. '$' names are resolved from
   * UI local vars, then gadget vars, or from the BI store when the name itself starts with '$'.
   * Dates are shown as dd/MM/yyyy, and any other prefix returns null.
   */
  private class DefaultParameterReplacer implements GadgetResolver.ParameterReplacer {
    String acceptPrefixes;

    public String onParameter(String pName, String prefix)
            throws Exception
    {
      Object pValue = null;
      if(prefix.equals(":")) {
        if (GadgetResolver.this.resolvedDetailParams != null && GadgetResolver.this.resolvedDetailParams.containsKey(pName)) {
          pValue = GadgetResolver.this.resolvedDetailParams.get(pName);
        } else if (GadgetResolver.this.resolvedOnClickParams.containsKey(pName)) {
          pValue = GadgetResolver.this.resolvedOnClickParams.get(pName);
        } else if (GadgetResolver.this.resolvedPromptParams.containsKey(pName))
          pValue = GadgetResolver.this.resolvedPromptParams.get(pName);
      }
      else if(prefix.equals("$")) {
        if (pName.startsWith("$")) {
          pValue = GadgetResolver.this.datawareHouse.getVariable(pName);
        }  else if(GadgetResolver.this.resolvedUILocalVars.containsKey(pName)) {
            pValue = GadgetResolver.this.resolvedUILocalVars.get(pName);
        }  else if(GadgetResolver.this.resolvedLocalVars.containsKey(pName)){
            pValue = GadgetResolver.this.resolvedLocalVars.get(pName);
        }
      }

      if( pValue instanceof Date )
      {
        GadgetResolver.this.dateFormat.applyPattern( GadgetResolver.DEFAULT_MASK_ddMMyyyy );
        pValue = GadgetResolver.this.dateFormat.format( pValue );
      }

      return pValue != null ? pValue.toString() : null;
    }    
  }
  
  /**
   * Same lookup as DefaultParameterReplacer, but the current section's values come before the UI
   * local vars.
   */
  private class AnaliseRentabilidadeParameterReplacer implements GadgetResolver.ParameterReplacer {
      String acceptPrefixes;

      public String onParameter(String pName, String prefix)
              throws Exception
      {
          Object pValue = null;
          if(prefix.equals(":")) {
              if (GadgetResolver.this.resolvedDetailParams != null && GadgetResolver.this.resolvedDetailParams.containsKey(pName)) {
                  pValue = GadgetResolver.this.resolvedDetailParams.get(pName);
              } else if (GadgetResolver.this.resolvedOnClickParams.containsKey(pName)) {
                  pValue = GadgetResolver.this.resolvedOnClickParams.get(pName);
              } else if (GadgetResolver.this.resolvedPromptParams.containsKey(pName))
                  pValue = GadgetResolver.this.resolvedPromptParams.get(pName);
          }
          else if(prefix.equals("$")) {
              if (pName.startsWith("$")) {
                  pValue = GadgetResolver.this.datawareHouse.getVariable(pName);
              }  else if(GadgetResolver.this.anaRelResolvedUILocalVars.containsKey(pName)){
                  pValue = GadgetResolver.this.anaRelResolvedUILocalVars.get(pName);
              }else if(GadgetResolver.this.resolvedUILocalVars.containsKey(pName)) {
                  pValue = GadgetResolver.this.resolvedUILocalVars.get(pName);
              }  else if(GadgetResolver.this.resolvedLocalVars.containsKey(pName)){
                  pValue = GadgetResolver.this.resolvedLocalVars.get(pName);
              }
          }

          if( pValue instanceof Date )
          {
              GadgetResolver.this.dateFormat.applyPattern( GadgetResolver.DEFAULT_MASK_ddMMyyyy );
              pValue = GadgetResolver.this.dateFormat.format( pValue );
          }

          return pValue != null ? pValue.toString() : null;
      }
  }

  /**
   * Depth-first walk of an element tree. canTraverse returning false prunes a whole subtree.
   * Elements with children only recurse, and onLeaf runs for childless elements, including the
   * root when it has none.
   */
  private static class LeafNavigator
  {
    Navigator  nav;

    LeafNavigator(Navigator nav){
      this.nav = nav;
    }

    void traverse( Element elem ) throws Exception
    {
      if( !nav.canTraverse( elem ) )
        return;

      List children = elem.getChildren();
      if( !children.isEmpty() )
      {
        for( Iterator ite = children.iterator(); ite.hasNext(); )
          traverse( (Element)ite.next() );

        return;
      }

      nav.onLeaf( elem );
    }

    private static interface Navigator
    {
      public abstract boolean canTraverse( Element paramElement );

      public abstract void onLeaf( Element paramElement ) throws Exception;
    }
  }

  /**
   * Looks up BI variables by name: the latest value by change date, or the bare variable row when
   * it has no values. Results are cached per name, null included, so each name is queried at most
   * once per resolver.
   */
  private class DatawareHouse
  {
    Map  alreadyResolved = new HashMap();
    NativeSql  sql;

    DatawareHouse()  {
      this.sql = new NativeSql( GadgetResolver.this.jdbc );
      this.sql.appendSql( " SELECT VAR.NOMEVAR,VAR.TIPOSAIDA,VRE.VALOR" );
      this.sql.appendSql( " FROM TMDVAR VAR" );
      this.sql.appendSql( " LEFT JOIN TMDVRE VRE ON (VAR.CODVAR = VRE.CODVAR)" );
      this.sql.appendSql( " WHERE" );
      this.sql.appendSql( " VAR.NOMEVAR = :NOMEVAR AND" );
      this.sql.appendSql( " (VRE.CODVAR IS NULL OR VRE.DTALTER = (" );
      this.sql.appendSql( "    SELECT MAX(VRE2.DTALTER) FROM TMDVRE VRE2 WHERE VRE2.CODVAR = VRE.CODVAR" );
      this.sql.appendSql( " ))" );
      // The statement is kept and reused across lookups, so only NOMEVAR changes between calls.
      this.sql.setReuseStatements( true );
    }

    private Object getVariable( String name )
      throws Exception
    {
      ResultSet rset = null;
      try{
        if( this.alreadyResolved.containsKey( name ) ){
          return this.alreadyResolved.get( name );
        }else{
          // The name is upper-cased for the query but cached under the name as given.
          this.sql.setNamedParameter( "NOMEVAR", name.toUpperCase() );

          rset = this.sql.executeQuery();

          Object result = null;
          if( rset.next() ){
            String valor = StringUtils.getEmptyAsNull( rset.getString( "VALOR" ) );
            if( valor != null ){
              String tipo = rset.getString( "TIPOSAIDA" );
              if( "D-R".indexOf( tipo ) > -1 ){
                result = new Timestamp( Long.valueOf( valor ).longValue() );
              }else if( "F-I".indexOf( tipo ) > -1 ){
                result = new BigDecimal( valor );
              }else if( "H".equals( tipo ) ) {
                result = new BigDecimal( valor );
              }else if( "S".equals( tipo ) ){
                result = valor;
              }else{
                throw new Exception( "Variável de BI com tipo não suportado: " + tipo );
              }
            }

            this.alreadyResolved.put( name, result );
          }else{
            // A missing variable throws and is not cached, so a later call queries again.
            throw new Exception( "Variável de BI não encontrada: " + name );
          }

          return result;
        }
      }
      finally{
        if( rset != null )
          rset.close();
      }
    }
  }

  /**
   * Environment object bound as "__env" in the interpreter. The helper functions defined there
   * call its methods, and uiElement is set by buildDataProviderFromBSH before the script runs.
   */
  public class BSHEnv
  {
    public Element uiElement;

    public BSHEnv()  {
    }

    /**
     * Checks detail, on-click, then prompt values, the same order the ':' placeholders use. An
     * unknown name gives null.
     */
    public Object getParam( String name ){
      if( GadgetResolver.this.resolvedDetailParams != null && GadgetResolver.this.resolvedDetailParams.containsKey( name ) ){
        return GadgetResolver.this.resolvedDetailParams.get( name );
      }
      if( GadgetResolver.this.resolvedOnClickParams.containsKey( name ) ){
        return GadgetResolver.this.resolvedOnClickParams.get( name );
      }
      if( GadgetResolver.this.resolvedPromptParams.containsKey( name ) ){
        return GadgetResolver.this.resolvedPromptParams.get( name );
      }
      
      return null;
    }

    /**
     * A name starting with '$' is passed unchanged, '$' included, to the BI store. Other names
     * check UI vars, then gadget vars.
     */
    public Object getVar( String name ) throws Exception{
      if( name.startsWith( "$" ) ){
        return GadgetResolver.this.datawareHouse.getVariable( name );
      }else{
        //Nivel UI
        if(GadgetResolver.this.resolvedUILocalVars.containsKey( name )) {
            return GadgetResolver.this.resolvedUILocalVars.get(name);
        }
        //Nivel Gadget
        if( GadgetResolver.this.resolvedLocalVars.containsKey( name ) ){
          return GadgetResolver.this.resolvedLocalVars.get( name );
        }
      }
      return null;
    }

    public void setVar( String nome, Object val )
      throws Exception
    {
        // Writes to the gadget-level map, so the value is visible to later local vars, to
        // placeholders and to every later SQL binding.
        GadgetResolver.this.resolvedLocalVars.put( nome, val );
    }
  }

  /**
   * Must be set before resolve. Once set, every other UI element is skipped, the target grid loses
   * its row limit, and the grid is exported.
   */
  public void setGridExporterCallBack(GridExporterCallBack gridExporterCallBack)
  {
      this.gridExporterCallBack = gridExporterCallBack;
  }

  /**
   * Export hook. getGridId selects the grid, and doCallBack receives its resolved element just
   * before resolution stops.
   */
  public static abstract interface GridExporterCallBack
    {
      public abstract String getGridId();
      public abstract void doCallBack( Element resolvedUIElement ) throws Exception;
    }
}
