/*
 * Holds the shared constants, configuration fields, prepared queries and helper routines for
 * generating NF-e XML, together with small inner classes that accumulate tax values and totals.
 * inicializaParametros copies system parameters into the param* fields, and inicializaQueries
 * opens a JDBC session on dwfFacade and builds the reusable NativeSql statements; both need
 * dwfFacade set beforehand. The text and lookup helpers read the current header row through
 * rsetTGFCAB and the loaded VOs (tipoOperacaoVO, empresaVO, parceiroVO), so that row must be
 * positioned before they are called. Their output includes additional-information texts, autXML
 * elements, transporter vehicle data and FETHAB messages. The accumulator classes keep per-item
 * values that are cleared between items and note totals that keep growing.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.comercial.nfe.util.TipoSomaIcmsNotaNacionalizacao;
import br.com.meldaria.modelcore.comercial.nfe.util.TipoSomaIiNotaNacionalizacao;
import br.com.meldaria.modelcore.comercial.nfe.util.TipoSomaPisCofinsNotaNacionalizacao;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.log.LogIdUtils;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

/** Esta classe tem como finalidade deixar constantes e ajudar a organizar o gerador.
 * 
 */
public abstract class GeradorXmlNFeAbstract {

	/**
	 * These two limits are the only two NCM lengths that REGEX_VALIDA_NCM accepts: a 2-digit
	 * chapter code or a full 8-digit code.
	 */
	protected static final int MAX_NCM_SEM_IPI = 2;
	protected static final int MAX_NCM = 8;
	protected static final String SPACE_1 = " ";
	protected static final String PESSOA_FISICA = "F";
	protected static final String OPCAO_LISTA = "O";

	/**
	 * The two locales differ in decimal separator, which is why every formatter ending in _pt
	 * prints a comma and every one ending in _en prints a point. For example, 1234.5 becomes
	 * "1234,50" through dfValor2_pt and "1234.50" through dfValor2_en. None of the patterns has a
	 * grouping symbol, so no thousands separator ever appears.
	 */
	protected static final Locale BRAZIL = new Locale( "pt", "BR" );
	  protected static final Locale ENGLISH = new Locale( "en", "US" );
	  protected static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols( BRAZIL );
	  protected static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols( ENGLISH );

	/**
	 * These date formatters are instance fields rather than static ones. SimpleDateFormat keeps
	 * mutable state while formatting, so each generator keeps its own copies.
	 */
	protected final DateFormat yyMMFormat = new SimpleDateFormat( "yyMM" );
	protected final DateFormat yyyyMMFormat = new SimpleDateFormat( "yyyyMM" );
	protected final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat( "yyyy-MM-dd" );
	protected final DateFormat ddMMyyFormat = new SimpleDateFormat( "dd/MM/yy" );
	protected final DateFormat HHmmssFormat = new SimpleDateFormat( "HH:mm:ss" );

	/**
	 * This pattern prints up to four decimals with no trailing zeros and uses the default
	 * HALF_EVEN rounding. For example, 12.5 gives "12.5" and 3.14159 gives "3.1416".
	 */
	protected static final DecimalFormat dfValor0_en = new DecimalFormat("###########.####", DS_POINT);
	/**
	 * This formatter rounds to a whole number with HALF_EVEN, so 2.5 gives "2" and 3.5 gives "4".
	 */
	protected static final DecimalFormat dfValor1_en = new DecimalFormat("#0", DS_POINT);

	  /**
	   * Only this formatter is switched to HALF_UP by the static block that follows; all the
	   * others keep HALF_EVEN. The exact double 0.125 therefore prints as "0.13" here but as
	   * "0,12" through dfValor2_pt.
	   */
	  protected static final DecimalFormat dfValor2_en = new DecimalFormat( "#0.00", DS_POINT );
	  static { dfValor2_en.setRoundingMode( RoundingMode.HALF_UP ); }

	  protected static final DecimalFormat dfValor2_pt = new DecimalFormat( "#0.00", DS_COMMA );
	  protected static final DecimalFormat dfValor3_en = new DecimalFormat( "#0.000", DS_POINT );
	  protected static final DecimalFormat dfValor4_en = new DecimalFormat( "#0.0000", DS_POINT );
	  protected static final DecimalFormat dfValor4_pt = new DecimalFormat( "#0.0000", DS_COMMA );
	  /**
	   * dfValor10_en drops trailing zeros entirely, while dfValor10_2_en on the next line always
	   * keeps at least two decimals. For example, 1.5 gives "1.5" and "1.50" respectively, and
	   * 1.123456 gives "1.123456" in both.
	   */
	  protected static final DecimalFormat dfValor10_en = new DecimalFormat( "#0.##########", DS_POINT );
	  protected static final DecimalFormat dfValor10_2_en = new DecimalFormat("#0.00########", DS_POINT);

	 protected static final String CNPJ_HOMOLOGACAO = "99999999000191";
	 /**
	  * These fixed texts say that the document was issued in the homologation environment and has
	  * no fiscal value.
	  */
	 protected static final String RAZ_SOCIAL_HOMOLOGACAO = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	 protected static final String DESC_PROD_HOMOLOGACAO = "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";

	/** Valida NCM com 2 ou 8 dígitos */
	protected static final Pattern REGEX_VALIDA_NCM = Pattern.compile( "[0-9]{2}|[0-9]{8}" );
	
	protected static final int SVC_AN = 6;
	protected static final int SVC_RS = 7;
	
