/*
 * Turns a goal (meta) configuration record into SQL fragments and flags that are used to compute
 * the realized amounts for commercial or financial goals. The boolean helpers read fields of the
 * configuration record or system parameters to pick a calculation path. The build and query
 * helpers return expressions or correlated subqueries that use fixed outer aliases (TGFCAB, ITE,
 * PRO, VCA, TME, FIN), so a caller's query has to declare those aliases. ConfiguradorCampos
 * derives the select, group-by and unqualified column lists in the order set in the configuration,
 * then applies the substitute fields stored for the goal.
 */
package br.com.meldaria.modelcore.helper;

import static com.meldaria.util.sql.QueryBuilder._case;
import static com.meldaria.util.sql.QueryBuilder.exp;
import static com.meldaria.util.sql.QueryBuilder.select;
import static com.meldaria.util.sql.QueryBuilder.sum;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.sql.Case;
import com.meldaria.util.sql.Expression;
import com.meldaria.util.sql.Query;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 *
 * Classe auxiliar com métodos comuns a classes que realizam atualizações de meta.
 *
 */
public class AtualizacaoRealizadoUtil {
	/**
	 * The class holds only static helpers, so the private constructor keeps it from being
	 * instantiated.
	 */
	private AtualizacaoRealizadoUtil() {}
	
