package br.com.meldaria.modelcore.equifax;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe usada para modelar uma requisição de serviço feita para a Equifax.
 * <br/><br/>
 * As queries feitas para a Equifax podem conter mais informações do que o seus dois principais parâmetros:
 * <ul>
 * <li> Tipo de serviço: define qual serviço será consultado.</li>
 * <li> CNPJ/CPF do parceiro que se deseja consultar.</li>
 * </ul>
 * Esta classe foi modelada de modo que seja possível adicionar quaisquer parâmetro na query.
 * O método para isso é {@link #addParam}.
 * <br/><br/>
 */
public class EquifaxServiceRequest implements Serializable {
		
	/**
	 * Tipo de serviço que será consultado. 
	 */
	private String tipoServico;
	
	/**
	 * CNPJ/CPF do parceiro a ser consultado
	 */
	private String strCgcCpf;
	
	/**
	 * Mapa com outros parâmetros que serão parte da query que será enviada à Equifax
	 */
	private Map<String, Object> otherParams;

	/**
	 * Adiciona novos parâmetros na query enviada à Equifax.
	 * @param key nome do parâmetro.
	 * @param value valor deste parâmetro.
	 */
	public void addParam(String key, Object value) {
		// The map is created only on the first addParam; adding an existing key replaces its
		// value.
		if (otherParams == null) {
			otherParams = new HashMap<>();
		}
		// Values must themselves be Serializable for the request to serialize.
		otherParams.put(key, value);
	}
	
	/**
	 * Recupera o valor de um parâmetro que foi adicionado previamente a este objeto.
	 * @param key nome do parâmetro
	 * @return o valor do parâmetro ou <code>null</code> se o parâmetro não 
	 * tenha sido previamente adicionado.
	 */
	public Object getParam(String key) {
		// Null both for a key never added and for one added with a null value.
		Object paramValue = null;
		if (otherParams != null) {
			paramValue = otherParams.get(key);
		}
		return paramValue;
	}
	
	public String getTipoServico() {
		return tipoServico;
	}

	public void setTipoServico(String tipoServico) {
		this.tipoServico = tipoServico;
	}

	public String getStrCgcCpf() {
		return strCgcCpf;
	}

	public void setStrCgcCpf(String strCgcCpf) {
		this.strCgcCpf = strCgcCpf;
	}
	
}
