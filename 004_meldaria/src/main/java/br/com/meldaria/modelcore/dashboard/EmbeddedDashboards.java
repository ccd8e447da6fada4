package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.metadata.DashboardsMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Entry point for embedded dashboards and gadgets. Lookups try the loaders of registered modules
 * first, in registration order, and then the default loader.
 */
public class EmbeddedDashboards {
	
	private static final Logger log = LogManager.getLogger(EmbeddedDashboards.class);

    /**
     * <p>Nome do atributo "__module__" usado para identificar o módulo de origem de dashboards e gadgets
     * embarcados.</p>
     */
    public static final String MODULE_STAMP_ATTRIBUTE = "__module__";
	
	/*
	 * Regular expression pattern for nuTab i18n code.
	 */
	private static final Pattern regexChaveI18n = Pattern.compile("@res:[\\w]+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
	
	/*
	 * Default Embedded Dashboard Loader
	 */
	private static final EmbeddedDashboardLoader DEFAULT_DASHBOARD_LOADER = DefaultEmbeddedDashboardLoader.DEFAULT_LOADER;
	
	/*
	 * Modules Embedded Dashboard Loaders Map
	 */
    private static final Map<String, EmbeddedDashboardLoader> MODULE_DASHBOARD_LOADERS = Collections.synchronizedMap( new LinkedHashMap<>() );
	
	public static Element loadEmbeddedInfo(InputStream is) throws Exception {
		// ISO-8859-1 is the default encoding for descriptors read without an explicit encoding.
		return loadEmbeddedInfo(is, "ISO-8859-1");
	}
	
	public static Element loadEmbeddedInfo(InputStream is, String encode) throws Exception {
		
		// Translation runs on the raw text before parsing, so @res keys can appear anywhere,
		// including inside attribute values.
		String source = getSourceAsString(is, encode);

		/*
		 * Substitui o código de tradução i18n pelo texto traduzido
		 */
		source = processI18n(source);
		
		/*
		 * Creates an XML document from source file content.
		 */
		Document doc = XMLUtils.buildDocumentFromString(source);
		
		/*
		 * Obtains the XML root element.
		 */
		return (Element) doc.getRootElement().detach();

	}
	

	/**
	 * Reads text file content in the specified encode and 
	 * returns it as String.
	 * 
	 * @param is
	 * @param encode
	 * @return source
	 * @throws Exception 
	 */
	private static String getSourceAsString(InputStream is, String encode) throws Exception {

		/*
		 * Uses an io.Apache class to obtain file content as string.
		 */
		String source = IOUtils.toString(is, encode);
		
		return source;
		
	}
	
	/**
	 * Locates and substitutes any i18n code by it's translation.
	 * 
	 * @param source
	 * @return source
	 * @throws Exception 
	 */
	private static String processI18n(String source) throws Exception {
		// A JDBC session is needed only while translations are looked up. The finally block closes
		// it even when a lookup throws.
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		    jdbc.openSession();
			
		    I18nManager i18n = I18nManager.getInstance();

		    /*
	         * Obtains a Matcher object for i18n code regex pattern.
	         */
	        Matcher m = regexChaveI18n.matcher(source);

	        /*
	         * Iterates over all i18n code occurrences.
	         */
	        while (m.find()) {

	        	/*
	        	 * Parses the i18n key and replaces it by its translation
	        	 */
	        	String chaveI18n = m.group();
	            // Text that matches the pattern but is not parsed as a resource is left unchanged.
	            I18nManager.ResourceI18n resource = I18nManager.parseResString(chaveI18n);
	            if (resource!=null) {
	            	String translated = i18n.getDescricao(jdbc, resource);
		            // The matcher still scans the original text, so reassigning source does not
		            // disturb find().
		            source = StringUtils.replaceString(source, chaveI18n, translated);
		        	
	            }

	        }
		} finally {
            JdbcWrapper.closeSession(jdbc);
        }
	        
	        return source;
	}

	public static Element getEmbeddedGadget(BigDecimal id) throws Exception {
        return getEmbeddedGadget(id, "ISO-8859-1");
    }
	
	public static Element getEmbeddedGadget(BigDecimal id, String encode) throws Exception {
		// The first loader returning non-null wins, so a module can supply a gadget with the same
		// id as the default loader.
		Collection<EmbeddedDashboardLoader> dashboardLoaders = getDashboardLoaders();
		for (EmbeddedDashboardLoader loader : dashboardLoaders) {
            Element emdeddedGadget = loader.getEmbeddedGadget(id, encode);
            if (emdeddedGadget != null) {
            	return emdeddedGadget;
            }
        }
        // Reached only when no loader knows the id.
        throw SKError.registry(TSLevel.ERROR, "CORE_E07965", new IllegalArgumentException("Gadget embarcado não foi encontrado."));
	}
	
	public static Element getEmdeddedDashboard(final BigDecimal idDsb) throws Exception {
		Collection<EmbeddedDashboardLoader> dashboardLoaders = getDashboardLoaders();
		for (EmbeddedDashboardLoader loader : dashboardLoaders) {
            // Same precedence as gadgets: module loaders first, the default loader last.
            Element emdeddedDashboard = loader.getEmdeddedDashboard(idDsb);
            if (emdeddedDashboard != null) {
            	return emdeddedDashboard;
            }
        }
        throw SKError.registry(TSLevel.ERROR, "CORE_E05737", new IllegalArgumentException("Dashboard embarcado não foi encontrado."));
	}
    
