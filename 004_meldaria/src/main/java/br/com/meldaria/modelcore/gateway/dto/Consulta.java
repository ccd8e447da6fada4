/*
 * Builds a response map from entity data held in one DynamicVO or a collection of them, guided by
 * the map of requested gateway field names. executar runs processarEntidade and raises a
 * registered error when nothing was written. For a collection, each element is handled by a child
 * Consulta that gets the same nomeCamposGateway and the same resposta map instance, so child
 * writes land directly in this object's map. For a single record, each requested field is read
 * from the VO and written through GatewayHelper or GatewayGenericFindHelper.
 */
package br.com.meldaria.modelcore.gateway.dto;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.gateway.entity.enuns.RestricoesLGPD;
import br.com.meldaria.modelcore.gateway.helper.GatewayGenericFindHelper;
import br.com.meldaria.modelcore.gateway.helper.GatewayHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Consulta {
	/**
	 * Passed to GatewayHelper.mountResponse; it is set from RestricoesLGPD per field key only when
	 * dados is a collection, so a Consulta over a single record keeps false.
	 */
	private Boolean hasEntityRestriction = false;
	private Map<String, Object> nomeCamposGateway;
	private String entidadeRaiz;
	private Object dados;
	private DynamicVO dadosPai;
	private String entidade;

	/**
	 * Starts empty; the constructor swaps in a non-null map, which is how child consultas all
	 * write into one shared response.
	 */
	private Map<String, Object> resposta = new HashMap<>();

	public Consulta(Map<String, Object> nomeCamposGateway, String entidadeRaiz, Object dados, 
			DynamicVO dadosPai, String entidade, Map<String, Object> resposta) {
		
		this.nomeCamposGateway = nomeCamposGateway;
		this.entidadeRaiz = entidadeRaiz;
		this.dados = dados;
		this.dadosPai = dadosPai;
		this.entidade = entidade;
		
		if (resposta != null)
			this.resposta = resposta;
	}

	public Boolean getHasEntityRestriction() {
		return hasEntityRestriction;
	}

	public void setHasEntityRestriction(Boolean hasEntityRestriction) {
		this.hasEntityRestriction = hasEntityRestriction;
	}

	public Map<String, Object> getNomeCamposGateway() {
		return nomeCamposGateway;
	}

	public void setNomeCamposGateway(Map<String, Object> nomeCamposGateway) {
		this.nomeCamposGateway = nomeCamposGateway;
	}

	public String getEntidadeRaiz() {
		return entidadeRaiz;
	}

	public void setEntidadeRaiz(String entidadeRaiz) {
		this.entidadeRaiz = entidadeRaiz;
	}

	public Object getDados() {
		return dados;
	}

	public void setDados(Object dados) {
		this.dados = dados;
	}

	public DynamicVO getDadosPai() {
		return dadosPai;
	}

	public void setDadosPai(DynamicVO dadosPai) {
		this.dadosPai = dadosPai;
	}

	public String getEntidade() {
		return entidade;
	}

	public void setEntidade(String entidade) {
		this.entidade = entidade;
	}

	public Map<String, Object> getResposta() {
		return resposta;
	}

	public void setResposta(Map<String, Object> resposta) {
		this.resposta = resposta;
	}

	public Map<String, Object> executar() throws Exception {
		processarEntidade();
		
		// An empty map counts as failure as well as null, so a query whose fields all yield
		// nothing still raises CORE_E07279.
		if (getResposta() == null || getResposta().isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07279",
					new Exception("Não foram encontrados dados ou ocorreu algum erro no processamento dos dados da entidade " + getEntidade()));
		}
		return getResposta();
	}
	
	private void processarEntidade() throws Exception {
		List<Object> list = null;
		// list is declared outside the loop, so a list built for one entry is still seen by later
		// entries that skip the collection branch.
		for (Entry<String, Object> entry : this.nomeCamposGateway.entrySet()) {
			
			if (GatewayHelper.isCollection(dados)) {
				hasEntityRestriction = RestricoesLGPD.RESTRICTIONS_LGPD.hasEntity(entry.getKey());
				list = processarEntidadeFilha(entry.getKey());
					if (list == null || list.isEmpty()) {
						continue;
					}
			} else {
				// dados does not change inside the loop, so once this branch is taken it is taken
				// for every entry.
				setDadosPai((DynamicVO) dados);
			}

			if (list != null && !list.isEmpty()) {
				// The key is the root name plus s, for example root Pedido gives Pedidos; each
				// later non-empty list overwrites the earlier one under that key.
				resposta.put(entidadeRaiz + "s", list);
				continue;
			}
			
			resposta.putAll(processarDadosVO(entry));
				
		}
	}

	private List<Object> processarEntidadeFilha(String nomeEntidadeFilha) throws Exception {
		List<Object> list = null;
		// Unchecked cast that relies on isCollection having been true; an empty collection returns
		// null, which the caller skips.
		Collection<DynamicVO> collectionDynamicVO = (Collection<DynamicVO>) dados;
		if (!collectionDynamicVO.isEmpty()) {
			list = new ArrayList<Object>();
			for (DynamicVO dynamicVO : collectionDynamicVO) {
				Consulta consultaEntidadeFilha = new Consulta(nomeCamposGateway, entidadeRaiz, dynamicVO, dadosPai, nomeEntidadeFilha, resposta);
				// The child writes into the shared resposta, so tempMap is that same map rather
				// than a separate one per element.
				consultaEntidadeFilha.processarEntidade(); 
				Map<String, Object> tempMap = consultaEntidadeFilha.getResposta();
				list.add(tempMap);
			}
		}

		return list;
	}
	
	private Map<String, Object> processarDadosVO(Entry<String, Object> entry) throws Exception {
		String key = entry.getKey();
		Object value = entry.getValue();
		Map<String, Object> tempMap = new HashMap<>();
		
		String[] nomeCampoGateway = GatewayHelper.getAliasAsProperty(getNomeCamposGateway(), key);
		// Strings go through the alias path only when the VO has a value, maps become relations,
		// null copies the raw property, and any other type adds nothing.
		if (GatewayHelper.isString(value)) {
			if (getDadosAsVO().getProperty(key) != null)
				tempMap = criaValorDeRetorno(getResposta(), nomeCampoGateway, getDadosAsVO().getProperty(key), key);
		} else if (GatewayHelper.isEntity(value)) {
			tempMap.putAll(GatewayGenericFindHelper.createRelationType(getEntidade(), key, nomeCampoGateway, getDadosAsVO(), (Map<String, Object>)value, getResposta()));
		} else if (value == null){
			tempMap.put(key, getDadosAsVO().getProperty(key));
		}
		
		return tempMap;
	}

	private Map<String, Object> criaValorDeRetorno(Map<String, Object> map,
			String[] paths, Object value, String key) {
		
		return GatewayHelper.mountResponse(map, paths, value, 0, key, hasEntityRestriction);
	}

	public DynamicVO getDadosAsVO() {
		return (DynamicVO) dados;
	}

}
