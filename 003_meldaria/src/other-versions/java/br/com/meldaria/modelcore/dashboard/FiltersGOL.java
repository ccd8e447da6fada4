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

/**
 * Instances are mutable: addWhere can overwrite gerentes, and the join methods set
 * jaFazJoinComTGFPRO, so one instance carries state from one query build to the next.
 */
public class FiltersGOL {
	/**
	 * Values of tipoAgrupamento tested by the isAgrupamentoPor* methods.
	 */
	public static final String AGRUPAMENTO_MATRIZ = "M";
	public static final String AGRUPAMENTO_GERENTE = "G";
	/**
	 * When true, addWhere assumes the caller's FROM already lists TGFITE (and TGFPRO for group or
	 * brand filters) and filters those tables directly instead of through EXISTS subqueries.
	 */
	private boolean fazJoinComTGFITE;

	/**
	 * Each of these lists is passed as is to the SQLUtils IN-clause builders; a null list skips
	 * its condition.
	 */
	private String CRs;
	private String TOPs;
	private String cidades;
	private String estados;
    private String empresas;
	private String vendedores;
	/**
	 * Turns the vendor filter into a NOT IN, so the listed vendors are excluded rather than
	 * selected.
	 */
	private boolean outrosVendedores;
	private String tipoAgrupamento;
	private String agrupamentoGrupoProduto;
	private String gerentes;
	/**
	 * When true, a manager filter also matches vendors below the listed managers, and an empty
	 * manager list is filled in addWhere.
	 */
	private boolean gerentesubordinado;
	private String naturezas;
	private String produtos;
	private String grupoProdutos;
	private String parceiros;
	private String projetos;
	private String regioesVenda;
	private String marcas;
	private Timestamp filterdtini;
	private Timestamp filterdtfim;
	/**
	 * Chooses between expanding the manager hierarchy in Java and emitting a START WITH / CONNECT
	 * BY query.
	 */
	private boolean issqlServer;
	/**
	 * When set, every "TGFITE" in the text built by addWhere is replaced with this alias as the
	 * last step, including inside EXISTS subqueries.
	 */
	private String aliasTGFITE;
	/**
	 * Set from whether codConfigConsolidacao is non-null; while true, addWhere reads header and
	 * item columns from TGFMGC unless the query is financial or a notes view.
	 */
	private boolean usaTabelaConsolidada;
	private BigDecimal codConfigConsolidacao;

	public FiltersGOL() {
	}

	/**
	 * Set by addJoinWhereProduto and addJoinWhereGrupoProduto after they add their table; this
	 * class only exposes it through the getter and setter.
	 */
	private boolean jaFazJoinComTGFPRO;
	/**
	 * Fallback alias map for addWhere when it gets no map; the keys it reads are "TABLE_ALIAS",
	 * "TGFPAR", "TGFITE" and "MovimentoLivroFiscal".
	 */
	private Map<String, String> tableAliases;
	/**
	 * Loaded once in the constructor; filtraConsolidacaoPor reads its boolean columns.
	 */
	private DynamicVO configConsolidacaoVO;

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
		this.filterdtini = XMLUtils.getAttributeAsTimestamp(requestElement,  "FILTER.PERIODO.INI");
		this.filterdtfim = XMLUtils.getAttributeAsTimestamp(requestElement,  "FILTER.PERIODO.FIN");
		this.codConfigConsolidacao = XMLUtils.getAttributeAsBigDecimal(requestElement, "CONFIG_CONSOLIDACAO");

