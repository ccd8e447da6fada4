/*
 * Builds the MDF-e XML element tree for one manifest of a trip. It reads trip, manifest, document,
 * vehicle and partner records through the entity facade and assembles ide, emit, infModal, infDoc,
 * seg, prodPred, tot, lacres, autXML and infRespTec under infMDFe. Callers get an instance from
 * getInstance, which loads the configuration parameters once, and then call gerar. gerar first
 * sets per-call flags on the instance (schema version, latest technical-note mode, CPF issuer
 * series), and the private helpers read these while building their sections. Document rows are
 * grouped into unloading municipalities through a map and counted for the totals, while start and
 * end UF and loading municipality rules branch on document model, movement type, third-party
 * documents and several parameters. Database work runs in JDBC sessions that each method opens and
 * closes in finally blocks, and data problems are raised as registered errors carrying CORE codes.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ChaveMDFe;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.DanfeUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The flags set by gerar are instance fields read by the helpers, so one instance builds one
 * manifest at a time. Obtain instances through getInstance so that the facade and parameters are
 * in place before gerar runs.
 */
public class GeradorXmlMDFe
{
  /**
   * US English symbols make every formatter below use '.' as the decimal separator whatever the
   * server locale is. For example, decFormat2Casas formats 1234.5 as "1234.50", never "1234,50".
   */
  private static final Locale ENGLISH = new Locale("en", "US");
  /**
   * No fraction digits. It is used for tara, capacities and trailer cInt, and the default
   * HALF_EVEN rounding applies: 12500.5 prints "12500" and 12501.5 prints "12502".
   */
  private static final DecimalFormat decFormat0Casas = new DecimalFormat("#0", new DecimalFormatSymbols(GeradorXmlMDFe.ENGLISH));
  /**
   * Two decimals with no grouping, used for money values such as vCarga, vContrato, vComp,
   * vParcela and vValePed. For example, 1234567.891 prints "1234567.89".
   */
  private static final DecimalFormat decFormat2Casas = new DecimalFormat("0.00", new DecimalFormatSymbols(GeradorXmlMDFe.ENGLISH));
  /**
   * Four decimals, used for qCarga. For example, 350.5 prints "350.5000".
   */
  private static final DecimalFormat decFormat4casas = new DecimalFormat("0.0000", new DecimalFormatSymbols(GeradorXmlMDFe.ENGLISH));
  /**
   * Six decimals, used for prodPred latitude and longitude. For example, 1.5 prints "1.500000".
   */
  private static final DecimalFormat decFormat6casas = new DecimalFormat("0.000000", new DecimalFormatSymbols(GeradorXmlMDFe.ENGLISH));
  /**
   * Local date-time with no zone suffix. buildDataHoraTimeZone appends the UF offset after this
   * text when version 3 is in use.
   */
  private static final DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * Date-only pattern used for dVenc in infPrazo.
   */
  private static final DateFormat yyyymmdd = new SimpleDateFormat("yyyy-MM-dd");
  private static final String VEICULO_TRACAO_NAO_PROPRIO = "2";
  /**
   * These three constants hold the same values as the tpEmit literals that gerar writes: "1" for a
   * transport provider, "2" for own cargo and "3" for a CTe-global issuer.
   */
  private static final String PRESTADOR_SERVICO_TRANSPORTE = "1";
  private static final String TRANSPORTE_CARGA_PROPRIA = "2";
  /**
   * These hold the same values as the respSeg literals in addSeg: "1" when the issuing company is
   * responsible for the insurance, "2" when a third party is.
   */
  private static final String RESP_SEG_PROPRIO_EMITENTE = "1";
  private static final String RESP_SEG_TERCEIRO = "2";
  private static final String PRESTADOR_SERVICO_TRANSPORTE_CTE_GLOBALIZADO = "3";
  /**
   * Same value as the TIPPESSOA test in addInfPag that chooses CNPJ over CPF.
   */
  private static final String JURIDICA = "J";
  /**
   * Fallback start moment passed to NFeUtils.getDataInicioNotaTecnica in gerarInfRespTec, together
   * with the parameter key and the issuing UF.
   */
  private static final Timestamp DATA_NT_02_2018_MDFE = TimeUtils.buildData(15, 9, 2018);
  /**
   * Source for every finder, primary-key lookup and JDBC session in this class. getInstance
   * assigns it.
   */
  private EntityFacade dwfEntityFacade;
  /**
   * Normalized system version. It is written as verProc only when gerar runs with the send flag
   * set.
   */
  private String paramVersaoSistema;
  /**
   * Country code compared in ehParceiroBrasileiro. A value of 0 makes every freight-payment
   * partner count as Brazilian.
   */
  private int paramCODPAISBRASIL;
  /**
   * Set at the start of each gerar call from VERSAOMDFE >= 300, so 300 gives true and 100 gives
   * false. It gates tpTransp, the time-zone suffix on dhEmi, indCanalVerde, infANTT, peri, seg and
   * lacres.
   */
  private boolean ehVersaoMDFe3 = false;
  /**
   * True when the trip series lies in 920..969 inclusive, which makes emit use CPF instead of
   * CNPJ. For example, series 925 gives CPF and series 1 gives CNPJ. gerar changes it only when
   * SERIE is present.
   */
  private boolean ehPessFisInscEst = false;
  /**
   * Start of the latest technical-note rules. When it is null, or the moment has already passed,
   * gerar treats the note as in force.
   */
  protected Timestamp paramDtInicioUltimaNTMDFE;
  /**
   * Set to true by gerar when the latest note is in force and the company's VERSAONTMDFE is 9999
   * or 0. addInfPag then writes indAltoDesemp, vAdiant and the PIX choice in infBanc.
   */
  private boolean utilizaUltimaVersaoNT = false;
  /**
   * Read by getUFIni, getUFFim and getMunicipioCarregamento. It makes purchases ("C") take the
   * manifest or sender origin, and when combined with paramUfColDescManual it switches further
   * cases to manifest-entered locations.
   */
  private boolean paramConsUfColetaQuandoMovCompra;
  /**
   * When true, gerar replaces the manifest's DHEMISS with the current time of the company UF and
   * persists it before writing dhEmi.
   */
  private boolean paramUpDhEmissDFE = false;
  /**
   * Controls prtTrans in modalAquaviario. With false the element is always written; with true it
   * is written only when CODPORTOTRANSBORDO is non-blank.
   */
  private boolean paramGerTagPrtTransSoQuandoExisteCod;
  /**
   * When set, getUFFim returns the manifest's UF for third-party trips before the
   * unloading-partner and company-UF rules are tried.
   */
  private boolean paramPriorizaUfFimInformadaEmUfDescarregamentoNoManifesto = false;
  /**
   * Enables manually entered manifest locations (origin and end UF, initial and final city) in the
   * UF, loading and unloading rules, and in the model 57 city lookup.
   */
  private boolean paramUfColDescManual = false;
  
  /**
   * Each call returns a new instance with the DWF facade assigned and all parameters loaded. An
   * instance built with the constructor alone has a null facade, so gerar would fail on it.
   */
  public static GeradorXmlMDFe getInstance()
    throws Exception
  {
    GeradorXmlMDFe instance = new GeradorXmlMDFe();
    instance.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    instance.inicializaParametros();
    return instance;
  }
  
