/*
 * Builds the XML of an electronic fiscal coupon (CFe with an infCFe child) from a note stored in
 * the database, plus its cancellation XML and EPEC/DPEC contingency events. getInstance reads
 * system parameters once and prepares reusable queries on one JDBC session, which stays open until
 * releaseResources. gerarXmlNota resets per-note state, loads header, partner, company and
 * operation type, and copies the tax rows into an in-memory set. addInfoCfe then appends ide,
 * emit, dest, one det per item and pgto. Item methods share fields such as iteAgrupada, produtoVO
 * and the totals objects, so calls on one instance must not overlap.
 */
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
import br.com.meldaria.jape.core.JapeSession;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import java.sql.SQLException;
import java.io.StringReader;
import java.util.TreeSet;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import org.brazilutils.br.uf.UF;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import java.util.Arrays;
import java.util.Calendar;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.text.NumberFormat;
import java.util.List;
import java.util.StringTokenizer;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import com.meldaria.util.XMLUtils.SimpleXPath;
import java.util.GregorianCalendar;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import com.meldaria.util.SQLUtils;
import br.com.meldaria.modelcore.comercial.ValorLiqItemNotaFiscal;
import br.com.meldaria.modelcore.log.LogIdUtils;

/**
 * Each instance keeps one open JDBC session, its prepared statements and the state of the note
 * being generated, all in fields. Create it through getInstance and close it with
 * releaseResources.
 */
public class GeradorXmlCFe {
	
	/**
	 * The constructor is private, so this factory is the only way to get a usable generator.
	 * dwfFacade is assigned first because both initialisation steps read it. Any failure, such as
	 * the HAUNI check, propagates and no instance is returned.
	 */
	public  static GeradorXmlCFe getInstance() throws Exception{
		GeradorXmlCFe gerador = new GeradorXmlCFe();
		gerador.dwfFacade = EntityFacadeFactory.getDWFFacade();

		gerador.inicializaParametros();
		gerador.inicializaQueries();
		
		return gerador;
	}
	
	/**
	 * Creates the collections and accumulators that each generation resets or clears rather than
	 * replaces. Every other field stays null until getInstance and carregaNota fill it.
	 */
	private GeradorXmlCFe() {
		totaisItens = new TotaisItens();
		cachePedido = new HashMap<String, BigDecimal>();
		tgfDinMemDS = new InMemoryDataSet<ImpostoItem>();
		resumoTGFDIN = new ResumoTGFDIN();
		paramCodAnpCombustiveisRepasseInterestadual = new HashSet<Integer>();
	}