    /**
     * <p>Retorna os objetos {@code EmbeddedDashboardLoader} a serem consultados para obtenção das
     * informações dos dashboards embarcados dos módulos registrados e do carregador padrão.</p>
     * <p>O primeiro objeto na coleção corresponde ao que será consultado primeiro.</p>
     * @return Coleção dos objetos {@code EmbeddedDashboardLoader} a serem consultados para obtenção das informações.
     */
	public static Collection<EmbeddedDashboardLoader> getDashboardLoaders() {
        // A new list is built on each call, so callers can change it without affecting
        // registrations.
        List<EmbeddedDashboardLoader> dashboardLoaders = new ArrayList<EmbeddedDashboardLoader>();
        dashboardLoaders.addAll(MODULE_DASHBOARD_LOADERS.values());
        // The default loader is always appended last, so it is consulted only when no module
        // supplies the element.
        dashboardLoaders.add(DEFAULT_DASHBOARD_LOADER);
        return dashboardLoaders;
    }
	
    static Set<BigDecimal> getDashboardIds(final Element dashboardDescriptor) throws Exception {
        return getElementIds(dashboardDescriptor, "//dashboard");
    }
    
    static Set<BigDecimal> getGadgetsIds(final Element gadgetsDescriptor) throws Exception {
        return getElementIds(gadgetsDescriptor, "//gadget");
    }
	
    /**
     * <p>Obtém uma coleção, sem valores duplicados, dos valores do atributo "id" dos objetos Element que satisfaçam o
     * XPath expecificado pelo parâmetro {@code xpath}.</p>
     * @param rootElement XML raiz.
     * @param xpath Caminho XPath que determina os objetos Element que terão o atributo "id" processado.
     * @return Coleção, sem valores duplicados, dos valores do atributo id" dos objetos Element que satisfaçam o XPath
     *         expecificado pelo parâmetro {@code xpath}.
     */
    static Set<BigDecimal> getElementIds(final Element rootElement, final String xpath) throws Exception {
        // A set, so repeated ids in the descriptor count once. Elements without an id attribute
        // are skipped.
        Set<BigDecimal> ids = new HashSet<BigDecimal>();
        Collection<Element> dashboards = XMLUtils.SimpleXPath.selectNodes(rootElement, xpath);
        for (Element el : dashboards) {
            BigDecimal dashId = XMLUtils.getAttributeAsBigDecimal(el, "id");
            if (dashId != null) {
                ids.add(dashId);
            }
        }
        
        return ids;
    }
    
    /**
     * <p>Retornar pacote (nome de diretorio) a ser usado para o framework de Dashboard Embarcados. Para a linha Jiva retorna "jivaw/". Para
     * os demais retorna vazio "".</p>
     */
    @Deprecated
	public static String getDashBoardPackage() {
		String dashBoardPackage = null;
		
		// Returns "jivaw/" only under the JivaW profile, otherwise "".
		if(ApplicationProfileManager.getInstance().isJivaW()) {
			dashBoardPackage = "jivaw/";
		}
		
		return StringUtils.getNullAsEmpty(dashBoardPackage);
	}
	
	/**
     * <p>Registra os dashboards embarcados do módulo informado.</p>
     * <p>Registrar os dashboards significa carregar a configuração do módulo e associar a ele um carregador de
     * dashboards embarcados, marcando os metadados de dashboards para recarga.</p>
     * @param module Nome do módulo.
     */
	public static void registerModuleEmbeddedDashboards(final String module) {
        try {
            // A null config means loading already failed and was logged. Nothing is registered and
            // metadata is not marked for reload.
            EmbeddedDashboardConfig config = EmbeddedDashboardConfigLoader.loadModuleEmbeddedDashboardConfig(module);
            if (config == null) {
            	log.info(String.format("Não foi possível carregar os dashboards embarcados para o módulo '%s'. Consulte o log acima para mais detalhes.", module));
                return;
            }
            MODULE_DASHBOARD_LOADERS.put(module, new ModuleEmbeddedDashboardLoader(module, config));
            // Marks dashboard metadata for reload only after the loader is in the map, so the
            // reload sees the new module.
            DashboardsMetadata.getInstance().markSyncToReload();
        } catch (Exception e) {
        	// Failures are logged and swallowed, so one module's failure does not stop the caller.
        	log.error(String.format("Ocorreu um erro ao registrar os dashboards embarcados do módulo '%s'.", module), e);
        }
    }
	
	/**
     * <p>Desregistra os dashboards embarcados do módulo informado.</p>
     * <p>Desregistrar os dashboards significa descartar o carregador de dashboards embarcados associado ao módulo.</p>
     * <p>Ao se desregistar um dashboard não será possível usá-lo até que o mesmo seja registrado de novo ou alguma 
     * outra forma de obtenção do mesmo seja utilizada.</p>
     * @param module Nome do módulo.
     */
	public static void unregisterModuleEmbeddedDashboards(final String module) {
        // Unlike registration, this does not mark dashboard metadata for reload. Removing an
        // unknown module has no effect.
        MODULE_DASHBOARD_LOADERS.remove(module);
    }
	
	/**
     * <p>Retorna o objeto {@code EmbeddedDashboardConfig} associado ao módulo.</p>
     * @param module Nome do módulo.
     * @return Objeto {@code EmbeddedDashboardConfig} associado ao módulo ou {@code null} se o módulo não tiver sido ainda
     *         registrado.
     * @see #registerModuleEmbeddedDashboards(String)
     */
    public static EmbeddedDashboardConfig getDashboardConfigByModule(final String module) {
        // Returns null when the module is not registered.
        return MODULE_DASHBOARD_LOADERS.entrySet().stream().filter(entry -> entry.getKey().equals(module)).map(entry -> entry.getValue().getConfig()).findFirst().orElse(null);
    }
}