  /**
   * Reads all configuration values once per instance. A blank system version falls back to "1.0"
   * before ComercialNFEUtils.modificaStrVersao normalizes it. The Brazil country code is unboxed
   * with intValue, so that parameter has to be present.
   */
  private void inicializaParametros()
    throws Exception
  {
    this.paramVersaoSistema = ((String)MGECoreParameter.getParameter("sankhyaw.core.version"));
    if (StringUtils.isEmpty(this.paramVersaoSistema)) {
      this.paramVersaoSistema = "1.0";
    }
    this.paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(this.paramVersaoSistema);
    this.paramDtInicioUltimaNTMDFE = ((Timestamp)MGECoreParameter.getParameter("mgecom.data.inicio.ult.nota.tecnica.mdfe"));
    this.paramCODPAISBRASIL = ((BigDecimal)MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
    this.paramConsUfColetaQuandoMovCompra = MGECoreParameter.getParameterAsBoolean("mge.considerar.uf.coleta.ao.gerar.xml.mdfe.para.mov.compra");
    this.paramUpDhEmissDFE = MGECoreParameter.getParameterAsBoolean("mge.update.dhemiss.dfe.ambiente");
    this.paramGerTagPrtTransSoQuandoExisteCod = MGECoreParameter.getParameterAsBoolean("mge.gerar.tag.prttrans.somente.quando.existir.valor");
    this.paramPriorizaUfFimInformadaEmUfDescarregamentoNoManifesto = MGECoreParameter.getParameterAsBoolean("mge.prioriza.uf.fim.informada.em.uf.descarregamento.no.manifesto");
    this.paramUfColDescManual = MGECoreParameter.getParameterAsBoolean("mgecom.informa.uf.coleta.uf.descarregamento.manual");
  }
  
  /**
   * Overload that builds the XML with the send flag false. In that mode procEmi is "3", verProc is
   * a fixed literal, no second barcode is generated for NF-e, and a zero gross weight only omits
   * qCarga instead of raising an error.
   */
  public Element gerar(DynamicVO viagemVO, DynamicVO manifestoVO, ChaveMDFe chave)
    throws Exception
  {
    return gerar(viagemVO, manifestoVO, chave, false);
  }
  
  /**
   * Returns the MDFe root element with infMDFe filled in and namespaced. It raises CORE_E04586
   * when the manifest has no linked documents, and other registered errors when required data is
   * missing. The session opened here supplies the connection for contingency barcode generation
   * and is closed in finally, even on failure.
   */
  public Element gerar(DynamicVO viagemVO, DynamicVO manifestoVO, ChaveMDFe chave, boolean envioPeloSankhyaw)
    throws Exception
  {
    JdbcWrapper jdbcWrapper = null;
    Element mdfe = null;
    try
    {
      jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      this.ehVersaoMDFe3 = (viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE") >= 300);
      // Latest-note mode needs two conditions: the configured start moment is missing or already
      // passed, and the company's version code is 9999 or 0. For example, code 9999 with a future
      // start moment leaves the flag as it was.
      if (((this.paramDtInicioUltimaNTMDFE == null) || (this.paramDtInicioUltimaNTMDFE.getTime() < System.currentTimeMillis())) && ((viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAONTMDFE") == 9999) || (viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAONTMDFE") == 0))) {
        this.utilizaUltimaVersaoNT = true;
      }
      // CONTEMDOCTERC "S" marks the trip as carrying third-party documents. This boolean is passed
      // to every UF, loading and unloading rule below.
      boolean viagemContemDocTerceiro = "S".equals(viagemVO.asString("CONTEMDOCTERC"));
      Element infMDFe = new Element("infMDFe");
      
      mdfe = new Element("MDFe");
      
      Element ide = new Element("ide");
      // All documents linked to this trip and manifest. This first pass only chooses the reference
      // document whose data fills ide.
      FinderWrapper finder = new FinderWrapper("NotasMDF", "this.NUVIAG = ? AND this.SEQMDFE = ?", new Object[] { viagemVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
      
      Collection<DynamicVO> notasMDFEColl = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
      
      DynamicVO buscaNotaMDFEVO = null;
      DynamicVO cabecalhoNotaVO = null;
      if (!notasMDFEColl.isEmpty())
      {
        // The match test is whether a Cidade row exists with the loading municipality's fiscal
        // code in the document's start UF. The same finder is reused with new arguments on each
        // iteration.
        FinderWrapper finderCidades = new FinderWrapper("Cidade", "this.CODMUNFIS = ? AND UnidadeFederativa->UF = ?");
        for (DynamicVO mdfeVO : notasMDFEColl)
        {
          DynamicVO cabVO = mdfeVO.asDymamicVO("CabecalhoNota");
          
          // Both values are computed for every candidate until a match is found.
          // getMunicipioCarregamento raises CORE_E05731 when it finds no code, which stops
          // generation at that candidate.
          String ufIni = getUFIni(cabVO, viagemVO, manifestoVO, viagemContemDocTerceiro);
          
          DadosMunicipioCarregamento municipioCarregamento = getMunicipioCarregamento(cabVO, viagemVO, manifestoVO, viagemContemDocTerceiro);
          
          // The loading code is a String, so new BigDecimal parses it before it is used as a
          // finder argument.
          finderCidades.setFinderArguments(new Object[] { new BigDecimal(municipioCarregamento.codigo), ufIni });
          Collection<?> cidades = this.dwfEntityFacade.findByDynamicFinder(finderCidades);
          // The first document whose loading city really lies in its start UF becomes the
          // reference, and the loop stops there.
          if (!cidades.isEmpty())
          {
            buscaNotaMDFEVO = mdfeVO;
            cabecalhoNotaVO = cabVO;
            break;
          }
        }
        // When no candidate matched, the first document of the collection becomes the reference.
        if (buscaNotaMDFEVO == null)
        {
          buscaNotaMDFEVO = (DynamicVO)notasMDFEColl.iterator().next();
          cabecalhoNotaVO = buscaNotaMDFEVO.asDymamicVO("CabecalhoNota");
        }
        // CTe-global flag taken from the reference document only. It decides tpEmit "3", whether
        // model 57 rows are written as infCTe or as their linked NF-e keys, and the first branch
        // of tot.
        boolean ehEmissorCTeGlobalizado = "S".equals(cabecalhoNotaVO.asString("CTEGLOBAL"));
        DynamicVO buscaTopVO = cabecalhoNotaVO.asDymamicVO("TipoOperacao");
        if (viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE") != null) {
          XMLUtils.addContentElement(ide, "cUF", viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"));
        }
        if (viagemVO.asString("TIPAMB") != null) {
          XMLUtils.addContentElement(ide, "tpAmb", viagemVO.asString("TIPAMB"));
        }
        String tipoEmitenteMDFe = null;
        // tpEmit logic: any reference model other than 57 or 8 gives "2"; models 57 and 8 give "3"
        // when the issuer is CTe-global and "1" otherwise. For example, model 55 gives "2" and a
        // non-global model 57 gives "1".
        if ((buscaTopVO.asBigDecimal("CODMODDOC").compareTo(new BigDecimal(57)) != 0) && (buscaTopVO.asBigDecimal("CODMODDOC").compareTo(new BigDecimal(8)) != 0))
        {
          tipoEmitenteMDFe = "2";
        }
        else if (ehEmissorCTeGlobalizado)
        {
          tipoEmitenteMDFe = "3";
        }
        else
        {
          tipoEmitenteMDFe = "1";
        }
        XMLUtils.addContentElement(ide, "tpEmit", tipoEmitenteMDFe);
        
        // Main vehicle of the trip. Its partner is loaded only for vehicles not marked PROPRIO
        // "S", so parcVeiVO stays null for own vehicles.
        DynamicVO veicTracaoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", Integer.valueOf(viagemVO.asInt("CODVEIPRIN")));
        DynamicVO parcVeiVO = null;
        boolean ehVeiculoProprio = "S".equals(veicTracaoVO.asString("PROPRIO"));
        if (!ehVeiculoProprio) {
          parcVeiVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veicTracaoVO.asBigDecimal("CODPARC"));
        }
        // tpTransp is written only for version 3 with a non-own vehicle. A partner of person type
        // "F" forces "2"; any other type uses the company's TRANSPCARGA setting.
        if ((this.ehVersaoMDFe3) && (!ehVeiculoProprio))
        {
          if (!"F".equals(parcVeiVO.asString("TIPPESSOA"))) {
            XMLUtils.addContentElement(ide, "tpTransp", viagemVO.asString("Empresa.EmpresaFinanceiro.TRANSPCARGA"));
          } else {
            XMLUtils.addContentElement(ide, "tpTransp", "2");
          }
        }
        XMLUtils.addContentElement(ide, "mod", "58");
        if (viagemVO.asString("SERIE") != null)
        {
          // The series text is parsed as a number only to test the CPF issuer range. The original
          // string is what goes into the serie element.
          BigDecimal serie = new BigDecimal(viagemVO.asString("SERIE"));
          
          this.ehPessFisInscEst = ((serie.intValue() >= 920) && (serie.intValue() <= 969));
          
          XMLUtils.addContentElement(ide, "serie", viagemVO.asString("SERIE"));
        }
        if (chave.getnumeroMDFE() != null) {
          XMLUtils.addContentElement(ide, "nMDF", chave.getnumeroMDFE());
        }
        if (chave.getNumeroAleatorio() != null) {
          XMLUtils.addContentElement(ide, "cMDF", chave.getNumeroAleatorio());
        }
        // cDV is always written, even when the other key parts are null, because it comes from an
        // int getter.
        XMLUtils.addContentElement(ide, "cDV", Integer.valueOf(chave.getDigitoVerificador()));
        // modal is "3" only when TIPMODALMDFE is "3"; every other value, null included, gives "1".
        // The same test later chooses between modalAquaviario and modalRodoviario.
        if ("3".equals(viagemVO.asString("TIPMODALMDFE"))) {
          XMLUtils.addContentElement(ide, "modal", "3");
        } else {
          XMLUtils.addContentElement(ide, "modal", "1");
        }
        // dhEmi is written only when the manifest has DHEMISS. With paramUpDhEmissDFE set, the
        // stored value is replaced by the current company-UF time and saved before formatting, so
        // the XML and the table agree.
        if (manifestoVO.asTimestamp("DHEMISS") != null)
        {
          Timestamp dhEmiss = manifestoVO.asTimestamp("DHEMISS");
          if (this.paramUpDhEmissDFE)
          {
            dhEmiss = new Timestamp(MDFeTimeZone.getInstance().getTimeByUf(viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF")));
            atualizarDadosDhEmissao(manifestoVO, dhEmiss);
          }
          // Version 3 appends the UF offset through buildDataHoraTimeZone; older versions get the
          // bare local date-time. In both cases the time-of-day comes from the current UF clock,
          // not from DHEMISS.
          if (this.ehVersaoMDFe3) {
            XMLUtils.addContentElement(ide, "dhEmi", buildDataHoraTimeZone(dhEmiss, viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF")));
          } else {
            XMLUtils.addContentElement(ide, "dhEmi", buildDataHora(dhEmiss, viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF")));
          }
        }
        if (chave.getTipoEmissao() != null) {
          XMLUtils.addContentElement(ide, "tpEmis", chave.getTipoEmissao());
        }
        // With the send flag, procEmi is "0" and verProc is the system version; otherwise procEmi
        // is "3" with a fixed verProc literal.
        if (envioPeloSankhyaw)
        {
          XMLUtils.addContentElement(ide, "procEmi", "0");
          XMLUtils.addContentElement(ide, "verProc", this.paramVersaoSistema);
        }
        else
        {
          XMLUtils.addContentElement(ide, "procEmi", "3");
          XMLUtils.addContentElement(ide, "verProc", "1.0.4");
        }
        // UFIni is recomputed for the reference document using the same rule that was applied
        // during selection.
        XMLUtils.addContentElement(ide, "UFIni", getUFIni(cabecalhoNotaVO, viagemVO, manifestoVO, viagemContemDocTerceiro));
        
        // UFFim is left out when getUFFim returns null or an empty string.
        String ufFim = getUFFim(cabecalhoNotaVO, viagemVO, manifestoVO, viagemContemDocTerceiro);
        if (StringUtils.isNotEmpty(ufFim)) {
          XMLUtils.addContentElement(ide, "UFFim", ufFim);
        }
        // infMunCarrega is always appended to ide and holds the reference document's loading
        // municipality code and name.
        Element infMunCarrega = new Element("infMunCarrega");
        DadosMunicipioCarregamento municipioCarregamento = getMunicipioCarregamento(cabecalhoNotaVO, viagemVO, manifestoVO, viagemContemDocTerceiro);
        if (municipioCarregamento != null)
        {
          XMLUtils.addContentElement(infMunCarrega, "cMunCarrega", municipioCarregamento.codigo);
          XMLUtils.addContentElement(infMunCarrega, "xMunCarrega", municipioCarregamento.nome);
        }
        ide.addContent(infMunCarrega);
        
        // Route UFs of this manifest, sorted by ORDEM ascending. Each one becomes an infPercurso
        // element, in that order.
        FinderWrapper wherePercurso = new FinderWrapper("UFsPercurso", "this.NUVIAG = ? AND this.SEQMDFE = ? ", new Object[] { viagemVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
        
        wherePercurso.setOrderBy("this.ORDEM ASC");
        
        Collection<DynamicVO> ufsPercursoVO = this.dwfEntityFacade.findByDynamicFinderAsVO(wherePercurso);
        if (!ufsPercursoVO.isEmpty()) {
          for (DynamicVO ufPercursoVO : ufsPercursoVO)
          {
            Element infPercurso = new Element("infPercurso");
            XMLUtils.addContentElement(infPercurso, "UFPer", ufPercursoVO.asString("UnidadeFederativa.UF"));
            ide.addContent(infPercurso);
          }
        }
        // indCanalVerde is written only for version 3 companies whose PARTCANALVERDE is "S".
        if ((this.ehVersaoMDFe3) && ("S".equals(viagemVO.asString("Empresa.EmpresaFinanceiro.PARTCANALVERDE")))) {
          XMLUtils.addContentElement(ide, "indCanalVerde", "1");
        }
        // With INDCARREGPOST set, indCarregaPosterior "1" is written and the NF and NF-e entries
        // below are neither attached nor counted.
        if (manifestoVO.asBoolean("INDCARREGPOST")) {
          XMLUtils.addContentElement(ide, "indCarregaPosterior", "1");
        }
        infMDFe.addContent(ide);
        
        Element emit = new Element("emit");
        // The company CGC goes under CNPJ, or under CPF when the series fell in the CPF issuer
        // range.
        if (viagemVO.asString("Empresa.CGC") != null) {
          if (!this.ehPessFisInscEst) {
            XMLUtils.addContentElement(emit, "CNPJ", viagemVO.asString("Empresa.CGC"));
          } else {
            XMLUtils.addContentElement(emit, "CPF", viagemVO.asString("Empresa.CGC"));
          }
        }
        if (viagemVO.asString("Empresa.INSCESTAD") != null) {
          XMLUtils.addContentElement(emit, "IE", viagemVO.asString("Empresa.INSCESTAD"));
        }
        if (viagemVO.asString("Empresa.RAZAOSOCIAL") != null)
        {
          // Free-text names and address parts pass through NFeUtils.removeCaracteresEspeciais
          // before output. Codes such as CEP and the municipality code are written as stored.
          String razaoSocialSemCarac = NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.RAZAOSOCIAL"));
          XMLUtils.addContentElement(emit, "xNome", razaoSocialSemCarac);
        }
        if (viagemVO.asString("Empresa.NOMEFANTASIA") != null)
        {
          String nomeFantasiaSemCarac = NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.NOMEFANTASIA"));
          XMLUtils.addContentElement(emit, "xFant", nomeFantasiaSemCarac);
        }
        Element enderEmit = new Element("enderEmit");
        if (viagemVO.asString("Empresa.Endereco.NOMEEND") != null)
        {
          String enderecoSemCarac = NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.Endereco.NOMEEND"));
          XMLUtils.addContentElement(enderEmit, "xLgr", enderecoSemCarac);
        }
        if (viagemVO.asString("Empresa.NUMEND") != null) {
          XMLUtils.addContentElement(enderEmit, "nro", viagemVO.asString("Empresa.NUMEND"));
        }
        if (viagemVO.asString("Empresa.COMPLEMENTO") != null)
        {
          String complementoSemCarac = NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.COMPLEMENTO"));
          XMLUtils.addContentElement(enderEmit, "xCpl", complementoSemCarac);
        }
        if (viagemVO.asString("Empresa.Bairro.NOMEBAI") != null)
        {
          String bairroSemCarac = NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.Bairro.NOMEBAI"));
          XMLUtils.addContentElement(enderEmit, "xBairro", bairroSemCarac);
        }
        if (viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") != null) {
          XMLUtils.addContentElement(enderEmit, "cMun", viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS"));
        }
        if (viagemVO.asString("Empresa.Cidade.NOMECID") != null) {
          XMLUtils.addContentElement(enderEmit, "xMun", NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.Cidade.NOMECID")));
        }
        if (viagemVO.asString("Empresa.CEP") != null) {
          XMLUtils.addContentElement(enderEmit, "CEP", viagemVO.asString("Empresa.CEP"));
        }
        if (viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF") != null) {
          XMLUtils.addContentElement(enderEmit, "UF", viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));
        }
        if (viagemVO.asString("Empresa.TELEFONE") != null) {
          // The phone number is normalized by formatTelefone before it is written.
          XMLUtils.addContentElement(enderEmit, "fone", formatTelefone(viagemVO.asString("Empresa.TELEFONE")));
        }
        if (viagemVO.asString("Empresa.EMAIL") != null) {
          XMLUtils.addContentElement(enderEmit, "email", viagemVO.asString("Empresa.EMAIL"));
        }
        emit.addContent(enderEmit);
        
        infMDFe.addContent(emit);
        
        Element infModal = new Element("infModal");
        // versaoModal here and the versao attribute on infMDFe both come from
        // ComercialUtils.getVersaoMDFe for the company's version code.
        XMLUtils.setAttibuteValue(infModal, "versaoModal", ComercialUtils.getVersaoMDFe(viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE")));
        if ("3".equals(viagemVO.asString("TIPMODALMDFE"))) {
          modalAquaviario(viagemVO, manifestoVO, veicTracaoVO, cabecalhoNotaVO, infModal);
        } else {
          modalRodoviario(viagemVO, manifestoVO, parcVeiVO, infModal);
        }
        infMDFe.addContent(infModal);
        // Second pass over the same trip and manifest documents, this time building infDoc. The
        // counters and sums declared below feed tot.
        Collection<DynamicVO> notasMDFEVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotasMDF", "this.SEQMDFE = ? AND this.NUVIAG = ?", new Object[] { manifestoVO.asBigDecimal("SEQMDFE"), viagemVO.asBigDecimal("NUVIAG") }));
        
        Element infDoc = new Element("infDoc");
        
        int qntNFe = 0;
        int qtdNF = 0;
        int qntCTe = 0;
        int qntCT = 0;
        BigDecimal vCarga = BigDecimal.ZERO;
        
        BigDecimal ultimaCidade = BigDecimal.ZERO;
        
        // Sums of VLRNOTA and PESOBRUTO over every document, whatever its model, accumulated as
        // doubles. They feed vCarga in the NF-e totals branch and qCarga when manifest totals are
        // not required.
        double somaTotalNotas = 0.0D;
        double somaPesoBrutoOC = 0.0D;
        
        // Starting group with no municipality code. Model 1/4 and model 8 entries go to whatever
        // group this variable references at that moment, which after a 55 or 57 document is that
        // document's municipality group.
        Element infMunDescarga = new Element("infMunDescarga");
        
        // Unloading groups keyed by fiscal municipality code, so documents unloading in the same
        // city share one infMunDescarga.
        Map<BigDecimal, Element> mapInfMunDescarga = new HashMap<>();
        
        // These holders outlive the loop. topVO ends as the last document's operation type, which
        // decides the tot branch and the cUnid/qCarga rule.
        DynamicVO cabVO = null;
        DynamicVO topVO = null;
        DynamicVO parcDescargaMdfeVO = null;
        DynamicVO parcDestNotaVO = null;
        DynamicVO parcNotaVO = null;
        DynamicVO empNotaVO = null;
        Collection<DynamicVO> notaConheTransVO = null;
        for (DynamicVO notaMDFEVO : notasMDFEVO)
        {
          cabVO = notaMDFEVO.asDymamicVO("CabecalhoNota");
          topVO = cabVO.asDymamicVO("TipoOperacao");
          parcDestNotaVO = cabVO.asDymamicVO("ParceiroDestino");
          parcNotaVO = cabVO.asDymamicVO("Parceiro");
          parcDescargaMdfeVO = cabVO.asDymamicVO("ParceiroDescargaMdfe");
          empNotaVO = cabVO.asDymamicVO("Empresa");
          // Models 1 and 4 become infNF entries with the CNPJ of the note's company.
          if ((new BigDecimal(1).equals(topVO.asBigDecimal("CODMODDOC"))) || (new BigDecimal(4).equals(topVO.asBigDecimal("CODMODDOC"))))
          {
            Element infNF = new Element("infNF");
            XMLUtils.addContentElement(infNF, "CNPJ", empNotaVO.asString("CGC"));
            // The UF comes from the destination partner when CODPARCDEST is set, otherwise from
            // the note's own partner.
            if (cabVO.asBigDecimal("CODPARCDEST") != null) {
              XMLUtils.addContentElement(infNF, "UF", parcDestNotaVO.asString("Cidade.UnidadeFederativa.UF"));
            } else {
              XMLUtils.addContentElement(infNF, "UF", parcNotaVO.asString("Cidade.UnidadeFederativa.UF"));
            }
            if (cabVO.asBigDecimal("NUMNOTA") != null) {
              XMLUtils.addContentElement(infNF, "nNF", cabVO.asBigDecimal("NUMNOTA"));
            }
            if (cabVO.asString("SERIENOTA") != null) {
              XMLUtils.addContentElement(infNF, "serie", cabVO.asString("SERIENOTA"));
            }
            if (cabVO.asTimestamp("DTMOV") != null) {
              XMLUtils.addContentElement(infNF, "dEmi", cabVO.asTimestamp("DTMOV"));
            }
            if (cabVO.asBigDecimal("VLRNOTA") != null) {
              XMLUtils.addContentElement(infNF, "vNF", cabVO.asBigDecimal("VLRNOTA"));
            }
            if (!manifestoVO.asBoolean("INDCARREGPOST"))
            {
              infMunDescarga.addContent(infNF);
              qtdNF++;
            }
          }
          else if (55 == topVO.asInt("CODMODDOC"))
          {
            // Model 55: getInfMunDescarga picks or creates the municipality group and records that
            // city as the closing city on the key.
            infMunDescarga = getInfMunDescarga(mapInfMunDescarga, cabVO, parcDestNotaVO, parcNotaVO, parcDescargaMdfeVO, empNotaVO, manifestoVO, viagemContemDocTerceiro, chave, viagemVO);
            
            Element infNFe = new Element("infNFe");
            XMLUtils.addContentElement(infNFe, "chNFe", cabVO.asString("CHAVENFE"));
            if (envioPeloSankhyaw)
            {
              // A second barcode is added only with the send flag, in three cases: emission type
              // 2, type 5 with the FS-DA parameter on, or a key whose type digit marks
              // contingency. For example, TPEMISNFE 1 with a normal key adds nothing.
              boolean gerarSegCodBarrasFsda = (cabVO.asInt("TPEMISNFE") == 5) && (MGECoreParameter.getParameterAsBoolean("mge.gerar.segcodbarra.contingencia.fsda"));
              if ((2 == cabVO.asInt("TPEMISNFE")) || (gerarSegCodBarrasFsda) || (isEmissaoNFeEmContingencia(cabVO.asString("CHAVENFE"))))
              {
                // A missing NF-e key raises CORE_E04592, and an empty generated code raises
                // CORE_E04591.
                if (StringUtils.isEmpty(cabVO.asString("CHAVENFE"))) {
                  throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04592", new Exception("Nota NFe " + cabVO.asBigDecimal("NUNOTA") + " com tipo de emissão Danfe de Segurança não possui chave NFe.")));
                }
                // The contingency code is generated from partner, value, ICMS bases and
                // negotiation date, using this method's connection.
                String chaveContingencia = DanfeUtils.gerarChaveContingencia(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("VLRNOTA"), cabVO.asBigDecimal("BASEICMS"), cabVO.asBigDecimal("BASESUBSTIT"), cabVO.asTimestamp("DTNEG"), jdbcWrapper.getConnection());
                if (StringUtils.isEmpty(chaveContingencia)) {
                  throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04591", new Exception("Não foi possivel gerar o Segundo código de barras para a Nota NFe " + cabVO.asBigDecimal("NUNOTA") + ". Verifique se o mesmo foi impresso no Danfe.")));
                }
                XMLUtils.addContentElement(infNFe, "SegCodBarra", chaveContingencia);
              }
            }
            // Reentry is flagged from the link row rather than from the note header. Null is read
            // as empty, so only "S" writes indReentrega.
            if ("S".equals(StringUtils.getNullAsEmpty(notaMDFEVO.asString("INDREENTREGA")))) {
              XMLUtils.addContentElement(infNFe, "indReentrega", "1");
            }
            if (this.ehVersaoMDFe3) {
              // Dangerous products are listed inside this infNFe, and only for version 3.
              addPeri(infNFe, notaMDFEVO);
            }
            if (!manifestoVO.asBoolean("INDCARREGPOST"))
            {
              infMunDescarga.addContent(infNFe);
              qntNFe++;
            }
          }
          else if (8 == topVO.asInt("CODMODDOC"))
          {
            // Model 8: the note rows of this document in NotaConhecimentoTransporte are loaded so
            // their values can be added to vCarga.
            notaConheTransVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
            
            Element infCT = new Element("infCT");
            if (cabVO.asBigDecimal("NUMNOTA") != null) {
              XMLUtils.addContentElement(infCT, "nCT", cabVO.asBigDecimal("NUMNOTA"));
            }
            if (cabVO.asString("SERIENOTA") != null) {
              XMLUtils.addContentElement(infCT, "serie", cabVO.asString("SERIENOTA"));
            }
            if (cabVO.asTimestamp("DTNEG") != null) {
              XMLUtils.addContentElement(infCT, "dEmi", cabVO.asTimestamp("DTNEG"));
            }
            for (DynamicVO buscaValorNotaVO : notaConheTransVO) {
              vCarga = vCarga.add(buscaValorNotaVO.asBigDecimal("VLRNOTA"));
            }
            // Model 8 entries are attached and counted even when INDCARREGPOST is set.
            infMunDescarga.addContent(infCT);
            qntCT++;
          }
          else if (57 == topVO.asInt("CODMODDOC"))
          {
            notaConheTransVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
            
            DynamicVO compParcVO = null;
            try
            {
              compParcVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARCDEST") });
            }
            catch (FinderException e) {}
            // Model 57: the unloading city comes from ComercialUtils.getCidadeFimCTe. For sales
            // ("V") with manual locations on, the manifest's MUNFINAL is used instead, both as the
            // map key and as the Cidade primary key to load.
            DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(cabVO.asBigDecimal("NUNOTA"), this.dwfEntityFacade);
            
            BigDecimal codMunFiscal = cidParcDestVO.asBigDecimal("CODMUNFIS");
            if ((this.paramUfColDescManual) && ("V".equals(cabVO.asString("TIPMOV"))))
            {
              codMunFiscal = manifestoVO.asBigDecimal("MUNFINAL");
              cidParcDestVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codMunFiscal);
            }
            // Each model 57 document overwrites the closing city on the key, so the value left
            // there is the one from the last model 57 or 55 document processed.
            chave.setCodCidEncerramento(cidParcDestVO.asBigDecimal("CODCID"));
            // A city without a fiscal municipality code stops generation with CORE_E04587.
            if (codMunFiscal == null) {
              throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04587", new Exception("Não foi encontrado Cód. Município Fiscal da cidade de descarga do MDF-e. Cód. Cidade: " + cidParcDestVO.asBigDecimal("CODCID") + ".")));
            }
            // Same grouping rule as getInfMunDescarga: reuse the group for this code, or create
            // one with cMunDescarga and xMunDescarga and register it.
            if (mapInfMunDescarga.containsKey(codMunFiscal))
            {
              infMunDescarga = (Element)mapInfMunDescarga.get(codMunFiscal);
            }
            else
            {
              infMunDescarga = new Element("infMunDescarga");
              XMLUtils.addContentElement(infMunDescarga, "cMunDescarga", cidParcDestVO.asBigDecimal("CODMUNFIS"));
              XMLUtils.addContentElement(infMunDescarga, "xMunDescarga", NFeUtils.removeCaracteresEspeciais(cidParcDestVO.asString("NOMECID")));
              
              mapInfMunDescarga.put(codMunFiscal, infMunDescarga);
            }
            // Non-global issuer: one infCTe per document holding its CTe key. With the send flag,
            // an FS-DA document (TPEMISNFE 5) needs a key and a generated second barcode,
            // otherwise CORE_E04590 or CORE_E04591 is raised.
            if (!ehEmissorCTeGlobalizado)
            {
              Element infCTe = new Element("infCTe");
              XMLUtils.addContentElement(infCTe, "chCTe", cabVO.asString("CHAVECTE"));
              if ((envioPeloSankhyaw) && (5 == cabVO.asInt("TPEMISNFE"))) {
                if (StringUtils.isEmpty(cabVO.asString("CHAVECTE"))) {
                  throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04590", new Exception("Nota CTe " + cabVO.asBigDecimal("NUNOTA") + " com tipo de emissão FS-DA de Segurança não possui chave NFe.")));
                }
                String chaveContingencia = DanfeUtils.gerarChaveContingencia(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("VLRNOTA"), cabVO.asBigDecimal("BASEICMS"), cabVO.asBigDecimal("BASESUBSTIT"), cabVO.asTimestamp("DTNEG"), jdbcWrapper.getConnection());
                if (StringUtils.isEmpty(chaveContingencia)) {
                  throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04591", new Exception("Não foi possivel gerar o Segundo código de barras para a Nota NFe " + cabVO.asBigDecimal("NUNOTA") + ". Verifique se o mesmo foi impresso no Danfe.")));
                }
                XMLUtils.addContentElement(infCTe, "SegCodBarra", chaveContingencia);
              }
              if ("S".equals(StringUtils.getNullAsEmpty(notaMDFEVO.asString("INDREENTREGA")))) {
                XMLUtils.addContentElement(infCTe, "indReentrega", "1");
              }
              if (this.ehVersaoMDFe3) {
                addPeri(infCTe, notaMDFEVO);
              }
              infMunDescarga.addContent(infCTe);
              qntCTe++;
            }
            else
            {
              // CTe-global issuer: instead of the CTe itself, each NF-e key linked to it in TGFNCT
              // is listed as an infNFe entry and counted in qNFe.
              List<DadosNota> notasDoCTe = getNotasPeloCTe(cabVO.asBigDecimal("NUNOTA"));
              if (!notasDoCTe.isEmpty()) {
                for (DadosNota dados : notasDoCTe) {
                  if (!StringUtils.isEmpty(dados.chaveNFe))
                  {
                    boolean isEmissaoNFeEmContingencia = isEmissaoNFeEmContingencia(dados.chaveNFe);
                    // A contingency key without a stored barcode gets one generated from the
                    // matching CabecalhoNota. A null NUNOTA raises CORE_E04588, and a
                    // CabecalhoNota that cannot be found is ignored, leaving segCodBarras as read
                    // from the query.
                    if ((isEmissaoNFeEmContingencia) && (StringUtils.isEmpty(dados.segCodBarras)))
                    {
                      if (dados.nuNota == null) {
                        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04588", new Exception("Não foi possível encontrar o Segundo código de barras para a Nota NFe com chave " + dados.chaveNFe + ". Verifique se o mesmo foi impresso no Danfe.")));
                      }
                      try
                      {
                        DynamicVO notaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", dados.nuNota);
                        dados.segCodBarras = DanfeUtils.gerarChaveContingencia(notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("VLRNOTA"), notaVO.asBigDecimal("BASEICMS"), notaVO.asBigDecimal("BASESUBSTIT"), notaVO.asTimestamp("DTNEG"), jdbcWrapper.getConnection());
                        
                        if (StringUtils.isEmpty(dados.segCodBarras)) {
                          throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04589", new Exception("Não foi possivel gerar o Segundo código de barras para a Nota NFe " + notaVO.asBigDecimal("NUNOTA") + ". Verifique se o mesmo foi impresso no Danfe.")));
                        }
                      }
                      catch (FinderException e) {}
                    }
                    Element infNFe = new Element("infNFe");
                    XMLUtils.addContentElement(infNFe, "chNFe", dados.chaveNFe);
                    // SegCodBarra is written for every contingency key, with the stored or
                    // generated value.
                    if (isEmissaoNFeEmContingencia) {
                      XMLUtils.addContentElement(infNFe, "SegCodBarra", dados.segCodBarras);
                    }
                    if ("S".equals(StringUtils.getNullAsEmpty(notaMDFEVO.asString("INDREENTREGA")))) {
                      XMLUtils.addContentElement(infNFe, "indReentrega", "1");
                    }
                    if (!manifestoVO.asBoolean("INDCARREGPOST"))
                    {
                      infMunDescarga.addContent(infNFe);
                      qntNFe++;
                    }
                  }
                }
              }
            }
            // For model 57, vCarga adds the linked note values in the same way as for model 8,
            // whether or not the issuer is CTe-global.
            for (DynamicVO buscaValorNotaVO : notaConheTransVO) {
              vCarga = vCarga.add(buscaValorNotaVO.asBigDecimal("VLRNOTA"));
            }
          }
          // Added for every document, including those skipped by INDCARREGPOST; a null column is
          // read as 0 by asDouble.
          somaTotalNotas += cabVO.asDouble("VLRNOTA");
          somaPesoBrutoOC += cabVO.asDouble("PESOBRUTO");
        }
        // When any 55 or 57 group exists, only the mapped groups go into infDoc, in HashMap
        // iteration order rather than document order. Otherwise the single starting group is used.
        if (mapInfMunDescarga.size() > 0) {
          for (Map.Entry<BigDecimal, Element> map : mapInfMunDescarga.entrySet()) {
            infDoc.addContent((Element)map.getValue());
          }
        } else {
          infDoc.addContent(infMunDescarga);
        }
        infMDFe.addContent(infDoc);
        // seg follows infDoc and comes before prodPred and tot, following the order in which
        // children are appended here.
        if (this.ehVersaoMDFe3) {
          addSeg(infMDFe, viagemVO, manifestoVO);
        }
        // prodPred is emitted only when at least one of TPCARGA, DESCPROD, EAN or NCM is filled.
        if ((StringUtils.isNotEmpty(manifestoVO.asString("TPCARGA"))) || (StringUtils.isNotEmpty(manifestoVO.asString("DESCPROD"))) || (StringUtils.isNotEmpty(manifestoVO.asString("EAN"))) || (StringUtils.isNotEmpty(manifestoVO.asString("NCM"))))
        {
          Element prodPred = addProdPred(manifestoVO);
          infMDFe.addContent(prodPred);
        }
        Element tot = new Element("tot");
        // CTe-global reference: qNFe counts the NF-e keys listed from the CTes, and vCarga is the
        // sum of the linked note values.
        if (ehEmissorCTeGlobalizado)
        {
          if (qntNFe > 0) {
            XMLUtils.addContentElement(tot, "qNFe", Integer.valueOf(qntNFe));
          }
          XMLUtils.addContentElement(tot, "vCarga", decFormat2Casas.format(vCarga));
        }
        else if ((57 == topVO.asInt("CODMODDOC")) || (8 == topVO.asInt("CODMODDOC")))
        {
          if (qntCTe > 0) {
            XMLUtils.addContentElement(tot, "qCTe", Integer.valueOf(qntCTe));
          }
          if (qntCT > 0) {
            XMLUtils.addContentElement(tot, "qCT", Integer.valueOf(qntCT));
          }
          XMLUtils.addContentElement(tot, "vCarga", decFormat2Casas.format(vCarga));
        }
        else
        {
          if (qntNFe > 0) {
            XMLUtils.addContentElement(tot, "qNFe", Integer.valueOf(qntNFe));
          }
          if (qtdNF > 0) {
            XMLUtils.addContentElement(tot, "qNF", Integer.valueOf(qtdNF));
          }
          XMLUtils.addContentElement(tot, "vCarga", decFormat2Casas.format(somaTotalNotas));
        }
        // Conhecimentos (57/8) e NF-e com peso bruto informado no manifesto usam unidade e peso totais do manifesto
        if ((57 == topVO.asInt("CODMODDOC")) || (8 == topVO.asInt("CODMODDOC")) || (("S".equals(manifestoVO.asString("USAPESOBRUTONFE"))) && (topVO.asInt("CODMODDOC") == 55)))
        {
          // Manifest totals are mandatory in this case: a blank UNMED, or a null or zero
          // PESOBRUTOTOT, raises CORE_E04594.
          if (("".equals(StringUtils.getNullAsEmpty(manifestoVO.asString("UNMED")))) || (manifestoVO.asBigDecimalOrZero("PESOBRUTOTOT").compareTo(BigDecimal.ZERO) == 0)) {
            throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04594", new Exception("Unidade de Medida e Peso Bruto Total não podem ficar em branco")));
          }
          XMLUtils.addContentElement(tot, "cUnid", manifestoVO.asString("UNMED"));
          XMLUtils.addContentElement(tot, "qCarga", decFormat4casas.format(manifestoVO.asBigDecimal("PESOBRUTOTOT")));
        }
        else
        {
          // Default unit "01" with the summed gross weight. A zero sum raises CORE_E04593 only
          // with the send flag; otherwise qCarga is simply left out.
          XMLUtils.addContentElement(tot, "cUnid", "01");
          if (somaPesoBrutoOC > 0.0D) {
            XMLUtils.addContentElement(tot, "qCarga", decFormat4casas.format(somaPesoBrutoOC));
          } else if (envioPeloSankhyaw) {
            throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04593", new Exception("Peso Bruto das notas deve ser maior que zero, verifique no Cabeçalho das notas do MDF-e.")));
          }
        }
        infMDFe.addContent(tot);
        if (this.ehVersaoMDFe3) {
          // lacres come after tot and only for version 3, followed by autXML and infRespTec.
          addLacre(infMDFe, manifestoVO);
        }
        addAutXmlCnpjANTT(infMDFe);
        gerarInfRespTec(infMDFe, viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));
        // Id is "MDFe" followed by the access key from ChaveMDFe.
        XMLUtils.setAttibuteValue(infMDFe, "Id", "MDFe" + chave.getChave());
        XMLUtils.setAttibuteValue(infMDFe, "versao", ComercialUtils.getVersaoMDFe(viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE")));
        mdfe.addContent(infMDFe);
        // The namespace is applied last so that it reaches every element appended above.
        XMLUtils.setNamespaceRecursively(mdfe, MDFeUtils.NAMESPACE_MDFE);
      }
      else
      {
        // Raised when the trip and manifest have no linked documents; nothing is built in that
        // case.
        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04586", new Exception("Nao foi possível localizar as Notas/Conhecimentos de Transporte do MDF-e.")));
      }
    }
    finally
    {
      // Closes the session opened at the start on success and on every error path.
      JdbcWrapper.closeSession(jdbcWrapper);
    }
    return mdfe;
  }
  
  /**
   * Saves the new emission moment into TGFMDFE for this trip and manifest, using a separate JDBC
   * session. This keeps the stored DHEMISS in step with the dhEmi written by gerar. Statement and
   * session are released in finally, even if the update fails.
   */
  private void atualizarDadosDhEmissao(DynamicVO manifestoVO, Timestamp dhEmiss)
    throws Exception
  {
    NativeSql updDhEmiss = null;
    JdbcWrapper jdbc = null;
    try
    {
      jdbc = this.dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      
      updDhEmiss = new NativeSql(jdbc);
      
      updDhEmiss.appendSql("UPDATE TGFMDFE SET DHEMISS = :DHEMISS WHERE NUVIAG = :NUVIAG AND SEQMDFE = :SEQMDFE");
      updDhEmiss.setNamedParameter("DHEMISS", dhEmiss);
      updDhEmiss.setNamedParameter("NUVIAG", manifestoVO.asBigDecimal("NUVIAG"));
      updDhEmiss.setNamedParameter("SEQMDFE", manifestoVO.asBigDecimal("SEQMDFE"));
      
      updDhEmiss.executeUpdate();
    }
    finally
    {
      NativeSql.releaseResources(updDhEmiss);
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  /**
   * Builds prodPred from manifest fields, adding each child only when its field is non-blank. The
   * description is cleaned of special characters, and infLotacao is added only when some location
   * data exists.
   */
  private Element addProdPred(DynamicVO manifestoVO)
    throws Exception
  {
    Element prodPred = new Element("prodPred");
    if (StringUtils.isNotEmpty(manifestoVO.asString("TPCARGA"))) {
      XMLUtils.addContentElement(prodPred, "tpCarga", manifestoVO.asString("TPCARGA"));
    }
    if (StringUtils.isNotEmpty(manifestoVO.asString("DESCPROD")))
    {
      String descrProd = NFeUtils.removeCaracteresEspeciais(manifestoVO.asString("DESCPROD"));
      XMLUtils.addContentElement(prodPred, "xProd", descrProd);
    }
    if (StringUtils.isNotEmpty(manifestoVO.asString("EAN"))) {
      XMLUtils.addContentElement(prodPred, "cEAN", manifestoVO.asString("EAN"));
    }
    if (StringUtils.isNotEmpty(manifestoVO.asString("NCM"))) {
      XMLUtils.addContentElement(prodPred, "NCM", manifestoVO.asString("NCM"));
    }
    // infLotacao appears only when a loading or unloading CEP is filled or one of the four
    // coordinates is above zero. For each side a CEP wins over coordinates. For example, an empty
    // CEPCAR with LATCAR 1.5 and LONGCAR 0 gives latitude "1.500000" and longitude "0.000000".
    if ((StringUtils.isNotEmpty(manifestoVO.asString("CEPCAR"))) || (StringUtils.isNotEmpty(manifestoVO.asString("CEPDESCAR"))) || (manifestoVO.asDouble("LATCAR") > 0.0D) || (manifestoVO.asDouble("LONGCAR") > 0.0D) || (manifestoVO.asDouble("LATDESCAR") > 0.0D) || (manifestoVO.asDouble("LONDESGCAR") > 0.0D))
    {
      Element infLotacao = new Element("infLotacao");
      if ((StringUtils.isNotEmpty(manifestoVO.asString("CEPCAR"))) || (manifestoVO.asDouble("LATCAR") > 0.0D) || (manifestoVO.asDouble("LONGCAR") > 0.0D))
      {
        Element infLocalCarrega = new Element("infLocalCarrega");
        if (StringUtils.isNotEmpty(manifestoVO.asString("CEPCAR"))) {
          XMLUtils.addContentElement(infLocalCarrega, "CEP", manifestoVO.asString("CEPCAR"));
        } else {
          XMLUtils.addContentElement(infLocalCarrega, "latitude", decFormat6casas.format(manifestoVO.asDouble("LATCAR")));
          XMLUtils.addContentElement(infLocalCarrega, "longitude", decFormat6casas.format(manifestoVO.asDouble("LONGCAR")));
        }
        infLotacao.addContent(infLocalCarrega);
      }
      if ((StringUtils.isNotEmpty(manifestoVO.asString("CEPDESCAR"))) || (manifestoVO.asDouble("LATDESCAR") > 0.0D) || (manifestoVO.asDouble("LONDESGCAR") > 0.0D))
      {
        Element infLocalDescarrega = new Element("infLocalDescarrega");
        if (StringUtils.isNotEmpty(manifestoVO.asString("CEPDESCAR"))) {
          XMLUtils.addContentElement(infLocalDescarrega, "CEP", manifestoVO.asString("CEPDESCAR"));
        } else {
          XMLUtils.addContentElement(infLocalDescarrega, "latitude", decFormat6casas.format(manifestoVO.asDouble("LATDESCAR")));
          XMLUtils.addContentElement(infLocalDescarrega, "longitude", decFormat6casas.format(manifestoVO.asDouble("LONDESGCAR")));
        }
        infLotacao.addContent(infLocalDescarrega);
      }
      prodPred.addContent(infLotacao);
    }
    return prodPred;
  }
  
  /**
   * Adds one autXML entry carrying the configured CNPJ. A blank or missing parameter adds nothing.
   */
  private void addAutXmlCnpjANTT(Element infMDFe)
    throws Exception
  {
    String cnpjAntt = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.cte.mdfe.cnpjantt"));
    if (cnpjAntt != null)
    {
      Element cpnjAnttInfo = new Element("autXML");
      XMLUtils.addContentElement(cpnjAnttInfo, "CNPJ", cnpjAntt);
      infMDFe.addContent(cpnjAnttInfo);
    }
  }
  
  /**
   * Adds the fixed technical-responsible block once the current time reaches the technical-note
   * start date returned for the issuing UF. Before that moment nothing is added.
   */
  private void gerarInfRespTec(Element infMDFe, String uf)
  {
    Timestamp dataInicio = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.nota.tecnica.mdfe.02.2018", uf, DATA_NT_02_2018_MDFE);
    if (System.currentTimeMillis() >= dataInicio.getTime())
    {
      Element infRespTec = new Element("infRespTec");
      XMLUtils.addContentElement(infRespTec, "CNPJ", "26314062000161");
      XMLUtils.addContentElement(infRespTec, "xContato", "Contato Exemplo");
      XMLUtils.addContentElement(infRespTec, "email", "contato@empresa.example");
      XMLUtils.addContentElement(infRespTec, "fone", "0000000000");
      infMDFe.addContent(infRespTec);
    }
  }
  
  /**
   * Builds rodo in its own JDBC session: version 3 information or RNTRC, then the traction vehicle
   * with owner and drivers, then up to three trailers.
   */
  private void modalRodoviario(DynamicVO viagemVO, DynamicVO manifestoVO, DynamicVO parcVeiVO, Element infModal)
    throws Exception
  {
    JdbcWrapper jdbcWrapper = null;
    try
    {
      jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      
      // The vehicle is loaded again here, separately from gerar's copy.
      DynamicVO veicTracaoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", Integer.valueOf(viagemVO.asInt("CODVEIPRIN")));
      boolean ehVeiculoProprio = "S".equals(veicTracaoVO.asString("PROPRIO"));
      // For non-own vehicles the owner is reloaded, preferring CODPARCPROPANTT over CODPARC. This
      // replaces the partner passed in by gerar.
      if (!ehVeiculoProprio) {
        if (!BigDecimalUtil.isEmpty(veicTracaoVO.asBigDecimal("CODPARCPROPANTT"))) {
          parcVeiVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veicTracaoVO.asBigDecimal("CODPARCPROPANTT"));
        } else {
          parcVeiVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veicTracaoVO.asBigDecimal("CODPARC"));
        }
      }
      Element rodo = new Element("rodo");
      // Version 3 delegates to addInfANTT. Older versions write RNTRC directly, but only for own
      // vehicles with a company RNTRC and the RNTRC own-fleet parameter on.
      if (this.ehVersaoMDFe3) {
        addInfANTT(rodo, viagemVO, manifestoVO, veicTracaoVO);
      } else if (("S".equals(veicTracaoVO.asString("PROPRIO"))) && (StringUtils.isNotEmpty(viagemVO.asString("Empresa.RNTRC"))) && (MGECoreParameter.getParameterAsBoolean("com.enviar.rntrc.frota.propria"))) {
        XMLUtils.addContentElement(rodo, "RNTRC", viagemVO.asString("Empresa.RNTRC"));
      }
      Element veicTracao = new Element("veicTracao");
      if (veicTracaoVO.asBigDecimal("CODVEICULO") != null) {
        XMLUtils.addContentElement(veicTracao, "cInt", veicTracaoVO.asBigDecimal("CODVEICULO"));
      }
      if (veicTracaoVO.asString("PLACA") != null) {
        XMLUtils.addContentElement(veicTracao, "placa", veicTracaoVO.asString("PLACA").toUpperCase());
      }
      if (veicTracaoVO.asString("RENAVAM") != null) {
        XMLUtils.addContentElement(veicTracao, "RENAVAM", veicTracaoVO.asString("RENAVAM"));
      }
      // A null TARA stops generation with CORE_E04595, naming the vehicle code (0 when that code
      // is null).
      if (veicTracaoVO.asBigDecimal("TARA") == null) {
        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04595", new Exception("Preencha a 'Tara' do veículo Código: " + veicTracaoVO.asBigDecimalOrZero("CODVEICULO").toString())));
      }
      XMLUtils.addContentElement(veicTracao, "tara", decFormat0Casas.format(veicTracaoVO.asBigDecimal("TARA")));
      if (veicTracaoVO.asBigDecimal("PESOMAX") != null) {
        XMLUtils.addContentElement(veicTracao, "capKG", decFormat0Casas.format(veicTracaoVO.asBigDecimal("PESOMAX")));
      }
      if (veicTracaoVO.asBigDecimal("M3MAX") != null) {
        XMLUtils.addContentElement(veicTracao, "capM3", decFormat0Casas.format(veicTracaoVO.asBigDecimal("M3MAX")));
      }
      // prop is written only for a non-own vehicle whose owner partner was loaded. Person type "F"
      // gives CPF; any other type gives CNPJ.
      if (parcVeiVO != null)
      {
        Element prop = new Element("prop");
        if (!ehVeiculoProprio)
        {
          if ("F".equals(parcVeiVO.asString("TIPPESSOA"))) {
            XMLUtils.addContentElement(prop, "CPF", parcVeiVO.asString("CGC_CPF"));
          } else {
            XMLUtils.addContentElement(prop, "CNPJ", parcVeiVO.asString("CGC_CPF"));
          }
          if (veicTracaoVO.asString("ANTT") != null) {
            XMLUtils.addContentElement(prop, "RNTRC", veicTracaoVO.asString("ANTT"));
          }
          if (parcVeiVO.asString("RAZAOSOCIAL") != null) {
            XMLUtils.addContentElement(prop, "xNome", parcVeiVO.asString("RAZAOSOCIAL"));
          }
          if (parcVeiVO.asString("IDENTINSCESTAD") != null) {
            XMLUtils.addContentElement(prop, "IE", parcVeiVO.asString("IDENTINSCESTAD"));
          }
          if (parcVeiVO.asString("Cidade.UnidadeFederativa.UF") != null) {
            XMLUtils.addContentElement(prop, "UF", parcVeiVO.asString("Cidade.UnidadeFederativa.UF"));
          }
          if (veicTracaoVO.asString("TIPOPROP") != null) {
            XMLUtils.addContentElement(prop, "tpProp", veicTracaoVO.asString("TIPOPROP"));
          }
          veicTracao.addContent(prop);
        }
      }
      // Drivers are looked up by trip only, so every manifest of the trip lists the same condutor
      // entries.
      Collection<DynamicVO> motoristasVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MotoristaMDF", "this.NUVIAG = ?", new Object[] { viagemVO.asBigDecimal("NUVIAG") }));
      if (!motoristasVO.isEmpty()) {
        for (DynamicVO motoristaVO : motoristasVO)
        {
          DynamicVO parcMotorisVO = motoristaVO.asDymamicVO("Motorista");
          Element condutor = new Element("condutor");
          if (parcMotorisVO.asString("NOMEPARC") != null) {
            XMLUtils.addContentElement(condutor, "xNome", parcMotorisVO.asString("NOMEPARC"));
          }
          if (parcMotorisVO.asString("CGC_CPF") != null) {
            XMLUtils.addContentElement(condutor, "CPF", parcMotorisVO.asString("CGC_CPF"));
          }
          veicTracao.addContent(condutor);
        }
      }
      // A null TIPOROD is omitted, and "00" is rejected with CORE_E05972 using a message from the
      // class's resource bundle.
      String tpRod = veicTracaoVO.asString("TIPOROD");
      if (tpRod != null) {
        if ("00".equals(tpRod)) {
          throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E05972", new Exception(I18nServerSideBundle.getString("tpRodDiferenteDeZero", GeradorXmlMDFe.class))));
        }
        XMLUtils.addContentElement(veicTracao, "tpRod", tpRod);
      }
      if (veicTracaoVO.asString("TIPOCAR") != null) {
        XMLUtils.addContentElement(veicTracao, "tpCar", veicTracaoVO.asString("TIPOCAR"));
      }
      if (veicTracaoVO.asString("Cidade.UnidadeFederativa.UF") != null) {
        XMLUtils.addContentElement(veicTracao, "UF", veicTracaoVO.asString("Cidade.UnidadeFederativa.UF"));
      }
      rodo.addContent(veicTracao);
      
      // Trailer codes are collected in the order REB1, REB2, REB3, skipping nulls, and each
      // becomes a veicReboque in that order.
      Collection<BigDecimal> veiReboques = new ArrayList<>();
      if (viagemVO.asBigDecimal("CODVEIREB1") != null) {
        veiReboques.add(viagemVO.asBigDecimal("CODVEIREB1"));
      }
      if (viagemVO.asBigDecimal("CODVEIREB2") != null) {
        veiReboques.add(viagemVO.asBigDecimal("CODVEIREB2"));
      }
      if (viagemVO.asBigDecimal("CODVEIREB3") != null) {
        veiReboques.add(viagemVO.asBigDecimal("CODVEIREB3"));
      }
      for (BigDecimal veiReboque : veiReboques)
      {
        Element veicReboque = new Element("veicReboque");
        DynamicVO veicReboqueVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", veiReboque);
        DynamicVO parcVeiReboqVO = null;
        // A trailer's owner is loaded only when PROPRIO is exactly "N"; any other value, null
        // included, leaves prop out.
        if ("N".equals(veicReboqueVO.asString("PROPRIO"))) {
          parcVeiReboqVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veicReboqueVO.asBigDecimal("CODPARC"));
        }
        if (veicReboqueVO.asBigDecimal("CODVEICULO") != null) {
          XMLUtils.addContentElement(veicReboque, "cInt", decFormat0Casas.format(veicReboqueVO.asBigDecimal("CODVEICULO")));
        }
        if (veicReboqueVO.asString("PLACA") != null) {
          XMLUtils.addContentElement(veicReboque, "placa", veicReboqueVO.asString("PLACA").toUpperCase());
        }
        if (veicReboqueVO.asString("RENAVAM") != null) {
          XMLUtils.addContentElement(veicReboque, "RENAVAM", veicReboqueVO.asString("RENAVAM"));
        }
        if (veicReboqueVO.asBigDecimal("TARA") != null) {
          XMLUtils.addContentElement(veicReboque, "tara", decFormat0Casas.format(veicReboqueVO.asBigDecimal("TARA")));
        }
        if (veicReboqueVO.asBigDecimal("PESOMAX") != null) {
          XMLUtils.addContentElement(veicReboque, "capKG", decFormat0Casas.format(veicReboqueVO.asBigDecimal("PESOMAX")));
        }
        if (veicReboqueVO.asBigDecimal("M3MAX") != null) {
          XMLUtils.addContentElement(veicReboque, "capM3", decFormat0Casas.format(veicReboqueVO.asBigDecimal("M3MAX")));
        }
        if (parcVeiReboqVO != null)
        {
          Element propReb = new Element("prop");
          if ("N".equals(veicReboqueVO.asString("PROPRIO")))
          {
            if ("F".equals(parcVeiReboqVO.asString("TIPPESSOA"))) {
              XMLUtils.addContentElement(propReb, "CPF", parcVeiReboqVO.asString("CGC_CPF"));
            } else {
              XMLUtils.addContentElement(propReb, "CNPJ", parcVeiReboqVO.asString("CGC_CPF"));
            }
            if (veicReboqueVO.asString("ANTT") != null) {
              XMLUtils.addContentElement(propReb, "RNTRC", veicReboqueVO.asString("ANTT"));
            }
            if (parcVeiReboqVO.asString("RAZAOSOCIAL") != null) {
              XMLUtils.addContentElement(propReb, "xNome", parcVeiReboqVO.asString("RAZAOSOCIAL"));
            }
            if (parcVeiReboqVO.asString("IDENTINSCESTAD") != null) {
              XMLUtils.addContentElement(propReb, "IE", parcVeiReboqVO.asString("IDENTINSCESTAD"));
            }
            if (parcVeiReboqVO.asString("Cidade.UnidadeFederativa.UF") != null) {
              XMLUtils.addContentElement(propReb, "UF", parcVeiReboqVO.asString("Cidade.UnidadeFederativa.UF"));
            }
            if (veicReboqueVO.asString("TIPOPROP") != null) {
              XMLUtils.addContentElement(propReb, "tpProp", veicReboqueVO.asString("TIPOPROP"));
            }
            veicReboque.addContent(propReb);
          }
        }
        if (veicTracaoVO.asString("TIPOCAR") != null) {
          XMLUtils.addContentElement(veicReboque, "tpCar", veicReboqueVO.asString("TIPOCAR"));
        }
        if (veicTracaoVO.asString("Cidade.UnidadeFederativa.UF") != null) {
          XMLUtils.addContentElement(veicReboque, "UF", veicReboqueVO.asString("Cidade.UnidadeFederativa.UF"));
        }
        rodo.addContent(veicReboque);
      }
      infModal.addContent(rodo);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbcWrapper);
    }
  }
  
  /**
   * Builds aquav from the manifest and the main vehicle. Vessel type, code and name and the
   * embarkation and destination ports are required, and each missing one raises a registered
   * error. The terminal, convoy and empty-unit lists follow in that order.
   */
  private void modalAquaviario(DynamicVO viagemVO, DynamicVO manifestoVO, DynamicVO veicTracaoVO, DynamicVO cabecalhoNotaVO, Element infModal)
    throws Exception
  {
    BigDecimal seqMDFE = manifestoVO.asBigDecimal("SEQMDFE");
    BigDecimal numViag = manifestoVO.asBigDecimal("NUVIAG");
    veicTracaoVO.asBigDecimal("CODVEICULO");
    Element aquav = new Element("aquav");
    // irin is written as stored, without a presence check.
    XMLUtils.addContentElement(aquav, "irin", manifestoVO.asString("IRINNAVIO"));
    if (BigDecimalUtil.isEmpty(veicTracaoVO.asBigDecimal("TIPOEMBARCACAO"))) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04596", new Exception("O campo Tipo Embarcação deve ser preenchido para o MDF-e Aquaviário")));
    }
    XMLUtils.addContentElement(aquav, "tpEmb", veicTracaoVO.asBigDecimal("TIPOEMBARCACAO"));
    if (StringUtils.isEmpty(veicTracaoVO.asString("CODEMBARCACAO"))) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04597", new Exception("O campo Cód. Embarcação deve ser preenchido para o MDF-e Aquaviário")));
    }
    XMLUtils.addContentElement(aquav, "cEmbar", veicTracaoVO.asString("CODEMBARCACAO"));
    if (StringUtils.isEmpty(veicTracaoVO.asString("NOMEEMBARCACAO"))) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04598", new Exception("O campo Nome Embarcação deve ser preenchido para o MDF-e Aquaviário")));
    }
    XMLUtils.addContentElement(aquav, "xEmbar", veicTracaoVO.asString("NOMEEMBARCACAO"));
    XMLUtils.addContentElement(aquav, "nViag", viagemVO.asBigDecimal("NUVIAG"));
    if (StringUtils.isEmpty(manifestoVO.asString("CODPORTOEMBARQUE"))) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04599", new Exception("O campo Cód. Porto Embarcação deve ser preenchido para o MDF-e Aquaviário")));
    }
    XMLUtils.addContentElement(aquav, "cPrtEmb", manifestoVO.asString("CODPORTOEMBARQUE"));
    if (StringUtils.isEmpty(manifestoVO.asString("CODPORTODESTINO"))) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04596", new Exception("O campo Tipo Embarcação deve ser preenchido para o MDF-e Aquaviário")));
    }
    XMLUtils.addContentElement(aquav, "cPrtDest", manifestoVO.asString("CODPORTODESTINO"));
    // With the parameter off, prtTrans is always written; with it on, only when the transshipment
    // port code is non-blank.
    if (!this.paramGerTagPrtTransSoQuandoExisteCod)
    {
      XMLUtils.addContentElement(aquav, "prtTrans", manifestoVO.asString("CODPORTOTRANSBORDO"));
    }
    else if (StringUtils.getEmptyAsNull(manifestoVO.asString("CODPORTOTRANSBORDO")) != null)
    {
      XMLUtils.addContentElement(aquav, "prtTrans", manifestoVO.asString("CODPORTOTRANSBORDO"));
    }
    XMLUtils.addContentElement(aquav, "tpNav", manifestoVO.asBigDecimal("TIPONAVEGACAO"));
    
    addInfTermCarreg(aquav, seqMDFE, numViag, manifestoVO);
    addInfTermDescarreg(aquav, seqMDFE, numViag, manifestoVO);
    addInfEmbComb(aquav, seqMDFE, numViag, manifestoVO);
    addInfUnidCargaVazia(aquav, seqMDFE, numViag, manifestoVO);
    addInfUnidTranspVazia(aquav, seqMDFE, numViag, manifestoVO);
    infModal.addContent(aquav);
  }
  
  /**
   * Adds one infTermCarreg for each loading terminal row matching the manifest's NUVIAG and
   * SEQMDFE.
   */
  private void addInfTermCarreg(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderTermCarreg = new FinderWrapper("TerminaisCarregamento", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    
    finderTermCarreg.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> codTermCarreg = this.dwfEntityFacade.findByDynamicFinderAsVO(finderTermCarreg);
    for (DynamicVO codTermCarregVO : codTermCarreg)
    {
      Element termcar = new Element("infTermCarreg");
      XMLUtils.addContentElement(termcar, "cTermCarreg", codTermCarregVO.asString("CODTERMCARREG"));
      XMLUtils.addContentElement(termcar, "xTermCarreg", codTermCarregVO.asString("NOMETERMCARREG"));
      aquav.addContent(termcar);
    }
  }
  
  /**
   * Adds one infTermDescarreg for each unloading terminal row of the manifest.
   */
  private void addInfTermDescarreg(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderTermDescarreg = new FinderWrapper("TerminaisDescarregamento", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    
    finderTermDescarreg.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> codTermDescarreg = this.dwfEntityFacade.findByDynamicFinderAsVO(finderTermDescarreg);
    for (DynamicVO codTermDescarregVO : codTermDescarreg)
    {
      Element termdes = new Element("infTermDescarreg");
      XMLUtils.addContentElement(termdes, "cTermDescarreg", codTermDescarregVO.asString("CODTERMDESC"));
      XMLUtils.addContentElement(termdes, "xTermDescarreg", codTermDescarregVO.asString("NOMETERMDESC"));
      aquav.addContent(termdes);
    }
  }
  
  /**
   * Adds one infEmbComb for each convoy vessel, reading code and name through the Veiculo
   * relation. The name is trimmed before it is written.
   */
  private void addInfEmbComb(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderEmbComboio = new FinderWrapper("EmbarcacoesComboio", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    
    finderEmbComboio.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> codEmbComboio = this.dwfEntityFacade.findByDynamicFinderAsVO(finderEmbComboio);
    for (DynamicVO codEmbComboioVO : codEmbComboio)
    {
      Element embComb = new Element("infEmbComb");
      XMLUtils.addContentElement(embComb, "cEmbComb", codEmbComboioVO.asString("Veiculo.CODEMBARCACAO"));
      XMLUtils.addContentElement(embComb, "xBalsa", StringUtils.trim(codEmbComboioVO.asString("Veiculo.NOMEEMBARCACAO")));
      aquav.addContent(embComb);
    }
  }
  
  /**
   * Adds one infUnidCargaVazia for each empty cargo unit row of the manifest, with its id and
   * type.
   */
  private void addInfUnidCargaVazia(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderUnidCargaVazia = new FinderWrapper("UnidadesCargaVazia", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    
    finderUnidCargaVazia.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> codUnidCargaVazia = this.dwfEntityFacade.findByDynamicFinderAsVO(finderUnidCargaVazia);
    for (DynamicVO codUnidCargaVaziaVO : codUnidCargaVazia)
    {
      Element unidCV = new Element("infUnidCargaVazia");
      XMLUtils.addContentElement(unidCV, "idUnidCargaVazia", codUnidCargaVaziaVO.asString("IDUNIDCARGAVAZIA"));
      XMLUtils.addContentElement(unidCV, "tpUnidCargaVazia", codUnidCargaVaziaVO.asBigDecimal("TIPOUNICARGAVAZIA"));
      aquav.addContent(unidCV);
    }
  }
  
  /**
   * Adds one infUnidTranspVazia for each empty transport unit row of the manifest, with its id and
   * type.
   */
  private void addInfUnidTranspVazia(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderUnidTranspVazia = new FinderWrapper("UnidadesTransporteVazia", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    
    finderUnidTranspVazia.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> codTranspVazia = this.dwfEntityFacade.findByDynamicFinderAsVO(finderUnidTranspVazia);
    for (DynamicVO codTranspVaziaVO : codTranspVazia)
    {
      Element unidTV = new Element("infUnidTranspVazia");
      XMLUtils.addContentElement(unidTV, "idUnidTranspVazia", codTranspVaziaVO.asString("IDUNIDTRANSVAZIA"));
      XMLUtils.addContentElement(unidTV, "tpUnidTranspVazia", codTranspVaziaVO.asBigDecimal("TIPOUNITRANSVAZIA"));
      aquav.addContent(unidTV);
    }
  }
  
  /**
   * Works out the start UF of one document. Documents of model 57 or 8 take the manifest's origin
   * UF when the manifest has one; otherwise the rules are tried in order: model 57, model 8, then
   * movement type. The result can stay null, for example for a model 57 document whose stored XML
   * is null.
   */
  private String getUFIni(DynamicVO cabVO, DynamicVO viagemVO, DynamicVO manifestoVO, boolean viagemContemDocTerceiro)
    throws Exception
  {
    int codModDoc = cabVO.asInt("TipoOperacao.CODMODDOC");
    String uf = null;
    if (((57 == codModDoc) || (8 == codModDoc)) && (manifestoVO.asDymamicVO("UnidadeFederativaOrigem") != null))
    {
      uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");
    }
    else
    {
      DynamicVO unidadeFederativaVO;
      if (57 == codModDoc)
      {
        // A UF de início é lida do XML do CT-e
        try
        {
          // Any failure while loading or parsing the stored CT-e XML, including a missing row or a
          // missing node, becomes CORE_E04601.
          DynamicVO arquivoCTeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe", new Object[] { cabVO.asBigDecimal("NUNOTA") });
          if (arquivoCTeVO.asClob("XML") != null)
          {
            char[] config = arquivoCTeVO.asClob("XML");
            Document doc = XMLUtils.buildDocumentFromString(new String(config));
            Element rootElem = doc.getRootElement();
            Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//infCte");
            Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement, ".//ide");
            uf = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//UFIni").getText());
          }
        }
        catch (Exception e)
        {
          throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04601", new Exception("Nao foi possivel buscar a UFIni no XML do CT-e.")));
        }
      }
      else if (8 == codModDoc)
      {
        // Model 8: the receiving city (CODCIDRECEB) in the partner complement gives the UF.
        // Without it a sender partner is required, otherwise CORE_E04600 is raised, and the
        // sender's city UF is used.
        unidadeFederativaVO = null;
        DynamicVO complementoParcVO = null;
        try
        {
          complementoParcVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });
        }
        catch (FinderException e) {}
        if ((complementoParcVO != null) && (complementoParcVO.asBigDecimal("CODCIDRECEB") != null))
        {
          unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");
        }
        else
        {
          if (cabVO.asBigDecimal("CODPARCREMETENTE") == null) {
            throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04600", new Exception("O \"Cód. Cidade Recebimento\" do parceiro ou o \"Parceiro Remetente\" da nota devem ser informados.")));
          }
          DynamicVO parceiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.asBigDecimal("CODPARCREMETENTE") });
          
          unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
        }
        uf = unidadeFederativaVO.asString("UF");
      }
      else if ((viagemContemDocTerceiro) || ("D".equals(cabVO.asString("TIPMOV"))) || (((cabVO.asLong("CODPARCREMETENTE") > 0L) || (this.paramConsUfColetaQuandoMovCompra)) && ("C".equals(cabVO.asString("TIPMOV")))))
      {
        // Third-party documents, returns ("D"), and purchases ("C") with a sender or with the
        // purchase parameter start from the manifest's origin UF. A sender on a D or C movement
        // then overrides that with the sender's UF.
        if (manifestoVO.asString("UnidadeFederativaOrigem.UF") != null) {
          uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");
        }
        if ((cabVO.asLong("CODPARCREMETENTE") > 0L) && (("D".equals(cabVO.asString("TIPMOV"))) || ("C".equals(cabVO.asString("TIPMOV")))))
        {
          unidadeFederativaVO = null;
          DynamicVO parceiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.asBigDecimal("CODPARCREMETENTE") });
          
          unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
          uf = unidadeFederativaVO.asString("UF");
        }
        // With both location parameters on, the value is recomputed. Third-party purchases take
        // the sender's UF when there is a sender, else the manifest origin; all other cases in
        // this branch take the manifest origin. For example, a return with a sender ends with the
        // manifest origin, not the sender's UF.
        if ((this.paramConsUfColetaQuandoMovCompra) && (this.paramUfColDescManual)) {
          if ((viagemContemDocTerceiro) && ("C".equals(cabVO.asString("TIPMOV"))))
          {
            if (cabVO.asLong("CODPARCREMETENTE") > 0L)
            {
              unidadeFederativaVO = null;
              DynamicVO parceiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.asBigDecimal("CODPARCREMETENTE") });
              
              unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
              uf = unidadeFederativaVO.asString("UF");
            }
            else
            {
              uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");
            }
          }
          else {
            uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");
          }
        }
      }
      else if (!this.paramUfColDescManual) {
        // Remaining movements: without manual locations the company UF is used. With manual
        // locations, sales ("V") use the manifest origin and everything else uses the company UF,
        // so a sale gives the manifest origin whichever way the purchase parameter is set.
        uf = viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
      } else if ((this.paramConsUfColetaQuandoMovCompra) && ("V".equals(cabVO.asString("TIPMOV"))) && (!viagemContemDocTerceiro)) {
        uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");
      } else if ((!this.paramConsUfColetaQuandoMovCompra) && ("V".equals(cabVO.asString("TIPMOV")))) {
        uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");
      } else {
        uf = viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
      }
    }
    return uf;
  }
  
