package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalFilter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.sql.Case;
import com.meldaria.util.sql.Expression;
import com.meldaria.util.sql.Query;
import com.meldaria.util.sql.QueryBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Classes utilizadas para montagem dos campos do SQL para o cálculo das metas.
 * 
 */
public class AtualizacaoRealizadoUtil {

	/**
	 * Construtor padrão é privado para evitar instâncias desta classe.
	 */
	private AtualizacaoRealizadoUtil() {}
	
	/**
	 * Metas com período único.
	 * @param configuracaoMetaVO
	 * @return {@code true} para metas em período único, {@code false} para demais casos.
	 */
	public static boolean ehPeriodoUnico(DynamicVO configuracaoMetaVO) {
		// This compares against the ordinal, so reordering TipoPeriodo changes which goals count
		// as single-period.
		return configuracaoMetaVO.asInt("PERIODO") == TimeUtils.TipoPeriodo.PERIODO_UNICO.ordinal();
	}

	/**
	 * @param configuracaoMetaVO
	 * @return <code>true</code> se a meta usa tops financeiras, caso contrário <code>false</code>.
	 */
	public static boolean temTopFinanceira(DynamicVO configuracaoMetaVO) throws Exception {
		Collection<DynamicVO> tiposMetas = configuracaoMetaVO.asCollection("TipoMeta");
		for (DynamicVO tipoMetaVO : tiposMetas) {
			if ("I".equals(tipoMetaVO.asString("TipoOperacao.TIPMOV")))
				return true;
		}
		return false;
	}
	
	/**
	 * Define se a meta é baseada em produtos.
	 * @param configuracaoMetaVO
	 * @return {@code true} para metas que utilizam produto ou grupo de produtos, {@code false} para demais casos.
	 */
	public static boolean ehMetaPorProduto(DynamicVO configuracaoMetaVO) {		
		// A group, a brand, gross weight, profit or margin each need product data in the query.
		if (configuracaoMetaVO.asInt("GRUPO") > 0) return true;		
		if (configuracaoMetaVO.asInt("MARCA") > 0) return true;		
		if (TipoQuantidade.PESO_BRUTO.equals(configuracaoMetaVO.asString("TIPQTD"))) return true;
		if (TipoValor.LUCRO.equals(configuracaoMetaVO.asString("TIPVLR"))) return true;
		if (TipoValor.MARGEM_CONTRIBUICAO.equals(configuracaoMetaVO.asString("TIPVLR"))) return true;
		return false;
	}

	/**
	 * Checa a existência de níveis de aprovação ativados
	 * @return <code>true</code> se existe pelo menos 1 nível de aprovação, caso contrário <code>false</code>.
	 */
	public static boolean temNivelAprovacao() throws Exception {
		// A parameter counts as active when it is nonzero.
		if (MGECoreParameter.getParameterAsInt("com.aprov.suplementacao.orcamento") != 0) return true;
		if (MGECoreParameter.getParameterAsInt("com.aprov.antecipacao.orcamento") != 0) return true;
		if (MGECoreParameter.getParameterAsInt("com.aprov.transferencia.orcamento") != 0) return true;
		
		return false;
	}
	
	/**
	 * Acrescentar o filtro pessoal baseado na classe CRUDDispatcher.
	 * @param query
	 * @param tabelaBase
	 * @param configuracaoMetaVO
	 * @param filtro
	 */
	public static void appendPersonalFilter(Query query, String tabelaBase, DynamicVO configuracaoMetaVO, PersonalFilter filtro) {
		if (filtro == null || StringUtils.isEmpty(filtro.expression)) return;

		StringBuffer expression = new StringBuffer();
		// Substitui os parâmetros nomeados ?:{...} por ?
		expression.append(filtro.expression.replaceAll("\\?\\:\\{[^}]+\\}", "\\?"));
			
		// Adaptar para o WITH e para o gerente do vendedor
        StringUtils.replaceString("MetaAtual", tabelaBase, expression, true);
        StringUtils.replaceString(tabelaBase + ".CODGER", "TGFVEN.CODGER", expression, true);
        
        // A filter on the seller's manager is rejected unless the goal has CODGER as a significant
        // field.
        if (configuracaoMetaVO.asInt("CODGER") == 0 && expression.toString().indexOf("TGFVEN.CODGER") > -1)
        	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04442", new IllegalStateException("Para utilizar o filtro 'Gerente de Vendedor', a meta deve ser configurada para usar 'Gerente de Vendedor' como campo significativo."));
        
        query.where().and(expression.toString());
        query.addParametros(filtro.params);
	}
	
