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
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.XMLUtils;
import java.util.HashSet;
import java.util.List;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import java.io.StringReader;
import java.sql.SQLException;
import org.jdom.input.SAXBuilder;
import java.util.Date;
import br.com.meldaria.modelcore.comercial.impostos.CidadesOrigemDestino;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.ParamsBuscaCidadesOrigemDestino;
import com.meldaria.util.ValidadorEmail;
import java.util.TreeSet;
import com.meldaria.util.BigDecimalUtil;
import java.util.Arrays;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import java.util.GregorianCalendar;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import java.sql.Types;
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
import java.util.StringTokenizer;
import java.util.Calendar;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;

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
    /**
     * Pattern "#0.00" always prints at least one integer digit and exactly two decimals, e.g. 5
     * gives "5.00" and 0.5 gives "0.50". DecimalFormat rounds HALF_EVEN by default. Both formats
     * are static and shared by every instance of this class.
     */
    private static final DecimalFormat dfValor2_en = new DecimalFormat( "#0.00",  DS_POINT );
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
	/**
	 * The pattern has no zone, so callers append the UF offset to the formatted text.
	 */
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
            // retorna false para encerrar a varredura
            boolean doOperation( T row );
		} 
		
        @SuppressWarnings("unused")
        public void add(T objt)
        {
            rows.add(objt);
        }
		
		public void clear()
		{
			this.rows.clear();
		}
		
        /**
         * Runs operation over each row that criteria accepts, in collection order. A null criteria
         * accepts every row. The scan stops at the first row for which doOperation returns false.
         * The result is whatever the operation holds then, which may be its initial value when no
         * row matched.
         */
        public Object select( Criteria<T> criteria, Operation<T> operation )
        {
            Iterator<T> ite = rows.iterator();
            while ( ite.hasNext() ) {
                T row = ite.next();
                if ( ( criteria == null || criteria.aceptRow( row ) ) && !operation.doOperation( row ) )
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
	/**
	 * Tipos de operacao em que a inscricao estadual do destinatario vem da empresa
	 */
	private Collection paramTOPNFEINTEGR;
	private String paramUNIPACITEDANTE;
	private boolean paramTemBeneficiamento;
	private boolean paramENVOBSNFE;
	private boolean paramENVOBSPADNFE;
	private boolean paramUSARUNIDPADNFE;
	private boolean paramVLRPRODSEMPIS;
	private boolean paramVLRPRODSEMINSS;
	private int paramCODPAISBRASIL;
	//Nota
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
    /**
     * Holds the tax rows of the note, keyed by item sequence, tax code and incidence. The lookups
     * below scan it linearly.
     */
    private InMemoryDataSet<ImpostoItem> tgfDinMemDS; // mem table com os impostos dos itens
	/**
	 * Lista de naturezas separadas por virgula
	 */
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

	/**
	 * Atributos mapeados de acordo com o layout do Sistema
	 */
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
	/**
	 * Bean com o somatorio de informacoes dos itens
	 */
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
	/**
	 * Bean com os valores de tributos do item corrente
	 */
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
	/**
	 * Indica que a carga tributaria media dos impostos (TAG vTotTrib) foi calculada
	 */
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
	
	//PESO BRUTO/PESO LÍQUIDO
	private double pesoBruto = 0;
	private double pesoLiquido = 0d;
	
	private boolean paramUsaProcDadosAdicionaisNFE;
	private int versaoNFe;
	private double valorTotalNota;
	

	private void inicializaQueries() throws Exception {
        
        
	    // The session opened here is closed only by releaseResources.
	    jdbc = dwfFacade.getJdbcWrapper();
	    jdbc.openSession();
	    queTGFCAB = new NativeSql(jdbc);
		queTGFCAB.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
		queTGFCAB.setReuseStatements(true);

		queTGFITE = new NativeSql(jdbc);
		queTGFITE.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFITE.sql");
		queTGFITE.setReuseStatements(true);
		sqlQueTGFITE = new StringBuffer();
        // Keeps its own copy of the loaded SQL text, so later edits to the query buffer do not
        // change it.
        sqlQueTGFITE.append(queTGFITE.getSqlBuf());
        
                
        queTGFDIN = new NativeSql(jdbc);
		queTGFDIN.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFDIN.sql");
		queTGFDIN.setReuseStatements(true);
        sqlQueTGFDIN = new StringBuffer();
        sqlQueTGFDIN.append(queTGFDIN.getSqlBuf());
        
       

		queTGFITE_PA = new NativeSql(jdbc);
		queTGFITE_PA.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFITE_PA.sql");
		queTGFITE_PA.setReuseStatements(true);

        queryNOTAORIG=new NativeSql(jdbc);
        queryNOTAORIG.appendSql(" SELECT distinct CABO.CODEMP, CABO.CODTIPOPER, CABO.DHTIPOPER");
        queryNOTAORIG.appendSql(" , CABO.CODMODDOCNOTA, CABO.CODPARC ");
        queryNOTAORIG.appendSql(" , CABO.CHAVENFE, CABO.DTNEG, CABO.SERIENOTA ");
        queryNOTAORIG.appendSql(" , CABO.NUMNOTA ");
        queryNOTAORIG.appendSql(" , CABO.NROREDZ, CABO.CODMAQ, CABO.NROCAIXA ");
        queryNOTAORIG.appendSql(" FROM TGFVAR VAR ");
        queryNOTAORIG.appendSql(" , TGFCAB CABO ");
        queryNOTAORIG.appendSql(" WHERE VAR.NUNOTA = :NUNOTA");
        // Skips rows that point to the note itself and rows with sequence 0, and keeps only origin
        // notes with status 'L'. Distinct with ORDER BY gives each origin note once, in
        // note-number order.
        queryNOTAORIG.appendSql(" AND VAR.NUNOTA <> VAR.NUNOTAORIG ");
        queryNOTAORIG.appendSql(" AND CABO.NUNOTA = VAR.NUNOTAORIG ");
        queryNOTAORIG.appendSql(" AND CABO.STATUSNOTA = 'L' ");
        queryNOTAORIG.appendSql(" AND VAR.SEQUENCIA <> 0 ");
        queryNOTAORIG.appendSql(" AND VAR.SEQUENCIAORIG <> 0 ");
        queryNOTAORIG.appendSql(" ORDER BY CABO.NUMNOTA ");
        queryNOTAORIG.setReuseStatements(true);
		
		
		queTGFLOT = new NativeSql(jdbc);
		queTGFLOT.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFLOT.sql");
		queTGFLOT.setReuseStatements(true);

		queTGFEST = new NativeSql(jdbc);
		queTGFEST.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFEST.sql");
		queTGFEST.setReuseStatements(true);
		
		queTGFCABOrigem = new NativeSql(jdbc);
		// Loads the same SQL as queTGFCAB through its own instance, so it can run while the header
		// result set stays open.
		queTGFCABOrigem.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFCAB.sql");
		queTGFCABOrigem.setReuseStatements(true);

		queTGFIDI = new NativeSql(jdbc);
		queTGFIDI.setReuseStatements(true);
		queTGFIDI.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIDI.sql");

		queTGFIAD = new NativeSql(jdbc);
		queTGFIAD.setReuseStatements(true);
		queTGFIAD.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIAD.sql");

		queTGFIII = new NativeSql(jdbc);
		queTGFIII.setReuseStatements(true);
		queTGFIII.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIII.sql");

		queTGFIIIItens = new NativeSql(jdbc);
		queTGFIIIItens.setReuseStatements(true);
		queTGFIIIItens.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIIIItens.sql");

		queTGASAF = new NativeSql(jdbc);
		queTGASAF.setReuseStatements(true);
		queTGASAF.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGASAF.sql");
		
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
		// Passing SEQUENCIA = 0 sums the whole note; any other value sums that single item.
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
		queContingenciaNota.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queContingenciaNota.sql");
		queContingenciaNota.setReuseStatements(true);

		quePedidoItem = new NativeSql(jdbc);
		quePedidoItem.loadSql(this.getClass(), "sql/GeradorXmlNFe2_quePedidoItem.sql");
		quePedidoItem.setReuseStatements(true);

		queTGFTAB = new NativeSql(jdbc);
		queTGFTAB.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFTAB.sql");
		queTGFTAB.setReuseStatements(true);
		// CODTAB is bound once at initialization, so paramCODTABPMC must already be set before
		// this method runs.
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

		queTGFSEM = new NativeSql(jdbc);
		queTGFSEM.appendSql("SELECT * FROM TGFSEM WHERE CODPROD = :CODPROD AND CODEMP = :CODEMP");
		queTGFSEM.setReuseStatements(true);

		queIPIDEVOL = new NativeSql(jdbc);
		queIPIDEVOL.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queIPIDEVOL.sql");
		queIPIDEVOL.setReuseStatements(true);
		// The column check runs once per initialization, not once per note.
		tgfiteTemVlrJuros = dwfFacade.getDAOInstance("ItemNota").columnExistsAtDatabase("VLRJUROS");

		queINSSRetido = new NativeSql(jdbc);
		queINSSRetido.appendSql("SELECT SUM(VALOR) AS VALOR FROM TGFDIN WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA" +
				" AND CODIMP = 5 AND TIPO = -1");
		queINSSRetido.setReuseStatements(true);

		// These statements exist only when their parameter is on. Otherwise the field stays null,
		// so any use must check the same flag.
		if (paramSomaImpRetVlrNota) {
			queTGFIMN = new NativeSql(jdbc);
			queTGFIMN.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIMN.sql");
			queTGFIMN.setReuseStatements(true);
		}

		if (paramDestacaImpNaoRetNfeMista) {
			queTGFIMN_NAO_RETIDO = new NativeSql(jdbc);
			queTGFIMN_NAO_RETIDO.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTGFIMN_NAO_RETIDO.sql");
			queTGFIMN_NAO_RETIDO.setReuseStatements(true);
		}

		queTotIte = new NativeSql(jdbc);
		// Only rows with SEQUENCIA above zero enter the item totals.
		queTotIte.appendSql("SELECT SUM(VLRTOT) AS TOTALITE, SUM(VLRDESC) AS TOTALDESC FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
		queTotIte.setReuseStatements(true);

		queTGFICM = new NativeSql(jdbc);
		queTGFICM.appendSql("SELECT OUTORGA FROM TGFICM WHERE IDALIQ = :IDALIQ");
		queTGFICM.setReuseStatements(true);

		queTGFUNP = new NativeSql(jdbc);
		queTGFUNP.appendSql("SELECT CODVOLPARC FROM TGFUNP WHERE CODPARC = :CODPARC AND CODVOL = :CODVOL ");
		queTGFUNP.setReuseStatements(true);


	}

    /**
     * Closes the session opened in inicializaQueries; call it once the instance is no longer used.
     */
    public void releaseResources() throws Exception {
        JdbcWrapper.closeSession(jdbc);
    }

	public BigDecimal getCodigoEmpresaNotaGerada() {
		return empresaVO.asBigDecimal("CODEMP");
	}

	public boolean hasValorLiquidoItemNfe() {
		return temValorLiquidoItemNfe;
	}

	/**
	 * Same as the full overload with no emission time and no EPEC time zone.
	 */
	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe) throws Exception {
		return gerarXmlNota(numeroUnicoNota, chaveNFe, null);
	}

	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe, Timestamp dhEmiss) throws Exception {
		return gerarXmlNota(numeroUnicoNota, chaveNFe, dhEmiss, null);
	}

	/**
	 * @return o node NFe.
	 */
	public Element gerarXmlNota(BigDecimal numeroUnicoNota, ChaveNFe chaveNFe, Timestamp dhEmiss, String fusoEmissEpec) throws Exception {
		Element nfe = new Element("NFe");

        // A missing session property means false; any value set there must be a Boolean or the
        // cast fails.
        this.geracaoApenasXmlConferencia =    JapeSession.getProperty("geracaoApenasXmlConferencia") != null ?
                (Boolean)JapeSession.getProperty("geracaoApenasXmlConferencia") : false;

		try {
			this.dhEmiss = dhEmiss;
			this.fusoEmissEpec = fusoEmissEpec;

			// The instance keeps per-note state in fields, so everything a previous note left
			// behind is reset here before loading the next one. Two overlapping calls on one
			// instance would overwrite each other's state.
			totaisItens.reset();

			pesoLiquido = 0;
			pesoBruto = 0;
			notaTemCFOP6109 = false;
			baseStANTPrimeiroItem = 0;
			obsPadraoItensNota = new HashSet<Integer>();
			infTmpXmlNFe = new InformacoesTmpXmlNFe();
			// The per-partner volume cache lives only for one note, while the alternative-unit
			// cache below is kept for the life of the instance.
			if (cacheVolumesPorParceiro == null) {
				cacheVolumesPorParceiro = new HashMap<String, String>();
			} else {
				cacheVolumesPorParceiro.clear();
			}

			iniciaUnidadesAlternativasTributacao();

			//Start - Carga de dados.
			carregaNota(numeroUnicoNota);

			incluirInfAdVlrTotalTributosComplementoItem = false;
			// The total-taxes element is included only when the parameter is on and the movement
			// type is 'V'. Production also requires today to be on or after the start constant;
			// homologation skips that check.
			incluirElemVlrTotalTributos = MGECoreParameter.getParameterAsBoolean("com.nfe.gerar.total.tributacao") &&
					"V".equals(rsetTGFCAB.getString("TIPMOV")) &&
					(homologacao || TimeUtils.getToday() >= DT_INI_VISUALIZAR_VALOR_TOTAL_TRIBUTOS_AMB_PRODUCAO);
			incluirElemVlrTotalTributosFonte = (String)MGECoreParameter.getParameter("nome.fonte.responsavel.calculo.carga.media");
			isIncluirElemVlrTotalTributosFonte = "".equals(incluirElemVlrTotalTributosFonte);

			// NUNOTA is bound here once per note. Every later use of these reused statements
			// depends on this binding.
			queTGFITE.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIDI.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIAD.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFIII.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGASAF.setNamedParameter("NUNOTA", numeroUnicoNota);
			queSafra.setNamedParameter("NUNOTA", numeroUnicoNota);

			carregaImpostosNota2(numeroUnicoNota);
			carregarIteProdutosAcabados(numeroUnicoNota);
			prepararCurtoCircuitos(numeroUnicoNota);
			carregarTGFTAB();
			carregaComplementosItens();

			//End - Carga de dados.

			//Start - Preenchimento da geração do XML.
			addInfNfe(nfe, chaveNFe);
			//End - Preenchimento da geração do XML.
		} finally {
			// The result sets are closed even when loading or building fails, but the prepared
			// statements and the session stay open until releaseResources.
			JdbcUtils.closeResultSet(rsetTGFCAB);
			JdbcUtils.closeResultSet(rsetTGFITE);
		}

		// The namespace is applied only after the whole tree is built, so elements added at any
		// depth get it. It is skipped when an exception is thrown.
		XMLUtils.setNamespaceRecursively(nfe, Constants.NAMESPACE);
		return nfe;
	}

	/**
	 * A new query is built on every call because its SQL text depends on ehNFCe and on the nature
	 * filter.
	 */
	private void abreQueryTitulosDaNota(BigDecimal numeroUnicoNota, boolean ehNFCe) throws Exception {
		queTitulosDaNota = new NativeSql(jdbc);
		if (ehNFCe) {
			queTitulosDaNota.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTitulosDaNotaNFCe.sql");
		} else {
			queTitulosDaNota.loadSql(this.getClass(), "sql/GeradorXmlNFe2_queTitulosDaNota.sql");
		}

		List<BigDecimal> listNaturezaIgnoradas = parseParamNATTITNAONOT();
		// The filter is injected only for a non-empty list, replacing the placeholder comment in
		// the SQL. With no natures configured, the placeholder stays and the query is unfiltered.
		if (!listNaturezaIgnoradas.isEmpty()) {
			StringUtils.replaceString("/*FILTRO_NATUREZA*/",
					new StringBuilder(" AND ").
							append(SQLUtils.buildINClauseByValues("FIN.CODNAT NOT", listNaturezaIgnoradas)).
							toString(),
					queTitulosDaNota.getSqlBuf(),
					false);
		}

		queTitulosDaNota.setReuseStatements(true);
		queTitulosDaNota.setNamedParameter("NUNOTA", numeroUnicoNota);
		queTitulosDaNota.setNamedParameter("TIPTITGNREST", paramTIPTITGNREST);
	}

	/**
	 * Built once per instance and then reused. It is keyed by CODPROD, so when a product has more
	 * than one tributation unit, the last one found wins.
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
	 * Loads the header row and its related records, then rebuilds the item and tax queries. It
	 * must run before the other loaders, since they read rsetTGFCAB and the VOs it fills.
	 */
	private void carregaNota(BigDecimal numeroUnicoNota) throws Exception, SQLException
	{
		numNotaNFEOrigem  = new ArrayList<BigDecimal>();

		//Busca dados da nota(Cabeçalho)
		queTGFCAB.setNamedParameter("NUNOTA", numeroUnicoNota);
		// The result set stays open in a field, positioned on the header row, for later reads of
		// DTNEG, SERIENOTA and VLRLIQITEMNFE.
		rsetTGFCAB = queTGFCAB.executeQuery();

		if (!rsetTGFCAB.next())
			throw new IllegalArgumentException("Nota número " + numeroUnicoNota + " não encontrada para a geração de XML!");

		empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMP"));
		tipoOperacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPOPER"), rsetTGFCAB.getTimestamp("DHTIPOPER")});
		tipoNegociacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[]{rsetTGFCAB.getBigDecimal("CODTIPVENDA"), rsetTGFCAB.getTimestamp("DHTIPVENDA")});
		parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsetTGFCAB.getBigDecimal("CODPARC"));

		//Verificando se o parceiro possui Classificação de ICMS definida no cadastro
		if(StringUtils.getEmptyAsNull(parceiroVO.asString("CLASSIFICMS")) == null) {
			throw new Exception("Parceiro " + parceiroVO.asInt("CODPARC") + " não possui Classificação de ICMS definida no cadastro, verifique.");
		}

		parceiroTemSuframa = StringUtils.getEmptyAsNull(parceiroVO.asString("ComplementoParc.CODSUFRAMA")) != null;

		// Homologation is on only when the company NFE setting is exactly "2".
		homologacao = "2".equals(empresaVO.asString("EmpresaFinanceiro.NFE"));

		temValorLiquidoItemNfe = ComercialUtils.temValorLiquidoItemNfe(tipoOperacaoVO.asInt("CODMODDOC"),empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE"), empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFCE"), rsetTGFCAB.getString("VLRLIQITEMNFE"));

		// Layouts from 502 up count as version 3.
		ehVersaoNFe3 = ComercialUtils.getVersaoNFeEmpresa(tipoOperacaoVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")) >= 502;
		// Document model 65 marks NFC-e.
		ehNFCe = tipoOperacaoVO.asInt("CODMODDOC") == 65;

		versaoNFe = ComercialUtils.getVersaoNFeEmpresa(tipoOperacaoVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));

		// Must run last here, because it reads tipoOperacaoVO and the header row.
		atualizaQueTGFITE();
	}

	private void atualizaQueTGFITE() throws Exception 
	{
		// Both queries are rebuilt from the stored base SQL before options are applied. Otherwise
		// columns appended for an earlier note, like ", ITE.CODPROD", would be appended again.
		queTGFITE.resetSqlBuf();
		queTGFITE.appendSql(sqlQueTGFITE.toString());

		queTGFDIN.resetSqlBuf();
		queTGFDIN.appendSql(sqlQueTGFDIN.toString());

		//Forma de impressão de itens de kit
		tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"),rsetTGFCAB.getString("SERIENOTA"));
		// Mode 0 changes both the item and tax queries, and mode 1 only the item query. Mode 2 is
		// used later to load the kit finished products.
		if (tipoImpItensNota == 0) {
			queTGFITE.removeSQLComment("IMPITENSNFE_ZERO");
			queTGFDIN.removeSQLComment("IMPITENSNFE_ZERO");
		} else if (tipoImpItensNota == 1) {
			queTGFITE.removeSQLComment("IMPITENSNFE_UM");
		}
		agruparProdutosNfe = ComercialUtils.agruparProdutosNfe(tipoOperacaoVO, rsetTGFCAB.getString("SERIENOTA"));
		if (agruparProdutosNfe) {
			// In grouped mode, orders 0, 1, 5 to 8 and 11 all fall into the default and use
			// ORDITENS_UM.
			int paramORDITENSAUX = paramORDITENS;
			switch (paramORDITENSAUX){
				case 2:
					queTGFITE.removeSQLComment("ORDITENS_DOIS");
					queTGFITE.removeSQLComment("LIGACAO_PRODUTO");
					// The base item SQL must end in a comma-separated column list. The product
					// column has to come before the fixed columns appended after the switch.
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
			// Leading comma: these columns extend the list left by the cases above, including
			// orders 3 and 4 that add no product column.
			queTGFITE.appendSql(", ITE.USOPROD, ITE.CODTRIB, ITE.CSTIPI, ITE.CODCFO, ITE.CODVOL, ITE.VLRUNIT, ITE.ALIQICMS, ITE.ALIQIPI, ITE.SEQUENCIA ");
		}
		else {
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
				// Any order value outside 0 to 11 gets the same ordering as 0.
				default:
					queTGFITE.removeSQLComment("ORDITENS_ZERO");
					break;
			}
		}
	}

	private void carregaImpostosNota2(BigDecimal numeroUnicoNota) throws Exception
	{
		ResultSet rset = null;

		try
		{
			queTGFDIN.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFDIN.setNamedParameter("CODOBSPADRAO", paramCodObsGarantido);
			rset = queTGFDIN.executeQuery();

			// Totals and dataset are cleared per note so values from an earlier note on this
			// instance do not carry over.
			resumoTGFDIN.maxAliqSimplesNacional = 0d;
			resumoTGFDIN.totalIcmsSimplesNacional = 0d;
			resumoTGFDIN.temSimplesNacional = false;

			tgfDinMemDS.clear();

			Map mPrincipal = new HashMap();
			while (rset.next())
			{
				GeradorXmlNFe2.ImpostoItem imposto = new GeradorXmlNFe2.ImpostoItem();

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

				// Rows sharing item sequence and tax code fold into one summary entry. The first
				// row is cloned and marked with codIncidencia -1. Later rows add only their
				// amounts, so rate, CST and IVA stay those of the first row.
				String chavePrincipal = imposto.sequenciaItem + ":" + imposto.codigoImposto;

				if (!mPrincipal.containsKey(chavePrincipal))
				{
					GeradorXmlNFe2.ImpostoItem principal = (GeradorXmlNFe2.ImpostoItem) imposto.clone();
					principal.codIncidencia = -1;
					mPrincipal.put(chavePrincipal, principal);

					// Adiciona no DS principal
					tgfDinMemDS.add(principal);
				}
				else
				{
					GeradorXmlNFe2.ImpostoItem principal = (GeradorXmlNFe2.ImpostoItem) mPrincipal.get(chavePrincipal);
					principal.base += imposto.base;
					principal.baseReduzida += imposto.baseReduzida;
					principal.VLRREPRED += imposto.VLRREPRED;
					principal.pauta += imposto.pauta;
					principal.valor += imposto.valor;
					principal.vlrDifalDest += imposto.vlrDifalDest;
					principal.vlrDifalRem += imposto.vlrDifalRem;
					principal.vlrFcp += imposto.vlrFcp;
					principal.baseDifal += imposto.baseDifal;
					principal.baseFcp += imposto.baseFcp;
					principal.baseFCPInterno += imposto.baseFCPInterno;
					principal.vlrFCPInterno += imposto.vlrFCPInterno;
				}

				// Only tax code 1 rows with a positive CST count as Simples Nacional. They give
				// the highest rate and the sum of values, e.g. rates 2.5 and 4.0 with values 10
				// and 20 give max 4.0 and total 30.
				if (imposto.codigoImposto == 1 && imposto.CST > 0)
				{
					resumoTGFDIN.temSimplesNacional = true;
					if (imposto.aliquota > resumoTGFDIN.maxAliqSimplesNacional)
						resumoTGFDIN.maxAliqSimplesNacional = imposto.aliquota;
					resumoTGFDIN.totalIcmsSimplesNacional += imposto.valor;
				}

				// Adiciona no DS da memória
				tgfDinMemDS.add(imposto);
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
		}
	}

	// Obtém os produtos acabados dos kits da nota
	private void carregarIteProdutosAcabados(BigDecimal nuNota) throws Exception {
		// Rebuilt for every note and left empty unless the kit print mode is 2.
		cacheKit_PA = new HashSet();
		if (tipoImpItensNota == 2) {
			ResultSet rset = null;
			try {
				queTGFITE_PA.setNamedParameter("NUNOTA", nuNota);
				rset = queTGFITE_PA.executeQuery();
				while (rset.next())
					cacheKit_PA.add(rset.getInt(1));
			}
			finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	private void prepararCurtoCircuitos(BigDecimal nuNota) throws Exception {
		ResultSet rsTGFIDI = null;
		ResultSet rsTGFIII = null;

		try {
			queTemTGFIDI.setNamedParameter("NUNOTA", nuNota);
			rsTGFIDI = queTemTGFIDI.executeQuery();
			// Only existence matters. True when the note has at least one row.
			totaisItens.temTGFIDI = rsTGFIDI.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIDI);
		}

		try {
			queTemTGFIII.setNamedParameter("NUNOTA", nuNota);
			rsTGFIII = queTemTGFIII.executeQuery();
			totaisItens.temTGFIII = rsTGFIII.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIII);
		}
	}

	private void carregarTGFTAB() throws Exception {
		// A PMC table parameter of 0 turns off the table lookup.
		if (paramCODTABPMC == 0)
			return;

		Timestamp dataNegociacao = rsetTGFCAB.getTimestamp("DTNEG");
		// The cache is keyed by the exact negotiation timestamp. A date with no table in force is
		// not cached, so it is queried again each time.
		BigDecimal numeroTabela = (BigDecimal) cacheTabelaMedicamentos.get(dataNegociacao);

		if (numeroTabela != null)
			return;

		ResultSet rsetTGFTAB = null;
		try {
			queTGFTAB.setNamedParameter("DTVIGOR", dataNegociacao);
			rsetTGFTAB = queTGFTAB.executeQuery();

			if (rsetTGFTAB.next())
				cacheTabelaMedicamentos.put(dataNegociacao, rsetTGFTAB.getBigDecimal("NUTAB"));
		}
		finally {
			JdbcUtils.closeResultSet(rsetTGFTAB);
		}
	}

	private void carregaComplementosItens() throws Exception {
		complementosItem = empresaVO.asString("EmpresaFinanceiro.COMPLITEMNOTA");
		camposComplementoXml = new ArrayList<Element>();

		//Se a configuração estiver cadastrada, carrega os campos
		if (!StringUtils.isEmpty(complementosItem)) {
			SAXBuilder builder = new SAXBuilder();
			// Não resolve entidades externas do XML de configuração
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Malformed configuration XML throws here and stops generation.
			Element complementos = builder.build(new StringReader(complementosItem)).getRootElement();
			// Only direct children named "field" are used. The list is empty if there are none.
			camposComplementoXml = complementos.getChildren("field");
		}
		//Senão, verifica se existe o código da configuração do MGE pra avisar o usuário
		else if (temComplementoMge()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Existe configuração de informações complementares para os itens da nota para o MGE/Mitra.\n");
			msg.append("Cadastre a configuração para o Meldaria-W na tela de preferências da \n");
			msg.append("empresa, no botão de Outras Opções 'Complemento para Itens da Nota (Web)'. Cód. Empresa: " + empresaVO.asBigDecimal("CODEMP"));
			throw new IllegalStateException(msg.toString());
		}
	}

	private boolean temComplementoMge() throws Exception, SQLException {
		ResultSet rset = null;
		try {
			NativeSql tsiconfSql = new NativeSql(jdbc);
			tsiconfSql.appendSql("SELECT * FROM TSICONF WHERE (FORM LIKE :CHAVE AND CODUSU = 0) OR (FORM LIKE 'FINUPREF_CPIT' AND CODUSU = :CODUSU)");
			BigDecimal codemp = empresaVO.asBigDecimal("CODEMP");
			// The form key is built from the company code, formatted by stringZero to width 3.
			tsiconfSql.setNamedParameter("CHAVE", "FINUPREF_CPIT_"+StringUtils.stringZero(codemp, 3));
			tsiconfSql.setNamedParameter("CODUSU", codemp);
			rset = tsiconfSql.executeQuery();

			return rset.next();
		}
		finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Responsável por montar o infNFe e adicioná-lo ao elemento da NF-e.
	 */
	private void addInfNfe(Element nfe, ChaveNFe chaveNfe) throws SQLException, Exception {
		// The children of infNFe appear in the order of the calls below. Moving a call changes the
		// element order in the output.
		Element infNfe = new Element("infNFe");
		infNfe.setAttribute("versao", NFeUtils.getVersaoTag("NFe",tipoOperacaoVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")));

		// The Id attribute is "NFe" followed by the access key.
		infNfe.setAttribute("Id","NFe" + chaveNfe.getChave());

		addIdeTo(infNfe, chaveNfe);

		addEmitenteTo(infNfe);

		addDestinatarioTo(infNfe);

		addEntregaTo(infNfe);

		addAutXML(infNfe);

		addItensTo(infNfe);

		updateInsMunicipal(infNfe);

		addTotalTo(infNfe);

		addTransporte(infNfe);

		addDadosCobranca(infNfe);

		addDadosPagamento(infNfe);

		addInformacoesAdicionaisTo(infNfe);

		addInformacoesExportacaoTo(infNfe);

		addInformacoesCompraTo(infNfe);

		nfe.addContent(infNfe);
	}

	/**
	 * Builds the ide block. It reads the current row of rsetTGFCAB and the TOP, negotiation and
	 * company VOs, which must all be set beforehand.
	 */
	private void addIdeTo(Element infNfe, ChaveNFe chaveNfe) throws Exception {
		boolean ehNfeEstorno = ("S".equals(this.tipoOperacaoVO.asString("NFEESTORNO")));
		String finalidade = NFeUtils.finalidadeEmissaoNFe(this.rsetTGFCAB.getBigDecimal("NUNOTA"),
				this.tipoOperacaoVO.asString("TIPMOV"), this.tipoOperacaoVO.asString("NFE"), ehNfeEstorno,
				this.ehVersaoNFe3, this.paramCfopDevolucao, this.jdbc);

		Element ide = new Element("ide");
		XMLUtils.addContentElement(ide, "cUF", this.empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ide, "cNF", chaveNfe.getNumeroAleatorio());
		XMLUtils.addContentElement(ide, "natOp", "");

		// indPag is written only when versaoNFe is below 600.
		if (this.versaoNFe<600) {
			String formaPagamento = ComercialUtils.getIndicadorPagamento(this.tipoOperacaoVO.asInt("ATUALFIN"),
					this.rsetTGFCAB.getInt("CODTIPVENDA"), 0, 0,
					this.tipoNegociacaoVO.asString("SUBTIPOVENDA"));
			XMLUtils.addContentElement(ide, "indPag", formaPagamento);
		}
		XMLUtils.addContentElement(ide, "mod", ComercialNFEUtils.getCodModDocGov(this.tipoOperacaoVO.asInt("CODMODDOC")));
		XMLUtils.addContentElement(ide, "serie", NFeUtils.validaSerie(this.rsetTGFCAB.getString("SERIENOTA")));
		XMLUtils.addContentElement(ide, "nNF", chaveNfe.getNumeroNota());

		String dhEmissCalculado = null;

		if (this.ehVersaoNFe3) {
			if (this.dhEmiss != null) {
				String uf = this.empresaVO.asString("Cidade.UnidadeFederativa.UF");

				// An EPEC time zone, when set, overrides the zone derived from the company's UF.
				if (this.fusoEmissEpec != null) {

					dhEmissCalculado = yyyyMMddTHHmmssHifenFormat.format(this.dhEmiss) + this.fusoEmissEpec;
				} else {

					dhEmissCalculado = yyyyMMddTHHmmssHifenFormat.format(this.dhEmiss)
							+ NfeTimeZone.getInstance().getTimeZoneByUf(uf);
				}

				XMLUtils.addContentElement(ide, "dhEmi", dhEmissCalculado);
			} else {
				XMLUtils.addContentElement(ide, "dhEmi",
						buildDataHoraTimeZone(this.rsetTGFCAB.getTimestamp("DTNEG")));
			}
		} else {
			XMLUtils.addContentElement(ide, "dEmi",
					yyyyMMddHifenFormat.format(this.rsetTGFCAB.getTimestamp("DTNEG")));
		}

		boolean imprimirNFeSemDtEntSaida = "S".equals(this.tipoOperacaoVO.asString("NFESEMDTENTSAI"));

		Timestamp dataEntradaSaida = this.rsetTGFCAB.getTimestamp("DTENTSAI");

		if (this.ehVersaoNFe3) {
			// dhSaiEnt is omitted for NFC-e, when the TOP sets NFESEMDTENTSAI to S, or when
			// DTENTSAI is null.
			if ((!this.ehNFCe) && (!imprimirNFeSemDtEntSaida) && (dataEntradaSaida != null)) {
				Timestamp hrEntSai = this.rsetTGFCAB.getTimestamp("HRENTSAI");
				String dhSaiEntCalculado = null;

				if (hrEntSai != null) {
					dhSaiEntCalculado = buildDataHoraTimeZone(dataEntradaSaida, hrEntSai);
				} else {
					dhSaiEntCalculado = buildDataHoraTimeZone(dataEntradaSaida);
				}

				if (StringUtils.isEmpty(dhEmissCalculado)) {
					XMLUtils.addContentElement(ide, "dhSaiEnt", dhSaiEntCalculado);
				} else {
					// remove o ':' do fuso para que o formato com 'Z' consiga interpretar a data
					Date dhEmiss = yyyyMMddTHHmmssZZHifenFormat.parse(dhEmissCalculado.substring(0,
							dhEmissCalculado.length() - 3)
							+ dhEmissCalculado.substring(dhEmissCalculado.length() - 2));
					// The same reshaping as above, so that an offset ending in "-03:00" is parsed
					// as "-0300".
					Date dhSaiEnt = yyyyMMddTHHmmssZZHifenFormat.parse(dhSaiEntCalculado.substring(0,
							dhSaiEntCalculado.length() - 3)
							+ dhSaiEntCalculado.substring(dhSaiEntCalculado.length() - 2));
					// A departure/entry earlier than the emission is replaced by the emission
					// value, so dhSaiEnt is never before dhEmi. This check only runs when dhEmi
					// came from dhEmiss; when dhEmi was built from DTNEG, dhEmissCalculado stays
					// null and dhSaiEnt goes out unchanged.
					if (dhSaiEnt.getTime() < dhEmiss.getTime()) {
						dhSaiEntCalculado = dhEmissCalculado;
					}
					XMLUtils.addContentElement(ide, "dhSaiEnt", dhSaiEntCalculado);
				}
			}
		} else if ((!imprimirNFeSemDtEntSaida) && (dataEntradaSaida != null)) {
			XMLUtils.addContentElement(ide, "dSaiEnt", yyyyMMddHifenFormat.format(dataEntradaSaida));

			if (this.paramIMPHRSAIDADANFE) {
				Timestamp horaEntradaSaida = this.rsetTGFCAB.getTimestamp("HRENTSAI");
				if (horaEntradaSaida != null) {
					XMLUtils.addContentElement(ide, "hSaiEnt", HHmmssFormat.format(horaEntradaSaida));
				}
			}
		}

		// Operations with ATUALLIVFIS = E are entries (0). Anything else, null included, is an
		// exit (1).
		XMLUtils.addContentElement(ide, "tpNF", "E".equals(this.tipoOperacaoVO.asString("ATUALLIVFIS")) ? "0" : "1");

		if (this.ehVersaoNFe3) {
			XMLUtils.addContentElement(ide, "idDest", "");
		}

		XMLUtils.addContentElement(ide, "cMunFG", this.empresaVO.asInt("Cidade.CODMUNFIS"));

		// Version 2 places NFref right after cMunFG, while version 3 places it after the
		// contingency fields. The call order sets the element order inside ide.
		if (!this.ehVersaoNFe3) {
			addNFeDeOrigem(ide, finalidade);
		}

		if (this.ehNFCe) {
			XMLUtils.addContentElement(ide, "tpImp", "4");
		} else {
			String impressaoDanfe = this.empresaVO.asString("EmpresaFinanceiro.TIPODANFE");
			XMLUtils.addContentElement(ide, "tpImp", "P".equals(impressaoDanfe) ? "2" : "1");
		}

		int tipoEmissaoNfe = chaveNfe.getTipoEmissao();
		XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoNfe);

		XMLUtils.addContentElement(ide, "cDV", chaveNfe.getDigitoVerificador());

		XMLUtils.addContentElement(ide, "tpAmb",
				StringUtils.getNullAsEmpty(this.empresaVO.asString("EmpresaFinanceiro.NFE")));

		XMLUtils.addContentElement(ide, "finNFe", finalidade);

		if (this.ehVersaoNFe3) {
			String indFinal = getIndConsumidorFinal();
			XMLUtils.addContentElement(ide, "indFinal", indFinal);

			String indPres = this.rsetTGFCAB.getString("INDPRESNFCE");
			
			// When INDPRESNFCE is null, the value defaults to 9, or to 1 for NFC-e.
			if (indPres == null) {
				indPres = "9";

				if (this.ehNFCe) {
					indPres = "1";
				}
			}
			XMLUtils.addContentElement(ide, "indPres", indPres);
		}

		XMLUtils.addContentElement(ide, "procEmi", "0");
		XMLUtils.addContentElement(ide, "verProc", this.paramVersaoSistema);

		ResultSet rsetContingencia;
		// Only emission types 2, 3, 4, 6, 7 and 9 get dhCont and xJust. Types such as 1 or 5 skip
		// the whole block.
		if ("2-3-4-6-7-9".indexOf(String.valueOf(tipoEmissaoNfe)) > -1) {
			this.queContingenciaNota.setNamedParameter("NUNOTA", Integer.valueOf(this.rsetTGFCAB.getInt("NUNOTA")));
			this.queContingenciaNota.setNamedParameter("TPEMISNFE", Integer.valueOf(tipoEmissaoNfe));
			rsetContingencia = null;
			try {
				rsetContingencia = this.queContingenciaNota.executeQuery();

				Timestamp dataContingencia = null;
				String justificativa = null;
				// A stored contingency row supplies the opening time, falling back to now, and its
				// justification. Without a row, now and a fixed text per emission type are used.
				if (rsetContingencia.next()) {
					dataContingencia = rsetContingencia.getTimestamp("DHABERTURA");
					if (dataContingencia == null) {
						dataContingencia = TimeUtils.getNow();
					}
					justificativa = rsetContingencia.getString("JUSTIFICATIVA");
				} else {
					dataContingencia = TimeUtils.getNow();
					switch (tipoEmissaoNfe) {
					case 2:
						justificativa = "Contingência em Danfe de Segurança em decorrência de problemas técnicos.";
						break;
					case 3:
						justificativa = "Contingência SCAN em decorrência de problemas técnicos.";
						break;
					case 4:
						justificativa = "Contingência EPEC em decorrência de problemas técnicos.";
						break;
					case 6:
						justificativa = "Contingência SVC-AN em decorrência de problemas técnicos.";
						break;
					case 7:
						justificativa = "Contingência SVC-RS em decorrência de problemas técnicos.";
						break;
					case 9:
						justificativa = "Contingência off-line da NFC-e em decorrência de problemas técnicos.";
						break;
					// This throws for any type that passes the filter above but has no case here.
					default:
						throw new IllegalArgumentException("Tipo de emissão inválida!");
					}
				}
				String dhConti = null;
				if (this.ehVersaoNFe3) {
					dhConti = buildDataHoraTimeZone(dataContingencia);
				} else {
					// Version 2 writes dhCont without a time zone offset.
					dhConti = yyyyMMddHifenFormat.format(dataContingencia) + "T"
							+ HHmmssFormat.format(dataContingencia);
				}
				XMLUtils.addContentElement(ide, "dhCont", dhConti);

				String xJust = NFeUtils.removeCaracteresEspeciais(justificativa);
				XMLUtils.addContentElement(ide, "xJust", xJust);
			} finally {
				JdbcUtils.closeResultSet(rsetContingencia);
			}
		}

		if (this.ehVersaoNFe3) {
			addNFeDeOrigem(ide, finalidade);
		}

		infNfe.addContent(ide);
	}

	/**
	 * Appends one NFref to ide for each origin note that yields a reference, and records its
	 * number in numNotaNFEOrigem.
	 */
	private void addNFeDeOrigem(Element ide, String finalidade) throws Exception {
		boolean topExigeOrigem = ("S".equals(this.tipoOperacaoVO.asString("REFNFE")));
		boolean finalidadeDevolucao = "4".equals(finalidade);

		// Returns early unless the TOP requires an origin (REFNFE = S). The exception is version 3
		// with finalidade 4, which also looks up origins.
		if ((!topExigeOrigem) && ((!this.ehVersaoNFe3) || (!finalidadeDevolucao)))
			return;
		ResultSet rsNotaOrig;
		rsNotaOrig = null;
		int qtdNotasOrigem = 0;
		try {
			this.queryNOTAORIG.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			rsNotaOrig = this.queryNOTAORIG.executeQuery();

			while (rsNotaOrig.next()) {
				// The counter includes rows that end up producing no NFref, so those rows also
				// count toward the limit.
				if (qtdNotasOrigem > 499) {
					throw new Exception("O limite máximo de notas a serem referenciadas em uma nota de devolução é de 499.");
				}

				DynamicVO topVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
						new Object[] { rsNotaOrig.getBigDecimal("CODTIPOPER"), rsNotaOrig.getTimestamp("DHTIPOPER") });

				String modeloDocumento;
				// A CODMODDOCNOTA of zero means the origin note has no model of its own, so the
				// model of its TOP is used instead.
				if (rsNotaOrig.getInt("CODMODDOCNOTA") == 0) {
					modeloDocumento = ComercialNFEUtils
							.getCodModDocGov(topVO.asInt("CODMODDOC"));
				} else
					modeloDocumento = ComercialNFEUtils
							.getCodModDocGov(rsNotaOrig.getInt("CODMODDOCNOTA"));

				Element refNFEl = null;

				// The access key is referenced directly only when it is present and the origin is
				// model 59, an NF-e by its TOP, or a third-party NF-e. Otherwise the reference is
				// built from partner or company data.
				if ((StringUtils.isNotEmpty(rsNotaOrig.getString("CHAVENFE")))
						&& ((String.valueOf(59).equals(modeloDocumento)) || (NFeUtils.ehNFeNaTop(topVO))
						|| (NFeUtils.ehNFeDeTerceiro(topVO.asString("NFE"),
						rsNotaOrig.getBigDecimal("CODMODDOCNOTA"))))) {
					refNFEl = new Element("refNFe");
					refNFEl.setText(rsNotaOrig.getString("CHAVENFE"));
				} else {
					DynamicVO parcVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							rsNotaOrig.getBigDecimal("CODPARC"));

					String classificacaoICMS = NFeUtils.getClassificacaoICMS(
							parcVO.asString("CLASSIFICMS"), topVO.asString("CLASSIFICMS"));

					// A rural producer with model 04 or 1B gets refNFP.
					if (("P".equals(classificacaoICMS)) && ("04-1B".indexOf(modeloDocumento) > -1)) {
						refNFEl = gerarNFeRef(parcVO, rsNotaOrig.getBigDecimal("NUMNOTA"),
								classificacaoICMS, modeloDocumento, rsNotaOrig.getTimestamp("DTNEG"),
								rsNotaOrig.getString("SERIENOTA"), true, false);
					} else if (NFeUtils.ehCupomFiscal(rsNotaOrig.getString("SERIENOTA"),
							rsNotaOrig.getInt("CODMAQ"))) {
						refNFEl = new Element("refECF");

						XMLUtils.addContentElement(refNFEl, "mod", "2D");
						XMLUtils.addContentElement(refNFEl, "nECF", rsNotaOrig.getBigDecimal("NROCAIXA"));
						XMLUtils.addContentElement(refNFEl, "nCOO", rsNotaOrig.getBigDecimal("NUMNOTA"));
					} else if ((!"N".equals(topVO.asString("ATUALLIVFIS")))
							&& ((topExigeOrigem) || (finalidadeDevolucao))) {
						DynamicVO empOrigemVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
								new Object[] { rsNotaOrig.getBigDecimal("CODEMP") });

						refNFEl = gerarNFeRef(empOrigemVO, rsNotaOrig.getBigDecimal("NUMNOTA"),
								classificacaoICMS, modeloDocumento, rsNotaOrig.getTimestamp("DTNEG"),
								rsNotaOrig.getString("SERIENOTA"), false, true);
					}
				}

				if (refNFEl != null) {
					Element nFref = new Element("NFref");
					nFref.addContent(refNFEl);
					ide.addContent(nFref);

					// Only origins that yielded a reference are recorded in numNotaNFEOrigem.
					this.numNotaNFEOrigem.add(rsNotaOrig.getBigDecimal("NUMNOTA"));
				}

				qtdNotasOrigem++;
			}

			// CHAVENFEREF is a fallback used only when the query returned no rows at all. If rows
			// exist but none produced a reference, no NFref is written.
			if ((qtdNotasOrigem == 0) && (!StringUtils.isEmpty(this.rsetTGFCAB.getString("CHAVENFEREF")))) {
				Element refNFEl = new Element("refNFe");
				refNFEl.setText(this.rsetTGFCAB.getString("CHAVENFEREF"));
				Element nFRef = new Element("NFref");
				nFRef.addContent(refNFEl);
				ide.addContent(nFRef);
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrig);
		}
	}

	/**
	 * Builds refNF, or refNFP for a rural producer, from the data of a partner or of the origin
	 * company.
	 */
	private Element gerarNFeRef(DynamicVO parcEmpVO,BigDecimal numNotaOrigem, String classificacaoICMS, String modeloDocumento,
								Timestamp dtNeg, String serieNota, boolean produtorRural,
								boolean ehEmpresa) throws Exception {
		Element refNFEl = new Element(produtorRural ? "refNFP" : "refNF");

		XMLUtils.addContentElement(refNFEl, "cUF", parcEmpVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(refNFEl, "AAMM", yyMMFormat.format(dtNeg));

		// Companies use CGC. Partners use CGC_CPF only when Brazilian, and a foreign partner gets
		// an empty document.
		String cgcCpf = ehEmpresa ? parcEmpVO.asString("CGC") : ehParceiroBrasileiro(parcEmpVO) ? parcEmpVO.asString("CGC_CPF") : "";
		if ((produtorRural) && ("F".equals(parcEmpVO.asString("TIPPESSOA")))) {
			XMLUtils.addContentElement(refNFEl, "CPF", cgcCpf);
		} else {
			XMLUtils.addContentElement(refNFEl, "CNPJ", cgcCpf);
		}

		if (produtorRural) {
			String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parcEmpVO.asString("IDENTINSCESTAD"),
					NFeUtils.InscricaoEstadual.EMITENTE);
			XMLUtils.addContentElement(refNFEl, "IE", inscricaoEstadual);
		}

		// Model 1B from a rural producer is written as 01.
		if ((produtorRural) && ("1B".equals(modeloDocumento))) {
			XMLUtils.addContentElement(refNFEl, "mod", "01");
		} else {
			XMLUtils.addContentElement(refNFEl, "mod", modeloDocumento);
		}

		String serie = StringUtils.getEmptyAsNull(serieNota);
		// A null or empty series is written as 0.
		XMLUtils.addContentElement(refNFEl, "serie", serie == null ? "0" : serie);
		XMLUtils.addContentElement(refNFEl, "nNF", numNotaOrigem);

		return refNFEl;
	}

	public boolean ehParceiroBrasileiro(DynamicVO parceiroVO) {
		// When paramCODPAISBRASIL is 0, every partner counts as Brazilian. ehPaisEstrangeiro
		// returns the exact opposite.
		if ((this.paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.CODPAIS") != this.paramCODPAISBRASIL)) {
			// Compara com o CODPAIS para identificar se o parceiro em questão é brasileiro ou não
			return false;
		}
		return true;
	}

	public boolean ehPaisEstrangeiro(DynamicVO vo) {
		if ((this.paramCODPAISBRASIL != 0) && (vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != this.paramCODPAISBRASIL)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the emit block from empresaVO. In homologation, both names are replaced by a fixed
	 * notice.
	 */
	private void addEmitenteTo(Element infNfe) throws Exception {
		Element emit = new Element("emit");

		XMLUtils.addContentElement(emit, "CNPJ", this.empresaVO.asString("CGC"));

		String razaoSocial = null;
		String nomeFantasia = null;

		if (this.homologacao) {
			razaoSocial = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			nomeFantasia = razaoSocial;
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(this.empresaVO
					.asString("RAZAOSOCIAL"));
			nomeFantasia = NFeUtils.removeCaracteresEspeciais(this.empresaVO
					.asString("NOMEFANTASIA"));
		}

		XMLUtils.addContentElement(emit, "xNome", razaoSocial);

		XMLUtils.addContentElement(emit, "xFant", nomeFantasia);

		addEnderecoEmitente(emit);

		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(
				this.empresaVO.asString("INSCESTAD"),
				NFeUtils.InscricaoEstadual.EMITENTE);
		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);

		// The substitute-taxpayer registration takes precedence, with the Difal registration as
		// fallback. IEST is omitted when both are empty.
		String iEst = inscricaoEstadualSubstitutoTributario();
		if (StringUtils.isEmpty(iEst)) {
			iEst = inscricaoEstadualDifal();
		}
		if (!StringUtils.isEmpty(iEst)) {
			XMLUtils.addContentElement(emit, "IEST", iEst);
		}

		XMLUtils.addContentElement(emit, "IM", "");
		XMLUtils.addContentElement(emit, "CNAE", "");

		int regimeTributario = this.empresaVO.asInt("CODREGTRIB");
		// A CODREGTRIB of zero is sent as CRT 3.
		if (regimeTributario == 0) {
			regimeTributario = 3;
		}
		XMLUtils.addContentElement(emit, "CRT", regimeTributario);

		infNfe.addContent(emit);
	}

    /**
     * Dados do adquirente para NFC-e
     */
    private static class DadosAdquirenteNFCe{
        /**Nome do adquirente**/
        private String nome;

        /**Tag que identifica o CPF ou CNPJ**/
        private String tagCgc;

        /**CPF ou CNPJ do adquirente**/
        private String cpfCnpj;
    }

	private void addEnderecoEmitente(Element emit) throws Exception {

		Element enderEmit = new Element("enderEmit");

		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderEmit, "xLgr", getLogradouro(tipo, logradouro));

		// A missing street number is sent as "S/N".
		XMLUtils.addContentElement(enderEmit, "nro", (StringUtils.isEmpty(empresaVO.asString("NUMEND"))) ? "S/N"
				: StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderEmit, "xCpl", complemento);
		}

		String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"), empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderEmit, "xBairro", bairro);

		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
		XMLUtils.addContentElement(enderEmit, "cMun", cidadeVO.asInt("CODMUNFIS"));

		String nomeCidade = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("NOMECID"));
		XMLUtils.addContentElement(enderEmit, "xMun", nomeCidade.trim());

		XMLUtils.addContentElement(enderEmit, "UF", cidadeVO.asString("UnidadeFederativa.UF"));

		XMLUtils.addContentElement(enderEmit, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));

		// The country code is zero-padded to 4 digits, e.g. 105 becomes "0105".
		String codigoFiscalPais = StringUtils.stringZero(Integer.valueOf(cidadeVO.asInt("UnidadeFederativa.Pais.CODPAISFIS")), 4);
		XMLUtils.addContentElement(enderEmit, "cPais", codigoFiscalPais);

		String nomePais = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderEmit, "xPais", nomePais);

		// Only digits are kept, e.g. "(11) 3333-4444" becomes "1133334444"; the tag is left out
		// when no digits remain.
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(enderEmit, "fone", telefone);
		}

		emit.addContent(enderEmit);
	}

	private String getLogradouro(String tipo, String endereco) {
		String logradouro;
		// Without a type, only the street name is used; otherwise "RUA" plus "DAS FLORES" gives
		// "RUA DAS FLORES".
		if (StringUtils.isEmpty(tipo)) {
			logradouro = StringUtils.trim(endereco);
		} else {
			logradouro = new StringBuilder().append(StringUtils.trim(tipo)).append(" ").append(StringUtils.trim(endereco)).toString();
		}
		return logradouro;
	}

    /**
     * Recupera a inscricao estadual de substituicao tributaria da UF do parceiro
     * quando a nota tem valor de substituicao e a TOP e a empresa geram GNRE
     */
	private String inscricaoEstadualSubstitutoTributario() throws Exception {

		// All three conditions are required; otherwise, or when no registration exists for the
		// partner's UF, an empty string is returned. Only the first registration found is used.
		if (rsetTGFCAB.getDouble("VLRSUBST") > 0 && "S".equals(tipoOperacaoVO.asString("GERAGNRE"))
				&& "S".equals(empresaVO.asString("EmpresaFinanceiro.GERAGNRE"))) {
			FinderWrapper finder = new FinderWrapper("InscricaoUnidadeFederativa",
					"this.CODEMP = ? AND this.CODUF = ?");
			finder.setFinderArguments(new Object[] { rsetTGFCAB.getBigDecimal("CODEMP"),
					parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.CODUF") });

			Collection<DynamicVO> inscricoes = dwfFacade.findByDynamicFinderAsVO(finder);
			if (!inscricoes.isEmpty()) {
				DynamicVO inscricaoVO = inscricoes.iterator().next();
				return NFeUtils.formataInscricaoEstadual(inscricaoVO.asString("INSCRICAO"),
						NFeUtils.InscricaoEstadual.SUBSTITUICAO_TRIBUTARIA);
			}
		}
		return "";
	}

    /**
     * Recupera a inscricao estadual da UF de destino quando a nota tem DIFAL
     * e essa UF consta no parametro de UFs que exigem a inscricao
     */
	private String inscricaoEstadualDifal() throws Exception {

		String result = "";

		if ("S".equals(rsetTGFCAB.getString("TEM_DIFAL"))) {

			// An empty parameter skips the origin/destination lookup entirely.
			if (this.paramUFsIEstDifal.length() > 0) {

				ParamsBuscaCidadesOrigemDestino params = new ParamsBuscaCidadesOrigemDestino();

				params.setCodEmp(rsetTGFCAB.getBigDecimal("CODEMP"));
				params.setCodEmpNegociacao(rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));

				params.setCodParc(rsetTGFCAB.getBigDecimal("CODPARC"));
				params.setCodParcDest(rsetTGFCAB.getBigDecimal("CODPARCDEST"));
				params.setCodParcRemetente(rsetTGFCAB.getBigDecimal("CODPARCREMETENTE"));
				params.setCodContatoEntrega(rsetTGFCAB.getBigDecimal("CODCONTATOENTREGA"));
				params.setTipMov(rsetTGFCAB.getString("TIPMOV"));
				params.setClassICMS(
						ImpostosHelpper.getClassifICMSEmp(rsetTGFCAB.getBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO));
				CidadesOrigemDestino cids = ImpostosHelpper.callSNK_ORIGEM_DESTINO(params, dwfFacade);

				// The destination UF comes from the origin/destination resolution, not directly
				// from the partner's city.
				DynamicVO Ufs = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", Integer.valueOf(cids.getCodUFDestino()));

				// The parameter must be comma-delimited with a comma at both ends: ",SP,RJ,"
				// matches SP, but "SP,RJ" never matches its first entry, because the search key is
				// wrapped in commas.
				if ( paramUFsIEstDifal.indexOf("," + Ufs.asString("UF") + ",") > -1) {
					FinderWrapper finder = new FinderWrapper("InscricaoUnidadeFederativa", "this.CODEMP = ? AND this.CODUF = ?");
					finder.setFinderArguments(
							new Object[] { rsetTGFCAB.getBigDecimal("CODEMP"), cids.getCodUFDestino() });

					Collection<DynamicVO> inscricoes = this.dwfFacade.findByDynamicFinderAsVO(finder);
					if (!inscricoes.isEmpty()) {
						DynamicVO inscricaoVO = inscricoes.iterator().next();
						result = NFeUtils.formataInscricaoEstadual(inscricaoVO.asString("INSCRICAO"),
								NFeUtils.InscricaoEstadual.DIFAL);
					}
				}
			}
		}
		return result;
	}

  /**Formato  
  * <dest>
  * <CNPJ / CPF / Id (idEstrangeiro)>
  * <xNome>
  * <endereco>
  * <IE>
  */
	private void addDestinatarioTo(Element infNfe) throws Exception {

		Element destinatario = null;
		if (destinatarioEhEmpresa()) {
			destinatario = gerarDestinatarioComoEmpresa();
		} else {
			destinatario = gerarDestinatarioComoParceiro();
		}

		// Existem casos em que a NF-e não possui destinatário (NF-CE). Neste caso permaneço com o null, sem
		// add-lo à infNfe
		if (destinatario != null) {
			infNfe.addContent(destinatario);
		}
	}

	/**
	 *
	 * Este método indica se o destinatário da nota é uma empresa.
	 * Ele assumirá esta característica sempre que o campo CODPARC não tiver um valor associado (==0) e o campo
	 * CODEMPNEGOC tiver um valor associado (!= 0) considerando que estamos trabalhando com uma TIPMOV = (T).
	 *
	 */
	private boolean destinatarioEhEmpresa() throws SQLException {
		// A transfer with no partner but with a negotiating company is addressed to that company.
		if ("T".equals(rsetTGFCAB
				.getString("TIPMOV")) && rsetTGFCAB.getInt("CODPARC") == 0 && rsetTGFCAB.getInt("CODEMPNEGOC") != 0) {
			return true;
		}
		return false;
	}

	private Element gerarDestinatarioComoEmpresa() throws Exception {

		DynamicVO empresaNegociacaoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
				rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));

		Element dest = new Element("dest");

		String cnpj = empresaNegociacaoVO.asString("CGC");
    boolean estrangeiro = ehPaisEstrangeiro(empresaNegociacaoVO);
    String tagCgc = "CNPJ";
    // A foreign company never sends its CNPJ: version 3 uses an empty idEstrangeiro, and older
    // layouts send an empty CNPJ tag.
    if(estrangeiro){
      cnpj = "";
      if(ehVersaoNFe3){
        tagCgc = "idEstrangeiro";
      }
    }
    else if (homologacao && this.paramUFsExigemIEHomol.indexOf(empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF")) == -1){
        cnpj = "99999999000191";
		}

		XMLUtils.addContentElement(dest, tagCgc, cnpj);

		String nome;
    String inscricaoEstadual;
		if (homologacao) {
			nome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			if (this.paramUFsExigemIEHomol.indexOf(empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF")) > -1) {
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaNegociacaoVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
			} else {
				inscricaoEstadual = "";
			}
		} else {
			String razaoSocial = empresaNegociacaoVO.asString("RAZAOSOCIAL");
			String nomeFantasia = empresaNegociacaoVO.asString("NOMEFANTASIA");
			// The name is cut to 60 characters before special characters are removed, so the
			// result can be shorter than 60.
			nome = StringUtils.prefix(prepararRazaoSocial(razaoSocial, nomeFantasia), 60);
			inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaNegociacaoVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
		}
		nome = NFeUtils.removeCaracteresEspeciais(nome);
		XMLUtils.addContentElement(dest, "xNome", nome);

		addEnderecoDestinatarioTo(dest, empresaNegociacaoVO, estrangeiro);

		addIndicadorIEDestinatario(dest, estrangeiro, inscricaoEstadual);

		return dest;
	}

	/**
	 * Retorna Element do nó de dest ou null quando se trata de NFC-e cupom sem CPF/CNPJ
	 */
	private Element gerarDestinatarioComoParceiro() throws Exception {

		Element dest = new Element("dest");

		boolean fisica = ("F".equals(parceiroVO.asString("TIPPESSOA")));
		String tagCgc = (fisica) ? "CPF" : "CNPJ";
		String cpfCnpj = "";
		boolean parceiroEstrangeiro = false;

		if (ehParceiroBrasileiro(parceiroVO)) {
			cpfCnpj = parceiroVO.asString("CGC_CPF");
		} else {
			parceiroEstrangeiro = true;
		}

		String nome = null;
    String inscricaoEstadual;
    
    // The IE is resolved first so that homologation can blank it afterwards.
    inscricaoEstadual = resolveInscricaoEstadual(fisica);

    if (homologacao) {
      // This test uses the emitting company's UF, not the partner's. When that UF is absent, the
      // IE is cleared, and a legal-entity Brazilian partner gets the fixed CNPJ; a CPF keeps its
      // real value.
      if (this.paramUFsExigemIEHomol.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1) {
        inscricaoEstadual = "";
        if (!fisica && !parceiroEstrangeiro) {
          cpfCnpj = "99999999000191";
        }
      }
      nome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
    } else {

      // contains relies on equals, so the collection must hold BigDecimal values with the same
      // scale as CODTIPOPER. For those operation types, the emitter's CNPJ and name are sent
      // instead of the partner's.
      if (this.paramTOPNFEINTEGR.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER"))) {
        tagCgc = "CNPJ";
        cpfCnpj = empresaVO.asString("CGC");
        nome = prepararRazaoSocial(empresaVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
      } else {
        nome = prepararRazaoSocial(parceiroVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
      }
    }

    boolean parceiroNFCePadrao = false;

    // The NFC-e purchaser data and the foreign-ID switch apply only to version 3 layouts; earlier
    // layouts keep the CPF/CNPJ tag even for foreign partners.
    if (ehVersaoNFe3) {
      if (ehNFCe) {
        parceiroNFCePadrao = ehParceiroPadraoNFCe();

        if (parceiroNFCePadrao) {
          DadosAdquirenteNFCe adquirente = getDadosAdquirenteNFCe();

          nome = adquirente.nome;
          cpfCnpj = adquirente.cpfCnpj;
          tagCgc = adquirente.tagCgc;

          // Para o Cupom Sem CPF/CNPJ deixar o nó de destinatário vazio
          if (cpfCnpj == null && nome == null) {
            return null;
          }
        }

      } else if (parceiroEstrangeiro) {
        tagCgc = "idEstrangeiro";
        cpfCnpj = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("IDESTRANGEIRO"));
      }
    }

    if (cpfCnpj != null) {
      XMLUtils.addContentElement(dest, tagCgc, cpfCnpj);
    }

    if (nome != null) {
      nome = NFeUtils.removeCaracteresEspeciais(StringUtils.prefix(nome, 60));
      XMLUtils.addContentElement(dest, "xNome", nome.trim());
    }

    // The default NFC-e partner stands for an anonymous purchaser, so its registered address is
    // not sent.
    if (!parceiroNFCePadrao) {
      addEnderecoDestinatarioTo(dest, parceiroVO, parceiroEstrangeiro);
    }

    addIndicadorIEDestinatario(dest, parceiroEstrangeiro, inscricaoEstadual);

    String suframa = parceiroVO.asString("ComplementoParc.CODSUFRAMA");
        if (!StringUtils.isEmpty(suframa)) {
            XMLUtils.addContentElement(dest, "ISUF", suframa);
        }

    //Caso exista e-mail, ele será informado
    if (!StringUtils.isEmpty(parceiroVO.asString("EMAILNFE"))) {
      String email = parceiroVO.asString("EMAILNFE");
      email = email.replace(",", ";");
      int indexPv = email.indexOf(";");
      if (indexPv > -1) {
        email = email.substring(0, indexPv);
      }
      email = email.trim();
      // An invalid address is recorded in the note's tracking under NUNOTA, then generation is
      // aborted by the exception.
      if (!ValidadorEmail.isValid(email)) {
        String msg = String.format("O E-Mail de NF-e \"%s\" não é um endereço válido. Informe um E-Mail de NF-e válido.", email);

        ComercialNFEUtils.salvarAcompanhamentoNota(rsetTGFCAB.getBigDecimal("NUNOTA"), msg);
        throw new Exception(msg);
      }

      XMLUtils.addContentElement(dest, "email", email);
    }

		return dest;
	}

	private boolean ehParceiroPadraoNFCe() throws Exception {
		// The CODPARC > 0 guard stops a blank partner from matching when CODPARCNFCE is zero.
		return rsetTGFCAB.getInt("CODPARC") > 0 && (rsetTGFCAB
				.getInt("CODPARC") == empresaVO.asInt("EmpresaFinanceiro.CODPARCNFCE")) ? true : false;
	}

	private DadosAdquirenteNFCe getDadosAdquirenteNFCe() throws Exception {
		DadosAdquirenteNFCe dados = new DadosAdquirenteNFCe();

		dados.cpfCnpj = rsetTGFCAB.getString("CPFCNPJADQUIRENTE");

		if (dados.cpfCnpj != null) {
			// More than 11 characters means a CNPJ, padded to 14 digits; otherwise a CPF, padded
			// to 11. For example, "123456789" becomes an 11-digit CPF.
			if (dados.cpfCnpj.length() > 11) {
				dados.tagCgc = "CNPJ";
				dados.cpfCnpj = StringUtils.stringZero(dados.cpfCnpj, 14);
			} else {
				dados.tagCgc = "CPF";
				dados.cpfCnpj = StringUtils.stringZero(dados.cpfCnpj, 11);
			}
		}

		dados.nome = rsetTGFCAB.getString("NOMEADQUIRENTE");

		// Only a non-null name is replaced, so a purchaser with no name still reaches the
		// empty-destination case in homologation.
		if (dados.nome != null && homologacao) {
			dados.nome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		}

		return dados;
	}

    private String prepararRazaoSocial(String razaoSocial, String nome) {
        String nomeRazao = null;

        // 1 sends the name only; 2 sends "razao/name", e.g. "ALFA LTDA/ALFA"; any other value
        // sends the legal name, falling back to the name when it is null.
        switch (paramRAZDESTINADANFE) {
            case 1:
                nomeRazao = nome;
                break;
            case 2:
                if (razaoSocial == null) {
                    nomeRazao = nome;
                } else {
                    nomeRazao = razaoSocial + "/" + nome;
                }
                break;
            default:
                if (razaoSocial == null) {
                    nomeRazao = nome;
                } else {
                    nomeRazao = razaoSocial;
                }
                break;
        }
        return nomeRazao;
    }

    /**
     * Formato das tags
     * <enderDest>
     * <xLgr>
     * <nro>
     * <xCpl>
     * <xBairro>
     * <cMun>
     * <xMun>
     * <UF>
     * <CEP>
     * <cPais>
     * <xPais>
     * <fone>
     */
	private void addEnderecoDestinatarioTo(Element dest, DynamicVO vo, boolean estrangeiro) throws Exception {

		Element enderDest = new Element("enderDest");

		String tipo = NFeUtils.removeCaracteresEspeciais(vo.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(vo.asInt("Endereco.CODEND"), vo.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderDest, "xLgr", getLogradouro(tipo, logradouro));

		XMLUtils.addContentElement(enderDest, "nro", (StringUtils.isEmpty(vo.asString("NUMEND"))) ? "S/N"
				: StringUtils.getNullAsEmpty(NFeUtils.removeCaracteresEspeciais(vo.asString("NUMEND"))));

		String complemento = ComercialNFEUtils.trocaCaracterPorEspaco(NFeUtils.removeCaracteresEspeciais(vo.asString("COMPLEMENTO")));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderDest, "xCpl", complemento);
		}

		String bairro = NFeUtils.arrumarNome(vo.asInt("CODBAI"), vo.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderDest, "xBairro", bairro);

		XMLUtils.addContentElement(enderDest, "cMun", vo.asInt("Cidade.CODMUNFIS"));

		String nomeCidade;
		DynamicVO cidadeVO = vo.asDymamicVO("Cidade");
		// Foreign addresses always send "EXTERIOR" as the municipality name.
		if (!estrangeiro) {
			nomeCidade = NFeUtils.arrumarNome(cidadeVO.asInt("CODCID"), cidadeVO.asString("NOMECID"));
		} else {
			nomeCidade = "EXTERIOR";
		}
		XMLUtils.addContentElement(enderDest, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderDest, "UF", cidadeVO.asString("UnidadeFederativa.UF"));
		String cep = NFeUtils.formataApenasNumeros(vo.asString("CEP"));
		// Unlike the emitter's address, an empty destination CEP is left out rather than sent
		// blank.
		if (!StringUtils.isEmpty(cep)) {
			XMLUtils.addContentElement(enderDest, "CEP", cep);
		}

		XMLUtils.addContentElement(enderDest, "cPais",
				StringUtils.stringZero(Integer.valueOf(cidadeVO.asInt("UnidadeFederativa.Pais.CODPAISFIS")), 4));
		String xPais = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderDest, "xPais", xPais);
		String telefone = StringUtils.getNullAsEmpty(vo.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(enderDest, "fone", telefone);
		}

		dest.addContent(enderDest);
	}

	private void addEntregaTo(Element infNfe) throws Exception {
		
		DynamicVO complementoParceiroVO = parceiroVO.asDymamicVO("ComplementoParc");
		
		String logradouro = "";
		String numEntrega = "";
		String complemento = "";
		String tipo = "";
		String bairro = "";
		BigDecimal codCidEntrega = null;
		
		DynamicVO cidadeVO = null;
		
		String tagCpfCnpj = "CNPJ"; 
		
		// A delivery contact takes precedence over the GERAENDENTRNFE setting of the operation
		// type.
		boolean temContatoEntrega = rsetTGFCAB.getInt("CODCONTATOENTREGA") != 0;
		String cpfCnpjContatoEntrega = "";
		String cpfCnpjParceiro = "";
		
		if(temContatoEntrega){
			DynamicVO contatoEntregaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKey("Contato", new Object[] { rsetTGFCAB.getInt("CODPARC"), rsetTGFCAB.getInt("CODCONTATOENTREGA") }).getValueObject();
			
			logradouro = NFeUtils.arrumarNome(contatoEntregaVO.asInt("CODEND"), (String)contatoEntregaVO.asString("Endereco.NOMEEND"));
			complemento = NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("COMPLEMENTO"));
			bairro = NFeUtils.arrumarNome(contatoEntregaVO.asInt("CODBAI"), (String)contatoEntregaVO.asString("Bairro.NOMEBAI"));
			
			cidadeVO = contatoEntregaVO.asDymamicVO("Cidade");
			numEntrega = contatoEntregaVO.asString("NUMEND");
			
			tipo = NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("Endereco.TIPO"));
			codCidEntrega = contatoEntregaVO.asBigDecimal("CODCID");
					
			if(StringUtils.isNotEmpty(contatoEntregaVO.asString("CNPJ"))){
				cpfCnpjContatoEntrega = contatoEntregaVO.asString("CNPJ");
				// A value of 11 characters or fewer in the CNPJ field is still emitted under a CPF
				// tag.
				if(contatoEntregaVO.asString("CNPJ").length() <= 11){
					tagCpfCnpj = "CPF";
				}
			} else if (StringUtils.isNotEmpty(contatoEntregaVO.asString("CPF"))){
				cpfCnpjContatoEntrega = contatoEntregaVO.asString("CPF");
				if(contatoEntregaVO.asString("CPF").length() <= 11){
					tagCpfCnpj = "CPF";
				}
			} else {
				// With neither document present, an empty CPF tag is written.
				cpfCnpjContatoEntrega = "";
				tagCpfCnpj = "CPF"; 
			}
			
		} else {
			// "N" adds no delivery block at all. "P" uses the partner's own delivery address. "D"
			// uses the destination partner, falling back to its main address.
			if("N".equals(tipoOperacaoVO.asString("GERAENDENTRNFE"))){
				return;
			} else if("P".equals(tipoOperacaoVO.asString("GERAENDENTRNFE"))){
				if(temEnderecoEntrega(complementoParceiroVO, parceiroVO)){
					cpfCnpjParceiro = parceiroVO.asString("CGC_CPF");
					
					logradouro = NFeUtils.arrumarNome(complementoParceiroVO.asInt("Endereco.CODEND"), (String) complementoParceiroVO.asString("Endereco.NOMEEND"));
					complemento = NFeUtils.removeCaracteresEspeciais(complementoParceiroVO.asString("COMPLENTREGA"));
					bairro = NFeUtils.arrumarNome(complementoParceiroVO.asInt("CODBAIENTREGA"), (String) complementoParceiroVO.asString("Bairro.NOMEBAI"));
					
					cidadeVO = complementoParceiroVO.asDymamicVO("Cidade");
					
					numEntrega = complementoParceiroVO.asString("NUMENTREGA");
					tipo = NFeUtils.removeCaracteresEspeciais(complementoParceiroVO.asString("Endereco.TIPO"));
					
					codCidEntrega = complementoParceiroVO.asBigDecimal("CODCIDENTREGA");
				}
				
			} else if("D".equals(tipoOperacaoVO.asString("GERAENDENTRNFE"))){
				if(rsetTGFCAB.getInt("CODPARCDEST") != 0){
					DynamicVO parceiroDestinoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{rsetTGFCAB.getBigDecimal("CODPARCDEST")});
					cpfCnpjParceiro = parceiroDestinoVO.asString("CGC_CPF");
					complementoParceiroVO = parceiroDestinoVO.asDymamicVO("ComplementoParc");
					
					if(temEnderecoEntrega(complementoParceiroVO, parceiroDestinoVO)){
						logradouro = NFeUtils.arrumarNome(complementoParceiroVO.asInt("Endereco.CODEND"), complementoParceiroVO.asString("Endereco.NOMEEND"));
						complemento = NFeUtils.removeCaracteresEspeciais(complementoParceiroVO.asString("COMPLENTREGA"));
						bairro = NFeUtils.arrumarNome(complementoParceiroVO.asInt("CODBAIENTREGA"), complementoParceiroVO.asString("Bairro.NOMEBAI"));
						
						cidadeVO = complementoParceiroVO.asDymamicVO("Cidade");
						numEntrega = complementoParceiroVO.asString("NUMENTREGA");
						tipo = NFeUtils.removeCaracteresEspeciais(complementoParceiroVO.asString("Endereco.TIPO"));
						codCidEntrega = complementoParceiroVO.asBigDecimal("CODCIDENTREGA");
					} else if(parceiroDestinoVO.asInt("CODEND") != 0){
						logradouro = NFeUtils.arrumarNome(parceiroDestinoVO.asInt("Endereco.CODEND"), (String) parceiroDestinoVO.asString("Endereco.NOMEEND"));
						complemento = NFeUtils.removeCaracteresEspeciais(parceiroDestinoVO.asString("COMPLEMENTO"));
						bairro = NFeUtils.arrumarNome(parceiroDestinoVO.asInt("CODBAI"), (String) parceiroDestinoVO.asString("Bairro.NOMEBAI"));
						
						cidadeVO = parceiroDestinoVO.asDymamicVO("Cidade");
						numEntrega = parceiroDestinoVO.asString("NUMEND");
						
						tipo = NFeUtils.removeCaracteresEspeciais(parceiroDestinoVO.asString("Endereco.TIPO"));
						codCidEntrega = parceiroDestinoVO.asBigDecimal("CODCID");
					}
				}
				
			}
			
			// Only the note's partner decides the tag, even when the document came from the
			// destination partner.
			if("F".equals(parceiroVO.asString("TIPPESSOA"))){
				tagCpfCnpj = "CPF"; 
			}
		}
		
		// A block is produced only if some branch resolved a city. Otherwise no entrega element is
		// added.
		if (cidadeVO != null){
			Element entrega = new Element("entrega");
			
			if(temContatoEntrega){
				XMLUtils.addContentElement(entrega, tagCpfCnpj, cpfCnpjContatoEntrega);
			} else {
				XMLUtils.addContentElement(entrega, tagCpfCnpj, cpfCnpjParceiro);
			}
			
			if(StringUtils.isNotEmpty(logradouro)){
				XMLUtils.addContentElement(entrega, "xLgr", getLogradouro(tipo, logradouro));
			}
			if(StringUtils.isNotEmpty(numEntrega)){
				XMLUtils.addContentElement(entrega, "nro", numEntrega);
			}
			if (!StringUtils.isEmpty(complemento)) {
				complemento = StringUtils.ltrim(complemento);
				XMLUtils.addContentElement(entrega, "xCpl", complemento);
			}
			// xBairro and the city tags are always written, even when bairro is empty.
			XMLUtils.addContentElement(entrega, "xBairro", bairro);
			
			XMLUtils.addContentElement(entrega, "cMun", cidadeVO.asInt("CODMUNFIS"));
			String cidade = NFeUtils.arrumarNome(cidadeVO.asInt("CODCID"), (String) cidadeVO.asString("NOMECID"));
			XMLUtils.addContentElement(entrega, "xMun", cidade.trim());
			
			XMLUtils.addContentElement(entrega, "UF", cidadeVO.asString("UnidadeFederativa.UF"));
			
			infNfe.addContent(entrega);
		}
	}

	/**
	 * Returns true for a nonzero delivery address that differs from the partner's main address.
	 * When TIPOPTAGJNFE is "2", an address equal to the main one also counts.
	 */
	private boolean temEnderecoEntrega(DynamicVO complementoParceiroVO, DynamicVO parceiroVO) throws SQLException
	{
		if(complementoParceiroVO == null){
			return false;
		}
		
		int enderecoEntrega = complementoParceiroVO.asInt("CODENDENTREGA");
		 
		
		if(enderecoEntrega != 0 && (enderecoEntrega !=  parceiroVO.asInt("CODEND") || "2".equals(rsetTGFCAB.getString("TIPOPTAGJNFE")))){
			return true;
		} else {
			return false;
		}
	}

	private void addItensTo(Element infNfe) throws Exception, SQLException {
		infTmpXmlNFe.acumQtdeNeg = 0.0;
		numeroItem = 0;
		
		difOutrosNotaImportacao = BigDecimal.ZERO;
		
		TreeSet<Integer> cfops = new TreeSet<Integer>();
		
		rsetTGFITE = queTGFITE.executeQuery();
		
		// Evaluated once per call, before any item is processed, because the grouping helper needs
		// the result up front.
		confirmouDescontoGrandesCargas = confirmaDescontoGrandesCargas();
		
		boolean temItens;
		this.processandoUltimoItemAgrupado = false;
		this.totalVOutrosItens = BigDecimal.ZERO;
		
		impostosRetidos = new ImpostosRetidos();
		impostosNaoRetidos = new ImpostosNaoRetidos();
		
		if(agruparProdutosNfe){
			Collection<ProdutoAgrupadoHelper.ProdutoAgrupado> produtosAgrupados = ProdutoAgrupadoHelper.getProdutosAgrupados(rsetTGFITE, confirmouDescontoGrandesCargas);
			Iterator<ProdutoAgrupadoHelper.ProdutoAgrupado> iteProd = produtosAgrupados.iterator();
			
			while(iteProd.hasNext()){
				iteAgrupada = iteProd.next();
				// This must be set before processaItensNota, which runs for the current group with
				// the flag already reflecting it.
				processandoUltimoItemAgrupado = !iteProd.hasNext();
				
				// Junta os impostos das sequencias agrupadas na sequencia do item agrupado
				Map<String, ImpostoItem> impostoAgrupadoIncidencia = new HashMap<String, ImpostoItem>();
				Map<String, ImpostoItem> impostoAgrupado = new HashMap<String, ImpostoItem>();
				
				BigDecimal sequencia = iteAgrupada.getBigDecimal("SEQUENCIA");
				Iterator<ImpostoItem> ite = tgfDinMemDS.rows.iterator();
				while(ite.hasNext()) {
					ImpostoItem imposto = ite.next();
					// Each tax row is reassigned to the group's own sequence. The tag loop in
					// processaItensNota selects rows by sequence, so only this reassignment lets
					// taxes of every merged sequence reach the grouped item.
					String chave = sequencia + imposto.getChaveAgrupamento();
					
					// Rows with incidence -1 are merged in a separate map, so they never combine
					// with other rows that share the same key.
					if(imposto.codIncidencia == -1) {
						if(iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if(impostoAgrupadoIncidencia.containsKey(chave)){
								somarValoresImposto(impostoAgrupadoIncidencia.get(chave), imposto);
								// The first row seen for a key keeps the running sums. Each later
								// row is added into it and dropped, so each key leaves a single
								// row.
								ite.remove();
							} else {
								impostoAgrupadoIncidencia.put(chave,  imposto);
							}
						}
					} else {
						if(iteAgrupada.getSequenciasAgrupamento().contains(imposto.sequenciaItem)) {
							imposto.sequenciaItem = sequencia.intValue();
							if(impostoAgrupado.containsKey(chave)){
								somarValoresImposto(impostoAgrupado.get(chave), imposto);
								ite.remove();
							} else {
								impostoAgrupado.put(chave,  imposto);
							}
						}
					}
				}
				
				processaItensNota(infNfe, cfops);
			}
		} else {
			// When queTotIte returns no row, infoTotProd keeps its default totals.
			ProdutoAgrupadoHelper.InfoTotalProdutos infoTotProd = new ProdutoAgrupadoHelper.InfoTotalProdutos();
			ResultSet rset = null;
			
			try {
				queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				
				rset = queTotIte.executeQuery();
				if(rset.next()){
					infoTotProd.setVlrDescProdutos(rset.getBigDecimal("TOTALDESC"));
					infoTotProd.setVlrTotProdutos(rset.getBigDecimal("TOTALITE"));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
			
			temItens = rsetTGFITE.next();
			while(temItens){
				iteAgrupada = ProdutoAgrupadoHelper.getProdutoAgrupado(rsetTGFITE);
				// An ungrouped item lists only its own sequence, so per-sequence logic works the
				// same in both branches.
				iteAgrupada.addSequenciaLista(iteAgrupada.getInt("SEQUENCIA"));
				//O getProdutosAgrupados seta automaticamente em cada produtoAgrupado.
				//Como nao usaremos esse metodo, entao seta-se manualmente.
				iteAgrupada.setInfoTotalProdutos(infoTotProd);
				
				// The cursor is advanced before the item is processed, so the last-item flag is
				// known during processing. The group was already read from the current row at the
				// top of the loop.
				temItens = rsetTGFITE.next();
				processandoUltimoItemAgrupado = !temItens;
				processaItensNota(infNfe, cfops);
			}
		}
		
		// A TreeSet keeps codes in order, so the lowest CFOP of the note drives idDest and natOp.
		// With no positive CFOP, both are left untouched.
		BigDecimal cfop = !cfops.isEmpty() ? new BigDecimal(cfops.first().intValue()) : null;
		
		if (ehVersaoNFe3 && (cfop != null)){
			
			String idDest = getIndicadorDestinoOperacao(cfop.intValue());
			
			if(idDest != null){
				Element idDestElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//ide/idDest");
				idDestElem.setText(idDest);
			}
		}
		
		if("S".equals(tipoOperacaoVO.asString("NFEESTORNO"))){
			Element natOpElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//ide/natOp");
			String descricaoCfo = "999 - Estorno de NF-e nao cancelada no prazo legal";
			descricaoCfo  = ComercialNFEUtils.trocaCaracterPorEspaco(descricaoCfo);
			natOpElem.setText(descricaoCfo);
		} else {
			
			if (cfop != null){
				DynamicVO cfoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", cfop);
				
				Element natOpElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//ide/natOp");
				String descricaoCfo = null;
	
				// The operation type's NATOPERSPED, when present, overrides the CFOP description.
				if (tipoOperacaoVO.asString("NATOPERSPED") != null){
					descricaoCfo = tipoOperacaoVO.asString("NATOPERSPED");
				} else {
					descricaoCfo = cfoVO.asString("DESCRCFO");
				}
				descricaoCfo  = ComercialNFEUtils.trocaCaracterPorEspaco(descricaoCfo);
				
				natOpElem.setText(NFeUtils.removeCaracteresEspeciais(descricaoCfo));
			}
		
			// This is only refreshed outside the reversal branch, and notaTemSuframa reads it.
			notaTemCFOP6109 = cfops.contains(6109);
		}
	}

	/**
	 * Only bases and values are summed. Every other field of the original row is kept as is.
	 */
	private void somarValoresImposto(ImpostoItem original, ImpostoItem newImposto)
	{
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
	}

	private void processaItensNota(Element infNfe, TreeSet<Integer> cfops) throws Exception
	{
		produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", iteAgrupada.getBigDecimal("CODPROD"));
		
		// numeroItem is still 0 only before the first det is emitted. It is pre-incremented below,
		// so the first det carries nItem=1.
		if(numeroItem == 0){
			baseStANTPrimeiroItem = iteAgrupada.getDouble("BASESTANT");
		}
		
		if(iteAgrupada.getInt("CODCFO") > 0){
			cfops.add(iteAgrupada.getInt("CODCFO"));
		}
		
		final int seqItem = iteAgrupada.getInt("SEQUENCIA");
		final String usoProdITE = iteAgrupada.getString("USOPROD");
		
		// Tags every tax row of this sequence with the item's USOPROD. The operation always
		// returns true, so no matching row is skipped.
		tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>(){	
			public boolean aceptRow(ImpostoItem row) {
				if(row.sequenciaItem == seqItem) {
					return true;
				}
				
				return false;
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>(){

			public boolean doOperation(ImpostoItem row) {
				row.usoProduto = usoProdITE;
				return true;
			}

			public Object getResult() {
				return null;
			}
			
		});
	
		atualizaTotaisItens();
		obsPadraoItensNota.add(iteAgrupada.getInt("CODOBSPADRAO"));	
		
		prepararItemDaNota();
		
		Element det = new Element("det");
		XMLUtils.setAttibuteValue(det, "nItem", ++numeroItem);
		
		det.addContent(gerarDadosDoProduto());
		det.addContent(gerarImposto(produtoVO));
		
		if (ehVersaoNFe3) {
			gerarImpostoDevol(infNfe, det, produtoVO);
		}
		
		Element infAdicDoProduto = gerarInformacoesAdicionaisProduto();
		
		if (infAdicDoProduto != null) {
			det.addContent(infAdicDoProduto);
		}
			
		infNfe.addContent(det);
		// Adds the qtdNeg left in infTmpXmlNFe after this item was built.
		infTmpXmlNFe.acumQtdeNeg = infTmpXmlNFe.acumQtdeNeg + infTmpXmlNFe.qtdNeg;
		
		this.updateSeqFiscalItem(iteAgrupada, agruparProdutosNfe);
	}

	/**
	 * This is only meaningful after addItensTo has set notaTemCFOP6109.
	 */
	private boolean notaTemSuframa(){
		if(parceiroTemSuframa && !notaTemCFOP6109){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * "P" movements use their own NUNOTA, and "V" movements resolve one through queGrandesCargas.
	 * Any other type, or a missing note, yields false. The result is true only when juros is
	 * positive and the row is marked "S".
	 */
	private boolean confirmaDescontoGrandesCargas() throws Exception{
		if(!paramUSADESCGRDCAR){
			return false;
		}
		
		String tipoMovimento = rsetTGFCAB.getString("TIPMOV");
		
		int numeroNota = 0;
		
		if("P".equals(tipoMovimento)){
			numeroNota = rsetTGFCAB.getInt("NUNOTA");
		} else if("V".equals(tipoMovimento)){
			ResultSet rsetGrandesCargas = null;
			try {
				queGrandesCargas.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
				
				rsetGrandesCargas = queGrandesCargas.executeQuery();

				if(rsetGrandesCargas.next()){
					numeroNota = rsetGrandesCargas.getInt("NUNOTA");
				}
			} finally {
				JdbcUtils.closeResultSet(rsetGrandesCargas);
			}
			
		}
		
		if(numeroNota > 0){
			ResultSet rsetTGFDCG = null;
			
			try {
				queTGFDGC.setNamedParameter("NUNOTA", numeroNota);
				// Sequence 0 selects the note-level row rather than an item's.
				queTGFDGC.setNamedParameter("SEQUENCIA", 0);
				
				rsetTGFDCG = queTGFDGC.executeQuery();
				
				if(rsetTGFDCG.next()){
					return totaisItens.juros > 0 && "S".equals(rsetTGFDCG.getString("CONFIRMADO"));
				}
				
			} finally {
				JdbcUtils.closeResultSet(rsetTGFDCG);
			}
		
		}
		
		return false;
	}

    /**
     * Accumulator for the PIS and COFINS sums produced by getTotalPIS_COFINS.
     */
    private static class TotalPIS_COFINS
    {
        double PIS;
        double COFINS;
    }

    private class DadosPagamentoNFCe
    {
        String tipoPagto;
        String tipoIntegracao;
        String indiceBandeiraCartao;
        String numeroAutorizacaoCartao;
        String cnpj;
        double vlrDesdob;
        boolean ehPagamentoCartao;
    }

    private void addTotalTo(Element infNfe) throws Exception
    {
        Element total = new Element("total");
        addIcmsTotalTo(total);
        addIssqnTotalTo(total);
        // retTrib is considered only when one of these parameters is on. Even then, it is added
        // only if impostosRetidos reports a tax.
        if (paramSomaImpRetVlrNota || paramDestacaImpNaoRetNfeMista) {
            addRetTribTo(total);
        }
        infNfe.addContent(total);
    }

    private void addRetTribTo(Element total) throws Exception
    {
        Element retTrib = new Element("retTrib");
        if (impostosRetidos.isImposto()) {
            if (impostosRetidos.totPis > 0) {
                XMLUtils.addContentElement(retTrib, "vRetPIS", dfValor2_en.format(impostosRetidos.totPis));
            }
            if (impostosRetidos.totCofins > 0) {
                XMLUtils.addContentElement(retTrib, "vRetCOFINS", dfValor2_en.format(impostosRetidos.totCofins));
            }
            if (impostosRetidos.totCsll > 0) {
                XMLUtils.addContentElement(retTrib, "vRetCSLL", dfValor2_en.format(impostosRetidos.totCsll));
            }
            if (impostosRetidos.totBaseIrf > 0) {
                XMLUtils.addContentElement(retTrib, "vBCIRRF", dfValor2_en.format(impostosRetidos.totBaseIrf));
            }
            if (impostosRetidos.totIrf > 0) {
                XMLUtils.addContentElement(retTrib, "vIRRF", dfValor2_en.format(impostosRetidos.totIrf));
            }
            if (impostosRetidos.totBaseInss > 0) {
                XMLUtils.addContentElement(retTrib, "vBCRetPrev", dfValor2_en.format(impostosRetidos.totBaseInss));
            }
            if (impostosRetidos.totInss > 0) {
                XMLUtils.addContentElement(retTrib, "vRetPrev", dfValor2_en.format(impostosRetidos.totInss));
            }
            total.addContent(retTrib);
        }
    }

    private void addIssqnTotalTo(Element parentEl) throws Exception
    {
        // Se não houver servico, não gerar tag ISSQN.
        if (!totaisItens.temServico) {
            return;
        }

        Element issqnTot = new Element("ISSQNtot");
        double vlrServ = 0.0D;
        if (confirmouDescontoGrandesCargas) {
            vlrServ = totaisItens.servicos;
        } else if (temValorLiquidoItemNfe) {
            // The net service value also subtracts the header service discount. For example,
            // servicos 100, descontosServ 10 and VLRDESCSERV 5 give vServ 85. The other two
            // branches send the gross value.
            vlrServ = totaisItens.servicos - totaisItens.descontosServ - rsetTGFCAB.getDouble("VLRDESCSERV");
        } else {
            vlrServ = totaisItens.servicos;
        }

        // A zero or negative service value leaves vServ out.
        if (vlrServ > 0) {
            XMLUtils.addContentElement(issqnTot, "vServ", dfValor2_en.format(vlrServ));
        }

        if (rsetTGFCAB.getDouble("BASEISS") > 0) {
            XMLUtils.addContentElement(issqnTot, "vBC", dfValor2_en.format(rsetTGFCAB.getDouble("BASEISS")));
        }
        if (impostosNaoRetidos.totIss > 0) {
            XMLUtils.addContentElement(issqnTot, "vISS", dfValor2_en.format(impostosNaoRetidos.totIss));
        }

        // Sums PIS/COFINS over all items (seqItem 0), but only for service rows.
        TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(0, true);
        if (totalPIS_COFINS.PIS > 0) {
            XMLUtils.addContentElement(issqnTot, "vPIS", dfValor2_en.format(totalPIS_COFINS.PIS));
        }
        if (totalPIS_COFINS.COFINS > 0) {
            XMLUtils.addContentElement(issqnTot, "vCOFINS", dfValor2_en.format(totalPIS_COFINS.COFINS));
        }

        if (ehVersaoNFe3) {
            // dCompet: data que ocorreu o fato gerador do ISSQN
            if (paramUsaDtEntSaiServ && rsetTGFCAB.getTimestamp("DTENTSAI") != null) {
                XMLUtils.addContentElement(issqnTot, "dCompet", yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTENTSAI")));
            }
            else {
                XMLUtils.addContentElement(issqnTot, "dCompet", yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTNEG")));
            }

            if (impostosRetidos.totIss > 0) {
                XMLUtils.addContentElement(issqnTot, "vISSRet", dfValor2_en.format(impostosRetidos.totIss));
            }

            String regEspTribISS = empresaVO.asString("EmpresaFinanceiro.REGIMEESPTRIBISS");
            if (regEspTribISS != null && "1-2-3-4-5-6".indexOf(regEspTribISS) > -1) {
                XMLUtils.addContentElement(issqnTot, "cRegTrib", regEspTribISS);
            }
        }

        parentEl.addContent(issqnTot);
    }

    private void atualizaTotaisItens() throws Exception
    {
        String usoProd = iteAgrupada.getString("USOPROD");
        int seq = iteAgrupada.getInt("SEQUENCIA");

        // An item is left out of the note totals when tipoImpItensNota is 0 and usage is "D", or
        // when tipoImpItensNota is 2 and the item is a kit.
        if (tipoImpItensNota != 0 || !"D".equals(usoProd)) {
            if (tipoImpItensNota != 2 || !ehKit(seq)) {
                //Totalizadores da nota
                totaisItens.produtos += iteAgrupada.getDouble("VLRTOT");

                // Only positive product discounts are accumulated. Service discounts, below, are
                // added as they come.
                if (iteAgrupada.getDouble("VLRDESC") > 0) {
                    totaisItens.descontos += iteAgrupada.getDouble("VLRDESC");
                }

                if (tgfiteTemVlrJuros) {
                    totaisItens.juros += iteAgrupada.getDouble("VLRJUROS");
                }

                // Weight is the negotiated quantity times the product's unit weight, so 3 units at
                // 1.5 gives 4.5. produtoVO must belong to the current item.
                totaisItens.pesoBruto += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOBRUTO");
                totaisItens.pesoLiquido += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOLIQ");
            }
        }
        // Service items are totalled here even when they were also added to produtos above. The
        // kit exclusion for tipoImpItensNota 2 applies here too.
        if ("S".equals(usoProd)) {
            if (tipoImpItensNota != 2 || !ehKit(seq)) {
                totaisItens.servicos += iteAgrupada.getDouble("VLRTOT");
                totaisItens.descontosServ += iteAgrupada.getDouble("VLRDESC");
            }
        }
    }

    private void addDadosCobranca(Element infNfe) throws Exception
    {
        ResultSet rsetTitulosDaNota = null;
        try {
            // NFC-e never gets a cobr group.
            if (!ehNFCe) {
                abreQueryTitulosDaNota(rsetTGFCAB.getBigDecimal("NUNOTA"), ehNFCe);
                queTitulosDaNota.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
                rsetTitulosDaNota = queTitulosDaNota.executeQuery();
                if (rsetTitulosDaNota.next()) {
                    Element cobranca = new Element("cobr");
                    Element fatura = new Element("fat");
                    XMLUtils.addContentElement(fatura, "nFat", rsetTGFCAB.getString("NUMNOTA"));

                    if (paramDestacaImpNaoRetNfeMista) {
                        // For a mixed note, vOrig is rebuilt from the item totals. For example,
                        // produtos 200 plus servicos 50, minus descontos 20 and descontosServ 5,
                        // gives 225.
                        double vOrig = totaisItens.produtos + totaisItens.servicos - totaisItens.descontos - totaisItens.descontosServ;
                        XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(vOrig));
                    } else {
                        XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));
                    }

                    double vDesc = 0;
                    if (vDesc > 0) {
                        XMLUtils.addContentElement(fatura, "vDesc", dfValor2_en.format(vDesc));
                    }
                    XMLUtils.addContentElement(fatura, "vLiq", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));
                    
                    cobranca.addContent(fatura);

                    // tag duplicata: abaixo da versão 600 se o detalhe da fatura não for escondido; a partir dela só para tipo de pagamento 14
                    if (((versaoNFe < 600 && !paramEscondeDetFatura) || (versaoNFe >= 600 && "14".equals(rsetTitulosDaNota.getString("TPAGNFCE"))))) {
                        int parcela = 0;

                        // The first title row was already consumed by the next() call that opened
                        // the cobr group. A do-while keeps it, where a plain while loop would drop
                        // the first installment.
                        do {
                            Element duplicata = new Element("dup");
                            // The installment counter is pre-incremented, so numbering starts at
                            // 01. Each installment is the note number and the counter joined by a
                            // hyphen.
                            XMLUtils.addContentElement(duplicata, "nDup", StringUtils.stringZero(Integer.valueOf(rsetTGFCAB.getInt("NUMNOTA")), 9) + "-" + StringUtils.stringZero(Integer.valueOf(++parcela), 2));
                            XMLUtils.addContentElement(duplicata, "dVenc", yyyyMMddHifenFormat.format(rsetTitulosDaNota.getTimestamp("DTVENC")));
                            XMLUtils.addContentElement(duplicata, "vDup", dfValor2_en.format(rsetTitulosDaNota.getDouble("VLRDESDOB")));
    
                            cobranca.addContent(duplicata);
                        } while (rsetTitulosDaNota.next());
                    }
                    infNfe.addContent(cobranca);
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rsetTitulosDaNota);

        }
    }

    private void addDadosPagamento(Element infNfe) throws Exception
    {
        ResultSet rsetTitulosDaNota = null;
        try {
            // NFC-e always gets payment data. Model 55 gets it only from version 600.
            if (ehNFCe || (tipoOperacaoVO.asInt("CODMODDOC") == 55 && versaoNFe >= 600)) {
                abreQueryTitulosDaNota(rsetTGFCAB.getBigDecimal("NUNOTA"), ehNFCe);
                queTitulosDaNota.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
                rsetTitulosDaNota = queTitulosDaNota.executeQuery();
                if (rsetTitulosDaNota.next()) {
                    Element pag = null;
                    
                    // Same reason for do-while as in cobranca: the first row is already
                    // positioned.
                    do {
                        // A title without TPAGNFCE is sent as payment type "99".
                        String tipoPagto = rsetTitulosDaNota.getString("TPAGNFCE") != null ? 
                                        StringUtils.stringZero(rsetTitulosDaNota.getString("TPAGNFCE"), 2) : "99";

                        String indiceBandeiraCartao = rsetTitulosDaNota.getString("FISCAL") != null ?
                            NFeUtils.indiceBandeiraCartao(rsetTitulosDaNota.getString("FISCAL").toUpperCase()) : null;
                        
                        // The authorization number is taken only from a 43-character CODCARTAO and
                        // is its characters 10 to 19. Any other length gives null.
                        String numeroAutorizacaoCartao = (rsetTitulosDaNota.getString("CODCARTAO") != null && rsetTitulosDaNota.getString("CODCARTAO").length() == 43) ?
                            rsetTitulosDaNota.getString("CODCARTAO").substring(10, 20) : null;
                        
                        // Only types 03 and 04 count as card payments. Non-card titles keep an
                        // empty tipoIntegracao.
                        boolean ehPagamentoCartao = "03".equals(tipoPagto) || "04".equals(tipoPagto);
                        
                        String tipoIntegracao = "";

                        if (ehPagamentoCartao) {
                            // Integration "1" needs a TEF partner, a CNPJ/CPF, a known card brand
                            // and an authorization number all present. Missing any one of them
                            // falls back to "2".
                            if (rsetTitulosDaNota.getDouble("CODPARCTEF") > 0 && rsetTitulosDaNota.getString("CGC_CPF") != null
                                  && indiceBandeiraCartao != null && numeroAutorizacaoCartao != null) {
                                tipoIntegracao = "1";
                            } else {
                                tipoIntegracao = "2";
                            }
                        }
                        
                        DadosPagamentoNFCe dadosPagamentoNFCe = new DadosPagamentoNFCe();
                        dadosPagamentoNFCe.tipoPagto = tipoPagto;
                        dadosPagamentoNFCe.tipoIntegracao = tipoIntegracao;
                        dadosPagamentoNFCe.indiceBandeiraCartao = indiceBandeiraCartao;
                        dadosPagamentoNFCe.numeroAutorizacaoCartao = numeroAutorizacaoCartao;
                        dadosPagamentoNFCe.cnpj = rsetTitulosDaNota.getString("CGC_CPF");
                        dadosPagamentoNFCe.vlrDesdob = rsetTitulosDaNota.getDouble("VLRDESDOB");
                        dadosPagamentoNFCe.ehPagamentoCartao = ehPagamentoCartao;
                        
                        // From version 600, every title becomes a detPag inside a single pag,
                        // which is added after the loop. Below 600, each title gets its own pag,
                        // added straight to infNfe.
                        if (versaoNFe >= 600) { // Grupo pagamento mudou para versao 6 ou superior.
                            if (pag == null) {
                                pag = new Element("pag");
                            }
                            Element detPagEl = new Element("detPag");
                            addInformacoesPagamento(detPagEl, dadosPagamentoNFCe);
                            pag.addContent(detPagEl);
                        } else {
                            Element pagEl = new Element("pag");
                            addInformacoesPagamento(pagEl, dadosPagamentoNFCe);
                            infNfe.addContent(pagEl);
                        }

                    } while (rsetTitulosDaNota.next());
                    
                    if (pag != null) {
                        infNfe.addContent(pag);
                    }
                    
                } else if (versaoNFe >= 600) { 
                    // Para versoes novas (6 ou superior) mesmo nao encontrando dados sobre os pagamentos , ainda assim, o grupo pagamento sera obrigatorio. 
                    // Dessa forma sera inserido o grupo e o codigo 90 - Sem Pagamento ja que nao foi encontrado uma forma de pagamento.
    
                    Element pag = new Element("pag");
                    Element detPagEl = new Element("detPag");
                    XMLUtils.addContentElement(detPagEl, "tPag", "90");
                    // With no titles, the whole note value is declared under the no-payment code.
                    XMLUtils.addContentElement(detPagEl, "vPag", dfValor2_en.format(valorTotalNota));
                    pag.addContent(detPagEl);
                    infNfe.addContent(pag);
                }
            }

        } finally {
            JdbcUtils.closeResultSet(rsetTitulosDaNota);

        }
    }

    private TotalPIS_COFINS getTotalPIS_COFINS(int seqItem)
    {
        return getTotalPIS_COFINS(seqItem, false);
    }

    // Soma PIS (6) e COFINS (7) sem incidencia definida, filtrando por item e por servico/produto, exceto CST 4, 6, 7, 8 e 9
    private TotalPIS_COFINS getTotalPIS_COFINS(int seqItem, boolean ehServico)
    {
        return (TotalPIS_COFINS) tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
            @Override
            public boolean aceptRow(ImpostoItem row)
            {
                // A seqItem of 0 takes every item. A null usoProduto counts as non-service, so
                // each row falls on exactly one side of the ehServico split. Only PIS (6) and
                // COFINS (7) rows with codIncidencia -1 pass.
                boolean acept = (seqItem == 0 || row.sequenciaItem == seqItem)
                        && (ehServico && "S".equals(row.usoProduto)
                                || !ehServico && (row.usoProduto == null || !"S".equals(row.usoProduto)))
                        && row.codIncidencia == -1 && (row.codigoImposto == 6 || row.codigoImposto == 7);
                // The CST is wrapped in dots before the lookup so that only whole codes match. CST
                // 4 becomes ".4." and is rejected, while CST 49 becomes ".49.", is not found, and
                // is accepted.
                if (acept && ".4.6.7.8.9.".indexOf("." + String.valueOf(row.CST) + ".") == -1) {
                    return true;
                }
                return false;
            }
        }, new InMemoryDataSet.Operation<ImpostoItem>() {
            TotalPIS_COFINS total = new TotalPIS_COFINS();

            @Override
            public boolean doOperation(ImpostoItem row)
            {
                if (row.codigoImposto == 6) {
                    total.PIS += row.valor;
                } else {
                    total.COFINS += row.valor;
                }
                // Always returns true, so select visits every accepted row.
                return true;
            }

            @Override
            public Object getResult()
            {
                return total;
            }
        });
    }

	private Element gerarDadosDoProduto() throws Exception {
		Element prod = new Element("prod");

		String cProd = this.iteAgrupada.getString("PRODUTONFE");
		// Falls back to the internal product code when no NF-e code is set.
		if (StringUtils.isEmpty(cProd)) {
			cProd = String.valueOf(this.produtoVO.asBigDecimalOrZero("CODPROD"));
		}

		XMLUtils.addContentElement(prod, "cProd", cProd);

		String cEAN = StringUtils.getNullAsEmpty(this.iteAgrupada.getString("GTINNFE"));
		if (StringUtils.isEmpty(cEAN)) {
			cEAN = "";
		}
		XMLUtils.addContentElement(prod, "cEAN", cEAN);

		String descrProd = this.produtoVO.asString("DESCRPROD");
		if (this.paramUsaDescricaoNFE) {
			String descrProdNFE = StringUtils.getEmptyAsNull(this.produtoVO.asString("DESCRPRODNFE"));

			if (descrProdNFE != null) {
				descrProd = descrProdNFE;
			}
		}
		// Truncation runs before special characters are removed, so the result can be shorter than
		// the limit.
		if (this.paramComprimentoDescrProd > 0) {
			descrProd = StringUtils.secureSubstring(descrProd, 0, this.paramComprimentoDescrProd);
		}
		descrProd = NFeUtils.removeCaracteresEspeciais(descrProd);
		// Replaces only the first item's description, after truncation and character removal, so
		// the fixed text is never cut.
		if ((this.ehNFCe) && (this.homologacao) && (this.numeroItem == 1)) {
			descrProd = "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		}
		XMLUtils.addContentElement(prod, "xProd", descrProd);

		DynamicVO ipiVO = null;
		if (this.produtoVO.asBigDecimal("CODIPI") != null) {
			ipiVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI",
					this.produtoVO.asBigDecimal("CODIPI"));
		}
		addNcmTo(prod, ipiVO);
		// From version 600, ST control data and cBenef (zero-padded to 10) are written; earlier
		// versions write only CEST.
		if (this.versaoNFe >= 600) {
			addInformacoesControleST(prod);
			if (StringUtils.isNotEmpty(this.iteAgrupada.getString("CODBENEFNAUF"))) {
				XMLUtils.addContentElement(prod, "cBenef",
						StringUtils.stringZero(ComercialNFEUtils.trocaCaracterPorEspaco(this.iteAgrupada.getString("CODBENEFNAUF")), 10));
			}
		} else {
			addCestTo(prod);
		}
		addExtIpiTo(prod, ipiVO);
		XMLUtils.addContentElement(prod, "CFOP",
				StringUtils.stringZero(Integer.valueOf(this.iteAgrupada.getInt("CODCFO")), 4));

		XMLUtils.addContentElement(prod, "uCom",
				StringUtils.getNullAsEmpty(NFeUtils.removeCaracteresEspeciais(this.infTmpXmlNFe.codigoVolume)).trim());

		BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");

		DynamicVO unidAltTributVO = this.cacheUnidadesAlternativasTributacao.get(codigoProduto);

		String ceanTrib = StringUtils.getNullAsEmpty(this.iteAgrupada.getString("GTINTRIBNFE"));
		if (StringUtils.isEmpty(ceanTrib)) {
			// GTINTRIBNFE wins. Otherwise the product's REFERENCIA is used for TIPGTINNFE 2
			// without an alternative unit, and the unit's CODBARRA for TIPGTINNFE 3 with one. In
			// all other cases the value is empty.
			if (unidAltTributVO == null) {
				if (this.produtoVO.asInt("TIPGTINNFE") == 2) {
					ceanTrib = this.produtoVO.asString("REFERENCIA");
				}
			} else if (unidAltTributVO.asInt("TIPGTINNFE") == 3) {
				ceanTrib = unidAltTributVO.asString("CODBARRA");
			}
		}

		double vDesc = 0.0D;

		String codigoVolume = StringUtils.getNullAsEmpty(this.infTmpXmlNFe.codigoVolume).trim();
		double qtdNeg = this.infTmpXmlNFe.qtdNeg;
		double valorUnitario = this.infTmpXmlNFe.valorUnitario;
		// vProd is taken here from the commercial values, before any alternative unit replaces
		// qtdNeg and valorUnitario, so it stays the reference for the rounding check below.
		double vProd = qtdNeg * valorUnitario;
		double vUnTrib = this.infTmpXmlNFe.valorUnitario;
		if (unidAltTributVO != null) {
			codigoVolume = StringUtils.getNullAsEmpty(unidAltTributVO.asString("CODVOL")).trim();
			double qtdadeUnidAlternativa = unidAltTributVO.asDouble("QUANTIDADE");
			if (!this.infTmpXmlNFe.codigoVolume.equals(unidAltTributVO.asString("CODVOL"))) {
				qtdNeg = this.iteAgrupada.getDouble("QTDNEG");
				valorUnitario = this.iteAgrupada.getDouble("VLRUNIT");
				// "D" multiplies the quantity and divides the unit value by QUANTIDADE; any other
				// value does the reverse, so the item total is kept.
				if ("D".equals(unidAltTributVO.asString("DIVIDEMULTIPLICA"))) {
					qtdNeg *= qtdadeUnidAlternativa;
					valorUnitario /= qtdadeUnidAlternativa;
				} else {
					qtdNeg /= qtdadeUnidAlternativa;
					valorUnitario *= qtdadeUnidAlternativa;
				}
				qtdNeg = BigDecimalUtil.getRoundedDouble(qtdNeg, 4);
				valorUnitario = BigDecimalUtil.getRoundedDouble(valorUnitario, 4);
				vUnTrib = valorUnitario;

				// recalcula o valor unitario tributavel quando o arredondamento gera diferenca no total
				double vlrTotTrib = BigDecimalUtil.getRoundedDouble(qtdNeg * valorUnitario, 4);
				double vlrDiffArrendonamento = BigDecimalUtil.getRoundedDouble(vlrTotTrib - vProd, 4);
				if (Math.abs(vlrDiffArrendonamento) > 0.01D) {
					vUnTrib = BigDecimalUtil.getRoundedDouble(vProd / qtdNeg, 10);
				}
			}
		}
		String codigoSuframa = StringUtils.getEmptyAsNull(this.parceiroVO.asString("ComplementoParc.CODSUFRAMA"));

		GeradorXmlNFe2.ImpostoItem impostoICMS = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 1);
		boolean temDesoneracao = (impostoICMS != null) && (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0)
				&& (impostoICMS.VLRREPRED > 0.0D);
		if (this.temValorLiquidoItemNfe) {
			if (temDesoneracao) {
				// With desoneration, vProd is net of the discount only. The relieved value goes to
				// vDesc, except on version 3, and always to totalRepRedDesoneracao.
				vProd = this.iteAgrupada.getDouble("VLRTOT") - this.iteAgrupada.getDouble("VLRDESC");
				if (this.ehVersaoNFe3) {
					vDesc = 0.0D;
				} else {
					vDesc = this.infTmpXmlNFe.vlrRepRed;
				}
				this.totaisItens.totalRepRedDesoneracaoDesc += vDesc;
				this.totaisItens.totalRepRedDesoneracao += this.infTmpXmlNFe.vlrRepRed;
			} else {
				// Without desoneration, the discount and vlrRepRed are taken out of vProd. A
				// negative sum is an addition, counted in totaisItens.produtos, and vDesc is
				// always reported as zero.
				vProd = this.iteAgrupada.getDouble("VLRTOT") - this.iteAgrupada.getDouble("VLRDESC")
						- this.infTmpXmlNFe.vlrRepRed;
				vDesc = this.iteAgrupada.getDouble("VLRDESC") + this.infTmpXmlNFe.vlrRepRed;
				if (vDesc < 0.0D) {
					double vlrAcrescimo = Math.abs(vDesc);
					this.totaisItens.produtos += vlrAcrescimo;
				}
				vDesc = 0.0D;
			}
			if ((this.paramVLRPRODSEMPIS) && (codigoSuframa != null)) {
				GeradorXmlNFe2.TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(this.iteAgrupada.getInt("SEQUENCIA"));

				vProd -= totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS;

				// This write-back also changes vUnCom, which is read from infTmpXmlNFe after this
				// block.
				this.infTmpXmlNFe.valorUnitario = (valorUnitario = vProd / qtdNeg);
			}
			if ((this.ehVersaoNFe3) && (this.paramVLRPRODSEMINSS) && this.parceiroVO.asBoolean("CALCINSS")
					&& ("P".equals(this.parceiroVO.asString("CLASSIFICMS")))) {
				double vlrINSSRetido = buscaINSSRetidoItem(this.iteAgrupada.getInt("NUNOTA"),
						this.iteAgrupada.getInt("SEQUENCIA"));
				if (vlrINSSRetido > 0.0D) {
					this.totaisItens.totalINSSRetido += vlrINSSRetido;

					vProd -= vlrINSSRetido;

					this.infTmpXmlNFe.valorUnitario = (valorUnitario = vProd / qtdNeg);

					vUnTrib = this.infTmpXmlNFe.valorUnitario;
				}
			}
		} else {
			vProd = this.iteAgrupada.getDouble("VLRTOT");
			// In gross mode, vProd stays VLRTOT and vlrRepRed joins the discount unless it is a
			// desoneration. A negative discount is moved into vProd as an addition.
			vDesc = this.iteAgrupada.getDouble("VLRDESC") + (temDesoneracao ? 0.0D : this.infTmpXmlNFe.vlrRepRed);
			if (temDesoneracao) {
				this.totaisItens.totalRepRedDesoneracaoDesc = BigDecimalUtil
						.addDouble(this.totaisItens.totalRepRedDesoneracaoDesc, this.infTmpXmlNFe.vlrRepRed);
			}
			if (vDesc < 0.0D) {
				double vlrAcrescimo = Math.abs(vDesc);
				vProd += vlrAcrescimo;
				vDesc = 0.0D;
				this.totaisItens.produtos += vlrAcrescimo;
			}
		}
		double vUnCom = this.infTmpXmlNFe.valorUnitario;

		// Both quantities must be positive, because vProd is divided by each of them below.
		if ((this.paramDivideVlrTotQtdNeg) && (this.infTmpXmlNFe.qtdNeg > 0.0D) && (qtdNeg > 0.0D)) {
			boolean calculou = false;

			String strVlrUnit = dfValor10_en.format(vUnCom);
			double vUnComAux = vUnCom;
			// Counts the decimals of the formatted unit value, e.g. "12.5" gives 1. With no point,
			// indexOf returns -1, so pos is 0 and decimais is 0.
			int pos = strVlrUnit.indexOf(".") + 1;
			int decimais = pos == 0 ? 0 : strVlrUnit.length() - pos;

			double diferenca = Math.abs(
					BigDecimalUtil.truncate(
							BigDecimalUtil.getRoundedDouble(vUnComAux * this.infTmpXmlNFe.qtdNeg, 2) - vProd,
							2).doubleValue());
			// At the 10-decimal limit with a remaining difference, step back to 9 so the loop
			// still runs once and the values are recalculated.
			if ((decimais >= 10) && (diferenca >= 0.01D)) {
				decimais = 9;
			}
			// aumenta as casas decimais do valor unitario ate o limite de 10
			while ((decimais >= 0) && (decimais < 10) && (diferenca >= 0.01D)) {
				calculou = true;

				decimais++;

				vUnComAux = BigDecimalUtil.truncate(vProd / this.infTmpXmlNFe.qtdNeg, decimais).doubleValue();
			}
			if (calculou) {
				// vUnCom and vUnTrib share the decimal count found above.
				vUnCom = BigDecimalUtil.getRoundedDouble(vProd / this.infTmpXmlNFe.qtdNeg, decimais);
				vUnTrib = BigDecimalUtil.getRoundedDouble(vProd / qtdNeg, decimais);
			}
		}
		if ((this.paramUsaCodVolParc) && (!StringUtils.isEmpty(this.iteAgrupada.getString("CODVOLPARC")))) {
			// If the tributable unit is still the item's own unit, the partner's code CODVOLPARC
			// replaces it; otherwise it is mapped by partner.
			if (codigoVolume.equals(this.iteAgrupada.getString("CODVOL"))) {
				codigoVolume = this.iteAgrupada.getString("CODVOLPARC");
			} else {
				codigoVolume = getCodigoVolumePorParceiro(codigoVolume);
			}
		}
		codigoVolume = NFeUtils.removeCaracteresEspeciais(codigoVolume);

		// itens de kit sao informados com quantidades e valores zerados
		if ((this.tipoImpItensNota == 2) && (ehKit(this.iteAgrupada.getInt("SEQUENCIA")))) {
			XMLUtils.addContentElement(prod, "qCom", "0");

			XMLUtils.addContentElement(prod, "vUnCom", "0");

			XMLUtils.addContentElement(prod, "vProd", "0");

			XMLUtils.addContentElement(prod, "cEANTrib", ceanTrib);

			XMLUtils.addContentElement(prod, "uTrib", codigoVolume);

			XMLUtils.addContentElement(prod, "qTrib", "0");

			XMLUtils.addContentElement(prod, "vUnTrib", "0");
		} else {
			XMLUtils.addContentElement(prod, "qCom", dfValor0_en.format(this.infTmpXmlNFe.qtdNeg));

			XMLUtils.addContentElement(prod, "vUnCom", dfValor10_en.format(vUnCom));

			XMLUtils.addContentElement(prod, "vProd", dfValor2_en.format(vProd));

			XMLUtils.addContentElement(prod, "cEANTrib", ceanTrib);

			XMLUtils.addContentElement(prod, "uTrib", codigoVolume);

			XMLUtils.addContentElement(prod, "qTrib", dfValor0_en.format(qtdNeg));

			XMLUtils.addContentElement(prod, "vUnTrib", dfValor10_en.format(vUnTrib));
		}
		adicionaImpostosProporcionais(prod, vDesc);

		boolean ehServico = "S".equals(this.produtoVO.asString("USOPROD"));

		String indTot = "1";
		// Service items with CODTRIB 41 are left out of the product total on NF-e but not on
		// NFC-e; the service total is moved to servIssQn in both cases.
		if ((ehServico) && (this.totaisItens.servicos > 0.0D) && (this.iteAgrupada.getInt("CODTRIB") == 41)) {
			if (!this.ehNFCe) {
				indTot = "0";
			}
			this.totaisItens.servIssQn = this.totaisItens.servicos;
		}
		if ((this.tipoImpItensNota == 2) && (ehKit(this.iteAgrupada.getInt("SEQUENCIA")))) {
			indTot = "0";
		}
		XMLUtils.addContentElement(prod, "indTot", indTot);

		adicionarTagExportacao(prod);

		adicionarInformacoesImportacao(prod);

		adicionaInformacoesPedido(prod);

		addInfosFichaConteudoImportacoes(prod);

		if (this.versaoNFe >= 600) {
			Element informacoesRastreamento = gerarInformacoesRastreamento();
			if (informacoesRastreamento != null) {
				prod.addContent(informacoesRastreamento);
			}
		}
		Element informacoesVeiculosNovos = gerarInformacoesVeiculosNovos();
		if (informacoesVeiculosNovos != null) {
			prod.addContent(informacoesVeiculosNovos);
		}
		Element informacoesMedicamento = gerarInformacoesMedicamento();
		if (informacoesMedicamento != null) {
			prod.addContent(informacoesMedicamento);
		}

		Element informacoesCombustivel = gerarInformacoesCombustivel();
		if (informacoesCombustivel != null) {
			prod.addContent(informacoesCombustivel);
		}

		return prod;
	}

	private void adicionarTagExportacao(Element prod) throws Exception {
		String codCfop = StringUtils.stringZero(Integer.valueOf(this.iteAgrupada.getInt("CODCFO")), 4);

		boolean paramAddTagExport = MGECoreParameter.getParameterAsBoolean("mgecom.insert.tag.detexport.xml.nfe");
		if (paramAddTagExport) {
			// The CFOP is zero-padded to four digits, so this substring test matches only 3503 and
			// 7501; the same holds for 7127 and 7211 below.
			if ("3503-7501".indexOf(codCfop) > -1) {
				ResultSet rsVar = null;
				try {
					NativeSql queVar = new NativeSql(this.jdbc);
					queVar.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFVAR.sql");
					queVar.appendSql(findAppendTypeMovTagExport(this.rsetTGFCAB, this.queTGFCAB));
					queVar.appendSql("ORDER BY CABO.NUMNOTA ");

					queVar.setNamedParameter("NUNOTA", this.iteAgrupada.getBigDecimal("NUNOTA"));
					queVar.setNamedParameter("SEQUENCIA", this.iteAgrupada.getBigDecimal("SEQUENCIA"));
					rsVar = queVar.executeQuery();
					while (rsVar.next()) {
						Element detExport = new Element("detExport");

						String nDraw = rsVar.getString("NROATOCONCDRAW");
						boolean nDrawNotEmpty = !StringUtils.isEmpty(nDraw);
						if (nDrawNotEmpty) {
							XMLUtils.addContentElement(detExport, "nDraw", nDraw);
						}
						Element exportInd = new Element("exportInd");

						String nRE = rsVar.getString("NROREGEXPORT");
						boolean nRENotEmpty = !StringUtils.isEmpty(nRE);

						String qExport = rsVar.getString("QTDATENDIDA");
						boolean qExportNotEmpty = !StringUtils.isEmpty(qExport);

						boolean hasExportInd = false;
						// exportInd is written only when nRE, qExport and chNFe are all present.
						// detExport is added only if it holds nDraw or exportInd.
						if ((nRENotEmpty) && (qExportNotEmpty)) {
							String chNFe = rsVar.getString("CHAVENFE");

							hasExportInd = !StringUtils.isEmpty(chNFe);
							if (hasExportInd) {
								XMLUtils.addContentElement(exportInd, "nRE", nRE);

								XMLUtils.addContentElement(exportInd, "chNFe", chNFe);

								XMLUtils.addContentElement(exportInd, "qExport", qExport);

								detExport.addContent(exportInd);
							}
						}
						if ((nDrawNotEmpty) || (hasExportInd)) {
							prod.addContent(detExport);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsVar);
				}
			} else if ("7127-7211".indexOf(codCfop) > -1) {
				ResultSet rsDrawBack = null;
				try {
					NativeSql queDrawBack = new NativeSql(this.jdbc);
					queDrawBack.loadSql(getClass(), "sql/GeradorXmlNFe2_queTGFDRAW.sql");
					queDrawBack.setNamedParameter("NUNOTA", this.iteAgrupada.getBigDecimal("NUNOTA"));
					queDrawBack.setNamedParameter("SEQUENCIA", this.iteAgrupada.getBigDecimal("SEQUENCIA"));
					rsDrawBack = queDrawBack.executeQuery();

					while (rsDrawBack.next()) {
						String nDraw = rsDrawBack.getString("NROATOCONCDRAW");

						if (StringUtils.isNotEmpty(nDraw)) {
							Element detExport = new Element("detExport");

							XMLUtils.addContentElement(detExport, "nDraw", nDraw);

							prod.addContent(detExport);
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsDrawBack);
				}
			}
		}
	}

	private String findAppendTypeMovTagExport(ResultSet rsetTGFCAB, NativeSql queTGFCAB) throws Exception {
		ResultSet rsCab = null;

		String tipMov = null;
		// Reads TIPMOV from the current row of the open header result set; only without one is the
		// header query run.
		if (rsetTGFCAB != null) {
			tipMov = rsetTGFCAB.getString("TIPMOV");
		} else {
			queTGFCAB.setNamedParameter("NUNOTA", this.iteAgrupada.getBigDecimal("NUNOTA"));
			rsCab = queTGFCAB.executeQuery();
			if (rsCab.next()) {
				tipMov = rsCab.getString("TIPMOV");
			}
		}
		StringBuilder sbAppend = new StringBuilder();
		// With no TIPMOV the filter is empty, so every linked row is read. Sales only read origins
		// C or N, and returns only origin V.
		if (tipMov != null) {
			if ("V".equals(tipMov)) {
				sbAppend.append(" AND CABO.TIPMOV IN ('C', 'N')");
			} else if ("D".equals(tipMov)) {
				sbAppend.append(" AND CABO.TIPMOV = 'V'");
			}
			sbAppend.append(" AND (VAR.NROATOCONCDRAW IS NOT NULL");
			sbAppend.append(" OR VAR.NROREGEXPORT IS NOT NULL)");
		}

		return sbAppend.toString();
	}

	private double buscaINSSRetidoItem(int nunota, int sequencia) throws Exception {
		this.queINSSRetido.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota));
		this.queINSSRetido.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(sequencia));

		ResultSet rset = this.queINSSRetido.executeQuery();

		double valorInss = 0.0D;
		// Only the first row is used; with no row the retained INSS is zero.
		if (rset.next()) {
			valorInss = rset.getDouble("VALOR");
		}
		rset.close();

		return valorInss;
	}

	private void addInfosFichaConteudoImportacoes(Element prod) throws Exception {
		String codfci = this.produtoVO.asString("CODFCI");

		String origProd = this.iteAgrupada.getString("ORIGPROD");
		// nFCI is written only for origins 3, 5 and 8 with a filled code other than "PENDENTE".
		if ((StringUtils.getEmptyAsNull(codfci) != null) && (!"PENDENTE".equals(codfci))
				&& (StringUtils.getEmptyAsNull(origProd) != null)
				&& (Arrays.asList(new String[] { "3", "5", "8" }).contains(origProd))) {
			XMLUtils.addContentElement(prod, "nFCI", codfci.toUpperCase());
		}
	}

	private boolean ehKit(int sequencia) {
		// The int is boxed to Integer, so the set must hold Integer sequences to match.
		return this.cacheKit_PA.contains(sequencia);
	}

   private void addExtIpiTo(Element prod, DynamicVO ipiVO) throws Exception {
      boolean ehServico = "S".equals(this.produtoVO.asString("USOPROD"));
      String extIpi = null;
      if (!ehServico) {
         if (ipiVO != null) {
            extIpi = ipiVO.asBigDecimalOrZero("CODEXNCM").toString();
         }

         // A nonzero product CODEXNCM overrides the one from ipiVO. A value of 5 is padded to
         // "005". Services never get EXTIPI.
         if (!BigDecimalUtil.ZERO_VALUE.equals(this.produtoVO.asBigDecimalOrZero("CODEXNCM"))) {
            extIpi = this.produtoVO.asBigDecimalOrZero("CODEXNCM").toString();
         }

         extIpi = StringUtils.padl(extIpi, 3, '0');
      }

      if (!StringUtils.isEmpty(extIpi)) {
         XMLUtils.addContentElement(prod, "EXTIPI", extIpi);
      }

   }

   private void addNcmTo(Element prod, DynamicVO ipiVO) throws SQLException, Exception {
      boolean ehServico = "S".equals(this.produtoVO.asString("USOPROD"));
      String ncm;
      if (ehServico) {
         ncm = "00";
      } else {
         // These three CODCFO values always get the all-zero NCM. The product's own NCM is then
         // ignored.
         if (Arrays.asList(5206, 6206, 7206).contains(this.iteAgrupada.getInt("CODCFO"))) {
            ncm = "00000000";
         } else {
            ncm = StringUtils.secureSubstring(this.produtoVO.asString("NCM"), 0, 8);
            ncm = StringUtils.getEmptyAsNull(ncm);
            // CODFISIPI is used only when the product's NCM, cut to 8 characters, is empty.
            if (StringUtils.isEmpty(ncm) && ipiVO != null) {
               ncm = StringUtils.secureSubstring(ipiVO.asString("CODFISIPI"), 0, 8);
               ncm = StringUtils.getEmptyAsNull(ncm);
            }

            // A missing NCM becomes "", which fails the pattern and aborts with the note and
            // product in the message.
            ncm = StringUtils.getNullAsEmpty(ncm);
            if (!REGEX_VALIDA_NCM.matcher(ncm).matches()) {
               throw new Exception(
                     "C\u00f3digo NCM inv\u00e1lido na nota " + this.rsetTGFCAB.getInt("NUNOTA") + ", produto " + this.produtoVO.asBigDecimalOrZero("CODPROD") + ": " + ncm);
            }
         }
      }

      XMLUtils.addContentElement(prod, "NCM", ncm);
   }

   private void addCestTo(Element prod) throws SQLException, Exception {
      // CEST is zero-filled to 7 digits, so 123 becomes "0000123".
      if (!BigDecimalUtil.isEmpty(this.iteAgrupada.getBigDecimal("CODESPECST"))) {
         XMLUtils.addContentElement(prod, "CEST", StringUtils.stringZero(this.iteAgrupada.getBigDecimal("CODESPECST").toString(), 7));
      }

   }

   private void adicionaImpostosProporcionais(Element prod, double vDesc) throws Exception {
      int seqItem = this.iteAgrupada.getInt("SEQUENCIA");
      // This single slot is reused for every tax lookup. Each read sees only the most recent
      // getImpostoItem result, so the order of lookups matters.
      ImpostoItem[] impostoItem = new ImpostoItem[]{this.getImpostoItem(seqItem, 6, 3)};
      if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
         XMLUtils.addContentElement(prod, "vFrete", dfValor2_en.format(impostoItem[0].base));
      }

      impostoItem[0] = this.getImpostoItem(seqItem, 6, 4);
      if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
         XMLUtils.addContentElement(prod, "vSeg", dfValor2_en.format(impostoItem[0].base));
      }

      if (vDesc > 0.0D) {
         XMLUtils.addContentElement(prod, "vDesc", dfValor2_en.format(vDesc));
      }

      BigDecimal valorOutrosItemSemArred = BigDecimal.ZERO;
      BigDecimal totalOutrosNota = BigDecimal.ZERO;
      if ("S".equals(this.tipoOperacaoVO.asString("DIGINFIMPORTA"))) {
         // For import operations, the note's vOutro is the sum of highlight, interest and
         // packaging values, with a null column counted as zero.
         totalOutrosNota = BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLRDESTAQUE"))
               .add(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLRJURO"))).add(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("VLREMB")));
         if (totalOutrosNota.compareTo(BigDecimal.ZERO) != 0) {
            ResultSet rsetTotTGFIII = null;
            ResultSet rsetTotTGFIDI = null;

            try {
               ResultSet rsetTGFIIIItens;
               BigDecimal totalOutrosItens;
               // On the first item, checks the note's total against the sum of all items
               if (this.numeroItem == 1) {
                  rsetTGFIIIItens = null;
                  this.queTGFIIIItens.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
                  totalOutrosItens = BigDecimal.ZERO;

                  try {
                     // The loop body runs before the update expression, so each row's ICMS value
                     // is fetched first and then summed with that row's customs, PIS and COFINS
                     // values. When paramVlrOutroItensSemICMS is set, ICMS is left out of both
                     // this check and the item value.
                     for(rsetTGFIIIItens = this.queTGFIIIItens.executeQuery(); rsetTGFIIIItens.next(); totalOutrosItens = totalOutrosItens.add(BigDecimalUtil.getRounded(
                           rsetTGFIIIItens.getDouble("VLRDESPADUA") + rsetTGFIIIItens.getDouble("VLRPISIMP") + rsetTGFIIIItens.getDouble("VLRCOFINSIMP")
                                 + (!this.paramVlrOutroItensSemICMS && impostoItem[0] != null ? impostoItem[0].valor : 0.0D),
                           2))) {
                        if (!this.paramVlrOutroItensSemICMS) {
                           impostoItem[0] = this.getImpostoItem(rsetTGFIIIItens.getInt("SEQUENCIA"), 1);
                        }
                     }
                  } finally {
                     JdbcUtils.closeResultSet(rsetTGFIIIItens);
                  }

                  // This difference is set only when numeroItem is 1. Later items of the same note
                  // read the value left by the first item and consume it one cent at a time below.
                  this.difOutrosNotaImportacao = BigDecimalUtil.getRounded(totalOutrosNota.subtract(totalOutrosItens), 2);
                  // A difference strictly between -1.00 and 1.00 is accepted as rounding. For
                  // example, note 100.00 against items 99.20 passes, but against 98.90 it throws.
                  if (this.difOutrosNotaImportacao.doubleValue() <= -1.0D) {
                     throw new Exception("Nota de importa\u00e7\u00e3o: o <vOutro> " + dfValor2_pt.format(totalOutrosNota) + " da nota est\u00e1 MENOR que a soma do <vOutro> "
                           + dfValor2_pt.format(totalOutrosItens) + " dos itens.");
                  }

                  if (this.difOutrosNotaImportacao.doubleValue() >= 1.0D) {
                     throw new Exception("Nota de importa\u00e7\u00e3o: o <vOutro> " + dfValor2_pt.format(totalOutrosNota) + " da nota est\u00e1 MAIOR que a soma do <vOutro> "
                           + dfValor2_pt.format(totalOutrosItens) + " dos itens.");
                  }
               }

               this.queTotTGFIII.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
               this.queTotTGFIII.setNamedParameter("SEQUENCIA", seqItem);
               rsetTotTGFIII = this.queTotTGFIII.executeQuery();
               this.queTotTGFIDI.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
               this.queTotTGFIDI.setNamedParameter("SEQUENCIA", seqItem);
               rsetTotTGFIDI = this.queTotTGFIDI.executeQuery();
               if (!this.paramVlrOutroItensSemICMS) {
                  impostoItem[0] = this.getImpostoItem(seqItem, 1);
               }

               if (rsetTotTGFIII.next()) {
                  valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimalUtil.getValueOrZero(rsetTotTGFIII.getBigDecimal("VLRDESPADUA")));
               }

               if (rsetTotTGFIDI.next()) {
                  valorOutrosItemSemArred = valorOutrosItemSemArred.add(
                        BigDecimalUtil.getValueOrZero(rsetTotTGFIDI.getBigDecimal("VLRPISIMP")).add(BigDecimalUtil.getValueOrZero(rsetTotTGFIDI.getBigDecimal("VLRCOFINSIMP"))));
               }

               if (impostoItem[0] != null && impostoItem[0].valor > 0.0D && !this.paramVlrOutroItensSemICMS) {
                  valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].valor));
               }

               // Spreads the rounding difference between note and items one cent at a time
               BigDecimal difOutrosItem = valorOutrosItemSemArred.subtract(BigDecimalUtil.getRounded(valorOutrosItemSemArred, 2));
               BigDecimal vlrAjusteImportacao = BigDecimal.valueOf(0.01D);
               // Worked example with the note short by 0.02 (difference positive): an item of
               // 10.004 rounds down by 0.004, so it becomes 10.01 and the difference drops to
               // 0.01. With a negative difference, an item that would round up, such as 10.006, is
               // truncated to 10.00 and the difference rises by 0.01.
               if (this.difOutrosNotaImportacao.compareTo(BigDecimal.ZERO) < 0) {
                  if (difOutrosItem.compareTo(BigDecimal.ZERO) < 0) {
                     valorOutrosItemSemArred = BigDecimalUtil.truncate(valorOutrosItemSemArred, 2);
                     this.difOutrosNotaImportacao = BigDecimalUtil.truncate(this.difOutrosNotaImportacao.add(vlrAjusteImportacao), 2);
                  }
               } else if (this.difOutrosNotaImportacao.compareTo(BigDecimal.ZERO) > 0 && difOutrosItem.compareTo(BigDecimal.ZERO) > 0) {
                  valorOutrosItemSemArred = BigDecimalUtil.truncate(valorOutrosItemSemArred, 2).add(vlrAjusteImportacao);
                  this.difOutrosNotaImportacao = BigDecimalUtil.truncate(this.difOutrosNotaImportacao.subtract(vlrAjusteImportacao), 2);
               }
            } finally {
               JdbcUtils.closeResultSet(rsetTotTGFIII);
               JdbcUtils.closeResultSet(rsetTotTGFIDI);
            }
         }

         // IPI returned by a commercial company goes into vOutro and is also accumulated for the
         // note totals.
         if (this.isItemDevolIpiEmpresaComercial()) {
            impostoItem[0] = this.getImpostoItem(seqItem, 3);
            if (impostoItem[0] != null && impostoItem[0].valor > 0.0D) {
               valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].valor));
               this.totaisItens.acumVlrIpiDevol += impostoItem[0].valor;
            }
         }
      } else {
         boolean temImpostosVOutros = false;
         impostoItem[0] = this.getImpostoItem(seqItem, 6, 5);
         if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
            valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].base));
            temImpostosVOutros = true;
         }

         impostoItem[0] = this.getImpostoItem(seqItem, 6, 6);
         if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
            valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].base));
            temImpostosVOutros = true;
         }

         impostoItem[0] = this.getImpostoItem(seqItem, 6, 7);
         if (impostoItem[0] != null && impostoItem[0].base > 0.0D) {
            valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].base));
            temImpostosVOutros = true;
         }

         boolean isDevolIpiEmpComercial = this.isItemDevolIpiEmpresaComercial();
         if (isDevolIpiEmpComercial) {
            impostoItem[0] = this.getImpostoItem(seqItem, 3);
            if (impostoItem[0] != null && impostoItem[0].valor > 0.0D) {
               valorOutrosItemSemArred = valorOutrosItemSemArred.add(BigDecimal.valueOf(impostoItem[0].valor));
               temImpostosVOutros = true;
               this.totaisItens.acumVlrIpiDevol += impostoItem[0].valor;
            }
         }

         boolean notaTemDestaque = this.rsetTGFCAB.getDouble("VLRDESTAQUE") > 0.0D;
         boolean notaTemJuros = this.rsetTGFCAB.getDouble("VLRJURO") > 0.0D;
         // Packaging counts only when TIPIPIEMB is "I". Any other value is treated as zero here
         // and in the sum below.
         boolean notaTemEmbalagem = ("I".equals(this.rsetTGFCAB.getString("TIPIPIEMB")) ? this.rsetTGFCAB.getDouble("VLREMB") : 0.0D) > 0.0D;
         // Header expenses are spread to the item only when no item-level vOutro amount was found.
         // At least one present expense must also lack its PISPROP flag on the operation type.
         if (!temImpostosVOutros && (notaTemDestaque && !this.tipoOperacaoVO.asBoolean("PISPROPDESTAQUE") || notaTemJuros && !this.tipoOperacaoVO.asBoolean("PISPROPJURO")
               || notaTemEmbalagem && !this.tipoOperacaoVO.asBoolean("PISPROPEMBALAGEM"))) {
            double outrasDespesas = this.rsetTGFCAB.getDouble("VLRDESTAQUE") + this.rsetTGFCAB.getDouble("VLRJURO")
                  + ("I".equals(this.rsetTGFCAB.getString("TIPIPIEMB")) ? this.rsetTGFCAB.getDouble("VLREMB") : 0.0D);
            if (outrasDespesas > 0.0D) {
               // The last grouped item takes the remainder so the sum matches the note
               if (this.processandoUltimoItemAgrupado) {
                  // The remainder is taken against totalVOutrosItens, which grows at each emitted
                  // vOutro. For example, 10.00 split over three equal items gives 3.33, 3.33 and
                  // then 10.00 - 6.66 = 3.34.
                  valorOutrosItemSemArred = BigDecimalUtil.getRounded(outrasDespesas, 2).subtract(this.totalVOutrosItens);
               } else {
                  // This value is unrounded. It is rounded to 2 places further down before it is
                  // accumulated.
                  valorOutrosItemSemArred = BigDecimal.valueOf(outrasDespesas).multiply(this.iteAgrupada.getProporcaoProdutoAgrupado());
               }
            }
         }
      }

      // Only a positive rounded value is written and added to the running total. Zero or negative
      // amounts emit no vOutro.
      valorOutrosItemSemArred = BigDecimalUtil.getRounded(valorOutrosItemSemArred, 2);
      if (valorOutrosItemSemArred.compareTo(BigDecimal.ZERO) > 0) {
         this.totalVOutrosItens = this.totalVOutrosItens.add(valorOutrosItemSemArred);
         XMLUtils.addContentElement(prod, "vOutro", dfValor2_en.format(valorOutrosItemSemArred));
      }

   }

   private Element gerarImposto(DynamicVO produtoVO) throws Exception {
      produtoVO.asDymamicVO("GrupoProduto");
      Element imposto = new Element("imposto");
      this.addIcmsProdutoTo(imposto);
      // NFC-e items get neither IPI nor import tax groups.
      if (!this.ehNFCe) {
         this.addIpiTo(imposto);
      }

      this.addIssqnProdutoTo(imposto, produtoVO);
      if (!this.ehNFCe) {
         this.addImpostoDeImportacaoTo(imposto);
      }

      // PIS and COFINS are omitted when only the conference XML is generated.
      if (!this.geracaoApenasXmlConferencia) {
         this.addPisTo(imposto);
         this.addCofinsTo(imposto);
      }

      this.addIcmsDifalPartilhado(imposto);
      this.addCargaMediaTributaria(imposto, produtoVO);
      return imposto;
   }

   private void addIcmsDifalPartilhado(Element imposto) throws Exception {
      int seqItem = this.iteAgrupada.getInt("SEQUENCIA");
      ImpostoItem impostoICMS = this.getImpostoItem(seqItem, 1);
      if (impostoICMS != null && impostoICMS.percPartDifal > 0.0D) {
         Element icmsUfDest = new Element("ICMSUFDest");
         XMLUtils.addContentElement(icmsUfDest, "vBCUFDest", dfValor2_en.format(impostoICMS.baseDifal));
         // vBCFCPUFDest is written only from versaoNFe 600 on.
         if (this.versaoNFe >= 600) {
            XMLUtils.addContentElement(icmsUfDest, "vBCFCPUFDest", dfValor2_en.format(impostoICMS.baseFcp));
         }

         XMLUtils.addContentElement(icmsUfDest, "pFCPUFDest", dfValor2_en.format(impostoICMS.percFcp));
         XMLUtils.addContentElement(icmsUfDest, "pICMSUFDest", dfValor2_en.format(impostoICMS.aliqIntDest));
         XMLUtils.addContentElement(icmsUfDest, "pICMSInter", dfValor2_en.format(impostoICMS.aliquotaDifal));
         XMLUtils.addContentElement(icmsUfDest, "pICMSInterPart", dfValor2_en.format(impostoICMS.percPartDifal));
         XMLUtils.addContentElement(icmsUfDest, "vFCPUFDest", dfValor2_en.format(impostoICMS.vlrFcp));
         XMLUtils.addContentElement(icmsUfDest, "vICMSUFDest", dfValor2_en.format(impostoICMS.vlrDifalDest));
         XMLUtils.addContentElement(icmsUfDest, "vICMSUFRemet", dfValor2_en.format(impostoICMS.vlrDifalRem));
         imposto.addContent(icmsUfDest);
         // This marks the note totals as carrying DIFAL so they can be written at the note level.
         this.totaisItens.temDifal = true;
      }

   }

   private double calculaValorTotalTrib(double percValorTrib) {
      // Worked example: unit price 10, discount 1, quantity 2 and 15% give (10 - 1) * 2 * 15 / 100
      // = 2.70.
      return (this.iteAgrupada.getDouble("VLRUNIT") - this.iteAgrupada.getDouble("VLRDESC")) * this.iteAgrupada.getDouble("QTDNEG") * percValorTrib / 100.0D;
   }

   private void gerarImpostoDevol(Element infNFe, Element det, DynamicVO produtoVO) throws Exception {
      Element ide = XMLUtils.getRequiredChild(infNFe, "ide");
      String finalidade = XMLUtils.getContentChildAsString(ide, "finNFe");
      // The impostoDevol tag needs a positive quantity, at least one origin note, finNFe "4" and
      // the version 3 flag.
      boolean addTagDevol = this.iteAgrupada.getBigDecimal("QTDNEG").compareTo(BigDecimal.ZERO) > 0 && !this.numNotaNFEOrigem.isEmpty() && "4".equals(finalidade)
            && this.ehVersaoNFe3;
      boolean isVlrIpiZero = this.iteAgrupada.getBigDecimal("VLRIPI").compareTo(BigDecimal.ZERO) == 0;
      if (addTagDevol && (isVlrIpiZero || this.isItemDevolIpiEmpresaComercial())) {
         Element impostoDevol = new Element("impostoDevol");
         Element ipi = new Element("IPI");
         BigDecimal qtdItemDevolvido = this.iteAgrupada.getBigDecimal("QTDNEG");
         BigDecimal porcIPI = null;
         BigDecimal vlrIPI = null;
         this.queIPIDEVOL.setNamedParameter("NUNOTA_DEV", this.iteAgrupada.getBigDecimal("NUNOTA"));
         this.queIPIDEVOL.setNamedParameter("SEQUENCIA_DEV", this.iteAgrupada.getBigDecimal("SEQUENCIA"));
         ResultSet rset = null;

         try {
            rset = this.queIPIDEVOL.executeQuery();
            if (rset.next()) {
               BigDecimal qtdItensNotaOrig = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDNEG"));
               BigDecimal vlrIPINotaOrig = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRIPI_DIN_ORIG"));
               // The original quantity and IPI must be positive, and the returned quantity must
               // not exceed the original. Otherwise no impostoDevol is written.
               if (qtdItensNotaOrig.compareTo(BigDecimal.ZERO) > 0 && vlrIPINotaOrig.compareTo(BigDecimal.ZERO) > 0 && qtdItemDevolvido.compareTo(qtdItensNotaOrig) <= 0) {
                  porcIPI = qtdItemDevolvido.divide(qtdItensNotaOrig, BigDecimalUtil.MATH_CTX);
                  if (isVlrIpiZero) {
                     // With no IPI on the returned item, the original IPI is prorated. For
                     // example, 3 of 10 units with 50.00 of IPI gives 15.00.
                     vlrIPI = BigDecimalUtil.getRounded(vlrIPINotaOrig.multiply(porcIPI), 2);
                  } else {
                     vlrIPI = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRIPI_DIN"));
                  }

                  // The percentage is truncated, not rounded. For 3 of 7 units, 42.857... becomes
                  // 42.85.
                  porcIPI = BigDecimalUtil.truncate(porcIPI.multiply(BigDecimal.valueOf(100L)), 2);
                  XMLUtils.addContentElement(impostoDevol, "pDevol", dfValor2_en.format(porcIPI));
                  XMLUtils.addContentElement(ipi, "vIPIDevol", dfValor2_en.format(vlrIPI));
                  impostoDevol.addContent(ipi);
                  det.addContent(impostoDevol);
               }
            }
         } finally {
            JdbcUtils.closeResultSet(rset);
         }
      }
   }

   private boolean isItemDevolIpiEmpresaComercial() {
      // All three conditions must hold. CSTIPI of -1 is the value tested here.
      return "B".equals(this.tipoOperacaoVO.asString("CALCICMS")) && "E".equals(this.tipoOperacaoVO.asString("TIPMOV")) && this.iteAgrupada.getInt("CSTIPI") == -1;
   }

    private void addIcmsProdutoTo( final Element imposto ) throws Exception
    {
    	// A null BASICMSTMOD or BASICMMOD becomes an empty string and then the default. ICMS
    	// defaults to "3" and ST to "4". These fields are set before the ISS return below, so they
    	// are updated even for services that get no ICMS tag.
    	this.modeloBaseIcms = StringUtils.getNullAsEmpty( iteAgrupada.getBigDecimal( "BASICMMOD" ) );

        if ( StringUtils.isEmpty( this.modeloBaseIcms ) )
            this.modeloBaseIcms = "3";

        this.modeloBaseSt = StringUtils.getNullAsEmpty( iteAgrupada.getBigDecimal( "BASICMSTMOD" ) );

        if ( StringUtils.isEmpty( this.modeloBaseSt ) )
            this.modeloBaseSt = "4";

        // servi\u00e7o com ISS n\u00e3o possui tag de icms!!
        if ( infTmpXmlNFe.ehServicoComISS )
            return;

        // Tax code 1 is the ICMS row and 2 the ST row, both with incidence -1. A missing row is
        // replaced by a fresh ImpostoItem so the builders never receive null.
        ImpostoItem impostoICMS = getImpostoItem( iteAgrupada.getInt( "SEQUENCIA" ), 1 );

        if ( impostoICMS == null )
            impostoICMS = new ImpostoItem();

        ImpostoItem impostoST = getImpostoItem( iteAgrupada.getInt( "SEQUENCIA" ), 2 );

        if ( impostoST == null )
            impostoST = new ImpostoItem();

        // Company Simples status picks between CSOSN groups and CST groups.
        if ( NFeUtils.ehEmpresaOptantePeloSimples( empresaVO ) )
            addIcmsSimplesNacional( imposto, impostoICMS, impostoST );
        else
            addIcmsNormal( imposto, impostoICMS, impostoST );
    }

    private ImpostoItem getImpostoItem( int seqItem, int tipoImposto )
    {
        return getImpostoItem( seqItem, tipoImposto, -1 );
    }

    private ImpostoItem getImpostoItem( final int seqItem, final int tipoImposto, final int incidencia  )
    {
        // Returns the first row matching item sequence, tax code and incidence, since doOperation
        // returns false at once. It returns null when nothing matches.
        return (ImpostoItem) this.tgfDinMemDS.select( new InMemoryDataSet.Criteria<ImpostoItem>() {
            public boolean aceptRow( ImpostoItem row ) {
                if ( row.sequenciaItem == seqItem && row.codIncidencia == incidencia && row.codigoImposto == tipoImposto ) {
                    return true;
                }
                return false;
            } }, new InMemoryDataSet.Operation<ImpostoItem>() {
            ImpostoItem selected;
            public boolean doOperation( ImpostoItem row ) {
                selected = row;
                return false;
            }
            public Object getResult() {
                return selected;
            }
        } );
    }

    // soma o VLRREPRED dos impostos do item com incid\u00eancia -1
    private double getTotalRedRepasseItem( final int seqItem )
    {
        // Matches every tax code of the item, not a single one. With no matching row the result is
        // 0.0.
        return ( (Double) this.tgfDinMemDS.select( new InMemoryDataSet.Criteria<ImpostoItem>() {
            public boolean aceptRow( ImpostoItem row ) {
                if ( row.sequenciaItem == seqItem && row.codIncidencia == -1 ) {
                    return true;
                }
                return false;
            } }, new InMemoryDataSet.Operation<ImpostoItem>() {
            double total = 0;
            public boolean doOperation( ImpostoItem row ) {
                total += row.VLRREPRED;
                return true;
            }
            public Object getResult() {
                return total;
            }
        } ) ).doubleValue();
    }

    /**
     * A CSOSN of 0 is read as "no Simples ICMS values for this item". That is accepted only when
     * the company's ICMS classification for this operation and partner is "I", and the item is
     * then emitted as 400. Any other classification aborts the note with the NUNOTA in the
     * message.
     */
    private void addIcmsSimplesNacional( Element imposto, final ImpostoItem icmsSimples, final ImpostoItem icmsSimplesSt ) throws Exception
    {
        final Element icms = new Element( "ICMS" );
        int codOperacaoSimples = icmsSimples.CST;
        
        if ( codOperacaoSimples == 0 ) {
            if ( !"I".equals( ImpostosHelpper.getClassifICMSEmp( empresaVO.asBigDecimal( "CODEMP" ), tipoOperacaoVO, parceiroVO ) ) )
                throw new Exception( "Nota de n\u00famero \u00fanico " + rsetTGFCAB.getInt( "NUNOTA" ) + " n\u00e3o possui os valores de ICMS para SIMPLES NACIONAL." );

            codOperacaoSimples = 400;
        }
        
        // A code outside the listed cases adds no child group, so an empty ICMS element is still
        // appended below. The normal-regime path throws on unknown codes instead.
        switch ( codOperacaoSimples ) {
        case 101: //Tributada pelo Simples Nacional com permiss\u00e3o de cr\u00e9dito. 
            addSimplesComPermissaoCredito( icms, codOperacaoSimples, icmsSimples );
            break;
        case 102: // Tributada pelo Simples Nacional sem permiss\u00e3o de cr\u00e9dito. 
        case 103: // Isen\u00e7\u00e3o do ICMS no Simples Nacional para faixa de receita bruta.
        case 300: // Imune.
        case 400: // N\u00e3o tributda pelo Simples Nacional.
            // Codes 102, 103, 300 and 400 share the ICMSSN102 element with only orig and CSOSN.
            addSimplesSemPermissaoCredito( icms, codOperacaoSimples );
            break;
        case 201: // Tributada pelo Simples Nacional com permiss\u00e3o de cr\u00e9dito e com cobran\u00e7a do ICMS por substitui\u00e7\u00e3o tribut\u00e1ria
            addSimplesComPermissaoSt( icms, codOperacaoSimples, icmsSimples, icmsSimplesSt );
            break;
        case 202: // Tributada pelo Simples Nacional sem permiss\u00e3o de cr\u00e9dito e com cobran\u00e7a do ICMS por substitui\u00e7\u00e3o tribut\u00e1ria 
        case 203: // Isen\u00e7\u00e3o do ICMS nos Simples Nacional para faixa de receita bruta e com cobran\u00e7a do ICMS por substitui\u00e7\u00e3o tribut\u00e1ria
                // Codes 202 and 203 both produce an ICMSSN202 element. The CSOSN tag carries the
                // real code.
                addSimplesSemPermissaoSt( icms, codOperacaoSimples, icmsSimplesSt );
                break;
        case 500: // ICMS cobrado anteriormente por substitui\u00e7\u00e3o tribut\u00e1ria (substitu\u00eddo) ou por antecipa\u00e7\u00e3o.
                addSimplesAntecipado( icms, codOperacaoSimples, icmsSimplesSt );
                break;
            // Case 900 runs on into default, which only breaks, so no other group is added.
            case 900: // Outros. 
                addSimplesOutros( icms, codOperacaoSimples, icmsSimples, icmsSimplesSt );
            default:
                break;
        }
        
        imposto.addContent( icms );
    }

    private void addSimplesComPermissaoCredito( final Element icms, final int codOperacaoSimples, ImpostoItem icmsSimples ) throws Exception
    {
        final Element simplesComPermissaoCredito = new Element( "ICMSSN101" );
        XMLUtils.addContentElement( simplesComPermissaoCredito, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesComPermissaoCredito, "CSOSN", codOperacaoSimples );
        //percentual de cr\u00e9dito do simples.
        XMLUtils.addContentElement( simplesComPermissaoCredito, "pCredSN", dfValor2_en.format( icmsSimples.aliquota ) );
        //valor do cr\u00e9dito do simples.
        XMLUtils.addContentElement( simplesComPermissaoCredito, "vCredICMSSN", dfValor2_en.format( icmsSimples.valor ) );
        
        icms.addContent( simplesComPermissaoCredito );
    }

    private void addSimplesSemPermissaoCredito( final Element icms, final int codOperacaoSimples ) throws Exception
    {
        final Element simplesSemPermissaoCredito = new Element( "ICMSSN102" );
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "CSOSN", codOperacaoSimples );
        
        icms.addContent( simplesSemPermissaoCredito );
    }

    private void addSimplesComPermissaoSt( final Element icms, final int codOperacaoSimples, final ImpostoItem icmsSimples, final ImpostoItem simplesSt ) throws Exception
    {
        final Element simplesComPermissaoSt = new Element( "ICMSSN201" );
        // The ST fields come before pCredSN and vCredICMSSN, because tags are written in call
        // order.
        addStInfo( simplesComPermissaoSt, codOperacaoSimples, simplesSt );
        XMLUtils.addContentElement( simplesComPermissaoSt, "pCredSN", dfValor2_en.format( icmsSimples.aliquota ) );
        XMLUtils.addContentElement( simplesComPermissaoSt, "vCredICMSSN", dfValor2_en.format( icmsSimples.valor ) );
        icms.addContent( simplesComPermissaoSt );
    }

    private void addSimplesSemPermissaoSt( final Element icms, final int codOperacaoSimples, final ImpostoItem icmsSimplesSt ) throws Exception
    {
        final Element simplesComPermissaoSt = new Element( "ICMSSN202" );
        addStInfo( simplesComPermissaoSt, codOperacaoSimples, icmsSimplesSt );
        icms.addContent( simplesComPermissaoSt );
    }

    /**
     * Writes the ST fields shared by ICMSSN201 and ICMSSN202, in output order. IVA is taken as a
     * multiplier, so IVA 1.40 gives pMVAST (1.40 - 1) * 100 = "40.0000". pMVAST is skipped only
     * when IVA is exactly 0 here, while the 900 group skips it whenever IVA is not above 0.
     */
    private void addStInfo( final Element simplesSt, final int codOperacaoSimples, final ImpostoItem icmsSimplesSt ) throws Exception
    {
        XMLUtils.addContentElement( simplesSt, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesSt, "CSOSN", codOperacaoSimples );
        //Modalidade de determina\u00e7\u00e3o da BC do ICMS ST:
        // 0 - Pre\u00e7o tabelado(ou m\u00e1x.sugerido)
        // 1 - Lista Negativa(valor)
        // 2 - Lista Positiva(valor)
        // 3 - Lista Neutra(valor)
        // 4 - Margem Valor Agregado (%)
        // 5 - Pre\u00e7o tabelado m\u00e1x. (valor)
        XMLUtils.addContentElement( simplesSt, "modBCST", modeloBaseSt );
        //Valor percentual da margem de valor adicionado do ICMS ST.
        if ( icmsSimplesSt.IVA != 0 )
            XMLUtils.addContentElement( simplesSt, "pMVAST", dfValor4_en.format( ( ( icmsSimplesSt.IVA - 1 ) * 100 ) ) );
        
        // Percentual da redu\u00e7\u00e3o de BC do ICMS ST.
        double percentualReducao = icmsSimplesSt.getPercentBaseReduzida();
        if ( percentualReducao > 0 )
            XMLUtils.addContentElement( simplesSt, "pRedBCST", dfValor4_en.format( percentualReducao ) );
        
        //Valor da Base de C\u00e1lculo do ICMS ST.
        XMLUtils.addContentElement( simplesSt, "vBCST", dfValor2_en.format( icmsSimplesSt.baseReduzida ) );
        //Al\u00edquota do imposto do ICMS ST.
        XMLUtils.addContentElement( simplesSt, "pICMSST", dfValor2_en.format( icmsSimplesSt.aliquota ) );
        //Valor do Icms ST.
        icmsSimplesSt.valor = getValorSTDoItemDaNota( icmsSimplesSt );
        // valor was just replaced by getValorSTDoItemDaNota. Both this tag and the totals below
        // use the replaced value, so the replacement must stay ahead of them.
        XMLUtils.addContentElement( simplesSt, "vICMSST", dfValor2_en.format( icmsSimplesSt.valor ) );
        
        addValoresStFcpInterno( simplesSt, icmsSimplesSt );
        
        // Base and value are added to the note totals on every call, even when the ST value is 0.
        totaisItens.acumBaseST += icmsSimplesSt.baseReduzida;
        totaisItens.acumVlrST += icmsSimplesSt.valor;
        
        // valorTotalTributos sums the tax values of the current item added along the way.
        totaisItem.valorTotalTributos += icmsSimplesSt.valor;
    }

    private void addSimplesAntecipado( final Element icms, final int codOperacaoSimples, ImpostoItem icmsSimplesSt ) throws Exception
    {
        final Element simplesSemPermissaoCredito = new Element( "ICMSSN500" );
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "CSOSN", codOperacaoSimples );
        //Valor da base de c\u00e1lculo do ICMS ST retido anteriormente.
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "vBCSTRet", "0.00" );
        // pST is written only for versaoNFe 600 and above. It adds the ST rate and the prior
        // internal FCP ST percentage, e.g. 18 + 2 = "20.0000".
        if ( versaoNFe >= 600 ) {
            //Al\u00edquota do ICMS ST somada ao percentual de FCP ST interno anterior.
            XMLUtils.addContentElement( simplesSemPermissaoCredito, "pST", dfValor4_en.format( icmsSimplesSt.aliquota + iteAgrupada.getDouble( "PERCSTFCPINTANT" ) ) );
        }
        
        //Valor do ICMS ST retido anteriormente.
        XMLUtils.addContentElement( simplesSemPermissaoCredito, "vICMSSTRet", "0.00" );
        
        // vBCSTRet and vICMSSTRet above are always written as "0.00", whatever the ST item holds.
        addValoresStFcpInternoAnterior( simplesSemPermissaoCredito );
        
        icms.addContent( simplesSemPermissaoCredito );
    }

    private void addSimplesOutros( final Element icms, int codOperacaoSimples, ImpostoItem icmsSimples, ImpostoItem icmsSimplesSt ) throws Exception
    {
        final Element simplesOutros = new Element( "ICMSSN900" );
        XMLUtils.addContentElement( simplesOutros, "orig", infTmpXmlNFe.origProd );
        XMLUtils.addContentElement( simplesOutros, "CSOSN", codOperacaoSimples );

        // With no Simples ICMS value above 0, nothing past CSOSN is written and no totals are
        // touched, even when ST values exist.
        if ( icmsSimples.valor > 0 ) {
            /*
             * Modalidade de determina\u00e7\u00e3o da BC do ICMS:
             *   0 - Margem Valor Agregado (%)
             *   1 - Pauta (valor)
             *   2 - Pre\u00e7o Tabelado M\u00e1x. (valor)
             *   3 - Valor da Opera\u00e7\u00e3o
             */
            XMLUtils.addContentElement( simplesOutros, "modBC", modeloBaseIcms );
            // Valor da Base de C\u00e1lculo do ICMS.
            XMLUtils.addContentElement( simplesOutros, "vBC", dfValor2_en.format( icmsSimples.baseReduzida ) );

            // Percentual da redu\u00e7\u00e3o de BC do ICMS.
            if ( icmsSimples.getPercentBaseReduzida() > 0 )
                XMLUtils.addContentElement( simplesOutros, "pRedBC", dfValor4_en.format( icmsSimples.getPercentBaseReduzida() ) );

            // Al\u00edquota do imposto do ICMS.
            XMLUtils.addContentElement( simplesOutros, "pICMS", dfValor2_en.format( icmsSimples.aliquota ) );

            // Valor do ICMS.
            XMLUtils.addContentElement( simplesOutros, "vICMS", dfValor2_en.format( icmsSimples.valor ) );
            
            // ICMS ST
            if ( icmsSimplesSt.valor > 0 ) {
                //Modalidade de determina\u00e7\u00e3o da BC do ICMS ST:
                // 0 \u2013 Pre\u00e7o tabelado ou m\u00e1ximo sugerido;
                // 1 \u2013 Lista Negativa (valor);
                // 2 \u2013 Lista Positiva(valor);
                // 3 \u2013 Lista Neutra(valor);
                // 4 \u2013 Margem Valor Agregado(%);
                // 5 \u2013Pre\u00e7o tabelado m\u00e1ximo(valor).
                XMLUtils.addContentElement( simplesOutros, "modBCST", modeloBaseSt );
                
                //Valor percentual da margem de valor adicionado do ICMS ST.
                if ( icmsSimplesSt.IVA > 0 )
                    XMLUtils.addContentElement( simplesOutros, "pMVAST", dfValor4_en.format( ( ( icmsSimplesSt.IVA - 1 ) * 100 ) ) );
         
                //Percentual da redu\u00e7\u00e3o de BC do ICMS ST.
                if ( icmsSimplesSt.getPercentBaseReduzida() > 0 )
                    XMLUtils.addContentElement( simplesOutros, "pRedBCST", dfValor4_en.format( icmsSimplesSt.getPercentBaseReduzida() ) ); 
                
                //Valor da Base de C\u00e1lculo do ICMS ST.
                XMLUtils.addContentElement( simplesOutros, "vBCST", dfValor2_en.format( icmsSimplesSt.baseReduzida ) );
                //Al\u00edquota do imposto do ICMS ST.
                XMLUtils.addContentElement( simplesOutros, "pICMSST", dfValor2_en.format( icmsSimplesSt.aliquota ) );
                
                //Valor do Icms ST.
                icmsSimplesSt.valor = getValorSTDoItemDaNota( icmsSimplesSt );
                XMLUtils.addContentElement( simplesOutros, "vICMSST", dfValor2_en.format( icmsSimplesSt.valor ) );
                
                addValoresStFcpInterno( simplesOutros, icmsSimplesSt );
            }
            
            totaisItens.acumBaseIcms +=  icmsSimples.baseReduzida;
            totaisItens.acumVlrIcms += icmsSimples.valor;

            // The ST base and value are accumulated even when the inner ST block was skipped
            // because its value was not above 0. In that case the value is the unchanged one from
            // the item row.
            totaisItens.acumBaseST += icmsSimplesSt.baseReduzida;
            totaisItens.acumVlrST += icmsSimplesSt.valor;
            
            totaisItem.valorTotalTributos += icmsSimples.valor;
            totaisItem.valorTotalTributos += icmsSimplesSt.valor;
            
        }
        icms.addContent( simplesOutros );
    }

    private void addIcmsNormal( Element imposto, ImpostoItem impostoIcms, ImpostoItem impostoSt ) throws SQLException, Exception
    {
        final int codTributacao = iteAgrupada.getInt( "CODTRIB" );
        Element icmsCst = null;

        // A company flagged SIMPLES "S" gets an ICMS40 group with CST 41 for every tax code except
        // 30 and 60. Those two fall through to their own cases in the switch.
        if ( "S".equals( empresaVO.asString( "SIMPLES" ) ) && ( codTributacao != 30 && codTributacao != 60 ) ) {
            icmsCst = new Element( "ICMS40" );
            // Origem do produto: 0 - Nacional.
            String origemProduto = infTmpXmlNFe.origProd;
            XMLUtils.addContentElement( icmsCst, "orig", origemProduto );
            XMLUtils.addContentElement( icmsCst, "CST", "41" );
        }
        else {
            switch ( codTributacao ) {
            // Tributa\u00e7\u00f5es normais 
            case 0:
                icmsCst = addIcmsTributadoIntegral( codTributacao, impostoIcms );
                break;
            // Tributa\u00e7\u00e3o com ST 
            case 10:
                icmsCst = addIcmsTributadoComSt( codTributacao, impostoIcms, impostoSt );
                break;
            // Tributa\u00e7\u00e3o com redu\u00e7\u00e3o da base de c\u00e1lculo de ICMS
            case 20:
                icmsCst = addIcmsComReducaoBaseCalculo( codTributacao, impostoIcms );
                // The exoneration value and motive are written only when ehVersaoNFe3 is set, a
                // motive code is above 0 and VLRREPRED is above 0. Only then is VLRREPRED added to
                // acumVlrDesoneracao.
                if ( ehVersaoNFe3 && iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                    XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            // Tributa\u00e7\u00e3o isenta ou N\u00e3o tributada e com ST
            case 30:
                // The ST item is not passed for code 30. Exoneration below uses the ICMS item's
                // VLRREPRED.
                icmsCst = addIcmsNaoTributadoComSt( codTributacao );
                if ( ehVersaoNFe3 && iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                    XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            // Tributa\u00e7\u00e3o isenta ou N\u00e3o tributada
            case 40:
            case 41:
            case 50:
                // Codes 40, 41 and 50 share one builder call with "40" as the second argument.
                icmsCst = gerarIcmsOrigemCst( codTributacao, "40" );
                // Com motivo de desonera\u00e7\u00e3o e valor desonerado, informa o valor e o motivo.
                if ( iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    // Without ehVersaoNFe3, the exonerated amount is written as vICMS and not
                    // added to acumVlrDesoneracao. motDesICMS is written in both cases.
                    if ( ehVersaoNFe3 ) {
                        totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                        XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    }
                    else
                        XMLUtils.addContentElement( icmsCst, "vICMS", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            // Com diferimento
            case 51:
                icmsCst = addIcmsDiferido( codTributacao, impostoIcms );
                break;
            // Cobran\u00e7a por ST anterior
            case 60:
                icmsCst = addIcmsCobrancaAnteriorPorSt( codTributacao, impostoSt );
                break;
            // Com reduzida e cobran\u00e7a de ST
            case 70:
                icmsCst = addIcmsComReducaoBaseSt( codTributacao, impostoIcms, impostoSt );
                if ( ehVersaoNFe3 && iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                    XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            // Outros
            case 90:
                icmsCst = addIcmsOutros( codTributacao, impostoIcms, impostoSt );
                if ( ehVersaoNFe3 && iteAgrupada.getInt( "CODMOTDESONERAICMS" ) > 0 && impostoIcms.VLRREPRED > 0 ) {
                    totaisItens.acumVlrDesoneracao += impostoIcms.VLRREPRED;
                    XMLUtils.addContentElement( icmsCst, "vICMSDeson", dfValor2_en.format( impostoIcms.VLRREPRED ) );
                    XMLUtils.addContentElement( icmsCst, "motDesICMS", iteAgrupada.getInt( "CODMOTDESONERAICMS" ) );
                }
                break;
            default:
                // Only the codes listed above are accepted for a company outside the SIMPLES "S"
                // path. Any other CODTRIB stops the XML generation.
                throw new IllegalStateException( "C\u00f3digo de tributa\u00e7\u00e3o desconhecido - " + codTributacao + "!" );
            }
        }
        
        Element icms = new Element( "ICMS" );
        icms.addContent( icmsCst );
        imposto.addContent( icms );
    }

    private Element addIcmsTributadoIntegral( final int cst, ImpostoItem impostoIcms ) throws SQLException, Exception
    {
        final Element icms = gerarIcmsOrigemCst( cst );
        
        XMLUtils.addContentElement( icms, "modBC", modeloBaseIcms );
        addIcms( icms, impostoIcms, cst );
        
        return icms;
    }

    private Element addIcmsTributadoComSt( final int cst, ImpostoItem impostoIcms, ImpostoItem impostoSt ) throws SQLException, Exception
    {
        final Element icms = gerarIcmsOrigemCst( cst );

        // The ICMS fields are appended before modBCST, so they precede all ST tags in the output.
        XMLUtils.addContentElement( icms, "modBC", modeloBaseIcms );
        addIcms( icms, impostoIcms, cst );
        
        XMLUtils.addContentElement( icms, "modBCST", modeloBaseSt );
        
        // Percentual da Margem de Valor Adicionado do ICMS ST.
        if ( impostoSt.IVA != 0 )
            XMLUtils.addContentElement( icms, "pMVAST", dfValor4_en.format( ( ( impostoSt.IVA - 1 ) * 100 ) ) );
        
        // Percentual de reducao da BC do ICMS ST
        double percAux = impostoSt.getPercentBaseReduzida();
        
        // pRedBCST is written only for a positive reduction.
        if ( percAux > 0 )
            XMLUtils.addContentElement( icms, "pRedBCST", dfValor4_en.format( percAux ) );
        
        //Valor da Base de C\u00e1lculo do ICMS ST.
        XMLUtils.addContentElement( icms, "vBCST", dfValor2_en.format( impostoSt.baseReduzida ) );

        //Al\u00edquota do imposto do ICMS ST.
        XMLUtils.addContentElement( icms, "pICMSST", dfValor2_en.format( impostoSt.aliquota ) );

        //Valor do Icms ST.
        impostoSt.valor = getValorSTDoItemDaNota( impostoSt );
        // valor is replaced here, before the FCP values and totals that read it.
        XMLUtils.addContentElement( icms, "vICMSST", dfValor2_en.format( impostoSt.valor ) );
        
        addValoresStFcpInterno( icms, impostoSt );
        
        totaisItens.acumBaseST += impostoSt.baseReduzida;
        totaisItens.acumVlrST += impostoSt.valor;
        
        // Only the ST value is added here. ICMS totals, if any, are left to addIcms.
        totaisItem.valorTotalTributos += impostoSt.valor;
        
        return icms;
    }

	private Element addIcmsComReducaoBaseCalculo(int cst, final ImpostoItem impostoIcms) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);

		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		// Unlike the deferred and "outros" paths, pRedBC is written here even when the reduction
		// is zero.
		XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(impostoIcms.getPercentBaseReduzida()));

		addIcms(icms, impostoIcms, cst);

		return icms;
	}

	private Element addIcmsDiferido(int cst, final ImpostoItem impostoIcms) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);
		// With neither value nor rate, only orig and CST are emitted, and nothing is added to the
		// totals.
		if ((impostoIcms.valor == 0.0D) && (impostoIcms.aliquota == 0.0D)) {
			return icms;
		}
		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		double percBaseReduzida = impostoIcms.getPercentBaseReduzida();
		if (percBaseReduzida > 0.0D) {
			XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(percBaseReduzida));
		}

		// Operation ICMS is the reduced base times the rate, rounded to cents. Base 1000.00 at 18%
		// gives 180.00. If the item's ICMS is 120.00, then 60.00 is deferred and pDif is 33.3333.
		impostoIcms.valorICMSOperacao = BigDecimalUtil.getRoundedDouble(impostoIcms.baseReduzida *
				impostoIcms.aliquota / 100.0D, 2);
		// A zero or non-positive difference clears both deferral fields. addIcms then omits
		// vICMSOp, pDif and vICMSDif.
		if ((impostoIcms.valorICMSOperacao == 0.0D) || (BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2) <=
				BigDecimalUtil.getRoundedDouble(impostoIcms.valor, 2))) {
			impostoIcms.valorICMSDiferimento = 0.0D;
			impostoIcms.percDiferimento = 0.0D;
		} else {
			impostoIcms.valorICMSDiferimento = (impostoIcms.valorICMSOperacao - impostoIcms.valor);
			double percDiferimentoCalculado = BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSDiferimento /
					impostoIcms.valorICMSOperacao * 100.0D, 4);
			// With an ICMS rate id, the OUTORGA column overrides the computed percentage. The
			// computed value is used only when no row matches.
			if (this.iteAgrupada.getInt("IDALIQICMS") != 0) {
				this.queTGFICM.setNamedParameter("IDALIQ", this.iteAgrupada.getBigDecimal("IDALIQICMS"));
				ResultSet rset = null;
				try {
					rset = this.queTGFICM.executeQuery();
					if (rset.next()) {
						impostoIcms.percDiferimento = rset.getDouble("OUTORGA");
					} else {
						impostoIcms.percDiferimento = percDiferimentoCalculado;
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			} else {
				impostoIcms.percDiferimento = percDiferimentoCalculado;
			}
		}

		addIcms(icms, impostoIcms, cst);

		return icms;
	}

	private Element addIcmsComReducaoBaseSt(int cst, final ImpostoItem impostoIcms, final ImpostoItem impostoSt) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);
		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(impostoIcms.getPercentBaseReduzida()));

		addIcms(icms, impostoIcms, cst);

		XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
		// IVA is held as a multiplier, so 1.40 is written as pMVAST 40.0000.
		if (impostoSt.IVA != 0.0D) XMLUtils.addContentElement(icms, "pMVAST", dfValor4_en.format((impostoSt.IVA - 1.0D) * 100.0D));
		double percAux = impostoSt.getPercentBaseReduzida();
		if (percAux > 0.0D) XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));

		XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
		XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));

		// The ST value is replaced before it is written, so the XML and the accumulated totals use
		// the same figure.
		impostoSt.valor = getValorSTDoItemDaNota(impostoSt);
		XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
		addValoresStFcpInterno(icms, impostoSt);

		this.totaisItens.acumBaseST += impostoSt.baseReduzida;
		this.totaisItens.acumVlrST += impostoSt.valor;

		this.totaisItem.valorTotalTributos += impostoSt.valor;

		return icms;
	}

	private void addIcms(Element icms, final ImpostoItem impostoIcms, int cst) throws Exception {
		double baseRed = impostoIcms.baseReduzida;
		double valor = impostoIcms.valor;
		// A Suframa item reports zero base and value in both the XML and the totals, while the
		// rate is still emitted.
		if (this.infTmpXmlNFe.temSuframaNoItem) {
			baseRed = 0.0D;
			valor = 0.0D;
		}
		XMLUtils.addContentElement(icms, "vBC", dfValor2_en.format(baseRed));
		XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));

		// The deferral fields must already be set by addIcmsDiferido. They are written only when
		// something is deferred and ehVersaoNFe3 is set.
		if ((impostoIcms.valorICMSDiferimento > 0.0D) && (this.ehVersaoNFe3)) {
			XMLUtils.addContentElement(icms, "vICMSOp", dfValor2_en.format(impostoIcms.valorICMSOperacao));
			XMLUtils.addContentElement(icms, "pDif", dfValor4_en.format(impostoIcms.percDiferimento));
			XMLUtils.addContentElement(icms, "vICMSDif", dfValor2_en.format(impostoIcms.valorICMSDiferimento));
		}

		XMLUtils.addContentElement(icms, "vICMS", dfValor2_en.format(valor));
		addValoresIcmsFcpInterno(icms, impostoIcms, cst);

		this.totaisItens.acumBaseIcms += baseRed;
		this.totaisItens.acumVlrIcms += valor;

		this.totaisItem.valorTotalTributos += valor;
	}

	private Element addIcmsOutros(int cst, final ImpostoItem impostoIcms, final ImpostoItem impostoSt) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);

		XMLUtils.addContentElement(icms, "modBC", this.modeloBaseIcms);
		double percBaseReduzida = impostoIcms.getPercentBaseReduzida();

		double baseRed = impostoIcms.baseReduzida;
		double valor = impostoIcms.valor;
		if (this.infTmpXmlNFe.temSuframaNoItem) {
			baseRed = 0.00;
			valor = 0.00;
		}

		this.totaisItens.acumBaseIcms += baseRed;
		this.totaisItens.acumVlrIcms += valor;

		this.totaisItem.valorTotalTributos += valor;

		XMLUtils.addContentElement(icms, "vBC", dfValor2_en.format(baseRed));
		if (percBaseReduzida > 0.0D)
			XMLUtils.addContentElement(icms, "pRedBC", dfValor4_en.format(percBaseReduzida));
		XMLUtils.addContentElement(icms, "pICMS", dfValor2_en.format(impostoIcms.aliquota));
		XMLUtils.addContentElement(icms, "vICMS", dfValor2_en.format(valor));
		addValoresIcmsFcpInterno(icms, impostoIcms, cst);

		// On NFC-e the ST group is left out when there is no ST value. The totals below are still
		// accumulated either way.
		if (!this.ehNFCe || impostoSt.valor != 0.0D) {
			XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
			if (impostoSt.IVA != 0.0D) XMLUtils.addContentElement(icms, "pMVAST", dfValor4_en.format((impostoSt.IVA - 1.0D) * 100.0D));
			double percAux = impostoSt.getPercentBaseReduzida();
			if (percAux > 0.0D) XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percAux));
			XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
			XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));

			impostoSt.valor = getValorSTDoItemDaNota(impostoSt);

			XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
			addValoresStFcpInterno(icms, impostoSt);
		}

		this.totaisItens.acumBaseST += impostoSt.baseReduzida;
		this.totaisItens.acumVlrST += impostoSt.valor;

		this.totaisItem.valorTotalTributos += impostoSt.valor;

		return icms;
	}

	private Element addIcmsNaoTributadoComSt(int cst) throws SQLException, Exception {
		Element icms = gerarIcmsOrigemCst(cst);

		// A missing ST entry yields an empty ImpostoItem, so the group is still emitted instead of
		// failing.
		ImpostoItem impostoSt = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 2);
		if (impostoSt == null) impostoSt = new ImpostoItem();

		XMLUtils.addContentElement(icms, "modBCST", this.modeloBaseSt);
		if (impostoSt.IVA != 0.0D) XMLUtils.addContentElement(icms, "pMVAST", dfValor4_en.format((impostoSt.IVA - 1.0D) * 100.0D));
		double percentualReducao = impostoSt.getPercentBaseReduzida();
		if (percentualReducao > 0.0D) XMLUtils.addContentElement(icms, "pRedBCST", dfValor4_en.format(percentualReducao));
		XMLUtils.addContentElement(icms, "vBCST", dfValor2_en.format(impostoSt.baseReduzida));
		XMLUtils.addContentElement(icms, "pICMSST", dfValor2_en.format(impostoSt.aliquota));

		impostoSt.valor = getValorSTDoItemDaNota(impostoSt);
		XMLUtils.addContentElement(icms, "vICMSST", dfValor2_en.format(impostoSt.valor));
		addValoresStFcpInterno(icms, impostoSt);

		this.totaisItens.acumBaseST += impostoSt.baseReduzida;
		this.totaisItens.acumVlrST += impostoSt.valor;

		this.totaisItem.valorTotalTributos += impostoSt.valor;

		return icms;
	}

	private Element addIcmsCobrancaAnteriorPorSt(int cst, final ImpostoItem impostoSt) throws Exception {
		Element icms = gerarIcmsOrigemCst(cst);

		// Previously withheld ST comes from the item row, not from impostoSt. No totals are
		// accumulated for it.
		double vbcst = this.iteAgrupada.getDouble("BASESUBSTITANT");
		double vicmsst = this.iteAgrupada.getDouble("VLRSUBSTANT");

		XMLUtils.addContentElement(icms, "vBCSTRet", dfValor2_en.format(vbcst));
		// From version 600 on, pST is the ST rate plus the previous internal FCP percentage.
		if (this.versaoNFe >= 600) {
			XMLUtils.addContentElement(icms, "pST", dfValor4_en.format(impostoSt.aliquota + this.iteAgrupada.getDouble("PERCSTFCPINTANT")));
		}
		XMLUtils.addContentElement(icms, "vICMSSTRet", dfValor2_en.format(vicmsst));
		addValoresStFcpInternoAnterior(icms);
		return icms;
	}

	private Element gerarIcmsOrigemCst(int cst) throws Exception {
		return gerarIcmsOrigemCst(cst, null);
	}

	private Element gerarIcmsOrigemCst(int cst, String cstTag) throws Exception {
		// The tag is "ICMS" plus the two-digit CST unless cstTag is given, so CST 0 gives ICMS00.
		// The CST child is always the two-digit code.
		Element icms = new Element("ICMS" + (cstTag == null ? StringUtils.stringZero(Integer.valueOf(cst), 2) : cstTag));
		String origemProduto = this.infTmpXmlNFe.origProd;

		XMLUtils.addContentElement(icms, "orig", origemProduto);

		XMLUtils.addContentElement(icms, "CST", StringUtils.stringZero(Integer.valueOf(cst), 2));

		return icms;
	}

	private void addIpiTo(Element imposto) throws Exception {
		int situacaoTributariaIpi = this.iteAgrupada.getInt("CSTIPI");

		// Service items taxed by ISS and a negative CSTIPI produce no IPI group at all.
		if (this.infTmpXmlNFe.ehServicoComISS) {
			return;
		}

		if (situacaoTributariaIpi < 0) {
			return;
		}
		Element ipi = new Element("IPI");
		int codEnq = this.iteAgrupada.getInt("CODENQIPI");
		// The code is left-padded to three digits, so 1 becomes "001". Zero or negative codes fall
		// back to "999".
		if (codEnq > 0)
			XMLUtils.addContentElement(ipi, "cEnq", StringUtils.padl(Integer.valueOf(codEnq), 3, '0'));
		else {
			XMLUtils.addContentElement(ipi, "cEnq", "999");
		}
		// CSTs 00, 49, 50 and 99 produce IPITrib. Every other CST produces IPINT with only the
		// code.
		switch (situacaoTributariaIpi) {
			case 50:
			case 49:
			case 99:
			case 0:
				Element ipiTrib = new Element("IPITrib");
				XMLUtils.addContentElement(ipiTrib, "CST", StringUtils.stringZero(Integer.valueOf(situacaoTributariaIpi), 2));
				ImpostoItem impostoIpi = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 3);
				if (impostoIpi != null) {
					// Without a pauta, IPI is ad valorem. With one, it is per unit: 10.00 over 3
					// units gives vUnid 3.3333.
					if (impostoIpi.pauta == 0.0D) {
						XMLUtils.addContentElement(ipiTrib, "vBC", dfValor2_en.format(impostoIpi.baseReduzida));
						XMLUtils.addContentElement(ipiTrib, "pIPI", dfValor2_en.format(impostoIpi.aliquota));
						XMLUtils.addContentElement(ipiTrib, "vIPI", dfValor2_en.format(impostoIpi.valor));
					} else {
						double valorUnitario = BigDecimalUtil.getRoundedDouble(impostoIpi.valor / this.infTmpXmlNFe.qtdNeg,
								4);
						XMLUtils.addContentElement(ipiTrib, "qUnid", dfValor4_en.format(this.infTmpXmlNFe.qtdNeg));
						XMLUtils.addContentElement(ipiTrib, "vUnid", dfValor4_en.format(valorUnitario));
						XMLUtils.addContentElement(ipiTrib, "vIPI", dfValor2_en.format(impostoIpi.valor));
					}
					this.totaisItem.valorTotalTributos += impostoIpi.valor;
					this.totaisItens.acumVlrIpi += impostoIpi.valor;
				} else {
					XMLUtils.addContentElement(ipiTrib, "vBC", dfValor2_en.format(0L));
					XMLUtils.addContentElement(ipiTrib, "pIPI", dfValor2_en.format(0L));
					XMLUtils.addContentElement(ipiTrib, "vIPI", dfValor2_en.format(0L));
				}
				ipi.addContent(ipiTrib);
				break;
			default:
				Element ipiIntEl = new Element("IPINT");
				XMLUtils.addContentElement(ipiIntEl, "CST", StringUtils.stringZero(Integer.valueOf(situacaoTributariaIpi), 2));
				ipi.addContent(ipiIntEl);
		}

		imposto.addContent(ipi);
	}

	private void addImpostoDeImportacaoTo(Element parentElem) throws Exception {
		// The import query runs only when the note has import tax rows. Each matching row becomes
		// its own II element.
		if (!this.totaisItens.temTGFIII) {
			return;
		}
		ResultSet rsTGFIII = null;
		try {
			this.queTGFIII.setNamedParameter("SEQUENCIA", this.iteAgrupada.getBigDecimal("SEQUENCIA"));
			rsTGFIII = this.queTGFIII.executeQuery();
			while (rsTGFIII.next()) {
				Element impImportacaoEl = new Element("II");
				XMLUtils.addContentElement(impImportacaoEl, "vBC", dfValor2_en.format(rsTGFIII.getDouble("BASEIMPOSTO")));
				XMLUtils.addContentElement(impImportacaoEl, "vDespAdu", dfValor2_en.format(rsTGFIII.getDouble("VLRDESPADUA")));
				XMLUtils.addContentElement(impImportacaoEl, "vII", dfValor2_en.format(rsTGFIII.getDouble("VLRIMPOSTO")));
				XMLUtils.addContentElement(impImportacaoEl, "vIOF", dfValor2_en.format(rsTGFIII.getDouble("VLRIOF")));
				this.infTmpXmlNFe.totalImpImportacao += rsTGFIII.getDouble("VLRIMPOSTO");
				parentElem.addContent(impImportacaoEl);
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFIII);
		}
	}

	private void addPisTo(Element imposto) throws Exception {
		Element pis = gerarImpostoFederal("PIS");

		// An empty PIS group aborts generation and reports the note's NUNOTA.
		if (pis.getChildren().isEmpty()) {
			throw new Exception("Nota não possui informações sobre PIS, e esta informação é obrigatória para NFe. (Nro único =" + rsetTGFCAB.getInt("NUNOTA") + ")");
		}

		imposto.addContent(pis);
	}

	private void addCofinsTo(Element imposto) throws Exception {
		Element cofins = gerarImpostoFederal("COFINS");

		// An empty COFINS group aborts generation in the same way.
		if (cofins.getChildren().isEmpty()) {
			throw new Exception("Nota não possui informações sobre COFINS, e esta informação é obrigatória para NFe. (Nro único =" + rsetTGFCAB.getInt("NUNOTA") + ")");
		}

		imposto.addContent(cofins);
	}

	/**
	 * Adds an ISSQN group only for products whose USOPROD is "S"; any other product returns
	 * without touching totals or XML.
	 */
	private void addIssqnProdutoTo(Element imposto, DynamicVO produtoVO) throws Exception
	{
		ImpostoItem tgfdin = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 4);
		boolean ehServico = "S".equals(produtoVO.asString("USOPROD"));

		if (!ehServico)
		{
			return;
		}

		totaisItens.temServico = true;

		if (tgfdin != null)
		{
			// Before version 3, ISS always counts as not retained. From version 3 on, it counts
			// only when the header does not flag ISSRETIDO as "S".
			if (!ehVersaoNFe3 || (ehVersaoNFe3 && !"S".equals(rsetTGFCAB.getString("ISSRETIDO"))))
			{
				impostosNaoRetidos.setvIssItemAndAddTot(tgfdin.valor);
			}
		}

		Element issqn = new Element("ISSQN");

		// With no tax row for the item, base and rate are written as zero.
		XMLUtils.addContentElement(issqn, "vBC", dfValor2_en.format(tgfdin == null ? 0 : tgfdin.baseReduzida));
		XMLUtils.addContentElement(issqn, "vAliq", dfValor2_en.format(tgfdin == null ? 0 : tgfdin.aliquota));
		XMLUtils.addContentElement(issqn, "vISSQN", dfValor2_en.format(impostosNaoRetidos.vIssSeq));

		// The tax total takes both the retained and the non-retained ISS of the item.
		totaisItem.valorTotalTributos += (impostosNaoRetidos.vIssSeq + impostosRetidos.vIssSeq);

		BigDecimal codMunFis = BigDecimal.ZERO;
		int codCid = NFeUtils.getCidadeServico(rsetTGFCAB.getInt("CODCID"), empresaVO.asInt("CODCID"), parceiroVO.asInt("CODCID"), tipoOperacaoVO.asString("ATUALLIVISS"), rsetTGFCAB.getString("ISSRETIDO"));
		// With no city found, cMunFG is written as zero.
		if (codCid > 0)
		{
			DynamicVO cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]
			{ codCid });
			codMunFis = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
		}

		BigDecimal codLST = null;
		// Destaque do Imposto tem prioridade para descobrir o codLST, se não encontrar, usa a TGFSEM, se não encontrar, usa o CODLST do produto
		if (tgfdin != null && tgfdin.codLST != null)
		{
			codLST = tgfdin.codLST;
		}
		else
		{
			codLST = getCodLstTGFSEM(produtoVO.asBigDecimal("CODPROD"), empresaVO.asBigDecimal("CODEMP"));
			// A null or zero code from TGFSEM falls back to the product's CODLST.
			if (BigDecimalUtil.getValueOrZero(codLST).intValue() == 0)
			{
				codLST = produtoVO.asBigDecimal("CODLST");
			}
		}
		XMLUtils.addContentElement(issqn, "cMunFG", codMunFis);

		if (codLST != null)
		{
			if (ehVersaoNFe3)
			{
				XMLUtils.addContentElement(issqn, "cListServ", formatListaServico(codLST));
			}
			else
			{
				XMLUtils.addContentElement(issqn, "cListServ", codLST);
			}

		}
		else
		{
			// A missing service code aborts the whole generation instead of writing an empty
			// cListServ.
			throw new Exception("O valor do 'Tipo de Serviço' não pode ser nulo. É necessário informá-lo no cadastro de serviço.");
		}

		int codTribIss = iteAgrupada.getInt("CODTRIBISS");

		if (ehVersaoNFe3)
		{
			if (impostosRetidos.vIssSeq > 0)
			{
				XMLUtils.addContentElement(issqn, "vISSRet", dfValor2_en.format(impostosRetidos.vIssSeq));
			}

			String indISS = tipoOperacaoVO.asString("CODNATOPERISS");

			// Codes 1 to 3 pass unchanged and codes 4, 5 and 6 move up by one, so "5" becomes "6".
			// Any other code becomes 2 when there is no ISS at all, or 1 otherwise.
			if (!("1".equals(indISS) || "2".equals(indISS) || "3".equals(indISS)))
			{
				// Caso seja diferente, verifico se é na natureza padrão
				if ("4".equals(indISS))
				{
					indISS = "5";
				}
				else if ("5".equals(indISS))
				{
					indISS = "6";
				}
				else if ("6".equals(indISS))
				{
					indISS = "7";
				}
				else if (impostosNaoRetidos.vIssSeq == 0 && impostosRetidos.vIssSeq == 0)
				{
					indISS = "2"; //  Isenção
				}
				else
				{
					indISS = "1";
				}
			}

			XMLUtils.addContentElement(issqn, "indISS", indISS);

			// 1 means the company has the ISSQN incentive flag "S"; any other value gives 2.
			int indIncentivo = "S".equals(empresaVO.asString("EmpresaFinanceiro.INCENTFISCALISSQN")) ? 1 : 2;
			XMLUtils.addContentElement(issqn, "indIncentivo", indIncentivo);
		}
		else
		{
			String cSitTrib = "N";

			// Before version 3, codes 6 and 7 map to "I", code 1 to "R", and all others to "N".
			if (codTribIss == 6 || codTribIss == 7)
			{
				cSitTrib = "I";
			}
			else if (codTribIss == 1)
			{
				cSitTrib = "R";
			}

			XMLUtils.addContentElement(issqn, "cSitTrib", cSitTrib);
		}

		imposto.addContent(issqn);
	}

	/**
	 * Returns null when no row matches; the CODLST column itself may also be null. The statement
	 * is reused and only its parameters are rebound.
	 */
	private BigDecimal getCodLstTGFSEM(BigDecimal codProd, BigDecimal codEmp) throws Exception
	{
		queTGFSEM.setNamedParameter("CODPROD", codProd);
		queTGFSEM.setNamedParameter("CODEMP", codEmp);

		ResultSet rset = null;
		try
		{
			rset = queTGFSEM.executeQuery();
			if (!rset.next())
			{
				return null;
			}

			return rset.getBigDecimal("CODLST");
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
		}

	}

	/**
	 * Order number precedence is item NUMPEDIDO2, then header NUMPEDIDO2, then item NUMPEDIDO,
	 * then header NUMPEDIDO, and last the quePedidoItem lookup.
	 */
	private void adicionaInformacoesPedido(final Element parentElement) throws Exception
	{
		String numeroPedido2 = iteAgrupada.getString("NUMPEDIDO2");
		BigDecimal numeroPedido = BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("NUMPEDIDO"));
		String sequenciaPedido2 = null;
		BigDecimal sequenciaPedido = BigDecimal.ZERO;
		if (!StringUtils.isEmpty(numeroPedido2))
		{
			sequenciaPedido2 = iteAgrupada.getString("SEQPEDIDO2");

		}
		else
		{
			numeroPedido2 = rsetTGFCAB.getString("NUMPEDIDO2");
			if (!StringUtils.isEmpty(numeroPedido2))
			{
				sequenciaPedido2 = iteAgrupada.getString("SEQPEDIDO2");
			}
			else if (numeroPedido.compareTo(BigDecimal.ZERO) > 0)
			{
				sequenciaPedido = BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("SEQPEDIDO"));
			}
			else
			{
				numeroPedido = BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("NUMPEDIDO"));
				if (numeroPedido.compareTo(BigDecimal.ZERO) > 0)
				{
					sequenciaPedido = BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("SEQPEDIDO"));
				}
				else
				{

					int numeroNota = rsetTGFCAB.getInt("NUNOTA");
					int sequencia = iteAgrupada.getInt("SEQUENCIA");
					quePedidoItem.setNamedParameter("NUNOTA", numeroNota);
					quePedidoItem.setNamedParameter("SEQUENCIA", sequencia);

					ResultSet rsetPeditoItem = null;

					try
					{
						rsetPeditoItem = quePedidoItem.executeQuery();
						if (rsetPeditoItem.next())
						{
							numeroPedido = BigDecimalUtil.getValueOrZero(rsetPeditoItem.getBigDecimal("NUMNOTA"));
							sequenciaPedido = BigDecimalUtil.getValueOrZero(rsetPeditoItem.getBigDecimal("SEQUENCIAORIG"));

							// The key joins the two numbers with no separator, so NUNOTA 12 and
							// SEQUENCIA 3 give "123".
							String chave = numeroNota + "" + sequencia;
							cachePedido.put(chave, numeroPedido);
						}
					}
					finally
					{
						JdbcUtils.closeResultSet(rsetPeditoItem);
					}
				}

			}

		}
		// Text order numbers take priority over numeric ones. When neither is set, no xPed is
		// written, and nItemPed follows the same rule.
		if (!StringUtils.isEmpty(numeroPedido2))
		{
			XMLUtils.addContentElement(parentElement, "xPed", numeroPedido2);
		}
		else if (numeroPedido.compareTo(BigDecimal.ZERO) > 0)
		{
			XMLUtils.addContentElement(parentElement, "xPed", numeroPedido);
		}

		if (!StringUtils.isEmpty(sequenciaPedido2))
		{
			XMLUtils.addContentElement(parentElement, "nItemPed", sequenciaPedido2);
		}
		else if (sequenciaPedido.compareTo(BigDecimal.ZERO) > 0)
		{
			XMLUtils.addContentElement(parentElement, "nItemPed", sequenciaPedido);
		}
	}

	private void addIcmsTotalTo(Element parent) throws Exception
	{

		Element icmsTot = new Element("ICMSTot");
		TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(0);

		double totalProdutos = 0, totalDescontos = 0, valorFrete;
		// Interest is added to both products and discounts here, so it cancels out. For example,
		// products 1000 and interest 50 give vProd 1050 and a vDesc that includes the 50.
		if (confirmouDescontoGrandesCargas)
		{
			totalProdutos = (totaisItens.produtos + totaisItens.juros);
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + rsetTGFCAB.getDouble("VLRREPREDTOT") + rsetTGFCAB.getDouble("VLRDESCSERV") + totaisItens.descontos + totaisItens.juros;
		}
		else if (temValorLiquidoItemNfe)
		{
			// Item discounts, the non-exempted part of VLRREPREDTOT, service discounts and
			// retained INSS are taken out of vProd here, so vDesc below carries only VLRDESCTOT
			// and the exempted part.
			totalProdutos = totaisItens.produtos
					- totaisItens.descontos
					- (rsetTGFCAB.getDouble("VLRREPREDTOT") - totaisItens.totalRepRedDesoneracao) - rsetTGFCAB.getDouble("VLRDESCSERV")
					- ((paramVLRPRODSEMPIS && parceiroTemSuframa) ? totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS : 0)
					- totaisItens.totalINSSRetido;

			// O servIssQn acompanha o desconto aplicado ao totalProdutos.
			totaisItens.servIssQn = totaisItens.servIssQn - totaisItens.descontosServ;

			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + totaisItens.totalRepRedDesoneracaoDesc;
		}
		else
		{
			totalProdutos = totaisItens.produtos;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + rsetTGFCAB.getDouble("VLRREPREDTOT") - totaisItens.totalRepRedDesoneracaoDesc + rsetTGFCAB.getDouble("VLRDESCSERV") + totaisItens.descontos;
		}

		// This runs in every mode. In the liquid-value mode servIssQn was already reduced by
		// service discounts, so that subtraction must stay before this line.
		totalProdutos = totalProdutos - totaisItens.servIssQn;

		valorFrete = 0.0;
		// Freight is reported unless TIPFRETE is "N".
		if (!"N".equals(rsetTGFCAB.getString("TIPFRETE")))
		{
			valorFrete = rsetTGFCAB.getDouble("VLRFRETE");
		}

		XMLUtils.addContentElement(icmsTot, "vBC", dfValor2_en.format(totaisItens.acumBaseIcms));
		XMLUtils.addContentElement(icmsTot, "vICMS", dfValor2_en.format(totaisItens.acumVlrIcms));
		if (ehVersaoNFe3)
		{
			XMLUtils.addContentElement(icmsTot, "vICMSDeson", dfValor2_en.format(totaisItens.acumVlrDesoneracao));
		}
		// The interstate group is written only when either DIFAL or FCP is positive.
		if (rsetTGFCAB.getDouble("VLRICMSDIFALDEST") > 0 || rsetTGFCAB.getDouble("VLRICMSFCP") > 0)
		{
			XMLUtils.addContentElement(icmsTot, "vFCPUFDest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRICMSFCP")));
			XMLUtils.addContentElement(icmsTot, "vICMSUFDest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRICMSDIFALDEST")));
			XMLUtils.addContentElement(icmsTot, "vICMSUFRemet", dfValor2_en.format(rsetTGFCAB.getDouble("VLRICMSDIFALREM")));
		}

		// The packaging value counts as another expense only when TIPIPIEMB is "I".
		double outrasDespesas = (rsetTGFCAB.getDouble("VLRDESTAQUE") + rsetTGFCAB.getDouble("VLRJURO") + ("I".equals(rsetTGFCAB.getString("TIPIPIEMB")) ? rsetTGFCAB.getDouble("VLREMB") : 0.0));

		// From version 600 on, returned IPI has its own vIPIDevol field, so it joins vOutro only
		// below 600 and is never counted in both.
		if (versaoNFe < 600)
		{
			outrasDespesas += totaisItens.acumVlrIpiDevol;
		}
		if (versaoNFe >= 600)
		{
			XMLUtils.addContentElement(icmsTot, "vFCP", dfValor2_en.format(totaisItens.totalIcmsFcpInterno));
		}
		XMLUtils.addContentElement(icmsTot, "vBCST", dfValor2_en.format(totaisItens.acumBaseST));
		XMLUtils.addContentElement(icmsTot, "vST", dfValor2_en.format(totaisItens.acumVlrST));
		if (versaoNFe >= 600)
		{
			XMLUtils.addContentElement(icmsTot, "vFCPST", dfValor2_en.format(totaisItens.totalStFcpInterno));
			XMLUtils.addContentElement(icmsTot, "vFCPSTRet", dfValor2_en.format(totaisItens.totalStFcpInternoAnterior));
		}
		XMLUtils.addContentElement(icmsTot, "vProd", dfValor2_en.format(totalProdutos));
		XMLUtils.addContentElement(icmsTot, "vFrete", dfValor2_en.format(valorFrete));
		XMLUtils.addContentElement(icmsTot, "vSeg", dfValor2_en.format(rsetTGFCAB.getDouble("VLRSEG")));
		XMLUtils.addContentElement(icmsTot, "vDesc", dfValor2_en.format(totalDescontos));
		XMLUtils.addContentElement(icmsTot, "vII", dfValor2_en.format(infTmpXmlNFe.totalImpImportacao));
		XMLUtils.addContentElement(icmsTot, "vIPI", dfValor2_en.format(totaisItens.acumVlrIpi));
		if (versaoNFe >= 600)
		{
			XMLUtils.addContentElement(icmsTot, "vIPIDevol", dfValor2_en.format(totaisItens.acumVlrIpiDevol));
		}
		XMLUtils.addContentElement(icmsTot, "vPIS", dfValor2_en.format(totalPIS_COFINS.PIS));
		XMLUtils.addContentElement(icmsTot, "vCOFINS", dfValor2_en.format(totalPIS_COFINS.COFINS));
		XMLUtils.addContentElement(icmsTot, "vOutro", dfValor2_en.format(BigDecimalUtil.getRounded(outrasDespesas, 2)));

		// Com paramSomaImpRetVlrNota, os impostos retidos são somados ao valor da nota
		if (paramSomaImpRetVlrNota || paramDestacaImpNaoRetNfeMista)
		{
			// This local shadows the field and is copied into it below, so both branches leave
			// this.valorTotalNota set.
			double valorTotalNota = 0;

			boolean isImpPorSequencia = false;

			// This must run before the total is read below. With isImpPorSequencia false it loads
			// note-level totals, binding SEQUENCIA to 0.
			buildImpostosRetidoNota(isImpPorSequencia);

			if (paramSomaImpRetVlrNota && impostosRetidos.isImposto())
			{
				valorTotalNota += impostosRetidos.getTotalImpostos();
			}

			// Acrescenta os impostos não retidos da nota mista aos totais de impostos
			if (paramDestacaImpNaoRetNfeMista)
			{
				queTGFIMN_NAO_RETIDO.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				ResultSet rsTGFIMN = null;
				try
				{
					rsTGFIMN = queTGFIMN_NAO_RETIDO.executeQuery();
					if (rsTGFIMN.next())
					{
						impostosRetidos.setvPisItemAndAddTot(rsTGFIMN.getDouble("TOTPIS"));
						impostosRetidos.setvCofinsItemAndAddTot(rsTGFIMN.getDouble("TOTCOFINS"));
						impostosRetidos.setvIrfItemAndAddTot(rsTGFIMN.getDouble("TOTIRF"));
						impostosRetidos.setvCsllItemAndAddTot(rsTGFIMN.getDouble("TOTCSLL"));
						impostosRetidos.setvBaseIrfItemAndAddTot(rsTGFIMN.getDouble("TOTBASEIRF"));

						impostosRetidos.setvInssItemAndAddTot(rsTGFIMN.getDouble("TOTINSS"));
						impostosRetidos.setvBaseInssItemAndAddTot(rsTGFIMN.getDouble("TOTBASEINSS"));
					}
				}
				finally
				{
					JdbcUtils.closeResultSet(rsTGFIMN);
				}
			}

			valorTotalNota += rsetTGFCAB.getDouble("VLRNOTA");

			XMLUtils.addContentElement(icmsTot, "vNF", dfValor2_en.format(valorTotalNota));
			this.valorTotalNota = valorTotalNota;
		}
		else
		{
			XMLUtils.addContentElement(icmsTot, "vNF", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));
			this.valorTotalNota = rsetTGFCAB.getDouble("VLRNOTA");

		}
		if (incluirElemVlrTotalTributos || isIncluirElemvTotTribCalculado)
		{
			// vTotTrib is left out when the sum is zero.
			if (totaisItens.somaValorTotalTributos > 0)
			{
				XMLUtils.addContentElement(icmsTot, "vTotTrib", dfValor2_en.format(totaisItens.somaValorTotalTributos));
			}
		}

		parent.addContent(icmsTot);

	}

	/**
	 * Does nothing unless paramSomaImpRetVlrNota is set. In that case the retained taxes are not
	 * cleared here.
	 */
	private void buildImpostosRetidoNota(final boolean isImpPorSequencia) throws Exception
	{

		if (paramSomaImpRetVlrNota)
		{
			queTGFIMN.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
			if (isImpPorSequencia)
			{
				queTGFIMN.setNamedParameter("SEQUENCIA", iteAgrupada.getInt("SEQUENCIA"));
			}
			else
			{
				queTGFIMN.setNamedParameter("SEQUENCIA", 0);
			}
			// Item values are cleared before loading, so a query with no row leaves them empty.
			impostosRetidos.clearImpostosPorItem();

			ResultSet rsTGFIMN = null;
			try
			{
				rsTGFIMN = queTGFIMN.executeQuery();
				if (rsTGFIMN.next())
				{
					// Only the first row is read. Per sequence it loads ISS only; for the whole
					// note it loads every other tax but not ISS.
					if (isImpPorSequencia)
					{
						impostosRetidos.setvIssItemAndAddTot(rsTGFIMN.getDouble("TOTISS"));
					}
					else
					{
						impostosRetidos.setvPisItemAndAddTot(rsTGFIMN.getDouble("TOTPIS"));
						impostosRetidos.setvCofinsItemAndAddTot(rsTGFIMN.getDouble("TOTCOFINS"));
						impostosRetidos.setvIrfItemAndAddTot(rsTGFIMN.getDouble("TOTIRF"));
						impostosRetidos.setvBaseIrfItemAndAddTot(rsTGFIMN.getDouble("TOTBASEIRF"));
						impostosRetidos.setvCsllItemAndAddTot(rsTGFIMN.getDouble("TOTCSLL"));
						impostosRetidos.setvInssItemAndAddTot(rsTGFIMN.getDouble("TOTINSS"));
						impostosRetidos.setvBaseInssItemAndAddTot(rsTGFIMN.getDouble("TOTBASEINSS"));

					}
				}

			}
			finally
			{
				if (rsTGFIMN != null)
				{
					rsTGFIMN.close();
				}
			}

		}
	}

	// PIS//COFINS//CSSL
	private Element gerarImpostoFederal(String nomeImposto) throws Exception {
		Element tagImposto = new Element(nomeImposto);

		ImpostoItem imposto = null;
		if ("PIS".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 6);
		} else if ("COFINS".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 7);
		} else if ("CSSL".equals(nomeImposto)) {
			imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 9);
		}

		// When the item has no row for this tax, the empty tag is returned with no group inside.
		if (imposto == null) {
			return tagImposto;
		}

		// Only PIS (6) and COFINS (7) add to the item's tax total; CSSL (9) builds its tag but is
		// never counted in valorTotalTributos.
		if ((imposto.codigoImposto == 6) || (imposto.codigoImposto == 7)) {
			TotaisItem totaisItem = this.totaisItem;
			totaisItem.valorTotalTributos += imposto.valor;
		}

		// The CST picks the group: 1-2 give <nomeImposto>Aliq (base times rate), 3 gives
		// <nomeImposto>Qtde (quantity times unit value), and 4 and 6-9 give <nomeImposto>NT with
		// only the CST. Any other code falls through to <nomeImposto>Outr.
		switch (imposto.CST) {
		case 1:
		case 2:
			Element nomeImpAliq = new Element(nomeImposto + "Aliq");
			// The CST is zero-padded to two digits, e.g. 1 becomes "01".
			XMLUtils.addContentElement(nomeImpAliq, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			XMLUtils.addContentElement(nomeImpAliq, "vBC", GeradorXmlNFe2.dfValor2_en.format(imposto.baseReduzida));
			XMLUtils.addContentElement(nomeImpAliq, "p" + nomeImposto,
					GeradorXmlNFe2.dfValor4_en.format(imposto.aliquota));
			XMLUtils.addContentElement(nomeImpAliq, "v" + nomeImposto,
					GeradorXmlNFe2.dfValor2_en.format(imposto.valor));
			tagImposto.addContent(nomeImpAliq);
			break;
		case 3:
			Element nomeImpQtde = new Element(nomeImposto + "Qtde");
			XMLUtils.addContentElement(nomeImpQtde, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			XMLUtils.addContentElement(nomeImpQtde, "qBCProd", GeradorXmlNFe2.dfValor4_en.format(imposto.baseReduzida));
			XMLUtils.addContentElement(nomeImpQtde, "vAliqProd", GeradorXmlNFe2.dfValor4_en.format(imposto.aliquota));
			XMLUtils.addContentElement(nomeImpQtde, "v" + nomeImposto,
					GeradorXmlNFe2.dfValor2_en.format(imposto.valor));
			tagImposto.addContent(nomeImpQtde);
			break;
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
			Element nomeImpNT = new Element(nomeImposto + "NT");
			XMLUtils.addContentElement(nomeImpNT, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));
			tagImposto.addContent(nomeImpNT);
			break;
		default:
			// Outr accepts only CST 49-56, 60-67, 70-75 and 98-99. Any other code, such as 5 or 50
			// outside those ranges, stops generation with an exception.
			if (((imposto.CST < 49) || (imposto.CST > 56)) && ((imposto.CST < 60) || (imposto.CST > 67))
					&& ((imposto.CST < 70) || (imposto.CST > 75)) && ((imposto.CST < 98) || (imposto.CST > 99))) {
				throw new Exception(
						String.format(
								"Código de situação tributaria(CST) para %s está incorreto no cadastro da aliquota de %s: CST = %d",
								new Object[] { nomeImposto, nomeImposto, Integer.valueOf(imposto.CST) }));
			}
			Element nomeImpOutr = new Element(nomeImposto + "Outr");
			XMLUtils.addContentElement(nomeImpOutr, "CST", StringUtils.stringZero(Integer.valueOf(imposto.CST), 2));

			// With PERCVLR "V" the rate is a value per unit, so quantity fields are written.
			// Otherwise base and percentage are written.
			if ("V".equals(imposto.PERCVLR)) {
				XMLUtils.addContentElement(nomeImpOutr, "qBCProd",
						GeradorXmlNFe2.dfValor4_en.format(imposto.baseReduzida));
				XMLUtils.addContentElement(nomeImpOutr, "vAliqProd",
						GeradorXmlNFe2.dfValor4_en.format(imposto.aliquota));
			} else {
				XMLUtils.addContentElement(nomeImpOutr, "vBC", GeradorXmlNFe2.dfValor2_en.format(imposto.baseReduzida));
				XMLUtils.addContentElement(nomeImpOutr, "p" + nomeImposto,
						GeradorXmlNFe2.dfValor4_en.format(imposto.aliquota));
			}

			XMLUtils.addContentElement(nomeImpOutr, "v" + nomeImposto,
					GeradorXmlNFe2.dfValor2_en.format(imposto.valor));
			tagImposto.addContent(nomeImpOutr);
		}

		return tagImposto;
	}

	private Element gerarInformacoesAdicionaisProduto() throws Exception {
		StringBuilder infoAdicional = new StringBuilder();

		String complementoItem = prepararComplementoDoItem();
		if (!StringUtils.isEmpty(complementoItem)) {
			infoAdicional.append(complementoItem);
		}

		String unidadesPacotes = prepararPacotes();
		if (!StringUtils.isEmpty(unidadesPacotes)) {
			// The separator goes in only when both the complement and the package text are
			// present.
			if (infoAdicional.length() > 0) {
				infoAdicional.append(this.paramSEPINFORMDANFE);
			}

			infoAdicional.append(unidadesPacotes);
		}

		// Returns null when both parts are empty, so the caller must skip infAdProd.
		if (infoAdicional.length() < 1) {
			return null;
		}

		Element infoAdProd = new Element("infAdProd");

		infoAdProd.addContent(ComercialNFEUtils.trocaCaracterPorEspaco(infoAdicional.toString()));

		return infoAdProd;
	}

	/**
	 * Builds infAdic. infAdFisco gets the fiscal notes. infCpl gets, in order: the note
	 * observation, the tax total, DIFAL, delivery contact and the additional-data template. These
	 * are followed by the obsCont entries.
	 */
	private void addInformacoesAdicionaisTo(Element infNfe) throws Exception {
		Element infAdic = new Element("infAdic");

		String obsPadrao = getObservacaoPadrao(this.rsetTGFCAB.getInt("CODOBSPADRAO"));
		String observacao = this.rsetTGFCAB.getString("OBSERVACAO");
		if (observacao != null) {
			observacao = ComercialNFEUtils.trocaCaracterPorEspaco(observacao);
		}

		/*
		 * Se a TOP estiver no parâmetro TOPSOBSFISCO, somente a observação da nota vai
		 * para infAdFisco; caso contrário vão a observação de estorno e a obs padrão.
		 */
		boolean isNfeEstorno = "S".equals(this.tipoOperacaoVO.asString("NFEESTORNO"));
		StringBuffer infAdFisco = new StringBuffer();

		boolean topNoParametro = false;
		JapeWrapper ParametroDAO = JapeFactory.dao("ParametroSistema");
		DynamicVO parametro = ParametroDAO.findByPK(new Object[] { "TOPSOBSFISCO", 0 });
		if (parametro != null) {
			// Any non-digit splits TEXTO, so "5, 12;30" yields "5", "", "12", "30". The empty
			// tokens never match the operation type code.
			String[] listaTops = parametro.asString("TEXTO").split("[^0-9]");
			if ((listaTops.length > 0)
					&& (Arrays.asList(listaTops).contains(this.rsetTGFCAB.getBigDecimal("CODTIPOPER").toString()))) {
				topNoParametro = true;
			}
		}

		// For a TOP listed in TOPSOBSFISCO, the note observation goes to infAdFisco whether or not
		// it is a reversal, and the standard observation is left out.
		if (topNoParametro) {
			appendInfoAdicional(infAdFisco, observacao);
		} else {
			if (isNfeEstorno) {
				appendInfoAdicional(infAdFisco, ComercialNFEUtils.trocaCaracterPorEspaco(observacao));
			}

			if (!StringUtils.isEmpty(obsPadrao)) {
				appendInfoAdicional(infAdFisco, ComercialNFEUtils.trocaCaracterPorEspaco(obsPadrao));
			}
		}

		if (infAdFisco.length() > 0) {
			XMLUtils.addContentElement(infAdic, "infAdFisco", infAdFisco.toString());
		}

		StringBuffer infAdicional = new StringBuffer();
		// Reversal notes already carry their observation in infAdFisco, so infCpl takes it only
		// for non-reversals with paramENVOBSNFE set.
		if ((!isNfeEstorno) && (this.paramENVOBSNFE) && (!StringUtils.isEmpty(observacao))) {
			infAdicional.append(observacao.trim());
		}

		String dadosAdicionaisModeloTXT = prepararModeloDadosAdicionais();

		String variavelTotalTributosNfe = "&tottributosnfe";
		// Lowercasing lets the variable be found in any letter case.
		boolean imprimirTotTributosNfeModeloAdicional = (StringUtils.isNotEmpty(dadosAdicionaisModeloTXT))
				&& (dadosAdicionaisModeloTXT.toLowerCase().contains(variavelTotalTributosNfe));

		// The tax total is written when the template contains &tottributosnfe, or when there is no
		// template and the summed total is positive. A template without the variable suppresses
		// the total text.
		if ((imprimirTotTributosNfeModeloAdicional)
				|| ((StringUtils.isEmpty(dadosAdicionaisModeloTXT)) && (this.totaisItens.somaValorTotalTributos > 0.0D))) {
			/*
			 * Se o modelo de dados adicionais contiver &tottributosnfe, a variável é
			 * substituída pelo texto da carga tributária total da nota.
			 */
			if (imprimirTotTributosNfeModeloAdicional) {
				StringBuffer buf = new StringBuffer(dadosAdicionaisModeloTXT);
				StringUtils.replaceString(variavelTotalTributosNfe, montaTextoCargaMediaTotalNota(), buf, true);
				dadosAdicionaisModeloTXT = buf.toString();
			} else if (this.isIncluirElemvTotTribCalculado) {
				appendInfoAdicional(infAdicional, montaTextoCargaMediaTotalNota());
			} else if (this.incluirInfAdVlrTotalTributosComplementoItem) {
				appendInfoAdicional(infAdicional,
						"Total aproximado de tributos da nota: R$" + dfValor2_en.format(this.totaisItens.somaValorTotalTributos));
			}
		}

		if (this.totaisItens.temDifal) {
			appendInfoAdicional(infAdicional, montaTextoInfAdicionaisDifal());
		}

		boolean temContatoEntrega = this.rsetTGFCAB.getInt("CODCONTATOENTREGA") != 0;
		if (temContatoEntrega) {
			appendInfoAdicional(infAdicional, montaTextoContatoEntrega());
		}

		// The template goes last, after the DIFAL and delivery contact texts.
		appendInfoAdicional(infAdicional, dadosAdicionaisModeloTXT);

		if (infAdicional.length() > 0) {
			String informacoesAdicionais = ComercialNFEUtils.trocaCaracterPorEspaco(infAdicional.toString());

			informacoesAdicionais = NFeUtils.removeCaracteresEspeciais(informacoesAdicionais);

			XMLUtils.addContentElement(infAdic, "infCpl", informacoesAdicionais);
		}

		// TOTALPAC uses comma decimals, e.g. 3 packages gives "(Totalizando 3,00 Pacotes)".
		if (this.infTmpXmlNFe.acumQtdVolAlt > 0.0D) {
			String qtdVolAlt = GeradorXmlNFe2.dfValor2_pt.format(this.infTmpXmlNFe.acumQtdVolAlt);
			Element obsContEl = new Element("obsCont");
			obsContEl.setAttribute("xCampo", "TOTALPAC");

			XMLUtils.addContentElement(obsContEl, "xTexto", "(Totalizando " + qtdVolAlt + " Pacotes)");
			infAdic.addContent(obsContEl);
		}

		// BASESTANT uses point decimals, unlike TOTALPAC.
		if (this.baseStANTPrimeiroItem > 0.0D) {
			String baseStAnt = GeradorXmlNFe2.dfValor2_en.format(this.baseStANTPrimeiroItem);
			Element obsContEl = new Element("obsCont");
			obsContEl.setAttribute("xCampo", "BASESTANT");

			XMLUtils.addContentElement(obsContEl, "xTexto", baseStAnt);
			infAdic.addContent(obsContEl);
		}

		// The configured query receives :NUNOTA and must return XCAMPO and XTEXTO columns. Each
		// row becomes one obsCont.
		String queInfoAdicional = StringUtils
				.getEmptyAsNull((String) MGECoreParameter.getParameter("com.nfe.query.infoadicional.xmlnota"));
		if (queInfoAdicional != null) {
			NativeSql infoAdicionalQuery = new NativeSql(this.jdbc);
			infoAdicionalQuery.appendSql(queInfoAdicional);
			infoAdicionalQuery.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

			ResultSet rs = infoAdicionalQuery.executeQuery();
			while (rs.next()) {
				Element obsContEl = new Element("obsCont");
				obsContEl.setAttribute("xCampo", rs.getString("XCAMPO"));

				XMLUtils.addContentElement(obsContEl, "xTexto", rs.getString("XTEXTO"));
				infAdic.addContent(obsContEl);
			}
			rs.close();
		}

		// infAdic is added only when at least one child was written.
		if (!infAdic.getChildren().isEmpty()) {
			infNfe.addContent(infAdic);
		}
	}

	/**
	 * Returns an empty string when paramENVOBSPADNFE is off. Otherwise the header's standard
	 * observation comes first, then each item code, each appended line by line. Code 0 means none
	 * and is skipped.
	 */
	private String getObservacaoPadrao(int codObsPadrao) throws Exception {
		StringBuffer result = new StringBuffer();
		if (this.paramENVOBSPADNFE) {
			if (codObsPadrao != 0) {
				DynamicVO observacaoNFVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
						new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });

				Iterator<String> ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
				while (ite.hasNext()) {
					appendInfoAdicional(result, ite.next());
				}
			}

			Iterator<Integer> iterator = this.obsPadraoItensNota.iterator();
			while (iterator.hasNext()) {
				int codObsPadraoItem = iterator.next().intValue();
				BigDecimal codObs = new BigDecimal(codObsPadraoItem);

				if (codObs.intValue() == 0) {
					continue;
				}

				DynamicVO observacaoNFVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
						new Object[] { codObs });

				Iterator<String> ite = StringUtils.getLines(observacaoNFVO.asString("OBSERVACAO")).iterator();
				while (ite.hasNext()) {
					appendInfoAdicional(result, ite.next());
				}
			}
		}

		return result.toString();
	}

	// <comb>
	private Element gerarInformacoesCombustivel() throws Exception {
		// CODANP 0 means the product is not a fuel, so no <comb> is produced.
		if (this.produtoVO.asInt("CODANP") == 0) {
			return null;
		}
		Element comb = new Element("comb");

		// The code is zero-padded to nine digits, e.g. 12345 becomes "000012345".
		XMLUtils.addContentElement(comb, "cProdANP",
				StringUtils.stringZero(Integer.valueOf(this.produtoVO.asInt("CODANP")), 9));

		// descANP and the mixture fields are written only when versaoNFe is 600 or more. Each
		// mixture field is written only when positive.
		if (this.versaoNFe >= 600) {
			XMLUtils.addContentElement(comb, "descANP", this.produtoVO.asString("DESCRANP"));

			if (this.produtoVO.asDouble("PERCMISTGLP") > 0.0D) {
				XMLUtils.addContentElement(comb, "pGLP",
						GeradorXmlNFe2.dfValor4_en.format(this.produtoVO.asDouble("PERCMISTGLP")));
			}

			if (this.produtoVO.asDouble("PERCMISTGNN") > 0.0D) {
				XMLUtils.addContentElement(comb, "pGNn",
						GeradorXmlNFe2.dfValor4_en.format(this.produtoVO.asDouble("PERCMISTGNN")));
			}

			if (this.produtoVO.asDouble("PERCMISTGNI") > 0.0D) {
				XMLUtils.addContentElement(comb, "pGNi",
						GeradorXmlNFe2.dfValor4_en.format(this.produtoVO.asDouble("PERCMISTGNI")));
			}

			if (this.produtoVO.asDouble("VLRPARTIDAGLP") > 0.0D) {
				XMLUtils.addContentElement(comb, "vPart",
						GeradorXmlNFe2.dfValor2_en.format(this.produtoVO.asDouble("VLRPARTIDAGLP")));
			}
		}

		String autorizacaoCodif = this.produtoVO.asString("CODAUTCODIF");
		if (!StringUtils.isEmpty(autorizacaoCodif)) {
			XMLUtils.addContentElement(comb, "CODIF", autorizacaoCodif);
		}

		double quantidadeFaturada = this.iteAgrupada.getDouble("QTDFAT");

		// qTemp is omitted when the billed quantity is zero or negative.
		if (quantidadeFaturada > 0.0D) {
			XMLUtils.addContentElement(comb, "qTemp", GeradorXmlNFe2.dfValor4_en.format(quantidadeFaturada));
		}

		XMLUtils.addContentElement(comb, "UFCons", this.parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		return comb;
	}

	// <exporta>
	private void addInformacoesExportacaoTo(Element infNfe) throws Exception {
		// Only non-Brazilian partners get <exporta>.
		if (ehParceiroBrasileiro(this.parceiroVO)) {
			return;
		}
		Element exporta = new Element("exporta");

		String ufEmb = StringUtils.getEmptyAsNull(this.rsetTGFCAB.getString("UFEMBARQ"));
		// The AD_ column is read only when the result set has it, so a query without it does not
		// fail.
		if ((ufEmb == null) && (findColumnInResultSet(this.rsetTGFCAB, "AD_UFEMBARQ"))) {
			ufEmb = StringUtils.getEmptyAsNull(this.rsetTGFCAB.getString("AD_UFEMBARQ"));
		}

		if (ufEmb != null) {
			// The element names depend on ehVersaoNFe3.
			if (this.ehVersaoNFe3) {
				XMLUtils.addContentElement(exporta, "UFSaidaPais", ComercialNFEUtils.trocaCaracterPorEspaco(ufEmb));
			} else {
				XMLUtils.addContentElement(exporta, "UFEmbarq", ComercialNFEUtils.trocaCaracterPorEspaco(ufEmb));
			}
		}

		String loEmb = StringUtils.getEmptyAsNull(this.rsetTGFCAB.getString("LOCEMBARQ"));
		if ((loEmb == null) && (findColumnInResultSet(this.rsetTGFCAB, "AD_LOEMBARQ"))) {
			loEmb = StringUtils.getEmptyAsNull(this.rsetTGFCAB.getString("AD_LOEMBARQ"));
		}

		if (loEmb != null) {
			loEmb = NFeUtils.removeCaracteresEspeciais(loEmb);
			if (this.ehVersaoNFe3) {
				XMLUtils.addContentElement(exporta, "xLocExporta", loEmb);
			} else {
				XMLUtils.addContentElement(exporta, "xLocEmbarq", loEmb);
			}
		}

		// With neither state nor place known, <exporta> is omitted.
		if (exporta.getChildren().isEmpty()) {
			return;
		}

		infNfe.addContent(exporta);
	}

	// <compra>
	private void addInformacoesCompraTo(Element infNfe) throws Exception {
		String notaEmpenho = this.rsetTGFCAB.getString("NOTAEMPENHO");
		String numPedido2 = this.rsetTGFCAB.getString("NUMPEDIDO2");

		// <compra> appears only when a commitment note or a second order number is present.
		if ((StringUtils.getEmptyAsNull(notaEmpenho) != null) || (StringUtils.getEmptyAsNull(numPedido2) != null)) {
			Element compra = new Element("compra");

			if (StringUtils.getEmptyAsNull(notaEmpenho) != null) {
				XMLUtils.addContentElement(compra, "xNEmp", NFeUtils.removeCaracteresEspeciais(notaEmpenho));
			}

			if (StringUtils.getEmptyAsNull(numPedido2) != null) {
				XMLUtils.addContentElement(compra, "xPed", numPedido2);
			}

			infNfe.addContent(compra);
		}
	}

	// Preenche IM e CNAE do emitente quando há serviços; caso contrário remove as tags.
	private void updateInsMunicipal(Element infNfe) throws Exception {
		// Notes with services require a municipal registration and a positive CNAE. The IM and
		// CNAE elements must already exist in infNfe, because their text is set directly.
		if (this.totaisItens.temServico) {
			String inscMun = StringUtils.getEmptyAsNull(this.empresaVO.asString("INSCMUN"));
			if (inscMun == null) {
				throw new Exception(
						"Para emitir NF-e com valor de serviços o emissor deve ter a inscrição municipal informada no cadastro de empresas.");
			}

			if (this.empresaVO.asInt("ATIVECON") <= 0) {
				throw new Exception(
						"Para emitir NF-e com valor de serviços o emissor deve ter a atividade (CNAE) informada no cadastro de empresas.");
			}

			Element imElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//IM");
			imElem.setText(StringUtils.secureSubstring(inscMun, 0, 15));

			Element cnaeElem = XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//CNAE");
			// The CNAE is cut to seven characters and left-padded with zeros, e.g. 123456 becomes
			// "0123456".
			String cnae = StringUtils.stringZero(
					StringUtils.secureSubstring(String.valueOf(this.empresaVO.asInt("ATIVECON")), 0, 7), 7);
			cnaeElem.setText(cnae);
		} else {
			// Without services, IM and CNAE are removed from <emit>.
			Element emitElen = XMLUtils.SimpleXPath.selectSingleNode(infNfe, ".//emit");
			XMLUtils.removeChildIgnoringNameSpace(emitElen, "IM");
			XMLUtils.removeChildIgnoringNameSpace(emitElen, "CNAE");
		}
	}

    private class VeiculoTransportador {
        String antt;
        String placa;
        String siglaUf;
        int codigoUf;
    }

    private void adicionarInformacoesImportacao(Element parentElemen) throws Exception {
        // Items flagged without import declarations produce no DI group and run no query.
        if (!totaisItens.temTGFIDI) {
            return;
        }

        ResultSet rsetTGFIDI = null;

        try {
            // Declarations are read for the current grouped item's SEQUENCIA.
            queTGFIDI.setNamedParameter("SEQUENCIA", iteAgrupada.getInt("SEQUENCIA"));

            rsetTGFIDI = queTGFIDI.executeQuery();
            while (rsetTGFIDI.next()) {
                Element diEl = new Element("DI");
                XMLUtils.addContentElement(diEl, "nDI", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(rsetTGFIDI.getString("NRODOCUMENTO"))));
                XMLUtils.addContentElement(diEl, "dDI", yyyyMMddHifenFormat.format(rsetTGFIDI.getTimestamp("DTREGISTRO")));

                String xLocDesemb = NFeUtils.removeCaracteresEspeciais(rsetTGFIDI.getString("LOCDESEMBARACO"));
                XMLUtils.addContentElement(diEl, "xLocDesemb", xLocDesemb);
                XMLUtils.addContentElement(diEl, "UFDesemb", rsetTGFIDI.getString("UF"));
                XMLUtils.addContentElement(diEl, "dDesemb", yyyyMMddHifenFormat.format(rsetTGFIDI.getTimestamp("DTDESEMBARACO")));

                if (ehVersaoNFe3) {

                    // Each import field is taken from the DI row first and falls back to the note
                    // header; if both are empty the note cannot be generated.
                    String tpViaTransp = rsetTGFIDI.getString("VIATRANSP");
                    if (StringUtils.isEmpty(tpViaTransp)) {
                        tpViaTransp = rsetTGFCAB.getString("VIATRANSP");
                    }

                    if (StringUtils.isEmpty(tpViaTransp)) {
                        throw new Exception("Necessário informar 'Tipo de Transporte' para Nota de Importação. Verifique as informações no Cabecalho da Nota/Itens de Importacão.");
                    }

                    // Integer.valueOf throws NumberFormatException if VIATRANSP holds anything
                    // that is not a whole number.
                    XMLUtils.addContentElement(diEl, "tpViaTransp", Integer.valueOf(tpViaTransp));

                    // Marinha mercante
                    if (Integer.valueOf(tpViaTransp) == 1) {
                        XMLUtils.addContentElement(diEl, "vAFRMM", dfValor2_en.format(BigDecimalUtil.getValueOrZero(rsetTGFIDI.getBigDecimal("VLRAFRMM"))));
                    }

                    String tpIntermedio = rsetTGFIDI.getString("TIPPROCIMP");
                    if (StringUtils.isEmpty(tpIntermedio)) {
                        tpIntermedio = rsetTGFCAB.getString("TIPPROCIMP");
                    }

                    if (StringUtils.isEmpty(tpIntermedio)) {
                        throw new Exception("Necessário informar 'Tipo Processo de Importação' para Nota de Importação. Verifique as informações no Cabecalho da Nota/Itens de Importacão.");
                    }

                    // Letter codes C, O and E are translated to 1, 2 and 3; any other value is
                    // written unchanged.
                    if ("C".equals(tpIntermedio)) {
                        tpIntermedio = "1";
                    } else if ("O".equals(tpIntermedio)) {
                        tpIntermedio = "2";
                    } else if ("E".equals(tpIntermedio)) {
                        tpIntermedio = "3";
                    }

                    XMLUtils.addContentElement(diEl, "tpIntermedio", tpIntermedio);

                    // Acquirer CNPJ and UF are required only for intermediation types 2 and 3.
                    if ("2".equals(tpIntermedio) || "3".equals(tpIntermedio)) {
                        String cnpjAdquirente = rsetTGFIDI.getString("CNPJADQUIRENTE");
                        if (StringUtils.isEmpty(cnpjAdquirente)) {
                            cnpjAdquirente = rsetTGFCAB.getString("CNPJADQUIRENTE");
                        }

                        if (StringUtils.isEmpty(cnpjAdquirente)) {
                            throw new Exception("Necessário informar 'CNPJ do Adquirente' para Nota de Importação. Verifique as informações no Cabecalho da Nota/Itens de Importacão.");
                        }

                        // The CNPJ is normalised to 14 positions by stringZero.
                        XMLUtils.addContentElement(diEl, "CNPJ", StringUtils.stringZero(cnpjAdquirente, 14));

                        String ufTerceiro = rsetTGFIDI.getString("UFADQUIRENTE");
                        if (StringUtils.isEmpty(ufTerceiro)) {
                            ufTerceiro = rsetTGFCAB.getString("UFADQUIRENTE");
                        }

                        if (StringUtils.isEmpty(ufTerceiro)) {
                            throw new Exception("Necessário informar 'UF do Adquirente' para Nota de Importação. Verifique as informações no Cabecalho da Nota/Itens de Importacão.");
                        }

                        XMLUtils.addContentElement(diEl, "UFTerceiro", ufTerceiro);
                    }
                }

                XMLUtils.addContentElement(diEl, "cExportador", rsetTGFIDI.getString("CODEXPORTADOR"));

                // Parameters are set again for every DI row, so each query reads only the
                // additions of this note, item and DI.
                queTGFIAD.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
                queTGFIAD.setNamedParameter("SEQUENCIA", iteAgrupada.getInt("SEQUENCIA"));
                queTGFIAD.setNamedParameter("SEQDI", rsetTGFIDI.getInt("SEQDI"));

                ResultSet rsTGFIAD = null;
                try {
                    rsTGFIAD = queTGFIAD.executeQuery();
                    while (rsTGFIAD.next()) {
                        Element adiEl = new Element("adi");
                        XMLUtils.addContentElement(adiEl, "nAdicao", rsTGFIAD.getInt("NROADICAO"));
                        XMLUtils.addContentElement(adiEl, "nSeqAdic", rsTGFIAD.getInt("SEQAD"));
                        // A null or empty manufacturer code becomes an empty string before the
                        // character replacement.
                        XMLUtils.addContentElement(adiEl, "cFabricante", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(rsTGFIAD.getString("CODFABRICANTE")).equals("") ? "" : rsTGFIAD.getString("CODFABRICANTE")));

                        // vDescDI is written only for a non-zero discount; a NULL VLRDESC reads as
                        // 0 and is skipped.
                        if (rsTGFIAD.getDouble("VLRDESC") != 0) {
                            XMLUtils.addContentElement(adiEl, "vDescDI", dfValor2_en.format(rsTGFIAD.getDouble("VLRDESC")));
                        }

                        String nDraw;
                        // NUMACDRAW comes from the DI row, so every addition of the same DI
                        // repeats it.
                        if ((nDraw = StringUtils.getEmptyAsNull(rsetTGFIDI.getString("NUMACDRAW"))) != null) {
                            XMLUtils.addContentElement(adiEl, "nDraw", nDraw);
                        }

                        diEl.addContent(adiEl);
                    }
                } finally {
                    // The addition result set is closed before the next DI row runs the same query
                    // again.
                    JdbcUtils.closeResultSet(rsTGFIAD);
                }

                // The DI is attached only after all its adi children are added.
                parentElemen.addContent(diEl);
            }
        } finally {
            JdbcUtils.closeResultSet(rsetTGFIDI);
        }
    }

    /**
     * Returns null for NFC-e and for products that are not medicines, so callers must skip a null
     * group.
     */
    private Element gerarInformacoesMedicamento() throws Exception {
        if (!ehNFCe && ComercialUtils.isMedicamento(produtoVO)) {
            Element medEl = new Element("med");
            // From versaoNFe 600 on only the ANVISA code is sent, zero-filled to 13 positions;
            // below that, lot and dates are added instead.
            if (versaoNFe >= 600) {
                XMLUtils.addContentElement(medEl, "cProdANVISA", StringUtils.stringZero(ComercialNFEUtils
                        .trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(produtoVO.asString("CODANVISA"))), 13));
            } else {
                addInformacoesLoteDtFabDtVal(medEl);
            }
            Timestamp dataNegociacao = rsetTGFCAB.getTimestamp("DTNEG");
            // Keyed by the negotiation date; a missing entry leaves numeroTabela null.
            BigDecimal numeroTabela = cacheTabelaMedicamentos.get(dataNegociacao);
            BigDecimal codigoProduto = produtoVO.asBigDecimal("CODPROD");

            BigDecimal codigoLocalOrigem = iteAgrupada.getBigDecimal("CODLOCALORIG");
            String controle = iteAgrupada.getString("CONTROLE");
            // Example: table 3, product 1001, origin 0, controle "L1" gives
            // "3:1001:0:yyyy-MM-dd:L1"; a null part is written as "null", so such keys still stay
            // distinct per date and lot.
            String chavePreco = numeroTabela + ":" + codigoProduto + ":" + codigoLocalOrigem + ":"
                    + yyyyMMddHifenFormat.format(dataNegociacao) + ":" + controle;

            BigDecimal precoMedicamento = cachePrecoMedicamento.get(chavePreco);
            // A null price is stored as null, so the next get misses again and obtemPreco3 is
            // called once more for that key.
            if (precoMedicamento == null) {
                precoMedicamento = ComercialUtils.obtemPreco3(numeroTabela, codigoProduto, codigoLocalOrigem,
                        dataNegociacao, controle);
                cachePrecoMedicamento.put(chavePreco, precoMedicamento);
            }
            // A price that is still null is written as 0.00.
            XMLUtils.addContentElement(medEl, "vPMC", dfValor2_en.format(BigDecimalUtil.getValueOrZero(precoMedicamento)));
            return medEl;
        } else {
            return null;
        }
    }

    private void validaData(Timestamp data, String nomeData) throws Exception {
        if (data == null) {
            // Both branches throw, so the year check below is never reached with a null date.
            if (versaoNFe >= 600) {
                throw new Exception("Produto " + produtoVO.asBigDecimal("CODPROD")
                        + " foi informado sem a " + nomeData + ". "
                        + "Este dado será gerado no grupo de rastreamento do XML da NF-e conforme legislação.");
            } else {
                throw new Exception("Produto " + produtoVO.asBigDecimal("CODPROD") + ", foi informado com"
                        + " Gênero 30 - Medicamentos, e não foi configurado o controle adicional de estoque por lote"
                        + " e informações necessárias: " + "Lote, Data de fabricação e validade, e valor de tabela PMC."
                        + " Estes dados serão gerados no XML da NF-e conforme legislação.");
            }
        }

        int ano = TimeUtils.getValueFieldTimestamp(data, GregorianCalendar.YEAR);
        // Dates must fall in 2000 to 2099 inclusive, e.g. 1999 or 2100 are rejected.
        if (ano < 2000 || ano > 2099) {
            throw new Exception("O ano da " + nomeData + " deve estar entre 2000 e 2099.");
        }
    }

    /**
     * Returns null for NFC-e, when the operation type does not ask for the vehicle group, or when
     * the product has no vehicle row.
     */
    private Element gerarInformacoesVeiculosNovos() throws Exception {
        String gerarTagNfe = tipoOperacaoVO.asString("GERARTAGJNFE");
        if (!ehNFCe && "S".equalsIgnoreCase(gerarTagNfe)) {
            FinderWrapper finder = new FinderWrapper("Veiculo", "this.CODPROD = ?",
                    new Object[]{produtoVO.asBigDecimal("CODPROD")});
            Collection<DynamicVO> veiculos = dwfFacade.findByDynamicFinderAsVO(finder);
            if (veiculos.isEmpty()) {
                return null;
            }
            // With several vehicle rows for the product only the first one returned is used.
            DynamicVO veiculoVO = veiculos.iterator().next();
            Element veicProd = new Element("veicProd");

            String tpOp = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("TIPOPTAGJNFE"));

            XMLUtils.addContentElement(veicProd, "tpOp", tpOp);
            XMLUtils.addContentElement(veicProd, "chassi", StringUtils.getNullAsEmpty(veiculoVO.asString("CHASSIS")));
            XMLUtils.addContentElement(veicProd, "cCor", StringUtils.getNullAsEmpty(veiculoVO.asString("CORFAB")));
            XMLUtils.addContentElement(veicProd, "xCor", StringUtils.getNullAsEmpty(veiculoVO.asString("COR")));
            XMLUtils.addContentElement(veicProd, "pot", StringUtils.getNullAsEmpty(veiculoVO.asString("CAPPOTCIL")));
            XMLUtils.addContentElement(veicProd, "cilin", StringUtils.getNullAsEmpty(veiculoVO.asString("POTENCIA")));
            XMLUtils.addContentElement(veicProd, "pesoL", dfValor3_en.format(produtoVO.asDouble("PESOLIQ")));
            XMLUtils.addContentElement(veicProd, "pesoB", dfValor3_en.format(produtoVO.asDouble("PESOBRUTO")));
            XMLUtils.addContentElement(veicProd, "nSerie", StringUtils.getNullAsEmpty(veiculoVO.asString("SERIAL")));

            // The fuel code is zero-filled to 2 positions, as is cCorDENATRAN below.
            String tpComb = StringUtils.stringZero(veiculoVO.asString("COMBUSTIVEL"), 2);

            XMLUtils.addContentElement(veicProd, "tpComb", tpComb);
            XMLUtils.addContentElement(veicProd, "nMotor", StringUtils.getNullAsEmpty(veiculoVO.asString("NUMMOTOR")));
            XMLUtils.addContentElement(veicProd, "CMT", StringUtils.getNullAsEmpty(veiculoVO.asString("CMKG")));
            XMLUtils.addContentElement(veicProd, "dist", StringUtils.getNullAsEmpty(veiculoVO.asString("DISTEIXOS")));

            String renavam = veiculoVO.asString("RENAVAM");
            if (StringUtils.isEmpty(renavam)) {
                XMLUtils.addContentElement(veicProd, "RENAVAM", NFeUtils.removeCaracteresEspeciais(renavam));
            }
            XMLUtils.addContentElement(veicProd, "anoMod", veiculoVO.asBigDecimal("ANOMOD"));
            XMLUtils.addContentElement(veicProd, "anoFab", veiculoVO.asBigDecimal("ANOFABRIC"));
            XMLUtils.addContentElement(veicProd, "tpPint", StringUtils.getNullAsEmpty(veiculoVO.asString("TIPINT")));
            XMLUtils.addContentElement(veicProd, "tpVeic", veiculoVO.asBigDecimal("TIPVEI"));
            XMLUtils.addContentElement(veicProd, "espVeic", veiculoVO.asBigDecimal("ESPVEI"));
            XMLUtils.addContentElement(veicProd, "VIN", StringUtils.getNullAsEmpty(veiculoVO.asString("CONDVIN")));
            XMLUtils.addContentElement(veicProd, "condVeic", veiculoVO.asBigDecimal("CONDVEI"));
            XMLUtils.addContentElement(veicProd, "cMod", veiculoVO.asBigDecimal("CODMARCAMOD"));

            String corDenatran = StringUtils.stringZero(veiculoVO.asInt("CORDENATRAN"), 2);

            XMLUtils.addContentElement(veicProd, "cCorDENATRAN", corDenatran);
            XMLUtils.addContentElement(veicProd, "lota", veiculoVO.asBigDecimal("MAXLOTACAO"));
            XMLUtils.addContentElement(veicProd, "tpRest", veiculoVO.asBigDecimal("RESTRICAO"));
            return veicProd;
        } else {
            return null;
        }
    }

    private void addTransporte(Element infNfe) throws Exception {
        Element transp = new Element("transp");
        int modFrete;
        // Freight mode from CIF_FOB: C gives 0, T gives 2, S gives 9, R gives 3, D gives 4, and
        // any other value, null included, gives 1.
        if ("C".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 0;
        } else if ("T".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 2;
        } else if ("S".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 9;
        } else if ("R".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 3;
        } else if ("D".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 4;
        } else {
            modFrete = 1;
        }
        XMLUtils.addContentElement(transp, "modFrete", modFrete);
        addTransportadora(transp);
        // NFC-e never carries the transport vehicle group.
        if (!ehNFCe) {
            addVeicTransp(transp);
        }

        boolean enviaVolume = true;
        
        // The system parameter is read on every call.
        JapeWrapper ParametroDAO = JapeFactory.dao("ParametroSistema");
        DynamicVO parametro = ParametroDAO.findByPK("TOPNAOENVIAVOL", 0);
        
        if (parametro != null){
            // The text is split on every non-digit, so separators such as commas, spaces or
            // semicolons all work; "5, 12" gives "5", "" and "12", and the empty pieces never
            // match an operation code.
            String[] listaTops = parametro.asString("TEXTO").split("[^0-9]");    
            // Volumes are left out only when the note's CODTIPOPER, as text, is one of the listed
            // codes; without the parameter row volumes are always sent.
            if (listaTops.length > 0 && Arrays.asList(listaTops).contains(rsetTGFCAB.getBigDecimal("CODTIPOPER").toString())){
                enviaVolume = false;
            }            
        }        
        
        if (enviaVolume){
             addVol(transp);
        }
        
        infNfe.addContent(transp);
    }

    private void addTransportadora(Element transp) throws Exception {
        // getInt returns 0 for SQL NULL, so a note with no carrier code and one with code 0 both
        // produce no transporta group.
        if (rsetTGFCAB.getInt("CODPARCTRANSP") == 0) {
            return;
        }
        DynamicVO transportadoraVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{rsetTGFCAB.getBigDecimal("CODPARCTRANSP")});
        Element transporta = new Element("transporta");
        // "0" marks that no state registration is emitted; only non-individual carriers with
        // IDENTINSCESTAD filled replace it.
        String inscricaoEstadual = "0";
        if ("F".equals(transportadoraVO.asString("TIPPESSOA"))) {
            if (!StringUtils.isEmpty(transportadoraVO.asString("CGC_CPF"))) {
                XMLUtils.addContentElement(transporta, "CPF", transportadoraVO.asString("CGC_CPF"));
            }
        } else {
            if (!StringUtils.isEmpty(transportadoraVO.asString("CGC_CPF"))) {
                XMLUtils.addContentElement(transporta, "CNPJ", transportadoraVO.asString("CGC_CPF"));
            }
            if (!StringUtils.isEmpty(transportadoraVO.asString("IDENTINSCESTAD"))) {
                inscricaoEstadual = NFeUtils.formataInscricaoEstadual(transportadoraVO.asString("IDENTINSCESTAD"), NFeUtils.InscricaoEstadual.TRANSPORTADORA);
            }
        }
        String razaoSocial = NFeUtils.removeCaracteresEspeciais(transportadoraVO.asString("RAZAOSOCIAL"));
        XMLUtils.addContentElement(transporta, "xNome", razaoSocial);

        if (!"0".equals(inscricaoEstadual)) {
            XMLUtils.addContentElement(transporta, "IE", inscricaoEstadual);
        }
        // Example: TIPO "RUA", NOMEEND "A", NUMEND "10", empty COMPLEMENTO gives "RUA A N. 10"
        // after the trailing space is trimmed; "N. " is written even when the address row is
        // missing.
        StringBuilder enderecoCompleto = new StringBuilder(32);
        DynamicVO enderecoVO = transportadoraVO.asDymamicVO("Endereco");
        if (enderecoVO != null) {
            String tipo = enderecoVO.asString("TIPO");
            if (StringUtils.getEmptyAsNull(tipo) != null) {
                enderecoCompleto.append(tipo).append(" ");
            }
            String nomeEnd = enderecoVO.asString("NOMEEND");
            if (StringUtils.getEmptyAsNull(nomeEnd) != null) {
                enderecoCompleto.append(ComercialNFEUtils.trocaCaracterPorEspaco(nomeEnd)).append(" ");
            }
        }
        enderecoCompleto.append("N. ").append(StringUtils.getNullAsEmpty(transportadoraVO.asString("NUMEND"))).append(" ");
        enderecoCompleto.append(StringUtils.getNullAsEmpty(transportadoraVO.asString("COMPLEMENTO")));
        String xEnder = NFeUtils.removeCaracteresEspeciais(enderecoCompleto.toString().trim());
        XMLUtils.addContentElement(transporta, "xEnder", xEnder);
        String cidade = NFeUtils.removeCaracteresEspeciais(transportadoraVO.asString("Cidade.NOMECID"));
        XMLUtils.addContentElement(transporta, "xMun", StringUtils.getNullAsEmpty(cidade).trim());
        // UF is written only together with IE, so a carrier without a state registration, and
        // every individual, gets no UF element.
        if (!"0".equals(inscricaoEstadual)) {
            XMLUtils.addContentElement(transporta, "UF", StringUtils.getNullAsEmpty(transportadoraVO.asString("Cidade.UnidadeFederativa.UF")));
        }
        transp.addContent(transporta);
    }

    private void addVeicTransp(Element transp) throws Exception {
        VeiculoTransportador veicTransportador = veiculoTransportador();
        // Without a plate the whole veicTransp group is left out, even if RNTC or UF are known.
        if (StringUtils.isEmpty(veicTransportador.placa)) {
            return;
        }
        Element veicTransp = new Element("veicTransp");
        XMLUtils.addContentElement(veicTransp, "placa", veicTransportador.placa);
        XMLUtils.addContentElement(veicTransp, "UF", veicTransportador.siglaUf);
        // RNTC is optional and written only when filled.
        if (!StringUtils.isEmpty(veicTransportador.antt)) {
            XMLUtils.addContentElement(veicTransp, "RNTC", veicTransportador.antt);
        }
        transp.addContent(veicTransp);
    }

	/**
	 * Adds a vol element to transp only if at least one child was written. Zero quantities,
	 * non-positive weights and empty header strings are left out.
	 */
	private void addVol(Element transp) throws Exception {

		Element vol = new Element("vol");

		double acumQtdeNeg = infTmpXmlNFe.acumQtdeNeg;

		// With no paramUNIPACITEDANTE, the header QTDVOL replaces the accumulated item quantity.
		if (StringUtils.isEmpty(paramUNIPACITEDANTE)) {
			acumQtdeNeg = rsetTGFCAB.getDouble("QTDVOL");
		}

		if (acumQtdeNeg != 0) {
			// The "#0" pattern rounds to a whole number. 3.0 gives "3", and 2.5 gives "2" under
			// DecimalFormat's default half-even rounding.
			XMLUtils.addContentElement(vol, "qVol", dfValor1_en.format(acumQtdeNeg));
		}

		String volume = rsetTGFCAB.getString("VOLUME");
		if (!StringUtils.isEmpty(volume)) {
			XMLUtils.addContentElement(vol, "esp", volume.trim());
		}

		String marca = rsetTGFCAB.getString("MARCA");
		if (!StringUtils.isEmpty(marca)) {
			XMLUtils.addContentElement(vol, "marca", marca);
		}

		String numeracaoVolumes = rsetTGFCAB.getString("NUMERACAOVOLUMES");
		if(!StringUtils.isEmpty(numeracaoVolumes)){
			XMLUtils.addContentElement(vol, "nVol", numeracaoVolumes);
		}

		// Runs first so the procedure's weights win. A non-positive result falls back to the
		// header PESO or PESOBRUTO, then to the item totals.
		getPesoNotex();
		if (pesoLiquido <= 0){
			pesoLiquido = rsetTGFCAB.getDouble("PESO") > 0 ? rsetTGFCAB.getDouble("PESO") : totaisItens.pesoLiquido;	
		}
		
		if (pesoLiquido > 0) {
			// Three decimals, so 12.5 is written as 12.500.
			XMLUtils.addContentElement(vol, "pesoL", dfValor3_en.format(pesoLiquido));
		}
		if (pesoBruto <= 0){
			pesoBruto = rsetTGFCAB.getDouble("PESOBRUTO") > 0 ? rsetTGFCAB.getDouble("PESOBRUTO") : totaisItens.pesoBruto;
		}
		if (pesoBruto > 0) {
			XMLUtils.addContentElement(vol, "pesoB", dfValor3_en.format(pesoBruto));
		}
		String nlacre = rsetTGFCAB.getString("LACRES");
		if (!StringUtils.isEmpty(nlacre)) {
			Element lacresEl = new Element("lacres");
			XMLUtils.addContentElement(lacresEl, "nLacre", nlacre.trim());
			vol.addContent(lacresEl);
		}

		// Adiciona o volume se o mesmo tem algum conteúdo válido
		if ((vol.getContent() != null) && (!vol.getContent().isEmpty())) {
			transp.addContent(vol);
		}
	}

	/**
	 * Only runs when paramPesoNotex names a procedure. It passes the grouped item's NUNOTA and the
	 * execution ID, and a null or zero output becomes 0.
	 */
	private void getPesoNotex() throws Exception{
		if (StringUtils.getEmptyAsNull(paramPesoNotex) != null){
			ProcedureCaller procCaller = new ProcedureCaller(paramPesoNotex);
			procCaller.addDBInputParameter("I", "NUNOTA", iteAgrupada.getInt("NUNOTA"));
			procCaller.addInputParameter(procCaller.getExecutionID());
			procCaller.addOutputParameter(Types.FLOAT, "PESOBRUTO");
			procCaller.addOutputParameter(Types.FLOAT, "PESOLIQ");
			procCaller.execute(jdbc.getConnection());
			pesoBruto = BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("PESOBRUTO")) ? 0 : procCaller.resultAsBigDecimal("PESOBRUTO").doubleValue();
			pesoLiquido = BigDecimalUtil.isEmpty(procCaller.resultAsBigDecimal("PESOLIQ")) ? 0 : procCaller.resultAsBigDecimal("PESOLIQ").doubleValue();
		}
	}

	/**
	 * Looks up the lot date first. CODLOCAL is 0 unless the note has beneficiamento, in which case
	 * the item's origin location is used. With no lot row it falls back to DTFABRICACAO from the
	 * stock query.
	 */
	private Timestamp getDataFabricacao() throws Exception {
		ResultSet rsTGFLOT = null;
		Timestamp dataFabricacao = null;
		try {
			BigDecimal codProd  = produtoVO.asBigDecimal("CODPROD");
			BigDecimal codEmp   = empresaVO.asBigDecimal("CODEMP");
			BigDecimal codLocal =  BigDecimal.valueOf(paramTemBeneficiamento ? iteAgrupada.getInt("CODLOCALORIG") : 0);
			String trimControleEstoque = ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE"));

			queTGFLOT.setNamedParameter("CODPROD", codProd);
			queTGFLOT.setNamedParameter("CODEMP", codEmp);
			queTGFLOT.setNamedParameter("CODLOCAL", codLocal);
			queTGFLOT.setNamedParameter("CONTROLE", trimControleEstoque);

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

	private Timestamp getDataValidade() throws Exception {
		return getDataEstoque("DTVAL");
	}

	/**
	 * Null product, company or location codes are sent as zero. Returns the named column from the
	 * first row, or null when there is no row.
	 */
	private Timestamp getDataEstoque(String campoData) throws Exception {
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
	 * Walks the configured complement fields in order and joins their texts. VARS names are
	 * computed values, TGFITE and TGFPRO names read raw properties, and any other table adds
	 * nothing.
	 */
	private String prepararComplementoDoItem() throws Exception {
		StringBuilder complemento = new StringBuilder(256);

		for (Element field : camposComplementoXml) {
			String nomeTabela = XMLUtils.getAttributeAsString(field, "tableName");
			String nomeComplemento = XMLUtils.getAttributeAsString(field, "fieldName");

			Object valorComplemento = null;
			EntityPropertyDescriptor epd = null;

			boolean isInteiro = false;

			if ("VARS".equals(nomeTabela)) {
				if ("SAFRA".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoSafra());
				} else if (ehPedido(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoNumeroPedido());
				} else if ("SERIE".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoSerie());
				} else if ("TOP_LAYOUTNF".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoLayoutNotaFiscal());
				} else if ("COMPOSICAO_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoComposicaoTextil());
				} else if ("SIMBOLOGIA_TEXTIL".equalsIgnoreCase(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoSimbologiaTextil());
				} else if ("DESCR_VOL_ALTERNATIVO_DANFE".equalsIgnoreCase(nomeComplemento)) {	
					appendInfoAdicional(complemento,complementoDescricaoUnidadeAlternativa());
				} else if (isIncluirElemvTotTribCalculado || "VLR_TOT_TRIB".equalsIgnoreCase(nomeComplemento) && incluirElemVlrTotalTributos) {
					// Records that the tax total went into the item complement, whichever branch
					// produced the text.
					incluirInfAdVlrTotalTributosComplementoItem = true;
					appendInfoAdicional(complemento,complementoValorTotalTributosItem());
				}
			} else if ("TGFITE".equals(nomeTabela)) {				
				valorComplemento = iteAgrupada.getObject(nomeComplemento);
				epd = dwfFacade.getDAOInstance("ItemNota").getEntityPropertyDescriptorByPath(nomeComplemento);
			} else if ("TGFPRO".equals(nomeTabela)) {
				// An unknown product field stops generation with IllegalStateException rather than
				// being skipped.
				if (!produtoVO.containsProperty(nomeComplemento)) {
					StringBuilder msg = new StringBuilder();
					msg.append("O campo ").append(nomeComplemento).append(" não foi encontrado.\n");
					msg.append("Caso seja um campo adicional, verifique se foi importado corretamente\n");
					msg.append("para o MeldariaW\n");
					throw new IllegalStateException(msg.toString());
				}

				valorComplemento = produtoVO.getProperty(nomeComplemento);
				epd = dwfFacade.getDAOInstance("Produto").getEntityPropertyDescriptorByPath(nomeComplemento);
			}

			// Only type 2 fields with user type "I" print as integers. Every other number gets
			// four decimals.
			if ((epd != null) && (epd.getField().getType() == 2)) {
				isInteiro = "I".equals(epd.getField().getUserType());
			}

			String tipoApresentacao = null;
			if ((epd != null) && (epd.getField() != null)) {	
				@SuppressWarnings("unchecked")
				Map<Object, Object> userObject = (Map<Object, Object>) epd.getField().getUserObject();
				if (userObject != null && userObject.get("tipoApresentacao") != null)
					tipoApresentacao = userObject.get("tipoApresentacao").toString();
			}

			// For option-list fields, the stored value, cast to String, is replaced by the option
			// description when one matches. Otherwise it stays as stored.
			if ("O".equals(tipoApresentacao) && valorComplemento != null) {
				FieldOption opcaoCampo = DataDictionaryUtils.getFieldOptionPorValor(nomeTabela, nomeComplemento, (String) valorComplemento);
				if (opcaoCampo != null)
					valorComplemento = opcaoCampo.getDescription();
			}

			if (valorComplemento != null) {
				// These two fields print as a location description and lot text, not as raw
				// values.
				if ("CODLOCALORIG".equals(nomeComplemento)) {
					appendInfoAdicional(complemento,getDescricaoLocalOrigem((BigDecimal) valorComplemento));
				} else if ("CONTROLE".equals(nomeComplemento)) {
					appendInfoAdicional(complemento,complementoControleItem());
				} else {
					appendInfoAdicional(complemento,formataComplemento(valorComplemento, isInteiro));
				}
			}
		}

		return complemento.toString();
	}

	private String getDescricaoLocalOrigem(BigDecimal codigoLocal) throws Exception {
		// A null or zero code yields an empty string, so no entity lookup happens.
		if ((codigoLocal == null) || (codigoLocal.intValue() == 0))
			return "";

		DynamicVO localVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", codigoLocal);
		return localVO.asString("DESCRLOCAL");
	}

	private String complementoControleItem() throws Exception {
		String controle = iteAgrupada.getString("CONTROLE");
		String tipoControleEstoque = produtoVO.asString("TIPCONTEST");

		// Lot text is built only for a non-empty controle on products with TIPCONTEST "L".
		// Otherwise controle is returned as is, which may be null or empty.
		if ((!StringUtils.isEmpty(controle)) && "L".equals(tipoControleEstoque)) {
			StringBuilder controleItem = new StringBuilder(64);
			controleItem.append("Lote: ").append(controle);

			Timestamp dataFabricacao = getDataFabricacao();
			Boolean mostrarDtFabricacao = empresaVO.asBoolean("EmpresaFinanceiro.USADTFABLOTNFE");
			Boolean mostrarDtValidade = empresaVO.asBoolean("EmpresaFinanceiro.USADTVALLOTNFE");

			// Each date appears only when it exists and the company flag for it is set. Both use
			// dd/MM/yy.
			if (dataFabricacao != null  && mostrarDtFabricacao) {
				controleItem.append(" D.Fab: ").append(ddMMyyFormat.format(dataFabricacao));
			}

			Timestamp dataValidade = getDataValidade();
			if (dataValidade != null && mostrarDtValidade) {
				controleItem.append(" D.Val: ").append(ddMMyyFormat.format(dataValidade));
			}

			return controleItem.toString();
		}

		return controle;
	}

	/**
	 * Retorna o complemento formatado. Números não inteiros são formatados
	 * com 4 dígitos após o separador decimal.
	 */
	private String formataComplemento(Object valorCampo, boolean isInteiro) {
		if (valorCampo instanceof Number) {
			if (isInteiro) {
				return valorCampo.toString();
			} else {
				// Non-integer numbers get four decimals, so 1.5 prints with "5000" after the
				// separator.
				return dfValor4_pt.format(valorCampo);
			}
		} else if (valorCampo instanceof String) {
			// The character class also contains '|', so pipes are removed along with CR and LF.
			return ((String) valorCampo).replaceAll("[\\r|\\n]", "");
		} else {
			return valorCampo.toString();
		}
	}

	private String complementoSafra() throws Exception {
		ResultSet rsetSafra = null;
		queSafra.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		try {
			rsetSafra = queSafra.executeQuery();
			if (!rsetSafra.next())
				return "";
			return new StringBuilder("Safra: ").append(rsetSafra.getString("DESCRICAO")).toString();
		} finally {
			JdbcUtils.closeResultSet(rsetSafra);
		}
	}

	private String complementoNumeroPedido() throws SQLException {
		// The key is NUNOTA's digits followed by SEQUENCIA's digits, so note 123 with sequence 4
		// gives "1234". It must match the keys used to fill cachePedido.
		String chave = new StringBuilder(String.valueOf(rsetTGFCAB.getInt("NUNOTA"))).append(iteAgrupada.getInt("SEQUENCIA")).toString();
		BigDecimal numeroPedido = cachePedido.get(chave);

		// A missing or zero order number adds nothing.
		if ((numeroPedido == null) || (numeroPedido.intValue() == 0))
			return "";

		return new StringBuilder("Ped: ").append(numeroPedido).toString();
	}

	private String complementoSerie() throws Exception {
		// Products flagged for separate WMS series take their series from the WMS query instead of
		// SerieProduto.
		if (produtoVO.asBoolean("USASERIESEPWMS")) {
			return buscaSeriesWMS();
		}

		// Matches every sequence folded into this grouped item, not only the first.
		FinderWrapper finder = new FinderWrapper("SerieProduto", "$IN{this.SEQUENCIA}IN$ inCollection[0] AND this.NUNOTA = ?");
		finder.setFinderArguments(new Object[] { iteAgrupada.getSequenciasAgrupamento(), rsetTGFCAB.getBigDecimal("NUNOTA") });

		Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);

		if (series != null && !series.isEmpty()) {
			StringBuilder seriesStr = new StringBuilder(25 * series.size());
			seriesStr.append("S\u00e9rie(s): ");

			boolean usaNroSerieFabricante = MGECoreParameter.getParameterAsBoolean("com.produto.usa.nro.serie.fabricante");
			String tipoSerieNfe = produtoVO.asString("TIPSERNFE");
			boolean produtoUsaSerieFab = produtoVO.asBoolean("USASERIEFAB");

			for (DynamicVO serieVO : series) {
				// The manufacturer serial is used only when the global parameter, the product flag
				// and TIPSERNFE "F" all agree.
				if (usaNroSerieFabricante && produtoUsaSerieFab && "F".equals(tipoSerieNfe))
					seriesStr.append(serieVO.asString("SERIEFAB")).append(",");
				else
					seriesStr.append(serieVO.asString("SERIE")).append(",");
			}
			// Drops the trailing comma. The list is never empty at this point.
			seriesStr.setLength(seriesStr.length() - 1);
			return seriesStr.toString();
		}

		return "";
	}

	private String buscaSeriesWMS() throws Exception {
		NativeSql queSeriesWMS = new NativeSql(jdbc);
		queSeriesWMS.loadSql(getClass(), "sql/GeradorXmlNFe2_queSeriesWMS.sql");
		queSeriesWMS.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queSeriesWMS.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		queSeriesWMS.setNamedParameter("CONTROLE",ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")));

		ResultSet rset = null;
		StringBuffer series = new StringBuffer();
		try {
			rset = queSeriesWMS.executeQuery();
			boolean temSerieWMS = false;
			while (rset.next()) {
				// The prefix is written once, before the first row. No rows gives an empty string.
				if (temSerieWMS)
					series.append(',');
				else
					series.append("S\u00e9rie(s): ");

				series.append(rset.getString(1));
				temSerieWMS = true;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return series.toString();
	}

	private String complementoDescricaoUnidadeAlternativa() throws Exception {
		// When the standard unit replaces the alternative one on the NF-e, no alternative-unit
		// description is added.
		if (paramUSARUNIDPADNFE) {
			return "";
		}

		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(iteAgrupada.getBigDecimal("CODPROD"), iteAgrupada.getString("CODVOL"), ComercialUtils.trimControleEstoque(iteAgrupada.getString("CONTROLE")), false);
		if (volAltVO != null) {
			return StringUtils.getNullAsEmpty(volAltVO.asString("DESCRDANFE"));
		}

		return "";
	}

	private String complementoValorTotalTributosItem() throws Exception {
		if (isIncluirElemvTotTribCalculado) {
			return montaTextoCargaMediaItem();
		}

		// Zero or negative totals add nothing. 12.3 prints as "12.30".
		if (totaisItem.valorTotalTributos > 0.0) {
			StringBuilder infAdVlrTotalTributos = new StringBuilder("Val. aprox. tributos: R$").append(dfValor2_en.format(totaisItem.valorTotalTributos));
			return infAdVlrTotalTributos.toString();
		} else {
			return "";
		}
	}

	private String complementoLayoutNotaFiscal() throws Exception {
		// Empty unless the operation type has the AD_LAYOUTNF field. COMPRA and TRADICAO_FUTURA
		// layouts also give empty text.
		if (!tipoOperacaoVO.containsProperty("AD_LAYOUTNF"))
			return "";

		String layout = tipoOperacaoVO.asString("AD_LAYOUTNF");
		StringBuilder complemento = new StringBuilder(64);

		if ("COMPRA".equals(layout) || "TRADICAO_FUTURA".equals(layout))
			return complemento.toString();

		String controle = iteAgrupada.getString("CONTROLE");
		if (!StringUtils.isEmpty(controle)) {
			complemento.append("Lote ").append(StringUtils.padr(controle.substring(7, 5), 5, " "));
		}

		ResultSet rsetAnalise = null;

		class Analise {
			BigDecimal resultado;
			String idAmostra;
		}

		Map<Integer, Analise> mapAnalise = new HashMap<Integer, Analise>();

		try {
			queResultAnalise.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			queResultAnalise.setNamedParameter("SEQUENCIA", iteAgrupada.getBigDecimal("SEQUENCIA"));
			rsetAnalise = queResultAnalise.executeQuery();
			if (rsetAnalise.next()) {
				Analise analise = new Analise();
				analise.resultado = rsetAnalise.getBigDecimal("RESULTADO");
				analise.idAmostra = rsetAnalise.getString("IDAMOSTRA");

				mapAnalise.put(rsetAnalise.getInt("CODCLC"), analise);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetAnalise);
		}

		Analise germinacao = mapAnalise.get(108);
		Analise pureza = mapAnalise.get(104);

		if (!"CREDITO_ICMS".equals(layout)) {
			if (germinacao.resultado != null)
				complemento.append("%Germ. ").append(StringUtils.padr(germinacao.resultado, 4, " ")).append(" ");

			if (pureza.resultado != null)
				complemento.append("%Pur. ").append(StringUtils.padr(pureza.resultado, 4, " ")).append(" ");
		}

		if (tipoOperacaoVO.asInt("CODTIPOPER") == 44 && germinacao.idAmostra != null)
			complemento.append("Termo Conf. ").append(StringUtils.padl(germinacao.idAmostra, 9, ' ')).append(" ");

		return complemento.toString();
	}

	/**
	 * Builds text such as "60%CO 40%PES". Entries with zero or negative percentage are skipped,
	 * percentages are rounded to whole numbers, and the result is empty when there are no rows.
	 */
	private String complementoComposicaoTextil() throws Exception {		
		ResultSet rsetTGFPCO = null;
		NumberFormat formatPorcentagem = new DecimalFormat("#0");
		StringBuilder composicao = new StringBuilder(64);
		try {
			queTGFPCO.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPCO = queTGFPCO.executeQuery();
			while (rsetTGFPCO.next()) {
				double percentualComposicao = rsetTGFPCO.getDouble("PERCCOMPOSICAO");
				if (percentualComposicao>0) {
				  composicao.append(formatPorcentagem.format(percentualComposicao)).append("%");
				  composicao.append(rsetTGFPCO.getString("SIGLACOMPOSICAO")).append(" ");	
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFPCO);
		}
		return composicao.toString().trim();
	}

	private String complementoSimbologiaTextil() throws Exception {		
		ResultSet rsetTGFPIM = null;
		StringBuilder simbologia = new StringBuilder(64);
		try {
			queTGFPIM.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			rsetTGFPIM = queTGFPIM.executeQuery();
			while (rsetTGFPIM.next()) {
				// Group code and reference are joined without a separator, and entries are
				// separated by a space.
				simbologia.append(rsetTGFPIM.getString("CODGRUPOIMAGEM")).append(rsetTGFPIM.getString("REFERENCIAGRUPO")).append(" ");	
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFPIM);
		}
		return simbologia.toString().trim();
	}

	/**
	 * "Número do Pedido" matches both sales and purchases. TIPMOV must be non-empty for charAt(0).
	 */
	private boolean ehPedido(String nomeVariavel) throws SQLException {
		char tipoMovimento = rsetTGFCAB.getString("TIPMOV").charAt(0);
		boolean ehPedido = false;
		ehPedido |= "Número do Pedido".equals(nomeVariavel) && "V-C".indexOf(tipoMovimento) > -1;
		ehPedido |= "Nro. Pedido de Venda".equals(nomeVariavel) && tipoMovimento == 'V';
		ehPedido |= "Nro. Pedido de Compra".equals(nomeVariavel) && tipoMovimento == 'C';
		return ehPedido;
	}

	/**
	 * Null or empty text is skipped. The separator goes only between pieces, never before the
	 * first.
	 */
	private void appendInfoAdicional(StringBuffer buf, String s) {
		if (StringUtils.getEmptyAsNull(s) != null) {
			buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
		}
	}

   private void appendInfoAdicional(StringBuilder buf, String s) {

        if (StringUtils.getEmptyAsNull(s) != null) {

            buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
        }
    }

	/**
	 * Fills the per-item scratch values. Quantity and unit value start from the grouped item and
	 * may be converted to the product's default unit and then reduced to a net value.
	 */
	private void prepararItemDaNota() throws Exception {
		infTmpXmlNFe.qtdNeg = this.iteAgrupada.getDouble("QTDNEG");
		infTmpXmlNFe.valorUnitario = this.iteAgrupada.getDouble("VLRUNIT");
		infTmpXmlNFe.origProd = StringUtils.getEmptyAsNull(this.iteAgrupada.getString("ORIGPROD")) == null
				? this.produtoVO.asString("ORIGPROD")
				: this.iteAgrupada.getString("ORIGPROD");
		String codVolITE = this.iteAgrupada.getString("CODVOL");
		if (paramUsaCodVolParc && !StringUtils.isEmpty(this.iteAgrupada.getString("CODVOLPARC"))) {
			codVolITE = this.iteAgrupada.getString("CODVOLPARC");
		}
		infTmpXmlNFe.codigoVolume = codVolITE;
		// With this parameter on, only the unit code is swapped for the product's default.
		// Quantity and value stay in the item's own unit.
		if (paramUSARUNIDPADNFE) {
			infTmpXmlNFe.codigoVolume = StringUtils.getNullAsEmpty(this.produtoVO.asString("CODVOL"));
		} else if (!this.iteAgrupada.getString("CODVOL").equals(this.produtoVO.asString("CODVOL"))) {
			BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");
			String controle = this.iteAgrupada.getString("CONTROLE");
			BigDecimal quantidadeRenegociada = BigDecimal.valueOf(infTmpXmlNFe.qtdNeg);
			BigDecimal valorUnitario = BigDecimal.valueOf(infTmpXmlNFe.valorUnitario);
			ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils
					.calcularVolumeAlternativo(codigoProduto, this.iteAgrupada.getString("CODVOL"), controle,
							quantidadeRenegociada, valorUnitario);
			// Note that accompanies a fiscal coupon: unit value rounded to 2 decimals
			boolean acompanhamentoCupom = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)",
					"TGFCAB C, TGFVAR V, TGFTOP T",
					"C.NUNOTA = V.NUNOTAORIG AND V.NUNOTA=? AND T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND (C.SERIENOTA = 'CF' OR T.CUPOMFISCAL = 'S')",
					new Object[] { this.iteAgrupada.getBigDecimal("NUNOTA") })).intValue() > 0;
			infTmpXmlNFe.qtdNeg = montantesVolAlt.getQtdVolAlternativo().doubleValue();
			infTmpXmlNFe.valorUnitario = acompanhamentoCupom
					? BigDecimalUtil.getRoundedDouble(montantesVolAlt.getVlrVolAlternativo().doubleValue(), 2)
					: montantesVolAlt.getVlrVolAlternativo().doubleValue();
		}
		// The reduction total for the sequence takes precedence. The item's own VLRREPRED is used
		// only when that total is zero.
		infTmpXmlNFe.vlrRepRed = getTotalRedRepasseItem(this.iteAgrupada.getInt("SEQUENCIA"));
		if (infTmpXmlNFe.vlrRepRed == 0) {
			infTmpXmlNFe.vlrRepRed = this.iteAgrupada.getDouble("VLRREPRED");
		}
		// Net unit value example: VLRUNIT 10, QTDNEG 4, VLRDESC 2, reduction 1 gives 10 - 2/4 -
		// 1/4 = 9.25. When an ICMS exemption reason is set, the reduction is not subtracted.
		if (this.temValorLiquidoItemNfe) {
			// With zero quantity, the amounts are subtracted whole, so there is no division by
			// zero.
			if (infTmpXmlNFe.qtdNeg == 0) {
				if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) {
					infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC");
				} else {
					infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario - this.iteAgrupada.getDouble("VLRDESC")
							- infTmpXmlNFe.vlrRepRed;
				}
			} else if (this.iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) {
				infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario
						- this.iteAgrupada.getDouble("VLRDESC") / infTmpXmlNFe.qtdNeg;
			} else {
				infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario
						- this.iteAgrupada.getDouble("VLRDESC") / infTmpXmlNFe.qtdNeg
						- infTmpXmlNFe.vlrRepRed / infTmpXmlNFe.qtdNeg;
			}
		}
		infTmpXmlNFe.ehServicoComISS = false;
		// A service product with CODTRIB 41 is treated as ISS when it has no ICMS or the company
		// opts for Simples.
		if (("S".equals(this.produtoVO.asString("USOPROD")))
				&&
				(this.iteAgrupada.getInt("CODTRIB") == 41)) {
			infTmpXmlNFe.ehServicoComISS = (!"S".equals(this.produtoVO.asString("TEMICMS")))
					|| (NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO));
		}

        // Each item starts with zeroed totals, so nothing carries over from the previous item.
        totaisItem = new TotaisItem();

		boolean isImpPorSequencia = true;
		buildImpostosRetidoNota(isImpPorSequencia);

    }

	/**
	 * Returns null when the operation type has no additional-data model (CODMODDAD zero or
	 * absent).
	 */
	private String prepararModeloDadosAdicionais() throws Exception {
		String dadosAdicionais = null;
		BigDecimal modeloDadosAdicionais = this.tipoOperacaoVO.asBigDecimalOrZero("CODMODDAD");
		if (modeloDadosAdicionais.intValue() != 0) {
			if (paramUsaProcDadosAdicionaisNFE) {
				dadosAdicionais = chamaProcDadosAdicionais(modeloDadosAdicionais);
			} else {
				DynamicVO modeloNotaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal",
						modeloDadosAdicionais);
				String caminhoTxt = modeloNotaVO.asString("CAMINHO");
				InputStream in = null;
				try {
					File arqMod = ArquivoModeloUtils.getFile(caminhoTxt);
					in = new FileInputStream(arqMod);
					TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
					AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper
							.build(this.rsetTGFCAB.getBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());
					EnvironmentProcessor enviroment = ambImp.getEnvironment();

					// Variables must be registered before the template runs, so the template can
					// reference them.
					adicionaVariaveisModAdicional(enviroment);

					PrintConfigurator.configure(enviroment, modeloNotaVO.asString("TIPOIMPRESSORA"));
					txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
					TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
					dadosAdicionais = txtResult.getDocument();
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		}
		return dadosAdicionais;
	}

	private String chamaProcDadosAdicionais(BigDecimal modeloDadosAdicionais) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();
			String cacheKey = new StringBuilder(String.valueOf(GeradorXmlNFe2.class.getName()))
					.append("@chamaProcDadosAdicionais").append(".cachekey").toString();
			// The call is prepared once per reusable connection and kept in its statement cache
			// under a key built from the class name. It is not closed here, and parameters are set
			// again on every call.
			CallableStatement procStm = (CallableStatement) ((ReusableConnection) c).getStatementFromCache(cacheKey);
			if (procStm == null) {
				procStm = c.prepareCall("{call STP_INFCPL_NFE(?,?,?,?)}");
				// 12 is java.sql.Types.VARCHAR, which holds the text returned by the procedure.
				procStm.registerOutParameter(4, 12);
				((ReusableConnection) c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}
			procStm.setBigDecimal(1, this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			procStm.setBigDecimal(2, this.tipoOperacaoVO.asBigDecimal("CODTIPOPER"));
			procStm.setBigDecimal(3, modeloDadosAdicionais);
			procStm.execute();
			return procStm.getString(4);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void adicionaVariaveisModAdicional(EnvironmentProcessor enviroment) throws Exception {
		enviroment.putVariable("aliqicmssn", dfValor2_pt.format(this.resumoTGFDIN.maxAliqSimplesNacional));
		enviroment.putVariable("vlricmssn", dfValor2_pt.format(this.resumoTGFDIN.totalIcmsSimplesNacional));
	}

	private String prepararPacotes() throws Exception {
		String controle = this.iteAgrupada.getString("CONTROLE");
		if (StringUtils.isEmpty(controle)) {
			// The alternative-volume lookup receives a single space instead of an empty control.
			controle = " ";
		}
		BigDecimal codigoProduto = this.iteAgrupada.getBigDecimal("CODPROD");
		DynamicVO volumeAlternativoVO = null;
		// Nothing is returned when the package unit is unset, equals the item's unit, has no
		// alternative volume, or has a factor of 0 or 1.
		if ((!StringUtils.isEmpty(paramUNIPACITEDANTE)) && (!paramUNIPACITEDANTE.equals(infTmpXmlNFe.codigoVolume))) {
			volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codigoProduto, paramUNIPACITEDANTE, controle);
			if (volumeAlternativoVO == null) {
				return null;
			}
			double quantidadeVolumeAlternativo = volumeAlternativoVO.asDouble("QUANTIDADE");
			if ((quantidadeVolumeAlternativo > 0) && (quantidadeVolumeAlternativo != 1)) {
				double quantidadeNegociada = this.iteAgrupada.getDouble("QTDNEG");
				if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA"))) {
					quantidadeNegociada /= quantidadeVolumeAlternativo;
				} else {
					quantidadeNegociada *= quantidadeVolumeAlternativo;
				}
				quantidadeNegociada = BigDecimalUtil.getRoundedDouble(quantidadeNegociada, 9);
				infTmpXmlNFe.acumQtdVolAlt += quantidadeNegociada;
				// Example: QTDNEG 10, factor 4, D gives 2.5, formatted with two decimals and
				// padded left to 6 characters. Only the last 6 characters are kept if it is
				// longer.
				String qtdFormatada = StringUtils.padl(dfValor2_pt.format(quantidadeNegociada), 6);
				return "(" + qtdFormatada.substring(Math.max(qtdFormatada.length() - 6, 0), qtdFormatada.length())
						+ "Pct)";
			}
		}
		return null;
	}

	/**
	 * Example: "1, 2,,3" gives [1, 2, 3]. Blank tokens are skipped, null gives an empty list, and
	 * a non-numeric token throws NumberFormatException.
	 */
	private List buildListFromString(String s) {
		List<BigDecimal> result = new ArrayList<>();
		if (s != null) {
			StringTokenizer tokenizer = new StringTokenizer(s, ",");
			while (tokenizer.hasMoreTokens()) {
				String tok = tokenizer.nextToken().trim();
				if (tok.length() > 0) {
					result.add(new BigDecimal(tok));
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * The note's own plate wins. Otherwise the vehicle comes from the load order (company
	 * CODEMPOC, or the note's company when zero), then from the note's CODVEICULO.
	 */
	private VeiculoTransportador veiculoTransportador() throws Exception {
		int codVeiculo = 0;
		VeiculoTransportador veiculoTransportador = new VeiculoTransportador();
		veiculoTransportador.codigoUf = 0;
		veiculoTransportador.siglaUf = "";
		veiculoTransportador.antt = "";
		veiculoTransportador.placa = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("PLACA")).trim();
		if (StringUtils.isEmpty(veiculoTransportador.placa)) {
			if (0 != rsetTGFCAB.getInt("ORDEMCARGA")) {
				BigDecimal codEmpOC = empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODEMPOC");
				if (codEmpOC.intValue() == 0) {
					codEmpOC = rsetTGFCAB.getBigDecimal("CODEMP");
				}
				DynamicVO ordemCargaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
						new Object[] { codEmpOC, rsetTGFCAB.getBigDecimal("ORDEMCARGA") });
				codVeiculo = ordemCargaVO.asInt("CODVEICULO");
			}
			if (0 == codVeiculo) {
				codVeiculo = rsetTGFCAB.getInt("CODVEICULO");
			}
			if (0 != codVeiculo) {
				DynamicVO veiculoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo",
						BigDecimalUtil.valueOf(codVeiculo));
				veiculoTransportador.placa = StringUtils.getNullAsEmpty(veiculoVO.asString("PLACA")).trim();
				veiculoTransportador.codigoUf = veiculoVO.asInt("Cidade.UF");
				veiculoTransportador.antt = veiculoVO.asString("ANTT");
			}
		} else {
			// A plate without a UF is an error, unless the central plate parameter is set. In that
			// case the plate comes back as null and the other fields stay empty.
			if (rsetTGFCAB.getInt("UFVEICULO") == 0) {
				if (paramUsaPlacaNaCentral) {
					veiculoTransportador.placa = null;
					return veiculoTransportador;
				} else {
					throw new Exception("Informe UF do veículo para a nota " + rsetTGFCAB.getString("NUNOTA"));
				}
			}
			veiculoTransportador.codigoUf = rsetTGFCAB.getInt("UFVEICULO");
			veiculoTransportador.antt = rsetTGFCAB.getString("ANTT");
		}
		// siglaUf stays empty when the UF code is zero or not found.
		if (veiculoTransportador.codigoUf != 0) {
			DynamicVO ufVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa",
					Integer.valueOf(veiculoTransportador.codigoUf));
			if (ufVO != null) {
				veiculoTransportador.siglaUf = ufVO.asString("UF");
			}
		}
		return veiculoTransportador;
	}

   	/**
   	 * Returns false for a null result set or a missing column. The SQLException from findColumn
   	 * signals absence.
   	 */
   	private boolean findColumnInResultSet(ResultSet rs, String columnName) {
		boolean ret = false;
		if (rs != null) {
			try {
				rs.findColumn(columnName);
				ret = true;
			} catch (SQLException e) {
			}
		}
		return ret;
	}

   	/**
   	 * Example: 105 becomes "0105" and then "01.05", and 1401 becomes "14.01".
   	 */
   	private String formatListaServico(BigDecimal codLST) {

        String codigo = codLST.toString();

        if (codigo.length() < 4) codigo = "0" + codigo;

        StringBuffer result = new StringBuffer(codigo);

        result.insert(2, '.');

        return result.toString();

    }

	private static class ImpostoItem {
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
		double pauta;
		double valor;
		BigDecimal codLST;
		String usoProduto;
		double valorICMSOperacao;
		double percDiferimento;
		double valorICMSDiferimento;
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
		double baseFCPInterno;
		double percFCPInterno;
		double vlrFCPInterno;

		/**
		 * A nonzero percRedBase always wins. Otherwise the reduction is derived from the bases:
		 * base 1000 and baseReduzida 600 give 600/1000*100 = 60, rounded to 4 decimals, so 100 -
		 * 60 = 40. Zero is returned when base is not positive or nothing was reduced.
		 */
		double getPercentBaseReduzida() {
			if (percRedBase != 0) {
				return percRedBase;
			} else if (base > 0 && baseReduzida < base) {
				return 100d - BigDecimalUtil.getRoundedDouble(baseReduzida / base * 100, 4);
			} else {
				return 0d;
			}
		}

		@Override
		public String toString() {
			return new StringBuilder().append("[Seq: ").append(sequenciaItem).append(" Cód: ").append(codigoImposto)
					.append(" Aliq: ").append(aliquota).append(" Iva: ").append(IVA).append(" Cst: ").append(CST)
					.append(" Base: ").append(base).append(" BaseRed: ").append(baseReduzida).append(" Vlr:")
					.append(valor).append("]").toString();
		}

		/**
		 * Only the tax setup goes into the key. Sequence and amounts stay out, so items with the
		 * same code, rate, COMIVA, IVA, CST, PERCVLR and incidence share one key. Adding a field
		 * here splits groups that used to merge.
		 */
		public String getChaveAgrupamento() {
			return new StringBuilder("[Cód: ").append(codigoImposto).append(" Aliq: ").append(aliquota)
					.append(" COMIVA: ").append(COMIVA).append(" Iva: ").append(IVA).append(" Cst: ").append(CST)
					.append(" PERCVLR: ").append(PERCVLR).append(" CODINC: ").append(codIncidencia).append("]")
					.toString();
		}

		/**
		 * Every field is copied one by one. A field added to ImpostoItem must also be added here,
		 * or clones keep its default value.
		 */
		@Override
		public Object clone() {
			ImpostoItem clone = new ImpostoItem();
			clone.sequenciaItem = sequenciaItem;
			clone.codigoImposto = codigoImposto;
			clone.codIncidencia = codIncidencia;
			clone.aliquota = aliquota;
			clone.COMIVA = COMIVA;
			clone.IVA = IVA;
			clone.CST = CST;
			clone.PERCVLR = PERCVLR;
			clone.base = base;
			clone.baseReduzida = baseReduzida;
			clone.VLRREPRED = VLRREPRED;
			clone.pauta = pauta;
			clone.valor = valor;
			clone.usoProduto = usoProduto;
			clone.codLST = codLST;
			clone.valorICMSOperacao = valorICMSOperacao;
			clone.percDiferimento = percDiferimento;
			clone.valorICMSDiferimento = valorICMSDiferimento;
			clone.aliqIntDest = aliqIntDest;
			clone.percPartDifal = percPartDifal;
			clone.vlrDifalDest = vlrDifalDest;
			clone.vlrDifalRem = vlrDifalRem;
			clone.aliquotaDifal = aliquotaDifal;
			clone.percFcp = percFcp;
			clone.vlrFcp = vlrFcp;
			clone.percRedBase = percRedBase;
			clone.baseDifal = baseDifal;
			clone.baseFcp = baseFcp;
			clone.baseFCPInterno = baseFCPInterno;
			clone.percFCPInterno = percFCPInterno;
			clone.vlrFCPInterno = vlrFCPInterno;
			return clone;
		}
	}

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
		double somaValorTotalTributos;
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

		/**
		 * Zeroes every accumulator and clears every flag so the same instance can total another
		 * note. A new field in TotaisItens must be reset here too.
		 */
		void reset() {
			somaValorTotalTributos = 0;
			servIssQn = 0;
			pesoLiquido = 0;
			pesoBruto = 0;
			juros = 0;
			descontosServ = 0;
			descontos = 0;
			servicos = 0;
			produtos = 0;
			totalINSSRetido = 0d;
			totalRepRedDesoneracaoDesc = 0d;
			totalRepRedDesoneracao = 0d;
			acumVlrDesoneracao = 0d;
			acumVlrST = 0d;
			acumBaseST = 0d;
			acumVlrIcms = 0d;
			acumBaseIcms = 0d;
			somaValorTotalImpTrib = 0;
			somaValorTotalMunTrib = 0;
			somaValorTotalEstTrib = 0;
			somaValorTotalFedImportadoTrib = 0;
			somaValorTotalFedNacionalTrib = 0;
			somaValorTotalNacTrib = 0;
			totalStFcpInternoAnterior = 0;
			totalStFcpInterno = 0;
			totalIcmsFcpInterno = 0;
			acumVlrIpi = 0;
			acumVlrIpiDevol = 0;
			temTGFIDI = false;
			temTGFIII = false;
			temServico = false;
			temDifal = false;
		}
	}

	/**
	 * Monta o elemento XML <code>ideDec</code> com os dados do emitente.
	 *
	 * @param codigo código da empresa emitente
	 * @return ideDec
	 * @throws Exception
	 */
	public Element gerarEmitenteDPEC(BigDecimal codigo) throws Exception {
		// This local empresaVO hides the field of the same name. buildDataHoraTimeZone reads the
		// field, not this lookup.
		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codigo);

		Element ideDec = new Element("ideDec");

		XMLUtils.addContentElement(ideDec, "cUF", empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ideDec, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFE"));
		XMLUtils.addContentElement(ideDec, "verProc", paramVersaoSistema);
		XMLUtils.addContentElement(ideDec, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(ideDec, "IE", NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		return ideDec;
	}

	/**
	 * Monta o nó <b>resNFe</b> da Nota em DPEC, ou o evento EPEC quando não for DPEC.
	 */
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC, Empresa empresa) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, null, null);
	}

	/**
	 * Monta o nó <b>resNFe</b> da Nota em DPEC, ou o evento EPEC quando não for DPEC.
	 *
	 * @param dhEmiss data/hora usada no evento EPEC; quando nula, usa a hora atual da UF da empresa
	 */
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC, Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, dhEmiss, modeloDocumento, null);
	}

	/**
	 * Monta o nó <b>resNFe</b> da Nota em DPEC, ou o evento EPEC quando não for DPEC.
	 *
	 * @param dhEmiss       data/hora usada no evento EPEC; quando nula, usa a hora atual da UF da empresa
	 * @param fusoEmissEpec fuso horário de dhEmiss
	 */
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC, Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec) throws Exception {
		// In the EPEC branches resNFe is replaced by the evento element, so elementoName only
		// shapes the DPEC output.
		Element resNFe = new Element(elementoName);

		if (ehDPEC) {
			XMLUtils.addContentElement(resNFe, "chNFe", chaveNFe.getChave());
		}

		// rsetTGFCAB is read here and inside gerarXmlEpec. The finally block closes it whatever
		// the outcome, so every read must happen inside this try.
		try {
			carregaNota(numeroUnico);
			// When the recipient is another company, its CNPJ and UF come from the Empresa entity
			// keyed by CODEMPNEGOC instead of the partner.
			if (destinatarioEhEmpresa()) {
				DynamicVO empresaNegociacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));
				if (ehDPEC) {
					XMLUtils.addContentElement(resNFe, "CNPJ", empresaNegociacaoVO.asString("CGC"));
					XMLUtils.addContentElement(resNFe, "UF", empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF"));
				} else {
					resNFe = gerarXmlEpec(numeroUnico, chaveNFe, empresa, empresaNegociacaoVO, dhEmiss, modeloDocumento, fusoEmissEpec);
				}
			} else {
				if (ehDPEC) {
					String tagCpfCnpj = "F".equals(parceiroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
					// For a partner that is not Brazilian, the CPF/CNPJ tag gets null instead of
					// the stored document.
					String cpfCnpf = ehParceiroBrasileiro(parceiroVO) ? parceiroVO.asString("CGC_CPF") : null;
					XMLUtils.addContentElement(resNFe, tagCpfCnpj, cpfCnpf);
					XMLUtils.addContentElement(resNFe, "UF",  parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
				} else {
					resNFe = gerarXmlEpec(numeroUnico, chaveNFe, empresa, null, dhEmiss, modeloDocumento, fusoEmissEpec);
				}
			}
			
			// The totals are written here only for DPEC. In the EPEC case gerarXmlEpec places them
			// itself.
			if (ehDPEC) {
				XMLUtils.addContentElement(resNFe, "vNF", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRNOTA")));
				XMLUtils.addContentElement(resNFe, "vICMS", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRICMS")));
				XMLUtils.addContentElement(resNFe, "vST", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRSUBST")));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFCAB);
		}

		return resNFe;
	}

	private Element gerarXmlEpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, Empresa empresa, DynamicVO empresaNegociacaoVO, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec) throws Exception {
		BigDecimal seqEvento = BigDecimal.ONE;
		// An NFC-e (model 65) from an SP company changes cOrgao, drops the recipient IE, moves vNF
		// and vICMS into detEvento and omits vST.
		boolean ehEpecNfceSP = modeloDocumento != null && modeloDocumento.codigo == 65 && "SP".equals(empresa.uf);

		Element eventoElem = new Element("evento");
		eventoElem.setAttribute("versao", "1.00");
		Element infEventoElem = new Element("infEvento");
		eventoElem.addContent(infEventoElem);

		String codEvento = "110140";

		StringBuilder idBuf = new StringBuilder();
		// The Id joins "ID", the event code, the access key and the sequence padded to two
		// positions. nSeqEvento below is a literal "1" and must stay in step with seqEvento.
		idBuf.append("ID").append(codEvento).append(chaveNFe.getChave()).append(StringUtils.stringZero(seqEvento, 2));
		infEventoElem.setAttribute("Id", idBuf.toString());

		if (ehEpecNfceSP) {
			XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
		} else {
			XMLUtils.addContentElement(infEventoElem, "cOrgao", "91");
		}

		XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
		XMLUtils.addContentElement(infEventoElem, "chNFe", chaveNFe.getChave());

		// Usa a data de emissão informada; sem ela, a hora atual na UF da empresa
		Timestamp dhEvento = dhEmiss != null ? dhEmiss : new Timestamp(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
		// fusoEmissEpec is used only together with dhEmiss. Without dhEmiss the time and the
		// offset both come from the company UF, so the two always match.
		String fusoEvento = dhEmiss != null && fusoEmissEpec != null ? fusoEmissEpec : NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);

		SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The same text fills both dhEvento and dhEmi.
		String data = new StringBuilder(formatDhEventoFormat.format(dhEvento)).append(fusoEvento).toString();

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
		// An absent or empty version parameter falls back to "1.0".
		if (versionId == null) { versionId = "1.0"; }

		versionId = ComercialNFEUtils.modificaStrVersao(versionId);
		XMLUtils.addContentElement(detEventoElem, "verAplic", versionId);
		XMLUtils.addContentElement(detEventoElem, "dhEmi", data);
		// tpNF is 0 only when ATUALLIVFIS is "E". Any other value, including null, gives 1.
		XMLUtils.addContentElement(detEventoElem, "tpNF", "E".equals(tipoOperacaoVO.asString("ATUALLIVFIS")) ? "0" : "1");

		// IE is taken from the note header's company, not from the empresa argument.
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
		DynamicVO empresaVO = (DynamicVO) cabVO.getProperty("Empresa");
		XMLUtils.addContentElement(detEventoElem, "IE", empresaVO.asString("INSCESTAD"));

		Element det = new Element("dest");
		if (empresaNegociacaoVO != null) {
			XMLUtils.addContentElement(det, "UF", empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF"));
			// In homologação a fixed CNPJ replaces the real one.
			if (homologacao) {
				XMLUtils.addContentElement(det, "CNPJ", "99999999000191");
			} else {
				XMLUtils.addContentElement(det, "CNPJ", empresaNegociacaoVO.asString("CGC"));
			}
			if (!ehEpecNfceSP && StringUtils.getEmptyAsNull(empresaNegociacaoVO.asString("INSCESTAD")) != null) {
				XMLUtils.addContentElement(det, "IE", empresaNegociacaoVO.asString("INSCESTAD"));
			}
		} else {
			XMLUtils.addContentElement(det, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

			// The default NFC-e partner has no document of its own. The buyer data must supply
			// both the tag and the number, or the event is refused with an exception. The
			// homologação substitution does not apply on this path.
			if (ehParceiroPadraoNFCe()) {
				DadosAdquirenteNFCe adquirente = getDadosAdquirenteNFCe();
				if (adquirente == null || StringUtils.isEmpty(adquirente.tagCgc) || StringUtils.isEmpty(adquirente.cpfCnpj)) {
					throw new Exception("O CPF/CNPJ Adquirente não foi informado.");
				}
				XMLUtils.addContentElement(det, adquirente.tagCgc, adquirente.cpfCnpj);
			} else {
				String tagCpfCnpj = "F".equals(parceiroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";

				// In homologação the tag is always CNPJ, even for a partner of type F.
				if (homologacao) {
					XMLUtils.addContentElement(det, "CNPJ", "99999999000191");
				} else {
					String cpfCnpf = ehParceiroBrasileiro(parceiroVO) ? parceiroVO.asString("CGC_CPF") : null;
					XMLUtils.addContentElement(det, tagCpfCnpj, cpfCnpf);
				}
			}

			if (!ehEpecNfceSP) {
				String inscricaoEst = StringUtils.getEmptyAsNull(parceiroVO.asString("IDENTINSCESTAD"));
				// The IE is left out when it is empty or "ISENTO" in any letter case.
				if (inscricaoEst != null && !"ISENTO".equalsIgnoreCase(inscricaoEst)) {
					XMLUtils.addContentElement(det, "IE", inscricaoEst);
				}
			}
		}
		detEventoElem.addContent(det);

		// These reads need rsetTGFCAB still open; the caller closes it only after this method
		// returns.
		if (ehEpecNfceSP) {
			XMLUtils.addContentElement(detEventoElem, "vNF", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRNOTA")));
			XMLUtils.addContentElement(detEventoElem, "vICMS", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRICMS")));
		} else {
			XMLUtils.addContentElement(det, "vNF", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRNOTA")));
			XMLUtils.addContentElement(det, "vICMS", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRICMS")));
			XMLUtils.addContentElement(det, "vST", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRSUBST")));
		}

		infEventoElem.addContent(detEventoElem);

		return eventoElem;
	}

	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		return buildDataHoraTimeZone(dt, null);
	}

	/**
	 * Takes the date from dt and the time of day from hora, or from the current time in the
	 * company UF when hora is null. The UF offset is appended at the end.
	 */
	private String buildDataHoraTimeZone(Timestamp dt, Timestamp hora) throws Exception {
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");

		Timestamp hr = null;
		if (hora == null) {
			hr = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));
		} else {
			hr = NfeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
			// A hora usada nunca é anterior à hora atual na UF da empresa.
			Timestamp horaAtual = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));
			// The whole timestamps are compared, not just the time of day. A hora on an earlier
			// day is replaced by the current time, and that time of day is then set on dt's date.
			if (horaAtual.getTime() > hr.getTime()) {
				hr = horaAtual;
			}
		}

		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());

		Calendar calDt = new GregorianCalendar();
		// dt must not be null. Its time is cleared before the hour, minute and second from hr are
		// set; milliseconds stay at the cleared value.
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));

		return new StringBuilder(yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis()))).append(NfeTimeZone.getInstance().getTimeZoneByUf(uf)).toString();
	}

	/**
	 * From version 3, indIEDest is "9" for a final consumer or a foreign recipient. It is "2" when
	 * the IE is empty or contains "ISENTO" in any case, and "1" otherwise. Before version 3, IE is
	 * always written as given, even when empty.
	 */
	private void addIndicadorIEDestinatario(Element dest, boolean estrangeiro, String inscricaoEstadual) throws Exception
	{
		if (ehVersaoNFe3)
		{
			String indIEDest = "1";
	
			if ("1".equals(getIndConsumidorFinal()) || estrangeiro)
			{
				indIEDest = "9";	
			}
			else
			{
				if (StringUtils.isEmpty(inscricaoEstadual) || inscricaoEstadual.toUpperCase().indexOf("ISENTO") > -1)
					indIEDest = "2";
			}
	
			XMLUtils.addContentElement(dest, "indIEDest", indIEDest);
			if ("1".equals(indIEDest))
			{
				XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
			}
			else if (
					"9".equals(indIEDest) 
					&& StringUtils.isNotEmpty(inscricaoEstadual) 
					&& inscricaoEstadual.toUpperCase().indexOf("ISENTO") == -1 
					&& !estrangeiro
					&& !ehNFCe)
			{
				XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);	
			}
		}
		else
		{
			XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
		}
	}

	/**
	 * Only the first digit of the CFOP matters: 5102 gives "1", 6102 gives "2" and 7101 gives "3".
	 * Values outside these ranges, such as 4000 or 0, give null.
	 */
	private String getIndicadorDestinoOperacao(int cfop) throws Exception
	{
		// 1 = Operacao interna
		// 2 = Operacao interestadual
		// 3 = Operacao com exterior

		if ( (cfop >= 1000 && cfop <= 1999) || (cfop >= 5000 && cfop <= 5999) )
		{
			return "1";
		}

		if ( (cfop >= 2000 && cfop <= 2999) || (cfop >= 6000 && cfop <= 6999) )
		{
			return "2";
		}

		if ( (cfop >= 3000 && cfop <= 3999) || (cfop >= 7000 && cfop <= 7999) )
		{
			return "3";
		}

		return null;
	}

	/**
	 * Entries that are not numbers are silently skipped: "101, x,102" gives [101, 102], and an
	 * empty parameter gives an empty list.
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception
	{
		List<BigDecimal> result = new ArrayList<>();

		String[] nats = paramNATTITNAONOT.split(",");
		for (String nat : nats)
		{
			try
			{
				result.add(new BigDecimal(nat.trim()));
			}
			catch (Exception e)
			{
			}
		}

		return result;
	}

	/**
	 * Returns "" before version 3. NFC-e is always a final consumer, and otherwise ICMS class "C"
	 * decides.
	 */
	private String getIndConsumidorFinal() throws Exception
	{
		String result = "";
		
		if (ehVersaoNFe3)
		{
			result = ehNFCe || "C".equals(ImpostosHelpper.getClassifICMSEmp(empresaVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO)) ? "1" : "0";
		}
		
		return result;
	}

	/**
	 * At most 10 autXML entries are written, the accountant included. A document equal to the
	 * recipient's is never repeated.
	 */
	private void addAutXML(Element infNfe) throws Exception
	{
		int contador = 0;
		String CnpjDestinatario = StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).trim();
		Element autXML = null;
		String tagCpfCnpj = "CPF";
		String valCpfCnpj = "";

		//CONTADOR
		if (empresaVO.asBoolean("EmpresaFinanceiro.ENVRESPCONTNFE"))
		{
			if (empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODPARCCTB").doubleValue() != 0 && 
					StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF")))
			{
				valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF");
				// Any person type other than "F", including none, is sent as CNPJ. CPFCONTADOR
				// always goes out as CPF.
				if(!"F".equals(empresaVO.asString("EmpresaFinanceiro.Parceiro.TIPPESSOA")))
				{
					tagCpfCnpj = "CNPJ";
				}
			}
			else if (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR")))
			{
				valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR");
			}
			
			if (valCpfCnpj != null && !valCpfCnpj.isEmpty() && !CnpjDestinatario.equals(valCpfCnpj)){
				autXML = new Element("autXML");
				XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
				infNfe.addContent(autXML);
				contador++;
			}
		}

		//AUTORIZADOS
		try
		{
			JapeWrapper autorizadosDAO = JapeFactory.dao("AutorizacaoXmlNFe");
			JapeWrapper parceirosDAO = JapeFactory.dao("Parceiro");
			Collection<DynamicVO> autorizadosVOs = autorizadosDAO.find("NUNOTA = " + rsetTGFCAB.getBigDecimal("NUNOTA"));

			for (DynamicVO autorizacaoVO : autorizadosVOs)
			{
				// Checked before adding, so the tenth entry is the last one written.
				if (contador >= 10) {
					return;
				}
				// The recipient partner is skipped even when listed as authorized.
				if(parceiroVO.asBigDecimal("CODPARC").compareTo(autorizacaoVO.asBigDecimal("CODPARC")) != 0){
					DynamicVO parceiroAutorizadoVO = parceirosDAO.findOne("CODPARC = " + autorizacaoVO.asBigDecimal("CODPARC"));
					valCpfCnpj = parceiroAutorizadoVO.asString("CGC_CPF");
					tagCpfCnpj = "F".equals(parceiroAutorizadoVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";

					if (valCpfCnpj != null && !valCpfCnpj.isEmpty() && !CnpjDestinatario.equals(valCpfCnpj)){
						autXML = new Element("autXML");
						XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
						infNfe.addContent(autXML);
						contador++;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String resolveInscricaoEstadual(boolean fisica) throws Exception
	{
		String inscricaoEstadual = null;

		if (paramTOPNFEINTEGR.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER")))
		{
			inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
		}
		else
		{
			String classifIcms = NFeUtils.getClassificacaoICMS(parceiroVO.asString("CLASSIFICMS"), tipoOperacaoVO.asString("CLASSIFICMS"));
			if ((fisica) && ("C-I-X".indexOf(classifIcms) > -1))
			{
				inscricaoEstadual = "";
			}
			else
			{
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
			}
		}

		return inscricaoEstadual;
	}

	/**
	 * Applies only to sales ("V"). "N" on the operation type disables it, and "P" defers to the
	 * partner: its own flag "S" or ICMS class C, P or X. Any other value requires "S".
	 */
	private boolean temLeiTrasparencia() throws Exception
	{
		boolean result = false;
		String tipoAplicLeiTranspNaTop = tipoOperacaoVO.asString("APLICLEITRANSP");
		if (("V".equals(rsetTGFCAB.getString("TIPMOV"))) && (!"N".equals(tipoAplicLeiTranspNaTop)))
		{
			if ("P".equals(tipoAplicLeiTranspNaTop))
			{
				result = ("S".equals(parceiroVO.asString("APLICLEITRANSP"))) || ("C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS")) > -1);
			}
			else
			{
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}

		return result;
	}

	private void addCargaMediaTributaria(Element imposto, DynamicVO produtoVO) throws Exception
	{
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

		// Averages come from the product's own rates only when the per-item total from the source
		// is not used and the transparency rule applies. Otherwise the precomputed item total is
		// used, and only when incluirElemVlrTotalTributos is set.
		if ((!isIncluirElemVlrTotalTributosFonte) && (temLeiTrasparencia()))
		{
			grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");

			// Busca informacoes de aliquotas media de tributos do produto
			try
			{
				// A missing row leaves the VO null, and the lookup falls through to the next
				// source.
				empProdImpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
						new Object[]
						{ empresaVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD") });
			}
			catch (FinderException e)
			{
			}

			// Busca informacoes de aliquotas media de tributos do grupo de produto
			try
			{
				grupoProdIcmsEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa",
						new Object[]
						{ empresaVO.asBigDecimal("CODEMP"), grupoProdVO.asBigDecimal("CODGRUPOPROD") });
			}
			catch (FinderException e)
			{
			}

			// An empty origin counts as national, as do the single-digit origins listed in the
			// string.
			produtoOrigemNacional = (StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD")) == null)
					|| ("0-3-4-5-8".indexOf(produtoVO.asString("ORIGPROD")) > -1);

			if (produtoOrigemNacional)
			{
				// Lookup order is company-product, then product, then company-product-group, then
				// product group. The company-product row is skipped when USOPROD is "S".
				if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null) && (empProdImpVO.asDouble("PERCCMTNAC") > 0))
				{
					percValorNacTrib = empProdImpVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}
				else if (produtoVO.asDouble("PERCCMTNAC") > 0)
				{
					percValorNacTrib = produtoVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}
				else if ((grupoProdIcmsEmpVO != null) && (grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0))
				{
					percValorNacTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}
				else if (grupoProdVO.asDouble("PERCCMTNAC") > 0)
				{
					percValorNacTrib = grupoProdVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}

				// With no aggregate national rate found anywhere, the separate federal, state and
				// municipal rates are tried instead.
				if (percValorNacTrib == 0)
					calcularSeparado = true;
			}
			else
			{
				if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null) && (empProdImpVO.asDouble("PERCCMTIMP") > 0))
				{
					percValorImpTrib = empProdImpVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}
				else if (produtoVO.asDouble("PERCCMTIMP") > 0)
				{
					percValorImpTrib = produtoVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}
				else if ((grupoProdIcmsEmpVO != null) && (grupoProdIcmsEmpVO.asDouble("PERCCMTIMP") > 0))
				{
					percValorImpTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}
				else if (grupoProdVO.asDouble("PERCCMTIMP") > 0)
				{
					percValorImpTrib = grupoProdVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}

				if (percValorImpTrib == 0)
					calcularSeparado = true;
			}

			// Same source order as above. The company-product source carries no municipal rate, so
			// it is picked only when its federal or state rate is positive.
			if (calcularSeparado)
			{
				if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null)
						&& ((empProdImpVO.asDouble("PERCCMTFED") > 0) || (empProdImpVO.asDouble("PERCCMTEST") > 0)))
				{
					percValorFedTrib = empProdImpVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);

					percValorEstTrib = empProdImpVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
				}
				else if ((produtoVO.asDouble("PERCCMTFED") > 0) || (produtoVO.asDouble("PERCCMTEST") > 0) || (produtoVO.asDouble("PERCCMTMUN") > 0))
				{
					percValorFedTrib = produtoVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);

					percValorEstTrib = produtoVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);

					percValorMunTrib = produtoVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				}
				else if ((grupoProdIcmsEmpVO != null)
						&& ((grupoProdIcmsEmpVO.asDouble("PERCCMTFED") > 0) || (grupoProdIcmsEmpVO.asDouble("PERCCMTEST") > 0)
								|| (grupoProdIcmsEmpVO.asDouble("PERCCMTMUN") > 0)))
				{
					percValorFedTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);

					percValorEstTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);

					percValorMunTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				}
				else if ((grupoProdVO.asDouble("PERCCMTFED") > 0) || (grupoProdVO.asDouble("PERCCMTEST") > 0) || (grupoProdVO.asDouble("PERCCMTMUN") > 0))
				{
					percValorFedTrib = grupoProdVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);

					percValorEstTrib = grupoProdVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);

					percValorMunTrib = grupoProdVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				}

			}

			if ((valorTotalNacTrib > 0) || (valorTotalFedTrib > 0) || (valorTotalEstTrib > 0) || (valorTotalMunTrib > 0) || (valorTotalImpTrib > 0))
			{
				Element vTotTribElem = new Element("vTotTrib");

				if (valorTotalNacTrib > 0)
				{
					totaisItem.valorTotalNacTrib = BigDecimalUtil.getRoundedDouble(valorTotalNacTrib, 2);
					totaisItem.percValorNacTrib = percValorNacTrib;
					vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalNacTrib));
					totaisItens.somaValorTotalNacTrib += totaisItem.valorTotalNacTrib;
					totaisItens.somaValorTotalTributos += totaisItem.valorTotalNacTrib;
				}
				else if (valorTotalImpTrib > 0)
				{
					totaisItem.valorTotalImpTrib = BigDecimalUtil.getRoundedDouble(valorTotalImpTrib, 2);
					totaisItem.percValorImpTrib = percValorImpTrib;
					vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalImpTrib));
					totaisItens.somaValorTotalImpTrib += totaisItem.valorTotalImpTrib;
					totaisItens.somaValorTotalTributos += totaisItem.valorTotalImpTrib;
				}
				else
				{
					if (produtoOrigemNacional)
					{
						totaisItem.valorTotalFedNacionalTrib = BigDecimalUtil.getRoundedDouble(valorTotalFedTrib, 2);
						totaisItem.percValorFedNacionalTrib = percValorFedTrib;
						totaisItens.somaValorTotalFedNacionalTrib += totaisItem.valorTotalFedNacionalTrib;
					}
					else
					{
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

					// Both federal fields are summed, but this call writes only one of them, so
					// totaisItem must start each item with the other at zero. Example: fed 1.23 +
					// est 2.34 + mun 0.50 gives vTotTrib "4.07".
					double somaCargasMedias = totaisItem.valorTotalFedNacionalTrib + totaisItem.valorTotalFedImportadoTrib + totaisItem.valorTotalEstTrib
							+ totaisItem.valorTotalMunTrib;
					vTotTribElem.setText(dfValor2_en.format(somaCargasMedias));
					totaisItens.somaValorTotalTributos += somaCargasMedias;
				}

				// Index 0 makes vTotTrib the first child of imposto.
				imposto.addContent(0, vTotTribElem);
			}
			// Set whenever the transparency branch runs, even when every rate was zero and no
			// vTotTrib was added.
			this.isIncluirElemvTotTribCalculado = true;
		}
		else if (incluirElemVlrTotalTributos && (totaisItem.valorTotalTributos > 0))
		{
			Element vTotTribElem = new Element("vTotTrib");
			vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalTributos));
			totaisItens.somaValorTotalTributos += totaisItem.valorTotalTributos;
			imposto.addContent(0, vTotTribElem);
		}
	}

	/**
	 * Reads totaisItem as filled by addCargaMediaTributaria, so it must run after it for the same
	 * item. Example: R$12.50 at 31.45% gives "Val. aprox. tributos: R$12.50 (31.45% Nac) " with a
	 * trailing space. All zero gives "".
	 */
	private String montaTextoCargaMediaItem() throws Exception
	{

		StringBuffer buf = new StringBuffer();

		if (totaisItem.valorTotalNacTrib > 0)
		{
			// O valor em tributos e em R$
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorNacTrib) + "% Nac) ");
		}
		else if (totaisItem.valorTotalImpTrib > 0)
		{
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorImpTrib) + "% Imp) ");
		}
		else
		{
			if (totaisItem.valorTotalFedNacionalTrib > 0)
			{
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedNacionalTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedNacionalTrib) + "% Fed Nac) ");
			}

			if (totaisItem.valorTotalFedImportadoTrib > 0)
			{
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedImportadoTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedImportadoTrib) + "% Fed Imp) ");
			}

			if (totaisItem.valorTotalEstTrib > 0)
			{
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalEstTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorEstTrib) + "% Est) ");
			}

			if (totaisItem.valorTotalMunTrib > 0)
			{
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalMunTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorMunTrib) + "% Mun) ");
			}
		}

		if (buf.length() > 0)
			return "Val. aprox. tributos: " + buf.toString();
		else
			return "";
	}

	private String montaTextoCargaMediaTotalNota() throws Exception {
		ResultSet rset = null;
		BigDecimal vlrProdutos = BigDecimal.ZERO;
		try {
			queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rset = queTotIte.executeQuery();
			if (rset.next()) {
				//para obter o percentual sobre o total dos produtos obtemos o total de produtos considerando o vlrtotal - vlrdesconto
				vlrProdutos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALITE")).subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC")));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		// When the items query returns no row, or items minus discounts is exactly zero, the note
		// total VLRNOTA becomes the base for every percentage below. For example, TOTALITE 1000.00
		// and TOTALDESC 100.00 give a base of 900.00.
		double total = vlrProdutos.compareTo(BigDecimal.ZERO) == 0 ? rsetTGFCAB.getDouble("VLRNOTA") : vlrProdutos.doubleValue();
		StringBuffer buf = new StringBuffer();
		double percValorTrib;

		if (totaisItens.somaValorTotalNacTrib > 0) {
			// Each tax bucket is shown as its share of the base. With a base of 900.00 and 180.00
			// of national tax, this prints "R$180.00 (20.00% Nac) ".
			percValorTrib = (totaisItens.somaValorTotalNacTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Nac) ");
		}

		if (totaisItens.somaValorTotalFedNacionalTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalFedNacionalTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedNacionalTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Nac) ");
		}

		if (totaisItens.somaValorTotalFedImportadoTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalFedImportadoTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedImportadoTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Imp) ");
		}

		if (totaisItens.somaValorTotalEstTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalEstTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalEstTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Est) ");
		}

		if (totaisItens.somaValorTotalMunTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalMunTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalMunTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Mun) ");
		}

		if (totaisItens.somaValorTotalImpTrib > 0) {
			percValorTrib = (totaisItens.somaValorTotalImpTrib / total) * 100;
			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Imp) ");
		}

		// Buckets that are zero or negative are left out. If none is positive, the result is an
		// empty string with no heading and no source text.
		if (buf.length() > 0) {
			return "Total aproximado de tributos da nota: " + buf.toString() + "Fonte tributária: " + this.incluirElemVlrTotalTributosFonte;
		} else {
			return "";
		}
	}

	private String montaTextoInfAdicionaisDifal() throws Exception {
		StringBuffer stb = new StringBuffer();
		stb.append("Valores totais do ICMS Interestadual: DIFAL da UF Destino R$");
		// These amounts use dfValor2_pt, not the dfValor2_en pattern used for the XML value
		// fields. Both patterns keep two decimals.
		stb.append(dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSDIFALDEST")));
		stb.append(" + FCP R$");
		stb.append(dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSFCP")));
		stb.append("; DIFAL da UF Origem R$");
		stb.append(dfValor2_pt.format(rsetTGFCAB.getDouble("VLRICMSDIFALREM")));
		stb.append(".");
		return stb.toString();
	}

	private String montaTextoContatoEntrega() throws Exception {
		DynamicVO contatoEntregaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contato", new Object[]{rsetTGFCAB.getInt("CODPARC"), rsetTGFCAB.getInt("CODCONTATOENTREGA")});
		StringBuffer stb = new StringBuffer();
		stb.append("DADOS ENTREGA - ");
		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("NOMECONTATO"))) {
			stb.append(" ");
			stb.append("Nome: ");
			stb.append(NFeUtils.removeCaracteresEspeciais(contatoEntregaVO.asString("NOMECONTATO")));
		}
		String campoCNPJ = contatoEntregaVO.asString("CNPJ");
		String campoCPF = contatoEntregaVO.asString("CPF");
		if (StringUtils.isNotEmpty(campoCNPJ)) {
			stb.append(" ");
			// The label depends only on length: more than 11 characters prints "CNPJ", otherwise
			// "CPF". The CNPJ field wins whenever both fields are filled.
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
		// This label is always written, even when every address part after it is empty.
		stb.append(" Endereço:");
		if (StringUtils.isNotEmpty(contatoEntregaVO.asString("Endereco.NOMEEND"))) {
			stb.append(" ");
			// The street type is written only together with a non-empty street name.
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
			// The state is appended only after a non-empty city name.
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
		// SEQUENCIAFISCAL is written only for a real generation, once numbering has started, and
		// never when products are grouped. The row is found by the NUNOTA and SEQUENCIA of the
		// item passed in.
		if (!geracaoApenasXmlConferencia && numeroItem > 0 && !agruparProdutosNfe) {
			PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{iteAgrupado.getBigDecimal("NUNOTA"), iteAgrupado.getBigDecimal("SEQUENCIA")});
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("SEQUENCIAFISCAL", BigDecimal.valueOf(numeroItem));
			// The changed value object is set back on the entity so the new sequence is applied to
			// it.
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	/**
	 * Each setter keeps the current item's value and adds it to the running total.
	 * clearImpostosPorItem resets only the per-item values, so totals keep growing across items.
	 */
	private class ImpostosRetidos {
		private double totIss;
		private double totPis;
		private double totCofins;
		private double totIrf;
		private double totCsll;
		private double totBaseIrf;
		private double totInss;
		private double totBaseInss;

		private double vIssSeq;
		private double vPisSeq;
		private double vCofinsSeq;
		private double vIrfSeq;
		private double vCsllSeq;
		private double vBaseIrfSeq;
		private double vInssSeq;
		private double vBaseInssSeq;

		public void setvIssItemAndAddTot(double vIssSeq) {
			this.vIssSeq = vIssSeq;
			this.totIss += vIssSeq;
		}

		public void setvPisItemAndAddTot(double vPisSeq) {
			this.vPisSeq = vPisSeq;
			this.totPis += vPisSeq;
		}

		public void setvCofinsItemAndAddTot(double vCofinsSeq) {
			this.vCofinsSeq = vCofinsSeq;
			this.totCofins += vCofinsSeq;
		}

		public void setvIrfItemAndAddTot(double vIrfSeq) {
			this.vIrfSeq = vIrfSeq;
			this.totIrf += vIrfSeq;
		}

		public void setvCsllItemAndAddTot(double vCsllSeq) {
			this.vCsllSeq = vCsllSeq;
			this.totCsll += vCsllSeq;
		}

		public void setvBaseIrfItemAndAddTot(double vBaseIrfSeq) {
			this.vBaseIrfSeq = vBaseIrfSeq;
			this.totBaseIrf += vBaseIrfSeq;
		}

		public void setvInssItemAndAddTot(double vInssSeq) {
			this.vInssSeq = vInssSeq;
			this.totInss += vInssSeq;
		}

		public void setvBaseInssItemAndAddTot(double vBaseInssSeq) {
			this.vBaseInssSeq = vBaseInssSeq;
			this.totBaseInss += vBaseInssSeq;
		}

		public double getTotalImpostos() {
			// The IRF and INSS base fields are not part of this sum.
			return this.totPis + this.totCofins + this.totIrf + this.totCsll + this.totIss + this.totInss;
		}

		public boolean isImposto() {
			// This is true only when the summed retained taxes are positive. Values that cancel
			// each other out count as no tax.
			if (this.getTotalImpostos() > 0) {
				return true;
			}

			return false;
		}

		public void clearImpostosPorItem() {
			this.vIssSeq = 0;
			this.vPisSeq = 0;
			this.vCofinsSeq = 0;
			this.vIrfSeq = 0;
			this.vCsllSeq = 0;
			this.vBaseIrfSeq = 0;
			this.vInssSeq = 0;
			this.vBaseInssSeq = 0;
		}
	}

	private void addInformacoesControleST(Element prod) throws Exception {
		if (!BigDecimalUtil.isEmpty(iteAgrupada.getBigDecimal("CODESPECST"))) {
			// CEST is zero-padded to 7 characters.
			XMLUtils.addContentElement(prod, "CEST", StringUtils.stringZero(iteAgrupada.getBigDecimal("CODESPECST").toString(), 7));
			// indEscala is written only for "N" or "S". Any other value leaves out both indEscala
			// and CNPJFab.
			if (Arrays.asList("N", "S").contains(iteAgrupada.getString("INDESCALA"))) {
				XMLUtils.addContentElement(prod, "indEscala", iteAgrupada.getString("INDESCALA"));
				// With "N" the manufacturer CNPJ is always written, padded to 14. With "S" it is
				// written only when one is filled in.
				if ("N".equals(iteAgrupada.getString("INDESCALA")) || StringUtils.isNotEmpty(iteAgrupada.getString("CNPJFABRICANTE"))) {
					XMLUtils.addContentElement(prod, "CNPJFab", StringUtils.stringZero(iteAgrupada.getString("CNPJFABRICANTE"), 14));
				}
			}
		}
	}

	private Element gerarInformacoesRastreamento() throws Exception {
		// This returns null for NFC-e or when the product has no tracking for the company. Callers
		// must skip a null element.
		if (!ehNFCe && ComercialUtils.isRastreamento(produtoVO, empresaVO.asBigDecimal("CODEMP"))) {
			Element rastroEl = new Element("rastro");
			addInformacoesLoteDtFabDtVal(rastroEl);
			if (StringUtils.isNotEmpty(iteAgrupada.getString("CODAGREGACAO"))) {
				XMLUtils.addContentElement(rastroEl, "cAgreg", ComercialNFEUtils.trocaCaracterPorEspaco(iteAgrupada.getString("CODAGREGACAO")));
			}

			return rastroEl;
		}

		return null;
	}

	private void addInformacoesLoteDtFabDtVal(Element grupoMedEl)  throws Exception {
		XMLUtils.addContentElement(grupoMedEl, "nLote", ComercialNFEUtils.trocaCaracterPorEspaco(iteAgrupada.getString("CONTROLE")));
		// The lot quantity is the item's negotiated quantity, rounded to 3 decimals.
		XMLUtils.addContentElement(grupoMedEl, "qLote", BigDecimalUtil.getRounded(iteAgrupada.getBigDecimal("QTDNEG"), 3));
		Timestamp datFab = getDataFabricacao();
		// Each date is validated before it is formatted, so formatting only sees dates that passed
		// validaData.
		validaData(datFab, "data de fabricação");
		XMLUtils.addContentElement(grupoMedEl, "dFab", yyyyMMddHifenFormat.format(datFab));
		Timestamp datVal = getDataValidade();
		validaData(datVal, "data de validade");
		XMLUtils.addContentElement(grupoMedEl, "dVal", yyyyMMddHifenFormat.format(datVal));
	}

	private void addInformacoesPagamento(Element grupoPagamentoEl, DadosPagamentoNFCe dadosPagamentoNFCe) throws Exception {
		XMLUtils.addContentElement(grupoPagamentoEl, "tPag", dadosPagamentoNFCe.tipoPagto);
		XMLUtils.addContentElement(grupoPagamentoEl, "vPag", dfValor2_en.format(dadosPagamentoNFCe.vlrDesdob));
		if (dadosPagamentoNFCe.ehPagamentoCartao) {
			Element card = new Element("card");
			XMLUtils.addContentElement(card, "tpIntegra", dadosPagamentoNFCe.tipoIntegracao);
			// The acquirer CNPJ, card brand and authorization code go inside card only when
			// tpIntegra is "1".
			if ("1".equals(dadosPagamentoNFCe.tipoIntegracao)) {
				XMLUtils.addContentElement(card, "CNPJ", dadosPagamentoNFCe.cnpj);
				XMLUtils.addContentElement(card, "tBand", dadosPagamentoNFCe.indiceBandeiraCartao);
				XMLUtils.addContentElement(card, "cAut", dadosPagamentoNFCe.numeroAutorizacaoCartao);
			}

			grupoPagamentoEl.addContent(card);
		}
	}

	private void addValoresIcmsFcpInterno( Element icms, ImpostoItem impostoItem, int cst) throws Exception {
		// FCP fields appear only from version 600 with a positive percentage. The running total
		// grows on each call, so this must run once per item.
		if (versaoNFe >= 600 && impostoItem.percFCPInterno > 0) {
			// O campo "vBCFCP" não é enviado quando cst = 0
			if (cst != 0) {
				XMLUtils.addContentElement(icms, "vBCFCP", dfValor2_en.format(impostoItem.baseFCPInterno));
			}

			XMLUtils.addContentElement(icms, "pFCP", dfValor4_en.format(impostoItem.percFCPInterno));
			XMLUtils.addContentElement(icms, "vFCP", dfValor2_en.format(impostoItem.vlrFCPInterno));
			totaisItens.totalIcmsFcpInterno += impostoItem.vlrFCPInterno;
		}
	}

	private void addValoresStFcpInterno(Element icms, ImpostoItem impostoItem) throws Exception {
		if (versaoNFe >= 600 && impostoItem.percFCPInterno > 0) {
			// Unlike the ICMS variant, the ST base is written for every CST.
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
			XMLUtils.addContentElement(icms, "vFCPSTRet", dfValor2_en.format(iteAgrupada.getDouble("VLRSTFCPINTANT")));

			// This total is built from the item's stored values, not from ImpostoItem.
			totaisItens.totalStFcpInternoAnterior += iteAgrupada.getDouble("VLRSTFCPINTANT");
		}
	}

	private String getCodigoVolumePorParceiro(String codigoVolume) throws Exception {
		String result = codigoVolume;

		ResultSet rsetCodigoVolume = null;

		// The key joins partner and volume code, for example partner 123 with "UN" gives "123-UN".
		String key = rsetTGFCAB.getBigDecimal("CODPARC") + "-" + codigoVolume;

		if (cacheVolumesPorParceiro.containsKey(key)) {
			result = cacheVolumesPorParceiro.get(key);
		} else {
			try {
				queTGFUNP.setNamedParameter("CODPARC", rsetTGFCAB.getBigDecimal("CODPARC"));
				queTGFUNP.setNamedParameter("CODVOL", codigoVolume);
				rsetCodigoVolume = queTGFUNP.executeQuery();
				// Only a non-empty partner code is cached. When none is found, the original code
				// is returned and the query runs again on the next lookup of the same key.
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
		double valorSTDoItemDaNota = impostoSt.valor;

		//A partir da versão 6.00, quando há FCP interno, esse valor de FCP
		//não deve constar no valor do ICMS ST do item
		if (impostoSt.percFCPInterno > 0 && impostoSt.vlrFCPInterno > 0 && versaoNFe >= 600) {
			// For example, an ST value of 100.00 with 2.00 of internal FCP is reported as 98.00.
			valorSTDoItemDaNota = impostoSt.valor - impostoSt.vlrFCPInterno;
		}

		return valorSTDoItemDaNota;
	}
}
