/*
 * Reads, writes and deletes per-user rows of the "ConfiguracaoRecurso" entity. Each row is keyed
 * by id, type and user code, and its CONFIG column holds text as a char array. Readers open a Jape
 * session and look up the user's row, falling back to the row of user zero when asked. They then
 * return CONFIG as a string or as a parsed JDOM element. Writers serialise elements in ISO-8859-1
 * and either update the existing row or create one, always with type "T". Restoring copies the
 * user-zero text into the user's row before returning it.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ConfigUtils {
	public static String getConfigAsString(BigDecimal codUsu, String idConfig) throws Exception {
		return getConfigAsString(codUsu, idConfig, false);
	}

	/**
	 * Returns null when no row is found or when its CONFIG is null; buscarSup allows the fallback
	 * to user zero.
	 */
	public static String getConfigAsString(BigDecimal codUsu, String idConfig, boolean buscarSup) throws Exception {
		DynamicVO configVO = ConfigUtils.getConfigAsVO(EntityFacadeFactory.getDWFFacade(), codUsu, idConfig, buscarSup);
		return dynamicVOToString(configVO);
	}

	/**
	 * A null VO or a null CONFIG array gives null; otherwise the chars become a String passed
	 * through getEmptyAsNull.
	 */
	public static String dynamicVOToString(DynamicVO configVO) {
		String sourceConfig = null;
		if (configVO != null) {
			char[] sourceConfigInChar = (char[]) configVO.getProperty("CONFIG");
			if (sourceConfigInChar != null) {
				sourceConfig = StringUtils.getEmptyAsNull(new String(sourceConfigInChar));
			}
		}

		return sourceConfig;
	}

	public static Element getConfigAsXML(BigDecimal codUsuLogado, String idConfig, boolean restaurarConfig) throws Exception {
		return getConfigAsXML(codUsuLogado, idConfig, restaurarConfig, "T");
	}

	public static Element getConfigAsXML(BigDecimal codUsuLogado, String idConfig, boolean restaurarConfig, String configType) throws Exception
	{
		return getConfigAsXML(codUsuLogado, idConfig, restaurarConfig, configType, true);
	}

	/**
	 * With restaurarConfig false, the user's row of the given type is parsed. With it true, the
	 * user-zero row is read, but only for a positive user code, and its text is saved as the
	 * user's own before being parsed.
	 */
	public static Element getConfigAsXML(BigDecimal codUsuLogado, String idConfig, boolean restaurarConfig, String configType, boolean buscarSup) throws Exception {
		String sourceConfig;
		DynamicVO configVO = null;
		if (restaurarConfig) {
			if (codUsuLogado.intValue() > 0){
				configVO = ConfigUtils.getConfigAsVO(EntityFacadeFactory.getDWFFacade(), BigDecimal.ZERO, idConfig, buscarSup, configType);
			}
		} else {
			configVO = ConfigUtils.getConfigAsVO(EntityFacadeFactory.getDWFFacade(), codUsuLogado, idConfig, buscarSup, configType);
		}

		if (configVO != null) {
			// An empty CONFIG on the found row can still be filled from the user-zero row here.
			sourceConfig = getSourceConfigAsString(configVO, codUsuLogado, idConfig);
			if (sourceConfig != null) {
				if (restaurarConfig) {
					ConfigUtils.salvarConfig(codUsuLogado, idConfig, sourceConfig);
				}
				return stringToXML(sourceConfig);
			}
		} else if (restaurarConfig) {
			// Nothing could be read while restoring, so the user's row is saved with empty text
			// and null is returned.
			ConfigUtils.salvarConfig(codUsuLogado, idConfig, "");
		}

		return null;
	}

	public static Element stringToXML(String sourceConfig) throws Exception {
		SAXBuilder sax = new SAXBuilder();
		// External entities and DTDs are never resolved
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Text is encoded and declared as ISO-8859-1, the same charset used when salvarConfig
		// serialises an element; characters outside that set are replaced during getBytes.
		InputSource input = new InputSource(new ByteArrayInputStream(sourceConfig.getBytes("ISO-8859-1")));
		input.setEncoding("ISO-8859-1");
		// Cloning detaches the root from its Document, so callers can attach it to another tree.
		return ((Element) sax.build(input).getRootElement().clone());
	}

	/**
	 * A variation id carries its base id before the first "__", so "PEDIDO__2" loads the user-zero
	 * config of "PEDIDO" without fallback. An id with no "__", or one that starts with it, gives
	 * null.
	 */
	public static Element getConfigOriginalOfVariation(String resourceIDVariation) throws Exception {
		if (resourceIDVariation.indexOf("__") > 0) {
			return getConfigAsXML(BigDecimal.ZERO, com.meldaria.util.StringUtils.getEmptyAsNull(resourceIDVariation.substring(0, resourceIDVariation.indexOf("__"))), false, "T", false);
		} else {
			return null;
		}
	}

	/**
	 * If the row's CONFIG is null or empty, the user-zero row is looked up with fallback enabled
	 * and its CONFIG is used instead.
	 */
	private static String getSourceConfigAsString(DynamicVO configVO, BigDecimal codUsuLogado, String idConfig) throws Exception {
		String sourceConfig = null;
		char[] sourceConfigInChar = (char[]) configVO.getProperty("CONFIG");

		if (((sourceConfigInChar == null) || (sourceConfigInChar.length == 0)) && (codUsuLogado != BigDecimal.ZERO)) {
			configVO = ConfigUtils.getConfigAsVO(EntityFacadeFactory.getDWFFacade(), BigDecimal.ZERO, idConfig, true);

			if (configVO != null) {
				sourceConfigInChar = (char[]) configVO.getProperty("CONFIG");
			}
		}

		if (sourceConfigInChar != null) {
			sourceConfig = com.meldaria.util.StringUtils.getEmptyAsNull(new String(sourceConfigInChar));
		}

		return sourceConfig;
	}

	public static DynamicVO getConfigAsVO(EntityFacade dwfFacade, BigDecimal codUsuLogado, String idConfig, boolean buscarSup) throws Exception {
		return getConfigAsVO(dwfFacade, codUsuLogado, idConfig, buscarSup, "T");
	}

	/**
	 * Only a FinderException triggers the fallback; any other exception propagates. Null is
	 * returned when neither row exists or buscarSup is false.
	 */
	public static DynamicVO getConfigAsVO(EntityFacade dwfFacade, BigDecimal codUsuLogado, String idConfig, boolean buscarSup, String configType) throws Exception {
		JapeSession.SessionHandle hnd = null;
		DynamicVO configVO = null;
		try {
			hnd = JapeSession.open();
			configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { idConfig, configType, codUsuLogado });
		} catch (FinderException ignored) {
			// Falls back to the default configuration (user zero)
			if (buscarSup) {
				try {
					// When the caller passed the BigDecimal.ZERO instance itself, the same key is
					// not searched a second time.
					if (codUsuLogado != BigDecimal.ZERO) {
						configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { idConfig, configType, BigDecimal.ZERO });
					}
				} catch (FinderException ignored1) { // Ignore finder
				}
			}
		} finally {
			// Runs even when the lookup throws, so the session opened above is always closed.
			JapeSession.close(hnd);
		}
		return configVO;
	}

	public static Element getConfigAsXML(BigDecimal codUsuLogado, String idConfig) throws Exception {
		return getConfigAsXML(codUsuLogado, idConfig, false);
	}

	public static void salvarConfig(BigDecimal codUsuLogado, String id, Element config) throws Exception {
		salvarConfig(codUsuLogado, id, XMLUtils.getXMLString(config, "ISO-8859-1"));
	}

	public static void salvarConfig(BigDecimal codUsuLogado, String id, String sourceConfig) throws Exception {
		salvarConfig(EntityFacadeFactory.getDWFFacade(), codUsuLogado, id, sourceConfig);
	}

	public static void salvarConfig(EntityFacade dwfFacade, BigDecimal codUsuLogado, String id, Element config) throws Exception {
		salvarConfig(dwfFacade, codUsuLogado, id, XMLUtils.getXMLString(config, "ISO-8859-1"));
	}

	/**
	 * The type is fixed to "T", so rows of other types are never written here. A null sourceConfig
	 * stores a null CONFIG.
	 */
	public static void salvarConfig(EntityFacade dwfFacade, BigDecimal codUsuLogado, String id, String sourceConfig) throws Exception {
		PersistentLocalEntity configEntity = null;
		try {
			configEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { id, "T", codUsuLogado });
		} catch (FinderException ignored2) { // Ignore finder
		}

		// An existing row only has CONFIG replaced; a new row gets key, type and user filled in
		// before creation.
		if (configEntity != null) { // Atualiza
			DynamicVO configVO = (DynamicVO) configEntity.getValueObject();
			configVO.setProperty("CONFIG", (sourceConfig != null) ? sourceConfig.toCharArray() : null);
			configEntity.setValueObject(configVO);
		} else { // Cria
			DynamicVO configVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
			configVO.setProperty("CHAVE", id);
			configVO.setProperty("TIPO", "T");
			configVO.setProperty("CODUSU", codUsuLogado);
			configVO.setProperty("CONFIG", (sourceConfig != null) ? sourceConfig.toCharArray() : null);

			dwfFacade.createEntity("ConfiguracaoRecurso", configVO);
		}
	}

	public static void deleteConfig(EntityFacade dwfFacade, BigDecimal codUsuLogado, String id) throws Exception {
		try {
			// Removing a row that does not exist is silently ignored.
			dwfFacade.removeEntity("ConfiguracaoRecurso", new Object[] { id, "T", codUsuLogado });
		} catch (FinderException ignored) { // Ignore finder
		}
	}

	/**
	 * Loads the user's config and sets a "label" attribute on each child of "executantes" to the
	 * NOMEUSU of the user whose code is in its "value" attribute. Children whose user is not found
	 * keep their existing attributes; null is returned when there is no config.
	 */
	public static Element buscarNomeUsuarioConfig(BigDecimal userId, String key) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element config = ConfigUtils.getConfigAsXML(userId, key);
		if (config != null) {
			Element executantes = config.getChild("executantes");
			if (executantes != null) {
				Iterator ite = executantes.getChildren().iterator();
				while (ite.hasNext()) {
					Element executante = (Element) ite.next();
					DynamicVO vo = null;
					try {
						vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", XMLUtils.getAttributeAsBigDecimal(executante, "value"));
						executante.setAttribute("label", com.meldaria.util.StringUtils.getNullAsEmpty(vo.asString("NOMEUSU")));
					} catch (FinderException ignored) { // Ignore finder
					}
				}
			}
			return config;
		} else {
			return config;
		}
	}

}
