package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MargemContribuicaoHelper {

	public static final String FILTROUSOPROD = "";

	public static final String TOT_ITE_BRUTO = "(ITE.VLRTOT - ITE.VLRDESC - CASE " + "WHEN ITE.VLRREPRED > 0 THEN "
			+ "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END " + "+ ITE.VLRSUBST + ITE.VLRIPI)";

	/**
	 * This is the same as TOT_ITE_BRUTO, except that IPI is subtracted instead of added.
	 */
	public static final String TOT_ITE_LIQUIDO = "(ITE.VLRTOT - ITE.VLRDESC - CASE " + "WHEN ITE.VLRREPRED > 0 THEN "
			+ "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END " + "+ ITE.VLRSUBST - ITE.VLRIPI)";

	/**
	 * This is the gross item total scaled by VCA.INDITENS, so the VCA alias must be present in the
	 * query.
	 */
	public static final String TOT_ITE = "((ITE.VLRTOT - ITE.VLRDESC - CASE " + "WHEN ITE.VLRREPRED > 0 THEN "
			+ "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END " + "+ ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";

	/**
	 * The SEM_ST variants leave out VLRSUBST.
	 */
	public static final String TOT_ITE_BRUTO_SEM_ST = "(ITE.VLRTOT - ITE.VLRDESC - CASE " + "WHEN ITE.VLRREPRED > 0 THEN "
			+ "${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END " + "+ ITE.VLRIPI)";

	/**
	 * The _NORMAL variants subtract VLRREPRED directly, treating null as 0, instead of calling the
	 * special ICMS function.
	 */
	public static final String TOT_ITE_BRUTO_NORMAL = "(ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRSUBST + ITE.VLRIPI)";

	public static final String TOT_ITE_NORMAL = "((ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";

	public static final String TOT_ITE_BRUTO_SEM_ST_NORMAL = "(ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRIPI)";

	/**
	 * The sign is GOLMPSINAL for USOPROD 'M' and GOLSINAL otherwise, multiplied by GOLDEV and
	 * flipped for negative SEQUENCIA. For example, GOLSINAL 1, GOLDEV -1 and SEQUENCIA -2 give +1.
	 */
	public static final String SINAL = "* CASE WHEN ITE.USOPROD = 'M' THEN TGFTOP.GOLMPSINAL ELSE TGFTOP.GOLSINAL END * TGFTOP.GOLDEV "
			+ "* CASE WHEN ITE.SEQUENCIA < 0 THEN -1 ELSE 1 END";

	/**
	 * This is a multiplier: bonus operations become 0 and so drop out of any product they are used
	 * in.
	 */
	public static final String BONIF = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";

	/**
	 * Converts a percentage into a fraction, so 12.5 becomes 0.125. A missing rate becomes 0.
	 */
	public static final String CF = "(nullValue(CASE " + "WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO "+
			  "WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB "+ 
			  "ELSE CGM.PERCCFOUTROS END,0) / 100)";

	public static final String TEM_PIS_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
	public static final String TEM_CSL_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
	public static final String TEM_COFINS_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
	public static final String TEM_IRPJ_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 10 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";
	public static final String TEM_CPP_TGFDIN = " EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 11 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA)";

	/**
	 * The rate applies only when the operation flag is 'S' and the item has no TGFDIN row for that
	 * tax, so a stored value is never counted twice.
	 */
	public static final String PIS_ORACLE = "CASE WHEN NVL(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 6 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCPIS, 0) ELSE 0 END";

	public static final String CSL_ORACLE = "CASE WHEN NVL(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 9 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCSL, 0) ELSE 0 END";

	public static final String COFINS_ORACLE = "CASE WHEN NVL(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 7 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCOFINS, 0) ELSE 0 END";

	/**
	 * IRPJ and CPP are gated by TEMPIS, the same flag as PIS, because the operation type has no
	 * flag of its own for them here.
	 */
	public static final String IRPJ_ORACLE = "CASE WHEN NVL(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 10 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCIRPJ, 0) ELSE 0 END";

	public static final String CPP_ORACLE = "CASE WHEN NVL(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND NOT  EXISTS (SELECT(1) FROM TGFDIN DIN WHERE DIN.CODIMP = 11 AND DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA) THEN NVL(CGM.PERCCPP, 0) ELSE 0 END";

	/**
	 * ICMS rows (CODIMP 1) contribute their DIFAL and FCP parts instead of VALOR, while the other
	 * listed codes contribute VALOR. Null parts count as 0, and an item with no matching rows
	 * totals 0.
	 */
	public static final String TOTIMP_ORACLE = "(nullValue(" + "(SELECT SUM(CASE WHEN DIN.CODIMP = 1 THEN "
			+ "nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0) ELSE "
			+ "nullValue(DIN.VALOR,0) END) FROM TGFDIN DIN " + "WHERE DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA AND "
			+ "DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9, 10, 11)), 0)) ";

	/**
	 * TDIN must be joined into the query. The rate applies only when the operation flag is 'S' and
	 * the joined PIS value is null or not positive.
	 */
	public static final String PIS = "CASE WHEN nullValue(CGM.PERCPIS, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.PIS), 0) <= 0 THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
	public static final String CSL = "CASE WHEN nullValue(CGM.PERCCSL, 0) = 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' AND nullValue((TDIN.CSL), 0) <= 0 THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
	public static final String COFINS = "CASE WHEN nullValue(CGM.PERCCOFINS, 0) = 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' AND nullValue((TDIN.COFINS), 0) <= 0 THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
	public static final String IRPJ = "CASE WHEN nullValue(CGM.PERCIRPJ, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.IRPJ), 0) <= 0 THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END";
	public static final String CPP = "CASE WHEN nullValue(CGM.PERCCPP, 0) = 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' AND nullValue((TDIN.CPP), 0) <= 0 THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END";

	public static final String TOTIMP = "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)";

	/**
	 * These apply the rate from the operation flag alone, with no check for existing TGFDIN rows.
	 */
	public static final String MSPIS = "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END";
	public static final String MSCSL = "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END";
	public static final String MSCOFINS = "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END";
	public static final String MSIRPJ = "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END";
	public static final String MSCPP = "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END";

	/**
	 * Maps a cost type code from 0 to 7 to a TGFCUS column. Codes outside that range have no
	 * entry.
	 */
	private static final Map<Integer, String> tipoCusto;

	static {
		tipoCusto = new HashMap<Integer, String>();
		tipoCusto.put(0, "CUS.CUSREP");
		tipoCusto.put(1, "CUS.CUSGER");
		tipoCusto.put(2, "CUS.CUSVARIAVEL");
		tipoCusto.put(3, "CUS.CUSSEMICM");
		tipoCusto.put(4, "CUS.CUSMEDICM");
		tipoCusto.put(5, "CUS.ENTRADASEMICMS");
		tipoCusto.put(6, "CUS.ENTRADACOMICMS");
		tipoCusto.put(7, "CUS.CUSMED");
	}

	// variaveis de instancia em geral ...
	private JdbcWrapper jdbc;
	private String indItens;
	private String cusVarVend;
	private String cusVarParc;
	private String cusVarReg;
	private String cusVarTit;
	private String icmsCFO;
	private String icms;
	private String substRecuperar;
	private String custo;
	private String custoSubSelect;
	private String multaCusFix;
	private String valor;
	private String filtroData;
	private String geraLivTitFrete;

    private VendasGOLSPBean.TipoAnalise tipoAnalise;

	private boolean paramSemTGFDIN;
	private boolean paramCustoPorEmpresa;
	private boolean paramControleCusto;
	private boolean paramUsaLocalCusto;
	private boolean paramTemCusVarVend;
	private boolean paramTemCusVarReg;
	private boolean paramTemCusVarParc;
	private boolean paramTemCusVarTit;
	private boolean paramRegiaoPorVend;
	private boolean paramCalculaICMSCompra;
	private boolean paramICMSGastoVarVenda;
	private boolean paramExtraGastVar;
	private boolean paramRegimeEspecialApuracaoICMS;
	private boolean paramUsaComissaoMultipla;
	private boolean paramConsideraImpostoRetidoNota;
	private boolean paramAtivarCALGAVARCENPORGOL;

	private String paramCalCustoVariavelCentralPortal;
	private String strMontadaFuncaoGastoVariavel;
	private BigDecimal paramTemComissao;
	private BigDecimal paramComissao;
	private BigDecimal paramPercComissao;
	private int paramTipoCusto;
	private int paramCampoDtAtualizacaoCusto;
	private BigDecimal paramTipoCustoFixo;
	private BigDecimal paramPercCustoFixo;
	private BigDecimal paramDataMargem;
	private BigDecimal paramRateio;
	private BigDecimal paramPercFabricacaoPropria;
	private BigDecimal paramEmpFabricacaoPropria;
	private BigDecimal paramFatPersonalizado;
	// nota usada no calculo da comissao
	private DynamicVO notaParaCalculoComissaoVO;
	private FiltersGOL filtersGOL;

	private boolean agrupamentoDiario = false;
	private boolean buscarVendas = true;
	private boolean buscarCompras = false;

	private boolean isAnaliseGiroProduto;
	private String filtroDesempenhoProdutos;

	private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

	private final Map<String, String> tipoMovimento = new HashMap<String, String>();
	private final Map<String, String> fieldDesempProd = new HashMap<String, String>();

	private static String[] colunasTGFRATeTGFFIN = { "CODCENCUS", "CODNAT", "CODPARC", "CODPROJ", "CODUSU", "DTALTER", "NUFIN", "NUMCONTRATO", "ORIGEM" };

	public MargemContribuicaoHelper(JdbcWrapper jdbc) throws Exception {
		this(jdbc, null, null);
	}

	public MargemContribuicaoHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL) throws Exception {
		this(jdbc, filtersGOL, null);
	}

	public MargemContribuicaoHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
		this(jdbc, null, config);
	}

	/**
	 * Any of filtersGOL and config may be null when the shorter constructors are used.
	 * Initialization runs in a fixed order: label maps first, then parameters, then expressions.
	 */
	public MargemContribuicaoHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL, GerenteOnLineConfig config) throws Exception {
		this.jdbc = jdbc;
		this.filtersGOL = filtersGOL;

		inicializarHashMaps();
		inicializarParametros(config);
		inicializarExpressoes();
	}

	private void inicializarHashMaps() {
		// The size checks make a repeated call leave both maps unchanged. Labels come from the
		// GerenteOnLineHelper bundle, not from this class.
		if (this.tipoMovimento.size() == 0) {
			this.tipoMovimento.put("K", I18nServerSideBundle.getString("lblPedidoTransf", GerenteOnLineHelper.class));
			this.tipoMovimento.put("V", I18nServerSideBundle.getString("lblVenda", GerenteOnLineHelper.class));
			this.tipoMovimento.put("T", I18nServerSideBundle.getString("lblTransf", GerenteOnLineHelper.class));
			this.tipoMovimento.put("J", I18nServerSideBundle.getString("lblPedidoRequisicao", GerenteOnLineHelper.class));
			this.tipoMovimento.put("M", I18nServerSideBundle.getString("lblDevTransf", GerenteOnLineHelper.class));
			this.tipoMovimento.put("I", I18nServerSideBundle.getString("lblFinanceiro", GerenteOnLineHelper.class));
			this.tipoMovimento.put("D", I18nServerSideBundle.getString("lblDevVenda", GerenteOnLineHelper.class));
			this.tipoMovimento.put("E", I18nServerSideBundle.getString("lblDevCompra", GerenteOnLineHelper.class));
			this.tipoMovimento.put("O", I18nServerSideBundle.getString("lblPedidoCompra", GerenteOnLineHelper.class));
			this.tipoMovimento.put("C", I18nServerSideBundle.getString("lblCompra", GerenteOnLineHelper.class));
			this.tipoMovimento.put("G", I18nServerSideBundle.getString("lblPagamento", GerenteOnLineHelper.class));
			this.tipoMovimento.put("Q", I18nServerSideBundle.getString("lblRequisicao", GerenteOnLineHelper.class));
			this.tipoMovimento.put("F", I18nServerSideBundle.getString("lblProducao", GerenteOnLineHelper.class));
			this.tipoMovimento.put("R", I18nServerSideBundle.getString("lblRecebimento", GerenteOnLineHelper.class));
			this.tipoMovimento.put("P", I18nServerSideBundle.getString("lblPedidoVenda", GerenteOnLineHelper.class));
			this.tipoMovimento.put("B", I18nServerSideBundle.getString("lblMovBancario", GerenteOnLineHelper.class));
			this.tipoMovimento.put("L", I18nServerSideBundle.getString("lblDevRequisicao", GerenteOnLineHelper.class));
		}

		if (this.fieldDesempProd.size() == 0) {
			this.fieldDesempProd.put("TIPMOV", I18nServerSideBundle.getString("lblCodTipoMov", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("DESCTIPMOV", I18nServerSideBundle.getString("lblTipoMov", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRTOTAL", I18nServerSideBundle.getString("lblVlrTotal", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("QTDNOTAS", I18nServerSideBundle.getString("lblQtdNotas", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("PERCQTDNOTAS", I18nServerSideBundle.getString("lblPercQtdNotas", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRMEDIO", I18nServerSideBundle.getString("lblVlrMedio", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("QTDNEGMEDIA", I18nServerSideBundle.getString("lblQtdNegMedia", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("PESOBRUTO", I18nServerSideBundle.getString("lblPesoBruto", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("PESOLIQ", I18nServerSideBundle.getString("lblPesoLiq", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRMEDIOPESOBRUTO", I18nServerSideBundle.getString("lblVlrMedioPesoBruto", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRMEDIOPESOLIQ", I18nServerSideBundle.getString("lblVlrMedioPesoLiq", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("VLRMEDIOUNI", I18nServerSideBundle.getString("lblVlrMedioUn", GerenteOnLineHelper.class));
			this.fieldDesempProd.put("PERCTIPMOV", I18nServerSideBundle.getString("lblPercTotalTipoMov", GerenteOnLineHelper.class));
		}
	}

	public void setNotaParaCalculoComissao(DynamicVO notaParaCalculoComissaoVO) {
		this.notaParaCalculoComissaoVO = notaParaCalculoComissaoVO;
	}

	// remove do SQL todas as linhas que citam a tabela informada
	public static void eliminarTabela(NativeSql sql, String tableName) throws Exception {

		// The table name goes into the pattern unquoted and is matched as a whole word, ignoring
		// case, so "TGFCUS" also drops lines that mention "tgfcus" but not lines that mention
		// "TGFCUSX". Whole lines are removed, so the SQL must keep every reference to the table on
		// lines of its own.
		Pattern regex = Pattern.compile("\\b" + tableName + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

		// The text is copied into the reader before the buffer is reset; swapping these two steps
		// would leave nothing to read.
		BufferedReader buffReader = new BufferedReader(new StringReader(sql.getSqlBuf().toString()));

		sql.resetSqlBuf();

		String line;
		while ((line = buffReader.readLine()) != null) {

			Matcher regexMatcher = regex.matcher(line);

			if (!regexMatcher.find()) {
				// readLine strips line endings, so each kept line gets its newline back and the
				// rebuilt SQL always ends with one. An empty buffer stays empty.
				sql.appendSql(line).appendSql("\n");
			}
		}
	}

	public double getLucroNota(BigDecimal nuNota) throws Exception {

		NativeSql sql = new NativeSql(this.jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");

		// The commission join is enabled only when commission is on (a value above 0) and multiple
		// commission is in use.
		if ((this.paramTemComissao.intValue() > 0) && this.paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}

		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");

		this.arrumarQueryCusto(sql.getSqlBuf(), true);
		this.preparaQueMargemSQLServer(sql);

		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);

		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
		StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);

		StringUtils.replaceString("/* ${campos} */", this.buildLucro(), sql.getSqlBuf(), false);

		StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);

		// These conditions are appended to the end of the loaded text, which must therefore end
		// inside an open WHERE clause.
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");

		sql.appendSql(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
		sql.appendSql(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", AuthenticationInfo.getCurrent().getUserID());

		atualizarQuery(sql);

		sql.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = sql.executeQuery();

		// With no matching row the profit is 0.0. Only the first column is read, and a SQL NULL
		// there also yields 0 under JDBC getDouble.
		double lucro = 0.0;
		if (rs.next()) {
			lucro = rs.getDouble(1);
		}

		return lucro;
	}

}
