/*
 * Holds a pair of sales filters, a main one and a detail one, each with a kind, a value and a
 * label, and turns them into SQL on a NativeSql query. addWhereConditions appends one condition
 * per filter kind to the query buffer and binds the value as a named parameter named after the
 * kind. addJoins switches on the detail kind to enable or rewrite join sections of the loaded SQL.
 * Both methods depend on the shared FiltersGOL: when it does not use the consolidated table, or
 * notes are shown, conditions read TGFCAB/TGFPRO columns, otherwise TGFMGC columns.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.jdom.Element;

public class DesempenhoProdutosComprasVendasFilter {
	
	private String filterVendas;
	
	private String filterVendasValue;

	private String filterVendasLabel;

	private String filterVendasDetalhes;

	private String filterVendasDetalhesValue;

	private String filterVendasDetalhesLabel;

	private FiltersGOL filtersGOL;
	
	public DesempenhoProdutosComprasVendasFilter(){
		
	}

	/**
	 * Reads the six XML attributes FILTER_VENDAS, FILTER_VENDAS_VALUE, FILTER_VENDAS_LABEL and
	 * their _DETALHES counterparts; the FiltersGOL given here is the one both addWhereConditions
	 * and addJoins read and modify.
	 */
	public DesempenhoProdutosComprasVendasFilter(Element vendasElem, FiltersGOL filtersGOL) {
		this.filterVendas = XMLUtils.getAttributeAsString(vendasElem,"FILTER_VENDAS");
		this.filterVendasValue = XMLUtils.getAttributeAsString(vendasElem, "FILTER_VENDAS_VALUE");
		this.filterVendasLabel = XMLUtils.getAttributeAsString(vendasElem, "FILTER_VENDAS_LABEL");
		this.filterVendasDetalhes = XMLUtils.getAttributeAsString(vendasElem, "FILTER_VENDAS_DETALHES");
		this.filterVendasDetalhesValue = XMLUtils.getAttributeAsString(vendasElem, "FILTER_VENDAS_DETALHES_VALUE");
		this.filterVendasDetalhesLabel = XMLUtils.getAttributeAsString(vendasElem, "FILTER_VENDAS_DETALHES_LABEL");
		this.filtersGOL = filtersGOL;
	}

	public String getFilterVendas() {
		return filterVendas;
	}
	public void setFilterVendas(String filterVendas) {
		this.filterVendas = filterVendas;
	}
	public String getFilterVendasValue() {
		return filterVendasValue;
	}
	
	public void setFilterVendasValue(String filterVendasValue) {
		this.filterVendasValue = filterVendasValue;
	}
	
	public String getFilterVendasLabel() throws Exception {
		return this.filterVendasLabel;
	}
	
	public void setFilterVendasLabel(String filterVendasLabel) {
		this.filterVendasLabel = filterVendasLabel;
	}
	
	public String getFilterVendasDetalhes() {
		return filterVendasDetalhes;
	}
	
	public void setFilterVendasDetalhes(String filterVendasDetalhes) {
		this.filterVendasDetalhes = filterVendasDetalhes;
	}
	
	public String getFilterVendasDetalhesValue() {
		// Partners without a head office or economic group are grouped under code 0
		if (("PARCEIRO_MATRIZ".equals(this.getFilterVendasDetalhes()) || "GRUPO_ECONOMICO".equals(this.getFilterVendasDetalhes())) && this.filterVendasDetalhesValue == null) {
			return "0";
		}
		return this.filterVendasDetalhesValue;
	}
	public void setFilterVendasDetalhesValue(String filterVendasDetalhesValue) {
		this.filterVendasDetalhesValue = filterVendasDetalhesValue;
	}
	public String getFilterVendasDetalhesLabel() {
		return this.filterVendasDetalhesLabel;
	}
	
	public void setFilterVendasDetalhesLabel(String filterVendasDetalhesLabel) {
		this.filterVendasDetalhesLabel = filterVendasDetalhesLabel;
	}

	public void addWhereConditions(NativeSql sql) throws Exception{
		addWhereConditions(sql, true);
	}

	/**
	 * The main filter is always added and its value bound under the kind's name, e.g. kind
	 * VENDEDOR with value 12 appends "AND TGFCAB.CODVEND = :VENDEDOR" and binds VENDEDOR to 12;
	 * the detail filter follows only when addDetailWhere is true. The value is bound even for
	 * kinds whose condition is an IN list with no placeholder.
	 */
	public void addWhereConditions(NativeSql sql, boolean addDetailWhere) throws Exception{
		addWhereConditions(this.getFilterVendas(), this.getFilterVendasValue(),sql);
		sql.setNamedParameter(this.getFilterVendas(), this.getFilterVendasValue());
		if(addDetailWhere) {
			addWhereConditions(this.getFilterVendasDetalhes(), this.getFilterVendasDetalhesValue(), sql);
			sql.setNamedParameter(this.getFilterVendasDetalhes(), this.getFilterVendasDetalhesValue());
		}
	}

	private void addWhereConditions(String filter, String filterValue, NativeSql nativeSql) throws Exception {
		// True when the consolidated table is off or notes are shown; picks TGFCAB/TGFPRO columns
		// over TGFMGC ones.
		boolean dadosOnline = !filtersGOL.isUsaTabelaConsolidada() ||  filtersGOL.isMostrarNotas();

		StringBuffer sqlBuf = nativeSql.getSqlBuf();
		sqlBuf.append(" ");
		// VENDEDOR, PRODUTO and FORNECEDOR_PREFERENCIAL append only the column here; the
		// comparison is completed after the chain.
		if ("VENDEDOR".equals(filter)){
			sqlBuf.append((dadosOnline) ? "AND TGFCAB.CODVEND" : "AND TGFMGC.CODVEND");
		} else if ("PRODUTO".equals(filter)){
			sqlBuf.append((dadosOnline) ? "AND TGFPRO.CODPROD" : "AND TGFMGC.CODPROD");
		} else if ("GRUPO_PRODUTO".equals(filter)){
			this.filtersGOL.addJoinWhereProduto(nativeSql);
			// Value "0" matches group 0 exactly; other values drop leading zeros and dots, e.g.
			// "01.02" becomes 102, and FiltersGOL supplies the start and end codes of the BETWEEN
			// range for that group.
			if ("0".equals(filterValue)) {
				sqlBuf.append(" AND TGFPRO.CODGRUPOPROD = 0 ");
			} else {
			String grupo = filterValue.replaceAll("^0*", "").replace(".","");
			sqlBuf.append(" AND TGFPRO.CODGRUPOPROD BETWEEN " + this.filtersGOL.getPrefixoGrupoProdutoSintetico(new BigDecimal(grupo)) +" AND "+ this.filtersGOL.getPrefixoFinGrupoProdutoSintetico(new BigDecimal(grupo)));
			}
		} else if ("MARCA".equals(filter)) {
			this.filtersGOL.addJoinWhereProduto(nativeSql);
			// An empty value and the no-brand marker both select products whose brand is null or
			// blank; any other value becomes a quoted IN list tested against the brand with nulls
			// replaced by the marker.
			if (!StringUtils.isEmpty(filterValue)) {
				if (!filterValue.equals("&lt;SEM MARCA&gt;")){
					sqlBuf.append("AND " +  SQLUtils.buildINClauseByValuesWithQuotes("nullValue(TGFPRO.MARCA, '&lt;SEM MARCA&gt;')", filterValue));
				} else {
					sqlBuf.append("AND " +  "nullValue(trim(TGFPRO.MARCA),' ') = ' '");
				}
			} else {
				sqlBuf.append("AND " +  "nullValue(trim(TGFPRO.MARCA),' ') = ' '");
			}
		} else if ("FORNECEDOR_PREFERENCIAL".equals(filter)) {
			this.filtersGOL.addJoinWhereProduto(nativeSql);
			sqlBuf.append("AND TGFPRO.CODPARCFORN");
		} else if ("PARCEIRO".equals(filter)){
			// IN-list kinds return here so the trailing "= :filter" comparison is not appended.
			sqlBuf.append("AND " + SQLUtils.buildINClauseByValues((dadosOnline) ? "TGFCAB.CODPARC" : "TGFMGC.CODPARC", filterValue));
			return;
		} else if ("PARCEIRO_MATRIZ".equals(filter)){
			// nullValue(...,0) makes partners without a head office match 0, which
			// getFilterVendasDetalhesValue returns when the detail value is null; GRUPO_ECONOMICO
			// below works the same way.
			sqlBuf.append("AND " + SQLUtils.buildINClauseByValues("nullValue(TGFPAR.CODPARCMATRIZ,0)", filterValue));
			return;
		} else if ("GRUPO_ECONOMICO".equals(filter)){
			sqlBuf.append("AND " + SQLUtils.buildINClauseByValues("nullValue(TGFPAR.CODPARCGRUECONOMICO,0)", filterValue));
			return;
		} else if ("TIPO_OPERACAO".equals(filter)){
			sqlBuf.append("AND " + SQLUtils.buildINClauseByValues((dadosOnline) ? "TGFCAB.CODTIPOPER" : "TGFMGC.CODTIPOPER", filterValue));
			return;
		} else if ("SUBTIPO_NEGOCIACAO".equals(filter)) {
			sqlBuf.append("AND " + SQLUtils.buildINClauseByValues("TGFTPV.SUBTIPOVENDA", filterValue));
			return;
		} else if ("ESTADO".equals(filter)) {
			sqlBuf.append("AND " + SQLUtils.buildINClauseByValues("TSICID.UF", filterValue));
			return;
		} else if ("CIDADE".equals(filter)) {
			sqlBuf.append("AND " + SQLUtils.buildINClauseByValues("TGFPAR.CODCID", filterValue));
			return;
		} else if ("EMPRESA".equals(filter)){
			sqlBuf.append("AND " + SQLUtils.buildINClauseByValues((dadosOnline) ? "TGFCAB.CODEMP" : "TGFMGC.CODEMP", filterValue));
			return;
		} else if ("PERFIL_CLIENTE".equals(filter)) {
			// Same range scheme as GRUPO_PRODUTO, but the bounds come from the
			// "mge.mascara.perfil" mask.
			if ("0".equals(filterValue)) {
				sqlBuf.append(" AND TGFPAR.CODTIPPARC = 0 ");
			} else {
			String perfil = filterValue.replaceAll("^0*", "").replace(".","");
			sqlBuf.append(" AND TGFPAR.CODTIPPARC BETWEEN " + this.filtersGOL.getPrefixoAgrupamentoItem(new BigDecimal(perfil), "mge.mascara.perfil") +" AND "+ this.filtersGOL.getPrefixoFinAgrupamentoItem(new BigDecimal(perfil), "mge.mascara.perfil"));
			}
			return;
		} else if ("PERFIL_CLIENTE_MATRIZ".equals(filter)) {
			// The MATRIZ alias only exists once the head-office join has been written into the
			// query, by addJoins for a detail kind of PERFIL_CLIENTE_MATRIZ or by the caller for a
			// main kind.
			if ("0".equals(filterValue)) {
				sqlBuf.append(" AND MATRIZ.CODTIPPARC = 0 ");
			} else {
			String perfil = filterValue.replaceAll("^0*", "").replace(".","");
			sqlBuf.append(" AND MATRIZ.CODTIPPARC BETWEEN " + this.filtersGOL.getPrefixoAgrupamentoItem(new BigDecimal(perfil), "mge.mascara.perfil") +" AND "+ this.filtersGOL.getPrefixoFinAgrupamentoItem(new BigDecimal(perfil), "mge.mascara.perfil"));
			}
			return;
		}

		// Completes the column comparison started above with the named parameter
		if (!"GRUPO_PRODUTO".equals(filter)  && !"MARCA".equals(filter)) {
			// A null value gives an IS NULL test, e.g. PRODUTO with null yields "AND
			// TGFPRO.CODPROD IS NULL".
			if (filterValue != null ){
				sqlBuf.append(" = :" +filter);
			} else {
				sqlBuf.append(" IS NULL ");
			}
		}
	}

	public FiltersGOL getFiltersGOL() {
		return this.filtersGOL;
	}
	
	public void addJoins(NativeSql sql){
		this.addJoins(sql, null);
	}

	public void addJoins(NativeSql sql, Map<String, Boolean> configJoins) {
		// The detail kind must be the exact name of a TipoAnalise constant or valueOf throws;
		// kinds without a case here add no join.
		VendasGOLSPBean.TipoAnalise tipoAnaliseDetalhes = VendasGOLSPBean.TipoAnalise.valueOf(this.getFilterVendasDetalhes());
		switch (tipoAnaliseDetalhes) {
			case EMPRESA:
				sql.removeSQLComment("$INCLUIR_TSIEMP$");
				break;
			case GRUPO_ECONOMICO:
				sql.removeSQLComment("$INCLUIR_TGFPAR$");
				// Rewrites the literal ", TGFPAR --$TGFPAR--" in the loaded SQL into a self join
				// aliased GRUPOECONOMICO, so the template must contain that text exactly.
				StringUtils.replaceString(", TGFPAR --$TGFPAR--", ", TGFPAR LEFT JOIN TGFPAR GRUPOECONOMICO ON (TGFPAR.CODPARCGRUECONOMICO = GRUPOECONOMICO.CODPARC) ", sql.getSqlBuf());
				break;
			case MARCA:
				sql.removeSQLComment("$INCLUIR_TGFPAR$");
				break;
			case PARCEIRO_MATRIZ:
			case PERFIL_CLIENTE_MATRIZ:
				sql.removeSQLComment("$INCLUIR_TGFPAR$");
				// Both head-office kinds need the MATRIZ alias, which this self join on
				// CODPARCMATRIZ provides.
				StringUtils.replaceString(", TGFPAR --$TGFPAR--", ", TGFPAR LEFT JOIN TGFPAR MATRIZ ON (TGFPAR.CODPARCMATRIZ = MATRIZ.CODPARC) ", sql.getSqlBuf());
				break;
			case CIDADE:
				sql.removeSQLComment("$INCLUIR_TGFPAR$");
				this.filtersGOL.addJoinWhereCidade(sql);
				break;
			case ESTADO:
				sql.removeSQLComment("$INCLUIR_TGFPAR$");
				this.filtersGOL.addJoinWhereCidade(sql);
				this.filtersGOL.addJoinWhereEstado(sql);
				break;
			case PARCEIRO:
				sql.removeSQLComment("$INCLUIR_TGFPAR$");
				break;
			case SUBTIPO_NEGOCIACAO:
				// The TGFTPV join is skipped only when configJoins maps SUBTIPO_NEGOCIACAO to
				// false; a null map or a missing key still adds it.
				if (configJoins!=null && configJoins.containsKey(VendasGOLSPBean.TipoAnalise.SUBTIPO_NEGOCIACAO.toString()) && !configJoins.get(VendasGOLSPBean.TipoAnalise.SUBTIPO_NEGOCIACAO.toString()))
					break;
				this.filtersGOL.addJoinTGFTPV(sql);
				break;
			case TIPO_OPERACAO:
				// The TGFTOP join flag is the inverse of the online-data test used for the WHERE
				// columns: on only for consolidated data outside notes mode.
				this.filtersGOL.setAdicionarJoinComTGFTOP(this.filtersGOL.isUsaTabelaConsolidada() && !this.filtersGOL.isMostrarNotas());
				this.filtersGOL.conditionalJoinWhereTop(sql);
				break;
		}
	}
}