	/**
	 * The trailing Z pattern letter writes the zone as a numeric offset without a colon, such as
	 * "-0300". The second formatter omits the zone entirely.
	 */
	protected final DateFormat yyyyMMddTHHmmssZZHifenFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
	protected final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );

	protected static final String DUPLICATA_MERCANTIL = "14";

	protected static final String SEM_PAGAMENTO = "90";
	
	protected static final String CAMPO_RAZAO_SOCIAL = "R";
	
	protected static final String INTERMED_OPER_SITE_OU_PLATAFORMA_TERCEIROS = "1";
	
	/**
	 * This is the separator that appendInfoAdicional places between pieces of additional
	 * information. It falls back to " | " when the parameter is empty.
	 */
	protected String paramSEPINFORMDANFE;

	/**
	 * This holds BigDecimal values produced by buildListFromString from a comma-separated
	 * parameter, so membership checks must use BigDecimal values.
	 */
	protected Collection paramTOPNFEINTEGR;
	protected String paramUNIPACITEDANTE;
	protected boolean paramTemBeneficiamento;
	protected boolean paramICMSSTRETLIQ060;
	protected boolean paramENVOBSNFE;
	protected boolean paramENVOBSPADNFE;
	protected boolean paramUSARUNIDPADNFE;
	protected boolean paramVLRPRODSEMPIS;
	protected boolean paramVLRPRODSEMINSS;

	protected boolean paramValidCalcIcmsNfe;
	protected boolean paramValidIcmsComDifIcmsDif;

	protected boolean paramGERATAGOBSITEM;

	/**
	 * paramRAZDESTINADANFE is forced into the range 0..2 and paramORDITENS into 0..11 by
	 * inicializaParametros, which replaces any value outside those ranges with 0.
	 */
	protected int paramCODPAISBRASIL;
	protected int paramORDITENS;
	protected int paramRAZDESTINADANFE;
	protected int paramComprimentoDescrProd;
	protected int paramCodObsGarantido;

	protected boolean paramIMPHRSAIDADANFE;

	protected boolean paramUSADESCGRDCAR;
	
	protected boolean paramEscondeDetFatura;
	
	protected String paramVersaoSistema;

	protected boolean paramUsaDescontoEspecialParceiro;
	protected boolean paramVlrOutroItensSemICMS;
	protected boolean paramVlrOutroNotaSemICMS;
	protected boolean paramUsaAlqEfeTsnXml;
	protected boolean paramCopiarNumPedidoItem;
	
	/** Indica se envia a tag CSRT em NF-e de homologação */
	protected boolean paramENVTAGCSRTHOM = false;
	protected boolean paramDivideVlrTotQtdNeg;
	protected boolean paramUsaDtEntSaiServ;
	
	protected boolean paramUsaInfImpXmlNFeParaEpec;
	
	protected boolean paramImprimeInfoAdProdAgrup;
	
	
	/**
	 * This also holds BigDecimal values built by buildListFromString, so a lookup with an Integer
	 * or a String would never match.
	 */
	protected Collection paramCfopDevolucao;
	
	/**
	 * Rows of ImpostoItem kept in memory, which callers filter and fold through
	 * InMemoryDataSet.select.
	 */
	protected InMemoryDataSet<ImpostoItem> tgfDinMemDS;

	protected String paramNATTITNAONOT;
	protected int paramTIPTITGNREST;
	protected int paramTIPTITGNRECTE;

	protected boolean paramSomaImpRetVlrNota;
	protected boolean paramDestacaImpNaoRetNfeMista;
	protected boolean paramUsaCodVolParc;
	
	/** lista de UFs para verificar IE homologação */
	protected String paramUFsExigemIEHomol;
	
	protected boolean paramUsaPlacaNaCentral;
	
	/**
	 * UFs que omitem o campo V160b na NF-e
	 */
	protected String paramUFsOmitemV160b;
	
	protected String paramUFsSomamImpostosRetidosNota;
	
	protected String paramUFsSemCEST;
	
	protected int paramNFeFinDiferenteNota;
	
	protected boolean paramVlrDescFinVliqNFe;
	
	protected boolean paramImpTagExcNotaNacionalizacao;
	
	protected boolean paramMGEImportNotaNacioanlizacao;
	
	protected boolean paramMGESomaImpostosNotaNfeNacionalizacao;
	
	protected boolean utilizaUltimaVersaoNT = false;
	
	protected boolean utilizaNtNfe2021004v110 = false;
	protected boolean utilizaNtNfe2021004v130 = false;
	
	protected boolean utilizaNtNfe2020005v121 = false;
	protected boolean utilizaNtNfe2022003v100 = false;
	
	protected boolean utilizaNtNfe2023001v120 = false;
	
	protected boolean utilizaNovaConfigNTV110V130 = false;
	
	protected boolean utilizaNovaConfigNTV121 = false;
	
	protected boolean utilizaNovaConfigNTV100 = false;

	protected Timestamp paramDtInicioUltimaNT;
	protected String paramUfPer8CTagCBene;

	protected boolean paramFiltraVeicControle = false;

	protected boolean paramGerarPagTotRetInd = false;

	/** Trunca a terceira casa decimal do peso */
	protected boolean paramTruncTercCasaPeso;
	
	protected boolean paramPrintDebug;
	
	protected boolean ehCst02 = false;
	
	protected int paramDecPisDespAcess;
	
	protected String paramUFsIEstDifal;
	
	protected boolean paramUsaDescricaoNFE;
	
	/**
	 * Each of these statements is created once by inicializaQueries on the shared jdbc wrapper and
	 * flagged for statement reuse. They are meant to be parameterised and executed repeatedly
	 * instead of being rebuilt for every note or item.
	 */
	protected NativeSql queTGFCAB;
	protected NativeSql queTGFDIN;
	protected NativeSql queTGFITE;

	protected NativeSql queTGFITE_PA;

	protected NativeSql queryNOTAORIG;
	protected NativeSql queTGFLOT;	
	protected NativeSql queTGFEST;
	protected NativeSql queTGFCABOrigem;
	
	protected NativeSql queTGFIDI;
	
	protected NativeSql queTGFIAD;
	
	protected NativeSql queTGFIII;
	protected NativeSql queTGFIIIItens;
	protected NativeSql queTGASAF;
	protected NativeSql queTitulosDaNota;
	protected NativeSql queTemTGFIDI;
	protected NativeSql queTemTGFIII;
	protected NativeSql queTGFTAB;
	protected NativeSql queContingenciaNota;
	protected NativeSql quePedidoItem;
	protected NativeSql queSafra;
	protected NativeSql queTGFPCO;
	protected NativeSql queTGFPIM;
	protected NativeSql queResultAnalise;
	protected NativeSql queGrandesCargas;
	protected NativeSql queTGFDGC;
	protected NativeSql queTGFSEM;
	protected NativeSql queTotTGFIII;
	protected NativeSql queTotTGFIDI;
	protected NativeSql queIPIDEVOL;
	protected NativeSql queINSSRetido;
	
	protected NativeSql queTGFIMN;
	protected NativeSql queTGFIMN_NAO_RETIDO;
	protected NativeSql queTGFICM;
	protected NativeSql queTotIte;
	protected NativeSql queTGFUNP;
	
	protected NativeSql queTSIUFS;
	
	/** Verifica se o produto tem rastro */
	protected NativeSql queVerificaRastroProd;
	protected NativeSql queVerificaUFOrig;
	protected NativeSql queOrigemNotaTGFVAR;
	
	/**
	 * These buffers hold a copy of the SQL text of queTGFITE and queTGFDIN, taken right after the
	 * SQL is loaded.
	 */
	protected StringBuffer sqlQueTGFITE;
	protected StringBuffer sqlQueTGFDIN;

	/**
	 * rsetTGFCAB is the current header row. The helpers getOrdemCarga, veiculoTransportador,
	 * getParceiroTransportadora, ehDevolucao, the montaTexto* methods and chamaProcDadosAdicionais
	 * read its columns directly, so it must already be positioned on a row.
	 */
	protected ResultSet rsetTGFCAB;
	protected ResultSet rsetTGFITE;

	protected DynamicVO tipoOperacaoVO;
	protected DynamicVO tipoNegociacaoVO;
	protected DynamicVO parceiroVO;
	protected DynamicVO empresaVO;
	protected DynamicVO produtoVO;

	protected DynamicVO cabVO;

	protected Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;

	protected Map<String, BigDecimal> cachePrecoMedicamento;

	protected Map<String, BigDecimal> cachePedido;

	/** Sequências dos itens que são kit */
	protected Set cacheKit_PA;

	protected Map<String, String> cacheVolumesPorParceiro;

	protected boolean confirmouDescontoGrandesCargas;

	protected boolean temValorLiquidoItemNfe;

	/** Indica geração do XML apenas para conferência */
	protected boolean geracaoApenasXmlConferencia;

	/**
	 * Both initializers dereference dwfFacade. inicializaParametros uses it for ParametroSistema
	 * lookups and inicializaQueries uses it for the JdbcWrapper, so the facade must be assigned
	 * before either initializer runs.
	 */
	protected EntityFacade dwfFacade;
	protected JdbcWrapper jdbc;

	protected InformacoesTmpXmlNFe infTmpXmlNFe;

	protected double baseStANTPrimeiroItem;

	protected BigDecimal difOutrosNotaImportacao;
	
	/** Códigos das observações padrão dos itens da nota */
	protected Set<Integer> obsPadraoItensNota;

	/** Totais da nota. Atualizado a cada item processado. */
	protected TotaisItens totaisItens;

	/** Guarda as informações de quais campos devem ser usados como base de cálculo
	 * do ICMS
	 */
	protected String modeloBaseIcms;

	/** Guarda as informações de quais campos devem ser usados como base de cálculo
	 * do ICMS ST
	 */
	protected String modeloBaseSt;
	
	protected boolean tgfiteTemVlrJuros = false;
	
	protected String complementosItem;
	
	protected Boolean empUsaDescrComplemento;
	
	protected Collection<Element> camposComplementoXml;

	protected ResumoTGFDIN resumoTGFDIN;

	/** Indica se o parceiro tem SUFRAMA */
	protected boolean parceiroTemSuframa;
	
	protected boolean notaTemCFOP6109;

	protected boolean notaTemCFOPRetornoIndustrializacao;
	
	protected boolean homologacao;
	
  /** Se os produtos devem ser agrupados como um só item. */
  protected boolean agruparProdutosNfe;

  /** Mantém em memória o item somado que deve ser usado como base de agrupamento. */
  protected ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
  
  /** Indica que o último item agrupado está sendo processado. */
  protected boolean processandoUltimoItemAgrupado;	

	protected BigDecimal totalVOutrosItens;

	protected BigDecimal totalVStIpi;

	protected int numeroItem;

	protected int tipoImpItensNota;

	protected TotaisItem totaisItem;

	/**
	 * This field accumulates retained taxes item by item while keeping note totals.
	 * ImpostosRetidos.clearImpostosPorItem resets only the per-item part.
	 */
	protected ImpostosRetidos impostosRetidos;
	
	protected ImpostosNaoRetidos impostosNaoRetidos; 

	protected boolean incluirElemVlrTotalTributos;
	
	protected String incluirElemVlrTotalTributosFonte;
	
	/** Flag que indica se deve exibir os valores totais dos tributos nas informações adicionais dos produtos */
	protected boolean incluirInfAdVlrTotalTributosComplementoItem;
	
	/**
	 * Data inicial para visualizar o valor total dos tributos em ambiente de produção
	 */
	protected static final long DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO = TimeUtils
			.buildTimestamp( "01/06/2013" ).getTime();
	
	/**
	 * Texto padrao da descricao do valor aproximado dos tributos.
	 */
	protected static final String DESC_VALOR_APROXIMADO_DOS_TRIBUTOS = "Val. aprox. tributos: ";
	
	/**
	 * Texto padrao da descricao do valor aproximado dos tributos da nota.
	 */
	protected static final String DESC_VALOR_APROXIMADO_DOS_TRIBUTOS_NOTA = "Total aproximado de tributos da nota: ";
	
	/** 
	 * Indica se deve detalhar no xml a fonte de dados das informacoes tributarias aproximadas, quando sao apresentadas. 
	 */
	protected boolean isIncluirElemVlrTotalTributosFonte;
	
	/**
	 * Indica se deve incluir a TAG vTotTrib calculada no XML da NF-e.
	 */
	protected boolean isIncluirElemvTotTribCalculado = false;
	
	/** Números das notas de origem */
	protected Collection<BigDecimal> numNotaNFEOrigem;
	
	protected Timestamp dhEmiss;
	
	protected String fusoEmissEpec;
	
	protected static final String NAO_CALC_DIGITA = "B";
	protected static final String TIP_MOV_DEV_COMPRA = "E";
	protected static final String TIP_MOV_DEV_VENDA = "D";
	
	/** CFOPs de anulação de valores */
	protected static final int CFOP_SAIDA_ANULACAO_DENTRO_ESTADO = 5206;
	protected static final int CFOP_SAIDA_ANULACAO_FORA_ESTADO = 6206;
	protected static final int CFOP_SAIDA_ANULACAO_EXTERIOR = 7206;
	 
	
	protected static final String VENDA = "V";
	protected static final String DEV_VENDA = "D";
	
	protected boolean paramUsaProcDadosAdicionaisNFE;
	
	protected boolean paramSepararViiVprodNfe;
	
	protected boolean paramDistribuidorCombustiveis;
	
	/**
	 * Códigos de ANP dos combustíveis sujeitos ao repasse interestadual
	 */
	protected Set<Integer> paramCodAnpCombustiveisRepasseInterestadual;
	
	protected double valorTotalNota;
	
	protected int finalidade;
	
	protected String idDest;
	
	protected boolean incluirPlacaComplementoItem;
	
	protected int codMunFisDest;
	
	protected String ufDest;
	
	protected double saldoValorTitulos;
	
	protected double valorTotalRetidos;
	
	protected BigDecimal menorCFODaNota = null;
	
	/** Indica se imprime os totais do FCP nas informações complementares */
	protected boolean paramImprFcpInfCpl;
	
	protected boolean paramGerarInfRespTec;
	
	/**
	 * These are the selectable option values for handling payment differences (1 to 3) and for how
	 * retentions are generated (1 to 2). They are compared against integer configuration values.
	 */
	protected static final int CONSIDERAR_COMO_DESCONTO_E_SEM_PAGAMENTO = 1;
	protected static final int DISTRIBUIR_DIF_ENTRE_FINANCEIROS = 2;
	protected static final int CONSIDERAR_COMO_DESCONTO = 3;
	
	protected static final int GERA_RETENCAO_COMO_PAGAMENTO_COM_VALOR = 1;
	protected static final int GERA_RETENCAO_COMO_DESCONTO_SEM_PAGAMENTO = 2;
		
	/** Total por item, <tipoimposto, valor> */
	protected Map<String, ImpostoItem> mPrincipal;
	
	protected boolean paramAddFreteAoTotTribNaLeiTransparencia;
	
	protected String paramCfopsTribExportacao;
	
	protected boolean paramProcessaDifIcmsXmlNfe;
	
	protected boolean paramTopSemFreteSemVol;
	
	/** Usa o horário local da UF na tag dhSaiEnt */
	protected boolean paramForcarHorarioLocalUfNFe;
	
	/** M = Municipal */
	protected static final String GERAR_VEIC_OPER_MUNICIPAL = "M";
	/** E = Estadual */
	protected static final String GERAR_VEIC_OPER_ESTADUAL = "E";
	/** T = Estadual e Municipal*/
	protected static final String GERAR_VEIC_OPER_TODAS = "T";
	
	protected static final String IND_FINAL_NORMAL = "0";
	protected static final String IND_FINAL_CONSUMIDOR_FINAL = "1";
	protected static final String ISENTO = "ISENTO";
	protected static final int TRANSP_PROPRIO_DESTINATARIO = 4;
	
	protected Set<Integer> cfopsExportacao;
	
	protected boolean paramCalcImpMp;
	
	protected boolean paramCalcIcmsDifDinamically;

	/** Define se é para considerar a Ordem de Carga para gerar o Transportador */
	protected boolean paramConsidOCCabGerarTransp;
	
	/** UFs que enviam a tag tBand no XML */
	protected String paramUFsEnvTBand;
	
	protected TipoSomaIiNotaNacionalizacao paramSomarVlrIiEmVlrOutrosVlrNota;

	protected TipoSomaPisCofinsNotaNacionalizacao paramSomarVlrPisCofinsEmVlrOutrosVlrNota;

	protected TipoSomaIcmsNotaNacionalizacao paramSomarVlrIcmsEmVlrOutrosVlrNota;
	
	protected boolean paramVinNfeQtdZero;
  
  /** 
   * Percentual de diferimento por alíquota de ICMS, usado nas notas de devolução.
   */
  protected Map<String, BigDecimal> paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes = new HashMap<String, BigDecimal>();

  /** 
   * Data limite para obter o percentual de diferimento via parâmetro nas devoluções */
  protected Timestamp paramDataLimiteParaObterPercentualDiferimentoViaParametroEmDevolucoes;
  
  /** Indica que o documento é um CF-e */
  public boolean ehCfe = false; 
  
  protected List<Integer> listaTributacoes;
	
	/**
	 * The constructor does no setup of its own. Callers must assign dwfFacade and then run the
	 * initializers.
	 */
	public GeradorXmlNFeAbstract() {
		super();
	}

	/** Carrega os parâmetros do sistema utilizados na geração do XML.
	 */
	void inicializaParametros() throws Exception {
		// uso do parametro informado do 'Controle de Versão'
		paramVersaoSistema = (String) MGECoreParameter.getParameter( "sankhyaw.core.version" );

		// An empty version parameter falls back to "1.0" before modificaStrVersao converts the
		// text into the form used for version comparisons.
		if( StringUtils.isEmpty( paramVersaoSistema ) )
			paramVersaoSistema = "1.0";

		// Modificar String para validar o comparable
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao( paramVersaoSistema );

		// An empty parameter leaves the separator at " | ". With that default, the pieces "A" and
		// "B" are joined as "A | B".
		paramSEPINFORMDANFE = ( String ) MGECoreParameter.getParameter( "separador.informacoes.danfe" );
		if( StringUtils.isEmpty( paramSEPINFORMDANFE ) )
			paramSEPINFORMDANFE = " | ";

		// A parameter value such as "1, 2,,3" yields the BigDecimals 1, 2 and 3. An empty value
		// yields an empty list.
		paramTOPNFEINTEGR = buildListFromString( ( String ) MGECoreParameter.getParameter( "top.notas.nfe.integrado" ) );
		// These casts unbox whatever the parameter store returns. The stored type must match the
		// cast (Boolean or BigDecimal), otherwise a ClassCastException aborts initialization.
		paramICMSSTRETLIQ060 = ( ( Boolean )MGECoreParameter.getParameter( "mgecom.op.cst.60.icms.ant.substituicao" ) );
		paramCODPAISBRASIL = ( ( BigDecimal ) MGECoreParameter.getParameter( "codigo.pais.brasil" ) ).intValue();
		paramRAZDESTINADANFE = ( ( BigDecimal ) MGECoreParameter.getParameter( "razaosocial.destinatario.impressao.danfe" ) ).intValue();
		
		// A value outside 0..2 is replaced by 0. For example, a configured 5 ends up as 0.
		if( paramRAZDESTINADANFE < 0 || paramRAZDESTINADANFE > 2 ) {
			paramRAZDESTINADANFE = 0;
		}

		paramENVOBSNFE = ( Boolean ) MGECoreParameter.getParameter( "envia.observacao.nfe" );
		paramENVOBSPADNFE = ( Boolean ) MGECoreParameter.getParameter( "envia.observacao.padrao.nfe" );
		paramUSARUNIDPADNFE = ( Boolean ) MGECoreParameter.getParameter( "usar.unidade.padrao.nfe" );
		paramVLRPRODSEMPIS = ( Boolean ) MGECoreParameter.getParameter( "com.nfe.vlrprod.sem.piscofins" );
		paramVLRPRODSEMINSS = ( Boolean ) MGECoreParameter.getParameter( "com.nfe.vlrprod.sem.inss" );

		paramUNIPACITEDANTE = ( String ) MGECoreParameter.getParameter( "unidade.calculo.pacote.danfe" );
		paramGERATAGOBSITEM = ( Boolean ) MGECoreParameter.getParameter( "gera.tag.xml.nfe.nt2021004" );
		paramComprimentoDescrProd = ( ( BigDecimal ) MGECoreParameter.getParameter( "comprimento.descricao.itens.danfe" ) ).intValue();
		paramORDITENS = ( ( BigDecimal ) MGECoreParameter.getParameter( "com.ordena.itens.impressao.nfe" ) ).intValue();
		// Valid ordering options run from 0 to 11. Anything else, such as -1 or 12, falls back to
		// 0.
		if( paramORDITENS < 0 || paramORDITENS > 11 ) {
			paramORDITENS = 0;
		}

		paramValidCalcIcmsNfe = ( Boolean ) MGECoreParameter.getParameter( "com.valid.calc.icms.dif.nfe" );
		paramValidIcmsComDifIcmsDif = ( Boolean ) MGECoreParameter.getParameter( "com.valida.icms.calc.dif.icmsdif.nfe" );

		// This numeric parameter is read as a flag: any nonzero value turns beneficiation on and 0
		// turns it off.
		paramTemBeneficiamento = ( ( BigDecimal ) MGECoreParameter.getParameter( "top.beneficiamento" ) ).intValue() != 0;
		paramIMPHRSAIDADANFE = ( Boolean ) MGECoreParameter.getParameter( "com.danfe.imprime.hora.entrada.saida" );
		paramUSADESCGRDCAR = ( Boolean ) MGECoreParameter.getParameter( "com.descontos.para.grandes.cargas" );
		paramUsaDescricaoNFE = ( Boolean ) MGECoreParameter.getParameter( "com.usa.descricao.produto.para.nfe" );
		paramEscondeDetFatura = ( Boolean ) MGECoreParameter.getParameter( "com.nfe.esconde.detalhes.fatura" );

		paramCodObsGarantido = MGECoreParameter.getParameterAsInt( "com.codigo.observacao.garantido.integral" );
		
		paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean( "mge.com.usa.desconto.especial.parceiro" );

		paramVlrOutroItensSemICMS = MGECoreParameter.getParameterAsBoolean( "com.importacao.voutro.item.sem.icms" );
		paramVlrOutroNotaSemICMS = MGECoreParameter.getParameterAsBoolean( "com.importacao.voutro.nota.sem.icms" );
		paramUsaAlqEfeTsnXml = MGECoreParameter.getParameterAsBoolean( "mgecom.usar.aliq.efet.sn.no.xml.com.cred.icms" );
		paramCopiarNumPedidoItem = MGECoreParameter.getParameterAsBoolean( "com.nfe.copiar.num.pedido.item" );

		paramNATTITNAONOT = ( String ) MGECoreParameter.getParameter( "fin.natureza.titulos.nao.apresentados.nota" );
		paramTIPTITGNREST = MGECoreParameter.getParameterAsInt( "com.tipo.titulo.gnre.st" );
		paramTIPTITGNRECTE = MGECoreParameter.getParameterAsInt( "com.tipo.titulo.gnre.cte" );

		paramDivideVlrTotQtdNeg = MGECoreParameter.getParameterAsBoolean( "mge.divide.vlrtot.qtdneg.xml.nfe" );
		
		paramUsaDtEntSaiServ = MGECoreParameter.getParameterAsBoolean( "com.usa.data.ent.sai.serv" );

		paramCfopDevolucao = buildListFromString( ( String ) MGECoreParameter.getParameter( "com.cfop.devolucao" ) );
		paramSomaImpRetVlrNota = MGECoreParameter.getParameterAsBoolean( "mge.soma.imposto.retido.vlrTot.nota" );
		paramDestacaImpNaoRetNfeMista = MGECoreParameter.getParameterAsBoolean( "destacar.outros.impostos.nao.retidos.nfe.mista" );

		paramUsaCodVolParc = MGECoreParameter.getParameterAsBoolean( "mge.livro.usa.unidade.comercial.por.parceiro" );
		// These comma-style lists of state codes are normalised with getNullAsEmpty, so later
		// checks operate on a String object rather than on the raw parameter value.
		paramUFsExigemIEHomol = StringUtils.getNullAsEmpty(( String ) MGECoreParameter.getParameter( "com.ufs.exig.ie.homol" ));
		paramUFsOmitemV160b = StringUtils.getNullAsEmpty(( String ) MGECoreParameter.getParameter( "com.ufs.omite.v160b.nfe" ));
		paramUFsSomamImpostosRetidosNota = StringUtils.getNullAsEmpty(( String ) MGECoreParameter.getParameter( "com.ufs.somam.impostos.retidos.vlrnota" ));
		paramUsaPlacaNaCentral = MGECoreParameter.getParameterAsBoolean( "mge.usa.placa.veiculo.central" );

		paramUsaProcDadosAdicionaisNFE = MGECoreParameter.getParameterAsBoolean( "mge.com.nfe.usa.proc.dados.adic" );
		paramSepararViiVprodNfe = MGECoreParameter.getParameterAsBoolean( "mgecom.separar.vii.vprod.xml.nfe.compra" );
		// Unlike its neighbours, this list is only trimmed.
		paramUFsSemCEST = StringUtils.trim(MGECoreParameter.getParameterAsString( "com.ufs.cest.xml.nfe" ));
		paramUFsIEstDifal = StringUtils.getNullAsEmpty(( String ) MGECoreParameter.getParameter("mge.ufs.inscricao.estadual.difal"));
		
		// Spaces are stripped and the list is wrapped in commas, so "SP, RJ" becomes ",SP,RJ,". A
		// search for ",RJ," can then match whole codes only and cannot hit part of another code.
		if(!StringUtils.isEmpty(paramUFsIEstDifal)) {
			paramUFsIEstDifal = paramUFsIEstDifal.replace(" ", "");
			paramUFsIEstDifal = "," + paramUFsIEstDifal + ",";
		}
		
		paramImpTagExcNotaNacionalizacao = MGECoreParameter.getParameterAsBoolean("mgecom.imposto.tag.exclusiva.nota.nacionalizacao");		
		
		paramDistribuidorCombustiveis = MGECoreParameter.getParameterAsBoolean("com.distribuidor.combustiveis");
		paramMGEImportNotaNacioanlizacao = MGECoreParameter.getParameterAsBoolean("mgecom.usa.mgeimport.nota.importacao");
		paramMGESomaImpostosNotaNfeNacionalizacao = MGECoreParameter.getParameterAsBoolean("mgecom.soma.impostos.nfe.nacionalizacao");
		
		paramGerarPagTotRetInd = MGECoreParameter.getParameterAsBoolean( "com.gera.dados.vlrtot.ret.ind" ); 
		paramTruncTercCasaPeso = MGECoreParameter.getParameterAsBoolean( "com.trunc.terc.casa.peso" );
		
		paramPrintDebug = MGECoreParameter.getParameterAsBoolean("com.print.debug.ger.xml");
		paramDecPisDespAcess = MGECoreParameter.getParameterAsInt("com.dec.pis.desp.acess");
		
		// When the HAUNI parameter row exists and its LOGICO flag is on, generation stops with
		// error CORE_E01554. A FinderException, meaning the row is absent, is swallowed, so a
		// missing parameter behaves like an unset flag.
		try {
			
		    final DynamicVO paramHauniVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"HAUNI", BigDecimal.ZERO});
		    
		    if (paramHauniVO.asBoolean("LOGICO")) {
		        throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E01554", new Exception("Sistema não preparado para o parametro 'HAUNI' ligado."));
		    }
		} catch (FinderException ignored) { }
		
		// The INTEIRO value of NFEFINDIFNOTA is read here. If the parameter row does not exist,
		// the FinderException handler sets the value to 0.
		try {
			
			final DynamicVO paramNFeFinDiferenteNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"NFEFINDIFNOTA", BigDecimal.ZERO});
			paramNFeFinDiferenteNota = paramNFeFinDiferenteNotaVO.asInt("INTEIRO");
		} catch (FinderException ignored) {
			paramNFeFinDiferenteNota = 0;
		}

		// The value is split on commas and each trimmed code is parsed as an Integer. For example,
		// "3, 17" adds 3 and 17. A non-numeric token throws NumberFormatException, which
		// propagates out of inicializaParametros.
		String listaCodAnpCombustiveisRepasseInterestadual = MGECoreParameter.getParameterAsString("mgecom.codanp.combustiveis.sujeitos.repasse.interestadual");

		if (StringUtils.isNotEmpty(listaCodAnpCombustiveisRepasseInterestadual)) {
			String[] codigos = listaCodAnpCombustiveisRepasseInterestadual.split(",");
			for (int i = 0; i < codigos.length; i++) {
				paramCodAnpCombustiveisRepasseInterestadual.add(Integer.parseInt(StringUtils.trim(codigos[i])));
			}
		}

		paramImprFcpInfCpl = MGECoreParameter.getParameterAsBoolean("com.imprime.fcp.infcpl");
		paramGerarInfRespTec = MGECoreParameter.getParameterAsBoolean("gerar.infresptec.nfe");
		// This reads the start of the latest technical note as a raw Timestamp cast of the stored
		// value.
		paramDtInicioUltimaNT = (Timestamp) MGECoreParameter.getParameter("mgecom.data.inicio.ult.nota.tecnica.nfe");
		paramAddFreteAoTotTribNaLeiTransparencia = MGECoreParameter.getParameterAsBoolean("mgecom.add.frete.ao.tot.tributado.lei.transparencia");
		paramUfPer8CTagCBene = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("com.ufs.permite.8caracteres.tag.cBenef"));
		paramCfopsTribExportacao = StringUtils.trim( MGECoreParameter.getParameterAsString(	"cfops.para.tributacao.de.exportacao") );
		paramVlrDescFinVliqNFe = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.vlr.desc.liq.nfe");
		paramENVTAGCSRTHOM = (Boolean) MGECoreParameter.getParameter("mge.comercial.nfe.envia.tag.csrt.homologacao");
		paramFiltraVeicControle = MGECoreParameter.getParameterAsBoolean("mgecom.filtra.veiculo.conforme.controle");
		
		paramCalcImpMp = MGECoreParameter.getParameterAsBoolean("com.calc.impostos.mp");
		paramProcessaDifIcmsXmlNfe = MGECoreParameter.getParameterAsBoolean("mgecom.processa.dif.icms.xml.nfe");
		paramTopSemFreteSemVol = MGECoreParameter.getParameterAsBoolean("mge.top.sem.frete.sem.volume");
		paramForcarHorarioLocalUfNFe = MGECoreParameter.getParameterAsBoolean("mge.com.nfe.usa.horario.local.tag.dhSaiEnt");
		paramUsaInfImpXmlNFeParaEpec = MGECoreParameter.getParameterAsBoolean("com.usa.inf.imposto.nfe.para.epec");
		
		paramImprimeInfoAdProdAgrup = MGECoreParameter.getParameterAsBoolean("br.com.imp.inf.adicional.cada.prod.agrup");
		
		paramCalcIcmsDifDinamically = MGECoreParameter.getParameterAsBoolean("mge.calc.icms.dif.dinamically.in.xml.nfe");
		paramConsidOCCabGerarTransp = MGECoreParameter.getParameterAsBoolean("mge.considerar.ordemcarga.para.gerar.transp.xml");
		paramUFsEnvTBand = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.ufs.enviar.tag.tband.xml"));
		paramVinNfeQtdZero = MGECoreParameter.getParameterAsBoolean("mge.vincular.nfe.qtd.atend.zero");
		
		// Every exception in this block is caught and only printed, so a badly formed setting
		// never stops initialization. Entries parsed before the bad one stay in the map. For
		// example, "12:40;7" stores key "12" with 40, and then the missing ":" in "7" makes
		// aliq[1] throw, which is caught.
		try {
			
			paramDataLimiteParaObterPercentualDiferimentoViaParametroEmDevolucoes = (Timestamp) MGECoreParameter.getParameter("mge.nfe.data.limite.para.obter.percentual.diferimento.via.parametro.em.devolucoes");
			
			final String aliquotasParaConverter = MGECoreParameter.getParameterAsString("mge.nfe.converter.percentual.diferimento.em.devolucoes.por.aliquota.icms");
			
			// formato: aliquota:percentual;aliquota:percentual
			if (StringUtils.isNotEmpty(aliquotasParaConverter)) {
				// Pairs are separated by ";" and key and value by ":". For example, "12:40;17:50"
				// maps "12" to 40 and "17" to 50. Only the key is trimmed, so the value text is
				// passed unchanged to BigDecimalUtil.valueOf.
				final String [] aliquotas = aliquotasParaConverter.split(";");
				for (final String aliquota : aliquotas) {
					final String [] aliq = aliquota.split(":");
					paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes.put(StringUtils.trim(aliq[0]), BigDecimalUtil.valueOf(aliq[1]));
				}
			}
			
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Opens a session on the facade's JdbcWrapper and stores it in jdbc for every shared query.
	 * Each statement is then built either from an SQL resource loaded through getClass() or from
	 * inline text. This must run after dwfFacade is set and before any helper that executes a que*
	 * statement or uses jdbc.
	 */
	void inicializaQueries() throws Exception {

		jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		queTGFCAB = new NativeSql( jdbc );
		queTGFCAB.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql" );
		queTGFCAB.setReuseStatements( true );

		queTGFITE = new NativeSql( jdbc );
		queTGFITE.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFITE.sql" );
		queTGFITE.setReuseStatements( true );
		// This takes a copy of the text that queTGFITE has just loaded. sqlQueTGFDIN below does
		// the same for queTGFDIN.
		sqlQueTGFITE = new StringBuffer();
		sqlQueTGFITE.append( queTGFITE.getSqlBuf() );

		queTGFDIN = new NativeSql( jdbc );
		queTGFDIN.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFDIN.sql" );
		queTGFDIN.setReuseStatements( true );
		sqlQueTGFDIN = new StringBuffer();
		sqlQueTGFDIN.append( queTGFDIN.getSqlBuf() );

		queTGFITE_PA = new NativeSql( jdbc );
		queTGFITE_PA.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFITE_PA.sql" );
		queTGFITE_PA.setReuseStatements( true );

		// This query lists the distinct origin notes linked to :NUNOTA through TGFVAR. It skips
		// self-links where NUNOTA equals NUNOTAORIG and rows with sequence 0 on either side, keeps
		// only origin headers with STATUSNOTA 'L', and sorts the result by note number.
		queryNOTAORIG = new NativeSql(jdbc);
		
		queryNOTAORIG.appendSql(" SELECT distinct CABO.CODEMP, CABO.CODTIPOPER, CABO.DHTIPOPER");
		queryNOTAORIG.appendSql(" , CABO.CODMODDOCNOTA, CABO.CODPARC ");
		queryNOTAORIG.appendSql(" , CABO.CHAVENFE, CABO.DTNEG, CABO.SERIENOTA ");
		queryNOTAORIG.appendSql(" , CABO.NUMNOTA ");
		queryNOTAORIG.appendSql(" , CABO.NROREDZ, CABO.CODMAQ, CABO.NROCAIXA ");
		queryNOTAORIG.appendSql(" FROM TGFVAR VAR ");
		queryNOTAORIG.appendSql(" , TGFCAB CABO ");
		queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA");
		queryNOTAORIG.appendSql(" AND VAR.NUNOTA <> VAR.NUNOTAORIG ");
		queryNOTAORIG.appendSql(" AND CABO.NUNOTA = VAR.NUNOTAORIG ");
		queryNOTAORIG.appendSql(" AND CABO.STATUSNOTA = 'L' ");
		queryNOTAORIG.appendSql(" AND VAR.SEQUENCIA <> 0 ");
		queryNOTAORIG.appendSql(" AND VAR.SEQUENCIAORIG <> 0 ");	
		queryNOTAORIG.appendSql(" ORDER BY CABO.NUMNOTA ");
		queryNOTAORIG.setReuseStatements( true );
		
		queTGFLOT = new NativeSql( jdbc );
		queTGFLOT.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFLOT.sql" );
		queTGFLOT.setReuseStatements( true );		
		
		queTGFEST = new NativeSql( jdbc );
		queTGFEST.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFEST.sql" );
		queTGFEST.setReuseStatements( true );	

		// This is a second statement over the same SQL resource as queTGFCAB. Looking up an origin
		// header therefore sets parameters on its own instance instead of on the one used for the
		// current note.
		queTGFCABOrigem = new NativeSql(jdbc);
		queTGFCABOrigem.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
		queTGFCABOrigem.setReuseStatements(true);
		
		queTGFIDI  = new NativeSql(jdbc);
		queTGFIDI.setReuseStatements(true);
		queTGFIDI.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIDI.sql");
		
		queTGFIAD = new NativeSql(jdbc);
		queTGFIAD.setReuseStatements(true);
		queTGFIAD.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIAD.sql");
		
		queTGFIII  = new NativeSql(jdbc);
		queTGFIII.setReuseStatements(true);
		queTGFIII.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIII.sql");
		
		queTGFIIIItens = new NativeSql(jdbc);
		queTGFIIIItens.setReuseStatements(true);
		queTGFIIIItens.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIIIItens.sql");
		
		queTGASAF = new NativeSql(jdbc);
		queTGASAF.setReuseStatements(true);
		queTGASAF.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGASAF.sql");
		
		// These existence probes return a row only when the note has at least one TGFIDI or TGFIII
		// record, so callers only need the result of next().
		queTemTGFIDI = new NativeSql(jdbc);
		queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
		queTemTGFIDI.setReuseStatements(true);
		
		queTemTGFIII = new NativeSql(jdbc);
		queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
		queTemTGFIII.setReuseStatements(true);
		
		// Passing :SEQUENCIA = 0 sums the whole note, while any other value restricts the sum to
		// that one item. For example, SEQUENCIA 3 totals only item 3. In SQL, a SUM over no rows
		// yields NULL rather than 0.
		queTotTGFIII = new NativeSql(jdbc);
		queTotTGFIII.appendSql("SELECT SUM(VLRDESPADUA) AS VLRDESPADUA");
		queTotTGFIII.appendSql(", SUM(VLRIMPOSTO) AS VLRIMPOSTO");
		queTotTGFIII.appendSql(" FROM TGFIII");
		queTotTGFIII.appendSql(" WHERE NUNOTA = :NUNOTA");
		queTotTGFIII.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
		queTotTGFIII.setReuseStatements(true);
		
		queTotTGFIDI = new NativeSql(jdbc);
		queTotTGFIDI.appendSql("SELECT SUM(VLRPISIMP) AS VLRPISIMP");
		queTotTGFIDI.appendSql(", SUM(VLRCOFINSIMP) AS VLRCOFINSIMP");
		queTotTGFIDI.appendSql(" FROM TGFIDI");
		queTotTGFIDI.appendSql(" WHERE NUNOTA = :NUNOTA");
		queTotTGFIDI.appendSql(" AND (:SEQUENCIA = 0 OR SEQUENCIA = :SEQUENCIA)");
		queTotTGFIDI.setReuseStatements(true);
	
		queContingenciaNota = new NativeSql( jdbc );
		queContingenciaNota.loadSql( getClass(), "sql/GeradorXmlNFe2_queContingenciaNota.sql" );
		queContingenciaNota.setReuseStatements( true );
		
		quePedidoItem= new NativeSql( jdbc );
		quePedidoItem.loadSql( getClass(), "sql/GeradorXmlNFe2_quePedidoItem.sql" );
		quePedidoItem.setReuseStatements( true );
		
		queTGFTAB= new NativeSql( jdbc );
		queTGFTAB.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFTAB.sql" );
		queTGFTAB.setReuseStatements( true );
		
		queSafra= new NativeSql( jdbc );
		queSafra.loadSql( getClass(), "sql/GeradorXmlNFe2_queSafra.sql" );
		queSafra.setReuseStatements( true );
		
		queTGFPCO= new NativeSql( jdbc );
		queTGFPCO.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFPCO.sql" );
		queTGFPCO.setReuseStatements( true );
		
		queTGFPIM= new NativeSql( jdbc );
		queTGFPIM.loadSql( getClass(), "sql/GeradorXmlNFe2_queTGFPIM.sql" );
		queTGFPIM.setReuseStatements( true );
		
		queGrandesCargas= new NativeSql( jdbc );
		queGrandesCargas.loadSql( getClass(), "sql/GeradorXmlNFe2_queGrandeCarga.sql" );
		queGrandesCargas.setReuseStatements( true );
		
		queTGFDGC = new NativeSql(jdbc);
		queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
		queTGFDGC.setReuseStatements( true );
		
		queTGFSEM = new NativeSql(jdbc);
		queTGFSEM.appendSql("SELECT * FROM TGFSEM WHERE CODPROD = :CODPROD AND CODEMP = :CODEMP");
		queTGFSEM.setReuseStatements( true );
		
		queIPIDEVOL = new NativeSql( jdbc );
		queIPIDEVOL.loadSql( getClass(), "sql/GeradorXmlNFe2_queIPIDEVOL.sql" );
		queIPIDEVOL.setReuseStatements( true );
		
		// This records whether the ItemNota table actually has a VLRJUROS column in the connected
		// database.
		tgfiteTemVlrJuros = dwfFacade.getDAOInstance( "ItemNota" ).columnExistsAtDatabase( "VLRJUROS" );
		
		queINSSRetido = new NativeSql(jdbc);
		queINSSRetido.appendSql("SELECT SUM(VALOR) AS VALOR FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND CODIMP = 5 AND TIPO = -1");
		queINSSRetido.setReuseStatements(true);
		
		queTotIte = new NativeSql(jdbc);
		// This query sums only items with SEQUENCIA above 0. montaTextoCargaMediaTotalNota uses
		// the three sums to derive the product value that percentages are based on.
		queTotIte.appendSql("SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC, SUM(VLRREPRED) AS TOTALREPRED FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
		queTotIte.setReuseStatements( true );
		
		queTGFICM = new NativeSql(jdbc);
		queTGFICM.appendSql("SELECT OUTORGA, TIPCALCSTESPEC, DESICMSSN FROM TGFICM WHERE IDALIQ = :IDALIQ");
		queTGFICM.setReuseStatements( true );
		
		queTGFUNP = new NativeSql(jdbc);
		// Both the partner-specific unit and the generic unit with CODPARC 0 can match. Sorting
		// CODPARC descending places a positive partner code first, so reading only the first row
		// favours the partner's own unit.
		queTGFUNP.appendSql("SELECT CODVOLPARC FROM TGFUNP WHERE (CODPARC = :CODPARC OR CODPARC = 0) AND CODVOL = :CODVOL ORDER BY CODPARC DESC ");
		queTGFUNP.setReuseStatements( true );

        queVerificaRastroProd = new NativeSql(jdbc);
        queVerificaRastroProd.loadSql( getClass(), "sql/GeradorXmlNFe2_queVerificaRastroProd.sql" );
        // This statement is the only one marked scrollable, so its result set can be repositioned
        // instead of being read just once forwards.
        queVerificaRastroProd.setScrollableResult(true);
        queVerificaRastroProd.setReuseStatements(true);
        
        queVerificaUFOrig = new NativeSql(jdbc);
        queVerificaUFOrig.loadSql(getClass(), "sql/GeradorXmlNFe2_queVerificaUFOrig.sql");
		queVerificaUFOrig.setReuseStatements(true);
		
		queOrigemNotaTGFVAR = new NativeSql(jdbc);
        queOrigemNotaTGFVAR.loadSql(getClass(), "sql/GeradorXmlNFe2_queOrigemNotaTGFVAR.sql");
        queOrigemNotaTGFVAR.setReuseStatements(true);
        
	}

	/**
	 * The int sequence is autoboxed to Integer before contains is called. The set must therefore
	 * hold Integer values; a set filled with BigDecimal or Long would never report a kit.
	 */
	boolean ehKit( int sequencia )
	{
		return cacheKit_PA.contains( sequencia );
	}

	/** Registra mensagem de depuração quando o parâmetro de debug estiver ligado.
	 * 
	 */
	void printDebug(String mensagem, boolean printStack) {
		
		// Nothing is logged unless the debug parameter is on. When a stack trace is requested, it
		// is added under the same log id before the message.
		if(paramPrintDebug) {
			if(printStack) {
				LogIdUtils.addStack("GERADORXMLNFE2");
			}
			LogIdUtils.addLog("GERADORXMLNFE2", mensagem, false);
		}
	}
	
	/**
	 * A null string gives an empty list. Tokens are trimmed and empty ones are skipped, so "5102,
	 * ,6102" gives [5102, 6102]. A token that is not a number throws NumberFormatException.
	 */
	protected List buildListFromString( String s )
	{
		List result = new ArrayList();
		if( s != null )
		{
			for( StringTokenizer st = new StringTokenizer( s, "," ); st.hasMoreTokens(); )
			{
				String tok = st.nextToken().trim();
				if( tok.length() > 0 )
					result.add( new BigDecimal( tok ) );
			}
		}
		return result;
	}

	/** Verifica se existe algum parceiro autorizado ao acesso de XML de notas da
	 * empresa
	 * 
	 * @return
	 * @throws Exception
	 */
	protected boolean existeParceiroAutorizadoAoAcessoXMLNFe() throws Exception {
		boolean existeParceiroAutorizadoAoAcessoXMLNFe = false;
		
		NativeSql sqlExisteParceiroAutorizado = null;
		ResultSet rsetExisteParceiroAutorizado = null;
		
		try {
			// A new statement is built for each call and released in the finally block, together
			// with its result set, whether or not the query succeeds.
			sqlExisteParceiroAutorizado = new NativeSql(jdbc);
			
			sqlExisteParceiroAutorizado.appendSql("SELECT 1 ");
			sqlExisteParceiroAutorizado.appendSql("FROM TGFAAXN ");
			sqlExisteParceiroAutorizado.appendSql("WHERE CODEMP = :CODEMP ");
			// When empresaVO has no CODEMP, asBigDecimalOrZero passes 0, which simply matches
			// whatever TGFAAXN holds for company 0.
			sqlExisteParceiroAutorizado.setNamedParameter("CODEMP", empresaVO.asBigDecimalOrZero("CODEMP"));
			
			rsetExisteParceiroAutorizado = sqlExisteParceiroAutorizado.executeQuery();
			
			// The method only needs the first row, so next() answering true means at least one
			// authorised partner exists.
			existeParceiroAutorizadoAoAcessoXMLNFe = rsetExisteParceiroAutorizado.next();
		} finally {
			NativeSql.releaseResources(sqlExisteParceiroAutorizado);
			JdbcUtils.closeResultSet(rsetExisteParceiroAutorizado);
		}
		
		return existeParceiroAutorizadoAoAcessoXMLNFe;
	}
	
	/** Monta as tags autXML dos parceiros autorizados ao acesso de XML de notas da
	 * empresa, ignorando os CPF/CNPJ já incluídos.
	 * @param infNfe
	 * @return quantidade de tags incluídas
	 * @throws Exception
	 */
	protected int montarAutXMLDeParceiroAutorizado(Element infNfe, String cnpjDestinatario, List<String> cgcList) throws Exception {
		int contador = 0;
		
		NativeSql sqlParceiroAutorizado = null;
		ResultSet rsetParceiroAutorizado = null;
		
		try {
			sqlParceiroAutorizado = new NativeSql(jdbc);
			sqlParceiroAutorizado.loadSql(getClass(), "sql/GeradorXmlNFe2_queParceiroAutorizadoAcessoXMLNFe.sql");
			
			// This picks the dialect-specific part of the SQL resource: dialect 0 works on the
			// block marked ORACLE, and any other dialect on the one marked SQL_SERVER.
			if (jdbc.getDialect() == 0) {
				sqlParceiroAutorizado.removeSQLComment("ORACLE");
			} else {
				sqlParceiroAutorizado.removeSQLComment("SQL_SERVER");
			}
			
			sqlParceiroAutorizado.setNamedParameter("CODEMP", empresaVO.asBigDecimalOrZero("CODEMP"));
			sqlParceiroAutorizado.setNamedParameter("CGC_CPF_DESTINATARIO", cnpjDestinatario);
			// This reads NUNOTA from rsetTGFCAB, so the header row must already be positioned when
			// autXML tags are built.
			sqlParceiroAutorizado.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			
			rsetParceiroAutorizado = sqlParceiroAutorizado.executeQuery();
			
			while (rsetParceiroAutorizado.next()) {
				String cpfCnpj = StringUtils.trim( rsetParceiroAutorizado.getString( "CGC_CPF" ) );
				// Only the length decides the tag: an 11-character number is written as CPF and a
				// 14-character one as CNPJ.
				String tagCpfCnpj = cpfCnpj.length() > 11 ? "CNPJ" : "CPF";
				
				// cgcList is shared with the caller. Each number written here is added to it, so
				// later calls skip it, and contador counts only tags that were actually added.
				if (!cgcList.contains(cpfCnpj)) {
					Element autXML = new Element("autXML");
					XMLUtils.addContentElement(autXML, tagCpfCnpj, cpfCnpj);
					infNfe.addContent(autXML);
					
					contador++;
					cgcList.add(cpfCnpj);	
				}
			}
		} finally {
			NativeSql.releaseResources(sqlParceiroAutorizado);
			JdbcUtils.closeResultSet(rsetParceiroAutorizado);
		}
		
		return contador;
	}
	
	protected void addAutorizadosXMLParceiro(int qtdLoop, Element infNfe, List<String> cgcList) throws Exception {
		NativeSql queGetAutXmlParc = null;
		ResultSet rsGetAutXmlParc = null;
		try {
			queGetAutXmlParc = new NativeSql(jdbc, getClass(), "sql/GeradorXmlNFe2_queParceiroAutXmlNFe.sql");

			queGetAutXmlParc.setNamedParameter("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
			
			rsGetAutXmlParc = queGetAutXmlParc.executeQuery();
			// The quota is checked before next(), so no further row is fetched once qtdLoop
			// reaches 0, and a qtdLoop of 0 or less adds nothing. Rows skipped as already listed
			// do not use up the quota.
			while (qtdLoop > 0 && rsGetAutXmlParc.next()) {
				String cpfCnpj = StringUtils.trim( rsGetAutXmlParc.getString("CGC") );
				String tagCpfCnpj = cpfCnpj.length() > 11 ? "CNPJ" : "CPF";
				if (!cgcList.contains(cpfCnpj)) {
					Element autXML = new Element("autXML");
					XMLUtils.addContentElement(autXML, tagCpfCnpj, cpfCnpj);
					infNfe.addContent(autXML);

					qtdLoop--;
				}
			}
		} finally {
			// The result set is closed before its statement resources are released, inside
			// finally, so both happen even when building an element fails.
			JdbcUtils.closeResultSet(rsGetAutXmlParc);
			NativeSql.releaseResources(queGetAutXmlParc);
		}
	}
		
	/** Monta o texto da observação padrão informada e, quando não é gerada a tag
	 * de observação por item, das observações padrão dos itens da nota.
	 */
	protected String getObservacaoPadrao(int codObsPadrao) throws Exception {
		StringBuffer result = new StringBuffer();
		DynamicVO observacaoNFVO;
		
		// When sending standard observations is switched off, the method returns an empty string
		// without any lookup.
		if( paramENVOBSPADNFE ) {
			// A code of 0 means no standard observation for the note itself. Item observations can
			// still be appended below.
			if( codObsPadrao != 0 )
			{
				observacaoNFVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { BigDecimalUtil.valueOf( codObsPadrao ) } );
								
				// A multi-line observation is split into lines, and each line goes through
				// appendInfoAdicional. With the default separator, "A" and "B" on two lines become
				// "A | B". Blank lines are dropped.
				Iterator<String> ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
				
				while (ite.hasNext()) {
					appendInfoAdicional(result, ite.next());
				}
			}

			// Item-level standard observations are merged into the note text only when the
			// per-item observation tag is not generated, which avoids sending them in both places.
			if( !paramGERATAGOBSITEM )
			{
				// observações padrão dos itens da nota
				for( Iterator iterator = obsPadraoItensNota.iterator(); iterator.hasNext(); )
				{
					// obsPadraoItensNota holds Integer codes. A zero code is skipped just like the
					// note-level code.
					BigDecimal codObs = new BigDecimal( ( ( Integer ) iterator.next() ).intValue() );

					if( codObs.intValue() != 0 )
					{
						observacaoNFVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { codObs } );

						Iterator<String> ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
						
						while (ite.hasNext()) {
							appendInfoAdicional(result, ite.next());
						}
					}
				}
			}
		} 
				
		return result.toString();
	}

	/** Acrescenta a informação adicional, separando-a das anteriores pelo
	 * separador configurado
	 */
	protected void appendInfoAdicional( StringBuffer buf, String s )
	{
		// Null or empty pieces are ignored. The separator is written only between pieces, so
		// appending "x" to an empty buffer gives "x" and then appending "y" gives "x | y".
		if (StringUtils.getEmptyAsNull(s) != null) {
			buf.append( buf.length() > 0 ? paramSEPINFORMDANFE : "" ).append( s );
		}
	}

	protected void adicionaDadosFCPInterno(StringBuffer informacoes) throws SQLException {

		// Each FCP total is appended only when it is positive and is formatted with a comma. For
		// example, 12.5 becomes "Tot vFCP=12,50".
		if( rsetTGFCAB.getDouble( "VLRICMSFCPINT" ) > 0.0 ) {
			appendInfoAdicional( informacoes, "Tot vFCP=" + dfValor2_pt.format( rsetTGFCAB.getDouble( "VLRICMSFCPINT" ) ) );
		}

		if( rsetTGFCAB.getDouble( "VLRSTFCPINT" ) > 0.0 ) {
			appendInfoAdicional( informacoes, "Tot vFCPST=" + dfValor2_pt.format( rsetTGFCAB.getDouble( "VLRSTFCPINT" ) ) );
		}

		if( rsetTGFCAB.getDouble( "VLRSTFCPINTANT" ) > 0.0 ) {
			appendInfoAdicional( informacoes, "Tot vFCPSTRet=" + dfValor2_pt.format( rsetTGFCAB.getDouble( "VLRSTFCPINTANT" ) ) );
		}

	}

	/** Obtém os dados do veículo transportador a partir da própria nota, da ordem
	 * de carga ou do cadastro de veículos.
	 */
	protected VeiculoTransportador veiculoTransportador() throws Exception {
		int codVeiculo = 0;
		DynamicVO veiculoVO;
		DynamicVO ordemCargaVO;
		VeiculoTransportador veiculoTransportador = new VeiculoTransportador();
		
		// The defaults ensure that the UF code is 0 and the UF abbreviation and ANTT are empty
		// strings whenever no vehicle data is found.
		veiculoTransportador.codigoUf = 0;
		veiculoTransportador.siglaUf = "";
		veiculoTransportador.antt = "";

		// Se o campo placa estiver preenchido, ignora o campo CODVEICULO e utiliza
		// os campos placa e UF da própria nota (tabela TGFCAB).
		veiculoTransportador.placa = StringUtils.getNullAsEmpty( rsetTGFCAB.getString( "PLACA" ) ).toUpperCase().trim();

		// With no plate on the header, the vehicle comes from the load order, and only when that
		// option is on and ORDEMCARGA is nonzero. Otherwise it comes from the header's CODVEICULO.
		if( StringUtils.isEmpty( veiculoTransportador.placa ) )
		{
			// veículo da ordem de carga
			if(paramConsidOCCabGerarTransp && rsetTGFCAB.getInt("ORDEMCARGA") != 0) {
				ordemCargaVO = getOrdemCarga();
				codVeiculo = ordemCargaVO.asInt("CODVEICULO");
			}
			
			// This fallback applies both when the load order was not consulted and when it has no
			// vehicle, giving CODVEICULO 0.
			if(codVeiculo == 0) {
				codVeiculo = rsetTGFCAB.getInt("CODVEICULO");
			}
			
			// cliente informou um veículo da empresa
			if(codVeiculo != 0) {
								
				// The plate is uppercased and trimmed, and the UF code comes from the vehicle's
				// city.
				veiculoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", BigDecimalUtil.valueOf(codVeiculo));
						
				veiculoTransportador.placa = StringUtils.getNullAsEmpty( veiculoVO.asString("PLACA") ).toUpperCase().trim();
				veiculoTransportador.codigoUf = veiculoVO.asInt( "Cidade.UF" );
				veiculoTransportador.antt = veiculoVO.asString( "ANTT" );
			}
		}
		// placa e UF do veículo informadas na própria nota (tabela TGFCAB)
		else {
			// A plate without a UF on the header either clears the plate to null when
			// paramUsaPlacaNaCentral is on, or aborts with error CORE_E01582. In the cleared case
			// codigoUf stays 0, so no UF abbreviation is looked up.
			if( rsetTGFCAB.getInt( "UFVEICULO" ) == 0 ) {
				
				if( paramUsaPlacaNaCentral ) {
					veiculoTransportador.placa = null;
				} else {
					throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E01582", new Exception("Informe UF do veículo para a nota " + rsetTGFCAB.getString("NUNOTA")));
				}
								
			}
			else {
				veiculoTransportador.codigoUf = rsetTGFCAB.getInt( "UFVEICULO" );
				veiculoTransportador.antt = rsetTGFCAB.getString( "ANTT" );
			}
		}
		
		// transforma o código da UF na sigla dela
		if( veiculoTransportador.codigoUf != 0 ) {
			// The numeric UF code is turned into its abbreviation through the UnidadeFederativa
			// entity. If the lookup yields null, siglaUf keeps its empty default.
			DynamicVO ufVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", Integer.valueOf( veiculoTransportador.codigoUf ) );
								
			if(ufVO != null) {
				veiculoTransportador.siglaUf = ufVO.asString("UF");
			}
		}
		
		return veiculoTransportador;
	}

	/** Obtém a ordem de carga de forma reutilizável.
	 */
	protected DynamicVO getOrdemCarga() throws SQLException, Exception {
		DynamicVO ordemCargaVO;
		BigDecimal codEmpOC;
		
		// The load order belongs to the financial company in EmpresaFinanceiro.CODEMPOC when that
		// value is nonzero, and otherwise to the header's CODEMP. The composite key is that
		// company plus ORDEMCARGA.
		codEmpOC = empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODEMPOC");
		
		if(codEmpOC.intValue() == 0) {
			codEmpOC = rsetTGFCAB.getBigDecimal("CODEMP");
		}
		
		ordemCargaVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmpOC, rsetTGFCAB.getBigDecimal("ORDEMCARGA") });
				
		return ordemCargaVO;
	}


	/** Gera os dados adicionais a partir do modelo informado na TOP (CODMODDAD),
	 * pela procedure ou processando o arquivo modelo com as macros de impressão.
	 * 
	 * return Dados Adicionais formatados */
	protected String prepararModeloDadosAdicionais() throws Exception {
		EnvironmentProcessor enviroment;
		String dadosAdicionais = null;
		String caminhoTxt;
		AmbienteImpressaoNotaHelper ambImp;
		TextPlainProcessor.TextPlainResult txtResult;
		TextPlainProcessor txtProcessor;
		DynamicVO modeloNotaVO;
		InputStream in = null;
		File arqMod;
		// A TOP without CODMODDAD, read as 0, makes the method return null, not an empty string.
		BigDecimal modeloDadosAdicionais = tipoOperacaoVO.asBigDecimalOrZero( "CODMODDAD" );
		/** Se o cliente informou um modelo de dados adicionais */
		if(modeloDadosAdicionais.intValue() != 0) {
			
			//Se o parametro está ligado, a procedure é responsavel por
			//preencher o campo, senão processa o modelo texto.
			if(paramUsaProcDadosAdicionaisNFE) {
				// When the procedure option is on, the model file is never read and the procedure
				// output is the whole result.
				dadosAdicionais = chamaProcDadosAdicionais(modeloDadosAdicionais);
			} else {
				// The model record supplies the template path (CAMINHO) and the printer type used
				// to configure the environment.
				modeloNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", modeloDadosAdicionais);
				caminhoTxt = modeloNotaVO.asString("CAMINHO");									
				
				try {		
					/** Obtém o arquivo do modelo */
					arqMod = ArquivoModeloUtils.getFile(caminhoTxt);
					in = new FileInputStream( arqMod );
					txtProcessor = TextPlainProcessor.newInstance( in );
					// The print environment is built for the current note from the prepared
					// template text. The environment variables are added, printer settings
					// configured and macro listeners registered before run is called.
					ambImp = AmbienteImpressaoNotaHelper.build(rsetTGFCAB.getBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());					
					enviroment = ambImp.getEnvironment();
					/** Adiciona variáveis para uso no modelo de dados adicionais. */
					adicionaVariaveisModAdicional(enviroment);
					PrintConfigurator.configure(enviroment, modeloNotaVO.asString("TIPOIMPRESSORA"));			
					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
					txtResult = txtProcessor.run(enviroment);
					dadosAdicionais = txtResult.getDocument();		
					
				} finally {
					// The template stream is closed in finally, so it is released even when
					// loading or running the template throws.
					if(in != null) {
						in.close();
					}
				}
			}
		}		
		return dadosAdicionais;
	}
	
	/** Chama a procedure que preenche os dados adicionais da nota */
	protected String chamaProcDadosAdicionais(BigDecimal modeloDadosAdicionais) throws Exception {
		
		JdbcWrapper jdbc = null;
		
		try {
		// This method opens its own session from the facade instead of using the shared jdbc, and
		// closes it in finally after the output value has been read.
		jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
		
		Connection c = jdbc.getConnection();
		
		// The prepared call is kept in the connection's statement cache under a fixed key.
		// prepareCall and the out-parameter registration therefore happen only on the first use
		// per connection. The connection must be a ReusableConnection, otherwise the cast throws
		// ClassCastException.
		String cacheKey = GeradorXmlNFe2.class.getName() + "@chamaProcDadosAdicionais.cachekey";
		
		CallableStatement procStm = (CallableStatement) ((ReusableConnection)c).getStatementFromCache(cacheKey);
		
		if (procStm==null) {
			procStm = c.prepareCall("{call STP_INFCPL_NFE(?,?,?,?)}");
			procStm.registerOutParameter(4, Types.VARCHAR);
			((ReusableConnection)c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
		}
		
		// The inputs are, in order, the note number (1), the operation type (2) and the
		// additional-data model (3). Parameter 4 is the VARCHAR output that becomes the return
		// value.
		procStm.setBigDecimal(1, rsetTGFCAB.getBigDecimal("NUNOTA"));
		procStm.setBigDecimal(2, tipoOperacaoVO.asBigDecimal("CODTIPOPER"));
		procStm.setBigDecimal(3, modeloDadosAdicionais);
		procStm.execute();
		
		return procStm.getString(4);
		
		} finally {
		JdbcWrapper.closeSession(jdbc);
		}
	}

	/** Adiciona variáveis disponíveis para uso da macro de dados adicionais. */
	protected void adicionaVariaveisModAdicional(EnvironmentProcessor enviroment) throws Exception {
		/** Máxima aliquota simples */
		enviroment.putVariable("aliqicmssn", dfValor2_pt.format((resumoTGFDIN.maxAliqSimplesNacional)));
		/** Total de impostos simples nacional */
		enviroment.putVariable("vlricmssn", dfValor2_pt.format(resumoTGFDIN.totalIcmsSimplesNacional));
	}
	
	/** Retorna o parceiro transportador da nota ou, na falta dele, o da Ordem de
	 * Carga.
	 */
	protected BigDecimal getParceiroTransportadora() throws Exception {
		// A 0 transporter on the header falls back to the load order's transporter only when the
		// note is not a face-to-face NFC-e, is not a return and has a load order. The result is 0
		// when neither source supplies one.
		int codParcTransp = rsetTGFCAB.getInt("CODPARCTRANSP");
		
		// Sem transportadora na nota, nota que não é NFC-e presencial nem de
		// devolução e com ordem de carga: usa a transportadora da ordem de carga.
		if(codParcTransp == 0 && !"1".equals(rsetTGFCAB.getString("INDPRESNFCE")) && !ehDevolucao() && rsetTGFCAB.getInt("ORDEMCARGA") != 0) {
			DynamicVO ordemCargaVO = getOrdemCarga();
			codParcTransp = ordemCargaVO.asInt("CODPARCTRANSP");
		}
		
		return BigDecimal.valueOf(codParcTransp);
	}

	/** Retorna se a nota é ou não de devolução de compra ou venda. */
	protected boolean ehDevolucao() throws Exception {
		// These two movement codes are the values of TIP_MOV_DEV_VENDA and TIP_MOV_DEV_COMPRA, so
		// any other TIPMOV, including null, counts as not a return.
		return "D".equals(rsetTGFCAB.getString("TIPMOV")) || "E".equals(rsetTGFCAB.getString("TIPMOV"));
	}
	
	  /** Monta o texto com o total aproximado de tributos da nota. */
  protected String montaTextoCargaMediaTotalNota() throws Exception
  {
    ResultSet rset = null;
    BigDecimal vlrProdutos = BigDecimal.ZERO;
    
    try
    {
      // The sums cover only the current note's items with a positive sequence.
      queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
      rset = queTotIte.executeQuery();
      if(rset.next())
      {
      	// The base is item totals minus discounts minus VLRREPRED. For example, items 1000,
      	// discounts 100 and VLRREPRED 0 give 900.
      	vlrProdutos = BigDecimalUtil.getValueOrZero( rset.getBigDecimal("TOTALITE") ).subtract( BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC") ) ).subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALREPRED")));
      }
    } finally {
    	JdbcUtils.closeResultSet(rset);
    }
    
    double total = 0;
    // When the item-based value comes to exactly zero, the header's VLRNOTA is used as the base.
    // Freight is added only on the item-based path and only when the parameter is on.
    if(vlrProdutos.compareTo(BigDecimal.ZERO) == 0) {
    	total = rsetTGFCAB.getDouble("VLRNOTA");
    } else {
      total = vlrProdutos.doubleValue();
      
      if(paramAddFreteAoTotTribNaLeiTransparencia) {
        total += rsetTGFCAB.getDouble("VLRFRETE");
      }
      
    }
    StringBuffer buf = new StringBuffer(); 
    
    if(totaisItens.somaValorTotalNacTrib > 0)
    {
      // Each percentage is the accumulated amount over the base. For example, 900 plus freight 50
      // gives a total of 950, and a national amount of 190 prints "R$190.00 (20.00% Nac) ".
      // Point-decimal formatting is used throughout.
      double percValorTrib = totaisItens.somaValorTotalNacTrib / total * 100;
      buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalNacTrib));
      buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Nac) ");
    }
    
    if(totaisItens.somaValorTotalFedNacionalTrib > 0)
    {
      double percValorTrib = totaisItens.somaValorTotalFedNacionalTrib / total * 100;
      buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedNacionalTrib));
      buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Nac) ");
    }
    
    if(totaisItens.somaValorTotalFedImportadoTrib > 0)
    {
      double percValorTrib = totaisItens.somaValorTotalFedImportadoTrib / total * 100;
      buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedImportadoTrib));
      buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Imp) ");
    }
    
    if(totaisItens.somaValorTotalEstTrib > 0)
    {
      double percValorTrib = totaisItens.somaValorTotalEstTrib / total * 100;
      buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalEstTrib));
      buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Est) ");
    }
    
    if(totaisItens.somaValorTotalMunTrib > 0)
    {
      double percValorTrib = totaisItens.somaValorTotalMunTrib / total * 100;
      buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalMunTrib));
      buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Mun) ");
    }
    
    if(totaisItens.somaValorTotalImpTrib > 0)
    {
      double percValorTrib = totaisItens.somaValorTotalImpTrib / total * 100;
      buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalImpTrib));
      buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Imp) ");
    }
    
    // Only categories with a positive amount contribute. When none do, the method returns an empty
    // string instead of a bare prefix and source line.
    if(buf.length() > 0) {
      return DESC_VALOR_APROXIMADO_DOS_TRIBUTOS_NOTA + buf.toString() + "Fonte tributária: " + incluirElemVlrTotalTributosFonte;
    } else {
    	return "";
    }
  }

  /** Monta o texto com os valores totais do DIFAL e do FCP, descontados os valores desonerados.
   * @return */
  protected String montaTextoInfAdicionaisDifal() throws Exception {
  	StringBuffer stb = new StringBuffer();
		// Each header value is reduced by the matching desonerated amount accumulated in
		// totaisItens. For example, a destination DIFAL of 100 with 20 desonerated prints
		// "R$80,00" with a comma decimal.
		stb.append("Valores totais do ICMS Interestadual: DIFAL da UF Destino R$" + dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSDIFALDEST") - totaisItens.totalVlrDifalDestDeson));
		stb.append(" + FCP R$" + dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSFCP") - totaisItens.totalVlrFcpDeson));
		stb.append("; DIFAL da UF Origem R$"	+ dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSDIFALREM") - totaisItens.totalVlrDifalRemDeson));
		stb.append(".");
  	return stb.toString();
  }
  
  /** Monta o texto com os dados do contato de entrega da nota.
   * @return */
  protected String montaTextoContatoEntrega() throws Exception {
  	// The contact is looked up by partner plus delivery contact code from the header. The
  	// free-text fields below go through removeCaracteresEspeciais, while the UF, CEP and document
  	// number are written as stored.
  	DynamicVO contatoEntregaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[] {rsetTGFCAB.getInt("CODPARC"), rsetTGFCAB.getInt("CODCONTATOENTREGA") });
  	StringBuffer stb = new StringBuffer();
  	stb.append("DADOS ENTREGA - ");
  	if (StringUtils.isNotEmpty(contatoEntregaVO.asString("NOMECONTATO"))) {
  		stb.append(" ");
  		stb.append("Nome: ");
  		stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("NOMECONTATO")));
  	}
  	String campoCNPJ = contatoEntregaVO.asString("CNPJ");
  	String campoCPF = contatoEntregaVO.asString("CPF");
  	// The CNPJ field wins when both are filled. The label still depends only on length, so an
  	// 11-character value stored as CNPJ is printed as "CPF: ".
  	if (StringUtils.isNotEmpty(campoCNPJ)) {
	  	stb.append(" ");
  		if (campoCNPJ.length() > 11) {
  			stb.append("CNPJ: ");
  		} else {
  			stb.append("CPF: ");
  		}
  		stb.append(campoCNPJ);
  	} else if (StringUtils.isNotEmpty(campoCPF)) {
  		stb.append(" ");
  		if (campoCPF.length() > 11) {
  			stb.append("CNPJ: ");
  		} else {
  			stb.append("CPF: ");
  		}
  		stb.append(campoCPF);
  	}
  	// The address label is always written, even when every address part below is empty.
  	stb.append(" Endereço:");
  	// The street type is printed only together with a non-empty street name.
  	if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Endereco.NOMEEND"))) {
  		stb.append(" ");
  		stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Endereco.TIPO")));
  		stb.append(" ");
  		stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Endereco.NOMEEND")));
  	}
  	if (StringUtils.isNotEmpty(contatoEntregaVO.asString("NUMEND"))) {
  		stb.append(", ");
  		stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("NUMEND")));
  	}
  	if (StringUtils.isNotEmpty(contatoEntregaVO.asString("COMPLEMENTO"))) {
  		stb.append(" Complemento: ");
  		stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("COMPLEMENTO")));
  	}
  	if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Bairro.NOMEBAI"))) {
  		stb.append(" Bairro: ");
  		stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Bairro.NOMEBAI")));
  	}
  	if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Cidade.NOMECID"))) {
  		stb.append(" Cidade: ");
  		stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Cidade.NOMECID")));
  		// The UF is appended after a hyphen, and only when a city name was written.
  		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Cidade.UnidadeFederativa.UF"))) {
  			stb.append("-");
  			stb.append(contatoEntregaVO.asString("Cidade.UnidadeFederativa.UF"));
  		}
  	}
  	if (StringUtils.isNotEmpty(contatoEntregaVO.asString("CEP"))) {
  		stb.append(" CEP: ");
  		stb.append(contatoEntregaVO.asString("CEP"));
  	}
  	return stb.toString();
  }
  
	/** Monta a mensagem adicional do FETHAB conforme a configuração da empresa.
	 * @param rsTGFCAB
	 * @return
	 * @throws Exception
	 */
	protected String getMsgAdicionalFETHAB(ResultSet rsTGFCAB) throws Exception {
		// FETHAB text is produced only for companies whose financial settings have CALCFETHAB "S".
		// Every other path ends in an empty string.
		DynamicVO empVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsTGFCAB.getBigDecimal("CODEMP"));
		if (!"S".equals(empVO.asString("EmpresaFinanceiro.CALCFETHAB"))) {
			return "";
		}
		String msgFETHAB = empVO.asString("EmpresaFinanceiro.MSGINFADICFETHAB");
		Integer opeFethab = getOpeFethab(rsTGFCAB);
		// Without a custom message, a fixed sentence is used. Indicator 1 always gets the
		// purchaser sentence, while other indicators get the sender sentence only when VLRFETHAB
		// is positive, with the value printed using a point.
		if (StringUtils.isEmpty(msgFETHAB)) {
			if (opeFethab == 1) {
				return "O Imposto FETHAB será recolhido pelo adquirente desta mercadoria na condição de contribuinte substituto.";
			} else {
				if (rsTGFCAB.getDouble("VLRFETHAB") > 0) {
					return "O imposto FETHAB será recolhido pelo Remetente desta mercadoria na condição de contribuinte substituto. " + "No valor: " + dfValor2_en.format(rsTGFCAB.getDouble("VLRFETHAB"));	
				}
			}
		} else {
			// In a custom message, |RE| becomes the responsible party and |VL| becomes the value,
			// or is removed for indicator 1. For example, "pago pelo |RE|: |VL|" with VLRFETHAB
			// 12.5 becomes "pago pelo Remetente: 12.50".
			if (opeFethab == 1) {
				return msgFETHAB.replace("|RE|", "Destinatário").replace("|VL|", "");	
			} else {
				if (rsTGFCAB.getDouble("VLRFETHAB") > 0) {
					return msgFETHAB.replace("|RE|", "Remetente").replace("|VL|", dfValor2_en.format(rsTGFCAB.getDouble("VLRFETHAB")));
				}
			}
		}
		
		return "";
	}
	
	/** Obtém o indicador de operação do FETHAB da nota (1 indica recolhimento
	 * pelo destinatário).
	 * 
	 * @param rsTGFCAB
	 * @return
	 * @throws Exception
	 */
	protected int getOpeFethab(ResultSet rsTGFCAB) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		ResultSet rSet = null;
		Integer opeFethab = null;
		try {
			// This gets its own wrapper from EntityFacadeFactory instead of using dwfFacade, and
			// closes the session in finally once the first row's VLR has been read.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nSql = new NativeSql(jdbc);
			nSql.loadSql(getClass(), "sql/GeradorXmlNFe2_queUfDestinatario.sql");
			nSql.setNamedParameter("NUNOTA", rsTGFCAB.getInt("NUNOTA"));
			rSet = nSql.executeQuery();
			if (rSet.next()) {
				opeFethab = rSet.getInt("VLR");
			}
		} finally {
			JdbcUtils.closeResultSet(rSet);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return opeFethab;
	}

	/** Controla os impostos retidos por item e os totais da nota.
	 * 
	 */
	class ImpostosRetidos {
		/**
		 * The tot* fields are note totals that only grow. The v*Seq fields hold the current item's
		 * value and are reset by clearImpostosPorItem.
		 */
		double totIss;
		double totPis;
		double totCofins;
		double totIrf;
		double totCsll;
		double totBaseIrf;
		double totInss;
		double totBaseInss;
		double totGilrat;
		double totBaseGilrat;
		double totSenar;
		double totBaseSenar;
		double vIssSeq;
		double vPisSeq;
		double vCofinsSeq;
		double vIrfSeq;
		double vCsllSeq;
		double vBaseIrfSeq;
		double vInssSeq;
		double vBaseInssSeq;
		double vBaseGilratSeq;
		double vGilratSeq;
		double vBaseSenarSeq;
		double vSenarSeq;

		/**
		 * Each setter replaces the item value and adds it to the total. Calling a setter twice for
		 * the same item therefore counts the value twice in the total.
		 */
		public void setvIssItemAndAddTot(double vIssSeq) {
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
		}

		public void setvPisItemAndAddTot(double vPisSeq) {
			this.vPisSeq = vPisSeq;
			totPis += vPisSeq;
		}

		public void setvCofinsItemAndAddTot(double vCofinsSeq) {
			this.vCofinsSeq = vCofinsSeq;
			totCofins += vCofinsSeq;
		}

		public void setvIrfItemAndAddTot(double vIrfSeq) {
			this.vIrfSeq = vIrfSeq;
			totIrf += vIrfSeq;
		}

		public void setvCsllItemAndAddTot(double vCsllSeq) {
			this.vCsllSeq = vCsllSeq;
			totCsll += vCsllSeq;
		}

		public void setvBaseIrfItemAndAddTot(double vBaseIrfSeq) {
			this.vBaseIrfSeq = vBaseIrfSeq;
			totBaseIrf += vBaseIrfSeq;
		}

		public void setvInssItemAndAddTot(double vInssSeq) {
			this.vInssSeq = vInssSeq;
			totInss += vInssSeq;
		}

		public void setvBaseInssItemAndAddTot(double vBaseInssSeq) {
			this.vBaseInssSeq = vBaseInssSeq;
			totBaseInss += vBaseInssSeq;
		}

		public void setvGilratItemAndAddTot(double vGilratSeq) {
			this.vGilratSeq = vGilratSeq;
			totGilrat += vGilratSeq;
		}
		
		public void setvBaseGilratItemAndAddTot(double vBaseGilratSeq) {
			this.vBaseGilratSeq = vBaseGilratSeq;
			totBaseGilrat += vBaseGilratSeq;
		}
		
		public void setvSenarItemAndAddTot(double vSenarSeq) {
			this.vSenarSeq = vSenarSeq;
			totSenar += vSenarSeq;
		}
		
		public void setvBaseSenarItemAndAddTot(double vBaseSenarSeq) {
			this.vBaseSenarSeq = vBaseSenarSeq;
			totBaseSenar += vBaseSenarSeq;
		}

		/**
		 * The total adds up the eight tax amounts and leaves out the three base fields. isImposto
		 * is true only when this sum is positive.
		 */
		public double getTotalImpostos()
		{
			return totPis + totCofins + totIrf + totCsll + totIss + totInss + totGilrat + totSenar;
		}

		public boolean isImposto()
		{
			return getTotalImpostos() > 0;
		}

		/**
		 * Only the item values are zeroed here. The tot* fields keep accumulating across items.
		 */
		public void clearImpostosPorItem() {
			vIssSeq = 0;
			vPisSeq = 0;
			vCofinsSeq = 0;
			vIrfSeq = 0;
			vCsllSeq = 0;
			vBaseIrfSeq = 0;
			vInssSeq = 0;
			vBaseInssSeq = 0;
			vGilratSeq = 0;
			vBaseGilratSeq = 0;
			vSenarSeq = 0;
			vBaseSenarSeq = 0;
		}
	}

	/** Classe utilizada para controlar impostos não retidos */
	class ImpostosNaoRetidos {
		double totIss;
		
		double vIssSeq;
		
		/**
		 * The flag is set by any call to the setter, even one with 0, and clearImpostosPorItem
		 * does not reset it.
		 */
		boolean contemAlgumImposto = false;

		public void setvIssItemAndAddTot(double vIssSeq) {
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
			contemAlgumImposto = true;
		}

		public void clearImpostosPorItem() {
			vIssSeq = 0;
		}
	}

	/** Dados do adquirente da NFC-e */
	static class DadosAdquirenteNFCe {
		String nome;
		String tagCgc;
		String cpfCnpj;
	}

	/** Informações de pagamento da NFC-e.
	 */
	class DadosPagamentoNFCe {
		/** 14 - Duplicata Mercantil<br>* 90 - Sem Pagamento */
		String tipoPagto;
		String descricaoTipoPagto;
		String tipoIntegracao;
		
		String indiceBandeiraCartao;
		String numeroAutorizacaoCartao;
		String cnpj;
		/** Valor do pagamento ou parcela */
		double vlrDesdob;
		boolean ehPagamentoCartao;
		boolean gerandoDiferencaVPag;
		String indicadorPagTipoDeTitulo;
		/** Troco da NFC-e */
		double vlrTroco;
	}

	/** Informações temporárias mantidas durante a geração do XML.
	 */
	class InformacoesTmpXmlNFe {
		/** Origem: 0-Nacional 1-Estrangeira - Importação direta 2-Estrangeira - Adquirida no mercado interno */
		String origProd;
		
		/**
		 * These per-item working values are shared among the item-processing steps while the XML
		 * is generated.
		 */
		double acumQtdVolAlt;
		double acumQtdeNeg;
		double qtdNeg;
		double totalImpImportacao;
		double valorUnitario;
		double vlrRepRed;
		/** Indica se o item atual é servico com ISS. */
		boolean ehServicoComISS;
		boolean temSuframaNoItem;
		/** Indica se a nota é de Devolução */
		boolean indicadorDevolucao;
		/** Codigo do volume */
		String codigoVolume = "";
	}

	/** Dados do veículo transportador */
	class VeiculoTransportador {
		String antt;
		/**
		 * The plate is null, not empty, when veiculoTransportador clears it because the UF is
		 * missing and paramUsaPlacaNaCentral is on. The other fields start from that method's
		 * defaults.
		 */
		String placa;
		String siglaUf;
		int codigoUf;
	}

	/** Conjunto de linhas em memória, com filtro por critério e aplicação de uma
	 * operação sobre as linhas aceitas.
	 * 
	 */
	static class InMemoryDataSet<T> {
		/**
		 * Rows are kept in insertion order, so select visits them in the order they were added.
		 */
		Collection<T> rows = new ArrayList<T>();

		public void add( T objt )
		{
			rows.add( objt );
		}

		public void clear()
		{
			rows.clear();
		}

		/**
		 * A null criteria accepts every row. The scan stops at the first accepted row whose
		 * operation returns false, and getResult is returned even when no row was visited.
		 */
		public Object select( Criteria<T> criteria, Operation<T> operation )
		{
			for( Iterator<T> ite = rows.iterator(); ite.hasNext(); )
			{
				T row = ite.next();

				if( criteria == null || criteria.aceptRow( row ) )
					if( operation.doOperation( row ) == false )
						break;
			}
			return operation.getResult();
		}

		interface Criteria<T> {
			boolean aceptRow( T row );
		}

		/** deve retornar TRUE para manter buscando no próximo registro. Quando doOperation
		 * retorna FALSE a busca é parada
		 */
		interface Operation<T> {

			/** Operações a serem realizadas quando o critério for verdade, valido */
			boolean doOperation( T row );

			Object getResult();
		}
	}

	/** Resumo dos impostos (TGFDIN) da nota.
	 */
	static class ResumoTGFDIN {
		boolean temSimplesNacional;
		/** Máxima aliquota do simples nacional */
		double maxAliqSimplesNacional;
		/** Total de impostos do simples nacional */
		double totalIcmsSimplesNacional;
		/**
		 * These BigDecimal fields start as null until a caller assigns them, unlike the primitive
		 * fields, which start at 0 or false.
		 */
		BigDecimal totalVlrRepRed;
		boolean pisJaProporcionalizado;
		BigDecimal totalVlrDesonPisCofins;
		
	}

	/** Totais da nota, acumulados a cada item processado.
	 */
	static class TotaisItens {
		boolean temDifal;
		boolean temTGFIDI;
		boolean temTGFIII;
		boolean temServico;

		boolean temTotalServicoComTotalProduto;
		
		double acumBaseIcms, acumVlrIcms, acumBaseST, acumVlrST, acumVlrDesoneracao; 
		double acumVlrIpi, acumVlrIpiDevol;

		double acumBaseMono, acumVlrIcmsMono, acumBaseMonoReten, acumVlrIcmsMonoReten, acumBaseMonoRet, acumVlrIcmsMonoRet;

		double totalRepRedDesoneracao, totalRepRedDesoneracaoDesc;

		double totalVlrDesonICMSSN;
		double totalINSSRetido;

		double totalIcmsFcpInterno, totalStFcpInterno, totalStFcpInternoAnterior;

		/**
		 * These category sums are the amounts that montaTextoCargaMediaTotalNota prints and
		 * divides by the note base.
		 */
		double somaValorTotalTributos, somaValorTotalNacTrib;
		double somaValorTotalFedNacionalTrib, somaValorTotalFedImportadoTrib, somaValorTotalEstTrib;
		double somaValorTotalMunTrib, somaValorTotalImpTrib;

		double totalVlrDifalDestDeson, totalVlrDifalRemDeson, totalVlrFcpDeson;
		
		double totalVlrFust, totalVlrFuntel;

		double totalDescontoNegativoComRepasse;

		double vlrFrete;
		double pesoBruto, pesoLiquido, produtos, servicos, descontos, descontosServ, juros, servIssQn; 
		
		double outrosImpostos;

		/** Reinicializa as variaveis acumuladoras */
		void reset() {
			// reset returns every accumulator in the class to 0 and every flag to false, so the
			// same instance can start a new note from a clean state.
			outrosImpostos  = 0D;
			vlrFrete = 0D;
			somaValorTotalTributos = 0D;
			servIssQn = 0D;
			pesoLiquido = 0D;
			pesoBruto = 0D;
			juros = 0D;
			descontosServ = 0D;
			descontos = 0D;
			servicos = 0D;
			produtos = 0D;
			totalINSSRetido = 0D;
			
			totalRepRedDesoneracaoDesc = 0D;
			totalRepRedDesoneracao = 0D;
			
			acumVlrDesoneracao = 0D;
			acumVlrST = 0D;
			acumBaseST = 0D;
			acumVlrIcms = 0D;
			acumBaseIcms = 0D;
			somaValorTotalImpTrib = 0D;
			somaValorTotalMunTrib = 0D;
			somaValorTotalEstTrib = 0D;
			somaValorTotalFedImportadoTrib = 0D;
			somaValorTotalFedNacionalTrib = 0D;
			somaValorTotalNacTrib = 0D;
			totalStFcpInternoAnterior = 0D;
			totalStFcpInterno = 0D;
			totalIcmsFcpInterno = 0D;
			acumVlrIpi  = 0D;
			acumVlrIpiDevol  = 0D;
			totalVlrDesonICMSSN = 0D;
			totalDescontoNegativoComRepasse = 0D;
			totalVlrFcpDeson = 0D;
			totalVlrDifalRemDeson = 0D;
			totalVlrDifalDestDeson = 0D;
			totalVlrFuntel = 0D;
			totalVlrFust = 0D;
			acumVlrIcmsMonoRet = 0D;
			acumBaseMonoRet = 0D;
			acumVlrIcmsMonoReten = 0D;
			acumBaseMonoReten = 0D;
			acumVlrIcmsMono = 0D;
			acumBaseMono = 0D;
			
			// Flags
			temDifal = false;
			temServico = false;
			temTGFIDI = false;
			temTGFIII = false;
			
			temTotalServicoComTotalProduto = false;
		}
	}

	/** Totais de PIS e COFINS */
	static class TotalPIS_COFINS {
		double PIS, COFINS;
	}

	/** Totais e percentuais aproximados de tributos do item.
	 * 
	 */
	static class TotaisItem {
		/**
		 * The valor* fields are amounts and the perc* fields are the matching rates for the
		 * current item.
		 */
		double valorTotalTributos;
		double valorTotalNacTrib, valorTotalFedNacionalTrib;
		double valorTotalFedImportadoTrib, valorTotalEstTrib, valorTotalMunTrib, valorTotalImpTrib;
		double percValorNacTrib, percValorFedNacionalTrib;
		double percValorFedImportadoTrib, percValorEstTrib;
		double percValorMunTrib, percValorImpTrib;
	}
}
