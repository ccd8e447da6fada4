/*
 * Builds the XML tree of a road-modal CT-e, and of its EPEC contingency event, from one note
 * header row and the tables linked to it. getInstance reads system parameters and prepares
 * reusable named-parameter queries on a single JDBC session. gerarXmlNota then loads the header,
 * company, operation type and partner into fields through carregaNota, and the add* methods append
 * ide, compl, emit, the participants, vPrest, imp and a type-specific group under infCte, in that
 * order. Most add* methods read the open header cursor rsetTGFCAB, so a note must be loaded before
 * any of them runs, and releaseResources closes the session when the instance is done.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

public class GeradorXmlCTe {

	/**
	 * Upper bound for the xNome of each Comp element in addComponentesPrestacaoServico; longer
	 * descriptions are cut, so a 20-character description keeps only its first 15 characters.
	 */
	private static final int MAX_LEN_NOME_COMPONENTE = 15;
	private static final String SPACE_1 = " ";
	private static final String PESSOA_FISICA = "F";

	/**
	 * Written as the versao attribute of eventoCTe, the versaoEvento of detEvento and the
	 * versaoModal of infModal; infCte takes its version from CTeUtils, which receives the same
	 * text as its last argument.
	 */
	private static final String VERSAO_CTE = "2.00";

	// Locales
	private static final Locale BRAZIL = new Locale("pt", "BR");
	/**
	 * The Brazilian symbols give a comma decimal separator and the US symbols a point; XML numeric
	 * values are formatted with the point, while the readable tax text in infAdFisco uses the
	 * comma.
	 */
	private static final Locale ENGLISH = new Locale("en", "US");

	// Separadores
	private static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
	private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);

	/**
	 * These formatters are static and shared by every instance; yyyyMMddHifenFormat produces the
	 * date-only fields (dPrev, dEmi, dVenc and the date part of dhCont), and HHmmssFormat the time
	 * part of dhCont.
	 */
	private static final DateFormat yyMMFormat = new SimpleDateFormat("yyMM");
	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat ddMMyyFormat = new SimpleDateFormat("dd/MM/yy");
	private static final DateFormat HHmmssFormat = new SimpleDateFormat("HH:mm:ss");

	// Formatadores de decimais
	private static final DecimalFormat dfValor0_en = new DecimalFormat("###########.####", DS_POINT);
	/**
	 * dfValor2_en formats nearly every money value in the XML, so 1234.5 becomes "1234.50";
	 * dfValor4_en gives qCarga four decimals, and dfValor2_pt turns the same 1234.5 into "1234,50"
	 * for the infAdFisco sentence.
	 */
	private static final DecimalFormat dfValor1_en = new DecimalFormat("#0", DS_POINT);
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);
	private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000", DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
	private static final DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000", DS_COMMA);
	private static final DecimalFormat dfValor10_en = new DecimalFormat("#0.##########", DS_POINT);

	// Dados de homologacao
	private static final String CNPJ_HOMOLOGACAO = "99999999000191";
	/**
	 * When homologacao is true this text replaces the issuer's names and, depending on the flags
	 * passed to addDadosCadastrais, the participants' xNome and xFant.
	 */
	private static final String RAZ_SOCIAL_HOMOLOGACAO = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";

	private static final Pattern REGEX_VALIDA_NCM = Pattern.compile("[0-9]{2}|[0][1-9][0-9]{6}|[1-9][0-9]{7}");
	/**
	 * A plate must be three capital letters followed by four digits that are not all zero:
	 * "ABC1234" and "ABC0001" match, "ABC0000" and "abc1234" do not. The value is trimmed before
	 * matching in addVeic.
	 */
	private static final Pattern REGEX_VALIDA_PLACA = Pattern.compile("[A-Z]{3}(([1-9]\\d{3})|(0[1-9]\\d{2})|(00[1-9]\\d)|(000[1-9]))");
	/**
	 * REGEX_KG accepts "0" or one to six digits without a leading zero, that is 0 to 999999;
	 * REGEX_M3 does the same with up to three digits, 0 to 999. A minus sign never matches, so
	 * negative values are rejected.
	 */
	private static final Pattern REGEX_KG = Pattern.compile("0|[1-9]{1}[0-9]{0,5}");
	private static final Pattern REGEX_M3 = Pattern.compile("0|[1-9]{1}[0-9]{0,2}");

	// Servidores SVC e codigos IBGE das UFs correspondentes
	private static final int SVC_RS = 7;
	/**
	 * gerarXmlEPEC compares the result of SvcCTePorUf.buscaSvcPorUf with SVC_RS: a result of 7
	 * sends cOrgao 43, and any other result sends 35.
	 */
	private static final int SVC_SP = 8;
	private static final String COD_IBGE_RS = "43";
	private static final String COD_IBGE_SP = "35";

	private static final DateFormat yyyyMMddTHHmmssZZHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Pattern without a time-zone offset, used for dhEmi both when it comes from DHEMISSEPEC and
	 * when buildDataHoraTimeZone assembles it.
	 */
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Price table code read once per instance; zero makes carregarTGFTAB return at once, and the
	 * value is also bound as CODTAB of queTGFTAB during inicializaQueries.
	 */
	private int paramCODTABPMC;
	/**
	 * Item ordering mode, clamped to 0..9 in inicializaParametros; atualizaQueTGFITE maps each
	 * value to the SQL tags it removes.
	 */
	private int paramORDITENS;
	/**
	 * When true, addDadosCobranca writes only the fat group and skips every dup element.
	 */
	private boolean paramEscondeDetFatura;
	private String paramVersaoSistema;
	/**
	 * Comma-separated list of finance nature codes; parseParamNATTITNAONOT turns it into numbers
	 * that prepararQueryTitulosDaNota excludes from the titles query.
	 */
	private String paramNATTITNAONOT;
	private int paramTIPTITGNREST;
	/**
	 * Name of the source cited in infAdFisco; when it is empty, addVTotTrib writes neither
	 * vTotTrib nor infAdFisco.
	 */
	private String paramLEI12741FONTE;
	/**
	 * Every query below is created once on the shared jdbc session with reusable statements;
	 * callers rebind NUNOTA and the other named parameters before each execution, so a stale
	 * binding from the previous note is never used.
	 */
	private NativeSql queTGFCAB;
	private NativeSql queTGFDIN;
	private NativeSql queTGFECF;
	private NativeSql queTGFITE;
	private NativeSql queOBSITE;
	private NativeSql queCFOP;
	private NativeSql queTotIcmsTGFITE;
	private NativeSql queTGFNCT;
	private NativeSql queTGFDANT;
	private NativeSql queTGFSEG;
	private NativeSql queTotalTGFNCT;
	private NativeSql queTGFUNM;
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

	// Copias das queries originais, sem modificacoes, usadas para restaura-las
	// em atualizaQueTGFITE.
	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;

	/**
	 * Cursor positioned on the loaded header row; nearly every add* method reads its columns, so
	 * it stays open for the whole generation and gerarXmlNota closes it in its finally block.
	 */
	private ResultSet rsetTGFCAB;
	private ResultSet rsetTGFITE;

	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	/**
	 * Loaded by carregaNota from the header's CODEMP, CODTIPOPER with DHTIPOPER, and CODPARC;
	 * parceiroVO is the header partner, used for toma04 in EPEC and for toma4 in the CT-e.
	 */
	private DynamicVO empresaVO;

	/**
	 * Maps a negotiation timestamp to the price table number found for it; entries live as long as
	 * the instance, and a date whose lookup returned no row is not stored, so it is queried again
	 * next time.
	 */
	private Map<Timestamp, BigDecimal> cacheTabelaMedicamentos = new HashMap<Timestamp, BigDecimal>();
	/**
	 * Null until the first gerarXmlNota; then holds, per product code, the alternative volume
	 * flagged UNIDTRIB 'S', loaded once and reused for later notes on the same instance.
	 */
	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;

	/**
	 * True when the company's CT-e environment is "2"; it drives the replacement of names by
	 * RAZ_SOCIAL_HOMOLOGACAO and the inscription type used for the tomador.
	 */
	private boolean homologacao;

	// TGFITE mesclado por CFOP, CODPROD e USOPROD
	private boolean agruparProdutosNfe;
	/**
	 * Item printing mode computed by atualizaQueTGFITE; 0 and 1 remove tags from the item SQL, and
	 * 2 also turns off product grouping.
	 */
	private int tipoImpItensNota;

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	/**
	 * The steps must run in this order: the facade is needed by inicializaParametros to look up
	 * the HAUNI parameter, and the parameters must exist before inicializaQueries binds
	 * paramCODTABPMC to queTGFTAB. The session opened here stays open until releaseResources is
	 * called.
	 */
	public static GeradorXmlCTe getInstance() throws Exception {
		GeradorXmlCTe gerador = new GeradorXmlCTe();
		gerador.dwfFacade = EntityFacadeFactory.getDWFFacade();
		gerador.inicializaParametros();
		gerador.inicializaQueries();
		return gerador;
	}

	/**
	 * Private so that instances only come from getInstance, which performs the initialisation the
	 * other methods depend on.
	 */
	private GeradorXmlCTe() {
	}

	/**
	 * The BigDecimal and Boolean parameters are cast and unboxed directly, so a missing value for
	 * them stops initialisation with an exception; the version text defaults to "1.0" before
	 * ComercialNFEUtils.modificaStrVersao reshapes it.
	 */
	private void inicializaParametros() throws Exception {
		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		if (StringUtils.isEmpty(paramVersaoSistema)) {
			paramVersaoSistema = "1.0";
		}
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		paramCODTABPMC = ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();

		paramORDITENS = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		// Any ordering value outside 0..9 falls back to 0, so the switch in atualizaQueTGFITE only
		// sees known cases.
		if ((paramORDITENS < 0) || (paramORDITENS > 9)) {
			paramORDITENS = 0;
		}

		paramEscondeDetFatura = (Boolean) MGECoreParameter.getParameter("com.nfe.esconde.detalhes.fatura");
		paramNATTITNAONOT = (String) MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota");
		paramTIPTITGNREST = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.st");

		paramLEI12741FONTE = (String) MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media");

		// If the HAUNI system parameter exists and is on, generation is refused; a FinderException
		// means the parameter is absent, and it is swallowed so an absent parameter counts as off.
		try {
			DynamicVO paramHauniVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "HAUNI", BigDecimal.ZERO });
			if (paramHauniVO.asBoolean("LOGICO")) {
				throw new Exception("Sistema não preparado para o parametro 'HAUNI' ligado.");
			}
		} catch (FinderException e) {
			// Significa que o parametro nao foi encontrado.
		}

	}

	private void inicializaQueries() throws Exception {

		// All queries share this one session; it is opened here and closed only by
		// releaseResources.
		jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		queTGFCAB = new NativeSql(jdbc);
		queTGFCAB.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFCAB.sql");
		queTGFCAB.setReuseStatements(true);

		queTGFITE = new NativeSql(jdbc);
		queTGFITE.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFITE.sql");
		queTGFITE.setReuseStatements(true);

		// Snapshot of the item SQL before any tag is removed, so atualizaQueTGFITE can restore it
		// for each new note; the same is done for queTGFDIN below.
		sqlQueTGFITE = new StringBuffer();
		sqlQueTGFITE.append(queTGFITE.getSqlBuf());

		queTGFECF = new NativeSql(jdbc);
		queTGFECF.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFECF.sql");
		queTGFECF.setReuseStatements(true);

		queTGFDIN = new NativeSql(jdbc);
		queTGFDIN.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFDIN.sql");
		queTGFDIN.setReuseStatements(true);

		sqlQueTGFDIN = new StringBuffer();
		sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());

		queTGFITE_PA = new NativeSql(jdbc);
		queTGFITE_PA.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFITE_PA.sql");
		queTGFITE_PA.setReuseStatements(true);

		// Returns the notes linked to a note through TGFVAR, excluding the row that links a note
		// to itself.
		queryNOTAORIG = new NativeSql(jdbc);
		queryNOTAORIG.appendSql(" SELECT VAR.NUNOTAORIG");
		queryNOTAORIG.appendSql(" FROM TGFVAR VAR ");
		queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA AND");
		queryNOTAORIG.appendSql(" \t\tVAR.NUNOTA <> VAR.NUNOTAORIG");
		queryNOTAORIG.setReuseStatements(true);

		// Like queryNOTAORIG, but keeps only linked origins that are sales movements ('V') with a
		// CT-e key and whose operation type has CTE 'N'; addInfCteSub uses it to find the CT-e
		// being substituted.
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

		// Finds the NF-e key of a purchase ('C') origin linked to the substitute CT-e, excluding
		// the substituted CT-e itself and requiring an operation type with NFE 'T'.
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
		queTGFLOT.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFLOT.sql");
		queTGFLOT.setReuseStatements(true);

		queTGFEST = new NativeSql(jdbc);
		queTGFEST.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFEST.sql");
		queTGFEST.setReuseStatements(true);

		queTGFCABOrigem = new NativeSql(jdbc);
		// Loads the same SQL as queTGFCAB in a separate object, so looking up an origin header
		// never re-executes the statement behind the open rsetTGFCAB.
		queTGFCABOrigem.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFCAB.sql");
		queTGFCABOrigem.setReuseStatements(true);

		queTGFIDI = new NativeSql(jdbc);
		queTGFIDI.setReuseStatements(true);
		queTGFIDI.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFIDI.sql");

		queTGFIAD = new NativeSql(jdbc);
		queTGFIAD.setReuseStatements(true);
		queTGFIAD.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFIAD.sql");

		queTGFIII = new NativeSql(jdbc);
		queTGFIII.setReuseStatements(true);
		queTGFIII.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFIII.sql");

		queTGASAF = new NativeSql(jdbc);
		queTGASAF.setReuseStatements(true);
		queTGASAF.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGASAF.sql");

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
		// Passing SEQUENCIA 0 makes the filter true for every item, so the sum covers the whole
		// note; any other value restricts it to that item.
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
		queContingenciaNota.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlCTe_queContingenciaNota.sql");
		queContingenciaNota.setReuseStatements(true);

		quePedidoItem = new NativeSql(jdbc);
		quePedidoItem.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_quePedidoItem.sql");
		quePedidoItem.setReuseStatements(true);

		queTGFTAB = new NativeSql(jdbc);
		queTGFTAB.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFTAB.sql");
		queTGFTAB.setReuseStatements(true);
		// Bound once here because the table code is fixed per instance; carregarTGFTAB only
		// rebinds DTVIGOR.
		queTGFTAB.setNamedParameter("CODTAB", paramCODTABPMC);

		queSafra = new NativeSql(jdbc);
		queSafra.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queSafra.sql");
		queSafra.setReuseStatements(true);

		queTGFPCO = new NativeSql(jdbc);
		queTGFPCO.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFPCO.sql");
		queTGFPCO.setReuseStatements(true);

		queTGFPIM = new NativeSql(jdbc);
		queTGFPIM.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTGFPIM.sql");
		queTGFPIM.setReuseStatements(true);

		queGrandesCargas = new NativeSql(jdbc);
		queGrandesCargas.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queGrandeCarga.sql");
		queGrandesCargas.setReuseStatements(true);

		queTGFDGC = new NativeSql(jdbc);
		queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
		queTGFDGC.setReuseStatements(true);

		queTGFNCE = new NativeSql(jdbc);
		queTGFNCE.appendSql("SELECT * FROM TGFNCE WHERE NUNOTA = :NUNOTA");
		queTGFNCE.setReuseStatements(true);

		queComponentesVlrPrestacao = new NativeSql(jdbc);
		queComponentesVlrPrestacao.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlCTe2_queTGFCSV.sql");
		queComponentesVlrPrestacao.setReuseStatements(true);

		queTotComponentesVlrPrestacao = new NativeSql(jdbc);
		queTotComponentesVlrPrestacao.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlCTe2_queTotCSV.sql");
		queTotComponentesVlrPrestacao.setReuseStatements(true);

		this.queTotIcmsTGFITE = new NativeSql(jdbc);
		this.queTotIcmsTGFITE.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlCTe2_queICMS.sql");
		this.queTotIcmsTGFITE.setReuseStatements(true);

		this.queTGFNCT = new NativeSql(jdbc);
		// Joins the note's own header to bring DTPREVENT, which addInfNF writes as dPrev of each
		// infOutros element.
		this.queTGFNCT.appendSql("SELECT NCT.*, CAB.DTPREVENT FROM TGFNCT NCT, TGFCAB CAB WHERE CAB.NUNOTA = NCT.NUNOTA AND NCT.NUNOTA = :NUNOTA");
		this.queTGFNCT.setReuseStatements(true);

		this.queTotalTGFNCT = new NativeSql(jdbc);
		// The sum yields one row even when there are no linked notes; its null value reads as 0
		// through getDouble in getVCarga.
		this.queTotalTGFNCT.appendSql("SELECT SUM(VLRNOTA) FROM TGFNCT WHERE NUNOTA = :NUNOTA");
		this.queTotalTGFNCT.setReuseStatements(true);

		this.queTGFUNM = new NativeSql(jdbc);
		this.queTGFUNM.appendSql("SELECT * FROM TGFUNM WHERE NUNOTA = :NUNOTA");
		this.queTGFUNM.setReuseStatements(true);

		this.queTGFDANT = new NativeSql(jdbc);
		this.queTGFDANT.appendSql("SELECT * FROM TGFDANT WHERE NUNOTA = :NUNOTA");
		this.queTGFDANT.setReuseStatements(true);

		this.queTGFSEG = new NativeSql(jdbc);
		this.queTGFSEG.appendSql("SELECT * FROM TGFSEG WHERE NUNOTA = :NUNOTA");
		this.queTGFSEG.setReuseStatements(true);

		this.queCFOP = new NativeSql(jdbc);
		// Returns the smallest nonzero CFOP among the real items (SEQUENCIA > 0), or null when
		// there is none, which addCFOP turns into an exception.
		this.queCFOP.appendSql("SELECT MIN(ITE.CODCFO) FROM TGFITE ITE WHERE ITE.NUNOTA = :NUNOTA AND ITE.SEQUENCIA > 0 AND ITE.CODCFO > 0 ");
		this.queCFOP.setReuseStatements(true);

		this.queTGFMOT = new NativeSql(jdbc);
		this.queTGFMOT.appendSql("SELECT * FROM TGFMOT WHERE NUNOTA = :NUNOTA");
		this.queTGFMOT.setReuseStatements(true);

		this.queOBSITE = new NativeSql(jdbc);
		// Selects the item with the lowest positive sequence that has a nonzero standard
		// observation code; nullValue turns a null code into 0 so such items are skipped.
		this.queOBSITE.appendSql("SELECT CODOBSPADRAO, OBSERVACAO FROM TGFITE ITE WHERE NUNOTA = :NUNOTA");
		this.queOBSITE.appendSql(" AND SEQUENCIA = (SELECT MIN(ITE2.SEQUENCIA) FROM TGFITE ITE2 WHERE ITE2.NUNOTA = ITE.NUNOTA AND ITE2.SEQUENCIA > 0 AND nullValue(ITE2.CODOBSPADRAO, 0) > 0)");
		this.queOBSITE.setReuseStatements(true);

		this.queIcmsPartilha = new NativeSql(jdbc);
		this.queIcmsPartilha.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlCTe_queICMSPARTILHA.sql");
		this.queIcmsPartilha.setReuseStatements(true);

		this.queValePedagio = new NativeSql(jdbc);
		this.queValePedagio.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlCTe_queValePedagio.sql");
		this.queValePedagio.setReuseStatements(true);

		this.queLacre = new NativeSql(jdbc);
		this.queLacre.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlCTe_queLacre.sql");
		this.queLacre.setReuseStatements(true);

		this.quePercCargaMedTrib = new NativeSql(jdbc);
		this.quePercCargaMedTrib.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlCTe_quePercCargaMedTrib.sql");
		this.quePercCargaMedTrib.setReuseStatements(true);

		this.queVReceber = new NativeSql(jdbc);
		// Sums the split values of the note's finance rows, leaving out rows with RECDESP -1 and
		// rows whose DESDOBDUPL is 'F'; a null DESDOBDUPL counts as '0' and is kept.
		this.queVReceber.appendSql("SELECT SUM(FIN.VLRDESDOB) AS VREC FROM TGFFIN FIN WHERE FIN.NUNOTA = :NUNOTA AND RECDESP <> -1 AND nullValue(DESDOBDUPL,'0') <> 'F'");
		this.queVReceber.setReuseStatements(true);

	}

	/**
	 * Closes the session shared by every query of this instance; after this the instance cannot
	 * generate further documents.
	 */
	public void releaseResources() throws Exception {
		JdbcWrapper.closeSession(jdbc);
	}

	/**
	 * Only meaningful after a note was loaded by gerarXmlNota or gerarXmlEPEC; before that
	 * empresaVO is null.
	 */
	public BigDecimal getCodigoEmpresaNotaGerada() {
		return this.empresaVO.asBigDecimal("CODEMP");
	}

	/**
	 * Loads the note, binds the note number to the item-related queries, prepares the titles query
	 * and the price table, then builds infCte under a new CTe root. The header and item cursors
	 * are closed even when generation fails, and the namespace is applied only on success.
	 */
	public Element gerarXmlNota(final BigDecimal numeroUnicoNota, final ChaveNFe chaveCTe) throws Exception {

		final Element cte = new Element("CTe");

		try {
			// Runs the volume lookup only on the first call of this instance.
			this.iniciaUnidadesAlternativasTributacao();
			this.carregaNota(numeroUnicoNota);

			this.queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
			this.queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
			this.queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
			this.queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
			this.queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
			this.queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);
			// The titles query is rebuilt for every note because its natures filter is spliced
			// into the SQL text.
			this.prepararQueryTitulosDaNota(numeroUnicoNota);
			this.carregarTGFTAB();

			this.addInfCTe(cte, chaveCTe);
		} finally {
			JdbcUtils.closeResultSet(rsetTGFCAB);
			JdbcUtils.closeResultSet(rsetTGFITE);
		}

		// Adiciona namespace recursivamente a todos os elementos.
		XMLUtils.setNamespaceRecursively(cte, Constants.NAMESPACE_CTE);
		return cte;
	}

	/**
	 * Loads the note through carregaNota, then builds an eventoCTe with infEvento and the EPEC
	 * details: ICMS total, service value, cargo value, tomador, modal and start and end states.
	 * The event sequence is fixed at one, and the Id uses the CHAVECTE stored on the header while
	 * chCTe uses the key passed in.
	 */
	public Element gerarXmlEPEC(final BigDecimal numeroUnicoNota, final String justificativa, final ChaveNFe chaveCTe, Empresa empresa) throws Exception {
		carregaNota(numeroUnicoNota);

		Element eventoCTeElem = new Element("eventoCTe");
		eventoCTeElem.setAttribute("versao", VERSAO_CTE);

		Element infEventoElem = new Element("infEvento");
		eventoCTeElem.addContent(infEventoElem);

		BigDecimal sequenciaEnvio = BigDecimal.ONE;

		StringBuilder idBuf = new StringBuilder();
		// Id is "ID", the EPEC event code, the header's CT-e key and the sequence as two digits,
		// so sequence 1 ends the Id with "01".
		idBuf.append("ID").append(ServicosCTeHelper.EventosCTe.EPEC).append(rsetTGFCAB.getString("CHAVECTE")).append(StringUtils.stringZero(sequenciaEnvio, 2));

		// Atributo Id do elemento infEvento.
		infEventoElem.setAttribute("Id", idBuf.toString());

		// cOrgao: Código do órgão de recepção do Evento.
		XMLUtils.addContentElement(infEventoElem, "cOrgao", SvcCTePorUf.buscaSvcPorUf(empresa.uf) == SVC_RS ? COD_IBGE_RS : COD_IBGE_SP);

		// tpAmb: Tipo do AMbiente.
		XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambienteCTe);

		// CNPJ: CNPJ do autor do evento.
		XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);

		// chCTe: Chave de acesso.
		XMLUtils.addContentElement(infEventoElem, "chCTe", chaveCTe.getChave());

		// Current time for the company's state from NfeTimeZone, under a key prefixed with "cte_",
		// formatted without an offset; the formatter is created per call.
		Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf("cte_" + empresa.uf));
		SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String data = formatDhEventoFormat.format(dhEvento);

		// dhEvento: Data e hora do evento.
		XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

		// Código do tipo de evento.
		XMLUtils.addContentElement(infEventoElem, "tpEvento", ServicosCTeHelper.EventosCTe.EPEC);

		// nSeqEvento: Sequencial do evento para o mesmo tipo de evento.
		XMLUtils.addContentElement(infEventoElem, "nSeqEvento", sequenciaEnvio);

		Element detEventoElem = new Element("detEvento");
		detEventoElem.setAttribute("versaoEvento", VERSAO_CTE);

		Element evEPECCTe = new Element("evEPECCTe");

		// Descrição do evento.
		XMLUtils.addContentElement(evEPECCTe, "descEvento", "EPEC");

		// Justificativa para a emissao em EPEC.
		XMLUtils.addContentElement(evEPECCTe, "xJust", justificativa);

		detEventoElem.addContent(evEPECCTe);

		// Sums VLRICMS over every row the ICMS query returns, treating null as zero; rows with
		// several tax situations therefore add up into one vICMS.
		queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

		ResultSet rset = null;
		BigDecimal vICMS = BigDecimal.ZERO;

		try {
			rset = this.queTotIcmsTGFITE.executeQuery();
			while (rset.next()) {
				vICMS = vICMS.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRICMS")));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		// vICMS: Valor do ICMS relativo a Prestação.
		XMLUtils.addContentElement(evEPECCTe, "vICMS", dfValor2_en.format(vICMS));

		// vTPrest: Valor Total da Prestação do Serviço.
		XMLUtils.addContentElement(evEPECCTe, "vTPrest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));

		// vCarga: Valor Total da Carga.
		XMLUtils.addContentElement(evEPECCTe, "vCarga", dfValor2_en.format(getVCarga(rsetTGFCAB.getBigDecimal("NUNOTA"))));

		Element toma04 = new Element("toma04");

		// Toma: Indicador do papel do tomador do serviço de transporte.
		XMLUtils.addContentElement(toma04, "toma", this.getVlrToma());

		XMLUtils.addContentElement(toma04, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// The tomador document goes as CNPJ only when the partner is a legal entity ("J"); any
		// other TIPPESSOA writes the same number as CPF.
		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(toma04, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(toma04, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		// Same inscription rule as addTomador: DESTINATARIO formatting in homologation,
		// TRANSPORTADORA otherwise.
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO : NFeUtils.InscricaoEstadual.TRANSPORTADORA);

		// IE: Inscrição Estadual do tomador.
		XMLUtils.addContentElement(toma04, "IE", inscricaoEstadual);

		evEPECCTe.addContent(toma04);

		// Modal: Tipo de modal.
		XMLUtils.addContentElement(evEPECCTe, "modal", "01");

		// Start and end cities come from ComercialUtils for the header note; the same lookups feed
		// UFIni and UFFim in ide.
		DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);

		// UFIni: Sigla da UF do início da prestação.
		XMLUtils.addContentElement(evEPECCTe, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

		DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);

		// UFFim: Sigla da UF do término da prestação.
		XMLUtils.addContentElement(evEPECCTe, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

		infEventoElem.addContent(detEventoElem);

		return eventoCTeElem;
	}

	/**
	 * Creates a fresh query object each time so that the placeholder replacement below starts from
	 * the untouched SQL file; CODEMP is bound later in addDadosCobranca.
	 */
	private void prepararQueryTitulosDaNota(BigDecimal numeroUnicoNota) throws Exception {

		queTitulosDaNota = new NativeSql(jdbc);
		queTitulosDaNota.loadSql(GeradorXmlCTe.class, "sql/GeradorXmlNFe2_queTitulosDaNota.sql");

		final List<BigDecimal> listNaturezaIgnoradas = parseParamNATTITNAONOT();

		if (!listNaturezaIgnoradas.isEmpty()) {
			StringUtils.replaceString("/*FILTRO_NATUREZA*/",
					new StringBuilder().append(" AND ")
							.append(SQLUtils.buildINClauseByValues("FIN.CODNAT NOT", listNaturezaIgnoradas))
							.toString(),
					this.queTitulosDaNota.getSqlBuf(), false);
		}

		this.queTitulosDaNota.setReuseStatements(true);
		this.queTitulosDaNota.setNamedParameter("NUNOTA", numeroUnicoNota);
		this.queTitulosDaNota.setNamedParameter("TIPTITGNREST", paramTIPTITGNREST);
	}

	/**
	 * Caches, per product code, the alternative volumes marked UNIDTRIB 'S'; if a product has
	 * several, the last one returned replaces the earlier ones in the map.
	 */
	private void iniciaUnidadesAlternativasTributacao() throws Exception {
		if (this.cacheUnidadesAlternativasTributacao != null) {
			return;
		}

		this.cacheUnidadesAlternativasTributacao = new HashMap<BigDecimal, DynamicVO>();
		final FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.UNIDTRIB = 'S'");
		final Collection<DynamicVO> volumesAlternativos = this.dwfFacade.findByDynamicFinderAsVO(finder);

		for (final DynamicVO volumeAlternativoVO : volumesAlternativos) {
			this.cacheUnidadesAlternativasTributacao.put(volumeAlternativoVO.asBigDecimal("CODPROD"), volumeAlternativoVO);
		}
	}

	/**
	 * Positions rsetTGFCAB on the note's header and throws IllegalArgumentException when the note
	 * does not exist. The company, operation type and partner are then read from that row, and the
	 * partner must have an ICMS classification, which temLeiTrasparencia relies on later.
	 */
	private void carregaNota(final BigDecimal numeroUnicoNota) throws Exception, SQLException {
		this.queTGFCAB.setNamedParameter("NUNOTA", numeroUnicoNota);
		this.rsetTGFCAB = this.queTGFCAB.executeQuery();
		if (!this.rsetTGFCAB.next()) {
			throw new IllegalArgumentException("Nota número " + numeroUnicoNota + " não encontrada para a geração de XML!");
		}

		this.empresaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", this.rsetTGFCAB.getBigDecimal("CODEMP"));
		this.tipoOperacaoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { this.rsetTGFCAB.getBigDecimal("CODTIPOPER"),
				this.rsetTGFCAB.getTimestamp("DHTIPOPER") });

		this.parceiroVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", this.rsetTGFCAB.getBigDecimal("CODPARC"));

		if (null == StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS"))) {
			throw new Exception("Parceiro " + parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique.");
		}

		// Must be set before the add* methods run, since several of them choose texts from it.
		this.homologacao = "2".equals(this.empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));

		// Placed after tipoOperacaoVO and rsetTGFCAB are set, because the item query mode is
		// computed from both.
		atualizaQueTGFITE();
		queTotIcmsTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);

	}

	/**
	 * Rebuilds the item and TGFDIN SQL for the current note: the text is restored from the
	 * snapshots taken in inicializaQueries, and then tags are removed according to the printing
	 * mode, the grouping flag and the ordering parameter. Without the restore, removals and
	 * appended columns from the previous note would accumulate.
	 */
	private void atualizaQueTGFITE() throws Exception {
		// Restaura as queries originais antes de aplicar os filtros e ordenacoes.
		this.queTGFITE.resetSqlBuf();
		this.queTGFITE.appendSql(sqlQueTGFITE.toString());

		this.queTGFDIN.resetSqlBuf();
		this.queTGFDIN.appendSql(sqlQueTGFDIN.toString());

		// Mode 0 edits both queries, mode 1 only the item query, and any other mode leaves both
		// unchanged.
		this.tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), this.rsetTGFCAB.getString("SERIENOTA"));
		if (this.tipoImpItensNota == 0) {
			this.queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
			this.queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
		} else if (this.tipoImpItensNota == 1) {
			this.queTGFITE.removeSQLComment("IMPITENSNFE_UM");
		}

		// Grouping needs AGRUPAPRODNFE 'S', DIGINFIMPORTA 'N' and a printing mode other than 2;
		// all three must hold.
		this.agruparProdutosNfe = "S".equals(this.tipoOperacaoVO.asString("AGRUPAPRODNFE")) && "N".equals(this.tipoOperacaoVO.asString("DIGINFIMPORTA")) && this.tipoImpItensNota != 2;

		if (this.agruparProdutosNfe) {
			// When grouping, ordering 3 keeps its own tag, while every other ordering uses the
			// ORDITENS_UM and LIGACAO_PRODUTO tags and adds CODPROD to the appended column list.
			if (this.paramORDITENS == 3) {
				this.queTGFITE.removeSQLComment("ORDITENS_TRES");
			} else {
				this.queTGFITE.removeSQLComment("ORDITENS_UM");
				this.queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
				this.queTGFITE.appendSql(", ITE.CODPROD");
			}

			// Appended at the very end of the SQL text, so these columns extend whatever list the
			// loaded SQL ends with.
			this.queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
		} else {

			switch (this.paramORDITENS) {
				case 0:
					this.queTGFITE.removeSQLComment("ORDITENS_ZERO");
					break;
				case 1:
					this.queTGFITE.removeSQLComment("ORDITENS_UM");
					this.queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
					break;
				case 2:
					this.queTGFITE.removeSQLComment("ORDITENS_DOIS");
					this.queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
					break;
				case 3:
					this.queTGFITE.removeSQLComment("ORDITENS_TRES");
					break;
				case 4:
					this.queTGFITE.removeSQLComment("ORDITENS_QUATRO");
					this.queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
					break;
				case 5:
					this.queTGFITE.removeSQLComment("ORDITENS_CINCO");
					break;
				case 6:
					this.queTGFITE.removeSQLComment("ORDITENS_SEIS");
					break;
				case 7:
					this.queTGFITE.removeSQLComment("ORDITENS_SETE");
					break;
				case 8:
					this.queTGFITE.removeSQLComment("ORDITENS_OITO");
					this.queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
					break;
				case 9:
					this.queTGFITE.removeSQLComment("ORDITENS_NOVE");
					this.queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
					break;
				// paramORDITENS is clamped to 0..9 in inicializaParametros, so this branch repeats
				// case 0 only as a fallback.
				default:
					this.queTGFITE.removeSQLComment("ORDITENS_ZERO");
					break;

			}
		}
	}

	@SuppressWarnings("resource")
	private void carregarTGFTAB() throws Exception {
		if (this.paramCODTABPMC == 0) {
			return;
		}

		final Timestamp dataNegociacao = this.rsetTGFCAB.getTimestamp("DTNEG");
		// The cache key is the exact timestamp, so two notes negotiated on the same day but at
		// different times are looked up separately.
		final BigDecimal numeroTabela = this.cacheTabelaMedicamentos.get(dataNegociacao);

		if (numeroTabela != null) {
			// Cache hit :)
			return;
		}

		ResultSet rsetTGFTAB = null;

		try {
			this.queTGFTAB.setNamedParameter("DTVIGOR", dataNegociacao);
			rsetTGFTAB = this.queTGFTAB.executeQuery();
			if (rsetTGFTAB.next()) {
				this.cacheTabelaMedicamentos.put(dataNegociacao, rsetTGFTAB.getBigDecimal("NUTAB"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFTAB);
		}
	}

	/**
	 * Children of infCte are appended in the order of these calls. The type-specific group is
	 * added only when the operation type's CTE flag is "N" or "E"; in that case TIPOCTE and
	 * TIPSERVCTE are required and an exception is thrown if either is empty.
	 */
	private void addInfCTe(Element cte, ChaveNFe chaveCTe) throws SQLException, Exception {

		Element infCte = new Element("infCte");
		infCte.setAttribute("versao", CTeUtils.getVersaoTag("CTe", this.tipoOperacaoVO.asInt("CODMODDOC"), "2.00").toString());

		infCte.setAttribute("Id", "CTe" + chaveCTe.getChave());

		this.addIdeTo(infCte, chaveCTe);
		this.addComplTo(infCte);
		this.addEmitenteTo(infCte);
		this.addRemTo(infCte);
		this.addExpedTo(infCte);
		this.addRecebTo(infCte);
		this.addDestTo(infCte);
		this.addPrestTo(infCte);
		this.addImpTo(infCte);

		List<String> emissaoCte = Arrays.asList("N", "E");
		String topCte = tipoOperacaoVO.asString("CTE");
		String tipoCTe = this.tipoOperacaoVO.asString("TIPOCTE");

		BigDecimal tipServCTe = this.tipoOperacaoVO.asBigDecimal("TIPSERVCTE");

		if (!StringUtils.isEmpty(topCte) && emissaoCte.contains(topCte)) {
			if (StringUtils.isEmpty(tipoCTe) || StringUtils.isEmpty(tipServCTe)) {
				throw new Exception("Para TOP de CT-e que não seja 'Convencional' \n" + "devem ser informados na TOP os campos " + "\n'Tipo de serviço CT-e' "
						+ "\n'Tipo de emissão CT-e'");
			}

			// A substring test: "N" (index 0) and "S" (index 2) both lead to infCTeNorm, while "A"
			// gives infCteAnu and "C" gives infCteComp; any other type adds no group.
			if ("N-S".indexOf(tipoCTe) > -1) {
				this.addInfCTeNorm(infCte, chaveCTe.getChave(), tipoCTe, tipServCTe.intValue());
			} else if ("A".equals(tipoCTe)) {
				this.addInfCteAnu(infCte);
			} else if ("C".equals(tipoCTe)) {
				this.addInfCteComp(infCte);
			}
		}

		cte.addContent(infCte);
	}

	/**
	 * Writes the CT-e key of the first note linked to this one; when there is no linked note or
	 * its header has no row, infCteComp is still appended, empty.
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
						XMLUtils.addContentElement(infCteComp, "chave", rsCabOrigem.getString("CHAVECTE"));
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
	 * Fills infCteSub for a substitute CT-e. If the linked origin is a normal CT-e, its key goes
	 * in chCte and tomaICMS refers to the cancelling NF-e. If the origin is an annulment CT-e, its
	 * key goes in refCteAnu and the first normal CT-e linked to that annulment becomes the
	 * substituted one; none found raises an exception.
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
				/*
				 * CT-e de origem vinculado ao CT-e substituto.
				 */
				BigDecimal nuNotaCTeSubstituido = rsCTeOrigem.getBigDecimal("NUNOTAORIG");
				DynamicVO cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaCTeSubstituido });
				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					tomadorContribuinteICMS = false;

					/*
					 * A origem e um CT-e de anulacao; sua chave sera informada no grupo
					 * refCteAnu e o CT-e normal vinculado a ele sera o substituido.
					 */
					chaveCTeAnulacao = cteSubstituidoVO.asString("CHAVECTE");

					// Reuses the same query with the annulment's number to walk one level further
					// back to the normal CT-e.
					queryCTeORIG.setNamedParameter("NUNOTA", nuNotaCTeSubstituido);

					ResultSet rsCTeOrigemAnulacao = null;
					try {
						rsCTeOrigemAnulacao = queryCTeORIG.executeQuery();
						boolean temCTeNormal = false;
						while (rsCTeOrigemAnulacao.next()) {
							cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { rsCTeOrigemAnulacao.getBigDecimal("NUNOTAORIG") });
							if ("N".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
								temCTeNormal = true;
								break;
							}
						}
						if (!temCTeNormal) {
							throw new Exception("Não foi possível encontrar um CT-e normal vinculado ao CT-e de anulação que gerou a substituição.");
						}
					} finally {
						JdbcUtils.closeResultSet(rsCTeOrigemAnulacao);
					}
				}

				XMLUtils.addContentElement(infCteSub, "chCte", cteSubstituidoVO.asString("CHAVECTE"));

				// A contributor tomador gets tomaICMS with the NF-e reference; after an annulment
				// the tomaNaoICMS group with the annulment key is used instead.
				if (tomadorContribuinteICMS) {
					this.addTomaICMS(infCteSub, cteSubstituidoVO);
				} else {
					this.addTomaNaoICMS(infCteSub, chaveCTeAnulacao);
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
	 * Returns the CHAVENFE of the first purchase NF-e linked to the substitute CT-e other than the
	 * substituted one, or null when none exists.
	 */
	private String buscaNFeAnulacao(DynamicVO cteSubstituidoVO) throws Exception {
		/*
		 * Obter a NFe de anulação vinculada ao CTe substituto e ao CTe substituído.
		 */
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

	private void addTomaNaoICMS(Element infCteSub, String chaveCTeAnulacao) throws Exception {
		Element tomaNaoICMS = new Element("tomaNaoICMS");
		XMLUtils.addContentElement(tomaNaoICMS, "refCteAnu", chaveCTeAnulacao);
		infCteSub.addContent(tomaNaoICMS);
	}

	/**
	 * Writes the key of the first linked origin and the declaration date as dEmi; the declaration
	 * date is mandatory, so a header without DTDECLARA throws after the origin lookup.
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

		if (this.rsetTGFCAB.getTimestamp("DTDECLARA") == null) {
			throw new Exception("A data de declaração do CT-e de anulação não foi informada.");
		}

		XMLUtils.addContentElement(infCteAnu, "dEmi", yyyyMMddHifenFormat.format(this.rsetTGFCAB.getTimestamp("DTDECLARA")));

		infCte.addContent(infCteAnu);
	}

	/**
	 * Children appear in the order cargo, documents, previous documents, insurance, modal, billing
	 * and, for a substitute CT-e, the substitution group. Service types 3 and 4 skip infDoc, so
	 * the requirement in addInfNF does not apply to them.
	 */
	private void addInfCTeNorm(Element infCte, String chaveCTe, String tipoCTe, int tipServCTe) throws Exception {
		Element infCTeNorm = new Element("infCTeNorm");

		this.addInfCarga(infCTeNorm);

		if (!(tipServCTe == 3 || tipServCTe == 4)) {
			this.addInfDoc(infCTeNorm, chaveCTe);
		}

		this.addDocAnt(infCTeNorm);
		this.addSeg(infCTeNorm);
		this.addInfModal(infCTeNorm);
		this.addDadosCobranca(infCTeNorm);

		if ("S".equals(tipoCTe)) {
			addInfCteSub(infCTeNorm);
		}

		infCte.addContent(infCTeNorm);
	}

	private void addInfModal(Element infCTeNorm) throws Exception {
		Element infModal = new Element("infModal");
		XMLUtils.addAttributeElement(infModal, "versaoModal", VERSAO_CTE);

		this.addRodo(infModal);

		infCTeNorm.addContent(infModal);
	}

	/**
	 * Adds the road modal data in this order: RNTRC, dPrev, lota, optional CIOT, vale-pedagio
	 * entries, vehicles, seals and, for full-load shipments, drivers. The company's RNTRC and the
	 * header's expected delivery date are mandatory.
	 */
	private void addRodo(Element infModal) throws Exception {
		Element rodo = new Element("rodo");

		// RNTRC: Registro Nacional dos Transportadores Rodoviários de Carga.
		if (StringUtils.isEmpty(this.empresaVO.asString("RNTRC"))) {
			throw new Exception("O RNTRC (Registro Nacional dos Transportadores Rodoviários de Carga) deve ser informado para a empresa do CT-e.");
		}
		XMLUtils.addContentElement(rodo, "RNTRC", this.empresaVO.asString("RNTRC"));

		if (this.rsetTGFCAB.getTimestamp("DTPREVENT") == null) {
			throw new Exception("A data prevista de entrega deve ser informada.");
		}

		// dPrev: Data prevista de entrega.
		XMLUtils.addContentElement(rodo, "dPrev", yyyyMMddHifenFormat.format(this.rsetTGFCAB.getTimestamp("DTPREVENT")));

		// lota: Indicador do tipo de carga.
		XMLUtils.addContentElement(rodo, "lota", "S".equals(this.rsetTGFCAB.getString("CTELOTACAO")) ? "1" : "0");

		// CIOT: Código Identificador da Operação de Transporte.
		if (!BigDecimalUtil.isEmpty(this.rsetTGFCAB.getBigDecimal("CIOT"))) {
			XMLUtils.addContentElement(rodo, "CIOT", StringUtils.padl(this.rsetTGFCAB.getBigDecimal("CIOT"), 12, '0'));
		}

		// Vale pedagio
		addValePedagio(rodo);

		this.addVeic(rodo);

		addLacres(rodo);

		// Motorista
		this.addMoto(rodo);

		infModal.addContent(rodo);
	}

	/**
	 * Only full-load shipments (CTELOTACAO 'S') list drivers, one moto per TGFMOT row; each driver
	 * partner must have a document number and must not be a legal entity, otherwise generation
	 * stops.
	 */
	private void addMoto(Element rodo) throws Exception {

		if ("S".equals(this.rsetTGFCAB.getString("CTELOTACAO"))) {
			queTGFMOT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

			ResultSet rset = null;
			try {
				rset = queTGFMOT.executeQuery();
				while (rset.next()) {
					final Element moto = new Element("moto");

					DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { rset.getBigDecimal("CODPARC") });

					// xNome: Nome do motorista.
					XMLUtils.addContentElement(moto, "xNome", StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")));

					if (StringUtils.isEmpty(parceiroVO.asString("CGC_CPF"))) {
						throw new Exception("RG/CFP não informado para o parceiro " + rset.getBigDecimal("CODPARC") + ".");
					}

					if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
						throw new Exception("O motorista do CT-e de lotação deve ser uma pessoa física.");
					}

					// CPF: Número do Cadastro de Pessoa Física
					XMLUtils.addContentElement(moto, "CPF", StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")));
					rodo.addContent(moto);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	/**
	 * Lists the traction vehicle first and then the trailers, each looked up and validated before
	 * being written; codes of 0 or null are skipped. The HashSets drop repeated codes, and the
	 * trailers come out in hash-set order rather than as REBOQUE1, 2, 3.
	 */
	private void addVeic(Element rodo) throws Exception {
		List<BigDecimal> veiculos = new ArrayList<BigDecimal>();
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

		for (BigDecimal codVei : veiculos) {
			DynamicVO veiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVei });

			Element veic = new Element("veic");

			// cInt: Código interno do veículo.
			if (veiVO.getProperty("CODVEICULO") != null) {
				XMLUtils.addContentElement(veic, "cInt", veiVO.asBigDecimal("CODVEICULO"));
			}

			// RENAVAM: Registro Nacional de Veículos Automotores.
			if (StringUtils.isEmpty(veiVO.asString("RENAVAM")) || (veiVO.asString("RENAVAM").trim().length() < 9) || (veiVO.asString("RENAVAM").trim().length() > 11)) {
				throw new Exception("O código RENAVAM do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado ou não é válido.");
			}
			XMLUtils.addContentElement(veic, "RENAVAM", StringUtils.getNullAsEmpty(veiVO.asString("RENAVAM")));

			// Placa
			if (veiVO.getProperty("PLACA") == null) {
				throw new Exception("A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informada.");
			}

			Matcher placaMatcher = REGEX_VALIDA_PLACA.matcher(veiVO.asString("PLACA").trim());
			if (!placaMatcher.matches()) {
				throw new Exception("A placa do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asString("PLACA").trim() + "\"" + ", não é uma placa válida.");
			}

			XMLUtils.addContentElement(veic, "placa", veiVO.asString("PLACA").trim());

			// tara: Valor em KG
			long tara = (long) veiVO.asInt("TARA");
			Matcher taraMatcher = REGEX_KG.matcher(Long.toString(tara));
			if (!taraMatcher.matches()) {
				throw new Exception("O valor em KG da tara do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asBigDecimal("TARA") + "\""
						+ ", não é válido. Deve ser um inteiro entre 0 e 999999.");
			}
			XMLUtils.addContentElement(veic, "tara", tara);

			// capKG: Capacidade em KG.
			long capKg = (long) veiVO.asInt("PESOMAX");
			Matcher capKgMatcher = REGEX_KG.matcher(Long.toString(capKg));
			if (!capKgMatcher.matches()) {
				throw new Exception("O valor em KG da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asBigDecimal("PESOMAX") + "\""
						+ ", não é válido. Deve ser um inteiro entre 0 e 999999.");
			}
			XMLUtils.addContentElement(veic, "capKG", capKg);

			// capM3: Capacidade em Metro Cubico.
			long capM3 = (long) veiVO.asInt("M3MAX");
			Matcher capM3Matcher = REGEX_M3.matcher(Long.toString(capM3));
			if (!capM3Matcher.matches()) {
				throw new Exception("O valor em M3 da capacidade do veículo " + veiVO.asBigDecimal("CODVEICULO") + ", \"" + veiVO.asBigDecimal("M3MAX") + "\""
						+ ", não é válido. Deve ser um inteiro entre 0 e 999.");
			}
			XMLUtils.addContentElement(veic, "capM3", capM3);

			// Vehicles not marked PROPRIO 'S' are written as third-party ("T") and also receive
			// the prop group with the owner's data.
			final boolean veiculoProprio = "S".equals(veiVO.asString("PROPRIO"));

			// tpProp: Tipo de Proprietário.
			XMLUtils.addContentElement(veic, "tpProp", veiculoProprio ? "P" : "T");

			// tpVeic: 0-Tração; 1-Reboque.
			if (veiculosTracao.contains(veiVO.asBigDecimal("CODVEICULO"))) {
				XMLUtils.addContentElement(veic, "tpVeic", "0");
			} else {
				XMLUtils.addContentElement(veic, "tpVeic", "1");
			}

			// tpRod: Tipo de Rodado.
			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOROD")) == null) {
				throw new Exception("O Tipo de Rodado do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado.");
			}
			XMLUtils.addContentElement(veic, "tpRod", StringUtils.getNullAsEmpty(veiVO.asString("TIPOROD")));

			// Tipo de Carroceria.
			if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOCAR")) == null) {
				throw new Exception("O Tipo de Carroceria do veículo " + veiVO.asBigDecimal("CODVEICULO") + " não foi informado.");
			}
			XMLUtils.addContentElement(veic, "tpCar", StringUtils.getNullAsEmpty(veiVO.asString("TIPOCAR")));

			// UF: UF de registro do veículo.
			XMLUtils.addContentElement(veic, "UF", StringUtils.getNullAsEmpty(veiVO.asString("Cidade.UnidadeFederativa.UF")));

			if (!veiculoProprio) {
				this.addProp(veic, veiVO);
			}

			rodo.addContent(veic);
		}
	}

	/**
	 * One valePed per row; when TIPPAG is "E" the payer CNPJ is the one stored for the emitter,
	 * otherwise the separate payer CNPJ column is used.
	 */
	private void addValePedagio(Element rodo) throws Exception {
		queValePedagio.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsValePedagio = null;
		try {
			rsValePedagio = queValePedagio.executeQuery();
			while (rsValePedagio.next()) {
				Element valePed = new Element("valePed");
				XMLUtils.addContentElement(valePed, "CNPJForn", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJFORNECEDOR")));
				XMLUtils.addContentElement(valePed, "nCompra", StringUtils.getNullAsEmpty(rsValePedagio.getString("NUCOMPRA")));

				if ("E".equals(rsValePedagio.getString("TIPPAG")))
					XMLUtils.addContentElement(valePed, "CNPJPg", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJEMITENTE")));
				else
					XMLUtils.addContentElement(valePed, "CNPJPg", StringUtils.getNullAsEmpty(rsValePedagio.getString("CNPJPAG")));

				XMLUtils.addContentElement(valePed, "vValePed", dfValor2_en.format(rsValePedagio.getDouble("VLRPEDAGIO")));

				rodo.addContent(valePed);
			}
		} finally {
			JdbcUtils.closeResultSet(rsValePedagio);
		}
	}

	private void addLacres(Element rodo) throws Exception {
		queLacre.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsLacre = null;
		try {
			rsLacre = queLacre.executeQuery();
			while (rsLacre.next()) {
				Element lacRodo = new Element("lacRodo");
				XMLUtils.addContentElement(lacRodo, "nLacre", StringUtils.getNullAsEmpty(rsLacre.getString("NUMLACRE")));
				rodo.addContent(lacRodo);
			}
		} finally {
			JdbcUtils.closeResultSet(rsLacre);
		}
	}

	/**
	 * Owner data for a third-party vehicle, taken from the partner in the vehicle's CODPARC; the
	 * vehicle's ANTT registration is mandatory and becomes the owner's RNTRC, and tpProp is
	 * written only when filled.
	 */
	private void addProp(Element veic, DynamicVO veiVO) throws Exception {
		final Element prop = new Element("prop");
		DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { veiVO.asBigDecimal("CODPARC") });

		// CPF / CNPJ
		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(prop, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(prop, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		// RNTRC - ANTT
		if (StringUtils.isEmpty(veiVO.asString("ANTT"))) {
			throw new Exception("O Registro na Agência Nacional de Transporte Terrestre para o veículo " + veiVO.asBigDecimal("CODVEICULO")
					+ " não foi informado. Por favor, atualize a informação no cadastro de veículos.");
		}

		XMLUtils.addContentElement(prop, "RNTRC", veiVO.asString("ANTT"));

		// Nome
		XMLUtils.addContentElement(prop, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

		// IE
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
		XMLUtils.addContentElement(prop, "IE", inscricaoEstadual);

		// UF
		XMLUtils.addContentElement(prop, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// tpProp
		if (StringUtils.getEmptyAsNull(veiVO.asString("TIPOPROP")) != null) {
			XMLUtils.addContentElement(prop, "tpProp", veiVO.asString("TIPOPROP"));
		}

		veic.addContent(prop);
	}

	/**
	 * Writes one seg element per insurance row. vCarga uses the row's own cargo value when
	 * positive, otherwise the total of the linked notes when that is positive, and is omitted when
	 * both are zero.
	 */
	private void addSeg(Element infCTeNorm) throws Exception {
		queTGFSEG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

		ResultSet rset = null;
		try {
			rset = this.queTGFSEG.executeQuery();

			// Computed once before the loop because it is the same total for every insurance row.
			final double vCarga = getVCarga(this.rsetTGFCAB.getBigDecimal("NUNOTA"));

			while (rset.next()) {
				final Element seg = new Element("seg");

				// Respassável pelo seguro.
				XMLUtils.addContentElement(seg, "respSeg", rset.getInt("RESPSEG"));

				// Nome da seguradora.
				if (!StringUtils.isEmpty(rset.getString("NOMESEG"))) {
					XMLUtils.addContentElement(seg, "xSeg", StringUtils.getNullAsEmpty(rset.getString("NOMESEG")));
				}

				// Num. Apólice.
				if (!StringUtils.isEmpty(rset.getString("NUMAPO"))) {
					XMLUtils.addContentElement(seg, "nApol", StringUtils.getNullAsEmpty(rset.getString("NUMAPO")));
				}

				// Num. averbacão.
				if (!StringUtils.isEmpty(rset.getString("NUMAVE"))) {
					XMLUtils.addContentElement(seg, "nAver", StringUtils.getNullAsEmpty(rset.getString("NUMAVE")));
				}

				// Valor da carga. Vem do TGFSEG, na falta usa o total de TGFNCT.
				if (rset.getDouble("VLRCARGA") > 0) {
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(rset.getDouble("VLRCARGA")));
				} else if (vCarga > 0) {
					XMLUtils.addContentElement(seg, "vCarga", dfValor2_en.format(vCarga));
				}

				infCTeNorm.addContent(seg);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Groups previous documents by issuing partner: rows (P1,k1), (P2,k2), (P1,k3) produce two
	 * emiDocAnt elements, with k1 and k3 both under P1's idDocAnt. docAnt is appended only when at
	 * least one row exists.
	 */
	private void addDocAnt(Element infCTeNorm) throws Exception {
		queTGFDANT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

		ResultSet rset = null;

		try {
			rset = queTGFDANT.executeQuery();

			boolean temDocAnt = false;
			final Element docAnt = new Element("docAnt");

			// Keeps each partner's idDocAnt so later rows for the same partner add to it instead
			// of repeating the partner's data.
			Map<BigDecimal, Element> idDocAntPorParceiro = new HashMap<BigDecimal, Element>();
			while (rset.next()) {
				temDocAnt = true;

				BigDecimal codParc = rset.getBigDecimal("CODPARC");
				Element idDocAnt = idDocAntPorParceiro.get(codParc);

				if (idDocAnt == null) {
					final Element emiDocAnt = new Element("emiDocAnt");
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

				final Element idDocAntEle = new Element("idDocAntEle");
				idDocAnt.addContent(idDocAntEle);
				XMLUtils.addContentElement(idDocAntEle, "chave", rset.getString("CHAVEDANT"));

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
		this.addInfNF(infDoc);
		infCTeNorm.addContent(infDoc);
	}

	/**
	 * Writes one element per linked note: model 55 becomes infNFe with its key, models 0 and 99
	 * become infOutros, and every other model becomes infNF with its tax values. A CT-e with no
	 * linked notes raises an exception.
	 */
	private void addInfNF(Element infDoc) throws Exception {
		queTGFNCT.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

		boolean temInfNF = false;
		ResultSet rset = null;

		try {
			rset = queTGFNCT.executeQuery();
			while (rset.next()) {
				temInfNF = true;

				final int codModDoc = rset.getInt("CODMODDOC");

				if (codModDoc == 55) {
					// InfNFE é uma nota modelo 55 eletronica.
					final Element infNFe = new Element("infNFe");
					XMLUtils.addContentElement(infNFe, "chave", rset.getString("CHAVENFE"));
					infDoc.addContent(infNFe);
				} else if (codModDoc == 0 || codModDoc == 99) {
					// infOutros, para 99:OUTROS ou 0:Desconhecido.
					final Element infOutros = new Element("infOutros");

					// Unknown model 0 is written as tpDoc "00", model 99 as 99, and only model 99
					// carries the free description descOutros.
					if (codModDoc == 0) {
						XMLUtils.addContentElement(infOutros, "tpDoc", "00");
					} else {
						XMLUtils.addContentElement(infOutros, "tpDoc", codModDoc);
					}

					if (codModDoc == 99) {
						XMLUtils.addContentElement(infOutros, "descOutros", StringUtils.getNullAsEmpty(rset.getString("DESCRDOC")));
					}

					XMLUtils.addContentElement(infOutros, "nDoc", rset.getBigDecimal("NUMERO"));
					XMLUtils.addContentElement(infOutros, "dEmi", yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));

					// vDocFisc is written only for a positive value, and dPrev only when the CT-e
					// header has an expected delivery date.
					if (rset.getDouble("VLRNOTA") > 0) {
						XMLUtils.addContentElement(infOutros, "vDocFisc", dfValor2_en.format(rset.getDouble("VLRNOTA")));
					}

					Timestamp dtPrevEntrega = rset.getTimestamp("DTPREVENT");
					if (dtPrevEntrega != null) {
						XMLUtils.addContentElement(infOutros, "dPrev", yyyyMMddHifenFormat.format(rset.getTimestamp("DTPREVENT")));
					}
					infDoc.addContent(infOutros);

				} else {
					// infNF, para os demais modelos de nota fiscal.
					final Element infNF = new Element("infNF");

					// Modelo do documento fiscal.
					XMLUtils.addContentElement(infNF, "mod", ComercialNFEUtils.getCodModDocGov(rset.getInt("CODMODDOC")));
					XMLUtils.addContentElement(infNF, "serie", StringUtils.getNullAsEmpty(rset.getString("SERIE")));
					XMLUtils.addContentElement(infNF, "nDoc", rset.getBigDecimal("NUMERO"));
					XMLUtils.addContentElement(infNF, "dEmi", yyyyMMddHifenFormat.format(rset.getTimestamp("DTEMISSAO")));
					XMLUtils.addContentElement(infNF, "vBC", dfValor2_en.format(rset.getDouble("BASEICMS"))); // IMPOSTOS NF: Base de Cálculo
					XMLUtils.addContentElement(infNF, "vICMS", dfValor2_en.format(rset.getDouble("VLRICMS"))); // IMPOSTOS NF: Valor do Imposto
					XMLUtils.addContentElement(infNF, "vBCST", dfValor2_en.format(rset.getDouble("BASEST"))); // IMPOSTOS NF: Base de Cálculo Substituto Tributário
					XMLUtils.addContentElement(infNF, "vST", dfValor2_en.format(rset.getDouble("VLRST"))); // IMPOSTOS NF: Valor do Imposto do Substituto Tributário
					XMLUtils.addContentElement(infNF, "vProd", dfValor2_en.format(rset.getDouble("VLRTOTPROD")));
					XMLUtils.addContentElement(infNF, "vNF", dfValor2_en.format(rset.getDouble("VLRNOTA")));
					XMLUtils.addContentElement(infNF, "nCFOP", rset.getInt("CFOP"));

					infDoc.addContent(infNF);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		if (!temInfNF) {
			throw new Exception("Não foram adicionadas notas de conhecimento de transporte ao CT-e.");
		}
	}

	/**
	 * vCarga is the total of the linked notes from getVCarga; the predominant product is written
	 * as empty text when null, and at least one quantity line is required by addInfQTo.
	 */
	private void addInfCarga(Element infCTeNorm) throws Exception {

		Element infCarga = new Element("infCarga");

		XMLUtils.addContentElement(infCarga, "vCarga", dfValor2_en.format(getVCarga(this.rsetTGFCAB.getBigDecimal("NUNOTA"))));
		XMLUtils.addContentElement(infCarga, "proPred", StringUtils.getNullAsEmpty(this.rsetTGFCAB.getString("PRODPRED")));

		this.addInfQTo(infCarga);

		infCTeNorm.addContent(infCarga);
	}

	/**
	 * Returns the sum of VLRNOTA of the linked notes, or 0 when the query yields no row or a null
	 * sum.
	 */
	private double getVCarga(BigDecimal nuNota) throws Exception {
		ResultSet rs = null;
		try {
			this.queTotalTGFNCT.setNamedParameter("NUNOTA", nuNota);
			rs = this.queTotalTGFNCT.executeQuery();

			if (!rs.next())
				return 0d;

			return rs.getDouble(1);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * One infQ per measurement row, with qCarga at four decimals (12.5 becomes "12.5000"); a CT-e
	 * without any measurement row is rejected.
	 */
	private void addInfQTo(Element infCarga) throws Exception {

		queTGFUNM.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		boolean temUnMedida = false;

		ResultSet rset = null;
		try {
			rset = queTGFUNM.executeQuery();
			while (rset.next()) {
				Element infQ = new Element("infQ");

				temUnMedida = true;
				XMLUtils.addContentElement(infQ, "cUnid", StringUtils.getNullAsEmpty(rset.getString("UNMED")));
				XMLUtils.addContentElement(infQ, "tpMed", StringUtils.getNullAsEmpty(rset.getString("TIPMED")));
				XMLUtils.addContentElement(infQ, "qCarga", dfValor4_en.format(rset.getDouble("QTDMED")));

				infCarga.addContent(infQ);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		if (!temUnMedida) {
			throw new Exception("Não há unidades de medida informadas.");
		}
	}

	/**
	 * Tax children are appended in the order ICMS, vTotTrib with infAdFisco, and ICMSUFFim; the
	 * last two may be absent.
	 */
	private void addImpTo(Element infCte) throws Exception {
		Element imp = new Element("imp");

		this.addICMSto(imp);
		this.addVTotTrib(imp);
		this.addIcmsDifalPartilhado(imp);

		infCte.addContent(imp);
	}

	/**
	 * Applies only when the source parameter is filled and temLeiTrasparencia is true. A positive
	 * national percentage alone sets the total; otherwise federal plus municipal do. With VLRNOTA
	 * 1000, federal 4.5 and municipal 2, vTotTrib is "65.00" and the text reads "R$ 20,00 (2,00%
	 * Municipal), R$ 45,00 (4,50% Federal)". With national 13.45 it is "134.50".
	 */
	private void addVTotTrib(Element imp) throws Exception {

		boolean isParamLEI12741FONTEpreenchido = StringUtils.isNotEmpty(paramLEI12741FONTE);

		if (isParamLEI12741FONTEpreenchido && this.temLeiTrasparencia()) {

			double vlrTotPrest = this.rsetTGFCAB.getDouble("VLRNOTA");
			double vlrTributoMunicipal = 0.0;
			double vlrTributoFederal = 0.0;
			double vlrTributoNacional = 0.0;
			double vlrTotTrib = 0.0;

			StringBuilder stbInfAdFisco = new StringBuilder();

			PercCargaMediaTrib percCargaMediaTrib = this.getPercCargaMediaTrib();

			stbInfAdFisco.append("O valor aproximado de tributos incidentes sobre o valor deste servico e de R$ ");

			if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0) {
				if (percCargaMediaTrib.getPerCargaMediaTribNacional() > 0) {
					vlrTributoNacional = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribNacional() / 100);
					vlrTotTrib = vlrTributoNacional;
				}
				stbInfAdFisco.append(dfValor2_pt.format(vlrTributoNacional));
				stbInfAdFisco.append(" (");
				stbInfAdFisco.append(dfValor2_pt.format(percCargaMediaTrib.getPerCargaMediaTribNacional()));
				stbInfAdFisco.append("% Nacional)");
			} else {
				if (percCargaMediaTrib.getPerCargaMediaTribFederal() > 0) {
					vlrTributoFederal = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribFederal() / 100);
				}
				if (percCargaMediaTrib.getPerCargaMediaTribMunicipal() > 0) {
					vlrTributoMunicipal = vlrTotPrest * (percCargaMediaTrib.getPerCargaMediaTribMunicipal() / 100);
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
	 * Reads the three percentages from the first row of the query; no row leaves them at zero, and
	 * a second row raises an exception, so all services of the note must share one set of
	 * percentages.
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
				throw new Exception("As cargas médias tributárias entre os serviços não podem ser diferentes entre si.");
			}
		} finally {
			JdbcUtils.closeResultSet(rsPercCargaMedTrib);
		}

		return percCargaMediaTrib;
	}

	/**
	 * Applies only to sales movements ('V') when the operation type's APLICLEITRANSP is not 'N'.
	 * For 'P' the partner decides, by its own flag 'S' or by a CLASSIFICMS found in "C-P-X"; for
	 * any other value only 'S' enables it. carregaNota has already rejected an empty
	 * classification.
	 */
	private boolean temLeiTrasparencia() throws Exception {
		boolean result = false;

		String tipoAplicLeiTranspNaTop = this.tipoOperacaoVO.asString("APLICLEITRANSP");

		if (("V".equals(this.rsetTGFCAB.getString("TIPMOV"))) && (!"N".equals(tipoAplicLeiTranspNaTop))) {
			if ("P".equals(tipoAplicLeiTranspNaTop)) {
				result = (("S".equals(this.parceiroVO.asString("APLICLEITRANSP"))) || ("C-P-X".indexOf(this.parceiroVO.asString("CLASSIFICMS")) > -1));
			} else {
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}

		return result;
	}

	/**
	 * Companies in the Simples Nacional get only ICMSSN with indSN 1. Otherwise each ICMS row is
	 * dispatched by its tax code: 0 to ICMS00, 20 and 90 to the reduced-base builder, 40, 41 and
	 * 51 to ICMS45, and 60 to ICMS60. Any returned row sets temICMS, even one whose code matches
	 * no case.
	 */
	private void addICMSto(Element imp) throws Exception {

		Element icmsElement = new Element("ICMS");
		if (NFeUtils.ehEmpresaOptantePeloSimples(empresaVO)) {
			// Optante pelo Simples Nacional
			this.addSimplesNacional(icmsElement);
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
					// ICMSUFORIGDIFEMIT 'S' only matters for code 90, where it switches the output
					// to ICMSOutraUF.
					icms.isIcmsUfOrigDifUfDest = "S".equals(rsIcms.getString("ICMSUFORIGDIFEMIT"));

					switch (icms.codTrib) {
						case 0:
							this.addIcmsIntegral(icmsElement, icms);
							break;
						case 20:
							this.addIcmsComReducaoBase(icmsElement, icms, false);
							break;
						case 40:
						case 41:
						case 51:
							this.addIcmsNaoTributado(icmsElement, icms);
							break;
						case 60:
							this.addIcmsST(icmsElement, icms);
							break;
						case 90:
							this.addIcmsComReducaoBase(icmsElement, icms, true);
							break;
						default:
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

	private void addSimplesNacional(Element icmsElement) throws Exception {

		Element indSN = new Element("ICMSSN");

		XMLUtils.addContentElement(indSN, "indSN", "1");
		icmsElement.addContent(indSN);
	}

	/**
	 * Codes 40, 41 and 51 all share the ICMS45 element and keep their own code, written as an int,
	 * in CST.
	 */
	private void addIcmsNaoTributado(Element icmsElement, ImpostoICMS icms) throws Exception {
		final Element icms45 = new Element("ICMS45");
		XMLUtils.addContentElement(icms45, "CST", icms.codTrib);
		icmsElement.addContent(icms45);
	}

	/**
	 * Unlike the reduced-base cases, ICMS00 uses the full base, and its CST is always the text
	 * "00".
	 */
	private void addIcmsIntegral(Element icmsElement, ImpostoICMS icms) throws Exception {
		final Element icms00 = new Element("ICMS00");
		icmsElement.addContent(icms00);

		XMLUtils.addContentElement(icms00, "CST", "00");
		XMLUtils.addContentElement(icms00, "vBC", dfValor2_en.format(icms.base));
		XMLUtils.addContentElement(icms00, "pICMS", dfValor2_en.format(icms.aliquota));
		XMLUtils.addContentElement(icms00, "vICMS", dfValor2_en.format(icms.valor));
	}

	/**
	 * The element name follows the code, so 20 gives ICMS20 and 90 gives ICMS90. pRedBC is always
	 * written for 20, but for 90 it is left out when the reduction is zero; vBC takes the reduced
	 * base.
	 */
	private void addIcmsComReducaoBase(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional) throws Exception {

		if (icms.isIcmsUfOrigDifUfDest && icms.codTrib == 90) {
			this.addIcmsOutraUf(icmsElement, icms, pRedBcOpcional);
		} else {

			final Element icmsXX = new Element("ICMS" + StringUtils.stringZero(icms.codTrib, 2));
			XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(icms.codTrib, 2));

			if (pRedBcOpcional && icms.percentualReducaoBase == 0) {
				// omite
			} else {
				XMLUtils.addContentElement(icmsXX, "pRedBC", dfValor2_en.format(icms.percentualReducaoBase));
			}

			XMLUtils.addContentElement(icmsXX, "vBC", dfValor2_en.format(icms.baseReduzida));
			XMLUtils.addContentElement(icmsXX, "pICMS", dfValor2_en.format(icms.aliquota));
			XMLUtils.addContentElement(icmsXX, "vICMS", dfValor2_en.format(icms.valor));

			icmsElement.addContent(icmsXX);
		}
	}

	/**
	 * For code 60 the reduced base, the value and the rate are written as the retained ST base,
	 * value and rate, in that element order.
	 */
	private void addIcmsST(Element icmsElement, ImpostoICMS icms) throws Exception {

		final Element icmsXX = new Element("ICMS" + StringUtils.stringZero(icms.codTrib, 2));

		XMLUtils.addContentElement(icmsXX, "CST", StringUtils.stringZero(icms.codTrib, 2));

		XMLUtils.addContentElement(icmsXX, "vBCSTRet", dfValor2_en.format(icms.baseReduzida));
		XMLUtils.addContentElement(icmsXX, "vICMSSTRet", dfValor2_en.format(icms.valor));
		XMLUtils.addContentElement(icmsXX, "pICMSSTRet", dfValor2_en.format(icms.aliquota));

		icmsElement.addContent(icmsXX);
	}

	/**
	 * Same values as ICMS90 under the OutraUF names, with the same rule for leaving out a zero
	 * reduction.
	 */
	private void addIcmsOutraUf(Element icmsElement, ImpostoICMS icms, boolean pRedBcOpcional) throws Exception {
		final Element icmsOutraUf = new Element("ICMSOutraUF");
		XMLUtils.addContentElement(icmsOutraUf, "CST", StringUtils.stringZero(icms.codTrib, 2));
		if (pRedBcOpcional && icms.percentualReducaoBase == 0) {
			// omite
		} else {
			XMLUtils.addContentElement(icmsOutraUf, "pRedBCOutraUF", dfValor2_en.format(icms.percentualReducaoBase));
		}
		XMLUtils.addContentElement(icmsOutraUf, "vBCOutraUF", dfValor2_en.format(icms.baseReduzida));
		XMLUtils.addContentElement(icmsOutraUf, "pICMSOutraUF", dfValor2_en.format(icms.aliquota));
		XMLUtils.addContentElement(icmsOutraUf, "vICMSOutraUF", dfValor2_en.format(icms.valor));
		icmsElement.addContent(icmsOutraUf);
	}

	/**
	 * Appends vTPrest, vRec and then the components, so vPrest always carries vRec while vTPrest
	 * depends on the totals query returning a row.
	 */
	private void addPrestTo(Element infCte) throws Exception {
		final Element vPrest = new Element("vPrest");
		this.addTotalPrestacaoServico(vPrest);
		this.addValorReceber(vPrest);
		this.addComponentesPrestacaoServico(vPrest);
		infCte.addContent(vPrest);
	}

	/**
	 * vRec is the sum from queVReceber, written as "0.00" when the query returns no row or a null
	 * sum.
	 */
	private void addValorReceber(Element vPrest) throws Exception {
		ResultSet rs = null;
		double vRec = 0.0;
		try {
			this.queVReceber.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			rs = this.queVReceber.executeQuery();
			if (rs.next()) {
				vRec = rs.getDouble("VREC");
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		XMLUtils.addContentElement(vPrest, "vRec", dfValor2_en.format(vRec));
	}

	private void addTotalPrestacaoServico(Element vPrest) throws Exception {

		this.queTotComponentesVlrPrestacao.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsTPrest = null;

		try {
			rsTPrest = this.queTotComponentesVlrPrestacao.executeQuery();

			if (rsTPrest.next()) {
				XMLUtils.addContentElement(vPrest, "vTPrest", dfValor2_en.format(rsTPrest.getDouble("VTPREST")));
			}

		} finally {
			JdbcUtils.closeResultSet(rsTPrest);
		}
	}

	/**
	 * Each component row becomes a Comp with its name cut to MAX_LEN_NOME_COMPONENTE characters; a
	 * null name is written as empty text.
	 */
	private void addComponentesPrestacaoServico(Element vPrest) throws Exception {

		this.queComponentesVlrPrestacao.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

		ResultSet rsetComp = null;

		try {
			rsetComp = queComponentesVlrPrestacao.executeQuery();

			while (rsetComp.next()) {
				Element comp = new Element("Comp");
				String nome = StringUtils.getNullAsEmpty(rsetComp.getString("DESCRCOMP"));
				if (nome.length() > MAX_LEN_NOME_COMPONENTE) {
					nome = nome.substring(0, MAX_LEN_NOME_COMPONENTE);
				}
				// xNome: Nome do componente, usado para adicionar acréscimos ou descontos.
				XMLUtils.addContentElement(comp, "xNome", nome);
				// vComp: Valor do componente do valor da prestação.
				XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetComp.getDouble("VLRCOMP")));
				vPrest.addContent(comp);
			}

		} finally {
			JdbcUtils.closeResultSet(rsetComp);
		}
	}

	/**
	 * The receiver may be left out only for service type 3; for any other type a missing
	 * CODPARCDEST stops generation. Its data comes from addDadosCadastraisDest, which adds ISUF
	 * and has no trade name.
	 */
	private void addDestTo(Element infCte) throws Exception {

		if ((this.tipoOperacaoVO.asInt("TIPSERVCTE") == 3) && (this.rsetTGFCAB.getInt("CODPARCDEST") == 0)) {
			return;
		}

		if (this.rsetTGFCAB.getInt("CODPARCDEST") == 0) {
			throw new Exception("O parceiro destinatário deve ser informado.");
		}

		Element exped = new Element("dest");

		DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { this.rsetTGFCAB.getBigDecimal("CODPARCDEST") });

		this.addDadosCadastraisDest(exped, "enderDest", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO);

		infCte.addContent(exped);
	}

	/**
	 * Written only when a redispatch partner exists; the homologation name replacement applies,
	 * and the trade name is omitted.
	 */
	private void addRecebTo(Element infCte) throws Exception {

		if (this.rsetTGFCAB.getInt("CODPARCREDESPACHO") > 0) {
			Element exped = new Element("receb");

			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { this.rsetTGFCAB.getBigDecimal("CODPARCREDESPACHO") });

			this.addDadosCadastrais(exped, "enderReceb", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true);

			infCte.addContent(exped);
		}

	}

	/**
	 * The exped group is filled from the consignee column CODPARCCONSIGNATARIO and is optional,
	 * with the same flags as receb.
	 */
	private void addExpedTo(Element infCte) throws Exception {

		if (this.rsetTGFCAB.getInt("CODPARCCONSIGNATARIO") > 0) {
			Element exped = new Element("exped");

			DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { this.rsetTGFCAB.getBigDecimal("CODPARCCONSIGNATARIO") });

			this.addDadosCadastrais(exped, "enderExped", parceiroVO, NFeUtils.InscricaoEstadual.DESTINATARIO, true, true);

			infCte.addContent(exped);
		}

	}

	/**
	 * The sender is mandatory except for service type 5; a null code counts as 0. rem keeps xFant,
	 * and its inscription is formatted as EMITENTE.
	 */
	private void addRemTo(Element infCte) throws Exception {

		final BigDecimal codParcRem = BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARCREMETENTE"));

		if (codParcRem.intValue() == 0) {
			if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 5) {
				// Remetente opcional para o tipo de servico 5.
				return;
			} else {
				throw new Exception("O código do parceiro remetente não foi informado.");
			}
		}

		Element rem = new Element("rem");

		DynamicVO parcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParcRem });

		this.addDadosCadastrais(rem, "enderReme", parcRemVO, NFeUtils.InscricaoEstadual.EMITENTE, true, false);

		infCte.addContent(rem);
	}

	/**
	 * Copies the first TGFNCE row with TIPOTRANSP 0 and a TIPO equal to tipo (see
	 * TipoColetaEntrega) into the given tag, using that partner's document and address; the
	 * element is appended only when such a row exists.
	 */
	private void addLocColetaEntregaTo(Element pai, String tag, String tipo) throws Exception {
		Element locColeta = new Element(tag);

		queTGFNCE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsTGFNCE = null;
		boolean temLocalColeta = false;

		try {
			rsTGFNCE = queTGFNCE.executeQuery();
			while (rsTGFNCE.next()) {
				if ((rsTGFNCE.getInt("TIPOTRANSP") != 0) || !tipo.equals(rsTGFNCE.getString("TIPO"))) {
					continue;
				}

				DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsTGFNCE.getBigDecimal("CODPARC"));

				if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
					XMLUtils.addContentElement(locColeta, "CNPJ", parceiroVO.asString("CGC_CPF"));
				} else {
					XMLUtils.addContentElement(locColeta, "CPF", parceiroVO.asString("CGC_CPF"));
				}

				XMLUtils.addContentElement(locColeta, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

				final String tipoEndereco = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
				final String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"), parceiroVO.asString("Endereco.NOMEEND"));
				XMLUtils.addContentElement(locColeta, "xLgr", (tipoEndereco + SPACE_1 + logradouro).trim());

				XMLUtils.addContentElement(locColeta, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

				String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
				if (!StringUtils.isEmpty(complemento)) {
					complemento = StringUtils.ltrim(complemento);
					XMLUtils.addContentElement(locColeta, "xCpl", complemento);
				}

				final String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));
				XMLUtils.addContentElement(locColeta, "xBairro", bairro);

				XMLUtils.addContentElement(locColeta, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));

				final String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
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

	/**
	 * xObs joins, in this order, the first flagged item's standard observation, that item's own
	 * observation, the header's standard observation and the header's observation, each trimmed
	 * and followed by a space. Line breaks then become spaces and the result is trimmed, so "A"
	 * and "B\nC" end as "A B C". compl is appended only when it has children.
	 */
	private void addComplTo(Element infCte) throws Exception {
		Element compl = new Element("compl");

		StringBuffer obs = new StringBuffer();
		ResultSet rsetObsIte = null;

		try {
			// Primeiro item com observacao padrao.
			queOBSITE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

			rsetObsIte = queOBSITE.executeQuery();
			if (rsetObsIte.next()) {
				if (rsetObsIte.getInt("CODOBSPADRAO") > 0) {

					DynamicVO obsVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { rsetObsIte.getBigDecimal("CODOBSPADRAO") });

					if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {

						obs.append(obsVO.asString("OBSERVACAO").trim()).append(SPACE_1);
					}
				}

				if (!StringUtils.isEmpty(rsetObsIte.getString("OBSERVACAO"))) {
					obs.append(rsetObsIte.getString("OBSERVACAO").trim()).append(SPACE_1);
				}
			}

		} finally {
			JdbcUtils.closeResultSet(rsetObsIte);
		}

		if (rsetTGFCAB.getInt("CODOBSPADRAO") > 0) {

			DynamicVO obsVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { rsetTGFCAB.getBigDecimal("CODOBSPADRAO") });

			if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {

				obs.append(obsVO.asString("OBSERVACAO").trim()).append(SPACE_1);
			}
		}

		if (!StringUtils.isEmpty(rsetTGFCAB.getString("OBSERVACAO"))) {
			obs.append(rsetTGFCAB.getString("OBSERVACAO").trim()).append(SPACE_1);
		}

		if (!StringUtils.isEmpty(obs)) {
			String obsStr = NFeUtils.removeCaracteresEspeciais(obs.toString());
			obsStr = obsStr.replace("\r\n", SPACE_1);
			obsStr = obsStr.replace("\n", SPACE_1);
			XMLUtils.addContentElement(compl, "xObs", obsStr.trim());
		}

		this.addObsCont(compl);

		if (!compl.getChildren().isEmpty()) {
			infCte.addContent(compl);
		}
	}

	/**
	 * The parameter holds SQL that receives :NUNOTA and returns XCAMPO and XTEXTO; each row
	 * becomes an ObsCont. Any failure, including bad SQL, is rethrown with a message naming the
	 * parameter.
	 */
	private void addObsCont(Element compl) throws Exception {
		String queInfoAdicional = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.cte.query.infoadicional.xmlnota"));
		try {
			if (queInfoAdicional != null) {
				NativeSql infoAdicionalQuery = new NativeSql(this.jdbc);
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
			throw new Exception("Erro ao executar a query do parametro QUEINFADCXMLCTE.\n" + e.getMessage());
		}
	}

	/**
	 * Builds ide in element order. forPag comes from FORMPGTCTE, or from CIF_FOB when that is
	 * empty. dhEmi comes from DHEMISSEPEC when filled, or else from buildDataHoraTimeZone. tpImp
	 * is "2" when the company has a DACTE type and "1" otherwise. The header's TPAMBCTE overrides
	 * the company's. Contingency data is added only for emission type 5.
	 */
	private void addIdeTo(Element infCTe, ChaveNFe chaveCTe) throws Exception {
		Element ide = new Element("ide");

		XMLUtils.addContentElement(ide, "cUF", this.empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));

		XMLUtils.addContentElement(ide, "cCT", chaveCTe.getNumeroAleatorio());

		this.addCFOP(ide);

		int formaPagamento = 1;
		if (StringUtils.isNotEmpty(rsetTGFCAB.getString("FORMPGTCTE")))
			formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("FORMPGTCTE"));
		else
			formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("CIF_FOB"));

		XMLUtils.addContentElement(ide, "forPag", formaPagamento);

		XMLUtils.addContentElement(ide, "mod", ComercialNFEUtils.getCodModDocGov(this.tipoOperacaoVO.asInt("CODMODDOC")));

		XMLUtils.addContentElement(ide, "serie", NFeUtils.validaSerie(this.rsetTGFCAB.getString("SERIENOTA")));

		XMLUtils.addContentElement(ide, "nCT", chaveCTe.getNumeroNota());

		// An EPEC emission time stored on the header is kept as it is; otherwise the movement date
		// is combined with the current time of the company's state.
		final String dhEmi = StringUtils.isEmpty(this.rsetTGFCAB.getString("DHEMISSEPEC")) ? buildDataHoraTimeZone(this.rsetTGFCAB.getTimestamp("DTMOV"))
				: yyyyMMddTHHmmssHifenFormat.format(this.rsetTGFCAB.getTimestamp("DHEMISSEPEC"));

		XMLUtils.addContentElement(ide, "dhEmi", dhEmi);

		String tipoDaCte = StringUtils.getEmptyAsNull(this.empresaVO.asString("EmpresaFinanceiro.TIPODACTE"));
		XMLUtils.addContentElement(ide, "tpImp", tipoDaCte == null ? "1" : "2");

		int tipoEmissaoCTe = chaveCTe.getTipoEmissao();
		XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoCTe);

		XMLUtils.addContentElement(ide, "cDV", chaveCTe.getDigitoVerificador());

		String tpAmb = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("TPAMBCTE"));
		if (StringUtils.isEmpty(tpAmb)) {
			tpAmb = StringUtils.getNullAsEmpty(this.empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		}
		XMLUtils.addContentElement(ide, "tpAmb", tpAmb);

		XMLUtils.addContentElement(ide, "tpCTe", CTeUtils.geTipoCTe(this.tipoOperacaoVO.asString("TIPOCTE")));

		XMLUtils.addContentElement(ide, "procEmi", "0");
		XMLUtils.addContentElement(ide, "verProc", this.paramVersaoSistema);

		// ide/refCTE
		addCTeDeOrigem(ide);

		DynamicVO cidEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { this.empresaVO.asBigDecimal("CODCID") });
		XMLUtils.addContentElement(ide, "cMunEnv", cidEmpVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunEnv", cidEmpVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFEnv", cidEmpVO.asString("UnidadeFederativa.UF"));

		XMLUtils.addContentElement(ide, "modal", "01");
		XMLUtils.addContentElement(ide, "tpServ", this.tipoOperacaoVO.asInt("TIPSERVCTE"));

		DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);

		XMLUtils.addContentElement(ide, "cMunIni", cidParcVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunIni", cidParcVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

		DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);

		XMLUtils.addContentElement(ide, "cMunFim", cidParcDestVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunFim", cidParcDestVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

		XMLUtils.addContentElement(ide, "retira", "1");

		this.addTomador(ide);

		// For type 5 the contingency record supplies only the justification; dhCont is built from
		// the header's DTMOV date and HRMOV time, and a fixed text is used when the justification
		// is empty.
		if (chaveCTe.getTipoEmissao() == 5) {
			this.queContingenciaNota.setNamedParameter("NUNOTA", this.rsetTGFCAB.getInt("NUNOTA"));
			this.queContingenciaNota.setNamedParameter("TPEMISCTE", 5);

			ResultSet rsetContingencia = null;

			try {
				rsetContingencia = this.queContingenciaNota.executeQuery();

				Timestamp dataContingencia = null;
				String justificativa = null;

				if (rsetContingencia.next()) {
					dataContingencia = rsetContingencia.getTimestamp("DHABERTURA");
					if (dataContingencia == null) {
						dataContingencia = TimeUtils.getNow();
					}

					justificativa = rsetContingencia.getString("JUSTIFICATIVA");
				}

				String dhConti = yyyyMMddHifenFormat.format(this.rsetTGFCAB.getTimestamp("DTMOV")) + "T"
						+ HHmmssFormat.format(TimeUtils.bigDecimal2Timestamp(this.rsetTGFCAB.getBigDecimal("HRMOV")));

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
	 * Writes the smallest nonzero item CFOP padded to four digits and its description as natOp; a
	 * note without a positive CFOP raises an exception, including when MIN returns null.
	 */
	private void addCFOP(Element ide) throws Exception {
		queCFOP.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;
		try {
			rset = queCFOP.executeQuery();
			if (rset.next() && rset.getInt(1) > 0) {
				final BigDecimal cfop = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
				XMLUtils.addContentElement(ide, "CFOP", StringUtils.stringZero(cfop, 4));
				DynamicVO cfopVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", new Object[] { cfop });
				XMLUtils.addContentElement(ide, "natOp", cfopVO.asString("DESCRCFO"));
			} else {
				throw new Exception("A informação do CFOP é obrigatória.");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Codes 0 to 3 need only toma03 with the role code. Code 4 writes toma4 with the header
	 * partner's full data, without the homologation name replacement and with the trade name.
	 */
	private void addTomador(Element ide) throws Exception {
		int vlrToma = this.getVlrToma();

		if (vlrToma != 4) {
			Element toma03 = new Element("toma03");
			ide.addContent(toma03);
			XMLUtils.addContentElement(toma03, "toma", vlrToma);
		} else {
			Element toma4 = new Element("toma4");
			ide.addContent(toma4);

			XMLUtils.addContentElement(toma4, "toma", "4");

			this.addDadosCadastrais(toma4, "enderToma", this.parceiroVO, this.homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO : NFeUtils.InscricaoEstadual.TRANSPORTADORA, false, false);

		}

	}

	/**
	 * The header partner is compared with sender, consignee, redispatch and receiver, in that
	 * order, and the first match wins. With CODPARC 10, sender 5, consignee 10 and receiver 10,
	 * the result is 1. With no match it stays 4.
	 */
	private int getVlrToma() throws SQLException {
		int vlrToma = 4;
		if (this.rsetTGFCAB.getInt("CODPARC") == this.rsetTGFCAB.getInt("CODPARCREMETENTE")) {
			vlrToma = 0;
		} else if (this.rsetTGFCAB.getInt("CODPARC") == this.rsetTGFCAB.getInt("CODPARCCONSIGNATARIO")) {
			vlrToma = 1;
		} else if (this.rsetTGFCAB.getInt("CODPARC") == this.rsetTGFCAB.getInt("CODPARCREDESPACHO")) {
			vlrToma = 2;
		} else if (this.rsetTGFCAB.getInt("CODPARC") == this.rsetTGFCAB.getInt("CODPARCDEST")) {
			vlrToma = 3;
		}
		return vlrToma;
	}

	/**
	 * Values for the tipo argument of addLocColetaEntregaTo, compared with the TIPO column of
	 * TGFNCE.
	 */
	private interface TipoColetaEntrega {
		static final String COLETA = "C";
		static final String ENTREGA = "E";
	}

	/**
	 * Writes the document, IE, names, phone, address group and e-mail of a participant.
	 * substTagsHomologacao allows the homologation text to replace the names, and omitirFantasia
	 * drops xFant. The phone keeps only digits, so "(11) 3333-4444" becomes "1133334444", and the
	 * country code is padded to four digits.
	 */
	private void addDadosCadastrais(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO, NFeUtils.InscricaoEstadual inscricao, boolean substTagsHomologacao, boolean omitirFantasia) throws Exception {

		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
		XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);

		// Em homologacao, envia o texto padrao no lugar da razao social e da fantasia
		if (substTagsHomologacao && homologacao) {
			XMLUtils.addContentElement(elePai, "xNome", RAZ_SOCIAL_HOMOLOGACAO);

			if (!omitirFantasia) {
				XMLUtils.addContentElement(elePai, "xFant", RAZ_SOCIAL_HOMOLOGACAO);
			}
		} else {
			XMLUtils.addContentElement(elePai, "xNome", parceiroVO.asString("RAZAOSOCIAL"));
			if (!omitirFantasia) {
				XMLUtils.addContentElement(elePai, "xFant", parceiroVO.asString("NOMEPARC"));
			}
		}

		String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai, "fone", telefone);
		}

		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);

		final String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
		final String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"), parceiroVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo + SPACE_1 + logradouro).trim());

		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}

		final String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);

		XMLUtils.addContentElement(enderTag, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));

		final String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));
		XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		final String codigoFiscalPais = StringUtils.stringZero(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);

		final String nomePais = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);

		if (!StringUtils.isEmpty(parceiroVO.asString("EMAILNFE"))) {
			XMLUtils.addContentElement(elePai, "email", parceiroVO.asString("EMAILNFE"));
		}

	}

	/**
	 * Variant for the receiver: in homologation the name is always replaced, no trade name is
	 * written, and ISUF is added when the partner has a SUFRAMA code.
	 */
	private void addDadosCadastraisDest(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO, NFeUtils.InscricaoEstadual inscricao) throws Exception {

		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
		XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);

		// Em homologacao, envia o texto padrao no lugar da razao social
		if (homologacao) {
			XMLUtils.addContentElement(elePai, "xNome", RAZ_SOCIAL_HOMOLOGACAO);
		} else {
			XMLUtils.addContentElement(elePai, "xNome", parceiroVO.asString("RAZAOSOCIAL"));
		}

		String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai, "fone", telefone);
		}

		String isuf = parceiroVO.asString("ComplementoParc.CODSUFRAMA");
		if (!StringUtils.isEmpty(isuf)) {
			XMLUtils.addContentElement(elePai, "ISUF", isuf);
		}

		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);

		final String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
		final String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"), parceiroVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo + SPACE_1 + logradouro).trim());

		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}

		final String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);

		XMLUtils.addContentElement(enderTag, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));

		final String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));
		XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		final String codigoFiscalPais = StringUtils.stringZero(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);

		final String nomePais = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);

		if (!StringUtils.isEmpty(parceiroVO.asString("EMAILNFE"))) {
			XMLUtils.addContentElement(elePai, "email", parceiroVO.asString("EMAILNFE"));
		}

	}

	/**
	 * Only complement CT-es (TIPOCTE 'C') get refCTE, and only when the first linked origin's
	 * header has STATUSNOTA 'L'.
	 */
	private void addCTeDeOrigem(Element ide) throws Exception {

		if (!"C".equals(this.tipoOperacaoVO.asString("TIPOCTE"))) {
			return;
		}

		ResultSet rsNotaOrig = null;
		try {
			this.queryNOTAORIG.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

			rsNotaOrig = this.queryNOTAORIG.executeQuery();

			if (rsNotaOrig.next()) {

				final BigDecimal numeroNotaOrigem = rsNotaOrig.getBigDecimal("NUNOTAORIG");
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

	/**
	 * The issuer's CNPJ and IE always come from the company record; in homologation both xNome and
	 * xFant become RAZ_SOCIAL_HOMOLOGACAO, otherwise the company's names are stripped of special
	 * characters.
	 */
	private void addEmitenteTo(Element infNfe) throws Exception {
		Element emit = new Element("emit");

		XMLUtils.addContentElement(emit, "CNPJ", this.empresaVO.asString("CGC"));

		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(this.empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE);

		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);

		String razaoSocial = null;
		String nomeFantasia = null;

		if (this.homologacao) {
			razaoSocial = RAZ_SOCIAL_HOMOLOGACAO;
			nomeFantasia = RAZ_SOCIAL_HOMOLOGACAO;
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(this.empresaVO.asString("RAZAOSOCIAL"));
			nomeFantasia = NFeUtils.removeCaracteresEspeciais(this.empresaVO.asString("NOMEFANTASIA"));
		}

		XMLUtils.addContentElement(emit, "xNome", razaoSocial);
		XMLUtils.addContentElement(emit, "xFant", nomeFantasia);

		this.addEnderecoEmitente(emit);

		infNfe.addContent(emit);
	}

	/**
	 * The issuer's phone goes inside enderEmit, unlike participants, where addDadosCadastrais
	 * places fone on the parent element; no CEP-country elements are written here.
	 */
	private void addEnderecoEmitente(Element emit) throws Exception {
		Element enderEmit = new Element("enderEmit");

		final String tipo = NFeUtils.removeCaracteresEspeciais(this.empresaVO.asString("Endereco.TIPO"));
		final String logradouro = NFeUtils.arrumarNome(this.empresaVO.asInt("CODEND"), this.empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderEmit, "xLgr", (tipo + SPACE_1 + logradouro).trim());

		XMLUtils.addContentElement(enderEmit, "nro", StringUtils.getNullAsEmpty(this.empresaVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(this.empresaVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderEmit, "xCpl", complemento);
		}

		final String bairro = NFeUtils.arrumarNome(this.empresaVO.asInt("CODBAI"), this.empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderEmit, "xBairro", bairro);

		final DynamicVO cidadeVO = this.empresaVO.asDymamicVO("Cidade");

		XMLUtils.addContentElement(enderEmit, "cMun", cidadeVO.asInt("CODMUNFIS"));

		String nomeCidade = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("NOMECID"));
		XMLUtils.addContentElement(enderEmit, "xMun", nomeCidade.trim());

		XMLUtils.addContentElement(enderEmit, "CEP", NFeUtils.formataApenasNumeros(this.empresaVO.asString("CEP")));
		XMLUtils.addContentElement(enderEmit, "UF", cidadeVO.asString("UnidadeFederativa.UF"));

		String telefone = StringUtils.getNullAsEmpty(this.empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(enderEmit, "fone", telefone);
		}

		emit.addContent(enderEmit);
	}

	/**
	 * Adds cobr only when the titles query returns a row. fat takes NUMNOTA and VLRNOTA, and the
	 * settlement discount is subtracted: VLRNOTA 1000 with DESCTERMACORD 50 gives vDesc "50.00"
	 * and vLiq "950.00". Each title becomes a dup numbered from NUMNOTA, so note 123 yields
	 * "000000123-01", "000000123-02".
	 */
	private void addDadosCobranca(Element infCte) throws Exception {
		ResultSet rsetTitulosDaNota = null;
		try {
			this.queTitulosDaNota.setNamedParameter("CODEMP", this.empresaVO.asBigDecimal("CODEMP"));
			rsetTitulosDaNota = this.queTitulosDaNota.executeQuery();

			if (rsetTitulosDaNota.next()) {
				Element cobranca = new Element("cobr");
				Element fatura = new Element("fat");

				XMLUtils.addContentElement(fatura, "nFat", this.rsetTGFCAB.getString("NUMNOTA"));
				XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(this.rsetTGFCAB.getDouble("VLRNOTA")));

				double vDesc = 0.0;
				// Desconto do termo de acordo.
				vDesc += this.rsetTGFCAB.getDouble("DESCTERMACORD");

				if (vDesc > 0) {
					XMLUtils.addContentElement(fatura, "vDesc", dfValor2_en.format(vDesc));
				}

				XMLUtils.addContentElement(fatura, "vLiq", dfValor2_en.format(this.rsetTGFCAB.getDouble("VLRNOTA") - vDesc));

				cobranca.addContent(fatura);

				if (!this.paramEscondeDetFatura) {
					int parcela = 0;
					// A do-while because the first row was already read by the if above; a while
					// loop would skip it.
					do {
						Element duplicata = new Element("dup");

						StringBuilder builder = new StringBuilder(StringUtils.stringZero(this.rsetTGFCAB.getInt("NUMNOTA"), 9));
						++parcela;
						XMLUtils.addContentElement(duplicata, "nDup", builder.append("-").append(StringUtils.stringZero(parcela, 2)).toString());
						XMLUtils.addContentElement(duplicata, "dVenc", yyyyMMddHifenFormat.format(rsetTitulosDaNota.getTimestamp("DTVENC")));
						XMLUtils.addContentElement(duplicata, "vDup", dfValor2_en.format(rsetTitulosDaNota.getDouble("VLRDESDOB")));

						cobranca.addContent(duplicata);
					} while (rsetTitulosDaNota.next());
				}

				infCte.addContent(cobranca);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTitulosDaNota);
		}
	}

	/**
	 * Holds one row of the ICMS query while addICMSto chooses the element to write.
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
	 * Takes the calendar day of dt and the current hour, minute and second of the company's state:
	 * a DTMOV of day D and a state time of 14:05:30 give D followed by "T14:05:30", with no
	 * offset.
	 */
	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		String uf = this.empresaVO.asString("Cidade.UnidadeFederativa.UF");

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
	 * Splits the parameter on commas, trims each piece and keeps the ones that parse as numbers,
	 * so "101, 102,abc" gives [101, 102]; pieces that fail to parse are skipped without error.
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		final List<BigDecimal> result = new ArrayList<BigDecimal>();
		String[] nats = this.paramNATTITNAONOT.split(",");

		for (String nat : nats) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Percentages used by addVTotTrib; a field that was never set keeps 0, which addVTotTrib reads
	 * as not applicable.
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
	 * Only for operation types with CALCDIFALPART 'S' and service type 0; the first row of the
	 * sharing query is written as ICMSUFFim, and only when the destination DIFAL or the FCP value
	 * is positive.
	 */
	private void addIcmsDifalPartilhado(Element imp) throws Exception {
		if ("S".equals(this.tipoOperacaoVO.asString("CALCDIFALPART")) && this.tipoOperacaoVO.asInt("TIPSERVCTE") == 0) {
			this.queIcmsPartilha.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			ResultSet rsIcmsPartilha = null;
			try {
				rsIcmsPartilha = this.queIcmsPartilha.executeQuery();
				if (rsIcmsPartilha.next()) {
					if (rsIcmsPartilha.getDouble("VLRDIFALDEST") > 0 || rsIcmsPartilha.getDouble("VLRFCP") > 0) {
						final Element icmsUfFim = new Element("ICMSUFFim");
						XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("BASE")));
						XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCFCP")));
						XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQINTDEST")));
						XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQUOTA")));
						XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCPARTDIFAL")));
						XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRFCP")));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALDEST")));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALREM")));
						imp.addContent(icmsUfFim);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsIcmsPartilha);
			}
		}
	}
}
