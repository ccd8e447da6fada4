package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComercialUtils {

	/**
	 * Movement type with code, description and resource ID. The two-argument constructor leaves
	 * resourceID null.
	 */
	public static class TipoMovimento
	{
		private String codigo;
		private String descricao;
		private String resourceID;
		
		public TipoMovimento(String codigo,String descricao)
		{
			this.codigo = codigo;
			this.descricao = descricao;
		}
		public TipoMovimento(String codigo,String descricao,String resourceID)
		{
			this(codigo,descricao);
			this.resourceID = resourceID;
		}
		public String getCodigo() {
			return codigo;
		}
		public String getDescricao() {
			return descricao;
		}
		public String getResourceID() {
			return resourceID;
		}
		public void setCodigo(String codigo) {
			this.codigo = codigo;
		}
		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}
		public void setResourceID(String resourceID) {
			this.resourceID = resourceID;
		}
		
	}
	
	/**
	 * All three maps are keyed by the same code stored in TipoMovimento.codigo.
	 */
	private static Map<String,TipoMovimento> tipsMov = new LinkedHashMap<String, TipoMovimento>();
	private static Map<String,TipoMovimento> tipsMovWeb = new LinkedHashMap<String, TipoMovimento>();
	private static Map<String,TipoMovimento> tipsMovCaixa = new LinkedHashMap<String, TipoMovimento>();
	
	/**
	 * Mapa utilizado para saber os campos que não devem ser copiados.
	 */
	private static Map<String,Object> camposNaoCopiados ;

	/**
	 * Mapa a ser utilizado para saber o tipo de movimento de origem de um determinado tipo
	 * de movimento de destino da operação como pedido, por exemplo, numa nota de venda
	 */
	private static final Map<String,String> tipMovOrigemPorTipMovDestino;

	private static final Map<String,Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFE;
	private static final Map<String,Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE;

	private static final String STP_PROC_PROV_FIN_BATCH = "STP_PROC_PROV_FIN_BATCH";
	private static final String STP_LIGA_PROV_FIN_BATCH = "STP_LIGA_PROV_FIN_BATCH";

	/**
	 * Constantes utilizadas para definir o valor a ser deduzido da basecalculada de impostos,
	 * entre parentesis está o campo da Top que configura a dedução.
	 */
	private static final String DEDUZ_CONFIGURADO_PELA_TOP = "T"; //Deduzido conforme indicado no IPI/IPI SERV 
	
	/**
	 * 
	 * Constantes utilizadas para definir o frete e valor dos servicos que serao considerados no ICMS do CT-e 
	 * e que impactam no ICMS NFE  
	 *
	 */
	private static final String DEDUZ_ICMS_BC_CTE     = "S"; //Sim
	/**
	 * "O" and "D" here mirror the ISS and PIS/COFINS constants below, where "O" also means NF-e
	 * only and "D" both documents.
	 */
	private static final String DEDUZ_ICMS_BC_NFE     = "O"; //(na) NF-e
	private static final String DEDUZ_ICMS_BC_CTE_NFE = "D"; //(no) CT-e e (na) NF-e

	/**
	 * Constantes utilizadas para definir o valor do FCP que deve ser deduzido da bc de NFE
	 */
	private static final String DEDUZ_FCP_CONFIGURADO_PELA_TOP = "T"; //Deduzido conforme indicado no IPI/IPI SERV 
	/**
	 * Unlike the ICMS and ISS constants, "S" here means NF-e, not the other document.
	 */
	private static final String DEDUZ_FCP_BC_NFE               = "S"; //Sim

	
	/**
	 * 
	 * Constantes utilizadas para definir o Iss que deve ser deduzido da base calculada de impostos
	 *
	 */
	private static final String DEDUZ_ISS_BC_NFSE                = "S"; //Sim
	private static final String DEDUZ_ISS_BC_NFE                 = "O"; //(na) NF-e
	private static final String DEDUZ_ISS_BC_NFSE_NFE            = "D"; //(no) NFS-e e (na) NF-e

	/**
	 * Constantes utilizadas para definir o PIS e COFINS que deve ser deduzido da base calculada de impostos
	 *
	 */
	private static final String DEDUZ_PIS_COFINS_BC_CTE          = "S"; //(no) CT-e 
	private static final String DEDUZ_PIS_COFINS_BC_CTE_NFE      = "D"; //(no) CT-e e (na) NF-e
	private static final String DEDUZ_PIS_COFINS_BC_NFE          = "O"; //(na) NF-e

	/******************* [Modalidade do Transporte] *********************/
	private static final int TRANSPORTE_VALORES = 7;	
	/**
	 * Modal codes are compared as strings against TIPMODALCTE, not as numbers.
	 */
	private static final String RODOVIARIO = "1";
	private static final String AEREO = "2";

	/******************* [CT-e Outros Serviços] *********************/
	private static final int    CTE_OS             = 67;
	
	/******************* [Responsabilidade do Seguro] *********************/
	private static final String EMITENTE_CTE = "4";
	/**
	 * Insurance responsibility codes are strings, compared like the modal codes.
	 */
	private static final String TOMADOR_SERVICO = "5";

	private static final int SEPARACAO_POR_USO_PROD = 0;
	
	private static final int SEPARACAO_POR_CRITERIO_DE_ITENS = 1;

	/******************* [Tipo de serviço de transporte] *********************/
	private static final int TRANSPORTE_PESSOAS = 6;

	public static final Map<String,String> mapStatusNFSe;

	private static DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

	public static Map<BigDecimal,String> campoCustoGerenteOnLine;
	public static Map<String,String> campoCustoTipoNegociacao;
	private static Map<BigDecimal,String> campoDtAtCusto;

	private static MathContext mathCtx;

	static {
		// LinkedHashMap keeps insertion order, so iterating tipsMov lists the types in exactly
		// this order. "A" and "H" share one description but open different resources, and G, I, B
		// and R have no resource ID.
		tipsMov.put("E", new TipoMovimento("E",I18nServerSideBundle.getString("devolucaoCompra",ComercialUtils.class),			"br.com.meldaria.com.caf.Devolucoes"));
		tipsMov.put("L", new TipoMovimento("L",I18nServerSideBundle.getString("devolucaoReq",ComercialUtils.class),				"br.com.meldaria.com.cai.DevolucaoRequisicao"));
		tipsMov.put("D", new TipoMovimento("D",I18nServerSideBundle.getString("devolucaoVenda",ComercialUtils.class),				"br.com.meldaria.com.cac.Devolucoes"));
		tipsMov.put("C", new TipoMovimento("C",I18nServerSideBundle.getString("notaCompra",ComercialUtils.class),					"br.com.meldaria.com.caf.Notas"));
		tipsMov.put("V", new TipoMovimento("V",I18nServerSideBundle.getString("notaVenda",ComercialUtils.class),					"br.com.meldaria.com.cac.Notas"));
		tipsMov.put("O", new TipoMovimento("O",I18nServerSideBundle.getString("pedidoCompra",ComercialUtils.class),				"br.com.meldaria.com.caf.Pedidos"));
		tipsMov.put("J", new TipoMovimento("J",I18nServerSideBundle.getString("pedidoReq",ComercialUtils.class),				"br.com.meldaria.com.cai.PedidosRequisicao"));
		tipsMov.put("P", new TipoMovimento("P",I18nServerSideBundle.getString("pedidoVenda",ComercialUtils.class),				"br.com.meldaria.com.cac.Pedidos"));
		tipsMov.put("Q", new TipoMovimento("Q",I18nServerSideBundle.getString("requisicao",ComercialUtils.class),				"br.com.meldaria.com.cai.Requisicao"));
		tipsMov.put("T", new TipoMovimento("T",I18nServerSideBundle.getString("transferencia",ComercialUtils.class),				"br.com.meldaria.com.cai.Transferencia"));
		tipsMov.put("G", new TipoMovimento("G",I18nServerSideBundle.getString("pagamento",ComercialUtils.class),					null));
		tipsMov.put("I", new TipoMovimento("I",I18nServerSideBundle.getString("financeiro",ComercialUtils.class),				null));
		tipsMov.put("B", new TipoMovimento("B",I18nServerSideBundle.getString("movBancario",ComercialUtils.class),				null));
		tipsMov.put("F", new TipoMovimento("F",I18nServerSideBundle.getString("producao",ComercialUtils.class),					"br.com.meldaria.prod.cac.NotaDeProducao"));
		tipsMov.put("R", new TipoMovimento("R",I18nServerSideBundle.getString("recebimento",ComercialUtils.class),				null));
		tipsMov.put("A", new TipoMovimento("A",I18nServerSideBundle.getString("conhecimentoTransporte",ComercialUtils.class),	"br.com.meldaria.com.cac.ConhecimentoTransporte"));
		tipsMov.put("H", new TipoMovimento("H",I18nServerSideBundle.getString("conhecimentoTransporte",ComercialUtils.class),	"br.com.meldaria.com.caf.ConhecimentoTransporte"));
		
		// Caa
		tipsMov.put("N",new TipoMovimento("N", I18nServerSideBundle.getString("entradas",ComercialUtils.class),					"br.com.meldaria.caa.entradas"));
		tipsMov.put("8",new TipoMovimento("8", I18nServerSideBundle.getString("pedidoArmazenagem",ComercialUtils.class),			"br.com.meldaria.caa.pedido"));
		tipsMov.put("1",new TipoMovimento("1", I18nServerSideBundle.getString("nfDeposito",ComercialUtils.class),				"br.com.meldaria.caa.nfedeposito"));
		tipsMov.put("2",new TipoMovimento("2", I18nServerSideBundle.getString("pedidoDevolucao",ComercialUtils.class),			"br.com.meldaria.caa.peddev"));
		tipsMov.put("3",new TipoMovimento("3", I18nServerSideBundle.getString("saidas",ComercialUtils.class),					"br.com.meldaria.caa.saidas"));
		tipsMov.put("4",new TipoMovimento("4", I18nServerSideBundle.getString("faturamento",ComercialUtils.class),				"br.com.meldaria.caa.faturamento"));

		// Web and cash variants reuse the codes of tipsMov but point to their own resources. Both
		// cash entries open the same resource.
		tipsMovWeb.put("P", new TipoMovimento("P", I18nServerSideBundle.getString("pedidoVenda",ComercialUtils.class), "br.com.meldaria.com.web.PedidosWeb"));

		tipsMovCaixa.put("P", new TipoMovimento("P", I18nServerSideBundle.getString("pedidoVenda",ComercialUtils.class), "br.com.meldaria.mgecom.mov.PortalCaixa"));
		tipsMovCaixa.put("V", new TipoMovimento("V", I18nServerSideBundle.getString("notaVenda",ComercialUtils.class), "br.com.meldaria.mgecom.mov.PortalCaixa"));
		
		// Key is the destination movement code and value is its origin, e.g. "V" gives "P" and "D"
		// gives "V". A code with no entry gives null, and some codes map to themselves.
		tipMovOrigemPorTipMovDestino = new HashMap<String, String>();
		tipMovOrigemPorTipMovDestino.put("V", "P");
		tipMovOrigemPorTipMovDestino.put("D", "V");
		tipMovOrigemPorTipMovDestino.put("C", "O");
		tipMovOrigemPorTipMovDestino.put("E", "C");
		tipMovOrigemPorTipMovDestino.put("N", "8");
		tipMovOrigemPorTipMovDestino.put("1", "N");
		tipMovOrigemPorTipMovDestino.put("2", "1");
		tipMovOrigemPorTipMovDestino.put("3", "2");
		tipMovOrigemPorTipMovDestino.put("3", "3");
		tipMovOrigemPorTipMovDestino.put("4", "4");
		tipMovOrigemPorTipMovDestino.put("5", "5");
		tipMovOrigemPorTipMovDestino.put("6", "6");
		tipMovOrigemPorTipMovDestino.put("Q", "J");
		tipMovOrigemPorTipMovDestino.put("L", "Q");
		tipMovOrigemPorTipMovDestino.put("T", "K");
		tipMovOrigemPorTipMovDestino.put("M", "T");		

		// Used as a set: every value is null, so only key presence matters. Test with containsKey,
		// because get returns null for listed and unlisted statuses alike.
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE = new HashMap<String, Object>();
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("E", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("A", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("I", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("P", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("D", null);

		// NFS-e blocks only E, A and I, a subset of the NF-e statuses above.
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE = new HashMap<String, Object>();
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("E", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("A", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("I", null);

		// Column names that are left out when a record is copied. As with the status maps, values
		// are null and only containsKey is meaningful.
		camposNaoCopiados = new HashMap<String, Object>();
		camposNaoCopiados.put("DANFE", null);
		camposNaoCopiados.put("CHAVENFE", null);
		camposNaoCopiados.put("NUMALEATORIO", null);
		camposNaoCopiados.put("NUMPROTOC", null);
		camposNaoCopiados.put("DHPROTOC", null);
		camposNaoCopiados.put("NULOTENFE", null);
		camposNaoCopiados.put("STATUSNFE", null);
		camposNaoCopiados.put("TPEMISNFE", null);
		camposNaoCopiados.put("NUMREGDPEC", null);
		camposNaoCopiados.put("DHREGDPEC", null);
		camposNaoCopiados.put("CODMAQ", null);
		camposNaoCopiados.put("NUNOTAPEDFRET", null);
		camposNaoCopiados.put("DTPREVENT", null);
		camposNaoCopiados.put("DHBAIXA", null);
		camposNaoCopiados.put("VLRBAIXA", null);
		camposNaoCopiados.put("CODUSUBAIXA", null);
		camposNaoCopiados.put("CODTIPOPERBAIXA", null);
		camposNaoCopiados.put("DHTIPOPERBAIXA", null);
		camposNaoCopiados.put("NUBCO", null);
		camposNaoCopiados.put("QTDWMS", null);
		camposNaoCopiados.put("QTDFIXADA", null);
		camposNaoCopiados.put("QTDENTREGUE", null);
		camposNaoCopiados.put("QTDCONFERIDA", null);
		camposNaoCopiados.put("NUMNFSE", null);
		camposNaoCopiados.put("TPEMISNFSE", null);
		camposNaoCopiados.put("NULOTENFSE", null);
		camposNaoCopiados.put("STATUSNFSE", null);
		camposNaoCopiados.put("NUPROMOCAO", null);
		camposNaoCopiados.put("QTDVOLAMOSTRA", null);
		camposNaoCopiados.put("VLRTROCA", null);
		camposNaoCopiados.put("NUMPEDIDO", null);
		camposNaoCopiados.put("SEQPEDIDO", null);
		camposNaoCopiados.put("NUMPEDIDO2", null);
		camposNaoCopiados.put("SEQPEDIDO2", null);
		camposNaoCopiados.put("TPAMBNFE", null);
		camposNaoCopiados.put("ORDEMCARGAANT", null);

		// Status code to localized label. A code with no entry gives null rather than a default
		// text.
		mapStatusNFSe = new HashMap<String, String>();
		mapStatusNFSe.put("A", I18nServerSideBundle.getString("aprovada",ComercialUtils.class));
		mapStatusNFSe.put("D", I18nServerSideBundle.getString("denegada",ComercialUtils.class));
		mapStatusNFSe.put("E", I18nServerSideBundle.getString("agAutorizacao",ComercialUtils.class));
		mapStatusNFSe.put("I", I18nServerSideBundle.getString("enviada",ComercialUtils.class));
		mapStatusNFSe.put("L", I18nServerSideBundle.getString("loteRejeitado",ComercialUtils.class));
		mapStatusNFSe.put("N", I18nServerSideBundle.getString("naoEnv",ComercialUtils.class));
		mapStatusNFSe.put("P", I18nServerSideBundle.getString("pendRetorno",ComercialUtils.class));
		mapStatusNFSe.put("R", I18nServerSideBundle.getString("agCorrecao",ComercialUtils.class));
		mapStatusNFSe.put("V", I18nServerSideBundle.getString("erroValidacao",ComercialUtils.class));

		// 64 significant digits with HALF_UP, which rounds a tie away from zero: 2.5 at one digit
		// becomes 3 and -2.5 becomes -3.
		mathCtx = new MathContext(64, RoundingMode.HALF_UP);

		campoCustoGerenteOnLine = new HashMap<BigDecimal, String>();
		// Keys are BigDecimal, whose equals also compares scale, so a lookup must use a value
		// equal to what BigDecimalUtil.valueOf builds here. A key built as new BigDecimal("1.0")
		// is not equal to one of scale 0.
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(0L), "CUSREP");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(1L), "CUSGER");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(2L), "CUSVARIAVEL");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(3L), "CUSSEMICM");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(4L), "CUSMEDICM");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(5L), "ENTRADASEMICMS");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(6L), "ENTRADACOMICMS");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(7L), "CUSMED");

		campoCustoTipoNegociacao = new HashMap<String, String>();
		// Letter-coded counterpart of campoCustoGerenteOnLine: both maps name the same eight cost
		// columns, so adding a column to one without the other leaves a code with no field.
		campoCustoTipoNegociacao.put("R", "CUSREP");
		campoCustoTipoNegociacao.put("E", "ENTRADACOMICMS");
		campoCustoTipoNegociacao.put("G", "CUSMED");
		campoCustoTipoNegociacao.put("M", "CUSMEDICM");
		campoCustoTipoNegociacao.put("L", "CUSGER");
		campoCustoTipoNegociacao.put("Z", "CUSSEMICM");
		campoCustoTipoNegociacao.put("S", "ENTRADASEMICMS");
		campoCustoTipoNegociacao.put("V", "CUSVARIAVEL");

		campoDtAtCusto = new HashMap<BigDecimal, String>();
		campoDtAtCusto.put(BigDecimal.valueOf(0L), "DTNEG");
		campoDtAtCusto.put(BigDecimal.valueOf(1L), "DTENTSAI");
		campoDtAtCusto.put(BigDecimal.valueOf(2L), "DTMOV");
		campoDtAtCusto.put(BigDecimal.valueOf(3L), "DTFATUR");
	}
	public static String getCampoParaAtuaCusto(int indiceCampo) {
		// The int is boxed with BigDecimal.valueOf, giving scale 0 like the stored keys, so
		// HashMap lookup by BigDecimal.equals matches. An index of 1 gives "DTENTSAI", and any
		// index outside 0..3 gives null.
		return campoDtAtCusto.get(BigDecimal.valueOf(indiceCampo));
	}
	 
	public static boolean usaControleCusto() throws Exception
	{
		// The cast unboxes the parameter, so a null value throws NullPointerException and a
		// non-Boolean value throws ClassCastException. usaControlePreco instead goes through
		// getParameterAsBoolean.
		return (Boolean)MGECoreParameter.getParameter("controla.custo.controle");
	}
	
	public static boolean usaControlePreco() throws Exception
	{
		return MGECoreParameter.getParameterAsBoolean("com.preco.por.controle");
	}
	
	public static boolean usaLocalCusto() throws Exception
	{
		// Same unboxing rule as usaControleCusto: the parameter must hold a Boolean.
		return (Boolean)MGECoreParameter.getParameter("controla.custo.local");
	}
	
	public static boolean usaCustoPorEmpresa() throws Exception
	{
		// Same unboxing rule as usaControleCusto: the parameter must hold a Boolean.
		return (Boolean)MGECoreParameter.getParameter("controla.custo.empresa");
	}
	
	/**
	 * Método utilizado para verificar se o produtos utiliza controle de local.
	 * @param entityFacade {@link EntityFacade}
	 * @param codProd {@link BigDecimal} Código do produto
	 * @return True, caso o produto utilize locais, false, caso contrário.
	 * @throws Exception Caso ocorra erro com a consulta.
	 */
	public static boolean produtoUsaLocal(EntityFacade entityFacade, BigDecimal codProd) throws Exception
	{
		// Only the exact value "S" in USALOCAL counts as using locations. Null or any other value
		// gives false.
		DynamicVO produtoVo = (DynamicVO)entityFacade .findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd}); 
		return "S".equals(produtoVo.asString("USALOCAL"));
	}
	
	public static boolean incluirDescontoItemPromocao() throws Exception
	{
		// Same unboxing rule as usaControleCusto: the parameter must hold a Boolean.
		return (Boolean)MGECoreParameter.getParameter("com.incluir.desconto.item.promocao");
	}
	
	/**
	 * Any exception while reading TipoOperacao or its fields makes this return false, so a header
	 * without that relation counts as not CT-e OS instead of failing the caller.
	 */
	public static boolean ehCTeOS(DynamicVO cabVO) {
		try {
			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
			return ehCTeOS(tipoOperacaoVO.asInt("CODMODDOC"),tipoOperacaoVO.asInt("TIPSERVCTE"),tipoOperacaoVO.asString("TIPMODALCTE"));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * True only when all three hold: model 67, service type 7 or 6, and the modal is empty, "1" or
	 * "2". For example (67, 6, null) and (67, 7, "2") give true, while (67, 7, "3") and (57, 7,
	 * "1") give false.
	 */
	public static boolean ehCTeOS(int codModDoc, int tipServCTe, String tipModalCTe) {
		return (codModDoc == CTE_OS) &&
		       (tipServCTe == TRANSPORTE_VALORES || tipServCTe == TRANSPORTE_PESSOAS) && 
		       (StringUtils.isEmpty(tipModalCTe) || RODOVIARIO.equals(tipModalCTe) || AEREO.equals(tipModalCTe));    
	}
	
	public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO, DynamicVO tpvVO,
			BigDecimal codParc, BigDecimal codEmp, Timestamp data) throws Exception {
		// Delegates to the full overload with its last argument set to null.
		aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, codParc, codEmp, data, null);
	}


	/**
	 * Indices 0 to 5 select what product/company information to read. INFO_PROD_EMP_TODOS_CAMPOS
	 * asks for every field.
	 */
	public static final int TIPO_SUBSTITUICAO = 0;
	public static final int TEM_ICMS = 1;

	public static final int GRUPO_ICMS = 2;
	public static final int USO_PRODUTO = 3;
	public static final int COD_ICMS_FAST = 4;
	public static final int INFO_PROD_EMP_TODOS_CAMPOS = 5;

	/**
	 * Selector for the maximum (0) or minimum (1) term.
	 */
	public static final int PRAZO_MAXIMO = 0;
	public static final int PRAZO_MINIMO = 1;

	/**
	 * Constantes para o tipo de NF-e
	 */
	public static final String TIPO_NFE_NAOUSA = "M";
	public static final String TIPO_NFE_NORMAL = "N";
	public static final String TIPO_NFE_DEVOLUCAO="D";
	public static final String TIPO_NFE_COMPLEMENTAR="C";
	public static final String TIPO_NFE_AJUSTE="A";
	public static final String TIPO_NFE_TERCEIRO="T";
	public static final String TIPO_NFE_IMPDOCEMISPROP="E";

	/**
	 * NFE_DANFE_SEGURANCA and NFSE_RPS share the value 2, so they must not be compared against
	 * each other's field.
	 */
	public static final int NFE_DANFE_SEGURANCA = 2;
	public static final int NFSE_RPS = 2;
	
	/******************* [Tipo de cálculo de vencimento] *********************/
	public static final int BASE_VENC_DTNEGOC = 0;
	public static final int BASE_VENC_DTFATUR = 1;
	public static final int BASE_VENC_DTENTSAI = 2;
	
	/******************* [Versões da empresa] *********************/
	public static final int VERSAO_EMP_NFE_401 = 401;
	public static final int VERSAO_EMP_NFE_502 = 502;
	public static final int VERSAO_EMP_NFE_503 = 503;
	public static final int VERSAO_EMP_NFE_598 = 598;
	public static final int VERSAO_EMP_NFE_599 = 599;
	public static final int VERSAO_EMP_NFE_600 = 600;
	
	/******************* [ Tipos de documento fiscal ] *********************/
	public static final int DOC_FISCAL_NFE = 55;
	public static final int DOC_FISCAL_NFCE = 65;
	public static final int DOC_FISCAL_CTE = 57;
	public static final int DOC_FISCAL_CT = 8;
	public static final int DOC_FISCAL_CF_SAT = 59;
	public static final int DOC_FISCAL_NFCOM = 62;
	
	/******************* [Versões da empresa] *********************/
	public static final int VERSAO_EMP_MDFE_100 = 100;
	public static final int VERSAO_EMP_MDFE_300 = 300;
	
	public static final int DOC_FISCAL_NF = 1;
	public static final int DOC_FISCAL_NFP = 4;
	public static final int VERSAO_MDE_101 = 101;
	
	public static final int VERSAO_CTE_300 = 300;
	public static final int VERSAO_CTE_400 = 400;
	public static final int DOC_FISCAL_CTE_OUTROS_SERVICOS = 67;
	/**
	 * Highest possible version number, used where a rule applies up to the latest technical note.
	 */
	public static final int ULTIMA_NORMA_TECNICA_VERSAO = 9999;
	
	public static final int PARA_TODOS_OS_PRODUTOS = 0;
	public static final int VERIFICAR_NO_PRODUTO = 1;
	
	/******************* [ Tipos de documento fiscal ] *********************/
	public static final int DOC_FISCAL_COMUNICACAO = 21;
	public static final int DOC_FISCAL_TELECOMUNICACAO = 22;
	public static final int BILHETE_PASSAGEM_ELETRONICA = 63;
}
