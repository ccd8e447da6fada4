/*
 * Builds the NativeSql statements behind a kardex report and keeps them ready for callers through
 * getters. The static factory reads a ControleCusto from core parameters and then runs
 * inicializaSql, which loads each statement's text from a resource next to this class and rewrites
 * it. The rewrites come from three sources: system parameters (balance by stock count, excluded
 * operation types), the KardexParameters (filters, ordering options, products without movement)
 * and the cost-control flags (by controle, by empresa, by local). When a flag is off, the matching
 * joins and filters are cut out by exact text replacement. All work happens at construction, and
 * every statement is set to reuse its JDBC statement.
 */
package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.StringUtils;

public class KardexSqlProvider {
	private NativeSql sqlKardex;
	private NativeSql sqlSaldoInicial;
	private NativeSql sqlCustoInicial;
	private NativeSql sqlCustos;
	private NativeSql sqlSaidas;
	private NativeSql sqlCustoIte;
	private NativeSql sqlEmpresaKardex;
	private NativeSql sqlContagem;
	/**
	 * Assigned by the factory before inicializaSql runs, because inicializaSql and
	 * preparaSqlProducao read its flags to decide which clauses survive.
	 */
	private ControleCusto controleCusto;
	/**
	 * Not only read: inicializaSql writes "CONTAGEM" into its saldoInicial when balances come from
	 * stock counts, and later checks that same value.
	 */
	private final KardexParameters params;

	private NativeSql sqlKardexProducao;
	private NativeSql sqlAliquotaIPI;

	/**
	 * Order matters here: controleCusto must be set before inicializaSql, which dereferences it
	 * while rewriting the SQL. Failures from loading a resource, reading a parameter or compiling
	 * a filter propagate out as Exception.
	 */
	public static KardexSqlProvider buildKardexSqlProvider(KardexParameters params, JdbcWrapper jdbc) throws Exception {		
		KardexSqlProvider provider = new KardexSqlProvider(params);
		provider.controleCusto = ControleCusto.buildControleCustoFromMGECoreParams();
		provider.inicializaSql(jdbc);
		return provider;
	}

	/**
	 * Private so that instances only come from the factory, which fills every statement before
	 * handing the provider out.
	 */
	private KardexSqlProvider(KardexParameters params) {
		this.params = params;
	}

	/**
	 * Builds all ten statements. The main kardex and production queries then get their filters,
	 * TOP exclusions and ORDER BY, and finally the clauses tied to disabled cost-control
	 * dimensions are stripped from every statement that has them.
	 */
	private void inicializaSql(JdbcWrapper jdbc) throws Exception {
		this.sqlCustoInicial = new NativeSql(jdbc);
		this.sqlCustoInicial.setReuseStatements(true);
		this.sqlCustoInicial.loadSql(getClass(), "queCustoInicial.sql");
		this.sqlCustos = new NativeSql(jdbc);
		this.sqlCustos.setReuseStatements(true);
		this.sqlCustos.loadSql(getClass(), "queCustos.sql");
		this.sqlSaidas = new NativeSql(jdbc);
		this.sqlSaidas.setReuseStatements(true);
		this.sqlSaidas.loadSql(getClass(), "queSaidas.sql");

		// This flag picks the ESE variant of the opening-balance query, switches params to
		// "CONTAGEM", and later lets the TOP exclusions reach the main kardex query.
		boolean buscarSaldoPelaContagem = MGECoreParameter.getParameterAsBoolean("com.saldo.estoque.pela.contagem");
		
		// A raw list pasted between parentheses of NOT IN. For example "5,7" becomes " AND
		// ESE.CODTIPOPER NOT IN  (5,7) ".
		String topsDesprezar = (String) MGECoreParameter.getParameter("mge.com.tops.desprezadas.calculo.custo");
		
		this.sqlSaldoInicial = new NativeSql(jdbc);
		this.sqlSaldoInicial.setReuseStatements(true);
		this.sqlSaldoInicial.loadSql(getClass(), buscarSaldoPelaContagem ? "queSaldoInicialESE.sql" : "queSaldoInicial.sql");
		if (buscarSaldoPelaContagem) {
			this.params.setSaldoInicial("CONTAGEM");
			if (!StringUtils.isEmpty(topsDesprezar)) {
				// The marker is only filled when the list is non-empty; otherwise it stays in the
				// SQL as a plain comment.
				StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO*/", " AND ESE.CODTIPOPER NOT IN  (".concat(topsDesprezar).concat(") "),
						this.sqlSaldoInicial.getSqlBuf(), true);
			}
		}
		

