/*
 * Prepares all the native SQL statements a Kardex run needs, by loading each one from a SQL
 * template next to this class and then editing its text according to KardexParameters, system
 * parameters read through MGECoreParameter, and the cost-control switches in ControleCusto.
 * buildKardexSqlProvider is the entry point: it sets controleCusto and then calls inicializaSql,
 * which fills the statement fields that the getters hand out. All editing is text substitution on
 * each statement's buffer. Marker comments and ${...} placeholders are replaced or removed,
 * PersonalFilter criteria are compiled into FROM and WHERE fragments, and bind values are
 * registered as named or positional parameters. The main statement puts a ComGiro branch, and
 * optionally a SemGiro branch, inside an outer SELECT so that one ORDER BY sorts the combined
 * rows.
 */
package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Instances are created only through buildKardexSqlProvider, because the constructor is private.
 * Each statement is set to reuse its prepared statements, so one provider is meant to serve many
 * executions.
 */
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
	 * Cost-control switches (by controle, by company, by local, with hour) that decide which join
	 * predicates, columns and sort keys are kept; inicializaSql reads it throughout, so it must be
	 * set first.
	 */
	private ControleCusto controleCusto;
	private NativeSql sqlNotasKardex;
	/**
	 * Assigned only when mge.kardex.utiliza.tabela.auxiliar is true; otherwise it stays null.
	 */
	private NativeSql sqlInsertNotasKardex;
	private NativeSql sqlCreateNotasKardex;
	private CompiledCriteria compiledCriteria;
	private String expressionFilter;
	private final KardexParameters params;
	private NativeSql sqlKardexProducao;
	private NativeSql sqlAliquotaIPI;
	/**
	 * Comma-separated operation type codes read once in the constructor; when non-empty, an OR
	 * clause built from them is added to the main Kardex statement.
	 */
	private String paramTopsNaoFiscaisAlimentamKardex;

	/**
	 * The order matters: controleCusto must be assigned before inicializaSql, because the SQL
	 * building branches on it. Any exception from parameter lookup or template loading propagates,
	 * and no provider is returned.
	 */
	public static KardexSqlProvider buildKardexSqlProvider(KardexParameters params, JdbcWrapper jdbc) throws Exception {
		KardexSqlProvider provider = new KardexSqlProvider(params);
		provider.controleCusto = ControleCusto.buildControleCustoFromMGECoreParams();
		provider.inicializaSql(jdbc);
		return provider;
	}

	/**
	 * Only stores the parameters and reads one system parameter; no statement exists until
	 * inicializaSql runs.
	 */
	private KardexSqlProvider(KardexParameters params) throws Exception {
		this.params = params;
		paramTopsNaoFiscaisAlimentamKardex = MGECoreParameter.getParameterAsString("tops.nao.fiscais.alimentam.kardex");
	}

	/**
	 * Templates are loaded first and filled per parameter; the controle, company and local
	 * stripping passes run last. Those passes therefore also act on fragments inserted earlier,
	 * such as the notes query copied into sqlSaldoInicial.
	 */
	private void inicializaSql(JdbcWrapper jdbc) throws Exception {
		sqlCustoInicial = new NativeSql(jdbc);
		sqlCustoInicial.setReuseStatements(true);
		sqlCustoInicial.loadSql(getClass(), "queCustoInicial.sql");

		sqlCustos = new NativeSql(jdbc);
		sqlCustos.setReuseStatements(true);
		sqlCustos.loadSql(getClass(), "queCustos.sql");

		sqlSaidas = new NativeSql(jdbc);
		sqlSaidas.setReuseStatements(true);
		sqlSaidas.loadSql(getClass(), "queSaidas.sql");

		// Applied only when unconfirmed notes are excluded; the same rule is applied again to
		// sqlKardex after its text is complete.
		if (!params.incluirNotaNaoConfirmada()) {
			sqlSaidas.removeSQLComment("NOTAS_CONFIRMADAS");
		}

		sqlSaldoInicial = new NativeSql(jdbc);
		sqlSaldoInicial.setReuseStatements(true);
		sqlSaldoInicial.loadSql(getClass(), "queSaldoInicial.sql");

		// Runs before the auxiliary-table branch. The TipoOperacao alias is set only if this
		// statement's text already contains "TGFTOP TPO".
		appendCriteriaComGiro(sqlSaldoInicial);

		sqlNotasKardex = new NativeSql(jdbc);
		sqlNotasKardex.setReuseStatements(true);
		sqlNotasKardex.loadSql(getClass(), "queNotasKardex.sql");

		sqlCreateNotasKardex = new NativeSql(jdbc);
		sqlCreateNotasKardex.setReuseStatements(true);
		sqlCreateNotasKardex.loadSql(getClass(), "queCreateNotasKardex.sql");

		// With the auxiliary table, the notes query selects only CAB.NUNOTA and is embedded into
		// an insert statement. Without it, the full CAB.* query is inlined into the
		// opening-balance statement at SEM_TAB_AUXILIAR. Either way, the text is copied as it
		// stands at this point.
		if (MGECoreParameter.getParameterAsBoolean("mge.kardex.utiliza.tabela.auxiliar")) {
			sqlNotasKardex.replaceSQLComment("CAMPOS1", "CAB.NUNOTA");
			sqlNotasKardex.replaceSQLComment("CAMPOS2", "CAB.NUNOTA");
			sqlInsertNotasKardex = new NativeSql(jdbc);
			sqlInsertNotasKardex.setReuseStatements(true);
			sqlInsertNotasKardex.loadSql(getClass(), "queInsertNotasKardex.sql");
			// On SQL Server the target is #NOTAS_KARDEX, where the # prefix denotes a local
			// temporary table; on other databases the plain name is used.
			sqlInsertNotasKardex.replaceSQLComment("NOME_TABLE", jdbc.isSQLServer() ? "#NOTAS_KARDEX" : "NOTAS_KARDEX");
			sqlInsertNotasKardex.replaceSQLComment("QUE_NOTAS_KARDEX", sqlNotasKardex.getSqlBuf().toString());

			// Picks the marker matching the database: COM_TAB_AUXILIAR_SQL on SQL Server,
			// COM_TAB_AUXILIAR_ORCL otherwise.
			sqlSaldoInicial.removeSQLComment(jdbc.isSQLServer() ? "COM_TAB_AUXILIAR_SQL" : "COM_TAB_AUXILIAR_ORCL");
		} else {
			sqlNotasKardex.replaceSQLComment("CAMPOS1", "CAB.*");
			sqlNotasKardex.replaceSQLComment("CAMPOS2", "CAB.*");
			sqlSaldoInicial.replaceSQLComment("SEM_TAB_AUXILIAR", sqlNotasKardex.getSqlBuf().toString());
		}

		sqlCustoIte = new NativeSql(jdbc);
		sqlCustoIte.setReuseStatements(true);
		sqlCustoIte.loadSql(getClass(), "queTGFCUSITE.sql");

		sqlEmpresaKardex = new NativeSql(jdbc);
		sqlEmpresaKardex.setReuseStatements(true);
		sqlEmpresaKardex.loadSql(getClass(), "queTGFEMP.sql");

		sqlContagem = new NativeSql(jdbc);
		sqlContagem.setReuseStatements(true);
		sqlContagem.loadSql(getClass(), "queTGFCTE.sql");

		// Opens the outer SELECT that is closed with " ) X " further down. This lets the final
		// ORDER BY use column names of the union, and lets the reprocess sort key refer to the
		// alias X.
		sqlKardex = new NativeSql(jdbc);
		sqlKardex.setReuseStatements(true);
		sqlKardex.appendSql("SELECT * FROM ( ");
		sqlKardex.loadSql(getClass(), "queKardexComGiro.sql");

		// getValueOrZero turns null into zero, so the product filter is added only for a positive
		// code. For example, null or 0 leaves the placeholder, while code 42 adds the condition
		// bound through :CODPROD.
		if (BigDecimalUtil.getValueOrZero(params.getCodigoProduto()).compareTo(BigDecimal.ZERO) > 0) {
			StringUtils.replaceString("/* ${FILTRO_PRODUTO} */", "AND (TGFITE.CODPROD = :CODPROD)", sqlKardex.getSqlBuf(), false);			
		}

		if (StringUtils.isNotEmpty(params.getTipoControleProduto())) {
			StringUtils.replaceString("/* ${FILTRO_PRODUTO_CONTROLE} */", "AND (TGFITE.CONTROLE = :TIPOCONTROLE)", sqlKardex.getSqlBuf(), false);			
		}

		if (BigDecimalUtil.getValueOrZero(params.getCodigoEmpresa()).compareTo(BigDecimal.ZERO) > 0) {
			StringUtils.replaceString("/* ${FILTRO_EMPRESA} */", "AND (TGFITE.CODEMP = :CODEMP)", sqlKardex.getSqlBuf(), false);
		}

		// The parameter text is inserted verbatim into the NOT IN list. For example, "5,7" yields
		// " AND TPO.CODTIPOPER NOT IN  (5,7) ". The same value is reused for the opening-balance
		// filters below.
		String topsSemCusto = MGECoreParameter.getParameterAsString("mge.com.tops.desprezadas.calculo.custo");
		if (StringUtils.isNotEmpty(topsSemCusto)) {
			StringUtils.replaceString("/*FILTRO_TOPS_SEM_CUSTO*/",
					" AND TPO.CODTIPOPER NOT IN "
					.concat(" (").concat(topsSemCusto).concat(") "),
					sqlKardex.getSqlBuf(), true);
		}

		// Applied before the SemGiro branch is appended, so only the ComGiro template's
		// ${criteria_from} is present, and the WHERE fragment lands at the current end of the
		// buffer, inside the ComGiro branch.
		appendCriteriaComGiro(sqlKardex);

		// The SemGiro branch follows UNION ALL. Its criteria and positional parameters are added
		// immediately after loading, so its WHERE fragment closes that branch before the outer
		// SELECT is closed.
		if (params.incluiProdutosSemGiro()) {
			sqlKardex.appendSql("\n UNION ALL \n");
			sqlKardex.loadSql(getClass(), "queKardexSemGiro.sql");
			appendCriteriaSemGiroTo(sqlKardex);
			if (MGECoreParameter.getParameterAsBoolean("com.kardex.detalha.sem.giro.por.controle")) {
				sqlKardex.removeSQLComment("DETALHA_POR_CONTROLE");
			}		
		}
		// Widens the operation-type condition with an OR over an IN clause built from the
		// parameter list; this is skipped when the parameter is empty.
		if (StringUtils.isNotEmpty(paramTopsNaoFiscaisAlimentamKardex)){
			StringUtils.replaceString("/*TOPNFISALKARDEX*/",
					" OR ".concat(SQLUtils.buildINClauseByValues("TPO.CODTIPOPER", paramTopsNaoFiscaisAlimentamKardex)),
					sqlKardex.getSqlBuf(), true);
		}

		sqlAliquotaIPI = new NativeSql(jdbc);
		sqlAliquotaIPI.setReuseStatements(true);
		sqlAliquotaIPI.loadSql(getClass(), "queTGFIPI.sql");

		sqlKardexProducao = new NativeSql(jdbc);
		sqlKardexProducao.setReuseStatements(true);
		sqlKardexProducao.loadSql(getClass(), "queKardexProducao.sql");

		// Criteria placeholders are filled before the PROD_SEM_GIRO section is handled and before
		// the ORDER BY is appended to the production statement.
		preparaSqlProducao(sqlKardexProducao);

		// When products without movement are loaded, only the PROD_SEM_GIRO marker comment is
		// removed. Otherwise the whole PROD_SEM_GIRO block is removed.
		if (params.carregaProdutosSemGiro()) {
			sqlKardexProducao.removeSQLComment("PROD_SEM_GIRO");
		} else {
			sqlKardexProducao.removeSQLBlock("PROD_SEM_GIRO");
		}

		incluirOrdenacaoKardexProducao();

		// Both conditions are required. Then each opening-balance subquery excludes the no-cost
		// operation types under its own alias: ESE in the ComGiro branch and TGFESE in the SemGiro
		// branch. SemGiro markers are touched only when that branch was appended.
		if (StringUtils.isNotEmpty(topsSemCusto)
				&& MGECoreParameter.getParameterAsBoolean("cons.top.desp.saldoinicial.kardex")) {
			StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO_ESE*/", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("/*DESPTOPCUSTO_ESE_COM_GIRO*/",
					" AND ESE.CODTIPOPER NOT IN "
					.concat(" (").concat(topsSemCusto).concat(") "),
					sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("/*DESPTOPCUSTO_ESE_SEM_GIRO*/",
					" AND TGFESE.CODTIPOPER NOT IN "
					.concat(" (").concat(topsSemCusto).concat(") "),
					sqlKardex.getSqlBuf(), true);
			sqlKardex.removeSQLComment("SALDOINICIALCOMGIROESESEMEST");
			if (params.incluiProdutosSemGiro()) {
				sqlKardex.removeSQLComment("SALDOINICIALSEMGIROESESEMEST");
			}
		} else {
			// In the default case, every placeholder is cleared, so no marker text is left in the
			// final SQL.
			StringUtils.replaceString("/*FILTRO_TOPS_NAOMOVIMENTO_ESE*/", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("/*DESPTOPCUSTO_ESE_COM_GIRO*/", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("/*DESPTOPCUSTO_ESE_SEM_GIRO*/", "", sqlKardex.getSqlBuf(), true);
			sqlKardex.removeSQLComment("SALDO_INICIAL_COM_GIRO_ESE");
			if (params.incluiProdutosSemGiro()) {
				sqlKardex.removeSQLComment("SALDO_INICIAL_SEM_GIRO_ESE");
			}
		}

		// The inserted CASE branches feed the ORDEM column sorted DESC below. A returned sale
		// (TIPMOV 'D') gets 0 if a TGFCUSITE row exists for the same note and sequence, and -2
		// otherwise, which places it after rows with a higher ORDEM.
		if (params.usaTipMovOrdenacao()) {
			StringUtils.replaceString("/*KARDEXTIPMOVORD_LIVRO_CUPOM*/",
					"WHEN TPO.ATUALLIVFIS = 'S' OR TPO.CUPOMFISCAL = 'S' THEN CAB.DTNEG", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("/*KARDEXTIPMOVORD_DEVOLUCAO_DE_VENDA*/",
					"WHEN CAB.TIPMOV = 'D' THEN CASE WHEN EXISTS (SELECT 1 FROM TGFCUSITE I "
					+ "WHERE I.NUNOTA = TGFITE.NUNOTA AND I.SEQUENCIA = TGFITE.SEQUENCIA) THEN 0 ELSE -2 END",
					sqlKardex.getSqlBuf(), false);
		} else {
			// The hour branch is uncommented only when cost is controlled with hour and
			// usaTipMovOrdenacao is false.
			if (controleCusto.controlaCustoComHora()) {
				StringUtils.replaceString("/*WHEN CAB.HRENTSAI IS NOT NULL THEN CAB.HRENTSAI*/",
						"WHEN CAB.HRENTSAI IS NOT NULL THEN CAB.HRENTSAI",
						sqlKardex.getSqlBuf(), true);
			}
		}
		
		sqlKardex.appendSql(" ) X ");
		// Sort keys are added in a fixed order: group and product, then CONTROLE and CODLOCALORIG
		// when cost is tracked that way, then date, ORDEM and TIPMOV, the stock direction, and
		// NUMNOTA. Reordering these appends changes the row sequence of the Kardex.
		sqlKardex.appendSql(" ORDER BY CODGRUPOPROD, CODPROD ");

		if (controleCusto.usaControleCusto()) {
			sqlKardex.appendSql(" , CONTROLE ");
		}

		if (controleCusto.controlaCustoPorLocal()) {
			sqlKardex.appendSql(" , CODLOCALORIG ");
		}

		// Rows with ATUALESTOQUE = 1 sort by DTENTSAI; all other rows sort by HRENTSAI.
		if (params.usarHorarioOrdenacao()) {
			sqlKardex.appendSql(" , CASE WHEN ATUALESTOQUE = 1 THEN DTENTSAI ELSE HRENTSAI END ");
		} else {
			sqlKardex.appendSql(" , DTENTSAI ");
		}

		if (params.usaTipMovOrdenacao()) {
			sqlKardex.appendSql(" , ORDEM DESC, TIPMOV ");
		}

		// For a TIPMOV 'F' note that also has an item of the same product moving in the opposite
		// direction, the sign used for sorting is flipped. For example, an entry (1) sorts as -1
		// and an exit (-1) sorts as 1, so with DESC the exit comes first.
		if (MGECoreParameter.getParameterAsBoolean("mge.kardex.ordena.reprocesso.antes.entrada")) {
			sqlKardex.appendSql(" , CASE WHEN TIPMOV = 'F' AND EXISTS (SELECT 1 FROM TGFITE ITE1 WHERE ITE1.NUNOTA = X.NUNOTA AND ITE1.CODPROD = X.CODPROD AND ITE1.ATUALESTOQUE = (X.ATUALESTOQUE * -1)) THEN (ATUALESTOQUE * -1) ELSE ATUALESTOQUE END DESC, NUMNOTA");
		} else {
			sqlKardex.appendSql(" , ATUALESTOQUE DESC , NUMNOTA");
		}

		if (!params.incluirNotaNaoConfirmada()) {
			sqlKardex.removeSQLComment("NOTAS_CONFIRMADAS");
		}

		// Without cost by controle, every controle join and filter is deleted from the five
		// statements. The production query keeps a CONTROLE column as a blank VARCHAR(11), so its
		// select list keeps the same shape.
		if (!controleCusto.usaControleCusto()) {
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (CONTROLE = TGFITE.CONTROLE)", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CusMedIni.CONTROLE = TGFITE.CONTROLE", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (:CONTROLE = ' ' OR TGFITE.CONTROLE = :CONTROLE)", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (:CONTROLE = ' ' OR EST.CONTROLE = :CONTROLE)", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND SALITE.CONTROLE = TGFITE.CONTROLE", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", CUS.CONTROLE", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", TGFITE.CONTROLE AS CONTROLE", ", CAST(' ' AS VARCHAR(11)) AS CONTROLE ", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", EST.CONTROLE AS CONTROLE", ", CAST(' ' AS VARCHAR(11)) AS CONTROLE ", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CONTROLE = TGFITE.CONTROLE", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND EST1.CONTROLE = EST.CONTROLE", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CONTROLE = TGFITE.CONTROLE", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFITE.CONTROLE = :CONTROLE", "", sqlSaldoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CONTROLE = :CONTROLE", "", sqlSaldoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", "", sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", "", sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CONTROLE = :CONTROLE", "", sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CONTROLE = :CONTROLE", "", sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND ITE.CONTROLE = :CONTROLE", "", sqlSaidas.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CONTROLE = TGFITE.CONTROLE", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CONTROLE = TGFITE.CONTROLE", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFEST.CONTROLE = EST.CONTROLE", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFESE.CONTROLE = EST.CONTROLE", "", sqlKardex.getSqlBuf(), true);
		}

		// Without cost by company, company joins and filters are deleted, and the production query
		// returns the constant 0.0 as CODEMP.
		if (!controleCusto.controlaCustoPorEmpresa()) {
			StringUtils.replaceString(", TGFITE.CODEMP * 1.0 AS CODEMP", ", 0.0 AS CODEMP ", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", EST.CODEMP * 1.0 AS CODEMP", ", 0.0 AS CODEMP ", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (SALITE.CODEMP = TGFITE.CODEMP)", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CODEMP = TGFITE.CODEMP", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CusMedIni.CODEMP = TGFITE.CODEMP", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", CUS.CODEMP", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CODEMP = TGFITE.CODEMP", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND EST1.CODEMP = EST.CODEMP", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CODEMP = TGFITE.CODEMP", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODEMP = :CODEMP", "", sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", "", sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODEMP = :CODEMP", "", sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CODEMP = :CODEMP", "", sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND ITE.CODEMP = :CODEMP", "", sqlSaidas.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CODEMP = TGFITE.CODEMP", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CODEMP = TGFITE.CODEMP", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFEST.CODEMP = EST.CODEMP", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFESE.CODEMP = EST.CODEMP", "", sqlKardex.getSqlBuf(), true);
		}

		// Without cost by local, local joins and filters are deleted, and the production query
		// returns the constant 0.0 as CODLOCALORIG.
		if (!controleCusto.controlaCustoPorLocal()) {
			StringUtils.replaceString(", TGFITE.CODLOCALORIG * 1.0 AS CODLOCALORIG", ", 0.0 AS CODLOCALORIG ", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", EST.CODLOCAL * 1.0 AS CODLOCALORIG", ", 0.0 AS CODLOCALORIG ", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (CODLOCAL = TGFITE.CODLOCALORIG)", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL",	"", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND CusMedIni.CODLOCAL = TGFITE.CODLOCALORIG", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND ( :CODLOCAL = 0 OR TGFITE.CODLOCALORIG = :CODLOCAL )", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND (:CODLOCAL = 0 OR EST.CODLOCAL = :CODLOCAL )", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString(", CUS.CODLOCAL", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CODLOCAL = TGFITE.CODLOCALORIG", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND EST1.CODLOCAL = EST.CODLOCAL", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CODLOCALORIG = TGFITE.CODLOCALORIG", "", sqlKardexProducao.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFITE.CODLOCALORIG = :CODLOCAL", "", sqlSaldoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CODLOCALORIG = :CODLOCAL", "", sqlSaldoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", "", sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", "", sqlCustoInicial.getSqlBuf(), true);
			StringUtils.replaceString("AND CN.CODLOCAL = :CODLOCAL", "", sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND CUS.CODLOCAL = :CODLOCAL", "", sqlCustos.getSqlBuf(), true);
			StringUtils.replaceString("AND ITE.CODLOCALORIG = :CODLOCAL", "", sqlSaidas.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CODLOCAL = TGFITE.CODLOCALORIG", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND ESE.CODLOCALORIG = TGFITE.CODLOCALORIG", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFEST.CODLOCAL = EST.CODLOCAL", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFESE.CODLOCALORIG = EST.CODLOCAL", "", sqlKardex.getSqlBuf(), true);
		}

		// Only when cost is tracked neither by local nor by company is the TGFLOC join dropped
		// entirely; DESCRLOCAL then becomes an empty string.
		if (!controleCusto.controlaCustoPorLocal() && !controleCusto.controlaCustoPorEmpresa()) {
			StringUtils.replaceString(", LOC.DESCRLOCAL", ", '' AS DESCRLOCAL", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString(", TGFLOC LOC", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND EST.CODLOCAL = LOC.CODLOCAL", "", sqlKardex.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFITE.CODLOCALORIG = LOC.CODLOCAL", "", sqlKardex.getSqlBuf(), true);
		}
	}

	/**
	 * The numbers are positional references into the production query's select list. With controle
	 * and local both on, the clause is ORDER BY CODGRUPOPROD, CODPROD, 4, 5, 1, 2 DESC, TIPMOV,
	 * NUMNOTA; with both off, positions 4 and 5 are left out.
	 */
	private void incluirOrdenacaoKardexProducao() {
		sqlKardexProducao.appendSql(" ORDER BY CODGRUPOPROD, CODPROD ");

		if (controleCusto.usaControleCusto()) {
			sqlKardexProducao.appendSql(", 4");
		}

		if (controleCusto.controlaCustoPorLocal()) {
			sqlKardexProducao.appendSql(", 5");
		}

		sqlKardexProducao.appendSql(", 1");
		sqlKardexProducao.appendSql(", 2 DESC");
		sqlKardexProducao.appendSql(", TIPMOV");
		sqlKardexProducao.appendSql(", NUMNOTA");
	}

	/**
	 * Maps the filter's entity names to the aliases used in the ComGiro templates, compiles it,
	 * puts its FROM into ${criteria_from} and appends its WHERE at the end of the buffer. With no
	 * filter, the placeholder is simply cleared.
	 */
	private void appendCriteriaComGiro(NativeSql nativeSql) throws Exception {
		PersonalFilter filtroComGiro = params.getFiltroComGiro();

		if (filtroComGiro != null) {
			filtroComGiro.setAlias("ItemNota", "TGFITE");
			filtroComGiro.setAlias("CabecalhoNota", "CAB");
			filtroComGiro.setAlias("Produto", "PRO");

			if (nativeSql.toString().contains("TGFTOP TPO")) {
				filtroComGiro.setAlias("TipoOperacao", "TPO");
			}
			filtroComGiro.setAlias("GrupoProduto", "GRU");
			CompiledCriteria criteriaComGiro = filtroComGiro.compile("ItemNota");
			appendFrom(criteriaComGiro.getFrom(), nativeSql);

			// each positional placeholder gets its own named parameter, in order
			int i = 0;
			// Each pass rewrites the first remaining "?" and binds the matching value. For
			// example, "A = ? AND B = ?" with values [10, 20] becomes "A = :PARAM_0 AND B =
			// :PARAM_1", with PARAM_0=10 and PARAM_1=20.
			for (Object param : criteriaComGiro.getParams()) {
				String paramName = "PARAM_" + i++;
				criteriaComGiro.setWhere(criteriaComGiro.getWhere().replaceFirst("\\?", ":" + paramName));
				nativeSql.setNamedParameter(paramName, param);
			}

			appendWhere(criteriaComGiro.getWhere(), nativeSql);
		} else {
			appendFrom("", nativeSql);
		}
	}

	/**
	 * Appends to the end of the buffer, not at a placeholder, so the statement text must end where
	 * an extra AND condition is valid. An empty fragment adds nothing.
	 */
	private void appendWhere(String where, NativeSql sql) {
		if (StringUtils.isNotEmpty(where)) {
			sql.getSqlBuf().append(" AND (").append(where).append(")");
		}
	}

	/**
	 * A null fragment becomes empty, so ${criteria_from} is always cleared, even without a filter.
	 */
	private void appendFrom(String from, NativeSql sql) throws Exception {
		from = StringUtils.getNullAsEmpty(from);
		StringUtils.replaceString("${criteria_from}", from, sql.getSqlBuf(), true);
	}

	/**
	 * Returns 1 only when cost is tracked by both local and company, and 0 otherwise; the value is
	 * bound as a positional parameter of the SemGiro branch.
	 */
	public int getMostraTransferKardex() {
		return controleCusto.controlaCustoPorLocal() && controleCusto.controlaCustoPorEmpresa() ? 1 : 0;
	}

	/**
	 * Unlike the ComGiro branch, this branch uses positional parameters. They are added to
	 * sqlKardex in the order the "?" markers appear in the SemGiro template, followed by the
	 * filter's own parameters for the WHERE fragment appended at the end.
	 */
	private void appendCriteriaSemGiroTo(NativeSql nativeSql) throws Exception {
		PersonalFilter filtroSemGiro = params.getFiltroSemGiro();

		CompiledCriteria criteriaSemGiro = null;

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

		// The order of the values is fixed: group range, optional product, optional company, date
		// range, transfer flag, second optional company, then filter parameters. Moving any call
		// breaks the binding.
		sqlKardex.addParameter(params.getGrupoProdutoInicial());
		sqlKardex.addParameter(params.getGrupoProdutoFinal());

		// Each optional "?" is inserted together with its value, so the count of markers and
		// values stays equal whether or not the filter applies.
		if (BigDecimalUtil.getValueOrZero(params.getCodigoProduto()).compareTo(BigDecimal.ZERO) > 0) {
			StringUtils.replaceString("/* ${FILTRO_PRODUTO_SEM_GIRO} */", "AND (TGFPRO.CODPROD = ?)", sqlKardex.getSqlBuf(), false);
			sqlKardex.addParameter(params.getCodigoProduto());
		}

		if (BigDecimalUtil.getValueOrZero(params.getCodigoEmpresa()).compareTo(BigDecimal.ZERO) > 0) {
			StringUtils.replaceString("/* ${FILTRO_EMPRESA_SEM_GIRO} */", "AND (EST.CODEMP = ?)", sqlKardex.getSqlBuf(), false);
			sqlKardex.addParameter(params.getCodigoEmpresa());
		}

		sqlKardex.addParameter(params.getDataInicial());
		sqlKardex.addParameter(params.getDataFinal());
		sqlKardex.addParameter(Integer.valueOf(getMostraTransferKardex()));

		if (BigDecimalUtil.getValueOrZero(params.getCodigoEmpresa()).compareTo(BigDecimal.ZERO) > 0) {
			StringUtils.replaceString("/* ${FILTRO_EMPRESA_SEM_GIRO2} */", "AND (ITE.CODEMP = ?)", sqlKardex.getSqlBuf(), false);
			sqlKardex.addParameter(params.getCodigoEmpresa());
		}

		// The filter parameters go last because their WHERE fragment was appended after all
		// template text.
		if (criteriaSemGiro != null) {
			sqlKardex.addParameter(criteriaSemGiro.getParams());
		}
	}

	/**
	 * Fills the production query's three criteria placeholder pairs first, then applies the
	 * item-use filter, the notes display rule and the excluded operation types.
	 */
	private void preparaSqlProducao(NativeSql sqlKardexProducao) throws Exception {
		appendCriteriaProducao(sqlKardexProducao);
		appendCriteriaSemGiro(sqlKardexProducao);
		appendCriteriaComGiroProducao(sqlKardexProducao);

		// The parameter is appended after " AND TGFITE.", so it must be a condition that starts
		// with a TGFITE column name.
		if (StringUtils.isNotEmpty(params.getUsuProdNotIn())) {
			StringUtils.replaceString("/*TGFITE.USOPROD*/", " AND TGFITE.".concat(params.getUsuProdNotIn()), sqlKardexProducao.getSqlBuf(), true);
		}

		// Replaces the fiscal-book filter with a condition on stock movement, so items that move
		// own or third-party stock are kept.
		if (params.isApresentaNotas()) {
			StringUtils.replaceString("AND TPO.ATUALLIVFIS <> 'N'", " AND (TGFITE.ATUALESTOQUE <> 0 OR TGFITE.ATUALESTTERC <> 'N') ", sqlKardexProducao.getSqlBuf(), true);
		}

		// The template carries "NOT IN (0)" as a placeholder. An empty parameter removes it, while
		// a list such as "10,20" becomes " AND CAB.CODTIPOPER NOT IN (10,20) ".
		String topsExcluidas = (String) MGECoreParameter.getParameter("liv.lista.top.exc.registro.producao");

		if (StringUtils.isEmpty(topsExcluidas)) {
			StringUtils.replaceString("AND CAB.CODTIPOPER NOT IN (0)", "", sqlKardexProducao.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("AND CAB.CODTIPOPER NOT IN (0)", " AND CAB.CODTIPOPER NOT IN (".concat(topsExcluidas).concat(") "), sqlKardexProducao.getSqlBuf(), true);
		}
	}

	/**
	 * The WHERE fragment goes to ${criteria_where}, wrapped in " AND (...)" only when non-empty;
	 * the compiled values are added as positional parameters. Without a filter, both placeholders
	 * are cleared.
	 */
	private void appendCriteriaProducao(NativeSql nativeSql) throws Exception {
		PersonalFilter filtroProducao = params.getFiltroProducao();

		String where = "";

		if (filtroProducao != null) {
			filtroProducao.setAlias("ItemNota", "TGFITE");
			filtroProducao.setAlias("CabecalhoNota", "CAB");
			filtroProducao.setAlias("Produto", "PRO");
			filtroProducao.setAlias("TipoOperacao", "TPO");
			filtroProducao.setAlias("GrupoProduto", "GRU");
			CompiledCriteria criteriaProducao = filtroProducao.compile("ItemNota");
			appendFrom(criteriaProducao.getFrom(), nativeSql);

			if (StringUtils.isNotEmpty(criteriaProducao.getWhere())) {
				where = " AND (".concat(criteriaProducao.getWhere()).concat(")");
			}

			StringUtils.replaceString("${criteria_where}", where, nativeSql.getSqlBuf(), true);
			nativeSql.addParameter(criteriaProducao.getParams());
		} else {
			appendFrom("", nativeSql);
			StringUtils.replaceString("${criteria_where}", where, nativeSql.getSqlBuf(), true);
		}
	}

	/**
	 * Applies only when a SemGiro filter exists and products without movement are loaded. A
	 * non-empty FROM fragment F becomes ", F", which joins the existing FROM list. Both
	 * placeholders are always replaced, with empty text when the filter does not apply.
	 */
	private void appendCriteriaSemGiro(NativeSql nativeSql) throws Exception {
		PersonalFilter filtroSGiro = params.getFiltroSemGiro();

		String where = "";
		String from = "";

		if (filtroSGiro != null && params.carregaProdutosSemGiro()) {
			filtroSGiro.setAlias("ItemNota", "TGFITE");
			filtroSGiro.setAlias("Produto", "PRO");
			filtroSGiro.setAlias("GrupoProduto", "GRU");
			filtroSGiro.setAlias("Estoque", "EST");
			filtroSGiro.setAlias("LocalFinanceiro", "LOC");
			CompiledCriteria criteriaSGiro = filtroSGiro.compile("ItemNota");

			if (StringUtils.isNotEmpty(criteriaSGiro.getFrom())) {
				from = ", ".concat(criteriaSGiro.getFrom());
			}

			StringUtils.replaceString("${criteria_from_sem_giro}", from, nativeSql.getSqlBuf(), true);

			if (StringUtils.isNotEmpty(criteriaSGiro.getWhere())) {
				where = " AND (".concat(criteriaSGiro.getWhere()).concat(")");
			}

			StringUtils.replaceString("${criteria_where_sem_giro}", where, nativeSql.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("${criteria_from_sem_giro}", from, nativeSql.getSqlBuf(), true);
			StringUtils.replaceString("${criteria_where_sem_giro}", where, nativeSql.getSqlBuf(), true);
		}
	}

	/**
	 * Same pattern as the SemGiro placeholders, but for the ComGiro placeholders of the production
	 * query and using getFiltroComGiroProducao.
	 */
	private void appendCriteriaComGiroProducao(NativeSql nativeSql) throws Exception {
		PersonalFilter filtroComGiro = params.getFiltroComGiroProducao();

		String where = "";
		String from = "";

		if (filtroComGiro != null) {
			filtroComGiro.setAlias("ItemNota", "TGFITE");
			filtroComGiro.setAlias("CabecalhoNota", "CAB");
			filtroComGiro.setAlias("Produto", "PRO");
			filtroComGiro.setAlias("TipoOperacao", "TPO");
			filtroComGiro.setAlias("GrupoProduto", "GRU");
			CompiledCriteria criteriaSGiro = filtroComGiro.compile("ItemNota");

			if (StringUtils.isNotEmpty(criteriaSGiro.getFrom())) {
				from = ", ".concat(criteriaSGiro.getFrom());
			}

			StringUtils.replaceString("${criteria_from_com_giro}", from, nativeSql.getSqlBuf(), true);

			if (StringUtils.isNotEmpty(criteriaSGiro.getWhere())) {
				where = " AND (".concat(criteriaSGiro.getWhere()).concat(")");
			}

			StringUtils.replaceString("${criteria_where_com_giro}", where, nativeSql.getSqlBuf(), true);
		} else {
			StringUtils.replaceString("${criteria_from_com_giro}", from, nativeSql.getSqlBuf(), true);
			StringUtils.replaceString("${criteria_where_com_giro}", where, nativeSql.getSqlBuf(), true);
		}
	}

	/**
	 * Each getter returns the instance prepared by inicializaSql, not a new one, so parameters set
	 * by callers persist on the shared statement.
	 */
	public NativeSql getSqlKardex() {
		return sqlKardex;
	}

	public NativeSql getSqlSaldoInicial() {
		return sqlSaldoInicial;
	}

	public NativeSql getSqlCustoInicial() {
		return sqlCustoInicial;
	}

	public NativeSql getSqlCustos() {
		return sqlCustos;
	}

	public NativeSql getSqlSaidas() {
		return sqlSaidas;
	}

	public NativeSql getSqlCustoIte() {
		return sqlCustoIte;
	}

	public NativeSql getSqlEmpresaKardex() {
		return sqlEmpresaKardex;
	}

	public NativeSql getSqlContagem() {
		return sqlContagem;
	}

	public NativeSql getSqlKardexProducao() {
		return sqlKardexProducao;
	}

	public NativeSql getSqlAliquotaIpi() {
		return sqlAliquotaIPI;
	}

	/**
	 * Returns null unless mge.kardex.utiliza.tabela.auxiliar was true when the provider was built.
	 */
	public NativeSql getSqlInsertNotasKardex() {
		return sqlInsertNotasKardex;
	}

	public NativeSql getSqlCreateNotasKardex() {
		return sqlCreateNotasKardex;
	}

}
