/*
 * Builds an EmbeddedDashboardConfig for a named module from an XML file found through that
 * module's class loader. Whenever something needed is missing or unreadable, it logs and returns
 * null instead of throwing. The public method checks the module name, its class loader, the config
 * file and the module's ID offset, and then parses the file. The private overload reads the paths
 * from the root element, normalizes the base package and confirms that both descriptors resolve
 * through the same loader.
 */
package br.com.meldaria.modelcore.dashboard;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class EmbeddedDashboardConfigLoader {

	private static Logger log = LogManager.getLogger(EmbeddedDashboardConfigLoader.class);

	/**
	 * Checks run in order and the first failure stops the load: empty name, no loader, no config
	 * file, no ID offset, and then parse or content problems.
	 */
	public static EmbeddedDashboardConfig loadModuleEmbeddedDashboardConfig(String module) throws Exception {

		log.info(String.format("Inicializando carregamento de dasboards embarcados do módulo '%s'...", module));

		if (StringUtils.isEmpty(module)) {
			log.warn("O nome do módulo está nulo ou vazio. A inicialização dos dasboards foi abortada.");
			return null;
		}

		ClassLoader moduleClassLoader = ClasspathUtils.getLoockupClassloader(module);

		if (moduleClassLoader == null) {
			log.warn(String.format("Não existe classloader registrado para o módulo '%s'. A inicialização dos dashboards será abortada.", module));
			return null;
		}

		// For example, module "mgepes" gives
		// "/WEB-INF/resources/mgepes-embedded-dashboards-cfg.xml".
		String embeddedCfgPath = String.format("/WEB-INF/resources/%s-embedded-dashboards-cfg.xml", module);

		URL cfgUrl = moduleClassLoader.getResource(embeddedCfgPath);

		if (cfgUrl == null) {
			log.info(
					String.format(
							"Não foi encontrado arquivo de configuração de dashboards no caminho '%s' do módulo '%s'.",
							embeddedCfgPath, module));
			
			return null;
		}

		// This check comes after the file lookup, so a module with a config file but no enum
		// constant still ends with null.
		EmbeddedDashboardIdOffset idOffset = EmbeddedDashboardIdOffset.getOffsetByModule(module);

		if (idOffset == null) {
			log.info(String.format("Não existe IdOffset definido para o módulo '%s'.", module));
			return null;
		}

		// try-with-resources closes the stream even when the overload below returns early. The
		// catch also covers its exceptions, so parse errors become a logged null.
		try (InputStream in = cfgUrl.openStream()) {

			Element cfgElement = XMLUtils.buildDocumentFromStream(in).getRootElement();

			return loadModuleEmbeddedDashboardConfig(module, cfgElement, moduleClassLoader, idOffset);

		} catch (Exception e) {

			log.error(String.format("Erro ao ler o arquivo de configuração para o módulo '%s'.", module), e);

			return null;

		}
	}

	private static EmbeddedDashboardConfig loadModuleEmbeddedDashboardConfig(String module,
			Element cfgElement, ClassLoader classLoader, EmbeddedDashboardIdOffset idOffset) throws Exception {

		// ref-path is optional: when it is absent the result is "", and mergePaths("", "x.xml")
		// then gives "/x.xml", resolved from the root.
		String basePackage = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(cfgElement, "ref-path"));
		String dashboardDescriptorPath = XMLUtils.getContentChildAsString(cfgElement, "dashboard-descriptor-path");
		String gadgetDescriptorPath = XMLUtils.getContentChildAsString(cfgElement, "gadget-descriptor-path");

		// Both descriptor paths are required; if either is empty the module gets no config at all.
		if (StringUtils.isEmpty(dashboardDescriptorPath) || StringUtils.isEmpty(gadgetDescriptorPath)) {

			log.warn(String.format(
					"Dashboards embarcados não serão carregados no módulo '%s'. Causa : O elemento 'gadget-descriptor-path' ou o elemento 'dashboard-descriptor-path' não está presente no arquivo de configuração.",
					module));

			return null;
		}

		// For example, "com/x/res//" becomes "com/x/res" and then "/com/x/res"; mergePaths adds
		// the separator later. An empty value is left as "".
		if (!StringUtils.isEmpty(basePackage)) {

			// removo as / do final.
			basePackage = basePackage.replaceAll("/+$", "");

			// adiciono a barra inicial se ainda não tiver.
			if (!basePackage.startsWith("/")) {
				basePackage = "/".concat(basePackage);
			}

		}

		EmbeddedDashboardConfig config = 
				EmbeddedDashboardConfig.builder()
						.basePackage(basePackage)
						.dashboardDescritorPath(dashboardDescriptorPath)
						.gadgetDescritorPath(gadgetDescriptorPath)
						.classLoaderSupplier(() -> classLoader)
						.idOffset(idOffset)
						.build();

		// Both descriptors must be reachable through the module's loader before the config is
		// returned, so callers never receive a config whose descriptors this loader could not
		// find.
		if (classLoader.getResource(config.getDashboardDescriptorRealPath()) == null) {

			log.warn(String.format(
					"O descritor de dashboards embarcados do módulo '%s' não foi encontrado no caminho '%s'.", module,
					config.getDashboardDescriptorRealPath()));

			return null;
		}

		if (classLoader.getResource(config.getGadgetDescriptorRealPath()) == null) {

			log.warn(String.format("O descritor de gadgets embarcados do módulo '%s' não foi encontrado no caminho '%s'.",
					module, config.getGadgetDescriptorRealPath()));

			return null;
		}

		log.info(String.format("Carregamento da configuração de dashboard embarcados do módulo '%s' finalizado.", module));

		return config;
	}

}
