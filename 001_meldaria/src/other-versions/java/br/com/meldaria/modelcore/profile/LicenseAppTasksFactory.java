/*
 * Holds three LicenseAppTasksStore instances, each bound to its own file in one directory under a
 * path taken from a system property. The static initializer creates that directory if it is
 * missing and then builds the stores. The getters hand out these shared instances.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.agent.PermissaoAgenteInfo;

import java.io.File;

public class LicenseAppTasksFactory
{
  /**
   * If the system property is unset, the parent is null and File resolves the child as a path
   * relative to the working directory.
   */
  public static final File REG_JBOSS_CONF_DIR = new File(System.getProperty(PermissaoAgenteInfo.decryptLiteral("")), AgentContext.decryptString(""));

  public static final File CONFIG_FILE = new File(REG_JBOSS_CONF_DIR, PermissaoAgenteInfo.decryptLiteral(""));
  private static LicenseAppTasksStore storeLib;

  public static final File CONFIG_FILE_PENDENTES = new File(REG_JBOSS_CONF_DIR, AgentContext.decryptString(""));
  private static LicenseAppTasksStore storePend;

  public static final File CONFIG_FILE_SUBSTITUIDAS = new File(REG_JBOSS_CONF_DIR, PermissaoAgenteInfo.decryptLiteral(""));
  private static LicenseAppTasksStore storeSubs;

  static
  {
    if (!REG_JBOSS_CONF_DIR.exists()) {
      REG_JBOSS_CONF_DIR.mkdirs();
    }
    // stores are created only once the directory exists
    storeLib = new LicenseAppTasksStore(CONFIG_FILE);
    storePend = new LicenseAppTasksStore(CONFIG_FILE_PENDENTES);
    storeSubs = new LicenseAppTasksStore(CONFIG_FILE_SUBSTITUIDAS);
  }

  public static LicenseAppTasksStore getStorePend() {
    return storePend;
  }

  public static LicenseAppTasksStore getStoreLIb() {
    return storeLib;
  }

  public static LicenseAppTasksStore getStoreSubs() {
    return storeSubs;
  }

}
