/*
 * Builds the JDOM XML trees of Brazilian electronic transport documents (CT-e and CT-e OS) from a
 * transport note stored in TGFCAB and its related tables, and also builds the EPEC contingency
 * event and a GTV event. getInstance reads system parameters once and prepares reusable NativeSql
 * statements on a single JDBC session, which releaseResources closes. Each generation call first
 * runs carregaNota, which fills the shared per-note state: the header cursor rsetTGFCAB, the
 * company, operation type and partner VOs, the schema version and the CT-e OS flag. Every add*
 * method then reads that state and appends its group to a parent element in the order the schema
 * expects. Because that state lives in fields, one instance builds one document at a time, and its
 * calls must not overlap.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;
import org.jdom.Element;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class GeradorXmlCTe {
	private static final int MAX_LEN_NOME_COMPONENTE							= 15;
	private static final String SPACE_1											= " ";
	private static final String PESSOA_FISICA									= "F";
	private static final String VERSAO_CTE										= "2.00";
	/**
	 * Two locales feed the decimal symbols below. pt-BR gives a comma decimal separator and en-US
	 * gives a point, so the *_en formats produce XML numbers and the *_pt ones produce
	 * human-readable text, such as the tax sentence in infAdFisco.
	 */
	private static final Locale BRAZIL											= new Locale("pt", "BR");
	private static final Locale ENGLISH											= new Locale("en", "US");
	private static final DecimalFormatSymbols DS_COMMA							= new DecimalFormatSymbols(GeradorXmlCTe.BRAZIL);
	private static final DecimalFormatSymbols DS_POINT							= new DecimalFormatSymbols(GeradorXmlCTe.ENGLISH);
	private static final DateFormat yyMMFormat									= new SimpleDateFormat("yyMM");
    /**
     * yyyy-MM-dd is used for plain XML dates such as dPrev, dEmi and dVenc. The
     * yyyy-MM-dd'T'HH:mm:ss form below is the date-time base, and a time-zone suffix is appended
     * to it separately when the version needs one.
     */
    private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat ddMMyyFormat								= new SimpleDateFormat("dd/MM/yy");
	private static final DateFormat HHmmssFormat								= new SimpleDateFormat("HH:mm:ss");
	/**
	 * Formats named *_en use a point separator and no grouping, and the number of 0s after the
	 * point fixes the decimals. For 1234.5, dfValor2_en gives 1234.50, dfValor4_en gives 1234.5000
	 * and dfValor2_pt gives 1234,50. Patterns that use # digits drop trailing zeros instead, so
	 * dfValor10_en prints 1234.5.
	 */
	private static final DecimalFormat dfValor0_en								= new DecimalFormat("###########.####", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor1_en								= new DecimalFormat("#0", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor2_pt								= new DecimalFormat("#0.00", GeradorXmlCTe.DS_COMMA);
	private static final DecimalFormat dfValor3_en								= new DecimalFormat("#0.000", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor4_en								= new DecimalFormat("#0.0000", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor4_pt								= new DecimalFormat("#0.0000", GeradorXmlCTe.DS_COMMA);
	private static final DecimalFormat dfValor10_en								= new DecimalFormat("#0.##########", GeradorXmlCTe.DS_POINT);
	private static final String CNPJ_HOMOLOGACAO								= "99999999000191";
	private static final String RAZ_SOCIAL_HOMOLOGACAO							= "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	private static final String DIVERSOS										= "DIVERSOS";
	private static final Pattern REGEX_VALIDA_NCM								= Pattern.compile("[0-9]{2}|[0][1-9][0-9]{6}|[1-9][0-9]{7}");
	/**
	 * Requires three uppercase letters followed by four digits that are not all zero, matched
	 * against the whole trimmed plate. ABC1234 and ABC0012 pass, while ABC0000 and AB1234 fail.
	 */
	private static final Pattern REGEX_VALIDA_PLACA = Pattern
			.compile("[A-Z]{3}(([1-9]\\d{3})|(0[1-9]\\d{2})|(00[1-9]\\d)|(000[1-9]))");
	/**
	 * Accepts 0 or an integer of up to six digits with no leading zero, which is 0 to 999999. For
	 * example, 1000000 and 0500 fail.
	 */
	private static final Pattern REGEX_KG										= Pattern.compile("0|[1-9]{1}[0-9]{0,5}");
	/**
	 * Same rule limited to three digits, which is 0 to 999.
	 */
	private static final Pattern REGEX_M3										= Pattern.compile("0|[1-9]{1}[0-9]{0,2}");
	private static final int SVC_RS	 											= 7;
	private static final int SVC_SP	 											= 8;
	private static final String COD_IBGE_RS	 									= "43";			// Codigo do IBGE do Estado do Rio Grande do Sul
	private static final String COD_IBGE_SP	 									= "35";			// Codigo do IBGE do Estado de Sao Paulo
	private static final int TRANSPORTE_VALORES 								= 7;
	private static final String RODOVIARIO 										= "1";				// Codigo do modal que indica tratar-se de um transporte rodoviario

	private static final int CTE_OS 											= 67;				// Codigo para o modelo de Conhecimento de Transporte Eletronico - Outros servicos	

	private static final DateFormat yyyyMMddTHHmmssZZHifenFormat				= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final DateFormat yyyyMMddTHHmmssHifenFormat					= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static final Timestamp DATA_NT_02_2018_CTE							= TimeUtils.buildData(15, 9, 2018); // Data de referencia da Nota Tecnica 2018.002 do CTe	
	
	/**
	 * Facade for entity lookups by key, and the JDBC wrapper whose session inicializaQueries
	 * opens. Every NativeSql in this class runs on that one session until releaseResources closes
	 * it.
	 */
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	// versao do sistema
	private String paramVersaoSistema;
	/**
	 * Code of the PMC price table. Zero turns carregarTGFTAB into a no-op; any other value is
	 * bound once into queTGFTAB when the queries are prepared.
	 */
	private int paramCODTABPMC;
	/**
	 * Item ordering option, kept in the range 0 to 9 by inicializaParametros. atualizaQueTGFITE
	 * turns each value into the matching ORDITENS_* fragment of the item query.
	 */
	private int paramORDITENS;
	/**
	 * When true, addDadosCobranca writes the fat group but no dup entries.
	 */
	private boolean paramEscondeDetFatura;
	/**
	 * Comma-separated financial nature codes whose titles are left out of the cobr group.
	 * parseParamNATTITNAONOT parses it.
	 */
	private String paramNATTITNAONOT;
	/**
	 * Title type, bound as :TIPTITGNREST in the title query.
	 */
	private int paramTIPTITGNREST;	
	/**
	 * Source name printed after Fonte: in infAdFisco. When it is empty, addVTotTrib writes
	 * nothing.
	 */
	private String paramLEI12741FONTE;
	/**
	 * Country code of Brazil. Zero makes ehParceiroEstrangeiro return false for every partner.
	 */
	private int paramCODPAISBRASIL;
	/**
	 * UF list searched with indexOf. Any UF whose code appears anywhere in this text cannot use
	 * the exempt-contributor indicator 2.
	 */
	private String paramUfsNaoAceitamTomadorContribuinteIsento;
	/**
	 * Start date of the latest technical note for the company's UF, reloaded for each note. When
	 * it is null or already past, pICMSInterPart is left out of ICMSUFFim.
	 */
	private Timestamp paramDtInicioUltimaNT;

	/**
	 * True when the company's CT-e environment is 2. Party and emitter names are then replaced
	 * with the homologation text.
	 */
	private boolean homologacao;
	/**
	 * Both fields are set per note by atualizaQueTGFITE: whether products are grouped in the item
	 * query, and the item print mode.
	 */
	private boolean agruparProdutosNfe;
	private int tipoImpItensNota;
	// Definicao da versao do CTe
	private int versao;
	// Tipo de CTe
	private boolean ehCTeOS = false;
	
	// Dynamic VOs utilizados durante a geracao do xml
	private DynamicVO tipoOperacaoVO;
	/**
	 * Per-note state loaded by carregaNota, along with the schema version and the CT-e OS flag
	 * above. parceiroVO is the note's CODPARC, the service taker that getIndIEToma, addIndIEToma
	 * and addTomador work on.
	 */
	private DynamicVO parceiroVO;
	/**
	 * Issuing company. Its UF drives the time zone, the technical-note dates and the emitter data.
	 */
	private DynamicVO empresaVO;
	
  // SQLs
  private NativeSql queTGFCAB;
	/**
	 * Every statement below is built once with reuse enabled and is only rebound with :NUNOTA for
	 * each note. One prepared statement therefore serves every note this instance generates.
	 */
	private NativeSql queTGFDIN;
	private NativeSql queTGFECF;
	private NativeSql queTGFITE;
	// Query utilizadas durante a geracao do xml
	private NativeSql queOBSITE;
	private NativeSql queCFOP;
	private NativeSql queTotIcmsTGFITE;
	private NativeSql queTotIcms060TGFITE;
	private NativeSql queTGFNCT;
	private NativeSql queTGFDANT;
	private NativeSql queTGFSEG;
	private NativeSql queTotalTGFNCT;
	private NativeSql queTGFUNM;
	private NativeSql queTGFUNM_CTEOS;
	private NativeSql queTGFITE_PA;
	private NativeSql queryNOTAORIG;
	private NativeSql queryCTeORIG;
	private NativeSql queryNFeAnulacaoORIG;
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;
	private NativeSql queTGFCABOrigem;
	private NativeSql queTGFIDI;
	private NativeSql queTGFIAD;
	private NativeSql queTGFIII;
	private NativeSql queTGASAF;
	private NativeSql queTitulosDaNota;
	private NativeSql queTemTGFIDI;
	private NativeSql queTemTGFIII;
	private NativeSql queTGFTAB;
	private NativeSql queContingenciaNota;
	private NativeSql quePedidoItem;
	private NativeSql queSafra;
	private NativeSql queTGFPCO;
	private NativeSql queTGFPIM;	
	private NativeSql queGrandesCargas;	
	private NativeSql queTGFDGC;	
	private NativeSql queTGFNCE;	
	private NativeSql queComponentesVlrPrestacao;	
	private NativeSql queTotComponentesVlrPrestacao;
	private NativeSql queTotTGFIII;
	private NativeSql queTotTGFIDI;
	private NativeSql queTGFMOT;
	private NativeSql queIcmsPartilha;	
	private NativeSql queValePedagio;	
	private NativeSql queLacre;	
	private NativeSql quePercCargaMedTrib;	
	private NativeSql queVReceber;	
	private NativeSql queDocAnterior;	
	private NativeSql queContainer;	
	private NativeSql queQtdContainer;	

	/**
	 * Pristine copies of the loaded item SQL. atualizaQueTGFITE restores the statements from them
	 * before each note, so fragments enabled for one note never carry over to the next.
	 */
	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;

	// Cabecalho da nota
	private ResultSet rsetTGFCAB;
	/**
	 * Closed in the finally block of gerarXmlNota together with the header cursor rsetTGFCAB.
	 * carregaNota leaves rsetTGFCAB positioned on the first header row, and every add* method
	 * reads that row.
	 */
	private ResultSet rsetTGFITE;
	
	/**
	 * Alternative units flagged UNIDTRIB = 'S', keyed by product code. The map is filled lazily on
	 * the first note and kept for the life of the instance. When two rows share a product, the
	 * last one read wins.
	 */
	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;
	/**
	 * PMC table number for each negotiation date. Only hits are stored, so a date with no table is
	 * queried again every time it appears.
	 */
	private Map<Timestamp, BigDecimal> cacheTabelaMedicamentos = new HashMap<Timestamp, BigDecimal>();

	/**
	 * Order matters here. The facade must exist before inicializaParametros looks up the HAUNI
	 * parameter, and the parameters must be read before inicializaQueries binds paramCODTABPMC
	 * into queTGFTAB. The caller owns the instance and must call releaseResources to close the
	 * JDBC session it opens.
	 */
	public static GeradorXmlCTe getInstance() throws Exception {
		GeradorXmlCTe instance = new GeradorXmlCTe();
		instance.dwfFacade = EntityFacadeFactory.getDWFFacade();
		instance.inicializaParametros();
		instance.inicializaQueries();
		return instance;
	}

	/**
	 * Private, so that instances come only from getInstance, fully initialised.
	 */
	private GeradorXmlCTe() {		
	}

	/**
	 * Reads every parameter once per instance. The casts expect BigDecimal and Boolean values, so
	 * a missing or mistyped parameter fails here instead of midway through a document. The HAUNI
	 * lookup aborts creation with a registered error when its LOGICO flag is on.
	 */
	private void inicializaParametros() throws Exception {
		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		// An empty version falls back to 1.0 before ComercialNFEUtils reshapes it into the verProc
		// text.
		if (StringUtils.isEmpty(paramVersaoSistema))
			paramVersaoSistema = "1.0"; 
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		paramCODTABPMC = ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
		paramORDITENS = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		// Out-of-range values such as 12 or -1 fall back to 0, the default ordering.
		if ((paramORDITENS < 0) || (paramORDITENS > 9)) {
			paramORDITENS = 0;
		}
		paramEscondeDetFatura = ((Boolean) MGECoreParameter.getParameter("com.nfe.esconde.detalhes.fatura")).booleanValue();
		paramNATTITNAONOT = (String) MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota");
		paramTIPTITGNREST = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.st");
		paramLEI12741FONTE = (String) MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media");
		paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
		paramUfsNaoAceitamTomadorContribuinteIsento = (String) MGECoreParameter.getParameter("ufs.nao.aceitam.tomador.contribuinte.isento");
		
		try {
			// A FinderException means the HAUNI row does not exist. It is swallowed below, so a
			// missing row behaves like the flag being off.
			DynamicVO paramHauniVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"HAUNI", BigDecimal.ZERO});
			if (paramHauniVO.asBoolean("LOGICO")) {
				//O parâmetro hauni está ligado, logo, este gerador ainda não está preparado para gerar notas.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04239", new Exception("Sistema não preparado para o parametro 'HAUNI' ligado."));
			}
		} catch (FinderException e) {
		}
	}


  /**
   * Opens the JDBC session that stays open until releaseResources, and prepares every query. The
   * SQL either comes from resource files next to the class or is assembled inline. Named
   * parameters are bound later for each note, except CODTAB.
   */
  private void inicializaQueries() throws Exception
  {

    jdbc = dwfFacade.getJdbcWrapper();
    jdbc.openSession();

    queTGFCAB = new NativeSql(jdbc);
    queTGFCAB.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
    queTGFCAB.setReuseStatements(true);

    queTGFITE = new NativeSql(jdbc);
    queTGFITE.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFITE.sql");
    queTGFITE.setReuseStatements(true);
    sqlQueTGFITE = new StringBuffer();
    sqlQueTGFITE.append(queTGFITE.getSqlBuf());

    queTGFECF = new NativeSql(jdbc);
    queTGFECF.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFECF.sql");
    queTGFECF.setReuseStatements(true);

    queTGFDIN = new NativeSql(jdbc);
    queTGFDIN.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFDIN.sql");
    queTGFDIN.setReuseStatements(true);

    sqlQueTGFDIN = new StringBuffer();
    sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());

    queTGFITE_PA = new NativeSql(jdbc);
    queTGFITE_PA.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFITE_PA.sql");
    queTGFITE_PA.setReuseStatements(true);

    // Lists notes linked to this one in TGFVAR, skipping self links. The complement and annulment
    // builders take the first row as the original CT-e.
    queryNOTAORIG = new NativeSql(jdbc);
    queryNOTAORIG.appendSql(" SELECT VAR.NUNOTAORIG");
    queryNOTAORIG.appendSql(" FROM TGFVAR VAR ");
    queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
    queryNOTAORIG.appendSql(" \t\tVAR.NUNOTA <> VAR.NUNOTAORIG");
    queryNOTAORIG.setReuseStatements(true);

    // Same link, limited to origins that are 'V' movements with a CT-e key and whose operation
    // type has CTE = 'N'. addInfCteSub uses it to find the replaced document.
    queryCTeORIG = new NativeSql(jdbc);
    queryCTeORIG.appendSql(" SELECT VAR.NUNOTAORIG");
    queryCTeORIG.appendSql(" FROM TGFVAR VAR ");
    queryCTeORIG.appendSql(" INNER JOIN TGFCAB CTEO ON (CTEO.NUNOTA = VAR.NUNOTAORIG) ");
    queryCTeORIG.appendSql(" INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = CTEO.CODTIPOPER AND TPO.DHALTER = CTEO.DHTIPOPER) ");
    queryCTeORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
    queryCTeORIG.appendSql(" \t\tVAR.NUNOTA <> VAR.NUNOTAORIG AND");
    queryCTeORIG.appendSql(" \t\tCTEO.TIPMOV = 'V' AND");
    queryCTeORIG.appendSql(" \t\tCTEO.CHAVECTE IS NOT NULL AND ");
    queryCTeORIG.appendSql(" \t\tTPO.CTE = 'N'");
    queryCTeORIG.setReuseStatements(true);

    // Looks for a linked 'C' movement that carries an NF-e key and whose operation type has NFE =
    // 'T', excluding the replaced CT-e itself. Its key becomes refNFe in tomaICMS.
    queryNFeAnulacaoORIG = new NativeSql(jdbc);
    queryNFeAnulacaoORIG.appendSql(" SELECT NFEO.CHAVENFE ");
    queryNFeAnulacaoORIG.appendSql(" FROM TGFVAR VAR ");
    queryNFeAnulacaoORIG.appendSql(" INNER JOIN TGFCAB NFEO ON (NFEO.NUNOTA = VAR.NUNOTAORIG) ");
    queryNFeAnulacaoORIG.appendSql(" INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = NFEO.CODTIPOPER AND TPO.DHALTER = NFEO.DHTIPOPER) ");
    queryNFeAnulacaoORIG.appendSql(" WHERE VAR.NUNOTA = :CTE_SUBSTITUTO AND");
    queryNFeAnulacaoORIG.appendSql(" \t\tVAR.NUNOTA <> VAR.NUNOTAORIG AND");
    queryNFeAnulacaoORIG.appendSql(" \t\tVAR.NUNOTAORIG <> :CTE_SUBSTITUIDO AND");
    queryNFeAnulacaoORIG.appendSql(" \t\tNFEO.TIPMOV = 'C' AND");
    queryNFeAnulacaoORIG.appendSql(" \t\tNFEO.CHAVENFE IS NOT NULL AND ");
    queryNFeAnulacaoORIG.appendSql(" \t\tTPO.NFE = 'T'");
    queryNFeAnulacaoORIG.setReuseStatements(true);

    queTGFLOT = new NativeSql(jdbc);
    queTGFLOT.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFLOT.sql");
    queTGFLOT.setReuseStatements(true);

    queTGFEST = new NativeSql(jdbc);
    queTGFEST.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFEST.sql");
    queTGFEST.setReuseStatements(true);

    // Same SQL as queTGFCAB but a separate object. Reading an origin header therefore never
    // re-executes or rebinds the statement whose rows rsetTGFCAB is still reading.
    queTGFCABOrigem = new NativeSql(jdbc);
    queTGFCABOrigem.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
    queTGFCABOrigem.setReuseStatements(true);

    queDocAnterior = new NativeSql(jdbc);
    queDocAnterior.loadSql(this.getClass(), "sql/GeradorXmlCTe_queDocAnteriorRef.sql");
    queDocAnterior.setReuseStatements(true);
    
    queTGFIDI = new NativeSql(jdbc);
    queTGFIDI.setReuseStatements(true);
    queTGFIDI.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIDI.sql");

    queTGFIAD = new NativeSql(jdbc);
    queTGFIAD.setReuseStatements(true);
    queTGFIAD.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIAD.sql");

    queTGFIII = new NativeSql(jdbc);
    queTGFIII.setReuseStatements(true);
    queTGFIII.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIII.sql");

    queTGASAF = new NativeSql(jdbc);
    queTGASAF.setReuseStatements(true);
    queTGASAF.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGASAF.sql");
    
    // Verifica se a nota possui registros em TGFIDI / TGFIII
    queTemTGFIDI = new NativeSql(jdbc);
    queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
    queTemTGFIDI.setReuseStatements(true);
    
    queTemTGFIII = new NativeSql(jdbc);
    queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
    queTemTGFIII.setReuseStatements(true);
    
    // The :SEQUENCIA = 0 test lets one statement sum either the whole note or one item. A value of
    // 0 sums every row, while 3 sums only item 3.
    queTotTGFIII = new NativeSql(jdbc);
    queTotTGFIII.appendSql("SELECT SUM(VLRDESPADUA) AS VLRDESPADUA");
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

    queContingenciaNota = new NativeSql(jdbc);
    queContingenciaNota.loadSql(this.getClass(), "sql/GeradorXmlCTe_queContingenciaNota.sql");
    queContingenciaNota.setReuseStatements(true);

    quePedidoItem = new NativeSql(jdbc);
    quePedidoItem.loadSql(this.getClass(), "sql/GeradorXmlNFe2_quePedidoItem.sql");
    quePedidoItem.setReuseStatements(true);

	queTGFTAB = new NativeSql(jdbc);
    queTGFTAB.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFTAB.sql");
    queTGFTAB.setReuseStatements(true);
	// CODTAB is bound once here because paramCODTABPMC is fixed for the instance. Only DTVIGOR
	// changes per note.
	queTGFTAB.setNamedParameter("CODTAB", paramCODTABPMC);

    queSafra = new NativeSql(jdbc);
    queSafra.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queSafra.sql");
    queSafra.setReuseStatements(true);

    queTGFPCO = new NativeSql(jdbc);
    queTGFPCO.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFPCO.sql");
    queTGFPCO.setReuseStatements(true);

    queTGFPIM = new NativeSql(jdbc);
    queTGFPIM.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFPIM.sql");
    queTGFPIM.setReuseStatements(true);

    queGrandesCargas = new NativeSql(jdbc);
    queGrandesCargas.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queGrandeCarga.sql");
    queGrandesCargas.setReuseStatements(true);

    queTGFDGC = new NativeSql(jdbc);
    queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
    queTGFDGC.setReuseStatements(true);

    queTGFNCE = new NativeSql(jdbc);
    queTGFNCE.appendSql("SELECT * FROM TGFNCE WHERE NUNOTA = :NUNOTA");
    queTGFNCE.setReuseStatements(true);
    
    queComponentesVlrPrestacao = new NativeSql(jdbc);
    queComponentesVlrPrestacao.loadSql(this.getClass(), "sql/GeradorXmlCTe2_queTGFCSV.sql");
    queComponentesVlrPrestacao.setReuseStatements(true);
    
    queTotComponentesVlrPrestacao = new NativeSql(jdbc);
    queTotComponentesVlrPrestacao.loadSql(this.getClass(), "sql/GeradorXmlCTe2_queTotCSV.sql");
    queTotComponentesVlrPrestacao.setReuseStatements(true);
    
    queTotIcmsTGFITE = new NativeSql(jdbc);
    queTotIcmsTGFITE.loadSql(this.getClass(), "sql/GeradorXmlCTe2_queICMS.sql");
    queTotIcmsTGFITE.setReuseStatements(true);
    
    queTotIcms060TGFITE = new NativeSql(jdbc);
    queTotIcms060TGFITE.loadSql(this.getClass(), "sql/GeradorXmlCTe2_queICMS_060.sql");
    queTotIcms060TGFITE.setReuseStatements(true);
    
    queTGFNCT = new NativeSql(jdbc);
    // Joins the header only to bring its DTPREVENT into each row, where it is used as dPrev of
    // infOutros.
    queTGFNCT.appendSql("SELECT NCT.*, CAB.DTPREVENT FROM TGFNCT NCT, TGFCAB CAB WHERE CAB.NUNOTA = NCT.NUNOTA AND NCT.NUNOTA = :NUNOTA");
    queTGFNCT.setReuseStatements(true);

    queTotalTGFNCT = new NativeSql(jdbc);
    // Total value of the transported documents, which getVCarga reads as vCarga.
    queTotalTGFNCT.appendSql("SELECT SUM(VLRNOTA) FROM TGFNCT WHERE NUNOTA = :NUNOTA");
    queTotalTGFNCT.setReuseStatements(true);

    queTGFUNM = new NativeSql(jdbc);
    queTGFUNM.appendSql("SELECT * FROM TGFUNM WHERE NUNOTA = :NUNOTA");
    queTGFUNM.setReuseStatements(true);

    queTGFUNM_CTEOS = new NativeSql(jdbc);
    // Single summed quantity for CT-e OS, which carries one infQ with no unit or measure type.
    queTGFUNM_CTEOS.appendSql("SELECT SUM(QTDMED) AS QTDMED FROM TGFUNM WHERE NUNOTA = :NUNOTA");
    queTGFUNM_CTEOS.setReuseStatements(true);

    queTGFDANT = new NativeSql(jdbc);
    queTGFDANT.appendSql("SELECT * FROM TGFDANT WHERE NUNOTA = :NUNOTA");
    queTGFDANT.setReuseStatements(true);

    queTGFSEG = new NativeSql(jdbc);
    queTGFSEG.appendSql("SELECT * FROM TGFSEG WHERE NUNOTA = :NUNOTA");
    queTGFSEG.setReuseStatements(true);

    queCFOP = new NativeSql(jdbc);
    // Lowest positive CFOP among real items (SEQUENCIA > 0). It becomes the CFOP of the whole
    // document.
    queCFOP.appendSql("SELECT MIN(ITE.CODCFO) FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA > 0 AND ITE.CODCFO > 0 ");
    queCFOP.setReuseStatements(true);       
    
    queTGFMOT = new NativeSql(jdbc);
    queTGFMOT.appendSql("SELECT * FROM TGFMOT WHERE NUNOTA = :NUNOTA");
    queTGFMOT.setReuseStatements(true);

    queOBSITE = new NativeSql(jdbc);
    queOBSITE.appendSql("SELECT CODOBSPADRAO, OBSERVACAO FROM TGFITE ITE WHERE NUNOTA = :NUNOTA");
    // Picks the first item, by sequence, that has a standard observation code, and returns that
    // code and the item's free text.
    queOBSITE.appendSql(" AND SEQUENCIA = (SELECT MIN(ITE2.SEQUENCIA) FROM TGFITE ITE2 WHERE ITE2.NUNOTA = ITE.NUNOTA AND ITE2.SEQUENCIA > 0 AND nullValue(ITE2.CODOBSPADRAO, 0) > 0)");
    queOBSITE.setReuseStatements(true);
    
    queIcmsPartilha = new NativeSql(jdbc);
    queIcmsPartilha.loadSql(this.getClass(), "sql/GeradorXmlCTe_queICMSPARTILHA.sql");
    queIcmsPartilha.setReuseStatements(true);
    
    queValePedagio = new NativeSql(jdbc);
    queValePedagio.loadSql(this.getClass(), "sql/GeradorXmlCTe_queValePedagio.sql");
    queValePedagio.setReuseStatements(true);
    
    queLacre = new NativeSql(jdbc);
    queLacre.loadSql(this.getClass(), "sql/GeradorXmlCTe_queLacre.sql");
    queLacre.setReuseStatements(true);

    quePercCargaMedTrib = new NativeSql(jdbc);
    quePercCargaMedTrib.loadSql(this.getClass(), "sql/GeradorXmlCTe_quePercCargaMedTrib.sql");
    quePercCargaMedTrib.setReuseStatements(true);
    
    queVReceber = new NativeSql(jdbc);
    // Sums the installment values, excluding RECDESP -1 and rows whose DESDOBDUPL is 'F'. A
    // missing DESDOBDUPL counts as '0', so that row is kept.
    queVReceber.appendSql("SELECT SUM(FIN.VLRDESDOB) AS VREC FROM TGFFIN FIN WHERE FIN.NUNOTA = :NUNOTA AND RECDESP <> -1 AND nullValue(DESDOBDUPL,'0') <> 'F'");
    queVReceber.setReuseStatements(true);
    
    queContainer = new NativeSql(jdbc);
    queContainer.loadSql(this.getClass(), "sql/GeradorXmlCTe_queContainer.sql");
    queContainer.setReuseStatements(true);
    
    queQtdContainer = new NativeSql(jdbc);
     // Counts the containers of the note.
     queQtdContainer.appendSql("SELECT COUNT(IDCONTAINERS) AS QTDCONTAINER FROM TGFCONT CONT WHERE CONT.NUNOTA = :NUNOTA");
     queQtdContainer.setReuseStatements(true);
  }

  /**
   * Closes the JDBC session opened in inicializaQueries. No query of this instance can run
   * afterwards.
   */
  public void releaseResources() throws Exception
  {
    // Fecha a sessão JDBC.
    JdbcWrapper.closeSession(jdbc);
  }

  /**
   * Company of the last note loaded by carregaNota. Before any generation, empresaVO is still
   * null.
   */
  public BigDecimal getCodigoEmpresaNotaGerada()
  {
    return empresaVO.asBigDecimal("CODEMP");
  }

  /**
   * Generates the full CT-e or CT-e OS for one note. carregaNota must run first, because every
   * later step reads the fields it sets. Item-level queries are then bound to the note, the title
   * query is rebuilt and the PMC table is cached before addInfCTe assembles the tree. The cursors
   * are closed even when generation fails, and the namespace is applied only to a finished tree.
   */
  public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveCTe) throws Exception
  {
    Element cte = null;

    try
    {
      iniciaUnidadesAlternativasTributacao();

      carregaNota(numeroUnicoNota);

      // Only the CTeOS root carries versao. For a plain CTe, the version goes on infCte, set in
      // addInfCTe.
      if(!ehCTeOS)
      {
        cte = new Element("CTe");
      }
      else
      {
        cte = new Element("CTeOS");
        cte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
      }

      queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
      queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
      queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
      queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
      queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
      queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

      // Titulos
      prepararQueryTitulosDaNota(numeroUnicoNota);

      // Fills cacheTabelaMedicamentos for the note's negotiation date.
      carregarTGFTAB();
      
      // Grupo de informações do CT-e.
      addInfCTe(cte, chaveCTe);

    }
    finally
    {
      JdbcUtils.closeResultSet(rsetTGFCAB);
      JdbcUtils.closeResultSet(rsetTGFITE);
    }

    // Applied after the tree is complete, so every descendant, including those added last, ends up
    // in the CT-e namespace.
    XMLUtils.setNamespaceRecursively(cte, Constants.NAMESPACE_CTE);

    return cte;
  }

    /**
     * Builds the EPEC contingency event for a note. It loads the note the same way gerarXmlNota
     * does, but assembles only the summary fields the event carries: the ICMS total, service and
     * cargo values, the taker, the route and, from version 3, the CT-e type and issue time. Data
     * such as UF, environment and CNPJ come from the given Empresa, not from empresaVO.
     */
    public Element gerarXmlEPEC(BigDecimal numeroUnicoNota, String justificativa, ChaveNFe chaveCTe, Empresa empresa) throws Exception {
        carregaNota(numeroUnicoNota);

        Element eventoCTeElem = new Element("eventoCTe");
        eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(versao).toString());

        Element infEventoElem = new Element("infEvento");
        eventoCTeElem.addContent(infEventoElem);

        BigDecimal sequenciaEnvio = BigDecimal.ONE;

        // The event Id is ID, then the event code, then the header's CHAVECTE, then the sequence
        // padded to two digits. Sequence 1 therefore ends in 01.
        StringBuilder idBuf = new StringBuilder();
        idBuf.append("ID").append(ServicosCTeHelper.EventosCTe.EPEC)
                .append(rsetTGFCAB.getString("CHAVECTE"))
                .append(StringUtils.stringZero(sequenciaEnvio, 2));
        infEventoElem.setAttribute("Id", idBuf.toString());

        // When buscaSvcPorUf returns 7, the same value as SVC_RS, cOrgao gets state code 43. Every
        // other result sends 35.
        XMLUtils.addContentElement(infEventoElem, "cOrgao", SvcCTePorUf.buscaSvcPorUf(empresa.uf) == 7 ? "43" : "35");
        XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);
        XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
        XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCTe.getChave());

        // The event time is the current time in the company UF's zone. Version 3 and later append
        // that zone's offset, while older versions send the bare local time.
        Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));

        SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String data = null;
        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresa.uf);
        } else {
            data = formatDhEventoFormat.format(dhEvento);
        }

        XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
        XMLUtils.addContentElement(infEventoElem, "tpEvento", ServicosCTeHelper.EventosCTe.EPEC);
        XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);

        Element detEventoElem = new Element("detEvento");

        detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(versao).toString());

        Element evEPECCTe = new Element("evEPECCTe");

        XMLUtils.addContentElement(evEPECCTe, "descEvento", "EPEC");
        XMLUtils.addContentElement(evEPECCTe, "xJust", justificativa);
        detEventoElem.addContent(evEPECCTe);

        // Adds VLRICMS of every row of the ICMS query, treating nulls as zero.
        queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

        ResultSet rset = null;
        BigDecimal vICMS = BigDecimal.ZERO;

        try {
            rset = queTotIcmsTGFITE.executeQuery();
            while (rset.next()) {
                vICMS = vICMS.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRICMS")));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        XMLUtils.addContentElement(evEPECCTe, "vICMS", dfValor2_en.format(vICMS));
        XMLUtils.addContentElement(evEPECCTe, "vTPrest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));

        XMLUtils.addContentElement(evEPECCTe, "vCarga", dfValor2_en.format(getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"))));

        Element toma04 = null;
        if(CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            toma04 = new Element("toma4");
        } else {
            toma04 = new Element("toma04");
        }
        // The taker code comes from getVlrToma, so it may be anything from 0 to 4, even though the
        // group is always toma4 or toma04.
        XMLUtils.addContentElement(toma04, "toma", getVlrToma());
        XMLUtils.addContentElement(toma04, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

        if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
            XMLUtils.addContentElement(toma04, "CNPJ", parceiroVO.asString("CGC_CPF"));
        } else {
            XMLUtils.addContentElement(toma04, "CPF", parceiroVO.asString("CGC_CPF"));
        }

        // IE is formatted as recipient in homologation and as carrier otherwise, the same choice
        // addTomador makes.
        String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO
                .asString("IDENTINSCESTAD"), homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO
                : NFeUtils.InscricaoEstadual.TRANSPORTADORA);

        XMLUtils.addContentElement(toma04, "IE", inscricaoEstadual);
        evEPECCTe.addContent(toma04);

        XMLUtils.addContentElement(evEPECCTe, "modal", "01");

        // The start and end UF come from ComercialUtils route lookups, the same ones that give
        // cMunIni and cMunFim in ide.
        DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
        XMLUtils.addContentElement(evEPECCTe, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

        DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
        XMLUtils.addContentElement(evEPECCTe, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

        infEventoElem.addContent(detEventoElem);

        // detEvento was attached above, but JDOM elements are live, so tags added to evEPECCTe now
        // still appear inside the event.
        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            XMLUtils.addContentElement(evEPECCTe, "tpCTe", CTeUtils.geTipoCTe(tipoOperacaoVO.asString("TIPOCTE")));
            String dhEmi = buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV"))
                    + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"));
            XMLUtils.addContentElement(evEPECCTe, "dhEmi", dhEmi);
        }

        return eventoCTeElem;

    }

    private void prepararQueryTitulosDaNota(BigDecimal numeroUnicoNota) throws Exception {
        queTitulosDaNota = new NativeSql(jdbc);
        queTitulosDaNota.loadSql(getClass(), "sql/GeradorXmlNFe2_queTitulosDaNota.sql");

        List<BigDecimal> listNaturezaIgnoradas = parseParamNATTITNAONOT();

        if (!listNaturezaIgnoradas.isEmpty()) {
            StringUtils.replaceString("/*FILTRO_NATUREZA*/", " AND " + SQLUtils.buildINClauseByValues("FIN.CODNAT NOT", listNaturezaIgnoradas), queTitulosDaNota.getSqlBuf(), false);
        }

        queTitulosDaNota.setReuseStatements(true);
        queTitulosDaNota.setNamedParameter("NUNOTA", numeroUnicoNota);
        queTitulosDaNota.setNamedParameter("TIPTITGNREST", paramTIPTITGNREST);
    }

    /**
     * Loaded only once per instance. The null check makes every later call return at once.
     */
    private void iniciaUnidadesAlternativasTributacao() throws Exception {
        if (cacheUnidadesAlternativasTributacao != null) {
            return;
        }

        cacheUnidadesAlternativasTributacao = new HashMap<BigDecimal, DynamicVO>();
        FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.UNIDTRIB = 'S'");

        Collection<DynamicVO> volumesAlternativos = dwfFacade.findByDynamicFinderAsVO(finder);
        for (DynamicVO volumeAlternativoVO : volumesAlternativos) {
            cacheUnidadesAlternativasTributacao.put(volumeAlternativoVO.asBigDecimal("CODPROD"), volumeAlternativoVO);
        }
    }

    /**
     * Positions rsetTGFCAB on the note header and loads its company, its operation type (keyed by
     * code plus change date) and its partner. A missing header, or a partner without an ICMS
     * classification, stops generation with a registered error. atualizaQueTGFITE runs only after
     * the operation type and header are loaded, because it reads both. The last steps set the CT-e
     * OS flag and the technical-note date for the company's UF.
     */
    private void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException {
        queTGFCAB.setNamedParameter("NUNOTA", numeroUnicoNota);
        rsetTGFCAB = queTGFCAB.executeQuery();

        if (!rsetTGFCAB.next()) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04240",
                    new IllegalArgumentException("Nota número " + numeroUnicoNota + " não encontrada para a geração de XML!"));
        }

        empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMP"));
        tipoOperacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
        parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));

        // getIndIEToma and temLeiTrasparencia call indexOf and equals on CLASSIFICMS, and this
        // check guarantees it is present.
        if (StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04241", new Exception("Parceiro " + parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique."));
        }

        homologacao = "2".equals(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
        versao = empresaVO.asInt("EmpresaFinanceiro.VERSAOCTE");

        atualizaQueTGFITE();

        queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

        ehCTeOS = ComercialUtils.ehCTeOS(tipoOperacaoVO.asInt("CODMODDOC"), tipoOperacaoVO.asInt("TIPSERVCTE"), tipoOperacaoVO.asString("TIPMODALCTE"));

        paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.ult.nota.tecnica.cte", empresaVO.asString("Cidade.UnidadeFederativa.UF"), CTeUtils.DATA_INI_ULT_NT_CTE);
    }

    /**
     * Restores both item queries to their pristine SQL, then enables optional fragments by
     * removing the SQL comments that hide them. Print mode 0 enables IMPITENSNFE_ZERO in both
     * queries. Mode 1 enables IMPITENSNFE_UM in the item query only, and any other mode enables
     * neither.
     */
    private void atualizaQueTGFITE() throws Exception {
        queTGFITE.resetSqlBuf();
        queTGFITE.appendSql(sqlQueTGFITE.toString());

        queTGFDIN.resetSqlBuf();
        queTGFDIN.appendSql(sqlQueTGFDIN.toString());

        tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), rsetTGFCAB.getString("SERIENOTA"));

        if (tipoImpItensNota == 0) {
            queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
            queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
        } else if (tipoImpItensNota == 1) {
            queTGFITE.removeSQLComment("IMPITENSNFE_UM");
        }

        // Grouping needs AGRUPAPRODNFE 'S', DIGINFIMPORTA 'N' and a print mode other than 2. When
        // grouping, ordering 3 keeps its own fragment, and every other value falls back to
        // ordering 1 with the product link.
        agruparProdutosNfe = "S".equals(tipoOperacaoVO.asString("AGRUPAPRODNFE")) && "N".equals(tipoOperacaoVO.asString("DIGINFIMPORTA")) && tipoImpItensNota != 2;

        if (agruparProdutosNfe) {
            if (paramORDITENS == 3) {
                queTGFITE.removeSQLComment("ORDITENS_TRES");
            } else {
                queTGFITE.removeSQLComment("ORDITENS_UM");
                queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                // These column lists are appended at the very end of the SQL text, CODPROD first
                // when it is added, so their position and order are fixed by these appends.
                queTGFITE.appendSql(", ITE.CODPROD");
            }

            queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, " + "ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
        } else {
            // Without grouping, each ordering value enables its own fragment. Values 1, 2, 4, 8
            // and 9 also need the LIGACAO_PRODUTO fragment.
            switch (paramORDITENS) {
                case 0:
                    queTGFITE.removeSQLComment("ORDITENS_ZERO");
                    break;
                case 1:
                    queTGFITE.removeSQLComment("ORDITENS_UM");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 2:
                    queTGFITE.removeSQLComment("ORDITENS_DOIS");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 3:
                    queTGFITE.removeSQLComment("ORDITENS_TRES");
                    break;
                case 4:
                    queTGFITE.removeSQLComment("ORDITENS_QUATRO");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 5:
                    queTGFITE.removeSQLComment("ORDITENS_CINCO");
                    break;
                case 6:
                    queTGFITE.removeSQLComment("ORDITENS_SEIS");
                    break;
                case 7:
                    queTGFITE.removeSQLComment("ORDITENS_SETE");
                    break;
                case 8:
                    queTGFITE.removeSQLComment("ORDITENS_OITO");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                case 9:
                    queTGFITE.removeSQLComment("ORDITENS_NOVE");
                    queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
                    break;
                default:
                    queTGFITE.removeSQLComment("ORDITENS_ZERO");
            }
        }
    }

    /**
     * Caches the PMC table number valid on the note's negotiation date. It returns at once when no
     * PMC table is configured or the date is already cached. When the query finds no row, nothing
     * is stored.
     */
    private void carregarTGFTAB() throws Exception {
        if (paramCODTABPMC == 0) {
            return;
        }
        Timestamp dataNegociacao = rsetTGFCAB.getTimestamp("DTNEG");
        BigDecimal numeroTabela = cacheTabelaMedicamentos.get(dataNegociacao);
        if (numeroTabela != null) {
            return;
        }

        ResultSet rsetTGFTAB = null;
        try {
            queTGFTAB.setNamedParameter("DTVIGOR", dataNegociacao);
            rsetTGFTAB = queTGFTAB.executeQuery();
            if (rsetTGFTAB.next()) {
                cacheTabelaMedicamentos.put(dataNegociacao, rsetTGFTAB.getBigDecimal("NUTAB"));
            }
        } finally {
            JdbcUtils.closeResultSet(rsetTGFTAB);
        }
    }

    /**
     * Assembles infCte with its children in schema order. A plain CT-e gets ide, compl, emit, rem,
     * exped, receb, dest, vPrest and imp. A CT-e OS gets ide, compl, emit, toma, vPrest, exped,
     * receb and imp, because OS has no sender or recipient and its taker and values come first.
     * Each optional group is skipped inside its own method when there is no data for it.
     */
    private void addInfCTe(Element cte, ChaveNFe chaveCTe) throws SQLException, Exception {
        Element infCte = new Element("infCte");
        infCte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
        infCte.setAttribute("Id", "CTe" + chaveCTe.getChave());

        addIdeTo(infCte, chaveCTe);
        addComplTo(infCte);
        addEmitenteTo(infCte);
        if (!ehCTeOS) {
            addRemTo(infCte);
        }

        if (ehCTeOS) {
            addTomador(infCte);
            addPrestTo(infCte);
        }

        addExpedTo(infCte);
        addRecebTo(infCte);

        if (!ehCTeOS) {
            addDestTo(infCte);
            addPrestTo(infCte);
        }

        addImpTo(infCte);

        // Only operation types whose CTE flag is 'N' or 'E' get a type-specific group, and those
        // must carry both the CT-e type and the service type.
        List<String> emissaoCte = Arrays.asList(new String[]{"N", "E"});
        String topCte = tipoOperacaoVO.asString("CTE");
        String tipoCTe = tipoOperacaoVO.asString("TIPOCTE");
        BigDecimal tipServCTe = tipoOperacaoVO.asBigDecimal("TIPSERVCTE");
        if (!StringUtils.isEmpty(topCte) && emissaoCte.contains(topCte)) {
            if (StringUtils.isEmpty(tipoCTe) || StringUtils.isEmpty(tipServCTe)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04242",
                        new Exception("Para TOP de CT-e que não seja 'Convencional' \n" +
                                "devem ser informados na TOP os campos \n'Tipo de serviço CT-e' \n'Tipo de emissão CT-e'"));
            }

            // indexOf finds any substring of N-S, so the one-letter types N (normal) and S
            // (substitution) both go to infCTeNorm. A goes to annulment and C to complement; any
            // other type adds no group.
            if ("N-S".indexOf(tipoCTe) > -1) {
                addInfCTeNorm(infCte, chaveCTe.getChave(), tipoCTe, tipServCTe.intValue());
            } else if ("A".equals(tipoCTe)) {
                addInfCteAnu(infCte);
            } else if ("C".equals(tipoCTe)) {
                addInfCteComp(infCte);
            }
        }

        // autXML and infRespTec close the group, after the type-specific block.
        addAutXmlCnpjANTT(infCte);

        gerarInfRespTec(infCte);

        cte.addContent(infCte);
    }

    /**
     * Adds an autXML authorisation with the configured CNPJ, only when the parameter is filled.
     */
    private void addAutXmlCnpjANTT(Element infCte) throws Exception {
        String cnpjAntt = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.cte.mdfe.cnpjantt"));
        if (cnpjAntt != null) {
            Element cpnjAnttInfo = new Element("autXML");
            XMLUtils.addContentElement(cpnjAnttInfo, "CNPJ", cnpjAntt);
            infCte.addContent(cpnjAnttInfo);
        }
    }

    /**
     * Writes the fixed technical-responsible group only once the current time reaches the start
     * date, which may be overridden per company UF. Before that date the group is left out.
     */
    private void gerarInfRespTec(Element infCte) {
        Timestamp dataInicio = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.nota.tecnica.cte.02.2018", empresaVO.asString("Cidade.UnidadeFederativa.UF"), DATA_NT_02_2018_CTE);
        if (System.currentTimeMillis() >= dataInicio.getTime()) {
            Element infRespTec = new Element("infRespTec");
            XMLUtils.addContentElement(infRespTec, "CNPJ", "00000000000000");
            XMLUtils.addContentElement(infRespTec, "xContato", "Contato Responsavel");
            XMLUtils.addContentElement(infRespTec, "email", "contato@empresa.example");
            XMLUtils.addContentElement(infRespTec, "fone", "0000000000");
            infCte.addContent(infRespTec);
        }
    }

    /**
     * Writes the key of the complemented CT-e, taken from the note's first TGFVAR origin, as chCTe
     * from version 3 or as chave before it. When there is no origin, the infCteComp element is
     * still added, but empty.
     */
    private void addInfCteComp(Element infCte) throws Exception {
        Element infCteComp = new Element("infCteComp");
        queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rsNotaOrigem = null;

        try {
            rsNotaOrigem = queryNOTAORIG.executeQuery();

            if (rsNotaOrigem.next()) {
                BigDecimal nuNotaOrig = rsNotaOrigem.getBigDecimal("NUNOTAORIG");
                queTGFCABOrigem.setNamedParameter("NUNOTA", nuNotaOrig);
                ResultSet rsCabOrigem = null;
                try {
                    rsCabOrigem = queTGFCABOrigem.executeQuery();
                    if (rsCabOrigem.next()) {
                        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
                            XMLUtils.addContentElement(infCteComp, "chCTe", rsCabOrigem.getString("CHAVECTE"));
                        } else {
                            XMLUtils.addContentElement(infCteComp, "chave", rsCabOrigem.getString("CHAVECTE"));
                        }
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsCabOrigem);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsNotaOrigem);
        }

        infCte.addContent(infCteComp);
    }

    /**
     * Builds infCteSub for a substitution CT-e, taking the first CT-e origin as the replaced
     * document. If that origin is itself an annulment, the taker is treated as not an ICMS
     * contributor and the annulment's key is kept as a reference. The annulment's own origins are
     * then searched for a normal or substitution CT-e, which becomes the replaced one. Example: S
     * replaces A, which annulled N, so chCte gets N's key and refCteAnu gets A's.
     */
    private void addInfCteSub(Element infCte) throws Exception {
        boolean tomadorContribuinteICMS = true;
        String chaveCTeAnulacao = null;

        Element infCteSub = new Element("infCteSub");
        queryCTeORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rsCTeOrigem = null;
        try {
            rsCTeOrigem = queryCTeORIG.executeQuery();
            if (rsCTeOrigem.next()) {
                BigDecimal nuNotaCTeSubstituido = rsCTeOrigem.getBigDecimal("NUNOTAORIG");
                DynamicVO cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                        new Object[]{nuNotaCTeSubstituido});
                if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
                    tomadorContribuinteICMS = false;
                    chaveCTeAnulacao = cteSubstituidoVO.asString("CHAVECTE");

                    // queryCTeORIG is rebound to the annulment, so this second run lists the
                    // documents the annulment came from.
                    queryCTeORIG.setNamedParameter("NUNOTA", nuNotaCTeSubstituido);
                    ResultSet rsCTeOrigemAnulacao = null;
                    try {
                        rsCTeOrigemAnulacao = queryCTeORIG.executeQuery();
                        boolean temCTeNormalOuSubstituicao = false;
                        while (rsCTeOrigemAnulacao.next()) {
                            cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                                    new Object[]{rsCTeOrigemAnulacao.getBigDecimal("NUNOTAORIG")});
                            if ("N".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE")) || "S".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
                                temCTeNormalOuSubstituicao = true;
                                break;
                            }
                        }
                        // An annulment with no normal or substitution origin leaves nothing to
                        // replace, so generation stops here.
                        if (!temCTeNormalOuSubstituicao) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04243",
                                    new Exception("Não foi possível encontrar um CT-e normal ou de substituição vinculado ao CT-e de anulação que gerou a substituição."));
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rsCTeOrigemAnulacao);
                    }
                }
                XMLUtils.addContentElement(infCteSub, "chCte", cteSubstituidoVO.asString("CHAVECTE"));

                // From version 3, the annulment key sits directly in infCteSub. Older versions put
                // it inside tomaNaoICMS instead.
                if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
                    if (!tomadorContribuinteICMS) {
                        XMLUtils.addContentElement(infCteSub, "refCteAnu", chaveCTeAnulacao);
                    }
                }

                if (tomadorContribuinteICMS) {
                    addTomaICMS(infCteSub, cteSubstituidoVO);
                } else {
                    addTomaNaoICMS(infCteSub, chaveCTeAnulacao);
                }

                // indAlteraToma = 1 is written when this note's taker partner differs from the
                // replaced document's. A missing partner on the replaced document counts as zero.
                if (rsetTGFCAB.getBigDecimal("CODPARC").compareTo(cteSubstituidoVO.asBigDecimalOrZero("CODPARC")) != 0) {
                    XMLUtils.addContentElement(infCteSub, "indAlteraToma", "1");
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsCTeOrigem);
        }

        infCte.addContent(infCteSub);
    }

    private void addTomaICMS(Element infCteSub, DynamicVO cteSubstituidoVO) throws Exception {
        Element tomaICMS = new Element("tomaICMS");
        XMLUtils.addContentElement(tomaICMS, "refNFe", buscaNFeAnulacao(cteSubstituidoVO));
        infCteSub.addContent(tomaICMS);
    }

    /**
     * Returns the key of the NF-e linked to this substitution, other than the replaced CT-e, or
     * null when none exists. Only the first row is used.
     */
    private String buscaNFeAnulacao(DynamicVO cteSubstituidoVO) throws Exception {
        queryNFeAnulacaoORIG.setNamedParameter("CTE_SUBSTITUTO", rsetTGFCAB.getBigDecimal("NUNOTA"));
        queryNFeAnulacaoORIG.setNamedParameter("CTE_SUBSTITUIDO", cteSubstituidoVO.asBigDecimal("NUNOTA"));
        ResultSet rsetNFeAnulacao = null;

        try {
            rsetNFeAnulacao = queryNFeAnulacaoORIG.executeQuery();

            if (!rsetNFeAnulacao.next()) {
                return null;
            }

            return rsetNFeAnulacao.getString("CHAVENFE");
        } finally {
            JdbcUtils.closeResultSet(rsetNFeAnulacao);
        }
    }

    /**
     * Does nothing from version 3, where addInfCteSub has already written refCteAnu.
     */
    private void addTomaNaoICMS(Element infCteSub, String chaveCTeAnulacao) throws Exception {
        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            Element tomaNaoICMS = new Element("tomaNaoICMS");
            XMLUtils.addContentElement(tomaNaoICMS, "refCteAnu", chaveCTeAnulacao);
            infCteSub.addContent(tomaNaoICMS);
        }
    }

    /**
     * Writes the annulled CT-e key from the first origin, and the declaration date as dEmi. The
     * date is mandatory before version 3. From version 3 it is optional, and dEmi is simply
     * omitted when it is missing.
     */
    private void addInfCteAnu(Element infCte) throws Exception {
        Element infCteAnu = new Element("infCteAnu");
        queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rsNotaOrigem = null;

        try {
            rsNotaOrigem = queryNOTAORIG.executeQuery();

            if (rsNotaOrigem.next()) {
                BigDecimal nuNotaOrig = rsNotaOrigem.getBigDecimal("NUNOTAORIG");
                queTGFCABOrigem.setNamedParameter("NUNOTA", nuNotaOrig);
                ResultSet rsCabOrigem = null;
                try {
                    rsCabOrigem = queTGFCABOrigem.executeQuery();
                    if (rsCabOrigem.next()) {
                        XMLUtils.addContentElement(infCteAnu, "chCte", rsCabOrigem.getString("CHAVECTE"));
                    }
                } finally {
                    JdbcUtils.closeResultSet(rsCabOrigem);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsNotaOrigem);
        }
        if (rsetTGFCAB.getTimestamp("DTDECLARA") == null) {
            if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04244", new Exception("A data de declaração do CT-e de anulação não foi informada."));
            }
        }
        if (rsetTGFCAB.getTimestamp("DTDECLARA") != null) {
            XMLUtils.addContentElement(infCteAnu, "dEmi", yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTDECLARA")));
        }
        infCte.addContent(infCteAnu);
    }

    /**
     * Adds the normal-CT-e children in schema order. These are the cargo or service info, then the
     * documents (not for service types 3 and 4 nor CT-e OS), then previous documents (not for OS).
     * Insurance follows only before version 3, then modal data (not for service type 7), then
     * billing, and finally infCteSub for a substitution.
     */
    private void addInfCTeNorm(Element infCte, String chaveCTe, String tipoCTe, int tipServCTe) throws Exception {
        Element infCTeNorm = new Element("infCTeNorm");

        addInfCarga(infCTeNorm);

        if ((tipServCTe != 3) && (tipServCTe != 4)
                && !ehCTeOS) {
            addInfDoc(infCTeNorm, chaveCTe);
        }

        if (!ehCTeOS) {
            addDocAnt(infCTeNorm);
        }

        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            addSeg(infCTeNorm);
        }

        // 7 is the same value as TRANSPORTE_VALORES, and that service type carries no infModal.
        if (tipoOperacaoVO.asInt("TIPSERVCTE") != 7) {
            addInfModal(infCTeNorm);
        }

        addDadosCobranca(infCTeNorm);

        if ("S".equals(tipoCTe)) {
            addInfCteSub(infCTeNorm);
        }

        infCte.addContent(infCTeNorm);
        // infServVinc is added after infCTeNorm is attached to infCte. Because JDOM trees are
        // live, it still ends up inside infCTeNorm, as its last child.
        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            addInfServVinc(infCTeNorm);
        }
    }

    /**
     * Modal 3 builds the waterway group and every other modal falls back to road, matching the
     * modal code written in ide.
     */
    private void addInfModal(Element infCTeNorm) throws Exception {
        Element infModal = new Element("infModal");
        XMLUtils.addAttributeElement(infModal, "versaoModal", CTeUtils.getVersaoTag(versao));
        String tipModal = tipoOperacaoVO.asString("TIPMODALCTE");
        if ("3".equals(tipModal)) {
            addAquav(infModal);
        } else {
            addRodo(infModal);
        }
        infCTeNorm.addContent(infModal);
    }

    /**
     * Builds the road modal. The company's RNTRC is required in every version, and from version 3
     * it is the only child. Older versions also require the expected delivery date and add the
     * lotacao flag, CIOT, toll vouchers, vehicles, seals and drivers, in schema order.
     */
    private void addRodo(Element infModal) throws Exception {
        Element rodo = new Element("rodo");
        if (StringUtils.isEmpty(empresaVO.asString("RNTRC"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04245",
                    new Exception("O RNTRC (Registro Nacional dos Transportadores Rodoviários de Carga) deve ser informado para a empresa do CT-e."));
        }
        XMLUtils.addContentElement(rodo, "RNTRC", empresaVO.asString("RNTRC"));
        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            if (rsetTGFCAB.getTimestamp("DTPREVENT") == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04246", new Exception("A data prevista de entrega deve ser informada."));
            }
            if (rsetTGFCAB.getTimestamp("DTPREVENT") != null) {
                XMLUtils.addContentElement(rodo, "dPrev", yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTPREVENT")));
            }

            // lota is 1 for a lotacao CT-e and 0 otherwise. The same flag decides whether addMoto
            // writes any driver.
            XMLUtils.addContentElement(rodo, "lota", "S".equals(rsetTGFCAB.getString("CTELOTACAO")) ? "1" : "0");
            if (!BigDecimalUtil.isEmpty(rsetTGFCAB.getBigDecimal("CIOT"))) {
                // CIOT is left-padded with zeros to 12 digits, so 12345 becomes 000000012345. An
                // empty CIOT is omitted.
                XMLUtils.addContentElement(rodo, "CIOT", StringUtils.padl(rsetTGFCAB.getBigDecimal("CIOT"), 12, '0'));
            }
            addValePedagio(rodo);
            addVeic(rodo);
            addLacres(rodo);
            addMoto(rodo);
        }
        infModal.addContent(rodo);
    }

    /**
     * Builds the waterway modal. Each required header field is checked as text before being
     * formatted, and each missing one stops generation with its own error. Barges and containers
     * are added in their schema positions.
     */
    private void addAquav(Element infModal) throws Exception {
        Element aquav = new Element("aquav");
        if (StringUtils.isEmpty(rsetTGFCAB.getString("VLRPRESTAFRMM"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04247", new Exception("O campo Vlr. prest. AFRMM deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "vPrest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRPRESTAFRMM")));
        if (StringUtils.isEmpty(rsetTGFCAB.getString("VLRAFRMM"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04248", new Exception("O campo Valor AFRMM deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "vAFRMM", dfValor2_en.format(rsetTGFCAB.getDouble("VLRAFRMM")));
        if (StringUtils.isEmpty(rsetTGFCAB.getString("IDNAVIO"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04249", new Exception("O campo Identificação do navio deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "xNavio", rsetTGFCAB.getString("IDNAVIO"));
        addInfBalsa(aquav);

        if (StringUtils.isEmpty(rsetTGFCAB.getString("DIRECAOVIAG"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04250", new Exception("O campo Direção da viagem deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "direc", rsetTGFCAB.getString("DIRECAOVIAG"));

        if (StringUtils.isEmpty(rsetTGFCAB.getString("IRINNAVIO"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04251", new Exception("O campo IRIN do navio deve ser preenchido para CT-e Aquaviário"));
        }
        XMLUtils.addContentElement(aquav, "irin", rsetTGFCAB.getString("IRINNAVIO"));

        addInfContainer(aquav);
        infModal.addContent(aquav);
    }

    /**
     * Takes the main vehicle and the first two trailers whose codes are positive; a NULL code
     * reads as 0 through getInt and is skipped. Every one of them must have a vessel name, which
     * becomes xBalsa.
     */
    private void addInfBalsa(Element aquav) throws Exception {
        DynamicVO veiVO;
        Collection<BigDecimal> veiculos = new ArrayList<BigDecimal>();
        if (rsetTGFCAB.getInt("CODVEICULO") > 0) {
            veiculos.add(rsetTGFCAB.getBigDecimal("CODVEICULO"));
        }
        if (rsetTGFCAB.getInt("REBOQUE1") > 0) {
            veiculos.add(rsetTGFCAB.getBigDecimal("REBOQUE1"));
        }
        if (rsetTGFCAB.getInt("REBOQUE2") > 0) {
            veiculos.add(rsetTGFCAB.getBigDecimal("REBOQUE2"));
        }
        for (BigDecimal codVei : veiculos) {
            veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[]{codVei});
            if (StringUtils.isNotEmpty(veiVO.getProperty("NOMEEMBARCACAO"))) {
                Element balsa = new Element("balsa");
                XMLUtils.addContentElement(balsa, "xBalsa", veiVO.asString("NOMEEMBARCACAO"));
                aquav.addContent(balsa);
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04252",
                        new Exception("É necessário preencher o campo 'Nome Embarcação' na tela de Veículo para os veículos informados."));
            }
        }
    }

    /**
     * One detCont per container row, carrying its identifier.
     */
    private void addInfContainer(Element aquav) throws Exception {
        ResultSet rset = null;
        try {
            queContainer.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
            rset = queContainer.executeQuery();
            while (rset.next()) {
                Element cont = new Element("detCont");
                XMLUtils.addContentElement(cont, "nCont", rset.getString("IDCONTAINERS"));
                aquav.addContent(cont);
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Drivers come from TGFMOT. Each one needs a document number and must not be a legal entity,
     * otherwise generation stops.
     */
    private void addMoto(Element rodo) throws Exception {
        // Motorista apenas se for lotação
        if ("S".equals(rsetTGFCAB.getString("CTELOTACAO"))) {
            queTGFMOT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
            ResultSet rset = null;
            try {
                rset = queTGFMOT.executeQuery();
                while (rset.next()) {
                    Element moto = new Element("moto");
                    DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                            new Object[]{rset.getBigDecimal("CODPARC")});
                    XMLUtils.addContentElement(moto, "xNome", StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")));
                    if (StringUtils.isEmpty(parceiroVO.asString("CGC_CPF"))) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04253",
                                new Exception("RG/CFP não informado para o parceiro " + rset.getBigDecimal("CODPARC") + "."));
                    }
                    if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04254",
                                new Exception("O motorista do CT-e de lotação deve ser uma pessoa física."));
                    }
                    XMLUtils.addContentElement(moto, "CPF", StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")));
                    rodo.addContent(moto);
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }
        }
    }

	/**
	 * Builds one veic per vehicle, the main vehicle first, then trailers 1 to 3. The trailer set
	 * drops repeated codes, and because it is a HashSet their relative order is not fixed. Each
	 * vehicle is validated before its tags are written: a RENAVAM of 9 to 11 characters, a plate
	 * matching REGEX_VALIDA_PLACA, tare and capacity in KG between 0 and 999999, capacity in m3
	 * between 0 and 999, and both the wheelset and body types present.
	 */
	private void addVeic(Element rodo) throws Exception {
		Collection<BigDecimal> veiculos = new ArrayList<>();
		Collection<BigDecimal> veiculosTracao = new HashSet<>();
		Collection<BigDecimal> veiculosReboque = new HashSet<>();

		if (rsetTGFCAB.getInt("CODVEICULO") > 0) {
			veiculosTracao.add(rsetTGFCAB.getBigDecimal("CODVEICULO"));
		}
		if (rsetTGFCAB.getInt("REBOQUE1") > 0) {
			veiculosReboque.add(rsetTGFCAB.getBigDecimal("REBOQUE1"));
		}
		if (rsetTGFCAB.getInt("REBOQUE2") > 0) {
			veiculosReboque.add(rsetTGFCAB.getBigDecimal("REBOQUE2"));
		}
		if (rsetTGFCAB.getInt("REBOQUE3") > 0) {
			veiculosReboque.add(rsetTGFCAB.getBigDecimal("REBOQUE3"));
		}

		veiculos.addAll(veiculosTracao);
		veiculos.addAll(veiculosReboque);

		for (BigDecimal codVei : veiculos) {
			DynamicVO veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVei });

			Element veic = new Element("veic");
			if (veiVO.getProperty("CODVEICULO") != null) {
				XMLUtils.addContentElement(veic, "cInt", veiVO.asBigDecimal("CODVEICULO"));
			}

			// RENAVAM is checked after trimming: 8 or 12 characters fail, while 9 to 11 pass.
			if ((StringUtils.isEmpty(veiVO.asString("RENAVAM")))
					|| (veiVO.asString("RENAVAM").trim().length() < 9 || veiVO.asString("RENAVAM").trim().length() > 11)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04255", new Exception("O código RENAVAM do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado ou não é válido."));
			}
			XMLUtils.addContentElement(veic, "RENAVAM", StringUtils.getNullAsEmpty(veiVO.asString("RENAVAM")));
			if (veiVO.getProperty("PLACA") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04256", new Exception("A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informada."));
			}
			Matcher placaMatcher = REGEX_VALIDA_PLACA.matcher(veiVO.asString("PLACA").trim());
			if (!placaMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04257", new Exception(
						"A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asString("PLACA").trim() + "\", não é uma placa válida."));
			}
			XMLUtils.addContentElement(veic, "placa", veiVO.asString("PLACA").trim());

			// The integer is turned back into text for the regex, so a negative tare such as -5
			// fails, as does 1000000, while 0 passes.
			long tara = veiVO.asInt("TARA");
			Matcher taraMatcher = REGEX_KG.matcher(Long.toString(tara));
			if (!taraMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04258", new Exception("O valor em KG da tara do veículo " + veiVO.asBigDecimal("CODVEICULO")
						+ ", \"" + veiVO.asBigDecimal("TARA") + "\", não é válido. Deve ser um inteiro entre 0 e 999999."));
			}
			XMLUtils.addContentElement(veic, "tara", tara);

			long capKg = veiVO.asInt("PESOMAX");
			Matcher capKgMatcher = REGEX_KG.matcher(Long.toString(capKg));
			if (!capKgMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04259",
						new Exception("O valor em KG da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asBigDecimal("PESOMAX")
								+ "\", não é válido. Deve ser um inteiro entre 0 e 999999."));
			}
			XMLUtils.addContentElement(veic, "capKG", capKg);

			long capM3 = veiVO.asInt("M3MAX");
			Matcher capM3Matcher = REGEX_M3.matcher(Long.toString(capM3));
			if (!capM3Matcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04260",
						new Exception("O valor em M3 da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asBigDecimal("M3MAX")
								+ "\", não é válido. Deve ser um inteiro entre 0 e 999."));
			}
			XMLUtils.addContentElement(veic, "capM3", capM3);

			// Own vehicles get tpProp P. Third-party vehicles get T and a prop group with the
			// owner's data.
			boolean veiculoProprio = "S".equals(veiVO.asString("PROPRIO"));

			XMLUtils.addContentElement(veic, "tpProp", veiculoProprio ? "P" : "T");

			// tpVeic is 0 for a vehicle in the tractor set and 1 for trailers.
			if (veiculosTracao.contains(veiVO.asBigDecimal("CODVEICULO"))) {
				XMLUtils.addContentElement(veic, "tpVeic", "0");
			} else {
				XMLUtils.addContentElement(veic, "tpVeic", "1");
			}

			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOROD")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04261", new Exception("O Tipo de Rodado do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado."));
			}
			XMLUtils.addContentElement(veic, "tpRod", StringUtils.getNullAsEmpty(veiVO.asString("TIPOROD")));

			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOCAR")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04262", new Exception("O Tipo de Carroceria do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado."));
			}
			XMLUtils.addContentElement(veic, "tpCar", StringUtils.getNullAsEmpty(veiVO.asString("TIPOCAR")));
			XMLUtils.addContentElement(veic, "UF", StringUtils.getNullAsEmpty(veiVO.asString("Cidade.UnidadeFederativa.UF")));

			if (!veiculoProprio) {
				addProp(veic, veiVO);
			}

			rodo.addContent(veic);
		}
	}

	/**
	 * One valePed per toll voucher row. CNPJPg is the issuer's CNPJ when TIPPAG is 'E', and
	 * otherwise the payer CNPJ stored on the row.
	 */
	private void addValePedagio(Element rodo) throws Exception {
		queValePedagio.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsValePedagio = null;
		try {
			rsValePedagio = queValePedagio.executeQuery();

			while (rsValePedagio.next()) {
				Element valePed = new Element("valePed");
				XMLUtils.addContentElement(valePed, "CNPJForn",
						StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJFORNECEDOR")));
				XMLUtils.addContentElement(valePed, "nCompra",
						StringUtils.getNullAsEmpty(rsValePedagio.getString("NUCOMPRA")));
				if ("E".equals(rsValePedagio.getString("TIPPAG"))) {
					XMLUtils.addContentElement(valePed, "CNPJPg",
							StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJEMITENTE")));
				} else {
					XMLUtils.addContentElement(valePed, "CNPJPg",
							StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJPAG")));
				}
				XMLUtils.addContentElement(valePed, "vValePed",
						dfValor2_en.format(rsValePedagio.getDouble("VLRPEDAGIO")));
				rodo.addContent(valePed);
			}
		} finally {
			JdbcUtils.closeResultSet(rsValePedagio);
		}
	}

	/**
	 * One lacRodo per seal row.
	 */
	private void addLacres(Element rodo) throws Exception {

		queLacre.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsLacre = null;
		try {
			rsLacre = queLacre.executeQuery();

			while (rsLacre.next()) {
				Element lacRodo = new Element("lacRodo");
				XMLUtils.addContentElement(lacRodo, "nLacre",
						StringUtils.getNullAsEmpty(rsLacre.getString("NUMLACRE")));
				rodo.addContent(lacRodo);
			}
		} finally {
			JdbcUtils.closeResultSet(rsLacre);
		}
	}

	/**
	 * Describes the owner of a third-party vehicle. The vehicle's partner supplies the CNPJ or
	 * CPF, name, IE and UF. The vehicle's ANTT registration is required and becomes RNTRC, and
	 * tpProp is written only when it is filled.
	 */
	private void addProp(Element veic, DynamicVO veiVO) throws Exception {
		Element prop = new Element("prop");

		DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
				new Object[] { veiVO.asBigDecimal("CODPARC") });
		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(prop, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(prop, "CPF", parceiroVO.asString("CGC_CPF"));
		}
		if (StringUtils.isEmpty(veiVO.asString("ANTT"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04263", new Exception("O Registro na Agência Nacional de Transporte Terrestre para o veículo "
					+ veiVO.asBigDecimal("CODVEICULO") + " não foi informado. Por favor, atualize a informação no cadastro de veículos."));
		}
		XMLUtils.addContentElement(prop, "RNTRC", veiVO.asString("ANTT"));
		XMLUtils.addContentElement(prop, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
				NFeUtils.InscricaoEstadual.DESTINATARIO);
		XMLUtils.addContentElement(prop, "IE", inscricaoEstadual);
		XMLUtils.addContentElement(prop, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOPROP")) != null) {
			XMLUtils.addContentElement(prop, "tpProp", veiVO.asString("TIPOPROP"));
		}

		veic.addContent(prop);
	}

	/**
	 * One seg per insurance row. vCarga prefers the row's own cargo value; when that is zero it
	 * falls back to the total of the transported documents, and when both are zero the tag is
	 * omitted. Example: VLRCARGA 0 with documents totalling 1500 writes 1500.00.
	 */
	private void addSeg(Element infCTeNorm) throws Exception {

		queTGFSEG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queTGFSEG.executeQuery();

			// Computed once before the loop, because it does not depend on the insurance row.
			double vCarga = getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"));

			while (rset.next()) {
				Element seg = new Element("seg");
				XMLUtils.addContentElement(seg, "respSeg", rset.getInt("RESPSEG"));

				if (!StringUtils.isEmpty(rset.getString("NOMESEG"))) {
					XMLUtils.addContentElement(seg, "xSeg", StringUtils.getNullAsEmpty(rset.getString("NOMESEG")));
				}
				if (!StringUtils.isEmpty(rset.getString("NUMAPO"))) {
					XMLUtils.addContentElement(seg, "nApol", StringUtils.getNullAsEmpty(rset.getString("NUMAPO")));
				}
				if (!StringUtils.isEmpty(rset.getString("NUMAVE"))) {
					XMLUtils.addContentElement(seg, "nAver", StringUtils.getNullAsEmpty(rset.getString("NUMAVE")));
				}

				if (rset.getDouble("VLRCARGA") > 0d) {
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(rset.getDouble("VLRCARGA")));
				} else if (vCarga > 0d) {
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(vCarga));
				}

				infCTeNorm.addContent(seg);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Groups previous documents by issuer. The first row of each partner creates its emiDocAnt
	 * with one idDocAnt, and later rows of the same partner add idDocAntEle entries to that same
	 * idDocAnt. Rows (P1,k1), (P2,k2), (P1,k3) give P1 with k1 and k3, then P2 with k2. docAnt is
	 * added only when at least one row exists.
	 */
	private void addDocAnt(Element infCTeNorm) throws Exception {
		queTGFDANT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queTGFDANT.executeQuery();

			boolean temDocAnt = false;
			Element docAnt = new Element("docAnt");
			Map<BigDecimal, Element> idDocAntPorParceiro = new HashMap<>();
			while (rset.next()) {
				temDocAnt = true;
				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				Element idDocAnt = idDocAntPorParceiro.get(codParc);
				if (idDocAnt == null) {
					Element emiDocAnt = new Element("emiDocAnt");
					docAnt.addContent(emiDocAnt);

					DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParc });

					if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
						XMLUtils.addContentElement(emiDocAnt, "CNPJ", parceiroVO.asString("CGC_CPF"));
					} else {
						XMLUtils.addContentElement(emiDocAnt, "CPF", parceiroVO.asString("CGC_CPF"));
					}

					String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
							NFeUtils.InscricaoEstadual.DESTINATARIO);
					XMLUtils.addContentElement(emiDocAnt, "IE", inscricaoEstadual);

					XMLUtils.addContentElement(emiDocAnt, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
					XMLUtils.addContentElement(emiDocAnt, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

					idDocAnt = new Element("idDocAnt");
					emiDocAnt.addContent(idDocAnt);

					idDocAntPorParceiro.put(codParc, idDocAnt);
				}
				Element idDocAntEle = new Element("idDocAntEle");
				idDocAnt.addContent(idDocAntEle);

				if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
					// The key tag is chCTe from version 3 and chave before it.
					XMLUtils.addContentElement(idDocAntEle, "chCTe", rset.getString("CHAVEDANT"));
				} else {
					XMLUtils.addContentElement(idDocAntEle, "chave", rset.getString("CHAVEDANT"));
				}
			}
			if (temDocAnt) {
				infCTeNorm.addContent(docAnt);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	private void addInfDoc(Element infCTeNorm, String chaveCTe) throws Exception {
		Element infDoc = new Element("infDoc");
		addInfNF(infDoc);
		infCTeNorm.addContent(infDoc);
	}

	/**
	 * Adds one entry per transported document, chosen by its model. Model 55 becomes infNFe with
	 * its key. Models 0 and 99 become infOutros, where 0 is sent as type 00 and only 99 carries a
	 * description. Any other model becomes infNF with amounts and CFOP. A CT-e with no transported
	 * document stops with an error.
	 */
	private void addInfNF(Element infDoc) throws Exception {
		queTGFNCT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		boolean temInfNF = false;
		ResultSet rset = null;
		try {
			rset = queTGFNCT.executeQuery();

			while (rset.next()) {
				temInfNF = true;
				int codModDoc = rset.getInt("CODMODDOC");

				if (codModDoc == 55) {
					Element infNFe = new Element("infNFe");
					XMLUtils.addContentElement(infNFe, "chave", rset.getString("CHAVENFE"));
					infDoc.addContent(infNFe);
				} else {
					if ((codModDoc == 0) || (codModDoc == 99)) {
						Element infOutros = new Element("infOutros");
						if (codModDoc == 0) {
							XMLUtils.addContentElement(infOutros, "tpDoc", "00");
						} else {
							XMLUtils.addContentElement(infOutros, "tpDoc", codModDoc);
						}
						if (codModDoc == 99) {
							XMLUtils.addContentElement(infOutros, "descOutros",
									StringUtils.getNullAsEmpty(rset.getString("DESCRDOC")));
						}
						XMLUtils.addContentElement(infOutros, "nDoc", rset.getString("NUMERO"));
						XMLUtils.addContentElement(infOutros, "dEmi",
								yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
						// vDocFisc and dPrev are optional, so a zero value or a missing date
						// leaves them out.
						if(rset.getDouble("VLRNOTA") >0d) {
							XMLUtils.addContentElement(infOutros, "vDocFisc",
									dfValor2_en.format(rset.getDouble("VLRNOTA")));
						}
						Timestamp dtPrevEntrega = rset.getTimestamp("DTPREVENT");
						if(dtPrevEntrega!=null) {
							XMLUtils.addContentElement(infOutros, "dPrev",
									yyyyMMddHifenFormat.format(rset.getTimestamp("DTPREVENT")));
						}

						infDoc.addContent(infOutros);
					} else {
						Element infNF = new Element("infNF");
						XMLUtils.addContentElement(infNF, "mod",
								ComercialNFEUtils.getCodModDocGov(rset.getInt("CODMODDOC")));
						XMLUtils.addContentElement(infNF, "serie",
								StringUtils.getNullAsEmpty(rset.getString("SERIE")));
						XMLUtils.addContentElement(infNF, "nDoc", rset.getString("NUMERO"));

						XMLUtils.addContentElement(infNF, "dEmi",
								yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
						XMLUtils.addContentElement(infNF, "vBC", dfValor2_en.format(rset.getDouble("BASEICMS")));
						XMLUtils.addContentElement(infNF, "vICMS", dfValor2_en.format(rset.getDouble("VLRICMS")));
						XMLUtils.addContentElement(infNF, "vBCST", dfValor2_en.format(rset.getDouble("BASEST")));
						XMLUtils.addContentElement(infNF, "vST", dfValor2_en.format(rset.getDouble("VLRST")));

						XMLUtils.addContentElement(infNF, "vProd", dfValor2_en.format(rset.getDouble("VLRTOTPROD")));
						XMLUtils.addContentElement(infNF, "vNF", dfValor2_en.format(rset.getDouble("VLRNOTA")));
						XMLUtils.addContentElement(infNF, "nCFOP", rset.getInt("CFOP"));

						infDoc.addContent(infNF);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		if (!temInfNF) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04264", new Exception("Não foram adicionadas notas de conhecimento de transporte ao CT-e."));
		}
	}

	/**
	 * Per-row ICMS values that addICMSto reads and hands to the group writers. base is the full
	 * base and baseReduzida the reduced one.
	 */
	private static class ImpostoICMS {
		public double valor;
		public double base;
		public double baseReduzida;
		public double percentualReducaoBase;
		public double aliquota;
		public int codTrib;
		public boolean isIcmsUfOrigDifUfDest;
	}

	/**
	 * A plain CT-e writes infCarga with the cargo total and the main product. A CT-e OS writes
	 * infServico, whose description comes from the same PRODPRED column. Quantities follow, then
	 * the insured cargo value when it is positive and the version is 3 or later.
	 */
	private void addInfCarga(Element infCTeNorm) throws Exception {
		Element infCarga;
		if (!ehCTeOS) {
			infCarga = new Element("infCarga");
			XMLUtils.addContentElement(infCarga, "vCarga",
					dfValor2_en.format(getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"))));
		} else {
			infCarga = new Element("infServico");
		}
		XMLUtils.addContentElement(infCarga, !ehCTeOS ? "proPred" : "xDescServ",
				StringUtils.getNullAsEmpty(rsetTGFCAB.getString("PRODPRED")));
		addInfQTo(infCarga);
		if (rsetTGFCAB.getDouble("VLRCARGAAVERB") > 0.0 && CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			XMLUtils.addContentElement(infCarga, "vCargaAverb",
					dfValor2_en.format(rsetTGFCAB.getDouble("VLRCARGAAVERB")));
		}
		infCTeNorm.addContent(infCarga);
	}

	/**
	 * Returns the total of the transported documents, or 0.0 when there is no row. A NULL sum also
	 * reads as 0.0 through getDouble.
	 */
	private double getVCarga(BigDecimal nuNota) throws Exception {
		ResultSet rs = null;
		try {
			queTotalTGFNCT.setNamedParameter("NUNOTA", nuNota);
			rs = queTotalTGFNCT.executeQuery();

			if (!rs.next()) {
				return 0.0;
			}

			return rs.getDouble(1);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Writes infQ quantities with four decimals, so 12.5 becomes 12.5000. A CT-e OS reads the
	 * summed query and writes only qCarga. A plain CT-e writes one infQ per unit row, with unit
	 * and measure type. When there are no rows at all, generation stops with an error.
	 */
	private void addInfQTo(Element infCarga) throws Exception {
		queTGFUNM.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queTGFUNM_CTEOS.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		boolean temUnMedida = false;
		ResultSet rset = null;
		try {
			if (ehCTeOS) {
				rset = queTGFUNM_CTEOS.executeQuery();
			} else {
				rset = queTGFUNM.executeQuery();
			}
			while (rset.next()) {
				Element infQ = new Element("infQ");
				temUnMedida = true;

				if (!ehCTeOS) {
					XMLUtils.addContentElement(infQ, "cUnid", StringUtils.getNullAsEmpty(rset.getString("UNMED")));
					XMLUtils.addContentElement(infQ, "tpMed", StringUtils.getNullAsEmpty(rset.getString("TIPMED")));
				}
				XMLUtils.addContentElement(infQ, "qCarga", dfValor4_en.format(rset.getDouble("QTDMED")));
				infCarga.addContent(infQ);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		if (!temUnMedida) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04265",
					new Exception("Não há unidades de medida informadas."));
		}
	}

	/**
	 * Order inside imp: ICMS first, then the transparency total and text, then the interstate
	 * DIFAL group.
	 */
	private void addImpTo(Element infCte) throws Exception {
		Element imp = new Element("imp");
		addICMSto(imp);
		addVTotTrib(imp);
		addIcmsDifalPartilhado(imp);
		infCte.addContent(imp);
	}

	/**
	 * Writes vTotTrib and infAdFisco only when a source name is configured and the transparency
	 * rule applies. A national percentage above zero takes precedence; otherwise the federal and
	 * municipal amounts are added. Example: a 1000.00 service at 13.45% national gives vTotTrib
	 * 134.50 and the text R$ 134,50 (13,45% Nacional). With 5% federal and 2% municipal it gives
	 * 70.00, and the text lists municipal 20,00 before federal 50,00.
	 */
	private void addVTotTrib(Element imp) throws Exception {
		boolean isParamLEI12741FONTEpreenchido = StringUtils.isNotEmpty(paramLEI12741FONTE);
		if (isParamLEI12741FONTEpreenchido && temLeiTrasparencia()) {
			double vlrTotPrest = rsetTGFCAB.getDouble("VLRNOTA");
			double vlrTributoMunicipal = 0.0;
			double vlrTributoFederal = 0.0;
			double vlrTributoNacional = 0.0;
			double vlrTotTrib = 0.0;
			StringBuilder stbInfAdFisco = new StringBuilder();
			PercCargaMediaTrib percCargaMediaTrib = getPercCargaMediaTrib();
			stbInfAdFisco.append("O valor aproximado de tributos incidentes sobre o valor deste servico e de R$ ");
			if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0.0) {
				if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0.0) {
					vlrTributoNacional = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribNacional() / 100.0);
					vlrTotTrib = vlrTributoNacional;
				}
				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoNacional));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribNacional()));
				stbInfAdFisco.append("% Nacional)");
			} else {
				if (percCargaMediaTrib.getPerCargaMediaTribFederal() > 0.0) {
					vlrTributoFederal = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribFederal() / 100.0);
				}
				if (percCargaMediaTrib.getPerCargaMediaTribMunicipal() > 0.0) {
					vlrTributoMunicipal = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribMunicipal() / 100.0);
				}
				vlrTotTrib = vlrTributoFederal + vlrTributoMunicipal;
				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoMunicipal));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribMunicipal()));
				stbInfAdFisco.append("% Municipal), R$ ");
				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoFederal));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribFederal()));
				stbInfAdFisco.append("% Federal)");
			}
			stbInfAdFisco.append(". Fonte: ");
			stbInfAdFisco.append(paramLEI12741FONTE);
			stbInfAdFisco.append(".");
			XMLUtils.addContentElement(imp, "vTotTrib", dfValor2_en.format(vlrTotTrib));
			XMLUtils.addContentElement(imp, "infAdFisco", stbInfAdFisco.toString());
		}
	}

	/**
	 * Reads the average tax percentages from the first row, and all of them stay 0 when there is
	 * none. A second row means the services carry different percentages, which stops generation.
	 */
	private PercCargaMediaTrib getPercCargaMediaTrib() throws Exception {
		PercCargaMediaTrib percCargaMediaTrib = new PercCargaMediaTrib();
		this.quePercCargaMedTrib.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

		ResultSet rsPercCargaMedTrib = null;
		try {
			rsPercCargaMedTrib = this.quePercCargaMedTrib.executeQuery();
			if (rsPercCargaMedTrib.next()) {
				percCargaMediaTrib.setPerCargaMediaTribMunicipal(rsPercCargaMedTrib.getDouble("PERCCMTMUN"));
				percCargaMediaTrib.setPerCargaMediaTribFederal(rsPercCargaMedTrib.getDouble("PERCCMTFED"));
				percCargaMediaTrib.setPerCargaMediaTribNacional(rsPercCargaMedTrib.getDouble("PERCCMTNAC"));
			}
			if (rsPercCargaMedTrib.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04266",
						new Exception("As cargas médias tributárias entre os serviços não podem ser diferentes entre si."));
			}
		} finally {

			JdbcUtils.closeResultSet(rsPercCargaMedTrib);
		}

		return percCargaMediaTrib;
	}

	/**
	 * Applies only to 'V' movements whose operation type does not say 'N'. Type 'P' defers to the
	 * partner, applying when the partner's own flag is 'S' or its CLASSIFICMS is found in C-P-X.
	 * Type 'S' always applies, and any other value, including null, never does.
	 */
	private boolean temLeiTrasparencia() throws Exception {
		boolean result = false;
		String tipoAplicLeiTranspNaTop = tipoOperacaoVO.asString("APLICLEITRANSP");
		if ("V".equals(rsetTGFCAB.getString("TIPMOV")) && !"N".equals(tipoAplicLeiTranspNaTop)) {
			if ("P".equals(tipoAplicLeiTranspNaTop)) {
				result = "S".equals(parceiroVO.asString("APLICLEITRANSP"))
						|| "C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS")) > -1;
			} else {
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}
		return result;
	}

	/**
	 * Simples Nacional companies always get an ICMSSN group. Otherwise each ICMS row is mapped by
	 * tax code: 0 to ICMS00, 20 and 90 to the reduced-base writer, 40, 41 and 51 to ICMS45, and 60
	 * to ICMS60; other codes add nothing. The ICMS element is attached as soon as any row was
	 * read.
	 */
	private void addICMSto(Element imp) throws Exception {
		Element icmsElement = new Element("ICMS");
		if (NFeUtils.ehEmpresaOptantePeloSimples(empresaVO)) {
			addSimplesNacional(icmsElement);
			imp.addContent(icmsElement);
		} else {
			boolean temICMS = false;
			queTotIcmsTGFITE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			ResultSet rsIcms = null;
			try {
				rsIcms = queTotIcmsTGFITE.executeQuery();
				while (rsIcms.next()) {
					temICMS = true;
					ImpostoICMS icms = new ImpostoICMS();
					icms.codTrib = rsIcms.getInt("CODTRIB");
					icms.base = rsIcms.getDouble("BASEICMS");
					icms.baseReduzida = rsIcms.getDouble("BASEREDICMS");
					icms.percentualReducaoBase = rsIcms.getDouble("PERCREDBASE");
					icms.aliquota = rsIcms.getDouble("ALIQUOTA");
					icms.valor = rsIcms.getDouble("VLRICMS");
					icms.isIcmsUfOrigDifUfDest = "S".equals(rsIcms.getString("ICMSUFORIGDIFEMIT"));
					// Inside the loop, continue leaves the switch and moves on to the next row.
					switch (icms.codTrib) {
						case 0:
							addIcmsIntegral(icmsElement, icms);
							continue;
						case 20:
							addIcmsComReducaoBase(icmsElement, icms, false);
							continue;
						case 40:
						case 41:
						case 51:
							addIcmsNaoTributado(icmsElement, icms);
							continue;
						case 60:
							addIcmsST(icmsElement, icms);
							continue;
						case 90:
							addIcmsComReducaoBase(icmsElement, icms, true);
							continue;
						default:
							continue;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsIcms);
			}
			if (temICMS) {
				imp.addContent(icmsElement);
			}
		}
	}

	/**
	 * From version 3, CST 90 precedes indSN. Older versions send only indSN.
	 */
	private void addSimplesNacional(Element icmsElement) throws Exception {
		Element indSN = new Element("ICMSSN");
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			XMLUtils.addContentElement(indSN, "CST", "90");
		}
		XMLUtils.addContentElement(indSN, "indSN", "1");
		icmsElement.addContent(indSN);
	}

	/**
	 * ICMS45 carries only the code itself, for example 41.
	 */
	private void addIcmsNaoTributado(Element icmsElement, ImpostoICMS icms) throws Exception {
		Element icms45 = new Element("ICMS45");
		XMLUtils.addContentElement(icms45, "CST", icms.codTrib);
		icmsElement.addContent(icms45);
	}

	private void addIcmsIntegral(Element icmsElement, ImpostoICMS icms) throws Exception {
		Element icms00 = new Element("ICMS00");
		icmsElement.addContent(icms00);
		XMLUtils.addContentElement(icms00, "CST", "00");
		XMLUtils.addContentElement(icms00, "vBC", dfValor2_en.format(icms.base));
		XMLUtils.addContentElement(icms00, "pICMS", dfValor2_en.format(icms.aliquota));
		XMLUtils.addContentElement(icms00, "vICMS", dfValor2_en.format(icms.valor));
	}

	/**
	 * Tax codes 20 and 90 share this writer, and the tag name is the code padded to two digits,
	 * such as ICMS20. For code 20, pRedBC is always written; for 90 it is optional and omitted
	 * when zero. A code 90 row whose ICMSUFORIGDIFEMIT is 'S' goes to ICMSOutraUF instead. vBC
	 * takes the reduced base.
	 */
	private void addIcmsComReducaoBase(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional) throws Exception {
		if (icms.isIcmsUfOrigDifUfDest && icms.codTrib == 90) {
			addIcmsOutraUf(icmsElement, icms, pRedBcOpcional);
		} else {
			Element icmsXX = new Element("ICMS" + StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
			XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
			if (!pRedBcOpcional || icms.percentualReducaoBase != 0.0) {
				XMLUtils.addContentElement(icmsXX, "pRedBC", dfValor2_en.format(icms.percentualReducaoBase));
			}
			XMLUtils.addContentElement(icmsXX, "vBC", dfValor2_en.format(icms.baseReduzida));
			XMLUtils.addContentElement(icmsXX, "pICMS", dfValor2_en.format(icms.aliquota));
			XMLUtils.addContentElement(icmsXX, "vICMS", dfValor2_en.format(icms.valor));
			icmsElement.addContent(icmsXX);
		}
	}

	/**
	 * ICMS60 sends the retained ST base, taken from the reduced-base column, plus the value and
	 * the rate.
	 */
	private void addIcmsST(Element icmsElement, ImpostoICMS icms) throws Exception {
		Element icmsXX = new Element("ICMS" + StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
		XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
		XMLUtils.addContentElement(icmsXX, "vBCSTRet", dfValor2_en.format(icms.baseReduzida));
		XMLUtils.addContentElement(icmsXX, "vICMSSTRet", dfValor2_en.format(icms.valor));
		XMLUtils.addContentElement(icmsXX, "pICMSSTRet", dfValor2_en.format(icms.aliquota));
		icmsElement.addContent(icmsXX);
	}

	/**
	 * Same fields as ICMS90 under OutraUF-suffixed names, and pRedBCOutraUF follows the same
	 * optional rule.
	 */
	private void addIcmsOutraUf(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional) throws Exception {
		Element icmsOutraUf = new Element("ICMSOutraUF");
		XMLUtils.addContentElement(icmsOutraUf, "CST", StringUtils.stringZero(Integer.valueOf(icms.codTrib), 2));
		if (!pRedBcOpcional || icms.percentualReducaoBase != 0.0) {
			XMLUtils.addContentElement(icmsOutraUf, "pRedBCOutraUF", dfValor2_en.format(icms.percentualReducaoBase));
		}
		XMLUtils.addContentElement(icmsOutraUf, "vBCOutraUF", dfValor2_en.format(icms.baseReduzida));
		XMLUtils.addContentElement(icmsOutraUf, "pICMSOutraUF", dfValor2_en.format(icms.aliquota));
		XMLUtils.addContentElement(icmsOutraUf, "vICMSOutraUF", dfValor2_en.format(icms.valor));
		icmsElement.addContent(icmsOutraUf);
	}

	/**
	 * vPrest children come in this order: vTPrest, vRec, then each component.
	 */
	private void addPrestTo(Element infCte) throws Exception {
		Element vPrest = new Element("vPrest");
		addTotalPrestacaoServico(vPrest);
		addValorReceber(vPrest);
		addComponentesPrestacaoServico(vPrest);
		infCte.addContent(vPrest);
	}

	/**
	 * vRec defaults to 0.00 when the query finds no row or sums nothing.
	 */
	private void addValorReceber(Element vPrest) throws Exception {
		ResultSet rs = null;
		double vRec = 0.0;
		try {
			queVReceber.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rs = queVReceber.executeQuery();
			if (rs.next()) {
				vRec = rs.getDouble("VREC");
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		XMLUtils.addContentElement(vPrest, "vRec", dfValor2_en.format(vRec));
	}

	/**
	 * vTPrest is written only when the totals query returns a row.
	 */
	private void addTotalPrestacaoServico(Element vPrest) throws Exception {
		queTotComponentesVlrPrestacao.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsTPrest = null;
		try {
			rsTPrest = queTotComponentesVlrPrestacao.executeQuery();
			if (rsTPrest.next()) {
				XMLUtils.addContentElement(vPrest, "vTPrest", dfValor2_en.format(rsTPrest.getDouble("VTPREST")));
			}
		} finally {
			JdbcUtils.closeResultSet(rsTPrest);
		}
	}

	private void addComponentesPrestacaoServico(Element vPrest) throws Exception {
		queComponentesVlrPrestacao.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsetComp = null;
		try {
			rsetComp = queComponentesVlrPrestacao.executeQuery();
			while (rsetComp.next()) {
				Element comp = new Element("Comp");
				String nome = StringUtils.getNullAsEmpty(rsetComp.getString("DESCRCOMP"));
				// xNome is limited to 15 characters
				if (nome.length() > 15) {
					// For example, a 26-character component description is cut to its first 15
					// characters.
					nome = nome.substring(0, 15);
				}
				XMLUtils.addContentElement(comp, "xNome", nome);
				XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetComp.getDouble("VLRCOMP")));
				vPrest.addContent(comp);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetComp);
		}
	}

	/**
	 * && binds tighter than ||, so the recipient is required unless the service type is 3 or 4 and
	 * no recipient is set. Type 0 with CODPARCDEST 0 stops with an error, and type 3 with
	 * CODPARCDEST 0 adds nothing. Type 3 with a recipient still writes it.
	 */
	private void addDestTo(Element infCte) throws Exception {
		// service types 3 and 4 may omit the recipient
		if (tipoOperacaoVO.asInt("TIPSERVCTE") != 3 && tipoOperacaoVO.asInt("TIPSERVCTE") != 4
				|| rsetTGFCAB.getInt("CODPARCDEST") != 0) {
			if (rsetTGFCAB.getInt("CODPARCDEST") == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04267",
						new Exception("O parceiro destinat\u00e1rio deve ser informado."));
			}
			Element exped = new Element("dest");
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { rsetTGFCAB.getBigDecimal("CODPARCDEST") });
			// The recipient counts as the taker when getVlrToma gives 3.
			addDadosCadastraisDest(exped, "enderDest", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO,
					getVlrToma() == 3);
			infCte.addContent(exped);
			return;
		}
	}

	/**
	 * The receb group is fed from the CODPARCREDESPACHO partner. It is the taker when getVlrToma
	 * gives 2, and homologation replaces its name.
	 */
	private void addRecebTo(Element infCte) throws Exception {
		if (rsetTGFCAB.getInt("CODPARCREDESPACHO") > 0) {
			Element exped = new Element("receb");
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { rsetTGFCAB.getBigDecimal("CODPARCREDESPACHO") });
			addDadosCadastrais(exped, "enderReceb", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true,
					getVlrToma() == 2);
			infCte.addContent(exped);
		}
	}

	/**
	 * The exped group is fed from CODPARCCONSIGNATARIO, and it is the taker when getVlrToma gives
	 * 1. The fantasy name is omitted for both exped and receb.
	 */
	private void addExpedTo(Element infCte) throws Exception {
		if (rsetTGFCAB.getInt("CODPARCCONSIGNATARIO") > 0) {
			Element exped = new Element("exped");
			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { rsetTGFCAB.getBigDecimal("CODPARCCONSIGNATARIO") });
			addDadosCadastrais(exped, "enderExped", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true,
					getVlrToma() == 1);
			infCte.addContent(exped);
		}
	}

	/* ========================
	 * REMETENTE
	 * ======================== */
	private void addRemTo(Element infCte) throws Exception {
		// A missing sender is accepted only for service type 5; otherwise generation stops. A
		// globalized CT-e whose taker is the recipient sends the emitter's own data as the sender.
		BigDecimal codParcRem = BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARCREMETENTE"));

		if (codParcRem.intValue() == 0) {
			if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 5) {
				return;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04268",
						new Exception("O código do parceiro remetente não foi informado."));
			}
		}

		Element rem = new Element("rem");
		DynamicVO parcRemVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcRem});

		if (ehCTeGlobal() && ehTomadorDestinatario()) {
			this.addDadosCadastraisGlobalizado(rem, "enderReme");
		} else {
			addDadosCadastrais(rem, "enderReme", parcRemVO, NFeUtils.InscricaoEstadual.EMITENTE, true, false, getVlrToma() == 0);
		}

		infCte.addContent(rem);
	}

	/* ========================
	 * LOC COLETA e LOC ENTREGA
	 * ======================== */
	private void addLocColetaEntregaTo(Element pai, String tag, String tipo) throws Exception {
		// Writes the first TGFNCE row that has TIPOTRANSP 0 and the requested TIPO, then stops.
		// The element is attached only when such a row exists.
		Element locColeta = new Element(tag);
		
		queTGFNCE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

		ResultSet rsTGFNCE = null;
		boolean temLocalColeta = false;
		try {

			rsTGFNCE = queTGFNCE.executeQuery();

			while (rsTGFNCE.next()) {
				if ((rsTGFNCE.getInt("TIPOTRANSP") != 0) || (!tipo.equals(rsTGFNCE.getString("TIPO")))) {
					continue;
				}

				DynamicVO parceiroVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsTGFNCE.getBigDecimal("CODPARC"));

				if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
					XMLUtils.addContentElement(locColeta, "CNPJ", parceiroVO.asString("CGC_CPF"));
				} else {
					XMLUtils.addContentElement(locColeta, "CPF", parceiroVO.asString("CGC_CPF"));
				}

				XMLUtils.addContentElement(locColeta, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

				String tipoEndereco = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));

				String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"), parceiroVO.asString("Endereco.NOMEEND"));

				XMLUtils.addContentElement(locColeta, "xLgr", (tipoEndereco + " " + logradouro).trim());
				XMLUtils.addContentElement(locColeta, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

				String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));

				if (!StringUtils.isEmpty(complemento)) {
					complemento = StringUtils.ltrim(complemento);
					XMLUtils.addContentElement(locColeta, "xCpl", complemento);
				}

				String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));

				XMLUtils.addContentElement(locColeta, "xBairro", bairro);
				XMLUtils.addContentElement(locColeta, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
				
				String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
				
				XMLUtils.addContentElement(locColeta, "xMun", nomeCidade.trim());
				XMLUtils.addContentElement(locColeta, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

				temLocalColeta = true;
				
				break;
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFNCE);
		}

		if (temLocalColeta) {
			pai.addContent(locColeta);
		}
	}

	/* ========================
	 * COMPL
	 * ======================== */
	private void addComplTo(Element infCte) throws Exception {
		// Builds xObs from up to four texts, in this order: the standard observation and the free
		// text of the first item that has a standard code, then the header's standard observation
		// and free text. Each piece is trimmed and followed by a space. Special characters are
		// then removed and line breaks become spaces. compl is attached only when it received xObs
		// or ObsCont.
		Element compl = new Element("compl");

		StringBuffer obs = new StringBuffer();

		ResultSet rsetObsIte = null;
		try {
			queOBSITE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			rsetObsIte = queOBSITE.executeQuery();

			if (rsetObsIte.next()) {
				if (rsetObsIte.getInt("CODOBSPADRAO") > 0) {
					DynamicVO obsVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] {rsetObsIte.getBigDecimal("CODOBSPADRAO")});
					if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {
						obs.append(obsVO.asString("OBSERVACAO").trim()).append(" ");
					}
				}

				if (!StringUtils.isEmpty(rsetObsIte.getString("OBSERVACAO"))) {
					obs.append(rsetObsIte.getString("OBSERVACAO").trim()).append(" ");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetObsIte);
		}

		if (rsetTGFCAB.getInt("CODOBSPADRAO") > 0) {
			DynamicVO obsVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] {rsetTGFCAB.getBigDecimal("CODOBSPADRAO")});
			if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {
				obs.append(obsVO.asString("OBSERVACAO").trim()).append(" ");
			}
		}

		if (!StringUtils.isEmpty(this.rsetTGFCAB.getString("OBSERVACAO"))) {
			obs.append(this.rsetTGFCAB.getString("OBSERVACAO").trim()).append(" ");
		}

		if (!StringUtils.isEmpty(obs)) {
			String obsStr = NFeUtils.removeCaracteresEspeciais(obs.toString());
			// CR LF is replaced before a lone LF, so a two-character line break turns into one
			// space rather than two.
			obsStr = obsStr.replace("\r\n", " ");
			obsStr = obsStr.replace("\n", " ");

			XMLUtils.addContentElement(compl, "xObs", obsStr.trim());
		}

		addObsCont(compl);

		if (!compl.getChildren().isEmpty()) {
			infCte.addContent(compl);
		}
	}

	private void addObsCont(Element compl) throws Exception {
		// Runs SQL text taken from a parameter, bound to :NUNOTA. Each row must return XCAMPO and
		// XTEXTO and becomes one ObsCont. Any failure, including bad SQL, is rethrown as a
		// registered error that carries the original message.
		String queInfoAdicional = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.cte.query.infoadicional.xmlnota"));
		try {
			if (queInfoAdicional != null) {
				NativeSql infoAdicionalQuery = new NativeSql(jdbc);
				infoAdicionalQuery.appendSql(queInfoAdicional);
				infoAdicionalQuery.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
				ResultSet rs = infoAdicionalQuery.executeQuery();

				while (rs.next()) {
					Element obsContEl = new Element("ObsCont");
					obsContEl.setAttribute("xCampo", rs.getString("XCAMPO"));
					XMLUtils.addContentElement(obsContEl, "xTexto", rs.getString("XTEXTO"));
					compl.addContent(obsContEl);
				}

				rs.close();
			}

		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04269",
					new Exception("Erro ao executar a query do parametro QUEINFADCXMLCTE.\n" + e.getMessage()));
		}
	}

	/* ====================
	 * IDE
	 * ==================== */
	private void addIdeTo(Element infCTe, ChaveNFe chaveCTe) throws Exception {
		// Builds ide in schema order. Its random code and check digit come from the key object,
		// and its model and series from the operation type and the header.
		Element ide = new Element("ide");

		XMLUtils.addContentElement(ide, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ide, "cCT", chaveCTe.getNumeroAleatorio());

		this.addCFOP(ide);

		if (!CTeUtils.ehCTeVersao3OuSuperior(this.versao)) {
			// Before version 3, forPag comes from FORMPGTCTE, falling back to CIF_FOB when that is
			// empty.
			int formaPagamento = 1;

			if (StringUtils.isNotEmpty(rsetTGFCAB.getString("FORMPGTCTE"))) {
				formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("FORMPGTCTE"));
			} else {
				formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("CIF_FOB"));
			}

			XMLUtils.addContentElement(ide, "forPag", formaPagamento);
		}

		XMLUtils.addContentElement(ide, "mod", ComercialNFEUtils.getCodModDocGov(tipoOperacaoVO.asInt("CODMODDOC")));
		XMLUtils.addContentElement(ide, "serie", CTeUtils.validaSerie(rsetTGFCAB.getString("SERIENOTA")));
		XMLUtils.addContentElement(ide, "nCT", chaveCTe.getNumeroNota());

		String dhEmi = null;
		// A note issued under EPEC reuses its stored EPEC time for dhEmi, plus its stored offset
		// from version 3. Otherwise the movement date is combined with the current clock of the
		// company UF, plus that UF's offset from version 3.
		if (CTeUtils.ehCTeVersao3OuSuperior(this.versao)) {
			dhEmi = StringUtils.isEmpty(rsetTGFCAB.getString("DHEMISSEPEC")) ? (
					buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV")) + 
					NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"))
					) : 
					(
					yyyyMMddTHHmmssHifenFormat.format(rsetTGFCAB.getTimestamp("DHEMISSEPEC")) + rsetTGFCAB.getString("FUSOEMISSEPEC")
					);
		} else {
			dhEmi = StringUtils.isEmpty(rsetTGFCAB.getString("DHEMISSEPEC")) ? (buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV"))) : (yyyyMMddTHHmmssHifenFormat.format(rsetTGFCAB.getTimestamp("DHEMISSEPEC")));
		}

		XMLUtils.addContentElement(ide, "dhEmi", dhEmi);

		String tipoDaCte = StringUtils.getEmptyAsNull(empresaVO.asString("EmpresaFinanceiro.TIPODACTE"));
		// tpImp is 1 when the company has no DACTE type set, and 2 otherwise.
		XMLUtils.addContentElement(ide, "tpImp", tipoDaCte == null ? "1" : "2");
		
		int tipoEmissaoCTe = chaveCTe.getTipoEmissao();
		XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoCTe);
		XMLUtils.addContentElement(ide, "cDV", chaveCTe.getDigitoVerificador());

		// The environment set on the header wins, and an empty one falls back to the company's.
		String tpAmb = StringUtils.getNullAsEmpty(this.rsetTGFCAB.getString("TPAMBCTE"));

		if (StringUtils.isEmpty(tpAmb)) {
			tpAmb = StringUtils.getNullAsEmpty(this.empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		}

		XMLUtils.addContentElement(ide, "tpAmb", tpAmb);
		// tpCTe is derived from the operation type's TIPOCTE by CTeUtils.
		XMLUtils.addContentElement(ide, "tpCTe", CTeUtils.geTipoCTe(this.tipoOperacaoVO.asString("TIPOCTE")));
		XMLUtils.addContentElement(ide, "procEmi", "0");
		XMLUtils.addContentElement(ide, "verProc", this.paramVersaoSistema);

		if (ehCTeGlobal()) {
			XMLUtils.addContentElement(ide, "indGlobalizado", "1");
		}

		// Before version 3, the referenced CT-e key goes inside ide.
		if (!CTeUtils.ehCTeVersao3OuSuperior(this.versao)) {
			this.addCTeDeOrigem(ide);
		}

		DynamicVO cidEmpVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { empresaVO.asBigDecimal("CODCID") });
		// The sending municipality is the company's city, and a missing fiscal code is sent as 0.
		XMLUtils.addContentElement(ide, "cMunEnv", cidEmpVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunEnv", cidEmpVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFEnv", cidEmpVO.asString("UnidadeFederativa.UF"));

		String tipModal = this.tipoOperacaoVO.asString("TIPMODALCTE");
		if ("3".equals(tipModal)) {
			XMLUtils.addContentElement(ide, "modal", "03");
		} else {
			XMLUtils.addContentElement(ide, "modal", "01");
		}

		XMLUtils.addContentElement(ide, "tpServ", this.tipoOperacaoVO.asInt("TIPSERVCTE"));

		// indIEToma comes after tpServ for a CT-e OS, and after retira for a plain CT-e from
		// version 3.
		if (ehCTeOS) {
			this.addIndIEToma(ide);
		}

		// The start and end of the service come from route lookups on the note, not from the party
		// addresses.
		DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(this.rsetTGFCAB.getBigDecimal("NUNOTA"), this.dwfFacade);
		XMLUtils.addContentElement(ide, "cMunIni", cidParcVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunIni", cidParcVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

		DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(this.rsetTGFCAB.getBigDecimal("NUNOTA"), this.dwfFacade);
		XMLUtils.addContentElement(ide, "cMunFim", cidParcDestVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunFim", cidParcDestVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

		if (!ehCTeOS) {
			XMLUtils.addContentElement(ide, "retira", "1");
		}

		if (CTeUtils.ehCTeVersao3OuSuperior(this.versao) && !ehCTeOS) {
			this.addIndIEToma(ide);
		}

		// A plain CT-e places its taker group inside ide, while a CT-e OS places it in infCte
		// through addInfCTe.
		if (!ehCTeOS) {
			this.addTomador(ide);
		}

		// Emission type 5 adds the contingency time and reason. dhCont combines the date of DTMOV
		// with the time of HRMOV. When the reason is empty after cleaning, a fixed text is sent.
		if (chaveCTe.getTipoEmissao() == 5) {
			queContingenciaNota.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
			queContingenciaNota.setNamedParameter("TPEMISCTE", 5);
			ResultSet rsetContingencia = null;

			try {
				rsetContingencia = queContingenciaNota.executeQuery();
				Timestamp dataContingencia = null;
				String justificativa = null;

				if (rsetContingencia.next()) {
					dataContingencia = rsetContingencia.getTimestamp("DHABERTURA");
					if (dataContingencia == null) {
						dataContingencia = TimeUtils.getNow();
					}

					justificativa = rsetContingencia.getString("JUSTIFICATIVA");
				}

				String dhConti = yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTMOV")) + "T" + HHmmssFormat.format(TimeUtils.bigDecimal2Timestamp(rsetTGFCAB.getBigDecimal("HRMOV")));
				XMLUtils.addContentElement(ide, "dhCont", dhConti);

				String xJust = NFeUtils.removeCaracteresEspeciais(justificativa);

				if (StringUtils.isEmpty(xJust)) {
					xJust = "Contingencia em FSDA em decorrencia de problemas tecnicos.";
				}

				XMLUtils.addContentElement(ide, "xJust", xJust);
			} finally {
				JdbcUtils.closeResultSet(rsetContingencia);
			}
		}

		infCTe.addContent(ide);
	}

	/**
	 * Only for service type 4, and only from version 3 on. The first previous-document key becomes
	 * chCTeMultimodal.
	 */
	private void addInfServVinc(Element infCTeNorm) throws Exception {
		if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 4) {
			ResultSet rsDocAnteior = null;

			try {
				queDocAnterior.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsDocAnteior = queDocAnterior.executeQuery();

				if (rsDocAnteior.next()) {
					Element infServVinc = new Element("infServVinc");
					infCTeNorm.addContent(infServVinc);

					Element infCTeMultimodal = new Element("infCTeMultimodal");
					infServVinc.addContent(infCTeMultimodal);

					XMLUtils.addContentElement(infCTeMultimodal, "chCTeMultimodal", rsDocAnteior.getString("CHAVEDANT"));
				}
			} finally {
				JdbcUtils.closeResultSet(rsDocAnteior);
			}
		}
	}

	/**
	 * The indicator is always computed for the note's taker, parceiroVO.
	 */
	private void addIndIEToma(Element ide) {
		Element indIEToma = new Element("indIEToma");

		indIEToma.setText(getIndIEToma(this.parceiroVO));

		ide.addContent(indIEToma);
	}

	/*
	 * INDICADOR IE DO TOMADOR
	 */
	private String getIndIEToma(DynamicVO parceiroVO) {
		// Classification 'C' or a foreign partner gives 9. An empty, ISENTO or ISENTA IE gives 2
		// when the partner's UF allows exempt takers, and 9 when it does not. Everything else
		// gives 1. Example with ISENTO: UF SP with the list SP,RJ gives 9, while the list RJ gives
		// 2.
		if ("C".equals(parceiroVO.asString("CLASSIFICMS")) || (ehParceiroEstrangeiro(parceiroVO))) {
			// 9 - Não Contribuinte, que pode ou não possuir IE no cadastro de
			// Contribuinte do ICMS;
			return "9";
		} else if ((!"C".equals(parceiroVO.asString("CLASSIFICMS")))
				&& (ehInscEstadualIsenta(parceiroVO.asString("IDENTINSCESTAD"))) && (ufPermiteTomadorContribuinteIsento(parceiroVO))) {
			// 2 - Contribuinte isento de Inscrição no cadastro de Contribuintes
			// do ICMS;
			return "2";
		} else if ((!"C".equals(parceiroVO.asString("CLASSIFICMS")))
				&& (ehInscEstadualIsenta(parceiroVO.asString("IDENTINSCESTAD"))) && (!ufPermiteTomadorContribuinteIsento(parceiroVO))) {
			// 9 - Não Contribuinte, que pode ou não possuir IE no cadastro de
			// Contribuinte do ICMS;
			return "9";
		} else {
			// 1 - Contribuinte ICMS
			return "1";
		}
	}

	/*
	 * CFOP
	 */
	private void addCFOP(Element ide) throws Exception {
		// The CFOP is padded to four digits and its description becomes natOp. When no item has a
		// positive CFOP, generation stops.
		int codCfop = getCodCfop();

		if (codCfop > 0) {
			BigDecimal cfop = BigDecimal.valueOf(codCfop);

			XMLUtils.addContentElement(ide, "CFOP", StringUtils.stringZero(cfop, 4));

			DynamicVO cfopVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", new Object[] { cfop });

			XMLUtils.addContentElement(ide, "natOp", cfopVO.asString("DESCRCFO"));

		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04270", new Exception("A informação do CFOP é obrigatória."));
		}
	}

	/**
	 * Returns 0 when there is no row or MIN is NULL, because getInt reads NULL as 0.
	 */
	private int getCodCfop() throws Exception {
		int codCfop = 0;

		this.queCFOP.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;

		try {
			rset = this.queCFOP.executeQuery();

			if (rset.next()) {
				codCfop = rset.getInt(1);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return codCfop;
	}

	private boolean ehOperacaoInterEstadual() throws Exception {
		boolean ehOperacaoInterEstadual = false;

		// For example, 6353 and 2102 are interstate, while 5353 is not.
		int cfop = getCodCfop();

		// CFOPs 2xxx e 6xxx indicam operacao interestadual
		if (((cfop >= 6000) && (cfop < 7000)) || ((cfop >= 2000) && (cfop < 3000))) {
			ehOperacaoInterEstadual = true;
		}

		return ehOperacaoInterEstadual;
	}

	/**
	 * For a plain CT-e, codes 0 to 3 give toma3 (toma03 before version 3) carrying just the code,
	 * while code 4 gives toma4 with the code and the taker's full data. A CT-e OS always writes a
	 * toma element with the taker's full data and no code. IE is formatted as recipient in
	 * homologation and as carrier otherwise.
	 */
	private void addTomador(Element elem) throws Exception {
		int vlrToma = getVlrToma();
		Element toma = null;
		if (vlrToma != 4) {
			if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
				toma = new Element("toma3");
			} else {
				toma = new Element("toma03");
			}
			if (!ehCTeOS) {
				elem.addContent(toma);
				XMLUtils.addContentElement(toma, "toma", vlrToma);
			} else {
				toma = new Element("toma");
				elem.addContent(toma);
			}
		} else {

			if (!ehCTeOS) {
				toma = new Element("toma4");
				elem.addContent(toma);
				XMLUtils.addContentElement(toma, "toma", "4");
			} else {
				toma = new Element("toma");
				elem.addContent(toma);
			}
		}

		if (vlrToma == 4 || ehCTeOS) {
			addDadosCadastrais(toma,"enderToma", parceiroVO, homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO: NFeUtils.InscricaoEstadual.TRANSPORTADORA, false,false, true);
		}
	}

	/**
	 * Compares the note's partner with each role in priority order: sender 0, CODPARCCONSIGNATARIO
	 * 1, CODPARCREDESPACHO 2, recipient 3, and none 4. The first match wins, so CODPARC 10 with
	 * sender 20 and consignee 10 gives 1, and a partner that is both sender and recipient gives 0.
	 */
	private int getVlrToma() throws SQLException {
		int vlrToma = 4;
		if (rsetTGFCAB.getInt("CODPARC")==rsetTGFCAB.getInt("CODPARCREMETENTE")) {
			vlrToma = 0;
		} else if (rsetTGFCAB.getInt("CODPARC")==rsetTGFCAB.getInt("CODPARCCONSIGNATARIO")) {
			vlrToma = 1;
		} else if (rsetTGFCAB.getInt("CODPARC")==rsetTGFCAB.getInt("CODPARCREDESPACHO")) {
			vlrToma = 2;
		} else if (rsetTGFCAB.getInt("CODPARC")==rsetTGFCAB.getInt("CODPARCDEST")) {
			vlrToma = 3;
		}
		return  vlrToma;
	}

	/**
	 * Writes a party's identification, names, phone, address and email. For a taker from version
	 * 3, indicator 2 writes IE ISENTO. Indicator 9 for a Brazilian partner writes IE only when one
	 * is registered and the partner is not an individual non-contributor, while a foreign partner
	 * with 9 gets no IE. In every other case IE is written unless the partner is an individual
	 * non-contributor.
	 */
	private void addDadosCadastrais(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO,NFeUtils.InscricaoEstadual inscricao, boolean substTagsHomologacao, boolean omitirFantasia, boolean ehTomador)  throws Exception{

		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && getIndIEToma(parceiroVO) == "2") {
			XMLUtils.addContentElement(elePai, "IE", "ISENTO");
		} else if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && getIndIEToma(parceiroVO) == "9" && !ehParceiroEstrangeiro(parceiroVO)) {
			if (StringUtils.isNotEmpty(parceiroVO.asString("IDENTINSCESTAD")) && !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
				String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
				XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);				
			}
		} else if ((!CTeUtils.ehCTeVersao3OuSuperior(versao) || !ehTomador || getIndIEToma(parceiroVO) == "1") && !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
			String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
			XMLUtils.addContentElement(elePai, "IE",inscricaoEstadual);
		} 

		String nome = null;
		String fantasia = null;
		// Only callers that ask for it get the homologation text in place of the registered names.
		if (substTagsHomologacao && homologacao) {
			nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			fantasia = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		} else {
			nome = parceiroVO.asString("RAZAOSOCIAL");
			fantasia = parceiroVO.asString("NOMEPARC");
		}
		
		XMLUtils.addContentElement(elePai,"xNome", nome);
		if (!omitirFantasia) {
			XMLUtils.addContentElement(elePai,"xFant", fantasia);
		}

		// Non-digits are stripped, so (11) 3333-4444 becomes 1133334444. An empty result omits
		// fone.
		String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai,"fone", telefone);
		}

		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);

		
		String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"),parceiroVO.asString("Endereco.NOMEEND"));
		
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo +" "+logradouro).trim());
		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}
		
		String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"),parceiroVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);
		
		XMLUtils.addContentElement(enderTag, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));		
		XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
		
		// The country code is padded to four digits, so 105 becomes 0105.
		String codigoFiscalPais = StringUtils.stringZero(
				parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);
		String nomePais = NFeUtils.removeCaracteresEspeciais(parceiroVO
				.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);

		String emailNFe = parceiroVO.asString("EMAILNFE");
		if (!StringUtils.isEmpty(emailNFe)) {
			// Addresses of up to 60 characters go as they are. A longer list keeps the part before
			// the first semicolon, or the whole text when it has none.
			int emailMaxLength = 60;
			if (emailNFe.length() <= emailMaxLength) {
				XMLUtils.addContentElement(elePai, "email", emailNFe);
			} else {
				int indexPv = emailNFe.indexOf(";");
				String emailPrincipal = indexPv > -1 ? emailNFe.substring(0, indexPv) : emailNFe;
				XMLUtils.addContentElement(elePai, "email", StringUtils.getNullAsEmpty(emailPrincipal));
			}
		}
	}

	/**
	 * Sends the emitter's own CNPJ, IE, phone and address in place of a party of a globalized
	 * CT-e, named DIVERSOS or the homologation text. No fantasy name or email is written.
	 */
	private void addDadosCadastraisGlobalizado(Element elePai, String nomeTagEndereco) throws Exception {
		XMLUtils.addContentElement(elePai, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(elePai, "IE", NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		String nome = null;
		if (homologacao) {
			nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		} else {
			nome = "DIVERSOS";
		}
	
		XMLUtils.addContentElement(elePai,"xNome", nome);
		
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai,"fone", telefone);
		}

		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);
		
		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"),empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo +" "+logradouro).trim());
		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}

		String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"),empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);
		XMLUtils.addContentElement(enderTag, "cMun", empresaVO.asInt("Cidade.CODMUNFIS"));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));
		XMLUtils.addContentElement(enderTag, "UF", empresaVO.asString("Cidade.UnidadeFederativa.UF"));
		String codigoFiscalPais = StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);
		String nomePais = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);
	}

	/**
	 * Recipient variant of addDadosCadastrais. A globalized CT-e whose taker is the sender gets
	 * the emitter's data. Otherwise the partner's data are written with the recipient rules, where
	 * only indicator 2 and the general case write IE, so a version-3 taker with indicator 9 gets
	 * no IE. The name is replaced in every homologation, and ISUF is added when the partner has a
	 * SUFRAMA code.
	 */
	private void addDadosCadastraisDest(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO,NFeUtils.InscricaoEstadual inscricao, boolean ehTomador) throws Exception {
	
		if (ehCTeGlobal() && ehTomadorRemetente()) {
			addDadosCadastraisGlobalizado(elePai, nomeTagEndereco);
		} else {
			if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
				XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
			} else {
				XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
			}
	
			if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && getIndIEToma(parceiroVO) == "2") {
				XMLUtils.addContentElement(elePai, "IE", "ISENTO");
			} else if ((!CTeUtils.ehCTeVersao3OuSuperior(versao) || !ehTomador || getIndIEToma(parceiroVO) == "1") && !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
				String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
				XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);
			} 
	
			String nome = null;
			if (homologacao) {
				nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			} else {
				nome = parceiroVO.asString("RAZAOSOCIAL");
			}
			XMLUtils.addContentElement(elePai,"xNome", nome);
	
			String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
			if (!StringUtils.isEmpty(telefone)) {
				XMLUtils.addContentElement(elePai,"fone", telefone);
			}
	
			String isuf = parceiroVO.asString("ComplementoParc.CODSUFRAMA");
			if (!StringUtils.isEmpty(isuf)) {
				XMLUtils.addContentElement(elePai,"ISUF",isuf);
			}
			
			Element enderTag = new Element(nomeTagEndereco);
			elePai.addContent(enderTag);
			
	
			String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
			String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"),parceiroVO.asString("Endereco.NOMEEND"));
			XMLUtils.addContentElement(enderTag, "xLgr", (tipo +" "+logradouro).trim());
			XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));
	
			String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
			if (!StringUtils.isEmpty(complemento)) {
				complemento = StringUtils.ltrim(complemento);
				XMLUtils.addContentElement(enderTag, "xCpl", complemento);
			}
			
			String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"),parceiroVO.asString("Bairro.NOMEBAI"));
			XMLUtils.addContentElement(enderTag, "xBairro", bairro);
			XMLUtils.addContentElement(enderTag, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
			String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
			XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());
			XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));
			XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			
			String codigoFiscalPais = StringUtils.stringZero(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4);
			XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);
			String nomePais = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
			XMLUtils.addContentElement(enderTag, "xPais", nomePais);
			
			String emailNFe = parceiroVO.asString("EMAILNFE");
			if (!StringUtils.isEmpty(emailNFe)) {
				int emailMaxLength = 60;
				if (emailNFe.length() <= emailMaxLength) {
					XMLUtils.addContentElement(elePai, "email", emailNFe);
				} else {
					// Procuraremos o primeiro "," ou ";" para extrair o primeiro email
					String emailPrincipal = emailNFe.replace(",",";");
					int indexPv = emailPrincipal.indexOf(";");
					if (indexPv > -1) {
						emailPrincipal = emailPrincipal.substring(0, indexPv);
					}
					emailPrincipal = emailPrincipal.trim();
					XMLUtils.addContentElement(elePai, "email", StringUtils.getNullAsEmpty(emailPrincipal));
				}
			}
		}
	}

	/**
	 * An individual whose indicator is 9. Such partners never get an IE tag from
	 * addDadosCadastrais or addDadosCadastraisDest.
	 */
	private boolean ehPessoaFisicaNaoContribuinte(DynamicVO vo) {
		return "F".equals(vo.asString("TIPPESSOA")) && getIndIEToma(vo) == "9";
	}

	/**
	 * Applies only before version 3. Service type 4 references the first previous document, and a
	 * complement CT-e references its original only when that original's STATUSNOTA is 'L'. Other
	 * cases add no refCTE.
	 */
	private void addCTeDeOrigem(Element ide) throws Exception	 {
		if (tipoOperacaoVO.asInt("TIPSERVCTE") == 4) {
			// Busca a chave do documento anterior referenciado
			ResultSet rsDocAnteior = null;
			try {
				queDocAnterior.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsDocAnteior = queDocAnterior.executeQuery();
				if (rsDocAnteior.next()) {
					XMLUtils.addContentElement(ide, "refCTE",rsDocAnteior.getString("CHAVEDANT"));
				}
			} finally {
				JdbcUtils.closeResultSet(rsDocAnteior);
			}
		} else if ("C".equals(tipoOperacaoVO.asString("TIPOCTE"))) {
			ResultSet rsNotaOrig = null;
			try {
				queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				// Buscar número único da nota de origem do CTe de Complemento
				rsNotaOrig = queryNOTAORIG.executeQuery();
				if (rsNotaOrig.next()) {
					BigDecimal numeroNotaOrigem = rsNotaOrig.getBigDecimal("NUNOTAORIG");
					// Montar chave da nota de origem (CTe original)
					queTGFCABOrigem.setNamedParameter("NUNOTA", numeroNotaOrigem);

					ResultSet rsTGFCabOrig = null;
					try {
						rsTGFCabOrig = queTGFCABOrigem.executeQuery();

						if (rsTGFCabOrig.next() && "L".equals(rsTGFCabOrig.getString("STATUSNOTA"))) {
							XMLUtils.addContentElement(ide, "refCTE", rsTGFCabOrig.getString("CHAVECTE"));
						}
					} finally {
						JdbcUtils.closeResultSet(rsTGFCabOrig);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsNotaOrig);
			}

		}

	}

	/**
	 *
	 * Geração do elemento Emitente da NF.
	 *
	 * @param infNfe
	 * @throws Exception
	 */
	private void addEmitenteTo(Element infNfe) throws Exception {
		// The emitter gets the company's CNPJ and IE, then IEST from version 3, then names that
		// are replaced in homologation and otherwise cleaned of special characters, then the
		// address.
		Element emit = new Element("emit");

		XMLUtils.addContentElement(emit, "CNPJ", empresaVO.asString("CGC"));
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"),
				NFeUtils.InscricaoEstadual.EMITENTE);
		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			addIEST(emit);
		}
		String razaoSocial = null;
		String nomeFantasia = null;
		if (homologacao) {
			razaoSocial = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			nomeFantasia = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL"));
			nomeFantasia = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("NOMEFANTASIA"));
		}

		XMLUtils.addContentElement(emit, "xNome", razaoSocial);
		XMLUtils.addContentElement(emit, "xFant", nomeFantasia);

		addEnderecoEmitente(emit);
		infNfe.addContent(emit);

	}

	/**
	 * When the ICMS 060 query returns any row, looks up the company's registrations in the route's
	 * destination UF and writes one of them as IEST. When none is found, IEST is left out.
	 */
	private void addIEST(Element emit) throws Exception {
		String iest = null;
		queTotIcms060TGFITE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rs = null;
		try {
			rs = queTotIcms060TGFITE.executeQuery();
			if( rs.next() ){
				DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
				int ufDestino = cidParcDestVO.asInt("UnidadeFederativa.CODUF");
				Collection<DynamicVO> inscricoesUF = dwfFacade
						.findByDynamicFinderAsVO(new FinderWrapper("InscricaoUnidadeFederativa", "this.CODUF = ? AND this.CODEMP = ?", new Object[] { ufDestino, empresaVO.asBigDecimalOrZero("CODEMP") }));
				// Only the first state registration found is used
				Iterator inscricoesIterator = inscricoesUF.iterator();
				if( inscricoesIterator.hasNext() ){
					DynamicVO inscricaoUF = (DynamicVO) inscricoesIterator.next();
					XMLUtils.addContentElement(emit, "IEST", inscricaoUF.asString("INSCRICAO"));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		if( iest != null ){
			XMLUtils.addContentElement(emit, "IEST", iest);
		}
	}

	/**
	 * Unlike party addresses, the emitter's phone goes inside enderEmit, after UF.
	 */
	private void addEnderecoEmitente(Element emit) throws Exception {
		Element enderEmit = new Element("enderEmit");

		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderEmit, "xLgr", (tipo + " " + logradouro).trim());
		XMLUtils.addContentElement(enderEmit, "nro", StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));
		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if( !StringUtils.isEmpty(complemento) ){
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderEmit, "xCpl", complemento);
		}
		String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"), empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderEmit, "xBairro", bairro);

		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
		XMLUtils.addContentElement(enderEmit, "cMun", cidadeVO.asInt("CODMUNFIS"));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("NOMECID"));
		XMLUtils.addContentElement(enderEmit, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderEmit, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));
		XMLUtils.addContentElement(enderEmit, "UF", cidadeVO.asString("UnidadeFederativa.UF"));

		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if( !StringUtils.isEmpty(telefone) ){
			XMLUtils.addContentElement(enderEmit, "fone", telefone);
		}
		emit.addContent(enderEmit);
	}

	/**
	 * Billing is written only when the note has at least one title. fat uses the note's number and
	 * value, with vDesc from DESCTERMACORD when positive and vLiq as the difference, so 1000.00
	 * minus 50.00 gives 950.00. Unless the parameter hides them, one dup follows per title,
	 * starting from the row already read.
	 */
	private void addDadosCobranca(Element infCte) throws Exception {
		// Obter os dados do título
		ResultSet rsetTitulosDaNota = null;
		try {
			this.queTitulosDaNota.setNamedParameter("CODEMP", this.empresaVO.asBigDecimal("CODEMP"));
			rsetTitulosDaNota = this.queTitulosDaNota.executeQuery();
			if( rsetTitulosDaNota.next() ){
				// Montar as tags de cobrança

				//Grupo Cobr
				Element cobranca = new Element("cobr");

				//Grupo Fat
				Element fatura = new Element("fat");
				XMLUtils.addContentElement(fatura, "nFat", rsetTGFCAB.getString("NUMNOTA"));
				XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));

				double vDesc = 0;
				vDesc += rsetTGFCAB.getDouble("DESCTERMACORD");
				if( vDesc > 0D ){
					XMLUtils.addContentElement(fatura, "vDesc", dfValor2_en.format(vDesc));
				}
				XMLUtils.addContentElement(fatura, "vLiq", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA") - vDesc));
				cobranca.addContent(fatura);

				//Grupo Dup
				if( !paramEscondeDetFatura ){
					int parcela = 0;
					do {
						Element duplicata = new Element("dup");
						// nDup is the note number padded to nine digits, a dash, and the
						// installment number padded to two. For note 1234, the second title gives
						// 000001234-02.
						XMLUtils.addContentElement(duplicata, "nDup", StringUtils.stringZero(Integer.valueOf(rsetTGFCAB.getInt("NUMNOTA")), 9).toString() + "-" + StringUtils.stringZero(Integer.valueOf(++parcela), 2));
						XMLUtils.addContentElement(duplicata, "dVenc", yyyyMMddHifenFormat.format(rsetTitulosDaNota.getTimestamp("DTVENC")));
						XMLUtils.addContentElement(duplicata, "vDup", dfValor2_en.format(rsetTitulosDaNota.getDouble("VLRDESDOB")));
						cobranca.addContent(duplicata);
					} while( rsetTitulosDaNota.next() );
				}
				infCte.addContent(cobranca);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTitulosDaNota);
		}
	}

	/**
	 * Keeps the calendar day of dt and takes the hour, minute and second from the current clock of
	 * the company UF; no offset is added. Example: day D with the UF clock at 14:05:09 gives D's
	 * date followed by T14:05:09.
	 */
	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
		Timestamp hr = new Timestamp(NfeTimeZone.getInstance().getTimeByUf("cte_" + uf));

		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());
		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));

		return yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis()));
	}

	/**
	 * Splits the parameter on commas and keeps only the tokens that parse as numbers. For example,
	 * 101, 102,abc gives [101, 102].
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		List<BigDecimal> result = new ArrayList();
		String[] nats = this.paramNATTITNAONOT.split(",");
		for( String nat : nats ) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/**
	 * Builds the DIFAL group for operation types with CALCDIFALPART 'S' and service type 0, using
	 * the first partition row. Values are sent when the destination DIFAL or FCP is positive.
	 * Otherwise, an interstate operation whose taker has indicator 9 gets the same tags, all 0.00,
	 * and any other case adds nothing. pICMSInterPart appears only while a configured start date
	 * is still ahead.
	 */
	private void addIcmsDifalPartilhado(Element imp) throws Exception {
		if( "S".equals(this.tipoOperacaoVO.asString("CALCDIFALPART")) && this.tipoOperacaoVO.asInt("TIPSERVCTE") == 0 ){
			this.queIcmsPartilha.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			ResultSet rsIcmsPartilha = null;
			try {
				rsIcmsPartilha = this.queIcmsPartilha.executeQuery();
				if( rsIcmsPartilha.next() ){
					boolean ultimaVersaoNT = (this.paramDtInicioUltimaNT == null) || (this.paramDtInicioUltimaNT.getTime() < System.currentTimeMillis());
					Element icmsUfFim = new Element("ICMSUFFim");
					if( (rsIcmsPartilha.getDouble("VLRDIFALDEST") > 0D) || (rsIcmsPartilha.getDouble("VLRFCP") > 0D) ){
						XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("BASE")));
						XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCFCP")));
						XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQINTDEST")));
						XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQUOTA")));
						if( !ultimaVersaoNT ){
							XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCPARTDIFAL")));
						}
						XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRFCP")));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALDEST")));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALREM")));
						imp.addContent(icmsUfFim);
					} else if( ehOperacaoInterEstadual() && "9".equals(getIndIEToma(this.parceiroVO)) ){
						XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(0L));
						if( !ultimaVersaoNT ){
							XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(0L));
						}
						XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(0L));
						imp.addContent(icmsUfFim);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsIcmsPartilha);
			}
		}
	}

	/**
	 * Foreign means the city's country differs from the configured Brazil code. A zero code
	 * disables the test.
	 */
	public boolean ehParceiroEstrangeiro(DynamicVO vo) {
		return (this.paramCODPAISBRASIL != 0) && (vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != this.paramCODPAISBRASIL);
	}

	/**
	 * Substring test: with the list SP,RJ, a partner in RJ is refused and one in MG is allowed.
	 */
	private boolean ufPermiteTomadorContribuinteIsento(DynamicVO parceiroVO) {
		String sigla = parceiroVO.asString("Cidade.UnidadeFederativa.UF");
		return this.paramUfsNaoAceitamTomadorContribuinteIsento.indexOf(sigla) == -1;
	}

	/**
	 * A null or empty IE counts as exempt, as do ISENTO and ISENTA in any letter case.
	 */
	private boolean ehInscEstadualIsenta(String inscricao) {
		boolean ehInscEstadualIsenta = false;
		if( StringUtils.isNotEmpty(inscricao) ){
			if( ("ISENTO".equals(inscricao.toUpperCase())) || ("ISENTA".equals(inscricao.toUpperCase())) ){
				ehInscEstadualIsenta = true;
			}
		} else {
			ehInscEstadualIsenta = true;
		}
		return ehInscEstadualIsenta;
	}

	/**
	 * Null codes count as zero on both sides, so two missing codes compare equal.
	 */
	private boolean ehTomadorRemetente() throws SQLException {
		return BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARCREMETENTE")).compareTo(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARC"))) == 0;
	}

	private boolean ehTomadorDestinatario() throws SQLException {
		return BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARCDEST")).compareTo(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARC"))) == 0;
	}

	/**
	 * Globalized CT-e flag on the header, which switches sender or recipient data to the
	 * emitter's.
	 */
	private boolean ehCTeGlobal() throws SQLException {
		return "S".equals(this.rsetTGFCAB.getString("CTEGLOBAL"));
	}

	/**
	 * Builds the GTV event from the note entity and its GTV record, without carregaNota and
	 * without the shared per-note state. Every info record appends its fields, species, sender,
	 * recipient, vehicle and RNTRC to the single infGTV element, so several records share that one
	 * element.
	 */
	public Element gerarXmlGTV(BigDecimal nuNota, ChaveNFe chaveCTe) throws Exception {
		DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO empVO = notaVO.asDymamicVO("Empresa");
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		DynamicVO gtvVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("GuiaTransporteValores", new Object[] { nuNota });

		Element gtv = new Element("evGTV");
		XMLUtils.addContentElement(gtv, "descEvento", gtvVO.asString("DESCEVENTO"));

		Element infGtv = new Element("infGTV");
		gtv.addContent(infGtv);

		Collection infoGTV = gtvVO.asCollection("InformacoesGTV");

		for( Iterator iterator = infoGTV.iterator(); iterator.hasNext(); ) {
			DynamicVO infGtvVO = (DynamicVO) iterator.next();
			XMLUtils.addContentElement(infGtv, "nDoc", infGtvVO.asString("NUMINFGTV"));
			XMLUtils.addContentElement(infGtv, "id", infGtvVO.asString("IDINFGTV"));
			XMLUtils.addContentElement(infGtv, "serie", infGtvVO.asString("SERINFGTV"));
			XMLUtils.addContentElement(infGtv, "subserie", infGtvVO.asString("SUBSERINFGTV"));
			XMLUtils.addContentElement(infGtv, "dEmi", notaVO.asTimestamp("DTNEG"));
			XMLUtils.addContentElement(infGtv, "nDV", infGtvVO.asInt("DIGVERINFGTV"));
			XMLUtils.addContentElement(infGtv, "qCarga", infGtvVO.asBigDecimal("CARGAINFGTV"));
			Collection especiesGTV = infGtvVO.asCollection("EspeciesGTV");

			if( especiesGTV != null ){
				for( Iterator iteratorEspec = especiesGTV.iterator(); iteratorEspec.hasNext(); ) {
					DynamicVO especGtvVO = (DynamicVO) iteratorEspec.next();
					Element infEspecie = new Element("infEspecie");
					infGtv.addContent(infEspecie);
					XMLUtils.addContentElement(infEspecie, "tpEspecie", especGtvVO.asInt("NUMINFGTV"));
					XMLUtils.addContentElement(infEspecie, "vEspecie", especGtvVO.asBigDecimalOrZero("NUMINFGTV"));
				}
			}

			Element rem = new Element("rem");
			infGtv.addContent(rem);
			XMLUtils.addContentElement(rem, "CNPJ", empVO.asString("CGC"));
			XMLUtils.addContentElement(rem, "CPF", empVO.asString("CGC"));
			XMLUtils.addContentElement(rem, "IE", empVO.asString("INSCESTAD"));
			XMLUtils.addContentElement(rem, "UF", empVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(rem, "xNome", empVO.asString("RAZAOSOCIAL"));

			Element dest = new Element("dest");
			infGtv.addContent(dest);
			XMLUtils.addContentElement(dest, "CNPJ", parcVO.asString("CGC"));
			XMLUtils.addContentElement(dest, "CPF", parcVO.asString("CGC"));
			XMLUtils.addContentElement(dest, "IE", parcVO.asString("INSCESTAD"));
			XMLUtils.addContentElement(dest, "UF", parcVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(dest, "xNome", parcVO.asString("RAZAOSOCIAL"));

			DynamicVO veiculoVO = infGtvVO.asDymamicVO("Veiculo");
			if( veiculoVO != null ){
				XMLUtils.addContentElement(infGtv, "placa", veiculoVO.asString("PLACA"));
				XMLUtils.addContentElement(infGtv, "UF", veiculoVO.asString("Cidade.UnidadeFederativa.UF"));
			}

			XMLUtils.addContentElement(infGtv, "RNTRC", empVO.asString("RNTRC"));
		}
		return gtv;
	}

	/**
	 * Average tax percentages for the transparency text. All of them start at 0, which is what
	 * getPercCargaMediaTrib returns when no row exists.
	 */
	class PercCargaMediaTrib {
		private double perCargaMediaTribNacional;
		private double perCargaMediaTribFederal;
		private double perCargaMediaTribMunicipal;

		public double getPerCargaMediaTribNacional() {
			return perCargaMediaTribNacional;
		}

		public void setPerCargaMediaTribNacional(double perCargaMediaTribNacional) {
			this.perCargaMediaTribNacional = perCargaMediaTribNacional;
		}

		public double getPerCargaMediaTribFederal() {
			return perCargaMediaTribFederal;
		}

		public void setPerCargaMediaTribFederal(double perCargaMediaTribFederal) {
			this.perCargaMediaTribFederal = perCargaMediaTribFederal;
		}

		public double getPerCargaMediaTribMunicipal() {
			return perCargaMediaTribMunicipal;
		}

		public void setPerCargaMediaTribMunicipal(double perCargaMediaTribMunicipal) {
			this.perCargaMediaTribMunicipal = perCargaMediaTribMunicipal;
		}
	}

	private interface TipoColetaEntrega {
		public static final String COLETA = "C";
		public static final String ENTREGA = "E";
	}
}