	/**
	 * Verificar se a meta pode considerar somente a nota de venda pai.
	 * @param configuracaoMetaVO
	 * @return {@code true} ou {@code false}.
	 */
	public static boolean podeTerRateio(DynamicVO configuracaoMetaVO) {
		if (configuracaoMetaVO.asInt("CENTRORESULTADO") > 0) return true;
		if (configuracaoMetaVO.asInt("PROJETO") > 0)         return true;
		if (configuracaoMetaVO.asInt("NATUREZA") > 0)        return true;
		
		if (configuracaoMetaVO.asInt("PRODUTO") > 0 && 
		    configuracaoMetaVO.asInt("PERIODO") == TimeUtils.TipoPeriodo.PERIODO_UNICO.ordinal()) return true;

		return false;
	}
	
	/**
	 * Identifica se algum critério de rateio possui o marcador 'Automático'.
	 * @return <code>true</code> se houver critério com 'Automático', caso contrário <code>false</code>.
	 */
	public static boolean temCriterioRateio() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("CriterioRateio", "this.AUTOMATICO = 'S'");
		Collection<PersistentLocalEntity> criterioRateio = dwfFacade.findByDynamicFinder(finder);		
		// Automatic allocation criteria count only while no budget approval level is active.
		return !temNivelAprovacao() && !criterioRateio.isEmpty();
	}

	/**
	 * Define se a provisão baixada deve ser considerada; atualmente sempre {@code false}.
	 * 
	 * @return {@code true} ou {@code false}.
	 */	
	public static boolean considerarProvisaoBaixada() {
		return false;
	}
	
	/**
	 * Expressão SQL CASE para Negócios Comerciais - Money.
	 * 
	 * @return expressão CASE do Money para Pedidos Comerciais
	 */
	public static Case receitaDespesaComercial() {
		Case sqlCase = QueryBuilder._case();
		// An explicit RECDESP of 1 or -1 wins. A reservation counts as 1, and everything else uses
		// the negated stock effect.
		sqlCase.when("TME.RECDESP = 1 OR TME.RECDESP = -1").then("TME.RECDESP");
		sqlCase.when("ITE.RESERVA = 'S'").then("1");
		sqlCase._else("(ITE.ATUALESTOQUE * -1)");
		return sqlCase;
	}

	/**
	 * Colocar o campo da data como parâmetro do truncamento de datas.
	 * 
	 * @param configuracaoMetaVO
	 * @return Período conforme o TRUNC(DATE)
	 */
	public static Expression buildPeriodo(DynamicVO configuracaoMetaVO) throws Exception {
		// PERIODO holds the enum ordinal, so its meaning depends on the declaration order of
		// TimeUtils.TipoPeriodo. A value outside the enum range throws
		// ArrayIndexOutOfBoundsException.
		TimeUtils.TipoPeriodo tipoPeriodo = TimeUtils.TipoPeriodo.values()[configuracaoMetaVO.asInt("PERIODO")];
		String tipoMeta = configuracaoMetaVO.asString("TIPMETA");
		String campoData = null;
		
		if (AtualizacaoRealizadoUtil.TipoMeta.COMERCIAL.equals(tipoMeta))
			campoData = getDataComercial(configuracaoMetaVO);
		else if (AtualizacaoRealizadoUtil.TipoMeta.FINANCEIRA.equals(tipoMeta))
			campoData = getDataFinanceiro(configuracaoMetaVO);
		
		// Dialeto: 0 = Oracle, 1 = SQL Server
		int tipoBanco = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect();
		if (tipoBanco == 0)
			return new Expression(buildPeriodoForOracle(tipoPeriodo, campoData));		
		if (tipoBanco == 1)
			return new Expression(buildPeriodoForSqlServer(tipoPeriodo, campoData));
		
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04443", new IllegalStateException("Tipo de Banco de Dados Desconhecido"));
	}
	
	private static String buildPeriodoForOracle(TimeUtils.TipoPeriodo tipoPeriodo, String campoData) {
		switch (tipoPeriodo) {
		case DIA:
			return String.format("TRUNC(%s)", campoData);
		case SEMANA:
			return String.format("TRUNC(%s, 'D')", campoData);			
		case DEZENA:
			// Days 1-10 add 0, days 11-20 add 10, and later days add 20. Day 25 gives (25-1)/10 =
			// 2, so the result is the first of the month + 20, which is day 21.
			return String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)", campoData, campoData);
		case QUINZENA:
			// Day 16 gives (16-1)/15 = 1, so the result is the first of the month + 15, which is
			// day 16. Days 1-15 map to day 1.
			return String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)", campoData, campoData);			
		case MES:
			return String.format("TRUNC(%s, 'MM')", campoData);
		case BIMESTRE:
			// Month 6 gives (6-1)/2 = 2, times 2 = 4 months after January, which is the first day
			// of month 5.
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)", campoData, campoData);			
		case TRIMESTRE:
			return String.format("TRUNC(%s, 'Q')", campoData);
		case QUADRIMESTRE:
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)", campoData, campoData);
		case SEMESTRE:
			return String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)", campoData, campoData);
		case ANO:
			return String.format("TRUNC(%s, 'YYYY')", campoData);
		case PERIODO_UNICO:
			return String.format("TRUNC(%s)", campoData);
		}
		
		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05674", new IllegalArgumentException("Tipo de Data Inválido!"));
	}
	
	private static String buildPeriodoForSqlServer(TimeUtils.TipoPeriodo tipoPeriodo, String campoData) {
		switch (tipoPeriodo) {
		case DIA:
			// The datetime is cast to float and floored, which drops the time of day.
			return String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		case SEMANA:
			// With DATEFIRST 7, a Wednesday has dw 4, so the result is date - 4 + 2, which is the
			// Monday before.
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ", campoData, campoData);
		case DEZENA:
			// Day 25 gives date - 25 + 21, which is day 21 of the same month.
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end", campoData, campoData, campoData, campoData);
		case QUINZENA:
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end", campoData, campoData, campoData);			
		case MES:
			return String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1", campoData, campoData);
		case BIMESTRE:
			// Whole months are counted from day zero of datetime and then added back. Month 5
			// gives offset 4, so the result is the first day of month 5 of that year.
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)", campoData, campoData);			
		case TRIMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)", campoData, campoData);
		case QUADRIMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)", campoData, campoData);
		case SEMESTRE:
			return String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)", campoData, campoData);
		case ANO:
			return String.format("dateadd(month,((year(%s)-1900)*12),0)", campoData);
		case PERIODO_UNICO:
			return String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		}
		
		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05675", new IllegalArgumentException("Tipo de Data Inválido!"));
	}
	
	/**
	 * Identificar a qual tipo de quantidade a meta está configurada.
	 * <p>
	 * Por padrão, a quantidade é módulo desde que a operação não seja de entrada.
	 *
	 * @param configuracaoMetaVO
	 * @return Expressão referente ao tipo de quantidade da meta.
	 */
	public static String buildQtdComercial(DynamicVO configuracaoMetaVO) {
		Expression qtdComercial = null;
		if (TipoQuantidade.PESO_BRUTO.equals(configuracaoMetaVO.asString("TIPQTD"))) {
			qtdComercial = QueryBuilder.sum("ITE.QTDNEG * PRO.PESOBRUTO").as("QTD");
		} else {
			if (AtualizacaoRealizadoUtil.ehPeriodoUnico(configuracaoMetaVO)) {
				// In a single-period goal only the pending quantity counts, and entry movements
				// ('E') are subtracted.
				Case tipMov = QueryBuilder._case().when("TGFCAB.TIPMOV = 'E'").then("-1")._else("1");			
				Expression qtd = QueryBuilder.exp("(ITE.QTDNEG - ITE.QTDENTREGUE)");
				qtdComercial = QueryBuilder.sum(qtd.multiply(tipMov)).as("QTD");
			} else {				
				qtdComercial = QueryBuilder.sum("ITE.QTDNEG").as("QTD");
			}
		}
		return qtdComercial.toString();
	}
	
	/**
	 * Identificar o tipo do valor comercial da meta.
	 *
	 * @param configuracaoMetaVO
	 * @return Expressão referente ao tipo do valor da meta.
	 * @throws Exception
	 */
	public static String buildValorComercial(DynamicVO configuracaoMetaVO) throws Exception {
		Expression valorComercial = null;
		if (ehTipoValorDaVendaCompra(configuracaoMetaVO)) {
			if (ehPeriodoUnico(configuracaoMetaVO)) {
				// The item total is prorated to the pending quantity: total / QTDNEG * (QTDNEG -
				// QTDENTREGUE). For example, 100 over 10 units with 4 delivered gives 60.
				valorComercial = QueryBuilder.sum(totalItem().divided("ITE.QTDNEG").multiply("(ITE.QTDNEG - ITE.QTDENTREGUE)")).as("VALOR");
			} else {
				valorComercial = QueryBuilder.sum(totalItem()).as("VALOR");
			}
		} else {
			JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// MargemContribuicaoHelper gets an open session. The session is closed again before
			// the method returns.
			jdbc.openSession();
			
			MargemContribuicaoHelper mcHelper = new MargemContribuicaoHelper(jdbc);
			if (TipoValor.LUCRO.equals(configuracaoMetaVO.asString("TIPVLR"))) {
				// The helper's expression names TGFPRO, which is replaced with the PRO alias used
				// by these queries.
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
	 * Aplica a fórmula de valor total para Pedidos Comerciais - Money.
	 * <p>
	 * ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI
	 */
	public static Expression totalItemBruto() {
		return new Expression("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
	}

	public static Expression totalItem() {
		// The item total is multiplied by VCA.INDITENS, so the outer query must expose the alias
		// VCA.
		return totalItemBruto().multiply("VCA.INDITENS");
	}
			
	/**
	 * Carrega a Query que valida o rateio da TOP;
	 */
	public static Query rateioComercial() {
		// Allocation rows of origin 'E' store the note number in NUFIN. Because of that, the
		// subquery correlates with TGFCAB.NUNOTA, and TGFCAB must be in scope.
		return QueryBuilder.select("R2.NUFIN")
							   .from("TGFRAT R2")
							   .where("R2.ORIGEM = 'E'")
							   .and("R2.NUFIN = TGFCAB.NUNOTA").end();
	}
	
	/**
	 * Carrega a Query que valida o rateio da TOP;
	 */
	public static Query rateioFinanceiro() {
		// Origin 'F' rows are keyed by the financial record itself, FIN.NUFIN.
		return QueryBuilder.select("R1.NUFIN")
							   .from("TGFRAT R1")
							   .where("R1.ORIGEM = 'F'")
							   .and("R1.NUFIN = FIN.NUFIN").end();
	}
	
	/**
	 * Carrega a Query que valida o rateio da nota da TOP;
	 */
	public static Query rateioFinanceiroNotas() {
		// These are note allocations reached from a financial record through FIN.NUNOTA.
		return QueryBuilder.select("R2.NUFIN")
							   .from("TGFRAT R2")
							   .where("R2.ORIGEM = 'E'")
							   .and("R2.NUFIN = FIN.NUNOTA").end();
	}
	
	/**
	 * Carrega a QUERY do critério de rateio.
	 */
	public static Query criterioRateioComercial() {
		Query criterioRateio = QueryBuilder.select("1")
							   .from("TGFCRI C1")
							   .where("C1.AUTOMATICO = 'S'").end();
		
		// This is correlated with TGFCAB, so it works only as a subquery where TGFCAB is in scope.
		// Nature, cost center and project must all match.
		criterioRateio.where().and("C1.CODNAT = TGFCAB.CODNAT");
		criterioRateio.where().and("C1.CODCENCUS = TGFCAB.CODCENCUS");
		criterioRateio.where().and("C1.CODPROJ = TGFCAB.CODPROJ");
		return criterioRateio;
	}

	/**
	 * Carrega a QUERY do critério de rateio.
	 */
	public static Query criterioRateioFinanceiro() {
		Query criterioRateio = QueryBuilder.select("1")
							   .from("TGFCRI C1")
							   .where("C1.AUTOMATICO = 'S'").end();
		
		// This is correlated with FIN, so it works only as a subquery where FIN is in scope.
		criterioRateio.where().and("C1.CODNAT = FIN.CODNAT");
		criterioRateio.where().and("C1.CODCENCUS = FIN.CODCENCUS");
		criterioRateio.where().and("C1.CODPROJ = FIN.CODPROJ");
		return criterioRateio;
	}
		
	/**
	 * Expressão CASE para Receitas e Despesas - Financeiro - Money.
	 * <p>
	 * Se o campo <em>FIN.RECDESP</em> for zero, será utilizado o sinal de <em>FIN.NURENEG</em>.
	 *
	 * @return expressão CASE do Money
	 */
	public static Expression receitaDespesaFinanceiro() {
		// A zero RECDESP takes its sign from NURENEG, giving -1, 0 or 1.
		return QueryBuilder._case().when("FIN.RECDESP = 0").then("SIGN(FIN.NURENEG)")._else("FIN.RECDESP");
	}

	/**
	 * Query que soma os impostos de retenção.
	 * @return {@link Query}
	 */
	public static Query somaImpostoFinanceiro() {
		// Only rows with TIPIMP = -1 are summed.
		return QueryBuilder.select(QueryBuilder.sum("VALOR"))
							   .from("TGFIMF I")
							   .where("I.NUFIN = FIN.NUFIN")
							   .and("I.TIPIMP = -1").end();
	}
	
	/**
	 * Aplica a coluna de data conforme a definição.
	 * 
	 * @param configuracaoMetaVO
	 * @return String
	 */
	public static String getDataFinanceiro(DynamicVO configuracaoMetaVO) {
		String tipoData = configuracaoMetaVO.asString("TIPODATA");

		if (TipoData.NEGOCIACAO.equals(tipoData))
			return "FIN.DTNEG";
		if (TipoData.VENCIMENTO.equals(tipoData))
			return "FIN.DTVENC";
		if (TipoData.BAIXA.equals(tipoData))
			return "FIN.DHBAIXA";
		if (TipoData.LANCAMENTO.equals(tipoData))
			return "FIN.DHMOV";
		if (TipoData.ENTRADA_SAIDA.equals(tipoData))
			return "FIN.DTENTSAI";
		// This returns null when TIPODATA matches none of the known types.
		return null;		
	}

	/**
	 * Aplica a coluna de data conforme a definição.
	 * 
	 * @param configuracaoMetaVO
	 * @return String
	 */
	public static String getDataComercial(DynamicVO configuracaoMetaVO) throws Exception {
		if (TipoData.ENTRADA_SAIDA.equals(configuracaoMetaVO.asString("TIPODATA"))) {
			return "TGFCAB.DTENTSAI";
		} else if (TipoData.LANCAMENTO.equals(configuracaoMetaVO.asString("TIPODATA"))) {
			return "TGFCAB.DTMOV";
		}

		// Any type other than entry/exit or posting falls back to the negotiation date.
		return "TGFCAB.DTNEG";
	}

	/**
	 * Monta a ordem de todos os significativos e facilita agrupar os dados
	 * conforme o código do significativo.
	 * 
	 * @param configuracaoMetaVO
	 * @return {@link ConfiguradorCampos}
	 */
	public static ConfiguradorCampos carregaConfiguracoesCampos(DynamicVO configuracaoMetaVO) throws Exception {
		ConfiguradorCampos configurador = new ConfiguradorCampos();
		configurador.carregaConfiguracao(configuracaoMetaVO);
		return configurador;
	}
			
	public interface TipoMeta {
		String COMERCIAL = "C";
		String FINANCEIRA = "F";
	}
	
	public interface TipoData {
		String NEGOCIACAO = "N";
		String VENCIMENTO = "V";
		String BAIXA = "B";
		String LANCAMENTO = "L";
		String ENTRADA_SAIDA = "E";
	}
	
	public interface TipoValor {
		/** Aplicação da fórmula entre o valor da venda e compra. */
		String VALOR = "V";
		String LUCRO = "L";
		String MARGEM_CONTRIBUICAO = "M";
	}
	
	public interface TipoQuantidade {
		String PESO_BRUTO = "P";
	}
	
	/**
	 * Armazena a ordem de todos os significativos, usada para o select e o group by.
	 *
	 */
	public static class ConfiguradorCampos {
		
		/** Índice do significativo com a coluna que deve ser acrescentada ao SELECT. */
		private Map<Integer, String> camposSelectPorOrdem;
		
		/** Índice do significativo com a coluna que deve ser acrescentada ao GROUP. */
		private Map<Integer, String> camposGroupByPorOrdem;
		
		/** Índice do significativo com a coluna não qualificada do significativo. */
		private Map<Integer, String> camposNaoQualificadosPorOrdem;
		
		private ConfiguradorCampos() {			
			// TreeMap keeps the orders ascending, and that ascending order is the column order of
			// SELECT and GROUP BY.
			camposSelectPorOrdem = new TreeMap<Integer, String>();
			camposGroupByPorOrdem = new TreeMap<Integer, String>();
			camposNaoQualificadosPorOrdem = new TreeMap<Integer, String>();
		}
		
		/**
		 * Carrega os campos de acordo com a definição da meta.
		 * 
		 * @param configuracaoMetaVO
		 */
		private void carregaConfiguracao(DynamicVO configuracaoMetaVO) throws Exception {
			String tipoMeta = configuracaoMetaVO.asString("TIPMETA");			
			
			// Campos que têm substitutos para as consultas, utilizando como base a Região.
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
				
				// Campos sujeitos a substituição, dependendo da consulta.
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("VENDITEM"), "ITE.CODVEND");

				int campoVendedorItem = configuracaoMetaVO.asInt("VENDITEM");
				int campoExecutante = configuracaoMetaVO.asInt("EXECUTANTE");
				// When both seller-item and executor are used, each keeps its own column.
				// Otherwise the executor is selected under the name CODVEND, so it fills the
				// seller column.
				if (campoVendedorItem != 0 && campoExecutante != 0)
					camposSelectPorOrdem.put(campoExecutante, "ITE.CODEXEC");
				else
					camposSelectPorOrdem.put(campoExecutante, "ITE.CODEXEC AS CODVEND");

				int codigoGerente = configuracaoMetaVO.asInt("CODGER");
				if (codigoGerente != 0) {
					// With both seller fields present, the executor's manager is also selected,
					// under the name GEREXEC.
					if (campoVendedorItem != 0 && campoExecutante != 0) {
						// campoVendedorItem && campoExecutante
						camposSelectPorOrdem.put(codigoGerente, "TGFVEN.CODGER, VEX.CODGER AS GEREXEC");
					} else if (campoVendedorItem == 0 && campoExecutante == 0) {
						// !campoVendedorItem && !campoExecutante
						Collection<DynamicVO> camposSubstitutos = configuracaoMetaVO.asCollection("CampoSubstituto");
						// With neither seller-item nor executor, the manager is selected only if
						// it has a registered substitute.
						for (DynamicVO campoSubstitutoVO : camposSubstitutos) {
							// Campos sujeitos à substituição.
							if (campoSubstitutoVO.asString("CODCAMPO").equals("CODGER")) {
								camposSelectPorOrdem.put(codigoGerente, "TGFVEN.CODGER");
								break;
							}
						}
					} else {
						// campoVendedorItem || campoExecutante
						camposSelectPorOrdem.put(codigoGerente, "TGFVEN.CODGER");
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
								
				// In financial goals the manager is always taken from TGFVEN.CODGER, with no
				// seller-item or executor variants.
				camposSelectPorOrdem.put(configuracaoMetaVO.asInt("CODGER"), "TGFVEN.CODGER");
			}
			
			// Fields left unconfigured have order 0, so they all land on key 0, each overwriting
			// the last. Removing that key keeps only configured fields. Two fields sharing one
			// order also collapse, and the later put wins.
			camposSelectPorOrdem.remove(0);
			for (Map.Entry<Integer, String> entry : camposSelectPorOrdem.entrySet()) {
				String campo = entry.getValue();
				// The alias is dropped for GROUP BY. For example, "ITE.CODEXEC AS CODVEND" groups
				// by "ITE.CODEXEC". An "AS" at position 0 is not treated as an alias.
				int indiceAs = campo.indexOf("AS");
				if (indiceAs > 0)
					camposGroupByPorOrdem.put(entry.getKey(), campo.substring(0, indiceAs).trim());
				else
					camposGroupByPorOrdem.put(entry.getKey(), campo);
			}
			
			// Atualiza os campos não qualificados de acordo com as abreviações deles.
			for (Map.Entry<Integer, String> entry : camposGroupByPorOrdem.entrySet()) {
				String campo = entry.getValue();
				// The table prefix is stripped. For example, "TGFCAB.CODVEND" becomes "CODVEND",
				// while an entry with no dot is kept as is.
				int indicePonto = campo.indexOf(".");
				if (indicePonto > 0)
					camposNaoQualificadosPorOrdem.put(entry.getKey(), campo.substring(indicePonto + 1).trim());
				else
					camposNaoQualificadosPorOrdem.put(entry.getKey(), campo.trim());
			}
			
			// This must run after both maps are built, because each substitute's alias is read
			// from the unqualified-name map.
			aplicaCamposSubstitutos(configuracaoMetaVO);
		}
		
		/**
		 * Consulta os campos de substituição no banco de dados e carrega eles de
		 * acordo com os campos configurados para a meta.
		 * 
		 * @param configuracaoMetaVO
		 * @throws Exception
		 */
		private void aplicaCamposSubstitutos(DynamicVO configuracaoMetaVO) throws Exception {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Only substitutes with both the original field and the substitute field filled in are
			// applied.
			String where = "this.CODMETA = ? AND trim(this.CODCAMPO) IS NOT NULL AND trim(this.CAMPOSUBSTITUTO) IS NOT NULL";
			FinderWrapper finder = new FinderWrapper("CampoSubstituto", where, new Object[] { configuracaoMetaVO.asBigDecimal("CODMETA") });
			Collection<DynamicVO> camposSubstitutos = dwfFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO campoSubstitutoVO : camposSubstitutos) {
				String campoOriginal = campoSubstitutoVO.asString("CODCAMPO");
				// CODCAMPO names a column of the goal configuration, and that column holds the
				// field's order. An order of 0 means the field is not used, so its substitute is
				// ignored.
				int indiceCampo = configuracaoMetaVO.asInt(campoOriginal);
				if (indiceCampo > 0) {
					String campoSubstituto = campoSubstitutoVO.asString("CAMPOSUBSTITUTO");
					camposGroupByPorOrdem.put(indiceCampo, campoSubstituto);
					// The substitute is aliased with the original unqualified name, so outer
					// queries keep reading the same column name. For example, a substitute for
					// TGFCAB.CODVEND is selected as "<substitute> AS CODVEND".
					camposSelectPorOrdem.put(indiceCampo, campoSubstituto + " AS " + camposNaoQualificadosPorOrdem.get(indiceCampo));
				}
			}
		}
	
		public static boolean isRegiaoCampoSubstituto(DynamicVO configuracaoMetaVO) throws Exception {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			String where = "(this.CODMETA = ?) AND (trim(this.CODCAMPO) IS NOT NULL) AND (trim(this.CAMPOSUBSTITUTO) LIKE 'TSIREG.%')";
			FinderWrapper finder = new FinderWrapper("CampoSubstituto", where, new Object[] { configuracaoMetaVO.asBigDecimal("CODMETA") });
			Collection<DynamicVO> camposSubstitutos = dwfFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO campoSubstitutoVO : camposSubstitutos) {
				// This is true only when a region-based substitute belongs to a field that the
				// goal actually uses (order > 0).
				if (configuracaoMetaVO.asInt(campoSubstitutoVO.asString("CODCAMPO")) > 0) return true;
			}
			return false;
		}

		public Map<Integer, String> getCamposNaoQualificados() {
			// Callers get a read-only view of the live map, not a copy.
			return Collections.unmodifiableMap(camposNaoQualificadosPorOrdem);
		}

		public Map<Integer, String> getCamposSelect() {
			return Collections.unmodifiableMap(camposSelectPorOrdem);
		}

		public Map<Integer, String> getCamposGroupBy() {
			return Collections.unmodifiableMap(camposGroupByPorOrdem);
		}		
		
	}

}
