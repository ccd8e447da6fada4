/*
 * Reads and writes per-user configuration text stored in "ConfiguracaoRecurso" rows, whose key is
 * (key, type, user code) and whose CONFIG property holds a char array. Lookups try the caller's
 * own row first and can fall back to the shared row under user code zero. getConfigAsXML turns the
 * text into a detached JDOM element. In restore mode it first copies the user-zero text into the
 * caller's row. Every write uses type "T" and either updates the existing row or creates a new
 * one, and each lookup opens and closes its own JapeSession.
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

import javax.ejb.FinderException;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ConfigUtils {
	public static String getConfigAsString(BigDecimal codUsu, String idConfig) throws Exception {
		return getConfigAsString(codUsu, idConfig, false);
	}

	public static String getConfigAsString(BigDecimal codUsu, String idConfig, boolean buscarSup) throws Exception {
		String sourceConfig = null;
		// The four-argument lookup fixes the type to "T", so only "T" rows are read here.
		DynamicVO configVO = getConfigAsVO(EntityFacadeFactory.getDWFFacade(), codUsu, idConfig, buscarSup);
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

	public static Element getConfigAsXML(BigDecimal codUsuLogado, String idConfig, boolean restaurarConfig, String configType) throws Exception {
		return getConfigAsXML(codUsuLogado, idConfig, restaurarConfig, configType, true);
	}

	public static Element getConfigAsXML(BigDecimal codUsuLogado, String idConfig, boolean restaurarConfig, String configType, boolean buscarSup) throws Exception {
		DynamicVO configVO = null;
		if (restaurarConfig) {
			// Only positive user codes restore from user zero. For zero or negative codes configVO
			// stays null, so the else-if below stores an empty string for that user.
			if (codUsuLogado.intValue() > 0) {
				configVO = getConfigAsVO(EntityFacadeFactory.getDWFFacade(), BigDecimal.ZERO, idConfig, buscarSup, configType);
			}
		} else {
			configVO = getConfigAsVO(EntityFacadeFactory.getDWFFacade(), codUsuLogado, idConfig, buscarSup, configType);
		}

		if (configVO != null) {
			// If the row found has empty CONFIG, this may re-read the user-zero row to get usable
			// text.
			String sourceConfig = getSourceConfigAsString(configVO, codUsuLogado, idConfig);
			if (sourceConfig != null) {
				if (restaurarConfig) {
					// The restored text is written into the caller's own row before parsing, so
					// later reads without restore find it there.
					salvarConfig(codUsuLogado, idConfig, sourceConfig);
				}

				SAXBuilder sax = new SAXBuilder();
				// external entities and DTDs are not resolved
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				// The text is encoded and declared as ISO-8859-1, which matches the encoding
				// salvarConfig uses when it serialises an Element, so characters round-trip.
				InputSource input = new InputSource(new ByteArrayInputStream(sourceConfig.getBytes("ISO-8859-1")));
				input.setEncoding("ISO-8859-1");

				// Cloning detaches the root from its Document, so callers can attach it to another
				// tree.
				return (Element) sax.build(input).getRootElement().clone();
			}

		} else if (restaurarConfig) {
			salvarConfig(codUsuLogado, idConfig, "");
		}
		return null;
	}

	private static String getSourceConfigAsString(DynamicVO configVO, BigDecimal codUsuLogado, String idConfig) throws Exception {
		char[] sourceConfigInChar;
		String sourceConfig = null;
		sourceConfigInChar = (char[]) configVO.getProperty("CONFIG");
		// The fallback always looks up type "T" with buscarSup true, whatever configType the
		// caller's first lookup used.
		if (((sourceConfigInChar == null) || (sourceConfigInChar.length == 0)) && (codUsuLogado != BigDecimal.ZERO)) {
			configVO = getConfigAsVO(EntityFacadeFactory.getDWFFacade(), BigDecimal.ZERO, idConfig, true);
			if (configVO != null) {
				sourceConfigInChar = (char[]) configVO.getProperty("CONFIG");
			}
		}
		if (sourceConfigInChar != null) {
			sourceConfig = StringUtils.getEmptyAsNull(new String(sourceConfigInChar));
		}
		return sourceConfig;
	}

	public static DynamicVO getConfigAsVO(EntityFacade dwfFacade, BigDecimal codUsuLogado, String idConfig, boolean buscarSup) throws Exception {
		return getConfigAsVO(dwfFacade, codUsuLogado, idConfig, buscarSup, "T");
	}

	public static DynamicVO getConfigAsVO(EntityFacade dwfFacade, BigDecimal codUsuLogado, String idConfig, boolean buscarSup, String configType)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		DynamicVO configVO = null;
		try {
			// The session is opened before the lookup and closed in finally, whether or not a row
			// is found.
			hnd = JapeSession.open();

			configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { idConfig, configType, codUsuLogado });
		} catch (FinderException ignored) {
			if (buscarSup) {
				try {
					if (codUsuLogado != BigDecimal.ZERO) {
						// This is the second try for the shared row under user code zero, with the
						// same type. If it also fails, the FinderException is swallowed and null
						// is returned.
						configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { idConfig, configType, BigDecimal.ZERO });
					}
				} catch (FinderException e) {
				}
			}
		} finally {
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

	public static void salvarConfig(EntityFacade dwfFacade, BigDecimal codUsuLogado, String id, String sourceConfig) throws Exception {
		PersistentLocalEntity configEntity = null;

		DynamicVO configVO = null;
		try {
			// Key order is (key, type, user). A missing row leaves configEntity null, and the else
			// branch then creates it.
			configEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { id, "T", codUsuLogado });
		} catch (FinderException e) {
		}
		if (configEntity != null) {
			configVO = (DynamicVO) configEntity.getValueObject();
			// A null sourceConfig stores null CONFIG rather than an empty array.
			configVO.setProperty("CONFIG", sourceConfig != null ? sourceConfig.toCharArray() : null);
			configEntity.setValueObject((EntityVO) configVO);
		} else {
			// The row starts from the entity's default value object, and the three key fields plus
			// CONFIG are then filled in.
			configVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
			configVO.setProperty("CHAVE", id);
			configVO.setProperty("TIPO", "T");
			configVO.setProperty("CODUSU", codUsuLogado);
			configVO.setProperty("CONFIG", sourceConfig != null ? sourceConfig.toCharArray() : null);
			dwfFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configVO);
		}
	}

	public static void deleteConfig(EntityFacade dwfFacade, BigDecimal codUsuLogado, String id) throws Exception {
		try {
			// Removing a row that does not exist is silently ignored.
			dwfFacade.removeEntity("ConfiguracaoRecurso", new Object[] { id, "T", codUsuLogado });
		} catch (FinderException e) {
		}
	}
}