  /**
   * Returns the end UF from the first rule that matches. Manual locations with the purchase
   * parameter on a non-third-party sale use the manifest UF. The priority parameter on third-party
   * trips uses the manifest UF. An unloading partner on a note whose partner UF is "EX" uses that
   * partner's UF. Third-party trips or returns use the company UF. Otherwise the manifest UF is
   * used, or null.
   */
  private String getUFFim(DynamicVO cabVO, DynamicVO viagemVO, DynamicVO manifestoVO, boolean viagemContemDocTerceiro)
    throws Exception
  {
    if ((this.paramConsUfColetaQuandoMovCompra) && (this.paramUfColDescManual) && (!viagemContemDocTerceiro) && ("V".equals(cabVO.asString("TIPMOV")))) {
      return manifestoVO.asString("UnidadeFederativa.UF");
    }
    if ((this.paramPriorizaUfFimInformadaEmUfDescarregamentoNoManifesto) && (viagemContemDocTerceiro) && (manifestoVO != null)) {
      return manifestoVO.asString("UnidadeFederativa.UF");
    }
    if ((cabVO.asLong("CODPARCDESCARGAMDFE") > 0L) && ("EX".equalsIgnoreCase(cabVO.asString("Parceiro.Cidade.UnidadeFederativa.UF")))) {
      return cabVO.asString("ParceiroDescargaMdfe.Cidade.UnidadeFederativa.UF");
    }
    if ((viagemContemDocTerceiro) || ("D".equals(cabVO.asString("TIPMOV")))) {
      return viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
    }
    if (manifestoVO.asString("UnidadeFederativa.UF") != null) {
      return manifestoVO.asString("UnidadeFederativa.UF");
    }
    return null;
  }
  