	/**
	 * Reads each configuration parameter into a field once per instance, so a parameter changed
	 * later only affects instances created afterwards. The casts to String, Boolean and BigDecimal
	 * assume each parameter yields that type. A BigDecimal parameter that came back null would
	 * throw NullPointerException at intValue.
	 */
	private void inicializaParametros() throws Exception {
		paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		if (StringUtils.isEmpty(paramVersaoSistema)) {
			paramVersaoSistema = "1.0";
		}
		// An empty version falls back to "1.0" before modificaStrVersao adjusts it.
		// gerarEmitenteDPEC sends the result as verProc.
		paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(paramVersaoSistema);
		paramSEPINFORMDANFE = (String) MGECoreParameter.getParameter("separador.informacoes.danfe");
		// The default separator " | " goes between the pieces of the item additional information
		// and before the package text.
		if (StringUtils.isEmpty(paramSEPINFORMDANFE)) {
			paramSEPINFORMDANFE = " | ";
		}
		// Comma-separated TOP codes become BigDecimal values. resolveInscricaoEstadual checks the
		// note's CODTIPOPER against them and, on a match, uses the company's own state
		// registration.
		paramTOPNFEINTEGR = buildListFromString((String) MGECoreParameter.getParameter("top.notas.nfe.integrado"));
		paramICMSSTRETLIQ060 = (Boolean) MGECoreParameter.getParameter("mgecom.op.cst.60.icms.ant.substituicao");
		paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
		paramRAZDESTINADANFE = ((BigDecimal) MGECoreParameter.getParameter("razaosocial.destinatario.impressao.danfe")).intValue();
		// valores fora da faixa 0..2 voltam para o padrao
		if (paramRAZDESTINADANFE < 0 || paramRAZDESTINADANFE > 2) {
			paramRAZDESTINADANFE = 0;
		}
		paramENVOBSPADNFE = (Boolean) MGECoreParameter.getParameter("envia.observacao.padrao.nfe");
		paramUSARUNIDPADNFE = (Boolean) MGECoreParameter.getParameter("usar.unidade.padrao.nfe");
		paramUNIPACITEDANTE = (String) MGECoreParameter.getParameter("unidade.calculo.pacote.danfe");
		// Together with paramENVOBSPADNFE and the newer NT configuration, this flag gates the
		// obsItem group in gerarObservacaoItem.
		paramGERATAGOBSITEM = (Boolean) MGECoreParameter.getParameter("gera.tag.xml.nfe.nt2021004");
		paramORDITENS = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		// valores fora da faixa 0..11 voltam para o padrao
		if (paramORDITENS < 0 || paramORDITENS > 11) {
			paramORDITENS = 0;
		}
		paramValidCalcIcmsNfe = (Boolean) MGECoreParameter.getParameter("com.valid.calc.icms.dif.nfe");
		paramValidIcmsComDifIcmsDif = (Boolean) MGECoreParameter.getParameter("com.valida.icms.calc.dif.icmsdif.nfe");
		// Any non-zero top.beneficiamento turns this on. getDataFabricacao then filters the lot by
		// the item's CODLOCALORIG instead of by location zero.
		paramTemBeneficiamento = ((BigDecimal) MGECoreParameter.getParameter("top.beneficiamento")).intValue() != 0;
		paramUSADESCGRDCAR = (Boolean) MGECoreParameter.getParameter("com.descontos.para.grandes.cargas");
		// Passed as CODOBSPADRAO to the TGFDIN query in carregaImpostosNota2.
		paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");
		paramUsaAlqEfeTsnXml = MGECoreParameter.getParameterAsBoolean("mgecom.usar.aliq.efet.sn.no.xml.com.cred.icms");
		paramNATTITNAONOT = (String) MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota");
		paramDivideVlrTotQtdNeg = MGECoreParameter.getParameterAsBoolean("mge.divide.vlrtot.qtdneg.xml.nfe");
		paramSomaImpRetVlrNota = MGECoreParameter.getParameterAsBoolean("mge.soma.imposto.retido.vlrTot.nota");
		paramDestacaImpNaoRetNfeMista = MGECoreParameter.getParameterAsBoolean("destacar.outros.impostos.nao.retidos.nfe.mista");
		paramUsaCodVolParc = MGECoreParameter.getParameterAsBoolean("mge.livro.usa.unidade.comercial.por.parceiro");
		// These UF lists are tested with indexOf on the raw text, so a UF matches anywhere in the
		// list: "SP,RJ" contains "SP".
		paramUFsOmitemV160b = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.omite.v160b.nfe"));
		paramUFsSomamImpostosRetidosNota = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.somam.impostos.retidos.vlrnota"));
		paramUsaPlacaNaCentral = MGECoreParameter.getParameterAsBoolean("mge.usa.placa.veiculo.central");
		paramUsaProcDadosAdicionaisNFE = MGECoreParameter.getParameterAsBoolean("mge.com.nfe.usa.proc.dados.adic");
		paramUFsIEstDifal = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("mge.ufs.inscricao.estadual.difal"));
		if (!StringUtils.isEmpty(paramUFsIEstDifal)) {
			// lista delimitada por virgulas nas pontas para facilitar a busca por UF
			paramUFsIEstDifal = paramUFsIEstDifal.replace(" ", "");
			// Example: " SP, RJ" becomes ",SP,RJ," once the spaces are removed and the commas are
			// added at both ends.
			paramUFsIEstDifal = "," + paramUFsIEstDifal + ",";
		}
		paramDistribuidorCombustiveis = MGECoreParameter.getParameterAsBoolean("com.distribuidor.combustiveis");
		paramPrintDebug = MGECoreParameter.getParameterAsBoolean("com.print.debug.ger.xml");
		// The HAUNI system parameter blocks generation. When its row exists and LOGICO is true,
		// getInstance fails with CORE_E01554. A missing row raises FinderException, which is
		// swallowed, so the check passes.
		try {
			DynamicVO paramHauniVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
					new Object[]{"HAUNI", BigDecimal.ZERO});
			if (paramHauniVO.asBoolean("LOGICO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01554",
						new Exception("Sistema n\u00e3o preparado para o parametro 'HAUNI' ligado."));
			}
		} catch (FinderException e) {}
		// NFEFINDIFNOTA chooses how getValorDesdobramento treats a difference between the titles
		// and the note value; that method tests the values 1, 2 and 3. A missing row means 0.
		try {
			DynamicVO paramNFeFinDiferenteNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema",
					new Object[]{"NFEFINDIFNOTA", BigDecimal.ZERO});
			paramNFeFinDiferenteNota = paramNFeFinDiferenteNotaVO.asInt("INTEIRO");
		} catch (FinderException e) {
			paramNFeFinDiferenteNota = 0;
		}
		// Example: " 123 ,456" yields {123, 456} after trimming. An entry that is not an integer
		// throws NumberFormatException out of getInstance. ehIcmsCombustivel looks up the
		// product's CODANP in this set.
		String listaCodAnpCombustiveisRepasseInterestadual = MGECoreParameter.getParameterAsString("mgecom.codanp.combustiveis.sujeitos.repasse.interestadual");
		if (StringUtils.isNotEmpty(listaCodAnpCombustiveisRepasseInterestadual)) {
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
		// Both the limit date and the per-aliquot map are optional. Any exception here is printed
		// and ignored, for instance the ArrayIndexOutOfBoundsException from an entry without ':'.
		// Entries parsed before the failure are kept.
		try {
			paramDataLimiteParaObterPercentualDiferimentoViaParametroEmDevolucoes = (Timestamp) MGECoreParameter.getParameter("mge.nfe.data.limite.para.obter.percentual.diferimento.via.parametro.em.devolucoes");
			// formato esperado: "aliquota:percentual;aliquota:percentual"
			String aliquotasParaConverter = MGECoreParameter.getParameterAsString("mge.nfe.converter.percentual.diferimento.em.devolucoes.por.aliquota.icms");
			if (StringUtils.isNotEmpty(aliquotasParaConverter)) {
				// Example: "12:50; 7:100" gives the keys "12" and "7" with the values 50 and 100.
				// ehPercentualDiferimentoAnteriorParaDevolucao and addIcmsDiferido compare these
				// keys with the item's IDALIQICMS rendered as text.
				String[] aliquotas = aliquotasParaConverter.split(";");
				for (String aliquota : aliquotas) {
					String[] aliq = aliquota.split(":");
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

	/**
	 * These symbols give the pt-BR and en-US decimal separators: 1.5 prints as "1,50" with
	 * dfValor2_pt and as "1.50" with dfValor2_en.
	 */
	private static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
	private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);

	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	//Constantes
	private final static DateFormat ddMMyyFormat = new SimpleDateFormat("dd/MM/yy");

	/**
	 * XML amounts use dfValor2_en, whose rounding the static block below sets to HALF_UP, so
	 * 10.125 becomes "10.13". The other formats keep DecimalFormat's default HALF_EVEN, which
	 * would give "10.12" at two places.
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	static {
		dfValor2_en.setRoundingMode(RoundingMode.HALF_UP);
	}
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", GeradorXmlCFe.DS_COMMA);
	private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000", DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
	private static final DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000", DS_COMMA);
	/**
	 * Prints up to ten decimals without trailing zeros, e.g. 2.5 as "2.5". getValorItemNFe counts
	 * the characters after the point to learn how many decimals a unit price has.
	 */
	private static final DecimalFormat dfValor10_en = new DecimalFormat("#0.##########", DS_POINT);
	private static final String RAZ_SOCIAL_HOMOLOGACAO = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	// === INICIO - PARAMETROS
	private String paramSEPINFORMDANFE; // separador.informacoes.danfe
	/**
	 * Raw collection of the BigDecimal codes built by buildListFromString.
	 */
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
	/**
	 * inicializaParametros keeps this in 0..2.
	 */
	private int paramRAZDESTINADANFE; // razaosocial.destinatario.impressao.danfe
	
	private boolean paramGERATAGOBSITEM; // gera.tag.xml.nfe.nt2021004
	
	/** Código do país Brasil. */
	private int paramCODPAISBRASIL; // codigo.pais.brasil
	
	private int paramCodObsGarantido; // com.codigo.observacao.garantido.integral
	
	private boolean paramUSADESCGRDCAR; // com.descontos.para.grandes.cargas
	private String paramVersaoSistema;
	
	private boolean paramUsaAlqEfeTsnXml;
	
	private boolean paramENVTAGCSRTHOM = false;
	
	private boolean paramDivideVlrTotQtdNeg;
	private boolean paramUsaInfImpXmlNFeParaEpec; // com.usa.inf.imposto.nfe.para.epec
	private boolean paramImprimeInfoAdProdAgrup; //br.com.imp.inf.adicional.cada.prod.agrup
	/**
	 * Registros de impostos dos itens, mantidos na ordem em que são inseridos.
	 */
	private InMemoryDataSet<ImpostoItem> tgfDinMemDS;
	private String paramNATTITNAONOT;
	
	private boolean paramSomaImpRetVlrNota; // mge.soma.imposto.retido.vlrTot.nota	
	
	private boolean paramDestacaImpNaoRetNfeMista; // destacar.outros.impostos.nao.retidos.nfe.mista

	private boolean paramUsaCodVolParc; // mge.livro.usa.unidade.comercial.por.parceiro 

	/**
	 * Kept in 0..11. atualizaQueTGFITE maps it to the ORDITENS_* SQL fragment of the item query.
	 */
	private int paramORDITENS;
	
	/**
	 * Once non-empty, stored wrapped in commas, e.g. ",SP,RJ,".
	 */
	private String paramUFsIEstDifal;
	private String paramUFsOmitemV160b;
	private String paramUFsSomamImpostosRetidosNota;
	private boolean paramUsaPlacaNaCentral;
	private int paramNFeFinDiferenteNota;
	
	/**
	 * In gerarXmlNota's old flow this is recomputed when no technical note configuration is
	 * active, and utilizaNovaConfigNtNfe clears it when one is active. Both validaNovaConfig
	 * methods treat it as enabling every newer layout.
	 */
	private boolean utilizaUltimaVersaoNT = false;
	/**
	 * utilizaNovaConfigNtNfe sets these from the company's active technical note rows with
	 * VERSAONT "1", "2" and "3". Nothing in gerarXmlNota sets them back to false between notes.
	 */
	private boolean utilizaNtNfe2021004v110 = false;
	private boolean utilizaNtNfe2021004v130 = false;
	private boolean utilizaNtNfe2020005v121 = false;
	
	/**
	 * Recomputed for each note. They gate the ST desoneration tags, obsItem and the FCP deferral
	 * tags.
	 */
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
	//queries
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;
	private NativeSql queTGFCABOrigem;
	
	private NativeSql queTGFIDI;
	private NativeSql queTGFIAD;
	
	private NativeSql queTGFIII;
	private NativeSql queTGFIIIItens;
	
	private NativeSql queTGASAF;
	private NativeSql queTemTGFIDI;
	
	/** Consulta que verifica a existência de registros na TGFIII para a nota. */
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
	/**
	 * sqlQueTGFITE and sqlQueTGFDIN are untouched copies of the item and tax SQL text.
	 * atualizaQueTGFITE restores from them before removing the comment markers the next note
	 * needs.
	 */
	private StringBuffer sqlQueTGFDIN;
	
	// Dados da nota
	private ResultSet rsetTGFCAB;
	/**
	 * rsetTGFCAB (above) sits on the note header row and is read by dozens of methods, so it stays
	 * open from carregaNota until the finally block of gerarXmlNota or gerarXmlDpec. This item
	 * cursor is opened in addItensTo and closed in the same finally.
	 */
	private ResultSet rsetTGFITE;
	
	private ResultSet rsetTGFPAF;
	
	/**
	 * The note's financial titles with their payment type. addPgto walks it once to the end.
	 */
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
	 * complementoNumeroPedido reads this with the key NUNOTA followed directly by SEQUENCIA, e.g.
	 * note 12 and sequence 3 give "123".
	 */
	private Map<String, BigDecimal> cachePedido;
	/**
	 * Sequences of kit items, filled only when tipoImpItensNota is 2. ehKit tests membership.
	 */
	private Set cacheKit_PA; // controle de kit de produtos
	/**
	 * Partner-specific unit codes keyed "CODPARC-CODVOL", e.g. "15-UN". Cleared at the start of
	 * every note because the partner changes.
	 */
	private Map<String, String> cacheVolumesPorParceiro;
	
	/**
	 * Computed once per note before the item loop and passed to ProdutoAgrupadoHelper when
	 * grouping.
	 */
	private boolean confirmouDescontoGrandesCargas;
	/**
	 * Decides in prepararItemDaNota whether discount and repasse are taken out of the unit value.
	 */
	private boolean temValorLiquidoItemNfe;
	/**
	 * Comes from the session property of the same name. When true, gerarImposto skips PIS and
	 * COFINS and updateSeqFiscalItem writes nothing.
	 */
	private boolean geracaoApenasXmlConferencia;

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	// === INICIO - VARIAVEIS TEMPORARIAS GERADOR XML v2
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	/**
	 * BASESTANT of the first item only, captured while numeroItem is still 0.
	 */
	private double baseStANTPrimeiroItem;
	/**
	 * Observações padrão dos itens da nota.
	 */
	private Set<Integer> obsPadraoItensNota;
	/**
	 * Retained and non-retained tax accumulators, recreated in addItensTo so their totals cover
	 * one note.
	 */
	private ImpostosRetidos impostosRetidos;
	private ImpostosNaoRetidos impostosNaoRetidos;
	private boolean tgfiteTemVlrJuros = false;
	private String complementosItem;
	/**
	 * prepararComplementoDoItem sets this from the company's USANOMECOMPLITEM. appendInfoAdicional
	 * with a description unboxes it, so it must be set before that call.
	 */
	private Boolean empUsaDescrComplemento;
	/**
	 * Elementos xml dos campos complementares.
	 */
	private Collection<Element> camposComplementoXml;
	
	/**
	 * Note-level summary of TGFDIN: Simples Nacional maximum rate and ICMS total, plus repasse and
	 * desoneration totals. Reset at the start of carregaImpostosNota2.
	 */
	private ResumoTGFDIN resumoTGFDIN;
		
	/**
	 * Reset to false at the start of each note.
	 */
	private boolean notaTemCFOPRetornoIndustrializacao; // Indica q CFOP da nota eh de retorno depois de uma industrializacao
	// =====
	
	private boolean homologacao;
	
	/**
	 * When true, ProdutoAgrupadoHelper returns items that share the grouping key as one det, and
	 * addItensTo merges their tax rows.
	 */
	private boolean agruparProdutosNfe;
	/**
	 * The item currently being processed; almost every item method reads its columns.
	 * gerarInformacoesAdicionaisProduto swaps it temporarily and then restores it.
	 */
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	/**
	 * True while the last item or group is being processed.
	 */
	private boolean processandoUltimoItemAgrupado;
	// === INICIO - VARIAVEIS TEMPORARIAS GERADOR XML v3
	private int numeroItem;
	/**
	 * 0, 1 or 2 from ComercialUtils.getTipoImpressaoItensNota. It picks the active SQL fragments,
	 * whether USOPROD 'D' items or kits count in product totals, and whether component
	 * desoneration is added in carregaImpostosNota2.
	 */
	private int tipoImpItensNota;
	
	/**
	 * Per-item tax totals, replaced by a new instance in prepararItemDaNota. The ICMS, ISS and
	 * PIS/COFINS writers add to valorTotalTributos.
	 */
	private TotaisItem totaisItem;	
	// === FIM - VARIAVEIS TEMPORARIAS GERADOR XML v3
	
	private boolean incluirElemVlrTotalTributos;
	
	/**
	 * Source name appended after the note-level approximate-tax text.
	 */
	private String incluirElemVlrTotalTributosFonte;
	
	/**
	 * Set when an item complement included the approximate-tax text.
	 */
	private boolean incluirInfAdVlrTotalTributosComplementoItem;
	// =====
	
	private static final long DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO = TimeUtils.buildTimestamp("01/06/2013").getTime();
	
	private static final String DESC_VALOR_APROXIMADO_DOS_TRIBUTOS =  "Val. aprox. tributos: ";
	
	private static final String DESC_VALOR_APROXIMADO_DOS_TRIBUTOS_NOTA =  "Total aproximado de tributos da nota: ";
	/**
	 * True only when the source parameter is exactly the empty string.
	 */
	private boolean isIncluirElemVlrTotalTributosFonte;
	/**
	 * Becomes true once addCargaMediaTributaria has run for an item under the transparency rule.
	 * Nothing sets it back, so it stays true for every later item and note on this instance.
	 */
	private boolean isIncluirElemvTotTribCalculado = false;

	private static final String SEM_PAGAMENTO = "90";
	
	private boolean ehVersaoNFe3 = false;
	private boolean ehNFCe = false;
	
	private Timestamp dhEmiss;
	private String fusoEmissEpec;
	private static final String NAO_CALC_DIGITA = "B";
	private static final String TIP_MOV_DEV_COMPRA = "E";
	private static final String DEV_VENDA = "D"; 

	/**
	 * Layout version from ComercialUtils.getVersaoNFeEmpresa. The code compares it with 502, 598
	 * and 600 to decide which tags exist.
	 */
	private int versaoNFe;
	private double valorTotalNota;
	private String idDest;
	private String ufDest;
	/**
	 * Remaining title amount. getValorDesdobramento gives it to the last installment and lowers it
	 * after each earlier one.
	 */
	private double saldoValorTitulos;
	private double valorTotalRetidos;
	
	/**
	 * Filled lazily by isOperacaoInterna and reset to null for each note.
	 */
	private BigDecimal menorCFODaNota = null;
	
	private static final int CONSIDERAR_COMO_DESCONTO_E_SEM_PAGAMENTO = 1;
	private static final int DISTRIBUIR_DIF_ENTRE_FINANCEIROS = 2;
	private static final int CONSIDERAR_COMO_DESCONTO = 3;
	// =====

	private Map<String, ImpostoItem> mPrincipal;

	/**
	 * Mutable scratch for the current item: quantity and unit value after unit conversion and
	 * net-value adjustment, product origin, unit code, repasse amount and the ISS/SUFRAMA flags.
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
		/**
		 * Rows kept in insertion order in an ArrayList. addItensTo also reaches this list directly
		 * to renumber or remove rows.
		 */
		Collection<T> rows = new ArrayList<T>();

		public void add(T objt) {
			rows.add(objt);
		}

		public void clear() {
			rows.clear();
		}

		/**
		 * Visits rows in order and hands each row the criteria accepts to the operation; a null
		 * criteria accepts all rows. Stops at the first doOperation that returns false and returns
		 * operation.getResult(). getImpostoItem's operation returns false on its first match, so
		 * only the first matching row is ever selected.
		 */
		public Object select(Criteria<T> criteria, Operation<T> operation) {
			Iterator<T> ite = rows.iterator();
			while (ite.hasNext()) {
				T row = ite.next();
				if (criteria == null || criteria.aceptRow(row)) {
					if (!operation.doOperation(row)) {
						break;
					}
				}
			}
			return operation.getResult();
		}

		interface Operation<T> {
			Object getResult();

			/**
			 * @return false caso nao seja para continuar, ou seja, o resultado final ja foi alcancado.
			 */
			boolean doOperation(T row);
		}

		interface Criteria<T> {
			boolean aceptRow(T row);
		}
	}

	/**
	 * pisJaProporcionalizado comes from verificaPisJaProporcionalizado. The BigDecimal totals
	 * start at zero for each note and accumulate row by row.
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
	 * Approximate tax amounts and percentages of one item, split into national, federal (national
	 * or imported origin), state, municipal and imported loads. montaTextoCargaMediaItem reads
	 * them.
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
	
	/**
	 * ISS that is not retained. totIss sums the whole note; vIssSeq holds only the current item
	 * and is zeroed by clearImpostosPorItem before each service item.
	 */
	private class ImpostosNaoRetidos {
		// Totais
		private double totIss;
		// Por item
		private double vIssSeq;
		private boolean contemAlgumImposto = false;
		
		/**
		 * Records the item value and adds it to the note total, so calling it twice for the same
		 * item counts that item twice.
		 */
		public void setvIssItemAndAddTot(double vIssSeq){
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
			contemAlgumImposto = true;
		}
		
		public void clearImpostosPorItem(){
			this.vIssSeq = 0;		
		}

		public ImpostosNaoRetidos() {
		}
	}

	// Totais usados na tag <Total>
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

	/**
	 * Inicializa todas as queries para evitar re-parses no processo de geração do
	 * xml da nota.
	 */
	private void inicializaQueries() throws Exception {
		// Opens the session every query below uses. It remains open for the lifetime of the
		// instance and is closed only by releaseResources. Most statements come from SQL resources
		// named sql/GeradorXmlCFe_*.sql, loaded relative to this class.
		jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		// --- TGFCAB queries
		queTGFCAB = new NativeSql(jdbc);
		queTGFCAB.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFCAB.sql");
		queTGFCAB.setReuseStatements(true);

		// --- TGFITE queries
		queTGFITE = new NativeSql(jdbc);
		queTGFITE.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFITE.sql");
		queTGFITE.setReuseStatements(true);

		// Keeps the pristine text before atualizaQueTGFITE edits the loaded statement for a
		// particular note.
		sqlQueTGFITE = new StringBuffer();
		sqlQueTGFITE.append(queTGFITE.getSqlBuf());

		// --- TGFDIN queries
		queTGFDIN = new NativeSql(jdbc);
		queTGFDIN.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFDIN.sql");
		queTGFDIN.setReuseStatements(true);

		sqlQueTGFDIN = new StringBuffer();
		sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());

		queTGFITE_PA = new NativeSql(jdbc);
		queTGFITE_PA.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFITE_PA.sql");
		queTGFITE_PA.setReuseStatements(true);

		// Finds this note's origin notes through TGFVAR. Only released ones (STATUSNOTA 'L') are
		// returned, excluding links to itself and rows with sequence 0, ordered by NUMNOTA.
		// ehPercentualDiferimentoAnteriorParaDevolucao reads only the first row.
		queryNOTAORIG = new NativeSql(jdbc);
		queryNOTAORIG.appendSql(" SELECT distinct CABO.CODEMP, CABO.CODTIPOPER, CABO.DHTIPOPER");
		queryNOTAORIG.appendSql(" , CABO.CODMODDOCNOTA, CABO.CODPARC ");
		queryNOTAORIG.appendSql(" , CABO.CHAVENFE, CABO.DTNEG, CABO.SERIENOTA ");
		queryNOTAORIG.appendSql(" , CABO.NUMNOTA ");
		queryNOTAORIG.appendSql(" , CABO.NROREDZ, CABO.CODMAQ, CABO.NROCAIXA ");
		queryNOTAORIG.appendSql(" FROM TGFVAR VAR " );
		queryNOTAORIG.appendSql(" , TGFCAB CABO ");
		queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA");
		queryNOTAORIG.appendSql(" AND VAR.NUNOTA <> VAR.NUNOTAORIG " );
		queryNOTAORIG.appendSql(" AND CABO.NUNOTA = VAR.NUNOTAORIG " );
		queryNOTAORIG.appendSql(" AND CABO.STATUSNOTA = 'L' " );
		queryNOTAORIG.appendSql(" AND VAR.SEQUENCIA <> 0 ");
		queryNOTAORIG.appendSql(" AND VAR.SEQUENCIAORIG <> 0 ");
		queryNOTAORIG.appendSql(" ORDER BY CABO.NUMNOTA ");
		queryNOTAORIG.setReuseStatements(true);

		queTGFLOT = new NativeSql(jdbc);
		queTGFLOT.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFLOT.sql");
		queTGFLOT.setReuseStatements(true);

		queTGFEST = new NativeSql(jdbc);
		queTGFEST.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFEST.sql");
		queTGFEST.setReuseStatements(true);

		// Loads the same header SQL as queTGFCAB, but as a separate statement.
		queTGFCABOrigem = new NativeSql(jdbc);
		queTGFCABOrigem.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFCAB.sql");
		queTGFCABOrigem.setReuseStatements(true);

		queTGFIDI = new NativeSql(jdbc);
		queTGFIDI.setReuseStatements(true);
		queTGFIDI.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIDI.sql");

		queTGFIAD = new NativeSql(jdbc);
		queTGFIAD.setReuseStatements(true);
		queTGFIAD.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIAD.sql");

		queTGFIII = new NativeSql(jdbc);
		queTGFIII.setReuseStatements(true);
		queTGFIII.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIII.sql");

		queTGFIIIItens = new NativeSql(jdbc);
		queTGFIIIItens.setReuseStatements(true);
		queTGFIIIItens.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIIIItens.sql");

		queTGASAF = new NativeSql(jdbc);
		queTGASAF.setReuseStatements(true);
		queTGASAF.loadSql(getClass(), "sql/GeradorXmlCFe_queTGASAF.sql");

		queTemTGFIDI = new NativeSql(jdbc);
		// Existence checks: prepararCurtoCircuitos only tests whether a row comes back.
		queTemTGFIDI.appendSql("SELECT 1 FROM TGFIDI WHERE NUNOTA = :NUNOTA");
		queTemTGFIDI.setReuseStatements(true);

		queTemTGFIII = new NativeSql(jdbc);
		queTemTGFIII.appendSql("SELECT 1 FROM TGFIII WHERE NUNOTA = :NUNOTA");
		queTemTGFIII.setReuseStatements(true);

		queTotTGFIII = new NativeSql(jdbc);
		// Binding SEQUENCIA to 0 sums over the whole note; any other value limits the sum to that
		// item.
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

		queContingenciaNota = new NativeSql(jdbc);
		queContingenciaNota.loadSql(getClass(), "sql/GeradorXmlCFe_queContingenciaNota.sql");
		queContingenciaNota.setReuseStatements(true);

		quePedidoItem = new NativeSql(jdbc);
		quePedidoItem.loadSql(getClass(), "sql/GeradorXmlCFe_quePedidoItem.sql");
		quePedidoItem.setReuseStatements(true);

		queTGFTAB = new NativeSql(jdbc);
		queTGFTAB.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFTAB.sql");
		queTGFTAB.setReuseStatements(true);

		queSafra = new NativeSql(jdbc);
		queSafra.loadSql(getClass(), "sql/GeradorXmlCFe_queSafra.sql");
		queSafra.setReuseStatements(true);

		queTGFPCO = new NativeSql(jdbc);
		queTGFPCO.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFPCO.sql");
		queTGFPCO.setReuseStatements(true);

		queTGFPIM = new NativeSql(jdbc);
		queTGFPIM.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFPIM.sql");
		queTGFPIM.setReuseStatements(true);

		queGrandesCargas = new NativeSql(jdbc);
		queGrandesCargas.loadSql(getClass(), "sql/GeradorXmlCFe_queGrandeCarga.sql");
		queGrandesCargas.setReuseStatements(true);

		queTGFDGC = new NativeSql(jdbc);
		// With SEQUENCIA 0, confirmaDescontoGrandesCargas reads the note-level large-load discount
		// row.
		queTGFDGC.appendSql("SELECT * FROM TGFDGC WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
		queTGFDGC.setReuseStatements(true);

		queTGFSEM = new NativeSql(jdbc);
		queTGFSEM.appendSql("SELECT * FROM TGFSEM WHERE CODPROD = :CODPROD AND CODEMP = :CODEMP");
		queTGFSEM.setReuseStatements(true);

		queIPIDEVOL = new NativeSql(jdbc);
		queIPIDEVOL.loadSql(getClass(), "sql/GeradorXmlCFe_queIPIDEVOL.sql");
		queIPIDEVOL.setReuseStatements(true);

		// Checked once against the database, so atualizaTotaisItens reads VLRJUROS only when the
		// column exists.
		tgfiteTemVlrJuros = dwfFacade.getDAOInstance("ItemNota").columnExistsAtDatabase("VLRJUROS");

		queINSSRetido = new NativeSql(jdbc);
		// Sum of tax code 5 with TIPO -1 for one item.
		queINSSRetido
				.appendSql("SELECT SUM(VALOR) AS VALOR FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND CODIMP = 5 AND TIPO = -1");
		queINSSRetido.setReuseStatements(true);

		// Item totals over SEQUENCIA > 0. addItensTo uses the discount sum, and
		// montaTextoCargaMediaTotalNota subtracts discount and repasse from the item total.
		queTotIte = new NativeSql(jdbc);
		queTotIte.appendSql(
				"SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC, SUM(VLRREPRED) AS TOTALREPRED FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
		queTotIte.setReuseStatements(true);

		queTGFPAF = new NativeSql(jdbc);
		// No filter: addIde and the cancellation read only the first row.
		queTGFPAF.appendSql("SELECT * FROM TGFPAF");
		queTGFPAF.setReuseStatements(true);

		queTGFICM = new NativeSql(jdbc);
		queTGFICM.appendSql("SELECT OUTORGA, TIPCALCSTESPEC, DESICMSSN FROM TGFICM WHERE IDALIQ = :IDALIQ");
		queTGFICM.setReuseStatements(true);
		// recuperar o volume do parceiro..
		queTGFUNP = new NativeSql(jdbc);
		// ORDER BY CODPARC DESC puts the partner's own mapping ahead of the generic CODPARC 0 row:
		// rows for 15 and 0 return 15 first. getCodigoVolumePorParceiro reads only that first row.
		queTGFUNP.appendSql("SELECT CODVOLPARC FROM TGFUNP WHERE (CODPARC = :CODPARC OR CODPARC = 0) AND CODVOL = :CODVOL ORDER BY CODPARC DESC ");
		queTGFUNP.setReuseStatements(true);
		
		queTGFIN = new NativeSql(jdbc);
		// Joins the note's financial rows to their title type to get the payment code and the
		// accreditor that addPgto writes.
		queTGFIN
				.appendSql("SELECT FIN.VLRDESDOB, TIT.CODTIPTIT, TIT.TPAGNFCE, TIT.CREDENCIADORACFE FROM TGFFIN FIN inner join TGFTIT TIT on FIN .CODTIPTIT = TIT.CODTIPTIT WHERE NUNOTA = :NUNOTA");
		queTGFIN.setReuseStatements(true);

	}

	/**
	 * Closes the session opened in inicializaQueries; the instance cannot run queries afterwards.
	 */
	public void releaseResources() throws Exception {
		JdbcWrapper.closeSession(jdbc);
	}

	/**
	 * Only meaningful after a generation has loaded empresaVO. Before that the field is null and
	 * this throws NullPointerException.
	 */
	public BigDecimal getCodigoEmpresaNotaGerada() {
		return empresaVO.asBigDecimal("CODEMP");
	}

	/**
	 * Builds the cancellation document: the original key in chCanc, an ide from the device row and
	 * aparelhoVO, and empty emit, dest and total elements. A note that is not found raises
	 * CORE_E01555.
	 */
	public Element gerarXmlDeCancelamentoCfe(String chave, BigDecimal nuNota) throws Exception {

		queTGFCAB.setNamedParameter("NUNOTA", nuNota);
		rsetTGFCAB = queTGFCAB.executeQuery();
		rsetTGFPAF = queTGFPAF.executeQuery();

		if (!rsetTGFCAB.next()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01555", new IllegalArgumentException(
					"Nota número " + nuNota + " não encontrada para a geração de XML!"));
		}

		parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));

		Element cfeCanc = new Element("CFeCanc");
		Element infCfe = new Element("infCFe");

		infCfe.setAttribute("chCanc", chave);

		Element ide = new Element("ide");

		// Only the first TGFPAF row is used. aparelhoVO must already have been set through
		// setAparelhoVO, because it is dereferenced whenever such a row exists.
		if (rsetTGFPAF.next()) {

			// When the device is in homologation and a test CNPJ is filled, the test CNPJ replaces
			// the one from TGFPAF.
			if ("S".equals(aparelhoVO.asString("HOMOLOGA"))
					&& StringUtils.isNotEmpty(aparelhoVO.asString("CNPJHOMOLOG"))) {
				XMLUtils.addContentElement(ide, "CNPJ", aparelhoVO.asString("CNPJHOMOLOG"));
			} else {
				XMLUtils.addContentElement(ide, "CNPJ", rsetTGFPAF.getString("CGC_CPF"));
			}

			XMLUtils.addContentElement(ide, "signAC", aparelhoVO.asString("ASSINATURA"));
			// CODEQUIP is left-padded with zeros to three digits, e.g. 7 becomes "007".
			XMLUtils.addContentElement(ide, "numeroCaixa", org.apache.commons.lang.StringUtils
					.leftPad(aparelhoVO.asBigDecimal("CODEQUIP").toString(), 3, '0'));

		}

		infCfe.addContent(ide);

		Element emi = new Element("emit");

		infCfe.addContent(emi);

		Element dest = new Element("dest");

		infCfe.addContent(dest);

		Element total = new Element("total");

		infCfe.addContent(total);

		cfeCanc.addContent(infCfe);

		return cfeCanc;
	}

	/**
	 * Convenience overloads that pass null for the missing key, emission time and EPEC time zone.
	 */
	public Element gerarXmlNota(BigDecimal numeroUnicoNota) throws Exception
	{
		return gerarXmlNota(numeroUnicoNota, null);
	}

	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe) throws Exception
	{
		return gerarXmlNota(numeroUnicoNota, chaveNFe, null);
	}

	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe, Timestamp dhEmiss) throws Exception
	{
		return gerarXmlNota(numeroUnicoNota, chaveNFe, dhEmiss, null);
	}

	/**
	 * Generates the CFe for one note. Every per-note field is reset first because the instance is
	 * reused. carregaNota must run before anything that reads rsetTGFCAB, empresaVO or
	 * tipoOperacaoVO. Tax rows, kit list, short-circuit flags and complement layout must be loaded
	 * before addInfoCfe walks the items. The header and item cursors are closed in finally, even
	 * on failure.
	 */
	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe, Timestamp dhEmiss, String fusoEmissEpec)
			throws Exception
	{
		Element cfe = new Element("CFe");

		// A missing session property counts as false; a present one is unboxed from the stored
		// Boolean.
		geracaoApenasXmlConferencia = JapeSession.getProperty("geracaoApenasXmlConferencia") != null ? (boolean) JapeSession.getProperty("geracaoApenasXmlConferencia") : false;

		try {
			this.dhEmiss = dhEmiss;
			this.fusoEmissEpec = fusoEmissEpec;
			totaisItens.reset();
			notaTemCFOPRetornoIndustrializacao = false;
			baseStANTPrimeiroItem = 0.0;
			obsPadraoItensNota = new HashSet<>();
			// Fresh scratch for this note; prepararItemDaNota overwrites its per-item fields for
			// each item, while acumQtdeNeg and acumQtdVolAlt accumulate over the note.
			infTmpXmlNFe = new InformacoesTmpXmlNFe();
			menorCFODaNota = null;

			if (cacheVolumesPorParceiro == null) {
				cacheVolumesPorParceiro = new HashMap<>();
			} else {
				cacheVolumesPorParceiro.clear();
			}

			// Only the first note on an instance actually builds the alternative-unit cache and
			// the export CFOP set.
			iniciaUnidadesAlternativasTributacao();

			carregaNota(numeroUnicoNota);

			incluirInfAdVlrTotalTributosComplementoItem = false;

			// Requires the parameter on, a sale (TIPMOV 'V'), and either homologation or a current
			// day at or after the fixed start instant in
			// DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO.
			incluirElemVlrTotalTributos = MGECoreParameter
					.getParameterAsBoolean("com.nfe.gerar.total.tributacao")
					&& "V".equals(rsetTGFCAB.getString("TIPMOV")) && (homologacao
							|| TimeUtils.getToday() >= DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO);

			incluirElemVlrTotalTributosFonte = (String) MGECoreParameter
						.getParameter("nome.fonte.responsavel.calculo.carga.media");

			isIncluirElemVlrTotalTributosFonte = "".equals(incluirElemVlrTotalTributosFonte);

			//Se não utilização a nova configuração da NT, entra no antigo fluxo de utilização das NT.
			if(!utilizaNovaConfigNtNfe()) {
				// Old flow: the latest layout is used when the last-NT start date is unset or
				// already past and the company's VERSAONT is 9999 or 0. A null VERSAONT means the
				// latest layout is not used.
				if (paramDtInicioUltimaNT == null || paramDtInicioUltimaNT.getTime() < System.currentTimeMillis()) {
					if (empresaVO.asBigDecimal("EmpresaFinanceiro.VERSAONT") != null
							&& (empresaVO.asInt("EmpresaFinanceiro.VERSAONT") == 9999
							|| empresaVO.asInt("EmpresaFinanceiro.VERSAONT") == 0)) {
						utilizaUltimaVersaoNT = true;
					} else {
						utilizaUltimaVersaoNT = false;
					}
				} else {
					utilizaUltimaVersaoNT = false;
				}
			}

			// Utiliza nova config NT NFE v1.10 / v1.30
			utilizaNovaConfigNTV110V130 = validaNovaConfigNTV110V130();

			//Utiliza nova config NT NFE v1.21
			utilizaNovaConfigNTV121 = validaNovaConfigNTV121();


			// NUNOTA is bound here once, so later executions inside the item loop only change the
			// other parameters.
			queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
			queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

			// Must follow carregaNota, because it uses tipoImpItensNota and the TGFDIN SQL that
			// atualizaQueTGFITE prepared for this note.
			carregaImpostosNota2(numeroUnicoNota);

			carregarIteProdutosAcabados(numeroUnicoNota);

			// Runs after totaisItens.reset() above; otherwise the reset would clear the two flags
			// it sets.
			prepararCurtoCircuitos(numeroUnicoNota);

			carregaComplementosItens();

			addInfoCfe(cfe);

		} finally {
			JdbcUtils.closeResultSet(rsetTGFCAB);
			JdbcUtils.closeResultSet(rsetTGFITE);
		}

		return cfe;
	}

	/**
	 * Scans the company's technical-note rows. Each active row clears utilizaUltimaVersaoNT and
	 * turns on the flag for VERSAONT "1", "2" or "3". Returns true if at least one row is active,
	 * even one with another VERSAONT; inactive rows change nothing.
	 */
	private boolean utilizaNovaConfigNtNfe() {
		boolean retorno = false;
		Collection<DynamicVO> nts = empresaVO.asDymamicVO("EmpresaFinanceiro").asCollection("NotaTecnicaNFe");
		for (DynamicVO nt : nts) {
			if(nt.asBoolean("ATIVONT")) {
				utilizaUltimaVersaoNT = false;
				if("1".contentEquals(nt.asString("VERSAONT"))){//#NT2021.004v1.10
					utilizaNtNfe2021004v110 = true;
				} else if("2".contentEquals(nt.asString("VERSAONT"))){//#NT2021.004v1.30
					utilizaNtNfe2021004v130 = true;
				} else if("3".contentEquals(nt.asString("VERSAONT"))){
					utilizaNtNfe2020005v121 = true;
				}
				retorno = true;
			}
		}
		return retorno;
	}

	/**
	 * Returns at once after the first call, so the cache and cfopsExportacao are built once per
	 * instance.
	 */
	private void iniciaUnidadesAlternativasTributacao() throws Exception
	{
		if (cacheUnidadesAlternativasTributacao != null)
		{
			return;
		}

		// Keyed by CODPROD. When a product has several matching alternative units, the last row
		// read replaces the earlier ones.
		cacheUnidadesAlternativasTributacao = new HashMap<BigDecimal,DynamicVO>();

		// Loads every alternative unit used for taxation or export: UNIDTRIB or UNTRIBEXPORTACAO
		// set to 'S', or an export description present.
		FinderWrapper finder = new FinderWrapper("VolumeAlternativo","this.UNIDTRIB = 'S' OR this.UNTRIBEXPORTACAO = 'S' OR this.DESCRUNTRIBEXPORT IS NOT NULL");
		finder.setMaxResults(-1);
		Collection<DynamicVO> volumesAlternativos = dwfFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO volumeAlternativoVO : volumesAlternativos) 
		{
			cacheUnidadesAlternativasTributacao.put(volumeAlternativoVO.asBigDecimal("CODPROD"), volumeAlternativoVO);
		}

		//CFOPs que devem ser tratados para recalcular o campo Valor Liquido Itens NFe (XML)
		cfopsExportacao = new HashSet<Integer>();
		cfopsExportacao.add(5501);
		cfopsExportacao.add(5502);
		cfopsExportacao.add(5504);
		cfopsExportacao.add(5505);
		cfopsExportacao.add(6501);
		cfopsExportacao.add(6502);
		cfopsExportacao.add(6504);
		cfopsExportacao.add(6505);
		cfopsExportacao.add(7101);
		cfopsExportacao.add(7102);
		cfopsExportacao.add(7127);
		cfopsExportacao.add(7501);
		cfopsExportacao.add(7949);
		cfopsExportacao.add(1501);
		cfopsExportacao.add(2501);
	}

	/**
	 * v1.10 and v1.30 must be active together; the latest-version flag alone is also enough.
	 */
	private boolean validaNovaConfigNTV110V130()
	{
		return (utilizaNtNfe2021004v110 && utilizaNtNfe2021004v130) || utilizaUltimaVersaoNT;
	}

	private boolean validaNovaConfigNTV121()
	{
		return utilizaNtNfe2020005v121 || utilizaUltimaVersaoNT;
	}

	/**
	 * Opens the header and financial cursors and fails with CORE_E01555 when the note does not
	 * exist. Then loads company, operation type (keyed by CODTIPOPER and DHTIPOPER) and partner. A
	 * partner without CLASSIFICMS is rejected, except in transfers (TIPMOV 'T').
	 */
	private void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException {
				
		queTGFCAB.setNamedParameter("NUNOTA",numeroUnicoNota);
		rsetTGFCAB = queTGFCAB.executeQuery();
		
		queTGFIN.setNamedParameter("NUNOTA",numeroUnicoNota);
		rsetTGFINTIT = queTGFIN.executeQuery();
		
		if (!rsetTGFCAB.next())
		{
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"CORE_E01555",new IllegalArgumentException("Nota número "+numeroUnicoNota + " não encontrada para a geração de XML!"));
		}
		
		empresaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",rsetTGFCAB.getBigDecimal("CODEMP"));
		tipoOperacaoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
		parceiroVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));
		
		if (StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null && !"T".equals(rsetTGFCAB.getString("TIPMOV")))
		{
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E01556",new Exception("Parceiro "+parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique."));
		}

		// EmpresaFinanceiro.NFE "2" means homologation. That value also makes
		// getDadosAdquirenteNFCe replace the adquirente name and decides whether the CSRT tags are
		// sent.
		homologacao = ("2".equals(empresaVO.asString("EmpresaFinanceiro.NFE")));
		// Layout 502 or above counts as version 3, which enables the desoneration, indISS and
		// indIEDest branches. CODMODDOC 65 marks NFC-e here.
		ehVersaoNFe3 = ComercialUtils.getVersaoNFeEmpresa(tipoOperacaoVO.asInt("CODMODDOC"),empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")) >= 502; 
		ehNFCe = (tipoOperacaoVO.asInt("CODMODDOC") == 65);
		versaoNFe = ComercialUtils.getVersaoNFeEmpresa(tipoOperacaoVO.asInt("CODMODDOC"),empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
		
		// Must run after partner, company and operation type are loaded, because it reads
		// VLRLIQITEMNFE from all of them. atualizaQueTGFITE then reads tipoOperacaoVO and the
		// header's SERIENOTA.
		temValorLiquidoItemNfe = temValorLiquidoItemNfe();
		atualizaQueTGFITE();
	}

	/**
	 * Rebuilds both statements from the saved text each time, then uncomments the fragments this
	 * note needs. Without the reset, markers removed for a previous note would stay active.
	 */
	private void atualizaQueTGFITE() throws Exception {
	    queTGFITE.resetSqlBuf();
	    queTGFITE.appendSql(sqlQueTGFITE.toString());

	    queTGFDIN.resetSqlBuf();
	    queTGFDIN.appendSql(sqlQueTGFDIN.toString());
	    
		// 0 enables IMPITENSNFE_ZERO and 1 enables IMPITENSNFE_UM, in both the item and the tax
		// query; 2 enables neither.
		tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), rsetTGFCAB.getString("SERIENOTA"));
	    
	    if (tipoImpItensNota == 0) {
	    	queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
	    	queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
	    } else if (tipoImpItensNota == 1) {
	    	queTGFITE.removeSQLComment("IMPITENSNFE_UM");
	    	queTGFDIN.removeSQLComment("IMPITENSNFE_UM");
	    }
	    
	    agruparProdutosNfe = ComercialUtils.agruparProdutosNfe(tipoOperacaoVO, rsetTGFCAB.getString("SERIENOTA"));
	    
	    // In grouped mode the columns that form the grouping key are appended to the end of the
	    // item statement text, after the fragment the chosen option enables.
	    if (agruparProdutosNfe) {
	    	
	    	// Only 2, 3, 4, 9 and 10 have their own branch here. Every other value, including 0,
	    	// falls to the ORDITENS_UM default. Example: 2 enables ORDITENS_DOIS and
	    	// LIGACAO_PRODUTO and appends ITE.CODPROD.
	    	switch (paramORDITENS) {
	    	case 2:
	    		queTGFITE.removeSQLComment("ORDITENS_DOIS");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		queTGFITE.appendSql(", ITE.CODPROD");
	    		break;
	    	case 3:
	    		queTGFITE.removeSQLComment("ORDITENS_TRES");
	    		break;
	    	case 4:
	    		queTGFITE.removeSQLComment("ORDITENS_QUATRO");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		break;
	    	case 9:
	    		queTGFITE.removeSQLComment("ORDITENS_NOVE");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		queTGFITE.appendSql(", ITE.CODPROD");
	    		break;
	    	case 10:
	    		queTGFITE.removeSQLComment("ORDITENS_DEZ");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		queTGFITE.appendSql(", ITE.CODPROD");
	    		break;
	    	default:
	    		queTGFITE.removeSQLComment("ORDITENS_UM");
	    		queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
	    		queTGFITE.appendSql(", ITE.CODPROD");
	    		break;
	    }
	    	
			queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
	    } else {
	    	 // Without grouping, each value from 0 to 11 has its own fragment. LIGACAO_PRODUTO is
	    	 // also enabled for 1, 2, 4, 8, 9 and 10.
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
		        case 10:
		        	queTGFITE.removeSQLComment("ORDITENS_DEZ");
		        	queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
		        	break;
		        case 11:
		        	queTGFITE.removeSQLComment("ORDITENS_ONZE");
		        	break;
		        default:
		        	queTGFITE.removeSQLComment("ORDITENS_ZERO");
		        	break;
		    }
	    }  
	}

	/**
	 * Copies TGFDIN into tgfDinMemDS. Each raw row is stored, and each (sequence, tax code) pair
	 * also gets an aggregate row with codIncidencia -1 that sums the incidences. Example: ICMS of
	 * sequence 1 in two incidences with bases 100.00 and 20.50 gives an aggregate base of 120.50,
	 * with rate and CST from the first incidence read. resumoTGFDIN is rebuilt alongside.
	 */
	private void carregaImpostosNota2(BigDecimal numeroUnicoNota) throws Exception {
		ResultSet rset = null;
		try
		{
			queTGFDIN.setNamedParameter("NUNOTA",numeroUnicoNota);
			queTGFDIN.setNamedParameter("CODOBSPADRAO",paramCodObsGarantido);
			rset = queTGFDIN.executeQuery();
			resumoTGFDIN.maxAliqSimplesNacional = 0.0d;
			resumoTGFDIN.totalIcmsSimplesNacional = 0.0d;
			resumoTGFDIN.temSimplesNacional = false;
			resumoTGFDIN.totalVlrRepRed = BigDecimal.ZERO;
			resumoTGFDIN.pisJaProporcionalizado = false;
			resumoTGFDIN.totalVlrDesonPisCofins = BigDecimal.ZERO;
			
			// Cleared because the data set lives across notes on the same instance.
			this.tgfDinMemDS.clear();
			// Aggregate row per "sequence:tax code" key, e.g. "3:1"; getImpostoItem returns these
			// aggregates by default.
			mPrincipal = new HashMap<String,GeradorXmlCFe.ImpostoItem>();

			while (rset.next())
			{
				ImpostoItem imposto = new ImpostoItem();
				int sequenciaItem = rset.getInt("SEQUENCIA");
				imposto.sequenciaItem = sequenciaItem;
				imposto.codigoImposto = rset.getInt("CODIMP");
				imposto.codIncidencia = rset.getInt("CODINC");
				imposto.aliquota = rset.getDouble("ALIQUOTA");
				imposto.base = rset.getDouble("BASE");
				imposto.pauta = rset.getDouble("PAUTA");
				imposto.valor = rset.getDouble("VALOR");
				imposto.baseReduzida = rset.getDouble("BASERED");
				imposto.COMIVA = rset.getString("COMIVA");
				imposto.CST = rset.getInt("CST");
				imposto.IVA = rset.getDouble("IVA");
				imposto.PERCVLR = rset.getString("PERCVLR");
				imposto.VLRREPRED = rset.getDouble("VLRREPRED");
				resumoTGFDIN.totalVlrRepRed = resumoTGFDIN.totalVlrRepRed.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRREPRED")));

				imposto.VLRREPREDSEMDESC = rset.getDouble("VLRREPREDSEMDESC");
				imposto.codLST = rset.getBigDecimal("CODLST");
				imposto.aliqIntDest = rset.getDouble("ALIQINTDEST");
				imposto.percPartDifal = rset.getDouble("PERCPARTDIFAL");
				imposto.vlrDifalDest = rset.getDouble("VLRDIFALDEST");
				imposto.vlrDifalRem = rset.getDouble("VLRDIFALREM");
				imposto.aliquotaDifal = rset.getDouble("ALIQUOTADIFAL");
				imposto.percFcp = rset.getDouble("PERCFCP");
				imposto.vlrFcp = rset.getDouble("VLRFCP");
				imposto.percRedBase = rset.getDouble("PERCREDBASE");
				imposto.baseDifal = rset.getDouble("BASEDIFAL");
				imposto.baseFcp = rset.getDouble("BASEFCP");
				imposto.baseFCPInterno = rset.getDouble("BASEFCPINT");
				imposto.percFCPInterno = rset.getDouble("PERCFCPINT");
				imposto.vlrFCPInterno = rset.getDouble("VLRFCPINT");
				imposto.vlrRepasseDifalFcp = rset.getDouble("VLRREPDIFALFCP");
				imposto.percRedBaseEfetivo = rset.getDouble("PERCREDBASEEFET");
				imposto.baseRedEfetivo = rset.getDouble("BASEREDEFET");
				imposto.aliquotaEfetivo = rset.getDouble("ALIQUOTAEFET");
				imposto.vlrEfetivo = rset.getDouble("VALOREFET");
				imposto.aliquotaDeson = rset.getDouble("ALIQUOTADESON");
				imposto.valorDeson = rset.getDouble("VALORDESON");

				// Codes 6 and 7 are PIS and COFINS (see gerarImpostoFederal). When
				// tipoImpItensNota is 0, this row also receives the desoneration of the component
				// sequences that TGFVAR links to it inside the same note, before it is aggregated.
				if (imposto.codigoImposto == 6 || imposto.codigoImposto == 7)
				{
					resumoTGFDIN.totalVlrDesonPisCofins = resumoTGFDIN.totalVlrDesonPisCofins.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALORDESON")));
					BigDecimal valorDesonComponentes = BigDecimal.ZERO;
					if (tipoImpItensNota == 0)
					{
					    valorDesonComponentes = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(
								"SUM(VALORDESON)", 
								"TGFDIN DIN",
								"SEQUENCIA IN (SELECT SEQUENCIA FROM TGFVAR" +
								"\t\tWHERE SEQUENCIAORIG = ? AND " +
								"\tNUNOTA = NUNOTAORIG AND NUNOTA = DIN.NUNOTA) AND NUNOTA = ? AND CODIMP = ?", 
								new Object[] { imposto.sequenciaItem, numeroUnicoNota,
										imposto.codigoImposto }));				
    					resumoTGFDIN.totalVlrDesonPisCofins = resumoTGFDIN.totalVlrDesonPisCofins.add(valorDesonComponentes);
    					imposto.valorDeson += valorDesonComponentes.doubleValue();
					}
				}
				
				imposto.tipCalcFcpEspec = rset.getBigDecimal("TIPCALCFCPESPEC");

				// Key example: sequence 3 with tax 1 gives "3:1".
				String chavePrincipal = imposto.sequenciaItem + ":" + imposto.codigoImposto;
				if (!mPrincipal.containsKey(chavePrincipal))
				{
					// The first row of a pair is cloned, so later additions change only the
					// aggregate, never the raw row stored below.
					ImpostoItem principal = (ImpostoItem) imposto.clone();
					principal.codIncidencia = -1;
					mPrincipal.put(chavePrincipal, principal);
					this.tgfDinMemDS.add(principal);
				}
				else
				{
					ImpostoItem principal = mPrincipal.get(chavePrincipal);
					// Each sum is rounded to two decimals as it accumulates.
					principal.base = BigDecimalUtil.getRoundedDouble(principal.base+imposto.base, 2);
					principal.baseReduzida = BigDecimalUtil.getRoundedDouble(imposto.baseReduzida+principal.baseReduzida, 2);
					principal.VLRREPRED = BigDecimalUtil.getRoundedDouble(imposto.VLRREPRED + principal.VLRREPRED, 2);
					principal.VLRREPREDSEMDESC = BigDecimalUtil.getRoundedDouble(imposto.VLRREPREDSEMDESC + principal.VLRREPREDSEMDESC, 2);
					principal.pauta = BigDecimalUtil.getRoundedDouble(imposto.pauta + principal.pauta, 2);					
					principal.valor = BigDecimalUtil.getRoundedDouble(imposto.valor + principal.valor, 2);
					principal.vlrDifalDest = BigDecimalUtil.getRoundedDouble(imposto.vlrDifalDest + principal.vlrDifalDest, 2);
					principal.vlrDifalRem = BigDecimalUtil.getRoundedDouble(imposto.vlrDifalRem + principal.vlrDifalRem, 2);
					principal.vlrFcp = BigDecimalUtil.getRoundedDouble(imposto.vlrFcp + principal.vlrFcp, 2);
					principal.baseDifal = BigDecimalUtil.getRoundedDouble(imposto.baseDifal + principal.baseDifal, 2);
					principal.baseFcp = BigDecimalUtil.getRoundedDouble(imposto.baseFcp + principal.baseFcp, 2);
					principal.baseFCPInterno = BigDecimalUtil.getRoundedDouble(imposto.baseFCPInterno + principal.baseFCPInterno, 2);
					principal.vlrFCPInterno = BigDecimalUtil.getRoundedDouble(imposto.vlrFCPInterno + principal.vlrFCPInterno, 2);
					principal.vlrRepasseDifalFcp = BigDecimalUtil.getRoundedDouble(imposto.vlrRepasseDifalFcp + principal.vlrRepasseDifalFcp, 2);
					principal.baseRedEfetivo = BigDecimalUtil.getRoundedDouble(imposto.baseRedEfetivo + principal.baseRedEfetivo, 2);
					principal.vlrEfetivo = BigDecimalUtil.getRoundedDouble(imposto.vlrEfetivo + principal.vlrEfetivo, 2);
					principal.aliquotaDeson = BigDecimalUtil.getRoundedDouble(imposto.aliquotaDeson + principal.aliquotaDeson, 2);
					principal.valorDeson = BigDecimalUtil.getRoundedDouble(imposto.valorDeson + principal.valorDeson, 2);
				}
				
				// Tax code 1 (ICMS) with a positive CST marks Simples Nacional. The highest rate
				// and the rounded ICMS total feed the aliqicmssn and vlricmssn template variables.
				if (imposto.codigoImposto == 1 && imposto.CST > 0)
				{
					resumoTGFDIN.temSimplesNacional = true;
					if (imposto.aliquota > resumoTGFDIN.maxAliqSimplesNacional)
					{
						resumoTGFDIN.maxAliqSimplesNacional = imposto.aliquota;
					}
					resumoTGFDIN.totalIcmsSimplesNacional = BigDecimalUtil.getRoundedDouble(imposto.valor + resumoTGFDIN.totalIcmsSimplesNacional, 2);
				}

				// The raw row goes in after its aggregate, so a search in insertion order meets
				// the aggregate first.
				this.tgfDinMemDS.add(imposto);
			}
			
			resumoTGFDIN.pisJaProporcionalizado = verificaPisJaProporcionalizado(numeroUnicoNota);
			
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
		}
	}

	// Verifica se o pis que vai para o xml está 100% com a proporção liquida do item, pois se a proporção do PIS for igual a 100%,
	// o erro do rateio de desconto líquido já foi tratado na hora do calculo do impostos.
	private boolean verificaPisJaProporcionalizado(BigDecimal numeroUnicoNota) throws Exception
	{
		// The statement is built per call, so the finally block releases it together with the
		// result set.
		ResultSet rset = null;
		NativeSql sqlExistePisProporcionalizado = new NativeSql(jdbc);
		try 
		{					
			// Returns a row when the header's VLRDESTAQUE, VLRJURO, or VLREMB with TIPIPIEMB 'I',
			// differs from the PIS base of incidence 5, 7 or 6. A subquery sum over no rows is
			// NULL, and a comparison with NULL is never true in SQL, so that case returns no row.
			sqlExistePisProporcionalizado.appendSql("SELECT 1 FROM TGFCAB CAB WHERE NUNOTA = :NUNOTA AND ( ");
			sqlExistePisProporcionalizado.appendSql("CAB.VLRDESTAQUE <> (SELECT SUM(BASE) FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA AND DIN.CODIMP = 6 AND DIN.CODINC = 5) ");
			sqlExistePisProporcionalizado.appendSql("OR CAB.VLRJURO <> (SELECT SUM(BASE) FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA AND DIN.CODIMP = 6 AND DIN.CODINC = 7) ");
			sqlExistePisProporcionalizado.appendSql("OR (CAB.TIPIPIEMB = 'I' AND CAB.VLREMB <> (SELECT SUM(BASE) FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA AND DIN.CODIMP = 6 AND DIN.CODINC = 6))) ");
			sqlExistePisProporcionalizado.setNamedParameter("NUNOTA", numeroUnicoNota);
			
			rset = sqlExistePisProporcionalizado.executeQuery();
			
			// Se tem algum pis com a base diferente do total do item recalcula proporcionalizando o pis das cinco em duas
			return !rset.next();
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sqlExistePisProporcionalizado);
		}
	}

	/**
	 * Kit sequences are only needed when tipoImpItensNota is 2. Otherwise the set stays empty and
	 * ehKit is always false.
	 */
	private void carregarIteProdutosAcabados(BigDecimal nuNota) throws Exception {
	    cacheKit_PA = new HashSet();
	    
	    if (tipoImpItensNota == 2) {
		    ResultSet rset = null;
			
	    	try {
	    		queTGFITE_PA.setNamedParameter("NUNOTA",nuNota);
	    		rset = queTGFITE_PA.executeQuery();
	    		
	    		while (rset.next()) {
	    			cacheKit_PA.add(rset.getInt(1));
	    		}
	    	} finally {
	    		JdbcUtils.closeResultSet(rset);
	    	}
	    }	
	}

	/**
	 * Adquirente identification typed on the note header, used by the EPEC destination for the
	 * default NFC-e partner.
	 */
	private static class DadosAdquirenteNFCe {
		private String nome;
		private String tagCgc;
		private String cpfCnpj;
	}

	/**
	 * Sets the TGFIDI and TGFIII presence flags on totaisItens, each from whether its existence
	 * query returns a row.
	 */
	private void prepararCurtoCircuitos(BigDecimal nuNota) throws Exception {
		
		ResultSet rsTGFIDI = null;
		ResultSet rsTGFIII = null;
		
		try {
			queTemTGFIDI.setNamedParameter("NUNOTA", nuNota);
			rsTGFIDI = queTemTGFIDI.executeQuery();
			this.totaisItens.temTGFIDI = rsTGFIDI.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIDI);
		}

		try {
			queTemTGFIII.setNamedParameter("NUNOTA", nuNota);
			rsTGFIII = queTemTGFIII.executeQuery();
			this.totaisItens.temTGFIII = rsTGFIII.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIII);
		}

	}

	/**
	 * Loads the item-complement layout: the company's COMPLITEMNOTA is parsed as XML and its field
	 * children are kept. If that is empty but the legacy TSICONF configuration exists, generation
	 * stops with CORE_E01557, asking for the web configuration.
	 */
	private void carregaComplementosItens() throws Exception {

		complementosItem = empresaVO.asString("EmpresaFinanceiro.COMPLITEMNOTA");
		camposComplementoXml = new ArrayList<Element>();
		if (!StringUtils.isEmpty(complementosItem)) {
			Document docComplemento = new SAXBuilder().build(new StringReader(complementosItem));
			Element complementos = docComplemento.getRootElement();
			camposComplementoXml = complementos.getChildren("field");
		} else if (temComplementoMge()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Existe configuração de informações complementares para os itens da nota para o MGE/Mitra.\n");
			msg.append("Cadastre a configuração para o Meldaria-W na tela de preferências da \n");
			msg.append("empresa, no botão de Outras Opções 'Complemento para Itens da Nota (Web)'. Cód. Empresa: "
					+ empresaVO.asBigDecimal("CODEMP"));
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01557", new IllegalStateException(msg.toString()));
		}
		
	}

	/**
	 * Looks in TSICONF for the company-specific key, with the company code padded by stringZero to
	 * three places. It also accepts the generic key for a user whose code equals the company code.
	 */
	private boolean temComplementoMge() throws Exception, SQLException {
		ResultSet rset = null;
		try {
			NativeSql tsiconfSql = new NativeSql(jdbc);
			tsiconfSql.appendSql("SELECT * FROM TSICONF WHERE (FORM LIKE :CHAVE AND CODUSU = 0) OR (FORM LIKE 'FINUPREF_CPIT' AND CODUSU = :CODUSU)");
			BigDecimal codemp = empresaVO.asBigDecimal("CODEMP");
			tsiconfSql.setNamedParameter("CHAVE", "FINUPREF_CPIT_" + StringUtils.stringZero(codemp, 3));
			tsiconfSql.setNamedParameter("CODUSU", codemp);
			rset = tsiconfSql.executeQuery();
			return rset.next();
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Cria o elemento EX-XML 'infCFe'.
	 * 
	 * @param cfe
	 *            o elemento que receberá as informações do cupom fiscal eletrônico
	 *            
	 */
	private void addInfoCfe(Element cfe) throws Exception {
		Element infCfe = new Element("infCFe");

		// Children are added in a fixed order: ide, emit, dest, the det items (plus total when
		// items are not grouped) and pgto. Reordering these calls changes the document layout.
		infCfe.setAttribute("versaoDadosEnt", "0.08");
		
		addIde(infCfe);
		addEmit(infCfe);
		addDest(infCfe);
		addItensTo(infCfe);
		addPgto(infCfe);

		cfe.addContent(infCfe);
	}

	/**
	 * Cria o elemento EX-XML 'dest'.
	 * 
	 * @param infCfe
	 *            o elemento que receberá as informações do destinatário
	 * @throws Exception 
	 */
	private void addDest(Element infCfe) throws Exception {

		Element dest = new Element("dest");
		
		String cpfCnpj = parceiroVO.asString("CGC_CPF");
		String cpfCnpjIdent = rsetTGFCAB.getString("CPFCNPJADQUIRENTE");

		// A CPF/CNPJ of the adquirente typed on the header wins over the partner's registration.
		// Eleven characters or fewer means CPF, so an 11-digit value is a CPF and a 14-digit one a
		// CNPJ.
		if (cpfCnpjIdent != null){
			String tagCgc = cpfCnpjIdent.length() <= 11 ? "CPF" : "CNPJ";
			XMLUtils.addContentElement(dest, tagCgc, cpfCnpjIdent);
		}else if (cpfCnpj != null) {
			boolean fisica = "F".equals(parceiroVO.asString("TIPPESSOA"));
			String tagCgc = fisica ? "CPF" : "CNPJ";
			XMLUtils.addContentElement(dest, tagCgc, cpfCnpj);
		}

		String nomeParc = parceiroVO.asString("NOMEPARC");
		// xNome depends on the partner having CGC_CPF, even when the identification above came
		// from the header.
		if(cpfCnpj != null) {
			XMLUtils.addContentElement(dest, "xNome", StringUtils.transformUTF8(nomeParc));
		} 

		infCfe.addContent(dest);
	}

	/**
	 * Cria o elemento EX-XML 'emit'.
	 * 
	 * @param infCfe
	 *            o elemento que receberá as informações do emit
	 */
	private void addEmit(Element infCfe) throws Exception {

		Element emit = new Element("emit");

		// A CGC of exactly 11 characters after trimming is a CPF. Anything else, including an
		// empty value, goes out as CNPJ.
		String cpfCnpj = StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).trim();
		if(cpfCnpj.length() == 11) {
			XMLUtils.addContentElement(emit, "CPF", cpfCnpj);	
		}else {
			XMLUtils.addContentElement(emit, "CNPJ", cpfCnpj);
		}
		
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE);
		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);

		// cRegTribISSQN and indRatISSQN are fixed values for every note.
		XMLUtils.addContentElement(emit, "cRegTribISSQN", Integer.valueOf(1));
		XMLUtils.addContentElement(emit, "indRatISSQN", "N");
		infCfe.addContent(emit);

	}

	/**
	 * Cria o elemento EX-XML 'ide' com os dados do aparelho.
	 * 
	 * @param infCfe
	 *            o elemento que receberá as informações de identificação
	 */
	private void addIde(Element infCfe) throws Exception {

		// Runs the device query again for each note and uses only its first row. aparelhoVO must
		// already be set, as for the cancellation.
		rsetTGFPAF = queTGFPAF.executeQuery();

		Element ide = new Element("ide");

		if (rsetTGFPAF.next()) {
			if ("S".equals(aparelhoVO.asString("HOMOLOGA")) && StringUtils.isNotEmpty(aparelhoVO.asString("CNPJHOMOLOG"))) {
				XMLUtils.addContentElement(ide, "CNPJ",aparelhoVO.asString("CNPJHOMOLOG"));
			} else {
				XMLUtils.addContentElement(ide, "CNPJ",rsetTGFPAF.getString("CGC_CPF"));
			}
			XMLUtils.addContentElement(ide, "signAC",aparelhoVO.asString("ASSINATURA"));
			XMLUtils.addContentElement(ide, "numeroCaixa",org.apache.commons.lang.StringUtils.leftPad(aparelhoVO.asBigDecimal("CODEQUIP").toString(),3,'0'));
		}

		infCfe.addContent(ide);
	}

	/**
	 * Emits one MP per financial title and consumes rsetTGFINTIT to its end, so it can run only
	 * once after each carregaNota. A title type without a payment code stops generation with
	 * CORE_E07631, naming the type and the note. With no titles the pgto element stays empty.
	 */
	private void addPgto(Element infCfe) throws SQLException {
		Element pgto = new Element("pgto");
		while (rsetTGFINTIT.next()) {
			Element mp = new Element("MP");
			String tipoPagamento = rsetTGFINTIT.getString("TPAGNFCE");
			if(tipoPagamento == null){
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07631", 
						new IllegalArgumentException("Não foi configurado o campo \"Tipo de pgto para NFC-e / NF-e / CF-e\" do tipo de titulo "+
								rsetTGFINTIT.getString("CODTIPTIT")+" informado em um financeiro da nota "+rsetTGFCAB.getString("NUNOTA")));
			}
			
			XMLUtils.addContentElement(mp, "cMP",tipoPagamento);
			// VLRDESDOB is written with two decimals, a point and HALF_UP rounding.
			XMLUtils.addContentElement(mp, "vMP",dfValor2_en.format(rsetTGFINTIT.getBigDecimal("VLRDESDOB")));

			// Para os tipos de pagamento 03 e 04, informa a credenciadora quando houver.
			if("03".equals(tipoPagamento) || "04".equals(tipoPagamento) ){
				String codigoCredenciadora = rsetTGFINTIT.getString("CREDENCIADORACFE");
				if(StringUtils.getEmptyAsNull(codigoCredenciadora) != null){
					XMLUtils.addContentElement(mp, "cAdmC",codigoCredenciadora);
				}
			}

			pgto.addContent(mp);
		}

		infCfe.addContent(pgto);
	}

	/**
	 * Returns true for every partner when codigo.pais.brasil is 0; otherwise compares the country
	 * of the partner's city.
	 */
	public boolean ehParceiroBrasileiro(DynamicVO parceiroVO) {
		return paramCODPAISBRASIL == 0 || parceiroVO.asInt("Cidade.UnidadeFederativa.CODPAIS") == paramCODPAISBRASIL;
	}

	/**
	 * Verifica se o país da cidade informada é diferente do Brasil.
	 */
	public boolean ehPaisEstrangeiro(DynamicVO vo) {
		// Complement of ehParceiroBrasileiro: a zero country parameter means no one is foreign.
		return paramCODPAISBRASIL != 0 && vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != paramCODPAISBRASIL;
	}

	/**
	 * Verifica se o destinatário é uma empresa.
	 * @throws SQLException 
	 */
	private boolean destinatarioEhEmpresa() throws SQLException {
		// A transfer (TIPMOV 'T') with no partner but a negotiating company. DPEC and EPEC then
		// take that company's data in place of the partner's.
		return "T".equals(rsetTGFCAB.getString("TIPMOV")) && rsetTGFCAB.getInt("CODPARC") == 0 && rsetTGFCAB.getInt("CODEMPNEGOC") != 0;
	}

	private boolean ehParceiroPadraoNFCe() throws Exception {
		// True when the note uses the company's default NFC-e partner. EPEC then requires the
		// adquirente typed on the header.
		return rsetTGFCAB.getInt("CODPARC") > 0 && rsetTGFCAB.getInt("CODPARC") == empresaVO.asInt("EmpresaFinanceiro.CODPARCNFCE");
	}

	/**
	 * Obtém os dados do adquirente informados no cabeçalho da nota.
	 */
	private DadosAdquirenteNFCe getDadosAdquirenteNFCe() throws Exception {
		
		DadosAdquirenteNFCe dados = new DadosAdquirenteNFCe();
		dados.cpfCnpj = StringUtils.getEmptyAsNull(rsetTGFCAB.getString("CPFCNPJADQUIRENTE"));

		// More than eleven characters means CNPJ, padded to 14 by stringZero; otherwise CPF padded
		// to 11. An empty value leaves tagCgc and cpfCnpj null, which gerarXmlEpec rejects with
		// CORE_E01583.
		if (StringUtils.isNotEmpty(dados.cpfCnpj)) {
			if (dados.cpfCnpj.length() > 11) {
				dados.tagCgc = "CNPJ";
				dados.cpfCnpj = StringUtils.stringZero(dados.cpfCnpj, 14);
			} else {
				dados.tagCgc = "CPF";
				dados.cpfCnpj = StringUtils.stringZero(dados.cpfCnpj, 11);
			}
		}

		dados.nome = StringUtils.getEmptyAsNull(rsetTGFCAB.getString("NOMEADQUIRENTE"));

		// In homologation a present name is replaced by the fixed test text; a missing name stays
		// null.
		if (homologacao && dados.nome != null) {
			dados.nome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		}
		
		return dados;
	}

	/**
	 * Cria o elemento EX-XML 'det', com informações de item.
	 * 
	 * @param infCfe
	 *            o elemento que receberá as informações
	 * @throws Exception 
	 */
	private void addItensTo(Element infCfe) throws Exception, SQLException {

		// Resets the quantity accumulator before the items of this note are added.
		infTmpXmlNFe.acumQtdeNeg = 0;

		// numeroItem is incremented just before each det is created, so the first item gets nItem
		// 1. updateSeqFiscalItem stores the same number as SEQUENCIAFISCAL.
		numeroItem = 0;	
		
		TreeSet<Integer> cfops = new TreeSet<Integer>();

		// Efetua a consulta aos itens que compõe a nota
		rsetTGFITE = queTGFITE.executeQuery();
		// Evaluated once, before the loop, and handed to ProdutoAgrupadoHelper in grouped mode.
		confirmouDescontoGrandesCargas = confirmaDescontoGrandesCargas();
		processandoUltimoItemAgrupado = false;

		impostosRetidos = new ImpostosRetidos();
		impostosNaoRetidos = new ImpostosNaoRetidos();
		
		printDebug(String.format("nunota: %S, agruparProdutosNfe %S",rsetTGFCAB.getBigDecimal("NUNOTA"),agruparProdutosNfe),true);

		if (agruparProdutosNfe) {
			
			// Grouped mode: ProdutoAgrupadoHelper reads the whole item cursor and returns one
			// entry per group. Each entry knows the sequences it merges.
			Collection<ProdutoAgrupadoHelper.ProdutoAgrupado> produtosAgrupados = ProdutoAgrupadoHelper.getProdutosAgrupados(rsetTGFITE, confirmouDescontoGrandesCargas);
			Iterator<ProdutoAgrupadoHelper.ProdutoAgrupado> iteProd = produtosAgrupados.iterator();
			
			while (iteProd.hasNext()) {
				iteAgrupada = iteProd.next();
				processandoUltimoItemAgrupado = !iteProd.hasNext();
				
				Map<String, ImpostoItem> impostoAgrupadoIncidencia = new HashMap<String, ImpostoItem>();
				Map<String, ImpostoItem> impostoAgrupado = new HashMap<String, ImpostoItem>();
				
				// The group's representative sequence. Every tax row of a merged sequence is
				// renumbered to it, so getImpostoItem finds the group's taxes under one sequence.
				BigDecimal sequencia = iteAgrupada.getBigDecimal("SEQUENCIA");

				// Ajusta as sequencias no Inmemory para que a sequencia do item agrupado sirva de referência para seus impostos.
				for (Iterator<ImpostoItem> ite = tgfDinMemDS.rows.iterator(); ite.hasNext();) {
					// Rows of merged sequences with the same key are summed into the first one met
					// and removed. The explicit iterator is needed because removing through the
					// collection while iterating would throw ConcurrentModificationException.
					// Example: sequences 1 and 2 with identical ICMS keys under representative 1
					// leave one aggregate holding both values. The change lasts for the rest of
					// the note.
					ImpostoItem imposto = ite.next();
					String chave = sequencia + imposto.getChaveAgrupamento();
					// Aggregates (incidence -1) and raw incidence rows are tracked in separate
					// maps.
					if (imposto.codIncidencia == -1) {
						if (iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if (impostoAgrupadoIncidencia.containsKey(chave)) {
								somarValoresImposto(impostoAgrupadoIncidencia.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupadoIncidencia.put(chave, imposto);
							}
						}
	
					} else {
						if (iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if (impostoAgrupado.containsKey(chave)) {
								somarValoresImposto(impostoAgrupado.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupado.put(chave, imposto);
							}
						}
					}
				}
	
				processaItensNota(infCfe, cfops);
			}
		} else {
			// Non-grouped mode: queTotIte gives the product and discount totals of the whole note,
			// and every item shares them through InfoTotalProdutos.
			ProdutoAgrupadoHelper.InfoTotalProdutos infoTotProd = new ProdutoAgrupadoHelper.InfoTotalProdutos();
			ResultSet rset = null;
			BigDecimal totalDescontos = BigDecimal.ZERO, totalVlrProd = BigDecimal.ZERO;
			try {
				queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rset = queTotIte.executeQuery();
				if (rset.next()) {
					totalDescontos = totalDescontos.add(rset.getBigDecimal("TOTALDESC"));
					infoTotProd.setVlrDescProdutos(rset.getBigDecimal("TOTALDESC"));
					infoTotProd.setVlrTotProdutos(rset.getBigDecimal("TOTALITE"));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
			
			// Reads one row ahead: iteAgrupada is filled from the current row before next() moves
			// the cursor, which lets the last item be flagged before it is processed.
			boolean temItens = rsetTGFITE.next();
			while (temItens) {
	
				// Each item becomes a one-sequence group holding its own SEQUENCIA, so code
				// written for groups works unchanged.
				iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rsetTGFITE);
				iteAgrupada.addSequenciaLista(iteAgrupada.getInt("SEQUENCIA"));
				iteAgrupada.setInfoTotalProdutos(infoTotProd);
				
				temItens = rsetTGFITE.next();
				if (!temItens) {
					processandoUltimoItemAgrupado = true;
				}
	
				processaItensNota(infCfe, cfops);
	
			}
			// Only the non-grouped path appends total with DescAcrEntr; its vDescSubtot is the
			// note's summed item discount.
			Element icmsTot = new Element("DescAcrEntr");
			XMLUtils.addContentElement(icmsTot, "vDescSubtot", dfValor2_en.format(totalDescontos));			
			infCfe.addContent(new Element("total").addContent(icmsTot));
		}
	}

	/**
	 * Soma os valores dos impostos com sequencias diferentes para agrupar em uma unica sequencia
	 * 
	 * @param original
	 *            imposto original para inserir os valores
	 * @param newImposto
	 *            imposto que esta sendo agrupado
	 */
	private void somarValoresImposto(ImpostoItem original, ImpostoItem newImposto) {
		// Adds amounts only. Rate, CST, IVA, PERCVLR and incidence are part of the grouping key
		// and are therefore already equal.
		original.base += newImposto.base;
		original.baseReduzida += newImposto.baseReduzida;
		original.VLRREPRED += newImposto.VLRREPRED;
		original.pauta += newImposto.pauta;
		original.valor += newImposto.valor;
		original.vlrDifalDest += newImposto.vlrDifalDest;
		original.vlrDifalRem += newImposto.vlrDifalRem;
		original.vlrFcp += newImposto.vlrFcp;
		original.baseDifal += newImposto.baseDifal;
		original.baseFcp += newImposto.baseFcp;
		original.baseFCPInterno += newImposto.baseFCPInterno;
		original.vlrFCPInterno += newImposto.vlrFCPInterno;
		original.valorDeson += newImposto.valorDeson;
	}

	/**
	 * Produces one det. It loads the product, updates note totals and prepares the item, then adds
	 * prod, imposto and the optional infAdProd and obsItem, and finally writes the fiscal sequence
	 * back. prepararItemDaNota must precede the prod and tax elements because it sets the origin,
	 * quantities and per-item totals they use.
	 */
	private void processaItensNota(Element infNfe, TreeSet<Integer> cfops) throws Exception {

		produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", iteAgrupada.getBigDecimal("CODPROD"));
		
		// numeroItem is still 0 only for the first item of the note.
		if (numeroItem == 0) {
			baseStANTPrimeiroItem = iteAgrupada.getDouble("BASESTANT");
		}

		// CFOPs of zero or less stay out of the set.
		if (iteAgrupada.getInt("CODCFO") > 0) {
			cfops.add(iteAgrupada.getInt("CODCFO"));
		}
		final int seqItem = iteAgrupada.getInt("SEQUENCIA");
		final String usoProdITE = iteAgrupada.getString("USOPROD");
		// Stamps the item's USOPROD on every tax row of its sequence; the operation always returns
		// true, so all matches are visited.
		tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return row.sequenciaItem == seqItem;
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			@Override
			public boolean doOperation(ImpostoItem row) {
				row.usoProduto = usoProdITE;
				return true;
			}

			public Object getResult() {
				return null;
			}
		});

		atualizaTotaisItens();
		// Collects the observation codes of all items, including 0 for items without one.
		obsPadraoItensNota.add(iteAgrupada.getInt("CODOBSPADRAO"));
		prepararItemDaNota();
		Element det = new Element("det");
		// Pre-increment: the first det gets nItem 1, and numeroItem then equals the number of dets
		// written so far.
		XMLUtils.setAttibuteValue(det, "nItem", ++numeroItem);
		det.addContent(gerarDadosDoProduto());
		// gerarImpostoCfe also sets ehNFCe to true, clears geracaoApenasXmlConferencia and rebinds
		// rsetTGFCAB on this instance. Those values then hold for the rest of the note, including
		// updateSeqFiscalItem below.
		det.addContent(gerarImpostoCfe(produtoVO, iteAgrupada, rsetTGFCAB));
		
		Element infAdicDoProduto = gerarInformacoesAdicionaisProduto();
		if (infAdicDoProduto != null) {
			det.addContent(infAdicDoProduto);
		}

		Element infObservacoesItem = gerarObservacaoItem(iteAgrupada.getInt("CODOBSPADRAO"), iteAgrupada.getString("OBSERVACAO"));
		if (infObservacoesItem != null) {
			det.addContent(infObservacoesItem);
		}

		infNfe.addContent(det);

		// Acumula a quantidade negociada do item.
		infTmpXmlNFe.acumQtdeNeg += infTmpXmlNFe.qtdNeg;

		// --------------------------------------------------
		// ------ Update sequência fiscal no item (TGFITE). ------
		// --------------------------------------------------
		updateSeqFiscalItem(iteAgrupada, agruparProdutosNfe);
		
	}

	/**
	 * Builds obsItem only when observations go to the XML, the newer NT configuration is active
	 * and the NT 2021.004 tag is enabled. Texts longer than 60 characters are cut to their first
	 * 59: a 70-character text keeps 59, while one of exactly 60 is kept whole. Returns null when
	 * no text was added.
	 */
	private Element gerarObservacaoItem(int codObsPadrao, String observacao) throws Exception {
		Element obsItem = new Element("obsItem");
		Boolean existeObs = false;	
		if (this.paramENVOBSPADNFE && this.utilizaNovaConfigNTV110V130 && this.paramGERATAGOBSITEM) {			
			if (!"".equals(StringUtils.getNullAsEmpty(observacao))) {
				existeObs = true;
				String texto = observacao.length()>60 ? observacao.substring(0,59) : observacao;
				
				Element obsCont = new Element("obsCont");
								
				obsCont.setAttribute("xCampo", "OBSERVACAO");
				XMLUtils.addContentElement(obsCont, "xTexto", NFeUtils.removeCaracteresEspeciais(texto));	
				obsItem.addContent(obsCont);
			}
			// A non-zero standard observation code is looked up, and its obsFisco is attached even
			// when empty. Only a non-empty text, or an item observation, makes the group be
			// returned.
			if (codObsPadrao != 0) {	
				DynamicVO observacaoNFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
						"ObservacaoNotasFiscais", new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });
										
				String texto = observacaoNFVO.asString("OBSERVACAO").length() > 60 ? observacaoNFVO.asString("OBSERVACAO").substring(0,59) : observacaoNFVO.asString("OBSERVACAO");
				
				Element obsFisco = new Element("obsFisco");
											
				obsFisco.setAttribute("xCampo", "CODOBSPADRAO");
				XMLUtils.addContentElement(obsFisco, "xTexto", NFeUtils.removeCaracteresEspeciais(texto));	
				existeObs = (!"".equals(observacaoNFVO.asString("OBSERVACAO")) || existeObs);
				obsItem.addContent(obsFisco);
			}						
		}			
		return existeObs ? obsItem : null;
	}

	/**
	 * The large-load discount applies only with the parameter on. Orders (TIPMOV 'P') check the
	 * note itself; sales ('V') get the related note from queGrandesCargas; any other movement
	 * gives false. The result is true only when the note-level TGFDGC row is CONFIRMADO 'S' and
	 * the accumulated interest is positive.
	 */
	private boolean confirmaDescontoGrandesCargas() throws Exception {
		if (!paramUSADESCGRDCAR)
			return false;

		String tipoMovimento = rsetTGFCAB.getString("TIPMOV");
		int numeroNota = 0;

		if ("P".equals(tipoMovimento)) {
			numeroNota = rsetTGFCAB.getInt("NUNOTA");
		} else if ("V".equals(tipoMovimento)) {
			ResultSet rsetGrandesCargas = null;
			try {
				queGrandesCargas.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
				rsetGrandesCargas = queGrandesCargas.executeQuery();
				if (rsetGrandesCargas.next()) {
					numeroNota = rsetGrandesCargas.getInt("NUNOTA");
				}
			} finally {
				JdbcUtils.closeResultSet(rsetGrandesCargas);
			}
		}

		if (numeroNota > 0) {
			ResultSet rsetTGFDCG = null;
			try {
				queTGFDGC.setNamedParameter("NUNOTA", numeroNota);
				queTGFDGC.setNamedParameter("SEQUENCIA", 0);
				rsetTGFDCG = queTGFDGC.executeQuery();

				if (rsetTGFDCG.next()) {
					return totaisItens.juros > 0 && "S".equals(rsetTGFDCG.getString("CONFIRMADO"));
				}
			} finally {
				JdbcUtils.closeResultSet(rsetTGFDCG);
			}
		}

		return false;
	}

	/**
	 * Adds the item to the note totals. Mode 0 keeps items with USOPROD 'D', and mode 2 keeps kit
	 * items, out of the product totals. Weights are QTDNEG times the product's unit weights, e.g.
	 * 3 units of 2.5 give 7.5.
	 */
	private void atualizaTotaisItens() throws Exception {
		String usoProd = iteAgrupada.getString("USOPROD");
		int seq = iteAgrupada.getInt("SEQUENCIA");

		boolean somouProduto = false;

		if ((tipoImpItensNota == 0 && "D".equals(usoProd)) || (tipoImpItensNota == 2 && ehKit(seq))) {
			// Item nao entra nos totais de produtos
		} else {
			totaisItens.produtos += iteAgrupada.getDouble("VLRTOT");
			somouProduto = true;

			if (iteAgrupada.getDouble("VLRDESC") > 0) {
				totaisItens.descontos += iteAgrupada.getDouble("VLRDESC");
			}

			if (tgfiteTemVlrJuros) {
				totaisItens.juros += iteAgrupada.getDouble("VLRJUROS");
			}

			totaisItens.pesoBruto += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOBRUTO");
			totaisItens.pesoLiquido += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOLIQ");
		}

		// Services (USOPROD 'S') also go into the service totals, unless they are kits in mode 2.
		// A service counted in both sets temTotalServicoComTotalProduto.
		if ("S".equals(usoProd) && ((tipoImpItensNota != 2 || !ehKit(seq)))) {
			totaisItens.servicos += iteAgrupada.getDouble("VLRTOT");
			totaisItens.descontosServ += iteAgrupada.getDouble("VLRDESC");
			if (somouProduto) {
				totaisItens.temTotalServicoComTotalProduto = true;
			}
		}
	}

	/**
	 * Builds prod from the current item. cProd is the product reference when it is flagged for
	 * NF-e, otherwise CODPROD. CFOP is zero-padded to four digits. qCom uses four decimals and
	 * vUnCom three, both with a point.
	 */
	private Element gerarDadosDoProduto() throws Exception {
		Element prod = new Element("prod");

		String referencia = getReferenciaProduto(iteAgrupada.getBigDecimal("CODPROD"));
		XMLUtils.addContentElement(prod, "cProd",
				referencia != null ? (Object) referencia : (Object) iteAgrupada.getBigDecimal("CODPROD"));
		XMLUtils.addContentElement(prod, "xProd", StringUtils.transformUTF8(produtoVO.asString("DESCRPROD")));
		addNCM(prod);
		addCestTo(prod);
		XMLUtils.addContentElement(prod, "CFOP",
				StringUtils.stringZero(Integer.valueOf(iteAgrupada.getInt("CODCFO")), 4));
		// uCom is the product's registered unit, not the possibly converted unit in infTmpXmlNFe.
		// qCom and vUnCom are the raw QTDNEG and VLRUNIT of the item.
		XMLUtils.addContentElement(prod, "uCom",
				StringUtils
						.getNullAsEmpty(NFeUtils.removeCaracteresEspeciais(produtoVO.asString("CODVOL"))).trim());
		XMLUtils.addContentElement(prod, "qCom", dfValor4_en.format(iteAgrupada.getDouble("QTDNEG")));
		XMLUtils.addContentElement(prod, "vUnCom",
				dfValor3_en.format(iteAgrupada.getBigDecimal("VLRUNIT")));

		XMLUtils.addContentElement(prod, "indRegra", "A");
		return prod;
	}

	/**
	 * Opens and closes its own session on each call, independent of the instance session. Returns
	 * null when the product has no row with PRODUTONFE = 1.
	 */
	private static String getReferenciaProduto(BigDecimal codProd) throws Exception {
		NativeSql getReferenciaProduto = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = entityFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			getReferenciaProduto = new NativeSql(jdbc);
			getReferenciaProduto.appendSql(" SELECT REFERENCIA FROM TGFPRO WHERE PRODUTONFE = 1 AND CODPROD = :CODPROD ");
			getReferenciaProduto.setNamedParameter("CODPROD", codProd);

			ResultSet rs = getReferenciaProduto.executeQuery();

			if (rs.next()) {
				return rs.getString("REFERENCIA");
			} else {
				return null;
			}
		} finally {
			NativeSql.releaseResources(getReferenciaProduto);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Reloads produtoVO from the database before reading CODESPECST, replacing the instance copy.
	 * A non-empty code is zero-padded to seven digits.
	 */
	private void addCestTo(Element prod) throws SQLException, Exception {
		this.produtoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
				iteAgrupada.getBigDecimal("CODPROD"));
		if (!BigDecimalUtil.isEmpty(this.produtoVO.asBigDecimal("CODESPECST")))
			XMLUtils.addContentElement(prod, "CEST",
					StringUtils.stringZero(this.produtoVO.asBigDecimal("CODESPECST").toString(), 7));
	}

	/**
	 * Keeps at most the first eight characters of the NCM; an empty one becomes null before it is
	 * handed to XMLUtils.
	 */
	private void addNCM(Element prod) {
		String ncm = StringUtils.secureSubstring(this.produtoVO.asString("NCM"), 0, 8);
		ncm = StringUtils.getEmptyAsNull(ncm);

		XMLUtils.addContentElement(prod, "NCM", ncm);
	}

	/**
	 * Divides the total by the quantity, e.g. 100 / 3 = 33.333... A zero quantity, which an
	 * alternative-unit conversion can produce, stops generation with CORE_E05726 instead of
	 * dividing.
	 */
	private double calculaValorUnitario(BigDecimal codProd, String descrProd, String codVol, double vProd,
			double qtdNeg) throws Exception {
		if (qtdNeg == 0D) {
			StringBuilder sbAppend = new StringBuilder();
			sbAppend.append("O produto " + codProd + " - " + descrProd + " na unidade " + codVol
					+ " resultou em ");
			sbAppend.append("quantidade zero e valor total " + vProd
					+ ", impossibilitando o cálculo do valor unitário. ");
			sbAppend.append("Por favor revise o cadastro da unidade alternativa.");

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05726",
					new Exception(sbAppend.toString()));
		}
		return vProd / qtdNeg;
	}

	/**
	 * Always false unless tipoImpItensNota is 2, since only then is the kit set filled.
	 */
	private boolean ehKit(int sequencia) {
		return cacheKit_PA.contains(Integer.valueOf(sequencia));
	}

	/**
	 * Public entry point. It binds the item, the header cursor and the product, and forces NFC-e
	 * and non-conference mode on the instance before building the tax element. Callers outside the
	 * item loop must already have prepared infTmpXmlNFe and totaisItem, which the tax writers use.
	 */
	public Element gerarImpostoCfe(DynamicVO produtoVO, ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada,
			ResultSet rsCab) throws Exception {
		this.iteAgrupada = iteAgrupada;
		this.ehNFCe = true;
		this.geracaoApenasXmlConferencia = false;
		this.rsetTGFCAB = rsCab;
		Element impostosProduto = gerarImposto(produtoVO);
		return impostosProduto;
	}

	/**
	 * Order inside imposto: ICMS, ISSQN, PIS, COFINS, DIFAL partilha, then the approximate-tax
	 * element. addCargaMediaTributaria inserts that element at position 0, so it ends up first.
	 */
	private Element gerarImposto(DynamicVO produtoVO) throws Exception {
		produtoVO.asDymamicVO("GrupoProduto");

		Element imposto = new Element("imposto");

		addIcmsProdutoTo(imposto);
		addIssqnProdutoTo(imposto, produtoVO);

		// After gerarImpostoCfe this flag is false, so PIS and COFINS are added here.
		if (!this.geracaoApenasXmlConferencia) {
			addPisTo(imposto);
			addCofinsTo(imposto);
		}

		addIcmsDifalPartilhado(imposto);
		addCargaMediaTributaria(imposto, produtoVO);

		return imposto;
	}

	/**
	 * With DIFAL partilha and no repasse, writes ICMSUFDest from the ICMS aggregate; vBCFCPUFDest
	 * appears only from layout 600. Otherwise the item's DIFAL and FCP go into the deson totals,
	 * which montaTextoInfAdicionaisDifal subtracts from the header totals.
	 */
	private void addIcmsDifalPartilhado(Element imposto) throws Exception {
		ImpostoItem impostoICMS = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1);
		if (impostoICMS != null) {
			if (impostoICMS.percPartDifal > 0 && impostoICMS.vlrRepasseDifalFcp == 0) {
				Element icmsUfDest = new Element("ICMSUFDest");
				XMLUtils.addContentElement(icmsUfDest, "vBCUFDest",
						dfValor2_en.format(impostoICMS.baseDifal));
				if (this.versaoNFe >= 600) {
					XMLUtils.addContentElement(icmsUfDest, "vBCFCPUFDest",
							dfValor2_en.format(impostoICMS.baseFcp));
				}
				XMLUtils.addContentElement(icmsUfDest, "pFCPUFDest",
						dfValor2_en.format(impostoICMS.percFcp));
				XMLUtils.addContentElement(icmsUfDest, "pICMSUFDest",
						dfValor2_en.format(impostoICMS.aliqIntDest));
				XMLUtils.addContentElement(icmsUfDest, "pICMSInter",
						dfValor2_en.format(impostoICMS.aliquotaDifal));
				XMLUtils.addContentElement(icmsUfDest, "pICMSInterPart",
						dfValor2_en.format(impostoICMS.percPartDifal));
				XMLUtils.addContentElement(icmsUfDest, "vFCPUFDest",
						dfValor2_en.format(impostoICMS.vlrFcp));
				XMLUtils.addContentElement(icmsUfDest, "vICMSUFDest",
						dfValor2_en.format(impostoICMS.vlrDifalDest));
				XMLUtils.addContentElement(icmsUfDest, "vICMSUFRemet",
						dfValor2_en.format(impostoICMS.vlrDifalRem));

				imposto.addContent(icmsUfDest);
				totaisItens.temDifal = true;
			} else {
				totaisItens.totalVlrDifalDestDeson += impostoICMS.vlrDifalDest;
				totaisItens.totalVlrDifalRemDeson += impostoICMS.vlrDifalRem;
				totaisItens.totalVlrFcpDeson += impostoICMS.vlrFcp;
			}
		}
	}

	/**
	 * Computes (VLRUNIT × QTDNEG + freight − VLRDESC − VLRREPRED) × percentage / 100. Example: 10
	 * × 5 = 50, no freight, discount 5, no repasse, 30% gives 13.5. With the parameter on, freight
	 * is the base of the item's PIS row for incidence 3.
	 */
	private double calculaValorTotalTrib(double percValorTrib) {
		double vFrete = 0;
		if (this.paramAddFreteAoTotTribNaLeiTransparencia) {
			ImpostoItem frete = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 6, 3);
			if (frete != null && frete.base > 0d)
				vFrete = frete.base;
		}

		return ((iteAgrupada.getDouble("VLRUNIT") * iteAgrupada.getDouble("QTDNEG")) + vFrete
				- iteAgrupada.getDouble("VLRDESC") - iteAgrupada.getDouble("VLRREPRED"))
				* percValorTrib / 100;
	}

	/**
	 * Applies to devolution of a purchase: CALCICMS 'B', TIPMOV 'E' and both company IPI flags.
	 */
	private boolean isDestacarvIPIDevolEmDevCompra() {
		return "B".equals(this.tipoOperacaoVO.asString("CALCICMS"))
				&& "E".equals(this.tipoOperacaoVO.asString("TIPMOV")) && empresaVO.asBoolean("EmpresaFinanceiro.TRABCOMIPI")
				&& empresaVO.asBoolean("EmpresaFinanceiro.DESTIPIDEVCOM");
	}

	/**
	 * Sets the base modalities before anything else: ICMS defaults to "3" and ST to "4". This
	 * happens even for ISS services, which then return early. Missing ICMS or ST aggregates become
	 * zeroed rows, so the writers below need no null checks.
	 */
	private void addIcmsProdutoTo(Element imposto) throws Exception {
		this.modeloBaseIcms = StringUtils.getNullAsEmpty(iteAgrupada.getBigDecimal("BASICMMOD"));
		if (StringUtils.isEmpty(this.modeloBaseIcms)) {
			this.modeloBaseIcms = "3";
		}

		this.modeloBaseSt = StringUtils.getNullAsEmpty(iteAgrupada.getBigDecimal("BASICMSTMOD"));
		if (StringUtils.isEmpty(this.modeloBaseSt)) {
			this.modeloBaseSt = "4";
		}

		if (this.infTmpXmlNFe.ehServicoComISS) {
			return;
		}
		ImpostoItem impostoICMS = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 1);
		if (impostoICMS == null) {
			impostoICMS = new ImpostoItem();
		}
		ImpostoItem impostoST = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 2);
		if (impostoST == null) {
			impostoST = new ImpostoItem();
		}

		// Zeroing changes the aggregate stored in tgfDinMemDS, so later lookups of this item's ST,
		// such as the one in addIcmsNaoTributadoComSt, also see zero.
		if ("S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEST"))) {
			impostoST.baseReduzida = 0.0D;
			impostoST.base = 0.0D;
			impostoST.valor = 0.0D;
		}

		// Simples Nacional companies write CSOSN groups; all others write CST groups chosen by
		// CODTRIB.
		if (NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO)) {
			addIcmsSimplesNacional(imposto, impostoICMS, impostoST);
		} else {
			addIcmsNormal(imposto, impostoICMS, impostoST);
		}
	}

	/**
	 * Incidence -1 selects the aggregate built in carregaImpostosNota2.
	 */
	private ImpostoItem getImpostoItem(final int seqItem, final int tipoImposto) {
		return getImpostoItem(seqItem, tipoImposto, -1);
	}

	/**
	 * Returns the first row that matches sequence, incidence and tax code, or null. The returned
	 * object is the one stored in the data set, so changes made to it last for the rest of the
	 * note.
	 */
	private ImpostoItem getImpostoItem(final int seqItem, final int tipoImposto, final int incidencia) {
		return (ImpostoItem) tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return (row.sequenciaItem == seqItem) && (row.codIncidencia == incidencia)
						&& (row.codigoImposto == tipoImposto);
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			ImpostoItem selected;

			@Override
			public boolean doOperation(ImpostoItem row) {
				selected = row;
				return false;
			}

			@Override
			public Object getResult() {
				return selected;
			}
		});
	}

	/**
	 * Sums VLRREPRED over the aggregates of every tax of the item. prepararItemDaNota falls back
	 * to the item's own VLRREPRED when this is 0.
	 */
	private double getTotalRedRepasseItem(final int seqItem) {
		return ((Double) tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return (row.sequenciaItem == seqItem) && (row.codIncidencia == -1);
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			double total = 0.0D;

			@Override
			public boolean doOperation(ImpostoItem row) {
				total += row.VLRREPRED;
				return true;
			}

			@Override
			public Object getResult() {
				return Double.valueOf(total);
			}
		})).doubleValue();
	}

	/**
	 * CSOSN comes from the ICMS aggregate's CST. Zero means no Simples data: an exempt
	 * classification 'I' is written as 400, and anything else fails with CORE_E01567. A CSOSN not
	 * listed in the switch leaves ICMS without a child.
	 */
	private void addIcmsSimplesNacional(Element imposto, ImpostoItem icmsSimples, ImpostoItem icmsSimplesSt)
			throws Exception {
		Element icms = new Element("ICMS");

		int codOperacaoSimples = icmsSimples.CST;
		if (codOperacaoSimples == 0) {
			String classifIcms = ImpostosHelpper.getClassifICMSEmp(
					this.empresaVO.asBigDecimal("CODEMP"), this.tipoOperacaoVO, this.parceiroVO);
			if ("I".equals(classifIcms)) {
				codOperacaoSimples = 400;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01567",
						new Exception("Nota de número único " + this.rsetTGFCAB.getInt("NUNOTA")
								+ " não possui os valores de ICMS para SIMPLES NACIONAL."));
			}
		}

		switch (codOperacaoSimples) {
		case 900:
			addSimplesOutros(icms, codOperacaoSimples, icmsSimples, icmsSimplesSt);
			break;

		case 101:
			addSimplesComPermissaoCredito(icms, codOperacaoSimples, icmsSimples);
			break;

		case 102:
		case 103:
		case 300:
		case 400:
		case 500:
			addSimplesSemPermissaoCredito(icms, codOperacaoSimples);
			break;
		case 201:
			addSimplesComPermissaoSt(icms, codOperacaoSimples, icmsSimples, icmsSimplesSt);
			break;

		case 202:
		case 203:
			addSimplesSemPermissaoSt(icms, codOperacaoSimples, icmsSimplesSt);
		}

		imposto.addContent(icms);
	}

	/**
	 * Reads ALIQICMSALIEFE of the company's highest NUPARTILHA and returns null when none exists.
	 * Callers unbox the result into a double, so such a row must exist whenever the effective-rate
	 * parameter is on.
	 */
	private Double getBuscaAliqIcmsAliEfe(ResultSet rsetTGFCAB) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		ResultSet rSet = null;
		Double aliqIcmsAliEfe = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nSql = new NativeSql(jdbc);
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT PSN.ALIQICMSALIEFE ");
			nSql.appendSql("  FROM TGFEMPSN EMPSN ");
			nSql.appendSql(" INNER JOIN TGFPSN PSN ON(PSN.NUPARTILHA = EMPSN.NUPARTILHA) ");
			nSql.appendSql(
					" WHERE EMPSN.NUPARTILHA = (SELECT MAX(EMPSNW.NUPARTILHA) FROM TGFEMPSN EMPSNW WHERE EMPSNW.CODEMP = :CODEMP)");
			nSql.setNamedParameter("CODEMP", rsetTGFCAB.getInt("CODEMP"));
			rSet = nSql.executeQuery();
			if (rSet.next()) {
				aliqIcmsAliEfe = rSet.getDouble("ALIQICMSALIEFE");
			}
		} finally {
			JdbcUtils.closeResultSet(rSet);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return aliqIcmsAliEfe;
	}

	/**
	 * With the effective-rate parameter, pCredSN is that rate and vCredICMSSN is base × rate /
	 * 100, e.g. base 200 at 2.5% gives 5.00. Otherwise the stored rate and value are written.
	 */
	private void addSimplesComPermissaoCredito(Element icms, int codOperacaoSimples,
			GeradorXmlCFe.ImpostoItem icmsSimples) throws Exception {
		Element simplesComPermissaoCredito = new Element("ICMSSN101");
		XMLUtils.addContentElement(simplesComPermissaoCredito, "orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesComPermissaoCredito, "CSOSN", Integer.valueOf(codOperacaoSimples));
		if (this.paramUsaAlqEfeTsnXml) {
			double aliqIcmsAliEfe = this.getBuscaAliqIcmsAliEfe(this.rsetTGFCAB);
			XMLUtils.addContentElement(simplesComPermissaoCredito, "pCredSN",
					dfValor2_en.format(BigDecimalUtil.getRoundedDouble(aliqIcmsAliEfe, 2)));
			XMLUtils.addContentElement(simplesComPermissaoCredito, "vCredICMSSN",
					dfValor2_en.format(icmsSimples.base * (aliqIcmsAliEfe / 100.0D)));
		} else {
			XMLUtils.addContentElement(simplesComPermissaoCredito, "pCredSN",
					dfValor2_en.format(icmsSimples.aliquota));
			XMLUtils.addContentElement(simplesComPermissaoCredito, "vCredICMSSN",
					dfValor2_en.format(icmsSimples.valor));
		}

		icms.addContent(simplesComPermissaoCredito);
	}

	/**
	 * Covers CSOSN 102, 103, 300, 400 and 500 with origin and code only.
	 */
	private void addSimplesSemPermissaoCredito(Element icms, int codOperacaoSimples) throws Exception {
		Element simplesSemPermissaoCredito = new Element("ICMSSN102");
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "Orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "CSOSN", Integer.valueOf(codOperacaoSimples));
		icms.addContent(simplesSemPermissaoCredito);
	}

	/**
	 * CSOSN 201: the shared ST block followed by the credit fields, computed as in CSOSN 101.
	 */
	private void addSimplesComPermissaoSt(Element icms, int codOperacaoSimples, GeradorXmlCFe.ImpostoItem icmsSimples,
			GeradorXmlCFe.ImpostoItem simplesSt) throws Exception {
		Element simplesComPermissaoSt = new Element("ICMSSN201");
		this.addStInfo(simplesComPermissaoSt, codOperacaoSimples, simplesSt);
		if (this.paramUsaAlqEfeTsnXml) {
			double aliqIcmsAliEfe = this.getBuscaAliqIcmsAliEfe(this.rsetTGFCAB);
			XMLUtils.addContentElement(simplesComPermissaoSt, "pCredSN",
					dfValor2_en.format(BigDecimalUtil.getRoundedDouble(aliqIcmsAliEfe, 2)));
			XMLUtils.addContentElement(simplesComPermissaoSt, "vCredICMSSN",
					dfValor2_en.format(icmsSimples.base * (aliqIcmsAliEfe / 100.0D)));
		} else {
			XMLUtils.addContentElement(simplesComPermissaoSt, "pCredSN", dfValor2_en.format(icmsSimples.aliquota));
			XMLUtils.addContentElement(simplesComPermissaoSt, "vCredICMSSN", dfValor2_en.format(icmsSimples.valor));
		}

		icms.addContent(simplesComPermissaoSt);
	}

	/**
	 * CSOSN 202 and 203: the shared ST block only.
	 */
	private void addSimplesSemPermissaoSt(Element icms, int codOperacaoSimples,
			GeradorXmlCFe.ImpostoItem icmsSimplesSt) throws Exception {
		Element simplesComPermissaoSt = new Element("ICMSSN202");
		this.addStInfo(simplesComPermissaoSt, codOperacaoSimples, icmsSimplesSt);
		icms.addContent(simplesComPermissaoSt);
	}

	/**
	 * Shared ST block of CSOSN 201, 202 and 203. vICMSST may exclude FCP (see
	 * getValorSTDoItemDaNota); that value is written back into the row and then summed into the
	 * note and item totals.
	 */
	private void addStInfo(Element simplesSt, int codOperacaoSimples, GeradorXmlCFe.ImpostoItem icmsSimplesSt)
			throws Exception {
		XMLUtils.addContentElement(simplesSt, "orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesSt, "CSOSN", Integer.valueOf(codOperacaoSimples));
		XMLUtils.addContentElement(simplesSt, "modBCST", this.modeloBaseSt);
		this.addPMVAST(this.modeloBaseSt, icmsSimplesSt, simplesSt);
		double percentualReducao = icmsSimplesSt.getPercentBaseReduzida();
		if (percentualReducao > 0.0D) {
			XMLUtils.addContentElement(simplesSt, "pRedBCST", dfValor4_en.format(percentualReducao));
		}

		XMLUtils.addContentElement(simplesSt, "vBCST", dfValor2_en.format(icmsSimplesSt.baseReduzida));
		XMLUtils.addContentElement(simplesSt, "pICMSST", dfValor2_en.format(icmsSimplesSt.aliquota));
		icmsSimplesSt.valor = this.getValorSTDoItemDaNota(icmsSimplesSt);
		XMLUtils.addContentElement(simplesSt, "vICMSST", dfValor2_en.format(icmsSimplesSt.valor));
		this.addValoresStFcpInterno(simplesSt, icmsSimplesSt);
		this.totaisItens.acumBaseST += icmsSimplesSt.baseReduzida;
		this.totaisItens.acumVlrST += icmsSimplesSt.valor;
		GeradorXmlCFe.TotaisItem totaisItem = this.totaisItem;
		totaisItem.valorTotalTributos += icmsSimplesSt.valor;
	}

	/**
	 * ST retained earlier, taken from the item's anterior columns. For final consumers whose
	 * company turns NFESTANTCONSFINAL off, base, value, pST and substitute ICMS go out as zero.
	 */
	private void addSimplesAntecipado(Element icms, int codOperacaoSimples, GeradorXmlCFe.ImpostoItem icmsSimplesSt)
			throws Exception {
		Element simplesSemPermissaoCredito = new Element("ICMSSN500");
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "CSOSN", Integer.valueOf(codOperacaoSimples));
		BigDecimal vbcst;
		BigDecimal vicmsst;
		vbcst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASESUBSTITANT"));
		vicmsst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRSUBSTANT"));
		boolean usaVlrSTZeradoParaConsFinal = false;
		if ("1".equals(this.getIndConsumidorFinal())) {
			if ("N".equals(this.empresaVO.asString("EmpresaFinanceiro.NFESTANTCONSFINAL"))) {
				usaVlrSTZeradoParaConsFinal = true;
				vbcst = BigDecimal.ZERO;
				vicmsst = BigDecimal.ZERO;
			}
		}

		XMLUtils.addContentElement(simplesSemPermissaoCredito, "vBCSTRet", dfValor2_en.format(vbcst));
		if (this.versaoNFe >= 600) {
			XMLUtils.addContentElement(simplesSemPermissaoCredito, "pST",
					this.calculaPercentualpSTAnt(vicmsst, vbcst, usaVlrSTZeradoParaConsFinal));
		}

		BigDecimal vlrIcmsSubstituto = usaVlrSTZeradoParaConsFinal ? BigDecimal.ZERO
				: BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRICMSANT"));
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "vICMSSubstituto",
				dfValor2_en.format(vlrIcmsSubstituto));
		XMLUtils.addContentElement(simplesSemPermissaoCredito, "vICMSSTRet", dfValor2_en.format(vicmsst));
		this.addValoresStFcpInternoAnterior(simplesSemPermissaoCredito);
		this.addValoresIcmsEfetivo(simplesSemPermissaoCredito);
		icms.addContent(simplesSemPermissaoCredito);
	}

	/**
	 * CSOSN 900. With zero ICMS only origin and CSOSN are written. Otherwise base, reduction, rate
	 * and value follow, and the ST fields are added only when the ST aggregate has a value.
	 */
	private void addSimplesOutros(Element icms, int codOperacaoSimples, GeradorXmlCFe.ImpostoItem icmsSimples,
			GeradorXmlCFe.ImpostoItem icmsSimplesSt) throws Exception {
		Element simplesOutros = new Element("ICMSSN900");
		XMLUtils.addContentElement(simplesOutros, "orig", this.infTmpXmlNFe.origProd);
		XMLUtils.addContentElement(simplesOutros, "CSOSN", Integer.valueOf(codOperacaoSimples));
		if (icmsSimples.valor == 0.0D) {
			icms.addContent(simplesOutros);
		} else {
			XMLUtils.addContentElement(simplesOutros, "modBC", this.modeloBaseIcms);
			XMLUtils.addContentElement(simplesOutros, "vBC", dfValor2_en.format(icmsSimples.baseReduzida));
			if (icmsSimples.getPercentBaseReduzida() > 0.0D) {
				XMLUtils.addContentElement(simplesOutros, "pRedBC",
						dfValor4_en.format(icmsSimples.getPercentBaseReduzida()));
			}

			XMLUtils.addContentElement(simplesOutros, "pICMS", dfValor2_en.format(icmsSimples.aliquota));
			XMLUtils.addContentElement(simplesOutros, "vICMS", dfValor2_en.format(icmsSimples.valor));
			this.totaisItens.acumBaseIcms += icmsSimples.baseReduzida;
			this.totaisItens.acumVlrIcms += icmsSimples.valor;
			GeradorXmlCFe.TotaisItem totaisItem = this.totaisItem;
			totaisItem.valorTotalTributos += icmsSimples.valor;
			if (icmsSimplesSt.valor == 0.0D) {
				icms.addContent(simplesOutros);
			} else {
				XMLUtils.addContentElement(simplesOutros, "modBCST", this.modeloBaseSt);
				this.addPMVAST(this.modeloBaseSt, icmsSimplesSt, simplesOutros);
				if (icmsSimplesSt.getPercentBaseReduzida() > 0.0D) {
					XMLUtils.addContentElement(simplesOutros, "pRedBCST",
							dfValor4_en.format(icmsSimplesSt.getPercentBaseReduzida()));
				}

				XMLUtils.addContentElement(simplesOutros, "vBCST", dfValor2_en.format(icmsSimplesSt.baseReduzida));
				XMLUtils.addContentElement(simplesOutros, "pICMSST", dfValor2_en.format(icmsSimplesSt.aliquota));
				icmsSimplesSt.valor = this.getValorSTDoItemDaNota(icmsSimplesSt);
				XMLUtils.addContentElement(simplesOutros, "vICMSST", dfValor2_en.format(icmsSimplesSt.valor));
				this.addValoresStFcpInterno(simplesOutros, icmsSimplesSt);
				this.totaisItens.acumBaseST += icmsSimplesSt.baseReduzida;
				this.totaisItens.acumVlrST += icmsSimplesSt.valor;
				totaisItem = this.totaisItem;
				totaisItem.valorTotalTributos += icmsSimplesSt.valor;
				icms.addContent(simplesOutros);
			}

		}
	}

	/**
	 * CST groups by the item's CODTRIB. vlrDesoneracao = ICMS VLRREPRED + VLRREPREDSEMDESC + ST
	 * desoneration, e.g. 10 + 2 + 0 = 12. It is written with motDesICMS only for layout 3 with a
	 * motive and a positive amount. An unknown CST fails with CORE_E05639.
	 */
	private void addIcmsNormal(Element imposto, GeradorXmlCFe.ImpostoItem impostoIcms,
			GeradorXmlCFe.ImpostoItem impostoSt) throws SQLException, Exception {
		int codTributacao = this.iteAgrupada.getInt("CODTRIB");
		double vlrDesoneracao = impostoIcms.VLRREPRED + impostoIcms.VLRREPREDSEMDESC + impostoSt.valorDeson;
		Element icmsCst = null;
		switch (codTributacao) {
		case 0:
			icmsCst = this.addIcmsTributadoIntegral(codTributacao, impostoIcms);
			break;
		case 10:
			icmsCst = this.addIcmsTributadoComSt(codTributacao, impostoIcms, impostoSt);
			if (this.ehVersaoNFe3) {
				if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
					this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
					XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
					XMLUtils.addContentElement(icmsCst, "motDesICMS",
							Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
				}

				// ST desoneration tags also need the newer NT configuration, an ST motive and a
				// positive ST desoneration.
				if (this.utilizaNovaConfigNTV110V130) {
					if (BigDecimalUtil
							.getValueOrZero(this.iteAgrupada.getBigDecimal("CODMOTDESONERAST"))
							.compareTo(BigDecimal.ZERO) > 0) {
						if (impostoSt.valorDeson > 0.0D) {
							XMLUtils.addContentElement(icmsCst, "vICMSSTDeson",
									dfValor2_en.format(impostoSt.valorDeson));
							XMLUtils.addContentElement(icmsCst, "motDesICMSST",
									Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAST")));
						}
					}
				}
			}
			break;
		case 20:
			icmsCst = this.addIcmsComReducaoBaseCalculo(codTributacao, impostoIcms);
			if (this.ehVersaoNFe3 && this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
				this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
				XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
				XMLUtils.addContentElement(icmsCst, "motDesICMS",
						Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
			}
			break;
		case 30:
			icmsCst = this.addIcmsNaoTributadoComSt(codTributacao);
			if (this.ehVersaoNFe3 && this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
				this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
				XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
				XMLUtils.addContentElement(icmsCst, "motDesICMS",
						Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
			}
			break;
		case 40:
		case 41:
		case 60:
			// CST 40, 41 and 60 share the ICMS40 tag but keep their own CST value.
			icmsCst = this.gerarIcmsOrigemCst(codTributacao, "40");
			break;
		case 51:
			icmsCst = this.addIcmsDiferido(codTributacao, impostoIcms);
			break;
		case 70:
			icmsCst = this.addIcmsComReducaoBaseSt(codTributacao, impostoIcms, impostoSt);
			if (this.ehVersaoNFe3) {
				if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
					this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
					XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
					XMLUtils.addContentElement(icmsCst, "motDesICMS",
							Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
				}

				if (this.utilizaNovaConfigNTV110V130) {
					if (BigDecimalUtil
							.getValueOrZero(this.iteAgrupada.getBigDecimal("CODMOTDESONERAST"))
							.compareTo(BigDecimal.ZERO) > 0) {
						if (impostoSt.valorDeson > 0.0D) {
							XMLUtils.addContentElement(icmsCst, "vICMSSTDeson",
									dfValor2_en.format(impostoSt.valorDeson));
							XMLUtils.addContentElement(icmsCst, "motDesICMSST",
									Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAST")));
						}
					}
				}
			}
			break;
		case 90:
			icmsCst = this.addIcmsOutros(codTributacao, impostoIcms, impostoSt);
			if (this.ehVersaoNFe3) {
				if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && vlrDesoneracao > 0.0D) {
					this.totaisItens.acumVlrDesoneracao += vlrDesoneracao;
					XMLUtils.addContentElement(icmsCst, "vICMSDeson", dfValor2_en.format(vlrDesoneracao));
					XMLUtils.addContentElement(icmsCst, "motDesICMS",
							Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAICMS")));
				}

				if (this.utilizaNovaConfigNTV110V130) {
					if (BigDecimalUtil
							.getValueOrZero(this.iteAgrupada.getBigDecimal("CODMOTDESONERAST"))
							.compareTo(BigDecimal.ZERO) > 0) {
						if (impostoSt.valorDeson > 0.0D) {
							XMLUtils.addContentElement(icmsCst, "vICMSSTDeson",
									dfValor2_en.format(impostoSt.valorDeson));
							XMLUtils.addContentElement(icmsCst, "motDesICMSST",
									Integer.valueOf(this.iteAgrupada.getInt("CODMOTDESONERAST")));
						}
					}
				}
			}
			break;
		default:
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E05639",
					new IllegalStateException("Código de tributação desconhecido - " + codTributacao + "!"));
		}

		// The CST element is wrapped in ICMS and attached only when a parent was given.
		Element icms = new Element("ICMS");
		icms.addContent(icmsCst);
		if (imposto != null) {
			imposto.addContent(icms);
		}

	}

	/**
	 * Special ST calculation 14 for CST 60 from layout 600. TGFICM is queried only when the item
	 * has an IDALIQICMS.
	 */
	private boolean ehCalculoDecretoPe(int cst) throws Exception {
		int tipCalcstEspec = 0;
		if (this.iteAgrupada.getInt("IDALIQICMS") != 0) {
			this.queTGFICM.setNamedParameter("IDALIQ", this.iteAgrupada.getBigDecimal("IDALIQICMS"));
			ResultSet rset = null;

			try {
				rset = this.queTGFICM.executeQuery();
				if (rset.next()) {
					tipCalcstEspec = rset.getInt("TIPCALCSTESPEC");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}

		return this.versaoNFe >= 600 && cst == 60 && tipCalcstEspec == 14;
	}

	/**
	 * True only when TGFICM marks DESICMSSN 'S' together with special calculation 19.
	 */
	private boolean ehDesoneraICMSSN() throws Exception {
		boolean desICMSSN = false;
		int tipCalcstEspec = 0;
		if (this.iteAgrupada.getInt("IDALIQICMS") != 0) {
			this.queTGFICM.setNamedParameter("IDALIQ", this.iteAgrupada.getBigDecimal("IDALIQICMS"));
			ResultSet rset = null;

			try {
				rset = this.queTGFICM.executeQuery();
				if (rset.next()) {
					desICMSSN = "S".equals(rset.getString("DESICMSSN"));
					tipCalcstEspec = rset.getInt("TIPCALCSTESPEC");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}

		return desICMSSN && tipCalcstEspec == 19;
	}

	/**
	 * CST 00: ICMS00 with pICMS written by addIcms. No vBCFCP is written for this CST (see
	 * addValoresIcmsFcpInterno).
	 */
	private Element addIcmsTributadoIntegral(int cst, GeradorXmlCFe.ImpostoItem impostoIcms)
			throws SQLException, Exception {
		Element icms = this.gerarIcmsOrigemCst(cst);
		this.addIcms(icms, impostoIcms, cst);
		return icms;
	}

	/**
	 * CST 10: the ICMS part, then ST with pMVAST, an optional pRedBCST, base, rate, the value from
	 * getValorSTDoItemDaNota, and FCP ST.
	 */
	private Element addIcmsTributadoComSt(int cst, GeradorXmlCFe.ImpostoItem impostoIcms,
			GeradorXmlCFe.ImpostoItem impostoSt) throws SQLException, Exception {
		Element icms = this.gerarIcmsOrigemCst(cst);
		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		this.addIcms(icms, impostoIcms, cst);
		XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
		this.addPMVAST(this.modeloBaseSt, impostoSt, icms);
		double percAux = impostoSt.getPercentBaseReduzida();
		if (percAux > 0.0D) {
			XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));
		}

		XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
		XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));
		impostoSt.valor = this.getValorSTDoItemDaNota(impostoSt);
		XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
		this.addValoresStFcpInterno(icms, impostoSt);
		this.totaisItens.acumBaseST += impostoSt.baseReduzida;
		this.totaisItens.acumVlrST += impostoSt.valor;
		GeradorXmlCFe.TotaisItem totaisItem = this.totaisItem;
		totaisItem.valorTotalTributos += impostoSt.valor;
		return icms;
	}

	/**
	 * CST 20 always writes pRedBC, even when the reduction is 0.
	 */
	private Element addIcmsComReducaoBaseCalculo(int cst, GeradorXmlCFe.ImpostoItem impostoIcms) throws SQLException, Exception {
		Element icms = this.gerarIcmsOrigemCst(cst);
		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(impostoIcms.getPercentBaseReduzida()));
		this.addIcms(icms, impostoIcms, cst);
		return icms;
	}

    /**
     * For devolutions whose IDALIQICMS is in the conversion map, true when the first released
     * origin note was negotiated on or before the configured limit date. Without an origin note
     * the result is false.
     */
    private boolean ehPercentualDiferimentoAnteriorParaDevolucao(final BigDecimal idAliqIcms) throws Exception {
        if (ehDevolucao() && !paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes.isEmpty()
                && paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes.containsKey(StringUtils.getNullAsEmpty(idAliqIcms))) {
            ResultSet rsNotaOrig = null;
            try {
                queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
                rsNotaOrig = queryNOTAORIG.executeQuery();
                if (!rsNotaOrig.next()) {
                    return false;
                }

                return TimeUtils.compareOnlyDates(paramDataLimiteParaObterPercentualDiferimentoViaParametroEmDevolucoes, rsNotaOrig.getTimestamp("DTNEG")) >= 0;
            } finally {
                JdbcUtils.closeResultSet(rsNotaOrig);
            }
        }
        return false;
    }

    /**
     * Adiciona ao grupo ICMS tag vICMSOp, pDif e vICMSDif (valores do diferimento) caso seja existente
     *
     * EC 16% - apenas se for versao 3
     *
     * @throws Exception
     */
    private Element addIcmsDiferido(final int cst, final ImpostoItem impostoIcms) throws SQLException, Exception {
        Element icms = gerarIcmsOrigemCst(cst);

        // Rows with neither value nor rate keep only origin and CST. Otherwise vICMSOp = reduced
        // base × rate / 100, e.g. base 1000 at 18% gives 180.
        if (impostoIcms.valor != 0 || impostoIcms.aliquota != 0) {
            XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);

            double percBaseReduzida = impostoIcms.getPercentBaseReduzida();
            XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(percBaseReduzida));
            impostoIcms.valorICMSOperacao = impostoIcms.baseReduzida * impostoIcms.aliquota / 100;
            // Compared at two decimals: if the stored ICMS already reaches the operation value
            // there is no deferral, and vICMSOp is simply rounded.
            if (impostoIcms.valorICMSOperacao == 0 || BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2) <= BigDecimalUtil.getRoundedDouble(impostoIcms.valor, 2)) {
                impostoIcms.valorICMSDiferimento = 0;
                impostoIcms.percDiferimento = 0;
                impostoIcms.valorICMSOperacao = BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2);
            } else {
                impostoIcms.percDiferimento = 0;
                impostoIcms.valorIcmsDiferimentoSemArred = 0;
                // The deferral percentage is TGFICM.OUTORGA, replaced by the configured map value
                // for qualifying devolutions. Example: 180 at 33.33% gives vICMSDif 59.99, and the
                // ICMS becomes 120.01. With 100% deferral, zero ICMS and a positive VLRREPRED,
                // VLRREPRED itself becomes the deferred amount.
                if (this.iteAgrupada.getInt("IDALIQICMS") != 0) {
                    this.queTGFICM.setNamedParameter("IDALIQ", this.iteAgrupada.getBigDecimal("IDALIQICMS"));
                    ResultSet rset = null;
                    try {
                        rset = this.queTGFICM.executeQuery();
                        if (rset.next()) {
                            impostoIcms.percDiferimento = rset.getDouble("OUTORGA");
                            if (ehPercentualDiferimentoAnteriorParaDevolucao(this.iteAgrupada.getBigDecimal("IDALIQICMS"))) {
                                impostoIcms.percDiferimento = BigDecimalUtil.getValueOrZero(paramAliquotasParaConverterPercentualDiferimentoEmDevolucoes.get(StringUtils.getNullAsEmpty(this.iteAgrupada.getBigDecimal("IDALIQICMS")))).doubleValue();
                            }
                            // Diferimento de 100% com valor do ICMS zerado: o valor diferido
                            // passa a ser o VLRREPRED do imposto
                            if ((impostoIcms.percDiferimento == 100) && impostoIcms.valor == 0 && impostoIcms.VLRREPRED > 0) {
                                impostoIcms.valorICMSDiferimento = impostoIcms.VLRREPRED;
                                impostoIcms.valorIcmsDiferimentoSemArred = impostoIcms.VLRREPRED;
                            } else {
                                // Recalculando valor do ICMS OP arredondado
                                if (impostoIcms.percDiferimento == 100) {
                                    impostoIcms.valorICMSOperacao = BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2);
                                }
                                // The rounded amount goes to the XML; valorIcmsDiferimentoSemArred
                                // keeps the unrounded one.
                                impostoIcms.valorICMSDiferimento = BigDecimalUtil.getRoundedDouble(((impostoIcms.valorICMSOperacao) * impostoIcms.percDiferimento) / 100, 2);
                                impostoIcms.valorIcmsDiferimentoSemArred = (impostoIcms.valorICMSOperacao * impostoIcms.percDiferimento) / 100;
                            }

                        }
                    } finally {
                        JdbcUtils.closeResultSet(rset);
                    }
                }

                // O ICMS Diferido só existe se o valor da operação for maior
                // que o valor atual do ICMS.
                if (BigDecimal.valueOf(impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento).compareTo(BigDecimal.valueOf(impostoIcms.valor)) != 0)
                    impostoIcms.valor = impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento;
            }

            // addIcms then writes pICMS and the deferral tags from these updated fields.
            addIcms(icms, impostoIcms, cst);
        }
        return icms;
    }

    /**
     * Adiciona no grupo ICMS tags referentes a ICMS com reducao de base e ST.
     * Calcula somas para totais do XML
     *
     * @throws Exception
     */
    private Element addIcmsComReducaoBaseSt(final int cst, final ImpostoItem impostoIcms, final ImpostoItem impostoSt) throws SQLException, Exception {
        Element icms = gerarIcmsOrigemCst(cst);

        // CST 70: the ICMS part with pRedBC, then the same ST block as CST 10.
        XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);

        XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(impostoIcms.getPercentBaseReduzida()));
        addIcms(icms, impostoIcms, cst);
        XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
        addPMVAST(this.modeloBaseSt, impostoSt, icms);

        double percAux = impostoSt.getPercentBaseReduzida();
        if (percAux > 0.0) {
            XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));
        }

        XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));

        XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));

        impostoSt.valor = getValorSTDoItemDaNota(impostoSt);

        XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));

        addValoresStFcpInterno(icms, impostoSt);

        totaisItens.acumBaseST += impostoSt.baseReduzida;
        totaisItens.acumVlrST += impostoSt.valor;
        totaisItem.valorTotalTributos += impostoSt.valor;
        return icms;
    }

    /**
     * Writes pICMS and, for layout 3 with a deferral, vICMSOp, pDif and vICMSDif, then adds base
     * and value to the note and item totals. Base and value are not written as tags here. SUFRAMA
     * items contribute zero base and value to the totals, while the rate is still written.
     */
    private void addIcms(final Element icms, final ImpostoItem impostoIcms, final int cst) throws Exception {
        double baseRed = impostoIcms.baseReduzida;
        double valor = impostoIcms.valor;

        // Mesmo que os calculos aqui nao refletam a tributacao, se o item tem
        // suframa nao aplicar ICMS
        if (infTmpXmlNFe.temSuframaNoItem) {
            baseRed = 0;
            valor = 0;
        }
        XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));

        // Se tem valor diferido, informa os valores do diferimento
        if (impostoIcms.valorICMSDiferimento > 0 && ehVersaoNFe3) {
            XMLUtils.addContentElement(icms, "vICMSOp", dfValor2_en.format(impostoIcms.valorICMSOperacao));
            XMLUtils.addContentElement(icms, "pDif", dfValor4_en.format(impostoIcms.percDiferimento));
            XMLUtils.addContentElement(icms, "vICMSDif", dfValor2_en.format(impostoIcms.valorICMSDiferimento));
        }
        // This recomputation changes only the stored row's valor. The local valor summed below was
        // copied before it.
        if (paramValidIcmsComDifIcmsDif) {
            if (Math.abs(impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento) != Math.abs(impostoIcms.valor)) {
				impostoIcms.valor = impostoIcms.valorICMSOperacao - impostoIcms.valorICMSDiferimento;
			}
        }

        // When the stored value is within 0.02 of base × rate / 100 rounded to cents, the rounded
        // figure is summed instead. Example: base 100.00 at 17% gives 17.00, which replaces a
        // stored 17.01.
        double valorICMSAjustado = Double.parseDouble(dfValor2_en.format(baseRed * impostoIcms.aliquota / 100));

        double diffValorICMSAjustado = valor - valorICMSAjustado;

        if (paramValidCalcIcmsNfe && diffValorICMSAjustado <= 0.02 && diffValorICMSAjustado >= -0.02) {
			valor = valorICMSAjustado;
		}

        addValoresIcmsFcpInterno(icms, impostoIcms, cst);

        totaisItens.acumBaseIcms += baseRed;
        totaisItens.acumVlrIcms += valor;
        totaisItem.valorTotalTributos += valor;
    }

    /**
     * Adiciona no grupo ICMS tags referentes a outras tributações. Calcula
     * somas para totais do XML
     *
     * @throws Exception
     */
    private Element addIcmsOutros(final int cst, final ImpostoItem impostoIcms, final ImpostoItem impostoSt) throws SQLException, Exception {
        // CST 90: totals are accumulated before the tags are written, with zero base and value for
        // SUFRAMA items.
        Element icms = gerarIcmsOrigemCst(cst);

        XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);

        double percBaseReduzida = impostoIcms.getPercentBaseReduzida();
        double baseRed = impostoIcms.baseReduzida;
        double valor = impostoIcms.valor;

        // Mesmo que os calculos aqui nao refletam a tributacao, se o item tem
        // suframa nao aplicar ICMS
        if (infTmpXmlNFe.temSuframaNoItem) {
            baseRed = 0;
            valor = 0;
        }

        totaisItens.acumBaseIcms += baseRed;
        totaisItens.acumVlrIcms += valor;
        totaisItem.valorTotalTributos += valor;

        XMLUtils.addContentElement(icms, "vBC", dfValor2_en.format(baseRed));
        // pRedBC appears only for a positive reduction.
        if (percBaseReduzida > 0.0) {
            XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(percBaseReduzida));
        }
        XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));
        XMLUtils.addContentElement(icms, "vICMS", dfValor2_en.format(valor));

        addValoresIcmsFcpInterno(icms, impostoIcms, cst);

        // Na NFCe, as tags de ST so sao informadas quando ha valor de ICMS ST
        if (!this.ehNFCe || impostoSt.valor != 0) {
            // Reached unless the document is NFC-e with zero ST; gerarImpostoCfe sets ehNFCe to
            // true before this runs.
            XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
            addPMVAST(this.modeloBaseSt, impostoSt, icms);
            double percAux = impostoSt.getPercentBaseReduzida();
            if (percAux > 0.0) {
                XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));
            }

            XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
            XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));
            impostoSt.valor = getValorSTDoItemDaNota(impostoSt);
            XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));

            addValoresStFcpInterno(icms, impostoSt);
        }

        // ST totals are added even when the ST tags were skipped.
        totaisItens.acumBaseST += impostoSt.baseReduzida;
        totaisItens.acumVlrST += impostoSt.valor;

        totaisItem.valorTotalTributos += impostoSt.valor;

        return icms;
    }

    /**
     * Adiciona no grupo ICMS as tags de ST de um item nao tributado.
     * Calcula somas para totais do XML
     *
     * @throws Exception
     */
    private Element addIcmsNaoTributadoComSt(final int cst) throws SQLException, Exception {
        // CST 30 reads the item's ST aggregate itself. A missing aggregate becomes a zeroed row,
        // so the tags are written with zeros.
        Element icms = gerarIcmsOrigemCst(cst);

        // Obtem os dados de ICMS ST do proprio item da nota
        ImpostoItem impostoSt = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 2);

        if (impostoSt == null) {
            impostoSt = new ImpostoItem();
        }

        XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
        addPMVAST(this.modeloBaseSt, impostoSt, icms);
        double percentualReducao = impostoSt.getPercentBaseReduzida();
        if (percentualReducao > 0.0) {
			XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percentualReducao));
		}
        XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
        XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));
        impostoSt.valor = getValorSTDoItemDaNota(impostoSt);
        XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
        addValoresStFcpInterno(icms, impostoSt);

        totaisItens.acumBaseST += impostoSt.baseReduzida;
        totaisItens.acumVlrST += impostoSt.valor;

        totaisItem.valorTotalTributos += impostoSt.valor;
        return icms;
    }

    /**
     * Adiciona no grupo ICMS tag de vBCSTRet, pST, vICMSSubstituto e
     * vICMSSTRet.
     *
     * @throws Exception
     *
     */
    private Element addIcmsStDecretoPe(final int codTributacao, final ImpostoItem impostoSt) throws Exception {
        // Writes the stored ST base, rate and values for the special calculation and sends the
        // four effective-ICMS fields as zero.
        Element icms = gerarIcmsOrigemCst(codTributacao);
        XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(this.iteAgrupada.getBigDecimal("BASESUBSTIT")));
        XMLUtils.addContentElement(icms, "pST", dfValor4_en.format(impostoSt.aliquota));
        XMLUtils.addContentElement(icms, "vICMSSubstituto", dfValor2_en.format(this.iteAgrupada.getBigDecimal("VLRICMS")));
        XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(this.iteAgrupada.getBigDecimal("VLRSUBST")));

        // Zerando os campos do ICMS efetivo
        XMLUtils.addContentElement(icms, "pRedBCEfet", dfValor2_en.format(0L));
        XMLUtils.addContentElement(icms, "vBCEfet", dfValor2_en.format(0L));
        XMLUtils.addContentElement(icms, "pICMSEfet", dfValor2_en.format(0L));
        XMLUtils.addContentElement(icms, "vICMSEfet", dfValor2_en.format(0L));
        return icms;
    }

    /**
     * Adiciona no grupo ICMS tag de vBCSTRet, pST, vICMSSubstituto e
     * vICMSSTRet.
     *
     * @throws Exception
     *
     */
    private Element addIcmsCobrancaAnteriorPorSt(final int cst, final ImpostoItem impostoSt) throws Exception {
        // Anterior ST (CST 60): base and value come from the item, zeroed for final consumers when
        // the company turns NFESTANTCONSFINAL off.
        Element icms = gerarIcmsOrigemCst(cst);
        BigDecimal vbcst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASESUBSTITANT"));
        BigDecimal vicmsst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRSUBSTANT"));
        boolean usaVlrSTZeradoParaConsFinal = false;
        if ("1".equals(getIndConsumidorFinal()) && "N".equals(this.empresaVO.asString("EmpresaFinanceiro.NFESTANTCONSFINAL"))) {
            usaVlrSTZeradoParaConsFinal = true;
            vbcst = BigDecimal.ZERO;
            vicmsst = BigDecimal.ZERO;
        }

        XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(vbcst));

        // From layout 600, pST and vICMSSubstituto are added as well. Older layouts send only base
        // and retained value.
        if (versaoNFe >= 600) {
            XMLUtils.addContentElement(icms, "pST", calculaPercentualpSTAnt(vicmsst, vbcst, usaVlrSTZeradoParaConsFinal));
            BigDecimal vlrIcmsSubstituto = usaVlrSTZeradoParaConsFinal ? BigDecimal.ZERO : BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRICMSANT"));
            XMLUtils.addContentElement(icms, "vICMSSubstituto", dfValor2_en.format(vlrIcmsSubstituto));

            // With the liquid-retention parameter on CST 60, the retained value is ST minus the
            // substitute when that is not negative, e.g. 30 − 12 = 18.00.
            if (cst == 60 && vicmsst.compareTo(vlrIcmsSubstituto) >= 0 && this.paramICMSSTRETLIQ060) {
                XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(vicmsst.subtract(vlrIcmsSubstituto)));
            } else {
                XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(vicmsst));
            }
        } else {
            XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(vicmsst));
        }

        addValoresStFcpInternoAnterior(icms);

        addValoresIcmsEfetivo(icms);

        return icms;
    }

    /**
     * pST in order of precedence: zero when the final-consumer rule zeroed the values;
     * ALIQSTFCPSTANT when positive; otherwise (anterior ST + anterior ICMS) / ST base × 100 at
     * four decimals. Example: ST 12 and ICMS 6 on base 100 give 18.0000.
     */
    private String calculaPercentualpSTAnt(final BigDecimal vIcmsSTAnt, final BigDecimal vBcSTAnt, final boolean usaVlrZeradoConsFinal) {
        BigDecimal vlrIcmsAnt = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRICMSANT"));
        BigDecimal aliqStFcpStAnt = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("ALIQSTFCPSTANT"));
        BigDecimal vIcmsAndSTAnt = vIcmsSTAnt.add(vlrIcmsAnt);

        BigDecimal pST;

        if (usaVlrZeradoConsFinal) {
            pST = BigDecimal.ZERO;
        } else if (aliqStFcpStAnt.doubleValue() > 0) {
            // Se tiver ALIQSTFCPST, já utilizamos essa aliquota
            pST = aliqStFcpStAnt;
        } else if (vBcSTAnt.doubleValue() > 0) {
            // Se não tiver ALIQSTFCPST, mas a BCSUBST já vem informado, então
            // calculamos
            // Calculando o Aliquota Presumida
            BigDecimal percST = BigDecimalUtil.getRounded(vIcmsAndSTAnt.divide(vBcSTAnt, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 4);

            // Quando a aliquota encontrada no momento de emissão do
            // XML cair na seguinte regra substiuir a ALIQUOTA pela valor
            // arredondado
            if (percST.subtract(BigDecimalUtil.getRounded(percST, 0)).abs().compareTo(BigDecimalUtil.valueOf(0.2)) <= 0) {
                // Snaps to the integer when within 0.2 of it: 17.85 becomes 18, while 17.5 stays
                // 17.5000.
                percST = BigDecimalUtil.getRounded(percST, 0);
            }

            pST = percST;
        } else {
            pST = BigDecimal.ZERO;
        }

        return dfValor4_en.format(pST);
    }

    /**
     * Cria o elemento ICMS do CST informado, com as tags de origem e CST
     *
     * @throws Exception
     */
    private Element gerarIcmsOrigemCst(final int cst) throws Exception {
        return gerarIcmsOrigemCst(cst, null);
    }

    /**
     * Cria o elemento ICMS com o sufixo informado (ou o CST, se nao houver),
     * com as tags de origem e CST
     *
     * @throws Exception
     */
    private Element gerarIcmsOrigemCst(final int cst, final String cstTag) throws Exception {
        // The tag is "ICMS" plus the two-digit CST (0 gives ICMS00) or the given suffix (41 with
        // "40" gives ICMS40). Origin and CST are always the first children.
        Element icms = new Element("ICMS" + (cstTag == null ? StringUtils.stringZero(Integer.valueOf(cst), 2) : cstTag));
        String origemProduto = infTmpXmlNFe.origProd;
        XMLUtils.addContentElement(icms, "Orig", origemProduto);
        XMLUtils.addContentElement(icms, "CST", StringUtils.stringZero(Integer.valueOf(cst), 2));
        return icms;
    }

    /**
     * Fuel with interstate repasse: layout 600, CST 60, not NFC-e, distributor parameter on and
     * the product's CODANP in the configured set.
     */
    private boolean ehIcmsCombustivel(final int cst) {
        return (this.versaoNFe >= 600 && cst == 60 && !this.ehNFCe && this.paramDistribuidorCombustiveis && this.produtoVO.asInt("CODANP") > 0
                && this.paramCodAnpCombustiveisRepasseInterestadual.contains(this.produtoVO.asInt("CODANP")));
    }

	private static final String SQL_TGFIMN = "sql/GeradorXmlCFe_queTGFIMN.sql";

	private static final String ISSRETIDO_SIM = "S";

	/**
	 * Builds the ICMSST group for fuels. FCP anterior fields come before the destination base and
	 * value.
	 */
	private Element addIcmsStCombustivel() throws Exception {
		Element icms = new Element("ICMSST");

		String origemProduto = infTmpXmlNFe.origProd;

		XMLUtils.addContentElement(icms, "orig", origemProduto);
		XMLUtils.addContentElement(icms, "CST", Integer.valueOf(60));

		// Interstate operations (indicator "2" from the CFOP) use the anterior ST columns; all
		// others use the destination-UF columns.
		if ("2".equals(getIndicadorDestinoOperacao(this.iteAgrupada.getInt("CODCFO")))) {
			XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(this.iteAgrupada.getDouble("BASESUBSTITANT")));
		} else {
			XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(this.iteAgrupada.getDouble("BASESTUFDEST")));
		}

		final BigDecimal vbcst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("BASESUBSTITANT"));
		final BigDecimal vicmsst = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRSUBSTANT"));

		XMLUtils.addContentElement(icms, "pST", calculaPercentualpSTAnt(vicmsst, vbcst, false));

		final BigDecimal vlrIcmsSubstituto = BigDecimalUtil.getValueOrZero(this.iteAgrupada.getBigDecimal("VLRICMSANT"));

		XMLUtils.addContentElement(icms, "vICMSSubstituto", dfValor2_en.format(vlrIcmsSubstituto));

		// 60 - ICMS ST Retido
		if ("2".equals(getIndicadorDestinoOperacao(this.iteAgrupada.getInt("CODCFO")))) {
			XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(this.iteAgrupada.getDouble("VLRSUBSTANT")));
		} else {
			XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(this.iteAgrupada.getDouble("VLRICMSUFDEST")));
		}

		addValoresStFcpInternoAnterior(icms);

		XMLUtils.addContentElement(icms, "vBCSTDest", dfValor2_en.format(this.iteAgrupada.getDouble("BASESTUFDEST")));
		XMLUtils.addContentElement(icms, "vICMSSTDest", dfValor2_en.format(this.iteAgrupada.getDouble("VLRICMSUFDEST")));

		addValoresIcmsEfetivo(icms);

		return icms;
	}

	/**
	 * PIS is mandatory. An item without a PIS aggregate produces an empty element and stops
	 * generation with CORE_E01568.
	 */
	private void addPisTo(Element imposto) throws Exception {
		Element pis = gerarImpostoFederal("PIS");

		if (pis.getChildren().isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01568",
					new Exception(
							"Nota não possui informações sobre PIS, e esta informação é obrigatória para NFe. (Nro único ="
									+ this.rsetTGFCAB.getInt("NUNOTA") + ")"));

		}
		imposto.addContent(pis);
	}

	/**
	 * Same rule for COFINS, with error CORE_E01569.
	 */
	private void addCofinsTo(Element imposto) throws Exception {
		Element cofins = gerarImpostoFederal("COFINS");

		if (cofins.getChildren().isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01569",
					new Exception(
							"Nota não possui informações sobre COFINS, e esta informação é obrigatória para NFe. (Nro único ="
									+ this.rsetTGFCAB.getInt("NUNOTA") + ")"));

		}
		imposto.addContent(cofins);
	}

	/**
	 * Emits ISSQN only when the product's USOPROD is 'S'. Retained ISS was loaded earlier in
	 * prepararItemDaNota. A missing service list code stops generation with CORE_E01570.
	 */
	private void addIssqnProdutoTo(Element imposto, DynamicVO produtoVO) throws Exception {
		ImpostoItem tgfdin = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 4);

		boolean ehServico = "S".equals(produtoVO.asString("USOPROD"));

		if (ehServico) {
			if (!UF.DF.getSigla().equals(empresaVO.asString("Cidade.UnidadeFederativa.UF"))) {
				// Stores the product code in the Jape session whenever the company's UF is not DF.
				JapeSession.putProperty("xml.enviado.com.produto.uf.diferente.de.df",
						produtoVO.asBigDecimalOrZero("CODPROD"));
			}

			this.totaisItens.temServico = true;
			this.impostosNaoRetidos.clearImpostosPorItem();

			// The item's ISS counts as not retained unless the note retains ISS in layout 3.
			if (tgfdin != null
					&& (!ehVersaoNFe3 || ((ehVersaoNFe3) && !ISSRETIDO_SIM.equals(this.rsetTGFCAB.getString("ISSRETIDO"))))) {
				this.impostosNaoRetidos.setvIssItemAndAddTot(tgfdin.valor);
			}

			Element issqn = new Element("ISSQN");

			XMLUtils.addContentElement(issqn, "vBC", dfValor2_en.format((tgfdin == null ? 0.0 : tgfdin.baseReduzida)));
			XMLUtils.addContentElement(issqn, "vAliq", dfValor2_en.format((tgfdin == null ? 0.0 : tgfdin.aliquota)));
			XMLUtils.addContentElement(issqn, "vISSQN", dfValor2_en.format(this.impostosNaoRetidos.vIssSeq));

			// The item tax total gets both the non-retained and the retained ISS of this item.
			this.totaisItem.valorTotalTributos += this.impostosNaoRetidos.vIssSeq + this.impostosRetidos.vIssSeq;

			BigDecimal codMunFis = BigDecimal.ZERO;

			int codCid = NFeUtils.getCidadeServico(this.rsetTGFCAB.getInt("CODCID"), this.empresaVO.asInt("CODCID"),
					this.parceiroVO.asInt("CODCID"), this.tipoOperacaoVO.asString("ATUALLIVISS"),
					this.rsetTGFCAB.getString("ISSRETIDO"));

			if (codCid > 0) {
				DynamicVO cidadeVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",
						new Object[] { Integer.valueOf(codCid) });
				codMunFis = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
			}

			// Service list code precedence: the tax row's CODLST, then TGFSEM for product and
			// company, then the product's own CODLST when TGFSEM gives null or zero.
			BigDecimal codLST = null;
			if (tgfdin != null && tgfdin.codLST != null) {
				codLST = tgfdin.codLST;
			} else {
				codLST = getCodLstTGFSEM(produtoVO.asBigDecimal("CODPROD"), this.empresaVO.asBigDecimal("CODEMP"));
				if (BigDecimalUtil.getValueOrZero(codLST).intValue() == 0) {
					codLST = produtoVO.asBigDecimal("CODLST");
				}
				
			}

			XMLUtils.addContentElement(issqn, "cMunFG", codMunFis);

			if (codLST != null) {
				if (ehVersaoNFe3) {
					XMLUtils.addContentElement(issqn, "cListServ", formatListaServico(codLST));

					if (this.impostosRetidos.vIssSeq > 0) {
						XMLUtils.addContentElement(issqn, "vISSRet", dfValor2_en.format(this.impostosRetidos.vIssSeq));
					}

					// CODNATOPERISS 1 to 3 pass through, and 4, 5 and 6 become 5, 6 and 7.
					// Anything else becomes "2" when the item has no ISS at all and "1" otherwise.
					String indISS = this.tipoOperacaoVO.asString("CODNATOPERISS");

					if (!"1".equals(indISS) && !"2".equals(indISS) && !"3".equals(indISS)) {
						if ("4".equals(indISS)) {
							indISS = "5";
						} else if ("5".equals(indISS)) {
							indISS = "6";
						} else if ("6".equals(indISS)) {
							indISS = "7";
						} else {
							if ((this.impostosNaoRetidos.vIssSeq == 0) && (this.impostosRetidos.vIssSeq == 0)) {
								indISS = "2";
							} else {
								indISS = "1";
							}
						}
					}

					XMLUtils.addContentElement(issqn, "indISS", indISS);

					if (ehVersaoNFe3) {
						// cMun is the service city's code when it matches the header city or
						// either one is unknown. Otherwise it is the header city's code, when that
						// city has one.
						if ((codCid == this.rsetTGFCAB.getInt("CODCID")) || (codCid == 0)
								|| (this.rsetTGFCAB.getInt("CODCID") == 0)) {
							XMLUtils.addContentElement(issqn, "cMun", codMunFis);
						} else {
							DynamicVO cidadeVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",
									new Object[] { this.rsetTGFCAB.getBigDecimal("CODCID") });

							if (cidadeVO.asBigDecimalOrZero("CODMUNFIS").compareTo(BigDecimal.ZERO) != 0) {
								XMLUtils.addContentElement(issqn, "cMun", cidadeVO.asBigDecimal("CODMUNFIS"));
							}
						}
					}

					int indIncentivo = ("S"
							.equals(this.empresaVO.asString("EmpresaFinanceiro.INCENTFISCALISSQN")) ? 1 : 2);

					XMLUtils.addContentElement(issqn, "indIncentivo", Integer.valueOf(indIncentivo));
				} else {
					XMLUtils.addContentElement(issqn, "cListServ", codLST);
				}

				int codTribIss = this.iteAgrupada.getInt("CODTRIBISS");

				// Older layouts send cSitTrib instead: CODTRIBISS 6 or 7 gives "I", 1 gives "R",
				// anything else "N".
				if (!ehVersaoNFe3) {
					String cSitTrib = "N";

					if ((codTribIss == 6) || (codTribIss == 7)) {
						cSitTrib = "I";
					} else if (codTribIss == 1) {
						cSitTrib = "R";
					}

					XMLUtils.addContentElement(issqn, "cSitTrib", cSitTrib);
				}

				imposto.addContent(issqn);
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01570", new Exception(
						"O valor do 'Tipo de Serviço' não pode ser nulo. É necessário informá-lo no cadastro de serviço."));
			}
		}
	}

	/**
	 * Service list code from TGFSEM for product and company; null when there is no row.
	 */
	private BigDecimal getCodLstTGFSEM(BigDecimal codProd, BigDecimal codEmp) throws Exception {
		this.queTGFSEM.setNamedParameter("CODPROD", codProd);
		this.queTGFSEM.setNamedParameter("CODEMP", codEmp);

		ResultSet rset = null;

		try {
			rset = this.queTGFSEM.executeQuery();

			if (!rset.next()) {
				return null;
			}

			return rset.getBigDecimal("CODLST");
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * @param isImpPorSequencia se true, somente o ISS retido do item é obtido; caso seja falso, são obtidos os
	 *                          demais impostos retidos da nota.
	 * @throws Exception
	 */
	private void buildImpostosRetidoNota(final boolean isImpPorSequencia) throws Exception {
		// Runs only when retained taxes count in the note value for this company's UF. The query
		// is created on first use and reused afterwards. Per-item values are zeroed first, then
		// the item's ISS or the note-level federal, INSS, GILRAT and SENAR figures are recorded.
		// The totals keep growing across calls within the note.
		if (somaImpRetVlrNota()) {
			if (this.queTGFIMN == null) {
				this.queTGFIMN = new NativeSql(this.jdbc);
				this.queTGFIMN.loadSql(getClass(), SQL_TGFIMN);
				this.queTGFIMN.setReuseStatements(true);
			}

			this.queTGFIMN.setNamedParameter("NUNOTA", this.rsetTGFCAB.getInt("NUNOTA"));
			if (isImpPorSequencia) {
				this.queTGFIMN.setNamedParameter("SEQUENCIA", this.iteAgrupada.getInt("SEQUENCIA"));
			} else {
				this.queTGFIMN.setNamedParameter("SEQUENCIA", 0);
			}

			// Per-item values are cleared before the query, so an item without a row ends with
			// zeros.
			this.impostosRetidos.clearImpostosPorItem();
			ResultSet rsTGFIMN = null;

			try {
				rsTGFIMN = this.queTGFIMN.executeQuery();

				if (rsTGFIMN.next()) {
					if (isImpPorSequencia) {
						this.impostosRetidos.setvIssItemAndAddTot(rsTGFIMN.getDouble("TOTISS"));
					} else {
						this.impostosRetidos.setvPisItemAndAddTot(rsTGFIMN.getDouble("TOTPIS"));
						this.impostosRetidos.setvCofinsItemAndAddTot(rsTGFIMN.getDouble("TOTCOFINS"));
						this.impostosRetidos.setvIrfItemAndAddTot(rsTGFIMN.getDouble("TOTIRF"));
						this.impostosRetidos.setvBaseIrfItemAndAddTot(rsTGFIMN.getDouble("TOTBASEIRF"));
						this.impostosRetidos.setvCsllItemAndAddTot(rsTGFIMN.getDouble("TOTCSLL"));
						this.impostosRetidos.setvInssItemAndAddTot(rsTGFIMN.getDouble("TOTINSS"));
						this.impostosRetidos.setvBaseInssItemAndAddTot(rsTGFIMN.getDouble("TOTBASEINSS"));
						this.impostosRetidos.setvGilratItemAndAddTot(rsTGFIMN.getDouble("TOTGILRAT"));
						this.impostosRetidos.setvBaseGilratItemAndAddTot(rsTGFIMN.getDouble("TOTBASEGILRAT"));
						this.impostosRetidos.setvSenarItemAndAddTot(rsTGFIMN.getDouble("TOTSENAR"));
						this.impostosRetidos.setvBaseSenarItemAndAddTot(rsTGFIMN.getDouble("TOTBASESENAR"));
					}
				}
			} finally {
				if (rsTGFIMN != null) {
                    rsTGFIMN.close();
                }
			}
		}
	}

	/**
	 * Picks the aggregate for PIS (6), COFINS (7) or CSSL (9) and returns an empty element when it
	 * is missing. CST 1–2 give "Aliq" with the rate as a fraction; 3 gives "Qtde"; 4–9 give "NT";
	 * the listed ranges give "Outr". Any other CST fails with CORE_E01571.
	 */
	private Element gerarImpostoFederal(String nomeImposto) throws Exception {
		Element tagImposto = new Element(nomeImposto);

		ImpostoItem imposto = null;
		if ("PIS".equals(nomeImposto)) {
			imposto = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 6);
		} else if ("COFINS".equals(nomeImposto)) {
			imposto = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 7);
		} else if ("CSSL".equals(nomeImposto)) {
			imposto = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 9);
		}

		if (imposto == null) {
			return tagImposto;
		}

		// PIS and COFINS values enter the item tax total whichever group is written.
		if ((imposto.codigoImposto == 6) || (imposto.codigoImposto == 7)) {
			this.totaisItem.valorTotalTributos += imposto.valor;
		}

		switch (imposto.CST) {
		case 1:
		case 2:
			Element nomeImpAliq = new Element(nomeImposto + "Aliq");

			// new BigDecimal(double) takes the exact binary value; dividing by 100 and formatting
			// to four places turns 1.65 into "0.0165".
			BigDecimal pPisValue = new BigDecimal(imposto.aliquota);

			String pPisDividido = dfValor4_en
					.format(pPisValue.divide(BigDecimal.valueOf(100L), BigDecimalUtil.MATH_CTX));

			XMLUtils.addContentElement(nomeImpAliq, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			XMLUtils.addContentElement(nomeImpAliq, "vBC", dfValor2_en.format(imposto.baseReduzida));
			XMLUtils.addContentElement(nomeImpAliq, "p" + nomeImposto, pPisDividido);

			tagImposto.addContent(nomeImpAliq);
			break;
		case 3:
			Element nomeImpQtde = new Element(nomeImposto + "Qtde");

			XMLUtils.addContentElement(nomeImpQtde, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			XMLUtils.addContentElement(nomeImpQtde, "qBCProd", dfValor4_en.format(imposto.baseReduzida));
			XMLUtils.addContentElement(nomeImpQtde, "vAliqProd", dfValor4_en.format(imposto.aliquota));
			XMLUtils.addContentElement(nomeImpQtde, "v" + nomeImposto, dfValor2_en.format(imposto.valor));

			tagImposto.addContent(nomeImpQtde);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			Element nomeImpNT = new Element(nomeImposto + "NT");

			XMLUtils.addContentElement(nomeImpNT, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));

			tagImposto.addContent(nomeImpNT);
			break;
		default:
			if (((imposto.CST >= 49) && (imposto.CST <= 56)) || ((imposto.CST >= 60) && (imposto.CST <= 67))
					|| ((imposto.CST >= 70) && (imposto.CST <= 75)) || ((imposto.CST >= 98) && (imposto.CST <= 99))) {
				Element nomeImpOutr = new Element(nomeImposto + "Outr");

				XMLUtils.addContentElement(nomeImpOutr, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));

				// PERCVLR "V" sends a quantity base with a value per unit; any other setting sends
				// a money base with the percentage as a fraction.
				if ("V".equals(imposto.PERCVLR)) {
					XMLUtils.addContentElement(nomeImpOutr, "qBCProd", dfValor4_en.format(imposto.baseReduzida));
					XMLUtils.addContentElement(nomeImpOutr, "vAliqProd", dfValor4_en.format(imposto.aliquota));
				} else {
					BigDecimal pPisValueOutr = new BigDecimal(imposto.aliquota);

					String pPisDivididoOutr = dfValor4_en
							.format(pPisValueOutr.divide(BigDecimal.valueOf(100L), BigDecimalUtil.MATH_CTX));

					XMLUtils.addContentElement(nomeImpOutr, "vBC", dfValor2_en.format(imposto.baseReduzida));
					XMLUtils.addContentElement(nomeImpOutr, "p" + nomeImposto, pPisDivididoOutr);
				}

				tagImposto.addContent(nomeImpOutr);
				break;
			}

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01571", new Exception(String.format(
					"Código de situação tributaria(CST) para %s está incorreto no cadastro da aliquota de %s: CST = %d",
					nomeImposto, nomeImposto, Integer.valueOf(imposto.CST))));
		}

		return tagImposto;
	}

	/**
	 * Builds infAdProd from the item complements and the package text, joined by the separator.
	 * Special characters are replaced and at most 500 characters are kept. Returns null when both
	 * parts are empty.
	 */
	private Element gerarInformacoesAdicionaisProduto() throws Exception {
		final StringBuilder infoAdicional = new StringBuilder();
		final StringBuilder complementoItemBuilder = new StringBuilder();

		// With the grouped-product parameter, each merged sequence is reloaded from TGFITE and
		// swapped into iteAgrupada so that its own complements are built. The finally block
		// restores the group, so later steps see it even after a failure.
		if (this.paramImprimeInfoAdProdAgrup) {
			ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupadoOld = this.iteAgrupada;
			try {
				NativeSql nativeSql = null;
				ResultSet rs = null;
				BigDecimal nunota = this.iteAgrupada.getBigDecimal("NUNOTA");
				for (Integer sequencia : iteAgrupada.getSequenciasAgrupamento()) {
					try {
						nativeSql = new NativeSql(this.jdbc);
						nativeSql.appendSql("SELECT * FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
						nativeSql.setNamedParameter("NUNOTA", nunota);
						nativeSql.setNamedParameter("SEQUENCIA", BigDecimalUtil.valueOf(sequencia.intValue()));

						rs = nativeSql.executeQuery();

						if (rs.next()) {
							this.iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rs);
						}
						complementoItemBuilder.append(prepararComplementoDoItem());
						// Collection stops once 500 characters are gathered, the most infAdProd
						// keeps anyway.
						if (complementoItemBuilder.length() >= 500) {
							break;
						}
					} finally {
						NativeSql.releaseResources(nativeSql);
						JdbcUtils.closeResultSet(rs);
					}
				}
			} finally {
				complementoItemBuilder.substring(0, BigDecimalUtil.min(256, complementoItemBuilder.length()));
				this.iteAgrupada = iteAgrupadoOld;
			}
		} else {
			complementoItemBuilder.append(prepararComplementoDoItem());
		}

		String complementoItem = complementoItemBuilder.toString();

		if (!StringUtils.isEmpty(complementoItem)) {
			infoAdicional.append(complementoItem);
		}

		// Package text is appended after the complement, separated only when both exist.
		final String unidadesPacotes = prepararPacotes();

		if (!StringUtils.isEmpty(unidadesPacotes)) {
			if (infoAdicional.length() > 0) {
				infoAdicional.append(this.paramSEPINFORMDANFE);
			}

			infoAdicional.append(unidadesPacotes);
		}

		if (infoAdicional.length() < 1) {
			return null;
		}

		Element infoAdProd = new Element("infAdProd");
		infoAdProd.addContent(
				StringUtils.secureSubstring(ComercialNFEUtils.trocaCaracterPorEspaco(infoAdicional.toString()), 0, 500));

		return infoAdProd;
	}

	/**
	 * Tracking dates must exist and fall in the years 2000–2099; 1999, for example, is rejected
	 * with CORE_E01578. A missing date fails with CORE_E01580 from layout 600 and with CORE_E01579
	 * before it.
	 */
	private void validaData(Timestamp data, String nomeData) throws Exception {
    	if (data==null) {
    		if (versaoNFe>=600) {
    			throw SKError.registry( TSLevel.ERROR, "CORE_E01580", new Exception("Produto " +produtoVO.asBigDecimal("CODPROD")+" "
    					+ "foi informado sem a " +nomeData+". Este dado será gerado no grupo de rastreamento do XML da NF-e conforme legislação."));
    		}
    		throw SKError.registry( TSLevel.ERROR, "CORE_E01579", new Exception("Produto " +produtoVO.asBigDecimal("CODPROD")+", "
					+ "foi informado com Gênero 30 - Medicamentos, e não foi configurado o controle adicional de estoque por lote "
					+ "e informações necessárias: Lote, Data de fabricação e validade, e valor de tabela PMC. "
					+ "Estes dados serão gerados no XML da NF-e conforme legislação."));
    	}
    	
    	int ano = TimeUtils.getValueFieldTimestamp(data, Calendar.YEAR);
		if (ano>=2000 && ano <=2099) {
			return;
		}
		
		throw SKError.registry( TSLevel.ERROR, "CORE_E01578", new Exception("O ano da " + nomeData + " deve estar entre 2000 e 2099."));
		
	}

	/**
	 * Verifica se a nota é uma devolução (TIPMOV 'D' ou 'E').
	 * */
	private boolean ehDevolucao() throws Exception {
		// TIPMOV 'D' and 'E' are the two movements treated as devolution.
		boolean ehDevolucao = "D".equals(rsetTGFCAB.getString("TIPMOV")) || "E".equals(rsetTGFCAB.getString("TIPMOV")); 
		
		return ehDevolucao;
	}

	/** Retorna a data de fabricação do lote do produto ou, se não houver lote, a do estoque do item. */
	private Timestamp getDataFabricacao() throws Exception {
		// Lot date from TGFLOT for product, company, location and control. The location is the
		// item's origin location only when processing is configured, zero otherwise. Without a lot
		// row, the stock's DTFABRICACAO is used.
		ResultSet rsTGFLOT = null;
		Timestamp dataFabricacao = null;
		try {
			queTGFLOT.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			queTGFLOT.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
			queTGFLOT.setNamedParameter("CODLOCAL", paramTemBeneficiamento ? iteAgrupada.getBigDecimal("CODLOCALORIG") : BigDecimal.ZERO);
			queTGFLOT.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));
			rsTGFLOT = queTGFLOT.executeQuery();
			if (rsTGFLOT.next()) {
				dataFabricacao = rsTGFLOT.getTimestamp("DATA");
			} else {
				dataFabricacao = getDataEstoque("DTFABRICACAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFLOT);
		}
		
		return dataFabricacao;
	}

	/** Retorna a data de validade do produto. */
	private Timestamp getDataValidade() throws Exception {
		return getDataEstoque("DTVAL");
	}

	/** Retorna a data(DTFABRICACAO/DTVAL) do estoque do item. */
	private Timestamp getDataEstoque(String campoData) throws Exception {
		// Reads the requested date column from the first stock row for the item's product,
		// company, origin location and control, with null keys bound as zero. Returns null when
		// there is no row.
		ResultSet rsTGFEST = null;
		Timestamp dataValidade = null;
		try {
			queTGFEST.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODPROD")));
			queTGFEST.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODEMP")));
			queTGFEST.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("CODLOCALORIG")));
			queTGFEST.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));
			rsTGFEST = queTGFEST.executeQuery();
			if (rsTGFEST.next()) {
				dataValidade = rsTGFEST.getTimestamp(campoData);
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFEST);
		}
		return dataValidade;
	}

	/**
	 * Builds the complement text of one item by walking the configured fields. VARS fields are
	 * computed here, TGFITE fields come from the item and TGFPRO fields from the product. An
	 * unknown product property fails with CORE_E01581. Operation types with IGNORACOMPLITEM 'S'
	 * get an empty text.
	 */
	private String prepararComplementoDoItem() throws Exception {

		boolean ignoraComplItem = "S".equals(tipoOperacaoVO.asString("IGNORACOMPLITEM"));
		if (ignoraComplItem) {
			return StringUtils.EMPTY;
		}

		StringBuilder complemento = new StringBuilder(500);

		empUsaDescrComplemento = StringUtils.toBoolean(empresaVO.asString("EmpresaFinanceiro.USANOMECOMPLITEM"));

		// Fields keep the order of the company's configuration, and so does the text they produce.
		for (Element field : camposComplementoXml) {
			
			String nomeTabela = XMLUtils.getAttributeAsString(field, "tableName");
			String nomeComplemento = XMLUtils.getAttributeAsString(field, "fieldName");
			String descrComplemento = XMLUtils.getAttributeAsString(field, "fieldDescription");
			Object valorComplemento = null;
			EntityPropertyDescriptor epd = null;
			boolean isInteiro = false;
			// variáveis especiais calculadas pelo próprio gerador
			if ("VARS".equals(nomeTabela)) {
				if ("SAFRA".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoSafra());
				} else if (ehPedido(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoNumeroPedido());
				} else if ("SERIE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoSerie());
				} else if ("TOP_LAYOUTNF".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoLayoutNotaFiscal());
				} else if ("COMPOSICAO_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoComposicaoTextil());
				} else if ("SIMBOLOGIA_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoSimbologiaTextil());
				} else if ("DESCR_VOL_ALTERNATIVO_DANFE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoDescricaoUnidadeAlternativa());
				} else if (Arrays.asList("vBCUFDest", "pICMSInter", "pICMSUFDest", "pICMSInterPart", "vICMSUFDest", "vICMSUFRemet",
							 			 "vBCFCPUFDest", "pFCPUFDest", "vFCPUFDest", "vBCFCP", "pFCP", "vBCFCPST", "pFCPST",
							 			 "vFCPST", "vFCP").contains(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, complementoDifalFCP(nomeComplemento));
				} else if (isIncluirElemvTotTribCalculado || "VLR_TOT_TRIB".equalsIgnoreCase(nomeComplemento) && incluirElemVlrTotalTributos) {
					incluirInfAdVlrTotalTributosComplementoItem = true;
					appendInfoAdicional(complemento, complementoValorTotalTributosItem());
					
				}
			} else if ("TGFITE".equals(nomeTabela)) {
				// TGFITE fields are read from the current item; the property descriptor supplies
				// the type information used below.
				valorComplemento = iteAgrupada.getObject(nomeComplemento);
				epd = dwfFacade.getDAOInstance("ItemNota").getEntityPropertyDescriptorByPath(nomeComplemento);
			} else if ("TGFPRO".equals(nomeTabela)) {
				if (!produtoVO.containsProperty(nomeComplemento)) {
					StringBuilder msg = new StringBuilder();
					msg.append("O campo ").append(nomeComplemento).append(" não foi encontrado.\n");
					msg.append("Caso seja um campo adicional, verifique se foi importado corretamente\n");
					msg.append("para o MeldariaW\n");
					throw SKError.registry( TSLevel.ERROR, "CORE_E01581", new IllegalStateException(msg.toString()));
				}
				valorComplemento = produtoVO.getProperty(nomeComplemento);
				epd = dwfFacade.getDAOInstance("Produto").getEntityPropertyDescriptorByPath(nomeComplemento);
				// Character-array properties are turned into a String before formatting.
				if ((valorComplemento != null) && (valorComplemento instanceof char[])) {
					valorComplemento = new String((char[]) valorComplemento);
				}
			}
			
			// Numeric fields (type 2) whose user type is "I" are printed without decimals.
			if ((epd != null) && (epd.getField().getType() == 2)) {
				// o tipo de usuário do campo indica se é inteiro
				isInteiro = "I".equals(epd.getField().getUserType());
			}
			
			String tipoApresentacao = null;
			if ((epd != null) && (epd.getField() != null)) {
				Map userObject = (Map) epd.getField().getUserObject();
				if ((userObject != null) && (userObject.get("tipoApresentacao") != null)) {
					tipoApresentacao = userObject.get("tipoApresentacao").toString();
				}
			}
			
			// List-option fields show the option's description instead of the stored code. The
			// cast requires the value to be a String.
			if ("O".equals(tipoApresentacao) && (valorComplemento != null)) {
				FieldOption opcaoCampo = DataDictionaryUtils.getFieldOptionPorValor(nomeTabela, nomeComplemento, (String) valorComplemento);
				if (opcaoCampo != null) {
					valorComplemento = opcaoCampo.getDescription();
				}
			}
			
			if (valorComplemento != null) {
				
				if ("CODLOCALORIG".equals(nomeComplemento)) {
					appendInfoAdicional(complemento, descrComplemento, getDescricaoLocalOrigem((BigDecimal) valorComplemento));
				} else if ("CONTROLE".equals(nomeComplemento)) {
					appendInfoAdicional(complemento, complementoControleItem());
				} else if (("CODOBSPADRAO".equals(nomeComplemento)) && ("TGFITE".equals(nomeTabela))) {
					// When observations are not sent to the XML, each line of the standard
					// observation is appended with the field description.
					if (!paramENVOBSPADNFE) {
						BigDecimal codObsPadrao;
						if (valorComplemento instanceof BigDecimal) {
							codObsPadrao = (BigDecimal) valorComplemento;
						} else {
							try {
								codObsPadrao = new BigDecimal(valorComplemento.toString());
							} catch (NumberFormatException e) {
								codObsPadrao = BigDecimal.ZERO;
							}
						}
						if (codObsPadrao.compareTo(BigDecimal.ZERO) > 0) {
							DynamicVO observacaoNFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
									new Object[] { codObsPadrao });
							Iterator<String> ite = (StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO"))).iterator();
							while (ite.hasNext()) {
								appendInfoAdicional(complemento, descrComplemento, ite.next());
							}
						}
					}
				} else {
					appendInfoAdicional(complemento, descrComplemento, formataComplemento(valorComplemento, isInteiro));
				}
			}
		}
		
		return complemento.toString();
	}

	/**
	 * A zero or null location gives an empty text; otherwise its DESCRLOCAL.
	 */
	private String getDescricaoLocalOrigem(BigDecimal codigoLocal) throws Exception {
		if (codigoLocal == null || codigoLocal.intValue() == 0) {
			return "";
		}
		DynamicVO localVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", codigoLocal);
		
		return localVO.asString("DESCRLOCAL");
	}

	/**
	 * Para produtos controlados por lote, monta o texto do lote com as datas de fabricação e validade
	 * conforme configuração da empresa; nos demais casos retorna o próprio controle.
	 * */
	private String complementoControleItem() throws Exception {
		// Only lot-controlled products get "Lote: " text, with fabrication and validity dates in
		// dd/MM/yy. Each date is shown when the company flag is on and the date exists. Other
		// controls are returned as they are, including null.
		String controle = iteAgrupada.getString("CONTROLE");
		String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(empresaVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD")); 
		if (StringUtils.isEmpty(controle) || (!"L".equals(tipoControleEstoque))) {
			return controle;
		}
		
		StringBuilder controleItem = new StringBuilder(64);
		controleItem.append("Lote: ").append(controle);
		
		Timestamp dataFabricacao = getDataFabricacao();
		Boolean mostrarDtFabricacao = empresaVO.asBoolean("EmpresaFinanceiro.USADTFABLOTNFE");
		Boolean mostrarDtValidade = empresaVO.asBoolean("EmpresaFinanceiro.USADTVALLOTNFE");
		if ((dataFabricacao != null) && mostrarDtFabricacao) {
			controleItem.append(" D.Fab: ").append(ddMMyyFormat.format(dataFabricacao));
		}
		
		Timestamp dataValidade = getDataValidade();
		if (dataValidade != null && mostrarDtValidade) {
			controleItem.append(" D.Val: ").append(ddMMyyFormat.format(dataValidade));
		}
		
		return controleItem.toString();
	}

	/**
	 * Integers print as they are; other numbers get four decimals and a comma (2.5 gives
	 * "2,5000"). Strings lose CR and LF, and since the character class also holds '|', pipes are
	 * removed too ("a|b" gives "ab").
	 */
	private String formataComplemento(Object valorCampo, boolean isInteiro) {
		if (valorCampo instanceof Number) {
			if (isInteiro) {
				return valorCampo.toString();
			} else {
				return dfValor4_pt.format(valorCampo);
			}
		} else if (valorCampo instanceof String) {
			// retira as quebras de linha do texto do complemento
			return ((String) valorCampo).replaceAll("[\\r|\\n]", "");
		} else {
			return valorCampo.toString();
		}
	}

	/**
	 * "Safra: " plus the description of the first row for the product. NUNOTA was bound in
	 * gerarXmlNota.
	 */
	private String complementoSafra() throws Exception {
		String safra = "";
		
		ResultSet rsetSafra = null;

		queSafra.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		try {
			rsetSafra = queSafra.executeQuery();
			
			if (rsetSafra.next()) {
				safra = "Safra: " + rsetSafra.getString("DESCRICAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rsetSafra);
		}
		
		return safra;
	}

	/**
	 * "Ped: " plus the cached order number, or an empty text when it is missing or zero.
	 */
	private String complementoNumeroPedido() throws SQLException {
		
		String chave = String.valueOf(rsetTGFCAB.getInt("NUNOTA")) + String.valueOf(iteAgrupada.getInt("SEQUENCIA"));
		BigDecimal numeroPedido = cachePedido.get(chave);
		
		if (numeroPedido == null || numeroPedido.intValue() == 0) {
			
			return "";
			
		} else {
			
			return "Ped: " + numeroPedido;
			
		}
		
	}

	/**
	 * WMS-managed serials use their own query. Otherwise the serials of the item's sequences
	 * become "Série(s): A1,A2", using the manufacturer serial when the parameter, the product flag
	 * and TIPSERNFE 'F' all agree.
	 */
	private String complementoSerie() throws Exception {
		if (produtoVO.asBoolean("USASERIESEPWMS")) {
			return buscaSeriesWMS();
		}

		if (iteAgrupada.getSequenciasAgrupamento() == null) {
			return "";
		}

		FinderWrapper finder = new FinderWrapper("SerieProduto",
				"$IN{this.SEQUENCIA}IN$ inCollection[0] AND this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { iteAgrupada.getSequenciasAgrupamento(), rsetTGFCAB.getBigDecimal("NUNOTA") });

		Collection<DynamicVO> series = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder);
		if ((series == null) || series.isEmpty()) {
			return "";
		}

		// Room for about 25 characters per serial; the trailing comma is cut below with setLength.
		StringBuilder seriesStr = new StringBuilder(25 * series.size());
		seriesStr.append("Série(s): ");

		boolean usaNroSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
		String tipoSerieNfe = produtoVO.asString("TIPSERNFE");
		boolean produtoUsaSerieFab = produtoVO.asBoolean("USASERIEFAB");

		for (DynamicVO serieVO : series) {
			if (usaNroSerieFabricante && produtoUsaSerieFab && "F".equals(tipoSerieNfe)) {
				seriesStr.append(serieVO.asString("SERIEFAB")).append(",");
			} else {
				seriesStr.append(serieVO.asString("SERIE")).append(",");
			}
		}

		// retira a ultima vírgula
		seriesStr.setLength(seriesStr.length() - 1);

		return seriesStr.toString();
	}

	/**
	 * The prefix goes before the first serial and commas between the following ones. Empty text
	 * when there are none.
	 */
	private String buscaSeriesWMS() throws Exception {
		NativeSql queSeriesWMS = new NativeSql(jdbc);
		queSeriesWMS.loadSql(getClass(), "sql/GeradorXmlCFe_queSeriesWMS.sql");
		queSeriesWMS.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queSeriesWMS.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		queSeriesWMS.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));

		ResultSet rset = null;
		StringBuffer series = new StringBuffer();
		try {
			rset = queSeriesWMS.executeQuery();
			boolean temSerieWMS = false;
			while (rset.next()) {
				if (temSerieWMS) {
					series.append(',');
				} else {
					series.append("Série(s): ");
				}
				series.append(rset.getString(1));
				temSerieWMS = true;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return series.toString();
	}

	/**
	 * DANFE description of the item's alternative unit. Empty when the standard unit is forced or
	 * no alternative unit exists.
	 */
	private String complementoDescricaoUnidadeAlternativa() throws Exception {
		if (paramUSARUNIDPADNFE) {
			return StringUtils.EMPTY;
		}
		
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(iteAgrupada.getBigDecimal("CODPROD"),
				iteAgrupada.getString("CODVOL"), ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")), false);
		if (volAltVO != null) {
			return StringUtils.getNullAsEmpty(volAltVO.asString("DESCRDANFE"));
		}
		return StringUtils.EMPTY;
	}

	/**
	 * Under the transparency calculation the detailed text is used. Otherwise the item's tax total
	 * is shown, e.g. "Val. aprox. tributos: R$12.50", or an empty text when it is zero.
	 */
	private String complementoValorTotalTributosItem() throws Exception {
		if (isIncluirElemvTotTribCalculado) {			
			return montaTextoCargaMediaItem(); 			
		} else {
			if (totaisItem.valorTotalTributos > 0) {
				return "Val. aprox. tributos: R$" + dfValor2_en.format(totaisItem.valorTotalTributos);
			}
		}
		return StringUtils.EMPTY;
		
	}

	/**
	 * Applies only when the operation type has the AD_LAYOUTNF field. The COMPRA and
	 * TRADICAO_FUTURA layouts produce an empty text.
	 */
	private String complementoLayoutNotaFiscal() throws Exception {
		if (!tipoOperacaoVO.containsProperty("AD_LAYOUTNF")) {
			return StringUtils.EMPTY;
		}
		String layout = tipoOperacaoVO.asString("AD_LAYOUTNF");
		
		StringBuilder complemento = new StringBuilder(64);
		
		if ("COMPRA".equals(layout) || "TRADICAO_FUTURA".equals(layout)) {
		}
		else {
			String controle = iteAgrupada.getString("CONTROLE");
			
			if (!StringUtils.isEmpty(controle)) {
				complemento.append("Lote ").append(StringUtils.padr(controle.substring(7, 5), 5, " "));
			}
			
			// Análise dos itens
			ResultSet rsetAnalise = null;
			class Analise { BigDecimal resultado; String idAmostra;} 
			Map<Integer, Analise> mapAnalise = new HashMap<Integer, Analise>();
			
			try {
				queResultAnalise.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				queResultAnalise.setNamedParameter("SEQUENCIA", iteAgrupada.getBigDecimal("SEQUENCIA"));
				rsetAnalise = queResultAnalise.executeQuery();
				
				if (rsetAnalise.next()) {
					Analise analise = new Analise();
					analise.resultado = rsetAnalise.getBigDecimal("RESULTADO");
					analise.idAmostra   = rsetAnalise.getString("IDAMOSTRA");
					
					mapAnalise.put(rsetAnalise.getInt("CODCLC"), analise);
				}
			} finally {
				JdbcUtils.closeResultSet(rsetAnalise);
			}
			
			Analise germinacao = mapAnalise.get(108);
			Analise pureza = mapAnalise.get(104);
			
			if (!"CREDITO_ICMS".equals(layout)) {
				if (germinacao.resultado != null) {
					complemento.append("%Germ. ").append(StringUtils.padr(germinacao.resultado, 4, " ")).append(" ");
				}
				if (pureza.resultado != null) {
					complemento.append("%Pur. ").append(StringUtils.padr(pureza.resultado, 4, " ")).append(" ");
				}
			}
			
			// Na TOP 44 inclui o termo de conformidade da amostra
			if (tipoOperacaoVO.asInt("CODTIPOPER") == 44 && germinacao.idAmostra != null ) {
					complemento.append("Termo Conf. ").append(StringUtils.padl(germinacao.idAmostra, 9, ' ')).append(" ");
			}
		}
		
		return complemento.toString();
	}

	/**
	 * Vehicle data for transport: plate, UF code and abbreviation, and ANTT.
	 */
	private class VeiculoTransportador
	{
		String antt;
		String placa;
		String siglaUf;
		int codigoUf;
	}

    /**
     * Joins each positive component as percentage plus abbreviation, e.g. 60 "CO" and 40 "PL" give
     * "60%CO 40%PL". The trailing space is trimmed.
     */
    private String complementoComposicaoTextil() throws Exception
	{
		ResultSet rsetTGFPCO = null;
		double percentualComposicao;
		NumberFormat formatPorcentagem = new DecimalFormat("#0");
		StringBuilder composicao = new StringBuilder(64);

		try
		{
			queTGFPCO.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPCO = queTGFPCO.executeQuery();

			while (rsetTGFPCO.next())
			{
				percentualComposicao = rsetTGFPCO.getDouble("PERCCOMPOSICAO");
				if (percentualComposicao > 0)
				{
					composicao.append( formatPorcentagem.format(percentualComposicao) ).append( "%" );
					composicao.append( rsetTGFPCO.getString("SIGLACOMPOSICAO") ).append( " " );
				}

			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetTGFPCO );
		}

		return composicao
		.toString()
		.trim();
	}

    /**
     * Concatenates group code and reference for each image row, separated by spaces, with the last
     * space trimmed.
     */
    private String complementoSimbologiaTextil() throws Exception
	{
		ResultSet rsetTGFPIM = null;
		StringBuilder simbologia = new StringBuilder(64);

		try
		{
			queTGFPIM.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPIM = queTGFPIM.executeQuery();
			while (rsetTGFPIM.next())
			{
				simbologia
				.append( rsetTGFPIM.getString("CODGRUPOIMAGEM") )
				.append( rsetTGFPIM.getString("REFERENCIAGRUPO") )
				.append( " ");
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetTGFPIM );
		}

		return simbologia
		.toString()
		.trim();
	}

    /**
     * Returns "field: value" for one DIFAL or FCP field, e.g. "vFCPUFDest: 3.20", or an empty text
     * when the field does not apply or formats as "0.00". DIFAL fields need partilha. FCP fields
     * need a layout above 598 and a positive rate. ST FCP fields come from the ST aggregate.
     */
    private String complementoDifalFCP(String nomeComplemento)
	{
		// Por se tratar de um conjunto de campos que podem ser ditribuidos em mais de uma posição
		// do layout de NFe, a obtenção da informação é realizada sobre um arranjo de saídas
		// conforme o nome do campo informado como parâmetro de entrada
		// No caso de saída em branco por algum motivo, não será adicionado o conteúdo ao XML.
		String valor = "";

		ImpostoItem impostoICMS = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 1);
		if (impostoICMS != null)
		{
			if (impostoICMS.percPartDifal > 0)
			{
				if ("vBCUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.baseDifal);
				}
				else if ("pICMSInter".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.aliquotaDifal);
				}
				else if ("pICMSUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.aliqIntDest);
				}
				else if ("pICMSInterPart".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.percPartDifal);
				}
				else if ("vICMSUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.vlrDifalDest);
				}
				else if ("vICMSUFRemet".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.vlrDifalRem);
				}
				else if ("vBCFCPUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.baseFcp);
				}
				else if ("pFCPUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.percFcp);
				}
				else if ("vFCPUFDest".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoICMS.vlrFcp);
				}
			}

			// Campos do FCP interno (vBCFCP, pFCP, vFCP) apenas para versões de layout acima de 598
			if (versaoNFe > 598)
			{
				if (impostoICMS.percFCPInterno > 0)
				{
					if ("vBCFCP".equalsIgnoreCase(nomeComplemento))
					{
						valor = dfValor2_en.format(impostoICMS.baseFCPInterno);
					}
					else if ("pFCP".equalsIgnoreCase(nomeComplemento))
					{
						valor = dfValor2_en.format(impostoICMS.percFCPInterno);
					}
					else if ("vFCP".equalsIgnoreCase(nomeComplemento))
					{
						valor = dfValor2_en.format(impostoICMS.vlrFCPInterno);
					}
				}
			}
		}

        ImpostoItem impostoST = this.getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 2);
		if (impostoST != null)
		{
			if (this.versaoNFe > 598 && impostoST.percFCPInterno > 0)
			{
				if ("vBCFCPST".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoST.baseFCPInterno);
				}
				else if ("pFCPST".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoST.percFCPInterno);
				}
				else if ("vFCPST".equalsIgnoreCase(nomeComplemento))
				{
					valor = dfValor2_en.format(impostoST.vlrFCPInterno);
				}
			}
		}

		if (!"".equals(valor) && (!"0.00".equals(valor)))
		{
			valor = nomeComplemento + ": " + valor;
		}
		else
		{
			valor = "";
		}

		return valor;
	}

	/**
	 * "Número do Pedido" applies to sales and purchases; the other two names apply only to their
	 * own movement.
	 */
	private boolean ehPedido(String nomeVariavel) throws SQLException
	{
        char tipoMovimento = this.rsetTGFCAB.getString("TIPMOV").charAt(0);
		boolean ehPedido = false;

		ehPedido |= "Número do Pedido" .equals(nomeVariavel) && "V-C"        .indexOf(tipoMovimento) > -1;
		ehPedido |= "Nro. Pedido de Venda" .equals(nomeVariavel) && tipoMovimento == 'V';
		ehPedido |= "Nro. Pedido de Compra".equals(nomeVariavel) && tipoMovimento == 'C';

		return ehPedido;
	}

    /**
     * StringBuffer variant of the append rule below.
     */
    private void appendInfoAdicional(StringBuffer buf, String s)
	{
		if (StringUtils.getEmptyAsNull(s) != null)
		{
			buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
		}
	}

    /**
     * With the company flag on and a description present, the text is prefixed as "DESCRIPTION:
     * value". A null value makes concat throw NullPointerException, which is caught, and the
     * fallback then appends nothing.
     */
    private void appendInfoAdicional(StringBuilder buf, String descricao, String s)
	{
		/* Prefixa a descrição (sem caracteres especiais) quando a empresa usa descrição no complemento */
        if ((this.empUsaDescrComplemento) && (StringUtils.isNotEmpty(descricao)))
		{
			try
			{
				appendInfoAdicional(buf, NFeUtils.removeCaracteresEspeciais(descricao).concat(": ").concat(s));
			}
			catch (Exception e)
			{
				appendInfoAdicional(buf, s);
			}
		}
		else
		{
			appendInfoAdicional(buf, s);
		}
	}

	/**
	 * Skips empty text and puts the separator only between pieces: "A" then "B" gives "A | B" with
	 * the default separator.
	 */
	private void appendInfoAdicional(StringBuilder buf, String s)
	{
		if (StringUtils.getEmptyAsNull(s) != null)
		{
			buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
		}
	}

	/**
	 * Prepares the current item's scratch values. Quantity and unit value may be converted to the
	 * alternative unit and then reduced to the net value. The ISS-service flag is set, the
	 * per-item totals are recreated and the item's retained ISS is loaded. Must run before the
	 * item's prod and tax elements.
	 */
	private void prepararItemDaNota() throws Exception
	{
        this.infTmpXmlNFe.qtdNeg = this.iteAgrupada.getDouble("QTDNEG");
        this.infTmpXmlNFe.valorUnitario = this.iteAgrupada.getDouble("VLRUNIT");
        // The item's origin wins; the product's origin is used only when the item has none.
        this.infTmpXmlNFe.origProd = StringUtils.getEmptyAsNull(this.iteAgrupada.getString("ORIGPROD")) == null ? this.produtoVO.asString("ORIGPROD") : this.iteAgrupada.getString("ORIGPROD");

		String codVolITE = this.iteAgrupada.getString("CODVOL");

		// When configured, the partner's own unit code replaces the item unit in the scratch data.
		if (paramUsaCodVolParc && !StringUtils.isEmpty(iteAgrupada.getString("CODVOLPARC")))
		{
			codVolITE = iteAgrupada.getString("CODVOLPARC");
		}

		infTmpXmlNFe.codigoVolume = codVolITE;

        // Forcing the standard unit keeps the item's quantity and value and only reports the
        // product's unit.
        if (this.paramUSARUNIDPADNFE)
		{
            this.infTmpXmlNFe.codigoVolume = StringUtils.getNullAsEmpty(this.produtoVO.asString("CODVOL"));
		}
		else if (!this.iteAgrupada.getString("CODVOL").equals(this.produtoVO.asString("CODVOL")))
		{
			// When the item unit differs from the product's, quantity and unit value are converted
			// with ComercialUtils.calcularVolumeAlternativo.
			BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");
			String controle = this.iteAgrupada.getString("CONTROLE");

			BigDecimal quantidadeRenegociada = BigDecimal.valueOf( this.infTmpXmlNFe.qtdNeg);
			BigDecimal valorUnitario = BigDecimal.valueOf( this.infTmpXmlNFe.valorUnitario);
			ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(codigoProduto, this.iteAgrupada.getString("CODVOL"), controle, quantidadeRenegociada, valorUnitario);

			// If the note comes from a fiscal coupon (series CF or a coupon TOP), the converted
			// unit value is rounded to cents.
			boolean acompanhamentoCupom = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCAB C, TGFVAR V, TGFTOP T", "C.NUNOTA = V.NUNOTAORIG AND V.NUNOTA=? AND T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND (C.SERIENOTA = 'CF' OR T.CUPOMFISCAL = 'S')", new Object[] { this.iteAgrupada.getBigDecimal("NUNOTA")}))
					.intValue() > 0;

            this.infTmpXmlNFe.qtdNeg = montantesVolAlt.getQtdVolAlternativo().doubleValue();
            this.infTmpXmlNFe.valorUnitario = acompanhamentoCupom ?
                    BigDecimalUtil.getRoundedDouble(montantesVolAlt.getVlrVolAlternativo().doubleValue(), 2) : montantesVolAlt.getVlrVolAlternativo().doubleValue();
		}

        // Repasse comes from the tax aggregates, or from the item's VLRREPRED when they sum to
        // zero.
        infTmpXmlNFe.vlrRepRed = this.getTotalRedRepasseItem(this.iteAgrupada.getInt("SEQUENCIA"));
		if (infTmpXmlNFe.vlrRepRed == 0d)
		{
            infTmpXmlNFe.vlrRepRed = this.iteAgrupada.getDouble("VLRREPRED");
		}

		// Net unit value subtracts discount and repasse per unit: 25 with quantity 4, discount 8
		// and repasse 4 gives 25 − 2 − 1 = 22. With a desoneration motive the repasse stays in. A
		// zero quantity subtracts the whole amounts instead of dividing.
		if (this.temValorLiquidoItemNfe)
		{
            if (this.infTmpXmlNFe.qtdNeg == 0d)
			{
                if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0)
				{
					// Com motivo de desoneração, o repasse/redução não é abatido do valor unitário
                    this.infTmpXmlNFe.valorUnitario = this.infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC");
				}
				else
				{
                    this.infTmpXmlNFe.valorUnitario = this.infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC") - infTmpXmlNFe.vlrRepRed;
				}
			}
			else
			{
                if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0)
				{
                    this.infTmpXmlNFe.valorUnitario = this.infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC") / this.infTmpXmlNFe.qtdNeg;
				}
				else
				{
                    this.infTmpXmlNFe.valorUnitario = this.infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC") / this.infTmpXmlNFe.qtdNeg - infTmpXmlNFe.vlrRepRed / this.infTmpXmlNFe.qtdNeg;
				}
			}
		}


		this.infTmpXmlNFe.ehServicoComISS = false;

		// A service (USOPROD 'S') with CODTRIB 41 is treated as ISS when the product has no ICMS
		// or the company is in Simples Nacional. addIcmsProdutoTo then writes no ICMS.
		if ("S".equals(this.produtoVO.asString("USOPROD")))
		{
            if (this.iteAgrupada.getInt("CODTRIB") == 41)
			{
                this.infTmpXmlNFe.ehServicoComISS = !"S".equals(this.produtoVO.asString("TEMICMS")) || NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO);
			}
		}


        // A new per-item total object, so each item's approximate-tax figure starts at zero.
        this.totaisItem = new TotaisItem();

		boolean isImpPorSequencia = true;

        // Loads only the retained ISS of this sequence.
        this.buildImpostosRetidoNota(isImpPorSequencia);
	}

	/**
	 * Additional-data text from the operation type's model. It is null when CODMODDAD is 0, and
	 * the procedure's output when that option is configured. Otherwise it is the template file
	 * processed with the note's print environment and the two Simples Nacional variables. The
	 * input stream is closed in finally.
	 */
	private String prepararModeloDadosAdicionais() throws Exception
	{
		String dadosAdicionais = null;

        BigDecimal modeloDadosAdicionais = tipoOperacaoVO.asBigDecimalOrZero("CODMODDAD");

		if (modeloDadosAdicionais.intValue() != 0)
		{
			// Com o parâmetro ativo, a procedure devolve o texto já resolvido
            if (this.paramUsaProcDadosAdicionaisNFE)
			{
		    	dadosAdicionais = chamaProcDadosAdicionais(modeloDadosAdicionais);
			}
			else
			{
				// preparar enviroment e processor
				DynamicVO modeloNotaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", modeloDadosAdicionais);
				String caminhoTxt = modeloNotaVO.asString("CAMINHO");
				InputStream in = null;
				try
				{
					File arqMod = ArquivoModeloUtils.getFile(caminhoTxt);

					in = new FileInputStream(arqMod);
					TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);

					AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(this.rsetTGFCAB.getBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());
					EnvironmentProcessor enviroment = ambImp.getEnvironment();
					
					this.adicionaVariaveisModAdicional(enviroment);
				
					PrintConfigurator.configure(enviroment , modeloNotaVO.asString("TIPOIMPRESSORA"));
					
					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
					
					TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
					
					// resolver modelo e obter modelo resolvido
					dadosAdicionais = txtResult.getDocument();
				}
				finally
				{
					if (in != null)
					{
						in.close();
					}
				}
			}
		}

		return dadosAdicionais;
	}

	/**
	 * Calls STP_INFCPL_NFE(NUNOTA, CODTIPOPER, model, out text). The prepared call is cached on
	 * the connection under a class-based key, so it is prepared once per connection.
	 */
	private String chamaProcDadosAdicionais(BigDecimal modeloDadosAdicionais) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			
			Connection c = jdbc.getConnection();
			
			String cacheKey = GeradorXmlCFe.class.getName() + "@chamaProcDadosAdicionais.cachekey";
			
			CallableStatement procStm = (CallableStatement) ((ReusableConnection) c).getStatementFromCache(cacheKey);
			
			if (procStm == null)
			{
				procStm = c.prepareCall("{call STP_INFCPL_NFE(?,?,?,?)}");
				procStm.registerOutParameter(4, java.sql.Types.VARCHAR);
				((ReusableConnection) c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}			
			
			procStm.setBigDecimal(1, this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2, this.tipoOperacaoVO.asBigDecimal("CODTIPOPER"));
			procStm.setBigDecimal(3, modeloDadosAdicionais);
			
			procStm.execute();
			
			return procStm.getString(4);
		}
		finally
		{			
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void adicionaVariaveisModAdicional(EnvironmentProcessor enviroment) throws Exception
	{
		
		// Máximo da Aliquota do SIMPLES NACIONAL
		enviroment.putVariable("aliqicmssn", dfValor2_pt.format(resumoTGFDIN.maxAliqSimplesNacional));
		
		// Total do ICMS do SIMPLES NACIONAL
		enviroment.putVariable("vlricmssn", dfValor2_pt.format(resumoTGFDIN.totalIcmsSimplesNacional));
	}

	/**
	 * Calcula a quantidade de pacotes do item na unidade de desmembramento configurada
	 * e devolve a descrição "(nnnnnnPct)", ou null quando não se aplica.
	 */
	private String prepararPacotes() throws Exception
	{
		/*
		 * Caso a configuração referente ao código de unidade de desmembramento de
		 * volumes tenha sido feita, iremos calcular o volume e preparar a descrição
		 * da embalagem a ser impressa na DANFE.
		 */
        String controle = this.iteAgrupada.getString("CONTROLE");


		/*
		 * Controle vazio ou nulo é tratado como branco.
		 */
		if (StringUtils.isEmpty(controle))
		{
			controle = " ";
		}

        BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");

		DynamicVO volumeAlternativoVO = null;

		if (!StringUtils.isEmpty(paramUNIPACITEDANTE) && !paramUNIPACITEDANTE.equals(infTmpXmlNFe.codigoVolume))
		{
			volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codigoProduto, paramUNIPACITEDANTE, controle);
			if (volumeAlternativoVO == null)
			{
				return null;
			}
		}

		if (volumeAlternativoVO != null)
		{
			double quantidadeVolumeAlternativo = volumeAlternativoVO.asDouble("QUANTIDADE");
			if (quantidadeVolumeAlternativo > 0 && quantidadeVolumeAlternativo != 1d)
			{
                double quantidadeNegociada = this.iteAgrupada.getDouble("QTDNEG");
				// Se Divide
				if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA")))
				{
					quantidadeNegociada /= quantidadeVolumeAlternativo;
				}
				else
				{
					quantidadeNegociada *= quantidadeVolumeAlternativo;
				}

				quantidadeNegociada = BigDecimalUtil.getRoundedDouble(quantidadeNegociada, 9);

				this.infTmpXmlNFe.acumQtdVolAlt += quantidadeNegociada;

				String qtdFormatada = StringUtils.padl( dfValor2_pt.format(quantidadeNegociada), 6);

				return "(" + qtdFormatada.substring(Math.max(qtdFormatada.length() - 6, 0), qtdFormatada.length()) + "Pct)";
			}
		}

		return null;
	}

	/**
	 * Cria uma List de BigDecimal a partir de uma String separada por vírgulas.
	 * @param s
	 * @return
	 */
	private List buildListFromString (String s)
	{
		List result = new ArrayList();

		if (s != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(s, ",");
			while(tokenizer.hasMoreTokens())
			{
				String tok = tokenizer.nextToken().trim();
				if (tok.length() > 0)
				{
					result.add(new BigDecimal(tok));
				}				
			}
		}

		return result;
	}

    private VeiculoTransportador veiculoTransportador() throws Exception
	{
		int codVeiculo = 0;
		VeiculoTransportador veiculoTransportador = new VeiculoTransportador();

		veiculoTransportador.codigoUf = 0;
		veiculoTransportador.siglaUf = "";
		veiculoTransportador.antt = "";
		veiculoTransportador.placa = StringUtils.getNullAsEmpty(this.rsetTGFCAB.getString("PLACA")).toUpperCase().trim();

		// Caso não tenha placa definida, pega a placa e a UF do veículo.
		if (StringUtils.isEmpty(veiculoTransportador.placa))
		{
            if (this.paramConsidOCCabGerarTransp && this.rsetTGFCAB.getInt("ORDEMCARGA") != 0)
            {
                DynamicVO ordemCargaVO = this.getOrdemCarga();
                codVeiculo = ordemCargaVO.asInt("CODVEICULO");
            }

			if (codVeiculo == 0)
			{
                codVeiculo = this.rsetTGFCAB.getInt("CODVEICULO");
			}

			if (codVeiculo != 0)
			{
				DynamicVO veiculoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", BigDecimalUtil.valueOf(codVeiculo));
				veiculoTransportador.placa = StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA")).toUpperCase().trim();
				veiculoTransportador.codigoUf = veiculoVO.asInt("Cidade.UF");
				veiculoTransportador.antt = veiculoVO.asString("ANTT");
			}                                
		}
		else
		{
			if (this.rsetTGFCAB.getInt("UFVEICULO") == 0)
			{
				if (paramUsaPlacaNaCentral)
				{
					veiculoTransportador.placa = null;
					return veiculoTransportador;
				}
				else
				{
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01582", new Exception("Informe UF do veículo para a nota " + this.rsetTGFCAB.getString("NUNOTA")));
				}
			}

            veiculoTransportador.codigoUf = this.rsetTGFCAB.getInt("UFVEICULO");
            veiculoTransportador.antt = this.rsetTGFCAB.getString("ANTT");
		}

		if (veiculoTransportador.codigoUf != 0)
		{
			DynamicVO ufVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", Integer.valueOf(veiculoTransportador.codigoUf));
			if (ufVO != null)
			{
				veiculoTransportador.siglaUf = ufVO.asString("UF");
			}
		}

		return veiculoTransportador;
	}

	private DynamicVO getOrdemCarga() throws SQLException, Exception {
		DynamicVO ordemCargaVO = null;
		BigDecimal codEmpOC = this.empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODEMPOC");
		if (codEmpOC.intValue() == 0) {
			codEmpOC = this.rsetTGFCAB.getBigDecimal("CODEMP");
		}
		ordemCargaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
				new Object[] { codEmpOC, this.rsetTGFCAB.getBigDecimal("ORDEMCARGA") });

		return ordemCargaVO;
	}

	private boolean findColumnInResultSet(ResultSet rs, String columnName) {

		boolean ret = false;
		if (rs != null) {
			try {
				rs.findColumn(columnName);
				ret = true;
			} catch (SQLException ne) {
				// just return false!!!
			}
		}
		return ret;
	}

	private String formatListaServico(BigDecimal codLST) {
		String codigo = codLST.toString();
		if (codigo.length() < 4) {
			codigo = "0" + codigo;
		}
		StringBuffer result = new StringBuffer(codigo);
		result.insert(2, '.');

		return result.toString();
	}

	/**
	 * Classe interna que guarda e calcula dados de impostos por item de
	 * produto/serviço
	 */
	static class ImpostoItem {
		int sequenciaItem;
		int codigoImposto;
		int codIncidencia;
		double aliquota;
		String COMIVA;
		double IVA;
		int CST;
		String PERCVLR;
		double base;
		double baseReduzida;
		double VLRREPRED;
		double VLRREPREDSEMDESC;
		double pauta;
		double valor;
		BigDecimal codLST;
		String usoProduto;

		double valorICMSOperacao;
		double percDiferimento;
		double valorICMSDiferimento;

		// Valores para o difal
		double aliqIntDest;
		double percPartDifal;
		double vlrDifalDest;
		double vlrDifalRem;
		double aliquotaDifal;
		double percFcp;
		double vlrFcp;
		double percRedBase;
		double baseDifal;
		double baseFcp;

		// Valores FCP Interno
		double baseFCPInterno;
		double percFCPInterno;
		double vlrFCPInterno;
		double vlrRepasseDifalFcp;
		
		double percRedBaseEfetivo;
		double baseRedEfetivo;
		double aliquotaEfetivo;
		double vlrEfetivo;
		
		//valores icms diferimento antes do arredondamento de 2 casas
		double valorIcmsDiferimentoSemArred;
		double valorIcmsOperacaoSemArred;
		double aliquotaDeson;
		double valorDeson;
		BigDecimal tipCalcFcpEspec;

		double getPercentBaseReduzida() {
			if (this.percRedBase != 0) {
					return this.percRedBase;
			} else if (this.base > 0 && this.baseReduzida < this.base) {
				return 100 - BigDecimalUtil.getRoundedDouble((this.baseReduzida / this.base) * 100, 4);
			}
			return 0;
		}

		@Override
		public String toString() {
			return "[Seq: " + this.sequenciaItem + " C\u00f3d: " + this.codigoImposto + " Aliq: " + this.aliquota + " Iva: "
					+ this.IVA + " Cst: " + this.CST + " Base: " + this.base + " BaseRed: " + this.baseReduzida
					+ " Vlr:" + this.valor + "]";
		}

		public String getChaveAgrupamento() {
			return "[C\u00f3d: " + this.codigoImposto + " Aliq: " + this.aliquota + " COMIVA: " + this.COMIVA + " Iva: "
					+ this.IVA + " Cst: " + this.CST + " PERCVLR: " + this.PERCVLR + " CODINC: " + this.codIncidencia
					+ "]";
		}

		@Override
		public Object clone() {
			ImpostoItem clone = new ImpostoItem();
			clone.sequenciaItem = this.sequenciaItem;
			clone.codigoImposto = this.codigoImposto;
			clone.codIncidencia = this.codIncidencia;
			clone.aliquota = this.aliquota;
			clone.COMIVA = this.COMIVA;
			clone.IVA = this.IVA;
			clone.CST = this.CST;
			clone.PERCVLR = this.PERCVLR;
			clone.base = this.base;
			clone.baseReduzida = this.baseReduzida;
			clone.VLRREPRED = this.VLRREPRED;
			clone.VLRREPREDSEMDESC = this.VLRREPREDSEMDESC;
			clone.pauta = this.pauta;
			clone.valor = this.valor;
			clone.usoProduto = this.usoProduto;
			clone.codLST = this.codLST;

			clone.valorICMSOperacao = this.valorICMSOperacao;
			clone.percDiferimento = this.percDiferimento;
			clone.valorICMSDiferimento = this.valorICMSDiferimento;
			clone.aliqIntDest = this.aliqIntDest;
			clone.percPartDifal = this.percPartDifal;
			clone.vlrDifalDest = this.vlrDifalDest;
			clone.vlrDifalRem = this.vlrDifalRem;
			clone.aliquotaDifal = this.aliquotaDifal;
			clone.percFcp = this.percFcp;
			clone.vlrFcp = this.vlrFcp;
			clone.percRedBase = this.percRedBase;
			clone.baseDifal = this.baseDifal;
			clone.baseFcp = this.baseFcp;

			clone.baseFCPInterno = this.baseFCPInterno;
			clone.percFCPInterno = this.percFCPInterno;
			clone.vlrFCPInterno = this.vlrFCPInterno;
			clone.vlrRepasseDifalFcp = vlrRepasseDifalFcp;
			
			clone.percRedBaseEfetivo = this.percRedBaseEfetivo;
			clone.baseRedEfetivo = this.baseRedEfetivo;
			clone.aliquotaEfetivo = this.aliquotaEfetivo;
			clone.vlrEfetivo = this.vlrEfetivo;

			clone.valorIcmsDiferimentoSemArred = this.valorIcmsDiferimentoSemArred;
			clone.valorIcmsOperacaoSemArred = this.valorIcmsOperacaoSemArred;
			
			clone.aliquotaDeson =this.aliquotaDeson;
			clone.valorDeson = this.valorDeson;
			clone.tipCalcFcpEspec = this.tipCalcFcpEspec;
			return clone;
		}
	}

	/**
	 * Classe auxiliar que acumula informações relativas a totais de itens e
	 * impostos
	 */
	private static class TotaisItens {
		double produtos;
		double servicos;
		double servIssQn;
		double descontos;
		double descontosServ;
		double juros;
		double pesoBruto;
		double pesoLiquido;
		boolean temTGFIDI;
		boolean temTGFIII;
		boolean temServico;
		boolean temDifal;
		boolean temTotalServicoComTotalProduto;
		double somaValorTotalTributos; // Somatória de todos os vTotTrib total da nota
		double somaValorTotalNacTrib;
		double somaValorTotalFedNacionalTrib;
		double somaValorTotalFedImportadoTrib;
		double somaValorTotalEstTrib;
		double somaValorTotalMunTrib;
		double somaValorTotalImpTrib;
		double acumBaseIcms;
		double acumVlrIcms;
		double acumBaseST;
		double acumVlrST;
		double acumVlrDesoneracao;
		double acumVlrIpiDevol;
		double acumVlrIpi;
		double totalRepRedDesoneracao;
		double totalRepRedDesoneracaoDesc;
		double totalINSSRetido;
		double totalIcmsFcpInterno;
		double totalStFcpInterno;
		double totalStFcpInternoAnterior;
		double totalVlrDifalDestDeson;
		double totalVlrDifalRemDeson;
		double totalVlrFcpDeson;
		double totalVlrDesonICMSSN;
		double totalDescontoNegativoComRepasse;
		double vlrFrete;
		double outrosImpostos;

		void reset() {
			this.outrosImpostos = 0.0d;
			this.vlrFrete = 0.0d;
			this.somaValorTotalTributos = 0.0d;
			this.servIssQn = 0.0d;
			this.pesoLiquido = 0.0d;
			this.pesoBruto = 0.0d;
			this.juros = 0.0d;
			this.descontosServ = 0.0d;
			this.descontos = 0.0d;
			this.servicos = 0.0d;
			this.produtos = 0.0d;
			this.totalINSSRetido = 0.0d;
			this.totalRepRedDesoneracaoDesc = 0.0d;
			this.totalRepRedDesoneracao = 0.0d;
			this.acumVlrDesoneracao = 0.0d;
			this.acumVlrST = 0.0d;
			this.acumBaseST = 0.0d;
			this.acumVlrIcms = 0.0d;
			this.acumBaseIcms = 0.0d;
			this.somaValorTotalImpTrib = 0.0d;
			this.somaValorTotalMunTrib = 0.0d;
			this.somaValorTotalEstTrib = 0.0d;
			this.somaValorTotalFedImportadoTrib = 0.0d;
			this.somaValorTotalFedNacionalTrib = 0.0d;
			this.somaValorTotalNacTrib = 0.0d;
			this.totalStFcpInternoAnterior = 0.0d;
			this.totalStFcpInterno = 0.0d;
			this.totalIcmsFcpInterno = 0.0d;
			this.acumVlrIpi = 0.0d;
			this.acumVlrIpiDevol = 0.0d;
			this.totalVlrDesonICMSSN = 0.0d;
			this.totalDescontoNegativoComRepasse = 0.0d;

			this.totalVlrFcpDeson = 0.0d;
			this.totalVlrDifalRemDeson = 0.0d;
			this.totalVlrDifalDestDeson = 0.0d;

			this.temTGFIDI = false;
			this.temTGFIII = false;
			this.temServico = false;
			this.temDifal = false;
			this.temTotalServicoComTotalProduto = false;
		}
	}

	public Element gerarEmitenteDPEC(BigDecimal codigo) throws Exception {
		DynamicVO empresaVO = ((DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codigo));

		Element ideDec = new Element("ideDec");
		XMLUtils.addContentElement(ideDec, "cUF", empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ideDec, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFE"));
		XMLUtils.addContentElement(ideDec, "verProc", this.paramVersaoSistema);
		XMLUtils.addContentElement(ideDec, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(ideDec, "IE", NFeUtils
				.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		return ideDec;
	}

	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC,
			Empresa empresa) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, null, null);
	}

	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC,
			Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, dhEmiss, modeloDocumento, null);
	}

	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC,
			Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, dhEmiss, modeloDocumento, fusoEmissEpec, null);
	}

	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC,
			Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec, Element xmlNFe) throws Exception {
		Element resNFe = new Element(elementoName);

		if (ehDPEC) {
			XMLUtils.addContentElement(resNFe, "chNFe", chaveNFe.getChave());
		}

		DynamicVO empresaNegociacaoVO = null;
		try {
			carregaNota(numeroUnico);

			if (destinatarioEhEmpresa()) {
				empresaNegociacaoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
						rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));
				if (ehDPEC) {
					XMLUtils.addContentElement(resNFe, "CNPJ", empresaNegociacaoVO.asString("CGC"));
					XMLUtils.addContentElement(resNFe, "UF",
							empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF"));
				} else {
					resNFe = gerarXmlEpec(numeroUnico, chaveNFe, empresa, empresaNegociacaoVO, dhEmiss, modeloDocumento, fusoEmissEpec, xmlNFe);
				}
			} else if (ehDPEC) {
				String tagCpfCnpj = "F".equals(this.parceiroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
				String cpfCnpf = ehParceiroBrasileiro(this.parceiroVO) ? this.parceiroVO.asString("CGC_CPF") : null;

				XMLUtils.addContentElement(resNFe, tagCpfCnpj, cpfCnpf);
				XMLUtils.addContentElement(resNFe, "UF", this.parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			} else {
				resNFe = gerarXmlEpec(numeroUnico, chaveNFe, empresa, null, dhEmiss, modeloDocumento, fusoEmissEpec, xmlNFe);
			}

			if (ehDPEC) {
				XMLUtils.addContentElement(resNFe, "vNF", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRNOTA")));
				XMLUtils.addContentElement(resNFe, "vICMS", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRICMS")));
				XMLUtils.addContentElement(resNFe, "vST", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRSUBST")));
			}

		} finally {
			JdbcUtils.closeResultSet(this.rsetTGFCAB);
		}

		return resNFe;
	}

	/**
	 * Monta o XML do pedido de autorização em modo de Contingência EPEC
	 */
	private Element gerarXmlEpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, Empresa empresa,  DynamicVO empresaNegociacaoVO, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec, Element xmlNFe) throws Exception {
		BigDecimal seqEvento = BigDecimal.ONE;
		boolean ehEpecNfceSP = modeloDocumento != null && modeloDocumento.codigo == 65 && "SP".equals(empresa.uf);
		Element eventoElem = new Element("evento");
		eventoElem.setAttribute("versao", "1.00");

		Element infEventoElem = new Element("infEvento");
		eventoElem.addContent(infEventoElem);

		String codEvento = "110140";
		StringBuilder idBuf = new StringBuilder();
		idBuf.append("ID").append(codEvento).append(chaveNFe.getChave()).append(StringUtils.stringZero(seqEvento, 2));
		infEventoElem.setAttribute("Id", idBuf.toString());

		if (ehEpecNfceSP) {
			XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
		} else {
			XMLUtils.addContentElement(infEventoElem, "cOrgao", "91");
		}
		XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);

		if (StringUtils.getNullAsEmpty(empresa.cgc).trim().length() == 11) {
			XMLUtils.addContentElement(infEventoElem, "CPF", empresa.cgc);
		} else {
			XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
		}

		XMLUtils.addContentElement(infEventoElem, "chNFe", chaveNFe.getChave());

		Timestamp dhEvento = dhEmiss != null ? dhEmiss : new Timestamp(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
		String fusoEvento = (dhEmiss != null && fusoEmissEpec != null) ? fusoEmissEpec : NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);

		SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String data = formatDhEventoFormat.format(dhEvento) + fusoEvento;
		XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

		XMLUtils.addContentElement(infEventoElem, "tpEvento", codEvento);

		XMLUtils.addContentElement(infEventoElem, "nSeqEvento", "1");

		XMLUtils.addContentElement(infEventoElem, "verEvento", "1.00");

		Element detEventoElem = new Element("detEvento");
		detEventoElem.setAttribute("versao", "1.00");
		XMLUtils.addContentElement(detEventoElem, "descEvento", "EPEC");
		XMLUtils.addContentElement(detEventoElem, "cOrgaoAutor", empresa.ufIbge);
		XMLUtils.addContentElement(detEventoElem, "tpAutor", "1");

		String versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
		if(versionId == null) {
			versionId = "1.0";
		}
		
		versionId = ComercialNFEUtils.modificaStrVersao(versionId);
		XMLUtils.addContentElement(detEventoElem, "verAplic", versionId);
		
		XMLUtils.addContentElement(detEventoElem, "dhEmi", data);

		XMLUtils.addContentElement(detEventoElem, "tpNF", "E".equals(tipoOperacaoVO.asString("ATUALLIVFIS")) ? "0" : "1");

		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
		DynamicVO empresaVO = (DynamicVO) cabVO.getProperty("Empresa");

		XMLUtils.addContentElement(detEventoElem, "IE", empresaVO.asString("INSCESTAD"));

		/* Elemento <dest> */
		Element det = new Element("dest");
		if (empresaNegociacaoVO != null) {			
			XMLUtils.addContentElement(det, "UF", empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(det, "CNPJ", empresaNegociacaoVO.asString("CGC"));
			if (!ehEpecNfceSP && StringUtils.getEmptyAsNull(empresaNegociacaoVO.asString("INSCESTAD")) != null) {
				XMLUtils.addContentElement(det, "IE", empresaNegociacaoVO.asString("INSCESTAD"));
			}
		}else {
			XMLUtils.addContentElement(det, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			if (ehParceiroPadraoNFCe()) {
			    DadosAdquirenteNFCe adquirente = getDadosAdquirenteNFCe();
	            if (adquirente == null || StringUtils.isEmpty(adquirente.tagCgc) || StringUtils.isEmpty(adquirente.cpfCnpj)) {
	            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01583", new Exception("O CPF/CNPJ Adquirente não foi informado."));
	            }
				XMLUtils.addContentElement(det, adquirente.tagCgc, adquirente.cpfCnpj);
			} else {
				String tagCpfCnpj = "F".equals(parceiroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
				String cpfCnpf = ehParceiroBrasileiro(parceiroVO) ? parceiroVO.asString("CGC_CPF") : null;
				XMLUtils.addContentElement(det, tagCpfCnpj, cpfCnpf);
			}
			if (!ehEpecNfceSP) {
				String inscricaoEst = StringUtils.getEmptyAsNull(parceiroVO.asString("IDENTINSCESTAD"));
				if (inscricaoEst != null && !"ISENTO".equalsIgnoreCase(inscricaoEst)) {
                    boolean pessoaFisicaNaoContribuinte = "F".equals(parceiroVO.asString("TIPPESSOA")) && "C".equals(parceiroVO.asString("CLASSIFICMS"));
                    if (!pessoaFisicaNaoContribuinte) {
                    	XMLUtils.addContentElement(det, "IE", inscricaoEst);
                    }
				}
			}
		}
		detEventoElem.addContent(det);

		BigDecimal valorIcms = BigDecimal.ZERO;
		BigDecimal valorIcmsST = BigDecimal.ZERO;
		if (paramUsaInfImpXmlNFeParaEpec) {
			valorIcms = getIcmsToXmlNFe(xmlNFe);
			valorIcmsST = getIcmsSTToXmlNFe(xmlNFe);
		} else {
			valorIcms = BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRICMS")).subtract(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRREPREDTOT")));
			valorIcmsST = BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRSUBST")).subtract(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRSTFCPINT")));
		}

		BigDecimal valorTotalNota = getValorTotalRetidosParaEpec().add(rsetTGFCAB.getBigDecimal("VLRNOTA"));
        if (ehEpecNfceSP) {
        	XMLUtils.addContentElement(detEventoElem, "vNF", dfValor2_en.format(valorTotalNota));
            XMLUtils.addContentElement(detEventoElem, "vICMS", dfValor2_en.format(valorIcms));
        } else {
        	XMLUtils.addContentElement(det, "vNF", dfValor2_en.format(valorTotalNota));
            XMLUtils.addContentElement(det, "vICMS", dfValor2_en.format(valorIcms));
            XMLUtils.addContentElement(det, "vST", dfValor2_en.format(valorIcmsST));
        }
		infEventoElem.addContent(detEventoElem);

		return eventoElem;
	}

	private BigDecimal getIcmsToXmlNFe(Element xmlNFe) throws SQLException {
		try {
			Element infNFeElement = SimpleXPath.selectSingleNode(xmlNFe, ".//infNFe");
			Element totalElement = SimpleXPath.selectSingleNode(infNFeElement, ".//total");
			Element icmsTotElement = SimpleXPath.selectSingleNode(totalElement, ".//ICMSTot");
			return new BigDecimal(SimpleXPath.getNodeText(icmsTotElement, "vICMS"));
		} catch (Exception e) {
			return BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRICMS")).subtract(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRREPREDTOT")));
		}
	}

	private BigDecimal getIcmsSTToXmlNFe(Element xmlNFe) throws SQLException {
		try {
			Element infNFeElement = SimpleXPath.selectSingleNode(xmlNFe, ".//infNFe");
			Element totalElement = SimpleXPath.selectSingleNode(infNFeElement, ".//total");
			Element icmsTotElement = SimpleXPath.selectSingleNode(totalElement, ".//ICMSTot");
			return new BigDecimal(SimpleXPath.getNodeText(icmsTotElement, "vST"));
		} catch (Exception e) {
			return BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRSUBST")).subtract(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRSTFCPINT")));
		}
	}

	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		return buildDataHoraTimeZone(dt,null);
	}

	private String buildDataHoraTimeZone(Timestamp dt, Timestamp hora) throws Exception {
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
		Timestamp hr = null;

		if(hora == null){
			hr = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));
		}else{
			hr = NfeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
			Timestamp horaAtual = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));

			if(horaAtual.getTime() > hr.getTime()){
				hr = horaAtual;
			}
		}
		
		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());
		
		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));

		return yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis())) + NfeTimeZone.getInstance().getTimeZoneByUf(uf);
	}

	private void addIndicadorIEDestinatario(Element dest, boolean estrangeiro, String inscricaoEstadual) throws Exception {
	    if (ehVersaoNFe3) {
	        String indIEDest = "1";
	        if (estrangeiro || ehNFCe || "C".equals(ImpostosHelpper.getClassifICMSEmp(empresaVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO))) {
	            indIEDest = "9";
	        } else if (StringUtils.isEmpty(inscricaoEstadual) || inscricaoEstadual.toUpperCase().indexOf("ISENTO") > -1) {
                indIEDest = "2";
	        }
	        XMLUtils.addContentElement(dest, "indIEDest", indIEDest);
	        if ("1".equals(indIEDest)) {
                XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
	        } else if ("9".equals(indIEDest) && StringUtils.isNotEmpty(inscricaoEstadual) && inscricaoEstadual.toUpperCase().indexOf("ISENTO") == -1 && !estrangeiro && !ehNFCe) {
                XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
	        }
	    } else {
	        XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
	    }
	}

	private String getIndicadorDestinoOperacao(int cfop) throws Exception {
		if (((cfop >= 1000) && (cfop <= 1999)) || ((cfop >= 5000) && (cfop <= 5999))) {
			return "1";
		}

		if (((cfop >= 2000) && (cfop <= 2999)) || ((cfop >= 6000) && (cfop <= 6999))) {
			return "2";
		}

		if (((cfop >= 3000) && (cfop <= 3999)) || ((cfop >= 7000) && (cfop <= 7999))) {
			return "3";
		}

		return null;
	}

	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		String[] nats = this.paramNATTITNAONOT.split(",");
		for (String nat : nats) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception e) {
				// numero invalido, ignora...
			}
		}
		return result;
	}

	/**
	 * vide indicador consumidor final da documentação do XML da NFe
	 */
	private String getIndConsumidorFinal() throws Exception {
		String result = "";
        if (ehVersaoNFe3) {
            result = ehNFCe || Arrays.asList("C","X").contains(ImpostosHelpper.getClassifICMSEmp(empresaVO.asBigDecimal("CODEMP"), this.tipoOperacaoVO, this.parceiroVO)) ?
                     "1" : "0";
        }
		return result;
	}

    private void addAutXML(Element infNfe) throws Exception {
        List<String> cgcList = new ArrayList<>();
        int contador = 0;
        String cnpjDestinatario = StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).trim();
        if (existeParceiroAutorizadoAoAcessoXMLNFe()) {
            contador = montarAutXMLDeParceiroAutorizado(infNfe, cnpjDestinatario, cgcList);
        } else {
            Element autXML = null;
            String tagCpfCnpj = "CPF";
            String valCpfCnpj = "";
            if (empresaVO.asBoolean("EmpresaFinanceiro.ENVRESPCONTNFE")) {
                if (empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODPARCCTB").doubleValue() != 0 && StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF"))) {
                    valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF");
                    if (!"F".equals(empresaVO.asString("EmpresaFinanceiro.Parceiro.TIPPESSOA"))) {
                        tagCpfCnpj = "CNPJ";
                    }
                } else if (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR"))) {
                    valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR");
                }
                if (StringUtils.isNotEmpty(valCpfCnpj) && !cnpjDestinatario.equals(valCpfCnpj) && !cgcList.contains(valCpfCnpj)) {
                    autXML = new Element("autXML");
                    XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
                    infNfe.addContent(autXML);
                    contador++;
                }
            }
            try {
                JapeWrapper autorizadosDAO = JapeFactory.dao("AutorizacaoXmlNFe");
                JapeWrapper parceirosDAO = JapeFactory.dao("Parceiro");
                Collection<DynamicVO> autorizadosVOs = autorizadosDAO.find("NUNOTA = " + rsetTGFCAB.getBigDecimal("NUNOTA"));
                for (DynamicVO autorizacaoVO : autorizadosVOs) {
                    if (contador >= 10) {
                        break;
                    }
                    if (parceiroVO.asBigDecimal("CODPARC").compareTo(autorizacaoVO.asBigDecimal("CODPARC")) != 0) {
                        DynamicVO parceiroAutorizadoVO = parceirosDAO.findOne("CODPARC = " + autorizacaoVO.asBigDecimal("CODPARC"));
                        valCpfCnpj = parceiroAutorizadoVO.asString("CGC_CPF");
                        tagCpfCnpj = "F".equals(parceiroAutorizadoVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
                        if (StringUtils.isNotEmpty(valCpfCnpj) && !cnpjDestinatario.equals(valCpfCnpj) && !cgcList.contains(valCpfCnpj)) {
                            autXML = new Element("autXML");
                            XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
                            infNfe.addContent(autXML);
                            contador++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (contador < 10) {
            addAutorizadosXMLParceiro(10 - contador, infNfe, cgcList);
        }
    }

	private void addAutorizadosXMLParceiro(int qtdLoop, Element infNfe, List<String> cgcList) throws Exception {
		NativeSql queGetAutXmlParc = null;
		ResultSet rsGetAutXmlParc = null;
		try {
			queGetAutXmlParc = new NativeSql(jdbc, this.getClass(), "sql/GeradorXmlCFe_queParceiroAutXmlNFe.sql");
			queGetAutXmlParc.setNamedParameter("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
			rsGetAutXmlParc = queGetAutXmlParc.executeQuery();
			while (qtdLoop > 0 && rsGetAutXmlParc.next()) {
				String cpfCnpj = StringUtils.trim(rsGetAutXmlParc.getString("CGC"));
				String tagCpfCnpj = cpfCnpj.length() > 11 ? "CNPJ" : "CPF";

				if (!cgcList.contains(cpfCnpj)) {
					Element autXML = new Element("autXML");
					XMLUtils.addContentElement(autXML, tagCpfCnpj, cpfCnpj);
					infNfe.addContent(autXML);
					qtdLoop--;
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsGetAutXmlParc);
			NativeSql.releaseResources(queGetAutXmlParc);
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private String resolveInscricaoEstadual(boolean fisica) throws Exception {
		String inscricaoEstadual = null;

		// Para as TOPs do parâmetro usar a IE da empresa
		if(paramTOPNFEINTEGR.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER"))){
			inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"),
					NFeUtils.InscricaoEstadual.DESTINATARIO);
		} else {
			String classifIcms = NFeUtils.getClassificacaoICMS(parceiroVO.asString("CLASSIFICMS"),
					tipoOperacaoVO.asString("CLASSIFICMS"));

			if (fisica && "C-I-X".indexOf(classifIcms) > -1) {
				inscricaoEstadual = "";
			} else {
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
						NFeUtils.InscricaoEstadual.DESTINATARIO);
			}
		}

		return inscricaoEstadual;
	}

	private boolean temLeiTrasparencia() throws Exception {
		boolean result = false;

		String tipoAplicLeiTranspNaTop = tipoOperacaoVO.asString("APLICLEITRANSP");

		if("V".equals(rsetTGFCAB.getString("TIPMOV")) && !"N".equals(tipoAplicLeiTranspNaTop)){
			if("P".equals(tipoAplicLeiTranspNaTop)){
				result = "S".equals(parceiroVO.asString("APLICLEITRANSP")) ||
						"C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS")) > -1;
			} else {
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}

		return result;
	}

	private void addCargaMediaTributaria(Element imposto, DynamicVO produtoVO) throws Exception {
		DynamicVO empProdImpVO = null;
		DynamicVO grupoProdIcmsEmpVO = null;
		DynamicVO grupoProdVO = null;

		double valorTotalNacTrib = 0;
		double valorTotalFedTrib = 0;
		double valorTotalEstTrib = 0;
		double valorTotalMunTrib = 0;
		double valorTotalImpTrib = 0;
		double percValorNacTrib = 0;
		double percValorFedTrib = 0;
		double percValorEstTrib = 0;
		double percValorMunTrib = 0;
		double percValorImpTrib = 0;

		boolean produtoOrigemNacional = false;
		boolean calcularSeparado = false;

		if(temLeiTrasparencia()){
			grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");

			try {
				empProdImpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
						new Object[]{empresaVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD")});
			} catch (FinderException e) {
				// Ignorar -> registro não existe
			}

			try {
				grupoProdIcmsEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa",
						new Object[]{empresaVO.asBigDecimal("CODEMP"), grupoProdVO.asBigDecimal("CODGRUPOPROD")});
			} catch (FinderException e) {
				// Ignorar -> registro não existe
			}

			produtoOrigemNacional = StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD")) == null
					|| "0-3-4-5-8".indexOf(produtoVO.asString("ORIGPROD")) > -1;

			if(produtoOrigemNacional){
				if(!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null && empProdImpVO.asDouble("PERCCMTNAC") > 0){
					// Empresa produto/imposto
					percValorNacTrib = empProdImpVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				} else if(produtoVO.asDouble("PERCCMTNAC") > 0){
					// Produto
					percValorNacTrib = produtoVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				} else if(grupoProdIcmsEmpVO!=null && grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0){
					// Grupo produto/icms empresa
					percValorNacTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				} else if(grupoProdVO.asDouble("PERCCMTNAC") > 0){
					// Grupo produto
					percValorNacTrib = grupoProdVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}

				if(percValorNacTrib == 0){
					calcularSeparado = true;
				}
			}else{
				if(!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null && empProdImpVO.asDouble("PERCCMTIMP") > 0){
					// Empresa produto/imposto
					percValorImpTrib = empProdImpVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				} else if(produtoVO.asDouble("PERCCMTIMP") > 0){
					// Produto
					percValorImpTrib = produtoVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				} else if(grupoProdIcmsEmpVO!=null && grupoProdIcmsEmpVO.asDouble("PERCCMTIMP") > 0){
					// Grupo produto/icms empresa
					percValorImpTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				} else if(grupoProdVO.asDouble("PERCCMTIMP") > 0){
					// Grupo produto
					percValorImpTrib = grupoProdVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}

				if(percValorImpTrib == 0){
					calcularSeparado = true;
				}
			}

			if(calcularSeparado){
				if(!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null &&
						(empProdImpVO.asDouble("PERCCMTFED") > 0 || empProdImpVO.asDouble("PERCCMTEST") > 0)){
					// Empresa produto/imposto
					percValorFedTrib = empProdImpVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);
					percValorEstTrib = empProdImpVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
				} else if(produtoVO.asDouble("PERCCMTFED") > 0 ||
						produtoVO.asDouble("PERCCMTEST") > 0 || produtoVO.asDouble("PERCCMTMUN") > 0){
					// Produto
					percValorFedTrib = produtoVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);
					percValorEstTrib = produtoVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
					percValorMunTrib = produtoVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				} else if(grupoProdIcmsEmpVO!=null &&
						(grupoProdIcmsEmpVO.asDouble("PERCCMTFED") > 0 ||
								grupoProdIcmsEmpVO.asDouble("PERCCMTEST") > 0 ||
								grupoProdIcmsEmpVO.asDouble("PERCCMTMUN") > 0)){
					// Grupo produto/icms empresa
					percValorFedTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);
					percValorEstTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
					percValorMunTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				} else if(grupoProdVO.asDouble("PERCCMTFED") > 0 ||
						grupoProdVO.asDouble("PERCCMTEST") > 0 || grupoProdVO.asDouble("PERCCMTMUN") > 0){
					// Grupo produto
					percValorFedTrib = grupoProdVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);
					percValorEstTrib = grupoProdVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
					percValorMunTrib = grupoProdVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				}
			}

			// Marca que o total de tributos foi calculado com base na Lei da Transparência
			isIncluirElemvTotTribCalculado = true;

			if(valorTotalNacTrib > 0 || valorTotalFedTrib > 0 || valorTotalEstTrib > 0 ||
					valorTotalMunTrib > 0 || valorTotalImpTrib > 0){
				Element vTotTribElem = new Element("vItem12741");

				if(valorTotalNacTrib > 0){
					totaisItem.valorTotalNacTrib = BigDecimalUtil.getRoundedDouble(valorTotalNacTrib, 2);
					totaisItem.percValorNacTrib = percValorNacTrib;
					vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalNacTrib));

					totaisItens.somaValorTotalNacTrib += totaisItem.valorTotalNacTrib;
					totaisItens.somaValorTotalTributos += totaisItem.valorTotalNacTrib;
				} else if(valorTotalImpTrib > 0){
					totaisItem.valorTotalImpTrib = BigDecimalUtil.getRoundedDouble(valorTotalImpTrib, 2);
					totaisItem.percValorImpTrib = percValorImpTrib;
					vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalImpTrib));

					totaisItens.somaValorTotalImpTrib += totaisItem.valorTotalImpTrib;
					totaisItens.somaValorTotalTributos += totaisItem.valorTotalImpTrib;
				} else {
					if(produtoOrigemNacional){
						totaisItem.valorTotalFedNacionalTrib = BigDecimalUtil.getRoundedDouble(valorTotalFedTrib, 2);
						totaisItem.percValorFedNacionalTrib = percValorFedTrib;

						totaisItens.somaValorTotalFedNacionalTrib += totaisItem.valorTotalFedNacionalTrib;
					} else {
						totaisItem.valorTotalFedImportadoTrib = BigDecimalUtil.getRoundedDouble(valorTotalFedTrib, 2);
						totaisItem.percValorFedImportadoTrib = percValorFedTrib;

						totaisItens.somaValorTotalFedImportadoTrib += totaisItem.valorTotalFedImportadoTrib;
					}

					totaisItem.valorTotalEstTrib = BigDecimalUtil.getRoundedDouble(valorTotalEstTrib, 2);
					totaisItem.percValorEstTrib = percValorEstTrib;
					
					totaisItens.somaValorTotalEstTrib += totaisItem.valorTotalEstTrib;
					
					totaisItem.valorTotalMunTrib = BigDecimalUtil.getRoundedDouble(valorTotalMunTrib, 2);
					totaisItem.percValorMunTrib = percValorMunTrib;
					
					totaisItens.somaValorTotalMunTrib += totaisItem.valorTotalMunTrib;

					double somaCargasMedias = (
							totaisItem.valorTotalFedNacionalTrib
							+ totaisItem.valorTotalFedImportadoTrib
							+ totaisItem.valorTotalEstTrib
							+ totaisItem.valorTotalMunTrib);

					vTotTribElem.setText(dfValor2_en.format(somaCargasMedias));

					totaisItens.somaValorTotalTributos += somaCargasMedias;
				}

				imposto.addContent(0, vTotTribElem);
			}
		}
	}

	private String montaTextoCargaMediaItem() throws Exception {
		StringBuffer buf = new StringBuffer();

		if (totaisItem.valorTotalNacTrib > 0){
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorNacTrib) + "% Nac) ");
		} else if (totaisItem.valorTotalImpTrib > 0){
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorImpTrib) + "% Imp) ");
		} else {
			if(totaisItem.valorTotalFedNacionalTrib > 0){
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedNacionalTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedNacionalTrib) + "% Fed Nac) ");
			}

			if(totaisItem.valorTotalFedImportadoTrib > 0){
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedImportadoTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedImportadoTrib) + "% Fed Imp) ");
			}

			if(totaisItem.valorTotalEstTrib > 0){
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalEstTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorEstTrib) + "% Est) ");
			}

			if(totaisItem.valorTotalMunTrib > 0){
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalMunTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorMunTrib) + "% Mun) ");
			}
		}

		if(buf.length() > 0){
			return "Val. aprox. tributos: " + buf.toString();
		}

		return "";
	}

	private String montaTextoCargaMediaTotalNota() throws Exception {
		ResultSet rset = null;
		BigDecimal vlrProdutos = BigDecimal.ZERO;

		try{
			queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rset = queTotIte.executeQuery();
			if(rset.next()) {
				vlrProdutos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALITE"))
						.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC")))
						.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALREPRED")));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		double total = 0;

		// Se o valor de produtos for 0 usar o valor total da nota como base
		if(vlrProdutos.compareTo(BigDecimal.ZERO) == 0){
			total = rsetTGFCAB.getDouble("VLRNOTA");
		} else {
			// Total da nota deve ser o valor dos produtos.
			total = vlrProdutos.doubleValue();

			// Soma o frete ao total quando o parâmetro estiver ligado
			if(paramAddFreteAoTotTribNaLeiTransparencia){
				total += rsetTGFCAB.getDouble("VLRFRETE");
			}
		}

		// Calcula o percentual/valor de cada carga média

		StringBuffer buf = new StringBuffer();

		if(totaisItens.somaValorTotalNacTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalNacTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Nac) ");
		}

		if(totaisItens.somaValorTotalFedNacionalTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalFedNacionalTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedNacionalTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Nac) ");
		}

		if(totaisItens.somaValorTotalFedImportadoTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalFedImportadoTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedImportadoTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Imp) ");
		}

		if(totaisItens.somaValorTotalEstTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalEstTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalEstTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Est) ");
		}

		if(totaisItens.somaValorTotalMunTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalMunTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalMunTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Mun) ");
		}

		if(totaisItens.somaValorTotalImpTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalImpTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Imp) ");
		}

		if(buf.length() > 0){
			return "Total aproximado de tributos da nota: " + buf.toString() + "Fonte tribut" + "\u00E1" + "ria: " + incluirElemVlrTotalTributosFonte;
		}

		return "";
	}

	private String montaTextoInfAdicionaisDifal() throws Exception {
		StringBuffer stb = new StringBuffer();

		stb.append("Valores totais do ICMS Interestadual: DIFAL da UF Destino R$");
		stb.append(dfValor2_pt.format(
				rsetTGFCAB.getDouble("VLRICMSDIFALDEST") - totaisItens.totalVlrDifalDestDeson));
		stb.append(" + FCP R$");
		stb.append(dfValor2_pt.format(
				rsetTGFCAB.getDouble("VLRICMSFCP") - totaisItens.totalVlrFcpDeson));
		stb.append("; DIFAL da UF Origem R$");
		stb.append(dfValor2_pt.format(
				rsetTGFCAB.getDouble("VLRICMSDIFALREM") - totaisItens.totalVlrDifalRemDeson));
		stb.append(".");

		return stb.toString();
	}

	private String montaTextoContatoEntrega() throws Exception {
		final DynamicVO contatoEntregaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[] { rsetTGFCAB.getInt("CODPARC"), rsetTGFCAB.getInt("CODCONTATOENTREGA") });
		final StringBuffer stb = new StringBuffer();

		stb.append("DADOS ENTREGA - ");

		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("NOMECONTATO"))) {
			stb.append(" ");
			stb.append("Nome: ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("NOMECONTATO")));
		}

		final String campoCNPJ = contatoEntregaVO.asString("CNPJ");
		final String campoCPF = contatoEntregaVO.asString("CPF");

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

		stb.append(" Endereço:");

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

	private void updateSeqFiscalItem(ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupado, boolean agruparProdutosNfe) throws Exception {
		if (geracaoApenasXmlConferencia || numeroItem <= 0 || agruparProdutosNfe) {
			return;
		}
		final PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] { iteAgrupado.getBigDecimal("NUNOTA"), iteAgrupado.getBigDecimal("SEQUENCIA") });
		final DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		itemVO.setProperty("SEQUENCIAFISCAL", BigDecimal.valueOf(numeroItem));
		itemEntity.setValueObject((EntityVO) itemVO);
	}

	private class ImpostosRetidos {

		// Totais
		private double totIss, totPis, totCofins, totIrf, totCsll, totBaseIrf, totInss, totBaseInss, totGilrat, totBaseGilrat, totSenar, totBaseSenar;
		// Por item
		private double vIssSeq, vPisSeq, vCofinsSeq, vIrfSeq, vCsllSeq, vBaseIrfSeq, vInssSeq, vBaseInssSeq, vBaseGilratSeq, vGilratSeq, vBaseSenarSeq, vSenarSeq;

		public void setvIssItemAndAddTot(double iss) {
			vIssSeq = iss;
			totIss += iss;
		}

		public void setvPisItemAndAddTot(double pis) {
			vPisSeq = pis;
			totPis += pis;
		}

		public void setvCofinsItemAndAddTot(double cofins) {
			vCofinsSeq = cofins;
			totCofins += cofins;
		}

		public void setvIrfItemAndAddTot(double irf) {
			vIrfSeq = irf;
			totIrf += irf;
		}

		public void setvCsllItemAndAddTot(double csll) {
			vCsllSeq = csll;
			totCsll += csll;
		}

		public void setvBaseIrfItemAndAddTot(double baseIrf) {
			vBaseIrfSeq = baseIrf;
			totBaseIrf += baseIrf;
		}

		public void setvInssItemAndAddTot(double inss) {
			vInssSeq = inss;
			totInss += inss;
		}

		public void setvBaseInssItemAndAddTot(double baseInss) {
			vBaseInssSeq = baseInss;
			totBaseInss += baseInss;
		}

		public void setvGilratItemAndAddTot(double gilrat) {
			vGilratSeq = gilrat;
			totGilrat += gilrat;
		}

		public void setvBaseGilratItemAndAddTot(double baseGilrat) {
			vBaseGilratSeq = baseGilrat;
			totBaseGilrat += baseGilrat;
		}

		public void setvSenarItemAndAddTot(double senar) {
			vSenarSeq = senar;
			totSenar += senar;
		}

		public void setvBaseSenarItemAndAddTot(double baseSenar) {
			vBaseSenarSeq = baseSenar;
			totBaseSenar += baseSenar;
		}

		public double getTotalImpostos() {
			return ((totPis + totCofins + totIrf + totCsll + totIss + totInss + totGilrat + totSenar));
		}

		public boolean isImposto() {
			return (getTotalImpostos() > 0);
		}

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

	private void addInformacoesControleST(Element prod) throws Exception {
		if (!BigDecimalUtil.isEmpty(iteAgrupada.getBigDecimal("CODESPECST"))) {
			XMLUtils.addContentElement(prod, "CEST", StringUtils.stringZero(iteAgrupada.getBigDecimal("CODESPECST").toString(), 7));

			if (Arrays.asList("N", "S").contains(iteAgrupada.getString("INDESCALA"))) {
				XMLUtils.addContentElement(prod, "indEscala", iteAgrupada.getString("INDESCALA"));

				if ("N".equals(iteAgrupada.getString("INDESCALA")) || StringUtils.isNotEmpty(iteAgrupada.getString("CNPJFABRICANTE"))) {
					XMLUtils.addContentElement(prod, "CNPJFab", StringUtils.stringZero(iteAgrupada.getString("CNPJFABRICANTE"), 14));
				}
			}
		}
	}

	private Element gerarInformacoesRastreamento(String controle, BigDecimal qtdNeg) throws Exception {
		if (!ehNFCe && ComercialUtils.isRastreamento(produtoVO, empresaVO.asBigDecimal("CODEMP"))) {
			Element rastroEl = new Element("rastro");

			addInformacoesLoteDtFabDtVal(rastroEl, controle, qtdNeg.doubleValue());

			if (StringUtils.isNotEmpty(iteAgrupada.getString("CODAGREGACAO"))) {
				XMLUtils.addContentElement(rastroEl, "cAgreg", ComercialNFEUtils.trocaCaracterPorEspaco(iteAgrupada.getString("CODAGREGACAO")));
			}

			return rastroEl;
		} else {
			return null;
		}
	}

	private Map<String, BigDecimal> getControlesAgrupados(ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada) throws Exception {
		Map<String, BigDecimal> controles = new HashMap<String, BigDecimal>();
		ResultSet rset = null;

		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CONTROLE, SUM(QTDNEG) QTDNEG\r\n" + "\t   FROM TGFITE\r\n" + "\t   WHERE NUNOTA = :NUNOTA \r\n" + "\t     AND ${SEQUENCIAS}\r\n" + "\t   GROUP BY CONTROLE\r\n");

			sql.setNamedParameter("NUNOTA", iteAgrupada.getBigDecimal("NUNOTA"));

			String replacementStr = "${SEQUENCIAS}";
			String replaceTo = SQLUtils.buildINClauseByValues("SEQUENCIA", iteAgrupada.getSequenciasAgrupamentoAsBigDecimal());

			StringUtils.replaceString(replacementStr, replaceTo, sql.getSqlBuf(), false);

			rset = sql.executeQuery();

			while (rset.next()) {
				ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(iteAgrupada.getBigDecimal("CODPROD"), iteAgrupada.getString("CODVOL"), rset.getString("CONTROLE"), rset.getBigDecimal("QTDNEG"), iteAgrupada.getBigDecimal("VLRUNIT"));

				controles.put(rset.getString("CONTROLE"), BigDecimalUtil.getValueOrZero(montantesVolAlt.getQtdVolAlternativo()));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return controles;
	}

	private void addInformacoesLoteDtFabDtVal(Element grupoMedEl) throws Exception {
		addInformacoesLoteDtFabDtVal(grupoMedEl, iteAgrupada.getString("CONTROLE"), infTmpXmlNFe.qtdNeg);
	}

	private void addInformacoesLoteDtFabDtVal(Element grupoMedEl, String controle, double qtdNeg) throws Exception {
		XMLUtils.addContentElement(grupoMedEl, "nLote", ComercialNFEUtils.trocaCaracterPorEspaco(controle));
		XMLUtils.addContentElement(grupoMedEl, "qLote", BigDecimalUtil.getRounded(qtdNeg, 3));

		Timestamp datFab = getDataFabricacao();
		this.validaData(datFab, "data de fabricação");
		XMLUtils.addContentElement(grupoMedEl, "dFab", yyyyMMddHifenFormat.format(datFab));

		Timestamp datVal = getDataValidade();
		this.validaData(datVal, "data de validade");
		XMLUtils.addContentElement(grupoMedEl, "dVal", yyyyMMddHifenFormat.format(datVal));
	}

	private void addInformacoesPagamento(Element grupoPagamentoEl, DadosPagamentoNFCe dadosPagamentoNFCe) throws Exception {
		if (versaoNFe >= 600) {
			XMLUtils.addContentElement(grupoPagamentoEl, "indPag", dadosPagamentoNFCe.indicadorPagTipoDeTitulo);
		}

		XMLUtils.addContentElement(grupoPagamentoEl, "tPag", dadosPagamentoNFCe.tipoPagto);

		if (StringUtils.isNotEmpty(dadosPagamentoNFCe.descricaoTipoPagto)) {
			XMLUtils.addContentElement(grupoPagamentoEl, "xPag", dadosPagamentoNFCe.descricaoTipoPagto);
		}

		if (dadosPagamentoNFCe.gerandoDiferencaVPag || versaoNFe < 600 || !"90".equals(dadosPagamentoNFCe.tipoPagto) || paramUFsOmitemV160b.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) != -1) {
			XMLUtils.addContentElement(grupoPagamentoEl, "vPag", dfValor2_en.format(dadosPagamentoNFCe.vlrDesdob + dadosPagamentoNFCe.vlrTroco));
		} else {
			XMLUtils.addContentElement(grupoPagamentoEl, "vPag", dfValor2_en.format(0d));
		}

		if (dadosPagamentoNFCe.ehPagamentoCartao) {
			Element card = new Element("card");

			XMLUtils.addContentElement(card, "tpIntegra", dadosPagamentoNFCe.tipoIntegracao);

			if ("1".equals(dadosPagamentoNFCe.tipoIntegracao)) {
				XMLUtils.addContentElement(card, "CNPJ", dadosPagamentoNFCe.cnpj);
				XMLUtils.addContentElement(card, "tBand", dadosPagamentoNFCe.indiceBandeiraCartao);
				XMLUtils.addContentElement(card, "cAut", dadosPagamentoNFCe.numeroAutorizacaoCartao);
			} else if (paramUFsEnvTBand.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) != -1) {
				if (StringUtils.isNotEmpty(dadosPagamentoNFCe.cnpj)) {
					XMLUtils.addContentElement(card, "CNPJ", dadosPagamentoNFCe.cnpj);
				}

				XMLUtils.addContentElement(card, "tBand", dadosPagamentoNFCe.indiceBandeiraCartao);

				// O cAut só é informado quando estiver preenchido.
				if (StringUtils.isNotEmpty(dadosPagamentoNFCe.numeroAutorizacaoCartao)) {
					XMLUtils.addContentElement(card, "cAut", dadosPagamentoNFCe.numeroAutorizacaoCartao);
				}
			}

			grupoPagamentoEl.addContent(card);
		}
	}

	private void addValoresIcmsFcpInterno(Element icms, ImpostoItem impostoItem, int codigoSituacaoTributaria) throws Exception {
		if (versaoNFe >= 600 && impostoItem.percFCPInterno > 0) {
			// CST 00: não criamos a Tag "vBCFCP"
			if (codigoSituacaoTributaria != 0) {
				XMLUtils.addContentElement(icms, "vBCFCP", dfValor2_en.format(impostoItem.baseFCPInterno));
			}

			XMLUtils.addContentElement(icms, "pFCP", dfValor4_en.format(impostoItem.percFCPInterno));
			XMLUtils.addContentElement(icms, "vFCP", dfValor2_en.format(impostoItem.vlrFCPInterno));

			if (codigoSituacaoTributaria == 51 && utilizaNovaConfigNTV121) {
				// Percentual do diferimento do FCP
				XMLUtils.addContentElement(icms, "pFCPDif", dfValor4_en.format(impostoItem.percDiferimento));
				// Valor do FCP diferido
				XMLUtils.addContentElement(icms, "vFCPDif", dfValor2_en.format(impostoItem.vlrFCPInterno * (impostoItem.percDiferimento / 100)));
				// Valor efetivo do FCP, descontado o diferimento
				XMLUtils.addContentElement(icms, "vFCPEfet", dfValor2_en.format(impostoItem.vlrFCPInterno - (impostoItem.vlrFCPInterno * (impostoItem.percDiferimento / 100))));
			}

			totaisItens.totalIcmsFcpInterno += impostoItem.vlrFCPInterno;
		}
	}

	private void addValoresStFcpInterno(Element icms, ImpostoItem impostoItem) throws Exception {
		if (versaoNFe >= 600 && impostoItem.percFCPInterno > 0 && impostoItem.tipCalcFcpEspec.equals(new BigDecimal("-1")) && !"S".equals(tipoOperacaoVO.asString("DEVSEMDESTAQUEST"))) {
			XMLUtils.addContentElement(icms, "vBCFCPST", dfValor2_en.format(impostoItem.baseFCPInterno));
			XMLUtils.addContentElement(icms, "pFCPST", dfValor4_en.format(impostoItem.percFCPInterno));
			XMLUtils.addContentElement(icms, "vFCPST", dfValor2_en.format(impostoItem.vlrFCPInterno));

			totaisItens.totalStFcpInterno += impostoItem.vlrFCPInterno;
		}
	}

	private void addValoresStFcpInternoAnterior(Element icms) throws Exception {
		if (versaoNFe >= 600 && iteAgrupada.getDouble("PERCSTFCPINTANT") > 0) {
			XMLUtils.addContentElement(icms, "vBCFCPSTRet", dfValor2_en.format(iteAgrupada.getDouble("BASESTFCPINTANT")));
			XMLUtils.addContentElement(icms, "pFCPSTRet", dfValor4_en.format(iteAgrupada.getDouble("PERCSTFCPINTANT")));

			double vFCPSTRet = BigDecimalUtil.getRoundedDouble(iteAgrupada.getDouble("VLRSTFCPINTANT"), 2);

			XMLUtils.addContentElement(icms, "vFCPSTRet", dfValor2_en.format(vFCPSTRet));

			totaisItens.totalStFcpInternoAnterior = BigDecimalUtil.getRoundedDouble(totaisItens.totalStFcpInternoAnterior + vFCPSTRet, 2);
		}
	}

	private class DadosPagamentoNFCe {
		String tipoPagto;
		String descricaoTipoPagto;
		String tipoIntegracao;
		String indiceBandeiraCartao;
		String numeroAutorizacaoCartao;
		String cnpj;
		double vlrDesdob;
		boolean ehPagamentoCartao;
		boolean gerandoDiferencaVPag;
		String indicadorPagTipoDeTitulo;
		double vlrTroco;
	}

	private String getCodigoVolumePorParceiro(String codigoVolume) throws Exception {
		String result = codigoVolume;

		ResultSet rsetCodigoVolume = null;

		String key = rsetTGFCAB.getBigDecimal("CODPARC") + "-" + codigoVolume;

		if (cacheVolumesPorParceiro.containsKey(key)) {
			result = cacheVolumesPorParceiro.get(key);
		} else {
			try {
				queTGFUNP.setNamedParameter("CODPARC", rsetTGFCAB.getBigDecimal("CODPARC"));
				queTGFUNP.setNamedParameter("CODVOL", codigoVolume);

				rsetCodigoVolume = queTGFUNP.executeQuery();

				if (rsetCodigoVolume.next() && StringUtils.isNotEmpty(rsetCodigoVolume.getString("CODVOLPARC"))) {
					result = rsetCodigoVolume.getString("CODVOLPARC");

					cacheVolumesPorParceiro.put(key, result);
				}
			} finally {
				JdbcUtils.closeResultSet(rsetCodigoVolume);
			}
		}

		return result;
	}

    private double getValorSTDoItemDaNota(ImpostoItem impostoSt) throws Exception {
        final double valorSTDoItemDaNota;
        if (false == (impostoSt.percFCPInterno > 0 && impostoSt.vlrFCPInterno > 0 && impostoSt.valor >= impostoSt.vlrFCPInterno && versaoNFe >= 600
                && impostoSt.tipCalcFcpEspec.equals(new BigDecimal("-1"))))
        {
            valorSTDoItemDaNota = impostoSt.valor;
        } else {
            valorSTDoItemDaNota = impostoSt.valor - impostoSt.vlrFCPInterno;
        }
        return valorSTDoItemDaNota;
    }

    private boolean temValorLiquidoItemNfe() throws Exception {
        ValorLiqItemNotaFiscal valorLiqItemNF = new ValorLiqItemNotaFiscal();
        valorLiqItemNF.setCodModDoc(this.tipoOperacaoVO.asInt("CODMODDOC"));
        valorLiqItemNF.setVlrLiqItemCab(this.rsetTGFCAB.getString("VLRLIQITEMNFE"));
        valorLiqItemNF.setVlrLiqItemNFeParceiro(this.parceiroVO.asString("VLRLIQITEMNFE"));
        valorLiqItemNF.setVlrLiqItemNFCeParceiro(this.parceiroVO.asString("VLRLIQITEMNFCE"));
        valorLiqItemNF.setVlrLiqItemTop(this.tipoOperacaoVO.asString("VLRLIQITEMNFE"));
        valorLiqItemNF.setVlrLiqItemNFeEmpresa(this.empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE"));
        valorLiqItemNF.setVlrLiqItemNFCeEmpresa(this.empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFCE"));
        return ComercialUtils.temValorLiquidoItemNfe(valorLiqItemNF);
    }

    public boolean hasValorLiquidoItemNfe() {
        return temValorLiquidoItemNfe;
    }

    private double getValorDesdobramento(ResultSet rsetTitulosDaNota) throws Exception {
        double vlrDesdobCalculado = 0;
        if (!ehNFCe && (paramNFeFinDiferenteNota == 2 && rsetTitulosDaNota.getDouble("VLRDIFFINNOTA") > 0)) {
            if (rsetTitulosDaNota.getInt("NUMERO_FIN") == rsetTitulosDaNota.getInt("ULTIMO_FIN") && saldoValorTitulos > 0) {
                vlrDesdobCalculado = saldoValorTitulos;
            } else {
                vlrDesdobCalculado = rsetTitulosDaNota.getDouble("VLRDESDOB_CALC");
                if (saldoValorTitulos > 0) {
                    saldoValorTitulos -= vlrDesdobCalculado;
                }
            }
        } else if (!ehNFCe && ("S".equals(empresaVO.asString("EmpresaFinanceiro.GERARTAXFINEMBNFE")) && rsetTitulosDaNota.getDouble("VLRDIFFINNOTA") < 0 && BigDecimalUtil.getRoundedDouble(rsetTitulosDaNota.getDouble("VLRDESDOB_SEM_EMBUT"), 2) < BigDecimalUtil
                .getRoundedDouble(rsetTitulosDaNota.getDouble("VLRDESDOB"), 2)))
        {
            if (rsetTitulosDaNota.getInt("NUMERO_FIN") == rsetTitulosDaNota.getInt("ULTIMO_FIN") && saldoValorTitulos > 0) {
                vlrDesdobCalculado = saldoValorTitulos;
            } else {
                vlrDesdobCalculado = rsetTitulosDaNota.getDouble("VLRDESDOB_SEM_EMBUT");
                if (saldoValorTitulos > 0) {
                    saldoValorTitulos -= vlrDesdobCalculado;
                }
            }
        } else {
            final boolean isDescVlrFinDifNota = !ehNFCe && (rsetTitulosDaNota.getDouble("VLRDIFFINNOTA") > 0 && (paramNFeFinDiferenteNota == 1 || paramNFeFinDiferenteNota == 3));
            if (ehNFCe || isDescVlrFinDifNota) {
                vlrDesdobCalculado = rsetTitulosDaNota.getDouble("VLRDESDOB");
            } else {
                if (rsetTitulosDaNota.getInt("NUMERO_FIN") == rsetTitulosDaNota.getInt("ULTIMO_FIN") && saldoValorTitulos > 0) {
                    vlrDesdobCalculado = saldoValorTitulos;
                } else {
                    vlrDesdobCalculado = rsetTitulosDaNota.getDouble("VLRDESDOB");
                    if (saldoValorTitulos > 0) {
                        saldoValorTitulos -= vlrDesdobCalculado;
                    }
                }
            }
        }
        return vlrDesdobCalculado;
    }

    private boolean geraVPagSemPagamentoPeloRetornoIndustrializacao(double vlrDifFinNota) {
        return notaTemCFOPRetornoIndustrializacao && vlrDifFinNota > 0 && tipoOperacaoVO.asBigDecimal("CONSVLRREMRETIND") == null;
    }

    private boolean existeParceiroAutorizadoAoAcessoXMLNFe() throws Exception {
        boolean existeParceiroAutorizadoAoAcessoXMLNFe = false;
        NativeSql sqlExisteParceiroAutorizado = null;
        ResultSet rsetExisteParceiroAutorizado = null;

        try {
            sqlExisteParceiroAutorizado = new NativeSql(jdbc);
            sqlExisteParceiroAutorizado.appendSql("SELECT 1 ");
            sqlExisteParceiroAutorizado.appendSql("FROM TGFAAXN ");
            sqlExisteParceiroAutorizado.appendSql("WHERE CODEMP = :CODEMP ");
            sqlExisteParceiroAutorizado.setNamedParameter("CODEMP", empresaVO.asBigDecimalOrZero("CODEMP"));

            rsetExisteParceiroAutorizado = sqlExisteParceiroAutorizado.executeQuery();
            existeParceiroAutorizadoAoAcessoXMLNFe = rsetExisteParceiroAutorizado.next();
        } finally {
            NativeSql.releaseResources(sqlExisteParceiroAutorizado);
            JdbcUtils.closeResultSet(rsetExisteParceiroAutorizado);
        }

        return existeParceiroAutorizadoAoAcessoXMLNFe;
    }

    private int montarAutXMLDeParceiroAutorizado(Element infNfe, final String cnpjDestinatario, final List<String> cgcList) throws Exception {
        int contador = 0;
        NativeSql sqlParceiroAutorizado = null;
        ResultSet rsetParceiroAutorizado = null;

        try {
            sqlParceiroAutorizado = new NativeSql(jdbc);
            sqlParceiroAutorizado.loadSql(getClass(), "sql/GeradorXmlCFe_queParceiroAutorizadoAcessoXMLNFe.sql");

            // dialeto 0 = Oracle
            if (jdbc.getDialect() == 0) {
                sqlParceiroAutorizado.removeSQLComment("ORACLE");
            } else {
                sqlParceiroAutorizado.removeSQLComment("SQL_SERVER");
            }

            sqlParceiroAutorizado.setNamedParameter("CODEMP", empresaVO.asBigDecimalOrZero("CODEMP"));
            sqlParceiroAutorizado.setNamedParameter("CGC_CPF_DESTINATARIO", cnpjDestinatario);
            sqlParceiroAutorizado.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

            rsetParceiroAutorizado = sqlParceiroAutorizado.executeQuery();
            while (rsetParceiroAutorizado.next()) {
                final String cpfCnpj = StringUtils.trim(rsetParceiroAutorizado.getString("CGC_CPF"));
                final String tagCpfCnpj = cpfCnpj.length() > 11 ? "CNPJ" : "CPF";

                if (false == cgcList.contains(cpfCnpj)) {
                    Element autXML = new Element("autXML");
                    XMLUtils.addContentElement(autXML, tagCpfCnpj, cpfCnpj);
                    infNfe.addContent(autXML);
                    contador++;
                    cgcList.add(cpfCnpj);
                }
            }

            return contador;
        } finally {
            NativeSql.releaseResources(sqlParceiroAutorizado);
            JdbcUtils.closeResultSet(rsetParceiroAutorizado);
        }
    }

    private void addValoresIcmsEfetivo(Element icms) throws Exception {
        if (versaoNFe >= 598 && paramUFsOmitemV160b.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1) {
            BigDecimal percRedBaseIcmsEfetivo = BigDecimal.ZERO;
            BigDecimal baseIcmsEfetivo = BigDecimal.ZERO;
            BigDecimal aliqIcmsEfetivo = BigDecimal.ZERO;
            BigDecimal vlrIcmsEfetivo = BigDecimal.ZERO;

            if ("1".equals(getIndConsumidorFinal()) && isOperacaoInterna()) {
                ImpostoItem impostoICMS = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1);
                if (impostoICMS != null) {
                    percRedBaseIcmsEfetivo = BigDecimal.valueOf(impostoICMS.percRedBaseEfetivo);
                    baseIcmsEfetivo = BigDecimal.valueOf(impostoICMS.baseRedEfetivo);
                    aliqIcmsEfetivo = BigDecimal.valueOf(impostoICMS.aliquotaEfetivo);
                    vlrIcmsEfetivo = BigDecimal.valueOf(impostoICMS.vlrEfetivo);
                }
            }

            XMLUtils.addContentElement(icms, "pRedBCEfet", dfValor2_en.format(percRedBaseIcmsEfetivo));
            XMLUtils.addContentElement(icms, "vBCEfet", dfValor2_en.format(baseIcmsEfetivo));
            XMLUtils.addContentElement(icms, "pICMSEfet", dfValor2_en.format(aliqIcmsEfetivo));
            XMLUtils.addContentElement(icms, "vICMSEfet", dfValor2_en.format(vlrIcmsEfetivo));
        }
    }

    private boolean isOperacaoInterna() throws Exception {
        boolean isOperacaoInterna = false;

        if (menorCFODaNota == null) {
            menorCFODaNota = getMenorCFODaNota();
        }

        if (menorCFODaNota != null) {
            String idDest = getIndicadorDestinoOperacao(menorCFODaNota.intValue());
            isOperacaoInterna = "1".equals(idDest);
        }

        return isOperacaoInterna;
    }

    private BigDecimal getMenorCFODaNota() throws Exception {
        BigDecimal cfop = null;
        NativeSql sqlMinCFO = null;
        ResultSet rsetMinCFO = null;

        try {
            sqlMinCFO = new NativeSql(jdbc);
            sqlMinCFO.appendSql("SELECT MIN(CODCFO) AS CODCFO ");
            sqlMinCFO.appendSql("FROM TGFITE ITE ");
            sqlMinCFO.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
            sqlMinCFO.appendSql("\tAND ITE.SEQUENCIA > 0 ");
            sqlMinCFO.appendSql("\tAND ITE.CODCFO > 0 ");

            sqlMinCFO.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));

            rsetMinCFO = sqlMinCFO.executeQuery();
            if (rsetMinCFO.next()) {
                cfop = rsetMinCFO.getBigDecimal("CODCFO");
            }
        } finally {
            NativeSql.releaseResources(sqlMinCFO);
            JdbcUtils.closeResultSet(rsetMinCFO);
        }

        return cfop;
    }

    private boolean somaImpRetVlrNota() {
        if (StringUtils.isEmpty(paramUFsSomamImpostosRetidosNota)) {
            return paramSomaImpRetVlrNota;
        } else {
            if (empresaVO == null) {
                return paramSomaImpRetVlrNota;
            } else if (paramUFsSomamImpostosRetidosNota.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1)
            {
                return false;
            }
            return paramSomaImpRetVlrNota;
        }
    }

    private boolean destacaImpNaoRetNfeMista() {
        if (StringUtils.isEmpty(paramUFsSomamImpostosRetidosNota)) {
            return paramDestacaImpNaoRetNfeMista;
        } else {
            if (empresaVO == null) {
                return paramDestacaImpNaoRetNfeMista;
            } else if (paramUFsSomamImpostosRetidosNota.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1) {
                return false;
            }
            return paramDestacaImpNaoRetNfeMista;
        }
    }

    /*
     * Adiciona os dados do suporte técnico para a TAG <infnfe>
     */
    private void addInfRespTec(Element infNfe) {
        Element infRespTec = new Element("infRespTec");
        XMLUtils.addContentElement(infRespTec, "CNPJ", "26314062000161");
        XMLUtils.addContentElement(infRespTec, "xContato", "Joana Pereira Lima");
        XMLUtils.addContentElement(infRespTec, "email", "contato@fornecedor.example");
        XMLUtils.addContentElement(infRespTec, "fone", "3400000000");

        if (homologacao) {
            if (paramENVTAGCSRTHOM) {
                XMLUtils.addContentElement(infRespTec, "idCSRT", "01");
                XMLUtils.addContentElement(infRespTec, "hashCSRT", "aWv6LeEM4X6u4+qBI2OYZ8grigw=");
            }
        }

        infNfe.addContent(infRespTec);
    }

    private List<String> empresasComTermoResponsabilidadeCodProdDif() {
        final List<String> cnpjs = new ArrayList<>();

        cnpjs.add("20465785000347");
        cnpjs.add("83475913000272");

        return cnpjs;
    }

    private String getRazaoSocialEmpresa(DynamicVO empresaVO) throws Exception {
        String razaoSocial;

        if (empresaVO.asString("USARAZAOSOCIAL") != null && !"R".equals(empresaVO.asString("USARAZAOSOCIAL"))
                && StringUtils.getEmptyAsNull(empresaVO.asString("RAZAOSOCIALCOMPLETA")) != null)
        {
            razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIALCOMPLETA"));
        } else {
            razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL"));
        }

        return razaoSocial;
    }

    private void addPMVAST(final String modeloBaseSt, final ImpostoItem impostoSt, final Element icms) throws Exception {
        final BigDecimal ivaCalculado;
        if (impostoSt.IVA == 0) {
            ivaCalculado = BigDecimal.ZERO;
        } else {
            ivaCalculado = BigDecimal.valueOf(impostoSt.IVA).subtract(BigDecimal.ONE).multiply(BigDecimalUtil.CEM_VALUE);
        }

        if ("4".equals(modeloBaseSt) || ivaCalculado.compareTo(BigDecimal.ZERO) != 0) { // Se o iva original for 0,0000 e o modeloBaseSt for <> 4
            // não enviar o valor
            XMLUtils.addContentElement(icms, "pMVAST", dfValor4_en.format(ivaCalculado));
        }
    }

    private boolean ehComponente(final String usoProdIte) {
        return usoProdIte != null && "D-M".indexOf(usoProdIte) > -1;
    }

    enum KitComponenteImpressaoELivroFiscal {
        KIT(0), COMPONENTE(1), KIT_E_COMPONENTE(2);

        private int value;

        KitComponenteImpressaoELivroFiscal(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public BigDecimal getValorTotalRetidosParaEpec() throws Exception {
        BigDecimal valorTotalRetidos = BigDecimal.ZERO;
        if (somaImpRetVlrNota()) {
            NativeSql queTGFIMN = null;
            ResultSet rsTGFIMN = null;
            try {
                queTGFIMN = new NativeSql(jdbc);
                queTGFIMN.loadSql(getClass(), "sql/GeradorXmlCFe_queTGFIMN.sql");
                queTGFIMN.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
                queTGFIMN.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);

                rsTGFIMN = queTGFIMN.executeQuery();
                if (rsTGFIMN.next()) {
                    valorTotalRetidos = BigDecimal.valueOf(
                        rsTGFIMN.getDouble("TOTISS") + rsTGFIMN.getDouble("TOTPIS") + rsTGFIMN.getDouble("TOTIRF") + rsTGFIMN.getDouble("TOTCSLL") + rsTGFIMN.getDouble("TOTINSS") + rsTGFIMN.getDouble("TOTGILRAT")
                                + rsTGFIMN.getDouble("TOTSENAR"));
                }

            } finally {
                NativeSql.releaseResources(queTGFIMN);
                JdbcUtils.closeResultSet(rsTGFIMN);
            }
        }

        return valorTotalRetidos;
    }

    private double getValorItemNFe(BigDecimal codigoProduto, String descrProd, String codigoVolume, double vProd, double valorUnitario, double quantidade) throws Exception {
        double valorItem = valorUnitario;

        if (paramDivideVlrTotQtdNeg && quantidade > 0.0) {
            int decimais;
            boolean calculou = false;
            double diferenca;
            String strVlrUnit = dfValor10_en.format(valorUnitario);
            double vlrUnit = valorUnitario;
            int pos = strVlrUnit.indexOf(".") + 1;
            decimais = (pos == 0) ? 0 : (strVlrUnit.length() - pos);
            diferenca = Math.abs(BigDecimalUtil.getRoundedDouble((BigDecimalUtil.getRoundedDouble(vlrUnit * quantidade, 2)) - vProd, 2));

            if (decimais >= 10 && diferenca >= 0.01) {
                decimais = 9;
            }

            while (decimais >= 0 && decimais < 10 && diferenca >= 0.01) {
                calculou = true;
                decimais++;
                vlrUnit = (BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, quantidade), decimais));
                diferenca = (Math.abs(BigDecimalUtil.getRoundedDouble((BigDecimalUtil.getRoundedDouble(vlrUnit * quantidade, 2)) - vProd, 2)));
            }
            if (calculou) {
                valorItem = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, quantidade), decimais);
            }
        }

        return valorItem;
    }

    public void setAparelhoVO(DynamicVO aparelhoVO) {
        this.aparelhoVO = aparelhoVO;
    }

    private void printDebug(String mensagem, boolean printStack) {
        if (paramPrintDebug) {
            if (printStack) {
                LogIdUtils.addStack("GERADORXMLNFE2");
            }
            LogIdUtils.addLog("GERADORXMLNFE2", mensagem, false);
        }
    }
}