		// -1 is the request's way of saying "no consolidation" and is cleared to null. When the
		// attribute is absent, the code is already null and loadConfigConsolidacaoVO returns null
		// without a lookup.
		if (BigDecimal.valueOf(-1L).equals(codConfigConsolidacao))
			codConfigConsolidacao = null;
		else
			configConsolidacaoVO = loadConfigConsolidacaoVO();
		this.tipoAgrupamento = XMLUtils.getAttributeAsString(requestElement, "TIPO_AGRUPAMENTO");
		this.agrupamentoGrupoProduto = XMLUtils.getAttributeAsString(requestElement, "AGRUPAMENTO_GRUPO_PRODUTO");
		this.issqlServer = isSqlServer;
		// Computed after the -1 check, so a -1 request leaves consolidation off.
		this.usaTabelaConsolidada = (this.codConfigConsolidacao != null);
	}

	/**
	 * Any lookup failure is printed and swallowed, giving null. With a null VO,
	 * filtraConsolidacaoPor applies every filter even while usaTabelaConsolidada is true.
	 */
	private DynamicVO loadConfigConsolidacaoVO() {
		try {
			if (codConfigConsolidacao == null)
				return null;
			DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConsolidacaoConfig", codConfigConsolidacao);
			return vo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public DynamicVO getConfigConsolidacaoVO() {
		return configConsolidacaoVO;
	}

	/**
	 * Adiciona where da consulta
	 *
	 * @param natSql
	 */
	public void addWhere(NativeSql natSql) throws Exception {
		addWhere(natSql, false);
	}

	/**
	 * Builds into a fresh buffer and appends it to the end of the query, so the query must end
	 * where further AND conditions are valid.
	 */
	public void addWhere(NativeSql natSql, boolean financeiro) throws Exception {
		StringBuffer sql = new StringBuffer();
		addWhere(sql, financeiro);
		natSql.appendSql(sql.toString());
	}

	public void addWhere(NativeSql natSql, String stringToReplace, Map<String, String> aliases, boolean financeiro) throws Exception {
		StringBuffer sql = new StringBuffer();
		addWhere(sql, aliases, financeiro, false);
		if (stringToReplace != null) {
			StringUtils.replaceString(stringToReplace, sql.toString() + " " + stringToReplace, natSql.getSqlBuf());
		}
	}

	/**
	 * Adiciona where da consulta para ser usado em sub-queries
	 *
	 * @param sql
	 */
	public void addWhere(StringBuffer sql, boolean financeiro) throws Exception {
		// Passes a null alias map, so the instance's tableAliases, if set, decide the aliases.
		addWhere(sql, null, financeiro, false);
	}

	/**
	 * Adiciona where da consulta para ser usado em sub-queries
	 *
	 * @param sql
	 */
	public void addWhere(StringBuffer sql, Map<String, String> aliases, boolean financeiro, boolean verNotas) throws Exception {
		if (aliases == null) {
			aliases = this.tableAliases;
		}
		// Without an explicit TABLE_ALIAS, the main table is TGFFIN for financial queries and
		// TGFCAB otherwise.
		String tableAlias = (aliases != null && aliases.get("TABLE_ALIAS") != null) ? aliases.get("TABLE_ALIAS") : financeiro ? "TGFFIN" : "TGFCAB";
		String parceiroAlias = (aliases != null && aliases.get("TGFPAR") != null) ? aliases.get("TGFPAR") : "TGFPAR";
		String iteAlias = (aliases != null && aliases.get("TGFITE") != null) ? aliases.get("TGFITE") : "TGFITE";
		// Has no default; it is used only for the CODEMP condition, and only when non-empty.
		String livAlias = (aliases != null && aliases.get("MovimentoLivroFiscal") != null) ? aliases.get("MovimentoLivroFiscal") : null;
		boolean usaTGFMGC = false;
		// In consolidated mode, header and item columns both come from TGFMGC. usaTGFMGC then
		// routes the product branches to direct conditions instead of EXISTS subqueries.
		if (this.usaTabelaConsolidada && !verNotas && !financeiro) {
			iteAlias = "TGFMGC";
			tableAlias = "TGFMGC";
			usaTGFMGC = true;
		}
		// Links header to items only when the caller's FROM holds TGFITE. TGFMGC needs no such
		// link.
		if (filtraPor(produtos, grupoProdutos, marcas) && this.fazJoinComTGFITE && !usaTGFMGC) {
			sql.append(" AND ").append(tableAlias).append(".NUNOTA = ").append(iteAlias).append(".NUNOTA ");
		}
		// City, state and region conditions go through the partner row, so the partner join comes
		// first. The caller must list the partner table, as addJoinParceiro does.
		if ((this.cidades != null || this.estados != null || this.regioesVenda != null) && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND ").append(tableAlias).append(".CODPARC = ").append(parceiroAlias).append(".CODPARC ");
		}
		// State is reached through the partner's city. TSICID must be in FROM, as added by
		// addJoinEstado or addJoin.
		if (this.estados != null && filtraConsolidacaoPor("AGRUPAPARC"))
			sql.append(" AND " + parceiroAlias + ".CODCID = TSICID.CODCID ");
		if (this.produtos != null) {
			// Without TGFITE in the outer query, a document matches if any of its items has a
			// listed product. Items with USOPROD 'D' are excluded only in this subquery form.
			if (!this.fazJoinComTGFITE && !usaTGFMGC) {
				sql.append(" AND EXISTS (SELECT 1 FROM TGFITE WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA");
				sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFITE.CODPROD", this.produtos));
				sql.append(" AND TGFITE.USOPROD <> 'D' ");
				sql.append(" ) ");
			} else {
				// Direct form: each joined item row must carry a listed product, so rows of other
				// items in the same document drop out.
				sql.append(" AND " + SQLUtils.buildINClauseByValues(iteAlias + ".CODPROD", this.produtos));
			}
		}

		if (this.grupoProdutos != null || this.marcas != null) {
			if (!this.fazJoinComTGFITE && !usaTGFMGC) {
				// Same EXISTS idea, joining each item to TGFPRO to test group and brand.
				sql.append(" AND EXISTS (SELECT 1 FROM TGFITE, TGFPRO WHERE TGFITE.NUNOTA = ").append(tableAlias).append(".NUNOTA AND TGFITE.CODPROD = TGFPRO.CODPROD ");
				if (this.grupoProdutos != null)
					sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", this.grupoProdutos));
				if (this.marcas != null) {
					// The quoted IN builder is used for MARCA, unlike the numeric code lists.
					sql.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", this.marcas));
				}
				sql.append(" AND TGFITE.USOPROD <> 'D' ");
				sql.append(" ) ");
			} else {
				// Requires TGFPRO in FROM. addJoinProduto adds it when fazJoinComTGFITE or
				// usaTabelaConsolidada is set and a group or brand filter exists.
				sql.append(" AND " + iteAlias + ".CODPROD = TGFPRO.CODPROD ");
				if (this.grupoProdutos != null)
					sql.append(" AND " + SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", this.grupoProdutos));
				if (this.marcas != null) {
					sql.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA", this.marcas));
				}
			}
		}

		// Filters gated by filtraConsolidacaoPor are skipped when the consolidation config has
		// that grouping column off.
		if (this.CRs != null && filtraConsolidacaoPor("AGRUPACENCUS")) {
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODCENCUS", this.CRs));
		}

		if (this.TOPs != null && filtraConsolidacaoPor("AGRUPATOP")) {
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODTIPOPER", this.TOPs));
		}

		if (this.cidades != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND " + SQLUtils.buildINClauseByValues(parceiroAlias + ".CODCID", this.cidades));
		}

		if (this.estados != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND " + SQLUtils.buildINClauseByValues("TSICID.UF", this.estados));
		}

		// Not gated by the consolidation config, so the company filter applies in every mode.
		if (this.empresas != null) {
			sql.append(" AND " + SQLUtils.buildINClauseByValues((StringUtils.isEmpty(livAlias) ? tableAlias : livAlias) + ".CODEMP", this.empresas));
		}

		if(this.vendedores != null && filtraConsolidacaoPor("AGRUPAVENDEDOR")){
			if(outrosVendedores){
				sql.append(" AND "+SQLUtils.buildNOTINClauseByValues(tableAlias+".CODVEND", this.vendedores));
			} else {
				sql.append(" AND "+SQLUtils.buildINClauseByValues(tableAlias+".CODVEND", this.vendedores));
			}
		}

		// Side effect: an empty manager list with subordinates requested is replaced on the
		// instance by the list from ComercialUtils, with brackets stripped. For example, "[10,
		// 20]" becomes "10, 20". The value persists for later calls and getGerentes.
		if(StringUtils.isEmpty(gerentes) && gerentesubordinado){
			gerentes = ComercialUtils.getVendedoresGerentes().toString().replace("[","").replace("]","");
		}

		if(StringUtils.isNotEmpty(gerentes) && filtraConsolidacaoPor("AGRUPAVENDEDOR")) 
		{
			if(gerentesubordinado){
				// SQL Server path: collects the subordinates of each manager in Java, adds the
				// managers' own codes, and emits one IN list. Duplicate codes do not change an IN
				// result.
				if(issqlServer){
					Collection<String> gerentesList = StringUtils.commaSeparetedToCollection(gerentes);
					Collection<BigDecimal> subordinados = new ArrayList<BigDecimal>();
					for(String strGer : gerentesList){
						// Each entry must parse as a number, or new BigDecimal throws and no
						// condition is added.
						subordinados.addAll(ComercialUtils.getVendedoresSubordinados(new BigDecimal(strGer)));
					}

					Collection<String> vendedorList = StringUtils.commaSeparetedToCollection(gerentes);
					for(String strVen : vendedorList){
						subordinados.add(new BigDecimal(strVen));
					}


					sql.append(" AND ("+SQLUtils.buildINClauseByValues(tableAlias+".CODVEND",subordinados)+")");
				}else{
					// Hierarchical query walking down the CODGER chain from the listed managers,
					// with NOCYCLE guarding against loops. UNION ALL adds the managers themselves.
					sql.append(" AND (" + tableAlias+".CODVEND IN ( SELECT VEN.CODVEND FROM TGFVEN VEN START WITH "+ 
							SQLUtils.buildINClauseByValues("VEN.CODGER", gerentes)+
							" CONNECT BY NOCYCLE PRIOR VEN.CODVEND = VEN.CODGER "+
							" UNION ALL SELECT CODVEND FROM TGFVEN WHERE "+SQLUtils.buildINClauseByValues("TGFVEN.CODVEND", gerentes)+"))");
				}
			}else{
				// Without subordinates, only vendors whose CODGER is directly a listed manager,
				// plus the managers, match. There is one level, with no recursion.
				sql.append(" AND (" + tableAlias+".CODVEND IN (SELECT VEN.CODVEND FROM TGFVEN VEN WHERE "+SQLUtils.buildINClauseByValues("VEN.CODGER", gerentes)+
						" UNION ALL SELECT VEN.CODVEND FROM TGFVEN VEN WHERE "+SQLUtils.buildINClauseByValues("VEN.CODVEND", gerentes)+"))");
			}


		}
		if (this.naturezas != null && filtraConsolidacaoPor("AGRUPANATUREZA")){
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODNAT", this.naturezas));
		}
		if (this.parceiros != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPARC", this.parceiros));
		}
		if (this.projetos != null && filtraConsolidacaoPor("AGRUPAPROJETO")) {
			sql.append(" AND " + SQLUtils.buildINClauseByValues(tableAlias + ".CODPROJ", this.projetos));
		}
		if (this.regioesVenda != null && filtraConsolidacaoPor("AGRUPAPARC")) {
			sql.append(" AND " + SQLUtils.buildINClauseByValues(parceiroAlias + ".CODREG", this.regioesVenda));
		}
		// Runs last, so the replacement also reaches TGFITE text written above with a literal
		// name.
		if ((this.aliasTGFITE != null))
			StringUtils.replaceString("TGFITE", this.aliasTGFITE, sql);
	}

	/**
	 * Returns true when consolidation is off or no config was loaded. Otherwise it returns the
	 * config's boolean for columnName. For example, AGRUPAPARC false suppresses the city, state,
	 * region and partner filters.
	 */
	private boolean filtraConsolidacaoPor(String columnName) {
		if (this.usaTabelaConsolidada && this.configConsolidacaoVO != null) {
			return this.configConsolidacaoVO.asBoolean(columnName);
		}
		return true;
	}

	/**
	 * Setters return this so calls can be chained. They do not re-run any join or where logic
	 * already applied.
	 */
	public FiltersGOL setCRs(String cRs) {
		CRs = cRs;
		return this;
	}


	public FiltersGOL setTOPs(String tOPs) {
		TOPs = tOPs;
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
	 * Tests its arguments, not the fields: false only when all three are null.
	 */
	public boolean filtraPor(String produtos, String grupoProdutos, String marcas) {
		if ((produtos == null) && (grupoProdutos == null) && (marcas == null))
			return false;
		return true;
	}

	/**
	 * Filters on city, state and region count only if the config lets AGRUPAPARC filters through.
	 */
	public boolean filtraPorCidade() {
		if (this.cidades != null && filtraConsolidacaoPor("AGRUPAPARC"))
			return true;
		return false;
	}

	public boolean filtraPorEstado() {
		if (this.estados != null && filtraConsolidacaoPor("AGRUPAPARC"))
			return true;
		return false;
	}

	public boolean filtraPorRegiaoVenda() {
		if(this.regioesVenda != null && filtraConsolidacaoPor("AGRUPAPARC"))
			return true;
		
		return false;
	}

	public boolean filtraPorGrupoProduto() {
		if (this.grupoProdutos != null) {
			return true;
		}
		return false;
	}
	
	public boolean filtraPorMarca() {
		if(this.marcas != null) {
			return true;
		}
		
		return false;
	}

	/**
	 * Parsed as (no city, state or region) OR gate closed. It is therefore true when at least one
	 * of the three is set and AGRUPAPARC is allowed. The partner list alone does not need the
	 * join.
	 */
	public boolean filtraPorParceiro() {
		if(this.cidades == null && this.estados == null && this.regioesVenda == null || !filtraConsolidacaoPor("AGRUPAPARC"))
			return false;

		return true;
	}

	public void setOutrosVendedores(boolean outrosVendedores) {
		this.outrosVendedores = outrosVendedores;
	}
	public void addJoinParceiro(NativeSql sql){
		if(filtraPorParceiro()){
			StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf());
		}
	}
	public void addJoinProduto(NativeSql sql) {
		// Needs the same mode as addWhere's direct product branch. In the EXISTS form, the
		// subquery brings its own TGFPRO.
		if(!(this.fazJoinComTGFITE || this.usaTabelaConsolidada))
			return;
		if(this.filtraPorGrupoProduto() || this.filtraPorMarca()){
			StringUtils.replaceString("/* ${tabelas} */", ", TGFPRO /* ${tabelas} */", sql.getSqlBuf());
		}
		
	}
	public void addJoinEstado(NativeSql sql) {
		addJoinEstado(sql, null);
	}

	public void addJoinEstado(NativeSql sql, String placeHolderToreplace){
		if(!filtraPorEstado())
			return;

		if(placeHolderToreplace == null)
			StringUtils.replaceString("/* ${tabelas} */", ", TSICID /* ${tabelas} */ ", sql.getSqlBuf());
		else
			StringUtils.replaceString(placeHolderToreplace, ", TSICID /* ${tabelas} */ ", sql.getSqlBuf());
	}
	/**
	 * Adiciona joins caso estejam configurados
	 *
	 * @param sql
	 */


	public void addJoin(NativeSql sql){
		/* Join Estado Cidade */
		if(filtraPorEstado()){
			// Adds the same tables as addJoinEstado followed by addJoinParceiro, without the
			// product join.
			StringUtils.replaceString("/* ${tabelas} */", ", TSICID /* ${tabelas} */", sql.getSqlBuf());
		}
		if(filtraPorParceiro()){
			StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf());
		}

	}

	/**
	 * Each table is inserted just before the marker, so they appear in FROM in call order: TSICID,
	 * TGFPAR, TGFPRO.
	 */
	public void addJoins(NativeSql sql){
		addJoinEstado( sql);
		addJoinParceiro( sql );
		addJoinProduto( sql );
	}


	/**
	 * Unconditional; the placeholder is kept after the inserted table.
	 */
	public void addJoin(NativeSql sql, String table, String tablePlaceHolder){
		StringUtils.replaceString(tablePlaceHolder,", " + table + " " + tablePlaceHolder, sql.getSqlBuf());
	}

	public void addJoin(NativeSql sql, String tablePlaceHolder){
		/* Join Estado Cidade */
		if(filtraPorEstado()){
			// Like addJoin(NativeSql) but with a caller-chosen marker, which is kept.
			StringUtils.replaceString(tablePlaceHolder, ", TSICID "+tablePlaceHolder, sql.getSqlBuf());
		}
		if(filtraPorParceiro()){
			StringUtils.replaceString(tablePlaceHolder, ", TGFPAR "+tablePlaceHolder, sql.getSqlBuf());
		}

	}

	/**
	 * Skips when "TGFVEN" appears anywhere in the query text, even inside a subquery such as
	 * addWhere's manager filter. The join condition refers to TGFMGC, so it fits consolidated
	 * queries only.
	 */
	public void addJoinWhereVendedor( NativeSql sql ){
		// Add join TGFVEN
		if (sql.getSqlBuf().indexOf("TGFVEN") > -1)
			return;
		StringUtils.replaceString("/* ${tabelas} */", ", TGFVEN /* ${tabelas} */", sql.getSqlBuf());
		if (sql.getSqlBuf().indexOf("/* ${where} */") > -1) {
			StringUtils.replaceString( "/* ${where} */", " AND TGFVEN.CODVEND = TGFMGC.CODVEND /* ${where} */", sql.getSqlBuf());
		} else {
			// Without a where marker, the condition goes at the end, which must be a valid place
			// for an AND.
			sql.appendSql( " AND TGFVEN.CODVEND = TGFMGC.CODVEND " );
		}
	}

	public void addJoinWhereParceiro( NativeSql sql ){
		// Add join TGFPAR
		if (sql.getSqlBuf().indexOf("TGFPAR") > -1)
			return;
		// In consolidated mode with a city, state or region filter, TGFPAR comes from
		// addJoinParceiro and addWhere links it to TGFMGC.CODPARC. Adding it here too would list
		// it twice.
		if (this.usaTabelaConsolidada) {
			if (filtraPorCidade() ||filtraPorEstado() || filtraPorRegiaoVenda())
				return;
		}
		StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf());
		if (sql.getSqlBuf().indexOf("/* ${where} */") > -1) {
			StringUtils.replaceString( "/* ${where} */", " AND TGFPAR.CODPARC = TGFMGC.CODPARC /* ${where} */", sql.getSqlBuf());
		} else {
			sql.appendSql( " AND TGFPAR.CODPARC = TGFMGC.CODPARC " );
		}
	}

	public void addJoinWhereProduto( NativeSql sql ){
		// Add join TGFPRO
		if (sql.getSqlBuf().indexOf("TGFPRO") > -1)
			return;
		// In consolidated mode with a group or brand filter, addJoinProduto and addWhere already
		// add TGFPRO and its join to TGFMGC.
		if(this.usaTabelaConsolidada && (this.filtraPorGrupoProduto() || this.filtraPorMarca()))
			return;

		StringUtils.replaceString( "/* ${tabelas} */", ", TGFPRO /* ${tabelas} */", sql.getSqlBuf() );
		if(sql.getSqlBuf().indexOf( "/* ${where} */" ) > -1){
			StringUtils.replaceString( "/* ${where} */", " AND TGFPRO.CODPROD = TGFMGC.CODPROD /* ${where} */", sql.getSqlBuf() );
		}else{
			sql.appendSql(" AND TGFPRO.CODPROD = TGFMGC.CODPROD ");
		}
		this.jaFazJoinComTGFPRO = true;
	}

	/**
	 * Assumes TGFPRO is already in the query, since the condition uses TGFPRO.CODGRUPOPROD. Call
	 * addJoinWhereProduto first when it may be missing.
	 */
	public void addJoinWhereGrupoProduto( NativeSql sql ){
		// Add join TGFGRU
		if (sql.getSqlBuf().indexOf("TGFGRU") > -1)
			return;
		
		StringUtils.replaceString( "/* ${tabelas} */", ", TGFGRU /* ${tabelas} */", sql.getSqlBuf() );
		if(sql.getSqlBuf().indexOf( "/* ${where} */" ) > -1){
			StringUtils.replaceString( "/* ${where} */", " AND TGFPRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD /* ${where} */", sql.getSqlBuf() );
		}else{
			sql.appendSql(" AND TGFPRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD ");
		}
		this.jaFazJoinComTGFPRO = true;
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
	
	/**
	 * Private; only the telemarketing where builder reads it.
	 */
	private String getMarcas() {
		return marcas;
	}

	/**
	 * Must be set before addWhere and addJoinProduto run, since both read it when building.
	 */
	public void setFazJoinComTGFITE(boolean fazJoinComTGFITE) {
		this.fazJoinComTGFITE = fazJoinComTGFITE;
	}

	public void addAliasTGFITE(String alias) {
		this.aliasTGFITE = alias;
	}

	public String getEmpresas() {
		return empresas;
	}

	public String getCRs() {
		return CRs;
	}

	public String getTOPs() {
		return TOPs;
	}

	public String getCidades() {
		return this.cidades;
	}

	public String getEstados() {
		return this.estados;
	}

	public boolean isOutrosVendedores() {
		return outrosVendedores;
	}

	public String getGerentes() {
		return gerentes;
	}

	public String getNaturezas() {
		return naturezas;
	}

	public String getProjetos() {
		return this.projetos;
	}

	public String getRegioesVenda() {
		return this.regioesVenda;
	}

	public Timestamp getFilterDtini() {
		return filterdtini;
	}

	public Timestamp getFilterDtfim() {
		return this.filterdtfim;
	}

	/**
	 * Writes tipoAgrupamento, the same field read by the isAgrupamentoPor* methods.
	 */
	public void setAgrupamentoVendedor(String agrupamentoVendedor) {
		this.tipoAgrupamento = agrupamentoVendedor;
	}
	
	/**
	 * With tipoAgrupamento null or any other value, vendor and partner grouping both report true
	 * and matrix grouping false. Only "G" disables vendor grouping, and only "M" disables partner
	 * grouping.
	 */
	public boolean isAgrupamentoPorVendedor() {
		return !AGRUPAMENTO_GERENTE.equals(this.tipoAgrupamento);
	}

	public boolean isAgrupamentoPorParceiro() {
		return !AGRUPAMENTO_MATRIZ.equals(this.tipoAgrupamento);
	}

	public boolean isAgrupamentoPorMatriz() {
		return AGRUPAMENTO_MATRIZ.equals(this.tipoAgrupamento);
	}

	public void setAgrupamentoGrupoProduto(String agrupamentoGrupoProduto) {
		this.agrupamentoGrupoProduto = agrupamentoGrupoProduto;
	}

	public String getAgrupamentoGrupoProduto() {
		return this.agrupamentoGrupoProduto;
	}

	/**
	 * Total digits of the mask: the sum of the level lengths from BuilderHierarqUtil.
	 */
	private static int getMaskLen(int[] mascara){
		int maskLen = 0;
		for(int i = 0; i < mascara.length;i++){
			maskLen+= mascara[i];
		}
		return maskLen;
	}

	/**
	 * Masks the group code, then concatenates levels up to the first all-zero level and right-pads
	 * with "0" to the parameter mask's total length. For example, with masked text "01.02.00" and
	 * level lengths summing to 6, the result is "0102" padded to "010200", which is 10200. Zero is
	 * returned unchanged. Any level that is not an integer makes Integer.valueOf throw.
	 */
	public BigDecimal getPrefixoGrupoProdutoSintetico(BigDecimal codigoGrupo) throws Exception{
		if (codigoGrupo.doubleValue() == 0.0)
			return codigoGrupo;

		String grupoProdutoComMascara = AplicaMascaraUtils.aplicaMascaraGrupoProduto((String) ((this.agrupamentoGrupoProduto != null) ? this.agrupamentoGrupoProduto : MGECoreParameter.getParameter("mge.mascara.grupoproduto")), codigoGrupo);
		String MascaraGrupo = (String)MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int[] paramMascaraGrupo =  BuilderHierarqUtil.buildMascara(MascaraGrupo);
		String[] prefixosNivel = grupoProdutoComMascara.split("\\.");

		if(prefixosNivel.length == 1){
			int maskSize = getMaskLen(paramMascaraGrupo);
			String str = prefixosNivel[0];
			// Padding length comes from the system mask parameter, even when
			// agrupamentoGrupoProduto supplied the mask used above.
			str += StringUtils.replicate("0", maskSize - str.length());
			prefixosNivel[0] = str;
			return new BigDecimal(prefixosNivel[0]);
		}

		String prefixo = prefixosNivel[0];
		for (int i = 1; i < prefixosNivel.length; i++) {
			if(Integer.valueOf(prefixosNivel[i]).intValue() == 0)
				break;
			prefixo += prefixosNivel[i];
		}
		int maskSize = getMaskLen(paramMascaraGrupo);
		String str = prefixo;
		str += StringUtils.replicate("0", maskSize - str.length());
		prefixo = str;

		return new BigDecimal(prefixo);
	}

	/**
	 * Same prefix rule, but padded with "9". For "01.02.00" and a total length of 6, it gives
	 * "010299", which is 10299. Together with the "0" version, it bounds every code of that length
	 * sharing the prefix.
	 */
	public BigDecimal getPrefixoFinGrupoProdutoSintetico(BigDecimal codigoGrupo) throws Exception{
		if (codigoGrupo.doubleValue() == 0.0)
			return codigoGrupo;

		String grupoProdutoComMascara = AplicaMascaraUtils.aplicaMascaraGrupoProduto((String) ((this.agrupamentoGrupoProduto != null) ? this.agrupamentoGrupoProduto : MGECoreParameter.getParameter("mge.mascara.grupoproduto")), codigoGrupo);
		String MascaraGrupo = (String)MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int[] paramMascaraGrupo =  BuilderHierarqUtil.buildMascara(MascaraGrupo);
		String[] prefixosNivel = grupoProdutoComMascara.split("\\.");

		if(prefixosNivel.length == 1){
			int maskSize = getMaskLen(paramMascaraGrupo);
			String str = prefixosNivel[0];
			str += StringUtils.replicate("9", maskSize - str.length());
			prefixosNivel[0] = str;
			return new BigDecimal(prefixosNivel[0]);
		}

		String prefixo = prefixosNivel[0];
		for (int i = 1; i < prefixosNivel.length; i++) {
			if(Integer.valueOf(prefixosNivel[i]).intValue() == 0)
				break;
			prefixo += prefixosNivel[i];
		}
		int maskSize = getMaskLen(paramMascaraGrupo);
		String str = prefixo;
		str += StringUtils.replicate("9", maskSize - str.length());
		prefixo = str;

		return new BigDecimal(prefixo);
	}
	
	/**
	 * Consumes the marker entirely, replacing it with ", TGFPRO " or with nothing when no group or
	 * brand filter exists.
	 */
	public void addJoinVendedorTelemarketing(NativeSql sql){
		StringBuffer join = new StringBuffer();

		if(this.grupoProdutos!= null || marcas != null){
			join.append(" , TGFPRO ");
		}
		StringUtils.replaceString("/* ${TABELAS_GOL} */", join.toString(), sql.getSqlBuf());

	}

	/**
	 * Simpler than addWhere: consolidation gates, outrosVendedores and subordinate expansion are
	 * not applied, and managers match only on direct CODGER. The marker is consumed.
	 */
	public void addWhereVendedorTelemarketing(NativeSql sql, String aliasTGFVEN, String aliasTGFTEL){
		String tableAliasVen = (aliasTGFVEN != null) ? aliasTGFVEN : "TGFVEN";
		String tableAliasTel = (aliasTGFTEL != null) ? aliasTGFTEL : "TGFTEL";
		StringBuffer where = new StringBuffer();

		if (empresas != null)  
			where.append(" AND " + SQLUtils.buildINClauseByValues(tableAliasVen+".CODEMP",this.getEmpresas()));

		if(vendedores != null){
			where.append(" AND "+SQLUtils.buildINClauseByValues(tableAliasVen+".CODVEND", this.getVendedores()));
		}
		if(gerentes!= null){
			where.append(" AND "+SQLUtils.buildINClauseByValues(tableAliasVen+".CODGER", this.getGerentes()));
		}
		if(this.produtos!= null){
			where.append(" AND "+SQLUtils.buildINClauseByValues(tableAliasTel+".CODPROD", this.getProdutos()));				
		}

		if(this.grupoProdutos != null || this.marcas != null){
			where.append(" AND "+tableAliasTel+".CODPROD = TGFPRO.CODPROD");
			if(this.grupoProdutos != null)
				where.append(" AND "+SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", this.getGrupoProdutos()));	
			if(this.marcas != null) {
				where.append(" AND "+SQLUtils.buildINClauseByValuesWithQuotes("TGFPRO.MARCA",this.getMarcas()));
			}
		}
		StringUtils.replaceString("/* ${WHERE_GOL} */", where.toString(), sql.getSqlBuf());
	}

	public void addCondition(NativeSql sql, String placeHolder, String condition){
		// The placeholder is consumed, so a second call with the same marker adds nothing.
		StringUtils.replaceString(placeHolder, " AND " + condition, sql.getSqlBuf());
	}


	/**
	 * Creates the map lazily and returns the live map, so changes the caller makes to it reach
	 * addWhere.
	 */
	public Map<String, String> addTableAlias(String tableName, String tableAlias) {
		if (this.tableAliases == null) {
			this.tableAliases = new HashMap<String, String>();
		}
		this.tableAliases.put(tableName, tableAlias);
		return this.tableAliases;
	}

	public void removeTableAlias(String tableName){
		if(this.tableAliases != null)
			this.tableAliases.remove(tableName);
	}

	public void setTableAliases(Map<String, String> mapAliases) {
		this.tableAliases = mapAliases;
	}


	/**
	 * Changes only the mode flag. The config code and loaded VO stay as they are.
	 */
	public void setUsaTabelaConsolidada(boolean usaConsolidacao){
		this.usaTabelaConsolidada = usaConsolidacao;
	}

	public boolean isJaFazJoinComTGFPRO() {
		return this.jaFazJoinComTGFPRO;
	}

	public void setJaFazJoinComTGFPRO(boolean jaFazJoinComTGFPRO) {
		this.jaFazJoinComTGFPRO = jaFazJoinComTGFPRO;
	}

	public boolean isUsaTabelaConsolidada() {
		return this.usaTabelaConsolidada;
	}

	public BigDecimal getCodConfigConsolidacao() {
		return this.codConfigConsolidacao;
	}

	/**
	 * Depends only on the code being null, not on usaTabelaConsolidada.
	 */
	public boolean isDadosOnline() {
		if (this.codConfigConsolidacao == null) {
			return true;
		}
		return false;
	}
	/**
	 * Neither reloads the config VO nor updates usaTabelaConsolidada.
	 */
	public void setCodConfigConsolidacao(BigDecimal codConfigConsolidacao) {
		this.codConfigConsolidacao = codConfigConsolidacao;
	}

	/**
	 * Appends the code as literal text at the end of the query. TGFMGC must be in FROM.
	 */
	public void addFiltroConfiguracaoConsolidacao(NativeSql sql){
		if(codConfigConsolidacao != null)			
			sql.appendSql(" AND  TGFMGC.CODCONFIG = " + this.codConfigConsolidacao);
	}
}
