package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class holds static lookup tables shared by the commercial module, along with helpers that
 * read system parameters. All state is static and filled once, when the class loads.
 */
public class ComercialUtils {
	// TIPOS DE MOVIMENTO
	public static class TipoMovimento {
		private String codigo;
		private String descricao;
		private String resourceID;

		public TipoMovimento(String codigo, String descricao) {
			super();
			this.codigo = codigo;
			this.descricao = descricao;
		}

		/**
		 * This constructor chains to the two-argument one, so code and description are set before
		 * the resourceID.
		 */
		public TipoMovimento(String codigo, String descricao, String resourceID) {
			this(codigo, descricao);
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

	// TIPOS DE MOVIMENTO
	private static Map<String, TipoMovimento> tipsMov = new LinkedHashMap<String, TipoMovimento>();

	static {
		tipsMov.put("E", new TipoMovimento("E", "Devolução de compra", "br.com.meldaria.com.caf.Devolucoes"));
		tipsMov.put("L", new TipoMovimento("L", "Devolução de requisição", "br.com.meldaria.com.cai.DevolucaoRequisicao"));
		tipsMov.put("D", new TipoMovimento("D", "Devolução de venda", "br.com.meldaria.com.cac.Devolucoes"));
		tipsMov.put("C", new TipoMovimento("C", "Nota de compra", "br.com.meldaria.com.caf.Notas"));
		tipsMov.put("V", new TipoMovimento("V", "Nota de venda", "br.com.meldaria.com.cac.Notas"));
		tipsMov.put("O", new TipoMovimento("O", "Pedido de compra", "br.com.meldaria.com.caf.Pedidos"));
		tipsMov.put("J", new TipoMovimento("J", "Pedido de requisição", "br.com.meldaria.com.cai.PedidosRequisicao"));
		tipsMov.put("P", new TipoMovimento("P", "Pedido de venda", "br.com.meldaria.com.cac.Pedidos"));
		tipsMov.put("Q", new TipoMovimento("Q", "Requisição", "br.com.meldaria.com.cai.Requisicao"));
		tipsMov.put("T", new TipoMovimento("T", "Transferência", "br.com.meldaria.com.cai.Transferencia"));
		tipsMov.put("G", new TipoMovimento("G", "Pagamento", null));
		tipsMov.put("I", new TipoMovimento("I", "Financeiro", null));
		tipsMov.put("B", new TipoMovimento("B", "Movimento bancário", null));
		tipsMov.put("F", new TipoMovimento("F", "Produção", "br.com.meldaria.prod.cac.NotaDeProducao"));
		tipsMov.put("R", new TipoMovimento("R", "Recebimento", null));
		tipsMov.put("A", new TipoMovimento("A", "Conhecimento de transporte", "br.com.meldaria.com.cac.Notas"));
	}

	// TIPOS DE MOVIMENTO WEB
	private static Map<String, TipoMovimento> tipsMovWeb = new LinkedHashMap<String, TipoMovimento>();

	static {
		tipsMovWeb.put("P", new TipoMovimento("P", "Pedido de venda", "br.com.meldaria.com.web.PedidosWeb"));
	}

	/**
	 * Map que possui como chave o TIPOPER de destino e como valor o TIPOPER de origem.<br>
	 * <br>
	 * Ex.1: Nota de venda vem do pedido de venda<br>
	 * tipMovOrigemPorTipMovDestino.put("V", "P");<br>
	 * <br>
	 * Ex.2: Devolução de venda vem da nota de venda<br>
	 * tipMovOrigemPorTipMovDestino.put("D", "V");<br>
	 */
	private static final Map<String, String> tipMovOrigemPorTipMovDestino = new HashMap<String, String>();

	static {
		tipMovOrigemPorTipMovDestino.put("V", "P"); // NOTA VENDA PEDIDO DE VENDA
		tipMovOrigemPorTipMovDestino.put("D", "V"); // DEVOLUÇÃO VENDA NOTA DE VENDA
		tipMovOrigemPorTipMovDestino.put("C", "O"); // NOTA COMPRA PEDIDO DE COMPRA
		tipMovOrigemPorTipMovDestino.put("E", "C"); // DEVOLUÇÃO COMPRA NOTA DE COMPRA
		tipMovOrigemPorTipMovDestino.put("N", "8");
		tipMovOrigemPorTipMovDestino.put("1", "N");
		tipMovOrigemPorTipMovDestino.put("2", "1");
		tipMovOrigemPorTipMovDestino.put("3", "2");
		tipMovOrigemPorTipMovDestino.put("3", "3");
		tipMovOrigemPorTipMovDestino.put("4", "4");
		tipMovOrigemPorTipMovDestino.put("5", "5");
		tipMovOrigemPorTipMovDestino.put("6", "6");
		tipMovOrigemPorTipMovDestino.put("Q", "J"); // NOTA REQUISICAO
		tipMovOrigemPorTipMovDestino.put("L", "Q"); // DEVOL REQUISICAO
		tipMovOrigemPorTipMovDestino.put("T", "K"); // NOTA TRANSFERENCIA
		tipMovOrigemPorTipMovDestino.put("M", "T");
	}

	/**
	 * This map acts as a set of status codes, and every value is null. Only containsKey tells a
	 * listed status apart from an absent one, because get returns null for both.
	 */
	private static final Map<String, Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFE = new HashMap<String, Object>();

	static {
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("E", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("A", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("I", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("S", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("P", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.put("D", null);
	}

	/**
	 * This is the same set idea as the NFe statuses, holding the smaller list of codes for NFSe.
	 */
	private static final Map<String, Object> STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE = new HashMap<String, Object>();

	static {
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("E", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("A", null);
		STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.put("I", null);
	}

	/** Campos que não devem ser copiados */
	private static Map<String, Object> camposNaoCopiados = new HashMap<String, Object>();

	static {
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
	};

	private static final String STP_PROC_PROV_FIN_BATCH = "STP_PROC_PROV_FIN_BATCH";

	private static final String STP_LIGA_PROV_FIN_BATCH = "STP_LIGA_PROV_FIN_BATCH";

	public static final Map<String, String> mapStatusNFSe;

	static {
		mapStatusNFSe = new HashMap<String, String>();
		mapStatusNFSe.put("A", "Aprovada"); //APROVADA
		mapStatusNFSe.put("D", "Denegada"); //DENEGADA
		mapStatusNFSe.put("E", "Aguardando autorização"); //AGUARDANDO AUTORIZAÇÃO
		mapStatusNFSe.put("I", "Enviada"); //ENVIADA
		mapStatusNFSe.put("L", "Lote rejeitado"); //LOTE REJEITADO
		mapStatusNFSe.put("N", "Não enviada"); //NÃO ENVIADA
		mapStatusNFSe.put("P", "Pendente de retorno"); //PENDENTE DE RETORNO
		mapStatusNFSe.put("R", "Aguardando correção"); //AGUARDANDO CORREÇÃO
		mapStatusNFSe.put("V", "Com erro de validação"); //COM ERRO DE VALIDAÇÃO
	}

	private static DateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

	public static Map<BigDecimal, String> campoCustoGerenteOnLine = new HashMap<BigDecimal, String>();

	static {
		// Lookups in this map go through equals, so the key must match in scale too. For example,
		// new BigDecimal("1.0") does not find the entry that a scale-0 value of 1 would find.
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(0L), "CUSREP");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(1L), "CUSGER");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(2L), "CUSVARIAVEL");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(3L), "CUSSEMICM");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(4L), "CUSMEDICM");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(5L), "ENTRADASEMICMS");
		campoCustoGerenteOnLine.put(BigDecimalUtil.valueOf(6L), "ENTRADACOMICMS");
	}

	/**
	 * This map is keyed by single-letter codes and gives the name of the cost field to read.
	 */
	public static Map<String, String> campoCustoTipoNegociacao = new HashMap<String, String>();

	static {
		campoCustoTipoNegociacao.put("R", "CUSREP");
		campoCustoTipoNegociacao.put("E", "ENTRADACOMICMS");
		campoCustoTipoNegociacao.put("G", "CUSMED");
		campoCustoTipoNegociacao.put("M", "CUSMEDICM");
		campoCustoTipoNegociacao.put("L", "CUSGER");
		campoCustoTipoNegociacao.put("Z", "CUSSEMICM");
		campoCustoTipoNegociacao.put("S", "ENTRADASEMICMS");
		campoCustoTipoNegociacao.put("V", "CUSVARIAVEL");
	}

	private static Map<BigDecimal, String> campoDtAtCusto = new HashMap<BigDecimal, String>();

	static {
		campoDtAtCusto.put(BigDecimal.valueOf(0), "DTNEG");
		campoDtAtCusto.put(BigDecimal.valueOf(1), "DTENTSAI");
		campoDtAtCusto.put(BigDecimal.valueOf(2), "DTMOV");
		campoDtAtCusto.put(BigDecimal.valueOf(3), "DTFATUR");
	}

	public static String getCampoParaAtuaCusto(int indiceCampo) {
		// BigDecimal.equals compares scale as well as value. BigDecimal.valueOf(int) gives scale
		// 0, matching the keys, so 2 returns "DTMOV". Any index outside 0 to 3 returns null.
		return campoDtAtCusto.get(BigDecimal.valueOf(indiceCampo));
	}

	/**
	 * Divisions keep 64 significant digits and round half up. For example, 2 divided by 3 gives
	 * 0.666…667, with the last of the 64 digits rounded up.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	public static boolean usaControleCusto() throws Exception {
		// The parameter is cast to Boolean and then unboxed. A null value throws
		// NullPointerException, and a non-Boolean value throws ClassCastException, so the
		// parameter must always be set to a Boolean.
		return (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
	}

	public static boolean usaLocalCusto() throws Exception {
		return (Boolean) MGECoreParameter.getParameter("controla.custo.local");
	}

	public static boolean usaCustoPorEmpresa() throws Exception {
		return (Boolean) MGECoreParameter.getParameter("controla.custo.local");
	}

	public static boolean produtoUsaLocal(EntityFacade entityFacade, BigDecimal codProd) throws Exception {
		DynamicVO produtoVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		// The literal comes first, so a null USALOCAL yields false instead of an exception.
		return "S".equals(produtoVo.asString("USALOCAL"));
	}

	public static boolean incluirDescontoItemPromocao() throws Exception {
		return (Boolean) MGECoreParameter.getParameter("com.incluir.desconto.item.promocao");
	}

	/**
	 * This overload forwards every argument unchanged and passes null as the final argument of the
	 * full version.
	 */
	public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO, DynamicVO tpvVO, BigDecimal codParc, BigDecimal codEmp, Timestamp data) throws Exception {
		aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, codParc, codEmp, data, null);
	}
}
