package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import com.meldaria.util.SQLUtils;
import br.com.meldaria.jape.dao.EntityDAO;
import java.util.Calendar;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.XMLUtils;
import java.util.List;
import org.jdom.Element;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.util.ConfigUtils;
import java.util.Arrays;
import javax.ejb.FinderException;
import org.jdom.Document;

/**
 * Instance state carries over between calls: entry points set the date fields, filter lists and
 * mode flags, and the builders read them, so a value left by one call stays for the next unless it
 * is reassigned.
 */
public class GerenteOnLineHelper {

    /**
     * Chooses which note-header date a range condition applies to; TIPO_DATA_QUERY maps each
     * constant to its TGFCAB column.
     */
    public enum TipoData {
        NEGOCIACAO,
        MOVIMENTO,
        FATURAMENTO,
        VALIDADE,
        ENTRADA_SAIDA
    }

    /**
     * Per-subtype totals filled by atualizaValorSubTipoResultado; as a non-static inner class it
     * is created through a helper instance. In getVendas and getCompras, totalDia sums the day
     * rows, totalMes ends up as the month query's total and the two Dev fields hold return totals;
     * the period methods fill only the subtype fields and totalMes.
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
     * One dashboard menu entry: an id string, the resource key used to find its stored analysis
     * element, the sigla checked against user authorization, the translated label, and an onclick
     * URL template whose ${mge.session.id} and ${resourceID} tokens buildItenMenuObj fills in.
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

        /**
         * Used for user-made dashboards, which carry the personalised flag; the five-argument form
         * leaves isPersonalised false.
         */
        ItemMenuGOL(String id, String resourceId, String sigla, String descricao, String onclick, boolean isPersonalised) {
            this.id = id;
            this.resourceId = resourceId;
            this.sigla = sigla;
            this.descricao = descricao;
            this.onclick = onclick;
            this.isPersonalised = isPersonalised;
        }
    }
    public static final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private static final String RESOURCE_ID_GERENTE_ONLINE = "br.com.meldaria.comercial.analise.con.gerente.online";
    /**
     * Marker that SQL templates carry where extra FROM entries go; adicionarFiltroPersonalizado
     * inserts a filter's tables just before it and keeps the marker, so later calls can insert
     * more.
     */
    public static final String TABLES_PLACEHOLDER = "/* ${tabelas} */";
    /**
     * Values for the retornarNotas argument of the static quick-filter builder: true wraps product
     * conditions in an EXISTS subquery per note, false joins item rows directly.
     */
    public static final boolean RETORNAR_NOTAS = true;
    public static final boolean NAO_RETORNAR_NOTAS = false;
    /**
     * Values for the financeiro argument: true points quick-filter columns at TGFFIN, false at
     * TGFCAB.
     */
    public static final boolean FINANCEIRO = true;
    public static final boolean CONTABIL = false;
    /**
     * Maps each TipoData to the TGFCAB date column that date-range conditions compare; filled once
     * in the static block.
     */
    public static Map<TipoData, String> TIPO_DATA_QUERY;
    /**
     * Sign constants compared by intValue: COMPRA (1) and VENDA (-1) against the GOLSINAL bound
     * for operation types, RECEITA (1) and DESPESA (-1) against RECDESP of financial titles.
     */
    public static BigDecimal COMPRA = BigDecimal.ONE;
    public static BigDecimal VENDA = BigDecimal.ONE.negate();
	public static BigDecimal RECEITA = BigDecimal.ONE;
    public static BigDecimal DESPESA = BigDecimal.ONE.negate();
    private JdbcWrapper jdbc;
    private GerenteOnLineConfig config;
    /**
     * Per-user switches read in inicializarParametros; when the configuration asks for net
     * receivable values, each true switch adds or subtracts one column in loadQueRecDesp.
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
    /**
     * Read from com.gol.dias.inadimplencia and capped at 3650 by min.
     */
    private BigDecimal paramDiasInadimpl;
    /**
     * Bounds set by each entry point before SQL is built: dtInicioDia is 00:00:00 of the first
     * day, dtFimDia 23:59:59 of the last day, and dtInicioMes the start of the reference month,
     * which only atualizarDatas assigns.
     */
    private Timestamp dtInicioDia;
    private Timestamp dtFimDia;
    private Timestamp dtInicioMes;
    /**
     * Window used by the receivables and payables queries when agrupamento is "T"; set through
     * setPerIni and setPerFin.
     */
    private Timestamp perIni;
    private Timestamp perFin;
    /**
     * Quick-filter value lists; null turns a filter off, and any non-null value becomes an IN
     * clause through SQLUtils. They also decide which extra tables (TGFITE, TGFPRO, TGFPAR,
     * TSICID) a query needs.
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
     * Grouping code; only "T" is tested here, and it switches the receivables and payables queries
     * from due-date bands to the perIni..perFin window.
     */
    private String agrupamento;
    /**
     * When true, the instance form of adicionarFiltroRapidoGOL first enables the tagged template
     * sections through removeSQLCommentsGOL.
     */
    private boolean removeSQLCommentsGOL;
    /**
     * True when the template joins item rows, so product conditions apply to them directly; false
     * turns them into an EXISTS subquery, which keeps one row per note.
     */
    private boolean fazJoinComTGFITE;
    /**
     * True keeps provisional titles except those settled with origin E; false keeps only titles
     * with PROVISAO N. Every receivables and payables builder reads it.
     */
    private boolean isConsiderarProvisoes;
    /**
     * Rebuilt on every buildItensMenu call, so labels come from the translation bundle at that
     * moment; maps a resource key to its built-in menu entry.
     */
    private static Map<String, ItemMenuGOL> resourceIdToItemMenuGOL;
    /**
     * Siglas that bloqueiaAcessoJivaW and buildItenMenuObj treat as available without
     * SASUtil.temOpcional("20456").
     */
    private static final Set<String> telasJivaWLiberadasSemBI = new HashSet<>();

    static {
        // Fills the date-column map and the exempt sigla set; the class's own methods only read
        // them afterwards.
        TIPO_DATA_QUERY = new EnumMap<TipoData, String>(TipoData.class);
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
     * inicializarParametros runs right away and calls intValue on config.getUserID(), so config
     * must already carry a non-null user ID.
     */
    public GerenteOnLineHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
        this.jdbc = jdbc;
        this.config = config;
        inicializarParametros();
    }

    /**
     * Replaces the configuration only; the per-user switches read by the constructor are not
     * reloaded.
     */
    public void setConfig(GerenteOnLineConfig config) {
        this.config = config;
    }

    /**
     * Each label is resolved through the translation bundle at call time. Entries with an empty
     * onclick still become menu items, and buildItenMenuObj then writes an empty onclick.
     */
    private static void initializeResourceIdToItemMenuGOL() {
        resourceIdToItemMenuGOL = new HashMap<>();
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.CicloOperacional", new ItemMenuGOL("1", "br.com.meldaria.mgecom.gol.CicloOperacional", "ciclofin", I18nServerSideBundle.getString("lblCicloOperacional", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-35&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ImpostosNovo", new ItemMenuGOL("2", "br.com.meldaria.mgecom.gol.ImpostosNovo", "imp", I18nServerSideBundle.getString("lblImpostosNovo", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-28&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.MargemDeContribuicao", new ItemMenuGOL("3", "br.com.meldaria.mgecom.gol.MargemDeContribuicao", "margcont", I18nServerSideBundle.getString("lblMargemDeContribuicao", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-27&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.PrazosComprasVendas", new ItemMenuGOL("4", "br.com.meldaria.mgecom.gol.PrazosComprasVendas", "prazocv", I18nServerSideBundle.getString("lblPrazosComprasVendas", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-31&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ReceitasDespesas", new ItemMenuGOL("6", "br.com.meldaria.mgecom.gol.ReceitasDespesas", "recdesp", I18nServerSideBundle.getString("lblReceitasDespesas", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-32&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ReceitasDespesasVencidas", new ItemMenuGOL("7", "br.com.meldaria.mgecom.gol.ReceitasDespesasVencidas", "recdespven", I18nServerSideBundle.getString("lblReceitasDespesasVencidas", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-33&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ResultadosGeraisNovo", new ItemMenuGOL("8", "br.com.meldaria.mgecom.gol.ResultadosGeraisNovo", "resger", I18nServerSideBundle.getString("lblResultadosGeraisNovo", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-29&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorGrupo", new ItemMenuGOL("9", "br.com.meldaria.mgecom.gol.VendasPorGrupo", "vengrup", I18nServerSideBundle.getString("lblVendasPorGrupo", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-26&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorMarca", new ItemMenuGOL("10", "br.com.meldaria.mgecom.gol.VendasPorMarca", "venmarca", I18nServerSideBundle.getString("lblVendasPorMarca", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-36&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorParceiros", new ItemMenuGOL("11", "br.com.meldaria.mgecom.gol.VendasPorParceiros", "venparc", I18nServerSideBundle.getString("lblVendasPorParceiros", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-24&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorProduto", new ItemMenuGOL("12", "br.com.meldaria.mgecom.gol.VendasPorProduto", "vendprod", I18nServerSideBundle.getString("lblVendasPorProduto", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-25&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorSubtipo", new ItemMenuGOL("13", "br.com.meldaria.mgecom.gol.VendasPorSubtipo", "vendsub", I18nServerSideBundle.getString("lblVendasPorSubtipo", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-22&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.VendasPorVendedor", new ItemMenuGOL("14", "br.com.meldaria.mgecom.gol.VendasPorVendedor", "vendven", I18nServerSideBundle.getString("lblVendasPorVendedor", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-23&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ComprasVendas", new ItemMenuGOL("15", "br.com.meldaria.mgecom.gol.ComprasVendas", "compvend", I18nServerSideBundle.getString("lblComprasVendas", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-34&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.ComprasVendasDevolucoes", new ItemMenuGOL("16", "br.com.meldaria.mgecom.gol.ComprasVendasDevolucoes", "compvendev", I18nServerSideBundle.getString("lblComprasVendasDevolucoes", GerenteOnLineHelper.class), "/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=-30&resourceID=${resourceID}"));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.DesempenhoProdutos", new ItemMenuGOL("17", "br.com.meldaria.mgecom.gol.DesempenhoProdutos", "desproduto", I18nServerSideBundle.getString("lblDesempenhoProdutos", GerenteOnLineHelper.class), ""));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.Manufatura", new ItemMenuGOL("18", "br.com.meldaria.mgecom.gol.Manufatura", "manufatura", I18nServerSideBundle.getString("lblManufatura", GerenteOnLineHelper.class), ""));
        resourceIdToItemMenuGOL.put("br.com.meldaria.mgecom.gol.RupturaEstoque", new ItemMenuGOL("19", "br.com.meldaria.mgecom.gol.RupturaEstoque", "ruptest", I18nServerSideBundle.getString("lblRupturaEstoque", GerenteOnLineHelper.class), ""));
    }

    /**
     * Sums sales per negotiation subtype over a day range. The two mode flags are set before
     * montaSqlVendas because adicionarFiltroRapidoGOL reads them while building. Example: dtIni at
     * 14:00 and dtFim later the same day give a range from 00:00:00 to 23:59:59 of that day.
     */
    public Resultado getVendasPeriodo(Timestamp dtIni, Timestamp dtFim) throws Exception {
        dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
        dtFimDia = getDayEnd(dtFim);
        removeSQLCommentsGOL = true;
        fazJoinComTGFITE = true;
        NativeSql sqlVendas = montaSqlVendas();
        Resultado vendas = new Resultado();
        // With a product, group or brand filter the template joins item rows, so the sum switches
        // from the note value to TGFITE.VLRTOT of the matching items; the text searched depends on
        // isSomaOutros.
        if (usaValorTotalPorItem()) {
            String stringToReplace = config.isSomaOutros() ? "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS" : "TGFCAB.VLRNOTA";
            StringUtils.replaceString(stringToReplace, "TGFITE.VLRTOT", sqlVendas.getSqlBuf(), true);
        }
        ResultSet rsetVendasDia = sqlVendas.executeQuery();
        // Each row holds a subtype code and its total; the total is rounded to 2 decimals with
        // null read as 0, then routed to its field and added to totalMes.
        while (rsetVendasDia.next()) {
            String subTipoVenda = rsetVendasDia.getString(1);
            double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasDia.getBigDecimal(2)), 2).doubleValue();
            atualizaValorSubTipoResultado(vendas, subTipoVenda, total);
        }
        return vendas;
    }

    /**
     * Lists the notes behind one subtype total. compraVenda equal to VENDA (-1) uses the sales
     * builder and any other value the purchase one. fazJoinComTGFITE is false so product filters
     * become an EXISTS test and each note appears once; the aggregate is then swapped for note
     * columns and the partner, seller and company tables are joined in.
     */
    public Collection<Object[]> getNotasComprasOuVendasPeriodo(BigDecimal compraVenda, Timestamp dtIni, Timestamp dtFim, BigDecimal subTipo) throws Exception {
        dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
        dtFimDia = getDayEnd(dtFim);
        removeSQLCommentsGOL = true;
        fazJoinComTGFITE = false;
        NativeSql sql = null;
        if (compraVenda.intValue() == VENDA.intValue()) {
            sql = montaSqlNotasVendas();
        } else {
            sql = montaSqlNotasCompras();
        }
        // Turns the block markers into comment delimiters, which hides the GROUP BY SUBTIPOVENDA
        // the builder appended, so rows are individual notes rather than subtype groups.
        inserirComentarios(sql.getSqlBuf());
        // In title-type sales mode the builder has already turned the sum into
        // SUM(TGFFIN.VLRDESDOB), and DISTINCT keeps one row per note across its installments;
        // otherwise the SUM text matches the isSomaOutros form and VLRNOTA becomes a plain column,
        // or note plus other values aliased VLRNOTA.
        if((compraVenda.intValue() == VENDA.intValue()) && config.isTipoTituloVendas()){
            StringUtils.replaceString("SUM(TGFFIN.VLRDESDOB) AS TOTAL", "DISTINCT TGFCAB.NUNOTA, TGFCAB.NUMNOTA, TGFCAB.DTNEG, TGFCAB.VLRNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER ", sql.getSqlBuf(), true);
        }else{
            String stringToReplace = config.isSomaOutros() ? "SUM(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) AS TOTAL" : "SUM(TGFCAB.VLRNOTA) AS TOTAL";
            String vlrNota = config.isSomaOutros() ? ", TGFCAB.VLRNOTA + TGFCAB.VLROUTROS VLRNOTA" : ", TGFCAB.VLRNOTA";
            StringUtils.replaceString(stringToReplace, " TGFCAB.NUNOTA, TGFCAB.NUMNOTA, TGFCAB.DTNEG, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER " + vlrNota, sql.getSqlBuf(), true);
        }
        // Seller and company tables go in at the FROM marker with their joins below; the partner
        // sections are enabled because the select list reads partner names.
        StringUtils.replaceString(TABLES_PLACEHOLDER, " ,TGFVEN, TSIEMP ", sql.getSqlBuf(), true);
        sql.removeSQLComment("FROM_TGFPAR");
        sql.appendSql(" AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
        sql.appendSql(" AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
        sql.removeSQLComment("WHERE_TGFPAR");
        // The subtype column must come from the same table the builder used: TGFTIT in title-type
        // sales mode, TGFTPV otherwise.
        if((config.isTipoTituloVendas()) && (compraVenda.intValue() == VENDA.intValue())){
            sql.appendSql(" AND TGFTIT.SUBTIPOVENDA = :SUBTIPO");
        }else{
            sql.appendSql(" AND TGFTPV.SUBTIPOVENDA = :SUBTIPO");
        }
        sql.setNamedParameter("SUBTIPO", subTipo);
        ResultSet rs = sql.executeQuery();
        Collection<Object[]> result = new ArrayList<Object[]>();
        // A parameter value of 0 shows NOMEPARC, while null or any other value shows RAZAOSOCIAL;
        // a null name becomes empty and angle brackets become &lsaquo; and &rsaquo;.
        BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
        String parceiroNormalized = null;
        while (rs.next()) {
            if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))
                        .replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            } else {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))
                        .replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            }

            // Layout: 0 NUNOTA, 1 NUMNOTA, 2 DTNEG, 3 VLRNOTA, 4 VLRRETIDO, 5 CODPARC, 6 partner
            // name, 7 CODEMP, 8 NOMEFANTASIA, 9 CODVEND, 10 APELIDO, 11 CODTIPOPER, 12 DESCROPER.
            result.add(new Object[]{
                    rs.getBigDecimal("NUNOTA"),
                    rs.getBigDecimal("NUMNOTA"),
                    rs.getTimestamp("DTNEG"),
                    rs.getBigDecimal("VLRNOTA"),
                    rs.getBigDecimal("VLRRETIDO"),
                    rs.getBigDecimal("CODPARC"),
                    parceiroNormalized,
                    rs.getBigDecimal("CODEMP"),
                    rs.getString("NOMEFANTASIA"),
                    rs.getBigDecimal("CODVEND"),
                    rs.getString("APELIDO"),
                    rs.getBigDecimal("CODTIPOPER"),
                    rs.getString("DESCROPER")});
        }
        return result;
    }

    /**
     * Same as the two-argument form with no extra dashboard filters.
     */
    public Resultado getVendas(Timestamp dtRef) throws Exception {
        return getVendas(dtRef, null);
    }

	/**
	 * Fills day, month and return totals for the day of dtRef. The sales query runs twice on one
	 * NativeSql, first grouped by subtype over the day, then ungrouped from month start to day
	 * end; the returns query also runs for the day and then the month. The mode flags are not set
	 * here, so they keep whatever a setter or an earlier call left.
	 */
	public Resultado getVendas(Timestamp dtRef, FiltersGOL filtersGOL) throws Exception {
		atualizarDatas(dtRef);
		NativeSql sqlVendas = montaSqlVendas();

		Resultado vendas = new Resultado();
		ResultSet rsetVendasDia = sqlVendas.executeQuery();
		while (rsetVendasDia.next()) {
			String subTipoVenda = rsetVendasDia.getString(1);
			double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasDia.getBigDecimal(2)), 2).doubleValue();

			// totalDia sums every day row; atualizaValorSubTipoResultado also adds each to
			// totalMes, which the month query below overwrites when it returns a row.
			vendas.totalDia += total;
			atualizaValorSubTipoResultado(vendas, subTipoVenda, total);
		}

		inserirComentarios(sqlVendas.getSqlBuf());
		// Rebinding the dates reuses the built SQL; only column 1 of the first row is read, as the
		// total from month start to the end of the reference day. Example: a reference day on the
		// 20th covers the 1st 00:00:00 to the 20th 23:59:59.
		sqlVendas.setNamedParameter("DataTelaI", dtInicioMes);
		sqlVendas.setNamedParameter("DataTelaF", dtFimDia);
		ResultSet rsetVendasMes = sqlVendas.executeQuery();
		if (rsetVendasMes.next()) {
			vendas.totalMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasMes.getBigDecimal(1)), 2).doubleValue();
		}
		// Devolucoes no dia
		NativeSql sqlDevVendas = new NativeSql(jdbc);
		// Returns use the queDevVda.sql template with the date column configured for sales
		// returns, and GOLSINAL is bound to -1, the same sign montaSqlVendas binds.
		sqlDevVendas.loadSql(getClass(), "queDevVda.sql");
		sqlDevVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" >= :DataTelaI");
		sqlDevVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" <= :DataTelaF");
		Map<String,String> manualAlias = new HashMap<String,String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		// Saved return filters are written against entity names; manualAlias maps CabecalhoNota
		// and TipoOperacao to the table names in the template.
		adicionarFiltroPersonalizado(sqlDevVendas, config.loadFilter("_filtro.devVendas", manualAlias));
		sqlDevVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1));
		sqlDevVendas.setNamedParameter("DataTelaI", dtInicioDia);
		sqlDevVendas.setNamedParameter("DataTelaF", dtFimDia);
		// Extra dashboard filters add their joins and conditions to the returns query.
		if (filtersGOL != null) {
			filtersGOL.addJoin(sqlDevVendas);
			filtersGOL.addWhere(sqlDevVendas, false);
		}
		ResultSet rsetDevVendasDia = sqlDevVendas.executeQuery();
		if (rsetDevVendasDia.next()) {
			vendas.totalDevDia = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevVendasDia.getBigDecimal(1)), 2).doubleValue();
		}

		// Second run of the returns query, from month start to the end of the reference day.
		sqlDevVendas.setNamedParameter("DataTelaI", dtInicioMes);
		sqlDevVendas.setNamedParameter("DataTelaF", dtFimDia);
		if (config.isConsideraImpostoRetidoNota())
			sqlDevVendas.removeSQLComment("VLRRETIDO");
		ResultSet rsetDevVendasMes = sqlDevVendas.executeQuery();
		if (rsetDevVendasMes.next()) {
			vendas.totalDevMes = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetDevVendasMes.getBigDecimal(1)), 2).doubleValue();
		}

		return vendas;
	}

	/**
	 * Purchase counterpart of getVendasPeriodo: same mode flags, same item-value substitution and
	 * subtype routing, built by montaSqlCompras with GOLSINAL 1.
	 */
	public Resultado getComprasPeriodo(Timestamp dtIni, Timestamp dtFim) throws Exception {

		dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
		dtFimDia = getDayEnd(dtFim);
		removeSQLCommentsGOL = true;
		fazJoinComTGFITE = true;

		Resultado compras = new Resultado();
		NativeSql sqlCompras = montaSqlCompras();
		if(usaValorTotalPorItem()) {			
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
	 * True when any product-type filter is set, the filters that need item rows.
	 */
	private boolean usaValorTotalPorItem() {
		return produtos != null || grupoProdutos != null || marcas != null;
	}

	/**
	 * Enables the template sections the active quick filters need: the item join, plus the product
	 * join for group or brand, only in item-join mode; the partner sections for city, state or
	 * region filters; the city sections for a state filter, since it reads TSICID.UF.
	 */
	private void removeSQLCommentsGOL(NativeSql nativeSql) {
		if ((produtos != null || grupoProdutos != null || marcas != null) && fazJoinComTGFITE)
			nativeSql.removeSQLComment("JOIN_TGFITE");
		if ((grupoProdutos != null || marcas != null) && fazJoinComTGFITE)
			nativeSql.removeSQLComment("JOIN_TGFPRO");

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
	 * Appends partner and city join conditions for queries that list TGFPAR and TSICID themselves.
	 * fazJoinComTGFPAR false skips the partner join when the caller joins TGFPAR on its own terms;
	 * the city join is still added whenever a state filter is set.
	 */
	public void adicionarJoinConditionsFiltroRapidoGOL(NativeSql nativeSQL, boolean fazJoinComTGFPAR, boolean financeiro) {

		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";		
		if ((cidades != null || estados != null || regioesVenda != null) && fazJoinComTGFPAR)
		    nativeSQL.appendSql(" AND TGFPAR.CODPARC = "+tableAlias+".CODPARC ");
		if (estados != null) 
		    nativeSQL.appendSql(" AND TGFPAR.CODCID = TSICID.CODCID ");
	}

	/**
	 * Builds the conditions with the StringBuilder overload below and appends them to the
	 * NativeSql in one piece.
	 */
	public static void adicionarFiltroRapidoGOL(NativeSql natSql, boolean retornarNotas, boolean financeiro, String CRs, String TOPs, 
			  String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos,
			  String parceiros, String projetos, String regioesVenda, String marcas) {


		StringBuilder sql = new StringBuilder();

		adicionarFiltroRapidoGOL(sql, retornarNotas, financeiro, CRs, TOPs, cidades, estados, empresas, vendedores,
				gerentes, naturezas, produtos, grupoProdutos, parceiros, projetos, regioesVenda, marcas);		
		natSql.appendSql(sql.toString());

	}

	/**
	 * Static quick filter for callers without an instance; every condition starts with AND, so it
	 * must follow a WHERE. retornarNotas true tests products, groups and brands inside one EXISTS
	 * subquery per note; false expects TGFITE, and TGFPRO for group or brand, in the caller's FROM
	 * and joins them directly.
	 */
	public static void adicionarFiltroRapidoGOL(StringBuilder sql, boolean retornarNotas, boolean financeiro, String CRs, String TOPs, 
												String cidades, String estados, String empresas, String vendedores, String gerentes, String naturezas, String produtos, String grupoProdutos,
												String parceiros, String projetos, String regioesVenda, String marcas) {
		
		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";

		// In direct-join mode the item join comes first so the product conditions below can name
		// TGFITE.
		if (temFiltroPorProduto(produtos, grupoProdutos, marcas)
				&& !retornarNotas)
		    sql.append(" AND " + tableAlias + ".NUNOTA = TGFITE.NUNOTA ");
		
		if (cidades != null || estados != null || regioesVenda != null) {
			sql.append(" AND " + tableAlias + ".CODPARC = TGFPAR.CODPARC ");
		}

		if (estados != null) {
			sql.append(" AND TGFPAR.CODCID = TSICID.CODCID ");
		}

		// Example with retornarNotas true, financeiro false and only produtos set: AND EXISTS
		// (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = TGFCAB.NUNOTA AND an IN clause on
		// TGFITE.CODPROD ), closed by the parenthesis appended after the brand check.
		if (produtos != null || grupoProdutos != null || marcas != null) {
			if (retornarNotas) {
				// TGFPRO is only joined in when a product group or brand filter is present
				if (produtos != null && grupoProdutos == null && marcas == null) {
					sql.append(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA");
				} else {
					sql.append(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").append(tableAlias)
							.append(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
				}
			}

			if (produtos != null) {
				if (retornarNotas)
					sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));
				else
					sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));
			}
			if (!retornarNotas && (grupoProdutos != null || marcas != null)) {
				sql.append(" AND TGFITE.CODPROD = TGFPRO.CODPROD");
			}
			if (grupoProdutos != null) {
				if (retornarNotas)
					sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));
				else
					sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));
			}
			if (marcas != null) {
				if (retornarNotas)
					sql.append(" AND "+ SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
				else
					sql.append(" AND "+ SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
			}

			// Closes the EXISTS opened above; the opening and closing conditions must stay paired.
			if (retornarNotas)
				sql.append(" ) ");
		}
		// The remaining filters read columns of the chosen alias, except city, state and region,
		// which read the partner and city tables.
		if (CRs != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODCENCUS", CRs));

		if (TOPs != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODTIPOPER", TOPs));
		if (cidades != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues("TGFPAR.CODCID", cidades));
		if (estados != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues("TSICID.UF", estados));
		if (empresas != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODEMP", empresas));
		if (vendedores != null)
			sql.append(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODVEND", vendedores));
		// Keeps notes whose seller answers to one of the listed managers through a TGFVEN
		// subquery; the opening parenthesis closes in the same append.
		if (gerentes != null)
			sql.append(" AND (").append(tableAlias)
					.append(".CODVEND IN (SELECT CODVEND FROM TGFVEN WHERE " + SQLUtils.buildINClauseByValues("TGFVEN.CODGER", gerentes) + "))");
		if (naturezas != null)
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODNAT", naturezas));
		if (parceiros != null)
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPARC", parceiros));
		if (projetos != null)
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPROJ", projetos));
		if (regioesVenda != null)
			sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODREG", regioesVenda));		
	}

	/**
	 * Instance quick filter reading the filter fields. Unlike the static form it emits no item or
	 * partner join conditions; those come from template sections enabled by removeSQLCommentsGOL
	 * or from adicionarJoinConditionsFiltroRapidoGOL. fazJoinComTGFITE picks direct item
	 * conditions or an EXISTS subquery.
	 */
	public void adicionarFiltroRapidoGOL(NativeSql nativeSql, boolean financeiro) {

		String tableAlias = financeiro ? "TGFFIN" : "TGFCAB";
		if (removeSQLCommentsGOL)
			removeSQLCommentsGOL(nativeSql);

		if (produtos != null || grupoProdutos != null || marcas != null) {
			// Without the item join, product conditions go into an EXISTS subquery that adds
			// TGFPRO only when a group or brand filter needs it; the subquery closes after the
			// brand check.
			if (!fazJoinComTGFITE) {
				if (produtos != null && grupoProdutos == null && marcas == null) {
					nativeSql.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").appendSql(tableAlias).appendSql(".NUNOTA");
				} else {
					nativeSql.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").appendSql(tableAlias)
							.appendSql(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
				}
			}
			if (produtos != null)
				nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues("TGFITE.CODPROD", produtos));

			if (grupoProdutos != null)
				nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupoProdutos));

			if (marcas != null)
				nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", marcas));
			
			if (!fazJoinComTGFITE)
				nativeSql.appendSql(" ) ");
		}

		if (CRs != null)
			nativeSql.appendSql(" AND "+SQLUtils.buildINClauseByValues(tableAlias + ".CODCENCUS", CRs));

		if (TOPs != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODTIPOPER", TOPs));
		if (cidades != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues("TGFPAR.CODCID", cidades));
		if (estados != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues("TSICID.UF", estados));
		if (empresas != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODEMP", empresas));
		if (vendedores != null)
			nativeSql.appendSql(" AND "+ SQLUtils.buildINClauseByValues(tableAlias + ".CODVEND", vendedores));
		if (gerentes != null)
			nativeSql.appendSql(" AND (").appendSql(tableAlias)
					.appendSql(".CODVEND IN (SELECT CODVEND FROM TGFVEN WHERE "+SQLUtils.buildINClauseByValues("TGFVEN.CODGER", gerentes)+"))");
		if (naturezas != null)
			nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODNAT", naturezas));
		if (parceiros != null)
			nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPARC", parceiros));
		if (projetos != null)
			nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPROJ", projetos));
		if (regioesVenda != null)
			nativeSql.appendSql(" AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODREG", regioesVenda));
	}

	/**
	 * Same product-filter test as usaValorTotalPorItem, for static callers.
	 */
	public static boolean temFiltroPorProduto(String produtos, String grupoProdutos, String marcas) {
		return produtos != null || grupoProdutos != null || marcas != null;
	}

	/**
	 * Same as the two-argument form with no extra dashboard filters.
	 */
	public Resultado getCompras(Timestamp dtRef) throws Exception {
		return getCompras(dtRef, null);
	}

	/**
	 * Purchase counterpart of getVendas: day rows by subtype, the month total once the grouping is
	 * commented out, then returns for day and month from queDevVda.sql with GOLSINAL 1 and the
	 * date column configured for purchase returns.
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
		// Devolucoes no dia
		NativeSql sqlDevCompras = new NativeSql(jdbc);
		sqlDevCompras.loadSql(getClass(), "queDevVda.sql");
		sqlDevCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).appendSql(" >= :DataTelaI");
		sqlDevCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(config.getTipoDataDevCompra())).appendSql(" <= :DataTelaF");
		Map<String,String> manualAlias = new HashMap<String,String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		// Purchase returns take their own saved filter, _filtro.devCompras.
		adicionarFiltroPersonalizado(sqlDevCompras, config.loadFilter("_filtro.devCompras", manualAlias));
		sqlDevCompras.setNamedParameter("GOLSINAL", BigDecimal.ONE);
		sqlDevCompras.setNamedParameter("DataTelaI", dtInicioDia);
		sqlDevCompras.setNamedParameter("DataTelaF", dtFimDia);
		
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
     * Totals per band, keyed by the CASE values -1, 0, 7, 15, 30, 45, 60, 90 and 91 for payment
     * terms, or up to 61 for punctuality; values without a field land in vlrRestante. Only
     * getPrazos fills vlrTotal, with the sum of days times value.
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
     * Lists the notes with installments in one term band. It takes the grouped term query,
     * comments out its CASE select list and GROUP BY through inserirComentarios, prepends a SELECT
     * DISTINCT of note, partner, seller and company columns with the retained value and a per-note
     * installment sum, and restricts rows to the band given by prazo.
     */
    public Collection<Object[]> getNotasNoPrazo(BigDecimal golSinal, Timestamp periodoInicial,
                                                Timestamp periodoFinal, BigDecimal prazo) throws Exception {
        NativeSql sql = getQueryPrazos(golSinal, periodoInicial, periodoFinal, false);
        inserirComentarios(sql.getSqlBuf());

        StringBuffer sbValorRetido = new StringBuffer();
        StringBuffer sbValorDesdobPrazo = new StringBuffer();
        StringBuffer sqlPrazoGroup = new StringBuffer();

        // dialect 0: Oracle syntax; otherwise SQL Server syntax
        if (this.jdbc.getDialect() == 0) {
            // VLRRETIDO is INSS when IRFRETIDO is S, plus IRF, plus ISS when ISSRETIDO is S, minus
            // the signed TGFIMN sum. Example: INSS 10 with IRFRETIDO S, IRF 5, ISS 3 with
            // ISSRETIDO N and a TGFIMN sum of 2 give 10 + 5 + 0 - 2 = 13.
            sbValorRetido.append(" (CASE TGFCAB.IRFRETIDO WHEN 'S' THEN TGFCAB.VLRINSS ELSE 0 END) + TGFCAB.VLRIRF + (CASE TGFCAB.ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
            sbValorRetido.append(" - nvl((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO ");

            sbValorDesdobPrazo.append(" ,(SELECT nvl(SUM(F.VLRDESDOB),0) FROM TGFFIN F WHERE F.NUNOTA = TGFCAB.NUNOTA /*AGRUPPRAZO*/) as VLRDESDOB ");

            // Band limits mirror adicionaCaseNaQuery: -1 early, 0 same day, 7 for 1 to 7 days, 15
            // for 8 to 15, and so on to 91 for over 90. Example: prazo 30 keeps installments due
            // 16 to 30 days after negotiation. Any other prazo adds nothing, so no band condition
            // applies.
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
            }
        } else {
            // Same expressions with nullValue in place of nvl and DATEDIFF in days in place of
            // date subtraction.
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
            }
        }

        // Prepended ahead of the commented-out original select list, so this becomes the query's
        // only select.
        sql.getSqlBuf().insert(0, " SELECT DISTINCT TGFCAB.NUNOTA, TGFCAB.NUMNOTA, TGFCAB.DTNEG, TGFCAB.VLRNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER, " + sbValorRetido.toString() + sbValorDesdobPrazo.toString());
        // Partner, seller and company tables join here, which is why getQueryPrazos received
        // fazJoinTGFPAR false.
        StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN, TGFPAR, TSIEMP ", sql.getSqlBuf(), true);
        sql.appendSql(" AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
        sql.appendSql(" AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
        sql.appendSql(" AND TGFCAB.CODEMP = TSIEMP.CODEMP ");

        if (StringUtils.isNotEmpty(sqlPrazoGroup.toString())) {
            sql.appendSql(sqlPrazoGroup.toString());
            StringUtils.replaceString("FIN.", "F.", sqlPrazoGroup);
            StringUtils.replaceString("/*AGRUPPRAZO*/", sqlPrazoGroup.toString(), sql.getSqlBuf());
        }

        ResultSet rs = sql.executeQuery();
        Collection<Object[]> result = new ArrayList<Object[]>();
        BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
        String parceiroNormalized = null;
        while (rs.next()) {
            if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))
                        .replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            } else {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))
                        .replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            }

            // Layout: 0 NUNOTA, 1 NUMNOTA, 2 DTNEG, 3 VLRNOTA, 4 VLRDESDOB, 5 VLRRETIDO, 6
            // CODPARC, 7 partner name, 8 CODEMP, 9 NOMEFANTASIA, 10 CODVEND, 11 APELIDO, 12
            // CODTIPOPER, 13 DESCROPER.
            result.add(new Object[]{
                    rs.getBigDecimal("NUNOTA"),
                    rs.getBigDecimal("NUMNOTA"),
                    rs.getTimestamp("DTNEG"),
                    rs.getBigDecimal("VLRNOTA"),
                    rs.getBigDecimal("VLRDESDOB"),
                    rs.getBigDecimal("VLRRETIDO"),
                    rs.getBigDecimal("CODPARC"),
                    parceiroNormalized,
                    rs.getBigDecimal("CODEMP"),
                    rs.getString("NOMEFANTASIA"),
                    rs.getBigDecimal("CODVEND"),
                    rs.getString("APELIDO"),
                    rs.getBigDecimal("CODTIPOPER"),
                    rs.getString("DESCROPER")
            });
        }
        return result;
    }

    /**
     * Runs the grouped term query with the partner join allowed and adds each band's installment
     * total to its field; 91 and any unlisted value go to vlrRestante, and column 3 accumulates
     * into vlrTotal. Example: 100 due 10 days out and 50 due 20 days out give vlr15dias 100,
     * vlr30dias 50 and vlrTotal 10*100 + 20*50 = 2000.
     */
    public ResultadoPrazo getPrazos(BigDecimal golSinal, Timestamp periodoInicial,
                                    Timestamp periodoFinal) throws Exception {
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

    private NativeSql getQueryPrazos(BigDecimal golSinal, Timestamp periodoInicial,
                                     Timestamp periodoFinal, boolean fazJoinTGFPAR) throws Exception {

        boolean possuiTGFTPV = false;
        Map<String, String> manualAlias = null;
        EntityDAO.CompiledCriteria compiledCriteria = null;

        manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("Financeiro", "FIN");
        manualAlias.put("TipoNegociacao", "TGFTPV");

        // TGFTPV joins only when the saved filter's WHERE text contains TPV., which happens once
        // manualAlias maps TipoNegociacao to TGFTPV.
        if (COMPRA.intValue() == golSinal.intValue()) {
            compiledCriteria = config.loadFilter("_filtro.compras", manualAlias);
        } else {
            compiledCriteria = config.loadFilter("_filtro.vendas", manualAlias);
        }
        if (compiledCriteria != null) {
            possuiTGFTPV = StringUtils.getNullAsEmpty(compiledCriteria.getWhere()).contains("TPV.");
        }

        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("/* $[ */");
        sql.appendSql(" SELECT ");
        adicionaCaseNaQuery(sql);
        sql.appendSql(" , SUM(FIN.VLRDESDOB) ");

        // Dialect 0 subtracts dates directly while other dialects use DATEDIFF in days; this
        // column weighs each installment value by its days from negotiation to due date.
        if (this.jdbc.getDialect() == 0) {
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
        // TGFPAR is listed only when a partner-based filter is on and the caller allows it;
        // getNotasNoPrazo passes false and adds TGFPAR itself.
        if ((this.cidades != null || this.estados != null || this.regioesVenda != null) && fazJoinTGFPAR) {
            sql.appendSql(", TGFPAR ");
        }
        if (this.estados != null) {
            sql.appendSql(", TSICID ");
        }
        // Marker left for the saved filter's tables and for getNotasNoPrazo's extra tables.
        sql.appendSql("/* ${tabelas} */");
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

        // The upper bound is the start of the day after periodoFinal, compared with <, so the
        // whole last day counts whatever its time. Example: periodoFinal at 09:30 gives a bound of
        // 00:00 the next day.
        Timestamp periodoFinalHora = new Timestamp(TimeUtils.clearTime(TimeUtils.add(periodoFinal.getTime(), 1, Calendar.DATE)));

        sql.appendSql(" < :DTFIN ");
        sql.setNamedParameter("DTFIN", periodoFinalHora);
        // Only released notes (STATUSNOTA L) count, of operation types flagged GOLDEV 1 with the
        // requested sign; TGFTOP matches on both code and change date.
        sql.appendSql("  AND TGFCAB.STATUSNOTA = 'L' ");
        sql.appendSql("  AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
        sql.appendSql("  AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
        sql.appendSql("  AND TGFCAB.NUNOTA = FIN.NUNOTA ");
        sql.appendSql("  AND TGFTOP.GOLDEV = 1");
        sql.appendSql("  AND TGFTOP.GOLSINAL = :GOLSINAL ");
        sql.setNamedParameter("GOLSINAL", golSinal);
        if (possuiTGFTPV) {
            // The negotiation type likewise matches on code and change date.
            sql.appendSql("  AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
            sql.appendSql("  AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
        }

        // All these calls append AND clauses, so they must run before the GROUP BY, which has to
        // come last.
        adicionarFiltroPersonalizado(sql, compiledCriteria);

        adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        adicionarFiltroRapidoGOL(sql, false);
        adicionarJoinConditionsFiltroRapidoGOL(sql, fazJoinTGFPAR, false);

        sql.appendSql("/* $[ */");
        sql.appendSql(" GROUP BY ");
        adicionaCaseNaQuery(sql);
        sql.appendSql("/* ]$ */");
        return sql;
    }

    /**
     * Emits one CASE used for both the select list and the GROUP BY, so the two stay identical.
     * Example: an installment due 12 days after negotiation passes the <= 7 branch and maps to 15;
     * one due 100 days later maps to 91.
     */
    private void adicionaCaseNaQuery(NativeSql sql) throws Exception {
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
	 * Totals from calcularRecDesp, one query each: settled in the day, settled month to date,
	 * unpaid due in the day, still open month to date, unpaid due up to today, unpaid past the
	 * default limit, and all unpaid.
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
	 * Lists receivable (recDesp 1) or payable titles. isPerdidos picks unpaid titles due on or
	 * before the start of dtIni's day minus the configured default days; otherwise unpaid titles
	 * due after that limit and up to that day start. Example with 30 default days: the second case
	 * keeps titles due within the last 30 days, not counting the limit day itself.
	 */
	public Collection<Object[]> getTitulosReceitasDespesasPeriodo(final BigDecimal recDesp, final Timestamp dtIni, final Timestamp dtFim, final boolean isPerdidos) throws Exception {
		dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
		dtFimDia = getDayEnd(dtFim);

		NativeSql sql = null;

		if (isPerdidos) {
			// The partner section is left off in loadQueRecDesp because TGFPAR is added below for
			// the name columns.
			sql = filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC <= :DIA", false), recDesp.intValue(), "2");
		} else {
			sql = filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC > :DATINI AND DTVENC <= :DATFIM ", false), recDesp.intValue(), "A_VENCER");
		}

		// Replaces the select list of the base query with the title columns
		sql.getSqlBuf().delete(0, sql.getSqlBuf().indexOf("FROM")).insert(0,
				"SELECT TGFFIN.NUFIN, TGFFIN.DTVENC, TGFFIN.VLRDESDOB, TGFFIN.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFFIN.DTNEG, TGFFIN.CODNAT, TGFNAT.DESCRNAT, TGFFIN.CODCENCUS, TSICUS.DESCRCENCUS, TGFFIN.DHBAIXA, TGFFIN.VLRBAIXA, diffdays([onlydate(dbDate())], [onlydate(TGFFIN.DTVENC)]) QTD_DIAS_VENCIMENTO ");

		// Partner, nature and cost-center tables supply the name columns; their joins follow.
		StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TGFNAT, TSICUS ", sql.getSqlBuf(), true);
		sql.appendSql(" AND TGFFIN.CODPARC = TGFPAR.CODPARC ");
		sql.appendSql(" AND TGFFIN.CODNAT = TGFNAT.CODNAT ");
		sql.appendSql(" AND TGFFIN.CODCENCUS = TSICUS.CODCENCUS ");

		ResultSet rs = sql.executeQuery();
		Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;

		while (rs.next()) {
			if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			} else {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			}
			// Layout: 0 NUFIN, 1 DTVENC, 2 VLRDESDOB, 3 CODPARC, 4 partner name, 5 DTNEG, 6
			// CODNAT, 7 DESCRNAT, 8 CODCENCUS, 9 DESCRCENCUS, 10 DHBAIXA, 11 VLRBAIXA, 12
			// QTD_DIAS_VENCIMENTO.
			result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getTimestamp("DTNEG"),
					rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getBigDecimal("CODCENCUS"), rs.getString("DESCRCENCUS"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA"),
					rs.getBigDecimal("QTD_DIAS_VENCIMENTO") });
		}

		return result;
	}

	/**
	 * Receivable totals for a day range; the month-based totals read dtInicioMes, which only
	 * atualizarDatas assigns.
	 */
	public ResultadoRecDesp getReceitasPeriodo(final Timestamp dtIni, final Timestamp dtFim) throws Exception {
		dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
		dtFimDia = getDayEnd(dtFim);
		return calcularRecDesp(1);
	}

	/**
	 * Receivable totals for the day and month of dtRef.
	 */
	public ResultadoRecDesp getReceitas(final Timestamp dtRef) throws Exception {
		atualizarDatas(dtRef);
		return calcularRecDesp(1);
	}

	/**
	 * Payable counterpart of getReceitasPeriodo, with tipo -1.
	 */
	public ResultadoRecDesp getDespesasPeriodo(final Timestamp dtIni, final Timestamp dtFim) throws Exception {
		dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
		dtFimDia = getDayEnd(dtFim);
		return calcularRecDesp(-1);
	}

	/**
	 * Payable counterpart of getReceitas, with tipo -1.
	 */
	public ResultadoRecDesp getDespesas(final Timestamp dtRef) throws Exception {
		atualizarDatas(dtRef);
		return calcularRecDesp(-1);
	}

	public static void adicionarFiltroPersonalizado(final StringBuffer sql, final EntityDAO.CompiledCriteria filtro, final String placeHolder) throws Exception {
		adicionarFiltroPersonalizado(sql, filtro, placeHolder, null);
	}

	public static void adicionarFiltroPersonalizado(final StringBuffer sql, final EntityDAO.CompiledCriteria filtro, final String placeHolder, final String replaceOnSql) throws Exception {
		adicionarFiltroPersonalizado(sql, filtro, placeHolder, replaceOnSql, false);

	}

	public static void adicionarFiltroPersonalizadoWithLinkExpressions(final StringBuffer sql, final EntityDAO.CompiledCriteria filtro) throws Exception {
		adicionarFiltroPersonalizado(sql, filtro, null, null, true);
	}

	public static void adicionarFiltroPersonalizado(final StringBuffer sql, final EntityDAO.CompiledCriteria filtro, final String placeHolder, final String replaceOnSql,
			final boolean replaceLinkExpressions) throws Exception {
		if (filtro != null) {

			final String tablesPlaceHolder = placeHolder == null ? "/* ${tabelas} */" : placeHolder;

			if (StringUtils.getEmptyAsNull(filtro.getFrom()) != null) {
				if (sql.indexOf(tablesPlaceHolder) > -1) {
					final StringBuffer fromBuff = new StringBuffer();
					fromBuff.append(filtro.getFrom()).append("\n").append(tablesPlaceHolder);
					StringUtils.replaceString(tablesPlaceHolder, fromBuff.toString(), sql, false);
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03292", new Exception("Paceholder de tabelas nÃ£o foi encontrado na query"));
				}
			}

			if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				if (replaceOnSql == null) {
					if (!replaceLinkExpressions) {
						sql.append(" AND (").append(filtro.getWhere()).append(") ");
					} else {

						// Example: where (A.X = B.X) and C > 1 with link expression A.X = B.X
						// inserts AND (A.X = B.X) before the marker, which stays for the next
						// expression, and appends AND ( C > 1) at the end. Without the marker the
						// where is appended whole.
						String where = filtro.getWhere();
						if (sql.indexOf("/* ${where} */") > -1) {
							for (final String linkExpression : filtro.getLinkExpressions()) {
								if ("".equals(linkExpression))
									continue;

								where = where.replaceAll("\\(*" + Pattern.quote(linkExpression) + "\\)*\\sand?", "");
								StringUtils.replaceString("/* ${where} */", " AND (" + linkExpression + ") /* ${where} */", sql);
							}
						}
						sql.append(" AND (").append(where).append(") ");
					}
				} else {
					StringUtils.replaceString(replaceOnSql, " AND (" + filtro.getWhere() + ")", sql, false);
				}
			}
		}
	}

	public static void adicionarFiltroPersonalizado(final StringBuffer sql, final EntityDAO.CompiledCriteria filtro) throws Exception {
		adicionarFiltroPersonalizado(sql, filtro, null);
	}

	/**
	 * The NativeSql forms work on its SQL buffer directly.
	 */
	public static void adicionarFiltroPersonalizado(final NativeSql sql, final EntityDAO.CompiledCriteria filtro) throws Exception {
		adicionarFiltroPersonalizado(sql.getSqlBuf(), filtro);
	}

	public static void adicionarFiltroPersonalizado(final NativeSql sql, final EntityDAO.CompiledCriteria filtro, final String placeHolder) throws Exception {
		adicionarFiltroPersonalizado(sql.getSqlBuf(), filtro, placeHolder);
	}

	/**
	 * Uses the table name as its alias.
	 */
	public static void adicionarFiltroCentalCertificacao(final NativeSql sql, final String tabela, final BigDecimal userId) throws Exception {
		adicionarFiltroCentalCertificacao(sql, tabela, tabela, userId);
	}

	/**
	 * User 0 gets no certification filter. Otherwise the rule set's positional parameters become
	 * named ones prefixed CENTRALCERTIF and are bound in order, so there must be at least as many
	 * names as values or the iterator throws.
	 */
	public static void adicionarFiltroCentalCertificacao(final NativeSql sql, final String tabela, final String alias, final BigDecimal userId) throws Exception {
		if (userId.intValue() == 0) {
			return;
		}

		final CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral(tabela, alias, userId);
		if (filtro != null) {
			final StringBuffer filtroCentral = new StringBuffer(filtro.getWhere());
			final Collection<String> namedParams = NativeSql.changeToNamedParameters(filtroCentral, "CENTRALCERTIF");

			sql.appendSql(" AND ");
			sql.appendSql(filtroCentral.toString());

			if (filtro.getParametros() != null) {
				final Iterator<String> namedParamsIterator = namedParams.iterator();

				for (final Object paramValue : filtro.getParametros()) {
					final String paramName = namedParamsIterator.next();
					sql.setNamedParameter(paramName, paramValue);
				}
			}
		}
	}

	/**
	 * Default form: settled titles and titles past the default limit are included.
	 */
	public Collection<Object[]> getTitulosReceitasDespesasPorPrazo(final BigDecimal recDesp, final BigDecimal prazoInicial, final BigDecimal prazoFinal) throws Exception {
		return getTitulosReceitasDespesasPorPrazo(recDesp, prazoInicial, prazoFinal, false);
	}

	public Collection<Object[]> getTitulosReceitasDespesasPorPrazo(final BigDecimal recDesp, final BigDecimal prazoInicial, final BigDecimal prazoFinal, final boolean somenteNaoBaixados)
			throws Exception {
		return getTitulosReceitasDespesasPorPrazo(recDesp, prazoInicial, prazoFinal, somenteNaoBaixados, false);
	}

	/**
	 * Lists receivable (recDesp equal to RECEITA) or payable titles in one band of days from today
	 * to due date, or in the perIni..perFin window when agrupamento is "T". Bands follow
	 * getCaseReceitas: prazoFinal 0 means due today, negative bands count overdue days, positive
	 * ones days until due, and a final bound one past the initial marks an open-ended band.
	 */
	public Collection<Object[]> getTitulosReceitasDespesasPorPrazo(final BigDecimal recDesp, final BigDecimal prazoInicial, final BigDecimal prazoFinal, final boolean somenteNaoBaixados,
			final boolean desconsiderarTitulosPerdidos) throws Exception {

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

		// With net values the view VGFFIN is read under the TGFFIN alias, so the rest of the SQL
		// stays the same.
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
		} else {
			sql.appendSql(" AND TGFFIN.PROVISAO = 'N' ");
		}

		if (somenteNaoBaixados) {
			sql.appendSql(" AND TGFFIN.DHBAIXA IS NULL ");
		}

		if ("T".equalsIgnoreCase(agrupamento)) {
			sql.appendSql(" AND DTVENC >= :DTINI ");
			sql.appendSql(" AND DTVENC <= :DTFIN ");
		} else if (prazoFinal.intValue() == 0) {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) = 0");
		} else if (prazoFinal.intValue() < 0) {
			// Example: prazoInicial -7 and prazoFinal -15 keep titles 8 to 15 days overdue;
			// prazoInicial -30 and prazoFinal -31, one below, drop the lower bound and keep
			// everything over 30 days overdue.
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) < :PRAZOINICIAL");
			if (prazoFinal.intValue() != prazoInicial.subtract(BigDecimal.ONE).intValue()) {
				sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) >= :PRAZOFINAL");
			}
		} else {
			// Example: prazoInicial 7 and prazoFinal 15 keep titles due in 8 to 15 days;
			// prazoInicial 30 and prazoFinal 31 keep everything due in more than 30 days.
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) > :PRAZOINICIAL");
			if (prazoFinal.intValue() != prazoInicial.add(BigDecimal.ONE).intValue()) {
				sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) <= :PRAZOFINAL");
			}
		}

		final Map<String, String> manualAlias = new HashMap<String, String>();
		// The saved filter names a different entity when the view is read.
		manualAlias.put(paramVlrLiquido ? "ViewFinanceiro" : "Financeiro", "TGFFIN");
		manualAlias.put("Parceiro", "TGFPAR");
		manualAlias.put("Natureza", "TGFNAT");

		if (recDesp.intValue() == RECEITA.intValue()) {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
		} else {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
		}

		// Drops titles overdue by more than the configured default days; the limit is concatenated
		// into the SQL as a number.
		if (desconsiderarTitulosPerdidos && config.getDiasInadimplencia() > 0) {
			sql.appendSql("  AND  (DTVENC - onlydate(dbdate())) >= - " + config.getDiasInadimplencia());
		}

		// Certification and quick filters both work on the TGFFIN alias; the city join for a state
		// filter was already written above.
		adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		adicionarFiltroRapidoGOL(sql, true);

		sql.setNamedParameter("RECDESP", recDesp);

		if ("T".equalsIgnoreCase(agrupamento)) {
			sql.setNamedParameter("DTINI", perIni);
			sql.setNamedParameter("DTFIN", perFin);
		} else {
			sql.setNamedParameter("PRAZOINICIAL", prazoInicial);
			sql.setNamedParameter("PRAZOFINAL", prazoFinal);
		}

		final ResultSet rs = sql.executeQuery();
		final Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;

		while (rs.next()) {
			if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			} else {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			}
			// Layout: 0 NUFIN, 1 DTVENC, 2 VLRDESDOB, 3 CODPARC, 4 partner name, 5 DTNEG, 6
			// CODNAT, 7 DESCRNAT, 8 DHBAIXA, 9 VLRBAIXA.
			result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getTimestamp("DTNEG"),
					rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA") });
		}

		return result;
	}

	/**
	 * Sums open receivables or payables by due-date band and returns them keyed by the band label
	 * as text, such as 7 or -31. With agrupamento "T" the select holds the constant 0, giving one
	 * row with the total due inside perIni..perFin.
	 */
	public Map<String, BigDecimal> getReceitasDespesas(final BigDecimal recDesp, final BigDecimal[] periodos) throws Exception {
		final NativeSql sql = new NativeSql(jdbc);

		sql.appendSql(" SELECT ");

		if ("T".equalsIgnoreCase(agrupamento)) {
			sql.appendSql("0");
		} else {
			sql.appendSql(getCaseReceitas(periodos));
		}

		if (paramVlrLiquido) {
			sql.appendSql(", SUM(VLRLIQUIDO) ");
			sql.appendSql(" FROM VGFFIN TGFFIN ");
		} else {
			sql.appendSql(", SUM(VLRDESDOB) ");
			sql.appendSql(" FROM TGFFIN ");
		}

		// Partner and city tables join here when their filters are on;
		// adicionarJoinConditionsFiltroRapidoGOL below adds their join conditions.
		if (cidades != null || estados != null || regioesVenda != null) {
			sql.appendSql(" , TGFPAR ");
		}

		if (estados != null) {
			sql.appendSql(" , TSICID ");
		}

		sql.appendSql(" /* ${tabelas} */ ");
		sql.appendSql(" WHERE RECDESP = :RECDESP ");

		if (isConsiderarProvisoes) {
			sql.appendSql(" AND NOT (TGFFIN.PROVISAO = 'S' AND TGFFIN.DHBAIXA IS NOT NULL AND TGFFIN.ORIGEM = 'E')");
		} else {
			sql.appendSql(" AND TGFFIN.PROVISAO = 'N' ");
		}

		// Only open titles are summed.
		sql.appendSql(" AND TGFFIN.DHBAIXA IS NULL");
		adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());

		final Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put(paramVlrLiquido ? "ViewFinanceiro" : "Financeiro", "TGFFIN");

		if (recDesp.intValue() == RECEITA.intValue()) {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
		} else {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
		}

		adicionarFiltroRapidoGOL(sql, true);
		adicionarJoinConditionsFiltroRapidoGOL(sql, true, true);

		// In window mode no GROUP BY is added, as the select holds only the constant and the sum.
		if ("T".equalsIgnoreCase(agrupamento)) {
			sql.appendSql(" AND DTVENC >= :DTINI ");
			sql.appendSql(" AND DTVENC <= :DTFIN ");
			sql.setNamedParameter("DTINI", perIni);
			sql.setNamedParameter("DTFIN", perFin);
		} else {
			sql.appendSql(" GROUP BY ");
			sql.appendSql(getCaseReceitas(periodos));
		}

		sql.setNamedParameter("RECDESP", recDesp);

		final ResultSet rs = sql.executeQuery();
		final Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();

		while (rs.next()) {
			// A null label, where no WHEN matched, is skipped.
			if (rs.getString(1) != null) {
				result.put(rs.getString(1), BigDecimalUtil.getValueOrZero(rs.getBigDecimal(2)));
			}
		}

		return result;
	}

	/**
	 * Builds a CASE on days until due, DTVENC minus today. The first matching WHEN wins, so the
	 * default-days branch, placed first when set, takes precedence, and ascending periodos make
	 * each label a band above the previous one. periodos needs at least one value. Example:
	 * periodos 7, 15, 30 with 90 default days: over 90 overdue gives -32, 31 to 90 overdue -31,
	 * due today 0, 1 to 7 ahead 7, 31 or more ahead 31.
	 */
	private String getCaseReceitas(BigDecimal[] periodos) throws Exception {
		StringBuffer sqlCase = new StringBuffer();
		String strDia = "";
		sqlCase.append(" CASE ");
		if (config.getDiasInadimplencia() > 0)
			sqlCase
					.append(" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) < ")
					.append("-").append(config.getDiasInadimplencia())
					.append(" THEN ")
					.append("-")
					.append(
							(periodos[periodos.length - 1]
									.add(BigDecimal.valueOf(2))));
		for (int i = 0; i < periodos.length; i++) {
			strDia = periodos[i].toString();
			sqlCase
					.append(
							" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) <= ")
					.append(strDia).append(" THEN ").append(strDia);
			sqlCase
					.append(
							" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) >= ")
					.append("-").append(strDia).append(" THEN ").append("-")
					.append(strDia);
		}
		sqlCase.append(
				" WHEN (DTVENC - onlydate(dbdate())) > 0 AND (DTVENC - onlydate(dbdate())) > ")
				.append(strDia).append(" THEN ").append(
						periodos[periodos.length - 1].add(BigDecimal.ONE));
		sqlCase.append(
				" WHEN (DTVENC - onlydate(dbdate())) < 0 AND (DTVENC - onlydate(dbdate())) < ")
				.append("-").append(strDia).append(" THEN ").append("-")
				.append(
						periodos[periodos.length - 1].add(BigDecimal.ONE));
		sqlCase.append(" WHEN (DTVENC - onlydate(dbdate())) = 0 ").append(" THEN ").append("0");
		sqlCase.append(" END ");
		return sqlCase.toString();
	}

	/**
	 * Lists titles settled in the current month (mesAtual "S") or the previous one, in one band of
	 * days from due date to settlement, the bands of getCasePontualidade. Example: prazoIni 7 and
	 * prazoFin 15 keep titles settled 8 to 15 days after due; prazoFin 61 keeps everything over
	 * prazoIni; a negative prazoFin keeps differences below prazoIni.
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
		if (estados != null)
			sql.appendSql(", TSICID ");
		sql.appendSql(" WHERE TGFFIN.CODPARC = TGFPAR.CODPARC");
		sql.appendSql("    AND TGFFIN.CODNAT = TGFNAT.CODNAT");
		sql.appendSql("    AND RECDESP = :RECDESP");
		if (isConsiderarProvisoes)
			sql.appendSql("    AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");
		else
			sql.appendSql(" AND PROVISAO = 'N' ");
		// The settlement range is bound further down from the system clock, not from the
		// instance's date fields.
		sql.appendSql("    AND DHBAIXA >= :PERIODOINI");
		sql.appendSql("    AND DHBAIXA <= :PERIODOFIN");
		
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		manualAlias.put("Parceiro", "TGFPAR");
		manualAlias.put("Natureza", "TGFNAT");
		
		if (recDesp.intValue() == RECEITA.intValue())
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
					config.loadFilter("_filtro.receitas", manualAlias));
		else
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
					config.loadFilter("_filtro.despesas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		adicionarFiltroRapidoGOL(sql, true);
		adicionarJoinConditionsFiltroRapidoGOL(sql, false, true);
		if (prazoFin.intValue() < 0) {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  < :PRAZOINI ");
		}
		else if (prazoIni.intValue() == 0 && prazoFin.intValue() == 0)
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  = 0 ");
		else if (prazoFin.intValue() == 61) {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  > :PRAZOINI ");
		} else {
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  > :PRAZOINI ");
			sql.appendSql(" AND (onlydate(DHBAIXA) - DTVENC)  <= :PRAZOFIN  ");
		}
		if ("S".equals(mesAtual)) {
			sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils
					.getMonthStart(System.currentTimeMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils
					.getMonthEnd(System.currentTimeMillis())));
		} else {
			// mes anterior
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new java.util.Date(System.currentTimeMillis()));
			cal.add(GregorianCalendar.MONTH, -1);
			sql.setNamedParameter("PERIODOINI", new Timestamp(
					TimeUtils.getMonthStart(cal.getTimeInMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils
					.getMonthEnd(cal.getTimeInMillis())));
		}
		sql.setNamedParameter("RECDESP", recDesp);
		sql.setNamedParameter("PRAZOINI", prazoIni);
		sql.setNamedParameter("PRAZOFIN", prazoFin);
		ResultSet rs = sql.executeQuery();
		Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		while (rs.next()) {
			// A parameter of 0 shows NOMEPARC; null or any other value shows RAZAOSOCIAL. A null
			// name becomes empty, and angle brackets are replaced by &lsaquo; and &rsaquo; so the
			// name is not read as markup.
			if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ) {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			} else {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			}
			result.add(new Object[] { rs.getBigDecimal("NUFIN"),// 0
					rs.getTimestamp("DTVENC"),// 1
					rs.getBigDecimal("VLRDESDOB"),// 2
					rs.getBigDecimal("CODPARC"),// 3
					parceiroNormalized,// 4
					rs.getTimestamp("DTNEG"),// 5
					rs.getBigDecimal("CODNAT"),// 6
					rs.getString("DESCRNAT"),// 7
					rs.getTimestamp("DHBAIXA"),// 8
					rs.getBigDecimal("VLRBAIXA")// 9
					});
		}
		return result;
	}

	/**
	 * Sums settled values of the current or previous month by punctuality band. Bands -1, 0, 7,
	 * 15, 30 and 60 have fields; 61, more than 60 days late, goes to vlrRestante, and vlr45dias,
	 * vlr90dias and vlrTotal stay 0. Example: a title paid 20 days after due counts in vlr30dias.
	 */
	public ResultadoPrazo getPontualidadeNoRecebimentoPagamento(
			BigDecimal recDesp, boolean mesAtual) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(getCasePontualidade());
		sql.appendSql(", SUM(VLRBAIXA) ");
		sql.appendSql(" FROM TGFFIN ");
		if (cidades != null
				|| estados != null
				|| regioesVenda != null)
			sql.appendSql(", TGFPAR ");
		if (estados != null)
			sql.appendSql(", TSICID ");
		sql.appendSql(" /* ${tabelas} */ ");
		sql.appendSql(" WHERE RECDESP = :RECDESP");
		if (isConsiderarProvisoes)
			sql.appendSql("   AND NOT (PROVISAO = 'S' AND DHBAIXA IS NOT NULL AND ORIGEM = 'E')");
		else
			sql.appendSql(" AND PROVISAO = 'N' ");
		sql.appendSql("   AND DHBAIXA >= :PERIODOINI");
		sql.appendSql("   AND DHBAIXA <= :PERIODOFIN");
		
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		if (recDesp.intValue() == RECEITA.intValue())
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
					config.loadFilter("_filtro.receitas", manualAlias));
		else
			GerenteOnLineHelper.adicionarFiltroPersonalizado(sql,
					config.loadFilter("_filtro.despesas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		adicionarFiltroRapidoGOL(sql, true);
		adicionarJoinConditionsFiltroRapidoGOL(sql, true, true);
		sql.appendSql(" GROUP BY ");
		sql.appendSql(getCasePontualidade());

		// Current-month bounds come from the clock through TimeUtils; the previous month is found
		// by stepping a calendar back one month first.
		if (mesAtual) {
			sql.setNamedParameter("PERIODOINI", new Timestamp(TimeUtils
					.getMonthStart(System.currentTimeMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils
					.getMonthEnd(System.currentTimeMillis())));
		} else {
			// mes anterior
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new java.util.Date(System.currentTimeMillis()));
			cal.add(GregorianCalendar.MONTH, -1);
			sql.setNamedParameter("PERIODOINI", new Timestamp(
					TimeUtils.getMonthStart(cal.getTimeInMillis())));
			sql.setNamedParameter("PERIODOFIN", new Timestamp(TimeUtils
					.getMonthEnd(cal.getTimeInMillis())));
		}
		sql.setNamedParameter("RECDESP", recDesp);
		ResultSet rs = sql.executeQuery();
		ResultadoPrazo pontualidade = new ResultadoPrazo();
		while (rs.next())
			switch (rs.getInt(1)) {
			case -1: // Antecipadas
				pontualidade.vlrAntecip += rs.getDouble(2);
				break;
			case 0: // A vista
				pontualidade.vlrAvista += rs.getDouble(2);
				break;
			case 7: // 7 dias
				pontualidade.vlr7dias += rs.getDouble(2);
				break;
			case 15: // 15 dias
				pontualidade.vlr15dias += rs.getDouble(2);
				break;
			case 30: // 30 dias
				pontualidade.vlr30dias += rs.getDouble(2);
				break;
			case 60: // 60 dias
				pontualidade.vlr60dias += rs.getDouble(2);
				break;
			default: // Restante
				pontualidade.vlrRestante += rs.getDouble(2);
				break;
			}

		return pontualidade;
	}

	/**
	 * Reads rows of a date and two amounts into arrays shaped for montaDadosAcumulados and
	 * adicionaDadosNaoAcumulados, so the caller's query must return that column order.
	 */
	public static Collection<Object[]> getCollectionFromResultSet(ResultSet rs)
			throws Exception {
		Collection<Object[]> result = new ArrayList<Object[]>();
		while (rs.next())
			result.add(new Object[] { rs.getTimestamp(1), rs.getBigDecimal(2),
					rs.getBigDecimal(3) });
		return result;
	}

	/**
	 * Builds running totals per period label from periodoInicial to periodoFinal. Records must be
	 * sorted by date with non-null amounts; each one first fills every day up to its own date with
	 * the totals so far, then adds its amounts. Example, daily grouping, records on day 1 (10, 5)
	 * and day 3 (4, 2), period day 1 to day 4: days 1 and 2 show 10 and 5, days 3 and 4 show 14
	 * and 7.
	 */
	public static Map<String, Object[]> montaDadosAcumulados(Collection<Object[]> colecaoOriginal,
			Timestamp periodoInicial, Timestamp periodoFinal,
			String agrupamento) throws Exception {

		Map<String, Object[]> mapComprasVendas = new LinkedHashMap<String, Object[]>();
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");

		// variaveis
		BigDecimal vlrCompraOrValorAcum = BigDecimal.ZERO;
		BigDecimal vlrVendaOrDevolucaoAcum = BigDecimal.ZERO;
		// Label used when agrupamento is none of M, Q, S or D; every day then lands on this one
		// key.
		String strData = sdfddMMyy.format(periodoInicial);
		Calendar dtCur = (Calendar)new GregorianCalendar();
		dtCur.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		dtCur.setTimeInMillis(periodoInicial.getTime());
		Calendar dataBD =  (Calendar)new GregorianCalendar();
		dataBD.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		dataBD.setTimeInMillis(periodoFinal.getTime());

		
		// The record's date decides how far the fill goes before its amounts are added.
		for (Object[] record : colecaoOriginal) {
			dataBD.setTimeInMillis(((Timestamp) record[0]).getTime());//data atual do objeto
			
			//preenche as datas intermediarias com os valores acumulados ate aqui
			mapComprasVendas.putAll(getValues(dtCur, dataBD, agrupamento, strData, vlrVendaOrDevolucaoAcum, vlrCompraOrValorAcum));
						
			vlrVendaOrDevolucaoAcum = vlrVendaOrDevolucaoAcum.add((BigDecimal)record[1]);
			
			vlrCompraOrValorAcum = vlrCompraOrValorAcum.add((BigDecimal)record[2]);
			
			// Resumes from the record's own date, so the next fill rewrites that date's label with
			// totals that now include it.
			dtCur.setTimeInMillis(dataBD.getTimeInMillis());
		}
		// A last fill carries the final totals through periodoFinal.
		dataBD.setTimeInMillis(periodoFinal.getTime());
		mapComprasVendas.putAll(getValues(dtCur, dataBD, agrupamento, strData, vlrVendaOrDevolucaoAcum, vlrCompraOrValorAcum));
		return mapComprasVendas;
	}

	/**
	 * Walks one day at a time from calCurrent through calBancoDados, advancing calCurrent itself,
	 * and writes each day's label with the given totals; in weekly, fortnightly or monthly
	 * grouping several days share a label and the last write wins. Nothing is written when
	 * calCurrent is already later.
	 */
	private static Map<String, Object[]> getValues(Calendar calCurrent, Calendar calBancoDados, String agrupamento,
													String strDataPadrao, BigDecimal vlrVendaOrDevolucaoAcum, BigDecimal vlrCompraOrValorAcum) {

		String strData = strDataPadrao;
		SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
		
		Map<String, Object[]> mapComprasVendas = new LinkedHashMap<String, Object[]>();

		while (calCurrent.getTime().compareTo(calBancoDados.getTime()) <= 0) {

			if ("M".equals(agrupamento)) // Mensal
				strData = sdfMMMyy.format(calCurrent.getTime());
			else if ("Q".equals(agrupamento)) // Quinzenal
			{
				// Days 1 to 15 form the first fortnight and the rest the second.
				if (calCurrent.get(GregorianCalendar.DATE) <= 15)
					strData = "1Âª Q. " + sdfMMMyy.format(calCurrent.getTime());
				else
					strData = "2Âª Q. " + sdfMMMyy.format(calCurrent.getTime());
			} else if ("S".equals(agrupamento)) // Semanal
				strData = (calCurrent.get(GregorianCalendar.WEEK_OF_YEAR))
						+ "Âª Sem " + sdfyyyy.format(calCurrent.getTime());
			else if ("D".equals(agrupamento)) // Diario
				strData = sdfddMMyy.format(calCurrent.getTime());

			// Entries are [label, running total 1, running total 2, 0, 0, null, null]; slots 3 to
			// 6 are filled later by adicionaDadosNaoAcumulados.
			mapComprasVendas.put(strData,
					new Object[] { strData,
							vlrVendaOrDevolucaoAcum,
							vlrCompraOrValorAcum,
							BigDecimal.ZERO,
							BigDecimal.ZERO, null, null });

			calCurrent.add(GregorianCalendar.DATE, 1);
		}

		return mapComprasVendas;
	}

	/**
	 * Adds per-period amounts and period bounds to the map montaDadosAcumulados built for the same
	 * period and grouping; each record's label must already be a key. Slots 1 and 2 keep the
	 * running totals, slots 3 and 4 sum the record amounts per label, and slots 5 and 6 receive
	 * the period start and end clipped to periodoInicial and periodoFinal.
	 */
	public static Collection<Object[]> adicionaDadosNaoAcumulados(Collection<Object[]> colecaoOriginal,
															Map<String, Object[]> result,
															Timestamp periodoInicial, Timestamp periodoFinal,
															String agrupamento) throws Exception {

		Calendar dataIni, dataFin, dataBD;
		String strData;
		SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
		SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
		BigDecimal vlrVenda = BigDecimal.ZERO;
		BigDecimal vlrCompra = BigDecimal.ZERO;
		strData = sdfddMMyy.format(periodoInicial);
		// variaveis
		dataIni = new GregorianCalendar();
		dataIni.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		dataFin = new GregorianCalendar();
		dataFin.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		Calendar periodoI = new GregorianCalendar();
		periodoI.setTimeInMillis(periodoInicial.getTime());
		Calendar periodoF = new GregorianCalendar();
		periodoF.setTimeInMillis(periodoFinal.getTime());
		dataBD = new GregorianCalendar();
		dataBD.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		
		for (Object[] record : colecaoOriginal) {
			dataBD.setTimeInMillis(((Timestamp) record[0]).getTime());
			dataIni.setTimeInMillis(dataBD.getTimeInMillis());
			dataFin.setTimeInMillis(dataBD.getTimeInMillis());
			vlrVenda = (BigDecimal) record[1];
			vlrCompra = (BigDecimal) record[2];
			// Monthly bounds span the whole month, cut to the period's start day in the starting
			// month and its end day in the final month.
			if ("M".equals(agrupamento)) // Mensal
			{
				strData = sdfMMMyy.format(dataBD.getTime());
				if (dataBD.get(GregorianCalendar.MONTH) == periodoI
						.get(GregorianCalendar.MONTH))
					dataIni
							.set(GregorianCalendar.DATE, periodoI
									.get(GregorianCalendar.DATE));
				else
					dataIni.set(GregorianCalendar.DATE, 1);

				if (dataBD.get(GregorianCalendar.MONTH) == periodoF
						.get(GregorianCalendar.MONTH))
					dataFin.set(GregorianCalendar.DATE, periodoF
							.get(GregorianCalendar.DATE));
				else
					dataFin.set(GregorianCalendar.DATE, dataBD
							.getActualMaximum(GregorianCalendar.DATE));
			} else if ("Q".equals(agrupamento)) // Quinzenal
			{
				// Fortnight bounds are days 1 to 15 or 16 to the month's last day, clipped when
				// the period starts or ends in the same half. Example: a record on the 20th with
				// the period ending on the 25th of that month gives bounds 16 to 25.
				if (dataBD.get(GregorianCalendar.DATE) <= 15) {
					strData = "1Âª Q. " + sdfMMMyy.format(dataBD.getTime());
					if ((dataBD.get(GregorianCalendar.MONTH) == periodoI
							.get(GregorianCalendar.MONTH))
							&& (periodoI.get(GregorianCalendar.DATE) <= 15))
						dataIni.set(GregorianCalendar.DATE, periodoI
								.get(GregorianCalendar.DATE));
					else
						dataIni.set(GregorianCalendar.DATE, 1);

					if ((dataBD.get(GregorianCalendar.MONTH) == periodoF
							.get(GregorianCalendar.MONTH))
							&& (periodoF.get(GregorianCalendar.DATE) <= 15))
						dataFin.set(GregorianCalendar.DATE, periodoF
								.get(GregorianCalendar.DATE));
					else
						dataFin.set(GregorianCalendar.DATE, 15);
				} else {
					strData = "2Âª Q. " + sdfMMMyy.format(dataBD.getTime());
					if ((dataBD.get(GregorianCalendar.MONTH) == periodoI
							.get(GregorianCalendar.MONTH))
							&& (periodoI.get(GregorianCalendar.DATE) > 15))
						dataIni.set(GregorianCalendar.DATE, periodoI
								.get(GregorianCalendar.DATE));
					else
						dataIni.set(GregorianCalendar.DATE, 16);
					if ((dataBD.get(GregorianCalendar.MONTH) == periodoF
							.get(GregorianCalendar.MONTH))
							&& (periodoF.get(GregorianCalendar.DATE) > 15))
						dataFin.set(GregorianCalendar.DATE, periodoF
								.get(GregorianCalendar.DATE));
					else
						dataFin.set(GregorianCalendar.DATE, dataBD
								.getActualMaximum(GregorianCalendar.DATE));

				}
			} else if ("S".equals(agrupamento)) // Semanal
			{
				// DAY_OF_WEEK counts from 1 on Sunday, so the week runs Sunday to Saturday.
				// Example: a Wednesday (4) moves back 3 days for the start and forward 3 for the
				// end.
				strData = (dataBD.get(GregorianCalendar.WEEK_OF_YEAR))
						+ "Âª Sem " + sdfyyyy.format(dataBD.getTime());
				dataIni.add(GregorianCalendar.DATE,
						((dataBD.get(GregorianCalendar.DAY_OF_WEEK) - 1) * -1));
				dataFin.add(GregorianCalendar.DATE, (7 - dataBD
						.get(GregorianCalendar.DAY_OF_WEEK)));
			} else if ("D".equals(agrupamento)) // Diario
			{
				strData = sdfddMMyy.format(dataBD.getTime());
			}

			// Amounts already stored for the label are added, so several records in one period
			// accumulate.
			if (result.containsKey(strData)) {
				vlrVenda = vlrVenda.add((BigDecimal) result.get(strData)[3]);
				vlrCompra = vlrCompra.add((BigDecimal) result.get(strData)[4]);
			}

			// Slots 1 and 2 are copied from the existing entry, which must be present for get to
			// return it.
			result
					.put(
							strData,
							new Object[] {
									strData,
									(BigDecimal) result.get(strData)[1],
									(BigDecimal) result.get(strData)[2],
									vlrVenda, vlrCompra,
									new Timestamp(dataIni.getTimeInMillis()),
									new Timestamp(dataFin.getTimeInMillis()) });

		}
		return result.values();
	}

	/**
	 * SUBTIPOVENDA codes, compared as text with the first column of the sales and purchase total
	 * queries.
	 */
	public static enum SubTipoNegociacao {
		A_VISTA("1"), A_PRAZO("2"), PARCELADO("3"), CHEQUE_PRE_DATADO("4"), CREDIARIO("5"), FINANCEIRA("6"), CARTAO_CREDITO("7"), CARTAO_DEBITO("8"), VOUCHER("9");
        private final String valor;

		SubTipoNegociacao(String valor) {
			this.valor = valor;
		};

		public String valor() {
			return valor;
		}
	}

	/**
	 * Bands on days from due date to settlement date, ending at 60, with anything later becoming
	 * 61. Example: paid 3 days early gives -1, on the due date 0, 20 days late 30. The same text
	 * serves the select list and the GROUP BY.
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
	 * Each switch is true only when its parameter reads 1 for this user; the default-days and
	 * net-value parameters are read without a user.
	 */
	private void inicializarParametros() throws Exception {
		int user = config.getUserID().intValue();

		paramJuros = ((BigDecimal) MGECoreParameter
				.getParameter("fin.valor.liquido.cvl-juro-incluso", user))
				.intValue() == 1;

		paramMulta = ((BigDecimal) MGECoreParameter
				.getParameter("fin.valor.liquido.cvl-multa-inclusa", user))
				.intValue() == 1;

		paramVendor = ((BigDecimal) MGECoreParameter
				.getParameter("fin.valor.liquido.cvl-vendor", user)).intValue()
				== 1;

		paramDespCart = ((BigDecimal) MGECoreParameter.getParameter(
				"fin.valor.liquido.cvl-despesas-cartorio", user)).intValue()
						== 1;

		paramDesconto = ((BigDecimal) MGECoreParameter
				.getParameter("fin.valor.liquido.cvl-desconto", user))
				.intValue() == 1;

		paramISS = ((BigDecimal) MGECoreParameter.getParameter(
				"fin.valor.liquido.cvl-iss", user)).intValue() == 1;

		paramIRF = ((BigDecimal) MGECoreParameter.getParameter(
				"fin.valor.liquido.cvl-irf", user)).intValue() == 1;

		paramINSS = ((BigDecimal) MGECoreParameter.getParameter(
				"fin.valor.liquido.cvl-inss", user)).intValue() == 1;
		
		paramDiasInadimpl = ((BigDecimal) MGECoreParameter.getParameter(
				"com.gol.dias.inadimplencia")).min(BigDecimalUtil.valueOf(3650L));

		paramVlrLiquido = ((BigDecimal) MGECoreParameter.getParameter(
				"com.gol.receitas.vlrliquido")).intValue() == 1 ? true : false;

	}

	/**
	 * An unknown code, null included, reaches no subtype field but is still added to totalMes.
	 */
	private void atualizaValorSubTipoResultado(Resultado resultado,
			String subTipoNeg, double valor) {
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

	/**
	 * Turns the block markers into comment delimiters, hiding whatever a builder wrapped in them,
	 * such as a GROUP BY or a grouped select list.
	 */
	private void inserirComentarios(StringBuffer sqlBuf) {
		StringUtils.replaceString("/* $[ */", "/*", sqlBuf, true);
		StringUtils.replaceString("/* ]$ */", "*/", sqlBuf, true);
	}

	/**
	 * Example: dtRef at 15:20 on the 18th gives 00:00:00 and 23:59:59 of the 18th, and the month
	 * start as computed by TimeUtils.
	 */
	private void atualizarDatas(Timestamp dtRef) {
		this.dtInicioDia = new Timestamp(TimeUtils.clearTime(dtRef.getTime()));
		this.dtFimDia =  getDayEnd(dtRef);
		this.dtInicioMes = new Timestamp(
				TimeUtils.getMonthStart(dtRef.getTime()));
	}

	/**
	 * Returns 23:59:59 of dtRef's day in the default time zone with milliseconds cleared; setting
	 * HOUR to its maximum and AM_PM to PM agrees with HOUR_OF_DAY 23.
	 */
	public static Timestamp getDayEnd(Timestamp dtRef)  {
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
	 * Runs seven single-value queries for tipo 1 (receivables) or -1 (payables), each with its own
	 * criterion and the date bindings filtrarReceitasDespesas picks by subtype code. Settled
	 * totals use queRecDesp1.sql; open-title totals use queRecDesp.sql with its optional net-value
	 * columns.
	 */
	private ResultadoRecDesp calcularRecDesp(int tipo) throws Exception {
		ResultadoRecDesp recDesp = new ResultadoRecDesp();

		recDesp.dia = executaQueryReceitasDespesas(filtrarReceitasDespesas(
				loadQueRecDesp1(" AND DHBAIXA >= :DATINI AND DHBAIXA <= :DATFIM"),
				tipo, "D"));

		recDesp.acumuladoMes = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp1(" AND DHBAIXA >= :DATINI AND DHBAIXA <= :DATFIM AND DHBAIXA <= :DATAHOJE"),
						tipo, "F"));

		recDesp.vencDia = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC >= :DATINI AND DTVENC <= :DATFIM"),
						tipo, "D"));

		recDesp.acumuladoVencMes = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(" AND (DHBAIXA IS NULL OR DHBAIXA > :DATAHOJE) AND DTVENC >= :DATINI AND DTVENC <= :DATFIM"),
						tipo, "F"));

		// totalDia binds DIA to the start of the day, so it counts unpaid titles due up to that
		// moment; totalTitulosPerdidos uses the same criterion with DIA moved back by the default
		// days.
		recDesp.totalDia = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(
								" AND DHBAIXA IS NULL AND DTVENC <= :DIA"),
						tipo, "0"));

		recDesp.totalTitulosPerdidos = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(
								" AND DHBAIXA IS NULL AND DTVENC <= :DIA"),
						tipo, "2"));

		recDesp.totalGeral = executaQueryReceitasDespesas(
				filtrarReceitasDespesas(
						loadQueRecDesp(" AND (DHBAIXA IS NULL)"), tipo, "1"));

		return recDesp;
	}

	/**
	 * Reads TOTAL from the first row rounded to 2 places; no rows gives 0.
	 */
	private double executaQueryReceitasDespesas(NativeSql sql) throws Exception {
		ResultSet rset = sql.executeQuery();

		return rset.next() ? BigDecimalUtil
				.getRoundedDouble(rset.getDouble("TOTAL"), 2) : 0d;
	}

	/**
	 * Binds RECDESP and the dates for one code: "0" DIA at day start, "D" day start to day end,
	 * "F" month start to day end, "2" DIA at day start minus the default days, "A_VENCER" from
	 * that limit to day start; DATAHOJE is always day end. Example: 30 default days move DIA or
	 * DATINI back 30 calendar days. Tipo 1 takes the receivables filter, any other the payables
	 * one.
	 */
	private NativeSql filtrarReceitasDespesas(NativeSql sql, int tipo,
			String SubTipo) throws Exception {
		sql.setNamedParameter("RECDESP", BigDecimal.valueOf(tipo));
		if ("0".equals(SubTipo)) {
			sql.setNamedParameter("DIA", dtInicioDia);
		} else if ("D".equals(SubTipo)) {
			sql.setNamedParameter("DATINI", dtInicioDia);
			sql.setNamedParameter("DATFIM", dtFimDia);
		} else if ("F".equals(SubTipo)) {
			sql.setNamedParameter("DATINI", dtInicioMes);
			sql.setNamedParameter("DATFIM", dtFimDia);
		} else if ("2".equals(SubTipo)) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(dtInicioDia.getTime());
			calendar.add(Calendar.DATE, -config.getDiasInadimplencia());
			sql.setNamedParameter("DIA", new Timestamp(
					calendar.getTimeInMillis()));
		} else if("A_VENCER".equals(SubTipo)) {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(dtInicioDia.getTime());
			calendar.add(Calendar.DATE, -config.getDiasInadimplencia());
			sql.setNamedParameter("DATINI", new Timestamp(
					calendar.getTimeInMillis()));
			sql.setNamedParameter("DATFIM", dtInicioDia);
		}
		sql.setNamedParameter("DATAHOJE", dtFimDia);
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("Financeiro", "TGFFIN");
		adicionarFiltroPersonalizado(sql, config.loadFilter(
				tipo == 1 ? "_filtro.receitas"
						: "_filtro.despesas",
						manualAlias));
		return sql;
	}

	/**
	 * With isSomaOutros the text TGFCAB.VLRNOTA) becomes TGFCAB.VLRNOTA + TGFCAB.VLROUTROS), and
	 * montaSqlNotasVendas and getNotasComprasOuVendasPeriodo search for that rewritten text.
	 */
	private NativeSql loadQueComprasVendas() throws Exception {

		NativeSql sqlComprasVendas = new NativeSql(jdbc);
		sqlComprasVendas.loadSql(getClass(), "queComprasVendas.sql");

		if (config.isSomaOutros()) {
			StringUtils.replaceString("TGFCAB.VLRNOTA)",
					"TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)",
					sqlComprasVendas.getSqlBuf(), false);
		}

		return sqlComprasVendas;

	}

	/**
	 * The isSomaOutros rewrite must match the text montaSqlVendas replaces in title-type mode; the
	 * retained-tax section is enabled only outside title-type mode.
	 */
	private NativeSql loadQueVendas() throws Exception {
		NativeSql sqlVendas = new NativeSql(jdbc);
		sqlVendas.loadSql(getClass(), "queVendas.sql");

		if (config.isSomaOutros()) {
			StringUtils.replaceString("SUM(VLRNOTA-TOTITENS)",
					"SUM(VLRNOTA-TOTITENS + VLROUTROS)", sqlVendas.getSqlBuf(),
					false);
		}
		if (config.isConsideraImpostoRetidoNota() && !config.isTipoTituloVendas()) {
			sqlVendas.removeSQLComment("VLRRETIDO");
		}

		return sqlVendas;
	}

	/**
	 * Loads the purchase totals template with the same note-plus-other rewrite as
	 * loadQueComprasVendas.
	 */
	private NativeSql loadQueCompras() throws Exception {

		NativeSql sqlCompras = new NativeSql(jdbc);
		sqlCompras.loadSql(getClass(), "queVendas.sql");

		if (config.isSomaOutros()) {
			StringUtils.replaceString("TGFCAB.VLRNOTA)",
					"TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)",
					sqlCompras.getSqlBuf(), false);
		}

		return sqlCompras;

	}

	/**
	 * Template for settled totals: enables the partner, provision and city sections as the filters
	 * require, appends the date criterion, the certification filter with positional parameters,
	 * and the quick filters on TGFFIN.
	 */
	private NativeSql loadQueRecDesp1(String criterio) throws Exception {

		NativeSql sqlRecDesp1 = new NativeSql(jdbc);
		sqlRecDesp1.loadSql(getClass(), "queRecDesp1.sql");

		// Partner-based filters need the partner section of the template.
		if (cidades != null || estados != null || regioesVenda != null) {
			sqlRecDesp1.removeSQLComment("JOIN_PARCEIRO");
		}
		
		if (isConsiderarProvisoes) {
			sqlRecDesp1.removeSQLComment("JOIN_PROVISOES");
		}
		
		if(estados !=null) {
				sqlRecDesp1.removeSQLComment("JOIN_CIDADE");
		}

		if (criterio != null) {
			sqlRecDesp1.appendSql(criterio);
		}

		// Certification parameters are added positionally here, unlike
		// adicionarFiltroCentalCertificacao, which renames them.
		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
				.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN",
						config.getUserID());
		if (filtro != null) {
			sqlRecDesp1.appendSql(" AND ");
			sqlRecDesp1.appendSql(filtro.getWhere());

			if (filtro.getParametros() != null)
				sqlRecDesp1.addParameter(filtro.getParametros());
		}
		// Runs the template-section step as well when removeSQLCommentsGOL is on.
		adicionarFiltroRapidoGOL(sqlRecDesp1, true);

		return sqlRecDesp1;
	}

	private NativeSql loadQueRecDesp(String criterio) throws Exception {
		return loadQueRecDesp(criterio, true);
	}

	private NativeSql loadQueRecDesp(String criterio, boolean fazJoinTGFPAR) throws Exception {

		NativeSql sqlRecDesp = new NativeSql(jdbc);
		sqlRecDesp.loadSql(getClass(), "queRecDesp.sql");

		if ((cidades != null || estados != null || regioesVenda != null) && fazJoinTGFPAR) {
			sqlRecDesp.removeSQLComment("JOIN_PARCEIRO");
		}
		
		if (isConsiderarProvisoes) {
			sqlRecDesp.removeSQLComment("JOIN_PROVISOES");
		}
		
		if(estados !=null) {
				sqlRecDesp.removeSQLComment("JOIN_CIDADE");
		}

		if (config.isReceitasValorLiquido()) {
			StringBuffer camposBuff = new StringBuffer();
			if (paramJuros)
				camposBuff.append(" + VLRJURO");
			if (paramMulta)
				camposBuff.append(" + VLRMULTA");
			if (paramVendor)
				camposBuff.append(" + VLRVENDOR");
			if (paramDespCart)
				camposBuff.append(" + DESPCART");
			if (paramDesconto)
				camposBuff.append(" - VLRDESC");
			if (paramISS)
				camposBuff.append(" + VLRISS");
			if (paramIRF)
				camposBuff.append(" + VLRIRF");
			if (paramINSS)
				camposBuff.append(" + VLRINSS");
			StringUtils.replaceString("/* ${campos} */",
					camposBuff.toString(),
					sqlRecDesp.getSqlBuf(), false);
		}

		if (criterio != null) {
			sqlRecDesp.appendSql(criterio);
		}

		CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
				.buildConjuntoRegrasCentral("TGFFIN", "TGFFIN",
						config.getUserID());
		if (filtro != null) {
			sqlRecDesp.appendSql(" AND ");
			sqlRecDesp.appendSql(filtro.getWhere());

			if (filtro.getParametros() != null)
				sqlRecDesp.addParameter(filtro.getParametros());
		}
		adicionarFiltroRapidoGOL(sqlRecDesp, true);

		return sqlRecDesp;
	}

	/**
	 * Builds the purchase totals query for the day bounds. The filters must be appended before )
	 * PARCIAL, which closes the derived table opened in the template, and the GROUP BY inside
	 * markers comes last so inserirComentarios can hide it.
	 */
	private NativeSql montaSqlCompras() throws Exception {
		NativeSql sqlCompras = loadQueCompras();

		sqlCompras.appendSql(" AND ")
		.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()))
		.appendSql(" >= :DataTelaI");
		sqlCompras.appendSql(" AND ")
		.appendSql(TIPO_DATA_QUERY.get(config.getTipoDataCompra()))
		.appendSql(" <= :DataTelaF");
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		adicionarFiltroPersonalizado(sqlCompras, config.loadFilter("_filtro.compras", manualAlias));

		adicionarFiltroRapidoGOL(sqlCompras, false);

		adicionarFiltroCentalCertificacao(sqlCompras, "TGFCAB", config.getUserID());

		// Purchases bind GOLSINAL to 1, the sign of COMPRA.
		sqlCompras.setNamedParameter("GOLSINAL", BigDecimal.valueOf(1));
		sqlCompras.setNamedParameter("DataTelaI", dtInicioDia);
		sqlCompras.setNamedParameter("DataTelaF", dtFimDia);
		sqlCompras.appendSql(" ) PARCIAL");
		sqlCompras.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");

		return sqlCompras;
	}

    /**
     * True when the user's stored dashboard configuration, or the user-0 one getConfig falls back
     * to, has at least one analysis with enable true.
     */
    public static boolean userHasAccessDashboard(BigDecimal codUsu) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Element configElem = getConfig(dwfFacade, "br.com.meldaria.comercial.analise.con.gerente.online.config", "T", codUsu);
        Element analises = XMLUtils.getChild(configElem, "analises");
        if (analises == null || analises.getChildren().size() == 0)
            return false;
        boolean hasDash = false;
        for (Object dashboardObject : analises.getChildren()) {
            if (XMLUtils.getAttributeAsBoolean((Element) dashboardObject, "enable")) {
                hasDash = true;
                break;
            }
        }
        return hasDash;
    }

    /**
     * Filters the request's menu items in place, then appends user-made dashboards. Items lacking
     * a known resourceID, authorization for their sigla, or passing bloqueiaAcessoJivaW are
     * removed through the iterator; survivors are filled from the built-in map and the stored
     * analysis elements.
     */
    private static void buildItensMenu(EntityFacade dwfFacade, JdbcWrapper jdbc, WorkspaceHelper workspaceHelper,
            JsonArray itens, Map<String, Element> mapAnalises, BigDecimal codUsu,
            MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization, boolean modoAutomatico,
                                       String configName) throws Exception {
        JsonObject itemObj = null;
        Iterator<JsonElement> iterator = itens.iterator();

        initializeResourceIdToItemMenuGOL();

        while (iterator.hasNext()) {
            itemObj = (JsonObject) iterator.next();
            if (itemObj.get("resourceID") == null || !resourceIdToItemMenuGOL.containsKey(itemObj.get("resourceID").getAsString())) {
                iterator.remove();
                continue;
            }

            ItemMenuGOL itemMenu = resourceIdToItemMenuGOL.get(itemObj.get("resourceID").getAsString());
            if (itemMenu == null || !mgeResourceAuthorization.hasAuthorization(itemMenu.sigla) || bloqueiaAcessoJivaW(itemMenu.sigla)) {
                iterator.remove();
                continue;
            }
            buildItenMenuObj(itemObj, itemMenu, mapAnalises, modoAutomatico);
        }

        // Personalised items skip the sigla check; their access was tested per dashboard by
        // hasAcess while loading.
        Map<String, ItemMenuGOL> customResourceIdToItemMenuGOL = getItensMenuDashboardsPersonalizados(dwfFacade, jdbc, codUsu, mapAnalises);
        for (String customResourceId : customResourceIdToItemMenuGOL.keySet()) {
            JsonObject itemObjCustom = new JsonObject();
            buildItenMenuObj(itemObjCustom, customResourceIdToItemMenuGOL.get(customResourceId), mapAnalises, modoAutomatico);
            itemObjCustom.addProperty("resourceID", customResourceId);
            itens.add(itemObjCustom);
        }
    }

    /**
     * Any failure while loading dashboards yields an empty map, so the standard menu still builds.
     * Keys look like "br.com.meldaria.menu.adicional.gol.15" for NUDSB 15, and the same string
     * serves as both sigla and resourceId.
     */
    private static Map<String, ItemMenuGOL> getItensMenuDashboardsPersonalizados(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal codUsu, Map<String, Element> mapAnalises) throws Exception {

        // Reads the dashboards configuration for the user, with the user-0 fallback of getConfig.
        Element configElem = getConfig(dwfFacade, "br.com.meldaria.comercial.analise.con.gerente.online.dashboards", "T", codUsu);
        if (configElem == null || configElem.getChild("dashboards") == null
                || configElem.getChild("dashboards").getChildren().size() == 0)
            return new HashMap<>();

        Collection<DynamicVO> dashboards = null;
        try {
            dashboards = loadDashboardsByConfigId(dwfFacade, jdbc, configElem, codUsu);
        } catch (Exception e) {
            return new HashMap<>();
        }

        Map<String, ItemMenuGOL> customResourceIdToItemMenuGOL = new HashMap<>();
        for (DynamicVO dashVO : dashboards) {
            String resourceId = String.format("br.com.meldaria.menu.adicional.gol.%s", dashVO.asBigDecimal("NUDSB"));

            ItemMenuGOL itemMenuGol = new ItemMenuGOL(dashVO.asBigDecimal("NUDSB").toString(),
                    resourceId, resourceId, dashVO.asString("TITULO"),
                    String.format("/mge/DashboardGOL.html5?mgeSession=${mge.session.id}&nuDsb=%s&resourceID=${resourceID}", dashVO.asBigDecimal("NUDSB")), true);

            customResourceIdToItemMenuGOL.put(resourceId, itemMenuGol);
        }

        return customResourceIdToItemMenuGOL;
    }

    /**
     * Writes id, label and onclick with session id and resource key filled in, and, for a stored
     * analysis, enable, order, group and show. order must parse as an integer or parseInt throws.
     * Refresh defaults to 12 and is written only in automatic mode, taking the analysis refresh
     * attribute when present.
     */
    private static void buildItenMenuObj(JsonObject itemObj, ItemMenuGOL itemMenu, Map<String, Element> mapAnalises, boolean modoAutomatico) {
        itemObj.addProperty("id", itemMenu.id);
        itemObj.addProperty("description", itemMenu.descricao);
        // Requires a current service context with an HTTP session.
        String mgeSession = ServiceContext.getCurrent().getHttpRequest().getSession().getId();
        itemObj.addProperty("onclick", itemMenu.onclick.replace("${mge.session.id}", mgeSession).replace("${resourceID}", itemMenu.resourceId));

        Element analise = mapAnalises.get(itemMenu.resourceId);

        int refreshTime = 12;

        if (analise != null) {
            itemObj.addProperty("enable", Boolean.valueOf(analise.getAttributeValue("enable")));
            itemObj.addProperty("order", Integer.valueOf(Integer.parseInt(analise.getAttributeValue("order"))));
            // On JivaW with optional 20456, screens outside the released set are forced into group
            // 1. MeldariaW takes the configured group, and everything else gets 0.
            if(ApplicationProfileManager.getInstance().isJivaW() && SASUtil.temOpcional("20456") && !telasJivaWLiberadasSemBI.contains(itemMenu.sigla)){
                itemObj.addProperty("group", Integer.valueOf(1));
            } else if(ApplicationProfileManager.getInstance().isMeldariaW() && analise.getAttributeValue("group") != null){
                itemObj.addProperty("group", Integer.valueOf(Integer.parseInt(analise.getAttributeValue("group"))));
            }else{
                itemObj.addProperty("group", Integer.valueOf(0));
            }

            String show = analise.getAttributeValue("show");
            // show is written only when the attribute exists.
            if (show != null)
                itemObj.addProperty("show", Boolean.valueOf(show));

            if (modoAutomatico) {
                refreshTime = analise.getAttributeValue("refresh") != null ? Integer.parseInt(analise.getAttributeValue("refresh")) : refreshTime;
            }
        }

        if (modoAutomatico) {
            itemObj.addProperty("refresh", Integer.valueOf(refreshTime));
        }

        itemObj.addProperty("isPersonalised", Boolean.valueOf(itemMenu.isPersonalised));
    }

    // On JivaW, screens not released without BI require optional module 20456
    private static boolean bloqueiaAcessoJivaW(String sigla) {
        if (!ApplicationProfileManager.getInstance().isJivaW())
            return false;

        // Example: when isJivaW() is true, margcont is blocked unless the optional is present,
        // while resger, in the exempt set, never is.
        return (!telasJivaWLiberadasSemBI.contains(sigla) && !SASUtil.temOpcional("20456"));

    }

    /**
     * The fluent setters return this so filters can be chained; null turns a filter off.
     */
    public String getCRs() {
        return CRs;
    }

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
     * Answers under result with the user's accessible custom dashboards, each with NUDSB, TITULO
     * and, when set, GRUPO. No configuration or an empty dashboards entry leaves result unset; a
     * loading failure gives an empty array.
     */
    public static void buildDashboardsPersonalizados(EntityFacade dwfFacade, JdbcWrapper jdbc, JsonObject requestBody, BigDecimal codUsu) throws Exception {
        String configName = requestBody.getAsJsonPrimitive("chave").getAsString();

        Element configElem = getConfig(dwfFacade, configName, "T", codUsu);
        if (configElem == null || configElem.getChild("dashboards") == null
                || configElem.getChild("dashboards").getChildren().size() == 0)
            return;

        Collection<DynamicVO> dashboards = null;
        try {
            dashboards = loadDashboardsByConfigId(dwfFacade, jdbc, configElem, codUsu);
        } catch (Exception e) {
            dashboards = new ArrayList<>();
        }

        JsonArray result = new JsonArray();
        for (DynamicVO dashVO : dashboards) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("NUDSB", new JsonPrimitive(Integer.valueOf(dashVO.asInt("NUDSB"))));
            jsonObject.add("TITULO", new JsonPrimitive(dashVO.asString("TITULO")));
            if (dashVO.asString("GRUPO") != null)
                jsonObject.add("GRUPO", new JsonPrimitive(dashVO.asString("GRUPO")));
            result.add(jsonObject);
        }

        requestBody.add("result", result);
    }

    /**
     * Form without a user, which loads every configured dashboard.
     */
    private static Collection<DynamicVO> loadDashboardsByConfigId(EntityFacade dwfFacade, Element configElem)
            throws Exception {
        return loadDashboardsByConfigId(dwfFacade, null, configElem, null);
    }

    /**
     * Collects the id attributes of the dashboards entries, keeps those the user may open, and
     * fetches them in one IN query; an empty list returns before querying. A non-integer id makes
     * Integer.valueOf throw.
     */
    private static Collection<DynamicVO> loadDashboardsByConfigId(EntityFacade dwfFacade, JdbcWrapper jdbc,
            Element configElem, BigDecimal codUsu)
            throws Exception {
        List<Integer> dashboardsId = new ArrayList<>();

        for (Object dashboardObject : configElem.getChild("dashboards").getChildren()) {
            Element dashboardElem = (Element) dashboardObject;
            Integer nuDsb = Integer.valueOf(dashboardElem.getAttributeValue("id"));
            // Without a user every configured dashboard is loaded
            if (codUsu != null && !hasAcess(dwfFacade, jdbc, nuDsb, codUsu)) {
                continue;
            }
            dashboardsId.add(nuDsb);
        }

        if (dashboardsId.isEmpty())
            return new ArrayList<>();

        // Reads the Dashboard entity through a dynamic finder with an IN clause on NUDSB.
        Collection<DynamicVO> dashboards = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("Dashboard", SQLUtils.buildINClauseByValues("this.NUDSB", dashboardsId)));
        return dashboards;
    }

    private NativeSql montaSqlVendas() throws Exception {
        NativeSql sqlVendas = loadQueVendas();
        sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
        sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DataTelaF");
        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        adicionarFiltroPersonalizado(sqlVendas, this.config.loadFilter("_filtro.vendas", manualAlias));
        adicionarFiltroRapidoGOL(sqlVendas, false);
        adicionarFiltroCentalCertificacao(sqlVendas, "TGFCAB", this.config.getUserID());
        sqlVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1L));
        sqlVendas.setNamedParameter("DataTelaI", this.dtInicioDia);
        sqlVendas.setNamedParameter("DataTelaF", this.dtFimDia);
        if (this.config.isTipoTituloVendas()) {
            StringUtils.replaceString("TGFTPV.SUBTIPOVENDA", "TGFTIT.SUBTIPOVENDA", sqlVendas.getSqlBuf(), false);
            if (this.config.isSomaOutros()) {
                // This text exists only after loadQueVendas's isSomaOutros rewrite, so the two
                // replacements must change together.
                StringUtils.replaceString("VLRNOTA-TOTITENS + VLROUTROS)", "VLRDESDOB)", sqlVendas
                        .getSqlBuf(), false);
            } else {
                StringUtils.replaceString("VLRNOTA-TOTITENS)", "VLRDESDOB)", sqlVendas.getSqlBuf(), false);
            }
            StringUtils.replaceString(" (TGFCAB.VLRNOTA * CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END) AS VLRNOTA,", "TGFFIN.VLRDESDOB,", sqlVendas
                    .getSqlBuf(), false);
            StringUtils.replaceString("/* ${tabelasTipoTitulo} */", ", TGFTIT, TGFFIN", sqlVendas.getSqlBuf(), false);
            StringUtils.replaceString("/*InicioTerceiros*/", "/*InicioTerceiros ", sqlVendas.getSqlBuf(), false);
            StringUtils.replaceString("/*FimTerceiros*/", " FimTerceiros*/ 0 ", sqlVendas.getSqlBuf(), false);
            // Installments join to their note and title type so each installment row carries a
            // subtype.
            sqlVendas.appendSql(" AND TGFCAB.NUNOTA = TGFFIN.NUNOTA");
            sqlVendas.appendSql(" AND TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT");
            sqlVendas.appendSql(" ) PARCIAL");
            sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
        } else {
            // Outside title-type mode the retained tax is added inside the TOTAL sum.
            if (this.config.isConsideraImpostoRetidoNota())
                StringUtils.replaceString(") AS TOTAL", "+VLRRETIDO) AS TOTAL", sqlVendas.getSqlBuf(), false);
            sqlVendas.appendSql(" ) PARCIAL");
            sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
        }

        return sqlVendas;

    }

    /**
     * Note-list variant for sales: same filters and bindings, no derived table; in title-type mode
     * the sum's note value becomes TGFFIN.VLRDESDOB, which getNotasComprasOuVendasPeriodo later
     * searches for.
     */
    private NativeSql montaSqlNotasVendas() throws Exception {
        NativeSql sqlVendas = loadQueComprasVendas();

        sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
        sqlVendas.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DataTelaF");

        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        adicionarFiltroPersonalizado(sqlVendas, this.config.loadFilter("_filtro.vendas", manualAlias));
        adicionarFiltroRapidoGOL(sqlVendas, false);
        adicionarFiltroCentalCertificacao(sqlVendas, "TGFCAB", this.config.getUserID());
        sqlVendas.setNamedParameter("GOLSINAL", BigDecimal.valueOf(-1L));
        sqlVendas.setNamedParameter("DataTelaI", this.dtInicioDia);
        sqlVendas.setNamedParameter("DataTelaF", this.dtFimDia);

        if (this.config.isTipoTituloVendas()) {
            StringUtils.replaceString("TGFTPV.SUBTIPOVENDA", "TGFTIT.SUBTIPOVENDA", sqlVendas.getSqlBuf(), false);
            if (this.config.isSomaOutros()) {
                StringUtils.replaceString("TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", "TGFFIN.VLRDESDOB)", sqlVendas
                        .getSqlBuf(), false);
            } else {
                StringUtils.replaceString("TGFCAB.VLRNOTA)", "TGFFIN.VLRDESDOB)", sqlVendas.getSqlBuf(), false);
            }
            StringUtils.replaceString("/* ${tabelasTipoTitulo} */", ", TGFTIT, TGFFIN", sqlVendas.getSqlBuf(), false);
            sqlVendas.appendSql(" AND TGFCAB.NUNOTA = TGFFIN.NUNOTA");
            sqlVendas.appendSql(" AND TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT");
            sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
        } else {
            sqlVendas.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");
        }

        return sqlVendas;

    }

    /**
     * Note-list variant for purchases with GOLSINAL 1 and the purchase filter, with no title-type
     * handling.
     */
    private NativeSql montaSqlNotasCompras() throws Exception {
        NativeSql sqlCompras = loadQueComprasVendas();
        sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataCompra())).appendSql(" >= :DataTelaI");
        sqlCompras.appendSql(" AND ").appendSql(TIPO_DATA_QUERY.get(this.config.getTipoDataCompra())).appendSql(" <= :DataTelaF");
        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        adicionarFiltroPersonalizado(sqlCompras, this.config.loadFilter("_filtro.compras", manualAlias));
        adicionarFiltroRapidoGOL(sqlCompras, false);
        adicionarFiltroCentalCertificacao(sqlCompras, "TGFCAB", this.config.getUserID());
        sqlCompras.setNamedParameter("GOLSINAL", BigDecimal.valueOf(1L));
        sqlCompras.setNamedParameter("DataTelaI", this.dtInicioDia);
        sqlCompras.setNamedParameter("DataTelaF", this.dtFimDia);

        sqlCompras.appendSql(" /* $[ */GROUP BY SUBTIPOVENDA/* ]$ */");

        return sqlCompras;
    }

    /**
     * User 0 sees every dashboard. Others see it when their group has a group-level row (CODUSU 0)
     * with CONS S and they have no personal row with CONS N, or when they have a personal row with
     * CONS S. The statement is released even on failure.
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
            // Group and user codes are read from the user's own record.
            DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
            sql.setNamedParameter("CODUSU", confVO.asBigDecimal("CODUSU"));
            sql.setNamedParameter("CODGRUPO", confVO.asBigDecimal("CODGRUPO"));

            return sql.executeQuery().next();
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Fills the request JSON for the dashboard screen: parameters, refresh time and consolidation
     * options outside automatic mode, then analysis groups, filtered menu items and profile flags,
     * and saves the sent companies as the user's selection. Failures reading the configuration are
     * swallowed, leaving defaults.
     */
    public static void buildConfig(EntityFacade dwfFacade, JdbcWrapper jdbc, JsonObject requestBody, BigDecimal codUsu) throws Exception {
        // chave names the stored configuration; modoAutomatico is false when absent.
        JsonArray itens = requestBody.getAsJsonArray("itens");
        String configName = requestBody.getAsJsonPrimitive("chave").getAsString();
        boolean modoAutomatico = requestBody.getAsJsonPrimitive("modoAutomatico") == null ? false : requestBody.getAsJsonPrimitive("modoAutomatico").getAsBoolean();
        String empresas = requestBody.getAsJsonPrimitive("empresas") != null ? requestBody.getAsJsonPrimitive("empresas").getAsString() : null;

        JsonObject params = new JsonObject();

        if (!modoAutomatico) {
            requestBody.add("params", params);
            requestBody.addProperty("refreshTime", MGECoreParameter.getParameterAsInt("com.gol.refresh.analises"));
            requestBody.add("consolidacaoOpt", buildAcessosConsolidacoes(dwfFacade, jdbc, codUsu));
        }

        //Recupera a configuração selecionada
        Element configElem = null;
        try {
            configElem = getConfig(dwfFacade, configName, "T", codUsu);
        } catch (Exception e) {
        }

        //Atualiza todas as análises de com dados da configuração
        Map<String, Element> mapAnalises = new HashMap<String, Element>();
        // mapAnalises ties each stored analysis to its resourceID for buildItenMenuObj.
        if (configElem != null) {
            if (configElem.getChild("analises") != null) {
                List<Element> analisesConfig = configElem.getChild("analises").getChildren("analise");
                String resourceID = null;
                for (Element element : analisesConfig) {
                    resourceID = element.getAttributeValue("resourceID");
                    mapAnalises.put(resourceID, element);
                }
            }

            if (!modoAutomatico) {
                if (configElem.getChild("params") != null) {
                    List<Element> paramsList = configElem.getChild("params").getChildren();
                    for (Element element : paramsList) {
                        // A periodo element becomes an object of its dtIni and dtFim attributes;
                        // other elements become text properties.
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
            }
            // userID is present when getConfig fell back to the user-0 configuration.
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
            try {
                // Without a user configuration the user-0 one is read again, here only for its
                // groups.
                configElem = getConfig(dwfFacade, configName, "T", BigDecimal.ZERO);

            } catch (Exception e) {
            }
        }

        // Custom groups apply when isJivaW() is false and the configuration lists some; otherwise
        // group 0 is always offered and group 1 only with the optional.
        boolean hasGroupConfig = (configElem != null && (configElem.getChild("grupoAnalises") != null && configElem.getChild("grupoAnalises").getContentSize() > 0));

        if (!ApplicationProfileManager.getInstance().isJivaW() && hasGroupConfig) {
            List<Element> gruposElem = configElem.getChild("grupoAnalises").getChildren("grupo");
            JsonArray grupos = new JsonArray();
            for (Element element : gruposElem) {
                JsonObject grupo = new JsonObject();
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
            grupo.addProperty("id", 0);
            grupo.addProperty("name", I18nServerSideBundle.getString("lblNativos", GerenteOnLineHelper.class));
            grupo.addProperty("enable", true);
            grupo.addProperty("order", 0);
            grupos.add(grupo);

            if (SASUtil.temOpcional("20456")) {
                grupo = new JsonObject();
                grupo.addProperty("id", 1);
                grupo.addProperty("name", I18nServerSideBundle.getString("lblAvancados", GerenteOnLineHelper.class));
                grupo.addProperty("enable", true);
                grupo.addProperty("order", 1);
                grupos.add(grupo);
            }
            requestBody.add("grupoAnalises", grupos);
        }

        //Verifica quais analíses serão mostradas para o usuário
        MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.comercial.analise.con.gerente.online", codUsu);
        WorkspaceHelper workspaceHelper = null;
        try {
            // The workspace helper is released even when building the menu fails.
            workspaceHelper = new WorkspaceHelper(jdbc);
            buildItensMenu(dwfFacade, jdbc, workspaceHelper, itens, mapAnalises, codUsu, mgeResourceAuthorization, modoAutomatico, configName);
        } finally {
            WorkspaceHelper.releaseResources(workspaceHelper);
        }
        requestBody.addProperty("isJivaBI", ApplicationProfileManager.getInstance().isJivaW());
        // The preferences flag reuses the screen-level authorization resolved before the menu was
        // built.
        requestBody.add("hasAcessPreferencias", new JsonPrimitive(mgeResourceAuthorization.hasAuthorization("pref")));

        // Example: empresas "1,3" is saved as a selection with items 1 and 3.
        if (!StringUtils.isEmpty(empresas)) {
            ArrayList<String> empresasList = new ArrayList<String>(Arrays.asList(empresas.split(",")));
            String stringConfig = buildStringConf(empresasList);
            saveCompaniesSelected(dwfFacade, codUsu, stringConfig);
        }
    }

    /**
     * Example: companies 1 and 3 give <config allSelecteds="false"><item value="1" /><item
     * value="3" /></config>.
     */
    private static String buildStringConf(ArrayList<String> companies) throws Exception {

        String stringConfig = "<config allSelecteds=\"false\">";

        for (String comp : companies) {
            // Escapes the value so it cannot break out of the XML attribute
            String safeComp = comp.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            stringConfig += String.format("<item value=\"%s\" />", safeComp);
        }
        stringConfig += "</config>";
        return stringConfig;
    }

    private static void saveCompaniesSelected(EntityFacade dwfFacade, BigDecimal codUsu, String stringConfig) throws Exception {
        String chave = "br.com.meldaria.comercial.analise.con.gerente.online.multilist.Empresa";
        ConfigUtils.salvarConfig(dwfFacade, codUsu, chave, stringConfig);
    }

    /**
     * Returns an empty array when consolidation is off. Otherwise lists consolidation
     * configurations not marked I: for user 0 all of them, for others those granted to the user's
     * group while the user has no row with CONSULTAR N, granted to the user personally, or marked
     * automatic S. An entry with data -1 and every grouping flag true is always appended last.
     */
    private static JsonArray buildAcessosConsolidacoes(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        JsonArray result = new JsonArray();

        if (!MGECoreParameter.getParameterAsBoolean("com.gol.usar.consolidacao.dados")) {
            return result;
        }

        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ");
        sql.appendSql("    CMV.CODCONFIG, ");
        sql.appendSql("    CMV.DESCRICAO, ");
        sql.appendSql("    CMV.DHULTEXEC, ");
        sql.appendSql("    CMV.AGRUPAPARC, ");
        sql.appendSql("    CMV.AGRUPAVENDEDOR, ");
        sql.appendSql("    CMV.AGRUPACENCUS, ");
        sql.appendSql("    CMV.AGRUPANATUREZA, ");
        sql.appendSql("    CMV.AGRUPAPROJETO, ");
        sql.appendSql("    CMV.AGRUPATOP, ");
        sql.appendSql("    CMV.AGRUPALOCAL ");
        sql.appendSql("FROM ");
        sql.appendSql("    TGFCMV CMV ");
        if (codUsu.intValue() != 0) {
            sql.appendSql("\t\tLEFT JOIN TGFUCM UCM ON(CMV.CODCONFIG = UCM.CODCONFIG) ");
        }
        sql.appendSql("WHERE ");
        sql.appendSql("    CMV.AUTOMATICO != 'I' ");

        if (codUsu.intValue() != 0) {
            sql.appendSql(" AND ( ( UCM.CODGRUPO = :CODGRUPO AND ");
            sql.appendSql("        UCM.CONSULTAR = 'S' AND ");
            sql.appendSql("        NOT EXISTS (SELECT 1 FROM TGFUCM TGFUCM2 ");
            sql.appendSql("                    WHERE TGFUCM2.CODUSU = :CODUSU AND TGFUCM2.CONSULTAR = 'N' )) OR ");
            sql.appendSql("      ( UCM.CODUSU = :CODUSU AND UCM.CONSULTAR = 'S' ) OR ");
            sql.appendSql("      ( CMV.AUTOMATICO = 'S' ) ");
            sql.appendSql("    ) ");
            DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
            sql.setNamedParameter("CODUSU", confVO.asBigDecimal("CODUSU"));
            sql.setNamedParameter("CODGRUPO", confVO.asBigDecimal("CODGRUPO"));
        }
        sql.appendSql("ORDER BY CMV.DESCRICAO ");

        ResultSet rset = sql.executeQuery();
        while (rset.next()) {
            JsonObject consolidacao = new JsonObject();
            consolidacao.add("data", new JsonPrimitive(rset.getInt("CODCONFIG")));
            consolidacao.add("value", new JsonPrimitive(rset.getString("DESCRICAO")));
            consolidacao.add("agrupaParc", new JsonPrimitive("S".equals(rset.getString("AGRUPAPARC"))));
            consolidacao.add("agrupaVendedor", new JsonPrimitive("S".equals(rset.getString("AGRUPAVENDEDOR"))));
            consolidacao.add("agrupaCencus", new JsonPrimitive("S".equals(rset.getString("AGRUPACENCUS"))));
            consolidacao.add("agrupaNatureza", new JsonPrimitive("S".equals(rset.getString("AGRUPANATUREZA"))));
            consolidacao.add("agrupaProjeto", new JsonPrimitive("S".equals(rset.getString("AGRUPAPROJETO"))));
            consolidacao.add("agrupaTop", new JsonPrimitive("S".equals(rset.getString("AGRUPATOP"))));
            consolidacao.add("agrupaLocal", new JsonPrimitive("S".equals(rset.getString("AGRUPALOCAL"))));
            // DHULTEXEC is formatted only when present.
            if (rset.getString("DHULTEXEC") != null) {
                consolidacao.add("dhultexec", new JsonPrimitive(dtFormat.format(rset.getTimestamp("DHULTEXEC"))));
            }
            result.add(consolidacao);
        }
        // Fixed last option with every grouping flag on.
        JsonObject consolidacao = new JsonObject();
        consolidacao.addProperty("data", BigDecimal.valueOf(-1));
        consolidacao.addProperty("value", I18nServerSideBundle.getString("lblDadosOnline", GerenteOnLineHelper.class));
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
     * Reads and parses the stored configuration for key, type and user. On a PersistenceException
     * or FinderException it retries with user 0 and marks the root with userID 0; other first-try
     * failures, or a retry failing with those two kinds, return null, while other retry exceptions
     * propagate.
     */
    private static Element getConfig(EntityFacade dwfFacade, String chave, String tipo, BigDecimal userID) throws Exception {
        Element configElem = null;

        try {
            DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{chave, tipo, userID});
            Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
            configElem = doc.detachRootElement();
        } catch (Exception e) {
            if (e instanceof PersistenceException || e instanceof FinderException) {
                userID = BigDecimal.ZERO;
                try {
                    DynamicVO confVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{chave, tipo, userID});
                    Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
                    configElem = doc.detachRootElement();
                    XMLUtils.addAttributeElement(configElem, "userID", userID);
                } catch (PersistenceException e1) {
                } catch (FinderException e1) {
                }
            }
        }
        return configElem;
    }

    /**
     * Lists every group except 0 under result with its group-level access flag for the dashboard,
     * or N when no row exists.
     */
    public void buildControleAcessoGrupo(BigDecimal nuDsb, JsonObject requestBody) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT GRU.CODGRUPO, GRU.NOMEGRUPO");
        // CONS comes from the dashboard's group-level row, the one with CODUSU 0.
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
     * Upserts the group-level access row (CODUSU 0): updates first and inserts when executeUpdate
     * reports false.
     */
    public void saveAcessoGrupo(int nuDsb, int codGrupo, String cons) throws Exception {
        NativeSql update = new NativeSql(jdbc);
        update.appendSql(" UPDATE TSIACD SET CONS = ? WHERE CODUSU = 0 AND CODGRUPO = ? AND NUDSB = ? ");
        update.addParameter(cons);
        update.addParameter(codGrupo);
        update.addParameter(nuDsb);
        if (!update.executeUpdate()) {
            NativeSql insert = new NativeSql(jdbc);
            insert.appendSql(" INSERT INTO TSIACD (CONS, CODGRUPO, NUDSB, CODUSU) VALUES (?, ?, ?, 0)");
            insert.addParameter(cons);
            insert.addParameter(codGrupo);
            insert.addParameter(nuDsb);
            insert.executeUpdate();
        }
    }

    /**
     * Getter and setter for the template-section switch read by adicionarFiltroRapidoGOL.
     */
    public boolean isRemoveSQLCommentsGOL() {
        return this.removeSQLCommentsGOL;
    }

    public void setRemoveSQLCommentsGOL(boolean removeSQLCommentsGOL) {
        this.removeSQLCommentsGOL = removeSQLCommentsGOL;
    }

    /**
     * Setters for provisions, the "T" window and the grouping code, all read by the receivables
     * and payables builders.
     */
    public void setConsiderarProvisoes(boolean value) {
        this.isConsiderarProvisoes = value;
    }

    public void setPerIni(Timestamp perIni) {
        this.perIni = perIni;
    }

    public void setPerFin(Timestamp perFin) {
        this.perFin = perFin;
    }

    public void setAgrupamento(String agrupamento) {
        this.agrupamento = agrupamento;
    }
}
