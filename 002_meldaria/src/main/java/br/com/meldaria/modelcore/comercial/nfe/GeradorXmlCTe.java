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
	private static final Locale BRAZIL = new Locale("pt","BR");
	private static final Locale ENGLISH = new Locale("en","US");
	/**
	 * The Brazilian symbols use a comma as decimal separator and the US symbols use a point. For
	 * example, 1234.5 gives "1234,50" with dfValor2_pt and "1234.50" with dfValor2_en.
	 */
	private static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
	private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);


	/**
	 * These date formats are per-instance fields rather than static because SimpleDateFormat keeps
	 * mutable parse state.
	 */
	protected final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	protected final DateFormat yyyyMMddHifenFormat  = new SimpleDateFormat("yyyy-MM-dd");
	protected final DateFormat HHmmssFormat = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Optional digits drop trailing zeros and keep at most four decimals. For example, 12.30 gives
	 * "12.3" and 1.23456 gives "1.2346".
	 */
	private static final DecimalFormat dfValor0_en = new DecimalFormat("###########.####",DS_POINT);
	private static final DecimalFormat dfValor1_en = new DecimalFormat("#0",DS_POINT);
	protected static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00",DS_POINT);
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00",DS_COMMA);
	private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000",DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000",DS_POINT);
	private static final DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000",DS_COMMA);
	/**
	 * Keeps up to ten decimals without padding. For example, 0.5 gives "0.5".
	 */
	private static final DecimalFormat dfValor10_en = new DecimalFormat("#0.##########",DS_POINT);

	private static final String CNPJ_HOMOLOGACAO = "99999999000191";
	private static final String RAZ_SOCIAL_HOMOLOGACAO = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	/**
	 * This differs from RAZ_SOCIAL_HOMOLOGACAO only by the missing hyphen in "CTE".
	 */
	private static final String RAZ_SOCIAL_HOMOLOGACAO_V4 = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	private static final String DIVERSOS = "DIVERSOS";

	/**
	 * With matches(), this accepts exactly two digits, or eight digits where a leading zero must
	 * be followed by 1-9. For example, "01012100" and "84713012" pass, but "00123456" and "123"
	 * fail.
	 */
	private static final Pattern REGEX_VALIDA_NCM = Pattern.compile("[0-9]{2}|[0][1-9][0-9]{6}|[1-9][0-9]{7}");
	/**
	 * Three capital letters and four digits that are not all zero. "ABC1234" and "ABC0012" pass,
	 * but "ABC0000" and "abc1234" fail.
	 */
	private static final Pattern REGEX_VALIDA_PLACA = Pattern.compile("[A-Z]{3}(([1-9]\\d{3})|(0[1-9]\\d{2})|(00[1-9]\\d)|(000[1-9]))");
	/**
	 * Either "0" or an integer of up to six digits with no leading zero, so the largest accepted
	 * value is 999999.
	 */
	private static final Pattern REGEX_KG = Pattern.compile("0|[1-9]{1}[0-9]{0,5}");
	/**
	 * Same rule as REGEX_KG but limited to three digits, so the largest accepted value is 999.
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

	private int paramCODTABPMC;
	private int paramORDITENS;
	private boolean paramEscondeDetFatura;
	protected String paramVersaoSistema;
	private String paramNATTITNAONOT;
	private int paramTIPTITGNREST;
	private int paramTIPTITGNRECTE;
	private String paramLEI12741FONTE;
	private int paramCODPAISBRASIL;
	private String  paramUfPer8CTagCBene;
	private String paramUfsNaoAceitamTomadorContribuinteIsento;
	private String paramUfNaoAceitamCTeSeparado;
	private Timestamp paramDtInicioUltimaNT;
	protected boolean paramNPreIEVazEst;
	protected boolean paramAddTagxEmiCompl;

	/**
	 * All three NT flags start off. Nothing in this constructor or in inicializaParametros turns
	 * them on.
	 */
	protected boolean utilizaUltimaVersaoNT = false;
	private boolean utilizaNtCTe2024001v100 = false;
	private boolean utilizaNtCTe2024002v104 = false;

	protected NativeSql queTGFCAB;
	protected NativeSql queTGFDIN;
	protected NativeSql queTGFECF;
	protected NativeSql queTGFITE;
	protected NativeSql queOBSITE;
	private NativeSql queCFOP;
	protected NativeSql queTotIcmsTGFITE;
	private NativeSql queTotIcms060TGFITE;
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

	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;

	protected ResultSet rsetTGFCAB;
	protected ResultSet rsetTGFITE;
	protected DynamicVO tipoOperacaoVO;
	protected DynamicVO parceiroVO;
	protected DynamicVO empresaVO;
	private Map<BigDecimal,DynamicVO> cacheUnidadesAlternativasTributacao;
	private Map<Timestamp,BigDecimal> cacheTabelaMedicamentos;

	protected EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	protected boolean homologacao;
	private boolean agruparProdutosNfe;
	private int tipoImpItensNota;
	protected int versao;
	protected String ufVersao4;

	private boolean ehCTeOS;
	protected TotTributacao totTributacao = new TotTributacao();

	/**
	 * dwfFacade must be set before inicializaParametros, which reads the HAUNI row through it.
	 * Without it, the lookup on the facade has no object to call.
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
	 * Only the medication-table cache is created here, and cacheUnidadesAlternativasTributacao
	 * stays null. Instances are meant to come from getInstance, which also fills the facade,
	 * parameters and queries.
	 */
	GeradorXmlCTe() {
		cacheTabelaMedicamentos = new HashMap<Timestamp,BigDecimal>();
	}

	protected void inicializaParametros() throws Exception 
	{
		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");

		// An empty version becomes "1.0" before it is normalized, so modificaStrVersao always
		// receives a value.
		if(StringUtils.isEmpty(paramVersaoSistema)) {
			paramVersaoSistema = "1.0";
		}

		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		paramCODTABPMC = ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
		paramORDITENS = ( (BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		paramUfPer8CTagCBene = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("com.ufs.permite.8caracteres.tag.cBenef"));

		// Any ordering code outside 0-9 falls back to 0.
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
			DynamicVO paramHauniVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "HAUNI", BigDecimal.ZERO });

			// The error thrown here is not a FinderException, so it passes the catch below and
			// aborts getInstance. Only a missing HAUNI row is tolerated.
			if(paramHauniVO.asBoolean("LOGICO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04239", new Exception("Sistema não preparado para o parametro 'HAUNI' ligado."));
			}
		} catch (FinderException e) {// parametro HAUNI inexistente: segue sem validar
		}
	}

	/**
	 * Per-generator accumulator for the total tax value and the additional tax-authority text.
	 * stbInfAdFisco starts null until a caller sets it.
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
}
