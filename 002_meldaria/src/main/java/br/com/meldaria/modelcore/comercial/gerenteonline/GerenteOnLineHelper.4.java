package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class GerenteOnLineHelper {

	/**
	 * Record type code for revenue. Callers compare it with intValue(), so any other value is
	 * treated as expense.
	 */
	public static BigDecimal RECEITA = BigDecimal.ONE;

	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	private boolean paramVlrLiquido;
	private Timestamp dtInicioDia;
	private Timestamp dtFimDia;
	private Timestamp perIni;
	private Timestamp perFin;
	private String cidades;
	private String estados;

	private String regioesVenda;
	private String agrupamento;

	private boolean isConsiderarProvisoes;

	/**
	 * Daily and month-to-date totals for one record type, as filled by calcularRecDesp.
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
	 * Sets dtInicioDia and dtFimDia on this instance before building the query, so one helper
	 * instance must not serve two overlapping calls.
	 */
	public Collection<Object[]> getTitulosReceitasDespesasPeriodo(final BigDecimal recDesp, final Timestamp dtIni, final Timestamp dtFim, final boolean isPerdidos) throws Exception {
		dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
		dtFimDia = getDayEnd(dtFim);

		NativeSql sql = null;

		if (isPerdidos) {
			// Overdue titles are open titles due on or before :DIA. Otherwise the query takes open
			// titles due after :DATINI and up to :DATFIM.
			sql = filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC <= :DIA", false), recDesp.intValue(), "2");
		} else {
			sql = filtrarReceitasDespesas(loadQueRecDesp(" AND DHBAIXA IS NULL AND DTVENC > :DATINI AND DTVENC <= :DATFIM ", false), recDesp.intValue(), "A_VENCER");
		}

		// Replaces the select list of the base query with the title columns
		sql.getSqlBuf().delete(0, sql.getSqlBuf().indexOf("FROM")).insert(0,
				"SELECT TGFFIN.NUFIN, TGFFIN.DTVENC, TGFFIN.VLRDESDOB, TGFFIN.CODPARC, TGFPAR.NOMEPARC, TGFPAR.RAZAOSOCIAL, TGFFIN.DTNEG, TGFFIN.CODNAT, TGFNAT.DESCRNAT, TGFFIN.CODCENCUS, TSICUS.DESCRCENCUS, TGFFIN.DHBAIXA, TGFFIN.VLRBAIXA, diffdays([onlydate(dbDate())], [onlydate(TGFFIN.DTVENC)]) QTD_DIAS_VENCIMENTO ");

		// The placeholder is replaced without being re-added, so no later filter can inject tables
		// into this query.
		StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TGFNAT, TSICUS ", sql.getSqlBuf(), true);
		sql.appendSql(" AND TGFFIN.CODPARC = TGFPAR.CODPARC ");
		sql.appendSql(" AND TGFFIN.CODNAT = TGFNAT.CODNAT ");
		sql.appendSql(" AND TGFFIN.CODCENCUS = TSICUS.CODCENCUS ");

		ResultSet rs = sql.executeQuery();
		Collection<Object[]> result = new ArrayList<Object[]>();
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;

		while (rs.next()) {
			// Only a parameter value of 0 shows NOMEPARC. A null or any other value shows
			// RAZAOSOCIAL.
			if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
				// Angle brackets become guillemet entities so a name renders as text instead of
				// markup.
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			} else {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			}
			// Thirteen columns in a fixed order. Here DHBAIXA is at index 10, while the by-term
			// rows put it at index 8.
			result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getTimestamp("DTNEG"),
					rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getBigDecimal("CODCENCUS"), rs.getString("DESCRCENCUS"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA"),
					rs.getBigDecimal("QTD_DIAS_VENCIMENTO") });
		}

		return result;
	}

	public ResultadoRecDesp getReceitasPeriodo(final Timestamp dtIni, final Timestamp dtFim) throws Exception {
		dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
		dtFimDia = getDayEnd(dtFim);
		// 1 selects revenue and -1 selects expenses.
		return calcularRecDesp(1);
	}

	public ResultadoRecDesp getReceitas(final Timestamp dtRef) throws Exception {
		atualizarDatas(dtRef);
		return calcularRecDesp(1);
	}

	public ResultadoRecDesp getDespesasPeriodo(final Timestamp dtIni, final Timestamp dtFim) throws Exception {
		dtInicioDia = new Timestamp(TimeUtils.clearTime(dtIni.getTime()));
		dtFimDia = getDayEnd(dtFim);
		return calcularRecDesp(-1);
	}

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
					// The placeholder is put back after the filter's tables so a later filter can
					// still add its own.
					fromBuff.append(filtro.getFrom()).append("\n").append(tablesPlaceHolder);
					StringUtils.replaceString(tablesPlaceHolder, fromBuff.toString(), sql, false);
				} else {
					// A filter that brings tables needs the placeholder in the query. Without it
					// the tables cannot be joined.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03292", new Exception("Paceholder de tabelas nÃ£o foi encontrado na query"));
				}
			}

			if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				if (replaceOnSql == null) {
					if (!replaceLinkExpressions) {
						sql.append(" AND (").append(filtro.getWhere()).append(") ");
					} else {

						String where = filtro.getWhere();
						if (sql.indexOf("/* ${where} */") > -1) {
							for (final String linkExpression : filtro.getLinkExpressions()) {
								// An empty expression would turn the pattern into one that strips
								// every "and" from the clause.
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

	public static void adicionarFiltroPersonalizado(final NativeSql sql, final EntityDAO.CompiledCriteria filtro) throws Exception {
		adicionarFiltroPersonalizado(sql.getSqlBuf(), filtro);
	}

	public static void adicionarFiltroPersonalizado(final NativeSql sql, final EntityDAO.CompiledCriteria filtro, final String placeHolder) throws Exception {
		adicionarFiltroPersonalizado(sql.getSqlBuf(), filtro, placeHolder);
	}

	public static void adicionarFiltroCentalCertificacao(final NativeSql sql, final String tabela, final BigDecimal userId) throws Exception {
		adicionarFiltroCentalCertificacao(sql, tabela, tabela, userId);
	}

	public static void adicionarFiltroCentalCertificacao(final NativeSql sql, final String tabela, final String alias, final BigDecimal userId) throws Exception {
		// User 0 gets no certification restriction. A null userId fails here.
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
				// The generated names are consumed in the same order as the parameter values. More
				// values than names makes next() throw.
				final Iterator<String> namedParamsIterator = namedParams.iterator();

				for (final Object paramValue : filtro.getParametros()) {
					final String paramName = namedParamsIterator.next();
					sql.setNamedParameter(paramName, paramValue);
				}
			}
		}
	}

	public Collection<Object[]> getTitulosReceitasDespesasPorPrazo(final BigDecimal recDesp, final BigDecimal prazoInicial, final BigDecimal prazoFinal) throws Exception {
		return getTitulosReceitasDespesasPorPrazo(recDesp, prazoInicial, prazoFinal, false);
	}

	public Collection<Object[]> getTitulosReceitasDespesasPorPrazo(final BigDecimal recDesp, final BigDecimal prazoInicial, final BigDecimal prazoFinal, final boolean somenteNaoBaixados)
			throws Exception {
		return getTitulosReceitasDespesasPorPrazo(recDesp, prazoInicial, prazoFinal, somenteNaoBaixados, false);
	}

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

		// The view is aliased TGFFIN so the joins and filters below keep referring to TGFFIN. The
		// alias map key follows the same switch.
		if (paramVlrLiquido) {
			sql.appendSql("   TGFFIN.VLRLIQUIDO ");
			sql.appendSql(" FROM VGFFIN TGFFIN, ");
		} else {
			sql.appendSql("   TGFFIN.VLRDESDOB ");
			sql.appendSql(" FROM TGFFIN , ");
		}

		sql.appendSql("   TGFPAR, TGFNAT ");

		// TSICID is joined only when a state filter exists. This join must stay in step with the
		// join condition below.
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

		// Grouping "T" uses the perIni/perFin period and ignores both term arguments.
		if ("T".equalsIgnoreCase(agrupamento)) {
			sql.appendSql(" AND DTVENC >= :DTINI ");
			sql.appendSql(" AND DTVENC <= :DTFIN ");
		} else if (prazoFinal.intValue() == 0) {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) = 0");
		} else if (prazoFinal.intValue() < 0) {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) < :PRAZOINICIAL");
			// When the final term is one below the initial one, there is no lower bound. For
			// example, initial -30 and final -31 returns everything more than 30 days overdue.
			if (prazoFinal.intValue() != prazoInicial.subtract(BigDecimal.ONE).intValue()) {
				sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) >= :PRAZOFINAL");
			}
		} else {
			sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) > :PRAZOINICIAL");
			// When the final term is one above the initial one, there is no upper bound. For
			// example, initial 30 and final 31 returns everything due after 30 days. Initial 0 and
			// final 30 returns days 1 to 30.
			if (prazoFinal.intValue() != prazoInicial.add(BigDecimal.ONE).intValue()) {
				sql.appendSql(" AND (TGFFIN.DTVENC - onlydate(dbdate())) <= :PRAZOFINAL");
			}
		}

		final Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put(paramVlrLiquido ? "ViewFinanceiro" : "Financeiro", "TGFFIN");
		manualAlias.put("Parceiro", "TGFPAR");
		manualAlias.put("Natureza", "TGFNAT");

		if (recDesp.intValue() == RECEITA.intValue()) {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.receitas", manualAlias));
		} else {
			adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.despesas", manualAlias));
		}

		// For example, 90 days keeps only titles at most 90 days overdue: DTVENC minus today must
		// be at least -90.
		if (desconsiderarTitulosPerdidos && config.getDiasInadimplencia() > 0) {
			sql.appendSql("  AND  (DTVENC - onlydate(dbdate())) >= - " + config.getDiasInadimplencia());
		}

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
			result.add(new Object[] { rs.getBigDecimal("NUFIN"), rs.getTimestamp("DTVENC"), rs.getBigDecimal("VLRDESDOB"), rs.getBigDecimal("CODPARC"), parceiroNormalized, rs.getTimestamp("DTNEG"),
					rs.getBigDecimal("CODNAT"), rs.getString("DESCRNAT"), rs.getTimestamp("DHBAIXA"), rs.getBigDecimal("VLRBAIXA") });
		}

		return result;
	}

	public Map<String, BigDecimal> getReceitasDespesas(final BigDecimal recDesp, final BigDecimal[] periodos) throws Exception {
		final NativeSql sql = new NativeSql(jdbc);

		sql.appendSql(" SELECT ");

		// With "T" every row goes into one bucket keyed "0" and there is no GROUP BY.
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

		// TGFPAR is needed as soon as any quick filter on city, state or sales region is set. Its
		// join conditions are added further down.
		if (cidades != null || estados != null || regioesVenda != null) {
			sql.appendSql(" , TGFPAR ");
		}

		if (estados != null) {
			sql.appendSql(" , TSICID ");
		}

		// Slot for tables brought by the custom revenue or expense filter.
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

		if ("T".equalsIgnoreCase(agrupamento)) {
			sql.appendSql(" AND DTVENC >= :DTINI ");
			sql.appendSql(" AND DTVENC <= :DTFIN ");
			sql.setNamedParameter("DTINI", perIni);
			sql.setNamedParameter("DTFIN", perFin);
		} else {
			// The GROUP BY must repeat exactly the CASE expression used in the select list.
			sql.appendSql(" GROUP BY ");
			sql.appendSql(getCaseReceitas(periodos));
		}

		sql.setNamedParameter("RECDESP", recDesp);

		final ResultSet rs = sql.executeQuery();
		final Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();

		while (rs.next()) {
			// Rows whose bucket expression is null are discarded. Null sums count as zero.
			if (rs.getString(1) != null) {
				result.put(rs.getString(1), BigDecimalUtil.getValueOrZero(rs.getBigDecimal(2)));
			}
		}

		return result;
	}
}
