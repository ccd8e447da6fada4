package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;
import org.jdom.Element;

public class GeradorXmlCFe {
	
	/**
	 * Each call builds a new generator and rereads every parameter, so instances share only the
	 * static formatters and constants.
	 */
	public  static GeradorXmlCFe getInstance() throws Exception{
		GeradorXmlCFe gerador = new GeradorXmlCFe();
		// The facade must be set before inicializaParametros, which reads the HAUNI and
		// NFEFINDIFNOTA records through it.
		gerador.dwfFacade = EntityFacadeFactory.getDWFFacade();

		gerador.inicializaParametros();
		gerador.inicializaQueries();
		
		return gerador;
	}
	
	/**
	 * The ANP code set must exist before inicializaParametros fills it. The percentage map is
	 * created at its declaration for the same reason.
	 */
	private GeradorXmlCFe() {
		totaisItens = new TotaisItens();
		cachePedido = new HashMap<String, BigDecimal>();
		tgfDinMemDS = new InMemoryDataSet<ImpostoItem>();
		resumoTGFDIN = new ResumoTGFDIN();
		paramCodAnpCombustiveisRepasseInterestadual = new HashSet<Integer>();
	}

	private void inicializaParametros() throws Exception {
		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		if (StringUtils.isEmpty(paramVersaoSistema)) {
			paramVersaoSistema = "1.0";
		}
		// An empty version is replaced by "1.0" before it goes through modificaStrVersao, so that
		// call never gets an empty string.
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		paramSEPINFORMDANFE = (String) MGECoreParameter.getParameter("separador.informacoes.danfe");
		if (StringUtils.isEmpty(paramSEPINFORMDANFE)) {
			paramSEPINFORMDANFE = " | ";
		}
		paramTOPNFEINTEGR = buildListFromString((String) MGECoreParameter.getParameter("top.notas.nfe.integrado"));
		paramICMSSTRETLIQ060 = (Boolean) MGECoreParameter.getParameter("mgecom.op.cst.60.icms.ant.substituicao");
		// These numeric and boolean parameters are unboxed straight away, so each must have a
		// value. A null fails with NullPointerException before any default can apply.
		paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
		paramRAZDESTINADANFE = ((BigDecimal) MGECoreParameter.getParameter("razaosocial.destinatario.impressao.danfe")).intValue();
		// valores fora da faixa 0..2 voltam para o padrao
		if (paramRAZDESTINADANFE < 0 || paramRAZDESTINADANFE > 2) {
			paramRAZDESTINADANFE = 0;
		}
		paramENVOBSPADNFE = (Boolean) MGECoreParameter.getParameter("envia.observacao.padrao.nfe");
		paramUSARUNIDPADNFE = (Boolean) MGECoreParameter.getParameter("usar.unidade.padrao.nfe");
		paramUNIPACITEDANTE = (String) MGECoreParameter.getParameter("unidade.calculo.pacote.danfe");
		paramGERATAGOBSITEM = (Boolean) MGECoreParameter.getParameter("gera.tag.xml.nfe.nt2021004");
		paramORDITENS = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		// valores fora da faixa 0..11 voltam para o padrao
		if (paramORDITENS < 0 || paramORDITENS > 11) {
			paramORDITENS = 0;
		}
		paramValidCalcIcmsNfe = (Boolean) MGECoreParameter.getParameter("com.valid.calc.icms.dif.nfe");
		paramValidIcmsComDifIcmsDif = (Boolean) MGECoreParameter.getParameter("com.valida.icms.calc.dif.icmsdif.nfe");
		// Any nonzero value of top.beneficiamento turns the flag on.
		paramTemBeneficiamento = ((BigDecimal) MGECoreParameter.getParameter("top.beneficiamento")).intValue() != 0;
		paramUSADESCGRDCAR = (Boolean) MGECoreParameter.getParameter("com.descontos.para.grandes.cargas");
		paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");
		paramUsaAlqEfeTsnXml = MGECoreParameter.getParameterAsBoolean("mgecom.usar.aliq.efet.sn.no.xml.com.cred.icms");
		paramNATTITNAONOT = (String) MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota");
		paramDivideVlrTotQtdNeg = MGECoreParameter.getParameterAsBoolean("mge.divide.vlrtot.qtdneg.xml.nfe");
		paramSomaImpRetVlrNota = MGECoreParameter.getParameterAsBoolean("mge.soma.imposto.retido.vlrTot.nota");
		paramDestacaImpNaoRetNfeMista = MGECoreParameter.getParameterAsBoolean("destacar.outros.impostos.nao.retidos.nfe.mista");
		paramUsaCodVolParc = MGECoreParameter.getParameterAsBoolean("mge.livro.usa.unidade.comercial.por.parceiro");
		// Null becomes "", so later checks on these UF lists need no null test.
		paramUFsOmitemV160b = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.omite.v160b.nfe"));
		paramUFsSomamImpostosRetidosNota = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.somam.impostos.retidos.vlrnota"));
		paramUsaPlacaNaCentral = MGECoreParameter.getParameterAsBoolean("mge.usa.placa.veiculo.central");
		paramUsaProcDadosAdicionaisNFE = MGECoreParameter.getParameterAsBoolean("mge.com.nfe.usa.proc.dados.adic");
		paramUFsIEstDifal = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("mge.ufs.inscricao.estadual.difal"));
		if (!StringUtils.isEmpty(paramUFsIEstDifal)) {
			// lista delimitada por virgulas nas pontas para facilitar a busca por UF
			paramUFsIEstDifal = paramUFsIEstDifal.replace(" ", "");
			// For example, "SP, MG" becomes ",SP,MG,", so searching for ",MG," matches whole codes
			// only and never part of a longer one.
			paramUFsIEstDifal = "," + paramUFsIEstDifal + ",";
		}
		paramDistribuidorCombustiveis = MGECoreParameter.getParameterAsBoolean("com.distribuidor.combustiveis");
		paramPrintDebug = MGECoreParameter.getParameterAsBoolean("com.print.debug.ger.xml");
		// Only a HAUNI record with LOGICO true stops construction, with a registered error. A
		// missing record raises FinderException, which is swallowed, so generation goes on.
		try {
			DynamicVO paramHauniVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
					new Object[]{"HAUNI", BigDecimal.ZERO});
			if (paramHauniVO.asBoolean("LOGICO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01554",
						new Exception("Sistema n\u00e3o preparado para o parametro 'HAUNI' ligado."));
			}
		} catch (FinderException e) {}
		try {
			DynamicVO paramNFeFinDiferenteNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
					new Object[]{"NFEFINDIFNOTA", BigDecimal.ZERO});
			// When the NFEFINDIFNOTA record is missing, the value falls back to 0.
			paramNFeFinDiferenteNota = paramNFeFinDiferenteNotaVO.asInt("INTEIRO");
		} catch (FinderException e) {
			paramNFeFinDiferenteNota = 0;
		}
		String listaCodAnpCombustiveisRepasseInterestadual = MGECoreParameter.getParameterAsString("mgecom.codanp.combustiveis.sujeitos.repasse.interestadual");
		if (StringUtils.isNotEmpty(listaCodAnpCombustiveisRepasseInterestadual)) {
			// The list is comma separated and each entry is trimmed before parsing. For example,
			// "1, 2,2" gives {1, 2}, since duplicates collapse in the set. A non-numeric entry
			// throws NumberFormatException and aborts getInstance.
			String[] codigos = listaCodAnpCombustiveisRepasseInterestadual.split(",");
			for (int i = 0; i < codigos.length; i++) {
				paramCodAnpCombustiveisRepasseInterestadual.add(Integer.parseInt(StringUtils.trim(codigos[i])));
			}
		}
		paramDtInicioUltimaNT = (Timestamp) MGECoreParameter.getParameter("mgecom.data.inicio.ult.nota.tecnica.nfe");
		paramAddFreteAoTotTribNaLeiTransparencia = MGECoreParameter.getParameterAsBoolean("mgecom.add.frete.ao.tot.tributado.lei.transparencia");
		paramENVTAGCSRTHOM = (Boolean) MGECoreParameter.getParameter("mge.comercial.nfe.envia.tag.csrt.homologacao");
		paramCalcImpMp = MGECoreParameter.getParameterAsBoolean("com.calc.impostos.mp");
		paramUsaInfImpXmlNFeParaEpec = MGECoreParameter.getParameterAsBoolean("com.usa.inf.imposto.nfe.para.epec");
		paramImprimeInfoAdProdAgrup = MGECoreParameter.getParameterAsBoolean("br.com.imp.inf.adicional.cada.prod.agrup");
		paramConsidOCCabGerarTransp = MGECoreParameter.getParameterAsBoolean("mge.considerar.ordemcarga.para.gerar.transp.xml");
		paramUFsEnvTBand = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.ufs.enviar.tag.tband.xml"));
		// Any failure in this block is only printed. The date is read first, so it survives a bad
		// list. An entry without ':' fails on aliq[1] and stops the loop, leaving earlier pairs in
		// the map.
		try {
			paramDataLimiteParaObterPercentualDiferimentoViaParametroEmDevolucoes = (Timestamp) MGECoreParameter.getParameter("mge.nfe.data.limite.para.obter.percentual.diferimento.via.parametro.em.devolucoes");
			// formato esperado: "aliquota:percentual;aliquota:percentual"
			String aliquotasParaConverter = MGECoreParameter.getParameterAsString("mge.nfe.converter.percentual.diferimento.em.devolucoes.por.aliquota.icms");
			if (StringUtils.isNotEmpty(aliquotasParaConverter)) {
				String[] aliquotas = aliquotasParaConverter.split(";");
				for (String aliquota : aliquotas) {
					String[] aliq = aliquota.split(":");
					// Only the aliquota key is trimmed here, so " 12:5" is stored under "12".
					paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes.put(StringUtils.trim(aliq[0]),
							BigDecimalUtil.valueOf(aliq[1]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final String SPACE_1 = " ";
	private static final String PESSOA_FISICA = "F";
	private static final String OPCAO_LISTA = "O";

	private static final Locale BRAZIL = new Locale("pt", "BR");
	private static final Locale ENGLISH = new Locale("en", "US");

	private static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
	private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);

	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat ddMMyyFormat = new SimpleDateFormat("dd/MM/yy");

	/**
	 * The _en formats use a point and the _pt formats a comma as the decimal separator. For
	 * example, 1234.5 gives "1234.50" and "1234,50". The patterns have no grouping, so no
	 * thousands separator appears.
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	static {
		// Only this formatter rounds HALF_UP. The others keep DecimalFormat's default HALF_EVEN,
		// so 0.125 prints as "0.13" here and as "0.12" with dfValor2_pt.
		dfValor2_en.setRoundingMode(RoundingMode.HALF_UP);
	}
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);
	private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000", DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
	private static final DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000", DS_COMMA);
	/**
	 * This pattern keeps up to ten decimals and drops trailing zeros, so 1.50 prints as "1.5" and
	 * 3 as "3".
	 */
	private static final DecimalFormat dfValor10_en = new DecimalFormat("#0.##########", DS_POINT);
	private static final String RAZ_SOCIAL_HOMOLOGACAO = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	// === INICIO - PARAMETROS
	private String paramSEPINFORMDANFE; // separador.informacoes.danfe
	private Collection paramTOPNFEINTEGR; // top.notas.nfe.integrado
	private String paramUNIPACITEDANTE; //unidade.calculo.pacote.danfe
	private boolean paramTemBeneficiamento; //top.beneficiamento != 0
	private boolean paramICMSSTRETLIQ060; //mgecom.op.cst.60.icms.ant.substituicao
	private boolean paramENVOBSPADNFE; //envia.observacao.padrao.nfe
	private boolean paramUSARUNIDPADNFE; //usar.unidade.padrao.nfe
	private boolean paramValidCalcIcmsNfe; // com.valid.calc.icms.dif.nfe
	private boolean paramValidIcmsComDifIcmsDif; // com.valida.icms.calc.dif.icmsdif.nfe

	// === FIM - PARAMETROS

	private static final String CAMPO_RAZAO_SOCIAL = "R";
	private int paramRAZDESTINADANFE; // razaosocial.destinatario.impressao.danfe
	
	private boolean paramGERATAGOBSITEM; // gera.tag.xml.nfe.nt2021004
	
	private int paramCODPAISBRASIL; // codigo.pais.brasil
	
	private int paramCodObsGarantido; // com.codigo.observacao.garantido.integral
	
	private boolean paramUSADESCGRDCAR; // com.descontos.para.grandes.cargas
	private String paramVersaoSistema;
	
	private boolean paramUsaAlqEfeTsnXml;
	
	/**
	 * Starts false and is then overwritten by the mge.comercial.nfe.envia.tag.csrt.homologacao
	 * parameter.
	 */
	private boolean paramENVTAGCSRTHOM = false;
	
	private boolean paramDivideVlrTotQtdNeg;
	private boolean paramUsaInfImpXmlNFeParaEpec; // com.usa.inf.imposto.nfe.para.epec
	private boolean paramImprimeInfoAdProdAgrup; //br.com.imp.inf.adicional.cada.prod.agrup
	private InMemoryDataSet<ImpostoItem> tgfDinMemDS;
	private String paramNATTITNAONOT;
	
	private boolean paramSomaImpRetVlrNota; // mge.soma.imposto.retido.vlrTot.nota	
	
	private boolean paramDestacaImpNaoRetNfeMista; // destacar.outros.impostos.nao.retidos.nfe.mista

	private boolean paramUsaCodVolParc; // mge.livro.usa.unidade.comercial.por.parceiro 

	private int paramORDITENS;
	
	private String paramUFsIEstDifal;
	private String paramUFsOmitemV160b;
	private String paramUFsSomamImpostosRetidosNota;
	private boolean paramUsaPlacaNaCentral;
	private int paramNFeFinDiferenteNota;
	
	/**
	 * These version flags start false.
	 */
	private boolean utilizaUltimaVersaoNT = false;
	private boolean utilizaNtNfe2021004v110 = false;
	private boolean utilizaNtNfe2021004v130 = false;
	private boolean utilizaNtNfe2020005v121 = false;
	
	private boolean utilizaNovaConfigNTV110V130 = false;
	private boolean utilizaNovaConfigNTV121 = false;
	
	private Timestamp paramDtInicioUltimaNT;
	private boolean paramUsaProcDadosAdicionaisNFE = false;
	private boolean paramDistribuidorCombustiveis = false;
	/** Códigos ANP que devem ser feito repasse interestadual para gerar o grupo do comb */
	private Set<Integer> paramCodAnpCombustiveisRepasseInterestadual; 
	
	private boolean paramAddFreteAoTotTribNaLeiTransparencia;
	private boolean paramCalcImpMp;
	private String paramUFsEnvTBand;
	
	private boolean paramPrintDebug;
	
	// === INÍCIO NATIVESQL
	private NativeSql queTGFCAB;
	private NativeSql queTGFDIN;
	private NativeSql queTGFITE;
	
	private NativeSql queTGFITE_PA;
	
	private NativeSql queryNOTAORIG;
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;
	private NativeSql queTGFCABOrigem;
	
	private NativeSql queTGFIDI;
	private NativeSql queTGFIAD;
	
	private NativeSql queTGFIII;
	private NativeSql queTGFIIIItens;
	
	private NativeSql queTGASAF;
	private NativeSql queTemTGFIDI;
	
	private NativeSql queTemTGFIII;
	private NativeSql queTGFTAB;
	private NativeSql queContingenciaNota;
	private NativeSql quePedidoItem;
	
	private NativeSql queSafra;
	private NativeSql queTGFPCO;
	private NativeSql queTGFPIM;
	
	private NativeSql queResultAnalise;
	private NativeSql queGrandesCargas; // desconto para grandes cargas
	private NativeSql queTGFDGC;
	private NativeSql queTGFSEM;
	private NativeSql queTotTGFIII;
	private NativeSql queTotTGFIDI;
	private NativeSql queIPIDEVOL;
	
	private NativeSql queINSSRetido; // valor imposto retido
	private NativeSql queTGFIMN;
	private NativeSql queTGFICM;
	private NativeSql queTotIte;
	private NativeSql queTGFUNP;
	private NativeSql queTGFPAF;
	private NativeSql queTGFIN;
	
	// === FIM NATIVESQL
	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;
	
	private ResultSet rsetTGFCAB;
	private ResultSet rsetTGFITE;
	
	private ResultSet rsetTGFPAF;
	
	private ResultSet rsetTGFINTIT;
	
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO; // cliente
	private DynamicVO empresaVO;
	private DynamicVO produtoVO;
	
	/**
	 * Variável utilizada para otimizar a consulta aos dados de uma unidade alternativa dos itens da nota.
	 */
	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;
	/**
	 * Keyed by String, holding BigDecimal values. It is created empty for each generator, so
	 * nothing carries over between instances.
	 */
	private Map<String, BigDecimal> cachePedido;
	private Set cacheKit_PA; // controle de kit de produtos
	private Map<String, String> cacheVolumesPorParceiro;
	
	private boolean confirmouDescontoGrandesCargas;
	private boolean temValorLiquidoItemNfe;
	private boolean geracaoApenasXmlConferencia;

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	// === INICIO - VARIAVEIS TEMPORARIAS GERADOR XML v2
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private double baseStANTPrimeiroItem;
	/**
	 * Observações padrão dos itens da nota.
	 */
	private Set<Integer> obsPadraoItensNota;
	private ImpostosRetidos impostosRetidos;
	private ImpostosNaoRetidos impostosNaoRetidos;
	private boolean tgfiteTemVlrJuros = false;
	private String complementosItem;
	private Boolean empUsaDescrComplemento;
	/**
	 * Elementos xml dos campos complementares.
	 */
	private Collection<Element> camposComplementoXml;
	
	private ResumoTGFDIN resumoTGFDIN;
		
	private boolean notaTemCFOPRetornoIndustrializacao; // Indica q CFOP da nota eh de retorno depois de uma industrializacao
	// =====
	
	private boolean homologacao;
	
	private boolean agruparProdutosNfe;
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private boolean processandoUltimoItemAgrupado;
	// === INICIO - VARIAVEIS TEMPORARIAS GERADOR XML v3
	private int numeroItem;
	private int tipoImpItensNota;
	
	private TotaisItem totaisItem;	
	// === FIM - VARIAVEIS TEMPORARIAS GERADOR XML v3
	
	private boolean incluirElemVlrTotalTributos;
	
	private String incluirElemVlrTotalTributosFonte;
	
	private boolean incluirInfAdVlrTotalTributosComplementoItem;
	// =====
	
	private static final long DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO = TimeUtils.buildTimestamp("01/06/2013").getTime();
	
	private static final String DESC_VALOR_APROXIMADO_DOS_TRIBUTOS =  "Val. aprox. tributos: ";
	
	private static final String DESC_VALOR_APROXIMADO_DOS_TRIBUTOS_NOTA =  "Total aproximado de tributos da nota: ";
	private boolean isIncluirElemVlrTotalTributosFonte;
	private boolean isIncluirElemvTotTribCalculado = false;

	private static final String SEM_PAGAMENTO = "90";
	
	private boolean ehVersaoNFe3 = false;
	private boolean ehNFCe = false;
	
	private Timestamp dhEmiss;
	private String fusoEmissEpec;
	private static final String NAO_CALC_DIGITA = "B";
	private static final String TIP_MOV_DEV_COMPRA = "E";
	private static final String DEV_VENDA = "D"; 

	private int versaoNFe;
	private double valorTotalNota;
	private String idDest;
	private String ufDest;
	private double saldoValorTitulos;
	private double valorTotalRetidos;
	
	/**
	 * Starts as null, before any item's CFOP has been compared.
	 */
	private BigDecimal menorCFODaNota = null;
	
	private static final int CONSIDERAR_COMO_DESCONTO_E_SEM_PAGAMENTO = 1;
	private static final int DISTRIBUIR_DIF_ENTRE_FINANCEIROS = 2;
	private static final int CONSIDERAR_COMO_DESCONTO = 3;
	// =====

	private Map<String, ImpostoItem> mPrincipal;

	/**
	 * Holds working values for the item being processed.
	 */
	private class InformacoesTmpXmlNFe {
		String codigoVolume = "";
		String origProd;
		double acumQtdVolAlt;
		double acumQtdeNeg;
		double qtdNeg;
		double totalImpImportacao;
		double valorUnitario;
		double vlrRepRed;
		boolean ehServicoComISS;
		boolean temSuframaNoItem;
	}

	/**
	 * Conjunto de linhas em memória, percorrido por um critério opcional e uma operação
	 * que pode interromper a varredura.
	 */
	private static class InMemoryDataSet<T> {
		Collection<T> rows = new ArrayList<T>();

		public void add(T objt) {
			rows.add(objt);
		}

		public void clear() {
			rows.clear();
		}

		/**
		 * A null criteria accepts every row. Rows the criteria rejects never reach the operation.
		 * On an empty set the operation is never called, and the result is whatever getResult
		 * holds initially.
		 */
		public Object select(Criteria<T> criteria, Operation<T> operation) {
			Iterator<T> ite = rows.iterator();
			while (ite.hasNext()) {
				T row = ite.next();
				// a operacao retorna false para encerrar a varredura
				if ((criteria == null || criteria.aceptRow(row)) && !operation.doOperation(row)) {
					break;
				}
			}
			return operation.getResult();
		}

		interface Operation<T> {
			Object getResult();

			boolean doOperation(T row);
		}

		interface Criteria<T> {
			boolean aceptRow(T row);
		}
	}

	/**
	 * Holds totals gathered from the TGFDIN rows of the note.
	 */
	private static class ResumoTGFDIN {
		private double maxAliqSimplesNacional;
		private double totalIcmsSimplesNacional;
		private boolean temSimplesNacional;
		private BigDecimal totalVlrRepRed;
		private boolean pisJaProporcionalizado;
		private BigDecimal totalVlrDesonPisCofins;
	}
	
	/**
	 * Holds approximate tax amounts and percentages by origin for a single item.
	 */
	private static class TotaisItem {
		private double valorTotalTributos;
		private double valorTotalNacTrib;
		private double valorTotalFedNacionalTrib;
		private double valorTotalFedImportadoTrib;
		private double valorTotalEstTrib;
		private double valorTotalMunTrib;
		private double valorTotalImpTrib;
		private double percValorNacTrib;
		private double percValorFedNacionalTrib;
		private double percValorFedImportadoTrib;
		private double percValorEstTrib;
		private double percValorMunTrib;
		private double percValorImpTrib;
	}
	
	private class ImpostosNaoRetidos {
		private double totIss;
		private double vIssSeq;
		private boolean contemAlgumImposto = false;
		
		/**
		 * Sets the value for the current item and adds it to the running total. Once any value has
		 * been added, even zero, contemAlgumImposto stays true.
		 */
		public void setvIssItemAndAddTot(double vIssSeq){
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
			contemAlgumImposto = true;
		}
		
		/**
		 * Resets only the per-item value. totIss keeps accumulating across items.
		 */
		public void clearImpostosPorItem(){
			this.vIssSeq = 0;		
		}
	}

	private TotaisItens totaisItens;
	
	private DynamicVO aparelhoVO;
	private String modeloBaseIcms;
	private String modeloBaseSt;

	private static final String IND_FINAL_NORMAL = "0";
    private static final String IND_FINAL_CONSUMIDOR_FINAL = "1";
    
	private static final String ISENTO = "ISENTO";
	
	private boolean paramConsidOCCabGerarTransp;
	
	private Set<Integer> cfopsExportacao;
	
	private Map<String, BigDecimal> paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes = new HashMap<String, BigDecimal>();
	private Timestamp paramDataLimiteParaObterPercentualDiferimentoViaParametroEmDevolucoes;
}
