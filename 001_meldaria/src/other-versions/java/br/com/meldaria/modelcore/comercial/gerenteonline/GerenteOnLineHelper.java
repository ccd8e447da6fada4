package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class GerenteOnLineHelper {
  
  public static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  /**
   * Resource whose authorization object buildConfig consults, both for each menu item's sigla and
   * for the "pref" preferences flag.
   */
  private static final String RESOURCE_ID_GERENTE_ONLINE = "br.com.meldaria.comercial.analise.con.gerente.online";

  /**
   * Marker kept in the SQL text where extra FROM tables are spliced in;
   * adicionarFiltroPersonalizado inserts its tables just before it and leaves it in place, so
   * later replacements in getNotasComprasOuVendasPeriodo, getNotasNoPrazo and
   * getTitulosReceitasDespesasPeriodo can still find it.
   */
  public static final String TABLES_PLACEHOLDER = "/* ${tabelas} */";

  /**
   * Readable names for the retornarNotas flag of the static quick filter: true wraps product
   * conditions in an EXISTS subquery, false writes them as direct joins with TGFITE and TGFPRO.
   */
  public static final boolean RETORNAR_NOTAS = true;
  public static final boolean NAO_RETORNAR_NOTAS = !RETORNAR_NOTAS;
  /**
   * Readable names for the financeiro flag: FINANCEIRO makes quick filters target the TGFFIN
   * alias, CONTABIL the TGFCAB alias.
   */
  public static final boolean FINANCEIRO = true;
  public static final boolean CONTABIL = !FINANCEIRO;

  /**
   * Date column of TGFCAB used for period bounds, chosen per query by the TipoData held in the
   * configuration; filled once in the static block.
   */
  public static Map<TipoData,String> TIPO_DATA_QUERY;
  /**
   * Sign values compared with TGFTOP.GOLSINAL: purchases are 1, sales -1. Only intValue() is
   * compared, so any BigDecimal with the same integer part counts as a match.
   */
  public static BigDecimal COMPRA = BigDecimal.ONE;
  public static BigDecimal VENDA = BigDecimal.ONE.negate();
  /**
   * RECDESP values of TGFFIN: receitas are 1, despesas -1.
   */
  public static BigDecimal RECEITA = BigDecimal.ONE;
  public static BigDecimal DESPESA = BigDecimal.ONE.negate();

  /**
   * Connection wrapper that every NativeSql built here runs on; its dialect (0 or other) chooses
   * between plain date subtraction and DATEDIFF.
   */
  private JdbcWrapper jdbc;
  /**
   * Source of date types, saved filters (loadFilter), value options and the user id used for
   * parameters and certification rules.
   */
  private GerenteOnLineConfig config;

  /**
   * Per-user switches read once in the constructor; each is true when its parameter equals 1, and
   * loadQueRecDesp adds the matching column to the net-value sum.
   */
  private boolean paramJuros;
  private boolean paramMulta;
  private boolean paramVendor;
  private boolean paramDespCart;
  private boolean paramDesconto;
  private boolean paramISS;
  private boolean paramIRF;
  private boolean paramINSS;
  private boolean paramVlrLiquido;
  private BigDecimal paramDiasInadimpl;
  /**
   * Window bounds shared by the query builders: dtInicioDia is midnight of the start day, dtFimDia
   * 23:59:59 of the end day, and dtInicioMes midnight of the first day of the month, set only by
   * atualizarDatas.
   */
  private Timestamp dtInicioDia;
  private Timestamp dtFimDia;
  private Timestamp dtInicioMes;
  /**
   * Bounds for agrupamento 'T', where receivables and payables are filtered by DTVENC between them
   * instead of by term buckets; set through setPerIni and setPerFin.
   */
  private Timestamp perIni;
  private Timestamp perFin;
  /**
   * Quick-filter value lists passed to the SQLUtils IN-clause builders; null means no filter on
   * that column. A non-null cidades, estados or regioesVenda also pulls TGFPAR into the query, and
   * estados pulls in TSICID.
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
  /**
   * Grouping code; the only value tested in this class is 'T', compared case-insensitively.
   */
  private String agrupamento;

  /**
   * When true, the instance quick filter first switches on the commented join sections of the
   * loaded SQL. The period methods set it to true; otherwise it keeps whatever value was last set.
   */
  private boolean removeSQLCommentsGOL;
  /**
   * Chooses how product filters reach items: true means TGFITE is already joined (its JOIN_TGFITE
   * section enabled) and conditions are appended directly; false wraps them in an EXISTS subquery
   * so a note is not repeated once per item.
   */
  private boolean fazJoinComTGFITE ;
  /**
   * When true, provisional titles count except those already settled with ORIGEM 'E'; when false
   * only titles with PROVISAO = 'N' count.
   */
  private boolean isConsiderarProvisoes;

  /**
   * Built-in dashboard menu items keyed by resourceID; buildItensMenu drops any client item whose
   * resourceID is not in this map.
   */
  private static final Map<String,ItemMenuGOL> resourceIdToItemMenuGOL = new HashMap<String,ItemMenuGOL>();

  /**
   * Siglas of items that stay available under the isJivaW() profile even without the optional
   * checked through SASUtil.temOpcional.
   */
  private static final Set<String> telasJivaWLiberadasSemBI = new HashSet<String>();
  
  static {
    // Each entry holds id, resourceID, sigla (the authorization key), description and an onclick
    // URL template whose ${mge.session.id} and ${resourceID} tokens are filled in by
    // buildItenMenuObj; nuDsb selects the built-in dashboard.
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.CicloOperacional", new ItemMenuGOL("1", "br.com.meldaria.mgecom.gol.CicloOperacional", "ciclofin", "Ciclo Operacional Financeiro", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-35&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ImpostosNovo", new ItemMenuGOL("2", "br.com.meldaria.mgecom.gol.ImpostosNovo", "imp", "Impostos", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-28&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.MargemDeContribuicao", new ItemMenuGOL("3","br.com.meldaria.mgecom.gol.MargemDeContribuicao", "margcont", "Margem de Contribuição" , "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-27&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.PrazosComprasVendas", new ItemMenuGOL("4","br.com.meldaria.mgecom.gol.PrazosComprasVendas", "prazocv", "Prazos Compras e Vendas", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-31&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ReceitasDespesas", new ItemMenuGOL("6","br.com.meldaria.mgecom.gol.ReceitasDespesas", "recdesp", "Receitas e Despesas", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-32&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ReceitasDespesasVencidas", new ItemMenuGOL("7","br.com.meldaria.mgecom.gol.ReceitasDespesasVencidas", "recdespven", "Receitas/Despesas Vencidas e a Vencer", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-33&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ResultadosGeraisNovo", new ItemMenuGOL("8","br.com.meldaria.mgecom.gol.ResultadosGeraisNovo", "resger", "Resultados Gerais", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-29&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorGrupo", new ItemMenuGOL("9","br.com.meldaria.mgecom.gol.VendasPorGrupo", "vengrup", "Vendas por Grupo", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-26&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorMarca", new ItemMenuGOL("10","br.com.meldaria.mgecom.gol.VendasPorMarca", "venmarca", "Vendas por Marca", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-36&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorParceiros", new ItemMenuGOL("11","br.com.meldaria.mgecom.gol.VendasPorParceiros", "venparc", "Vendas por Parceiros", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-24&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorProduto", new ItemMenuGOL("12","br.com.meldaria.mgecom.gol.VendasPorProduto", "vendprod", "Vendas por Produto", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-25&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorSubtipo", new ItemMenuGOL("13","br.com.meldaria.mgecom.gol.VendasPorSubtipo", "vendsub", "Vendas por Subtipo", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-22&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorVendedor", new ItemMenuGOL("14","br.com.meldaria.mgecom.gol.VendasPorVendedor", "vendven", "Vendas por Vendedor", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-23&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ComprasVendas", new ItemMenuGOL("15","br.com.meldaria.mgecom.gol.ComprasVendas", "compvend", "Compras e Vendas", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-34&resourceID=${resourceID}"));
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ComprasVendasDevolucoes", new ItemMenuGOL("16","br.com.meldaria.mgecom.gol.ComprasVendasDevolucoes", "compvendev", "Compras/Vendas e suas Devoluções", "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-30&resourceID=${resourceID}"));
    // This item has an empty onclick template, so its rendered onclick stays empty after token
    // substitution.
    resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.DesempenhoProdutos", new ItemMenuGOL("17", "br.com.meldaria.mgecom.gol.DesempenhoProdutos", "desproduto", "Desempenho de Produtos", ""));
    
    // All five TipoData values are mapped below, so get never returns null for a non-null date
    // type.
    TIPO_DATA_QUERY = new EnumMap<GerenteOnLineHelper.TipoData, String>(GerenteOnLineHelper.TipoData.class);
    TIPO_DATA_QUERY.put(TipoData.NEGOCIACAO, "TGFCAB.DTNEG");
    TIPO_DATA_QUERY.put(TipoData.MOVIMENTO, "TGFCAB.DTMOV");
    TIPO_DATA_QUERY.put(TipoData.FATURAMENTO, "TGFCAB.DTFATUR");
    TIPO_DATA_QUERY.put(TipoData.VALIDADE, "TGFCAB.DTVAL");
    TIPO_DATA_QUERY.put(TipoData.ENTRADA_SAIDA, "TGFCAB.DTENTSAI");
    
    telasJivaWLiberadasSemBI.add("venparc");
    telasJivaWLiberadasSemBI.add("resger");
    telasJivaWLiberadasSemBI.add("imp");
    telasJivaWLiberadasSemBI.add("vendsub");
    telasJivaWLiberadasSemBI.add("vendven");
  }

  /**
   * Reads the per-user parameters immediately, so config and its user id must already be set; a
   * later setConfig does not re-read them.
   */
  public GerenteOnLineHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
    this.jdbc = jdbc;
    this.config = config;

    inicializarParametros();
  }

  /**
   * Replaces the configuration used for filters, date types and value options only; the parameters
   * read in the constructor remain those of the first config's user.
   */
  public void setConfig(GerenteOnLineConfig config) {
    this.config = config;
  }

  /**
   * Totals sales between two dates by negotiation subtype. The bounds are widened to whole days,
   * midnight of dtIni to 23:59:59 of dtFim, and TGFITE joins are forced on so product filters join
   * items directly. totalMes ends up holding the whole period's sum, because
   * atualizaValorSubTipoResultado adds every row to it and nothing overwrites it here.
   */
  public Resultado getVendasPeriodo(Timestamp dtIni, Timestamp dtFim) throws Exception {
    this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
    this.dtFimDia = getDayEnd(dtFim);
    this.removeSQLCommentsGOL = true;
    this.fazJoinComTGFITE=true;

    NativeSql sqlVendas = montaSqlVendas();
    Resultado vendas = new Resultado();
    // With a product, group or brand filter the note total is swapped for the item total
    // TGFITE.VLRTOT, so only the value of the matching items is summed rather than the whole note
    // once per joined item.
    if (usaValorTotalPorItem()) {
       String stringToReplace = config.isSomaOutros() ? "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS" : "TGFCAB.VLRNOTA";
       StringUtils.replaceString(stringToReplace, "TGFITE.VLRTOT", sqlVendas.getSqlBuf(), true);
     }
    ResultSet rsetVendasDia = sqlVendas.executeQuery();
    while (rsetVendasDia.next()) {
      String subTipoVenda = rsetVendasDia.getString(1);
      // A null sum counts as 0 and is rounded to 2 places before being added as a double.
      double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasDia.getBigDecimal(2)), 2).doubleValue();
      atualizaValorSubTipoResultado(vendas, subTipoVenda, total);
    }
    return vendas;
  }

  /**
   * Lists the individual notes of one negotiation subtype in a period, for sales when compraVenda
   * equals VENDA (-1) and for purchases otherwise. The aggregate note query is reused: its SUM
   * column is replaced by note columns, the grouping section is commented out, and the seller and
   * company joins plus the subtype condition are appended.
   */
  public Collection<Object[]> getNotasComprasOuVendasPeriodo(BigDecimal compraVenda, Timestamp dtIni, Timestamp dtFim, BigDecimal subTipo) throws Exception {
    this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
    this.dtFimDia = getDayEnd(dtFim);
    this.removeSQLCommentsGOL = true;
    // Product filters go through EXISTS here, so each note appears once.
    this.fazJoinComTGFITE=false;

    NativeSql sql = null;
    if (compraVenda.intValue() == VENDA.intValue()) {
      sql = montaSqlNotasVendas();
    } else {
      sql = montaSqlNotasCompras();
    }
    inserirComentarios(sql.getSqlBuf());

    // With sale subtypes taken from the title type, notes are joined to TGFFIN and yield one row
    // per TGFFIN row, so DISTINCT collapses them and the note's own VLRNOTA is selected.
    if (compraVenda.intValue() == VENDA.intValue() && config.isTipoTituloVendas()) {
      StringUtils.replaceString("SUM(TGFFIN.VLRDESDOB) AS TOTAL", "DISTINCT TGFCAB.NUNOTA, TGFCAB.DTNEG, TGFCAB.VLRNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER ", sql.getSqlBuf(), true);
    } else {
      // Otherwise the note total column follows somaOutros, and the alias VLRNOTA keeps it
      // readable by name below.
      String stringToReplace = config.isSomaOutros() ? "SUM(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) AS TOTAL" : "SUM(TGFCAB.VLRNOTA) AS TOTAL";
      String vlrNota = config.isSomaOutros() ? ", TGFCAB.VLRNOTA + TGFCAB.VLROUTROS VLRNOTA" : ", TGFCAB.VLRNOTA";
      
      StringUtils.replaceString(stringToReplace, " TGFCAB.NUNOTA, TGFCAB.DTNEG, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER " + vlrNota, sql.getSqlBuf(), true);
    }

    // Insere TGFVEN e TSIEMP na query após tabelas
    StringUtils.replaceString(TABLES_PLACEHOLDER, " ,TGFVEN, TSIEMP ", sql.getSqlBuf(), true);
    
    // The partner FROM and WHERE sections are enabled because each row reads NOMEPARC and
    // RAZAOSOCIAL from TGFPAR.
    sql.removeSQLComment("FROM_TGFPAR");
    sql.appendSql(" AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
    sql.appendSql(" AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
    sql.removeSQLComment("WHERE_TGFPAR");
    // The subtype is matched on the same table that supplied it: TGFTIT when sales use the title
    // type, TGFTPV otherwise.
    if (config.isTipoTituloVendas() && compraVenda.intValue() == VENDA.intValue()) {
      sql.appendSql(" AND TGFTIT.SUBTIPOVENDA = :SUBTIPO");
    } else {
      sql.appendSql(" AND TGFTPV.SUBTIPOVENDA = :SUBTIPO");
    }
    sql.setNamedParameter("SUBTIPO", subTipo);

    ResultSet rs = sql.executeQuery();
    Collection<Object[]> result = new ArrayList<Object[]>();
    // A parameter value of 0 shows the partner's NOMEPARC; any other value, or null, shows
    // RAZAOSOCIAL.
    BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
    String parceiroNormalized = null;
    while (rs.next()) {
      if( (nomeRazaoParc != null) && (BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) ) {
        // Angle brackets become &lsaquo; and &rsaquo; so the name cannot be read as markup when
        // shown.
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }else {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }
      // Row layout: note number, date, value, retained value, partner code, partner name, company
      // code and name, seller code and nickname, operation type code and description.
      result.add(new Object[] {rs.getBigDecimal("NUNOTA"), rs.getTimestamp("DTNEG"), rs.getBigDecimal("VLRNOTA"), rs.getBigDecimal("VLRRETIDO"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getBigDecimal("CODEMP"), rs.getString("NOMEFANTASIA"), rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"), rs.getBigDecimal("CODTIPOPER"), rs.getString("DESCROPER")});
    }
    return result;
  }

  /**
   * Day and month-to-date figures for dtRef with no extra dashboard filters.
   */
  public Resultado getVendas(Timestamp dtRef) throws Exception {
    return getVendas(dtRef, null);
  }

  /**
   * Fills sales totals for the day of dtRef, the month to date, and returns for both. The same
   * NativeSql runs twice: first grouped by subtype over the day, then, after inserirComentarios
   * removes the grouping, over the month from dtInicioMes, whose single row gives totalMes. The
   * optional filtersGOL adds joins and conditions only to the returns query.
   */
  public Resultado getVendas(Timestamp dtRef, FiltersGOL filtersGOL) throws Exception {
    atualizarDatas(dtRef);
    NativeSql sqlVendas = montaSqlVendas();

    Resultado vendas = new Resultado();
    ResultSet rsetVendasDia = sqlVendas.executeQuery();
    while (rsetVendasDia.next()) {
      String subTipoVenda = rsetVendasDia.getString(1);
      double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasDia.getBigDecimal(2)), 2).doubleValue();
      // totalDia sums the day; totalMes also accumulates inside atualizaValorSubTipoResultado but
      // is replaced by the month query whenever that returns a row.
      vendas.totalDia += total;
      atualizaValorSubTipoResultado(vendas, subTipoVenda, total);
    }
    // Must follow the day query: from here on the grouping is a comment and the query yields a
    // single total.
    inserirComentarios(sqlVendas.getSqlBuf());
    sqlVendas.setNamedParameter("DataTelaI", dtInicioMes);
    sqlVendas.setNamedParameter("DataTelaF", dtFimDia);
    ResultSet rsetVendasMes = sqlVendas.executeQuery();
    if (rsetVendasMes.next()) {
      vendas.totalMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasMes.getBigDecimal(1)), 2).doubleValue();
    }

    // Returns come from their own query, bounded by the configured returns date type and narrowed
    // by the "_filtro.devVendas" saved filter, with GOLSINAL bound to -1.
    NativeSql sqlDevVendas = new NativeSql(jdbc);
    sqlDevVendas.loadSql(this.getClass(), "queDevVda.sql");
    sqlDevVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" >= :DataTelaI");
    sqlDevVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" <= :DataTelaF");
    // These aliases map the entity names used in the saved filter to the table names used in this
    // SQL.
    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("CabecalhoNota", "TGFCAB");
    manualAlias.put("TipoOperacao", "TGFTOP");
    adicionarFiltroPersonalizado(sqlDevVendas, config.loadFilter("_filtro.devVendas", manualAlias));
    sqlDevVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1));
    sqlDevVendas.setNamedParameter("DataTelaI", dtInicioDia);
    sqlDevVendas.setNamedParameter("DataTelaF", dtFimDia);

    if (filtersGOL != null) {
      filtersGOL.addJoin(sqlDevVendas);
      filtersGOL.addWhere(sqlDevVendas, false);
    }

    // The day run comes first; the same query is then re-bound to the month window for
    // totalDevMes.
    ResultSet rsetDevVendasDia = sqlDevVendas.executeQuery();
    if (rsetDevVendasDia.next()) {
		vendas.totalDevDia = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevVendasDia.getBigDecimal(1)), 2).doubleValue();
    }

    sqlDevVendas.setNamedParameter("DataTelaI", dtInicioMes);
    sqlDevVendas.setNamedParameter("DataTelaF", dtFimDia);
    if (config.isConsideraImpostoRetidoNota()) {
      sqlDevVendas.removeSQLComment("VLRRETIDO");
    }

    ResultSet rsetDevVendasMes = sqlDevVendas.executeQuery();
    if (rsetDevVendasMes.next()) {
		vendas.totalDevMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevVendasMes.getBigDecimal(1)), 2).doubleValue();
    }
    return vendas;
  }

  /**
   * Purchase counterpart of getVendasPeriodo: whole-day bounds, direct TGFITE joins, totals by
   * subtype, and totalMes holding the period's sum.
   */
  public Resultado getComprasPeriodo(Timestamp dtIni, Timestamp dtFim) throws Exception {
    this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
    this.dtFimDia = getDayEnd(dtFim);
    this.removeSQLCommentsGOL = true;
    this.fazJoinComTGFITE=true;

    Resultado compras = new Resultado();
    NativeSql sqlCompras = montaSqlCompras();
    if (usaValorTotalPorItem()) {
    	String stringToReplace = config.isSomaOutros() ? "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS" : "TGFCAB.VLRNOTA";
    	StringUtils.replaceString(stringToReplace, "TGFITE.VLRTOT", sqlCompras.getSqlBuf(), true);
    }
    ResultSet rsetComprasDia = sqlCompras.executeQuery();
    while (rsetComprasDia.next()) {
      String subTipoCompra = rsetComprasDia.getString(1);
      double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasDia.getBigDecimal(2)), 2).doubleValue();
      atualizaValorSubTipoResultado(compras, subTipoCompra, total);
    }
    return compras;
  }
  
	/**
	 * True when any product-level filter is set; the period methods then sum item values instead
	 * of note values.
	 */
	private boolean usaValorTotalPorItem() {
		return produtos != null || grupoProdutos != null || marcas != null;
	}

  /**
   * Enables commented sections of the loaded SQL that the quick filters depend on: the item join
   * only when fazJoinComTGFITE is on (groups and brands also need TGFPRO), the partner join for
   * city, state or region, and the city join for states. The IN conditions appended afterwards
   * refer to these tables.
   */
  private void removeSQLCommentsGOL(NativeSql nativeSql){
    if((produtos != null || grupoProdutos != null || marcas != null) && fazJoinComTGFITE){
      nativeSql.removeSQLComment("JOIN_TGFITE");
    }
    if((grupoProdutos != null || marcas != null) && fazJoinComTGFITE){
    	nativeSql.removeSQLComment("JOIN_TGFPRO");
    }

    if(cidades != null || estados != null || regioesVenda != null){
        nativeSql.removeSQLComment("FROM_TGFPAR");
        nativeSql.removeSQLComment("WHERE_TGFPAR");
    }
    if(estados != null ) {
        nativeSql.removeSQLComment("FROM_TSICID");
        nativeSql.removeSQLComment("WHERE_TSICID");
    }
  }

  /**
   * Appends join conditions for tables a caller listed in FROM by hand. The partner join is
   * written only when the caller says TGFPAR was added (fazJoinComTGFPAR); the city join is
   * written whenever estados is set. financeiro chooses the TGFFIN or TGFCAB alias.
   */
  public void adicionarJoinConditionsFiltroRapidoGOL(NativeSql nativeSQL, boolean fazJoinComTGFPAR, boolean financeiro){
    String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";

    if(cidades != null || estados != null || regioesVenda != null ){
      if(fazJoinComTGFPAR){
        nativeSQL.appendSql(" AND TGFPAR.CODPARC = "+tableAlias+".CODPARC ");
      }
    }
    if(estados != null ) {
        nativeSQL.appendSql(" AND TGFPAR.CODCID = TSICID.CODCID ");
    }
  }

  /**
   * Builds the conditions into a StringBuilder with the static overload below and appends them to
   * the query in one piece.
   */
  public static void adicionarFiltroRapidoGOL(NativeSql natSql, boolean retornarNotas, boolean financeiro, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes,
      String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {
    StringBuilder sql = new StringBuilder();
    adicionarFiltroRapidoGOL(sql, retornarNotas, financeiro, CRs, TOPs, cidades, estados, empresas, vendedores, gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);
    natSql.appendSql(sql.toString());
  }

  /**
   * Appends an AND condition for each non-null filter list. Unlike the instance version it also
   * writes the item and partner join conditions itself, so the caller only has to list the tables
   * in FROM. Example: produtos set, retornarNotas false, financeiro false gives " AND
   * TGFCAB.NUNOTA = TGFITE.NUNOTA " followed by the TGFITE.CODPROD IN clause.
   */
  public static void adicionarFiltroRapidoGOL(StringBuilder sql, boolean retornarNotas, boolean financeiro, String CRs, String TOPs, String cidades, String estados, String empresas, String vendedores, String gerentes,
      String naturezas, String produtos, String grupoProdutos, String parceiros, String projetos, String regioesVenda, String marcas) {

    String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";

    // The direct item join is written only when notes may repeat per item; with retornarNotas the
    // EXISTS below is used instead.
    if (temFiltroPorProduto(produtos, grupoProdutos, marcas) && !retornarNotas) {
      sql.append(" AND " + tableAlias + ".NUNOTA = TGFITE.NUNOTA ");
    }
    if (cidades != null || estados != null || regioesVenda != null) {
      sql.append(" AND " + tableAlias + ".CODPARC = TGFPAR.CODPARC ");
    }
    if (estados != null) {
      sql.append(" AND TGFPAR.CODCID = TSICID.CODCID ");
    }
    if (produtos != null || grupoProdutos != null || marcas != null) {
	  	// EXISTS keeps one row per note; TGFPRO enters the subquery only when a group or brand
	  	// filter needs it.
	  	if (retornarNotas) {
	  		if (produtos != null && (grupoProdutos == null && marcas == null)) {
	    		sql.append(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA");
	    	} else {
	    		sql.append(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
	    	}
	    	if (produtos != null) {
	    		sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));
	    	}
	    	if (grupoProdutos != null) {
	    		sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));
	    	}
	    	if (marcas != null) {
	    		// Brands go through the quoting variant of the IN builder.
	    		sql.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
	    	}
		    sql.append(" ) ");
	  	}
      if (produtos != null && !retornarNotas) {
        sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));
      }
      // Direct form: TGFPRO must also be in the caller's FROM whenever groups or brands are
      // filtered.
      if(!retornarNotas && (grupoProdutos != null || marcas != null)){
         sql.append(" AND TGFITE.CODPROD = TGFPRO.CODPROD");
      }
      if (grupoProdutos != null && !retornarNotas) {
        sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));
      }
      if(marcas != null && !retornarNotas){
    	  sql.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
      }
    }
    if (CRs != null) {
      sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODCENCUS", CRs));
    }
    if (TOPs != null) {
      sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODTIPOPER", TOPs));
    }
    if (cidades != null) {
      sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODCID", cidades));
    }
    if (estados != null) {
      sql.append(" AND " + SQLUtils.buildINClauseByValues("TSICID.UF", estados));
    }
    if (empresas != null) {
      sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODEMP", empresas));
    }
    if (vendedores != null) {
      sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODVEND", vendedores));
    }
    if (gerentes != null) {
      // Managers filter indirectly: the note's seller must belong to a TGFVEN row whose CODGER is
      // in the list.
      sql.append(" AND (" + tableAlias + ".CODVEND IN (SELECT CODVEND FROM TGFVEN WHERE " + SQLUtils.buildINClauseByValues("TGFVEN.CODGER", gerentes) + "))");
    }
    if (naturezas != null) {
      sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODNAT", naturezas));
    }
    if (parceiros != null) {
      sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPARC", parceiros));
    }
    if (projetos != null) {
        sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPROJ", projetos));
    }
    if (regioesVenda != null) {
        sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODREG", regioesVenda));
    }
  }

  /**
   * Appends the quick filters stored in this helper, with financeiro choosing TGFFIN or TGFCAB. It
   * writes no partner or item join conditions; those come from the SQL sections enabled by
   * removeSQLCommentsGOL or from adicionarJoinConditionsFiltroRapidoGOL.
   */
  public void adicionarFiltroRapidoGOL(NativeSql nativeSql, boolean financeiro){

    String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";
    if(removeSQLCommentsGOL){
      removeSQLCommentsGOL(nativeSql);
    }

    if(produtos != null || grupoProdutos != null || marcas != null){
      // Without a direct TGFITE join the product conditions go inside an EXISTS subquery that is
      // closed after the last one; opening and closing both test the same unchanged flag, so the
      // parentheses always balance.
      if(!fazJoinComTGFITE){
        if(produtos != null && grupoProdutos==null && marcas==null){
          nativeSql.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").appendSql(tableAlias).appendSql(".NUNOTA");

        }else{
          nativeSql.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").appendSql(tableAlias).appendSql(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
        }
      }

      if(produtos != null){
    	  nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));
      }

      if(grupoProdutos != null){
    	  nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));
      }
      
      if(marcas != null){
    	  nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
      }

      if(!fazJoinComTGFITE){
        nativeSql.appendSql(" ) ");
      }
    }

    if (CRs != null) {
      nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODCENCUS", CRs));
    }
    if (TOPs != null) {
      nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODTIPOPER", TOPs));
    }
    if (cidades != null) {
      nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODCID", cidades));
    }
    if (estados != null) {
      nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues("TSICID.UF", estados));
    }
    if (empresas != null) {
      nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODEMP", empresas));
    }
    if (vendedores != null) {
      nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODVEND", vendedores));
    }
    if (gerentes != null) {
      nativeSql.appendSql(" AND (" + tableAlias + ".CODVEND IN (SELECT CODVEND FROM TGFVEN WHERE " + SQLUtils.buildINClauseByValues("TGFVEN.CODGER", gerentes) + "))");
    }
    if (naturezas != null) {
      nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODNAT", naturezas));
    }
    if (parceiros != null) {
      nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPARC", parceiros));
    }
    if (projetos != null) {
        nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPROJ", projetos));
    }
    if (regioesVenda != null) {
        nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODREG", regioesVenda));
    }
  }

