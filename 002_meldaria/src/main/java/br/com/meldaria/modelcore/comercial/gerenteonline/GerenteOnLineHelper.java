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

/**
 * Builds and runs the sales, purchase and note queries for the dashboards. Each query call first
 * sets the period and join flags in fields, and the SQL builders then read them.
 */
public class GerenteOnLineHelper {

    public enum TipoData {
        NEGOCIACAO,
        MOVIMENTO,
        FATURAMENTO,
        VALIDADE,
        ENTRADA_SAIDA
    }

    /**
     * Non-static inner class, so it can only be created through a helper instance. Totals are
     * doubles already rounded to two decimals.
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
         * The five-argument constructor leaves isPersonalised false.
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
    public static final String TABLES_PLACEHOLDER = "/* ${tabelas} */";
    public static final boolean RETORNAR_NOTAS = true;
    public static final boolean NAO_RETORNAR_NOTAS = false;
    public static final boolean FINANCEIRO = true;
    public static final boolean CONTABIL = false;
    /**
     * Maps each date type to the header column that the period filter is applied to.
     */
    public static Map<TipoData, String> TIPO_DATA_QUERY;
    /**
     * Sign convention: purchase and revenue are +1, sale and expense are -1. Callers compare these
     * through intValue().
     */
    public static BigDecimal COMPRA = BigDecimal.ONE;
    public static BigDecimal VENDA = BigDecimal.ONE.negate();
    public static BigDecimal RECEITA = BigDecimal.ONE;
    public static BigDecimal DESPESA = BigDecimal.ONE.negate();
    private JdbcWrapper jdbc;
    private GerenteOnLineConfig config;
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
    private Timestamp dtInicioDia;
    private Timestamp dtFimDia;
    private Timestamp dtInicioMes;
    private Timestamp perIni;
    private Timestamp perFin;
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
    private String agrupamento;
    private boolean removeSQLCommentsGOL;
    private boolean fazJoinComTGFITE;
    private boolean isConsiderarProvisoes;
    private static Map<String, ItemMenuGOL> resourceIdToItemMenuGOL;
    /**
     * These entries are the siglas of menu items (see initializeResourceIdToItemMenuGOL), not
     * resource ids, so they must match those siglas exactly.
     */
    private static final Set<String> telasJivaWLiberadasSemBI = new HashSet<>();

    static {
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

    public GerenteOnLineHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
        this.jdbc = jdbc;
        this.config = config;
        // Parameters are loaded only here. setConfig swaps the config but does not reload them.
        inicializarParametros();
    }

    public void setConfig(GerenteOnLineConfig config) {
        this.config = config;
    }

