package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class GerenteOnLineHelper {
	
	/**
	 * Subtype codes of a negotiation type. Each constant carries the string code that the sales
	 * and purchase queries return in column 1, and atualizaValorSubTipoResultado compares that
	 * code to pick the Resultado field to increase.
	 */
	public enum SubTipoNegociacao {
		A_VISTA 			 ("1"),
		A_PRAZO 			 ("2"),
		PARCELADO			 ("3"),
		CHEQUE_PRE_DATADO 	 ("4"),
		CREDIARIO 			 ("5"),						 
		FINANCEIRA			 ("6"),
		CARTAO_CREDITO 		 ("7"),
		CARTAO_DEBITO		 ("8"),
		VOUCHER				 ("9");
		
		private final String valor;
		
		
		SubTipoNegociacao( String valor ) {
			this.valor=valor;
		}
		
		public String valor() {
			return this.valor;
		}
		
	}
	
	/**
	 * Selects which TGFCAB date column bounds a query. TIPO_DATA_QUERY turns each constant into
	 * the column name that is compared with :DataTelaI and :DataTelaF, or with :DTINI and :DTFIN.
	 */
	public enum TipoData {
		NEGOCIACAO,
		MOVIMENTO,
		FATURAMENTO,
		VALIDADE,
		ENTRADA_SAIDA
	}
	
	/**
	 * Per-subtype totals for sales or purchases. The subtype fields and totalMes grow through
	 * atualizaValorSubTipoResultado. totalDia, totalDevDia and totalDevMes are filled only by
	 * getVendas and getCompras, so the *Periodo variants leave them at zero and put their period
	 * sum in totalMes.
	 */
	public class Resultado {
		public double vista = 0;
		public double prazo = 0;
		public double parcelado = 0;
		public double chequePreDatado = 0;
		public double crediario = 0;
		public double financeira = 0;
		public double cartao = 0;
		public double cartaoDebito = 0;
		public double voucher = 0;
		public double totalDia = 0;
		public double totalDevDia = 0;
		public double totalMes = 0;
		public double totalDevMes = 0;
	}
	
	/**
	 * Totals filled by calcularRecDesp, each rounded to 2 places. A query that returns no row
	 * leaves its field at 0.
	 */
	public class ResultadoRecDesp {
		public double dia = 0;
		public double acumuladoMes = 0;
		public double vencDia = 0;
		public double acumuladoVencMes = 0;
		public double totalDia = 0;
		public double totalTitulosPerdidos = 0;
		public double totalGeral = 0;
	}
	
	/**
	 * Amounts per term bucket. getPrazos fills vlrAvista through vlr90dias by the days between
	 * negotiation and due date, and puts the -1 and 91 buckets in vlrRestante.
	 * getPontualidadeNoRecebimentoPagamento fills vlrAntecip for early payments and puts the 61
	 * bucket in vlrRestante. Only getPrazos sums vlrTotal.
	 */
	public class ResultadoPrazo {
		public double vlrAntecip = 0;
		public double vlrAvista = 0;
		public double vlr7dias = 0;
		public double vlr15dias = 0;
		public double vlr30dias = 0;
		public double vlr45dias = 0;
		public double vlr60dias = 0;
		public double vlr90dias = 0;
		public double vlrRestante = 0;
		public double vlrTotal = 0;
	}
	
	public static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	/**
	 * Resource whose authorization decides which menu entries buildConfig keeps and whether it
	 * sets the preferences flag.
	 */
	private static final String RESOURCE_ID_GERENTE_ONLINE = "br.com.meldaria.comercial.analise.con.gerente.online";
	
	/**
	 * Same text as the literal table placeholder that adicionarFiltroPersonalizado and the detail
	 * queries search for and replace.
	 */
	public static final String TABLES_PLACEHOLDER = "/* ${tabelas} */";
	
	// == Parâmetros para retorno de informação
	public static final boolean RETORNAR_NOTAS = true;
	/**
	 * Named values for the retornarNotas and financeiro arguments of the static
	 * adicionarFiltroRapidoGOL. retornarNotas picks EXISTS subqueries over direct TGFITE joins,
	 * and financeiro picks TGFFIN over TGFCAB as the table whose columns are filtered.
	 */
	public static final boolean NAO_RETORNAR_NOTAS = false;
	public static final boolean FINANCEIRO = true;
	public static final boolean CONTABIL = false;
	
	/**
	 * Filled once in the static block. Maps each TipoData to the qualified TGFCAB date column used
	 * in WHERE clauses.
	 */
	public static Map<TipoData, String> TIPO_DATA_QUERY;
	
	/**
	 * Signs bound as GOLSINAL and RECDESP: purchases and receivables are 1, sales and payables -1.
	 * Callers compare them with intValue, so any BigDecimal equal to 1 or -1 matches whatever its
	 * scale.
	 */
	public static BigDecimal COMPRA  		= BigDecimal.ONE;
	public static BigDecimal VENDA   		= BigDecimal.ONE.negate();
	public static BigDecimal RECEITA 		= BigDecimal.ONE;
	public static BigDecimal DESPESA 		= BigDecimal.ONE.negate();
	
	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	
	/**
	 * Per-user flags read once by inicializarParametros. When config.isReceitasValorLiquido is on,
	 * each true flag adds its TGFFIN value column to the amount built in loadQueRecDesp.
	 */
	private boolean paramJuros;
	private boolean paramMulta;
	private boolean paramVendor;
	private boolean paramDespCart;
	private boolean paramDesconto;
	private boolean paramISS;
	private boolean paramIRF;
	private boolean paramINSS;
	/**
	 * When set, the title queries read VLRLIQUIDO from the view VGFFIN aliased as TGFFIN, so the
	 * rest of the SQL can keep the TGFFIN prefix.
	 */
	private boolean paramVlrLiquido;
	
	private BigDecimal paramDiasInadimpl;
	
	/**
	 * Date window shared by the query builders. atualizarDatas sets all three from one reference
	 * day, while the *Periodo methods set only day start and day end. montaSql,
	 * filtrarReceitasDespesas and the getters bind these values as named parameters.
	 */
	private Timestamp dtInicioDia;
	private Timestamp dtFimDia;
	private Timestamp dtInicioMes;
	/**
	 * Quick-filter value lists, where null leaves a filter off. A non-null value goes to
	 * SQLUtils.buildINClauseByValues, or to its quoted variant for marcas. cidades, estados and
	 * regioesVenda also pull TGFPAR into the query, and estados also pulls in TSICID.
	 */
	private String CRs;
	private String TOPs;
	private String cidades;
	private String estados;
	private String empresas;
	private String vendedores;
	private String gerentes;
	private String naturezas;
	private String produtos;
	private String grupoProdutos;
	private String parceiros;
	private String projetos;
	private String regioesVenda;
	private String marcas;
	// Indica se será retirados os comentarios da query(QueXXXX.sql)
	private boolean removeSQLCommentsGOL;
	
	/**
	 * Adiciona um join com TGFITE e TGFPRO nas queries de compras e vendas caso seja necessário
	 */
	private boolean fazJoinComTGFITE;
	
	// Informa se no calculo de valores serão considerados títulos provisionados.
	private boolean isConsiderarProvisoes;
	
	/**
	 * Dashboard menu entries keyed by resource ID. The static block fills the map, and
	 * buildItensMenu reads it to keep, describe and link menu items.
	 */
	private static final Map<String, ItemMenuGOL> resourceIdToItemMenuGOL = new HashMap<String, ItemMenuGOL>();

	/**
	 * Telas que devem ficar liberadas no jiva web mesmo sem opcional de BI
	 */
	private static final Set<String> telasJivaWLiberadasSemBI = new HashSet<String>();

	static {
		// Each entry's onclick template carries ${mge.session.id} and ${resourceID}.
		// buildItensMenu replaces them with the HTTP session id and the entry's resource ID. The
		// third argument is the sigla used as the authorization key.
		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.CicloOperacional",
			new ItemMenuGOL(
				"1",
				"br.com.meldaria.mgecom.gol.CicloOperacional",
				"ciclofin",
				"Ciclo Operacional Financeiro",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-35&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.ImpostosNovo",
			new ItemMenuGOL(
				"2",
				"br.com.meldaria.mgecom.gol.ImpostosNovo",
				"imp",
				"Impostos",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-28&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.MargemDeContribuicao",
			new ItemMenuGOL(
				"3",
				"br.com.meldaria.mgecom.gol.MargemDeContribuicao",
				"margcont",
				"Margem de Contribuição",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-27&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.PrazosComprasVendas",
			new ItemMenuGOL(
				"4",
				"br.com.meldaria.mgecom.gol.PrazosComprasVendas",
				"prazocv",
				"Prazos Compras e Vendas",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-31&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.ReceitasDespesas",
			new ItemMenuGOL(
				"6",
				"br.com.meldaria.mgecom.gol.ReceitasDespesas",
				"recdesp",
				"Receitas e Despesas",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-32&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.ReceitasDespesasVencidas",
			new ItemMenuGOL(
				"7",
				"br.com.meldaria.mgecom.gol.ReceitasDespesasVencidas",
				"recdespven",
				"Receitas/Despesas Vencidas e a Vencer",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-33&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.ResultadosGeraisNovo",
			new ItemMenuGOL(
				"8",
				"br.com.meldaria.mgecom.gol.ResultadosGeraisNovo",
				"resger",
				"Resultados Gerais",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-29&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.VendasPorGrupo",
			new ItemMenuGOL(
				"9",
				"br.com.meldaria.mgecom.gol.VendasPorGrupo",
				"vengrup",
				"Vendas por Grupo",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-26&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.VendasPorMarca",
			new ItemMenuGOL(
				"10",
				"br.com.meldaria.mgecom.gol.VendasPorMarca",
				"venmarca",
				"Vendas por Marca",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-36&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.VendasPorParceiros",
			new ItemMenuGOL(
				"11",
				"br.com.meldaria.mgecom.gol.VendasPorParceiros",
				"venparc",
				"Vendas por Parceiros",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-24&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.VendasPorProduto",
			new ItemMenuGOL(
				"12",
				"br.com.meldaria.mgecom.gol.VendasPorProduto",
				"vendprod",
				"Vendas por Produto",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-25&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.VendasPorSubtipo",
			new ItemMenuGOL(
				"13",
				"br.com.meldaria.mgecom.gol.VendasPorSubtipo",
				"vendsub",
				"Vendas por Subtipo",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-22&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.VendasPorVendedor",
			new ItemMenuGOL(
				"14",
				"br.com.meldaria.mgecom.gol.VendasPorVendedor",
				"vendven",
				"Vendas por Vendedor",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-23&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.ComprasVendas",
			new ItemMenuGOL(
				"15",
				"br.com.meldaria.mgecom.gol.ComprasVendas",
				"compvend",
				"Compras e Vendas",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-34&resourceID=${resourceID}"
			)
		);

		resourceIdToItemMenuGOL.put(
			"br.com.meldaria.mgecom.gol.ComprasVendasDevolucoes",
			new ItemMenuGOL(
				"16",
				"br.com.meldaria.mgecom.gol.ComprasVendasDevolucoes",
				"compvendev",
				"Compras/Vendas e suas Devoluções",
				"/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-30&resourceID=${resourceID}"
			)
		);

		// EnumMap keyed by TipoData. get would return null for a missing key, but all five
		// constants are put here.
		TIPO_DATA_QUERY = new EnumMap<TipoData, String>(TipoData.class);
		TIPO_DATA_QUERY.put(TipoData.NEGOCIACAO, 	"TGFCAB.DTNEG");
		TIPO_DATA_QUERY.put(TipoData.MOVIMENTO, 	"TGFCAB.DTMOV");
		TIPO_DATA_QUERY.put(TipoData.FATURAMENTO, 	"TGFCAB.DTFATUR");
		TIPO_DATA_QUERY.put(TipoData.VALIDADE,  	"TGFCAB.DTVAL");
		TIPO_DATA_QUERY.put(TipoData.ENTRADA_SAIDA, "TGFCAB.DTENTSAI");

		// Siglas of menu entries that bloqueiaAcessoJivaW lets through on that profile without the
		// optional.
		telasJivaWLiberadasSemBI.add("venparc");
		telasJivaWLiberadasSemBI.add("resger");
		telasJivaWLiberadasSemBI.add("imp");
		telasJivaWLiberadasSemBI.add("vendsub");
		telasJivaWLiberadasSemBI.add("vendven");
	}
	
	/**
	 * Reads the per-user parameters right away. config must therefore already carry a user ID, and
	 * every parameter read there must exist, or the casts and intValue calls fail.
	 */
	public GerenteOnLineHelper( JdbcWrapper jdbc, GerenteOnLineConfig config ) throws Exception {
		this.jdbc 	= jdbc;
		this.config = config;
		
		inicializarParametros();
	}

	/**
	 * Replaces the config without rereading parameters, so the flags from inicializarParametros
	 * stay those of the constructor's user.
	 */
	public void setConfig( GerenteOnLineConfig config ) {
		this.config = config;
	}

	/**
	 * Sales total per subtype for any day range. dtInicioDia becomes the start of dtIni and
	 * dtFimDia the end of dtFim. Comment removal and the TGFITE join are switched on and stay on
	 * for later calls on this instance.
	 */
	public Resultado getVendasPeriodo( Timestamp dtIni, Timestamp dtFim ) throws Exception {
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));	
		this.dtFimDia    = getDayEnd(dtFim);
		this.removeSQLCommentsGOL = true;
		this.fazJoinComTGFITE     = true;
		
		NativeSql sqlVendas = montaSqlVendas();
		
		Resultado vendas = new Resultado();
		// A product, group or brand filter makes the query join item rows. The header value is
		// then swapped for TGFITE.VLRTOT, so only matching items are summed instead of the note
		// value being counted once per item row.
		if (usaValorTotalPorItem()) {
			String stringToReplace = (config.isSomaOutros()) ? "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS" : "TGFCAB.VLRNOTA"; 
			
			StringUtils.replaceString(stringToReplace , "TGFITE.VLRTOT", sqlVendas.getSqlBuf(), true);
		}
		
		ResultSet rsetVendasDia = sqlVendas.executeQuery();
		// Rows are (subtype code, total), with each total rounded to 2 places and null read as 0.
		// atualizaValorSubTipoResultado adds each total to its subtype and to totalMes, so
		// totalMes ends as the period total.
		while( rsetVendasDia.next() ) {
			String subTipoVenda = rsetVendasDia.getString(1);
			double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasDia.getBigDecimal(2)), 2).doubleValue();
			
			atualizaValorSubTipoResultado(vendas, subTipoVenda, total);
		}
		
		return vendas;
	}
	
	/**
	 * 
	 * @param compraVenda
	 * @param dtIni
	 * @param dtFim
	 * @param subTipo
	 * @return [NUNOTA, DTNEG, VLRNOTA, VLRRETIDO, CODPARC, NOMEPARC/RAZAOSOCIAL, CODEMP, NOMEFANTASIA, CODVEND, APELIDO, CODTIPOPER, DESCROPER]
	 * @throws Exception
	 */
	public Collection<Object[]> getNotasComprasOuVendasPeriodo( BigDecimal compraVenda, Timestamp dtIni, Timestamp dtFim, BigDecimal subTipo ) throws Exception {
		// Lists the notes behind one subtype of sales or purchases in a day range by rewriting the
		// grouped template. inserirComentarios drops the GROUP BY, the SUM select is replaced by
		// note columns, and TGFVEN and TSIEMP are added at the placeholder and joined. TGFPAR
		// comes in through its template sections.
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));	
		this.dtFimDia    = getDayEnd(dtFim);
		this.removeSQLCommentsGOL = true;
		this.fazJoinComTGFITE     = false;
		
		// compraVenda equal to -1 selects sales; any other value selects purchases.
		NativeSql sql = null;
		if( compraVenda.intValue() == VENDA.intValue() ) {
			//  Vendas
			sql = montaSqlNotasVendas();
		} else {
			// Compras
			sql = montaSqlNotasCompras();
		}
		
		// Turns the marked sections, such as the GROUP BY SUBTIPOVENDA that the montaSqlNotas
		// methods add, into comments. Rows then come back per note rather than per subtype.
		inserirComentarios(sql.getSqlBuf());
		
		// When sales subtypes come from title types, the query joins TGFFIN, so a note can appear
		// once per installment. DISTINCT keeps one row per note.
		if (compraVenda.intValue() == VENDA.intValue() && config.isTipoTituloVendas()) {
			StringUtils.replaceString(
					"SUM(TGFFIN.VLRDESDOB) AS TOTAL",
					"DISTINCT TGFCAB.NUNOTA, TGFCAB.DTNEG, TGFCAB.VLRNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER ", 
					sql.getSqlBuf(), 
					true);
		} else {
			// The search text must match what loadQueComprasVendas left. With VLROUTROS summed,
			// the aggregate reads VLRNOTA + VLROUTROS, and the replacement keeps that sum under
			// the column name VLRNOTA.
			String stringToReplace = (config.isSomaOutros()) ? "SUM(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) AS TOTAL" : "SUM(TGFCAB.VLRNOTA) AS TOTAL"; 
			String vlrNota = (config.isSomaOutros()) ? ", TGFCAB.VLRNOTA + TGFCAB.VLROUTROS VLRNOTA" : ", TGFCAB.VLRNOTA";
			StringUtils.replaceString(
					stringToReplace, 
					" TGFCAB.NUNOTA, TGFCAB.DTNEG, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER " + vlrNota, 
					sql.getSqlBuf(), 
					true);
		}
		// The extra tables go where custom-filter tables also go. FROM_TGFPAR and WHERE_TGFPAR are
		// enabled here whatever the quick filters are, because the partner name is always
		// selected.
		StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN, TSIEMP ", sql.getSqlBuf(), true);
		sql.removeSQLComment("FROM_TGFPAR");
		sql.appendSql(" AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
		sql.appendSql(" AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
		sql.removeSQLComment("WHERE_TGFPAR");
		// The :SUBTIPO restriction reads the subtype from the table the query grouped on: TGFTIT
		// when title types drive sales, TGFTPV otherwise.
		if (config.isTipoTituloVendas() && (compraVenda.intValue() == VENDA.intValue())) {
			sql.appendSql(" AND TGFTIT.SUBTIPOVENDA = :SUBTIPO");
		} else {
			sql.appendSql(" AND TGFTPV.SUBTIPOVENDA = :SUBTIPO");
		}
		sql.setNamedParameter("SUBTIPO", subTipo);
		ResultSet rs = sql.executeQuery();
		
		Collection<Object[]> result = new ArrayList<Object[]>();
		// Chooses between NOMEPARC and RAZAOSOCIAL for the partner column. A null parameter always
		// leads to RAZAOSOCIAL.
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		while(rs.next()) {
			if (nomeRazaoParc != null && nomeRazaoParc == BigDecimal.ZERO) {
				// A null name becomes empty, and < and > are replaced by the HTML entities
				// &lsaquo; and &rsaquo;.
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			} else {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			}
			// Row layout: note number, negotiation date, value, retained amount, partner code,
			// chosen partner name, company code and name, seller code and nickname, operation type
			// code and description.
			result.add(new Object[] { rs.getBigDecimal("NUNOTA"), rs.getTimestamp("DTNEG"), rs.getBigDecimal("VLRNOTA"), rs.getBigDecimal("VLRRETIDO") , rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getBigDecimal("CODEMP"), rs.getString("NOMEFANTASIA"), rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"), rs.getBigDecimal("CODTIPOPER"), rs.getString("DESCROPER") });
		}
		
		return result;
	}
	
	/**
	 * Same as the two-argument form with no extra dashboard filters.
	 */
	public Resultado getVendas( Timestamp dtRef ) throws Exception {
		return getVendas(dtRef, null);
	}

	/**
	 * Fills a Resultado for the day of dtRef and for its month so far. The grouped sales query
	 * runs for the day, then again with its markers commented out from month start to day end. The
	 * sales-return query then runs for the day and for the month. A non-null filtersGOL adds joins
	 * and conditions only to the return query.
	 */
	public Resultado getVendas( Timestamp dtRef, FiltersGOL filtersGOL ) throws Exception {
		atualizarDatas(dtRef);
		
		NativeSql sqlVendas = montaSqlVendas();
		Resultado vendas = new Resultado();
		
		ResultSet rsetVendasDia = sqlVendas.executeQuery();
		// Each subtype row adds to totalDia and, through atualizaValorSubTipoResultado, to its
		// subtype field and to totalMes. The month query below overwrites totalMes when it returns
		// a row.
		while( rsetVendasDia.next() ) {
			String subTipoVenda = rsetVendasDia.getString(1);
			double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasDia.getBigDecimal(2)), 2).doubleValue();
			vendas.totalDia += total;
			
			atualizaValorSubTipoResultado(vendas, subTipoVenda, total);
		}
		
		// Commenting out the marked sections drops the GROUP BY. Rebinding DataTelaI to the month
		// start then turns the same query into one month-to-date total read from column 1.
		// Example: a dtRef on the 10th spans the 1st at 00:00 to the 10th at 23:59:59.
		inserirComentarios(sqlVendas.getSqlBuf());		
		sqlVendas.setNamedParameter("DataTelaI", dtInicioMes);
		sqlVendas.setNamedParameter("DataTelaF", dtFimDia);
		
		ResultSet rsetVendasMes = sqlVendas.executeQuery();
		if( rsetVendasMes.next() ) {
			vendas.totalMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasMes.getBigDecimal(1)), 2).doubleValue();
		}
		
		// Returns come from queDevVda.sql, filtered on the configured return-date column. GOLSINAL
		// -1 selects sale operations, and the manual aliases let the stored filter refer to TGFCAB
		// and TGFTOP by entity name.
		NativeSql sqlDevVendas = new NativeSql( jdbc );	
		sqlDevVendas.loadSql( getClass(), "queDevVda.sql" );
		sqlDevVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" >= :DataTelaI");
		sqlDevVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" <= :DataTelaF");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlDevVendas, config.loadFilter("_filtro.devVendas",manualAlias));
		sqlDevVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1L));
		sqlDevVendas.setNamedParameter("DataTelaI", dtInicioDia);
		sqlDevVendas.setNamedParameter("DataTelaF", dtFimDia);
		
		if (filtersGOL != null) {
			filtersGOL.addJoin(sqlDevVendas);
			filtersGOL.addWhere(sqlDevVendas, false);
		}
		
		ResultSet rsetDevVendasDia = sqlDevVendas.executeQuery();
		
		if( rsetDevVendasDia.next() ) {
			vendas.totalDevDia = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevVendasDia.getBigDecimal(1)), 2).doubleValue();
		}
		
		// The same statement is rebound for month start to day end. When configured, the VLRRETIDO
		// section is enabled at this point, before the month run.
		sqlDevVendas.setNamedParameter("DataTelaI", dtInicioMes);
		sqlDevVendas.setNamedParameter("DataTelaF", dtFimDia);
		
		if (config.isConsideraImpostoRetidoNota()) {
			sqlDevVendas.removeSQLComment("VLRRETIDO");
		}
		
		ResultSet rsetDevVendasMes = sqlDevVendas.executeQuery();
		
		if( rsetDevVendasMes.next() ) {
			vendas.totalDevMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevVendasMes.getBigDecimal(1)), 2).doubleValue();
		}
		
		return vendas;
	}
	
	/**
	 * Purchase counterpart of getVendasPeriodo, bound with GOLSINAL 1. It applies the same date
	 * setting, flag switching and item-value swap.
	 */
	public Resultado getComprasPeriodo( Timestamp dtIni, Timestamp dtFim ) throws Exception {
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));	
		this.dtFimDia    = getDayEnd(dtFim);
		this.removeSQLCommentsGOL = true;
		this.fazJoinComTGFITE     = true;
		
		Resultado compras = new Resultado();
		NativeSql sqlCompras = montaSqlCompras();
		
		if (usaValorTotalPorItem()) {
			String stringToReplace = (config.isSomaOutros()) ? "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS" : "TGFCAB.VLRNOTA"; 
			
			StringUtils.replaceString(stringToReplace , "TGFITE.VLRTOT", sqlCompras.getSqlBuf(), true);
		}
		
		ResultSet rsetComprasDia = sqlCompras.executeQuery();
		while( rsetComprasDia.next() ) {
			String subTipoCompra = rsetComprasDia.getString(1);
			double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasDia.getBigDecimal(2)), 2).doubleValue();
			
			atualizaValorSubTipoResultado(compras, subTipoCompra, total);
		}
		
		return compras;
	}
	
	/**
	 * True when any of the product, group or brand lists is set. removeSQLCommentsGOL enables the
	 * TGFITE join under the same condition.
	 */
	private boolean usaValorTotalPorItem() {
		if (produtos == null && grupoProdutos == null && marcas == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Enables template join sections to match the active quick filters. TGFITE is enabled for any
	 * product filter and TGFPRO for a group or brand filter, both only when fazJoinComTGFITE is
	 * on. TGFPAR is enabled for city, state or region, and TSICID for state, because states are
	 * read through the partner's city.
	 */
	private void removeSQLCommentsGOL(NativeSql nativeSql) {
		if ((produtos != null || grupoProdutos != null || marcas != null) && fazJoinComTGFITE) {
			nativeSql.removeSQLComment("JOIN_TGFITE");
		}
		
		if ((grupoProdutos != null || marcas != null) && fazJoinComTGFITE) {
			nativeSql.removeSQLComment("JOIN_TGFPRO");
		}
		
		if (cidades != null || estados != null || regioesVenda != null) {
			nativeSql.removeSQLComment("FROM_TGFPAR");
			nativeSql.removeSQLComment("WHERE_TGFPAR");
		}
		
		if (estados != null) {
			nativeSql.removeSQLComment("FROM_TSICID");
			nativeSql.removeSQLComment("WHERE_TSICID");
		}
	}
	
	/**
	 * Adds the join predicates for TGFPAR and TSICID that the query's FROM already lists.
	 * financeiro picks the table whose CODPARC links the partner. With fazJoinComTGFPAR false the
	 * partner link is skipped for callers that join TGFPAR themselves, but a state filter still
	 * adds the city link.
	 */
	public void adicionarJoinConditionsFiltroRapidoGOL(NativeSql nativeSQL, boolean fazJoinComTGFPAR, boolean financeiro) {
		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";
		
		if ((cidades != null || estados != null || regioesVenda != null) && fazJoinComTGFPAR) {
			nativeSQL.appendSql(new StringBuilder(" AND TGFPAR.CODPARC = ").append(tableAlias).append(".CODPARC ").toString());
		}
		
		if (estados != null) {
			nativeSQL.appendSql(" AND TGFPAR.CODCID = TSICID.CODCID ");
		}
	}

	/**
	 * Builds the conditions in a StringBuilder through the overload below, then appends them to
	 * the NativeSql in one call.
	 */
	public static void adicionarFiltroRapidoGOL(NativeSql natSql, boolean retornarNotas, boolean financeiro, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		StringBuilder  sql = new StringBuilder();
		
		adicionarFiltroRapidoGOL(sql, retornarNotas, financeiro, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);
		natSql.appendSql(sql.toString());
	}

	/**
	 * Appends quick-filter conditions for callers that hold the filter values themselves, and null
	 * arguments add nothing. With retornarNotas, product, group and brand filters become one
	 * EXISTS subquery over TGFITE and TGFPRO, so each note appears once. Without it, the query
	 * must already list TGFITE, and TGFPRO for group or brand, and the conditions join them
	 * directly.
	 */
	public static void adicionarFiltroRapidoGOL(StringBuilder sql, boolean retornarNotas, boolean financeiro, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";
		
		// Links the item table to the note when items are joined directly. With EXISTS, the
		// subquery carries its own link.
		if (temFiltroPorProduto(produtos, grupoProdutos, marcas) && !retornarNotas) {
			sql.append(new StringBuilder(" AND ").append(tableAlias).append(".NUNOTA = TGFITE.NUNOTA ").toString());
		}
		
		if (cidades != null || estados != null || regioesVenda != null) {
			sql.append(new StringBuilder(" AND ").append(tableAlias).append(".CODPARC = TGFPAR.CODPARC ").toString());
		}
		
		if (estados != null) {
			sql.append(" AND TGFPAR.CODCID = TSICID.CODCID ");
		}
		
		if (produtos != null || grupoProdutos != null || marcas != null) {
			if (retornarNotas) {
				// With only products set, TGFITE alone is enough. A group or brand needs TGFPRO
				// joined on CODPROD inside the subquery.
				if (produtos != null && (grupoProdutos == null && marcas == null)) {
					sql.append(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA");
				} else {
					sql.append(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
				}
				
				if (produtos != null) {
					sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos)).toString());
				}
				
				if (grupoProdutos != null) {
					sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos)).toString());
				}
				
				if (marcas != null) {
					sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas)).toString());
				}
				
				// Closes the EXISTS opened above. Every condition appended in between refers to
				// the subquery's tables.
				sql.append(" ) ");
			}
			
			if (produtos != null && !retornarNotas) {
				sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos)).toString());
			}

			if (!retornarNotas && (grupoProdutos != null || marcas != null)) {
				sql.append(" AND TGFITE.CODPROD = TGFPRO.CODPROD");
			}

			if (grupoProdutos != null && !retornarNotas) {
				sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos)).toString());
			}
			
			if (marcas != null && !retornarNotas) {
				sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas)).toString());
			}
		}
		
		if (CRs != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODCENCUS").toString(), CRs)).toString());
		}
		
		if (TOPs != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODTIPOPER").toString(), TOPs)).toString());
		}
		
		if (cidades != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFPAR.CODCID", cidades)).toString());
		}
		
		if (estados != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TSICID.UF", estados)).toString());
		}
		
		if (empresas != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODEMP").toString(), empresas)).toString());
		}
		
		if (vendedores != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODVEND").toString(), vendedores)).toString());
		}
		
		// Manager filter: keeps notes whose seller has a CODGER in the list, through a subquery on
		// TGFVEN.
		if (gerentes != null) {
			sql.append(new StringBuilder(" AND (").append(tableAlias).append(".CODVEND IN (SELECT CODVEND FROM TGFVEN WHERE ").append(SQLUtils.buildINClauseByValues("TGFVEN.CODGER", gerentes)).append("))").toString());
		}
		
		if (naturezas != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODNAT").toString(), naturezas)).toString());
		}
		
		if (parceiros != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODPARC").toString(), parceiros)).toString());
		}
		
		if (projetos != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODPROJ").toString(), projetos)).toString());
		}
		
		if (regioesVenda != null) {
			sql.append(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFPAR.CODREG", regioesVenda)).toString());
		}
	}
	
	/**
	 * Instance form that uses the fields set by the setters. When removeSQLCommentsGOL is on, it
	 * first enables the template join sections. fazJoinComTGFITE then decides whether product
	 * conditions filter the joined TGFITE and TGFPRO rows directly or are wrapped in an EXISTS
	 * subquery.
	 */
	public void adicionarFiltroRapidoGOL(NativeSql nativeSql, boolean financeiro) {
		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";
		
		if (removeSQLCommentsGOL) {
			removeSQLCommentsGOL(nativeSql);
		}
		
		if (produtos != null || grupoProdutos != null || marcas != null) {
			// Without the item join, product conditions go inside an EXISTS, so a note counts once
			// however many of its items match. The subquery is closed after the last product
			// condition.
			if (!fazJoinComTGFITE) {
				if (produtos != null && grupoProdutos == null && marcas == null) {
					nativeSql.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").appendSql(tableAlias).appendSql(".NUNOTA");
				} else {
					nativeSql.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").appendSql(tableAlias).appendSql(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
				}
			}
			
			// With fazJoinComTGFITE on, these conditions filter the joined item rows. That is why
			// usaValorTotalPorItem switches the sum to TGFITE.VLRTOT.
			if (produtos != null) {
				nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos)).toString());
			}
			
			if (grupoProdutos != null) {
				nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos)).toString());
			}
			
			if (marcas != null) {
				nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas)).toString());
			}
			
			if (!fazJoinComTGFITE) {
				nativeSql.appendSql(" ) ");
			}
		}
		
		if (CRs != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODCENCUS").toString(), CRs)).toString());
		}
		
		if (TOPs != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODTIPOPER").toString(), TOPs)).toString());
		}
		
		if (cidades != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFPAR.CODCID", cidades)).toString());
		}
		
		if (estados != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TSICID.UF", estados)).toString());
		}
		
		if (empresas != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODEMP").toString(), empresas)).toString());
		}
		
		if (vendedores != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODVEND").toString(), vendedores)).toString());
		}
		
		if (gerentes != null) {
			nativeSql.appendSql(new StringBuilder(" AND (").append(tableAlias).append(".CODVEND IN (SELECT CODVEND FROM TGFVEN WHERE ").append(SQLUtils.buildINClauseByValues("TGFVEN.CODGER", gerentes)).append("))").toString());
		}
		
		if (naturezas != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODNAT").toString(), naturezas)).toString());
		}
		
		if (parceiros != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODPARC").toString(), parceiros)).toString());
		}
		
		if (projetos != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues(new StringBuilder(String.valueOf(tableAlias)).append(".CODPROJ").toString(), projetos)).toString());
		}
		
		if (regioesVenda != null) {
			nativeSql.appendSql(new StringBuilder(" AND ").append(SQLUtils.buildINClauseByValues("TGFPAR.CODREG", regioesVenda)).toString());
		}
	}
	
	/**
	 * Static twin of usaValorTotalPorItem for callers that pass the lists in.
	 */
	public static boolean temFiltroPorProduto(String produtos, String grupoProdutos, String marcas) {
		if (produtos == null && grupoProdutos == null && marcas == null) {
			return false;
		}
		return true;
	}

	public Resultado getCompras( Timestamp dtRef ) throws Exception { 
		return getCompras(dtRef, null);
	}

	/**
	 * Purchase counterpart of getVendas. It computes day totals per subtype and a month total with
	 * the markers commented out, then runs the return query with GOLSINAL 1 and the
	 * purchase-return date and filter settings, for the day and for the month.
	 */
	public Resultado getCompras( Timestamp dtRef, FiltersGOL filtersGOL ) throws Exception {
		atualizarDatas(dtRef);
		
		NativeSql sqlCompras = montaSqlCompras();
		Resultado compras = new Resultado();
		
		ResultSet rsetComprasDia = sqlCompras.executeQuery();
		while( rsetComprasDia.next() ) {
			String subTipoCompra = rsetComprasDia.getString(1);
			double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasDia.getBigDecimal(2)), 2).doubleValue();
			
			compras.totalDia += total;
			
			atualizaValorSubTipoResultado(compras, subTipoCompra, total);
		}
		
		inserirComentarios(sqlCompras.getSqlBuf());
		sqlCompras.setNamedParameter("DataTelaI", dtInicioMes);
		sqlCompras.setNamedParameter("DataTelaF", dtFimDia);
			
		ResultSet rsetComprasMes = sqlCompras.executeQuery();
		if( rsetComprasMes.next() ) {
			compras.totalMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasMes.getBigDecimal(1)), 2).doubleValue();
		}
		
		NativeSql sqlDevCompras = new NativeSql(jdbc);	
		sqlDevCompras.loadSql(getClass(), "queDevVda.sql");
		sqlDevCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).appendSql(" >= :DataTelaI");
		sqlDevCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).appendSql(" <= :DataTelaF");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlDevCompras, config.loadFilter("_filtro.devCompras",manualAlias));
		sqlDevCompras.setNamedParameter("GOLSINAL", BigDecimal.ONE);
		sqlDevCompras.setNamedParameter("DataTelaI", dtInicioDia);
		sqlDevCompras.setNamedParameter("DataTelaF", dtFimDia);

		if (filtersGOL != null) {
			filtersGOL.addJoin(sqlDevCompras);
			filtersGOL.addWhere(sqlDevCompras, false);
		}
		
		ResultSet rsetDevComprasDia = sqlDevCompras.executeQuery();
		
		if( rsetDevComprasDia.next() ) {
			compras.totalDevDia = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevComprasDia.getBigDecimal(1)), 2).doubleValue();
		}
		
		sqlDevCompras.setNamedParameter("DataTelaI", dtInicioMes);
		sqlDevCompras.setNamedParameter("DataTelaF", dtFimDia);
		
		ResultSet rsetDevComprasMes = sqlDevCompras.executeQuery();
		
		if( rsetDevComprasMes.next() ) {
			compras.totalDevMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevComprasMes.getBigDecimal(1)), 2).doubleValue();
		}
		
		return compras;
	}
	
	/**
	 * Lists the notes whose installments fall in one term bucket. It reuses getQueryPrazos without
	 * the TGFPAR join, comments out its grouped select and GROUP BY, prepends a detail select, and
	 * adds the partner, seller and company tables. A prazo value that matches no case adds no term
	 * condition, so every note of the period comes back.
	 */
	public Collection<Object[]> getNotasNoPrazo(BigDecimal golSinal, Timestamp periodoInicial, Timestamp periodoFinal, BigDecimal prazo) throws Exception {
			
		NativeSql sql = getQueryPrazos(golSinal, periodoInicial, periodoFinal, false);
			
		inserirComentarios(sql.getSqlBuf());
		
		StringBuffer sbValorRetido = new StringBuffer();
		StringBuffer sbValorDesdobPrazo = new StringBuffer();
		StringBuffer sqlPrazoGroup = new StringBuffer();
		// Dialect 0 counts days by subtracting dates and uses nvl; other dialects use DATEDIFF and
		// nullValue. The retained value is VLRINSS when IRFRETIDO is 'S', plus VLRIRF, plus VLRISS
		// when ISSRETIDO is 'S', minus the signed TGFIMN amounts of the note.
		if (jdbc.getDialect() == 0){
			sbValorRetido.append(" (CASE TGFCAB.IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE TGFCAB.ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
			sbValorRetido.append(" - nvl((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO ");
			
			sbValorDesdobPrazo.append(" ,(SELECT nvl(SUM(F.VLRDESDOB),0) FROM TGFFIN F WHERE F.NUNOTA = TGFCAB.NUNOTA /*AGRUPPRAZO*/) as VLRDESDOB ");
			// Each case limits the days from negotiation to due date to one adicionaCaseNaQuery
			// bucket. Example: prazo 15 keeps installments due more than 7 and at most 15 days
			// after negotiation, and -1 keeps those due before it.
			switch(prazo.intValue()){
				case -1:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) < 0 ");
					break;
				case 0:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) = 0 ");
					break;
				case 7:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  0 ");
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 7 ");
					break;
				case 15:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >   7 ");
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 15 ");
					break;
				case 30:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  15 ");
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 30 ");
					break;
				case 45:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  30 ");
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 45 ");
					break;
				case 60:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  45 ");
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 60 ");
					break;
				case 90:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  60 ");
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) <= 90 ");
					break;
				case 91:
					sqlPrazoGroup.append(" AND (FIN.DTVENC - FIN.DTNEG) >  90 ");
					break;
			}
		} else {
			sbValorRetido.append(" (CASE TGFCAB.IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE TGFCAB.ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
			sbValorRetido.append(" - nullValue((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO ");
			
			sbValorDesdobPrazo.append(" ,(SELECT nullValue(SUM(F.VLRDESDOB),0) FROM TGFFIN F WHERE F.NUNOTA = TGFCAB.NUNOTA /*AGRUPPRAZO*/) as VLRDESDOB ");
			switch(prazo.intValue()){
				case -1:
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  < 0 ");
					break;
				case 0:
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  = 0 ");
					break;
				case 7:
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  0 ");
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 7 ");
					break;
				case 15:
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >   7 ");
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 15 ");
					break;
				case 30:
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  15 ");
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 30 ");
					break;
				case 45:
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  30 ");
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 45 ");
					break;
				case 60:
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  30 ");
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 60 ");
					break;
				case 61:
					sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  60 ");
					break;
			}
		}
		
		// After inserirComentarios the grouped select is a comment, so the inserted text becomes
		// the live select list placed in front of it.
		sql.getSqlBuf().insert(0, 
			new StringBuilder(" SELECT DISTINCT TGFCAB.NUNOTA, TGFCAB.DTNEG, TGFCAB.VLRNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER, ")
				.append(sbValorRetido.toString())
				.append(sbValorDesdobPrazo.toString())
				.toString()
		);

		// TGFPAR is added here with its join, which is why getQueryPrazos was called with
		// fazJoinTGFPAR false. Otherwise a city, state or region filter would list the partner
		// table twice.
		StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN, TGFPAR, TSIEMP ", sql.getSqlBuf(), true);
		sql.appendSql(" AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
		sql.appendSql(" AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
		sql.appendSql(" AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
		// The bucket condition is appended to the outer query, which uses alias FIN, before FIN.
		// is rewritten to F. for the VLRDESDOB subquery, whose TGFFIN alias is F. Doing it in the
		// other order would leave the outer query referring to F.
		if (StringUtils.isNotEmpty(sqlPrazoGroup.toString())){
			sql.appendSql(sqlPrazoGroup.toString());
			StringUtils.replaceString("FIN.", "F.", sqlPrazoGroup);
			StringUtils.replaceString("/*AGRUPPRAZO*/", sqlPrazoGroup.toString(), sql.getSqlBuf());
		}
		ResultSet rs = sql.executeQuery();
		
		Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		// Same partner-name rule as the other detail lists. The row puts VLRDESDOB after VLRNOTA,
		// with VLRRETIDO in fifth place.
		while(rs.next()) {
			if (nomeRazaoParc != null && nomeRazaoParc == BigDecimal.ZERO) {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			} else {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			}
			result.add(new Object[] { rs.getBigDecimal("NUNOTA"), rs.getTimestamp("DTNEG"), rs.getBigDecimal("VLRNOTA"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("VLRRETIDO"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getBigDecimal("CODEMP"), rs.getString("NOMEFANTASIA"), rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"), rs.getBigDecimal("CODTIPOPER"), rs.getString("DESCROPER") });
		}
		return result;
	}

	/**
	 * Sums the grouped term query into a ResultadoPrazo. Column 1 is the bucket code from
	 * adicionaCaseNaQuery, column 2 the installment value, and column 3 days times value.
	 */
	public ResultadoPrazo getPrazos(BigDecimal golSinal, Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
		ResultSet rs = getQueryPrazos(golSinal, periodoInicial, periodoFinal, true).executeQuery();
		ResultadoPrazo prazo = new ResultadoPrazo();
		while( rs.next() ) {
			// Codes -1 and 91 have no case of their own and land in vlrRestante.
			switch( rs.getInt(1) ) {
			case 0:
				prazo.vlrAvista += rs.getDouble(2);
				break;
			case 7:
				prazo.vlr7dias += rs.getDouble(2);
				break;
			case 15:
				prazo.vlr15dias += rs.getDouble(2);
				break;
			case 30:
				prazo.vlr30dias += rs.getDouble(2);
				break;
			case 45:
				prazo.vlr45dias += rs.getDouble(2);
				break;
			case 60:
				prazo.vlr60dias += rs.getDouble(2);
				break;
			case 90:
				prazo.vlr90dias += rs.getDouble(2);
				break;
			default:
				prazo.vlrRestante += rs.getDouble(2);
			}
			// vlrTotal sums days times value, not value. Example: installments of 100 due in 10
			// days and 200 due in 30 days add 100*10 + 200*30 = 7000.
			prazo.vlrTotal += rs.getDouble(3);
		}
		
		return prazo;
	}
	
	
	/**
	 * @param golSinal
	 * @param periodoInicial
	 * @param periodoFinal
	 * @param fazJoinTGFPAR
	 * @return Query agrupada pela faixa de prazo (coluna 1), com o valor desdobrado (coluna 2) e o valor ponderado pelo prazo (coluna 3).
	 * @throws Exception
	 */
	private NativeSql getQueryPrazos( BigDecimal golSinal, Timestamp periodoInicial, Timestamp periodoFinal, boolean fazJoinTGFPAR ) throws Exception {
		boolean possuiTGFTPV = false;
		EntityDAO.CompiledCriteria compiledCriteria = null;
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("Financeiro", "FIN");
		manualAlias.put("TipoNegociacao", "TGFTPV");

		// Purchases and sales each have their own stored filter, and golSinal equal to 1 picks the
		// purchase one.
		if (GerenteOnLineHelper.COMPRA.intValue() == golSinal.intValue()) {
			compiledCriteria = config.loadFilter("_filtro.compras", manualAlias);
		} else {
			compiledCriteria = config.loadFilter("_filtro.vendas", manualAlias);
		}
		// TGFTPV is listed and joined only when the stored filter's WHERE mentions a column
		// prefixed "TPV.", as in TGFTPV.SUBTIPOVENDA.
		if (compiledCriteria != null) {
			possuiTGFTPV = StringUtils.getNullAsEmpty(compiledCriteria.getWhere()).contains("TPV.");
		}

		NativeSql sql = new NativeSql( jdbc );
		// The select list and, further down, the GROUP BY sit between $[ and ]$ markers, so
		// getNotasNoPrazo can comment them out and put its own select in front.
		sql.appendSql("/* $[ */");
		sql.appendSql(" SELECT ");
			adicionaCaseNaQuery(sql );
		sql.appendSql(" , SUM(FIN.VLRDESDOB) ");
		if (jdbc.getDialect() == 0) {
		sql.appendSql(" , SUM((FIN.DTVENC - FIN.DTNEG) * VLRDESDOB) ");
		} else {
		sql.appendSql(" , SUM(DATEDIFF(DAY, FIN.DTNEG, FIN.DTVENC) * VLRDESDOB) ");	
		}
		sql.appendSql("/* ]$ */");
		sql.appendSql(" FROM TGFCAB ");
		sql.appendSql(" , TGFTOP ");
		sql.appendSql(" , TGFFIN FIN ");
		if (possuiTGFTPV) {
			sql.appendSql(" , TGFTPV ");
		}
		// TGFPAR is listed only for a city, state or region filter and only when the caller asks
		// for it. TSICID is listed for any state filter, because the state comes from the
		// partner's city.
		if ((cidades != null || estados != null || regioesVenda != null) && fazJoinTGFPAR) {
			sql.appendSql(", TGFPAR ");
		}
		if (estados != null) {
			sql.appendSql(", TSICID ");
		}
		// Placeholder where the custom filter's tables go, and where getNotasNoPrazo inserts its
		// detail tables.
		sql.appendSql("/* ${tabelas} */");
		sql.appendSql(" WHERE ");
		// The bounds use periodoInicial and periodoFinal as given, with no rounding to day start
		// or end, on the configured purchase or sale date column.
		if( GerenteOnLineHelper.COMPRA.intValue() == golSinal.intValue() ) {
			sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()));			
		} else {
			sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda()));			
		}
		sql.appendSql(" >= :DTINI AND ");
		sql.setNamedParameter("DTINI", periodoInicial);
		if( GerenteOnLineHelper.COMPRA.intValue() == golSinal.intValue() ) {
			sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()));			
		} else {
			sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda()));			
		}
		sql.appendSql(" <= :DTFIN ");
		sql.setNamedParameter("DTFIN", periodoFinal);
		// Only notes with STATUSNOTA 'L' whose operation has GOLDEV 1 and the requested GOLSINAL
		// are counted. TGFTOP is matched on CODTIPOPER and on DHALTER against the note's
		// DHTIPOPER.
		sql.appendSql("  AND TGFCAB.STATUSNOTA = 'L' ");
		sql.appendSql("  AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
		sql.appendSql("  AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
		sql.appendSql("  AND TGFCAB.NUNOTA = FIN.NUNOTA ");
		sql.appendSql("  AND TGFTOP.GOLDEV = 1");
		sql.appendSql("  AND TGFTOP.GOLSINAL = :GOLSINAL ");
		sql.setNamedParameter("GOLSINAL", golSinal);
		if (possuiTGFTPV) {
			sql.appendSql("  AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
			sql.appendSql("  AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
		}
		
		// Quick filters use TGFCAB columns here (financeiro false). The join predicates follow, so
		// the partner and city links match the tables listed in FROM above.
		adicionarFiltroPersonalizado(sql,compiledCriteria);
		adicionarFiltroRapidoGOL(sql, false);
		adicionarJoinConditionsFiltroRapidoGOL(sql, fazJoinTGFPAR, false);
		sql.appendSql("/* $[ */");
		sql.appendSql(" GROUP BY ");
			adicionaCaseNaQuery(sql);
		sql.appendSql("/* ]$ */");
				
		return sql;
	}
	
	/**
	 * Emits the bucket expression used both as column 1 and in the GROUP BY. WHEN branches are
	 * tried in order, so 20 days falls in 30 and 100 days in 91. getPrazos and getNotasNoPrazo
	 * rely on these codes.
	 */
	private void adicionaCaseNaQuery(NativeSql sql) throws Exception{
		// ATENÇÃO: se alterar os números abaixo, altere getPrazos()
		if (jdbc.getDialect() == 0) {
		sql.appendSql(" CASE WHEN (FIN.DTVENC - FIN.DTNEG)  <  0 THEN -1 ");
		sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG)  =  0 THEN  0 ");
		sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <=  7 THEN  7 ");
		sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 15 THEN 15 ");
		sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 30 THEN 30 ");
		sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 45 THEN 45 ");
		sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 60 THEN 60 ");
		sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 90 THEN 90 ELSE 91 END ");
		} else {
		sql.appendSql(" CASE WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  < 0 THEN -1 ");
		sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  = 0 THEN  0 ");
		sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <= 7 THEN  7 ");
		sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=15 THEN 15 ");
		sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=30 THEN 30 ");
		sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=45 THEN 45 ");
		sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=60 THEN 60 ");
		sql.appendSql("      WHEN DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC) <=90 THEN 90 ELSE 91 END ");		
		}
   }

	/**
	 * Lists unpaid titles against dtIni. isPerdidos true gives titles due on or before dtIni minus
	 * the configured overdue days. false gives titles due after that date and up to the start of
	 * dtIni. Example with 30 overdue days and dtIni on the 31st: lost titles are due up to the
	 * 1st, the others after the 1st and up to the 31st. dtFim only sets dtFimDia, bound as
	 * DATAHOJE.
	 */
	public Collection<Object[]> getTitulosReceitasDespesasPeriodo( BigDecimal recDesp, Timestamp dtIni, Timestamp dtFim, boolean isPerdidos ) throws Exception {
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));	
		this.dtFimDia    = getDayEnd(dtFim);
		
		NativeSql sql = null;
		if (isPerdidos) {
			// fazJoinTGFPAR false keeps the template's partner section off, because TGFPAR is
			// added below for the name columns.
			sql = filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC <= :DIA", false), recDesp.intValue(), "2");
		}
		else {
			sql = filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC > :DATINI AND DTVENC <= :DATFIM ", false), recDesp.intValue(), "A_VENCER");
		}
		
		// Everything before the first "FROM" of the template, its aggregate select, is replaced by
		// the detail column list, so the template must contain FROM.
		sql.getSqlBuf().delete(0, sql.getSqlBuf().indexOf("FROM"))
				.insert(0, "SELECT TGFFIN.NUFIN, TGFFIN.DTVENC, TGFFIN.VLRDESDOB, TGFFIN.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFFIN.DTNEG, TGFFIN.CODNAT, TGFNAT.DESCRNAT, TGFFIN.CODCENCUS, TSICUS.DESCRCENCUS, TGFFIN.DHBAIXA, TGFFIN.VLRBAIXA, diffdays([onlydate(dbDate())], [onlydate(TGFFIN.DTVENC)]) QTD_DIAS_VENCIMENTO ");

		// Partner, nature and cost-center tables are added at the placeholder with inner joins, so
		// a listed title must have a matching row in each.
		StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TGFNAT, TSICUS ", sql.getSqlBuf(), true);
		sql.appendSql(" AND TGFFIN.CODPARC = TGFPAR.CODPARC ");
		sql.appendSql(" AND TGFFIN.CODNAT = TGFNAT.CODNAT ");
		sql.appendSql(" AND TGFFIN.CODCENCUS = TSICUS.CODCENCUS ");
		
		ResultSet rs = sql.executeQuery();
		
		Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		while(rs.next()) {
			if (nomeRazaoParc != null && nomeRazaoParc == BigDecimal.ZERO) {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			} else {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			}
			// Row layout: title number, due date, value, partner code and name, negotiation date,
			// nature code and description, cost-center code and description, settlement date and
			// value, and days to due date.
			result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getTimestamp("DTNEG"), rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getBigDecimal("CODCENCUS"), rs.getString("DESCRCENCUS"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA"), rs.getBigDecimal("QTD_DIAS_VENCIMENTO") });
		}
		
		return result;
	}
	
	/**
	 * Receivable totals for a day range, where type 1 selects receivables in TGFFIN.RECDESP.
	 */
	public ResultadoRecDesp getReceitasPeriodo( Timestamp dtIni, Timestamp dtFim ) throws Exception {
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));	
		this.dtFimDia    = getDayEnd(dtFim);
		
		return calcularRecDesp(1);	
	}
		
	/**
	 * Receivable totals for the day of dtRef and its month, after atualizarDatas sets day start,
	 * day end and month start.
	 */
	public ResultadoRecDesp getReceitas( Timestamp dtRef ) throws Exception {	
		atualizarDatas(dtRef);
		
		return calcularRecDesp(1);	
	}

	/**
	 * Payable counterpart of getReceitasPeriodo, with RECDESP -1.
	 */
	public ResultadoRecDesp getDespesasPeriodo( Timestamp dtIni, Timestamp dtFim ) throws Exception {
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));	
		this.dtFimDia    = getDayEnd(dtFim);
		
		return calcularRecDesp(-1);
	}

	/**
	 * Payable counterpart of getReceitas, with RECDESP -1.
	 */
	public ResultadoRecDesp getDespesas( Timestamp dtRef ) throws Exception {
		atualizarDatas(dtRef);
		
		return calcularRecDesp(-1);
	}
	
	/**
	 * Adiciona o <code>filtro</code> à query. Se o filtro tiver a atribauto <code>from</code> então este será levado até o place holder
	 *  <code>/* ${tabelas} *&#47;</code>.
	 *   
	 * @param sql ao qual o filtro será concatenado.
	 * @param filtro
	 * @throws Exception
	 */
	public static void adicionarFiltroPersonalizado( StringBuffer sql, EntityDAO.CompiledCriteria filtro, String placeHolder ) throws Exception {
		adicionarFiltroPersonalizado( sql, filtro, placeHolder, null );
	}
	
	/**
	 * Adiciona o <code>filtro</code> à query. Se o filtro tiver a atribauto <code>from</code> então este será levado até o place holder
	 *  <code>/* ${tabelas} *&#47;</code>.
	 * 
	 * @param sql ao qual o filtro será concatenado.
	 * @param filtro
	 * @param placeHolder
	 * @param replaceOnSql Se especificado, substitui no SQL o valor de replaceOnSql pelo conteudo do filtro, caso contrario
	 *  adiciona o conteudo do filtro no final do SQL.
	 * @throws Exception
	 */
	public static void adicionarFiltroPersonalizado( StringBuffer sql, EntityDAO.CompiledCriteria filtro, String placeHolder, String replaceOnSql ) throws Exception {
		// A null filter changes nothing. The filter's FROM text is put just before the
		// placeholder, which stays for later insertions: a FROM text X turns the placeholder into
		// X, a line break and the placeholder. The WHERE text is wrapped as " AND (...)" and
		// appended, or put where replaceOnSql occurs.
		if( filtro != null ) {
			String tablesPlaceHolder = placeHolder == null ? "/* ${tabelas} */" : placeHolder;
			
			if( StringUtils.getEmptyAsNull(filtro.getFrom()) != null ) {
				// A FROM part without the placeholder has nowhere to go, so the method throws
				// rather than add conditions on tables that are not listed.
				if( sql.indexOf(tablesPlaceHolder) <= -1 ) {
					throw new Exception("Paceholder de tabelas não foi encontrado na query");
				}

				StringBuffer fromBuff = new StringBuffer();
				fromBuff.append(filtro.getFrom()).append("\n").append(tablesPlaceHolder);
				StringUtils.replaceString(tablesPlaceHolder, fromBuff.toString(), sql, false);
			}
			
			if( StringUtils.getEmptyAsNull(filtro.getWhere()) != null ) {
				if (replaceOnSql == null) {
					// The parentheses keep an OR inside the filter from breaking out of the
					// surrounding AND chain.
					sql.append(" AND (").append(filtro.getWhere()).append(") ");
				} else {
					StringUtils.replaceString(replaceOnSql, new StringBuilder(" AND (").append(filtro.getWhere()).append(")").toString(), sql, false);
				}
			}
		}
	}
	
	public static void adicionarFiltroPersonalizado( StringBuffer sql, EntityDAO.CompiledCriteria filtro ) throws Exception {
		adicionarFiltroPersonalizado(sql, filtro, null);
	}
	
	/**
	 * The NativeSql overloads work on the statement's own buffer, so the filter is applied in
	 * place.
	 */
	public static void adicionarFiltroPersonalizado( NativeSql sql, EntityDAO.CompiledCriteria filtro ) throws Exception {
		adicionarFiltroPersonalizado(sql.getSqlBuf(), filtro);
	}
	
	public static void adicionarFiltroPersonalizado( NativeSql sql, EntityDAO.CompiledCriteria filtro, String placeHolder ) throws Exception {
		adicionarFiltroPersonalizado(sql.getSqlBuf(), filtro, placeHolder);
	}
	
	/**
	 * Uses the table name as its own alias.
	 */
	public static void adicionarFiltroCentalCertificacao( NativeSql sql, String tabela, BigDecimal userId ) throws Exception {
		adicionarFiltroCentalCertificacao( sql, tabela, tabela, userId );
	}
	
	/**
	 * Adds the certification rules of userId for the given table and alias; user 0 gets no rules.
	 * The rule's positional parameters are renamed to named ones with the CENTRALCERTIF prefix.
	 * Its values are then bound in order, the i-th value to the i-th generated name.
	 */
	public static void adicionarFiltroCentalCertificacao( NativeSql sql, String tabela, String alias, BigDecimal userId ) throws Exception {
		if( userId.intValue() == 0 ) {
			return;
		}
		
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral(tabela, alias, userId);
		if(filtro != null) {
			StringBuffer filtroCentral = new StringBuffer(filtro.getWhere());
	
			Collection<String> namedParams 	= NativeSql.changeToNamedParameters(filtroCentral, "CENTRALCERTIF");
			
			sql.appendSql(" AND ");
			sql.appendSql(filtroCentral.toString());
			
			if(filtro.getParametros() != null) {
				Iterator<String> namedParamsIterator = namedParams.iterator();
				for(Object paramValue: filtro.getParametros()) {
					String paramName = namedParamsIterator.next();
					sql.setNamedParameter(paramName, paramValue);
				}
			}
		}
	}
	
	/**
	 * Defaults: settled titles are included and lost titles are kept.
	 */
	public Collection<Object[]> getTitulosReceitasDespesasPorPrazo( BigDecimal recDesp, BigDecimal prazoInicial, BigDecimal prazoFinal) throws Exception{
		return getTitulosReceitasDespesasPorPrazo(recDesp, prazoInicial, prazoFinal, false);
	}
	
	public Collection<Object[]> getTitulosReceitasDespesasPorPrazo( BigDecimal recDesp, BigDecimal prazoInicial, BigDecimal prazoFinal, boolean somenteNaoBaixados ) throws Exception {
		return getTitulosReceitasDespesasPorPrazo(recDesp, prazoInicial, prazoFinal, somenteNaoBaixados, false);
	}
	
	/**
	 * Lists titles whose due date lies in a day range relative to today, for receivables (1) or
	 * payables (-1). somenteNaoBaixados drops settled titles. desconsiderarTitulosPerdidos drops
	 * titles due more than the configured overdue days before or after today.
	 */
	public Collection<Object[]> getTitulosReceitasDespesasPorPrazo( BigDecimal recDesp, BigDecimal prazoInicial, BigDecimal prazoFinal, boolean somenteNaoBaixados, boolean desconsiderarTitulosPerdidos ) throws Exception {		
		NativeSql sql = new NativeSql(jdbc);
				
		sql.appendSql(" SELECT ");
		sql.appendSql("    TGFFIN.NUFIN, ");
		sql.appendSql("    TGFFIN.DTVENC, ");
		sql.appendSql("    TGFFIN.VLRDESDOB, ");
		sql.appendSql("    TGFFIN.CODPARC, ");
		sql.appendSql("    TGFPAR.NOMEPARC, ");
		sql.appendSql("    TGFPAR.RAZAOSOCIAL, ");
		sql.appendSql("    TGFFIN.DTNEG, ");
		sql.appendSql("    TGFFIN.CODNAT, ");
		sql.appendSql("    TGFNAT.DESCRNAT, ");
		sql.appendSql("    TGFFIN.DHBAIXA, ");
		sql.appendSql("    TGFFIN.VLRBAIXA, ");
		// With paramVlrLiquido the last column is the net value from VGFFIN, aliased as TGFFIN so
		// the rest of the SQL keeps the same prefix.
		if( paramVlrLiquido ) {
			sql.appendSql("   TGFFIN.VLRLIQUIDO ");
			sql.appendSql(" FROM VGFFIN TGFFIN, ");
		} else {
			sql.appendSql("   TGFFIN.VLRDESDOB ");
			sql.appendSql(" FROM TGFFIN , ");
		}
		sql.appendSql("   TGFPAR, TGFNAT ");
		if (estados != null) {
			sql.appendSql(" , TSICID ");
		}
		sql.appendSql(" WHERE TGFFIN.CODPARC = TGFPAR.CODPARC ");
		sql.appendSql("    AND TGFFIN.CODNAT = TGFNAT.CODNAT ");
		if (estados != null) {
			sql.appendSql(" AND TGFPAR.CODCID = TSICID.CODCID ");
		}
		sql.appendSql("    AND TGFFIN.RECDESP = :RECDESP ");
		// With provisions considered, only settled provisions with ORIGEM 'E' are left out.
		// Otherwise every provision is excluded.
		if (isConsiderarProvisoes) {
			sql.appendSql("    AND NOT (TGFFIN.PROVISAO = 'S' AND TGFFIN.DHBAIXA IS NOT NULL AND TGFFIN.ORIGEM = 'E')");
		} else {
			sql.appendSql(" AND TGFFIN.PROVISAO = 'N' ");
		}
		if (somenteNaoBaixados) {
			sql.appendSql(" AND TGFFIN.DHBAIXA IS NULL ");	
		}
		// Ranges use d = due date minus today. prazoFinal 0 keeps d = 0. Negative ranges keep
		// prazoFinal <= d < prazoInicial: -30 and -60 give titles 31 to 60 days overdue. When
		// prazoFinal is prazoInicial - 1 the lower bound is dropped, so -60 and -61 give
		// everything over 60 days overdue. Positive ranges mirror this with prazoInicial < d <=
		// prazoFinal, open-ended when prazoFinal is prazoInicial + 1.
		if (prazoFinal.intValue() == 0) {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) = 0");
		} else if (prazoFinal.intValue() < 0) {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) < :PRAZOINICIAL");
			if (prazoFinal.intValue() != prazoInicial.subtract(BigDecimal.ONE).intValue()) {
				sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) >= :PRAZOFINAL");
			}
		} else {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) > :PRAZOINICIAL");
			if (prazoFinal.intValue() != prazoInicial.add(BigDecimal.ONE).intValue()) {
				sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) <= :PRAZOFINAL");
			}
		}
		Map<String, String> manualAlias = new HashMap<String, String>();
		// The entity name mapped to TGFFIN follows the source actually read, view or table, so
		// stored filters resolve against it.
		manualAlias.put(paramVlrLiquido ? "ViewFinanceiro" : "Financeiro", "TGFFIN");
		manualAlias.put("Parceiro", "TGFPAR");
		manualAlias.put("Natureza", "TGFNAT");
		if (recDesp.intValue() == GerenteOnLineHelper.RECEITA.intValue()) {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
		} else {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
		}
		
		// Example with 90 overdue days: only titles due between 90 days ago and 90 days ahead
		// remain.
		if (desconsiderarTitulosPerdidos && config.getDiasInadimplencia() > 0) { // Exclui títulos perdidos da pesquisa
			sql.appendSql(new StringBuilder("  AND (DTVENC - onlydate(dbdate())) <= ").append(config.getDiasInadimplencia()).toString());
			sql.appendSql(new StringBuilder("  AND  (DTVENC - onlydate(dbdate())) >= - ").append(config.getDiasInadimplencia()).toString());
		}
		
		// Quick filters apply to TGFFIN columns. The partner and city joins were written into the
		// WHERE above, so no separate join call follows.
		adicionarFiltroRapidoGOL(sql, true);
		sql.setNamedParameter("RECDESP", recDesp);
		sql.setNamedParameter("PRAZOINICIAL", prazoInicial);
		sql.setNamedParameter("PRAZOFINAL", prazoFinal);
		
		ResultSet rs = sql.executeQuery();
		
		Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		while(rs.next()) {
			if (nomeRazaoParc != null && nomeRazaoParc == BigDecimal.ZERO) {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			} else {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			}
			result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getTimestamp("DTNEG"), rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA") });
		}
		
		return result;
	}
	
	/**
	 * Sums unsettled titles per bucket of days from today to due date and returns a map from
	 * bucket code text to amount. The codes come from getCaseReceitas: positive for future titles,
	 * negative for overdue ones, 0 for today.
	 */
	public Map<String, BigDecimal> getReceitasDespesas(BigDecimal recDesp, BigDecimal[] periodos) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql(" SELECT "); 
		sql.appendSql(getCaseReceitas(periodos));
		if( paramVlrLiquido ) {
			sql.appendSql(", SUM(VLRLIQUIDO) ");
			sql.appendSql(" FROM VGFFIN TGFFIN ");
		} else {
			sql.appendSql(", SUM(VLRDESDOB) ");
			sql.appendSql(" FROM TGFFIN ");
		}
		// TGFPAR and TSICID are listed only for the filters that need them;
		// adicionarJoinConditionsFiltroRapidoGOL then links them to TGFFIN.
		if (cidades != null || estados != null || regioesVenda != null) {
			sql.appendSql(" , TGFPAR ");
		}
		if (estados != null) {
			sql.appendSql(" , TSICID ");
		}
		sql.appendSql(" WHERE RECDESP = :RECDESP ");
		if (isConsiderarProvisoes) {
			sql.appendSql(" AND NOT (TGFFIN.PROVISAO = 'S' AND TGFFIN.DHBAIXA IS NOT NULL AND TGFFIN.ORIGEM = 'E')");
		} else {
			sql.appendSql(" AND TGFFIN.PROVISAO = 'N' ");
		}
		sql.appendSql(" AND TGFFIN.DHBAIXA IS NULL");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put(paramVlrLiquido ? "ViewFinanceiro" : "Financeiro", "TGFFIN");
		if (recDesp.intValue() == GerenteOnLineHelper.RECEITA.intValue()) {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
		} else {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
		}
		adicionarFiltroRapidoGOL(sql, true);
		adicionarJoinConditionsFiltroRapidoGOL(sql, true, true);
		sql.appendSql(" GROUP BY ");
		sql.appendSql(getCaseReceitas(periodos));
		
		sql.setNamedParameter("RECDESP", recDesp);
		ResultSet rs = sql.executeQuery();
		
		Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
		while( rs.next() ) {
			// A row whose CASE matched no branch, such as one with a null DTVENC, has a null code
			// and is dropped. A null sum is stored as zero.
			if (rs.getString(1) != null ) {
				result.put(rs.getString(1), BigDecimalUtil.getValueOrZero(rs.getBigDecimal(2)));
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the bucket CASE for getReceitasDespesas. periodos must be non-empty and ascending,
	 * because the first matching WHEN wins. Example with periodos 7 and 30 and 90 overdue days: d
	 * over 90 gives 32 and under -90 gives -32. Then 0<d<=7 gives 7, -7<=d<0 gives -7, 7<d<=30
	 * gives 30, -30<=d<-7 gives -30, the rest up to 90 either way gives 31 or -31, and 0 gives 0.
	 */
	private String getCaseReceitas( BigDecimal[] periodos ) throws Exception {
		StringBuffer sqlCase = new StringBuffer();
		String strDia = "";
		sqlCase.append(" CASE ");
		if ( config.getDiasInadimplencia() > 0 ) {
			//Títulos além dos dias de inadimplência ficam na faixa do último período + 2
			sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) > ").append(config.getDiasInadimplencia()).append(" THEN ").append(periodos[periodos.length - 1].add(BigDecimal.valueOf(2)));
			sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) < ").append("-").append(config.getDiasInadimplencia()).append(" THEN ").append("-").append(periodos[periodos.length - 1].add(BigDecimal.valueOf(2)));
		}
		// After the loop strDia holds the last period, which sets the bounds of the catch-all
		// branches below.
		for( int i=0; i<periodos.length; ++i ) {
			strDia = periodos[i].toString();
			sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) <= ").append(strDia).append(" THEN ").append(strDia);
			sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) >= ").append("-").append(strDia).append(" THEN ").append("-").append(strDia);
		}
		sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) > ").append(strDia).append(" THEN ").append(periodos[periodos.length - 1].add(BigDecimal.ONE));
		sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) < ").append("-").append(strDia).append(" THEN ").append("-").append(periodos[periodos.length - 1].add(BigDecimal.ONE));
		
		sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) = 0 ").append(" THEN ").append("0");
		sqlCase.append(" END ");
		return sqlCase.toString();
		
	}

	/**
	 * Lists titles settled in the current month ("S") or the previous one, by punctuality bucket,
	 * with d = settlement day minus due date. A negative prazoFin keeps d below prazoIni. 0 and 0
	 * keep on-time payments. prazoFin 61 keeps d above prazoIni. Any other pair keeps prazoIni < d
	 * <= prazoFin, in line with getCasePontualidade's codes.
	 */
	public Collection<Object[]> getTitulosComPontualidadeNoRecebimentoPagamento( BigDecimal recDesp, BigDecimal prazoIni, BigDecimal prazoFin, String mesAtual ) throws Exception {		
		NativeSql sql = new NativeSql( jdbc );
		
		sql.appendSql(" SELECT ");
		sql.appendSql("    TGFFIN.NUFIN, ");
		sql.appendSql("    TGFFIN.DTVENC, ");
		sql.appendSql("    TGFFIN.VLRDESDOB, ");
		sql.appendSql("    TGFFIN.CODPARC, ");
		sql.appendSql("    TGFPAR.NOMEPARC, ");
		sql.appendSql("    TGFPAR.RAZAOSOCIAL, ");
		sql.appendSql("    TGFFIN.DTNEG, ");
		sql.appendSql("    TGFFIN.CODNAT, ");
		sql.appendSql("    TGFNAT.DESCRNAT, ");
		sql.appendSql("    TGFFIN.DHBAIXA, ");
		sql.appendSql("    TGFFIN.VLRBAIXA ");
		sql.appendSql(" FROM TGFFIN, TGFPAR, TGFNAT");
		if (estados != null) {
			sql.appendSql(", TSICID ");
		}
		sql.appendSql(" WHERE TGFFIN.CODPARC = TGFPAR.CODPARC");
		sql.appendSql("    AND TGFFIN.CODNAT = TGFNAT.CODNAT");
		sql.appendSql("    AND RECDESP = :RECDESP");
		if (isConsiderarProvisoes) {
			sql.appendSql("    AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");
		} else {
			sql.appendSql(" AND PROVISAO = 'N' ");
		}
		sql.appendSql("    AND DHBAIXA >= :PERIODOINI");
		sql.appendSql("    AND DHBAIXA <= :PERIODOFIN");
		
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		manualAlias.put("Parceiro", "TGFPAR");
		manualAlias.put("Natureza", "TGFNAT");
		if (recDesp.intValue() == GerenteOnLineHelper.RECEITA.intValue()) {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
		} else {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
		}

		adicionarFiltroRapidoGOL(sql, true);
		// TGFPAR is already joined in FROM here, so the partner link is skipped and only the city
		// link is added for a state filter.
		adicionarJoinConditionsFiltroRapidoGOL(sql, false, true);

		if (prazoFin.intValue() < 0) {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  < :PRAZOINI ");
		} else if (prazoIni.intValue() == 0 && prazoFin.intValue() == 0) {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  = 0 ");
		} else if (prazoFin.intValue() == 61) {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  > :PRAZOINI ");
		} else {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  > :PRAZOINI ");
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  <= :PRAZOFIN  ");
		}
		
		// mesAtual "S" uses the current month. Any other value, null included, uses the previous
		// month, found by subtracting one month from now.
		if ("S".equals(mesAtual)) {
			sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils.getMonthStart(System.currentTimeMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils.getMonthEnd(System.currentTimeMillis())));
		} else {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date(System.currentTimeMillis()));
			cal.add(GregorianCalendar.MONTH, -1);
			
			sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils.getMonthStart(cal.getTimeInMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils.getMonthEnd(cal.getTimeInMillis())));
		}
		
		sql.setNamedParameter("RECDESP", recDesp);
		sql.setNamedParameter("PRAZOINI", prazoIni);
		sql.setNamedParameter("PRAZOFIN", prazoFin);

		ResultSet rs = sql.executeQuery();
		
		Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		while(rs.next()) {
			if (nomeRazaoParc != null && nomeRazaoParc == BigDecimal.ZERO) {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			} else {
				parceiroNormalized = (StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))).replaceAll("<" , "&lsaquo;").replaceAll(">" , "&rsaquo;");
			}
			result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getTimestamp("DTNEG"), rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA") });
		}
		
		return result;
	}
	
	/**
	 * Sums VLRBAIXA of titles settled in the current or previous month per punctuality bucket,
	 * with the same provision rule and filters as the title list.
	 */
	public ResultadoPrazo getPontualidadeNoRecebimentoPagamento( BigDecimal recDesp, boolean mesAtual ) throws Exception {
		NativeSql sql = new NativeSql( jdbc );
		
		sql.appendSql(" SELECT ");
		sql.appendSql(getCasePontualidade()); 
		sql.appendSql(", SUM(VLRBAIXA) ");
		sql.appendSql(" FROM TGFFIN ");
		if (cidades != null || estados != null || regioesVenda != null) {
			sql.appendSql(", TGFPAR ");
		}
		if (estados != null) {
			sql.appendSql(", TSICID ");
		}
		sql.appendSql(" WHERE RECDESP = :RECDESP");
		if (isConsiderarProvisoes) {
			sql.appendSql("   AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");
		} else {
			sql.appendSql(" AND PROVISAO = 'N' ");
		}
		sql.appendSql("   AND DHBAIXA >= :PERIODOINI");
		sql.appendSql("   AND DHBAIXA <= :PERIODOFIN");

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		if (recDesp.intValue() == GerenteOnLineHelper.RECEITA.intValue()) {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
		} else {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
		}
		adicionarFiltroRapidoGOL(sql, true);
		adicionarJoinConditionsFiltroRapidoGOL(sql, true, true);
		sql.appendSql(" GROUP BY ");
		sql.appendSql(getCasePontualidade());
		if (mesAtual) {
			sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils.getMonthStart(System.currentTimeMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils.getMonthEnd(System.currentTimeMillis())));
		} else {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date(System.currentTimeMillis()));
			cal.add(GregorianCalendar.MONTH, -1);
			
			sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils.getMonthStart(cal.getTimeInMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils.getMonthEnd(cal.getTimeInMillis())));
		}
		sql.setNamedParameter("RECDESP", recDesp);
		ResultSet rs = sql.executeQuery();
		
		ResultadoPrazo pontualidade = new ResultadoPrazo();
		while( rs.next() ) {
		//	Caso seja alterado, é necessário fazer a mesma alteração em <code>getCasePontualidade()</code>.
			switch( rs.getInt(1) ) {
				case -1:
					pontualidade.vlrAntecip += rs.getDouble(2);
					break;
				case 0:
					pontualidade.vlrAvista += rs.getDouble(2);
					break;
				case 7:
					pontualidade.vlr7dias += rs.getDouble(2);
					break;
				case 15:
					pontualidade.vlr15dias += rs.getDouble(2);
					break;
				case 30:
					pontualidade.vlr30dias += rs.getDouble(2);
					break;
				case 60:
					pontualidade.vlr60dias += rs.getDouble(2);
					break;
				default:
					pontualidade.vlrRestante += rs.getDouble(2);
					break;
			}
		}
		
		return pontualidade;
	}
	
	/**
	 * Copies rows of (date, value, value) into arrays, the shape that montaDadosAcumulados and
	 * adicionaDadosNaoAcumulados read.
	 */
	public static Collection<Object[]> getCollectionFromResultSet(ResultSet rs) throws Exception {
		Collection<Object[]> result = new ArrayList<Object[]>();
		while( rs.next() ) {
			result.add(new Object[]{ rs.getTimestamp(1), rs.getBigDecimal(2), rs.getBigDecimal(3) });
		}
		return result;
	}
	
	/**
	 * Monta o objeto resultado para os dados acumulados de compras e vendas.
	 * <code>Map&lt;String, Object[]&gt;</code>
	 * <ul>
	 * <li>String = data de referência.</li>
	 * <li>Object[] = dados acumulados"compras" "vendas"</li>
	 * </ul>
	 * @param colecaoOriginal
	 * @param periodoInicial
	 * @param periodoFinal
	 * @param agrupamento
	 */
	public static Map<String, Object[]> montaDadosAcumulados(Collection<Object[]> colecaoOriginal, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento) throws Exception {
		// Builds running totals per label by walking day by day from periodoInicial to
		// periodoFinal, and expects records in date order. Before a record is added, the days up
		// to and including its date get the total so far. The walk then restarts on that date, so
		// the date is rewritten with the new total. Example with daily labels, days 1 to 6, and
		// records of 10 on day 3 and 20 on day 5: days 1-2 hold 0, days 3-4 hold 10, days 5-6 hold
		// 30.
		Map<String, Object[]> mapComprasVendas = new LinkedHashMap<String, Object[]>();
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
		BigDecimal vlrCompraOrValorAcum = BigDecimal.ZERO;
		BigDecimal vlrVendaOrDevolucaoAcum = BigDecimal.ZERO;
		// Fallback label for an agrupamento outside M, Q, S and D, which would map every day to
		// the start date's label.
		String strData = sdfddMMyy.format(periodoInicial);
		Calendar dtCur = new GregorianCalendar();
		dtCur.setFirstDayOfWeek(Calendar.SUNDAY);
		dtCur.setTimeInMillis(periodoInicial.getTime());
		Calendar dataBD = new GregorianCalendar();
		dataBD.setFirstDayOfWeek(Calendar.SUNDAY);
		dataBD.setTimeInMillis(periodoFinal.getTime());
		
		for( Object[] record : colecaoOriginal ) {
			dataBD.setTimeInMillis(((Timestamp)record[0]).getTime());
			mapComprasVendas.putAll(getValues(dtCur, dataBD, agrupamento, strData, vlrVendaOrDevolucaoAcum,vlrCompraOrValorAcum));
			vlrVendaOrDevolucaoAcum = vlrVendaOrDevolucaoAcum.add(((BigDecimal) record[1]));
			vlrCompraOrValorAcum = vlrCompraOrValorAcum.add(((BigDecimal) record[2]));
			// getValues leaves dtCur one day past the record date, so it is reset to that date for
			// the next stretch.
			dtCur.setTimeInMillis(dataBD.getTimeInMillis());
		}
		
		dataBD.setTimeInMillis(periodoFinal.getTime());
		mapComprasVendas.putAll(getValues(dtCur, dataBD, agrupamento, strData, vlrVendaOrDevolucaoAcum,vlrCompraOrValorAcum));
		
		return mapComprasVendas;
	}

	/**
	 * Emits one entry per day from calCurrent to calBancoDados inclusive, advancing calCurrent as
	 * it goes. Labels: "M" month and year; "Q" first or second half of the month, split after day
	 * 15; "S" week of year and year; "D" the date. Days that share a label overwrite each other,
	 * so a label ends with its last day's total and keeps the position where it first appeared.
	 */
	private static Map<String, Object[]> getValues(Calendar calCurrent, Calendar calBancoDados,String agrupamento, String strDataPadrao, BigDecimal vlrVendaOrDevolucaoAcum, BigDecimal vlrCompraOrValorAcum) {
		String strData = strDataPadrao;
		
		SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
		
		Map<String, Object[]> mapComprasVendas = new LinkedHashMap<String, Object[]>();
		while (calCurrent.getTime().compareTo(calBancoDados.getTime()) <= 0) {
			if ("M".equals(agrupamento)) {
				strData = sdfMMMyy.format(calCurrent.getTime());
			} else if ("Q".equals(agrupamento)) {
				if (calCurrent.get(GregorianCalendar.DAY_OF_MONTH) <= 15) {
					strData = new StringBuilder("1ª Q. ").append(sdfMMMyy.format(calCurrent.getTime())).toString();
				} else {
					strData = new StringBuilder("2ª Q. ").append(sdfMMMyy.format(calCurrent.getTime())).toString();
				}
			} else if ("S".equals(agrupamento)) {
					strData = new StringBuilder(String.valueOf(calCurrent.get(GregorianCalendar.WEEK_OF_YEAR))).append("ª Sem ").append(sdfyyyy.format(calCurrent.getTime())).toString();
			} else if ("D".equals(agrupamento)) {
				strData = sdfddMMyy.format(calCurrent.getTime());				
			}
			
			//Os valores acumulados virão para o primeiro dia do período que eles ocorreram.
			Object[] os = new Object[7];
			// Slots 3 and 4 start at zero for adicionaDadosNaoAcumulados. Slots 5 and 6 stay null
			// until that method sets the period bounds.
			os[0] = strData;
			os[1] = vlrVendaOrDevolucaoAcum;
			os[2] = vlrCompraOrValorAcum;
			os[3] = BigDecimal.ZERO;
			os[4] = BigDecimal.ZERO;
			mapComprasVendas.put(strData, os);
			calCurrent.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
		return mapComprasVendas;
	}
	
	/**
	 * Adiciona os dados não acumulados no objeto resultado, de acordo com o agrupamento escolhido no intervalor 
	 * @param colecaoOriginal
	 * @param result
	 * @param periodoInicial
	 * @param periodoFinal
	 * @param agrupamento
	 * @return
	 */
	public static Collection<Object[]> adicionaDadosNaoAcumulados(Collection<Object[]> colecaoOriginal, Map<String, Object[]> result, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento) throws Exception {
		// For each record, adds its plain values to slots 3 and 4 of its label's entry and sets
		// slots 5 and 6 to the label's first and last day. result must come from
		// montaDadosAcumulados over the same range and agrupamento, because each label's entry is
		// read unconditionally. Returns the map's values view, including entries without records.
		SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
		
		Calendar dataIni = new GregorianCalendar();
		dataIni.setTimeInMillis(periodoInicial.getTime());
		dataIni.setFirstDayOfWeek(Calendar.SUNDAY);
		
		Calendar dataFin = new GregorianCalendar();
		// Both bounds start from periodoInicial but are reset from each record below.
		dataFin.setTimeInMillis(periodoInicial.getTime());
		dataFin.setFirstDayOfWeek(Calendar.SUNDAY);
				
		BigDecimal vlrVenda = BigDecimal.ZERO;
		BigDecimal vlrCompra = BigDecimal.ZERO;
		
		String strData = sdfddMMyy.format(periodoInicial);
		Calendar dtCur = new GregorianCalendar();
		dtCur.setFirstDayOfWeek(Calendar.SUNDAY);
		dtCur.setTimeInMillis(periodoInicial.getTime());
		Calendar dataBD = new GregorianCalendar();
		dataBD.setFirstDayOfWeek(Calendar.SUNDAY);
		dataBD.setTimeInMillis(periodoFinal.getTime());
		
		for( Object[] record : colecaoOriginal ) {
			dataBD.setTimeInMillis(((Timestamp)record[0]).getTime());
			
			dataIni.setTimeInMillis(dataBD.getTimeInMillis());
			dataFin.setTimeInMillis(dataBD.getTimeInMillis());
			
			vlrVenda = ((BigDecimal) record[1]);
			vlrCompra = ((BigDecimal) record[2]);
			
			if ("M".equals(agrupamento)) {
				strData = sdfMMMyy.format(dataBD.getTime());
				dataIni.set(GregorianCalendar.DAY_OF_MONTH, 1);
				dataFin.set(GregorianCalendar.DAY_OF_MONTH, dataFin.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
			} else if ("Q".equals(agrupamento)) {
				if (dataBD.get(GregorianCalendar.DAY_OF_MONTH) <= 15) {
					strData = new StringBuilder("1ª Q. ").append(sdfMMMyy.format(dataBD.getTime())).toString();
					dataIni.set(GregorianCalendar.DAY_OF_MONTH, 1);
					dataFin.set(GregorianCalendar.DAY_OF_MONTH, 15);
				} else {
					strData = new StringBuilder("2ª Q. ").append(sdfMMMyy.format(dataBD.getTime())).toString();
					dataIni.set(GregorianCalendar.DAY_OF_MONTH, 16);
					dataFin.set(GregorianCalendar.DAY_OF_MONTH, dataFin.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
				}
			} else if ("S".equals(agrupamento)) {				
				strData = new StringBuilder(String.valueOf(dataBD.get(GregorianCalendar.WEEK_OF_YEAR))).append("ª Sem ").append(sdfyyyy.format(dataBD.getTime())).toString();
				// Week bounds count Sunday as day 1. A Wednesday (DAY_OF_WEEK 4) moves back 3 days
				// to Sunday and forward 3 days to Saturday. For "D", both bounds stay at the
				// record's time.
				dataIni.add(GregorianCalendar.DAY_OF_MONTH, ((dataIni.get(Calendar.DAY_OF_WEEK) - 1) * -1));
				dataFin.add(GregorianCalendar.DAY_OF_MONTH, (7 - dataFin.get(GregorianCalendar.DAY_OF_WEEK)));
			} else if ("D".equals(agrupamento)) {
				strData = sdfddMMyy.format(dataBD.getTime());				
			}
			
			// Values of earlier records with the same label are added in, so slots 3 and 4 end as
			// the label's period sum.
			if (result.containsKey(strData)) {
				vlrVenda = vlrVenda.add((BigDecimal) result.get(strData)[3]);
				vlrCompra = vlrCompra.add((BigDecimal) result.get(strData)[4]);
			}
			
			Object[] object = new Object[7];
			object[0] = strData;
			object[1] = (BigDecimal) result.get(strData)[1];
			object[2] = (BigDecimal) result.get(strData)[2];
			object[3] = vlrVenda;
			object[4] = vlrCompra;
			object[5] = new Timestamp(dataIni.getTimeInMillis());
			object[6] = new Timestamp(dataFin.getTimeInMillis());
			
			result.put(strData, object);
		}
		
		return result.values();
	}
	
	/**
	 * d is the settlement day minus the due date, and the order of the branches matters. -1 is
	 * early, 0 on time, then 7, 15, 30, 60 and 61 for later payments; a payment 20 days late falls
	 * in 30.
	 */
	private String getCasePontualidade() throws Exception { 
		// ATENÇÃO: se alterar os números abaixo, altere <code>getPontualidadeNoRecebimentoPagamento()</code>.
		StringBuffer sqlCase = new StringBuffer();
		sqlCase.append(" CASE WHEN (onlydate(DHBAIXA) - DTVENC)  <  0 THEN -1 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC)  =  0 THEN  0 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC) <=  7 THEN  7 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC) <= 15 THEN 15 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC) <= 30 THEN 30 ");
		sqlCase.append("      WHEN (onlydate(DHBAIXA) - DTVENC) <= 60 THEN 60 ELSE 61 END ");
		return sqlCase.toString();	
	}

	/**
	 * Loads the value-composition flags for the user, the overdue-days parameter capped at 3650,
	 * and the net-value flag. Each flag is true only for a value of 1.
	 */
	private void inicializarParametros() throws Exception {
		int user = config.getUserID().intValue();
		paramJuros = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-juro-incluso", user)).intValue() == 1;
		paramMulta = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-multa-inclusa", user)).intValue() == 1;
		paramVendor = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-vendor", user)).intValue() == 1;
		paramDespCart = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-despesas-cartorio", user)).intValue() == 1;
		paramDesconto = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-desconto", user)).intValue() == 1;
		paramISS = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-iss", user)).intValue() == 1;
		paramIRF = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-irf", user)).intValue() == 1;
		paramINSS = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-inss", user)).intValue() == 1;
		paramDiasInadimpl = ((BigDecimal) MGECoreParameter.getParameter("com.gol.dias.inadimplencia")).min(BigDecimalUtil.valueOf(3650));
		paramVlrLiquido = ((BigDecimal) MGECoreParameter.getParameter("com.gol.receitas.vlrliquido")).intValue() == 1;
	}
	
	/**
	 * Compares the code with each subtype constant. A null or unknown code touches no subtype
	 * field but still adds to totalMes, so totalMes is always the sum of every value passed in.
	 */
	private void atualizaValorSubTipoResultado(Resultado resultado, String subTipoNeg, double valor) {
		if( SubTipoNegociacao.A_VISTA.valor.equals(subTipoNeg) ) {
			resultado.vista += valor;
		} else if( SubTipoNegociacao.A_PRAZO.valor.equals(subTipoNeg) ) {
			resultado.prazo += valor;
		} else if( SubTipoNegociacao.PARCELADO.valor.equals(subTipoNeg) ) {
			resultado.parcelado += valor;
		} else if( SubTipoNegociacao.CHEQUE_PRE_DATADO.valor.equals(subTipoNeg) ) {
			resultado.chequePreDatado += valor;
		} else if( SubTipoNegociacao.CREDIARIO.valor.equals(subTipoNeg) ) {
			resultado.crediario += valor;
		} else if( SubTipoNegociacao.FINANCEIRA.valor.equals(subTipoNeg) ) {
			resultado.financeira += valor;
		} else if( SubTipoNegociacao.CARTAO_CREDITO.valor.equals(subTipoNeg) ) {
			resultado.cartao += valor;
		} else if( SubTipoNegociacao.CARTAO_DEBITO.valor.equals(subTipoNeg) ) {
			resultado.cartaoDebito += valor;
		} else if( SubTipoNegociacao.VOUCHER.valor.equals(subTipoNeg) ) {
			resultado.voucher += valor;
		}
		resultado.totalMes += valor;
	}
	
	// Troca os marcadores "$[" e "]$" por delimitadores de comentário SQL, desativando os trechos marcados.
	private void inserirComentarios(StringBuffer sqlBuf) {
		StringUtils.replaceString("/* $[ */", "/*", sqlBuf, true);
		StringUtils.replaceString("/* ]$ */", "*/", sqlBuf, true);
	}
	
	/**
	 * Example: a dtRef on the 10th at 14:30 gives the 10th at 00:00, the 10th at 23:59:59.000, and
	 * the month start computed by TimeUtils.
	 */
	private void atualizarDatas(Timestamp dtRef) {
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtRef.getTime()));
		this.dtFimDia    = getDayEnd(dtRef);
		this.dtInicioMes = new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));
	}
	
	/**
	 * Keeps the date and moves the time to 23:59:59.000. Hour-of-day 23 and hour 11 with PM agree,
	 * so whichever hour field the calendar resolves gives 23, and the cleared milliseconds read as
	 * 0.
	 */
	public static Timestamp getDayEnd(Timestamp dtRef) {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(dtRef.getTime());
		
		c.set( GregorianCalendar.HOUR_OF_DAY   , c.getActualMaximum(GregorianCalendar.HOUR_OF_DAY) );
		c.set( GregorianCalendar.HOUR          , c.getActualMaximum(GregorianCalendar.HOUR) );
		c.set( GregorianCalendar.MINUTE        , c.getActualMaximum(GregorianCalendar.MINUTE) );
		c.set( GregorianCalendar.SECOND        , c.getActualMaximum(GregorianCalendar.SECOND) );
		c.set( GregorianCalendar.AM_PM         , c.getActualMaximum(GregorianCalendar.AM_PM) );
		c.clear( GregorianCalendar.MILLISECOND );
		
		return new Timestamp(c.getTimeInMillis());
	}
	
	/**
	 * Runs seven single-total queries for receivables (1) or payables (-1); each criterion picks
	 * the titles, and the subtype passed to filtrarReceitasDespesas binds the dates. dia: settled
	 * within the day. acumuladoMes: settled from month start to day end. vencDia: unpaid and due
	 * within the day. acumuladoVencMes: due from month start to day end, unpaid or settled after
	 * day end. totalDia: unpaid and due up to day start. totalTitulosPerdidos: the same bound
	 * minus the overdue days. totalGeral: every unpaid title.
	 */
	private ResultadoRecDesp calcularRecDesp( int tipo ) throws Exception {
		ResultadoRecDesp recDesp = new ResultadoRecDesp();

		// The settled totals use queRecDesp1.sql. The due-date totals use queRecDesp.sql, which
		// can carry the net-value composition.
		recDesp.dia = executaQueryReceitasDespesas(filtrarReceitasDespesas(loadQueRecDesp1(" AND DHBAIXA >= :DATINI AND DHBAIXA <= :DATFIM"), tipo, "D"));
		recDesp.acumuladoMes = executaQueryReceitasDespesas(filtrarReceitasDespesas(loadQueRecDesp1(" AND DHBAIXA >= :DATINI AND DHBAIXA <= :DATFIM AND DHBAIXA <= :DATAHOJE"), tipo, "F"));
		
		recDesp.vencDia = executaQueryReceitasDespesas(filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC >= :DATINI AND DTVENC <= :DATFIM"), tipo, "D"));
		recDesp.acumuladoVencMes = executaQueryReceitasDespesas(filtrarReceitasDespesas(loadQueRecDesp(" AND (DHBAIXA IS NULL OR DHBAIXA > :DATAHOJE) AND DTVENC >= :DATINI AND DTVENC <= :DATFIM"), tipo, "F"));
		
		recDesp.totalDia = executaQueryReceitasDespesas(filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC <= :DIA"), tipo, "0"));
		recDesp.totalTitulosPerdidos = executaQueryReceitasDespesas(filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC <= :DIA"), tipo, "2"));
		recDesp.totalGeral = executaQueryReceitasDespesas(filtrarReceitasDespesas(loadQueRecDesp(" AND (DHBAIXA IS NULL)"), tipo, "1"));
		
		return recDesp;
	}
	
	/**
	 * Reads column TOTAL of the first row, rounded to 2 places. No row gives 0.
	 */
	private double executaQueryReceitasDespesas( NativeSql sql ) throws Exception {
		ResultSet rset = sql.executeQuery();
		return ( rset.next() ) ? BigDecimalUtil.getRoundedDouble(rset.getDouble("TOTAL"),2) : 0;
	}
	
	/**
	 * Binds RECDESP and the date parameters of the subtype. "0" binds DIA to day start, "D" spans
	 * the day, and "F" runs from month start to day end. "2" binds DIA to day start minus the
	 * overdue days, and "A_VENCER" spans from that date to day start. Subtype "1" binds no range.
	 * Every subtype gets DATAHOJE at day end, then the stored receivable or payable filter is
	 * added.
	 */
	private NativeSql filtrarReceitasDespesas( NativeSql sql, int tipo, String SubTipo ) throws Exception {
		sql.setNamedParameter("RECDESP", BigDecimal.valueOf(tipo));
		
		if ("0".equals(SubTipo) ) {
			sql.setNamedParameter("DIA", dtInicioDia);
		} else if ("D".equals(SubTipo) ) {
			sql.setNamedParameter("DATINI", dtInicioDia);
			sql.setNamedParameter("DATFIM", dtFimDia);
		} else if ("F".equals(SubTipo) ) {
			sql.setNamedParameter("DATINI", dtInicioMes);
			sql.setNamedParameter("DATFIM", dtFimDia);
		} else if ("2".equals(SubTipo)) {
			// Example with 30 overdue days and day start on the 31st: DIA becomes the 1st at
			// 00:00.
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(this.dtInicioDia.getTime());
			calendar.add(Calendar.DATE, -config.getDiasInadimplencia());
			sql.setNamedParameter("DIA", new Timestamp(calendar.getTimeInMillis()));
		} else if ("A_VENCER".equals(SubTipo)) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(this.dtInicioDia.getTime());
			calendar.add(Calendar.DATE, -config.getDiasInadimplencia()); //Desconsidera títulos perdidos
			sql.setNamedParameter("DATINI", new Timestamp(calendar.getTimeInMillis()));
			sql.setNamedParameter("DATFIM", dtInicioDia);
		}
		
		sql.setNamedParameter("DATAHOJE", dtFimDia);
		
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		
		adicionarFiltroPersonalizado(sql, config.loadFilter((tipo == 1) ? "_filtro.receitas" : "_filtro.despesas",manualAlias));
		
		return sql;
	}
	
	// Query base de notas de compras/vendas.
	private NativeSql loadQueComprasVendas() throws Exception {
		// With somaOutros, VLROUTROS is added inside the aggregate. getNotasComprasOuVendasPeriodo
		// and montaSqlNotasVendas search for this rewritten text.
		NativeSql sqlComprasVendas = new NativeSql( jdbc );	
		sqlComprasVendas.loadSql( getClass(), "queComprasVendas.sql" );
		if (config.isSomaOutros()) {
			StringUtils.replaceString("TGFCAB.VLRNOTA)", "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sqlComprasVendas.getSqlBuf(), false);
		}
		
		return sqlComprasVendas;
	}

	private NativeSql loadQueVendas() throws Exception {
		NativeSql sqlVendas = new NativeSql( jdbc );	
		sqlVendas.loadSql( getClass(), "queVendas.sql" );
		// The somaOutros rewrite changes the aggregate text that montaSqlVendas later searches
		// for.
		if (config.isSomaOutros()) {
			StringUtils.replaceString("SUM(VLRNOTA-TOTITENS)", "SUM(VLRNOTA-TOTITENS + VLROUTROS)", sqlVendas.getSqlBuf(), false);
		}
		
		// The VLRRETIDO section is enabled only when sales are not classified by title type.
		if (config.isConsideraImpostoRetidoNota() && !config.isTipoTituloVendas()) {
			sqlVendas.removeSQLComment("VLRRETIDO");
		}
		
		return sqlVendas;
	}

	/**
	 * Purchases share the template with sales and are told apart by the GOLSINAL value that
	 * montaSqlCompras binds.
	 */
	private NativeSql loadQueCompras() throws Exception {
		NativeSql sqlCompras = new NativeSql( jdbc );
		sqlCompras.loadSql( getClass(), "queVendas.sql" );
		if (config.isSomaOutros()) {
			StringUtils.replaceString("TGFCAB.VLRNOTA)", "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sqlCompras.getSqlBuf(), false);
		}
		
		return sqlCompras;
	}

	/**
	 * Loads the settled-title template and enables its partner, provision and city sections for
	 * the active settings. It then appends the criterion, the certification rules for TGFFIN, and
	 * the quick filters on TGFFIN columns.
	 */
	private NativeSql loadQueRecDesp1( String criterio ) throws Exception {
		NativeSql sqlRecDesp1 = new NativeSql( jdbc );
		sqlRecDesp1.loadSql( getClass(), "queRecDesp1.sql" );
		if (cidades != null || estados != null || regioesVenda != null) {
			sqlRecDesp1.removeSQLComment("JOIN_PARCEIRO");
		}
		if (isConsiderarProvisoes) {
			sqlRecDesp1.removeSQLComment("JOIN_PROVISOES");
		}
		if (estados != null) {
			sqlRecDesp1.removeSQLComment("JOIN_CIDADE");
		}
			
		if( criterio != null ) {
			sqlRecDesp1.appendSql( criterio );
		}
		
		// The rule parameters here are passed positionally with addParameter, whereas
		// adicionarFiltroCentalCertificacao renames them to named ones.
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN", config.getUserID());
		if(filtro != null) {
			sqlRecDesp1.appendSql(" AND ");
			sqlRecDesp1.appendSql(filtro.getWhere());
			
			if(filtro.getParametros() != null) {
				sqlRecDesp1.addParameter(filtro.getParametros());
			}
		}
		
		adicionarFiltroRapidoGOL(sqlRecDesp1, true);
		
		return sqlRecDesp1;
	}
	
	private NativeSql loadQueRecDesp( String criterio ) throws Exception {
		return loadQueRecDesp(criterio, true);
	}

	/**
	 * Same steps as loadQueRecDesp1, on the due-date template. fazJoinTGFPAR false keeps the
	 * partner section off for callers that add TGFPAR themselves, and net-value mode fills the
	 * fields placeholder.
	 */
	private NativeSql loadQueRecDesp( String criterio, boolean fazJoinTGFPAR ) throws Exception {
		NativeSql sqlRecDesp = new NativeSql( jdbc );
		sqlRecDesp.loadSql( getClass(), "queRecDesp.sql" );
		if ((cidades != null || estados != null || regioesVenda != null) && fazJoinTGFPAR) {
			sqlRecDesp.removeSQLComment("JOIN_PARCEIRO");
		}
		if (isConsiderarProvisoes) {
			sqlRecDesp.removeSQLComment("JOIN_PROVISOES");
		}
		if (estados != null) {
			sqlRecDesp.removeSQLComment("JOIN_CIDADE");
		}
		if( config.isReceitasValorLiquido() ) {
			StringBuffer camposBuff  = new StringBuffer();
			if(paramJuros)
				camposBuff.append(" + VLRJURO");
			if(paramMulta)
				camposBuff.append(" + VLRMULTA");
			if(paramVendor)
				camposBuff.append(" + VLRVENDOR");
			if(paramDespCart)
				camposBuff.append(" + DESPCART");
			if(paramDesconto)
				camposBuff.append(" + VLRDESC");
			if(paramISS)
				camposBuff.append(" + VLRISS");					
			if(paramIRF)
				camposBuff.append(" + VLRIRF");	
			if(paramINSS)
				camposBuff.append(" + VLRINSS");					
			
			StringUtils.replaceString("/* ${campos} */", camposBuff.toString(), sqlRecDesp.getSqlBuf(), false);
		}
		
		if( criterio != null ) {
			sqlRecDesp.appendSql( criterio );
		}
		
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN", config.getUserID());
		
		if(filtro != null){
			sqlRecDesp.appendSql(" AND ");
			sqlRecDesp.appendSql(filtro.getWhere());
			
			if(filtro.getParametros() != null){
				sqlRecDesp.addParameter(filtro.getParametros());
			}
		}
		
		adicionarFiltroRapidoGOL(sqlRecDesp, true);
		
		return sqlRecDesp;
	}
	
	
	/**
	 * Completes the purchase template with the date range on the configured purchase column, the
	 * stored filter with entity aliases, the quick filters, the certification rules, GOLSINAL 1
	 * and the day bounds. It then closes the inner query as PARCIAL and adds the marked GROUP BY.
	 */
	private NativeSql montaSqlCompras() throws Exception {
		NativeSql sqlCompras = loadQueCompras();
		sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra())).appendSql(" >= :DataTelaI");
		sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra())).appendSql(" <= :DataTelaF");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlCompras, config.loadFilter("_filtro.compras",manualAlias));
		adicionarFiltroRapidoGOL(sqlCompras, false);
		adicionarFiltroCentalCertificacao(sqlCompras, "TGFCAB", config.getUserID());
		sqlCompras.setNamedParameter("GOLSINAL", BigDecimal.valueOf(1L));
		sqlCompras.setNamedParameter("DataTelaI", dtInicioDia);
		sqlCompras.setNamedParameter("DataTelaF", dtFimDia);
		// Every condition has to be appended before " ) PARCIAL" closes the inner select; the
		// marked GROUP BY applies to the outer one.
		sqlCompras.appendSql(" ) PARCIAL");
		sqlCompras.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
		return sqlCompras;
	}
	
	/**
	 * Sales counterpart of montaSqlCompras, bound with GOLSINAL -1, with two variants handled
	 * before the inner query is closed.
	 */
	private NativeSql montaSqlVendas() throws Exception {
		NativeSql sqlVendas = loadQueVendas();
		sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
		sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DataTelaF");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlVendas, config.loadFilter("_filtro.vendas",manualAlias));
		adicionarFiltroRapidoGOL(sqlVendas, false);
		adicionarFiltroCentalCertificacao(sqlVendas, "TGFCAB", config.getUserID());
		sqlVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1L));
		sqlVendas.setNamedParameter("DataTelaI", dtInicioDia);
		sqlVendas.setNamedParameter("DataTelaF", dtFimDia);
		
		// Title-type variant: the subtype comes from TGFTIT and the value from installment
		// VLRDESDOB, with TGFTIT and TGFFIN joined through the note. The search texts depend on
		// loadQueVendas: with somaOutros it already added VLROUTROS to the aggregate, so that
		// longer text is the one replaced.
		if (config.isTipoTituloVendas()) {
			StringUtils.replaceString(
				"TGFTPV.SUBTIPOVENDA",
				"TGFTIT.SUBTIPOVENDA",
				sqlVendas.getSqlBuf(),
				false
			);
			
			if (config.isSomaOutros()) {
				StringUtils.replaceString(
						"VLRNOTA-TOTITENS + VLROUTROS)",
						"VLRDESDOB)",
						sqlVendas.getSqlBuf(),
						false
					);
			} else {
				StringUtils.replaceString(
					"VLRNOTA-TOTITENS)",
					"VLRDESDOB)",
					sqlVendas.getSqlBuf(),
					false
				);
			}
			
			StringUtils.replaceString(
				"(TGFCAB.VLRNOTA) AS VLRNOTA,",
				"TGFFIN.VLRDESDOB," ,
				sqlVendas.getSqlBuf(),
				false
			);
			
			StringUtils.replaceString(
				"/* ${tabelasTipoTitulo} */",
				", TGFTIT, TGFFIN",
				sqlVendas.getSqlBuf(),
				false
			);
			
			StringUtils.replaceString(
				"/*InicioTerceiros*/",
				"/*InicioTerceiros ",
				sqlVendas.getSqlBuf(),
				false
			);
			
			StringUtils.replaceString(
				"/*FimTerceiros*/",
				" FimTerceiros*/ 0 ",
				sqlVendas.getSqlBuf(),
				false
			);

			// These joins stay inside the inner select because they come before " ) PARCIAL".
			sqlVendas.appendSql(" AND TGFCAB.NUNOTA = TGFFIN.NUNOTA");
			sqlVendas.appendSql(" AND TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT");
			sqlVendas.appendSql(" ) PARCIAL");
			sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
		} else {
			// Otherwise, when configured, retained taxes are added inside the total by rewriting
			// ") AS TOTAL".
			if (config.isConsideraImpostoRetidoNota()) {
				StringUtils.replaceString(
					") AS TOTAL",
					"+VLRRETIDO) AS TOTAL",
					sqlVendas.getSqlBuf(),
					false
				);
			}
		
			sqlVendas.appendSql(" ) PARCIAL");
			sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
		}
		
		return sqlVendas;
	}
	
	/**
	 * Sales detail base built on queComprasVendas.sql, with the same filters as montaSqlVendas but
	 * no inner query to close. The title-type variant rewrites the aggregate to sum
	 * TGFFIN.VLRDESDOB, which is the text getNotasComprasOuVendasPeriodo replaces.
	 */
	private NativeSql montaSqlNotasVendas() throws Exception { 
		NativeSql sqlVendas = loadQueComprasVendas();
		sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
		sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DataTelaF");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlVendas, config.loadFilter("_filtro.vendas",manualAlias));
		adicionarFiltroRapidoGOL(sqlVendas, false);
		adicionarFiltroCentalCertificacao(sqlVendas, "TGFCAB", config.getUserID());
		sqlVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1L));
		sqlVendas.setNamedParameter("DataTelaI", dtInicioDia);
		sqlVendas.setNamedParameter("DataTelaF", dtFimDia);

		if (config.isTipoTituloVendas()) {
			StringUtils.replaceString(
				"TGFTPV.SUBTIPOVENDA",
				"TGFTIT.SUBTIPOVENDA",
				sqlVendas.getSqlBuf(),
				false
			);
			
			if (config.isSomaOutros()) {
				StringUtils.replaceString(
						"TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)",
						"TGFFIN.VLRDESDOB)",
						sqlVendas.getSqlBuf(),
						false
					);
			} else {
				StringUtils.replaceString(
					"TGFCAB.VLRNOTA)",
					"TGFFIN.VLRDESDOB)",
					sqlVendas.getSqlBuf(),
					false
				);
			}
			StringUtils.replaceString(
				"/* ${tabelasTipoTitulo} */",
				", TGFTIT, TGFFIN",
				sqlVendas.getSqlBuf(),
				false
			);	

			sqlVendas.appendSql(" AND TGFCAB.NUNOTA = TGFFIN.NUNOTA");
			sqlVendas.appendSql(" AND TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT");
			sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");			
		} else {
		
		sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
		}

		return sqlVendas;
    }

	/**
	 * Purchase detail base: the same steps on the purchase date column and filter, with GOLSINAL 1
	 * and the marked GROUP BY.
	 */
	private NativeSql montaSqlNotasCompras() throws Exception {
		NativeSql sqlCompras = loadQueComprasVendas();
		sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra())).appendSql(" >= :DataTelaI");
		sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra())).appendSql(" <= :DataTelaF");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlCompras, config.loadFilter("_filtro.compras",manualAlias));
		adicionarFiltroRapidoGOL(sqlCompras, false);
		adicionarFiltroCentalCertificacao(sqlCompras, "TGFCAB", config.getUserID());
		sqlCompras.setNamedParameter("GOLSINAL", BigDecimal.valueOf(1L));
		sqlCompras.setNamedParameter("DataTelaI", dtInicioDia);
		sqlCompras.setNamedParameter("DataTelaF", dtFimDia);
		sqlCompras.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
		return sqlCompras;
	}
	
	/**
	 * Filters the request's menu items in place. An item is removed through the iterator when its
	 * resourceID is missing or unknown, its sigla lacks authorization, or bloqueiaAcessoJivaW
	 * blocks it. A kept item gets id, description and onclick from the static table, then enable,
	 * order and show from its saved analysis; order must parse as a number when an analysis
	 * exists.
	 */
	private static void buildItensMenu(EntityFacade dwfFacade, WorkspaceHelper workspaceHelper, JsonArray itens, Map<String, Element> mapAnalises, BigDecimal codUsu, MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization, boolean modoAutomatico) throws Exception {
		JsonObject itemObj = null;
		Element analise = null;
		String show = null;
		for(Iterator<JsonElement> iterator = itens.iterator(); iterator.hasNext();) {
			itemObj = (JsonObject) iterator.next();
			if (itemObj.get("resourceID") != null && resourceIdToItemMenuGOL.containsKey(itemObj.get("resourceID").getAsString())) {
				ItemMenuGOL itemMenu = resourceIdToItemMenuGOL.get(itemObj.get("resourceID").getAsString());
				if (itemMenu != null && mgeResourceAuthorization.hasAuthorization(itemMenu.sigla) && !bloqueiaAcessoJivaW(itemMenu.sigla)) {
					itemObj.addProperty("id", itemMenu.id);
					itemObj.addProperty("description", itemMenu.descricao);
					// The session id comes from the current service request, so the call needs a
					// ServiceContext with an HTTP request.
					String mgeSession = ServiceContext.getCurrent().getHttpRequest().getSession().getId();
					itemObj.addProperty("onclick", itemMenu.onclick.replace("${mge.session.id}", mgeSession).replace("${resourceID}", itemMenu.resourceId));
					analise = mapAnalises.get(itemMenu.resourceId);
					// Refresh is sent only in automatic mode. It is 12 unless the saved analysis
					// carries a refresh value.
					int refreshTime = 12; //padrão
					if (analise != null) {
						itemObj.addProperty("enable", Boolean.valueOf(analise.getAttributeValue("enable")));
						itemObj.addProperty("order", Integer.valueOf(Integer.parseInt(analise.getAttributeValue("order"))));
						show = analise.getAttributeValue("show");
						if (show != null) {
							itemObj.addProperty("show", Boolean.valueOf(show));
						}
						
						if (modoAutomatico) {
							refreshTime = analise.getAttributeValue("refresh") != null ? Integer.parseInt(analise.getAttributeValue("refresh")) : refreshTime;
						}
					} 
					if (modoAutomatico) {//Só inclui caso seja automático
						itemObj.addProperty("refresh", Integer.valueOf(refreshTime));
					}
				} else {
					iterator.remove();
				}
			} else {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Outside the profile checked by isJivaW, nothing is blocked. Inside it, a sigla passes when
	 * it is listed in telasJivaWLiberadasSemBI or when SASUtil reports the optional as present.
	 */
	private static boolean bloqueiaAcessoJivaW(String sigla) {
		if (!ApplicationProfileManager.getInstance().isJivaW()) {
			return false;
		}

		if (telasJivaWLiberadasSemBI.contains(sigla) || SASUtil.temOpcional("20456")) {
			return false;
		}

		return true;
	}
	
	public String getCRs() {
		return CRs;
	}
	
	/**
	 * Setters return this for chaining. A null value turns that filter off.
	 */
	public GerenteOnLineHelper setCRs( String cRs ) {
		CRs = cRs;
		return this;
	}

	public GerenteOnLineHelper setTOPs( String tOPs ) {
		TOPs = tOPs;
		return this;
	}
	
	public GerenteOnLineHelper setCidades( String cidades ) {
		this.cidades = cidades;
		return this;
	}
	
	public GerenteOnLineHelper setEstados( String estados ) {
		this.estados = estados;
		return this;
	}
	
	public GerenteOnLineHelper setEmpresas( String empresas ) {
		this.empresas = empresas;
		return this;
	}
	
	public GerenteOnLineHelper setVendedores( String vendedores ) {
		this.vendedores = vendedores;
		return this;
	}
	
	public GerenteOnLineHelper setGerentes( String gerentes ) {
		this.gerentes = gerentes;
		return this;
	}
	
	public GerenteOnLineHelper setNaturezas( String naturezas ) {
		this.naturezas = naturezas;
		return this;
	}
	
	public GerenteOnLineHelper setProdutos( String produtos ) {
		this.produtos = produtos;
		return this;
	}
	
	public GerenteOnLineHelper setGrupoProdutos( String grupoProdutos )  {
		this.grupoProdutos = grupoProdutos;
		return this;
	}

	public GerenteOnLineHelper setMarcas( String marcas )  {
		this.marcas = marcas;
		return this;
	}

	public GerenteOnLineHelper setParceiros( String parceiros )  {
		this.parceiros = parceiros;
		return this;
	}

	public GerenteOnLineHelper setProjetos( String projetos )  {
		this.projetos = projetos;
		return this;
	}
	
	public GerenteOnLineHelper setRegioesVenda( String regioesVenda )  {
		this.regioesVenda = regioesVenda;
		return this;
	}
	
	/**
	 * Fills requestBody in place, reading "itens", "chave" and the optional "modoAutomatico" flag.
	 * Outside automatic mode it adds params, refreshTime and the consolidation options. It then
	 * loads the saved XML for the key and copies per-analysis settings, saved params and the
	 * userID, tour and tourVersion attributes. Finally it prunes and decorates the menu items and
	 * sets hasAcessPreferencias.
	 */
	public static void buildConfig(EntityFacade dwfFacade, JdbcWrapper jdbc, JsonObject requestBody, BigDecimal codUsu) throws Exception {
		JsonArray itens = requestBody.getAsJsonArray("itens");
		String configName = requestBody.getAsJsonPrimitive("chave").getAsString();
		boolean modoAutomatico = (requestBody.getAsJsonPrimitive("modoAutomatico") == null ? false : requestBody.getAsJsonPrimitive("modoAutomatico").getAsBoolean());
		JsonObject params = new JsonObject();
		
		if (!modoAutomatico) {//Só inclui params e refreshTime, caso esteja ativo o dashboard
			// params is attached before it is filled. The later additions still show up because
			// requestBody holds the same JsonObject.
			requestBody.add("params", params);
			requestBody.addProperty("refreshTime", Integer.valueOf(MGECoreParameter.getParameterAsInt("com.gol.refresh.analises")));

			//Adiciona configuração de consolidações no objeto de configurações
			requestBody.add("consolidacaoOpt", buildAcessosConsolidacoes(dwfFacade,jdbc,codUsu));
		}

		Element configElem = null;
		// Any failure loading the configuration is ignored and leaves configElem null, so no saved
		// settings apply.
		try {
			configElem = getConfig(dwfFacade, configName, "T", codUsu);
		} catch(Exception e) {}

		Map<String, Element> mapAnalises = new HashMap<String, Element>();
		if (configElem != null) {
			if (configElem.getChild("analises") != null) {
				List<Element> analisesConfig = configElem.getChild("analises").getChildren("analise");
				String resourceID = null;
				for (Element element : analisesConfig) {
					resourceID = element.getAttributeValue("resourceID");
					mapAnalises.put(resourceID, element);
				}
			}
			if (!modoAutomatico && configElem.getChild("params") != null) {
				List<Element> paramsList = configElem.getChild("params").getChildren();
				for (Element element : paramsList) {
					
					// A periodo element becomes an object holding its dtIni and dtFim attributes.
					// Any other child is stored as its name and text.
					if ("periodo".equals(element.getName())) {
						JsonObject periodo = new JsonObject();
						periodo.addProperty("dtIni", element.getAttributeValue("dtIni"));
						periodo.addProperty("dtFim", element.getAttributeValue("dtFim"));
						params.add(element.getName(), periodo);
						continue;
					}
					
					params.addProperty(element.getName(), element.getValue());
				}
			}
			// getConfig sets a userID attribute when it falls back to the configuration of user 0.
			if (configElem.getAttribute("userID") != null) {
				requestBody.addProperty("userID", configElem.getAttributeValue("userID"));
			}
			if (configElem.getAttribute("tour") != null) {
				requestBody.addProperty("tour", configElem.getAttributeValue("tour"));
			}
			if (configElem.getAttribute("tourVersion") != null) {
				requestBody.addProperty("tourVersion", configElem.getAttributeValue("tourVersion"));
			}
		}
		MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(RESOURCE_ID_GERENTE_ONLINE, codUsu);
		WorkspaceHelper workspaceHelper = null;
		// WorkspaceHelper resources are released in finally, even when menu building throws.
		try {
			workspaceHelper = new WorkspaceHelper(jdbc);
			buildItensMenu(dwfFacade, workspaceHelper, itens, mapAnalises, codUsu, mgeResourceAuthorization, modoAutomatico);
		} finally {
			WorkspaceHelper.releaseResources(workspaceHelper);
		}
		
		// Preferences access is checked on the sigla pref of the dashboard resource.
		requestBody.add("hasAcessPreferencias", new JsonPrimitive(Boolean.valueOf(mgeResourceAuthorization.hasAuthorization("pref"))));
	}
	
	/**
	 * Returns the consolidations the user may read, ordered by description, each with its code,
	 * description, grouping flags and last run time. A "Dados on-line" entry with code -1 and
	 * every flag true follows them. When the consolidation parameter is off, the array is empty
	 * and lacks even the on-line entry.
	 */
	private static JsonArray buildAcessosConsolidacoes(EntityFacade dwfFacade,JdbcWrapper jdbc,BigDecimal codUsu) throws Exception { 

		SimpleDateFormat dtFormat  = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		JsonArray result = new JsonArray();
		
		if (!MGECoreParameter.getParameterAsBoolean("com.gol.usar.consolidacao.dados"))   {
			return result;
		}
		
		
		// Carrega as consolidações que o usuário pode consultar
		NativeSql sql = new NativeSql(jdbc);
		// User 0 sees every configuration. Other users see those granted to them directly, plus
		// those granted to their group as long as they have no TGFUCM row of their own with
		// CONSULTAR 'N'.
		if(codUsu.intValue() == 0) {
			sql.appendSql("SELECT CODCONFIG, DESCRICAO, DHULTEXEC, AGRUPAPARC, AGRUPAVENDEDOR, AGRUPACENCUS,AGRUPANATUREZA,AGRUPAPROJETO,AGRUPATOP,AGRUPALOCAL FROM TGFCMV ");
		} else {
			sql.appendSql("SELECT DISTINCT TGFCMV.CODCONFIG, TGFCMV.DESCRICAO, DHULTEXEC, AGRUPAPARC, AGRUPAVENDEDOR, AGRUPACENCUS,AGRUPANATUREZA,AGRUPAPROJETO,AGRUPATOP,AGRUPALOCAL FROM TGFUCM,TGFCMV "); 
			sql.appendSql(" WHERE ");
			sql.appendSql("TGFUCM.CODCONFIG = TGFCMV.CODCONFIG");
			sql.appendSql(" AND (");
			sql.appendSql(" ( TGFUCM.CODGRUPO = :CODGRUPO AND TGFUCM.CONSULTAR = 'S' AND NOT EXISTS (SELECT 1 FROM TGFUCM TGFUCM2 WHERE TGFUCM2.CODUSU = :CODUSU AND TGFUCM2.CONSULTAR = 'N') ) ");
			sql.appendSql(" OR ");
			sql.appendSql("( TGFUCM.CODUSU = :CODUSU AND TGFUCM.CONSULTAR = 'S') ) ");
			 
			// The user's group is read from the Usuario entity to bind CODGRUPO.
			DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
			sql.setNamedParameter("CODUSU", confVO.asBigDecimal("CODUSU"));
			sql.setNamedParameter("CODGRUPO", confVO.asBigDecimal("CODGRUPO"));
		}
		 
		sql.appendSql(" ORDER BY DESCRICAO ");
		
		ResultSet rset = sql.executeQuery();
		
		JsonObject consolidacao;
		while(rset.next()) {
			consolidacao = new JsonObject();
			
			consolidacao.add("data", new JsonPrimitive(Integer.valueOf(rset.getInt("CODCONFIG"))));
			consolidacao.add("value", new JsonPrimitive(rset.getString("DESCRICAO")));
			consolidacao.add("agrupaParc", new JsonPrimitive(Boolean.valueOf(("S".equals(rset.getString("AGRUPAPARC"))))));
			consolidacao.add("agrupaVendedor", new JsonPrimitive(Boolean.valueOf(("S".equals(rset.getString("AGRUPAVENDEDOR"))))));
			consolidacao.add("agrupaCencus", new JsonPrimitive(Boolean.valueOf(("S".equals(rset.getString("AGRUPACENCUS"))))));
			consolidacao.add("agrupaNatureza", new JsonPrimitive(Boolean.valueOf(("S".equals(rset.getString("AGRUPANATUREZA"))))));
			consolidacao.add("agrupaProjeto", new JsonPrimitive(Boolean.valueOf(("S".equals(rset.getString("AGRUPAPROJETO"))))));
			consolidacao.add("agrupaTop", new JsonPrimitive(Boolean.valueOf(("S".equals(rset.getString("AGRUPATOP"))))));
			consolidacao.add("agrupaLocal", new JsonPrimitive(Boolean.valueOf(("S".equals(rset.getString("AGRUPALOCAL"))))));
			
			// The last run time is formatted as dd/MM/yyyy HH:mm:ss and sent only when present.
			if (rset.getString("DHULTEXEC") != null) {
				consolidacao.add("dhultexec", new JsonPrimitive(dtFormat.format(rset.getTimestamp("DHULTEXEC"))));
			}
			
			result.add(consolidacao);
		}

		//Adiciona opção online na combobox
		consolidacao = new JsonObject();
		
		consolidacao.addProperty("data", BigDecimal.valueOf(-1));  
		consolidacao.addProperty("value", "Dados on-line");		
		consolidacao.add("agrupaParc", new JsonPrimitive(Boolean.valueOf((true))));
		consolidacao.add("agrupaVendedor", new JsonPrimitive(Boolean.valueOf((true))));
		consolidacao.add("agrupaCencus", new JsonPrimitive(Boolean.valueOf((true))));
		consolidacao.add("agrupaNatureza", new JsonPrimitive(Boolean.valueOf((true))));
		consolidacao.add("agrupaProjeto", new JsonPrimitive(Boolean.valueOf((true))));
		consolidacao.add("agrupaTop", new JsonPrimitive(Boolean.valueOf((true))));
		consolidacao.add("agrupaLocal", new JsonPrimitive(Boolean.valueOf((true))));

		result.add(consolidacao);
		return result;
	}
	
	/**
	 * Loads the configuration stored for key, type and user and returns its root element. If that
	 * lookup fails with a persistence or finder error, it retries with user 0 and tags the root
	 * with a userID attribute of 0, which buildConfig copies into the request. Other exceptions,
	 * and a failed retry, give null.
	 */
	private static Element getConfig( EntityFacade dwfFacade, String chave, String tipo, BigDecimal userID ) throws Exception {
		Element configElem = null;
		
		try {
			DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });
			// CONFIG is stored as a char array and parsed into a JDOM document. Detaching the root
			// separates it from that document.
			Document doc = XMLUtils.buildDocumentFromString(new String((char[])confVO.getProperty("CONFIG")));
			configElem = doc.detachRootElement();
		} catch(Exception exception) {
			if (exception instanceof PersistenceException || exception instanceof FinderException) {
				userID = BigDecimal.ZERO;
				try {
					DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });
					Document doc = XMLUtils.buildDocumentFromString(new String((char[])confVO.getProperty("CONFIG")));
					configElem = doc.detachRootElement();
					XMLUtils.addAttributeElement(configElem, "userID", userID);
				}
					catch (PersistenceException t) {
					}
					catch (FinderException t) {
					}

			}
		}
		
		return configElem;
	}
	

	/**
	 * Fixed description of one dashboard menu entry: menu id, resource ID, authorization sigla,
	 * label and onclick template.
	 */
	static class ItemMenuGOL {
		private String id;
		private String resourceId;
		private String sigla;
		private String descricao;
		private String onclick;
		
		ItemMenuGOL(String id, String resourceId, String sigla, String descricao, String onclick) {
			this.id 		= id;
			this.resourceId = resourceId;
			this.sigla 		= sigla;  
			this.descricao 	= descricao;
			this.onclick 	= onclick;
		}
	}

	public boolean isRemoveSQLCommentsGOL() {
		return removeSQLCommentsGOL;
	}
	
	/**
	 * Switches on or off the template join sections that adicionarFiltroRapidoGOL enables. The
	 * *Periodo methods also set this to true.
	 */
	public void setRemoveSQLCommentsGOL(boolean removeSQLCommentsGOL) {
		this.removeSQLCommentsGOL = removeSQLCommentsGOL;
	}

	/**
	 * Chooses between excluding every provision and excluding only settled ones with ORIGEM 'E',
	 * for the title queries built afterwards.
	 */
	public void setConsiderarProvisoes(boolean value) {
		this.isConsiderarProvisoes = value;
	} 
}
