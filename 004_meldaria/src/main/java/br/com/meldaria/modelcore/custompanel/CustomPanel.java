package br.com.meldaria.modelcore.custompanel;

import java.sql.SQLException;
import java.util.Map;

/**
 * Contract for custom panels: metadata, result rows and the object the panel is bound to.
 */
public interface CustomPanel {
	
	/**
	 * Constrói o resultado que será utilizado pela aplicação.
	 * @param parametros mapa com as informações passadas na requisição.
	 * @return {@link CustomPanelResult} com os metadados e as linhas do resultado.
	 * @throws SQLException
	 */
	public CustomPanelResult buildResult(Map<String, Object> parametros) throws SQLException;
	
	/**
	 * Returns the panel's column metadata. CustomPanelImpl returns null here.
	 */
	public CustomPanelResult getMetadados(Map<String, Object> parametros);

	/**
	 * Identifica a qual objeto o painel está vinculado.<br>
	 * <h1>Exemplo:</h1>
	 * <pre>
		public Class<?> getInterfaceToSearch() {
			return Parceiro.class;
		}
	 * </pre>
	 * @return a classe vinculada ao painel
	 */
	public Class<?> getInterfaceToSearch();

}
