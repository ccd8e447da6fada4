package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the sales NativeSql queries from SQL templates. Tables, joins, filters and computed
 * columns are spliced in by replacing placeholder comments, and the date parameters are bound
 * before returning.
 */
public class VendasHelper {
	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	private MargemContribuicaoHelper margemContribuicao;
	private boolean paramUsaComissaoMultipla;
	private boolean paramRegiaoPorVend;
	private boolean paramTemCusVarReg;
	private boolean paramTemCusVarParc;
	private boolean paramTemCusVarTit;
	private BigDecimal paramTemComissao;
	private FiltersGOL filtersGOL;

	/**
	 * Vendas por vendedor/telemarketing de parceiro
	 */
	public NativeSql getVendasVendedorTelemarketingParceiros(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		// UNION, not UNION ALL, so a row repeated across the active, inactive and new parts
		// appears once.
		processVendaVendedorTelemarketing(sql, "queParcAtivos.sql", "PAR.CODVEND", "VEN");
		sql.appendSql(" UNION ");
		processVendaVendedorTelemarketing(sql, "queParcInativos.sql", "PAR.CODVEND", "VEN");
		sql.appendSql(" UNION ");
		processVendaVendedorTelemarketing(sql, "queParcNovos.sql", "PAR.CODVEND", "VEN");

		// Filters run after the whole UNION is built, so they act on the placeholders of every
		// part.
		if (filtersGOL != null) {
			if (filtersGOL.getVendedores() != null) {
				// Vendor filtering uses CAB.CODVEND at the active-partner marker but PAR.CODVEND
				// at the inactive one.
				filtersGOL.addCondition(sql, "/* ${WHERE_GOL_PARC_ATIVOS} */", SQLUtils.buildINClauseByValues("CAB.CODVEND", filtersGOL.getVendedores()));
				filtersGOL.addCondition(sql, "/* ${WHERE_GOL_PARC_INATIVOS} */", SQLUtils.buildINClauseByValues("PAR.CODVEND", filtersGOL.getVendedores()));
			}
			if (filtersGOL.getParceiros() != null) {
				filtersGOL.addCondition(sql, "/* ${WHERE_GOL} */", SQLUtils.buildINClauseByValues("PAR.CODPARC", filtersGOL.getParceiros()));
			}
			if (!filtersGOL.isAgrupamentoPorVendedor()) {
				// Each replacement writes the placeholder back after the inserted text, so later
				// substitutions that target the same marker still find it. A replacement that
				// drops the marker would silently stop the joins and filters that follow.
				StringUtils.replaceString("/* ${TABELAS_GOL} */", " , TGFVEN VEN /* ${TABELAS_GOL} */ ", sql.getSqlBuf());
				StringUtils.replaceString("/* ${WHERE_GOL} */", " AND PAR.CODVEND = VEN.CODVEND /* ${WHERE_GOL} */ ", sql.getSqlBuf());
			}
		}

		// Appended after all parts, so the ordering applies to the whole UNION.
		sql.appendSql(" ORDER BY TIPO");

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Vendas itens mais vendidos por vendedor/telemarketing de parceiro
	 */
	public NativeSql getVendasVendedorTelemarketingItensVendidos(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		processVendaVendedorTelemarketing(sql, "queVendItemVendidos.sql", "CAB.CODVEND", "VEN");

		sql.appendSql(" ORDER BY TIPO");

		// Filters are applied after ORDER BY is appended; this works because they act on
		// placeholders already in the buffer, not on the end of the text.
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql);
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put("TABLE_ALIAS", "CAB");
			filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", aliases, false);
			if (!filtersGOL.isAgrupamentoPorVendedor()) {
				StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN VEN /* ${tabelas} */ ", sql.getSqlBuf());
				StringUtils.replaceString("/* ${WHERE_GOL} */", " AND CAB.CODVEND = VEN.CODVEND /* ${WHERE_GOL} */ ", sql.getSqlBuf());
			}
		}

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Total de vendas do dia
	 */
	public NativeSql getVendasVendedorTelemarketingFatDia(Timestamp data) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		processVendaVendedorTelemarketing(sql, "queVendFatDia.sql", "TGFCAB.CODVEND");

		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
			filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
		}

		// The leading comma is needed because the expression is spliced after an existing select
		// column. The venda expression is renamed from VALORVENDA to TOTAL.
		StringUtils.replaceString("/* ${campos.TOTAL} */",
				"," + margemContribuicao.buildVenda().replace("VALORVENDA", "TOTAL"), sql.getSqlBuf(), false);

		// Both bounds get the same timestamp, so the query covers that single day.
		sql.setNamedParameter("DT.INI", data);
		sql.setNamedParameter("DT.FIN", data);
		return sql;
	}

	/**
	 * Vendas por vendedor/telemarketing.
	 */
	public NativeSql getVendasVendedorTelemarketingFat(Timestamp dataIni, Timestamp dataFin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		processVendaVendedorTelemarketing(sql, "queVendFatDia.sql", "TGFCAB.CODVEND");

		// Dialect code 1 is taken as SQL Server. Only on that dialect are the TGFPAR/TSIREG joins
		// added for the variable-cost parameters. Other dialects get only the GOL join and filter.
		boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
		if (ehSQLServer) {
			// When regional variable cost is on and region is not per vendor, region comes through
			// the partner (TGFPAR.CODREG). No GOL join or filter is applied in this branch.
			if (paramTemCusVarReg && !paramRegiaoPorVend) {
				StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TSIREG REG /* ${tabelas} */", sql.getSqlBuf(), false);
				StringUtils.replaceString("/* ${where} */", " AND TGFPAR.CODPARC = TGFCAB.CODPARC AND REG.CODREG = TGFPAR.CODREG /* ${where} */", sql.getSqlBuf(), false);
			} else {
				if (paramTemCusVarParc) {
					StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(), false);
					StringUtils.replaceString("/* ${where} */", " AND TGFPAR.CODPARC = TGFCAB.CODPARC /* ${where} */", sql.getSqlBuf(), false);
				}
				// Here region comes through the vendor (TGFVEN.CODREG). It can be combined with
				// the TGFPAR join above, which uses a separate marker.
				if (paramTemCusVarReg) {
					StringUtils.replaceString("/* ${tabelas} */", ", TSIREG REG /* ${tabelas} */", sql.getSqlBuf(), false);
					StringUtils.replaceString("/* ${where} */", " AND REG.CODREG = TGFVEN.CODREG /* ${where} */", sql.getSqlBuf(), false);
				}
				if (filtersGOL != null) {
					// Picks addJoinEstado when TGFPAR was already joined above; otherwise it falls
					// back to the plain GOL join.
					if ((paramTemCusVarReg && !paramRegiaoPorVend) || paramTemCusVarParc) {
						filtersGOL.addJoinEstado(sql);
						filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
					} else {
						filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
						filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
					}
				}
			}
		} else if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
			filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
		}

		StringUtils.replaceString("/* ${campos.TOTAL} */", "," + margemContribuicao.buildVenda().replace("VALORVENDA", "TOTAL"), sql.getSqlBuf(), false);
		StringUtils.replaceString("/* ${campos.MARGEMCONTRIBUICAO} */", "," + margemContribuicao.buildMargem(), sql.getSqlBuf(), false);

		// intValue() truncates, so a fractional setting such as 0.5 counts as 0 and leaves the
		// TGFCCM join commented out.
		if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}

		if (paramTemCusVarTit) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		// The configured date type must exist in TIPO_DATA_QUERY, or this call fails on null. The
		// "TGFCAB." prefix is stripped so the bare column name is passed, e.g. "TGFCAB.X" becomes
		// "X".
		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()).replace("TGFCAB.", "");
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		sql.setNamedParameter("DT.INI", dataIni);
		sql.setNamedParameter("DT.FIN", dataFin);
		return sql;
	}

	/**
	 * Metas dos vendedores/telemarketing.
	 */
	public NativeSql getVendasVendedorTelemarketingMeta(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		processVendaVendedorTelemarketing(sql, "queVendMetas.sql", "MET.CODVEND", "VEN");

		if (filtersGOL != null && !filtersGOL.isAgrupamentoPorVendedor()) {
			StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN VEN /* ${tabelas} */ ", sql.getSqlBuf());
			StringUtils.replaceString("/* ${WHERE_GOL} */", " AND MET.CODVEND = VEN.CODVEND /* ${WHERE_GOL} */ ", sql.getSqlBuf());
		}

		// This query uses DAT.INI/DAT.FIN, not DT.INI/DT.FIN. The meta code comes from parameter
		// com.gol.cod.meta.
		sql.setNamedParameter("CODMETA", MGECoreParameter.getParameter("com.gol.cod.meta"));
		sql.setNamedParameter("DAT.INI", dtInicio);
		sql.setNamedParameter("DAT.FIN", dtFim);
		return sql;
	}

	/**
	 * Faturamento por parceiro.
	 */
	public NativeSql getVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		// The end date is adjusted first, so isMensal and getParceiros both see the adjusted
		// value.
		dtFim = ajustarDataFim(dtFim);
		// GOL mode always forces the monthly layout, whatever the period length.
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
		NativeSql sql = loadQueVendasParceiroFaturamento(mensal, parceiros);

		// ORDER BY ANOMES is added only when no GOL filters are set.
		if (filtersGOL == null) {
			sql.appendSql(" ORDER BY ANOMES");
		}
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Detalhes Notas de venda por parceiro (faturamento).
	 */
	public NativeSql getDetalhesNotasVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		return processNotasVendasParceiro("queDetalhesNotasFaturamento.sql", codParc, dtInicio, dtFim);
	}

	/**
	 * Notas de venda por parceiro (faturamento).
	 */
	public NativeSql getNotasVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		return processNotasVendasParceiro("queFat.sql", codParc, dtInicio, dtFim);
	}

	/**
	 * Margem de contribuição por parceiro.
	 */
	public NativeSql getVendasParceiroMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
		Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
		NativeSql sql = loadQueVendasParceiroMargemContribuicao(isMonthly, parceiros);

		if (filtersGOL == null) {
			sql.appendSql(" ORDER BY ANOMES");
		}
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Notas de venda por parceiro (margem de contribuição).
	 */
	public NativeSql getNotasVendasParceiroMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		return processNotasVendasParceiro("queMC.sql", codParc, dtInicio, dtFim);
	}

	/**
	 * Lucro por parceiro.
	 */
	public NativeSql getVendasParceiroLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
		Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
		NativeSql sql = loadQueVendasParceiroLucro(isMonthly, parceiros);

		if (filtersGOL == null) {
			sql.appendSql(" ORDER BY ANOMES");
		}
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Notas de venda por parceiro (lucro).
	 */
	public NativeSql getNotasVendasParceiroLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		return processNotasVendasParceiro("queMC.sql", codParc, dtInicio, dtFim);
	}

	/**
	 * Faturamento Geral por parceiro.
	 */
	public NativeSql getVendasParceiroGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
		// This method always passes false. The rentabilidade variant passes true only when codParc
		// is null.
		NativeSql sql = loadQueVendasParceiroGeral(false, parceiros);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Rentabilidade Geral por parceiro.
	 */
	public NativeSql getVendasParceiroGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
		NativeSql sql = loadQueVendasParceiroGeral(codParc == null, parceiros);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);

		if (codParc != null && !"999999".equals(codParc.toString())) {
			StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
			sql.setNamedParameter("CODPARC", codParc);
		}
		return sql;
	}

	//Vendas por Grupo de produto

	/**
	 * Faturamento por Grupo de produto.
	 */
	public NativeSql getVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		// In the group methods isMensal runs on the end date before ajustarDataFim, unlike the
		// partner and brand methods.
		boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoFaturamento(isMonthly, getGruposProduto(dtInicio, dtFim));

		sql.appendSql(" ORDER BY ANOMES");
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Detalhes Notas de venda por Grupo de produto (faturamento).
	 */
	public NativeSql getDetalhesNotasVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		return processNotasVendasGrupo("queDetalhesNotasFaturamento.sql", codGrupoProd, dtInicio, dtFim);
	}

	/**
	 * Notas de venda por Grupo de produto (faturamento).
	 */
	public NativeSql getNotasVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		return processNotasVendasGrupo("queFat.sql", codGrupoProd, dtInicio, dtFim);
	}

	/**
	 * Margem de contribuição por Grupo de produto.
	 */
	public NativeSql getVendasGrupoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoMargemContribuicao(isMonthly, getGruposProduto(dtInicio, dtFim));

		sql.appendSql(" ORDER BY ANOMES");
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Notas de venda por Grupo de produto (margem de contribuição).
	 */
	public NativeSql getNotasVendasGrupoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		return processNotasVendasGrupo("queMC.sql", codGrupoProd, dtInicio, dtFim);
	}

	/**
	 * Lucro por Grupo de produto.
	 */
	public NativeSql getVendasGrupoLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoLucro(isMonthly, getGruposProduto(dtInicio, dtFim));

		sql.appendSql(" ORDER BY ANOMES");
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Notas de venda por Grupo de produto (lucro).
	 */
	public NativeSql getNotasVendasGrupoLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		return processNotasVendasGrupo("queMC.sql", codGrupoProd, dtInicio, dtFim);
	}

	/**
	 * Faturamento Geral de Vendas por Grupo de produto.
	 */
	public NativeSql getVendasGrupoGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoGeral(getGruposProduto(dtInicio, dtFim));

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;

	}

	/**
	 * Rentabilidade Geral de Vendas por Grupo de produto.
	 */
	public NativeSql getVendasGrupoGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoGeral(getGruposProduto(dtInicio, dtFim));

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);

		if (codGrupoProd != null && !"999999".equals(codGrupoProd.toString())) {
			StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
			sql.setNamedParameter("CODGRUPOPROD", codGrupoProd);
		}
		return sql;
	}

	// Vendas por Marca

	/**
	 * Faturamento por Marca.
	 */
	public NativeSql getVendasMarcaFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		NativeSql sql = loadQueVendasMarcaFaturamento(mensal, dtInicio, dtFim);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Margem de contribuição por Marca.
	 */
	public NativeSql getVendasMarcaMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		NativeSql sql = loadQueVendasMarcaMargemContribuicao(mensal, dtInicio, dtFim);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Lucro por Marca.
	 */
	public NativeSql getVendasMarcaLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		NativeSql sql = loadQueVendasMarcaLucro(mensal, dtInicio, dtFim);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Faturamento Geral por Marca.
	 */
	public NativeSql getVendasMarcaGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasMarcaGeral(dtInicio, dtFim);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}
}
