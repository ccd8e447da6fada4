/*
 * Builds the root MDFe element of an MDF-e (electronic cargo manifest) for one trip and manifest
 * sequence, reading trip, company, vehicle, driver and document records through the entity facade.
 * gerar drives the whole build: it picks a reference note, writes ide and emit, hands infModal to
 * the road or waterway builder, groups the carried documents into infMunDescarga blocks by
 * unloading municipality, then appends totals, insurance, seals, authorised-reader and
 * technical-responsible blocks. The schema-version flag and the CPF-issuer flag are instance
 * fields set inside gerar and read by the helpers it calls, so their values always come from the
 * latest gerar call. Instances come from getInstance, which attaches the facade and loads system
 * parameters; gerar, modalRodoviario and getNotasPeloCTe each open and release their own JDBC
 * session.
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
 * Holds per-build state in two flags, so one instance carries the result of whichever gerar call
 * ran last.
 */
public class GeradorXmlMDFe
{
    /**
     * US English symbols make every DecimalFormat below use a dot as decimal separator, whatever
     * the JVM's default locale is.
     */
    private static final Locale ENGLISH = new Locale("en", "US");
    
    /**
     * Whole numbers for tare, capacities and trailer codes; DecimalFormat rounds half-even by
     * default, so 1500.4 becomes 1500 and 1500.6 becomes 1501.
     */
    private static final DecimalFormat decFormat0Casas = new DecimalFormat("#0", new DecimalFormatSymbols(GeradorXmlMDFe.ENGLISH));
    /**
     * Two decimals for money values such as vCarga and vValePed: 300.5 becomes 300.50.
     */
    private static final DecimalFormat decFormat2Casas = new DecimalFormat("0.00", new DecimalFormatSymbols(GeradorXmlMDFe.ENGLISH));
    /**
     * Four decimals for cargo weight in qCarga: 1250.5 becomes 1250.5000.
     */
    private static final DecimalFormat decFormat4casas = new DecimalFormat("0.0000", new DecimalFormatSymbols(GeradorXmlMDFe.ENGLISH));

    /**
     * Local date-time with no offset; when an offset is needed, buildDataHoraTimeZone appends it
     * after formatting.
     */
    private static final DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * tpEmit value used when the reference note's model is neither 57 nor 8.
     */
    private static final String VEICULO_TRACAO_NAO_PROPRIO = "2";
    /**
     * tpEmit value for model 57 or 8 notes without global CT-e; the same string is compared again
     * to choose the tpTransp rule.
     */
    private static final String PRESTADOR_SERVICO_TRANSPORTE = "1";
    /**
     * tpTransp value written for vehicles that are not the company's own.
     */
    private static final String TRANSPORTE_CARGA_PROPRIA = "2";
    
    /**
     * respSeg values: 1 when the insurance row names no responsible partner and the issuing
     * company answers for it, 2 when a partner is named.
     */
    private static final String RESP_SEG_PROPRIO_EMITENTE = "1";
    private static final String RESP_SEG_TERCEIRO = "2";
    
    /**
     * tpEmit value when the reference note is flagged CTEGLOBAL = S.
     */
    private static final String PRESTADOR_SERVICO_TRANSPORTE_CTE_GLOBALIZADO = "3";

    /**
     * Fallback start passed to NFeUtils.getDataInicioNotaTecnica; from that moment on
     * gerarInfRespTec adds infRespTec.
     */
    private static final Timestamp DATA_NT_02_2018_MDFE = TimeUtils.buildData(15, 9, 2018);
    
    /**
     * Source of every entity lookup and of the JDBC sessions the builders open.
     */
    private EntityFacade dwfEntityFacade;
    
    /**
     * Goes to verProc when the XML is built with the boolean send flag set; normalised once in
     * inicializaParametros.
     */
    private String paramVersaoSistema;

    /**
     * Set at the start of each gerar from the company's VERSAOMDFE (300 or more means true) and
     * read by every step that adds version-3-only tags.
     */
    private boolean ehVersaoMDFe3 = false;
    
    /**
     * True when the trip series lies in 920..969; then the emitter document is written as CPF
     * rather than CNPJ. It is only reassigned when the trip has a SERIE.
     */
    private boolean ehPessFisInscEst = false;
    
    /**
     * Loaded once per instance from a system parameter in inicializaParametros.
     */
    protected Timestamp paramDtInicioUltimaNTMDFE;
    
    /**
     * Creates a generator with the DWF facade and its parameters already loaded; gerar needs both,
     * so instances should be built this way rather than through the default constructor.
     */
    public static GeradorXmlMDFe getInstance() throws Exception
    {
	GeradorXmlMDFe instance = new GeradorXmlMDFe();
	instance.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	instance.inicializaParametros();
	return instance;
    }

    /**
     * Reads the system version, defaulting to 1.0 when the parameter is empty before normalising
     * it with ComercialNFEUtils.modificaStrVersao, and reads the start of the latest MDF-e
     * technical note.
     */
    private void inicializaParametros() throws Exception
    {
	// versão
	paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
	if(StringUtils.isEmpty(paramVersaoSistema)) paramVersaoSistema = "1.0";
	paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
	
    paramDtInicioUltimaNTMDFE = (Timestamp) MGECoreParameter.getParameter("mgecom.data.inicio.ult.nota.tecnica.mdfe");
    }

    /**
     * Same as the four-argument form with the send flag off, so procEmi is 3 and verProc is a
     * fixed string instead of the system version.
     */
    public Element gerar(DynamicVO viagemVO, DynamicVO manifestoVO, ChaveMDFe chave) throws Exception
    {
	return gerar(viagemVO, manifestoVO,chave,false);
    }
    
