/*
 * Holds a custom panel's column metadata and row data, and turns a JDBC ResultSet into rows keyed
 * by normalized column names. Rows are maps from column name to typed value. The static maps give
 * display labels for known product and stock column names.
 */
package br.com.meldaria.modelcore.custompanel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomPanelResult {

	/**
	 * These map column names to Portuguese display labels. They are plain mutable HashMaps filled
	 * once when the class loads.
	 */
	public static final Map<String, String> PRODUTO_COLUMN_DESCRIPTION;
	public static final Map<String, String> ESTOQUE_COLUMN_DESCRIPTION;
	public static final String PARAM_TIPDIRPROALT = "TIPDIRPROALT";
	public static final String PARAM_PERCADPRODSUBST = "PERCADPRODSUBST";

	static{
		PRODUTO_COLUMN_DESCRIPTION = new HashMap<String, String>();

		PRODUTO_COLUMN_DESCRIPTION.put("CODPROD", "Cód. Produto");
		PRODUTO_COLUMN_DESCRIPTION.put("DESCRPROD", "Descrição");
		PRODUTO_COLUMN_DESCRIPTION.put("REFERENCIA", "Referência");
		PRODUTO_COLUMN_DESCRIPTION.put("MARCA", "Marca");
		PRODUTO_COLUMN_DESCRIPTION.put("CODVOL", "Volume");
		PRODUTO_COLUMN_DESCRIPTION.put("ATIVO", "Ativo");
		PRODUTO_COLUMN_DESCRIPTION.put("CODGRUPOPROD", "Grupo Prod.");
		PRODUTO_COLUMN_DESCRIPTION.put("DESCMAX", "Desconto Máx.");
		PRODUTO_COLUMN_DESCRIPTION.put("DECQTD", "Decimais Qtd");
		PRODUTO_COLUMN_DESCRIPTION.put("DECVLR", "Decimais Valor");
		PRODUTO_COLUMN_DESCRIPTION.put("PESOLIQ", "Peso Líquido");
		PRODUTO_COLUMN_DESCRIPTION.put("PESOBRUTO", "Peso Bruto");
		PRODUTO_COLUMN_DESCRIPTION.put("PROMOCAO", "Promoção");
		PRODUTO_COLUMN_DESCRIPTION.put("CODMOEDA", "Cód. Moeda");
		PRODUTO_COLUMN_DESCRIPTION.put("LOCALIZACAO", "Localização");
		PRODUTO_COLUMN_DESCRIPTION.put("DESCRVOL", "Desc. Volume");
		PRODUTO_COLUMN_DESCRIPTION.put("NOMEMOEDA", "Nome Moeda");
		PRODUTO_COLUMN_DESCRIPTION.put("DESCRGRUPOPROD", "Desc. Grupo Prod.");
		PRODUTO_COLUMN_DESCRIPTION.put("VALEST", "Valida Estoque");

		ESTOQUE_COLUMN_DESCRIPTION = new HashMap<String, String>();

		ESTOQUE_COLUMN_DESCRIPTION.put("CODEMP", "Cód. Empresa");
		ESTOQUE_COLUMN_DESCRIPTION.put("NOMEFANTASIA", "Empresa");
		ESTOQUE_COLUMN_DESCRIPTION.put("CODLOCAL", "Cód. Local");
		ESTOQUE_COLUMN_DESCRIPTION.put("DESCRLOCAL", "Local");
		ESTOQUE_COLUMN_DESCRIPTION.put("CONTROLE", "Controle");
		ESTOQUE_COLUMN_DESCRIPTION.put("ESTOQUE", "Estoque");
		ESTOQUE_COLUMN_DESCRIPTION.put("RESERVADO", "Reservado");
		ESTOQUE_COLUMN_DESCRIPTION.put("CODBARRA", "Cód. Barra");
		ESTOQUE_COLUMN_DESCRIPTION.put("DTVAL", "Data Validade");
		ESTOQUE_COLUMN_DESCRIPTION.put("DTFABRICACAO", "Data Fabricação");
		ESTOQUE_COLUMN_DESCRIPTION.put("DISPONIVEL", "Disponível");

	}

	private Collection<CustomPanelMetadados> metadados;
	private Collection<Map<String, Object>> result;

	/**
	 * 
	 * @return Representa a lista de resultados que será utilizada pela aplicação.
	 */
	public Collection<Map<String, Object>> getResult() {
		// Lazily creates an empty LinkedList, so the getter never returns null, even after
		// setResult(null), and callers can add rows to it directly.
		if(this.result == null) {
			this.result = new LinkedList<Map<String, Object>>();
		}
		return result;
	}

	public Collection<CustomPanelMetadados> getMetadados(){
		// This uses the same lazy creation as getResult, so callers can add metadata without
		// calling the setter first.
		if(this.metadados==null) {
			this.metadados = new LinkedList<CustomPanelMetadados>();
		}
		return this.metadados;
	}

	public void setMetadados(Collection<CustomPanelMetadados> metadados) {
		this.metadados=metadados;
	}

	public void setResult(Collection<Map<String, Object>> result) {
		this.result=result;
	}

	@SuppressWarnings("deprecation")
	public List<Map<String, Object>> montarResultado(ResultSet rset) throws SQLException {
		List<Map<String, Object>> resultado = new ArrayList<Map<String, Object>>();
		ResultSetMetaData rsetMetada = rset.getMetaData();
		while(rset.next()) {
			Map<String, Object> linha = new HashMap<String, Object>();
			// JDBC column indexes start at 1
			for (int i=1; i <= rsetMetada.getColumnCount(); i++) {
				// Each value is fetched by passing the normalized name rather than the index i. If
				// two columns normalize to the same name, the later one overwrites the earlier in
				// the row map.
				String nomeColuna = buildNomeCampo(rsetMetada.getColumnName(i));
				linha.put(nomeColuna, JdbcUtils.getTypedFieldFromResultSet(nomeColuna, rset));
			}	   
			resultado.add(linha);
		}
		return resultado;
	}

	public String buildNomeCampo(String nomeCampo) {
		// Spaces become underscores first, then accents and punctuation are handled and the whole
		// name is uppercased, so "valor total" becomes "valor_total" before those last steps.
		return StringUtils.removePontuacao(
				StringUtils.replaceAccentuatedChars(
						StringUtils.replaceString(nomeCampo, " ", "_"))).toUpperCase();
	}

}
