package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VendasHelper {

    private JdbcWrapper jdbc;

    private GerenteOnLineConfig config;
    private MargemContribuicaoHelper margemContribuicao;

    private boolean paramUsaComissaoMultipla;
    private boolean paramRegiaoPorVend;
    private boolean paramTemCusVarReg;
    private boolean paramTemCusVarParc;
    private BigDecimal paramTemComissao;
    private FiltersGOL filtersGOL;
    private boolean agruparPorMes;

	/**
	 * Fills the brand sales query template. It writes the brand CASE, the date column and the
	 * given fields into the campos placeholder, applies the filters, and appends the GROUP BY.
	 */
	private void prepareQueryVendasMarca(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin, boolean ehFaturamentoMarca) throws Exception {
		Collection<String> marcas = getMarcas(dtIni,dtFin);
		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
		String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda());
		// Rows whose operation has GOLDEV = -1 are dated by the return-date field. All other rows
		// use the sale-date field.
		String dateExpression = "(CASE WHEN TGFTOP.GOLDEV = -1 THEN "+dataDevVenda+" ELSE "+dataVenda+" END)";


		// The LEF_JOIN_TGFCCM marker is handled only when commission is positive and multiple
		// commission is in use.
		if (paramTemComissao.intValue() > 0 && this.paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
		// Strips the table prefix, for example TGFCAB.DTNEG becomes DTNEG, before passing the name
		// to getLeftJoinImpostos.
		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda()).replace("TGFCAB.", "");
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		boolean addSemMarca = false;

		// Only the first null brand is removed, and then the loop stops. It is replaced by the
		// explicit MARCA IS NULL branch, which yields the <SEM MARCA> bucket. The collection from
		// getMarcas must support Iterator.remove.
		Iterator iterator= marcas.iterator();
		while (iterator.hasNext()) {
			String marca = (String) iterator.next();
			if (marca == null) {
				addSemMarca = true;
                iterator.remove();
				break;
			}
		}
		String inMarcas = SQLUtils.buildINClauseByValues("trim(TGFPRO.MARCA)", marcas, 1000, true);
		StringBuffer fieldsBuff = new StringBuffer();

		if (inMarcas != null) {
			fieldsBuff.append("(CASE");
			// If the only brand was null, the list is now empty, and the CASE keeps just the IS
			// NULL and ELSE branches.
			if (!marcas.isEmpty()) {
			fieldsBuff.append(" WHEN ");
			fieldsBuff.append(inMarcas);
			fieldsBuff.append(" THEN trim(TGFPRO.MARCA)");
			}
			if (addSemMarca) {
				fieldsBuff.append(" WHEN TGFPRO.MARCA IS NULL");
				fieldsBuff.append(" THEN '<SEM MARCA>'");
			}
			fieldsBuff.append(" ELSE 'OUTROS' END)");
		} else {
			fieldsBuff.append("(CASE WHEN TGFPRO.MARCA IS NULL");
			fieldsBuff.append(" THEN '<SEM MARCA>'");
			fieldsBuff.append(" ELSE upperText(trim(TGFPRO.MARCA)) END)");
		}

		// The expression is captured before the alias is appended, so the same text can be reused
		// verbatim in the GROUP BY.
		String codExpression = fieldsBuff.toString();
		fieldsBuff.append(" AS MARCA,");

		String descrProdExp = null;

		// dados por ano/mes
		if (!rentabilidade) {
			if(mensal) {
				fieldsBuff.append(" yearMonth");
			} else {
				fieldsBuff.append(" onlyDate");
			}

            fieldsBuff.append(dateExpression+" AS ANOMES, ");
		}

		fieldsBuff.append(fieldsExp);

		StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

		ajustaCustoVariavelQueriesVenda(sql);

		if (this.filtersGOL != null) {
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put("TGFITE", "ITE");

			this.filtersGOL.setFazJoinComTGFITE(true);
			this.filtersGOL.addJoinEstado(sql);
			this.filtersGOL.addJoinParceiro(sql);
			this.filtersGOL.addWhere(sql.getSqlBuf(), aliases,false,false);
		}

		if (margemContribuicao.getParamTemCusVarTit()) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");

		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

		GerenteOnLineHelper
				.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.produtos", manualAlias));

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());

		sql.appendSql(" GROUP BY ").appendSql(codExpression);

		// adiciona no group by se não esta fazendo o sumario detalhar
		if (!rentabilidade) {
			if(mensal) {
				sql.appendSql(", yearMonth");
			} else {
				sql.appendSql(", onlyDate");
			}

			// The date expression is appended with no separator, so the GROUP BY reads
			// yearMonth(CASE ...) or onlyDate(CASE ...). That text must match the ANOMES column
			// built above word for word.
			sql.appendSql(dateExpression);
		}
	}

	private void prepareQueryVendasProduto(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin) throws Exception {
		prepareQueryVendasProduto(sql, fieldsExp, mensal, rentabilidade, dtIni, dtFin, false);
	}
	/**
	 * Same as the brand version but grouped by product code. It adds a description column when
	 * computing profitability and an optional HAVING on :CODPROD.
	 */
	private void prepareQueryVendasProduto(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin, boolean ehFaturamentoProduto) throws Exception {
		Collection<BigDecimal> produtos = getProdutos(dtIni,dtFin);

        if (paramTemComissao.intValue() > 0 && this.paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
        String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda()).replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		String inProdutos = SQLUtils.buildINClauseByValues("TGFPRO.CODPROD", produtos);
		StringBuffer fieldsBuff = new StringBuffer();

		if (inProdutos != null) {
			fieldsBuff.append("(CASE WHEN ");
			fieldsBuff.append(inProdutos);
			fieldsBuff.append(" THEN TGFPRO.CODPROD");
			// 999999 marks every product outside the list. processNotasVendasProdutoMarca tests
			// for this exact value, so the two must stay in sync.
			fieldsBuff.append(" ELSE ").append("999999").append(" END)");
		} else {
			fieldsBuff.append("TGFPRO.CODPROD");
		}

		// This is captured without the alias because it is reused in the GROUP BY and in the
		// HAVING below. There a CODPROD of 999999 matches the OUTROS bucket.
		String codProdExp = fieldsBuff.toString();
		fieldsBuff.append(" AS CODPROD,");
		fieldsBuff.append(" TGFPRO.MARCA, TGFPRO.COMPLDESC,");

		String descrProdExp = null;

		// dados por produto individual (dentro da marca)
		if (rentabilidade) {
			StringBuffer descrProdExpBuff = new StringBuffer();

			if (inProdutos != null) {
				descrProdExpBuff.append("(CASE WHEN ");
				descrProdExpBuff.append(inProdutos);
				descrProdExpBuff.append(" THEN TGFPRO.DESCRPROD");
				descrProdExpBuff.append(" ELSE 'OUTROS' END)");
			} else {
				descrProdExpBuff.append("TGFPRO.DESCRPROD");
			}

			descrProdExp = descrProdExpBuff.toString();

			fieldsBuff.append(descrProdExp).append(" AS DESCRPROD,");
		} else {
			if(mensal) {
				fieldsBuff.append(" yearMonth");
			} else {
				fieldsBuff.append(" onlyDate");
			}

            // The product query groups by the sale-date field only, with no return-date CASE. The
            // GROUP BY below repeats this text.
            fieldsBuff.append("("+GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())+") AS ANOMES, ");
		}

		fieldsBuff.append(fieldsExp);

		StringUtils.replaceString("/* ${campos} */",fieldsBuff.toString(), sql.getSqlBuf(), false);

		ajustaCustoVariavelQueriesVenda(sql);

		if (this.filtersGOL != null) {
			this.filtersGOL.setFazJoinComTGFITE(true);
			this.filtersGOL.addJoinEstado(sql);
			this.filtersGOL.addJoinParceiro(sql);
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put("TGFITE", "ITE");
			this.filtersGOL.addWhere(sql.getSqlBuf(), aliases,false,false);
		}

		if (margemContribuicao.getParamTemCusVarTit()) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");

		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

		GerenteOnLineHelper
				.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.produtos", manualAlias));

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());

		sql.appendSql(" GROUP BY ").appendSql(codProdExp);
		sql.appendSql(" , TGFPRO.MARCA, TGFPRO.COMPLDESC ");

		// adiciona no group by se não esta fazendo o sumario detalhar
		if (rentabilidade) {
			sql.appendSql(", ").appendSql(descrProdExp);
		} else {
			if(mensal){
				sql.appendSql(", yearMonth");
			}else{
				sql.appendSql(", onlyDate");
			}
			sql.appendSql("("+GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())+")");
		}

		// acrescenta a filtragem por produto especificado
		sql.appendSql("/*$ HAVING ").appendSql(codProdExp).appendSql(" = :CODPROD $*/");
	}

	public static class Nota {

	}
	private NativeSql processNotasVendasProduto(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		return processNotasVendasProduto(queryResourcePath, codProd, dtInicio, dtFim, false);
	}

	/**
	 * Builds the query that lists the notes behind one product, one brand or one OUTROS bucket,
	 * ordered by negotiation date and bound to DT.INI and DT.FIN.
	 */
	private NativeSql processNotasVendasProduto(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamentoProduto) throws Exception {
		return processNotasVendasProdutoMarca(queryResourcePath, codProd, dtInicio, dtFim, ehFaturamentoProduto, null);
	}

	private NativeSql processNotasVendasProdutoMarca(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamentoProduto, String marca) throws Exception {

		// A null product code means the notes are selected by brand.
		boolean ehMarca = codProd == null ? true:false;

		NativeSql sql = new NativeSql(this.jdbc);
		sql.loadSql(this.getClass(), queryResourcePath);

		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");

		this.margemContribuicao.arrumarQueryCustoPor(sql);

		if (this.filtersGOL != null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
			this.filtersGOL.setFazJoinComTGFITE(true);
			this.filtersGOL.addJoinEstado(sql);
			// TGFPAR is joined only if the loaded query text does not already mention it, which
			// avoids a duplicate table reference.
			if (!sql.getSqlBuf().toString().contains("TGFPAR"))
				this.filtersGOL.addJoinParceiro(sql);
			
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put("TGFITE", "ITE");
			this.filtersGOL.addWhere(sql.getSqlBuf(), aliases,false,true);
		}
		if (ehFaturamentoProduto) {
			StringUtils.replaceString("/* ${campos} */", " TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA, " +
					"SUM( ((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS) * CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END * TGFTOP.GOLDEV ) AS VALORVENDAPRODUTO ", sql.getSqlBuf(), false);
		} else {
			StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
		}

		// Não considerar as notas de bonificação
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");

		// filtra pelos tipos de movimento informados
		if (this.filtersGOL != null && this.filtersGOL.getTipoMovimentos() != null) {
			sql.appendSql(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFTOP.TIPMOV", this.filtersGOL.getTipoMovimentos()));
			// When movement types are given explicitly, the GOLSINAL = -1 condition is removed
			// from the query text.
			StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "", sql.getSqlBuf());
		}

		// Codes 999999 and brands containing OUTROS are the catch-all buckets built by the CASE
		// expressions in the two prepare methods, so this branch excludes the listed items instead
		// of matching one value. It reads the filtersGOL dates, so this path needs filtersGOL to
		// be set.
		if ((codProd != null && "999999".equals(codProd.toString()))
				|| (marca != null && marca.toUpperCase().indexOf("OUTROS") > -1)) {
			Collection<String> marcas = getMarcas(this.filtersGOL.getFilterDtini(), this.filtersGOL.getFilterDtfim());
			boolean temSemMarca = false;
			Iterator iterator= marcas.iterator();
			while (iterator.hasNext()) {
				String marcaStr = (String) iterator.next();
				if (marcaStr == null) {
					temSemMarca = true;
                    iterator.remove();
					break;
				}
			}

			if (marca == null) {
				// The product OUTROS bucket is every product not in the product list for the
				// filter period.
				Collection<BigDecimal> produtos = getProdutos(this.filtersGOL.getFilterDtini(), this.filtersGOL.getFilterDtfim(), true);
				String inProdutos = SQLUtils.buildNOTINClauseByValues("TGFPRO.CODPROD", produtos);
				sql.appendSql(" AND ");
				sql.appendSql(inProdutos);
			} else {
				if (marcas != null) {
					sql.appendSql(" AND ");
					// An empty list means the only listed brand was null, so OUTROS is every
					// product that has a brand.
					if (marcas.isEmpty()) {
						sql.appendSql(" trim(TGFPRO.MARCA) IS NOT NULL ");
					} else {
						sql.appendSql(SQLUtils.buildINClauseByValuesWithQuotes("trim(TGFPRO.MARCA) NOT", marcas));
					}
				}
			}

		} else {
			if (ehMarca) {
				// <SEM MARCA> is the label the brand CASE gives to null brands, so a match here
				// filters on MARCA IS NULL rather than binding the label.
				if (marca != null && marca.indexOf("<SEM MARCA>") > -1) {
					sql.appendSql(" AND TGFPRO.MARCA IS NULL ");
				} else {
					sql.appendSql(" AND TGFPRO.MARCA = :MARCA");
					sql.setNamedParameter("MARCA", marca);
				}
			} else {
				sql.appendSql(" AND TGFPRO.CODPROD = :CODPROD");
				sql.setNamedParameter("CODPROD", codProd);

			}
		}

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("ItemNota", "ITE");
		manualAlias.put("ViewCabecalhoNota", "VCA");
		manualAlias.put("Produto", "TGFPRO");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("Vendedor", "VEN");
		manualAlias.put("Custo", "CUS");
		manualAlias.put("EmpresaFinanceiro", "EMP");

		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

		GerenteOnLineHelper
				.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.produtos", manualAlias));

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());

		if (ehFaturamentoProduto && filtersGOL == null ) {
			// These columns are the non-aggregated columns of the faturamento field list, which
			// holds the SUM.
			sql.appendSql(" GROUP BY TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA");
		}

		sql.appendSql(" ORDER BY TGFCAB.DTNEG");

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);

		return sql;
	}

	private NativeSql processNotasVendasMarca(String queryResourcePath, String marca, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamento) throws Exception {
		return processNotasVendasProdutoMarca(queryResourcePath, null, dtInicio, dtFim, ehFaturamento, marca);
	}

	/**
	 * Moves a timestamp to the last second of its day by going to midnight, adding a day and
	 * subtracting one second. For example, 14:30:15 becomes 23:59:59 on the same day. Milliseconds
	 * are not reset, so they carry over from the input.
	 */
	private Timestamp ajustarDataFim(Timestamp dt) {
		Calendar gc = Calendar.getInstance();
		gc.setTimeInMillis(dt.getTime());
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);

		gc.add(Calendar.DAY_OF_MONTH, 1);
		gc.add(Calendar.SECOND, -1);

		return new Timestamp(gc.getTimeInMillis());
	}

	private void ajustaCustoVariavelQueriesVenda(NativeSql sql) throws Exception {
		// joins de custo variável só se aplicam ao dialeto 1
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			// Without region per salesman, the region comes from the partner, which needs both
			// TGFPAR and TSIREG. Otherwise the region comes from TGFVEN.CODREG.
			if (this.paramTemCusVarReg && !this.paramRegiaoPorVend) {
				// The placeholder is written back after each replacement so later replacements can
				// still find it.
				StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TSIREG REG /* ${tabelas} */", sql.getSqlBuf(),
						false);
				sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
				sql.appendSql(" AND REG.CODREG = TGFPAR.CODREG ");
			} else {
				if (this.paramTemCusVarParc) {
					StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(),
							false);
					sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
				}
				if (this.paramTemCusVarReg) {
					StringUtils.replaceString("/* ${tabelas} */", ", TSIREG REG /* ${tabelas} */", sql.getSqlBuf(),
							false);
					sql.appendSql(" AND REG.CODREG = TGFVEN.CODREG ");
				}
			}

		}
	}


	public boolean isAgruparPorMes() {
		return agruparPorMes;
	}

	public void setAgruparPorMes(boolean agruparPorMes) {
		this.agruparPorMes = agruparPorMes;
	}

	public void setFiltersGOL(FiltersGOL filtersGOL) {
		this.filtersGOL = filtersGOL;
	}

	/**
	 * True only when GOL filters have been set.
	 */
	public boolean isGOL() {
		return this.filtersGOL != null;
	}
}