  /**
   * Overload without a manifest. The manual sale branch that reads the manifest's initial city is
   * then skipped.
   */
  public DadosMunicipioCarregamento getMunicipioCarregamento(DynamicVO cabVO, DynamicVO viagemVO, boolean viagemContemDocTerceiro)
    throws Exception
  {
    return getMunicipioCarregamento(cabVO, viagemVO, null, viagemContemDocTerceiro);
  }
  
  /**
   * Returns the loading municipality code and name as strings. Model 57 reads cMunIni and xMunIni
   * from the stored CT-e XML. When that yields nothing, or manual locations are on, company,
   * manifest or partner cities are used instead. A result without a code raises CORE_E05731, so
   * callers never receive an empty code.
   */
  public DadosMunicipioCarregamento getMunicipioCarregamento(DynamicVO cabVO, DynamicVO viagemVO, DynamicVO manifestoVO, boolean viagemContemDocTerceiro)
    throws Exception
  {
    DadosMunicipioCarregamento municipio = new DadosMunicipioCarregamento();
    int codModDoc = cabVO.asInt("TipoOperacao.CODMODDOC");
    String cMunCarrega = null;
    String xMunCarrega = null;
    if (57 == codModDoc) {
      try
      {
        DynamicVO arquivoCTeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe", new Object[] { cabVO.asBigDecimal("NUNOTA") });
        if (arquivoCTeVO.asClob("XML") != null)
        {
          char[] config = arquivoCTeVO.asClob("XML");
          Document doc = XMLUtils.buildDocumentFromString(new String(config));
          Element rootElem = doc.getRootElement();
          Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//infCte");
          Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement, ".//ide");
          cMunCarrega = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//cMunIni").getText());
          xMunCarrega = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//xMunIni").getText());
        }
      }
      catch (Exception e)
      {
        // Any failure reading the CT-e XML, including a missing ArquivoCTe row, becomes
        // CORE_E04602.
        throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E04602", new Exception("Nao foi possivel buscar a cMunIni ou o xMunIni no XML do CT-e.")));
      }
    }
    // With manual locations on, values read from the CT-e XML can be replaced by the rules below.
    if ((cMunCarrega == null) || (this.paramUfColDescManual)) {
      // Own-origin case: not third-party, not a return, and not a purchase with a sender. A sale
      // with a manifest and manual locations uses the manifest's initial city; otherwise the
      // company city is used when it has a fiscal code.
      if ((!viagemContemDocTerceiro) && (!"D".equals(cabVO.asString("TIPMOV"))) && ((cabVO.asLong("CODPARCREMETENTE") <= 0L) || (!"C".equals(cabVO.asString("TIPMOV")))))
      {
        if ((manifestoVO != null) && (this.paramUfColDescManual) && ("V".equals(cabVO.asString("TIPMOV"))))
        {
          cMunCarrega = String.valueOf(manifestoVO.asBigDecimal("CidadeMunicipioInicial.CODMUNFIS"));
          xMunCarrega = NFeUtils.removeCaracteresEspeciais(manifestoVO.asString("CidadeMunicipioInicial.NOMECID"));
        }
        else if (viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") != null)
        {
          cMunCarrega = String.valueOf(viagemVO.asLong("Empresa.Cidade.CODMUNFIS"));
          xMunCarrega = NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.Cidade.NOMECID"));
        }
      }
      else
      {
        DynamicVO parcRemetNotaVO;
        // Otherwise the note partner's city is the base value, and a sender on a D or C movement
        // then overrides it.
        if (cabVO.asBigDecimal("Parceiro.Cidade.CODMUNFIS") != null)
        {
          cMunCarrega = String.valueOf(cabVO.asLong("Parceiro.Cidade.CODMUNFIS"));
          xMunCarrega = NFeUtils.removeCaracteresEspeciais(cabVO.asString("Parceiro.Cidade.NOMECID"));
        }
        if ((cabVO.asLong("CODPARCREMETENTE") > 0L) && (("D".equals(cabVO.asString("TIPMOV"))) || ("C".equals(cabVO.asString("TIPMOV")))))
        {
          DynamicVO complementoParcRemetVO = null;
          try
          {
            complementoParcRemetVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.asBigDecimal("CODPARCREMETENTE") });
          }
          catch (FinderException e) {}
          // With both parameters on and a third-party trip, the note's sender relation gives the
          // city. Otherwise the sender's Parceiro row, if found, is resolved through Cidade by its
          // CODCID, with the sender relation as the last fallback.
          if ((this.paramConsUfColetaQuandoMovCompra) && (this.paramUfColDescManual) && (viagemContemDocTerceiro))
          {
            parcRemetNotaVO = cabVO.asDymamicVO("ParceiroRemetente");
            
            cMunCarrega = String.valueOf(parcRemetNotaVO.asBigDecimal("Cidade.CODMUNFIS"));
            xMunCarrega = NFeUtils.removeCaracteresEspeciais(parcRemetNotaVO.asString("Cidade.NOMECID"));
          }
          else if (complementoParcRemetVO != null)
          {
            DynamicVO cidOrigemParcRemetVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", complementoParcRemetVO.asBigDecimal("CODCID"));
            
            cMunCarrega = String.valueOf(cidOrigemParcRemetVO.asBigDecimal("CODMUNFIS"));
            xMunCarrega = NFeUtils.removeCaracteresEspeciais(cidOrigemParcRemetVO.asString("NOMECID"));
          }
          else
          {
            parcRemetNotaVO = cabVO.asDymamicVO("ParceiroRemetente");
            
            cMunCarrega = String.valueOf(parcRemetNotaVO.asBigDecimal("Cidade.CODMUNFIS"));
            xMunCarrega = NFeUtils.removeCaracteresEspeciais(parcRemetNotaVO.asString("Cidade.NOMECID"));
          }
        }
      }
    }
    // An empty code raises CORE_E05731, and String.valueOf on a null code yields "null". The name
    // may stay null even when a code exists.
    if (StringUtils.isEmpty(cMunCarrega)) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E05731", new Exception("Nao foi possivel encontrar o Mun. domicílio fiscal, verifique os cadastros de Empresa e Parceiro.")));
    }
    municipio.codigo = cMunCarrega;
    municipio.nome = xMunCarrega;
    return municipio;
  }
  
  /**
   * Chooses the unloading city of a model 55 document, records its CODCID as the key's closing
   * city, and returns the group for its fiscal code, creating and registering the group on first
   * use. Rules in order: third-party trips or returns use the issuing company's city; an unloading
   * partner with note partner UF "EX" uses its delivery or own city; a destination partner uses
   * its delivery or own city; a purchase by the trip's company uses that company's city; otherwise
   * the note partner's delivery city, the manifest final city, or the partner's city.
   */
  private Element getInfMunDescarga(Map<BigDecimal, Element> mapInfMunDescarga, DynamicVO cabVO, DynamicVO parcDestNotaVO, DynamicVO parcNotaVO, DynamicVO parcDescargaMdfeVO, DynamicVO empNotaVO, DynamicVO manifestoVO, boolean viagemContemDocTerceiro, ChaveMDFe chave, DynamicVO viagemVO)
    throws Exception
  {
    BigDecimal codMunFiscal = null;
    String descrMunFiscal = null;
    if ((viagemContemDocTerceiro) || ("D".equals(cabVO.asString("TIPMOV"))))
    {
      codMunFiscal = empNotaVO.asBigDecimal("Cidade.CODMUNFIS");
      descrMunFiscal = NFeUtils.removeCaracteresEspeciais(empNotaVO.asString("Cidade.NOMECID"));
      chave.setCodCidEncerramento(empNotaVO.asBigDecimal("CODCID"));
    }
    else
    {
      if ((cabVO.asLong("CODPARCDESCARGAMDFE") > 0L) && ("EX".equalsIgnoreCase(cabVO.asString("Parceiro.Cidade.UnidadeFederativa.UF"))))
      {
        DynamicVO complementoParcDescargaMdfeVO = null;
        try
        {
          // A missing complement row is swallowed, and the code then falls back to the unloading
          // partner's own city.
          complementoParcDescargaMdfeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARCDESCARGAMDFE") });
        }
        catch (FinderException e) {}
        if ((complementoParcDescargaMdfeVO != null) && (complementoParcDescargaMdfeVO.asLong("CODCIDENTREGA") > 0L))
        {
          DynamicVO cidParcDescargaMdfeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", complementoParcDescargaMdfeVO.asBigDecimal("CODCIDENTREGA"));
          
          codMunFiscal = cidParcDescargaMdfeVO.asBigDecimal("CODMUNFIS");
          descrMunFiscal = NFeUtils.removeCaracteresEspeciais(cidParcDescargaMdfeVO.asString("NOMECID"));
          chave.setCodCidEncerramento(cidParcDescargaMdfeVO.asBigDecimal("CODCID"));
        }
        else
        {
          codMunFiscal = parcDescargaMdfeVO.asBigDecimal("Cidade.CODMUNFIS");
          descrMunFiscal = NFeUtils.removeCaracteresEspeciais(parcDescargaMdfeVO.asString("Cidade.NOMECID"));
          chave.setCodCidEncerramento(parcDescargaMdfeVO.asBigDecimal("CODCID"));
        }
      }
      else if (cabVO.asLong("CODPARCDEST") > 0L)
      {
        DynamicVO complementoParcDestVO = null;
        try
        {
          complementoParcDestVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARCDEST") });
        }
        catch (FinderException e) {}
        if ((complementoParcDestVO != null) && (complementoParcDestVO.asLong("CODCIDENTREGA") > 0L))
        {
          DynamicVO cidEntregaParcDestVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", complementoParcDestVO.asBigDecimal("CODCIDENTREGA"));
          
          codMunFiscal = cidEntregaParcDestVO.asBigDecimal("CODMUNFIS");
          descrMunFiscal = NFeUtils.removeCaracteresEspeciais(cidEntregaParcDestVO.asString("NOMECID"));
          chave.setCodCidEncerramento(cidEntregaParcDestVO.asBigDecimal("CODCID"));
        }
        else
        {
          codMunFiscal = parcDestNotaVO.asBigDecimal("Cidade.CODMUNFIS");
          descrMunFiscal = NFeUtils.removeCaracteresEspeciais(parcDestNotaVO.asString("Cidade.NOMECID"));
          chave.setCodCidEncerramento(parcDestNotaVO.asBigDecimal("CODCID"));
        }
      }
      else if (("C".equals(cabVO.asString("TIPMOV"))) && (viagemVO.asDouble("CODEMP") == cabVO.asDouble("CODEMP")))
      {
        // Purchases whose note company equals the trip's company (CODEMP compared as doubles)
        // unload at that company's city.
        codMunFiscal = empNotaVO.asBigDecimal("Cidade.CODMUNFIS");
        descrMunFiscal = NFeUtils.removeCaracteresEspeciais(empNotaVO.asString("Cidade.NOMECID"));
        chave.setCodCidEncerramento(empNotaVO.asBigDecimal("CODCID"));
      }
      else
      {
        DynamicVO complementoParcNotaVO = null;
        try
        {
          complementoParcNotaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { parcNotaVO.asBigDecimal("CODPARC") });
        }
        catch (FinderException e) {}
        if ((complementoParcNotaVO != null) && (complementoParcNotaVO.asLong("CODCIDENTREGA") > 0L))
        {
          DynamicVO cidEntregaParcNotaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", complementoParcNotaVO.asBigDecimal("CODCIDENTREGA"));
          
          codMunFiscal = cidEntregaParcNotaVO.asBigDecimal("CODMUNFIS");
          descrMunFiscal = NFeUtils.removeCaracteresEspeciais(cidEntregaParcNotaVO.asString("NOMECID"));
          chave.setCodCidEncerramento(cidEntregaParcNotaVO.asBigDecimal("CODCID"));
        }
        else if (this.paramUfColDescManual)
        {
          // The manifest final-city branch does not set a closing city, so the key keeps whatever
          // an earlier document set.
          codMunFiscal = manifestoVO.asBigDecimal("CidadeMunicipioFinal.CODMUNFIS");
          descrMunFiscal = NFeUtils.removeCaracteresEspeciais(manifestoVO.asString("CidadeMunicipioFinal.NOMECID"));
        }
        else
        {
          codMunFiscal = parcNotaVO.asBigDecimal("Cidade.CODMUNFIS");
          descrMunFiscal = NFeUtils.removeCaracteresEspeciais(parcNotaVO.asString("Cidade.NOMECID"));
          chave.setCodCidEncerramento(parcNotaVO.asBigDecimal("CODCID"));
        }
      }
    }
    Element infMunDescarga;
    // HashMap accepts a null key, so documents whose city has no fiscal code all share one group.
    if (mapInfMunDescarga.containsKey(codMunFiscal))
    {
      infMunDescarga = (Element)mapInfMunDescarga.get(codMunFiscal);
    }
    else
    {
      infMunDescarga = new Element("infMunDescarga");
      XMLUtils.addContentElement(infMunDescarga, "cMunDescarga", codMunFiscal);
      XMLUtils.addContentElement(infMunDescarga, "xMunDescarga", descrMunFiscal);
      mapInfMunDescarga.put(codMunFiscal, infMunDescarga);
    }
    return infMunDescarga;
  }
  
  /**
   * Strips leading zeros and every space, then applies a 10-character mask when at most 10
   * characters remain, else an 11-character mask. For example, "012 3456 7890" becomes
   * "1234567890", which uses the 10-character mask. Only zeros before the first other character
   * are skipped, and characters such as '-' are kept and count toward the length. Null or blank
   * input gives "".
   */
  private String formatTelefone(String numeroTelefone)
  {
    if ((numeroTelefone != null) && (numeroTelefone.trim().length() > 0))
    {
      // Ignora zeros à esquerda e espaços
      int i = -1;
      do
      {
        i++;
      } while ((i < numeroTelefone.length()) && (numeroTelefone.charAt(i) == '0'));
      StringBuffer telefoneBuffer = new StringBuffer(16);
      for (; i < numeroTelefone.length(); i++) {
        if (numeroTelefone.charAt(i) != ' ') {
          telefoneBuffer.append(numeroTelefone.charAt(i));
        }
      }
      return new StringFormat().format(telefoneBuffer.toString(), telefoneBuffer.length() <= 10 ? "##########" : "###########");
    }
    return "";
  }
  
  /**
   * Builds infANTT in this order: RNTRC for the own fleet, CIOT, toll vouchers, contracting
   * parties, payments. The element is added to rodo only when at least one child was produced.
   */
  private void addInfANTT(Element rodo, DynamicVO viagemVO, DynamicVO manifestoVO, DynamicVO veicTracaoVO)
    throws Exception
  {
    Element infANTT = new Element("infANTT");
    if (("S".equals(veicTracaoVO.asString("PROPRIO"))) && (StringUtils.isNotEmpty(viagemVO.asString("Empresa.RNTRC"))) && (MGECoreParameter.getParameterAsBoolean("com.enviar.rntrc.frota.propria"))) {
      XMLUtils.addContentElement(infANTT, "RNTRC", viagemVO.asString("Empresa.RNTRC"));
    }
    addInfCIOT(infANTT, viagemVO, manifestoVO);
    addValePed(infANTT, manifestoVO);
    addInfContratante(infANTT, manifestoVO);
    addInfPag(infANTT, manifestoVO);
    if (!infANTT.getChildren().isEmpty()) {
      rodo.addContent(infANTT);
    }
  }
  
  /**
   * Adds one infPag for each freight-payment row of the manifest. The payer is identified when
   * CODPARC is non-zero: Brazilian partners get CNPJ for "J" or CPF otherwise, and foreign
   * partners get idEstrangeiro. Components, contract value, payment indicator, installments and
   * bank data follow in that order.
   */
  private void addInfPag(Element infANTT, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderInfoPagtoFrete = new FinderWrapper("ManifestoPgtoFrete", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    
    finderInfoPagtoFrete.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> infosPagtoFrete = this.dwfEntityFacade.findByDynamicFinderAsVO(finderInfoPagtoFrete);
    if (!infosPagtoFrete.isEmpty()) {
      for (DynamicVO infoPgtoFreteVO : infosPagtoFrete)
      {
        Element infPag = new Element("infPag");
        if (infoPgtoFreteVO.asInt("CODPARC") != 0)
        {
          DynamicVO parceiroVO = infoPgtoFreteVO.asDymamicVO("Parceiro");
          if (parceiroVO.asString("RAZAOSOCIAL") != null) {
            XMLUtils.addContentElement(infPag, "xNome", parceiroVO.asString("RAZAOSOCIAL"));
          }
          if (ehParceiroBrasileiro(parceiroVO))
          {
            if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
              XMLUtils.addContentElement(infPag, "CNPJ", parceiroVO.asString("CGC_CPF"));
            } else {
              XMLUtils.addContentElement(infPag, "CPF", parceiroVO.asString("CGC_CPF"));
            }
          }
          else
          {
            XMLUtils.addContentElement(infPag, "idEstrangeiro", parceiroVO.asString("IDESTRANGEIRO"));
          }
        }
        addComp(infoPgtoFreteVO, infPag);
        XMLUtils.addContentElement(infPag, "vContrato", decFormat2Casas.format(infoPgtoFreteVO.asDouble("VLRCONTRATO")));
        // indAltoDesemp, vAdiant and the PIX option are written only in latest-note mode.
        if (this.utilizaUltimaVersaoNT) {
          addIndAltoDesemp(infoPgtoFreteVO, infPag);
        }
        XMLUtils.addContentElement(infPag, "indPag", infoPgtoFreteVO.asString("INDPAG"));
        if (this.utilizaUltimaVersaoNT) {
          addVlrAdiant(infoPgtoFreteVO, infPag);
        }
        addInfPrazo(infoPgtoFreteVO, infPag);
        // infBanc is always appended. It holds bank and agency when both are filled, else CNPJIPEF
        // when CODPARCINTPGFRE is non-zero, else PIX in latest-note mode, and otherwise nothing.
        Element infBanc = new Element("infBanc");
        if ((StringUtils.isNotEmpty(infoPgtoFreteVO.asString("CODBANCO"))) && (StringUtils.isNotEmpty(infoPgtoFreteVO.asString("AGENCIA"))))
        {
          XMLUtils.addContentElement(infBanc, "codBanco", infoPgtoFreteVO.asString("CODBANCO"));
          XMLUtils.addContentElement(infBanc, "codAgencia", infoPgtoFreteVO.asString("AGENCIA"));
        }
        else if (infoPgtoFreteVO.asInt("CODPARCINTPGFRE") != 0)
        {
          DynamicVO parceiroVO = infoPgtoFreteVO.asDymamicVO("Parceiro");
          XMLUtils.addContentElement(infBanc, "CNPJIPEF", parceiroVO.asString("CGC_CPF"));
        }
        else if ((this.utilizaUltimaVersaoNT) && (StringUtils.isNotEmpty(infoPgtoFreteVO.asString("CHAVEPIX"))))
        {
          XMLUtils.addContentElement(infBanc, "PIX", infoPgtoFreteVO.asString("CHAVEPIX"));
        }
        infPag.addContent(infBanc);
        
        infANTT.addContent(infPag);
      }
    }
  }
  
  /**
   * Writes indAltoDesemp "1" once for each component of this payment flagged INDALTODESEMP "S", so
   * two flagged components produce two elements.
   */
  private void addIndAltoDesemp(DynamicVO infoPgtoFreteVO, Element infPag)
    throws Exception
  {
    FinderWrapper finderComponentesPagtoFrete = new FinderWrapper("ManifestoCompPgtoFrete", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.SEQPGFRE = ?");
    
    finderComponentesPagtoFrete.setFinderArguments(new Object[] { infoPgtoFreteVO.asBigDecimal("NUVIAG"), infoPgtoFreteVO.asBigDecimal("SEQMDFE"), infoPgtoFreteVO.asBigDecimal("SEQPGFRE") });
    
    Collection<DynamicVO> componentesPagtoFrete = this.dwfEntityFacade.findByDynamicFinderAsVO(finderComponentesPagtoFrete);
    for (DynamicVO componenteVO : componentesPagtoFrete) {
      if ("S".equals(componenteVO.asString("INDALTODESEMP"))) {
        XMLUtils.addContentElement(infPag, "indAltoDesemp", "1");
      }
    }
  }
  
  /**
   * Writes a vAdiant for each component of this payment whose VLRADIANT is neither null nor zero.
   * For example, 150 prints "150.00".
   */
  private void addVlrAdiant(DynamicVO infoPgtoFreteVO, Element infPag)
    throws Exception
  {
    FinderWrapper finderComponentesPagtoFrete = new FinderWrapper("ManifestoCompPgtoFrete", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.SEQPGFRE = ?");
    
    finderComponentesPagtoFrete.setFinderArguments(new Object[] { infoPgtoFreteVO.asBigDecimal("NUVIAG"), infoPgtoFreteVO.asBigDecimal("SEQMDFE"), infoPgtoFreteVO.asBigDecimal("SEQPGFRE") });
    
    Collection<DynamicVO> componentesPagtoFrete = this.dwfEntityFacade.findByDynamicFinderAsVO(finderComponentesPagtoFrete);
    for (DynamicVO componenteVO : componentesPagtoFrete) {
      if (!BigDecimalUtil.isNullOrZero(componenteVO.asBigDecimal("VLRADIANT"))) {
        XMLUtils.addContentElement(infPag, "vAdiant", decFormat2Casas.format(componenteVO.asBigDecimal("VLRADIANT")));
      }
    }
  }
  
  /**
   * Adds one infPrazo for each installment row of this payment. nParcela is left-padded with zeros
   * to three characters (1 becomes "001"), dVenc is written only when the due date exists, and
   * vParcela is always written.
   */
  private void addInfPrazo(DynamicVO infoPgtoFreteVO, Element infPag)
    throws Exception
  {
    FinderWrapper finderInfoPagtoFretePrazo = new FinderWrapper("ManifestoPrazoPgtoFrete", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.SEQPGFRE = ?");
    
    finderInfoPagtoFretePrazo.setFinderArguments(new Object[] { infoPgtoFreteVO.asBigDecimal("NUVIAG"), infoPgtoFreteVO.asBigDecimal("SEQMDFE"), infoPgtoFreteVO.asBigDecimal("SEQPGFRE") });
    
    Collection<DynamicVO> infoPagtoFretePrazo = this.dwfEntityFacade.findByDynamicFinderAsVO(finderInfoPagtoFretePrazo);
    for (DynamicVO inforPgtoFretePrazoVO : infoPagtoFretePrazo)
    {
      Element infPrazo = new Element("infPrazo");
      if (inforPgtoFretePrazoVO.asBigDecimal("PARCELA") != null) {
        XMLUtils.addContentElement(infPrazo, "nParcela", StringUtils.padl(Integer.valueOf(inforPgtoFretePrazoVO.asInt("PARCELA")), 3, '0'));
      }
      if (inforPgtoFretePrazoVO.asTimestamp("VENCIMENTO") != null) {
        XMLUtils.addContentElement(infPrazo, "dVenc", yyyymmdd.format(inforPgtoFretePrazoVO.asTimestamp("VENCIMENTO")));
      }
      XMLUtils.addContentElement(infPrazo, "vParcela", decFormat2Casas.format(inforPgtoFretePrazoVO.asDouble("VALOR")));
      infPag.addContent(infPrazo);
    }
  }
  
  /**
   * Adds one Comp for each component of this payment, with type and value. xComp is added only
   * when a description exists and is cleaned of special characters.
   */
  private void addComp(DynamicVO infoPgtoFreteVO, Element infPag)
    throws Exception
  {
    FinderWrapper finderComponentesPagtoFrete = new FinderWrapper("ManifestoCompPgtoFrete", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.SEQPGFRE = ?");
    
    finderComponentesPagtoFrete.setFinderArguments(new Object[] { infoPgtoFreteVO.asBigDecimal("NUVIAG"), infoPgtoFreteVO.asBigDecimal("SEQMDFE"), infoPgtoFreteVO.asBigDecimal("SEQPGFRE") });
    
    Collection<DynamicVO> componentesPagtoFrete = this.dwfEntityFacade.findByDynamicFinderAsVO(finderComponentesPagtoFrete);
    if ((componentesPagtoFrete == null) && (componentesPagtoFrete.isEmpty())) {
      throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E06584", new Exception("Para o envio das informações de pagamento de frete deve ter pelo menos um componente")));
    }
    for (DynamicVO componenteVO : componentesPagtoFrete)
    {
      Element comp = new Element("Comp");
      XMLUtils.addContentElement(comp, "tpComp", componenteVO.asString("TPCOMP"));
      XMLUtils.addContentElement(comp, "vComp", decFormat2Casas.format(componenteVO.asDouble("VLRCOMP")));
      if (StringUtils.isNotEmpty(componenteVO.asString("DESCRICAO"))) {
        XMLUtils.addContentElement(comp, "xComp", NFeUtils.removeCaracteresEspeciais(componenteVO.asString("DESCRICAO")));
      }
      infPag.addContent(comp);
    }
  }
  
  /**
   * Adds one infCIOT for each CIOT row of the manifest, with the code passed through stringZero to
   * 12 positions. Without CODPARCCIOT the company CGC is written as CNPJ; with it, the partner's
   * document is written as CPF (11 positions) for "F" or as CNPJ (14 positions).
   */
  private void addInfCIOT(Element infANTT, DynamicVO viagemVO, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderCodIdentOperTranporte = new FinderWrapper("CodigoIdentOperacaoTransporte", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    
    finderCodIdentOperTranporte.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> codIdentOperTranporteCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderCodIdentOperTranporte);
    if (!codIdentOperTranporteCol.isEmpty()) {
      for (DynamicVO codIdentOperTransporteVO : codIdentOperTranporteCol)
      {
        Element infCIOT = new Element("infCIOT");
        XMLUtils.addContentElement(infCIOT, "CIOT", StringUtils.stringZero(codIdentOperTransporteVO.asString("CIOT"), 12));
        if (codIdentOperTransporteVO.asBigDecimal("CODPARCCIOT") == null)
        {
          if (viagemVO.asString("Empresa.CGC") != null) {
            XMLUtils.addContentElement(infCIOT, "CNPJ", viagemVO.asString("Empresa.CGC"));
          }
        }
        else
        {
          DynamicVO parceiroEmitenteCIOTVO = codIdentOperTransporteVO.asDymamicVO("Parceiro");
          if (parceiroEmitenteCIOTVO.asString("CGC_CPF") != null) {
            if ("F".equals(parceiroEmitenteCIOTVO.asString("TIPPESSOA"))) {
              XMLUtils.addContentElement(infCIOT, "CPF", StringUtils.stringZero(parceiroEmitenteCIOTVO.asString("CGC_CPF"), 11));
            } else {
              XMLUtils.addContentElement(infCIOT, "CNPJ", StringUtils.stringZero(parceiroEmitenteCIOTVO.asString("CGC_CPF"), 14));
            }
          }
        }
        infANTT.addContent(infCIOT);
      }
    }
  }
  
  /**
   * Builds a single valePed holding one disp for each toll-voucher row, with supplier CNPJ, payer
   * CPF or CNPJ, purchase number, value and type.
   */
  private void addValePed(Element infANTT, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderValePedagio = new FinderWrapper("ValePedagioMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    finderValePedagio.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> valePedagioCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderValePedagio);
    if (!valePedagioCol.isEmpty())
    {
      Element valePed = new Element("valePed");
      for (DynamicVO valePedagioVO : valePedagioCol)
      {
        Element disp = new Element("disp");
        if (valePedagioVO.asString("ParceiroFornecedor.CGC_CPF") != null) {
          XMLUtils.addContentElement(disp, "CNPJForn", StringUtils.stringZero(valePedagioVO.asString("ParceiroFornecedor.CGC_CPF"), 14));
        }
        if (valePedagioVO.asBigDecimal("CODPARCPAG") != null)
        {
          DynamicVO parceiroPaganteVO = valePedagioVO.asDymamicVO("ParceiroPagante");
          if (parceiroPaganteVO.asString("CGC_CPF") != null) {
            if ("F".equals(parceiroPaganteVO.asString("TIPPESSOA"))) {
              XMLUtils.addContentElement(disp, "CPFPg", StringUtils.stringZero(parceiroPaganteVO.asString("CGC_CPF"), 11));
            } else {
              XMLUtils.addContentElement(disp, "CNPJPg", StringUtils.stringZero(parceiroPaganteVO.asString("CGC_CPF"), 14));
            }
          }
        }
        if (StringUtils.getEmptyAsNull(valePedagioVO.asString("NUCOMPRA")) != null) {
          XMLUtils.addContentElement(disp, "nCompra", valePedagioVO.asString("NUCOMPRA"));
        }
        XMLUtils.addContentElement(disp, "vValePed", decFormat2Casas.format(valePedagioVO.asBigDecimal("VLRPEDAGIO")));
        if (StringUtils.getEmptyAsNull(valePedagioVO.asString("TPVALEPED")) != null) {
          XMLUtils.addContentElement(disp, "tpValePed", valePedagioVO.asString("TPVALEPED"));
        }
        valePed.addContent(disp);
        // categCombVeic is appended to valePed after each disp whose row has it, so several such
        // rows produce several elements.
        if (StringUtils.getEmptyAsNull(valePedagioVO.asString("CATEGCOMBVEIC")) != null) {
          XMLUtils.addContentElement(valePed, "categCombVeic", valePedagioVO.asString("CATEGCOMBVEIC"));
        }
      }
      infANTT.addContent(valePed);
    }
  }
  
  /**
   * Adds one infContratante for each contracting party of the manifest. Person type "F" gives an
   * 11-position CPF; any other type gives a 14-position CNPJ.
   */
  private void addInfContratante(Element infANTT, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderContratante = new FinderWrapper("ContratanteMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    finderContratante.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> contratantesCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderContratante);
    if (!contratantesCol.isEmpty()) {
      for (DynamicVO contratanteVO : contratantesCol)
      {
        Element infContratante = new Element("infContratante");
        DynamicVO parceiroContratanteVO = contratanteVO.asDymamicVO("Parceiro");
        if (parceiroContratanteVO.asString("CGC_CPF") != null) {
          if ("F".equals(parceiroContratanteVO.asString("TIPPESSOA"))) {
            XMLUtils.addContentElement(infContratante, "CPF", StringUtils.stringZero(parceiroContratanteVO.asString("CGC_CPF"), 11));
          } else {
            XMLUtils.addContentElement(infContratante, "CNPJ", StringUtils.stringZero(parceiroContratanteVO.asString("CGC_CPF"), 14));
          }
        }
        infANTT.addContent(infContratante);
      }
    }
  }
  
  /**
   * Appends one peri for each dangerous-product row of this trip, manifest and note to the element
   * passed in, which gerar supplies as infNFe or infCTe.
   */
  private void addPeri(Element infDoc, DynamicVO notaMDFEVO)
    throws Exception
  {
    FinderWrapper finderProdutoPerigosos = new FinderWrapper("ProdutoPerigosoNotaMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.NUNOTA = ?");
    
    finderProdutoPerigosos.setFinderArguments(new Object[] { notaMDFEVO.asBigDecimal("NUVIAG"), notaMDFEVO.asBigDecimal("SEQMDFE"), notaMDFEVO.asBigDecimal("NUNOTA") });
    
    Collection<DynamicVO> produtosPerigososCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderProdutoPerigosos);
    if (!produtosPerigososCol.isEmpty()) {
      for (DynamicVO produtoPerigosoVO : produtosPerigososCol)
      {
        Element peri = new Element("peri");
        XMLUtils.addContentElement(peri, "nONU", produtoPerigosoVO.asString("NUMONU"));
        XMLUtils.addContentElement(peri, "qTotProd", produtoPerigosoVO.asString("QTDTOTPROD"));
        infDoc.addContent(peri);
      }
    }
  }
  
  /**
   * Adds one seg for each insurance row of the manifest. Without CODPARCRESPSEG the issuing
   * company is responsible (respSeg "1", CNPJ from CGC); otherwise the Parceiro2 partner is
   * (respSeg "2", CPF for "F", else CNPJ).
   */
  private void addSeg(Element infMDFe, DynamicVO viagemVO, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderSeguros = new FinderWrapper("SeguroMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    finderSeguros.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> segurosCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderSeguros);
    if (!segurosCol.isEmpty())
    {
      String cpfCnpjRespSeguro;
      String responsavelSeguro; for (DynamicVO seguroVO : segurosCol)
      {
        Element seg = new Element("seg");
        Element infResp = new Element("infResp");
        DynamicVO respSeguroVO = null;
        responsavelSeguro = null;
        cpfCnpjRespSeguro = null;
        String tagCpfCnpjRespSeguro = null;
        if (seguroVO.asBigDecimal("CODPARCRESPSEG") == null)
        {
          respSeguroVO = viagemVO.asDymamicVO("Empresa");
          responsavelSeguro = "1";
          cpfCnpjRespSeguro = respSeguroVO.asString("CGC");
          tagCpfCnpjRespSeguro = "CNPJ";
        }
        else
        {
          respSeguroVO = seguroVO.asDymamicVO("Parceiro2");
          responsavelSeguro = "2";
          cpfCnpjRespSeguro = respSeguroVO.asString("CGC_CPF");
          tagCpfCnpjRespSeguro = "F".equals(respSeguroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
        }
        XMLUtils.addContentElement(infResp, "respSeg", responsavelSeguro);
        if (cpfCnpjRespSeguro != null) {
          XMLUtils.addContentElement(infResp, tagCpfCnpjRespSeguro, cpfCnpjRespSeguro);
        }
        seg.addContent(infResp);
        
        DynamicVO seguradoraVO = seguroVO.asDymamicVO("Parceiro");
        
        Element infSeg = new Element("infSeg");
        String nomeSeguradora = StringUtils.getNullAsEmpty(seguradoraVO.asString("NOMEPARC"));
        
        // The insurer name is cut to its first 30 characters; for example, a 42-character name
        // keeps characters 1 to 30. A null name becomes empty.
        XMLUtils.addContentElement(infSeg, "xSeg", nomeSeguradora.length() > 30 ? nomeSeguradora.substring(0, 30) : nomeSeguradora);
        if (seguradoraVO.asString("CGC_CPF") != null) {
          XMLUtils.addContentElement(infSeg, "CNPJ", StringUtils.stringZero(seguradoraVO.asString("CGC_CPF"), 14));
        }
        seg.addContent(infSeg);
        
        XMLUtils.addContentElement(seg, "nApol", seguroVO.asString("NUMAPOLICE"));
        
        // The endorsements are looked up by policy number, and each one adds an nAver directly
        // under seg after nApol.
        FinderWrapper finderAverbacoes = new FinderWrapper("AverbacaoSeguroMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.NUMAPOLICE = ?");
        
        finderAverbacoes.setFinderArguments(new Object[] { seguroVO.asBigDecimal("NUVIAG"), seguroVO.asBigDecimal("SEQMDFE"), seguroVO.asString("NUMAPOLICE") });
        
        Collection<DynamicVO> averbacoesCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderAverbacoes);
        if (!averbacoesCol.isEmpty()) {
          for (DynamicVO averbacaoVO : averbacoesCol) {
            XMLUtils.addContentElement(seg, "nAver", averbacaoVO.asString("NUMAVERB"));
          }
        }
        infMDFe.addContent(seg);
      }
    }
  }
  
  /**
   * Adds one lacres element for each seal row of the manifest, each holding its nLacre.
   */
  private void addLacre(Element infMDFe, DynamicVO manifestoVO)
    throws Exception
  {
    FinderWrapper finderLacre = new FinderWrapper("LacreMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
    finderLacre.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
    
    Collection<DynamicVO> lacresCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderLacre);
    if (!lacresCol.isEmpty()) {
      for (DynamicVO lacreVO : lacresCol)
      {
        Element lacres = new Element("lacres");
        XMLUtils.addContentElement(lacres, "nLacre", lacreVO.asString("NUMLACRE"));
        infMDFe.addContent(lacres);
      }
    }
  }
  
  /**
   * Uses the current UF time as the time-of-day source.
   */
  private String buildDataHora(Timestamp dt, String uf)
    throws Exception
  {
    return buildDataHora(dt, uf, null);
  }
  
  /**
   * Combines the calendar date of dt with the hour, minute and second of a reference time. The
   * reference is the current UF time when hora is null; otherwise hora shifted to the UF, raised
   * to the current UF time if it is earlier. For example, dt at midnight of day D and a current UF
   * time of 14:05:30 give D at 14:05:30. Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and
   * SECOND.
   */
  private String buildDataHora(Timestamp dt, String uf, Timestamp hora)
    throws Exception
  {
    Timestamp hr = null;
    if (hora == null)
    {
      hr = new Timestamp(MDFeTimeZone.getInstance().getTimeByUf(uf));
    }
    else
    {
      hr = MDFeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
      
      Timestamp horaAtual = new Timestamp(MDFeTimeZone.getInstance().getTimeByUf(uf));
      if (horaAtual.getTime() > hr.getTime()) {
        hr = horaAtual;
      }
    }
    Calendar calHr = new GregorianCalendar();
    calHr.setTimeInMillis(hr.getTime());
    
    Calendar calDt = new GregorianCalendar();
    calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
    
    calDt.set(11, calHr.get(11));
    calDt.set(12, calHr.get(12));
    calDt.set(13, calHr.get(13));
    return yyyymmddThhmmss.format(new Timestamp(calDt.getTimeInMillis()));
  }
  
  /**
   * Uses the current UF time and appends the UF offset.
   */
  private String buildDataHoraTimeZone(Timestamp dt, String uf)
    throws Exception
  {
    return buildDataHoraTimeZone(dt, uf, null);
  }
  
  /**
   * Same text as buildDataHora, followed by the offset string that MDFeTimeZone returns for the
   * UF.
   */
  private String buildDataHoraTimeZone(Timestamp dt, String uf, Timestamp hora)
    throws Exception
  {
    String result = buildDataHora(dt, uf, hora);
    return result + MDFeTimeZone.getInstance().getTimeZoneByUf(uf);
  }
  
  /**
   * Result of getMunicipioCarregamento: codigo is the fiscal municipality code as text, nome is
   * the cleaned city name.
   */
  private static final class DadosMunicipioCarregamento
  {
    String codigo;
    String nome;
  }
  
  /**
   * Lists the NF-e rows linked to a CTe note in TGFNCT, in its own session. Resources are released
   * in finally, and no rows yield an empty list.
   */
  private List<DadosNota> getNotasPeloCTe(BigDecimal nuNota)
    throws Exception
  {
    List<DadosNota> chavesNFePeloCTe = new ArrayList<>();
    NativeSql sqlNotas = null;
    ResultSet rsetNotas = null;
    JdbcWrapper jdbc = null;
    try
    {
      jdbc = this.dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      
      sqlNotas = new NativeSql(jdbc);
      
      sqlNotas.appendSql(" SELECT N.CHAVENFE, ");
      // MAX(NUNOTA) picks the highest note number carrying the same NF-e key, and is null when no
      // note has that key.
      sqlNotas.appendSql(" \t\t(SELECT MAX(NUNOTA) FROM TGFCAB C WHERE C.CHAVENFE = N.CHAVENFE) AS NUNOTA, ");
      sqlNotas.appendSql(" \t\tN.SEGCODBAR ");
      sqlNotas.appendSql(" FROM TGFNCT N ");
      sqlNotas.appendSql(" WHERE N.NUNOTA = :NUNOTA ");
      
      sqlNotas.setNamedParameter("NUNOTA", nuNota);
      
      rsetNotas = sqlNotas.executeQuery();
      
      while (rsetNotas.next())
      {
        DadosNota dados = new DadosNota();
        dados.chaveNFe = rsetNotas.getString("CHAVENFE");
        dados.nuNota = rsetNotas.getBigDecimal("NUNOTA");
        dados.segCodBarras = rsetNotas.getString("SEGCODBAR");
        
        chavesNFePeloCTe.add(dados);
      }
    }
    finally
    {
      NativeSql.releaseResources(sqlNotas);
      JdbcUtils.closeResultSet(rsetNotas);
      JdbcWrapper.closeSession(jdbc);
    }
    return chavesNFePeloCTe;
  }
  
  /**
   * Inspects only 44-character keys. Type digit 2 means contingency, and 5 counts only with the
   * FS-DA parameter on. For example, '2' at that position gives true and '1' gives false. A
   * non-digit there is caught as NumberFormatException and gives false, and an empty key or one of
   * another length also gives false.
   */
  private boolean isEmissaoNFeEmContingencia(String chaveNFe)
    throws Exception
  {
    boolean isEmissaoNFeEmContingencia = false;
    if (StringUtils.isEmpty(chaveNFe)) {
      return isEmissaoNFeEmContingencia;
    }
    if (chaveNFe.length() == 44) {
      try
      {
        // O tipo de emissão fica na posição 35 da chave de acesso
        int tipoEmissao = Integer.valueOf(chaveNFe.substring(34, 35)).intValue();
        
        boolean considerarFSDA = (tipoEmissao == 5) && (MGECoreParameter.getParameterAsBoolean("mge.gerar.segcodbarra.contingencia.fsda"));
        isEmissaoNFeEmContingencia = (2 == tipoEmissao) || (considerarFSDA);
      }
      catch (NumberFormatException e) {}
    }
    return isEmissaoNFeEmContingencia;
  }
  
  /**
   * True when no Brazil code is configured (0), or when the partner's UF belongs to the configured
   * country.
   */
  private boolean ehParceiroBrasileiro(DynamicVO parceiroVO)
  {
    return (this.paramCODPAISBRASIL == 0) || (parceiroVO.asInt("Cidade.UnidadeFederativa.CODPAIS") == this.paramCODPAISBRASIL);
  }
  
  /**
   * One NF-e row linked to a CTe: its key, the matched note number (which may be null) and the
   * stored second barcode. gerar overwrites segCodBarras when it generates one.
   */
  private class DadosNota
  {
    String chaveNFe;
    BigDecimal nuNota;
    String segCodBarras;
  }
  
}
