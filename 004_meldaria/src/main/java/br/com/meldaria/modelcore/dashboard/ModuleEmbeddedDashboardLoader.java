/*
 * Decorates the default embedded dashboard loader so that the dashboard and gadget elements it
 * returns carry a __module__ attribute with the module name given at construction. Each override
 * calls the parent loader first and stamps the result only when it is not null.
 */
package br.com.meldaria.modelcore.dashboard;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Objects;

import org.jdom.Element;

/**
 * Esta classe faz com que os elementos retornados por getEmdeddedDashboard
 * e getEmbeddedGadget recebam o atributo __module__ identificando qual
 * solução está chamando
 */
public class ModuleEmbeddedDashboardLoader extends DefaultEmbeddedDashboardLoader implements EmbeddedDashboardLoader {
	private final String module;

	public ModuleEmbeddedDashboardLoader(String module, EmbeddedDashboardConfig config) {
		super(config);
		// A null module is rejected here, so the stamped attribute never receives a null value.
		this.module = Objects.requireNonNull(module);
	}


	@Override
	public Element getEmdeddedDashboard(final BigDecimal idDsb) throws Exception {
		Element emdeddedDashboard = super.getEmdeddedDashboard(idDsb);
		if (emdeddedDashboard != null) {
			stampModuleInElement(emdeddedDashboard);
		}
		return emdeddedDashboard;
	}


	@Override
	public Element getEmbeddedGadget(BigDecimal id, String encode) throws Exception {
		Element embeddedGadget = super.getEmbeddedGadget(id, encode);
		if (embeddedGadget != null) {
			stampModuleInElement(embeddedGadget);

			// Only the direct child named "gadget" is stamped as well; deeper descendants are left
			// unchanged.
			Element gadget = XMLUtils.getChild(embeddedGadget, "gadget");
			if (gadget != null) {
				stampModuleInElement(gadget);
			}

		}
		return embeddedGadget;
	}


	private void stampModuleInElement(Element el) {
		XMLUtils.addAttributeElement(el, "__module__", module);
	}

	public String getModule() {
		return module;
	}
}
