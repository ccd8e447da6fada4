/*
 * Serves dashboards and gadgets described by XML resources found through the config's class
 * loader. The constructor reads both descriptors, checks each id against the config's id offset
 * range, and records the accepted ids; any failure there aborts construction with a registered
 * RuntimeException. A later lookup first tests those recorded ids, then re-reads the descriptor
 * and selects the element whose id attribute matches. It then attaches a layout or config resource
 * loaded from a path relative to the config's base package. Descriptors and resources are read as
 * ISO-8859-1 unless a caller passes another encoding.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class DefaultEmbeddedDashboardLoader implements EmbeddedDashboardLoader {

	private static final Logger log = LogManager.getLogger(DefaultEmbeddedDashboardLoader.class);
	/**
	 * Built during class initialization, so an exception from the default config's descriptors
	 * surfaces as ExceptionInInitializerError when this class is first used.
	 */
	public static final EmbeddedDashboardLoader DEFAULT_LOADER = new DefaultEmbeddedDashboardLoader(EmbeddedDashboardConfig.DEFAULT_CONFIG);
	final EmbeddedDashboardConfig config;

	/**
	 * Filled in the constructor; lookups return null for any id missing from these sets.
	 */
	private final Set<BigDecimal> availableDashboards;
	private final Set<BigDecimal> availableGadgets;

	public DefaultEmbeddedDashboardLoader(EmbeddedDashboardConfig config) {
		this.config = Objects.requireNonNull(config);
		this.availableDashboards = new HashSet<>();
		this.availableGadgets = new HashSet<>();
		try {
			this.discoverElementIds();
		} catch (Exception e) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR,"CORE_E07967", new RuntimeException(String.format("Erro ao carregar dashboard embarcado através da cofigurção %s.", config), e));
		}
	}

	private void discoverElementIds() throws Exception {
		EmbeddedDashboardIdOffset idOffset = this.config.getIdOffset();
		Element dashboardInfo = loadEmbeddedInfo(this.config.getClassLoader(), this.config.getDashboardDescriptorRealPath());
		Set<BigDecimal> dashboardIds = EmbeddedDashboards.getDashboardIds(dashboardInfo);
		for (BigDecimal id : dashboardIds) {
			// The check uses intValue, which drops any fractional part, so an id of 12.7 is tested
			// as 12.
			if (!idOffset.isDashboardIdAllowed(id.intValue())) {
				throw (DashboardIdOffsetNotAllowed) SKError.registry(TSLevel.ERROR,"CORE_E07968", new DashboardIdOffsetNotAllowed(
						String.format("Dashboard com id '%s' não é permitido para esta configuracao. Valores permitidos: [%d até %d]", id, idOffset.getRangeBegin(),
								idOffset.getRangeEnd())));
			}
		}
		// Ids are added only after all of them passed, so a rejected id never leaves a partial set
		// behind.
		this.availableDashboards.addAll(dashboardIds);

		Element gadgetInfo = loadEmbeddedInfo(this.config.getClassLoader(), this.config.getGadgetDescriptorRealPath());
		Set<BigDecimal> gadgetIds = EmbeddedDashboards.getGadgetsIds(gadgetInfo);
		for (BigDecimal id : gadgetIds) {
			if (!idOffset.isGadgetIdAllowed(id.intValue())) {
				throw (DashboardIdOffsetNotAllowed) SKError.registry(TSLevel.ERROR,"CORE_E07969", new DashboardIdOffsetNotAllowed(
						String.format("Gadget com id '%s' não é permitido para esta configuracao. Valores permitidos: [%d até %d]", id, idOffset.getRangeBegin(),
								idOffset.getRangeEnd())));
			}
		}
		this.availableGadgets.addAll(gadgetIds);
	}

	/**
	 * Returns null instead of throwing when the resource is absent. The stream is closed on every
	 * path, and an error while closing is ignored so it cannot replace the parse result or
	 * exception.
	 */
	protected Element loadEmbeddedInfo(ClassLoader classLoader, String embeddedPath, String encode) throws Exception {
		InputStream descriptorStream = classLoader.getResourceAsStream(embeddedPath);
		if (descriptorStream == null) {
			return null;
		}
		try {
			return EmbeddedDashboards.loadEmbeddedInfo(descriptorStream, encode);
		} finally {
			try {
				descriptorStream.close();
			} catch (Exception e) {
				// pass: nothing.
			}
		}
	}

	protected Element loadEmbeddedInfo(ClassLoader classLoader, String embeddedPath) throws Exception {
		// The display name of this charset is "ISO-8859-1", the default encoding used throughout
		// this class.
		return loadEmbeddedInfo(classLoader, embeddedPath, StandardCharsets.ISO_8859_1.displayName());
	}

	@Override
	public Element getEmdeddedDashboard(final BigDecimal idDsb) throws Exception {
		// Ids not accepted at construction are rejected without reading the descriptor.
		if (!this.availableDashboards.contains(idDsb)) {
			return null;
		}

		// Read from the class path again on every call.
		Element embeddedDashboardsElement = getEmbeddedDashboardsDescriptor();

		Element dashboardElement = XMLUtils.SimpleXPath.selectSingleNode(embeddedDashboardsElement, "//dashboard", new XMLUtils.SimpleXPath.Filter() {
			@Override
			public boolean accept(Element elem) {
				String id = XMLUtils.getAttributeAsString(elem, "id");
				// The match is a string comparison against BigDecimal.toString, so an attribute
				// written as "010" does not match id 10.
				return id != null && id.equals(idDsb.toString());
			}
		});

		if (StringUtils.isEmpty(dashboardElement)) {
			return null;
		}

		/* layoutResource: tag layout-resource da tag dashboard */
		Optional.ofNullable(loadLayoutResource(dashboardElement))
				.ifPresent(resourceEl -> {
					dashboardElement.addContent(resourceEl);
				});

		return dashboardElement;
	}

	@Override
	public Element getEmbeddedGadget(BigDecimal id, String encode) throws Exception {
		if (!this.availableGadgets.contains(id)) {
			return null;
		}

		// The caller's encoding is used both for this descriptor and for the gadget's config
		// resource below.
		Element embeddedDashboardDescriptor = getEmbeddedGadgetsDescriptor(encode);
		final String gadgetId = id.toString();
		Element embeddedGadgetElement = XMLUtils.SimpleXPath.selectSingleNode(embeddedDashboardDescriptor, "//gadget", new XMLUtils.SimpleXPath.Filter() {
			@Override
			public boolean accept(Element elem) {
				String id = XMLUtils.getAttributeAsString(elem, "id");
				return id != null && id.equals(gadgetId);
			}
		});

		if (embeddedGadgetElement == null) {
			return null;
		}

		Optional.ofNullable(loadConfigResource(embeddedGadgetElement, encode))
				.ifPresent(resourceEl -> {
					embeddedGadgetElement.addContent(resourceEl);
				});

		return embeddedGadgetElement;
	}

	@Override
	public Element loadConfigResource(Element gadgetElement, String encode) {
		try {
			return loadElementResource(gadgetElement, "config-resource",encode);
		} catch (Exception e) {
			// Failures become warnings and a null result, which lets the callers above skip the
			// resource.
			log.warn(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Element loadLayoutResource(Element dashElement) {
		try {
			return loadElementResource(dashElement, "layout-resource");
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			return null;
		}
	}

	private Element loadElementResource(Element parentElement, String resourceAttribute) throws Exception {
		return loadElementResource(parentElement, resourceAttribute, StandardCharsets.ISO_8859_1.displayName());
		
	}

	private Element loadElementResource(Element parentElement, String resourceAttribute,String encode) throws Exception {
		
		// An empty attribute value is treated like a missing one and raises CORE_E07970 below.
		String resourceSrc = StringUtils.getEmptyAsNull(XMLUtils.getRequiredAttributeAsString(parentElement, resourceAttribute));

		if (resourceSrc == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E07970", new IllegalStateException(String.format("Attribute '%s' not available.", resourceAttribute)));
		}

		/* caminho do recurso relativo ao pacote base da configuracao */
		String realResourcePath = EmbeddedDashboardUtils.mergePaths(config.getBasePackage(), resourceSrc);

		Element loadEmbeddedInfo = loadEmbeddedInfo(config.getClassLoader(), realResourcePath,encode);
		// Unlike loadEmbeddedInfo, a missing resource file here is an error rather than null.
		if (loadEmbeddedInfo == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E07971", new IllegalStateException(String.format("Resource '%s' não encontrado no caminho '%s'.", resourceAttribute, resourceSrc)));
		}
		return loadEmbeddedInfo;
	}

	@Override
	public Element getEmbeddedDashboardsDescriptor() throws Exception {
		ClassLoader loader = this.config.getClassLoader();
		Element loadEmbeddedInfo = loadEmbeddedInfo(loader, this.config.getDashboardDescriptorRealPath());
		return loadEmbeddedInfo;
	}

	@Override
	public Element getEmbeddedGadgetsDescriptor() throws Exception {
		return getEmbeddedGadgetsDescriptor(StandardCharsets.ISO_8859_1.displayName());
	}
	
	public Element getEmbeddedGadgetsDescriptor(String encode) throws Exception {
		ClassLoader loader = this.config.getClassLoader();
		Element loadEmbeddedInfo = loadEmbeddedInfo(loader, this.config.getGadgetDescriptorRealPath(), encode);
		return loadEmbeddedInfo;
	}
	

	@Override
	public EmbeddedDashboardConfig getConfig() {
		return this.config;
	}

	/**
	 * Returns the live set, so changes made by callers alter which ids later lookups accept;
	 * getAvailableGadgets does the same.
	 */
	public Set<BigDecimal> getAvailableDashboards() {
		return availableDashboards;
	}

	public Set<BigDecimal> getAvailableGadgets() {
		return availableGadgets;
	}

}
