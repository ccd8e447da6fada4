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
	private static final int MAX_LEN_NOME_COMPONENTE							= 15;
	private static final String SPACE_1											= " ";
	private static final String PESSOA_FISICA									= "F";
	private static final String VERSAO_CTE										= "2.00";
	private static final Locale BRAZIL											= new Locale("pt", "BR");
	private static final Locale ENGLISH											= new Locale("en", "US");
	private static final DecimalFormatSymbols DS_COMMA							= new DecimalFormatSymbols(GeradorXmlCTe.BRAZIL);
	private static final DecimalFormatSymbols DS_POINT							= new DecimalFormatSymbols(GeradorXmlCTe.ENGLISH);
	private static final DateFormat yyMMFormat									= new SimpleDateFormat("yyMM");
	private static final DateFormat yyyyMMddHifenFormat							= new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat ddMMyyFormat								= new SimpleDateFormat("dd/MM/yy");
	private static final DateFormat HHmmssFormat								= new SimpleDateFormat("HH:mm:ss");
	/**
	 * Uses a point separator and at most four fraction digits, without padding, so 12.5 becomes
	 * "12.5".
	 */
	private static final DecimalFormat dfValor0_en								= new DecimalFormat("###########.####", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor1_en								= new DecimalFormat("#0", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor2_en								= new DecimalFormat("#0.00", GeradorXmlCTe.DS_POINT);
	/**
	 * Uses a comma separator and always two fraction digits, so 12.5 becomes "12,50", while
	 * dfValor2_en gives "12.50".
	 */
	private static final DecimalFormat dfValor2_pt								= new DecimalFormat("#0.00", GeradorXmlCTe.DS_COMMA);
	private static final DecimalFormat dfValor3_en								= new DecimalFormat("#0.000", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor4_en								= new DecimalFormat("#0.0000", GeradorXmlCTe.DS_POINT);
	private static final DecimalFormat dfValor4_pt								= new DecimalFormat("#0.0000", GeradorXmlCTe.DS_COMMA);
	/**
	 * Keeps up to ten fraction digits and drops trailing zeros, so 1.2300 becomes "1.23".
	 */
	private static final DecimalFormat dfValor10_en								= new DecimalFormat("#0.##########", GeradorXmlCTe.DS_POINT);
	private static final String CNPJ_HOMOLOGACAO								= "99999999000191";
	private static final String RAZ_SOCIAL_HOMOLOGACAO							= "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	private static final String DIVERSOS										= "DIVERSOS";
	/**
	 * Accepts exactly two digits, or eight digits with no "00" prefix, so "01012100" matches and
	 * "00123456" does not.
	 */
	private static final Pattern REGEX_VALIDA_NCM								= Pattern.compile("[0-9]{2}|[0][1-9][0-9]{6}|[1-9][0-9]{7}");
	/**
	 * Three uppercase letters followed by four digits that are not all zero, so "ABC0001" matches
	 * and "ABC0000" does not.
	 */
	private static final Pattern REGEX_VALIDA_PLACA								= Pattern.compile("[A-Z]{3}(([1-9]\\d{3})|(0[1-9]\\d{2})|(00[1-9]\\d)|(000[1-9]))");
	/**
	 * Either "0" or one to six digits without a leading zero, which makes "999999" the largest
	 * accepted value.
	 */
	private static final Pattern REGEX_KG										= Pattern.compile("0|[1-9]{1}[0-9]{0,5}");
	/**
	 * Same rule as REGEX_KG but limited to three digits, which makes "999" the largest accepted
	 * value.
	 */
	private static final Pattern REGEX_M3										= Pattern.compile("0|[1-9]{1}[0-9]{0,2}");
	private static final int SVC_RS	 											= 7;
	private static final int SVC_SP	 											= 8;
	private static final String COD_IBGE_RS	 									= "43";			// Codigo do IBGE do Estado do Rio Grande do Sul
	private static final String COD_IBGE_SP	 									= "35";			// Codigo do IBGE do Estado de Sao Paulo
	private static final int TRANSPORTE_VALORES 								= 7;
	private static final String RODOVIARIO 										= "1";				// Codigo do modal que indica tratar-se de um transporte rodoviario

	private static final int CTE_OS 											= 67;				// Codigo para o modelo de Conhecimento de Transporte Eletronico - Outros servicos	

	/**
	 * The Z pattern writes the offset without a colon, for example "-0300".
	 */
	private static final DateFormat yyyyMMddTHHmmssZZHifenFormat				= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * The same timestamp without any offset, for fields that take only local time.
	 */
	private static final DateFormat yyyyMMddTHHmmssHifenFormat					= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static final Timestamp DATA_NT_02_2018_CTE							= TimeUtils.buildData(15, 9, 2018); // Data de referencia da Nota Tecnica 2018.002 do CTe	
	
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	private String paramVersaoSistema;
	private int paramCODTABPMC;
	private int paramORDITENS;
	private boolean paramEscondeDetFatura;
	private String paramNATTITNAONOT;
	private int paramTIPTITGNREST;	
	private String paramLEI12741FONTE;
	private int paramCODPAISBRASIL;
	private String paramUfsNaoAceitamTomadorContribuinteIsento;
	private Timestamp paramDtInicioUltimaNT;

	private boolean homologacao;
	private boolean agruparProdutosNfe;
	private int tipoImpItensNota;
	private int versao;
	private boolean ehCTeOS;
	
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	
	private NativeSql queTGFCAB;
	private NativeSql queTGFDIN;
	private NativeSql queTGFECF;
	private NativeSql queTGFITE;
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

	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;

	private ResultSet rsetTGFCAB;
	private ResultSet rsetTGFITE;
	
	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;
	/**
	 * Created eagerly so that lookups never meet a null map, while
	 * cacheUnidadesAlternativasTributacao starts out null.
	 */
	private Map<Timestamp, BigDecimal> cacheTabelaMedicamentos = new HashMap<Timestamp, BigDecimal>();

	/**
	 * Order matters: the facade is set before inicializaParametros, which reads HAUNI through it,
	 * and parameters are loaded before the queries are prepared.
	 */
	public static GeradorXmlCTe getInstance() throws Exception {
		GeradorXmlCTe instance = new GeradorXmlCTe();
		instance.dwfFacade = EntityFacadeFactory.getDWFFacade();
		instance.inicializaParametros();
		instance.inicializaQueries();
		return instance;
	}

	/**
	 * Private so instances come only from getInstance, which leaves the facade, parameters and
	 * queries already initialized.
	 */
	private GeradorXmlCTe() {		
	}

	private void inicializaParametros() throws Exception {
		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		// An empty version becomes "1.0" so modificaStrVersao always receives a non-empty string.
		if (StringUtils.isEmpty(paramVersaoSistema))
			paramVersaoSistema = "1.0"; 
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		// These parameters must be set, because calling intValue on a null result throws
		// NullPointerException.
		paramCODTABPMC = ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
		paramORDITENS = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		// Values outside 0 to 9 fall back to 0, so a configured 12 or -1 both become 0.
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
			// A missing HAUNI parameter row is ignored through the empty FinderException catch,
			// and generation continues; only a row with LOGICO true aborts construction with
			// CORE_E04239.
			DynamicVO paramHauniVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"HAUNI", BigDecimal.ZERO});
			if (paramHauniVO.asBoolean("LOGICO")) {
				//O parâmetro hauni está ligado, logo, este gerador ainda não está preparado para gerar notas.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04239", new Exception("Sistema não preparado para o parametro 'HAUNI' ligado."));
			}
		} catch (FinderException e) {
		}
	}

}
