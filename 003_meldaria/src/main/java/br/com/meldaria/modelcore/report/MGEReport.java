/*
 * Holds the settings of one report run and hands them to the code that builds and prints it. That
 * includes columns, order entries, SQL, the filter buffer, parameter maps, flags and an optional
 * uploaded design. Callers fill it through the add and set methods. showFilter copies the filter
 * text into the resolved parameters, and resetFilter returns the filter buffer to the text
 * captured by setBufFiltros. getCompiledReport compiles the uploaded design once and caches the
 * result. The descricaoQuebras map is static, so every instance shares it.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioHierarquicoVO;
import br.com.meldaria.modelcore.util.JRDataSetMeldaria;

import com.meldaria.util.JasperReportsUtils;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.compilers.JRBshCompiler;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JasperDesign;

public class MGEReport implements Serializable
{
  /**
   * Static, so a description collection stored under a key by one report can be read by any other
   * instance; putting the same key again replaces the earlier collection.
   */
  private static Map descricaoQuebras = new HashMap();
  private Collection columns;
  private Collection criteriaParam;
  /**
   * Created up front, so addExpressionParam never meets null. columns and order, by contrast, stay
   * null until their first add or set.
   */
  private Collection expressionParam = new ArrayList();
  private Collection paramPropt;
  private List order;
  private Map cacheCamposRelatorio;
  private Map paramResolv;
  private JasperReportsBuilder builder;
  private String chaveMD5;
  private StringBuffer bufFiltros;
  private StringBuffer sql;
  private boolean custom;
  private boolean showFilter;
  private boolean showDetail;
  private String printableFilter;
  private String originalFilter;
  private String tipo;
  private JasperDesign uploadedDesign;
  private JasperReport compiledReport;
  private String moduleName;
  private String reportName;

  /**
   * Creates the list on first use, so getColumns returns null until a column is added or
   * setColumns is called.
   */
  public void addColumn(Object obj)
  {
    if (this.columns == null)
    {
      this.columns = new ArrayList();
    }

    this.columns.add(obj);
  }

  public void addDescQuebras(String key, Collection col)
  {
    descricaoQuebras.put(key, col);
  }

  public void addExpressionParam(String param)
  {
    this.expressionParam.add(param);
  }

  public void addOrder(RelatorioHierarquicoVO obj)
  {
    if (this.order == null)
    {
      this.order = new ArrayList();
    }

    this.order.add(obj);
  }

  public void addParameter()
  {
  }

  public StringBuffer getBufFiltros()
  {
    return this.bufFiltros;
  }

  public JasperReportsBuilder getBuilder()
  {
    return this.builder;
  }

  public Map getCacheCamposRelatorio()
  {
    return this.cacheCamposRelatorio;
  }

  public String getChaveMD5()
  {
    return this.chaveMD5;
  }

  public Collection getColumns()
  {
    return this.columns;
  }

  public Collection getCriteriaParam()
  {
    return this.criteriaParam;
  }

  public Collection getDescQuebras(String key)
  {
    return (Collection)descricaoQuebras.get(key);
  }

  public Collection getExpressionParam()
  {
    return this.expressionParam;
  }

  public List getOrder()
  {
    return this.order;
  }

  public Collection getParamPrompt()
  {
    return this.paramPropt;
  }

  public Map getParamResolv()
  {
    return this.paramResolv;
  }

  public StringBuffer getSql()
  {
    return this.sql;
  }

  public boolean isCustom()
  {
    return this.custom;
  }

  public boolean isShowFilter()
  {
    return this.showFilter;
  }

  /**
   * With no parameters the stored filter is returned as is. Otherwise the array must hold at least
   * as many elements as there are '?' marks, and any extra elements are ignored.
   */
  public String getPrintableFilter(Object[] params)
  {
    if ((params == null) || (params.length == 0))
    {
      return this.printableFilter;
    }

    StringBuffer buf = new StringBuffer();

    // Each '?' placeholder is replaced by the next parameter, in order
    Matcher m = Pattern.compile("\\?").matcher(this.printableFilter);
    // Index of the next parameter; for example, filter "A = ? and B = ?" with params {1, "x"}
    // becomes "A = 1 and B = x".
    int i = 0;
    while (m.find())
    {
      Object param = params[(i++)];
      // quoteReplacement makes '$' and '\' inside a parameter value appear literally instead of
      // being read as group references.
      m.appendReplacement(buf, Matcher.quoteReplacement(param.toString()));
    }
    m.appendTail(buf);

    return buf.toString();
  }

  public void setPrintableFilter(String filter)
  {
    this.printableFilter = filter;
  }

  /**
   * Keeps a snapshot of the buffer's current text so resetFilter can restore it after callers
   * append more conditions.
   */
  public void setBufFiltros(StringBuffer bufFiltros)
  {
    this.bufFiltros = bufFiltros;
    this.originalFilter = bufFiltros.toString();
  }

  /**
   * Rewrites the same buffer object in place, so anyone already holding it sees the restored text.
   */
  public void resetFilter()
  {
    if (this.bufFiltros != null)
    {
      this.bufFiltros.setLength(0);
      this.bufFiltros.append(this.originalFilter);
    }
  }

  public void setBuilder(JasperReportsBuilder builder)
  {
    this.builder = builder;
  }

  public void setCacheCamposRelatorio(Map cacheCamposRelatorio)
  {
    this.cacheCamposRelatorio = cacheCamposRelatorio;
  }

  public void setChaveMD5(String chaveMD5)
  {
    this.chaveMD5 = chaveMD5;
  }

  public void setColumns(Collection columns)
  {
    this.columns = columns;
  }

  public void setCriteriaParam(Collection criteriaParam)
  {
    this.criteriaParam = criteriaParam;
  }

  public void setCustom(boolean b)
  {
    this.custom = b;
  }

  public void setParamPropt(Collection paramPropt)
  {
    this.paramPropt = paramPropt;
  }

  public void setParamResolv(Map paramResolv)
  {
    this.paramResolv = paramResolv;
  }

  public void setShowFilter(boolean showFilter)
  {
    this.showFilter = showFilter;
  }

  public void setSql(StringBuffer sql)
  {
    this.sql = sql;
  }

  /**
   * A null argument falls back to the filter buffer's text, or to an empty string when there is no
   * buffer. The value is stored under FILTRO_REL only when a resolved-parameter map exists and
   * showFilter is on.
   */
  @SuppressWarnings("unchecked")
  public void showFilter(String strFilter)
  {
	if(strFilter == null){
		strFilter = this.bufFiltros != null ? this.bufFiltros.toString() : "";
	}  

	if ((this.paramResolv != null) && (this.showFilter))
    {
      this.paramResolv.put("FILTRO_REL", strFilter);
    }
  }

  public String getTipo()
  {
    return this.tipo;
  }

  public void setTipo(String tipo)
  {
    this.tipo = tipo;
  }

  public boolean isShowDetail()
  {
    return this.showDetail;
  }

  public void setShowDetail(boolean showDetail)
  {
    this.showDetail = showDetail;
  }

  public JasperDesign getUploadedDesign()
  {
    return uploadedDesign;
  }

  public void setUploadedDesign(JasperDesign uploadedDesign)
  {
    this.uploadedDesign = uploadedDesign;
  }

  /**
   * Compiles the uploaded design only on the first call and reuses the cached report afterwards.
   * With no uploaded design it returns whatever was already compiled, possibly null.
   */
  public JasperReport getCompiledReport() throws Exception
  {
    if ((this.uploadedDesign != null) && (this.compiledReport == null))
    {
      JRCompiler comp = null;
      String prop = this.uploadedDesign.getProperty("sankhyaw.usejdtcompiler");
      // Comparing against the literal also covers a missing property: any value other than "true"
      // selects the BeanShell compiler.
      if ("true".equals(prop))
      {
        comp = JasperReportsUtils.getJRJdtCompiler();
      }
      else
      {
        comp = new JRBshCompiler();
      }

      this.compiledReport = comp.compileReport(this.uploadedDesign);

    }

    // Runs on every call, including cached ones, so the page limit is reapplied each time the
    // report is fetched.
    if (this.compiledReport != null)
    {
      ReportUtil.setMaxPages(this.compiledReport);
    }

    return this.compiledReport;
  }

  public String getModuleName()
  {
    return this.moduleName;
  }

  public void setModuleName(String moduleName)
  {
    this.moduleName = moduleName;
  }

  public String getReportName()
  {
    return this.reportName;
  }

  public void setReportName(String reportName)
  {
    this.reportName = reportName;
  }

  /**
   * Callback that creates a design from result-set metadata and renders a PDF from parameters plus
   * a data set.
   */
  public static abstract interface JasperReportsBuilder
  {
    public abstract JasperDesign getDesign(ResultSetMetaData paramResultSetMetaData)
      throws Exception;

    public abstract byte[] buildPDF(Map paramMap, JRDataSetMeldaria paramJRDataSetMeldaria)
      throws Exception;
  }
}