		// Fills the ${criteria_from} placeholder and appends the user filter's WHERE and
		// parameters. This is done while the buffer still ends with the filterable query.
		appendCriteriaComGiro(this.sqlSaldoInicial);

		this.sqlCustoIte = new NativeSql(jdbc);
		this.sqlCustoIte.setReuseStatements(true);
		this.sqlCustoIte.loadSql(getClass(), "queTGFCUSITE.sql");
		this.sqlEmpresaKardex = new NativeSql(jdbc);
		this.sqlEmpresaKardex.setReuseStatements(true);
		this.sqlEmpresaKardex.loadSql(getClass(), "queTGFEMP.sql");
		this.sqlContagem = new NativeSql(jdbc);
		this.sqlContagem.setReuseStatements(true);
		this.sqlContagem.loadSql(getClass(), "queTGFCTE.sql");
		this.sqlKardex = new NativeSql(jdbc);
		this.sqlKardex.setReuseStatements(true);
		this.sqlKardex.loadSql(getClass(), "queKardexComGiro.sql");

		// The with-movement filter goes on before the UNION ALL, so its trailing AND lands in the
		// first branch; the branch without movement then gets its own criteria and parameters.
		appendCriteriaComGiro(this.sqlKardex);

		if (this.params.incluiProdutosSemGiro()) {
			this.sqlKardex.appendSql("\n UNION ALL \n");
			// The without-movement text is loaded after the UNION ALL, so both row sets come back
			// as one result that shares the ORDER BY added below.
			this.sqlKardex.loadSql(getClass(), "queKardexSemGiro.sql");
			appendCriteriaSemGiroTo(this.sqlKardex);
		}

		this.sqlAliquotaIPI = new NativeSql(jdbc);
		this.sqlAliquotaIPI.setReuseStatements(true);
		this.sqlAliquotaIPI.loadSql(getClass(), "queTGFIPI.sql");

		this.sqlKardexProducao = new NativeSql(jdbc);
		this.sqlKardexProducao.setReuseStatements(true);
		this.sqlKardexProducao.loadSql(getClass(), "queKardexProducao.sql");

		// Runs before the cost-control strip-out further down, so those replacements also act on
		// the criteria and ORDER BY this adds.
		preparaSqlProducao(this.sqlKardexProducao);

