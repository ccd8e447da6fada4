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
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import java.util.Calendar;
import java.util.GregorianCalendar;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import javax.ejb.FinderException;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.modelcore.util.SystemEnvironmentStats;
import com.meldaria.util.JdbcUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import java.util.ArrayList;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import java.util.Date;
import br.com.meldaria.modelcore.util.TreeNavigator;
import java.util.HashSet;
import java.util.List;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiraVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.VendedorVO;
import java.sql.CallableStatement;
import java.sql.Types;
import com.meldaria.util.FinalWrapper;
import java.sql.DatabaseMetaData;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import java.util.Arrays;
import br.com.meldaria.modelcore.comercial.regras.ValidacoesFinanceiro;
import com.meldaria.util.StringFormat;
import java.util.InputMismatchException;
import java.util.Scanner;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import java.io.File;
import java.io.FileNotFoundException;
import org.apache.commons.io.FileUtils;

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

		/**
		 * Leaves resourceID null. TipoMovimentoAccess then skips the authorization lookup for this
		 * instance.
		 */
		public TipoMovimento(String codigo, String descricao) {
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

		public String getCodigo()
		{
			return this.codigo;
		}

		public String getDescricao()
		{
			return this.descricao;
		}

		public String getResourceID()
		{
			return this.resourceID;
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

	/**
	 * Field names whose keys are in this map are not copied by duplicar. Only the key matters; the
	 * value is never read.
	 */
	private static Map<String, Object> camposNaoCopiados;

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

	// Status Nota Fiscal de Serviço Eletrônica NFS-e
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

    private static class VariaveisPrecoParceiroEmpresa {
        public String REPICMS;
        public String REPREDBASE;
        public String REPREDIMPOSTO;
        public double ALIQ;
        public double REDBASE;
    }

    public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO,
		DynamicVO tpvVO, BigDecimal codParc,
		BigDecimal codEmp, Timestamp data, BigDecimal vlrUnitSemTxTpv)
		throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			int tipTabPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");

			boolean usaDescontoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob"));

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {pui.getCodProd()});

			// A bonus operation using the FOB discount takes the group's maximum discount and
			// skips all promotion logic.
			if ((usaDescontoFOB) && (topVO.asBoolean("BONIFICACAO"))) {
				pui.setPercDesc(getDescontoMaximoGrupoProduto(codEmp, prodVO.asBigDecimal("CODGRUPOPROD"), data, pui.getNuTab()));
				return;
			}
			if (!tpvVO.asBoolean("DESCPROM")) {
				return;
			}
			if (!ehVenda(topVO.asString("TIPMOV"))) {
				return;
			}

			NativeSql sql = new NativeSql(jdbc);
			// An empty TGFDES means there are no promotions to look up.
			ResultSet rsetTemDesconto = sql.executeQuery("SELECT COUNT(1) FROM TGFDES");
			if ((!rsetTemDesconto.next()) || (rsetTemDesconto.getInt(1) <= 0)) {
				return;
			}
			ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

			params.data = data;
			params.codParc = codParc;
			params.codProd = pui.getCodProd();
			params.codEmp = codEmp;
			params.codLocal = pui.getCodLocalOrig();
			params.finalidade = 1;
			params.tpvVO = tpvVO;
			params.qtdNeg = pui.getQtdNeg();
			params.nutab = BigDecimalUtil.getValueOrZero(pui.getNuTab());
			params.codVend = pui.getCodVend();
			if (tipTabPreco == 5) {
				params.codTab = tpvVO.asBigDecimal("CODTAB");
			}
			DescontoPromocao dp = getPercentualPromocao(params);

			pui.setNuPromocao(dp.nuPromocao);

			BigDecimal taxaPromo = BigDecimal.ZERO;
			if (dp.getTipo() == 0) {
				if (pui.getVlrUnit().doubleValue() != 0.0D) {
					// A fixed-value promotion becomes a percentage of the unit price, rounded to 6
					// places: valor 5 on vlrUnit 50 gives 10.000000. A zero price is skipped to
					// avoid dividing by zero, which leaves the rate at 0.
					taxaPromo = BigDecimalUtil.getRounded(dp.valor.divide(pui.getVlrUnit(), mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
				}
			} else if (dp.getTipo() == 2) {
				if (pui.getVlrUnit().doubleValue() != 0.0D) {
					// A target sale price becomes the percentage cut from the current price:
					// vlrUnit 50 and valorVenda 40 give 20.000000.
					taxaPromo = BigDecimalUtil.getRounded(pui.getVlrUnit().subtract(dp.valorVenda).divide(pui.getVlrUnit(), mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
				}
			} else {
				// Any other promotion type already carries a percentage in valor.
				taxaPromo = dp.valor;
			}
			boolean ehTopEmMoeda = "S".equals(topVO.asString("OPERCOMMOEDA"));
			boolean ehDescontoEmPercentual = dp.getTipo() == 1;
			// Operations in foreign currency take only percentage promotions, because value-based
			// ones would mix currencies.
			if ((ehTopEmMoeda) && (!ehDescontoEmPercentual)) {
				return;
			}
			// A quantity promotion with a zero percentage still counts, so it must not be dropped
			// by the zero-rate return below.
			boolean ehDescPorQtdComPercDescZero = (taxaPromo.doubleValue() == 0.0D) && (BigDecimalUtil.getValueOrZero(dp.getNuPromocao()).compareTo(BigDecimal.ZERO) != 0) && (dp.isDescontoPorQuantidade());

			if ((taxaPromo.doubleValue() == 0.0D) && (!ehDescPorQtdComPercDescZero)) {
				return;
			}
			// DESCPROM picks how the promotion combines with the discount already on the item: O
			// adds to it, M keeps the larger, D takes the TPV maximum, S replaces it, L leaves it
			// alone, and any other value replaces it.
			if (("I".equals(tpvVO.asString("TIPJURO"))) && ("O".equals(tpvVO.asString("DESCPROM"))) && (dp.tipo == 0)) {
				pui.setVlrUnit(pui.getVlrUnit().subtract(dp.valor));
				pui.setCalculaDesconto(false);
			} else if ("O".equals(tpvVO.asString("DESCPROM"))) {
				pui.setPercDescTGFDES(pui.getPercDesc().add(taxaPromo));
				pui.setPercDesc(pui.getPercDesc().add(taxaPromo));
				pui.setCalculaDesconto(true);
			} else if ("M".equals(tpvVO.asString("DESCPROM"))) {
				if (taxaPromo.doubleValue() > pui.getPercDesc().doubleValue()) {
					pui.setPercDescTGFDES(taxaPromo);
					pui.setPercDesc(taxaPromo);
					pui.setCalculaDesconto(true);
				}
			} else if (("D".equals(tpvVO.asString("DESCPROM"))) && (prodVO.getProperty("DESCMAX") != null) && (prodVO.asInt("DESCMAX") == 0)) {
				pui.setPercDescTGFDES(BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX")));
				pui.setPercDesc(BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX")));

				pui.setCalculaDesconto(true);
			} else if ("S".equals(tpvVO.asString("DESCPROM"))) {
				pui.setPercDescTGFDES(taxaPromo);
				pui.setPercDesc(taxaPromo);
				pui.setCalculaDesconto(true);

				if ((vlrUnitSemTxTpv != null) && (MGECoreParameter.getParameterAsBoolean("mgecom.considera.base.cheia.desc.promocional.tpv.considerar.sempre")) && ("E".equals(tpvVO.asString("TIPTAXA")))) {
						// This is compared before the unit price is overwritten, so the cost
						// follows the full price only when it was equal to the old price.
						if (pui.getVlrUnit().compareTo(pui.getVlrCus()) == 0) {
							pui.setVlrCus(vlrUnitSemTxTpv);
						}
						pui.setVlrUnit(vlrUnitSemTxTpv);
				}

			}
			else if (!"L".equals(tpvVO.asString("DESCPROM"))) {
				pui.setPercDescTGFDES(taxaPromo);
				pui.setPercDesc(taxaPromo);
				pui.setCalculaDesconto(true);
			}

			// Quantity promotions override the branch above. A fixed value only ever lowers the
			// unit price; otherwise valor becomes the discount percentage.
			if (dp.isDescontoPorQuantidade()) {
				if (dp.getTipo() == 0) {
					if (pui.getVlrUnit().compareTo(dp.getValor()) > 0) {
						pui.setVlrUnit(dp.getValor());
					}
				} else {
					pui.setPercDescTGFDES(dp.valor);
					pui.setPercDesc(dp.valor);
				}
			}
			// When a promotional percentage is in force, the computed discount fields are locked
			// and only the typed ones stay editable.
			if (((BigDecimalUtil.getValueOrZero(pui.getPercDescTGFDES())
					.doubleValue() != 0.0D) ||
					((pui.getPercDescTGFDES() != null)
							&& (ehDescPorQtdComPercDescZero)))
					&& (incluirDescontoItemPromocao())) {
				pui.setPercDescDigitadoReadOnly(false);
				pui.setVlrDescDigitadoReadOnly(false);
				pui.setPercDescReadOnly(true);
				pui.setVlrDescReadOnly(true);
			}

			// The promotion's stock location is used only when it is nonzero and this operation
			// moves or reserves stock for this item.
			if ((dp.codLocal.intValue() != 0) && ((!topVO.asBoolean("ADIARATUALEST"))
					|| ("L".equals(pui.getStatusNota()))) && (("R"
					.equals(topVO.asString("ATUALEST")))
					|| (("M".equals(pui.getUsoProd()))
					&& (topVO.asInt("ATUALESTMP") == -1))
					|| ((!"M".equals(pui.getUsoProd()))
					&& ("B".equals(topVO.asString("ATUALEST")))))) {
				pui.setCodLocalOrig(dp.codLocal);

				pui.setCodLocalOrigReadOnly(true);
			}

		} finally {
			// Closes the session opened above on every return path, including the early ones.
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * Evaluates the partner/company price formula for an item. Returns null when there is no
     * TGFPAEM row or the formula is blank.
     */
    public static BigDecimal aplicaFormulaPrecoParceiroEmpresa(DynamicVO cabVO, BigDecimal seqNota, PrecoUnitarioInfo pui)
        throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO itemVO = null;

			// Without seqNota there is no stored item, so one is built from pui, and the company
			// is taken from the header instead.
			if (seqNota != null) {
				itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota",new Object[] {cabVO.asBigDecimal("NUNOTA"), seqNota});
			} else {
				itemVO = buildTransientItemVOFromPUI(pui);
			}
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

			DynamicVO empresaVO = null;

			if (seqNota != null) {
				empresaVO = itemVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
			} else {
				empresaVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
			}

            BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
            BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");

			DynamicVO produtoVO = null;

			if (seqNota != null) {
				produtoVO = itemVO.asDymamicVO("Produto");
			} else {
				produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
                    new Object[] {pui.getCodProd()});
			}

            jdbc = dwfFacade.getJdbcWrapper();

            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.addParameter(codParc);
            nativeSql.addParameter(codEmp);
            nativeSql.appendSql(" SELECT FORMULA");
            nativeSql.appendSql(" FROM TGFPAEM");
            nativeSql.appendSql(" WHERE");
            nativeSql.appendSql(" \tCODPARC = ? AND");
            nativeSql.appendSql(" \tCODEMP = ?");
            rs = nativeSql.executeQuery();

            if (!rs.next()) {
                return null;
            }

            String formulaPreco = StringUtils.getEmptyAsNull(rs.getString(1));

            if (formulaPreco == null) {
                return null;
            }

            formulaPreco = formulaPreco.trim().toUpperCase();

            // The IPI rate is filled in only when the item has none and the operation, company and
            // partner all have IPI enabled.
            if ((itemVO.asInt("ALIQIPI") == 0) && ("S".equals(topVO.asString("TEMIPI")))
                    && ("S".equals(empresaVO.asString("TRABCOMIPI")))
                    && ("S".equals(parceiroVO.asString("TEMIPI")))) {

                // TIPMOV C, O or E counts as a purchase.
                boolean ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;

                if (((ehCompra) && ("S".equals(produtoVO.asString("TEMIPICOMPRA"))))
                        || ((!ehCompra) && ("S".equals(produtoVO.asString("TEMIPIVENDA"))))) {

                    DynamicVO aliquotaIpiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI",
                            new Object[] {produtoVO.asBigDecimal("CODIPI")});
					pui.setAliqIPI(aliquotaIpiVO.asBigDecimal("PERCENTUAL"));

					itemVO.setProperty("ALIQIPI", aliquotaIpiVO.asBigDecimal("PERCENTUAL"));
                }

            }

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();

            impostosHelpper.carregarNota(cabVO);

            BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

            if ((("A-B".indexOf(topVO.asString("CALCICMS")) == -1) && (temICMS(codEmp, codProd)))
                    && ("S".equals(empresaVO.asString("CALCICMS")))) {
                ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();

                ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
                ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMPNEGOC"));
                ctxAliq.setCodGrupoProd(produtoVO.asBigDecimal("CODGRUPOPROD"));
                ctxAliq.setCodParc(cabVO.asBigDecimal("CODPARC"));
                ctxAliq.setCodParcDestino(cabVO.asBigDecimal("CODPARCDEST"));
                ctxAliq.setCodParcRemetente(cabVO.asBigDecimal("CODPARCREMETENTE"));
                ctxAliq.setCodProd(codProd);
                ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
                ctxAliq.setCodFinalidadeOperacao(itemVO.asBigDecimal("NUFOP"));
                impostosHelpper.abreAliquota(ctxAliq);
            }

            ImpostosHelpper.InfoAliquota infoAliquota = impostosHelpper.getInfoAliquota();

            // QUEITENS references are redirected to DSETSINGLE, the name under which the item is
            // registered with the evaluator below.
            formulaPreco = StringUtils.replaceString(formulaPreco, "QUEITENS.", "DSETSINGLE.");
            formulaPreco = StringUtils.replaceString(formulaPreco, "#10", "");
            formulaPreco = StringUtils.replaceString(formulaPreco, "#13", "");

            ComercialUtils.VariaveisPrecoParceiroEmpresa variaveis = new ComercialUtils.VariaveisPrecoParceiroEmpresa();
            // These field names are the identifiers the formula sees. Renaming a field changes
            // what formulas can reference.
            variaveis.ALIQ = infoAliquota.aliquota.doubleValue();
            variaveis.REDBASE = infoAliquota.reducaoBase.doubleValue();
            variaveis.REPREDIMPOSTO = infoAliquota.repassarReducaoBase;
            variaveis.REPICMS = infoAliquota.repassarICMS;
            variaveis.REPREDBASE = infoAliquota.repassarReducaoBase2;

			// AD_PRECO is seeded with the current unit price only when the item entity has that
			// field.
			if (itemVO.containsProperty("AD_PRECO")) {
				itemVO.setProperty("AD_PRECO", pui.getVlrUnit());

				pui.setAd_Preco(pui.getVlrUnit());
			}

            AvaliadorFormula avaliador = new AvaliadorFormula();

            avaliador.setPlainFields(variaveis, ComercialUtils.VariaveisPrecoParceiroEmpresa.class);

            EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");

            avaliador.registryType("DSETSINGLE", itemDAO);
            avaliador.instantiateType("DSETSINGLE", itemDAO, itemVO);

            return BigDecimalUtil.valueOf(avaliador.avalia(formulaPreco).toString());
        } finally {
            // Only the rs.close() call depends on this if. The two session closes always run.
            if (rs != null)
                rs.close();
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
        }

    }

	/**
	 * Copies every pui property whose name matches an ItemNota field into a fresh item. A missing
	 * value becomes an empty string, zero or a fixed base date, depending on the field type code;
	 * other type codes get null.
	 */
	public static DynamicVO buildTransientItemVOFromPUI(PrecoUnitarioInfo pui)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Element puiElem = XMLUtils.buildXMLElementFromObject(pui, "pui");

		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");

		DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();

		Map<String, EntityPropertyDescriptor> fieldsByName = itemDAO.getSQLProvider().getAllFieldsByName();

		for (EntityPropertyDescriptor epd : fieldsByName.values()) {
			EntityField field = epd.getField();
			String fieldName = field.getName();

			String puiValue = null;

			if (puiElem.getChild(fieldName) != null) {
				puiValue = puiElem.getChild(fieldName).getText();
			}

			Object typedValue = null;

			switch (field.getType()) {
				case 1:
					typedValue = StringUtils.getNullAsEmpty(puiValue);
					break;
				case 2:
					typedValue = (StringUtils.isNotEmpty(puiValue)) ? BigDecimalUtil.valueOf(puiValue) : BigDecimal.ZERO;
					break;
				case 0:
					typedValue = (StringUtils.isNotEmpty(puiValue))
							? TimeUtils.buildTimestamp(puiValue)
							: TimeUtils.buildTimestamp("30/12/1899");
					break;
			}

			itemVO.setProperty(fieldName, typedValue);
		}

		return itemVO;
	}

	public static void aplicaJuroDescontoTipoNegociacao(ComercialUtils.PrecoUnitarioInfo pui, DynamicVO tipoNegociacaoVO) throws Exception {
		BigDecimal taxa = JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");
		Object oldTipNeg = JapeSession.getProperty("CabecalhoNota.old.tipneg", null);

		// A discount equal to the previous negotiation type's embedded rate came from that type,
		// so it is cleared before the new rate is applied.
		if (oldTipNeg != null) {
			DynamicVO oldTipNegVO = (DynamicVO)oldTipNeg;

			if ("E".equals(oldTipNegVO.asString("TIPTAXA"))) {
				if (pui.getPercDesc().compareTo(oldTipNegVO.asBigDecimalOrZero("TAXAJURO")) == 0) pui.setPercDesc(BigDecimal.ZERO);

			}

		}

		// A session rate is a percentage and is divided by 100. The special product rate is used
		// as returned. The fallback TAXAJURO is also divided by 100.
		if (taxa == null) {
			taxa = getTaxaEspecialTipoNegociacao(pui.getCodProd(), tipoNegociacaoVO.asBigDecimal("CODTIPVENDA"));
			if (taxa.doubleValue() == 0.0D) {
				taxa = BigDecimalUtil.getValueOrZero(tipoNegociacaoVO.asBigDecimal("TAXAJURO")).divide(BigDecimalUtil.valueOf(100L), mathCtx);
			}
		} else {
			taxa = taxa.divide(BigDecimal.valueOf(100L), mathCtx);
		}
		if (taxa.doubleValue() > 0.0D) {

			if ("E".equals(tipoNegociacaoVO.asString("TIPTAXA"))
			) {
				boolean aceitaDescontoProduto = ((Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto"));

				if ("I".equals(tipoNegociacaoVO.asString("TIPJURO"))) {
					// The embedded rate lowers the price: 100 at 0.05 gives 95.
					pui.setVlrUnit(pui.getVlrUnit().multiply(BigDecimal.ONE.subtract(taxa)));
				} else if (("O".equals(tipoNegociacaoVO.asString("TIPJURO"))) && (aceitaDescontoProduto)) {
					// Without com.aceita.desconto.produto an O-type rate changes nothing.
					pui.setPercDesc(taxa.multiply(BigDecimalUtil.valueOf(100L)));
				}
			} else if (("U".equals(tipoNegociacaoVO.asString("TIPTAXA")))
					&& ("I".equals(tipoNegociacaoVO.asString("TIPJURO")))) {
				// A U-type rate raises the price: 100 at 0.05 gives 105.
				pui.setVlrUnit(pui.getVlrUnit().multiply(BigDecimal.ONE.add(taxa)));
			}
		}

	}

	/**
	 * Returns the interest of the simulated payment plans as a percentage. VALOR 100 and
	 * VALORLIQUIDO 110 give 10. With no simulations it returns 0.
	 */
	public static BigDecimal getTaxaSimulacaoFormaPgto(BigDecimal nuNota, BigDecimal codTipVenda)
			throws Exception {
		Collection<?> simulacoes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[]{nuNota, codTipVenda}));
		if (simulacoes.isEmpty()) {
			return BigDecimal.ZERO;
		}

		BigDecimal totalSemJuros = BigDecimal.ZERO;
		BigDecimal totalComJuros = BigDecimal.ZERO;
		Iterator<?> ite = simulacoes.iterator();
		while (ite.hasNext()) {
			DynamicVO simVO = (DynamicVO)ite.next();

			totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
			totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
		}

		BigDecimal txJuro = BigDecimal.ZERO;
		try {
			txJuro = totalComJuros.divide(totalSemJuros, new MathContext(64, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100L));
		} catch (Exception exception) {
			// on failure (e.g. zero total) the rate stays zero
		}
		return txJuro;
	}

	/**
	 * Returns the ratio of the amount without interest to the amount with interest: 100 over 110
	 * gives about 0.909. With no simulations it returns 1.
	 */
	public static BigDecimal getIndiceSimulacaoFormaPgto(BigDecimal nuNota, BigDecimal codTipVenda)
			throws Exception {
		Collection<?> simulacoes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[]{nuNota, codTipVenda}));
		BigDecimal indice = BigDecimal.ONE;

		if (!simulacoes.isEmpty()) {
			BigDecimal totalSemJuros = BigDecimal.ZERO;
			BigDecimal totalComJuros = BigDecimal.ZERO;
			Iterator<?> ite = simulacoes.iterator();

			while (ite.hasNext()) {
				DynamicVO simVO = (DynamicVO)ite.next();

				totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
				totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
			}

			try {
				indice = totalSemJuros.divide(totalComJuros, new MathContext(128, RoundingMode.HALF_UP));
				return indice;
			}
			catch (Exception exception)
			{
				// on failure (e.g. zero total) the index stays one
				return indice;
			}
		}

		return indice;
	}

    public static boolean usaAutalestMP(String usoProd, String reserva)
            throws Exception {
        // Raw material ("M") uses ATUALESTMP only outside a reserve; "D" uses it only when either
        // parameter is enabled.
        if ("M".equals(usoProd) && "N".equals(reserva)) {
            return true;
        } else if ("D".equals(usoProd)) {
            if (MGECoreParameter.getParameterAsBoolean("com.calcular.desconto.indenizacao") || MGECoreParameter.getParameterAsBoolean("com.considerar.atualestmp.produto.kit")) {
                return true;
            }
        }
        return false;
    }

    public static void atualizarAtualEstoque(DynamicVO iteVO, DynamicVO cabVO) throws Exception {
		final DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
    	if("R".equals(tipoOperacaoVO.asString("ATUALEST"))){
			iteVO.setProperty("RESERVA", "S");
		} else iteVO.setProperty("RESERVA", "N");
		
		// Deferral comes before every other rule, and RESERVA must already be set above. This test
		// reads ADIARATUALEST with asBoolean and accepts any status except "L", while the
		// third-party deferral below needs "S" and status "P".
		if (tipoOperacaoVO.asBoolean("ADIARATUALEST") && !"L".equals(iteVO.getProperty("STATUSNOTA")) && "N".equals(iteVO.getProperty("RESERVA"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		} else if(usaAutalestMP(iteVO.asString("USOPROD"), iteVO.asString("RESERVA"))) {
			iteVO.setProperty("ATUALESTOQUE", tipoOperacaoVO.asBigDecimalOrZero("ATUALESTMP"));
		} else if ("B".equals(tipoOperacaoVO.asString("ATUALEST"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
		} else if ("N".equals(tipoOperacaoVO.asString("ATUALEST"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimalUtil.ZERO_VALUE);  
		} else if ("E".equals(tipoOperacaoVO.asString("ATUALEST"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
		} else if ("R".equals(tipoOperacaoVO.asString("ATUALEST"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
		}
		
		// Items with USOPROD "S" never move third-party stock, whatever the operation type says.
		if ("N".equals(tipoOperacaoVO.asString("ATUALESTTERC")) || "S".equals(iteVO.getProperty("USOPROD"))) {
			iteVO.setProperty("TERCEIROS", "N");
			iteVO.setProperty("ATUALESTTERC", "N");
		} else if ("P".equals(tipoOperacaoVO.asString("ATUALESTTERC")) || "T".equals(tipoOperacaoVO.asString("ATUALESTTERC"))) {
			if("S".equals(tipoOperacaoVO.asString("ADIARATUALEST")) && "P".equals(iteVO.asString("STATUSNOTA")) && "N".equals(iteVO.asString("RESERVA"))){
				iteVO.setProperty("TERCEIROS", "N");
				iteVO.setProperty("ATUALESTTERC", "N");
			} else{
				iteVO.setProperty("TERCEIROS", "S");
				iteVO.setProperty("ATUALESTTERC", tipoOperacaoVO.asString("ATUALESTTERC"));
			}
		} else if(adiarAtualizacaoEstoque(iteVO, tipoOperacaoVO)){
			iteVO.setProperty("TERCEIROS", "N");
			iteVO.setProperty("ATUALESTTERC", "N");
		}else {
			preparaAtualizaoEstoqueTerceirosItemNota(iteVO, cabVO.asBigDecimal("CODPARC"), tipoOperacaoVO.asString("ATUALESTTERC"), EntityFacadeFactory.getDWFFacade());
		}
	}

	private static boolean adiarAtualizacaoEstoque(DynamicVO itemVO, DynamicVO topVO){
		if("S".equals(topVO.asString("ADIARATUALEST")) && "P".equals(itemVO.asString("STATUSNOTA")) && "N".equals(itemVO.asString("RESERVA"))){
			return true;
		}else{
			return false;
		}
	}

    public static void atualizarMovimentoEPI(ParametrosEPI params) throws Exception {
		/* excluir todos os MovimentoEpi antes da atualização */
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// All MovimentoEpi rows of the note are removed first, so running this again recreates one
		// row per EPI item instead of adding duplicates.
		dwfFacade.removeByCriteria(new FinderWrapper("MovimentoEpi", "this.NUNOTA = ?", new Object[]{params.getNuNota()}));
		/* Verifica cada item da nota */
		Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{params.nuNota}));
		for (DynamicVO itemVO : itens) {
			BigDecimal codProd = (BigDecimal) itemVO.getProperty("CODPROD");
			BigDecimal sequencia = (BigDecimal) itemVO.getProperty("SEQUENCIA");
			BigDecimal qtdNeg = (BigDecimal) itemVO.getProperty("QTDNEG");
			if(!produtoEhEPI(codProd)){
				continue;
			}
			// "J-Q".indexOf is a substring search on that literal, so tipMov "J" or "Q" matches,
			// and so does "-"; it is not a letter range.
			if ( ("J-Q".indexOf(params.tipMov) > -1 && "B".equals(params.atualEst)) || ("L".equals(params.tipMov) && "E".equals(params.atualEst)) ) {
				// These fields of params are overwritten per item and nothing in this loop
				// restores them, so diasValidade set to zero for an "L" item is still zero for
				// later items.
				params.codProd = codProd;
				params.numItem = sequencia;
				params.qtdNeg = qtdNeg;
				validarEPI(params);
				validarDevolucaoEPI(params);
				if ("L".indexOf(params.tipMov) > -1) {
					params.diasValidade = BigDecimal.ZERO;
				}
			}

			DynamicVO movimentoEpiVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MovimentoEpi");
			movimentoEpiVO.setProperty("CODEMP", params.codEmp);
			movimentoEpiVO.setProperty("CODPROD", codProd);
			movimentoEpiVO.setProperty("CODFUNC", params.codFunc);
			movimentoEpiVO.setProperty("NUNOTA", params.nuNota);
			movimentoEpiVO.setProperty("SEQUENCIA", sequencia);
			/* data de validade do EPI */ 
			Calendar cal = Calendar.getInstance();
			cal.setTime(params.dtNeg);
			// A null diasValidade makes the validity equal to the negotiation date.
			if(params.diasValidade != null) {
				cal.add(Calendar.DATE, params.diasValidade.intValue());
			}
			movimentoEpiVO.setProperty("DTVALIDADE", new Timestamp(cal.getTimeInMillis()));
			dwfFacade.createEntity("MovimentoEpi", (EntityVO) movimentoEpiVO);			
		}
	}

    /* Converte o valor pela cotação da moeda entre a data de origem e a data de destino */
    public static BigDecimal atualizarValorMoeda(BigDecimal valor, BigDecimal codMoeda, Timestamp datOrigem, Timestamp datDestino) throws Exception {
		// A null or zero currency code returns valor as passed, null included.
		if (BigDecimalUtil.getValueOrZero(codMoeda).doubleValue() != 0.0) {
			BigDecimal vlrMoeOrigem = BigDecimalUtil.getValueOrZero(getCotacaoMoeda(codMoeda, datOrigem));
			if (vlrMoeOrigem.doubleValue() == 0.0) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				throw new Exception("Valor para conversão de moeda na data '" + sdf.format(datOrigem)
						+ "' não foi encontrado.");
			}
			BigDecimal vlrMoeDestino = BigDecimalUtil.getValueOrZero(getCotacaoMoeda(codMoeda, datDestino));
			// The value becomes currency units at the origin rate and is repriced at the
			// destination rate. 100 at rate 5 is 20 units; at rate 5.5 that is 110. A missing
			// destination rate gives zero.
			return BigDecimalUtil.getValueOrZero(valor).divide(vlrMoeOrigem, mathCtx).multiply(vlrMoeDestino);
		}
		return valor;
	}

    public static Timestamp buscarDHMOV(Timestamp dtMov, BigDecimal hrMov) throws Exception {
    	final int dtPAtuCust = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
    	
    	if(dtMov == null){
    		throw new Exception("É necessário informar a data de movimento.");
    	}
    	// Only parameter values 0 and 1 (null counts as 0) replace the time of day; any other
    	// value returns dtMov with its own time.
    	if(dtPAtuCust != 0 && dtPAtuCust != 1){
    		return dtMov;
    	}
    	
    	if (hrMov == null) {
			// The current time as an HHmmss number, e.g. 143005 for 14:30:05.
			hrMov = BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss"));
		}

		Timestamp dHMov = null;

		Timestamp horas = TimeUtils.bigDecimal2Timestamp(hrMov);

		Calendar calDtMov = new GregorianCalendar();
		calDtMov.setTimeInMillis(TimeUtils.clearTime(dtMov.getTime()));
		
		Calendar calHrMov = new GregorianCalendar();
		calHrMov.setTimeInMillis(horas.getTime());
		
		// The date comes from dtMov; hour, minute and second come from hrMov.
		calDtMov.set(Calendar.HOUR_OF_DAY, calHrMov.get(Calendar.HOUR_OF_DAY));
		calDtMov.set(Calendar.MINUTE, calHrMov.get(Calendar.MINUTE));
		calDtMov.set(Calendar.SECOND, calHrMov.get(Calendar.SECOND));
		
		dHMov = new Timestamp(calDtMov.getTimeInMillis());
		
		return dHMov;
	}

    public static class MontantesVolumeAlternativo {
	    BigDecimal qtdVolAlternativo;
	    BigDecimal vlrVolAlternativo;
        public MontantesVolumeAlternativo(BigDecimal qtdVolAlternativo, BigDecimal vlrVolAlternativo) {
            this.qtdVolAlternativo = qtdVolAlternativo;
            this.vlrVolAlternativo = vlrVolAlternativo;
        }
        public BigDecimal getQtdVolAlternativo() {
            return qtdVolAlternativo;
        }
        public BigDecimal getVlrVolAlternativo() {
            return vlrVolAlternativo;
        }
    }

    public static MontantesVolumeAlternativo calcularVolumeAlternativo(BigDecimal codProd, String codVol, String controle, BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVol, controle);
		// A null quantity or price becomes zero, also when there is no alternative volume.
		qtdNeg = BigDecimalUtil.getValueOrZero(qtdNeg);
		vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);
		if (volAltVO != null) {
			int casasDecimais = UnidadeProdutoUtils.getDecimaisVOA();
			// "D" multiplies the quantity by QUANTIDADE and divides the price; otherwise the
			// reverse. With QUANTIDADE 12 and 2 units at 60, "D" gives 24 at 5 and the other gives
			// 2/12 at 720. Only the price is rounded, to getDecimaisVOA places.
			if("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))){
				qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")));
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx), casasDecimais);
			}else{
				qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx);
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE"))), casasDecimais);
			}
		}
		return new MontantesVolumeAlternativo(qtdNeg, vlrUnit);
	}

    public static boolean consumidorOuAVista(CabecalhoNotaVO cabVO) throws Exception {
		DynamicVO parceiroVO = cabVO.getParceiro();
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		boolean bloquearVendaAVista = ((Boolean)MGECoreParameter.getParameter("com.bloqueia.clientes.atraso")).booleanValue();
		boolean ehConsumidor = "CONSUMIDOR".equalsIgnoreCase(parceiroVO.asString("NOMEPARC"));
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehFinanceiro = "6".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoCredito = "7".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoDebito = "8".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		// Subtypes 6, 7 and 8 and a partner named "CONSUMIDOR" in any case qualify whatever the
		// parameter says; subtype 1 qualifies only when the parameter is off.
		if ((ehConsumidor || (!bloquearVendaAVista && ehVendaAVista)) || ehFinanceiro || ehCartaoCredito || ehCartaoDebito) {
			return true;
		}
		return false;
	}

    public static boolean consumidorOuAVista(DynamicVO cabVO) throws Exception {
		return consumidorOuAVista((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
	}

    /**
	 * Informa se o pedido é à vista ou não, verificando através do tipo de
	 * negociação e do parâmetro que possui a informação.
	 * 
	 * @param vo- TGFCAB.
	 * @return true caso seja, false caso contrário.
	 */
	public static boolean isVendaAvista(DynamicVO vo) throws Exception {
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) vo.wrapInterface(CabecalhoNotaVO.class);
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		boolean bloquearVendaAVista = ((Boolean)MGECoreParameter.getParameter("com.bloqueia.clientes.atraso")).booleanValue();
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		// Unlike consumidorOuAVista, consumer partners and subtypes 6 to 8 do not count here.
		if (!bloquearVendaAVista && ehVendaAVista) {
			return true;
		}
		return false;
	}

    /**
	 * Converte uma string para BigDecimal
	 * @param s String a ser convertida
	 * @return BigDecimal convertido
	 * @throws IllegalArgumentException caso a string não seja um numero
	 */
	public static BigDecimal converterToBigDecimal(String s) {
		BigDecimal result = null;
		try {
			// Null or blank input returns null, not zero.
			if (s != null && s.trim().length() > 0) {
				result = BigDecimalUtil.valueOf(s);
			}
			return result;
		} catch (Exception e) {
			throw new IllegalArgumentException("Impossível converter o valor: " + s
					+ " para um tipo numérico.");
		}
	}

    /**
	 * Retorna a data base de vencimento de acordo com o parametro de Cálculo das
	 * Datas de Vencimento (com.data.base.faturamento) a partir do VO do
	 * cabeçalho da nota.
	 * 
	 * @param cabVO
	 */
	public static Timestamp dataBaseVencimento(DynamicVO cabVO) throws Exception {		
		return dataBaseVencimento(cabVO.asTimestamp("DTENTSAI"), cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"));
	}

	public static Timestamp dataBaseVencimento(Timestamp dtEntSai, Timestamp dtFatur, Timestamp dtNeg, String tipMov) throws Exception {		
		int dtCalcVenc = MGECoreParameter.getParameterAsInt("com.data.base.faturamento");
		boolean paramForcaDataFaturamentoNaCompra = MGECoreParameter.getParameterAsBoolean("com.forcar.data.base.faturamento.compra");
		Timestamp dtBase = null;
		// Entrada e Saída.
		if(dtCalcVenc == 2 && dtEntSai != null){
			dtBase = dtEntSai;

			// Faturamento forçado para os tipos de movimento C e O.
		} else if (paramForcaDataFaturamentoNaCompra && ("C".equals(tipMov) || "O".equals(tipMov)) && dtFatur != null) {
			dtBase = dtFatur;

			// Faturamento
		} else if(dtCalcVenc != 0 && dtFatur != null){
			dtBase = dtFatur;

			// Negociação.
		} else {
			dtBase = dtNeg;
		}

		// dtNeg must be present whenever none of the earlier dates is chosen.
		return new Timestamp(TimeUtils.clearTime(dtBase.getTime()));
	}

	/**
	 * Faz a diferença de DataBases da Origem e Destino.
	 * 
	 * @throws Exception
	 */
	public static int diffDataBaseVencimento(DynamicVO cabVO, DynamicVO cabOrigemVO) throws Exception {
		int dtCalcVenc = MGECoreParameter.getParameterAsInt("com.data.base.faturamento");
		int dias;
		
		// Faturamento.
		if (dtCalcVenc == 1 && cabVO.asTimestamp("DTFATUR") != null && cabOrigemVO.asTimestamp("DTFATUR") != null) {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTFATUR"), cabOrigemVO.asTimestamp("DTFATUR"), false);
			// Entrada e Saída.
		} else if(dtCalcVenc == 2 && cabVO.asTimestamp("DTENTSAI") != null && cabOrigemVO.asTimestamp("DTENTSAI") != null){
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTENTSAI"), cabOrigemVO.asTimestamp("DTENTSAI"), false);
			// Negociação.
		} else {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTNEG"), cabOrigemVO.asTimestamp("DTNEG"), false);
		}
		return dias;
	}

    /* Usa a base de prazo e a soma do prazo do cliente definidas no tipo de negociação */
    public static Timestamp dataInicialParaCalcularPrazo(DynamicVO tpvVO, DynamicVO parcVO, Timestamp dtBaseVct) {
		
		return dataInicialParaCalcularPrazo(tpvVO.asInt("BASEPRAZO"), tpvVO.asBoolean("SOMAPRAZOCLIENTE"), parcVO, dtBaseVct);
	}

	/**
	 * Calcula e retorna um Timestamp, que inicia a prorrogação de prazo para o
	 * vencimento dos títulos, ajustando-a de acordo com a base de prazo.
	 */
    public static Timestamp dataInicialParaCalcularPrazo(int basePrazo, boolean somaPrazoCliente, DynamicVO parcVO, Timestamp dtBaseVct) {
		// A basePrazo outside 1 to 5 keeps the base date.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtBaseVct.getTime());
		// Counting starts on the next day, so a base date already on a Sunday moves a full week.
		// DAY_OF_WEEK 1 is Sunday.
		if (basePrazo == 1) { 
			// Vencimento no Próximo Domingo.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			while (cal.get(Calendar.DAY_OF_WEEK) != 1) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if (basePrazo == 2) { 
			// Vencimento no Próximo Dia 10, 20 ou Final de Mês.
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			// Day 7 becomes day 10, day 14 becomes day 20, day 25 becomes the month end. Day 31 is
			// already the month end and stays.
			if (dia <= 10) {
				cal.add(Calendar.DAY_OF_MONTH, 10 - dia);
			} else if (dia <= 20) {
				cal.add(Calendar.DAY_OF_MONTH, 20 - dia);
			} else if (dia < 31) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			}
		} else if (basePrazo == 3) {
			// Vencimento no Próximo Dia 15 ou Final de Mês.
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			if (dia <= 15) {
				cal.add(Calendar.DAY_OF_MONTH, 15 - dia);
			} else if (dia < 31) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			}
		} else if (basePrazo == 4) { 
			// Vencimento no Final de Mês.
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
		} else if (basePrazo == 5) { 
			// Vencimento no dia 15 do Próx. Mês ou Final de Mês.
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			// Days 1 to 15 go to the month end. From day 16 on the date goes to day 15 of the next
			// month, and December rolls into January of the next year.
			if(dia >= 1 && dia <= 15){
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			} else {
				cal.set(Calendar.DAY_OF_MONTH, 15);
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+1);
			}
		}

		// Somar o prazo do cliente a data de vencimento
		if (somaPrazoCliente && parcVO.asInt("PRAZOPAG") > 0) {
			cal.add(Calendar.DAY_OF_MONTH, parcVO.asInt("PRAZOPAG"));
			
			ajustaDiaPagamentoParceiro(parcVO, cal);
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	public static void ajustaDiaPagamentoParceiro(DynamicVO parcVO, Calendar cal){
		
		/* Ajusta a data de vencimento de acordo com o Dia da Semana ou o Dia do Mês definido no parceiro */
		DynamicVO cplParcVO = parcVO.asDymamicVO("ComplementoParc");
		int dia = cal.get(Calendar.DAY_OF_MONTH);
		// The weekday rule takes precedence; DIAPAG is used only when DIASEMANAPAG is 1 or less.
		if (cplParcVO != null) {
			// desde que seja maior que domingo
			if (cplParcVO.asInt("DIASEMANAPAG") > 1) {
				int diaSemanaVencto = cal.get(Calendar.DAY_OF_WEEK); 
				// ajustar para frente
				if (diaSemanaVencto <= cplParcVO.asInt("DIASEMANAPAG")) { 
					dia = cal.get(Calendar.DAY_OF_MONTH) + (cplParcVO.asInt("DIASEMANAPAG") - diaSemanaVencto);
				} else if (diaSemanaVencto > cplParcVO.asInt("DIASEMANAPAG")) {
					dia = cal.get(Calendar.DAY_OF_MONTH) + (7 - diaSemanaVencto + cplParcVO.asInt("DIASEMANAPAG"));
				}

				cal.set(Calendar.DAY_OF_MONTH, dia);
			} else if (cplParcVO.asInt("DIAPAG") > 0) {
				// desde que seja maior que o Dia do Vencimento Calculado. caso contrário, ajustar para o dia 1 do próximo mm/yyyy
				if (cplParcVO.asInt("DIAPAG") < dia) {
					cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
					cal.add(Calendar.DAY_OF_MONTH, 1);

					cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
				}

				dia = cplParcVO.asInt("DIAPAG");
				int mes = cal.get(Calendar.MONTH);
				int ano = cal.get(Calendar.YEAR);
				
				// In February a pay day of 29 to 31 falls on the last day of the month.
				if(mes == Calendar.FEBRUARY && dia > 28){
					cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
				}else{
					cal.set(Calendar.DAY_OF_MONTH, dia);
					cal.set(Calendar.MONTH, mes);
					cal.set(Calendar.YEAR, ano);
				}
			}
		}
	}

	/**
	 * Retorna a data final de acordo com o índice e com a data passados como parâmetro
	 * 
	 * @param indice - valor de 1 a 9.
	 * @param data
	 * @return Data final.
	 */
	public static Timestamp dataToFimPeriodo(int indice, Timestamp data){
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(data.getTime());
		
		 // Cases 1 to 3 cover 7, 10 and 15 days counting the start day. Case 4 ends the day before
		 // the same day next month (day 10 to day 9). Cases 5 to 9 land on day 1 of the month 2,
		 // 3, 4, 6 or 12 months ahead.
		 switch (indice) {
			case 1: 
				cal.add(Calendar.DAY_OF_MONTH, 6);
				break;
			case 2:
				cal.add(Calendar.DAY_OF_MONTH, 9);
				break;
			case 3:
				cal.add(Calendar.DAY_OF_MONTH, 14);
				break;
			case 4:
				cal.add(Calendar.MONTH, +1);
				cal.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case 5:
				cal.add(Calendar.MONTH, +2);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 6:
				cal.add(Calendar.MONTH, +3);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 7:
				cal.add(Calendar.MONTH, +4);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 8:
				cal.add(Calendar.MONTH, +6);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 9:
				cal.add(Calendar.YEAR, +1);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			default:
				// Any other index returns the same Timestamp instance unchanged.
				return data; 
			}
		 
		 return new Timestamp(cal.getTimeInMillis());

	}

	/**
	 * Preenche o vetor com os divisores de cada grau da máscara.
	 * 
	 * @param divisoresGrau vetor de long a ser retornado com os divisores de
	 *                      cada grau.
	 */
	public static void divisoresGrau(String mascara, long[] divisoresGrau) {
		qtdDigitosPorGrau(mascara, divisoresGrau);
		// Passar o vetor de QtdDígitosNosGraus para vetor com Divisores acumulados. Ex: [3,3,3] para [1000000000,1000000,1000]
		String strValor = "1";
		// Walks the degrees from last to first so the digit string only grows; each entry counts
		// the zeros of its own degree plus every degree after it. More than 18 zeros in total
		// exceeds a long, and Long.valueOf throws NumberFormatException.
		for (int i = divisoresGrau.length - 1; i >= 0; i--) {
			for (int j = 0; j < divisoresGrau[i]; j++) {
				strValor += "0";
			}
			divisoresGrau[i] = Long.valueOf(strValor);
		}
	}

	/**
	 * Copies the apportionment rows of origin "E" from nuNotaOrig to nuNotaDest. The parameter
	 * chooses which entity is copied: RateioVeiculo or RateioRecDesp. No rows means nothing is
	 * created.
	 */
	public static void duplicarRateio(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, EntityFacade dwfEntityFacade) throws Exception {
		boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
		if(paramRateioPorVeiculo) {
			Collection<?> rateiosVeic = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioVeiculo", "this.ORIGEM = ? and this.NUFIN = ?", new Object[]{"E",nuNotaOrig}));
			Iterator<?> ite = rateiosVeic.iterator();
			while (ite.hasNext()) {
				DynamicVO rateioVeicVO = (DynamicVO) ite.next();
				// The found VO itself is changed and created again as a new row, so every other
				// column, ORIGEM included, is carried over. Only the owner, user and change time
				// are replaced.
				rateioVeicVO.setProperty("NUFIN",nuNotaDest);
				rateioVeicVO.setProperty("CODUSU",AuthenticationInfo.getCurrent().getUserID());
				rateioVeicVO.setProperty("DTALTER",new Timestamp(System.currentTimeMillis()));
				dwfEntityFacade.createEntity("RateioVeiculo",(EntityVO) rateioVeicVO);
			}
		} else {
			Collection<?> rateios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp", "this.ORIGEM = ? and this.NUFIN = ?", new Object[]{"E",nuNotaOrig}));
			Iterator<?> ite = rateios.iterator();
			while (ite.hasNext()) {
				DynamicVO rateioVO = (DynamicVO) ite.next();
				rateioVO.setProperty("NUFIN",nuNotaDest);
				rateioVO.setProperty("CODUSU",AuthenticationInfo.getCurrent().getUserID());
				rateioVO.setProperty("DTALTER",new Timestamp(System.currentTimeMillis()));
				dwfEntityFacade.createEntity("RateioRecDesp",(EntityVO) rateioVO);
			}
		}
	}

	/**
	 * Builds a new VO from the entity defaults and copies every property except the excluded
	 * names. Excluded fields keep their default values.
	 */
	public static DynamicVO duplicar(String entityName, DynamicVO originalVO) throws Exception {
		DynamicVO cloneVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entityName);
		for (Iterator<?> ite = originalVO.iterator(); ite.hasNext();) {
			VOProperty voProperty = (VOProperty) ite.next();
			String fieldName = voProperty.getName();
			if (!camposNaoCopiados.containsKey(fieldName)) {
				cloneVO.setProperty(fieldName,voProperty.getValue());
			}
		}
		return cloneVO;
	}

	public static boolean ehCompra(String tipMov) {
		// An empty tipMov counts as a purchase, because indexOf of an empty string is 0. So does a
		// fragment such as "O-". A null tipMov throws NullPointerException.
		if ("O-C-E".indexOf(tipMov)>-1) {
			return true;
		}
		return false;
	}

	public static boolean ehEntrada(String tipMov) {
		// Unlike ehCompra, a null tipMov returns false here.
		if ((tipMov != null)&&("O-C-D".indexOf(tipMov)>-1)) {
			return true;
		}
		return false;
	}

	public static boolean ehEntrada(String atualLivFis, String tipMov) {
		// "E" is an entry whatever tipMov is. "N" depends on tipMov, and any other value is never
		// an entry. tipMov is read only when atualLivFis is "N", so a null tipMov throws only in
		// that case.
		if (("E".equals(atualLivFis)) || (("N".equals(atualLivFis)) && ("O-C-D".indexOf(tipMov)>-1)) ) {
			return true;
		}
		return false;
	}

	//
	// EmpresaNFE
	//
	public static boolean ehEmpNFE(DynamicVO cabVO) {
		// A null, empty or "0" value means the company does not emit NF-e. Any other value means
		// it does.
		if ((StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.NFE"))!=null)&&(!"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.NFE")))) {
			return true;
		}
		return false;
	}

	//
	// EmpresaCTE
	//
	public static boolean ehEmpCTE(DynamicVO cabVO) {
		if ((StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE"))!=null)&&(!"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE")))) {
			return true;
		}
		return false;
	}

	//
	// EmpresaNFSE
	//
	public static boolean ehEmpresaNFSE(DynamicVO cabVO) {
		String empresaNFSe = StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.NFSE"));
		// Any non-null value found inside "1-2" counts, for example "1" or "2".
		if ((empresaNFSe!=null) && ("1-2".indexOf(empresaNFSe) > -1)) {
			return true;
		}
		return false;
	}

	//
	// Lote RPS
	//
	public static boolean ehLoteRPS(DynamicVO cabVO) {
		BigDecimal marcacao = cabVO.asBigDecimal("TPEMISNFSE");
		// intValue truncates, so a value of 2.7 also counts as 2.
		if ((marcacao != null) && (marcacao.intValue() == 2)) {
			return true;
		}
		return false;
	}

	public static boolean ehNFE(DynamicVO cabVO) {
		// All three must hold: the TOP emits NF-e, the company emits NF-e, and the model is 55 or
		// 65.
		if ((ehTopNFE(cabVO))&&(ehEmpNFE(cabVO))&&((ehModeloDocumentoFiscalNFE(cabVO)||(ehModeloDocumentoFiscalNFCE(cabVO))))) {
			return true;
		}
		return false;
	}

	//
	// CTE
	//
	public static boolean ehCTE(DynamicVO cabVO) {
		if ((ehTopCTE(cabVO))&&(ehEmpCTE(cabVO))&&(ehModeloDocumentoFiscalCTE(cabVO))) {
			return true;
		}
		return false;
	}

	//
	// Modelo documento fiscal
	//
	public static boolean ehModeloDocumentoFiscalNFE(DynamicVO cabVO) {
		if (cabVO.asInt("TipoOperacao.CODMODDOC") == 55) {
			return true;
		}
		return false;
	}

	//
	// Modelo documento fiscal
	//
	public static boolean ehModeloDocumentoFiscalCTE(DynamicVO cabVO) {
		int codigoModeloDocumento = cabVO.asInt("TipoOperacao.CODMODDOC");
		if ((codigoModeloDocumento == 8) || (codigoModeloDocumento == 57)) {
			return true;
		}
		return false;
	}

	//
	// Modelo documento fiscal
	//
	public static boolean ehModeloDocumentoFiscalNFCE(DynamicVO cabVO) {
		if (cabVO.asInt("TipoOperacao.CODMODDOC") == 65) {
			return true;
		}
		return false;
	}

	//
	// Modelo documento fiscal
	//
	public static boolean ehModeloDocumentoFiscalCF_SAT(DynamicVO cabVO) {
		if (cabVO.asInt("TipoOperacao.CODMODDOC") == 59) {
			return true;
		}
		return false;
	}

	public static boolean ehNFEAprovada(DynamicVO cabVO) {
		if (ehNFE(cabVO) && "A".equals(cabVO.asString("STATUSNFE"))) {
			return true;
		}
		return false;
	}

	public static boolean ehNFSE(DynamicVO cabVO) {
		if ((ehTopNFSE(cabVO))&&(ehEmpresaNFSE(cabVO))) {
			return true;
		}
		return false;
	}

	public static boolean ehNFSEAprovada(DynamicVO cabVO) {
		if ((ehTopNFSE(cabVO)) && (ehEmpresaNFSE(cabVO)) && "A".equals(cabVO.asString("STATUSNFSE"))) {
			return true;
		}
		return false;
	}

	public static boolean ehRequisicao(String tipMov) {
		if ("J-Q-L".indexOf(tipMov)>-1) {
			return true;
		}
		return false;
	}

	public static boolean ehTopNFE(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.NFE");
		return ehTopNFE(tipoEmissao);
	}

	public static boolean ehTopNFE(String tipoEmissao) {
		// Single codes N, C, A or D match. Because of indexOf, fragments such as "N-C" match as
		// well.
		if((!StringUtils.isEmpty(tipoEmissao))&&("N-C-A-D".indexOf(tipoEmissao)>-1)) {
			return true;
		}
		return false;
	}

	public static boolean ehTopCTE(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.CTE");
		// Only "N" or "E" qualify.
		if((!StringUtils.isEmpty(tipoEmissao))&&(("N".equals(tipoEmissao))||("E".equals(tipoEmissao)))) {
			return true;
		}
		return false;
	}

	public static boolean ehTopNFSE(DynamicVO cabVO) {
		String topNFSe = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.NFSE"));
		return "N".equals(topNFSe);
	}

	public static boolean ehTransferencia(String tipMov) {
		// Matches "T" and also the empty string.
		if ("T".indexOf(tipMov)>-1) {
			return true;
		}
		return false;
	}

	public static boolean ehVenda(String tipMov) {
		// Because of indexOf, the empty string and fragments such as "P-V" also count as a sale.
		if (("P-V-D".indexOf(tipMov)>-1)) {
			return true;
		}
		return false;
	}

	public static void estornaFinanceiro(BigDecimal nuNota, BigDecimal codUsuLogado, EntityFacade entityFacade) throws Exception {
		Collection<PersistentLocalEntity> financeiros = entityFacade.findByDynamicFinder(new FinderWrapper("Financeiro","this.NUNOTA = ?", new Object[] {nuNota}));
		FinderWrapper criteriaMovCaixa = new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'F' AND this.NROUNICO = ?");
		for (PersistentLocalEntity financeiro : financeiros) {
			DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();
			BigDecimal nuFin = financeiroVO.asBigDecimal("NUFIN");
			// One FinderWrapper is reused for every Financeiro, so its argument must be reset to
			// the current NUFIN before each use.
			criteriaMovCaixa.setFinderArguments(new Object[] {nuFin});
			BigDecimal nuBco = financeiroVO.asBigDecimal("NUBCO");
			if (nuBco != null) {
				entityFacade.removeEntity("MovimentoBancario", new Object[]{nuBco});
			}
			// The check runs on the same criteria, and therefore the same NUFIN, just before those
			// cash rows are removed. Keep this order.
			validarExclusaoDoCaixa(criteriaMovCaixa, codUsuLogado, entityFacade);
			entityFacade.removeByCriteria(criteriaMovCaixa);
			// The settlement is undone by clearing the bank link and the settlement time. The
			// settlement operation type is set to zero, not null, and its timestamp is set to a
			// fixed default.
			financeiroVO.setProperty("NUBCO", null);
			financeiroVO.setProperty("DHBAIXA", null);
			financeiroVO.setProperty("CODTIPOPERBAIXA",BigDecimal.ZERO);
			financeiroVO.setProperty("DHTIPOPERBAIXA",TimeUtils.toTimestamp("01/01/1998"));
			financeiro.setValueObject((EntityVO)financeiroVO);
		}
	}

	public static void excluirFaturamentoFrete(DynamicVO cabVO, EntityFacade entityFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = (entityFacade).getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.loadSql(ComercialUtils.class,"queBuscaFaturaPedFrete.sql");
			nativeSql.setNamedParameter("NUNOTAORIG",cabVO.getProperty("NUNOTAPEDFRET"));
			nativeSql.setNamedParameter("NUMERO",cabVO.getProperty("NUMNOTA"));
			nativeSql.setNamedParameter("DTEMISSAO",cabVO.getProperty("DTNEG"));
			nativeSql.setNamedParameter("VLRNOTA",cabVO.getProperty("VLRNOTA"));
			ResultSet rs = nativeSql.executeQuery();
			// Every invoice the query matches is removed. The session is closed in finally, even
			// when a removal fails.
			while (rs.next()) {
				(entityFacade).removeEntity("CabecalhoNota", new Object[]{rs.getBigDecimal("NUNOTA")});
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static void removeRelacionamentosCTe(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		Object[] params = new Object[] {cabVO.asBigDecimal("NUNOTA")};
		dwfEntityFacade.removeByCriteria(new FinderWrapper("UnidadeMedida","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("SeguroTransporte","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MotoristaCTe","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("UnidadeMedida","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("DocumentoAnterior","this.NUNOTA = ?", params));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaConhecimentoTransporte","this.NUNOTA = ?", params));
	}

	public static DefaultTreeNode getArvoreVendedores(BigDecimal codVendedor) throws Exception {
		return getArvoreVendedores(codVendedor, null, null);
	}

	public static DefaultTreeNode getArvoreVendedores(BigDecimal codVendedor, BigDecimal codCentroCusto, String sql) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			// The tree is built inside the try block, so it is complete before finally closes the
			// session it reads from.
			return new ArvoreVendedores(codVendedor, codCentroCusto, jdbcWrapper, sql).montaArvore();
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static BigDecimal getBonificacaoMaximaGrupoProduto(BigDecimal codEmp, BigDecimal codGrupoProd, Timestamp data, BigDecimal nuTab) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = (EntityFacadeFactory.getDWFFacade()).getJdbcWrapper();
			NativeSql queDescMaxGrupo = new NativeSql(jdbc);
			queDescMaxGrupo.appendSql(" SELECT BONIFMAX");
			queDescMaxGrupo.appendSql(" FROM TGFDMG");
			queDescMaxGrupo.appendSql(" WHERE CODEMP = :CODEMP");
			queDescMaxGrupo.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD");
			// MIN picks a single CODTAB when one NUTAB maps to several.
			queDescMaxGrupo.appendSql(" AND CODTAB = (SELECT MIN(CODTAB) FROM TGFTAB WHERE NUTAB = :NUTAB)");
			// Both date bounds are inclusive. When no range covers the date, the method returns
			// null.
			queDescMaxGrupo.appendSql(" AND DTINICIAL <= :DTNEG");
			queDescMaxGrupo.appendSql(" AND DTFINAL >= :DTNEG");
			// Only the first row is returned, which is the one with the lowest DESCMAX.
			queDescMaxGrupo.appendSql(" ORDER BY DESCMAX");
			queDescMaxGrupo.setNamedParameter("CODEMP",codEmp);
			queDescMaxGrupo.setNamedParameter("CODGRUPOPROD",codGrupoProd);
			queDescMaxGrupo.setNamedParameter("NUTAB",nuTab);
			queDescMaxGrupo.setNamedParameter("DTNEG",data);
			ResultSet rset = queDescMaxGrupo.executeQuery();
			if (!rset.next()) {
				return null;
			} else {
				return rset.getBigDecimal(1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getCampoCustoGerenteOnLine() throws Exception {
		// BigDecimal.equals depends on scale, so a parameter value of 1.0 does not find an entry
		// keyed 1. An unmatched value throws instead of returning null.
		BigDecimal tipoCustoGerenteOnLine = (BigDecimal) MGECoreParameter.getParameter("com.tipo.custo");
		String campoCusto = campoCustoGerenteOnLine.get(tipoCustoGerenteOnLine);
		if (campoCusto == null) {
			throw new IllegalStateException("Parâmetro 'GOL-TIPOCUSTO' com valor desconhecido: " + tipoCustoGerenteOnLine);
		}
		return campoCusto;
	}

	public static String getCampoCustoTipoOperacao(String topUSARPRECOCUSTO) throws Exception {
		String campoCusto = campoCustoTipoNegociacao.get(topUSARPRECOCUSTO);
		if (campoCusto == null) {
			throw new IllegalStateException("Configuração de preço da TOP com valor desconhecido: " + topUSARPRECOCUSTO);
		}
		return campoCusto;
	}

	//
	// Retorna o objeto Cidade do Parceiro da Coleta (se houver)
	//
	private static DynamicVO getCidadeParceiroColeta(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		Collection<?> parceiros = dwfFacade.findByDynamicFinder(new FinderWrapper("Parceiro","this.CODPARC in (SELECT CODPARC FROM TGFNCE WHERE NUNOTA = ? AND TIPO = 'C' AND TIPOTRANSP = 0)", new Object[] {nuNota}));
		if (!parceiros.isEmpty()) {
			// Only the first collection partner found is used. When none is found, the method
			// returns null.
			DynamicVO parcVO = (DynamicVO) ((PersistentLocalEntity) parceiros.iterator().next()).getValueObject();
			return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcVO.asBigDecimal("CODCID")});
		}
		return null;
	}

	//
	// Retorna o objeto Cidade do Parceiro da Entrega (se houver)
	//
	private static DynamicVO getCidadeParceiroEntrega(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		Collection<?> entregas = dwfFacade.findByDynamicFinder(new FinderWrapper("ColetaEntregaPorNota","this.NUNOTA = ? AND this.TIPO = 'E' AND this.TIPOTRANSP = 0 AND this.CODPARC > 0", new Object[] {nuNota}));
		DynamicVO cidadeVO = null;
		if (!entregas.isEmpty()) {
			DynamicVO entregaVO = (DynamicVO) ((PersistentLocalEntity) entregas.iterator().next()).getValueObject();
			BigDecimal codParc = entregaVO.asBigDecimal("CODPARC");
			DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParc});
			// The delivery city of the partner complement is used when it is greater than zero.
			// Otherwise the partner's own CODCID is used.
			if ((parcVO.asDymamicVO("ComplementoParc")!=null)&&(parcVO.asInt("ComplementoParc.CODCIDENTREGA")>0)) {
				cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
			} else {
				cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {parcVO.asBigDecimal("CODCID")});
			}
		}
		return cidadeVO;
	}

	//
	// Retorna o objeto Cidade de início do CT-e da nota informada
	//
	public static DynamicVO getCidadeInicioCTe(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception {
		DynamicVO cidParcRemVO = getCidadeParceiroColeta(nuNota, dwfFacade);
		// The collection partner's city takes precedence. Otherwise the partner is chosen by
		// TIPSERVCTE: the consignee for 2 or 3, the sender for any other value.
		if (cidParcRemVO == null) {
			DynamicVO cteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
			int tipoServico = cteVO.asInt("TipoOperacao.TIPSERVCTE");
			BigDecimal codParcRem = null;
			String tipoParceiro = null;
			if (tipoServico == 3) {
				codParcRem = cteVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");
				tipoParceiro = "Consignatário (Expedidor)";
			} else {
				if (tipoServico == 2) {
					codParcRem = cteVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO");
					tipoParceiro = "Consignatário (Expedidor)";
				} else {
					codParcRem = cteVO.asBigDecimalOrZero("CODPARCREMETENTE");
					tipoParceiro = "Remetente";
				}
			}
			// asBigDecimalOrZero turns a missing code into 0, so an absent partner and a zero
			// partner fail the same way. Negative codes fail too.
			if (codParcRem.intValue() <= 0) {
				throw new Exception("O parceiro " + tipoParceiro + " do CT-e não foi informado.");
			}
			DynamicVO parcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcRem});
			BigDecimal codCidRem = parcRemVO.asBigDecimalOrZero("CODCID");
			// Only zero is rejected here. A negative city code is passed on to the lookup.
			if (codCidRem.intValue() == 0) {
				throw new Exception("A cidade do parceiro " + tipoParceiro + " não foi informada.");
			}
			cidParcRemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] {codCidRem});
		}
		return cidParcRemVO;
	}

	/**
	 * The city comes first from getCidadeParceiroEntrega. Only when that returns null does the
	 * method fall back to the destination partner of the CT-e header.
	 */
	public static DynamicVO getCidadeFimCTe(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception{
		DynamicVO cidParcDestVO = getCidadeParceiroEntrega(nuNota, dwfFacade);
		if(cidParcDestVO == null){
			DynamicVO cteVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[] {nuNota});
			int tipoServico = cteVO.asInt("TipoOperacao.TIPSERVCTE");
			BigDecimal codParcDest = null;
			String tipoParceiro = null;
			// Service type 3 takes the city from the redispatch (receiver) partner. Every other
			// type uses CODPARCDEST, and tipoParceiro names the partner in the error messages.
			if(tipoServico == 3){
				codParcDest = cteVO.asBigDecimalOrZero("CODPARCREDESPACHO");
				tipoParceiro = "Redespacho (Recebedor)";
			}else if(tipoServico == 2){
				codParcDest = cteVO.asBigDecimalOrZero("CODPARCDEST");
				tipoParceiro = "Destinatário";
			}else{
				codParcDest = cteVO.asBigDecimalOrZero("CODPARCDEST");
				tipoParceiro = "Destinatário";
			}
			// A zero or negative code throws before any Parceiro lookup, naming which partner is
			// missing.
			if(codParcDest.intValue() <= 0)
				throw new Exception("O parceiro "+tipoParceiro+" do CT-e não foi informado.");
			
			DynamicVO parcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParcDest);
			// A delivery city in the partner complement (CODCIDENTREGA > 0) takes priority over
			// the partner's own CODCID.
			if(parcDestVO.asDymamicVO("ComplementoParc") != null && parcDestVO.asInt("ComplementoParc.CODCIDENTREGA") > 0)
				cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",new Object[]{parcDestVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
			else {
				BigDecimal codCidDest = parcDestVO.asBigDecimalOrZero("CODCID");
				if(codCidDest.intValue() == 0)
					throw new Exception("A cidade do parceiro "+tipoParceiro+" não foi informada.");
				cidParcDestVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade",new Object[]{parcDestVO.asBigDecimal("CODCID")});
			}
		}
		return cidParcDestVO;
	}

	/**
	 * @return BigDecimal da empresa ou BigDecimal.valueOf(-1L)
	 */
	public static BigDecimal getCodEmp(String tipoEmpresa, DynamicVO ppgVO, DynamicVO cabVO){
		if (StringUtils.getEmptyAsNull(tipoEmpresa) != null){
			if ("C".equals(tipoEmpresa)) 
	         return ppgVO.asInt("CODEMP") != 0 ? ppgVO.asBigDecimal("CODEMP") : cabVO.asBigDecimal("CODEMP");
	        if ("N".equals(tipoEmpresa)) 
	            return cabVO.asBigDecimal("CODEMPNEGOC");
	        if ("E".equals(tipoEmpresa)) 
	            return cabVO.asBigDecimal("CODEMP");
	        if ("X".equals(tipoEmpresa))
	        	if(cabVO.asInt("CODEMP") == ppgVO.asInt("CODEMP"))
	        		return ppgVO.asBigDecimal("CODEMP");
	        	else
	        		return BigDecimal.valueOf(-1L);
		}else{
			   return cabVO.asBigDecimal("CODEMP");
		}
		return cabVO.asBigDecimal("CODEMP");
	}

	/**
	 * @return BigDecimal do parceiro ou BigDecimal.valueOf(-1L)
	 */
	public static BigDecimal getCodParc(String tipoParceiro, DynamicVO ppgVO, DynamicVO cabVO) throws Exception{
		if (StringUtils.getEmptyAsNull(tipoParceiro) != null){
			if ("C".equals(tipoParceiro)){
				return ppgVO.asInt("CODPARC") != 0 ? ppgVO.asBigDecimal("CODPARC") : cabVO.asBigDecimal("CODPARC");
			}
			if ("N".equals(tipoParceiro)){ 
	           return cabVO.asBigDecimal("CODPARC");
			}
	        if ("T".equals(tipoParceiro)){
	        	if(cabVO.asInt("CODPARCTRANSP") != 0){ 
		           return cabVO.asBigDecimal("CODPARCTRANSP");	        		
	        	}
	        }else if ("X".equals(tipoParceiro)){
	        	if(cabVO.asInt("CODPARC") == ppgVO.asInt("CODPARC")){ 
	        		return ppgVO.asBigDecimal("CODPARC");
	        	}
	        }else if ("V".equals(tipoParceiro)){
	        	if (cabVO.asInt("CODVEND") != 0){
	        		DynamicVO vendedorVO = cabVO.asDymamicVO("Vendedor");
	        		if(vendedorVO.asInt("CODPARC") != 0){
	        			return vendedorVO.asBigDecimal("CODPARC");
	        		}
	        	}
	        }else if ("F".equals(tipoParceiro)){
	        	DynamicVO tipNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
				DynamicVO ctrlFinanceiraVO = tipNegociacaoVO.asDymamicVO("ControleFinanceira");
				return ctrlFinanceiraVO.asBigDecimalOrZero("CODPARC");
			}else{
				return cabVO.asBigDecimal("CODPARC");
	        }
			return BigDecimal.valueOf(-1L);
		}else{
			return cabVO.asBigDecimal("CODPARC");
		}
	}

    /**
     * Returns null when the chosen query finds no row. Returns zero when tipoTabela is 0 and no
     * company table applies.
     */
    public static BigDecimal getCodTabelaPreco(BigDecimal codEmp, BigDecimal codParcOuRegOuPerf, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor, int tipoTabela) throws Exception {
    	JdbcWrapper jdbc = null;
    	try {
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		jdbc.openSession();
    		// Null codes become zero, so every query binds 0 instead of null.
    		codParcOuRegOuPerf = BigDecimalUtil.getValueOrZero(codParcOuRegOuPerf);
    		codVendedor = BigDecimalUtil.getValueOrZero(codVendedor);
    		codTipoVenda = BigDecimalUtil.getValueOrZero(codTipoVenda);
    		codLocal = BigDecimalUtil.getValueOrZero(codLocal);
    		codEmp = BigDecimalUtil.getValueOrZero(codEmp);
    		if (dataVigor == null) {
    			dataVigor = new Timestamp(TimeUtils.getToday());
    		}
    		boolean usaTabelaEmpresa = ((Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.empresa")).booleanValue();
    		BigDecimal codTabela = null;
    		BigDecimal codTabEmpresa = null;
    		if (usaTabelaEmpresa) {
    			try {
    				DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
    						.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp});
    				codTabEmpresa = empVO.asBigDecimal("CODTAB");
    			} catch (FinderException e) {
    				// Empresa sem registro financeiro: segue pelo tipo de tabela.
    			}
    		}
    		// With the company parameter on, a CODTAB on EmpresaFinanceiro overrides tipoTabela. A
    		// missing EmpresaFinanceiro row (FinderException) or a null CODTAB falls through to
    		// tipoTabela.
    		if (usaTabelaEmpresa && codTabEmpresa != null) {
    			codTabela = codTabEmpresa;
    		} else if (tipoTabela == 0) {
    			codTabela = BigDecimalUtil.ZERO_VALUE;
    		} else {
    			StringBuffer buf = new StringBuffer();
    			NativeSql sql = new NativeSql(jdbc);
    			switch (tipoTabela) {
    				case 1:
    					buf.append(" SELECT R.CODTAB ");
    					buf.append(" FROM TGFVEN V , TSIREG R ");
    					buf.append(" WHERE V.CODVEND = ? ");
    					buf.append("   AND V.CODREG = R.CODREG ");
    					sql.addParameter(codVendedor);
    					break;
    				case 2:
    					buf.append(" SELECT R.CODTAB ");
    					buf.append(" FROM TGFPAR V , TSIREG R ");
    					buf.append(" WHERE V.CODPARC = ? ");
    					buf.append(" AND V.CODREG = R.CODREG ");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				case 3:
    					buf.append(" SELECT T.CODTAB ");
    					buf.append(" FROM TGFPAR P , TGFTPP T ");
    					buf.append(" WHERE P.CODPARC = ? ");
    					buf.append(" AND P.CODTIPPARC = T.CODTIPPARC ");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				case 4:
    					buf.append(" SELECT P.CODTAB ");
    					buf.append(" FROM TGFPAR P ");
    					buf.append(" WHERE P.CODPARC = ? ");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				case 5:
    					buf.append(" SELECT TPV1.CODTAB ");
    					buf.append(" FROM TGFTPV TPV1");
    					buf.append(" WHERE TPV1.CODTIPVENDA = ? ");
    					// Picks the price table of the latest DHALTER for the sale type. The code
    					// is bound twice because it appears in both the outer query and the
    					// subquery.
    					buf.append(" AND TPV1.DHALTER = (SELECT MAX(TPV2.DHALTER) ");
    					buf.append("                  FROM TGFTPV TPV2");
    					buf.append("                 WHERE TPV2.CODTIPVENDA = ?)");
    					sql.addParameter(codTipoVenda);
    					sql.addParameter(codTipoVenda);
    					break;
    				case 6:
    					buf.append(" SELECT L.CODTAB ");
    					buf.append(" FROM TGFLOC L ");
    					buf.append(" WHERE L.CODLOCAL = ? ");
    					sql.addParameter(codLocal);
    					break;
    				case 7:
    					buf.append(" SELECT T.CODTAB ");
    					buf.append(" FROM TGFNPV T ");
    					buf.append(" WHERE T.CODTIPVENDA = ? ");
    					buf.append("   AND T.CODVEND = ?");
    					sql.addParameter(codTipoVenda);
    					sql.addParameter(codVendedor);
    					break;
    				case 8:
    					buf.append("   SELECT");
    					buf.append("   nullValue(P.CODTAB,0), ");
    					buf.append("   CASE");
    					buf.append("      WHEN CODTAB IS NULL THEN 3");
    					buf.append("      ELSE 1");
    					buf.append("   END");
    					buf.append("   FROM TGFPAR P");
    					buf.append("   WHERE");
    					buf.append("   P.CODPARC = ?");
    					buf.append(" UNION");
    					buf.append("   SELECT");
    					buf.append("   T.CODTAB, 2");
    					buf.append("   FROM TGFNPV T");
    					buf.append("   WHERE");
    					buf.append("   T.CODTIPVENDA = ?");
    					buf.append("   AND T.CODVEND = ?");
    					// The second column ranks the rows and only the first row is read. The
    					// partner's own table ranks 1, the TGFNPV row for sale type and seller
    					// ranks 2, and a partner without a table ranks 3 and is returned as 0.
    					// Example: a partner with no CODTAB and no TGFNPV row yields 0.
    					buf.append(" ORDER BY 2");
    					sql.addParameter(codParcOuRegOuPerf);
    					sql.addParameter(codTipoVenda);
    					sql.addParameter(codVendedor);
    					break;
    				case 9:
    					buf.append(" SELECT E.CODTAB");
    					buf.append(" FROM TGFPAEM E ");
    					buf.append(" WHERE E.CODPARC = ?");
    					buf.append(" AND E.CODEMP = ?");
    					sql.addParameter(codParcOuRegOuPerf);
    					sql.addParameter(codEmp);
    					break;
    				// Types 1000 and 1001 take codParcOuRegOuPerf directly as a region code or a
    				// partner-type code, not as a partner.
    				case 1000:
    					buf.append(" SELECT R.CODTAB ");
    					buf.append(" FROM TSIREG R ");
    					buf.append(" WHERE ");
    					buf.append(" R.CODREG = ? ");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				case 1001:
    					buf.append(" SELECT T.CODTAB ");
    					buf.append(" FROM TGFTPP T ");
    					buf.append(" WHERE T.CODTIPPARC = ?");
    					sql.addParameter(codParcOuRegOuPerf);
    					break;
    				default:
    					throw new IllegalArgumentException("Tipo de tabela desconhecido no parâmetro 'TIPTABPRECOS': " + tipoTabela);
    			}
    			ResultSet rset = sql.executeQuery(buf);
    			if (rset.next()) {
    				codTabela = rset.getBigDecimal(1);
    			}
    		}
    		return codTabela;
    	} finally {
    		if (jdbc != null) {
    			jdbc.closeSession();
    		}
    	}
    }

    public static String getControleParaCusto(String controle) throws Exception {
    	boolean custoPorControle = ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();
    	// Returns a single space, never an empty string, when cost by control is off or controle
    	// is null or empty.
    	return (custoPorControle) && (controle != null) && (controle.length() > 0) ? controle : " ";
    }

    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg) throws Exception {
    	return getCotacaoMoeda(codMoeda, dataNeg, null);
    }

    public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp dataNeg, BigDecimal valor) throws Exception {
    	BigDecimal result = BigDecimalUtil.ZERO_VALUE;
    	JdbcWrapper jdbc = null;
    	try {
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		int procMoe = ((BigDecimal)MGECoreParameter.getParameter("procedimento.com.moeda")).intValue();
          	int procMoeInex = ((BigDecimal)MGECoreParameter.getParameter("procedimento.com.moeda.inexistente")).intValue();
          	// Obtém a data para a moeda; sem cotação nessa data, pesquisa uma data mais antiga ou mais nova.
        	Timestamp dataMoeda = null;
        	// procMoe 2 or above, or a null negotiation date, uses today's date. Value 3 moves it
        	// to the first day of the month and 4 to the last day. Any other value of 2 or above
        	// keeps today.
        	if ((procMoe >= 2) || (dataNeg == null))	{
        		dataMoeda = new Timestamp(TimeUtils.getToday());
        		if (procMoe == 3) { // Primeiro dia do mês
        			dataMoeda = new Timestamp(TimeUtils.getMonthStart(dataMoeda.getTime()));
        		} else if (procMoe == 4) {// Último dia do mês
        			dataMoeda = new Timestamp(TimeUtils.getMonthEnd(dataMoeda.getTime()));
        		}
        	} else {
        		dataMoeda = dataNeg;
        	}
        	
        	NativeSql sql = new NativeSql(jdbc);
        	StringBuffer buf = new StringBuffer();
        	buf.append(" SELECT COTACAO");
        	buf.append(" FROM TSICOT");
        	buf.append(" WHERE CODMOEDA = ?");
        	buf.append(" AND DTMOV = ?");
        	sql.addParameter(codMoeda);
        	sql.addParameter(dataMoeda);
        	ResultSet rset = sql.executeQuery(buf);
        	if (rset.next()) {
        		result = rset.getBigDecimal(1);
        	} else {
        		StringBuffer bufAnt = new StringBuffer();
        		bufAnt.append(" SELECT COTACAO");
        		bufAnt.append(" FROM TSICOT C1");
        		bufAnt.append(" WHERE CODMOEDA = ?");
        		bufAnt.append(" AND DTMOV =");
        		bufAnt.append("  (SELECT MAX(C2.DTMOV) FROM TSICOT C2");
        		bufAnt.append("   WHERE C2.CODMOEDA = ?");
        		bufAnt.append("   AND C2.DTMOV < ?)");
        		
        		StringBuffer bufProx = new StringBuffer();
        		bufProx.append(" SELECT COTACAO");
        		bufProx.append(" FROM TSICOT C1");
        		bufProx.append(" WHERE CODMOEDA = ?");
        		bufProx.append(" AND DTMOV =");
        		bufProx.append(" (SELECT MIN(C2.DTMOV) FROM TSICOT C2");
        		bufProx.append(" WHERE C2.CODMOEDA = ?");
        		bufProx.append(" AND C2.DTMOV > ?)");
        		
        		// Used only when no rate exists on the exact date. 0 takes the latest earlier
        		// rate, 1 the earliest later rate, and 2 averages both. Any other value leaves the
        		// result at zero.
        		switch (procMoeInex) {
        			case 0:
        				// The statement object is reused, so the parameters of the exact-date
        				// query are cleared before binding the three needed here.
        				sql.cleanParameters();
        				sql.addParameter(codMoeda);
        				sql.addParameter(codMoeda);
        				sql.addParameter(dataMoeda);
		          		rset = sql.executeQuery(bufAnt);
		          		if (rset.next()) {
		          			result = rset.getBigDecimal(1);
		          		}
		          		break;
			         case 1:
			        	 	sql.cleanParameters();
				    		sql.addParameter(codMoeda);
				   			sql.addParameter(codMoeda);
				   			sql.addParameter(dataMoeda);
			                rset = sql.executeQuery(bufProx);
			                if (rset.next()) {
			                	result = rset.getBigDecimal(1);
			                }
			                break;
		             case 2:
		            	 	sql.cleanParameters();
					      	sql.addParameter(codMoeda);
							sql.addParameter(codMoeda);
							sql.addParameter(dataMoeda);
			                rset = sql.executeQuery(bufAnt);
			                double cotacaoAnt = 0.0D;
			                if (rset.next()) {
			                	cotacaoAnt = rset.getDouble(1);
			                }
			                // No new parameters are bound here: bufProx takes the same three
			                // values in the same order as bufAnt.
			                rset = sql.executeQuery(bufProx);
			                double cotacaoProx = 0.0D;
			                if (rset.next()) {
			                	cotacaoProx = rset.getDouble(1);
			                }
			                // A zero rate counts as not found. Example: 5.0 before and 5.4 after
			                // give 5.2. Only 5.0 found gives 5.0.
			                if (cotacaoAnt == 0.0D) {
			                	result = BigDecimalUtil.valueOf(cotacaoProx);
		                  	} else if (cotacaoProx == 0.0D) {
		                	  	result = BigDecimalUtil.valueOf(cotacaoAnt);
		                  	} else {
		                  		result = BigDecimalUtil.valueOf((cotacaoAnt + cotacaoProx) / 2.0D);
		                  	}
		                  	break;
        		}
        	}
        	// Without a value to convert, the rate itself is returned, with a null rate mapped to
        	// zero.
        	if (valor == null) {
        		if (result == null) {
	        		return BigDecimal.ZERO;
	        	}
	        	return result;
        	}
        	// Aqui trata a conversão.
        	if (BigDecimalUtil.getValueOrZero(result).doubleValue() != 0.0D) {
        		return BigDecimal.valueOf(valor.multiply(result).doubleValue());
        	}
        	if (valor == null) {
        		return BigDecimal.ZERO;
        	}
        	return valor;
    	} finally {
    		if (jdbc != null) {
    			jdbc.closeSession();
    		}
    	}
    }

    public static int getDecimaisPrecoGlobal() throws Exception {
    	// Obtém o parâmetro de Decimais de Custo.
        int parDecimaisCusto = ((BigDecimal)MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        // More than 4 decimals are kept only when ST is embedded in the price. Otherwise they are
        // kept when the database type is not 1, or when the VLRUNIT column is FLOAT (6) or DOUBLE
        // (8) in java.sql.Types. In every other case the result is capped at 4.
        if (parDecimaisCusto > 4) {
        	boolean parSTEmbutido = ((Boolean)MGECoreParameter.getParameter("com.usa.st.embutido.no.preco")).booleanValue();
    		if (!parSTEmbutido) {
    			EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
    			if (dao.getDatabaseType() == 1) {
    				EntityPropertyDescriptor epd = (EntityPropertyDescriptor)dao.getSQLProvider()
                    		.getPersistentFieldsByName().get("VLRUNIT");
    				if ((epd.getColumnMetadata().getSqlDataType() != 6) && 
    		            	(epd.getColumnMetadata().getSqlDataType() != 8)) {
    					parDecimaisCusto = 4;
    				}
    			}
    		}
        }
        // A zero or negative parameter falls back to 2 decimals.
        return parDecimaisCusto > 0 ? parDecimaisCusto : 2;
    }

    public static BigDecimal getDescontoFOB(BigDecimal codEmp, BigDecimal codGrupoProd, BigDecimal codProd)
            throws Exception {
        BigDecimal result = BigDecimalUtil.ZERO_VALUE;
        JdbcWrapper jdbc = null;
        try {
        	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        	
        	NativeSql sql = new NativeSql(jdbc);
        	StringBuffer buf = new StringBuffer();
	        buf.append(" SELECT VLRDESC");
	        buf.append(" FROM TGFDFO");
	        buf.append(" WHERE CODEMP = ?");
	        buf.append(" AND CODGRUPOPROD = ?");
	        buf.append(" AND (CODPROD = 0 OR CODPROD = ?)");
	        // Only the first row is read. Sorting CODPROD descending puts the row for a positive
	        // codProd ahead of the group-wide row with CODPROD = 0.
	        buf.append(" ORDER BY CODPROD DESC");
	        sql.addParameter(codEmp);
	        sql.addParameter(codGrupoProd);
	        sql.addParameter(codProd);
	        
	        ResultSet rset = sql.executeQuery(buf);
	        if (rset.next()) {
	        	result = rset.getBigDecimal(1);
	        }
	        return result;
        } finally {
        	if (jdbc != null) {
        		jdbc.closeSession();
        	}
        }
    }

    public static BigDecimal getDescontoFOBRegiao(BigDecimal codParc) throws Exception {
    	BigDecimal result = BigDecimalUtil.ZERO_VALUE;
    	JdbcWrapper jdbc = null;
    	try {
    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		
    		NativeSql sql = new NativeSql(jdbc);
    		StringBuffer buf = new StringBuffer();
    		buf.append(" SELECT REG.PERCDESCFOB");
    		buf.append(" FROM TSIREG REG");
    		buf.append(" , TGFPAR PAR");
    		buf.append(" WHERE PAR.CODPARC = ?");
    		buf.append(" AND REG.CODREG = PAR.CODREG");
    		sql.addParameter(codParc);
    		
    		ResultSet rset = sql.executeQuery(buf);
    		// Returns zero when the partner or its region has no row.
    		if (rset.next()) {
    			result = rset.getBigDecimal(1);
    		}
    		return result;
    	} finally {
    		if (jdbc != null) {
    			jdbc.closeSession();
    		}
    	}
    }

	/**
	 * Holder for the product tax data kept in the session cache, one instance per company and
	 * product.
	 */
	public static class InfoProdutoEmpresa {
		public String tipSubst;
		public String temIcms;
		public BigDecimal grupoIcms;
		public BigDecimal grupoIcms2;
		public String usoProd;
		public BigDecimal codIcmsFast;
		public BigDecimal mvaPadrao;
		public BigDecimal aliquotaGeral;
		public BigDecimal codEspecSt;
		public String temIpiCompra;
		public String temIpiVenda;
		public BigDecimal cstIpiEnt;
		public BigDecimal cstIpiSai;
		public BigDecimal codEnqIpiEnt;
		public BigDecimal codEnqIpiSai;
	}

	public static BigDecimal getDescontoMaximoGrupoProduto(BigDecimal codEmp, BigDecimal codGrupoProd, Timestamp data, BigDecimal nuTab) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queDescMaxGrupo = new NativeSql(jdbc);
			queDescMaxGrupo.appendSql(" SELECT DESCMAX");
			queDescMaxGrupo.appendSql(" FROM TGFDMG");
			queDescMaxGrupo.appendSql(" WHERE CODEMP = :CODEMP");
			queDescMaxGrupo.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD");
			// The lowest CODTAB under the given NUTAB is used. Sorting ascending makes the
			// smallest DESCMAX among overlapping date ranges win, and no row or a null value gives
			// zero.
			queDescMaxGrupo.appendSql(" AND CODTAB = (SELECT MIN(CODTAB) FROM TGFTAB WHERE NUTAB = :NUTAB)");
			queDescMaxGrupo.appendSql(" AND DTINICIAL <= :DTNEG");
			queDescMaxGrupo.appendSql(" AND DTFINAL >= :DTNEG");
			queDescMaxGrupo.appendSql(" ORDER BY DESCMAX");
			queDescMaxGrupo.setNamedParameter("CODEMP", codEmp);
			queDescMaxGrupo.setNamedParameter("CODGRUPOPROD", codGrupoProd);
			queDescMaxGrupo.setNamedParameter("NUTAB", nuTab);
			queDescMaxGrupo.setNamedParameter("DTNEG", data);
			ResultSet rset = queDescMaxGrupo.executeQuery();
			BigDecimal result = BigDecimal.ZERO;

			if (rset.next()) {
				result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}

			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static Timestamp getDataVigorParaPrecoTabela(DynamicVO cabVO) throws Exception {
		String campo = null;
		// 1 picks DTENTSAI, 2 picks DTMOV, 3 picks DTFATUR, and any other value falls back to
		// DTNEG. An empty chosen field throws.
		int dtPDtVigor = MGECoreParameter.getParameterAsInt("com.campo.calculo.data.vigor.tab.preco");
		switch(dtPDtVigor) {
		case 1:
			campo = "DTENTSAI";
			break;
		case 2:
			campo = "DTMOV";
			break;
		case 3:
			campo = "DTFATUR";
			break;
		default:
			campo = "DTNEG";
		}

		Timestamp dtVigor = cabVO.asTimestamp(campo);
		if (dtVigor == null) {
			throw new Exception(new StringBuilder("O campo \"").append(campo).append("\" deve ser informado.").toString());
		} else {
			return dtVigor;
		}
	}

	public static BigDecimal getEmpresaParaCusto(BigDecimal codEmpresa, BigDecimal codEmpresaNegociacao, String tipoMovimento) throws Exception {
		boolean custoPorEmpresa = (Boolean)MGECoreParameter.getParameter("controla.custo.empresa");
		if (custoPorEmpresa) {
			boolean custoPorEmpresaTransf = (Boolean)MGECoreParameter.getParameter("controla.custo.empresa.trans");
			// The transfer check ignores case. The negotiation company is used only when transfer
			// costing is also enabled.
			return "T".equals(tipoMovimento.toUpperCase()) && custoPorEmpresaTransf ? codEmpresaNegociacao : codEmpresa;
		} else {
			// With cost per company off, every company's cost goes to company 1.
			return BigDecimalUtil.valueOf(1L);
		}
	}

	public static BigDecimal getGrupoICMSParceiro(BigDecimal codEmp, BigDecimal codParc) throws Exception {
		boolean paramImpostosPorEmpresa = (Boolean)MGECoreParameter.getParameter("com.impostos.por.empresa");
		DynamicVO paemVO = null;

		try {
			// A missing row raises FinderException and is ignored here, giving zero, as does the
			// parameter being off.
			paemVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[]{codEmp, codParc});
		} catch (FinderException e) {
		}

		return paemVO != null && paramImpostosPorEmpresa
				? BigDecimalUtil.getValueOrZero(paemVO.asBigDecimal("GRUPOICMS")) : BigDecimal.ZERO;
	}

	public static Object getInfoProdutoEmpresa(int tipo, int codEmp, BigDecimal codProd) throws Exception {
		return getInfoProdutoEmpresa(tipo, codEmp, codProd, null);
	}

	public static Object getInfoProdutoEmpresa(int tipo, int codEmp, DynamicVO produtoVO) throws Exception {
		return getInfoProdutoEmpresa(tipo, codEmp, null, produtoVO);
	}

	public static Object getInfoProdutoEmpresa(int tipo, int codEmp, BigDecimal codProd, DynamicVO produtoVO) throws Exception {
		ComercialUtils.InfoProdutoEmpresaParam param = new ComercialUtils.InfoProdutoEmpresaParam();
		param.codEmp = codEmp;
		param.tipo = tipo;
		param.codProd = codProd;
		param.produtoVO = produtoVO;
		// These overloads never force per-company taxes, so the per-company query runs only when
		// the global parameter is set.
		param.usarImpostosPorEmpresa = false;
		return getInfoProdutoEmpresa(param);
	}

	public static boolean usaCacheICMS() throws Exception {
		int paramUsaCacheCalcImp = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.utilizar.cache.para.calculo.de.impostos")).intValue();
		// Value 1 always uses the cache and value 3 uses it only while hasEnoughHeap(3000L) holds.
		// Any other value, or null read as 0, disables it.
		return paramUsaCacheCalcImp == 1 || paramUsaCacheCalcImp == 3 && SystemEnvironmentStats.hasEnoughHeap(3000L);
	}

	public static Object getInfoProdutoEmpresa(ComercialUtils.InfoProdutoEmpresaParam param) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		ComercialUtils.InfoProdutoEmpresa infoProdutoEmpresa = null;
		int tipo = param.tipo;
		int codEmp = param.codEmp;
		BigDecimal codProd = param.codProd;
		DynamicVO produtoVO = param.produtoVO;
		boolean usarImpostosPorEmpresa = param.usarImpostosPorEmpresa;
		// The session cache key holds only the company and the product code, with produtoVO's
		// CODPROD taking precedence and a null codProd counting as 0. Results cached under one
		// value of usarImpostosPorEmpresa are reused for calls made with the other.
		String cacheKey = new StringBuilder("getInfoProdutoEmpresa.session.cache@").append(codEmp).append(":").append(produtoVO != null ? produtoVO.asLong("CODPROD") : BigDecimalUtil.getValueOrZero(codProd).longValue()).toString();
		if (JapeSession.hasCurrentSession()) {
			infoProdutoEmpresa = (ComercialUtils.InfoProdutoEmpresa)JapeSession.getProperty(cacheKey);
		}

		if (infoProdutoEmpresa == null) {
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				PreparedStatement pstm = null;
				ResultSet rs = null;
				if (produtoVO != null) {
					codProd = produtoVO.asBigDecimal("CODPROD");
				}

				boolean paramImpostosPorEmpresa = (Boolean)MGECoreParameter.getParameter("com.impostos.por.empresa");
				if (paramImpostosPorEmpresa || usarImpostosPorEmpresa) {
					try {
						if (usaCacheICMS()) {
							rs = getInfoProdutoEmpresaInCache(jdbcWrapper, BigDecimal.valueOf(codEmp), codProd);
						} else {
							pstm = getStatementFromCache(jdbcWrapper, ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa1.sql");
							pstm.setBigDecimal(1, BigDecimalUtil.valueOf(codEmp));
							// The product code is bound to two placeholders. The in-memory variant
							// binds -1 to both slots and then filters rows by CODPROD itself.
							pstm.setBigDecimal(2, BigDecimalUtil.getValueOrZero(codProd));
							pstm.setBigDecimal(3, BigDecimalUtil.getValueOrZero(codProd));
							rs = pstm.executeQuery();
						}

						// Only the first row is read. The IPI fields are filled only by this
						// per-company query, and both fallbacks leave them null.
						if (rs.next()) {
							infoProdutoEmpresa = new ComercialUtils.InfoProdutoEmpresa();
							infoProdutoEmpresa.tipSubst = rs.getString("TIPSUBST");
							infoProdutoEmpresa.temIcms = rs.getString("TEMICMS");
							infoProdutoEmpresa.grupoIcms = rs.getBigDecimal("GRUPOICMS");
							infoProdutoEmpresa.grupoIcms2 = rs.getBigDecimal("GRUPOICMS2");
							infoProdutoEmpresa.usoProd = rs.getString("USOPROD");
							infoProdutoEmpresa.codIcmsFast = rs.getBigDecimal("CODICMSFAST");
							infoProdutoEmpresa.mvaPadrao = rs.getBigDecimal("MVAPADRAO");
							infoProdutoEmpresa.aliquotaGeral = rs.getBigDecimal("ALIQGERAL");
							infoProdutoEmpresa.codEspecSt = rs.getBigDecimal("CODESPECST");
							infoProdutoEmpresa.temIpiCompra = rs.getString("TEMIPICOMPRA");
							infoProdutoEmpresa.temIpiVenda = rs.getString("TEMIPIVENDA");
							infoProdutoEmpresa.cstIpiEnt = rs.getBigDecimal("CSTIPIENT");
							infoProdutoEmpresa.cstIpiSai = rs.getBigDecimal("CSTIPISAI");
							infoProdutoEmpresa.codEnqIpiEnt = rs.getBigDecimal("CODENQIPIENT");
							infoProdutoEmpresa.codEnqIpiSai = rs.getBigDecimal("CODENQIPISAI");
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				}

				// With no per-company row, the caller's product VO is preferred over a database
				// lookup. Null numbers become zero here, except CODESPECST.
				if (infoProdutoEmpresa == null && produtoVO != null) {
					infoProdutoEmpresa = new ComercialUtils.InfoProdutoEmpresa();
					infoProdutoEmpresa.tipSubst = produtoVO.asString("TIPSUBST");
					infoProdutoEmpresa.temIcms = produtoVO.asString("TEMICMS");
					infoProdutoEmpresa.grupoIcms = produtoVO.asBigDecimalOrZero("GRUPOICMS");
					infoProdutoEmpresa.grupoIcms2 = produtoVO.asBigDecimalOrZero("GRUPOICMS2");
					infoProdutoEmpresa.usoProd = produtoVO.asString("USOPROD");
					infoProdutoEmpresa.codIcmsFast = produtoVO.asBigDecimalOrZero("CODICMSFAST");
					infoProdutoEmpresa.mvaPadrao = produtoVO.asBigDecimalOrZero("MVAPADRAO");
					infoProdutoEmpresa.aliquotaGeral = produtoVO.asBigDecimalOrZero("ALIQGERAL");
					infoProdutoEmpresa.codEspecSt = produtoVO.asBigDecimal("CODESPECST");
				} else if (infoProdutoEmpresa == null && BigDecimalUtil.getValueOrZero(codProd).compareTo(BigDecimal.ZERO) != 0) {
					pstm = getStatementFromCache(jdbcWrapper, ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa2.sql");
					pstm.setBigDecimal(1, BigDecimalUtil.getValueOrZero(codProd));

					try {
						rs = pstm.executeQuery();
						if (rs.next()) {
							infoProdutoEmpresa = new ComercialUtils.InfoProdutoEmpresa();
							infoProdutoEmpresa.tipSubst = rs.getString("TIPSUBST");
							infoProdutoEmpresa.temIcms = rs.getString("TEMICMS");
							infoProdutoEmpresa.grupoIcms = rs.getBigDecimal("GRUPOICMS");
							infoProdutoEmpresa.grupoIcms2 = rs.getBigDecimal("GRUPOICMS2");
							infoProdutoEmpresa.usoProd = rs.getString("USOPROD");
							infoProdutoEmpresa.codIcmsFast = rs.getBigDecimal("CODICMSFAST");
							infoProdutoEmpresa.mvaPadrao = rs.getBigDecimal("MVAPADRAO");
							infoProdutoEmpresa.aliquotaGeral = rs.getBigDecimal("ALIQGERAL");
							infoProdutoEmpresa.codEspecSt = rs.getBigDecimal("CODESPECST");
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				}

				// A null result is stored too. It reads back the same as a miss, so a product
				// found nowhere is queried again on every call.
				if (JapeSession.hasCurrentSession()) {
					JapeSession.putProperty(cacheKey, infoProdutoEmpresa);
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		if (infoProdutoEmpresa != null) {
			// Tipo 2 and 4 turn null into zero and tipo 5 returns the whole holder. Any other
			// tipo, or no data at all, returns null.
			switch(tipo) {
			case 0:
				return infoProdutoEmpresa.tipSubst;
			case 1:
				return infoProdutoEmpresa.temIcms;
			case 2:
				return BigDecimalUtil.getValueOrZero(infoProdutoEmpresa.grupoIcms);
			case 3:
				return infoProdutoEmpresa.usoProd;
			case 4:
				return BigDecimalUtil.getValueOrZero(infoProdutoEmpresa.codIcmsFast);
			case 5:
				return infoProdutoEmpresa;
			default:
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * With a ReusableConnection, statements are kept on the connection by query name. A reused one
	 * has its old parameters cleared before binding.
	 */
	private static PreparedStatement getStatementFromCache(JdbcWrapper jdbcWrapper, Class baseClass, String queryName) throws Exception {
		PreparedStatement pstm = null;
		Connection c = jdbcWrapper.getConnection();
		if (c instanceof ReusableConnection) {
			pstm = (PreparedStatement)((ReusableConnection)c).getStatementFromCache(queryName);
			if (pstm == null) {
				pstm = jdbcWrapper.getPreparedStatementForSearch(getSqlInfoProdutoEmpresa(baseClass, queryName).toString());
				((ReusableConnection)c).addStatementToCache(queryName, (AutoCloseableStatement)pstm);
			} else {
				pstm.clearParameters();
				pstm.clearWarnings();
			}
		} else {
			pstm = jdbcWrapper.getPreparedStatementForSearch(getSqlInfoProdutoEmpresa(baseClass, queryName).toString());
		}

		return pstm;
	}

	private static String getSqlInfoProdutoEmpresa(Class baseClass, String queryName) throws Exception {
		return NativeSql.loadSQLFromResource(baseClass, queryName);
	}

	public static ResultSet getInfoProdutoEmpresaInCache(JdbcWrapper jdbcWrapper, final BigDecimal codEmp, final BigDecimal codProd) throws Exception {
		// One dataset is cached per company, holding every row the query returns for that company.
		// The product is picked out afterwards by the in-memory filter.
		String cacheKey = new StringBuilder(String.valueOf(ComercialUtils.class.getName())).append(":getInfoProdutoEmpresaInCache_cache@").append(codEmp).toString();
		InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbcWrapper, new InMemoryDataSet.DatasetPreparer() {
			public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
				sql.loadSql(ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa1.sql");
				sql.addParameter(codEmp);
				sql.addParameter(BigDecimal.ONE.negate());
				sql.addParameter(BigDecimal.ONE.negate());
				ds.addObservingTable("TGFPEM");
			}
		});
		InMemoryDataSet.Query q = mds.query();
		return q.filter(new InMemoryDataSet.Filter() {
			public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
				// A null CODPROD on either side counts as 0, so a null codProd matches rows whose
				// CODPROD is null or 0.
				BigDecimal rowCodProd = BigDecimalUtil.getValueOrZero(r.asBigDecimal("CODPROD"));
				return rowCodProd.compareTo(BigDecimalUtil.getValueOrZero(codProd)) == 0;
			}
		}).sortedBy(new String[]{"CODEMP", "CODPROD"}).exec();
	}

	public static BigDecimal getLocalParaCusto(BigDecimal codLocal) throws Exception {
		boolean custoPorLocal = (Boolean)MGECoreParameter.getParameter("controla.custo.local");
		return custoPorLocal ? codLocal : BigDecimalUtil.ZERO_VALUE;
	}

	public static BigDecimal getMenorLocalComEstoque(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			StringBuffer menorLocalbuf = new StringBuffer();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer restricoesBuf = new StringBuffer();
			restricoesBuf.append(" SELECT *");
			restricoesBuf.append(" FROM TGFREP");
			restricoesBuf.append(" WHERE CODTIPOPER = ?");
			restricoesBuf.append(" AND TIPREST = 'B'");
			sql.addParameter(codTipOper);
			ResultSet rset = sql.executeQuery(restricoesBuf);
			String tipoRestricao = null;
			StringBuffer locaisRestricaoBuf = new StringBuffer();

			while(rset.next()) {
				if (tipoRestricao == null) {
					tipoRestricao = rset.getString("RESTRICAO");
				}

				if (locaisRestricaoBuf.length() > 0) {
					locaisRestricaoBuf.append(",");
				}

				locaisRestricaoBuf.append(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODCOLREST")).toString());
			}

			sql.cleanParameters();
			menorLocalbuf.append(" SELECT");
			// Locations with no TGFOSL order for this operation get 32000, so they sort after the
			// ordered ones.
			menorLocalbuf.append(" CASE WHEN OSL.ORDEM IS NULL THEN 32000 ELSE OSL.ORDEM END AS ORDEM");
			menorLocalbuf.append(" , EST.CODLOCAL");
			menorLocalbuf.append(" , (EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
			menorLocalbuf.append(" FROM TGFEST EST");
			menorLocalbuf.append(" LEFT JOIN TGFOSL OSL ON OSL.CODTIPOPER = ? AND OSL.CODLOCAL = EST.CODLOCAL");
			menorLocalbuf.append(" WHERE EST.CODPROD = ?");
			// Stock is matched for the company itself and for the codes 500 above and 500 below
			// it, with codEmp bound three times.
			menorLocalbuf.append(" AND EST.CODEMP IN (?, ? + 500, ? - 500)");
			menorLocalbuf.append(" AND EST.ATIVO = 'S'");
			sql.addParameter(codTipOper);
			sql.addParameter(codProd);
			sql.addParameter(codEmp);
			sql.addParameter(codEmp);
			sql.addParameter(codEmp);
			if (locaisRestricaoBuf.length() > 0) {
				// The first restriction row's RESTRICAO decides the filter: "S" keeps only the
				// listed locations, and anything else excludes them. The list holds numbers
				// formatted by BigDecimal.
				menorLocalbuf.append(" AND EST.CODLOCAL ").append("S".equals(tipoRestricao) ? "IN(" : "NOT IN(").append(locaisRestricaoBuf.toString()).append(')');
			}

			menorLocalbuf.append(" ORDER BY 1, 2");
			rset = sql.executeQuery(menorLocalbuf);
			int codLocalPrimeiro = -1;
			int codLocal = 0;

			// Prefers the first location in order with positive stock; otherwise the first location found
			while(rset.next() && codLocal == 0) {
				if (codLocalPrimeiro == -1) {
					codLocalPrimeiro = rset.getInt("CODLOCAL");
				}

				if (rset.getDouble("ESTOQUE") > 0.0D) {
					codLocal = rset.getInt("CODLOCAL");
				}
			}

			if (codLocal == 0 && codLocalPrimeiro != -1) {
				codLocal = codLocalPrimeiro;
			}

			return BigDecimalUtil.valueOf(codLocal);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static BigDecimal getMultiplicadorQuantidade(BigDecimal codProd, String codVol, String controle) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO prodVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
		BigDecimal result = null;
		// If the requested unit is the product's own, the result is null rather than 1. Null is
		// also returned when no alternative unit is found.
		if (!codVol.equals(prodVO.asString("CODVOL"))) {
			DynamicVO voaVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVol, controle);
			if (voaVO != null) {
				if ("M".equals(voaVO.asString("DIVIDEMULTIPLICA"))) {
					// For "M", a QUANTIDADE of 12 gives 1/12. Any other value returns 12
					// unchanged.
					result = BigDecimal.ONE.divide(voaVO.asBigDecimal("QUANTIDADE"), mathCtx);
				} else {
					result = voaVO.asBigDecimal("QUANTIDADE");
				}
			}
		}

		return result;
	}

	public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor) throws Exception {
		// The table type comes from a system parameter and is passed to the overload that takes it
		// explicitly.
		int tipoTabela = ((BigDecimal)MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		return getNumeroUnicoTabela(codEmp, codParc, codVendedor, codTipoVenda, codLocal, dataVigor, tipoTabela);
	}

	   public static class ResultadoValidaEstoque {

	        BigDecimal qtdEst;
	        String valEst;

	        public BigDecimal getQtdEst() {
	            return qtdEst;
	        }

	        public String getValEst() {
	            return valEst;
	        }
	    }

	    /**
	     * Returns the NUTAB of the price table in force at dataVigor. The session property
	     * "usa.tabela.preco.alternativa", when set, overrides the table normally chosen from
	     * company, partner, vendor, sale type and local.
	     */
	    public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParcOuRegOuPerf, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor, int tipoTabela)
	            throws Exception {

	        BigDecimal codTabela = JapeSession.getPropertyAsBigDecimal("usa.tabela.preco.alternativa");

	        if (codTabela == null) {

	            codTabela = ComercialUtils.getCodTabelaPreco(codEmp, codParcOuRegOuPerf, codVendedor, codTipoVenda, codLocal, dataVigor, tipoTabela);
	        }

	        return ComercialUtils.getNumeroUnicoTabela(dataVigor, codTabela);
	    }

	    /**
	     * Returns the NUTAB of the row with the latest DTVIGOR not after dataVigor, or null when
	     * codTabela has no row in force by then.
	     */
	    public static BigDecimal getNumeroUnicoTabela(Timestamp dataVigor, BigDecimal codTabela) throws Exception {
	        JdbcWrapper jdbc = null;
	        BigDecimal result = null;

	        try {
			int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
	            // With price-table type 7 or 8 a missing table code gives null. Any other type
	            // looks up code zero instead.
	            if (codTabela == null && (tipoTabela == 7 || tipoTabela == 8)) {
	                return null;
	            }

	            codTabela = BigDecimalUtil.getValueOrZero(codTabela);
	            // A null date means today, so callers can pass null to get the table currently in
	            // force.
	            dataVigor = dataVigor == null ? new Timestamp(TimeUtils.getToday()) : dataVigor;

	            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	            NativeSql sql = new NativeSql(jdbc);
	            StringBuffer buf = new StringBuffer();

	            buf.append("SELECT T.NUTAB ");
	            buf.append("FROM TGFTAB T ");
	            buf.append("WHERE T.CODTAB = ? ");
	            buf.append("AND T.DTVIGOR <= ? ");
	            buf.append("AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
	            buf.append("FROM TGFTAB M ");
	            buf.append("WHERE M.CODTAB = ? ");
	            buf.append("AND M.DTVIGOR <= ?)");

	            // The code and date are bound twice because the outer query and the MAX subquery
	            // each use them, in that order.
	            sql.addParameter(codTabela);
	            sql.addParameter(dataVigor);
	            sql.addParameter(codTabela);
	            sql.addParameter(dataVigor);

	            ResultSet rset = sql.executeQuery(buf);

	            if (rset.next()) {
	                result = rset.getBigDecimal(1);
	            }
	        } finally {
	            JdbcWrapper.closeSession(jdbc);
	        }

	        return result;
	    }

	    public static BigDecimal getParceiroGNRE(DynamicVO cabVO) throws Exception {

	        DynamicVO empVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
	        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

	        // A GNRE partner is looked up only when both the operation type and the company's
	        // financial record enable GNRE and some substitution value is nonzero. Otherwise the
	        // result is zero.
	        if (topVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE") && (cabVO.asDouble("VLRSUBST") != 0 || cabVO.asDouble("VLRSTEXTRANOTATOT") != 0)) {

	            JdbcWrapper jdbcWrapper = null;

	            try {
	                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	                NativeSql sql = new NativeSql(jdbcWrapper);

	                sql.appendSql("SELECT UFS.CODPARCSECRECEST ");
	                sql.appendSql("FROM TGFPAR PAR ");
	                sql.appendSql(", TSICID CID ");
	                sql.appendSql(", TSIUFS UFS ");
	                sql.appendSql("WHERE PAR.CODPARC = ? ");
	                sql.appendSql("AND CID.CODCID = PAR.CODCID ");
	                // The partner is reached through the state of the partner's city. A missing
	                // state partner or a missing row also gives zero.
	                sql.appendSql("AND UFS.CODUF = CID.UF ");

	                sql.addParameter(cabVO.getProperty("CODPARC"));

	                ResultSet rset = sql.executeQuery();

	                if (rset.next()) {
	                    return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPARCSECRECEST"));
	                }
	            } finally {
	                JdbcWrapper.closeSession(jdbcWrapper);
	            }
	        }

	        return BigDecimal.ZERO;
	    }

	    public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codProd, int finalidade) throws Exception {

	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codProd = codProd;
	        params.finalidade = 1;
	        params.codParc = BigDecimal.ZERO;
	        params.codEmp = BigDecimal.ONE;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codProd, int finalidade, DynamicVO tgfTPV)
	            throws Exception {
	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codProd = codProd;
	        params.finalidade = 1;
	        params.codParc = BigDecimal.ZERO;
	        params.codEmp = BigDecimal.ONE;
	        params.tpvVO = tgfTPV;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codParc, BigDecimal codProd,BigDecimal codEmp, BigDecimal codLocal, int finalidade) throws Exception {
	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codParc = codParc;
	        params.codProd = codProd;
	        params.codEmp = codEmp;
	        params.codLocal = codLocal;
	        params.finalidade = finalidade;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    public static DescontoPromocao getPercentualPromocao(Timestamp data, BigDecimal codParc, BigDecimal codProd,BigDecimal codEmp, BigDecimal codLocal, int finalidade, DynamicVO tgfTPV)
	            throws Exception {
	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codParc = codParc;
	        params.codProd = codProd;
	        params.codEmp = codEmp;
	        params.codLocal = codLocal;
	        params.finalidade = finalidade;
	        params.tpvVO = tgfTPV;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    /**
	     * Partner, company and vendor come from the note, as zero when the note leaves them empty.
	     */
	    public static DescontoPromocao getPercentualPromocao(DynamicVO notaVO, Timestamp data, BigDecimal codProd, BigDecimal codLocal, int finalidade, DynamicVO tgfTPV) throws Exception {
	        ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

	        params.data = data;
	        params.codParc = notaVO.asBigDecimalOrZero("CODPARC");
	        params.codProd = codProd;
	        params.codEmp = notaVO.asBigDecimalOrZero("CODEMP");
	        params.codLocal = codLocal;
	        params.finalidade = finalidade;
	        params.codVend = notaVO.asBigDecimalOrZero("CODVEND");
	        params.tpvVO = tgfTPV;

	        return ComercialUtils.getPercentualPromocao(params);
	    }

	    /**
	     * Consulta a promo\u00e7\u00e3o vigente usando o arquivo queTGFDES.sql.
	     */
	    public static DescontoPromocao getPercentualPromocao(ParametrosPercentualPromocao params) throws Exception {
	        JdbcWrapper jdbc = null;
	        DescontoPromocao result = new DescontoPromocao();

	        try {

	            result.valor = BigDecimalUtil.ZERO_VALUE;
	            result.codLocal = BigDecimalUtil.ZERO_VALUE;

	            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	            // Runs before any lookup, so a forbidden parameter combination fails before a
	            // connection is taken.
	            validarDescontosGrandesCargas();

	            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.getCodProd() });
	            DynamicVO parcVO = null;

	            // Partner zero or null skips the partner lookup, and the partner discount group is
	            // then bound as an empty string.
	            if (BigDecimalUtil.getValueOrZero(params.getCodParc()).intValue() != 0) {
	                parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { params.getCodParc() });
	            }

	            jdbc = dwfEntityFacade.getJdbcWrapper();
	            NativeSql sql = new NativeSql(jdbc);

	            sql.loadSql(ComercialUtils.class, "queTGFDES.sql");

	            DynamicVO cabVO = null;
	            
	            if (params != null && params.getNuNota() != null) {
	                cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",params.getNuNota());
	                DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
	                // For operation types that trade in currency, the "$OPERACAO_MOEDA$" comment
	                // marker is removed so that part of queTGFDES.sql takes effect.
	                if(topVO != null && "S".equals(topVO.asString("OPERCOMMOEDA"))) {
	                	sql.removeSQLComment("$OPERACAO_MOEDA$");
	                }
	            }

	            sql.setNamedParameter("DT", params.getData());
	            sql.setNamedParameter("CODEMP", params.getCodEmp());
	            sql.setNamedParameter("CODPARC", params.getCodParc());
	            sql.setNamedParameter("CODPROD", params.getCodProd());

	            // The user's company is bound only for an authenticated session when the
	            // parameters allow it. Otherwise zero is bound.
	            if (AuthenticationInfo.getCurrentOrNull() != null && params.permiteEmpresaDoUsuario) {
	            	sql.setNamedParameter("CODEMPUSU", BigDecimalUtil.getValueOrZero(AuthenticationInfo.getCurrent().getUsuVO().getCODEMP()));
	            } else {
	            	sql.setNamedParameter("CODEMPUSU", BigDecimal.ZERO);
	            }

	            // Table resolution order: an explicit code first, then NUTAB, then the configured
	            // price-table rule.
	            BigDecimal codTab = params.getCodTab();

	            if (codTab == null) {
	                if (params.getNutab() != null) {

	                    NativeSql sqlCodTab = new NativeSql(jdbc);

	                    // NUTAB zero means the partner's own table, read from TGFPAR joined to
	                    // TGFCPL. Any other NUTAB is mapped to its CODTAB.
	                    if (params.getNutab().intValue() == 0) {
	                        sqlCodTab.appendSql(" SELECT");
	                        sqlCodTab.appendSql("    PAR.CODTAB");
	                        sqlCodTab.appendSql(" FROM TGFCPL CPL, TGFPAR PAR");
	                        sqlCodTab.appendSql(" WHERE");
	                        sqlCodTab.appendSql("    PAR.CODPARC = :CODPARC");
	                        sqlCodTab.appendSql("    AND CPL.CODPARC = PAR.CODPARC");

	                        sqlCodTab.setNamedParameter("CODPARC", params.getCodParc());
	                    } else {
	                        sqlCodTab.appendSql(" SELECT CODTAB FROM TGFTAB WHERE NUTAB = :NUTAB");
	                        sqlCodTab.setNamedParameter("NUTAB", params.getNutab());
	                    }

	                    ResultSet rsetCodTab = sqlCodTab.executeQuery();

	                    // If nothing matches, codTab stays null and is bound as null.
	                    if (rsetCodTab.next()) {
	                        codTab = rsetCodTab.getBigDecimal(1);
	                    }
	                } else {

	                    int tipTabPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
	                    // Requires a sale type record when neither a table code nor a NUTAB is
	                    // given.
	                    BigDecimal codTipoVenda = params.getTpvVO().asBigDecimal("CODTIPVENDA");

	                    codTab = ComercialUtils.getCodTabelaPreco(params.getCodEmp(), params.getCodParc(),params.getCodVend(), codTipoVenda, params.getCodLocal(), params.getData(), tipTabPreco);
	                    codTab = BigDecimalUtil.getValueOrZero(codTab);
	                }
	            }

	            sql.setNamedParameter("CODTAB", codTab);

	            // Finalidade 0 binds "V" with the caller's local. Finalidade 2 binds "C" and any
	            // other value binds "A", both with local zero.
	            if (params.getFinalidade() == 0) {
	                sql.setNamedParameter("CODLOCAL", params.getCodLocal());
	                sql.setNamedParameter("FINALIDADE", "V");
	            } else if (params.getFinalidade() == 2) {
	                sql.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
	                sql.setNamedParameter("FINALIDADE", "C");
	            } else {
	                sql.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
	                sql.setNamedParameter("FINALIDADE", "A");
	            }

	            sql.setNamedParameter("GRUPODESCPARC", parcVO == null ? "" : StringUtils.getNullAsEmpty(parcVO.asString("ComplementoParc.GRUPODESCPARC")));
	            sql.setNamedParameter("GRUPODESCPROD", StringUtils.getNullAsEmpty(prodVO.asString("GRUPODESCPROD")));

	            BigDecimal codVend = BigDecimalUtil.getValueOrZero(params.getCodVend());

	            sql.setNamedParameter("CODVEND", codVend);

	            String grupoDescVend = "";

	            if (codVend.intValue() != 0) {
	                // If the vendor cannot be loaded, the vendor discount group stays empty and
	                // the query still runs.
	                try {
	                    DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", codVend);
	                    grupoDescVend = StringUtils.getNullAsEmpty(vendedorVO.asString("GRUPODESCVEND"));
	                } catch (Exception e) {}
	            }

	            sql.setNamedParameter("GRUPODESCVEND", grupoDescVend);

	            BigDecimal tgfdesVLRDESC = BigDecimal.ZERO;
	            BigDecimal tgfdesPERCENTUAL = BigDecimal.ZERO;
	            BigDecimal tgfdesCODLOCAL = BigDecimal.ZERO;
	            BigDecimal tgfdesVLRVENDA = BigDecimal.ZERO;
	            BigDecimal tgfdesCODTAB = BigDecimal.ZERO;
	            

	            ResultSet rset = null;

	            try {
	                rset = sql.executeQuery();

	                // Only the first row returned is read, so the row order set in queTGFDES.sql
	                // decides which promotion applies.
	                if (rset.next()) {
	                    tgfdesCODTAB = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODTAB"));
	                    tgfdesVLRDESC = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESC"));
	                    tgfdesPERCENTUAL = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCENTUAL"));
	                    tgfdesCODLOCAL = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODLOCAL"));
	                    result.nuPromocao = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUPROMOCAO"));
						result.liquidacao = "S".equals(rset.getString("LIQUIDACAO"));
	                    tgfdesVLRVENDA = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRVENDA"));
	                }
	            } finally {
	                JdbcUtils.closeResultSet(rset);
	            }

	            // A fixed discount value takes precedence (tipo 0), then a sale price (tipo 2),
	            // then a percentage (tipo 1). With no row found this ends as a zero percentage.
	            if (tgfdesVLRDESC.doubleValue() > 0) {
	                result.valor = tgfdesVLRDESC;
	                result.tipo = 0;
	            } else if (tgfdesVLRVENDA.doubleValue() > 0) {
	                result.valorVenda = tgfdesVLRVENDA;
	                result.tipo = 2;
	            } else {
	                result.valor = tgfdesPERCENTUAL;
	                result.tipo = 1;
	            }

	            // For finalidade 1 the promotion's own local is returned. When that local has no
	            // positive stock, the discount value is reset to zero.
	            if (params.getFinalidade() == 1) {
	                result.codLocal = tgfdesCODLOCAL;

	                if (result.codLocal.intValue() != 0) {
	                    ResultadoValidaEstoque ve = validaEstoque(params.getCodEmp(), result.codLocal,
	                            params.getCodProd(), null, null);

	                    if (ve.qtdEst.doubleValue() <= 0) {
	                        result.valor = BigDecimalUtil.ZERO_VALUE;
	                    }
	                }
	            }
	            
	            DescontoPromocao descProm = null;
	            boolean ehCompra = false;

	            if (cabVO != null) {
	                String tipMov = cabVO.asString("TIPMOV");

	                ehCompra = ComercialUtils.ehCompra(tipMov);
	            }

	            // Quantity discounts apply only to notes that are not purchases and only when a
	            // sale type is given. When present, they replace value, local and type.
	            if (!ehCompra && params.getTpvVO() != null && result.nuPromocao != null) {
	                descProm = ComercialUtils.temDescontoPorQuantidade(result.nuPromocao, params, 1);
	            }

	            if (descProm != null && descProm.isDescontoPorQuantidade()) {
	                result.valor = descProm.getValor();
	                result.codLocal = descProm.getCodLocal();
	                result.descontoPorQuantidade = descProm.isDescontoPorQuantidade();
	                result.tipo = descProm.getTipo();
	            }
	        } finally {
	            JdbcWrapper.closeSession(jdbc);
	        }

	        return result;
	    }

	    /**
	     * Recusa o uso de descontos para grandes cargas quando os dois
	     * par\u00e2metros estiverem ativos.
	     * 
	     * @throws Exception
	     */
	    protected static void validarDescontosGrandesCargas() throws Exception {
	        if ((Boolean) MGECoreParameter.getParameter("com.descontos.para.grandes.cargas") &&
	                (Boolean) MGECoreParameter.getParameter("com.validar.descontos.grandes.cargas")) {
	            throw new IllegalArgumentException("Recurso '" + "Utiliza Descontos para grandes cargas" +
	                "' ainda n\u00e3o implementado!");
	        }
	    }

	    /**
	     * Returns the earliest due date of the note's financial entries, ignoring those due on the
	     * negotiation date itself.
	     */
	    public static Timestamp getPrimeiroVencimento(BigDecimal nuNota) throws Exception {

	        JdbcWrapper jdbcWrapper = null;

	        try {
	            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	            NativeSql nativeSql = new NativeSql(jdbcWrapper);

	            nativeSql.addParameter(nuNota);

	            StringBuffer sql = new StringBuffer();

	            sql.append("SELECT MIN(DTVENC) AS DTVENC ");
	            sql.append("FROM TGFFIN ");
	            sql.append("WHERE NUNOTA = ? ");
	            sql.append("AND DTVENC <> DTNEG ");

	            ResultSet rset = nativeSql.executeQuery(sql);

	            Timestamp primeiroVenc = null;

	            if (rset.next()) {
	                primeiroVenc = rset.getTimestamp("DTVENC");
	            } else {
	                // Raised only when the query returns no row at all.
	                throw new IllegalArgumentException("Erro interno: a nota informada n\u00e3o existe.");
	            }

	            return primeiroVenc;

	        } finally {
	            JdbcWrapper.closeSession(jdbcWrapper);
	        }
	    }

	    public static String getProvisao(DynamicVO topVO, DynamicVO cabVO) throws Exception {
	        // Gera provis\u00e3o quando a TOP pede, ou em notas de venda/compra que n\u00e3o estejam liberadas.
	        if ("P".equals(topVO.asString("TIPATUALFIN"))) {
	            return "S";
	        } else if (("V".equals(cabVO.asString("TIPMOV")) || "C".equals(cabVO.asString("TIPMOV"))) &&
	                !"L".equals(cabVO.asString("STATUSNOTA"))) {
	            return "S";
	        } else {
	            return "N";
	        }
	    }

	    /**
	     * Draws the next NUACERTO for TGFFRE with the transaction lock enabled. The connection is
	     * closed even if generation fails.
	     */
	    public static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade) throws Exception {

	        JdbcWrapper jdbc = null;

	        try {

	            EntityDAO finDAO = dwfFacade.getDAOInstance("AcertoFrete");
	            jdbc = finDAO.buildJdbcWrapper();

	            TgfNumKeyGen keyGen = new TgfNumKeyGen("AcertoFrete", "TGFFRE", "NUACERTO");
	            keyGen.setUseTxLock(true);

	            return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));

	        } finally {

	            if (jdbc != null) {
	                jdbc.closeSession();
	            }
	        }
	    }

	/**
	 * Sums stock of one product and returns null when the query yields no row. Configuration keys
	 * are "subtrairReservas" as the string "true", "compiledFilterEst", "empresas" and "locais".
	 */
	public static BigDecimal getQtdEstoque(BigDecimal codProd, Map<String,Object> configEstoque, NativeSql nativeSql) throws  Exception{
		
		boolean subtrairReservas = "true".equals(configEstoque.get("subtrairReservas"));
		EntityDAO.CompiledCriteria compiledFilterEstoque = (EntityDAO.CompiledCriteria)configEstoque.get("compiledFilterEst");
		Collection<BigDecimal> empresas = (Collection<BigDecimal>)configEstoque.get("empresas");
		Collection<BigDecimal> locais = (Collection<BigDecimal>)configEstoque.get("locais");
		
		String from = null;
		String where = null;
		Collection<Object> paramsFiltro = null;
		if (compiledFilterEstoque != null){
			from = compiledFilterEstoque.getFrom();
			where = compiledFilterEstoque.getWhere();
			paramsFiltro = compiledFilterEstoque.getParams();
		}
		
		StringBuffer sqlEstoque = new StringBuffer();
		Collection<java.lang.Object> params = new ArrayList<java.lang.Object>();
	
		sqlEstoque.append(" SELECT");
		// With subtrairReservas, reserved quantity is taken off each row before summing. For
		// example, stock 10 with 3 reserved counts as 7.
		if( subtrairReservas ){
			sqlEstoque.append(" SUM(TGFEST.ESTOQUE - TGFEST.RESERVADO)");
        }else{
        	sqlEstoque.append(" SUM(TGFEST.ESTOQUE)");
        }
		sqlEstoque.append(" FROM");
		sqlEstoque.append(" \tTGFEST TGFEST");
		// The filter's FROM text is appended right after "TGFEST TGFEST", so it must bring its own
		// separator or join.
		if( from != null )
			sqlEstoque.append(from);
		sqlEstoque.append(" WHERE");
		sqlEstoque.append(" \tTGFEST.CODPROD = ?");
		// Parameters are collected in placeholder order: product, then companies, then locals,
		// then the filter's own parameters. Changing the SQL order requires changing this too.
		params.add(codProd);		
		// A null or empty company or local collection adds no restriction, so stock from all of
		// them is summed.
		if(empresas != null && empresas.size() >0 ){
			sqlEstoque.append(" AND TGFEST.CODEMP IN(");
			int indice = 0;
			for (BigDecimal codEmp:empresas) {				
				if( indice == 0 ){
					sqlEstoque.append("?");
		        }else{
		        	sqlEstoque.append(",?");
		        }
				params.add(codEmp);
				indice++;
			}
			sqlEstoque.append(") ");
		}
		if(locais != null && locais.size() >0 ){
			sqlEstoque.append(" AND TGFEST.CODLOCAL IN(");
			int indice = 0;
			for (BigDecimal codLocal:locais) {				
				if( indice == 0 ){
					sqlEstoque.append("?");
		        }else{
		        	sqlEstoque.append(",?");
		        }
				params.add(codLocal);
				indice++;
			}
			sqlEstoque.append(") ");
		}
		// The filter's WHERE text is joined with AND, so it must be a bare condition.
		if( where != null )
			sqlEstoque.append(" AND ").append(where);
		// Se tiver filtros adicionais parametro
		if( paramsFiltro != null )
			params.addAll(paramsFiltro);
			
		// The shared NativeSql is cleared first so parameters from an earlier call are not reused.
		nativeSql.cleanParameters();
		nativeSql.addParameter(params);
		
		// Recupera a quantidade em estoque do produto
		ResultSet rs = nativeSql.executeQuery(sqlEstoque.toString());
		
		if( rs.next() )
			return rs.getBigDecimal(1);
		
		return null;
	}

	/**
	 * The quantity-of-volumes strategy comes from parameter com.soma.qtd.volume, and the result is
	 * rounded to a whole number.
	 */
	public static BigDecimal getQtdVol(BigDecimal nuNota, EntityFacade dwfEntityFacade, JdbcWrapper jdbcWrapper) throws Exception {

		NativeSql sql = new NativeSql(jdbcWrapper);

		int paramQtdVolumePor = ((BigDecimal) MGECoreParameter.getParameter("com.soma.qtd.volume")).intValue(); 
		switch(paramQtdVolumePor)
		{
			case 0:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 0 (Calcula por soma das  *
				 * quantidades dos itens sem utilizar informações de        *
				 * embalagem)                                               *
				 *==========================================================*/
				sql.appendSql("SELECT SUM(ITE.QTDNEG) AS QTDNEG ");
				sql.appendSql("FROM TGFITE ITE ");
				sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
				// Excludes items with USOPROD 'D' or 'S' and rows with SEQUENCIA of zero or less;
				// all branches apply the same filter.
				sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
			break;
			case 1:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 1 (Calcula por soma das  *
				 * quantidades dos itens por volumes alternativos)          *
				 *==========================================================*/
				sql.appendSql("SELECT PRO.CODPROD, PRO.CODVOL AS PROVOL, ITE.CODVOL, ITE.QTDNEG ");
				sql.appendSql("FROM TGFITE ITE ");
				sql.appendSql(", TGFPRO PRO ");
				sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
				sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
				sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
			break;
			case 2:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 2 (Calcula por soma das  *
				 * quantidades dos itens dividindo-as pela embalagem de     *
				 * volume padrão do grupo)                                  *
				 *==========================================================*/
				sql.appendSql("SELECT PRO.CODGRUPOPROD, PRO.QTDEMB, SUM(ITE.QTDNEG) AS QTDNEG ");
				sql.appendSql("FROM TGFITE ITE ");
				sql.appendSql(", TGFPRO PRO ");
				sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
				sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
				sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
				sql.appendSql("GROUP BY PRO.CODGRUPOPROD, PRO.QTDEMB ");
			break;
			case 3:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 3 (Calcula por soma das  *
				 * quantidades dos itens dividindo-as pela embalagem de     *
				 * volume padrão, agrupando produtos iguais)                *
				 *==========================================================*/
				sql.appendSql("SELECT PRO.CODPROD, PRO.QTDEMB, SUM(ITE.QTDNEG) AS QTDNEG ");
				sql.appendSql("FROM TGFITE ITE ");
				sql.appendSql(", TGFPRO PRO ");
				sql.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
				sql.appendSql("AND ITE.USOPROD not in ('D', 'S') AND ITE.SEQUENCIA > 0 ");
				sql.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
				sql.appendSql("GROUP BY PRO.CODPROD, PRO.QTDEMB ");
			break;
			case 4:
				/*==========================================================*
				 * Parâmetro com.soma.qtd.volume = 4 (Usa o valor de        *
				 * TGFCAB.QTDVOL das notas de origem associadas por meio    *
				 * de TGFVAR)                                               *
				 *==========================================================*/
				sql.appendSql("SELECT SUM(C.QTDVOL) ");
				sql.appendSql("FROM TGFCAB C ");
				sql.appendSql("WHERE ");
				// EXISTS counts each origin note once, even when several TGFVAR rows link it to
				// NUNOTA. A join here would add its QTDVOL once per link.
				sql.appendSql("EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA)");
			break;
		}

		sql.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = sql.executeQuery();
		double result = 0;

		// The cases must stay in step with the first switch, because each branch selects different
		// columns.
		switch(paramQtdVolumePor)
		{
			case 0:
				if(rset.next())
				{
					result = rset.getDouble(1);
				}
			break;
			case 1:
				result = somaVolAlt(rset, dwfEntityFacade);
			break;
			case 2:
			// Cases 2 and 3 both select QTDEMB and QTDNEG and differ only in grouping key, so one
			// summing routine serves both.
			case 3:
				result = somaEmb(rset);
			break;
			case 4:
				if(rset.next())
				{
					result = rset.getDouble(1);
				}
			break;
		}

		rset.close();
		return BigDecimalUtil.getRounded(result, 0);
	}

	private static double somaVolAlt(ResultSet qtdVolRset, EntityFacade dwfEntityFacade) throws Exception
	{
		double result = 0;
		while(qtdVolRset.next())
		{
			// An item in the product's own unit counts its quantity rounded up, e.g. 2.3 becomes
			// 3.
			if(qtdVolRset.getString("PROVOL").equals(qtdVolRset.getString("CODVOL")))
			{
				result += Math.ceil(qtdVolRset.getDouble("QTDNEG"));
			}
			else
			{
				// Every matching VolumeAlternativo row adds to the result. An item whose unit has
				// no alternative-volume row adds nothing.
				Collection<?> volumesAlternativos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? and this.CODVOL = ?",
					new Object[]{qtdVolRset.getBigDecimal("CODPROD"), qtdVolRset.getString("CODVOL")}));

				for(Iterator<?> ite = volumesAlternativos.iterator(); ite.hasNext();)
				{
					DynamicVO voaVO = (DynamicVO) ite.next();
					// With "D" the quantity is multiplied by QUANTIDADE; any other value divides.
					// Example: QTDNEG 10 and QUANTIDADE 4 gives 40 with "D", otherwise ceil(2.5) =
					// 3.
					if("D".equals(voaVO.asString("DIVIDEMULTIPLICA")))
					{
						result += Math.ceil(qtdVolRset.getDouble("QTDNEG") * voaVO.asDouble("QUANTIDADE"));
					}
					else
					{
						result += Math.ceil(qtdVolRset.getDouble("QTDNEG") / voaVO.asDouble("QUANTIDADE"));
					}
				}
			}
		}
		return result;
	}

	private static int somaEmb(ResultSet qtdVolRset) throws Exception
	{
		int result = 0;
		while(qtdVolRset.next())
		{
			// A QTDEMB of zero or less counts the raw quantity rounded up, which avoids dividing
			// by zero. A SQL NULL read by getInt is 0, so it lands here too.
			if(qtdVolRset.getInt("QTDEMB") > 0)
			{
				// Each group is rounded up on its own, so the total can exceed the rounded overall
				// sum. Example: two groups of 5 with QTDEMB 12 give 1 + 1 = 2, though 10 / 12
				// alone would give 1.
				result += (int) Math.ceil(qtdVolRset.getDouble("QTDNEG") / qtdVolRset.getInt("QTDEMB")); 
			}
			else
			{
				result += (int) Math.ceil(qtdVolRset.getDouble("QTDNEG")); 
			}
		}

		return result;
	}

	public static class ResumoItensNota
	{
		private double qtdMPs;

		private double qtdProdutos;

		private double qtdServicos;

		public double getQtdMPs()
		{
			return this.qtdMPs;
		}

		public double getQtdProdutos()
		{
			return this.qtdProdutos;
		}

		public double getQtdServicos()
		{
			return this.qtdServicos;
		}

		public void setQtdMPs(double qtdMPs)
		{
			this.qtdMPs = qtdMPs;
		}

		public void setQtdProdutos(double qtdProdutos)
		{
			this.qtdProdutos = qtdProdutos;
		}

		public void setQtdServicos(double qtdServicos)
		{
			this.qtdServicos = qtdServicos;
		}
	}

	public static ResumoItensNota getResumoItensNota(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			ResumoItensNota result = new ResumoItensNota();
			// A null note returns all zeros without querying.
			if(nuNota != null)
			{
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql(" SELECT");
				// A null USOPROD counts as 'V', so every item falls into exactly one of the three
				// sums.
				sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') = 'S' THEN ITE.QTDNEG ELSE 0 END) AS QTDSERV,");
				sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') NOT IN ('S','M') THEN ITE.QTDNEG ELSE 0 END) AS QTDPROD,");
				sql.appendSql(" SUM(CASE WHEN nullValue(PRO.USOPROD,'V') = 'M' THEN ITE.QTDNEG ELSE 0 END) AS QTDMP");
				sql.appendSql(" FROM TGFITE ITE");
				sql.appendSql(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = ITE.CODPROD)");
				sql.appendSql(" WHERE ITE.NUNOTA = ?");

				sql.addParameter(nuNota);

				ResultSet rset = sql.executeQuery();

				// Without GROUP BY the aggregate always yields one row. When the note has no
				// items, the sums are NULL and getDouble reads 0.
				if(rset.next())
				{
					result.qtdServicos = rset.getDouble(1);
					result.qtdProdutos = rset.getDouble(2);
					result.qtdMPs = rset.getDouble(3);
				}
			}

			return result;
		}
		finally 
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static class IpiPorEmpresa
	{
		public boolean temIpi;

		public BigDecimal cstIpi;

		public BigDecimal enqIpi;
	}

	/**
	 * Returns null when no product/company data is found, or when the chosen flag is null or "C".
	 * The boolean selects the purchase/entry fields over the sale/exit ones.
	 */
	public static IpiPorEmpresa getIpiPorEmpresa(BigDecimal codProd, BigDecimal codEmp, boolean topAtualizaLivroEntrada) throws Exception
	{
		IpiPorEmpresa ipi = null;

		InfoProdutoEmpresaParam param = new InfoProdutoEmpresaParam();
		param.tipo = 5;
		// A null company becomes 0.
		param.codEmp = BigDecimalUtil.getValueOrZero(codEmp).intValue();
		param.codProd = codProd;
		param.usarImpostosPorEmpresa = true;

		InfoProdutoEmpresa infoProdutoEmpresa = (InfoProdutoEmpresa) getInfoProdutoEmpresa(param);

		if((infoProdutoEmpresa != null))
		{
			String temIPI = topAtualizaLivroEntrada ? infoProdutoEmpresa.temIpiCompra : infoProdutoEmpresa.temIpiVenda;
			if((temIPI != null) && (!"C".equals(temIPI)))
			{
				ipi = new IpiPorEmpresa();
				// Any flag other than "S" or "C" still returns an object, with temIpi false. Null
				// CST or enquadramento becomes zero.
				if("S".equals(temIPI))
				{
					ipi.temIpi = true;
				}
				else
				{
					ipi.temIpi = false;
				}
				ipi.cstIpi = BigDecimalUtil.getValueOrZero(topAtualizaLivroEntrada ? infoProdutoEmpresa.cstIpiEnt : infoProdutoEmpresa.cstIpiSai);
				ipi.enqIpi = BigDecimalUtil.getValueOrZero(topAtualizaLivroEntrada ? infoProdutoEmpresa.codEnqIpiEnt : infoProdutoEmpresa.codEnqIpiSai);
			}

		}

		return ipi;
	}

	public static BigDecimal getSaldoEstoque(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String atuEst, String controle, BigDecimal codParc,
			Date data) throws Exception
	{
		// Blank atuEst defaults to "B", blank controle to "*", and a null partner to zero.
		if(StringUtils.getEmptyAsNull(atuEst) == null)
		{
			atuEst = "B";
		}
		if(StringUtils.getEmptyAsNull(controle) == null)
		{
			controle = "*";
		}
		if(codParc == null)
		{
			codParc = BigDecimal.ZERO;
		}

		// These are substring tests. "R" sets only reserva, "B" sets only estoque, and "A" sets
		// both. Blank input was already turned into "B" above.
		boolean reserva = "R-A".indexOf(atuEst) > -1;
		boolean estoque = "B-A".indexOf(atuEst) > -1;

		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(ComercialUtils.class, "queEst.sql");
		nativeSql.setNamedParameter("CODEMP", codEmp);
		nativeSql.setNamedParameter("CODLOCAL", codLocal);
		nativeSql.setNamedParameter("CODPROD", codProd);
		nativeSql.setNamedParameter("CODPARC", codParc);
		nativeSql.setNamedParameter("CONTROLE", controle);

		ResultSet rs = nativeSql.executeQuery();
		BigDecimal saldo = BigDecimal.ZERO;

		if(rs.next())
		{
			BigDecimal valorReserva = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESERVADO"));
			BigDecimal valorEstoque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ESTOQUE"));

			// Both flags give stock minus reserved; only reserva gives the reserved amount;
			// otherwise the stock amount.
			if((reserva) && (estoque))
			{
				saldo = valorEstoque.subtract(valorReserva);
			}
			else if(reserva)
			{
				saldo = valorReserva;
			}
			else
			{
				saldo = valorEstoque;
			}
		}

		// The buffer and parameters are emptied so the second query starts fresh. Every named
		// parameter is therefore set again below.
		nativeSql.getSqlBuf().setLength(0);
		nativeSql.loadSql(ComercialUtils.class, "queEstMov.sql");
		nativeSql.cleanParameters();

		if(jdbc.getDialect() == 0)
		{
			nativeSql.removeSQLComment("ORACLE");
		}
		else
		{
			nativeSql.removeSQLComment("SQLSERVER");
		}

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(data);
		// Field 5 is Calendar.DATE, so DTMOV60 is 120 days before the reference date.
		calendar.add(5, -120);

		nativeSql.setNamedParameter("CODEMP", codEmp);
		nativeSql.setNamedParameter("CODLOCAL", codLocal);
		nativeSql.setNamedParameter("CODPROD", codProd);
		nativeSql.setNamedParameter("CODPARC", codParc);
		nativeSql.setNamedParameter("CONTROLE", controle);
		nativeSql.setNamedParameter("DTESTOQUE", new Timestamp(data.getTime()));
		nativeSql.setNamedParameter("RESERVANAO", estoque ? "N" : "S");
		nativeSql.setNamedParameter("RESERVASIM", reserva ? "S" : "N");
		nativeSql.setNamedParameter("DTMOV60", new Timestamp(calendar.getTime().getTime()));
		nativeSql.setNamedParameter("INICIOCONTEST", MGECoreParameter.getParameter("com.inicio.numeracao.controle.estoque"));

		rs = nativeSql.executeQuery();

		if(rs.next())
		{
			// The second query's QTDNEG is subtracted from the first balance; a null result
			// subtracts zero.
			saldo = saldo.subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDNEG")));
		}

		return saldo;
	}

	public static BigDecimal getTaxaEspecialTipoNegociacao(BigDecimal codProduto, BigDecimal codTipoNegociacao) throws Exception
	{
		JdbcWrapper jdbc = null;

		BigDecimal result = BigDecimalUtil.ZERO_VALUE;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Without any rate configured, the query is skipped and zero is returned.
			if(temTaxaAlguma())
			{
				NativeSql queTPVTaxa = new NativeSql(jdbc);
				// ORDER BY 1 puts the product-specific rate (ORDEM 1) ahead of the product-group
				// rate (ORDEM 2). Only the first row is read, so the product rate wins whenever it
				// exists.
				queTPVTaxa.appendSql(" SELECT CAST(1 AS INTEGER) AS ORDEM, TAXAJURO * 1.0 AS TAXA");
				queTPVTaxa.appendSql(" FROM TGFTAX");
				queTPVTaxa.appendSql(" WHERE CODTIPVENDA = :CODTIPVENDA");
				queTPVTaxa.appendSql(" AND CODPROD = :CODPROD");
				queTPVTaxa.appendSql(" UNION");
				queTPVTaxa.appendSql(" SELECT CAST(2 AS INTEGER) AS ORDEM, TAXG.TAXA * 1.0 AS TAXA");
				queTPVTaxa.appendSql(" FROM TGFPRO PRO, TGFTAXG TAXG");
				queTPVTaxa.appendSql(" WHERE PRO.CODPROD = :CODPROD");
				queTPVTaxa.appendSql(" AND TAXG.CODTIPVENDA = :CODTIPVENDA");
				queTPVTaxa.appendSql(" AND TAXG.CODGRUPOPROD = PRO.CODGRUPOPROD");
				queTPVTaxa.appendSql(" ORDER BY 1");
				queTPVTaxa.setNamedParameter("CODTIPVENDA", codTipoNegociacao);
				queTPVTaxa.setNamedParameter("CODPROD", codProduto);
				ResultSet rset = queTPVTaxa.executeQuery();
				if(rset.next())
				{
					result = rset.getBigDecimal("TAXA").divide(BigDecimal.valueOf(100L), mathCtx);
				}

			}

		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}

	public static BigDecimal getTaxaTipoNegociacao(BigDecimal codProduto, DynamicVO tipoNegociacaoVO) throws Exception
	{
		// A session-level rate overrides everything else. Otherwise the special rate is used, and
		// a special rate of exactly zero falls back to TAXAJURO. All paths turn a percentage into
		// a fraction, e.g. 2.5 becomes 0.025.
		BigDecimal taxa = JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");

		if(taxa == null)
		{
			taxa = getTaxaEspecialTipoNegociacao(codProduto, tipoNegociacaoVO.asBigDecimal("CODTIPVENDA"));

			if(taxa.doubleValue() == 0)
			{
				taxa = BigDecimalUtil.getValueOrZero(tipoNegociacaoVO.asBigDecimal("TAXAJURO")).divide(BigDecimalUtil.valueOf(100L), mathCtx);
			}

		}
		else
		{
			taxa = taxa.divide(BigDecimal.valueOf(100L), mathCtx);
		}
		return taxa;
	}

	public static class TipoMovimentoAccess
	{
		public static final String SIGLA_IMPRIMIR = "Imprimir";

		private MGEAuthorizationManager.MGEResourceAuthorization authorization;

		private ComercialUtils.TipoMovimento tipMov;

		/**
		 * The authorization is looked up once, here. Changing the resource ID of the wrapped
		 * TipoMovimento later does not refresh it. Any exception from the lookup propagates, so no
		 * instance is created. A null tipMov fails on the first dereference below.
		 */
		public TipoMovimentoAccess(TipoMovimento tipMov, BigDecimal codUsu) throws Exception {
			this.tipMov = tipMov;

			// Both the resource ID and the user are needed for the lookup. If either is null, no
			// lookup happens and authorization stays null.
			if ((tipMov.getResourceID() != null) && (codUsu != null)) {
				authorization = MGEAuthorizationManager.getMGEResourceAuthorization(tipMov.getResourceID(), codUsu);
			}
		}

		/**
		 * Returns null when the constructor skipped the lookup, so callers must handle a null
		 * result before checking permissions.
		 */
		public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization() {
			return authorization;
		}

		/**
		 * Returns the same object passed to the constructor, not a copy. Edits made through the
		 * getter are visible to everyone holding it.
		 */
		public TipoMovimento getTipoMovimento() {
			return tipMov;
		}
	}

	public static String getTipMovOrigemPorTipMovDestino(String codTipMov)
	{
		String result = tipMovOrigemPorTipMovDestino.get(codTipMov);

		// Codes absent from the map yield "*".
		if(result == null)
		{
			result = "*";
		}
		return result;
	}

	/**
	 * Returns a quoted list ready for an SQL IN clause; "V" and "D" share a list, and other codes
	 * give "*".
	 */
	private static String getTipMovOrig(String tipMov)
	{
		String result = "*";
		if("V".equals(tipMov))
		{
			result = "'P', 'V'";
		}
		else if("D".equals(tipMov))
		{
			result = "'P', 'V'";
		}
		else if("C".equals(tipMov))
		{
			result = "'O', 'C'";
		}
		else if("E".equals(tipMov))
		{
			result = "'C'";
		}

		return result;
	}

	/**
	 * Returns null for an unknown code, whereas the WithAccess variants throw.
	 */
	public static TipoMovimento getTipoMovimento(String codTipMov)
	{
		return tipsMov.get(codTipMov);
	}

	public static TipoMovimentoAccess getTipoMovimentoWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		if(StringUtils.getEmptyAsNull(codTipMov) == null)
		{
			throw new IllegalArgumentException("Tipo de movimento n\u00e3o informado (TIPMOV).");
		}

		TipoMovimento tipMov = tipsMov.get(codTipMov);

		if(tipMov == null)
		{
			throw new IllegalArgumentException("Erro interno: Autoriza\u00e7\u00f5es especiais para o tipo de movimento '" + codTipMov + "' ainda n\u00e3o foi implementado.");
		}

		return new TipoMovimentoAccess(tipMov, codUsu);
	}

	public static TipoMovimentoAccess getTipoMovimentoWebWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		if(StringUtils.getEmptyAsNull(codTipMov) == null)
		{
			throw new IllegalArgumentException("Tipo de movimento n\u00e3o informado (TIPMOV).");
		}

		TipoMovimento tipMov = tipsMovWeb.get(codTipMov);

		if(tipMov == null)
		{
			throw new IllegalArgumentException("Erro interno: Autoriza\u00e7\u00f5es especiais para o tipo de movimento '" + codTipMov + "' ainda n\u00e3o foi implementado.");
		}

		return new TipoMovimentoAccess(tipMov, codUsu);
	}

	public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda, Timestamp dtRef) throws Exception
	{
		// Picks the version with the latest DHALTER strictly before dtRef. A version stamped
		// exactly at dtRef is not considered.
		FinderWrapper finderTpv = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX( TPV.DHALTER ) FROM TGFTPV TPV WHERE TPV.CODTIPVENDA = ? AND TPV.DHALTER < ?)", new Object[]{codTipVenda, codTipVenda, dtRef});

		Collection<?> tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTpv);

		if(tpv.isEmpty())
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			throw new Exception("Tipo de negocia\u00e7\u00e3o " + String.valueOf(codTipVenda) + " n\u00e3o encontrada para uma data de refer\u00eancia menor que " + sdf.format(dtRef) + ".");
		}

		// When several rows share the same DHALTER, the first one returned is used.
		return (DynamicVO) tpv.iterator().next();
	}

    public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda)
        throws Exception
    {

        // Always the most recent DHALTER version, with no reference date.
        FinderWrapper finderTpv = new FinderWrapper("TipoNegociacao",
            "this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = this.CODTIPVENDA)",
            new Object[] { codTipVenda });

        Collection<?> tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTpv);
        if (tpv.isEmpty())
        {
            throw new Exception("Tipo de negociação não encontrada: " + codTipVenda);
        }
        return (DynamicVO)tpv.iterator().next();
    }

    /**
     * Picks the version whose DHALTER is the latest strictly before dtRef. A version stamped
     * exactly at dtRef is not eligible.
     */
    public static DynamicVO getTipoOperacao(BigDecimal codTipOper, Timestamp dtRef)
        throws Exception
    {
        FinderWrapper finderTop = new FinderWrapper(
            "TipoOperacao",
            "this.CODTIPOPER = ? AND this.DHALTER = "
            + "(SELECT MAX( TPO.DHALTER ) "
            + "FROM TGFTOP TPO "
            + "WHERE TPO.CODTIPOPER = ? AND TPO.DHALTER < ?)",
            new Object[] { codTipOper, codTipOper, dtRef } );

        Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTop);

        if( top.isEmpty() )
        {
            // Formata data/hora para incluir na mensagem
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            throw new Exception( "Tipo de operação " + codTipOper + " não encontrada para uma data de referência menor que " + sdf.format( dtRef ) + "." );
        }

        return (DynamicVO)top.iterator().next();
    }

    /**
     * Filters by code only. If several DHALTER versions exist, the one returned is whichever the
     * finder yields first.
     */
    public static DynamicVO getTipoOperacao(BigDecimal codTipOper)
        throws Exception
    {
        FinderWrapper finderTop = new FinderWrapper(
            "TipoOperacao",
            "this.CODTIPOPER = ?",
            new Object[] { codTipOper });

        Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTop);

        if( top.isEmpty() )
        {
            throw new Exception( "Tipo de operação não encontrada: " + codTipOper );
        }

        return (DynamicVO)top.iterator().next();
    }

    /**
     * This is the map's values view, so later changes to tipsMov show through.
     */
    public static Collection<TipoMovimento> getTiposMovimento() throws Exception {

        return tipsMov.values();
    }

    public static Collection<TipoMovimentoAccess> getTiposMovimentoWithAcess(BigDecimal codUsuLogado) throws Exception{
        Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();

        for (Map.Entry<String, TipoMovimento> entry : tipsMov.entrySet()) {
            tipsMovAcess.add(new TipoMovimentoAccess(entry.getValue(), codUsuLogado));
        }

        return tipsMovAcess;

    }

	public static Collection<TipoMovimentoAccess> getTiposMovimentoWebWithAcess(BigDecimal codUsuLogado) throws Exception{
		Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();

		for (Map.Entry<String, TipoMovimento> entry : tipsMovWeb.entrySet()) {
			tipsMovAcess.add(new TipoMovimentoAccess(entry.getValue(), codUsuLogado));
		}

		return tipsMovAcess;

	}

	/**
	 * Returns CONTROLE of the highest-SEQUENCIA item with a non-empty CONTROLE, or null when the
	 * note has none.
	 */
	public static String getUltimoControleNota(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" ITE.CONTROLE");
			buf.append(" FROM (");
			// TOP(1) somente quando o dialeto não é 0; em todo caso só a primeira linha é lida
			buf.append(jdbc.getDialect() == 0 ? " SELECT " : " SELECT TOP(1) ");
			buf.append("    CONTROLE,");
			buf.append("    SEQUENCIA");
			buf.append("    FROM TGFITE");
			buf.append("    WHERE");
			buf.append("    NUNOTA = ? AND");
			buf.append("    CONTROLE <> ''");
			buf.append("    ORDER BY SEQUENCIA DESC");
			buf.append(" ) ITE");
			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery(buf);
			String result = null;
			if (rset.next()) {
				result = rset.getString(1);
			}
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * campoCusto is appended to the SQL as a column name, not bound, so it must be a TGFCUS
	 * column. Returns zero when no cost row exists or the column is null.
	 */
	public static BigDecimal getUltimoCusto(BigDecimal codProd, BigDecimal codEmpresa, BigDecimal codLocal, String controle, String campoCusto) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			StringBuffer sqlBuf = new StringBuffer();
			sqlBuf.append(" SELECT CUS.").append(campoCusto);
			sqlBuf.append(" FROM TGFCUS CUS");
			sqlBuf.append(" WHERE CUS.CODPROD = ?");
			sqlBuf.append(" AND CUS.CODEMP = ?");
			sqlBuf.append(" AND CUS.CODLOCAL = ?");
			sqlBuf.append(" AND CUS.CONTROLE = ?");
			sqlBuf.append(" AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL)");
			sqlBuf.append("    FROM TGFCUS CN");
			sqlBuf.append("    WHERE CN.CODPROD = ?");
			sqlBuf.append("    AND CN.CODEMP = ?");
			sqlBuf.append("    AND CN.CODLOCAL = ?");
			sqlBuf.append("    AND CN.CONTROLE = ?)");
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sqlBuf.toString());
			pstm.setBigDecimal(1, codProd);
			pstm.setBigDecimal(2, codEmpresa);
			pstm.setBigDecimal(3, codLocal);
			pstm.setString(4, controle);
			// The subquery repeats the same four filters, so parameters 5 to 8 mirror 1 to 4 and
			// must stay in the same order.
			pstm.setBigDecimal(5, codProd);
			pstm.setBigDecimal(6, codEmpresa);
			pstm.setBigDecimal(7, codLocal);
			pstm.setString(8, controle);
			ResultSet rset = pstm.executeQuery();
			BigDecimal result = BigDecimalUtil.ZERO_VALUE;
			if (rset.next()) {
				result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}
			return result;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Returns the origin location of the highest-SEQUENCIA item with CODLOCALORIG > 0, or ZERO
	 * when none qualifies.
	 */
	public static BigDecimal getUltimoLocalNota(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append("SELECT CODLOCALORIG FROM TGFITE WHERE NUNOTA = ? AND CODLOCALORIG > 0 ORDER BY SEQUENCIA DESC");
			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery(buf);
			BigDecimal result = BigDecimal.ZERO;
			if (rset.next()) {
				result = rset.getBigDecimal(1);
			}
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMOV) throws Exception {
	    return getUsoProd(codProd, codEmp, tipMOV, false);
	}

	/**
	 * The product must exist, because a missing one is reported as IllegalArgumentException rather
	 * than FinderException. The result is a USOPROD code: "M" or "D" when the product is edited as
	 * raw material, otherwise the company-specific or product value, with "D" turned into "R".
	 */
	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMOV, boolean fMP) throws Exception {		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO produtoVO = null;
		try {
			produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
		}
		catch (FinderException e) {
			throw new IllegalArgumentException("O produto " + codProd + " n\u00e3o existe.");
		}
		final boolean fServico = "S".equals(produtoVO.asString("USOPROD"));
		final boolean booTransferencia = "T".equals(tipMOV);

		final boolean fDescIndenizacao = (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");
		final boolean booTroca = fMP && fDescIndenizacao && "P".equals(tipMOV);

		final int intEditMP = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.edita.mp.ligada")).intValue();
		boolean booEditMP = false;
		final boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

		// Outside transfers, raw material follows any nonzero "com.edita.mp.ligada". Services need
		// the value 2 and other products need 1. In those two branches a transfer always ends
		// false.
		if (fMP && !booTransferencia) {
			booEditMP = intEditMP != 0;
		}
		else if (fServico) {
			booEditMP = intEditMP == 2;
			booEditMP = booEditMP && !booTransferencia;
		}
		else {
			booEditMP = intEditMP == 1;
			booEditMP = booEditMP && !booTransferencia;
		}

		// When the independent-kit setting is on, the branch result above is ignored and only fMP,
		// purchase and exchange decide. Purchases and exchanges never get "M" or "D" here.
		booEditMP = fMP && (booEditMP && !confKitInd || confKitInd) && !ComercialUtils.ehCompra(tipMOV) && !booTroca;

		String usoProd = null;

		if (booEditMP) {
			boolean booICMSPAnasMPS = (Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps");
			if (booICMSPAnasMPS) {
				usoProd = "M";
			}
			else {
				usoProd = "D";
			}
		}
		else if (!booTroca) {
			try {
				DynamicVO empresaProdutoImpostosVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[]{codEmp, codProd});
				usoProd = empresaProdutoImpostosVO.asString("USOPROD");
			}
			catch (FinderException e) {
				usoProd = produtoVO.asString("USOPROD");
			}
			// A "D" read from the company or product record is reported as "R" whenever the
			// raw-material path was not taken.
			if ("D".equals(usoProd)) {
				usoProd = "R";
			}
		}

		// This also covers an EmpresaProdutoImpostos row whose USOPROD is null.
		if (usoProd == null) usoProd = produtoVO.asString("USOPROD");

		return usoProd;
	}

	/**
	 * A user whose own CODVEND matches wins. Otherwise the user is matched through the seller's
	 * partner, and null is returned when neither exists. With several matches, only the first is
	 * used.
	 */
	public static BigDecimal getUsuarioFromVendedor(BigDecimal codVend) throws Exception
	{
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codUsu = null;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.CODVEND = ?", codVend));
        if(!usuarios.isEmpty()) {
	        DynamicVO usuarioVO = (DynamicVO)usuarios.iterator().next();
	        return usuarioVO.asBigDecimal("CODUSU");
        }
        
        try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sql = new NativeSql(jdbcWrapper);		
			sql.appendSql(" SELECT");
			sql.appendSql(" 	USU.CODUSU");
			sql.appendSql(" FROM");
			sql.appendSql(" 	TSIUSU USU");
			sql.appendSql(" 	INNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
			sql.appendSql(" WHERE");
			sql.appendSql(" 	VEN.CODVEND = ? AND");
			sql.appendSql(" 	USU.CODPARC > 0");
			sql.addParameter(codVend);
			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				codUsu = rs.getBigDecimal("CODUSU");
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
        return codUsu;
	}

	/**
	 * An installment due on the negotiation date counts as the down payment. Only the lowest
	 * DESDOBRAMENTO is used, and zero comes back when there is none or its value is null.
	 */
	public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		StringBuffer queEntrada = new StringBuffer();

		queEntrada.append("SELECT VLRDESDOB, DESDOBRAMENTO ");
		queEntrada.append("FROM TGFFIN ");
		queEntrada.append("WHERE DTNEG = DTVENC ");
		queEntrada.append("AND NUNOTA = ? ");
		queEntrada.append("ORDER BY DESDOBRAMENTO ");

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.addParameter(nuNota);

			ResultSet rset = sql.executeQuery(queEntrada);

			if (rset.next()) {
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return BigDecimalUtil.ZERO_VALUE;

	}

    /**
     * A nonzero CODVEND on the user wins. Otherwise the seller is found through the user's
     * partner, with null when nothing links.
     */
    public static BigDecimal getVendedorUsuLogado(BigDecimal codUsuLoagado) 
        throws Exception
    {
        JdbcWrapper jdbcWrapper = null;
        BigDecimal codVend = null;
                
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO usuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLoagado});
        
        if (usuVO.asInt("CODVEND")!=0){
        	return usuVO.asBigDecimal("CODVEND");
        }
        
        try {
	        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	        jdbcWrapper.openSession();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	VEN.CODVEND");
			sql.append(" FROM");
			sql.append(" 	TSIUSU USU");
			sql.append(" 	INNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
			sql.append(" WHERE");
			sql.append(" 	USU.CODUSU = ? AND");
			sql.append(" 	USU.CODPARC > 0");		
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, codUsuLoagado);		
			ResultSet rs = pstm.executeQuery();
			if (rs.next()){
				codVend = rs.getBigDecimal(1);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}        
        return codVend;
    }

    /**
     * The region query runs on the caller's jdbc, which is not closed here. The seller lookup
     * opens and closes its own session. Returns null when the user has no seller.
     */
    public static BigDecimal getCodRegVendedorUsuLogado(JdbcWrapper jdbc, BigDecimal codUsuLogado) throws Exception { 
    	BigDecimal codReg = null;
    	BigDecimal codVend = getVendedorUsuLogado(codUsuLogado); 
    	
        if (BigDecimalUtil.getValueOrZero(codVend).compareTo(BigDecimal.ZERO) != 0) {
        	NativeSql queRegiao = null;	
            try
            {   
            	
                queRegiao = new NativeSql(jdbc);

                queRegiao.appendSql("SELECT CODREG FROM TGFVEN WHERE CODVEND = :CODVEND");
                queRegiao.setNamedParameter("CODVEND", codVend);
                ResultSet rs = null;
                try
                { 
                	rs = queRegiao.executeQuery();
                    if (rs.next())
                        codReg = rs.getBigDecimal("CODREG");
                }
                finally
                {   
                	JdbcUtils.closeResultSet(rs);
                }
            }
            finally
            {    
            	NativeSql.releaseResources(queRegiao);
            }
        }  	

        return codReg;
    }

    /**
     * Empty unless the user has RESTRINGECART = "S". Otherwise the list holds the user's seller
     * followed by all of its subordinates.
     */
    public static Collection<BigDecimal> getVendedoresRestricaoParceiro(BigDecimal codUsuLogado) throws Exception {
    	DynamicVO usuarioVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsuLogado);
    	Collection<BigDecimal> vendedores = new ArrayList<BigDecimal>();
		if ("S".equals(usuarioVO.asString("RESTRINGECART"))) {
			BigDecimal codVend = usuarioVO.asBigDecimalOrZero("CODVEND");
			if (codVend.intValue() == 0) {
				codVend = getVendedorUsuLogado(codUsuLogado);
			}
			if (codVend != null && codVend.intValue() > 0) {
				vendedores.add(codVend);
				vendedores.addAll(getVendedoresSubordinados(codVend));
			}
		}
		return vendedores;
    }

    /**
     * The HashSet drops sellers reached twice in the tree.
     */
    public static Collection<BigDecimal> getVendedoresSubordinados(final BigDecimal codVendedor) throws Exception {
        DefaultTreeNode rootNode = getArvoreVendedores(codVendedor);
        final Collection<BigDecimal> vendedores = new HashSet<BigDecimal>();

        TreeNavigator treeNavigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
            public void visitNode(DefaultTreeNode node, List path, int nivel) {
                // BigDecimal.equals compares scale, so a node id of 5.0 is not excluded when
                // codVendedor is 5.
                if (node.getNodeId().equals(codVendedor)) return;
                vendedores.add(node.getNodeId());
            }
        });


        treeNavigator.navigate(rootNode);

        return vendedores;
    }

	/**
	 * Only active sellers of type "G".
	 */
	public static Collection<BigDecimal> getVendedoresGerentes() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			Collection<BigDecimal> result = new ArrayList<BigDecimal>();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
			sql.appendSql(" V.CODVEND");
			sql.appendSql(" FROM TGFVEN V");
			sql.appendSql(" WHERE V.TIPVEND = 'G' ");
			sql.appendSql(" AND V.ATIVO = 'S' ");
			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				result.add(rset.getBigDecimal(1));
			}
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns sellers of the users linked to codUsu with relation type "G".
	 */
	public static Collection<BigDecimal> getVendedoresSubordinadosGerenteServicos(BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			Collection<BigDecimal> result = new ArrayList<BigDecimal>();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
			sql.appendSql(" V.CODVEND");
			sql.appendSql(" FROM TSIUSU U");
			sql.appendSql(" INNER JOIN TGFVEN V ON (");
			// A user's own CODVEND is used when set. Only when it is 0 is the seller taken through
			// the user's partner.
			sql.appendSql("    		   (U.CODVEND > 0 AND V.CODVEND = U.CODVEND) OR (U.CODVEND = 0 AND V.CODPARC = U.CODPARC AND U.CODPARC > 0)");
			sql.appendSql(" )");
			sql.appendSql(" WHERE");
			sql.appendSql(" U.CODUSU IN (");
			sql.appendSql("    SELECT RUS.CODUSUREL FROM TCSRUS RUS");
			sql.appendSql("    INNER JOIN TSIUSU USU ON (USU.CODUSU = RUS.CODUSU)");
			sql.appendSql("    WHERE");
			sql.appendSql("    RUS.TIPO = 'G' AND");
			sql.appendSql("    RUS.CODUSU = :CODUSU");
			sql.appendSql(")");
			sql.setNamedParameter("CODUSU", codUsu);
			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				result.add(rset.getBigDecimal(1));
			}
			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Holds the table used and the resulting price. Only ComercialUtils sets the fields.
	 */
	public static class PrecoTabela {
		private BigDecimal nuTab;
		private BigDecimal valorVenda;

		public BigDecimal getNuTab() {
			return nuTab;
		}

		public BigDecimal getValorVenda() {
			return valorVenda;
		}
	}

	/**
	 * Returns 0 without touching the database when item separation is off. getDouble reads SQL
	 * NULL as 0, so a note with no F or B items also gives 0.
	 */
	public static double getVlrBonificacao( final BigDecimal nuNota) throws Exception {

		final boolean separarItemCab = (Boolean) MGECoreParameter.getParameter("com.separa.itens.nota.faturamento");
		if( !separarItemCab ) {

			return 0;

		}

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			final StringBuffer query = new StringBuffer();
			query.append( "SELECT SUM(VLRTOT + VLRIPI + VLRSUBST - VLRDESC) " );
			query.append( "FROM TGFITE " );
			query.append( "WHERE NUNOTA = ? " );
			query.append( "AND USOPROD IN ('F','B') " );

			final NativeSql queSumBonif = new NativeSql(jdbcWrapper);
			queSumBonif.addParameter( nuNota);
			final ResultSet rset = queSumBonif.executeQuery(query);
			double total = 0;
			if( rset.next() ) {

				total = rset.getDouble(1);

			}
			return total;
		}
		finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}

	/**
	 * Returns 0 unless ATUALFINTERC is "N" and ATUALESTTERC is not "N". The sum counts only
	 * third-party items with SEQUENCIA > 0, net of discount and VLRREPRED.
	 */
	public static double getVlrItensTerc(final DynamicVO cabVO) throws Exception {

		final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if( (!"N".equals(topVO.asString("ATUALFINTERC"))) || ("N".equals(topVO.asString("ATUALESTTERC"))) ) {

			return 0;

		}

		JdbcWrapper jdbcWrapper = null;
		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			final NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT SUM(VLRTOT + VLRIPI - VLRDESC - VLRREPRED) as SOMA ");
			sql.appendSql("FROM TGFITE ");
			sql.appendSql("WHERE NUNOTA = ? ");
			sql.appendSql("AND SEQUENCIA > 0 ");
			sql.appendSql("AND TERCEIROS = 'S' ");

			sql.addParameter(cabVO.getProperty("NUNOTA"));

			final ResultSet rset = sql.executeQuery();
			if( rset.next() ) {

				return rset.getDouble("SOMA");

			}

		}
		finally {

			JdbcWrapper.closeSession( jdbcWrapper );

		}

		return 0;

	}

	/**
	 * Fills the account in finVO in this order: the account finVO already has, the one in ppgVO,
	 * the default-account parameter, the partner's account, then a search by bank or by company.
	 * Any step that sets an account returns or skips the rest.
	 */
	public static void inicializaCODCTABCOINT( final DynamicVO finVO, final DynamicVO cabVO, final DynamicVO ppgVO ) throws Exception {

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if ( finVO.asInt( "CODCTABCOINT" ) != 0 ) {

			final DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ContaBancaria", new Object[] { finVO.getProperty( "CODCTABCOINT" ) } );
			// An account exclusive to another company is dropped together with its bank, so the
			// fallbacks below run.
			if ( "S".equals( contaBancaria.asString( "EXCLUSIVA" ) ) && finVO.asInt( "CODEMP" ) != contaBancaria.asInt( "CODEMP" ) ) {

				finVO.setProperty( "CODCTABCOINT", null );
				finVO.setProperty( "CODBCO", null );

			}

		}

		if ( finVO.asInt( "CODCTABCOINT" ) != 0 ) {

			return;

		}

		if ( ppgVO.asInt( "CODCTABCOINT" ) == 0 ) {

			final BigDecimal contaPadraoFin = BigDecimalUtil.getValueOrZero( (BigDecimal) MGECoreParameter.getParameter( "com.conta.padrao.financeiro" ) );
			if ( contaPadraoFin.intValue() != 0 ) {

				final DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ContaBancaria", new Object[] { contaPadraoFin } );
				finVO.setProperty( "CODCTABCOINT", contaPadraoFin );
				finVO.setProperty( "CODBCO", contaBancaria.getProperty( "CODBCO" ) );

				return;

			}

			final DynamicVO parVO = cabVO.asDymamicVO( "Parceiro" );

			final DynamicVO tpvVO = cabVO.asDymamicVO( "TipoNegociacao" );

			if ( parVO.getProperty( "CODCTABCOINT" ) != null ) {

				finVO.setProperty( "CODCTABCOINT", parVO.getProperty("CODCTABCOINT" ) );

				final DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ContaBancaria", new Object[] { parVO.getProperty( "CODCTABCOINT" ) } );
				finVO.setProperty( "CODBCO", contaBancaria.getProperty( "CODBCO" ) );

				// Only CODCTABCOINT is zeroed and CODBCO is kept. The search below then looks
				// within that bank for a shared account or one of this company.
				if ( finVO.asInt( "CODEMP" ) != contaBancaria.asInt( "CODEMP" ) && "S".equals( contaBancaria.asString( "EXCLUSIVA" ) ) ) {

					finVO.setProperty( "CODCTABCOINT", BigDecimal.ZERO );

				}

			}

			if ( finVO.asInt("CODCTABCOINT") == 0 ) {

				// "S", "N" and any other substring of "S-N" yield "S". Every other value yields
				// "N". A null EMITEBOLETA makes indexOf throw NullPointerException.
				final String emiteBoletaTpv = "S-N".indexOf( tpvVO.asString( "EMITEBOLETA" ) ) > -1 ? "S" : "N";

				if ( finVO.asInt("CODBCO") == 0 ) {

					final FinderWrapper contasFinder = new FinderWrapper( "ContaBancaria", "this.CODEMP = ? AND this.EXCLUSIVA = 'S' AND this.EMITEBOLETA = ? AND this.ATIVA = 'S'", new Object[] {finVO.getProperty( "CODEMP" ), emiteBoletaTpv } );

					final Collection<DynamicVO> contas = dwfEntityFacade.findByDynamicFinderAsVO( contasFinder );

					if ( !contas.isEmpty() ) {

						boolean hasContaPadraoEmissao = false;

						// Prefers the company's default boleto-issuing account. Otherwise it takes
						// the first one the finder returns.
						for ( final DynamicVO contaBancaria : contas ) {

							if ("S".equals(contaBancaria.asString("CTADEFEMIBOL"))) {
								finVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
								finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
								hasContaPadraoEmissao = true;
								break;
							}

						}

						if ( !hasContaPadraoEmissao ) {

							final DynamicVO contaBancaria = contas.iterator().next();
							finVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
							finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));

						}

					}

				} else {

                    // Exclusive accounts ('S') sort before shared ones ('N'), then same-company
                    // rows first. Only the first row is used, and only CODCTABCOINT is set because
                    // CODBCO already matches the filter.
                    final NativeSql queBuscaCODCTABCOINT = new NativeSql( dwfEntityFacade.getJdbcWrapper() );
                    queBuscaCODCTABCOINT.appendSql( " SELECT X.* FROM ( " );
                    queBuscaCODCTABCOINT.appendSql( " \tSELECT " );
                    queBuscaCODCTABCOINT.appendSql( "   \t  CODCTABCOINT, " );
                    queBuscaCODCTABCOINT.appendSql( "  \t\t  EXCLUSIVA, " );
                    queBuscaCODCTABCOINT.appendSql( "   \t  (CASE WHEN CODEMP = :CODEMP THEN 1 ELSE 0 END) AS ORDEM " );
                    queBuscaCODCTABCOINT.appendSql( " \tFROM TSICTA " );
                    queBuscaCODCTABCOINT.appendSql( " \tWHERE " );
                    queBuscaCODCTABCOINT.appendSql( "   \t  CODBCO = :CODBCO " );
                    queBuscaCODCTABCOINT.appendSql( "\t\t  AND CTADEFEMIBOL = 'S' " );
                    queBuscaCODCTABCOINT.appendSql( "     \t  AND (CODEMP = :CODEMP OR EXCLUSIVA = 'N') " );
                    queBuscaCODCTABCOINT.appendSql( " \t      AND EMITEBOLETA = :EMITEBOLETA " );
                    queBuscaCODCTABCOINT.appendSql( " \t      AND ATIVA = 'S' " );
                    queBuscaCODCTABCOINT.appendSql( " ) X " );
                    queBuscaCODCTABCOINT.appendSql( " ORDER BY EXCLUSIVA DESC, ORDEM DESC " );

                    queBuscaCODCTABCOINT.setNamedParameter( "CODBCO", finVO.asBigDecimal( "CODBCO" ) );
                    queBuscaCODCTABCOINT.setNamedParameter( "CODEMP", finVO.asBigDecimal( "CODEMP" ) );
                    queBuscaCODCTABCOINT.setNamedParameter( "EMITEBOLETA", emiteBoletaTpv );

                    ResultSet rsBuscaCODCTABCOINT = null;

                    try {

                        rsBuscaCODCTABCOINT = queBuscaCODCTABCOINT.executeQuery();

                        if ( rsBuscaCODCTABCOINT.next() ) {

                            finVO.setProperty( "CODCTABCOINT", rsBuscaCODCTABCOINT.getBigDecimal( "CODCTABCOINT" ) );

                        }

                    } finally {

                        NativeSql.releaseResources( queBuscaCODCTABCOINT );
                        JdbcUtils.closeResultSet( rsBuscaCODCTABCOINT );

                    }

                }

			}

		} else {

			finVO.setProperty( "CODCTABCOINT", ppgVO.getProperty( "CODCTABCOINT" ) );

			final DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ContaBancaria", new Object[] { ppgVO.getProperty( "CODCTABCOINT" ) } );
			finVO.setProperty( "CODBCO", contaBancaria.getProperty( "CODBCO" ) );

		}

	}

	/**
	 * Order of sources: the CODCENCUS already on cabVO, the employee's department (requisitions
	 * only), the seller default, then the user default. A missing seller or user is ignored and
	 * the next source is tried.
	 */
	public static void inicializaCentroResultado( final DynamicVO cabVO ) throws Exception {

		long codCenCus = cabVO.asLong( "CODCENCUS" );

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if ( ( codCenCus == 0 ) && ehRequisicao( cabVO.asString( "TIPMOV" ) ) && ( cabVO.asInt( "CODFUNC" ) != 0 ) ) {

			final Collection funcionarios = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "Funcionario", "this.CODFUNC = ? AND this.CODEMP = ? AND this.SITUACAO <> 0", new Object[]{ cabVO.getProperty( "CODFUNC" ), cabVO.getProperty( "CODEMP" ) } ) );
			if ( !funcionarios.isEmpty() ) {

				final DynamicVO departamentoVO = ( (DynamicVO) funcionarios.iterator().next() ).asDymamicVO( "Departamento" );

				codCenCus = departamentoVO.asLong( "CODCENCUS" );

			}

		}

		if ( ( codCenCus == 0 ) && ( cabVO.asInt( "CODVEND" ) > 0 ) ) {

			try {

				final DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Vendedor", new Object[] { cabVO.getProperty( "CODVEND" ) } );
				codCenCus = vendedorVO.asLong( "CODCENCUSPAD" );

			} catch ( final FinderException e ) {

				// Não faz nada mesmo...

			}

		}

		if ( codCenCus == 0 ) {

			try {

				final DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Usuario", new Object[] { AuthenticationInfo.getCurrent().getUserID() } );
				codCenCus = usuVO.asLong( "CODCENCUSPAD" );

			} catch ( final FinderException e ) {

				// Não faz nada mesmo...

			}

		}

		// Writes only when the value changed, so an unchanged header is not marked modified.
		if ( cabVO.asLong( "CODCENCUS" ) != codCenCus ) {

			cabVO.setProperty( "CODCENCUS", BigDecimal.valueOf( codCenCus ) );

		}

	}

	/**
	 * User 0 always counts as stock manager. Otherwise the user needs an "E" anywhere in
	 * CONTACESSO, and an empty or null CONTACESSO gives false.
	 */
	public static boolean isGerenteEstoque( final BigDecimal usuario ) throws Exception {

		if( usuario.intValue() == 0 ) {

			return true;

		} else {

			final DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Usuario", new Object[] { usuario } );
			String contaAcesso = usuVO.asString( "CONTACESSO" );
			contaAcesso = ( StringUtils.getEmptyAsNull( contaAcesso ) == null ) ? "" : contaAcesso;

			if ( contaAcesso.indexOf( "E" ) != -1 ) {

				return true;

			}

		}

		return false;

	}

	/**
	 * A FinderException and a missing entity both end as IllegalArgumentException with a readable
	 * message. The three loaders below follow the same rule.
	 */
	public static FinanceiraVO loadFinanceiraVO( final BigDecimal codFinanceira ) throws Exception {

		PersistentLocalEntity entity = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Financeira", codFinanceira);
		} catch (javax.ejb.FinderException ignored) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Financeira não encontrada.");
		} else {
			return (FinanceiraVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiraVO.class);
		}
	}

	public static FinanciamentoVO loadFinanciamentoVO(final BigDecimal nuNota) throws Exception {

		PersistentLocalEntity entity = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Financiamento", nuNota);
		} catch (javax.ejb.FinderException ignored) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Financiamento não encontrado.");
		} else {
			return (FinanciamentoVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanciamentoVO.class);
		}
	}

	public static CabecalhoNotaVO loadNotaVO(final BigDecimal nuNota) throws Exception {

		PersistentLocalEntity entity = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (javax.ejb.FinderException ignored) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Nota não encontrada.");
		} else {
			return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
		}
	}

	public static VendedorVO loadVendedorVO(final BigDecimal codVendedor) throws Exception {

		PersistentLocalEntity entity = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Vendedor", codVendedor);
		} catch (javax.ejb.FinderException ignored) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Vendedor não encontrado.");
		} else {
			return (VendedorVO) ((DynamicVO) entity.getValueObject()).wrapInterface(VendedorVO.class);
		}
	}

	/**
	 * The caller owns jdbc and it is not closed here. PROVISAO <> 'S' also excludes rows where
	 * PROVISAO is NULL, by SQL comparison rules.
	 */
	public static boolean notaTemFinanceiroBaixado( final BigDecimal nuNota, final JdbcWrapper jdbc ) throws Exception {
		boolean temFinanceiroBaixado = false;

		final NativeSql nativeSql = new NativeSql( jdbc );
		nativeSql.appendSql( "SELECT 1 FROM TGFFIN WHERE NUNOTA = :NUNOTA AND DHBAIXA IS NOT NULL AND PROVISAO <> 'S'" );
		nativeSql.setNamedParameter( "NUNOTA", nuNota );

		final ResultSet rs = nativeSql.executeQuery();

		temFinanceiroBaixado = rs.next();

		NativeSql.releaseResources( nativeSql );

		return temFinanceiroBaixado;
	}

	/**
	 * Opens its own session and always closes it, even if the query throws.
	 */
	public static boolean notaTemFinanceiroBaixado( final BigDecimal nuNota ) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			return notaTemFinanceiroBaixado( nuNota, jdbc );
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}

	}

	/**
	 * Returns valorVenda zero and nuTab null when no table is found. The early returns skip the
	 * FOB and currency adjustments.
	 */
	public static PrecoTabela obtemPreco( final BigDecimal codEmp, final BigDecimal codParceiro, final BigDecimal codVendedor, final BigDecimal codTipoNeg, final BigDecimal codProduto, final BigDecimal codLocal, final Timestamp data, final String controleEstoque, final String tipMov, final String cifFob ) throws Exception {
		PrecoTabela result = new PrecoTabela();
		result.valorVenda = BigDecimalUtil.ZERO_VALUE;

		final int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		final boolean usaDescontoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob");
		final boolean usaPercDescontoRegiaoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob");
		final boolean paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean( "mgecom.usa.perc.desconto.fob.cabecalho.nota.venda" );
		final BigDecimal usaTabPrecAlt = JapeSession.getPropertyAsBigDecimal("usa.tabela.preco.alternativa");

		boolean usaTabelaZero = tipoTabela == 0;
		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProduto});

		// With table type 0 and no alternative-table session property, the price comes from table
		// zero, and nuTab is left as that call sets it.
		if (usaTabelaZero && usaTabPrecAlt == null) {
			result = obtemPrecoTabelaZero(codProduto, codLocal, data, controleEstoque);
		} else {
			BigDecimal nuTab = getNumeroUnicoTabela(codEmp, codParceiro, codVendedor, codTipoNeg, codLocal, data);
			if (nuTab == null) {
				result.valorVenda = BigDecimal.ZERO;
				return result;
			}

			BigDecimal curPreco = obtemPreco3(nuTab, codProduto, codLocal, data, controleEstoque);
			if (curPreco.doubleValue() == 0.0D && tipoTabela == 8) {
				//com o tipo de tabela 8 e preço zero, busca o preço na tabela do tipo 7
				nuTab = getNumeroUnicoTabela(codEmp, codParceiro, codVendedor, codTipoNeg, codLocal, data, 7);
				if (nuTab == null) {
					result.valorVenda = BigDecimal.ZERO;
					return result;
				}

				curPreco = obtemPreco3(nuTab, codProduto, codLocal, data, controleEstoque);
			}

			result.nuTab = nuTab;
			result.valorVenda = curPreco;
		}

		//O desconto fob só é aplicado nas notas de venda com frete FOB.
		if (ehVenda(tipMov) && isFreteFOB(cifFob) && !paramUsaPercDescFobVenda) {
			if (usaDescontoFOB) {
				//Se estiver usando essa opção o preço final a ser considerado vai ser o (preço - ((descontoFOB por empresa/grupo/produto / 1000) x peso bruto do produto))
				BigDecimal descontoFOB = getDescontoFOB(codEmp, prodVO.asBigDecimal("CODGRUPOPROD"), codProduto);
				if (descontoFOB.doubleValue() > 0.0D)
					result.valorVenda =  result.valorVenda.subtract((descontoFOB.divide(BigDecimalUtil.valueOf(1000L))).multiply(prodVO.asBigDecimal("PESOBRUTO")));
			}

			if (usaPercDescontoRegiaoFOB) {
				//Se estiver usando essa opção o preço final a ser considerado vai ser o (preço - (preço x percentual de desconto FOB da região do parceiro / 100))
				BigDecimal percDescontoRegiaoFOB = getDescontoFOBRegiao(codParceiro);
				if (BigDecimalUtil.getValueOrZero(percDescontoRegiaoFOB).doubleValue() > 0.0D)
					result.valorVenda =  result.valorVenda.subtract((result.valorVenda.multiply(percDescontoRegiaoFOB)).divide(BigDecimalUtil.valueOf(100L)));
			}
		}

		// The currency quote is applied after the FOB discounts, so the discounts are taken in the
		// product's own currency. A zero quote leaves the price unconverted.
		if (prodVO.asInt("CODMOEDA") > 0) {
			BigDecimal cotacaoMoeda = getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), data);
			if (cotacaoMoeda.doubleValue() != 0.0D)
				result.valorVenda = result.valorVenda.multiply(cotacaoMoeda);
		}

		return result;
	}

	/**
	 * A null nuTab returns zero without opening a session. A null date means today, and a NULL out
	 * value becomes zero.
	 */
	public static BigDecimal obtemPreco2( final BigDecimal nuTab, final BigDecimal codProd, Timestamp data) throws Exception {

		JdbcWrapper jdbc = null;
		try {
			if ( nuTab == null ) {
				return BigDecimal.ZERO;
			}
			BigDecimal result = BigDecimal.ZERO;
			CallableStatement cstmt = null;

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			if ( data == null ) {
				data = new Timestamp( TimeUtils.getToday() );
			}

			cstmt = jdbc.getConnection().prepareCall( "{call STP_OBTEM_PRECO2(?,?,?,?)}" );
			// The procedure call is cut off after 60 seconds.
			cstmt.setQueryTimeout( 60 );
			cstmt.setBigDecimal( 1, nuTab );
			cstmt.setBigDecimal( 2, codProd );
			cstmt.setTimestamp( 3, data );
			cstmt.registerOutParameter( 4, Types.DOUBLE );
			cstmt.execute();
			result = cstmt.getBigDecimal( 4 );

			return BigDecimalUtil.getValueOrZero( result );
		} finally {
			if ( jdbc != null ) {
				jdbc.closeSession();
			}
		}
	}

    /**
     * dtPrazo is read only by prazoMedio, and only when com.transf.venc.fimsemfer is on.
     */
    public static class DadosParcela {
        public BigDecimal valor;
        public Timestamp dtVenc;
        public Timestamp dtPrazo; //Data específica para estimativa de prazo médio
    }

    public static BigDecimal obtemPreco3(JdbcWrapper jdbc, BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
        // Returns before touching the wrapper, so no session is opened when there is no table.
        if (nuTab == null)
            return BigDecimal.ZERO;

        BigDecimal result = BigDecimal.ZERO;
        CallableStatement cstmt = null;

        // Opens a session on the caller's wrapper and leaves it open; the overload without a
        // wrapper closes it.
        jdbc.openSession();

        // A null date means today.
        if (data == null)
            data = new Timestamp(TimeUtils.getToday());

        boolean usaPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
        boolean usaPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");

        if ((!usaPrecoPorControle) && (!usaPrecoPorLocal)) {
            result = obtemPreco2(nuTab, codProd, data);
        } else {
            // Disabled features or missing inputs are sent to the procedure as neutral values: a
            // single space for controle and 0 for local.
            if ((!usaPrecoPorControle) || (controleEstoque == null))
                controleEstoque = " ";

            if ((!usaPrecoPorLocal) || (codLocal == null))
                codLocal = BigDecimal.ZERO;

            cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO3(?,?,?,?,?,?)}");
            cstmt.setQueryTimeout(60);
            cstmt.setBigDecimal(1, nuTab);
            cstmt.setBigDecimal(2, codProd);
            cstmt.setBigDecimal(3, codLocal);
            cstmt.setString(4, controleEstoque);
            cstmt.setTimestamp(5, data);
            cstmt.registerOutParameter(6, Types.DOUBLE);

            cstmt.execute();
            // The out parameter is registered as DOUBLE and read as BigDecimal; a null result
            // becomes zero.
            result = BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(6));
        }

        return result;
    }

    public static BigDecimal obtemPreco3(BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            return obtemPreco3(jdbc, nuTab, codProd, codLocal, data, controleEstoque);
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    public static BigDecimal obtemPrecoCusto(String usarPrecoCusto, String controle, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.loadSql(ComercialUtils.class, "queTGFCUS.sql");

            sql.setNamedParameter("CODEMP", empresaCusto(codEmp));
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("CODLOCAL", getCodLocal(codLocal));
            sql.setNamedParameter("CONTROLE", getControle(controle));

            ResultSet rset = sql.executeQuery();

            // The letter picks which cost column is returned. An unknown letter or no matching row
            // gives zero, while a null column comes back as null.
            if (rset.next()) {
                if ("R".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSREP");
                else if ("E".equals(usarPrecoCusto))
                    return rset.getBigDecimal("ENTRADACOMICMS");
                else if ("G".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSMED");
                else if ("M".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSMEDICM");
                else if ("L".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSGER");
                else if ("Z".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSSEMICM");
                else if ("S".equals(usarPrecoCusto))
                    return rset.getBigDecimal("ENTRADASEMICMS");
                else if ("V".equals(usarPrecoCusto))
                    return rset.getBigDecimal("CUSVARIAVEL");
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return BigDecimal.ZERO;
    }

    public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProduto, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);

            PrecoTabela result = new PrecoTabela();
            result.valorVenda = BigDecimalUtil.ZERO_VALUE;

            boolean usaPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
            boolean usaPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");

            // An empty controle is treated like null and then replaced by a single space.
            controleEstoque = StringUtils.getEmptyAsNull(controleEstoque);

            if ((!usaPrecoPorControle) || (controleEstoque == null))
                controleEstoque = " ";

            if ((!usaPrecoPorLocal) || (codLocal == null))
                codLocal = BigDecimalUtil.ZERO_VALUE;

            StringBuffer sqlBuf = new StringBuffer();
            sqlBuf.append(" SELECT E1.VLRVENDA, E1.NUTAB, PRO.ARREDPRECO");
            sqlBuf.append(" FROM TGFEXC E1, TGFPRO PRO");
            sqlBuf.append(" WHERE E1.CODPROD  = ?");
            sql.addParameter(codProduto);
            // Parameters are added in the same order as their placeholders, so any new condition
            // must keep that pairing.
            if (usaPrecoPorLocal) {
                sqlBuf.append(" AND (E1.CODLOCAL = ?)");
                sql.addParameter(codLocal);
            }
            if (usaPrecoPorControle) {
                sqlBuf.append(" AND (E1.CONTROLE = ?)");
                sql.addParameter(controleEstoque);
            }
            // Uses the highest NUTAB of table code 0 in force on data that has an exception row
            // for the same product, local and controle. Unlike obtemPreco3, data is not defaulted
            // here.
            sqlBuf.append(" AND E1.NUTAB =");
            sqlBuf.append("    (SELECT MAX(M.NUTAB)");
            sqlBuf.append("     FROM TGFTAB M, TGFEXC E");
            sqlBuf.append("     WHERE M.DTVIGOR <= ?");
            sql.addParameter(data);
            sqlBuf.append("     AND M.CODTAB = 0");
            sqlBuf.append("     AND E.CODPROD  = E1.CODPROD");
            sqlBuf.append("     AND E.CODLOCAL = E1.CODLOCAL");
            sqlBuf.append("     AND E.CONTROLE = E1.CONTROLE");
            sqlBuf.append("     AND E.NUTAB    = M.NUTAB)");
            sqlBuf.append(" AND PRO.CODPROD = ?");
            sql.addParameter(codProduto);

            ResultSet rset = sql.executeQuery(sqlBuf);

            // Without a row, valorVenda stays zero and nuTab stays null.
            if (rset.next()) {
                double vlrVenda = rset.getDouble(1);
                result.nuTab = rset.getBigDecimal(2);
                double arredondaPreco = rset.getDouble(3);

                if ((vlrVenda != 0) && (arredondaPreco != 0)) {
                    // Rounds the price to the nearest multiple of ARREDPRECO, with an exact half
                    // rounding down. With step 0.05, 10.37 leaves 0.02 and becomes 10.35, and
                    // 10.38 leaves 0.03 and becomes 10.40. Double arithmetic can shift the
                    // remainder slightly.
                    double resto = vlrVenda - Math.floor(vlrVenda / arredondaPreco) * arredondaPreco;

                    if (resto > arredondaPreco / 2)
                        vlrVenda = vlrVenda - resto + arredondaPreco;
                    else
                        vlrVenda -= resto;
                }

                result.valorVenda = BigDecimalUtil.valueOf(vlrVenda);
            }

            return result;
        } finally {
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    public static BigDecimal pegaCodigoTGFNUM(String campo, String instancia, String tabela) throws Exception {
        // Defaults to no key and company 1.
        return pegaCodigoTGFNUM(campo, instancia, tabela, null, BigDecimalUtil.valueOf(1L));
    }

    public static BigDecimal pegaCodigoTGFNUM(String campo, String instancia, String tabela, String chave, BigDecimal codEmp) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            final TgfNumKeyGen keyGen = new TgfNumKeyGen(instancia, tabela, campo, chave, codEmp);
            final EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(instancia);
            jdbcWrapper = dao.buildJdbcWrapper();
            // This copy is needed because jdbcWrapper is reassigned and cannot be captured by the
            // anonymous TXBlock.
            final JdbcWrapper finalJdbcWrapper = jdbcWrapper;

            final FinalWrapper<BigDecimal> key = new FinalWrapper<>();

            final JapeSession session = JapeSession.getCurrentSession();
            if (session.hasTransaction()) {
                key.setWrapperReference((BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbcWrapper, null)));
            } else {

                // Without an open transaction, the key is generated inside one started on the
                // top-most handle, so the number is always taken within a transaction.
                session.getTopMostHandle().execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        key.setWrapperReference((BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, finalJdbcWrapper, null)));
                    }
                });
            }

            return key.getWrapperReference();
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public static boolean permiteAlteracaoNotaConfirmada(DynamicVO cabVO) throws Exception {
        EntityFacade dwfEntiyEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO usuVO = (DynamicVO) dwfEntiyEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
        String contaAcesso = StringUtils.getEmptyAsNull(usuVO.asString("CONTACESSO"));

        if (!"S".equals(cabVO.asString("TipoOperacao.ALTNFCONF"))) {
            // A change is allowed when the operation type sets ALTNFCONF to S or the current
            // user's CONTACESSO contains A.
            if ((contaAcesso == null) || (contaAcesso.indexOf("A") <= -1)) {
                return false;
            }
        }
        return true;
    }

    public static boolean permiteExclusao(DynamicVO cabVO) throws Exception {
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        boolean ehCupomFiscal = ehCupomFiscal(cabVO.asBigDecimal("NUNOTA"));
        boolean podeExcluirCTe = (ehCTE(cabVO)) && (podeAlterarCTe(cabVO));

        // A note counts as generated only when it is released (L) and numbered, is either a fiscal
        // coupon or has ATUALLIVFIS set and not N, and is not a CT-e that may still be changed.
        boolean foiGerado = ("L".equals(cabVO.asString("STATUSNOTA")))
                && (cabVO.asInt("NUMNOTA") != 0)
                && ((ehCupomFiscal) || ((StringUtils.getEmptyAsNull(topVO.asString("ATUALLIVFIS")) != null)
                && (!"N".equals(topVO.asString("ATUALLIVFIS")))))
                && (!podeExcluirCTe);

        // Notes that were not generated can always be deleted. Generated ones can be deleted only
        // when they are not a cancellation case below.
        if (!foiGerado) {
            return true;
        }

        String topAtualLivFis = topVO.asString("ATUALLIVFIS");
        String baseNumeracao = topVO.asString("BASENUMERACAO");
        // && binds tighter than ||, so the E and V tests only pair with each other. The "S-A"
        // substring test accepts "S" or "A".
        boolean ehCancelamento = (ehCupomFiscal) || ("S-A".indexOf(topAtualLivFis) > -1) || ("E".equals(topAtualLivFis)) && ("V".equals(baseNumeracao));
        return !ehCancelamento;
    }

    public static boolean podeAlterarNFSe(DynamicVO cabVO) {
        String statusCab = cabVO.asString("STATUSNFSE");
        if (statusCab == null) {
            return true;
        }
        // Only map keys matter here; values are never read.
        return STATUS_NAO_PERMITIDOS_ALTERACAO_NFSE.containsKey(statusCab) == false;
    }

    public static boolean podeAlterarNFe(DynamicVO cabVO) {
        String statusCab = cabVO.asString("STATUSNFE");
        if (statusCab == null) {
            return true;
        }
        return STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.containsKey(statusCab) == false;
    }

    public static boolean podeAlterarCTe(DynamicVO cabVO) {
        String statusCab = cabVO.asString("STATUSCTE");
        if (statusCab == null) {
            return true;
        }

        // The CT-e status is checked against the NF-e blocked map, not a separate one. TPEMISCTE 5
        // also blocks changes.
        boolean tipoEnvioPermitido = STATUS_NAO_PERMITIDOS_ALTERACAO_NFE.containsKey(statusCab) == false;

        if (tipoEnvioPermitido && cabVO.asInt("TPEMISCTE") != 5) {
            return true;
        }
        return false;
    }

    /**
     * maximoMinimo 0 returns the largest day count, never below 0. Any other value returns the
     * smallest positive count; in that mode zero-day installments are counted as à vista and
     * negative ones are skipped. An empty collection returns 0.
     */
    public static int prazoMaxMin(DynamicVO cabVO, Collection<DadosParcela> dados, int maximoMinimo) throws Exception {
        int result = 0;
        int dias = 0;
        int parcelasAVista = 0;
        boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
        Timestamp datBase = dataBaseVencimento(cabVO);
        Timestamp datVenc = null;

        //retorno não utilizado
        EntityFacadeFactory.getDWFFacade();

        for (DadosParcela dadosParcela : dados) {
            // Due dates pass through vctAjustado only when com.transf.venc.fimsemfer is on.
            if (paramTransfVenc)
                datVenc = vctAjustado(dadosParcela.dtVenc, maximoMinimo);
            else
                datVenc = dadosParcela.dtVenc;

            dias = TimeUtils.getDifference(datVenc, datBase);

            if (maximoMinimo == 0) {
                if (dias > result)
                    result = dias;
            } else if (dias > 0) {
                if ((result == 0) || (dias < result))
                    result = dias;
            } else if (dias == 0) {
                parcelasAVista++;
            }
        }

        // This fails only for a minimum request (1) with several installments that are all à
        // vista. A single à vista installment returns 0.
        if ((maximoMinimo == 1) && (dados.size() > 1) && (parcelasAVista == dados.size())) {
            throw new Exception("Impossível calcular prazo mínimo, pois todas as parcelas são à vista.");
        }

        return result;
    }

    /**
     * Loads the note's TGFFIN installments and uses only DTVENC and VLRDESDOB, with a null value
     * read as zero. Unlike prazoMedio, no DESDOBDUPL filter is applied and DTPRAZO is not read.
     */
    public static int prazoMaxMin(DynamicVO cabVO, EntityFacade dwfEntityFacade, int maximoMinimo) throws Exception {
        Collection<DadosParcela> dados = new ArrayList<>();
        StringBuffer quePrzMed = new StringBuffer();

        quePrzMed.append("SELECT F.VLRDESDOB, F.DTNEG, F.DTVENC, C.DTFATUR, C.TIPMOV ");
        quePrzMed.append("FROM TGFFIN F, TGFCAB C ");
        quePrzMed.append("WHERE F.NUNOTA = ? ");
        quePrzMed.append("AND C.NUNOTA = F.NUNOTA ");

        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
            ResultSet rset = sql.executeQuery(quePrzMed);

            while (rset.next()) {
                DadosParcela dadosParcela = new DadosParcela();

                dadosParcela.dtVenc = rset.getTimestamp("DTVENC");
                dadosParcela.valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));

                dados.add(dadosParcela);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return prazoMaxMin(cabVO, dados, maximoMinimo);
    }

    /**
     * Average term in days, weighted by installment value: 100 due in 30 days and 300 due in 60
     * days give (3000 + 18000) / 400 = 52.5, returned as 52.
     */
    public static int prazoMedio(DynamicVO cabVO, Collection<DadosParcela> dados) throws Exception {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalDias = BigDecimal.ZERO;
        boolean paramTransfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
        int dias = 0;
        Timestamp datBase = dataBaseVencimento(cabVO);
        Timestamp datVenc = null;

        //retorno não utilizado
        EntityFacadeFactory.getDWFFacade();

        for (DadosParcela dadosParcela : dados) {
            if (paramTransfVenc) {
                // With the parameter on, an explicit DTPRAZO wins over the adjusted due date; with
                // it off, DTPRAZO is ignored.
                if (dadosParcela.dtPrazo != null) {
                    datVenc = dadosParcela.dtPrazo;
                } else {
                    datVenc = vctAjustado(dadosParcela.dtVenc, 0);
                }
            } else {
                datVenc = dadosParcela.dtVenc;
            }
            dias = TimeUtils.getDifference(datVenc, datBase);

            total = total.add(dadosParcela.valor);
            totalDias = totalDias.add(dadosParcela.valor.multiply(BigDecimal.valueOf(dias), mathCtx));
        }

        // A zero or negative total returns 0 instead of dividing by zero.
        if (total.doubleValue() > 0) {
            // Weighted average rounded to one decimal with mode 0 (ROUND_UP), then truncated by
            // intValue: 52.5 gives 52, while 52.91 becomes 53.0 and gives 53.
            return totalDias.divide(total, mathCtx).setScale(1, 0).intValue();
        } else {
            return 0;
        }
    }

    public static int prazoMedio(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        StringBuffer quePrzMed = new StringBuffer();

        quePrzMed.append("SELECT F.VLRDESDOB, F.DTNEG, F.DTVENC, C.DTFATUR, C.TIPMOV, F.DTPRAZO ");
        quePrzMed.append("FROM TGFFIN F, TGFCAB C ");
        quePrzMed.append("WHERE F.NUNOTA = ? ");
        quePrzMed.append("AND C.NUNOTA = F.NUNOTA ");
        // Installments with DESDOBDUPL K or F are left out of the average; a null DESDOBDUPL is
        // kept.
        quePrzMed.append("AND (F.DESDOBDUPL IS NULL OR F.DESDOBDUPL NOT IN ('K', 'F')) ");

        Collection<DadosParcela> dados = new ArrayList<>();

        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
            ResultSet rset = sql.executeQuery(quePrzMed);

            while (rset.next()) {
                DadosParcela dadosParcela = new DadosParcela();

                dadosParcela.dtVenc = rset.getTimestamp("DTVENC");
                dadosParcela.dtPrazo = rset.getTimestamp("DTPRAZO");
                dadosParcela.valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRDESDOB"));

                dados.add(dadosParcela);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return prazoMedio(cabVO, dados);
    }

    public static void preparaAtualizaoEstoqueTerceirosItemNota(DynamicVO itemVO, BigDecimal codParc, String atualEstTerc, EntityFacade dwfEntityFacade) throws Exception {
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queEstTerc = new NativeSql(jdbcWrapper);
            queEstTerc.loadSql(ComercialUtils.class, "queEstTerc.sql");

            queEstTerc.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
            queEstTerc.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
            queEstTerc.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
            queEstTerc.setNamedParameter("CONTROLE", trimControleEstoque(itemVO.asString("CONTROLE")));
            queEstTerc.setNamedParameter("CODPARC", codParc);

            ResultSet rset = queEstTerc.executeQuery();

            // Forcing is checked only when the origin-local query finds no row.
            if ((rset.next()) || (forcarAtualizacaoEstoqueTerceiro(dwfEntityFacade, itemVO))) {
                itemVO.setProperty("TERCEIROS", "S");
                itemVO.setProperty("ATUALESTTERC", atualEstTerc);
            } else {
                // The second try keeps the other parameters and swaps only the local to
                // CODLOCALTERC.
                queEstTerc.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALTERC"));
                rset = queEstTerc.executeQuery();

                if (rset.next()) {
                    itemVO.setProperty("TERCEIROS", "S");
                    itemVO.setProperty("ATUALESTTERC", atualEstTerc);
                } else {
                    // Neither query matched, so both flags are N whatever atualEstTerc says.
                    itemVO.setProperty("TERCEIROS", "N");
                    itemVO.setProperty("ATUALESTTERC", "N");
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private static boolean forcarAtualizacaoEstoqueTerceiro(EntityFacade dwfEntityFacade, DynamicVO itemVO) throws Exception {
        // An item without a saved note number, null or zero, is never forced.
        if ((itemVO == null) || (itemVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) == 0)) {
            return false;
        }

        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});

        String usoProd = getUsoProd(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"));

        // Third-party stock is forced when the product use for this movement type is T.
        return "T".equals(usoProd);
    }

	/**
	 * Caches the column-existence answer in JapeSession properties, under a key made from KEY, the
	 * table and the field. A null value means the answer is not cached yet.
	 */
	private static class CacheTabelaCampoAD {
		/**
		 * Prefixo das chaves usadas no cache da sessão.
		 * 
		 */
		private static final String KEY = "ComercialUtils.tabela.possui.campo.adicional";
		
		/**
		 * Verifica se há um campo adicional na tabela
		 * 
		 * @param nomeTab
		 * @param nomeCampo
		 * @return <code>null</code>, nunca verificado, ou
		 *         <code>TRUE/FALSE</code>, já verificado.
		 */
		private static Boolean getFromCache(String nomeTab, String nomeCampo) {
			// A null result means the pair has not been checked yet in this session, and is
			// distinct from FALSE.
			return (Boolean) JapeSession.getProperty(buildCacheKey(nomeTab, nomeCampo));
		}

		/**
		 * Keys take the form "<KEY>:<nomeTab>:<nomeCampo>", so each table and field pair is cached
		 * separately in the current JapeSession.
		 */
		private static String buildCacheKey(String nomeTab, String nomeCampo) {
			return new StringBuilder(CacheTabelaCampoAD.KEY).append(":").append(nomeTab).append(":").append(nomeCampo).toString();
		}
		
		/**
		 * Guarda no cache se a tabela possui o campo adicional.
		 * 
		 * @param nomeTab
		 * @param nomeCampo
		 * @param value
		 */
		private static void putOnCache(String nomeTab, String nomeCampo, Boolean value) {
			JapeSession.putProperty(buildCacheKey(nomeTab, nomeCampo), value);
		}
		
	}

	/**
	 * Serve para identificar se um produto é uma EPI, sem considerar registro para a empresa.
	 */
	public static boolean produtoEhEPI(BigDecimal codProd) throws Exception {
		// True if the product has any row in TGFEPI, whatever the company.
		JdbcWrapper jdbc = null;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSQL = new NativeSql(jdbc);

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT 1");
			sql.append(" FROM TGFEPI EPI");
			sql.append(" WHERE EPI.CODPROD = ?");

			nativeSQL.addParameter(codProd);
			ResultSet rs = nativeSQL.executeQuery(sql);

			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método que reserva estoques de uma carga
	 * 
	 * @param codEmp
	 * @param ordemCarga
	 * @throws Exception
	 */
	public static void reservarEstoquePedidos(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		// Consulta se a carga possui pedidos pendentes
		if (!temPedidosPendentesOrdemCarga(codEmp, ordemCarga)) {
			// The reservation is refused when the load has no pending orders.
			throw new Exception("N\u00e3o h\u00e1 pedidos para reservar estoque.");
		}

		// Realiza a reserva do estoque
		reservarEstoquePorOrdemCarga(codEmp, ordemCarga);
	}

	/**
	 * Verifica se uma tabela possui campo adicional
	 * 
	 * @param nomeTab
	 * @param nomeCampo
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	public static boolean tabelaPossuiCampoAdicional(String nomeTab, String nomeCampo, JdbcWrapper jdbc) throws Exception {
		// Both true and false are cached. A column added later is not seen while this session
		// property lives.
		Boolean cachedValue = CacheTabelaCampoAD.getFromCache(nomeTab, nomeCampo);
		if (cachedValue != null) {
			return cachedValue;
		}
		
		DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
		// getColumns treats the table and column names as patterns, so "_" and "%" in them act as
		// wildcards. The lookup is limited to the schema named after the connection user.
		ResultSet rset = dbmd.getColumns(null, dbmd.getUserName(), nomeTab, nomeCampo);
		boolean result = rset.next();
		CacheTabelaCampoAD.putOnCache(nomeTab, nomeCampo, result);
		return result;
	}

	public static boolean tabelaPossuiCampoAdicional(String nomeTab, String nomeCampo) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			return tabelaPossuiCampoAdicional(nomeTab, nomeCampo, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se a nota tem baixa de provisão
	 * 
	 * @param nuNota
	 * @return
	 * @throws Exception
	 */
	public static boolean temBaixaProvisao(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql("FROM TGFFIN ");
			sql.appendSql("WHERE NUNOTA = ? ");
			// Only financial rows with a negative NUFIN are counted.
			sql.appendSql("AND NUFIN < 0 ");
			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				if (rset.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static void validarTamanhoDesdobramento(EntityFacade dwfFacade) throws Exception {
		// The default of 100 requires the column to hold at least three characters.
		validarTamanhoDesdobramento(dwfFacade, 100);
	}

	public static void validarTamanhoDesdobramento(EntityFacade dwfFacade, int qtdParcelas) throws Exception {
		// Derived example: qtdParcelas 100 has three digits, so a DESDOBRAMENTO column of size 2
		// throws.
		int tamanhoCampoDesdob = ((EntityPropertyDescriptor) dwfFacade.getDAOInstance("Financeiro").getSQLProvider().getPersistentFieldsByColumn().get("Financeiro.DESDOBRAMENTO")).getColumnMetadata().getColumnSize();
		int tamanhoDesdobCorrente = String.valueOf(qtdParcelas).length();
		if (tamanhoCampoDesdob < tamanhoDesdobCorrente) {
			throw new Exception("O sistema n\u00e3o est\u00e1 preparado para parcelar em " + qtdParcelas + " ou mais vezes.");
		}
	}

	/**
	 *
	 * @param nuPromocao
	 * @param params
	 * @param finalidade
	 *            1 - também preenche o local quando não é desconto por quantidade
	 * @return
	 */
	public static DescontoPromocao temDescontoPorQuantidade(BigDecimal nuPromocao, ParametrosPercentualPromocao params, int finalidade) throws Exception {
		DescontoPromocao result = new DescontoPromocao();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only the first Desconto row returned is used.
		Collection<DynamicVO> descontosVo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Desconto", "this.NUPROMOCAO = ?", new Object[] { nuPromocao }));
		if (!descontosVo.isEmpty()) {
			DynamicVO descontoVo = descontosVo.iterator().next();

			// These fields become zero only when a Desconto row exists; otherwise the result is
			// returned as constructed.
			result.valor = BigDecimal.ZERO;
			result.codLocal = BigDecimal.ZERO;

			// Because of short-circuit evaluation, getCodTab is queried only when CODTAB is set
			// and does not equal params.getCodTab().
			if ("S".equals(descontoVo.asString("USADESCQTD"))
					&& ("Q".equals(params.getTpvVO().asString("DESCPROM")) || "D".equals(params.getTpvVO().asString("DESCPROM")))
					&& (descontoVo.asBigDecimal("CODTAB") == null
							|| (params.getCodTab() != null && params.getCodTab().intValue() == descontoVo.asInt("CODTAB"))
							|| descontoVo.asInt("CODTAB") == ComercialUtils.getCodTab(dwfEntityFacade, params))) {

				FinderWrapper finder = new FinderWrapper("DescontoPorQuantidade", "this.NUPROMOCAO = ?", new Object[] { descontoVo.asBigDecimalOrZero("NUPROMOCAO") });
				finder.setOrderBy("this.QTDE");
				Collection<DynamicVO> descontosPorQuantidade = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (!descontosPorQuantidade.isEmpty()) {
					result.descontoPorQuantidade = true;
				}

				DynamicVO lastDescontoQuantidadeVO = null;
				boolean econtrouDesconto = false;
				// This writes zero back into params, so the caller sees the change.
				if (params.qtdNeg == null) {
					params.qtdNeg = BigDecimal.ZERO;
				}
				for (DynamicVO descontoQuantidadeVO : descontosPorQuantidade) {
					lastDescontoQuantidadeVO = descontoQuantidadeVO;

					// Both sides are cut to whole numbers by intValue, so 2.9 compares as 2. With
					// tiers QTDE 10, 20 and 50 and qtdNeg 15, the first tier that is at least 15
					// wins, which is 20.
					if (params.getQtdNeg().intValue() <= descontoQuantidadeVO.asBigDecimal("QTDE").intValue()) {
						result.valor = descontoQuantidadeVO.asBigDecimal("PERCDESC");
						// tipo is 1 only for TIPDESC "P", otherwise 0.
						result.tipo = "P".equals(descontoQuantidadeVO.asString("TIPDESC")) ? 1 : 0;
						econtrouDesconto = true;
						break;
					}
				}

				// When qtdNeg is above every tier, the last row is used. Because rows are ordered
				// by QTDE, that is the largest tier.
				if ((!econtrouDesconto) && (lastDescontoQuantidadeVO != null)) {
					result.valor = lastDescontoQuantidadeVO.asBigDecimal("PERCDESC");
					result.tipo = "P".equals(lastDescontoQuantidadeVO.asString("TIPDESC")) ? 1 : 0;
				}

			}

			// The location is filled only when the promotion has no quantity tiers and finalidade
			// is 1; otherwise it stays zero.
			if ((!result.descontoPorQuantidade) && (finalidade == 1)) {
				result.codLocal = descontoVo.asBigDecimal("CODLOCAL");
			}
		}
		return result;
	}

	/**
	 * Verifica se o produto tem ICMS (por empresa, quando configurado) ou substituição tributária.
	 * 
	 * @param codEmp
	 * @param codProd
	 * @return
	 * @throws Exception
	 */
	public static boolean temICMS(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);

			// The parameter is cast to Boolean and unboxed, so a null value throws
			// NullPointerException.
			boolean usaImpostosPorEmpresa = (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");

			if (usaImpostosPorEmpresa) {

				nativeSql.appendSql(" SELECT TEMICMS");
				nativeSql.appendSql(" FROM TGFPEM");
				nativeSql.appendSql(" WHERE");
				nativeSql.appendSql(" \tCODPROD = ? AND");
				nativeSql.appendSql(" \tCODEMP = ?");

				nativeSql.addParameter(codProd);
				nativeSql.addParameter(codEmp);

				ResultSet rs = nativeSql.executeQuery();

				// A matching company row decides from TEMICMS. Without one, the check falls back
				// to TIPSUBST.
				if (rs.next()) {
					return "S".equals(rs.getString(1));
				}
			}

			// The buffer and parameters are cleared first; otherwise the second query would be
			// appended to the first and take extra parameters.
			nativeSql.cleanParameters();
			nativeSql.resetSqlBuf();

			nativeSql.addParameter(codProd);

			// This query takes the first row for the product from any company.
			ResultSet rs = nativeSql.executeQuery("SELECT TIPSUBST FROM TGFPEM WHERE CODPROD = ?");

			if (rs.next())
				return "S".equals(rs.getString(1));

			return false;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se existe a permissão de acesso ao recurso 1230080.
	 */
	public static boolean temM2() throws Exception {
		try {
			// Only FinderException means no permission; any other exception propagates.
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("PermissaoAcesso", new Object[] { BigDecimal.ZERO, "1230080", BigDecimal.ZERO });
			return true;
		} catch (FinderException e) {
			return false;
		}
	}

	/**
	 * Método que verifica se a nota possui origem de um pedido.
	 * 
	 * @param nuNota
	 * @throws Exception
	 */
	public static boolean temOrigem(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTemOrigem = new NativeSql(jdbcWrapper);
			queTemOrigem.loadSql(ComercialUtils.class, "queTemOrigem.sql");
			queTemOrigem.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTemOrigem = queTemOrigem.executeQuery();

			if (rsQueTemOrigem.next()) {
				if (rsQueTemOrigem.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static boolean temOrigemPeloMenos1(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTemOrigem = new NativeSql(jdbcWrapper);
			queTemOrigem.loadSql(ComercialUtils.class, "queTemOrigem1.sql");
			queTemOrigem.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTemOrigem = queTemOrigem.executeQuery();

			if (rsQueTemOrigem.next()) {
				if (rsQueTemOrigem.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Método que verifica se a nota possui origem de um pedido para todos os itens
	 */
	public static void temOrigemParaTodosItens(BigDecimal nuNota, String tipMov, BigDecimal sequencia) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		StringBuffer produtosFaltandoNotaOrigem = new StringBuffer();
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sqlTodosProdutosTemNotaOrigem = new NativeSql(jdbcWrapper);
			sqlTodosProdutosTemNotaOrigem.loadSql(ComercialUtils.class, "ComercialUtils_queTemOrigemParaTodosItens.sql");
			sqlTodosProdutosTemNotaOrigem.setNamedParameter("NUNOTA", nuNota);
			sqlTodosProdutosTemNotaOrigem.setNamedParameter("SEQUENCIA", sequencia);

			String newTipMov = getTipMovOrig(tipMov);

			if (!"*".equals(newTipMov)) {
				// The replaced text must match the loaded SQL file verbatim. The IN list is built
				// from newTipMov, and the TIPMOV parameter is then left unset.
				StringUtils.replaceString("(:TIPMOV = '*' OR CAB.TIPMOV = :TIPMOV)", new StringBuilder("CAB.TIPMOV IN (").append(newTipMov).append(")").toString(), sqlTodosProdutosTemNotaOrigem.getSqlBuf(),
						true);
			} else {
				sqlTodosProdutosTemNotaOrigem.setNamedParameter("TIPMOV", getTipMovOrigemPorTipMovDestino(tipMov));
			}

			ResultSet rs = sqlTodosProdutosTemNotaOrigem.executeQuery();

			boolean aceitaFaturarQtdMaiorOrigem = aceitaFatAcima(nuNota);
			while (rs.next()) {
				// A null CODPROD is looked up as product zero.
				DynamicVO produto = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD")));
				final double diferenca = rs.getDouble("QTDNEG") - rs.getDouble("SOMA");

				// Here diferenca is negative; for example, QTDNEG 10 and SOMA 12 report -2.
				if (rs.getDouble("QTDNEG") < rs.getDouble("SOMA")) {
					if (produtosFaltandoNotaOrigem.length() == 0)
						produtosFaltandoNotaOrigem.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
					produtosFaltandoNotaOrigem.append("Produto: '" + produto.asString("DESCRPROD") + "' falta ligar " + (diferenca) + " " + produto.asString("CODVOL") + "\n");
				} else if (diferenca > 0d && !aceitaFaturarQtdMaiorOrigem) {
					if (produtosFaltandoNotaOrigem.length() == 0)
						produtosFaltandoNotaOrigem.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
					produtosFaltandoNotaOrigem.append("Produto: '" + produto.asString("DESCRPROD") + "' falta adicionar " + (diferenca) + " " + produto.asString("CODVOL") + "\n");
				} else if (rs.getDouble("SOMA") <= 0d && aceitaFaturarQtdMaiorOrigem) {
					if (produtosFaltandoNotaOrigem.length() == 0)
						produtosFaltandoNotaOrigem.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
					produtosFaltandoNotaOrigem.append("Produto: '" + produto.asString("DESCRPROD") + "' n\u00e3o possui origem.\n");
				}
			}
			// All products are collected first, so one exception lists every product with a
			// problem.
			if (produtosFaltandoNotaOrigem.length() > 0) {
				throw new IllegalStateException(produtosFaltandoNotaOrigem.toString());
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private static boolean aceitaFatAcima(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		// The TOP is reached through the TipoOperacao relation of the note header.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		return "S".equals(topVO.asString("ACEITAFATACIMA"));
	}

	/**
	 * Verifica se tem use taxa
	 *
	 * @param codTipVend
	 * @return boolean
	 */
	public static boolean temTaxa(BigDecimal codTipVend) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql queTemAlgumaTaxa = new NativeSql(jdbc);

			queTemAlgumaTaxa.appendSql(" SELECT count(1) ");
			queTemAlgumaTaxa.appendSql(" FROM TGFTAX");
			// When codTipVend is null, no WHERE is added and every row of both tables is counted.
			// Parameters are added in the same order as the placeholders.
			if (codTipVend != null) {
				queTemAlgumaTaxa.appendSql(" WHERE CODTIPVENDA = ?");
				queTemAlgumaTaxa.addParameter(codTipVend);
			}
			queTemAlgumaTaxa.appendSql(" UNION");
			queTemAlgumaTaxa.appendSql(" SELECT count(1)");
			queTemAlgumaTaxa.appendSql(" FROM TGFTAXG");
			if (codTipVend != null) {
				queTemAlgumaTaxa.appendSql(" WHERE CODTIPVENDA = ?");
				queTemAlgumaTaxa.addParameter(codTipVend);
			}
			queTemAlgumaTaxa.appendSql(" ORDER BY 1 DESC");

			ResultSet rset = queTemAlgumaTaxa.executeQuery();
			if (rset.next()) {
				if (rset.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Verifica se tem alguma tabela de taxa
	 */
	public static boolean temTaxaAlguma() throws Exception {
		// A null codTipVend counts every row of both tax tables.
		return temTaxa(null);
	}

	public static boolean usaDescontoPromocional() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TGFDES");
			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				return rset.getInt(1) > 0;
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote) throws Exception {
		return validaEstoque(codEmp, codLocal, codProd, controle, statusLote, false);
	}

	public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote, boolean ehTopReserva) throws Exception {
		JdbcWrapper jdbc = null;
		CallableStatement cstmAgrupaLocValEst = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// Marca o agrupamento de locais enquanto a validação de reserva é feita
			if (ehTopReserva) {
				// The flag is set to "S" for the duration of the validation. The finally block
				// sets it back to "N" only if prepareCall succeeded.
				cstmAgrupaLocValEst = jdbc.getConnection().prepareCall("{call Stp_AgrupaLocValEst(?)}");
				cstmAgrupaLocValEst.setString(1, "S");
				cstmAgrupaLocValEst.execute();
			}

			CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Valida_Estoque40(?,?,?,?,?,?,?,?)}");
			// Each call is limited to 60 seconds.
			cstm.setQueryTimeout(60);
			cstm.setBigDecimal(1, codEmp);
			cstm.setBigDecimal(2, codLocal);
			// A blank or null controle is sent as a single space, never as null.
			cstm.setString(3, StringUtils.getEmptyAsNull(controle) == null ? " " : controle);
			cstm.setBigDecimal(4, codProd);
			cstm.setString(5, EstoqueHelpper.getStatusLote(statusLote));
			cstm.setString(6, getSoEstoque());
			cstm.registerOutParameter(7, java.sql.Types.FLOAT);
			cstm.registerOutParameter(8, java.sql.Types.VARCHAR);
			cstm.execute();

			ResultadoValidaEstoque result = new ResultadoValidaEstoque();
			// The FLOAT out value is rounded to 12 decimals only when that changes it, so binary
			// noise such as 0.30000000000000004 becomes 0.3. Other values are kept as they are.
			if (BigDecimalUtil.getRoundedDouble(cstm.getDouble(7), 12) != cstm.getDouble(7)) {
				result.qtdEst = BigDecimalUtil.getRounded(cstm.getDouble(7), 12);
			} else {
				result.qtdEst = BigDecimalUtil.valueOf(cstm.getDouble(7));
			}
			result.valEst = cstm.getString(8);
			return result;
		} finally {
			// The reset runs before the session is closed, because it uses the same connection.
			if (cstmAgrupaLocValEst != null && ehTopReserva) {
				// Reseta Marca
				cstmAgrupaLocValEst.setString(1, "N");
				cstmAgrupaLocValEst.execute();
			}

			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public static void setTipoValidacaoEstoque(BigDecimal tipoEmpresa, BigDecimal tipoReserva) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Set_Valida_Estoque_Pkg40(?,?)}");
			cstm.setQueryTimeout(60);
			cstm.setBigDecimal(1, tipoEmpresa);
			cstm.setBigDecimal(2, tipoReserva);
			cstm.execute();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

    /**
     * Runs stock validation for every item of the note. Release requests and messages go into the
     * rule bus lists of ctx rather than being thrown here.
     */
    public static void validarEstoque(BigDecimal nuNota, boolean atualServ, boolean mp, String novoStatusLote, DynamicVO topVO, ContextoRegra ctx) throws Exception {
	Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
	Iterator<?> ite;
	EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
	boolean editMPSomaApenasKit = ((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() != 0;
	for (ite = itens.iterator(); ite.hasNext();) {
	    DynamicVO iteVO = (DynamicVO) ite.next();
	    EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper.new ParamValidaEstoque(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"), iteVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asString("CONTROLE"), iteVO.asBigDecimal("QTDNEG"), false, iteVO
		    .asBigDecimal("CabecalhoNota.CODCENCUS"), iteVO.asString("STATUSLOTE"), topVO, iteVO.asString("CabecalhoNota.STATUSNOTA"));
	    // && binds tighter than ||, so each clause is its own reason to skip. When mp is true only
	    // USOPROD "M" items are kept, and when false they are dropped. Service items need
	    // atualServ. RESERVA must be "S" and ATUALESTOQUE must not be -1. The VALEST test does not
	    // depend on the item, so if it is not "S", every item is skipped.
	    if (mp && !"M".equals(iteVO.asString("USOPROD")) || !mp && "M".equals(iteVO.asString("USOPROD")) || "S".equals(iteVO.asString("USOPROD")) && !atualServ || !"S".equals(iteVO.asString("RESERVA")) || iteVO.asInt("ATUALESTOQUE") == -1
		    || !"S".equals(topVO.asString("VALEST")))
		continue;
	    if (editMPSomaApenasKit)
		throw new IllegalArgumentException("Tipo de configura\u00e7\u00e3o no par\u00e2metro 'EDITMPSOMPRECO' com valor inteiro n\u00e3o suportado");
	    // These old and new values come from the entity being persisted, not from the item. The
	    // condition is therefore the same for every item, while setItemVO is refreshed on each
	    // pass.
	    String oldAtualEst = ctx.getPrePersistEntityState().getOldVO().asString("TipoOperacao.ATUALEST");
	    String newAtualEst = ctx.getPrePersistEntityState().getNewVO().asString("TipoOperacao.ATUALEST");
	    if ("N".equals(oldAtualEst) && "R".equals(newAtualEst)) {
		estoqueHelpper.setReservandoItem(true);
		estoqueHelpper.setItemVO(iteVO);
	    } else if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODEMP") && "R".equals(newAtualEst)) {
		estoqueHelpper.setReservandoItem(true);
		estoqueHelpper.setItemVO(iteVO);
	    }
	    // The helper is created once, before the loop, so any state set on it carries over between
	    // items.
	    estoqueHelpper.validarEstoque(params, ctx.getBarramentoRegra().getLiberacoesSolicitadas(), ctx.getBarramentoRegra().getMensagens(), null);
	    // The lot status is checked only after stock validation passes, and only when a new status
	    // is supplied.
	    if (novoStatusLote != null)
		EstoqueHelpper.validarStatusLote(iteVO, novoStatusLote);
	}

    }

    /**
     * A confirmed note ("L") with emission type 2 or 9 cannot be deleted. The NF-e status is
     * upper-cased and trimmed and then searched as a substring of the dash-separated list, so each
     * single letter listed matches.
     */
    public static void validaExclusaoNFE(DynamicVO cabVO) throws Exception {
	String statusNota = cabVO.asString("STATUSNOTA");
	String statusNfe = cabVO.asString("STATUSNFE");
	BigDecimal emissaoNFE = cabVO.asBigDecimal("TPEMISNFE");

	if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFE != null && emissaoNFE.intValue() == 2)
	    throw new IllegalStateException("Exclus\u00e3o proibida. Nota NF-e confirmada e marcada como Danfe de Seguran\u00e7a.");
	if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFE != null && emissaoNFE.intValue() == 9)
	    throw new IllegalStateException("Exclus\u00e3o proibida. Nota NFC-e confirmada e marcada como Conting.Off-Line NFC-e.");
	if (statusNfe != null)
	    if ("P-D-S-A".indexOf(statusNfe.toUpperCase().trim()) > -1)
		throw new IllegalStateException("NF-e n\u00e3o pode ser exclu\u00edda. S\u00f3 pode ser cancelada.");
	    else if ("E-I".indexOf(statusNfe.toUpperCase().trim()) > -1)
		throw new IllegalStateException("NF-e não pode ser excluída, pois ainda está em processamento na SEFAZ.");
    }

    /**
     * Unlike the NF-e check, this status is only trimmed and not upper-cased, so the letter case
     * must match.
     */
    public static void validaExclusaoNFSE(DynamicVO cabVO) throws Exception {
	String statusNFSE = cabVO.asString("STATUSNFSE");
	String statusNota = cabVO.asString("STATUSNOTA");
	BigDecimal emissaoNFSE = cabVO.asBigDecimal("TPEMISNFSE");

	if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFSE != null && emissaoNFSE.intValue() == 2)
	    throw new IllegalStateException("Exclus\u00e3o proibida. Nota NFS-e confirmada e marcada como RPS.");
	if (statusNFSE != null && "A-E-I".indexOf(statusNFSE.trim()) > -1)
	    throw new IllegalStateException("NFS-e n\u00e3o pode ser exclu\u00edda. S\u00f3 pode ser cancelada.");
    }

    /**
     * A DAV counts as billed when the operation type numbers by "A" and the note is no longer
     * pending ("N").
     */
    public static void validaAlteracaoDAV(DynamicVO cabVO, DynamicVO topVO) throws Exception {
	if ("A".equals(topVO.asString("BASENUMERACAO")) && "N".equals(cabVO.asString("PENDENTE")))
	    throw new Exception("Este DAV j\u00e1 foi FATURADO. Esta altera\u00e7\u00e3o n\u00e3o pode ser realizada.");
    }

    /**
     * Only EPI items moved as J/Q with ATUALEST "B", or as L with "E", are checked. params.tipMov
     * must not be null. params.codProd is overwritten per item, so afterwards params holds the
     * last checked product. It also holds the validity and return flags that validarEPI wrote.
     */
    public static void validarAlteracaoDadosEPI(ParametrosEPI params) throws Exception {
	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	for (Iterator<DynamicVO> ite = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { params.nuNota })).iterator(); ite.hasNext();) {
	    DynamicVO itemVO = (DynamicVO) ite.next();
	    BigDecimal codProd = (BigDecimal) itemVO.getProperty("CODPROD");
	    if (produtoEhEPI(codProd) && ("J-Q".indexOf(params.tipMov) > -1 && "B".equals(params.atualEst) || "L".equals(params.tipMov) && "E".equals(params.atualEst))) {
		params.codProd = codProd;
		validarEPI(params);
	    }
	}

    }

    /**
     * The checks run in order: a discount with no items at all, then a discount on a note that has
     * only services. Only after that is PERCDESC set.
     */
    public static void validarAlteracaoVlrDescTot(DynamicVO cabVO, BigDecimal vlrAnterior) throws Exception {
	ResumoItensNota resumoItensNota = getResumoItensNota(cabVO.asBigDecimal("NUNOTA"));
	if (cabVO.asDouble("VLRDESCTOT") > 0.0D && resumoItensNota.getQtdServicos() == 0.0D && resumoItensNota.getQtdMPs() == 0.0D && resumoItensNota.getQtdProdutos() == 0.0D)
	    throw new Exception("N\u00e3o existem itens na nota, Valor de desconto n\u00e3o pode ser informado.");
	boolean sohTemServico = resumoItensNota.getQtdProdutos() == 0.0D && resumoItensNota.getQtdMPs() == 0.0D;
	if (cabVO.asDouble("VLRDESCTOT") > 0.0D && sohTemServico)
	    throw new Exception("N\u00e3o existem produtos nos itens desta nota. Informe o valor de desconto no campo Desconto de servi\u00e7os.");
	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	boolean distDescConfNota = ((Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota")).booleanValue();
	boolean booEditMPSomaApenasKit;
	try {
	    // A missing EDITMPSOMPRECO row is treated as false instead of failing.
	    DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "EDITMPSOMPRECO", BigDecimal.ZERO });
	    booEditMPSomaApenasKit = parVO.asInt("INTEIRO") == 1;
	} catch (FinderException e) {
	    booEditMPSomaApenasKit = false;
	}
	boolean ehVenda = ehVenda(cabVO.asString("TIPMOV"));
	// A zero discount clears PERCDESC and skips every other check.
	if (cabVO.asDouble("VLRDESCTOT") == 0.0D)
	    cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
	else if (booEditMPSomaApenasKit && ehVenda)
	    throw new Exception("booEditMPSomaApenasKit ainda n\u00e3o suportado.");
	else if (distDescConfNota && ehVenda) {
	    CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
	    centralCabecalhoNota.inicializaNota(cabVO);
	    CentralCabecalhoNota.SomaDescontoInfo somaDescontoInfo = centralCabecalhoNota.somaDesconto(false);
	    // Items with SEQUENCIA <= 0 or USOPROD 'D' are left out. With no such items, a zero item
	    // discount total does not throw.
	    Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
	    if (somaDescontoInfo.descTotalItens.doubleValue() == 0.0D && !itens.isEmpty())
		throw new Exception("Os produtos desta nota não permitem desconto.");
	    if (cabVO.asBigDecimalOrZero("VLRDESCTOT").compareTo(somaDescontoInfo.descMax) > 0)
		throw new IllegalStateException(new StringBuilder("Não temos produtos que permitam o rateio do desconto.\nDesconto Disponível: ").append(BigDecimalUtil.getRounded(somaDescontoInfo.descMax, 2)).toString());
	    // The percentage is taken over VLRNOTA plus vlrAnterior and rounded to 2 places. For
	    // example, 50 / (450 + 50) * 100 = 10.00. If the sum is zero, BigDecimal.divide throws
	    // ArithmeticException.
	    BigDecimal curPerc = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(vlrAnterior), mathCtx).multiply(BigDecimal.valueOf(100L)), 2);
	    cabVO.setProperty("PERCDESC", curPerc);
	} else
	    cabVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(vlrAnterior), mathCtx).multiply(BigDecimal.valueOf(100L)), 2));
    }

    /**
     * Only the first row of the last-movement query is used. With no row, epiDevolvido becomes
     * true when return is required, and epiVencido becomes true. epiVencido is false only when a
     * validity date exists and getDifference(dtNeg, dtValidade) is negative.
     */
    public static void validarDevolucaoEPI(ParametrosEPI params) throws Exception {
	Timestamp dtValidade;
	ResultSet rs;
	LiberacaoSolicitada liberacao;
	String msgErro;
	JdbcWrapper jdbcWrapper = null;
	try {
	    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbcWrapper.openSession();
	    NativeSql queUltimoMovEPI = new NativeSql(jdbcWrapper);
	    queUltimoMovEPI.loadSql(ComercialUtils.class, "queUltimoMovEPI.sql");
	    queUltimoMovEPI.setNamedParameter("CODEMP", params.codEmp);
	    queUltimoMovEPI.setNamedParameter("CODPROD", params.codProd);
	    queUltimoMovEPI.setNamedParameter("CODFUNC", params.codFunc);
	    rs = queUltimoMovEPI.executeQuery();
	    dtValidade = null;
	    String tipMov = null;
	    if (rs.next()) {
		dtValidade = rs.getTimestamp("DTVALIDADE");
		tipMov = rs.getString("TIPMOV");
	    }
	    if (params.exigeDevolucao)
		params.epiDevolvido = "L".equals(tipMov) || dtValidade == null;
	    else
		params.epiDevolvido = false;
	    if (dtValidade != null && TimeUtils.getDifference(params.dtNeg, dtValidade, false) < 0)
		params.epiVencido = false;
	    else
		params.epiVencido = true;
	    if (params.validarLiberacao) {
		liberacao = null;
		msgErro = null;
		// Releases are requested only for J/Q movements. If both conditions hold, the
		// missing-return release (event 37) replaces the early-renewal one (36), so at most one is
		// processed.
		if ("J-Q".indexOf(params.tipMov) > -1) {
		    DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", params.nuNota);
		    BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
		    // The column is checked first because AD_REQUISIT is read only when TGFCAB has it.
		    // Otherwise the current user is the requester.
		    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
			codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
		    if (!params.epiVencido) {
			liberacao = new LiberacaoSolicitada(params.nuNota, "TGFITE", 36, params.numItem, "", BigDecimal.ZERO, BigDecimal.ZERO, params.qtdNeg, BigDecimal.ZERO, codRequisit);
			msgErro = "Requisi\u00e7\u00e3o de novo EPI antes do Vencimento exige libera\u00e7\u00e3o.";
		    }
		    if (params.exigeDevolucao && !params.epiDevolvido) {
			liberacao = new LiberacaoSolicitada(params.nuNota, "TGFITE", 37, params.numItem, "", BigDecimal.ZERO, BigDecimal.ZERO, params.qtdNeg, BigDecimal.ZERO, codRequisit);
			msgErro = "Requisi\u00e7\u00e3o de novo EPI sem Devolu\u00e7\u00e3o exige libera\u00e7\u00e3o.";
		    }
		}
		if (liberacao != null) {
		    liberacao.setCodTipOper(params.codTipOper);
		    liberacao.setCodCenCus(params.codCenCus);
		    LiberacaoAlcadaHelper.processarLiberacao(liberacao);
		    // Only releases still pending after processing reach params, together with their
		    // message.
		    if (liberacao.isPendente()) {
			params.addLiberacaoSolicitada(liberacao);
			params.addMsg(msgErro);
		    }
		}
	    }
	} finally {
	    // The session is closed even when a query or release throws.
	    JdbcWrapper.closeSession(jdbcWrapper);
	}
    }

    /**
     * Both loaded queries have their TFPFCA join rewritten so the EPI is matched by FUN.CODFUNCAO.
     * The three replacements must stay together, because removing the table alone would leave FCA
     * references behind.
     */
    public static void validarEPI(ParametrosEPI params) throws Exception {
	JdbcWrapper jdbcWrapper = null;
	try {
	    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbcWrapper.openSession();
	    NativeSql queDadosEPI = new NativeSql(jdbcWrapper);
	    NativeSql queExisteFuncaoEPI = new NativeSql(jdbcWrapper);
	    queDadosEPI.loadSql(ComercialUtils.class, "queDadosEPI.sql");
	    queExisteFuncaoEPI.loadSql(ComercialUtils.class, "queExisteFuncaoEPI.sql");
	    // Link the EPI directly to the employee's function instead of going through TFPFCA
	    StringBuffer queDadosEPISql = queDadosEPI.getSqlBuf();
	    StringUtils.replaceString(", TFPFCA FCA", "", queDadosEPISql, true);
	    StringUtils.replaceString("AND FUN.CODCARGO = FCA.CODCARGO", "AND EPI.CODFUNCAO = FUN.CODFUNCAO", queDadosEPISql, true);
	    StringUtils.replaceString("AND EPI.CODFUNCAO = FCA.CODFUNCAO", "", queDadosEPISql, true);
	    StringBuffer queExisteFuncaoEPISql = queExisteFuncaoEPI.getSqlBuf();
	    StringUtils.replaceString(", TFPFCA FCA", "", queExisteFuncaoEPISql, true);
	    StringUtils.replaceString("AND FUN.CODCARGO = FCA.CODCARGO", "AND EPI.CODFUNCAO = FUN.CODFUNCAO", queExisteFuncaoEPISql, true);
	    StringUtils.replaceString("AND EPI.CODFUNCAO = FCA.CODFUNCAO", "", queExisteFuncaoEPISql, true);
	    queExisteFuncaoEPI.setNamedParameter("CODEMP", params.codEmp);
	    queExisteFuncaoEPI.setNamedParameter("CODPROD", params.codProd);
	    queExisteFuncaoEPI.setNamedParameter("CODFUNC", params.codFunc);
	    // The function check runs before the cost-center query, so the error tells apart an EPI
	    // missing for the function from one missing for the cost center.
	    ResultSet rs = queExisteFuncaoEPI.executeQuery();
	    if (!rs.next()) {
		StringBuffer msg = new StringBuffer();
		msg.append("E.P.I: ");
		msg.append(params.codProd);
		msg.append(" n\u00e3o foi cadastrado para a fun\u00e7\u00e3o do funcion\u00e1rio: ");
		msg.append(params.codFunc);
		msg.append(". ");
		// The "will not be applied" notice is added only outside confirmation.
		if (!params.confirmando)
		    msg.append("Altera\u00e7\u00e3o da Requisi\u00e7\u00e3o n\u00e3o ser\u00e1 efetivada.");
		throw new IllegalStateException(msg.toString());
	    }
	    queDadosEPI.setNamedParameter("CODEMP", params.codEmp);
	    queDadosEPI.setNamedParameter("CODPROD", params.codProd);
	    queDadosEPI.setNamedParameter("CODFUNC", params.codFunc);
	    queDadosEPI.setNamedParameter("CODCENCUS", params.codCenCus);
	    rs = queDadosEPI.executeQuery();
	    if (!rs.next()) {
		StringBuffer msg = new StringBuffer();
		msg.append("E.P.I: ");
		msg.append(params.codProd);
		msg.append(" n\u00e3o foi cadastrado para o Centro de Resultado: ");
		msg.append(MGEUtils.applyMask(MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado"), params.codCenCus));
		msg.append(". ");
		if (!params.confirmando)
		    msg.append("Altera\u00e7\u00e3o da Requisi\u00e7\u00e3o n\u00e3o ser\u00e1 efetivada.");
		throw new IllegalStateException(msg.toString());
	    }
	    // Validity days and the return requirement come from the first matching row and feed
	    // validarDevolucaoEPI.
	    params.diasValidade = rs.getBigDecimal("DIASVALIDADE");
	    params.exigeDevolucao = "S".equals(rs.getString("EXIGEDEVOLUCAO"));
	} finally {
	    JdbcWrapper.closeSession(jdbcWrapper);
	}
    }

    /**
     * The status returned by loadNotaVO is compared with a fresh read from TGFCAB. Any difference
     * throws the "confirmed while typing" message, not only a change to confirmed.
     */
    public static void validarNotaConfirmada(BigDecimal nuNota) throws Exception {
	CabecalhoNotaVO notaVO = loadNotaVO(nuNota);
	JdbcWrapper jdbcWrapper = null;
	try {
	    jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbcWrapper.openSession();
	    StringBuffer buf = new StringBuffer("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ?");
	    PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
	    ps.setBigDecimal(1, notaVO.getNUNOTA());
	    ResultSet rs = ps.executeQuery();
	    if (rs.next()) {
		String statusNota = rs.getString(1);
		if (!statusNota.equals(notaVO.getSTATUSNOTA()))
		    throw new IllegalStateException("A nota foi CONFIRMADA enquanto voc\u00ea digitava.");
	    } else {
		throw new IllegalStateException("Nota n\u00e3o encontrada.");
	    }
	} finally {
	    JdbcWrapper.closeSession(jdbcWrapper);
	}
    }

    public static void validaAlteracaoCupom(DynamicVO cabVO, DynamicVO topVO) throws Exception {
	if (ehCupomFiscal(cabVO, topVO))
	    throw new Exception("N\u00e3o \u00e9 permitido a altera\u00e7\u00e3o de cupom fiscal pela Central.");
    }

    public static void validaGeracaoCupom(DynamicVO cabVO, DynamicVO topVO) throws Exception {
	boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
	boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
	// During approval or confirmation the check is bypassed. Otherwise a fiscal receipt requires
	// TIPMOV "Z".
	if (!aprovando && !confirmando && ehCupomFiscal(cabVO, topVO) && !"Z".equals(cabVO.asString("TIPMOV")))
	    throw new Exception("Cupom fiscal s\u00f3 pode ser gerado por pedido de venda.");
    }

	/**
	 * Passing null parcels runs the check against the stored note, not as a simulation.
	 */
	public static void validarPrazo(DynamicVO cabVO, boolean ehNotaComplemento, Collection solicitacoesLiberacao, Collection mensagens, BigDecimal usuarioLogado) throws Exception {
		validarPrazo(cabVO, ehNotaComplemento, solicitacoesLiberacao, mensagens, usuarioLogado, null, null);
	}

	public static void validarPrazo(DynamicVO cabVO, boolean ehNotaComplemento, Collection solicitacoesLiberacao, Collection mensagens, BigDecimal usuarioLogado, Collection<DadosParcela> dadosParcelas, BigDecimal codTipVenda) throws Exception {

		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		if(confirmando && ehNotaComplemento)
			return;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            if (confirmando) {
                int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
                // The zero check keeps a note with operation type 0 from being skipped when the
                // fiscal coupon parameter is unset and reads as zero.
                if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)
                    return;
            }
            int limite = 0;
            int total = 0;
            // Simulation mode is on when parcels are supplied. Each violation throws its message
            // instead of creating a release request. No earlier requests are deleted, and the
            // negotiation type comes from codTipVenda rather than from the header.
            boolean isSimulacaoPagamento = (dadosParcelas != null);

            if ("V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1) {
                EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

                DynamicVO tipoNegociacaoVO = null;
                if (isSimulacaoPagamento) tipoNegociacaoVO = getTipoNegociacao(codTipVenda);
                else {
                    // Loads the related entities onto cabVO so that TipoNegociacao and Parceiro
                    // can be read below.
                    dao.populateDeattachedValueObject(cabVO, null, true);
                    tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
                }
                DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

                // The average term is computed once and shared by both checks. It is needed when
                // the partner limit applies and PRAZOPAG is set, or when the type defines a
                // maximum average.
                if ((tipoNegociacaoVO.asBoolean("VALPRAZOCLIENTE") && (parceiroVO.getProperty("PRAZOPAG") != null)) || (tipoNegociacaoVO.asInt("PRAZOMEDMAX") != 0)) {
                    total = isSimulacaoPagamento ? prazoMedio(cabVO, dadosParcelas) : prazoMedio(cabVO, dwfEntityFacade);
                    if (tipoNegociacaoVO.asBoolean("VALPRAZOCLIENTE") && total > parceiroVO.asInt("PRAZOPAG")) {
                        String msg = "Prazo médio de vencimento maior que o permitido no cadastro de Parceiros. Há liberação pendente.";
                        if (isSimulacaoPagamento) throw new Exception(msg);
                        limite = parceiroVO.asInt("PRAZOPAG");
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        // A non-empty AD_REQUISIT on the header replaces the logged-in user as
                        // requester, but only where that column exists in TGFCAB.
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");

                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 7, BigDecimalUtil.ZERO_VALUE, "Prz", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        // Only requests still pending after processing are reported. A request
                        // that processarLiberacao resolves adds no message.
                        if (liberacao.isPendente()) {
                            solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }
                    } else if (!isSimulacaoPagamento) LiberacaoAlcadaHelper.apagaSolicitacoEvento(
                            7,
                            cabVO.asBigDecimal("NUNOTA"), "TGFCAB");

                    if (tipoNegociacaoVO.asInt("PRAZOMEDMAX") != 0 && total > tipoNegociacaoVO.asInt("PRAZOMEDMAX")) {
                        String msg = "Prazo médio de vencimento maior que o permitido no Tipo de Negociação. Há liberação pendente.";
                        if (isSimulacaoPagamento) throw new Exception(msg);
                        limite = tipoNegociacaoVO.asInt("PRAZOMEDMAX");
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");

                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 5, BigDecimalUtil.ZERO_VALUE, "PrzMed", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        if (liberacao.isPendente()) {
                            solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }
                    } else if (!isSimulacaoPagamento) LiberacaoAlcadaHelper.apagaSolicitacoEvento(
                            5,
                            cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                } else {
                    if (!isSimulacaoPagamento) {
                        LiberacaoAlcadaHelper.apagaSolicitacoEvento(7, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                        LiberacaoAlcadaHelper.apagaSolicitacoEvento(5, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                    }
                }

                // The event is deleted unless the maximum is exceeded, which also covers PRAZOMAX
                // being 0.
                boolean apagar = true;
                if (tipoNegociacaoVO.asInt("PRAZOMAX") != 0) {
                    limite = tipoNegociacaoVO.asInt("PRAZOMAX");
                    // Flag 0 is used for the maximum check here and flag 1 for the minimum check
                    // below.
                    total = isSimulacaoPagamento ? prazoMaxMin(cabVO, dadosParcelas, 0) : prazoMaxMin(cabVO, dwfEntityFacade, 0);
                    if (total > limite) {
                        String msg = "Prazo de vencimento maior que o máximo permitido no Tipo de Negociação. Há liberação pendente.";
                        if (isSimulacaoPagamento) throw new Exception(msg);
                        apagar = false;
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 6, BigDecimalUtil.ZERO_VALUE, "PrzMax", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        if (liberacao.isPendente()) {
                            solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }

                    }
                }
                if (!isSimulacaoPagamento && apagar)
                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(6, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            } 
			else if ("C,O".indexOf(cabVO.asString("TIPMOV")) != -1 && confirmando) {
                EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

                DynamicVO tipoNegociacaoVO = null;
                dao.populateDeattachedValueObject(cabVO, null, true);
                tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
                boolean apagar = true;
                if (tipoNegociacaoVO.asInt("PRAZOMIN") != 0) {
                    limite = tipoNegociacaoVO.asInt("PRAZOMIN");
                    total = prazoMaxMin(cabVO, dwfEntityFacade, 1);
                    // A computed term of 0 never triggers the minimum check.
                    if (total > 0 && total < limite) {
                        boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
                        String msg = null;
                        LiberacaoSolicitada liberacao = null;
                        if (usaLiberacaoLimite) {
                            msg = "Prazo de vencimento menor que o mínimo permitido no Tipo de Negociação. Há liberação pendente.";
                            BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                            if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
                                codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                            liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 4, BigDecimalUtil.ZERO_VALUE, "Prazo mínimo do tipo de negociação", BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, codRequisit);
                            liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                            liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                            LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        } else msg = "Prazo de vencimento menor que o mínimo informado no Tipo de Negociação.";
                        // Cleared even without release control, so an existing request for this
                        // event is kept while the term stays below the minimum.
                        apagar = false;
                        // Without release control the message is always added. With it, the
                        // message is added only when the request is still pending.
                        if (!usaLiberacaoLimite || (liberacao != null && liberacao.isPendente())) {
                            if (usaLiberacaoLimite) solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }
                    }
                }
                if (apagar)
                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(4, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
    }

	public static void validarStatusAlteracaoNFeNFSe(DynamicVO cabVO) throws Exception
	{
		// The first status that forbids changes throws. CT-e is checked last.
		if(ehNFE(cabVO) && !podeAlterarNFe(cabVO)) throw new Exception("NFe com status de " + ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFE")) + " não pode ser alterada.");
		if(ehNFSE(cabVO) && !podeAlterarNFSe(cabVO)) throw new Exception("NFSe com status de " + ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSNFSE")) + " não pode ser alterada.");
		validarStatusAlteracaoCTe(cabVO);
	}

	public static void validarStatusAlteracaoCTe(DynamicVO cabVO) throws Exception
	{
		if(ehCTE(cabVO) && !podeAlterarCTe(cabVO)) throw new Exception("CT-e com status " + "\"" + ComercialNFEUtils.getDescricaoStatusNFe(cabVO.asString("STATUSCTE")) + "\"" + " não pode ser alterado.");

	}

	/**
	 * The due date is moved only when the parameter is on, and then always forward.
	 */
	public static Timestamp vctSegunda(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro) throws Exception 
	{
		boolean transfVenc = (Boolean) MGECoreParameter.getParameter("com.transf.venc.fimsemfer");
	
		if (!transfVenc) 
		{
			return dtVenc;
		}
		return vencimentoDiaUtil(dtVenc, cabVO, parceiro, true);
	}

    private static boolean ehDiaUtil(Calendar cal, BigDecimal codParc, boolean fimSemanaUtil, NativeSql queryFeriado, JdbcWrapper jdbc) throws Exception 
    {
		// The weekend test comes first, so weekend days cost no query.
		if ((!fimSemanaUtil) && (TimeUtils.isWeekend(cal.getTimeInMillis()))) 
		{
			return false;
		}
		
		// The partner's country, state and city are cached per session under the partner code. A
		// partner with no linked city caches an empty map, so the parameters bind as null and only
		// rows with NACIONAL = 'I' can match.
		String sessionKey = "LOCAL_PARCEIRO_FERIADO_COMERCIAL_UTILS_" + codParc;
		Map<String, Object> atributosFeriadoParceiro = (Map<String, Object>)JapeSession.getProperty(sessionKey);
		if (atributosFeriadoParceiro == null) 
		{
			atributosFeriadoParceiro = new HashMap<String, Object>();			
			
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
				sql.appendSql("UFS.CODUF AS ESTADO ");
				sql.appendSql(",UFS.CODPAIS AS PAIS ");
				sql.appendSql(",CID.CODCID AS CIDADE ");
			sql.appendSql("FROM ");
				sql.appendSql("TSIUFS UFS ");
				sql.appendSql(",TSICID CID ");
				sql.appendSql(",TGFPAR PAR ");
			sql.appendSql("WHERE PAR.CODPARC = ? ");
				sql.appendSql("AND PAR.CODCID = CID.CODCID ");
				sql.appendSql("AND CID.UF = UFS.CODUF ");
			
			sql.addParameter(codParc);
			
			ResultSet rset = sql.executeQuery();
			// No row, meaning the partner has no city, state or country link, leaves the map
			// empty.
			if (rset.next()) 
			{
				atributosFeriadoParceiro.put("PAIS", rset.getBigDecimal("PAIS"));
				atributosFeriadoParceiro.put("ESTADO", rset.getBigDecimal("ESTADO"));
				atributosFeriadoParceiro.put("CIDADE", rset.getBigDecimal("CIDADE"));
			}
			rset.close();
			
			JapeSession.putProperty(sessionKey, atributosFeriadoParceiro);
		}
		
		queryFeriado.setNamedParameter("PAIS", atributosFeriadoParceiro.get("PAIS"));
		queryFeriado.setNamedParameter("ESTADO", atributosFeriadoParceiro.get("ESTADO"));
		queryFeriado.setNamedParameter("CIDADE", atributosFeriadoParceiro.get("CIDADE"));
		queryFeriado.setNamedParameter("DATA", new Timestamp(cal.getTimeInMillis()));
		queryFeriado.setNamedParameter("RECORRENTE", "N");

		ResultSet rs = queryFeriado.executeQuery();

		boolean ehFeriado = false;

		// Any returned row counts as a holiday.
		ehFeriado = rs.next();
		rs.close();
		
		if (!ehFeriado) 
		{
			// recurring holidays are stored with the year 1900
			int mes = cal.get(Calendar.MONTH);
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			// The year 1900 is not a leap year, so 29 February would roll over to 1 March on a
			// lenient calendar. Clamping to 28 makes 29 February match a recurring holiday stored
			// for 28 February.
			if ((mes == Calendar.FEBRUARY) && (dia > 28)) {
				dia = 28;
			}
			Calendar calRecorrente = new GregorianCalendar();
			calRecorrente.set(Calendar.DAY_OF_MONTH, dia);
			calRecorrente.set(Calendar.MONTH, mes);
			calRecorrente.set(Calendar.YEAR, 1900);
			// The calendar starts at the current time, so the time is cleared to match the
			// date-only holiday value. Without this the recurring query would never find a row.
			TimeUtils.clearTime(calRecorrente);

			queryFeriado.setNamedParameter("DATA", new Timestamp(calRecorrente.getTimeInMillis()));
			queryFeriado.setNamedParameter("RECORRENTE", "S");
			rs = queryFeriado.executeQuery();
			ehFeriado = rs.next();
			rs.close();
		}
		return !ehFeriado;
	}

	public static Timestamp vencimentoDiaUtil(Timestamp dtVenc,DynamicVO cabVO, BigDecimal parceiro, boolean postergar) throws Exception 
	{
		return vencimentoDiaUtil(dtVenc, cabVO, parceiro, postergar, false);
	}

	public static Timestamp vencimentoDiaUtil(Timestamp dtVenc, DynamicVO cabVO, BigDecimal parceiro, boolean postergar, boolean fimSemanaUtil) throws Exception 
	{
		JdbcWrapper jdbc = null;
		
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtVenc.getTime());
		// The time is cleared so the comparison with DTNEG and the holiday lookups work on dates
		// only.
		TimeUtils.clearTime(cal);
		try 
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queryFeriado = new NativeSql(jdbc);
			queryFeriado.appendSql(" SELECT ");
				queryFeriado.appendSql("       1 ");
			queryFeriado.appendSql(" FROM ");
				queryFeriado.appendSql("       TSIFER ");
			queryFeriado.appendSql(" WHERE ");
				queryFeriado.appendSql("       DTFERIADO = :DATA AND ");
				queryFeriado.appendSql("       RECORRENTE = :RECORRENTE AND ");
				// A holiday applies if it matches the partner's country, state or city, or if
				// NACIONAL is 'I'.
				queryFeriado.appendSql("       (CODPAIS = :PAIS OR CODUF = :ESTADO OR CODCID = :CIDADE OR NACIONAL = 'I')");
			// The same statement runs on every step of the day loop, with two queries per day when
			// the exact date is not a holiday.
			queryFeriado.setReuseStatements(true);
			
			if (cabVO != null) 
			{
				// When a header is given, the caller's fimSemanaUtil is overridden. Weekends count
				// as business days when the due date equals the cleared DTNEG, or when TIPMOV is
				// "D".
				fimSemanaUtil = (TimeUtils.clearTime(cabVO.asTimestamp("DTNEG")).getTime() == cal.getTimeInMillis()) || ("D".equals(cabVO.getProperty("TIPMOV")));
			}
			// Moves one day at a time, forward when postergar is true and backward otherwise,
			// until the day is neither a disallowed weekend nor a holiday. For example, with
			// weekends disallowed and postergar true, a Saturday due date with no holiday on
			// Monday ends on Monday.
			while(!ehDiaUtil(cal, parceiro, fimSemanaUtil, queryFeriado, jdbc))
			{
				cal.add(Calendar.DAY_OF_WEEK, postergar ? 1 : (-1));
			}
		} 
		finally
		{
			// Runs even when a query throws, so the connection is released.
			JdbcWrapper.closeSession(jdbc);
		}
		return new Timestamp(cal.getTimeInMillis());
	}

    private static boolean ehTopDeAmostra(BigDecimal codTop) throws Exception
    {
        List<?> topsAmostra = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("lista.tops.envio.amostras")));

        // Codes are compared as ints, so scale is ignored. For example, 10.0 and 10 match.
        int topAmostraComparar = codTop.intValue();
        BigDecimal topAmostra;
        for(Iterator<?> ite = topsAmostra.iterator(); ite.hasNext();)
        {
            topAmostra = (BigDecimal)ite.next();
            if(topAmostraComparar == topAmostra.intValue())
                return true;
        }

        return false;
    }

    private static BigDecimal empresaCusto(BigDecimal codEmp) throws Exception
	{	
		boolean paramCustoPorEmprsa = ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue();
		if (paramCustoPorEmprsa) {
			return codEmp;
		} else {
			// Without per-company cost, every company maps to company 1.
			return BigDecimal.ONE;
		}
	}

	private static boolean existeCampoAdicionalMGE(String campo, String tabela, EntityFacade dwfEntityFacade) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// One row is enough, because only the column metadata is read.
			jdbcWrapper.setMaxRows(1);
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch("SELECT *  FROM " + tabela);
			RowSet rowSet = RowSet.buildFromResultSet(pstm.executeQuery());
			Collection<RowSet.ColumnMetadata> colsMd = rowSet.getColumnsMetadata();
			for(Iterator iterator = colsMd.iterator(); iterator.hasNext();) {
				RowSet.ColumnMetadata col = (RowSet.ColumnMetadata)iterator.next();
				String colName = col.getName();
				// Column names are compared case-sensitively.
				if(campo.equals(colName))
					return true;
			}
		} finally {
			// Also runs after the early return inside the loop.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return false;
	}

    private static BigDecimal getCodLocal(BigDecimal codLocal) throws Exception
    {
        boolean paramUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
        if (paramUsaLocalCusto){
            return codLocal;
        } else {
            // Without per-location cost, every location maps to 0.
            return BigDecimal.ZERO;
        }
    }

	/**
	 * Supplies NUTAB lazily for getCodTab, and is consulted only when no nutab was set directly.
	 */
	public interface RecuperaCodTab {
		BigDecimal getNuTab() throws Exception;
	}

	private static int getCodTab(EntityFacade dwfEntityFacade, ParametrosPercentualPromocao params) throws Exception {
		// -1 is returned when neither source is set or when no TabelaPreco matches; only
		// FinderException is swallowed, so other errors still propagate.
		int codTab = -1;
		// nutab takes precedence, and recuperaCodTab is only called when nutab is null.
		if (params.getNutab() != null || params.recuperaCodTab != null) {
			DynamicVO tabVo = null;
			try {
				tabVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
						"TabelaPreco",
						params.getNutab() != null ? params.getNutab() : params.recuperaCodTab.getNuTab());
				codTab = tabVo.asInt("CODTAB");
			} catch (FinderException e) {
			}
		}
		return codTab;
	}

	private static String getControle(String controle) throws Exception {
		// The parameter is unboxed to a primitive boolean, so it must be set; a null value fails
		// here.
		boolean paramUsaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		if (paramUsaControleCusto && StringUtils.getEmptyAsNull(controle) != null) {
			return controle;
		} else {
			// A single space, never null or empty, stands for "no control" when the parameter is
			// off or controle is blank.
			return " ";
		}
	}

	/**
	 * Counts each run of '9' in the mask into vetGraus, one slot per level. A run is stored only
	 * when a non-'9' character ends it, so "99.999.9" gives {2, 3} and the last run is not stored.
	 */
	private static void qtdDigitosPorGrau(String mascara, long[] vetGraus) {
		int vez = 0;
		long noves = 0;
		for (int i = 0; i < mascara.length(); i++) {
			if (mascara.charAt(i) == '9') {
				noves++;
			} else if (noves > 0) {
				// Runs beyond the array length are still counted in vez but are dropped.
				if (vez < vetGraus.length) {
					vetGraus[vez] = noves;
				}
				vez++;
				noves = 0;
			}
		}
	}

	private static void reservarEstoquePorOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queTGFCAB = new NativeSql(jdbc);
			queTGFCAB.loadSql(ComercialUtils.class, "queTGFCAB_OC.sql");
			queTGFCAB.setNamedParameter("CODEMP", codEmp);
			queTGFCAB.setNamedParameter("ORDEMCARGA", ordemCarga);

			NativeSql queTGFTOP = new NativeSql(jdbc);
			queTGFTOP.loadSql(ComercialUtils.class, "queTGFTOP_OC.sql");

			ResultSet rsetCab = queTGFCAB.executeQuery();
			while (rsetCab.next()) {
				if (ehTopDeAmostra(rsetCab.getBigDecimal("CODTIPOPER"))) {
					continue;
				}

				// The same statement is reused for every row, so the previous CODTIPOPER must be
				// cleared before the next one is bound.
				queTGFTOP.cleanParameters();
				queTGFTOP.setNamedParameter("CODTIPOPER", rsetCab.getBigDecimal("CODTIPOPER"));

				ResultSet rsetTop = queTGFTOP.executeQuery();
				// Any row from the operation-type query for a non-sample order aborts the whole
				// load order.
				if (rsetTop.next()) {
					throw new Exception("A funcionalidade de reserva de estoque por ordem de carga ainda não foi implementada.");
				}
			}
		} finally {
			// Closing the session in finally releases the connection even when the exception above
			// is thrown.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static boolean temPedidosPendentesOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queTGFCAB = new NativeSql(jdbc);
			queTGFCAB.loadSql(ComercialUtils.class, "queTGFCAB_OC.sql");
			queTGFCAB.setNamedParameter("CODEMP", codEmp);
			queTGFCAB.setNamedParameter("ORDEMCARGA", ordemCarga);

			ResultSet rset = queTGFCAB.executeQuery();
			while (rset.next()) {
				// Sample orders are ignored, and the first other order is enough to return true.
				if (!ehTopDeAmostra(rset.getBigDecimal("CODTIPOPER"))) {
					return true;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return false;
	}

	public static String trimControleEstoque(String controle) {
		// Null, empty or all-blank input becomes a single space, matching the placeholder used by
		// getControle; "  A1 " becomes "A1".
		String result = controle == null ? " " : controle.trim();
		return result.length() > 0 ? result : " ";
	}

	public static Collection<String> getLisContEst(String lisContEst) {
		if (StringUtils.getEmptyAsNull(lisContEst) == null) {
			return null;
		} else {
			// CRLF is normalised first so the split on "\n" leaves no trailing '\r' in the items;
			// "A\r\nB\n" gives [A, B], since split drops trailing empty strings.
			lisContEst = lisContEst.replaceAll("\r\n", "\n");
			// Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
			return Arrays.asList(lisContEst.split("\n"));
		}
	}

	/**
	 * Lança exceção se o caixa de algum movimento estiver fechado ou pertencer a outro usuário.
	 */
	private static void validarExclusaoDoCaixa(FinderWrapper critMovCaixa, BigDecimal codUsuLogado, EntityFacade entityFacade) throws Exception {
		// An empty result passes without error, and the first offending movement stops the check.
		Collection<PersistentLocalEntity> movCaixaEntities = entityFacade.findByDynamicFinder(critMovCaixa);

		for (PersistentLocalEntity movCaixa : movCaixaEntities) {
			DynamicVO movCaixaVO = (DynamicVO) movCaixa.getValueObject();
			DynamicVO controleCaixaVO = movCaixaVO.asDymamicVO("ControleCaixa");
			if (controleCaixaVO.getProperty("DTFECHAMENTO") != null) {
				throw new IllegalStateException("O caixa deste cupom já está fechado.");
			}

			// Owners are compared by intValue, so codUsuLogado must not be null.
			if (codUsuLogado.intValue() != movCaixaVO.asBigDecimal("CODUSU").intValue()) {
				throw new IllegalStateException("Este cupom pertence a outro usuário. CODUSU: " + movCaixaVO.asBigDecimal("CODUSU").toString());
			}
		}
	}

	/**
	 * Ajusta o vencimento caso o mesmo caia em um fim de semana (ou feriado) e trate a flexibilidade do calculo de vencimento
	 */
	private static Timestamp vctAjustado(Timestamp dtVenc, int maximoMinimo) throws Exception {
		if (maximoMinimo == 0) {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(dtVenc.getTime());
			// Dia util anterior
			cal.add(GregorianCalendar.DAY_OF_MONTH, -1);

			// Verificar se não é domingo, se sim volta para sexta.
			if (cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) {
				// Going back two more days from Sunday skips the whole weekend and lands on
				// Friday.
				cal.add(GregorianCalendar.DAY_OF_MONTH, -2);
			}

			Timestamp dtAtual = new Timestamp(cal.getTimeInMillis());
			// Verificar se é feriado, se sim, volta mais um dia e verifica de novo.
			if (FeriadoUtil.isFeriado(dtAtual)) {
				// The recursion steps back one more day from the holiday, so it repeats until it
				// reaches a day that is not a holiday.
				return vctAjustado(dtAtual, maximoMinimo);
			}
			// Se o dia é util, volta para frente e ajusta o vencimento.
			cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
			return new Timestamp(cal.getTimeInMillis());
		} else {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(dtVenc.getTime());
			// Verificar se é fim de semana, se sim, avança para o próximo dia útil.
			if (cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY || cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY) {
				// The holiday check below runs on the date after this weekend move, not on the
				// original date.
				cal.setTimeInMillis(TimeUtils.weekendFoward(cal.getTimeInMillis()));
			}

			// Verificar se é feriado, se sim, avança mais um dia e verifica de novo.
			if (FeriadoUtil.isFeriado(new Timestamp(cal.getTimeInMillis()))) {
				cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
				// Recursing re-runs the weekend check, so a holiday that falls on a Friday is
				// pushed on through the weekend before it is checked again.
				return vctAjustado(new Timestamp(cal.getTimeInMillis()), maximoMinimo);
			}

			return new Timestamp(cal.getTimeInMillis());
		}
	}

	public static DynamicVO getTopImpFiscal(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codTopImpFiscal = BigDecimal.ZERO;
		try {
			DynamicVO empFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			// Any failure reading the company record is swallowed and leaves zero, which moves on
			// to the global parameter below.
			codTopImpFiscal = empFinanceiroVo.asBigDecimalOrZero("CODTIPOPERACOMP");
		} catch(Exception e) {}

		// BigDecimal.equals is scale-sensitive, so only a zero with scale 0 counts as unset here.
		if(codTopImpFiscal.equals(BigDecimal.ZERO)) {
			codTopImpFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"));
		}

		if (codTopImpFiscal.equals(BigDecimal.ZERO)) {
			throw new Exception("O parâmetro \"TOPIMPFISCAL\" ou as preferências da empresa não foram definidos com a TOP para NF.");
		}

		Collection<DynamicVO> topsImpFiscalVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTopImpFiscal));
		if (topsImpFiscalVO.isEmpty()) {
			throw new Exception("TOP definida no parâmetro \"TOPIMPFISCAL\" não existe");
		}

		// Only the first matching operation type is returned.
		return topsImpFiscalVO.iterator().next();
	}

	public static String getSerieImpFiscal(BigDecimal codEmp) throws Exception {
		String serieImpFiscal = (String) MGECoreParameter.getParameter("com.serie.impressao.cupomfiscal");
		// The global parameter wins; the company's SERIEACOMPCF is read only when the parameter is
		// null or empty.
		if (StringUtils.getEmptyAsNull(serieImpFiscal) == null) {
			try {
				DynamicVO empresaFinanceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
						codEmp);
				// If the company lookup fails, the method returns the parameter's own null or
				// empty value.
				serieImpFiscal = StringUtils.getNullAsEmpty(empresaFinanceiroVO.asString("SERIEACOMPCF"));
			} catch (Exception e) {
			}
		}
		return serieImpFiscal;
	}

	/**
	 * The fields are package-private with no setters, so only code in this package fills them;
	 * tipo takes the DESCONTO_* values.
	 */
	public static class DescontoPromocao {
		public static final int DESCONTO_EM_VALOR = 0;
		public static final int DESCONTO_EM_PERCENTUAL = 1;
		public static final int DESCONTO_VALOR_VENDA = 2;

		public static final int FINALIDADE_VALIDACAO = 0;
		public static final int FINALIDADE_ATUALIZACAO = 1;
		public static final int FINALIDADE_CONSULTA = 2;

		BigDecimal codLocal;
		BigDecimal nuPromocao;
		BigDecimal valor;
		BigDecimal valorVenda;
		boolean descontoPorQuantidade;
		int tipo;
		boolean liquidacao;

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public BigDecimal getNuPromocao() {
			return nuPromocao;
		}

		public int getTipo() {
			return tipo;
		}

		public BigDecimal getValor() {
			return valor;
		}

		public BigDecimal getValorVenda() {
			return valorVenda;
		}

		public boolean isDescontoPorQuantidade() {
			return descontoPorQuantidade;
		}

		public boolean isLiquidacao() {
			return liquidacao;
		}
	}

	/**
	 * Input and output holder for EPI checks: callers read back msgs and liberacoesSolicitadas,
	 * which the getters return as the live lists.
	 */
	public static class ParametrosEPI {
		private BigDecimal codCenCus;
		private BigDecimal codTipOper;
		private BigDecimal codEmp;
		private BigDecimal codFunc;
		private BigDecimal codProd;
		private BigDecimal diasValidade;
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal qtdNeg;
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
		private Collection<String> msgs = new ArrayList<String>();
		private String atualEst;
		private String tipMov;
		private Timestamp dtNeg;
		private boolean confirmando;
		private boolean epiDevolvido;
		private boolean epiVencido;
		private boolean exigeDevolucao;
		/**
		 * Validation of releases is on unless a caller turns it off.
		 */
		private boolean validarLiberacao = true;

		public void addLiberacaoSolicitada(LiberacaoSolicitada lib) {
			liberacoesSolicitadas.add(lib);
		}

		public void addMsg(String msg) {
			msgs.add(msg);
		}

		public String getAtualEst() {
			return atualEst;
		}

		public BigDecimal getCodCenCus() {
			return codCenCus;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodFunc() {
			return codFunc;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public BigDecimal getDiasValidade() {
			return diasValidade;
		}

		public Timestamp getDtNeg() {
			return dtNeg;
		}

		public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
			return liberacoesSolicitadas;
		}

		public Collection<String> getMsgs() {
			return msgs;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getNumItem() {
			return numItem;
		}

		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}

		public String getTipMov() {
			return tipMov;
		}

		public boolean isConfirmando() {
			return confirmando;
		}

		public boolean isEpiDevolvido() {
			return epiDevolvido;
		}

		public boolean isEpiVencido() {
			return epiVencido;
		}

		public boolean isExigeDevolucao() {
			return exigeDevolucao;
		}

		public boolean isValidarLiberacao() {
			return validarLiberacao;
		}

		public void setAtualEst(String atualEst) {
			this.atualEst = atualEst;
		}

		public void setCodCenCus(BigDecimal codCenCus) {
			// The setters for cost centre, operation type, company and employee map null to zero;
			// the other fields keep null as given.
			this.codCenCus = BigDecimalUtil.getValueOrZero(codCenCus);
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = BigDecimalUtil.getValueOrZero(codTipOper);
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = BigDecimalUtil.getValueOrZero(codEmp);
		}

		public void setCodFunc(BigDecimal codFunc) {
			this.codFunc = BigDecimalUtil.getValueOrZero(codFunc);
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setConfirmando(boolean confirmando) {
			this.confirmando = confirmando;
		}

		public void setDiasValidade(BigDecimal diasValidade) {
			this.diasValidade = diasValidade;
		}

		public void setDtNeg(Timestamp dtNeg) {
			this.dtNeg = dtNeg;
		}

		public void setEpiDevolvido(boolean epiDevolvido) {
			this.epiDevolvido = epiDevolvido;
		}

		public void setEpiVencido(boolean epiVencido) {
			this.epiVencido = epiVencido;
		}

		public void setExigeDevolucao(boolean exigeDevolucao) {
			this.exigeDevolucao = exigeDevolucao;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		public void setValidarLiberacao(boolean validarLiberacao) {
			this.validarLiberacao = validarLiberacao;
		}
	}

	public static class ParametrosPercentualPromocao {
		BigDecimal codEmp;
		BigDecimal codLocal;
		BigDecimal codParc;
		BigDecimal codProd;
		BigDecimal codTab;
		BigDecimal codVend;
		BigDecimal nuNota;
		/**
		 * nutab and recuperaCodTab are the two ways getCodTab finds the price table; codTab is a
		 * separate value.
		 */
		BigDecimal nutab;
		BigDecimal qtdNeg;
		DynamicVO itemVO;
		DynamicVO tpvVO;
		RecuperaCodTab recuperaCodTab;
		Timestamp data;
		int finalidade;

		boolean consultaProdutos;
		boolean permiteEmpresaDoUsuario;
		boolean tipNegComCodTab;

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getCodTab() {
			return codTab;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public Timestamp getData() {
			return data;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public int getFinalidade() {
			return finalidade;
		}

		public BigDecimal getNutab() {
			return nutab;
		}

		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}

		public DynamicVO getTpvVO() {
			return tpvVO;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setCodTab(BigDecimal codTab) {
			this.codTab = codTab;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setNutab(BigDecimal nutab) {
			this.nutab = nutab;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}

		public void setTpvVO(DynamicVO tpvVO) {
			this.tpvVO = tpvVO;
		}

		public void setRecuperaCodTab(RecuperaCodTab recuperaCodTab) {
			this.recuperaCodTab = recuperaCodTab;
		}

		public void setData(Timestamp data) {
			this.data = data;
		}

		public void setFinalidade(int finalidade) {
			this.finalidade = finalidade;
		}

		public BigDecimal getCodVend() {
			return codVend;
		}

		public void setCodVend(BigDecimal codVend) {
			this.codVend = codVend;
		}

		public boolean isConsultaProdutos() {
			return consultaProdutos;
		}

		public void setConsultaProdutos(boolean consultaProdutos) {
			this.consultaProdutos = consultaProdutos;
		}

		public boolean isTipNegComCodTab() {
			return tipNegComCodTab;
		}

		public void setTipNegComCodTab(boolean tipNegComCodTab) {
			this.tipNegComCodTab = tipNegComCodTab;
		}

		public void setPermiteEmpresaDoUsuario(boolean permite) {
			permiteEmpresaDoUsuario = permite;
		}
	}

	/**
	 * Mutable holder for one product line's price data and the read-only state of its related
	 * fields. It does no validation or calculation. Every setter stores its argument as given,
	 * including null.
	 */
	public static class PrecoUnitarioInfo {
		private BigDecimal aliqIPI;
		private BigDecimal codLocalDest;
		private BigDecimal codLocalOrig;
		private BigDecimal codProd;
		private BigDecimal custo;
    	private BigDecimal decQtd;
    	private BigDecimal decVlr;
	    private BigDecimal nuPromocao;
		private BigDecimal nuTab;
		private BigDecimal percDesc;
		private BigDecimal percDescDigitado;
		private BigDecimal percDescTGFDES;
		private BigDecimal precoBase;
		private BigDecimal qtdEntregue;
		private BigDecimal qtdNeg;
		private BigDecimal qtdUnidPad;
		/**
		 * A separate field from custo above. Each has its own getter and setter, and neither is
		 * derived from the other here.
		 */
		private BigDecimal vlrCus;
		private BigDecimal vlrUnidPad;
		private BigDecimal vlrUnit;
		private BigDecimal vlrUnitMoe;
		private BigDecimal codVend;
		/**
		 * Independent of percDesc, percDescDigitado and percDescTGFDES. Setting one never updates
		 * the others, so callers must keep them consistent themselves.
		 */
		private BigDecimal percDescBase;
		private BigDecimal ad_Preco;


        private String marca;
		/**
		 * Field name is upper case, so its accessors are getNCM and setNCM. Bean-style tools may
		 * derive the property name differently from the other fields.
		 */
		private String NCM;
		private String codVol;
		private String codVolPad;
		private String controle;
		private String controleDest;
		private String statusNota;
		private String usoProd;
		private String statusLote;
		private String nrSerieReserva;

		/**
		 * All read-only flags, and calculaDesconto below, default to false. A freshly built
		 * instance therefore reports every field as editable and no discount calculation until a
		 * setter says otherwise.
		 */
		private boolean aliqICMSReadOnly;
		private boolean baseIPIReadOnly;
		private boolean baseIcmsReadOnly;
		private boolean baseSTANTReadOnly;
		private boolean baseSTUfDestReadOnly;
		private boolean baseSubSTITReadOnly;
		private boolean codLocalDestReadOnly;
		private boolean codLocalOrigReadOnly;
		private boolean codTribReadOnly;
		private boolean controleDestReadOnly;
		private boolean controleReadOnly;
		private boolean cstIpiReadOnly;
		private boolean percDescReadOnly;
		private boolean percDescDigitadoReadOnly;
		private boolean vlrDescDigitadoReadOnly;
		private boolean qtdEntregueReadOnly;
		private boolean qtdNegReadOnly;
		private boolean vlrDescReadOnly;
		private boolean vlrIPIReadOnly;
		private boolean vlrIcmsReadOnly;
		private boolean vlrIcmsUFDestReadOnly;
		private boolean vlrUnitLiqReadOnly;
		private boolean vlrSubSTReadOnly;
		private boolean vlrTotReadOnly;
		private boolean vlrUnitReadOnly;
		private boolean qtdPendenteReadOnly;
		private boolean qtdConferidaReadOnly;
		private boolean faturarReadOnly;
		private boolean codProdReadOnly;
		private boolean nrSerieReservaReadOnly;
		private boolean calculaDesconto;
		private boolean codEnqIpiReadOnly;
		/**
		 * Declared among the read-only flags but holds a String value. It defaults to null, not
		 * false.
		 */
		private String produtoAlternativo;

		private boolean ad_precoBasOrigReadOnly;
		private boolean ad_qtdNegNotexReadOnly;
		private boolean ad_descNotexReadOnly;
		private boolean ad_descBasNotexReadOnly;
		private boolean ad_vlrUnitOrigReadOnly;
		/**
		 * Defaults to null. Its accessors sit at the end of the class, after the ad_ flags.
		 */
		private String complDesc;

    	/**
    	 * Only the product code is set here, and the class has no setter for it, so it is fixed
    	 * for the object's life. Every other BigDecimal and String starts as null until its setter
    	 * is called.
    	 */
    	public PrecoUnitarioInfo(BigDecimal codProd) {
			this.codProd = codProd;
		}

    	public BigDecimal getAliqIPI() {
			return aliqIPI;
		}

		public BigDecimal getCodLocalDest() {
			return codLocalDest;
		}

		public BigDecimal getCodLocalOrig() {
			return codLocalOrig;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public String getCodVol() {
			return codVol;
		}

		public String getCodVolPad() {
			return codVolPad;
		}

		public String getMarca() {
			return marca;
		}

		public String getNCM() {
			return NCM;
		}

		public String getControle() {
			return controle;
		}

		public String getControleDest() {
			return controleDest;
		}

		public BigDecimal getCusto() {
			return custo;
		}

		public BigDecimal getDecQtd() {
			return decQtd;
		}

		public BigDecimal getDecVlr() {
			return decVlr;
		}

		public BigDecimal getNuPromocao() {
			return nuPromocao;
		}

		public BigDecimal getNuTab() {
			return nuTab;
		}

		public BigDecimal getPercDesc() {
			return percDesc;
		}

		public BigDecimal getPercDescDigitado() {
			return percDescDigitado;
		}

		public BigDecimal getPercDescTGFDES() {
			return percDescTGFDES;
		}

		public BigDecimal getPrecoBase() {
			return precoBase;
		}

		public BigDecimal getQtdEntregue() {
			return qtdEntregue;
		}

		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}

		public BigDecimal getQtdUnidPad() {
			return qtdUnidPad;
		}

		public String getStatusNota() {
			return statusNota;
		}

		public String getUsoProd() {
			return usoProd;
		}

		public String getStatusLote() {
			return statusLote;
		}

		public BigDecimal getVlrCus() {
			return vlrCus;
		}

		public BigDecimal getVlrUnidPad() {
			return vlrUnidPad;
		}

		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}

		/**
		 * Backed by the vlrUnitMoe field. The accessor name and the field name differ, so search
		 * for both when renaming.
		 */
		public BigDecimal getVlrUnitMoeda() {
			return vlrUnitMoe;
		}

		public String getNrSerieReserva() {
			return nrSerieReserva;
		}

		public boolean isCodEnqIpiReadOnly() {
			return codEnqIpiReadOnly;
		}

		public boolean isAliqICMSReadOnly() {
			return aliqICMSReadOnly;
		}

		public boolean isBaseIPIReadOnly() {
			return baseIPIReadOnly;
		}

		public boolean isBaseIcmsReadOnly() {
			return baseIcmsReadOnly;
		}

		public boolean isBaseSTANTReadOnly() {
			return baseSTANTReadOnly;
		}

		public boolean isBaseSTUfDestReadOnly() {
			return baseSTUfDestReadOnly;
		}

		public boolean isBaseSubSTITReadOnly() {
			return baseSubSTITReadOnly;
		}

		public boolean isCodLocalDestReadOnly() {
			return codLocalDestReadOnly;
		}

		public boolean isCodLocalOrigReadOnly() {
			return codLocalOrigReadOnly;
		}

		public boolean isCodTribReadOnly() {
			return codTribReadOnly;
		}

		public boolean isControleDestReadOnly() {
			return controleDestReadOnly;
		}

		public boolean isControleReadOnly() {
			return controleReadOnly;
		}

		public boolean isCstIpiReadOnly() {
			return cstIpiReadOnly;
		}

		public boolean isPercDescReadOnly() {
			return percDescReadOnly;
		}

		public boolean isPercDescDigitadoReadOnly() {
			return percDescDigitadoReadOnly;
		}

		public boolean isQtdEntregueReadOnly() {
			return qtdEntregueReadOnly;
		}

		public boolean isQtdNegReadOnly() {
			return qtdNegReadOnly;
		}

		public boolean isVlrDescReadOnly() {
			return vlrDescReadOnly;
		}

		public boolean isVlrIPIReadOnly() {
			return vlrIPIReadOnly;
		}

		public boolean isVlrIcmsReadOnly() {
			return vlrIcmsReadOnly;
		}

		public boolean isVlrIcmsUFDestReadOnly() {
			return vlrIcmsUFDestReadOnly;
		}

		/**
		 * Backed by vlrUnitLiqReadOnly, not a field named after the accessor. The matching setter
		 * writes the same field.
		 */
		public boolean isVlrLiqReadOnly() {
			return vlrUnitLiqReadOnly;
		}

		public boolean isVlrSubSTReadOnly() {
			return vlrSubSTReadOnly;
		}

		public boolean isVlrTotReadOnly() {
			return vlrTotReadOnly;
		}

		public boolean isVlrUnitReadOnly() {
			return vlrUnitReadOnly;
		}

		public void setAliqICMSReadOnly(boolean icmsReadOnly) {
			aliqICMSReadOnly = icmsReadOnly;
		}

		public void setAliqIPI(BigDecimal aliqIPI) {
			this.aliqIPI = aliqIPI;
		}

		public void setBaseIPIReadOnly(boolean baseIPIReadOnly) {
			this.baseIPIReadOnly = baseIPIReadOnly;
		}

		public void setBaseIcmsReadOnly(boolean baseIcmsReadOnly) {
			this.baseIcmsReadOnly = baseIcmsReadOnly;
		}

		public void setBaseSTANTReadOnly(boolean icmsReadOnly) {
			baseSTANTReadOnly = icmsReadOnly;
		}

		public void setBaseSTUfDestReadOnly(boolean icmsReadOnly) {
			baseSTUfDestReadOnly = icmsReadOnly;
		}

		public void setBaseSubSTITReadOnly(boolean icmsReadOnly) {
			baseSubSTITReadOnly = icmsReadOnly;
		}

		public void setCodLocalDest(BigDecimal codLocalDest) {
			this.codLocalDest = codLocalDest;
		}

		public void setCodLocalDestReadOnly(boolean codLocalDestReadOnly) {
			this.codLocalDestReadOnly = codLocalDestReadOnly;
		}

		public void setCodLocalOrig(BigDecimal codLocal) {
			codLocalOrig = codLocal;
		}

		public void setCodLocalOrigReadOnly(boolean codLocalReadOnly) {
			codLocalOrigReadOnly = codLocalReadOnly;
		}

		public void setCodTribReadOnly(boolean codTribReadOnly) {
			this.codTribReadOnly = codTribReadOnly;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public void setCodVolPad(String codVolPad) {
			this.codVolPad = codVolPad;
		}

		public void setMarca(String marca) {
			this.marca = marca;
		}

		public void setNCM(String NCM) {
			this.NCM = NCM;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public void setControleDest(String controleDest) {
			this.controleDest = controleDest;
		}

		public void setControleDestReadOnly(boolean controleDestReadOnly) {
			this.controleDestReadOnly = controleDestReadOnly;
		}

		public void setControleReadOnly(boolean controleReadOnly) {
			this.controleReadOnly = controleReadOnly;
		}

		public void setCstIpiReadOnly(boolean cstIpiReadOnly) {
			this.cstIpiReadOnly = cstIpiReadOnly;
		}

		public void setCusto(BigDecimal custo) {
			this.custo = custo;
		}

		public void setDecQtd(BigDecimal decQtd) {
			this.decQtd = decQtd;
		}

		public void setDecVlr(BigDecimal decVlr) {
			this.decVlr = decVlr;
		}

		public void setNuPromocao(BigDecimal nuPromocao) {
			this.nuPromocao = nuPromocao;
		}

		public void setNuTab(BigDecimal nuTab) {
			this.nuTab = nuTab;
		}

		public void setPercDesc(BigDecimal percDesconto) {
			percDesc = percDesconto;
		}

		public void setPercDescReadOnly(boolean percDescReadOnly) {
			this.percDescReadOnly = percDescReadOnly;
		}

		public void setPercDescDigitado(BigDecimal percDescDigitado) {
			this.percDescDigitado = percDescDigitado;
		}

		public void setPercDescDigitadoReadOnly(boolean percDescDigitadoReadOnly) {
			this.percDescDigitadoReadOnly = percDescDigitadoReadOnly;
		}

		public void setPercDescTGFDES(BigDecimal percDescTGFDES) {
			this.percDescTGFDES = percDescTGFDES;
		}

		public void setPrecoBase(BigDecimal precoBase) {
			this.precoBase = precoBase;
		}

		public void setQtdEntregue(BigDecimal qtdEntregue) {
			this.qtdEntregue = qtdEntregue;
		}

		public void setQtdEntregueReadOnly(boolean qtdEntregueReadOnly) {
			this.qtdEntregueReadOnly = qtdEntregueReadOnly;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setQtdNegReadOnly(boolean qtdNegReadOnly) {
			this.qtdNegReadOnly = qtdNegReadOnly;
		}

		public void setQtdUnidPad(BigDecimal qtdUnidPad) {
			this.qtdUnidPad = qtdUnidPad;
		}

		public void setStatusNota(String statusNota) {
			this.statusNota = statusNota;
		}

		public void setUsoProd(String usoProd) {
			this.usoProd = usoProd;
		}

		public void setStatusLote(String statusLote) {
			this.statusLote = statusLote;
		}

		public void setVlrCus(BigDecimal vlrCus) {
			this.vlrCus = vlrCus;
		}

		public void setVlrDescReadOnly(boolean vlrDescReadOnly) {
			this.vlrDescReadOnly = vlrDescReadOnly;
		}

		public void setVlrIPIReadOnly(boolean vlrIPIReadOnly) {
			this.vlrIPIReadOnly = vlrIPIReadOnly;
		}

		public void setVlrIcmsReadOnly(boolean icmsReadOnly) {
			vlrIcmsReadOnly = icmsReadOnly;
		}

		public void setVlrIcmsUFDestReadOnly(boolean icmsReadOnly) {
			vlrIcmsUFDestReadOnly = icmsReadOnly;
		}

		/**
		 * Writes vlrUnitLiqReadOnly, the same flag read by isVlrLiqReadOnly.
		 */
		public void setVlrLiqReadOnly(boolean vlrLiqReadOnly) {
			vlrUnitLiqReadOnly = vlrLiqReadOnly;
		}

		public void setVlrSubSTReadOnly(boolean icmsReadOnly) {
			vlrSubSTReadOnly = icmsReadOnly;
		}

		public void setVlrTotReadOnly(boolean vlrTotReadOnly) {
			this.vlrTotReadOnly = vlrTotReadOnly;
		}

		public void setVlrUnidPad(BigDecimal vlrUnidPad) {
			this.vlrUnidPad = vlrUnidPad;
		}

		public void setVlrUnit(BigDecimal vlrUnitario) {
			vlrUnit = vlrUnitario;
		}

		public void setVlrUnitMoeda(BigDecimal vlrUnitarioMoeda) {
			vlrUnitMoe = vlrUnitarioMoeda;
		}

		public void setNrSerieReserva(String nrSerieReserva) {
			this.nrSerieReserva = nrSerieReserva;
		}
		public void setVlrUnitReadOnly(boolean vlrUnitReadOnly) {
			this.vlrUnitReadOnly = vlrUnitReadOnly;
		}

		public boolean isQtdPendenteReadOnly() {
			return qtdPendenteReadOnly;
		}

		public void setQtdPendenteReadOnly(boolean qtdPendenteReadOnly) {
			this.qtdPendenteReadOnly = qtdPendenteReadOnly;
		}

		public boolean isQtdConferidaReadOnly() {
			return qtdConferidaReadOnly;
		}

		public void setQtdConferidaReadOnly(boolean qtdConferidaReadOnly) {
			this.qtdConferidaReadOnly = qtdConferidaReadOnly;
		}

		public boolean isFaturarReadOnly() {
			return faturarReadOnly;
		}

		public void setFaturarReadOnly(boolean faturarReadOnly) {
			this.faturarReadOnly = faturarReadOnly;
		}

		public boolean isCodProdReadOnly() {
			return codProdReadOnly;
		}

		public void setCodProdReadOnly(boolean codProdReadOnly) {
			this.codProdReadOnly = codProdReadOnly;
		}

		public boolean isVlrDescDigitadoReadOnly() {
			return vlrDescDigitadoReadOnly;
		}

		public void setVlrDescDigitadoReadOnly(boolean vlrDescDigitadoReadOnly) {
			this.vlrDescDigitadoReadOnly = vlrDescDigitadoReadOnly;
		}
		public boolean isNrSerieReservaReadOnly() {
			return nrSerieReservaReadOnly;
		}

		public boolean isCalculaDesconto() {
			return calculaDesconto;
		}

		public void setCalculaDesconto(boolean calculaDesconto) {
			this.calculaDesconto = calculaDesconto;
		}

		public String getProdutoAlternativo() {
			return produtoAlternativo;
		}

		public void setProdutoAlternativo(String produtoAlternativo) {
			this.produtoAlternativo = produtoAlternativo;
		}
		public void setNrSerieReservaReadOnly(boolean nrSerieReservaReadOnly) {
			this.nrSerieReservaReadOnly = nrSerieReservaReadOnly;
		}

		public BigDecimal getCodVend() {
			return codVend;
		}

		public void setCodVend(BigDecimal codVend) {
			this.codVend = codVend;
		}

		public void setPercDescBase(BigDecimal percDescBase) {
			this.percDescBase = percDescBase;
		}

		public BigDecimal getPercDescBase() {
			return percDescBase;
		}

		public BigDecimal getAd_Preco() {
			return ad_Preco;
		}

		public void setAd_Preco(BigDecimal ad_Preco) {
			this.ad_Preco = ad_Preco;
		}

		/**
		 * Takes a boxed Boolean and unboxes it on assignment, so passing null throws a
		 * NullPointerException instead of storing false.
		 */
		public void setCodEnqIpiReadOnly(Boolean codEnqIpi) {
			this.codEnqIpiReadOnly = codEnqIpi;
		}

		public boolean isAd_precoBasOrigReadOnly() {
			return ad_precoBasOrigReadOnly;
		}

		public void setAd_precoBasOrigReadOnly(boolean ad_precoBasOrigReadOnly) {
			this.ad_precoBasOrigReadOnly = ad_precoBasOrigReadOnly;
		}

		public boolean isAd_qtdNegNotexReadOnly() {
			return ad_qtdNegNotexReadOnly;
		}

		public void setAd_qtdNegNotexReadOnly(boolean ad_qtdNegNotexReadOnly) {
			this.ad_qtdNegNotexReadOnly = ad_qtdNegNotexReadOnly;
		}

		public boolean isAd_descNotexReadOnly() {
			return ad_descNotexReadOnly;
		}

		public void setAd_descNotexReadOnly(boolean ad_descNotexReadOnly) {
			this.ad_descNotexReadOnly = ad_descNotexReadOnly;
		}

		public boolean isAd_descBasNotexReadOnly() {
			return ad_descBasNotexReadOnly;
		}

		public void setAd_descBasNotexReadOnly(boolean ad_descBasNotexReadOnly) {
			this.ad_descBasNotexReadOnly = ad_descBasNotexReadOnly;
		}

		public boolean isAd_vlrUnitOrigReadOnly() {
			return ad_vlrUnitOrigReadOnly;
		}

		public void setAd_vlrUnitOrigReadOnly(boolean ad_vlrUnitOrigReadOnly) {
			this.ad_vlrUnitOrigReadOnly = ad_vlrUnitOrigReadOnly;
		}

		public void setComplDesc(String complDesc) {
			this.complDesc = complDesc;
		}

		public String getComplDesc() {
			return complDesc;
		}
	}

	/**
	 * Fields are package-private and have no setters, so totals can only be filled by code in this
	 * package. Each getter returns null for a total that was never assigned, not zero, so sum or
	 * compare only after a null check.
	 */
	public static class TotaisItens {
		BigDecimal baseIcms;
		BigDecimal baseIpi;
		BigDecimal baseSubstSemRed;
		BigDecimal baseSubstit;
		BigDecimal totalCustoProd;
		BigDecimal totalCustoServ;
		BigDecimal totalItens;
		BigDecimal vlrDescTotItem;
		BigDecimal vlrIcms;
		BigDecimal vlrIpi;
		BigDecimal vlrRepRedTot;
		BigDecimal vlrSubst;

		public BigDecimal getBaseIcms() {
			return baseIcms;
		}

		public BigDecimal getBaseIpi() {
			return baseIpi;
		}

		public BigDecimal getBaseSubstSemRed() {
			return baseSubstSemRed;
		}

		public BigDecimal getBaseSubstit() {
			return baseSubstit;
		}

		public BigDecimal getTotalCustoProd() {
			return totalCustoProd;
		}

		public BigDecimal getTotalCustoServ() {
			return totalCustoServ;
		}

		public BigDecimal getTotalItens() {
			return totalItens;
		}

		public BigDecimal getVlrDescTotItem() {
			return vlrDescTotItem;
		}

		public BigDecimal getVlrIcms() {
			return vlrIcms;
		}

		public BigDecimal getVlrIpi() {
			return vlrIpi;
		}
		public BigDecimal getVlrRepRedTot() {
			return vlrRepRedTot;
		}
		public BigDecimal getVlrSubst() {
			return vlrSubst;
		}
	}

	private static class ArvoreVendedores {
		private static final StringBuffer defaultQuery = new StringBuffer();
		private BigDecimal vendedorBase;
		private BigDecimal codcencus;
		private PreparedStatement pstm;
		private Map vendedoresProcessados;

		static {
			ComercialUtils.ArvoreVendedores.defaultQuery

					.append(" SELECT VEN.CODVEND, VEN.APELIDO, VEN.CODCENCUSPAD, CUS.DESCRCENCUS");

			ComercialUtils.ArvoreVendedores.defaultQuery.append(" FROM TGFVEN VEN, TSICUS CUS");

			ComercialUtils.ArvoreVendedores.defaultQuery.append(" WHERE VEN.CODCENCUSPAD = CUS.CODCENCUS AND");

			ComercialUtils.ArvoreVendedores.defaultQuery.append(" VEN.CODGER = ? ");

			ComercialUtils.ArvoreVendedores.defaultQuery.append(" ORDER BY VEN.CODVEND");
		}

		private ArvoreVendedores(BigDecimal vendedorBase, BigDecimal codcencus, JdbcWrapper jdbc, String sql)
				throws Exception {
			if (sql == null) {
				sql = ComercialUtils.ArvoreVendedores.defaultQuery.toString();
			}
			// A custom query must take one parameter and return the code, nickname, integer cost
			// center and its description in the default query's column order.
			this.pstm = jdbc.getPreparedStatementForSearch(sql);

			this.vendedorBase = vendedorBase;
			this.codcencus = codcencus;
			this.vendedoresProcessados = new HashMap();
		}

		private DefaultTreeNode montaArvore() throws Exception {
			ComercialUtils.VendedorNode rootNode = new ComercialUtils.VendedorNode(this.vendedorBase, this.vendedorBase,
					null);
			rootNode.setNodeInfo("Todos");
			rootNode.setCodigoCentroCusto(0);

			processaVendedor(rootNode);

			return rootNode;
		}

		/**
		 * Recursively attaches the sellers whose manager (CODGER) is the node's id. The
		 * statement's single parameter is always bound to the parent id.
		 */
		private void processaVendedor(DefaultTreeNode parent) throws Exception {
			if (this.vendedoresProcessados.containsKey(parent.getNodeId())) {
				return;
			}

			this.pstm.setBigDecimal(1, parent.getNodeId());

			// The result set is read fully and closed before recursing, because each recursive
			// call re-executes the same PreparedStatement and would invalidate a result set still
			// open.
			ResultSet rset = this.pstm.executeQuery();
			Collection<ComercialUtils.VendedorNode> v = new ArrayList();

			while (rset.next()) {
				BigDecimal codVend = rset.getBigDecimal(1);
				String apelido = rset.getString(2);
				int codCenCus = rset.getInt(3);
				String descrCenCus = rset.getString(4);

				ComercialUtils.VendedorNode node = new ComercialUtils.VendedorNode(this.vendedorBase, codVend,
						parent.getNodeId());
				node.setNodeInfo(new StringBuilder(String.valueOf(apelido)).append(" [").append(descrCenCus).append("]")
						.toString());
				node.setCodigoCentroCusto(codCenCus);

				v.add(node);
			}
			rset.close();

			// A null cost center becomes 0, which turns the filter off and keeps every seller.
			int filtroCentroCusto = BigDecimalUtil.getValueOrZero(this.codcencus).intValue();

			// The parent is marked before its children are visited, so a seller reached again
			// through a cycle or a second path is queried only once and gets no children the
			// second time.
			this.vendedoresProcessados.put(parent.getNodeId(), null);

			for (ComercialUtils.VendedorNode node : v) {
				// Children are built before the filter below, so a seller outside the cost center
				// is still kept when some descendant matched and was attached to it.
				processaVendedor(node);

				if (filtroCentroCusto > 0) {
					if ((node.getCodigoCentroCusto() != filtroCentroCusto) && (node.getChildren().isEmpty())) {
						continue;
					}
					parent.addChild(node);
					continue;
				}

				parent.addChild(node);
			}
		}
	}

	private static class VendedorNode extends DefaultTreeNode {
		private int codigoCentroCusto;

		public VendedorNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId) {
			super(treeId, nodeId, parentNodeId);
		}

		public int getCodigoCentroCusto() {
			return this.codigoCentroCusto;
		}

		public void setCodigoCentroCusto(int codigoCentroCusto) {
			this.codigoCentroCusto = codigoCentroCusto;
		}
	}

	public static boolean ehFornecedor(DynamicVO parcVO) {
		return "S".equals(parcVO.asString("FORNECEDOR"));
	}

	public static boolean ehTopEntrada(DynamicVO topVO) {
		// The TIPMOV is looked up as a substring of this text, and a null TIPMOV throws
		// NullPointerException in indexOf.
		if ("C-O-E".indexOf(topVO.asString("TIPMOV")) > -1) {
			return true;
		}

		return false;
	}

	public static boolean ehCliente(DynamicVO parcVO) {
		return "S".equals(parcVO.asString("CLIENTE"));
	}

	public static boolean ehTopSaida(DynamicVO topVO) {
		if ("V-P-D-T".indexOf(topVO.asString("TIPMOV")) > -1) {
			return true;
		}

		return false;
	}

	public static boolean ehTopComplemento(DynamicVO topVO) {
		return "S".equals(topVO.asString("COMPLEMENTO"));
	}

	/**
	 * True when the note has at least one item whose product is registered in TGFEPI for the
	 * note's company and the note's employee exists in TFPFUN.
	 */
	public static boolean ehNotaEPI(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(" SELECT 1 FROM ");
			nativeSql.appendSql("   TGFCAB CAB, ");
			nativeSql.appendSql("   TGFITE ITE, ");
			nativeSql.appendSql("   TGFEPI EPI, ");
			nativeSql.appendSql("   TFPFUN FUN ");

			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql("   CAB.NUNOTA = :NUNOTA AND ");
			nativeSql.appendSql("   CAB.NUNOTA = ITE.NUNOTA AND ");
			nativeSql.appendSql("   CAB.CODEMP = FUN.CODEMP AND ");
			nativeSql.appendSql("   CAB.CODFUNC = FUN.CODFUNC AND ");
			nativeSql.appendSql("   EPI.CODEMP = CAB.CODEMP AND ");
			nativeSql.appendSql("   EPI.CODPROD = ITE.CODPROD ");

			nativeSql.setNamedParameter("NUNOTA", nuNota);

			ResultSet rs = nativeSql.executeQuery();

			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * True when either the series is "CF" or the TOP has CUPOMFISCAL "S".
	 */
	public static boolean ehCupomFiscal(DynamicVO notaVO, DynamicVO topVO) {
		if ((!"CF".equals(notaVO.asString("SERIENOTA")))
				&& (!"S".equals(topVO.asString("CUPOMFISCAL")))) {
			return false;
		}
		return true;
	}

	public static boolean ehCupomFiscal(BigDecimal nuNota) throws Exception {
		boolean ehCF = false;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota } );
		// A CF series counts only on a sale (TIPMOV "V"); otherwise the TOP's CUPOMFISCAL flag
		// decides.
		ehCF = "CF".equals(cabVO.getProperty("SERIENOTA")) && "V".equals(cabVO.getProperty("TIPMOV")); // Nota de Cupom Fiscal de Venda
		if (!ehCF) {
			ehCF = "S".equals(cabVO.asDymamicVO("TipoOperacao").getProperty("CUPOMFISCAL"));
		}

		return ehCF;
	}

	/**
	 * A null header returns false, and a null TOP is taken from the header's TipoOperacao.
	 */
	public static boolean ehCupomFiscalPreVendaDAV(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		boolean ehCupomFiscal = false;
		if (cabVO != null) {
			if (topVO == null) {
				topVO = cabVO.asDymamicVO("TipoOperacao");
			}

			if (!ehCupomFiscal) {
				ehCupomFiscal = (topVO != null)
						&& ((topVO.asBoolean("CUPOMFISCAL")) || ("A".equals(topVO.asString("BASENUMERACAO"))));
			}

			if (!ehCupomFiscal) {
				ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA"));
			}

			if (!ehCupomFiscal) {
				int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
				// Pre-sale counts only when the TOP code equals the pre-sale parameter and the
				// series is "PV".
				ehCupomFiscal = (topVO != null) && (codTopPreVenda == topVO.asInt("CODTIPOPER"))
						&& ("PV".equals(cabVO.asString("SERIENOTA")));
			}
		}

		return ehCupomFiscal;
	}

	public static boolean ehDavPreVenda(DynamicVO topVO) throws Exception {
		if ((topVO != null) && (("A".equals(topVO.asString("BASENUMERACAO"))) || (ehPreVenda(topVO)))) {
			return true;
		}

		return false;
	}

	public static boolean ehPreVenda(DynamicVO topVO) throws Exception {
		int codTipOperPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		int codTipOper = topVO != null ? topVO.asInt("CODTIPOPER") : 0;

		// A code of 0 never matches, so a missing TOP is not pre-sale even when the parameter is
		// also 0.
		if ((codTipOper != 0) && (codTipOper == codTipOperPreVenda)) {
			return true;
		}

		return false;
	}

	public static boolean ehCFSAT(DynamicVO topVO) throws Exception {
		if ((topVO != null) && (topVO.asInt("CODMODDOC") == 59)) {
			return true;
		}

		return false;
	}

	public static void validarCasasDecimaisPreVendaDAV(DynamicVO itemVO) throws Exception {
		if (itemVO != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") } );
			// Either the value or the quantity precision above 3 decimals rejects the product. A
			// null item is accepted without a lookup.
			if ((prodVO.asInt("DECVLR") > 3) || (prodVO.asInt("DECQTD") > 3)) {
				throw new Exception(new StringBuilder(
						"Impressora fiscal permite no máximo 3 casas decimais na\nquantidade e no valor unitário do produto/serviço.\nProduto/Serviço: ")
								.append(prodVO.asBigDecimal("CODPROD")).toString());
			}
		}
	}

	public static void addAcompanhamentoNota(BigDecimal numeroNota, String ocorrencia) throws Exception {
		// One instant feeds both fields, so the date in DHOCOR (time cleared) and the time in
		// HRACT come from the same moment.
		long now = System.currentTimeMillis();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO acompNotaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");

		BigDecimal sequencia = findProximaSequenciaAcompanhamento(numeroNota);

		acompNotaVO.setProperty("SEQUENCIA", sequencia);
		acompNotaVO.setProperty("NUNOTA", numeroNota);
		acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));
		acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));

		acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);

		dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);
	}

	private static BigDecimal findProximaSequenciaAcompanhamento(BigDecimal numeroNota) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal proximaSequencia = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(SEQUENCIA) FROM TGFACT WHERE NUNOTA = :NUNOTA");

			sql.setNamedParameter("NUNOTA", numeroNota);

			ResultSet rset = sql.executeQuery();

			if (rset.next())
				proximaSequencia = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		// Next sequence is MAX + 1. With no rows the MAX is null and becomes 0, so the first entry
		// gets 1.
		return proximaSequencia.add(BigDecimal.ONE);
	}

	public static void podeModificarNota(DynamicVO cabVO, String entityName, boolean editando, boolean validarAcesso)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			Collection<?> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("Financeiro", "this.NUNOTA = ?",
							new Object[] { cabVO.asBigDecimal("NUNOTA") }));

			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) ite.next();

				// On a confirmed note, each settled financial entry blocks a remessa-linked note
				// outright and runs the financial validations otherwise.
				if (ValidacoesFinanceiro.isFinanceiroBaixado(finVO)) {
					if (cabVO.asInt("NUREM") > 0) {
						throw new Exception("Nota Associada por Remessa, não pode ser alterada.");
					}
					ValidacoesFinanceiro.validacoes(finVO);
				}
			}

		}

		if ((validarAcesso) && ("CabecalhoNota".equals(entityName)) && ("L".equals(cabVO.asString("STATUSNOTA")))) {
			String tipMov = cabVO.asString("TIPMOV");

			ComercialUtils.TipoMovimentoAccess tipMovAcess = getTipoMovimentoWithAccess(tipMov,
					AuthenticationInfo.getCurrent().getUserID());

			MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();

			// A null authorization, when the TOP has no resource id or there is no user, skips
			// this check.
			if ((autho != null) && (!autho.hasAuthorization("A"))) {
				throw new Exception(
						new StringBuilder("O controle de acesso não permite alteração em .")
								.append(tipMovAcess.getTipoMovimento().getDescricao()).toString());
			}
		}

		// Other entities are checked here always, and the header only while it is being edited. A
		// note with STATUSNFE "R" skips this whole block, including the remessa and contract
		// rules.
		if ((!"CabecalhoNota".equals(entityName)) || (editando)) {

			if (("L".equals(cabVO.asString("STATUSNOTA"))) && (!"R".equals(cabVO.asString("STATUSNFE")))) {
				if (ehNFE(cabVO)) {
					if (cabVO.asInt("TPEMISNFE") == 2) {
						throw new Exception(
								"Nota NF-e confirmada e marcada como Danfe de Segurança. Não pode ser modificada.");
					}
					if (cabVO.asInt("TPEMISNFE") == 9) {
						throw new Exception(
								"Nota NFC-e confirmada e marcada como Conting.Off-Line NFC-e. Não pode ser modificada.");
					}
				} else if ((ehNFSE(cabVO)) && (cabVO.asInt("TPEMISNFSE") == 2)) {
					throw new Exception(
							"Nota NFS-e confirmada e marcada como RPS. Não pode ser modificada.");
				}
				validarStatusAlteracaoNFeNFSe(cabVO);

				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {
						AuthenticationInfo.getCurrent().getUserID() });

				// A null CONTACESSO grants neither permission.
				boolean usuarioPodeAlterarNotaConfirmada = usuVO.asString("CONTACESSO") == null ? false
						: usuVO.asString("CONTACESSO").indexOf('A') > -1;
				boolean usuarioPodeAlterarNotaConfirmadaNurem = usuVO.asString("CONTACESSO") == null ? false
						: usuVO.asString("CONTACESSO").indexOf('0') > -1;

				boolean alteraNotaNurem = (MGECoreParameter.getParameterAsBoolean("mge.com.altera.notas.com.nurem"))
						&& (usuarioPodeAlterarNotaConfirmadaNurem);

				// A note tied to a remessa passes only when all hold: 'A' in the user's
				// CONTACESSO, the parameter enabled, '0' in CONTACESSO, and ALTNFCONF "S" on the
				// TOP.
				if ((cabVO.asBigDecimalOrZero("NUREM").doubleValue() != 0.0D)
						&& ((!usuarioPodeAlterarNotaConfirmada) || (!alteraNotaNurem) || (!"S".equals(topVO.asString("ALTNFCONF"))))) {
					throw new Exception("Nota associada por remessa não pode ser alterada.");
				}

				// Only ALTNFCONF "N" blocks here, so any other value lets a user without 'A'
				// through.
				if (("N".equals(topVO.asString("ALTNFCONF"))) && (!usuarioPodeAlterarNotaConfirmada)) {
					throw new Exception(
							"Alteração proibida pelo Tipo de Operação (TOP) ou o usuário não tem autorização para alterar nota fiscal confirmada.");
				}

				if ((("CabecalhoNota".equals(entityName)) && (cabVO.asInt("NUMCONTRATO") > 0))) {
					// Verifica se a nota é a que gerou o contrato informado.
					JdbcWrapper jdbcWrapper = null;
					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

						NativeSql queTCSCON = new NativeSql(jdbcWrapper);
						queTCSCON.appendSql("SELECT COUNT(*) ");
						queTCSCON.appendSql("FROM TCSCON ");
						queTCSCON.appendSql("WHERE NUMCONTRATO = :NUMCONTRATO ");
						// Only a contract row with CODSAF 0 pointing at this note counts as the
						// note that generated the contract.
						queTCSCON.appendSql("AND CODSAF = 0 ");
						queTCSCON.appendSql("AND NUNOTA = :NUNOTA ");

						queTCSCON.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
						queTCSCON.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

						ResultSet rset = queTCSCON.executeQuery();
						if ((rset.next()) && (rset.getInt(1) > 0)) {
							throw new Exception("Ped./Nota que gerou Contrato não pode ser alterado(a).");
						}
					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			}

		}

		// Goal approval is checked for every confirmed note, whatever the entity or editing flag.
		if (("L".equals(cabVO.asString("STATUSNOTA"))) && (Metas.isValidarMetas(cabVO)))
			Metas.validarStatusAprovacao(cabVO);
	}

	@SuppressWarnings("unused")
	public static double getTGFDINValor(BigDecimal numeroUnicoNota, BigDecimal sequencia, int tipoImposto) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		NativeSql queTGFDIN = null;
		ResultSet rsetTGFDIN = null;
		int paramCodObsGarantido = MGECoreParameter.getParameterAsInt("com.codigo.observacao.garantido.integral");
		double valor = 0.0;
		String usoProd = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { numeroUnicoNota });
			// The TOP's TIPOIMPKIT and the note series decide the print mode. The mode sets which
			// items the totals include: 0 leaves out items with USOPROD 'D', 1 leaves out items
			// that are the origin of a TGFVAR link within the same note, and 2 adds no filter.
			int tipoImpKit = getTipoImpressaoItensNota(cabVO.asDymamicVO("TipoOperacao").asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));

			if (tipoImpKit == 0) {
				usoProd = " AND ITE.USOPROD <> 'D' ";
			} else if (tipoImpKit == 1) {
				usoProd = " AND NOT EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = ITE.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA) ";
			}

			queTGFDIN = new NativeSql(jdbcWrapper, ComercialUtils.class, "queTGFDINTotais.sql");
			queTGFDIN.setNamedParameter("NUNOTA", numeroUnicoNota);
			queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);

			// The REL_ITE block is uncommented only when a USOPROD filter or a nonzero garantido
			// parameter needs it. With mode 2 and a parameter of 0, the query runs without it.
			if (usoProd != null || paramCodObsGarantido != 0) {
				queTGFDIN.removeSQLComment("REL_ITE");

				if (usoProd != null) {
					StringUtils.replaceString("/*USOPROD*/", usoProd, queTGFDIN.getSqlBuf());
				}

				if (paramCodObsGarantido != 0) {
					queTGFDIN.removeSQLComment("COD_OBS_GARANTIDO");
					queTGFDIN.setNamedParameter("CODOBSGARANTIDO", paramCodObsGarantido);
				}
			}

			rsetTGFDIN = queTGFDIN.executeQuery();

			// If no row comes back, or tipoImposto has no case here (5, for example), the result
			// stays 0.0.
			if (rsetTGFDIN.next()) {
				switch (tipoImposto) {
				case 1:
					valor = rsetTGFDIN.getDouble("VALORICMSDIN");
					break;
				case 3:
					valor = rsetTGFDIN.getDouble("VALORIPIDIN");
					break;
				case 2:
					valor = rsetTGFDIN.getDouble("VALORSTDIN");
					break;
				case 4:
					valor = rsetTGFDIN.getDouble("VALORISSDIN");
					break;
				case 6:
					valor = rsetTGFDIN.getDouble("VALORPISDIN");
					break;
				case 7:
					valor = rsetTGFDIN.getDouble("VALORCOFINSDIN");
					break;
				case 8:
					valor = rsetTGFDIN.getDouble("VALORIRFDIN");
					break;
				}
			}

			return valor;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static int getTipoImpressaoItensNota(String tipoImpKitTOP, String serieNota) throws Exception {
		int tipoImpItensNota = ((BigDecimal) MGECoreParameter.getParameter("imprimir.itens.nota.nfe")).intValue();

		// A parameter value outside 0..2 falls back to 0, kit only.
		if (tipoImpItensNota < 0 || tipoImpItensNota > 2) {
			tipoImpItensNota = 0;
		}

		// A non-empty TOP value other than "P" overrides the parameter: "K" gives 0, "C" gives 1,
		// and anything else gives 2.
		if (StringUtils.isNotEmpty(tipoImpKitTOP) && !"P".equals(tipoImpKitTOP)) {
			// The check runs before the mapping, so a "CF" series with "T" always throws instead
			// of returning 2.
			if ("CF".equals(serieNota) && "T".equals(tipoImpKitTOP)) {
				throw new Exception("TOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.");
			}

			if ("K".equals(tipoImpKitTOP)) {
				tipoImpItensNota = 0;
			} else if ("C".equals(tipoImpKitTOP)) {
				tipoImpItensNota = 1;
			} else {
				tipoImpItensNota = 2;
			}
		}

		return tipoImpItensNota;
	}

	public static boolean ehImpressaoApenasKit(String tipoImpKitTOP, String serieNota) throws Exception {
		// Only mode 0 counts as kit only. This can throw for the same reasons as
		// getTipoImpressaoItensNota.
		int tipoImpressao = getTipoImpressaoItensNota(tipoImpKitTOP, serieNota);
		if (tipoImpressao == 0) {
			return true;
		}
		
		return false;
	}

	public static boolean agruparProdutosNfe(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		// If either VO is null, the result is false.
		if (cabVO == null || topVO == null) {
			return false;
		}
		return agruparProdutosNfe(topVO, cabVO.asString("SERIENOTA"));
	}

	public static boolean agruparProdutosNfe(DynamicVO topVO, String serie) throws Exception {
		if (topVO != null) {
			return agruparProdutosNfe(serie, topVO.asString("TIPOIMPKIT"), topVO.asString("AGRUPAPRODNFE"), topVO.asString("DIGINFIMPORTA"), topVO.asString("TIPMOV"));
		}
		return false;
	}

	public static boolean agruparProdutosNfe(String serie, String tipoImpKit, String agrupaProdNFe, String digInfImporta, String tipMov) throws Exception {
		int tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoImpKit, serie);
		boolean agrupaProdNfe = "S".equals(agrupaProdNFe);
		// This is true when digInfImporta is "N" or tipMov is not a substring of "C-O". "V" gives
		// true, while "C" or "O" gives false unless digInfImporta is "N".
		boolean isDigInfImporta = "N".equals(digInfImporta) || "C-O".indexOf(tipMov) < 0;
		
		// Grouping needs AGRUPAPRODNFE = "S" and a print mode other than 2, which prints kit and
		// components.
		if (agrupaProdNfe && isDigInfImporta && tipoImpItensNota != 2) { 
			return true;
		} 
		return false;
		
	}

	/**
	 * A null codProd returns false without a lookup.
	 */
	public static boolean isMedicamento(BigDecimal codProd) throws Exception {
		if (codProd != null) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			return isMedicamento(produtoVO);
		}

		return false;
	}

	public static boolean isMedicamento(DynamicVO produtoVO) throws Exception {
		if (produtoVO != null) { 
			return isMedicamento(produtoVO.asInt("CODGENERO"));
		}

		return false;
	}

	/**
	 * Only a nonzero "tabela.preco.pmc" parameter enables the check. With it at 0, no genre counts
	 * as medicine.
	 */
	public static boolean isMedicamento(int codGenero) throws Exception {
		int paramCODTABPMC = ((BigDecimal) MGECoreParameter.getParameter("tabela.preco.pmc")).intValue();
		if (paramCODTABPMC != 0) {
			return codGenero == 30;
		}

		return false;
	}

	/**
	 * Busca acompanhamento de notas
	 *
	 * @param lisNotas lista de notas
	 * @return Elemento com as datas e descrições da ocorrência
	 */
	public static Element buscaAcompanhamentosNotas(Collection<BigDecimal> lisNotas) throws Exception {
		JdbcWrapper jdbc = null;
		Element acompanhamentosNotas = new Element("acompanhamentosNotas");

		try {
			// An empty list returns the bare root element without running the query.
			if (lisNotas.isEmpty()) {
				return acompanhamentosNotas;
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			String listaNotasString = StringUtils.getCollectionCommaSeparated(lisNotas);
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
			sql.appendSql(" \tCAB.NUNOTA,");
			sql.appendSql(" \tCAB.NUMNOTA,");
			sql.appendSql(" \tCAB.STATUSNFE,");
			sql.appendSql(" \tCAB.STATUSNFSE,");
			sql.appendSql(" \tLNFSE.NULOTE AS NULOTENFSE,");
			sql.appendSql(" \tLNFSE.OBSERVACAO AS OBSERVACAONFSE,");
			sql.appendSql(" \tLNFE.NULOTE AS NULOTENFE,");
			sql.appendSql(" \tLNFE.OBSERVACAO AS OBSERVACAONFE,");
			sql.appendSql(" \tACT.DHOCOR,");
			sql.appendSql(" \tACT.HRACT,");
			sql.appendSql(" \tACT.OCORRENCIAS,");
			sql.appendSql(" \tUSU.NOMEUSU");
			sql.appendSql(" FROM TGFCAB CAB");
			sql.appendSql(" LEFT JOIN TGFLNF LNFSE ON (CAB.NULOTENFSE = LNFSE.NULOTE)");
			sql.appendSql(" LEFT JOIN TGFLNF LNFE ON (CAB.NULOTENFE = LNFE.NULOTE)");
			sql.appendSql(" LEFT JOIN TGFACT ACT ON (CAB.NUNOTA = ACT.NUNOTA)");
			sql.appendSql(" LEFT JOIN TSIUSU USU ON (ACT.CODUSU = USU.CODUSU)");
			sql.appendSql(" WHERE CAB.NUNOTA IN (");
			sql.appendSql(listaNotasString);
			// Within a note, follow-ups are added newest first.
			sql.appendSql(" ) ORDER BY CAB.NUNOTA, ACT.DHOCOR DESC, ACT.HRACT DESC");
			ResultSet rset = sql.executeQuery();

			BigDecimal numeroNotaAnterior = null;
			Element notaElement = null;
			StringFormat horaDecimal = new StringFormat();
			horaDecimal.setPattern("##:##:##");
			// Rows arrive sorted by NUNOTA, so a new "nota" element starts whenever the number
			// changes. Its attributes come from the first row of that note.
			while (rset.next()) {
				BigDecimal numeroUnico = rset.getBigDecimal("NUNOTA");
				if (numeroNotaAnterior == null || numeroNotaAnterior.intValue() != numeroUnico.intValue()) {
					// tag que especifica uma nota
					notaElement = new Element("nota");
					BigDecimal numeroNota = rset.getBigDecimal("NUMNOTA");
					String statusNFSe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFSE"));

					if (statusNFSe == null) {
						statusNFSe = "Não é NFS-e";
					} else {
						statusNFSe = mapStatusNFSe.get(statusNFSe);
					}
					
					String statusNFe = StringUtils.getEmptyAsNull(rset.getString("STATUSNFE"));
					if (statusNFe == null) {
						statusNFe = "Não é NF-e";
					} else {
						statusNFe = mapStatusNFSe.get(statusNFe);
					}
					
					String observacaoNfse = rset.getString("OBSERVACAONFSE");
					BigDecimal numeroLoteNfse = rset.getBigDecimal("NULOTENFSE");
					
					String observacaoNfe = rset.getString("OBSERVACAONFE");
					BigDecimal numeroLoteNfe = rset.getBigDecimal("NULOTENFE");

					XMLUtils.setAttibuteValue(notaElement, "numeroUnico", numeroUnico);
					XMLUtils.setAttibuteValue(notaElement, "numeroNota", numeroNota);
					XMLUtils.setAttibuteValue(notaElement, "statusnfse", statusNFSe);
					XMLUtils.setAttibuteValue(notaElement, "statusnfe", statusNFe);
					XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfse", numeroLoteNfse);
					XMLUtils.setAttibuteValue(notaElement, "observacaoNfse", observacaoNfse);
					XMLUtils.setAttibuteValue(notaElement, "numeroLoteNfe", numeroLoteNfe);
					XMLUtils.setAttibuteValue(notaElement, "observacaoNfe", observacaoNfe);

					acompanhamentosNotas.addContent(notaElement);
					numeroNotaAnterior = numeroUnico;
				}

				// The LEFT JOIN on TGFACT returns one row with a null DHOCOR for a note with no
				// follow-ups. That note gets its element but no "acompanhamento" child.
				if (rset.getTimestamp("DHOCOR") != null) {
					Element acompanhamentoElement = new Element("acompanhamento");
					String dataOcorrencia = ddMMyyyy.format(rset.getTimestamp("DHOCOR"));
					String horaOcorrencia = String.valueOf(rset.getInt("HRACT"));
					// HRACT is stored as an integer HHMMSS. For example, 93015 is padded to
					// "093015" and then formatted as "09:30:15".
					horaOcorrencia = StringUtils.padl(horaOcorrencia, 6, '0');
					horaOcorrencia = horaDecimal.format(horaOcorrencia);
					String ocorrencias = rset.getString("OCORRENCIAS");
					String nomeUsuario = StringUtils.getNullAsEmpty(rset.getString("NOMEUSU"));

					XMLUtils.setAttibuteValue(acompanhamentoElement, "dhocorrencia", dataOcorrencia);
					XMLUtils.setAttibuteValue(acompanhamentoElement, "horaocorrencia", horaOcorrencia);
					XMLUtils.setAttibuteValue(acompanhamentoElement, "ocorrencias", ocorrencias);
					XMLUtils.setAttibuteValue(acompanhamentoElement, "usuario", nomeUsuario);

					if (notaElement != null) {
						notaElement.addContent(acompanhamentoElement);
					}
				}
			}

			return acompanhamentosNotas;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Força a reinicialização do VLRUNIT recalculando os valores dos itens da nota
	 * 
	 * @param cabVO - cabeçalho da nota
	 * @throws Exception em caso de erros de validação
	 */
	public static void renicializaVlrUnit(DynamicVO cabVO) throws Exception {
        ImpostosHelpper impostosHelper = new ImpostosHelpper();
        impostosHelper.carregarNota(cabVO);

		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		FinderWrapper finderItensNota = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
		// Items are processed in USOPROD order.
		finderItensNota.setOrderBy("this.USOPROD");
		Collection<PersistentLocalEntity> itensNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderItensNota);

		CentralItemNota centralItemNota = new CentralItemNota();
		// The unit-discount flag is switched off in finally, so it is reset even when a Notex
		// validation or a recalculation throws.
		try {
			centralItemNota.setAplicarDescontoUnidadesAlternativas(true);

			for (PersistentLocalEntity itemNotaEntity : itensNota) {
				DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

				// Notex validation runs per item, before that item's values are recalculated.
				if (NotexUtils.temNotex(cabVO)) {
					NotexUtils.validarNotex(cabVO, null, itemNotaVO, false);
				}

				centralItemNota.recalcularValores("CODTIPVENDA", null, itemNotaVO, nuNota);

				itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
			}
		} finally {
			centralItemNota.setAplicarDescontoUnidadesAlternativas(false);
		}
		
		// ICMS is calculated once, after every item has been recalculated and written back.
		impostosHelper.calculaICMS(true);
	}

	public static class ValidacaoLigacaoHelper {
		private DynamicVO cabVO;
		private String paramTopsUsaTroca;
		private EntityFacade dwfFacade;

		public ValidacaoLigacaoHelper(BigDecimal nuNota) throws Exception {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			if (nuNota == null) {
				throw new IllegalArgumentException("Erro interno: Cabecalho não pode ser nulo.");
			}
			
			// The header is read once here, and later checks use this snapshot of the note.
			cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			// An empty parameter turns off every exchange/bonus check in this helper.
			paramTopsUsaTroca = StringUtils.trim(StringUtils.getNullAsEmpty(MGECoreParameter.getParameter("tops.usa.troca")));
		}
		
		public void validarRemessa(BigDecimal nuNotaOrig, BigDecimal qtdAtendida) throws Exception {
			BigDecimal numRem = BigDecimalUtil.getValueOrZero(cabVO.asBigDecimal("NUREM"));
			
			// A null NUREM counts as zero, so only a note already tied to a remessa is blocked.
			if (numRem.intValue() != 0) {
				throw new Exception("Ligações de nota associada por Remessa, não podem ser alteradas.");
			}
			
			DynamicVO cabOrigemnVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaOrig});
			BigDecimal numRemOrig = cabOrigemnVO.asBigDecimalOrZero("NUREM");

			if (numRemOrig.intValue() != 0) {
				// An origin that already points to a remessa passes only when that remessa is this
				// note, and then the served quantity must be exactly zero. An origin with no
				// remessa needs a positive quantity, and a null quantity counts as zero and is
				// rejected.
				if (numRemOrig.intValue() != cabVO.asInt("NUNOTA")) {
					throw new Exception(String.format("Nota de origem %s já está associada a nota de remessa %s.", nuNotaOrig, numRemOrig));
				} else if (BigDecimalUtil.getValueOrZero(qtdAtendida).doubleValue() != 0) {
					throw new Exception("Quantidade atendida deve ser zero");
				}
			} else if (BigDecimalUtil.getValueOrZero(qtdAtendida).doubleValue() <= 0) {
				throw new Exception("Quantidade atendida deve ser maior do que 0 (Zero)");
			}
		}
		
		public void validarModificacaoTroca() throws Exception {
			// Blocks only when the exchange parameter is set, the note is confirmed ("L") and it
			// is linked to an exchange/bonus order.
			if (!"".equals(paramTopsUsaTroca) && "L".equals(cabVO.asString("STATUSNOTA")) && temLigacaoDeTrocaBonificacao()) {
				throw new Exception("Alteração proibida. Nota já está confirmada e ligada a outro pedido de troca/venda.");
			}
		}
		
		public void validarLigacaoNota() throws Exception {
			String statusNota = StringUtils.getNullAsEmpty(cabVO.asString("STATUSNOTA"));
			String tipMov = StringUtils.getNullAsEmpty(cabVO.asString("TIPMOV"));
			boolean ehDevolucao = "D-E".indexOf(tipMov) > -1;
			boolean ehNFEAprovada = ComercialUtils.ehNFEAprovada(cabVO);
			boolean ehNFSEAprovada = ComercialUtils.ehNFSEAprovada(cabVO);
			boolean ehNaoNFEConfirmada = !ComercialUtils.ehNFE(cabVO) && !ComercialUtils.ehNFSE(cabVO) && "L".equals(statusNota);
			
			// Blocks only returns: an approved NF-e/NFS-e, or a confirmed note that is neither of
			// them.
			if (ehDevolucao && (ehNFEAprovada || ehNFSEAprovada || ehNaoNFEConfirmada)) {
				throw new Exception("Impossível alterar as ligações de nota de devolução aprovada/confirmada.");
			}
		}
		
		public boolean temLigacaoDeTrocaBonificacao() throws Exception {
			boolean temLigacao = false;
			
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			String statusNota = cabVO.asString("STATUSNOTA");
			
			if (!"".equals(paramTopsUsaTroca) && "L".equals(statusNota)){
				// Finds header-level links (sequence 0 on both sides) in which this note is either
				// the destination or the origin, leaving out rows that link a note to itself.
				StringBuffer where = new StringBuffer();
				where.append(" (this.NUNOTA = ? OR this.NUNOTAORIG = ?)");
				where.append(" AND this.NUNOTA <> this.NUNOTAORIG");
				where.append(" AND this.SEQUENCIA = 0");
				where.append(" AND this.SEQUENCIAORIG = 0");
				
				FinderWrapper find = new FinderWrapper("CompraVendavariosPedido", null/* fields*/, where.toString(), new Object[]{nuNota, nuNota});
				Collection<DynamicVO> pedidos = dwfFacade.findByDynamicFinderAsVO(find);
				
				if (!pedidos.isEmpty()) {
					DynamicVO pedido = pedidos.iterator().next();
					// Only the first link found is checked. The TOP tested is the one of the
					// link's NUNOTA, whether this note is that side or the origin side.
					if (ehTopDeTrocaBonificacao(pedido.asBigDecimal("NUNOTA")) && (pedido.asBigDecimal("NUNOTA").compareTo(nuNota) == 0 || pedido.asBigDecimal("NUNOTAORIG").compareTo(nuNota) == 0)) {				
						temLigacao = true;					
					}
				}
			}
			
			return temLigacao;
		}
		
		public boolean ehTopDeTrocaBonificacao(BigDecimal nuNota) throws Exception {
			boolean ehTopTroca = false;
			
			// A null or zero note number returns false without touching the database.
			if(!"".equals(paramTopsUsaTroca) && nuNota != null && nuNota.intValue() != 0) {
				DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
				
				if (cabVO != null) {
					if (getTopsUsaTroca().contains(cabVO.asBigDecimal("CODTIPOPER"))) {
						ehTopTroca = true;
					}
				}
			}
			
			return ehTopTroca;
			
		}
		
		public List<BigDecimal> getTopsUsaTroca() throws Exception {
			List<BigDecimal> tops = new ArrayList<BigDecimal>();
			
			// Parses the parameter as a comma-separated list of TOP codes. Tokens that are not
			// numeric are skipped, so "10,abc,20" yields 10 and 20.
			Scanner scan = new Scanner(paramTopsUsaTroca.trim());
			scan.useDelimiter(",");
			
			while (scan.hasNext()) {
				try {
					tops.add(scan.nextBigDecimal());
				} catch (InputMismatchException e) {
					/* Ignora o valor que não é numérico e segue para o próximo */
					scan.next();
				}
			}
			
			// Checks each code against its latest TOP version (highest DHALTER) and drops codes
			// whose TIPMOV is not P, V or E. Codes with no TipoOperacao row stay in the list.
			if (!tops.isEmpty()) {
				
				StringBuffer where = new StringBuffer();
				where.append(" this.CODTIPOPER inCollection[0]");
				where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER)");

				FinderWrapper find = new FinderWrapper("TipoOperacao", null/* fields*/, where.toString(), new Object[]{tops});
				
				Collection<DynamicVO> topsVO = dwfFacade.findByDynamicFinderAsVO(find);
				
				for (DynamicVO vo : topsVO) {
					String tipMov = StringUtils.getNullAsEmpty(vo.asString("TIPMOV"));
					if ("P-V-E".indexOf(tipMov) == -1) {
						tops.remove(vo.asBigDecimal("CODTIPOPER"));  
					}
					
				}	
				
				return tops;
			}
			
			return tops;
		}

	 	
	}	/* ValidacaoLigacaoHelper */

	/**
	 * Indica se o Valor Líquido do item deve ser usado na NFe/NFCe.
	 * @param codModDoc Código do Modelo de documento.
	 * @param vlrLiqItemNfeEmp VLRLIQITEMNFE da empresa.
	 * @param vlrLiqItemNfceEmp VLRLIQITEMNFCE da empresa.
	 * @param vlrLiqItemNfeCab VLRLIQITEMNFE do cabeçalho.
	 * @return true caso deva ser usado o Valor Líquido, false caso contrário.
	 */
	public static boolean temValorLiquidoItemNfe(int codModDoc, String vlrLiqItemNfeEmp, String vlrLiqItemNfceEmp, String vlrLiqItemNfeCab) {
		// The header flag applies to both model 55 (NF-e) and 65 (NFC-e). The company flag used
		// depends on the model, and any other model gives false.
		boolean valorLiquidoItemNfe = codModDoc == 55 && ("S".equals(vlrLiqItemNfeCab) || "S".equals(vlrLiqItemNfeEmp));
		boolean valorLiquidoItemNfce = codModDoc == 65 && ("S".equals(vlrLiqItemNfeCab) || "S".equals(vlrLiqItemNfceEmp));

		return (valorLiquidoItemNfe || valorLiquidoItemNfce) ? true : false;
	}

	/**
	 * Retorna a Versão NFe por Empresa.
	 * @param codModDoc Código do Modelo de documento.
	 * @param versao Parâmetro que indica a versão da NF-e em uso pelo sistema.
	 * @return Código da versão.
	 * @throws Exception Caso a vesão não seja suportada.
	 */
	public static int getVersaoNFeEmpresa(int codModDoc, int versao) throws Exception {
		// Only 401, 502, 503 and 600 are accepted. Model 65 needs at least 502, and 502 on model
		// 55 is reported as 401, so (55, 502) gives 401 while (65, 502) stays 502.
		if (versao != 401 && versao != 502 && versao != 503 && versao != 600) {
			throw new Exception("Versão NFe '" + versao + "' não suportada no Meldaria-W. Versões suportadas 401, 502, 503 e 600.");
		} else if (versao == 401 && codModDoc == 65) {
			throw new Exception("Versão NFe '" + versao + "' não suporta Modelo de Documento 65 (NFCe). Para utilizar esse Modelo de Documento deve ser configurado nas Preferências da Empresa a Versão NFe 502, 503 ou 600.");
		} else if (versao == 502 && codModDoc == 55) {
			versao = 401;
		}
		
		return versao;
	}

	/**
	 * Retorna a Versão da NFe por Empresa.
	 * @param codModDoc Código do Modelo de documento.
	 * @param versao Parâmetro que indica a versão da NF-e em uso pelo sistema.
	 * @return Código da versão.
	 * @throws Exception Caso a vesão não seja suportada.
	 */
	public static String getVersaoNFe(int codModDoc, int versao) throws Exception {
		int versaoNFe = getVersaoNFeEmpresa(codModDoc, versao);
		String result = "2.00";

		// Maps the adjusted version to a layout string: 401 gives "2.00", 502 and 503 give "3.10",
		// 600 gives "4.00". For example (55, 502) becomes 401 and so "2.00".
		if (versaoNFe >= 600) {
			result = "4.00";
		} else if (versaoNFe >= 502) {
			result = "3.10";
		}

		return result;
	}

	/**
	 * Retorna a Versão do CTe.
	 * @param codModDoc Código do Modelo de documento.
	 * @return Código da versão.
	 */
	public static String getVersaoCTe(int codModDoc) throws Exception {
		// The same version is returned for every model.
		return "2.00";
	}

	/**
	 * Retorna o Tipo de Documento a partir do código do Modelo de Documento.
	 * @param codModDoc Código do Modelo de documento.
	 * @return Tipo de Documento.
	 * @throws Exception Caso o Modelo de Documento não seja suportada.
	 */
	public static String getTipoDocumento(int codModDoc) throws Exception {
		if (codModDoc == 65) {
			return "nfce";
		} else if (codModDoc == 55) {
			return "nfe";
		} else if (codModDoc == 57) {
			return "cte";
		} else {
			throw new Exception("Tipo de Documento '" + codModDoc + "' não suportado.");
		}
	}

	public static BigDecimal getSaldoProduto(Map<String, Object> config, JdbcWrapper jdbc) throws Exception {
		// A null or empty VALEST skips the query, and the method returns zero.
		String valest = StringUtils.getEmptyAsNull((String) config.get("VALEST"));
		
		if (valest != null) {
			NativeSql nativeSql = null;
			ResultSet rs = null;

			try {
				String controle = (String) config.get("CONTROLE");
				
				// A missing CONTROLE is bound as an empty string when control filtering is on.
				controle = (controle == null) ? "" : controle;  /* Controle padrão */
				
				Boolean validaEstLocal = (Boolean) config.get("VALIDAESTLOCAL");
				Boolean validaEstControle = (Boolean) config.get("VALIDAESTCONTROLE");
				
				//Query
				StringBuffer sql = new StringBuffer();
				Collection<Object> params = new ArrayList<Object>();
				
				// Each branch must add its parameters in the same order as its placeholders. The
				// optional CONTROLE and CODLOCAL values are appended last, matching where their
				// conditions sit in the SQL.
				if ("A|E".indexOf(valest) > -1) { /* Estoque da empresa */
					sql.append(" SELECT");
					sql.append("    SUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE");
					sql.append(" \tEST.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD  = ? ");
					if (validaEstControle) {
						sql.append(" AND EST.CONTROLE = ?");
					}
					
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle) {
						params.add(controle);
					}
					
				} else if ("S".equals(valest)) { /* Estoque das empresas com o mesmo EMPSOMA */
					sql.append(" SELECT");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append("\tTGFEST EST,");
					sql.append("\tTGFEMP EMP,");
					sql.append("\tTGFEMP EMP2");
					sql.append(" WHERE");
					sql.append("\tEMP.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD = ? AND");
					if (validaEstControle) {
						// Every condition line here ends in AND except the last join, so the
						// optional CONTROLE filter has to stay before the EMPSOMA join lines.
						sql.append("\tEST.CONTROLE = ? AND");
					}
					// Adds up stock of every company that shares EMPSOMA with the given company,
					// including that company itself.
					sql.append("\tEMP.EMPSOMA = EMP2.EMPSOMA AND");
					sql.append("\tEST.CODEMP = EMP2.CODEMP");
					
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle) {
						params.add(controle);
					}
					
				} else if ("L".equals(valest)) { /* Estoque da empresa, opcionalmente por local */
					sql.append(" SELECT");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE");
					sql.append(" \tEST.CODEMP = ? AND");
					sql.append(" \tEST.CODPROD = ?  ");
					if (validaEstControle) {
						sql.append(" \tAND EST.CONTROLE = ?");
					}
					if (validaEstLocal) {
						sql.append(" \tAND EST.CODLOCAL = ?");	
					}
					
					params.add(config.get("CODEMP"));
					params.add(config.get("CODPROD"));
					if (validaEstControle) {
						params.add(controle);
					}
					if (validaEstLocal) {
						params.add(config.get("CODLOCAL"));
					}
					
				} else { /* Estoque de todas as empresas */
					sql.append(" SELECT ");
					sql.append(" \tSUM(EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
					sql.append(" FROM ");
					sql.append(" \tTGFEST EST");
					sql.append(" WHERE ");
					sql.append(" \tEST.CODPROD = ? ");

					if (validaEstControle) {
						sql.append(" AND EST.CONTROLE = ?");
					}
					
					params.add(config.get("CODPROD"));
					if (validaEstControle) {
						params.add(controle);
					}
					
				}

				nativeSql = new NativeSql(jdbc);
				nativeSql.cleanParameters();
				nativeSql.addParameter(params);
				
				rs = nativeSql.executeQuery(sql.toString());
				// SUM over no matching rows gives null, and that case falls through to the zero
				// result.
				if (rs.next()) {
					BigDecimal saldo = rs.getBigDecimal(1);
					if (saldo != null) {
						return saldo;
					}
				}
			} finally {
				// Runs whether or not the query succeeds or the method returns early with a
				// balance.
				NativeSql.releaseResources(nativeSql);
				if (rs != null) {
					rs.close();
				}
			}
		}
		
		return BigDecimal.ZERO;
	}

	public static String getSqlNfeCompleto() throws Exception {
		String ambiente;
		
		// With this parameter on, homologation notes (TPAMBNFE 2) are accepted as well as
		// production ones.
		if (MGECoreParameter.getParameterAsBoolean("liv.certificacao.paf")) {
			ambiente = getSqlNfeAmbienteProducaoHomologacao();
		} else {
			ambiente = getSqlNfeAmbienteProducao();
		}
		
		// Returns a fragment that starts with AND, to be appended to an existing WHERE that has
		// aliases CAB, GEMP and TPO. Notes that are not NF-e output always pass. NF-e output
		// passes only in an accepted environment and when approved, or not denied and emitted in
		// contingency or DPEC.
		return String.format(
			"AND (" +
				"NOT %s " + 																		/* EHNFESAIDA */
				"OR (" +			
					"%s " +																			/* AMBIENTE PROD */
					"AND (%s OR (NOT %s AND (%s OR %s)))" +										/* APROVADA / OUTROS CASOS */
					")" + 																			/* CLOSE AMBIENTE */
			")",
			getSqlEhNFESaida(),
			ambiente,
			getSqlNfeAprovada(),
			getSqlNfeDenegada(),
			getSqlNfeDanfeSegurancaContingFSDAContingNFCE(),
			getSqlNfeEnviadaDPEC()
		);
	}

	/* ~~~~~~~~ NFE ~~~~~~~~ */
	public static String getSqlNfeAmbienteProducaoHomologacao() throws Exception {
		return String.format("(%s OR %s)", getSqlNfeAmbienteProducao(), getSql_Nfe_AmbienteHomologacao());	
	}

	public static String getSqlNfeAmbienteProducao() throws Exception {
		// A null TPAMBNFE is treated as production.
		return "(CAB.TPAMBNFE IS NULL OR CAB.TPAMBNFE = 1)";
	}

	public static String getSql_Nfe_AmbienteHomologacao() throws Exception {
		return "(CAB.TPAMBNFE IS NOT NULL AND CAB.TPAMBNFE = 2)";
	}

	/**
	 * Verifica se a nota é um documento de saída da Nota Fiscal Eletrônica.
	 */
	public static String getSqlEhNFESaida() throws Exception {
		return 
		(
			/* Empresa é emissora de NFE */	
			"(GEMP.NFE IS NOT NULL AND GEMP.NFE IN ('1','2') AND ( " + 
			"(TPO.NFE IS NOT NULL AND TPO.NFE IN ('N','C','A','D'))" + 
			" OR " + 
			/* Cabecalho = Denegada */
			"(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'D')" +
			" ) )"
		);
	}

	/**
	 * Verifica se a nota está aprovada.
	 */
	public static String getSqlNfeAprovada() throws Exception {
		return "(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'A')";
	}

	/**
	 * Verifica se a nota está denegada.
	 */
	public static String getSqlNfeDenegada() throws Exception {
		return "(CAB.STATUSNFE IS NOT NULL AND CAB.STATUSNFE = 'D')";
	}

	/**
	 * Verifica é uma nota NFCE, danfe de segurança ou contingência FSDA.
	 */
	public static String getSqlNfeDanfeSegurancaContingFSDAContingNFCE() throws Exception {
		return "(CAB.TPEMISNFE IS NOT NULL AND CAB.TPEMISNFE IN (2,5,9))";
	}

	/**
	 * Verifica se a nota foi enviada para ser autorizada no DPEC.
	 */
	public static String getSqlNfeEnviadaDPEC() throws Exception {
		return "(CAB.TPEMISNFE IS NOT NULL AND CAB.TPEMISNFE = 4 AND CAB.STATUSNFE = 'S')";
	}

	/* ~~~~~~~~~~~~~~~~~~~~~~ CTE ~~~~~~~~~~~~~~~~~~~~~~~~~ */
	private static String getSqlEhCteSaida() {
		// nullValue defaults make missing values fall outside every tested set, so nulls never
		// match.
		return
		(
			"(/* EH CTE */ nullValue(GEMP.TPAMBCTE,'0') IN ('1','2') AND " +
			"( " +
				"(nullValue(TPO.CTE,'M') = 'N') OR " +
				"      (nullValue(CAB.STATUSCTE,' ') = 'D') " +
			") )"
		);
	}

	/**
	 * Verifica se o CT-e foi emitido através de integração externa.
	 */
	private static String getSqlEhCteIntegracao() {
		return "(TPO.CODMODDOC = 57 AND CAB.NUMPROTOC IS NOT NULL AND CAB.CHAVENFE IS NOT NULL)";
	}

	/**
	 * Verifica se o ambiente do CT-e é produção.
	 */
	private static String getSqlCteAmbienteProducao() {
		return "(nullValue(CAB.TPAMBCTE,'0') = '1')";
	}

	/**
	 * Verifica se o CT-e está pendente.
	 */
	private static String getSqlCtePendente() {
		return "(nullValue(CAB.STATUSCTE,' ') IN ('I','E'))";
	}

	/**
	 * Verifica se o CT-e foi autorizado.
	 */
	private static String getSqlCteAprovada() {
		return "(nullValue(CAB.STATUSCTE,' ') = 'A')";
	}

	/**
	 * Verifica se o CT-e foi denegado.
	 */
	private static String getSqlCteDenegada() {
		return "(nullValue(CAB.STATUSCTE,' ') = 'D')";
	}

	/**
	 * Verifica se o CT-e foi emitido em contingência FSDA (Formulário de segurança para impressão de DACTE).
	 */
	private static String getSqlCteContingFSDA() {
		return "(nullValue(CAB.TPEMISCTE,0) = 5)";
	}

	/**
	 * Verifica se o CT-e foi emitido através de EPEC.
	 */
	private static String getSqlCteEnviadaEPEC() {
		return "(nullValue(CAB.TPEMISCTE,0) = 4 AND nullValue(CAB.STATUSCTE,' ') = 'S')";
	}

	/**
	 * A CT-e from external integration passes even when it fails the environment and status
	 * checks. Same aliases and leading AND as the NF-e filter.
	 */
	public static String getSqlCteCompleto() {
		return
			String.format(
				"AND (" + 					
					"NOT %s " + 																					/* EHCTESAIDA */
					"OR (" +
						"%s " +																					/* AMBIENTE PROD */
						"AND (%s OR (NOT %s AND (%s OR %s)))" +												/* APROVADA / OUTROS CASOS */
					") " + 																						/* CLOSE AMBIENTE */
					"OR %s" +						 															/* EHINTEGRACAO */
				")",
				getSqlEhCteSaida(),
				getSqlCteAmbienteProducao(),								
				getSqlCteAprovada(),								
				getSqlCteDenegada(),								
				getSqlCteContingFSDA(),
				getSqlCteEnviadaEPEC(),
				getSqlEhCteIntegracao()
			);
	}

	public static boolean ehVersaoNFe3(int codModDoc, int versao) throws Exception {
		// Uses the adjusted version, so (55, 502) returns false because it is first reduced to
		// 401, while (65, 502) returns true.
		if (getVersaoNFeEmpresa(codModDoc, versao) >= 502) {
			return true;
		}
		return false;
	}

	public static boolean ehTipoImpKitPersonalizado(String tipo) {
		// A null or empty type counts as personalized, the same as "P".
		if (StringUtils.getEmptyAsNull(tipo) == null || "P".equals(tipo)) {
			return true;
		}
		return false;
	}

	/**
	 * The alias fills every %s. The kit filter hides items with USOPROD 'D', and the component
	 * filter hides items that are the origin of a TGFVAR link within the same note.
	 */
	public static String getFiltroTipoImpressaoKit(DynamicVO cabVO, DynamicVO tipoOperacaoVO, String alias) throws Exception {
		StringBuffer queryKit = new StringBuffer();
		
		queryKit.append("  AND %s.USOPROD <> 'D' ");
		
		StringBuffer queryComponentes = new StringBuffer();
		
		queryComponentes.append(" AND NOT EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = %s.NUNOTA ");
		queryComponentes.append(" AND VAR.NUNOTAORIG = %s.NUNOTA ");
		queryComponentes.append(" AND VAR.SEQUENCIAORIG = %s.SEQUENCIA) ");
		
		String queKit = String.format(queryKit.toString(), alias);
		String queComponentes = String.format(queryComponentes.toString(), alias, alias, alias);
		
		
		String tipoImpKit = tipoOperacaoVO != null ? tipoOperacaoVO.asString("TIPOIMPKIT") : null;
		String serie = cabVO != null ? cabVO.asString("SERIENOTA") : null;
		
		String queTipoImp = "";
		
		int paramImpItensNFE = MGECoreParameter.getParameterAsInt("imprimir.itens.nota.nfe");
		if (ehTipoImpKitPersonalizado(tipoImpKit)) {
			// Parameter values other than 0 or 1 apply no filter.
			if (paramImpItensNFE == 0) {
				queTipoImp = queKit;
			} else if (paramImpItensNFE == 1) {
				queTipoImp = queComponentes;
			}
		} else {
			// Series "CF" cannot print both kit and components. Other unknown types give an empty
			// filter.
			if ("CF".equals(serie) && "T".equals(tipoImpKit)) {
				throw new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.");
			} else if("K".equals(tipoImpKit)) {
				queTipoImp = queKit;
			} else if("C".equals(tipoImpKit)) {
				queTipoImp = queComponentes;
			}
		}
		
		return queTipoImp;
	}

	public static boolean getIpiIncideICMS(BigDecimal codEmp, DynamicVO topVO, DynamicVO parcVO) throws Exception {
		boolean result = getIpiIncideICMS(topVO, parcVO);

		// The company flag is read only when TOP/partner already said yes, so both must be "S" for
		// a true result.
		if (result) {
			DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp});
			result = "S".equals(empVO.asString("IPIINCICMS"));
		}
		
		return result;
	}

	public static boolean getIpiIncideICMS(DynamicVO topVO, DynamicVO parcVO) throws Exception {
		boolean result;
		
		// The TOP's IPIINCICMS decides unless it is null or "A", in which case the partner's flag
		// decides. With no TOP the result is always false.
		if (topVO == null || (!"A".equals(topVO.getProperty("IPIINCICMS")) && topVO.getProperty("IPIINCICMS") != null)) {
			result = topVO != null && "S".equals(topVO.getProperty("IPIINCICMS")); 
		} else {
			result = (parcVO != null && "S".equals(parcVO.getProperty("IPIINCICMS"))); 
		}
		
		return result;
	}

	private static String getSoEstoque(){
		String soEstoque = "N";
		try {
			// Falls back to "N" when there is no session, no property, or the read throws.
			Object txProperty = JapeSession.getCurrentSession().getTxProperty("SOESTOQUE");
			soEstoque = (txProperty == null) ? "N" : (String)txProperty;
		} catch (Exception e) {
			// mantém o valor padrão
		}
		return soEstoque;	
	}

	public static void validaAlteracaoCorte(DynamicVO vo, DynamicVO produtoVO) throws Exception {
		boolean valAgrupMinCorte = (boolean) MGECoreParameter.getParameter("com.valida.agrupamento.minimo.corte");
		if (valAgrupMinCorte) {
			// A zero conferred quantity means nothing is being cut, so neither check runs.
			if (vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() == 0d) {
				return;
			} else {
				BigDecimal qtdPendente = vo.asBigDecimalOrZero("QTDNEG").subtract(vo.asBigDecimalOrZero("QTDENTREGUE"));
				if (vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() > qtdPendente.doubleValue()) {
					throw new IllegalArgumentException(
							new StringBuilder("Quantidade para o corte ")
									.append(String.valueOf(vo.asBigDecimalOrZero("QTDCONFERIDA")).replaceAll("\\.", ","))
									.append(" n\u00e3o pode ser maior que a quantidade ")
									.append(String.valueOf(qtdPendente).replaceAll("\\.", ",")).append(" pendente.")
									.toString());
				}

				double agrupMin = produtoVO.asDouble("AGRUPMIN");
				// The grouping rule applies to what stays pending after the cut, not to the cut
				// itself. With QTDNEG 10, QTDENTREGUE 2, QTDCONFERIDA 2 and AGRUPMIN 3, pending is
				// 8 and then 6, which is valid.
				qtdPendente = qtdPendente.subtract(vo.asBigDecimalOrZero("QTDCONFERIDA"));
				if (!agrupamentoMinimoValido(agrupMin, qtdPendente.doubleValue())) {
					StringBuffer msg = new StringBuffer(
							"Ap\u00f3s o corte a quantidade deve respeitar o agrupamento m\u00ednimo de ").append(agrupMin)
									.append(".");
					throw new IllegalArgumentException(msg.toString());
				}

			}
		}
	}

	public static void validaAgrupamentoMinimoNoCorte(DynamicVO proVO, double qtdCorte) throws Exception {
		boolean valAgrupMinCorte = (boolean) MGECoreParameter.getParameter("com.valida.agrupamento.minimo.corte");
		if (valAgrupMinCorte) {
			if (!agrupamentoMinimoValido(proVO.asDouble("AGRUPMIN"), qtdCorte)) {
				StringBuffer msg = new StringBuffer(
						"Corte não está de acordo com o agrupamento mínimo do produto.");
				throw new Exception(msg.toString());
			}
		}

	}

	public static boolean agrupamentoMinimoValido(double agrupMin, double qtd) throws Exception {
		// A zero grouping means the product has no minimum grouping. Returning here also avoids
		// dividing by zero.
		if (agrupMin == 0D) {
			return true;
		}
		// Rounds qtd to the nearest whole multiple of agrupMin and accepts only when the gap
		// rounds to zero at 3 decimals, which absorbs floating-point noise. With agrupMin 6, qtd
		// 12 gives 2 × 6 = 12 and is valid, while qtd 13 gives round(2.17) = 2, so 12, a gap of 1,
		// and is invalid.
		double minimo = Math.round((qtd / agrupMin)) * agrupMin;
		if (BigDecimalUtil.getRoundedDouble((qtd - minimo), 3) == 0D) {
			return true;
		}
		return false;
	}

	public static boolean aceitaVlrUnitZero(DynamicVO cabVO) throws Exception {
		boolean ehNotaComplemento = "S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
		boolean ehNotaAjuste = "A".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
		boolean ehCteComplemento = "C".equals(cabVO.asString("TipoOperacao.TIPOCTE"));

		// Complement, adjustment and CT-e complement documents accept a zero unit value whatever
		// the parameters say.
		if (ehNotaComplemento || ehNotaAjuste || ehCteComplemento) {
			return true;
		} else {
			// Otherwise the global parameter must be on, and then the per-document parameter
			// decides. Documents that are not NF-e, NFS-e or CT-e are accepted.
			if (MGECoreParameter.getParameterAsBoolean("com.aceita.vlrunit.zero.venda")) {
				if (ehNFE(cabVO)) {
					return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfe");
				} else if (ehNFSE(cabVO)) {
					return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.nfse");
				} else if (ehCTE(cabVO)) {
					return MGECoreParameter.getParameterAsBoolean("permite.valor.unitario.zero.cte");
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
	}

	public static boolean isNotaAcompanhamentoCF(BigDecimal nuNota) throws Exception {

		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNotaVar = null;

			NativeSql queVar = new NativeSql(jdbc);
			queVar.appendSql(" SELECT VAR.NUNOTAORIG ");
			queVar.appendSql(" FROM TGFVAR VAR ");
			queVar.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
			queVar.setReuseStatements(true);
			queVar.setNamedParameter("NUNOTA", nuNota);

			ResultSet rset = null;

			try {
				rset = queVar.executeQuery();

				if (rset.next()) {
					nuNotaVar = rset.getBigDecimal("NUNOTAORIG");
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

			// The note only counts when it has an origin in TGFVAR. The second query then looks
			// for another sale derived from that origin, using the company's fiscal-printer
			// operation type. The VAR.NUNOTAORIG <> VAR.NUNOTA condition excludes the origin's own
			// row.
			if (nuNotaVar != null) {

				NativeSql queVarOrig = new NativeSql(jdbc);

				queVarOrig.appendSql(" SELECT DISTINCT CAB.NUNOTA, CAB.NUMNOTA, CAB.DTNEG ");
				queVarOrig.appendSql(" FROM TGFVAR VAR, TGFCAB CAB ");
				queVarOrig.appendSql(" WHERE VAR.NUNOTAORIG = :NUNOTA ");
				queVarOrig.appendSql(" AND VAR.NUNOTAORIG <> VAR.NUNOTA ");
				queVarOrig.appendSql(" AND VAR.NUNOTA = CAB.NUNOTA ");
				queVarOrig.appendSql(" AND CAB.CODTIPOPER = :CODTIPOPER ");
				queVarOrig.appendSql(" AND CAB.TIPMOV IN ('V') ");

				queVarOrig.setReuseStatements(true);

				DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaVar);
				queVarOrig.setNamedParameter("NUNOTA", nuNotaVar);

				BigDecimal codTopImpFiscal = null;
				try {
					codTopImpFiscal = getTopImpFiscal(notaVO.asBigDecimal("CODEMP")).asBigDecimal("CODTIPOPER");
				} catch (Exception e) {
					codTopImpFiscal = BigDecimal.ZERO;
				}

				queVarOrig.setNamedParameter("CODTIPOPER", codTopImpFiscal);
				ResultSet rsetQueVarOrig = null;

				try {
					rsetQueVarOrig = queVarOrig.executeQuery();

					if (rsetQueVarOrig.next()) {
						return true;
					}
				} finally {
					JdbcUtils.closeResultSet(rsetQueVarOrig);
				}
			}
		} finally {
			// The session is closed here on every path, including the early return true.
			JdbcWrapper.closeSession(jdbc);
		}

		return false;
	}

	public static Collection<BigDecimal> getAnexosBoletos(EntityFacade dwfFacade, BigDecimal nuNota) throws Exception {
		Collection<BigDecimal> listaAnexos = new ArrayList<BigDecimal>();

		// The folder is created up front so the repository path exists even before any slip has
		// been generated.
		File dirBoletos = new File(SWRepositoryUtils.getBaseFolder(), "Sistema/" + "boletos");
		if (!dirBoletos.exists()) {
			dirBoletos.mkdirs();
		}

		DynamicVO anexoBoletoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AnexoMensagem");

		try {
			// For nuNota 123 the file name is "boleto_123.pdf". The result holds at most one
			// attachment id.
			String fileNameBoleto = new StringBuilder("boleto_").append(nuNota.toString()).append(".pdf").toString();
			File boletoPDF = SWRepositoryUtils.getFile("Sistema/boletos/" + fileNameBoleto);

			byte[] bytePDF = FileUtils.readFileToByteArray(boletoPDF);

			anexoBoletoVO.setProperty("TIPO", "application/pdf");
			anexoBoletoVO.setProperty("NOMEARQUIVO", boletoPDF.getName());
			anexoBoletoVO.setProperty("ANEXO", bytePDF);

			PersistentLocalEntity anexoEntity = dwfFacade.createEntity("AnexoMensagem",
					(EntityVO) anexoBoletoVO);

			anexoBoletoVO = (DynamicVO) anexoEntity.getValueObject();

			listaAnexos.add(anexoBoletoVO.asBigDecimal("NUANEXO"));
		} catch (FileNotFoundException e) {
			// Sem boleto gerado para a nota: nenhum anexo
		}

		return listaAnexos;
	}

	public static boolean validarNotaCFSATConfirmada(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// A blank access key counts as not confirmed.
		if (ehCFSAT(topVO) && StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE")) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the batch financial-provision parameter is on.
	 */
	public static void ligaProvisaoFinBatch(JdbcWrapper jdbc) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("com.habilita.batch.provisao.financeira")) {

			// The session opened here is left open. Closing it is up to the caller that owns jdbc.
			jdbc.openSession();

			ProcedureCaller procCaller = new ProcedureCaller("STP_LIGA_PROV_FIN_BATCH");

			try {
				procCaller.execute(jdbc.getConnection());
			} catch (Exception e) {
				e.printStackTrace();
				Exception ex = new Exception(
						new StringBuilder("Erro ao executar a Procedure STP_LIGA_PROV_FIN_BATCH ").append(e.getMessage())
								.toString());

				ex.initCause(e.getCause());

				throw ex;
			}
		}
	}

	/**
	 * Does nothing unless the batch financial-provision parameter is on. The session it opens on
	 * jdbc is left to the caller.
	 */
	public static void processaProvisaoFinBatch(JdbcWrapper jdbc) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("com.habilita.batch.provisao.financeira")) {

			jdbc.openSession();

			ProcedureCaller procCaller = new ProcedureCaller("STP_PROC_PROV_FIN_BATCH");

			try {
				procCaller.execute(jdbc.getConnection());
			} catch (Exception e) {
				e.printStackTrace();
				Exception ex = new Exception(
						new StringBuilder("Erro ao executar a Procedure STP_PROC_PROV_FIN_BATCH ").append(e.getMessage())
								.toString());

				ex.initCause(e.getCause());

				throw ex;
			}
		}
	}

	private interface IndicadorPagamento {
		String A_VISTA = "0";
		String A_PRAZO = "1";
		String OUTROS = "2";
		String SEM_PAGAMENTO = "9";
	}

	private interface SubTipoNegociacao {
		String A_PRAZO = "2";
		String A_VISTA = "1";
	}

	private interface ImpressaoNotaLivroFiscal {
		int KIT = 0;
		int COMPONENTE = 1;
		int KIT_E_COMPONENTE = 2;
	}

	public static void validarReducaoFOB(DynamicVO cabVO) throws Exception {
		boolean paramUsaPercDescFOBVenda = MGECoreParameter
				.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
		boolean ehVenda = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
		BigDecimal percDescFOB = cabVO.asBigDecimalOrZero("PERCDESCFOB");

		if (paramUsaPercDescFOBVenda && ehVenda && percDescFOB.doubleValue() > 0) {
			BigDecimal maxPercDescFOB = BigDecimal.ZERO;

			// The region limit comes from the destination partner when one is set, otherwise from
			// the note's partner.
			if (cabVO.asBigDecimalOrZero("CODPARCDEST").compareTo(BigDecimal.ZERO) != 0) {
				maxPercDescFOB = BigDecimalUtil.getValueOrZero(getDescontoFOBRegiao(cabVO.asBigDecimal("CODPARCDEST")));
			} else {
				maxPercDescFOB = BigDecimalUtil.getValueOrZero(getDescontoFOBRegiao(cabVO.asBigDecimal("CODPARC")));
			}

			// A missing limit counts as zero, so any positive FOB discount is then rejected.
			if (percDescFOB.compareTo(maxPercDescFOB) > 0) {
				throw new Exception("O limite para desconto FOB foi excedido.");
			}
		}
	}

	public static class InfoProdutoEmpresaParam {
		private int tipo;
		private int codEmp;
		private BigDecimal codProd;
		private DynamicVO produtoVO;
		private boolean usarImpostosPorEmpresa;

		public int getTipo() {
			return tipo;
		}

		public void setTipo(int tipo) {
			this.tipo = tipo;
		}

		public int getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(int codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public DynamicVO getProdutoVO() {
			return produtoVO;
		}

		public void setProdutoVO(DynamicVO produtoVO) {
			this.produtoVO = produtoVO;
		}

		public boolean isUsarImpostosPorEmpresa() {
			return usarImpostosPorEmpresa;
		}

		public void setUsarImpostosPorEmpresa(boolean usarImpostosPorEmpresa) {
			this.usarImpostosPorEmpresa = usarImpostosPorEmpresa;
		}
	}

	public static String getVersaoMDFe(int versao) throws Exception {
		// 300 and above give "3.00", and 299 gives "1.00".
		return versao >= 300 ? "3.00" : "1.00";
	}

	public static String getVersaoMDe(int versao) throws Exception {
		// 102 and above give "2.00", and 101 gives "1.01".
		return versao > 101 ? "2.00" : "1.01";
	}

	public static boolean isRastreamento(DynamicVO prodVO, BigDecimal codEmp) throws Exception {
		boolean result = false;
		DynamicVO impEmpProdVO = null;
		try {
			impEmpProdVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"EmpresaProdutoImpostos", new Object[] { codEmp, prodVO.asBigDecimal("CODPROD") });
		} catch (FinderException e) {
			// Sem configuração por empresa: usa a do produto
		}

		// The company-level setting wins only when its TEMRASTROLOTE is filled in. Otherwise the
		// product's flag is used.
		if (impEmpProdVO != null && impEmpProdVO.asString("TEMRASTROLOTE") != null) {
			result = impEmpProdVO.asBoolean("TEMRASTROLOTE");
		} else {
			result = prodVO.asBoolean("TEMRASTROLOTE");
		}

		return result;
	}

	public static String getIndicadorPagamento(int atualFin, int codTipVenda, int indiceVersaoAtual,
			int indiceVersaoOutros, String subTipoVenda) {
		String indPag = IndicadorPagamento.OUTROS;

		// The sub-type only matters when both atualFin and codTipVenda are nonzero. An unknown
		// sub-type stays OUTROS.
		if ((atualFin != 0) && (codTipVenda != 0)) {
			if (SubTipoNegociacao.A_VISTA.equals(subTipoVenda)) {
				indPag = IndicadorPagamento.A_VISTA;
			} else if (SubTipoNegociacao.A_PRAZO.equals(subTipoVenda)) {
				indPag = IndicadorPagamento.A_PRAZO;
			}
		}

		// OUTROS becomes SEM_PAGAMENTO only when both version indexes are positive and the current
		// one is below indiceVersaoOutros.
		if (IndicadorPagamento.OUTROS.equals(indPag) && indiceVersaoAtual > 0 && indiceVersaoOutros > 0 && indiceVersaoAtual < indiceVersaoOutros) {
			indPag = IndicadorPagamento.SEM_PAGAMENTO;
		}

		return indPag;
	}

	public static String getTipoCancelamentoNFSe(DynamicVO cabVO) {
		String tipoCancelamentoNFSe = null;
		if (ehNFSE(cabVO)) {
			tipoCancelamentoNFSe = cabVO.asString("Empresa.Cidade.TIPCANCNFSE");
		}
		return tipoCancelamentoNFSe;
	}

	public static boolean ehCancelamentoNFSeManual(DynamicVO cabVO) {
		boolean cancelamentoNFSeManual = false;

		String tipoCancelamentoNFSe = getTipoCancelamentoNFSe(cabVO);

		BigDecimal vlrLimiteCancelamento = cabVO.asBigDecimalOrZero("Empresa.Cidade.VLRLIMCANCNFSE");
		BigDecimal vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA");

		// Type "2" is manual only when a nonzero limit exists and the note value exceeds it. Types
		// "3" and "4" are always manual. Non-NFS-e notes have a null type and return false.
		if ((("2".equals(tipoCancelamentoNFSe))
				&& (vlrLimiteCancelamento.compareTo(BigDecimal.ZERO) != 0
						&& vlrNota.compareTo(vlrLimiteCancelamento) > 0))
				|| ("3".equals(tipoCancelamentoNFSe)) || ("4".equals(tipoCancelamentoNFSe))) {
			cancelamentoNFSeManual = true;
		}

		return cancelamentoNFSeManual;
	}

	public static boolean isFreteCIF(String tipoFrete) throws Exception {
		// A null freight type is neither CIF nor FOB.
		if (("C".equals(tipoFrete)) || ("R".equals(tipoFrete))) {
			return true;
		}
		return false;
	}

	public static boolean isFreteFOB(String tipoFrete) throws Exception {
		if (("F".equals(tipoFrete)) || ("D".equals(tipoFrete))) {
			return true;
		}
		return false;
	}
}
