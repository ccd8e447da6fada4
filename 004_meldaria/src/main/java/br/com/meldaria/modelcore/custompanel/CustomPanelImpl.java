/*
 * Minimal CustomPanel that returns an empty result, null metadata, and CustomPanel itself as the
 * bound class.
 */
package br.com.meldaria.modelcore.custompanel;

import java.util.Map;

public class CustomPanelImpl implements CustomPanel {

	@Override
	public CustomPanelResult buildResult(Map<String, Object> parametros) {
		return new CustomPanelResult();
	}

	@Override
	public Class<?> getInterfaceToSearch() {
		return CustomPanel.class;
	}

	@Override
	public CustomPanelResult getMetadados(Map<String, Object> parametros) {
		return null;
	}

}
