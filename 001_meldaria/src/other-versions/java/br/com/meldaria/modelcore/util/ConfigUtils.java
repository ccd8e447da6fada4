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
	 * Returns null when there is no row or when CONFIG is empty. buscarSup falls back to the user
	 * 0 row.
	 */
	public static String getConfigAsString(BigDecimal codUsu, String idConfig, boolean buscarSup) throws Exception {
		String sourceConfig = null;

		DynamicVO configVO = getConfigAsVO(EntityFacadeFactory.getDWFFacade(), codUsu, idConfig, buscarSup);

		if (configVO != null) {
			char[] sourceConfigInChar = (char[])(char[])configVO.getProperty("CONFIG");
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

	/**
	 * With restaurarConfig, user 0's configuration is copied over the logged user's. If no user 0
	 * row is read, the user's configuration is saved as "".
	 */
	public static Element getConfigAsXML(BigDecimal codUsuLogado, String idConfig, boolean restaurarConfig, String configType,
			boolean buscarSup) throws Exception {
		DynamicVO configVO = null;

		if (restaurarConfig) {
			// Verifica se não é o sysadmin, para poder salvar
			// a configuração padrão do sistema.
			if (codUsuLogado.intValue() > 0) {
				configVO = getConfigAsVO(EntityFacadeFactory.getDWFFacade(), BigDecimal.ZERO, idConfig, buscarSup, configType);
			}
		} else {
			configVO = getConfigAsVO(EntityFacadeFactory.getDWFFacade(), codUsuLogado, idConfig, buscarSup, configType);
		}

		String sourceConfig = null;

		if (configVO != null) {
			sourceConfig = getSourceConfigAsString(configVO, codUsuLogado, idConfig);

			if (sourceConfig != null) {
				// Saving happens before parsing, so a restored configuration is written even if it
				// then fails to parse.
				if (restaurarConfig) {
					salvarConfig(codUsuLogado, idConfig, sourceConfig);
				}

				SAXBuilder sax = new SAXBuilder();
				// Não resolve entidades nem DTDs externos.
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Bytes and declared encoding must both be ISO-8859-1, the same charset
				// salvarConfig(Element) writes with. Otherwise accented characters are decoded
				// wrongly.
				InputSource input = new InputSource(new ByteArrayInputStream(sourceConfig.getBytes("ISO-8859-1")));

				input.setEncoding("ISO-8859-1");

				// Cloning detaches the root from its Document, so callers get a standalone
				// element.
				return (Element)sax.build(input).getRootElement().clone();
			}
		} else if (restaurarConfig) {
			salvarConfig(codUsuLogado, idConfig, "");
		}

		return null;
	}

	/**
	 * An empty CONFIG on the found row also triggers the user 0 lookup, not only a missing row.
	 */
	private static String getSourceConfigAsString(DynamicVO configVO, BigDecimal codUsuLogado, String idConfig) throws Exception {
		String sourceConfig = null;

		char[] sourceConfigInChar = (char[])(char[])configVO.getProperty("CONFIG");
		if ((sourceConfigInChar == null) || (sourceConfigInChar.length == 0)) {
			// Não achou uma configuração para o usuário atual, buscando
			// uma configuração padrão, salva como sysadmin.
			if (codUsuLogado != BigDecimal.ZERO) {
				configVO = getConfigAsVO(EntityFacadeFactory.getDWFFacade(), BigDecimal.ZERO, idConfig, true);
				if (configVO != null) {
					sourceConfigInChar = (char[])(char[])configVO.getProperty("CONFIG");
				}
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

	/**
	 * Key order is {idConfig, configType, codUsu}. A missing row gives null instead of an
	 * exception. The session is always closed in finally.
	 */
	public static DynamicVO getConfigAsVO(EntityFacade dwfFacade, BigDecimal codUsuLogado, String idConfig, boolean buscarSup, String configType)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		DynamicVO configVO = null;
		try {
			// Abre uma sessão do Jape para a consulta.
			hnd = JapeSession.open();

			configVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] {idConfig, configType, codUsuLogado});
		} catch (javax.ejb.FinderException ignored) {
			// Only reached when the user's row is missing. The fallback keeps the same configType.
			if (buscarSup) {
				// Não achou uma configuração para o usuário atual, buscando
				// uma configuração padrão, salva como sysadmin.
				try {
					if (codUsuLogado != BigDecimal.ZERO) {
						configVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] {idConfig, configType, BigDecimal.ZERO});
					}
				} catch (javax.ejb.FinderException ignored2) {
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
		return configVO;
	}

	/**
	 * Retorna uma configuração salva no banco de dados para um específico usuário.
	 * 
	 * @param codUsuLogado
	 *            O código do usuário.
	 * @param idConfig
	 *            O identificador da configuração.
	 * @return Um Elemento xml representando a configuração.
	 * @throws Exception
	 */
	public static Element getConfigAsXML(BigDecimal codUsuLogado, String idConfig) throws Exception {
		return getConfigAsXML(codUsuLogado, idConfig, false);
	}

	/**
	 * Salva uma configuração no banco de dados para um específico usuário.
	 * 
	 * @param codUsuLogado
	 *            O código do usuário.
	 * @param id
	 *            O identificador da configuração.
	 * @param config
	 *            Um elemento xml contendo a configuração.
	 * @throws Exception
	 */
	public static void salvarConfig(BigDecimal codUsuLogado, String id, Element config) throws Exception {
		salvarConfig(codUsuLogado, id, XMLUtils.getXMLString(config, "ISO-8859-1"));
	}

	/**
	 * Salva uma configuração no banco de dados para um específico usuário.
	 * 
	 * @param codUsuLogado
	 *            O código do usuário.
	 * @param id
	 *            O identificador da configuração.
	 * @param sourceConfig
	 *            Uma String em XML contendo a configuração.
	 * @throws Exception
	 */
	public static void salvarConfig(BigDecimal codUsuLogado, String id, String sourceConfig) throws Exception {
		salvarConfig(EntityFacadeFactory.getDWFFacade(), codUsuLogado, id, sourceConfig);
	}

	/**
	 * Salva uma configuração no banco de dados para um específico usuário.
	 * 
	 * @param codUsuLogado
	 *            O código do usuário.
	 * @param id
	 *            O identificador da configuração.
	 * @param config
	 *            Um elemento xml contendo a configuração.
	 * @throws Exception
	 */
	public static void salvarConfig(EntityFacade dwfFacade, BigDecimal codUsuLogado, String id, Element config) throws Exception {
		salvarConfig(dwfFacade, codUsuLogado, id, XMLUtils.getXMLString(config, "ISO-8859-1"));
	}

	/**
	 * Salva uma configuração no banco de dados para um específico usuário.
	 * 
	 * @param codUsuLogado
	 *            O código do usuário.
	 * @param id
	 *            O identificador da configuração.
	 * @param sourceConfig
	 *            Uma String em XML contendo a configuração.
	 * @throws Exception
	 */
	public static void salvarConfig(EntityFacade dwfFacade, BigDecimal codUsuLogado, String id, String sourceConfig) throws Exception {
		PersistentLocalEntity configEntity = null;
		try {
			configEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] {id, "T", codUsuLogado});
		} catch (javax.ejb.FinderException ignored) {
		}

		if (configEntity != null) {
			DynamicVO configVO = (DynamicVO)configEntity.getValueObject();
			configVO.setProperty("CONFIG", sourceConfig != null ? sourceConfig.toCharArray() : null);
			configEntity.setValueObject((EntityVO)configVO);
		} else {
			DynamicVO configVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
			configVO.setProperty("CHAVE", id);
			configVO.setProperty("TIPO", "T");
			configVO.setProperty("CODUSU", codUsuLogado);
			configVO.setProperty("CONFIG", sourceConfig != null ? sourceConfig.toCharArray() : null);
			dwfFacade.createEntity("ConfiguracaoRecurso", (EntityVO)configVO);
		}
	}

	/**
	 * Exclui uma configuração do banco de dados de um específico usuário.
	 * 
	 * @param codUsuLogado
	 *            O código do usuário.
	 * @param id
	 *            O identificador da configuração.
	 * @throws Exception
	 */
	public static void deleteConfig(EntityFacade dwfFacade, BigDecimal codUsuLogado, String id) throws Exception {
		try {
			dwfFacade.removeEntity("ConfiguracaoRecurso", new Object[] {id, "T", codUsuLogado});
		} catch (javax.ejb.FinderException ignored) {
		}
	}

	/**
	 * Fills each child of "executantes" with a "label" taken from the user whose code is in
	 * "value". Unknown users keep their current label.
	 */
	public static Element buscarNomeUsuarioConfig(BigDecimal userId, String key) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element config = getConfigAsXML(userId, key);

		if (config != null) {
			Element executantes = config.getChild("executantes");
			if (executantes != null) {
				Iterator ite = executantes.getChildren().iterator();
				while (ite.hasNext()) {
					Element executante = (Element)ite.next();
					try {
						DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
								XMLUtils.getAttributeAsBigDecimal(executante, "value"));
						executante.setAttribute("label", StringUtils.getNullAsEmpty(vo.asString("NOMEUSU")));
					} catch (javax.ejb.FinderException ignored2) {
					}
				}
			}
		}
		return config;
	}
}
