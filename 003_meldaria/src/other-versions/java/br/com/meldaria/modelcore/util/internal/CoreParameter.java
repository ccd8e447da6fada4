/*
 * Declares the system-parameter operations: reading a value by name, optionally within a named
 * group and for a user code, either as a raw Object or converted to int or boolean; fetching one
 * parameter's descriptive info; and saving a value under a key and field.
 */
package br.com.meldaria.modelcore.util.internal;

import br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean;

public interface CoreParameter {
	public int getParameterAsInt(String paramName) throws Exception;

	public boolean getParameterAsBoolean(String paramName) throws Exception;

	public Object getParameter(String paramName) throws Exception;

	public Object getParameter(String paramName, int user) throws Exception;

	public Object getParameter(String groupName, String paramName, int user) throws Exception;

	public Object getParameter(String groupName, String paramName) throws Exception;

	public ManutencaoPreferenciasSPBean.Parameter getParameterInfo(String name) throws Exception;

	public void saveParameter(String chave, String nomeCampo, Object value, String tipo, String descricao) throws Exception;
}
