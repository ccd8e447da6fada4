/*
 * Builds an exported report file from column metadata and a JRXML layout. The layout is loaded and
 * given user and title parameters. Each column then adds a header label, a detail field and, for
 * some types, a summed footer. The design is compiled, filled from the bean data source, and
 * returned as a serialized JasperPrint or as PDF bytes. buildFile(ExporterConfig) drives this path
 * inside an open JDBC session and JapeSession. The interceptor chosen from the resource URI adds
 * required columns and can supply footer sum expressions. The nested class loader routes report
 * resource lookups through the supplied JasperResource.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.jasper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.dataunit.annotations.manager.DataExporterInterceptorManager;
import br.com.meldaria.modelcore.dataunit.dataexporter.DataExporterUtils;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExportFileStrategy;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExportRules;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterColumMetadata;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterConfig;
import br.com.meldaria.modelcore.dataunit.dataexporter.IDataExporterInterceptor;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.resource.ResourceURI;

import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRAbstractBeanDataSource;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.HorizontalAlignEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JasperFormatterBuilder implements ExportFileStrategy
{
    // Cap on the summed widths of the columns kept by processColumns; the check runs before a
    // column's width is added.
    private static final int MAX_BAND_WIDTH = 900;
    // Index of the URI path segment that holds the resource ID, so the first segment is used.
    private static final Integer RESOURCE_ID_INDEX = 0;

    // Created once per builder from the entity name and resource ID. It is read both when
    // collecting columns and when building footer sums.
    private IDataExporterInterceptor exporterInterceptor;

    // Supplies the rows when the compiled report is filled, so it must match the fields added
    // during compilation.
    private JRAbstractBeanDataSource jasperDataSource;
    private JasperResource jasperResourceLoader;
    private JasperClassLoader jasperClassLoader;
    private ExportRules exportRules;

    private String entityName;
    private String resourceID;

    // The URI's authority becomes the entity name and its first path segment the resource ID.
    // Together they select the interceptor; ResourceURI.of failures propagate out of the
    // constructor.
    public JasperFormatterBuilder(JRAbstractBeanDataSource jasperDataSource, JasperResource jasperResourceLoader,
                                  ExportRules exportRules, String resourceURI) throws Exception
    {
        this.jasperDataSource = jasperDataSource;
        this.jasperResourceLoader = jasperResourceLoader;
        this.jasperClassLoader = new JasperClassLoader();
        this.exportRules = exportRules;

        ResourceURI uri = ResourceURI.of(resourceURI);

        this.entityName = uri.getAuthority();
        this.resourceID = uri.getPath(RESOURCE_ID_INDEX);

        exporterInterceptor =  DataExporterInterceptorManager.newInstance(this.entityName, this.resourceID);
    }


    @Override
    public byte[] buildFile(ExporterConfig exporterConfig) throws Exception
    {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            hnd = JapeSession.open();

            // Starts empty and is handed to the interceptor's sum-expression builder, which may
            // read or fill it per footer.
            Map<String, String> extraParams = new HashMap();

            // Columns come back in insertion order under keys c1, c2, …, and compile lays them out
            // left to right in that order.
            Map<String, Map<String, String>> columnByIndexName = processColumns(exporterConfig);

            JasperDesign design = createJasperDesign(exporterConfig);

            // The parameter names filled here match the ones createJasperDesign guarantees on the
            // design, so the fill finds a declared parameter for each.
            Map parameters = resolveParameters(exporterConfig, jdbc);

            // compile mutates the design by adding elements, fields and variables before compiling
            // it.
            JasperReport compiledReport = compile(design, columnByIndexName.values(), parameters, extraParams);

            JasperPrint print = JasperFillManager.fillReport(compiledReport, parameters, jasperDataSource);

            return buildFile(print);
        } finally {
            // Runs on success and on failure, releasing both sessions opened at the start even if
            // compile, fill or export throws.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    // Serializes the filled print as-is when the export rules ask for the application's print
    // format; otherwise renders PDF bytes.
    private byte[] buildFile(JasperPrint print) throws Exception
    {
        if(exportRules == null)
            throw new Exception("JasperFormatterBuilder - Undefined required property: exportRules");

        if(exportRules.isUseAppPrint())
            return ObjectSerializer.getByteArray(print);
        else
            return JasperExportManager.exportReportToPdf(print);
    }

    // Loads the JRXML layout and declares TITULO_TELA, LABEL_USUARIO, NOME_USU and COD_USU as
    // String parameters when the layout lacks them. Names already present are left untouched.
    private JasperDesign createJasperDesign(ExporterConfig exporterConfig) throws Exception
    {
        if(exporterConfig.getDesignInputStream() == null)
            throw new Exception("JasperFormatterBuilder - Undefined required property: designInputStream");

        JasperDesign design = JRXmlLoader.load(exporterConfig.getDesignInputStream());

        if(!design.getParametersMap().containsKey("TITULO_TELA")){
            design.addParameter(buildParameter("TITULO_TELA", String.class.getName()));
        }

        String[] paramsToAdd = new String[] {"LABEL_USUARIO", "NOME_USU", "COD_USU"};
        for(int i = 0; i < paramsToAdd.length; i++)
        {
            String param = paramsToAdd[i];
            if(!design.getParametersMap().containsKey(param))
                design.addParameter(buildParameter(param, String.class.getName()));
        }

        return design;
    }

    // Builds the fill parameters. The page, issue date, record-total and "of" labels are looked up
    // through I18nManager with Portuguese defaults.
    private Map resolveParameters(ExporterConfig exporterConfig, JdbcWrapper jdbc) throws Exception
    {
        I18nManager i18n = I18nManager.getInstance();
        Map parameters = new HashMap();
        parameters.put("LABEL_USUARIO", "Usuário");
        parameters.put("NOME_USU", exporterConfig.getNomeUsu());

        parameters.put("TITULO_TELA", exporterConfig.getTitleGrid());

        parameters.put("entityName", exporterConfig.getEntityName());

        parameters.put("LABEL_PAGINA", i18n.getDescricao(jdbc, "labelPagina", "Página"));
        parameters.put("LABEL_EMISSAO", i18n.getDescricao(jdbc, "labelEmissao", "Emissão"));
        parameters.put("LABEL_TOTALREGISTRO", i18n.getDescricao(jdbc, "labelTotRegistros", "Total de registros"));
        parameters.put("LABEL_DE", i18n.getDescricao(jdbc, "labelDe", " de"));

        // REPORT_CLASS_LOADER is JasperReports' built-in parameter for the class loader used to
        // resolve report resources during fill.
        parameters.put("REPORT_CLASS_LOADER", jasperClassLoader);

        // COD_USU is left out of the map when the config has no user code, so the report sees it
        // as null.
        if(exporterConfig.getCodUsu() != null)
            parameters.put("COD_USU", exporterConfig.getCodUsu().toString());

        return parameters;
    }


    private JRDesignParameter buildParameter(String name, String className)
    {
        JRDesignParameter parameter = new JRDesignParameter();
        parameter.setName(name);
        parameter.setValueClassName(className);

        return parameter;
    }

    // Interceptor-required columns go first, then the config's columns; the LinkedHashSet keeps
    // that order and drops duplicates by equals.
    private Map<String, Map<String, String>> processColumns(ExporterConfig exporterConfig)
    {
        Map<String, Map<String, String>> columnsByIndexName = new LinkedHashMap();
        int index = 1;
        int sumBandWidth = 0;

        Set<ExporterColumMetadata> columns = new LinkedHashSet<>(exporterInterceptor.getRequiredColumns());
        columns.addAll(exporterConfig.getColumns());

        for(ExporterColumMetadata column: new ArrayList<>(columns)) {

            // The cap is tested before adding the current width, so the column that crosses it is
            // still kept. With widths 500, 500 and 100, the sum after two columns is 1000 and the
            // third is dropped.
            if(sumBandWidth > MAX_BAND_WIDTH)
                return columnsByIndexName;

            sumBandWidth += column.getWidth();

            String align = DataExporterUtils.resolveAlignment(column.getType());

            // Keys are positional (c1, c2, …) and used only as map keys; the column Id is what
            // names the report field.
            String indexName = "c" + index;

            Map<String, String> columnProps = new HashMap();
            columnProps.put("Id"   , column.getId());
            columnProps.put("Label", column.getLabel());
            columnProps.put("Width", String.valueOf(column.getWidth()));

            if(column.getType() != null)
                columnProps.put("Type", column.getType().toString());

            columnProps.put("Align", align);

            String userInterface = null;

            if(column.getUserInterface() != null)
                userInterface = column.getUserInterface().toString();

            // Stored even when null, so readers of this map must accept a null userInterface.
            columnProps.put("userInterface", userInterface);

            columnsByIndexName.put(indexName, columnProps);

            index++;
        }

        return columnsByIndexName;
    }

    // Header label at y 6, height 14. The alignment comes from JasperConstants.COLUMN_ALIGN, with
    // LEFT when the Align value is null or not in that map.
    private JRDesignStaticText buildColumnTitle(Map column, JRDesignFont columnHeaderFont, int x, Double width, String colKey)
    {
        String align = (String) column.get("Align");
        HorizontalAlignEnum colAlign = (align != null && JasperConstants.COLUMN_ALIGN.containsKey(align)) ?
                JasperConstants.COLUMN_ALIGN.get(align) : HorizontalAlignEnum.LEFT;

        JRDesignStaticText titleElem = new JRDesignStaticText();
        titleElem.setText((String) column.get("Label"));
        titleElem.setFont(columnHeaderFont);
        titleElem.setKey(colKey);
        titleElem.setWidth(width.intValue());
        titleElem.setHeight(14);
        titleElem.setY(6);
        titleElem.setHorizontalAlignment(colAlign);
        titleElem.setX(x);
        return titleElem;
    }

    // Detail cell bound to $F{Id} as a String, keyed data_<Id>, printing blank for null values.
    private JRDesignTextField buildColumnField(Map column,  JRDesignFont columnFont, int x, Double width)
    {
        JRDesignTextField columnField = new JRDesignTextField();
        columnField.setExpression(buildExpressaoCampo((String) column.get("Id"), "java.lang.String"));
        columnField.setX(x);
        columnField.setY(0);
        columnField.setHeight(14);
        columnField.setWidth(width.intValue());
        columnField.setBlankWhenNull(true);
        columnField.setFont(columnFont);
        columnField.setKey("data_" + (String) column.get("Id"));

        // An Align of "undefined" leaves the element's default alignment. Any other value gives
        // LEFT unless it is "right" or "center".
        if(!"undefined".equals( (String) column.get("Align") ) )
        {
            columnField.setHorizontalAlignment(HorizontalAlignEnum.LEFT);

            if("right".equals((String) column.get("Align")))
            {
                columnField.setHorizontalAlignment(HorizontalAlignEnum.RIGHT);

            }
            else if("center".equals((String) column.get("Align")))
            {
                columnField.setHorizontalAlignment(HorizontalAlignEnum.CENTER);
            }
        }

        return columnField;
    }

    // Adds a footer total for one column to the last-page footer band, at the column's x and
    // width.
    private void buildColumnFooter(JasperDesign design, String jrFieldName, String type, int x, int width, JRDesignFont columnFont, Map<String, String> extraParams) throws JRException
    {
        String varName = "SUM_" + jrFieldName;
        JRDesignExpression expressionVar = new JRDesignExpression();

        JRBand lastPageFooterBand = design.getLastPageFooter();
        boolean isTypeTime = "H".equals(type);

        // Time branch: hour and minute fields h_<name> and m_<name> are declared as Long and each
        // is summed over the whole report from 0.
        if(isTypeTime && exporterInterceptor == null)
        {
            String clazzName = Long.class.getName();
            String fieldNameHours   = "h_" + jrFieldName;
            String fieldNameMinutes = "m_" + jrFieldName;

            JRDesignExpression expressionInit = new JRDesignExpression();
            expressionInit.setText("new " + clazzName + "(0)");
            expressionInit.setValueClassName(clazzName);

            JRDesignField fieldSomaHours = buildField(fieldNameHours,clazzName);
            design.addField(fieldSomaHours);
            JRDesignVariable varSumHours = buildFooterSumTimeVariable(fieldNameHours, clazzName, expressionInit);

            JRDesignField fieldSomaMinutes = buildField(fieldNameMinutes, clazzName);
            design.addField(fieldSomaMinutes);
            JRDesignVariable varSumMinutes = buildFooterSumTimeVariable(fieldNameMinutes, clazzName, expressionInit);

            design.addVariable(varSumHours);
            design.addVariable(varSumMinutes);

            // The template adds the hours carried out of the minute total to the hour total and
            // prints both parts as two-digit hours:minutes.
            String TPL_EXPRESSION_TIME = new String("String.format(\"%02d\", $V{VAR_H} + ( ($V{VAR_M} - $V{VAR_M} % 60) / 60) ) + \":\" + String.format(\"%02d\", $V{VAR_M} % 60)");
            expressionVar.setText(TPL_EXPRESSION_TIME.replaceAll("VAR_H", fieldSomaHours.getName()
                                                    .replaceAll("VAR_M", fieldSomaMinutes.getName()))
                                );
            expressionVar.setValueClassName(String.class.getName());

        }
        else
        {
            // Numeric branch: the column's total is read from a BigDecimal field t_<name>, which
            // the data source must provide.
            String fieldName = "t_" + jrFieldName;
            JRDesignField fieldSoma = buildField(fieldName,"java.math.BigDecimal");
            design.addField(fieldSoma);

            JRDesignVariable varSoma = new JRDesignVariable();
            varSoma.setCalculation(CalculationEnum.SUM);

            // Without an interceptor the variable sums $F{t_<name>} directly. Otherwise the
            // interceptor builds the expression text around that field reference.
            if(exporterInterceptor == null)
                varSoma.setExpression(buildExpressaoCampo(fieldName, BigDecimal.class.getName()));
            else {

                JRDesignExpression expression = new JRDesignExpression();

                String textExpression = exporterInterceptor.buildSumExpression(jrFieldName, "$F{" + fieldName + "}", extraParams);

                expression.setText(textExpression);
                expression.setValueClassName(BigDecimal.class.getName());

                varSoma.setExpression(expression);
            }

            // Reset type REPORT means one running total across all rows, starting from BigDecimal
            // zero.
            varSoma.setResetType(ResetTypeEnum.REPORT);
            varSoma.setValueClassName(BigDecimal.class.getName());
            varSoma.setName(varName);

            JRDesignExpression expression = new JRDesignExpression();
            expression.setText("new java.math.BigDecimal(0)");
            expression.setValueClassName(BigDecimal.class.getName());
            varSoma.setInitialValueExpression(expression);
            design.addVariable(varSoma);

            expressionVar.setText("$V{" + varName + "}");
            expressionVar.setValueClassName("java.math.BigDecimal");
        }

        JRDesignTextField somatoria = new JRDesignTextField();
        somatoria.setExpression(expressionVar);

        somatoria.setX(x);
        somatoria.setY(1);
        somatoria.setWidth(width);
        somatoria.setHeight(14);

        // Only numeric totals get the #,###,##0.00 pattern; time totals are already strings.
        if(!isTypeTime)
            somatoria.setPattern("#,###,##0.00");

        somatoria.setFont(columnFont);
        somatoria.setKey(varName);
        somatoria.setHorizontalAlignment(isTypeTime ? HorizontalAlignEnum.CENTER : HorizontalAlignEnum.RIGHT);
        somatoria.setBlankWhenNull(true);

        // Footers go into the last-page footer band, which the loaded layout must define.
        lastPageFooterBand.getChildren().add(somatoria);
    }

    // Builds a report-wide SUM variable named SUM_<fieldName> over the given field, sharing the
    // passed initial-value expression.
    private JRDesignVariable buildFooterSumTimeVariable(String fieldName, String clazzName, JRDesignExpression expressionInit){

        JRDesignVariable varSum = new JRDesignVariable();
        String varName = "SUM_" + fieldName;
        varSum.setCalculation(CalculationEnum.SUM);
        varSum.setResetType(ResetTypeEnum.REPORT);
        varSum.setValueClassName(clazzName);
        varSum.setName(varName);
        varSum.setExpression(buildExpressaoCampo(fieldName, clazzName));
        varSum.setInitialValueExpression(expressionInit);

        return varSum;
    }

    // Lays each column out by finding the previous column's header element by key, then adds its
    // header, detail cell and String field. Columns of footer-eligible types also get a total. The
    // finished design is compiled for the profile's environment.
    private JasperReport compile(JasperDesign design, Collection colunas, Map parametros, Map<String, String> extraParams) throws Exception
    {
        String entityName = (String)parametros.get("entityName");

        JRBand columnHeaderBand = design.getColumnHeader();
        // Only the first detail band receives the column cells.
        JRBand detailBand = design.getDetailSection().getBands()[0];
        
        JRDesignFont columnFont = buildFont(10, false);
        JRDesignFont columnHeaderFont = buildFont(10, true);
        
        String  colKey = "-1";
        int columnCount = 0;

        // xEnd is the right edge of the printable area. For an 842-wide page with 20 margins each
        // side, bandWidth is 802 and xEnd is 822.
        int bandWidth = design.getPageWidth() - ( design.getLeftMargin() + design.getRightMargin() );
        int xEnd = bandWidth + design.getLeftMargin();

        EntityDAO dao = null;

        // With an entity name, column types come from the data dictionary; without one, from each
        // column's Type property.
        if(entityName != null){

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            dao = DataDictionaryUtils.getDao(entityName, dwfFacade);
        }

        for (Iterator ite = colunas.iterator(); ite.hasNext();)
        {
            Map column = (Map)ite.next();
            Double width = new Double((String)column.get("Width"));

            int x = 0;
            // Columns sit 5 units apart. A previous header at x 100 with width 80 puts the next
            // column at x 185.
            if (columnCount > 0)
            {
                JRElement previousElem = columnHeaderBand.getElementByKey(colKey);
                x = previousElem.getX() + previousElem.getWidth() + 5;
            }

            // Widths that overrun are trimmed to fit and floored at 0. With xEnd 822, x 800 and
            // width 50, the width becomes 22.
            if (x + width.intValue() > xEnd)
            {
                width = new Double( (xEnd - x) < 0 ? 0 : (xEnd - x) );
            }

            colKey = "label_" + (String)column.get("Id");
            // Rejects Ids containing '}' because they would break the $F{…} expression text.
            String jrFieldName = checkFieldName((String)column.get("Id"));

            JRDesignStaticText titleElem = buildColumnTitle(column, columnHeaderFont, x, width, colKey);
            JRDesignTextField columnField = buildColumnField(column, columnFont, x, width);
            JRDesignField field = buildField(jrFieldName, "java.lang.String");
            // The column's userInterface value travels as a property on the report field.
            field.getPropertiesMap().setProperty("userInterface", (String)column.get("userInterface"));
            
            columnHeaderBand.getChildren().add(titleElem);
            detailBand.getChildren().add(columnField);
            design.addField(field);

            String type = null;

            if(dao != null) {

                // Underscores in the field name are read as path separators for the dictionary
                // lookup. For example, a_b becomes a.b.
                String fieldNameWithPath = jrFieldName.replace('_','.');
                EntityPropertyDescriptor entityPropertyDescriptor = dao.getEntityPropertyDescriptorByPath(fieldNameWithPath);
                type = entityPropertyDescriptor != null ? entityPropertyDescriptor.getField().getUserType() : null;

            }
            else {

                type = (String) column.get("Type");
            }


            // A footer is built when the type string is found inside "F-C", such as "F" or "C".
            boolean showColumFooter = "F-C".indexOf(StringUtils.getNullAsEmpty( type )) > -1;

            if (showColumFooter)
            {
                buildColumnFooter(design, jrFieldName, type, x, columnField.getWidth(), columnFont, extraParams);
            }
            
            columnCount++;
        }

        // The compile profile's environment follows the application profile: JIVA when isJivaW()
        // is true, otherwise MELDARIA.
        JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
        reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ?
                JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;

        return JasperReportsUtils.compileReport(design, reportProfile);
    }
    
    // PDF output uses the built-in Courier or Courier-Bold fonts, embedded with CP1252 encoding.
    public JRDesignFont buildFont(int tamanho, boolean negrito)
    {
        JRDesignFont fonte = new JRDesignFont();
        fonte.setFontName("Courier New");
        fonte.setPdfFontName(negrito ? "Courier-Bold" : "Courier");
        fonte.setPdfEmbedded(true);
        fonte.setPdfEncoding("CP1252");
        fonte.setFontSize(tamanho);
        fonte.setBold(negrito);
        
        return fonte;
    }
    
    // Wraps a field name as $F{name}. The name goes through checkFieldName first, so a '}' throws
    // IllegalArgumentException.
    public JRDesignExpression buildExpressaoCampo(String exp, String className)
    {
        JRDesignExpression expression = new JRDesignExpression();
        expression.setText("$F{" + checkFieldName(exp) + "}");
        expression.setValueClassName(className);
        
        return expression;
    }

    // Null names pass through unchanged; only a '}' is rejected.
    private static String checkFieldName(String name)
    {
        if(name != null && name.indexOf('}') > -1)
            throw new IllegalArgumentException("JasperFormatterBuilder - Invalid field name: " + name);

        return name;
    }
    
    // Declares a report field; the caller must add it to the design before compiling.
    public JRDesignField buildField(String nome, String className)
    {
        JRDesignField designField  = new JRDesignField();
        designField.setName(nome);
        designField.setValueClassName(className);

        return designField;
    }

    // Inner class, so each instance reads the enclosing builder's jasperResourceLoader. Its parent
    // is the thread context class loader captured at construction.
    public class JasperClassLoader extends ClassLoader
    {
        public JasperClassLoader()
        {
            super(Thread.currentThread().getContextClassLoader());
        }

        @Override
        public URL getResource(String str)
        {
            try
            {
                return jasperResourceLoader.getResource(str);
            }
            catch(MalformedURLException e)
            {
                // A MalformedURLException from the custom loader falls back to the parent class
                // loader's lookup.
                return super.getResource(str);
            }
        }
    }
}
