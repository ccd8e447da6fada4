/*
 * Builds the CT-e and CT-e OS XML trees (JDOM elements) for one stored note, plus the EPEC and GTV
 * event bodies, from a header row, entity value objects and a set of reusable native queries.
 * getInstance reads the system parameters, then opens one JDBC session and prepares every query on
 * it; releaseResources closes that session. For each note, gerarXmlNota calls carregaNota to
 * position rsetTGFCAB and load the company, operation-type and partner objects, and then addInfCTe
 * builds each child group in turn. Almost every add* method reads those shared fields rather than
 * taking arguments, so carregaNota must run first. Per-note state also lives in fields, so one
 * instance serves one generation at a time.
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
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.XMLUtils;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.jdom.Element;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.Iterator;

/**
 * Holds per-note state in instance fields (header cursor, value objects, version, mode flags) that
 * the builder methods share. Each public generation method therefore overwrites what the previous
 * note left, and methods called out of order read stale or null data.
 */
public class GeradorXmlCTe {

	private static final int MAX_LEN_NOME_COMPONENTE = 15;
	private static final String SPACE_1 = " ";
	private static final String PESSOA_FISICA   = "F";
	private static final String VERSAO_CTE 		= "2.00";
	private static final int PARCEIROS 		= 1;
	private static final int REMETENTE 		= 2;
	private static final int DESTINATARIO 	= 3;
	private static final int TODOS			= 4;
	private static final int MAX_LEN_EMAIL 	= 60;
	/**
	 * Two symbol sets give the same patterns different separators. The en-US symbols use a decimal
	 * point and back every amount written into XML tags. The pt-BR symbols use a decimal comma and
	 * are used only for the human-readable tax text.
	 */
	private static final Locale BRAZIL = new Locale("pt","BR");
	private static final Locale ENGLISH = new Locale("en","US");
	private static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
	private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);


	/**
	 * These date formats are per-instance fields, not static, because SimpleDateFormat keeps
	 * mutable internal state while it formats. The T-pattern formats without a zone; callers
	 * append the UF offset string themselves when the version requires it.
	 */
	protected final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	protected final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	protected final DateFormat HHmmssFormat = new SimpleDateFormat("HH:mm:ss");
	private static final DecimalFormat dfValor0_en = new DecimalFormat("###########.####",DS_POINT);
	private static final DecimalFormat dfValor1_en = new DecimalFormat("#0",DS_POINT);
	/**
	 * Used for nearly every monetary tag: two fixed decimals with a point. For example, 1234.5
	 * gives "1234.50". DecimalFormat rounds HALF_EVEN by default, so an exact 0.125 gives "0.12",
	 * not "0.13".
	 */
	protected static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	/**
	 * Same two-decimal pattern with a comma separator, used only inside the infAdFisco sentence.
	 * For example, 154.5 gives "154,50".
	 */
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00",DS_COMMA);
	private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000",DS_POINT);
	/**
	 * Four fixed decimals with a point, used for qCarga. For example, 12.5 gives "12.5000".
	 */
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000",DS_POINT);
	private static final DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000",DS_COMMA);
	private static final DecimalFormat dfValor10_en = new DecimalFormat("#0.##########",DS_POINT);

	private static final String CNPJ_HOMOLOGACAO = "99999999000191";
	private static final String RAZ_SOCIAL_HOMOLOGACAO = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	private static final String RAZ_SOCIAL_HOMOLOGACAO_V4 = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	private static final String DIVERSOS = "DIVERSOS";

	private static final Pattern REGEX_VALIDA_NCM = Pattern.compile("[0-9]{2}|[0][1-9][0-9]{6}|[1-9][0-9]{7}");
	/**
	 * Accepts three uppercase letters followed by four digits that are not all zero. The
	 * alternatives cover a first non-zero digit, one, two or three leading zeros. So "ABC0012"
	 * matches through the 00[1-9]\d branch, while "ABC0000" and a lowercase "abc1234" are
	 * rejected.
	 */
	private static final Pattern REGEX_VALIDA_PLACA = Pattern.compile("[A-Z]{3}(([1-9]\\d{3})|(0[1-9]\\d{2})|(00[1-9]\\d)|(000[1-9]))");
	/**
	 * Accepts "0" or an integer of one to six digits with no leading zero, so the range is
	 * 0..999999. A negative number such as -5 prints as "-5" and fails, as does "1000000" (seven
	 * digits).
	 */
	private static final Pattern REGEX_KG = Pattern.compile("0|[1-9]{1}[0-9]{0,5}");
	/**
	 * Same rule as REGEX_KG but limited to three digits, which allows 0..999 for the cubic-metre
	 * capacity.
	 */
	private static final Pattern REGEX_M3 = Pattern.compile("0|[1-9]{1}[0-9]{0,2}");
	private static final int SVC_RS = 7;
	private static final int SVC_SP = 8;

	private static final String COD_IBGE_RS = "43";
	private static final String COD_IBGE_SP = "35";

	private static final int TRANSPORTE_VALORES = 7;
	private static final int TRANSPORTE_PESSOAS = 6;
	private static final String RODOVIARIO = "1";
	private static final int CTE_OS = 67;

	// Data de vigencia da Nota Tecnica 002/2018
	private static final Timestamp DATA_NT_02_2018_CTE = TimeUtils.buildData(15, 9, 2018);

	/**
	 * Configuration read once in inicializaParametros and reused for every note this instance
	 * generates. A parameter change made afterwards is not seen until a new instance is built
	 * through getInstance.
	 */
	private int paramCODTABPMC;
	private int paramORDITENS;
	private boolean paramEscondeDetFatura;
	protected String paramVersaoSistema;
	private String paramNATTITNAONOT;
	private int paramTIPTITGNREST;
	private int paramTIPTITGNRECTE;
	private String paramLEI12741FONTE;
	private int paramCODPAISBRASIL;
	/**
	 * Comma- or otherwise-separated UF list searched with indexOf in adicionaTagvICMSDesonECBenef.
	 * Any UF whose code appears as a substring gets an 8-character cBenef instead of 10.
	 */
	private String  paramUfPer8CTagCBene;
	/**
	 * Searched with indexOf in ufPermiteTomadorContribuinteIsento. A UF found in this text makes
	 * an exempt tomador count as indIEToma "9" instead of "2".
	 */
	private String paramUfsNaoAceitamTomadorContribuinteIsento;
	// PARAMETROS
	private String paramUfNaoAceitamCTeSeparado;
	/**
	 * Set in carregaNota for each note from a UF-specific parameter with a default. A null value
	 * is treated as "already in force" both in gerarXmlNota and in addIcmsDifalPartilhado.
	 */
	private Timestamp paramDtInicioUltimaNT;
	protected boolean paramNPreIEVazEst;
	protected boolean paramAddTagxEmiCompl;

	/**
	 * Decided in gerarXmlNota from the company's technical-note configuration. The two NT flags
	 * below are set only by utilizaNovaConfigNtCTe, and either of them turns on vICMSDeson and
	 * cBenef in the ICMS groups.
	 */
	protected boolean utilizaUltimaVersaoNT = false;
	private boolean utilizaNtCTe2024001v100 = false;
	private boolean utilizaNtCTe2024002v104 = false;

	/**
	 * Statements prepared in inicializaQueries on the single session. setReuseStatements keeps
	 * each statement for reuse, so callers only rebind named parameters (usually NUNOTA) before
	 * executeQuery, and close the ResultSet themselves.
	 */
	protected NativeSql queTGFCAB;
	protected NativeSql queTGFDIN;
	protected NativeSql queTGFECF;
	protected NativeSql queTGFITE;
	protected NativeSql queOBSITE;
	private NativeSql queCFOP;
	protected NativeSql queTotIcmsTGFITE;
	private NativeSql queTotIcms060TGFITE;
	// Cache de querys
	protected NativeSql queTGFNCT;
	private NativeSql queTGFUTR;
	private NativeSql queTGFIGTVE;
	private NativeSql queTGFCGTVE;
	private NativeSql queTGFUCA;
	protected NativeSql queTGFDANT;
	private NativeSql queTGFSEG;
	private NativeSql queTotalTGFNCT;
	private NativeSql queTGFUNM;
	private NativeSql queTGFUNM_CTEOS;
	private NativeSql queTGFITE_PA;
	// QUERYS PADROES
	private NativeSql queryNOTAORIG;
	protected NativeSql queryCTeORIG;
	private NativeSql queryNFeAnulacaoORIG;
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;
	private NativeSql queTGFCABOrigem;
	protected NativeSql queTGFIDI;
	protected NativeSql queTGFIAD;
	protected NativeSql queTGFIII;
	protected NativeSql queTGASAF;
	private NativeSql queTitulosDaNota;
	private NativeSql queTemTGFIDI;
	private NativeSql queTemTGFIII;
	private NativeSql queTGFTAB;
	protected NativeSql queContingenciaNota;
	private NativeSql quePedidoItem;
	protected NativeSql queSafra;
	private NativeSql queTGFPCO;
	private NativeSql queTGFPIM;
	private NativeSql queGrandesCargas;
	private NativeSql queTGFDGC;
	private NativeSql queTGFNCE;
	private NativeSql queComponentesVlrPrestacao;
	private NativeSql queTotComponentesVlrPrestacao;
	private NativeSql queMultiplosComponentesVlrPrestacao;

	private NativeSql queTotTGFIII;
	private NativeSql queTotTGFIDI;
	private NativeSql queTGFMOT;
	private NativeSql queIcmsPartilha;
	private NativeSql queTGFIMN;
	private NativeSql queValePedagio;
	private NativeSql queLacre;
	private NativeSql quePercCargaMedTrib;
	protected NativeSql queVReceber;
	private NativeSql queDocAnterior;
	private NativeSql queContainer;
	private NativeSql queQtdContainer;
	protected NativeSql queCredConvICMS;

	/**
	 * Untouched copies of the item and DIN SQL taken at load time. atualizaQueTGFITE restores from
	 * them before uncommenting sections for the current note; without them, the sections enabled
	 * for one note would stay enabled for the next.
	 */
	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;

    /**
     * Header row of the note being generated, positioned on its single row by carregaNota. It is
     * read by nearly every builder method and closed in the finally block of gerarXmlNota.
     */
    protected ResultSet rsetTGFCAB;
	protected ResultSet rsetTGFITE;
	protected DynamicVO tipoOperacaoVO;
	protected DynamicVO parceiroVO;
	protected DynamicVO empresaVO;
	/**
	 * Built once per instance by iniciaUnidadesAlternativasTributacao, keyed by CODPROD. If two
	 * rows share a product, HashMap.put keeps only the last one read.
	 */
	private Map<BigDecimal,DynamicVO> cacheUnidadesAlternativasTributacao;
	/**
	 * Price-table number keyed by the exact DTNEG timestamp. Notes negotiated at the same instant
	 * share an entry, and a lookup that finds nothing stores nothing.
	 */
	private Map<Timestamp,BigDecimal> cacheTabelaMedicamentos;

	protected EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	/**
	 * homologacao is true only when the company's TPAMBCTE is "2". versao is the company's
	 * configured CT-e version number (compared with 300, for example), and it drives most tag-name
	 * and group choices.
	 */
	protected boolean homologacao;
	private boolean agruparProdutosNfe;
	private int tipoImpItensNota;
	protected int versao;
	// VARIAVEIS LOCAIS
	protected String ufVersao4;

	/**
	 * True when ComercialUtils classifies the operation as CT-e OS. carregaNota sets it, and it
	 * switches the root tag, the group order in addInfCTe and many tag names.
	 */
	private boolean ehCTeOS;
	/**
	 * Filled by buildTotTributacao before the XML is built. It is read by addVTotTrib,
	 * addValorReceber and addTotalPrestacaoServico, so the total taxes can be added to vTPrest and
	 * vRec.
	 */
	protected TotTributacao totTributacao = new TotTributacao();

	/**
	 * The order matters. The facade must exist before inicializaParametros, because the HAUNI
	 * check uses it. The parameters must be loaded before inicializaQueries, because queTGFTAB
	 * binds paramCODTABPMC as CODTAB when it is prepared.
	 */
	public static GeradorXmlCTe getInstance() throws Exception 
	{
		GeradorXmlCTe gxmlCTe = new GeradorXmlCTe();
		gxmlCTe.dwfFacade = EntityFacadeFactory.getDWFFacade();
		gxmlCTe.inicializaParametros();
		gxmlCTe.inicializaQueries();		
		return gxmlCTe;
	}

	/**
	 * Package-private so that other code obtains instances through getInstance, which sets the
	 * facade and prepares the queries. The price-table cache is the only state created here.
	 */
	GeradorXmlCTe() {
		cacheTabelaMedicamentos = new HashMap<Timestamp,BigDecimal>();
	}

	protected void inicializaParametros() throws Exception 
	{
		// An empty or missing version parameter falls back to "1.0". The value then passes through
		// ComercialNFEUtils.modificaStrVersao and is written as verProc in ide.
		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");

		if(StringUtils.isEmpty(paramVersaoSistema)) {
			paramVersaoSistema = "1.0";
		}

		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		paramCODTABPMC = ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
		paramORDITENS = ( (BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		paramUfPer8CTagCBene = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("com.ufs.permite.8caracteres.tag.cBenef"));

		// Any ordering code outside 0..9 becomes 0. For example, 12 gives 0, so atualizaQueTGFITE
		// always reaches one of its explicit cases.
		if (paramORDITENS < 0 || paramORDITENS > 9) {
			paramORDITENS = 0;
		}

		paramEscondeDetFatura = (Boolean) MGECoreParameter.getParameter("com.nfe.esconde.detalhes.fatura");
		paramNATTITNAONOT = (String) MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota");
		paramTIPTITGNREST = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.st");
		paramTIPTITGNRECTE = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.cte");
		paramLEI12741FONTE = (String) MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media");
		paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
		paramUfsNaoAceitamTomadorContribuinteIsento = (String) MGECoreParameter.getParameter("ufs.nao.aceitam.tomador.contribuinte.isento");
		paramUfNaoAceitamCTeSeparado = (String) MGECoreParameter.getParameter("com.estados.valida.cte.separado");
		paramNPreIEVazEst = MGECoreParameter.getParameterAsBoolean("com.nao.preenc.ie.vazio.parc.estrangeiro.cte");
		paramAddTagxEmiCompl = MGECoreParameter.getParameterAsBoolean("com.cte.add.tag.xemi.compl");

		// Verificando se o parametro HAUNI esta ligado; caso esteja, a geracao e interrompida com erro
		try {
			// Looks up the system parameter row with key ("HAUNI", 0). If it exists and its LOGICO
			// flag is on, construction fails with CORE_E04239. Only FinderException is swallowed;
			// any other error from the lookup propagates out of getInstance.
			DynamicVO paramHauniVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "HAUNI", BigDecimal.ZERO });

			if(paramHauniVO.asBoolean("LOGICO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04239", new Exception("Sistema não preparado para o parametro 'HAUNI' ligado."));
			}
		} catch (FinderException e) {// parametro HAUNI inexistente: segue sem validar
		}
	}

	/**
	 * Carries the approximate tax total and the infAdFisco text from buildTotTributacao to the
	 * later builders. The StringBuilder stays null unless the transparency rule applied, and
	 * addVTotTrib checks the same rule before reading it, so it never reads the null.
	 */
	class TotTributacao {
		private double vlrTotTrib;
		private StringBuilder stbInfAdFisco;

		/**
		 * @return the vlrTotTrib
		 */
		public double getVlrTotTrib() {
			return vlrTotTrib;
		}

		/**
		 * @param vlrTotTrib the vlrTotTrib to set
		 */
		public void setVlrTotTrib(double vlrTotTrib) {
			this.vlrTotTrib = vlrTotTrib;
		}

		/**
		 * @return the stbInfAdFisco
		 */
		public StringBuilder getStbInfAdFisco() {
			return stbInfAdFisco;
		}

		/**
		 * @param stbInfAdFisco the stbInfAdFisco to set
		 */
		public void setStbInfAdFisco(StringBuilder stbInfAdFisco) {
			this.stbInfAdFisco = stbInfAdFisco;
		}
	}

    /**
     * Opens the JDBC session that every query of this instance shares; releaseResources closes it.
     * File-based SQL is loaded from classpath resources relative to this class, and the rest is
     * assembled inline. Because all statements share one session, queries run one after another on
     * the same connection.
     */
    protected void inicializaQueries() throws Exception {
        jdbc = dwfFacade.getJdbcWrapper();
        jdbc.openSession();

        //Consulta de Header
        queTGFCAB = new NativeSql(jdbc);
        queTGFCAB.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
        queTGFCAB.setReuseStatements(true);

        queTGFITE = new NativeSql(jdbc);
        queTGFITE.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFITE.sql");
        queTGFITE.setReuseStatements(true);
        // Keeps the text just loaded, before any per-note comment removal, so it can be restored
        // later.
        sqlQueTGFITE = new StringBuffer();
        sqlQueTGFITE.append(queTGFITE.getSqlBuf());

        queTGFECF = new NativeSql(jdbc);
        queTGFECF.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFECF.sql");
        queTGFECF.setReuseStatements(true);

        queTGFDIN = new NativeSql(jdbc);
        queTGFDIN.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFDIN.sql");
        queTGFDIN.setReuseStatements(true);
        sqlQueTGFDIN = new StringBuffer();
        sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());

        queTGFITE_PA = new NativeSql(jdbc);
        queTGFITE_PA.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFITE_PA.sql");
        queTGFITE_PA.setReuseStatements(true);

        // Returns the origin notes linked to :NUNOTA through TGFVAR, excluding self-links. Callers
        // read only the first row.
        queryNOTAORIG = new NativeSql(jdbc);
        queryNOTAORIG.appendSql(" SELECT VAR.NUNOTAORIG");
        queryNOTAORIG.appendSql(" FROM TGFVAR VAR ");
        queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
        queryNOTAORIG.appendSql(" 		VAR.NUNOTA <> VAR.NUNOTAORIG");
        queryNOTAORIG.setReuseStatements(true);

        // Narrows the origin lookup to origins with TIPMOV 'V' that already have a CT-e key and
        // whose operation type has CTE 'N' or 'E'. The join on DHALTER = DHTIPOPER ties each
        // origin to the operation-type version it was stored with.
        queryCTeORIG = new NativeSql(jdbc);
        queryCTeORIG.appendSql(" SELECT VAR.NUNOTAORIG");
        queryCTeORIG.appendSql(" FROM TGFVAR VAR ");
        queryCTeORIG.appendSql(" INNER JOIN TGFCAB CTEO ON (CTEO.NUNOTA = VAR.NUNOTAORIG) ");
        queryCTeORIG.appendSql(" INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = CTEO.CODTIPOPER AND TPO.DHALTER = CTEO.DHTIPOPER) ");
        queryCTeORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
        queryCTeORIG.appendSql(" 		VAR.NUNOTA <> VAR.NUNOTAORIG AND");
        queryCTeORIG.appendSql(" 		CTEO.TIPMOV = 'V' AND");
        queryCTeORIG.appendSql(" 		CTEO.CHAVECTE IS NOT NULL AND ");
        queryCTeORIG.appendSql(" 		(TPO.CTE = 'N' OR");
        queryCTeORIG.appendSql(" 		TPO.CTE = 'E')");
        queryCTeORIG.setReuseStatements(true);

        //Obter CHAVENFe da NFe que originou este CTe de Substituicao
        queryNFeAnulacaoORIG = new NativeSql(jdbc);
        queryNFeAnulacaoORIG.appendSql(" SELECT NFEO.CHAVENFE ");
        queryNFeAnulacaoORIG.appendSql(" FROM TGFVAR VAR ");
        queryNFeAnulacaoORIG.appendSql(" INNER JOIN TGFCAB NFEO ON (NFEO.NUNOTA = VAR.NUNOTAORIG) ");
        queryNFeAnulacaoORIG.appendSql(" INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = NFEO.CODTIPOPER AND TPO.DHALTER = NFEO.DHTIPOPER) ");
        // Besides the substitute note, the query excludes the substituted CT-e itself and keeps
        // only origins with TIPMOV 'C', an NF-e key and TOP NFE 'T'.
        queryNFeAnulacaoORIG.appendSql(" WHERE VAR.NUNOTA = :CTE_SUBSTITUTO AND");
        queryNFeAnulacaoORIG.appendSql(" 		VAR.NUNOTA <> VAR.NUNOTAORIG AND");
        queryNFeAnulacaoORIG.appendSql(" 		VAR.NUNOTAORIG <> :CTE_SUBSTITUIDO AND");
        queryNFeAnulacaoORIG.appendSql(" 		NFEO.TIPMOV = 'C' AND");
        queryNFeAnulacaoORIG.appendSql(" 		NFEO.CHAVENFE IS NOT NULL AND ");
        queryNFeAnulacaoORIG.appendSql(" 		TPO.NFE = 'T'");
        queryNFeAnulacaoORIG.setReuseStatements(true);

        queTGFLOT = new NativeSql(jdbc);
        queTGFLOT.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFLOT.sql");
        queTGFLOT.setReuseStatements(true);

        queTGFEST = new NativeSql(jdbc);
        queTGFEST.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFEST.sql");
        queTGFEST.setReuseStatements(true);

        queTGFCABOrigem = new NativeSql(jdbc);
        // Reuses the header SQL under a separate statement, so origin notes can be read without
        // moving the rsetTGFCAB cursor of the note being generated.
        queTGFCABOrigem.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
        queTGFCABOrigem.setReuseStatements(true);

        queDocAnterior = new NativeSql(jdbc);
        queDocAnterior.loadSql(getClass(), "sql/GeradorXmlCTe_queDocAnteriorRef.sql");
        queDocAnterior.setReuseStatements(true);

        queTGFIDI = new NativeSql(jdbc);
        queTGFIDI.setReuseStatements(true);
        queTGFIDI.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIDI.sql");

        queTGFIAD = new NativeSql(jdbc);
        queTGFIAD.setReuseStatements(true);
        queTGFIAD.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIAD.sql");

        queTGFIII = new NativeSql(jdbc);
        queTGFIII.setReuseStatements(true);
        queTGFIII.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFIII.sql");

        queTGASAF = new NativeSql(jdbc);
        queTGASAF.setReuseStatements(true);
        queTGASAF.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGASAF.sql");

        queTemTGFIDI = new NativeSql(jdbc);
        queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
        queTemTGFIDI.setReuseStatements(true);

        queTemTGFIII = new NativeSql(jdbc);
        queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
        queTemTGFIII.setReuseStatements(true);

        queTotTGFIII = new NativeSql(jdbc);
        queTotTGFIII.appendSql("SELECT SUM(VLRDESPADUA) AS VLRDESPADUA");
        queTotTGFIII.appendSql(" FROM TGFIII");
        queTotTGFIII.appendSql(" WHERE NUNOTA = :NUNOTA");
        // Binding SEQUENCIA to 0 makes the first disjunct true, so the sum covers every item of
        // the note. Any other value restricts it to that one item.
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
        queContingenciaNota.loadSql(getClass(), "sql/GeradorXmlCTe_queContingenciaNota.sql");
        queContingenciaNota.setReuseStatements(true);

        quePedidoItem = new NativeSql(jdbc);
        quePedidoItem.loadSql(getClass(), "sql/GeradorXmlNFe2_quePedidoItem.sql");
        quePedidoItem.setReuseStatements(true);

        queTGFTAB = new NativeSql(jdbc);
        queTGFTAB.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFTAB.sql");
        queTGFTAB.setReuseStatements(true);
        // CODTAB is bound once here; only DTVIGOR changes per note in carregarTGFTAB.
        queTGFTAB.setNamedParameter("CODTAB", paramCODTABPMC);

        queSafra = new NativeSql(jdbc);
        queSafra.loadSql(getClass(), "sql/GeradorXmlNFe2_queSafra.sql");
        queSafra.setReuseStatements(true);

        queTGFPCO = new NativeSql(jdbc);
        queTGFPCO.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFPCO.sql");
        queTGFPCO.setReuseStatements(true);

        queTGFPIM = new NativeSql(jdbc);
        queTGFPIM.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFPIM.sql");
        queTGFPIM.setReuseStatements(true);

        queGrandesCargas = new NativeSql(jdbc);
        queGrandesCargas.loadSql(getClass(), "sql/GeradorXmlNFe2_queGrandeCarga.sql");
        queGrandesCargas.setReuseStatements(true);

        queTGFDGC = new NativeSql(jdbc);
        queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
        queTGFDGC.setReuseStatements(true);

        queTGFNCE = new NativeSql(jdbc);
        queTGFNCE.appendSql("SELECT * FROM TGFNCE WHERE NUNOTA = :NUNOTA");
        queTGFNCE.setReuseStatements(true);

        queComponentesVlrPrestacao = new NativeSql(jdbc);
        queComponentesVlrPrestacao.loadSql(getClass(), "sql/GeradorXmlCTe2_queTGFCSV.sql");
        queComponentesVlrPrestacao.setReuseStatements(true);

        queTotComponentesVlrPrestacao = new NativeSql(jdbc);
        queTotComponentesVlrPrestacao.loadSql(getClass(), "sql/GeradorXmlCTe2_queTotCSV.sql");
        queTotComponentesVlrPrestacao.setReuseStatements(true);

        queMultiplosComponentesVlrPrestacao = new NativeSql(jdbc);
        queMultiplosComponentesVlrPrestacao.loadSql(getClass(), "sql/GeradorXmlCTe2_queTGFMCSV.sql");
        queMultiplosComponentesVlrPrestacao.setReuseStatements(true);

        queTotIcmsTGFITE = new NativeSql(jdbc);
        queTotIcmsTGFITE.loadSql(getClass(), "sql/GeradorXmlCTe2_queICMS.sql");
        queTotIcmsTGFITE.setReuseStatements(true);

        queTotIcms060TGFITE = new NativeSql(jdbc);
        queTotIcms060TGFITE.loadSql(getClass(), "sql/GeradorXmlCTe2_queICMS_060.sql");
        queTotIcms060TGFITE.setReuseStatements(true);

        queTGFNCT = new NativeSql(jdbc);
        // Joins the header only to add DTPREVENT to each transported-document row; addInfNF reads
        // that date.
        queTGFNCT.appendSql("SELECT NCT.*, CAB.DTPREVENT FROM TGFNCT NCT, TGFCAB CAB WHERE CAB.NUNOTA = NCT.NUNOTA AND NCT.NUNOTA = :NUNOTA");
        queTGFNCT.setReuseStatements(true);

        queTGFUTR = new NativeSql(jdbc);
        queTGFUTR.appendSql("SELECT UTR.TPUNIDTRANSP, UTR.IDUNIDTRANSP, UTR.NLACRE FROM TGFUTR UTR, TGFCAB CAB WHERE CAB.NUNOTA = UTR.NUNOTA AND UTR.NUNOTA = :NUNOTA");
        queTGFUTR.setReuseStatements(true);

        queTGFUCA = new NativeSql(jdbc);
        queTGFUCA.appendSql("SELECT UCA.TPUNIDCARGA, UCA.IDUNIDCARGA, UCA.NLACRE, UCA.QTDRAT FROM TGFUCA UCA, TGFCAB CAB, TGFUTR UTR WHERE CAB.NUNOTA = UCA.NUNOTA AND UTR.NUNOTA = UCA.NUNOTA AND UCA.IDUTR = UTR.IDUTR AND UCA.NUNOTA = :NUNOTA");
        queTGFUCA.setReuseStatements(true);

        queTotalTGFNCT = new NativeSql(jdbc);
        queTotalTGFNCT.appendSql("SELECT SUM(VLRNOTA) FROM TGFNCT WHERE NUNOTA = :NUNOTA");
        queTotalTGFNCT.setReuseStatements(true);

        queTGFUNM = new NativeSql(jdbc);
        queTGFUNM.appendSql("SELECT * FROM TGFUNM WHERE NUNOTA = :NUNOTA");
        queTGFUNM.setReuseStatements(true);

        queTGFUNM_CTEOS = new NativeSql(jdbc);
        queTGFUNM_CTEOS.appendSql("SELECT SUM(QTDMED) AS QTDMED FROM TGFUNM WHERE NUNOTA = :NUNOTA");
        queTGFUNM_CTEOS.setReuseStatements(true);

        queTGFDANT = new NativeSql(jdbc);
        queTGFDANT.appendSql("SELECT * FROM TGFDANT WHERE NUNOTA = :NUNOTA");
        queTGFDANT.setReuseStatements(true);

        queTGFSEG = new NativeSql(jdbc);
        queTGFSEG.appendSql("SELECT * FROM TGFSEG WHERE NUNOTA = :NUNOTA");
        queTGFSEG.setReuseStatements(true);

        queCFOP = new NativeSql(jdbc);
        // MIN over items with a positive sequence and a positive CFOP returns one row even when no
        // item qualifies. The NULL then reads as 0 through getInt, which makes addCFOP raise its
        // error.
        queCFOP.appendSql("SELECT MIN(ITE.CODCFO) FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA > 0 AND ITE.CODCFO > 0 ");
        queCFOP.setReuseStatements(true);

        queTGFMOT = new NativeSql(jdbc);
        queTGFMOT.appendSql("SELECT * FROM TGFMOT WHERE NUNOTA = :NUNOTA");
        queTGFMOT.setReuseStatements(true);

        queOBSITE = new NativeSql(jdbc);
        queOBSITE.appendSql("SELECT CODOBSPADRAO, OBSERVACAO FROM TGFITE ITE WHERE NUNOTA = :NUNOTA");
        // Picks the item with the lowest positive sequence that has a standard observation code.
        // addComplTo uses that single item's codes and text.
        queOBSITE.appendSql(" AND SEQUENCIA = (SELECT MIN(ITE2.SEQUENCIA) FROM TGFITE ITE2 WHERE ITE2.NUNOTA = ITE.NUNOTA AND ITE2.SEQUENCIA > 0 AND nullValue(ITE2.CODOBSPADRAO, 0) > 0)");
        queOBSITE.setReuseStatements(true);

        queIcmsPartilha = new NativeSql(jdbc);
        queIcmsPartilha.loadSql(getClass(), "sql/GeradorXmlCTe_queICMSPARTILHA.sql");
        queIcmsPartilha.setReuseStatements(true);

        queTGFIMN = new NativeSql(jdbc);
        queTGFIMN.loadSql(getClass(), "sql/GeradorXmlCTe2_queTGFIMN.sql");
        queTGFIMN.setReuseStatements(true);

        queValePedagio = new NativeSql(jdbc);
        queValePedagio.loadSql(getClass(), "sql/GeradorXmlCTe_queValePedagio.sql");
        queValePedagio.setReuseStatements(true);

        queLacre = new NativeSql(jdbc);
        queLacre.loadSql(getClass(), "sql/GeradorXmlCTe_queLacre.sql");
        queLacre.setReuseStatements(true);

        quePercCargaMedTrib = new NativeSql(jdbc);
        quePercCargaMedTrib.loadSql(getClass(), "sql/GeradorXmlCTe_quePercCargaMedTrib.sql");
        quePercCargaMedTrib.setReuseStatements(true);

        queVReceber = new NativeSql(jdbc);
        // Sums installment values, excluding rows with RECDESP -1 and rows whose DESDOBDUPL is
        // 'F'. nullValue maps a null DESDOBDUPL to '0', so such rows are kept.
        queVReceber.appendSql("SELECT SUM(FIN.VLRDESDOB) AS VREC FROM TGFFIN FIN WHERE FIN.NUNOTA = :NUNOTA AND RECDESP <> -1 AND nullValue(DESDOBDUPL,'0') <> 'F'");
        queVReceber.setReuseStatements(true);

        queContainer = new NativeSql(jdbc);
        queContainer.loadSql(getClass(), "sql/GeradorXmlCTe_queContainer.sql");
        queContainer.setReuseStatements(true);

        queQtdContainer = new NativeSql(jdbc);
        queQtdContainer.appendSql("SELECT COUNT(IDCONTAINERS) AS QTDCONTAINER FROM TGFCONT CONT WHERE CONT.NUNOTA = :NUNOTA");
        queQtdContainer.setReuseStatements(true);

        queCredConvICMS = new NativeSql(jdbc);
        queCredConvICMS.loadSql(getClass(), "sql/GeradorXmlCTe_queCredConvICMS.sql");
        queCredConvICMS.setReuseStatements(true);

    	/* Tabelas para CTEOs */

        queTGFIGTVE = new NativeSql(jdbc);
        queTGFIGTVE.appendSql("SELECT IGTVE.CHAVECTE FROM TGFIGTVE IGTVE, TGFCAB CAB WHERE CAB.NUNOTA = IGTVE.NUNOTA AND IGTVE.NUNOTA = :NUNOTA");
        queTGFIGTVE.setReuseStatements(true);

        queTGFCGTVE = new NativeSql(jdbc);
        queTGFCGTVE.appendSql("SELECT CGTVE.TIPOCOMP, CGTVE.VCOMP, CGTVE.XCOMP FROM TGFCGTVE CGTVE, TGFCAB CAB, TGFIGTVE IGTVE WHERE CAB.NUNOTA = CGTVE.NUNOTA AND CGTVE.NUNOTA = IGTVE.NUNOTA AND CGTVE.IDGTVE = IGTVE.IDGTVE AND IGTVE.NUNOTA = :NUNOTA AND IGTVE.CHAVECTE = :CHAVECTE");
        queTGFCGTVE.setReuseStatements(true);
    }

    /**
     * Closes the session opened in inicializaQueries; none of the prepared queries can run after
     * this.
     */
    public void releaseResources() throws Exception {
        JdbcWrapper.closeSession(jdbc);
    }

    /**
     * Valid only after a note has been loaded; before the first carregaNota, empresaVO is null.
     */
    public BigDecimal getCodigoEmpresaNotaGerada() {
        return empresaVO.asBigDecimal("CODEMP");
    }

	/**
	 * The steps depend on each other. carregaNota sets the cursor, value objects, version and the
	 * OS flag. buildTotTributacao must finish before vPrest reads its totals. The root tag needs
	 * ehCTeOS. The NT flags must be decided before the ICMS groups read them. The finally block
	 * closes both cursors even when a builder throws.
	 */
	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveCTe) throws Exception {
		Element cte = null;
		try {
			// Inicia o cache de unidades alternativas de tributação
			iniciaUnidadesAlternativasTributacao();

			carregaNota(numeroUnicoNota);

			buildTotTributacao();

			cte = this.defineTagPaiInicial();

			// A última versão da nota técnica só é usada quando a data de início já passou (ou não foi definida)
			// e a versão configurada na empresa é 9999 ou 0
			Collection<DynamicVO> nts = empresaVO.asDymamicVO("EmpresaFinanceiro").asCollection("NotaTecnicaCTe");

			// If the company has NT configuration rows, they decide the flags. Otherwise, the
			// latest NT applies only when its start date is null or already past and VERSAONT is
			// 9999 or 0. For example, a past date with VERSAONT 9999 gives true, and VERSAONT 5
			// gives false.
			if (!nts.isEmpty()) {
				utilizaNovaConfigNtCTe(nts);
			} else if ((paramDtInicioUltimaNT == null || paramDtInicioUltimaNT.getTime() < System.currentTimeMillis()) 
					&& empresaVO.asBigDecimal("EmpresaFinanceiro.VERSAONT") != null && (empresaVO.asInt("EmpresaFinanceiro.VERSAONT") == 9999 
							|| empresaVO.asInt("EmpresaFinanceiro.VERSAONT") == 0)) {
				utilizaUltimaVersaoNT = true;
			} else {
				utilizaUltimaVersaoNT = false;
			}
			queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

			queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
			queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

			// The titles query is rebuilt for each note because the nature filter is spliced into
			// its SQL text.
			prepararQueryTitulosDaNota(numeroUnicoNota);
			carregarTGFTAB();

			addInfCTe(cte, chaveCTe);
		}finally {
			JdbcUtils.closeResultSet(rsetTGFCAB);
			JdbcUtils.closeResultSet(rsetTGFITE);
		}

		// Applied after the whole tree is built, so every descendant, including elements added
		// late, receives the CT-e namespace.
		XMLUtils.setNamespaceRecursively(cte, Constants.NAMESPACE_CTE);

		return cte;
	}

	/**
	 * Only the CTeOS root carries the versao attribute; for a normal CT-e the version goes on
	 * infCte in addInfCTe.
	 */
	protected Element defineTagPaiInicial() {
		Element cte;
		if (!ehCTeOS) {
			cte = new Element("CTe");
		} else {
			cte = new Element("CTeOS");
			cte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
		}
		return cte;
	}

	/**
	 * Rows with ATIVONT off are ignored. Each active row clears utilizaUltimaVersaoNT and, when
	 * its VERSAONT is "1" or "2", turns on the matching NT flag. The method returns true when at
	 * least one row was active. With no active row, utilizaUltimaVersaoNT keeps the value it had
	 * before.
	 */
	protected boolean utilizaNovaConfigNtCTe(Collection<DynamicVO> nts) {
		//caso a nota tecnica esteja ativa, utilizar a nova configuração para gerar o XML do CTe
		boolean retorno = false;

		for (DynamicVO nt : nts) {
			if (nt.asBoolean("ATIVONT")) {
				utilizaUltimaVersaoNT = false;
				if ("1".contentEquals(nt.asString("VERSAONT"))) {
					utilizaNtCTe2024001v100 = true;
				} else if ("2".contentEquals(nt.asString("VERSAONT"))) {
					utilizaNtCTe2024002v104 = true;
				}
				retorno = true;
			}
		}
		return retorno;
	}

	/**
	 * Written only when the service type is 6 and the modal is "1" or "2". Only the first row of
	 * the tax query is read; when it returns no row, infTribFed is not added at all.
	 */
	protected void buildImpostosRetidoNota(Element imp) throws Exception {

		// Tributos federais retidos: apenas para o tipo de serviço 6 nos modais 1 e 2
		if (("2".equals(tipoOperacaoVO.asString("TIPMODALCTE")) || "1".equals(tipoOperacaoVO.asString("TIPMODALCTE"))) 
				&& tipoOperacaoVO.asInt("TIPSERVCTE") == 6) {

			ResultSet rsQueTGFIMN = null;

			try {
				queTGFIMN.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));

				rsQueTGFIMN = queTGFIMN.executeQuery();

				Element infTribFed = new Element("infTribFed");
				if (rsQueTGFIMN.next()) {
					XMLUtils.addContentElement(infTribFed, "vPIS", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTPIS")));
					XMLUtils.addContentElement(infTribFed, "vCOFINS", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTCOFINS")));
					XMLUtils.addContentElement(infTribFed, "vIR", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTIRF")));
					XMLUtils.addContentElement(infTribFed, "vINSS", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTINSS")));
					XMLUtils.addContentElement(infTribFed, "vCSLL", dfValor2_en.format(rsQueTGFIMN.getDouble("TOTCSLL")));
					imp.addContent(infTribFed);
				}
			} finally {
				if (rsQueTGFIMN != null)
					rsQueTGFIMN.close();
			}
		}

	}

	/**
	 * Loads the note itself and builds a complete eventoCTe body without calling gerarXmlNota. The
	 * event sequence is fixed at 1, and the version, partner and company come from the loaded
	 * note.
	 */
	public Element gerarXmlEPEC(BigDecimal numeroUnicoNota, String justificativa, ChaveNFe chaveCTe, Empresa empresa) throws Exception {
		carregaNota(numeroUnicoNota);

		Element eventoCTeElem = new Element("eventoCTe");
		eventoCTeElem.setAttribute("versao", CTeUtils.getVersaoTag(versao).toString());

		// infEvento
		Element infEventoElem = new Element("infEvento");
		eventoCTeElem.addContent(infEventoElem);

		BigDecimal sequenciaEnvio = BigDecimal.ONE;

		// Id
		StringBuilder idBuf = new StringBuilder();
		// The Id is "ID" + the EPEC event code + the stored CT-e key + the sequence. The sequence
		// is padded to 3 digits from version 4 (1 becomes "001") and to 2 digits before it ("01").
		if (CTeUtils.ehCTeVersao4OuSuperior(versao)) {
			idBuf.append("ID").append(ServicosCTeHelper.EventosCTe.EPEC).append(rsetTGFCAB.getString("CHAVECTE")).append(StringUtils.stringZero(sequenciaEnvio, 3));
		} else {
			idBuf.append("ID").append(ServicosCTeHelper.EventosCTe.EPEC).append(rsetTGFCAB.getString("CHAVECTE")).append(StringUtils.stringZero(sequenciaEnvio, 2));
		}

		infEventoElem.setAttribute("Id", idBuf.toString());

		// cOrgao: código IBGE da UF da empresa
		XMLUtils.addContentElement(infEventoElem, "cOrgao", getCodUFIBGE(empresa.uf));

		XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);

		XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);

		XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCTe.getChave());

		// The event time is taken from the clock of the company's UF. From version 3 onward the UF
		// offset string is appended to the formatted value.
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

		// detEvento
		Element detEventoElem = new Element("detEvento");
		detEventoElem.setAttribute("versaoEvento", CTeUtils.getVersaoTag(versao).toString());
		Element evEPECCTe = new Element("evEPECCTe");

		XMLUtils.addContentElement(evEPECCTe, "descEvento", "EPEC");
		XMLUtils.addContentElement(evEPECCTe, "xJust", justificativa);

		detEventoElem.addContent(evEPECCTe);

		queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

		// soma o ICMS dos itens da nota para a tag vICMS
		ResultSet rset = null;
		// Adds up VLRICMS over every row, with nulls counted as zero. For example, rows 10.00,
		// null and 2.50 give vICMS "12.50".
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

		// Version 3 and later use the tag name toma4; older versions use toma04. The tomador code
		// inside comes from getVlrToma.
		Element toma04 = null;
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			toma04 = new Element("toma4");
		} else {
			toma04 = new Element("toma04");
		}

		XMLUtils.addContentElement(toma04, "toma", getVlrToma());
		XMLUtils.addContentElement(toma04, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(toma04, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(toma04, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		// In homologation mode the IE is formatted with the recipient rules; in production it uses
		// the carrier rules.
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), homologacao
				? NFeUtils.InscricaoEstadual.DESTINATARIO
				: NFeUtils.InscricaoEstadual.TRANSPORTADORA);

		XMLUtils.addContentElement(toma04, "IE", inscricaoEstadual);

		evEPECCTe.addContent(toma04);

		// The modal is always written as "01" here, whatever modal the operation type uses.
		XMLUtils.addContentElement(evEPECCTe, "modal", "01");

		DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
		XMLUtils.addContentElement(evEPECCTe, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

		DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
		XMLUtils.addContentElement(evEPECCTe, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

		// detEvento is attached before tpCTe and dhEmi are added to evEPECCTe. JDOM children stay
		// linked to their parent, so those later tags still appear, as the last children of
		// evEPECCTe.
		infEventoElem.addContent(detEventoElem);

		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			XMLUtils.addContentElement(evEPECCTe, "tpCTe", CTeUtils.geTipoCTe(tipoOperacaoVO.asString("TIPOCTE")));

			String dhEmi = buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV")) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"));

			XMLUtils.addContentElement(evEPECCTe, "dhEmi", dhEmi);

		}

		return eventoCTeElem;
	}

	protected void prepararQueryTitulosDaNota(BigDecimal numeroUnicoNota) throws Exception {
		queTitulosDaNota = new NativeSql(jdbc);

		queTitulosDaNota.loadSql(getClass(), "sql/GeradorXmlNFe2_queTitulosDaNota.sql");

		List<BigDecimal> listNaturezaIgnoradas = parseParamNATTITNAONOT();
		if (!listNaturezaIgnoradas.isEmpty()) {
			// exclui dos títulos as naturezas ignoradas
			StringUtils.replaceString("/*FILTRO_NATUREZA*/", " AND "
					+ SQLUtils.buildINClauseByValues("FIN.CODNAT NOT", listNaturezaIgnoradas),
							queTitulosDaNota.getSqlBuf(), false);
		}

		queTitulosDaNota.setReuseStatements(true);
		queTitulosDaNota.setNamedParameter("NUNOTA", numeroUnicoNota);
		queTitulosDaNota.setNamedParameter("TIPTITGNREST", paramTIPTITGNREST);
		queTitulosDaNota.setNamedParameter("TIPTITGNRECTE", paramTIPTITGNRECTE);
	}

	/**
	 * Runs its query only on the first call per instance; later calls return at once. Changes made
	 * in the database after that first load are not seen by this instance.
	 */
	protected void iniciaUnidadesAlternativasTributacao() throws Exception {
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
	 * Fails with CORE_E04240 if the header query finds no row, and with CORE_E04241 if the partner
	 * has no ICMS classification. atualizaQueTGFITE runs after tipoOperacaoVO and rsetTGFCAB are
	 * set, because it reads both of them.
	 */
	protected void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException {
		// pesquisa a nota

		queTGFCAB.setNamedParameter("NUNOTA", numeroUnicoNota);
		rsetTGFCAB = queTGFCAB.executeQuery();
		if (!rsetTGFCAB.next())
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04240",
				new IllegalArgumentException("Nota número "+ numeroUnicoNota + " não encontrada para a geração de XML!"));

		empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMP"));
		tipoOperacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
                new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
		parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));

		if (StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04241",
				new Exception("Parceiro " + parceiroVO.asInt("CODPARC")
					+ " não possui Classificação de ICMS definida no cadastro, verifique."));

		homologacao = "2".equals(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		versao = empresaVO.asInt("EmpresaFinanceiro.VERSAOCTE");
		atualizaQueTGFITE();

		queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

		ehCTeOS = ComercialUtils.ehCTeOS(tipoOperacaoVO.asInt("CODMODDOC"), tipoOperacaoVO.asInt("TIPSERVCTE"), tipoOperacaoVO.asString("TIPMODALCTE"));

		paramDtInicioUltimaNT = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.ult.nota.tecnica.cte", empresaVO.asString("Cidade.UnidadeFederativa.UF"), CTeUtils.DATA_INI_ULT_NT_CTE);
	}

	/**
	 * Each call restores the pristine item and DIN SQL and then enables optional sections by
	 * removing marked comments. With item-printing type 0, the marked section is enabled in both
	 * queries; with type 1, only in the item query; with type 2, in neither, and product grouping
	 * is also disabled.
	 */
	protected void atualizaQueTGFITE() throws Exception {
		// Prepara a query de itens conforme o tipo de operação e a ordenação configurada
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

		// Grouping needs AGRUPAPRODNFE "S", DIGINFIMPORTA "N" and a printing type other than 2.
		// With ordering 3, the ORDITENS_TRES section is enabled. Any other ordering enables
		// ORDITENS_UM and LIGACAO_PRODUTO and appends ", ITE.CODPROD". In both cases the fixed
		// column list is then appended to the end of the statement text.
		agruparProdutosNfe = "S".equals(tipoOperacaoVO.asString("AGRUPAPRODNFE")) && "N".equals(tipoOperacaoVO.asString("DIGINFIMPORTA"))
				&& tipoImpItensNota != 2;
		if (agruparProdutosNfe) {
			if (paramORDITENS == 3) {
				queTGFITE.removeSQLComment("ORDITENS_TRES");
			} else {
				queTGFITE.removeSQLComment("ORDITENS_UM");
				queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
				queTGFITE.appendSql(", ITE.CODPROD");
			}

			queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
		} else {
			// Without grouping, each ordering code enables its own marked section, and codes 1, 2,
			// 4, 8 and 9 also enable LIGACAO_PRODUTO. Because the parameter is clamped to 0..9,
			// the default branch acts only as a fallback that behaves like case 0.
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
	 * Skipped when no price table is configured (code 0) or when the note's DTNEG is already
	 * cached. Otherwise the first NUTAB found is stored for that exact timestamp.
	 */
	protected void carregarTGFTAB() throws Exception {
		if (paramCODTABPMC == 0) {
			return;
		}

		Timestamp dataNegociacao = rsetTGFCAB.getTimestamp("DTNEG");
		BigDecimal numeroTabela = cacheTabelaMedicamentos.get(dataNegociacao);
		if (numeroTabela != null) {
			return;
		}

		// Se a tabela não for encontrada, nada é guardado no cache
		// e a busca se repete nas chamadas seguintes.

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

	protected void addInfCTe(Element pCTe, ChaveNFe pChaveCTe) throws SQLException, Exception {
		// The Id attribute is "CTe" followed by the access key.
		Element vInfCte = new Element("infCte");
		vInfCte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
		vInfCte.setAttribute("Id", "CTe" + pChaveCTe.getChave());

		// The groups are appended in this fixed order, and it is the element order of the
		// resulting XML. A normal CT-e gets rem before exped and receb, and dest and vPrest after
		// them. CT-e OS gets toma and vPrest right after emit instead.
		addIdeTo(vInfCte, pChaveCTe);
		addComplTo(vInfCte);
		addEmitenteTo(vInfCte);
		if (!this.ehCTeOS) {
			addRemTo(vInfCte);
		}
		if (this.ehCTeOS) {
			addTomador(vInfCte);
			addPrestTo(vInfCte);
		}
		addExpedTo(vInfCte);
		addRecebTo(vInfCte);
		if (!this.ehCTeOS) {
			addDestTo(vInfCte);
			addPrestTo(vInfCte);
		}
		addImpTo(vInfCte);
		
		List<String> emissaoCte = Arrays.asList("N","E");
		String topCte = tipoOperacaoVO.asString("CTE");
		String tipoCTe = tipoOperacaoVO.asString("TIPOCTE");
		BigDecimal tipServCTe = tipoOperacaoVO.asBigDecimal("TIPSERVCTE");
		
		// The type-specific group is added only when the operation type's CTE field is "N" or "E".
		// Then TIPOCTE and TIPSERVCTE are mandatory, or CORE_E04242 is raised. "N" and "S" build
		// infCTeNorm (with "S" also adding infCteSub), "A" builds infCteAnu and "C" builds
		// infCteComp.
		if(!StringUtils.isEmpty(topCte) && emissaoCte.contains(topCte)) {
			if(!StringUtils.isEmpty(tipoCTe) && !StringUtils.isEmpty(tipServCTe)) {
				if ("N-S".indexOf(tipoCTe) > -1){
					addInfCTeNorm(vInfCte, pChaveCTe.getChave(), tipoCTe, tipServCTe.intValue());
				} else if ("A".equals(tipoCTe)){
					addInfCteAnu(vInfCte);
				} else if ("C".equals(tipoCTe)){
					addInfCteComp(vInfCte);
				}
			} else {
				throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04242", new Exception("Para TOP de CT-e que não seja 'Convencional' \n"
						+ "devem ser informados na TOP os campos \n"
						+ "'Tipo de serviço CT-e' \n"
						+ "'Tipo de emissão CT-e'"));
			}
		}
		
		// At most 10 autXML groups are written. The ANTT CNPJ and the accountant each use one slot
		// when present, and the partner list fills the rest. For example, with both present the
		// count is 2, so up to 8 partner entries follow.
		int contador = addAutXmlCnpjANTT(vInfCte);
		
		contador = addAutXmlContador(vInfCte, contador);

		// Completa com os autorizados do parceiro até o total de 10 grupos autXML
		if (10 > contador) {
			addAutorizadosXMLParceiro(10 - contador, vInfCte);
		}

		gerarInfRespTec(vInfCte);

		pCTe.addContent(vInfCte);

	}

	/**
	 * Works only when the company flag ENVRESPCONTCTE is on. With no accountant partner code and a
	 * non-empty document on the linked partner, it writes that document, as CNPJ unless TIPPESSOA
	 * is "F". Otherwise CPFCONTADOR is written as CPF. The returned count grows by one only when a
	 * value was written.
	 */
	protected int addAutXmlContador(Element pCTe, int contador) throws Exception {
		Element autXML = null;
		String tagCpfCnpj = "CPF";
		String valCpfCnpj = "";

		if (empresaVO.asBoolean("EmpresaFinanceiro.ENVRESPCONTCTE")) {
			if (BigDecimalUtil.isNullOrZero(empresaVO.asBigDecimal("EmpresaFinanceiro.CODPARCCTB"))
			        && (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF")))) {
				valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF");
				if (!"F".equals(empresaVO.asString("EmpresaFinanceiro.Parceiro.TIPPESSOA"))) {
					tagCpfCnpj = "CNPJ";
				}
			} else if (!empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR").isEmpty()) {
				valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR");
			}
			if (StringUtils.isNotEmpty(valCpfCnpj)) {
				autXML = new Element("autXML");
				XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
				pCTe.addContent(autXML);
				contador++;
			}
		}
		return contador;
	}

	protected int addAutXmlCnpjANTT(Element pCTe) throws Exception {
		int contador = 0;
		// An empty parameter counts as absent, so no group is written and the count stays 0.
		String cnpjAntt = StringUtils
		        .getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.cte.mdfe.cnpjantt"));
		if (cnpjAntt != null) {
			Element cpnjAnttInfo = new Element("autXML");
			XMLUtils.addContentElement(cpnjAnttInfo, "CNPJ", cnpjAntt);
			pCTe.addContent(cpnjAnttInfo);
			contador++;
		}
		return contador;
	}

	/**
	 * Writes at most qtdLoop partner authorizations, in the order the query returns them. A
	 * document longer than 11 characters is tagged CNPJ, otherwise CPF. For example, an 11-digit
	 * value becomes CPF and a 14-digit one becomes CNPJ. The temporary statement is released in
	 * finally.
	 */
	protected void addAutorizadosXMLParceiro(int qtdLoop, Element pCTe) throws Exception {
		NativeSql queGetAutXmlParc = null;
		ResultSet rsGetAutXmlParc = null;
		try {
			queGetAutXmlParc = new NativeSql(jdbc, getClass(),"sql/GeradorXmlCte_queParceiroAutXmlCte.sql");
			queGetAutXmlParc.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rsGetAutXmlParc = queGetAutXmlParc.executeQuery();
			while (qtdLoop > 0 && rsGetAutXmlParc.next()) {
				String cpfCnpj = StringUtils.getNullAsEmpty(rsGetAutXmlParc.getString("CGC"));
				String tagCpfCnpj = (cpfCnpj.length() > 11) ? "CNPJ" : "CPF";
				Element autXML = new Element("autXML");
				XMLUtils.addContentElement(autXML, tagCpfCnpj, cpfCnpj);
				pCTe.addContent(autXML);
				qtdLoop--;
			}
		} finally {
			JdbcUtils.closeResultSet(rsGetAutXmlParc);
			NativeSql.releaseResources(queGetAutXmlParc);
		}
	}

	protected void gerarInfRespTec(Element pCTe) {

		// The start date can be set per UF through a parameter, with DATA_NT_02_2018_CTE as the
		// default. Before that moment no infRespTec is written.
		java.sql.Timestamp dataInicio = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.nota.tecnica.cte.02.2018", empresaVO.asString("Cidade.UnidadeFederativa.UF"), DATA_NT_02_2018_CTE);

        if (System.currentTimeMillis() >= dataInicio.getTime()) {
            final Element infRespTec = new Element("infRespTec");
            XMLUtils.addContentElement(infRespTec, "CNPJ", "00000000000000");
            XMLUtils.addContentElement(infRespTec, "xContato", "Responsavel Tecnico");
            XMLUtils.addContentElement(infRespTec, "email", "contato@empresa.example");
            XMLUtils.addContentElement(infRespTec, "fone", "0000000000");

            pCTe.addContent(infRespTec);
        }

    }

	/**
	 * Resolves the origin note through TGFVAR and writes its CT-e key, tagged chCTe from version 3
	 * and chave before it. When no origin exists, an empty infCteComp is still appended.
	 */
	private void addInfCteComp(Element pCTe) throws Exception {
		Element vInfCteComp = new Element("infCteComp");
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
							XMLUtils.addContentElement(vInfCteComp, "chCTe", rsCabOrigem.getString("CHAVECTE"));
						} else {
							XMLUtils.addContentElement(vInfCteComp, "chave", rsCabOrigem.getString("CHAVECTE"));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsCabOrigem);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrigem);
		}
		pCTe.addContent(vInfCteComp);
	}

	/**
	 * Finds the CT-e being replaced. If that CT-e is an annulment (TIPOCTE "A"), the tomador
	 * counts as a non-contributor, and the search moves to the annulment's own origins, which must
	 * include a normal or substitute CT-e or CORE_E04243 is raised. The chCte written is then that
	 * earlier CT-e's key, not the annulment's.
	 */
	protected void addInfCteSub(Element pCTe) throws Exception {
		boolean tomadorContribuinteICMS = true;
		String chaveCTeAnulacao = null;
		Element vInfCteSub = new Element("infCteSub");
		queryCTeORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsCTeOrigem = null;
		try {
			rsCTeOrigem = queryCTeORIG.executeQuery();
			if (rsCTeOrigem.next()) {
				BigDecimal nuNotaCTeSubstituido = rsCTeOrigem.getBigDecimal("NUNOTAORIG");
				DynamicVO cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
				        "CabecalhoNota", new Object[]{nuNotaCTeSubstituido});
				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					tomadorContribuinteICMS = false;
					chaveCTeAnulacao = cteSubstituidoVO.asString("CHAVECTE");
					// Procurar o CT-e substituido original (que foi o que gerou a anulacao).
					queryCTeORIG.setNamedParameter("NUNOTA", nuNotaCTeSubstituido);
					ResultSet rsCTeOrigemAnulacao = null;
					try {
						rsCTeOrigemAnulacao = queryCTeORIG.executeQuery();
						boolean temCTeNormalOuSubstituicao = false;
						// cteSubstituidoVO is overwritten on each pass, and the loop breaks on the
						// first "N" or "S". That way the key written below belongs to the CT-e the
						// annulment referred to.
						while (rsCTeOrigemAnulacao.next()) {
							cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
							        "CabecalhoNota",
							        new Object[]{rsCTeOrigemAnulacao.getBigDecimal("NUNOTAORIG")});
							if ("N".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))
							        || "S".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
								temCTeNormalOuSubstituicao = true;
								break;
							}
						}
						if (!temCTeNormalOuSubstituicao) {
							throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04243", new Exception("Não foi possível encontrar um CT-e normal ou de substituição"
			                        + " vinculado ao CT-e de anulação que gerou a substituição."));
						}
					} finally {
						JdbcUtils.closeResultSet(rsCTeOrigemAnulacao);
					}
				}
				// Gerar o conteudo do CTe substituto.
				XMLUtils.addContentElement(vInfCteSub, "chCte",
				        cteSubstituidoVO.asString("CHAVECTE"));
				// refCteAnu is written only for version exactly 300. Below version 4, the tomaICMS
				// or tomaNaoICMS subgroup follows, chosen by whether an annulment was found.
				if (versao == 300) {
					if (!tomadorContribuinteICMS) {
						// refCteAnu só é gerada na versão 3.00 quando o tomador não é contribuinte do ICMS.
						XMLUtils.addContentElement(vInfCteSub, "refCteAnu", chaveCTeAnulacao);
					}
				}
				if (!CTeUtils.ehCTeVersao4OuSuperior(versao)) {
					if (tomadorContribuinteICMS) {
						// Cte origem emitido contra contribuinte ICMS.
						addTomaICMS(vInfCteSub, cteSubstituidoVO);
					} else {
						// CT-e origem emitido contra não contribuinte ICMS.
						addTomaNaoICMS(vInfCteSub, chaveCTeAnulacao);
					}
				}
				// indAlteraToma "1" marks a tomador change. It is written when the current note's
				// partner differs from the replaced CT-e's partner, with a null partner there
				// treated as zero.
				if (rsetTGFCAB.getBigDecimal("CODPARC").compareTo(cteSubstituidoVO.asBigDecimalOrZero("CODPARC")) != 0) {
					XMLUtils.addContentElement(vInfCteSub, "indAlteraToma", "1");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsCTeOrigem);
		}
		pCTe.addContent(vInfCteSub);
	}

	private void addTomaICMS(Element infCteSub, DynamicVO cteSubstituidoVO) throws Exception {
		Element tomaICMS = new Element("tomaICMS");
		XMLUtils.addContentElement(tomaICMS, "refNFe", buscaNFeAnulacao(cteSubstituidoVO));
		infCteSub.addContent(tomaICMS);
	}

	/**
	 * Returns the NF-e key of the first matching origin, or null when the substitute note has no
	 * such NF-e linked.
	 */
	private String buscaNFeAnulacao(DynamicVO cteSubstituidoVO) throws Exception {
		queryNFeAnulacaoORIG.setNamedParameter("CTE_SUBSTITUTO", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queryNFeAnulacaoORIG.setNamedParameter("CTE_SUBSTITUIDO", cteSubstituidoVO.asBigDecimal("NUNOTA"));
		ResultSet rsetNFeAnulacao = null;
		try {
			rsetNFeAnulacao = queryNFeAnulacaoORIG.executeQuery();
			if (rsetNFeAnulacao.next()) {
				return rsetNFeAnulacao.getString("CHAVENFE");
			}else{
				return null;
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNFeAnulacao);
		}
	}

	private void addTomaNaoICMS(Element pInfCteSub, String pChaveCTeAnulacao) throws Exception {
		// O grupo tomaNaoICMS só é gerado em versões anteriores à 3.00
		if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			Element afmm = new Element("tomaNaoICMS");
			XMLUtils.addContentElement(afmm, "refCteAnu", pChaveCTeAnulacao);
			pInfCteSub.addContent(afmm);
		}
	}

	/**
	 * Writes the origin CT-e key when one is found. Before version 3 the declaration date
	 * DTDECLARA is mandatory (CORE_E04244); from version 3 it is optional and written as dEmi only
	 * when present.
	 */
	private void addInfCteAnu(Element pInfCte) throws Exception {
		Element vInfCteAnu = new Element("infCteAnu");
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
						XMLUtils.addContentElement(vInfCteAnu, "chCte",
						        rsCabOrigem.getString("CHAVECTE"));
					}
				} finally {
					JdbcUtils.closeResultSet(rsCabOrigem);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrigem);
		}
		if ((rsetTGFCAB.getTimestamp("DTDECLARA") == null)
		        && !CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04244", new Exception("A data de declaração do CT-e de anulação não foi informada."));
		}
		if (rsetTGFCAB.getTimestamp("DTDECLARA") != null) {
			XMLUtils.addContentElement(vInfCteAnu, "dEmi",
			        yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTDECLARA")));
		}
		pInfCte.addContent(vInfCteAnu);
	}

	/**
	 * Carga always comes first. infDoc is built only for a normal CT-e that is not subcontracting
	 * (3) or redispatch (4), and docAnt for any normal CT-e. seg exists only before version 3.
	 * Billing, GTVe and substitution data follow. infServVinc is added after infCTeNorm is
	 * attached; since JDOM keeps the link, it still ends up as its last child.
	 */
	private void addInfCTeNorm(Element pInfCte, String pChaveCTe, String tipoCTe, int tipServCTe) throws Exception {
		Element vInfCTeNorm = new Element("infCTeNorm");
		addInfCarga(vInfCTeNorm);
		// infDoc não é gerada para tipServCTe 3 e 4
		boolean subcontratacao = tipServCTe == 3;
		boolean redeDespacho = tipServCTe == 4;
		if (!subcontratacao && !redeDespacho && !this.ehCTeOS) {
			addInfDoc(vInfCTeNorm, pChaveCTe);
		}
		if (!this.ehCTeOS) {
			addDocAnt(vInfCTeNorm);
		}
		if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			addSeg(vInfCTeNorm);
		}
		// infModal is skipped for service type 7 and for modal "2" with service 6. For example,
		// modal "1" with service 6 still gets infModal.
		if (tipoOperacaoVO.asInt("TIPSERVCTE") != 7 && !("2".equals(tipoOperacaoVO.asString("TIPMODALCTE")) && tipoOperacaoVO.asInt("TIPSERVCTE") == 6)) {
			addInfModal(vInfCTeNorm);
		}
		addDadosCobranca(vInfCTeNorm);
		addInfGTVe(vInfCTeNorm);
		if ("S".equals(tipoCTe)) {
			addInfCteSub(vInfCTeNorm);
		}
		pInfCte.addContent(vInfCTeNorm);
		//A necessidade de gerar a tag infServVinc está presente a partir da versão 3 do CTe
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			addInfServVinc(vInfCTeNorm);
		}
	}

	/**
	 * Modal "3" builds aquav and "6" builds multimodal. Every other value, including "1" and "2",
	 * falls through to the road group.
	 */
	protected void addInfModal(Element pInfCTeNorm) throws Exception {
		Element infModal = new Element("infModal");
		XMLUtils.addAttributeElement(infModal, "versaoModal", CTeUtils.getVersaoTag(versao));
		String tipModal = tipoOperacaoVO.asString("TIPMODALCTE");
		if ("3".equals(tipModal)) {
			addAquav(infModal);
		} else if ("6".equals(tipModal)) {
			addMult(infModal);
		} else {
			addRodo(infModal);
		}
		pInfCTeNorm.addContent(infModal);
	}

	/**
	 * Model 67 with service 6 builds rodoOS and loads the start and end cities to compare their UF
	 * codes. Any other case builds rodo with RNTRC as its first child. The RNTRC check comes after
	 * that: an empty RNTRC fails with CORE_E04245 for both variants, even though rodoOS never
	 * writes it.
	 */
	private void addRodo(Element pInfModal) throws Exception {
		String codModDoc = ComercialNFEUtils.getCodModDocGov(tipoOperacaoVO.asInt("CODMODDOC"));
		BigDecimal tipServ = tipoOperacaoVO.asBigDecimal("TIPSERVCTE");
		Element rodo = null;
		DynamicVO cidadeIniCTeVO = null;
		DynamicVO cidadeFimCTeVO = null;
        BigDecimal codUFIniCTe = BigDecimal.ZERO;
        BigDecimal codUFFimCTe = BigDecimal.ZERO;
		if ("67".equals(codModDoc) && tipServ.compareTo(BigDecimal.valueOf(6)) == 0) {
		    rodo = new Element("rodoOS");
			cidadeIniCTeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", rsetTGFCAB.getBigDecimal("CODCIDINICTE"));
            cidadeFimCTeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", rsetTGFCAB.getBigDecimal("CODCIDFIMCTE"));
		    codUFIniCTe = cidadeIniCTeVO.asBigDecimal("UF");
		    codUFFimCTe = cidadeFimCTeVO.asBigDecimal("UF");
		} else {
		    rodo = new Element("rodo");
		    XMLUtils.addContentElement(rodo, "RNTRC", empresaVO.asString("RNTRC"));
		}
		if (StringUtils.isEmpty(empresaVO.asString("RNTRC"))) {
			throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04245", new Exception("O RNTRC (Registro Nacional dos Transportadores Rodoviários de Carga) deve ser informado para a empresa do CT-e."));
		}
		// Before version 3, DTPREVENT is mandatory (CORE_E04246), lota is "1" only for CTELOTACAO
		// "S", and CIOT is left-padded to 12 characters (123 becomes "000000000123"). Then
		// valePed, veic, lacRodo and moto are appended in that order.
		if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			if (rsetTGFCAB.getTimestamp("DTPREVENT") == null) {
				throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04246", new Exception("A data prevista de entrega deve ser informada."));
			}
			if (rsetTGFCAB.getTimestamp("DTPREVENT") != null) {
				XMLUtils.addContentElement(rodo, "dPrev",
				        yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTPREVENT")));
			}
			XMLUtils.addContentElement(rodo, "lota",
			        "S".equals(rsetTGFCAB.getString("CTELOTACAO")) ? "1" : "0");
			if (!BigDecimalUtil.isEmpty(rsetTGFCAB.getBigDecimal("CIOT"))) {
				XMLUtils.addContentElement(rodo, "CIOT",
						StringUtils.padl(rsetTGFCAB.getBigDecimal("CIOT"), 12, '0'));
			}
			addValePedagio(rodo);
			addVeic(rodo);
			addLacres(rodo);
			addMoto(rodo);
		} else {
		    // A partir da versão 3.00, infFretamento é gerada apenas para o modelo 67 com serviço 6.
		    if ("67".equals(codModDoc) && tipServ.compareTo(BigDecimal.valueOf(6)) == 0 && codUFIniCTe != null
		            && codUFFimCTe != null) {
		        // Mesma UF de início e fim: NroRegEstadual. UFs diferentes: TAF.
		        if (codUFFimCTe.compareTo(codUFIniCTe) == 0) {
		            String nroRegEstadual = empresaVO.asString("NUREST");
		            if (nroRegEstadual != null) {
		                XMLUtils.addContentElement(rodo, "NroRegEstadual", nroRegEstadual);
		            }
		        } else {
		            String nrTaf = empresaVO.asString("NUMTAF");
		            if (nrTaf != null) {
		                XMLUtils.addContentElement(rodo, "TAF", nrTaf);
		            }
		        }
		        addInfFretamento(rodo);
		    }
		}
		pInfModal.addContent(rodo);
	}

	/**
	 * tpFretamento is written when present. dhViagem is added only for tpFretamento "1" with a
	 * travel time stored, formatted with the UF offset appended.
	 */
	private void addInfFretamento(Element rodo) throws Exception {
		Element infFretamento = new Element("infFretamento");
		String tpFretamento = rsetTGFCAB.getString("TPFRETAMENTO");
		if (!StringUtils.isEmpty(tpFretamento)) {
			XMLUtils.addContentElement(infFretamento, "tpFretamento", tpFretamento);
		}
		Timestamp dhViagem = rsetTGFCAB.getTimestamp("DHVIAGEM");
		if (dhViagem != null && "1".equals(tpFretamento)) {
			String dhViagemFormatada = buildDhViagemTimeZone(dhViagem) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(infFretamento, "dhViagem", dhViagemFormatada);
		}
		rodo.addContent(infFretamento);
	}

	/**
	 * Rebuilds the timestamp from its own date plus its own hour, minute and second, which drops
	 * the milliseconds, then formats it without a zone.
	 */
	private String buildDhViagemTimeZone(Timestamp dt) throws Exception {
		// preservando a data
		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(dt.getTime());
		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));
		return yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis()));
	}

	/**
	 * Each mandatory field is checked right before its tag is written, so the first missing field
	 * stops generation with its own error code. The balsa and container lists are inserted in
	 * between.
	 */
	private void addAquav(final Element infModal) throws Exception {    	
		final Element aquav = new Element("aquav");

		// preenchendo os campos da tag Aquav
		// vPrest
		if (StringUtils.isEmpty(rsetTGFCAB.getString("VLRPRESTAFRMM"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04247", 
					new Exception("O campo Vlr. prest. AFRMM deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "vPrest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRPRESTAFRMM")));

		// vAfrmm
		if (StringUtils.isEmpty(rsetTGFCAB.getString("VLRAFRMM"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04248",
					new Exception("O campo Valor AFRMM deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "vAFRMM", dfValor2_en.format(rsetTGFCAB.getDouble("VLRAFRMM")));

		// xNavio
		if (StringUtils.isEmpty(rsetTGFCAB.getString("IDNAVIO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04249",
					new Exception("O campo Identificação do navio deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "xNavio", rsetTGFCAB.getString("IDNAVIO"));

		// infBalsa
		addInfBalsa(aquav);

		// direc
		if (StringUtils.isEmpty(rsetTGFCAB.getString("DIRECAOVIAG"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04250",
					new Exception("O campo Direção da viagem deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "direc", rsetTGFCAB.getString("DIRECAOVIAG"));

		// irin
		if (StringUtils.isEmpty(rsetTGFCAB.getString("IRINNAVIO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04251",
					new Exception("O campo IRIN do navio deve ser preenchido para CT-e Aquaviário"));
		}
		XMLUtils.addContentElement(aquav, "irin", rsetTGFCAB.getString("IRINNAVIO"));

		// infCont
		addInfContainer(aquav);

		// adiciona aquav ao Elemento informado
		infModal.addContent(aquav);
	}

	/**
	 * COTM comes from the company and indNegociavel from the note header.
	 */
	private void addMult(Element infModal) throws Exception {
		final Element multimodal = new Element("multimodal"); 

		// COTM
		XMLUtils.addContentElement(multimodal, "COTM", empresaVO.getProperty("COTM"));

		// indNegociavel
		XMLUtils.addContentElement(multimodal, "indNegociavel", rsetTGFCAB.getString("INDNEGMODAL"));

		infModal.addContent(multimodal);
	}

	/**
	 * Covers the main vehicle and trailers 1 and 2 only; a code that is null or zero reads as 0
	 * and is skipped. Every listed vehicle must have an embarkation name, or CORE_E04252 is raised
	 * for it.
	 */
	private void addInfBalsa(Element aquav) throws Exception {  
		// recuperar todos os veiculos do doc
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

		// preenchendo os valores da tag balsa
		for (BigDecimal codVei : veiculos) {
			// recuperar o veiculo
			DynamicVO veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVei });

			if (StringUtils.isNotEmpty(veiVO.getProperty("NOMEEMBARCACAO"))) {
				// criando a tag balsa
				final Element balsa = new Element("balsa");

				XMLUtils.addContentElement(balsa, "xBalsa", veiVO.asString("NOMEEMBARCACAO"));
				aquav.addContent(balsa);
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04252",
						new Exception("É necessário preencher o campo 'Nome Embarcação' na tela de Veículo para os"
								+ " veículos informados."));
			}
		}
	}

	/**
	 * Writes one detCont per container row of the note.
	 */
	private void addInfContainer(Element aquav) throws Exception {
		ResultSet rset = null;
		try {
			queContainer.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rset = queContainer.executeQuery();
			while (rset.next()) {                
				final Element cont = new Element("detCont");

				XMLUtils.addContentElement(cont, "nCont", rset.getString("IDCONTAINERS"));

				aquav.addContent(cont);
			}            
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Applies only to load-lot notes (CTELOTACAO "S"). Each driver partner must have a document
	 * (CORE_E04253) and must not be a legal entity (CORE_E04254); the document is then written as
	 * CPF.
	 */
	private void addMoto(Element rodo) throws Exception {
		if ("S".equals(rsetTGFCAB.getString("CTELOTACAO"))) {
			queTGFMOT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			ResultSet rset = null;
			try {
				rset = queTGFMOT.executeQuery();
				while (rset.next()) {
					final Element moto = new Element("moto");
					//xNome
					DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { rset.getBigDecimal("CODPARC") });
					XMLUtils.addContentElement(moto, "xNome", 
							StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")));

					//CPF
					if (StringUtils.isEmpty(parceiroVO.asString("CGC_CPF"))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04253", 
								new Exception("RG/CFP não informado para o parceiro " 
										+ rset.getBigDecimal("CODPARC") + "."));
					} else if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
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
	 * The main vehicle goes into the traction set and trailers 1 to 3 into the trailer set. The
	 * HashSet drops a repeated trailer, and the ArrayList then puts traction first. For example,
	 * main 10 with trailers 20 and 20 gives [10, 20], where 20 gets tpVeic "1". Trailer order
	 * follows the HashSet, not the column order.
	 */
	private void addVeic(final Element rodo) throws Exception {
		// recuperar todos os veiculos do doc
		Collection<BigDecimal> veiculos = new ArrayList<BigDecimal>();
		Collection<BigDecimal> veiculosTracao = new HashSet<BigDecimal>();
		Collection<BigDecimal> veiculosReboque = new HashSet<BigDecimal>();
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

		// preenchendo os valores da tag veic
		for (BigDecimal codVei : veiculos) {
			// recuperar o veiculo
			DynamicVO veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVei });

			// criando o elemento Veic
			final Element veic = new Element("veic");

			// cInt
			if (veiVO.getProperty("CODVEICULO") != null) {
				XMLUtils.addContentElement(veic, "cInt", veiVO.asBigDecimal("CODVEICULO"));
			}

			// RENAVAM
			if (StringUtils.isEmpty(veiVO.asString("RENAVAM")) || (veiVO.asString("RENAVAM").trim().length() < 9)
					|| (veiVO.asString("RENAVAM").trim().length() > 11)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04255",
						new Exception("O código RENAVAM do veículo " + veiVO.asBigDecimal("CODVEICULO")
						+ " não foi informado ou não é válido."));
			}
			XMLUtils.addContentElement(veic, "RENAVAM", StringUtils.getNullAsEmpty(veiVO.asString("RENAVAM")));

			// placa
			if (veiVO.getProperty("PLACA") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04256",
						new Exception("A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informada."));
			}
			Matcher placaMatcher = REGEX_VALIDA_PLACA.matcher(veiVO.asString("PLACA").trim());
			if (!placaMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04257",
						new Exception("A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" 
						+ veiVO.asString("PLACA").trim() + "\", não é uma placa válida."));
			}
			XMLUtils.addContentElement(veic, "placa", veiVO.asString("PLACA").trim());

			// tara
			long tara = veiVO.asInt("TARA");
			Matcher taraMatcher = REGEX_KG.matcher(Long.toString(tara));
			if (!taraMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04258",
						new Exception("O valor em KG da tara do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" 
								+ veiVO.asBigDecimal("TARA") + "\", não é válido. Deve ser um inteiro entre 0 e 999999."));
			}
			XMLUtils.addContentElement(veic, "tara", Long.valueOf(tara));

			// capKG
			long capKg = veiVO.asInt("PESOMAX");
			Matcher capKgMatcher = REGEX_KG.matcher(Long.toString(capKg));
			if (!capKgMatcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04259",
						new Exception("O valor em KG da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" 
								+ veiVO.asBigDecimal("PESOMAX") + "\", não é válido. Deve ser um inteiro entre 0 e 999999."));
			}
			XMLUtils.addContentElement(veic, "capKG", Long.valueOf(capKg));

			// capM3
			long capM3 = veiVO.asInt("M3MAX");
			Matcher capM3Matcher = REGEX_M3.matcher(Long.toString(capM3));
			if (!capM3Matcher.matches()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04260", 
						new Exception("O valor em M3 da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" 
								+ veiVO.asBigDecimal("M3MAX") + "\", não é válido. Deve ser um inteiro entre 0 e 999."));
			}
			XMLUtils.addContentElement(veic, "capM3", Long.valueOf(capM3));

			// tpProp
			boolean veiculoProprio = "S".equals(veiVO.asString("PROPRIO"));
			XMLUtils.addContentElement(veic, "tpProp", veiculoProprio ? "P" : "T");

			// tpVeic
			if (veiculosTracao.contains(veiVO.asBigDecimal("CODVEICULO"))) {
				XMLUtils.addContentElement(veic, "tpVeic", "0");
			} else {
				XMLUtils.addContentElement(veic, "tpVeic", "1");
			}

			// tpRod
			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOROD")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04261",
						new Exception("O Tipo de Rodado do veículo " + veiVO.asBigDecimal("CODVEICULO") 
						+ " não foi informado."));
			}
			XMLUtils.addContentElement(veic, "tpRod", StringUtils.getNullAsEmpty(veiVO.asString("TIPOROD")));

			// tpCar
			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOCAR")) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04262",
						new Exception("O Tipo de Carroceria do veículo " + veiVO.asBigDecimal("CODVEICULO")
						+ " não foi informado."));
			}
			XMLUtils.addContentElement(veic, "tpCar", StringUtils.getNullAsEmpty(veiVO.asString("TIPOCAR")));

			// UF
			XMLUtils.addContentElement(veic, "UF", StringUtils.getNullAsEmpty(veiVO.asString("Cidade.UnidadeFederativa.UF")));

			// Prop
			if (!veiculoProprio) {
				addProp(veic, veiVO);
			}

			// se nao gerou erro, adiciona para o elemento pai
			rodo.addContent(veic);
		}
	}

	/**
	 * Writes one valePed per toll-voucher row. With TIPPAG "E" the payer CNPJ comes from
	 * CNPJEMITENTE, otherwise from CNPJPAG.
	 */
	private void addValePedagio(final Element rodo) throws Exception {
		queValePedagio.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsValePedagio = null;
		try {
			rsValePedagio = queValePedagio.executeQuery();
			while (rsValePedagio.next()) {
				final Element valePed = new Element("valePed");

				// CNPJForn
				XMLUtils.addContentElement(valePed, "CNPJForn", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJFORNECEDOR")));

				// nCompra
				XMLUtils.addContentElement(valePed, "nCompra", StringUtils.getNullAsEmpty(rsValePedagio.getString("NUCOMPRA")));

				// CNPJPg
				if ("E".equals(rsValePedagio.getString("TIPPAG"))) {
					XMLUtils.addContentElement(valePed, "CNPJPg", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJEMITENTE")));
				} else {
					XMLUtils.addContentElement(valePed, "CNPJPg", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJPAG")));
				}

				// vValePed
				XMLUtils.addContentElement(valePed, "vValePed", dfValor2_en.format(rsValePedagio.getDouble("VLRPEDAGIO")));

				rodo.addContent(valePed);
			}
		} finally {
			JdbcUtils.closeResultSet(rsValePedagio);
		}
	}

	/**
	 * Writes one lacRodo per seal row; a null seal number becomes an empty tag.
	 */
	private void addLacres(final Element rodo) throws Exception {
		queLacre.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsLacre = null;

		try {
			rsLacre = queLacre.executeQuery();
			while (rsLacre.next()) {
				final Element lacRodo = new Element("lacRodo");

				// nLacre
				XMLUtils.addContentElement(lacRodo, "nLacre", StringUtils.getNullAsEmpty(rsLacre.getString("NUMLACRE")));

				rodo.addContent(lacRodo);
			}
		} finally {
			JdbcUtils.closeResultSet(rsLacre);
		}
	}

	/**
	 * Called only for vehicles that are not the company's own. The owner partner decides CNPJ or
	 * CPF, the vehicle's ANTT registration is mandatory (CORE_E04263), and tpProp is written only
	 * when TIPOPROP is set.
	 */
	private void addProp(final Element veic, final DynamicVO veiVO) throws Exception {
		final Element prop = new Element("prop");

		DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
				new Object[] { veiVO.asBigDecimal("CODPARC") });

		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(prop, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(prop, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		// RNTRC
		if (StringUtils.isEmpty(veiVO.asString("ANTT"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04263", 
					new Exception("O Registro na Agência Nacional de Transporte Terrestre para o veículo "
							+ veiVO.asBigDecimal("CODVEICULO") 
							+ " não foi informado. Por favor, atualize a informação no cadastro de veículos."));
		}
		XMLUtils.addContentElement(prop, "RNTRC", veiVO.asString("ANTT"));

		// XNome
		XMLUtils.addContentElement(prop, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

		// IE
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
				NFeUtils.InscricaoEstadual.DESTINATARIO);
		XMLUtils.addContentElement(prop, "IE", inscricaoEstadual);

		// UF
		XMLUtils.addContentElement(prop, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// TPPROP
		if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOPROP")) != null) {
			XMLUtils.addContentElement(prop, "tpProp", veiVO.asString("TIPOPROP"));
		}

		veic.addContent(prop);
	}

	/**
	 * Called only before version 3. When the insurance row has no positive VLRCARGA, vCarga falls
	 * back to the note's transported-document total. For example, 0 with a total of 1500 gives
	 * "1500.00"; if both are zero, the tag is left out.
	 */
	private void addSeg(final Element infCTeNorm) throws Exception {
		queTGFSEG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queTGFSEG.executeQuery();
			double vCarga = getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"));
			while (rset.next()) {               
				final Element seg = new Element("seg");

				XMLUtils.addContentElement(seg, "respSeg", Integer.valueOf(rset.getInt("RESPSEG")));
				if (!StringUtils.isEmpty(rset.getString("NOMESEG"))) {
					XMLUtils.addContentElement(seg, "xSeg", StringUtils.getNullAsEmpty(rset.getString("NOMESEG")));
				}
				if (!StringUtils.isEmpty(rset.getString("NUMAPO"))) {
					XMLUtils.addContentElement(seg, "nApol", StringUtils.getNullAsEmpty(rset.getString("NUMAPO")));
				}
				if (!StringUtils.isEmpty(rset.getString("NUMAVE"))) {
					XMLUtils.addContentElement(seg, "nAver", StringUtils.getNullAsEmpty(rset.getString("NUMAVE")));
				}
				// valor da carga do seguro, ou o valor da carga do documento quando nao informado
				if (rset.getDouble("VLRCARGA") > 0) {
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(rset.getDouble("VLRCARGA")));
				} else if (vCarga > 0){
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(vCarga));
				}
				infCTeNorm.addContent(seg);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Groups the previous documents by issuing partner, using one emiDocAnt with one idDocAnt per
	 * partner. For example, rows (P1, A), (P2, B), (P1, C) give two emiDocAnt, and P1's holds A
	 * and C. A row with both a key and a paper type adds both children. docAnt is attached only if
	 * at least one row exists.
	 */
	protected void addDocAnt(Element infCTeNorm) throws Exception {
		queTGFDANT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queTGFDANT.executeQuery();
			boolean temDocAnt = false;

			Element docAnt = new Element("docAnt");

			// Uma tag de parceiro para um conjunto de chaves de um mesmo parceiro
			Map<BigDecimal, Element> idDocAntPorParceiro = new HashMap<>();

			while (rset.next()) {
				temDocAnt = true;

				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				Element idDocAnt = idDocAntPorParceiro.get(codParc);
				if (idDocAnt == null) {
					Element emiDocAnt = new Element("emiDocAnt");
					docAnt.addContent(emiDocAnt);

					DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });

					if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
						XMLUtils.addContentElement(emiDocAnt, "CNPJ", parceiroVO.asString("CGC_CPF"));
					} else {
						XMLUtils.addContentElement(emiDocAnt, "CPF", parceiroVO.asString("CGC_CPF"));
					}

					String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);

					XMLUtils.addContentElement(emiDocAnt, "IE", inscricaoEstadual);
					XMLUtils.addContentElement(emiDocAnt, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
					XMLUtils.addContentElement(emiDocAnt, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

					idDocAnt = new Element("idDocAnt");
					emiDocAnt.addContent(idDocAnt);
					idDocAntPorParceiro.put(codParc, idDocAnt);
				}

				// se chave de acesso não vazia...
				if (StringUtils.isNotEmpty(rset.getString("CHAVEDANT"))) {
					Element idDocAntEle = new Element("idDocAntEle");
					idDocAnt.addContent(idDocAntEle);
					if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
						XMLUtils.addContentElement(idDocAntEle, "chCTe", rset.getString("CHAVEDANT"));
					} else {
						XMLUtils.addContentElement(idDocAntEle, "chave", rset.getString("CHAVEDANT"));
					}
				}

				if (StringUtils.isNotEmpty(rset.getString("TPDOCTA"))) {
					Element idDocAntPap = new Element("idDocAntPap");
					idDocAnt.addContent(idDocAntPap);
					XMLUtils.addContentElement(idDocAntPap, "tpDoc", rset.getString("TPDOCTA"));
					XMLUtils.addContentElement(idDocAntPap, "serie", rset.getString("SERIE").trim());
					// ResultSet column labels are matched case-insensitively, so "subser" and
					// "SUBSER" read the same column.
					if (StringUtils.isNotEmpty(rset.getString("subser"))) {
						XMLUtils.addContentElement(idDocAntPap, "subser", rset.getString("SUBSER").trim());
					}
					XMLUtils.addContentElement(idDocAntPap, "nDoc", rset.getString("NDOC"));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date dEmi = rset.getDate("DEMI");
					XMLUtils.addContentElement(idDocAntPap, "dEmi", sdf.format(dEmi));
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
	 * Each transported-document row is routed by CODMODDOC. 55 becomes infNFe with its key; 0 and
	 * 99 become infOutros (tpDoc "00" or 99, with descOutros only for 99); any other model becomes
	 * infNF with the model code from ComercialNFEUtils. Multimodal operations attach the unit data
	 * to each. CORE_E04264 is raised if no row exists.
	 */
	protected void addInfNF(Element infDoc) throws Exception {
		queTGFNCT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		boolean temInfNF = false;
		ResultSet rset = null;

		try {
			rset = queTGFNCT.executeQuery();
			while (rset.next()) {
				temInfNF = true;
				int codModDoc = rset.getInt("CODMODDOC");
				// 55: NF-e
				if (codModDoc == 55) {
					Element infNFe = new Element("infNFe");
					XMLUtils.addContentElement(infNFe, "chave", rset.getString("CHAVENFE"));
					if ("6".equals(tipoOperacaoVO.asString("TIPMODALCTE"))) {
						addInfUnidTransp(infNFe);
					}
					infDoc.addContent(infNFe);
				// 0 e 99: outros documentos
				} else if (codModDoc == 0 || codModDoc == 99) {
					Element infOutros = new Element("infOutros");
					if (codModDoc == 0) {
						XMLUtils.addContentElement(infOutros, "tpDoc", "00");
					} else {
						XMLUtils.addContentElement(infOutros, "tpDoc", codModDoc);
					}
					if (codModDoc == 99) {
						XMLUtils.addContentElement(infOutros, "descOutros", StringUtils.getNullAsEmpty(rset.getString("DESCRDOC")));
					}
					XMLUtils.addContentElement(infOutros, "nDoc", rset.getString("NUMERO"));
					XMLUtils.addContentElement(infOutros, "dEmi", yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
					if (rset.getDouble("VLRNOTA") > 0) {
						XMLUtils.addContentElement(infOutros, "vDocFisc", dfValor2_en.format(rset.getDouble("VLRNOTA")));
					}
					Timestamp dtPrevEntrega = rset.getTimestamp("DTPREVENT");
					if (dtPrevEntrega != null) {
						XMLUtils.addContentElement(infOutros, "dPrev", yyyyMMddHifenFormat.format(rset.getTimestamp("DTPREVENT")));	
					}
					if ("6".equals(tipoOperacaoVO.asString("TIPMODALCTE"))) {
						addInfUnidTransp(infOutros);
					}
					infDoc.addContent(infOutros);
				} else {
					Element infNF = new Element("infNF");
					XMLUtils.addContentElement(infNF, "mod", ComercialNFEUtils.getCodModDocGov(rset.getInt("CODMODDOC")));
					XMLUtils.addContentElement(infNF, "serie", StringUtils.trim(rset.getString("SERIE")));
					XMLUtils.addContentElement(infNF, "nDoc", rset.getString("NUMERO"));
					XMLUtils.addContentElement(infNF, "dEmi", yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
					XMLUtils.addContentElement(infNF, "vBC", dfValor2_en.format(rset.getDouble("BASEICMS")));
					XMLUtils.addContentElement(infNF, "vICMS", dfValor2_en.format(rset.getDouble("VLRICMS")));
					XMLUtils.addContentElement(infNF, "vBCST", dfValor2_en.format(rset.getDouble("BASEST")));
					XMLUtils.addContentElement(infNF, "vST", dfValor2_en.format(rset.getDouble("VLRST")));
					XMLUtils.addContentElement(infNF, "vProd", dfValor2_en.format(rset.getDouble("VLRTOTPROD")));
					XMLUtils.addContentElement(infNF, "vNF", dfValor2_en.format(rset.getDouble("VLRNOTA")));
					XMLUtils.addContentElement(infNF, "nCFOP", rset.getInt("CFOP"));
					if ("6".equals(tipoOperacaoVO.asString("TIPMODALCTE"))) {
						addInfUnidTransp(infNF);
					}
					infDoc.addContent(infNF);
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
	 * Called once for each transported document, so each document gets its own copy of the note's
	 * transport units. Seal lists are split on commas and trimmed, so "A1, B2" gives two
	 * lacUnidTransp. An exception while adding one seal is swallowed and only that seal is
	 * dropped.
	 */
	protected void addInfUnidTransp(Element infNFe) throws Exception {
		// infUnidTransp
		queTGFUTR.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		ResultSet rsetUca = null;
		try {
			rset = queTGFUTR.executeQuery();

			while (rset.next()) {
				Element infUnidTransp = new Element("infUnidTransp");
				XMLUtils.addContentElement(infUnidTransp, "tpUnidTransp", rset.getString("TPUNIDTRANSP"));
				XMLUtils.addContentElement(infUnidTransp, "idUnidTransp", rset.getString("IDUNIDTRANSP"));
				String[] lacreTransp = rset.getString("NLACRE").split(",");
				for (String contLacre : lacreTransp) {
					Element lacUnidTransp = new Element("lacUnidTransp");
					try {
						XMLUtils.addContentElement(lacUnidTransp, "nLacre", contLacre.trim());
						infUnidTransp.addContent(lacUnidTransp);
					} catch (Exception e) {
					}
				}

				// infUnidCarga
				queTGFUCA.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsetUca = queTGFUCA.executeQuery();

				while (rsetUca.next()) {
					Element infUnidCarga = new Element("infUnidCarga");
					XMLUtils.addContentElement(infUnidCarga, "tpUnidCarga", rsetUca.getString("TPUNIDCARGA"));
					XMLUtils.addContentElement(infUnidCarga, "idUnidCarga", rsetUca.getString("IDUNIDCARGA"));
					String[] lacreCarga = rsetUca.getString("NLACRE").split(",");

					for (String contLacreC : lacreCarga) {
						Element lacUnidCarga = new Element("lacUnidCarga");
						try {
							XMLUtils.addContentElement(lacUnidCarga, "nLacre", contLacreC.trim());
							infUnidCarga.addContent(lacUnidCarga);
						} catch (Exception e) {
						}

					}
					if (!("0".equals(rsetUca.getString("QTDRAT")) || "null".equals(rsetUca.getString("QTDRAT")))) {
						XMLUtils.addContentElement(infUnidCarga, "qtdRat", rsetUca.getString("QTDRAT").replace(",", "."));
					}
					infUnidTransp.addContent(infUnidCarga);
				}

				infNFe.addContent(infUnidTransp);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * A normal CT-e gets infCarga with vCarga (the transported-document total) and proPred. CT-e
	 * OS gets infServico with xDescServ from the same PRODPRED column. vCargaAverb is added only
	 * from version 3 and only when positive.
	 */
	protected void addInfCarga(Element infCTeNorm) throws Exception {
		Element infCarga;
		if (!ehCTeOS) {
			infCarga = new Element("infCarga");
			XMLUtils.addContentElement(infCarga, "vCarga", dfValor2_en.format(getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"))));
		} else {
			infCarga = new Element("infServico");
		}
		XMLUtils.addContentElement(infCarga, !ehCTeOS ? "proPred" : "xDescServ", StringUtils.getNullAsEmpty(rsetTGFCAB.getString("PRODPRED")));
		addInfQTo(infCarga);
		if (rsetTGFCAB.getDouble("VLRCARGAAVERB") > 0 && CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			XMLUtils.addContentElement(infCarga, "vCargaAverb", dfValor2_en.format(rsetTGFCAB.getDouble("VLRCARGAAVERB")));
		}
		infCTeNorm.addContent(infCarga);
	}

	/**
	 * SUM returns one row even when the note has no documents; its NULL reads as 0 through
	 * getDouble. The no-row branch is a further guard.
	 */
	protected double getVCarga(final BigDecimal nuNota) throws Exception {
		ResultSet rs = null;
		try {
			queTotalTGFNCT.setNamedParameter("NUNOTA", nuNota);
			rs = queTotalTGFNCT.executeQuery();
			if (!rs.next())
				return 0d;

			return rs.getDouble(1);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * A normal CT-e writes one infQ per measure row, with unit and type. CT-e OS writes a single
	 * infQ with the summed quantity. Because a SUM query always returns a row, the CORE_E04265
	 * error can arise only for a normal CT-e. For example, 12.5 becomes qCarga "12.5000".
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
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04265", new Exception("Não há unidades de medida informadas."));
		}
	}

	/**
	 * The order inside imp is fixed: ICMS, then vTotTrib with infAdFisco, then ICMSUFFim, then
	 * infTribFed.
	 */
	protected void addImpTo(Element infCte) throws Exception {
		Element imp = new Element("imp");
		addICMSto(imp);
		addVTotTrib(imp);
		addIcmsDifalPartilhado(imp);
		buildImpostosRetidoNota(imp);
		infCte.addContent(imp);
	}

	/**
	 * Checks the same two conditions as buildTotTributacao, so the StringBuilder is always set
	 * when this writes infAdFisco.
	 */
	private void addVTotTrib(Element imp) throws Exception{
		boolean isParamLEI12741FONTEpreenchido = StringUtils.isNotEmpty(paramLEI12741FONTE);
		if (isParamLEI12741FONTEpreenchido && temLeiTrasparencia()) {
			XMLUtils.addContentElement(imp, "vTotTrib", dfValor2_en.format(totTributacao.getVlrTotTrib()));
			XMLUtils.addContentElement(imp, "infAdFisco", totTributacao.getStbInfAdFisco().toString());
		}
	}

	/**
	 * Uses the national rate alone when it is positive, otherwise federal plus municipal. For
	 * example, a note of 1000 with 13.45% federal and 2% municipal gives 134.50 + 20.00 = 154.50.
	 * The text then reads "R$ 20,00 (2,00% Municipal), R$ 134,50 (13,45% Federal)". With 10%
	 * national, the result is just 100.00.
	 */
	protected void buildTotTributacao() throws Exception, SQLException {
		boolean isParamLEI12741FONTEpreenchido = StringUtils.isNotEmpty(paramLEI12741FONTE);
		if (isParamLEI12741FONTEpreenchido && temLeiTrasparencia()) {
			double vlrTotPrest = rsetTGFCAB.getDouble("VLRNOTA");
			double vlrTributoMunicipal = 0;
			double vlrTributoFederal = 0;
			double vlrTributoNacional = 0;
			double vlrTotTrib = 0;
			StringBuilder stbInfAdFisco = new StringBuilder();
			
			PercCargaMediaTrib percCargaMediaTrib = getPercCargaMediaTrib();

			stbInfAdFisco.append("O valor aproximado de tributos incidentes sobre o valor deste servico e de R$ ");
			if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0) {
				if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0) {
					vlrTributoNacional = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribNacional() / 100.0);
					vlrTotTrib = vlrTributoNacional;
				}

				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoNacional));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribNacional()));
				stbInfAdFisco.append("% Nacional)");
			} else {
				if (percCargaMediaTrib.getPerCargaMediaTribFederal() > 0) {
					vlrTributoFederal = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribFederal() / 100.0);
				}
				if (percCargaMediaTrib.getPerCargaMediaTribMunicipal() > 0) {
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
			
			totTributacao.setVlrTotTrib(vlrTotTrib);
			totTributacao.setStbInfAdFisco(stbInfAdFisco);
		}
	}

	/**
	 * Returns zero rates when the query finds no row. A second row means the services carry
	 * different average tax loads, and raises CORE_E04266.
	 */
	private PercCargaMediaTrib getPercCargaMediaTrib() throws Exception {
		PercCargaMediaTrib percCargaMediaTrib = new PercCargaMediaTrib();

		quePercCargaMedTrib.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsPercCargaMedTrib = null;
		try {
			rsPercCargaMedTrib = quePercCargaMedTrib.executeQuery();
			if (rsPercCargaMedTrib.next()) {
				percCargaMediaTrib.setPerCargaMediaTribMunicipal(rsPercCargaMedTrib.getDouble("PERCCMTMUN"));
				percCargaMediaTrib.setPerCargaMediaTribFederal(rsPercCargaMedTrib.getDouble("PERCCMTFED"));
				percCargaMediaTrib.setPerCargaMediaTribNacional(rsPercCargaMedTrib.getDouble("PERCCMTNAC"));

			}
			// caso tenha mais de uma linha, erro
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
	 * Applies only to TIPMOV "V" notes whose operation type does not set the rule to "N". With "P"
	 * it follows the partner: its own flag "S" or a CLASSIFICMS found in "C-P-X". Otherwise it
	 * applies only when the operation type's value is "S". carregaNota already rejects a partner
	 * with an empty classification.
	 */
	private boolean temLeiTrasparencia() throws Exception{
		boolean result = false;
		String tipoAplicLeiTranspNaTop = tipoOperacaoVO.asString("APLICLEITRANSP");

		if ("V".equals(rsetTGFCAB.getString("TIPMOV")) && !"N".equals(tipoAplicLeiTranspNaTop)) {
			if ("P".equals(tipoAplicLeiTranspNaTop)){
				result = "S".equals(parceiroVO.asString("APLICLEITRANSP")) || "C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS"))>-1;
			} else {
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}		
		return result;
	}

    /**
     * Values of one ICMS row, copied out of the ResultSet so the group builders do not read the
     * cursor.
     */
    private static class ImpostoICMS {
        public double valor;
        public double base;
        public double baseReduzida;
        public double percentualReducaoBase;
        public double aliquota;
        public int codTrib;
        public boolean isIcmsUfOrigDifUfDest;
        public String codBenefNaUF;
        public double vlrRepRed;
        public double vlrRepRedSemDesc;
    }

    /**
     * A company under the simplified regime always gets ICMSSN, without reading the items.
     * Otherwise every ICMS row adds its own child to the same ICMS element, chosen by CODTRIB;
     * codes not listed add no child. The element is attached only if the query returned a row.
     */
    private void addICMSto(Element imp) throws Exception {
        Element icmsElement = new Element("ICMS");
        if (br.com.meldaria.modelcore.comercial.nfe.NFeUtils.ehEmpresaOptantePeloSimples(empresaVO)) {
            addSimplesNacional(icmsElement);

            imp.addContent(icmsElement);
        } else {
            boolean temICMS = false;
            this.queTotIcmsTGFITE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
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
                    icms.codBenefNaUF = rsIcms.getString("CODBENEFNAUF");
                    icms.vlrRepRed = rsIcms.getDouble("VLRREPRED");
                    icms.vlrRepRedSemDesc = rsIcms.getDouble("VLRREPREDSEMDESC");

                    switch (icms.codTrib) {
                        case 0:
                            addIcmsIntegral(icmsElement, icms);
                            break;
                        case 20:
                        case 90:
                            addIcmsComReducaoBase(icmsElement, icms, icms.codTrib == 90);
                            break;
                        case 40:
                        case 41:
                        case 51:
                            addIcmsNaoTributado(icmsElement, icms);
                            break;
                        case 60:
                            addIcmsST(icmsElement, icms);
                            break;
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
     * From version 3 the CST "90" precedes indSN "1"; older versions write only indSN.
     */
    private void addSimplesNacional(Element icmsElement) throws Exception {
        Element indSN = new Element("ICMSSN");

        if (br.com.meldaria.modelcore.comercial.nfe.CTeUtils.ehCTeVersao3OuSuperior(this.versao)) {
            XMLUtils.addContentElement(indSN, "CST", "90");
        }

        XMLUtils.addContentElement(indSN, "indSN", "1");
        icmsElement.addContent(indSN);
    }

    /**
     * One group name covers codes 40, 41 and 51, and the CST tag carries the code itself.
     */
    private void addIcmsNaoTributado(Element icmsElement, ImpostoICMS icms) throws Exception {
        Element icms45 = new Element("ICMS45");

        XMLUtils.addContentElement(icms45, "CST", icms.codTrib);
        icmsElement.addContent(icms45);
    }

    /**
     * Uses the full base, not the reduced one, since this group has no base reduction.
     */
    private void addIcmsIntegral(Element icmsElement, ImpostoICMS icms) throws Exception {
        Element icms00 = new Element("ICMS00");
        icmsElement.addContent(icms00);
        XMLUtils.addContentElement(icms00, "CST", "00");
        XMLUtils.addContentElement(icms00, "vBC", dfValor2_en.format(icms.base));
        XMLUtils.addContentElement(icms00, "pICMS", dfValor2_en.format(icms.aliquota));
        XMLUtils.addContentElement(icms00, "vICMS", dfValor2_en.format(icms.valor));
    }

    /**
     * Code 90 with the origin UF differing from the issuer's goes to ICMSOutraUF. Otherwise the
     * tag is "ICMS" plus the zero-padded code (ICMS20 or ICMS90). pRedBC is always written for 20
     * but only when non-zero for 90: code 90 at 0% omits it, while code 20 at 0% writes "0.00".
     */
    private void addIcmsComReducaoBase(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional) throws Exception {
        if (icms.isIcmsUfOrigDifUfDest && icms.codTrib == 90) {
            addIcmsOutraUf(icmsElement, icms, pRedBcOpcional);
        } else {
            Element icmsXX = new Element("ICMS" + StringUtils.stringZero(icms.codTrib, 2));
            XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(icms.codTrib, 2));
            if (!pRedBcOpcional || icms.percentualReducaoBase != 0.0) {
                XMLUtils.addContentElement(icmsXX, "pRedBC", dfValor2_en.format(icms.percentualReducaoBase));
            }
            XMLUtils.addContentElement(icmsXX, "vBC", dfValor2_en.format(icms.baseReduzida));
            XMLUtils.addContentElement(icmsXX, "pICMS", dfValor2_en.format(icms.aliquota));
            XMLUtils.addContentElement(icmsXX, "vICMS", dfValor2_en.format(icms.valor));
            if (utilizaNtCTe2024001v100 || utilizaNtCTe2024002v104) {
                this.adicionaTagvICMSDesonECBenef(icmsXX, icms);
            }

            icmsElement.addContent(icmsXX);
        }
    }

    /**
     * The ST group takes the reduced base, value and rate of the row as the retained figures, plus
     * the benefit tags when an NT flag is on.
     */
    private void addIcmsST(Element icmsElement, ImpostoICMS icms) throws Exception {
        Element icmsXX = new Element("ICMS" + StringUtils.stringZero(icms.codTrib, 2));

        XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(icms.codTrib, 2));
        XMLUtils.addContentElement(icmsXX, "vBCSTRet", dfValor2_en.format(icms.baseReduzida));
        XMLUtils.addContentElement(icmsXX, "vICMSSTRet", dfValor2_en.format(icms.valor));
        XMLUtils.addContentElement(icmsXX, "pICMSSTRet", dfValor2_en.format(icms.aliquota));
        if (utilizaNtCTe2024001v100 || utilizaNtCTe2024002v104) {
            this.adicionaTagvICMSDesonECBenef(icmsXX, icms);
        }

        icmsElement.addContent(icmsXX);
    }

    /**
     * Same choice as the reduced-base group for the optional reduction percentage, with the
     * OutraUF-suffixed tag names.
     */
    private void addIcmsOutraUf(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional)
            throws Exception {
        Element icmsOutraUf = new Element("ICMSOutraUF");
        XMLUtils.addContentElement(icmsOutraUf, "CST", StringUtils.stringZero(icms.codTrib, 2));

        if (!pRedBcOpcional || icms.percentualReducaoBase != 0.0) {
            XMLUtils.addContentElement(icmsOutraUf, "pRedBCOutraUF", dfValor2_en.format(icms.percentualReducaoBase));
        }

        XMLUtils.addContentElement(icmsOutraUf, "vBCOutraUF", dfValor2_en.format(icms.baseReduzida));
        XMLUtils.addContentElement(icmsOutraUf, "pICMSOutraUF", dfValor2_en.format(icms.aliquota));
        XMLUtils.addContentElement(icmsOutraUf, "vICMSOutraUF", dfValor2_en.format(icms.valor));
        if (utilizaNtCTe2024001v100 || utilizaNtCTe2024002v104) {
            this.adicionaTagvICMSDesonECBenef(icmsOutraUf, icms);
        }

        icmsElement.addContent(icmsOutraUf);
    }

    /**
     * vICMSDeson is the sum of the two relief values, written only when the row has a benefit
     * code. That code has separator characters replaced by spaces and is then set to a width of
     * 10, or 8 for UFs in the parameter, with truncation off. Without a code, both tags are
     * removed by name.
     */
    private void adicionaTagvICMSDesonECBenef(Element element, ImpostoICMS icms) {
        double vlrDesoneracao = icms.vlrRepRed + icms.vlrRepRedSemDesc;
        String uf = StringUtils.trim(this.empresaVO.asString("Cidade.UnidadeFederativa.UF"));
        int qtdCaracteresTagCBenef = 10;
        if (this.paramUfPer8CTagCBene.indexOf(uf) > -1) {
            qtdCaracteresTagCBenef = 8;
        }

        String codBenef = StringUtils.trim(icms.codBenefNaUF);
        if (StringUtils.isNotEmpty(codBenef)) {
            XMLUtils.addContentElement(element, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
            boolean truncOverFlow = false;
            String cBenefNormalizado = StringUtils.stringZero(ComercialNFEUtils.trocaCaracterPorEspaco(icms.codBenefNaUF), qtdCaracteresTagCBenef, truncOverFlow);
            XMLUtils.addContentElement(element, "cBenef", cBenefNormalizado);
        } else {
            XMLUtils.removeChildIgnoringNameSpace(element, "vICMSDeson");
            XMLUtils.removeChildIgnoringNameSpace(element, "cBenef");
        }

    }

    /**
     * vTPrest and vRec come first. The components come from the multiple-components query and fall
     * back to the simple one only when that query returned no row.
     */
    private void addPrestTo(Element infCte) throws Exception {
        Element vPrest = new Element("vPrest");

        addTotalPrestacaoServico(vPrest);
        addValorReceber(vPrest);
        if (!addMultiplosComponentesPrestacaoServico(vPrest)) {
            addComponentesPrestacaoServico(vPrest);
        }

        infCte.addContent(vPrest);
    }

    /**
     * When the first row of the credit query has CALCREDPREICMCON "S" and an ICMS row exists, vRec
     * = VLRTOT − ICMS + ICMS × rate / 100. For example, 1000, 120 and 20% give 904. Otherwise vRec
     * is the installment sum, plus the tax total when the partner flag CONSIDTOTITENSTRIB is "S".
     * With no data, it is 0.00.
     */
    protected void addValorReceber(Element vPrest) throws Exception {
        ResultSet rs = null;
        ResultSet icms = null;
        ResultSet tgfIte = null;
        boolean calcCred = false;

        double vRec = 0.0D;
        double icmsRetSt = 0.0D;

        try {
            this.queVReceber.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            this.queCredConvICMS.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            this.queTotIcmsTGFITE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            rs = this.queVReceber.executeQuery();
            icms = this.queTotIcmsTGFITE.executeQuery();
            tgfIte = this.queCredConvICMS.executeQuery();

            calcCred = tgfIte.next() && "S".equals(tgfIte.getString("CALCREDPREICMCON"));

            if (calcCred && icms.next()) {
                icmsRetSt = icms.getDouble("VLRICMS");

                // Only the first ICMS row is used in the formula.
                vRec = tgfIte.getDouble("VLRTOT") - icmsRetSt + (icmsRetSt * (tgfIte.getDouble("PERCREDPREICMCON") / 100.0));
            } else if (rs.next()) {
                vRec = rs.getDouble("VREC");
                if ("S".equals(this.parceiroVO.asString("CONSIDTOTITENSTRIB"))) {
                    vRec = vRec + this.totTributacao.getVlrTotTrib();
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeResultSet(icms);
            JdbcUtils.closeResultSet(tgfIte);
        }

        preencherTagVRec(vPrest, vRec);
    }

    protected void preencherTagVRec(Element vPrest, double vRec) {
        XMLUtils.addContentElement(vPrest, "vRec", dfValor2_en.format(vRec));
    }

    /**
     * vTPrest is written only when the total query returns a row. The tax total is added for
     * partners with CONSIDTOTITENSTRIB "S"; for example, 500 + 77.25 gives "577.25".
     */
    protected void addTotalPrestacaoServico(Element elem) throws Exception {
        this.queTotComponentesVlrPrestacao.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

        ResultSet rsTPrest = null;
        double vTPrest = 0;

        try {
            rsTPrest = this.queTotComponentesVlrPrestacao.executeQuery();
            if (rsTPrest.next()) {
                vTPrest = rsTPrest.getDouble("VTPREST");
                if ("S".equals(this.parceiroVO.asString("CONSIDTOTITENSTRIB"))) {
                    vTPrest = vTPrest + this.totTributacao.getVlrTotTrib();
                }
                XMLUtils.addContentElement(elem, "vTPrest", dfValor2_en.format(vTPrest));
            }
        } finally {
            JdbcUtils.closeResultSet(rsTPrest);
        }
    }

    /**
     * Names are cut to 15 characters. Type 1 is written with value "0.00", type 2 with its value,
     * and type 3 only when its value is positive. The result is true for any row read, even one
     * skipped as a zero type 3, so the fallback then does not run.
     */
    protected boolean addMultiplosComponentesPrestacaoServico(Element vPrest) throws Exception {
        this.queMultiplosComponentesVlrPrestacao.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

        ResultSet rsetMultComp = null;
        boolean existeComponente = false;

        try {
            rsetMultComp = this.queMultiplosComponentesVlrPrestacao.executeQuery();
            while (rsetMultComp.next()) {
                existeComponente = true;

                Element comp = new Element("Comp");
                String nome = StringUtils.getNullAsEmpty(rsetMultComp.getString("DESCRCOMP"));

                if (nome.length() > 15) {
                    nome = nome.substring(0, 15);
                }

                if (rsetMultComp.getInt("TIPCOMP") == 1) {
                    XMLUtils.addContentElement(comp, "xNome", nome);
                    XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(0L));
                    vPrest.addContent(comp);
                } else if (rsetMultComp.getInt("TIPCOMP") == 2) {
                    XMLUtils.addContentElement(comp, "xNome", nome);
                    XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetMultComp.getDouble("VLRCOMP")));
                    vPrest.addContent(comp);
                } else if (rsetMultComp.getInt("TIPCOMP") == 3) {
                    if (rsetMultComp.getDouble("VLRCOMP") > 0.0) {
                        XMLUtils.addContentElement(comp, "xNome", nome);
                        XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetMultComp.getDouble("VLRCOMP")));
                        vPrest.addContent(comp);
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsetMultComp);
        }

        return existeComponente;
    }

    /**
     * Fallback when the note has no multiple components: every row is written with its name cut to
     * 15 characters and its value.
     */
    protected void addComponentesPrestacaoServico(Element vPrest) throws Exception {
        this.queComponentesVlrPrestacao.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

        ResultSet rsetComp = null;

        try {
            rsetComp = this.queComponentesVlrPrestacao.executeQuery();
            while (rsetComp.next()) {
                Element comp = new Element("Comp");
                String nome = StringUtils.getNullAsEmpty(rsetComp.getString("DESCRCOMP"));

                if (nome.length() > 15) {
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

    private void addDestTo(Element infCte) throws Exception {
        // The recipient is mandatory (CORE_E04267) unless the service is 3 or 4 with no recipient
        // set. A recipient set on a service 3 or 4 note is still written.
        if ((this.tipoOperacaoVO.asInt("TIPSERVCTE") != 3 && this.tipoOperacaoVO.asInt("TIPSERVCTE") != 4) || (this.rsetTGFCAB.getInt("CODPARCDEST") != 0)) {
            if (this.rsetTGFCAB.getInt("CODPARCDEST") == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04267", new Exception("O parceiro destinatário deve ser informado."));
            }

            Element exped = new Element("dest");

            DynamicVO parceiroVO = (DynamicVO) dwfFacade
                    .findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{this.rsetTGFCAB.getBigDecimal("CODPARCDEST")});

            addDadosCadastraisDest(exped, "enderDest", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, this.getVlrToma() == 3);

            infCte.addContent(exped);
        }
    }

    /**
     * Written only when a redispatch partner is set; that partner counts as tomador when
     * getVlrToma returns 2.
     */
    private void addRecebTo(Element infCte) throws Exception {
        if (this.rsetTGFCAB.getInt("CODPARCREDESPACHO") > 0) {
            Element exped = new Element("receb");

            DynamicVO parceiroVO = (DynamicVO) dwfFacade
                    .findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{this.rsetTGFCAB.getBigDecimal("CODPARCREDESPACHO")});

            addDadosCadastrais(exped, "enderReceb", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true, this.getVlrToma() == 2);

            infCte.addContent(exped);
        }
    }

    /**
     * Written only when a consignee partner is set, which fills the exped group; it counts as
     * tomador when getVlrToma returns 1.
     */
    private void addExpedTo(Element infCte) throws Exception {
        if (this.rsetTGFCAB.getInt("CODPARCCONSIGNATARIO") > 0) {
            Element exped = new Element("exped");

            DynamicVO parceiroVO = (DynamicVO) dwfFacade
                    .findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{this.rsetTGFCAB.getBigDecimal("CODPARCCONSIGNATARIO")});

            addDadosCadastrais(exped, "enderExped", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true,
                    this.getVlrToma() == 1);

            infCte.addContent(exped);
        }
    }

    /**
     * A missing sender is allowed only for service type 5, and raises CORE_E04268 otherwise. On a
     * global CT-e whose tomador is the recipient, the sender block carries the company's own data
     * instead of the partner's.
     */
    private void addRemTo(Element infCte) throws Exception {
        BigDecimal codParcRem = BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARCREMETENTE"));

        if (codParcRem.intValue() == 0) {
            if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 5) {
                return;
            }

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04268",
                    new Exception("O código do parceiro remetente não foi informado."));
        }

        Element rem = new Element("rem");

        DynamicVO parcRemVO = (DynamicVO) dwfFacade
                .findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParcRem});

        if (this.ehCTeGlobal() && this.ehTomadorDestinatario()) {
            addDadosCadastraisGlobalizado(rem, "enderReme");
        } else {
            addDadosCadastrais(rem, "enderReme", parcRemVO, NFeUtils.InscricaoEstadual.EMITENTE, true, false, (this.getVlrToma() == 0));
        }

        infCte.addContent(rem);
    }

    /**
     * Reads the note's collection and delivery rows and uses only the first one with TIPOTRANSP 0
     * whose TIPO equals tipo. The parent receives the tag only if such a row was found.
     */
    private void addLocColetaEntregaTo(Element pai, String tag, String tipo) throws Exception {
        Element locColeta = new Element(tag);
        this.queTGFNCE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rsTGFNCE = null;
        boolean temLocalColeta = false;

        try {
            rsTGFNCE = this.queTGFNCE.executeQuery();

            // Only the first row of the requested type with TIPOTRANSP 0 is used
            while (rsTGFNCE.next()) {
                if ((rsTGFNCE.getInt("TIPOTRANSP") != 0) || (!tipo.equals(rsTGFNCE.getString("TIPO")))) {
                    continue;
                }

                DynamicVO parceiroVO = (DynamicVO) this.dwfFacade
                        .findEntityByPrimaryKeyAsVO("Parceiro", rsTGFNCE.getBigDecimal("CODPARC"));


                if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
                    XMLUtils.addContentElement(locColeta, "CNPJ", parceiroVO.asString("CGC_CPF"));
                } else {
                    XMLUtils.addContentElement(locColeta, "CPF", parceiroVO.asString("CGC_CPF"));
                }

                XMLUtils.addContentElement(locColeta, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

                String tipoEndereco = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
                String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"),
                        parceiroVO.asString("Endereco.NOMEEND"));
                XMLUtils.addContentElement(locColeta, "xLgr", (tipoEndereco + " " + logradouro).trim());
                XMLUtils.addContentElement(locColeta, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

                String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
                if (!StringUtils.isEmpty(complemento)) {
                    complemento = StringUtils.ltrim(complemento);
                    XMLUtils.addContentElement(locColeta, "xCpl", complemento);
                }

                String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"),
                        parceiroVO.asString("Bairro.NOMEBAI"));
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

        if (temLocalColeta)
            pai.addContent(locColeta);
    }

    /**
     * The observation text is collected in this order: the first item's standard and free text,
     * then the header's standard observation, then the header text. Each part is trimmed and
     * followed by a space, and line breaks become spaces. compl is appended only if at least one
     * child was written.
     */
    protected void addComplTo(Element infCte) throws Exception {
        Element compl = new Element("compl");

        StringBuffer obs = new StringBuffer();
        String nomeUsu = "";

        ResultSet rsetObsIte = null;
        try {
            this.queOBSITE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
            rsetObsIte = this.queOBSITE.executeQuery();
            if (rsetObsIte.next()) {
                if (rsetObsIte.getInt("CODOBSPADRAO") > 0) {
                    DynamicVO obsVO = (DynamicVO) this.dwfFacade
                            .findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
                                    new Object[] { rsetObsIte.getBigDecimal("CODOBSPADRAO") });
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

        // Observação Padrão
        if (this.rsetTGFCAB.getInt("CODOBSPADRAO") > 0) {
            DynamicVO obsVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO(
                    "ObservacaoNotasFiscais",
                    new Object[] { this.rsetTGFCAB.getBigDecimal("CODOBSPADRAO") });
            if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {
                obs.append(obsVO.asString("OBSERVACAO").trim()).append(" ");
            }
        }

        // Observação
        if (!StringUtils.isEmpty(this.rsetTGFCAB.getString("OBSERVACAO"))) {
            obs.append(this.rsetTGFCAB.getString("OBSERVACAO").trim()).append(" ");
        }

        // Usuário
        if (this.rsetTGFCAB.getBigDecimal("CODUSU") != null) {
            DynamicVO usuarioVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Usuario",
                    this.rsetTGFCAB.getBigDecimal("CODUSU"));
            nomeUsu = StringUtils.isNotEmpty(usuarioVO.asString("NOMEUSUCPLT"))
                    ? usuarioVO.asString("NOMEUSUCPLT")
                    : StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSU"));
        }

        // xCaracAd is limited to 15 characters, xCaracSer to 30 and xEmi to 20. xEmi also needs
        // the add-xEmi parameter to be on.
        if (StringUtils.isNotEmpty(this.rsetTGFCAB.getString("CARACAD"))) {
            String caracAd = limitaTagsCte(this.rsetTGFCAB.getString("CARACAD"), 15);
            XMLUtils.addContentElement(compl, "xCaracAd", caracAd);
        }

        if (StringUtils.isNotEmpty(this.rsetTGFCAB.getString("CARACSER"))) {
            String caracSer = limitaTagsCte(this.rsetTGFCAB.getString("CARACSER"), 30);
            XMLUtils.addContentElement(compl, "xCaracSer", caracSer);
        }

        if (StringUtils.isNotEmpty(nomeUsu) && this.paramAddTagxEmiCompl) {
            XMLUtils.addContentElement(compl, "xEmi", limitaTagsCte(nomeUsu.trim(), 20));
        }

        if (!StringUtils.isEmpty(obs)) {
            String obsStr = NFeUtils.removeCaracteresEspeciais(obs.toString());
            obsStr = obsStr.replace("\r\n", " ");
            obsStr = obsStr.replace("\n", " ");
            XMLUtils.addContentElement(compl, "xObs", obsStr.trim());
        }

        addObsCont(compl);

        if (!compl.getChildren().isEmpty()) {
            infCte.addContent(compl);
        }
    }

    /**
     * Trims and then cuts to the given length. For example, "  ABCDEFGHIJKLMNOPQ " with 15 gives
     * "ABCDEFGHIJKLMNO".
     */
    protected String limitaTagsCte(String conteudoCampo, int tamanhoDefinido) {
        String conteudoLimitado = conteudoCampo.trim();
        int tamanhoCampo = conteudoLimitado.length();
        if (tamanhoCampo > tamanhoDefinido)
            conteudoLimitado = conteudoLimitado.substring(0, tamanhoDefinido);
        return conteudoLimitado;
    }

    /**
     * The SQL comes from a parameter and must accept :NUNOTA and return XCAMPO and XTEXTO columns;
     * each row becomes one ObsCont. Any failure, including a bad query, is rethrown as CORE_E04269
     * carrying the original message.
     */
    protected void addObsCont(Element compl) throws Exception {
        String queInfoAdicional = StringUtils.getEmptyAsNull((String) MGECoreParameter
                .getParameter("com.cte.query.infoadicional.xmlnota"));
        try {
            if (queInfoAdicional != null) {
                NativeSql infoAdicionalQuery = new NativeSql(jdbc);
                infoAdicionalQuery.appendSql(queInfoAdicional);
                infoAdicionalQuery.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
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
                    new Exception(
                            "Erro ao executar a query do parametro QUEINFADCXMLCTE.\n" + e.getMessage()));
        }
    }

    protected void addIdeTo(Element infCTe, ChaveNFe chaveCTe) throws Exception {
        Element ide = new Element("ide");

        XMLUtils.addContentElement(ide, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
        XMLUtils.addContentElement(ide, "cCT", chaveCTe.getNumeroAleatorio());
        addCFOP(ide);

        // Before version 3 forPag is written from FORMPGTCTE, falling back to CIF_FOB when it is
        // empty.
        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            int formaPagamento = 1;
            if (StringUtils.isNotEmpty(rsetTGFCAB.getString("FORMPGTCTE"))) {
                formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("FORMPGTCTE"));
            } else {
                formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("CIF_FOB"));
            }
            XMLUtils.addContentElement(ide, "forPag", formaPagamento);
        }

        // 57 - CTe; 67 - CTeOS
        XMLUtils.addContentElement(ide, "mod",
                ComercialNFEUtils.getCodModDocGov(tipoOperacaoVO.asInt("CODMODDOC")));
        XMLUtils.addContentElement(ide, "serie",
                CTeUtils.validaSerie(rsetTGFCAB.getString("SERIENOTA")));
        XMLUtils.addContentElement(ide, "nCT", chaveCTe.getNumeroNota());

        String dhEmi = null;
        // An EPEC note keeps its stored emission time and offset. Otherwise the date of DTMOV is
        // combined with the current time of the company's UF, and from version 3 the UF offset is
        // appended.
        if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            dhEmi = StringUtils.isEmpty(rsetTGFCAB.getString("DHEMISSEPEC"))
                    ? this.buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV"))
                            + NfeTimeZone.getInstance().getTimeZoneByUf(
                                    "cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"))
                    : yyyyMMddTHHmmssHifenFormat.format(rsetTGFCAB.getTimestamp("DHEMISSEPEC"))
                            + rsetTGFCAB.getString("FUSOEMISSEPEC");
        } else {
            dhEmi = StringUtils.isEmpty(rsetTGFCAB.getString("DHEMISSEPEC"))
                    ? this.buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV"))
                    : yyyyMMddTHHmmssHifenFormat.format(rsetTGFCAB.getTimestamp("DHEMISSEPEC"));
        }

        XMLUtils.addContentElement(ide, "dhEmi", dhEmi);
        String tipoDaCte = StringUtils
                .getEmptyAsNull(empresaVO.asString("EmpresaFinanceiro.TIPODACTE"));
        // tpImp is "1" when the company has no DACTE type configured, and "2" otherwise.
        XMLUtils.addContentElement(ide, "tpImp", (tipoDaCte == null ? "1" : "2"));
        int tipoEmissaoCTe = chaveCTe.getTipoEmissao();
        XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoCTe);
        XMLUtils.addContentElement(ide, "cDV", chaveCTe.getDigitoVerificador());

        // The note's own environment wins, and the company's is used only when the note has none.
        String tpAmb = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("TPAMBCTE"));
        if (StringUtils.isEmpty(tpAmb)) {
            tpAmb = StringUtils.getNullAsEmpty(empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
        }
        XMLUtils.addContentElement(ide, "tpAmb", tpAmb);
        XMLUtils.addContentElement(ide, "tpCTe",
                CTeUtils.geTipoCTe(tipoOperacaoVO.asString("TIPOCTE")));

        // Programas de Emissão: 0=Aplicativo do contribuinte
        XMLUtils.addContentElement(ide, "procEmi", "0");
        XMLUtils.addContentElement(ide, "verProc", paramVersaoSistema);

        if (ehCTeGlobal()) {
            XMLUtils.addContentElement(ide, "indGlobalizado", "1");
        }

        if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
            addCTeDeOrigem(ide);
        }
        DynamicVO cidEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",
                new Object[] { empresaVO.asBigDecimal("CODCID") });
        String nomeCidadeEmp = ComercialNFEUtils.trocaCaracterPorEspaco(cidEmpVO.asString("NOMECID"));
        XMLUtils.addContentElement(ide, "cMunEnv",
                cidEmpVO.asBigDecimalOrZero("CODMUNFIS"));
        XMLUtils.addContentElement(ide, "xMunEnv", nomeCidadeEmp);
        XMLUtils.addContentElement(ide, "UFEnv", cidEmpVO.asString("UnidadeFederativa.UF"));

        // Modals "3", "6" and "2" map to two-digit codes, and any other value is written as "01".
        String tipModal = (tipoOperacaoVO.asString("TIPMODALCTE"));
        if ("3".equals(tipModal)) {
            XMLUtils.addContentElement(ide, "modal", "03");
        } else if ("6".equals(tipModal)) {
            XMLUtils.addContentElement(ide, "modal", "06");
        } else if ("2".equals(tipModal)) {
            XMLUtils.addContentElement(ide, "modal", "02");
        } else {
            XMLUtils.addContentElement(ide, "modal", "01");
        }

        XMLUtils.addContentElement(ide, "tpServ", tipoOperacaoVO.asInt("TIPSERVCTE"));
        // CT-e OS writes indIEToma right after tpServ. A normal CT-e writes it after retira, from
        // version 3 only, followed by the tomador group inside ide.
        if (this.ehCTeOS) {
            this.addIndIEToma(ide);
        }

        DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"),
                this.dwfFacade);
        String nomeCidadeParc = ComercialNFEUtils
                .trocaCaracterPorEspaco(cidParcVO.asString("NOMECID"));
        XMLUtils.addContentElement(ide, "cMunIni",
                cidParcVO.asBigDecimalOrZero("CODMUNFIS"));
        XMLUtils.addContentElement(ide, "xMunIni", nomeCidadeParc);
        XMLUtils.addContentElement(ide, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

        DynamicVO cidParcDestVO = ComercialUtils
                .getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), this.dwfFacade);
        String nomeCidadeParcDest = ComercialNFEUtils
                .trocaCaracterPorEspaco(cidParcDestVO.asString("NOMECID"));
        XMLUtils.addContentElement(ide, "cMunFim",
                cidParcDestVO.asBigDecimalOrZero("CODMUNFIS"));
        XMLUtils.addContentElement(ide, "xMunFim", nomeCidadeParcDest);
        XMLUtils.addContentElement(ide, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));
        if (!this.ehCTeOS) {
            XMLUtils.addContentElement(ide, "retira", "1");
        }
        if (CTeUtils.ehCTeVersao3OuSuperior(versao) && !this.ehCTeOS) {
            this.addIndIEToma(ide);
        }
        if (!this.ehCTeOS) {
            this.addTomador(ide);
        }

        // Cte em contingência - início
        // 5 – FS-DA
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
                String dhConti = this.yyyyMMddHifenFormat
                        .format(rsetTGFCAB.getTimestamp("DTMOV")) + "T"
                        + this.HHmmssFormat.format(
                                TimeUtils.bigDecimal2Timestamp(rsetTGFCAB.getBigDecimal("HRMOV")));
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
        // Cte em contingência - final

        infCTe.addContent(ide);
    }

    /**
     * Only for service type 4 (redispatch): the first previous document's key becomes
     * chCTeMultimodal under infServVinc.
     */
    private void addInfServVinc(Element infCTeNorm) throws Exception {
        if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 4) {
            ResultSet rsDocAnteior = null;
            try {
                this.queDocAnterior.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
                rsDocAnteior = this.queDocAnterior.executeQuery();
                if (rsDocAnteior.next()) {
                    Element infServVinc = new Element("infServVinc");
                    infCTeNorm.addContent(infServVinc);
                    Element infCTeMultimodal = new Element("infCTeMultimodal");
                    infServVinc.addContent(infCTeMultimodal);
                    XMLUtils.addContentElement(infCTeMultimodal, "chCTeMultimodal",
                            rsDocAnteior.getString("CHAVEDANT"));
                }
            } finally {
                JdbcUtils.closeResultSet(rsDocAnteior);
            }
        }
    }

    protected void addIndIEToma(final Element ide) {
        final Element indIEToma = new Element("indIEToma");
        indIEToma.setText(getIndIEToma(this.parceiroVO));
        ide.addContent(indIEToma);
    }

    /**
     * Classification "C" or a foreign partner gives "9". An exempt IE (empty, "ISENTO" or
     * "ISENTA") gives "2" when the UF allows exempt tomadores and "9" when it does not; anything
     * else gives "1". For example, an empty IE in an unlisted UF gives "2". Callers compare the
     * result with == against literals, which holds only while this returns literals.
     */
    protected String getIndIEToma(final DynamicVO parceiroVO) {
        if (("C".equals(parceiroVO.asString("CLASSIFICMS")))
                || (this.ehParceiroEstrangeiro(parceiroVO))) {
            return "9";
        }

        if (!"C".equals(parceiroVO.asString("CLASSIFICMS"))
                && ehInscEstadualIsenta(parceiroVO.asString("IDENTINSCESTAD"))
                && this.ufPermiteTomadorContribuinteIsento(parceiroVO)) {
            return "2";
        }

        if (!"C".equals(parceiroVO.asString("CLASSIFICMS"))
                && ehInscEstadualIsenta(parceiroVO.asString("IDENTINSCESTAD"))
                && !this.ufPermiteTomadorContribuinteIsento(parceiroVO)) {
            return "9";
        }

        return "1";
    }

    /**
     * The lowest positive item CFOP is left-padded to 4 digits, and its description becomes natOp.
     * A note without one fails with CORE_E04270.
     */
    protected void addCFOP(Element ide) throws Exception {
        int codCfop = getCodCfop();
        if (codCfop > 0) {
            BigDecimal cfop = BigDecimal.valueOf(codCfop);
            XMLUtils.addContentElement(ide, "CFOP", StringUtils.stringZero(cfop, 4));

            DynamicVO cfopVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
                    "ClassificacaoFiscalOperacao", new Object[] { cfop });
            XMLUtils.addContentElement(ide, "natOp", cfopVO.asString("DESCRCFO"));
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04270",
                    new Exception("A informação do CFOP é obrigatória."));
        }
    }

    private int getCodCfop() throws Exception {
        int codCfop = 0;
        queCFOP.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
        ResultSet rset = null;
        try {
            rset = queCFOP.executeQuery();
            if (rset.next()) {
                codCfop = rset.getInt(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
        return codCfop;
    }

    /**
     * True for CFOPs in 2000..2999 or 6000..6999. For example, 6353 is true and 5353 is false.
     */
    private boolean ehOperacaoInterEstadual() throws Exception {
        boolean ehOperacaoInterEstadual = false;
        int cfop = this.getCodCfop();
        if (((cfop >= 6000) && (cfop < 7000)) || ((cfop >= 2000) && (cfop < 3000))) {
            ehOperacaoInterEstadual = true;
        }
        return ehOperacaoInterEstadual;
    }

    /**
     * Codes 0 to 3 give toma3 (toma03 before version 3) holding just the code. Code 4 gives toma4
     * with the partner's full data. CT-e OS always gets a bare toma element filled with the
     * partner's data.
     */
    protected void addTomador(Element elem) throws Exception {
        int vlrToma = getVlrToma();
        Element toma = null;

        if (vlrToma != 4) {
            if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
                toma = new Element("toma3");
            } else {
                toma = new Element("toma03");
            }

            if (!this.ehCTeOS) {
                elem.addContent(toma);
                XMLUtils.addContentElement(toma, "toma", vlrToma);
            } else {
                toma = new Element("toma");
                elem.addContent(toma);
            }
        } else {
            if (!this.ehCTeOS) {
                toma = new Element("toma4");
                elem.addContent(toma);
                XMLUtils.addContentElement(toma, "toma", "4");
            } else {
                toma = new Element("toma");
                elem.addContent(toma);
            }
        }

        if ((vlrToma == 4) || this.ehCTeOS) {
            addDadosCadastrais(toma, "enderToma", parceiroVO,
                    (homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO
                            : NFeUtils.InscricaoEstadual.TRANSPORTADORA),
                    false, false, true);
        }
    }

    /**
     * Indica o tomador do serviço, comparando o parceiro da nota com o remetente,
     * consignatário, redespacho e destinatário.
     *
     * @return 0, 1, 2, 3, 4
     * @throws SQLException
     */
    protected int getVlrToma() throws SQLException {
        // Compares the note's partner with each role in a fixed order and takes the first match:
        // sender 0, consignee 1, redispatch 2, recipient 3, else 4. For example, a partner that is
        // both sender and recipient gives 0.
        int vlrToma = 4;
        if (rsetTGFCAB.getInt("CODPARC") == rsetTGFCAB.getInt("CODPARCREMETENTE")) {
            vlrToma = 0;
        } else if (rsetTGFCAB.getInt("CODPARC") == rsetTGFCAB.getInt("CODPARCCONSIGNATARIO")) {
            vlrToma = 1;
        } else if (rsetTGFCAB.getInt("CODPARC") == rsetTGFCAB.getInt("CODPARCREDESPACHO")) {
            vlrToma = 2;
        } else if (rsetTGFCAB.getInt("CODPARC") == rsetTGFCAB.getInt("CODPARCDEST")) {
            vlrToma = 3;
        }
        return vlrToma;
    }

	/**
	 * Adiciona dados do parceiro (notas normais)
	 *
	 * @param elePai               : nó pai
	 * @param nomeTagEndereco      : nome da tag de endereço do parceiro
	 * @param parceiroVO           : vo de parceiro
	 * @param inscricao            : tipo da inscrição estadual
	 * @param substTagsHomologacao : substitui nome e fantasia em homologação
	 * @param omitirFantasia       : não gera a tag xFant
	 * @param ehTomador            : parceiro é o tomador do serviço
	 */
	protected void addDadosCadastrais(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO,
			NFeUtils.InscricaoEstadual inscricao, boolean substTagsHomologacao, boolean omitirFantasia, boolean ehTomador)
			throws Exception {
		// nro documento parc
		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			// Legal entities (TIPPESSOA "J") get CNPJ; every other type gets CPF.
			XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		// inscricao estadual
		if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && (getIndIEToma(parceiroVO) == "2")) {
			// From version 3, a tomador with indIEToma "2" gets "ISENTO". With "9", a national
			// tomador gets its IE only if one is stored and it is not an individual
			// non-contributor, and a foreign tomador gets none. In all other cases the formatted
			// IE is written, except for individual non-contributors. A foreign partner without an
			// IE gets an empty tag when that parameter is on.
			XMLUtils.addContentElement(elePai, "IE", "ISENTO");
		} else if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && (getIndIEToma(parceiroVO) == "9")
				&& !ehParceiroEstrangeiro(parceiroVO)) {
			if (StringUtils.isNotEmpty(parceiroVO.asString("IDENTINSCESTAD")) && !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
				String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
				XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);
			}
		} else if ((!CTeUtils.ehCTeVersao3OuSuperior(versao) || !ehTomador || (getIndIEToma(parceiroVO) == "1"))
				&& !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
			String inscricaoEstadual = null;
			if (ehParceiroEstrangeiro(parceiroVO) && StringUtils.isEmpty(parceiroVO.asString("IDENTINSCESTAD")) && paramNPreIEVazEst) {
				inscricaoEstadual = "";
			} else {
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
			}
			XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);
		}

		// razao social e nome fantasia
		String nome = null;
		String fantasia = null;
		// In homologation mode, names that allow replacement are swapped for the fixed notice. The
		// hyphen-free wording is used only from version 4 in UFs that findUf accepts.
		if (substTagsHomologacao && homologacao) {
			if (CTeUtils.ehCTeVersao4OuSuperior(versao) && findUf(ufVersao4)) {
				nome = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				fantasia = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			} else {
				nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				fantasia = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			}
		} else {
			nome = parceiroVO.asString("RAZAOSOCIAL");
			fantasia = parceiroVO.asString("NOMEPARC");
		}

		XMLUtils.addContentElement(elePai, "xNome", nome);

		if (!omitirFantasia) {
			XMLUtils.addContentElement(elePai, "xFant", fantasia);
		}

		// telefone
		String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai, "fone", telefone);
		}

		// endereco
		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);

		// logadouro
		String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"), parceiroVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo + " " + logradouro).trim());

		// nro
		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

		// complemento
		String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}

		// bairro
		String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);

		// cidade
		XMLUtils.addContentElement(enderTag, "cMun", Integer.valueOf(parceiroVO.asInt("Cidade.CODMUNFIS")));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());

		// nro cep
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));

		// sigla uf
		XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// cod pais
		String codigoFiscalPais = StringUtils.stringZero(Integer.valueOf(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);

		// descr pais
		String nomePais = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);

		// email
		String email = getEmailValido(parceiroVO.asString("EMAILCTE"));
		if (!StringUtils.isEmpty(email)) {
			XMLUtils.addContentElement(elePai, "email", email);
		} else {
			email = getEmailValido(parceiroVO.asString("EMAILNFE"));
			if (!StringUtils.isEmpty(email)) {
				XMLUtils.addContentElement(elePai, "email", email);
			}
		}

	}

	/**
	 * Fills the partner block with the company's own CNPJ, IE and address. In production the name
	 * is fixed to "DIVERSOS", and in homologation mode it is the notice text chosen by version and
	 * UF.
	 */
	private void addDadosCadastraisGlobalizado(Element elePai, String nomeTagEndereco) throws Exception {

		// CNPJ
		XMLUtils.addContentElement(elePai, "CNPJ", empresaVO.asString("CGC"));

		// inscricao estadual
		XMLUtils.addContentElement(elePai, "IE",
				NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		// razao social e nome fantasia
		String nome = null;
		if (homologacao) {
			if (CTeUtils.ehCTeVersao4OuSuperior(versao) && findUf(ufVersao4)) {
				nome = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			} else {
				nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			}
		} else {
			nome = "DIVERSOS";
		}
		XMLUtils.addContentElement(elePai, "xNome", nome);

		// telefone
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai, "fone", telefone);
		}

		// endereco
		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);

		// logadouro
		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo + " " + logradouro).trim());

		// nro
		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

		// complemento
		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}

		// bairro
		String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"), empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);

		// cidade
		XMLUtils.addContentElement(enderTag, "cMun", Integer.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());

		// nro cep
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));

		// sigla uf
		XMLUtils.addContentElement(enderTag, "UF", empresaVO.asString("Cidade.UnidadeFederativa.UF"));

		// cod pais
		String codigoFiscalPais = StringUtils.stringZero(Integer.valueOf(empresaVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);

		// descr pais
		String nomePais = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);

	}

	/**
	 * Differs from addDadosCadastrais in these ways. A global CT-e whose tomador is the sender
	 * writes company data here. No IE is written for an indIEToma "9" tomador. The SUFRAMA code is
	 * added as ISUF, no trade name is written, and only EMAILNFE is used.
	 */
	private void addDadosCadastraisDest(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO,
			NFeUtils.InscricaoEstadual inscricao, boolean ehTomador) throws Exception {
		if (ehCTeGlobal() && this.ehTomadorRemetente()) {
			addDadosCadastraisGlobalizado(elePai, nomeTagEndereco);
		} else {

			// nro documento parc
			if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
				XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
			} else {
				XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
			}

			// inscricao estadual
			if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && (getIndIEToma(parceiroVO) == "2")) {
				XMLUtils.addContentElement(elePai, "IE", "ISENTO");
			} else if ((!CTeUtils.ehCTeVersao3OuSuperior(versao) || !ehTomador || (getIndIEToma(parceiroVO) == "1"))
					&& !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
				String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
						inscricao);
				XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);
			}

			// razao social e nome fantasia
			String nome = null;

			if (homologacao) {
				if (CTeUtils.ehCTeVersao4OuSuperior(versao) && findUf(ufVersao4)) {
					nome = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				} else {
					nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				}
			} else {
				nome = parceiroVO.asString("RAZAOSOCIAL");
			}

			XMLUtils.addContentElement(elePai, "xNome", nome);

			// telefone
			String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
			if (!StringUtils.isEmpty(telefone)) {
				XMLUtils.addContentElement(elePai, "fone", telefone);
			}

			// ISUF
			String isuf = parceiroVO.asString("ComplementoParc.CODSUFRAMA");
			if (!StringUtils.isEmpty(isuf)) {
				XMLUtils.addContentElement(elePai, "ISUF", isuf);
			}

			// endereco
			Element enderTag = new Element(nomeTagEndereco);
			elePai.addContent(enderTag);

			// logadouro
			String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
			String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"),
					parceiroVO.asString("Endereco.NOMEEND"));
			XMLUtils.addContentElement(enderTag, "xLgr", (tipo + " " + logradouro).trim());

			// nro
			XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

			// complemento
			String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
			if (!StringUtils.isEmpty(complemento)) {
				complemento = StringUtils.ltrim(complemento);
				XMLUtils.addContentElement(enderTag, "xCpl", complemento);
			}

			// bairro
			String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));
			XMLUtils.addContentElement(enderTag, "xBairro", bairro);

			// cidade
			XMLUtils.addContentElement(enderTag, "cMun", Integer.valueOf(parceiroVO.asInt("Cidade.CODMUNFIS")));
			String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
			XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());

			// nro cep
			XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));

			// sigla uf
			XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

			// cod pais
			String codigoFiscalPais = StringUtils
					.stringZero(Integer.valueOf(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")), 4);
			XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);

			// descr pais
			String nomePais = NFeUtils
					.removeCaracteresEspeciais(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
			XMLUtils.addContentElement(enderTag, "xPais", nomePais);

			// email
			String emailNFe = getEmailValido(parceiroVO.asString("EMAILNFE"));
			if (!StringUtils.isEmpty(emailNFe)) {
				XMLUtils.addContentElement(elePai, "email", emailNFe);
			}
		}
	}

	/**
	 * True only for individuals whose indIEToma works out to "9".
	 */
	protected boolean ehPessoaFisicaNaoContribuinte(DynamicVO parceiroVO) {
		return ("F".equals(parceiroVO.asString("TIPPESSOA")) && getIndIEToma(parceiroVO) == "9");
	}

	/**
	 * Used before version 3. A redispatch (service 4) references the first previous document's
	 * key. A complementary CT-e references its origin's key, but only when that origin's
	 * STATUSNOTA is "L".
	 */
	private void addCTeDeOrigem(Element ide) throws Exception {
		if (tipoOperacaoVO.asInt("TIPSERVCTE") == 4) {
			ResultSet rsDocAnteior = null;
			try {
				queDocAnterior.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsDocAnteior = queDocAnterior.executeQuery();
				if (rsDocAnteior.next()) {
					XMLUtils.addContentElement(ide, "refCTE", rsDocAnteior.getString("CHAVEDANT"));
				}
			} finally {
				JdbcUtils.closeResultSet(rsDocAnteior);
			}
		} else if ("C".equals(tipoOperacaoVO.asString("TIPOCTE"))) {
			ResultSet rsNotaOrig = null;
			try {
				queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsNotaOrig = queryNOTAORIG.executeQuery();
				if (rsNotaOrig.next()) {
					BigDecimal numeroNotaOrigem = rsNotaOrig.getBigDecimal("NUNOTAORIG");
					queTGFCABOrigem.setNamedParameter("NUNOTA", numeroNotaOrigem);
					ResultSet rsTGFCabOrig = null;
					try {
						rsTGFCabOrig = queTGFCABOrigem.executeQuery();
						if (rsTGFCabOrig.next()) {
							if ("L".equals(rsTGFCabOrig.getString("STATUSNOTA"))) {
								XMLUtils.addContentElement(ide, "refCTE", rsTGFCabOrig.getString("CHAVECTE"));
							}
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
	 * Adiciona o emitente ao elemento informado
	 *
	 * @param infNfe elemento pai onde o emitente é adicionado
	 */
	protected void addEmitenteTo(Element infNfe) throws Exception {
		// In homologation mode this also sets ufVersao4, which the later partner blocks read. IEST
		// is added from version 3 and CRT from version 4.
		Element emit = new Element("emit");

		XMLUtils.addContentElement(emit, "CNPJ", empresaVO.asString("CGC"));

		// inscricao estadual
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"),
				NFeUtils.InscricaoEstadual.EMITENTE);
		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);

		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			addIEST(emit);
		}

		// razao social
		String razaoSocial = null;
		String nomeFantasia = null;
		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
		DynamicVO unidadeFederativaVO = cidadeVO.asDymamicVO("UnidadeFederativa");

		if (homologacao) {
			ufVersao4 = unidadeFederativaVO.asString("UF");
			if (CTeUtils.ehCTeVersao4OuSuperior(versao) && findUf(ufVersao4)) {
				razaoSocial = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				nomeFantasia = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			} else {
				razaoSocial = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				nomeFantasia = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			}
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL"));
			nomeFantasia = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("NOMEFANTASIA"));
		}

		XMLUtils.addContentElement(emit, "xNome", razaoSocial);
		XMLUtils.addContentElement(emit, "xFant", nomeFantasia);

		addEnderecoEmitente(emit);

		// Identificação Código de Regime Tributário
		if (CTeUtils.ehCTeVersao4OuSuperior(versao)) {
			XMLUtils.addContentElement(emit, "CRT", empresaVO.asBigDecimal("CODREGTRIB"));
		}

		infNfe.addContent(emit);
	}

	/**
	 * True when the parameter is empty or does not contain the UF as a substring; a listed UF
	 * gives false and the hyphenated notice. Callers reach it only in homologation mode, after
	 * addEmitenteTo has set ufVersao4.
	 */
	protected boolean findUf(String uf) throws Exception {
		if (StringUtils.isNotEmpty(paramUfNaoAceitamCTeSeparado)) {
			return paramUfNaoAceitamCTeSeparado.indexOf(uf) == -1;
		} else {
			return true;
		}
	}

	/**
	 * Runs only when the ICMS query for tax code 60 returns a row. It then takes the largest
	 * registration the company holds in the destination UF that is valid on DTNEG; NULLVALUE
	 * treats a missing start or end date as open-ended. DTNEG is passed as a dd/MM/yyyy string,
	 * and no tag is written when none is found.
	 */
	private void addIEST(Element emit) throws Exception {
		String iest = null;
		NativeSql queInscricaoUF = null;
		ResultSet rs_queInscricaoUF = null;
		queTotIcms060TGFITE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rs = null;
		try {
			rs = queTotIcms060TGFITE.executeQuery();
			if (rs.next()) {
				DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"),
						dwfFacade);

				// Obtendo a UF de destino
				int ufDestino = cidParcDestVO.asInt("UnidadeFederativa.CODUF");

				queInscricaoUF = new NativeSql(jdbc);
				queInscricaoUF.appendSql("SELECT MAX(IUF.INSCRICAO) AS INSCRICAO ");
				queInscricaoUF.appendSql("FROM TSIIUF IUF ");
				queInscricaoUF.appendSql("WHERE IUF.CODEMP = :CODEMP ");
				queInscricaoUF.appendSql("AND IUF.CODUF = :CODUF ");
				queInscricaoUF.appendSql("AND :DTNEG BETWEEN NULLVALUE(IUF.DTINIVALIDADE, :DTNEG) ");
				queInscricaoUF.appendSql("AND NULLVALUE(IUF.DTFIMVALIDADE, :DTNEG)");

				queInscricaoUF.setNamedParameter("CODEMP", empresaVO.asBigDecimalOrZero("CODEMP"));
				queInscricaoUF.setNamedParameter("CODUF", ufDestino);
				queInscricaoUF.setNamedParameter("DTNEG",
						TimeUtils.formataDDMMYYYY(rsetTGFCAB.getTimestamp("DTNEG")));

				rs_queInscricaoUF = queInscricaoUF.executeQuery();

				if (rs_queInscricaoUF.next() && rs_queInscricaoUF.getString("INSCRICAO") != null) {
					XMLUtils.addContentElement(emit, "IEST", rs_queInscricaoUF.getString("INSCRICAO"));
				}
			}

		} finally {
			NativeSql.releaseResources(queInscricaoUF);
			JdbcUtils.closeResultSet(rs_queInscricaoUF);
			JdbcUtils.closeResultSet(rs);
		}
	}

	private void addEnderecoEmitente(Element emit) throws Exception {
		Element enderEmit = new Element("enderEmit");

		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderEmit, "xLgr", (tipo + " " + logradouro).trim());
		XMLUtils.addContentElement(enderEmit, "nro", StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if(!StringUtils.isEmpty(complemento)) {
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

		// Telefone apenas com dígitos; omitido quando vazio.
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(enderEmit, "fone", telefone);
		}

		emit.addContent(enderEmit);
	}

	/**
	 * cobr is written only when the note has titles. vLiq = VLRNOTA − DESCTERMACORD; for example,
	 * 1000 with 50 gives vDesc "50.00" and vLiq "950.00". The installment loop is do-while because
	 * the first title row was already consumed by the if. The dup entries are omitted when the
	 * hide-details parameter is on.
	 */
	protected void addDadosCobranca(Element infCte) throws Exception {
		// Dados da cobrança.
		ResultSet rsetTitulosDaNota = null;
		try {
			queTitulosDaNota.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
			rsetTitulosDaNota = queTitulosDaNota.executeQuery();
			if (rsetTitulosDaNota.next()) {
				Element cobranca = new Element("cobr");
				Element fatura = new Element("fat");
				// Número da fatura.
				XMLUtils.addContentElement(fatura, "nFat", rsetTGFCAB.getString("NUMNOTA"));
				// Valor original da fatura.
				XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));
				double vDesc = 0.0;
				// Informação do desconto da fatura.
				vDesc += rsetTGFCAB.getDouble("DESCTERMACORD");	
				if (vDesc > 0)
					XMLUtils.addContentElement(fatura, "vDesc", dfValor2_en.format(vDesc));
				// Valor líquido da fatura.
				XMLUtils.addContentElement(fatura, "vLiq", 
						dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA") - vDesc));
				cobranca.addContent(fatura);
				if (!paramEscondeDetFatura) {
					int parcela = 0;
					do {
						Element duplicata = new Element("dup");
						// Número de identificação do título.
						// Campo é composto por 9 posições do NUMNOTA da nota e 2 posições do número da parcela.
						// Exemplo: nota nro. 205, primeira parcela --> 000000205-01.
						XMLUtils.addContentElement(duplicata, "nDup", 
								(new StringBuilder().append(StringUtils.stringZero(rsetTGFCAB.getInt("NUMNOTA"), 9)).append("-")
										.append(StringUtils.stringZero(++parcela, 2)).toString()));
						XMLUtils.addContentElement(duplicata, "dVenc", yyyyMMddHifenFormat.
								format(rsetTitulosDaNota.getTimestamp("DTVENC")));
						XMLUtils.addContentElement(duplicata, "vDup", 
								dfValor2_en.format(rsetTitulosDaNota.getDouble("VLRDESDOB")));
						cobranca.addContent(duplicata);
					} while(rsetTitulosDaNota.next());
				}
				infCte.addContent(cobranca);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTitulosDaNota);
		}
	}

	/**
	 * Writes one infGTVe per GTVe key of the note, each with its components. xComp is added only
	 * for component type 6.
	 */
	private void addInfGTVe(Element infCte) throws Exception {
		queTGFIGTVE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null, rsetComp = null;
		try {
			rset = queTGFIGTVE.executeQuery(); 
			while (rset.next()) {
				Element infGTVe = new Element("infGTVe");
				XMLUtils.addContentElement(infGTVe, "chCTe", rset.getString("CHAVECTE"));
				queTGFCGTVE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				queTGFCGTVE.setNamedParameter("CHAVECTE", rset.getString("CHAVECTE"));
				rsetComp = queTGFCGTVE.executeQuery();
				while (rsetComp.next()) {
					Element comp = new Element("Comp");
					XMLUtils.addContentElement(comp, "tpComp", rsetComp.getInt("TIPOCOMP"));
					XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetComp.getBigDecimal("VCOMP")));
					if (6 == rsetComp.getInt("TIPOCOMP"))
						XMLUtils.addContentElement(comp, "xComp", rsetComp.getString("XCOMP"));
					infGTVe.addContent(comp);
				}
				infCte.addContent(infGTVe);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetComp);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * The seconds of the current UF time are kept and milliseconds dropped. No offset is included;
	 * callers append it where the version requires one.
	 */
	protected String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		// Aplica a hora atual do fuso da UF da empresa sobre a data informada.
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
		Timestamp hr = new Timestamp(
				NfeTimeZone.getInstance().getTimeByUf("cte_" 
						+ uf));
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
	 * Splits on commas and keeps only values that parse as numbers. For example, "10, 20,abc"
	 * gives [10, 20], and an empty parameter gives an empty list.
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		String[] nats = paramNATTITNAONOT.split(",");
		for (String nat : nats) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception e) {
				// Valores não numéricos são ignorados.
			}
		}
		return result;
	}

	/**
	 * Runs only for operation types with CALCDIFALPART "S" and service type 0, and reads only the
	 * first row. A positive DIFAL or FCP writes the real values. Otherwise an interstate CFOP with
	 * a non-contributor tomador writes the group with every value zero. pICMSInterPart appears
	 * only while the latest NT is not yet in force.
	 */
	private void addIcmsDifalPartilhado(Element imp) throws Exception {
		if (!"S".equals(tipoOperacaoVO.asString("CALCDIFALPART")) || tipoOperacaoVO.asInt("TIPSERVCTE") != 0)
			return;
		queIcmsPartilha.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsIcmsPartilha = null;
		try {
			rsIcmsPartilha = queIcmsPartilha.executeQuery();
			if (rsIcmsPartilha.next()) {
				boolean ultimaVersaoNT = (paramDtInicioUltimaNT == null) || (paramDtInicioUltimaNT.getTime() < System.currentTimeMillis());
				Element icmsUfFim = new Element("ICMSUFFim");
				if (rsIcmsPartilha.getDouble("VLRDIFALDEST") > 0 || rsIcmsPartilha.getDouble("VLRFCP") > 0) {
					XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("BASE")));
					XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCFCP")));
					XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQINTDEST")));
					XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQUOTA")));
					if (!ultimaVersaoNT) 
						XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCPARTDIFAL")));
					XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRFCP")));
					XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALDEST")));
					XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALREM")));
					imp.addContent(icmsUfFim);
				} else if (ehOperacaoInterEstadual() && "9".equals(getIndIEToma(parceiroVO))) {
					XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(0));
					if (!ultimaVersaoNT)
						XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(0));
					imp.addContent(icmsUfFim);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsIcmsPartilha);
		}			
	}

	public boolean ehParceiroEstrangeiro(DynamicVO vo) {
		// A Brazil country code of 0 turns the check off, so no partner counts as foreign.
		return paramCODPAISBRASIL != 0 && vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != paramCODPAISBRASIL;
	}

	/**
	 * Substring search of the UF code in the parameter text; a UF not found allows exempt
	 * tomadores.
	 */
	private boolean ufPermiteTomadorContribuinteIsento(DynamicVO parceiroVO) {
		String sigla = parceiroVO.asString("Cidade.UnidadeFederativa.UF");
		return paramUfsNaoAceitamTomadorContribuinteIsento.indexOf(sigla) == -1;
	}

	/**
	 * An empty or null IE counts as exempt, and "ISENTO" or "ISENTA" match in any letter case.
	 */
	private boolean ehInscEstadualIsenta(String inscricao) {
		boolean ehInscEstadualIsenta = false;
		if(StringUtils.isNotEmpty(inscricao)) {
			if("ISENTO".equals(inscricao.toUpperCase()) || "ISENTA".equals(inscricao.toUpperCase())) {
				ehInscEstadualIsenta = true;
			}
		} else {
			ehInscEstadualIsenta = true;
		}
		
		return ehInscEstadualIsenta;	
	}

	/**
	 * Null codes count as zero on both sides, so a note with neither sender nor partner set also
	 * gives true.
	 */
	private boolean ehTomadorRemetente() throws SQLException {
		return BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARCREMETENTE")).
				compareTo(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARC"))) == 0;
	}

	private boolean ehTomadorDestinatario() throws SQLException {
		return BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARCDEST")).
				compareTo(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARC"))) == 0;
	}

	/**
	 * Only the value "S" marks a global CT-e.
	 */
	private boolean ehCTeGlobal() throws SQLException {
		return "S".equals(rsetTGFCAB.getString("CTEGLOBAL"));
	}

	/**
	 * Builds an evGTV body from the note, company, partner and transport-guide entities, without
	 * touching rsetTGFCAB. Each guide entry appends its document data, species entries, company as
	 * sender, partner as recipient, the linked vehicle's plate and UF when present, and the
	 * company RNTRC.
	 */
	public Element gerarXmlGTV(BigDecimal nuNota, ChaveNFe chaveCTe) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO empVO = notaVO.asDymamicVO("Empresa");
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		DynamicVO gtvVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GuiaTransporteValores", new Object[] { nuNota });
		Element gtv = new Element("evGTV");
		XMLUtils.addContentElement(gtv, "descEvento", gtvVO.asString("DESCEVENTO"));
		
		Element infGtv = new Element("infGTV");
		gtv.addContent(infGtv);
		Collection infoGTV = gtvVO.asCollection("InformacoesGTV");
		for(Iterator iterator = infoGTV.iterator(); iterator.hasNext();){
			DynamicVO infGtvVO = (DynamicVO)iterator.next();
			XMLUtils.addContentElement(infGtv,"nDoc" , infGtvVO.asString("NUMINFGTV"));
			XMLUtils.addContentElement(infGtv,"id" , infGtvVO.asString("IDINFGTV"));
			XMLUtils.addContentElement(infGtv,"serie" , infGtvVO.asString("SERINFGTV"));
			XMLUtils.addContentElement(infGtv,"subserie" , infGtvVO.asString("SUBSERINFGTV"));
			XMLUtils.addContentElement(infGtv,"dEmi" , notaVO.asTimestamp("DTNEG"));
			XMLUtils.addContentElement(infGtv,"nDV" , infGtvVO.asInt("DIGVERINFGTV"));
			XMLUtils.addContentElement(infGtv,"qCarga" , infGtvVO.asBigDecimal("CARGAINFGTV"));
			infGtvVO.asCollection("EspeciesGTV");
			for(Iterator iteratorEspec = infoGTV.iterator(); iteratorEspec.hasNext();){
				DynamicVO especGtvVO = (DynamicVO)iteratorEspec.next();
				Element infEspecie = new Element("infEspecie");
				infGtv.addContent(infEspecie);
				XMLUtils.addContentElement(infEspecie, "tpEspecie", especGtvVO.asInt("NUMINFGTV"));
				XMLUtils.addContentElement(infEspecie, "vEspecie", especGtvVO.asBigDecimalOrZero("NUMINFGTV"));
			}
			
			Element rem = new Element("rem");
			infGtv.addContent(rem);
			XMLUtils.addContentElement(rem,"CNPJ" , empVO.asString("CGC"));
			XMLUtils.addContentElement(rem,"CPF" , empVO.asString("CGC"));
			XMLUtils.addContentElement(rem,"IE" , empVO.asString("INSCESTAD"));
			XMLUtils.addContentElement(rem,"UF" , empVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(rem,"xNome" , empVO.asString("RAZAOSOCIAL"));
			
			Element dest = new Element("dest");
			infGtv.addContent(dest);
			XMLUtils.addContentElement(dest,"CNPJ" , parcVO.asString("CGC"));
			XMLUtils.addContentElement(dest,"CPF" , parcVO.asString("CGC"));
			XMLUtils.addContentElement(dest,"IE" , parcVO.asString("INSCESTAD"));
			XMLUtils.addContentElement(dest,"UF" , parcVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(dest,"xNome" , parcVO.asString("RAZAOSOCIAL"));

			DynamicVO veiculoVO = infGtvVO.asDymamicVO("Veiculo");
			if(veiculoVO != null) {
				XMLUtils.addContentElement(infGtv,"placa" , veiculoVO.asString("PLACA"));
				XMLUtils.addContentElement(infGtv,"UF" , veiculoVO.asString("Cidade.UnidadeFederativa.UF"));
			}
			XMLUtils.addContentElement(infGtv,"RNTRC" , empVO.asString("RNTRC"));
		}
		return gtv;
	}

	/**
	 * Only values longer than 60 characters are changed. Commas become semicolons, the text is cut
	 * at the first semicolon, then at 60 characters, and trimmed. For example, a 70-character list
	 * "AAA,BBB…" keeps only "AAA". Shorter values are only trimmed and keep any commas.
	 */
	protected String getEmailValido(String email) {
		String emailPrincipal = email;
		if (!StringUtils.isEmpty(emailPrincipal) && (emailPrincipal.length() > 60)) {
			emailPrincipal = emailPrincipal.replace(",", ";");
			int indexPv = emailPrincipal.indexOf(";");
			if (indexPv > -1) {
				emailPrincipal = emailPrincipal.substring(0, indexPv);
			}
			if (emailPrincipal.length() > 60) {
				emailPrincipal = emailPrincipal.substring(0, 60);
			}
			emailPrincipal = emailPrincipal.trim();
		}
		return StringUtils.trim(emailPrincipal);
	}

	/**
	 * From version 4 a company in "SP" gets "35". Otherwise a UF whose SVC lookup returns 7 gets
	 * "43", and every other UF gets "35".
	 */
	protected String getCodUFIBGE(String empresaUF) {
		if (CTeUtils.ehCTeVersao4OuSuperior(versao) && "SP".equals(empresaUF)) {
			return "35";
		} else if (SvcCTePorUf.buscaSvcPorUf(empresaUF) == 7) {
			return "43";
		} else {
			return "35";
		}
	}

	/**
	 * Average tax-load rates in percent. Fields left unset default to 0, which buildTotTributacao
	 * treats as "not applicable".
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

	/**
	 * Values compared with the TIPO column of the collection and delivery rows in
	 * addLocColetaEntregaTo.
	 */
	private static interface TipoColetaEntrega {
		String COLETA = "C";
		String ENTREGA = "E";
	}
}
