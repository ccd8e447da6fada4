/*
 * Contract for sources of embedded dashboard and gadget XML: a config, the two descriptor roots,
 * lookups of single dashboards and gadgets by ID, and layout and config resource resolution.
 * EmbeddedDashboardIterators walks gadgets across loaders through getEmbeddedGadgetsDescriptor.
 */
package br.com.meldaria.modelcore.dashboard;

import java.math.BigDecimal;

import org.jdom.Element;

public abstract interface EmbeddedDashboardLoader {

	public abstract Element getEmdeddedDashboard(final BigDecimal dashboardId) throws Exception;

	public abstract Element loadLayoutResource(Element layoutElement);

	public abstract Element getEmbeddedGadget(BigDecimal gadgetId, String gadgetName) throws Exception;

	public abstract Element loadConfigResource(Element configElement, String resourcePath);

	public abstract Element getEmbeddedDashboardsDescriptor() throws Exception;

	public abstract Element getEmbeddedGadgetsDescriptor() throws Exception;

	public abstract EmbeddedDashboardConfig getConfig();
	
}
