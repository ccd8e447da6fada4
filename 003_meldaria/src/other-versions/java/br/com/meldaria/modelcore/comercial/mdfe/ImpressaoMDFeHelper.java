/*
 * Prints the DAMDFe of one MDF-e manifest from a Jasper report model chosen in the user's screen
 * preferences. The constructor reads the server-print parameter and the XML configuration once.
 * Each call to imprimir then loads the trip and manifest, collects validation messages, and stops
 * if there are any. Otherwise it replaces the stored print attachment, exports the report, sends
 * it to PrintManager with an optional fallback to server printing, and records an
 * ImpressaoSolicitada. The mensagens list is cleared on every call, while impressoesSolicitadas is
 * only added to and keeps growing across calls on the same instance.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.ReportPrinter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class ImpressaoMDFeHelper {

  /**
   * Holds a key of TIPOS_IMPRESSORA; obterConfiguracao falls back to "1" when the configured value
   * is absent or not a known key.
   */
  private String tipoImpressora;
  private String caminhoImpressora;
  private BigDecimal modeloImpressao;
  private BigDecimal modeloImpressaoContingencia;
  private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
  /**
   * Grows by one entry for each attachment that salvarImpressao stores; callers read it through
   * the getters after printing.
   */
  private Collection<ImpressaoSolicitada> impressoesSolicitadas = new ArrayList();
  /**
   * Skip reasons from the latest imprimir call; a non-empty list means nothing was printed.
   */
  private Collection<String> mensagens = new ArrayList();
  private DynamicVO viagemVO;
  private DynamicVO manifestoVO;
  private boolean paramImprimirNoServidor;
  private String pastaModelos = ArquivoModeloUtils.getDiretorioModelos();
  private static final Map<String, String> TIPOS_IMPRESSORA = new HashMap();
  /**
   * TIPO value written to and searched for in Anexo rows, and passed to ImpressaoSolicitada.
   */
  public static final String TIPO_ANEXO_IMPRESSAO = "H";

  static {
    TIPOS_IMPRESSORA.put("1", "ELEBRA/RIMA");
    TIPOS_IMPRESSORA.put("2", "EPSON");
    TIPOS_IMPRESSORA.put("3", "RIMA/ITAUTEC");
    TIPOS_IMPRESSORA.put("4", "ELGIN");
    TIPOS_IMPRESSORA.put("5", "OUTRAS");
    TIPOS_IMPRESSORA.put("6", "DESKJET");
    TIPOS_IMPRESSORA.put("7", "XEROX LASER");
    TIPOS_IMPRESSORA.put("8", "GENÉRICA");
  }

  private BigDecimal nuViag;
  private BigDecimal seqMdfe;
  private int copiasDamdfe;
  private int copiasDamdfeCont;

  /**
   * Fails with an exception if the user has no print configuration, so an instance always starts
   * with printer type and copy counts set.
   */
  public ImpressaoMDFeHelper() throws Exception {
    this.paramImprimirNoServidor = ((Boolean) MGECoreParameter.getParameter("com.imprimir.nota.servidor"))
        .booleanValue();
    obterConfiguracao();
  }

  private void obterConfiguracao() throws Exception {
    Element configElem = ConfigUtils
        .getConfigAsXML(AuthenticationInfo.getCurrent().getUserID(),
            "br.com.meldaria.Viagensdetransporte.configuracao.tela");
    if (configElem == null) {
      throw new Exception(
          "Não foi possivel obter a configuração de impressão. Verifique nas preferências.");
    }
    this.tipoImpressora = XMLUtils.getAttributeAsString(configElem, "tipoImpressora");
    // Unknown or missing printer types are replaced by "1" instead of raising an error.
    if ((this.tipoImpressora == null) || (!TIPOS_IMPRESSORA.containsKey(this.tipoImpressora))) {
      this.tipoImpressora = "1";
    }
    this.caminhoImpressora = XMLUtils.getAttributeAsString(configElem, "caminhoImpressora");
    this.modeloImpressao = XMLUtils.getAttributeAsBigDecimal(configElem, "modeloImpressao");
    this.modeloImpressaoContingencia = XMLUtils.getAttributeAsBigDecimal(configElem, "modeloImpressaoContingencia");

    // A missing or zero copy count becomes 1; the contingency count below gets the same rule.
    this.copiasDamdfe = XMLUtils.getAttributeAsBigDecimalOrZero(configElem, "copiasDamdfe").intValue();
    if (this.copiasDamdfe == 0) {
      this.copiasDamdfe = 1;
    }

    this.copiasDamdfeCont = XMLUtils.getAttributeAsBigDecimalOrZero(configElem, "copiasDamdfeCont")
        .intValue();
    if (this.copiasDamdfeCont == 0) {
      this.copiasDamdfeCont = 1;
    }
  }

  public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
    return this.impressoesSolicitadas;
  }

  public Element getImpressoesSolicitadasElement() {
    return ImpressaoSolicitada.buildImpressoesElementFromCollection(this.impressoesSolicitadas);
  }

  public Collection<String> getMensagens() {
    return this.mensagens;
  }

  public boolean hasImpressoesPendentes() {
    return !this.impressoesSolicitadas.isEmpty();
  }

  public boolean hasMensagens() {
    return !this.mensagens.isEmpty();
  }

  /**
   * Must run before validation and report building, because both read viagemVO and manifestoVO.
   */
  private void inicializa(BigDecimal nuViag, BigDecimal seqMdfe) throws Exception {
    this.nuViag = nuViag;
    this.seqMdfe = seqMdfe;

    this.viagemVO = ((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { nuViag }));
    this.manifestoVO = ((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Manifesto",
        new Object[] { nuViag, seqMdfe }));

    this.mensagens.clear();
  }

  private void validarImpressao() throws Exception {
    // TIPEMISS must hold an integer string. The value 2 skips the status and receipt checks below.
    int tipEmiss = Integer.valueOf(this.manifestoVO.asString("TIPEMISS")).intValue();
    // Checks run in order, and only the first failing one adds a message before returning.
    if ((StringUtils.isEmpty(this.manifestoVO.asString("STATUSMDFE"))) && (tipEmiss != 2)) {
      this.mensagens.add("MDF-e sem status. Ignorado na impressão");
      return;
    }
    if (StringUtils.isEmpty(this.manifestoVO.asString("CHAVEMDFE"))) {
      this.mensagens.add("MDF-e não possui a Chave. Ignorado na impressão");
      return;
    }
    if ((tipEmiss != 2) && (StringUtils.isEmpty(this.manifestoVO.asString("NRORECIBO")))) {
      this.mensagens.add(
          "MDF-e não possui o número do protocolo do processamento do lote. Ignorado na impressão");
      return;
    }
    if ((this.manifestoVO.asClob("XML") == null) || (this.manifestoVO.asClob("XML").length <= 0)) {
      this.mensagens.add("Não foi encontrado XML para o MDF-e. Ignorado na impressão");
      return;
    }
    // indexOf on "3-9" accepts status "3" or "9"; for example "4" fails and gets the final
    // message.
    String statusParaImpressao = "3-9";
    if ((!StringUtils.isEmpty(this.manifestoVO.asString("STATUSMDFE"))) && (statusParaImpressao
        .indexOf(this.manifestoVO.asString("STATUSMDFE")) >= 0)) {
      return;
    }
    this.mensagens.add(
        "Para realizar a impressão o MDF-e deve estar com status de 'Autorizado' ou 'Enviado em contingência'. Ignorado na impressão");
  }

  public void imprimir(BigDecimal nuViag, BigDecimal seqMdfe) throws Exception {
    inicializa(nuViag, seqMdfe);
    validarImpressao();
    // Validation only adds messages, so a non-empty list is the signal to skip printing.
    if (!this.mensagens.isEmpty()) {
      return;
    }
    JdbcWrapper jdbcWrapper = null;
    try {
      jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      InfoImpressaoJRXML infoImpressao = getInformacoesImpressao();

      // Document code combines the trip number and the manifest sequence
      BigDecimal codDoc = this.viagemVO.asBigDecimal("NUVIAG").multiply(BigDecimal.valueOf(100L))
          .add(this.manifestoVO.asBigDecimal("SEQMDFE"));
      // codDoc is NUVIAG × 100 + SEQMDFE, e.g. trip 57 and sequence 2 give 5702. Earlier
      // attachments with this code, type and model description are removed so that reprinting does
      // not add duplicates.
      FinderWrapper finderForRemove = new FinderWrapper("Anexo",
          "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?",
          new Object[] { codDoc, "H", infoImpressao.getDescricao() });
      this.dwfEntityFacade.removeByCriteria(finderForRemove);

      Report modeloImpressao = ReportManager.getInstance().getReport(infoImpressao.getRelatorio(),
          this.dwfEntityFacade);
      JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(infoImpressao.getReportParams(),
          jdbcWrapper.getConnection());
      jasperPrint.setProperty("br.com.meldaria.comercial.nfe.numeroCopias",
          String.valueOf(infoImpressao.getNumeroCopias()));
      jasperPrint.setName(infoImpressao.getJobName());

      // The serialized JasperPrint is kept for the stored attachment, while the converted bytes
      // are what PrintManager receives.
      byte[] conteudo = ObjectSerializer.getByteArray(jasperPrint);
      String localprintername = infoImpressao.getImpressora();
      byte[] conteudoExportado = (byte[]) PrintConversionService.getInstance().convert(jasperPrint, byte[].class);

      BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
      String userName = AuthenticationInfo.getCurrent().getName();
      String jobDescription = infoImpressao.getJobName();
      // A copy count of zero or less is sent as 1.
      int copies = infoImpressao.getNumeroCopias() <= 0 ? 1 : infoImpressao.getNumeroCopias();
      BigDecimal codEmp = this.viagemVO.asBigDecimal("CODEMP");
      PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.NOTA, localprintername,
          jobDescription, copies, userId, userName, codEmp, codDoc.toString());
      PrintManager printManager = PrintManager.getInstance();
      boolean imprimiu = printManager.print(printInfo);
      // When PrintManager reports no print and server printing is enabled, the report is printed
      // directly on the named printer. Any exception from that attempt is ignored, so
      // salvarImpressao still runs.
      if (!(imprimiu)) {
        if (imprimirNoServidor()) {
          try {
            ReportPrinter printer = new ReportPrinter(jasperPrint);
            printer.printPages(localprintername);
          } catch (Exception e) {
          }
        }
      }

      salvarImpressao(codDoc, infoImpressao.getDescricao(), infoImpressao.getImpressora(), conteudo);
    } finally {
      JdbcWrapper.closeSession(jdbcWrapper);
    }
  }

  private InfoImpressaoJRXML buildJrxmlInfo() {
    InfoImpressaoJRXML infoImpressao = new InfoImpressaoJRXML();
    infoImpressao.putReportParam("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
    infoImpressao.putReportParam("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
    infoImpressao.putReportParam("PDATSIS", new Date(TimeUtils.getToday()));
    infoImpressao.putReportParam("PDHSIS", new Date());
    infoImpressao.putReportParam("PDIR_MODELO", this.pastaModelos);
    infoImpressao.putReportParam("NUVIAG", this.nuViag);
    infoImpressao.putReportParam("SEQMDFE", this.seqMdfe);
    return infoImpressao;
  }

  private InfoImpressaoJRXML getInformacoesImpressao() throws Exception {
    InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();

    // A blank printer path is stored as "SEM IMPRESSORA"; otherwise it is upper-cased.
    String impressora = StringUtils.getEmptyAsNull(this.caminhoImpressora);
    if (impressora == null) {
      impressora = "SEM IMPRESSORA";
    } else {
      impressora = impressora.toUpperCase();
    }
    infoImpressao.setImpressora(impressora);
    infoImpressao.setTipoImpressora(this.tipoImpressora);

    int copias = this.copiasDamdfe;
    BigDecimal numeroRelatorioFormatado = null;

    String statusMDFe = this.manifestoVO.asString("STATUSMDFE");
    // Status "3" selects the normal model and copiasDamdfe. Every other status, which after
    // validation can only be "9" or a type-2 emission, selects the contingency model and its copy
    // count.
    if ("3".equals(statusMDFe)) {
      numeroRelatorioFormatado = this.modeloImpressao;
      if (numeroRelatorioFormatado == null) {
        throw new Exception(
            "Para imprimir um MDF-e é necessário configurar o modelo DAMDFe nas preferências.");
      }
    } else {
      copias = this.copiasDamdfeCont;
      numeroRelatorioFormatado = this.modeloImpressaoContingencia;
      if (numeroRelatorioFormatado == null) {
        throw new Exception(
            "Para imprimir um MDF-e em Contingência é necessário configurar o modelo DAMDFe Contingência nas preferências.");
      }
    }

    // Confirms that the model exists before it is used, turning a FinderException into an
    // IllegalStateException that names the code.
    try {
      this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio", numeroRelatorioFormatado);
    } catch (FinderException e) {
      throw new IllegalStateException(
          new StringBuilder()
              .append("Não foi possível encontrar o Modelo de impressão código ")
              .append(numeroRelatorioFormatado)
              .append(" na tabela de Modelos!")
              .toString());
    }

    infoImpressao.setRelatorio(numeroRelatorioFormatado);
    infoImpressao.setDescricao(numeroRelatorioFormatado.toString());
    infoImpressao.setNumeroCopias(copias);
    infoImpressao.setRelatorioDadosAdicionais(null);
    infoImpressao.putReportParam("ARQUIVO_LOGO", getPathLogotipo());

    // The job name is "DAMDFe" followed by the access key, or by NUMMDFE when the key is null.
    infoImpressao
        .setJobName(new StringBuilder().append("DAMDFe")
            .append(
                this.manifestoVO.asString("CHAVEMDFE") != null
                    ? this.manifestoVO.asString("CHAVEMDFE") : this.manifestoVO.asBigDecimal("NUMMDFE"))
            .toString());

    return infoImpressao;
  }

  private String getPathLogotipo() {
    String arquivoLogoPath = null;
    DynamicVO empresaFinanceiroVO = this.viagemVO.asDymamicVO("Empresa.EmpresaFinanceiro");
    // Returns null when the company has no LOGODANFE or the file cannot be resolved, so the report
    // gets a null ARQUIVO_LOGO.
    if (!(StringUtils.isEmpty(empresaFinanceiroVO.asString("LOGODANFE")))) {
      try {
        File arquivoLogoMeldariaW = ArquivoModeloUtils.getFile(empresaFinanceiroVO.asString("LOGODANFE"));
        arquivoLogoPath = arquivoLogoMeldariaW.getCanonicalPath();
      } catch (Exception e) {
      }
    }
    return arquivoLogoPath;
  }

  private boolean imprimirNoServidor() {
    return this.paramImprimirNoServidor;
  }

  private void salvarImpressao(BigDecimal id, String descricao, String impressora, byte[] conteudo) throws Exception {
    // When the print service is active, no attachment or ImpressaoSolicitada is recorded. The
    // earlier removal in imprimir has already run by then.
    if (PrintManager.getInstance().isPrintServiceActive()) {
      return;
    }
    DynamicVO anexoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
    anexoVO.setProperty("TIPO", "H");
    anexoVO.setProperty("CODATA", id);
    anexoVO.setProperty("DESCRICAO", descricao);
    anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
    anexoVO.setProperty("CONTEUDO", conteudo);
    anexoVO.setProperty("ARQUIVO", impressora);
    anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

    this.dwfEntityFacade.createEntity("Anexo", (EntityVO) anexoVO);

    // codDoc fills both identifier arguments, so the request points back to the attachment just
    // created.
    this.impressoesSolicitadas.add(new ImpressaoSolicitada(id, id, descricao, impressora, "H"));
  }

  /**
   * Plain holder that pairs a trip and manifest sequence with a message.
   */
  public static class AvisoImpressaoMDFe {
    public BigDecimal nuViag;
    public BigDecimal seqMdfe;
    public String msg;

    public AvisoImpressaoMDFe(BigDecimal nuViag, BigDecimal seqMdfe, String msg) {
      this.nuViag = nuViag;
      this.seqMdfe = seqMdfe;
      this.msg = msg;
    }
  }
}
