/*
 * Fetches fiscal documents (NF-e and CT-e) addressed to each company from the SEFAZ distribution
 * services and stores them as import records. It also records missing NSU sequence numbers, sends
 * manifestation events and handles the older consNFeDest query and download calls.
 * processaConsultaNotas picks companies and checks the schedule, then calls buscarNotasEmitidas.
 * That method loads the last NSU through prepararDados, retries recorded gaps, then loops
 * buscarDFe or buscarDFeCTe until processaRetorno reports no more documents. Every step shares
 * mutable fields (tipoConsulta, tipoServico, chaveNFe, the NSU fields, counters, hnd), so calls on
 * one instance must run one at a time and in this order.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLNotasUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeNFe;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.enuns.TipoNota;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Stateful helper: one instance carries the current company, the NSU cursor, the kind of request
 * in progress and the pending key lists. It is built for one run and reused across companies only
 * through the cache checks in prepararDados and verificarEmpresa.
 */
public class ServicosMDeHelper {

  /**
   * Entity facade obtained once in build; the JDBC wrappers and most finders go through it, though
   * some transaction blocks fetch their own facade.
   */
  private EntityFacade dwfFacade;
  /**
   * Session handle reassigned by nearly every method that writes data: each opens a fresh session
   * with JapeSession.open() before execWithTX, and most close it in a finally block. Its value
   * after a call therefore refers to the last session opened.
   */
  private JapeSession.SessionHandle hnd;
  private JdbcWrapper jdbc;
  /**
   * Request parameters for the NF-e service library, built for the current company by buildParams
   * when prepararDados sees a new company, and swapped for the CT-e map by buscarNotasEmitidas
   * before the CT-e pass.
   */
  private Map<String, String> param;
  /**
   * Null when the CONFIGURACAOMDE row is missing or fails to parse (getConfiguracaoExecucao prints
   * the error and returns null), so several readers test it before use.
   */
  private Element config; // Configuração da execução de serviços do MD-e salva no parâmetro
  /**
   * Cached company data; prepararDados rebuilds it only when the CODEMP of the incoming row
   * differs from the cached code.
   */
  private Empresa empresa;
  private DynamicVO empresaVO;
  /**
   * Stays zero in this class; it is written as CODUSU on every new NSUFaltante row.
   */
  private BigDecimal codUsuario = BigDecimal.ZERO;
  /**
   * Last NF-e NSU already received; loaded by prepararDados, advanced by processaRetorno and
   * buscarMDe, and persisted by atualizarUltimoNSUEmpresa.
   */
  private BigDecimal ultimoNSU = BigDecimal.ZERO;
  /**
   * Only assigned here, so it stays zero and any positive ultimoNSU counts as progress worth
   * saving at the end of processaRetorno.
   */
  private BigDecimal startNSU = BigDecimal.ZERO;
  /**
   * NSU currently being retried in gap mode (tipoServico 2). Once it is non-null,
   * buscarNSUFaltante pauses before each further gap request, including the first one of a later
   * call.
   */
  private BigDecimal nsuFaltante;
  /**
   * Pause in milliseconds between consecutive service calls, read in build and never below 1000.
   */
  private int tempoEntreExec;
  /**
   * Counters reset at the start of each processaRetorno call; the MDeUtils message methods and
   * verificaMensagensProcessamento read them to build the summary for one response.
   */
  private int qtdConsultasUltNSU = 0;
  private int qtdNotasLocalizadas = 0;
  private int qtdNotasAtualizadas = 0;
  /**
   * Values above 101 select the distribution service (distDFeInt); 101 or below selects the older
   * consNFeDest and downloadNFe calls.
   */
  private int versaoMDe;
  /**
   * Zero means no query is running; podeExecutar and the download decision in
   * registrarManifestacao test for that zero.
   */
  private int tipoServico = 0; //1= consulta, 2= consulta NSU faltante, 3=Download
  /**
   * Threshold in minutes, compared with TimeUtils.getDifferenceInMinutes when the same NSU keeps
   * coming back.
   */
  private long ONE_MINUTE = 1;
  /**
   * Cached only for the download path: podeExecutar returns it directly for tipo 1 while it is
   * true and no query runs or downloads are pending.
   */
  private boolean podeExecutar = false; // Variável para armazenar o primeiro cálculo se pode executar, evitando vários cálculos por existir muitas empresas cadastradas.
  /**
   * Set in build from the licence check; when true, new import records also get VLRNOTA, NUMNOTA
   * and DHEMISS.
   */
  private boolean temLicencaPortalImpXml = false;
  /**
   * Access key of the document being downloaded in mode 3; downloadXMLNFeDFe sets it and clears it
   * in a finally block, and processaRetorno passes it to the message log.
   */
  private String chaveNFe;
  /**
   * Time the NF-e NSU last changed; processaRetorno and buscarMDe compare it with now to measure
   * how long the same NSU has repeated.
   */
  private Timestamp startConsultaUltNSU;
  /**
   * Formats only the hour and minute of the next allowed run in the scheduling error messages.
   */
  private DateFormat FORMAT_HOUR = new SimpleDateFormat("HH:mm");
  /**
   * Keys waiting for a manifestation event. Every key in the list goes into one envEvento by
   * registrarManifestacao(codEmp, operacao, justificativa), which clears the list afterwards;
   * tratarRetorno sends the batch once it reaches 20 keys or the max NSU.
   */
  private List<String> chavesNFeParaManifestar = new ArrayList<>();
  /**
   * Keys to download after a manifestation made during a background run;
   * processaChavesParaDownload empties it after the NF-e query loop finishes and after
   * registrarManifestacao(Element, boolean).
   */
  private List<String> chavesNFeParaDownload = new ArrayList<>();
  /**
   * Job kind given by the caller: 2 adds a 30-second wait before queued downloads, and 0 makes
   * podeExecutar throw instead of returning false.
   */
  private int tipoJob;
  private MsgRetornoServico msgRetornoServico;
  /**
   * Value 1 skips every schedule check in podeExecutar, enables buildMsgRetornoDownload, and makes
   * manifestations download at once instead of queueing.
   */
  private int telaOrigemMDe;
  /**
   * Optional call parameters from setParamsChamadaServico; when present, processaConsultaNotas
   * reads tipoDoc from it and the schedule checks use interval-based rules.
   */
  private Element paramsChamadaServico = null;
  /**
   * Zero makes processaConsultaNotas process every eligible company; a non-zero code limits it to
   * that company. processaConsultaNotas overwrites it with each company it visits.
   */
  private BigDecimal codEmpresa = BigDecimal.ZERO;
  /**
   * CT-e counterparts of the NF-e NSU fields, used whenever tipoConsulta is CTE; startNSUCTe, like
   * startNSU, stays zero.
   */
  private BigDecimal ultimoNSUCTe = BigDecimal.ZERO;
  private BigDecimal startNSUCTe = BigDecimal.ZERO;
  private BigDecimal nsuCTeFaltante;
  private Timestamp startConsultaUltNSUCTe;
  /**
   * "N" or "C"; selects the request layout, the service call, the last-NSU column and the TIPO of
   * gap rows, so it must be set before any request is built.
   */
  private String tipoConsulta = "N";
  /**
   * Operation type taken from the portal configuration element codTipOpCte; when set it is copied
   * to CODTIPOPER on new CT-e import records.
   */
  private BigDecimal codTipOperCTeTerceiro;
  /**
   * Decided per company in processaConsultaNotas; they gate the NF-e and CT-e passes in
   * buscarNotasEmitidas and which next-execution time is saved.
   */
  private boolean executarConsultaCTe = true;
  private boolean executarConsultaNFe = true;
  /**
   * Summary element of the last manifestation made with multiRegistros, or null; reset on every
   * registrarManifestacao(Element, boolean) call.
   */
  private Element retornoMultiManifestacoes = null;
  private ServiceContext ctx = null;
  /**
   * User preferences read once in build from the DF-e preferences configuration of the user logged
   * in at that time.
   */
  private boolean prefImpNfeParaEmpresaTransp;
  private boolean prefValidarConfOperacaoNFe;
  private boolean prefImpCteParaEmpNaoTomadora;

  // Tipo de consulta a Sefaz
  private static final String NFE = "N";
  private static final String CTE = "C";

  // Constantes
  private static final String RESOURCE_ID_PORTAL_IMPORTACAO_XML_CONFIG =
          "br.com.meldaria.cac.ImportacaoXMLNota.config";

  /**
   * Every constructor ends in build, so the fields set before it (job kind, source screen,
   * company) are already in place when configuration and preferences load.
   */
  public ServicosMDeHelper(SessionHandle hnd, int tipoJob, int telaOrigemMDe) throws Exception {
    this.tipoJob = tipoJob;
    this.telaOrigemMDe = telaOrigemMDe;
    build(hnd);
  }

  /**
   * Leaves telaOrigemMDe at 0, so podeExecutar applies the full schedule checks.
   */
  public ServicosMDeHelper(SessionHandle hnd, int tipoJob) throws Exception {
    this.tipoJob = tipoJob;
    build(hnd);
  }

  public ServicosMDeHelper(SessionHandle hnd) throws Exception {
    build(hnd);
  }
  
  /**
   * A non-zero company code limits processaConsultaNotas to that one company.
   */
  public ServicosMDeHelper(SessionHandle hnd, BigDecimal codEmpresa) throws Exception {
	this.codEmpresa = codEmpresa;
    build(hnd);
  }
  
  public void setCodEmpresa(BigDecimal codEmpresa){
	  this.codEmpresa = codEmpresa;
  }

  /**
   * Initialisation order matters: the facade and JDBC wrapper come first because
   * getConfiguracaoExecucao uses them, and config must be loaded before getVersaoMDe reads it. The
   * DF-e preferences are read for AuthenticationInfo.getCurrent(), so a user context must exist
   * when the helper is built.
   */
  @SuppressWarnings("unchecked")
  private void build(SessionHandle hnd) throws Exception {
    dwfFacade = EntityFacadeFactory.getDWFFacade();
    jdbc = dwfFacade.getJdbcWrapper();
    // A null handle is replaced with a new session that has no finder row limit; a given handle is
    // used as is.
    this.hnd = verificaSessao(hnd);
    config = getConfiguracaoExecucao();
    getVersaoMDe();
    // Assumes the parameter holds a BigDecimal; with a value of 500 the next line raises the pause
    // to 1000 ms, while 3000 stays 3000.
    tempoEntreExec = ((BigDecimal) MGECoreParameter.getParameter("intervalo.consulta.job.mde")).intValue();
    tempoEntreExec = Math.max(1000, tempoEntreExec);
    resolveConfiguracaoPortalImportacaoXML();
    // True when either of the two optional module codes is licensed.
    temLicencaPortalImpXml = SASUtil.temOpcional(new String[]{"30655", "20493"});
    prefImpNfeParaEmpresaTransp = getPreferenciasDFe("importarNfeParaTransportadora");
    prefValidarConfOperacaoNFe = getPreferenciasDFe("validarManifConfOp");
    prefImpCteParaEmpNaoTomadora = getPreferenciasDFe("impCteParaEmpNaoTomadora");
  }

