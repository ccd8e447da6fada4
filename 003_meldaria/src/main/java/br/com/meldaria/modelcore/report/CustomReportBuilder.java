/*
 * Builds PDF reports from a QuickReport layout stored in table TSIIMP. getDesign merges fields
 * registered through addField with column metadata from the data source, reads the layout and
 * extra parameters for codRel, converts them into a JasperDesign and optionally adds a logo.
 * getCompiledReport compiles and caches that design for one compiler. buildPDF fills it with the
 * data source, retries with Groovy when BeanShell fails and the contingency parameter allows it,
 * and exports the result. fields and compiledReport are instance state, so columns added by
 * getDesign persist into later designs.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioHierarquicoVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.report.quickreport.util.MGEReportFieldMetadata;
import br.com.meldaria.modelcore.report.quickreport.util.QR2JasperReportsConverter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.JRDataSetMeldaria;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEReportBuilder;
import br.com.meldaria.modelcore.util.ThreadProperties;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.StringUtils;

import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.compilers.JRBshCompiler;
import net.sf.jasperreports.compilers.JRGroovyCompiler;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.jdom.Element;

// Builder dos relatorios personalizados, montados a partir do layout do QuickReport gravado em TSIIMP
public class CustomReportBuilder implements Serializable, MGEReport.JasperReportsBuilder
{
    private BigDecimal codRel;
    /**
     * Cached compilation, reused by getCompiledReport while the requested compiler matches.
     */
    private JasperReport compiledReport;
    /**
     * Keyed by the uppercased description for fields from addField, and by the uppercased column
     * label for columns getDesign could not match.
     */
    private Map<String, MGEReportFieldMetadata> fields = new HashMap<String, MGEReportFieldMetadata>();
    private boolean showFilter;
    private boolean showDetail;
    private String tipo;
    /**
     * Read from a thread property when compiling; printed only when filling fails without
     * contingency.
     */
    private String quickReportInstance;
    /**
     * Parameter name to Java type, handed to the QuickReport converter.
     */
    private Map<String, Class> paramTypes;

    /**
     * Used both as the ServiceContext attribute holding the client's answer and as the name of the
     * client event that asks for it.
     */
    public final static String CLIENT_EVENT_INCLUIR_LOGO = "br.com.client.event.incluir.logo.report";

    public CustomReportBuilder(BigDecimal codRel, String tipo, boolean showFilter, boolean showDetail) throws Exception
    {
        this.tipo = tipo;
        this.codRel = codRel;
        this.showFilter = showFilter;
        this.showDetail = showDetail;
        paramTypes = new HashMap<String, Class>();
    }

    public void addParamType(String paramName, Class type)
    {
        paramTypes.put(paramName, type);
    }

    public void addField(MGEReportBuilder.MGECampoRelatorioWrapper campo)
    {
        RelatorioHierarquicoVO relatorioVO = campo.getCampoRelatorioVO();

        // Keyed by the uppercased description, so a later field whose description differs only in
        // case replaces the earlier one.
        fields.put(
            relatorioVO.getDESCRICAO().toUpperCase(),
            new MGEReportFieldMetadata(campo.getSQLName(), relatorioVO.getDESCRICAO(), relatorioVO.getMASCARA(), relatorioVO.getTIPO(),
                relatorioVO.getEXPRESSAO()));
    }

    @Override
    public byte[] buildPDF(Map params, JRDataSetMeldaria dataSource) throws Exception
    {
        JasperPrint print = null;

        try
        {
            // Tries BeanShell first.
            print = JasperFillManager.fillReport(getCompiledReport(dataSource.getResultSetMetaData(), new JRBshCompiler()), params, dataSource);
        } catch (Exception e)
        {
            // When the contingency parameter is false, the QuickReport instance is logged and the
            // error rethrown. When it is true, getCompiledReport sees a different compiler,
            // recompiles with Groovy and the report is filled again.
            if (!(Boolean) MGECoreParameter.getParameter("mge.relatorio.contingencia"))
            {
                System.out.println("QuickReport: " + quickReportInstance);
                throw e;
            }
            print = JasperFillManager.fillReport(getCompiledReport(dataSource.getResultSetMetaData(), new JRGroovyCompiler()), params,
                dataSource);
        }

        // An empty fill raises a message instead of producing a blank PDF.
        if (print != null && print.getPages().size() == 0)
        {
            MGEModelException.throwMe(new Exception("Não há dados a serem exibidos nesse relatório"));
        }

        byte[] exportedReport = JasperExportManager.exportReportToPdf(print);

        return exportedReport;
    }

    @Override
    public JasperDesign getDesign(ResultSetMetaData metaData) throws Exception
    {
        // Gera a instancia de acesso por SQL Name para os metadados rodados em fields
        Map<String, MGEReportFieldMetadata> fieldsBySQLName = new HashMap<String, MGEReportFieldMetadata>();

        // Reindexes by SQL column name so that result set labels, not descriptions, find the
        // metadata.
        for (MGEReportFieldMetadata f : fields.values())
        {
            fieldsBySQLName.put(f.getSqlColumnName().toUpperCase(), f);
        }

        // JDBC columns are 1-based and each one gets its type and scale. A label with no
        // registered field, such as "TOTAL", is added to fields under "TOTAL" using the label as
        // name and description, with no mask, type or expression.
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
            String columnLabel = (metaData.getColumnLabel(i)).toUpperCase();
            MGEReportFieldMetadata fieldMetadata = fieldsBySQLName.get(columnLabel);

            if (fieldMetadata == null)
            {
                fieldMetadata = new MGEReportFieldMetadata(columnLabel, columnLabel, null, null, null);
                fields.put(columnLabel, fieldMetadata);
            }

            fieldMetadata.setFieldDBType(metaData.getColumnType(i));
            fieldMetadata.setFieldDBNumericScale(metaData.getScale(i));
        }

        JasperDesign design = null;
        InputStreamReader inputStreamReader = null;
        QR2JasperReportsConverter converter = null;
        Map<String, String> apelidosPorCampo = null;
        // The static report info for tipo supplies the alias map; without it the converter gets
        // null.
        RelatoriosEstaticos.RelatorioEstaticoInfo relEstatico = RelatoriosEstaticos.getRelatorioInfo(tipo);

        if (relEstatico != null)
        {
            apelidosPorCampo = relEstatico.getApelidosPorCampo();
        }

        JdbcWrapper jdbc = null;

        try
        {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.appendSql("SELECT GRAFIC, PARAMSGEN FROM TSIIMP WHERE CODREL = :CODREL");
            nativeSql.setNamedParameter("CODREL", codRel);

            ResultSet rs = nativeSql.executeQuery();

            // When TSIIMP has no row for codRel, design stays null and null is returned.
            if (rs.next())
            {
                try
                {
                    // GRAFIC is read as a binary stream through a reader with no explicit charset,
                    // so the platform default applies.
                    inputStreamReader = new InputStreamReader(rs.getBinaryStream("GRAFIC"));
                    converter = new QR2JasperReportsConverter(inputStreamReader, apelidosPorCampo, paramTypes);
                    design = converter.buildJasperDesign(showFilter, fields, showDetail);

                    // Extra parameters come from PARAMSGEN plus the configured model directory.
                    ReportExtraParams extraParams = new ReportExtraParams(rs.getString("PARAMSGEN"),
                        (String) MGECoreParameter.getParameter("os.diretorio.modelos"));

                    if (extraParams.printLogo())
                    {
                        ajustarLogo(design, extraParams);
                    }
                } finally
                {
                    // The reader is closed even if conversion fails; the JDBC session is closed in
                    // the outer finally.
                    if (inputStreamReader != null)
                    {
                        inputStreamReader.close();
                    }
                }
            }

        } finally
        {
            JdbcWrapper.closeSession(jdbc);
        }

        return design;
    }

    /**
     * Define caminho da logomarca.
     * @param params 
     * 
     * @throws Exception
     */
    private void ajustarLogo(JasperDesign design, ReportExtraParams params) throws Exception
    {
        // The first image found in the page header is treated as the logo.
        JRDesignBand pageHeader = ((JRDesignBand) design.getPageHeader());

        JRDesignImage logo = null;

        if (pageHeader != null)
        {
            for (JRElement element : pageHeader.getElements())
            {
                if (element instanceof JRDesignImage)
                {
                    logo = (JRDesignImage) element;
                    break;
                }
            }
        }

        // O relatorio nao possui logomarca
        if (logo == null)
        {
            // A missing header or an empty logo path is an error, because a new image could not be
            // placed or pointed anywhere.
            if (pageHeader == null)
            {
                throw new IllegalStateException("Erro interno: Não foi possível encontrar o header para inclusão da logomarca.");
            }

            else if (!StringUtils.isNotEmpty(params.getLogoFilePath()))
            {
                throw new IllegalStateException(
                    "Erro interno: O relatório está marcado para inclur logomarca porém o caminho da mesma não foi específicado.");
            }
            else if (ServiceContext.getCurrent() != null)
            {
                // On the first pass the answer is null, so a client event is queued and
                // ServiceCanceledException ends the call, letting the client answer and repeat it.
                // "S" adds a new image, while any other answer, or having no service context,
                // leaves the report without a logo.
                String confirmacaoInclusaoLogo = (String) ServiceContext.getCurrent().getAttribute(CLIENT_EVENT_INCLUIR_LOGO);

                if (confirmacaoInclusaoLogo == null)
                {
                    ServiceContext.getCurrent().addClientEvent(CLIENT_EVENT_INCLUIR_LOGO, new Element("event"));
                    throw new ServiceCanceledException();
                }

                else if ("S".equals(confirmacaoInclusaoLogo))
                {
                    logo = new JRDesignImage(design);

                    try
                    {
                        // Height and width come from AlturaLogomarca and LarguraLogomarca;
                        // non-numeric values are ignored and the image keeps its default size.
                        if (params.getAttribute("AlturaLogomarca") != null)
                        {
                            logo.setHeight(Integer.valueOf(params.getAttribute("AlturaLogomarca")));
                        }
                    } catch (NumberFormatException e)
                    {
                    }

                    try
                    {
                        if (params.getAttribute("LarguraLogomarca") != null)
                        {
                            logo.setWidth(Integer.valueOf(params.getAttribute("LarguraLogomarca")));
                        }
                    } catch (NumberFormatException e)
                    {
                    }

                    pageHeader.addElement(logo);
                }
            }
        }

        // Applies to a found image and to a newly created one alike.
        if (logo != null)
        {
            if (params.isClipImage())
            {
                // Set only when isClipImage holds; otherwise the image keeps its current scale
                // setting.
                logo.setScaleImage((byte) 1);
            }

            JRDesignExpression pathExpression = new JRDesignExpression();

            pathExpression.setValueClass(String.class);
            logo.setExpression(pathExpression);
            // Wraps the path in double quotes so the expression evaluates to that path as a String
            // literal.
            pathExpression.setText('"' + params.getLogoFilePath() + '"');
        }

    }

    /**
     * Compiles when nothing is cached or the cached report's compiler class string differs from
     * comp.getClass().toString(); otherwise the cache is reused and metaData is not read.
     */
    private JasperReport getCompiledReport(ResultSetMetaData metaData, JRCompiler comp) throws Exception
    {
        if (compiledReport == null || (!compiledReport.getCompilerClass().equals(comp.getClass().toString())))
        {
            JasperDesign design = getDesign(metaData);
            JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
            
            // The compile environment follows the application profile: JIVA when isJivaW,
            // otherwise MELDARIA.
            reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ? 
                JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
            
            compiledReport = JasperReportsUtils.compileReport(design,
                reportProfile, comp);
            quickReportInstance = (String) ThreadProperties.getThreadProperty("QUICK_REPORT_INSTANCE");
        }

        // Applied on every call, whether the report was just compiled or taken from the cache.
        ReportUtil.setMaxPages(compiledReport);
        return compiledReport;
    }
}
