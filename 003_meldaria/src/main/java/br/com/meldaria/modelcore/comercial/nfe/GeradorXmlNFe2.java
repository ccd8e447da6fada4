package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

// Gera o XML da NFe.
public class GeradorXmlNFe2 {                                                        

	private final static int MAX_NCM_SEM_IPI = 2;
    private final static int MAX_NCM = 8;

	private final static String SPACE_1 = " ";
	private final static String PESSOA_FISICA = "F";
	private final static String OPCAO_LISTA = "O";
	private static final Locale BRAZIL = new Locale("pt","BR");
    private static final Locale ENGLISH = new Locale("en","US");
    /**
     * The pt-BR symbols use a decimal comma and the en-US symbols a decimal point. The "_pt" and
     * "_en" formatters differ only in this.
     */
    private static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
    private static final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);
	private static final DateFormat yyMMFormat = new SimpleDateFormat("yyMM");
	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat ddMMyyFormat = new SimpleDateFormat("dd/MM/yy");
	private static final DateFormat HHmmssFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Up to four fraction digits, with trailing zeros dropped: 2.50 formats as "2.5" and 3.0 as
	 * "3". None of these patterns has a grouping separator, so thousands are never split.
	 */
	private static final DecimalFormat dfValor0_en = new DecimalFormat("###########.####",DS_POINT);
	private static final DecimalFormat dfValor1_en = new DecimalFormat("#0",DS_POINT);
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00",DS_POINT);
	/**
	 * Same pattern as dfValor2_en but with a comma and HALF_EVEN rounding: 1234.5 formats as
	 * "1234,50".
	 */
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00",DS_COMMA);
	private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000",DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000",DS_POINT);
    private static final DecimalFormat dfValor4_pt = new DecimalFormat("#0.0000",DS_COMMA);

    /**
     * Keeps up to ten fraction digits with no trailing zeros, so 0.1234500000 formats as
     * "0.12345".
     */
    private static final DecimalFormat dfValor10_en = new DecimalFormat("#0.##########",DS_POINT);

	private static final String CNPJ_HOMOLOGACAO = "99999999000191";
	private static final String RAZ_SOCIAL_HOMOLOGACAO = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	private static final String DESC_PROD_HOMOLOGACAO = "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";

	/**
	 * Used with matches(), this accepts exactly 2 or exactly 8 digits, the same lengths as
	 * MAX_NCM_SEM_IPI and MAX_NCM. Used with find(), it would also hit inside longer strings.
	 */
	private static final Pattern REGEX_VALIDA_NCM = Pattern.compile("[0-9]{2}|[0-9]{8}");

	private static final int SVC_AN = 6;
	private static final int SVC_RS = 7;

	private static final DateFormat yyyyMMddTHHmmssZZHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static final String DUPLICATA_MERCANTIL = "14";
	private static final String SEM_PAGAMENTO = "90";

	static {
		// Only this formatter rounds HALF_UP. The other DecimalFormat instances keep the default
		// HALF_EVEN, so 0.125 gives "0.13" here but "0.12" with "#0.00" elsewhere.
		dfValor2_en.setRoundingMode(RoundingMode.HALF_UP);
	}

	/**
	 * The facade must be set before inicializaParametros, because that method looks up the HAUNI
	 * parameter through it. Any exception from either init step aborts creation, so no
	 * half-configured instance is returned.
	 */
	public static GeradorXmlNFe2 getInstance()
	throws Exception
	{
		GeradorXmlNFe2 gerador = new GeradorXmlNFe2();
		gerador.dwfFacade = EntityFacadeFactory.getDWFFacade();
		gerador.inicializaParametros();
		gerador.inicializaQueries();
		return gerador;
	}

	/**
	 * Private so instances come only from getInstance, which loads parameters before use. Only the
	 * caches below are created here. cacheUnidadesAlternativasTributacao, cacheKit_PA and
	 * cacheVolumesPorParceiro stay null until assigned elsewhere.
	 */
	private GeradorXmlNFe2()
	{
		this.totaisItens = new TotaisItens();
		this.cacheTabelaMedicamentos = new HashMap<Timestamp, BigDecimal>();
		this.cachePrecoMedicamento = new HashMap<String, BigDecimal>();
		this.cachePedido = new HashMap<String, BigDecimal>();
        this.tgfDinMemDS = new InMemoryDataSet<ImpostoItem>();
        this.resumoTGFDIN = new ResumoTGFDIN();
	}

	private void inicializaParametros() throws Exception{
		this.paramVersaoSistema = (String) MGECoreParameter.getParameter("sankhyaw.core.version");
		// The "1.0" fallback is applied before modificaStrVersao, so that call always receives a
		// non-empty version.
		if(StringUtils.isEmpty(this.paramVersaoSistema)){
			this.paramVersaoSistema = "1.0";
		}
		this.paramVersaoSistema = ComercialNFEUtils.modificaStrVersao(this.paramVersaoSistema);

		this.paramSEPINFORMDANFE = (String) MGECoreParameter.getParameter("separador.informacoes.danfe");
		if(StringUtils.isEmpty(this.paramSEPINFORMDANFE)){
			this.paramSEPINFORMDANFE = " | ";
		}

		this.paramTOPNFEINTEGR = buildListFromString((String) MGECoreParameter.getParameter("top.notas.nfe.integrado"));

		// These casts call intValue on the returned BigDecimal, so a null parameter value fails
		// here with NullPointerException.
		this.paramCODPAISBRASIL = ((BigDecimal) MGECoreParameter.getParameter("codigo.pais.brasil")).intValue();
		this.paramCODTABPMC = ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
		this.paramRAZDESTINADANFE = ((BigDecimal) MGECoreParameter.getParameter("razaosocial.destinatario.impressao.danfe")).intValue();
		// Only 0, 1 and 2 are kept; any other value, for example 5 or -1, falls back to 0.
		this.paramRAZDESTINADANFE = (this.paramRAZDESTINADANFE<0 || this.paramRAZDESTINADANFE>2 ? 0 : this.paramRAZDESTINADANFE);
		
		// Each cast to Boolean is unboxed into a boolean field, so a null value throws
		// NullPointerException.
		this.paramENVOBSNFE = (Boolean)MGECoreParameter.getParameter("envia.observacao.nfe");
		this.paramENVOBSPADNFE = (Boolean)MGECoreParameter.getParameter("envia.observacao.padrao.nfe");
		this.paramUSARUNIDPADNFE = (Boolean)MGECoreParameter.getParameter("usar.unidade.padrao.nfe");
		this.paramVLRPRODSEMPIS = (Boolean)MGECoreParameter.getParameter("com.nfe.vlrprod.sem.piscofins");
		this.paramVLRPRODSEMINSS = (Boolean)MGECoreParameter.getParameter("com.nfe.vlrprod.sem.inss");

		this.paramUNIPACITEDANTE = (String)MGECoreParameter.getParameter("unidade.calculo.pacote.danfe");
		this.paramComprimentoDescrProd = ((BigDecimal)MGECoreParameter.getParameter("comprimento.descricao.itens.danfe")).intValue();

		this.paramORDITENS = ((BigDecimal)MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
		// Only 0 to 11 are kept; anything outside that range falls back to 0.
		this.paramORDITENS = (this.paramORDITENS<0 || this.paramORDITENS>11 ? 0 : this.paramORDITENS);

		// Any non-zero value, not only 1, turns beneficiamento on.
		this.paramTemBeneficiamento = ((BigDecimal) MGECoreParameter.getParameter("top.beneficiamento")).intValue()!=0;

		this.paramIMPHRSAIDADANFE = (Boolean)MGECoreParameter.getParameter("com.danfe.imprime.hora.entrada.saida");

		this.paramUSADESCGRDCAR = (Boolean)MGECoreParameter.getParameter("com.descontos.para.grandes.cargas");
		this.paramUsaDescricaoNFE = (Boolean)MGECoreParameter.getParameter("com.usa.descricao.produto.para.nfe");
		this.paramEscondeDetFatura = (Boolean)MGECoreParameter.getParameter("com.nfe.esconde.detalhes.fatura");
		this.paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");

		this.paramUsaDescontoEspecialParceiro = MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");

		this.paramVlrOutroItensSemICMS = MGECoreParameter.getParameterAsBoolean("com.importacao.voutro.item.sem.icms");

		this.paramNATTITNAONOT = (String)MGECoreParameter.getParameter("fin.natureza.titulos.nao.apresentados.nota");

		this.paramTIPTITGNREST = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.st");

		this.paramDivideVlrTotQtdNeg = MGECoreParameter.getParameterAsBoolean("mge.divide.vlrtot.qtdneg.xml.nfe");
		this.paramUsaDtEntSaiServ = MGECoreParameter.getParameterAsBoolean("com.usa.data.ent.sai.serv");

		this.paramCfopDevolucao = buildListFromString((String) MGECoreParameter.getParameter("com.cfop.devolucao"));

		this.paramSomaImpRetVlrNota = MGECoreParameter.getParameterAsBoolean("mge.soma.imposto.retido.vlrTot.nota");

		this.paramDestacaImpNaoRetNfeMista = MGECoreParameter.getParameterAsBoolean("destacar.outros.impostos.nao.retidos.nfe.mista");

		this.paramUsaCodVolParc = MGECoreParameter.getParameterAsBoolean("mge.livro.usa.unidade.comercial.por.parceiro");

		// A null value becomes an empty string, so later string operations on this field do not
		// need a null check.
		this.paramUFsExigemIEHomol = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.ufs.exig.ie.homol"));

		this.paramUsaPlacaNaCentral = MGECoreParameter.getParameterAsBoolean("mge.usa.placa.veiculo.central");
		
		this.paramUsaProcDadosAdicionaisNFE = MGECoreParameter.getParameterAsBoolean("mge.com.nfe.usa.proc.dados.adic");
		
		this.paramUFsIEstDifal = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("mge.ufs.inscricao.estadual.difal"));
		// Spaces are stripped and the list is wrapped in commas, so "SP, RJ" becomes ",SP,RJ,".
		// Each UF is then delimited on both sides. An empty parameter stays empty and gets no
		// commas.
		if(!StringUtils.isEmpty(this.paramUFsIEstDifal)){
			this.paramUFsIEstDifal = paramUFsIEstDifal.replace(SPACE_1, "");
			this.paramUFsIEstDifal = new StringBuilder(",").append(this.paramUFsIEstDifal).append(",").toString();
		}
		this.paramPesoNotex = (String) MGECoreParameter.getParameter("mge.procedure.pega.peso.notex");

		try{
			// A FinderException means the HAUNI row does not exist and is treated as switched off.
			// Only an existing row with LOGICO true stops the generator from being built.
			DynamicVO paramHauniVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"HAUNI", BigDecimal.ZERO});
			if(paramHauniVO.asBoolean("LOGICO")){
				throw new Exception("Sistema não preparado para o parametro 'HAUNI' ligado.");
			}
		}catch(FinderException fe){
		}
	}
	
	/**
	 * Minimal in-memory table. Rows are kept in insertion order and read only through select,
	 * which passes each accepted row to an Operation that accumulates its own result.
	 */
	private static class InMemoryDataSet<T> 
	{
		/**
		 * Raw ArrayList, so duplicates are kept and add never rejects a row.
		 */
		Collection<T> rows = new ArrayList();
		
		interface Criteria<T> {
			boolean aceptRow(T row);
		}
		
		interface Operation<T> {
			Object getResult();
			boolean doOperation(T row);
		} 
		
		public void add(T objt)
		{
			this.rows.add(objt);
		}
		
		public void clear()
		{
			this.rows.clear();
		}
		
		public Object select(Criteria<T> criteria, Operation<T> operation)
		{
			Iterator<T> ite = this.rows.iterator();
			while (ite.hasNext()){
				T row = ite.next();
				// A null criteria accepts every row. When the operation returns false, the scan
				// stops at that row. The operation's accumulated result is returned either way,
				// even when no row matched.
				if((criteria == null || criteria.aceptRow(row)) && !(operation.doOperation(row)))
					break;
			}
			return operation.getResult();
		}
	}
			
	private class InformacoesTmpXmlNFe
	{
		String codigoVolume = "";
		String origProd;
		double acumQtdVolAlt; // Acumulador para ser usado quando agrupa itens
	    double acumQtdeNeg;
	    double qtdNeg;
	    double totalImpImportacao; // vImpImp
	    double valorUnitario;
	    double vlrRepRed;
	    	   	
		boolean ehServicoComISS;
		boolean temSuframaNoItem;
	}
	
    /**
     * Summary of the Simples Nacional data: the highest rate, the ICMS total and whether any was
     * found.
     */
    private static class ResumoTGFDIN{
        private double maxAliqSimplesNacional;
        private double totalIcmsSimplesNacional;
        private boolean temSimplesNacional;
    }

    private static class TotaisItem{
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
	 * Holds ISS that is not withheld. totIss accumulates across items; vIssSeq holds only the
	 * current item's value.
	 */
	private class ImpostosNaoRetidos
	{
		private double totIss;
		private double vIssSeq;	
		private boolean contemAlgumImposto = false;

		/**
		 * Calling this with 0 still sets contemAlgumImposto to true.
		 */
		public void setvIssItemAndAddTot(double vIssSeq){
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
			this.contemAlgumImposto = true;
		}
		
		/**
		 * Resets only the per-item value. totIss and contemAlgumImposto persist across items.
		 */
		public void clearImpostosPorItem(){
			this.vIssSeq = 0;
		}
	}
	
	private String paramSEPINFORMDANFE;
	private Collection paramTOPNFEINTEGR;
	private String paramUNIPACITEDANTE;
	private boolean paramTemBeneficiamento;
	private boolean paramENVOBSNFE;
	private boolean paramENVOBSPADNFE;
	private boolean paramUSARUNIDPADNFE;
	private boolean paramVLRPRODSEMPIS;
	private boolean paramVLRPRODSEMINSS;
	private int paramCODPAISBRASIL;
	private int paramCODTABPMC;
	private int paramORDITENS;
	private int paramRAZDESTINADANFE;
	private int paramComprimentoDescrProd;
	private int paramCodObsGarantido;
	private boolean paramIMPHRSAIDADANFE;
	private boolean paramUSADESCGRDCAR;

	private boolean paramEscondeDetFatura;
	private String paramVersaoSistema;

	private boolean paramUsaDescontoEspecialParceiro;

	private boolean paramVlrOutroItensSemICMS;
	
	private boolean paramUsaDescricaoNFE;
	private boolean paramDivideVlrTotQtdNeg;
	private boolean paramUsaDtEntSaiServ;
	
	private Collection paramCfopDevolucao;
	
	/**
	 * Cleared and refilled through add; read only through select.
	 */
	private InMemoryDataSet<ImpostoItem> tgfDinMemDS; // mem table com os impostos dos itens
	private String paramNATTITNAONOT;
	private int paramTIPTITGNREST;
	
	private boolean paramSomaImpRetVlrNota;
	private boolean paramDestacaImpNaoRetNfeMista;
	
	private boolean paramUsaCodVolParc;
	
	private String paramUFsExigemIEHomol;
	
	private boolean paramUsaPlacaNaCentral;
	private String paramPesoNotex;
	private String paramUFsIEstDifal;
		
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
	private NativeSql queTitulosDaNota;
	private NativeSql queTemTGFIDI;
	private NativeSql queTemTGFIII;
	private NativeSql queTGFTAB;
	private NativeSql queContingenciaNota;
	private NativeSql quePedidoItem;
	private NativeSql queSafra;
	private NativeSql queTGFPCO;
	private NativeSql queTGFPIM;
	private NativeSql queResultAnalise;
	private NativeSql queGrandesCargas;
	private NativeSql queTGFDGC;
	private NativeSql queTGFSEM;
	private NativeSql queTotTGFIII;
	private NativeSql queTotTGFIDI;
	private NativeSql queIPIDEVOL;
	private NativeSql queINSSRetido;
	private NativeSql queTGFIMN;
	private NativeSql queTGFIMN_NAO_RETIDO;
	private NativeSql queTGFICM;
	private NativeSql queTotIte;
	
	private NativeSql queTGFUNP;
	
	private StringBuffer sqlQueTGFITE;
	private StringBuffer sqlQueTGFDIN;

	private ResultSet rsetTGFCAB;
	private ResultSet rsetTGFITE;

	// TOP e TPV da nota
	private DynamicVO tipoOperacaoVO;
	private DynamicVO tipoNegociacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	private DynamicVO produtoVO;
	private Map<BigDecimal, DynamicVO> cacheUnidadesAlternativasTributacao;

    private Map<Timestamp, BigDecimal> cacheTabelaMedicamentos;
    private Map<String, BigDecimal> cachePrecoMedicamento;
    private Map<String, BigDecimal> cachePedido;
    private Set cacheKit_PA;
    private Map<String, String> cacheVolumesPorParceiro;

	private boolean confirmouDescontoGrandesCargas;
	private boolean temValorLiquidoItemNfe;

	private boolean geracaoApenasXmlConferencia;
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private double baseStANTPrimeiroItem;

	private BigDecimal difOutrosNotaImportacao;
    private Set<Integer> obsPadraoItensNota;
    private TotaisItens totaisItens;
	private String modeloBaseIcms;
    private String modeloBaseSt;

	private boolean tgfiteTemVlrJuros = false;
	private String complementosItem;

	private Collection<Element> camposComplementoXml;

	private ResumoTGFDIN resumoTGFDIN;
	private boolean parceiroTemSuframa;
	private boolean notaTemCFOP6109;
	private boolean homologacao;

	private boolean agruparProdutosNfe;
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private boolean processandoUltimoItemAgrupado;

	private BigDecimal totalVOutrosItens;

	private int numeroItem;
	private int tipoImpItensNota;
	private TotaisItem totaisItem;
	private ImpostosRetidos impostosRetidos; 
	private ImpostosNaoRetidos impostosNaoRetidos; 

	private boolean incluirElemVlrTotalTributos;
	private String incluirElemVlrTotalTributosFonte;
	private boolean incluirInfAdVlrTotalTributosComplementoItem;
	/**
	 * Computed once at class load from the literal, as epoch milliseconds.
	 */
	private static final long DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO = TimeUtils.buildTimestamp("01/06/2013").getTime();
	private static final String DESC_VALOR_APROXIMADO_DOS_TRIBUTOS = "Val. aprox. tributos: ";
	private static final String DESC_VALOR_APROXIMADO_DOS_TRIBUTOS_NOTA = "Total aproximado de tributos da nota: ";
	private boolean isIncluirElemVlrTotalTributosFonte;
	private boolean isIncluirElemvTotTribCalculado = false;
	private boolean ehVersaoNFe3 = false;
	private boolean ehNFCe = false;
	
	private Collection<BigDecimal> numNotaNFEOrigem;

	private Timestamp dhEmiss;
    private String fusoEmissEpec;
    
	private final static String NAO_CALC_DIGITA = "B";
	private final static String TIP_MOV_DEV_COMPRA = "E";
	private final static int CFOP_SAIDA_ANULACAO_DENTRO_ESTADO = 5206;
	private final static int CFOP_SAIDA_ANULACAO_FORA_ESTADO = 6206;
	private final static int CFOP_SAIDA_ANULACAO_EXTERIOR = 7206;
	private final static String VENDA = "V";
	private final static String DEV_VENDA = "D";
	
	private double pesoBruto = 0d;
	private double pesoLiquido = 0d;
	
	private boolean paramUsaProcDadosAdicionaisNFE;
	private int versaoNFe;
	private double valorTotalNota;
	
}
