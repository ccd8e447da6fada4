/*
 * Manual checks, run from main or called directly: mountResponse merges a dotted path and a value
 * into nested maps, and testeTabelaPreco feeds a hand-built price-list request from
 * getJsonTabelaPreco to PriceListHelper, calling init before execute.
 */
package br.com.meldaria.modelcore.gateway.helper;

import br.com.meldaria.modelcore.gateway.priceList.helper.PriceListHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class TesteGateway {

	/**
	 * Merging the city path and then the state path yields
	 * {Parceiro={Endereco={Cidade={NOMECID=São Gotardo, UF=MG}}}}, with both leaves under one
	 * shared Cidade map.
	 */
	public static void main(String[] args) {
		Map<String, Object> map = new HashMap<>();
		String cidadePath = "Parceiro.Endereco.Cidade.NOMECID";
		String[] cidadePaths = cidadePath.split("\\.");
		String ufPath = "Parceiro.Endereco.Cidade.UF";
		Object cidadeValue = "São Gotardo";
		Object ufValue = "MG";
		String[] ufPaths = ufPath.split("\\.");
		
		map = mountResponse(map, cidadePaths, cidadeValue, 0);
		map = mountResponse(map, ufPaths, ufValue, 0);
		
		System.out.println(map);
		
	}
	
	@SuppressWarnings("unchecked")
	public static Map<String, Object> mountResponse(Map<String, Object> map, String[] paths, Object value, int index) {
		Map<String, Object> newMap = new HashMap<>();
		
		if (index == paths.length - 1) {
			newMap.put(paths[index], value);
			return newMap;	
		} 
		
		if (map.get(paths[index]) == null) {
			newMap.put(paths[index],  mountResponse(map, paths, value, ++index));
		} else {
			newMap = map;
			String path = paths[index++];
			((Map<String, Object>) newMap.get(path)).putAll(mountResponse((Map<String, Object>) map.get(path), paths, value, index));
		} 
		
		return newMap;
	}
	
	
	public static void testeTabelaPreco() throws Exception {
		JsonObject json = getJsonTabelaPreco();
		PriceListHelper priceListHelper = new PriceListHelper();
		
		priceListHelper.init(json);
		priceListHelper.execute();
	}
	
	
	/**
	 * Builds {requestBody: {dataSet: ...}} with root entity TabelaPrecoPorProduto, one entity
	 * entry listing Produto and PrecoPorContexto fields with string labels, a criteria expression
	 * on CODPROD 90090, offsetPage 0, sizePage 20, and a paginate object with elementosPorPagina 2
	 * and pagina 0.
	 */
	public static JsonObject getJsonTabelaPreco() {
		String strExpression = "this.CODPROD = 90090";
		
		JsonObject requestBody = new JsonObject();
		JsonObject json = new JsonObject();
		JsonObject produto = new JsonObject();
		
		JsonObject precoPorContexto = new JsonObject();
		JsonObject expression = new JsonObject();
		JsonObject criteria = new JsonObject();
		JsonObject pagination = new JsonObject();
		
		JsonObject dataSet = new JsonObject();
		JsonObject dados = new JsonObject();
		
		JsonArray entities = new JsonArray();
		
		expression.addProperty("$", strExpression);
		criteria.add("expression", expression);
		
		produto.addProperty("CODPROD", "id");
		produto.addProperty("DESCRPROD", "descricao");
		produto.addProperty("PRECO", "preco");
		
		precoPorContexto.addProperty("PRECO", "preco");
		precoPorContexto.addProperty("DATAVIGOR", "dataVigor");
		precoPorContexto.addProperty("DATAALTERACAO", "dataAlteracao");
		precoPorContexto.addProperty("PERCENTUAL", "percentual");
		precoPorContexto.addProperty("CODIGOTABELA", "codigoTabela");
		precoPorContexto.addProperty("EXCECOES", "excecoes");
		
		dados.add("Produto", produto);
		dados.add("PrecoPorContexto", precoPorContexto);
		
		pagination.addProperty("elementosPorPagina", 2);
		pagination.addProperty("pagina", 0);
		
		entities.add(dados);
		
		dataSet.addProperty("rootEntity", "TabelaPrecoPorProduto");
		dataSet.addProperty("offsetPage", "0");
		dataSet.addProperty("sizePage", "20");
		dataSet.add("entity", entities);
		dataSet.add("criteria", criteria);
		dataSet.add("paginate", pagination);
		requestBody.add("dataSet", dataSet);
		json.add("requestBody", requestBody);
		
		return json;
	}
	
}