/**
 * Shared test for a product, product group or brand filter.
 */
public static boolean temFiltroPorProduto(String produtos, String grupoProdutos, String marcas) {
	return produtos != null || grupoProdutos != null || marcas != null;
}

  public Resultado getCompras(Timestamp dtRef) throws Exception {
    return getCompras(dtRef, null);
  }

  /**
   * Purchase counterpart of getVendas: day totals grouped by subtype, the same query ungrouped
   * over the month, then returns through their own query with GOLSINAL 1 and the
   * "_filtro.devCompras" saved filter.
   */
  public Resultado getCompras(Timestamp dtRef, FiltersGOL filtersGOL) throws Exception {
    atualizarDatas(dtRef);
    NativeSql sqlCompras = montaSqlCompras();

    Resultado compras = new Resultado();
    ResultSet rsetComprasDia = sqlCompras.executeQuery();
    while (rsetComprasDia.next()) {
      String subTipoCompra = rsetComprasDia.getString(1);
      double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasDia.getBigDecimal(2)), 2).doubleValue();
      compras.totalDia += total;
      atualizaValorSubTipoResultado(compras, subTipoCompra, total);
    }
    inserirComentarios(sqlCompras.getSqlBuf());
    sqlCompras.setNamedParameter("DataTelaI", dtInicioMes);
    sqlCompras.setNamedParameter("DataTelaF", dtFimDia);
    ResultSet rsetComprasMes = sqlCompras.executeQuery();
    if (rsetComprasMes.next()) {
      compras.totalMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetComprasMes.getBigDecimal(1)), 2).doubleValue();
    }

    NativeSql sqlDevCompras = new NativeSql(jdbc);
    sqlDevCompras.loadSql(this.getClass(), "queDevVda.sql");
    sqlDevCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).appendSql(" >= :DataTelaI");
    sqlDevCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).appendSql(" <= :DataTelaF");
    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("CabecalhoNota", "TGFCAB");
    manualAlias.put("TipoOperacao", "TGFTOP");
    adicionarFiltroPersonalizado(sqlDevCompras, config.loadFilter("_filtro.devCompras", manualAlias));
    sqlDevCompras.setNamedParameter("GOLSINAL", BigDecimal.ONE);
    sqlDevCompras.setNamedParameter("DataTelaI", this.dtInicioDia);
    sqlDevCompras.setNamedParameter("DataTelaF", this.dtFimDia);

    if (filtersGOL != null) {
      filtersGOL.addJoin(sqlDevCompras);
      filtersGOL.addWhere(sqlDevCompras, false);
    }

    ResultSet rsetDevComprasDia = sqlDevCompras.executeQuery();
    if (rsetDevComprasDia.next()) {
		compras.totalDevDia = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevComprasDia.getBigDecimal(1)), 2).doubleValue();
    }

    sqlDevCompras.setNamedParameter("DataTelaI", dtInicioMes);
    sqlDevCompras.setNamedParameter("DataTelaF", dtFimDia);
    ResultSet rsetDevComprasMes = sqlDevCompras.executeQuery();
    if (rsetDevComprasMes.next()) {
		compras.totalDevMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevComprasMes.getBigDecimal(1)), 2).doubleValue();
	}
    return compras;
  }

  /**
   * Lists the notes whose installments fall in one term bucket of getPrazos. It takes the term
   * query without the partner join, comments out its select list and GROUP BY, and inserts a
   * SELECT DISTINCT of note columns, a retained-tax expression and a per-note installment sum.
   */
  public Collection<Object[]> getNotasNoPrazo(BigDecimal golSinal, Timestamp periodoInicial, Timestamp periodoFinal, BigDecimal prazo) throws Exception {
    NativeSql sql = getQueryPrazos(golSinal, periodoInicial, periodoFinal, false);
    inserirComentarios(sql.getSqlBuf());
    StringBuffer sbValorRetido = new StringBuffer();
    StringBuffer sbValorDesdobPrazo = new StringBuffer();
    StringBuffer sqlPrazoGroup = new StringBuffer();

    // Dialect 0 computes days by subtracting dates; other dialects use DATEDIFF(DAY, ...). Both
    // branches build the same three pieces.
    if (this.jdbc.getDialect() == 0) {// Oracle
      // VLRRETIDO adds VLRINSS only when IRFRETIDO is 'S', always VLRIRF, VLRISS only when
      // ISSRETIDO is 'S', then subtracts the signed sum (VALOR × TIPIMP) of the note's TGFIMN
      // rows.
      sbValorRetido.append(" (CASE TGFCAB.IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE TGFCAB.ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
      sbValorRetido.append(" - nvl((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO ");
      sbValorDesdobPrazo.append(" ,(SELECT nvl(SUM(F.VLRDESDOB),0) FROM TGFFIN F WHERE F.NUNOTA = TGFCAB.NUNOTA /*AGRUPPRAZO*/) as VLRDESDOB ");
      // Each prazo value matches a CASE bucket of adicionaCaseNaQuery: 15 keeps installments with
      // 7 < days ≤ 15, -1 those due before the negotiation date, 91 those over 90 days; any other
      // value adds no term condition.
      switch (prazo.intValue()) {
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
        default:
          break;
      }

    } else {// SQLServer
      sbValorRetido.append(" (CASE TGFCAB.IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE TGFCAB.ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
      sbValorRetido.append(" - nullValue((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO ");
      sbValorDesdobPrazo.append(" ,(SELECT nullValue(SUM(F.VLRDESDOB),0) FROM TGFFIN F WHERE F.NUNOTA = TGFCAB.NUNOTA /*AGRUPPRAZO*/) as VLRDESDOB ");
      switch (prazo.intValue()) {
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
          sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  45 ");
          sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 60 ");
          break;
        case 90:
          sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  60 ");
          sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  <= 90 ");
          break;
        case 91:
          sqlPrazoGroup.append(" AND DATEDIFF(DAY,FIN.DTNEG,FIN.DTVENC)  >  90 ");
          break;
        default:
          break;
      }
    }
    // Inserted ahead of the now-commented original select list, so the text reads as the new
    // SELECT followed directly by FROM.
    sql.getSqlBuf().insert(
        0,
        " SELECT DISTINCT TGFCAB.NUNOTA, TGFCAB.DTNEG, TGFCAB.VLRNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER, " + sbValorRetido.toString()
            + sbValorDesdobPrazo.toString());
    // Insere TGFVEN, TGFPAR e TSIEMP na query após tabelas
    StringUtils.replaceString(TABLES_PLACEHOLDER, " ,TGFVEN, TGFPAR, TSIEMP ", sql.getSqlBuf(), true);
    // TGFPAR, TGFVEN and TSIEMP entered through TABLES_PLACEHOLDER; these are their join
    // conditions.
    sql.appendSql(" AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
    sql.appendSql(" AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
    sql.appendSql(" AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
    // The term condition goes into the main query first, then is rewritten from alias FIN to F and
    // placed into the VLRDESDOB subquery; appendSql received a separate String, so the rewrite
    // affects only the subquery.
    if (StringUtils.isNotEmpty(sqlPrazoGroup.toString())) {
      sql.appendSql(sqlPrazoGroup.toString());
      // Aplica o mesmo filtro de prazo na subconsulta de VLRDESDOB
      StringUtils.replaceString("FIN.", "F.", sqlPrazoGroup);
      StringUtils.replaceString("/*AGRUPPRAZO*/", sqlPrazoGroup.toString(), sql.getSqlBuf());
    }
    ResultSet rs = sql.executeQuery();
    Collection<Object[]> result = new ArrayList<Object[]>();
    BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
    String parceiroNormalized = null;
    while (rs.next()) {
      if( (nomeRazaoParc != null) && (BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) ) {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }else {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }
      // Same layout as the note list, with the bucket's installment sum VLRDESDOB inserted after
      // the note value.
      result.add(new Object[] { rs.getBigDecimal("NUNOTA"), rs.getTimestamp("DTNEG"), rs.getBigDecimal("VLRNOTA"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("VLRRETIDO"), rs.getBigDecimal("CODPARC"),
          parceiroNormalized, rs.getBigDecimal("CODEMP"), rs.getString("NOMEFANTASIA"), rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"), rs.getBigDecimal("CODTIPOPER"), rs.getString("DESCROPER") });
    }
    return result;
  }

  /**
   * Sums installment values by term bucket for operations with the given GOLSINAL over the period.
   * Column 1 is the bucket code, column 2 the installment sum, column 3 the sum of days × value;
   * bucket 91 lands in vlrRestante, and vlrTotal accumulates column 3, a value-weighted day count
   * rather than a total value.
   */
  public ResultadoPrazo getPrazos(BigDecimal golSinal, Timestamp periodoInicial, Timestamp periodoFinal) throws Exception {
    ResultSet rs = getQueryPrazos(golSinal, periodoInicial, periodoFinal, true).executeQuery();
    ResultadoPrazo prazo = new ResultadoPrazo();
    while (rs.next()) {
      switch (rs.getInt(1)) {
        case -1:
          prazo.vlrAntecip += rs.getDouble(2);
          break;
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
          break;
      }
      prazo.vlrTotal += rs.getDouble(3);
    }
    return prazo;
  }

  private NativeSql getQueryPrazos(BigDecimal golSinal, Timestamp periodoInicial, Timestamp periodoFinal, boolean fazJoinTGFPAR) throws Exception {

    boolean possuiTGFTPV = false;
    EntityDAO.CompiledCriteria compiledCriteria = null;
    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("CabecalhoNota", "TGFCAB");
    manualAlias.put("TipoOperacao", "TGFTOP");
    manualAlias.put("Financeiro", "FIN");
    manualAlias.put("TipoNegociacao", "TGFTPV");

    if (COMPRA.intValue() == golSinal.intValue()) {
      compiledCriteria = config.loadFilter("_filtro.compras", manualAlias);
    } else {
      compiledCriteria = config.loadFilter("_filtro.vendas", manualAlias);
    }
    if (compiledCriteria != null) {
      // TGFTPV is added only when the saved filter's where text refers to "TPV.", since nothing
      // else in this query uses it.
      possuiTGFTPV = StringUtils.getNullAsEmpty(compiledCriteria.getWhere()).contains("TPV.");
    }

    NativeSql sql = new NativeSql(jdbc);
    sql.appendSql("/* $[ */");
    sql.appendSql(" SELECT ");
    adicionaCaseNaQuery(sql);
    sql.appendSql(" , SUM(FIN.VLRDESDOB) ");
    if (this.jdbc.getDialect() == 0) {
      // Column 3 weights each installment by its term in days.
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
    // TGFPAR is listed only when the caller asks for it; getNotasNoPrazo passes false and adds
    // TGFPAR itself through the placeholder.
    if( (cidades != null || estados != null || regioesVenda!=null) && fazJoinTGFPAR){
      sql.appendSql(", TGFPAR ");
    }
    // TSICID is needed whenever states are filtered; adicionarJoinConditionsFiltroRapidoGOL joins
    // it to TGFPAR.
    if (estados != null) {
      sql.appendSql(", TSICID ");
    }
    // Ponto de inserção de tabelas adicionais
    sql.appendSql(TABLES_PLACEHOLDER);
    sql.appendSql(" WHERE ");
    if (COMPRA.intValue() == golSinal.intValue()) {
      sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()));
    } else {
      sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda()));
    }
    sql.appendSql(" >= :DTINI AND ");
    sql.setNamedParameter("DTINI", periodoInicial);
    if (COMPRA.intValue() == golSinal.intValue()) {
      sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()));
    } else {
      sql.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataVenda()));
    }
    sql.appendSql(" <= :DTFIN ");
    sql.setNamedParameter("DTFIN", periodoFinal);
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
    adicionarFiltroPersonalizado(sql, compiledCriteria);
    // CONTABIL makes the quick filters use TGFCAB columns; whether product filters join TGFITE
    // directly follows fazJoinComTGFITE as last set.
    adicionarFiltroRapidoGOL(sql, CONTABIL);
    adicionarJoinConditionsFiltroRapidoGOL(sql, fazJoinTGFPAR, CONTABIL);
    sql.appendSql("/* $[ */");
    sql.appendSql(" GROUP BY ");
    adicionaCaseNaQuery(sql);
    sql.appendSql("/* ]$ */");
    return sql;
  }

  /**
   * Writes the term bucket for the days between negotiation and due date: negative gives -1, zero
   * gives 0, otherwise the first upper bound it fits among 7, 15, 30, 45, 60 and 90, else 91.
   * Example: 20 days gives 30. It is written in both the select list and GROUP BY, so the two
   * copies always match.
   */
  private void adicionaCaseNaQuery(NativeSql sql) throws Exception {
    if (this.jdbc.getDialect() == 0) {// Oracle
      sql.appendSql(" CASE WHEN (FIN.DTVENC - FIN.DTNEG)  <  0 THEN -1 ");
      sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG)  =  0 THEN  0 ");
      sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <=  7 THEN  7 ");
      sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 15 THEN 15 ");
      sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 30 THEN 30 ");
      sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 45 THEN 45 ");
      sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 60 THEN 60 ");
      sql.appendSql("      WHEN (FIN.DTVENC - FIN.DTNEG) <= 90 THEN 90 ELSE 91 END ");
    } else {// SQLServer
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
   * Lists open titles for receitas (recDesp 1) or despesas (-1) relative to dtIni: with
   * isPerdidos, those due on or before dtIni's midnight minus the configured days of default;
   * otherwise those due after that point and up to dtIni's midnight. dtFim only sets dtFimDia,
   * which reaches the query as DATAHOJE.
   */
  public Collection<Object[]> getTitulosReceitasDespesasPeriodo(BigDecimal recDesp, Timestamp dtIni, Timestamp dtFim, boolean isPerdidos) throws Exception {
    this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
    this.dtFimDia = getDayEnd(dtFim);
    NativeSql sql = null;
    if (isPerdidos)
    {
      sql = filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC <= :DIA", false), recDesp.intValue(), "2");
    } else
    {
      sql = filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC > :DATINI AND DTVENC <= :DATFIM ", false), recDesp.intValue(), "A_VENCER");
    }
    // Everything before the first "FROM" is replaced by the detail column list, so the first FROM
    // in the loaded SQL must be the main one. QTD_DIAS_VENCIMENTO is the day difference between
    // today's date and the due date, computed in SQL.
    sql.getSqlBuf()
        .delete(0, sql.getSqlBuf().indexOf("FROM"))
        .insert(
            0,
            "SELECT TGFFIN.NUFIN, TGFFIN.DTVENC, TGFFIN.VLRDESDOB, TGFFIN.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFFIN.DTNEG, TGFFIN.CODNAT, TGFNAT.DESCRNAT, TGFFIN.CODCENCUS, TSICUS.DESCRCENCUS, TGFFIN.DHBAIXA, TGFFIN.VLRBAIXA, diffdays([onlydate(dbDate())], [onlydate(TGFFIN.DTVENC)]) QTD_DIAS_VENCIMENTO ");
    // Insere TGFPAR, TGFNAT e TSICUS na query após tabelas
    StringUtils.replaceString(TABLES_PLACEHOLDER, ", TGFPAR, TGFNAT, TSICUS ", sql.getSqlBuf(), true);
    // loadQueRecDesp was called with fazJoinTGFPAR false, so TGFPAR comes only from the
    // placeholder and is not listed twice.
    sql.appendSql(" AND TGFFIN.CODPARC = TGFPAR.CODPARC ");
    sql.appendSql(" AND TGFFIN.CODNAT = TGFNAT.CODNAT ");
    sql.appendSql(" AND TGFFIN.CODCENCUS = TSICUS.CODCENCUS ");

    ResultSet rs = sql.executeQuery();
    Collection<Object[]> result = new ArrayList<Object[]>();
    BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
    String parceiroNormalized = null;
    while (rs.next()) {
      if( (nomeRazaoParc != null) && (BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) ) {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }else {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }
      result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), 
          parceiroNormalized ,rs.getTimestamp("DTNEG"), rs.getBigDecimal("CODNAT"), rs
          .getString("DESCRNAT"), rs.getBigDecimal("CODCENCUS"), rs.getString("DESCRCENCUS"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA"), rs.getBigDecimal("QTD_DIAS_VENCIMENTO")});
    }
    return result;
  }

  /**
   * Same seven figures as getReceitas, with the day window set from the two dates given.
   */
  public ResultadoRecDesp getReceitasPeriodo(Timestamp dtIni, Timestamp dtFim) throws Exception {
    this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
    this.dtFimDia = getDayEnd(dtFim);
    return calcularRecDesp(1);
  }

  /**
   * Day, month-to-date and open-title figures for receitas on the day of dtRef.
   */
  public ResultadoRecDesp getReceitas(Timestamp dtRef) throws Exception {
    atualizarDatas(dtRef);
    return calcularRecDesp(1);
  }

  /**
   * Same seven figures as getDespesas, with the day window set from the two dates given.
   */
  public ResultadoRecDesp getDespesasPeriodo(Timestamp dtIni, Timestamp dtFim) throws Exception {
    this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
    this.dtFimDia = getDayEnd(dtFim);
    return calcularRecDesp(-1);
  }

  /**
   * Day, month-to-date and open-title figures for despesas on the day of dtRef.
   */
  public ResultadoRecDesp getDespesas(Timestamp dtRef) throws Exception {
    atualizarDatas(dtRef);
    return calcularRecDesp(-1);
  }
  
  
  /**
   * A null placeHolder means the default TABLES_PLACEHOLDER marker.
   */
  public static void adicionarFiltroPersonalizado(StringBuffer sql, EntityDAO.CompiledCriteria filtro, String placeHolder) throws Exception {
    adicionarFiltroPersonalizado(sql, filtro, placeHolder, null);
  }

  public static void adicionarFiltroPersonalizado(StringBuffer sql, EntityDAO.CompiledCriteria filtro, String placeHolder, String replaceOnSql) throws Exception {
  	adicionarFiltroPersonalizado(sql, filtro, placeHolder, replaceOnSql, false);
  }

	public static void adicionarFiltroPersonalizadoWithLinkExpressions(StringBuffer sql, EntityDAO.CompiledCriteria filtro) throws Exception {
		adicionarFiltroPersonalizado(sql, filtro, null, null, true);
	}

  /**
   * Merges a compiled saved filter into SQL text; a null filter leaves the text unchanged. Tables
   * from the filter go just before the placeholder, which is kept for later insertions, and a
   * missing placeholder raises a registered error. The where text is appended as " AND (...)", or
   * replaces the replaceOnSql marker when one is given.
   */
  public static void adicionarFiltroPersonalizado(StringBuffer sql, EntityDAO.CompiledCriteria filtro, String placeHolder, String replaceOnSql, boolean replaceLinkExpressions) throws Exception {
		if (filtro != null) {
			String tablesPlaceHolder = placeHolder == null ? TABLES_PLACEHOLDER : placeHolder;
			if (StringUtils.getEmptyAsNull(filtro.getFrom()) != null) {
				if (sql.indexOf(tablesPlaceHolder) <= -1) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03292", new Exception("Paceholder de tabelas não foi encontrado na query"));
				}
				StringBuffer fromBuff = new StringBuffer();
				// A newline separates the filter's tables from the placeholder.
				fromBuff.append(filtro.getFrom()).append("\n").append(tablesPlaceHolder);
				StringUtils.replaceString(tablesPlaceHolder, fromBuff.toString(), sql, false);
			}
			if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				if (replaceOnSql == null) {
					if (!replaceLinkExpressions) {
						sql.append(" AND (").append(filtro.getWhere()).append(") ");
					}
					else {
						String where = filtro.getWhere();
						
						if (sql.indexOf("/* ${where} */") > -1) {
							for (String linkExpression : filtro.getLinkExpressions()) {
								if ("".equals(linkExpression)) {
									continue;
								}
	
								where = where.replaceAll("\\(*" + Pattern.quote(linkExpression) + "\\)*\\sand?", "");
								StringUtils.replaceString("/* ${where} */", " AND (" + linkExpression + ") /* ${where} */", sql);
							}
						}
						
						sql.append(" AND (").append(where).append(") ");
					}
				}
				else {
					// The condition goes where the marker sits instead of at the end of the text.
					StringUtils.replaceString(replaceOnSql, " AND (" + filtro.getWhere() + ")", sql, false);
				}
			}
		}
	}

  public static void adicionarFiltroPersonalizado(StringBuffer sql, EntityDAO.CompiledCriteria filtro) throws Exception {
    adicionarFiltroPersonalizado(sql, filtro, null);
  }

  public static void adicionarFiltroPersonalizado(NativeSql sql, EntityDAO.CompiledCriteria filtro) throws Exception {
    adicionarFiltroPersonalizado(sql.getSqlBuf(), filtro);
  }

  public static void adicionarFiltroPersonalizado(NativeSql sql, EntityDAO.CompiledCriteria filtro, String placeHolder) throws Exception {
    adicionarFiltroPersonalizado(sql.getSqlBuf(), filtro, placeHolder);
  }

  /**
   * Uses the table name as its alias.
   */
  public static void adicionarFiltroCentalCertificacao(NativeSql sql, String tabela, BigDecimal userId) throws Exception {
    adicionarFiltroCentalCertificacao(sql, tabela, tabela, userId);
  }

  /**
   * Appends the certification-center rules for the user on the given table and alias; user id 0
   * gets no rules. changeToNamedParameters turns the rule's placeholders into named parameters
   * with the CENTRALCERTIF prefix and returns their names, which are bound in order to
   * filtro.getParametros(), so there must be at least as many names as values.
   */
  public static void adicionarFiltroCentalCertificacao(NativeSql sql, String tabela, String alias, BigDecimal userId) throws Exception {
  	if (userId.intValue() == 0) {
  		return;
  	}
  	
    CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral(tabela, alias, userId);

    if (filtro != null) {
      StringBuffer filtroCentral = new StringBuffer(filtro.getWhere());
      Collection<String> namedParams = NativeSql.changeToNamedParameters(filtroCentral, "CENTRALCERTIF");

      sql.appendSql(" AND ");
      sql.appendSql(filtroCentral.toString());
      if (filtro.getParametros() != null) {
        Iterator<String> namedParamsIterator = namedParams.iterator();
        for (Object paramValue : filtro.getParametros()) {
          String paramName = namedParamsIterator.next();
          sql.setNamedParameter(paramName, paramValue);
        }
      }
    }
  }

  /**
   * All titles, settled or not, with no default-window limit.
   */
  public Collection<Object[]> getTitulosReceitasDespesasPorPrazo(BigDecimal recDesp, BigDecimal prazoInicial, BigDecimal prazoFinal) throws Exception {
    return getTitulosReceitasDespesasPorPrazo(recDesp, prazoInicial, prazoFinal, false);
  }

  /**
   * Titles outside the default window are kept.
   */
  public Collection<Object[]> getTitulosReceitasDespesasPorPrazo(BigDecimal recDesp, BigDecimal prazoInicial, BigDecimal prazoFinal, boolean somenteNaoBaixados) throws Exception {
    return getTitulosReceitasDespesasPorPrazo(recDesp, prazoInicial, prazoFinal, somenteNaoBaixados, false);
  }

  /**
   * Lists receivable or payable titles in one due-date bucket of getReceitasDespesas, or, with
   * agrupamento 'T', due between perIni and perFin. With paramVlrLiquido the rows come from the
   * VGFFIN view under the alias TGFFIN.
   */
  public Collection<Object[]> getTitulosReceitasDespesasPorPrazo(BigDecimal recDesp, BigDecimal prazoInicial, BigDecimal prazoFinal, boolean somenteNaoBaixados, boolean desconsiderarTitulosPerdidos) throws Exception {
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
    // The last column is VLRLIQUIDO from the view or a second VLRDESDOB; only named columns are
    // read below.
    if (paramVlrLiquido) {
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
    
    if (isConsiderarProvisoes) {
    	sql.appendSql("    AND NOT (TGFFIN.PROVISAO = 'S' AND TGFFIN.DHBAIXA IS NOT NULL AND TGFFIN.ORIGEM = 'E')");	
    }else {
        sql.appendSql(" AND TGFFIN.PROVISAO = 'N' ");
    }

    if (somenteNaoBaixados) {
      sql.appendSql(" AND TGFFIN.DHBAIXA IS NULL ");
    }

    if ("T".equalsIgnoreCase(agrupamento)) {
    	sql.appendSql(" AND DTVENC >= :DTINI ");
    	sql.appendSql(" AND DTVENC <= :DTFIN ");
    }else {
    	
		// Bounds mirror getCaseReceitas, with days = DTVENC minus today. prazoFinal 0 means due
		// today. Negative: days < prazoInicial and ≥ prazoFinal, so (0, -7) gives -7..-1 and (-7,
		// -15) gives -15..-8; when prazoFinal is prazoInicial - 1, as in (-30, -31), only days <
		// -30 applies, the open-ended bucket. Positive works alike: (7, 15) gives 8..15 and (30,
		// 31) gives over 30.
		if (prazoFinal.intValue() == 0) {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) = 0");
		} else if (prazoFinal.intValue() < 0) {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) < :PRAZOINICIAL");
			if (prazoFinal.intValue() != (prazoInicial.subtract(BigDecimal.ONE)).intValue()) {
				sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) >= :PRAZOFINAL");
			}
		} else {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) > :PRAZOINICIAL");
			if (prazoFinal.intValue() != (prazoInicial.add(BigDecimal.ONE)).intValue()) {
				sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) <= :PRAZOFINAL");
			}
		}
	
	 }

    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put(paramVlrLiquido ? "ViewFinanceiro" : "Financeiro", "TGFFIN");
    manualAlias.put("Parceiro", "TGFPAR");
    manualAlias.put("Natureza", "TGFNAT");

    if (recDesp.intValue() == RECEITA.intValue()) {
      adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
    } else {
      adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
    }

    // Keeps only titles due within diasInadimplencia days either side of today, so 90 keeps
    // -90..90; zero or less adds nothing.
    if (desconsiderarTitulosPerdidos && config.getDiasInadimplencia() > 0) {
      sql.appendSql("  AND (DTVENC - onlydate(dbdate())) <= " + config.getDiasInadimplencia());
      sql.appendSql("  AND  (DTVENC - onlydate(dbdate())) >= - " + config.getDiasInadimplencia());
    }

    // FINANCEIRO points the quick filters at TGFFIN; TGFPAR and TGFNAT are always joined here, and
    // TSICID when states are filtered.
    adicionarFiltroRapidoGOL(sql, FINANCEIRO);

    sql.setNamedParameter("RECDESP", recDesp);
    // Only the parameters that the chosen branch above referenced are bound.
    if ("T".equalsIgnoreCase(agrupamento)) {
    	sql.setNamedParameter("DTINI", this.perIni);
        sql.setNamedParameter("DTFIN", this.perFin);
    }else {
    	sql.setNamedParameter("PRAZOINICIAL", prazoInicial);
        sql.setNamedParameter("PRAZOFINAL", prazoFinal);
    }

    ResultSet rs = sql.executeQuery();
    Collection<Object[]> result = new ArrayList<Object[]>();
    BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
    String parceiroNormalized = null;
    while (rs.next()) {
      if( (nomeRazaoParc != null) && (BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) ) {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }else {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }
      result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), 
          parceiroNormalized, rs.getTimestamp("DTNEG"), rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA") });
    }
    return result;
  }

  /**
   * Sums open titles per due-date bucket and returns them keyed by the bucket code as text, such
   * as "7", "-15" or "31". With agrupamento 'T' the select is the constant 0 with no grouping, so
   * the single row is keyed "0" and covers DTVENC between perIni and perFin.
   */
  public Map<String, BigDecimal> getReceitasDespesas(BigDecimal recDesp, BigDecimal[] periodos) throws Exception {
    NativeSql sql = new NativeSql(jdbc);
    sql.appendSql(" SELECT ");
    if ("T".equalsIgnoreCase(agrupamento)) {
    	sql.appendSql("0");
    }else {
    	 sql.appendSql(getCaseReceitas(periodos));
    }

    if (paramVlrLiquido) {
      sql.appendSql(", SUM(VLRLIQUIDO) ");
      sql.appendSql(" FROM VGFFIN TGFFIN ");
    } else {
      sql.appendSql(", SUM(VLRDESDOB) ");
      sql.appendSql(" FROM TGFFIN ");
    }
    // TGFPAR listed here is joined by adicionarJoinConditionsFiltroRapidoGOL, called with
    // fazJoinComTGFPAR true.
    if(cidades != null || estados != null || regioesVenda != null){
      sql.appendSql(" , TGFPAR ");
    }
    if(estados != null){
      sql.appendSql(" , TSICID ");
    }
    sql.appendSql(" WHERE RECDESP = :RECDESP ");
    
    if (isConsiderarProvisoes) {
    	sql.appendSql(" AND NOT (TGFFIN.PROVISAO = 'S' AND TGFFIN.DHBAIXA IS NOT NULL AND TGFFIN.ORIGEM = 'E')");	
    }else {
        sql.appendSql(" AND TGFFIN.PROVISAO = 'N' ");
    }
    
    sql.appendSql(" AND TGFFIN.DHBAIXA IS NULL");

    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put(paramVlrLiquido ? "ViewFinanceiro" : "Financeiro", "TGFFIN");
    if (recDesp.intValue() == RECEITA.intValue()) {
      adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
    } else {
      adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
    }
    adicionarFiltroRapidoGOL(sql, FINANCEIRO);
    adicionarJoinConditionsFiltroRapidoGOL(sql, true, FINANCEIRO);
    if ("T".equalsIgnoreCase(agrupamento)) {
    	sql.appendSql(" AND DTVENC >= :DTINI ");
    	sql.appendSql(" AND DTVENC <= :DTFIN ");
    	sql.setNamedParameter("DTINI", this.perIni);
        sql.setNamedParameter("DTFIN", this.perFin);
    }else {
    	sql.appendSql(" GROUP BY ");
        sql.appendSql(getCaseReceitas(periodos));
    }
    
    sql.setNamedParameter("RECDESP", recDesp);

    ResultSet rs = sql.executeQuery();
    Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
    while (rs.next()) {
      // Rows without a bucket code are skipped; a null sum becomes 0.
      if (rs.getString(1) != null) {
        result.put(rs.getString(1), BigDecimalUtil.getValueOrZero(rs.getBigDecimal(2)));
      }
    }
    return result;
  }

  /**
   * Builds the CASE that buckets days until due (DTVENC minus today) for a non-empty, ascending
   * periodos, where the first match wins. Example with {7, 15, 30} and 90 days of default: over 90
   * → 32, under -90 → -32, 1..7 → 7, -7..-1 → -7, up to 15 → 15, up to 30 → 30, over 30 → 31,
   * under -30 → -31, today → 0. The beyond-default WHENs come first so they win over 31 and -31.
   */
  private String getCaseReceitas(BigDecimal[] periodos) throws Exception {
    StringBuffer sqlCase = new StringBuffer();
    String strDia = "";
    sqlCase.append(" CASE ");
    // Títulos além dos dias de inadimplência, a vencer e vencidos
    if (config.getDiasInadimplencia() > 0) {
      sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) > ").append(config.getDiasInadimplencia()).append(" THEN ").append(periodos[periodos.length - 1].add(BigDecimal.valueOf(2)));
      sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) < ").append("-").append(config.getDiasInadimplencia()).append(" THEN ").append("-").append(periodos[periodos.length - 1].add(BigDecimal.valueOf(2)));

    }
    // Faixas a vencer e vencidas de cada período
    for (int i = 0; i < periodos.length; i++) {
      strDia = periodos[i].toString();
      sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) <= ").append(strDia).append(" THEN ").append(strDia);
      sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) >= ").append("-").append(strDia).append(" THEN ").append("-").append(strDia);
    }
    // Além do último período
    sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) > ").append(strDia).append(" THEN ").append(periodos[periodos.length - 1].add(BigDecimal.ONE));
    sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) < ").append("-").append(strDia).append(" THEN ").append("-").append(periodos[periodos.length - 1].add(BigDecimal.ONE));
    sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) = 0 ").append(" THEN ").append("0");
    sqlCase.append(" END ");
    return sqlCase.toString();
  }

  /**
   * Lists titles settled in the current month when mesAtual is "S", otherwise in the previous
   * month, whose delay (settlement date minus due date) falls in one bucket of
   * getCasePontualidade. prazoFin below 0 means early payment (delay below prazoIni); (0, 0) means
   * on the due date; prazoFin 61 means delay above prazoIni, the open-ended bucket; otherwise
   * prazoIni < delay ≤ prazoFin, as in (7, 15).
   */
  public Collection<Object[]> getTitulosComPontualidadeNoRecebimentoPagamento(BigDecimal recDesp, BigDecimal prazoIni, BigDecimal prazoFin, String mesAtual) throws Exception {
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
    sql.appendSql("    TGFFIN.VLRBAIXA ");
    sql.appendSql(" FROM TGFFIN, TGFPAR, TGFNAT");
    if(estados != null){
        sql.appendSql(", TSICID ");
    }
    sql.appendSql(" WHERE TGFFIN.CODPARC = TGFPAR.CODPARC");
    sql.appendSql("    AND TGFFIN.CODNAT = TGFNAT.CODNAT");
    sql.appendSql("    AND RECDESP = :RECDESP");
    
    if (isConsiderarProvisoes) {
    	sql.appendSql("    AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");	
    }else {
        sql.appendSql(" AND PROVISAO = 'N' ");
    }
    
    sql.appendSql("    AND DHBAIXA >= :PERIODOINI");
    sql.appendSql("    AND DHBAIXA <= :PERIODOFIN");
    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("Financeiro", "TGFFIN");
    manualAlias.put("Parceiro", "TGFPAR");
    manualAlias.put("Natureza", "TGFNAT");

    if (recDesp.intValue() == RECEITA.intValue()) {
      adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
    } else {
      adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
    }
    adicionarFiltroRapidoGOL(sql, FINANCEIRO);

    // TGFPAR is already in FROM and joined above, so only the city join is added here.
    adicionarJoinConditionsFiltroRapidoGOL(sql, false, FINANCEIRO);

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
    if ("S".equals(mesAtual)) {
      sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils.getMonthStart(System.currentTimeMillis())));
      sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils.getMonthEnd(System.currentTimeMillis())));
    } else {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(new Date(System.currentTimeMillis()));
      cal.add(Calendar.MONTH, -1); // mês anterior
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
    while (rs.next()) {
      if( (nomeRazaoParc != null) && (BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) ) {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }else {
        parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
      }
      result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), 
          parceiroNormalized, rs.getTimestamp("DTNEG"), rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA") });
    }
    return result;
  }

  /**
   * Sums settled values by delay bucket for the current or previous month. Buckets -1, 0, 7, 15,
   * 30 and 60 have their own fields; 61 falls into vlrRestante, and vlr45dias, vlr90dias and
   * vlrTotal stay 0 on this path.
   */
  public ResultadoPrazo getPontualidadeNoRecebimentoPagamento(BigDecimal recDesp, boolean mesAtual) throws Exception {
    NativeSql sql = new NativeSql(jdbc);
    sql.appendSql(" SELECT ");
    sql.appendSql(getCasePontualidade());
    sql.appendSql(", SUM(VLRBAIXA) ");
    sql.appendSql(" FROM TGFFIN ");
    if(cidades != null || estados != null || regioesVenda != null){
        sql.appendSql(", TGFPAR ");
    }
    if(estados != null){
        sql.appendSql(", TSICID ");
    }
    sql.appendSql(" WHERE RECDESP = :RECDESP");
    
    if (isConsiderarProvisoes) {
    	sql.appendSql("   AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");	
    }else {
        sql.appendSql(" AND PROVISAO = 'N' ");
    }
    
    sql.appendSql("   AND DHBAIXA >= :PERIODOINI");
    sql.appendSql("   AND DHBAIXA <= :PERIODOFIN");

    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("Financeiro", "TGFFIN");

    if (recDesp.intValue() == RECEITA.intValue()) {
      adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
    } else {
      adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
    }
    adicionarFiltroRapidoGOL(sql, FINANCEIRO);
    adicionarJoinConditionsFiltroRapidoGOL(sql, true, FINANCEIRO);

    sql.appendSql(" GROUP BY ");
    sql.appendSql(getCasePontualidade());
    if (mesAtual) {
      sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils.getMonthStart(
          System.currentTimeMillis())));
      sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils.getMonthEnd(
          System.currentTimeMillis())));
    } else {
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(new Date(System.currentTimeMillis()));
      cal.add(Calendar.MONTH, -1); // mês anterior
      sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils.getMonthStart(
          cal.getTimeInMillis())));
      sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils.getMonthEnd(
          cal.getTimeInMillis())));
    }
    sql.setNamedParameter("RECDESP", recDesp);
    ResultSet rs = sql.executeQuery();
    ResultadoPrazo pontualidade = new ResultadoPrazo();
    while (rs.next()) {
      switch (rs.getInt(1)) {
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
   * Copies rows of (date, value, value) into arrays, the input shape montaDadosAcumulados and
   * adicionaDadosNaoAcumulados read.
   */
  public static Collection<Object[]> getCollectionFromResultSet(ResultSet rs) throws Exception {
    Collection<Object[]> result = new ArrayList<Object[]>();
    while (rs.next()) {
      result.add(new Object[] { rs.getTimestamp(1), rs.getBigDecimal(2), rs.getBigDecimal(3) });
    }
    return result;
  }

  /**
   * Builds running totals from date-ordered rows, one map entry per label between periodoInicial
   * and periodoFinal. Before each row, every day from the current position up to the row's date is
   * written with the totals so far; the row's values are then added and the position moves back to
   * the row's date, so the next pass rewrites that day including them. Example with 'D': start day
   * 1, rows on day 2 (10, 5) and day 4 (20, 0), end day 5 gives 0/0, 10/5, 10/5, 30/5, 30/5.
   */
  public static Map<String, Object[]> montaDadosAcumulados(Collection<Object[]> colecaoOriginal, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento) throws Exception {
    // Insertion order is kept, and a grouped label ends with the value of the last day written for
    // it, such as a month label holding the total at that month's last covered day.
    Map<String, Object[]> mapComprasVendas = new LinkedHashMap<String, Object[]>();
    SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
    BigDecimal vlrCompraOrValorAcum = BigDecimal.ZERO;
    BigDecimal vlrVendaOrDevolucaoAcum = BigDecimal.ZERO;
    // Fallback label when agrupamento is none of M, Q, S or D; every day then shares this one key.
    String strData = sdfddMMyy.format(periodoInicial);
    Calendar dtCur = new GregorianCalendar();
    dtCur.setFirstDayOfWeek(Calendar.SUNDAY);
    dtCur.setTimeInMillis(periodoInicial.getTime());
    Calendar dataBD = new GregorianCalendar();
    dataBD.setFirstDayOfWeek(Calendar.SUNDAY);
    dataBD.setTimeInMillis(periodoFinal.getTime());

    for (Object[] record : colecaoOriginal) {
      // Rows must arrive in ascending date order for the day-by-day fill to produce running
      // totals.
      dataBD.setTimeInMillis(((Timestamp)record[0]).getTime());
      mapComprasVendas.putAll(getValues(dtCur, dataBD, agrupamento, strData, vlrVendaOrDevolucaoAcum, vlrCompraOrValorAcum));
      vlrVendaOrDevolucaoAcum = vlrVendaOrDevolucaoAcum.add((BigDecimal)record[1]);
      vlrCompraOrValorAcum = vlrCompraOrValorAcum.add((BigDecimal)record[2]);
      dtCur.setTimeInMillis(dataBD.getTimeInMillis());
    }
    dataBD.setTimeInMillis(periodoFinal.getTime());

    mapComprasVendas.putAll(getValues(dtCur, dataBD, agrupamento, strData, vlrVendaOrDevolucaoAcum, vlrCompraOrValorAcum));
    return mapComprasVendas;
  }

  /**
   * Writes one entry per day from calCurrent through calBancoDados inclusive, advancing calCurrent
   * in place. M labels by month, Q by half month (days 1-15 or 16 to the end), S by week number
   * and year, D by day. Each entry holds the label, both running totals, two zeros for the
   * per-period sums filled by adicionaDadosNaoAcumulados, and two null period bounds.
   */
  private static Map<String, Object[]> getValues(Calendar calCurrent, Calendar calBancoDados, String agrupamento, String strDataPadrao, BigDecimal vlrVendaOrDevolucaoAcum, BigDecimal vlrCompraOrValorAcum) {
    String strData = strDataPadrao;
    SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
    SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
    SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");

    Map<String, Object[]> mapComprasVendas = new LinkedHashMap<String, Object[]>();
    // Gera uma entrada por dia, rotulada conforme o agrupamento selecionado
    while (calCurrent.getTime().compareTo(calBancoDados.getTime()) <= 0) {
      if ("M".equals(agrupamento)) {
        strData = sdfMMMyy.format(calCurrent.getTime());
      } else if ("Q".equals(agrupamento)) {
        if (calCurrent.get(Calendar.DATE) <= 15) {
          strData = "1\u00aa Q. " + sdfMMMyy.format(calCurrent.getTime());
        } else {
          strData = "2\u00aa Q. " + sdfMMMyy.format(calCurrent.getTime());
        }
      } else if ("S".equals(agrupamento)) {
        strData = calCurrent.get(Calendar.WEEK_OF_YEAR) + "\u00aa Sem " + sdfyyyy.format(calCurrent.getTime());
      } else if ("D".equals(agrupamento)) {
        strData = sdfddMMyy.format(calCurrent.getTime());
      }
      mapComprasVendas.put(strData, new Object[] { strData, vlrVendaOrDevolucaoAcum, vlrCompraOrValorAcum, BigDecimal.ZERO, BigDecimal.ZERO, null, null });
      calCurrent.add(Calendar.DATE, 1);
    }
    return mapComprasVendas;
  }

  /**
   * Adds per-period sums and period bounds to the map from montaDadosAcumulados, which must have
   * been built with the same agrupamento over a range covering every row, because each row's label
   * is looked up and its running totals copied. Rows sharing a label add up in positions 3 and 4;
   * positions 5 and 6 receive the period start and end.
   */
  public static Collection<Object[]> adicionaDadosNaoAcumulados(Collection<Object[]> colecaoOriginal, Map<String, Object[]> result, Timestamp periodoInicial, Timestamp periodoFinal, String agrupamento) throws Exception {
    SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
    SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
    SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
    // Faço cópia do período inicial para manter os dados intactos
    Calendar dataIni = new GregorianCalendar();
    dataIni.setTimeInMillis(periodoInicial.getTime());
    dataIni.setFirstDayOfWeek(Calendar.SUNDAY);
    Calendar dataFin = new GregorianCalendar();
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

    for (Object[] record : colecaoOriginal) {
      dataBD.setTimeInMillis(((Timestamp)record[0]).getTime());
      dataIni.setTimeInMillis(dataBD.getTimeInMillis());
      dataFin.setTimeInMillis(dataBD.getTimeInMillis());
      vlrVenda = (BigDecimal)record[1];
      vlrCompra = (BigDecimal)record[2];

      if ("M".equals(agrupamento)) {
        strData = sdfMMMyy.format(dataBD.getTime());
        // Month bounds are day 1 and the month's actual last day.
        dataIni.set(Calendar.DAY_OF_MONTH, 1);
        dataFin.set(Calendar.DAY_OF_MONTH, dataFin.getActualMaximum(Calendar.DATE));
      } else if ("Q".equals(agrupamento)) {
        if (dataBD.get(Calendar.DATE) <= 15) {
          strData = "1\u00aa Q. " + sdfMMMyy.format(dataBD.getTime());
          dataIni.set(Calendar.DAY_OF_MONTH, 1);
          dataFin.set(Calendar.DAY_OF_MONTH, 15);
        } else {
          strData = "2\u00aa Q. " + sdfMMMyy.format(dataBD.getTime());
          dataIni.set(Calendar.DAY_OF_MONTH, 16);
          dataFin.set(Calendar.DAY_OF_MONTH, dataFin.getActualMaximum(Calendar.DATE));
        }
      } else if ("S".equals(agrupamento)) {
        strData = dataBD.get(Calendar.WEEK_OF_YEAR) + "\u00aa Sem " + sdfyyyy.format(dataBD.getTime());
        // Week bounds run back to Sunday and forward to Saturday; a Wednesday (DAY_OF_WEEK 4)
        // moves back 3 days and forward 3.
        dataIni.add(Calendar.DATE, (dataIni.get(Calendar.DAY_OF_WEEK) - 1) * -1);
        dataFin.add(Calendar.DATE, (7 - dataFin.get(Calendar.DAY_OF_WEEK)));
      } else if ("D".equals(agrupamento)) {
        // Daily grouping keeps both bounds on the row's own date and time.
        strData = sdfddMMyy.format(dataBD.getTime());
      }

      if (result.containsKey(strData)) {
        vlrVenda = vlrVenda.add((BigDecimal)result.get(strData)[3]);
        vlrCompra = vlrCompra.add((BigDecimal)result.get(strData)[4]);
      }
      result.put(strData, new Object[] { strData, (BigDecimal)result.get(strData)[1], (BigDecimal)result.get(strData)[2], vlrVenda, vlrCompra, new Timestamp(dataIni.getTimeInMillis()), new Timestamp(dataFin.getTimeInMillis()) });
    }
    return result.values();
  }

  /**
   * Buckets the delay between settlement date and due date: early gives -1, on time 0, then 7, 15,
   * 30 and 60, else 61; paid 20 days late gives 30.
   */
  private String getCasePontualidade() throws Exception {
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
   * Reads each value-composition switch for the configured user (1 means on) plus two global
   * settings; the default-days value is capped at 3650 by min.
   */
  private void inicializarParametros() throws Exception {
    int user = this.config.getUserID().intValue();
    this.paramJuros = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-juro-incluso", user)).intValue() == 1;
    this.paramMulta = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-multa-inclusa", user)).intValue() == 1;
    this.paramVendor = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-vendor", user)).intValue() == 1;
    this.paramDespCart = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-despesas-cartorio", user)).intValue() == 1;
    this.paramDesconto = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-desconto", user)).intValue() == 1;
    this.paramISS = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-iss", user)).intValue() == 1;
    this.paramIRF = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-irf", user)).intValue() == 1;
    this.paramINSS = ((BigDecimal) MGECoreParameter.getParameter("fin.valor.liquido.cvl-inss", user)).intValue() == 1;
    this.paramDiasInadimpl = ((BigDecimal) MGECoreParameter.getParameter("com.gol.dias.inadimplencia")).min(BigDecimalUtil.valueOf(3650L));
    this.paramVlrLiquido = ((BigDecimal) MGECoreParameter.getParameter("com.gol.receitas.vlrliquido")).intValue() == 1;
  }

  /**
   * Adds valor to the field for subtype codes "1" to "9" from SubTipoNegociacao; any other code,
   * including null, reaches only totalMes, which every call increases.
   */
  private void atualizaValorSubTipoResultado(Resultado resultado, String subTipoNeg, double valor) {
    if (SubTipoNegociacao.A_VISTA.valor.equals(subTipoNeg)) {
      resultado.vista += valor;
    } else if (SubTipoNegociacao.A_PRAZO.valor.equals(subTipoNeg)) {
      resultado.prazo += valor;
    } else if (SubTipoNegociacao.PARCELADO.valor.equals(subTipoNeg)) {
      resultado.parcelado += valor;
    } else if (SubTipoNegociacao.CHEQUE_PRE_DATADO.valor.equals(subTipoNeg)) {
      resultado.chequePreDatado += valor;
    } else if (SubTipoNegociacao.CREDIARIO.valor.equals(subTipoNeg)) {
      resultado.crediario += valor;
    } else if (SubTipoNegociacao.FINANCEIRA.valor.equals(subTipoNeg)) {
      resultado.financeira += valor;
    } else if (SubTipoNegociacao.CARTAO_CREDITO.valor.equals(subTipoNeg)) {
      resultado.cartao += valor;
    } else if (SubTipoNegociacao.CARTAO_DEBITO.valor.equals(subTipoNeg)) {
      resultado.cartaoDebito += valor;
    } else if (SubTipoNegociacao.VOUCHER.valor.equals(subTipoNeg)) {
      resultado.voucher += valor;
    }

    resultado.totalMes += valor;
  }

  private void inserirComentarios(StringBuffer sqlBuf) {
    StringUtils.replaceString("/* $[ */", "/*", sqlBuf, true);
    StringUtils.replaceString("/* ]$ */", "*/", sqlBuf, true);
  }

  /**
   * Sets the day window and the month start for dtRef; the month window used by getVendas,
   * getCompras and calcularRecDesp runs from dtInicioMes to dtFimDia.
   */
  private void atualizarDatas(Timestamp dtRef) {
    this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtRef.getTime()));
    this.dtFimDia = getDayEnd(dtRef);
    this.dtInicioMes = new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));
  }

  /**
   * Returns the last whole second of dtRef's day in the default time zone: hour 23 (set through
   * HOUR_OF_DAY and through HOUR with PM), minute 59, second 59, millisecond cleared, so
   * 08:15:30.250 becomes 23:59:59.000 on the same day.
   */
  public static Timestamp getDayEnd(Timestamp dtRef) {
    Calendar c = new GregorianCalendar();
    c.setTimeInMillis(dtRef.getTime());
    c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
    c.set(Calendar.HOUR, c.getActualMaximum(Calendar.HOUR));
    c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
    c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
    c.set(Calendar.AM_PM, c.getActualMaximum(Calendar.AM_PM));
    c.clear(Calendar.MILLISECOND);
    return new Timestamp(c.getTimeInMillis());
  }

  /**
   * Runs seven totals for tipo 1 (receitas) or -1 (despesas): dia and acumuladoMes are settlements
   * in the day and month to date; vencDia is open titles due today, acumuladoVencMes titles due
   * this month still open or settled after today's end; totalDia is open titles due up to today's
   * midnight, totalTitulosPerdidos those due up to midnight minus the default days, totalGeral all
   * open titles. Each runs on a fresh query.
   */
  private ResultadoRecDesp calcularRecDesp(int tipo) throws Exception {
    ResultadoRecDesp recDesp = new ResultadoRecDesp();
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
   * Reads the TOTAL column of the first row rounded to 2 places; no row gives 0.
   */
  private double executaQueryReceitasDespesas(NativeSql sql) throws Exception {
    ResultSet rset = sql.executeQuery();
    return rset.next() ? BigDecimalUtil.getRoundedDouble(rset.getDouble("TOTAL"), 2) : 0d;
  }

  /**
   * Binds RECDESP to tipo and the window for SubTipo: "0" sets DIA to day start; "D" the day; "F"
   * month start to day end; "2" DIA to day start minus diasInadimplencia, e.g. 30 days earlier;
   * "A_VENCER" from that point to day start; "1" binds no window. DATAHOJE is always day end, and
   * the saved receitas or despesas filter is then applied.
   */
  private NativeSql filtrarReceitasDespesas(NativeSql sql, int tipo, String SubTipo) throws Exception {
    sql.setNamedParameter("RECDESP", BigDecimal.valueOf(tipo));
    if ("0".equals(SubTipo)) {
      sql.setNamedParameter("DIA", this.dtInicioDia);
    } else if ("D".equals(SubTipo)) {// dia
      sql.setNamedParameter("DATINI", this.dtInicioDia);
      sql.setNamedParameter("DATFIM", this.dtFimDia);
    } else if ("F".equals(SubTipo)) // acumulado do mês
    {
      sql.setNamedParameter("DATINI", this.dtInicioMes);
      sql.setNamedParameter("DATFIM", this.dtFimDia);
    } else if ("2".equals(SubTipo)) // títulos perdidos
    {
      Calendar calendar = new GregorianCalendar();
      calendar.setTimeInMillis(this.dtInicioDia.getTime());
      calendar.add(Calendar.DAY_OF_MONTH, -config.getDiasInadimplencia());
      sql.setNamedParameter("DIA", new Timestamp(calendar.getTimeInMillis()));
    } else if ("A_VENCER".equals(SubTipo)) {
      Calendar calendar = new GregorianCalendar();
      calendar.setTimeInMillis(this.dtInicioDia.getTime());
      calendar.add(Calendar.DAY_OF_MONTH, -config.getDiasInadimplencia());
      sql.setNamedParameter("DATINI", new Timestamp(calendar.getTimeInMillis()));
      sql.setNamedParameter("DATFIM", this.dtInicioDia);
    }

    sql.setNamedParameter("DATAHOJE", this.dtFimDia);

    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("Financeiro", "TGFFIN");
    adicionarFiltroPersonalizado(sql, config.loadFilter(tipo == 1 ? "_filtro.receitas" : "_filtro.despesas", manualAlias));
    return sql;
  }

  /**
   * Loads the note-list query; somaOutros widens "TGFCAB.VLRNOTA)" to include VLROUTROS.
   */
  private NativeSql loadQueComprasVendas() throws Exception {
    NativeSql sqlComprasVendas = new NativeSql(jdbc);
    sqlComprasVendas.loadSql(this.getClass(), "queComprasVendas.sql");
    if (this.config.isSomaOutros())
    {
      StringUtils.replaceString("TGFCAB.VLRNOTA)", "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sqlComprasVendas.getSqlBuf(), false);
    }
    return sqlComprasVendas;
  }

  /**
   * Loads the sales summary query; somaOutros adds VLROUTROS to SUM(VLRNOTA-TOTITENS), and the
   * VLRRETIDO section is enabled only when sales do not use the title type.
   */
  private NativeSql loadQueVendas() throws Exception {
    NativeSql sqlVendas = new NativeSql(jdbc);
    sqlVendas.loadSql(this.getClass(), "queVendas.sql");
    if (this.config.isSomaOutros()) {
      StringUtils.replaceString("SUM(VLRNOTA-TOTITENS)", "SUM(VLRNOTA-TOTITENS + VLROUTROS)", sqlVendas.getSqlBuf(), false);
    }
    if (config.isConsideraImpostoRetidoNota() && !config.isTipoTituloVendas())
    {
      sqlVendas.removeSQLComment("VLRRETIDO");
    }
    return sqlVendas;
  }

  /**
   * Loads the summary query for purchases and applies the somaOutros widening used for note lists.
   */
  private NativeSql loadQueCompras() throws Exception {
    NativeSql sqlCompras = new NativeSql(jdbc);
    sqlCompras.loadSql(this.getClass(), "queVendas.sql");

    if (config.isSomaOutros()) {
      StringUtils.replaceString("TGFCAB.VLRNOTA)", "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sqlCompras.getSqlBuf(), false);
    }
    return sqlCompras;
  }

  /**
   * Loads the settlement query and enables its optional sections: partner join for city, state or
   * region, provisions when isConsiderarProvisoes, city join for states. It then appends criterio,
   * the certification rules for TGFFIN with positional parameters, and the quick filters on
   * TGFFIN.
   */
  private NativeSql loadQueRecDesp1(String criterio) throws Exception {
    NativeSql sqlRecDesp1 = new NativeSql(jdbc);
    sqlRecDesp1.loadSql(this.getClass(), "queRecDesp1.sql");
    if(cidades != null || estados != null || regioesVenda != null){
      sqlRecDesp1.removeSQLComment("JOIN_PARCEIRO");
    }
    
	if (isConsiderarProvisoes) {
		sqlRecDesp1.removeSQLComment("JOIN_PROVISOES");	
	}
    
    if(estados != null){
      sqlRecDesp1.removeSQLComment("JOIN_CIDADE");
    }
    if (criterio != null) {
      sqlRecDesp1.appendSql(criterio);
    }

    CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN", this.config.getUserID());
    if (filtro != null) {
      sqlRecDesp1.appendSql(" AND ");
      sqlRecDesp1.appendSql(filtro.getWhere());
      if (filtro.getParametros() != null) {
        sqlRecDesp1.addParameter(filtro.getParametros());
      }
    }

    adicionarFiltroRapidoGOL(sqlRecDesp1, FINANCEIRO);

    return sqlRecDesp1;
  }

  private NativeSql loadQueRecDesp(String criterio) throws Exception {
    return loadQueRecDesp(criterio, true);
  }

  private NativeSql loadQueRecDesp(String criterio, boolean fazJoinTGFPAR) throws Exception {
    NativeSql sqlRecDesp = new NativeSql(jdbc);
    sqlRecDesp.loadSql(this.getClass(), "queRecDesp.sql");
    if(( cidades != null || estados != null || regioesVenda!=null ) && fazJoinTGFPAR ){
      sqlRecDesp.removeSQLComment("JOIN_PARCEIRO");
    }
    
  	if (isConsiderarProvisoes) {
		sqlRecDesp.removeSQLComment("JOIN_PROVISOES");	
	}
    
    
    if(estados != null ){
      sqlRecDesp.removeSQLComment("JOIN_CIDADE");
    }
    if (config.isReceitasValorLiquido()) {
      StringBuffer camposBuff = new StringBuffer();
      if (this.paramJuros) {
        camposBuff.append(" + VLRJURO");
      }
      if (this.paramMulta) {
        camposBuff.append(" + VLRMULTA");
      }
      if (this.paramVendor) {
        camposBuff.append(" + VLRVENDOR");
      }
      if (this.paramDespCart) {
        camposBuff.append(" + DESPCART");
      }
      if (this.paramDesconto) {
        camposBuff.append(" + VLRDESC");
      }
      if (this.paramISS) {
        camposBuff.append(" + VLRISS");
      }
      if (this.paramIRF) {
        camposBuff.append(" + VLRIRF");
      }
      if (this.paramINSS) {
        camposBuff.append(" + VLRINSS");
      }
      StringUtils.replaceString("/* ${campos} */", camposBuff.toString(), sqlRecDesp.getSqlBuf(), false);
    }

    if (criterio != null) {
      sqlRecDesp.appendSql(criterio);
    }

    CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN", this.config.getUserID());
    if (filtro != null) {
      sqlRecDesp.appendSql(" AND ");
      sqlRecDesp.appendSql(filtro.getWhere());
      if (filtro.getParametros() != null) {
        sqlRecDesp.addParameter(filtro.getParametros());
      }
    }
    adicionarFiltroRapidoGOL(sqlRecDesp, FINANCEIRO);

    return sqlRecDesp;
  }

  /**
   * Completes the purchase summary query: bounds by the purchase date type, the "_filtro.compras"
   * saved filter, quick filters on TGFCAB, certification rules, GOLSINAL 1 and the day window,
   * then closes the inner query as PARCIAL and adds the removable GROUP BY.
   */
  private NativeSql montaSqlCompras() throws Exception {
    NativeSql sqlCompras = loadQueCompras();
    sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataCompra())).appendSql(" >= :DataTelaI");
    sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataCompra())).appendSql(" <= :DataTelaF");
    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("CabecalhoNota", "TGFCAB");
    manualAlias.put("TipoNegociacao", "TGFTPV");
    manualAlias.put("TipoOperacao", "TGFTOP");
    adicionarFiltroPersonalizado(sqlCompras, config.loadFilter("_filtro.compras", manualAlias));
    adicionarFiltroRapidoGOL(sqlCompras, false);
    adicionarFiltroCentalCertificacao(sqlCompras, "TGFCAB", this.config.getUserID());
    sqlCompras.setNamedParameter("GOLSINAL", BigDecimal.valueOf(1));
    sqlCompras.setNamedParameter("DataTelaI", this.dtInicioDia);
    sqlCompras.setNamedParameter("DataTelaF", this.dtFimDia);
    sqlCompras.appendSql(" ) PARCIAL");
    sqlCompras.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
    return sqlCompras;
  }

  /**
   * Sales version with GOLSINAL -1. With title-type sales, subtype and value come from TGFTIT and
   * TGFFIN: value expressions become VLRDESDOB, both tables are spliced in, the section between
   * the InicioTerceiros and FimTerceiros markers becomes a comment followed by 0, and the
   * note–installment joins are appended before PARCIAL.
   */
  private NativeSql montaSqlVendas() throws Exception {
    NativeSql sqlVendas = loadQueVendas();
    sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
    sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DataTelaF");
    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("CabecalhoNota", "TGFCAB");
    manualAlias.put("TipoNegociacao", "TGFTPV");
    manualAlias.put("TipoOperacao", "TGFTOP");
    adicionarFiltroPersonalizado(sqlVendas, config.loadFilter("_filtro.vendas", manualAlias));
    adicionarFiltroRapidoGOL(sqlVendas, false);
    adicionarFiltroCentalCertificacao(sqlVendas, "TGFCAB", this.config.getUserID());
    sqlVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1));
    sqlVendas.setNamedParameter("DataTelaI", dtInicioDia);
    sqlVendas.setNamedParameter("DataTelaF", dtFimDia);

    if (this.config.isTipoTituloVendas()) {
      // Subtipo e valor vêm do tipo de título do financeiro
      StringUtils.replaceString("TGFTPV.SUBTIPOVENDA", "TGFTIT.SUBTIPOVENDA", sqlVendas.getSqlBuf(), false);
      // The text being replaced must match what loadQueVendas left, which depends on somaOutros.
      if (this.config.isSomaOutros()) {
        StringUtils.replaceString("VLRNOTA-TOTITENS + VLROUTROS)", "VLRDESDOB)", sqlVendas.getSqlBuf(), false);
      } else {
        StringUtils.replaceString("VLRNOTA-TOTITENS)", "VLRDESDOB)", sqlVendas.getSqlBuf(), false);
      }
      StringUtils.replaceString(" (TGFCAB.VLRNOTA * CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END) AS VLRNOTA,", "TGFFIN.VLRDESDOB,", sqlVendas.getSqlBuf(), false);
      StringUtils.replaceString("/* ${tabelasTipoTitulo} */", ", TGFTIT, TGFFIN", sqlVendas.getSqlBuf(), false);
      StringUtils.replaceString("/*InicioTerceiros*/", "/*InicioTerceiros ", sqlVendas.getSqlBuf(), false);
      StringUtils.replaceString("/*FimTerceiros*/", " FimTerceiros*/ 0 ", sqlVendas.getSqlBuf(), false);
      sqlVendas.appendSql(" AND TGFCAB.NUNOTA = TGFFIN.NUNOTA");
      sqlVendas.appendSql(" AND TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT");
      sqlVendas.appendSql(" ) PARCIAL");
      sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
    } else {
      // Tipo Titulo Nota
      if (config.isConsideraImpostoRetidoNota())
      {
        // Otherwise retained taxes are added into TOTAL when configured; loadQueVendas has already
        // enabled the VLRRETIDO section for this case.
        StringUtils.replaceString(") AS TOTAL", "+VLRRETIDO) AS TOTAL", sqlVendas.getSqlBuf(), false);
      }
      sqlVendas.appendSql(" ) PARCIAL");
      sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
    }
    return sqlVendas;
  }

  /**
   * Note-list counterpart for sales on the compras/vendas query, without the PARCIAL wrapper; with
   * title-type sales it moves subtype and value to TGFTIT and TGFFIN as montaSqlVendas does.
   */
  private NativeSql montaSqlNotasVendas() throws Exception {
    NativeSql sqlVendas = loadQueComprasVendas();
    sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
    sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DataTelaF");
    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("CabecalhoNota", "TGFCAB");
    manualAlias.put("TipoNegociacao", "TGFTPV");
    manualAlias.put("TipoOperacao", "TGFTOP");
    adicionarFiltroPersonalizado(sqlVendas, config.loadFilter("_filtro.vendas", manualAlias));

    adicionarFiltroRapidoGOL(sqlVendas, false);
    adicionarFiltroCentalCertificacao(sqlVendas, "TGFCAB", this.config.getUserID());
    sqlVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1));
    sqlVendas.setNamedParameter("DataTelaI", dtInicioDia);
    sqlVendas.setNamedParameter("DataTelaF", dtFimDia);

    if (this.config.isTipoTituloVendas()) {
      StringUtils.replaceString("TGFTPV.SUBTIPOVENDA", "TGFTIT.SUBTIPOVENDA", sqlVendas.getSqlBuf(), false);
      if (this.config.isSomaOutros()) {
        StringUtils.replaceString("TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", "TGFFIN.VLRDESDOB)", sqlVendas.getSqlBuf(), false);
      } else {
        StringUtils.replaceString("TGFCAB.VLRNOTA)", "TGFFIN.VLRDESDOB)", sqlVendas.getSqlBuf(), false);
      }
      StringUtils.replaceString("/* ${tabelasTipoTitulo} */", ", TGFTIT, TGFFIN", sqlVendas.getSqlBuf(), false);
      sqlVendas.appendSql(" AND TGFCAB.NUNOTA = TGFFIN.NUNOTA");
      sqlVendas.appendSql(" AND TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT");
      sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
    } else {
      // Tipo Titulo Nota
      sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
    }
    return sqlVendas;
  }

  /**
   * Purchase note list with GOLSINAL 1, the purchase date type and the "_filtro.compras" saved
   * filter.
   */
  private NativeSql montaSqlNotasCompras() throws Exception {
    NativeSql sqlCompras = loadQueComprasVendas();
    sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataCompra())).appendSql(" >= :DataTelaI");
    sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataCompra())).appendSql(" <= :DataTelaF");

    Map<String, String> manualAlias = new HashMap<String, String>();
    manualAlias.put("CabecalhoNota", "TGFCAB");
    manualAlias.put("TipoNegociacao", "TGFTPV");
    manualAlias.put("TipoOperacao", "TGFTOP");
    adicionarFiltroPersonalizado(sqlCompras, config.loadFilter("_filtro.compras", manualAlias));

    adicionarFiltroRapidoGOL(sqlCompras, false);
    adicionarFiltroCentalCertificacao(sqlCompras, "TGFCAB", this.config.getUserID());
    sqlCompras.setNamedParameter("GOLSINAL", BigDecimal.ONE);
    sqlCompras.setNamedParameter("DataTelaI", this.dtInicioDia);
    sqlCompras.setNamedParameter("DataTelaF", this.dtFimDia);
    sqlCompras.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
    return sqlCompras;
  }

  /**
   * Filters the client's item array in place: an item stays only if its resourceID is built in,
   * the user is authorized for its sigla and bloqueiaAcessoJivaW does not block it; kept items
   * receive their display properties. Items for custom dashboards are then appended, each with its
   * generated resourceID.
   */
  private static void buildItensMenu(EntityFacade dwfFacade, JdbcWrapper jdbc, WorkspaceHelper workspaceHelper, JsonArray itens,
                                     Map<String, Element> mapAnalises, BigDecimal codUsu, MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization, boolean modoAutomatico, String configName) throws Exception {
    JsonObject itemObj = null;
    Iterator<JsonElement> iterator = itens.iterator();
    while (iterator.hasNext()) {
      itemObj = (JsonObject)iterator.next();
      if (itemObj.get("resourceID") != null && resourceIdToItemMenuGOL.containsKey(itemObj.get("resourceID").getAsString())) {
        ItemMenuGOL itemMenu = resourceIdToItemMenuGOL.get(itemObj.get("resourceID").getAsString());
        if (itemMenu != null && mgeResourceAuthorization.hasAuthorization(itemMenu.sigla) && !bloqueiaAcessoJivaW(itemMenu.sigla)) {
          buildItenMenuObj(itemObj, itemMenu, mapAnalises, modoAutomatico);
        } else {
          // Iterator.remove drops the item without disturbing the iteration.
          iterator.remove();
        }
      } else {
        iterator.remove();
      }
    }

    Map<String, ItemMenuGOL> customResourceIdToItemMenuGOL = getItensMenuDashboardsPersonalizados(dwfFacade, jdbc, codUsu, mapAnalises);
    for (String customResourceId : customResourceIdToItemMenuGOL.keySet()) {
      JsonObject itemObjCustom = new JsonObject();
      buildItenMenuObj(itemObjCustom, customResourceIdToItemMenuGOL.get(customResourceId), mapAnalises, modoAutomatico);
      itemObjCustom.addProperty("resourceID", customResourceId);
      itens.add(itemObjCustom);
    }

  }

  /**
   * Reads the custom dashboards listed in the user's dashboards configuration that the user may
   * access; a missing or empty list, or any load failure, yields an empty map. Each gets a
   * resourceID and sigla made of a fixed prefix plus NUDSB and is flagged as personalised.
   */
  private static Map<String, ItemMenuGOL> getItensMenuDashboardsPersonalizados(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal codUsu, Map<String, Element> mapAnalises) throws Exception {
    Element configElem = getConfig(dwfFacade, "br.com.meldaria.comercial.analise.con.gerente.online.dashboards", "T", codUsu);
    if (configElem == null || configElem.getChild("dashboards") == null || configElem.getChild("dashboards").getChildren().size() == 0) {
      return new HashMap<String, ItemMenuGOL>();
    }

    Collection<DynamicVO> dashboards = null;

    try {
      dashboards = loadDashboardsByConfigId(dwfFacade, jdbc, configElem, codUsu);
    } catch (Exception e) {
      return new HashMap<String, ItemMenuGOL>();
    }

    Map<String, ItemMenuGOL> customResourceIdToItemMenuGOL = new HashMap<>();
    for (DynamicVO dashVO : dashboards) {
      String resourceId = String.format("br.com.meldaria.menu.adicional.gol.%s", dashVO.asBigDecimal("NUDSB"));
      ItemMenuGOL itemMenuGol = new ItemMenuGOL(dashVO.asBigDecimal("NUDSB").toString(), resourceId, resourceId, dashVO.asString("TITULO"),
          String.format("/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=%s&resourceID=${resourceID}", dashVO.asBigDecimal("NUDSB")), true);
      customResourceIdToItemMenuGOL.put(resourceId, itemMenuGol);
    }
    return customResourceIdToItemMenuGOL;
  }

  /**
   * Fills one item's properties. onclick receives the current HTTP session id and the resourceID,
   * so a current ServiceContext with a request is required. With a saved analysis entry, enable,
   * order (which must parse as an int), group and show come from it; group is 1 under the
   * isJivaW() profile with the optional present for items outside the allowed set, the saved group
   * under the other profile check, else 0.
   */
  private static void buildItenMenuObj(JsonObject itemObj, ItemMenuGOL itemMenu, Map<String, Element> mapAnalises,
                                       boolean modoAutomatico) {
    itemObj.addProperty("id", itemMenu.id);
    itemObj.addProperty("description", itemMenu.descricao);
    String mgeSession = ServiceContext.getCurrent().getHttpRequest().getSession().getId();
    itemObj.addProperty("onclick", itemMenu.onclick.replace("${mge.session.id}", mgeSession).replace("${resourceID}", itemMenu.resourceId));

    Element analise = mapAnalises.get(itemMenu.resourceId);
    // Refresh defaults to 12 and is sent only in automatic mode, taken from the analysis when it
    // has a value.
    int refreshTime = 12;
    if (analise != null) {
      itemObj.addProperty("enable", Boolean.valueOf(analise.getAttributeValue("enable")));
      itemObj.addProperty("order", Integer.valueOf(Integer.parseInt(analise.getAttributeValue("order"))));
      if (ApplicationProfileManager.getInstance().isJivaW() && SASUtil.temOpcional("20456") && !telasJivaWLiberadasSemBI.contains(itemMenu.sigla)) {
        itemObj.addProperty("group", Integer.valueOf(1));
      } else if (ApplicationProfileManager.getInstance().isMeldariaW() && analise.getAttributeValue("group") != null) {
        itemObj.addProperty("group", Integer.valueOf(Integer.parseInt(analise.getAttributeValue("group"))));
      } else {
        itemObj.addProperty("group", Integer.valueOf(0));
      }

      String show = analise.getAttributeValue("show");
      if (show != null) {
        itemObj.addProperty("show", Boolean.valueOf(show));
      }

      if (modoAutomatico) {
        refreshTime = analise.getAttributeValue("refresh") != null ? Integer.parseInt(analise.getAttributeValue("refresh")) : refreshTime;
      }
    }

    if (modoAutomatico) {
      itemObj.addProperty("refresh", refreshTime);
    }

    itemObj.addProperty("isPersonalised", itemMenu.isPersonalised);
  }

  /**
   * Blocks an item only under the isJivaW() profile, when its sigla is outside the allowed set and
   * the optional is absent.
   */
  private static boolean bloqueiaAcessoJivaW(String sigla) {
    if (!ApplicationProfileManager.getInstance().isJivaW()) {
      return false;
    }

    if (!telasJivaWLiberadasSemBI.contains(sigla) && !SASUtil.temOpcional("20456")) {
      return true;
    }

    return false;
  }

  public String getCRs() {
    return CRs;
  }

  /**
   * Setters return this so filters can be chained; null removes a filter.
   */
  public GerenteOnLineHelper setCRs(String CRs) {
    this.CRs = CRs;
    return this;
  }

  public GerenteOnLineHelper setTOPs(String TOPs) {
    this.TOPs = TOPs;
    return this;
  }

  public GerenteOnLineHelper setCidades(String cidades) {
    this.cidades = cidades;
    return this;
  }

  public GerenteOnLineHelper setEstados(String estados) {
    this.estados = estados;
    return this;
  }

  public GerenteOnLineHelper setEmpresas(String empresas) {
    this.empresas = empresas;
    return this;
  }

  public GerenteOnLineHelper setVendedores(String vendedores) {
    this.vendedores = vendedores;
    return this;
  }

  public GerenteOnLineHelper setGerentes(String gerentes) {
    this.gerentes = gerentes;
    return this;
  }

  public GerenteOnLineHelper setNaturezas(String naturezas) {
    this.naturezas = naturezas;
    return this;
  }

  public GerenteOnLineHelper setProdutos(String produtos) {
    this.produtos = produtos;
    return this;
  }

  public GerenteOnLineHelper setGrupoProdutos(String grupoProdutos) {
    this.grupoProdutos = grupoProdutos;
    return this;
  }
  
  public GerenteOnLineHelper setMarcas(String marcas) {
	    this.marcas = marcas;
	    return this;
	  }

  public GerenteOnLineHelper setParceiros(String parceiros) {
    this.parceiros = parceiros;
    return this;
  }
  
  public GerenteOnLineHelper setProjetos(String projetos) {
      this.projetos = projetos;
      return this;
  }

  public GerenteOnLineHelper setRegioesVenda(String regioesVenda) {
      this.regioesVenda = regioesVenda;
      return this;
  }

  /**
   * Writes into requestBody "result" the custom dashboards listed under the configuration named by
   * "chave", with NUDSB, TITULO and GRUPO when present. No access check is made, since no user is
   * passed down; a load error gives an empty array, and a missing or empty configuration leaves
   * requestBody untouched.
   */
  public static void buildDashboardsPersonalizados(EntityFacade dwfFacade, JdbcWrapper jdbc, JsonObject requestBody, BigDecimal codUsu) throws Exception {
    String configName = requestBody.getAsJsonPrimitive("chave").getAsString();

    Element configElem = getConfig(dwfFacade, configName, "T", codUsu);
    if (configElem == null || configElem.getChild("dashboards") == null || configElem.getChild("dashboards").getChildren().size() == 0) {
      return;
    }

    Collection<DynamicVO> dashboards = null;
    try {
      dashboards = loadDashboardsByConfigId(dwfFacade, configElem);
    } catch (Exception e) {
      dashboards = new ArrayList<DynamicVO>();
    }

    JsonArray result = new JsonArray();
    for (DynamicVO dashVO : dashboards) {
      JsonObject jsonObject = new JsonObject();
      jsonObject.add("NUDSB", new JsonPrimitive(dashVO.asInt("NUDSB")));
      jsonObject.add("TITULO", new JsonPrimitive(dashVO.asString("TITULO")));
      if (dashVO.asString("GRUPO") != null) {
        jsonObject.add("GRUPO", new JsonPrimitive(dashVO.asString("GRUPO")));
      }
      result.add(jsonObject);
    }

    requestBody.add("result", result);
  }

  private static Collection<DynamicVO> loadDashboardsByConfigId(EntityFacade dwfFacade, Element configElem) throws Exception {
    return loadDashboardsByConfigId(dwfFacade, null, configElem, null);
  }

  /**
   * Collects the "id" attributes under dashboards, skipping those hasAcess denies when codUsu is
   * given, and loads their Dashboard records with one IN query; no ids means no query. A
   * non-numeric id throws NumberFormatException.
   */
  private static Collection<DynamicVO> loadDashboardsByConfigId(EntityFacade dwfFacade, JdbcWrapper jdbc, Element configElem, BigDecimal codUsu)
      throws Exception {
    List<Integer> dashboardsId = new ArrayList<Integer>();
    for (Object dashboardObject : configElem.getChild("dashboards").getChildren()) {
      Element dashboardElem = (Element)dashboardObject;
      Integer nuDsb = Integer.valueOf(dashboardElem.getAttributeValue("id"));
      if (codUsu != null && !hasAcess(dwfFacade, jdbc, nuDsb, codUsu)) {
        continue;
      }
      dashboardsId.add(nuDsb);
    }

    if (dashboardsId.isEmpty()) {
      return new ArrayList<DynamicVO>();
    }

    Collection<DynamicVO> dashboards = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Dashboard", SQLUtils.buildINClauseByValues("this.NUDSB", dashboardsId)));
    return dashboards;
  }

  /**
   * User 0 sees every dashboard. Otherwise access is a group grant (row with CODUSU 0, the user's
   * group and CONS 'S') not overridden by a user row with CONS 'N', or a user row with CONS 'S'.
   * The NativeSql is released in finally, including on the early return.
   */
  private static boolean hasAcess(EntityFacade dwfFacade, JdbcWrapper jdbc, Integer nuDsb, BigDecimal codUsu) throws Exception {
    NativeSql sql = new NativeSql(jdbc);
    try {
      if (codUsu.intValue() == 0) {
        return true;
      }

      sql.appendSql("SELECT 1 FROM TSIACD ");
      sql.appendSql(" WHERE ");
      sql.appendSql(" NUDSB = :NUDSB");
      sql.appendSql(" AND (");
      sql.appendSql(" \t(CODUSU = 0 AND CODGRUPO = :CODGRUPO AND CONS = 'S' AND NOT EXISTS (SELECT 1 FROM TSIACD ACD2 WHERE ACD2.NUDSB = :NUDSB AND ACD2.CODUSU = :CODUSU AND CONS = 'N')) ");
      sql.appendSql("   OR ");
      sql.appendSql("\t\t(CODUSU = :CODUSU AND CONS = 'S')) ");
      sql.setNamedParameter("NUDSB", nuDsb);
      DynamicVO confVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
      sql.setNamedParameter("CODUSU", confVO.asBigDecimal("CODUSU"));
      sql.setNamedParameter("CODGRUPO", confVO.asBigDecimal("CODGRUPO"));
      return sql.executeQuery().next();
    } finally {
      NativeSql.releaseResources(sql);
    }
  }

  /**
   * Fills requestBody with the dashboard setup for a user: in manual mode the saved params,
   * refresh time and consolidation options; then the saved analyses, user and tour attributes and
   * analysis groups; then the filtered menu items and two flags. modoAutomatico is false when
   * absent.
   */
  public static void buildConfig(EntityFacade dwfFacade, JdbcWrapper jdbc, JsonObject requestBody, BigDecimal codUsu) throws Exception {
    JsonArray itens = requestBody.getAsJsonArray("itens");
    String configName = requestBody.getAsJsonPrimitive("chave").getAsString();
    boolean modoAutomatico = requestBody.getAsJsonPrimitive("modoAutomatico") == null ? false : requestBody.getAsJsonPrimitive("modoAutomatico").getAsBoolean();
    JsonObject params = new JsonObject();

    if(!modoAutomatico) {
    	requestBody.add("params", params);
        requestBody.addProperty("refreshTime", MGECoreParameter.getParameterAsInt("com.gol.refresh.analises"));
        requestBody.add("consolidacaoOpt", buildAcessosConsolidacoes(dwfFacade, jdbc, codUsu));
    }

    Element configElem = null;
    try {
      // Lookup failures leave configElem null, which is handled below.
      configElem = getConfig(dwfFacade, configName, "T", codUsu);
    } catch (Exception e) {
    }
    Map<String, Element> mapAnalises = new HashMap<String, Element>();
    if (configElem != null) {
      if (configElem.getChild("analises") != null) {
        List<Element> analisesConfig = configElem.getChild("analises").getChildren("analise");
        String resourceID = null;
        // Analyses are keyed by resourceID for buildItenMenuObj.
        for (Element element : analisesConfig) {
          resourceID = element.getAttributeValue("resourceID");
          mapAnalises.put(resourceID, element);
        }
      }

      if (!modoAutomatico && configElem.getChild("params") != null) {
        List<Element> paramsList = configElem.getChild("params").getChildren();
        for (Element element : paramsList) {
          // A "periodo" element becomes an object with dtIni and dtFim; every other element
          // becomes a text property.
          if ("periodo".equals(element.getName())) {
            JsonObject periodo = new JsonObject();
            periodo.addProperty("dtIni", element.getAttributeValue("dtIni"));
            periodo.addProperty("dtFim", element.getAttributeValue("dtFim"));
            params.add(element.getName(), periodo);
          } else {
            params.addProperty(element.getName(), element.getValue());
          }
        }
      }
      // getConfig adds userID 0 when it falls back to the global configuration, which lets the
      // client see that a shared configuration was used.
      if (configElem.getAttribute("userID") != null) {
        requestBody.addProperty("userID", configElem.getAttributeValue("userID"));
      }
      if (configElem.getAttribute("tour") != null) {
        requestBody.addProperty("tour", configElem.getAttributeValue("tour"));
      }
      if (configElem.getAttribute("tourVersion") != null) {
        requestBody.addProperty("tourVersion", configElem.getAttributeValue("tourVersion"));
      }
    } else {
      // With no configuration, the global one is tried again only for the group settings read
      // below.
      try {
        configElem = getConfig(dwfFacade, configName, "T", BigDecimal.ZERO);
      } catch (Exception e) {
      }
    }

    boolean hasGroupConfig = configElem != null && configElem.getChild("grupoAnalises") != null && configElem.getChild("grupoAnalises").getContentSize() > 0;
    // Saved groups are used outside the isJivaW() profile; otherwise the fixed "Nativos" group 0
    // is sent, plus "Avançados" group 1 when the optional is present, the same numbers
    // buildItenMenuObj assigns.
    if (!ApplicationProfileManager.getInstance().isJivaW() && hasGroupConfig) {
      List<Element> gruposElem = configElem.getChild("grupoAnalises").getChildren("grupo");

      JsonArray grupos = new JsonArray();
      JsonObject grupo = null;
      for (Element element : gruposElem) {
        grupo = new JsonObject();
        grupo.addProperty("id", element.getAttributeValue("id"));
        grupo.addProperty("name", element.getAttributeValue("name"));
        grupo.addProperty("enable", element.getAttributeValue("enable"));
        grupo.addProperty("order", element.getAttributeValue("order"));
        grupos.add(grupo);
      }
      requestBody.add("grupoAnalises", grupos);
    } else {
      JsonArray grupos = new JsonArray();
      JsonObject grupo = new JsonObject();
      grupo.addProperty("id", Integer.valueOf(0));
      grupo.addProperty("name", "Nativos");
      grupo.addProperty("enable", Boolean.valueOf(true));
      grupo.addProperty("order", Integer.valueOf(0));
      grupos.add(grupo);
      if (SASUtil.temOpcional("20456")) {
        grupo = new JsonObject();
        grupo.addProperty("id", Integer.valueOf(1));
        grupo.addProperty("name", "Avançados");
        grupo.addProperty("enable", Boolean.valueOf(true));
        grupo.addProperty("order", Integer.valueOf(1));
        grupos.add(grupo);
      }
      requestBody.add("grupoAnalises", grupos);
    }

    MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(RESOURCE_ID_GERENTE_ONLINE, codUsu);

    // The WorkspaceHelper is released in finally whether or not building the menu fails.
    WorkspaceHelper workspaceHelper = null;
    try {
      workspaceHelper = new WorkspaceHelper(jdbc);
      buildItensMenu(dwfFacade, jdbc, workspaceHelper, itens, mapAnalises, codUsu, mgeResourceAuthorization, modoAutomatico, configName);
    } finally {
      WorkspaceHelper.releaseResources(workspaceHelper);
    }
    requestBody.addProperty("isJivaBI", ApplicationProfileManager.getInstance().isJivaW());
    requestBody.add("hasAcessPreferencias", new JsonPrimitive(mgeResourceAuthorization.hasAuthorization("pref")));
  }

  /**
   * Returns the data consolidations the user may pick, sorted by description, followed by a "Dados
   * on-line" entry with data -1 and every grouping flag true. When the consolidation parameter is
   * off the array is empty, without that entry. User 0 sees every configuration; others get group
   * grants not overridden by a user deny, or user grants.
   */
  private static JsonArray buildAcessosConsolidacoes(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
    SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    JsonArray result = new JsonArray();
    if (!MGECoreParameter.getParameterAsBoolean("com.gol.usar.consolidacao.dados")) {
      return result;
    }
    NativeSql sql = new NativeSql(jdbc);
    if (codUsu.intValue() == 0) {
      sql.appendSql("SELECT CODCONFIG, DESCRICAO, DHULTEXEC, AGRUPAPARC, AGRUPAVENDEDOR, AGRUPACENCUS,AGRUPANATUREZA,AGRUPAPROJETO,AGRUPATOP,AGRUPALOCAL FROM TGFCMV ");

    } else {
      sql.appendSql("SELECT DISTINCT TGFCMV.CODCONFIG, TGFCMV.DESCRICAO, DHULTEXEC, AGRUPAPARC, AGRUPAVENDEDOR, AGRUPACENCUS,AGRUPANATUREZA,AGRUPAPROJETO,AGRUPATOP,AGRUPALOCAL FROM TGFUCM,TGFCMV ");
      sql.appendSql(" WHERE ");
      sql.appendSql("TGFUCM.CODCONFIG = TGFCMV.CODCONFIG");
      sql.appendSql(" AND (");
      sql.appendSql(" ( TGFUCM.CODGRUPO = :CODGRUPO AND TGFUCM.CONSULTAR = 'S' AND NOT EXISTS (SELECT 1 FROM TGFUCM TGFUCM2 WHERE TGFUCM2.CODUSU = :CODUSU AND TGFUCM2.CONSULTAR = 'N') ) ");
      sql.appendSql(" OR ");
      sql.appendSql("( TGFUCM.CODUSU = :CODUSU AND TGFUCM.CONSULTAR = 'S') ) ");
      DynamicVO confVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
      sql.setNamedParameter("CODUSU", confVO.asBigDecimal("CODUSU"));
      sql.setNamedParameter("CODGRUPO", confVO.asBigDecimal("CODGRUPO"));
    }
    sql.appendSql(" ORDER BY DESCRICAO ");
    ResultSet rset = sql.executeQuery();
    while (rset.next()) {
      JsonObject consolidacao = new JsonObject();
      consolidacao.add("data", new JsonPrimitive(rset.getInt("CODCONFIG")));
      consolidacao.add("value", new JsonPrimitive(rset.getString("DESCRICAO")));
      // Each AGRUPA column becomes true only for "S".
      consolidacao.add("agrupaParc", new JsonPrimitive("S".equals(rset.getString("AGRUPAPARC"))));
      consolidacao.add("agrupaVendedor", new JsonPrimitive("S".equals(rset.getString("AGRUPAVENDEDOR"))));
      consolidacao.add("agrupaCencus", new JsonPrimitive("S".equals(rset.getString("AGRUPACENCUS"))));
      consolidacao.add("agrupaNatureza", new JsonPrimitive("S".equals(rset.getString("AGRUPANATUREZA"))));
      consolidacao.add("agrupaProjeto", new JsonPrimitive("S".equals(rset.getString("AGRUPAPROJETO"))));
      consolidacao.add("agrupaTop", new JsonPrimitive("S".equals(rset.getString("AGRUPATOP"))));
      consolidacao.add("agrupaLocal", new JsonPrimitive("S".equals(rset.getString("AGRUPALOCAL"))));
      if (rset.getString("DHULTEXEC") != null) {
        consolidacao.add("dhultexec", new JsonPrimitive(dtFormat.format(rset.getTimestamp("DHULTEXEC"))));
      }
      result.add(consolidacao);
    }
    JsonObject consolidacao = new JsonObject();
    consolidacao.addProperty("data", BigDecimal.valueOf(-1));
    consolidacao.addProperty("value", "Dados on-line");
    consolidacao.add("agrupaParc", new JsonPrimitive(true));
    consolidacao.add("agrupaVendedor", new JsonPrimitive(true));
    consolidacao.add("agrupaCencus", new JsonPrimitive(true));
    consolidacao.add("agrupaNatureza", new JsonPrimitive(true));
    consolidacao.add("agrupaProjeto", new JsonPrimitive(true));
    consolidacao.add("agrupaTop", new JsonPrimitive(true));
    consolidacao.add("agrupaLocal", new JsonPrimitive(true));
    result.add(consolidacao);  

    return result;
  }

  /**
   * Loads and parses the XML stored for (chave, tipo, userID). When the record is not found
   * (PersistenceException or FinderException) it retries with user 0 and marks the root with
   * userID 0, returning null if that is also not found. Other errors in the first lookup give
   * null; errors other than not-found in the retry propagate.
   */
  private static Element getConfig(EntityFacade dwfFacade, String chave, String tipo, BigDecimal userID) throws Exception {
    Element configElem = null;
    try {
      DynamicVO confVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });
      Document doc = XMLUtils.buildDocumentFromString(new String((char[])(char[])confVO.getProperty("CONFIG")));
      configElem = doc.detachRootElement();
    } catch (Exception e) {
      if (e instanceof PersistenceException || e instanceof FinderException) {
        userID = BigDecimal.ZERO;
        try {
          DynamicVO confVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, tipo, userID });
          Document doc = XMLUtils.buildDocumentFromString(new String((char[])(char[])confVO.getProperty("CONFIG")));
          configElem = doc.detachRootElement();
          XMLUtils.addAttributeElement(configElem, "userID", userID);
        } catch (PersistenceException ignored) {
        } catch (FinderException ignored) {
        }
      }
    }
    return configElem;
  }

  /**
   * Lists every group except 0 in code order with its CONS for dashboard nuDsb, taken from the
   * group-level row (CODUSU 0); groups without such a row are reported as "N".
   */
  public void buildControleAcessoGrupo(BigDecimal nuDsb, JsonObject requestBody) throws Exception {
    NativeSql sql = new NativeSql(jdbc);
    sql.appendSql("SELECT GRU.CODGRUPO, GRU.NOMEGRUPO");
    sql.appendSql(",(SELECT CONS FROM TSIACD ACD WHERE ACD.NUDSB = :NUDSB AND ACD.CODGRUPO = GRU.CODGRUPO AND ACD.CODUSU = 0) AS CONS");
    sql.appendSql(" FROM TSIGRU GRU");
    sql.appendSql(" WHERE GRU.CODGRUPO <> 0");
    sql.appendSql(" ORDER BY GRU.CODGRUPO");
    sql.setNamedParameter("NUDSB", nuDsb);
    ResultSet rset = sql.executeQuery();
    JsonArray result = new JsonArray();
    while (rset.next()) {
      JsonObject jsonObject = new JsonObject();
      jsonObject.add("CODGRUPO", new JsonPrimitive(rset.getInt("CODGRUPO")));
      jsonObject.add("NOMEGRUPO", new JsonPrimitive(rset.getString("NOMEGRUPO")));
      if (rset.getString("CONS") != null) {
        jsonObject.add("CONS", new JsonPrimitive(rset.getString("CONS")));
      } else {
        jsonObject.add("CONS", new JsonPrimitive("N"));
      }
      result.add(jsonObject);
    }
    requestBody.add("result", result);
  }

  /**
   * Updates the group-level row for the dashboard and inserts one when the update reports nothing
   * changed, so repeated saves update the same row.
   */
  public void saveAcessoGrupo(int nuDsb, int codGrupo, String cons) throws Exception {
    NativeSql update = new NativeSql(jdbc);
    update.appendSql(" UPDATE TSIACD SET CONS = ? WHERE CODUSU = 0 AND CODGRUPO = ? AND NUDSB = ? ");
    update.addParameter(cons);
    update.addParameter(Integer.valueOf(codGrupo));
    update.addParameter(Integer.valueOf(nuDsb));

    if (!update.executeUpdate()) {
      NativeSql insert = new NativeSql(jdbc);
      insert.appendSql(" INSERT INTO TSIACD (CONS, CODGRUPO, NUDSB, CODUSU) VALUES (?, ?, ?, 0)");
      insert.addParameter(cons);
      insert.addParameter(Integer.valueOf(codGrupo));
      insert.addParameter(Integer.valueOf(nuDsb));
      insert.executeUpdate();
    }

  }

  public boolean isRemoveSQLCommentsGOL() {
    return removeSQLCommentsGOL;
  }

  public void setRemoveSQLCommentsGOL(boolean removeSQLCommentsGOL) {
    this.removeSQLCommentsGOL = removeSQLCommentsGOL;
  }

  public enum TipoData {
    // Data da nota usada para filtrar os dados
    NEGOCIACAO, MOVIMENTO, FATURAMENTO, VALIDADE, ENTRADA_SAIDA;
  }

  /**
   * Subtype codes as stored in SUBTIPOVENDA, compared as strings by atualizaValorSubTipoResultado.
   */
  public enum SubTipoNegociacao {
    A_VISTA("1"), A_PRAZO("2"), PARCELADO("3"), CHEQUE_PRE_DATADO("4"), CREDIARIO("5"), FINANCEIRA("6"), CARTAO_CREDITO("7"), CARTAO_DEBITO("8"), VOUCHER("9");

    private final String valor;

    SubTipoNegociacao(String valor) {
      this.valor = valor;
    }

    public String valor() {
      return valor;
    }
  }

  /**
   * Totals by negotiation subtype plus day, month and return totals, each row rounded to 2 places
   * before being added; non-static, so instances belong to a helper.
   */
  public class Resultado {
    public double vista;
    public double prazo;
    public double parcelado;
    public double chequePreDatado;
    public double crediario;
    public double financeira;
    public double cartao;
    public double cartaoDebito;
    public double voucher;
    public double totalDia;
    public double totalDevDia;
    public double totalMes;
    public double totalDevMes;
  }

  /**
   * The seven figures computed by calcularRecDesp, each rounded to 2 places.
   */
  public class ResultadoRecDesp {
    public double dia;
    public double acumuladoMes;
    public double vencDia;
    public double acumuladoVencMes;
    public double totalDia;
    public double totalTitulosPerdidos;
    public double totalGeral;
  }

  /**
   * Amounts per term bucket from getPrazos or per delay bucket from
   * getPontualidadeNoRecebimentoPagamento; vlrTotal is filled only by getPrazos.
   */
  public class ResultadoPrazo {
    public double vlrAntecip;
    public double vlrAvista;
    public double vlr7dias;
    public double vlr15dias;
    public double vlr30dias;
    public double vlr45dias;
    public double vlr60dias;
    public double vlr90dias;
    public double vlrRestante;
    public double vlrTotal;
  }

  /**
   * Menu entry data: sigla is the authorization key, onclick a URL template, and isPersonalised
   * marks custom dashboards, staying false for built-in items made with the five-argument
   * constructor.
   */
  static class ItemMenuGOL {
    private String id;
    private String resourceId;
    private String sigla;
    private String descricao;
    private String onclick;
    private boolean isPersonalised;

    ItemMenuGOL(String id, String resourceId, String sigla, String descricao, String onclick) {
      this.id = id;
      this.resourceId = resourceId;
      this.sigla = sigla;
      this.descricao = descricao;
      this.onclick = onclick;
    }

    ItemMenuGOL(String id, String resourceId, String sigla, String descricao, String onclick, boolean isPersonalised) {
      this.id = id;
      this.resourceId = resourceId;
      this.sigla = sigla;
      this.descricao = descricao;
      this.onclick = onclick;
      this.isPersonalised = isPersonalised;
    }
  }

	public void setConsiderarProvisoes(boolean value) {
		isConsiderarProvisoes = value;
	}

	/**
	 * Read only when agrupamento is 'T'.
	 */
	public void setPerIni(Timestamp perIni) {
		this.perIni = perIni;
	}

	public void setPerFin(Timestamp perFin) {
		this.perFin = perFin;
	}
	
	/**
	 * Only 'T', in any case, changes the receivable and payable queries in this class.
	 */
	public void setAgrupamento(String agrupamento) {
		this.agrupamento = agrupamento;
	}
}
