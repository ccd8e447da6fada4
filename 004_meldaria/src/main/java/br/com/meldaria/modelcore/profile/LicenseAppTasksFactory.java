package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.sql.DatabaseMetaData;

public class LicenseAppTasksFactory {
	public static final File REG_JBOSS_CONF_DIR = new File(System.getProperty(Agent.unscramble("")), BaseAgentClassLoader
			.decodeString(""));

	public static File CONFIG_FILE;
	public static File CONFIG_FILE_PENDENTES;

	public static File CONFIG_FILE_SUBSTITUIDAS;

	private static final Boolean isStandalone = Agent.unscramble("").equals(System.getProperty(BaseAgentClassLoader.decodeString(""),
			Agent.unscramble("")));

	private static LicenseAppTasksStore storeSubs;
	private static LicenseAppTasksStore storePend;
	private static String instanceKey;
	private static LicenseAppTasksStore storeLib;

	static {
		if (!REG_JBOSS_CONF_DIR.exists())
			REG_JBOSS_CONF_DIR.mkdirs();

		if (!isStandalone) {
			CONFIG_FILE = new File(REG_JBOSS_CONF_DIR, BaseAgentClassLoader.decodeString(""));
			CONFIG_FILE_PENDENTES = new File(REG_JBOSS_CONF_DIR, Agent.unscramble(""));
			CONFIG_FILE_SUBSTITUIDAS = new File(REG_JBOSS_CONF_DIR, BaseAgentClassLoader.decodeString(""));
			storeLib = new LicenseAppTasksStore(CONFIG_FILE);
			storePend = new LicenseAppTasksStore(CONFIG_FILE_PENDENTES);
			storeSubs = new LicenseAppTasksStore(CONFIG_FILE_SUBSTITUIDAS);
		} else {
			loadInstanceKey();

			if (StringUtils.isEmpty(instanceKey)) {
				// Usa os nomes sem a Key
				CONFIG_FILE = new File(REG_JBOSS_CONF_DIR, Agent.unscramble(""));
				CONFIG_FILE_PENDENTES = new File(REG_JBOSS_CONF_DIR, BaseAgentClassLoader.decodeString(""));
				CONFIG_FILE_SUBSTITUIDAS = new File(REG_JBOSS_CONF_DIR, Agent.unscramble(""));
				storeLib = new LicenseAppTasksStore(CONFIG_FILE);
				storePend = new LicenseAppTasksStore(CONFIG_FILE_PENDENTES);
				storeSubs = new LicenseAppTasksStore(CONFIG_FILE_SUBSTITUIDAS);
			} else {
				// Diretório próprio da instância, identificado pela Key
				File dirMultiInstance = new File(REG_JBOSS_CONF_DIR, instanceKey);

				if (!dirMultiInstance.exists()) {
					dirMultiInstance.mkdirs();
				}

				CONFIG_FILE = new File(dirMultiInstance, BaseAgentClassLoader.decodeString(""));
				CONFIG_FILE_PENDENTES = new File(dirMultiInstance, Agent.unscramble(""));
				CONFIG_FILE_SUBSTITUIDAS = new File(dirMultiInstance, BaseAgentClassLoader.decodeString(""));
				storeLib = new LicenseAppTasksStore(CONFIG_FILE);
				storePend = new LicenseAppTasksStore(CONFIG_FILE_PENDENTES);
				storeSubs = new LicenseAppTasksStore(CONFIG_FILE_SUBSTITUIDAS);
			}
		}
	}

	private static void loadInstanceKey() {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			DatabaseMetaData metaData = jdbc.getConnection().getMetaData();

			String user = metaData.getUserName();

			String url = metaData.getURL();

			if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(url)) {
				instanceKey = (new StringBuilder("")).append(user).append(Agent.unscramble("")).append(url.hashCode())
						.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		if (StringUtils.isEmpty(instanceKey)) {
			instanceKey = (new StringBuilder("")).append((new StringBuilder("")).append(System.getProperty(BaseAgentClassLoader
					.decodeString("")))
					.toString().hashCode()).toString();
		}
	}

	/**
	 * Armazena as licenças que foram liberadas
	 */
	public static LicenseAppTasksStore getStoreLIb() {
		return storeLib;
	}

	/**
	 * Armazena as licenças que estão pendentes
	 */
	public static LicenseAppTasksStore getStorePend() {
		return storePend;
	}

	/**
	 * Armazena as licenças que estão 'substituida'
	 */
	public static LicenseAppTasksStore getStoreSubs() {
		return storeSubs;
	}

}