    /**
     * Returns the unsigned MDFe element. Blocks are appended in output order: ide, emit, infModal,
     * infDoc, seg, tot, lacres, autXML, infRespTec; the Id attribute is MDFe followed by the key
     * from chave. chave is both read (number, random code, check digit, emission type) and
     * written, since helpers store the closing city in it. The session opened here also supplies
     * the connection used to compute contingency barcodes.
     */
    public Element gerar(DynamicVO viagemVO, DynamicVO manifestoVO, ChaveMDFe chave, boolean envioPeloSankhyaw) throws Exception
    {
    JdbcWrapper jdbcWrapper = null;
    Element mdfe = null;
    try {
	    jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
	    // The session must be open before DanfeUtils.gerarChaveContingencia is handed its
	    // connection in the document loop.
	    jdbcWrapper.openSession();

		// Example: VERSAOMDFE 300 enables tpTransp, indCanalVerde, the offset-bearing dhEmi,
		// infANTT, peri, seg and lacres; 100 leaves all of these out.
		ehVersaoMDFe3 = viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE") >= 300;
		// CONTEMDOCTERC = S switches UFIni, UFFim, loading and unloading municipality rules to
		// their third-party-document variants.
		boolean viagemContemDocTerceiro = "S".equals(viagemVO.asString("CONTEMDOCTERC"));
		
	    Element infMDFe = new Element("infMDFe");
	    mdfe = new Element("MDFe");
	    
	    Element ide = new Element("ide");
	    
	    // Query by trip and manifest sequence; an empty result aborts with CORE_E04586 before any
	    // XML is built.
	    FinderWrapper finder = new FinderWrapper("NotasMDF", "this.NUVIAG = ? AND this.SEQMDFE = ?", new Object[] { viagemVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
	    
		Collection<DynamicVO> notasMDFEColl = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		if(notasMDFEColl.isEmpty())
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04586", new Exception("Nao foi possível localizar as Notas/Conhecimentos de Transporte do MDF-e."));
		}
		
		DynamicVO buscaNotaMDFEVO = null;
		DynamicVO cabecalhoNotaVO = null;
		
		// Reference-note search: the first note whose loading municipality code exists as a Cidade
		// in that note's computed UFIni wins; the same finder gets new arguments for each note.
		FinderWrapper finderCidades = new FinderWrapper("Cidade","this.CODMUNFIS = ? AND UnidadeFederativa->UF = ?");
		for (DynamicVO mdfeVO : notasMDFEColl)
		{
			DynamicVO cabVO = mdfeVO.asDymamicVO("CabecalhoNota");
			// Both helpers can throw here (unreadable CT-e XML, no fiscal municipality), which
			// aborts the search and the whole build; a non-numeric code would also make new
			// BigDecimal throw.
			String ufIni = getUFIni(cabVO,viagemVO,manifestoVO,viagemContemDocTerceiro);
			DadosMunicipioCarregamento municipioCarregamento = getMunicipioCarregamento(cabVO,viagemVO,viagemContemDocTerceiro);
			
			finderCidades.setFinderArguments(new Object[] { new BigDecimal(municipioCarregamento.codigo), ufIni });
			Collection<?> cidades = this.dwfEntityFacade.findByDynamicFinder(finderCidades);
			
			if(!cidades.isEmpty())
			{
				buscaNotaMDFEVO = mdfeVO;
				cabecalhoNotaVO = cabVO;
				break;
			}
		}
		
	    // No note matched a registered city, so the first note returned by the query becomes the
	    // reference.
	    if(buscaNotaMDFEVO == null)
	    {
	    	buscaNotaMDFEVO = notasMDFEColl.iterator().next();
	
	    	// Recuperando o TOP
	    	cabecalhoNotaVO = buscaNotaMDFEVO.asDymamicVO("CabecalhoNota");
	    }
	    // The reference note drives tpEmit, UFIni, the loading municipality, the global-CT-e path
	    // in the document loop and which totals are written.
	    boolean ehEmissorCTeGlobalizado = "S".equals(cabecalhoNotaVO.asString("CTEGLOBAL"));
	    DynamicVO buscaTopVO = cabecalhoNotaVO.asDymamicVO("TipoOperacao");
	    
	    if(viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE") != null)
		{
		    XMLUtils.addContentElement(ide, "cUF", viagemVO.asBigDecimal("Empresa.Cidade.UnidadeFederativa.CODIBGE"));
		}
	    if(viagemVO.asString("TIPAMB") != null)
		{
		    XMLUtils.addContentElement(ide, "tpAmb", viagemVO.asString("TIPAMB"));
		}
	    
	    String tipoEmitenteMDFe = null;
	    // Example: reference model 55 gives tpEmit 2; model 57 or 8 gives 3 when CTEGLOBAL is S
	    // and 1 otherwise.
	    if(buscaTopVO.asBigDecimal("CODMODDOC").compareTo(new BigDecimal(57)) != 0 && buscaTopVO.asBigDecimal("CODMODDOC").compareTo(new BigDecimal(8)) != 0)
	    {
		// tipo de emitente: 2
		tipoEmitenteMDFe = VEICULO_TRACAO_NAO_PROPRIO;
	    }
	    else
	    {
		if(ehEmissorCTeGlobalizado)
		{
		    // tipo de emitente: 3 - Prestador de Serviço de Transporte que emitirá CT-e Globalizado
		    tipoEmitenteMDFe = PRESTADOR_SERVICO_TRANSPORTE_CTE_GLOBALIZADO;
		}
		else
		{
    	    // tipo de emitente: 1 normal
    		tipoEmitenteMDFe = PRESTADOR_SERVICO_TRANSPORTE;
		}
	    }
	    XMLUtils.addContentElement(ide, "tpEmit", tipoEmitenteMDFe);
	    
	    // The traction vehicle is loaded here only to learn ownership and, for a third-party
	    // vehicle, the partner the tpTransp rule reads; modalRodoviario loads it again.
	    DynamicVO veicTracaoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", Integer.valueOf(viagemVO.asInt("CODVEIPRIN")));
	    DynamicVO parcVeiVO = null;
	    boolean ehVeiculoProprio = "S".equals(veicTracaoVO.asString("PROPRIO"));
	    if(!ehVeiculoProprio)
	    {
	    	parcVeiVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veicTracaoVO.asBigDecimal("CODPARC"));
	    }
	    
	    // tpTransp exists only for version 3. With tpEmit 1 an own vehicle takes the company's
	    // TRANSPCARGA and any other takes 2; with tpEmit 2 or 3 it is written only for a
	    // third-party vehicle whose partner is not a natural person, unless the parameter allows
	    // natural persons.
	    if(ehVersaoMDFe3)
	    {
	    	if(PRESTADOR_SERVICO_TRANSPORTE.equals(tipoEmitenteMDFe))
	    	{
			    if(ehVeiculoProprio)
				{
				    // Transportador de Carga (P.F. ou P.J.)
	    			XMLUtils.addContentElement(ide, "tpTransp", viagemVO.asString("Empresa.EmpresaFinanceiro.TRANSPCARGA"));
				}
			    else
				{
				    // carga não própria
				    XMLUtils.addContentElement(ide, "tpTransp", TRANSPORTE_CARGA_PROPRIA);
				}
	    	}
	    	else if(!ehVeiculoProprio && (!"F".equals(parcVeiVO.asString("TIPPESSOA")) || MGECoreParameter.getParameterAsBoolean("mdfe.gera.tptransp.pessoa.fisica")))
	    	{
		    	// veículo de terceiro: informado se o fornecedor não é pessoa física ou se o parâmetro permitir pessoa física
		    	XMLUtils.addContentElement(ide, "tpTransp", TRANSPORTE_CARGA_PROPRIA);
	    	}
	    }	
	    
	    // The model is fixed at 58 whatever the reference note's model.
	    XMLUtils.addContentElement(ide, "mod", "58");
	    
	    // A series of 925 sets the CPF flag; 900 or 970 clears it.
	    if(viagemVO.asString("SERIE") != null)
		{
		    BigDecimal serie = new BigDecimal(viagemVO.asString("SERIE"));
		    this.ehPessFisInscEst =  serie.intValue() >= 920 && serie.intValue() <= 969;
		    
		    XMLUtils.addContentElement(ide, "serie", viagemVO.asString("SERIE"));
		}
	    
	    if(chave.getnumeroMDFE() != null)
		{
		    XMLUtils.addContentElement(ide, "nMDF", chave.getnumeroMDFE());
		}
	    if(chave.getNumeroAleatorio() != null)
		{
		    XMLUtils.addContentElement(ide, "cMDF", chave.getNumeroAleatorio());
		}
	    
	    XMLUtils.addContentElement(ide, "cDV", chave.getDigitoVerificador());
	    
	    // Only TIPMODALMDFE 3 selects the waterway modal; every other value, null included, gives
	    // road modal 1, and the same test later picks the infModal builder.
	    if("3".equals(viagemVO.asString("TIPMODALMDFE")))
		{
		    XMLUtils.addContentElement(ide, "modal", "3");
		}
	    else
		{
		    XMLUtils.addContentElement(ide, "modal", "1");
		}
	    
	    if(manifestoVO.asTimestamp("DHEMISS") != null)
		{
		    // Version 3 appends the UF time-zone offset; earlier versions send local time without
		    // an offset.
		    if(ehVersaoMDFe3)
			{
			    XMLUtils.addContentElement(ide, "dhEmi", buildDataHoraTimeZone(manifestoVO.asTimestamp("DHEMISS"), viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF")));
			}
		    else
			{
			    XMLUtils.addContentElement(ide, "dhEmi", buildDataHora(manifestoVO.asTimestamp("DHEMISS"), viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF")));
			}
		}
	    
	    if(chave.getTipoEmissao() != null)
		{
		    XMLUtils.addContentElement(ide, "tpEmis", chave.getTipoEmissao());
		}
	    
	    // procEmi 0 with the configured system version when the send flag is set; otherwise
	    // procEmi 3 with a fixed version string.
	    if(envioPeloSankhyaw)
		{
		    XMLUtils.addContentElement(ide, "procEmi", "0");
		    XMLUtils.addContentElement(ide, "verProc", paramVersaoSistema);
		}
	    else
		{
		    XMLUtils.addContentElement(ide, "procEmi", "3");
		    XMLUtils.addContentElement(ide, "verProc", "1.0.4");
		}
	    
	    // Recomputed for the reference note with the same inputs as in the search loop, so it
	    // matches the UF the city search used.
	    XMLUtils.addContentElement(ide, "UFIni", getUFIni(cabecalhoNotaVO,viagemVO,manifestoVO,viagemContemDocTerceiro));
	    
	    // Own documents that are not TIPMOV D end in the manifest UF, and UFFim is omitted when
	    // that is null; third-party or D documents end in the company's UF.
	    if(!viagemContemDocTerceiro && !"D".equals(cabecalhoNotaVO.asString("TIPMOV")))
		{
		    if(manifestoVO.asString("UnidadeFederativa.UF") != null)
			{
			    XMLUtils.addContentElement(ide, "UFFim", manifestoVO.asString("UnidadeFederativa.UF"));
			}
		}
	    else
		{
		    XMLUtils.addContentElement(ide, "UFFim", viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));
		}
	    
	    Element infMunCarrega = new Element("infMunCarrega");
	    
	    // Only one loading municipality is written, taken from the reference note.
	    DadosMunicipioCarregamento municipioCarregamento = getMunicipioCarregamento(cabecalhoNotaVO,viagemVO,viagemContemDocTerceiro); 
	    if(municipioCarregamento != null)
	    {
	        XMLUtils.addContentElement(infMunCarrega, "cMunCarrega", municipioCarregamento.codigo);
	        XMLUtils.addContentElement(infMunCarrega, "xMunCarrega", municipioCarregamento.nome);
	    }
	    
		ide.addContent(infMunCarrega);
	    
	    // Route states come back in ORDEM ascending, and one infPercurso per row keeps that order
	    // inside ide.
	    FinderWrapper wherePercurso = new FinderWrapper("UFsPercurso", "this.NUVIAG = ? AND this.SEQMDFE = ? ", new Object[] { viagemVO.asBigDecimal("NUVIAG"), manifestoVO.asBigDecimal("SEQMDFE") });
	    wherePercurso.setOrderBy("this.ORDEM ASC");
	    Collection<DynamicVO> ufsPercursoVO = this.dwfEntityFacade.findByDynamicFinderAsVO(wherePercurso);
	    if(!ufsPercursoVO.isEmpty())
		{
		    Element infPercurso = null;
		    for (DynamicVO ufPercursoVO : ufsPercursoVO)
			{
			    infPercurso = new Element("infPercurso");
			    
			   	XMLUtils.addContentElement(infPercurso, "UFPer", ufPercursoVO.asString("UnidadeFederativa.UF"));
			    
				ide.addContent(infPercurso);
			}
		}
	    
	    // indCanalVerde needs both version 3 and PARTCANALVERDE = S on the company's financial
	    // record.
	    if(ehVersaoMDFe3 && "S".equals(viagemVO.asString("Empresa.EmpresaFinanceiro.PARTCANALVERDE")))
		{
		    XMLUtils.addContentElement(ide, "indCanalVerde", "1");
		}
	    
	    infMDFe.addContent(ide);
	    
	    //=================== emit ===================================================================================//
	    Element emit = new Element("emit");
	    // The same CGC value is tagged CPF when the trip series marked the issuer as a natural
	    // person, CNPJ otherwise.
	    if(viagemVO.asString("Empresa.CGC") != null)
		{
	    	if (!ehPessFisInscEst) {
	    		XMLUtils.addContentElement(emit, "CNPJ", viagemVO.asString("Empresa.CGC"));
	    	} else {
	    		XMLUtils.addContentElement(emit, "CPF", viagemVO.asString("Empresa.CGC"));
	    	}
		}
	    if(viagemVO.asString("Empresa.INSCESTAD") != null)
		{
		    XMLUtils.addContentElement(emit, "IE", viagemVO.asString("Empresa.INSCESTAD"));
		}
	    if(viagemVO.asString("Empresa.RAZAOSOCIAL") != null)
		{
		    XMLUtils.addContentElement(emit, "xNome", viagemVO.asString("Empresa.RAZAOSOCIAL"));
		}
	    if(viagemVO.asString("Empresa.NOMEFANTASIA") != null)
		{
		    XMLUtils.addContentElement(emit, "xFant", viagemVO.asString("Empresa.NOMEFANTASIA"));
		}
	    
	    // Endereço Emit
	    Element enderEmit = new Element("enderEmit");
	    if(viagemVO.asString("Empresa.Endereco.NOMEEND") != null)
		{
		    XMLUtils.addContentElement(enderEmit, "xLgr", viagemVO.asString("Empresa.Endereco.NOMEEND"));
		}
	    if(viagemVO.asString("Empresa.NUMEND") != null)
		{
		    XMLUtils.addContentElement(enderEmit, "nro", viagemVO.asString("Empresa.NUMEND"));
		}
	    if(viagemVO.asString("Empresa.COMPLEMENTO") != null)
		{
		    XMLUtils.addContentElement(enderEmit, "xCpl", viagemVO.asString("Empresa.COMPLEMENTO"));
		}
	    if(viagemVO.asString("Empresa.Bairro.NOMEBAI") != null)
		{
			    XMLUtils.addContentElement(enderEmit, "xBairro", viagemVO.asString("Empresa.Bairro.NOMEBAI"));
		}
	    if(viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") != null)
		{
		    XMLUtils.addContentElement(enderEmit, "cMun", viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS"));
		}
	    if(viagemVO.asString("Empresa.Cidade.NOMECID") != null)
		{
		    // City names pass through NFeUtils.removeCaracteresEspeciais, as the database-sourced
		    // loading and unloading names do elsewhere.
		    XMLUtils.addContentElement(enderEmit, "xMun", NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.Cidade.NOMECID")));
		}
	    if(viagemVO.asString("Empresa.CEP") != null)
		{
		    XMLUtils.addContentElement(enderEmit, "CEP", viagemVO.asString("Empresa.CEP"));
		}
	    if(viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF") != null)
		{
		    XMLUtils.addContentElement(enderEmit, "UF", viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));
		}
	    if(viagemVO.asString("Empresa.TELEFONE") != null)
		{
		    // The phone goes through formatTelefone, which drops leading zeros and spaces before
		    // applying a mask.
		    XMLUtils.addContentElement(enderEmit, "fone", formatTelefone(viagemVO.asString("Empresa.TELEFONE")));
		}
	    if(viagemVO.asString("Empresa.EMAIL") != null)
		{
		    XMLUtils.addContentElement(enderEmit, "email", viagemVO.asString("Empresa.EMAIL"));
		}
	    
	    emit.addContent(enderEmit);
	    infMDFe.addContent(emit);
	    
	    //=================== infModal ===================================================================================//
	    Element infModal = new Element("infModal");
	    // versaoModal uses the same version string as the versao attribute set on infMDFe at the
	    // end.
	    XMLUtils.setAttibuteValue(infModal, "versaoModal", ComercialUtils.getVersaoMDFe(viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE")));
	    
	    // Waterway needs the reference note and vehicle; road gets the owner partner found above,
	    // though modalRodoviario may replace it.
	    if("3".equals(viagemVO.asString("TIPMODALMDFE")))
		{
	    	modalAquaviario(viagemVO,manifestoVO,veicTracaoVO,cabecalhoNotaVO,infModal);
		}
	    else
		{
		    modalRodoviario(viagemVO, manifestoVO,parcVeiVO,infModal);
		}
	    
	    infMDFe.addContent(infModal);
	    
	    // Same trip and manifest filter as the first query, with the parameters in the opposite
	    // order; each row is one carried document.
	    Collection<DynamicVO> notasMDFEVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotasMDF", "this.SEQMDFE = ? AND this.NUVIAG = ?", new Object[] { manifestoVO.asBigDecimal("SEQMDFE"), viagemVO.asBigDecimal("NUVIAG") }));
	    
	    //=================== infDoc ===================================================================================//
	    Element infDoc = new Element("infDoc");
	    // Counters per document kind: qntNFe for model 55 and for NF-e keys under a global CT-e,
	    // qtdNF for models 1 and 4, qntCTe for model 57, qntCT for model 8.
	    int qntNFe = 0;
	    int qtdNF = 0;
	    int qntCTe = 0;
	    int qntCT = 0;
	    // vCarga sums VLRNOTA of the NotaConhecimentoTransporte rows of each CT or CT-e;
	    // somaTotalNotas and somaPesoBrutoOC sum value and gross weight of every note, whatever
	    // its model.
	    BigDecimal vCarga = BigDecimal.ZERO;
	    BigDecimal ultimaCidade = BigDecimal.ZERO;
	    double somaTotalNotas = 0;
	    double somaPesoBrutoOC = 0;
	    
	    // Initial standalone block: model 1 and 4 entries land here until a model 55 or 57 note
	    // switches the variable to a mapped block; it reaches infDoc only when the map stays
	    // empty.
	    Element infMunDescarga = new Element("infMunDescarga");
	    // One infMunDescarga per unloading CODMUNFIS, shared by every document that ends there;
	    // keys compare with BigDecimal.equals, which also compares scale.
	    Map<BigDecimal, Element> mapInfMunDescarga = new HashMap<BigDecimal, Element>();
	    DynamicVO cabVO = null;
	    DynamicVO topVO =  null;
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
		    empNotaVO = cabVO.asDymamicVO("Empresa");
		    
		    // Models 1 and 4 become infNF entries appended to whichever infMunDescarga the
		    // variable currently holds; UF comes from the destination partner when CODPARCDEST is
		    // set, else from the note's partner.
		    if(new BigDecimal(1).equals(topVO.asBigDecimal("CODMODDOC")) || new BigDecimal(4).equals(topVO.asBigDecimal("CODMODDOC")))
			{
			    // Nota Fiscal
			    Element infNF = new Element("infNF");
			    
			    XMLUtils.addContentElement(infNF, "CNPJ", empNotaVO.asString("CGC"));
			    
			    if(cabVO.asBigDecimal("CODPARCDEST") != null)
				{
				    XMLUtils.addContentElement(infNF, "UF", parcDestNotaVO.asString("Cidade.UnidadeFederativa.UF"));
				}
			    else
				{
				    XMLUtils.addContentElement(infNF, "UF", parcNotaVO.asString("Cidade.UnidadeFederativa.UF"));
				}
			    
			    if(cabVO.asBigDecimal("NUMNOTA") != null)
				{
				    XMLUtils.addContentElement(infNF, "nNF", cabVO.asBigDecimal("NUMNOTA"));
				}
			    if(cabVO.asString("SERIENOTA") != null)
				{
				    XMLUtils.addContentElement(infNF, "serie", cabVO.asString("SERIENOTA"));
				}
			    if(cabVO.asTimestamp("DTMOV") != null)
				{
				    XMLUtils.addContentElement(infNF, "dEmi", cabVO.asTimestamp("DTMOV"));
				}
			    if(cabVO.asBigDecimal("VLRNOTA") != null)
				{
				    XMLUtils.addContentElement(infNF, "vNF", cabVO.asBigDecimal("VLRNOTA"));
				}
			    
			    infMunDescarga.addContent(infNF);
			    qtdNF++;
			}
		    else
			{
			    if(55 == topVO.asInt("CODMODDOC"))
				{
				    //Atribuição da Notas Fiscal
				    // Verificar a chaveNF não repetida. Lembrar do caso em que possui CTe Globalizado, ou seja, TIPO DO EMITENTE = 3
				    infMunDescarga = getInfMunDescarga(mapInfMunDescarga, cabVO, parcDestNotaVO, parcNotaVO, empNotaVO,viagemContemDocTerceiro, chave);
				    
				    Element infNFe = new Element("infNFe");
				    
				    XMLUtils.addContentElement(infNFe, "chNFe", cabVO.asString("CHAVENFE"));
				    
				    // The second barcode is added only with the send flag on and the note either
				    // marked TPEMISNFE 2 or carrying a key whose emission-type digit is 2. It is
				    // generated from partner, value, ICMS bases and negotiation date, using the
				    // session opened at the start of gerar; an empty key or an empty result
				    // aborts.
				    if (envioPeloSankhyaw && (2 == cabVO.asInt("TPEMISNFE") || isEmissaoNFeEmContingencia(cabVO.asString("CHAVENFE")))) {
				    	if(StringUtils.isEmpty(cabVO.asString("CHAVENFE"))) {
				    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04592", new Exception("Nota NFe " + cabVO.asBigDecimal("NUNOTA") + " com tipo de emissão Danfe de Segurança não possui chave NFe."));
				    	}
				    	String chaveContingencia = DanfeUtils.gerarChaveContingencia(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("VLRNOTA"), cabVO.asBigDecimal("BASEICMS"), cabVO.asBigDecimal("BASESUBSTIT"), cabVO.asTimestamp("DTNEG"), jdbcWrapper.getConnection()); 
				    	if(StringUtils.isEmpty(chaveContingencia)) {
				    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04591", new Exception("Não foi possivel gerar o Segundo código de barras para a Nota NFe " + cabVO.asBigDecimal("NUNOTA") + ". Verifique se o mesmo foi impresso no Danfe."));
				    	}
				    	XMLUtils.addContentElement(infNFe, "SegCodBarra", chaveContingencia);
				    }
				    
				    // INDREENTREGA S marks the document as redelivery; null reads as empty and
				    // adds nothing.
				    if("S".equals(StringUtils.getNullAsEmpty(notaMDFEVO.asString("INDREENTREGA"))))
					{
					    XMLUtils.addContentElement(infNFe, "indReentrega", "1");
					}
				    
				    // Dangerous-goods rows for this note are added under infNFe only in version 3.
				    if(ehVersaoMDFe3)
					{
					    addPeri(infNFe,notaMDFEVO);
					}
				    
				    infMunDescarga.addContent(infNFe);
				    qntNFe++;
				}
			    else if(8 == topVO.asInt("CODMODDOC"))
				{
				    //Atribuição de Conhecimento de transporte.
				    // Verificar o caso o caso 57, em que possui CTe Globalizado, ou seja, TIPO DO EMITENTE = 3, e preencher duas listas, uma com os MDFe e outra com a nota correspondente, para o caso de repetição, não entrar na Tag <qntNFe>
				    notaConheTransVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
				    
				    Element infCT = new Element("infCT");
				    
				    if(cabVO.asBigDecimal("NUMNOTA") != null)
					{
					    XMLUtils.addContentElement(infCT, "nCT", cabVO.asBigDecimal("NUMNOTA"));
					}
				    if(cabVO.asString("SERIENOTA") != null)
					{
					    XMLUtils.addContentElement(infCT, "serie", cabVO.asString("SERIENOTA"));
					}
				    if(cabVO.asTimestamp("DTNEG") != null)
					{
					    XMLUtils.addContentElement(infCT, "dEmi", cabVO.asTimestamp("DTNEG"));
					}
				    
				    for (DynamicVO buscaValorNotaVO : notaConheTransVO)
					{
					    vCarga = vCarga.add(buscaValorNotaVO.asBigDecimal("VLRNOTA"));
					}
				    infMunDescarga.addContent(infCT);
				    qntCT++;
				}
			    else if(57 == topVO.asInt("CODMODDOC"))
				{
				    // Atribuição CTe.
				    // Verificar a chaveNF não repetida. Lembrar do caso em que possui CTe Globalizado, ou seja, TIPO DO EMITENTE = 3
				    notaConheTransVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaConhecimentoTransporte", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

				    DynamicVO compParcVO = null;
				    try
				    {
				    	compParcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",new Object[] { cabVO.asBigDecimal("CODPARCDEST") });
				    }
				    catch(FinderException ignore)
				    {}
				    
				    // The CT-e's closing city comes from ComercialUtils.getCidadeFimCTe; it is
				    // stored in chave before validation, and a missing fiscal code aborts with
				    // CORE_E04587.
				    DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(cabVO.asBigDecimal("NUNOTA"),this.dwfEntityFacade);
				    
				    BigDecimal codMunFiscal = cidParcDestVO.asBigDecimal("CODMUNFIS");
				    chave.setCodCidEncerramento(cidParcDestVO.asBigDecimal("CODCID"));
				    if(codMunFiscal == null)
					{
				    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04587", new Exception("Não foi encontrado Cód. Município Fiscal da cidade de descarga do MDF-e. Cód. Cidade: " + cidParcDestVO.asBigDecimal("CODCID") +"."));
					}
				    
					// CT-e blocks share the map with NF-e blocks, so an NF-e and a CT-e ending in
					// the same municipality sit in one infMunDescarga.
					if(mapInfMunDescarga.containsKey(codMunFiscal))
					{
						infMunDescarga = mapInfMunDescarga.get(codMunFiscal);
					} 
					else
					{
						
						infMunDescarga = new Element("infMunDescarga");
						
						XMLUtils.addContentElement(infMunDescarga, "cMunDescarga",  cidParcDestVO.asBigDecimal("CODMUNFIS"));
						XMLUtils.addContentElement(infMunDescarga, "xMunDescarga", NFeUtils.removeCaracteresEspeciais(cidParcDestVO.asString("NOMECID")));
						mapInfMunDescarga.put(codMunFiscal, infMunDescarga);
					}				
				    
				    // Without global CT-e the CT-e itself is listed and counted in qntCTe; with
				    // it, the NF-e keys the CT-e covers are listed instead and counted in qntNFe.
				    if(!ehEmissorCTeGlobalizado)
					{
					    // Tipo de emitede = 1 (NORMAL)
					    Element infCTe = new Element("infCTe");
					    
					    XMLUtils.addContentElement(infCTe, "chCTe", cabVO.asString("CHAVECTE"));
					    
					    // CT-e em contigencia normal ou via SEFAZ
					    if (envioPeloSankhyaw && 5 == cabVO.asInt("TPEMISNFE")) {
					    	if(StringUtils.isEmpty(cabVO.asString("CHAVECTE"))) {
					    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04590", new Exception("Nota CTe " + cabVO.asBigDecimal("NUNOTA") + " com tipo de emissão FS-DA de Segurança não possui chave NFe."));
					    	}
					    	String chaveContingencia = DanfeUtils.gerarChaveContingencia(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("VLRNOTA"), cabVO.asBigDecimal("BASEICMS"), cabVO.asBigDecimal("BASESUBSTIT"), cabVO.asTimestamp("DTNEG"), jdbcWrapper.getConnection());
					    	if(StringUtils.isEmpty(chaveContingencia)) {
					    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04591", new Exception("Não foi possivel gerar o Segundo código de barras para a Nota NFe " + cabVO.asBigDecimal("NUNOTA") + ". Verifique se o mesmo foi impresso no Danfe."));
					    	}
					    	XMLUtils.addContentElement(infCTe, "SegCodBarra", chaveContingencia);
					    }
					    
					    if("S".equals(StringUtils.getNullAsEmpty(notaMDFEVO.asString("INDREENTREGA"))))
						{
						    XMLUtils.addContentElement(infCTe, "indReentrega", "1");
						}
					    
					    if(ehVersaoMDFe3)
						{
						    addPeri(infCTe,notaMDFEVO);
						}
					    
					    infMunDescarga.addContent(infCTe);
					    qntCTe++;
					}
				    else
					{
					    // Tipo de emitede = 3 (CTe Globalizado)
					    List<DadosNota> notasDoCTe = getNotasPeloCTe(cabVO.asBigDecimal("NUNOTA"));
					    if(!notasDoCTe.isEmpty())
						{
						    for (DadosNota dados : notasDoCTe)
							{
							    if(StringUtils.isEmpty(dados.chaveNFe)) continue;
							    
							    boolean isEmissaoNFeEmContingencia = isEmissaoNFeEmContingencia(dados.chaveNFe);
							    
							    // A stored SEGCODBAR is used as is; otherwise it is generated from
							    // the matching CabecalhoNota. No matching note number aborts with
							    // CORE_E04588, while a failed primary-key lookup is swallowed and
							    // leaves the barcode empty.
							    if (isEmissaoNFeEmContingencia && StringUtils.isEmpty(dados.segCodBarras)) {
							    	if(dados.nuNota == null) {
							    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04588", new Exception("Não foi possível encontrar o Segundo código de barras para a Nota NFe com chave " + dados.chaveNFe + ". Verifique se o mesmo foi impresso no Danfe."));
							    	}
							    	try {
								    	DynamicVO notaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",dados.nuNota); 
								    	dados.segCodBarras = DanfeUtils.gerarChaveContingencia(notaVO.asBigDecimal("CODPARC"), notaVO.asBigDecimal("VLRNOTA"), notaVO.asBigDecimal("BASEICMS"), notaVO.asBigDecimal("BASESUBSTIT"), notaVO.asTimestamp("DTNEG"), jdbcWrapper.getConnection());
								    	if(StringUtils.isEmpty(dados.segCodBarras)) {
								    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04589", new Exception("Não foi possivel gerar o Segundo código de barras para a Nota NFe " + notaVO.asBigDecimal("NUNOTA") + ". Verifique se o mesmo foi impresso no Danfe."));
								    	}
							    	} catch(FinderException ignored) {
							    	}
							    }
							    
							    
							    Element infNFe = new Element("infNFe");
							    
							    XMLUtils.addContentElement(infNFe, "chNFe", dados.chaveNFe);
							    
							    // Here SegCodBarra follows the key's emission-type digit alone,
							    // regardless of the send flag.
							    if (isEmissaoNFeEmContingencia) {
								    XMLUtils.addContentElement(infNFe, "SegCodBarra", dados.segCodBarras);
							    }

							    if("S".equals(StringUtils.getNullAsEmpty(notaMDFEVO.asString("INDREENTREGA"))))
								{
								    XMLUtils.addContentElement(infNFe, "indReentrega", "1");
								}
							    
							    infMunDescarga.addContent(infNFe);
							    qntNFe++;
							}
						}
					}
				    
				    // Runs for both CT-e paths, so a global CT-e still adds its carried values to
				    // vCarga.
				    for (DynamicVO buscaValorNotaVO : notaConheTransVO)
					{
					    vCarga = vCarga.add(buscaValorNotaVO.asBigDecimal("VLRNOTA"));
					}
				}
			}
		    
		    // Every note adds its VLRNOTA and PESOBRUTO here, CT and CT-e notes included.
		    somaTotalNotas = somaTotalNotas + cabVO.asDouble("VLRNOTA");
		    somaPesoBrutoOC = somaPesoBrutoOC + cabVO.asDouble("PESOBRUTO");
		}

	    // With any mapped block, infDoc gets only the map's blocks, in HashMap iteration order,
	    // and the initial block is left out; with none, the initial block is the only child.
	    if(mapInfMunDescarga.size() > 0)
		{
		    for (Map.Entry<BigDecimal, Element> map : mapInfMunDescarga.entrySet())
			{
			    infDoc.addContent(map.getValue());
			}
		}	
	    else
	    {
	    	infDoc.addContent(infMunDescarga);
	    }
	    infMDFe.addContent(infDoc);
	    //================
	    
	    if(ehVersaoMDFe3)
		{
		    // seg blocks sit between infDoc and tot, so this call must stay before the totals are
		    // built.
		    addSeg(infMDFe,viagemVO,manifestoVO);
		}	    
	    
	    Element tot = new Element("tot");
	    // Global CT-e writes qNFe and vCarga from transport-document values. Otherwise the last
	    // note visited decides: CT or CT-e gives qCTe/qCT with vCarga, any other model gives
	    // qNFe/qNF with somaTotalNotas, e.g. notes of 100.5 and 200 give 300.50. Zero counts are
	    // omitted.
	    if(ehEmissorCTeGlobalizado)
		{
		    // Tipo de emitede = 3 (CTe Globalizado)
		    if(qntNFe > 0) XMLUtils.addContentElement(tot, "qNFe", qntNFe);
		    XMLUtils.addContentElement(tot, "vCarga", decFormat2Casas.format(vCarga));
		}
	    else
		{
		    // Tipo de emitede = 1 (NORMAL)
		    if(57 == topVO.asInt("CODMODDOC") || 8 == topVO.asInt("CODMODDOC"))
			{
			    if(qntCTe > 0) XMLUtils.addContentElement(tot, "qCTe", qntCTe);
			    if(qntCT > 0) XMLUtils.addContentElement(tot, "qCT", qntCT);
			    
			    XMLUtils.addContentElement(tot, "vCarga", decFormat2Casas.format(vCarga));
			}
		    else
			{
			    if(qntNFe > 0) XMLUtils.addContentElement(tot, "qNFe", qntNFe);
			    if(qtdNF > 0) XMLUtils.addContentElement(tot, "qNF", qtdNF);
			    
			    XMLUtils.addContentElement(tot, "vCarga", decFormat2Casas.format(somaTotalNotas));
			}
		}
	    // Also keyed on the last note: transport documents take unit and weight from the manifest
	    // and abort with CORE_E04594 when UNMED is blank or PESOBRUTOTOT is zero; a weight of
	    // 1250.5 is written as 1250.5000.
	    if(57 == topVO.asInt("CODMODDOC") || 8 == topVO.asInt("CODMODDOC"))
		{
		    XMLUtils.addContentElement(tot, "cUnid", manifestoVO.asString("UNMED"));
		    if("".equals(StringUtils.getNullAsEmpty(manifestoVO.asString("UNMED"))) || manifestoVO.asBigDecimalOrZero("PESOBRUTOTOT").compareTo(BigDecimal.ZERO)==0 ) 
		    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04594",new Exception("Unidade de Medida e Peso Bruto Total não podem ficar em branco"));
		    XMLUtils.addContentElement(tot, "qCarga", decFormat4casas.format(manifestoVO.asBigDecimal("PESOBRUTOTOT")));
		}
	    else
		{
		    // Other documents use unit 01 and the summed note weights; a zero sum omits qCarga,
		    // and with the send flag set aborts with CORE_E04593.
		    XMLUtils.addContentElement(tot, "cUnid", "01");
		    if(somaPesoBrutoOC > 0) XMLUtils.addContentElement(tot, "qCarga", decFormat4casas.format(somaPesoBrutoOC));
		    else if(envioPeloSankhyaw) 
		    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04593",new Exception("Peso Bruto das notas deve ser maior que zero, verifique no Cabeçalho das notas do MDF-e."));
		}
	    infMDFe.addContent(tot);
	    //================
	    
	    if(ehVersaoMDFe3)
		{
		    addLacre(infMDFe,manifestoVO);
		}
	    
	    addAutXmlCnpjANTT(infMDFe);
	    
	    gerarInfRespTec(infMDFe, viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF"));
	    
	    // Id and versao are set last, after every child is in place.
	    XMLUtils.setAttibuteValue(infMDFe, "Id", "MDFe" + chave.getChave());
	    XMLUtils.setAttibuteValue(infMDFe, "versao", ComercialUtils.getVersaoMDFe(viagemVO.asInt("Empresa.EmpresaFinanceiro.VERSAOMDFE")));
	    mdfe.addContent(infMDFe);
	    
	    // The MDF-e namespace is pushed onto every descendant, so the elements above are created
	    // without one.
	    XMLUtils.setNamespaceRecursively(mdfe, MDFeUtils.NAMESPACE_MDFE);
	    return mdfe;
	}
	finally {
		// Releases the session even when any step above throws.
		JdbcWrapper.closeSession(jdbcWrapper);
	}
    }
    
    /**
     * Adds one autXML with the CNPJ from parameter mge.cte.mdfe.cnpjantt; an empty value is
     * treated as unset and adds nothing.
     */
    private void addAutXmlCnpjANTT(Element infMDFe) throws Exception
    {
	String cnpjAntt = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.cte.mdfe.cnpjantt"));
	if(cnpjAntt != null)
	{
	    // caso seja informado o parâmetro, deve ser adicionado a tag <autXML> no xml
	    Element cpnjAnttInfo = new Element("autXML");
	    XMLUtils.addContentElement(cpnjAnttInfo, "CNPJ", cnpjAntt);
	    
	    infMDFe.addContent(cpnjAnttInfo);
	}
    }
    
    /**
     * infRespTec is added once the current time reaches the start date from
     * NFeUtils.getDataInicioNotaTecnica, which receives the parameter name, the company UF and the
     * class default; before that the block is omitted.
     */
    private void gerarInfRespTec(Element infMDFe, String uf) 
    {
        Timestamp dataInicio = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.nota.tecnica.mdfe.02.2018", uf, GeradorXmlMDFe.DATA_NT_02_2018_MDFE);
    	
    	if (System.currentTimeMillis() >= dataInicio.getTime()) {
	    	Element infRespTec = new Element("infRespTec");
	    	
	    	XMLUtils.addContentElement(infRespTec, "CNPJ", "26314062000161");
	    	XMLUtils.addContentElement(infRespTec, "xContato", "Responsavel Tecnico");
	    	XMLUtils.addContentElement(infRespTec, "email", "contato@fornecedor.example");
	    	XMLUtils.addContentElement(infRespTec, "fone", "1100000000");
	    	
	    	infMDFe.addContent(infRespTec);
    	}
    }

    /**
     * Builds rodo under infModal in its own session. It reloads the traction vehicle and, for a
     * third-party vehicle, replaces the passed owner partner with CODPARCPROPANTT when filled,
     * else CODPARC. Children are appended in output order: infANTT or RNTRC, then veicTracao with
     * owner, drivers and body data, then one veicReboque per trailer.
     */
    private void modalRodoviario(DynamicVO viagemVO, DynamicVO manifestoVO, DynamicVO parcVeiVO, Element infModal) throws Exception
    {
	JdbcWrapper jdbcWrapper = null;
	try {
		jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();

	    //=================== rodo ===================================================================================//
	    DynamicVO veicTracaoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", Integer.valueOf(viagemVO.asInt("CODVEIPRIN")));
	    
	    boolean ehVeiculoProprio = "S".equals(veicTracaoVO.asString("PROPRIO"));
	    if(!ehVeiculoProprio)
	    {
	    	if (!BigDecimalUtil.isEmpty(veicTracaoVO.asBigDecimal("CODPARCPROPANTT")))
	    	{
	    		parcVeiVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veicTracaoVO.asBigDecimal("CODPARCPROPANTT"));
	    	}
	    	else
	    	{
	    		parcVeiVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", veicTracaoVO.asBigDecimal("CODPARC"));
	    	}
	    }
	    
	    Element rodo = new Element("rodo");
	
	    // Version 3 moves RNTRC into infANTT; earlier versions write it directly under rodo, under
	    // the same three conditions.
	    if(ehVersaoMDFe3)
		{
		    addInfANTT(rodo,viagemVO,manifestoVO,veicTracaoVO);
		}
	    else if("S".equals(veicTracaoVO.asString("PROPRIO")) && StringUtils.isNotEmpty(viagemVO.asString("Empresa.RNTRC")) && MGECoreParameter.getParameterAsBoolean("com.enviar.rntrc.frota.propria"))
		{
		    // RNTRC da empresa somente quando o veículo é próprio
		    XMLUtils.addContentElement(rodo, "RNTRC", viagemVO.asString("Empresa.RNTRC"));
		}		
	    
	    Element veicTracao = new Element("veicTracao");
	    
	    if(veicTracaoVO.asBigDecimal("CODVEICULO") != null)
		{
		    XMLUtils.addContentElement(veicTracao, "cInt", veicTracaoVO.asBigDecimal("CODVEICULO"));
		}
	    
	    if(veicTracaoVO.asString("PLACA") != null) {
	    	// Plates are upper-cased, so abc1d23 is sent as ABC1D23.
	    	XMLUtils.addContentElement(veicTracao, "placa", veicTracaoVO.asString("PLACA").toUpperCase());
	    }

	    if(veicTracaoVO.asString("RENAVAM") != null)
	    {
		XMLUtils.addContentElement(veicTracao, "RENAVAM", veicTracaoVO.asString("RENAVAM"));
	    }
	    
	    // Tare is required: a null TARA aborts with CORE_E04595 naming the vehicle code.
	    if(veicTracaoVO.asBigDecimal("TARA") != null)
		{
		    XMLUtils.addContentElement(veicTracao, "tara", decFormat0Casas.format(veicTracaoVO.asBigDecimal("TARA")));
		}
	    else
		{
		    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04595", new Exception("Preencha a 'Tara' do veículo Código: " + veicTracaoVO.asBigDecimalOrZero("CODVEICULO").toString()));
		}
	    
	    if(veicTracaoVO.asBigDecimal("PESOMAX") != null)
		{
		    XMLUtils.addContentElement(veicTracao, "capKG", decFormat0Casas.format(veicTracaoVO.asBigDecimal("PESOMAX")));
		}
	    
	    if(veicTracaoVO.asBigDecimal("M3MAX") != null)
		{
		    XMLUtils.addContentElement(veicTracao, "capM3", decFormat0Casas.format(veicTracaoVO.asBigDecimal("M3MAX")));
		}
	    
	    // prop is added only for a third-party vehicle; TIPPESSOA F writes the partner's CGC_CPF
	    // as CPF, anything else as CNPJ, and RNTRC comes from the vehicle's ANTT field.
	    if(parcVeiVO != null)
	    {
		Element prop = new Element("prop");
		if(!ehVeiculoProprio)
		{
		    if("F".equals(parcVeiVO.asString("TIPPESSOA")))
			{
			    XMLUtils.addContentElement(prop, "CPF", parcVeiVO.asString("CGC_CPF"));
			}
		    else
			{
			    XMLUtils.addContentElement(prop, "CNPJ", parcVeiVO.asString("CGC_CPF"));
			}
		    
		    if(veicTracaoVO.asString("ANTT") != null)
			{
			    XMLUtils.addContentElement(prop, "RNTRC", veicTracaoVO.asString("ANTT"));
			}
		    
		    if(parcVeiVO.asString("RAZAOSOCIAL") != null)
			{
			    XMLUtils.addContentElement(prop, "xNome", parcVeiVO.asString("RAZAOSOCIAL"));
			}
		    
		    if(parcVeiVO.asString("IDENTINSCESTAD") != null)
		    {
		    	XMLUtils.addContentElement(prop, "IE", parcVeiVO.asString("IDENTINSCESTAD"));
		    }
		    
		    if(parcVeiVO.asString("Cidade.UnidadeFederativa.UF") != null)
		    {
		    	XMLUtils.addContentElement(prop, "UF", parcVeiVO.asString("Cidade.UnidadeFederativa.UF"));
		    }
		    	    
		    if(veicTracaoVO.asString("TIPOPROP") != null)
			{
			    XMLUtils.addContentElement(prop, "tpProp", veicTracaoVO.asString("TIPOPROP"));
			}
		    
		    veicTracao.addContent(prop);
		}
	    }
	    	    
	    // Drivers are filtered by trip only, not by manifest sequence; each row yields one
	    // condutor inside veicTracao, placed before tpRod.
	    Collection<DynamicVO> motoristasVO = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MotoristaMDF", "this.NUVIAG = ?", new Object[] { viagemVO.asBigDecimal("NUVIAG") }));	    
	    if(!motoristasVO.isEmpty()) 
		{
		    DynamicVO parcMotorisVO = null;
		    Element condutor = null;
		    for (DynamicVO motoristaVO : motoristasVO)
			{
			    parcMotorisVO = motoristaVO.asDymamicVO("Motorista");
			    
			    condutor = new Element("condutor");
			    if(parcMotorisVO.asString("NOMEPARC") != null)
				{
				    XMLUtils.addContentElement(condutor, "xNome", parcMotorisVO.asString("NOMEPARC"));
				}
			    if(parcMotorisVO.asString("CGC_CPF") != null)
				{
				    XMLUtils.addContentElement(condutor, "CPF", parcMotorisVO.asString("CGC_CPF"));
				}
			    
			    veicTracao.addContent(condutor);
			}
		}
	    
	    if(veicTracaoVO.asString("TIPOROD") != null)
		{
		    XMLUtils.addContentElement(veicTracao, "tpRod", veicTracaoVO.asString("TIPOROD"));
		}
	    if(veicTracaoVO.asString("TIPOCAR") != null)
		{
		    XMLUtils.addContentElement(veicTracao, "tpCar", veicTracaoVO.asString("TIPOCAR"));
		}
	    if(veicTracaoVO.asString("Cidade.UnidadeFederativa.UF") != null)
		{
		    XMLUtils.addContentElement(veicTracao, "UF", veicTracaoVO.asString("Cidade.UnidadeFederativa.UF"));
		}
	    
	    rodo.addContent(veicTracao);
	    
	    // Up to three trailers, taken from CODVEIREB1 to CODVEIREB3 in that order, skipping nulls.
	    Collection<BigDecimal> veiReboques = new ArrayList<BigDecimal>();
	    if(viagemVO.asBigDecimal("CODVEIREB1") != null)
		{
		    veiReboques.add(viagemVO.asBigDecimal("CODVEIREB1"));
		}
	    if(viagemVO.asBigDecimal("CODVEIREB2") != null)
		{
		    veiReboques.add(viagemVO.asBigDecimal("CODVEIREB2"));
		}
	    if(viagemVO.asBigDecimal("CODVEIREB3") != null)
		{
		    veiReboques.add(viagemVO.asBigDecimal("CODVEIREB3"));
		}
	    
	    DynamicVO veicReboqueVO = null;
	    DynamicVO parcVeiReboqVO = null;
	    for (BigDecimal veiReboque : veiReboques)
		{
		    Element veicReboque = new Element("veicReboque");
		    veicReboqueVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", veiReboque);
		    
		    parcVeiReboqVO = null;
		    // Trailer ownership is tested with PROPRIO = N, so a null or any other value loads no
		    // owner and writes no prop.
		    if("N".equals(veicReboqueVO.asString("PROPRIO")))
		    {
		    	parcVeiReboqVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",veicReboqueVO.asBigDecimal("CODPARC"));
		    }
		    
		    if(veicReboqueVO.asBigDecimal("CODVEICULO") != null)
			{
			    // Unlike veicTracao, the trailer's cInt goes through the whole-number formatter.
			    XMLUtils.addContentElement(veicReboque, "cInt",decFormat0Casas.format(veicReboqueVO.asBigDecimal("CODVEICULO")));
			}
		    if(veicReboqueVO.asString("PLACA") != null)
			{
			    XMLUtils.addContentElement(veicReboque, "placa", veicReboqueVO.asString("PLACA").toUpperCase());
			}
		    if(veicReboqueVO.asString("RENAVAM") != null)
		    {
		    	XMLUtils.addContentElement(veicReboque, "RENAVAM", veicReboqueVO.asString("RENAVAM"));
		    }
		    if(veicReboqueVO.asBigDecimal("TARA") != null)
			{
			    XMLUtils.addContentElement(veicReboque, "tara", decFormat0Casas.format(veicReboqueVO.asBigDecimal("TARA")));
			}
		    if(veicReboqueVO.asBigDecimal("PESOMAX") != null)
			{
			    XMLUtils.addContentElement(veicReboque, "capKG", decFormat0Casas.format(veicReboqueVO.asBigDecimal("PESOMAX")));
			}
		    if(veicReboqueVO.asBigDecimal("M3MAX") != null)
			{
			    XMLUtils.addContentElement(veicReboque, "capM3", decFormat0Casas.format(veicReboqueVO.asBigDecimal("M3MAX")));
			}
		    
		    if(parcVeiReboqVO != null)
		    {
		    	Element propReb = new Element("prop");

		    	if ("N".equals(veicReboqueVO.asString("PROPRIO")))
		    	{
			    	if ("F".equals(parcVeiReboqVO.asString("TIPPESSOA"))) 
			    	{
					    XMLUtils.addContentElement(propReb, "CPF", parcVeiReboqVO.asString("CGC_CPF"));
			    	}
			    	else
			    	{
					    XMLUtils.addContentElement(propReb, "CNPJ", parcVeiReboqVO.asString("CGC_CPF"));
			    	}
				    
			    	if (veicReboqueVO.asString("ANTT") != null)
			    	{
						XMLUtils.addContentElement(propReb, "RNTRC", veicReboqueVO.asString("ANTT"));
			    	}

			    	if (parcVeiReboqVO.asString("RAZAOSOCIAL") != null)
			    	{
					    XMLUtils.addContentElement(propReb, "xNome", parcVeiReboqVO.asString("RAZAOSOCIAL"));
			    	}

			    	if (parcVeiReboqVO.asString("IDENTINSCESTAD") != null)
			    	{
			    		XMLUtils.addContentElement(propReb, "IE", parcVeiReboqVO.asString("IDENTINSCESTAD"));
			    	}
				    
			    	if (parcVeiReboqVO.asString("Cidade.UnidadeFederativa.UF") != null)
				    {
				    	XMLUtils.addContentElement(propReb, "UF", parcVeiReboqVO.asString("Cidade.UnidadeFederativa.UF"));
				    }
			    	
			    	if (veicReboqueVO.asString("TIPOPROP") != null)
			    	{
					    XMLUtils.addContentElement(propReb, "tpProp", veicReboqueVO.asString("TIPOPROP"));
			    	}

			    	veicReboque.addContent(propReb);
		    	}
		    }
		    if(veicReboqueVO.asString("TIPOCAR") != null)
			{
			    XMLUtils.addContentElement(veicReboque, "tpCar", veicReboqueVO.asString("TIPOCAR"));
			}
		    if(veicReboqueVO.asString("Cidade.UnidadeFederativa.UF") != null)
			{
			    XMLUtils.addContentElement(veicReboque, "UF", veicReboqueVO.asString("Cidade.UnidadeFederativa.UF"));
			}
		    
		    rodo.addContent(veicReboque);
		}
	    
	    infModal.addContent(rodo);
	}
	finally {
		JdbcWrapper.closeSession(jdbcWrapper);
	}
    }
    
    /**
     * Builds aquav. Vessel type, vessel code, vessel name, boarding port and destination port are
     * required and abort with codes CORE_E04596 to CORE_E04599 when empty; the transshipment port
     * and navigation type are written without checks. Terminal, convoy and empty-unit lists
     * follow, each read by trip and manifest sequence.
     */
    private void modalAquaviario(DynamicVO viagemVO, DynamicVO manifestoVO, DynamicVO veicTracaoVO, DynamicVO cabecalhoNotaVO, Element infModal) throws Exception
    {
    	BigDecimal seqMDFE = manifestoVO.asBigDecimal("SEQMDFE");
    	BigDecimal numViag = manifestoVO.asBigDecimal("NUVIAG");
    	BigDecimal numContainer = veicTracaoVO.asBigDecimal("CODVEICULO");
    	
	    Element aquav = new Element("aquav");
	    XMLUtils.addContentElement(aquav,"irin", manifestoVO.asString("IRINNAVIO"));
	    
	    if (BigDecimalUtil.isEmpty(veicTracaoVO.asBigDecimal("TIPOEMBARCACAO"))) {
	    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04596", new Exception("O campo Tipo Embarcação deve ser preenchido para o MDF-e Aquaviário"));
	    }
	    
	    XMLUtils.addContentElement(aquav,"tpEmb", veicTracaoVO.asBigDecimal("TIPOEMBARCACAO"));
	    
	    if (StringUtils.isEmpty(veicTracaoVO.asString("CODEMBARCACAO"))) {
	    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04597", new Exception("O campo Cód. Embarcação deve ser preenchido para o MDF-e Aquaviário"));
	    }
	    XMLUtils.addContentElement(aquav,"cEmbar", veicTracaoVO.asString("CODEMBARCACAO"));
	    
	   if (StringUtils.isEmpty(veicTracaoVO.asString("NOMEEMBARCACAO"))) {
		   throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04598", new Exception("O campo Nome Embarcação deve ser preenchido para o MDF-e Aquaviário"));
	   }
	    XMLUtils.addContentElement(aquav,"xEmbar", veicTracaoVO.asString("NOMEEMBARCACAO"));
	    // nViag is the trip number taken from the trip record.
	    XMLUtils.addContentElement(aquav,"nViag", viagemVO.asBigDecimal("NUVIAG"));
	    
	    if (StringUtils.isEmpty(manifestoVO.asString("CODPORTOEMBARQUE"))) {
	    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04599", new Exception("O campo Cód. Porto Embarcação deve ser preenchido para o MDF-e Aquaviário"));
	    }
	    XMLUtils.addContentElement(aquav,"cPrtEmb", manifestoVO.asString("CODPORTOEMBARQUE"));
	    
	    if (StringUtils.isEmpty(manifestoVO.asString("CODPORTODESTINO"))) {
	    	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04596", new Exception("O campo Tipo Embarcação deve ser preenchido para o MDF-e Aquaviário"));
	    }
	    XMLUtils.addContentElement(aquav,"cPrtDest", manifestoVO.asString("CODPORTODESTINO"));
	    XMLUtils.addContentElement(aquav,"prtTrans", manifestoVO.asString("CODPORTOTRANSBORDO"));
	    XMLUtils.addContentElement(aquav,"tpNav", manifestoVO.asBigDecimal("TIPONAVEGACAO"));
	    
	    // The order of these calls fixes the order of the lists inside aquav.
	    addInfTermCarreg(aquav,seqMDFE, numViag, manifestoVO);
	    addInfTermDescarreg(aquav,seqMDFE, numViag, manifestoVO);
	    addInfEmbComb(aquav,seqMDFE, numViag, manifestoVO);
	    addInfUnidCargaVazia(aquav,seqMDFE, numViag, manifestoVO);
	    addInfUnidTranspVazia(aquav,seqMDFE, numViag, manifestoVO);
	    
	    infModal.addContent(aquav);
	}
    
    /**
     * One infTermCarreg per TerminaisCarregamento row, with trip and sequence read from the
     * manifest.
     */
    private void addInfTermCarreg(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO) throws Exception
    {
    	FinderWrapper finderTermCarreg = new FinderWrapper("TerminaisCarregamento", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	    finderTermCarreg.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
    	Collection<DynamicVO> codTermCarreg = this.dwfEntityFacade.findByDynamicFinderAsVO(finderTermCarreg);
    	DynamicVO codTermCarregVO = null;
	    Element termcar = null;
	    for (DynamicVO i : codTermCarreg) 
	    {
	    	codTermCarregVO = i;
	    	termcar = new Element("infTermCarreg");
    		XMLUtils.addContentElement(termcar, "cTermCarreg",codTermCarregVO.asString("CODTERMCARREG"));
    		XMLUtils.addContentElement(termcar, "xTermCarreg",codTermCarregVO.asString("NOMETERMCARREG"));
    		aquav.addContent(termcar);
    	}
    }
    
    /**
     * One infTermDescarreg per TerminaisDescarregamento row of the same trip and sequence.
     */
    private void addInfTermDescarreg(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO) throws Exception
    {
    	FinderWrapper finderTermDescarreg = new FinderWrapper("TerminaisDescarregamento", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	    finderTermDescarreg.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
    	Collection<DynamicVO> codTermDescarreg = this.dwfEntityFacade.findByDynamicFinderAsVO(finderTermDescarreg);
    	DynamicVO codTermDescarregVO = null;
	    Element termdes = null;
	    for (DynamicVO i : codTermDescarreg) 
	    {
	    	codTermDescarregVO = i;
	    	termdes = new Element("infTermDescarreg");
    		XMLUtils.addContentElement(termdes, "cTermDescarreg",codTermDescarregVO.asString("CODTERMDESC"));
    		XMLUtils.addContentElement(termdes, "xTermDescarreg",codTermDescarregVO.asString("NOMETERMDESC"));
    		aquav.addContent(termdes);
    	}
    }
    
    /**
     * Convoy vessels take code and trimmed name from the linked Veiculo record.
     */
    private void addInfEmbComb(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO) throws Exception
    {
    	FinderWrapper finderEmbComboio = new FinderWrapper("EmbarcacoesComboio", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	    finderEmbComboio.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
    	Collection<DynamicVO> codEmbComboio = this.dwfEntityFacade.findByDynamicFinderAsVO(finderEmbComboio);
    	DynamicVO codEmbComboioVO = null;
	    Element embComb = null;
	    for (DynamicVO i : codEmbComboio) 
	    {
	    	codEmbComboioVO = i;
	    	embComb = new Element("infEmbComb");
    		XMLUtils.addContentElement(embComb, "cEmbComb",codEmbComboioVO.asString("Veiculo.CODEMBARCACAO"));
    		XMLUtils.addContentElement(embComb, "xBalsa",StringUtils.trim(codEmbComboioVO.asString("Veiculo.NOMEEMBARCACAO")));
    		aquav.addContent(embComb);
    	}
    }
    
    /**
     * One infUnidCargaVazia per empty cargo unit row, with id and type.
     */
    private void addInfUnidCargaVazia(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO) throws Exception
    {
    	FinderWrapper finderUnidCargaVazia = new FinderWrapper("UnidadesCargaVazia", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	    finderUnidCargaVazia.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
    	Collection<DynamicVO> codUnidCargaVazia = this.dwfEntityFacade.findByDynamicFinderAsVO(finderUnidCargaVazia);
    	DynamicVO codUnidCargaVaziaVO = null;
	    Element unidCV = null;
	    for (DynamicVO i : codUnidCargaVazia) 
	    {
	    	codUnidCargaVaziaVO = i;
	    	unidCV = new Element("infUnidCargaVazia");
    		XMLUtils.addContentElement(unidCV, "idUnidCargaVazia",codUnidCargaVaziaVO.asString("IDUNIDCARGAVAZIA"));
    		XMLUtils.addContentElement(unidCV, "tpUnidCargaVazia",codUnidCargaVaziaVO.asBigDecimal("TIPOUNICARGAVAZIA"));
    		aquav.addContent(unidCV);
    	}
    }
    
    /**
     * One infUnidTranspVazia per empty transport unit row, with id and type.
     */
    private void addInfUnidTranspVazia(Element aquav, BigDecimal seqMDFE, BigDecimal numViag, DynamicVO manifestoVO) throws Exception
    {
    	FinderWrapper finderUnidTranspVazia = new FinderWrapper("UnidadesTransporteVazia", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	    finderUnidTranspVazia.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
    	Collection<DynamicVO> codTranspVazia = this.dwfEntityFacade.findByDynamicFinderAsVO(finderUnidTranspVazia);
    	DynamicVO codTranspVaziaVO = null;
	    Element unidTV = null;
	    for (DynamicVO i : codTranspVazia) 
	    {
	    	codTranspVaziaVO = i;
	    	unidTV = new Element("infUnidTranspVazia");
    		XMLUtils.addContentElement(unidTV, "idUnidTranspVazia",codTranspVaziaVO.asString("IDUNIDTRANSVAZIA"));
    		XMLUtils.addContentElement(unidTV, "tpUnidTranspVazia",codTranspVaziaVO.asBigDecimal("TIPOUNITRANSVAZIA"));
    		aquav.addContent(unidTV);
    	}
    }
    
    /**
     * Resolves the start UF. In order: a CT or CT-e with an origin UF on the manifest uses it; a
     * CT-e otherwise reads UFIni from its stored XML, leaving null when none is stored; a CT uses
     * the receiving city of the partner complement, else the sender partner's city, else aborts
     * with CORE_E04600; third-party or TIPMOV D documents use the manifest origin UF; all others
     * use the company UF.
     */
    private String getUFIni(DynamicVO cabVO, DynamicVO viagemVO, DynamicVO manifestoVO, boolean viagemContemDocTerceiro) throws Exception
    {
    	
    	int codModDoc = cabVO.asInt("TipoOperacao.CODMODDOC");
    	String uf = null;
    	
    	if( (57 == codModDoc || 8 == codModDoc) && manifestoVO.asDymamicVO("UnidadeFederativaOrigem") != null  ) {
    		uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");	// Se informada utiliza a UF da cidade de origem.
    	} else if( 57 == codModDoc ) {  						 						
			// Any failure while reading or parsing the XML, a missing node included, is replaced
			// by CORE_E04601.
			try {
				// Tenta buscar a UFIni dentro da tag <UFIni> no XML do CT-e.
				DynamicVO arquivoCTeVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe", new Object[] { cabVO.asBigDecimal("NUNOTA") });
				if( arquivoCTeVO.asClob("XML") != null ) {
					char[] config = arquivoCTeVO.asClob("XML");
					Document doc = XMLUtils.buildDocumentFromString(new String(config));
					Element rootElem = doc.getRootElement();
					Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem,".//infCte");
					Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement,".//ide");
					uf = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//UFIni").getText());
				}
			} catch(Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04601", new Exception("Nao foi possivel buscar a UFIni no XML do CT-e."));
			}
		} else if( 8 == codModDoc ) {  													// Caso a UF de origem não tenha sido informada, a UF é a UF do recebimento, e caso não esteja no complemento do parceiro, é a UF do parceiro remetente.
	    	DynamicVO complementoParcVO = null;
	    	// A missing complement is not an error; the sender partner is tried next.
	    	try {
	    		complementoParcVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",new Object[] { cabVO.asBigDecimal("CODPARC") });
	    		
	    	} catch(FinderException ignore) {		// SE ENTROU AQUI, O COMPLEMENTO DO PARCEIRO NÃO FOI ENCONTRADO
	    	}
	    	DynamicVO unidadeFederativaVO;
	    	if(complementoParcVO != null && complementoParcVO.asBigDecimal("CODCIDRECEB") != null) {			// TODO Verificar se pega o UF correto aqui
	    		unidadeFederativaVO = complementoParcVO.asDymamicVO("Cidade.UnidadeFederativa");
	    	} else if(cabVO.asBigDecimal("CODPARCREMETENTE") != null) {
		    	DynamicVO parceiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",new Object[] { cabVO.asBigDecimal("CODPARCREMETENTE") });
		    	unidadeFederativaVO = parceiroVO.asDymamicVO("Cidade.UnidadeFederativa");
	    	} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04600", new Exception("O \"Cód. Cidade Recebimento\" do parceiro ou o \"Parceiro Remetente\" da nota devem ser informados."));
	    	}

	    	uf = unidadeFederativaVO.asString("UF");
		} else if(viagemContemDocTerceiro || "D".equals(cabVO.asString("TIPMOV"))) {
		    if(manifestoVO.asString("UnidadeFederativaOrigem.UF") != null) {
		    	uf = manifestoVO.asString("UnidadeFederativaOrigem.UF");
			}
		} else {
			uf = viagemVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
		}
    	return uf;    	
    }
    
    /**
     * Returns the loading municipality code and name and never returns null. A CT-e first reads
     * cMunIni and xMunIni from its stored XML; if no XML is stored the fallback applies: partner
     * city for third-party or TIPMOV D documents, else company city. An empty code throws
     * CORE_E05731; gerar calls this in the search loop and for infMunCarrega.
     */
    public DadosMunicipioCarregamento getMunicipioCarregamento(DynamicVO cabVO, DynamicVO viagemVO, boolean viagemContemDocTerceiro) throws Exception
    {
    	DadosMunicipioCarregamento municipio = new DadosMunicipioCarregamento();
    	int codModDoc = cabVO.asInt("TipoOperacao.CODMODDOC");
    	
    	String cMunCarrega = null;
    	String xMunCarrega = null;
    	
    	if(57 == codModDoc) {
			try {
				// Tenta buscar a cMunIni/xMunIni dentro da tag <cMunIni> no XML do CT-e.
				DynamicVO arquivoCTeVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoCTe", new Object[] { cabVO.asBigDecimal("NUNOTA") });
				if( arquivoCTeVO.asClob("XML") != null ) {
					char[] config = arquivoCTeVO.asClob("XML");
					Document doc = XMLUtils.buildDocumentFromString(new String(config));
					Element rootElem = doc.getRootElement();
					Element infCteElement = XMLUtils.SimpleXPath.selectSingleNode(rootElem,".//infCte");
					Element ideElement = XMLUtils.SimpleXPath.selectSingleNode(infCteElement,".//ide");
					// Once the XML is present the code is not null even if the node is empty, so
					// an empty cMunIni skips the fallback and ends in CORE_E05731.
					cMunCarrega = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//cMunIni").getText());
					xMunCarrega = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.selectSingleNode(ideElement, ".//xMunIni").getText());
				}
			} catch(Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04602", new Exception("Nao foi possivel buscar a cMunIni ou o xMunIni no XML do CT-e."));
			}
    	}
    	
    	if(cMunCarrega == null) {
	    	if(viagemContemDocTerceiro || "D".equals(cabVO.asString("TIPMOV"))) {
	    		if(cabVO.asBigDecimal("Parceiro.Cidade.CODMUNFIS") != null)
	    		{
	    			// asLong turns a stored code such as 1234567 into the text 1234567 with no
	    			// decimal part.
	    			cMunCarrega  = String.valueOf(cabVO.asLong("Parceiro.Cidade.CODMUNFIS"));
	    			xMunCarrega = NFeUtils.removeCaracteresEspeciais(cabVO.asString("Parceiro.Cidade.NOMECID"));
	    		}
	    	} else {
	    		if(viagemVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") != null)
	    		{
	    			cMunCarrega = String.valueOf(viagemVO.asLong("Empresa.Cidade.CODMUNFIS"));
	    			xMunCarrega = NFeUtils.removeCaracteresEspeciais(viagemVO.asString("Empresa.Cidade.NOMECID"));
	    		}
	    	}
    	}
    	
    	if(StringUtils.isEmpty(cMunCarrega)) {
    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05731", new Exception("Nao foi possivel encontrar o Mun. domicílio fiscal, verifique os cadastros de Empresa e Parceiro."));
    	}
    	
    	municipio.codigo = cMunCarrega;
    	municipio.nome = xMunCarrega;
    	
    	return municipio;
    }
    
    /**
     * Finds or creates the infMunDescarga for a model 55 note. Own documents not TIPMOV D unload
     * at the destination partner when CODPARCDEST is positive, else at the note's partner, each
     * preferring the ComplementoParc delivery city (CODCIDENTREGA positive) over the partner's own
     * city; third-party or D documents unload at the note company's city. The chosen city is
     * written to chave, so the last document processed sets the closing city.
     */
    private Element getInfMunDescarga(Map<BigDecimal, Element> mapInfMunDescarga, DynamicVO cabVO, DynamicVO parcDestNotaVO, DynamicVO parcNotaVO, DynamicVO empNotaVO, boolean viagemContemDocTerceiro, ChaveMDFe chave) throws Exception
    {
    	BigDecimal codMunFiscal = null;
    	String descrMunFiscal = null;
    	
		if(!viagemContemDocTerceiro && !"D".equals(cabVO.asString("TIPMOV")))
		{
		    if(cabVO.asLong("CODPARCDEST") > 0)
			{
			    DynamicVO complementoParcDestVO = null;
			    try
			    {
			    complementoParcDestVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",new Object[] { cabVO.asBigDecimal("CODPARCDEST") });
			    }
			    catch(FinderException ignore)
			    {}
			    if(complementoParcDestVO != null && complementoParcDestVO.asLong("CODCIDENTREGA") > 0)
				{
				    DynamicVO cidEntregaParcDestVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", complementoParcDestVO.asBigDecimal("CODCIDENTREGA"));
				    	codMunFiscal  = cidEntregaParcDestVO.asBigDecimal("CODMUNFIS");
				    	descrMunFiscal = NFeUtils.removeCaracteresEspeciais(cidEntregaParcDestVO.asString("NOMECID"));
					    chave.setCodCidEncerramento(cidEntregaParcDestVO.asBigDecimal("CODCID"));
				}
			    else
				{
				    codMunFiscal   = parcDestNotaVO.asBigDecimal("Cidade.CODMUNFIS");
				    descrMunFiscal = NFeUtils.removeCaracteresEspeciais(parcDestNotaVO.asString("Cidade.NOMECID"));
				    chave.setCodCidEncerramento(parcDestNotaVO.asBigDecimal("CODCID"));
				}
			}
		    else
			{
			    DynamicVO complementoParcNotaVO = null;
			    try
			    {
			    	complementoParcNotaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",new Object[] { parcNotaVO.asBigDecimal("CODPARC") });
			    }
			    catch(FinderException ignore)
			    {}
			    if(complementoParcNotaVO != null && complementoParcNotaVO.asLong("CODCIDENTREGA") > 0)
				{
				    DynamicVO cidEntregaParcNotaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", complementoParcNotaVO.asBigDecimal("CODCIDENTREGA"));
				    	codMunFiscal = cidEntregaParcNotaVO.asBigDecimal("CODMUNFIS");
				    	descrMunFiscal = NFeUtils.removeCaracteresEspeciais(cidEntregaParcNotaVO.asString("NOMECID"));
					    chave.setCodCidEncerramento(cidEntregaParcNotaVO.asBigDecimal("CODCID"));
				}
			    else
				{
				    codMunFiscal   = parcNotaVO.asBigDecimal("Cidade.CODMUNFIS");
				    descrMunFiscal = NFeUtils.removeCaracteresEspeciais(parcNotaVO.asString("Cidade.NOMECID"));
				    chave.setCodCidEncerramento(parcNotaVO.asBigDecimal("CODCID"));
				}
			}
		}
		else
		{
		    	codMunFiscal = empNotaVO.asBigDecimal("Cidade.CODMUNFIS");
		    	descrMunFiscal = NFeUtils.removeCaracteresEspeciais(empNotaVO.asString("Cidade.NOMECID"));
			    chave.setCodCidEncerramento(empNotaVO.asBigDecimal("CODCID"));
		}
		
		Element infMunDescarga;
		// New blocks get code and name once; later notes with the same code reuse the block and
		// keep the first name.
		if(mapInfMunDescarga.containsKey(codMunFiscal))
		{
			infMunDescarga = mapInfMunDescarga.get(codMunFiscal);
		} 
		else
		{
			
			infMunDescarga = new Element("infMunDescarga");
			
			XMLUtils.addContentElement(infMunDescarga, "cMunDescarga",  codMunFiscal);
			XMLUtils.addContentElement(infMunDescarga, "xMunDescarga", descrMunFiscal);
			mapInfMunDescarga.put(codMunFiscal, infMunDescarga);
		}
		return infMunDescarga;
    }
    
    /**
     * Strips leading zeros and all spaces, then applies a ten-placeholder mask when ten or fewer
     * characters remain and an eleven-placeholder mask otherwise. Example: 0 11 3333 4444 becomes
     * 1133334444, ten characters, so the ten-place mask is used. Blank input returns an empty
     * string; all zeros leaves an empty buffer.
     */
    private String formatTelefone(String numeroTelefone)
    {
	if(numeroTelefone == null || numeroTelefone.trim().length() <= 0)
	    return "";
    
	// i starts at -1 because the do-while increments before its first test; 48 is the character
	// code of 0.
	int i =- 1;
    
	// ignora os zeros à esquerda
	do
	    i++;
	while(i < numeroTelefone.length() && numeroTelefone.charAt(i) == 48);
	
	StringBuffer telefoneBuffer = new StringBuffer(16);
	for(; i < numeroTelefone.length(); i++)
	    if(numeroTelefone.charAt(i) != ' ')
		telefoneBuffer.append(numeroTelefone.charAt(i));
	
	return new StringFormat().format(telefoneBuffer.toString(), telefoneBuffer.length() <= 10 ? "##########" : "###########");
    }
    
    /**
     * infANTT collects RNTRC, CIOT, vale-pedágio and contratante entries in that order and is
     * attached to rodo only when at least one child was added.
     */
    private void addInfANTT(Element rodo, DynamicVO viagemVO, DynamicVO manifestoVO, DynamicVO veicTracaoVO) throws Exception
    {
	Element infANTT = new Element("infANTT");
	
	if("S".equals(veicTracaoVO.asString("PROPRIO")) && StringUtils.isNotEmpty(viagemVO.asString("Empresa.RNTRC")) && MGECoreParameter.getParameterAsBoolean("com.enviar.rntrc.frota.propria"))
	{
	    // RNTRC da empresa somente quando o veículo é próprio
	    XMLUtils.addContentElement(infANTT, "RNTRC", viagemVO.asString("Empresa.RNTRC"));
	}
	
	addInfCIOT(infANTT,viagemVO,manifestoVO);
	addValePed(infANTT,manifestoVO);
	addInfContratante(infANTT,manifestoVO);
	
	if(!infANTT.getChildren().isEmpty()) rodo.addContent(infANTT);
    }
    
    private void addInfCIOT(Element infANTT, DynamicVO viagemVO, DynamicVO manifestoVO) throws Exception
    {
	FinderWrapper finderCodIdentOperTranporte = new FinderWrapper("CodigoIdentOperacaoTransporte", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	finderCodIdentOperTranporte.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
	Collection<DynamicVO> codIdentOperTranporteCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderCodIdentOperTranporte);
	
	if(!codIdentOperTranporteCol.isEmpty())
	    {
		Element infCIOT = null;
		for (DynamicVO codIdentOperTransporteVO : codIdentOperTranporteCol)
		{
		    infCIOT = new Element("infCIOT");
	    
		    // CIOT goes through StringUtils.stringZero with size 12; with no partner on the row it
		    // is tied to the company CNPJ, else to the partner's CPF (size 11) or CNPJ (size 14)
		    // by TIPPESSOA.
		    XMLUtils.addContentElement(infCIOT, "CIOT", StringUtils.stringZero(codIdentOperTransporteVO.asString("CIOT"), 12));
	    
		    if(codIdentOperTransporteVO.asBigDecimal("CODPARCCIOT") == null)
			{
			    if(viagemVO.asString("Empresa.CGC") != null)
				{
				    XMLUtils.addContentElement(infCIOT, "CNPJ", viagemVO.asString("Empresa.CGC"));
				}
			}
		    else
			{
			    DynamicVO parceiroEmitenteCIOTVO = codIdentOperTransporteVO.asDymamicVO("Parceiro");
			    if(parceiroEmitenteCIOTVO.asString("CGC_CPF") != null)
				{
				    if("F".equals(parceiroEmitenteCIOTVO.asString("TIPPESSOA")))
					{
					    XMLUtils.addContentElement(infCIOT, "CPF", StringUtils.stringZero(parceiroEmitenteCIOTVO.asString("CGC_CPF"), 11));
					}
				    else
					{
					    XMLUtils.addContentElement(infCIOT, "CNPJ", StringUtils.stringZero(parceiroEmitenteCIOTVO.asString("CGC_CPF"), 14));
					}
				}
			}
		    
	    	infANTT.addContent(infCIOT);
		}
	    }
    }
    
    /**
     * All vale-pedágio rows share one valePed with one disp each; nCompra and vValePed are always
     * written, the value with two decimals.
     */
    private void addValePed(Element infANTT, DynamicVO manifestoVO) throws Exception
    {
	FinderWrapper finderValePedagio = new FinderWrapper("ValePedagioMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	finderValePedagio.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
	Collection<DynamicVO> valePedagioCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderValePedagio);

	if(!valePedagioCol.isEmpty())
	    {
		Element valePed = new Element("valePed");
		
		Element disp = null;
		for (DynamicVO valePedagioVO : valePedagioCol)
		{
		    disp = new Element("disp");
	    
		    if(valePedagioVO.asString("ParceiroFornecedor.CGC_CPF") != null)
			{
			    XMLUtils.addContentElement(disp, "CNPJForn", StringUtils.stringZero(valePedagioVO.asString("ParceiroFornecedor.CGC_CPF"), 14));
			}
		    
		    if(valePedagioVO.asBigDecimal("CODPARCPAG") != null)
			{
			    DynamicVO parceiroPaganteVO = valePedagioVO.asDymamicVO("ParceiroPagante");
			    if(parceiroPaganteVO.asString("CGC_CPF") != null)
				{
				    if("F".equals(parceiroPaganteVO.asString("TIPPESSOA")))
					{
					    XMLUtils.addContentElement(disp, "CPFPg", StringUtils.stringZero(parceiroPaganteVO.asString("CGC_CPF"), 11));
					}
				    else
					{
					    XMLUtils.addContentElement(disp, "CNPJPg", StringUtils.stringZero(parceiroPaganteVO.asString("CGC_CPF"), 14));
					}
				}
			}
		    
		    XMLUtils.addContentElement(disp, "nCompra", valePedagioVO.asString("NUCOMPRA"));
		    XMLUtils.addContentElement(disp, "vValePed", decFormat2Casas.format(valePedagioVO.asBigDecimal("VLRPEDAGIO")));
		    
		    valePed.addContent(disp);
		}
	    
	    infANTT.addContent(valePed);
	    }
    }
    
    /**
     * One infContratante per row; a partner without CGC_CPF still produces an empty
     * infContratante.
     */
    private void addInfContratante(Element infANTT, DynamicVO manifestoVO) throws Exception
    {
	FinderWrapper finderContratante = new FinderWrapper("ContratanteMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	finderContratante.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
	Collection<DynamicVO> contratantesCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderContratante);
	
	if(!contratantesCol.isEmpty())
	    {
		Element infContratante = null;
		for (DynamicVO contratanteVO : contratantesCol)
		{
	    	infContratante =  new Element("infContratante");
		    DynamicVO parceiroContratanteVO = contratanteVO.asDymamicVO("Parceiro");
		    if(parceiroContratanteVO.asString("CGC_CPF") != null)
			{
			    if("F".equals(parceiroContratanteVO.asString("TIPPESSOA")))
				{
				    XMLUtils.addContentElement(infContratante, "CPF", StringUtils.stringZero(parceiroContratanteVO.asString("CGC_CPF"), 11));
				}
			    else
				{
				    XMLUtils.addContentElement(infContratante, "CNPJ", StringUtils.stringZero(parceiroContratanteVO.asString("CGC_CPF"), 14));
				}
			}
		    
		    infANTT.addContent(infContratante);
		}
	    }
    }
    
    /**
     * Adds peri children for the dangerous products of one note, matched by trip, sequence and
     * NUNOTA; the element passed is the infNFe or infCTe, despite the parameter name.
     */
    private void addPeri(Element infDoc, DynamicVO notaMDFEVO) throws Exception
    {
	FinderWrapper finderProdutoPerigosos = new FinderWrapper("ProdutoPerigosoNotaMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.NUNOTA = ?");
	finderProdutoPerigosos.setFinderArguments(new Object[] { notaMDFEVO.asBigDecimal("NUVIAG"),notaMDFEVO.asBigDecimal("SEQMDFE"), notaMDFEVO.asBigDecimal("NUNOTA") });
	Collection<DynamicVO> produtosPerigososCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderProdutoPerigosos);
	
	if(!produtosPerigososCol.isEmpty())
	{
	    Element peri = null;
	    for (DynamicVO produtoPerigosoVO : produtosPerigososCol)
		{
		    peri = new Element("peri");
			    
		    XMLUtils.addContentElement(peri, "nONU", produtoPerigosoVO.asString("NUMONU"));		    
		    XMLUtils.addContentElement(peri, "qTotProd", produtoPerigosoVO.asString("QTDTOTPROD"));
		    
		    infDoc.addContent(peri);
		}
	}
    }
    
    /**
     * One seg per SeguroMDFE row, laid out as infResp, infSeg, nApol, then every nAver.
     */
    private void addSeg(Element infMDFe, DynamicVO viagemVO, DynamicVO manifestoVO) throws Exception
    {
	FinderWrapper finderSeguros = new FinderWrapper("SeguroMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	finderSeguros.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
	Collection<DynamicVO> segurosCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderSeguros);
	
	if(!segurosCol.isEmpty())
	    {
		Element seg = null;
		for (DynamicVO seguroVO : segurosCol)
		{
		    seg = new Element("seg");
	    
		    Element infResp = new Element("infResp");
		    
		    DynamicVO respSeguroVO = null;
		    String responsavelSeguro = null;
		    
		    String cpfCnpjRespSeguro = null;
		    String tagCpfCnpjRespSeguro = null;
		    // A null CODPARCRESPSEG makes the issuing company responsible (respSeg 1, its CGC as
		    // CNPJ); otherwise Parceiro2 is responsible (respSeg 2), tagged CPF or CNPJ by
		    // TIPPESSOA.
		    if(seguroVO.asBigDecimal("CODPARCRESPSEG") == null)
			{
			    // propieto emitente é responsável pelo seguro
			    respSeguroVO = viagemVO.asDymamicVO("Empresa");
			    responsavelSeguro = RESP_SEG_PROPRIO_EMITENTE;
			    
			    cpfCnpjRespSeguro = respSeguroVO.asString("CGC");
			    tagCpfCnpjRespSeguro = "CNPJ";
			}
		    else
			{
			    // A empresa tomadora do serviço é responsável pelo seguro, poder ser TERCEIRO
			    respSeguroVO = seguroVO.asDymamicVO("Parceiro2");
			    responsavelSeguro = RESP_SEG_TERCEIRO;
			    
			    cpfCnpjRespSeguro = respSeguroVO.asString("CGC_CPF");
			    tagCpfCnpjRespSeguro = "F".equals(respSeguroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
			}
		    XMLUtils.addContentElement(infResp, "respSeg", responsavelSeguro);
	
		    if(cpfCnpjRespSeguro != null)
			{
			    XMLUtils.addContentElement(infResp, tagCpfCnpjRespSeguro, cpfCnpjRespSeguro);
			}
		    seg.addContent(infResp);
		    
		    DynamicVO seguradoraVO = seguroVO.asDymamicVO("Parceiro");
		    Element infSeg = new Element("infSeg");
		    String nomeSeguradora = StringUtils.getNullAsEmpty(seguradoraVO.asString("NOMEPARC"));
		    // The insurer name is cut to its first 30 characters; a null name becomes an empty
		    // xSeg.
		    XMLUtils.addContentElement(infSeg, "xSeg", nomeSeguradora.length() > 30 ? nomeSeguradora.substring(0, 30) : nomeSeguradora);
		    if(seguradoraVO.asString("CGC_CPF") != null)
			{
			    XMLUtils.addContentElement(infSeg, "CNPJ", StringUtils.stringZero(seguradoraVO.asString("CGC_CPF"), 14));
			}
		    seg.addContent(infSeg);
		    
		    XMLUtils.addContentElement(seg, "nApol", seguroVO.asString("NUMAPOLICE"));
	
		    // Endorsements are matched on the policy number as well as trip and sequence.
		    FinderWrapper finderAverbacoes = new FinderWrapper("AverbacaoSeguroMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ? AND this.NUMAPOLICE = ?");
		    finderAverbacoes.setFinderArguments(new Object[] { seguroVO.asBigDecimal("NUVIAG"),seguroVO.asBigDecimal("SEQMDFE"), seguroVO.asString("NUMAPOLICE") });
		    Collection<DynamicVO> averbacoesCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderAverbacoes);
		    	    
		    if(!averbacoesCol.isEmpty())
			{
			    for (DynamicVO averbacaoVO : averbacoesCol)
				{
				    XMLUtils.addContentElement(seg, "nAver", averbacaoVO.asString("NUMAVERB"));
				}
			}
	    
		    infMDFe.addContent(seg);
		}
	    }
    }
    
    /**
     * Each seal becomes its own lacres element holding a single nLacre.
     */
    private void addLacre(Element infMDFe, DynamicVO manifestoVO) throws Exception
    {
	FinderWrapper finderLacre = new FinderWrapper("LacreMDFE", "this.NUVIAG = ? AND this.SEQMDFE = ?");
	finderLacre.setFinderArguments(new Object[] { manifestoVO.asBigDecimal("NUVIAG"),manifestoVO.asBigDecimal("SEQMDFE") });
	Collection<DynamicVO> lacresCol = this.dwfEntityFacade.findByDynamicFinderAsVO(finderLacre);
	
	if(!lacresCol.isEmpty())
	    {
		for (DynamicVO lacreVO : lacresCol)
		{
		    Element lacres = new Element("lacres");			    
		    XMLUtils.addContentElement(lacres, "nLacre", lacreVO.asString("NUMLACRE"));		    
		    infMDFe.addContent(lacres);
		}
	    }
    }
    
    /**
     * Local date-time text without offset for the given UF, using the current time of day.
     */
    private String buildDataHora(Timestamp dt, String uf) throws Exception
    {
	return buildDataHora(dt, uf, null);
    }
    
    /**
     * Keeps the calendar day of dt and replaces its time with a time in the UF's zone: the current
     * time when hora is null, else hora shifted to that zone but never earlier than now. Example:
     * dt on some day at 08:00 with current UF time 14:25:10 gives that day at 14:25:10. The
     * calendars and formatter work in the JVM default zone.
     */
    private String buildDataHora(Timestamp dt, String uf, Timestamp hora) throws Exception
    {
	Timestamp hr = null;
	if(hora == null) hr = new Timestamp(MDFeTimeZone.getInstance().getTimeByUf(uf));
	else
	{
	    hr = MDFeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
	    Timestamp horaAtual = new Timestamp(MDFeTimeZone.getInstance().getTimeByUf(uf));
	    if(horaAtual.getTime() > hr.getTime()) hr = horaAtual;
	}
	
	Calendar calHr = new GregorianCalendar();
	calHr.setTimeInMillis(hr.getTime());
	
	Calendar calDt = new GregorianCalendar();
	calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
	calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
	calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
	calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));
	
	return yyyymmddThhmmss.format(new Timestamp(calDt.getTimeInMillis()));
    }
    
    /**
     * Same text as buildDataHora plus the UF's offset; used for version 3.
     */
    private String buildDataHoraTimeZone(Timestamp dt, String uf) throws Exception
    {
	return buildDataHoraTimeZone(dt, uf, null);
    }
    
    /**
     * The offset comes from MDFeTimeZone.getTimeZoneByUf and is appended after formatting, since
     * yyyymmddThhmmss writes none.
     */
    private String buildDataHoraTimeZone(Timestamp dt, String uf, Timestamp hora) throws Exception
    {
	String result = buildDataHora(dt, uf, hora);
	return result + MDFeTimeZone.getInstance().getTimeZoneByUf(uf);
    }
    
    /**
     * Loading municipality returned by getMunicipioCarregamento: code as text and a name that may
     * be null.
     */
    private static final class DadosMunicipioCarregamento {
    	String codigo;
		String nome;
	}
    
   
    /**
     * Lists the NF-e keys a CT-e carries, from TGFNCT, with the highest TGFCAB note number holding
     * each key (null when none) and any stored second barcode. Runs in its own session, released
     * in finally even on failure.
     */
    private List<DadosNota> getNotasPeloCTe(BigDecimal nuNota) throws Exception
    {
	List<DadosNota> chavesNFePeloCTe = new ArrayList<DadosNota>();
	
	NativeSql sqlNotas = null;
	ResultSet rsetNotas = null;
	JdbcWrapper jdbc = null;
	DadosNota dados;
	try {
		jdbc = this.dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

	    sqlNotas = new NativeSql(jdbc);
	    sqlNotas.appendSql(" SELECT N.CHAVENFE, ");
	    sqlNotas.appendSql(" \t\t(SELECT MAX(NUNOTA) FROM TGFCAB C WHERE C.CHAVENFE = N.CHAVENFE) AS NUNOTA, ");
		sqlNotas.appendSql(" \t\tN.SEGCODBAR ");
	    sqlNotas.appendSql(" FROM TGFNCT N ");
	    sqlNotas.appendSql(" WHERE N.NUNOTA = :NUNOTA ");
	    sqlNotas.setNamedParameter("NUNOTA", nuNota);
	    
	    rsetNotas = sqlNotas.executeQuery();

	    while (rsetNotas.next()) {
			dados = new DadosNota();
			dados.chaveNFe = rsetNotas.getString("CHAVENFE");
			dados.nuNota = rsetNotas.getBigDecimal("NUNOTA");
			dados.segCodBarras = rsetNotas.getString("SEGCODBAR");
			chavesNFePeloCTe.add(dados);
		}
		
	} finally {
		NativeSql.releaseResources(sqlNotas);
		JdbcUtils.closeResultSet(rsetNotas);
		JdbcWrapper.closeSession(jdbc);
	}
	return chavesNFePeloCTe;
    }
    
    /**
     * Returns true only for a 44-character key whose 35th character is 2; empty keys, other
     * lengths and non-digits give false. Example: a key with 2 at index 34 is contingency, 1 there
     * is not.
     */
    private boolean isEmissaoNFeEmContingencia(String chaveNFe) throws Exception{
    	boolean isEmissaoNFeEmContingencia = false;
    	if (StringUtils.isEmpty(chaveNFe)) {
    		return isEmissaoNFeEmContingencia;
    	}
    	
    	// posição 35 da chave de 44 dígitos indica o tipo de emissão
    	if (chaveNFe.length() == 44) {
    		try {
        		int tipoEmissao = Integer.valueOf(chaveNFe.substring(34, 35));
        		isEmissaoNFeEmContingencia = (2 == tipoEmissao);
        	} catch(NumberFormatException ignored) {
        	}
    	}
    	
    	return isEmissaoNFeEmContingencia;
    }
    /**
     * Row of getNotasPeloCTe; gerar may fill segCodBarras later when it was stored empty.
     */
    private class DadosNota {
		String chaveNFe;
		BigDecimal nuNota;
		String segCodBarras;
    }
    
}