    /**
     * Replaces the whole map on every call. Labels are resolved through I18nServerSideBundle when
     * this runs, not when they are shown.
     */
    private static void initializeResourceIdToItemMenuGOL() {
        resourceIdToItemMenuGOL = new HashMap<>();
        // Each key must equal the item's resourceId argument. The onclick template keeps
        // ${mge.session.id} and ${resourceID} for later substitution. Items with an empty onclick
        // get no dashboard link. Id "5" is not assigned.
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

    public Resultado getVendasPeriodo(Timestamp dtIni, Timestamp dtFim) throws Exception {
        // The start is cut to midnight and the end extended to the end of its day, so both bounds
        // cover whole days. These fields must be set before montaSqlVendas runs.
        dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
        dtFimDia = getDayEnd(dtFim);
        removeSQLCommentsGOL = true;
        // The item table must be joined because the total expression may be switched to
        // TGFITE.VLRTOT below.
        fazJoinComTGFITE = true;
        NativeSql sqlVendas = montaSqlVendas();
        Resultado vendas = new Resultado();
        if (usaValorTotalPorItem()) {
            // The search text must match what montaSqlVendas wrote, and it depends on the same
            // somaOutros flag.
            String stringToReplace = config.isSomaOutros() ? "TGFCAB.VLRNOTA + TGFCAB.VLROUTROS" : "TGFCAB.VLRNOTA";
            StringUtils.replaceString(stringToReplace, "TGFITE.VLRTOT", sqlVendas.getSqlBuf(), true);
        }
        ResultSet rsetVendasDia = sqlVendas.executeQuery();
        while (rsetVendasDia.next()) {
            String subTipoVenda = rsetVendasDia.getString(1);
            // A null total counts as 0. For example, 10.456 becomes 10.46 before it is added to
            // the subtype bucket.
            double total = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetVendasDia.getBigDecimal(2)), 2).doubleValue();
            atualizaValorSubTipoResultado(vendas, subTipoVenda, total);
        }
        return vendas;
    }

    public Collection<Object[]> getNotasComprasOuVendasPeriodo(BigDecimal compraVenda, Timestamp dtIni, Timestamp dtFim, BigDecimal subTipo) throws Exception {
        dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
        dtFimDia = getDayEnd(dtFim);
        removeSQLCommentsGOL = true;
        fazJoinComTGFITE = false;
        NativeSql sql = null;
        // Only -1 (VENDA) selects the sales query. Any other value, including COMPRA, runs the
        // purchase query.
        if (compraVenda.intValue() == VENDA.intValue()) {
            sql = montaSqlNotasVendas();
        } else {
            sql = montaSqlNotasCompras();
        }
        inserirComentarios(sql.getSqlBuf());
        if((compraVenda.intValue() == VENDA.intValue()) && config.isTipoTituloVendas()){
            // Turns the aggregate into one row per note. DISTINCT stops a note from repeating once
            // for each of its titles.
            StringUtils.replaceString("SUM(TGFFIN.VLRDESDOB) AS TOTAL", "DISTINCT TGFCAB.NUNOTA, TGFCAB.NUMNOTA, TGFCAB.DTNEG, TGFCAB.VLRNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER ", sql.getSqlBuf(), true);
        }else{
            // Without titles, VLRNOTA is aliased when VLROUTROS is added, so the column is still
            // read as "VLRNOTA" below.
            String stringToReplace = config.isSomaOutros() ? "SUM(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) AS TOTAL" : "SUM(TGFCAB.VLRNOTA) AS TOTAL";
            String vlrNota = config.isSomaOutros() ? ", TGFCAB.VLRNOTA + TGFCAB.VLROUTROS VLRNOTA" : ", TGFCAB.VLRNOTA";
            StringUtils.replaceString(stringToReplace, " TGFCAB.NUNOTA, TGFCAB.NUMNOTA, TGFCAB.DTNEG, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFCAB.CODEMP, TSIEMP.NOMEFANTASIA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.CODTIPOPER, TGFTOP.DESCROPER " + vlrNota, sql.getSqlBuf(), true);
        }
        // The tables added here are joined by the two conditions appended right after. The
        // placeholder and the conditions must change together.
        StringUtils.replaceString(TABLES_PLACEHOLDER, " ,TGFVEN, TSIEMP ", sql.getSqlBuf(), true);
        sql.removeSQLComment("FROM_TGFPAR");
        sql.appendSql(" AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
        sql.appendSql(" AND TGFCAB.CODEMP = TSIEMP.CODEMP ");
        sql.removeSQLComment("WHERE_TGFPAR");
        // Uses the same condition as the select replacement above, so the subtype filter matches
        // the table the rows come from.
        if((config.isTipoTituloVendas()) && (compraVenda.intValue() == VENDA.intValue())){
            sql.appendSql(" AND TGFTIT.SUBTIPOVENDA = :SUBTIPO");
        }else{
            sql.appendSql(" AND TGFTPV.SUBTIPOVENDA = :SUBTIPO");
        }
        sql.setNamedParameter("SUBTIPO", subTipo);
        ResultSet rs = sql.executeQuery();
        Collection<Object[]> result = new ArrayList<Object[]>();
        // Read once per call. Only the value 0 shows NOMEPARC. Null or any other value shows
        // RAZAOSOCIAL.
        BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
        String parceiroNormalized = null;
        while (rs.next()) {
            if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
                // Angle brackets are swapped for single angle quotes so that a partner name cannot
                // be read as markup. A null name becomes an empty string.
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))
                        .replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            } else {
                parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))
                        .replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
            }

            // Callers read this array by position, so the order of these 13 values must not
            // change. VLRRETIDO is not in the replaced column lists, so the query built above must
            // still supply it.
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

    public Resultado getVendas(Timestamp dtRef) throws Exception {
        // Calls the two-argument overload with null as its second argument.
        return getVendas(dtRef, null);
    }
}