  /**
   * Opens its own session and, in one transaction, makes sure the ConfiguracaoDFe row of
   * codEmpresa has all three next-execution timestamps. A missing value is copied from the global
   * ParametroSistema row (user 0) of the same key or, if that row is missing, set to the current
   * minute. Values already present are kept, and any exception is printed and swallowed so the
   * company loop in processaConsultaNotas goes on.
   */
  private boolean verificaExistenciaParams() throws Exception {
    this.hnd = JapeSession.open();
    return this.hnd.execWithTX(
      new TXBlock() {
        public void doWithTx() throws Exception {
          try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity persistent = null;
            DynamicVO parametroVO = null;
            PersistentLocalEntity persistentConfDfe = null;
            DynamicVO confDfeVO = null;
            try {
              // When no row exists, a default value object is prepared instead, and
              // persistentConfDfe stays null, which later decides between create and update.
              persistentConfDfe = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
              confDfeVO = (DynamicVO) persistentConfDfe.getValueObject();
            } catch (FinderException f) {
              confDfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
              confDfeVO.setProperty("CODEMP", codEmpresa);
            }
            // Each key names both the ParametroSistema row and the ConfiguracaoDFe column it
            // fills.
            List<String> params = Arrays.asList("MDEPROXCONSULTA", "MDEPROXDOWNLOAD", "MDEPROXCONSCTE");
            for (String chave : params) {
              try {
                persistent = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{chave, BigDecimal.ZERO});
                parametroVO = (DynamicVO) persistent.getValueObject();
                if (confDfeVO.asTimestamp(chave) == null) {
                  confDfeVO.setProperty(chave, parametroVO.asTimestamp("DATA"));
                }
              } catch (FinderException f) {
                // Seconds and milliseconds are cleared, so a current time of 14:37:52.318 is
                // stored as 14:37:00.000.
                Timestamp horarioExec = TimeUtils.clearFields(TimeUtils.getNow(), new int[]{Calendar.SECOND, Calendar.MILLISECOND});
                if (confDfeVO.asTimestamp(chave) == null) {
                  confDfeVO.setProperty(chave, horarioExec);
                }
              }
            }
            if (persistentConfDfe == null) {
              dwfFacade.createEntity("ConfiguracaoDFe", (EntityVO) confDfeVO);
            } else {
              persistentConfDfe.setValueObject((EntityVO) confDfeVO);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
  }

  /**
   * Reads the portal XML import configuration (resource key, "T", user 0) and keeps only the
   * codTipOpCte value. A missing row (FinderException), a null value object or a missing or
   * invalid element leave codTipOperCTeTerceiro null, so CT-e import records then get no operation
   * type.
   */
  private void resolveConfiguracaoPortalImportacaoXML() throws Exception {
    try {
      DynamicVO confVO =
              (DynamicVO)
                      dwfFacade.findEntityByPrimaryKeyAsVO(
                              "ConfiguracaoRecurso",
                              new Object[]{RESOURCE_ID_PORTAL_IMPORTACAO_XML_CONFIG, "T", BigDecimal.ZERO});
      if (confVO != null) {
        // The CONFIG column is read as a char array and turned into a string before parsing.
        Document doc =
                XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
        Element config = doc.detachRootElement();
        if (config != null) {
          try {
            codTipOperCTeTerceiro = XMLUtils.getContentChildAsBigDecimal(config, "codTipOpCte");
          } catch (IllegalArgumentException ignored) {}
        }
      }
    } catch (FinderException ignored) {}
  }

  private SessionHandle verificaSessao(SessionHandle hnd) {
    if (hnd == null) {
      hnd = JapeSession.open();
      hnd.setFindersMaxRows(-1);
    }

    return hnd;
  }

  // Buscar a versão do MD-e conforme configuração da tela
  private int getVersaoMDe() {
    // Defaults to 200 (distribution service) when there is no configuration or no versaoMDe
    // attribute; a configured "101" selects the older consNFeDest path everywhere else.
    if (config == null) {
      versaoMDe = 200;
    } else {
      BigDecimal versaoConfig = XMLUtils.getAttributeAsBigDecimal(config, "versaoMDe");
      versaoMDe = versaoConfig == null ? 200 : versaoConfig.intValue();
    }

    return versaoMDe;
  }

  private void prepararDados(BigDecimal codEmp) throws Exception {
	// verificarEmpresa reloads empresaVO only when codEmp is non-null and differs from the cached
	// row, so a null code reuses whichever company was loaded last.
	verificarEmpresa(codEmp);
    prepararDados(empresaVO);
  }

  /**
   * Refreshes the cached company and its service parameters only on a company change, then in a
   * transaction loads the last NF-e and CT-e NSUs. Values come from ConfiguracaoDFe, falling back
   * per column to the EmpresaFinanceiro fields, and older versions always restart from zero.
   */
  private void prepararDados(DynamicVO empVO) throws Exception {
    // Compares CODEMP as int against the cached Empresa code; the same code keeps the existing
    // param map, including a CT-e map left by an earlier pass.
    if (empresa == null || (empresa != null && empresa.codigo.intValue() != empVO.asInt("CODEMP"))) {
      empresaVO = empVO;
      empresa = new Empresa(empVO);
      param = buildParams(empresa, versaoMDe);
    }

    this.hnd = JapeSession.open();
    DynamicVO emprVO = empVO;
    this.hnd.execWithTX(
      new TXBlock() {
        public void doWithTx() throws Exception {
          PersistentLocalEntity persistent = null;
          DynamicVO confDfeVO = null;
          try {
            persistent = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", emprVO.asBigDecimal("CODEMP"));
            confDfeVO = (DynamicVO) persistent.getValueObject();
            if (versaoMDe > 101) {
              // Each column falls back on its own: a ConfiguracaoDFe row with ULTNSU set but
              // ULTNSUCTE null takes the CT-e value from EmpresaFinanceiro.ULTNSUCTE.
              ultimoNSU = BigDecimalUtil.valueOf(confDfeVO.asString("ULTNSU") != null ? confDfeVO.asString("ULTNSU") : emprVO.asString("EmpresaFinanceiro.ULTNSU"));
              ultimoNSUCTe = BigDecimalUtil.valueOf(confDfeVO.asString("ULTNSUCTE") != null ? confDfeVO.asString("ULTNSUCTE") : emprVO.asString("EmpresaFinanceiro.ULTNSUCTE"));
            } else {
              ultimoNSU = BigDecimal.ZERO;
              ultimoNSUCTe = BigDecimal.ZERO;
            }
          } catch (FinderException f) {
            if (versaoMDe > 101) {
              ultimoNSU = BigDecimalUtil.valueOf(emprVO.asString("EmpresaFinanceiro.ULTNSU"));
              ultimoNSUCTe = BigDecimalUtil.valueOf(emprVO.asString("EmpresaFinanceiro.ULTNSUCTE"));
            } else {
              ultimoNSU = BigDecimal.ZERO;
              ultimoNSUCTe = BigDecimal.ZERO;
            }
          }
          RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
        }
      });
  }
  /**
   * Manifestation and download calls always use the version-101 parameters, which map to "3.00" in
   * buildParams.
   */
  protected Map<String, String> buildParamsManifestos(Empresa empresa) {
    return buildParams(empresa, 101);
  }

  /**
   * Builds the string map passed to every NF-e service call for one company. The version maps
   * inversely to the number: versaoMDe 200 gives "2.00" and 101 gives "3.00". The debug flag is
   * added only when the parameter can be read; any failure leaves it out.
   */
  protected Map<String, String> buildParams(Empresa empresa, int versaoMDe) {
    Map<String, String> params = new HashMap<>();
    params.put("xmlAssinado", "true");
    params.put("uf", empresa.uf);
    params.put("cnpj", empresa.cgc);
    params.put("tipoAmbiente", empresa.ambiente);
    params.put("opcaoEnvio", "998");
    params.put("versao", versaoMDe > 101 ? "2.00" : "3.00");
    try {
      params.put(
              "debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
    } catch (Exception ignored) {}

    return params;
  }

  /**
   * Runs the document query for one company: gap retries first, then the sequential loop, for NF-e
   * when UTILIZAMDE is "S" or "T" or UTILIZADFETRANSP is "S", and also for CT-e only when
   * UTILIZAMDE is "T". Each pass loops while processaRetorno reports more documents, pausing
   * tempoEntreExec between calls. Older versions use buscarMDe instead.
   */
  private void buscarNotasEmitidas(DynamicVO empVO) throws Exception {
    this.prepararDados(empVO);
    if (versaoMDe > 101) {
      if (Arrays.asList("S", "T").contains(empVO.asString("EmpresaFinanceiro.UTILIZAMDE")) || "S".equals(empVO.asString("EmpresaFinanceiro.UTILIZADFETRANSP"))) {
        // tipoConsulta must be set before buscarNSUFaltante and buscarDFe, since it decides the
        // request layout, the cursor and the gap type.
        tipoConsulta = NFE;
        if (executarConsultaNFe) {
          buscarNSUFaltante(); // Consulta NSU Faltantes
          while (buscarDFe()) {
            Thread.sleep(tempoEntreExec);
          }
        }
        if ("T".equals(empVO.asString("EmpresaFinanceiro.UTILIZAMDE")) && executarConsultaCTe) {
          tipoConsulta = CTE;
          // The CT-e service call needs its own parameter map (version 1.00); it stays in param
          // after this pass.
          this.param = this.buildParamsDFeCTe(this.empresa);
          buscarNSUFaltante(); // Consulta NSU Faltantes
          while (buscarDFeCTe()) {
            Thread.sleep(tempoEntreExec);
          }
        }
      }
    } else {
      while (buscarMDe()) {
        Thread.sleep(tempoEntreExec);
      }
    }

    MDeUtils.removerMensagensMDe(dwfFacade, empVO.asBigDecimal("CODEMP"));
  }

  /**
   * Retries every recorded gap of the current type and company that is not yet found and whose
   * deadline DHLIMCONSULTA has not passed. For each row it sets the gap NSU field, sends a consNSU
   * request in mode 2 and processes the response, where a returned document marks the gap found.
   * Does nothing for versions 101 and below. The result set and its JDBC session are closed in
   * finally even when a request fails.
   */
  private void buscarNSUFaltante() throws Exception {
    if (this.versaoMDe > 101) {
      this.tipoServico = 2;

      ResultSet rsetNsuFaltantes = null;
      JdbcWrapper jdbc = null;

      try {
        jdbc = this.dwfFacade.getJdbcWrapper();
        jdbc.openSession();

        NativeSql sqlNsuFaltantes = new NativeSql(jdbc);
        sqlNsuFaltantes.appendSql("SELECT NSU ");
        sqlNsuFaltantes.appendSql("FROM TGFNSUF ");
        sqlNsuFaltantes.appendSql("WHERE LOCALIZADO = 'N' ");
        sqlNsuFaltantes.appendSql("\t  AND DHLIMCONSULTA >= DBDATE() ");
        sqlNsuFaltantes.appendSql("\t  AND TIPO = :TIPO");
        sqlNsuFaltantes.appendSql("\t  AND (CODEMP = :CODEMP)");
        // Gap rows are shared between document types by this TIPO column, "N" for NF-e and "C" for
        // CT-e.
        sqlNsuFaltantes.setNamedParameter("TIPO", NFE.equals(this.tipoConsulta) ? "N" : "C");
        sqlNsuFaltantes.setNamedParameter("CODEMP", this.empresa.codigo);
        sqlNsuFaltantes.setScrollableResult(true);

        rsetNsuFaltantes = sqlNsuFaltantes.executeQuery();
        while (rsetNsuFaltantes.next()) {
          if (NFE.equals(this.tipoConsulta)) {
            // The pause happens before every request except when no gap NSU was ever set, keeping
            // consecutive calls tempoEntreExec apart.
            if (this.nsuFaltante != null) {
              Thread.sleep(this.tempoEntreExec);
            }

            this.nsuFaltante = rsetNsuFaltantes.getBigDecimal("NSU");
          } else {
            if (this.nsuCTeFaltante != null) {
              Thread.sleep(this.tempoEntreExec);
            }

            this.nsuCTeFaltante = rsetNsuFaltantes.getBigDecimal("NSU");
          }

          // The gap NSU must be in its field before this call, since getDocumentToService reads it
          // for the consNSU element.
          Element xmlRetorno = envioServiceDFeEReturnSefaz();
          this.processaRetorno(xmlRetorno);
        }
      } finally {
        JdbcUtils.closeResultSet(rsetNsuFaltantes);
        JdbcWrapper.closeSession(jdbc);
      }
    }
  }

  private boolean buscarDFe() throws Exception {
    // Mode 1 asks for documents after ultimoNSU; the return value tells buscarNotasEmitidas
    // whether to loop again.
    this.tipoServico = 1;
    Element xmlRetorno = envioServiceDFeEReturnSefaz();
    return processaRetorno(xmlRetorno);
  }

  /**
   * Sends the request built by getDocumentToService to the CT-e distribution service only when
   * tipoConsulta is CTE and CT-e querying is enabled, otherwise to the NF-e service. Namespaces
   * are stripped from the response so later XPath lookups can use bare names such as
   * //retDistDFeInt.
   */
  private Element envioServiceDFeEReturnSefaz() throws Exception {
    NFeServiceReturn serviceReturn = null;
    if (CTE.equals(tipoConsulta) && executarConsultaCTe) {
      serviceReturn = SanNFe.validatorVersion().cteDistribuicaoDFe(getDocumentToService(), param);
    } else {
      serviceReturn = SanNFe.validatorVersion().nfeDistribuicaoDFe(getDocumentToService(), param);
    }
    Element xmlRetorno = serviceReturn.getElement();
    XMLUtils.setNamespaceRecursively(xmlRetorno, null);
    return xmlRetorno;
  }

  /**
   * Builds the distDFeInt request from the company, the current tipoConsulta and tipoServico. NF-e
   * requests (version 1.01) support modes 1, 2 and 3 (last NSU, single NSU, key); CT-e requests
   * (version 1.00) support only 1 and 2. Any other mode throws a registered error. The namespace
   * is applied after all children are added so every element gets it.
   */
  private Document getDocumentToService() throws Exception {
    Element distDFeIntEl = null;
    if (NFE.equals(tipoConsulta)) {
      distDFeIntEl = new Element("distDFeInt");
      XMLUtils.setAttibuteValue(distDFeIntEl, "versao", "1.01");
      XMLUtils.addContentElement(distDFeIntEl, "tpAmb", empresa.ambiente);
      XMLUtils.addContentElement(distDFeIntEl, "cUFAutor", Estado.getCodigoEstado(empresa.uf));
      // A document longer than 11 characters is tagged CNPJ, otherwise CPF: a 14-digit number
      // gives CNPJ, an 11-digit one CPF, and a null cgc counts as empty and gives CPF.
      XMLUtils.addContentElement(
              distDFeIntEl,
              StringUtils.getNullAsEmpty(empresa.cgc).length() > 11 ? "CNPJ" : "CPF",
              empresa.cgc);
      switch (tipoServico) {
        case 1: // ou seja, consulta notas usando ultNSU
          Element distNSUEl = new Element("distNSU");
          // The NSU is left-padded to 15 digits, so a cursor of 1234 is sent as 000000000001234.
          XMLUtils.addContentElement(distNSUEl, "ultNSU", StringUtils.padl(ultimoNSU.toString(), 15, '0'));
          distDFeIntEl.addContent(distNSUEl);
          break;
        case 2: // ou seja, consulta NSU faltante
          Element consNSUEl = new Element("consNSU");
          XMLUtils.addContentElement(consNSUEl, "NSU", StringUtils.padl(nsuFaltante.toString(), 15, '0'));
          distDFeIntEl.addContent(consNSUEl);
          break;
        case 3: // ou seja, download por chave
          Element consChNFeEl = new Element("consChNFe");
          // Download by key exists only in the NF-e layout; the CT-e branch below has no mode 3.
          XMLUtils.addContentElement(consChNFeEl, "chNFe", chaveNFe);
          distDFeIntEl.addContent(consChNFeEl);
          break;
        default:
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05654", new Exception("Não foi definido um tipo de serviço válido para o MD-e."));
      }
      XMLUtils.setNamespaceRecursively(distDFeIntEl, Constants.NAMESPACE);
    } else {
      distDFeIntEl = new Element("distDFeInt");
      XMLUtils.setAttibuteValue(distDFeIntEl, "versao", "1.00");
      XMLUtils.addContentElement(distDFeIntEl, "tpAmb", empresa.ambiente);
      XMLUtils.addContentElement(distDFeIntEl, "cUFAutor", Estado.getCodigoEstado(empresa.uf));
      if (StringUtils.getNullAsEmpty(empresa.cgc).length() > 11) {
        XMLUtils.addContentElement(distDFeIntEl, "CNPJ", empresa.cgc);
      } else {
        XMLUtils.addContentElement(distDFeIntEl, "CPF", empresa.cgc);
      }
      switch (tipoServico) {
        case 1: // ou seja, consulta notas usando ultNSU
          Element distNSUEl = new Element("distNSU");
          XMLUtils.addContentElement(distNSUEl, "ultNSU", StringUtils.padl(ultimoNSUCTe.toString(), 15, '0'));
          distDFeIntEl.addContent(distNSUEl);
          break;
        case 2: // ou seja, consulta NSU faltante
          Element consNSUEl = new Element("consNSU");
          XMLUtils.addContentElement(consNSUEl, "NSU", StringUtils.padl(nsuCTeFaltante.toString(), 15, '0'));
          distDFeIntEl.addContent(consNSUEl);
          break;
        default:
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05653", new Exception("Não foi definido um tipo de serviço válido para o DF-e de consulta de CT-e."));
      }
      XMLUtils.setNamespaceRecursively(distDFeIntEl, Constants.NAMESPACE_CTE);
    }

    return new Document(distDFeIntEl);
  }

  /**
   * Interprets one distribution response, updates the NSU cursor and says whether the caller
   * should query again. Status 138 unpacks each docZip entry, records NSU gaps and hands the XML
   * to tratarRetorno or tratarRetornoDFeCTe. Status 137 adjusts the cursor or logs. Other statuses
   * are logged. When mode 1 ends, it persists the cursor and, for NF-e, runs queued downloads.
   * Mode 2 and 3 responses pass through here too but never touch the cursor.
   */
  private boolean processaRetorno(Element xmlRetorno) throws Exception {
    // Counters cover this response only, so the summary written later reports just what this call
    // processed.
    qtdNotasAtualizadas = 0;
    qtdNotasLocalizadas = 0;
    qtdConsultasUltNSU = 0;
    boolean continuarConsulta = false;
    // Namespaces were already stripped, so the descendant search finds the element wherever the
    // wrapper puts it.
    Element retDistDFeInt = XMLUtils.SimpleXPath.selectSingleNode(xmlRetorno, "//retDistDFeInt");
    BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "cStat");
    Timestamp dhResposta = MDeUtils.getDataHoraTimestamp(retDistDFeInt, "dhResp");
    String motivoResp = "Motivo: " + XMLUtils.getContentChildAsString(retDistDFeInt, "xMotivo");
    // A missing ultNSU or maxNSU reads as zero, so a response without either counts as caught up
    // (both zero and equal).
    BigDecimal ultimoNSUDoRetorno = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "ultNSU"));
    BigDecimal maximoNSU =  BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(retDistDFeInt, "maxNSU"));
    BigDecimal ultNSUProcessado = null;
    EventoDFe eventoDFe;
    // ultNSUProcessado starts from the stored cursor of the current type and walks through the
    // returned NSUs to find gaps.
    if (NFE.equals(tipoConsulta)) {
      ultNSUProcessado = ultimoNSU;
      eventoDFe = new EventoDFeNFe();
    } else {
      ultNSUProcessado = ultimoNSUCTe;
      eventoDFe = new EventoDFeCTe();
    }
    eventoDFe.setTipoAmbiente(XMLUtils.getContentChildAsString(retDistDFeInt, "tpAmb"));
    eventoDFe.setCodEmp(empresa.codigo);
    // Number of days a recorded gap stays queryable: with 5, a gap found now gets a deadline of
    // now plus 5 days.
    int qtdDiasConsNSUFaltante = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(this.config, "qtdDiasConsNSUFaltante")).intValue();
    switch (codStatusResposta.intValue()) {
      case 137: // Não tem documentos a retornar
        // Only the sequential query (mode 1) moves the cursor here; gap and download queries go
        // straight to the message step.
        if (tipoServico == 1) {
          // ultNSU differing from maxNSU means the service holds more documents beyond the cursor;
          // equal values mean the company is caught up.
          if (ultimoNSUDoRetorno.compareTo(maximoNSU) != 0) {
            BigDecimal  ultimoNSUAuxiliar = null;
            if (NFE.equals(tipoConsulta)) {
              ultimoNSUAuxiliar = ultimoNSU;
            } else {
              ultimoNSUAuxiliar = ultimoNSUCTe;
            }
            // A changed NSU restarts the repeat timer and the loop continues from the new value.
            if (ultimoNSUAuxiliar.compareTo(ultimoNSUDoRetorno) != 0) {
              if (NFE.equals(tipoConsulta)) {
                startConsultaUltNSU = TimeUtils.getNow();
                ultimoNSU = ultimoNSUDoRetorno;
              } else {
                startConsultaUltNSUCTe = TimeUtils.getNow();
                ultimoNSUCTe = ultimoNSUDoRetorno;
              }
              qtdConsultasUltNSU = 0;
              continuarConsulta = true;
            } else {
              Timestamp inicioConsultaUltNSU = null;
              if (NFE.equals(tipoConsulta)) {
                inicioConsultaUltNSU = startConsultaUltNSU;
              } else {
                inicioConsultaUltNSU = startConsultaUltNSUCTe;
              }
              // Gives up when more than one repeat is counted and the same NSU has repeated for at
              // least ONE_MINUTE minutes, logging the summary and the repeated-NSU message;
              // otherwise counts one more repeat and continues.
              if (qtdConsultasUltNSU > 1 && TimeUtils.getDifferenceInMinutes(inicioConsultaUltNSU, TimeUtils.getNow()) >= ONE_MINUTE) { // ficou tentando baixar por mais de 1 minuto
                if (qtdNotasLocalizadas !=0 || qtdNotasAtualizadas != 0) {
                  MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
                }
                String motivo = motivoResp + " - A SEFAZ retornou o mesmo NSU em várias tentativas.";
                MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, codStatusResposta, dhResposta, motivo, null);
              } else {
                qtdConsultasUltNSU++;
                continuarConsulta = true;
              }
            }
          } else {
            // Caught up: a log entry is written only when the logConsulta attribute is set in the
            // configuration.
            if (this.config != null && XMLUtils.getAttributeAsBoolean(this.config, "logConsulta")) {
              if (qtdNotasLocalizadas !=0 || qtdNotasAtualizadas != 0) {
                MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
              }
              MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
            }
          }
        }
        // Acts only for calls from screen 1 in download mode; other cases leave msgRetornoServico
        // unchanged.
        buildMsgRetornoDownload(codStatusResposta, motivoResp);
        break;
      case 138: // Retornou documentos
        Element loteDistDFeIntEl = XMLUtils.SimpleXPath.selectSingleNode(retDistDFeInt, "//loteDistDFeInt");
        if (loteDistDFeIntEl != null) {
          for (Element docZip : XMLUtils.SimpleXPath.selectNodes(loteDistDFeIntEl, "docZip")) {
            // One EventoDFe object is reused for the whole batch, so fields left over from the
            // previous entry are cleared first.
            eventoDFe.limparCamposReutilizaveis();
            eventoDFe.setNsu(StringUtils.getEmptyAsNull(docZip.getAttributeValue("NSU")));
            eventoDFe.setSchema(StringUtils.getEmptyAsNull(docZip.getAttributeValue("schema")));
            String conteudoDocZip = StringUtils.getEmptyAsNull(docZip.getText());
            // Entries missing NSU, schema or content are skipped without moving ultNSUProcessado,
            // so the next valid entry is compared with the last one handled.
            if (eventoDFe.getNsu() == null || eventoDFe.getSchema() == null || conteudoDocZip == null) {
              continue;
            }
            // Gap detection runs only in mode 1 and only when a cursor already exists, so the very
            // first query records no gaps. Example: ultNSUProcessado 100 and entry NSU 104 record
            // 101, 102 and 103, leaving the counter at 104; an entry of 101 records none.
            if (tipoServico == 1 && ultNSUProcessado.compareTo(BigDecimal.ZERO) != 0) {
              ultNSUProcessado = ultNSUProcessado.add(BigDecimal.ONE);
              while (BigDecimalUtil.valueOf(eventoDFe.getNsu()).compareTo(ultNSUProcessado) > 0) {
                this.adicionarNSUFaltante(ultNSUProcessado.toString(), qtdDiasConsNSUFaltante);
                ultNSUProcessado = ultNSUProcessado.add(BigDecimal.ONE);
              }
            }
            // Each docZip is Base64 text of gzip-compressed XML; it is decoded and decompressed
            // straight into a document.
            byte[] compressedData = Base64Impl.decode(conteudoDocZip);
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedData));
            Document doc = XMLUtils.buildDocumentFromStream(gis);
            Element docZipEl = doc.getRootElement();
            XMLUtils.setNamespaceRecursively(docZipEl, null);
            eventoDFe.setXmlEvento(docZipEl);
            // True only for the entry whose NSU equals maxNSU; tratarRetorno uses it to send the
            // pending manifestation batch at the end of the data.
            eventoDFe.setMaxNSUAtingido(BigDecimalUtil.valueOf(eventoDFe.getNsu()).compareTo(maximoNSU) == 0);
            // A failing document does not stop the batch: the error is printed and a
            // DocumentoNaoProcessadoMDe row is written in its own session, with TPDOC 0 for NF-e
            // and 1 for CT-e and the message or a fixed fallback text.
            try {
              if (NFE.equals(tipoConsulta)) {
                tratarRetorno(eventoDFe);
              } else {
                tratarRetornoDFeCTe(eventoDFe);
              }
            } catch (Exception e) {
              e.printStackTrace();
              String msgErro = e.getMessage() != null ? e.getMessage() : "Sem mensagem de erro.";
              try {
                if (eventoDFe.getChaveAcesso() != null && eventoDFe.getXmlEvento() != null) {
                  System.out.println("Documento não processado: " + eventoDFe.getChaveAcesso() + "  " + XMLUtils.elementToString(eventoDFe.getXmlEvento()));
                }
              } catch (Exception ignored) {}
              try {
                this.hnd = JapeSession.open();
                this.hnd.execWithTX(
                  new TXBlock() {
                    public void doWithTx() throws Exception {
                      DynamicVO docNaoProcessadoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DocumentoNaoProcessadoMDe");
                      docNaoProcessadoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
                      docNaoProcessadoVO.setProperty("CODEMP", eventoDFe.getCodEmp());
                      docNaoProcessadoVO.setProperty("TPDOC", NFE.equals(tipoConsulta) ? BigDecimal.ZERO : BigDecimal.ONE);
                      docNaoProcessadoVO.setProperty("XMLEVENTO", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
                      docNaoProcessadoVO.setProperty("MSGERRO", msgErro);
                      docNaoProcessadoVO.setProperty("DHALTER", TimeUtils.getNow());
                      dwfFacade.createEntity("DocumentoNaoProcessadoMDe", (EntityVO) docNaoProcessadoVO);
                    }
                  });
              } catch (Exception eDnp) {
                eDnp.printStackTrace();
              } finally {
                JapeSession.close(this.hnd);
              }
            }
            // The counter moves to this entry's NSU even after a processing failure, so a failed
            // document is not later recorded as a gap.
            ultNSUProcessado = BigDecimalUtil.valueOf(eventoDFe.getNsu());
          }
          // In mode 2 a returned document marks the queried gap as found; the sequential cursor is
          // left alone.
          if (this.tipoServico == 2) { // ou seja, consulta NSU faltante
            this.atualizarNSUFaltante();
          } else {
            // The cursor jumps to the response's ultNSU, not to the last docZip seen, so skipped
            // entries do not hold it back.
            if (NFE.equals(tipoConsulta)) {
              this.ultimoNSU = ultimoNSUDoRetorno;
            } else {
              ultimoNSUCTe = ultimoNSUDoRetorno;
            }
            if (ultimoNSUDoRetorno.compareTo(maximoNSU) != 0) {  //Se não atingiu o máximo continuar consultando
              continuarConsulta = true;
            } else {
              // maxNSU reached: the run summary is logged and the download message built.
              MDeUtils.verificaMensagensProcessamento(dwfFacade, qtdNotasLocalizadas, qtdNotasAtualizadas, empresa, codStatusResposta, dhResposta, tipoServico);
              buildMsgRetornoDownload(codStatusResposta, motivoResp);
            }
          }
        }
        break;

      case 653:
      case 654:
        // For these two statuses during a key download, the first import record with that key and
        // company gets SITUACAONFE "3" in its own session before the message is logged with the
        // key.
        if (this.chaveNFe != null) {
          Collection<PersistentLocalEntity> importacoes = this.dwfFacade.findByDynamicFinder(
            new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{this.chaveNFe, empresa.codigo}));
          if (!importacoes.isEmpty()) {
            try {
              this.hnd = JapeSession.open();
              this.hnd.execWithTX(
                new TXBlock() {
                  public void doWithTx() throws Exception {
                    PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
                    DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                    importacaoVO.setProperty("SITUACAONFE", "3");
                    importacao.setValueObject((EntityVO) importacaoVO);
                  }
                });
            } finally {
              JapeSession.close(this.hnd);
            }
          }
        }
        MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, codStatusResposta, dhResposta, motivoResp, this.chaveNFe);
        buildMsgRetornoDownload(codStatusResposta, motivoResp);
        break;

      default:
        // Any other status is logged with the response reason and, during a download, the key.
        MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, codStatusResposta, dhResposta, motivoResp, this.chaveNFe);
        buildMsgRetornoDownload(codStatusResposta, motivoResp);
        break;
    }
    // Download responses reach this method with tipoServico 3, so this block skips them and
    // processaChavesParaDownload does not recurse. The cursor is saved only when it is above the
    // zero start value, and queued downloads run only after the NF-e pass.
    if (!continuarConsulta && this.tipoServico == 1) { // verifica por downloads somente se não tem mais notas para buscar e tipoServico for 1
      if (NFE.equals(tipoConsulta)) {
        if (ultimoNSU.compareTo(startNSU) > 0) {
          atualizarUltimoNSUEmpresa();
        }
        processaChavesParaDownload();
      } else {
        if (ultimoNSUCTe.compareTo(startNSUCTe) > 0) {
          atualizarUltimoNSUEmpresa();
        }
      }
    }
    return continuarConsulta;
  }

  /**
   * Downloads each queued key with downloadXMLNFeDFe, which pauses tempoEntreExec before each
   * request; job kind 2 also waits 30 seconds before the first. The list is cleared only after
   * every download has returned.
   */
  private void processaChavesParaDownload() throws Exception {
    if (!chavesNFeParaDownload.isEmpty()) {
      if (tipoJob == 2) {
        Thread.sleep(30000);
      }
      for (String chaveNFe : chavesNFeParaDownload) {
        downloadXMLNFeDFe(chaveNFe);
      }
      chavesNFeParaDownload.clear();
    }
  }

  /**
   * Builds the result shown to screen 1 for a key download, replacing any earlier one. The reason
   * loses its "Motivo: " prefix, so "Motivo: X" is stored as "X".
   */
  private void buildMsgRetornoDownload(BigDecimal codStatusResposta, String motivoResp) {
    if (this.telaOrigemMDe == 1 && this.tipoServico == 3) {
      this.msgRetornoServico = new MsgRetornoServico();
      this.msgRetornoServico.chaveNFe = chaveNFe;
      this.msgRetornoServico.codEmp = this.empresa.codigo;
      this.msgRetornoServico.codStatus = codStatusResposta;
      this.msgRetornoServico.tipoServico = this.tipoServico;
      if (StringUtils.isNotEmpty(motivoResp)) {
        this.msgRetornoServico.append(StringUtils.replaceString(motivoResp, "Motivo: ", ""));
      }
    }
  }

  /**
   * Records one missing NSU in its own session; the key is the NSU plus type, so an existing row
   * is left as it is and its deadline is not extended. New rows start with LOCALIZADO "N", which
   * buscarNSUFaltante selects on.
   */
  private void adicionarNSUFaltante(String nsu, int qtdDiasConsNSUFaltante) throws Exception {
    this.hnd = JapeSession.open();
    try {
      this.hnd.execWithTX(
        new TXBlock() {
          public void doWithTx() throws Exception {
            DynamicVO nsuFaltanteVO = null;
            Timestamp dhInclusao = TimeUtils.getNow();
            // The deadline adds whole calendar days to the inclusion time; with
            // qtdDiasConsNSUFaltante 0 it equals the inclusion time.
            Timestamp dhLimConsulta = new Timestamp(TimeUtils.add(dhInclusao.getTime(), qtdDiasConsNSUFaltante, Calendar.DATE));
            String tipo = NFE.equals(tipoConsulta) ? "N" : "C";
            try {
              nsuFaltanteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("NSUFaltante", new Object[]{nsu, tipo});
            } catch (FinderException e) {
              nsuFaltanteVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NSUFaltante");
              nsuFaltanteVO.setProperty("NSU", nsu);
              nsuFaltanteVO.setProperty("DHINC", dhInclusao);
              nsuFaltanteVO.setProperty("DHLIMCONSULTA", dhLimConsulta);
              nsuFaltanteVO.setProperty("LOCALIZADO", "N");
              nsuFaltanteVO.setProperty("CODUSU", codUsuario);
              nsuFaltanteVO.setProperty("TIPO", tipo);
              nsuFaltanteVO.setProperty("CODEMP", empresa.codigo);
              dwfFacade.createEntity("NSUFaltante", (EntityVO) nsuFaltanteVO);
            }
          }
        });
    } finally {
      JapeSession.close(this.hnd);
    }
  }

  /**
   * Marks the gap just queried as found and sets its deadline to now, so buscarNSUFaltante no
   * longer selects it. The NSU field of the current tipoConsulta is used; a missing row is
   * ignored.
   */
  private void atualizarNSUFaltante() throws Exception {
    try {
      this.hnd = JapeSession.open();
      this.hnd.execWithTX(
        new TXBlock() {
          public void doWithTx() throws Exception {
            try {
              PersistentLocalEntity nsuFaltanteEntity = null;
              if (NFE.equals(tipoConsulta)) {
                nsuFaltanteEntity = dwfFacade.findEntityByPrimaryKey("NSUFaltante", new Object[]{nsuFaltante.toString(), "N"});
              } else {
                nsuFaltanteEntity = dwfFacade.findEntityByPrimaryKey("NSUFaltante", new Object[]{nsuCTeFaltante.toString(), "C"});
              }
              DynamicVO nsuFaltanteVO = (DynamicVO) nsuFaltanteEntity.getValueObject();
              nsuFaltanteVO.setProperty("LOCALIZADO", "S");
              nsuFaltanteVO.setProperty("DHLIMCONSULTA", TimeUtils.getNow());
              nsuFaltanteEntity.setValueObject((EntityVO) nsuFaltanteVO);
            } catch (FinderException ignored) {}
          }
        });
    } finally {
      JapeSession.close(this.hnd);
    }
  }

  /**
   * Saves the cursor of the current type into ConfiguracaoDFe in its own session, creating the row
   * with just CODEMP and that column when none exists. The other type's column is left as it was.
   */
  private void atualizarUltimoNSUEmpresa() throws Exception {
    try {
      this.hnd = JapeSession.open();
      this.hnd.execWithTX(
        new TXBlock() {
          public void doWithTx() throws Exception {
            try {
              PersistentLocalEntity confDfeEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", new Object[]{empresa.codigo});
              DynamicVO confDfeVO = (DynamicVO) confDfeEntity.getValueObject();
              if (NFE.equals(tipoConsulta)) {
                confDfeVO.setProperty("ULTNSU", ultimoNSU.toString());
              } else {
                confDfeVO.setProperty("ULTNSUCTE", ultimoNSUCTe.toString());
              }
              confDfeEntity.setValueObject((EntityVO) confDfeVO);
            } catch (FinderException ignored) {
              DynamicVO confDfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
              confDfeVO.setProperty("CODEMP", empresa.codigo);
              if (NFE.equals(tipoConsulta)) {
                confDfeVO.setProperty("ULTNSU", ultimoNSU.toString());
              } else {
                confDfeVO.setProperty("ULTNSUCTE", ultimoNSUCTe.toString());
              }
              dwfFacade.createEntity("ConfiguracaoDFe", (EntityVO) confDfeVO);
            }
          }
        });
    } finally {
      JapeSession.close(this.hnd);
    }
  }

  /**
   * Older consNFeDest query, used when versaoMDe is 101 or below; returns true when the caller
   * should query again. Each resNFe summary creates or updates an ImportacaoXMLNotas row. The loop
   * continues when indCont is 1, with the cursor moved to the returned ultNSU.
   */
  public boolean buscarMDe() throws Exception {
    boolean result = false;
    Element consNFeDestEl = new Element("consNFeDest");
    XMLUtils.setAttibuteValue(consNFeDestEl, "versao", "1.01");
    XMLUtils.addContentElement(consNFeDestEl, "tpAmb", empresa.ambiente);
    XMLUtils.addContentElement(consNFeDestEl, "xServ", "CONSULTAR NFE DEST");
    XMLUtils.addContentElement(consNFeDestEl, "CNPJ", empresa.cgc);
    XMLUtils.addContentElement(consNFeDestEl, "indNFe", "0");
    XMLUtils.addContentElement(consNFeDestEl, "indEmi", "0");
    // Unlike the distribution request, this cursor is sent without zero padding.
    XMLUtils.addContentElement(consNFeDestEl, "ultNSU", ultimoNSU.toString());
    XMLUtils.setNamespaceRecursively(consNFeDestEl, Constants.NAMESPACE);
    NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeConsultaDest(new Document(consNFeDestEl), param);
    Element xmlRetorno = serviceReturn.getElement();
    XMLUtils.setNamespaceRecursively(xmlRetorno, null);
    BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat");
    // Parsed with MDeUtils.yyyymmddThhmmss; a missing or unparsable value gives null.
    Timestamp dhResposta = getDataHoraTimestamp(xmlRetorno, "dhResp");
    String motivoResp = "Consulta: " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
    BigDecimal indicadorContinuacao = BigDecimal.ZERO;
    switch (codStatusResposta.intValue()) {
      case 137: // Não tem documentos a retornar
        indicadorContinuacao = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "indCont");
        if (BigDecimal.ONE.equals(indicadorContinuacao)) {
          BigDecimal currentNSU = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "ultNSU");
          // Same repeat logic as in processaRetorno: a new NSU restarts the timer, a repeated one
          // is retried until the ONE_MINUTE limit.
          if (ultimoNSU.compareTo(currentNSU) != 0) {
            startConsultaUltNSU = TimeUtils.getNow();
            qtdConsultasUltNSU = 0;
            ultimoNSU = currentNSU;
            result = true;
          } else if (qtdConsultasUltNSU > 1 && TimeUtils.getDifferenceInMinutes(startConsultaUltNSU, TimeUtils.getNow()) >= ONE_MINUTE) { // ficou tentando baixar por mais de 1 minuto
            if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
              this.verificaMensagensProcessamento(codStatusResposta, dhResposta);
            }

            String motivo = motivoResp + " - A SEFAZ retornou o mesmo NSU em várias tentativas.";
            MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, codStatusResposta, dhResposta, motivo, null);
          } else {
            qtdConsultasUltNSU++;
            result = true;
          }
        } else {
          if (this.config != null && XMLUtils.getAttributeAsBoolean(this.config, "logConsulta")) {
            if (qtdNotasLocalizadas != 0 || qtdNotasAtualizadas != 0) {
              this.verificaMensagensProcessamento(codStatusResposta, dhResposta);
            }

            MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
          }
        }
        break;
      case 138: // Retornou documentos
        indicadorContinuacao = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "indCont");
        List<Element> list = XMLUtils.SimpleXPath.selectNodes(xmlRetorno, "//ret");
        for (Element retorno : list) {
          List<Element> list1 = XMLUtils.SimpleXPath.selectNodes(retorno, "//resNFe");
          for (Element resumoNota : list1) {
            String chaveNfe = XMLUtils.getContentChildAsString(resumoNota, "chNFe");
            String codSituacaoNota = XMLUtils.getContentChildAsString(resumoNota, "cSitNFe");
            String situacaoMDe = XMLUtils.getContentChildAsString(resumoNota, "cSitConf");
            BigDecimal valorNota = XMLUtils.getContentChildAsBigDecimal(resumoNota, "vNF");
            // Characters at indexes 25 to 33 of the key (nine digits) are taken as the note
            // number; a key shorter than 34 characters throws here.
            BigDecimal numeroNota = BigDecimalUtil.valueOf(chaveNfe.substring(25, 34));
            String dhEmissao = XMLUtils.getContentChildAsString(resumoNota, "dEmi");
            Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
                    new FinderWrapper(
                            "ImportacaoXMLNotas",
                            "this.CHAVEACESSO = ?  AND this.CODEMP = ?",
                            new Object[]{chaveNfe, empresa.codigo}));
            // No import record yet for this key and company: one is created in its own session and
            // counted as found; otherwise only changed statuses are written and counted.
            if (importacoes.size() == 0) {
              try {
                this.hnd = JapeSession.open();
                this.hnd.execWithTX(
                  new TXBlock() {
                    public void doWithTx() throws Exception {
                      DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
                      // Links the new record to an existing purchase note (TIPMOV 'C') of the same
                      // company with that key, if any.
                      Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'  AND this.CODEMP = ?", new Object[]{chaveNfe, empresa.codigo}));
                      if (!notas.isEmpty()) {
                        PersistentLocalEntity nota = (PersistentLocalEntity)notas.iterator().next();
                        DynamicVO notaVO = (DynamicVO)nota.getValueObject();
                        importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                      }
                      importacaoVO.setProperty("IMPORTADOMDE", "S");
                      importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo MD-e");
                      importacaoVO.setProperty("CODEMP", empresa.codigo);
                      importacaoVO.setProperty("SITUACAOMDE", situacaoMDe);
                      importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
                      importacaoVO.setProperty("CHAVEACESSO", chaveNfe);
                      importacaoVO.setProperty("TIPO", "N");
                      importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
                      importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
                      if (temLicencaPortalImpXml) {
                        importacaoVO.setProperty("VLRNOTA", valorNota);
                        importacaoVO.setProperty("NUMNOTA", numeroNota);
                        if (!StringUtils.isEmpty(dhEmissao)) {
                          // dEmi holds only a date, so " 00:00:00" is appended to form the
                          // timestamp Timestamp.valueOf expects, i.e. midnight.
                          importacaoVO.setProperty("DHEMISS", Timestamp.valueOf(dhEmissao + " 00:00:00"));
                        }
                      }
                      dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);
                      MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
                    }
                  });
              } finally {
                JapeSession.close(this.hnd);
              }
              qtdNotasLocalizadas++;
            } else {
              PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
              DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
              boolean alterou = false;
              // Null values from the response compare as empty strings, so a null situation
              // against a stored empty value counts as unchanged.
              if (!StringUtils.getNullAsEmpty(situacaoMDe).equals(importacaoVO.asString("SITUACAOMDE"))) {
                alterou = true;
                importacaoVO.setProperty("SITUACAOMDE", situacaoMDe);
              }
              if (!StringUtils.getNullAsEmpty(codSituacaoNota).equals(importacaoVO.asString("SITUACAONFE"))) {
                alterou = true;
                importacaoVO.setProperty("SITUACAONFE", codSituacaoNota);
              }
              if (alterou) {
                try {
                  this.hnd = JapeSession.open();
                  this.hnd.execWithTX(
                    new TXBlock() {
                      public void doWithTx() throws Exception {
                        importacaoVO.setProperty("CODEMP", empresa.codigo);
                        importacao.setValueObject((EntityVO) importacaoVO);
                        MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "C");
                      }
                    });
                } finally {
                  JapeSession.close(this.hnd);
                }
                qtdNotasAtualizadas++;
              }
            }
          }
          retorno.getChildren("resCanc");
        }
        // indCont 1 means more results exist; otherwise the run summary is logged through
        // verificaMensagensProcessamento.
        if (BigDecimal.ONE.equals(indicadorContinuacao)) {
          ultimoNSU = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "ultNSU");
          result = true;
        } else {
          this.verificaMensagensProcessamento(codStatusResposta, dhResposta);
        }
        break;
      default:
        MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
        break;
    }
    return result;
  }

  /**
   * Downloads one NF-e by key through the distribution service (mode 3), pausing tempoEntreExec
   * first. tipoServico is restored and chaveNFe cleared in finally, so the surrounding sequential
   * query resumes with its own mode even after a failure.
   */
  private void downloadXMLNFeDFe(String chaveNFe2) throws Exception {
    int oldTipoServico = tipoServico;
    try {
      Thread.sleep(this.tempoEntreExec);
      this.tipoServico = 3;
      this.chaveNFe = chaveNFe2;
      Element xmlRetorno = this.envioServiceDFeEReturnSefaz();
      this.processaRetorno(xmlRetorno);
    } finally {
      this.chaveNFe = null;
      this.tipoServico = oldTipoServico;
    }
  }

  /**
   * Routes one decoded NF-e document by substring of its schema name. Summaries create or update
   * the import record and may queue the key for manifestation. Events go to
   * processarRetornoEvento. Full notes with an authorisation protocol fill in the import record,
   * or create one for a transport company. At the end the manifestation batch is sent when it is
   * full or the data has ended.
   */
  private void tratarRetorno(EventoDFe eventoDFe) throws Exception {
    if (eventoDFe.getSchema().contains("resNFe")) {
      eventoDFe.processaXml();
      Collection<PersistentLocalEntity> importacoes = this.dwfFacade.findByDynamicFinder(
        new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{eventoDFe.getChaveAcesso(), empresa.codigo}));
      if (importacoes.size() == 0) {
        try {
          this.hnd = JapeSession.open();
          // A record is created only when the emitter document is known and differs from the
          // company's own; the found counter below increases in either case.
          if (eventoDFe.getCnpjCpfEmitente() != null && !eventoDFe.getCnpjCpfEmitente().equals(empresa.cgc)) {
            this.hnd.execWithTX(
              new TXBlock() {
                public void doWithTx() throws Exception {
                  DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
                  // Links an existing purchase note with the same key, without a company filter.
                  Collection<PersistentLocalEntity> notas = dwfFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", "this.CHAVENFE = ? AND this.TIPMOV = 'C'", new Object[]{eventoDFe.getChaveAcesso()}));
                  if (!notas.isEmpty()) {
                    PersistentLocalEntity nota = (PersistentLocalEntity)notas.iterator().next();
                    DynamicVO notaVO = (DynamicVO)nota.getValueObject();
                    importacaoVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                  }
                  importacaoVO.setProperty("IMPORTADOMDE", "S");
                  importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");
                  importacaoVO.setProperty("CODEMP", empresa.codigo);
                  importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
                  importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
                  importacaoVO.setProperty("TIPO", eventoDFe.getTipoDocFiscal());
                  importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
                  importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
                  if (eventoDFe.getDescrEvento() != null) {
                    importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                  }
                  if (temLicencaPortalImpXml) {
                    importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
                    importacaoVO.setProperty("NUMNOTA", eventoDFe.getNroNota());
                    if (!StringUtils.isEmpty(eventoDFe.getDhEvento())) {
                      importacaoVO.setProperty("DHEMISS", eventoDFe.getDhEvento());
                    }
                  }

                  importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
                  // Only the first supplier partner found for the emitter document is used.
                  Collection<DynamicVO> parceiros =  ImportacaoXMLNotasUtils.buscarParceiroFornecedor(eventoDFe.getCnpjCpfEmitente(), dwfFacade);
                  if (!parceiros.isEmpty()) {
                    for (Iterator it = parceiros.iterator(); it.hasNext();) {
                      DynamicVO parcVO = (DynamicVO) it.next();
                      BigDecimal codParc = parcVO.asBigDecimal("CODPARC");
                      importacaoVO.setProperty("CODPARC", codParc);
                      eventoDFe.setCodParcEmitente(codParc);
                      break;
                    }
                  }

                  dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);
                  eventoDFe.setStatus("C");
                  MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                }
              });
          }
        } finally {
          JapeSession.close(this.hnd);
        }
        qtdNotasLocalizadas++;
      } else {
        PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
        DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
        // Only a changed situation triggers the update; alterarDadosImportacao then also refreshes
        // ULTEVEDFE and records the event.
        if (!StringUtils.getNullAsEmpty(eventoDFe.getSituacao()).equals(importacaoVO.asString("SITUACAONFE"))) {
          importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
          this.alterarDadosImportacao(importacao, importacaoVO, eventoDFe);
          qtdNotasAtualizadas++;
        }
      }
      // Situation "1" with the cienciaAutomatizada configuration flag queues the key for the
      // automatic manifestation sent at the end of this method.
      if ("1".equals(eventoDFe.getSituacao()) && XMLUtils.getAttributeAsBoolean(this.config, "cienciaAutomatizada")) {
        chavesNFeParaManifestar = MDeUtils.buildOrAddChavesNfe(eventoDFe.getChaveAcesso(), chavesNFeParaManifestar);
      }
    } else if (eventoDFe.getSchema().contains("resEvento")) {
      eventoDFe.processaXml();
      this.processarRetornoEvento(eventoDFe);
    } else if (eventoDFe.getSchema().contains("procEventoNFe")) {
      eventoDFe.processaXml();
      this.processarRetornoEvento(eventoDFe);
    } else if (eventoDFe.getSchema().contains("procNFe")) {
      eventoDFe.processaXml();
      // The company counts as the transporter only when it uses CT-e and its document equals the
      // note's transporter document.
      boolean isEmpresaTransportadora = isEmpresaTransportadora(eventoDFe, this.empresa);
      eventoDFe.setIsEventoParaEmpTransp(isEmpresaTransportadora);
      if (eventoDFe.getXmlEvento() != null) {
        Element infProt = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//protNFe//infProt");
        if (infProt != null && eventoDFe.getChaveAcesso() != null) { // a nota deve ter autorização da Sefaz
          try {
            this.hnd = JapeSession.open();
            this.hnd.execWithTX(
              new TXBlock() {
                public void doWithTx() throws Exception {
                  boolean importarNfeParaEmpTransp = importarNFeParaEmpTransportadora(eventoDFe.isEventoParaEmpTransp());
                  // For the transporter, the note is kept in EmailReciver with the namespace
                  // restored and situation "1"; an existing row is updated only when its situation
                  // is not already "1".
                  if (eventoDFe.isEventoParaEmpTransp()) {
                    Collection<PersistentLocalEntity> emailReciverCol = dwfFacade.findByDynamicFinder(
                            new FinderWrapper("EmailReciver", "this.CHAVEDOC = ? ", new Object[]{eventoDFe.getChaveAcesso()}));
                    eventoDFe.setSituacao("1");
                    if (emailReciverCol.isEmpty()) {
                      DynamicVO emailReciverVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmailReciver");
                      emailReciverVO.setProperty("DTDOWNLOAD", TimeUtils.getNow());
                      emailReciverVO.setProperty("TIPONOTA", TipoNota.NFE.getValue());
                      XMLUtils.setNamespaceRecursively(eventoDFe.getXmlEvento(), Constants.NAMESPACE);
                      emailReciverVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
                      emailReciverVO.setProperty("CHAVEDOC", eventoDFe.getChaveAcesso());
                      emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
                      dwfFacade.createEntity("EmailReciver", (EntityVO) emailReciverVO);
                      eventoDFe.setStatus("C");
                      // When no transporter import record will be made, the event is logged here;
                      // otherwise the import path below logs it with status "D".
                      if (!importarNfeParaEmpTransp) {
                        MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                      }
                    } else {
                      PersistentLocalEntity emailReciverEntity = (PersistentLocalEntity) emailReciverCol.iterator().next();
                      DynamicVO emailReciverVO = (DynamicVO) emailReciverEntity.getValueObject();
                      if (!"1".equals(emailReciverVO.asString("SITUACAONFE"))) {
                        emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
                        emailReciverEntity.setValueObject((EntityVO) emailReciverVO);
                      }
                    }
                  }

                  Element infNFe = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), ".//infNFe");
                  Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{eventoDFe.getChaveAcesso(), empresa.codigo}));
                  // An import record is created on the fly only for the transporter case with the
                  // preference on; otherwise the note must come from an earlier summary.
                  if (importacoes.isEmpty() && importarNfeParaEmpTransp) {
                    importacoes = inserirDocParaEmpTransportadora(eventoDFe);
                  }
                  if (!importacoes.isEmpty()) {
                    PersistentLocalEntity importacao = (PersistentLocalEntity)importacoes.iterator().next();
                    DynamicVO importacaoVO = (DynamicVO)importacao.getValueObject();
                    BigDecimal codParc = null;
                    String cpfCnpjEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(infNFe, "E");
                    // Records created for a transporter keep TIPONFE "B"; any other record gets
                    // the purpose read from the note's infNFe.
                    boolean tipoNfeDestinadaTransporte = "B".equals(importacaoVO.asString("TIPONFE"));
                    if (!StringUtils.isEmpty(cpfCnpjEmit)) {
                      String finalidadeNFe = null;
                      if (!tipoNfeDestinadaTransporte) {
                        finalidadeNFe = ImportacaoXMLNotasUtils.getTipoNFe(infNFe);
                        importacaoVO.setProperty("TIPONFE", finalidadeNFe);
                      }
                      Collection<DynamicVO> parceiros = null;
                      // Purpose "D" looks up active partners by document ordered by code; other
                      // purposes use the supplier search.
                      if ("D".equals(finalidadeNFe)) {
                        FinderWrapper finder = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S'", new Object[]{cpfCnpjEmit});
                        finder.setOrderBy("this.CODPARC ASC");
                        parceiros = dwfFacade.findByDynamicFinderAsVO(finder);
                      } else {
                        parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(cpfCnpjEmit, dwfFacade);
                      }
                      if (!parceiros.isEmpty()) {
                        Iterator it = parceiros.iterator();
                        if (it.hasNext()) {
                          DynamicVO parcVO = (DynamicVO)it.next();
                          codParc = parcVO.asBigDecimal("CODPARC");
                          importacaoVO.setProperty("CODPARC", codParc);
                        }
                        if (empresa != null && (importacaoVO.getProperty("CODTIPOPER") == null || importacaoVO.getProperty("CODVEND") == null) && importacaoVO.getProperty("NUNOTA") == null) {
                          // Só busca TOP e comprador enquanto a importação não tiver nota vinculada.
                          Map<String, BigDecimal> mapTopComprador = ImportacaoXMLNotasUtils.buscarTopCompradorImportacao(infNFe, empresa.codigo, BigDecimalUtil.getValueOrZero(codParc), dwfFacade);
                          if (mapTopComprador != null) {
                            if (mapTopComprador.get("CODTIPOPER") != null && importacaoVO.getProperty("CODTIPOPER") == null) {
                              importacaoVO.setProperty("CODTIPOPER", mapTopComprador.get("CODTIPOPER"));
                            }
  
                            if (mapTopComprador.get("CODVEND") != null && importacaoVO.getProperty("CODVEND") == null) {
                              importacaoVO.setProperty("CODVEND", mapTopComprador.get("CODVEND"));
                            }
                          }
                        }
                      }
                    }

                    // The full note XML replaces the stored one, and the parties, dates and CFOPs
                    // taken from the event overwrite the record's fields.
                    importacaoVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
                    getChavesReferenciadas(importacaoVO, eventoDFe);
                    if (!StringUtils.isEmpty(eventoDFe.getDescrEvento())) {
                      importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                    }

                    importacaoVO.setProperty("DTVENC", eventoDFe.getDtVencimento());
                    importacaoVO.setProperty("SERIEDOC", eventoDFe.getSerie());
                    importacaoVO.setProperty("NATUREZAOPER", eventoDFe.getDescrNatOper());
                    importacaoVO.setProperty("DTAUTORIZACAO", eventoDFe.getDtAutorizacao());
                    importacaoVO.setProperty("PLACAVEIC", eventoDFe.getPlacaVeiculo());
                    importacaoVO.setProperty("CNPJTRANSP", eventoDFe.getCnpjCpfTransportadora());
                    importacaoVO.setProperty("CODPARCTRANSP", eventoDFe.getCodParcTransportadora());
                    importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
                    importacaoVO.setProperty("CNPJREMET", eventoDFe.getCnpjCpfRemetente());
                    importacaoVO.setProperty("CODPARCREMET", eventoDFe.getCodParcRemetente());
                    importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
                    importacaoVO.setProperty("CNPJEXPED", eventoDFe.getCnpjCpfExpedidor());
                    importacaoVO.setProperty("CODPARCEXPED", eventoDFe.getCodParcExpedidor());
                    importacaoVO.setProperty("CNPJRECEB", eventoDFe.getCnpjCpfRecebedor());
                    importacaoVO.setProperty("CODPARCRECEB", eventoDFe.getCodParcRecebedor());
                    importacaoVO.setProperty("CFOPXML", eventoDFe.getCfops());
                    importacaoVO.setProperty("ENTSAINFE", eventoDFe.getEntradaSaida());
                    importacaoVO.setProperty("XNOMEEMIT", eventoDFe.getNomeEmitente());
                    importacaoVO.setProperty("XNOMEDEST", eventoDFe.getNomeDestinatario());
                    importacaoVO.setProperty("XNOMETRANSP", eventoDFe.getNomeTransportadora());
                    importacaoVO.setProperty("XNOMETOMA", eventoDFe.getNomeTomador());
                    importacao.setValueObject((EntityVO)importacaoVO);
                    MDeUtils.inserirDocsReferenciados(dwfFacade, importacaoVO.asBigDecimal("NUARQUIVO"), eventoDFe.getChavesRef());
                    eventoDFe.setStatus("D");
                    MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                    if (tipoServico == 1) {
                      MDeUtils.removeChaveNFeSeExisteNaLista(chavesNFeParaDownload, chaveNFe);
                    }
                  } else {
                    // A note with no matching import record is only printed, not stored.
                    System.out.println("Retorno de MDe.procNFe de documento não localizado em consultas anteriores: [" + XMLUtils.elementToString(eventoDFe.getXmlEvento()) + "]");
                  }
                }
              });
          } finally {
            JapeSession.close(this.hnd);
          }
        }
      }
    }
    // Sends the queued keys as one batch when there are exactly 20 or when the entry with the max
    // NSU has just been handled. For example, the 20th queued key triggers a send with operation
    // "210210", which also clears the list.
    if(!chavesNFeParaManifestar.isEmpty() && (chavesNFeParaManifestar.size() == 20 || eventoDFe.isMaxNSUAtingido())) {
      registrarManifestacao(empresa.codigo, "210210", MDeUtils.TipoOperacaoMDe.NAO_TEM_JUSTIFICATIVA);
    }
  }

  /**
   * Creates the import record for a note where the company is the transporter, marked TIPONFE "B".
   * It links the first active partner for the emitter and for the recipient, when found. Returns
   * an empty collection, creating nothing, when the emitter document is null or equals the
   * company's.
   */
  private Collection<PersistentLocalEntity> inserirDocParaEmpTransportadora(EventoDFe eventoDFe) throws Exception {
    Collection<PersistentLocalEntity> importacoes = new ArrayList<>();
    DynamicVO importacaoVO = null;
    if (eventoDFe.getCnpjCpfEmitente() != null && !eventoDFe.getCnpjCpfEmitente().equals(this.empresa.cgc)) {
      importacaoVO = (DynamicVO)this.dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
      importacaoVO.setProperty("IMPORTADOMDE", "S");
      importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");
      importacaoVO.setProperty("CODEMP", this.empresa.codigo);
      importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
      importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
      importacaoVO.setProperty("TIPO", "N");
      importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
      importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
      importacaoVO.setProperty("TIPONFE", "B");
      if (eventoDFe.getDescrEvento() != null) {
        importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
      }
      if (this.temLicencaPortalImpXml) {
        importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
        importacaoVO.setProperty("NUMNOTA", eventoDFe.getNroNota());
        if (!StringUtils.isEmpty(eventoDFe.getDhEvento())) {
          importacaoVO.setProperty("DHEMISS", eventoDFe.getDhEvento());
        }
      }

      if (!StringUtils.isEmpty(eventoDFe.getCnpjCpfEmitente())) {
        importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
        Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroAtivo(eventoDFe.getCnpjCpfEmitente(), this.dwfFacade);
        if (!parceiros.isEmpty()) {
          Iterator it = parceiros.iterator();
          if (it.hasNext()) {
            DynamicVO parcVO = (DynamicVO)it.next();
            BigDecimal codParc = parcVO.asBigDecimal("CODPARC");
            importacaoVO.setProperty("CODPARC", codParc);
          }
        }
      }

      if (!StringUtils.isEmpty(eventoDFe.getCnpjCpfDestinatario())) {
        importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
        Collection<DynamicVO> parceirosDest = ImportacaoXMLNotasUtils.buscarParceiroAtivo(eventoDFe.getCnpjCpfDestinatario(), this.dwfFacade);
        if (!parceirosDest.isEmpty()) {
          Iterator it = parceirosDest.iterator();
          if (it.hasNext()) {
            DynamicVO parcVO = (DynamicVO)it.next();
            BigDecimal codParcDest = parcVO.asBigDecimal("CODPARC");
            importacaoVO.setProperty("CODPARCDEST", codParcDest);
          }
        }
      }
      importacoes.add(this.dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO)importacaoVO));
    }
    return importacoes;
  }

  /**
   * True only when the company is the transporter and the user preference to import its notes is
   * on.
   */
  protected boolean importarNFeParaEmpTransportadora(boolean isEmpresaTransportadora) throws Exception {
    boolean importar = false;
    if (isEmpresaTransportadora) {
      importar = prefImpNfeParaEmpresaTransp;
    }

    return importar;
  }

  /**
   * Saves the caller's already modified value object in its own session, and records the event
   * through MDeUtils.gravarEvento. The last-event description is replaced only when the event has
   * a non-empty one that differs from the stored value. Callers set SITUACAONFE or SITUACAOCTE on
   * the object before calling.
   */
  private void alterarDadosImportacao(
          PersistentLocalEntity importacao, DynamicVO importacaoVO, EventoDFe eventoDFe) throws Exception {
    try {
      this.hnd = JapeSession.open();
      this.hnd.execWithTX(
        new TXBlock() {
          public void doWithTx() throws Exception {
            importacaoVO.setProperty("CODEMP", empresa.codigo);
            boolean atualizarUltEvento =
                    !StringUtils.isEmpty(eventoDFe.getDescrEvento())
                            && !StringUtils.getNullAsEmpty(importacaoVO.asString("ULTEVEDFE"))
                            .equals(eventoDFe.getDescrEvento());
            if (atualizarUltEvento) {
              importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
            }
            importacao.setValueObject((EntityVO) importacaoVO);
            MDeUtils.gravarEvento(dwfFacade, eventoDFe);
          }
        });
    } finally {
      JapeSession.close(this.hnd);
    }
  }

  /**
   * Applies a received NF-e event. It first updates the stored EmailReciver copy, if any, then the
   * company's import record, and when no import record exists it only records the event. Event
   * type "110111" forces situation "3". The status is set to "C" before any of these writes.
   */
  private void processarRetornoEvento(EventoDFe eventoDFe) throws Exception {
    String tpEvento = eventoDFe.getTipoEvento();
    eventoDFe.setStatus("C");
    if ("110111".equals(tpEvento)) {
      eventoDFe.setSituacao("3".toString());
    }
    Collection<PersistentLocalEntity> emailReciverCol =
            dwfFacade.findByDynamicFinder(
                    new FinderWrapper(
                            "EmailReciver", "this.CHAVEDOC = ? ", new Object[] {eventoDFe.getChaveAcesso()}));
    if (!emailReciverCol.isEmpty()) {
      PersistentLocalEntity emailReciverEntity =
              (PersistentLocalEntity) emailReciverCol.iterator().next();
      DynamicVO emailReciverVO = (DynamicVO) emailReciverEntity.getValueObject();
      try {
        String ultSituacaoNFe = emailReciverVO.asString("SITUACAONFE");
        this.hnd = JapeSession.open();
        // Precedence is (stored non-empty and equal) or event situation not "1". Stored "1" with
        // event "3" updates; stored "1" with event "1" updates; stored empty with event "1" is
        // skipped.
        if (!StringUtils.isEmpty(ultSituacaoNFe)
                        && ultSituacaoNFe.equals(eventoDFe.getSituacao())
                        || !"1".equals(eventoDFe.getSituacao())) {
          hnd.execWithTX(
            new TXBlock() {
              public void doWithTx() throws Exception {
                emailReciverVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
                emailReciverEntity.setValueObject((EntityVO) emailReciverVO);
                MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                qtdNotasAtualizadas++;
              }
            });
        }
      } finally {
        JapeSession.close(this.hnd);
      }
    }
    Collection<PersistentLocalEntity> importacoes =
            this.dwfFacade.findByDynamicFinder(
                    new FinderWrapper(
                            "ImportacaoXMLNotas",
                            "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
                            new Object[] {eventoDFe.getChaveAcesso(), empresa.codigo}));
    if (!importacoes.isEmpty()) {
      PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
      DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
      boolean nfeDestinaTransporte = "B".equals(importacaoVO.asString("TIPONFE"));
      boolean importarNFeParaEmpTransp = importarNFeParaEmpTransportadora(nfeDestinaTransporte);
      // Runs when there is no EmailReciver copy, or when the record is a transporter note and that
      // import is enabled. An empty stored ULTEVEDFE blocks the update; a stored description that
      // differs from the event's allows it.
      if (emailReciverCol.isEmpty() || importarNFeParaEmpTransp) {
        String ultEventoDfe = importacaoVO.asString("ULTEVEDFE");
        if (!StringUtils.isEmpty(ultEventoDfe)
                && !ultEventoDfe.equals(eventoDFe.getDescrEvento())) {
          String situacaoNFe = StringUtils.getNullAsEmpty(importacaoVO.asString("SITUACAONFE"));
          if (!StringUtils.isEmpty(eventoDFe.getSituacao()) && !situacaoNFe.equals(eventoDFe.getSituacao())) {
            importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
          }
          this.alterarDadosImportacao(importacao, importacaoVO, eventoDFe);
          qtdNotasAtualizadas++;
        }
      }
    } else {
      try {
        this.hnd = JapeSession.open();
        this.hnd.execWithTX(
          new TXBlock() {
            public void doWithTx() throws Exception {
              MDeUtils.gravarEvento(dwfFacade, eventoDFe);
            }
          });
      } finally {
        JapeSession.close(this.hnd);
      }
    }
  }

  /** obter os dados da nota através da chave de acesso
   * @param codEmp - código da empresa
   * @param chaveNFe - chave da nota
   */
  public void downloadXMLNFe(BigDecimal codEmp, String chaveNFe) throws Exception {
	// Public download entry: podeExecutar(1) gates it (and may throw for job kind 0),
	// prepararDados loads the company, and the version chooses between the distribution download
	// and the older downloadNFe call.
	codEmpresa = codEmp;
    if (podeExecutar(1)) {
      this.prepararDados(codEmp);
      if (this.versaoMDe > 101) {
        downloadXMLNFeDFe(chaveNFe);
      } else {
        downloadXMLNFeMDe(this.empresaVO, chaveNFe);
      }
    }
  }

  /**
   * Older downloadNFe call for one key, after a tempoEntreExec pause. For status 139 each retNFe
   * with status 140 and an nfeProc gets its XML, partner and operation data written to the
   * existing import record. Other statuses are logged. Any exception is stored as a
   * DocumentoNaoProcessadoMDe row holding the request XML.
   */
  private void downloadXMLNFeMDe(DynamicVO empresaVO, String chaveNFe) throws Exception {
    Thread.sleep(this.tempoEntreExec);
    BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
    Map<String, String> params = buildParamsManifestos(this.empresa);
    Element consNFeDestEl = new Element("downloadNFe");
    XMLUtils.setAttibuteValue(consNFeDestEl, "versao", "1.00");
    XMLUtils.addContentElement(consNFeDestEl, "tpAmb", this.empresa.ambiente);
    XMLUtils.addContentElement(consNFeDestEl, "xServ", "DOWNLOAD NFE");
    XMLUtils.addContentElement(consNFeDestEl, "CNPJ", this.empresa.cgc);
    XMLUtils.addContentElement(consNFeDestEl, "chNFe", chaveNFe);
    XMLUtils.setNamespaceRecursively(consNFeDestEl, Constants.NAMESPACE);

    try {
      NFeServiceReturn serviceReturn =
              SanNFe.validatorVersion().nfeDownloadNF(new Document(consNFeDestEl), params);
      Element xmlRetorno = serviceReturn.getElement();
      XMLUtils.setNamespaceRecursively(xmlRetorno, null);
      BigDecimal statusResposta = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat");
      Timestamp dhResposta = getDataHoraTimestamp(xmlRetorno, "dhResp");
      String motivoResp = "Download: " + XMLUtils.getContentChildAsString(xmlRetorno, "xMotivo");
      switch (statusResposta.intValue()) {
        case 139: // Lista resultados do download
          List<Element> list = XMLUtils.SimpleXPath.selectNodes(xmlRetorno, "//retNFe");
          for (Element retorno : list) {
            String chNFe = XMLUtils.getContentChildAsString(retorno, "chNFe");
            BigDecimal codSituacao = XMLUtils.getContentChildAsBigDecimal(retorno, "cStat");
            String xMotivo = "Download: " + XMLUtils.getContentChildAsString(retorno, "xMotivo");
            switch (codSituacao.intValue()) {
              case 140: // Documento pronto para importação
                Element nfeElem = XMLUtils.SimpleXPath.selectSingleNode(retorno, "//procNFe//nfeProc");
                if (nfeElem != null) {
                  try {
                    this.hnd = JapeSession.open();
                    this.hnd.execWithTX(
                      new TXBlock() {
                        public void doWithTx() throws Exception {
                          Element info = XMLUtils.SimpleXPath.selectSingleNode(nfeElem, ".//infNFe");
                          // Looks the record up by key only, without a company filter, and expects
                          // at least one to exist.
                          Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? ", new Object[]{chNFe}));
                          PersistentLocalEntity importacao = (PersistentLocalEntity)importacoes.iterator().next();
                          DynamicVO importacaoVO = (DynamicVO)importacao.getValueObject();
                          BigDecimal codParc = null;
                          String cpfCnpjEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(info, "E");
                          if (!StringUtils.isEmpty(cpfCnpjEmit)) {
                            Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(cpfCnpjEmit, dwfFacade);
                            if (!parceiros.isEmpty()) {
                              Iterator it = parceiros.iterator();
                              if (it.hasNext()) {
                                DynamicVO parcVO = (DynamicVO)it.next();
                                codParc = parcVO.asBigDecimal("CODPARC");
                                importacaoVO.setProperty("CODPARC", codParc);
                              }

                              if (codEmp != null) {
                                Map<String, BigDecimal> mapTopComprador = ImportacaoXMLNotasUtils.buscarTopCompradorImportacao(info, codEmp, BigDecimalUtil.getValueOrZero(codParc), dwfFacade);
                                // Operation type and buyer are overwritten only while the record
                                // has no linked note, and are set even when the map lacks them.
                                if (mapTopComprador != null && importacaoVO.getProperty("NUNOTA") == null) {
                                  importacaoVO.setProperty("CODTIPOPER", mapTopComprador.get("CODTIPOPER"));
                                  importacaoVO.setProperty("CODVEND", mapTopComprador.get("CODVEND"));
                                }
                              }
                            }
                          }
                          importacaoVO.setProperty("XML", XMLUtils.elementToString(nfeElem).toCharArray());
                          importacao.setValueObject((EntityVO)importacaoVO);
                          MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "D", nfeElem);
                        }
                      });
                  } finally {
                    JapeSession.close(this.hnd);
                  }
                }
                break;
              default:
                MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, codSituacao, dhResposta, xMotivo, chNFe);
                break;
            }
          }
          // The overall download status is logged only when logConsulta is set.
          if (this.config != null && XMLUtils.getAttributeAsBoolean(this.config, "logConsulta")) {
            MDeUtils.gravarLogMensagens(this.dwfFacade, this.empresa.codigo, statusResposta, dhResposta, motivoResp, chaveNFe);
          }
          break;
        default:
          MDeUtils.gravarLogMensagens(
                  dwfFacade, empresa.codigo, statusResposta, dhResposta, motivoResp, chaveNFe);
          break;
      }
    } catch (Exception e) {
      String msgErro = e.getMessage() != null ? e.getMessage() : "Sem mensagem de erro.";
      try {
        this.hnd = JapeSession.open();
        this.hnd.execWithTX(
          new TXBlock() {
            public void doWithTx() throws Exception {
              DynamicVO docNaoProcessadoVO =
                      (DynamicVO)
                              dwfFacade.getDefaultValueObjectInstance("DocumentoNaoProcessadoMDe");
              docNaoProcessadoVO.setProperty("CHAVEACESSO", chaveNFe);
              docNaoProcessadoVO.setProperty("CODEMP", codEmp);
              docNaoProcessadoVO.setProperty(
                      "TPDOC", NFE.equals(tipoConsulta) ? BigDecimal.ZERO : BigDecimal.ONE);
              docNaoProcessadoVO.setProperty(
                      "XMLEVENTO", XMLUtils.elementToString(consNFeDestEl).toCharArray());
              docNaoProcessadoVO.setProperty("MSGERRO", msgErro);
              docNaoProcessadoVO.setProperty("DHALTER", TimeUtils.getNow());
              dwfFacade.createEntity("DocumentoNaoProcessadoMDe", (EntityVO) docNaoProcessadoVO);
            }
          });
      } catch (Exception eDnp) {
        eDnp.printStackTrace();
      } finally {
        JapeSession.close(this.hnd);
      }
    }
  }

  /**
   * Reads the CONFIGURACAOMDE parameter text of user 0 and returns its root element, or null when
   * the row is missing or parsing fails. The JDBC session opened by verifyJdbc is closed in
   * finally.
   */
  public Element getConfiguracaoExecucao() throws Exception {
    Element configuration = null;
    verifyJdbc();
    ResultSet rs = null;
    try {
      NativeSql sqlParam = new NativeSql(jdbc);
      sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0");
      sqlParam.addParameter("CONFIGURACAOMDE");
      rs = sqlParam.executeQuery();
      if (rs.next()) {
        Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
        configuration = doc.detachRootElement();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (rs != null) {
        rs.close();
      }
      JdbcWrapper.closeSession(jdbc);
    }
    return configuration;
  }

  /**
   * Replaces the shared jdbc field with a newly opened session each time.
   */
  private void verifyJdbc() throws Exception {
    jdbc = dwfFacade.getJdbcWrapper();
    jdbc.openSession();
  }

  public String registrarManifestacao(Element paramsElem) throws Exception {
    return registrarManifestacao(paramsElem, false);
  }

  /**
   * Entry from the screen: the key comes from chaveNFe, or from chaveAcesso when chaveNFe is
   * empty, and acao and codEmp are required. When the optional module is licensed,
   * registrarManifestacaoIntegracaoNDD handles it. Action "5" goes to the CT-e helper. Other
   * actions pass podeManifestar and are sent through the batch path.
   */
  public String registrarManifestacao(Element paramsElem, boolean multiRegistros) throws Exception {
    String mensagem = null;
    String chaveNfe = XMLUtils.getAttributeAsString(paramsElem, "chaveNFe");
    String chaveAcesso = XMLUtils.getAttributeAsString(paramsElem, "chaveAcesso");
    String chave = StringUtils.isEmpty(chaveNfe) ? chaveAcesso : chaveNfe;
    String acao = XMLUtils.getRequiredAttributeAsString(paramsElem, "acao");
    BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codEmp");
    String justifOperNaoRealizada = XMLUtils.getAttributeAsString(paramsElem, "justificativa");
    BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "nuNota");
    if(SASUtil.temOpcional(new String[]{"30428"})) {
      mensagem = registrarManifestacaoIntegracaoNDD(codEmp, chave, acao, justifOperNaoRealizada);
    } else {
      // For action "210200", a "210210" event is sent first when podeDarCiencia finds the record
      // still eligible; any failure of that send is ignored.
      if("210200".equals(acao) && podeDarCiencia(jdbc, chave)) {
        try {
          this.registrarManifestacao(codEmp, chave, "210210", justifOperNaoRealizada);
        } catch (Exception ignored) {}
      }
      
      String retornoSefaz = "Sim";
      // Verifica se é um evento de prestação de serviço em desacordo do CT-e
      if ("5".equals(acao)) {
        InfoEventoPrestServDesacordo info = new InfoEventoPrestServDesacordo();
        info.setCodEmp(codEmp);
        info.setChaveCTe(chave);
        info.setObservacao(justifOperNaoRealizada);
        info.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
        info.setSequencia(BigDecimal.ONE);
        info.setTelaOrigem("PORTALIMPORTACAOXML");
        ServicosCTeHelper servicosCTeHelper = new ServicosCTeHelper();
        Element retorno = servicosCTeHelper.eventoPrestacaoServicoDesarco(info);
        // A message is kept only when the CT-e helper reports concluido "N" with a non-empty text.
        if (retorno != null) {
          String resultado = XMLUtils.SimpleXPath.getNodeText(retorno, ".//concluido");
          if (resultado != null && "N".equals(resultado)) {
            String msg = XMLUtils.SimpleXPath.getNodeText(retorno, ".//mensagem");
            if (!StringUtils.isEmpty(msg)) {
              mensagem = msg;
            }
          }
        }
      } else {
        if (podeManifestar(this.prefValidarConfOperacaoNFe, nuNota, acao)){
          mensagem = this.registrarManifestacao(codEmp, chave, acao, justifOperNaoRealizada);
        } else {
          // Blocked locally: the fixed message is returned and RETORNOSEFAZ is reported as "Não".
          mensagem = "Registro só pode ser manifestado como 'Operação confirmada' se a nota estiver confirmada no sistema, sendo possível visualiza-lá na Central de notas.";
          retornoSefaz = "Não";
        }
      }
      retornoMultiManifestacoes = null;
      // The summary element is built only for multi-record calls that produced a message;
      // otherwise it stays null after the reset above.
      if(multiRegistros && !StringUtils.isEmpty(mensagem)){
        Element entity = new Element("entity");
        XMLUtils.addContentElement(entity, "CODEMP", codEmp);
        XMLUtils.addContentElement(entity, "CHAVEACESSO", chave);
        XMLUtils.addContentElement(entity, "ACAO", acao);
        XMLUtils.addContentElement(entity, "MSG", mensagem);
        XMLUtils.addContentElement(entity, "RETORNOSEFAZ", retornoSefaz);
        retornoMultiManifestacoes = entity;
      }
      // Runs downloads queued by this manifestation when it came from a background run.
      processaChavesParaDownload();
    }
    return mensagem;
  }

  /**
   * Reads one boolean attribute from the DF-e preferences XML saved in TSICFG for the current
   * user; a missing row, empty text or missing preferenciasDFe element gives false.
   */
  private Boolean getPreferenciasDFe(String atributo) throws Exception {
    boolean pref = false;
    BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
    String config = NativeSql.getString("CONFIG", "TSICFG", " CHAVE = 'br.com.meldaria.cac.ImportacaoXMLNota.preferenciasDFe.config' AND CODUSU = ?", new Object[]{userID});
    if (!StringUtils.isEmpty(config)) {
      Element preferenciasDFe = XMLUtils.getChild(XMLUtils.stringToElement(config), "preferenciasDFe");
      if (preferenciasDFe != null) {
        pref = XMLUtils.getAttributeAsBoolean(preferenciasDFe, atributo);
      }
    }
    
    return pref;
  }

  /**
   * Adds the key to the pending list and sends the whole list, so keys queued earlier go out in
   * the same batch.
   */
  public String registrarManifestacao(BigDecimal codEmp, String chaveNFe, String operacao, String justificativa) throws Exception {
    MDeUtils.buildOrAddChavesNfe(chaveNFe, this.chavesNFeParaManifestar);
    return registrarManifestacao(codEmp, operacao, justificativa);
  }

  /**
   * Sends every pending key as one signed envEvento for the given operation and company, then
   * clears the list. Status 128 walks each infEvento and updates import records and the event log
   * by per-key status. Any other overall status logs the reason for every key. The returned text
   * collects the reasons joined by line breaks; it is empty when nothing was pending.
   */
  public String registrarManifestacao(BigDecimal codEmp, String operacao, String justificativa) throws Exception {
    prepararDados(codEmp);
    StringBuilder retorno = new StringBuilder();
    Map<String, String> params = buildParamsManifestos(this.empresa);
    if (!chavesNFeParaManifestar.isEmpty()) {
      Element envEventoElem = buildEnvEvento();
      justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(justificativa);
      for (String chaveNFe : this.chavesNFeParaManifestar) {
        envEventoElem.addContent(buildXmlEvento(empresa, operacao, justificativa, chaveNFe));
      }
      Element xmlReturn = manifestacaoEnvioERetornoSefaz(params, envEventoElem);
      BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(xmlReturn, "cStat");
      Timestamp dhResposta = TimeUtils.getNow();
      String motivoResp = XMLUtils.getContentChildAsString(xmlReturn, "xMotivo");
      EventoDFe eventoDFe = new EventoDFeNFe();
      switch (codStatusResposta.intValue()) {
        case 128: // lote processado
          // Each infEvento is handled in turn: the reused event object is cleared, filled from the
          // response and given the justification sent.
          for (Element infEventoRet : XMLUtils.SimpleXPath.selectNodes(xmlReturn, "//retEvento//infEvento")) {
            eventoDFe.limparCamposReutilizaveis();
            BigDecimal codStatusNota = XMLUtils.getContentChildAsBigDecimal(infEventoRet, "cStat");
            String motivoNota = XMLUtils.getContentChildAsString(infEventoRet, "xMotivo");
            String chNFeNota = XMLUtils.getContentChildAsString(infEventoRet, "chNFe");
            String tipoEvento = XMLUtils.getContentChildAsString(infEventoRet, "tpEvento");
            eventoDFe.setXmlEvento(infEventoRet);
            eventoDFe.setSituacaoMDe(MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
            eventoDFe.processaXml();
            eventoDFe.setTipoEvento(tipoEvento);
            eventoDFe.setCodEmp(empresa.codigo);
            eventoDFe.setTipoAmbiente(XMLUtils.getContentChildAsString(infEventoRet, "tpAmb"));
            eventoDFe.setJustificativaManifestacao(justificativa);
            Collection<PersistentLocalEntity> importacoes;
            switch (codStatusNota.intValue()) {
              // For these two per-key statuses the event is recorded with status "M"; an existing
              // import record also gets the new MD-e situation and last-event description, each in
              // its own session.
              case 135:
              case 136:
                importacoes =
                        this.dwfFacade.findByDynamicFinder(
                                new FinderWrapper(
                                        "ImportacaoXMLNotas",
                                        "this.CHAVEACESSO = ? " + "AND this.CODEMP = ? ",
                                        new Object[] {eventoDFe.getChaveAcesso(), empresa.codigo}));
                eventoDFe.setStatus("M");
                if (importacoes.isEmpty()) {
                  try {
                    this.hnd = JapeSession.open();
                    this.hnd.execWithTX(
                      new TXBlock() {
                        public void doWithTx() throws Exception {
                          DynamicVO importacaoVO =
                                  (DynamicVO)
                                          dwfFacade.getDefaultValueObjectInstance(
                                                  "ImportacaoXMLNotas");
                          importacaoVO.setProperty("CHAVEACESSO", chNFeNota);
                          importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
                          if (eventoDFe.getDescrEvento() != null) {
                            importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                          }
                          MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                        }
                      });
                  } finally {
                    JapeSession.close(this.hnd);
                  }
                } else {
                  try {
                    this.hnd = JapeSession.open();
                    this.hnd.execWithTX(
                      new TXBlock() {
                        public void doWithTx() throws Exception {
                          PersistentLocalEntity importacao =
                                  (PersistentLocalEntity) importacoes.iterator().next();
                          DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                          importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
                          if (eventoDFe.getDescrEvento() != null) {
                            importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                          }
                          importacao.setValueObject((EntityVO) importacaoVO);
                          MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                        }
                      });
                  } finally {
                    JapeSession.close(this.hnd);
                  }
                }
                if ("210210".equals(operacao)) {
                  if (baixarNaConciencia()) { // apenas baixa quando o parâmetro baixarXml está habilitado
                    /* Fora do processamento em background, ou a partir da tela de importação, baixa em tempo real;
                     * caso contrário armazena para fazer o download depois
                     */
                    if (this.tipoServico == 0 || telaOrigemMDe == 1) {
                      downloadXMLNFe(this.empresa.codigo, chNFeNota);
                    } else {
                      chavesNFeParaDownload.add(chNFeNota);
                    }
                  }
                }
                break;

              // For operations "210210" and "210200", the record is updated only when no earlier
              // log row with the same key, MD-e situation, status "M" and company exists. The
              // FinalWrapper carries that outcome out of the anonymous block; when nothing was
              // registered, the message is logged instead.
              case 573:
                final FinalWrapper<Boolean> registrouEvento = new FinalWrapper();
                registrouEvento.setWrapperReference(false);
                if ("210210".equals(operacao) || "210200".equals(operacao)) {
                  importacoes =
                          this.dwfFacade.findByDynamicFinder(
                                  new FinderWrapper(
                                          "ImportacaoXMLNotas",
                                          "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
                                          new Object[] {chNFeNota, empresa.codigo}));
                  if (!importacoes.isEmpty()) {
                    try {
                      this.hnd = JapeSession.open();
                      this.hnd.execWithTX(
                        new TXBlock() {
                          public void doWithTx() throws Exception {
                            Collection<?> logNotasDuplicadas = dwfFacade.findByDynamicFinder(
                                    new FinderWrapper("LogRegistrosMDe",
                                                    "this.CHAVEACESSO = ? AND nullValue(this.SITUACAOMDE,'0') = ? AND this.STATUS = 'M' AND this.CODEMP = ?", 
                                                    new Object[] {chNFeNota, eventoDFe.getSituacaoMDe(), empresa.codigo}));
                            if (logNotasDuplicadas.isEmpty()) {                         
                              PersistentLocalEntity importacao = (PersistentLocalEntity) importacoes.iterator().next();
                              DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                              importacaoVO.setProperty("SITUACAOMDE", StringUtils.getNullAsEmpty(eventoDFe.getSituacaoMDe()));
                              if (eventoDFe.getDescrEvento() != null) {
                                importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                              }
                              importacao.setValueObject((EntityVO) importacaoVO);
                              registrouEvento.setWrapperReference(true);
                              eventoDFe.setStatus("M");            
                              MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                            }
                          }
                        });
                    } finally {
                      JapeSession.close(this.hnd);
                    }
                  }
                }
                if (!registrouEvento.getWrapperReference()) {
                  this.gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                }
                break;

              // For these statuses the import record gets situation "3" and the event is recorded;
              // the reason is logged in every case.
              case 650:
              case 651:
                importacoes =
                        this.dwfFacade.findByDynamicFinder(
                                new FinderWrapper(
                                        "ImportacaoXMLNotas",
                                        "this.CHAVEACESSO = ? AND this.CODEMP = ?",
                                        new Object[] {chNFeNota, empresa.codigo}));
                if (!importacoes.isEmpty()) {
                  try {
                    this.hnd = JapeSession.open();
                    this.hnd.execWithTX(
                      new TXBlock() {
                        public void doWithTx() throws Exception {
                          PersistentLocalEntity importacao =
                                  (PersistentLocalEntity) importacoes.iterator().next();
                          DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                          eventoDFe.setSituacao("3");
                          importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
                          importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                          importacao.setValueObject((EntityVO) importacaoVO);
                          eventoDFe.setStatus("M");
                          MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                        }
                      });
                  } finally {
                    JapeSession.close(this.hnd);
                  }
                }
                this.gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                break;
              default:
                this.gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                break;
            }
          }
          break;
        default:
          this.gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusResposta, motivoResp, chavesNFeParaManifestar, retorno);
          break;
      }
      if (!chavesNFeParaManifestar.isEmpty()) {
        chavesNFeParaManifestar.clear();
      }
    }

    return retorno.toString();
  }

  /**
   * Appends the reason to retorno, separated from earlier text by a line break ("A" then "B" gives
   * "A\nB"). It then logs the reason once per key when given a list, or once for a single key
   * string.
   */
  private void gravarLogMsgPorEnvioDeServico(final Empresa empresa, Timestamp dhResposta, BigDecimal codStatus, String motivo, final Object chavesNFe, StringBuilder retorno) throws Exception {
    if (retorno != null) {
      if (retorno.length() > 0) {
        retorno.append("\n");
      }
      retorno.append(motivo);
    }
    if (chavesNFe instanceof List) {
      for (final String chaveNFe : (List<String>) chavesNFe) {
        MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatus, dhResposta, motivo, chaveNFe);
      }
    } else {
      MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatus, dhResposta, motivo, (String) chavesNFe);
    }
  }

  /**
   * Hands the manifestation to an external integration table instead of calling the service. When
   * the latest log row for the key is neither situation "3" nor status "A", it inserts the event
   * XML into TBDATABASEINPUTENTRY and marks the import record with the "A" situation code. When no
   * log row exists nothing is sent. The returned string is empty; refusals surface as registered
   * exceptions.
   */
  public String registrarManifestacaoIntegracaoNDD(final BigDecimal codEmp, final String chaveNfe, final String acao, String justifOperNaoRealizada) throws Exception {
    // efetua a verificação da situação do último log de registro
    String sqlGetSituacaoNfeLog =
            "SELECT SITUACAONFE, STATUS "
                    + " FROM TGFMDELOG "
                    + " WHERE chaveacesso = :CHAVEACESSO "
                    + " AND sequencia = "
                    + " (SELECT MAX (sequencia) "
                    + " FROM TGFMDELOG "
                    + " WHERE chaveacesso = :CHAVEACESSOMAX)";

    StringBuffer retorno = new StringBuffer();
    JdbcWrapper jdbc = null;
    ResultSet rs = null;

    try {
      jdbc = this.dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      StringBuilder msgRet = new StringBuilder();
      if (!EntradaEMonitorHelper.validaEstrutura(jdbc, msgRet)) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03283", new Exception(msgRet.toString()));
      }
      NativeSql sqlSelSituacaoStatus = new NativeSql(jdbc);
      sqlSelSituacaoStatus.appendSql(sqlGetSituacaoNfeLog);
      sqlSelSituacaoStatus.setNamedParameter("CHAVEACESSO", chaveNfe);
      sqlSelSituacaoStatus.setNamedParameter("CHAVEACESSOMAX", chaveNfe);
      rs = sqlSelSituacaoStatus.executeQuery();

      if (rs.next()) {
        if ("3".equals(rs.getString("SITUACAONFE")) || "A".equals(rs.getString("STATUS"))) {
          throw (Exception) SKError.registry(
              TSLevel.ERROR,
              "CORE_E03284",
              new Exception("O registros está aguardando um evento ser concluido ou 'Situação NF-e' é igual a 'NF-e cancelada'."));
        } else {
          // The new entry ID is the current maximum plus one: with a highest ID of 41 the event
          // goes in as 42, and an empty table gives 1.
          int idLote = Integer.valueOf(getIdLote(jdbc)) + 1;
          String docXml = montaXmlDocData(chaveNfe, codEmp, acao, idLote);
          NativeSql sqlInsSaidaEmonitor = new NativeSql(jdbc);
          sqlInsSaidaEmonitor.appendSql("INSERT INTO TBDATABASEINPUTENTRY ");
          sqlInsSaidaEmonitor.appendSql(" ( ID,STATUS,JOB,DOCUMENTUSER,KIND,DOCUMENTDATA ) ");
          sqlInsSaidaEmonitor.appendSql(
              " VALUES ( :ID, :STATUS, " + ":JOB, :DOCUMENTUSER, :KIND, :DOCUMENTDATA ) ");
          sqlInsSaidaEmonitor.setNamedParameter("ID", idLote);
          sqlInsSaidaEmonitor.setNamedParameter("STATUS", BigDecimal.ZERO);
          sqlInsSaidaEmonitor.setNamedParameter("JOB", getJobEmp());
          sqlInsSaidaEmonitor.setNamedParameter("DOCUMENTUSER", "0");
          sqlInsSaidaEmonitor.setNamedParameter("KIND", BigDecimal.ONE);
          sqlInsSaidaEmonitor.setNamedParameter("DOCUMENTDATA", docXml.getBytes());
          sqlInsSaidaEmonitor.executeUpdate();
          try {
            this.hnd = JapeSession.open();
            this.hnd.execWithTX(
              new TXBlock() {
                public void doWithTx() throws Exception {
                  Collection<PersistentLocalEntity> importacoes =
                          dwfFacade.findByDynamicFinder(
                                  new FinderWrapper(
                                          "ImportacaoXMLNotas",
                                          "this.CHAVEACESSO = ?  AND this.CODEMP = ? ",
                                          new Object[] {chaveNfe, empresa.codigo}));
                  PersistentLocalEntity importacao =
                          (PersistentLocalEntity) importacoes.iterator().next();
                  DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                  importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo("A"));
                  importacao.setValueObject((EntityVO) importacaoVO);
                  MDeUtils.gravarLogRegistros(
                      dwfFacade, importacaoVO, "A");
                }
              });
          } finally {
            JapeSession.close(this.hnd);
          }
        }
      }
      NativeSql.releaseResources(sqlSelSituacaoStatus);

    } finally {
      if (rs != null) {
        rs.close();
      }
      JdbcWrapper.closeSession(jdbc);
    }
    return retorno.toString();
  }

  /**
   * Writes the envEvento XML as text for the integration table, using a fresh Empresa built from
   * the row verificarEmpresa loaded for codEmp. Environment "1" stays "1" and any other value
   * becomes "2". The event Id joins "ID", the event type, the key and "01", and dhEvento carries
   * the local offset.
   */
  private String montaXmlDocData(String chaveNfe, BigDecimal codEmp, String tpEvento, int idLote)
          throws Exception {
    verificarEmpresa(codEmp);
    Empresa empresa = new Empresa(this.empresaVO);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    StringBuilder documentdata = new StringBuilder();
    String tpAmb = "1".equals(empresa.ambiente) ? "1" : "2";
    documentdata.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
    documentdata.append("<idLote>").append(getZeroLeft(String.valueOf(idLote), 15)).append("</idLote>");
    documentdata.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
    documentdata.append("<infEvento Id=\"").append("ID").append(tpEvento).append(chaveNfe).append("01").append("\">");
    documentdata.append("<cOrgao>").append("91").append("</cOrgao>");
    documentdata.append("<tpAmb>").append(tpAmb).append("</tpAmb>");
    documentdata.append(getEmpCGC(empresa.cgc));
    documentdata.append("<chNFe>").append(chaveNfe).append("</chNFe>");
    documentdata.append("<dhEvento>").append(sdf.format(TimeUtils.getNow())).append("</dhEvento>");
    documentdata.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
    documentdata.append("<nSeqEvento>").append("1").append("</nSeqEvento>");
    documentdata.append("<verEvento>1.00</verEvento>");
    documentdata.append("<detEvento versao=\"1.00\">");
    documentdata.append("<descEvento>").append(MDeUtils.TipoOperacaoMDe.getDescricao(tpEvento)).append("</descEvento>");
    documentdata.append("</detEvento>");
    documentdata.append("</infEvento>");
    documentdata.append("</evento>");
    documentdata.append("</envEvento>");
    return documentdata.toString();
  }

  /** Verifica se tem CNPJ ou CPF e monta a tag correspondente.
   */
  private String getEmpCGC(String cgc) {
    // Tag choice by length: more than 11 characters gives CNPJ, otherwise CPF; a null document
    // throws.
    if (cgc.length() > 11) {
      return "<CNPJ>" + cgc + "</CNPJ>";
    } else {
      return "<CPF>" + cgc + "</CPF>";
    }
  }

  /** recupera o maior ID já registrado em TBDATABASEINPUTENTRY
   */
  private String getIdLote(JdbcWrapper jdbc) throws Exception {
    // NVL turns an empty table into 0, so the caller's first ID is 1; the value comes back as a
    // string for the caller to parse.
    ResultSet rs = null;
    NativeSql sqlParam = new NativeSql(jdbc);
    sqlParam.appendSql("SELECT NVL (MAX (ID), 0) AS ID FROM TBDATABASEINPUTENTRY");
    rs = sqlParam.executeQuery();
    if (rs.next()) {
      return String.valueOf(rs.getInt("ID"));
    }
    return null;
  }
  
  /** Estende a string adicionando zeros a esquerda até o tamanho passado para a string
   */
  private String getZeroLeft(String number, int size) {
    while (number.length() < size) number = "0" + number;
    // Example: "42" with size 15 becomes "000000000000042"; a value already 15 or more characters
    // long is returned unchanged.
    return number;
  }

  private Object getJobEmp() throws Exception {
    // Read from the company row last loaded into empresaVO, which montaXmlDocData refreshes for
    // the requested company.
    return this.empresaVO.asString("EmpresaFinanceiro.JOBMDENDDIGITAL");
  }

  /**
   * Reads the baixarXml flag straight from the stored configuration on every call instead of the
   * config field loaded in build; a missing row gives false.
   */
  private boolean baixarNaConciencia() throws Exception {
    boolean podeBaixar = false;
    JdbcWrapper jdbc = null;
    ResultSet rs = null;
    try {
      jdbc = this.dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      NativeSql sqlParam = new NativeSql(jdbc);
      sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'CONFIGURACAOMDE' AND CODUSU = 0");
      rs = sqlParam.executeQuery();
      if (rs.next()) {
        Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
        Element resultConfig = doc.detachRootElement();
        podeBaixar = XMLUtils.getAttributeAsBoolean(resultConfig, "baixarXml");
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      JdbcWrapper.closeSession(jdbc);
    }
    return podeBaixar;
  }

  /**
   * Returns null when the element is missing or does not match MDeUtils.yyyymmddThhmmss.
   */
  private Timestamp getDataHoraTimestamp(Element source, String elementName) {
    return getTimestamp(source, elementName, MDeUtils.yyyymmddThhmmss);
  }

  private Timestamp getTimestamp(Element source, String elementName, SimpleDateFormat sdf) {
    String content = XMLUtils.getContentChildAsString(source, elementName);
    Timestamp dataHora = null;
    if (content != null) {
      try {
        dataHora = new Timestamp(sdf.parse(content).getTime());
      } catch (Exception e) {
        dataHora = null;
      }
    }
    return dataHora;
  }
  
  /**
   * Logs the run summary of the older query. With both counters at zero it logs the "already
   * processed" text. With 2 found and 3 updated, "2 documento(s) incluído(s)." has its period
   * replaced by " e ", then the update text is appended, giving one sentence. With 0 found and 3
   * updated only the update text is logged.
   */
  private void verificaMensagensProcessamento(BigDecimal codStatusResposta, Timestamp dhResposta) throws Exception {
    String motivoResp;
    if (qtdNotasLocalizadas == 0 && qtdNotasAtualizadas == 0) {
      String motivo = "Todos os documentos localizados já foram processados anteriormente.";
      MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, "Todos os documentos localizados já foram processados anteriormente.", null);
    } else {
      String msgParcial = "";
      if (qtdNotasLocalizadas > 0) {
        msgParcial = String.valueOf(qtdNotasLocalizadas) + " documento(s) incluído(s).";
      }
      if (qtdNotasAtualizadas > 0) {
        msgParcial = msgParcial.replace(".", " e ") + String.valueOf(qtdNotasAtualizadas) + " documento(s) com statu(s) atualizado(s).";
      }
      motivoResp = msgParcial;
      MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivoResp, null);
    }
  }
  
  /**
   * Scheduled entry point: for the configured company or every company with MD-e or transport DF-e
   * enabled, NF-e active and ATIVO 'S', it ensures the schedule row exists and decides which
   * document types to query. It then runs buscarNotasEmitidas and saves the next execution time
   * for each enabled type. Query errors are logged for that company and the loop continues.
   */
  public void processaConsultaNotas(boolean isForcarConsulta) throws Exception {
    Collection<DynamicVO> empresas = null;
    if(this.codEmpresa.compareTo(BigDecimal.ZERO) != 0) {
      DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", this.codEmpresa);
      empresas = new ArrayList();
      empresas.add(empresaVO);
    } else {
      empresas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa", "(EmpresaFinanceiro->UTILIZAMDE <> 'N' OR EmpresaFinanceiro->UTILIZADFETRANSP = 'S') AND EmpresaFinanceiro->NFE <> 0 AND EmpresaFinanceiro->ATIVO = 'S'"));
    }
    for (DynamicVO empVO : empresas) {
      // codEmpresa is overwritten for each company because the schedule checks and saves below
      // read it.
      this.codEmpresa = empVO.asBigDecimal("CODEMP");
      verificaExistenciaParams();
      if (this.paramsChamadaServico != null) {
        int tipoDoc = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(this.paramsChamadaServico, "tipoDoc")).intValue();
        this.executarConsultaNFe = true;
        // tipoDoc 1 queries both types and 3 only CT-e, each subject to the CT-e schedule check;
        // any other value queries only NF-e.
        if (tipoDoc == 1 || tipoDoc == 3) {
          try {
            // validarConsulta returns true for a forced run that its time checks allow and throws
            // when too early; a non-forced run falls back to podeExecutar.
            this.executarConsultaCTe = this.validarConsulta(isForcarConsulta, 3) || this.podeExecutar(3);
          } catch (Exception e) {
            StringBuilder msg = new StringBuilder();
            if (tipoDoc == 1) {
              msg.append("Serviço de consulta NFe não executado, execute apenas o tipo de documento 'NF-e'.\n");
            }

            msg.append(e.getMessage());
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03285", new Exception(msg.toString()));
          }

          if (tipoDoc == 3) {
            this.executarConsultaNFe = false;
          }
        } else {
          this.executarConsultaCTe = false;
        }
      } else {
        this.executarConsultaCTe = this.validarConsulta(isForcarConsulta, 3) || this.podeExecutar(3);
        this.executarConsultaNFe = this.validarConsulta(isForcarConsulta, 2) || this.podeExecutar(2);
      }

      if (this.executarConsultaNFe || this.executarConsultaCTe) {
        try {
          this.buscarNotasEmitidas(empVO);
        } catch (Exception e) {
          String msgException = null;
          e.printStackTrace();
          // This specific parser message is replaced by a fixed text saying the query will be
          // retried on the next schedule.
          if (e.getMessage() != null && e.getMessage().contains("White spaces are required between publicId and systemId")) {
            msgException = "Motivo: Ocorreu um erro no retorno por parte da SEFAZ e uma nova tentativa de consulta será realizada no próximo agendamento";
          } else {
            msgException = e.getMessage();
          }

          MDeUtils.gravarLogMensagens(this.dwfFacade, empVO.asBigDecimal("CODEMP"), (BigDecimal) null, (Timestamp) null, msgException, (String) null);
        }

        // The next run is saved even when the query above failed, so a failing company waits a
        // full interval before retrying.
        if (this.executarConsultaNFe) {
          this.salvarProximaExecucao(2);
        }

        if (this.executarConsultaCTe) {
          this.salvarProximaExecucao(3);
        }
      }
    }
  }
  
  /**
   * Checks a forced run: returns false when not forced or unconfigured, so the caller falls back
   * to podeExecutar, and otherwise returns true or throws. With call parameters, the run is
   * refused until one hour after the previous slot (next run minus the interval). Without them it
   * is refused until the recorded next run. Example: next run 10:00 and interval 120 give a
   * previous slot of 08:00, allowing runs from 09:00.
   */
  private boolean validarConsulta(boolean isForcarConsulta, int tipoExecucao) throws Exception {
    if (isForcarConsulta && this.config != null) {
      TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipoExecucao);
      Timestamp horaDaSolicitacaoServico = TimeUtils.getNow();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      PersistentLocalEntity persistent = null;
      DynamicVO confDfeVO = null;
      Timestamp proximaExecucao = null;

      try {
        persistent = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoDFe", this.codEmpresa);
        confDfeVO = (DynamicVO)persistent.getValueObject();
        proximaExecucao = confDfeVO.asTimestamp(tipoExec.getChaveProximaExecucao());
      } catch (FinderException ignore) {
      }

      if (proximaExecucao != null) {
        long proximaExecCalc = proximaExecucao.getTime();
        // Calendar fields 13 and 14 are SECOND and MILLISECOND, so both times are compared to the
        // minute.
        horaDaSolicitacaoServico = TimeUtils.clearFields(horaDaSolicitacaoServico, new int[]{13, 14});
        Timestamp proxExecCalc = TimeUtils.clearFields(new Timestamp(proximaExecCalc), new int[]{13, 14});
        boolean naoExecutar = false;
        if (this.paramsChamadaServico != null) {
          int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(this.config, tipoExec.getAtributoIntervalo()).intValue();
          int diaAdicional = 1;
          // With a non-zero interval recalculaHorario only subtracts minutes and ignores the extra
          // day; with an interval of zero it instead moves one day ahead to the configured hour.
          Timestamp horaExecAnterior = this.recalculaHorario(XMLUtils.getAttributeAsString(this.config, tipoExec.getAtributoHora()), proxExecCalc, diaAdicional, -intervaloExec);
          int minutosAdicionais = 60;
          Timestamp umaHoraAposExecAnterior = this.recalculaHorario(XMLUtils.getAttributeAsString(this.config, tipoExec.getAtributoHora()), horaExecAnterior, diaAdicional, minutosAdicionais);
          naoExecutar = horaDaSolicitacaoServico != null && horaDaSolicitacaoServico.before(umaHoraAposExecAnterior);
        }

        if (naoExecutar || this.paramsChamadaServico == null && horaDaSolicitacaoServico.before(proxExecCalc)) {
          String consulta = tipoExecucao == 2 ? "NF-e" : "CT-e";
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03286", new Exception("Serviço de consulta " + consulta + " não executado. \n Próxima execução permitida a partir de: " + TimeUtils.formataDDMMYYYY(proximaExecCalc) + " ás " + this.FORMAT_HOUR.format(proximaExecCalc)));
        }
      }

      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Saves, in its own session, the earliest time the given service type may run again, truncated
   * to the minute. It creates the ConfiguracaoDFe row when missing. Example: at 14:37:52 with an
   * interval of 60 the value is 15:37:00; with an interval of 0 it is tomorrow at the configured
   * hour. Errors are printed, not thrown.
   */
  public void salvarProximaExecucao(final int tipo) throws Exception {
    this.hnd = JapeSession.open();
    this.hnd.execWithTX(new TXBlock() {
      public void doWithTx() throws Exception {
        try {
          TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipo);
          int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(ServicosMDeHelper.this.config, tipoExec.getAtributoIntervalo()).intValue();
          Timestamp horarioExec = ServicosMDeHelper.this.getHorarioExec(XMLUtils.getAttributeAsString(ServicosMDeHelper.this.config, tipoExec.getAtributoHora()), 1, intervaloExec);
          EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          PersistentLocalEntity persistent = null;
          DynamicVO confDfeVO = null;

          try {
            persistent = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoDFe", ServicosMDeHelper.this.codEmpresa);
            confDfeVO = (DynamicVO)persistent.getValueObject();
          } catch (FinderException f) {
            confDfeVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoDFe");
            confDfeVO.setProperty("CODEMP", ServicosMDeHelper.this.codEmpresa);
          }

          horarioExec = TimeUtils.clearFields(horarioExec, new int[]{13, 14});
          confDfeVO.setProperty(tipoExec.getChaveProximaExecucao(), horarioExec);
          if (persistent == null) {
            dwfEntityFacade.createEntity("ConfiguracaoDFe", (EntityVO)confDfeVO);
          } else {
            persistent.setValueObject((EntityVO)confDfeVO);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    });
  }
  
  /**
   * Decides whether the service type (1 download, 2 NF-e query, 3 CT-e query) may run now. Screen
   * 1 always may. A cached true is reused for downloads while no query runs or downloads are
   * pending. Without configuration or the required licence it may not. The time checks then
   * decide; for job kind 0 a refusal becomes a registered exception showing the next allowed time.
   */
  public boolean podeExecutar(int tipo) throws Exception {
    if (telaOrigemMDe == 1) {
      return true;
    } else {
      if (podeExecutar && 1 == tipo && (this.tipoServico == 0 || !chavesNFeParaDownload.isEmpty())) {
        return podeExecutar;
      } else if (this.config == null) {
        return false;
      } else {
        if (MGEUtils.isSasPresent()) {
          Map licences = SASComm.getLicensedProducts();
          if (!licences.containsKey("30672") && !licences.containsKey("20493")) {
            podeExecutar = false;
            return podeExecutar;
          }
        }
        TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipo);
        // Today's date at the configured hour; fields 11 and 12 below are Calendar.HOUR_OF_DAY and
        // Calendar.MINUTE.
        Timestamp horarioExec = this.getHorarioExec(XMLUtils.getAttributeAsString(this.config, tipoExec.getAtributoHora()));
        int configHour = this.getValueFieldTimestamp(horarioExec, 11);
        int configMinute = this.getValueFieldTimestamp(horarioExec, 12);
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        int hour = this.getValueFieldTimestamp(agora, 11);
        int minute = this.getValueFieldTimestamp(agora, 12);
        PersistentLocalEntity persistent = null;
        DynamicVO confDfeVO = null;
        Timestamp proximaExecucao = null;

        try {
          persistent = this.dwfFacade.findEntityByPrimaryKey("ConfiguracaoDFe", this.codEmpresa);
          confDfeVO = (DynamicVO) persistent.getValueObject();
          proximaExecucao = confDfeVO.asTimestamp(tipoExec.getChaveProximaExecucao());
        } catch (FinderException ignore) {
        }

        if (this.paramsChamadaServico != null) {
          int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(this.config, tipoExec.getAtributoIntervalo()).intValue();
          // With call parameters, running is allowed only when a next run is recorded and falls
          // after now minus the interval; for example, with an interval of 60 a next run recorded
          // 30 minutes ago still allows it.
          Timestamp horaExecAnterior = this.getHorarioExec(XMLUtils.getAttributeAsString(this.config, tipoExec.getAtributoHora()), 1, -intervaloExec);
          this.podeExecutar = proximaExecucao != null && proximaExecucao.after(horaExecAnterior);
        } else {
          // Sem execução registrada: libera a partir do horário configurado; senão, após a próxima execução registrada
          this.podeExecutar =
                  (proximaExecucao == null && (hour > configHour || hour == configHour && minute >= configMinute)
                          || (proximaExecucao != null && agora.after(proximaExecucao)));
        }

        if (!this.podeExecutar && this.tipoJob == 0) {
          // The message shows the recorded next run, or today's configured time when none is
          // recorded.
          Timestamp proximaExecCalc = proximaExecucao == null ? horarioExec : proximaExecucao;
          String servicoDesc = 2 == tipo ? "consulta" : (3 == tipo ? "consulta CT-e" : "download");
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03287", new Exception("Serviço de " + servicoDesc + " não executado. \n Próxima execução permitida a partir de: " 
          + TimeUtils.formataDDMMYYYY(proximaExecCalc) + " ás " + this.FORMAT_HOUR.format(proximaExecCalc)));
        }

        return this.podeExecutar;
      }
    }
  }
  
  /**
   * Reads the field in the JVM default time zone.
   */
  private int getValueFieldTimestamp(Timestamp timestamp, int field) throws Exception {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(timestamp.getTime());
    return calendar.get(field);
  }
  
  /**
   * Turns the configured time (for example "0830") into a timestamp: the last two characters are
   * minutes and the rest hours, limited to 23 and 59. With zero extra minutes the base moves
   * forward by diasAdicionais days and takes the configured time with zero seconds. Otherwise only
   * the minutes are added and the day count is ignored. The base is the given timestamp, or now
   * when null; an invalid time throws.
   */
  private Timestamp recalculaHorario(String horarioExec, Timestamp horarioParaRecalculo, int diasAdicionais, int minutosAdicionais) throws Exception {
    horarioExec = StringUtils.stringZero(horarioExec, 4, false);
    int split = horarioExec.length() - 2;
    String configHour = horarioExec.substring(0, split);
    String configMinute = horarioExec.substring(split);
    if (horarioExec.length() <= 4 && ((Integer)Integer.valueOf(configHour) <= 23) && ((Integer)Integer.valueOf(configMinute) <= 59)) {
      Calendar cal = new GregorianCalendar();
      if (horarioParaRecalculo != null) {
        cal.setTimeInMillis(horarioParaRecalculo.getTime());
      } else {
        cal.setTimeInMillis(System.currentTimeMillis());
      }
      
      if (minutosAdicionais == 0) {
        // Field 5 is Calendar.DATE, so this adds whole days before the clock time is set.
        cal.add(5, diasAdicionais);
        cal.set(Calendar.HOUR_OF_DAY, (Integer) Integer.valueOf(configHour));
        cal.set(Calendar.MINUTE, (Integer) Integer.valueOf(configMinute));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
      } else {
        cal.add(Calendar.MINUTE, minutosAdicionais);
      }
      return new Timestamp(cal.getTimeInMillis());
    } else {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03288", new Exception("'Horário de execução' com formato inválido"));
    }
  }
  
  private Timestamp getHorarioExec(String horarioExec, int diasAdicionais, int minutosAdicionais) throws Exception {
    return recalculaHorario(horarioExec, null, diasAdicionais, minutosAdicionais);
  }
  
  private Timestamp getHorarioExec(String horarioExec) throws Exception {
    return getHorarioExec(horarioExec, 0, 0);
  }

  /**
   * Builds one evento element for a key, with Id "ID" + operation + key + "01", sequence 1 and the
   * event time of the company's state via NfeTimeZone. For "210240" a justification of 15 to 255
   * characters is required and sent as xJust: 10 characters throws CORE_E03290, empty throws
   * CORE_E03289.
   */
  private Element buildXmlEvento(Empresa empresa, String operacao, String justificativa, String chaveNFe) throws Exception {
    Element evento = new Element("evento");
    XMLUtils.setAttibuteValue(evento, "versao", "1.00");

    Element infEvento = new Element("infEvento");
    evento.addContent(infEvento);
    XMLUtils.setAttibuteValue(infEvento, "Id", "ID" + operacao + chaveNFe + "01");
    XMLUtils.addContentElement(infEvento, "cOrgao", "91");
    XMLUtils.addContentElement(infEvento, "tpAmb", empresa.ambiente);
    XMLUtils.addContentElement(
            infEvento,
            StringUtils.getNullAsEmpty(empresa.cgc).length() > 11 ? "CNPJ" : "CPF",
            empresa.cgc);
    XMLUtils.addContentElement(infEvento, "chNFe", chaveNFe);

    Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
    String data =
            MDeUtils.yyyymmddThhmmss.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);
    XMLUtils.addContentElement(infEvento, "dhEvento", data);
    XMLUtils.addContentElement(infEvento, "tpEvento", operacao);
    XMLUtils.addContentElement(infEvento, "nSeqEvento", "1");
    XMLUtils.addContentElement(infEvento, "verEvento", "1.00");

    Element detEvento = new Element("detEvento");
    infEvento.addContent(detEvento);
    XMLUtils.setAttibuteValue(detEvento, "versao", "1.00");
    XMLUtils.addContentElement(detEvento, "descEvento", MDeUtils.TipoOperacaoMDe.getDescricao(operacao));

    if ("210240".equals(operacao)) {
      if (StringUtils.getEmptyAsNull(justificativa) == null) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03289", new Exception("É obrigatório informar a justificativa de porque a operação não foi realizada."));
      } else if (justificativa.length() < 15 || justificativa.length() > 255) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03290", new Exception("A justificativa deve conter entre 15 e 255 caracteres."));
      }
      XMLUtils.addContentElement(detEvento, "xJust", justificativa);
    }

    return evento;
  }
  
  /**
   * Applies the namespace, detaches the envelope from any parent and serialises and reparses it as
   * UTF-8 before signing. The signed document is sent to the event reception service, and the
   * namespace is stripped from the reply for later lookups.
   */
  private Element manifestacaoEnvioERetornoSefaz(Map<String, String> paramEmp, Element envEventoEl) throws Exception {
    XMLUtils.setNamespaceRecursively(envEventoEl, Constants.NAMESPACE);
    Document xml = new Document((Element) envEventoEl.detach());
    String strXml = XMLUtils.documentToString(xml, "UTF-8");
    xml = XMLUtils.buildDocumentFromString(strXml);
    NFeServiceReturn nfeRet = SanNFe.validatorVersion().assinarXmlEventoMDe(xml, paramEmp);
    Document xmlSig = nfeRet.getXmlSigned();
    NFeServiceReturn serviceReturn = SanNFe.validatorVersion().nfeRecepcaoEvento(xmlSig, paramEmp);
    Element xmlRetorno = serviceReturn.getElement();
    XMLUtils.setNamespaceRecursively(xmlRetorno, null);

    return xmlRetorno;
  }
  
  private Element buildEnvEvento() {
    Element envEventoElem = new Element("envEvento");
    XMLUtils.setAttibuteValue(envEventoElem, "versao", "1.00");
    Element idLoteElem = new Element("idLote");
    // Every batch uses lot number "1".
    idLoteElem.setText("1");
    envEventoElem.addContent(idLoteElem);
    return envEventoElem;
  }
  
  /**
   * Reloads the company row only when the code differs from the cached one; a null code keeps
   * whatever was loaded before.
   */
  private void verificarEmpresa(BigDecimal codEmp) throws Exception {
    if (codEmp != null && (empresaVO == null || empresaVO.asBigDecimal("CODEMP").compareTo(codEmp) != 0)) {
      empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
    }
  }
  
  /**
   * Formats the last download result for screen 1. With no message text, "Realizado com sucesso!"
   * follows the previous line without a line break. With no result at all it reports that the
   * operation was not carried out.
   */
  public String getMsgRetornoServico() {
    StringBuilder msgFinal = new StringBuilder("Download NF-e:");
    if (msgRetornoServico != null) {
      msgFinal.append("\nEmpresa:" + msgRetornoServico.getCodEmp());
      if (msgRetornoServico.getChaveNFe() != null) {
        msgFinal.append("\nChave:" + msgRetornoServico.getChaveNFe());
      }
      if (msgRetornoServico.getCodStatus() != null) {
        msgFinal.append("\nCódigo status:" + msgRetornoServico.getCodStatus());
      }
      if (StringUtils.isNotEmpty(msgRetornoServico.getMensagem())) {
        msgFinal.append("\nMensagem:" + msgRetornoServico.getMensagem());
      } else {
        msgFinal.append("Realizado com sucesso!");
      }
    } else {
      msgFinal.append("\nOperação não realizada!");
    }

    msgFinal.append("\nPara mais informações acesse a tela Configuração MD-e.");

    return msgFinal.toString();
  }
  
  private boolean isEmpresaTransportadora(EventoDFe eventoDFe, Empresa empresa) throws Exception {
    // A company counts as transporter only when its CT-e environment is set and not "0" and its
    // document equals the note's transporter document exactly.
    boolean empresaUtilizaCte =
            empresa != null
                    && StringUtils.isNotEmpty(empresa.ambienteCTe)
                    && !"0".equals(StringUtils.trim(empresa.ambienteCTe));
    if (!empresaUtilizaCte) {
      return false;
    }
    boolean isEmpresaTransportadora = false;
    String cpfCpnjTransportadora = eventoDFe.getCnpjCpfTransportadora();
    if (empresa.cgc.equals(cpfCpnjTransportadora)) {
      isEmpresaTransportadora = true;
    }

    return isEmpresaTransportadora;
  }

  /**
   * Same as buildParams except the version, fixed at "1.00" for the CT-e distribution service.
   */
  protected Map<String, String> buildParamsDFeCTe(Empresa empresa) {
    Map<String, String> params = new HashMap<>();
    params.put("xmlAssinado", "true");
    params.put("uf", empresa.uf);
    params.put("cnpj", empresa.cgc);
    params.put("tipoAmbiente", empresa.ambiente);
    params.put("opcaoEnvio", "998");
    params.put("versao", "1.00");
    try {
      params.put(
              "debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
    } catch (Exception ignored) {}
    return params;
  }
  
  private boolean buscarDFeCTe() throws Exception {
    // tipoConsulta must already be CTE here; processaRetorno then routes documents to
    // tratarRetornoDFeCTe.
    this.tipoServico = 1;
    Element xmlRetorno = this.envioServiceDFeEReturnSefaz();
    return this.processaRetorno(xmlRetorno);
  }
  
  /**
   * Handles one decoded CT-e document. A full CT-e with a type and a service type other than 4
   * becomes or updates an import record with situation "A", when the company is the taker or the
   * preference allows non-taker imports. A CT-e event updates the situation of an existing record.
   * processaXml runs first so the getters below hold this document's data.
   */
  private void tratarRetornoDFeCTe(EventoDFe eventoDFe) throws Exception {
    eventoDFe.processaXml();
    if (eventoDFe.getSchema().contains("procCTe")) {
      if (eventoDFe.getXmlEvento() != null) {
        String tpCte = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//tpCTe"));
        if (tpCte == null) {
          return;
        }
        
        String tpServ = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//tpServ"));
        // A missing tpServ skips the document, and a non-numeric one throws from Integer.valueOf.
        if (tpServ != null && Integer.valueOf(tpServ) != 4) {
          Element infCte = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//infCte");
          if (infCte != null) {
            ServicosMDeHelper.DadosPapelCTe dados = this.resolveDadosPapelCTe(infCte);
            boolean isEmpresaTomadora = CTeXMLUtils.isEmpresaTomadora(eventoDFe.getXmlEvento(), this.empresa.cgc);
            if (isEmpresaTomadora || this.prefImpCteParaEmpNaoTomadora && !isEmpresaTomadora) {
              Element infProt = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//protCTe//infProt");
              // The key is taken from the authorisation protocol; a CT-e without a protocol key is
              // skipped.
              eventoDFe.setChaveAcesso(XMLUtils.getContentChildAsString(infProt, "chCTe"));
              if (StringUtils.isNotEmpty(eventoDFe.getChaveAcesso())) {
                Collection<PersistentLocalEntity> importacoes = this.dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{eventoDFe.getChaveAcesso(), this.empresa.codigo}));
                eventoDFe.setSituacao("A");
                if (importacoes.size() == 0) {
                  try {
                    this.hnd = JapeSession.open();
                    this.hnd.execWithTX(new TXBlock() {
                      public void doWithTx() throws Exception {
                        DynamicVO importacaoVO = (DynamicVO)ServicosMDeHelper.this.dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
                        // Links an existing note whose CHAVENFE equals the CT-e key, when one
                        // exists.
                        BigDecimal nuNota = NativeSql.getBigDecimal("NUNOTA", "TGFCAB", "CHAVENFE = ?", new Object[]{eventoDFe.getChaveAcesso()});
                        if (nuNota != null) {
                          importacaoVO.setProperty("NUNOTA", nuNota);
                        }
                        importacaoVO.setProperty("IMPORTADOMDE", "S");
                        importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");
                        importacaoVO.setProperty("CODEMP", ServicosMDeHelper.this.empresa.codigo);
                        importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
                        importacaoVO.setProperty("TIPO", eventoDFe.getTipoDocFiscal());
                        importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
                        importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
                        importacaoVO.setProperty("TIPIMPCTE", "T");
                        importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());
                        importacaoVO.setProperty("PAPELCTE", dados.papel);
                        importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                        importacaoVO.setProperty("TIPOCTE", tpCte);
                        importacaoVO.setProperty("DTAUTORIZACAO", eventoDFe.getDtAutorizacao());
                        importacaoVO.setProperty("NATUREZAOPER", eventoDFe.getDescrNatOper());
                        importacaoVO.setProperty("CNPJREMET", eventoDFe.getCnpjCpfRemetente());
                        importacaoVO.setProperty("CODPARCREMET", eventoDFe.getCodParcRemetente());
                        importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
                        importacaoVO.setProperty("CODPARCDEST", eventoDFe.getCodParcDestinatario());
                        importacaoVO.setProperty("CNPJEXPED", eventoDFe.getCnpjCpfExpedidor());
                        importacaoVO.setProperty("CODPARCEXPED", eventoDFe.getCodParcExpedidor());
                        importacaoVO.setProperty("CNPJRECEB", eventoDFe.getCnpjCpfRecebedor());
                        importacaoVO.setProperty("CODPARCRECEB", eventoDFe.getCodParcRecebedor());
                        importacaoVO.setProperty("CFOPXML", eventoDFe.getCfops());
                        importacaoVO.setProperty("TOMADORCTE", isEmpresaTomadora ? "S" : "N");
                        importacaoVO.setProperty("XNOMEEMIT", eventoDFe.getNomeEmitente());
                        importacaoVO.setProperty("XNOMEDEST", eventoDFe.getNomeDestinatario());
                        importacaoVO.setProperty("XNOMETRANSP", eventoDFe.getNomeTransportadora());
                        importacaoVO.setProperty("XNOMETOMA", eventoDFe.getNomeTomador());
                        if (ServicosMDeHelper.this.temLicencaPortalImpXml) {
                          // Characters at indexes 25 to 33 of the key become the document number.
                          BigDecimal numeroNota = BigDecimalUtil.valueOf(eventoDFe.getChaveAcesso().substring(25, 34));
                          importacaoVO.setProperty("NUMNOTA", numeroNota);
                          String dhEmissao = this.getDhEmissao(eventoDFe);
                          if (!StringUtils.isEmpty(dhEmissao)) {
                            // Only the first 19 characters are parsed, so a trailing offset such
                            // as -03:00 is dropped before matching MDeUtils.yyyymmddThhmmss.
                            importacaoVO.setProperty("DHEMISS", new Timestamp(MDeUtils.yyyymmddThhmmss.parse(dhEmissao.substring(0, 19)).getTime()));
                          }

                          importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
                        }

                        if (StringUtils.isNotEmpty(eventoDFe.getCnpjCpfEmitente())) {
                          Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(eventoDFe.getCnpjCpfEmitente(), ServicosMDeHelper.this.dwfFacade);
                          if (!parceiros.isEmpty()) {
                            Iterator it = parceiros.iterator();
                            if (it.hasNext()) {
                              DynamicVO parcVO = (DynamicVO)it.next();
                              BigDecimal codParc = parcVO.asBigDecimal("CODPARC");
                              importacaoVO.setProperty("CODPARC", codParc);
                              importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
                            }
                          }
                        }

                        if (ServicosMDeHelper.this.codTipOperCTeTerceiro != null) {
                          importacaoVO.setProperty("CODTIPOPER", ServicosMDeHelper.this.codTipOperCTeTerceiro);
                        }

                        importacaoVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
                        importacaoVO.setProperty("DTVENC", eventoDFe.getDtVencimento());
                        importacaoVO.setProperty("SERIEDOC", eventoDFe.getSerie());
                        getChavesReferenciadas(importacaoVO, eventoDFe);
                        ServicosMDeHelper.this.dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO)importacaoVO);
                        MDeUtils.inserirDocsReferenciados(ServicosMDeHelper.this.dwfFacade, importacaoVO.asBigDecimal("NUARQUIVO"), eventoDFe.getChavesRef());
                        eventoDFe.setStatus("C");
                        MDeUtils.gravarEvento(ServicosMDeHelper.this.dwfFacade, eventoDFe);
                      }

                      // Looks for dhEmi as a direct child first, then anywhere below the root.
                      private String getDhEmissao(EventoDFe eventoDFe) {
                        String dhEmissao = XMLUtils.getContentChildAsString(eventoDFe.getXmlEvento(), "dhEmi");
                        if (dhEmissao == null) {
                          dhEmissao = XMLUtils.SimpleXPath.getNodeText(eventoDFe.getXmlEvento(), ".//dhEmi");
                        }

                        return dhEmissao;
                      }
                    });
                  } finally {
                    JapeSession.close(this.hnd);
                  }

                  ++this.qtdNotasLocalizadas;
                } else {
                  PersistentLocalEntity importacao = (PersistentLocalEntity)importacoes.iterator().next();
                  DynamicVO importacaoVO = (DynamicVO)importacao.getValueObject();
                  // A record already in situation "A" is left untouched; any other situation is
                  // set to "A" and counted as updated.
                  if (!"A".equals(importacaoVO.asString("SITUACAOCTE"))) {
                    importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());
                    this.alterarDadosImportacao(importacao, importacaoVO, eventoDFe);
                    ++this.qtdNotasAtualizadas;
                  }
                }

              }
            }
          }
        }
      }
    } else if (eventoDFe.getSchema().contains("procEventoCTe")) {
      // CT-e events carry the key and event type inside eventoCTe; documents without that element
      // are ignored.
      Element infEvento = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//eventoCTe//infEvento");
      if (infEvento != null) {
        eventoDFe.setChaveAcesso(XMLUtils.getContentChildAsString(infEvento, "chCTe"));
        eventoDFe.setTipoEvento(XMLUtils.getContentChildAsString(infEvento, "tpEvento"));
        this.atualizarSituacaoCTe(eventoDFe);
      }
    }

  }

  /**
   * Updates the company's import record for a CT-e event when the stored situation is non-empty
   * and differs, or the event description is non-empty and differs; an empty stored situation is
   * never replaced here.
   */
  private void atualizarSituacaoCTe(EventoDFe eventoDFe) throws Exception {
    Collection<PersistentLocalEntity> importacoes = this.dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{eventoDFe.getChaveAcesso(), this.empresa.codigo}));
    if (!importacoes.isEmpty()) {
      PersistentLocalEntity importacao = (PersistentLocalEntity)importacoes.iterator().next();
      DynamicVO importacaoVO = (DynamicVO)importacao.getValueObject();
      String ultSituacaoCte = importacaoVO.asString("SITUACAOCTE");
      boolean atualizarSituacao = !StringUtils.isEmpty(ultSituacaoCte) && !ultSituacaoCte.equals(eventoDFe.getSituacao());
      boolean atualizarUltEvento = !StringUtils.isEmpty(eventoDFe.getDescrEvento()) && !StringUtils.getNullAsEmpty(importacaoVO.asString("ULTEVEDFE")).equals(eventoDFe.getDescrEvento());
      if (atualizarSituacao || atualizarUltEvento) {
        if (atualizarSituacao) {
          importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());
        }

        this.alterarDadosImportacao(importacao, importacaoVO, eventoDFe);
        ++this.qtdNotasAtualizadas;
      }
    }

  }
  
  /**
   * Finds which party of the CT-e the company is by comparing its document with taker, sender,
   * shipper, receiver and recipient in turn. The letter of the last match is kept; more than one
   * match clears it to null. Example: a company that is both sender and taker gets null, one that
   * is only recipient gets "D".
   */
  private ServicosMDeHelper.DadosPapelCTe resolveDadosPapelCTe(Element infCte) throws Exception {
    ServicosMDeHelper.DadosPapelCTe dados = new ServicosMDeHelper.DadosPapelCTe();
    int qtdPapeis = 0;
    // The paths start with //, so each search covers the whole document rather than only infCte.
    String cnpjTomador = this.getCNPJFromSource(infCte, "//ide//toma4");
    String cnpjRemetente = this.getCNPJFromSource(infCte, "//rem");
    String cnpjExpedidor = this.getCNPJFromSource(infCte, "//exped");
    String cnpjRecebedor = this.getCNPJFromSource(infCte, "//receb");
    String cnpjDestinatario = this.getCNPJFromSource(infCte, "//dest");
    dados.cnpj = this.empresa.cgc;
    if (dados.cnpj.equals(cnpjTomador)) {
      dados.papel = "T";
      ++qtdPapeis;
    }

    if (dados.cnpj.equals(cnpjRemetente)) {
      dados.papel = "R";
      ++qtdPapeis;
    }

    if (dados.cnpj.equals(cnpjExpedidor)) {
      dados.papel = "E";
      ++qtdPapeis;
    }

    if (dados.cnpj.equals(cnpjRecebedor)) {
      dados.papel = "C";
      ++qtdPapeis;
    }

    if (dados.cnpj.equals(cnpjDestinatario)) {
      dados.papel = "D";
      ++qtdPapeis;
    }

    if (qtdPapeis > 1) {
      dados.papel = null;
    }

    return dados;
  }
  
  /**
   * Returns the CNPJ child, else the CPF child, of the first matching element, or an empty string
   * when neither exists.
   */
  private String getCNPJFromSource(Element infCte, String source) throws Exception {
    String cpfCnpj = "";
    Element elem = XMLUtils.SimpleXPath.selectSingleNode(infCte, source);
    if (elem != null) {
      cpfCnpj = XMLUtils.getContentChildAsString(elem, "CNPJ");
      if (cpfCnpj == null) {
        cpfCnpj = XMLUtils.getContentChildAsString(elem, "CPF");
      }
    }

    return StringUtils.getNullAsEmpty(cpfCnpj);
  }

  /**
   * True when an import record with the key has an MD-e situation other than 4 (null counts as 0)
   * and no XML yet. Uses the caller's JDBC wrapper and closes only the result set.
   */
  private boolean podeDarCiencia(JdbcWrapper jdbc, String chaveNFe) throws Exception {
    boolean podeDarCiencia = false;
    ResultSet rsetImportacao = null;
    try {
      NativeSql sqlImportacao = new NativeSql(jdbc);
      sqlImportacao.appendSql("SELECT 1 ");
      sqlImportacao.appendSql("FROM TGFIXN ");
      sqlImportacao.appendSql("WHERE CHAVEACESSO = :CHAVEACESSO");
      sqlImportacao.appendSql("\tAND NULLVALUE(SITUACAOMDE, 0) <> 4 ");
      sqlImportacao.appendSql("\tAND XML IS NULL ");
      sqlImportacao.setNamedParameter("CHAVEACESSO", chaveNFe);
      rsetImportacao = sqlImportacao.executeQuery();
      podeDarCiencia = rsetImportacao.next();
    } finally {
      JdbcUtils.closeResultSet(rsetImportacao);
    }

    return podeDarCiencia;
  }
  
  /**
   * Restricts only action "210200" with the validation preference on. It then requires a non-zero
   * note number whose TGFCAB row has STATUSNOTA 'L'; for example nuNota 0 or null gives false.
   * Other actions are always allowed.
   */
  private boolean podeManifestar(boolean validarManifConfOperacao, BigDecimal nuNota, String acao) throws Exception {
    boolean podeManifestar = true;
    if (validarManifConfOperacao && "210200".equals(acao)) {
      if (nuNota == null || nuNota.intValue() == 0) {
        podeManifestar = false;
      } else {
        String status = NativeSql.getString("STATUSNOTA", "TGFCAB", "STATUSNOTA = 'L' AND NUNOTA = " + nuNota);
        boolean notaConfirmada = "L".equals(status);
        podeManifestar = notaConfirmada;
      }
    }

    return podeManifestar;
  }
  
  /**
   * Must be set before processaConsultaNotas to take effect there and in the schedule checks.
   */
  public void setParamsChamadaServico(Element parameters) {
    this.paramsChamadaServico = parameters;
  }
  
  /**
   * Stores the referenced-document XML of the event as DOCSREF when present.
   */
  private void getChavesReferenciadas(DynamicVO importacaoVO, EventoDFe eventoDFe) throws Exception {
    Element chaves = eventoDFe.getChavesRef();
    if (!StringUtils.isEmpty(chaves)) {
      String docs = XMLUtils.elementToString(chaves);
      importacaoVO.setProperty("DOCSREF", docs.toCharArray());
    }
  }
  
  /**
   * Result of a key download for screen 1; append joins texts without any separator.
   */
  private class MsgRetornoServico {
    private BigDecimal codEmp;
    private String chaveNFe;
    private BigDecimal codStatus;
    private StringBuilder mensagem;
    private int tipoServico;

    public void append(String newMsg) {
      if (mensagem == null) {
        mensagem = new StringBuilder(newMsg);
      } else {
        mensagem.append(newMsg);
      }
    }

    public BigDecimal getCodEmp() {
      return codEmp;
    }

    public BigDecimal getCodStatus() {
      return codStatus;
    }

    public String getChaveNFe() {
      return chaveNFe;
    }

    public String getMensagem() {
      return mensagem == null ? "" : mensagem.toString();
    }
  }

  /**
   * The company document and its single CT-e role letter, or null when it plays several roles or
   * none.
   */
  private class DadosPapelCTe {
    String cnpj;
    String papel;
  }

  public ServiceContext getCtx() {
    return ctx;
  }

  public void setCtx(ServiceContext ctx) {
    this.ctx = ctx;
  }
  
  /**
   * Null unless the last registrarManifestacao(Element, boolean) call had multiRegistros set and
   * produced a message.
   */
  public Element getRetornoMultiManifestacoes(){
    return retornoMultiManifestacoes;
  }
}
