/*
 * Loads static report definitions from XML resources and caches one definition per report type. A
 * load call parses the file into a RelatorioEstaticoInfo, checks that the file declares the type
 * the caller expected, and stores it. getRelatorioInfo then serves it from the cache. Each info
 * keeps its fields as VORelatorioEstatico objects keyed by description, along with optional
 * aliases and an optional interceptor class name.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioHierarquicoVO;
import br.com.meldaria.modelcore.util.JRDataSetMeldaria;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class RelatoriosEstaticos
{
  /**
   * Static cache shared by every caller. An entry exists only after a successful load for that
   * type.
   */
  private static Map<String, RelatorioEstaticoInfo> relatoriosPorTipo = new HashMap();
  private static final String SOURCE_FOLDER = "staticreportinfo";

  /**
   * Does nothing when the type is already cached, so each type is parsed at most once per class
   * loader, and a second call with a different file is ignored.
   */
  public static void load(String tipo, String arquivo)
  {
    if (!relatoriosPorTipo.containsKey(tipo))
    {
      InputStream inputStream = null;
      try
      {
        // The name has no leading slash, so the resource is resolved relative to this class's
        // package.
        inputStream = RelatoriosEstaticos.class.getResourceAsStream(new StringBuilder().append("staticreportinfo/").append(arquivo).toString());
        SAXBuilder saxBuilder = new SAXBuilder();

        Document doc = saxBuilder.build(inputStream);
        Element reportElement = doc.getRootElement();

        RelatorioEstaticoInfo infoRelatorio = new RelatorioEstaticoInfo();
        infoRelatorio.loadFromXML(reportElement);

        // Rejects a file whose tipo attribute differs from the requested type, so the cache key
        // always matches the definition's own type.
        if (!tipo.equals(infoRelatorio.getTipo()))
        {
          throw new IllegalStateException(new StringBuilder().append("Tipo definido no xml de configuração ('").append(infoRelatorio.getTipo()).append("') diferente do esperado no carregamento ('").append(tipo).append("').").toString());
        }

        relatoriosPorTipo.put(tipo, infoRelatorio);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        IllegalStateException exception = new IllegalStateException(new StringBuilder().append("Não foi possível carregar o arquivo de configuração de relatório estático: ").append(arquivo).toString());
        exception.initCause(e);
        throw exception;
      }
      finally
      {
        // Errors from closing are swallowed, including the case where the stream was never opened.
        try
        {
          inputStream.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }
  }

  /**
   * Returns null for a type that has not been loaded.
   */
  public static RelatorioEstaticoInfo getRelatorioInfo(String tipo)
  {
    return (RelatorioEstaticoInfo)relatoriosPorTipo.get(tipo);
  }

  /**
   * Definition of one static report: its type, its fields keyed by description, aliases per field
   * and an optional data interceptor class.
   */
  public static class RelatorioEstaticoInfo
  {
    private String tipo;
    private Map<String, RelatorioHierarquicoVO> campos = new HashMap();
    private Map<String, String> apelidosPorCampo = new HashMap();
    private String interceptorClassName;
    /**
     * Static counter shared by all definitions. Codes run -1000, -1001 and so on across every
     * report loaded in the class loader, so no two loaded fields share a code.
     */
    private static int nucampo = -1000;

    public void loadFromXML(Element reportElement)
      throws Exception
    {
      this.tipo = XMLUtils.getRequiredAttributeAsString(reportElement, "tipo");
      this.interceptorClassName = XMLUtils.getAttributeAsString(reportElement, "interceptadorDados");

      // Every campo child becomes one field. A missing required attribute makes the XMLUtils call
      // fail, which aborts the whole load.
      for (Element campo : (List<Element>) reportElement.getChildren("campo"))
      {
        RelatoriosEstaticos.VORelatorioEstatico vo = new RelatoriosEstaticos.VORelatorioEstatico();
        // Static report fields get negative, decreasing codes
        vo.setProperty("CODCAMPO", new BigDecimal(nucampo--));

        vo.setDESCRICAO(XMLUtils.getRequiredAttributeAsString(campo, "descricao"));
        vo.setALINHAMENTO(XMLUtils.getRequiredAttributeAsBigDecimal(campo, "alinhamento"));
        vo.setTAMANHO(XMLUtils.getRequiredAttributeAsBigDecimal(campo, "tamanho"));
        vo.setTIPO(XMLUtils.getRequiredAttributeAsString(campo, "tipo"));
        vo.setTOTALIZA(XMLUtils.getRequiredAttributeAsString(campo, "totaliza"));
        vo.setMASCARA(XMLUtils.getAttributeAsString(campo, "mascara"));

        vo.setEXPRESSAO(XMLUtils.getContentChildAsString(campo, "expressao"));
        vo.setLIGACAO(getLigacoes(campo));
        vo.setTABELAS(getTabelas(campo));

        // Keyed by description, so a later field with the same description replaces the earlier
        // one, though it still consumed a code.
        this.campos.put(vo.getDESCRICAO(), vo);

        // The alias is optional; fields without one get no entry in apelidosPorCampo.
        String apelido = XMLUtils.getContentChildAsString(campo, "apelido");
        if (apelido != null)
        {
          this.apelidosPorCampo.put(vo.getDESCRICAO(), apelido);
        }
      }
    }

    public Collection getCampos()
    {
      return this.campos.values();
    }

    /**
     * Creates a new instance on each call through its no-argument constructor, loading the class
     * through the context class loader. Returns null when the XML named no interceptor.
     */
    public JRDataSetMeldaria.DataSourceInterceptor buildFieldsInterceptor()
      throws Exception
    {
      JRDataSetMeldaria.DataSourceInterceptor interceptor = null;
      if (this.interceptorClassName != null)
      {
        interceptor = (JRDataSetMeldaria.DataSourceInterceptor)ClasspathUtils.getClassFromContextClassLoader(this.interceptorClassName).newInstance();
      }

      return interceptor;
    }

    public RelatorioHierarquicoVO getCampo(String descricao)
    {
      return (RelatorioHierarquicoVO)this.campos.get(descricao);
    }

    /**
     * The tabelas child is required. Each tabela text is joined with CRLF, so tables A and B give
     * "A\r\nB".
     */
    private String getTabelas(Element campo) throws Exception
    {
      StringBuffer buf = new StringBuffer();
      Element tabelasElem = XMLUtils.getRequiredChild(campo, "tabelas");
      for (Element tabela : (List<Element>) tabelasElem.getChildren("tabela"))
      {
        if (buf.length() > 0)
        {
          buf.append("\r\n");
        }
        buf.append(XMLUtils.getContentAsString(tabela));
      }

      return buf.toString();
    }

    /**
     * Same joining as getTabelas, but ligacoes is optional and an absent element yields an empty
     * string.
     */
    private String getLigacoes(Element campo) throws Exception
    {
      StringBuffer buf = new StringBuffer();
      Element ligacoesElem = campo.getChild("ligacoes");
      if (ligacoesElem != null)
      {
        for (Element ligacao : (List<Element>) ligacoesElem.getChildren("ligacao"))
        {
          if (buf.length() > 0)
          {
            buf.append("\r\n");
          }
          buf.append(XMLUtils.getContentAsString(ligacao));
        }
      }

      return buf.toString();
    }

    public Map<String, String> getApelidosPorCampo()
    {
      return this.apelidosPorCampo;
    }

    public String getTipo()
    {
      return this.tipo;
    }

    public void setTipo(String tipo)
    {
      this.tipo = tipo;
    }
  }

  /**
   * Field record backed by named properties of DynamicVOPojo. Each getter and setter reads or
   * writes the property named after it.
   */
  private static class VORelatorioEstatico extends DynamicVOPojo
    implements RelatorioHierarquicoVO
  {
    public String getDESCRICAO()
    {
      return asString("DESCRICAO");
    }

    public BigDecimal getALINHAMENTO() {
      return asBigDecimal("ALINHAMENTO");
    }

    public String getEXPRESSAO()
    {
      return asString("EXPRESSAO");
    }

    public String getLIGACAO()
    {
      return asString("LIGACAO");
    }

    public String getMASCARA()
    {
      return asString("MASCARA");
    }

    public String getTABELAS()
    {
      return asString("TABELAS");
    }

    public BigDecimal getTAMANHO()
    {
      return asBigDecimal("TAMANHO");
    }

    public String getTIPO()
    {
      return asString("TIPO");
    }

    public String getTOTALIZA()
    {
      return asString("TOTALIZA");
    }

    public String getZERARNAQUEBRA()
    {
      return asString("ZERARNAQUEBRA");
    }

    public void setALINHAMENTO(BigDecimal b)
    {
      setProperty("ALINHAMENTO", b);
    }

    public void setDESCRICAO(String s)
    {
      setProperty("DESCRICAO", s);
    }

    public void setEXPRESSAO(String s)
    {
      setProperty("EXPRESSAO", s);
    }

    public void setLIGACAO(String s)
    {
      setProperty("LIGACAO", s);
    }

    public void setMASCARA(String s)
    {
      setProperty("MASCARA", s);
    }

    public void setTABELAS(String s)
    {
      setProperty("TABELAS", s);
    }

    public void setTAMANHO(BigDecimal b)
    {
      setProperty("TAMANHO", b);
    }

    public void setTIPO(String s)
    {
      setProperty("TIPO", s);
    }

    public void setTOTALIZA(String s)
    {
      setProperty("TOTALIZA", s);
    }

    public void setZERARNAQUEBRA(String s)
    {
      setProperty("ZERARNAQUEBRA", s);
    }
  }
}
