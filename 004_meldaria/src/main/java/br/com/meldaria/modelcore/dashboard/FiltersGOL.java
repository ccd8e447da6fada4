package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class FiltersGOL {


	/**
	 * When set, addWhere assumes the item table is already joined and filters its columns directly
	 * instead of using EXISTS subqueries.
	 */
	private boolean fazJoinComTGFITE;
	private boolean adicionarJoinComTGFTOP;
	/**
	 * Each filter string below is passed as a value list to SQLUtils IN-clause builders; null
	 * means the filter is off.
	 */
	private String CRs;
    private String TOPs;
	private String cidades;
	private String estados;
	private String empresas;
	private String vendedores;
	private String tipoAgrupamento;
	private String agrupamentoMascara;
	private String gerentes;
	private boolean gerentesubordinado;
	private String naturezas;
	private String produtos;
    private String grupoProdutos;
	private String parceiros;
	private String projetos;
	private String regioesVenda;
	private String marcas;
	private String tipoMovimentos;
	private String fornecedorPreferencialItem;
	private String parceiroMatriz;
	private String grupoEconomico;
	private Timestamp filterdtini;
	private Timestamp filterdtfim;
	private boolean issqlServer;
	private String aliasTGFITE;
	/**
	 * True whenever a consolidation code was read; it switches addWhere to TGFMGC and lets
	 * filtraConsolidacaoPor drop filters.
	 */
	private boolean usaTabelaConsolidada;
	private BigDecimal codConfigConsolidacao;
	
    private boolean mostrarResultadoAnoAnterior;
    private boolean mostrarNotas;
    
    /**
     * Consolidation configuration record whose boolean columns (AGRUPAPARC, AGRUPATOP, ...) tell
     * which dimensions the consolidated table keeps.
     */
    private DynamicVO configConsolidacaoVO;

    public static final String AGRUPAMENTO_MATRIZ = "M";
    public static final String AGRUPAMENTO_GERENTE = "G";
    
    /**
     * Per-table permission for joins; only addJoinParceiro reads it, under the "TGFPAR" key, and
     * an absent entry counts as allowed.
     */
    private Map<String, Boolean> configJoins = new HashMap<>();
    
    /**
     * Default alias map used by addWhere when the caller passes none; keys are "TABLE_ALIAS",
     * "TGFPAR", "TGFITE" and "MovimentoLivroFiscal".
     */
    private Map<String,String> tableAliases;
    
    public FiltersGOL() {
    }

	public FiltersGOL(Element requestElement, boolean isSqlServer) {
		this.CRs = XMLUtils.getAttributeAsString(requestElement, "CENTRO_RESULTADO");
        this.TOPs = XMLUtils.getAttributeAsString(requestElement, "TOP");
		this.cidades = XMLUtils.getAttributeAsString(requestElement, "CIDADE");
		this.estados = XMLUtils.getAttributeAsString(requestElement, "UF");
		this.empresas = XMLUtils.getAttributeAsString(requestElement, "EMPRESA");
		this.vendedores = XMLUtils.getAttributeAsString(requestElement, "VENDEDOR");
		this.gerentes = XMLUtils.getAttributeAsString(requestElement, "GERENTE");
		this.gerentesubordinado = XMLUtils.getAttributeAsBoolean(requestElement, "GERENTESUBORDINADO");
		this.naturezas = XMLUtils.getAttributeAsString(requestElement, "NATUREZA");
		this.produtos = XMLUtils.getAttributeAsString(requestElement, "PRODUTO");
        this.grupoProdutos = XMLUtils.getAttributeAsString(requestElement, "GRUPO_PRODUTO");
		this.parceiros = XMLUtils.getAttributeAsString(requestElement, "PARCEIRO");
		this.projetos = XMLUtils.getAttributeAsString(requestElement, "PROJETO");
		this.regioesVenda = XMLUtils.getAttributeAsString(requestElement, "REGIAO_VENDA");
		this.marcas = XMLUtils.getAttributeAsString(requestElement, "MARCA");
		this.tipoMovimentos = XMLUtils.getAttributeAsString(requestElement, "TIPO_MOVIMENTOS");
		this.fornecedorPreferencialItem = XMLUtils.getAttributeAsString(requestElement, "FORNECEDOR_PREFERENCIAL_ITEM");
		this.parceiroMatriz = XMLUtils.getAttributeAsString(requestElement, "PARCEIRO_MATRIZ");
		this.grupoEconomico = XMLUtils.getAttributeAsString(requestElement, "GRUPO_ECONOMICO");
		this.filterdtini = XMLUtils.getAttributeAsTimestamp(requestElement, "FILTER.PERIODO.INI");
		this.filterdtfim = XMLUtils.getAttributeAsTimestamp(requestElement, "FILTER.PERIODO.FIN");
		this.codConfigConsolidacao = XMLUtils.getAttributeAsBigDecimal(requestElement, "CONFIG_CONSOLIDACAO");

		// -1 is the request's way of saying no consolidation, so the code is cleared and the query
		// stays on the live tables.
		if (BigDecimal.valueOf(-1).equals(this.codConfigConsolidacao)) {
			this.codConfigConsolidacao = null;
		} else {
			configConsolidacaoVO = loadConfigConsolidacaoVO();
		}

        this.tipoAgrupamento = XMLUtils.getAttributeAsString(requestElement, "TIPO_AGRUPAMENTO");
        this.agrupamentoMascara = XMLUtils.getAttributeAsString(requestElement, "AGRUPAMENTO_GRUPO_PRODUTO");
        // AGRUPAMENTO_GRUPO_PRODUTO takes precedence and AGRUPAMENTO_MASCARA is read only when it
        // is absent.
        if (this.agrupamentoMascara == null)
            this.agrupamentoMascara = XMLUtils.getAttributeAsString(requestElement, "AGRUPAMENTO_MASCARA");

		this.mostrarResultadoAnoAnterior = XMLUtils.getAttributeAsBoolean(requestElement, "RESULTADO_ANO_ANTERIOR");
		
		this.issqlServer = isSqlServer;
		// Computed last, after the -1 check, so a -1 request leaves consolidation off.
		this.usaTabelaConsolidada = this.codConfigConsolidacao != null;
	}

	/**
	 * Looks up the ConsolidacaoConfig entity by its primary key; any failure is printed and yields
	 * null, and then filtraConsolidacaoPor keeps every filter.
	 */
	private DynamicVO loadConfigConsolidacaoVO() {
		try {
			if (this.codConfigConsolidacao == null)
				return null;

			return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConsolidacaoConfig",
					this.codConfigConsolidacao);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public DynamicVO getConfigConsolidacaoVO() {
		return configConsolidacaoVO;
	}

	/**
	 * Uses the gastoFixo mode, which stops after the join conditions and the company filter.
	 */
	public void addWhereGastoFixo(NativeSql natSql, boolean financeiro) throws Exception {
        StringBuffer sql = new StringBuffer();
        this.addWhere(sql, null, financeiro, false, true);

        natSql.appendSql(sql.toString());
    }

    public void addWhere(NativeSql natSql) throws Exception {
        this.addWhere(natSql, false);
    }

	public void addWhere(NativeSql natSql, boolean financeiro) throws Exception {
		StringBuffer sql = new StringBuffer();
		this.addWhere(sql, financeiro);

		natSql.appendSql(sql.toString());
	}

	/**
	 * Inserts the conditions just before the placeholder and keeps the placeholder, so later code
	 * can still insert at the same spot; nothing is added when stringToReplace is null.
	 */
	public void addWhere(NativeSql natSql, String stringToReplace, Map<String , String> aliases, boolean financeiro) throws Exception {
		StringBuffer sql = new StringBuffer();
		this.addWhere(sql, aliases, financeiro, false);

		if (stringToReplace != null) {
			StringUtils.replaceString(stringToReplace, sql.toString() + " " + stringToReplace, natSql.getSqlBuf());
		}
	}

	public void addWhere(StringBuffer sql, boolean financeiro) throws Exception {
		this.addWhere(sql, null, financeiro, false);
	}

	public void addWhere(StringBuffer sql, Map<String , String> aliases, boolean financeiro, boolean verNotas) throws Exception {
		this.addWhere(sql, aliases, financeiro, verNotas, false);
	}

	/**
	 * Appends one " AND ..." condition per active filter; the buffer must already hold a WHERE
	 * with at least one condition, and the tables referenced (TGFPAR, TSICID, TGFPRO, item alias)
	 * must be in FROM.
	 */
	public void addWhere(StringBuffer sql, Map<String , String> aliases, boolean financeiro, boolean verNotas, boolean gastoFixo) throws Exception {

		if (aliases == null) {
			aliases = tableAliases;
		}

		// Alias resolution: explicit map, then the tableAliases field, then defaults, e.g. no
		// aliases and financeiro true gives TGFFIN.CODEMP for the company filter.
		String tableAlias = aliases != null && aliases.get("TABLE_ALIAS") != null ? aliases.get("TABLE_ALIAS") : (financeiro ? "TGFFIN" : "TGFCAB");
		String parceiroAlias = aliases != null && aliases.get("TGFPAR") != null ? aliases.get("TGFPAR") : "TGFPAR";
		String iteAlias = aliases != null && aliases.get("TGFITE") != null ? aliases.get("TGFITE") : "TGFITE";
		String livAlias = aliases != null && aliases.get("MovimentoLivroFiscal") != null ? aliases.get("MovimentoLivroFiscal") : null;
		boolean usaTGFMGC = false;
		// On the consolidated table, header and item columns live in the same TGFMGC row, so both
		// aliases point to it and the NUNOTA join and the EXISTS subqueries are not needed.
		if (this.usaTabelaConsolidada && !verNotas && !financeiro) {
			iteAlias = "TGFMGC";
			tableAlias = "TGFMGC";
			usaTGFMGC = true;
		}

		if (filtraPor(this.produtos, this.grupoProdutos, this.marcas) && this.fazJoinComTGFITE && !usaTGFMGC) {
			sql.append(" AND ").append(tableAlias).append(".NUNOTA = ").append(iteAlias).append(".NUNOTA ");
		}

		// The partner join is needed by the city, state and region filters further down, which
		// read parceiroAlias columns.
		if ((this.cidades != null || this.estados != null || this.regioesVenda != null) && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND ").append(tableAlias).append(".CODPARC = ").append(parceiroAlias).append(".CODPARC ");
		}

		// The state filter reads TSICID.UF, so the city table must be linked to the partner first.
		if (this.estados != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND " + parceiroAlias + ".CODCID = TSICID.CODCID ");
		}

		if (this.empresas != null) {
			// When a fiscal-book alias is given, the company is taken from that table instead of
			// the header.
			sql.append(" AND ").append(SQLUtils.buildINClauseByValues((StringUtils.isEmpty(livAlias) ? tableAlias : livAlias) + ".CODEMP", this.empresas));
		}

		if (gastoFixo) // Caso não seja necessário algum filtro para os Gastos Fixos, basta fazer esse if
			return;

		if (this.produtos != null) {
			if (!this.fazJoinComTGFITE && !usaTGFMGC) {
				// Without an item join the header is kept only if some item that is not USOPROD
				// 'D' matches one of the products; this avoids repeating header rows per item.
				sql.append(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA");
				sql.append(" AND ").append(SQLUtils.buildINClauseByValues("TGFITE.CODPROD", this.produtos));
				sql.append(" AND TGFITE.USOPROD <> 'D' ");
				sql.append(" ) ");
			} else {
				sql.append(" AND ").append(SQLUtils.buildINClauseByValues(iteAlias + ".CODPROD", this.produtos));
			}
		}

		if (this.grupoProdutos != null || this.marcas != null  || this.fornecedorPreferencialItem != null) {
			if (!this.fazJoinComTGFITE && !usaTGFMGC) {
				sql.append(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");

				// With a fiscal-book alias the subquery is also tied to that book line through
				// TGFLIV.SEQUENCIA.
				if(!StringUtils.isEmpty(livAlias))
					sql.append(" AND TGFITE.SEQUENCIA = TGFLIV.SEQUENCIA ");

				if (this.grupoProdutos != null) {
					sql.append(" AND ").append(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", this.grupoProdutos));
				}

				if (this.marcas != null) {
					// Brands are text, so single quotes are doubled before they go into the quoted
					// IN list.
					sql.append(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", this.marcas.replace("'", "''")));
				}

				sql.append(" AND TGFITE.USOPROD <> 'D' ");
				sql.append(" ) ");
			} else {
				// Direct-join path: TGFPRO must be in the FROM list, which addJoinProduto adds in
				// this same mode.
				sql.append(" AND ").append(iteAlias).append(".CODPROD").append(" = ").append("TGFPRO.CODPROD ");
				
				if (this.grupoProdutos != null) {
					sql.append(" AND ").append(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", this.grupoProdutos));
				}

				if (this.marcas != null) {
					sql.append(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", this.marcas.replace("'", "''")));
				}				

				if (this.fornecedorPreferencialItem != null) {
					sql.append(" AND ")
							.append(SQLUtils.buildINClauseByValues("TGFPRO.CODPARCFORN", this.fornecedorPreferencialItem));

				}
			}
		}

		// Each dimension filter from here on is dropped when the consolidation configuration says
		// that dimension is not kept, e.g. AGRUPATOP false skips the TOP filter.
		if (CRs != null && filtraConsolidacaoPor("AGRUPACENCUS")) {
            sql.append(" AND ").append(SQLUtils.buildINClauseByValues(tableAlias + ".CODCENCUS", CRs));
        }

        if(this.TOPs != null && filtraConsolidacaoPor("AGRUPATOP")){
            sql.append(" AND ").append(SQLUtils.buildINClauseByValues(tableAlias + ".CODTIPOPER", this.TOPs));
        }
		if (cidades != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND ").append(SQLUtils.buildINClauseByValues(parceiroAlias + ".CODCID", this.cidades));
		}

		if (estados != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND ").append(SQLUtils.buildINClauseByValues("TSICID.UF", this.estados));
		}

		if (vendedores != null && filtraConsolidacaoPor("AGRUPAVENDEDOR")) {
			sql.append(" AND ").append(SQLUtils.buildINClauseByValues(tableAlias + ".CODVEND", this.vendedores));
		}

		// With "subordinates" on and no manager chosen, all managers are loaded; the list text
		// "[1, 2]" becomes "1, 2". The result is stored in the field, so later calls and
		// filtraPorGerente see it.
		if (StringUtils.isEmpty(gerentes) && this.gerentesubordinado) {
			gerentes = ComercialUtils.getVendedoresGerentes().toString().replace("[","").replace("]","");
		}
		if (StringUtils.isNotEmpty(gerentes) && filtraConsolidacaoPor("AGRUPAVENDEDOR")) {
			if (this.gerentesubordinado) {
				// Each manager's subordinates are fetched one by one, then the manager codes
				// themselves are added, and the whole set becomes a single IN list.
				if (issqlServer) { // aqui, no SQL Server, faço o menor
                                      // escopo possivel, pois nao temos
                                      // CONNECT BY
					Collection<String> gerentesList = StringUtils.commaSeparetedToCollection(gerentes);

					Collection<BigDecimal> subordinados = new ArrayList<BigDecimal>();
					for (String strGer : gerentesList) {
						subordinados.addAll(ComercialUtils.getVendedoresSubordinados(new BigDecimal(strGer)));
					}

					Collection<String> vendedorList = StringUtils.commaSeparetedToCollection(gerentes);
					for (String strVen : vendedorList) {
						subordinados.add(new BigDecimal(strVen));
					}

					sql.append(
							" AND (" + SQLUtils.buildINClauseByValues(tableAlias + ".CODVEND", subordinados) + ")");
				} else {
					// Hierarchical query: starts from sellers whose CODGER is a chosen manager and
					// follows CODGER down every level (NOCYCLE stops loops), plus the managers'
					// own seller rows.
					sql.append(" AND (" + tableAlias + ".CODVEND IN "
							+ "( SELECT VEN.CODVEND FROM TGFVEN VEN START WITH "
							+ SQLUtils.buildINClauseByValues("VEN.CODGER", gerentes)
							+ " CONNECT BY NOCYCLE PRIOR VEN.CODVEND = VEN.CODGER " + " UNION ALL "
							+ "SELECT CODVEND FROM TGFVEN WHERE " + SQLUtils.buildINClauseByValues("TGFVEN.CODVEND", gerentes) + "))");
				}
			} else {
				// Without subordinates only direct reports and the managers themselves are kept.
				sql.append(" AND (" + tableAlias + ".CODVEND IN "
						+ "(SELECT VEN.CODVEND FROM TGFVEN VEN WHERE " + SQLUtils.buildINClauseByValues("VEN.CODGER", gerentes)
						+ " UNION ALL "
					        + "SELECT VEN.CODVEND FROM TGFVEN VEN WHERE " + SQLUtils.buildINClauseByValues("VEN.CODVEND", gerentes)
						+ "))");
			}
		}

		if (naturezas != null && filtraConsolidacaoPor("AGRUPANATUREZA")) {
			sql.append(" AND ").append(SQLUtils.buildINClauseByValues(tableAlias + ".CODNAT", this.naturezas));
		}

		if (parceiros != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND ").append(SQLUtils.buildINClauseByValues(tableAlias + ".CODPARC", this.parceiros));
		}

		if (projetos != null && filtraConsolidacaoPor("AGRUPAPROJETO")) {
			sql.append(" AND ").append(SQLUtils.buildINClauseByValues(tableAlias + ".CODPROJ", this.projetos));
		}

		if (regioesVenda != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND ").append(SQLUtils.buildINClauseByValues(parceiroAlias + ".CODREG", regioesVenda));
		}

		// Renames every "TGFITE" in the whole buffer, including text the caller put there before
		// and the EXISTS subqueries. The two partner filters below are appended afterwards and are
		// untouched.
		if (aliasTGFITE != null) {
			StringUtils.replaceString("TGFITE", aliasTGFITE, sql);

		}

        // These two use the literal TGFPAR name, not parceiroAlias, and are not checked against
        // the consolidation configuration.
        if (parceiroMatriz != null) {
            sql.append(" AND ").append(SQLUtils.buildINClauseByValues("TGFPAR.CODPARCMATRIZ", this.parceiroMatriz));
        }

        if (grupoEconomico != null) {
            sql.append(" AND ").append(SQLUtils.buildINClauseByValues("TGFPAR.CODPARCGRUECONOMICO", this.grupoEconomico));
        }
        
	}

	/**
	 * Returns the configuration's flag for the column when consolidated and loaded, otherwise
	 * true, so live queries apply every filter.
	 */
	private boolean filtraConsolidacaoPor(String columnName) {

		if (this.usaTabelaConsolidada && this.configConsolidacaoVO != null) {
			return this.configConsolidacaoVO.asBoolean(columnName);
		}
		return true;
	}


	public FiltersGOL setCRs(String CRs) {
		this.CRs = CRs;
		return this;
	}
	
	public FiltersGOL setTOPs(String TOPs) {
		this.TOPs = TOPs;
		return this;
	}

	public FiltersGOL setCidades(String cidades) {
		this.cidades = cidades;
		return this;
	}

	public FiltersGOL setEstados(String estados) {
		this.estados = estados;
		return this;
	}

	public FiltersGOL setEmpresas(String empresas) {
		this.empresas = empresas;
		return this;
	}

	public FiltersGOL setVendedores(String vendedores) {
		this.vendedores = vendedores;
		return this;
	}

	public FiltersGOL setGerentes(String gerentes) {
        this.gerentes = gerentes;
        return this;
    }

    public FiltersGOL setNaturezas(String naturezas) {
        this.naturezas = naturezas;
        return this;
    }

    public FiltersGOL setProdutos(String produtos) {
        this.produtos = produtos;
        return this;
    }

    public FiltersGOL setGrupoProdutos(String grupoProdutos) {
        this.grupoProdutos = grupoProdutos;
        return this;
    }

    public FiltersGOL setParceiros(String parceiros) {
        this.parceiros = parceiros;
        return this;
    }

    public FiltersGOL setProjetos(String projetos) {
        this.projetos = projetos;
        return this;
    }

    public FiltersGOL setRegioesVenda(String regioesVenda) {
        this.regioesVenda = regioesVenda;
        return this;
    }

    /**
     * Works only on its arguments, not on the fields; true when any of the three is non-null.
     */
    public boolean filtraPor(String produtos, String grupoProdutos, String marcas) {
        return (produtos != null || grupoProdutos != null) || marcas != null;
    }

    public boolean filtraPorGerente() {
        return this.gerentes != null;
    }

	public boolean filtraPorCidade() {
		return this.cidades != null && filtraConsolidacaoPor("AGRUPAPARC");
	}

	public boolean filtraPorEstado() {
		return this.estados != null && filtraConsolidacaoPor("AGRUPAPARC");
	}

	public boolean filtraPorRegiaoVenda() {
		return this.regioesVenda != null && filtraConsolidacaoPor("AGRUPAPARC");
	}

    public boolean filtraPorGrupoProduto() {
        return this.grupoProdutos != null;
    }

	public boolean filtraPorMarca() {
		return this.marcas != null;
	}

    /**
     * Partner join is needed for city, state, region, parent-partner or economic-group filters,
     * unless the consolidation drops partners.
     */
    public boolean filtraPorParceiro() {
		return (this.cidades != null || this.estados != null || this.regioesVenda != null || this.parceiroMatriz != null || this.grupoEconomico != null)
				&& filtraConsolidacaoPor("AGRUPAPARC");
    }

    public void addJoinParceiro(NativeSql sql) {
        // A null map or a missing or true "TGFPAR" entry allows the join; only an explicit false
        // blocks it.
        if (filtraPorParceiro() && (configJoins == null || configJoins.get("TGFPAR") == null || configJoins.get("TGFPAR"))){
            // A template can carry the partner join itself behind the $INCLUIR_TGFPAR$ marker;
            // otherwise ", TGFPAR" is added before the tables placeholder, which is kept for later
            // joins.
            if (sql.getSqlBuf().indexOf("$INCLUIR_TGFPAR$") > -1) {
            	sql.removeSQLComment("$INCLUIR_TGFPAR$");
            } else {
            	StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf());
            }
        }
    }

    public void addJoinProduto(NativeSql sql) {
        // Only these modes make addWhere compare item CODPROD with TGFPRO.CODPROD directly, so
        // only then is TGFPRO added to FROM.
        if ((this.fazJoinComTGFITE || usaTabelaConsolidada)
                && (filtraPorGrupoProduto() || filtraPorMarca() || fornecedorPreferencialItem != null)) {
            StringUtils.replaceString("/* ${tabelas} */", ", TGFPRO /* ${tabelas} */", sql.getSqlBuf());
        }
    }

    public void addJoinEstado(NativeSql sql) {
        addJoinEstado(sql, null);
    }

    public void addJoinEstado(NativeSql sql, String placeHolderToreplace) {
        if (filtraPorEstado()) {
            if (placeHolderToreplace == null) {
                StringUtils.replaceString("/* ${tabelas} */", ", TSICID /* ${tabelas} */ ", sql.getSqlBuf());
            } else {
                StringUtils.replaceString(placeHolderToreplace, ", TSICID /* ${tabelas} */ ", sql.getSqlBuf());
            }
        }
    }

    public void addJoinTGFTPV(NativeSql sql) {
        StringUtils.replaceString("/* ${tabelas} */", ", TGFTPV /* ${tabelas} */", sql.getSqlBuf());

        if (sql.getSqlBuf().indexOf("/* ${where} */") > -1) {
        	// Live data matches the sale-type version stored on the header; consolidated rows
        	// carry no version, so the latest DHALTER of that sale type is used.
        	if (isDadosOnline()) {
    			StringUtils.replaceString("/* ${where} */", " AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA"
    					+ " AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER"
    					+ " /* ${where} */", sql.getSqlBuf());
        	} else {
				StringUtils.replaceString("/* ${where} */",
						" AND TGFMGC.CODTIPVENDA = TGFTPV.CODTIPVENDA"
								+ " AND TGFTPV.DHALTER = (SELECT MAX(DHALTER)"
								+ " FROM TGFTPV TGFTPV2"
								+ " WHERE TGFTPV2.CODTIPVENDA = TGFMGC.CODTIPVENDA)"
								+ " /* ${where} */",
						sql.getSqlBuf());
        	}
        } else {
        	// Templates without a where placeholder always get the header conditions, even when
        	// consolidated.
        	sql.appendSql(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
        	sql.appendSql(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
        }
    }

    public void addJoin(NativeSql sql) {
        if (filtraPorEstado()) {
            StringUtils.replaceString("/* ${tabelas} */", ", TSICID /* ${tabelas} */" , sql.getSqlBuf());
        }

		if(filtraPorParceiro()){
			StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */" , sql.getSqlBuf());
		}
    }

    /**
     * Adds city, partner and product tables in that order, each only when its filter and mode call
     * for it.
     */
    public void addJoins(NativeSql sql) {
        addJoinEstado(sql);
        addJoinParceiro(sql);
        addJoinProduto(sql);
    }

	/**
	 * Adds the table and keeps the placeholder, so calls can be chained on the same placeholder.
	 */
	public void addJoin(NativeSql sql, String table, String tablePlaceHolder) {
		StringUtils.replaceString(tablePlaceHolder, ", " + table + " " + tablePlaceHolder, sql.getSqlBuf());
	}

	public void addJoin(NativeSql sql, String tablePlaceHolder) {
		if (filtraPorEstado()) {
			StringUtils.replaceString(tablePlaceHolder, ", TSICID " + tablePlaceHolder, sql.getSqlBuf());
		}

		if (filtraPorParceiro()) {
			StringUtils.replaceString(tablePlaceHolder, ", TGFPAR " + tablePlaceHolder, sql.getSqlBuf());
		}
	}

	public void addJoinWhereCidade(NativeSql sql) {
        // Any occurrence of TSICID anywhere in the SQL counts as already joined. The predicate
        // reads TGFPAR.CODCID, so TGFPAR must also be in FROM.
        if (sql.getSqlBuf().indexOf("TSICID") > -1) return;

        StringUtils.replaceString("/* ${tabelas} */", ", TSICID /* ${tabelas} */", sql.getSqlBuf());
        if (sql.getSqlBuf().indexOf("/* ${where} */") > -1)
            StringUtils.replaceString("/* ${where} */", " AND TSICID.CODCID = TGFPAR.CODCID /* ${where} */", sql.getSqlBuf());
        else sql.appendSql(" AND TSICID.CODCID = TGFPAR.CODCID ");
    }

	public void addJoinWhereEstado(NativeSql sql) {
		// The predicate uses TSICID.UF, so TSICID must already be joined, for instance by
		// addJoinWhereCidade called first.
		if (sql.getSqlBuf().indexOf("TSIUFS") > -1)
			return;

		StringUtils.replaceString("/* ${tabelas} */", ", TSIUFS /* ${tabelas} */", sql.getSqlBuf());
		if (sql.getSqlBuf().indexOf("/* ${where} */") > -1)
			StringUtils.replaceString("/* ${where} */", " AND TSICID.UF = TSIUFS.CODUF /* ${where} */",
					sql.getSqlBuf());
		else
			sql.appendSql(" AND TSICID.UF = TSIUFS.CODUF ");
	}

	public void addJoinWhereVendedor(NativeSql sql) {
        addJoinWhereVendedor(sql, false);
    }

	public void addJoinWhereVendedor(NativeSql sql, boolean force) {
		// force adds the seller table even when the SQL already mentions TGFVEN elsewhere, such as
		// inside a subquery.
		if (sql.getSqlBuf().indexOf("TGFVEN") > -1 && !force){
			return;
		}

        StringUtils.replaceString("/* ${tabelas} */", ", TGFVEN /* ${tabelas} */", sql.getSqlBuf());
		if (sql.getSqlBuf().indexOf("/* ${where} */") > -1) {
			StringUtils.replaceString("/* ${where} */", " AND TGFVEN.CODVEND = TGFMGC.CODVEND /* ${where} */", sql.getSqlBuf());
		} else {
			sql.appendSql(" AND TGFVEN.CODVEND = TGFMGC.CODVEND ");
        }
	}

	public void addJoinWhereParceiro(NativeSql sql) {
        // checo por 'TGFPAR' removendo o falso positivo que um dos perfis
        // fiscais possui
        if (sql.getSqlBuf().toString().replaceAll("TGFPAR FORNPREF", "").indexOf("TGFPAR") > -1){
			return;
		}
		// With the consolidated table and a city, state or region filter active, no partner join
		// is added here.
		if (this.usaTabelaConsolidada && 
				(filtraPorCidade() || filtraPorEstado() || filtraPorRegiaoVenda())) {
			return;
		}
        StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf());
		if (sql.getSqlBuf().indexOf("/* ${where} */") > -1) {
			StringUtils.replaceString("/* ${where} */", " AND TGFPAR.CODPARC = TGFMGC.CODPARC /* ${where} */", sql.getSqlBuf());
		}
		else {
			sql.appendSql(" AND TGFPAR.CODPARC = TGFMGC.CODPARC ");
        }
    }

    /**
     * Runs only when adicionarJoinComTGFTOP is set; it takes the latest TGFTOP version for each
     * operation type. The text is always appended at the end, because no where placeholder is used
     * here.
     */
    public void conditionalJoinWhereTop(NativeSql sql) {
        if (!adicionarJoinComTGFTOP) {
            return;
        }
		StringUtils.replaceString("/* ${tabelas} */", ", TGFTOP /* ${tabelas} */", sql.getSqlBuf());
		sql.appendSql(
				" AND TGFMGC.CODTIPOPER = TGFTOP.CODTIPOPER AND TGFTOP.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TGFTOP2 WHERE TGFTOP2.CODTIPOPER = TGFMGC.CODTIPOPER) ");
    }


    public void addJoinWhereProduto(NativeSql sql) {
		if (sql.getSqlBuf().indexOf("TGFPRO") > -1){
			return;
		}

		// With the consolidated table and a group or brand filter, no product join is added here.
		if (this.usaTabelaConsolidada && (filtraPorGrupoProduto() || filtraPorMarca())) {
			return;
		}

        StringUtils.replaceString("/* ${tabelas} */", ", TGFPRO /* ${tabelas} */", sql.getSqlBuf());
		if (sql.getSqlBuf().indexOf("/* ${where} */") > -1) {
			StringUtils.replaceString("/* ${where} */", " AND TGFPRO.CODPROD = TGFMGC.CODPROD /* ${where} */", sql.getSqlBuf());
        } else {
			sql.appendSql(" AND TGFPRO.CODPROD = TGFMGC.CODPROD ");

        }
    }

    public void addJoinWhereGrupoProduto(NativeSql sql) {
	 	
		if (sql.getSqlBuf().indexOf("TGFGRU") > -1) {
			return;
		}

        joinWhereGrupoProduto(sql);
    }


    /**
     * The predicate reads TGFPAR.CODTIPPARC, so the partner table must already be joined.
     */
    public void joinWherePerfil(NativeSql sql) {
        StringUtils.replaceString("/* ${tabelas} */", ", TGFTPP /* ${tabelas} */", sql.getSqlBuf());
        if (sql.getSqlBuf().indexOf("/* ${where} */") > -1)
            StringUtils.replaceString("/* ${where} */", " AND TGFTPP.CODTIPPARC = TGFPAR.CODTIPPARC /* ${where} */", sql.getSqlBuf());
        else sql.appendSql(" AND TGFTPP.CODTIPPARC = TGFPAR.CODTIPPARC ");
    }

    /**
     * Reads TGFPRO.CODGRUPOPROD, so TGFPRO must be joined first, e.g. with addJoinWhereProduto;
     * unlike addJoinWhereGrupoProduto it does not check for an existing TGFGRU.
     */
    public void joinWhereGrupoProduto(NativeSql sql) {
        StringUtils.replaceString("/* ${tabelas} */", ", TGFGRU /* ${tabelas} */", sql.getSqlBuf());
        if (sql.getSqlBuf().indexOf("/* ${where} */") > -1)
            StringUtils.replaceString("/* ${where} */", " AND TGFPRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD /* ${where} */", sql.getSqlBuf());
        else sql.appendSql(" AND TGFPRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD ");
    }

    public String getVendedores() {
        return vendedores;
    }

	public String getParceiros() {
		return parceiros;
	}

	public String getProdutos() {
		return produtos;
	}

	public String getGrupoProdutos() {
		return grupoProdutos;
	}

	private String getMarcas() {
		return marcas;
	}
	public String getTipoMovimentos() {
		return tipoMovimentos;
	}

	public void setFazJoinComTGFITE(boolean fazJoinComTGFITE) {
		this.fazJoinComTGFITE = fazJoinComTGFITE;
	}

	public boolean isFazJoinComTGFITE() {
		return fazJoinComTGFITE;
	}

	public void addAliasTGFITE(String alias) {
		this.aliasTGFITE = alias;
	}

	public String getEmpresas() {
		return empresas;
	}

    /**
     * Returns the value it was given.
     */
    public String setTipoMovimentos(String tipoMovimentos) {
        this.tipoMovimentos = tipoMovimentos;
		return tipoMovimentos;
    }

    public String getCRs() {
        return CRs;
    }
    
    public String getTOPs() {
        return TOPs;
    }

	public String getCidades() {
		return cidades;
	}

	public String getEstados() {
		return estados;
	}

    public String getGerentes() {
        return gerentes;
    }

    public String getNaturezas() {
        return naturezas;
    }

    public String getProjetos() {
        return projetos;
    }

    public String getRegioesVenda() {
        return regioesVenda;
    }

    public Timestamp getFilterDtini() {
        return filterdtini;
    }

    public Timestamp getFilterDtfim() {
        return filterdtfim;
    }

    public void setAgrupamentoVendedor(String agrupamentoVendedor) {
        this.tipoAgrupamento = agrupamentoVendedor;
    }

    /**
     * True for any grouping other than "G", including null.
     */
    public boolean isAgrupamentoPorVendedor() {
        return !AGRUPAMENTO_GERENTE.equals(tipoAgrupamento);
    }

    /**
     * True for any grouping other than "M", so it is always the opposite of
     * isAgrupamentoPorMatriz.
     */
    public boolean isAgrupamentoPorParceiro() {
        return !AGRUPAMENTO_MATRIZ.equals(tipoAgrupamento);
    }

	public boolean isAgrupamentoPorMatriz() {
		return AGRUPAMENTO_MATRIZ.equals(tipoAgrupamento);
	}

    public void setAgrupamentoMascara(String agrupamentoMascara) {
        this.agrupamentoMascara = agrupamentoMascara;
    }

	public String getAgrupamentoMascara() {
		return agrupamentoMascara;
	}

    public boolean isMostrarResultadoAnoAnterior() {
        return mostrarResultadoAnoAnterior;
    }

	public boolean isMostrarNotas() {
		return mostrarNotas;
	}

	public void setMostrarNotas(boolean mostrarNotas) {
		this.mostrarNotas = mostrarNotas;
    }

	/**
	 * Total number of digits in the mask, the sum of the level widths, e.g. {2, 3, 3} gives 8.
	 */
	private static int getMaskLen(int[] mascara) {
		int maskLen = 0;
		for (int i = 0; i < mascara.length; i++)
			maskLen += mascara[i];

		return maskLen;
	}

	public BigDecimal getPrefixoGrupoProdutoSintetico(BigDecimal codigoGrupo) throws Exception {
		return getPrefixoAgrupamentoItem(codigoGrupo, "mge.mascara.grupoproduto");
	}

	/**
	 * Gives the lowest code in the range of the group at the grouping level, so a query can use it
	 * with the upper bound from getPrefixoFinAgrupamentoItem. Zero is returned unchanged.
	 */
	public BigDecimal getPrefixoAgrupamentoItem(BigDecimal codigoItem, String paramMascara) throws Exception {
		if (codigoItem.doubleValue() == 0.0d)
			return codigoItem;

		String itemComMascara;

		if (agrupamentoMascara != null) {
			// A code that fits in the grouping mask's digit count is masked with it. A longer code
			// is masked with the full entity mask and cut to the grouping mask's length, which
			// keeps only the leading levels.
			if (codigoItem.toString().length() <= agrupamentoMascara.replaceAll("\\.", "").length()) {
				itemComMascara = AplicaMascaraUtils.aplicaMascaraGrupoProduto(agrupamentoMascara, codigoItem);

			} else {
				itemComMascara = AplicaMascaraUtils
						.aplicaMascaraGrupoProduto((String) MGECoreParameter.getParameter(paramMascara), codigoItem);

				itemComMascara = itemComMascara.substring(0, agrupamentoMascara.length());
			}
		} else {
			itemComMascara = AplicaMascaraUtils.aplicaMascaraGrupoProduto(
					(String) MGECoreParameter.getParameter(paramMascara), codigoItem);
		}

		String mascaraEntidade = (String) MGECoreParameter.getParameter(paramMascara);
		int[] mascaraArr = BuilderHierarqUtil.buildMascara(mascaraEntidade);

		String[] prefixosNivel = itemComMascara.split("\\.");

		// A single segment has no levels to trim; it is padded on the right with zeros to the full
		// mask length.
		if (prefixosNivel.length == 1) {
			int maskSize = getMaskLen(mascaraArr);

			String str = prefixosNivel[0];
			str += StringUtils.replicate("0", maskSize - str.length());

			prefixosNivel[0] = str;

			return new BigDecimal(prefixosNivel[0]);
		}

		String str, prefixo = prefixosNivel[0];

		// Segments are joined up to the first all-zero level, e.g. "01.002.000" gives "01002",
		// which is then padded to "01002000" for an 8-digit mask, giving 1002000.
		for (int i = 1; i < prefixosNivel.length; i++) {
			if (Integer.valueOf(prefixosNivel[i]) == 0)
				break;

			prefixo += prefixosNivel[i];
		}

		int maskSize = getMaskLen(mascaraArr);
		str = prefixo;
		str += StringUtils.replicate("0", maskSize - str.length());

		prefixo = str;

		return new BigDecimal(prefixo);
	}

	public BigDecimal getPrefixoFinGrupoProdutoSintetico(BigDecimal codigoGrupo) throws Exception {
		return getPrefixoFinAgrupamentoItem(codigoGrupo, "mge.mascara.grupoproduto");
	}

	/**
	 * Same steps as getPrefixoAgrupamentoItem but padded with 9s, so the result is the highest
	 * code in the group's range, e.g. "01002" becomes "01002999" for an 8-digit mask.
	 */
	public BigDecimal getPrefixoFinAgrupamentoItem(BigDecimal codigoGrupo, String paramMascara) throws Exception {
		if (codigoGrupo.doubleValue() == 0.0d)
			return codigoGrupo;

		String itemComMascara;

		if (agrupamentoMascara != null) {
			if (codigoGrupo.toString().length() <= agrupamentoMascara.replaceAll("\\.", "").length()) {
				itemComMascara = AplicaMascaraUtils.aplicaMascaraGrupoProduto(agrupamentoMascara, codigoGrupo);

			} else {
				itemComMascara = AplicaMascaraUtils
						.aplicaMascaraGrupoProduto((String) MGECoreParameter.getParameter(paramMascara), codigoGrupo);

				itemComMascara = itemComMascara.substring(0, agrupamentoMascara.length());
			}
		} else {
			itemComMascara = AplicaMascaraUtils.aplicaMascaraGrupoProduto(
					(String) MGECoreParameter.getParameter(paramMascara), codigoGrupo);
		}

		String mascaraEntidade = (String) MGECoreParameter.getParameter(paramMascara);
		int[] mascaraArr = BuilderHierarqUtil.buildMascara(mascaraEntidade);

		String[] prefixosNivel = itemComMascara.split("\\.");

		if (prefixosNivel.length == 1) {
			int maskSize = getMaskLen(mascaraArr);

			String str = prefixosNivel[0];
			str += StringUtils.replicate("9", maskSize - str.length());

			prefixosNivel[0] = str;

			return new BigDecimal(prefixosNivel[0]);
		}

		String str, prefixo = prefixosNivel[0];

		for (int i = 1; i < prefixosNivel.length; i++) {
			if (Integer.valueOf(prefixosNivel[i]) == 0)
				break;

			prefixo += prefixosNivel[i];
		}

		int maskSize = getMaskLen(mascaraArr);
		str = prefixo;
		str += StringUtils.replicate("9", maskSize - str.length());

		prefixo = str;

		return new BigDecimal(prefixo);
	}

	/**
	 * The placeholder is replaced and not kept, so it can be filled only once; with no group or
	 * brand filter it is simply removed.
	 */
	public void addJoinVendedorTelemarketing(NativeSql sql) {
		StringBuffer join = new StringBuffer();
		if (this.grupoProdutos != null || this.marcas != null) {
			join.append(" , TGFPRO ");
		}
		StringUtils.replaceString("/* ${TABELAS_GOL} */", join.toString(), sql.getSqlBuf());
	}

	/**
	 * Unlike addWhere, the manager filter here matches direct CODGER only, and the product filters
	 * read the telemarketing table's CODPROD. The WHERE_GOL placeholder is consumed by this call.
	 */
	public void addWhereVendedorTelemarketing(NativeSql sql, String aliasTGFVEN, String aliasTGFTEL) {

		String tableAliasVen = aliasTGFVEN != null ? aliasTGFVEN : "TGFVEN";
		String tableAliasTel = aliasTGFTEL != null ? aliasTGFTEL : "TGFTEL";
		StringBuffer where = new StringBuffer();
		if (this.empresas != null) {
			where.append(" AND ")
					.append(SQLUtils.buildINClauseByValues(tableAliasVen + ".CODEMP", this.getEmpresas()));
		}

		if (this.vendedores != null) {
			where.append(" AND ")
					.append(SQLUtils.buildINClauseByValues(tableAliasVen + ".CODVEND", this.getVendedores()));
		}

		if (this.gerentes != null) {
			where.append(" AND ")
					.append(SQLUtils.buildINClauseByValues(tableAliasVen + ".CODGER", this.getGerentes()));
		}

		if (this.produtos != null) {
			where.append(" AND ")
					.append(SQLUtils.buildINClauseByValues(tableAliasTel + ".CODPROD", this.getProdutos()));
		}

		if (this.grupoProdutos != null || this.marcas != null) {
			where.append(" AND ").append(tableAliasTel + ".CODPROD").append(" = ").append("TGFPRO.CODPROD");

			if (this.grupoProdutos != null) {
				where.append(" AND ")
						.append(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", this.getGrupoProdutos()));
			}

			if (this.marcas != null) {
				where.append(" AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA",
						this.getMarcas().replace("'", "''")));
			}
		}

		StringUtils.replaceString("/* ${WHERE_GOL} */", where.toString(), sql.getSqlBuf());
	}

	/**
	 * The placeholder is replaced by the condition and not kept.
	 */
	public void addCondition(NativeSql sql, String placeHolder, String condition) {
		StringUtils.replaceString(placeHolder, " AND " + condition, sql.getSqlBuf());
	}
	
	/**
	 * Creates the map when first needed and returns the same map; addWhere uses it when called
	 * without aliases.
	 */
	public Map<String,String> addTableAlias(String tableName, String tableAlias) {
		if (tableAliases == null){
			tableAliases = new HashMap<>();
		}
		
		tableAliases.put(tableName, tableAlias);

		return tableAliases;
	}

	public void removeTableAlias(String tableName) {
		if (tableAliases != null){
			tableAliases.remove(tableName);
		}
	}
	
	/**
	 * Replaces the whole default map, and null turns the defaults back on.
	 */
	public void setTableAliases(Map<String, String> mapAliases) {
		this.tableAliases = mapAliases;
	}

	/**
	 * Independent of codConfigConsolidacao, so isDadosOnline and this flag can disagree after
	 * calling setters.
	 */
	public void setUsaTabelaConsolidada(boolean usaTabelaConsolidada) {
		this.usaTabelaConsolidada = usaTabelaConsolidada;
	}
	
	public boolean isUsaTabelaConsolidada() {
		return usaTabelaConsolidada;
	}	

	public BigDecimal getCodConfigConsolidacao() {
		return codConfigConsolidacao;
	}

	/**
	 * Live data means no consolidation code, whatever usaTabelaConsolidada says.
	 */
	public boolean isDadosOnline() {
		return codConfigConsolidacao == null;
	}

	/**
	 * Does not reload configConsolidacaoVO or change usaTabelaConsolidada; only the code-based
	 * methods see the new value.
	 */
	public void setCodConfigConsolidacao(BigDecimal codConfigConsolidacao) {
		this.codConfigConsolidacao = codConfigConsolidacao;
	}

	public void addFiltroConfiguracaoConsolidacao(NativeSql sql) {
		if (codConfigConsolidacao != null) {
			// The code is written into the SQL as a number literal and only when one is set.
			sql.appendSql(" AND  TGFMGC.CODCONFIG = " + codConfigConsolidacao);
		}
	}

	public boolean isAdicionarJoinComTGFTOP() {
		return adicionarJoinComTGFTOP;
	}

	public void setAdicionarJoinComTGFTOP(boolean adicionarJoinComTGFTOP) {
		this.adicionarJoinComTGFTOP = adicionarJoinComTGFTOP;
	}

	public Map<String, Boolean> getConfigJoins() {
		return configJoins;
	}

	public void setConfigJoins(Map<String, Boolean> configJoins) {
		this.configJoins = configJoins;
	}
	
}