	/**
	 * PERIODO stores a TimeUtils.TipoPeriodo ordinal, so the check compares it against the ordinal
	 * of PERIODO_UNICO.
	 */
	public static boolean ehPeriodoUnico(DynamicVO configuracaoMetaVO) {
		if (configuracaoMetaVO.asInt("PERIODO") == TimeUtils.TipoPeriodo.PERIODO_UNICO.ordinal()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true as soon as any linked TipoMeta has an operation type whose TIPMOV is "I"; an
	 * empty collection yields false.
	 */
	public static boolean temTopFinanceira (DynamicVO configuracaoMetaVO) throws Exception {
		Collection<DynamicVO> tiposMetas = configuracaoMetaVO.asCollection("TipoMeta");
		for (DynamicVO tipoMetaVO: tiposMetas) {
			if("I".equals(tipoMetaVO.asString("TipoOperacao.TIPMOV"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A positive GRUPO or MARCA, a gross-weight quantity or a profit or margin value type each
	 * return true, and only when none of these holds does it return false.
	 */
	public static boolean ehMetaPorProduto(DynamicVO configuracaoMetaVO) {
		if (configuracaoMetaVO.asInt("GRUPO") > 0) {
			return true;
		} else if (configuracaoMetaVO.asInt("MARCA") > 0) {
			return true;
		} else if (TipoQuantidade.PESO_BRUTO.equals(configuracaoMetaVO.asString("TIPQTD"))) {
			return true;
		} else if (TipoValor.LUCRO.equals(configuracaoMetaVO.asString("TIPVLR"))) {
			return true;
		} else if (TipoValor.MARGEM_CONTRIBUICAO.equals(configuracaoMetaVO.asString("TIPVLR"))) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when any of the three budget approval parameters (supplementation, advance, transfer)
	 * is nonzero.
	 */
	public static boolean temNivelAprovacao() throws Exception {
		if (MGECoreParameter.getParameterAsInt("com.aprov.suplementacao.orcamento") != 0) {
			return true;
		} else if (MGECoreParameter.getParameterAsInt("com.aprov.antecipacao.orcamento") != 0) {
			return true;
		} else if (MGECoreParameter.getParameterAsInt("com.aprov.transferencia.orcamento") != 0) {
			return true;
		} 
		return false;
	}
	
	/**
	 * A null filter or a filter with an empty expression leaves the query untouched.
	 */
	public static void appendPersonalFilter(Query query, String tabelaBase, DynamicVO configuracaoMetaVO, PersonalFilter filtro) {
		if (filtro == null || StringUtils.isEmpty(filtro.expression)) {
			return;
		}
		
		StringBuffer expression = new StringBuffer();
		expression.append(filtro.expression);
		
		// The order of the two replacements matters: "MetaAtual.CODGER = ?" with base table X
		// first becomes "X.CODGER = ?" and then "TGFVEN.CODGER = ?", so a manager reference
		// written against the goal alias ends up on the vendor table's manager column.
		StringUtils.replaceString("MetaAtual", tabelaBase, expression, true);
		StringUtils.replaceString(tabelaBase + ".CODGER", "TGFVEN.CODGER", expression, true);
		
		// A filter that reaches TGFVEN.CODGER is rejected when the goal gives CODGER no order,
		// because in that case the field loader adds no manager column.
		if (configuracaoMetaVO.asInt("CODGER") == 0 && expression.toString().indexOf("TGFVEN.CODGER") > -1) {
			throw new IllegalStateException("Para utilizar o filtro 'Gerente de Vendedor', a meta deve ser configurada para usar 'Gerente de Vendedor' como campo significativo.");
		}
		
		// The expression is ANDed into the existing where clause, and the filter's bind parameters
		// are appended after any parameters the query already holds.
		query.where().and(expression.toString());
		query.addParametros(filtro.params);
	}
	
	/**
	 * Checks the fields in a fixed order: a positive order for cost center, project or nature is
	 * enough on its own, while a product order counts only for a single-period goal.
	 */
	public static boolean podeTerRateio(DynamicVO configuracaoMetaVO) {
		if (configuracaoMetaVO.asInt("CENTRORESULTADO") > 0) {
			return true;
		}
		if (configuracaoMetaVO.asInt("PROJETO") > 0) {
			return true;
		}
		if (configuracaoMetaVO.asInt("NATUREZA") > 0) {
			return true;
		}
		if (configuracaoMetaVO.asInt("PRODUTO") > 0
				&& configuracaoMetaVO.asInt("PERIODO") == TimeUtils.TipoPeriodo.PERIODO_UNICO.ordinal()) {
			return true;
		}
		return false;
	}
	
	/**
	 * The lookup of automatic criteria always runs, but the result is true only when no approval
	 * level is active and at least one such criterion exists.
	 */
	public static boolean temCriterioRateio() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("CriterioRateio", "this.AUTOMATICO = 'S'");
		Collection<PersistentLocalEntity> criterioRateio = dwfFacade.findByDynamicFinder(finder);
		if(!AtualizacaoRealizadoUtil.temNivelAprovacao() && ! criterioRateio.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Always returns false.
	 */
	public static boolean considerarProvisaoBaixada() {
		return false; 
	}

	/**
	 * Sign of a commercial item: TME.RECDESP is used as is when it is 1 or -1; otherwise a
	 * reserved item counts as 1, and any other item takes the negated ATUALESTOQUE.
	 */
	public static Case receitaDespesaComercial() {
		Case sqlCase = _case();
		sqlCase.when("TME.RECDESP = 1 OR TME.RECDESP = -1").then("TME.RECDESP");
		sqlCase.when("ITE.RESERVA = 'S'").then("1");
		sqlCase._else("(ITE.ATUALESTOQUE * -1)");
		return sqlCase;
	}

	/**
	 * The PERIODO value indexes TipoPeriodo.values() directly, so it must be a valid ordinal. The
	 * date column comes from the goal type, and the expression that truncates that date to the
	 * start of its period is built in the database's own dialect.
	 */
	public static Expression buildPeriodo(DynamicVO configuracaoMetaVO) throws Exception {
		TimeUtils.TipoPeriodo tipoPeriodo = TimeUtils.TipoPeriodo.values()[configuracaoMetaVO.asInt("PERIODO")];
		String tipoMeta = configuracaoMetaVO.asString("TIPMETA");
		String campoData = null;

		if (TipoMeta.COMERCIAL.equals(tipoMeta)) {
			campoData = getDataComercial(configuracaoMetaVO);
		} else if (TipoMeta.FINANCEIRA.equals(tipoMeta)) {
			campoData = getDataFinanceiro(configuracaoMetaVO);
		}

		// 0 = Oracle, 1 = SQL Server
		int tipoBanco = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect();
		if (tipoBanco == 0) {
			return new Expression(buildPeriodoForOracle(tipoPeriodo, campoData));
		} else if (tipoBanco == 1) {
			return new Expression(buildPeriodoForSqlServer(tipoPeriodo, campoData));
		} else {
			throw new IllegalStateException("Tipo de Banco de Dados Desconhecido");
		}
	}

	/**
	 * Oracle: each case maps a date to the first day of its bucket. For DEZENA, day 17 gives
	 * TRUNC(16/10)=1, which DECODE maps to 10, so the result is day 11 of the month; day 25 gives
	 * 2, which falls to the default 20, so the result is day 21. For BIMESTRE, month 8 gives
	 * TRUNC(7/2)*2=6 months added to January, so the result is July.
	 */
	private static String buildPeriodoForOracle(TimeUtils.TipoPeriodo tipoPeriodo, String campoData) {
		switch (tipoPeriodo) {
		case DIA:
			return String.format("TRUNC(%s)", campoData);
		case SEMANA:
			return String.format("TRUNC(%s, 'D')", campoData);
		case DEZENA:
			return String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)", campoData,
					campoData);
		// Day 16 gives TRUNC(15/15)=1, which falls to the default 15, so the result is day 16;
		// days 1 to 15 give 0 and stay on day 1.
		case QUINZENA:
			return String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)", campoData,
					campoData);
		case MES:
			return String.format("TRUNC(%s, 'MM')", campoData);
		case BIMESTRE:
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)", campoData,
					campoData);
		case TRIMESTRE:
			return String.format("TRUNC(%s, 'Q')", campoData);
		case QUADRIMESTRE:
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)", campoData,
					campoData);
		case SEMESTRE:
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)", campoData,
					campoData);
		case ANO:
			return String.format("TRUNC(%s, 'YYYY')", campoData);
    case PERIODO_UNICO:
      return String.format("TRUNC(%s)", campoData);
		default:
			throw new IllegalArgumentException("Tipo de Data Inválido!");
		}
	}

	/**
	 * SQL Server: flooring the datetime cast to float removes the time part. The day-based cases
	 * then step back to the start of the bucket, for example MES on day 17 computes 17 - 17 + 1,
	 * which is day 1.
	 */
	private static String buildPeriodoForSqlServer(TimeUtils.TipoPeriodo tipoPeriodo, String campoData) {
		switch (tipoPeriodo) {
		case DIA:
			return String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		case SEMANA:
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ", campoData,
					campoData);
		case DEZENA:
			return String.format(
					"cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end",
					campoData, campoData, campoData, campoData);
		case QUINZENA:
			return String.format(
					"cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end",
					campoData, campoData, campoData);
		case MES:
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1", campoData, campoData);
		// The month-based cases add a month count to datetime zero: (year-1900)*12 plus the month
		// offset of the bucket start. For TRIMESTRE, month 8 gives floor(7/3)*3=6, so the result
		// is July 1 of that year.
		case BIMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)", campoData,
					campoData);
		case TRIMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)", campoData,
					campoData);
		case QUADRIMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)", campoData,
					campoData);
		case SEMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)", campoData,
					campoData);
		case ANO:
			return String.format("dateadd(month,((year(%s)-1900)*12),0)", campoData);
    case PERIODO_UNICO:
      return String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		default:
			throw new IllegalArgumentException("Tipo de Data Inválido!");
		}
	}

	/**
	 * The gross-weight option takes precedence over the single-period rule. For a single period
	 * only the undelivered quantity counts, and it is negative when TIPMOV is 'E': QTDNEG 10 with
	 * QTDENTREGUE 4 on an 'E' note sums as -6.
	 */
	public static String buildQtdComercial(DynamicVO configuracaoMetaVO) {
		Expression qtdComercial = null;
		if (TipoQuantidade.PESO_BRUTO.equals(configuracaoMetaVO.asString("TIPQTD"))) {
			qtdComercial = sum("ITE.QTDNEG * PRO.PESOBRUTO").as("QTD");
		} else if (ehPeriodoUnico(configuracaoMetaVO)) {
			Case tipMov = _case()
					.when("TGFCAB.TIPMOV = 'E'").then("-1")
					._else("1");
			
			Expression qtd = exp("(ITE.QTDNEG - ITE.QTDENTREGUE)");
						
			qtdComercial = sum(qtd.multiply(tipMov)).as("QTD");
		} else {
			qtdComercial = sum("ITE.QTDNEG").as("QTD");
		}

		return qtdComercial.toString();
	}

	/**
	 * Value-type goals sum totalItem. A single-period goal prorates each item to its undelivered
	 * quantity, so a total of 100 for QTDNEG 10 with 6 pending contributes 60.
	 */
	public static String buildValorComercial(DynamicVO configuracaoMetaVO) throws Exception {
		Expression valorComercial = null;
		if (ehTipoValorDaVendaCompra(configuracaoMetaVO)) {
			if (ehPeriodoUnico(configuracaoMetaVO)) {
				valorComercial = sum(
						totalItem().divided("ITE.QTDNEG").multiply("(ITE.QTDNEG - ITE.QTDENTREGUE)")).as("VALOR");
			} else {
				valorComercial = sum(totalItem()).as("VALOR");
			}
		} else {
			// The session is opened before the margin helper is built and closed after both SQL
			// fragments are produced. The helper's TGFPRO references are rewritten to the PRO
			// alias used by the other fragments in this class.
			JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			MargemContribuicaoHelper mcHelper = new MargemContribuicaoHelper(jdbc);
			if (TipoValor.LUCRO.equals(configuracaoMetaVO.asString("TIPVLR"))) {
				valorComercial = new Expression(mcHelper.buildLucro().replace("TGFPRO", "PRO"));
			} else if (TipoValor.MARGEM_CONTRIBUICAO.equals(configuracaoMetaVO.asString("TIPVLR"))) {
				valorComercial = new Expression(mcHelper.buildMargem().replace("TGFPRO", "PRO"));
			}
			JdbcWrapper.closeSession(jdbc);
		}

		return valorComercial.toString();
	}

	public static boolean ehTipoValorDaVendaCompra(DynamicVO configuracaoMetaVO) {
		return TipoValor.VALOR.equals(configuracaoMetaVO.asString("TIPVLR"));
	}

	/**
	 * Gross item total: the item value minus discount and reduced-base amount, plus substitution
	 * and IPI amounts.
	 */
	public static Expression totalItemBruto() {
		return new Expression("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
	}

	/**
	 * Scales the gross total by VCA.INDITENS, so the caller's query must join a source aliased
	 * VCA.
	 */
	public static Expression totalItem() {
		return totalItemBruto().multiply("VCA.INDITENS");
	}

	/**
	 * Correlated subquery over rateio rows with origin 'E' whose NUFIN equals the outer note's
	 * NUNOTA; it needs an outer TGFCAB alias.
	 */
	public static Query rateioComercial() {
		return select("R2.NUFIN")
		.from("TGFRAT R2")
		.where("R2.ORIGEM = 'E'")
		.and("R2.NUFIN = TGFCAB.NUNOTA")
		.end();
	}

	/**
	 * Same rateio lookup for origin 'F', correlated to the financial record's NUFIN through the
	 * outer alias FIN.
	 */
	public static Query rateioFinanceiro() {
		return select("R1.NUFIN")
		.from("TGFRAT R1")
		.where("R1.ORIGEM = 'F'")
		.and("R1.NUFIN = FIN.NUFIN")
		.end();
	}
	
	/**
	 * Finds origin 'E' rateio rows of the note that produced the financial record, matching
	 * R2.NUFIN with FIN.NUNOTA.
	 */
	public static Query rateioFinanceiroNotas() {
		return select("R2.NUFIN")
		.from("TGFRAT R2")
		.where("R2.ORIGEM = 'E'")
		.and("R2.NUFIN = FIN.NUNOTA")
		.end();
	}
	
	/**
	 * Existence subquery: an automatic criterion matches only when nature, cost center and project
	 * all equal the outer note's values, since the three conditions are joined with AND.
	 */
	public static Query criterioRateioComercial() {
		Query criterioRateio = select("1")
				.from("TGFCRI C1")
				.where("C1.AUTOMATICO = 'S'").end();
		criterioRateio.where().and("C1.CODNAT = TGFCAB.CODNAT");
		criterioRateio.where().and("C1.CODCENCUS = TGFCAB.CODCENCUS");
		criterioRateio.where().and("C1.CODPROJ = TGFCAB.CODPROJ");
		return criterioRateio;
	}

	/**
	 * Same existence check as the commercial version, correlated to the financial record's nature,
	 * cost center and project.
	 */
	public static Query criterioRateioFinanceiro() {
		Query criterioRateio = select("1")
				.from("TGFCRI C1")
				.where("C1.AUTOMATICO = 'S'").end();
		criterioRateio.where().and("C1.CODNAT = FIN.CODNAT");
		criterioRateio.where().and("C1.CODCENCUS = FIN.CODCENCUS");
		criterioRateio.where().and("C1.CODPROJ = FIN.CODPROJ");
		return criterioRateio;
	}

	/**
	 * When FIN.RECDESP is 0 the sign of NURENEG is used, giving 1, 0 or -1; otherwise RECDESP is
	 * used directly.
	 */
	public static Expression receitaDespesaFinanceiro() {
		return _case()
				.when("FIN.RECDESP = 0").then("SIGN(FIN.NURENEG)")
				._else("FIN.RECDESP");
	}

	/**
	 * Correlated sum of the VALOR column of TGFIMF rows with TIPIMP = -1 for the outer financial
	 * record; with no such rows SQL SUM yields NULL.
	 */
	public static Query somaImpostoFinanceiro() {
		return select(sum("VALOR"))
		.from("TGFIMF I")
		.where("I.NUFIN = FIN.NUFIN")
		.and("I.TIPIMP = -1")
		.end();
	}

	/**
	 * Maps TIPODATA to the FIN date column; a code outside the four TipoData values yields null.
	 */
	public static String getDataFinanceiro(DynamicVO configuracaoMetaVO) {
		String tipoData = configuracaoMetaVO.asString("TIPODATA");
		if (TipoData.NEGOCIACAO.equals(tipoData)) {
			return "FIN.DTNEG";
		} else if (TipoData.VENCIMENTO.equals(tipoData)) {
			return "FIN.DTVENC";
		} else if (TipoData.BAIXA.equals(tipoData)) {
			return "FIN.DHBAIXA";
		} else if (TipoData.LANCAMENTO.equals(tipoData)) {
			return "FIN.DHMOV";
		}

		return null;
	}

	/**
	 * Only the launch code selects TGFCAB.DTMOV; any other value, null included, falls back to
	 * TGFCAB.DTNEG.
	 */
	public static String getDataComercial(DynamicVO configuracaoMetaVO) {
		if (TipoData.LANCAMENTO.equals(configuracaoMetaVO.asString("TIPODATA"))) {
			return "TGFCAB.DTMOV";
		} 

		return "TGFCAB.DTNEG";
	}

	/**
	 * The configurator is fully loaded, substitutes included, before it is returned, because its
	 * constructor and loader are private.
	 */
	public static ConfiguradorCampos carregaConfiguracoesCampos(DynamicVO configuracaoMetaVO) throws Exception {
		ConfiguradorCampos configurador = new ConfiguradorCampos();
		configurador.carregaConfiguracao(configuracaoMetaVO);

		return configurador;
	}

	/**
	 * Esta classe contém as listas de colunas e campos utilizados em consultas no
	 * banco, juntamente com a ordem na qual eles foram configurados na tabela de
	 * configuração.
	 */
	public static class ConfiguradorCampos {
		/**
		 * Keyed by the order number configured for each field; TreeMap keeps the keys ascending,
		 * so iteration returns the columns in configured order. All three maps share the same
		 * keys.
		 */
		private Map<Integer, String> camposSelectPorOrdem = new TreeMap<Integer, String>();
		private Map<Integer, String> camposGroupByPorOrdem = new TreeMap<Integer, String>();
		private Map<Integer, String> camposNaoQualificadosPorOrdem = new TreeMap<Integer, String>();

		private ConfiguradorCampos() {
		}
		
		/**
		 * Each field's order value becomes the map key, and order 0 means the field is unused.
		 * Since every unused field is put under key 0, each overwrites the previous one, and
		 * remove(0) drops that single entry afterwards. Two fields with the same nonzero order
		 * also collide, and the later put wins.
		 */
		private void carregaConfiguracao(DynamicVO configuracaoMetaVO) throws Exception {
			String tipoMeta = configuracaoMetaVO.asString("TIPMETA");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("REGIAO"), "PAR.CODREG");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CIDADE"), "PAR.CODCID");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("UF"), "CID.UF");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PAIS"), "UFS.CODPAIS");
			camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PERFIL"), "PAR.CODTIPPARC");
			if (TipoMeta.COMERCIAL.equals(tipoMeta)) {
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CENTRORESULTADO"), "TGFCAB.CODCENCUS");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("NATUREZA"), "TGFCAB.CODNAT");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PROJETO"), "TGFCAB.CODPROJ");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("VENDEDOR"), "TGFCAB.CODVEND");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CODPARC"), "TGFCAB.CODPARC");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("EMPRESA"), "ITE.CODEMP");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CONTROLE"), "ITE.CONTROLE");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("LOCAL"), "ITE.CODLOCALORIG");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PRODUTO"), "ITE.CODPROD");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("GRUPO"), "PRO.CODGRUPOPROD");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("MARCA"), "PRO.MARCA");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("VENDITEM"), "ITE.CODVEND");
				// When both item vendor and executor have an order, the executor column keeps its
				// own name. Otherwise it is aliased CODVEND so the executor code appears under the
				// vendor column name.
				int campoVendedorItem = configuracaoMetaVO.asInt("VENDITEM");
				int campoExecutante = configuracaoMetaVO.asInt("EXECUTANTE");
				if (campoVendedorItem != 0 && campoExecutante != 0) {
					camposSelectPorOrdem.put(campoExecutante, "ITE.CODEXEC");
				} else {
					camposSelectPorOrdem.put(campoExecutante, "ITE.CODEXEC AS CODVEND");
				}
				// The manager column is added only when a vendor or executor source exists; with
				// both configured, the executor's manager is also selected as GEREXEC.
				int codigoGerente = configuracaoMetaVO.asInt("CODGER");
				if (codigoGerente != 0) {
					if (campoVendedorItem != 0 && campoExecutante != 0) {
						camposSelectPorOrdem.put(codigoGerente,
								"TGFVEN.CODGER, VEX.CODGER AS GEREXEC");
					} else if (campoVendedorItem != 0 || campoExecutante != 0) {
						camposSelectPorOrdem.put(codigoGerente,
								"TGFVEN.CODGER");
					}
				}
			} else {
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("EMPRESA"), "FIN.CODEMP");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CENTRORESULTADO"), "FIN.CODCENCUS");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("NATUREZA"), "FIN.CODNAT");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("GRUPONAT"), "TGFNAT.CODGRUPONAT");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("PROJETO"), "FIN.CODPROJ");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("VENDEDOR"), "FIN.CODVEND");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CODPARC"), "FIN.CODPARC");
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CODGER"), "TGFVEN.CODGER");
			}
			// Must run after every put and before the derivations below, so that unused fields
			// never reach the group-by or unqualified maps.
			camposSelectPorOrdem.remove(0);
	
			// O Group By e os campos não qualificados são derivados dos campos do select
			for (Entry<Integer, String> entry : camposSelectPorOrdem.entrySet()) {
				String campo = entry.getValue();
				// Group-by entries drop an alias: "ITE.CODEXEC AS CODVEND" becomes "ITE.CODEXEC".
				// Unqualified entries then keep the text after the first dot, which gives
				// "CODEXEC".
				int indiceAs = campo.indexOf("AS");
				if (indiceAs > 0) {
					camposGroupByPorOrdem.put(entry.getKey(), campo.substring(0, indiceAs).trim());
				} else {
					camposGroupByPorOrdem.put(entry.getKey(), campo);
				}
			}
	
			for (Entry<Integer, String> entry : camposGroupByPorOrdem.entrySet()) {
				String campo = entry.getValue();
				int indicePonto = campo.indexOf(".");
				if (indicePonto > 0) {
					camposNaoQualificadosPorOrdem.put(entry.getKey(), campo.substring(indicePonto + 1).trim());
				} else {
					camposNaoQualificadosPorOrdem.put(entry.getKey(), campo.trim());
				}
			}
			
			// Runs last because it reads the unqualified names that were just derived.
			aplicaCamposSubstitutos(configuracaoMetaVO);
		}

		/**
		 * CODCAMPO names a field of the configuration record, and its order gives the key to
		 * replace. The group-by uses the raw substitute, while the select gets "substitute AS
		 * name" with the original unqualified name, so the result column keeps the same name. The
		 * unqualified map is left unchanged.
		 */
		private void aplicaCamposSubstitutos(DynamicVO configuracaoMetaVO) throws Exception {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			String where = "this.CODMETA = ? AND trim(this.CODCAMPO) IS NOT NULL AND trim(this.CAMPOSUBSTITUTO) IS NOT NULL";
			FinderWrapper finder = new FinderWrapper("CampoSubstituto", where, new Object[] { configuracaoMetaVO.asBigDecimal("CODMETA") });
			Collection<DynamicVO> camposSubstitutos = dwfFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO campoSubstitutoVO: camposSubstitutos) {
				String campoOriginal = campoSubstitutoVO.asString("CODCAMPO");
				int indiceCampo = configuracaoMetaVO.asInt(campoOriginal);
				if (indiceCampo > 0) {
					String campoSubstituto = campoSubstitutoVO.asString("CAMPOSUBSTITUTO");
					camposGroupByPorOrdem.put(indiceCampo, campoSubstituto);
					camposSelectPorOrdem.put(indiceCampo, campoSubstituto + " AS " + camposNaoQualificadosPorOrdem.get(indiceCampo));
				}
			}
		}
		
		/**
		 * True when some substitute under the TSIREG table prefix replaces a field that has a
		 * positive order in this goal.
		 */
		public static boolean isRegiaoCampoSubstituto(DynamicVO configuracaoMetaVO) throws Exception {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			String where = "(this.CODMETA = ?) AND (trim(this.CODCAMPO) IS NOT NULL) AND (trim(this.CAMPOSUBSTITUTO) LIKE 'TSIREG.%')";
			FinderWrapper finder = new FinderWrapper("CampoSubstituto", where, new Object[] { configuracaoMetaVO.asBigDecimal("CODMETA") });
			Collection<DynamicVO> camposSubstitutos = dwfFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO campoSubstitutoVO: camposSubstitutos) {
				if (configuracaoMetaVO.asInt(campoSubstitutoVO.asString("CODCAMPO")) > 0) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * The getters return read-only views of the internal maps, in ascending order of the
		 * configured key.
		 */
		public Map<Integer, String> getCamposNaoQualificados() {
			return Collections.unmodifiableMap(camposNaoQualificadosPorOrdem);
		}

		public Map<Integer, String> getCamposSelect() {
			return Collections.unmodifiableMap(camposSelectPorOrdem);
		}

		public Map<Integer, String> getCamposGroupBy() {
			return Collections.unmodifiableMap(camposGroupByPorOrdem);
		}
	}

	/**
	 * Codes stored in the TIPODATA field of the configuration, used to choose the date column.
	 */
	public interface TipoData {
		public static final String NEGOCIACAO = "N";
		public static final String VENCIMENTO = "V";
		public static final String BAIXA = "B";
		public static final String LANCAMENTO = "L";
	}

	/**
	 * Codes stored in TIPVLR: plain value, profit or contribution margin.
	 */
	public interface TipoValor {
		public static final String VALOR = "V";
		public static final String LUCRO = "L";
		public static final String MARGEM_CONTRIBUICAO = "M";
	}

	/**
	 * Codes stored in TIPMETA: commercial goals read notes and items, financial goals read FIN
	 * records.
	 */
	public interface TipoMeta {
		public static final String COMERCIAL = "C";
		public static final String FINANCEIRA = "F";

	}

	/**
	 * TIPQTD code that switches the quantity to QTDNEG times the product's gross weight.
	 */
	public interface TipoQuantidade {
		public static final String PESO_BRUTO = "P";
	}
}