		// quando param for true a busca do saldo sera via contagem
		if (buscarSaldoPelaContagem && !StringUtils.isEmpty(topsDesprezar)) {			
			StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO_ESE*/", " AND ESE.CODTIPOPER NOT IN  (".concat(topsDesprezar).concat(") "),
					this.sqlKardex.getSqlBuf(), true);
			// Both the ESE and CAB markers take the same list, so excluded TOPs leave the
			// count-based rows and the invoice rows alike.
			StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO_CAB*/", " AND CAB.CODTIPOPER NOT IN  (".concat(topsDesprezar).concat(") "),
					this.sqlKardex.getSqlBuf(), true);
		}

		// Remove o marcador do filtro de TOPs que nao foi substituido; com saldo inicial via estoque,
		// remove os trechos de saldo pela contagem.
		StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO_ESE*/", "", this.sqlKardex.getSqlBuf(), true);   	   	  
		// When the counting parameter is on, params was set to "CONTAGEM" above, so the ESE
		// balance blocks are kept; otherwise the stored value decides.
		if ("ESTOQUE".equals(params.getSaldoInicial())) {
			this.sqlKardex.removeSQLComment("SALDO_INICIAL_COM_GIRO_ESE");
			if (this.params.incluiProdutosSemGiro()) {
				this.sqlKardex.removeSQLComment("SALDO_INICIAL_SEM_GIRO_ESE");
			}
		}
		
		
		
		
		// With type-of-movement ordering, fiscal-book and receipt operations order by negotiation
		// date. Returns ('D') get 0 when a TGFCUSITE row exists for the item and -2 otherwise;
		// with the "ORDEM DESC" added below, the 0 rows sort first within a date.
		if (this.params.usaTipMovOrdenacao()) {
			StringUtils.replaceString("/*KARDEXTIPMOVORD_LIVRO_CUPOM*/", "WHEN TPO.ATUALLIVFIS = 'S' OR TPO.CUPOMFISCAL = 'S' THEN CAB.DTNEG",
					this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("/*KARDEXTIPMOVORD_DEVOLUCAO_DE_VENDA*/",
					"WHEN CAB.TIPMOV = 'D' THEN CASE WHEN EXISTS (SELECT 1 FROM TGFCUSITE I WHERE I.NUNOTA = TGFITE.NUNOTA AND I.SEQUENCIA = TGFITE.SEQUENCIA) THEN 0 ELSE -2 END",
					this.sqlKardex.getSqlBuf(), false);
		} else if (this.controleCusto.controlaCustoComHora()) {
			StringUtils.replaceString("/*WHEN CAB.HRENTSAI IS NOT NULL THEN CAB.HRENTSAI*/",
					"WHEN CAB.HRENTSAI IS NOT NULL THEN CAB.HRENTSAI", this.sqlKardex.getSqlBuf(), true);
		}

		// Worked case with controle and local on and both ordering options off: " ORDER BY
		// CODGRUPOPROD, CODPROD  , CONTROLE  , CODLOCALORIG  , DTENTSAI  , ATUALESTOQUE DESC,
		// HRENTSAI  , NUMNOTA".
		this.sqlKardex.appendSql(" ORDER BY CODGRUPOPROD, CODPROD ");
 
		if (this.controleCusto.usaControleCusto()) {
			this.sqlKardex.appendSql(" , CONTROLE ");
		}

		if (this.controleCusto.controlaCustoPorLocal()) {
			this.sqlKardex.appendSql(" , CODLOCALORIG ");
		}

		if (this.params.usaTipMovOrdenacao()) {
			this.sqlKardex.appendSql(" , DTENTSAI, ORDEM DESC, TIPMOV ");
		} else {
			this.sqlKardex.appendSql(" , DTENTSAI ");
		}

		// Decides whether the entry/exit hour sorts before or after the stock-effect column on the
		// same date.
		if (this.params.usarHorarioOrdenacao()) {
			this.sqlKardex.appendSql(" , HRENTSAI, ATUALESTOQUE DESC ");
		} else {
			this.sqlKardex.appendSql(" , ATUALESTOQUE DESC, HRENTSAI ");
		}

		this.sqlKardex.appendSql(" , NUMNOTA");

		// Não controla o custo por controle
		if (!this.controleCusto.usaControleCusto()) {
			// Each literal must match the resource text exactly, spaces included; a clause written
			// differently in the .sql file stays in place.
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (CONTROLE = TGFITE.CONTROLE)", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CusMedIni.CONTROLE = TGFITE.CONTROLE", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (:CONTROLE = ' ' OR TGFITE.CONTROLE = :CONTROLE)", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND SALITE.CONTROLE = TGFITE.CONTROLE", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", CUS.CONTROLE", "", this.sqlKardexProducao.getSqlBuf(), true);
			// The column is turned into a blank 11-character constant instead of being removed, so
			// the production select keeps its width and the numeric ORDER BY positions still point
			// at the same columns.
			StringUtils.replaceString(", TGFITE.CONTROLE AS CONTROLE", ", CAST(' ' AS VARCHAR(11)) AS CONTROLE ", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CONTROLE = TGFITE.CONTROLE", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CONTROLE = TGFITE.CONTROLE", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFITE.CONTROLE = :CONTROLE", "", this.sqlSaldoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CONTROLE = :CONTROLE", "", this.sqlSaldoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", "", this.sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", "", this.sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", "", this.sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", "", this.sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", "", this.sqlSaidas.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CONTROLE = TGFITE.CONTROLE", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CONTROLE = TGFITE.CONTROLE", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFEST.CONTROLE = EST.CONTROLE", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFESE.CONTROLE = EST.CONTROLE", "", this.sqlKardex.getSqlBuf(), true);
		}
		// Without per-company cost, CODEMP becomes the constant 0.0 in the production select, and
		// every company join or :CODEMP filter is cut from the statements that carry one.
		if (!this.controleCusto.controlaCustoPorEmpresa()) {
			StringUtils.replaceString(", TGFITE.CODEMP * 1.0 AS CODEMP", ", 0.0 AS CODEMP ",
					this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (SALITE.CODEMP = TGFITE.CODEMP)", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CODEMP = TGFITE.CODEMP", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CusMedIni.CODEMP = TGFITE.CODEMP", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", CUS.CODEMP", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CODEMP = TGFITE.CODEMP", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CODEMP = TGFITE.CODEMP", "", this.sqlKardexProducao.getSqlBuf(), true);

			StringUtils.replaceString("AND CN.CODEMP = :CODEMP", "", this.sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", "", this.sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODEMP = :CODEMP", "", this.sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", "", this.sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND ITE.CODEMP = :CODEMP", "", this.sqlSaidas.getSqlBuf(), true);

			StringUtils.replaceString("AND EST.CODEMP = TGFITE.CODEMP", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CODEMP = TGFITE.CODEMP", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFEST.CODEMP = EST.CODEMP", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFESE.CODEMP = EST.CODEMP", "", this.sqlKardex.getSqlBuf(), true);
		}
		// Same pattern for the stock location: CODLOCALORIG becomes 0.0 and the location filters
		// and joins are removed, including the ESE ones used by the count-based opening balance.
		if (!this.controleCusto.controlaCustoPorLocal()) {
			StringUtils.replaceString(", TGFITE.CODLOCALORIG * 1.0 AS CODLOCALORIG", ", 0.0 AS CODLOCALORIG ",
					this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (CODLOCAL = TGFITE.CODLOCALORIG)", "", this.sqlKardexProducao.getSqlBuf(),
					true);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", "", this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CusMedIni.CODLOCAL = TGFITE.CODLOCALORIG", "",
					this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND ( :CODLOCAL = 0 OR TGFITE.CODLOCALORIG = :CODLOCAL )", "",
					this.sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", CUS.CODLOCAL", "", this.sqlKardexProducao.getSqlBuf(), true);

			StringUtils.replaceString("AND EST.CODLOCAL = TGFITE.CODLOCALORIG", "", this.sqlKardexProducao.getSqlBuf(),
					true);
			StringUtils.replaceString("AND ESE.CODLOCALORIG = TGFITE.CODLOCALORIG", "",
					this.sqlKardexProducao.getSqlBuf(), true);

			StringUtils.replaceString("AND TGFITE.CODLOCALORIG = :CODLOCAL", "", this.sqlSaldoInicial.getSqlBuf(),
					true);
		  	StringUtils.replaceString("AND ESE.CODLOCALORIG = :CODLOCAL", "", this.sqlSaldoInicial.getSqlBuf(),
					true); 

			StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", "", this.sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", "", this.sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", "", this.sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", "", this.sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", "", this.sqlSaidas.getSqlBuf(), true);

			StringUtils.replaceString("AND EST.CODLOCAL = TGFITE.CODLOCALORIG", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CODLOCALORIG = TGFITE.CODLOCALORIG", "", this.sqlKardex.getSqlBuf(),
					true);

			StringUtils.replaceString("AND TGFEST.CODLOCAL = EST.CODLOCAL", "", this.sqlKardex.getSqlBuf(),
					true);
			
		  	StringUtils.replaceString("AND TGFESE.CODLOCALORIG = EST.CODLOCAL", "", this.sqlKardex.getSqlBuf(),
					true);
		}
		// Se nao controla custo por nenhum dos dois, remove o local da consulta
		if (!this.controleCusto.controlaCustoPorLocal() && !this.controleCusto.controlaCustoPorEmpresa()) {
			// With neither company nor location cost control, the TGFLOC join is dropped entirely
			// and DESCRLOCAL becomes an empty string, keeping the column in the result.
			StringUtils.replaceString(", LOC.DESCRLOCAL", ", '' AS DESCRLOCAL", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString(", TGFLOC LOC", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CODLOCAL = LOC.CODLOCAL", "", this.sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFITE.CODLOCALORIG = LOC.CODLOCAL", "", this.sqlKardex.getSqlBuf(), true);
		}

	}

	/**
	 * The aliases map the filter's entity names onto the table aliases used in the SQL, and the
	 * criteria is compiled from ItemNota. Its WHERE is appended at the end of the buffer, so this
	 * must run before any UNION or ORDER BY is added. With no filter, only the placeholder is
	 * cleared.
	 */
	private void appendCriteriaComGiro(NativeSql nativeSql) throws Exception {
		PersonalFilter filtroComGiro = this.params.getFiltroComGiro();
		if (filtroComGiro != null) {
			filtroComGiro.setAlias("ItemNota", "TGFITE");
			filtroComGiro.setAlias("CabecalhoNota", "CAB");
			filtroComGiro.setAlias("Produto", "PRO");
			filtroComGiro.setAlias("TipoOperacao", "TPO");
			filtroComGiro.setAlias("GrupoProduto", "GRU");
			EntityDAO.CompiledCriteria criteriaComGiro = filtroComGiro.compile("ItemNota");
			appendFrom(criteriaComGiro.getFrom(), nativeSql);
			appendWhere(criteriaComGiro.getWhere(), nativeSql);
			nativeSql.addParameter(criteriaComGiro.getParams());
		} else {
			appendFrom("", nativeSql);
		}
	}

	/**
	 * Null or empty adds nothing; "X = 1" becomes " AND (X = 1)", and the parentheses keep any OR
	 * inside the filter from escaping the outer AND.
	 */
	private void appendWhere(String where, NativeSql sql) {
		if (StringUtils.isNotEmpty(where)) {
			sql.getSqlBuf().append(" AND (").append(where).append(")");
		}
	}

	/**
	 * A null FROM fragment is turned into "" so the placeholder is always removed and never
	 * reaches the database.
	 */
	private void appendFrom(String from, NativeSql sql) throws Exception {
		from = StringUtils.getNullAsEmpty(from);
		StringUtils.replaceString("${criteria_from}", from, sql.getSqlBuf(), true);
	}

	/**
	 * Uses its own aliases (TGFPRO, EST) and compiles from Produto. The ten fixed parameters
	 * always go onto sqlKardex, whatever statement is passed. They are bound in order (product
	 * twice, group range, company twice, date range, company twice) and then come after the
	 * with-movement criteria parameters, so their sequence must follow the placeholders of the
	 * without-movement SQL.
	 */
	private void appendCriteriaSemGiroTo(NativeSql nativeSql) throws Exception {
		PersonalFilter filtroSemGiro = this.params.getFiltroSemGiro();
		EntityDAO.CompiledCriteria criteriaSemGiro = null;
		if (filtroSemGiro != null) {
			filtroSemGiro.setAlias("Produto", "TGFPRO");
			filtroSemGiro.setAlias("GrupoProduto", "GRU");
			filtroSemGiro.setAlias("Estoque", "EST");
			criteriaSemGiro = filtroSemGiro.compile("Produto");
			appendFrom(criteriaSemGiro.getFrom(), nativeSql);
			appendWhere(criteriaSemGiro.getWhere(), nativeSql);
		} else {
			appendFrom("", nativeSql);
		}

		this.sqlKardex.addParameter(this.params.getCodigoProduto());
		this.sqlKardex.addParameter(this.params.getCodigoProduto());
		this.sqlKardex.addParameter(this.params.getGrupoProdutoInicial());
		this.sqlKardex.addParameter(this.params.getGrupoProdutoFinal());
		this.sqlKardex.addParameter(this.params.getCodigoEmpresa());
		this.sqlKardex.addParameter(this.params.getCodigoEmpresa());
		this.sqlKardex.addParameter(this.params.getDataInicial());
		this.sqlKardex.addParameter(this.params.getDataFinal());
		this.sqlKardex.addParameter(this.params.getCodigoEmpresa());
		this.sqlKardex.addParameter(this.params.getCodigoEmpresa());
		if (criteriaSemGiro != null) {
			this.sqlKardex.addParameter(criteriaSemGiro.getParams());
		}
	}

	/**
	 * Completes the production query in a fixed order: criteria first, then the text replacements,
	 * then the ORDER BY. The criteria WHERE is appended at the buffer end, so the ORDER BY must
	 * come last.
	 */
	private void preparaSqlProducao(NativeSql sqlKardexProducao) throws Exception {
		appendCriteriaProducao(sqlKardexProducao);
		if (StringUtils.isNotEmpty(this.params.getUsuProdNotIn())) {
			// The value is pasted right after "AND TGFITE.", so it has to start with a column name
			// and carry its own condition.
			StringUtils.replaceString("/*TGFITE.USOPROD*/",
					" AND TGFITE.".concat(this.params.getUsuProdNotIn()), sqlKardexProducao.getSqlBuf(),
					true);
		}

		// When notes are shown, the fiscal-book filter gives way to a stock-movement test: the row
		// must either move own stock or third-party stock.
		if (this.params.isApresentaNotas()) {
			StringUtils.replaceString("AND TPO.ATUALLIVFIS <> 'N'",
					" AND (TGFITE.ATUALESTOQUE <> 0 OR TGFITE.ATUALESTTERC <> 'N') ",
					sqlKardexProducao.getSqlBuf(), true);
		}

		// The resource holds "NOT IN (0)" as a placeholder: an empty parameter removes it,
		// otherwise it becomes the configured list, e.g. "9,12" gives " AND CAB.CODTIPOPER NOT IN
		// (9,12) ".
		String topsExcluidas = (String) MGECoreParameter.getParameter("liv.lista.top.exc.registro.producao");
		if (StringUtils.isEmpty(topsExcluidas)) {
			StringUtils.replaceString("AND CAB.CODTIPOPER NOT IN (0)", "", sqlKardexProducao.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("AND CAB.CODTIPOPER NOT IN (0)",
					" AND CAB.CODTIPOPER NOT IN (".concat(topsExcluidas).concat(") "), sqlKardexProducao.getSqlBuf(),
					true);
		}

		// Uses select-list positions. With controle and local off, this yields " ORDER BY
		// PRO.CODGRUPOPROD, CODPROD , 1, 2 DESC, CAB.TIPMOV, NUMNOTA", so positions 4 and 5 only
		// join when those dimensions are controlled.
		sqlKardexProducao.appendSql(" ORDER BY PRO.CODGRUPOPROD, CODPROD ");
		if (this.controleCusto.usaControleCusto()) {
			sqlKardexProducao.appendSql(", 4");
		}
		if (this.controleCusto.controlaCustoPorLocal()) {
			sqlKardexProducao.appendSql(", 5");
		}
		sqlKardexProducao.appendSql(", 1");
		sqlKardexProducao.appendSql(", 2 DESC");
		sqlKardexProducao.appendSql(", CAB.TIPMOV");
		sqlKardexProducao.appendSql(", NUMNOTA");
	}

	/**
	 * Same alias set and ItemNota root as the with-movement filter, but it reads the production
	 * filter and binds its parameters onto the production statement.
	 */
	private void appendCriteriaProducao(NativeSql nativeSql) throws Exception {
		PersonalFilter filtroProducao = this.params.getFiltroProducao();
		if (filtroProducao != null) {
			filtroProducao.setAlias("ItemNota", "TGFITE");
			filtroProducao.setAlias("CabecalhoNota", "CAB");
			filtroProducao.setAlias("Produto", "PRO");
			filtroProducao.setAlias("TipoOperacao", "TPO");
			filtroProducao.setAlias("GrupoProduto", "GRU");
			EntityDAO.CompiledCriteria criteriaProducao = filtroProducao.compile("ItemNota");
			appendFrom(criteriaProducao.getFrom(), nativeSql);
			appendWhere(criteriaProducao.getWhere(), nativeSql);
			nativeSql.addParameter(criteriaProducao.getParams());
		} else {
			appendFrom("", nativeSql);
		}
	}

	/**
	 * Every getter returns the same instance built at construction, already holding its bound
	 * filter parameters; callers share its reused statement.
	 */
	public NativeSql getSqlKardex() {
		return this.sqlKardex;
	}

	public NativeSql getSqlSaldoInicial() {
		return this.sqlSaldoInicial;
	}

	public NativeSql getSqlCustoInicial() {
		return this.sqlCustoInicial;
	}

	public NativeSql getSqlCustos() {
		return this.sqlCustos;
	}

	public NativeSql getSqlSaidas() {
		return this.sqlSaidas;
	}

	public NativeSql getSqlCustoIte() {
		return this.sqlCustoIte;
	}

	public NativeSql getSqlEmpresaKardex() {
		return this.sqlEmpresaKardex;
	}

	public NativeSql getSqlContagem() {
		return this.sqlContagem;
	}

	public NativeSql getSqlKardexProducao() {
		return this.sqlKardexProducao;
	}

	/**
	 * The IPI rate query is loaded as-is: no cost-control or filter rewrite touches it.
	 */
	public NativeSql getSqlAliquotaIpi() {
		return this.sqlAliquotaIPI;
	}

}
